package com.cyrovia.md5.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.core.StringDecoder;
import app.main.core.record.anim.ClipEffect2;
import app.main.core.record.anim.ClipEffect4;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.GridImgAdapter;
import com.cyrovia.md5.InstalledApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Picture slideshow: its settings screens, the slideshow screen's start and choosing an entrance animation. */
@RunWith(RobolectricTestRunner.class)
public class RecordPicJobTest {
    static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    List<String> pictures;

    @Before
    public void setUp() throws Exception {
        InstalledApp.install();
        pictures = Arrays.asList(tmp.newFile("a.png").getPath(), tmp.newFile("b.png").getPath(), tmp.newFile("c.png").getPath());
    }

    static SelectAnimActivity openSelectAnim(Intent intent) {
        SelectAnimActivity select = Robolectric.buildActivity(SelectAnimActivity.class, intent).setup().get();
        assertEquals(0, select.adapter.getItemCount()); // the animation names are hidden: an empty list
        return select;
    }

    /** What a tap on the list's row does (the screen's own item listener). */
    static void tapRow(SelectAnimActivity select, int position) {
        BaseQuickAdapter.OnItemClickListener listener = ReflectionHelpers.getField(select.adapter, "onItemClickListener");
        listener.onItemClick(select.adapter, select.recyclerView, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent done(SelectAnimActivity select) {
        shadowOf(select).clickMenuItem(R.id.action_done);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        return shadowOf(select).getResultIntent();
    }

    @Test
    public void slideshowStopsWhereTheHiddenWindowServiceIsAskedFor() {
        for (Class<? extends Activity> settings : Arrays.asList(RecordPicSetActivity.class, Record4Activity.class)) {
            NullPointerException e = assertThrows(NullPointerException.class,
                    () -> Robolectric.buildActivity(settings).setup());
            assertEquals(GridImgAdapter.class.getName(), e.getStackTrace()[0].getClassName());
        }
        // what their "go" builds: list, animation map and audio flag under the one hidden key, the flag last
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPicActivity.class)
                .putExtra(HIDDEN, new ArrayList<>(pictures)).putExtra(HIDDEN, new HashMap<String, Integer>())
                .putExtra(HIDDEN, false);
        assertThrows(ClassCastException.class, () -> Robolectric.buildActivity(RecordPicActivity.class, intent).setup());
    }

    @Test
    public void aPicturesOwnAnimationRunsOnItsPreview() {
        // as the settings screens open it for a tapped picture: index, position and path, the path last
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAnimActivity.class)
                .putExtra(HIDDEN, -1).putExtra(HIDDEN, 2).putExtra(HIDDEN, pictures.get(2));
        SelectAnimActivity select = openSelectAnim(intent);
        assertTrue(select.hasInitialPath);
        tapRow(select, 2);
        assertTrue(select.enterAnimLayout.anim instanceof ClipEffect2);
        assertEquals(1500, select.enterAnimLayout.anim.duration);
        assertTrue(select.enterAnimLayout.animRunning);
        assertEquals(2, done(select).getIntExtra(HIDDEN, -1));
    }

    @Test
    public void theDefaultAnimationListStartsWithTheRandomEntry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAnimActivity.class).putExtra(HIDDEN, 0);
        SelectAnimActivity select = openSelectAnim(intent);
        assertFalse(select.hasInitialPath);

        tapRow(select, 0); // "random": only a hint, no preview
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(select.enterAnimLayout.anim);
        tapRow(select, 5); // the rows after it are the effects 0..16
        assertTrue(select.enterAnimLayout.anim instanceof ClipEffect4);
        assertEquals(5, done(select).getIntExtra(HIDDEN, -1));
    }
}
