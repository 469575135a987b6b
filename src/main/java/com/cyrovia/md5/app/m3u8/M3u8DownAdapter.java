/*
 * Binds each download task to a row that shows its file name and a status line chosen by the
 * task's state. While a task is running, the status line shows either a merge message near the end
 * or the percentage, optionally followed by a speed.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.util2.FileUtils;

import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.arialyy.aria.core.download.DownloadEntity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * M3u8 下载任务适配器
 */
public class M3u8DownAdapter extends BaseQuickAdapter<DownloadEntity, BaseViewHolder> {
    public final SimpleDateFormat dateFormat =
            new SimpleDateFormat(StringDecoder.decode(new byte[]{},new byte[]{}));

    /**
     * Every row uses the item_m3u8_down layout. The data list may be null.
     */
    public M3u8DownAdapter(@Nullable List<DownloadEntity> data) {
        super(R.layout.item_m3u8_down, data);
    }

    @Override
    public void convert(BaseViewHolder holder, DownloadEntity entity) {
        TextView nameTv = holder.getView(R.id.nameTv);
        TextView downInfoTv = holder.getView(R.id.downInfoTv);
        // An empty name shows a fixed placeholder. A name ending in a fixed suffix has every
        // occurrence of that suffix removed, not just the trailing one, because replace acts on
        // all matches.
        if (TextUtils.isEmpty(entity.getFileName())) {
            nameTv.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
        } else {
            if (entity.getFileName().endsWith(StringDecoder.decode(new byte[]{},new byte[]{}))) {
                nameTv.setText(entity.getFileName().replace(StringDecoder.decode(new byte[]{},new byte[]{}), ""));
            } else {
                nameTv.setText(entity.getFileName());
            }
        }
        switch (entity.getState()) {
            case DownloadEntity.STATE_WAIT: //等待中

                downInfoTv.setText(R.string.waiting);
                break;
            case DownloadEntity.STATE_PRE://预处理
                downInfoTv.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
                break;
            case DownloadEntity.STATE_POST_PRE://预处理完成
                downInfoTv.setText(StringDecoder.decode(new byte[]{},new byte[]{}));
                break;
            // The merge message is considered only at 99 percent or more.
            case DownloadEntity.STATE_RUNNING://下载中
                int p = entity.getPercent();
                boolean isMergeFile = false;
                if (p >= 99) {
                    final int count = entity.getM3U8Entity().getPeerNum();
                    final int curr = entity.getM3U8Entity().getPeerIndex();
                    // For example, with 20 segments a segment index of 19 gives 19 + 1 >= 20, so
                    // the row shows the merge message. At index 18 it still shows the percentage.
                    isMergeFile = curr + 1 >= count; //当前切片是否为最后一个切片
                }

                if (isMergeFile) {
                    downInfoTv.setText(StringDecoder.decode(new byte[]{},
                            new byte[]{}));
                } else {
                    // The presence of a converted speed string decides whether a speed is shown.
                    // The speed shown is the raw getSpeed value, formatted by FileUtils with a
                    // fixed unit suffix.
                    if (TextUtils.isEmpty(entity.getConvertSpeed())) {
                        downInfoTv.setText(StringDecoder.decode(new byte[]{},new byte[]{}) +
                                p + StringDecoder.decode(new byte[]{},new byte[]{}));
                    } else {
                        String speed =
                                FileUtils.formatFileSize(entity.getSpeed()) + StringDecoder.decode(new byte[]{},new byte[]{});
                        downInfoTv.setText(StringDecoder.decode(new byte[]{},
                                new byte[]{}) + p +
                                StringDecoder.decode(new byte[]{},new byte[]{}) + speed);
                    }
                }

                break;
            // STATE_FAIL and STATE_OTHER both show the error string.
            case DownloadEntity.STATE_FAIL:
                downInfoTv.setText(R.string.state_error);
                break;
            case DownloadEntity.STATE_COMPLETE:
                downInfoTv.setText(R.string.completed);
                break;
            case DownloadEntity.STATE_OTHER:
                downInfoTv.setText(R.string.state_error);
                break;
            case DownloadEntity.STATE_STOP:
                downInfoTv.setText(R.string.stopped);
                break;
            case DownloadEntity.STATE_CANCEL:
                downInfoTv.setText(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                break;
            // Any unlisted state clears the status line.
            default:
                downInfoTv.setText("");
                break;
        }

    }
}
