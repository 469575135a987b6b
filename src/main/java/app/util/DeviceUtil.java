/*
 * Derives identifiers by hex-encoding a message digest: md5 turns a string into two lowercase hex
 * characters per digest byte, and shortHash keeps the middle sixteen of them. saltedHash and
 * getDeviceId build the string they hash, one from the input plus a decoded suffix, the other from
 * a settings value plus the build serial.
 */
package app.util;

import app.core.StringDecoder;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public class DeviceUtil {


    public static String saltedHash(String src) {

        // A decoded suffix is appended before hashing, so the result differs from shortHash of the
        // bare input whenever that suffix is non-empty.
        return shortHash(src + StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public static String getDeviceId(Context context) {

        String androidId = Settings.Secure.getString(
                context.getContentResolver(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Joins the secure-settings value read under a decoded name with Build.SERIAL; string
        // concatenation turns a null lookup into the text null rather than failing.
        return md5(androidId + Build.SERIAL);
    }

    public static String md5(String s) {
        try {

            MessageDigest digest = MessageDigest
                    .getInstance(StringDecoder.decode(new byte[]{}, new byte[]{}));
            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {

                // Masking with 0xFF turns a signed byte such as -1 into 255, so toHexString gives
                // "ff" rather than "ffffffff".
                int decr = bytes[i] & 0xFF;

                String tmp = Integer.toHexString(decr);
                // A byte value below 16, such as 10, gives the single character "a", so a 0 is
                // prepended to keep exactly two characters per byte.
                if (tmp.length() < 2) {
                    sb.append(0);
                }
                sb.append(tmp);
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the digest lookup or hashing throws; the input comes back unhashed.
        return s;
    }

    public static String shortHash(String input) {

        String hash = md5(input);
        // Keeps characters 8 through 23 of the hex string, sixteen in all; substring throws if md5
        // returned fewer than 24 characters.
        return hash.substring(8, 24);
    }
}
