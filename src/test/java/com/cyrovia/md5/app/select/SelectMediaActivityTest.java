package com.cyrovia.md5.app.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.StringDecoder;
import app.main.lib.ui.select.event.AlbumSelectEvent;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.ui.main.SelectAudioFragment;
import com.cyrovia.md5.app.select.ui.main.SelectFileFragment;
import com.cyrovia.md5.app.select.ui.main.SelectVideoFragment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectMediaActivityTest {
    /** The code's hidden extra/column/JSON keys, in the code's own hidden form. */
    private static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Throwable> rxErrors = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ContentResolver resolver;
    private Activity launcher;

    @Before
    public void setUp() {
        RxJavaPlugins.setErrorHandler(rxErrors::add);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        FakeMediaStore.install();
        // the installed app carries a signing certificate, as on a device
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        resolver = app.getContentResolver();
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // stop unregisters the tabs from EventBus; onDestroy is left out: its usage report thread
        // dies on the hidden TLS name, which ends the JVM once APPTest has installed Bugly's handler
        for (ActivityController<?> c : started) c.pause().stop();
        RxJavaPlugins.reset();
    }

    private Uri addMedia(Uri collection, String name, String album) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        return resolver.insert(collection, row);
    }

    /** Starts the screen with the intent the launcher handed to startActivityForResult. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private SelectMediaActivity startPicker(int requestCode) {
        IntentForResult launch = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(requestCode, launch.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), launch.intent.getComponent().getClassName());
        return start(SelectMediaActivity.class, launch.intent);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void audioPickerAsCallersStartIt() throws Exception {
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "Live");
        SelectMediaActivity.selectAudio(launcher, 101);
        int toasts = ShadowToast.shownToastCount();
        SelectMediaActivity picker = startPicker(101);

        assertEquals(SelectMediaActivity.SELECT_AUDIO, picker.mediaType);
        assertEquals(View.GONE, picker.albumView.getVisibility());
        assertEquals(2, picker.pagerAdapter.getCount());
        SelectAudioFragment audioTab = (SelectAudioFragment) picker.pagerAdapter.getItem(0);
        SelectFileFragment fileTab = picker.pagerAdapter.findSelectFileFragment();
        assertSame(picker.pagerAdapter.getItem(1), fileTab);
        // the signature check (hidden digest) ends the screen after onCreate ran
        assertTrue(picker.isFinishing());

        // the audio row is read by hidden column names, which MediaStore has not: the load stops with a message
        assertNull(audioTab.adapter);
        assertTrue(rxErrors.isEmpty());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // the file tab's root is the single hidden root path; tapping it selects it
        assertEquals(Collections.singletonList(new File(HIDDEN)), fileTab.adapter.getData());
        row(fileTab.recyclerView, 0).performClick();
        String root = new File(HIDDEN).getAbsolutePath();
        assertEquals(Collections.singletonList(root), picker.getSelectList());

        picker.findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Collections.singletonList(root), result.getStringArrayListExtra(HIDDEN));
        // the source marker and the list share the hidden key, so the caller's reading falls to
        // the system picker's result, which has none
        assertEquals("", SelectMediaActivity.obtainRs(result));
        assertTrue(SelectMediaActivity.obtainList(result).isEmpty());
    }

    @Test
    public void systemPickerResultsAsCallersReadThem() throws Exception {
        Uri img = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cover.jpg", "Cam");
        SelectMediaActivity.selectImg(launcher, 101);
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(new File(tmp.getRoot(), "cover.jpg").getPath(),
                SelectMediaActivity.obtainRs(new Intent().setData(img)));

        Uri v1 = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a.mp4", "Cam");
        Uri v2 = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4", "Cam");
        SelectMediaActivity.selectMultiVideo(launcher, 102, 99);
        pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", v1);
        clip.addItem(new ClipData.Item(v2));
        data.setClipData(clip);
        assertEquals(Arrays.asList(new File(tmp.getRoot(), "a.mp4").getPath(), new File(tmp.getRoot(), "b.mp4").getPath()),
                SelectMediaActivity.obtainList(data));
        // nothing picked
        assertEquals("", SelectMediaActivity.obtainRs(new Intent()));
    }

    @Test
    public void pictureAndVideoTabsReportWhatStopsTheirLoad() throws Exception {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cover.jpg", "Cam");
        // no launcher opens the picture tab (selectImg hands over to the system picker): the type as the screen reads it
        Intent intent = new Intent(launcher, SelectMediaActivity.class).putExtra(HIDDEN, SelectMediaActivity.SELECT_IMG);
        int toasts = ShadowToast.shownToastCount();
        SelectMediaActivity picker = start(SelectMediaActivity.class, intent);
        assertEquals(SelectMediaActivity.SELECT_IMG, picker.mediaType);
        // the row is read by hidden column names: the load stops with a message
        assertTrue(rxErrors.isEmpty());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Cam");
        start(SelectMediaActivity.class, new Intent(launcher, SelectMediaActivity.class).putExtra(HIDDEN, SelectMediaActivity.SELECT_VIDEO));
        assertTrue(rxErrors.isEmpty());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void singleSelectionRule() {
        SelectMediaActivity.selectAudio(launcher, 7);
        SelectMediaActivity picker = startPicker(7);
        // nothing chosen: OK cancels
        picker.findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        assertTrue(picker.handleSelect("/a.mp3"));
        int toasts = ShadowToast.shownToastCount();
        assertFalse(picker.handleSelect("/b.mp3"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(Collections.singletonList("/a.mp3"), picker.getSelectList());
        // tapping the chosen item again unselects it, then another may be chosen
        assertTrue(picker.handleSelect("/a.mp3"));
        assertTrue(picker.handleSelect("/b.mp3"));
        assertEquals(Collections.singletonList("/b.mp3"), picker.getSelectList());
    }

    @Test
    public void audioPathLaunchOpensVideoTabAndAlbumFilter() throws Exception {
        // AacToMp3Activity's launch: type and audio path share the hidden key, so the type is lost
        SelectMediaActivity.selectAudio(launcher, 101, HIDDEN);
        SelectMediaActivity picker = startPicker(101);
        assertEquals(SelectMediaActivity.SELECT_VIDEO, picker.mediaType);
        assertEquals(View.VISIBLE, picker.albumView.getVisibility());
        SelectVideoFragment videoTab = (SelectVideoFragment) picker.pagerAdapter.getItem(0);
        // empty MediaStore: nothing listed, no albums
        assertTrue(videoTab.videos.isEmpty());
        assertTrue(SelectVideoFragment.albums.isEmpty());
        assertTrue(rxErrors.isEmpty());

        // rows as the loader keeps them (hidden keys); the album event filters the tab
        JSONObject inB = new JSONObject().put(HIDDEN, "B");
        JSONObject inA = new JSONObject().put(HIDDEN, "A");
        videoTab.videos.addAll(Arrays.asList(inB, inA));
        EventBus.getDefault().post(new AlbumSelectEvent("A"));
        assertEquals(Collections.singletonList(inA), videoTab.adapter.getData());
        assertNotSame(videoTab.videos, videoTab.adapter.getData());

        // the check mark and the row act on the filtered row, not on the unfiltered list
        row(videoTab.recyclerView, 0).findViewById(R.id.check_view).performClick();
        assertEquals(Collections.singletonList(inA), videoTab.selectedItems);
        assertEquals(Collections.singletonList("A"), picker.getSelectList());
        row(videoTab.recyclerView, 0).performClick();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());

        // the preview: path and flags share the hidden key, so the path is lost and "checked" is on
        PreviewActivity screen = start(PreviewActivity.class, preview);
        assertNull(screen.videoPath);
        assertTrue(screen.checked);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playIv).getVisibility());
        screen.checkView.performClick();
        assertFalse(screen.checked);
        assertEquals(Color.GRAY, screen.applyButton.getCurrentTextColor());
        screen.checkView.performClick();
        assertEquals(Color.WHITE, screen.applyButton.getCurrentTextColor());
        screen.findViewById(R.id.playIv).performClick();
        assertEquals(View.GONE, screen.imageView.getVisibility());
        assertEquals(View.VISIBLE, screen.videoView.getVisibility());
        assertNull(shadowOf(screen.videoView).getVideoPath());
        assertTrue(screen.isFinishing());
    }
}
