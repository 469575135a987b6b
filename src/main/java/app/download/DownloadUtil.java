package app.download;

import app.util.ApiClient;

import android.text.TextUtils;
import android.util.Log;

import e.b0;
import e.e_2;
import e.f_2;
import e.x;
import e.z;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadUtil {
    public static DownloadUtil instance;
    public final x client = new x();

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
            z.a_2 builder = (new z.a_2()).f("Accept-Language", "").f("User-Agent", ApiClient.userAgent).l(url);
            z req = builder.b();
            client.a(req).V(new f_2() {
                @Override
                public void b(e_2 call, IOException e1) {
                    Log.e("DownloadUtil", "onFailure: " + e1.getMessage());
                    callback.onError();
                }

                @Override
                public void a(e_2 call, b0 response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[4096];
                    FileOutputStream fos = null;
                    createParentDirs(path);
                    try {
                        is = response.c().c();
                        long total = response.c().i();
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
