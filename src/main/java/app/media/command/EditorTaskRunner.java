/*
 * Bridges FFmpeg progress and results to the UI. runWithProgress registers a global statistics
 * callback that writes a percentage string into one shared Bundle and emits it. handleEditorResult
 * later reads a result code from a Bundle and does one of three things: updates the loading dialog
 * text, opens the result screen, or shows a toast. The callback is held by mobile-ffmpeg's Config,
 * so runWithProgress should be called before the FFmpeg run it tracks.
 */
package app.media.command;

import app.calc.JsonRecordStore;
import app.core.StringDecoder;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.ObservableEmitter;

import com.arthenica.mobileffmpeg.Config;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.videoeditor.EditorResultActivity;

import java.text.DecimalFormat;

/**
 * 编辑任务运行工具类
 */
public class EditorTaskRunner {

    /**
     * 注册 FFmpeg 统计回调，通过 emitter 发送进度 Bundle
     */
    public static void runWithProgress(ObservableEmitter<Bundle> emitter, Bundle bundle, long totalDuration) {
        // Clears counters from any earlier run, so the first time reported belongs to this run.
        Config.resetStatistics();
        Config.enableStatisticsCallback(stats -> {
            //处理进度
            int time = stats.getTime();
            // Emits only while elapsed time is below totalDuration, so the percent stays under
            // 100; for example, time 4500 of 9000 gives 50, formatted by the decoded pattern.
            if (time < totalDuration) {
                DecimalFormat dF = new DecimalFormat(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
                String v = dF.format(time * 100.0f / totalDuration);
                bundle.putString(StringDecoder.decrypt(new byte[]{}, new byte[]{}), v);
                // The same Bundle instance is changed and emitted again on each update, so
                // subscribers should read it at once rather than keep it.
                emitter.onNext(bundle);
            }
        });
    }

    /**
     * 根据 Bundle 中的结果更新进度或打开结果界面
     */
    public static void handleEditorResult(Bundle bundle) {
        if (bundle != null) {
            boolean isVip = JsonRecordStore.isFeatureEnabled();
            // -1 is the default when the key is absent; that case, or a disabled feature flag, is
            // handled as progress and only refreshes the dialog text.
            int result = bundle.getInt(StringDecoder.decrypt(new byte[]{}, new byte[]{}), -1);
            if (result == -1 || !isVip) {
                ProgressDialog pd = LoadingDialog.getDialog();
                String md5 = bundle.getString(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
                if (pd != null) {
                    // The dialog may already be gone, hence the null check; the message wraps the
                    // progress string between two decoded texts.
                    pd.setMessage(StringDecoder.decrypt(new byte[]{}, new byte[]{}) + md5 + StringDecoder.decrypt(new byte[]{}, new byte[]{}));
                }
                return;
            } else if (result == 0) { /*任务执行成功*/
                // 启动编辑结果界面
                Intent intent = new Intent(APP.context, EditorResultActivity.class);
                intent.putExtras(bundle);
                // NEW_TASK is needed because the application context, not an Activity, starts the
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                APP.context.startActivity(intent);
            } else if (result == 255) {
                ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            } else {
                // Any other code is appended to the toast text so it can be seen.
                ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}) + result);
            }
        } else {
            ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
        }
    }

}
