/*
 * Reads a local M3U8 playlist line by line and appends playable entries to the caller's list. URL
 * lines that start with one of four decoded prefixes are kept, and so are relative segment names
 * that resolve inside the playlist's directory. The return value is the key captured from matching
 * tag lines, or null when none matched.
 */
package app.m3u8;

import app.core.StringDecoder;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8Parser {

    /**
     * The list is only appended to, never cleared. When several lines match the key pattern, the
     * last one wins.
     */
    public static String parsePlaylist(List<String> slice, File playlistFile) throws IOException {
        String key = null;
        File baseDir = playlistFile.getAbsoluteFile().getParentFile();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlistFile)));
        String line;
        while ((line = reader.readLine()) != null) {

            // Lines with the first decoded prefix are treated as tags and never added. Only those
            // also starting with the second prefix are matched, and capture group 1 becomes the
            // key.
            if (line.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                if (line.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    Pattern p = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    Matcher m = p.matcher(line);

                    if (m.find()) {
                        key = m.group(1);
                    }
                }
                continue;
            }

            if (TextUtils.isEmpty(line)) {
                continue;
            }

            if (line.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || line.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || line.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    || line.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                slice.add(line.trim());
                continue;
            }

            // Other non-blank lines become absolute paths under the playlist's directory. A name
            // such as "../x.ts" that canonicalizes outside that directory is skipped.
            if (line.trim().length() > 0) {
                File tsFile = new File(playlistFile.getParentFile(), line.trim());
                if (baseDir == null || !isInsideDir(baseDir, tsFile)) {
                    continue;
                }
                slice.add(tsFile.getAbsolutePath());
            }
        }
        reader.close();
        return key;
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/v2" from counting as inside
        // "/data/v".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
