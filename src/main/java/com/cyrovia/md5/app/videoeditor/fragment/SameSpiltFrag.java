/*
 * Splits each video in a picked batch into consecutive segments, either of a fixed length or a
 * fixed number of parts, and writes each video's parts into its own folder. initView opens the
 * picker at once. onActivityResult loads the chosen paths into a queue and shows the first one's
 * duration. buildResult drains that queue, runs one FFmpeg call per segment, and registers the
 * results with the media scanner. The queue is the state shared between picking and processing, so
 * a new selection replaces any paths not yet processed.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.FileUtils;
import app.util.ToastUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SameSpiltFrag extends EditorBaseFragment {

    public RadioGroup radioGroup;
    public RadioButton timeRadio;
    public TextView unitText;
    public TextView durationText;
    public EditText valueEdit;
    public long duration;

    /**
     * Paths still to be split. buildResult polls from it, so each path is processed once and the
     * queue is empty afterwards.
     */
    public Queue<String> pendingPaths = new LinkedList<>();

    @Override
    public void initData() {
        // Tapping help copies a fixed text to the clipboard, using the text's hashCode as the clip
        // label, then confirms with a toast.
        mRootView.findViewById(R.id.helpTv).setOnClickListener(v -> {
            ClipboardManager systemService = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String text = StringDecoder.decode(new byte[]{}, new byte[]{});
            systemService.setPrimaryClip(ClipData.newPlainText(text.hashCode()+"", text));
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        });
    }

    @Override
    public void initView() {
        setHasOptionsMenu(true);
        filePathView = (TextView) mRootView.findViewById(R.id.filePathTv);
        timeRadio = (RadioButton) mRootView.findViewById(R.id.timeRb);
        radioGroup = (RadioGroup) mRootView.findViewById(R.id.radioGroup);
        unitText = (TextView) mRootView.findViewById(R.id.danweiTv);
        durationText = (TextView) mRootView.findViewById(R.id.durationTv);
        valueEdit = (EditText) mRootView.findViewById(R.id.valueEt);

        // The picker opens as soon as the view is built and allows up to 299 videos. The result
        // arrives in onActivityResult with this fragment's requestCode.
        Matisse.from(this).choose(MimeType.ofVideo(), false).countable(true)
                .capture(false).maxSelectable(299)
                .restrictOrientation(1).thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onModeChecked(group, checkedId));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_spilt_same;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public String buildResult(Bundle outputBundle) {
        int code = 0;
        File outputDir = null;
        while (!pendingPaths.isEmpty()) {
            videoPath = pendingPaths.poll();
            // The toast is posted with runOnUiThread so it shows on the main thread. The count is
            // read when the post runs, after this poll.
            getActivity().runOnUiThread(() -> logPendingCount());
            String to = PathManager.ensureWorkDir();
            // Each source gets a folder named after its path's hashCode. Running the same file
            // again reuses that folder and empties it first, so old parts are not mixed in.
            outputDir = new File(to, videoPath.hashCode()+"");
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            } else {
                File[] files = outputDir.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
            float seconds = FfmpegCommands.getDurationMillis(videoPath) / 1000f;
            int interval;
            float playTime;
            int count;
            // Either a segment length in seconds or a segment count is entered
            if (timeRadio.isChecked()) {
                interval = Integer.valueOf(valueEdit.getText().toString());
                // Time mode rounds the count up so a remainder gets its own segment. Example: 61.5
                // s in 10 s parts gives 6.15 with remainder 1.5, so 7.15 and a count of 7, with
                // the last part running 60 to 61.5 s. With 60.4 s the remainder is 0.4, so the
                // count drops from 7 to 6 and the last part runs 50 to 60.4 s.
                playTime = seconds / interval;
                if (seconds % interval != 0) {
                    playTime++;
                }
                count = (int) playTime;
                if (seconds % interval > 0 && seconds % interval < 1) { // a tail under 1 s joins the last part
                    count--;
                }
            } else {
                // Count mode rounds the length up to whole seconds. For example, 61.5 s in 4 parts
                // gives ceil(15.375) = 16 s and parts 0-16, 16-32, 32-48 and 48-61.5.
                count = Integer.valueOf(valueEdit.getText().toString());
                interval = (int) Math.ceil(seconds / count);
            }
            for (int i = 0; i < count; i++) {
                float start = i * interval;
                float end = start + interval;
                // The last segment always ends at the true duration, absorbing any rounding left
                // by the whole-second interval.
                if (i == count - 1) {
                    end = seconds;
                }
                // Parts are numbered from 1 in the file name. code is overwritten on each call, so
                // the bundle ends up holding only the final segment's exit code.
                code = FFmpeg.execute(FfmpegCommands.buildVolumeCommand(this.videoPath, start, end, new File(outputDir, (i + 1) + StringDecoder.decode(new byte[]{}, new byte[]{})).getPath()));
            }
            // Only files carrying the segment suffix are passed to the media scanner, which adds
            // them to the device's media library.
            File[] files = outputDir.listFiles((dir, name) -> name.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})));
            if (files != null && files.length > 0) {
                String[] paths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    paths[i] = files[i].getPath();
                }
                MediaScannerConnection.scanFile(APP.context, paths, null, null);
            }
        }
        outputBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        // With several videos, this returns the folder of the last one processed.
        return outputDir.getPath();
    }

    private void logPendingCount() {
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{})+pendingPaths.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    /**
     * Swaps the unit label next to the value field to match whichever mode is checked.
     */
    private void onModeChecked(RadioGroup group, int checkedId) {
        if (timeRadio.isChecked()) {
            unitText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            unitText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(this.videoPath));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            List<String> paths = SelectMediaActivity.obtainList(data);
            // A new selection clears the queue first, so unprocessed paths from an earlier pick
            // are dropped.
            if (paths != null && paths.size() != 0) {
                if (paths.size() > 0) {
                    pendingPaths.clear();
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{})+paths.size()+StringDecoder.decode(new byte[]{}, new byte[]{}));
                    pendingPaths.addAll(paths);
                    // peek leaves the first path in the queue, so it is still split when
                    // buildResult runs. Here videoPath only feeds the path and duration display.
                    videoPath = pendingPaths.peek();
                    duration = FfmpegCommands.getDurationMillis(videoPath);
                   // The duration arrives in milliseconds and is shown in seconds, so 61500
                   // becomes 61.5.
                   durationText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + duration * 1f / 1000 + StringDecoder.decode(new byte[]{}, new byte[]{}));
                    onMediaSelected();
                }
            }
        }
    }
}
