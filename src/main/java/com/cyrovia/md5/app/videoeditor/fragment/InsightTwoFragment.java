/*
 * Lets the user pick two videos and runs one FFmpeg command over both of them. initView opens the
 * Matisse video picker at once. onActivityResult stores the chosen paths in mediaPaths, then
 * either closes the host activity (fewer than two picked) or calls onMediaSelected, which shows
 * both thumbnails and both sizes. buildResult reads entries 0 and 1 of mediaPaths, so it depends
 * on that picker result having arrived first. The options menu only shows an information dialog.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.ToastUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.zhihu.matisse.MimeType;

import java.util.List;

public class InsightTwoFragment extends EditorBaseFragment {
    public TextView infoView;
    public ImageView thumbOne, thumbTwo;
    /**
     * Set only from the picker result, in the order the videos were picked; both readers use
     * entries 0 and 1.
     */
    public List<String> mediaPaths;

    @Override
    public void initView() {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        filePathView = mRootView.findViewById(R.id.filePathTv);
        infoView = mRootView.findViewById(R.id.infoTv);
        thumbOne = mRootView.findViewById(R.id.thumbIv1);
        thumbTwo = mRootView.findViewById(R.id.thumbIv2);

        // Allows up to two videos and no camera capture. A single pick is still possible here, and
        // onActivityResult rejects it. The result arrives under the inherited requestCode.
        Matisse.from(this)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(2)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    @Override
    public String buildResult(Bundle result) {
        String outputPath = PathManager.newOutputPath();
        // FFmpeg.execute blocks until the command ends and returns its return code, where 0 means
        // success. Both picked paths go in together with two zero arguments.
        int res = FFmpeg.execute(FfmpegCommands.buildSeekCommand(mediaPaths.get(0), mediaPaths.get(1), 0, 0, outputPath));
        // Only the return code goes into the bundle; the output path is this method's return
        // value.
        result.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), res);
        return outputPath;
    }

    @Override
    public void onMediaSelected() {
        // The first pick also becomes the inherited single-video field videoPath.
        videoPath = mediaPaths.get(0);
        Glide.with(this)
                .load(videoPath)
                .into(thumbOne);
        Glide.with(this)
                .load(mediaPaths.get(1))
                .into(thumbTwo);

        // The first video's two size values are written with setText and the second video's are
        // appended, so the label ends up showing both.
        int[] meta = FfmpegCommands.getVideoSize(videoPath);
        infoView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + meta[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) + meta[1]);
        meta = FfmpegCommands.getVideoSize(mediaPaths.get(1));
        infoView.append(StringDecoder.decode(new byte[]{},
                new byte[]{}) + meta[0] + StringDecoder.decode(new byte[]{}, new byte[]{}) + meta[1]);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        super.initListener();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_insight_two;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a foreign request code leaves mediaPaths as it was. The size check
        // below still runs, so cancelling with nothing chosen before closes the activity.
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                mediaPaths = SelectMediaActivity.obtainList(data);
            }
        }
        // Null, empty or one-entry lists all end here with a toast and a finished activity,
        // because buildResult needs two inputs.
        if (mediaPaths == null || mediaPaths.size() <= 1) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            getActivity().finish();
        } else {
            onMediaSelected();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insight_two, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every menu item opens the same dialog. The positive button has a null listener, so it
        // only dismisses. The item is still passed on to super.
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
        return super.onOptionsItemSelected(item);
    }
}
