// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.Statistics:
// the processed time (ms) read from /usr/bin/ffmpeg's progress output.
package com.arthenica.mobileffmpeg;

public class Statistics {

    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
