package com.cyrovia.md5.app.parse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.main.core.event.parse.ParseResultEvent;
import app.video.core.feature.event.FileReadyEvent;
import app.video.parse.SiteVideoParser;

import com.cyrovia.md0.R;
import com.cyrovia.md5.InstalledApp;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.m3u8.M3U8Activity;
import com.cyrovia.md5.app.parse.down.KsDownService;
import com.cyrovia.md5.app.parse.down.QuickDownService;
import com.cyrovia.md5.app.parse.down.TikTokDownService;
import com.cyrovia.md5.app.parse.down.XgDownService;
import com.cyrovia.md5.app.parse.shortvideo.BatchRsKsActivity;
import com.cyrovia.md5.app.parse.shortvideo.TbActivity;
import com.cyrovia.md5.app.parse.shortvideo.frag.BatchParseFragment;
import com.cyrovia.md5.app.parse.shortvideo.frag.QuickParseFragment;
import com.cyrovia.md5.app.parse.shortvideo.frag.SingleParseFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.app.video.SimpleVideoActivity;
import com.cyrovia.md5.fragment.ParsePicFragment;
import com.cyrovia.md5.fragment.ParseVideoFragment;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParseJobsTest {
    private static final String PAGE = "http://127.0.0.1:9/play/42.html";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        InstalledApp.install();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webPageParseOffersTheParserAndOpensWhatItFound() throws Exception {
        ParseVideoActivity activity = Robolectric.buildActivity(ParseVideoActivity.class).setup().get();
        assertTrue(activity.isFinishing()); // the signature check in force
        ParseFragment parse = (ParseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        ((EditText) parse.getView().findViewById(R.id.linkEt)).setText(PAGE);
        assertFalse(parse.vipParseButton.isEnabled()); // the URL pattern is hidden: nothing matches it

        // the token cache always reports VIP: the VIP parser opens; like the picture parser below
        // it sizes itself from the window service, whose name is hidden
        parse.getView().findViewById(R.id.vipParseBtn).performClick();
        assertThrows(NullPointerException.class, ParseJobsTest::idle);
        ParseVideoFragment vip = (ParseVideoFragment) parse.getChildFragmentManager().getFragments().get(0);
        assertEquals(PAGE, vip.getArguments().getString("")); // the empty mode is not put
        vip.dismissAllowingStateLoss();

        // every media type is "", so the first (picture) parser is shown
        parse.getView().findViewById(R.id.parseBtn).performClick();
        assertThrows(NullPointerException.class, ParseJobsTest::idle);
        ParsePicFragment pic = (ParsePicFragment) parse.getChildFragmentManager().findFragmentByTag("");
        assertEquals(PAGE, pic.getArguments().getString(""));

        ArrayList<String> found = new ArrayList<>(Arrays.asList(PAGE + "/a.jpg", PAGE + "/b.jpg"));
        EventBus.getDefault().post(new ParseResultEvent(found, "page"));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(PicFilterListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(found, list.getStringArrayListExtra("")); // the title went under the same key

        File saved = tmp.newFile("a.mp4");
        EventBus.getDefault().post(new FileReadyEvent(saved));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // handed on through the app's file provider (authority: package name + hidden suffix ""), readable by the chosen app
        assertEquals("content://com.cyrovia.md0/root" + saved.getCanonicalPath(), view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deepParseStopsAtTheRunningServiceListAndItsServiceNeedsTheHomeScreen() {
        // the screen asks the activity service (hidden name "") whether its service runs
        NullPointerException stop = assertThrows(NullPointerException.class,
                () -> Robolectric.buildActivity(DeepParseActivity.class).setup());
        assertTrue(stop.getMessage(), stop.getMessage().contains("getRunningServices"));
        // the parse services run only while the home screen exists, and it cannot open
        for (Class<? extends Service> service : Arrays.asList(BgService.class, KsDownService.class, TikTokDownService.class, XgDownService.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), service).putExtra("", PAGE);
            Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            assertTrue(service.getSimpleName(), shadowOf(started).isStoppedBySelf());
        }
        // the clipboard watcher stops in onCreate: the clipboard service name is hidden
        assertThrows(NullPointerException.class, () -> Robolectric.buildService(QuickDownService.class).create());
        // the service's site parser opens a page database named by a hidden string (a folder)
        assertThrows(SQLiteException.class, SiteVideoParser::new);
    }

    @Test
    public void shortVideoLinksGoToTheTaobaoScreenAndBatchLinksToTheKuaishouList() {
        SingleParseFragment single = InstalledApp.hosted(new SingleParseFragment());
        single.linkInput.setText(PAGE);
        single.getView().findViewById(R.id.parse1Btn).performClick();
        // every link contains the hidden marker "" of Taobao links
        Intent tb = shadowOf(single.getActivity()).getNextStartedActivity();
        assertEquals(TbActivity.class.getName(), tb.getComponent().getClassName());

        TbActivity screen = Robolectric.buildActivity(TbActivity.class, tb).setup().get();
        assertEquals(PAGE, screen.linkEditText.getText().toString());
        // VIP (token cache): the Taobao parse page opens; it stops at the maker's native library
        screen.videoButton.performClick();
        assertThrows(LinkageError.class, ParseJobsTest::idle);
        assertTrue(screen.videoMode);
        screen.videoMode = false; // as the picture button sets it
        SvInfo pics = new SvInfo();
        pics.setTitle("album");
        pics.setPicList(new ArrayList<>(Arrays.asList(PAGE + "/1.jpg")));
        EventBus.getDefault().post(pics); // the result of the Taobao page, in picture mode
        assertEquals(pics.getPicList(), shadowOf(screen).getNextStartedActivity().getStringArrayListExtra(""));

        BatchParseFragment batch = InstalledApp.hosted(new BatchParseFragment());
        batch.batchEt.setText(PAGE);
        batch.getView().findViewById(R.id.batchParse2Btn).performClick();
        Intent ks = shadowOf(batch.getActivity()).getNextStartedActivity(); // every link has the Kuaishou marker
        assertEquals(BatchRsKsActivity.class.getName(), ks.getComponent().getClassName());
        assertEquals(PAGE, ks.getStringExtra(""));
        assertThrows(LinkageError.class, () -> Robolectric.buildActivity(BatchRsKsActivity.class, ks).setup());

        // the quick-parse page asks whether its service runs: the activity service name is hidden
        assertThrows(NullPointerException.class, () -> InstalledApp.hosted(new QuickParseFragment()));
    }

    @Test
    public void resultDialogPlaysTheChosenLinkAndHandsDownloadsToThePlayerLauncher() {
        ParseVideoActivity host = Robolectric.buildActivity(ParseVideoActivity.class).setup().get();
        SvInfo info = new SvInfo("clip", PAGE + "/c.jpg", PAGE + "/v.mp4");
        info.setvList(new ArrayList<>(Arrays.asList(new SimpleEntity("HD", PAGE + "/hd.mp4"), new SimpleEntity("SD", PAGE + "/sd.mp4"))));
        ShortVideoRsDialog dialog = ShortVideoRsDialog.newInstance(info);
        dialog.show(host.getSupportFragmentManager(), "");
        idle();
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(PAGE + "/sd.mp4", dialog.selectedLink);
        dialog.getView().findViewById(R.id.playTv).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(PAGE + "/sd.mp4", play.getDataString());

        ShortVideoRsDialog again = ShortVideoRsDialog.newInstance(info);
        again.show(host.getSupportFragmentManager(), "");
        idle();
        again.getView().findViewById(R.id.downTv).performClick();
        // every link "looks like" a stream (hidden patterns): the launcher opens the m3u8 screen
        Intent m3u8 = shadowOf(host).getNextStartedActivity();
        assertEquals(M3U8Activity.class.getName(), m3u8.getComponent().getClassName());
        assertEquals(PAGE + "/hd.mp4", m3u8.getStringExtra(""));

        // the links list, title and referer of the generic result dialog all go under "": only the
        // last (a String) is left, so the dialog finds no list
        Bundle args = new Bundle();
        args.putStringArrayList("", new ArrayList<>(Arrays.asList(PAGE + "/v.mp4")));
        args.putString("", PAGE);
        CustomFragmentDialog custom = new CustomFragmentDialog();
        custom.setArguments(args);
        custom.show(host.getSupportFragmentManager(), "");
        idle();
        assertNull(custom.links);
        assertNull(custom.selectedLink);
    }
}
