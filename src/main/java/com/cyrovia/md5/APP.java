/*
 * Sets up process-wide state when the app starts. It stores the Application in the static context,
 * pre-initializes Umeng analytics with a channel read from manifest meta-data, and runs init()
 * only when a stored boolean flag is true. init() then wires in crash reporting, the reflective
 * tweaks, the file check, the video cache, a config flag, a permission-gated report and the ad
 * SDK. Every static method here reads context, so none of them may run before onCreate has
 * assigned it. onTerminate releases the player manager first and then the device manager.
 */
package com.cyrovia.md5;

import app.core.FileHelper;
import app.core.StringDecoder;
import app.dialog.StartupReporter;
import app.util.PackageUtil;
import app.util2.Constants;
import app.util2.SettingsStore;
import app.util2.SignatureChecker;
import app.core.sdk.SdkInitializer;
import app.platform.sdk.AppSdk;
import app.dlna.core.manager.DeviceManager;
import app.dlna.core.manager.PlayerManager;
import app.video.cache.config.VideoCacheConfig;
import app.video.cache.config.VideoCacheManager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.pellarex.baselib.app.BaseApplication;
import com.pellarex.baselib.utils.SPUtil;
import com.tencent.bugly.Bugly;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class APP extends BaseApplication {
    private static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Assigned only inside init(): true when the manifest meta-data value matches the given
     * pattern. Until init() runs it stays false.
     */
    public static boolean isHuawei = false;
    /**
     * Set to this Application in onCreate; init(), initVideoCache() and closeAndroid10Dialog() all
     * read it.
     */
    public static Context context;
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate touches them.
        MultiDex.install(base);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built from a fresh builder that has no detections or penalties
        // enabled.
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= 24) {
            builder.detectFileUriExposure();
        }
        context = this;
        String channel = PackageUtil.getMetaData(context, StringDecoder.decode(new byte[]{},
                new byte[]{}));
        UMConfigure.preInit(this, StringDecoder.decode(new byte[]{},
                new byte[]{}), channel);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        // get returns a Boolean here because the default is a Boolean, which lets the cast unbox
        // it; an absent key yields false, so init() is skipped.
        boolean initAllowed = (boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        if (initAllowed) {
            init();
        }
    }

    public static void init() {
        AppSdk.init(context);
        isHuawei = PackageUtil.getMetaData(context, StringDecoder.decode(new byte[]{},
                new byte[]{}))
                .matches(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String bugly_id = StringDecoder.decode(new byte[]{}, new byte[]{});
        Bugly.init(APP.context, bugly_id, false);
        closeAndroid10Dialog();
        new FileHelper().scheduleCheck();
        initVideoCache();
        new SdkInitializer(context).setDebug(false);
        // True only when the stored setting, or the default passed when it is absent, equals the
        // compared string.
        Constants.configEnabled = SettingsStore
                .getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .equals(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The one-time report runs only when this permission is already granted; otherwise it is
        // skipped with no retry in this method.
        boolean hasPermission = ContextCompat.checkSelfPermission(context, StringDecoder.decode(new byte[]{},
                new byte[]{}))
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            new StartupReporter().reportOnce();
        }
        // 穿山甲sdk
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId(Constants.adAppId)// app id
                        .useTextureView(false)
                        .appName(StringDecoder.decode(new byte[]{},
                                new byte[]{}))// app 名称
                        .titleBarTheme(1)//标题栏主题
                        .allowShowNotify(true)//是否允许sdk展示通知栏提示
                        .debug(false)//debug关闭
                        .directDownloadNetworkType(4)//允许直接下载的网络条件
                        .supportMultiProcess(false)
                        .asyncInit(true)
                        .build(),
                new TTAdSdk.InitCallback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void fail(int code, String msg) {

                    }
                });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Player is released before devices are destroyed.
        PlayerManager.getInstance().release();
        DeviceManager.getInstance().destroy();

    }

    /**
     * 初始化视频缓存
     */
    private static void initVideoCache() {
        // Each config setter is called before VideoCacheManager.init receives the config, so the
        // manager starts with these values.
        SdkInitializer.getInstance(context).setDebug(false);
        VideoCacheConfig config = new VideoCacheConfig();
        config.setCacheEnabled(true);
        config.setPort(2);
        config.setCacheDir(context);
        config.setMaxFileSize(1000);
        config.setRequireValidDir(false);
        VideoCacheManager.getInstance().init(config);
    }

    /**
     * Android 10 上关闭弹窗
     */
    public static void closeAndroid10Dialog() {
        try {
            // Loads a class by name and makes its String constructor accessible; any reflective
            // failure is printed and swallowed, so the signature check and second block still run.
            String className = StringDecoder.decode(new byte[]{}, new byte[]{});
            Class cls = Class.forName(className);
            Constructor declaredConstructor = cls.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SignatureChecker.verifySignature();
        try {
            // 通过反射取得实例，并把其中的标志字段设为 true
            Class targetClass = Class.forName(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            // The static no-argument method is invoked with a null receiver to obtain the
            // instance, whose field is then forced to true; if any lookup or call throws, the
            // trace is printed and the field is left untouched.
            Method instanceMethod = targetClass.getDeclaredMethod(StringDecoder.decode(new byte[]{}, new byte[]{}));
            instanceMethod.setAccessible(true);
            Object instance = instanceMethod.invoke(null);
            Field flagField = targetClass.getDeclaredField(StringDecoder.decode(new byte[]{}, new byte[]{}));
            flagField.setAccessible(true);
            flagField.setBoolean(instance, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
