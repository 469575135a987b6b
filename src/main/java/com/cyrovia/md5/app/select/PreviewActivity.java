/*
 * Shows one media item full-screen. Glide loads the passed path into an ImageView, and an optional
 * play icon swaps that for a VideoView playing the same path. A check toggle greys or whitens the
 * apply button. The path and both flags arrive through handleIntent and are read later by initView
 * and initData. initListener dereferences views that initView looks up, so initView has to run
 * before it.
 */
package com.cyrovia.md5.app.select;

import com.bumptech.glide.Glide;
import app.prompt.BasePresenter;
import app.core.StringDecoder;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.zhihu.matisse.internal.ui.widget.CheckView;

public class PreviewActivity extends BaseMvpActivity {
    public ImageView imageView;
    public VideoView videoView;
    public CheckView checkView;
    public TextView applyButton;

    public String videoPath;
    public boolean showPlayButton;
    public boolean checked;

    @Override
    public void handleIntent(Intent intentExtra) {
        videoPath = intentExtra.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A missing play-button extra defaults to true and a missing checked extra to false, so a
        // bare intent shows the play icon and an unchecked box.
        showPlayButton = intentExtra.getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        checked = intentExtra.getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    public void initView() {
        imageView = findViewById(R.id.img);
        videoView = findViewById(R.id.videoView);
        checkView = findViewById(R.id.check_view);
        applyButton = findViewById(R.id.button_apply);

        checkView.setChecked(checked);

        // Only the unchecked case is coloured here; a checked start keeps the layout's own text
        // colour until the first toggle sets white.
        if (!checked) applyButton.setTextColor(Color.GRAY);
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
        if (showPlayButton) findViewById(R.id.playIv).setVisibility(View.VISIBLE);
        else findViewById(R.id.playIv).setVisibility(View.GONE);

        // The same path is later handed to the VideoView by playVideo, which hides this ImageView.
        Glide.with(getApplicationContext()).load(videoPath).into(imageView);
    }

    @Override
    public void initListener() {
        findViewById(R.id.playIv).setOnClickListener(this::playVideo);
        findViewById(R.id.backBtn).setOnClickListener(this::onBackClick);
        videoView.setOnCompletionListener(this::onVideoCompleted);

        applyButton.setOnClickListener(this::onApplyClick);
        checkView.setOnClickListener(this::onCheckClick);
    }

    /**
     * Each press sets the path again and plays from the start; the ImageView is hidden and nothing
     * here shows it again.
     */
    private void playVideo(View v) {
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        videoView.setVideoPath(videoPath);
        videoView.start();

        v.setVisibility(View.GONE);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Only the play icon comes back; the VideoView stays visible.
     */
    private void onVideoCompleted(MediaPlayer mediaPlayer) {
        findViewById(R.id.playIv).setVisibility(View.VISIBLE);
    }

    /**
     * Closes the screen the same way the back button does, without setting a result.
     */
    private void onApplyClick(View view) {
        finish();
    }

    private void onCheckClick(View v) {
        checked = !checked;
        checkView.setChecked(checked);

        if (checked) {
            applyButton.setTextColor(Color.WHITE);
        } else {
            applyButton.setTextColor(Color.GRAY);
        }
    }
}
