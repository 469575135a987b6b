/*
 * Keeps at most one ProgressDialog in a static field. showDialog dismisses any dialog still held
 * before creating and showing a new one. dismissDialog dismisses and clears it, so each show must
 * be paired with a dismissDialog call.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    public static ProgressDialog progressDialog;

    /**
     * 显示进度条,需要手动调用，否没别忘了 dismissDialog()
     */
    public static ProgressDialog showDialog(Context context,String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(context);
        // Touches outside the dialog do not dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }


    public static ProgressDialog showDialog(Context context) {
        return showDialog(context, null);
    }

    public static ProgressDialog getDialog() {
        return progressDialog;
    }

    /**
     * 隐藏进度条
     */
    public static void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes repeated calls no-ops and makes getDialog return null.
            progressDialog = null;
        }
    }

}
