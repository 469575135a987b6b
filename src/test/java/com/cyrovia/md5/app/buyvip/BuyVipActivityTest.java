package com.cyrovia.md5.app.buyvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.TokenCache;
import app.main.core.model.event.KamiEvent;
import app.util.DisplayUtil;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.app.PageWebActivity;
import com.pellarex.baselib.utils.SPUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyVipActivityTest {
    private BuyVipActivity activity;

    @Before
    public void setUp() {
        InstalledApp.install();
        // as MeFragment's VIP card starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyVipActivity.class).putExtra("", "");
        ActivityController<BuyVipActivity> controller = Robolectric.buildActivity(BuyVipActivity.class, intent);
        // onResume's server-time check needs the HTTP client, whose TLS protocol name is hidden
        assertThrows(LinkageError.class, controller::setup);
        activity = controller.get();
    }

    @Test
    public void submittedKeyStaysUnpaid() {
        assertTrue(activity.isFinishing()); // the signature check in force
        TextView wxid = activity.findViewById(R.id.wxidTv);
        Rect copyIcon = wxid.getCompoundDrawables()[2].getBounds();
        int dp15 = DisplayUtil.dpToPx(activity, 15.0f);
        assertEquals(new Rect(0, 0, dp15, dp15), copyIcon);
        // no channel meta-data: the hidden channel pattern matches, the online button is hidden
        assertEquals(View.GONE, activity.findViewById(R.id.onlineBtn).getVisibility());

        int toasts = ShadowToast.shownToastCount();
        ((EditText) activity.findViewById(R.id.secretEt)).setText("0123456789ABCDEFGHIJKLMN");
        activity.findViewById(R.id.submitBtn).performClick();
        // the connectivity service name is hidden: "no network", nothing is queried
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));
        assertEquals("", new TokenCache().getToken());
        assertFalse(new TokenCache().isTokenValid());
        assertEquals("", SPUtil.get("", ""));
    }

    @Test
    public void keyFromOnlinePageIsSubmitted() {
        activity.findViewById(R.id.onlineBtn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(PageWebActivity.class.getName(), started.getComponent().getClassName());
        shadow.receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("", "KEY-FROM-PAGE"));
        assertEquals("KEY-FROM-PAGE", ((EditText) activity.findViewById(R.id.secretEt)).getText().toString());
        assertTrue(activity.resultReceived);
        assertFalse(new TokenCache().isTokenValid());
    }

    @Test
    public void keyDialogEventFillsTheKey() {
        EditText secret = activity.findViewById(R.id.secretEt);
        KamiEvent failed = new KamiEvent();
        EventBus.getDefault().post(failed);
        assertEquals("", secret.getText().toString());

        KamiEvent found = new KamiEvent();
        found.success = true;
        found.value = "KEY-FROM-DIALOG";
        EventBus.getDefault().post(found);
        assertEquals("KEY-FROM-DIALOG", secret.getText().toString());
        assertFalse(new TokenCache().isTokenValid());
    }
}
