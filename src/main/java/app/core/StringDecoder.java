package app.core;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's string decoder: it decodes nothing. Every hidden string of the code is
 * handed back as its data bytes stand (the key is unused); for the empty arrays that is "".
 */
public class StringDecoder {

    public static String decode(byte[] data, byte[] key) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String decrypt(byte[] data, byte[] key) {
        return decode(data, key);
    }
}
