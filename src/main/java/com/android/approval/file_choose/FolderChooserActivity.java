package com.android.approval.file_choose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件夹选择器：逐级浏览目录，菜单“选择”返回当前目录
 */
public class FolderChooserActivity extends AppCompatActivity {
    public static final String EXTRA_CONFIG = "folder_chooser_config";
    public static final String EXTRA_PATH = "chooser_path";

    private File current;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Intent createIntent(Context context, FolderChooserConfig config) {
        return new Intent(context, FolderChooserActivity.class).putExtra(EXTRA_CONFIG, config);
    }

    public static FolderChooserResult obtainResult(Intent data) {
        return new FolderChooserResult(data == null ? null : data.getStringExtra(EXTRA_PATH));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) {
                show(file);
            } else {
                onFileClick(file);
            }
        });
        setContentView(listView);
        show(startDir());
    }

    protected File startDir() {
        FolderChooserConfig config = (FolderChooserConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config != null && !TextUtils.isEmpty(config.title)) {
            setTitle(config.title);
        }
        if (config != null && !TextUtils.isEmpty(config.initialPath)) {
            return new File(config.initialPath);
        }
        if (config != null && config.rootPaths != null && !config.rootPaths.isEmpty() && !TextUtils.isEmpty(config.rootPaths.get(0))) {
            return new File(config.rootPaths.get(0));
        }
        return Environment.getExternalStorageDirectory();
    }

    protected boolean accept(File file) {
        FolderChooserConfig config = (FolderChooserConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        boolean showHidden = config != null && config.showHidden;
        return file.isDirectory() && (showHidden || !file.isHidden());
    }

    protected void onFileClick(File file) {
    }

    /** 列出目录内容：上一级在最前，其后目录与文件按名称排序 */
    protected final void show(File dir) {
        current = dir;
        entries.clear();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
        }
        File[] files = dir.listFiles(this::accept);
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            entries.addAll(Arrays.asList(files));
        }
        adapter.clear();
        for (File file : entries) {
            adapter.add(file == parent ? ".." : file.getName());
        }
        setTitle(dir.getAbsolutePath());
    }

    protected final void finishWith(File file) {
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_PATH, file.getAbsolutePath()));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            finishWith(current);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
