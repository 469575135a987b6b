package com.cyrovia.md5.app.hxad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.main.core.util.ad.RewardEvent;
import app.util2.Constants;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {
    private RewardVideoActivity activity;

    @Before
    public void setUp() {
        InstalledApp.install();
        Constants.adsEnabled = true; // the remote switch that lets the app ask for ads
        // as the Me tab's "watch video" entry starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardVideoActivity.class);
        activity = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        Constants.adsEnabled = false;
    }

    @Test
    public void noAdMeansNoReward() {
        assertTrue(activity.isFinishing());
        TextView points = activity.findViewById(R.id.jifenTv);
        assertEquals("0", points.getText().toString());
        ShadowLog.clear();
        activity.findViewById(R.id.loadBtn).performClick();
        // the ad service answers "no ad": the listener only logs it
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("-1")));
        assertEquals(0, activity.rewardCount);
        assertEquals("0", points.getText().toString());
        assertEquals(0, activity.getSharedPreferences("", Context.MODE_PRIVATE).getAll().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void arrivedRewardIsCountedAndStored() {
        EventBus.getDefault().post(new RewardEvent());
        EventBus.getDefault().post(new RewardEvent());
        assertEquals(2, activity.rewardCount);
        assertEquals("2", ((TextView) activity.findViewById(R.id.jifenTv)).getText().toString());
        assertEquals(2, activity.getSharedPreferences("", Context.MODE_PRIVATE).getInt("", 0));
    }
}
