package com.cyrovia.md5;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Real media for the tests, made by the machine's ffmpeg (Debian's, as .ci/run installs it). */
public final class TestMedia {
    /** Runs ffmpeg with the arguments and dir/name as its output, and asserts that it succeeded. */
    public static File make(File dir, String name, String... arguments) throws Exception {
        File out = new File(dir, name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(arguments));
        command.add(out.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return out;
    }

    private TestMedia() {
    }
}
