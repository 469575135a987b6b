package app.dialog;

import app.core.StringDecoder;
import app.util2.AppLauncher;
import app.util2.Constants;
import app.util2.FileUtils;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.cyrovia.md5.APP;

import java.io.File;

public class ApkUpdater {
    private void onDownloadClick(Activity activity, DialogInterface dialog, int which) {
        downloadApk(activity);
    }

    public void downloadApk(Activity activity) {
        if (AppLauncher.isAppInstalled(APP.context)) {
            AppLauncher.launchFromTemplate(activity, Constants.textT);
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        new Thread(() -> {
            File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File dirs = new File(externalDir, StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            try {
                File file = FileUtils.writeStreamToFile(APP.context.getAssets().open(StringDecoder.decode(new byte[]{}, new byte[]{})), dirs.getAbsolutePath(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                MediaScannerConnection.scanFile(APP.context, new String[]{file.toString()}, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void addCancelButton(AlertDialog.Builder builder, Activity activity) {
        if (Constants.flagC) {
            builder.setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onDownloadClick(activity, dialog, which));
        }
    }
}
