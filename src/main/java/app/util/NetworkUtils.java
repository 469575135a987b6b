/*
 * Reports connectivity from the ConnectivityManager's active network, looked up by a decoded
 * service name. Only isNetworkAvailable uses the application context and guards against a null
 * manager. The other methods call the manager directly and check the network type and, in two
 * cases, its connected state.
 */
package app.util;

import app.core.StringDecoder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * 当前是否有网络连接
     *
     * @param context 上下文
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context) {
        // The application context avoids holding an Activity while looking up the service.
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network gives false. isAvailable reports that a connection is possible, not
        // that one is established.
        return info != null && info.isAvailable();

    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // Checks only that the active network is Wi-Fi, not whether it is connected.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * is wifi network connected
     *
     * @return true if connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivity = getConnectivityManager(context);
        NetworkInfo info = connectivity.getActiveNetworkInfo();

        // Requires an active network that is of type Wi-Fi and connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * is mobile network connected
     *
     * @return true if connected
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivity = getConnectivityManager(context);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Same test as isWifiConnected, but for the mobile type.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
    }
}
