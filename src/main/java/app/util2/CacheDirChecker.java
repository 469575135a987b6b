/*
 * Tells whether a path lies under the second external cache directory's volume, using that
 * directory's path up to a fixed marker as the prefix.
 */
package app.util2;

import com.cyrovia.md5.APP;

import java.io.File;

import app.core.StringDecoder;

public class CacheDirChecker {

    public static boolean isInExternalCacheDir(String path) {
        File[] externalCacheDirs = APP.context.getExternalCacheDirs();
        if (externalCacheDirs == null) {
            return false;
        }
        // Only the second entry is checked; with a single volume or a null entry, the answer is
        // false.
        if (externalCacheDirs.length > 1 && externalCacheDirs[1] != null) {
            String cachePath = externalCacheDirs[1].getAbsolutePath();
            String prefix = cachePath.substring(0, cachePath.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
            return path.startsWith(prefix);
        }
        return false;
    }
}
