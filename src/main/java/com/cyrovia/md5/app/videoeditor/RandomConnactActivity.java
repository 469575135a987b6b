/*
 * Lets the user pick several videos and produce a requested number of merged videos, each joining
 * the clips in a different random order. onCreate opens the picker right away, and
 * onActivityResult fills selectedFiles and the thumbnail row, or closes the screen when no
 * selection comes back. Both buttons lead to conactVideo, which checks VIP status, clip count and
 * the typed number, then runs generateMergedVideos inside an Observable that shows a loading
 * dialog and passes the finished Bundle to EditorTaskRunner. The text watcher keeps the number no
 * larger than the count of distinct orderings, which is the most results the shuffle loop can
 * produce.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.StorageFiles;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.dialog.ApkUpdater;
import app.dialog.PlayerLauncher;
import app.util2.SimpleTextWatcher;
import app.util.ToastUtils;
import app.util.DisplayUtil;
import app.util2.SignatureChecker;
import app.util.LoadingDialog;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.GridImgAdapter;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.util.SpacesItemDecoration;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RandomConnactActivity extends BaseActivity {
    public static final String LOG_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public RecyclerView gridView;
    public View handleBtn;
    public View handle2Btn;
    public Handler handler;
    /**
     * Paths returned by the picker; generateMergedVideos shuffles this same list in place, so
     * after a run it holds the last merged order.
     */
    public ArrayList<String> selectedFiles;
    /**
     * Given a fresh path on every merge pass, so only the last output's path ends up in the result
     * Bundle.
     */
    public String outputPath; // 存放生成的视频路径
    public DemoInfo demoInfo;
    public TextView countText;
    public EditText numberEdit;

    public RandomConnactActivity() {
        selectedFiles = new ArrayList<>();
    }

    /**
     * These static accessors let the anonymous text watcher in onCreate reach this activity's
     * fields.
     */
    public static EditText getNumberEdit(RandomConnactActivity activity) {
        return activity.numberEdit;
    }

    public static ArrayList getSelectedFiles(RandomConnactActivity activity) {
        return activity.selectedFiles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random_contact);
        this.gridView = (RecyclerView) findViewById(R.id.grid);
        this.handler = new Handler();
        this.handleBtn = this.findViewById(R.id.handleBtn);
        this.handle2Btn = this.findViewById(R.id.handle2Btn);
        this.countText = (TextView) this.findViewById(R.id.countTv);
        this.numberEdit = (EditText) this.findViewById(R.id.numEt);
        this.handleBtn.setOnClickListener(this::conactVideo);
        this.handle2Btn.setOnClickListener((View view) -> {
            this.onHandle2Click(view);
        });
        // The DemoInfo extra must be present, because its mHintId sets the title on the next line.
        this.demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        this.setTitle(demoInfo.mHintId);
        // The picker result arrives in onActivityResult, which finishes the activity if the pick
        // is not accepted, so cancelling this first pick closes the screen.
        this.openVideoPicker();
        this.findViewById(R.id.reSelectTv).setOnClickListener((View view) -> {
            this.onReSelectClick(view);
        });
        this.numberEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is left alone so the user can clear the field; otherwise a value
                // below 1 is replaced and a value above the ordering count is clamped.
                if (!TextUtils.isEmpty(editable)) {
                    int inputCount = Integer.valueOf(editable.toString());
                    int fileCount;
                    if (inputCount < 1) {
                        getNumberEdit(RandomConnactActivity.this).setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    } else {
                        fileCount = getSelectedFiles(RandomConnactActivity.this).size();
                        // maxCount becomes n! for n selected files: with 4 files it starts at 4
                        // and is multiplied by 1, 2 and 3, giving 24 distinct orders.
                        int maxCount = fileCount;

                        // 排列数上限 n!
                        for(int factor = 1; factor < fileCount; ++factor) {
                            maxCount *= factor;
                        }

                        // Clamping rewrites the text, which runs this watcher again; the new value
                        // equals maxCount, so it stops there.
                        if (inputCount > maxCount) {
                            getNumberEdit(RandomConnactActivity.this).setText("" + maxCount);
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }
                    }

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_editor_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the intro item opens a dialog, but every item still goes on to the superclass
        // handler.
        if (item.getItemId() == R.id.action_intro) {
            AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
            (new ApkUpdater()).addCancelButton(builder, this);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the code openVideoPicker uses and -1 is Activity.RESULT_OK; any other result
        // finishes the activity.
        if ((requestCode == 101 || requestCode == 102) && resultCode == -1) {
            List selectPath = SelectMediaActivity.obtainList(data);
            // The list is cleared first, so re-selecting replaces the set rather than adding to
            // it.
            this.selectedFiles.clear();
            this.selectedFiles.addAll(selectPath);
            this.countText.setText(this.selectedFiles.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            this.refreshGrid();
        } else {
            this.finish();
        }

    }

    private void onHandle2Click(View view) {
        this.conactVideo(view);
    }

    private void onReSelectClick(View view) {
        this.openVideoPicker();
    }

    /**
     * Guards run in order: no active VIP shows the VIP dialog, fewer than two clips shows a toast,
     * and an unparsable count shows the parse error; only after all three does the merge start.
     */
    public void conactVideo(View view) {
        VipManager vipManager = new VipManager();
        if (!vipManager.isVipActive()) {
            PlayerLauncher playerLauncher = new PlayerLauncher(this);
            playerLauncher.showVipDialog(this, false);
        } else if (this.selectedFiles.size() < 2) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            int mode;
            // handleBtn selects mode 1, which needs matching size and format and uses a written
            // list file; any other button selects mode 2, which needs matching size only.
            if (view.getId() == com.cyrovia.md0.R.id.handleBtn) {
                mode = 1;
            } else {
                mode = 2;
            }

            int count;
            try {
                // An empty field throws NumberFormatException here, and its message is shown
                // instead of starting a merge.
                count = Integer.valueOf(this.numberEdit.getText().toString());
            } catch (NumberFormatException e) {
                ToastUtils.showShort(e.getMessage());
                return;
            }
            int finalMode = mode;
            // Observable.create defers the work until subscribe; doOnSubscribe shows the loading
            // dialog first, doFinally dismisses it on completion, error or disposal, and the
            // lifecycle transformer ends the stream at DESTROY.
            Observable.<Bundle>create((elist) -> {
                this.generateMergedVideos(finalMode, count, elist);
            }).compose(RxLifecycleUtils.bindActivityUntilEvent(this, ActivityEvent.DESTROY)).doOnSubscribe((dispos) -> {
                this.handleConactError(dispos);
            }).doFinally(() -> {
                LoadingDialog.dismissDialog();
            }).subscribe(new BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
                    // Called only when generateMergedVideos emits a Bundle; the mismatch branches
                    // complete without emitting one.
                    EditorTaskRunner.handleEditorResult(bundle);
                }
            });

        }
    }

    /**
     * Fills the result Bundle, checks that the clips match, starts progress against their total
     * duration, then shuffles selectedFiles repeatedly and runs FFmpeg once for each order not
     * seen before.
     */
    private void generateMergedVideos(int mode, int count, ObservableEmitter<Bundle> elist) throws Exception {
        String inputFile = this.selectedFiles.get(0);
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), inputFile);
        long startTs = System.currentTimeMillis();

        // Both checks are made before any FFmpeg run, so a mismatch ends the stream with a dialog
        // and produces no output.
        boolean isSameSize = FfmpegCommands.isSameSize(this.selectedFiles);
        boolean isSameFormat = FfmpegCommands.isSameFormat(this.selectedFiles);
        Log.i(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + isSameSize + StringDecoder.decode(new byte[]{}, new byte[]{}) + isSameFormat);
        // Durations are summed in milliseconds; clips of 10 s, 20 s and 5 s give 35000, the total
        // passed to the progress runner.
        long totalDuring = 0L;
        Iterator fileList = this.selectedFiles.iterator();

        while (fileList.hasNext()) {
            String splitFile = (String) fileList.next();
            totalDuring += FfmpegCommands.getDurationMillis(splitFile);
        }
        EditorTaskRunner.runWithProgress(elist, bundle, totalDuring);
        // Starts non-zero, so the Bundle reports failure unless an FFmpeg run sets it.
        int convertStatus = 2; //输出结果，0成功，非0失败
        if (mode == 1) {
            if (isSameSize && isSameFormat) { //去重排列合并
                // Holds every order already used, keyed by the list's toString, such as "[a.mp4,
                // b.mp4]"; a shuffle that repeats an earlier key is skipped without running
                // FFmpeg, and the loop ends once count keys are recorded, whatever each run
                // returned.
                List recodeFileList = new LinkedList();
                do {
                    Collections.shuffle(selectedFiles);
                    String outString = selectedFiles.toString();
                    if (!recodeFileList.contains(outString)) {
                        recodeFileList.add(outString);
                        outputPath = PathManager.newOutputPath();
                        // The list file is rewritten on every pass because the shuffle has changed
                        // the order.
                        String[] command = FfmpegCommands.buildBitrateCommand(StorageFiles.writeListFile(APP.context, this.selectedFiles), outputPath);
                        // Each pass overwrites convertStatus, so a failure in an earlier pass is
                        // not reported if the last one succeeds.
                        convertStatus = FFmpeg.execute(command);
                        if (convertStatus == 0) {
                            // Only successful outputs are passed to the media scanner so that they
                            // appear in the media store.
                            MediaScannerConnection.scanFile(APP.context, new String[]{this.outputPath}, null, null);
                        }
                    }
                } while (recodeFileList.size() != count);
            } else if (!isSameSize) {
                // The handler was created in onCreate, so the dialog is queued on that thread; the
                // stream then completes with no Bundle, and no result is handled.
                this.handler.post(() -> {
                    this.showNoSourceDialog();
                });
                elist.onComplete();
                return;
            } else if (!isSameFormat) {
                this.handler.post(() -> {
                    this.showSecondaryErrorDialog();
                });
                elist.onComplete();
                return;
            }
        } else {
            // Mode 2 checks size only, and a size mismatch ends the stream with a dialog.
            if (isSameSize) {
                List recodeFileList2 = new LinkedList();
                do {
                    Collections.shuffle(this.selectedFiles);
                    String outString = this.selectedFiles.toString();
                    if (!recodeFileList2.contains(outString)) {
                        recodeFileList2.add(outString);
                        this.outputPath = PathManager.newOutputPath();
                        convertStatus = FFmpeg.execute(FfmpegCommands.buildMergeCommand(this.selectedFiles, this.outputPath));
                        if (convertStatus == 0) {
                            MediaScannerConnection.scanFile(APP.context, new String[]{this.outputPath}, null, null);
                        }
                    }
                } while (recodeFileList2.size() != count);
            } else {
                this.handler.post(() -> {
                    this.showNoSourceDialogAlt();
                });
                elist.onComplete();
                return;
            }
        }

        // These keys carry the last output path and status; the time from startTs to endTs is
        // logged as the elapsed time.
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), this.outputPath);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), convertStatus);
        long endTs = System.currentTimeMillis();
        SignatureChecker.logWarning(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + (endTs - startTs));
        elist.onNext(bundle);
        elist.onComplete();
    }

    public final void showErrorDialog() {
        (new AlertDialog.Builder(this)).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),null).show();
    }

    private void showNoSourceDialog() {
        this.showWarningDialog();
    }

    private void showSecondaryErrorDialog() {
        this.showErrorDialog();
    }

    private void showNoSourceDialogAlt() {
        this.showWarningDialog();
    }

    public final void showWarningDialog() {
        (new AlertDialog.Builder(this)).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }

    /**
     * Runs on subscribe, before generateMergedVideos starts, and shows the loading dialog that
     * doFinally later dismisses.
     */
    private void handleConactError(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void openVideoPicker() {
        // 101 is the request code that onActivityResult accepts; 99 is passed to the picker as
        // given.
        SelectMediaActivity.selectMultiVideo(this, 101, 99);
    }

    /**
     * An empty selection only shows a toast and leaves the grid and the button as they were.
     */
    public final void refreshGrid() {
        if (this.selectedFiles == null || this.selectedFiles.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // Orientation 0 is LinearLayoutManager.HORIZONTAL, which gives a single scrolling row of
        // thumbnails spaced 3 dp apart.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 0, false);
        this.gridView.setLayoutManager(layoutManager);
        this.gridView.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dpToPx(this, 3.0F)));
        GridImgAdapter adapter = new GridImgAdapter(R.layout.item_grid_img, this.selectedFiles);
        this.gridView.setAdapter(adapter);
        // The merge button is enabled only after a non-empty selection has been shown.
        this.findViewById(R.id.handleBtn).setEnabled(true);
    }
}
