/*
 * Reworks a video by cutting it into slices with FFmpeg. It deletes a random block of slices and
 * copies one slice, or a scaled file, into another block. The remaining slices are renumbered and
 * joined, and a further command combines the joined file with the source path. Input and output
 * travel in the Bundle, with the result path written back under a decoded key. Slices sit in a
 * cache folder named from the path's hash, which is cleared before and removed after each run.
 */
package app.videoeditor.segment;

import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.util2.FileUtils;

import android.os.Bundle;
import android.util.Log;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.cyrovia.md5.APP;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 视频片段提取工具类
 * 将视频按指定时长切片，并重组为新视频
 */
public class VideoSegmenter {
    /**
     * Set only when scaling is requested, and kept across calls on the same instance.
     */
    public File outputFile;

    /**
     * 切片并重拼视频
     */
    public void splitVideo(Bundle bundle) {
        String path = bundle.getString(StringDecoder.decrypt(new byte[]{}, new byte[]{}), "");
        boolean needScale = bundle.getBoolean(StringDecoder.decrypt(new byte[]{}, new byte[]{}), false);

        if (needScale) {
            int[] dim = FfmpegCommands.getVideoSize(path);
            // Width and height digits are joined directly, so 720 and 1280 give 7201280, and a
            // file made earlier for that size is reused.
            outputFile = new File(PathManager.ensureWorkDir(), StringDecoder.decrypt(new byte[]{}, new byte[]{}) + dim[0] + dim[1] + StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            // Only an existing, non-empty file counts as ready; otherwise FFmpeg builds it.
            boolean exists = outputFile.exists() && outputFile.length() > 0;
            if (!exists) {
                FFmpeg.execute(FfmpegCommands.buildCommandWithTitle("" + dim[0], "" + dim[1], outputFile.getPath()));
            }
        }

        int maxDuration = bundle.getInt(StringDecoder.decrypt(new byte[]{}, new byte[]{}), 3);
        // This value drives both the slicing command and the slice arithmetic below.
        int duration = FfmpegCommands.getRotation(path);
        File cacheDir = APP.context.getExternalCacheDir();
        // The hash gives one slice folder per source path; abs keeps the minus sign out of the
        // name.
        File sliceDir = new File(cacheDir, "" + Math.abs(path.hashCode()));

        try {
            if (sliceDir.exists()) {
                // Clears leftovers from an earlier run of the same path.
                PathManager.deleteRecursively(sliceDir);
            } else {
                sliceDir.mkdirs();
            }

            String slicePath = sliceDir.getPath();
            int result = FFmpeg.execute(FfmpegCommands.buildDirectoryPathCommand(path, slicePath, duration));
            if (result == 0) {
                List<File> files = new ArrayList<>();
                for (File file : sliceDir.listFiles()) {
                    files.add(file);
                }
                // Sorting by name gives a fixed order, since listFiles guarantees none.
                Collections.sort(files, (a, b) -> a.getName().compareTo(b.getName()));

                // 随机查找开始位置
                int start = new Random().nextInt(duration - maxDuration);
                int removeRange = start + duration;
                int idSequential = removeRange;
                for (int i = 0; i < files.size(); i++) {
                    // Positions repeat every 2*duration. With duration 10, start 4 and maxDuration
                    // 3, ids 4 to 6 are deleted and ids 14 to 16 (removeRange 14) receive copies.
                    int id = i % (duration * 2);
                    if (id >= start && id < start + maxDuration) {
                        files.get(i).delete();
                    } else if (id >= removeRange && id < removeRange + maxDuration) {
                        if (id == removeRange) {
                            // idSequential is fixed at the first slice of the copy block, so every
                            // copy in that block comes from that slice and is named with the
                            // current index i.
                            idSequential = i;
                        }

                        File file = files.get(idSequential);
                        FileUtils.copyFile(needScale ? outputFile : file, new File(file.getParent(), file.getName().replace(StringDecoder.decrypt(new byte[]{}, new byte[]{}), StringDecoder.decrypt(new byte[]{}, new byte[]{}) + i + StringDecoder.decrypt(new byte[]{}, new byte[]{}))));
                    }
                }

                // Lists again so deleted slices drop out and the new copies are included.
                files.clear();
                for (File file : sliceDir.listFiles()) {
                    files.add(file);
                }
                Collections.sort(files, (a, b) -> a.getName().compareTo(b.getName()));

                // 文件名重命名
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    DecimalFormat dF = new DecimalFormat(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
                    // Renames to consecutive numbers from 1 so the join command sees an unbroken
                    // sequence.
                    String id = dF.format(i + 1);
                    file.renameTo(new File(file.getParent(), StringDecoder.decrypt(new byte[]{}, new byte[]{}) + id + StringDecoder.decrypt(new byte[]{}, new byte[]{})));
                }

                // 拼接片段形成完整视频
                String targetPath = PathManager.newOutputPath();
                FFmpeg.execute(FfmpegCommands.buildTextOverlayCommand(sliceDir.getPath(), targetPath, duration));

                String newTarget = PathManager.newOutputPath();
                FFmpeg.execute(FfmpegCommands.buildSimpleVideoCommand(targetPath, path, newTarget));
                // The intermediate join output is deleted after the second command; only newTarget
                // is reported in the bundle.
                new File(targetPath).delete();
                bundle.putString(StringDecoder.decrypt(new byte[]{}, new byte[]{}), newTarget);
            } else if (result == 255) {
                Log.w(StringDecoder.decrypt(new byte[]{}, new byte[]{}), StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after an exception, so slices never outlive the call.
            PathManager.deleteRecursively(sliceDir);
        }
    }
}
