package com.cyrovia.md5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import app.util2.Constants;

import com.pellarex.baselib.app.BaseApplication;
import com.pellarex.baselib.utils.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class APPTest {
    private APP app;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        app = (APP) RuntimeEnvironment.getApplication();
        APP.isHuawei = false;
        Constants.configEnabled = false;
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() {
        // init() installs Bugly's crash handler, which would end the test JVM when a later background
        // thread dies; the next test classes run without it
        Thread.setDefaultUncaughtExceptionHandler(handler);
        APP.isHuawei = false;
    }

    @Test
    public void startWithoutConsentSkipsInit() {
        assertSame(app, APP.context);
        assertSame(app, BaseApplication.getContext());
        app.onCreate();
        assertFalse(APP.isHuawei);
        assertFalse(Constants.configEnabled);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startWithConsentRunsInit() {
        // the consent flag is stored under the app's hidden key
        SPUtil.put("", true);
        app.onCreate();
        // channel meta-data is missing, so the hidden channel key itself is matched
        assertTrue(APP.isHuawei);
        assertTrue(Constants.configEnabled);
        // the signature digest uses a hidden algorithm, so the check fails and ends the process
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
