/*
 * Lets the user pick videos and produce a requested number of merged videos in distinct random
 * orders, with an option to keep the first and last clip fixed. onCreate turns on the
 * keep-screen-on window flag and opens the picker, and onDestroy clears the flag. When the
 * checkbox is set, only the clips between the first and last are shuffled, and only those count
 * toward the cap in the text watcher. A second button opens RandomConnactActivity instead.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.ads.VipManager;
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
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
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

public class RandomConnactActivity2 extends BaseActivity {
    public static final String LOG_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public RecyclerView gridView;
    public View handleBtn;
    public View oldBtn;
    public ArrayList<String> selectedFiles;
    public String outputPath; // 存放生成的视频路径
    public DemoInfo demoInfo;
    public TextView countText;
    public EditText numberEdit;
    /**
     * Read when the count is capped and again once at the start of generateMergedVideos; toggling
     * it after typing does not recheck the number.
     */
    public CheckBox keepHeadFootCheck;

    public RandomConnactActivity2() {
        this.selectedFiles = new ArrayList<>();
    }

    public static EditText getNumberEdit(RandomConnactActivity2 activity2) {
        return activity2.numberEdit;
    }

    public static CheckBox getKeepCheckBox(RandomConnactActivity2 activity2) {
        return activity2.keepHeadFootCheck;
    }

    public static ArrayList getSelectedFiles(RandomConnactActivity2 activity2) {
        return activity2.selectedFiles;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_random_contact2);
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the display stays on during
        // long FFmpeg runs until onDestroy clears it.
        this.getWindow().addFlags(128);
        this.gridView = (RecyclerView) this.findViewById(R.id.grid);
        this.handleBtn = this.findViewById(R.id.handleBtn);
        this.keepHeadFootCheck = (CheckBox) this.findViewById(R.id.keepHfCb);
        this.oldBtn = this.findViewById(R.id.oldBtn);
        this.countText = (TextView) this.findViewById(R.id.countTv);
        this.numberEdit = (EditText) this.findViewById(R.id.numEt);
        this.handleBtn.setOnClickListener(this::conactVideo);
        this.oldBtn.setOnClickListener((view) -> {
            this.openOldActivity(view);
        });
        this.demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        this.setTitle(this.demoInfo.mHintId);
        this.openVideoPicker();
        this.findViewById(R.id.reSelectTv).setOnClickListener((view) -> {
            this.onReSelectClick(view);
        });
        this.numberEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editable)) {
                    int inputCount = Integer.valueOf(editable.toString());
                    int fileCount;
                    if (inputCount < 1) {
                        getNumberEdit(RandomConnactActivity2.this).setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    } else {
                        // 保留首尾时只有中间的视频参与排列
                        if (getKeepCheckBox(RandomConnactActivity2.this).isChecked()) {
                            // With the box checked, the first and last clips stay fixed, so 5
                            // files give 3 movable clips and a cap of 3! = 6.
                            fileCount = getSelectedFiles(RandomConnactActivity2.this).size() - 2;
                        } else {
                            fileCount = getSelectedFiles(RandomConnactActivity2.this).size();
                        }

                        int maxCount = fileCount;

                        for(int factor = 1; factor < fileCount; ++factor) {
                            maxCount *= factor;
                        }

                        if (inputCount > maxCount) {
                            getNumberEdit(RandomConnactActivity2.this).setText("" + maxCount);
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
        if (item.getItemId() == R.id.action_intro) {
            AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(StringDecoder.decode(new byte[]{}, new byte[]{})).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),null);
            (new ApkUpdater()).addCancelButton(builder, this);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the picker's request code and -1 is Activity.RESULT_OK; any other result,
        // including a cancelled first pick, finishes the screen.
        if ((requestCode == 101 || requestCode == 102) && resultCode == -1) {
            List selectPath = SelectMediaActivity.obtainList(data);
            this.selectedFiles.clear();
            this.selectedFiles.addAll(selectPath);
            this.countText.setText(this.selectedFiles.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
            this.refreshGrid();
        } else {
            this.finish();
        }

    }

    private void onReSelectClick(View view) {
        this.openVideoPicker();
    }

    /**
     * The guards run in the same order as in the other screen: VIP status, at least two clips,
     * then a parsable count. There is no mode choice here.
     */
    public void conactVideo(View view) {
        VipManager vipManager = new VipManager();
        if (!vipManager.isVipActive()) {
            PlayerLauncher playerLauncher = new PlayerLauncher(this);
            playerLauncher.showVipDialog(this, false);
        } else if (this.selectedFiles.size() < 2) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            int count;
            try {
                count = Integer.valueOf(this.numberEdit.getText().toString());
            } catch (NumberFormatException e) {
                ToastUtils.showShort(e.getMessage());
                return;
            }
            // The work waits until subscribe; the loading dialog is shown on subscribe and
            // dismissed in doFinally, and the stream ends at DESTROY.
            Observable.<Bundle>create((elist) -> {
                this.generateMergedVideos(count, elist);
            }).compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY)).doOnSubscribe((dispos) -> {
                this.handleConactError(dispos);
            }).doFinally(() -> {
                LoadingDialog.dismissDialog();
            }).subscribe(new BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
                    EditorTaskRunner.handleEditorResult(bundle);
                }
            });
        }
    }

    /**
     * No size or format check is made here; the first clip's dimensions are read once and passed
     * to every concat command.
     */
    private void generateMergedVideos(int count, ObservableEmitter<Bundle> elist) throws Exception {
        String inputFile = this.selectedFiles.get(0);
        Bundle throwInfo = new Bundle();
        throwInfo.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), inputFile);
        long startTs = System.currentTimeMillis();
        int[] videoSize = FfmpegCommands.getVideoSize(inputFile);
        long totalDuring = 0L;
        Iterator splitFileList = this.selectedFiles.iterator();

        while(splitFileList.hasNext()) {
            String splitFile = (String)splitFileList.next();
            totalDuring += FfmpegCommands.getDurationMillis(splitFile);
        }

        // Progress runs against the summed duration of every clip, including a fixed head and
        // tail.
        EditorTaskRunner.runWithProgress(elist, throwInfo, totalDuring);
        List recodeFileList = new LinkedList();
        // The box is read once per run, and headStr and tailStr are captured before any shuffle
        // can move them.
        boolean isKeep = this.keepHeadFootCheck.isChecked();
        String headStr = this.selectedFiles.get(0);
        String tailStr = this.selectedFiles.get(this.selectedFiles.size() - 1);

        int convertStatus = 2; //输出结果，0成功，非0失败
        // Each pass removes the head and tail, shuffles the middle, takes the key from that middle
        // order, then puts the head and tail back. Example: [h, a, b, t] becomes [a, b], shuffles
        // to [b, a] with key "[b, a]", and the command gets [h, b, a, t].
        do {
            if (isKeep) {
                this.selectedFiles.remove(0);
                this.selectedFiles.remove(this.selectedFiles.size() - 1);
            }

            Collections.shuffle(this.selectedFiles);
            String outString = this.selectedFiles.toString();
            if (isKeep) {
                this.selectedFiles.add(0, headStr);
                this.selectedFiles.add(tailStr);
            }

            // A repeated key skips the FFmpeg run; the loop ends once count distinct keys are
            // recorded, and only the last run's path and status reach the Bundle.
            if (!recodeFileList.contains(outString)) {
                recodeFileList.add(outString);
                this.outputPath = PathManager.newOutputPath();
                String[] command = FfmpegCommands.buildConcatCommand(this.selectedFiles, this.outputPath, videoSize);
                convertStatus = FFmpeg.execute(command);
                // Only successful outputs are passed to the media scanner.
                if (convertStatus == 0) {
                    MediaScannerConnection.scanFile(APP.context, new String[]{this.outputPath}, null, null);
                }
            }
        } while(recodeFileList.size() != count);

        throwInfo.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), this.outputPath);
        throwInfo.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), convertStatus);
        long maxSequence = System.currentTimeMillis();
        SignatureChecker.logWarning(LOG_TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + (maxSequence - startTs));
        elist.onNext(throwInfo);
        elist.onComplete();
    }

    private void handleConactError(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void openVideoPicker() {
        SelectMediaActivity.selectMultiVideo(this, 101, 99);
    }

    /**
     * Starts RandomConnactActivity with a DemoInfo built from R.string.random_merge, which that
     * screen reads for its title; this activity stays on the back stack.
     */
    private void openOldActivity(View v) {
        Intent intent = new Intent(this, RandomConnactActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), new DemoInfo(R.string.random_merge, R.string.random_merge, true, false));
        this.startActivity(intent);
    }

    /**
     * An empty selection only shows a toast; otherwise a horizontal thumbnail row is built and the
     * merge button is enabled.
     */
    public final void refreshGrid() {
        if (this.selectedFiles == null || this.selectedFiles.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 0, false);
        this.gridView.setLayoutManager(layoutManager);
        this.gridView.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dpToPx(this, 3.0F)));
        GridImgAdapter adapter = new GridImgAdapter(R.layout.item_grid_img, this.selectedFiles);
        this.gridView.setAdapter(adapter);
        this.findViewById(R.id.handleBtn).setEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getWindow().clearFlags(128);
    }
}
