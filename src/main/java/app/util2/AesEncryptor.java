/*
 * Encrypts a string with a javax.crypto cipher whose key, algorithm and charset are constant text,
 * returning the ciphertext as Base64.
 */
package app.util2;

import app.core.StringDecoder;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    public static String encrypt(String s) {
        try {
            SecretKeySpec key = new SecretKeySpec(StringDecoder.decode(new byte[] {}, new byte[] {}).getBytes(StringDecoder.decode(new byte[] {}, new byte[] {})), StringDecoder.decode(new byte[] {}, new byte[] {}));
            Cipher cipher = Cipher.getInstance(StringDecoder.decode(new byte[] {}, new byte[] {}));
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(s.getBytes(StringDecoder.decode(new byte[] {}, new byte[] {})));
            // NO_WRAP keeps the Base64 on a single line.
            return new String(Base64.encode(encrypted, Base64.NO_WRAP)).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
