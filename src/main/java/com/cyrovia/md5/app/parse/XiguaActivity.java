/*
 * Lets the user enter or paste a link, checks it when the button is pressed, and can open an intro
 * page in a web view. A link may arrive as an intent extra in handleIntent, and initData shows it
 * in the field. After that, a TextWatcher copies every edit into inputUrl and enables the button
 * only for text longer than five characters. onHandleClick checks inputUrl and answers with
 * toasts, and paste fills the field from the clipboard. siteInput and handleButton are looked up
 * in initView and must be set before initData or initListener touch them.
 */
package com.cyrovia.md5.app.parse;

import app.prompt.BasePresenter;
import app.ads.VipManager;
import app.util2.Constants;
import app.util.ToastUtils;
import app.core.StringDecoder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiguaActivity extends BaseMvpActivity {

    public static final String SITE_PREFIX = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Holds the field's latest text; it starts as the intent extra, which is null when that extra
     * is absent.
     */
    public String inputUrl;
    public EditText siteInput;
    public Button handleButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_xigua;
    }

    @Override
    public BasePresenter createPresenter() {
        // The screen has no presenter; returning null is what the base class receives.
        return null;
    }

    @Override
    public void handleIntent(Intent intent) {
        inputUrl = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initData() {
        // TextUtils.isEmpty covers both null and "", so a missing extra leaves the field
        // untouched.
        if (!TextUtils.isEmpty(inputUrl)) {
            siteInput.setText(inputUrl);
        }
    }

    @Override
    public void initView() {
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        siteInput = (EditText) findViewById(R.id.siteEt);
        handleButton = (Button) findViewById(R.id.handleBtn);
        VipManager vipManager = new VipManager();
        // A fresh VipManager is checked on every initView; when inactive it only shows a toast and
        // does not block the screen.
        if (!vipManager.isVipActive()) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void initListener() {
        handleButton.setOnClickListener(view -> {
            onHandleClick(view);
        });
        findViewById(R.id.pasteIv).setOnClickListener(this::paste);

        siteInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only for six or more characters: "abcde" (5) disables it
                // and "abcdef" (6) enables it.
                if (s.length() > 5) {
                    XiguaActivity.getHandleButton(XiguaActivity.this).setEnabled(true);
                } else {
                    XiguaActivity.getHandleButton(XiguaActivity.this).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including setText from initData or paste, lands in inputUrl, so
                // onHandleClick always sees the current text.
                XiguaActivity.setInputUrl(XiguaActivity.this, s.toString());
            }
        });
    }

    public static Button getHandleButton(XiguaActivity activity) {
        return activity.handleButton;
    }

    /**
     * Returns the value it stored.
     */
    public static String setInputUrl(XiguaActivity activity, String content) {
        activity.inputUrl = content;
        return content;
    }

    public final void onHandleClick(View view) {
        // The empty check comes first so startsWith below is never called on null.
        if (TextUtils.isEmpty(inputUrl)) {
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // Text that lacks the required decoded prefix is rejected with a toast before anything
        // else happens.
        if (!inputUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showToast(getApplicationContext(),StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_xigua, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_intro) {
            Intent webIntent = new Intent(this, WebviewActivity.class);
            webIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            webIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.xiguaIntro);
            startActivity(webIntent);

            return true;
        }

        // Items other than the intro entry go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void paste(View view) {
        ClipboardManager clipBoard = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A missing clip, an empty clip or a null text item throws inside this try; the catch logs
        // it and shows a toast instead.
        try {
            ClipData.Item item = clipBoard.getPrimaryClip().getItemAt(0);
            String paste = item.getText().toString();
            // Only the first match of the pattern replaces the pasted text, and with no match the
            // whole clipboard text is kept.
            Pattern p = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = p.matcher(paste);
            if (matcher.find()) {
                paste = matcher.group();
            }

            // setText triggers the TextWatcher, which updates inputUrl and the button state.
            siteInput.setText(paste);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }
}
