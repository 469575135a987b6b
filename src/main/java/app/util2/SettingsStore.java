/*
 * Persists a JSON configuration in SharedPreferences, reads string fields from a nested object
 * inside it, and copies chosen values into static fields of Constants and AppSession. applyConfig
 * must store the string before reading it back, since the getters reread storage on every call. A
 * list of SimpleEntity is kept separately as JSON through SPUtil and Gson.
 */
package app.util2;

import app.core.StringDecoder;
import app.session.AppSession;
import app.util.PackageUtil;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class SettingsStore {
    public static String getConfig(String key) {
        return getConfigOrDefault(key, "");
    }

    /**
     * A missing nested object makes jsonObject null and the call throws, so the result is ""
     * rather than defaultValue; defaultValue is used only when the nested object exists but lacks
     * the key.
     */
    public static String getConfigOrDefault(String key, String defaultValue) {
        try {
            SharedPreferences spf = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            JSONObject jsonObject = new JSONObject(spf.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "")).optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return jsonObject.optString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * An empty or missing value, or any parse failure, falls through to a decoded fallback string.
     */
    public static String getSettingValue(String key) {
        try {
            SharedPreferences spf = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            JSONObject jsonObject = new JSONObject(spf.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), ""));
            String value = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return StringDecoder.decode(new byte[]{}, new byte[]{});
    }

    /**
     * The cast assumes SPUtil returns a Boolean here; any other stored type throws
     * ClassCastException.
     */
    public static boolean isFlagSet() {
        return ((Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), false)).booleanValue();
    }

    /**
     * An empty or null config does nothing, so earlier static values stay in place. The string is
     * committed first because every getConfig call below reads it back from storage.
     */
    public static void applyConfig(String config) {
        SharedPreferences spf = APP.context.getSharedPreferences(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        if (!TextUtils.isEmpty(config)) {
            spf.edit().putString(StringDecoder.decode(new byte[]{}, new byte[]{}), config).commit();
            try {
                // Defaults to true when the field is absent; if the JSON fails to parse,
                // configFlag keeps its previous value and the later reads return "".
                Constants.configFlag = new JSONObject(config).optBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppSession.sessionKey = getConfig(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // sessionKey is copied into emptyText, which then serves as the default for
            // sessionToken, so these three lines must stay in this order.
            Constants.emptyText = AppSession.sessionKey;
            AppSession.sessionToken = getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.emptyText);
            String channel = PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            String channelConfig = StringDecoder.decode(new byte[]{}, new byte[]{});
            // Compares the manifest metadata value case-insensitively; each branch reads a
            // different config key.
            if (channelConfig.equalsIgnoreCase(channel)) {
                channelConfig = getConfig(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                channelConfig = getConfig(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            // Only a non-empty value overwrites the static field, so a missing key keeps the
            // previous setting.
            if (!TextUtils.isEmpty(channelConfig)) {
                Constants.channelConfig = channelConfig;
            }
            String configText = getConfig(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!TextUtils.isEmpty(configText)) {
                Constants.configText = configText;
            }
        }
    }

    /**
     * Gson returns null when the stored string is null or empty.
     */
    public List<SimpleEntity> getEntityList() {
        String entityListStr = (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        Type entityType = new TypeToken<List<SimpleEntity>>() {
        }.getType();
        return (List) new Gson().fromJson(entityListStr, entityType);
    }

    /**
     * A null list is ignored and the stored list kept; an empty list is stored as "[]".
     */
    public void saveEntityList(List<SimpleEntity> entities) {
        if (entities != null) {
            SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), new Gson().toJson(entities));
        }
    }
}
