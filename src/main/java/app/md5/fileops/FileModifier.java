package app.md5.fileops;

import java.io.File;

/**
 * MD5 修改的 Model：改动文件内容使其 MD5 变化
 */
public interface FileModifier {

    boolean touchExif(File file);

    int stampFile(File file);

    boolean modifyWithMode(File file);
}
