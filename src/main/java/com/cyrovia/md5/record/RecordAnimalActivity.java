/*
 * Plays a list of styled text entries over a full-screen background image while recording the
 * screen. loadConfig reads the layout settings from shared preferences and the styles, background
 * path, audio flag and play mode from the intent. onCreate asks ScreenRecorder for permission only
 * when styles exist. Request 11 then starts recording in one of two modes: in auto mode, after a
 * confirmation dialog; in manual mode, right away, with each later volume-down press adding the
 * next entry. When styleIndex passes the last entry, showResultDialog stops the recorder,
 * validates the file and returns its path as the activity result.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.screen.ScreenRecorder;
import app.util.DisplayUtil;
import app.lib.core.util.text.TextStyleApplier;
import app.main.file.FileOpener;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cyrovia.md0.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * 录制动画 （屏幕录制）
 */
public class RecordAnimalActivity extends AppCompatActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public ImageView bgImage;
    public LinearLayout textContainer;
    public ScreenRecorder recorder;
    /**
     * Index of the next entry addStyleView will show; it reaching styles.size() is the signal to
     * stop recording.
     */
    public int styleIndex = 0;
    /**
     * Once the container holds this many children, the oldest one still in view is faded out.
     */
    public int visibleLimit = 6;
    public ArrayList<StyleEntity> styles;
    public Handler handler;
    public ScrollView scrollView;

    public boolean recordAudio;

    /**
     * 是否开启自动播放
     */
    public boolean autoPlay = false;
    public int textGravity = Gravity.CENTER; // 对齐方式，默认是居中
    public int textMargin = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_record_animal);
        handler = new Handler();
        loadConfig();

        // These animators have no target; LayoutTransition applies them to each view that is added
        // or removed. Exit runs from 1 to 0, and enter runs from -1 to 0.
        final ObjectAnimator exitAnimator = ObjectAnimator.ofFloat(null, StringDecoder.decode(new byte[]{}, new byte[]{}), 1, 0);

        final ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(null, StringDecoder.decode(new byte[]{}, new byte[]{}), -1, 0);

        LayoutTransition transition = new LayoutTransition();
        // New lines animate in over 1000 ms, and removals take 300 ms.
        transition.setDuration(LayoutTransition.APPEARING, 1000);
        transition.setDuration(LayoutTransition.DISAPPEARING, 300);
        transition.setAnimator(LayoutTransition.APPEARING, enterAnimator);
        transition.setAnimator(LayoutTransition.DISAPPEARING, exitAnimator);
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // In auto mode this listener drives the sequence: each finished appear animation
                // adds the next entry. Only the first entry is added explicitly, in
                // showSaveDialog.
                if (transitionType == LayoutTransition.APPEARING) {
                    // 自动播放模式，才触发下个渐显动画
                    if (autoPlay) {
                        if (styleIndex < styles.size()) {
                            addStyleView();
                        } else {
                            showResultDialog();
                        }
                    }
                }
            }
        });
        textContainer.setLayoutTransition(transition);

        // With no styles, the recorder stays null, so key handling and onStop skip it.
        if (styles != null && styles.size() > 0) {
            recorder = ScreenRecorder.getInstance();
            recorder.requestPermission(this);
        }
    }

    public boolean volumeKeyHeld = false;

    // 使用物理音量键作为触发控制
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first event of a press acts; auto-repeat events clear volumeKeyHeld
            // instead.
            if (event.getRepeatCount() == 0) {
                event.startTracking();
                volumeKeyHeld = true;
                Log.v(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + volumeKeyHeld);

                // Manual mode, once the recorder object exists. The press at styleIndex 0 also
                // starts recording, and the press after the last entry ends it.
                if (!autoPlay && recorder != null && recorder.getRecorder() != null) {
                    if (styleIndex == 0) {
                        recorder.getRecorder().start();
                        recorder.setRecording(true);
                    }
                    if (styleIndex < styles.size()) {
                        addStyleView();
                    } else {
                        showResultDialog();
                    }
                }
            } else {
                volumeKeyHeld = false;
            }
            // Consuming the key keeps the system volume unchanged while it is used as a trigger.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press clears the held flag, so onKeyUp takes the second logging branch.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            volumeKeyHeld = false;
            Log.e(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // 短按调用普通回调，长按调用 onKeyLongPress
            if (volumeKeyHeld) {
                Log.e(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));

            } else {
                Log.e(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}));

            }
            volumeKeyHeld = false;

            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @NonNull
    public final TextView addStyleView() {
        TextView textView = new TextView(RecordAnimalActivity.this);
        // Callers check styleIndex < styles.size() before calling, because this indexes without a
        // bounds check.
        StyleEntity entity = styles.get(styleIndex);
        textView.setText(entity.getTitle());
        styleIndex++;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Any other stored gravity leaves the TextView's default gravity and adds no margin.
        if (textGravity == Gravity.CENTER) {
            textView.setGravity(Gravity.CENTER);
        } else if (textGravity == Gravity.LEFT) {
            textView.setGravity(Gravity.LEFT);
            params.leftMargin = textMargin;
        } else if (textGravity == Gravity.RIGHT) {
            textView.setGravity(Gravity.RIGHT);
            params.rightMargin = textMargin;
        }

        textView.setLayoutParams(params);
        TextStyleApplier.apply(textView, entity);
        textContainer.addView(textView);

        // With visibleLimit 6, the sixth child fades child 0, and the seventh fades child 1. The
        // faded views stay in the container.
        if (textContainer.getChildCount() >= visibleLimit) {
            View gone = textContainer.getChildAt(textContainer.getChildCount() - visibleLimit);
            ObjectAnimator animator = ObjectAnimator.ofFloat(gone, StringDecoder.decode(new byte[]{}, new byte[]{}), 1, 0);
            animator.setDuration(600);
            animator.start();
        }

        return textView;
    }

    public final void loadConfig() {
        // Gravity defaults to center and the margin to 20 when nothing has been saved.
        textGravity = getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), Gravity.CENTER);
        textMargin = getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), Context.MODE_PRIVATE).getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 20);

        // This may be null if the extra is absent; onCreate tests for that before requesting
        // permission.
        styles = (ArrayList) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Returning true consumes every touch, so the user cannot scroll the text; only added
        // content moves it.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// 禁止滑动
            }
        });

        DisplayUtil.setupWindow(this);

        String bgPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        recordAudio = getIntent().getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        // Auto play defaults to true when the extra is missing, which overrides the false field
        // initializer.
        autoPlay = getIntent().getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), true);

        bgImage = (ImageView) findViewById(R.id.bgIv);
        textContainer = (LinearLayout) findViewById(R.id.textLl);
        if (!TextUtils.isEmpty(bgPath)) {
            Glide.with(this).load(bgPath).into(bgImage);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request 11 proceeds. Its result code and intent are what
        // initProjection receives in both modes.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                if (autoPlay) {
                    showSaveDialog(resultCode, data);
                } else {
                    handleRecordResult(resultCode, data);
                }
            }
        }
    }

    public final void showSaveDialog(final int resultCode, final Intent data) {
        new AlertDialog.Builder(this)
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recorder.initProjection(resultCode, data);
                        recorder.startRecording(RecordAnimalActivity.this, recordAudio, handler);
                        // Recording setup and the first entry wait 500 ms after startRecording.
                        // The first entry's appear animation then chains the rest.
                        textContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recorder.getRecorder().start();
                                addStyleView();
                                recorder.setRecording(true);
                            }
                        }, 500);
                    }
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
    }

    // 手动触发方式
    public final void handleRecordResult(int resultCode, Intent data) {
        // Recording is prepared here, but the first volume-down press starts it, and the dialog
        // only informs the user.
        this.recorder.initProjection(resultCode, data);
        recorder.startRecording(RecordAnimalActivity.this, recordAudio, handler);
        new AlertDialog.Builder(this)
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
    }

    public final void showResultDialog() {
        final File file = recorder.stopRecording();
        // A null, missing or under-100-byte file is treated as a failed recording.
        if (file == null || !file.exists() || file.length() < 100) {
            showErrorDialog();
            return;
        }
        // The file is handed to the media scanner so other apps can list it.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.toString()}, null, null);
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + file.getAbsolutePath() + StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> shareAndFinish(file, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> finishActivity(dialog, which))
                .show();
        // The path is set as the result while the dialog is still open, so the caller receives it
        // whichever button is pressed.
        Intent intent = new Intent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), file.getPath());
        setResult(RESULT_OK, intent);
    }

    private void shareAndFinish(final File file, DialogInterface dialog, int which) {
        FileOpener.open(this, file.getName(), file.getAbsolutePath());
        finish();
    }

    private void finishActivity(DialogInterface dialog, int which) {
        finish();
    }

    public final void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The error path returns RESULT_CANCELED with no path.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops the recorder, so a recording does not continue in the
        // background.
        if (recorder != null) {
            recorder.stopRecording();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
