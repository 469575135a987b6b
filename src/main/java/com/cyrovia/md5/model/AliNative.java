/*
 * Declares native methods backed by the library that the static block loads when the class is
 * first initialized, so each call here needs that load to have succeeded; callers in this code use
 * getLayout.
 */
package com.cyrovia.md5.model;

import app.core.StringDecoder;

public class AliNative {
    // Loads the native library that implements the methods below.
    static {
        System.loadLibrary(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public native String stringFromJNI();

    public native int getLayout(String key);

    public native String getPostUrl();
    public native String getStr();

    public native String shortUrl(String url, String key);
    public native String md5(String input);
    public native String one(String str, String str2);

}
