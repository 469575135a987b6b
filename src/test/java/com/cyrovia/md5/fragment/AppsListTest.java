package com.cyrovia.md5.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.main.core.event.apps.ReadyEvent;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.adapter.GameAdapter;
import com.pellarex.baselib.base.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppsListTest {
    private static final byte[] APK = "PK-not-really-an-apk".getBytes();
    private HttpServer server;
    private String url;
    private Host host;

    /** A screen of the app's base class that shows the list (the lists have no screen of their own). */
    public static class Host extends BaseActivity {
        @Override public int getLayoutId() { return R.layout.home_footer; }
        @Override public void initView() { }
        @Override public void handleIntent(Intent intent) { }
        @Override public void initListener() { }
        @Override public void initData() { }
    }

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        InstalledApp.install();
        host = Robolectric.buildActivity(Host.class).setup().get();
        // the saved apps config: an array of entries, every field under the hidden key
        JSONObject config = new JSONObject().put("", new JSONArray().put(new JSONObject().put("", url)));
        host.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", config.toString()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        RxJavaPlugins.reset();
    }

    @Test
    public void gameListDownloadsTheChosenApp() throws Exception {
        AppsFragment apps = new AppsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, apps).commitNow();
        EventBus.getDefault().post(new ReadyEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, apps.gridAdapter.getHeaderLayoutCount());
        RecyclerView header = apps.listView.getLayoutManager().findViewByPosition(0).findViewById(R.id.recyclerView);
        GameAdapter games = (GameAdapter) header.getAdapter();
        assertEquals(url, games.getItem(0).optString(""));
        assertEquals(0, games.getItemViewType(0)); // an entry with the hidden field: a download
        header.getLayoutManager().findViewByPosition(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "" + Math.abs(url.hashCode()));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        Apps2Fragment apps2 = new Apps2Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, apps2).commitNow();
        assertEquals(url, ((GameAdapter) apps2.listView.getAdapter()).getItem(0).optString(""));

        // a saved config without the list: the second page lists nothing
        host.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", "{}").commit();
        Apps2Fragment empty = new Apps2Fragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, empty).commitNow();
        assertEquals(0, empty.listView.getAdapter().getItemCount());
    }
}
