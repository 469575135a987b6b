package com.cyrovia.md5.app.m3u8;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownAdapterTest {

    @Test
    public void eachDownloadStateShowsItsWord() {
        Context context = RuntimeEnvironment.getApplication();
        int[] states = {DownloadEntity.STATE_WAIT, DownloadEntity.STATE_FAIL, DownloadEntity.STATE_OTHER,
                DownloadEntity.STATE_COMPLETE, DownloadEntity.STATE_STOP};
        int[] words = {R.string.waiting, R.string.state_error, R.string.state_error, R.string.completed, R.string.stopped};
        List<DownloadEntity> tasks = new ArrayList<>();
        for (int state : states) {
            DownloadEntity task = new DownloadEntity();
            task.setFileName("clip.mp4");
            task.setState(state);
            tasks.add(task);
        }
        M3u8DownAdapter adapter = new M3u8DownAdapter(tasks);
        FrameLayout parent = new FrameLayout(context);
        for (int i = 0; i < states.length; i++) {
            BaseViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            assertEquals("clip.mp4", ((TextView) holder.getView(R.id.nameTv)).getText().toString());
            assertEquals(context.getString(words[i]), ((TextView) holder.getView(R.id.downInfoTv)).getText().toString());
        }
    }
}
