package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrovia.md5.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Each MD5 change and the restore its record drives (Md5Presenter.applyModifyJson, HistoryActivity). */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void mp4HeaderTimesChangeAndComeBack() throws Exception {
        File mp4 = TestMedia.make(tmp.getRoot(), "v.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64",
                "-pix_fmt", "yuv420p", "-metadata", "creation_time=2020-01-01T00:00:00Z");
        byte[] before = bytes(mp4);
        assertTrue(FileHelper.fixFileTimestamp(mp4));
        byte[] after = bytes(mp4);
        assertEquals(before.length, after.length);
        int first = -1, last = -1;
        for (int i = 0; i < before.length; i++) {
            if (before[i] != after[i]) {
                if (first < 0) first = i;
                last = i;
            }
        }
        // only the two 32-bit times of mvhd changed
        assertTrue(first >= 0 && last - first < 8);
        // the recorded old times: 2020-01-01 in seconds since 1904, above 2^31 (read unsigned)
        assertTrue(FileHelper.patchTimestamps(mp4, 3660681600L, 3660681600L));
        assertArrayEquals(before, bytes(mp4));

        // no MP4 boxes: nothing is changed (the modifier then pads)
        File raw = tmp.newFile("a.bin");
        Files.write(raw.toPath(), new byte[]{0, 0, 0, 4, 1, 2, 3, 4, 5, 6});
        assertFalse(FileHelper.fixFileTimestamp(raw));
        assertFalse(FileHelper.patchTimestamps(raw, 1, 1));
        assertArrayEquals(new byte[]{0, 0, 0, 4, 1, 2, 3, 4, 5, 6}, bytes(raw));
    }

    @Test
    public void byteBumpAndPaddingComeBack() throws Exception {
        File f = tmp.newFile("b.bin");
        byte[] before = {1, 2, 3, 4, (byte) 0xFF, 6, 7, 8, 9};
        Files.write(f.toPath(), before);
        // the middle byte (offset length/2 = 4) goes up by one, wrapping, and back down
        assertTrue(FileHelper.bumpByteAtOffset(f));
        assertEquals(0, bytes(f)[4]);
        assertTrue(FileHelper.decrementByteAtOffset(f, 4));
        assertArrayEquals(before, bytes(f));
        assertFalse(FileHelper.decrementByteAtOffset(f, 9));

        assertTrue(FileHelper.appendZeroPadding(f));
        assertEquals(before.length + 8, f.length());
        assertTrue(FileHelper.truncateFile(f, before.length));
        assertArrayEquals(before, bytes(f));
        // nothing added since: nothing to cut
        assertFalse(FileHelper.truncateFile(f, before.length));
        assertArrayEquals(before, bytes(f));
    }
}
