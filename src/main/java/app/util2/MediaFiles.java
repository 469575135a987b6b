/*
 * Helpers for media on external storage. They build a path and URI strings from decoded fragments,
 * copy one DocumentFile's content to another through the app's content resolver, open a
 * DocumentFile in SimpleVideoActivity, and start an activity for result carrying URI grant flags.
 * externalStoragePath is computed once when the class loads and is then used by
 * replaceStoragePath. requestFileAccess depends on toFileUriString to turn a plain path into the
 * URI it passes along.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.video.SimpleVideoActivity;

import java.io.FileNotFoundException;

import app.core.StringDecoder;
import app.util.ToastUtils;

/**
 * 视频管理
 */
public class MediaFiles {

    /**
     * 外部存储下的根文件夹
     */
    public static String externalStoragePath;

    static {
        // Set once on class load: the external storage root path followed by a decoded suffix.
        externalStoragePath = Environment
                .getExternalStorageDirectory().getPath() + StringDecoder.decode(new byte[]{}, new byte[]{});
    }

    /**
     * 将路径转换为Uri格式
     */
    public static String toFileUriString(String path) {
        // Strips at most one trailing occurrence of the decoded suffix before the substitutions
        // below.
        if (path.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) path = path.substring(0, path.length() - 1);
        // Order matters: the first decoded fragment is removed before the second is replaced, so
        // the replacement text is never removed again.
        path = path.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "").replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        return StringDecoder.decode(new byte[]{}, new byte[]{}) + path;
    }

    public static void copyDocument(DocumentFile source, DocumentFile target) {
        try {
            // The toast is chosen by copyStream's boolean result; if either stream fails to open,
            // the FileNotFoundException is only printed and no toast appears.
            if (FileUtils.copyStream(APP.context.getContentResolver().openInputStream(source.getUri()), APP.context.getContentResolver().openOutputStream(target.getUri()))) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void playVideo(DocumentFile doc) {
        Intent intent = new Intent(APP.context, SimpleVideoActivity.class);
        intent.setData(doc.getUri());
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        APP.context.startActivity(intent);
    }

    /**
     * 请求文件读写权限
     *
     * @param path        要请求的文件路径
     * @param activity    请求权限的通知activity
     * @param requestCode 请求标识
     */
    public static void requestFileAccess(String path, Activity activity, int requestCode) {
        Uri uri = Uri.parse(toFileUriString(path));
        Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The URI extra is only added on API 26 and above; older versions start the intent without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), uri);
        // The result comes back to the activity's onActivityResult tagged with requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    public static String replaceStoragePath(String path) {
        // Paths lacking the decoded marker are returned unchanged; otherwise every occurrence is
        // replaced with externalStoragePath, and then a second decoded substitution is applied.
        if (path.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return path
                    .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), externalStoragePath)
                    .replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        return path;
    }


}
