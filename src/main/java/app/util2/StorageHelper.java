package app.util2;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 目录创建
 */
public class StorageHelper {

    /**
     * 创建目录；外部存储不可写时改在应用自己的外部文件目录下创建同名目录
     */
    public static File mkdirsWithFallback(Context context, File dir) {
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        File fallback = new File(context.getExternalFilesDir(null), dir.getName());
        if (!fallback.isDirectory() && !fallback.mkdirs()) {
            Log.w(StorageHelper.class.getSimpleName(), fallback.getPath());
        }
        return fallback;
    }
}
