/*
 * Converts one or more picked videos to GIFs with ffmpeg, one at a time. initData opens the media
 * picker, and onActivityResult fills paths. loadMedia then shows the first video's size and
 * duration and enables the two start buttons. The pressed button sets simpleMode, and startBatch
 * resets currentIndex and outputPaths and calls handleAction for the first path. handleAction
 * reads the frame, width and optional split-duration fields and runs convertAndEmit inside an Rx
 * Observable, and onConvertResult either updates the progress dialog, moves on to the next path or
 * opens EditorResultActivity after the last one.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.util.IntentUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.dialog.PlayerLauncher;
import app.util.ToastUtils;
import app.util2.Constants;
import app.util.PackageUtil;
import app.util.LoadingDialog;
import app.util2.FileUtils;
import app.util2.AppUtils;
import app.banner.AdLoader;
import app.util2.SettingsStore;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserConfig;
import com.android.approval.file_choose.FolderChooserResult;
import com.pellarex.baselib.base.BaseActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;
import app.rx.lifecycle.RxLifecycleUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mp4ToGifActivity extends BaseActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    //帧数
    public int frameCount = 8;
    //待转换的视频路径
    public List<String> paths;
    /**
     * Filled only when more than one path is queued, with one entry per successful conversion;
     * cleared by startBatch, and its size feeds the count text put into the result bundle.
     */
    public List<String> outputPaths = new ArrayList<>();
    /**
     * Seconds per part in split mode, parsed with Integer.valueOf inside convertAndEmit.
     */
    public EditText durationEt;
    /**
     * Mirrors frameSeekBar's progress and is the value handleAction actually parses.
     */
    public TextView frameEt;
    /**
     * Mirrors widthSeekBar's progress and is the value handleAction actually parses.
     */
    public TextView widthEt;


    public TextView filePathView;
    public TextView infoView;
    public View handleButton;
    /**
     * Its visibility decides split mode: visible means the video is cut into parts of durationEt
     * seconds.
     */
    public ViewGroup durationLayout;
    public SeekBar frameSeekBar;
    public SeekBar widthSeekBar;
    //当前处理的序号
    public int currentIndex = -1;
    //简单转换，不生成临时文件
    public boolean simpleMode = true;


    @Override
    public int getLayoutId() {
        return R.layout.activity_to_gif;
    }

    @Override
    public void initView() {
        frameEt = findViewById(R.id.frameEt);
        widthEt = findViewById(R.id.widthEt);
        durationEt = findViewById(R.id.duratioEt);
        filePathView=findViewById(R.id.filePathTv);

        infoView = (TextView) findViewById(R.id.infoTv);
        handleButton = findViewById(R.id.handleBtn);
        durationLayout = findViewById(R.id.durationLl);
        frameSeekBar = findViewById(R.id.zhenSb);
        widthSeekBar = findViewById(R.id.kuanSb);
        new AdLoader(this).showDefaultBanner(findViewById(R.id.bannerLl));

        // Hides the second start button when the package meta-data value starts with the given
        // prefix and the stored config entry is empty; in that case only handleBtn, which runs the
        // temporary-file path, stays available.
        if (PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})).startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) &&
                TextUtils.isEmpty(SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                )) {
            findViewById(R.id.handleBtn2).setVisibility(View.GONE);
        }
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only handleBtn2 selects simple mode, which skips the first ffmpeg pass;
                // handleBtn runs the two-pass path with a temporary file.
                Mp4ToGifActivity.this.simpleMode = v.getId() == R.id.handleBtn2;
                startBatch();
            }
        };
        handleButton.setOnClickListener(listener);
        findViewById(R.id.handleBtn2).setOnClickListener(listener);
        //拆分
        findViewById(R.id.splitTv).setOnClickListener(v -> durationLayout.setVisibility(View.VISIBLE));
        findViewById(R.id.learnTv).setOnClickListener(v -> {
            IntentUtils.openUrl(
                    SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.DEFAULT_TUTORIAL_URL), Mp4ToGifActivity.this);

        });

        // The seek bars only affect conversion through the text views they write into, which
        // handleAction reads.
        frameSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //触发显示
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                frameEt.setText("" + progress);
            }

            //开始滑动
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            //停止滑动
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //触发显示
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                widthEt.setText("" + progress);
            }

            //开始滑动
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            //停止滑动
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Seeds the width seek bar with max equal to the source width and progress equal to the saved
     * width capped at that max, e.g. saved 480 with a 320-wide source gives progress 320; a
     * non-positive duration toasts and closes the activity.
     */
    public final void loadMedia(String path) {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + path + StringDecoder.decode(new byte[]{}, new byte[]{}));
        filePathView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(path));
        int[] size = FfmpegCommands.getVideoSize(path);
        // Milliseconds to seconds as a float, e.g. 12345 ms gives 12.345, which the next step
        // truncates to 12.3 for display.
        float time = (float) FfmpegCommands.getDurationMillis(path) / 1000;
        if (time > 0) {
            BigDecimal timeStr = new BigDecimal(time).setScale(1, BigDecimal.ROUND_DOWN);
            int mostProperWidth = getPreferences(MODE_PRIVATE).getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 480);
            widthSeekBar.setMax(size[0]);
            int showWidth = mostProperWidth > size[0] ? size[0] : mostProperWidth;
            widthSeekBar.setProgress(showWidth);
            infoView.setText(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), size[0], size[1], "" + timeStr));
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            finish();
            finish();
        }
        // Reached on both branches, so the buttons are enabled even when the activity is closing.
        findViewById(R.id.handleBtn).setEnabled(true);
        findViewById(R.id.handleBtn2).setEnabled(true);
    }

    @Override
    public void initData() {
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Request code 102 is the one onActivityResult treats as a video pick.
        SelectMediaActivity.selectMultiVideo(this, 102, 99);
        // Restoring the frame seek bar also fills frameEt through its change listener; 10 is used
        // until a conversion has saved a value.
        int mostProper = getPreferences(MODE_PRIVATE).getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 10);
        frameSeekBar.setProgress(mostProper);
    }

    public final void startBatch() {
        VipManager manager = new VipManager();
        // Conversion needs an active VIP state; otherwise only the VIP dialog is shown.
        if (!manager.isVipActive()) {
            new PlayerLauncher(this).showVipDialog(this, false);
            return;
        }
        // Keeps the screen on for the batch; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts at the first path; onConvertResult walks the rest.
        currentIndex = 0;
        outputPaths.clear();
        handleAction(paths.get(0));
    }

    /**
     * Parses the UI fields, then runs convertAndEmit on an Observable disposed at DESTROY, showing
     * the loading dialog on subscribe; an error only dismisses the dialog and prints the stack
     * trace.
     */
    public void handleAction(String path) {
        String frames = frameEt.getText().toString();
        // A non-numeric frame entry keeps the previous frameCount instead of failing.
        if (!TextUtils.isEmpty(frames) && TextUtils.isDigitsOnly(frames)) {
            frameCount = Integer.valueOf(frames);
        }
        String widthTextEt = widthEt.getText().toString();
        int width;
        try {
            width = Integer.valueOf(widthTextEt);
        } catch (NumberFormatException e) {
            ToastUtils.showShort(e.getMessage());
            // An unparsable width aborts before anything runs, leaving currentIndex where it was.
            return;
        }
        boolean isSplit = durationLayout.getVisibility() == View.VISIBLE;
        String duration = isSplit ? durationEt.getText().toString() : "";
        Bundle bundle;
        bundle = new Bundle();
        // onConvertResult reads this shared bundle, passed as its first argument, so it sees
        // whatever convertAndEmit has written into it at that moment.
        Bundle finalBundle1 = bundle;
        Observable.<Bundle>create(e -> convertAndEmit(path, width, finalBundle1, isSplit, duration, e)).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).doOnSubscribe(disposable -> showConvertingDialog(disposable)).subscribe(bundle1 -> onConvertResult(finalBundle1, bundle1), throwable -> {
            LoadingDialog.dismissDialog();
            throwable.printStackTrace();
        });
    }

    /**
     * In simple mode the first pass is skipped with a zero code; otherwise ffmpeg writes an
     * intermediate file to a temporary path. The second pass produces either one GIF or, in split
     * mode, several parts. The result code is always written to the bundle before the single final
     * emission.
     */
    private void convertAndEmit(String path, int width, Bundle bundle, boolean isSplit, String duration, ObservableEmitter<Bundle> e) throws Exception {
        String tmpPath;
        int error;
        if (simpleMode) {//简单转换,
            tmpPath = "";
            error = 0;
        } else {//复杂转换
            tmpPath = PathManager.newTempPath();//临时输出
            error = FFmpeg.execute(FfmpegCommands.buildDimensionsCommand(path, frameCount, width, tmpPath));

        }
        if (error == 0) {

            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
            // Reports progress through the emitter against the source duration, with the input
            // path in the bundle.
            EditorTaskRunner.runWithProgress(e, bundle, FfmpegCommands.getDurationMillis(path));
            if (isSplit) {
                // Gives all parts of one source the same name prefix, numbered from 1.
                int hashcode = Math.abs(path.hashCode());
                String rootPath = PathManager.ensureWorkDir();
                // A non-numeric duration throws NumberFormatException, which reaches the
                // subscriber's error handler and only dismisses the dialog.
                int seconds = Integer.valueOf(duration);
                float totalSeconds = (float) FfmpegCommands.getDurationMillis(path) / 1000;
                // Rounds up so the tail gets its own part, e.g. 25 s with 10 s parts gives 3
                // outputs.
                int partsNum = (int) Math.ceil(totalSeconds / seconds);
                List<String> outputs = new ArrayList<>();
                for (int i = 1; i <= partsNum; ++i) {
                    String output = FileUtils.getNamedChild(rootPath, hashcode + StringDecoder.decode(new byte[]{}, new byte[]{}) + i + StringDecoder.decode(new byte[]{}, new byte[]{})).getPath();
                    outputs.add(output);
                }
                error = FFmpeg.execute(FfmpegCommands.buildSubtitleCommand(path, tmpPath, frameCount, width, outputs, seconds, totalSeconds));
                if (error == 0) {
                    MediaScannerConnection.scanFile(APP.context, (String[]) outputs.toArray(new String[outputs.size()]), null, null);
                } else {
                    for (String string : outputs) {
                        File tmpFile = new File(string);
                        // Files under 100 bytes are treated as failed parts and removed; larger
                        // parts written before the failure are kept.
                        if (tmpFile.length() < 100) {
                            new File(string).delete();//删除错误的文件
                        }
                    }
                }
            } else {
                String outputGif = PathManager.newVideoPath();//最终输出
                // Simple mode builds its command from the source alone; the other mode also passes
                // the temporary intermediate file.
                if (simpleMode) {
                    error = FFmpeg.execute(FfmpegCommands.buildPadCommand(path, frameCount, width, outputGif));
                } else {
                    error = FFmpeg.execute(FfmpegCommands.buildSizeCommand(path, tmpPath, frameCount, width, outputGif));
                }


                // The single output is scanned whatever code the second pass returned.
                MediaScannerConnection.scanFile(APP.context, new String[]{outputGif}, null, null);
                bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputGif);
            }
            try {
                // Only the two-pass mode creates a temporary file, so simple mode skips this.
                if (!TextUtils.isEmpty(tmpPath)) {//删除临时文件
                    new File(tmpPath).delete();//删除
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }


            // Stores frame count and width as the next defaults once the first pass has returned
            // 0, even if the second pass later fails; commit writes synchronously on the worker
            // thread.
            getPreferences(MODE_PRIVATE).edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), frameCount).putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), width).commit();
        }
        // onConvertResult takes a missing code as -1, meaning a progress update, so this final
        // write is what marks completion.
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), error);

        e.onNext(bundle);
        e.onComplete();
    }

    private void showConvertingDialog(Disposable d) throws Exception {
        // Shows position and total, e.g. the second of five paths gives 2 and 5; simple mode uses
        // a fixed message instead.
        String msg = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), currentIndex + 1, paths.size());
        LoadingDialog.showDialog(Mp4ToGifActivity.this, simpleMode ? StringDecoder.decode(new byte[]{}, new byte[]{}) : msg);
    }

    private void onConvertResult(Bundle bundle, Bundle finalBundle) throws Exception {
        int resultCode = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), -1);
        // No result code yet, so the bundle only carries progress and the dialog message is
        // refreshed.
        if (resultCode == -1) {//更新进度
            ProgressDialog progressDialog = LoadingDialog.getDialog();
            String currentPath = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (progressDialog != null) {
                progressDialog.setMessage(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), currentIndex + 1, paths.size(), currentPath + StringDecoder.decode(new byte[]{}, new byte[]{})));
            }
        } else {
            LoadingDialog.dismissDialog();
            // Any non-zero code stops the batch: the next path is never started and currentIndex
            // keeps its value.
            if (resultCode == 0) {//成功
                if (paths.size() > 1) {
                    // The per-item result is only collected in batches, and the count text put
                    // into the bundle reaches the result screen.
                    outputPaths.add(bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPaths.size(), paths.size()));
                }
                if (currentIndex != paths.size() - 1) {//继续执行
                    currentIndex++;
                    handleAction(paths.get(currentIndex));
                } else {//所有都处理完毕
                    // Only the last bundle's extras reach the result screen; NEW_TASK is set
                    // because the intent is built on the application context.
                    currentIndex = -1;
                    Intent intent = new Intent(APP.context, EditorResultActivity.class);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else if (resultCode == 255) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + resultCode);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the keep-screen-on flag that startBatch added.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a picker cancels the notion of a running batch.
        currentIndex = -1;
        if (requestCode == 102 && resultCode == RESULT_OK) {
            paths = SelectMediaActivity.obtainList(data);
            // An empty pick leaves nothing to convert, so the activity closes.
            if (paths == null || paths.size() == 0) {
                finish();
                return;
            }
            if (paths.size() > 1) {
                VipManager manager = new VipManager();
                // Multiple videos need the long VIP state; otherwise the list is cut down to its
                // first entry.
                if (manager.isLongVip()) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + paths.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
                } else {
                    String first = paths.get(0);//默认第一个
                    paths.clear();
                    paths.add(first);
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }

            loadMedia(paths.get(0));
        } else if (requestCode == 161 && resultCode == RESULT_OK) {
            final FolderChooserResult config = FolderChooserActivity.obtainResult(data);
            File video = new File(config.path);
            // Keeps regular files whose names match the pattern, that are larger than 100 bytes
            // and that lack the excluded prefix.
            File[] viedeoFiles = video.listFiles(file -> file.isFile() && file.getName().matches(StringDecoder.decode(new byte[]{}, new byte[]{})) && file.length() > 100 && !file.getName().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})));
            if (viedeoFiles == null || viedeoFiles.length == 0) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            // Replaces the queued list in place with the folder's files.
            paths.clear();
            for (File file : viedeoFiles) {
                paths.add(file.getPath());
            }

            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + viedeoFiles.length + StringDecoder.decode(new byte[]{}, new byte[]{}));
            loadMedia(paths.get(0));
        } else {
            finish();
        }
    }

    public final void chooseFolder() {
        final FolderChooserConfig configs = new FolderChooserConfig();
        configs.rootPaths = Arrays.asList(AppUtils.emptyArray());
        configs.showHidden = false;
        configs.title = StringDecoder.decode(new byte[]{}, new byte[]{});
        configs.initialPath = "";
        final Intent intent = FolderChooserActivity.createIntent(getApplicationContext(), configs);
        // Request code 161 is handled by the folder branch of onActivityResult.
        startActivityForResult(intent, 161);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_togif, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_batch) {
            // The dialog's item index is passed to onBatchActionClick.
            AlertDialog dialog = new AlertDialog.Builder(this).setItems(new String[]{}, (dialog1, which) -> onBatchActionClick(dialog1, which)).show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onBatchActionClick(DialogInterface dialog, int which) {
        VipManager manager = new VipManager();
        // Both batch entries need the long VIP state.
        if (!manager.isLongVip()) {
            new PlayerLauncher(this).showVipDialog(this, true);
            return;
        }
        // Index 0 re-opens the multi-video picker through the same 102 branch as the first pick;
        // index 1 picks a folder instead.
        if (which == 0) {
            SelectMediaActivity.selectMultiVideo(this, 102, 199);
        } else if (which == 1) {
            chooseFolder();
        }
    }
}
