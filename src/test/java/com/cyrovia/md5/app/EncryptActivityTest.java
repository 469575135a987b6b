package com.cyrovia.md5.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.util.LoadingDialog;

import com.android.approval.file_choose.FolderChooserActivity;
import com.cyrovia.md0.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EncryptActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void hideFilesAndListThem() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        EncryptActivity enc = Robolectric.buildActivity(EncryptActivity.class).setup().get();
        // the sources to hide from (video, any file, file chooser) are hidden: the dialog lists none
        enc.findViewById(R.id.encryptBtn).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, sources.getListView().getAdapter().getCount());

        // the file chooser's answer (the third source) starts the hiding
        File file = tmp.newFile("secret.mp4");
        byte[] before = {1, 2, 3, 4, 5, 6, 7, 8};
        Files.write(file.toPath(), before);
        enc.onActivityResult(162, Activity.RESULT_OK, new Intent().putExtra(FolderChooserActivity.EXTRA_PATH, file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), enc.pathView.getText().toString());
        // the bit flip opens the file in a hidden mode: nothing flipped or renamed, an alert says so
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        assertArrayEquals(new String[]{"secret.mp4"}, tmp.getRoot().list());
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(sources, told);
        assertTrue(told.isShowing());

        // un-hide: the chooser's suffix list is hidden (empty) and its first entry is read
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> enc.findViewById(R.id.unencryptBtn).performClick());

        // the list of hidden files
        enc.findViewById(R.id.listBtn).performClick();
        Intent open = shadowOf(enc).getNextStartedActivity();
        assertEquals(EncryptListActivity.class.getName(), open.getComponent().getClassName());
        EncryptListActivity list = Robolectric.buildActivity(EncryptListActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // its records are in the database whose hidden name cannot be opened: the list stays empty
        assertEquals(0, list.adapter.getItemCount());
        // "restore all" over the empty list ends in clearing that database: it fails, the loading
        // dialog closes, is let go, and the screen stays open
        shadowOf(list).clickMenuItem(R.id.action_unencrypt_all);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LoadingDialog.getDialog());
        assertFalse(list.isFinishing());
    }
}
