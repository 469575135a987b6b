package com.cyrovia.md5.app.see_get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrovia.md0.R;
import com.cyrovia.md5.TestMedia;
import com.cyrovia.md5.app.see_get.root.RootScanFragment;
import com.cyrovia.md5.app.see_get.root.RootSeeFragment;
import com.cyrovia.md5.fragment.ScanVideoFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private <F extends Fragment> F shown(F frag) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return frag;
    }

    @Test
    public void cacheScansListNothingUnderTheHiddenPathsAndCommand() {
        // the first tab of the scan screen (ScanVideoFragment from Android 11 on, LowScanFragment before)
        ScanVideoFragment scan = shown(new ScanVideoFragment());
        assertTrue(scan.sections.isEmpty()); // the listing command is an empty array: nothing is read
        assertFalse(scan.refreshLayout.isRefreshing());
        assertEquals(View.VISIBLE, scan.bannerContainer.getVisibility());
        LowScanFragment low = shown(new LowScanFragment());
        assertTrue(low.sections.isEmpty());
        assertFalse(low.refreshLayout.isRefreshing());
        RootScanFragment root = shown(new RootScanFragment());
        assertTrue(root.videos.isEmpty()); // its folder is hidden
        assertFalse(root.refreshLayout.isRefreshing());
    }

    @Test
    public void rootTabWalksTheFolderItIsGivenButTakesNoFile() throws Exception {
        // an app's cache folder with a real video of more than 500 KB, written today
        File cache = tmp.newFolder("com.example.player", "cache");
        File video = TestMedia.make(cache, "v01", "-f", "lavfi", "-i", "testsrc2=duration=2:size=640x480:rate=25",
                "-c:v", "mpeg4", "-q:v", "1", "-f", "mp4");
        assertTrue(video.length() > 500 * 1024);
        // as RootScanActivity's pager makes a tab: folder, then tab title, under the same hidden key
        RootSeeFragment see = shown(RootSeeFragment.newInstance("", cache.getParent()));
        assertEquals(cache.getParent(), see.rootPath); // the title, put last, is the folder read
        assertTrue(see.videoFiles.isEmpty()); // every name ends with the hidden suffix ""
        assertFalse(see.refreshLayout.isRefreshing());
        TextView hint = see.getView().findViewById(R.id.hintTv);
        assertEquals(cache.getParent(), hint.getText().toString()); // the hint names the folder
    }
}
