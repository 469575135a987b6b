/*
 * Builds unique, timestamped file paths under a shared working directory, which defaults to a
 * folder inside the public Movies directory. createTimestampedPath does the work for each new*Path
 * helper. Under one lock it creates the directory, joins a timestamp-based name with the suffix,
 * sleeps one millisecond and creates the empty file before returning its path. Recursive deletion
 * and extension parsing are also provided.
 */
package app.media.command;

import app.core.StringDecoder;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 路径管理类,负责文件路径的生成和管理
 */
public class PathManager {

    public static final String defaultSuffix = StringDecoder.decrypt(new byte[]{}, new byte[]{});
    // 线程同步锁对象
    public static final Object pathLock = new Object();
    //基础目录
    public static final String moviesRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + StringDecoder.decrypt(new byte[]{}, new byte[]{});

    // 当前工作目录
    public static String workDir = moviesRoot;
    public static String cachedPrefix = "";
    public static String cachedSuffix = "";

    /**
     * 生成路径
     */
    public static String createTimestampedPath(String directory, String suffix) {
        // 线程同步
        synchronized (pathLock) {
            File file = new File(directory);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Adds the separator only when it is missing, so a directory given with or without a
            // trailing one yields the same path.
            String rootDir = directory.endsWith(StringDecoder.decrypt(new byte[]{}, new byte[]{})) ? directory : (directory + StringDecoder.decrypt(new byte[]{}, new byte[]{}));


            SimpleDateFormat sDF = new SimpleDateFormat(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            final String timestamp = sDF.format(new Date(System.currentTimeMillis()));
            // A suffix that already starts with the decoded marker is appended as is; otherwise
            // the marker is inserted between timestamp and suffix.
            String name = (suffix.startsWith(StringDecoder.decrypt(new byte[]{}, new byte[]{})) ? timestamp : (timestamp + StringDecoder.decrypt(new byte[]{}, new byte[]{}))) + suffix;
            try {
                // The lock is still held during this sleep, so the next caller reads a later clock
                // value.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 拼接获得文件路径
            String path = rootDir + name;
            File newF = new File(path);
            if (!newF.exists()) {
                try {
                    // Creates the file up front to reserve the name; a failure is only logged, and
                    // the path is still returned.
                    newF.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return path;
        }
    }

    public static String newPath(String fmt) {
        // fmt is passed straight through as the suffix.
        return createTimestampedPath(workDir, fmt);
    }

    public static String newVideoPath() {
        return createTimestampedPath(workDir, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    public static String newAudioPath() {
        return createTimestampedPath(workDir, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    public static String newImagePath() {
        return createTimestampedPath(workDir, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    public static String newSubtitlePath() {
        return createTimestampedPath(workDir, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    public static String newOutputPath() {
        return createTimestampedPath(workDir, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    public static String newTempPath() {
        return createTimestampedPath(workDir, StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    /**
     * Deletes children depth first and stops at the first failure, returning false with the rest
     * left in place; a plain file goes straight to delete.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) return false;
            }
        }
        return dir.delete();
    }

    //获取后缀
    public static String getFileExtension(String path) {
        if (path == null) return "";
        // Uses the last dot, so archive.tar.gz gives gz, and a dot in a folder name counts too:
        // /a.b/c gives b/c; no dot or null gives an empty string.
        int pos = path.lastIndexOf('.');
        if (pos > -1) {
            return path.substring(pos + 1);
        } else {
            return "";
        }
    }

    public static String ensureWorkDir() {
        File dir = new File(workDir);
        // Falls back to moviesRoot only when the directory is missing and mkdir fails; mkdir
        // creates only the last level.
        if (!dir.exists() && !dir.mkdir()) {
            // 回退到默认目录
            workDir = moviesRoot;
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        return workDir;
    }

}
