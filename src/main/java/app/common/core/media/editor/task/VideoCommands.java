package app.common.core.media.editor.task;

import app.media.command.FfmpegCommands;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

/**
 * 视频转 mp3 (Mp4ToMp3Activity)
 */
public class VideoCommands {

    /**
     * 运行 ffmpeg 把视频的音轨转成 mp3，返回 ffmpeg 的输出日志
     */
    public static String toMp3(String inputPath, String outputPath) {
        FFmpeg.execute(FfmpegCommands.buildConvertCommand(inputPath, outputPath));
        return Config.getLastCommandOutput();
    }
}
