package com.android.approval.file_choose;

import java.io.Serializable;

/**
 * 文件选择器的配置
 */
public class FileChooserConfig implements Serializable {

    public enum Mode {
        Open
    }

    public Mode mode = Mode.Open;
    /** 可选的后缀，多个之间用非字母数字的字符隔开；为空时不过滤 */
    public String suffix;
    public String filterSuffix;
    /** 起始的根目录；为空时用外部存储根目录 */
    public String rootPath;
    /** 打开时所在目录；为空时用根目录 */
    public String initialPath;
}
