/*
 * Turns a media link into files saved in the public Downloads directory, then reports each outcome
 * as a DownloadEvent on EventBus carrying a success flag and the original url. dispatch picks one
 * of three routes by substring checks on the url: a chain of three ShortVideoParser strategies, a
 * form request to the app's server, or ShortVideoParser.parseAuto. Routes hand over on failure:
 * errors from downloadFile go to parseAndDownload, whose failures go to downloadFromJsonFallback,
 * the last route, which only reports failure. Each successful download is registered with the
 * media scanner and saved to HistoryStore on a separate thread. The url field, set once in the
 * constructor, is the only state all routes share.
 */
package app.media.download;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.calc.HistoryStore;
import app.calc.JsonRecordStore;
import app.core.StringDecoder;
import app.history.model.VideoRecord;
import app.shortvideo.parse.ShortVideoParser;
import app.util.ApiClient;
import app.util.DeviceUtil;
import app.util.HttpUtil;
import app.util.ToastUtils;
import app.util2.AppUtils;
import app.util2.Constants;
import app.download.DownloadUtil;
import app.util2.FileUtils;
import app.util2.SignatureChecker;

import io.reactivex.Observable;

import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.model.AliNative;

import okhttp3.Headers;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runnable, so a whole route runs on whatever thread executes it, while download callbacks and
 * history writes may run on other threads.
 */
public class DownloadTask2 implements Runnable {
    /**
     * Log tag used when fetchViaApi logs the server response.
     */
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Original link; every route reads it, and every DownloadEvent and history record carries it
     * unchanged.
     */
    public String url;

    /**
     * Static bridges used by the anonymous callback classes below; each only forwards to the given
     * instance.
     */
    public static String getUrl(DownloadTask2 downloadTask2) {
        return downloadTask2.url;
    }

    public static void runParse(DownloadTask2 downloadTask2) {
        downloadTask2.parseAndDownload();
    }

    public static void runJsonFallback(DownloadTask2 downloadTask2) {
        downloadTask2.downloadFromJsonFallback();
    }

    public DownloadTask2(String str) {
        this.url = str;
    }

    @Override
    public void run() {
        dispatch();
    }

    /**
     * Tests run in order and the first match wins; a url matching none of the markers goes to
     * parseAndDownload.
     */
    public final void dispatch() {
        if (this.url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            resolveAndDownload();
        } else if (this.url.contains(StringDecoder.decode(new byte[]{}, new byte[]{})) || this.url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            fetchViaApi();
        } else {
            parseAndDownload();
        }
    }

    // Each parser is only tried when the previous one gave no successful result.
    public final void resolveAndDownload() {
        // With no scheduler, the chain runs synchronously on the calling thread. A throwing step
        // skips the rest and reaches the error consumer, and a parser returning null also lands
        // there, because RxJava 2's map rejects null results with a NullPointerException.
        Observable.just(this.url)
                .map(str -> fetchInfoFromUrl(str))
                .map(svInfo -> resolveFallbackInfo(svInfo))
                .map(svInfo -> resolveSecondFallbackInfo(svInfo))
                .subscribe(svInfo -> onInfoResolved(svInfo), throwable -> EventBus.getDefault().post(new DownloadEvent(false, this.url)));
    }

    private SvInfo fetchInfoFromUrl(String str) throws Exception {
        // The mapped argument is ignored; this.url is the same value passed to Observable.just.
        return new ShortVideoParser().parseByRegex(this.url);
    }

    private SvInfo resolveFallbackInfo(SvInfo svInfo) throws Exception {
        // A null result or nonzero status counts as failure and hands the url to the next parser.
        if (svInfo == null || svInfo.getStatusCode() != 0) {
            return new ShortVideoParser().parseDirect(this.url);
        }
        return svInfo;
    }

    private SvInfo resolveSecondFallbackInfo(SvInfo svInfo) throws Exception {
        if (svInfo == null || svInfo.getStatusCode() != 0) {
            return new ShortVideoParser().parseLegacy(this.url);
        }
        return svInfo;
    }

    /**
     * Reached only with a non-null result, so a nonzero status here means all three parsers
     * failed.
     */
    private void onInfoResolved(SvInfo svInfo) throws Exception {
        if (svInfo.getStatusCode() != 0) {
            EventBus.getDefault().post(new DownloadEvent(false, this.url));
            return;
        }
        startDownloadFromInfo(svInfo);
    }

