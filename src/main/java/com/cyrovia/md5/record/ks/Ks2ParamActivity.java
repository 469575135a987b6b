/*
 * Sets up the screen where a picked video's recording parameters are chosen, and then hands them
 * to Ks2RecordActivity. On start it may request permissions and opens the video picker; the picked
 * path is kept in mediaPath, and the activity closes if no usable file comes back. Two routes
 * reach startRecord. The submit button goes there directly for long-term VIP users. The try button
 * first spends one stored ad credit and then one of five trials, which are counted in a file.
 * startRecord sends the path, the seek bar's progress and the chosen size text.
 */
package com.cyrovia.md5.record.ks;

import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.ads.VipManager;
import app.util.ToastUtils;
import app.banner.AdLoader;
import app.lib.core.util.listener.SimpleSeekBarListener;
import app.prompt.BasePresenter;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tbruyelle.rxpermissions2.Permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.hxad.RewardVideoActivity;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Ks2ParamActivity extends BaseMvpActivity {

    /**
     * Absolute path of the picked video; null until the picker returns a result, and sent
     * unchanged by startRecord.
     */
    public String mediaPath;
    public TextView sizeText;
    public TextView helpText;
    public TextView ratioText;
    public SeekBar scaleSeekBar;


    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_by_ks2;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
        showPrivacyDialog();

        // Request code 102 is the one onActivityResult matches to read the picked path.
        SelectMediaActivity.selectVideo(this, 102);
        ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initView() {
        sizeText = findViewById(R.id.sizeTv);
        helpText = findViewById(R.id.helpTv);
        ratioText = findViewById(R.id.ratioTv);
        scaleSeekBar = findViewById(R.id.scaleSeekbar);

        initTitle(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
        AdLoader adLoader = new AdLoader(this);
        adLoader.showBannerAd((ViewGroup) findViewById(R.id.bannerLl));
    }

    @Override
    public void initListener() {
        sizeText.setOnClickListener(this::showSizeDialog);
        scaleSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is a decoded prefix followed by the raw progress, so progress 40 shows
                // that prefix plus "40".
                ratioText.setText(StringDecoder.decrypt(new byte[]{},
                        new byte[]{}) + progress);
            }
        });
        findViewById(R.id.tryTv).setOnClickListener(this::onTryClicked);
        findViewById(R.id.submitBtn).setOnClickListener(this::onSubmitClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The null and exists check further down runs for every result, not only 102, so a result
        // with an unusable path closes the screen even if another request produced it.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            mediaPath = SelectMediaActivity.obtainRs(data);
            if (!new VipManager().isLongVip()) {
                ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            }
        }

        // Without a readable source file there is nothing to record, so the screen is closed
        // rather than left in a state where startRecord would send a null or missing path.
        if (mediaPath == null || !new File(mediaPath).exists()) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_banyun, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_intro) {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra(StringDecoder.decrypt(new byte[]{}, new byte[]{}),
                    StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            intent.putExtra(StringDecoder.decrypt(new byte[]{}, new byte[]{}),
                    StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            startActivity(intent);
        }
        // The intro item is handled above, but every item, that one included, is still passed on
        // to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void showSizeDialog(View view) {
        final String[] items = {};
        // The picked row's text is copied into sizeText, whose text startRecord later sends as the
        // size.
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> applySizeItem(items, dialog, which)).show();
    }

    private void applySizeItem(String[] items, DialogInterface dialog, int which) {
        // which is the tapped row's index into the same items array the dialog was built from.
        sizeText.setText(items[which]);
    }

    public final void showPrivacyDialog() {
        RxPermissions requester = new RxPermissions(this);
        // The saved flag means the request ran once already; it is set whatever the user answered,
        // so refusing does not bring the prompt back on later launches.
        boolean agree = getPreferences(Context.MODE_PRIVATE)
                .getBoolean(StringDecoder.decrypt(new byte[]{}, new byte[]{}), false);
        if (!requester.isGranted(StringDecoder.decrypt(new byte[]{}, new byte[]{})) && !agree) {
            // Two permissions are requested, and each result arrives separately in onAgreeResult.
            requester.requestEach(StringDecoder.decrypt(new byte[]{}, new byte[]{}),
                    StringDecoder.decrypt(new byte[]{}, new byte[]{}))
                    .subscribe(result -> onAgreeResult(result));
        }
    }

    private void onAgreeResult(Permission result) throws Exception {
        // Only a refusal of this one permission gives a toast; any other result just falls through
        // to saving the flag.
        if (result.name.equals(StringDecoder.decrypt(new byte[]{}, new byte[]{})) && !result.granted) {
            ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
        }
        // commit writes synchronously, so the flag is stored before the next result or launch
        // reads it.
        getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean(StringDecoder.decrypt(new byte[]{}, new byte[]{}), true).commit();
    }

    private void onTryClicked(View view) {
        // When the permission is missing, a toast is shown, a request is made with code 123, and
        // the click ends there; the user has to tap again after granting it.
        if (ContextCompat.checkSelfPermission(APP.context,
                StringDecoder.decrypt(new byte[]{}, new byte[]{})) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            ActivityCompat.requestPermissions(this,
                    new String[]{}, 123);
            return;
        }
        // A stored count of zero or less sends the user to a reward video, presumably to earn
        // more. Otherwise one unit is removed before the trial dialog opens, so cancelling that
        // dialog still uses up the unit.
        if (AdLoader.getStoredCount() <= 0) {
            ToastUtils.showShort(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            startActivity(RewardVideoActivity.class);
        } else {
            AdLoader.decrementCount();
            checkTrialLimit();
        }
    }

    private void onSubmitClicked(View view) {
        // Long-term VIP users go straight to recording and skip both the ad credit and the trial
        // counter.
        if (!new VipManager().isLongVip()) {
            new PlayerLauncher(this).showVipDialog(this, true);
        } else {
            startRecord();
        }
    }

    public final void checkTrialLimit() {
        try {
            // The number of trials used so far is stored as a single int in this file
            File roots = new File(StringDecoder.decrypt(new byte[]{}, new byte[]{}));
            // A missing file means no trials used yet. Only the first four bytes are read, as a
            // big-endian int.
            int count = 0;
            if (roots.exists()) {
                DataInputStream dataInputStream = new DataInputStream(new FileInputStream(roots));
                count = dataInputStream.readInt();
                dataInputStream.close();
            }
            // The limit is five trials. With count 3, the message is formatted with 5 - 3 = 2, and
            // confirming writes 4. Once count reaches 5, only the buy-VIP dialog appears.
            if (count < 5) {
                // Copied into a local variable that the lambda below can capture.
                int finalCount = count;
                new AlertDialog.Builder(this).setTitle(StringDecoder.decrypt(new byte[]{}, new byte[]{}))
                        .setMessage(String.format(StringDecoder.decrypt(new byte[]{}, new byte[]{}), 5 - count))
                        .setPositiveButton(StringDecoder.decrypt(new byte[]{}, new byte[]{}),
                                (dialog, which) -> incrementTrialCount(roots, finalCount, dialog, which))
                        .setNegativeButton(StringDecoder.decrypt(new byte[]{}, new byte[]{}), null)
                        .show();
            } else {
                new AlertDialog.Builder(this).setTitle(StringDecoder.decrypt(new byte[]{}, new byte[]{}))
                        .setMessage(StringDecoder.decrypt(new byte[]{}, new byte[]{}))
                        .setPositiveButton(StringDecoder.decrypt(new byte[]{}, new byte[]{}),
                                (dialog, which) -> openBuyVip(dialog, which))
                        .setNegativeButton(StringDecoder.decrypt(new byte[]{}, new byte[]{}), null)
                        .show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void incrementTrialCount(File roots, int finalCount, DialogInterface dialog, int which) {
        try {
            // The file is overwritten with the new count, and recording starts only after that
            // write succeeds. If it throws, startRecord is skipped and the trial is not counted.
            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(roots));
            dataOutputStream.writeInt(finalCount + 1);
            dataOutputStream.close();
            startRecord();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openBuyVip(DialogInterface dialog, int which) {
        startActivity(new Intent(this, BuyVipActivity.class));
    }


    public final void startRecord() {
        // The receiving activity reads these three extras under the same decoded keys. The size is
        // whatever text sizeText shows at the moment of the call.
        Intent intent = new Intent(this, Ks2RecordActivity.class);
        intent.putExtra(StringDecoder.decrypt(new byte[]{}, new byte[]{}), mediaPath);
        intent.putExtra(StringDecoder.decrypt(new byte[]{}, new byte[]{}), scaleSeekBar.getProgress());
        intent.putExtra(StringDecoder.decrypt(new byte[]{}, new byte[]{}), sizeText.getText().toString());
        startActivity(intent);
    }

}
