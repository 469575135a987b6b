package app.main.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyrovia.md5.app.video.SimpleVideoActivity;

import java.io.File;
import java.util.List;

/**
 * 用应用自己的播放页打开本地文件或网络地址
 */
public class FileOpener {

    public static void open(Context context, String title, String pathOrUrl) {
        Uri uri = pathOrUrl.contains("://") ? Uri.parse(pathOrUrl) : Uri.fromFile(new File(pathOrUrl));
        Intent intent = new Intent(context, SimpleVideoActivity.class);
        intent.setData(uri);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 多个地址时播放第一个
     */
    public static void open(Context context, String title, List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            open(context, title, urls.get(0));
        }
    }
}
