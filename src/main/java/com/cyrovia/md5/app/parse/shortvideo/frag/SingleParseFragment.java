/*
 * Lets the user paste or type a short-video share link and send it down one of several parsing
 * routes, each tied to a button. Typing in the link box changes which buttons are enabled and
 * whether the extra network checkbox appears, and remote config values hide some buttons when the
 * data loads. A click cleans and checks the link in onClick, then hands it to a per-platform
 * dialog, an in-app parse dialog, another activity, or a background parse built with RxJava whose
 * result reaches rs or showCandidateDialog. Several routes first require an active VIP state. The
 * fields currentUrl and videoUrls are shared state: click handling and the parse callbacks write
 * them, and the candidate dialog reads them.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import app.rx.lifecycle.RxLifecycleUtils;
import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.calc.JsonRecordStore;
import app.shortvideo.parse.ShortVideoParser;
import app.parse.model.item.PathHolder;
import app.parse.router.FragmentRouter;
import app.ads.VipManager;
import app.util2.SettingsStore;
import app.util2.JsonPrefs;
import app.util2.SignatureChecker;
import app.util2.SimpleTextWatcher;
import app.util2.StringUtils;
import app.util.ToastUtils;
import app.banner.AdLoader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;

import com.google.android.material.navigation.NavigationBarView;
import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.app.parse.CustomFragmentDialog;
import com.cyrovia.md5.app.parse.PicFilterListActivity;
import com.cyrovia.md5.app.parse.ShortVideoRsDialog;
import com.cyrovia.md5.app.parse.shortvideo.TbActivity;
import com.cyrovia.md5.app.parse.shortvideo.plat.DyFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.KsFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单个视频解析界面
 */
