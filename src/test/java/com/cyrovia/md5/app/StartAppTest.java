package com.cyrovia.md5.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.base.common.activity.ActivityStack;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.PlaceholderFragment;
import com.cyrovia.md5.ScanVideoActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.dashboard.DashboardFragment;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.hunj.HunjMainFrag;
import com.cyrovia.md5.app.live.LiveMainFragment;
import com.cyrovia.md5.app.live.LiveRoomFragment;
import com.cyrovia.md5.app.live.LiveRsFragment;
import com.cyrovia.md5.app.m3u8.M3U8Activity;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;
import com.cyrovia.md5.app.m3u8.live.LiveDownActivity;
import com.cyrovia.md5.app.see_get.root.RootScanActivity;
import com.cyrovia.md5.app.video.SimpleVideoActivity;
import com.cyrovia.md5.app.videoeditor.DemoInfo;
import com.cyrovia.md5.app.videoeditor.VideoEditorFrameActivity;
import com.cyrovia.md5.fragment.ParseLiveFragment;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;
import com.pellarex.baselib.utils.SPUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher chain, the home screen and the pages FrameActivity hosts. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        InstalledApp.install();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler); // APP.init installs Bugly's
    }

    private static AlertDialog privacyDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void launcherAsksForConsentThenSplashStopsAtTheHiddenProxyProperty() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity declined = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        privacyDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertFalse((Boolean) SPUtil.get("", false));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) SPUtil.get("", false)); // consent kept under the hidden key
        assertTrue(welcome.isFinishing());
        Intent splash = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        // once consent is kept the launcher goes straight on
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());

        // the splash first asks for the proxy host/port system properties, whose names are hidden: ""
        IllegalArgumentException stop = assertThrows(IllegalArgumentException.class,
                () -> Robolectric.buildActivity(SplashActivity.class, splash).setup());
        assertEquals("key can't be empty", stop.getMessage());
    }

    @Test
    public void screensWithANativeLayoutStopAtTheMissingLibrary() {
        assertThrows(LinkageError.class, () -> Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup());
        // on a device the crash ends the process; here the half-made screen would stay on the stack
        ActivityStack.getInstance().onActivityDestroyed(ActivityStack.getInstance().findActivity(HomeActivity.class));
        FrameActivity host = frame(null);
        assertThrows(LinkageError.class, () -> host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, new HomeFragment()).commitNow());
        // the discover tab's entries are a hidden (empty) array; it then needs HomeActivity as host
        DashboardFragment discover = new DashboardFragment();
        assertThrows(ClassCastException.class, () -> frame(discover));
        assertTrue(discover.discoverAdapter.getData().isEmpty());
        for (Class<?> screen : Arrays.asList(M3U8Activity.class, LiveDownActivity.class, ScanVideoActivity.class, RootScanActivity.class)) {
            assertThrows(LinkageError.class, () -> Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class)).setup());
        }
    }

    private static FrameActivity frame(Fragment page) {
        // the bundle the home entries and the live pages build: title and type both under "" (type "")
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class).putExtra("", "");
        FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, intent).setup().get();
        assertTrue(frame.isFinishing()); // the signature check in force, after the page was chosen
        if (page != null) {
            frame.getSupportFragmentManager().beginTransaction().replace(R.id.frame, page).commitNow();
        }
        return frame;
    }

    private static Intent clicked(FrameActivity frame, Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(frame).getNextStartedActivity();
    }

    @Test
    public void frameActivityHostsNoPageForTheHiddenTypeAndTheHubPagesOpenTheirScreens() {
        // "".hashCode() is 0, which is none of the page types
        assertNull(frame(null).getSupportFragmentManager().findFragmentById(R.id.frame));

        HunjMainFrag hunj = new HunjMainFrag();
        FrameActivity host = frame(hunj);
        Intent split = clicked(host, hunj, R.id.seeCv);
        assertEquals(VideoEditorFrameActivity.class.getName(), split.getComponent().getClassName());
        assertEquals(R.string.same_split, ((DemoInfo) split.getSerializableExtra("")).mTextId);

        LiveMainFragment live = new LiveMainFragment();
        host = frame(live);
        Intent page = clicked(host, live, R.id.parseCv);
        assertEquals(FrameActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("", page.getStringExtra(""));
        assertEquals(3, (int) (Integer) SPUtil.get("", -1)); // the chosen play mode, kept under ""
    }

    @Test
    public void liveRoomHandsTheLinkToTheSniffer() {
        LiveRoomFragment room = new LiveRoomFragment();
        frame(room);
        ((EditText) room.getView().findViewById(R.id.linkEt)).setText("http://127.0.0.1:9/room/7");
        room.getView().findViewById(R.id.liveBtn).performClick();
        // the sniffing dialog sizes itself from the window service, whose name is hidden: ""
        assertThrows(NullPointerException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        ParseLiveFragment parse = (ParseLiveFragment) room.getChildFragmentManager().getFragments().get(0);
        assertEquals("http://127.0.0.1:9/room/7", parse.getArguments().getString(""));
    }

    @Test
    public void liveResultPlaysTheChosenSourceInTheKeptPlayMode() {
        LiveMainFragment main = new LiveMainFragment();
        clicked(frame(main), main, R.id.seeCv); // play mode 2: open in the player

        ParseLiveEvent event = new ParseLiveEvent("http://127.0.0.1:9/room/7", "room");
        event.flvList = Arrays.asList(new SimpleEntity("hd", "http://127.0.0.1:9/hd.flv"), new SimpleEntity("sd", "http://127.0.0.1:9/sd.flv"));
        LiveRsFragment rs = LiveRsFragment.newInstance(event);
        FrameActivity host = frame(rs);
        RadioGroup sources = rs.getView().findViewById(R.id.radioGroup);
        assertEquals(2, sources.getChildCount());
        assertEquals(android.view.View.GONE, rs.getView().findViewById(R.id.m3u8Rb).getVisibility());
        sources.check(1);
        rs.getView().findViewById(R.id.liveBtn).performClick();
        AlertDialog quota = (AlertDialog) ShadowDialog.getLatestDialog();
        quota.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the stored reward count shares the hidden key with the play mode (2 > 0): the player opens
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/sd.flv", player.getDataString());
        assertEquals("sd", player.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(1, (int) (Integer) SPUtil.get("", -1)); // one reward used up: mode 1 from now on

        rs.getView().findViewById(R.id.liveBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent down = shadowOf(host).getNextStartedActivity();
        assertEquals(LiveDownActivity.class.getName(), down.getComponent().getClassName());
        assertEquals("sd", down.getStringExtra("")); // link and title under "": the title is left

        // mode and reward count are one value: at 0 neither mode 1 nor 2 is set, so nothing opens
        assertEquals(0, (int) (Integer) SPUtil.get("", -1));
        int shown = ShadowDialog.getShownDialogs().size();
        rs.getView().findViewById(R.id.liveBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void liveResultWithOnlyM3u8SourcesOffersNoFlvChoice() {
        ParseLiveEvent event = new ParseLiveEvent("http://127.0.0.1:9/room/7", "room");
        event.flvList = Collections.emptyList();
        event.m3u8List = Arrays.asList(new SimpleEntity("hd", "http://127.0.0.1:9/hd.m3u8"));
        LiveRsFragment rs = LiveRsFragment.newInstance(event);
        frame(rs);
        rs.getView().findViewById(R.id.m3u8Rb).performClick();
        assertEquals(1, ((RadioGroup) rs.getView().findViewById(R.id.radioGroup)).getChildCount());
        // the empty flv list can't be chosen back
        assertEquals(android.view.View.GONE, rs.getView().findViewById(R.id.flvRb).getVisibility());
    }

    @Test
    public void myDownloadsListsTheHiddenFolder() {
        MyDownActivity activity = Robolectric.buildActivity(MyDownActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PlaceholderFragment list = (PlaceholderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // folder and engine type are both "" (the folder resolves to the file system root, where the
        // hidden sub-folder name finds nothing)
        assertEquals("", list.dirPath);
        assertTrue(list.videoFiles.isEmpty());
        assertEquals(1, list.videoAdapter.getItemCount()); // the empty view
        assertFalse(list.refreshLayout.isRefreshing());
    }
}
