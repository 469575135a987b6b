package com.android.approval.file_choose;

import java.io.Serializable;
import java.util.List;

/**
 * 文件夹选择器的配置
 */
public class FolderChooserConfig implements Serializable {
    /** 可选的根目录；为空时用外部存储根目录 */
    public List<String> rootPaths;
    public boolean showHidden;
    public String title;
    /** 打开时所在目录；为空时用第一个根目录 */
    public String initialPath;
}
