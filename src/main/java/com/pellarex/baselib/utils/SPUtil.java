/*
 * Static helpers over SharedPreferences opened in private mode from BaseApplication.getContext().
 * Each operation has a form that targets the default FILE_NAME file and an overload that takes the
 * file name. put chooses the typed setter from the value's runtime type, and get chooses the typed
 * getter from the default's type, so reads must use a default of the same type the key was written
 * with. Every write goes through EditorApplier, which calls apply through reflection when it can
 * and otherwise uses commit.
 */
package com.pellarex.baselib.utils;

import app.core.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellarex.baselib.app.BaseApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SPUtil {
    // 默认文件名
    public static final String FILE_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

    public static final String ACCOUNT_FILE_NAME = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * 保存数据
     */
    public static void put(String key, Object value) {
        put(FILE_NAME, key, value);
    }

    /**
     * The FILE_NAME parameter shadows the constant. Types outside the five handled ones are stored
     * through toString, so a Double 1.5 becomes the string "1.5" and must be read back with a
     * String default. A null value throws NullPointerException at toString.
     */
    public static void put(String FILE_NAME, String key, Object value) {
        SharedPreferences sharedPreferences = BaseApplication.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        EditorApplier.apply(editor);
    }

    /***
     * 获取储存值的方法
     */
    public static Object get(String key, Object defaultObj) {
        return get(FILE_NAME, key, defaultObj);
    }

    /**
     * A null default, or one of another type such as Double, returns null without reading.
     * Example: after put("n", 5), get("n", 0) returns 5, while get("n", 0L) throws
     * ClassCastException from SharedPreferences.
     */
    public static Object get(String FILE_NAME, String key, Object defaultObj) {
        SharedPreferences sharedPreferences = BaseApplication.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObj instanceof String) {
            return sharedPreferences.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultObj);
        }
        return null;
    }

    /**
     * 移除key值
     */
    public static void remove(String key) {
        remove(FILE_NAME, key);
    }

    public static void remove(String FILE_NAME, String key) {
        SharedPreferences sharedPreferences = BaseApplication.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        EditorApplier.apply(editor);
    }

    /**
     * 清除所有数据
     */
    public static void clear() {
        clear(FILE_NAME);
    }

    public static void clear(String FILE_NAME) {
        SharedPreferences sharedPreferences = BaseApplication.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        EditorApplier.apply(editor);
    }

    /**
     * 查询某个key值是否存在
     */
    public static boolean contains(String key) {
        return contains(FILE_NAME, key);
    }

    /**
     * True for a key of any stored type.
     */
    public static boolean contains(String FILE_NAME, String key) {
        SharedPreferences sharedPreferences = BaseApplication.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

    /**
     * 返回所有的键值对
     */
    public static Map<String, ?> getAll() {
        return getAll(FILE_NAME);
    }

    public static Map<String, ?> getAll(String FILE_NAME) {
        SharedPreferences sharedPreferences = BaseApplication.getContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getAll();
    }

    /**
     * 兼容，高版本用apply，低版本用commit
     */
    public static class EditorApplier {
        /**
         * Resolved once when the class loads and shared by every later write.
         */
        public static final Method editorApplyMethod = findApplyMethod();

        public static Method findApplyMethod() {
            try {
                // Method looked up by name on the public Editor interface; NoSuchMethodException
                // leaves it null.
                return SharedPreferences.Editor.class.getMethod(StringDecoder.decode(
                        new byte[]{}, new byte[]{}));
            } catch (NoSuchMethodException unused) {
                // fall through
            }
            return null;
        }

        // If available, we call apply().
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (editorApplyMethod != null) {
                    // If this invoke throws one of the caught exceptions, or no method was found,
                    // control reaches commit, so the edit is still written.
                    editorApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
            }
            editor.commit();
        }
    }

    /**
     * 获取字符串值
     */
    public static String getString(String key, String defaultStr) {
        // The String default makes get return a String or null, so the cast holds even when
        // defaultStr is null.
        return (String) get(FILE_NAME, key, defaultStr);
    }
}
