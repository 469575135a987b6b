package com.cyrovia.md5.app.m3u8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.m3u8.M3u8Helper;

import com.android.approval.file_choose.FileChooserActivity;
import com.android.approval.file_choose.FileChooserConfig;
import com.android.approval.file_choose.FolderChooserActivity;
import com.arialyy.aria.core.download.M3U8Entity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;
import com.pellarex.baselib.base.BaseActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalM3u8FragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File playlist;
    private List<File> segments;

    /** The M3U8 screen's pages live in a BaseActivity (it shows their loading dialog). */
    public static class Host extends BaseActivity {
        @Override public void initView() { }
        @Override public void handleIntent(Intent intent) { }
        @Override public void initListener() { }
        @Override public void initData() { }
        @Override public int getLayoutId() { return R.layout.activity_list; }
    }

    @Before
    public void setUp() throws Exception {
        InstalledApp.install();
        // a real HLS stream: a playlist and its .ts segments
        playlist = TestMedia.make(tmp.getRoot(), "list.m3u8", "-f", "lavfi",
                "-i", "testsrc=duration=2:size=64x64:rate=10", "-c:v", "mpeg2video", "-f", "hls", "-hls_time", "1",
                "-hls_list_size", "0", "-hls_segment_filename", new File(tmp.getRoot(), "seg%d.ts").getPath());
        segments = Arrays.asList(new File(tmp.getRoot(), "seg0.ts"), new File(tmp.getRoot(), "seg1.ts"));
        assertTrue(segments.get(1).length() > 0);
    }

    @Test
    public void mergingAPickedPlaylistStopsAtItsFirstTagLine() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LocalM3u8Fragment fragment = LocalM3u8Fragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.mRootView.findViewById(R.id.sltBtn).performClick();
        Intent picker = shadowOf(host).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), picker.getComponent().getClassName());
        FileChooserConfig config = (FileChooserConfig) picker.getSerializableExtra(FileChooserActivity.EXTRA_CONFIG);
        assertEquals(FileChooserConfig.Mode.Open, config.mode);

        fragment.onActivityResult(fragment.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(FolderChooserActivity.EXTRA_PATH, playlist.getPath()));
        assertEquals(playlist.getPath(), ((TextView) fragment.mRootView.findViewById(R.id.pathEt)).getText().toString());
        assertEquals(View.GONE, fragment.mRootView.findViewById(R.id.sltBtn).getVisibility());
        assertEquals(View.VISIBLE, fragment.mRootView.findViewById(R.id.downBtn).getVisibility());

        byte[] first = Files.readAllBytes(segments.get(0).toPath());
        fragment.mRootView.findViewById(R.id.downBtn).performClick();
        // every playlist line "starts with" the hidden tag marker, and the hidden key pattern has no group 1
        for (int i = 0; i < 200 && ShadowLog.getLogs().stream().noneMatch(l -> "No group 1".equals(l.msg)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "No group 1".equals(l.msg)));
        assertArrayEquals(first, Files.readAllBytes(segments.get(0).toPath())); // nothing merged or deleted
        assertTrue(segments.get(1).exists());
    }

    @Test
    public void ariaMergeHandlerStopsWhereItWritesTheListFile() throws Exception {
        // a segment disguised behind a PNG signature: stripping it needs the hidden file mode, so it stays
        File disguised = segments.get(1);
        byte[] ts = Files.readAllBytes(disguised.toPath());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a};
        byte[] both = Arrays.copyOf(png, png.length + ts.length);
        System.arraycopy(ts, 0, both, png.length, ts.length);
        Files.write(disguised.toPath(), both);
        M3U8Entity entity = new M3U8Entity();

        List<String> paths = Arrays.asList(disguised.getPath(), segments.get(0).getPath());
        // the list file's hidden name makes it the cache dir itself: deleted as "an old list" and made
        // again by getExternalCacheDir(), over and over
        assertThrows(StackOverflowError.class, () -> new M3u8Helper.TsMerger().merge(entity, paths));
        assertArrayEquals(both, Files.readAllBytes(disguised.toPath()));
    }
}
