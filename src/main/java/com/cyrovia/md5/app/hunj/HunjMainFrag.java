/*
 * A fragment whose three cards each open a video-editing screen. Two cards launch
 * VideoEditorFrameActivity and one launches RandomConnactActivity2, each passing a DemoInfo under
 * a decoded extra key. The base class calls getLayoutId, initView, initListener and initData, but
 * only initListener does any work, wiring the click handlers on the inflated root view. No
 * presenter or event bus is used.
 */
package com.cyrovia.md5.app.hunj;

import app.core.StringDecoder;
import app.prompt.BasePresenter;

import android.content.Intent;
import android.view.View;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.DemoInfo;
import com.cyrovia.md5.app.videoeditor.RandomConnactActivity2;
import com.cyrovia.md5.app.videoeditor.VideoEditorFrameActivity;

public class HunjMainFrag extends BaseFragment {
    @Override
    public int getLayoutId() {
        return R.layout.fragment_hunj_main;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initListener() {
        // Each handler builds a fresh Intent and DemoInfo, so nothing carries over between clicks.
        // DemoInfo gets the same string resource for its first two arguments and false for both
        // flags, and is attached as an intent extra.
        mRootView.findViewById(R.id.downCv).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), VideoEditorFrameActivity.class);
            DemoInfo e= new DemoInfo(R.string.auto_split, R.string.auto_split, false, false);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), e);
            startActivity(intent);
        });
        mRootView.findViewById(R.id.seeCv).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), VideoEditorFrameActivity.class);
            DemoInfo e= new DemoInfo(R.string.same_split, R.string.same_split, false, false);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), e);
            startActivity(intent);
        });
        // This card differs from the other two only in its target, RandomConnactActivity2, and its
        // random_merge string.
        mRootView.findViewById(R.id.parseCv).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), RandomConnactActivity2.class);
            DemoInfo e= new DemoInfo(R.string.random_merge, R.string.random_merge, false, false);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), e);
            startActivity(intent);
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

    }

    @Override
    public boolean useEventBus() {
        return false;
    }
}
