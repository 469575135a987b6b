package app.lib.core.util.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.cyrovia.md5.record.StyleEntity;

/** Shows a StyleEntity on a TextView: its text, colour, size in px, bold face, line and letter spacing. */
public class TextStyleApplier {

    public static void apply(TextView textView, StyleEntity style) {
        textView.setText(style.getTitle());
        textView.setTextColor(Color.parseColor(style.getFontColor()));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getFontSize());
        textView.setTypeface(Typeface.defaultFromStyle(style.isBold() ? Typeface.BOLD : Typeface.NORMAL));
        textView.setLineSpacing(textView.getLineSpacingExtra(), style.getLineSpace());
        textView.setLetterSpacing(style.getLetterSpace());
    }
}
