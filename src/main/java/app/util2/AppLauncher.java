/*
 * Checks whether one fixed package is installed and starts activities from intent URIs, one of
 * which is built by putting a package name into a constant template.
 */
package app.util2;

import app.core.StringDecoder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.net.URISyntaxException;

public class AppLauncher {

    public static final String packageName = StringDecoder.decode(new byte[] {}, new byte[] {});

    public static final String uriTemplate;

    static {
        uriTemplate = StringDecoder.decode(new byte[] {}, new byte[] {});
    }

    public static boolean isAppInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, which is caught
            // so the method falls through to false.
            if (packageManager.getPackageInfo(packageName, 0) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean launchFromTemplate(Activity activity, String packageName) {
        // The parameter hides the static packageName, and replace substitutes every occurrence of
        // the placeholder.
        return startIntentUri(activity, uriTemplate.replace(StringDecoder.decode(new byte[] {}, new byte[] {}), packageName));
    }

    public static boolean startIntentUri(Activity activity, String uri) {
        try {
            // A bad URI or no matching activity gives false; any other exception reaches the
            // caller.
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
