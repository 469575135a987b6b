/*
 * Lets the user enter or paste a site address, then start or stop a background service that works
 * on it, and choose a thread count and a speed in a bottom sheet. handleIntent stores an incoming
 * address in pendingUrl. initView finds the views and labels the button by whether BgService is
 * running. initData copies pendingUrl into siteInput, which initView sets, so it depends on
 * initView having run. The settings sheet edits threadNum and speed as drafts, and only
 * confirmation copies them into savedThreadNum and savedSpeed, which each start request sends to
 * the service.
 */
package com.cyrovia.md5.app.parse;

import app.core.StringDecoder;
import app.util.PackageUtil;
import app.util2.Constants;
import app.util.ToastUtils;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pellarex.baselib.base.BaseActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepParseActivity extends BaseActivity {

    public EditText siteInput;
    public Button handleButton;
    /**
     * Address from the starting intent; when it is null or empty, initData leaves the input as the
     * layout defines it.
     */
    public String pendingUrl;
    /**
     * Committed settings sent with every start request; the defaults of 1 thread and 2000 match
     * the lowest speed option in the sheet.
     */
    public int savedThreadNum = 1;
    public int savedSpeed = 2000;
    /**
     * Draft values edited while the settings sheet is open; showSettingsDialog resets them from
     * the saved values, and they are dropped if the sheet is cancelled.
     */
    public int threadNum = 1;
    public int speed = 2000;

    @Override
    public int getLayoutId() {
        return R.layout.activity_deep_parse;
    }

    @Override
    public void handleIntent(Intent intent) {
        pendingUrl = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initData() {
        if (!TextUtils.isEmpty(pendingUrl)) {
            siteInput.setText(pendingUrl);
        }
    }

    @Override
    public void initView() {
        siteInput = findViewById(R.id.siteEt);
        handleButton = findViewById(R.id.handleBtn);

        // Labelling by service state means that reopening the screen after a start offers stop,
        // not a second start.
        if (PackageUtil.isServiceRunning(this, BgService.class.getName())) {
            handleButton.setText(R.string.stop_deep_parse);
        } else {
            handleButton.setText(R.string.begin_deep_parse);
        }
    }

    @Override
    public void initListener() {
        handleButton.setOnClickListener(this::onHandleClick);
        findViewById(R.id.pasteIv).setOnClickListener(this::paste);

        findViewById(R.id.rsBtn).setOnClickListener(this::openParseResult);

        siteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabled only at six or more characters; for example, five characters such as
                // "http:" keep it disabled. Until the first edit, the enabled state is whatever
                // the layout sets.
                if (s.length() > 5) {
                    handleButton.setEnabled(true);
                } else {
                    handleButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The button label decides the action: if it contains a decoded marker text, the click stops
     * the service and resets the label; otherwise it validates the input and starts the service.
     */
    public final void onHandleClick(View v) {
        String txt = handleButton.getText().toString();
        if (txt.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            PackageUtil.stopService(this, BgService.class);
            handleButton.setText(R.string.begin_deep_parse);
            return;
        }

        // Trimmed, so input made only of whitespace counts as empty and gets the first toast.
        String site = siteInput.getText().toString().trim();

        if (TextUtils.isEmpty(site)) {
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        } else if (!site.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // Only the saved settings go into the bundle, so drafts from an unconfirmed sheet never
        // reach the service.
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), site);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), savedThreadNum);
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), savedSpeed);

        Intent intent = new Intent(this, BgService.class);
        intent.putExtras(bundle);

        // From Android O the service is started as a foreground service, which requires it to call
        // startForeground shortly afterwards; older versions go through PackageUtil with the same
        // bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            PackageUtil.startService(APP.context, BgService.class, bundle);
        }

        // The label switches right after the request, without waiting for the service to report
        // that it is running.
        handleButton.setText(R.string.stop_deep_parse);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_deep_parse, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_intro:
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.DEEP_PARSE_INTRO);
                startActivity(intent);
                return true;
            case R.id.action_set:
                showSettingsDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void paste(View v) {
        ClipboardManager cm = (ClipboardManager) this.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));

        try {
            // A null clip, an empty clip or an item without text throws here, and the catch turns
            // that into a toast instead of a crash.
            String cc = cm.getPrimaryClip().getItemAt(0).getText().toString();
            Pattern p = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = p.matcher(cc);
            // If the decoded pattern matches, only the first match is pasted; otherwise the whole
            // clipboard text is pasted.
            if (matcher.find()) {
                cc = matcher.group();
            }
            siteInput.setText(cc);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    private void openParseResult(View t) {
        startActivity(ParseRsActivity.class);
    }

    public final void showSettingsDialog() {
        // Starting from the committed values means edits from a sheet that was cancelled earlier
        // do not carry over.
        threadNum = savedThreadNum;
        speed = savedSpeed;

        BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        View sheetDv = LayoutInflater.from(APP.context).inflate(R.layout.dialog_bottom_deep_parse, null);
        sheetDialog.setContentView(sheetDv);

        TextView threadNumTV = sheetDv.findViewById(R.id.threadNumTv);
        threadNumTV.setText(threadNum + "");
        sheetDv.findViewById(R.id.cancelTv).setOnClickListener(v -> sheetDialog.dismiss());
        sheetDv.findViewById(R.id.sureTv).setOnClickListener(v -> confirmSettings(sheetDialog, v));
        sheetDv.findViewById(R.id.removeIv).setOnClickListener(v -> decreaseThreads(threadNumTV, v));
        sheetDv.findViewById(R.id.addIv).setOnClickListener(v -> increaseThreads(threadNumTV, v));

        RadioGroup radioGroup = sheetDv.findViewById(R.id.radioGroup);

        // Only the three known speeds preselect a radio button; any other value leaves none
        // checked.
        if (speed == 2000) {
            radioGroup.check(R.id.lowRb);
        } else if (speed == 4000) {
            radioGroup.check(R.id.midRb);
        } else if (speed == 8000) {
            radioGroup.check(R.id.highRb);
        }

        // The listener is attached after the preselection, so the initial check does not call
        // onSpeedChecked.
        radioGroup.setOnCheckedChangeListener(this::onSpeedChecked);

        sheetDialog.show();
    }

    private void confirmSettings(BottomSheetDialog sheetDialog, View v) {
        // The only place where drafts become the committed settings.
        savedThreadNum = threadNum;
        savedSpeed = speed;
        sheetDialog.dismiss();
    }

    private void decreaseThreads(TextView threadNumTv, View v) {
        // Reads the count back from the text view; it is always written from threadNum, so both
        // agree.
        int num = Integer.valueOf(threadNumTv.getText().toString());
        // Lower bound of 1: at 1 the tap does nothing.
        if (num > 1) {
            num--;
            threadNum = num;
            threadNumTv.setText(threadNum + "");
        }
    }

    private void increaseThreads(TextView threadNumTv, View v) {
        int num = Integer.valueOf(threadNumTv.getText().toString());
        // Upper bound of 16: at 16 the tap does nothing.
        if (num < 16) {
            num++;
            threadNum = num;
            threadNumTv.setText(threadNum + "");
        }
    }

    private void onSpeedChecked(RadioGroup group, int checkedId) {
        // Maps the three buttons to 2000, 4000 and 8000; any other id leaves speed unchanged.
        switch (checkedId) {
            case R.id.highRb:
                speed = 8000;
                break;
            case R.id.midRb:
                speed = 4000;
                break;
            case R.id.lowRb:
                speed = 2000;
                break;
        }
    }
}
