package com.cyrovia.md5.widget.fadeInTextview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView that, while animating, fades its text in letter by letter (letterDuration ms each). */
public class FadeInTextView extends AppCompatTextView {
    public int letterDuration = 100;
    public boolean animating;
    public ValueAnimator animator;

    public FadeInTextView(Context context) {
        super(context);
    }

    public FadeInTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLetterDuration(int letterDuration) {
        this.letterDuration = letterDuration;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (!animating && animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!animating || text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        String plain = text.toString();
        animator = ValueAnimator.ofFloat(0, plain.length());
        animator.setDuration((long) letterDuration * plain.length());
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> showLetters(plain, (float) a.getAnimatedValue(), type));
        showLetters(plain, 0, type);
        animator.start();
    }

    /** Letters before {@code shown} are opaque, the next one partly faded in, the rest transparent. */
    public void showLetters(String plain, float shown, BufferType type) {
        int color = getCurrentTextColor();
        SpannableString spannable = new SpannableString(plain);
        for (int i = 0; i < plain.length(); i++) {
            float alpha = Math.max(0, Math.min(1, shown - i));
            if (alpha < 1) {
                int faded = Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
                spannable.setSpan(new ForegroundColorSpan(faded), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(spannable, type);
    }
}
