package com.android.approval.file_choose;

/**
 * 选择器的结果：选中的文件或文件夹路径
 */
public class FolderChooserResult {
    public String path;

    public FolderChooserResult(String path) {
        this.path = path;
    }
}
