/*
 * Records a live stream from a link and a title, where the title is prefilled with a timestamp.
 * startParsing either starts LiveDownService at once for links matching the decoded pattern or
 * opens ParseLiveFragment to resolve the link. The parseOnly flag chooses a third path: the
 * get-address action sets it so that only the dialog opens, and the live button clears it. The
 * stop button stops the service and the chronometer that startLiveService started. onDestroy
 * cancels FFmpeg work and clears the keep-screen-on flag that startParsing adds.
 */
package com.cyrovia.md5.app.m3u8.live;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.util2.StringUtils;
import app.util.ToastUtils;
import app.util2.Constants;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.live.LiveDownService;
import com.cyrovia.md5.fragment.ParseLiveFragment;
import com.cyrovia.md5.model.AliNative;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 直播下载UI
 */
public class LiveDownActivity extends BaseMvpActivity {

    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Written by onGetAddrClick and startLive just before each call to startParsing, which reads
     * it. When true, the dialog is shown without disabling buttons or starting a recording.
     */
    public boolean parseOnly = false;
    public EditText linkEdit, titleEdit;
    public TextView stateText, helpTv;
    public Chronometer chronometer;
    public Button liveButton, stopButton;
    public Group stateGroup;

    @Override
    public int getLayoutId() {
        // The layout id is looked up through AliNative by a decoded name, not taken from an
        // R.layout constant.
        return new AliNative().getLayout(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initData() {
        // Only shows a hint when the clipboard holds items and does not paste anything. A null
        // clip throws and is caught.
        ClipboardManager cmb = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            int clipboardItemCount = cmb.getPrimaryClip().getItemCount();
            if (clipboardItemCount > 0) {
                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This writes to linkEdit, which is assigned in initView, so initView must already have
        // run.
        String link = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!TextUtils.isEmpty(link)) {
            linkEdit.setText(link);
        }
    }

    @Override
    public void initView() {
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        linkEdit = findViewById(R.id.linkEt);
        titleEdit = findViewById(R.id.titleEt);
        // The default title is the current time in the decoded format, so startParsing rejects an
        // empty title only after the user clears this field.
        SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
        titleEdit.setText(format.format(new Date(System.currentTimeMillis())));
        stateText = findViewById(R.id.stateTv);
        chronometer = findViewById(R.id.chronometer);
        liveButton = findViewById(R.id.liveBtn);
        stateGroup = findViewById(R.id.stateGroup);
        stopButton = findViewById(R.id.stopBtn);
        helpTv = findViewById(R.id.helpTv);
        // The state row stays hidden until startLiveService shows it.
        stateGroup.setVisibility(View.GONE);

        if (!new VipManager().isLongVip()) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void initListener() {
        findViewById(R.id.liveBtn).setOnClickListener(this::startLive);
        findViewById(R.id.stopBtn).setOnClickListener(LiveDownActivity.this::onStopClick);
        findViewById(R.id.pasteBtn).setOnClickListener(this::onPasteClick);
        findViewById(R.id.getAddrTv).setOnClickListener(this::onGetAddrClick);
    }

    private void onPasteClick(View view) {
        pasteFromClipboard();
    }

    /**
     * Non-VIP users get the VIP dialog instead of parsing.
     */
    private void onGetAddrClick(View view) {
        if (!new VipManager().isVipActive()) {
            new PlayerLauncher(this).showVipDialog(this, false);
        } else {
            parseOnly = true;
            startParsing();
        }
    }

    /**
     * The boolean result is dropped when this method is used as a click listener, which returns
     * void.
     */
    public final boolean startLive(View view) {
        parseOnly = false;
        return startParsing();
    }

    public final void startLiveService(String title, String url) {
        stateGroup.setVisibility(View.VISIBLE);
        Intent liveIntent = new Intent(this, LiveDownService.class);
        liveIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        liveIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
        startForegroundService(liveIntent);
        // Setting the base to the current elapsed time makes the chronometer count from the moment
        // recording starts.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any FFmpeg execution the library is running, so leaving the screen does not
        // leave it active.
        FFmpeg.cancel();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The help item opens WebviewActivity with a decoded title and liveHelpUrl. The home item
        // acts as back.
        if (item.getItemId() == R.id.action_intro) {
            Intent intent = new Intent(LiveDownActivity.this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.liveHelpUrl);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works the same way as the fragment's paste: the first match of the decoded pattern, or the
     * whole clipboard text, goes into the link field, and an empty clipboard shows a toast.
     */
    public final void pasteFromClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            String url = cmb.getPrimaryClip().getItemAt(0).getText().toString();
            Matcher linkMatcher = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{})).matcher(url);
            if (linkMatcher.find()) {
                url = linkMatcher.group();
            }
            linkEdit.setText(url);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public final void onStopClick(View view) {
        // Re-enables the live button that startParsing disabled, so a new recording can start.
        liveButton.setEnabled(true);
        stopService(new Intent(LiveDownActivity.this, LiveDownService.class));
        if (chronometer != null) {
            chronometer.stop();
        }
    }

    public final boolean startParsing() {
        String title = titleEdit.getText().toString();
        // An empty title stops here and returns false before any flag or button state changes.
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return false;
        }
        // The screen is kept on from here even in parse-only mode, and only onDestroy clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String url = linkEdit.getText().toString();
        // Text containing CJK characters or spaces is replaced by StringUtils.firstMatch of it.
        if (StringUtils.containsCjk(url) || url.contains(" ")) {
            url = StringUtils.firstMatch(url);
        }

        if (parseOnly) {
            ParseLiveFragment.newInstance(url).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            return true;
        }

        // The live button stays disabled until onStopClick, including when the link goes to
        // ParseLiveFragment.
        liveButton.setEnabled(false);
        helpTv.setVisibility(View.GONE);

        // A link that matches the decoded regex is recorded directly under the typed title. Any
        // other link goes to ParseLiveFragment, which receives only the link and not the title.
        if (url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            startLiveService(title, url);
        } else {
            ParseLiveFragment.newInstance(url).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        return true;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void handleIntent(Intent intent) {

    }
}
