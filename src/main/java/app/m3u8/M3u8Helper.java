/*
 * Configures an M3U8 video-on-demand download and supplies the callbacks the downloader invokes
 * during it. Three converters turn relative segment, key and variant-playlist URLs into absolute
 * ones. Each builds a scheme-plus-host prefix from the playlist URL and delegates to
 * resolveUrlWithBase, which chooses a result by testing the string against decoded patterns. The
 * merge handler strips headers from the downloaded ts files and decrypts them in place when a key
 * file exists. It then joins them with FFmpeg through a list file, and reports start and failure
 * as toasts via openPlaylist.
 */
package app.m3u8;

import app.presenter.BasePresenter;
import app.util.ToastUtils;
import app.core.StringDecoder;
import app.util2.HeaderStripper;
import app.util2.FileUtils;
import com.arthenica.mobileffmpeg.FFmpeg;
import app.util.PackageUtil;
import app.util.DeviceUtil;
import app.media.command.StorageFiles;
import app.media.command.FfmpegCommands;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.arialyy.aria.core.download.M3U8Entity;
import com.arialyy.aria.core.download.m3u8.M3U8VodOption;
import com.arialyy.aria.core.processor.IBandWidthUrlConverter;
import com.arialyy.aria.core.processor.IKeyUrlConverter;
import com.arialyy.aria.core.processor.ITsMergeHandler;
import com.arialyy.aria.core.processor.IVodTsUrlConverter;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class M3u8Helper {

    /**
     * Builds the option for one download. The key path is a cache-dir file named by DeviceUtil.md5
     * of the download URL, so the same URL always maps to the same key file.
     */
    public M3U8VodOption createOption(String down_url) {
        M3U8VodOption option = new M3U8VodOption();
        /**
         * 是否将多个ts文件主动合并
         */
        option.merge(true)
                .setUseDefConvert(false)
                .setVodTsUrlConvert(new VodTsUrlConverter());
        // Because merge(true) is enabled, this handler runs once all segments are downloaded.
        option.setMergeHandler(new TsMerger());
        // M3U8加密的key在本地保存的路径
        option.setKeyPath(new File(MeFragment.appContext.getExternalCacheDir(), DeviceUtil.md5(down_url)).getPath());
        /**
         * 加密的M3U8的key的转换规则
         */
        option.setKeyUrlConverter(new KeyUrlConverter());
        option.setBandWidthUrlConverter(new BandWidthUrlConverter());
        return option;
    }


    /**
     * Resolves the key URI of an encrypted playlist. A key URL that already starts with the
     * decoded prefix is returned unchanged, and anything else is resolved against the playlist
     * URL.
     */
    public static class KeyUrlConverter implements IKeyUrlConverter {
        @Override
        public String convert(String m3u8Url, String playlistUrl, String keyUrl) {
            if (keyUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return keyUrl;
            }
            Uri uri = Uri.parse(playlistUrl);
            String prefix = uri.getScheme() + StringDecoder.decode(new byte[]{}, new byte[]{}) + uri.getHost();
            return resolveUrl(playlistUrl, keyUrl, prefix);
        }
    }

    public static class TsMerger implements ITsMergeHandler {
        @Override
        public boolean merge(@Nullable M3U8Entity m3U8entity, List<String> tsPath) {
            // Shows a decoded start message as a toast before any file work begins.
            openPlaylist(StringDecoder.decode(new byte[]{}, new byte[]{}));
            boolean success = true;
            Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            try {
                // Segments are checked in list order, and stripping stops at the first one without
                // the magic header, leaving every later file untouched. An exception ends this
                // pass, but merging still goes on.
                HeaderStripper eliminator = new HeaderStripper();
                for (String path : tsPath) {
                    if (eliminator.hasMagicHeader(path)) {
                        eliminator.stripHeader(path);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The key is the first line of the key file. If the file is empty or unreadable, no
            // segment is decrypted. An exception from one file stops decryption of the rest,
            // because the catch sits outside the loop.
            String keyPath = m3U8entity.keyPath;
            if (!TextUtils.isEmpty(keyPath)) {
                try {
                    Scanner scan = new Scanner(new File(keyPath), StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String keyStr = (scan.hasNextLine() ? scan.nextLine() : "");
                    scan.close();
                    if (!TextUtils.isEmpty(keyStr)) {
                        for (String path : tsPath) {
                            FileUtils.decryptFileInPlace(keyStr, new File(path));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            // FFmpeg reads the segment paths from a list file and writes the merged output to the
            // entity's file path.
            String listFile = StorageFiles.writeListFile(APP.context, tsPath);
            String filePath = m3U8entity.getFilePath();
            String[] cmd = FfmpegCommands.buildBitrateCommand(listFile, filePath);
            int result = FFmpeg.execute(cmd);
            // Exit code 0 alone is not success: an output of 1024 bytes or less still counts as
            // failure. Only larger files are passed to the media scanner so that media queries can
            // find them.
            if (result == 0) {
                File targetFile = new File(filePath);
                if (targetFile.length() <= 1024) {
                    success = false;
                } else {
                    MediaScannerConnection.scanFile(APP.context, new String[]{filePath}, null, null);
                }
            } else {
                success = false;
            }
            // Any failure shows a second decoded message, and the boolean goes back to the
            // downloader.
            if (!success) {
                openPlaylist(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            return success;
        }
    }

    /**
     * Output keeps the input order and size. Segments starting with either decoded prefix pass
     * through unchanged, and every other one is resolved against the playlist URL.
     */
    public static class VodTsUrlConverter implements IVodTsUrlConverter {
        @Override
        public List<String> convert(String m3u8Url, List<String> tsList) {
            Uri uri = Uri.parse(m3u8Url);
            String prefix = uri.getScheme() + StringDecoder.decode(new byte[]{}, new byte[]{}) + uri.getHost();
            List<String> newTsUrl = new ArrayList<>();
            for (String ts : tsList) {
                if (ts.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        || ts.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    newTsUrl.add(ts);
                } else {
                    newTsUrl.add(resolveUrl(m3u8Url, ts, prefix));
                }
            }
            return newTsUrl;
        }
    }

    /**
     * Variant-playlist URLs from a bandwidth list get the same treatment as key URLs: kept if they
     * carry the decoded prefix, resolved otherwise.
     */
    public static class BandWidthUrlConverter implements IBandWidthUrlConverter {
        @Override
        public String convert(String m3u8Url, String bandWidthUrl) {
            if (bandWidthUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return bandWidthUrl;
            }
            Uri uri = Uri.parse(m3u8Url);
            String prefix = uri.getScheme() + StringDecoder.decode(new byte[]{}, new byte[]{}) + uri.getHost();
            return resolveUrl(m3u8Url, bandWidthUrl, prefix);
        }
    }


    public static final String defaultUrlPrefix = StringDecoder.decode(new byte[]{}, new byte[]{});


    public static String resolveUrl(String m3u8Url, String oldKeyUrl, String prefix) {
        return resolveUrlWithBase(m3u8Url, oldKeyUrl, prefix);
    }

    /**
     * Only hands the string to fetchAndShow, which shows it as a toast.
     */
    public static void openPlaylist(String playlistFile) {
        fetchAndShow(playlistFile);
    }

    /**
     * The checks run in a fixed order. A path naming an existing local file is returned as is, and
     * so is a string matching the decoded regex. A string with the first decoded prefix gets a
     * scheme chosen from the prefix or the playlist URL, or falls back to prefix plus string. A
     * string with the second prefix is appended to the prefix. Anything else replaces the playlist
     * URL's last path segment.
     */
    public static String resolveUrlWithBase(String m3u8Url, String keyStr, String prefix) {
        if (new File(keyStr).exists()) {
            return keyStr;
        }

        if (keyStr.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return keyStr;
        } else if (keyStr.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            // With an empty prefix the playlist URL decides the scheme; otherwise the prefix
            // itself is tested. If neither decoded test matches, control falls through to prefix +
            // keyStr.
            if (TextUtils.isEmpty(prefix) && m3u8Url != null) {
                if (m3u8Url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return StringDecoder.decode(new byte[]{}, new byte[]{}) + keyStr;
                } else if (m3u8Url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return StringDecoder.decode(new byte[]{}, new byte[]{}) + keyStr;
                }
            } else {
                if (prefix.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return StringDecoder.decode(new byte[]{}, new byte[]{}) + keyStr;
                } else if (prefix.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    return StringDecoder.decode(new byte[]{}, new byte[]{}) + keyStr;
                }
            }
            return prefix + keyStr;
        } else if (keyStr.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return prefix + keyStr;
        } else {
            int lastSlashIndex = 0;
            if (m3u8Url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                String segment = StringDecoder.decode(new byte[]{}, new byte[]{});
                lastSlashIndex = m3u8Url.indexOf(segment);
                m3u8Url = m3u8Url.substring(0, lastSlashIndex);
            }
            return m3u8Url.replace(Uri.parse(m3u8Url).getLastPathSegment(), keyStr);
        }
    }

    /**
     * True only when the installed version code of the package named by the decoded string is
     * above 107.
     */
    public static boolean isVersionSupported() {
        return PackageUtil.getVersionCodeOf(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{})) > 107;
    }


    /**
     * Emits the value on the Android main thread, so the toast shows there even when called from a
     * worker thread, such as the merge callback.
     */
    public static void fetchAndShow(String shareUrl) {
        Observable
                .just(shareUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BasePresenter<String>(null) {
                    @Override
                    public void onSuccess(String response) {
                        ToastUtils.showToast(APP.context, shareUrl);
                    }
                });
    }
}
