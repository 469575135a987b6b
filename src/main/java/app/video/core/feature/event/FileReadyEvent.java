package app.video.core.feature.event;

import java.io.File;

/**
 * 解析结果中的文件已下载完成，可以打开
 */
public class FileReadyEvent {

    public File file;

    public FileReadyEvent(File file) {
        this.file = file;
    }
}
