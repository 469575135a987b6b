package com.cyrovia.md5.app.videoeditor;

import static com.cyrovia.md5.app.videoeditor.EditorJobs.HIDDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;

/** Pick a picture for the one-key editor: the samples, or one from the device. */
@RunWith(RobolectricTestRunner.class)
public class SelectPicActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickPictures() throws Exception {
        File picture = tmp.newFile("p.png");
        InstalledApp.install();
        ActivityController<SelectPicActivity> controller = Robolectric.buildActivity(SelectPicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectPicActivity.class)).create();
        SelectPicActivity a = controller.get();
        assertTrue(a.isFinishing());
        // thirteen samples, whose address format is hidden: each is "", which Glide refuses when shown
        assertEquals(Collections.nCopies(13, HIDDEN), a.dataList);
        assertEquals("Must not be null or empty",
                assertThrows(IllegalArgumentException.class, () -> controller.start().resume().visible()).getMessage());

        a.findViewById(R.id.sltLocalBtn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(301, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(picture.getPath(), shadowOf(a).getResultIntent().getStringExtra(HIDDEN));
    }
}
