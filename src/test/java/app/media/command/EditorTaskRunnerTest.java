package app.media.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Bundle;

import app.core.StringDecoder;
import app.util.LoadingDialog;

import com.arthenica.mobileffmpeg.FFmpeg;

import io.reactivex.Observable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTaskRunnerTest {
    private static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});

    private static List<Bundle> progress(long total) {
        return Observable.<Bundle>create(e -> {
            EditorTaskRunner.runWithProgress(e, new Bundle(), total);
            FFmpeg.execute(new String[]{"-f", "lavfi", "-i", "testsrc=duration=1:size=64x64", "-f", "null", "-"});
            e.onComplete();
        }).test().values();
    }

    @Test
    public void progressIsThePercentOfTheTotalWhileUnderIt() {
        List<Bundle> values = progress(2000);
        assertTrue(values.size() > 0);
        for (Bundle b : values) {
            // ffmpeg reports up to 1 s of the 2 s total
            float percent = Float.parseFloat(b.getString(HIDDEN));
            assertTrue(percent + "%", percent >= 0 && percent <= 50);
        }
        // no report is under a total of 0: nothing is sent
        assertTrue(progress(0).isEmpty());
    }

    @Test
    public void successWithoutTheFeatureOpensNoResultScreen() {
        ProgressDialog dialog = LoadingDialog.showDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        Bundle bundle = new Bundle();
        bundle.putInt(HIDDEN, 0);
        EditorTaskRunner.handleEditorResult(bundle);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("null", shadowOf(dialog).getMessage().toString());
        LoadingDialog.dismissDialog();
    }

    @Test
    public void noResultIsToasted() {
        int toasts = ShadowToast.shownToastCount();
        EditorTaskRunner.handleEditorResult(null);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
