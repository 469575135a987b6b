/*
 * Lets the user pick one or several videos, enter trim, crop and rate settings with optional
 * brightness, sharpen and rotate, and run FFmpeg over each file in turn. onCreate binds views and
 * listeners, then opens a source dialog whose choice launches SelectMediaActivity with request
 * code 102 (single) or 103 (multiple), and onActivityResult fills selectedPaths. A submit click
 * checks the inputs and copies them into the shared fields headTrim, tailTrim, bitRate, cropWidth,
 * cropHeight and rotate before it subscribes an Observable that runs processAll, because
 * processFile reads those fields. Each file emits progress and result Bundles; the subscriber uses
 * them to update the loading dialog, record successful sources and, after the last file, open
 * EditorResultActivity.
 */
package com.cyrovia.md5.app.videoeditor;

import app.rx.lifecycle.RxLifecycleUtils;
import app.presenter.BasePresenter;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.ads.VipManager;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util2.SettingsStore;
import app.util.ToastUtils;
import com.arthenica.mobileffmpeg.FFmpeg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import com.arthenica.mobileffmpeg.Config;
import com.google.android.material.navigation.NavigationBarView;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.record.EnterRecordActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 一键处理所选视频
 */
public class OneKeyDoneActivity extends BaseActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public TextView filePathView;
    public TextView hintView;
    public TextView brightHintView;
    public EditText timeEdit;
    public EditText brightEdit;
    public EditText heightEdit;
    public EditText bitRateEdit;

    public CheckBox rotateCheckBox;
    public CheckBox brightCheckBox;
    public CheckBox sharpenCheckBox;

    /**
     * Multiplier applied in processFile to the value returned by FfmpegCommands.getDuration,
     * giving the rate passed to the command builders.
     */
    public float bitRate;

    /**
     * Seconds cut from the start and end of each video; these defaults are replaced by the time
     * input on every submit.
     */
    public float headTrim = 0.5f;
    public float tailTrim = 0.5f;
    /**
     * Pixels subtracted from the probed width and height before they go to the command builders.
     */
    public int cropWidth = 16;
    public int cropHeight = 16;

    public boolean rotate = false;

    /**
     * A single pick appends to this list, while a multi pick replaces it with the returned list.
     */
    public List<String> selectedPaths = new ArrayList<>();


    /**
     * Makes processFile use buildGifCommand instead of buildOverlayCommand; only the
     * superHandleBtn branch of onSubmitClick sets it.
     */
    public boolean superHandle = false;

    /**
     * Source paths whose FFmpeg run returned 0, kept without duplicates and cleared at the start
     * of each submit; its size feeds the final summary.
     */
    public List<String> processedPaths = new ArrayList<>();

    /**
     * Static accessors that the anonymous subscriber in onSubmitClick uses to reach the two lists.
     */
    public static List getSelectedPaths(OneKeyDoneActivity oneKeyDoneActivity) {
        return oneKeyDoneActivity.selectedPaths;
    }

    public static List getProcessedPaths(OneKeyDoneActivity oneKeyDoneActivity) {
        return oneKeyDoneActivity.processedPaths;
    }

    /**
     * If HomeActivity.navView exists and its last menu item is not navigation_notifications, the
     * stream completes with no emissions, so doFinally just dismisses the dialog. A null navView
     * lets processing go ahead.
     */
    private void processAll(ObservableEmitter<Bundle> subscriber) throws Exception {
        NavigationBarView navView = HomeActivity.navView;
        if (navView != null) {
            Menu menu = navView.getMenu();
            if (menu.getItem(menu.size() - 1).getItemId() != R.id.navigation_notifications) {
                subscriber.onComplete();
                return;
            }
        }


        // Each processFile call blocks inside FFmpeg.execute, so files run one at a time in list
        // order.
        for (String filePath : selectedPaths) {
            processFile(subscriber, filePath);
        }
        subscriber.onComplete();
    }

    /**
     * Runs from doOnSubscribe, so the loading dialog is up before processing starts; onSuccess
     * later rewrites its message and doFinally dismisses it.
     */
    private void showWarning(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(OneKeyDoneActivity.this,
                StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * The brightness edit and its hint are enabled only while the brightness checkbox is ticked.
     */
    private void setBrightEnabled(CompoundButton buttonView, boolean isChecked) {
        brightEdit.setEnabled(isChecked);
        brightHintView.setEnabled(isChecked);
    }

    private void openRecordActivity(View v) {
        startActivity(new Intent(this, EnterRecordActivity.class));
    }

    /**
     * Index 0 asks for a single video with code 102; any other index asks for several with code
     * 103, matching the branches in onActivityResult.
     */
    private void onSourceChosen(DialogInterface dialog, int which) {
        if (which == 0) {
            SelectMediaActivity.selectVideo(this, 102);
        } else {
            SelectMediaActivity.selectMultiVideo(this, 103, 999);
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Trim window example: a 10,000 ms clip with both trims at 0.5 gives endTime 9.5 and totalTime
     * 9.0 seconds, starting at headTrim. Rate example: a probed value of 2,000,000 times a
     * multiplier of 0.8 gives 1,600,000, truncated by the int cast.
     */
    public final void processFile(ObservableEmitter<Bundle> subscriber, String filePath) {
        try {
            Bundle bundle = new Bundle();
            int[] result = FfmpegCommands.getVideoSize(filePath);
            int videoWidth = result[0];
            int videoHeight = result[1];
            long bitRate = FfmpegCommands.getDuration(filePath);
            long duration = FfmpegCommands.getDurationMillis(filePath);
            float endTime = duration / 1000f - tailTrim;
            float totalTime = endTime - headTrim;
            int rate = (int) (bitRate * this.bitRate);
            // Clears the previous file's statistics before the callback is replaced, so progress
            // for this file is measured from its own run.
            Config.resetStatistics();
            // 进度回调：把当前文件的处理百分比发给订阅者
            Config.enableStatisticsCallback(statistics -> {
                // Progress is statistics time over the clip duration, both in milliseconds. For
                // example, 4,500 of 10,000 gives 45 before DecimalFormat formatting. Nothing is
                // emitted once time reaches the duration. The same bundle object is later filled
                // with the result keys.
                int time = statistics.getTime();
                if (time < duration) {
                    DecimalFormat decimalFormat = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String percent = decimalFormat.format(((float) time) * 100.0f / ((float) duration));
                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), percent);
                    subscriber.onNext(bundle);
                }
            });

            // Each file gets its own output path from PathManager.
            String output = PathManager.newOutputPath();

            int rc;
            if (superHandle) {
                // Example crop: a 1920x1080 source with a crop of 16 is passed as 1904x1064.
                rc = FFmpeg.execute(FfmpegCommands.buildGifCommand(filePath, videoWidth - cropWidth, videoHeight - cropHeight, rate, headTrim, totalTime, rotate, output));
            } else {
                // The brightness text replaces the default only when the checkbox is ticked;
                // onSubmitClick has already checked that it lies in [-1, 1].
                String brightPara = StringDecoder.decode(new byte[]{}, new byte[]{});
                if (brightCheckBox.isChecked()) {
                    brightPara = brightEdit.getText().toString();
                }
                boolean sharpen = sharpenCheckBox.isChecked();
                rc = FFmpeg.execute(FfmpegCommands.buildOverlayCommand(filePath, videoWidth - cropWidth, videoHeight - cropHeight, rate, headTrim, totalTime, rotate, brightPara, output, sharpen));
            }
            // The result bundle carries the source path, the output path and the FFmpeg return
            // code, and onSuccess treats a code of 0 as success.
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), output);
            bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), rc);
            subscriber.onNext(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both buttons share this handler. Each branch requires an active VIP state: the super button
     * shows a toast when it is missing, and the normal button shows the VIP dialog.
     */
    public final void onSubmitClick(View view) {
        processedPaths.clear();
        if (view.getId() == R.id.superHandleBtn) {
            VipManager vipManager = new VipManager();
            if (!vipManager.isVipActive()) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            superHandle = true;
        } else {
            VipManager vipManager = new VipManager();
            if (!vipManager.isVipActive()) {
                HomeFragment.showVipDialog(this);
                return;
            }
        }
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));

        String time = timeEdit.getText().toString();
        String height = heightEdit.getText().toString();
        String rate = bitRateEdit.getText().toString();
        // The time, height and rate fields must all be non-empty before anything runs.
        if (TextUtils.isEmpty(time) || TextUtils.isEmpty(height) || TextUtils.isEmpty(rate)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        if (brightCheckBox.isChecked()) {
            String bright = brightEdit.getText().toString();
            if (Float.valueOf(bright) < -1.0f || Float.valueOf(bright) > 1.0f) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
        }
        // One time value sets both trims, and the one value from heightEdit sets both crop
        // amounts.
        headTrim = Float.valueOf(time);
        tailTrim = Float.valueOf(time);
        bitRate = Float.valueOf(rate);
        cropWidth = Integer.valueOf(height);
        cropHeight = cropWidth;

        rotate = rotateCheckBox.isChecked();


        // The lifecycle transformer ends the stream when the activity is destroyed, and doFinally
        // dismisses the dialog on completion, error or disposal.
        Observable.create(new ObservableOnSubscribe<Bundle>() {
            @Override
            public void subscribe(ObservableEmitter<Bundle> subscriber) throws Exception {
                processAll(subscriber);
            }
        }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                showWarning(disposable);
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                LoadingDialog.dismissDialog();
            }
        }).subscribe(new BasePresenter<Bundle>(null) {
            @Override
            public void onSuccess(Bundle bundle) {
                // A null bundle only shows a toast and leaves the dialog and lists unchanged.
                if (bundle == null) {
                    ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }
                String srcPath = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String fName = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String outPath = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                int rc = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}));

                // i is the source's position in selectedPaths, or -1 when the bundle has no source
                // path.
                int i = -1;

                if (!TextUtils.isEmpty(srcPath)) {
                    i = getSelectedPaths(OneKeyDoneActivity.this).indexOf(srcPath);
                }
                if (rc == 0) {
                    // The contains check keeps a path from being counted twice when it appears
                    // more than once in selectedPaths.
                    if (!getProcessedPaths(OneKeyDoneActivity.this).contains(srcPath)) {
                        getProcessedPaths(OneKeyDoneActivity.this).add(srcPath);
                    }
                }

                if (!TextUtils.isEmpty(outPath)) {//通知系统更新媒体库
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outPath}, null, null);
                }

                // Only result bundles carry an output path; progress bundles go to the else
                // branch. The result of the file at the last index opens the result screen. With
                // several files, a summary of processed and selected counts is added first, for
                // example 3 of 4.
                if (outPath != null && i == getSelectedPaths(OneKeyDoneActivity.this).size() - 1) {
                    if (getSelectedPaths(OneKeyDoneActivity.this).size() > 1) {
                        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), getProcessedPaths(OneKeyDoneActivity.this).size(), getSelectedPaths(OneKeyDoneActivity.this).size()));
                    }

                    openEditorResult(bundle);
                } else {

                    ProgressDialog dialog = LoadingDialog.getDialog();
                    if (dialog != null) {
                        if (getSelectedPaths(OneKeyDoneActivity.this).size() > 1) {
                            // Shows the 1-based position of the file, for example 2 of 5, together
                            // with the fName value from the bundle.
                            String format = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), i + 1, getSelectedPaths(OneKeyDoneActivity.this).size(), fName);
                            dialog.setMessage(format + StringDecoder.decode(new byte[]{}, new byte[]{}));
                        } else {
                            dialog.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + fName + StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the chosen single file and enables the submit button.
     */
    public void showFilePath(String filePath) {
        filePathView.setVisibility(View.VISIBLE);
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(filePath));
        findViewById(R.id.submitBtn).setEnabled(true);

    }

    public final void showHintText() {
        // The hint from SettingsStore is shown only when it is non-empty.
        String hint = SettingsStore.getConfig(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!TextUtils.isEmpty(hint)) {
            hintView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + hint);
        }
    }

    public final void bindViews() {
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        filePathView = (TextView) findViewById(R.id.filePathTv);
        hintView = (TextView) findViewById(R.id.hintTv);
        timeEdit = (EditText) findViewById(R.id.timeEt);
        heightEdit = (EditText) findViewById(R.id.heightEt);
        bitRateEdit = (EditText) findViewById(R.id.bitRateEt);
        rotateCheckBox = (CheckBox) findViewById(R.id.rotateCb);

        brightHintView = (TextView) findViewById(R.id.brightHintTv);
        brightCheckBox = (CheckBox) findViewById(R.id.brightCb);
        brightEdit = (EditText) findViewById(R.id.brightEt);
        sharpenCheckBox = (CheckBox) findViewById(R.id.ruihuaCb);

    }

    public final void initListener() {
        // Both buttons route to onSubmitClick, which tells them apart by view id.
        findViewById(R.id.submitBtn).setOnClickListener(this::onSubmitClick);
        findViewById(R.id.superHandleBtn).setOnClickListener(this::onSubmitClick);
        brightCheckBox.setOnCheckedChangeListener(this::setBrightEnabled);

        findViewById(R.id.saoguangTv).setOnClickListener(this::openRecordActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The first OK result from any request shows the intro dialog once; commit writes the flag
        // at once, so it is not shown again.
        if (resultCode == RESULT_OK) {
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            boolean isFirstShow = sharedPreferences.getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
            if (isFirstShow) {
                showIntroDialog();
                sharedPreferences.edit()
                        .putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false)
                        .commit();
            }
        }

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            String selectPath = SelectMediaActivity.obtainRs(data);
            selectedPaths.add(selectPath);
            showFilePath(selectPath);
        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            // A multi pick that returns null or an empty list closes the screen.
            selectedPaths = SelectMediaActivity.obtainList(data);

            if (selectedPaths == null || selectedPaths.size() == 0) {
                finish();
                return;
            }
            filePathView.setVisibility(View.VISIBLE);
            filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + selectedPaths.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            findViewById(R.id.submitBtn).setEnabled(true);
        }

        // This also covers a cancelled or failed pick: if nothing has been selected after any
        // result, the activity finishes.
        if (selectedPaths == null || selectedPaths.size() == 0) {
            finish();
            return;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_key_done);
        bindViews();
        initListener();
        showHintText();
        // The source dialog opens on every onCreate, so a selection is requested as soon as the
        // screen appears.
        showSourceDialog();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_one_key, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The intro dialog can also be opened from the menu, after the first automatic showing.
        if (id == R.id.action_intro) {
            showIntroDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showIntroDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
    }

    /**
     * Forwards every extra in the result bundle, including any summary string, to
     * EditorResultActivity.
     */
    public void openEditorResult(Bundle bundle) {
        Intent intent2 = new Intent(this, EditorResultActivity.class);
        intent2.putExtras(bundle);
        startActivity(intent2);
    }

    public final void showSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setItems(new String[]{}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the tapped index to onSourceChosen, which picks the request code.
                        onSourceChosen(dialog, which);
                    }
                }).show();
    }
}
