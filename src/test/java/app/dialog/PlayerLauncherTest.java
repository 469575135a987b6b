package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.player.engine.source.hls.PlayerSession;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.m3u8.HttpDownActivity;
import com.cyrovia.md5.app.m3u8.M3U8Activity;
import com.cyrovia.md5.app.video.VideoActivity;
import com.cyrovia.player.PlayerActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerLauncherTest {
    private static final String LINK = "http://127.0.0.1:9/v/index.m3u8";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    private static String clickAndNextScreen(VideoActivity player, int id) {
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(player).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void launcherSendsLinksToTheM3u8ScreenAndAnEmptyLinkToTheHttpDownloader() {
        VideoActivity host = Robolectric.buildActivity(VideoActivity.class).setup().get();
        // the player app is looked up under a hidden package name: not installed
        new PlayerLauncher(host).openUrl(LINK, "clip");
        Intent m3u8 = shadowOf(host).getNextStartedActivity();
        assertEquals(M3U8Activity.class.getName(), m3u8.getComponent().getClassName());
        assertEquals(LINK, m3u8.getStringExtra("")); // title, then link, under the one hidden key

        new PlayerLauncher(host).openUrl("", "clip"); // not "link-like": the HTTP downloader
        assertEquals(HttpDownActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        new PlayerLauncher(host).showVipDialog(host, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuyVipActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerRetriesTheSecondAddressAndHandsItsButtonsToTheScreen() throws Exception {
        File video = TestMedia.make(tmp.getRoot(), "clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-pix_fmt", "yuv420p");
        // no data: the first of the addresses is played; it is empty, which fails at once
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putStringArrayListExtra(PlayerActivity.EXTRA_URLS, new ArrayList<>(Arrays.asList("", video.getPath())))
                .putExtra(Intent.EXTRA_TITLE, "clip");
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity player = controller.get();
        assertEquals(video.getPath(), player.videoPlayer.getUrl()); // switched to the second address
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // ...and retried it
        assertNotNull(PlayerSession.current);
        assertEquals(1, player.getPreferences(0).getInt("", 0)); // launches counted under ""

        assertEquals(M3U8Activity.class.getName(), clickAndNextScreen(player, R.id.downBtn));
        assertEquals(Intent.ACTION_CHOOSER, clickAndNextScreen(player, R.id.shareBtn));
        assertNull(clickAndNextScreen(player, R.id.castBtn)); // the connectivity service name is hidden
        player.findViewById(R.id.copyIv).performClick(); // copying is for long-term VIPs
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.pause().stop().destroy();
        assertNull(PlayerSession.current); // the player is released
    }
}
