/*
 * Builds absolute urls from a url and the page that referred to it, with helpers for the base part
 * and for a whole-string pattern check.
 */
package app.util2;

import app.core.StringDecoder;

import android.text.TextUtils;

public class UrlUtils {

    // Resolves a relative url against the url it was referenced from.
    public static String resolveUrl(String url, String referringUrl) {
        String absoluteUrl = url;
        // Empty input, or a url that already matches the pattern, is returned unchanged.
        if (!(TextUtils.isEmpty(absoluteUrl) || TextUtils.isEmpty(referringUrl) || absoluteUrl.matches(StringDecoder.decode(new byte[] {}, new byte[] {})))) {
            String urlBase = extractBase(referringUrl);
            if (absoluteUrl.startsWith(StringDecoder.decode(new byte[] {}, new byte[] {}))) {
                if (urlBase.endsWith(StringDecoder.decode(new byte[] {}, new byte[] {}))) {
                    urlBase = urlBase + absoluteUrl.replaceFirst(StringDecoder.decode(new byte[] {}, new byte[] {}), "");
                } else {
                    urlBase = urlBase + absoluteUrl;
                }
            } else {
                // If the marker is absent, lastIndexOf gives -1, the prefix is empty and the url
                // comes back as is.
                urlBase = referringUrl.substring(0, referringUrl.lastIndexOf(StringDecoder.decode(new byte[] {}, new byte[] {})) + 1) + absoluteUrl;
            }
            absoluteUrl = urlBase;
        }
        return absoluteUrl;
    }

    public static String extractBase(String url) {
        // Searching from index 10 skips the start of the url; without a match the whole url is
        // returned.
        int index = url.indexOf(StringDecoder.decode(new byte[] {}, new byte[] {}), 10);
        if (index > 0) {
            url = url.substring(0, index + 1);
        }
        return url;
    }

    public static boolean isValidUrl(String url) {
        return url.matches(StringDecoder.decode(new byte[] {}, new byte[] {})) ? true : false;
    }

}
