/*
 * Lets VIP users enter or paste a video address, checks it, and hands it to ParseDialogHelper;
 * results come back as a ParseResultEvent and are shown in a list dialog. pendingUrl is shared
 * state: it is set from the intent, kept equal to the input by the text watcher, and read by
 * onParseClick. Users without VIP get a long toast when the screen opens and a purchase dialog
 * when they try to parse. Other buttons open a configured search address, FrameActivity and
 * XiguaActivity, and a half banner is loaded into bannerLl.
 */
package com.cyrovia.md5.app.parse;

import app.banner.AdLoader;
import app.core.StringDecoder;
import app.main.core.event.parse.ParseResultEvent;
import app.prompt.BasePresenter;
import app.ads.VipManager;
import app.util.IntentUtils;
import app.util2.Constants;
import app.util2.SettingsStore;
import app.util.ToastUtils;
import app.util2.UrlUtils;
import app.video.parse.ParseDialogHelper;

import org.greenrobot.eventbus.Subscribe;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationBarView;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.FrameActivity;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.home.HomeActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;

public class IqiyiActivity extends BaseMvpActivity {

    /**
     * Public decoded constant; nothing in this class reads it.
     */
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    public EditText siteInput;
    public Button handleButton;
    public String pendingUrl;

    @Override
    public int getLayoutId() {
        return R.layout.activity_iqiyi;
    }

    @Override
    public void handleIntent(Intent intent) {
        // initData copies this into the input, which fires the text watcher, and the watcher
        // writes the same text back into pendingUrl.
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
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        siteInput = findViewById(R.id.siteEt);
        handleButton = findViewById(R.id.handleBtn);

        // VIP status is checked here with a fresh VipManager and again on every parse click.
        if (!new VipManager().isVipActive()) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        new AdLoader(this).showHalfBanner((ViewGroup) findViewById(R.id.bannerLl));
    }

    @Override
    public void initListener() {
        // Listeners are only attached when the last bottom navigation item is the notifications entry
        NavigationBarView navView = HomeActivity.navView;
        // If HomeActivity.navView is null, the check is skipped and the listeners are attached
        // anyway. If the last item is not the notifications entry, the method returns before
        // attaching any listener.
        if (navView != null) {
            Menu menu = navView.getMenu();
            MenuItem item = menu.getItem(menu.size() - 1);

            if (item.getItemId() != R.id.navigation_notifications) {
                return;
            }
        }

        handleButton.setOnClickListener(this::onParseClick);
        findViewById(R.id.pasteIv).setOnClickListener(this::paste);

        findViewById(R.id.searchEnterBtn).setOnClickListener(this::openSearch);
        findViewById(R.id.pojieBtn).setOnClickListener(this::openFrameActivity);
        findViewById(R.id.xiguaBtn).setOnClickListener(this::openXiguaActivity);

        siteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same six-character threshold as the deep-parse screen: five characters keep the
                // button disabled.
                if (s.length() > 5) {
                    handleButton.setEnabled(true);
                } else {
                    handleButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps pendingUrl equal to the input, because onParseClick reads the field and
                // not the view.
                pendingUrl = s.toString();
            }
        });
    }

    @Override
    public BasePresenter createPresenter() {
        // Returns null, so this screen runs without a presenter.
        return null;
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

        switch (id) {
            case R.id.action_intro:
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.IQIYI_INTRO);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void paste(View v) {
        ClipboardManager cm = (ClipboardManager) this.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));

        try {
            // A missing clip or a non-text item throws, and the catch turns that into a toast.
            String cc = cm.getPrimaryClip().getItemAt(0).getText().toString();
            Pattern p = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = p.matcher(cc);
            // Only the first match of the decoded pattern is kept; with no match, the full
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

    /**
     * Delivered on the main thread, so the dialog can be shown directly; useEventBus returning
     * true asks the base class to handle event-bus registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showParseRs(ParseResultEvent parseResultEvent) {
        showParseResult(parseResultEvent.urls, parseResultEvent.title);
    }

    public final void onParseClick(View v) {
        // The VIP check comes first, so the address checks below run only for VIP users.
        if (!new VipManager().isVipActive()) {
            showVipDialog();
        } else {
            if (TextUtils.isEmpty(pendingUrl)) {
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            } else if (!pendingUrl.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }

            // After the two prefix checks, UrlUtils gives the final check before the parse dialog
            // opens.
            if (UrlUtils.isValidUrl(pendingUrl)) {
                new ParseDialogHelper().showDefaultParse(pendingUrl, getSupportFragmentManager());
            } else {
                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
    }

    public final void showParseResult(ArrayList<String> rsList, String msg) {
        // An empty list gives a toast, and a null list would throw here. For a non-empty list, the
        // dialog title comes from a decoded constant, not from msg.
        if (rsList.size() == 0) {
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            String title = StringDecoder.decode(new byte[]{}, new byte[]{});
            CustomFragmentDialog dialog = new CustomFragmentDialog();

            Bundle bundle = new Bundle();
            // CustomFragmentDialog receives the list and title through its arguments bundle under
            // decoded keys.
            bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}), rsList);
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
            dialog.setArguments(bundle);

            dialog.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    public final void showVipDialog() {
        // The positive button opens BuyVipActivity; the negative button has a null listener, so it
        // only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(BuyVipActivity.class);
                    }
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
    }

    private void openSearch(View v) {
        // Reads a configured address from SettingsStore, with a decoded fallback when no value is
        // stored.
        String url = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        IntentUtils.openUrl(url, this);
    }

    private void openFrameActivity(View t) {
        Intent intent = new Intent(this, FrameActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        startActivity(intent);
    }

    private void openXiguaActivity(View t) {
        startActivity(XiguaActivity.class);
    }

    /**
     * Always true, so this screen reports its banner as enabled.
     */
    public boolean isBannerEnabled() {
        return true;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }
}
