/*
 * Plays a slideshow of image paths from the launching intent while a ScreenRecorder captures the
 * screen, then offers the resulting video file. Two stacked EnterAnimLayout layers take turns:
 * when one layer's clip animation ends, the next image loads into the other layer's ImageView, and
 * after switchDelay ms that layer animates and moves to the front. The two advance methods thus
 * drive each other through end listeners and posted Handler callbacks, and a left fling triggers
 * the same step early. Past the last image, recording stops and the saved file is reported as this
 * activity's result.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.screen.ScreenRecorder;
import app.anim.clip.CircleClipAnimation;
import app.anim.clip.ClipAnimation;
import app.main.core.record.anim.ClipEffect0;
import app.main.core.record.anim.ClipEffect1;
import app.main.core.record.anim.ClipEffect10;
import app.main.core.record.anim.ClipEffect11;
import app.main.core.record.anim.ClipEffect12;
import app.main.core.record.anim.ClipEffect13;
import app.main.core.record.anim.ClipEffect14;
import app.main.core.record.anim.ClipEffect15;
import app.main.core.record.anim.ClipEffect16;
import app.main.core.record.anim.ClipEffect2;
import app.main.core.record.anim.ClipEffect3;
import app.main.core.record.anim.ClipEffect4;
import app.main.core.record.anim.ClipEffect5;
import app.main.core.record.anim.ClipEffect6;
import app.main.core.record.anim.ClipEffect8;
import app.main.core.record.anim.ClipEffect9;
import app.anim.clip.StripeClipAnimation;
import app.util.DisplayUtil;
import app.util.ToastUtils;
import app.main.file.FileOpener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cyrovia.md0.R;
import com.cyrovia.md5.record.anim.EnterAnimLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

@SuppressWarnings("deprecation")
public class RecordPicActivity extends AppCompatActivity {

    public ArrayList<String> imagePaths;//提供选择动画效果字符串的识别码(图片路径）
    /**
     * Index into imagePaths of the image most recently loaded; it only grows, and reaching size -
     * 1 ends the slideshow.
     */
    public int currentIndex = 0;
    public int animDuration = 300;
    /**
     * Milliseconds between one layer's animation ending and the other layer's animation starting;
     * when it is 0 or less no end listeners are set, so images advance only by fling.
     */
    public int switchDelay = 1000;

    public ImageView imageView1;
    public ImageView imageView2;

    public Handler handler;
    public boolean autoLoop;

    /**
     * 1 means animLayout2 was the last layer animated and brought to the front, 2 means
     * animLayout1; it starts at 1 because startAnimation runs the first effect on animLayout2.
     */
    public int currentLayer = 1;

    public ScreenRecorder recorder;

    public GestureDetector gestureDetector;
    public HashMap<String, Integer> animIndexMap;
    public EnterAnimLayout animLayout1;
    public EnterAnimLayout animLayout2;

    public static int getCurrentLayer(RecordPicActivity recordPicActivity) {
        return recordPicActivity.currentLayer;
    }

    /**
     * Called on a fling while animLayout2 is in front; runs the same step as animLayout2's end
     * listener.
     */
    public static void advanceOnLayerOne(RecordPicActivity activity) {
        activity.advanceWithLayerTwo();
    }

    /**
     * Called on a fling while animLayout1 is in front; runs the same step as animLayout1's end
     * listener.
     */
    public static void advanceOnLayerTwo(RecordPicActivity activity) {
        activity.advanceWithLayerOne();
    }

    private void onLayerTwoFinished() {
        showSaveResult();
    }

    /**
     * A negative index draws a random effect from 0 to 16 that differs from the previous random
     * draw. nextInt(17) never yields 17, so CircleClipAnimation is built only when 17 is passed
     * explicitly, and any index above 17 falls back to ClipEffect4. Each call creates a new
     * animation object.
     */
    public static ClipAnimation getAnim(int index, EnterAnimLayout animLayout) {
        if (index < 0) {//随机动画
            Random random = new Random();
            do {
                index = random.nextInt(17);
            }
            while (index == lastAnimIndex);

            lastAnimIndex = index;
        }

        ClipAnimation anim;
        switch (index) {
            case 0:
                anim = new ClipEffect0(animLayout);
                break;
            case 1:
                anim = new ClipEffect1(animLayout);
                break;
            case 2:
                anim = new ClipEffect2(animLayout);
                break;
            case 3:
                anim = new ClipEffect3(animLayout);
                break;
            case 4:
                anim = new ClipEffect4(animLayout);
                break;
            case 5:
                anim = new ClipEffect5(animLayout);
                break;
            case 6:
                anim = new ClipEffect6(animLayout);
                break;
            case 7:
                anim = new StripeClipAnimation(animLayout);
                break;
            case 8:
                anim = new ClipEffect8(animLayout);
                break;
            case 9:
                anim = new ClipEffect9(animLayout);
                break;
            case 10:
                anim = new ClipEffect10(animLayout);
                break;
            case 11:
                anim = new ClipEffect11(animLayout);
                break;
            case 12:
                anim = new ClipEffect12(animLayout);
                break;
            case 13:
                anim = new ClipEffect13(animLayout);
                break;
            case 14:
                anim = new ClipEffect14(animLayout);
                break;
            case 15:
                anim = new ClipEffect15(animLayout);
                break;
            case 16:
                anim = new ClipEffect16(animLayout);
                break;
            case 17:
                anim = new CircleClipAnimation(animLayout);
                break;
            default:
                anim = new ClipEffect4(animLayout);
                break;
        }

        return anim;
    }

    private void onLayerOneFinished() {
        showSaveResult();
    }

    private void startAnimation() {
        // Recording starts just before the first transition, so that transition is part of the
        // capture.
        recorder.getRecorder().start();
        getAnim(getAnimType(), animLayout2).start(animDuration);
    }

    public final void advanceWithLayerTwo() {
        // When the last image is already showing, the slideshow ends: the save is posted 200 ms
        // later and no further image is loaded.
        if (currentIndex >= imagePaths.size() - 1) {
            handler.postDelayed(() -> onLayerTwoFinished(), 200L);
            return;
        }
        // The switch is posted before currentIndex advances, but bringLayerOneToFront runs
        // switchDelay ms later and reads getAnimType then. It therefore sees the new index and
        // uses the effect for the image just loaded into imageView1.
        scheduleLayerOneSwitch();

        currentIndex++;
        Glide.with(getApplicationContext())
                .load(imagePaths.get(currentIndex))
                .into(imageView1);
    }

    private void onLayerOneEnd() {
        advanceWithLayerOne();
    }

    /**
     * Mirror of advanceWithLayerTwo: loads the next image into imageView2 and schedules
     * animLayout2 to animate to the front.
     */
    public final void advanceWithLayerOne() {
        if (currentIndex >= imagePaths.size() - 1) {
            handler.postDelayed(() -> onLayerOneFinished(), 200L);
            return;
        }

        scheduleLayerTwoSwitch();
        currentIndex++;
        Glide.with(getApplicationContext()).load(imagePaths.get(currentIndex)).into(imageView2);
    }

    private void onLayerTwoEnd() {
        advanceWithLayerTwo();
    }

    private void bringLayerTwoToFront() {
        getAnim(getAnimType(), animLayout2).start(animDuration);
        // Raising the freshly animated layer above its sibling makes the new image cover the
        // previous one.
        animLayout2.bringToFront();
        // Records that animLayout2 is now in front, so a fling calls advanceWithLayerTwo next.
        currentLayer = 1;
    }

    private void bringLayerOneToFront() {
        getAnim(getAnimType(), animLayout1).start(animDuration);
        animLayout1.bringToFront();
        // Records that animLayout1 is now in front, so a fling calls advanceWithLayerOne next.
        currentLayer = 2;
    }

    private void exitActivity(DialogInterface dialog, int which) {
        finish();
    }

    private void cancelAndExit(DialogInterface dialog, int which) {
        // RESULT_CANCELED replaces any result set earlier before the screen closes.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    //图片第二层切换显示
    public final void scheduleLayerTwoSwitch() {
        handler.postDelayed(() -> bringLayerTwoToFront(), switchDelay);
    }

    //图片第一层切换显示
    public final void scheduleLayerOneSwitch() {
        handler.postDelayed(() -> bringLayerOneToFront(), switchDelay);
    }

    public final void showSaveResult() {
        // stopRecording returns the output file; a missing file or one under 100 bytes counts as a
        // failed recording.
        File outputFile = recorder.stopRecording();
        if (outputFile == null || !outputFile.exists() || outputFile.length() < 100) {
            showSaveFailure();
            return;
        }

        // Scanning adds the new video to the device's media index so other apps can list it.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputFile.toString()}, null, null);
        new AlertDialog.Builder(RecordPicActivity.this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + outputFile.getAbsolutePath() + StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileOpener.open(RecordPicActivity.this, outputFile.getName(), outputFile.getAbsolutePath());
                        finish();
                    }
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> exitActivity(dialog, which))
                .show();

        // The result is set after the dialog is shown but is delivered only when the activity
        // finishes, which either dialog button does; it carries the file path.
        Intent intent = new Intent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), outputFile.getPath());
        setResult(Activity.RESULT_OK, intent);
    }

    public final void showSaveFailure() {
        new AlertDialog.Builder(RecordPicActivity.this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> cancelAndExit(dialog, which))
                .show();
    }

    public int getAnimType() {
        // Uses the effect stored for the current image's path, or else the entry under a decoded
        // default key; a negative stored value makes getAnim pick at random.
        return animIndexMap.containsKey(imagePaths.get(currentIndex)) ? animIndexMap.get(imagePaths.get(currentIndex)) : animIndexMap.get(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request code 11 with RESULT_OK, the returned intent goes to the recorder, recording
        // begins, and the first transition is posted 500 ms later.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            recorder.initProjection(resultCode, data);
            recorder.startRecording(this, autoLoop, new Handler());
            handler.postDelayed(() -> startAnimation(), 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_record_pic);
        DisplayUtil.setupWindow(this);

        Intent intent = getIntent();
        //取出图片路径
        imagePaths = (ArrayList<String>) intent.getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        //取出每张图片的动画效果id
        animIndexMap = (HashMap<String, Integer>) intent.getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Defaults when the extras are absent: loop on, 300 ms animations, 1000 ms switch delay.
        autoLoop = intent.getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        animDuration = intent.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 300);
        switchDelay = intent.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 1000);
        // With no images there is nothing to play, so the screen closes before any layer or
        // recorder setup.
        if (imagePaths == null || imagePaths.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            finish();
            return;
        }

        animLayout1 = (EnterAnimLayout) findViewById(R.id.anim_layout);
        animLayout2 = (EnterAnimLayout) findViewById(R.id.anim_layout2);

        imageView1 = findViewById(R.id.img);
        imageView2 = findViewById(R.id.img2);

        // Without these listeners a finished animation does not lead to the next image.
        if (switchDelay > 0) {
            animLayout1.setOnEndListener(() -> onLayerOneEnd());//第一个动画完成
            animLayout2.setOnEndListener(() -> onLayerTwoEnd());//第二个动画完成
        }

        handler = new Handler();
        //第一次加载图片到背景
        Glide.with(getApplicationContext())
                .load(imagePaths.get(currentIndex))
                .into(imageView2);

        //实例化录屏实例
        recorder = ScreenRecorder.getInstance();
        // Recording does not start here; it starts only in onActivityResult once request code 11
        // returns OK.
        recorder.requestPermission(this);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                //向左滑动时根据当前显示的图层触发动画跳转
                if (e1.getX() - e2.getX() > 0) {//向左滑动
                    // The front layer decides which advance runs, so a fling performs the same
                    // step that layer's end listener would.
                    if (RecordPicActivity.getCurrentLayer(RecordPicActivity.this) == 1)
                    {
                        RecordPicActivity.advanceOnLayerOne(RecordPicActivity.this);
                    }
                    else {
                        RecordPicActivity.advanceOnLayerTwo(RecordPicActivity.this);
                    }
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    /**
     * Static, so it is shared across instances; -11 lies outside 0..16, so the first random pick
     * is never blocked.
     */
    public static int lastAnimIndex = -11;

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending switch and save callbacks so none of them run after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen also stops the shared recorder instance.
        ScreenRecorder.getInstance().stopRecording();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector first so flings are seen, and then normal handling
        // continues.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


}
