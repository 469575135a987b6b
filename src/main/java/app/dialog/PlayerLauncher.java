/*
 * Routes a media link either to an external player package or to in-app playback and download
 * screens, and shows a VIP purchase dialog when the link is gated. openUrl drives the flow: it
 * rejects links without the expected prefix, checks VIP status, then hands off through an Intent.
 * On the external route, attachPlaylistFile writes a text playlist from static state in
 * PlayerSession, HlsPlaylistState and ResponseHeaders, so that state must be filled before openUrl
 * runs. Other links either go straight to M3U8Activity or HttpDownActivity or are first sent
 * through a background Content-Type probe that picks between the two.
 */
package app.dialog;

import app.util.PackageUtil;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.m3u8.M3u8Helper;
import app.util.ToastUtils;
import app.util2.AppUtils;
import app.util.LoadingDialog;
import app.util2.UrlUtils;
import app.player.engine.source.hls.HlsPlaylistState;
import app.player.engine.source.hls.PlayerSession;
import app.player.engine.source.hls.ResponseHeaders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.m3u8.HttpDownActivity;
import com.cyrovia.md5.app.m3u8.M3U8Activity;

import java.io.File;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 统一管理 openUrl 的交互逻辑。
 * 通过持有宿主 Activity 引用完成 AlertDialog 展示、Activity 跳转与启动。
 */
public class PlayerLauncher {

    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Host activity used for every dialog and every startActivity call; the launcher keeps a
     * strong reference to it.
     */
    public Activity activity;

    public PlayerLauncher(Activity activity) {
        this.activity = activity;
    }

    public static String withPrefix(String name) {
        StringDecoder.decode(new byte[]{}, new byte[]{});
        return StringDecoder.decode(new byte[]{}, new byte[]{}) + name;
    }

    public static String withPrefixOnly(String prefix) {
        return StringDecoder.decode(new byte[]{}, new byte[]{}) + prefix;
    }

    /**
     * Shows the loading dialog when openUrl's probe chain is subscribed. The dialog is dismissed
     * only in that chain's completion callback.
     */
    private void onSubscribe(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(activity,
                StringDecoder.decode(new byte[]{}, new byte[]{})
        );
    }

    /**
     * Receives openUrl's list as url and its url as list, then swaps them back when forwarding.
     * Both targets therefore get the same argument order as openUrl's direct calls.
     */
    private void playOrDownload(String url, String list, Boolean isM3u8) throws Exception {
        if (isM3u8) {
            openM3u8Player(list, url);
        } else {
            openHttpDownload(list, url);
        }
    }

