package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Screen recording on what Robolectric gives: a MediaRecorder, no screen-capture service under the hidden name. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    static CamcorderProfile landscape1080p() {
        return ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, 8_000_000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 2);
    }

    @Test
    public void recordsInPortraitAndStopsWhereTheProjectionIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecorder recorder = ScreenRecorder.getInstance();
        assertNull(recorder.projectionManager); // getSystemService(hidden name)
        recorder.requestPermission(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        CamcorderProfile profile = landscape1080p();
        recorder.startVirtualDisplay(activity, true, new Handler(), profile);
        ShadowMediaRecorder mr = shadowOf(recorder.getRecorder());
        assertEquals(1080, mr.getVideoWidth());
        assertEquals(1920, mr.getVideoHeight());
        assertEquals(30, mr.getVideoFrameRate());
        assertEquals(8_000_000, mr.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoSource.SURFACE, mr.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, mr.getAudioSource());
        assertEquals(44_100, mr.getAudioSamplingRate());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, mr.getState());
        // the file name (date pattern + suffix) is hidden: the output is the Movies folder itself
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        assertEquals(movies.getAbsolutePath(), mr.getOutputPath());
        assertNull(recorder.virtualDisplay);
        assertEquals("", ShadowToast.getTextOfLatestToast());

        assertEquals(movies, recorder.stopRecording());
        assertNull(recorder.getRecorder());
        assertNotSame(recorder, ScreenRecorder.getInstance());
    }

    @Test
    public void startRecordingStopsAtTheHiddenWindowServiceName() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, landscape1080p());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> ScreenRecorder.getInstance().startRecording(activity, false, new Handler()));
        // the 1080p profile was found; the window manager asked for under a hidden name is null
        assertEquals("startRecording", e.getStackTrace()[0].getMethodName());
    }
}
