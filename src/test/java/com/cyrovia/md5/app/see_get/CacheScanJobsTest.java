package com.cyrovia.md5.app.see_get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.MainLooper;
import com.cyrovia.md5.ScanVideoActivity;
import com.cyrovia.md5.TestMedia;
import com.cyrovia.md5.app.vcache.AppListActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CacheScanJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void cacheFolderScanLeavesOutEveryFileByTheHiddenSuffix() throws Exception {
        File cache = tmp.newFolder("cache");
        // over 500 kB and new: what the scan looks for
        File fresh = TestMedia.make(cache, "v1.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-pix_fmt", "yuv420p");
        try (RandomAccessFile f = new RandomAccessFile(fresh, "rw")) {
            f.setLength(600_000);
        }
        // path and tab title go under one key: the second (the folder) is what the page scans
        LowSeeFragment page = InstalledApp.hosted(LowSeeFragment.newInstance("tab", cache.getPath()));
        assertEquals(cache.getPath(), page.searchPath);
        MainLooper.waitFor(() -> !page.refreshLayout.isRefreshing());
        // every name "ends with" the hidden excluded suffix "", so nothing is kept
        assertTrue(page.videoFiles.isEmpty());
        assertEquals(1, page.adapter.getItemCount()); // the empty view
        page.clearFiles();
        assertTrue(fresh.exists());
    }

    private static void install(String name, int flags) {
        PackageInfo app = new PackageInfo();
        app.packageName = name;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = name;
        app.applicationInfo.nonLocalizedLabel = name.substring(12);
        app.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void appListShowsUserAppsAndStopsAtTheFirstChoice() throws Exception {
        install("org.example.clips", 0);
        install("org.example.system", ApplicationInfo.FLAG_SYSTEM);

        // as the home entry starts it: the source extra is "" and no apps are saved yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class).putExtra("", "");
        TestScheduler io = new TestScheduler(); // the app list loads when the test lets it
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        assertNull(shadowOf(list).getNextStartedActivity());
        list.searchEdit.setText("clip"); // typed before the list has loaded
        io.triggerActions();
        MainLooper.waitFor(() -> list.appAdapter != null);
        assertTrue(list.appInfos.stream().anyMatch(a -> a.packageName.equals("org.example.clips")));
        assertFalse(list.appInfos.stream().anyMatch(a -> a.packageName.equals("org.example.system")));

        list.searchEdit.setText("clip");
        assertEquals(1, list.appAdapter.getData().size());
        RecyclerView rv = list.listView;
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        View add = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.downBtn);
        // the saved list is read with a hidden default "", which Gson reads as no list at all
        assertNull(list.appAdapter.getSelectedEntities());
        assertThrows(NullPointerException.class, add::performClick);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(ScanVideoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
