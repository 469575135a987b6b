// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.MediaInformation:
// holds what /usr/bin/ffprobe reports for a file (its "format" and "streams").
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaInformation {

    private final Long bitrate;
    private final String duration;
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JSONObject json) {
        JSONObject format = json.optJSONObject("format");
        if (format == null) {
            format = new JSONObject();
        }
        // ffprobe gives bit/s; the callers compare it with their kb/s bitrate choices
        Long bitsPerSecond = StreamInformation.optLong(format, "bit_rate");
        bitrate = bitsPerSecond == null ? null : bitsPerSecond / 1000;
        // seconds, as ffprobe prints them; the callers parse it with Float.valueOf
        duration = format.has("duration") ? format.optString("duration") : null;
        JSONArray array = json.optJSONArray("streams");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject stream = array.optJSONObject(i);
                if (stream != null) {
                    streams.add(new StreamInformation(stream));
                }
            }
        }
    }

    public Long getBitrate() {
        return bitrate;
    }

    public String getDuration() {
        return duration;
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
