/*
 * Plays the video whose URI arrives as the launching intent's data in a single VideoView, starting
 * as soon as the view is set up under a title passed to initTitle. It reads no extras and creates
 * no presenter.
 */
package com.cyrovia.md5.app.video;

import app.prompt.BasePresenter;
import app.core.StringDecoder;

import android.content.Intent;
import android.widget.VideoView;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;

public class SimpleVideoActivity extends BaseMvpActivity {

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_simple_video;
    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setVideoURI(getIntent().getData());
        videoView.start();
    }

    @Override
    public void initData() {

    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initListener() {

    }
}