    /**
     * Any exception, including an interrupted sleep, a non-JSON response or a failed request, ends
     * in the catch, which posts a failure event.
     */
    public final void fetchViaApi() {
        String str = "";
        try {
            // Blocks the running thread for 15000 ms (15 s) before any network call.
            Thread.sleep(15000);
            String redirectLocation = HttpUtil.redirectLocation(this.url, ApiClient.baseUrl);
            HashMap hashMap = new HashMap();
            hashMap.put(StringDecoder.decode(new byte[]{}, new byte[]{}), redirectLocation);
            String packageName = APP.context.getPackageName();
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(AppUtils.getVersionCode(APP.context));
            hashMap.put(StringDecoder.decode(new byte[]{}, new byte[]{}), sb.toString());
            hashMap.put(StringDecoder.decode(new byte[]{}, new byte[]{}), packageName);
            hashMap.put(StringDecoder.decode(new byte[]{}, new byte[]{}), this.url);
            // Digest of the resolved location concatenated with the package name, so it changes
            // whenever either value does.
            hashMap.put(StringDecoder.decode(new byte[]{}, new byte[]{}), new AliNative().md5(redirectLocation + packageName));
            // Endpoint is Constants.serverUrl with one substring replaced and a path suffix
            // appended; no extra headers are sent.
            String postWithBody = HttpUtil.postFormBody(Constants.serverUrl.replace(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})) + StringDecoder.decode(new byte[]{}, new byte[]{}), hashMap, new Headers.Builder().build());
            SignatureChecker.logError(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + postWithBody);
            JSONObject jSONObject = new JSONObject(postWithBody);
            // optString returns an empty string instead of throwing, so missing fields do not
            // reach the catch here.
            String optString = jSONObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String optString2 = jSONObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Download failures from here are handled in downloadFile's onError, which retries
            // through parseAndDownload.
            downloadFile(new VideoRecord(optString, str, optString2));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DownloadEvent(false, this.url));
        }
    }

    /**
     * Packs the parse result the way downloadFile reads it: name holds the video url, thumbnail
     * holds the title.
     */
    public final void startDownloadFromInfo(SvInfo svInfo) {
        VideoRecord videoRecord = new VideoRecord();
        videoRecord.setName(svInfo.getVideoUrl());
        videoRecord.setThumbnail(svInfo.getTitle());
        downloadFile(videoRecord);
    }

    public final void parseAndDownload() {
        try {
            SvInfo parseAuto = new ShortVideoParser().parseAuto(this.url);
            // A null result, a nonzero status or any exception caught below all send the url to
            // downloadFromJsonFallback.
            if (parseAuto == null || parseAuto.getStatusCode() != 0) {
                downloadFromJsonFallback();
                return;
            }
            final String title = parseAuto.getTitle();
            if (parseAuto.isPic()) {
                final ArrayList picList = parseAuto.getPicList();
                // A picture post with no pictures counts as a failed parse.
                if (picList == null || picList.size() == 0) {
                    downloadFromJsonFallback();
                } else {
                    // The whole picture loop runs on this new thread, so parseAndDownload returns
                    // without waiting for it.
                    new Thread(new Runnable() {
                        public void run() {
                            DownloadTask2.this.downloadPictures(picList);
                        }
                    }).start();
                }
            } else {
                // Undoes percent-encoding, so "%2F" becomes "/". A malformed escape or an
                // unsupported charset name throws, and the catch falls back to the JSON route.
                String decode = URLDecoder.decode(parseAuto.getVideoUrl(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                // Computed once and captured, so the history record stores the same path the file
                // was written to.
                final String buildDownloadPath = buildDownloadPath(decode);
                DownloadUtil.getInstance().downloadFile(decode, buildDownloadPath, new DownloadUtil.DownloadCallback() {
                    @Override
                    public void onProgress(int i) {
                    }

                    @Override
                    public void onError() {
                        // No failure event is posted here; the JSON route posts its own result.
                        DownloadTask2.runJsonFallback(DownloadTask2.this);
                    }

                    @Override
                    public void onSuccess(File file) {
                        // Registers the file with the media store so gallery apps can list it; no
                        // MIME types or completion callback are passed.
                        MediaScannerConnection.scanFile(APP.context, new String[]{file.toString()}, null, null);
                        // Posted before the history record is written, so a listener reacting at
                        // once may not find the record yet.
                        EventBus.getDefault().post(new DownloadEvent(true, DownloadTask2.getUrl(DownloadTask2.this)));
                        new Thread(new Runnable() {
                            public void run() {
                                saveRecord(buildDownloadPath, title);
                            }
                        }).start();
                    }

                    // Record holds the original link, the local file path and the title.
                    private void saveRecord(String str, String str2) {
                        new HistoryStore().insert(new VideoRecord(DownloadTask2.getUrl(DownloadTask2.this), str, str2));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadFromJsonFallback();
        }
    }

    /**
     * Last route: a failed download here posts failure and is not retried.
     */
    public final void downloadFromJsonFallback() {
        try {
            JSONObject jSONObject = new JSONObject(new ShortVideoParser().requestPostUrl(this.url));
            // getJSONObject and getString throw on missing keys, so an incomplete response goes
            // straight to the catch and posts failure.
            final String string = jSONObject.getJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            final String string2 = jSONObject.getJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            final String buildDownloadPath = buildDownloadPath(string);
            DownloadUtil.getInstance().downloadFile(string, buildDownloadPath, new DownloadUtil.DownloadCallback() {
                @Override
                public void onProgress(int i) {
                    ((SignatureChecker) null).logInfo(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + i + StringDecoder.decode(new byte[]{}, new byte[]{}));
                }

                @Override
                public void onError() {
                    ((SignatureChecker) null).logInfo(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // Toasts must be shown on the main thread, and this callback may run on
                    // another, so it is posted through a main-looper Handler.
                    new Handler(Looper.getMainLooper()).post(() -> ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    EventBus.getDefault().post(new DownloadEvent(false, DownloadTask2.getUrl(DownloadTask2.this)));
                }

                @Override
                public void onSuccess(File file) {
                    ((SignatureChecker) null).logInfo(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                    MediaScannerConnection.scanFile(APP.context, new String[]{file.toString()}, null, null);
                    EventBus.getDefault().post(new DownloadEvent(true, DownloadTask2.getUrl(DownloadTask2.this)));
                    new Thread(new Runnable() {
                        public void run() {
                            saveRecord(buildDownloadPath, string2);
                        }
                    }).start();
                }

                private void saveRecord(String str, String str2) {
                    new HistoryStore().insert(new VideoRecord(DownloadTask2.getUrl(DownloadTask2.this), str, str2));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DownloadEvent(false, this.url));
        }
    }

    /**
     * Depends only on the url string, so the same url always maps to the same path in the public
     * Downloads directory.
     */
    public final String buildDownloadPath(String str) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), StringDecoder.decode(new byte[]{}, new byte[]{}) + fileNameFromUrl(str)).getAbsolutePath();
    }

    private void downloadPictures(ArrayList<String> arrayList) {
        // A picture that throws stops the remaining ones; the finished event tells whether every picture was saved.
        boolean saved = true;
        try {
            for (int i = 0; i < arrayList.size(); i++) {
                String str = (String) arrayList.get(i);
                File file = new File(buildDownloadPath(str));
                // A null return marks the batch as failed but, unlike an exception, lets the loop
                // continue; &= keeps saved false once any picture fails.
                saved &= FileUtils.downloadFile(str, file.getParent(), file.getName()) != null;
                MediaScannerConnection.scanFile(APP.context, new String[]{file.toString()}, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        }
        // One event for the whole batch, posted from the background thread after the loop.
        EventBus.getDefault().post(new DownloadEvent(saved, this.url));
    }

    /**
     * Shared by the parser-chain and server routes; its error path restarts the work through
     * parseAndDownload.
     */
    public final void downloadFile(VideoRecord videoRecord) {
        final String name = videoRecord.getName();
        final String thumbnail = videoRecord.getThumbnail();
        final String buildDownloadPath = buildDownloadPath(name);
        DownloadUtil.getInstance().downloadFile(name, buildDownloadPath, new DownloadUtil.DownloadCallback() {
            @Override
            public void onProgress(int i) {
            }

            @Override
            public void onError() {
                // parseAndDownload can fall through to the JSON route, so this error alone does
                // not post a failure event.
                DownloadTask2.runParse(DownloadTask2.this);
            }

            @Override
            public void onSuccess(File file) {
                if (((JsonRecordStore) null).isFeatureEnabled()) {
                    MediaScannerConnection.scanFile(APP.context, new String[]{file.toString()}, null, null);
                }
                EventBus.getDefault().post(new DownloadEvent(true, DownloadTask2.getUrl(DownloadTask2.this)));
                new Thread(new Runnable() {
                    public void run() {
                        saveRecord(buildDownloadPath, thumbnail);
                    }
                }).start();
            }

            private void saveRecord(String str, String str2) {
                new HistoryStore().insert(new VideoRecord(DownloadTask2.getUrl(DownloadTask2.this), str, str2));
            }
        });
    }

    /**
     * Takes the text after the last occurrence of one marker and cuts it at the first occurrence
     * of a second. It keeps the result only if it contains a third marker and matches a pattern;
     * otherwise it builds a name from a hash plus a suffix.
     */
    public final String fileNameFromUrl(String str) {
        // If the marker is absent, lastIndexOf gives -1, so substring(0) keeps the whole url.
        String substring = str.substring(str.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
        if (substring.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            substring = substring.substring(0, substring.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
        if (substring.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            if (substring.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return substring;
            }
            StringBuilder sb = new StringBuilder();
            // Hash of the trimmed text, made non-negative by Math.abs, so equal trimmed names map
            // to the same file name.
            sb.append(Math.abs(substring.hashCode()));
            sb.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        // Hashes the whole url rather than the trimmed part, so two urls ending in the same
        // segment get different names.
        sb2.append(DeviceUtil.md5(str));
        sb2.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
        return sb2.toString();
    }
}
