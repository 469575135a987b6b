package app.prompt;

import app.core.StringDecoder;
import app.util.DiskCache;
import app.util.HttpUtil;
import app.util.IntentUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.app.BaseApplication;

import okhttp3.Headers;

import us.codecraft.xsoup.Xsoup;

import java.util.Random;

public class UsagePrompter {

    public String cacheKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    private void reportUsage() {
        HttpUtil.fetchFull(cacheKey, true, new Headers.Builder().build(), true);
    }

    private void onAlertConfirmed(Activity activity, DialogInterface dialog, int which) {
        IntentUtils.openUrl(StringDecoder.decode(new byte[]{}, new byte[]{}), activity);
        showNoticeDialog(activity);
    }

    public static String getMetaDataString(String key) {
        try {
            ApplicationInfo appInfo = BaseApplication.mContext.getPackageManager().getApplicationInfo(BaseApplication.mContext.getPackageName(), 128);
            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void maybePrompt(Activity activity) {
        // Only about one call in three checks the cached response
        if ((new Random()).nextInt(1000) % 3 == 0) {
            String cache = DiskCache.getInstance(BaseApplication.mContext).getAsString(cacheKey);
            if (!TextUtils.isEmpty(cache)) {
                String text = Xsoup.select(cache, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                String metaValue = getMetaDataString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (!TextUtils.isEmpty(text) && text.contains(metaValue)) {
                    showNoticeDialog(activity);
                }
            }
        }
    }

    public void prefetchIfNeeded() {
        String cache = DiskCache.getInstance(BaseApplication.mContext).getAsString(cacheKey);
        if (TextUtils.isEmpty(cache) || cache.length() < 100) {
            (new Thread(() -> reportUsage())).start();
        }
    }

    public final void showNoticeDialog(Activity activity) {
        (new AlertDialog.Builder(activity))
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setCancelable(false)
                .setPositiveButton(17039370, ((dialogInterface, i) -> onAlertConfirmed(activity, dialogInterface, i)))
                .show();
    }
}
