/*
 * Drives a sweep of light across a frame fitted to a video's aspect ratio, with user settings kept
 * in the activity's private preferences. showSettingsDialog fills a dialog from the stored values
 * and saves, cancels or clears them. saveSettings validates the dialog's fields and writes each
 * value back. loadSettings copies the stored values, with defaults, into a Bundle. startAnimation
 * reads that Bundle, sizes and tints the top image, centres the frame, and schedules a repeating
 * TimerTask. Each timer tick posts an animator set to the UI thread that moves the image
 * diagonally from the chosen corner.
 */
package app.screen;

import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.util.DisplayUtil;
import app.util2.SignatureChecker;
import app.util.ToastUtils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.util.Timer;
import java.util.TimerTask;

public class SweepAnimator {
    /**
     * Log tag used for the size and timing messages written by startAnimation.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public Activity activity;
    /**
     * frameHeight and frameWidth are written by startAnimation with the size of the video-fitted
     * frame, then read there to pick corner start points and the sweep distance.
     */
    public int frameHeight;
    public int frameWidth;
    /**
     * These starting sizes only last until startAnimation overwrites both from the image view's
     * current laid-out size.
     */
    public int imageHeight = 150;
    public int imageWidth = 300;

    public SweepAnimator(Activity activity) {
        this.activity = activity;
    }

    /**
     * These static accessors let the anonymous TimerTask bodies in startAnimation read the
     * activity and the current image width.
     */
    public static Activity getActivity(SweepAnimator sweepAnimator) {
        return sweepAnimator.activity;
    }

    public static int getImageWidth(SweepAnimator sweepAnimator) {
        return sweepAnimator.imageWidth;
    }

