/*
 * Guesses a file's type from its first bytes. The first 10 bytes are read and hex-encoded, and the
 * first five hex characters are compared against the prefix keys of mimeTypes, which the static
 * initializer fills once. detectFileType opens a file by name and hands the stream to
 * detectMimeType, which always closes it.
 */
package app.util2;

import app.core.StringDecoder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileTypeUtils2 {
    /**
     * Public and mutable; iteration order of a HashMap is not fixed, so when several keys match
     * one header, which type wins is not fixed either.
     */
    public static final Map<String, String> mimeTypes = new HashMap<>();

    static {
        initMimeTypes();
    }

    /**
     * Null or empty input returns null; each byte becomes two lowercase hex digits, padded with a
     * leading zero, so 0x0A becomes "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            String hv = Integer.toHexString(value);
            if (hv.length() < 2) {
                buf.append(0);
            }
            buf.append(hv);
        }
        return buf.toString();
    }

    /**
     * Writes into the shared map; calling it again only overwrites the same keys.
     */
    public static void initMimeTypes() {
        mimeTypes.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        mimeTypes.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        mimeTypes.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        mimeTypes.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        mimeTypes.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public static String detectMimeType(InputStream is) {
        String value = null;
        try {
            byte[] b = new byte[10];
            // The byte count is ignored, so a file shorter than 10 bytes leaves the rest of the
            // buffer as zeros and still produces 20 hex characters.
            is.read(b, 0, b.length);
            String fileHead = bytesToHex(b).toLowerCase();
            for (String type : mimeTypes.keySet()) {
                // Five hex characters cover two and a half bytes; a key matches if either string
                // is a prefix of the other, so keys shorter or longer than five characters still
                // work.
                if (type.startsWith(fileHead.substring(0, 5)) || fileHead.substring(0, 5).startsWith(type)) {
                    value = mimeTypes.get(type);
                    break;
                }
            }
            return value;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        } finally {
            // The stream is closed on every path, including a stream the caller passed in.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e3) {
                }
            }
        }
    }

    /**
     * A missing or unreadable file makes the FileInputStream constructor throw, which is caught
     * here and reported as null.
     */
    public static String detectFileType(String fileName) {
        try {
            return detectMimeType(new FileInputStream(fileName));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
