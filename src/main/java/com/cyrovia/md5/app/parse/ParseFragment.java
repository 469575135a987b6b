/*
 * Lets the user enter or paste a link, pick picture, video or audio with a radio group, and hands
 * the link to a matching parse dialog shown as a child fragment. The base fragment hooks bind
 * views in initView, wire clicks and a text watcher in initListener, and in initData prefill the
 * link from the launching intent and auto-trigger a parse. Results arrive over EventBus:
 * ParseResultEvent goes to showParseResult, and FileReadyEvent offers to open the finished file.
 * The mediaType field, set by the radio group, decides which branch each of these paths takes.
 */
package com.cyrovia.md5.app.parse;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.video.parse.ParseDialogHelper;
import app.video.core.feature.event.FileReadyEvent;
import app.main.core.event.parse.ParseResultEvent;
import app.util2.SimpleTextWatcher;
import app.util2.StringUtils;
import app.util.ToastUtils;
import app.util2.UrlUtils;
import app.banner.AdLoader;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.hxad.RewardVideoActivity;
import com.cyrovia.md5.fragment.ParseAudioFragment;
import com.cyrovia.md5.fragment.ParsePicFragment;
import com.cyrovia.md5.fragment.ParseVideoFragment;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;

public class ParseFragment extends BaseFragment implements View.OnClickListener {
    
    public Context context;
    
    /**
     * Compared against decoded type keys in onClick, showParseResult and onVipParseClick;
     * onTypeChanged rewrites it on each radio change, and if no key matches in onClick, no dialog
     * is shown.
     */
    public String mediaType = StringDecoder.decode(new byte[]{}, new byte[]{});
    public RadioGroup typeGroup;
    public EditText linkEdit;
    public static final String defaultText = StringDecoder.decode(new byte[]{}, new byte[]{});
    public Button vipParseButton;
    /**
     * Emptied at the start of each parse in both onClick and onVipParseClick.
     */
    public ArrayList<String> pendingLinks;
    
    public ParseFragment() {
        pendingLinks = new ArrayList<>();
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.fragment_parse;
    }
    
    @Override
    public void initData() {
        Intent tmpIntent = getActivity().getIntent();
        // When the host activity passed a link extra, it fills the field and performClick runs
        // onClick as if tapped; this needs linkEdit bound by initView and the click listener
        // registered by initListener, otherwise performClick finds no listener and nothing
        // happens.
        String tmpData = tmpIntent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (tmpData != null) {
            linkEdit.setText(tmpData);
            mRootView.findViewById(R.id.parseBtn).performClick();
        }
    }
    
