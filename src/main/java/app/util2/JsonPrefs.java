/*
 * Stores one JSON string in a private SharedPreferences file and reads single string fields from
 * it.
 */
package app.util2;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.StringDecoder;

import com.cyrovia.md5.APP;

import org.json.JSONObject;

public class JsonPrefs {
    /**
     * defaultValue applies only when the stored JSON parses but lacks the key; an empty or invalid
     * stored string makes JSONObject throw and the method returns "".
     */
    public static String getConfigValue(String key, String defaultValue) {
        try {
            return new JSONObject(APP.context.getSharedPreferences(StringDecoder.decode(new byte[0], new byte[0]), 0).getString(StringDecoder.decode(new byte[0], new byte[0]), "")).optString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Null or empty input is ignored, leaving the earlier value; commit writes synchronously.
     */
    public static void saveConfigJson(String str) {
        SharedPreferences spf = APP.context.getSharedPreferences(StringDecoder.decode(new byte[0], new byte[0]), 0);
        if (!TextUtils.isEmpty(str)) {
            spf.edit().putString(StringDecoder.decode(new byte[0], new byte[0]), str).commit();
        }
    }
}
