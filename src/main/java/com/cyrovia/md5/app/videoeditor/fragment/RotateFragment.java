/*
 * Rotates the selected video by 90, 180 or 270 degrees through FfmpegCommands.buildMetadataCommand
 * and returns the new file's path. The radio group updates the angle field, and buildResult reads
 * it when the job runs. onHandleClick lets the job start only when VipManager reports an active
 * membership.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.PlayerLauncher;
import app.prompt.BasePresenter;
import app.util2.FileUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.cyrovia.md0.R;

public class RotateFragment extends EditorBaseFragment {

    public RadioGroup rotateGroup;
    /**
     * Used as-is until the radio group reports a recognised change.
     */
    public int angle = 90;

    @Override
    public  void initData() {

    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_rotate;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public String buildResult(Bundle outputBundle) {
        String output;
        output = PathManager.newOutputPath();
        // The angle goes to the command builder as a decimal string, for example "270". The exit
        // code is stored in the bundle and the output path is returned.
        int code = FFmpeg.execute(FfmpegCommands.buildMetadataCommand(this.videoPath, angle+"",output));
        outputBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        return output;
    }

    @Override
    public void onHandleClick(View v) {
        VipManager vipManager = new VipManager();
        // Without an active membership, the membership dialog is shown and the base click handling
        // is skipped entirely, so nothing further runs from this click.
        if (!vipManager.isVipActive()) {
            new PlayerLauncher(getActivity()).showVipDialog(getActivity(), false);
            return;
        }
        super.onHandleClick(v);
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(this.videoPath));
    }

    @Override
    public void initListener() {
        super.initListener();
        rotateGroup.setOnCheckedChangeListener((group, checkedId) -> onAngleChecked(group, checkedId));
    }

    @Override
    public void initView() {
        super.initView();
        rotateGroup = (RadioGroup) mRootView.findViewById(R.id.radioGroup);
    }

    /**
     * Maps the checked button id to degrees. Any other id falls through and leaves the previous
     * angle in place.
     */
    private void onAngleChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb90) {
            angle = 90;
        } else if (checkedId == R.id.rb180) {
            angle = 180;
        } else if (checkedId == R.id.rb270) {
            angle = 270;
        }
    }
}
