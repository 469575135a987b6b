/*
 * Reads the device's hardware (MAC) address, choosing a source by Android API level. getMacAddress
 * is the entry point: below 23 it asks WifiManager, on 23 it reads the first line of a file, and
 * from 24 it walks the network interfaces. Each reader returns null instead of throwing, and
 * getMacAddress also rejects results that match a decoded reference pattern.
 */
package app.util2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.core.StringDecoder;

public class MacAddressUtil {

    //获取mac地址
    public static String readInterfaceMac() {
        try {
            // getNetworkInterfaces can throw SocketException, which the catch below turns into a
            // null result.
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface whose name matches the decoded name, ignoring case, is read;
                // the first match always returns, so later interfaces are never checked.
                if (!nif.getName().equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // A matching interface without a hardware address ends the search with null rather
                // than trying other interfaces.
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), b));
                }

                if (res1.length() > 0) {
                    // Drops the last character left by the final format call; an empty byte array
                    // skips this and yields an empty string.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMacAddress(Context context) {
        try {
            String mac = null;
            if (Build.VERSION.SDK_INT < 23) {
                mac = readWifiMac(context);
            } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
                mac = readMacFromFile();
            } else if (Build.VERSION.SDK_INT >= 24) {
                mac = readInterfaceMac();
            }

            // After every match of the decoded regex is removed, a result equal to the decoded
            // reference string counts as unusable and gives null, the same as no result.
            if (mac == null || mac.replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                    .equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return null;
            }

            return mac;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String readMacFromFile() {
        String str = null;
        try {
            // Only the first line is read; a missing file or an empty one leaves str null.
            str = new BufferedReader(new FileReader(new File(StringDecoder.decode(new byte[]{}, new byte[]{})))).readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return str;
    }

    public static String readWifiMac(Context context) {
        if (context == null) return null;

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (wifi == null) return null;

        WifiInfo info = null;
        try {
            // Exceptions from getConnectionInfo are swallowed, leaving info null so the next check
            // returns null.
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
        }

        if (info == null) {
            return null;
        }

        String mac = info.getMacAddress();
        if (!TextUtils.isEmpty(mac)) {
            // Locale.ENGLISH keeps the upper-casing independent of the device's default locale.
            mac = mac.toUpperCase(Locale.ENGLISH);
        }

        return mac;
    }
}
