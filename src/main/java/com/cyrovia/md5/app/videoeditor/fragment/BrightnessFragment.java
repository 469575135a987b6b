/*
 * Edits one picked media file with a single FFmpeg command whose numeric argument comes from the
 * seek bar. videoPath, filePathView and requestCode are inherited from EditorBaseFragment, and
 * buildResult and onMediaSelected override its hooks. buildResult stores the FFmpeg return code in
 * the given bundle and returns the output path.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.Constants;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

public class BrightnessFragment extends EditorBaseFragment {

    public SeekBar seekBar;

    @Override
    public String buildResult(Bundle intent) {
        // With progress p the argument is p/100*20−10: the initial 100 gives 10.0, 50 gives 0.0,
        // and 0 gives −10.0.
        float borderRatio = 1.0f * seekBar.getProgress() / 100;
        borderRatio = borderRatio * 20.0f - 10.0f;
        String outputPath = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // When videoPath matches a decoded pattern, the output path is rebuilt from a different
        // decoded name.
        if (videoPath.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            outputPath = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // The output path is returned whether or not FFmpeg succeeded, so a caller must read the
        // stored code to tell success from failure.
        int result = FFmpeg.execute(FfmpegCommands.buildAppendCommand(videoPath, outputPath, String.valueOf(borderRatio)));
        intent.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        return outputPath;
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + videoPath);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_saturation;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        setHasOptionsMenu(true);
        filePathView = (TextView) mRootView.findViewById(R.id.filePathTv);
        seekBar = (SeekBar) mRootView.findViewById(R.id.seekBar);
        // Starts at 100, which buildResult maps to its largest value, 10.0.
        seekBar.setProgress(100);

        // The picker opens as soon as the view is built and allows one item of any media type; the
        // result returns under the inherited requestCode.
        Matisse
            .from(BrightnessFragment.this)
            .choose(MimeType.ofAll(), false)
            .countable(true)
            .capture(false)
            .maxSelectable(1)
            .restrictOrientation(1)
            .thumbnailScale(0.85f)
            .imageEngine(new GlideEngine())
            .forResult(requestCode);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_intro, menu);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The selected item is not checked, so every menu item opens WebviewActivity with
        // Constants.HELP_URL.
        Intent mIntent = new Intent(getActivity(), WebviewActivity.class);
        mIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        mIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.HELP_URL);
        startActivity(mIntent);
        return super.onOptionsItemSelected(item);
    }
}