public class SingleParseFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Set in initView and read by the listeners added in initListener, so initView has to run
     * first or those listeners would dereference null.
     */
    public EditText linkInput;
    public CheckBox superNetCheckBox;
    /**
     * Candidate URLs handed to showCandidateDialog. onClick clears it on every accepted click, and
     * parseViaService2 clears it before each refill, but rs appends to whatever is already there.
     */
    public ArrayList<String> videoUrls = new ArrayList<>();
    public View selfParseButton;
    public View free2Button;
    public View free3Button;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_single_parse;
    }

    @Override
    public void initView() {
        // Every view lookup goes through mRootView, so the layout from getLayoutId must already be
        // inflated.
        linkInput = mRootView.findViewById(R.id.linkEt);
        superNetCheckBox = mRootView.findViewById(R.id.superNetCb);
        ViewGroup bannerLayout = mRootView.findViewById(R.id.bannerLl);
        // Loads an image ad into the banner container, passing a decoded string as the second
        // argument.
        AdLoader adLoader = new AdLoader(getActivity());
        adLoader.showImageAd(bannerLayout, StringDecoder.decode(new byte[]{}, new byte[]{}));
        free2Button = mRootView.findViewById(R.id.free2Btn);
        free3Button = mRootView.findViewById(R.id.free3Btn);
        selfParseButton = mRootView.findViewById(R.id.selfParseBtn);
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public void initListener() {
        // All parse buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        mRootView.findViewById(R.id.parse1Btn).setOnClickListener(this);
        mRootView.findViewById(R.id.parse2Btn).setOnClickListener(this);
        selfParseButton.setOnClickListener(this);
        mRootView.findViewById(R.id.parse3Btn).setOnClickListener(this);
        // The paste button skips onClick and fills the field through the static clipboard helper,
        // so pasting does not start a parse by itself.
        mRootView.findViewById(R.id.pasteBtn).setOnClickListener(v -> pasteFromClipboard(linkInput));
        free2Button.setOnClickListener(this);
        free3Button.setOnClickListener(this);
        linkInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field rather than the Editable argument, which holds the same text.
                // The three substring checks below drive the enabled state of the buttons on every
                // edit.
                String shortVideoLink = linkInput.getText().toString();
                boolean free3Enabled = shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}));
                boolean blocksSelfParse = shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}));
                boolean needsSuperNet = shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}));
                free3Button.setEnabled(free3Enabled);
                // free2 is disabled when either of the last two markers is present. For a link
                // with only the third marker, free2 is disabled, selfParse stays enabled, and the
                // checkbox is shown.
                if (blocksSelfParse || needsSuperNet) {
                    free2Button.setEnabled(false);
                } else {
                    free2Button.setEnabled(true);
                }
                selfParseButton.setEnabled(!blocksSelfParse);
                superNetCheckBox.setVisibility(needsSuperNet ? View.VISIBLE : View.GONE);
                // The checkbox state is restored from SPUtil, with false as the default, only when
                // the checkbox becomes visible. A hidden checkbox keeps its last state.
                if (needsSuperNet) {
                    boolean checked = (boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
                    superNetCheckBox.setChecked(checked);
                }
            }
        });
        // Each toggle is written to SPUtil straight away under a decoded key, so the choice
        // survives later edits and restarts.
        superNetCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), isChecked));
    }

    @Override
    public void initData() {
        // Each parse button is hidden when its config value from JsonPrefs equals a decoded
        // marker. INVISIBLE keeps the button's space in the layout, so the other buttons do not
        // shift.
        String parse1Config = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(parse1Config)) {
            mRootView.findViewById(R.id.parse1Btn).setVisibility(View.INVISIBLE);
        }
        String parse2Config = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        String parse3Config = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(parse2Config)) {
            mRootView.findViewById(R.id.parse2Btn).setVisibility(View.INVISIBLE);
        }
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(parse3Config)) {
            mRootView.findViewById(R.id.parse3Btn).setVisibility(View.INVISIBLE);
        }
    }

    public final void parseFree3(String shortVideoLink) {
        // Runs parseByRegex inside map on the captured link, which equals s. The stream is bound
        // to this fragment's lifecycle through RxLifecycleUtils, and a successful result goes to
        // rs.
        Observable.just(shortVideoLink)
                .map(s -> new ShortVideoParser().parseByRegex(shortVideoLink))
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new app.presenter.BasePresenter<SvInfo>(this, true) {
                    @Override
                    public void onSuccess(SvInfo data) {
                        rs(data);
                    }
                });
    }

    public final void parseFree2(String shortVideoLink) {
        // Links that contain either of the two markers are not parsed here. They open
        // ParseVideoActivity with the link as an extra, and a long toast is shown.
        boolean openParsePage = shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (openParsePage) {
            Intent intent = new Intent(getActivity(), ParseVideoActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), shortVideoLink);
            startActivity(intent);
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            // Every other link goes to parseDirect, and the result goes to rs in the same way as
            // in parseFree3.
            Observable.just(shortVideoLink)
                    .map(s -> new ShortVideoParser().parseDirect(s))
                    .compose(RxLifecycleUtils.bindAutoTransformer(this))
                    .subscribe(new app.presenter.BasePresenter<SvInfo>(this, true) {
                        @Override
                        public void onSuccess(SvInfo data) {
                            rs(data);
                        }
                    });
        }
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    /**
     * Written at the start of every click that reaches the trim, and read later by
     * showCandidateDialog. A slow parse therefore builds its dialog with the link from the most
     * recent click.
     */
    public String currentUrl;

    @Override
    public void onClick(View v) {
        // Empty input stops here with a short toast, before any other check.
        currentUrl = linkInput.getText().toString().trim();
        if (TextUtils.isEmpty(currentUrl)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Text that contains CJK characters or a space is treated as share text, and the value is
        // replaced by the result of StringUtils.firstMatch. The prefix check below then runs on
        // that extracted value.
        if (StringUtils.containsCjk(currentUrl) || currentUrl.contains(" ")) {
            currentUrl = StringUtils.firstMatch(currentUrl);
        }
        if (!currentUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Clearing here means results from an earlier click cannot mix into this one, except where
        // rs appends again.
        videoUrls.clear();
        NavigationBarView navView = HomeActivity.navView;
        // The navigation check only applies when HomeActivity has set its static navView. When
        // navView is null, parsing goes on.
        if (navView != null) {
            Menu menu = navView.getMenu();
            // 底部导航最后一项不是 navigation_notifications 时不继续解析
            if (menu.getItem(menu.size() - 1).getItemId() != R.id.navigation_notifications) {
                return;
            }
        }
        // Records an analytics event only for links that passed every earlier check.
        MobclickAgent.onEvent(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // This marker is tested before the button dispatch, so links that contain it open
        // TbActivity whichever button was pressed.
        if (currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            Intent intent = new Intent(getActivity(), TbActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), currentUrl);
            startActivity(intent);
            return;
        }
        if (v.getId() == R.id.parse1Btn) {
            parseWithPlatform(currentUrl);
        } else if (v.getId() == R.id.parse3Btn) {
            // A link with one of the three markers goes to openParseDialog when isVideoEnabled
            // returns true, and that method applies its own VIP gate. Any other link must pass the
            // VIP check here before parseViaService1 runs.
            boolean isPlatformForbidden = new ShortVideoParser().isVideoEnabled();
            if ((currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) && isPlatformForbidden) {
                openParseDialog(currentUrl);
            } else {
                VipManager vipManager = new VipManager();
                if (!vipManager.isVipActive()) {
                    HomeFragment.showVipDialog(getActivity());
                    return;
                }
                parseViaService1(currentUrl);
            }
        } else if (v.getId() == R.id.parse2Btn) {
            // Same branching as parse3, but it uses isPicEnabled. The fallback parseViaService2
            // does its own VIP check, so no check is needed here.
            boolean isPlatformForbidden = new ShortVideoParser().isPicEnabled();
            if ((currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || currentUrl.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    && isPlatformForbidden) {
                openParseDialog(currentUrl);
            } else {
                parseViaService2(currentUrl);
            }
        } else if (v.getId() == R.id.selfParseBtn) {
            openParseDialog(currentUrl);
        } else if (v.getId() == R.id.free2Btn) {
            parseFree2(currentUrl);
        } else if (v.getId() == R.id.free3Btn) {
            parseFree3(currentUrl);
        }
    }

    /**
     * 分平台解析此短视频
     */
    public final void parseWithPlatform(String shortVideoLink) {
        // The branches are tested in order, so a link matching the first marker always gets
        // DyFragment even if it also contains a later one. dialogFragment stays null only on the
        // toast branch, which returns before show is called.
        DialogFragment dialogFragment = null;
        if (shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            dialogFragment = DyFragment.newInstanceWithDirect(shortVideoLink, true);
        } else if (shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || shortVideoLink.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            dialogFragment = KsFragment.newInstance(shortVideoLink);
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        dialogFragment.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void parseViaService1(String shortVideoLink) {
        // Exceptions from parseAuto are passed to onError, where BasePresenter handles them, so
        // onSuccess only receives a completed result.
        Observable.<SvInfo>create(emitter -> {
            try {
                emitter.onNext(new ShortVideoParser().parseAuto(shortVideoLink));
                emitter.onComplete();
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(new app.presenter.BasePresenter<SvInfo>(this) {
            @Override
            public void onSuccess(SvInfo data) {
                // Posts the result on the default EventBus instead of handling it here. rs
                // subscribes to SvInfo on the main thread and picks it up, as does any other
                // SvInfo subscriber.
                EventBus.getDefault().post(data);
            }
        });
    }

    public final void parseViaService2(String shortVideoLink) {
        VipManager vipManager = new VipManager();
        if (!vipManager.isVipActive()) {
            HomeFragment.showVipDialog(getActivity());
            return;
        }
        // The engine config chooses between two paths: a JSON response built from shortenUrl, or
        // SvInfo objects from observeParse.
        String shortVideoEngine = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (shortVideoEngine.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            Observable.<JSONObject>create(emitter -> {
                try {
                    String content = new ShortVideoParser().shortenUrl(shortVideoLink);
                    // A response that is not valid JSON throws here and goes to onError, not to
                    // onSuccess.
                    JSONObject jobj = new JSONObject(content);
                    emitter.onNext(jobj);
                    emitter.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(
                    new app.presenter.BasePresenter<JSONObject>(this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            SignatureChecker.logError(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + response.toString());
                            try {
                                // getJSONObject and getString throw when a field is missing. The
                                // catch below turns that into a long toast, so a partial response
                                // never opens a dialog.
                                JSONObject data = response.getJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                String picUrl = data.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                String title = data.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                // The single URL is used only if it is non-empty, does not equal a
                                // decoded marker when case is ignored, and does not match a
                                // decoded pattern. When it is rejected, the code falls back to the
                                // image array.
                                if (!TextUtils.isEmpty(picUrl) && !StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(picUrl) && !picUrl.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                                    videoUrls.clear();
                                    videoUrls.add(picUrl);
                                    showCandidateDialog(videoUrls, title);
                                } else {
                                    JSONArray imagesArray = data.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    if (imagesArray != null && imagesArray.length() != 0) {
                                        videoUrls.clear();
                                        // A non-empty image array shows the candidate dialog with
                                        // a re-read field and also opens PicFilterListActivity
                                        // with every array entry, so both screens are started.
                                        picUrl = data.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                        videoUrls.add(picUrl);
                                        showCandidateDialog(videoUrls, title);
                                        ArrayList<String> picUrls = new ArrayList<>();
                                        for (int i = 0; i < imagesArray.length(); i++) {
                                            picUrls.add(imagesArray.getString(i));
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
                                        bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), picUrls);
                                        startActivity(PicFilterListActivity.class, bundle);
                                    } else {
                                        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            }
                        }
                    });
        } else {
            new ShortVideoParser().observeParse(shortVideoLink).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(new app.presenter.BasePresenter<SvInfo>(this) {
                @Override
                public void onSuccess(SvInfo data) {
                    SignatureChecker.logError(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + data.toString());
                    // Any non-zero status code ends here with a toast, before the title or URLs
                    // are read.
                    if (data.getStatusCode() != 0) {
                        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        return;
                    }
                    try {
                        String title = data.getTitle();
                        // Image posts skip the candidate dialog and open only the picture list.
                        // Video posts produce a one-entry candidate list.
                        if (data.isPic()) {
                            Bundle bundle = new Bundle();
                            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
                            bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), data.getPicList());
                            startActivity(PicFilterListActivity.class, bundle);
                        } else {
                            String videoUrl = data.getVideoUrl();
                            videoUrls.clear();
                            videoUrls.add(videoUrl);
                            showCandidateDialog(videoUrls, title);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                }
            });
        }
    }

    /**
     * Receives SvInfo both from direct calls in the free parse paths and from EventBus posts.
     * Because of the MAIN thread mode, posted events are delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rs(SvInfo resp) {
        // For image results, the music URL is appended to videoUrls without clearing it, then the
        // candidate dialog and PicFilterListActivity are both opened. The "" + title concatenation
        // turns a null title into the text "null".
        if (resp.isPic()) {
            videoUrls.add(resp.getMusicUrl());
            showCandidateDialog(videoUrls, resp.getTitle());
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + resp.getTitle());
            bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), resp.getPicList());
            startActivity(PicFilterListActivity.class, bundle);
        } else {
            // A video result without a URL only shows a toast. Otherwise ShortVideoRsDialog
            // receives the whole SvInfo.
            if (TextUtils.isEmpty(resp.getVideoUrl())) {
                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                ShortVideoRsDialog dialog = ShortVideoRsDialog.newInstance(resp);
                dialog.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
    }

    public final void openParseDialog(String shortVideoLink) {
        // The VIP check applies only when this setting equals a decoded marker. With any other
        // value, users without VIP can still open the dialog.
        String vipCheckConfig = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (vipCheckConfig.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            VipManager vipManager = new VipManager();
            if (!vipManager.isVipActive()) {
                HomeFragment.showVipDialog(getActivity());
                return;
            }
        }
        // FragmentRouter picks a dialog that matches the link. A null result means no match, and
        // the link falls back to ParseVideoActivity with a long toast.
        DialogFragment dialog = FragmentRouter.createFragmentForUrl(shortVideoLink);
        if (dialog == null) {
            Intent intent = new Intent(getActivity(), ParseVideoActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), shortVideoLink);
            startActivity(intent);
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        dialog.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void useXl3(PathHolder ph) {
        SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
    }

    public final void showCandidateDialog(ArrayList<String> videoUrls, String title) {
        // An empty list gives a short toast and no dialog, which is possible when rs runs after a
        // clear without adding anything.
        if (videoUrls.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            CustomFragmentDialog customFragmentDialog = new CustomFragmentDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), videoUrls);
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
            // Depending on JsonRecordStore.isFeatureEnabled, the dialog gets either currentUrl as
            // it is or currentUrl with one decoded substring replaced by another.
            boolean useOriginalUrl = JsonRecordStore.isFeatureEnabled();
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), useOriginalUrl ? currentUrl : currentUrl.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})));
            customFragmentDialog.setArguments(bundle);
            customFragmentDialog.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public static void pasteFromClipboard(EditText editText) {
        // Reads the clipboard through MeFragment's static appContext, so it works without this
        // fragment's context. That context must already be set.
        ClipboardManager clipboard = (ClipboardManager) MeFragment.appContext.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            // Only the first clip item is used. A missing clip, an empty clip or an item with null
            // text throws inside the try and ends in a short toast. Text that is found is passed
            // through StringUtils.firstMatch before it fills the field.
            ClipData clip = clipboard.getPrimaryClip();
            ClipData.Item item = clip.getItemAt(0);
            String content = item.getText().toString();
            editText.setText(StringUtils.firstMatch(content));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
}
