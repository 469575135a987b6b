/*
 * Gives fragments a shared lifecycle: the root view is inflated once and reused, a presenter from
 * createPresenter is attached with this fragment as its PromptView once the view exists, and then
 * initView, initListener and initData run in that order. EventBus registration follows onStart and
 * onStop, so events arrive only while the fragment is started. Loading indicators are delegated to
 * the hosting BaseActivity, messages go to a toast, and the presenter is detached in onDestroy.
 */
package com.pellarex.baselib.base;

import app.prompt.BasePresenter;
import app.prompt.PromptView;
import app.util.ToastUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.trello.rxlifecycle3.components.support.RxFragment;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment<P extends BasePresenter> extends RxFragment implements PromptView {

    /**
     * Set in onAttach only when the host is a BaseActivity; otherwise it stays null, and
     * showLoading, hideLoading and the start helpers have no activity to use.
     */
    private BaseActivity mActivity;
    public P mPresenter;
    public View mRootView;

    public BaseActivity getBaseActivity() {
        return mActivity;
    }

    @Override
    public void hideLoading() {
        mActivity.hideLoading();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            this.mActivity = (BaseActivity) getActivity();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // 提供给子类做layout渲染
        if (mRootView == null) {
            // Inflated with a null parent, so the root element's XML layout params are not
            // applied; later calls reuse this same view instead of inflating again.
            mRootView = inflater.inflate(getLayoutId(), null);
        }
        // A reused root view may still be attached to the container of an earlier view instance,
        // and a view cannot have two parents, so it is detached before being returned.
        ViewGroup vg = (ViewGroup) mRootView.getParent();
        if (vg != null) {
            vg.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached only when the fragment itself is destroyed, not when just its view is.
        if (mPresenter != null) {
            mPresenter.detachView();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 注册事件总线
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // 取消注册事件总线
        if (useEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new presenter is created on each onViewCreated and attached before the init hooks so
        // they can call into it; a null presenter is allowed.
        mPresenter = createPresenter();
        if (mPresenter != null) {
            mPresenter.attachView(this);
        }
        //初始化视图
        initView();
        //初始化监听器
        initListener();
        //加载数据
        initData();
    }

    /**
     * 要不要使用事件总线
     */
    public abstract boolean useEventBus();

    /**
     * May return null for fragments without a presenter, in which case both attach and detach are
     * skipped.
     */
    public abstract P createPresenter();

    /**
     * 提供layout id
     */
    @LayoutRes
    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initListener();

    public abstract void initData();

    @Override
    public void showLoading() {
        mActivity.showLoading();
    }

    @Override
    public void showMsg(String code, String msg) {
        // Only the message text is shown; the code argument is ignored.
        ToastUtils.showToast(getContext(), msg);
    }


    public void startActivity(Class<?> desClass, Bundle data) {
        Intent intent = new Intent();
        intent.setClass(getBaseActivity(), desClass);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }


    public void startActivityForResult(Class<?> desClass, Bundle data, int reqCode) {
        Intent intent = new Intent();
        intent.setClass(getBaseActivity(), desClass);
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
