/*
 * Takes one video and cuts it, in a single FFmpeg call, into numbered pieces inside a cache folder
 * named after the path's hash. Each piece is re-timed, with even-numbered pieces scaled by 0.909…
 * and odd ones by 1.1. The re-timed pieces are then passed as a list file to a final FFmpeg
 * command that writes the output. The bundle receives the input path, output path and final return
 * code. The temporary folder is deleted at the end whether or not the split succeeded.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.StorageFiles;
import app.util2.Constants;
import app.util2.FileUtils;
import app.lib.core.util.listener.SimpleSeekBarListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.content.Intent;
import android.media.MediaScannerConnection;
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
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class RandomPlayFragment extends EditorBaseFragment {
    public SeekBar frameSeekBar;
    public TextView frameText;
    /**
     * Filled from FfmpegCommands.getRotation in onMediaSelected. It sets the seek bar's maximum
     * and chooses the label and default position.
     */
    public int frameCount;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_del_frame;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // Turns on the options-menu callbacks for this fragment.
        setHasOptionsMenu(true);
        filePathView = mRootView.findViewById(R.id.filePathTv);
        frameText = mRootView.findViewById(R.id.frameTv);
        frameSeekBar = mRootView.findViewById(R.id.seekBar);
        // Default position before any video has been chosen.
        frameSeekBar.setProgress(3);

        // Single-video picker; the result is handled by the inherited onActivityResult.
        Matisse.from(this)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);

        frameSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label. setProgress calls made in code leave the label
                // set in onMediaSelected.
                if (fromUser) {
                    frameText.setText(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), progress));
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_intro, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item opens the WebView activity with the intro page constant as an extra.
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.INTRO_PAGE);
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String buildResult(Bundle result) {
        List<String> framePaths;
        String pathArgs;

        String outputPath;
        int res;
        frameSeekBar.getProgress();
        // The working folder is in the app's external cache and named by the absolute hash of the
        // video path, so the same video maps to the same folder. Leftovers from an earlier run are
        // removed first.
        File sdcard = APP.context.getExternalCacheDir();
        File frameDir = new File(sdcard, "" + Math.abs(videoPath.hashCode()));
        if (frameDir.exists()) {
            PathManager.deleteRecursively(frameDir);
        }
        frameDir.mkdirs();
        // Duration in seconds as a float. For example, 3500 ms gives 3.5, and the loop below runs
        // for i = 0, 1, 2, 3, producing four pieces.
        float duration = FfmpegCommands.getDurationMillis(videoPath) * 1.0f / 1000;

        // One invocation produces every piece: a fixed prefix and the input, then five arguments
        // per output file carrying the second index i and the file name.
        List<String> procs = new ArrayList<>();
        procs.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        procs.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        procs.add(videoPath);
        // one output file per second of the video
        for (int i = 0; i < duration; i++) {
            String filename = new File(frameDir, i + StringDecoder.decode(new byte[]{}, new byte[]{})).getPath();
            procs.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            procs.add(i + "");
            procs.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            procs.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            procs.add(filename);
        }

        res = FFmpeg.execute(procs.toArray(new String[procs.size()]));
        // Pieces are processed only on a zero return code. Otherwise the bundle stays empty and
        // only the cleanup runs.
        if (res == 0) {
            framePaths = new ArrayList<>();
            // File.listFiles returns a snapshot, so re-timed copies written into the same folder
            // during this loop are not visited. The piece number comes from the name with a fixed
            // suffix removed. Integer.valueOf would throw on any non-numeric name, but the folder
            // was just recreated and holds only the split's outputs.
            for (File frameFile : frameDir.listFiles()) {
                String p = frameFile.getName().replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                File dest = new File(frameDir, StringDecoder.decode(new byte[]{}, new byte[]{}) + p + StringDecoder.decode(new byte[]{}, new byte[]{}));
                // even and odd segments get opposite speed factors
                if (Integer.valueOf(p) % 2 == 0) {
                    // 0.909090… is 1/1.1, so even and odd pieces get reciprocal factors.
                    FFmpeg.execute(FfmpegCommands.buildRatioCommand(frameFile.getPath(), dest.getPath(), 0.909090909090909f));
                } else {
                    FFmpeg.execute(FfmpegCommands.buildRatioCommand(frameFile.getPath(), dest.getPath(), 1.1f));
                }
            }
            // Keeps only the re-timed copies, identified by the prefix given to their names above.
            File[] speedFiles = frameDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            });
            for (File frameFile : speedFiles) {
                framePaths.add(frameFile.getPath());
            }
            // Writes the piece paths to a file and returns the argument the final command
            // receives.
            pathArgs = StorageFiles.writeListFile(APP.context, framePaths);
            outputPath = PathManager.newOutputPath();
            res = FFmpeg.execute(FfmpegCommands.buildBitrateCommand(pathArgs, outputPath));
            // The new file is registered with the media scanner only when the final command
            // succeeded.
            if (res == 0) {
                MediaScannerConnection.scanFile(APP.context, new String[]{outputPath}, null, null);
            }

            result.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
            result.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
            result.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), res);
        }
        // Cleanup runs on both branches. The method returns an empty string, and the output path
        // travels only in the bundle.
        PathManager.deleteRecursively(frameDir);
        return "";
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{},
                new byte[]{}) + FileUtils.stripPrefix(videoPath));
        // At or below 30 the position is set to 3, and above 50 to 6. Values from 31 to 50 keep
        // the current position and label; for example, 40 changes only the maximum to 40.
        frameCount = FfmpegCommands.getRotation(videoPath);
        if (frameCount <= 30) {
            frameText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            frameSeekBar.setProgress(3);
        } else if (frameCount > 50) {
            frameText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            frameSeekBar.setProgress(6);
        }
        frameSeekBar.setMax(frameCount);
    }
}
