/*
 * Takes an extension from a path or url and maps it to an int code by searching constant extension
 * lists in a fixed order, with 7 for empty or failed input and 0 when no list matches.
 */
package app.util2;

import app.core.StringDecoder;

import android.text.TextUtils;

public class FileTypeUtils {
    public static final String oneTypeExtsA = StringDecoder.decode(new byte[] {}, new byte[] {});
    public static final String oneTypeExtsB = StringDecoder.decode(new byte[] {}, new byte[] {});
    public static final String twoTypeExts = StringDecoder.decode(new byte[] {}, new byte[] {});
    public static final String threeTypeExts = StringDecoder.decode(new byte[] {}, new byte[] {});
    public static final String fourTypeExts = StringDecoder.decode(new byte[] {}, new byte[] {});
    public static final String fiveTypeExts = StringDecoder.decode(new byte[] {}, new byte[] {});
    public static final String eightTypeExts = StringDecoder.decode(new byte[] {}, new byte[] {});

    public static String extractExtension(String path) {
        if (!TextUtils.isEmpty(path)) {
            // Query text is cut only when '?' is past index 0.
            int queryIndex = path.indexOf('?');
            if (queryIndex > 0) {
                path = path.substring(0, queryIndex);
            }
            if (!path.endsWith(StringDecoder.decode(new byte[] {}, new byte[] {}))) {
                int nameStart = path.lastIndexOf('/') + 1;
                // A path without '/' yields an empty extension.
                if (nameStart <= 0) {
                    return "";
                }
                String fileName = path.substring(nameStart);
                // The result starts at the last occurrence of the marker, marker included.
                return !fileName.contains(StringDecoder.decode(new byte[] {}, new byte[] {})) ? "" : fileName.substring(fileName.lastIndexOf(StringDecoder.decode(new byte[] {}, new byte[] {})));
            }
        }
        return "";
    }

    public static int getFileType(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return 7;
        } else if (extension.contains(StringDecoder.decode(new byte[] {}, new byte[] {}))) {
            // Text from the first occurrence of this marker on is dropped before any list is
            // searched.
            extension = extension.substring(0, extension.indexOf(StringDecoder.decode(new byte[] {}, new byte[] {})));
        }
        if (extension.contains(StringDecoder.decode(new byte[] {}, new byte[] {}))) {
            // Recurses on the part after the last occurrence of this marker, so only the final
            // segment is classified.
            return getFileType(extension.substring(extension.lastIndexOf(StringDecoder.decode(new byte[] {}, new byte[] {})) + 1));
        }
        try {
            extension = extension.substring(extension.lastIndexOf(StringDecoder.decode(new byte[] {}, new byte[] {})) + 1).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return 7;
        }

        // Lists are searched with String.contains, so any substring of a list matches it, and text
        // reduced to empty is contained in every string and lands in this first branch; the order
        // of the checks decides overlaps.
        if (twoTypeExts.contains(extension)) {
            if (StringDecoder.decode(new byte[] {}, new byte[] {}).equals(extension)) {
                return 6;
            }
            return 2;
        } else if (threeTypeExts.contains(extension)) {
            return 3;
        } else if (fourTypeExts.contains(extension)) {
            return 4;
        } else if (oneTypeExtsA.contains(extension)) {
            return 1;
        } else if (oneTypeExtsB.contains(extension)) {
            return 1;
        } else if (fiveTypeExts.contains(extension)) {
            return 5;
        } else if (eightTypeExts.contains(extension)) {
            return 8;
        } else {
            return 0;
        }
    }
}
