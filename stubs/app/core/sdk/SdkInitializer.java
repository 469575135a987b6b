package app.core.sdk;

import android.content.Context;

/**
 * Stand-in for the outside SDK that APP initialises beside the video cache (not available):
 * it only keeps the context and the debug flag that APP sets.
 */
public class SdkInitializer {
    private static SdkInitializer instance;
    private final Context context;
    private boolean debug;

    public SdkInitializer(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
    }

    public static SdkInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new SdkInitializer(context);
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
