/*
 * A fragment where the user pastes or types a live-room link and opens ParseLiveFragment as a
 * dialog to parse it. pasteFromClipboard fills linkEdit with the first regex match in the
 * clipboard text. parseLink narrows input that contains CJK characters or spaces before passing it
 * on. Parse results come back as a ParseLiveEvent on the event bus, and open forwards that event
 * to FrameActivity in a bundle. linkEdit is found in initView, so both button handlers depend on
 * initView having run.
 */
package com.cyrovia.md5.app.live;

import app.banner.AdLoader;
import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.util2.StringUtils;
import app.util.ToastUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.FrameActivity;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;
import com.cyrovia.md5.fragment.ParseLiveFragment;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveRoomFragment extends BaseFragment {
    public static final String ARG_LINK = StringDecoder.decode(new byte[]{}, new byte[]{});
    public String link;
    public EditText linkEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them link stays null.
        if (getArguments() != null) {
            link = getArguments().getString(ARG_LINK);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_room;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.liveBtn).setOnClickListener((View v) -> {
                    parseLink(v);
        });
        mRootView.findViewById(R.id.pasteBtn).setOnClickListener(v -> {
            pasteFromClipboard();
        });
    }

    /**
     * Input with CJK characters or a space is replaced by the result of StringUtils.firstMatch.
     * Any other field text, including an empty field, goes to ParseLiveFragment unchanged.
     */
    public final void parseLink(View v) {
        String link1 = linkEdit.getText().toString();
        if (StringUtils.containsCjk(link1) || link1.contains(" ")) {
            link1 = StringUtils.firstMatch(link1);
        }

        ParseLiveFragment fragment = ParseLiveFragment.newInstance(link1);
        // Shown through the child fragment manager, so the dialog is tied to this fragment's
        // lifecycle.
        fragment.show(getChildFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    public final void pasteFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // Any failure lands in the catch, which prints it and shows a toast. Examples are
        // getPrimaryClip returning null for an empty clipboard, or an item with no text.
        try {
            ClipData clipData = clipboardManager.getPrimaryClip();
            // Get the first item in the clipboard
            ClipData.Item item = clipData.getItemAt(0);
            // Get the text from the item
            CharSequence pastedText = item.getText();
            // Parse the URL from the pasted text
            String url = pastedText.toString();
            String regex = StringDecoder.decode(new byte[]{}, new byte[]{});
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(url);
            // Without a match the whole clipboard text is kept, so linkEdit receives something
            // whenever the clip has text.
            if (matcher.find()) {
                url = matcher.group();
            }
            this.linkEdit.setText(url);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void initView() {
        this.linkEdit = (EditText) mRootView.findViewById(R.id.linkEt);
        ViewGroup bannerLl = (ViewGroup) mRootView.findViewById(R.id.bannerLl);
        // Loads a half-size banner into bannerLl once the view is set up.
        new AdLoader(getActivity()).showHalfBanner(bannerLl);
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    /**
     * Runs on the main thread for each ParseLiveEvent posted while this fragment is registered.
     * The event goes into the bundle through putSerializable, so ParseLiveEvent has to be
     * Serializable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void open(ParseLiveEvent event) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}), event);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        startActivity(FrameActivity.class, bundle);
        List<SimpleEntity> flvList = event.flvList;
        if (flvList != null) {
            flvList.size();
        }
    }
}
