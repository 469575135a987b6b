// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.StreamInformation:
// one entry of /usr/bin/ffprobe's "streams" array.
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

public class StreamInformation {

    private final String type;
    private final String codec;
    private final Long width;
    private final Long height;
    private final Long bitrate;
    private final Long sampleRate;
    private final String channelLayout;
    private final String realFrameRate;

    StreamInformation(JSONObject stream) {
        type = optString(stream, "codec_type");
        codec = optString(stream, "codec_name");
        width = optLong(stream, "width");
        height = optLong(stream, "height");
        bitrate = optLong(stream, "bit_rate");
        sampleRate = optLong(stream, "sample_rate");
        channelLayout = optString(stream, "channel_layout");
        realFrameRate = optString(stream, "r_frame_rate");
    }

    static Long optLong(JSONObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        try {
            return Long.valueOf(json.get(key).toString());
        } catch (Exception e) {
            return null;
        }
    }

    static String optString(JSONObject json, String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    public Long getBitrate() {
        return bitrate;
    }

    public String getChannelLayout() {
        return channelLayout;
    }

    public String getCodec() {
        return codec;
    }

    public Long getHeight() {
        return height;
    }

    public String getRealFrameRate() {
        return realFrameRate;
    }

    public Long getSampleRate() {
        return sampleRate;
    }

    public String getType() {
        return type;
    }

    public Long getWidth() {
        return width;
    }
}
