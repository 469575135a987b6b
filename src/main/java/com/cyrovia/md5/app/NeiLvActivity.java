package com.cyrovia.md5.app;

import android.os.Bundle;

import com.cyrovia.md5.app.videoeditor.BaseActivity;

/**
 * 发现页“内录”入口打开的页面（原页面内容未随代码提供：只有带返回键的标题栏）
 */
public class NeiLvActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle("");
    }
}
