/*
 * Shows toasts while keeping only the latest in a static field, so each new toast cancels the
 * previous one instead of queuing. showShort and showLong use the application context from
 * BaseApplication.mContext.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import com.pellarex.baselib.app.BaseApplication;

public class ToastUtils {

    public static Toast toast;

    public static void showToast(Context context, String msg) {
        showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
    }



    public static void showToastWithDuration(Context context, String msg, int duration) {
        // A null context shows nothing and raises no error.
        if (context == null) return;
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, duration);
        toast.setText(msg);
        toast.show();
    }

    public static void showShort(String msg) {
        showToastWithDuration(BaseApplication.mContext, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(String msg) {
        showToastWithDuration(BaseApplication.mContext, msg, Toast.LENGTH_LONG);
    }

}
