package com.cyrovia.md5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.util2.Constants;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.AboutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    @After
    public void tearDown() {
        APP.isHuawei = false;
        Constants.awardEnabled = false;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpenAboutIntroPrivacyAndFeedback() {
        SettingActivity settings = start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        assertTrue(settings.isFinishing());
        assertEquals(View.GONE, settings.findViewById(R.id.award).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.awardLine).getVisibility());

        Intent about = clickAndGetStarted(settings, R.id.aboutLl);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(IntroActivity.class.getName(), clickAndGetStarted(settings, R.id.introLl).getComponent().getClassName());
        Intent privacy = clickAndGetStarted(settings, R.id.yinsiLl);
        assertEquals(WebviewActivity.class.getName(), privacy.getComponent().getClassName());
        settings.findViewById(R.id.feedbackLl).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AboutActivity aboutScreen = start(AboutActivity.class, about);
        assertEquals(InstalledApp.VERSION, ((TextView) aboutScreen.findViewById(R.id.versionTv)).getText().toString());
        assertEquals(Constants.siteUrl, ((TextView) aboutScreen.findViewById(R.id.linkTv)).getText().toString());
        assertEquals(View.VISIBLE, aboutScreen.findViewById(R.id.siteLl).getVisibility());

        IntroActivity intro = start(IntroActivity.class, new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
        // nothing cached yet: the hidden fallback text is shown; the refresh stops at the HTTP client
        assertEquals("", intro.introTextView.getText().toString());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void awardEntryFollowsSwitchAndHuaweiChannel() {
        Constants.awardEnabled = true;
        SettingActivity shown = start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.award).getVisibility());

        APP.isHuawei = true; // Huawei channel without the review flag: no award entry, no site link
        SettingActivity hidden = start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        assertEquals(View.GONE, hidden.findViewById(R.id.award).getVisibility());
        assertFalse(Constants.awardEnabled);
        AboutActivity about = start(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertEquals(View.GONE, about.findViewById(R.id.siteLl).getVisibility());
    }
}
