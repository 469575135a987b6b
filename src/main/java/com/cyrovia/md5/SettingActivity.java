/*
 * Settings screen with rows for award, about, privacy, feedback and intro. Each tap goes to a
 * download, another activity or a dialog. initView hides the award row when the shared
 * Constants.awardEnabled switch is off, and on Huawei devices without the stored flag it turns
 * that switch off first. initListener attaches this activity as the click listener for all five
 * rows and adds two long-press actions. Long-pressing About copies a file from app storage to the
 * public Downloads folder. Long-pressing Feedback stores a preference flag, but only for one build
 * channel.
 */
package com.cyrovia.md5;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.dialog.ApkUpdater;
import app.util2.SettingsStore;
import app.util2.Constants;
import app.util2.FileUtils;
import app.util.IntentUtils;
import app.util.PackageUtil;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.AboutActivity;

import java.io.File;

public class SettingActivity extends BaseMvpActivity implements View.OnClickListener {

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Writing the static flag here also changes what every later reader of
        // Constants.awardEnabled sees in this process.
        if (APP.isHuawei && !SettingsStore.isFlagSet()){
            Constants.awardEnabled = false;
        }
        if (!Constants.awardEnabled){
            // Both the row and its divider line are hidden, so no stray separator is left behind.
            findViewById(R.id.award).setVisibility(View.GONE);
            findViewById(R.id.awardLine).setVisibility(View.GONE);

        }
    }

    @Override
    public void initData() {

    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used; the activity does all of this screen's work itself.
        return null;
    }

    @Override
    public void initListener() {
        // All five rows share onClick, which picks the action by view id.
        findViewById(R.id.award).setOnClickListener(this);
        findViewById(R.id.aboutLl).setOnClickListener(this);
        findViewById(R.id.yinsiLl).setOnClickListener(this);
        findViewById(R.id.feedbackLl).setOnClickListener(this);
        findViewById(R.id.introLl).setOnClickListener(this);


        // Returning true consumes the long press, so the normal click that opens AboutActivity
        // does not also fire.
        findViewById(R.id.aboutLl).setOnLongClickListener(v -> {
            File file = new File(getFilesDir(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            // A missing file, or one shorter than 10 bytes, gets a toast instead of a copy.
            if (!file.exists()) {
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                return true;
            }
            if (file.length() < 10) {
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                return true;
            }
            ToastUtils.showToastWithDuration(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}), Toast.LENGTH_LONG);
            // The copy runs on a plain background thread so disk I/O stays off the UI thread; the
            // toast above appears before the copy finishes, and no result is reported back.
            new Thread(() -> {
                FileUtils.copyFile(file, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), StringDecoder.decode(new byte[]{}, new byte[]{})));
            }).start();

            return true;
        });

        findViewById(R.id.feedbackLl).setOnLongClickListener(v -> {
            // The channel comes from manifest meta-data. Only a build whose channel equals the
            // decoded value saves the flag and shows the toast; other builds just consume the
            // press.
            String channel = PackageUtil.getMetaData(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (channel.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
            return true;
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.award:
                // Starts the APK download through ApkUpdater, with this activity as its context.
                new ApkUpdater().downloadApk(this);
                break;
            case R.id.aboutLl:
                intent = new Intent(this, AboutActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                IntentUtils.startActivity(this, v, intent);
                break;
            case R.id.yinsiLl:
                intent = new Intent(this, WebviewActivity.class);
                // WebviewActivity gets the privacy URL from Constants plus a second decoded extra.
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.privacyUrl);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                IntentUtils.startActivity(this, v, intent);
                break;
            case R.id.feedbackLl:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // A null listener on the positive button means tapping it only dismisses the
                // dialog.
                builder.setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
                builder.show();
                break;
            case R.id.introLl:
                IntentUtils.startActivity(this, v, IntroActivity.class);
                break;
        }
    }

}
