package app.util2;

import app.util.ApiClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.cyrovia.md5.APP;

import java.io.File;

/**
 * 网络图片的加载
 */
public class ImageUtils {

    /**
     * 带 User-Agent 请求头的图片地址
     */
    public static GlideUrl toGlideUrl(String url) {
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader("User-Agent", ApiClient.userAgent).build());
    }

    /**
     * 下载（或从缓存取出）图片文件，阻塞调用线程；失败时返回 null
     */
    public static File loadImageFile(String urlOrPath) {
        try {
            return Glide.with(APP.context).downloadOnly().load(urlOrPath).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
