package com.pellarex.baselib.base;

import app.prompt.BasePresenter;
import app.prompt.PromptView;
import app.util.ToastUtils;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

/**
 * MVP 页面基类：创建 Presenter 并与页面绑定
 */
public abstract class BaseMvpActivity<P extends BasePresenter> extends BaseActivity implements PromptView {

    public P presenter;

    public abstract P createPresenter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    public void initTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void showMsg(String code, String msg) {
        ToastUtils.showToast(this, msg);
    }
}
