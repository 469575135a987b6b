package app.platform.sdk;

import android.content.Context;

/**
 * Stand-in for the outside platform SDK that APP.init() starts (not available): init only
 * keeps the application context.
 */
public class AppSdk {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
