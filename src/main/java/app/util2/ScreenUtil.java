package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import app.core.StringDecoder;

public class ScreenUtil {

    // Return the real screen size (including system bars like status bar and navigation bar).
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    // Same as getRealScreenSize, for an activity.
    public static Point getActivityScreenSize(Activity activity) {
        return getRealScreenSize(activity);
    }
}
