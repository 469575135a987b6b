/*
 * Lets the user pick several videos, previews them in a horizontal strip and merges them into one
 * file with FFmpeg. onCreate wires the two action buttons and opens the multi-video picker at
 * once. onActivityResult replaces selectedPaths with the picked list and redraws the strip, or
 * closes the screen when nothing comes back. Either button calls conactVideo, which wraps
 * exportVideo in an Observable that shows a loading dialog on subscribe, dismisses it when the
 * stream ends, and passes the result Bundle to EditorTaskRunner.handleEditorResult. exportVideo
 * reports size or format mismatches through handler.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.StorageFiles;
import app.dialog.ApkUpdater;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DisplayUtil;
import app.util.LoadingDialog;
import app.util2.SignatureChecker;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.GridImgAdapter;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.util.SpacesItemDecoration;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity {
    public RecyclerView gridView;
    /**
     * Created in onCreate, so it posts to the main thread's looper; exportVideo uses it to show
     * dialogs from inside the Observable body.
     */
    public Handler handler;
    /**
     * Ordered input list; index 0 supplies the first file recorded in the result and, for type 2,
     * the target frame size.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>();
    public View handleBtn, handle2Btn;
    public TextView countTv;
    /**
     * Overwritten with a fresh path from PathManager on every export run.
     */
    public String outputPath;


    private void postFileError() {
        showFileErrorDialog();
    }

    private void postFormatError() {
        showFormatErrorDialog();
    }

    /**
     * Runs the whole merge inside the Observable and emits one Bundle with the first input, the
     * output path and the FFmpeg return code. When inputs mismatch it completes without emitting,
     * so onSuccess is skipped and only doFinally runs. Requires selectedPaths to be non-empty,
     * which conactVideo checks.
     */
    private void exportVideo(int contactType, ObservableEmitter<Bundle> it) throws Exception {

        String firstFile = selectedPaths.get(0);
        Bundle data = new Bundle();
        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), firstFile);

        long start = System.currentTimeMillis();
        // Both checks run on the full list before the branch, since type 1 needs both to be true.
        boolean isSizeAtSame = FfmpegCommands.isSameSize(selectedPaths);
        boolean isFormatSame = FfmpegCommands.isSameFormat(selectedPaths);
        Log.i(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + isSizeAtSame
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + isFormatSame);

        // Sums all clip durations in milliseconds so progress is measured against the length of
        // the merged result, e.g. clips of 4000 and 6000 ms give 10000.
        long total = 0;
        for (String s : selectedPaths) {
            total += FfmpegCommands.getDurationMillis(s);
        }
        EditorTaskRunner.runWithProgress(it, data, total);
        outputPath = PathManager.newOutputPath();

        int code;
        // type 1 joins the files through a list file; any other type re-encodes to the first video's size
        if (contactType == 1) {
            if (isSizeAtSame && isFormatSame) {
                // Writes the paths into a list file that FFmpeg reads as its input.
                String files = StorageFiles.writeListFile(APP.context, selectedPaths);
                String[] bitRateCommand = FfmpegCommands.buildBitrateCommand(files, outputPath);
                code = FFmpeg.execute(bitRateCommand);
            } else {
                // Size is checked first, so a list that differs in both size and format shows only
                // the file error dialog.
                if (!isSizeAtSame) {
                    handler.post(() -> postFileError());
                    // Completing without onNext ends the stream, letting doFinally dismiss the
                    // loading dialog.
                    it.onComplete();
                    return;
                }
                if (!isFormatSame) {
                    handler.post(() -> postFormatError());
                    it.onComplete();
                    return;
                }
                code = 2;
            }
        } else {
            // Takes the first video's dimensions, so every clip is brought to that frame size.
            int[] vSize = FfmpegCommands.getVideoSize(firstFile);
            code = FFmpeg.execute(FfmpegCommands.buildConcatCommand(selectedPaths, outputPath, vSize));
        }

        data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);
        // The FFmpeg return code lets handleEditorResult tell success from failure.
        data.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        long time = System.currentTimeMillis();
        // Logs elapsed wall time since start, covering the checks and the FFmpeg run.
        SignatureChecker.logWarning(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + (time - start));
        it.onNext(data);
        it.onComplete();
    }


    /**
     * Called from doOnSubscribe, so the loading dialog shows before exportVideo starts.
     */
    private void showExportError(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void onHandleBtnClick(View view) {
        conactVideo(view);
    }

    private void onReSelectClick(View view) {
        selectVideos();
    }

    /**
     * Shows a toast and leaves the strip unchanged when nothing is selected; otherwise builds a
     * horizontal list with 3 dp spacing over selectedPaths and enables handleBtn.
     */
    public final void updateGrid() {
        if (selectedPaths == null || selectedPaths.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        gridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        int space = DisplayUtil.dpToPx(this, 3.0F);
        gridView.addItemDecoration(new SpacesItemDecoration(space));
        GridImgAdapter adapter = new GridImgAdapter(R.layout.item_grid_img, selectedPaths);
        gridView.setAdapter(adapter);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    public DemoInfo demoInfo;

    /**
     * Rejects an empty selection with a toast before any work starts.
     */
    public void conactVideo(View view) {
        if (selectedPaths.size() == 0) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // handleBtn maps to type 1 and every other view, including handle2Btn, to type 2.
        int contactType = view.getId() == R.id.handleBtn ? 1 : 2;

        // The lifecycle binding ties the stream to the activity until DESTROY.
        Observable.<Bundle>create(it -> exportVideo(contactType, it))
            .compose(RxLifecycleUtils.bindActivityUntilEvent(this, ActivityEvent.DESTROY))
            .doOnSubscribe(d -> showExportError(d))
            .doFinally(() -> LoadingDialog.dismissDialog())
            .subscribe(new BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
                    EditorTaskRunner.handleEditorResult(bundle);
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts results for request codes 101 and 102; any other code or a cancelled pick
        // finishes the activity, so backing out of the picker closes this screen.
        if ((requestCode == 101 || requestCode == 102) && resultCode == RESULT_OK) {
            List<String> selectedList = SelectMediaActivity.obtainList(data);
            // Clearing first makes a new pick replace the old list rather than append to it.
            selectedPaths.clear();
            selectedPaths.addAll(selectedList);
            countTv.setText(selectedPaths.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            updateGrid();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_contact);
        gridView = findViewById(R.id.grid);
        handler = new Handler();
        handleBtn = findViewById(R.id.handleBtn);
        handle2Btn = findViewById(R.id.handle2Btn);
        countTv = findViewById(R.id.countTv);
        // handleBtn passes itself to conactVideo, giving type 1; handle2Btn goes through
        // onHandleBtnClick with its own view, giving type 2.
        handleBtn.setOnClickListener(this::conactVideo);
        handle2Btn.setOnClickListener(v -> onHandleBtnClick(v));
        // The intent must carry a DemoInfo extra, since its mHintId is read for the title right
        // away.
        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        setTitle(demoInfo.mHintId);
        // Opens the picker as soon as the screen is created, so the user starts by choosing clips.
        selectVideos();
        findViewById(R.id.reSelectTv).setOnClickListener(v -> onReSelectClick(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_intro) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
            // ApkUpdater adds a cancel button to the dialog before it is shown.
            new ApkUpdater().addCancelButton(builder, this);
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Launches the multi-video picker with request code 101, a code onActivityResult accepts.
     */
    public final void selectVideos() {
        SelectMediaActivity.selectMultiVideo(this, 101, 99);
    }

    public final void showFormatErrorDialog() {
        new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
            .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
            .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
            .show();
    }

    public final void showFileErrorDialog() {
        new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
            .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
            .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }
}
