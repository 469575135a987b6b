/*
 * Shows file and stream details for a media path passed in the launching Intent. onCreate checks
 * the path, asks FFprobe for the media information and fills in path, size and name from the File,
 * then the duration. It then walks the streams and hands each one whose type matches one of two
 * decoded strings to showVideoInfo or showAudioInfo. Both helpers write into fixed TextViews, so
 * when a file has several streams of one type, the last one shown wins.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import app.core.StringDecoder;
import app.util2.FileUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.cyrovia.md0.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class InfoActivity extends BaseActivity {
    public static final String tag=StringDecoder.decode(new byte[]{},new byte[]{});

    /**
     * Fills in the resolution as width and height between decoded labels, the frame rate with a
     * decoded substring removed, the bitrate in thousands by integer division and the codec name.
     */
    public final void showVideoInfo(StreamInformation stream) {
        ((TextView) findViewById(R.id.resolutionTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.getWidth() + StringDecoder.decode(new byte[]{},new byte[]{}) + stream.getHeight());
        ((TextView) findViewById(R.id.frameTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.getRealFrameRate().replace(StringDecoder.decode(new byte[]{},new byte[]{}), "") + StringDecoder.decode(new byte[]{},new byte[]{}));
        ((TextView) findViewById(R.id.bitrateTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{})+Long.valueOf(stream.getBitrate()) / 1000 + StringDecoder.decode(new byte[]{},new byte[]{}));
        ((TextView) findViewById(R.id.vCodeTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.getCodec());
    }

    /**
     * Sample rate and bitrate are divided by 1000 with integer division, which drops the fraction;
     * for example, 44100 gives 44 and 128000 gives 128.
     */
    public final void showAudioInfo(StreamInformation stream) {
        ((TextView) findViewById(R.id.sampleTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + ((long) Long.valueOf(stream.getSampleRate()) / 1000) + StringDecoder.decode(new byte[]{},new byte[]{}));
        TextView aCodeTV = findViewById(R.id.aCodeTv);
        String acode = stream.getChannelLayout();
        // A channel layout equal, ignoring case, to either decoded string is swapped for a decoded
        // label. Any other layout is shown unchanged, including null, since equalsIgnoreCase
        // returns false for null.
        if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(acode)) {
            acode = StringDecoder.decode(new byte[]{},new byte[]{});
        } else if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(acode)) {
            acode = StringDecoder.decode(new byte[]{},new byte[]{});
        }
        aCodeTV.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + stream.getCodec() + StringDecoder.decode(new byte[]{},new byte[]{}) + acode);

        ((TextView) findViewById(R.id.abitrateTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + Long.valueOf(stream.getBitrate()) / 1000 + StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // The extra key is a decoded string, and the launching code must use the same key.
        String mediaPath=getIntent().getStringExtra(StringDecoder.decode(new byte[]{},new byte[]{}));

        // An empty path, or a path to a file that does not exist, closes the screen before FFprobe
        // is called.
        if(TextUtils.isEmpty(mediaPath)|| !(new File(mediaPath)).exists()){
            finish();
            return;
        }

        MediaInformation info = FFprobe.getMediaInformation(mediaPath);
        File mFile = new File(mediaPath);
        ((TextView) findViewById(R.id.fileTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + mediaPath);
        ((TextView) findViewById(R.id.sizeTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.formatFileSize(mFile.length()));
        ((TextView) findViewById(R.id.nameTv)).setText(StringDecoder.decode(new byte[]{},new byte[]{}) + mFile.getName());

        // When FFprobe returns null, only the file fields are shown.
        if(info!=null) {
            TextView durationTv = findViewById(R.id.durationTv);
            DecimalFormat df = new DecimalFormat(StringDecoder.decode(new byte[]{},new byte[]{}));
            // The duration string is parsed as a float and formatted with a decoded DecimalFormat
            // pattern.
            String duration=df.format(Float.valueOf(info.getDuration()));
            durationTv.setText(StringDecoder.decode(new byte[]{},new byte[]{})  + duration +
                    StringDecoder.decode(new byte[]{},new byte[]{}));

            List<StreamInformation> streamList = info.getStreams();
            // With no stream list, only the file fields and the duration appear.
            if (streamList == null) return;
            for (StreamInformation stream : streamList) {
                // Streams of any other type are skipped.
                if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(stream.getType())) {
                    showVideoInfo(stream);
                } else if (StringDecoder.decode(new byte[]{},new byte[]{}).equalsIgnoreCase(stream.getType())) {
                    showAudioInfo(stream);
                }
            }
        }
    }
}
