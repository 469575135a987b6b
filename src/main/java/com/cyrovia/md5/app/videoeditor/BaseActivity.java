package com.cyrovia.md5.app.videoeditor;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

/**
 * 带标题栏返回键的页面基类
 */
public class BaseActivity extends RxAppCompatActivity {

    public void initTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
