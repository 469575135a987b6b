package app.download;

import app.util.ApiClient;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadUtil {
    public static DownloadUtil instance;
    public final OkHttpClient client = new OkHttpClient();

    public static DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void downloadFile(String url, final String path, final DownloadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Request.Builder builder = (new Request.Builder()).header("Accept-Language", "").header("User-Agent", ApiClient.userAgent).url(url);
            Request req = builder.build();
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e1) {
                    Log.e("DownloadUtil", "onFailure: " + e1.getMessage());
                    callback.onError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[4096];
                    FileOutputStream fos = null;
                    createParentDirs(path);
                    try {
                        is = response.body().byteStream();
                        long total = response.body().contentLength();
                        File file = new File(path);
                        fos = new FileOutputStream(file);
                        long sum = 0L;
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            callback.onProgress((int) ((sum += (long) len) * 1.0F / (float) total * 100.0F));
                        }
                        fos.flush();
                        callback.onSuccess(file);
                    } catch (Exception exception) {
                        Log.e("DownloadUtil", "onFailure2: " + exception.getMessage());
                        callback.onError();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void createParentDirs(String path) {
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
    }

    public interface DownloadCallback {
        void onSuccess(File file);

        void onProgress(int progress);

        void onError();
    }
}
