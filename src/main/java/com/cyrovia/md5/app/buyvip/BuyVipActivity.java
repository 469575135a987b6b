/*
 * Runs the screen where a user activates VIP by entering, pasting or receiving a card key.
 * initView binds the views, initData fills them from stored config, and initListener wires the
 * buttons, so these must run in that order. A submitted key either goes through queryKami, whose
 * JSON reply decides whether VIP is saved and a result dialog shown, or is handed to ParseKeyFrag.
 * The resultReceived flag is set only when a key comes back from PageWebActivity, and it chooses
 * which dialog follows a successful query. Each onResume compares a server-supplied time value
 * with the device clock and may block the screen.
 */
package com.cyrovia.md5.app.buyvip;

import app.rx.lifecycle.RxLifecycleUtils;
import app.presenter.BasePresenter;
import app.util.IntentUtils;
import app.util.NetworkUtils;
import app.core.FileHelper;
import app.core.StringDecoder;
import app.dialog.TokenCache;
import app.main.core.model.event.KamiEvent;
import app.ads.VipManager;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.SettingsStore;
import app.util.DisplayUtil;
import app.util.HttpUtil;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.ToastUtils;
import app.banner.AdLoader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.PageWebActivity;
import com.cyrovia.md5.fragment.ParseKeyFrag;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BuyVipActivity extends BaseMvpActivity
{
    public EditText secretInput;
    /**
     * Label text placed before the id in wxidView; initData concatenates it as label + id +
     * trailing space.
     */
    public String wxidLabel = StringDecoder.decode(new byte[]{},  new byte[]{});
    /**
     * Replaced in initData by a config value, then read by copyWxid, so copying before initData
     * yields the initial value.
     */
    public String wxid = StringDecoder.decode(new byte[]{},  new byte[]{});
    public TextView wxidView;
    public TextView hintView;
    public TextView priceView;

    @Override
    public app.prompt.BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
        // This only shows a notice; the screen still loads and accepts a new key when VIP is
        // already active.
        if (new VipManager().isVipActive()) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
        }
        // Two-step lookup: a manifest meta-data value is used as the key into the config store.
        wxid = SettingsStore.getConfig(PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{},  new byte[]{})));
        wxidView.setText(wxidLabel + wxid + " ");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_content_copy);
        int dp = DisplayUtil.dpToPx(APP.context, 15.0f);
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized here to a
        // 15dp square.
        drawable.setBounds(0, 0, dp, dp);
        wxidView.setCompoundDrawables(null, null, drawable, null);
        hintView.setText(SettingsStore.getConfig(StringDecoder.decode(new byte[]{},  new byte[]{})));
        priceView.setText(SettingsStore.getConfig(StringDecoder.decode(new byte[]{},  new byte[]{})));
    }

    /**
     * Set true only in onActivityResult, read by handleQueryResponse to pick the dialog, and reset
     * in the completion callback of queryKami.
     */
    public boolean resultReceived = false;

    @Override
    public void handleIntent(Intent intent) {
    }

    public boolean enableBackButton() {
        return true;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_buy_vip;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void initView() {
        setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}));
        secretInput = findViewById(R.id.secretEt);
        wxidView = findViewById(R.id.wxidTv);
        hintView = findViewById(R.id.hint1Tv);
        priceView = findViewById(R.id.priceTv);

        final ViewGroup bannerLayout = findViewById(R.id.bannerLl);
        new AdLoader(this).showDefaultBanner(bannerLayout);
    }

    @Override
    public void initListener() {
        findViewById(R.id.submitBtn).setOnClickListener(this::onSubmit);
        wxidView.setOnClickListener(this::copyWxid);
        findViewById(R.id.pasteBtn).setOnClickListener(this::onPasteClick);
        // Hides the online button when the manifest value matches the pattern; the listener below
        // is still attached, which is harmless while the button is gone.
        if (PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{},  new byte[]{})).matches(StringDecoder.decode(new byte[]{},  new byte[]{}))) {
            findViewById(R.id.onlineBtn).setVisibility(View.GONE);
        }
        findViewById(R.id.onlineBtn).setOnClickListener(this::onOnlineClick);
        Button view = findViewById(R.id.queryBtn);
        // The lambda captures the typed Button so openWebview can pass its label text as an extra.
        view.setOnClickListener(b -> openWebview(view, b));
    }

    private void onPasteClick(View view)
    {
        pasteFromClipboard();
    }

    private void onOnlineClick(View view)
    {
        // The config value chooses the route, defaulting when unset: a matching value opens the
        // in-app page whose result comes back as request 888, otherwise an external URL opens.
        String type = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{},  new byte[]{}), StringDecoder.decode(new byte[]{},  new byte[]{}));
        if (StringDecoder.decode(new byte[]{},  new byte[]{}).equalsIgnoreCase(type)) {
            this.startActivityForResult(new Intent(this, PageWebActivity.class), 888);
        }
        else {
            IntentUtils.openUrl(Constants.ONLINE_URL, this);
        }
    }

    private void openWebview(Button view, View view1)
    {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{},  new byte[]{}), view.getText());
        intent.putExtra(StringDecoder.decode(new byte[]{},  new byte[]{}), SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{},  new byte[]{}), StringDecoder.decode(new byte[]{},  new byte[]{})));
        startActivity(intent);
    }

    private void copyWxid(View view) {
        ClipboardManager cm = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{},  new byte[]{}));
        cm.setPrimaryClip(ClipData.newPlainText(wxid + "", wxid));
        ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
    }

    /**
     * The view argument is never read, so checkKami and onActivityResult call this with null.
     */
    public final void onSubmit(View view){
        if (!NetworkUtils.isNetworkAvailable(APP.context)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
            return;
        }

        String secret = secretInput.getText().toString().trim();
        // Removes characters matched by the pattern after trimming, so pasted whitespace or
        // separators do not count toward the length checks below.
        secret = secret.replaceAll(
                StringDecoder.decode(new byte[]{},  new byte[]{}),
                "");

        if (TextUtils.isEmpty(secret)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
            return;
        }

        // Routing rule: input failing the pattern, or 20 or more characters long, is treated as a
        // card key for the server; shorter matching input goes to ParseKeyFrag. For example, a
        // 25-character input always takes the query path.
        if (!secret.matches(StringDecoder.decode(new byte[]{},  new byte[]{})) || secret.length() >= 20) {
            String key = secret.replaceAll(
                    StringDecoder.decode(new byte[]{},  new byte[]{}),
                    "");
            // A second pattern strips more characters; the remainder must be longer than 10, so a
            // key left with exactly 10 characters is rejected before any network call.
            if (TextUtils.isEmpty(key) || key.length() <= 10) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
                return;
            }
            queryKami(key);
        } else {
            // The config value is a format template with the cleaned input substituted in, and a
            // default is used when the config has none.
            ParseKeyFrag.newInstance(String.format(SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{},  new byte[]{}), StringDecoder.decode(new byte[]{},  new byte[]{})), secret)).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{},  new byte[]{}));
        }
    }

    public final void pasteFromClipboard()
    {
        ClipboardManager cm = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{},  new byte[]{}));
        try
        {
            // Any failure here, such as an empty clipboard, a null clip or an item without text,
            // lands in the catch and shows a toast instead of crashing.
            String data = cm.getPrimaryClip().getItemAt(0).getText().toString();
            data = data.replaceAll(
                    StringDecoder.decode(new byte[]{},  new byte[]{}),
                    "").trim();
            secretInput.setText(data);
            // Puts the cursor after the pasted text.
            secretInput.setSelection(data.length());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{},  new byte[]{}));
        }
    }

    public final void queryKami(String key) {
        // Emits at most one JSONObject and then completes; any thrown exception goes to the error
        // callback instead.
        Observable.<JSONObject>create(
                e -> {
                    String body = new FileHelper().query(key);
                    // The reply must start with the expected prefix before parsing; otherwise the
                    // raw body is added to the error message the user sees.
                    if (!body.startsWith(StringDecoder.decode(new byte[]{},  new byte[]{}))) {
                        throw new Exception(StringDecoder.decode(new byte[]{},  new byte[]{}) + body);
                    }
                    try {
                        JSONObject jo = new JSONObject(body);
                        e.onNext(jo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                    // Completion runs resetResultFlag, so the flag is cleared only after a
                    // successful emission, not on error.
                    e.onComplete();
                })
                .compose(RxLifecycleUtils.bindAutoLifecycle(this))
                .doOnSubscribe(this::onSubscribeStart)
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(jo -> {
                    handleQueryResponse(key, jo);
                }, throwable -> {
                    throwable.printStackTrace();
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}) + throwable.getMessage());
                }, this::resetResultFlag);
    }

    /**
     * Paired with doFinally in queryKami: the loading dialog shown here is dismissed on success,
     * error or disposal.
     */
    private void onSubscribeStart(Disposable d) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{},  new byte[]{}));
    }

    private void handleQueryResponse(String key, JSONObject jo) throws Exception {
        // optInt returns 0 when the field is absent, so a reply without the field also counts as
        // success. The order is: save VIP state, show the dialog, then cache the key and reply.
        if (jo.optInt(StringDecoder.decode(new byte[]{},  new byte[]{})) == 0) {
            new VipManager().saveVipCode(true, key);
            showBuyDialog(resultReceived);
            new TokenCache().saveAsync(key, jo);
        }
        else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}) + jo.optString(StringDecoder.decode(new byte[]{},  new byte[]{})));
        }
    }

    private void resetResultFlag() throws Exception {
        resultReceived = false;
    }

    /**
     * The parameter shadows the field; handleQueryResponse passes the field's current value. True
     * gives copy and share buttons, false gives a plain acknowledgement.
     */
    public final void showBuyDialog(boolean resultReceived)
    {
        if (resultReceived) {
            new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setNeutralButton(StringDecoder.decode(new byte[]{},  new byte[]{}),
                            (dialog, which) -> copySecret(dialog, which))
                    .setNegativeButton(StringDecoder.decode(new byte[]{},  new byte[]{}), null)
                    .setPositiveButton(StringDecoder.decode(new byte[]{},  new byte[]{}),
                            (dialog, which) -> shareSecret(dialog, which))
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{},  new byte[]{}), null)
                    .show();
        }
    }

    private void shareSecret(DialogInterface dialog, int which)
    {
        String appName = getResources().getString(R.string.app_name);
        // The shared text is read from the input field when the button is pressed, not from the
        // key that was queried.
        IntentUtils.shareContent(this, StringDecoder.decode(new byte[]{},  new byte[]{}),
                appName + StringDecoder.decode(new byte[]{},  new byte[]{}),
                StringDecoder.decode(new byte[]{},  new byte[]{}) + secretInput.getText().toString(),
                StringDecoder.decode(new byte[]{},  new byte[]{}), null);
    }

    private void copySecret(DialogInterface dialog, int which) {
        AppUtils.copyToClipboard(secretInput.getText()
                .toString());
    }

    /**
     * EventBus delivers this on the main thread, which the view updates and onSubmit need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkKami(KamiEvent event) {
        if (!event.success) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
            return;
        }
        secretInput.setText(event.value);
        // Runs the full submit path, including the network check and routing, on the key from the
        // event.
        onSubmit(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 888 matches the request code used in onOnlineClick; other results only reach the
        // superclass.
        if (requestCode == 888 && resultCode == RESULT_OK) {
            String code = data.getStringExtra(StringDecoder.decode(new byte[]{},  new byte[]{}));
            secretInput.setText(code);
            secretInput.setSelection(code.length());
            // Set before onSubmit so a successful query from this path shows the dialog with copy
            // and share options.
            resultReceived = true;
            onSubmit(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_buy_vip, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_intro) {
            new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{},  new byte[]{}), null)
                    .show();
        }
        else if (item.getItemId() == R.id.action_proxy_intro) {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{},  new byte[]{}),
                    StringDecoder.decode(new byte[]{},  new byte[]{})
            );
            intent.putExtra(StringDecoder.decode(new byte[]{},  new byte[]{}),
                    StringDecoder.decode(new byte[]{},  new byte[]{}));
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.action_help) {
            new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{},  new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{},  new byte[]{}), null)
                    .show();
        }
        else if (item.getItemId() == R.id.action_clear) {
            new TokenCache().deleteCache();
        }
        else if (item.getItemId() == R.id.action_order) {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{},  new byte[]{}), StringDecoder.decode(new byte[]{},  new byte[]{}));
            String url = SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{},  new byte[]{}), StringDecoder.decode(new byte[]{},  new byte[]{}));
            intent.putExtra(StringDecoder.decode(new byte[]{},  new byte[]{}), url);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.action_show_kami) {
            // The dialog opens when VIP is active or a cached token exists; it is blocked only
            // when both are missing.
            String token = new TokenCache().getToken();
            if (!new VipManager().isVipActive() && TextUtils.isEmpty(token)) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{},  new byte[]{}));
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}))
                        .setMessage(StringDecoder.decode(new byte[]{},  new byte[]{}) + token + StringDecoder.decode(new byte[]{},  new byte[]{}))
                        .setPositiveButton(StringDecoder.decode(new byte[]{},  new byte[]{}), (dialog, which) -> AppUtils.copyToClipboard(token))
                        .show();
            }
        }
        // Every branch falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("CatchMayIgnoreException")
    @Override
    public void onResume()
    {
        super.onResume();

        // Any parse or network failure, including a missing nested object, is printed and skipped,
        // and onComplete still runs, so failures never show the dialog.
        Observable.<Boolean>create(
                e -> {
                    try {
                        String body = HttpUtil.fetch(StringDecoder.decode(new byte[]{},  new byte[]{}), false);
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject jo = new JSONObject(body)
                                    .optJSONObject(StringDecoder.decode(new byte[]{},  new byte[]{}));
                            // optLong gives 0 for a missing field, which fails the threshold test
                            // below, so no value is emitted.
                            long version = jo.optLong(StringDecoder.decode(new byte[]{},  new byte[]{}));
                            // emits false when the server value and the device clock differ by more than 48 hours
                            if (version > 1642985199L && Math.abs(version - System.currentTimeMillis()) > 1000 * 60 * 60 * 48) {
                                // Only false is ever emitted; when the clock matches, the stream
                                // completes without a value.
                                e.onNext(false);
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.onComplete();
                })

                .compose(RxLifecycleUtils.bindAuto(this))
                .subscribe(new BasePresenter<Boolean>(null) {
                    @Override
                    public void onSuccess(Boolean object) {
                        // The null check guards the boxed value; given the emitter above, reaching
                        // the dialog means false was emitted.
                        if (object != null && !object.booleanValue()) {
                            new AlertDialog.Builder(BuyVipActivity.this)
                                    .setTitle(StringDecoder.decode(new byte[]{},  new byte[]{}))
                                    .setMessage(StringDecoder.decode(new byte[]{},  new byte[]{}))
                                    .setPositiveButton(StringDecoder.decode(new byte[]{},  new byte[]{}), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog cannot be cancelled and this is its only
                                            // button, so the user must leave the screen.
                                            finish();
                                        }
                                    }).setCancelable(false)
                                    .show();
                        }
                    }
                });
    }
}
