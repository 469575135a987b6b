package app.media.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import app.core.StringDecoder;

import com.arthenica.mobileffmpeg.FFprobe;

import com.cyrovia.md5.TestMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String small;
    private String big;

    @Before
    public void makeVideos() throws Exception {
        small = makeVideo("v.mp4", "64x64");
        big = makeVideo("big.mp4", "256x256");
    }

    private String makeVideo(String name, String size) throws Exception {
        return TestMedia.make(tmp.getRoot(), name, "-f", "lavfi", "-i", "testsrc=duration=1:size=" + size,
                "-f", "lavfi", "-i", "sine=duration=1", "-shortest", "-pix_fmt", "yuv420p").getPath();
    }

    @Test
    public void probesReadDurationInMsAndSourceBitrate() {
        long ms = FfmpegCommands.getDurationMillis(small);
        assertTrue(ms + " ms", ms >= 950 && ms <= 1100);
        // getDuration is the bitrate probe (kb/s): compress/restore scale it by their ratio
        long bitrate = FfmpegCommands.getDuration(small);
        assertEquals(FFprobe.getMediaInformation(small).getBitrate().longValue(), bitrate);
        String[] slice = FfmpegCommands.buildSliceCommand(small, "out.mp4", 0.5f);
        assertEquals(small, slice[2]);
        assertEquals(String.valueOf((long) (bitrate * 0.5f)), slice[4]);
        assertEquals("out.mp4", slice[slice.length - 1]);
        // the stream-type marker is hidden, so no stream matches: frame rate -1, codecs "" (always "same format")
        assertEquals(-1, FfmpegCommands.getRotation(small));
        assertTrue(FfmpegCommands.isSameFormat(new ArrayList<>(Arrays.asList(small, big))));
    }

    @Test
    public void mergeTakesHighestSourceBitrateAndNeedsTwoInputs() {
        long bigRate = FfmpegCommands.getDuration(big);
        assertTrue(bigRate > FfmpegCommands.getDuration(small));
        String[] cmd = FfmpegCommands.buildMergeCommand(new ArrayList<>(Arrays.asList(small, big)), "m.mp4");
        assertEquals(small, cmd[1]);
        assertEquals(big, cmd[3]);
        assertEquals(String.valueOf(bigRate), cmd[9]);
        assertEquals("m.mp4", cmd[cmd.length - 1]);
        assertNull(FfmpegCommands.buildMergeCommand(new ArrayList<>(Arrays.asList(small)), "m.mp4"));
    }

    @Test
    public void retrieverProbesSwapRotatedSizeAndCompareSizes() {
        // the code compares the has-video/has-audio flags with its hidden marker
        String marker = StringDecoder.decode(new byte[]{}, new byte[]{});
        meta(small, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, marker);
        meta(small, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        meta(small, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        meta(small, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        meta(big, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, marker);
        meta(big, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        meta(big, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        meta(big, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        meta(big, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, marker);
        String other = new File(tmp.getRoot(), "other.mp4").getPath();
        meta(other, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, marker);
        meta(other, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        meta(other, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        meta(other, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");

        assertArrayEquals(new int[]{32, 64}, FfmpegCommands.getVideoSize(small));
        assertTrue(FfmpegCommands.isSameSize(new ArrayList<>(Arrays.asList(small, big))));
        assertFalse(FfmpegCommands.isSameSize(new ArrayList<>(Arrays.asList(small, other))));
        // isVideoFile reads the audio flag, isAudioFile the video flag (the cache scanners pair them)
        assertTrue(FfmpegCommands.isVideoFile(big));
        assertFalse(FfmpegCommands.isVideoFile(small));
        assertTrue(FfmpegCommands.isAudioFile(small));
    }

    @Test
    public void buildersPlaceTimesPathsAndSegments() {
        // cut: start and end before the input
        String[] cut = FfmpegCommands.buildVolumeCommand(small, 1.5f, 3f, "c.mp4");
        assertEquals("1.5", cut[2]);
        assertEquals("3.0", cut[4]);
        assertEquals(small, cut[6]);
        assertEquals("c.mp4", cut[cut.length - 1]);
        // real rotation: one transpose option for 90/180/270 only
        assertEquals(6, FfmpegCommands.buildRotateCommand(small, 90, "r.mp4").length);
        assertEquals(5, FfmpegCommands.buildRotateCommand(small, 45, "r.mp4").length);
        // split gif: the palette input only when there is one; the last part runs to the end
        ArrayList<String> outs = new ArrayList<>(Arrays.asList("1.gif", "2.gif", "3.gif"));
        String[] split = FfmpegCommands.buildSubtitleCommand(small, "", 10, 320, outs, 2, 5.5f);
        assertEquals(Arrays.asList("0", "2", "1.gif", "2", "2", "2.gif", "4", "1", "3.gif"), picks(split));
        String[] withPalette = FfmpegCommands.buildSubtitleCommand(small, "p.png", 10, 320, outs, 2, 5.5f);
        assertEquals("p.png", withPalette[4]);
        assertEquals(split.length + 2, withPalette.length);
        // frames back to video with the source's audio: the source duration goes in as seconds
        String marker = StringDecoder.decode(new byte[]{}, new byte[]{});
        meta(small, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        meta(big, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, marker);
        String[] addAudio = FfmpegCommands.buildSimpleVideoCommand(small, big, "a.mp4");
        assertEquals(small, addAudio[2]);
        assertEquals(big, addAudio[4]);
        assertEquals("1.5", addAudio[6]);
        assertEquals("a.mp4", addAudio[addAudio.length - 1]);
        assertNull(FfmpegCommands.buildVideoCommand(small, big, 0f, 0f, "a.mp4"));
    }

    // start, length and output of each split part (the values after the hidden filter)
    private static java.util.List<String> picks(String[] cmd) {
        java.util.List<String> values = new ArrayList<>();
        for (int i = 5; i < cmd.length; i += 5) {
            values.add(cmd[i + 1]);
            values.add(cmd[i + 3]);
            values.add(cmd[i + 4]);
        }
        return values;
    }

    private static void meta(String path, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(path, key, value);
    }
}
