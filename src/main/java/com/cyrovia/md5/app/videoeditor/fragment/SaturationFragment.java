/*
 * Changes the saturation of a single picked file with FFmpeg, driven by a seek bar that starts at
 * its top position. initView opens the picker straight away. buildResult turns the bar position
 * into a signed value and chooses the output path from the input's name. The options menu opens an
 * explanatory page in WebviewActivity.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.Constants;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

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
import com.zhihu.matisse.MimeType;

public class SaturationFragment extends EditorBaseFragment {

    public SeekBar saturationBar;

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_saturation;
    }

    /**
     * Progress 100, the starting value, gives 1 * 20 - 10 = 10; 50 gives 0 and 25 gives -5. The
     * exit code goes into the bundle and the output path is returned.
     */
    @Override
    public String buildResult(Bundle outputBundle) {
        // Maps progress 0..100 to a value in -10..10
        float saturation = (saturationBar.getProgress() * 1f / 100) * 20 - 10;
        String output;
        output = PathManager.newPath( StringDecoder.decode(new byte[]{}, new byte[]{}));
        // When the input path matches this pattern, a second output path replaces the first, so
        // the output kind follows the input's name.
        if (this.videoPath.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            output = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        int code = FFmpeg.execute(FfmpegCommands.buildMapCommand(this.videoPath, saturation+"", output));
        outputBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        return output;
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + this.videoPath);
    }

    @Override
    public void initView() {
        // Needed so that onCreateOptionsMenu is called and the intro menu appears.
        setHasOptionsMenu(true);
        filePathView = (TextView) mRootView.findViewById(R.id.filePathTv);
        saturationBar = (SeekBar) mRootView.findViewById(R.id.seekBar);
        // The bar starts at its top position, so an untouched bar produces the maximum value of
        // 10.
        saturationBar.setProgress(100);
        // Any media type is accepted, one item at a time.
        Matisse.from(this).choose(MimeType.ofAll(), false).countable(true)
                .capture(false).maxSelectable(1)
                .restrictOrientation(1).thumbnailScale(0.85f)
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
        // Every menu item opens the intro page, since the item id is not checked. The page content
        // comes from Constants.saturationIntro.
        Intent intent =
                new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.saturationIntro);
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }
}
