package com.cyrovia.md5.record;

import static com.cyrovia.md5.record.RecordVideoJobTest.HIDDEN;
import static com.cyrovia.md5.record.RecordVideoJobTest.click;
import static com.cyrovia.md5.record.RecordVideoJobTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.record.ks.BanyunParamActivity;
import com.cyrovia.md5.record.ks.Ks2ParamActivity;
import com.cyrovia.md5.record.ks.Ks2RecordActivity;
import com.cyrovia.md5.record.ks.KsListActivity;

import io.reactivex.plugins.RxJavaPlugins;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The record hub and its screen-record and re-upload screens, each started as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class RecordHubJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Throwable> unhandled = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        InstalledApp.install();
        RxJavaPlugins.setErrorHandler(unhandled::add);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The permission names are hidden: asking for "" is refused by the platform. */
    private void assertPermissionRequestRefused() {
        assertTrue(unhandled.get(0).getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void hubListCannotBeShown() {
        // as the home screen and the older one-key screen start it
        ActivityController<EnterRecordActivity> controller = launch(EnterRecordActivity.class);
        // each entry is "name<separator>description"; the entries are hidden, so there is no description
        assertThrows(ArrayIndexOutOfBoundsException.class, controller::setup);
        assertPermissionRequestRefused();
        assertEquals(9, controller.get().recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void screenRecordingFindsNoProjectionService() {
        ActivityController<RecordScreenActivity> controller = launch(RecordScreenActivity.class).setup();
        RecordScreenActivity a = controller.get();
        assertTrue(a.isFinishing()); // the signature check in force
        a.findViewById(R.id.startBtn).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult()); // the capture permission is never asked
        // back on the screen: no recording was started, so there is nothing to report
        controller.stop().restart();
        assertNull(latestDialog());
    }

    @Test
    public void douyinScreensStopAtTheNativeLayoutAndTheSharedKey() {
        assertThrows(LinkageError.class, () -> launch(DyParamActivity.class).setup());
        // the recorder as the parameter screen starts it: every extra under the hidden key, the speed last
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DyRecordActivity.class)
                .putExtra(HIDDEN, tmp.getRoot().getPath()).putExtra(HIDDEN, "").putExtra(HIDDEN, 30).putExtra(HIDDEN, 100);
        int toasts = ShadowToast.shownToastCount();
        DyRecordActivity recorder = Robolectric.buildActivity(DyRecordActivity.class, intent).setup().get();
        assertNull(recorder.videoPath);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void reuploadListIsEmptyAndItsScreensNeedALongMembership() throws Exception {
        KsListActivity list = launch(KsListActivity.class).setup().get();
        assertEquals(0, list.adapter.getItemCount()); // its entries are hidden strings

        File video = RecordVideoJobTest.video(tmp.getRoot());
        for (Class<? extends Activity> screen : new Class[]{BanyunParamActivity.class, Ks2ParamActivity.class}) {
            unhandled.clear();
            Activity a = launch(screen).setup().get();
            assertPermissionRequestRefused();
            org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(102, picker.requestCode);
            int toasts = ShadowToast.shownToastCount();
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
            assertEquals(toasts + 1, ShadowToast.shownToastCount()); // warned: not a long-term member

            shadowOf(a).clearNextStartedActivities();
            a.findViewById(R.id.submitBtn).performClick();
            click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(BuyVipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // the free trial first checks a permission whose name is hidden
            assertThrows(IllegalArgumentException.class, () -> a.findViewById(R.id.tryTv).performClick());
        }
    }

    @Test
    public void ks2RecorderGetsTheSizeTextAsItsVideo() {
        Ks2ParamActivity param = launch(Ks2ParamActivity.class).setup().get();
        String size = ((TextView) param.findViewById(R.id.sizeTv)).getText().toString();
        // as the parameter screen starts it: path, zoom and size under the same hidden key
        Intent intent = new Intent(param, Ks2RecordActivity.class).putExtra(HIDDEN, "/v.mp4").putExtra(HIDDEN, 20).putExtra(HIDDEN, size);
        ActivityController<Ks2RecordActivity> recorder = Robolectric.buildActivity(Ks2RecordActivity.class, intent);
        // the glow border is sized from the real screen size, read through the window service (hidden name, null)
        assertThrows(NullPointerException.class, recorder::setup);
        assertEquals(size, recorder.get().videoPath);
    }
}
