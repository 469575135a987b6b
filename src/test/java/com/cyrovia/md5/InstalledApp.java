package com.cyrovia.md5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

/**
 * The app as a device installs and starts it: signed, with a version name (Robolectric's package has
 * neither), in a fresh process (no static state left by an earlier test class).
 */
public final class InstalledApp {
    public static final String VERSION = "1.0";

    public static void install() {
        APP.isHuawei = false;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{48, 1, 2, 3})};
        info.versionName = VERSION;
    }
}
