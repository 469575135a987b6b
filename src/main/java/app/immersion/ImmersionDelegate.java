package app.immersion;

import app.immersion.a_2;
import app.immersion.c_2;
import app.immersion.h_2;
import app.immersion.l;
import app.immersion.m;
import app.immersion.n;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.BarHide;

public class ImmersionDelegate implements Runnable {

    public h_2 barDelegate;

    public int cachedState = 0;

    public n listener;

    public c_2 barConfig;

    public int navigationHeight;

    public ImmersionDelegate(Object object) {
        if (object instanceof Activity) {
            if (barDelegate == null) {
                barDelegate = new h_2((Activity) object);
                cachedState = h_2.x((Activity) object);
            }
        } else if (object instanceof Fragment) {
            if (barDelegate == null) {
                if (object instanceof DialogFragment) {
                    barDelegate = new h_2((DialogFragment) object);
                } else {
                    barDelegate = new h_2((Fragment) object);
                }
                cachedState = h_2.z((Fragment) object);
            }
        } else if (object instanceof android.app.Fragment) {
            if (barDelegate == null) {
                if (object instanceof android.app.DialogFragment) {
                    barDelegate = new h_2((android.app.DialogFragment) object);
                } else {
                    barDelegate = new h_2((android.app.Fragment) object);
                }
                cachedState = h_2.y((android.app.Fragment) object);
            }
        }
    }

    public h_2 getBarDelegate() {
        return barDelegate;
    }

    public final void processConfig(Configuration configuration) {
        if (barDelegate == null || !barDelegate.F() || Build.VERSION.SDK_INT < 19) {
            return;
        }
        listener = barDelegate.q().s0;
        if (listener != null) {
            final Activity activity = barDelegate.p();
            if (barConfig == null) {
                barConfig = new c_2();
            }
            barConfig.i(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90) {
                barConfig.b(true);
                barConfig.c(false);
            } else if (rotation == Surface.ROTATION_270) {
                barConfig.b(false);
                barConfig.c(true);
            } else {
                barConfig.b(false);
                barConfig.c(false);
            }
            // The listener is notified from run() once the decor view has been laid out
            activity.getWindow().getDecorView().post(this);
        }
    }

    public final void checkState() {
        int state = h_2.x(barDelegate.p());
        if (cachedState != state) {
            barDelegate.k();
            cachedState = state;
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        processConfig(configuration);
    }

    public void onConfigurationApplied(Configuration configuration) {
        if (barDelegate != null) {
            if (!m.i() && Build.VERSION.SDK_INT != 19) {
                checkState();
            } else {
                if (barDelegate.F() && !barDelegate.H()) {
                    if (barDelegate.q().n0) {
                        hideBar();
                    } else {
                        checkState();
                    }
                } else {
                    checkState();
                }
            }
            processConfig(configuration);
        }
    }

    public void onDestroy() {
        barConfig = null;
        if (barDelegate != null) {
            barDelegate.f();
            barDelegate = null;
        }
    }

    public final void hideBar() {
        if (barDelegate != null) {
            barDelegate.B();
        }
    }

    public void onResume() {
        if (barDelegate != null) {
            if (!barDelegate.H() && barDelegate.F()) {
                if (m.i() && barDelegate.q().o0) {
                    hideBar();
                } else if (barDelegate.q().h != BarHide.FLAG_SHOW_BAR) {
                    barDelegate.M();
                }
            }
        }
    }

    @Override
    public void run() {
        if (barDelegate != null && barDelegate.p() != null) {
            Activity activity = barDelegate.p();
            a_2 statusBarConfig = new a_2(activity);
            barConfig.j(statusBarConfig.i());
            barConfig.d(statusBarConfig.k());
            barConfig.e(statusBarConfig.d());
            barConfig.f(statusBarConfig.f());
            barConfig.a(statusBarConfig.a());
            boolean hasNotchScreen = l.k(activity);
            barConfig.h(hasNotchScreen);
            // The notch height is only looked up once
            if (hasNotchScreen && navigationHeight == 0) {
                navigationHeight = l.d(activity);
                barConfig.g(navigationHeight);
            }
            listener.a(barConfig);
        }
    }
}
