package app.dialog;

import app.ads.VipManager;
import app.core.StringDecoder;
import app.util.DeviceUtil;

import android.os.Build;
import android.text.TextUtils;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.APP;

import java.io.File;
import java.io.PrintStream;
import java.util.Scanner;

import org.json.JSONObject;

public class TokenCache {
    public final String cacheFilePath = StringDecoder.decode(new byte[]{}, new byte[]{});

    private void writeCache(String token, long serverTimestamp, long expireTime) {
        try {
            File file = new File(cacheFilePath);
            if (file.exists()) {
                deleteCache(); // Clear existing cache
            }
            JSONObject cacheData = new JSONObject();
            String deviceCode = DeviceUtil.getDeviceId(APP.context);
            if (TextUtils.isEmpty(token)) {
                cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), token);
            }
            cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), deviceCode);
            cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), serverTimestamp);
            cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), expireTime);
            cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), Build.MODEL);
            cacheData.put(StringDecoder.decode(new byte[]{}, new byte[]{}), Build.VERSION.RELEASE);
            PrintStream ps = new PrintStream(file);
            ps.println(cacheData.toString());
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteCache() {
        try {
            File cacheFile = new File(cacheFilePath);
            cacheFile.delete();
            new VipManager().saveVipCode(false, ""); // Clear VIP status on cache deletion
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getToken() {
        JSONObject cacheData = readCache();
        if (cacheData != null) {
            String token = cacheData.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            if (!TextUtils.isEmpty(token)) {
                return token.matches(StringDecoder.decode(new byte[]{}, new byte[]{})) || token.length() < 32 ? "" : token;
            }
        }
        return (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
    }

    public boolean isTokenValid() {
        JSONObject cacheData = readCache();
        if (cacheData == null) return false;
        return StringDecoder.decode(new byte[]{}, new byte[]{}).equals(cacheData.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
    }

    public long getExpireTime() {
        JSONObject cacheData = readCache();
        return cacheData != null ? cacheData.optLong(StringDecoder.decode(new byte[]{}, new byte[]{})) : System.currentTimeMillis();
    }

    public JSONObject readCache() {
        try {
            File file = new File(cacheFilePath);
            if (!file.exists()) return null;
            Scanner scanner = new Scanner(file, StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                return new JSONObject(line.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveAsync(String token, JSONObject data) {
        long serverTimestamp = data.optLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        long expireTime = data.optLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        new Thread(() -> writeCache(token, serverTimestamp, expireTime)).start(); // Save cache in a background thread
    }

    public boolean isEnabled() {
        return true;
    }

    public long getDefaultExpireTime() {
        return 2000000000L * 1000;
    }
}
