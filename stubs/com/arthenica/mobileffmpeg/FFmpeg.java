// Stand-in for mobile-ffmpeg 4.3.x com.arthenica.mobileffmpeg.FFmpeg:
// hands each command on to Debian's /usr/bin/ffmpeg and returns its exit code (its output is kept for Config).
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    private static final Pattern TIME = Pattern.compile("time=(-?)(\\d+):(\\d+):(\\d+)(?:\\.(\\d+))?");

    private static Process running;
    private static boolean cancelled;

    public static int execute(String command) {
        return execute(parseArguments(command));
    }

    public static int execute(String[] arguments) {
        List<String> cmd = new ArrayList<>();
        cmd.add("/usr/bin/ffmpeg");
        cmd.add("-nostdin");
        for (String a : arguments) {
            cmd.add(a);
        }
        Process process;
        synchronized (FFmpeg.class) {
            cancelled = false;
            try {
                process = new ProcessBuilder(cmd)
                        .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")))
                        .start();
            } catch (Exception e) {
                return 1;
            }
            running = process;
        }
        try (Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            StringBuilder output = new StringBuilder();
            int c;
            while ((c = err.read()) != -1) {
                output.append((char) c);
                if (c == '\r' || c == '\n') {
                    report(line);
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            report(line);
            Config.lastCommandOutput = output.toString();
            int rc = process.waitFor();
            synchronized (FFmpeg.class) {
                if (running == process) {
                    running = null;
                }
                return cancelled ? 255 : rc;
            }
        } catch (Exception e) {
            process.destroy();
            return 255;
        }
    }

    public static void cancel() {
        synchronized (FFmpeg.class) {
            if (running != null) {
                cancelled = true;
                running.destroy();
            }
        }
    }

    // ffmpeg's progress lines carry "time=HH:MM:SS.xx"; handed to the statistics callback in ms
    private static void report(CharSequence line) {
        Matcher m = TIME.matcher(line);
        if (!m.find()) {
            return;
        }
        String frac = m.group(5) == null ? "0" : (m.group(5) + "00").substring(0, 3);
        long ms = ((Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 60
                + Long.parseLong(m.group(4))) * 1000 + Long.parseLong(frac);
        if (!m.group(1).isEmpty()) {
            ms = -ms;
        }
        Statistics statistics = new Statistics((int) ms);
        Config.lastReceivedStatistics = statistics;
        StatisticsCallback callback = Config.statisticsCallback;
        if (callback != null) {
            callback.apply(statistics);
        }
    }

    // splits on spaces; single or double quotes group words and are dropped
    static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inToken = true;
            } else if (c == ' ') {
                if (inToken) {
                    args.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            args.add(current.toString());
        }
        return args.toArray(new String[0]);
    }
}
