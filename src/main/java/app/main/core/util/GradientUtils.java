package app.main.core.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * 圆角渐变背景 (Ks2RecordActivity 的扫光边框)
 */
public class GradientUtils {

    /**
     * @param radius      圆角半径(px)
     * @param strokeColor 1px 描边颜色
     * @param centerColor 渐变中间色
     * @param startColor  渐变起始色 (如 #RRGGBB)
     * @param endColor    渐变结束色 (如 #RRGGBB)
     */
    public static GradientDrawable createGradient(float radius, int strokeColor, int centerColor, String startColor, String endColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor(startColor), centerColor, Color.parseColor(endColor)});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, strokeColor);
        return drawable;
    }
}
