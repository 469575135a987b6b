package com.cyrovia.md5.app.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dlna.core.entity.MediaInfo;
import app.dlna.core.manager.DeviceManager;
import app.dlna.core.manager.PlayerManager;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DLNAActivityTest {

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    /** The device list asks getSystemService("" hidden) for the connectivity service: it is null. */
    private static void assertStopsAtTheWifiCheck(Runnable step) {
        NullPointerException stop = assertThrows(NullPointerException.class, step::run);
        assertEquals("isWifiAvailable", stop.getStackTrace()[0].getMethodName());
        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(e -> e.getClassName().equals(DeviceFragment.class.getName())));
    }

    @Test
    public void castingScreenFindsNoTvAndStopsAtTheWifiCheck() {
        ActivityController<DLNAActivity> controller = Robolectric.buildActivity(DLNAActivity.class).create();
        assertTrue(controller.get().isFinishing()); // the signature check in force, after the screen was set up
        // the UPnP search the screen started finds no renderer
        assertTrue(DeviceManager.getInstance().getDevices().isEmpty());
        assertNull(DeviceManager.getInstance().getSelectedDevice());
        assertStopsAtTheWifiCheck(controller::start);
    }

    @Test
    public void aLinkCastFromThePlayerHasNoTvToGoTo() {
        AppCompatActivity player = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // as VideoActivity/HomeActivity do on a CastEvent
        PlayerManager.getInstance().setMediaInfo(new MediaInfo("clip", "", "clip", 0, "", "", "http://127.0.0.1/clip.mp4"));
        MediaPlayActivity.startSelf(player);
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, started).create();
        MediaPlayActivity control = controller.get();
        assertEquals("clip", ((TextView) control.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("http://127.0.0.1/clip.mp4", ((TextView) control.findViewById(R.id.pathTv)).getText().toString());
        assertFalse(PlayerManager.getInstance().play());
        assertEquals(control.getString(R.string.dlna_no_device), ShadowToast.getTextOfLatestToast());
        // with no device it offers the device list, which stops like the cast screen's
        assertStopsAtTheWifiCheck(controller::start);
    }
}
