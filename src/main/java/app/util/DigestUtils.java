package app.util;

import app.core.StringDecoder;

import java.security.MessageDigest;

public final class DigestUtils {
    /**
     * 计算字节数组的摘要并转换为16进制字串
     *
     * @param b 字节数组
     * @return 16进制字串
     */
    public static final String digestToHex(byte[] b) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest md = MessageDigest.getInstance(StringDecoder.decode(new byte[]{-25, 120, -97}, new byte[]{-86, 60}));
            md.update(b);
            b = md.digest();
            // create a char buffer to store the hex-encoded digest
            char results[] = new char[b.length * 2];

            // convert the byte digest to hex
            int j = 0;
            for (final byte element : b) {
                results[j++] = hexDigits[(element >>> 4) & 0xf];
                results[j++] = hexDigits[element & 0xf];
            }
            return new String(results);

        } catch (Exception e) {
        }
        return null;
    }
}
