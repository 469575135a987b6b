// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.StatisticsCallback.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {

    void apply(Statistics statistics);
}
