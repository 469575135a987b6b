/*
 * Shows the image at the passed file path and lets the user tap it to choose a pixel coordinate in
 * the image's own size. One Glide load fills the ImageView for display. A second load reads the
 * image's intrinsic size and works out the scale and centring offsets of the fitted image inside
 * the view. The touch handler reverses that mapping, clamps the result and writes it into the x
 * and y fields. The confirm button returns the text of those fields, unchecked, as a RESULT_OK
 * intent.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;
import app.util.ToastUtils;
import app.prompt.BasePresenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pellarex.baselib.base.BaseActivity;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;

import java.io.File;

public class SltPointActivity extends BaseMvpActivity {

    public EditText xEditText;
    public EditText yEditText;
    public ImageView imageView;
    public TextView displayTextView;
    public String filePath;
    /**
     * Scale is 1 and the offsets are 0 until onResourceReady runs. Taps before then use raw view
     * coordinates, and because both image sizes are still 0, they are clamped to (0, 0).
     */
    public float scale = 1;

    public int imageWidth;
    public int imageHeight;

    public int offsetX;
    public int offsetY;

    @Override
    public void handleIntent(Intent intent) {
        filePath = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initView() {
        xEditText = (EditText) findViewById(R.id.xEt);
        yEditText = (EditText) findViewById(R.id.yEt);
        imageView = (ImageView) findViewById(R.id.img);
        displayTextView = (TextView) findViewById(R.id.displayTv);
    }

    @Override
    public void initData() {
        ToastUtils.showLong(StringDecoder.decode(new byte[]{},
                new byte[]{}));

        Glide.with(this).load(new File(filePath)).into(imageView);

        Glide.with(this).load(new File(filePath)).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                imageWidth = drawable.getIntrinsicWidth();
                imageHeight = drawable.getIntrinsicHeight();
                displayTextView.setText(StringDecoder.decode(new byte[]{},
                        new byte[]{}) + imageWidth
                        + StringDecoder.decode(new byte[]{}, new byte[]{}) + imageHeight);

                int imageViewWidth = imageView.getWidth();
                int imageViewHeight = imageView.getHeight();
                // Compares how much the image must shrink on each axis. Example: a 1000x500 view
                // and a 1920x1080 image give 1.92 < 2.16, so height limits the fit. Scale becomes
                // 500/1080 ≈ 0.463, and offsetX = (1000 − 1920·500/1080)/2 ≈ 55.
                boolean widthFitScale = (imageWidth * 1.0f / imageViewWidth)
                        < (imageHeight * 1.0f / imageViewHeight);
                if (widthFitScale) {
                    scale = imageViewHeight * 1.0f / imageHeight;
                    offsetY = 0;
                    offsetX = (int) ((imageViewWidth - imageWidth * 1.0f * imageViewHeight / imageHeight) / 2);
                } else {
                    scale = imageViewWidth * 1.0f / imageWidth;
                    offsetX = 0;
                    offsetY = (int) ((imageViewHeight - imageViewWidth * imageHeight * 1.0f / imageWidth) / 2);
                }

            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    @Override
    public void initListener() {
        imageView.setOnTouchListener(this::onImageTouch);

        findViewById(R.id.sureBtn).setOnClickListener(this::onSureClicked);
    }

    private void onSureClicked(View view) {
        String xStr = xEditText.getText().toString();
        String yStr = yEditText.getText().toString();
        Intent intent = new Intent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), xStr);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), yStr);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private boolean onImageTouch(View view, MotionEvent event) {
        Log.d(BaseActivity.TAG,
                StringDecoder.decode(new byte[]{}, new byte[]{}) + event.getX()
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + event.getY());
        // Inverts the fit from onResourceReady. With the example above, a tap at (555, 250) gives
        // x = (555 − 55)/0.463 ≈ 1080 and y = 250/0.463 = 540.
        int x = (int) ((event.getX() - offsetX) / scale);
        int y = (int) ((event.getY() - offsetY) / scale);
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // The clamp upper bounds are the image width and height themselves, so x can range over
        // 0..imageWidth inclusive.
        if (x > imageWidth) {
            x = imageWidth;
        }
        if (y > imageHeight) {
            y = imageHeight;
        }
        xEditText.setText(x + "");
        yEditText.setText(y + "");
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_slt_point;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }
}
