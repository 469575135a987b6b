/*
 * Takes one video, shows its size and fills the width and height fields with defaults derived from
 * that size. On build it runs an FFmpeg command built from the source video and the two typed
 * numbers. onMediaSelected works from the inherited videoPath and sets the fields. buildResult
 * reads whatever the user has left in those fields.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovia.md0.R;

public class MaoboliFragment extends EditorBaseFragment {

    public EditText widthEdit, heightEdit;
    public TextView infoView;
    /**
     * Cached from getVideoSize in onMediaSelected and used only to choose the defaults.
     */
    public int videoWidth, videoHeight;

    @Override
    public void initView() {
        super.initView();
        infoView = mRootView.findViewById(R.id.infoTv);
        widthEdit = mRootView.findViewById(R.id.widthEt);
        heightEdit = mRootView.findViewById(R.id.heightEt);
    }

    @Override
    public String buildResult(Bundle result) {
        // Integer.valueOf throws NumberFormatException on empty or non-numeric text, so both
        // fields must hold whole numbers when this runs.
        int inputWidth = Integer.valueOf(widthEdit.getText().toString());
        int inputHeight = Integer.valueOf(heightEdit.getText().toString());
        String outpupPath = PathManager.newOutputPath();
        int res = FFmpeg.execute(FfmpegCommands.buildEvenSizeCommand(videoPath, outpupPath, inputWidth, inputHeight));
        result.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), res);
        return outpupPath;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_maoboli;
    }

    @Override
    public void initData() {

    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{},
                new byte[]{}) + videoPath);
        int[] meta = FfmpegCommands.getVideoSize(videoPath);
        videoWidth = meta[0];
        videoHeight = meta[1];
        infoView.setText(StringDecoder.decode(new byte[]{},
                new byte[]{}) + videoWidth + StringDecoder.decode(new byte[]{}, new byte[]{}) + videoHeight);
        // Three cases: wider than tall, exactly 720x1280, and everything else. The first two fill
        // in fixed strings.
        if (videoWidth > videoHeight) { //horizontal video
            widthEdit.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            heightEdit.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (videoWidth == 720 && videoHeight == 1280) {
            widthEdit.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            heightEdit.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            // Any other size defaults to the source width and the source height plus 100. For
            // example, 1080x1920 gives 1080 and 2020.
            widthEdit.setText("" + videoWidth);
            heightEdit.setText("" + (videoHeight + 100));
        }
    }


}
