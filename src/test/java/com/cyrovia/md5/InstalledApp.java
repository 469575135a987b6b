package com.cyrovia.md5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import androidx.fragment.app.Fragment;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.FrameActivity;

import org.robolectric.Robolectric;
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

    /** Shows the page in FrameActivity, the screen that hosts the app's pages. */
    public static <F extends Fragment> F hosted(F page) {
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, new Intent().putExtra("", "")).setup().get();
        frame.getSupportFragmentManager().beginTransaction().replace(R.id.frame, page).commitNow();
        return page;
    }
}
