// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.Config:
// return code and the statistics callback that FFmpeg (the /usr/bin/ffmpeg stand-in) feeds.
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    static volatile StatisticsCallback statisticsCallback;
    static volatile Statistics lastReceivedStatistics;

    public static void enableStatisticsCallback(StatisticsCallback statisticsCallback) {
        Config.statisticsCallback = statisticsCallback;
    }

    public static void resetStatistics() {
        lastReceivedStatistics = null;
    }
}
