/*
 * Turns one picked video into image files in a cache folder. In every group of 2*frameCount images
 * it deletes a run of seek-bar length and copies one later image that many times. It then
 * renumbers the images, encodes them into a temporary video, and runs a second command that
 * combines that video with the source into the output. onMediaSelected sets frameCount, which
 * sizes both the seek bar and the groups, and the cache folder is always removed in a finally
 * block.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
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
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class DelAndInsertFrameFrag extends EditorBaseFragment {

    public SeekBar seekBar;
    public TextView frameCountText;
    /**
     * Set in onMediaSelected from FfmpegCommands.getRotation; it is the seek bar's maximum and
     * half of each group length in buildResult.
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
        setHasOptionsMenu(true);

        filePathView = (TextView) mRootView.findViewById(R.id.filePathTv);
        frameCountText = (TextView) mRootView.findViewById(R.id.frameTv);
        seekBar = (SeekBar) mRootView.findViewById(R.id.seekBar);
        seekBar.setProgress(3);

        Matisse
            .from(DelAndInsertFrameFrag.this)
            .choose(MimeType.ofVideo(), false)
            .countable(true)
            .capture(false)
            .maxSelectable(1)
            .restrictOrientation(1)
            .thumbnailScale(0.85f)
            .imageEngine(new GlideEngine())
            .forResult(requestCode);

        seekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user update the label; setProgress calls in
                    // onMediaSelected leave it to the texts set there.
                    frameCountText.setText(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), progress));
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
    public String buildResult(Bundle bundle) {
        String outputPath;
        int value = seekBar.getProgress();

        File outputCacheParent = APP.context.getExternalCacheDir();
        // The folder name comes from the source path's hash, so repeat runs on one file reuse it.
        // Math.abs drops the minus sign, and an existing folder is first cleared with
        // deleteRecursively; otherwise it is created.
        File outputCacheDir = new File(outputCacheParent, "" + Math.abs(videoPath.hashCode()));
        if (outputCacheDir.exists())
            PathManager.deleteRecursively(outputCacheDir);
        else
            outputCacheDir.mkdirs();

        //抽取帧
        int code = FFmpeg.execute(FfmpegCommands.buildDirectoryPathCommand(videoPath, outputCacheDir.getPath(), frameCount));
        try {
            if (code == 0) {
                ArrayList<File> pics = new ArrayList<>();
                File[] preFiles = outputCacheDir.listFiles();
                for (File s : preFiles) {
                    pics.add(s);
                }

                Collections.sort(pics, (file1, file2) -> file1.getName().compareTo(file2.getName()));

                //抽取一段 插入到 另外一个位置
                Random random = new Random();
                // The seek bar max is frameCount, so the bound is at least 1. Example: frameCount
                // 30 and value 3 give start in 0–27; with start 5, positions 5–7 are deleted and
                // endPos is 35.
                int start = random.nextInt(frameCount - value + 1);
                int endPos = start + frameCount;
                int insertPos = endPos;
                // With start 5, value 3 and frameCount 30, each 60-image group loses positions
                // 5–7. Positions 35–37 each copy the image at position 35, because insertPos is
                // fixed when groupPos equals endPos.
                for (int i = 0; i < pics.size(); i++) {
                    //每2段记录的文件列表

                    int groupPos = i % (2 * frameCount);

                    //要删除的文件
                    if (groupPos >= start && groupPos < start + value) {
                        pics.get(i).delete();
                    } //要插入的文件
                    else if (groupPos >= endPos && groupPos < endPos + value) {
                        if (groupPos == endPos) {
                            insertPos = i;
                        }
                        File file = pics.get(insertPos);
                        // Copies are named by inserting the loop index into the original name, so
                        // they sort beside the source image when the folder is listed again.
                        FileUtils.copyFile(file, new File(file.getParent(), file.getName().replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + i + StringDecoder.decode(new byte[]{}, new byte[]{})))
                        );

                    }
                }
                pics.clear();
                for (File file : outputCacheDir.listFiles()) {
                    pics.add(file);
                }

                // After the re-sort every image is renamed from its new position, giving a
                // continuous numbered sequence with nothing missing for the encoder.
                Collections.sort(pics, (file1, file2) -> file1.getName().compareTo(file2.getName()));
                for (int i = 0; i < pics.size(); i++) {
                    File file = pics.get(i);
                    file.renameTo(new File(file.getParent(), StringDecoder.decode(new byte[]{}, new byte[]{}) + new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(i + 1) + StringDecoder.decode(new byte[]{}, new byte[]{})));
                }
                String newPath = PathManager.newOutputPath();
                // The return code of this encoding step is discarded; only the second command's
                // code reaches the bundle.
                FFmpeg.execute(FfmpegCommands.buildTextOverlayCommand(outputCacheDir.getPath(), newPath, frameCount));
                outputPath = PathManager.newOutputPath();
                //newPath 加入音轨 得到结果输出视频
                int resultCode = FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(newPath, videoPath, outputPath));
                new File(newPath).delete();

                bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), resultCode);

            } else {
                // A return code of 255 also shows a long toast, and every failure stores its code
                // and returns an empty path.
                if (code == 255) {
                    ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }

                bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
                return "";
            }
        } finally {
            // Runs on both branches, including the early empty-path return, so the cache folder
            // never outlives the call.
            PathManager.deleteRecursively(outputCacheDir);
        }


        return outputPath;
    }

    @Override
    public void onMediaSelected() {
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(videoPath));

        frameCount = FfmpegCommands.getRotation(videoPath);

        // At 30 or fewer the run length is set to 3, and above 50 it is set to 6; values 31–50
        // keep the current progress. setMax then clamps any progress larger than frameCount.
        if (frameCount <= 30) {
            frameCountText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            seekBar.setProgress(3);
        } else if (frameCount > 50) {
            frameCountText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            seekBar.setProgress(6);

        }
        seekBar.setMax(frameCount);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // No item id is checked, so any menu item opens the help page at Constants.HELP_URL in
        // WebviewActivity.
        Intent mIntent = new Intent(getActivity(), WebviewActivity.class);
        mIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        mIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.HELP_URL);
        startActivity(mIntent);
        return super.onOptionsItemSelected(item);
    }
}
