package com.cyrovia.md5.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.main.core.model.event.KamiEvent;
import app.util2.SettingsStore;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseKeyFragTest {
    private AppCompatActivity host;
    private ParseKeyFrag frag;
    private Disposable retry;

    public static class KeyListener {
        public KamiEvent event;

        @Subscribe
        public void onKey(KamiEvent event) {
            this.event = event;
        }
    }

    @Before
    public void setUp() {
        InstalledApp.install();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // as BuyVipActivity opens it for a short order number
        frag = ParseKeyFrag.newInstance(String.format(SettingsStore.getConfigOrDefault("", ""), "20240101"));
        frag.show(host.getSupportFragmentManager(), "");
        // onResume sizes the dialog from the window service, whose name is hidden
        assertThrows(NullPointerException.class, () -> shadowOf(Looper.getMainLooper()).idle());

        WebView web = frag.webView;
        assertEquals(web, ((LinearLayout) frag.getView().findViewById(R.id.webLl)).getChildAt(0));
        assertEquals("", frag.url);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface(""));
        shadowOf(web).getWebViewClient().onPageFinished(web, frag.url);
        retry = frag.disposable; // reads the page source every 300 ms
        assertFalse(retry.isDisposed());
    }

    @Test
    public void pageSourceMatchesTheHiddenFailureMarker() {
        KeyListener listener = new KeyListener();
        EventBus.getDefault().register(listener);
        frag.new InJavaScriptLocalObj().showSource("<html><body><p>KEY-1234567890ABC</p></body></html>");
        EventBus.getDefault().unregister(listener);
        // every text contains the hidden marker "": reported as "no key found"
        assertFalse(listener.event.success);
        assertNull(listener.event.value);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(retry.isDisposed());
        assertNull(host.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void closeStopsRetrying() {
        frag.getView().findViewById(R.id.closeIv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(retry.isDisposed());
        assertNull(frag.disposable);
        assertNull(host.getSupportFragmentManager().findFragmentByTag(""));
    }
}