    /**
     * Has the shape of a dialog click handler; dialogInterface and i are not read. Each preference
     * is committed on its own, so a failure part way through keeps whatever was already written.
     */
    public static void saveSettings(RadioGroup radioGroup, SharedPreferences sharedPreferences, EditText editText, EditText editText2, EditText editText3, RadioGroup radioGroup2, EditText editText4, DialogInterface dialogInterface, int i) {
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        // The corner is stored as 1 to 4, in the order leftTop, rightTop, leftBtm, rightBtm. It is
        // written before the try block, so it is saved even when a number field fails to parse. If
        // no corner button is checked, nothing is stored.
        if (checkedRadioButtonId == R.id.leftTopRb) {
            sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 1).commit();
        } else if (checkedRadioButtonId == R.id.rightTopRb) {
            sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 2).commit();
        } else if (checkedRadioButtonId == R.id.leftBtmRb) {
            sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 3).commit();
        } else if (checkedRadioButtonId == R.id.rightBtmpRb) {
            sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 4).commit();
        }
        // All three fields are parsed before any of them is written. An empty or non-numeric entry
        // therefore throws before either float or the height is stored.
        try {
            float parseFloat = Float.valueOf(editText.getText().toString()).floatValue();
            float parseFloat2 = Float.valueOf(editText2.getText().toString()).floatValue();
            int parseInt = Integer.valueOf(editText3.getText().toString()).intValue();
            sharedPreferences.edit().putFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), parseFloat).commit();
            sharedPreferences.edit().putFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), parseFloat2).commit();
            sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), parseInt).commit();
            // Stores the zero-based child position of the checked colour button, not its view id.
            // showSettingsDialog and startAnimation both use that position. With no button checked
            // the id is -1, no child matches, and the old colour is kept.
            int checkedRadioButtonId2 = radioGroup2.getCheckedRadioButtonId();
            for (int i2 = 0; i2 < radioGroup2.getChildCount(); i2++) {
                View childAt = radioGroup2.getChildAt(i2);
                if (childAt.getId() == checkedRadioButtonId2) {
                    ((RadioButton) childAt).setChecked(true);
                    sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), i2).commit();
                    break;
                }
            }
            // The alpha is parsed after the colour has been saved, so a bad alpha entry leaves the
            // speeds, height and colour stored but not the alpha.
            int parseInt2 = Integer.valueOf(editText4.getText().toString()).intValue();
            // Only values from 0 to 255 are stored; out-of-range input shows a toast and keeps the
            // previous alpha.
            if (parseInt2 < 0 || parseInt2 > 255) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                sharedPreferences.edit().putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), parseInt2).commit();
            }
        } catch (NumberFormatException e) {
            // Reached when any numeric field holds an empty string or non-numeric text.
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    /**
     * Returns a fresh Bundle so startAnimation can run without touching preferences. Defaults are
     * corner 1, colour 0, alpha 255, height 50 dp in pixels, and the floats 0.5 and 2.0; a cleared
     * store yields all of these.
     */
    public Bundle loadSettings() {
        SharedPreferences preferences = this.activity.getPreferences(0);
        int i = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
        int i2 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        int i3 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 255);
        int i4 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), DisplayUtil.dpToPx(APP.context, 50.0f));
        float f = preferences.getFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), 0.5f);
        float f2 = preferences.getFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), 2.0f);
        Bundle bundle = new Bundle();
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), i);
        bundle.putFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), f);
        bundle.putFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), f2);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), i4);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), i2);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), i3);
        return bundle;
    }

    /**
     * str is the video path passed to FfmpegCommands.getVideoSize. The timer is only scheduled on,
     * never cancelled here, so stopping the sweep is up to the caller who owns it. Bundle values
     * missing from a caller-made Bundle fall back to the defaults read below.
     */
    public void startAnimation(String str, Timer timer, Bundle bundle) {
        int i;
        ImageView imageView = this.activity.findViewById(R.id.topIv);
        int i2 = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 150);
        int i3 = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        // Colour indices 0 to 5 each pick one drawable; any other index leaves the image's current
        // drawable in place.
        if (i3 != 0) {
            if (i3 != 1) {
                if (i3 != 2) {
                    if (i3 != 3) {
                        if (i3 != 4) {
                            if (i3 == 5) {
                                imageView.setImageDrawable(this.activity.getDrawable(R.drawable.saoguang_gray));
                            }
                        } else {
                            imageView.setImageDrawable(this.activity.getDrawable(R.drawable.saoguang_magenta));
                        }
                    } else {
                        imageView.setImageDrawable(this.activity.getDrawable(R.drawable.saoguang_cyan));
                    }
                } else {
                    imageView.setImageDrawable(this.activity.getDrawable(R.drawable.saoguang_blue));
                }
            } else {
                imageView.setImageDrawable(this.activity.getDrawable(R.drawable.saoguang_red));
            }
        } else {
            imageView.setImageDrawable(this.activity.getDrawable(R.drawable.saoguang_white));
        }
        imageView.setImageAlpha(bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 255));
        imageView.getLayoutParams().height = i2;
        // getWidth and getHeight return the size from the last layout pass, not the height just
        // assigned above. The sweep distance and start positions below depend on these values.
        this.imageWidth = imageView.getWidth();
        this.imageHeight = imageView.getHeight();
        String str2 = TAG;
        SignatureChecker.logError(str2, StringDecoder.decode(new byte[]{}, new byte[]{}) + this.imageWidth + StringDecoder.decode(new byte[]{}, new byte[]{}) + this.imageHeight);
        // Element 0 is used as the video width and element 1 as the height.
        int[] videoSize = FfmpegCommands.getVideoSize(str);
        int i4 = videoSize[0];
        int i5 = videoSize[1];
        FrameLayout frameLayout = this.activity.findViewById(R.id.root);
        int measuredWidth = frameLayout.getMeasuredWidth();
        int measuredHeight = frameLayout.getMeasuredHeight();
        SignatureChecker.logError(str2, StringDecoder.decode(new byte[]{}, new byte[]{}) + measuredWidth + StringDecoder.decode(new byte[]{}, new byte[]{}) + measuredHeight);
        SignatureChecker.logError(str2, StringDecoder.decode(new byte[]{}, new byte[]{}) + i4 + StringDecoder.decode(new byte[]{}, new byte[]{}) + i5);
        float f = i4;
        float f2 = i5;
        int i6 = 0;
        // Fit the video's aspect ratio inside the root layout and center the frame
        if ((measuredWidth * 1.0f) / f < (measuredHeight * 1.0f) / f2) {
            // Example: root 1080x1920 with a 1920x1080 video gives 0.5625 < 1.78, so the frame is
            // 1080 wide and 1080*1080/1920 = 607 tall, with a top offset of (1920-607)/2 = 656.
            this.frameWidth = measuredWidth;
            this.frameHeight = (int) (i5 * measuredWidth * 1.0f / f);
            i6 = 0;
            i = (measuredHeight - this.frameHeight) / 2;
        } else {
            // A video relatively taller than the root fills the height and is centred horizontally
            // instead.
            this.frameHeight = measuredHeight;
            this.frameWidth = (int) (i4 * measuredHeight * 1.0f / f2);
            i = 0;
            i6 = (measuredWidth - this.frameWidth) / 2;
        }
        // The frame view is moved and resized to cover exactly the fitted video area, so corner
        // positions below are measured in frame coordinates.
        FrameLayout frameLayout2 = this.activity.findViewById(R.id.frame);
        frameLayout2.setX(i6);
        frameLayout2.setY(i);
        ViewGroup.LayoutParams layoutParams = frameLayout2.getLayoutParams();
        layoutParams.width = this.frameWidth;
        layoutParams.height = this.frameHeight;
        imageView.setVisibility(0);
        int i7 = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
        // Both float settings are seconds turned into milliseconds. With the defaults, i8 = 2000
        // and i9 = 500; each sweep animates for i9 = 500 ms, and the timer repeats every i10 =
        // 2500 ms. The first run has zero delay.
        int i8 = (int) (bundle.getFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), 2.0f) * 1000.0f);
        int i9 = (int) (bundle.getFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), 0.5f) * 1000.0f);
        int i10 = i8 + i9;
        Log.w(str2, StringDecoder.decode(new byte[]{}, new byte[]{}) + i10 + StringDecoder.decode(new byte[]{}, new byte[]{}) + i8 + StringDecoder.decode(new byte[]{}, new byte[]{}) + i9);
        int i11 = this.frameHeight;
        int i12 = this.frameWidth;
        // The sweep travels the frame's longer side, so it crosses the whole frame in either
        // orientation.
        int max = i11 < i12 ? i12 : i11;
        // Modes 1 to 4 match the corners stored by saveSettings; any other value schedules nothing
        // and only shows the image.
        if (i7 == 1) {
            int startX = -this.imageWidth;
            int startY = -this.imageHeight;
            imageView.setX(startX);
            imageView.setY(startY);
            imageView.setRotation(-45.0f);
            timer.schedule(new TimerTask() {

                private void animate(int i, ImageView imageView, int i2, int i3, int i4) {
                    // The middle keyframe is the travel distance divided by the image width over
                    // root two, times 200. Example: max 1080 and width 300 give 1080/212.1*200,
                    // about 1018, before returning to 1.
                    float sqrt = (float) (SweepAnimator.getImageWidth(SweepAnimator.this) / Math.sqrt(2.0d));
                    float f = (float) i;
                    ObjectAnimator ofFloat = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1.0f, (f / sqrt) * 200.0f, 1.0f);
                    long j = (long) i2;
                    ofFloat.setDuration(j);
                    // In this corner both animated values run from their start points to max
                    // itself rather than to start plus max.
                    ObjectAnimator duration = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i3, f).setDuration(j);
                    ObjectAnimator duration2 = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i4, f).setDuration(j);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(duration2, duration, ofFloat);
                    animatorSet.start();
                }

                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, and views and
                    // ObjectAnimators must be driven from the UI thread, so each tick hands the
                    // work to runOnUiThread.
                    SweepAnimator.getActivity(SweepAnimator.this).runOnUiThread(() -> animate(max, imageView, i9, startX, startY));
                }
            }, 0, i10);
        } else if (i7 == 2) {
            // Starts half an image width to the left of the frame's right edge and half an image
            // height above its top. Java division truncates toward zero, so -301/2 is -150.
            int startX = -this.imageWidth / 2 + i12;
            int startY = -this.imageHeight / 2;
            imageView.setX(startX);
            imageView.setY(startY);
            imageView.setRotation(45.0f);
            timer.schedule(new TimerTask() {

                private void animate(int i, ImageView imageView, int i2, int i3, int i4) {
                    float f = (float) i;
                    float sqrt = f / ((float) (SweepAnimator.getImageWidth(SweepAnimator.this) / Math.sqrt(2.0d)));
                    ObjectAnimator ofFloat = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1.0f, 200.0f * sqrt, 1.0f);
                    long j = (long) i2;
                    ofFloat.setDuration(j);
                    // From the top-right corner the first value decreases by max and the second
                    // increases by max, giving a diagonal toward the bottom left.
                    ObjectAnimator duration = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i3, i3 - i).setDuration(j);
                    ObjectAnimator duration2 = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i4, i4 + i).setDuration(j);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(duration2, duration, ofFloat);
                    animatorSet.start();
                }

                @Override
                public void run() {
                    SweepAnimator.getActivity(SweepAnimator.this).runOnUiThread(() -> animate(max, imageView, i9, startX, startY));
                }
            }, 0, i10);
        } else if (i7 == 3) {
            // Starts one image width left of the frame and one image height above the frame's
            // bottom edge.
            int startX = -this.imageWidth;
            int startY = -this.imageHeight + i11;
            imageView.setX(startX);
            imageView.setY(startY);
            imageView.setRotation(45.0f);
            timer.schedule(new TimerTask() {

                private void animate(int i, ImageView imageView, int i2, int i3, int i4) {
                    float f = (float) i;
                    float sqrt = f / ((float) (SweepAnimator.getImageWidth(SweepAnimator.this) / Math.sqrt(2.0d)));
                    ObjectAnimator ofFloat = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1.0f, 200.0f * sqrt, 1.0f);
                    long j = (long) i2;
                    ofFloat.setDuration(j);
                    // From the bottom-left corner the first value grows by max and the second
                    // shrinks by max, moving toward the top right.
                    ObjectAnimator duration = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i3, i3 + i).setDuration(j);
                    ObjectAnimator duration2 = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i4, i4 - i).setDuration(j);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(duration2, duration, ofFloat);
                    animatorSet.start();
                }

                @Override
                public void run() {
                    SweepAnimator.getActivity(SweepAnimator.this).runOnUiThread(() -> animate(max, imageView, i9, startX, startY));
                }
            }, 0, i10);
        } else if (i7 == 4) {
            // Starts centred on the frame's bottom-right corner, offset by half the image size.
            int startX = -this.imageWidth / 2 + i12;
            int startY = -this.imageHeight / 2 + i11;
            imageView.setX(startX);
            imageView.setY(startY);
            imageView.setRotation(-45.0f);
            timer.schedule(new TimerTask() {

                private void animate(int i, ImageView imageView, int i2, int i3, int i4) {
                    float f = (float) i;
                    float sqrt = f / ((float) (SweepAnimator.getImageWidth(SweepAnimator.this) / Math.sqrt(2.0d)));
                    ObjectAnimator ofFloat = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), 1.0f, 200.0f * sqrt, 1.0f);
                    long j = (long) i2;
                    ofFloat.setDuration(j);
                    // Both values decrease by max, sweeping from the bottom right toward the top
                    // left.
                    ObjectAnimator duration = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i3, i3 - i).setDuration(j);
                    ObjectAnimator duration2 = ObjectAnimator.ofFloat(imageView, StringDecoder.decode(new byte[]{}, new byte[]{}), i4, i4 - i).setDuration(j);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(duration2, duration, ofFloat);
                    animatorSet.start();
                }

                @Override
                public void run() {
                    SweepAnimator.getActivity(SweepAnimator.this).runOnUiThread(() -> animate(max, imageView, i9, startX, startY));
                }
            }, 0, i10);
        }
    }

    /**
     * Builds the settings dialog from a layout and pre-fills it from the same preferences and
     * defaults as loadSettings. Saving goes through the positive button's listener; cancelling
     * writes nothing.
     */
    public void showSettingsDialog() {
        SharedPreferences preferences = this.activity.getPreferences(0);
        View inflate = this.activity.getLayoutInflater().inflate(R.layout.layout_saoguang_set, null);
        RadioGroup radioGroup = inflate.findViewById(R.id.radioGroup);
        RadioGroup radioGroup2 = inflate.findViewById(R.id.colorGroup);
        // The corner is stored 1-based, so its radio button is child i2 - 1. The colour is stored
        // 0-based and used as the child index directly. A stored value outside the group's range
        // makes getChildAt return null.
        int i2 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
        int i3 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        int i4 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 255);
        int i5 = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), DisplayUtil.dpToPx(APP.context, 50.0f));
        float f = preferences.getFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), 0.5f);
        float f2 = preferences.getFloat(StringDecoder.decode(new byte[]{}, new byte[]{}), 2.0f);
        ((RadioButton) radioGroup.getChildAt(i2 - 1)).setChecked(true);
        ((RadioButton) radioGroup2.getChildAt(i3)).setChecked(true);
        EditText editText = inflate.findViewById(R.id.speedEt);
        EditText editText2 = inflate.findViewById(R.id.intervalEt);
        EditText editText3 = inflate.findViewById(R.id.heightEt);
        EditText editText4 = inflate.findViewById(R.id.alphaEt);
        SettingsSaveListener saveListener;
        // Floats are shown with their decimal part, for example 0.5 and 2.0, so saving unchanged
        // text parses back to the same values.
        editText.setText(f + "");
        editText2.setText(f2 + "");
        editText3.setText(i5 + "");
        editText4.setText(i4 + "");
        new AlertDialog.Builder(this.activity).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setView(inflate).setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (saveListener = new SettingsSaveListener(radioGroup, preferences, editText, editText2, editText3, radioGroup2, editText4))).setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (DialogInterface.OnClickListener) null).setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, i) -> {
            // The neutral button wipes every key in the activity's preferences, not only the sweep
            // settings. Later reads then fall back to the defaults.
            preferences.edit().clear().commit();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }).show();
    }
}
