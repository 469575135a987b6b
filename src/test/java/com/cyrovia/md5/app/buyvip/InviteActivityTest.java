package com.cyrovia.md5.app.buyvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DeviceUtil;

import io.reactivex.plugins.RxJavaPlugins;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setErrorHandler(null);
    }

    @Test
    public void inviteShowsDeviceIdAndOpensShare() throws Exception {
        BlockingQueue<Throwable> undelivered = new LinkedBlockingQueue<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        // as MeFragment's invite card starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class);
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(DeviceUtil.getDeviceId(activity), ((TextView) activity.findViewById(R.id.uuidTv)).getText().toString());
        // the hidden "hide invite" switch equals its hidden default: the invite box stays and is queried
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inviteLl).getVisibility());
        // the invite query stops on its io thread at the HTTP client (hidden TLS protocol name)
        assertTrue(undelivered.poll(10, TimeUnit.SECONDS).getCause() instanceof LinkageError);
        assertEquals("", activity.inviteInfoText.getText().toString());

        activity.findViewById(R.id.shareBtn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
    }

    @Test
    public void shareStopsAtHiddenCharsetAndSavesTypedContent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // URLEncoder gets a hidden charset name: no link, no QR code
        EditText content = activity.findViewById(R.id.shareContentEt);
        assertEquals("", content.getText().toString());
        assertNull(((ImageView) activity.findViewById(R.id.qrCodeIv)).getDrawable());

        activity.findViewById(R.id.shareBtn).performClick();
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("", null));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        content.setText(" my invite text ");
        activity.findViewById(R.id.shareBtn).performClick();
        assertEquals("my invite text", activity.getPreferences(Context.MODE_PRIVATE).getString("", null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // text and title both go under the hidden extra key; the title ("") is put last
        assertEquals("", shared.getStringExtra(""));
    }
}
