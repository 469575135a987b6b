/*
 * Lets the user drag a rectangle over a playing video and returns it in the video's own pixel
 * coordinates. onCreate reads the video size from the intent and calls computeLayout, which sets
 * the shared scale and offsets that map video pixels to screen pixels. MarkSizeView reports the
 * selection through its listener. onRectSelected checks it against that video area, divides out
 * the scale and finishes with RESULT_OK and four integer extras.
 */
package com.cyrovia.md5.app.videoeditor;

import app.core.StringDecoder;
import app.util.DisplayUtil;
import app.util.ToastUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.widget.MarkSizeView;
import com.umeng.analytics.MobclickAgent;

public class SelectCutRectActivity extends AppCompatActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public MarkSizeView markSizeView;
    public int offsetX;
    public int offsetY;
    public int video_width;
    public int video_height;
    /**
     * Screen pixels per video pixel; the result extras divide by it to get back to video pixels.
     */
    public float scale;
    public MarkSizeView.GraphicPath selectedPath;
    public int screenWidth;
    public int screenHeight;
    public int scaledVideoHeight;
    /**
     * Horizontal extent of the video on screen, equal to the screen height because the scale is
     * taken from screenHeight over video_width.
     */
    public int displayHeight;

    /**
     * Fits the video width to the screen height and centres the scaled video height within the
     * screen width. Example: screen width 1080, height 1920 and a 1920x800 video give scale 1.0,
     * scaledVideoHeight 800 and offsetY 540 - 400 = 140, so the valid area is y 140 to 940 and x 0
     * to 1920.
     */
    public final void computeLayout() {
        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + video_width
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + video_height);

        screenWidth = DisplayUtil.getScreenWidth(APP.context);
        screenHeight = DisplayUtil.getScreenHeight(APP.context);

        // x scale
        float wScale = screenHeight * 1.0f / video_width;
        scale = wScale;

        scaledVideoHeight = (int) (video_height * scale);
        displayHeight = screenHeight;

        offsetX = 0;
        offsetY = screenWidth / 2 - scaledVideoHeight / 2;

        Log.d(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + offsetX
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + offsetY
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + displayHeight
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + scaledVideoHeight
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + scale);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示

        setContentView(R.layout.activity_select_cut_rect);

        final VideoView videoView = findViewById(R.id.videoView);

        // computeLayout reads both sizes, so they are set before it is called.
        video_height = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        video_width = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);

        computeLayout();

        videoView.setVideoPath(getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{})));

        videoView.start();

        markSizeView = findViewById(R.id.markSizeView);
        markSizeView.setmOnClickListener(new MarkSizeView.MarkListener() {
            @Override
            public void onClick() {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
            }

            @Override
            public void onPathSelected(MarkSizeView.GraphicPath path) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}) + path
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
                // A freehand path ends marking without a result: it is kept in selectedPath, and
                // the overlay is cleared, made transparent and disabled.
                selectedPath = path;
                markSizeView.reset();
                markSizeView.setUnmarkedColor(Color.TRANSPARENT);
                markSizeView.setEnabled(false);

            }

            @Override
            public void onRectSelected(Rect rect) {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}) + rect
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
                // A top outside the band offsetY to offsetY + scaledVideoHeight, or a bottom below
                // it, is rejected with a toast, and the overlay stays active for another try; the
                // next check does the same horizontally.
                if (rect.top < offsetY || rect.top > offsetY + scaledVideoHeight ||
                        rect.bottom > offsetY + scaledVideoHeight) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }
                if (rect.left < offsetX || rect.left > offsetX + displayHeight ||
                        rect.right > offsetX + displayHeight) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }

                final float width = rect.right - rect.left;
                final float height = rect.bottom - rect.top;

                // The selection may not be larger than the scaled video in either direction.
                if (width > video_width * scale) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }

                if (height > video_height * scale) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }

                // The copy is taken before reset() so the extras use the reported coordinates
                // whatever reset does to the overlay.
                final Rect copyRect = new Rect(rect);

                markSizeView.reset();
                markSizeView.setUnmarkedColor(Color.TRANSPARENT);
                markSizeView.setEnabled(false);

                Intent data = new Intent();
                // Each value removes the offset and divides by scale, truncating to int. With a
                // 1280x720 video on the screen above, scale is 1.5 and offsetY is 0, so rect
                // (300,150)-(900,750) returns x 200, y 100, width 400, height 400.
                data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), (int) ((copyRect.left - offsetX) / scale));
                data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), (int) ((copyRect.top - offsetY) / scale));
                data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), (int) ((copyRect.right - copyRect.left) / scale));
                data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), (int) ((copyRect.bottom - copyRect.top) / scale));
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onCancel() {
                Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        });

        // The help dialog appears only on the first visit: the flag defaults to true and is
        // cleared with commit() right after show().
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences.getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true) == true) {
            new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
            preferences.edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false).commit();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Umeng analytics pairs this with onResume to time the page.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