    @Override
    public void initListener() {
        mRootView.findViewById(R.id.parseBtn).setOnClickListener(this);
        mRootView.findViewById(R.id.vipParseBtn).setOnClickListener(v -> onVipParseClick(v));
        mRootView.findViewById(R.id.pasteBtn).setOnClickListener(v -> pasteLink());
        // Every edit re-runs the URL check on the untrimmed text and enables the VIP button only
        // for a valid URL; programmatic setText from pasteLink or initData also fires this.
        linkEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (checkLink(ParseFragment.this, s.toString())) {
                    getVipParseButton(ParseFragment.this).setEnabled(true);
                } else {
                    getVipParseButton(ParseFragment.this).setEnabled(false);
                }
            }
        });
        typeGroup.setOnCheckedChangeListener((group, checkedId) -> onTypeChanged(group, checkedId));
    }
    
    @Override
    public void initView() {
        // Cached activity used as the context for toasts and analytics events.
        context = getActivity();
        linkEdit = (EditText) mRootView.findViewById(R.id.linkEt);
        typeGroup = (RadioGroup) mRootView.findViewById(R.id.radioGroup);
        vipParseButton = (Button) mRootView.findViewById(R.id.vipParseBtn);
        initBanner();
        // Hidden under APP.isHuawei; onTypeChanged still sets the button's visibility on later
        // radio changes.
        if (APP.isHuawei) vipParseButton.setVisibility(View.GONE);
    }
    
    public final void initBanner() {
        ViewGroup tmpContainer = (ViewGroup) mRootView.findViewById(R.id.bannerLl);
        new AdLoader(getActivity()).showBannerAd(tmpContainer);
    }
    
    @Override
    public BasePresenter createPresenter() {
        return null;
    }
    
    @Override
    public void onClick(View v) {
        // Trimmed so leading or trailing whitespace alone counts as empty and gets the toast
        // instead of a parse.
        String strUrl = linkEdit.getText().toString().trim();
        if (TextUtils.isEmpty(strUrl)) {
            ToastUtils.showToast(context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Text with CJK characters or an inner space is reduced to the single match
        // StringUtils.firstMatch returns, so a link inside longer text can be pulled out before
        // the prefix check.
        if (StringUtils.containsCjk(strUrl) || strUrl.contains(" ")) strUrl = StringUtils.firstMatch(strUrl);
        // Links without the decoded prefix stop here with a toast, before any analytics event or
        // state change.
        if (!strUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        pendingLinks.clear();
        // Parsing only goes on while the notifications tab is the last navigation item
        if (
                HomeActivity.navView != null &&
                        HomeActivity.navView.getMenu().getItem(HomeActivity.navView.getMenu().size() - 1).getItemId() != R.id.navigation_notifications
        ) return;
        // The analytics event is logged only after every check above has passed.
        MobclickAgent.onEvent(context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Picture and audio dialogs get the URL in a Bundle argument, while video uses its
        // newInstance factory with a null second argument; each is shown through the child
        // fragment manager so it belongs to this fragment.
        if (mediaType.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ParsePicFragment fragment = new ParsePicFragment();
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), strUrl);
            fragment.setArguments(bundle);
            fragment.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (mediaType.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ParseVideoFragment.newInstance(strUrl, null).show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (mediaType.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ParseAudioFragment fragment = new ParseAudioFragment();
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), strUrl);
            fragment.setArguments(bundle);
            fragment.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
    
    /**
     * Static bridge used from the anonymous text watcher; it delegates to isValidUrl, which calls
     * UrlUtils.isValidUrl.
     */
    public static boolean checkLink(ParseFragment fragment, String url) {
        return fragment.isValidUrl(url);
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void open(FileReadyEvent event) {
        // Runs on the main thread so the dialog can be built; the positive button shares the file,
        // the negative one just dismisses, and touches outside the dialog do not cancel it.
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> shareFile(event, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show()
                .setCanceledOnTouchOutside(false);
    }
    
    private void shareFile(FileReadyEvent event, DialogInterface dialog, int which) {
        Intent it = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The FileProvider authority is the package name plus a decoded suffix and must match a
        // provider configured for the file's directory, or getUriForFile throws; the
        // read-permission flag lets the chosen app open the content URI.
        it.setData(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + StringDecoder.decode(new byte[]{}, new byte[]{}), event.file));
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(it, StringDecoder.decode(new byte[]{}, new byte[]{})));
    }
    
    public final void pasteLink() {
        ClipboardManager clipboardManager = (ClipboardManager) (getActivity().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{})));
        try {
            // Reads only the first clip item; a missing clip or null text throws here and lands in
            // the catch, which shows a toast instead of changing the field.
            String data = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
            Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = pattern.matcher(data);
            // On a match only the first matched span replaces the clipboard text; with no match
            // the whole text goes into the field.
            if (matcher.find()) {
                data = matcher.group();
            }
            linkEdit.setText(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.showToast(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
    
    public final void showParseResult(ArrayList<String> images, String title) {
        // Pictures go straight to PicFilterListActivity with the title and list, even when the
        // list is empty; every other type is checked below first.
        if (mediaType.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
            bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), images);
            startActivity(PicFilterListActivity.class, bundle);
        } else {
            if (images.size() == 0) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            // A lone result is rejected when it contains a decoded marker or when the title equals
            // a decoded value, so such a response shows a toast rather than a result dialog.
            if (images.size() == 1 && (images.get(0).contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || StringDecoder.decode(new byte[]{}, new byte[]{}).equals(title))) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            // Titles containing either decoded substring, as well as null or empty titles, are
            // replaced with a decoded default before reaching the dialog.
            if (!TextUtils.isEmpty(title)) {
                if (title.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                        title.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) title = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else {
                title = StringDecoder.decode(new byte[]{}, new byte[]{});
            }
            CustomFragmentDialog fragment = new CustomFragmentDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), images);
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
            // The dialog receives a boolean that is true only when mediaType equals the decoded
            // key compared here.
            bundle.putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), mediaType.equals(StringDecoder.decode(new byte[]{}, new byte[]{})));
            fragment.setArguments(bundle);
            fragment.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
    
    private void onTypeChanged(RadioGroup group, int checkedId) {
        // Each known radio id sets the media key and the VIP button's visibility, which is visible
        // only for video; an unknown id leaves both unchanged.
        switch (checkedId) {
            case R.id.audioRb:
                mediaType = StringDecoder.decode(new byte[]{}, new byte[]{});
                vipParseButton.setVisibility(View.GONE);
                break;
            case R.id.picRb:
                mediaType = StringDecoder.decode(new byte[]{}, new byte[]{});
                vipParseButton.setVisibility(View.GONE);
                break;
            case R.id.videoRb:
                mediaType = StringDecoder.decode(new byte[]{}, new byte[]{});
                vipParseButton.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    public static Button getVipParseButton(ParseFragment fragment) {
        return fragment.vipParseButton;
    }
    
    /**
     * Unlike onClick, this path does no CJK or space extraction and skips the navigation-menu
     * check, so the raw trimmed text must already start with the prefix.
     */
    public final void onVipParseClick(View v) {
        String inputUrl = linkEdit.getText().toString().trim();
        if (TextUtils.isEmpty(inputUrl)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        if (!inputUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        int storedCount = AdLoader.getStoredCount();
        // A non-VIP user with no stored count gets a dialog offering a reward video or a VIP
        // purchase, and the neutral button only dismisses it; no credit is spent and nothing is
        // parsed.
        if (!new VipManager().isVipActive() && storedCount <= 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                    .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> openRewardVideo(dialog, which))
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> openBuyVip(dialog, which))
                    .show();
            return;
        }
        // A non-VIP user with a positive stored count spends one through decrementCount on each
        // tap, while VIP users spend nothing; VipManager is constructed again for this second
        // check.
        if (!new VipManager().isVipActive()) {
            AdLoader.decrementCount();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        pendingLinks.clear();
        MobclickAgent.onEvent(context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Only the video key starts a parse here, through ParseDialogHelper on the child fragment
        // manager; for other types the tap still spends a credit and logs the event without
        // parsing.
        if (mediaType.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            new ParseDialogHelper().showDefaultParse(inputUrl, getChildFragmentManager());
        }
    }
    
    private void openBuyVip(DialogInterface dialog, int which) {
        startActivity(BuyVipActivity.class);
    }
    
    private void openRewardVideo(DialogInterface dialog, int which) {
        startActivity(RewardVideoActivity.class);
    }
    
    public final boolean isValidUrl(String url) {
        return UrlUtils.isValidUrl(url);
    }
    
    /**
     * Main-thread subscriber that forwards the event's URLs and title to showParseResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showParseRs(ParseResultEvent event) {
        showParseResult(event.urls, event.title);
    }
    
    @Override
    public boolean useEventBus() {
        return true;
    }
}
