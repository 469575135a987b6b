/*
 * Hosts one editing tool. It reads a DemoInfo from the launching intent and uses its mHintId both
 * as the screen title and as the key that picks which fragment fills the R.id.frame container.
 * initView reads demoInfo, so handleIntent must run before it.
 */
package com.cyrovia.md5.app.videoeditor;

import app.core.StringDecoder;
import app.prompt.BasePresenter;

import android.content.Intent;

import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.fragment.BatchConactFragment;
import com.cyrovia.md5.app.videoeditor.fragment.BrightnessFragment;
import com.cyrovia.md5.app.videoeditor.fragment.ContrastFragment;
import com.cyrovia.md5.app.videoeditor.fragment.DelAndInsertFrameFrag;
import com.cyrovia.md5.app.videoeditor.fragment.DelFrameFragment;
import com.cyrovia.md5.app.videoeditor.fragment.DelogoFrag;
import com.cyrovia.md5.app.videoeditor.fragment.InsightFragment;
import com.cyrovia.md5.app.videoeditor.fragment.InsightTwoFragment;
import com.cyrovia.md5.app.videoeditor.fragment.MaoboliFragment;
import com.cyrovia.md5.app.videoeditor.fragment.OneColorFragment;
import com.cyrovia.md5.app.videoeditor.fragment.RandomPlayFragment;
import com.cyrovia.md5.app.videoeditor.fragment.ResizeFragment;
import com.cyrovia.md5.app.videoeditor.fragment.RotateFragment;
import com.cyrovia.md5.app.videoeditor.fragment.RotateRealFragment;
import com.cyrovia.md5.app.videoeditor.fragment.SameSpiltFrag;
import com.cyrovia.md5.app.videoeditor.fragment.SaturationFragment;
import com.cyrovia.md5.app.videoeditor.fragment.SpiltFragment;

public class VideoEditorFrameActivity extends BaseMvpActivity {

    /**
     * Tool descriptor taken from the intent; its mHintId is used as a string resource id.
     */
    public DemoInfo demoInfo;
    @Override
    public void initListener() {

    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is created for this screen.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_editor_frame;
    }

    @Override
    public void initData() {

    }

    @Override
    public void handleIntent(Intent intent) {
        // The intent parameter is not used here. The extra is read from getIntent() under a
        // decoded key and cast to DemoInfo, and a missing extra leaves demoInfo null.
        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    @Override
    public void initView() {
        // mHintId is passed to setTitle as a string resource id, so the title is the tool's label.
        setTitle(demoInfo.mHintId);

        BaseFragment fragment = null;
        // Each case maps one string resource id to exactly one fragment class. An id with no case
        // leaves fragment null.
        switch (demoInfo.mHintId) {
            case R.string.same_split:
                fragment = new SameSpiltFrag();
                break;
            case R.string.batch_conact_video:
                fragment = new BatchConactFragment();
                break;
            case R.string.maoboli:
                fragment = new MaoboliFragment();
                break;
            case R.string.one_color:
                fragment = new OneColorFragment();
                break;
            case R.string.del_insert_frame:
                fragment = new DelAndInsertFrameFrag();
                break;
            case R.string.random_play:
                fragment = new RandomPlayFragment();
                break;
            case R.string.video_real_rotate:
                fragment = new RotateRealFragment();
                break;
            case R.string.video_rotate:
                fragment = new RotateFragment();
                break;
            case R.string.auto_split:
                fragment = new SpiltFragment();
                break;
            case R.string.resize:
                fragment = new ResizeFragment();
                break;
            case R.string.del_frame:
                fragment = new DelFrameFragment();
                break;
            case R.string.delogo:
                fragment = new DelogoFrag();
                break;
            case R.string.insight:
                fragment = new InsightFragment();
                break;
            case R.string.insight2:
                fragment = new InsightTwoFragment();
                break;
            case R.string.contrast:
                fragment = new ContrastFragment();
                break;
            case R.string.brightness:
                fragment = new BrightnessFragment();
                break;
            case R.string.saturation:
                fragment = new SaturationFragment();
                break;
        }

        // With no matching case nothing is committed and the container stays empty. Otherwise
        // replace swaps out any fragment already in the container.
        if(fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        }
    }
}
