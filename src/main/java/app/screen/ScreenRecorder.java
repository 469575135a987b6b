package app.screen;

import app.core.StringDecoder;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyrovia.md5.APP;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenRecorder {

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static ScreenRecorder instance;

    public int screenWidth;
    public int screenHeight;
    public MediaRecorder recorder;
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    public MediaProjectionManager projectionManager;
    public boolean isRecording = false;

    public File outputFile;

    public ScreenRecorder() {
        projectionManager = (MediaProjectionManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public static ScreenRecorder getInstance() {
        if (instance == null) instance = new ScreenRecorder();
        return instance;
    }

    public MediaRecorder getRecorder() {
        return recorder;
    }

    public void initProjection(int resultCode, Intent data) {
        projection = projectionManager.getMediaProjection(resultCode, data);
    }


    public void startRecording(Activity activity, boolean canRecordVoice, Handler recorderHandler) {
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        WindowManager windowManager =
                (WindowManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        screenWidth = point.x;
        screenHeight = point.y;
        profile.videoFrameWidth = screenWidth;
        profile.videoFrameHeight = screenHeight;
        startVirtualDisplay(activity, canRecordVoice, recorderHandler, profile);
    }

    public void startVirtualDisplay(Activity activity, boolean canRecordVoice, Handler recorderHandler, CamcorderProfile profile) {
        int width, height;
        width = profile.videoFrameWidth;
        height = profile.videoFrameHeight;
        // always record in portrait orientation
        if (width > height) {
            profile.videoFrameWidth = height;
            profile.videoFrameHeight = width;
        }
        prepareRecorder(activity, canRecordVoice, profile);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (projection == null) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        try {

            virtualDisplay = projection.createVirtualDisplay(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    profile.videoFrameWidth, profile.videoFrameHeight, displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(),
                    new VirtualDisplay.Callback() {
                        @Override
                        public void onPaused() {
                            super.onPaused();
                        }
                    }, recorderHandler);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }



    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public final void prepareRecorder(Activity activity, boolean canRecordVoice, CamcorderProfile profile) {
        String fileName = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{})).format(new Date(System.currentTimeMillis())) + StringDecoder.decode(new byte[]{}, new byte[]{});
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!file.exists()) {
            file.mkdirs();
        }
        outputFile = new File(file, fileName);
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (recorder == null) {
            recorder = new MediaRecorder();
        } else {
            recorder.reset();
        }
        try {
            if (canRecordVoice) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (canRecordVoice) {
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(profile.audioBitRate);
                recorder.setAudioChannels(profile.audioChannels);
                recorder.setAudioSamplingRate(profile.audioSampleRate);
            }
            int bitRate;
            bitRate = profile.videoBitRate;
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.setVideoFrameRate(30);
            try {
                recorder.prepare();
            } catch (Exception exception) {
                exception.printStackTrace();
                // retry with the unmodified profile
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                prepareRecorder(activity, canRecordVoice, profile);
            }
        } catch (Exception e) {
            ToastUtils.showShort("" + e.getMessage());
            e.printStackTrace();
            if (activity != null) activity.finish();
        }
    }

    public void requestPermission(Activity activity) {
        if (projectionManager != null) {
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            if (activity.getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivityForResult(captureIntent, 11);
            } else {
                Toast.makeText(activity, StringDecoder.decode(new byte[]{}, new byte[]{}), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public File stopRecording() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (projection != null) {
                projection.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            projectionManager = null;
            recorder = null;
            projection = null;
            virtualDisplay = null;
            instance = null;
            setRecording(false);
        }
        return  outputFile;
    }
}
