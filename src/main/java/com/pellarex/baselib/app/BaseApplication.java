package com.pellarex.baselib.app;

import android.app.Application;
import android.content.Context;

import app.base.common.activity.ActivityStack;

/**
 * 应用基类：保存全局 Context
 */
public class BaseApplication extends Application {

    public static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        registerActivityLifecycleCallbacks(ActivityStack.getInstance());
    }
}
