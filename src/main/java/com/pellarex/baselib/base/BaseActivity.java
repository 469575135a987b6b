/*
 * Supplies a common base for screens: onCreate locks portrait, inflates the subclass layout,
 * passes the launch intent to handleIntent, sets up the action bar, optionally registers with
 * EventBus, then runs the initView, initListener and initData hooks in that order. Subclasses
 * share a loading-dialog pair, an up-button handler and class-based startActivity helpers, and
 * BaseFragment forwards its own loading calls here. After the hooks, a hex digest of the app
 * signing certificate is compared against a prefix, and the screen is finished if it does not
 * match.
 */
package com.pellarex.baselib.base;

import app.core.StringDecoder;
import app.util.LoadingDialog;
import app.prompt.UsagePrompter;
import app.util.DigestUtils;
import app.util2.SignatureChecker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends RxAppCompatActivity {

    public static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * 布局渲染后 view
     */
    public View decorView;

    /**
     * Nothing in this class creates this dialog; it is only dismissed and cleared by
     * closeShowingDialog, so a subclass that shows one must assign it here for onDestroy to close
     * it.
     */
    public ProgressDialog progressDialog = null;

    /**
     * 关闭当前窗口的dialog对话框
     */
    public void closeShowingDialog() {
        // The reference is cleared only when the dialog was showing; a dialog that is not showing
        // keeps its reference.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        new UsagePrompter().prefetchIfNeeded();
    }

    public void hideLoading() {
        LoadingDialog.dismissDialog();
    }

    public final void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (getIntent() != null) {
                // The title comes from an intent extra; an absent or empty value leaves the
                // default action bar title in place.
                String headTitle = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (!TextUtils.isEmpty(headTitle)) getSupportActionBar().setTitle(headTitle);
            }
        }
    }

    /**
     * 初始化相关信息
     */
    public abstract void initView();

    /**
     * 处理启动该页面的intent，在setContentView之后调用
     */
    public abstract void handleIntent(Intent intent);

    /**
     * 注册监听器
     */
    public abstract void initListener();

    /**
     * 要不要使用事件总线
     */
    public boolean useEventBus() {
        // Defaults to no EventBus; a subclass that returns true is registered in onCreate and
        // unregistered in onDestroy.
        return false;
    }

    /**
     * 拉取数据
     */
    public abstract void initData();

    /**
     * 提供layout id
     */
    @LayoutRes
    public abstract int getLayoutId();

    public void showLoading() {
        LoadingDialog.showDialog(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 默认竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 设置界面布局
        setContentView(getLayoutId());
        // Read after setContentView so the window's decor view already holds the inflated layout.
        decorView = getWindow().getDecorView();

        Intent intent = getIntent();
        // Runs before initView so subclasses can read launch extras while building their views.
        if (intent != null) handleIntent(intent);

        initActionBar();

        // 注册事件总线
        if (useEventBus()) {
            // Registered before the init hooks so subscriber methods are already in place while
            // initView, initListener and initData run.
            EventBus.getDefault().register(this);
        }

        // 初始化view
        initView();

        // 初始化监听器
        initListener();

        new UsagePrompter().maybePrompt(this);

        // 拉取数据
        initData();

        // 校验应用签名摘要，不匹配则关闭页面
        String apkDigest = DigestUtils.digestToHex(SignatureChecker.getSignature(this, getPackageName()).toByteArray());
        // A null digest, or one without the expected prefix, finishes the activity; this check
        // runs after initData, so work started there has already begun.
        if (apkDigest == null || !apkDigest.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消注册事件总线
        if (useEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        closeShowingDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button enabled in initActionBar simply closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void startActivity(Class<?> desClass, Bundle data) {
        Intent intent = new Intent();
        intent.setClass(this, desClass);
        // A null bundle starts the target with no extras; the one-argument overloads below pass
        // null.
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }


    public void startActivityForResult(Class<?> desClass, Bundle data, int reqCode) {
        Intent intent = new Intent();
        intent.setClass(this, desClass);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivityForResult(intent, reqCode);
    }

    public void startActivity(Class<?> desClass) {
        startActivity(desClass, null);
    }

    public void startActivityForResult(Class<?> desClass, int reqCode) {
        startActivityForResult(desClass, null, reqCode);
    }
}