    /**
     * list is the link being opened and is dereferenced at once, so it must be non-null. A non-VIP
     * user passes only when list contains both of two markers; a link with just one of them opens
     * the purchase dialog and returns.
     */
    public void openUrl(String list, String url) {

        if (!list.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        VipManager vipManager = new VipManager();
        if (!vipManager.isVipActive()&&!(list.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
		&&list.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))) {
           showVipDialog(activity, false);
            return;
        }
        // This route needs the package installed and M3u8Helper's version check to pass. The
        // Intent carries list, url and this app's package name, plus a playlist file path when HLS
        // state is available. A failure to start it is only printed.
        if (PackageUtil.isInstalled(activity, StringDecoder.decode(new byte[]{}, new byte[]{}))&&M3u8Helper.isVersionSupported()){


            if (!TextUtils.isEmpty(list)) {
                try {

                    Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    intent.setPackage(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    intent.addCategory(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    Bundle bundle = new Bundle();

                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), list);
                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), activity.getPackageName());
                    attachPlaylistFile(bundle);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without the external player, a name AppUtils accepts goes straight to the M3U8
            // screen, and a link containing the marker goes to the download screen. Every other
            // link is probed over the network.
            if (AppUtils.isValidName(list)) {
                openM3u8Player(url, list);
            } else {
                if (list.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    openHttpDownload(url, list);
                } else {
                    // 在子线程中判断是否是 M3u8格式
                    Observable.just(list)
                            .map(url1 -> {
                                try {
                                    // The probe uses an 18-second connect timeout and matches the
                                    // lowercased Content-Type against a pattern. Any exception,
                                    // including a missing header, yields false and leads to the
                                    // download screen.
                                    HttpURLConnection conn = (HttpURLConnection) new URL(url1).openConnection();
                                    conn.setConnectTimeout(18000);

                                    conn.connect();
                                    // 根据ContentType 判断是否是m3u8
                                    if (conn.getContentType().toLowerCase().matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                                        return true;
                                    }
                                    conn.disconnect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;

                            })
                            // 在主线程显示进度框
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(disposable -> onSubscribe(disposable))
                            .subscribe((success) -> playOrDownload(list, url, success),
                                    throwable -> throwable.printStackTrace(),
                                    () -> LoadingDialog.dismissDialog()
                            );
                }
            }
        }
    }

    /**
     * Reads one header list from the static ResponseHeaders map. A single value is returned as is,
     * and several values are joined with a separator, so [a=1, b=2] becomes a=1, then the
     * separator, then b=2. A missing map or header gives an empty string.
     */
    public final String joinCookies() {
        Map<String, List<String>> loadCookies = ResponseHeaders.headers;
        StringBuilder cookies = new StringBuilder();
        if (loadCookies != null) {
            List<String> mList = loadCookies.get(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (mList != null) {
                if (mList.size() == 1) {
                    cookies.append(mList.get(0));
                } else {
                    for (String key : mList) {
                        if (cookies.length() == 0) {
                            cookies.append(key);
                        } else {
                            cookies.append(StringDecoder.decode(new byte[]{}, new byte[]{}) + key);
                        }
                    }
                }
            }
        }
        return cookies.toString();
    }

    /**
     * Creates the folder under the public Movies directory if needed and names the file after the
     * current millisecond, so two calls in the same millisecond return the same path. The file
     * itself is not created here.
     */
    public final File newVideoFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File dPath = new File(dir, StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!dPath.exists()) {
            dPath.mkdirs();
        }
        File file = new File(dPath, System.currentTimeMillis() + StringDecoder.decode(new byte[]{}, new byte[]{}));
        return file;
    }

    public void openHttpDownload(String list, String url) {
        Intent intent = new Intent(activity, HttpDownActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), list);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public final void openM3u8Player(String list, String url) {
        Intent intent = new Intent(activity, M3U8Activity.class);
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), list);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * The lines are written in this order: an optional cookie line, the manifest URL, an optional
     * key URI line taken from the first segment only, then each segment URL resolved against the
     * manifest. The bundle gets the path only when a session exists, the playlist URL is set and
     * at least one segment is known. newVideoFile runs before these checks, so its folder is
     * created even on an early return.
     */
    public final void attachPlaylistFile(Bundle bundle) {

        final File plFile = newVideoFile();
        final String cookies = joinCookies();
        if (PlayerSession.current == null) return;
        String manifestUrl = HlsPlaylistState.playlistUrl;//M3u8 播放列表地址
        if (manifestUrl != null) {

            Log.w(logTag, StringDecoder.decode(new byte[]{}, new byte[]{}) + manifestUrl);

            final List<HlsMediaPlaylist.Segment> list2 = HlsPlaylistState.segments;
            if (list2 != null) {
                if (list2.size() > 0) {
                    try {
                        if (!plFile.exists()) {
                            plFile.createNewFile();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The writer thread is joined at once. The caller blocks until the file is
                    // written, so the path put into the bundle points at finished content.
                    Thread thread = new Thread(() -> {
                        try {
                            PrintWriter writer = new PrintWriter(plFile);
                            if (!TextUtils.isEmpty(cookies)) {
                                writer.println(StringDecoder.decode(new byte[]{}, new byte[]{}) + cookies);
                            }
                            writer.println(StringDecoder.decode(new byte[]{}, new byte[]{}) + manifestUrl);
                            String ksUri = UrlUtils.resolveUrl(list2.get(0).fullSegmentEncryptionKeyUri, manifestUrl);
                            if (!TextUtils.isEmpty(ksUri) && !ksUri.equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                                writer.println(StringDecoder.decode(new byte[]{}, new byte[]{}) + ksUri);
                            }
                            for (HlsMediaPlaylist.Segment segment : list2) {
                                writer.println(UrlUtils.resolveUrl(segment.url, manifestUrl));
                            }
                            writer.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), plFile.getPath());
                }
            }

        }

    }

    /**
     * The show flag only chooses between two messages. The positive button opens BuyVipActivity,
     * and the negative button just closes the dialog.
     */
    public void showVipDialog(Activity mContext, boolean show) {
        String message = StringDecoder.decode(new byte[]{}, new byte[]{});
        if (!show) {
            message = StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        new AlertDialog.Builder(mContext)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(message)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        (d, which) -> mContext.startActivity(new Intent(mContext, BuyVipActivity.class)))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                        null)
                .show();
    }
}
