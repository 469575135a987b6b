/*
 * Removes a user-chosen number of randomly picked frames from one video. initView opens a
 * single-video picker, and when the base class reports the file through onMediaSelected, the seek
 * bar is bounded by frameCount and preset to a default removal count. When the base class calls
 * buildResult from the handle button, FFmpeg first extracts frames into a per-video cache
 * directory. The picked frame files are then deleted and the rest renumbered, and two more FFmpeg
 * runs rebuild a video and combine it with the source. The output path and FFmpeg return codes go
 * back through the bundle that the base class emits.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;
import app.util2.Constants;
import app.util2.FileUtils;
import app.util.ToastUtils;
import app.lib.core.util.listener.SimpleSeekBarListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

// 去帧
public class DelFrameFragment extends EditorBaseFragment
{

    /**
     * Shows the removal count; it is set by user drags on the seek bar and by onMediaSelected.
     */
    public TextView frameText;
    /**
     * Progress is the number of frames to remove; its max becomes frameCount once a video is
     * selected.
     */
    public SeekBar seekBar;
    /**
     * Taken from FfmpegCommands.getRotation in onMediaSelected and used three ways: as the seek
     * bar max, as the random bound in buildResult and as the modulus in isSelectedFrame.
     */
    public int frameCount;

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_del_frame;
    }

    @Override
    public void initView()
    {
        // Enables the intro menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        filePathView = mRootView.findViewById(R.id.filePathTv);
        frameText = mRootView.findViewById(R.id.frameTv);
        seekBar = mRootView.findViewById(R.id.seekBar);
        seekBar.setProgress(3);
        // This override does not call super.initView, so this chooser replaces the base picker:
        // one video, no camera capture, with the result returned under requestCode to
        // EditorBaseFragment.onActivityResult.
        Matisse.from(this)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .spanCount(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
        seekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Programmatic progress changes do not touch the label, so the setProgress calls
                // in onMediaSelected keep the text set there.
                if (fromUser)
                    frameText.setText(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), progress));
            }
        });
    }

    @Override
    public void onMediaSelected()
    {
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(videoPath));
        frameCount = FfmpegCommands.getRotation(videoPath);
        // Presets the removal count: 30 frames or fewer gives 3, more than 50 gives 6, and 31 to
        // 50 keeps the current progress and label.
        if (frameCount <= 30)
        {
            frameText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            seekBar.setProgress(3);
        }
        else if (frameCount > 50)
        {
            frameText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            seekBar.setProgress(6);
        }
        // Set after the presets because SeekBar clamps progress down to a lower max; with
        // frameCount 2 the preset 3 becomes 2, and later drags stay within 0..frameCount.
        seekBar.setMax(frameCount);
    }

    @Override
    public void initData()
    {

    }

    @Override
    public String buildResult(Bundle resultBundle)
    {
        // Stays empty if frame extraction fails, and that empty value is what the base class
        // stores as the output.
        String output = "";
        int progress = seekBar.getProgress();
        File cacheDir = APP.context.getExternalCacheDir();
        // The working directory under the external cache is named after the absolute hash of the
        // path, so the same video reuses one directory; Math.abs of Integer.MIN_VALUE stays
        // negative.
        File dirIn = new File(cacheDir, "" + Math.abs(videoPath.hashCode()));
        // Leftover frames from an earlier run are removed before extraction; otherwise the
        // directory is created.
        if (dirIn.exists()) PathManager.deleteRecursively(dirIn);
        else dirIn.mkdirs();

        // A return code of 0 from the extraction command leads to frame removal; any other code
        // goes to the else branch.
        int i = FFmpeg.execute(FfmpegCommands.buildDirectoryPathCommand(videoPath, dirIn.getPath(), frameCount));
        if (i == 0)
        {
            try
            {
                ArrayList<Integer> selectedFrames = new ArrayList<>();
                Random random = new Random();
                // Draws distinct numbers in 1..frameCount until progress of them are held, e.g.
                // frameCount 40 and progress 3 might give [7, 22, 31]; the seek bar max keeps
                // progress within the count of distinct values.
                while (selectedFrames.size() < progress)
                {
                    int rand = random.nextInt(frameCount) + 1;
                    if (!selectedFrames.contains(rand)) selectedFrames.add(rand);
                }
                // Deletes extracted files whose numbers, after the modulus in isSelectedFrame, hit
                // the picked set; listFiles returns null if the directory cannot be read, hence
                // the check.
                File[] files = dirIn.listFiles((d, name) -> isSelectedFrame(selectedFrames, d, name));
                if (files != null) for (File file : files) file.delete();
                ArrayList<File> sortedFiles = new ArrayList<>();
                // Listing again after the deletions gives only the surviving frames.
                File[] tempFiles = dirIn.listFiles();
                for (File file : tempFiles) sortedFiles.add(file);
                // Names are compared as strings, so the renumbering below follows name order.
                Collections.sort(sortedFiles, (f1, f2) -> f1.getName().compareTo(f2.getName()));
                // Renames the survivors to consecutive numbers starting at 1, which closes the
                // gaps left by the deleted frames before they are reassembled.
                for (int index = 0; index < sortedFiles.size(); index++)
                {
                    File file = sortedFiles.get(index);
                    String newName = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(index + 1);
                    file.renameTo(new File(file.getParent(), StringDecoder.decode(new byte[]{}, new byte[]{}) + newName + StringDecoder.decode(new byte[]{}, new byte[]{})));
                }

                String pathIn = PathManager.newOutputPath();
                // Takes the frame directory and frameCount minus progress, and writes an
                // intermediate file at pathIn.
                FFmpeg.execute(FfmpegCommands.buildTextOverlayCommand(dirIn.getPath(), pathIn, frameCount - progress));

                output = PathManager.newOutputPath();
                // Combines the intermediate file with the source video into output; the
                // intermediate file is then deleted, and only this last return code goes into the
                // bundle.
                int handle = FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(pathIn, videoPath, output));
                new File(pathIn).delete();
                resultBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), handle);
            } finally
            {
                // Runs even if a step above throws, so the extracted frames do not stay in the
                // cache.
                PathManager.deleteRecursively(dirIn);
            }
        } else
        {
            // Return code 255 also shows a toast, and every failing code is stored so that it
            // reaches the result handler.
            if (i == 255)
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            PathManager.deleteRecursively(dirIn);
            resultBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), i);
        }
        return output;
    }

    // Matches extracted frame files whose number, modulo the frame count, was picked for removal
    private boolean isSelectedFrame(ArrayList<Integer> selectedFrames, File d, String name)
    {
        // Removes two decoded fragments from the file name and parses the rest as an integer; with
        // frameCount 30 and 5 picked, files numbered 5, 35 and 65 all match.
        return selectedFrames.contains(Integer.valueOf(name.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "").replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "")) % frameCount);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the intro menu; selecting any of its items opens the page set up below.
        inflater.inflate(R.menu.menu_intro, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The item id is not checked, so every selection opens WebviewActivity with the del-frame
        // intro constant.
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.DEL_FRAME_INTRO);
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }
}
