package com.android.approval.file_choose;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;

import java.io.File;

/**
 * 文件选择器：逐级浏览目录，点击文件即返回其路径
 */
public class FileChooserActivity extends FolderChooserActivity {
    public static final String EXTRA_CONFIG = "file_chooser_config";

    public static Intent createIntent(Context context, FileChooserConfig config) {
        return new Intent(context, FileChooserActivity.class).putExtra(EXTRA_CONFIG, config);
    }

    public static FolderChooserResult obtainResult(Intent data) {
        return FolderChooserActivity.obtainResult(data);
    }

    private FileChooserConfig config() {
        FileChooserConfig config = (FileChooserConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        return config == null ? new FileChooserConfig() : config;
    }

    @Override
    protected File startDir() {
        FileChooserConfig config = config();
        String dir = !TextUtils.isEmpty(config.initialPath) ? config.initialPath : config.rootPath;
        return TextUtils.isEmpty(dir) ? Environment.getExternalStorageDirectory() : new File(dir);
    }

    @Override
    protected boolean accept(File file) {
        if (file.isDirectory()) {
            return !file.isHidden();
        }
        String suffix = config().suffix;
        if (TextUtils.isEmpty(suffix)) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String s : suffix.toLowerCase().split("[^a-z0-9]+")) {
            if (!s.isEmpty() && name.endsWith("." + s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onFileClick(File file) {
        finishWith(file);
    }
}
