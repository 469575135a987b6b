// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.Config:
// return code, the statistics callback that FFmpeg (the /usr/bin/ffmpeg stand-in) feeds and the
// output (log) of the last command.
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    static volatile StatisticsCallback statisticsCallback;
    static volatile Statistics lastReceivedStatistics;
    static volatile String lastCommandOutput;

    public static void enableStatisticsCallback(StatisticsCallback statisticsCallback) {
        Config.statisticsCallback = statisticsCallback;
    }

    public static void resetStatistics() {
        lastReceivedStatistics = null;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
