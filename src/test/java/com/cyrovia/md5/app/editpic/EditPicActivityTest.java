package com.cyrovia.md5.app.editpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.core.StringDecoder;
import app.media.command.PathManager;
import app.util2.ImageFileSaver;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.MainLooper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Edit a picture: transparency, crop options and the grid split, on a Bitmap written to a temp file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditPicActivityTest.ShadowImageFileSaver.class)
public class EditPicActivityTest {
    private static final String HIDDEN = StringDecoder.decode(new byte[]{}, new byte[]{});
    /** a 3 x 2 grid of 20 x 20 squares */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File image;
    private EditPicActivity screen;

    /** Keeps a copy of each picture handed to ImageFileSaver.save, then saves as it does. */
    @Implements(ImageFileSaver.class)
    public static class ShadowImageFileSaver {
        static final List<Bitmap> saved = new CopyOnWriteArrayList<>();

        @Implementation
        protected static boolean save(String path, Bitmap bitmap) {
            saved.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            return reflector(Real.class).save(path, bitmap);
        }

        @ForType(ImageFileSaver.class)
        interface Real {
            @Static
            @Direct
            boolean save(String path, Bitmap bitmap);
        }
    }

    @Before
    public void setUp() throws Exception {
        Bitmap grid = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < COLORS.length; i++) {
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    grid.setPixel(i % 3 * 20 + x, i / 3 * 20 + y, COLORS[i]);
                }
            }
        }
        image = tmp.newFile("grid.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            grid.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowImageFileSaver.saved.clear();
        InstalledApp.install();
        // started from the home screen with a plain intent; it opens the image picker
        screen = Robolectric.buildActivity(EditPicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditPicActivity.class)).setup().get();
        assertTrue(screen.isFinishing());
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(503, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(image.getPath(), screen.pathTextView.getText().toString());
    }

    @Test
    public void transparency() throws Exception {
        screen.findViewById(R.id.alphaBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlphaFragment alpha = (AlphaFragment) screen.getSupportFragmentManager().getFragments().get(0);
        assertEquals(image.getPath(), alpha.imagePath);
        alpha.alphaSeekBar.setProgress(40);
        assertEquals(102, alpha.previewImage.getImageAlpha());

        // every pixel gets alpha 40 % (102), its colour kept
        Bitmap faded = AlphaFragment.applyAlpha(android.graphics.BitmapFactory.decodeFile(image.getPath()), 40);
        assertEquals(Color.argb(102, 0, 0, 255), faded.getPixel(45, 5));
        assertEquals(Color.argb(102, 255, 255, 0), faded.getPixel(59, 39));

        // the folder and file name are hidden: the file is "/", which cannot be written
        int toasts = ShadowToast.shownToastCount();
        alpha.rootView.findViewById(R.id.submitBtn).performClick();
        MainLooper.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("/ "));
    }

    @Test
    public void cropOptions() {
        screen.findViewById(R.id.cropBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CropOptionSheetDialog crop = (CropOptionSheetDialog) screen.getSupportFragmentManager().getFragments().get(0);
        TextView sure = crop.getView().findViewById(R.id.sureTv);

        // a custom size must be given as two positive numbers
        crop.customSizeSwitch.setChecked(true);
        assertTrue(crop.widthEditText.isEnabled());
        int toasts = ShadowToast.shownToastCount();
        sure.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // the system crop screen gets the picture through the app's FileProvider
        crop.customSizeSwitch.setChecked(false);
        assertFalse(crop.heightEditText.isEnabled());
        sure.performClick();
        Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FileProvider.getUriForFile(screen, screen.getPackageName(), image), cropIntent.getData());
        assertEquals(PathManager.newAudioPath(), crop.outputPath);
        // the output Uri and the format go under the one hidden key: the format is left
        assertEquals(Bitmap.CompressFormat.JPEG.toString(), cropIntent.getStringExtra(HIDDEN));

        // after a cancelled pick there is no picture to crop: "sure" starts nothing
        EditPicActivity none = Robolectric.buildActivity(EditPicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditPicActivity.class)).setup().get();
        shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        none.findViewById(R.id.cropBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CropOptionSheetDialog empty = (CropOptionSheetDialog) none.getSupportFragmentManager().getFragments().get(0);
        empty.getView().findViewById(R.id.sureTv).performClick();
        assertNull(shadowOf(none).getNextStartedActivityForResult());
    }

    @Test
    public void splitIntoAGrid() throws Exception {
        screen.findViewById(R.id.gonggeBtn).performClick();
        int toasts = ShadowToast.shownToastCount();
        // the fourth choice: six pieces, three a row
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        MainLooper.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        List<Bitmap> tiles = ShadowImageFileSaver.saved;
        assertEquals(6, tiles.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(20, tiles.get(i).getWidth());
            assertEquals(20, tiles.get(i).getHeight());
            assertEquals(COLORS[i], tiles.get(i).getPixel(0, 0));
            assertEquals(COLORS[i], tiles.get(i).getPixel(19, 19));
        }
        // the pieces' hidden names all resolve to the work folder itself: none is written
        assertTrue(new File(PathManager.newAudioPath()).isDirectory());
    }
}
