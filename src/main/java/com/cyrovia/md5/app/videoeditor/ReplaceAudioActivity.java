/*
 * Lets the user choose a video and an audio source, then runs one FFmpeg command that combines
 * them into a new output file and opens a result screen on it. Paths come either from the
 * launching intent, which starts the job at once when no DemoInfo extra is present, or from picker
 * results handled in onActivityResult. startReplace creates a Bundle that the background job and
 * the result handler share: runReplaceAudio writes the output path and FFmpeg return code into it
 * and emits 100, and onReplaceResult then forwards it to EditorResultActivity.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.ApkUpdater;
import app.util.IntentUtils;
import app.util.ToastUtils;
import app.util.LoadingDialog;
import app.rx.lifecycle.RxLifecycleUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;

/**
 * 替换视频音频
 */
public class ReplaceAudioActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled from the intent or from a picker result; startReplace refuses to run while either
     * path is empty.
     */
    public String videoPath;
    public String audioPath;
    public TextView videoTextView;
    public TextView audioTextView;
    /**
     * Last view clicked, handed to IntentUtils.startActivity with the result intent; still null
     * when the job was started from onCreate.
     */
    public View clickedView;
    public DemoInfo demoInfo;
    /**
     * Made visible only after a pick leaves both paths non-empty; no code here hides it again.
     */
    public View replaceButton;
    public static final String ENCODED_KEY = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        findViewById(R.id.selectVideo).setOnClickListener(this);
        findViewById(R.id.selectAudio).setOnClickListener(this);
        findViewById(R.id.selectAudioFromVideo).setOnClickListener(this);
        replaceButton = findViewById(R.id.replaceAudioBtn);
        replaceButton.setOnClickListener(this);
        videoTextView = findViewById(R.id.videoEditText);
        audioTextView = findViewById(R.id.audioEditText);
        // The DemoInfo extra selects the mode: without it, both paths are read from the intent and
        // the job starts immediately; with it, the title comes from its hint and the user picks
        // the files.
        demoInfo = (DemoInfo) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (demoInfo == null) {
            setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
            videoPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            audioPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            startReplace();
        } else {
            setTitle(demoInfo.mHintId);
        }
    }

    public final void startReplace() {
        // Either path empty or null shows a toast and starts nothing, so no dialog or output file
        // is created.
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(audioPath)) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), audioPath);
        // The same args Bundle is captured by the job and by the success lambda, so whatever
        // runReplaceAudio writes is exactly what onReplaceResult reads.
        Observable.<Integer>create(emitter -> runReplaceAudio(args, emitter))
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(this::showProgress)
                .doFinally(LoadingDialog::dismissDialog)
                .subscribe(info -> onReplaceResult(args, info), err -> {
                    // Exceptions thrown in runReplaceAudio or onReplaceResult end up here and are
                    // shown as a prefix plus the exception message.
                    ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}) + err.getMessage());
                });
    }

    private void runReplaceAudio(Bundle args, ObservableEmitter<Integer> emitter) throws Exception {
        String output = PathManager.newOutputPath();
        // The exit code is stored rather than checked, so a failed run still goes on to the result
        // screen with its code in the Bundle.
        int ret = FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(videoPath, audioPath, output));
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), output);
        args.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), ret);
        // 100 is the value onReplaceResult treats as finished; this method emits no other value.
        emitter.onNext(100);
        emitter.onComplete();
    }

    private void showProgress(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(this);
    }

    private void onReplaceResult(Bundle args, Integer info) throws Exception {
        if (info.intValue() == 100) {
            // The output key is checked again here; a missing value gives a toast instead of
            // opening the result screen.
            if (args == null || args.getString(StringDecoder.decode(new byte[]{}, new byte[]{})) == null) {
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                openResultActivity(args);
            }
        } else {
            // Any value other than 100 is written into the loading dialog's message between a
            // prefix and a suffix instead of finishing.
            LoadingDialog.getDialog().setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + info + StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public final void openResultActivity(Bundle args) {
        Intent intent = new Intent(this, EditorResultActivity.class);
        intent.putExtras(args);
        // The last clicked view goes along with the intent; after an automatic start from onCreate
        // it is null.
        IntentUtils.startActivity(this, clickedView, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 fills the audio path and 102 the video path; any other code, or a cancelled
        // pick, changes nothing.
        if ((requestCode == 101 || requestCode == 102) && resultCode == RESULT_OK) {
            String path = SelectMediaActivity.obtainRs(data);
            if (requestCode == 101) {
                audioPath = path;
                audioTextView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + audioPath);
            } else {
                videoPath = path;
                videoTextView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + videoPath);
            }
            // Both paths have to be set, in either order, before the replace button appears.
            if (TextUtils.isEmpty(audioPath) == false && TextUtils.isEmpty(videoPath) == false) {
                replaceButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        clickedView = view;
        switch (view.getId()) {
            case R.id.selectVideo:
                SelectMediaActivity.selectVideo(this, 102);
                break;
            // This opens the video picker but with request 101, so the chosen video's path is
            // stored as audioPath.
            case R.id.selectAudioFromVideo:
                SelectMediaActivity.selectVideo(this, 101);
                break;
            case R.id.selectAudio:
                SelectMediaActivity.selectAudio(this, 101);
                break;
            case R.id.replaceAudioBtn:
                startReplace();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_replace_audio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_intro) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
            // Adds a cancel button to the builder before it is shown.
            new ApkUpdater().addCancelButton(builder, this);
            builder.show();
        }
        // Every item, the intro item included, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
