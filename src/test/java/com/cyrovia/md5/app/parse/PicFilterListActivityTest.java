package com.cyrovia.md5.app.parse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.parse.model.TaskInfo;

import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.MainLooper;
import com.cyrovia.md5.TestMedia;
import com.github.chrisbanes.photoview.PhotoView;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicFilterListActivityTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String picture(String name, String size) throws Exception {
        return TestMedia.make(tmp.getRoot(), name, "-f", "lavfi", "-i", "testsrc2=size=" + size, "-frames:v", "1").getPath();
    }

    @Test
    public void filtersParsedPicturesBySizeAndShowsOne() throws Exception {
        InstalledApp.install();
        String small = picture("small.png", "120x90");
        String wide = picture("wide.png", "640x90");
        String big = picture("big.png", "640x480");
        // as the parse tab starts it: title, then the pictures, under the same hidden key
        Bundle extras = new Bundle();
        extras.putString("", "Pictures");
        extras.putStringArrayList("", new ArrayList<>(java.util.Arrays.asList(small, wide, big)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicFilterListActivity.class).putExtras(extras);
        ActivityController<PicFilterListActivity> controller = Robolectric.buildActivity(PicFilterListActivity.class, intent).setup();
        PicFilterListActivity list = controller.get();
        assertTrue(list.isFinishing()); // the signature check ran after the list was set up
        assertEquals(3, list.adapter.getData().size());
        MainLooper.waitFor(() -> list.allItems.stream().allMatch(p -> p.durationMillis > 0)); // sizes read from the loaded files
        assertEquals(640, list.allItems.get(2).index);
        assertEquals(90, list.allItems.get(1).count);

        shadowOf(list).clickMenuItem(R.id.action_filter);
        AlertDialog cleared = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) cleared.findViewById(R.id.widthEt)).setText(""); // a cleared field filters nothing
        cleared.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3, list.adapter.getData().size());

        shadowOf(list).clickMenuItem(R.id.action_filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.sizeEt)).setText("0");
        ((EditText) filter.findViewById(R.id.widthEt)).setText("600");
        ((EditText) filter.findViewById(R.id.heightEt)).setText("100");
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.adapter.getData().size());
        TaskInfo kept = list.adapter.getData().get(0);
        assertEquals(big, kept.path);

        // a row taken over by another picture while its own sizes were still being read keeps the new ones
        BaseViewHolder row = (BaseViewHolder) list.recyclerView.findViewHolderForAdapterPosition(0);
        TaskInfo unread = new TaskInfo(small);
        list.adapter.convert(row, unread);
        list.adapter.convert(row, kept);
        String sizes = ((TextView) row.getView(R.id.timeTv)).getText().toString();
        MainLooper.waitFor(() -> unread.durationMillis > 0);
        idle();
        assertEquals(sizes, ((TextView) row.getView(R.id.timeTv)).getText().toString());

        // save-all and saving one: the file name is cut at a hidden separator past the end; the error ends the save,
        // nothing is left unhandled
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            shadowOf(list).clickMenuItem(R.id.action_down);
            row.getView(R.id.downBtn).performClick();
            Thread.sleep(1000);
            idle();
            assertEquals(Collections.emptyList(), unhandled);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }

        list.recyclerView.getLayoutManager().findViewByPosition(0).performClick();
        MainLooper.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("") != null);
        SingleImgeFragment shown = (SingleImgeFragment) list.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(new File(shown.getArguments().getString("")).isFile()); // the loaded copy of the picture
        ((PhotoView) shown.rootView.findViewById(R.id.img)).performClick();
        idle();
        assertNull(list.getSupportFragmentManager().findFragmentByTag(""));
        controller.destroy();
    }
}
