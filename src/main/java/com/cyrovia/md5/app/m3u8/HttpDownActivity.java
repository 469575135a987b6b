/*
 * Downloads a file from a link typed or pasted by the user into a title-named file, using the Aria
 * download library, and shows progress in a status text. handleIntent registers this activity with
 * Aria and reads an optional title and link from the intent extras, which initView then puts into
 * the fields, so it must run before initView for them to appear. The created task id is kept in
 * the taskId field and in activity-private preferences, where a positive value makes initData
 * offer to resume or cancel that task. onLiveClick either resumes the task in taskId or starts a
 * new one, and the onTask methods turn task state into status text.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.media.command.PathManager;
import app.prompt.BasePresenter;
import app.util2.FileTypeUtils;
import app.util2.FileUtils;
import app.util2.SignatureChecker;
import app.util.ToastUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.common.HttpOption;
import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.util.CommonUtil;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDownActivity extends BaseMvpActivity {

    /**
     * Tag used for both Log.d and SignatureChecker.logInfo calls below.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    public Button liveButton,stopButton;
    /**
     * Zero until a task is created or resumed, and every use checks it is above zero, so zero or
     * less means there is no current task.
     */
    public long taskId; //任务ID
    public TextView stateText,helpText;
    public EditText titleEdit,linkEdit;
    /**
     * Values from the intent extras, used only to prefill the fields; onLiveClick reads the fields
     * instead.
     */
    public String title,link;

    public Group stateGroup;

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Registers this activity with Aria for its download tasks before any task is loaded or
        // created.
        Aria.download(this).register();

        Bundle extras = intent.getExtras();
        // Extras may be absent, leaving title and link null, which initView's isEmpty checks
        // allow.
        if (extras!=null){
            title = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            link = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void initData() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        ClipboardManager cmb =
                (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));

        try {
            // getPrimaryClip returns null when the clipboard is empty, so this can throw; the
            // catch only prints the trace, and setup goes on.
            if (cmb.getPrimaryClip().getItemCount() > 0) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        // -1 is the default when nothing was saved, so the dialog appears only for a stored id
        // above zero.
        long id = sp.getLong(StringDecoder.decode(new byte[]{}, new byte[]{}), -1L);

        if (id>0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
            builder.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));

            builder.setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                resumeDownload(id,dialog,which);
            });
            // A null listener means this button only closes the dialog and leaves the saved id in
            // place.
            builder.setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}),null);
            builder.setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                cancelDownload(id,dialog,which);
            });

            builder.show();
        }
    }

    private void cancelDownload(long id, DialogInterface dialog, int which) {
        try {
            // Cancels the task and then writes -1 under a preference key, the same value initData
            // uses as its no-task default; a failure in either step is only printed.
            Aria.download(this).load(id).cancel(true);
            getPreferences(Context.MODE_PRIVATE).edit().putLong(StringDecoder.decode(new byte[]{}, new byte[]{}), -1L).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeDownload(long id, DialogInterface dialog, int which) {
        // Storing the id lets later stop and start clicks act on this task instead of creating a
        // new one.
        taskId = id;
        Aria.download(this).load(id).resume();
        // Same view changes as onLiveClick; these views come from initView, which must already
        // have run.
        liveButton.setEnabled(false);
        helpText.setVisibility(View.GONE);
        stateGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void initView() {
        linkEdit = findViewById(R.id.linkEt);
        if (!TextUtils.isEmpty(link)){
            linkEdit.setText(link);
        }

        titleEdit = findViewById(R.id.titleEt);
        if (!TextUtils.isEmpty(title)){
            titleEdit.setText(title);
        }

        stateText = findViewById(R.id.stateTv);
        liveButton = findViewById(R.id.liveBtn);

        stateGroup = findViewById(R.id.stateGroup);
        stopButton = findViewById(R.id.stopBtn);
        helpText = findViewById(R.id.helpTv);

        // The status group stays hidden until a download is started or resumed.
        stateGroup.setVisibility(View.GONE);
    }

    @Override
    public void initListener() {
        findViewById(R.id.liveBtn).setOnClickListener(this::onLiveClick);
        findViewById(R.id.stopBtn).setOnClickListener(this::stopDownload);
        findViewById(R.id.pasteBtn).setOnClickListener(this::pasteLink);
    }

    private void pasteLink(View v){
        pasteFromClipboard();
    }

    /**
     * These locals shadow the title and link fields, which are not updated here.
     */
    public final void onLiveClick(View v) {
        String title = titleEdit.getText().toString();
        String link = linkEdit.getText().toString();

        if (TextUtils.isEmpty(title)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        if (TextUtils.isEmpty(link)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        liveButton.setEnabled(false);
        helpText.setVisibility(View.GONE);
        stateGroup.setVisibility(View.VISIBLE);

        // A task id above zero, for example one kept after stopDownload, is resumed rather than
        // re-created, so the fields are not read into a new task in that case.
        if (taskId > 0) {
            Aria.download(this).load(taskId).resume();
        } else {
            startDownload(title,link);
        }
    }

    public final void startDownload(String title,String link) {
        String path = PathManager.ensureWorkDir();
        String ext = FileTypeUtils.extractExtension(link);
        // Title and extension are joined with no separator, so any dot must come from ext; when
        // the link yields no extension a fixed suffix is used.
        File file = new File(path, TextUtils.isEmpty(ext) ?
                title + StringDecoder.decode(new byte[]{}, new byte[]{}) :
                title + ext
        );

        HttpOption option = new HttpOption();
        // One header is always sent; a second is added only when the link contains a given
        // substring.
        option.addHeader(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))){
            option.addHeader(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        // create returns the new task id, which replaces taskId; ignoreFilePathOccupy keeps Aria
        // from refusing the path when it is already in use.
        taskId = Aria.download(this)
                .load(link)
                .setFilePath(file.getPath())
                .ignoreFilePathOccupy()
                .option(option)
                .create();

        // commit writes the id at once, so it survives if the activity is closed mid-download.
        getPreferences(Context.MODE_PRIVATE).edit().putLong(StringDecoder.decode(new byte[]{}, new byte[]{}), taskId).commit();
    }

    public final void stopDownload(View v) {
        // With no task nothing happens; taskId is kept, so the next start click resumes this task.
        if (taskId > 0) {
            liveButton.setEnabled(true);
            Aria.download(this).load(taskId).stop();

            String link = linkEdit.getText().toString();
            // Only links containing this substring have their saved id cleared, so other stopped
            // downloads stay saved.
            if (link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))){
                getPreferences(Context.MODE_PRIVATE).edit().putLong(StringDecoder.decode(new byte[]{}, new byte[]{}), -1L).commit();
            }
        }
    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used by this screen.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_http_down;
    }

    // 任务状态回调
    public void onTaskComplete(DownloadTask task) {
        // Clears the saved id with -1, updates status, scans the finished file so media apps can
        // see it, then shows a confirming dialog.
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        sp.edit().putLong(StringDecoder.decode(new byte[]{}, new byte[]{}), -1L).commit();

        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));

        String path = task.getFilePath();
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, new String[]{}, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        adb.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
        adb.setPositiveButton(android.R.string.ok, null);
        adb.show();
    }

    public void onTaskFail(DownloadTask task, Exception e) {
        // Only logs and updates status; taskId and the saved preference are left untouched.
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{})+e+StringDecoder.decode(new byte[]{}, new byte[]{}));
        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void onTaskStop(DownloadTask task) {
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Logs the numeric task state as well as the task.
        logTaskState(task);
        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void onTaskCancel(DownloadTask task) {
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));
        logTaskState(task);
        // The file path is still scanned after a cancel; taskId is not reset.
        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));

        String path = task.getFilePath();
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * 记录当前任务状态
     *
     * @param task 当前任务
     */
    public final void logTaskState(DownloadTask task) {
        // Guards against a null task before reading its state.
        if (task != null) {
            int state = task.getState();
            Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + state + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public void onTaskUpdate(DownloadTask task) {
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));

        String size = task.getConvertFileSize();
        // When Aria gives no converted size, or one matching this pattern, the size shown is the
        // current on-disk length of the file, formatted.
        if (TextUtils.isEmpty(size) || size.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))){
            String path = task.getFilePath();
            size = CommonUtil.formatFileSize(new File(path).length());
        }

        // Without a converted speed the status shows percent and size only; otherwise the raw
        // speed is formatted with FileUtils and a suffix is added.
        if (TextUtils.isEmpty(task.getConvertSpeed())){
            stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{})+task.getPercent()+StringDecoder.decode(new byte[]{}, new byte[]{})+size);
        } else {
            String speed = FileUtils.formatFileSize(task.getSpeed())+StringDecoder.decode(new byte[]{}, new byte[]{});
            stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{})+task.getPercent()+StringDecoder.decode(new byte[]{}, new byte[]{})+speed+
                    StringDecoder.decode(new byte[]{}, new byte[]{})+size);
        }
    }

    public void onTaskRunning(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Only updates status text and logs.
        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void onTaskResume(DownloadTask task) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Only updates status text and logs.
        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void pasteFromClipboard() {
        ClipboardManager cm =
                (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));

        try {
            ClipData primaryClip = cm.getPrimaryClip();
            // An empty clipboard or a clip item with no text throws here, which the catch turns
            // into a long toast.
            String content = primaryClip.getItemAt(0).getText().toString();
            Pattern urlPattern = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher urlMatcher = urlPattern.matcher(content);
            // 剪贴板内容中匹配到链接时只取链接部分
            String processedLink = content;
            // Only the first substring that matches the pattern is kept; if nothing matches, the
            // whole clip text goes into the link field.
            if (urlMatcher.find()) {
                processedLink = urlMatcher.group();
            }
            linkEdit.setText(processedLink);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public void onTaskWait(DownloadTask task) {
        SignatureChecker.logInfo(TAG, StringDecoder.decode(new byte[]{}, new byte[]{})+task+StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Only updates status text and logs.
        stateText.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

}
