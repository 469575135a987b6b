package com.cyrovia.md5.app.home.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.shared.core.user.event.DataEvent;
import app.util2.Constants;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.SettingActivity;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.buyvip.InviteActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {
    private AppCompatActivity host;
    private MeFragment me;

    @Before
    public void setUp() {
        InstalledApp.install();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        me = new MeFragment();
        // onResume refreshes the VIP state and then, in the background, the remote config
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
    }

    private String startedBy(int id) {
        me.mRootView.findViewById(id).performClick();
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void meTabShowsStateAndOpensItsScreens() {
        assertTrue(host.isFinishing()); // the tab's own signature check closes the host
        assertEquals(InstalledApp.VERSION, ((TextView) me.mRootView.findViewById(R.id.versionTv)).getText().toString());
        assertEquals(host.getApplicationContext(), MeFragment.appContext);
        assertEquals(BuyVipActivity.class.getName(), startedBy(R.id.vipCv));
        assertEquals(InviteActivity.class.getName(), startedBy(R.id.inviteCv));
        assertEquals(SettingActivity.class.getName(), startedBy(R.id.settingRl));
        assertEquals(WebviewActivity.class.getName(), startedBy(R.id.helpRl));
        me.mRootView.findViewById(R.id.shareRl).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivity().getAction());
    }

    @Test
    public void newerVersionFromConfigShowsForcedUpdate() throws Exception {
        DataEvent older = new DataEvent();
        older.data = new JSONObject().put("", 0);
        EventBus.getDefault().post(older);
        assertEquals(View.GONE, me.mRootView.findViewById(R.id.iv_red_point).getVisibility());

        DataEvent newer = new DataEvent();
        // every config key is the hidden "": 7 is the new version and also the forced-update version
        newer.data = new JSONObject().put("", 7);
        EventBus.getDefault().post(newer);
        assertEquals(View.VISIBLE, me.mRootView.findViewById(R.id.iv_red_point).getVisibility());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        update.onBackPressed(); // a forced update cannot be dismissed
        assertTrue(update.isShowing());
    }
}
