package com.cyrovia.md5.app.md5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.core.StringDecoder;

import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserConfig;
import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.TestMedia;
import com.pellarex.baselib.utils.SPUtil;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Md5ActivityTest {
    /** The code's hidden extra/preference key, in the code's own hidden form. */
    private static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        InstalledApp.install();
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    static String md5(File f) throws Exception {
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))).toString(16);
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing the text (the layout's android:onClick buttons have no id). */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private File file(String name, int size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + 1);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] padded(byte[] data) {
        return Arrays.copyOf(data, data.length + 8);
    }

    @Test
    public void oneChosenFile() throws Exception {
        Md5Activity md5 = Robolectric.buildActivity(Md5Activity.class).setup().get();
        assertTrue(md5.isFinishing());
        click(md5, "Video");
        IntentForResult pick = shadowOf(md5).getNextStartedActivityForResult();
        assertEquals(162, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File video = file("clip.mp4", 64);
        byte[] before = bytes(video);
        shadowOf(md5).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent forwarded = shadowOf(md5).getNextStartedActivity();
        assertEquals(Md5RsActivity.class.getName(), forwarded.getComponent().getClassName());
        // request code and result code go under the same hidden key: the result code stays
        assertEquals(Activity.RESULT_OK, forwarded.getIntExtra(HIDDEN, 0));

        Md5RsActivity rs = Robolectric.buildActivity(Md5RsActivity.class, forwarded).setup().get();
        idle();
        assertTrue(rs.isFinishing());
        // read back as request code -1, which no branch takes: the chosen file is not shown
        assertNull(rs.filePath);
        assertEquals(View.GONE, rs.controlLayout.getVisibility());

        // the result screen's own picture button (onClick selectPic) takes the file
        click(rs, "Picture");
        IntentForResult pic = shadowOf(rs).getNextStartedActivityForResult();
        assertEquals(167, pic.requestCode);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(rs).receiveResult(pic.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        idle();
        assertEquals(video.getPath(), rs.pathText.getText().toString());
        assertEquals(View.VISIBLE, rs.findViewById(R.id.thumbGroup).getVisibility());
        assertEquals(View.GONE, rs.playBtn.getVisibility());
        assertEquals(View.VISIBLE, rs.controlLayout.getVisibility());
        // the digest's algorithm name is hidden: the MD5 comes back empty, a toast shows instead of it
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("", rs.srcMd5Text.getText().toString());
        // Copy takes the MD5 the screen shows, the new one after a change
        rs.showGetMd5("d41d8cd98f00b204e9800998ecf8427e");
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", rs.copyText);
        rs.showModifyMd5("0cc175b9c0f1b6a831c399e269772661");
        assertEquals("0cc175b9c0f1b6a831c399e269772661", rs.copyText);

        // modify: writable and long enough, but none of the three hidden name patterns matches
        rs.modifyMd5Btn.performClick();
        idle();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertArrayEquals(before, bytes(video));
    }

    @Test
    public void everyFileOfAChosenFolder() throws Exception {
        Md5Activity md5 = Robolectric.buildActivity(Md5Activity.class).setup().get();
        // the hint dialog's "show" flag shares its hidden key with the first-start flag that
        // initData already cleared: the folder chooser opens at once
        md5.findViewById(R.id.selectDirCv).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        IntentForResult choose = shadowOf(md5).getNextStartedActivityForResult();
        assertEquals(161, choose.requestCode);
        FolderChooserConfig config = (FolderChooserConfig) choose.intent.getSerializableExtra(FolderChooserActivity.EXTRA_CONFIG);
        assertTrue(config.rootPaths.isEmpty());
        assertFalse(config.showHidden);

        File dir = tmp.getRoot();
        File a = file("a.mp4", 40), b = file("b.mp3", 30);
        byte[] aBefore = bytes(a), bBefore = bytes(b);
        String aMd5 = md5(a);
        shadowOf(md5).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra(FolderChooserActivity.EXTRA_PATH, dir.getPath()));
        Intent forwarded = shadowOf(md5).getNextStartedActivity();
        assertEquals(dir.getPath(), FolderChooserActivity.obtainResult(forwarded).path);
        Md5RsActivity rs = Robolectric.buildActivity(Md5RsActivity.class, forwarded).setup().get();
        idle();
        // request code read as -1: the folder is not scanned, no batch dialog
        assertNull(ShadowDialog.getLatestDialog());

        // the scan the folder branch starts: the hidden name filter leaves no file, an error toast
        int toasts = ShadowToast.shownToastCount();
        rs.presenter.startScan(dir.getPath(), -1);
        idle();
        assertNull(rs.presenter.files);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // the batch dialog a found list leads to: confirming changes every file (plan 0, no MP4: padding)
        rs.showBatchDg(new File[]{a, b}, 0, "2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(padded(aBefore), bytes(a));
        assertArrayEquals(padded(bBefore), bytes(b));
        assertNotEquals(aMd5, md5(a));
        assertEquals(View.VISIBLE, rs.findViewById(R.id.batchCv).getVisibility());
        assertEquals(View.VISIBLE, rs.findViewById(R.id.handleBtn).getVisibility());
    }

    @Test
    public void eachWayTheModifierChangesAFile() throws Exception {
        Md5RsActivity rs = Robolectric.buildActivity(Md5RsActivity.class).setup().get();
        File mp4 = TestMedia.make(tmp.getRoot(), "v.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-pix_fmt", "yuv420p");
        File raw = file("raw.bin", 100), bump = file("bump.bin", 100), pad = file("pad.bin", 100);
        File song = file("song.mp3", 200);
        File jpg = TestMedia.make(tmp.getRoot(), "p.jpg", "-f", "lavfi", "-i", "testsrc=size=16x16", "-frames:v", "1");
        byte[] mp4Before = bytes(mp4), rawBefore = bytes(raw), bumpBefore = bytes(bump), padBefore = bytes(pad);
        byte[] songBefore = bytes(song);
        String mp4Md5 = md5(mp4), jpgMd5 = md5(jpg);

        // plan 0 (default): the MP4 header times change, the length stays; no MP4: zero padding
        rs.presenter.startBatch(new File[]{mp4, raw}, 0);
        idle();
        assertEquals(mp4Before.length, bytes(mp4).length);
        assertNotEquals(mp4Md5, md5(mp4));
        assertArrayEquals(padded(rawBefore), bytes(raw));

        // plan 1 (stored by the plan dialog under its hidden key): the middle byte goes up by one
        SPUtil.put(HIDDEN, 1);
        rs.presenter.startBatch(new File[]{bump}, 0);
        idle();
        bumpBefore[50]++;
        assertArrayEquals(bumpBefore, bytes(bump));

        // plan 2: zero padding
        SPUtil.put(HIDDEN, 2);
        rs.presenter.startBatch(new File[]{pad}, 0);
        idle();
        assertArrayEquals(padded(padBefore), bytes(pad));

        // audio batch (type 1): the tag stamp opens the file in a hidden mode and fails; file untouched
        rs.presenter.startBatch(new File[]{song}, 1);
        idle();
        assertArrayEquals(songBefore, bytes(song));

        // picture batch (type 2): the EXIF rewrite changes the JPEG
        rs.presenter.startBatch(new File[]{jpg}, 2);
        idle();
        assertNotEquals(jpgMd5, md5(jpg));
    }
}
