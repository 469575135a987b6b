/*
 * Lets the user pick up to 199 videos, queues their paths, and later runs one FFmpeg command per
 * queued video, passing it a subdirectory of the work directory named after the path's hash code.
 * initView opens the Matisse picker under this fragment's requestCode, and onActivityResult
 * replaces the queue with the selection and shows the first path. buildResult drains the shared
 * videoQueue in order, so after it returns the queue is empty. After each run, any files in that
 * subdirectory whose names end with a decoded suffix are handed to the media scanner.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;
import app.banner.AdLoader;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.FileUtils;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SpiltFragment extends EditorBaseFragment {
    /**
     * Paths waiting to be processed, in selection order. onActivityResult fills it and buildResult
     * empties it with poll. It is public, so other code holding this fragment can change what
     * buildResult processes.
     */
    public Queue<String> videoQueue = new LinkedList<>();


    @Override
    public boolean requiresNetwork() {
        return true;
    }

    /**
     * Shows a short toast with the number of videos still queued, between two decoded texts.
     * buildResult posts it after each poll, so the count no longer includes the video being
     * processed.
     */
    private void logQueueSize() {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) +
                videoQueue.size() +
                StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_spilt;
    }

    @Override
    public void initView() {
        setHasOptionsMenu(true);
        filePathView = mRootView.findViewById(R.id.filePathTv);
        // The picker opens as soon as the view is set up. The selection returns to
        // onActivityResult under the same requestCode, with counted selection and at most 199
        // videos.
        Matisse.from(this)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(199)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);

        new AdLoader(getActivity())
                .showDefaultBanner(mRootView.findViewById(R.id.bannerLl));
    }

    @Override
    public void onMediaSelected() {
        // Shows the current videoPath after a decoded label, with a prefix removed by
        // FileUtils.stripPrefix.
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(videoPath));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results with another request code, or from a cancelled picker, are ignored and leave the
        // queue unchanged.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            List<String> selectedMedia = SelectMediaActivity.obtainList(data);
            // An empty or missing selection returns before the queue is cleared, so any earlier
            // selection stays queued.
            if (selectedMedia == null || selectedMedia.isEmpty() || selectedMedia.size() <= 0) {
                return;
            }
            // A new selection replaces the previous queue rather than adding to it.
            videoQueue.clear();
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{})
                    + selectedMedia.size() +
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
            videoQueue.addAll(selectedMedia);
            // peek leaves the first path in the queue, so buildResult still processes it; here
            // videoPath only feeds the display.
            videoPath = videoQueue.peek();
            onMediaSelected();
        }
    }

    @Override
    public void initData() {
        mRootView.findViewById(R.id.helpTv).setOnClickListener(v -> {
            // The help button copies a decoded text to the clipboard, labelled with that text's
            // hash code, and then confirms with a toast.
            ClipboardManager copy = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String label = StringDecoder.decode(new byte[]{}, new byte[]{});
            copy.setPrimaryClip(ClipData.newPlainText("" + label.hashCode(), label));
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        });
    }

    @Override
    public String buildResult(Bundle applyExtra) {
        File workDirectory = null;
        while (!videoQueue.isEmpty()) {
            videoPath = videoQueue.poll();
            getActivity().runOnUiThread(this::logQueueSize);
            // The directory name is the path's hashCode, so the same path always maps to the same
            // subdirectory and reprocessing a video reuses it.
            workDirectory = new File(PathManager.ensureWorkDir(), "" + videoPath.hashCode());
            // FFmpeg.execute blocks until the command finishes and returns its return code.
            int executionResult = FFmpeg.execute(FfmpegCommands.buildDirectoryCommand(videoPath, workDirectory.getPath()));
            applyExtra.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), executionResult);
            // listFiles returns null if the directory does not exist or cannot be read, for
            // example when the command wrote nothing; the null check below covers that case.
            File[] generatedFiles = workDirectory.listFiles((dir, name) -> name.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // make the generated files visible to the media store
            if (generatedFiles != null && generatedFiles.length > 0) {
                String[] filePaths = new String[generatedFiles.length];
                for (int i = 0; i < generatedFiles.length; i++) {
                    filePaths[i] = generatedFiles[i].getPath();
                }
                // With null MIME types the scanner works out each file's type itself; with a null
                // callback nothing waits for the scan to finish.
                MediaScannerConnection.scanFile(APP.context, filePaths, null, null);
            }
        }
        return workDirectory.getPath();
    }
}
