/*
 * Processes one picked video with a single FFmpeg command built from the video's own width and
 * height, using EditorBaseFragment for picking, the handle button and result delivery. A second
 * button opens VideoEditorFrameActivity with a DemoInfo, and the options menu opens a web page.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.videoeditor.DemoInfo;
import com.cyrovia.md5.app.videoeditor.VideoEditorFrameActivity;

// 透视
public class InsightFragment extends EditorBaseFragment
{

    @Override
    public void initView()
    {
        // super.initView finds filePathView and opens the picker.
        super.initView();
        setHasOptionsMenu(true);
    }

    @Override
    public String buildResult(Bundle resultBundle)
    {
        // The size is read when processing starts; index 0 is the width and index 1 the height.
        int[] size = FfmpegCommands.getVideoSize(videoPath);
        int width = size[0];
        int height = size[1];
        String outputPath = PathManager.newOutputPath();
        int result = FFmpeg.execute(FfmpegCommands.buildPixelOffsetCommand(videoPath, outputPath, width, height));
        // The output path is returned whatever FFmpeg returns; the return code is stored
        // separately in the bundle.
        resultBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
        return outputPath;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_insight;
    }

    @Override
    public void onMediaSelected()
    {
        // Shows the full path, where other screens pass it through FileUtils.stripPrefix.
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + videoPath);
    }

    @Override
    public void initListener()
    {
        // Keeps the base handle-button listener before adding the second button.
        super.initListener();
        mRootView.findViewById(R.id.twoVideoBtn).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), VideoEditorFrameActivity.class);
            DemoInfo demoInfo = new DemoInfo(R.string.insight2, R.string.insight2, true, false);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), demoInfo);
            startActivity(intent);
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        });
    }

    @Override
    public void initData()
    {

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insight, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The item id is not checked, so any menu item opens WebviewActivity with two decoded
        // extras.
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        startActivity(intent);
        return super.onOptionsItemSelected(item);
    }
}
