/*
 * Shows the stream choices carried by a ParseLiveEvent and starts playback of the chosen one.
 * newInstance puts the event in the arguments bundle, and onCreate reads it back into liveEvent.
 * The base-class hooks initView, initListener and initData find the views, wire both radio groups
 * and fill the source group from the event. Choosing a format rebuilds the source buttons from the
 * FLV or M3U8 list. Choosing a source stores its entity in selectedEntity, which onLiveClick
 * passes to VideoPlayLauncher.
 */
package com.cyrovia.md5.app.live;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.play.VideoPlayLauncher;
import app.banner.AdLoader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.util.List;

public class LiveRsFragment extends BaseFragment {
    /**
     * Bundle key used both when writing the event in newInstance and when reading it in onCreate,
     * so the two always agree.
     */
    public static final String EVENT_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    public EditText linkEditText;
    public RadioGroup formatGroup;
    public RadioGroup sourceGroup;

    public View liveView;
    public Button liveButton;

    public ParseLiveEvent liveEvent;
    /**
     * Entity that the live click will play; set by format and source changes, and given a fallback
     * in onLiveClick if it is still null.
     */
    public SimpleEntity selectedEntity;

    /**
     * Any checked id other than the FLV button counts as M3U8. The first entry of the chosen list
     * is preselected, which matches the first button that addSourceButtons marks as checked.
     */
    private void onFormatChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.flvRb) {
            addSourceButtons(liveEvent.flvList);
            selectedEntity = liveEvent.flvList.get(0);
        } else {
            addSourceButtons(liveEvent.m3u8List);
            selectedEntity = liveEvent.m3u8List.get(0);
        }
    }

    /**
     * Each button's tag holds its SimpleEntity, set in addSourceButtons. The lookup is skipped
     * when the group has no buttons, and any exception is printed, leaving selectedEntity
     * unchanged.
     */
    private void onSourceChecked(RadioGroup group, int checkedId) {
        try {
            if (group.getChildCount() > 0) {
                RadioButton button = group.findViewById(checkedId);
                selectedEntity = (SimpleEntity) button.getTag();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LiveRsFragment newInstance(ParseLiveEvent liveEvent) {
        LiveRsFragment fragment = new LiveRsFragment();
        Bundle args = new Bundle();
        args.putSerializable(EVENT_KEY, liveEvent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With nothing chosen, this falls back to the first FLV source, or else to an entity built
     * from the event's title and live URL, so playback always gets a link.
     */
    public boolean onLiveClick(View v) {
        if (selectedEntity == null) {
            if (liveEvent.flvList != null && liveEvent.flvList.size() > 0) {
                selectedEntity = liveEvent.flvList.get(0);
            } else {
                selectedEntity = new SimpleEntity(liveEvent.title, liveEvent.liveUrl);
            }
        }

        String link = selectedEntity.getLink();
        String title = selectedEntity.getTitle();
        String tag = StringDecoder.decode(new byte[]{}, new byte[]{});
        Log.d(tag, StringDecoder.decode(new byte[]{}, new byte[]{}) + link);
        new VideoPlayLauncher().onPlayClick(getActivity(), link, title);
        return true;
    }

    /**
     * Buttons are rebuilt from scratch on each call, and their ids are the list indices 0..n-1, so
     * the same ids come back on every rebuild. Only the first button starts checked.
     */
    public void addSourceButtons(List<SimpleEntity> list) {
        // 清空现有按钮
        sourceGroup.removeAllViews();

        // 添加新按钮
        for (int i = 0; i < list.size(); i++) {
            SimpleEntity entity = list.get(i);

            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(entity.getTitle());
            radioButton.setTag(entity);
            radioButton.setId(i);
            radioButton.setChecked(i == 0);

            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            sourceGroup.addView(radioButton, layoutParams);
        }
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_rs;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            liveEvent = (ParseLiveEvent) getArguments().getSerializable(EVENT_KEY);
        }
    }

    @Override
    public void initView() {
        linkEditText = mRootView.findViewById(R.id.linkEt);
        formatGroup = mRootView.findViewById(R.id.formatRg);
        sourceGroup = mRootView.findViewById(R.id.radioGroup);
        liveButton = mRootView.findViewById(R.id.liveBtn);
        liveView = mRootView.findViewById(R.id.liveBtn);

        ViewGroup bannerContainer = mRootView.findViewById(R.id.bannerLl);
        AdLoader adLoader = new AdLoader(getActivity());
        adLoader.showBannerAd(bannerContainer);
    }

    @Override
    public void initListener() {
        liveView.setOnClickListener(this::onLiveClick);
        formatGroup.setOnCheckedChangeListener(this::onFormatChecked);
        sourceGroup.setOnCheckedChangeListener(this::onSourceChecked);
    }

    @Override
    public void initData() {
        // A stored preference picks one of three button labels; any other value, including the
        // default of -1, keeps the label from the layout.
        int playButton = (int) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), -1);
        if (playButton == 1) {
            liveButton.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (playButton == 2) {
            liveButton.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (playButton == 3) {
            liveButton.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        List<SimpleEntity> flvList = liveEvent.flvList;
        List<SimpleEntity> m3u8List = liveEvent.m3u8List;
        // With no FLV sources, the FLV option is hidden and a click is fired at once, so
        // onLiveClick plays its fallback entity. Otherwise the source group starts with the FLV
        // entries.
        if (flvList == null || flvList.size() == 0) {
            mRootView.findViewById(R.id.flvRb).setVisibility(View.GONE);
            liveView.performClick();
        } else {
            addSourceButtons(flvList);
        }

        // An empty M3U8 list only hides its option; the source buttons are left as they are.
        if (m3u8List == null || m3u8List.size() == 0) {
            mRootView.findViewById(R.id.m3u8Rb).setVisibility(View.GONE);
        }
    }
}
