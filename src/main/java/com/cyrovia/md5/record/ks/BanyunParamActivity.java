/*
 * Collects recording parameters for a picked video and then starts BanyunRecordActivity with them.
 * initData asks for storage permission and opens a media picker with request code 102.
 * onActivityResult stores the chosen path in videoPath, and the activity closes if no file came
 * back. The user then sets a size label, four seek bars and a corner radio group, which
 * startRecordActivity packs into an Intent. That launch has two routes: the submit button needs a
 * long-term VIP, and the try button needs a granted permission, a positive stored ad count and a
 * file-backed trial counter below 10.
 */
package com.cyrovia.md5.record.ks;

import app.prompt.BasePresenter;
import app.util.IntentUtils;
import app.util.ToastUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.util2.Constants;
import app.util2.SettingsStore;
import app.banner.AdLoader;
import app.lib.core.util.listener.SimpleSeekBarListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.hxad.RewardVideoActivity;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The view fields are public and stay null until initView binds them, so listeners must only be
 * set afterwards, as the base activity's initListener is.
 */
public class BanyunParamActivity extends BaseMvpActivity {
    public TextView sizeTv;
    public TextView helpTv;
    public TextView scaleTv;
    public TextView speedTv;
    public TextView horTv;
    public TextView verTv;
    public SeekBar scaleSeekbar;
    public SeekBar speedSeekbar;
    public SeekBar horSeekbar;
    public SeekBar verSeekbar;
    public RadioGroup areaRg;
    public ImageView moreIv;
    public LinearLayout areaLl;

    /**
     * Set only in onActivityResult; startRecordActivity passes it on unchanged.
     */
    public String videoPath;

    @Override
    public void handleIntent(Intent intent) {

    }

    /**
     * The chosen entry's text is written into sizeTv, and startRecordActivity reads sizeTv's text
     * back, so the visible label is the value that is sent on.
     */
    private void showSizeDialog(View view) {
        String[] sizes = {};
        new AlertDialog.Builder(this)
                .setItems(sizes, (dialog1, which1) -> {
                    sizeTv.setText(sizes[which1]);
                })
                .show();
    }

    /**
     * The permission check comes first, and its branch returns before the ad count is touched, so
     * a denied permission never spends a view.
     */
    private void onTryClick(View view) {
        if (ContextCompat.checkSelfPermission(APP.context,
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            ActivityCompat.requestPermissions(this,
                    new String[]{},
                    123);
            return;
        }

        // With no stored views left, the user is sent to watch a rewarded video instead of getting
        // the trial dialog.
        if (AdLoader.getStoredCount() <= 0) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            startActivity(RewardVideoActivity.class);
        } else {
            // 当前看广告次数减1
            AdLoader.decrementCount();
            showRewardDialog();
        }
    }

    /**
     * Only a long-term VIP skips straight to recording; ordinary members and non-members both get
     * the VIP dialog instead.
     */
    private void onSubmitClick(View view) {
        // 判断是不是长期会员？
        boolean isLongVip =
                new VipManager().isLongVip();

        if (isLongVip) {
            startRecordActivity();
        } else {
            // 如果是普通会员或者非会员
            new PlayerLauncher(this).showVipDialog(
                    this, true);
        }
    }

    /**
     * A flag in this activity's private preferences records that the request has run, so the
     * system prompt is asked for only while the flag is unset and the permission is not yet
     * granted.
     */
    public final void requestStoragePermission() {
        RxPermissions permissionRequester = new RxPermissions(this);
        SharedPreferences spf = getPreferences(MODE_PRIVATE);
        boolean permRequested = spf.getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        if (!permissionRequester.isGranted(StringDecoder.decode(new byte[]{}, new byte[]{})) && !permRequested) {
            // requestEach emits one result per permission. The toast appears only for the one
            // named permission when it is denied, and each result sets the flag again.
            permissionRequester.requestEach(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .subscribe(consentResult -> {
                        if (consentResult.name.equals(StringDecoder.decode(new byte[]{}, new byte[]{})) && !consentResult.granted) {
                            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }
                        // commit writes synchronously, so the flag is on disk before the next
                        // result is handled.
                        spf.edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true).commit();
                    });
        }
    }

    /**
     * The four seek bar values are sent as their raw integer progress, not scaled, so the
     * receiving activity has to read them as progress units.
     */
    public final void startRecordActivity() {
        Intent intent = new Intent(BanyunParamActivity.this,
                BanyunRecordActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);// 视频地址
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), sizeTv.getText().toString());
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), scaleSeekbar.getProgress());// 缩放倍数
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), speedSeekbar.getProgress());// 播放速度
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), horSeekbar.getProgress());// 水平偏移量
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), verSeekbar.getProgress());// 垂直偏移量
        // Maps the checked radio button to a corner code: left top 1, right top 2, left bottom 3.
        // Any other id, including -1 when nothing is checked, keeps the default 4. For example, a
        // checked leftBtmRb sends 3.
        int adPos = 4;// 默认右下角
        switch (areaRg.getCheckedRadioButtonId()) {
            case R.id.leftTopRb:
                adPos = 1;
                break;
            case R.id.rightTopRb:
                adPos = 2;
                break;
            case R.id.leftBtmRb:
                adPos = 3;
                break;
        }
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), adPos);
        startActivity(intent);
    }

    /**
     * Keeps a trial counter in a file as a single int written with DataOutputStream; a missing
     * file counts as 0. Below 10 the user is offered a use, and at 10 or more a link to
     * BuyVipActivity.
     */
    public final void showRewardDialog() {
        try {
            // 先获取当前次数
            File writeSettingCountFile = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
            int writeSettingCount = 0;
            if (writeSettingCountFile.exists()) {
                DataInputStream dis = new DataInputStream(new FileInputStream(writeSettingCountFile));
                writeSettingCount = dis.readInt();
                dis.close();
            }

            // A separate copy is needed because the lambda can only capture an effectively final
            // local, and writeSettingCount is reassigned above.
            int finalWriteCount = writeSettingCount;
            if (finalWriteCount < 10) {
                // The message shows the uses left as 10 minus the count: a stored 7 is formatted
                // as 3, and confirming writes 8.
                new AlertDialog.Builder(BanyunParamActivity.this)
                        .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .setMessage(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), 10 - writeSettingCount))
                        .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                                (dialog, which) -> {
                                    try {
                                        // FileOutputStream replaces the file, so only the latest
                                        // count is kept. If the write throws, the record screen is
                                        // not started.
                                        DataOutputStream dos = new DataOutputStream(new FileOutputStream(
                                                writeSettingCountFile));
                                        dos.writeInt(finalWriteCount + 1);
                                        dos.close();
                                        startRecordActivity();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                })
                        .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                        .show();

            } else {
                new AlertDialog.Builder(BanyunParamActivity.this)
                        .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                                (dialog, which) -> startActivity(new Intent(BanyunParamActivity.this, BuyVipActivity.class)))
                        .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null).show();
            }
        } catch (IOException e) {
            // If reading the counter fails, the error is only printed and neither dialog appears.
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_banyun_param;
    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used; all logic runs in the activity itself.
        return null;
    }

    @Override
    public void initView() {
        sizeTv = (TextView) findViewById(R.id.sizeTv);
        helpTv = (TextView) findViewById(R.id.helpTv);
        scaleTv = (TextView) findViewById(R.id.scaleTv);
        speedTv = (TextView) findViewById(R.id.speedTv);
        horTv = (TextView) findViewById(R.id.horTv);
        verTv = (TextView) findViewById(R.id.verTv);
        scaleSeekbar = (SeekBar) findViewById(R.id.scaleSeekbar);
        speedSeekbar = (SeekBar) findViewById(R.id.speedSeekbar);
        horSeekbar = (SeekBar) findViewById(R.id.horSeekbar);
        verSeekbar = (SeekBar) findViewById(R.id.verSeekbar);
        areaRg = (RadioGroup) findViewById(R.id.areaRg);
        moreIv = (ImageView) (findViewById(R.id.moreIv));
        areaLl = (LinearLayout) (findViewById(R.id.areaLl));
        // The corner options stay hidden until moreIv is tapped; the tap handler is set up in
        // initListener.
        areaLl.setVisibility(View.GONE);

        // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
        helpTv.setMovementMethod(LinkMovementMethod.getInstance());

        String text = StringDecoder.decode(new byte[]{}, new byte[]{});
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The link comes from a stored setting, falling back to Constants.textC0 when the
                // setting is not available.
                IntentUtils.openUrl(
                        SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.textC0),
                        BanyunParamActivity.this);
            }
        };

        SpannableString spannableString = new SpannableString(text);
        // The span covers the whole of this second string, from 0 to its length.
        spannableString.setSpan(clickableSpan, 0, text.length(), Spanned.SPAN_MARK_MARK);
        // setText followed by append leaves the first part plain and makes only the appended part
        // clickable.
        helpTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
        helpTv.append(spannableString);

        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // 显示广告
        new AdLoader(this)
                .showBannerAd((ViewGroup) findViewById(R.id.bannerLl));
    }

    @Override
    public void initData() {

        // The permission request is not awaited; the picker opens right after it regardless of the
        // user's answer.
        requestStoragePermission();


        SelectMediaActivity.selectVideo(this, 102);
        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The path is taken only for the picker's request code and a successful result.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            videoPath = SelectMediaActivity.obtainRs(data);


            //如果不是会员
            boolean isNotVip =
                    !new VipManager().isLongVip();
            // Non-VIP users are only told something here; the real gating happens on submit and
            // try.
            if (isNotVip) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }

        //如果没有选择任何文件，选择的文件不存在
        if (videoPath == null || !new File(videoPath).exists()) {
            finish();
        }
    }

    @Override
    public void initListener() {
        // A one-way toggle: the button hides itself and reveals the corner area, and nothing hides
        // the area again.
        moreIv.setOnClickListener(v -> {
            moreIv.setVisibility(View.GONE);
            areaLl.setVisibility(View.VISIBLE);
        });

        // 视频尺寸
        sizeTv.setOnClickListener(v -> showSizeDialog(v));


        findViewById(R.id.tryTv)
        .setOnClickListener(v -> onTryClick(v));


        findViewById(R.id.submitBtn)
        .setOnClickListener(v -> onSubmitClick(v));


        // Each of the four bars writes a fixed prefix plus its raw progress into its label. Only
        // onProgressChanged is overridden, so a label shows no number until its bar is first
        // moved.
        scaleSeekbar.setOnSeekBarChangeListener(
                new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                scaleTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress);
            }
        });
        speedSeekbar.setOnSeekBarChangeListener(
                new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress);
            }
        });
        horSeekbar.setOnSeekBarChangeListener(
                new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                horTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress);
            }
        });
        verSeekbar.setOnSeekBarChangeListener(
                new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                verTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress);
            }
        });

    }
}
