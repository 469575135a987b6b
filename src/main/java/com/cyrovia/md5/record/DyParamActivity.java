/*
 * Lets the user pick a video, set size, scale, speed and offset controls, and then either pass
 * those values to DyRecordActivity or transcode the video with FFmpeg into a new output file. On
 * start it asks for permissions once and opens media selection; the chosen path lands in videoPath
 * through onActivityResult, and the activity closes if no existing file results. Submitting needs
 * a long VIP, while the try path first spends one AdLoader stored count and then a file-backed
 * trial counter of ten uses before calling startRecord. The transcode runs in an Observable bound
 * to the activity's destroy event, holding a loading dialog and keep-screen-on for its duration.
 */
package com.cyrovia.md5.record;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.ToastUtils;
import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.ads.VipManager;
import app.util.LoadingDialog;
import app.banner.AdLoader;
import app.lib.core.util.listener.SimpleSeekBarListener;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.hxad.RewardVideoActivity;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.model.AliNative;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DyParamActivity extends BaseMvpActivity {

    public SeekBar scaleSeekBar;
    public SeekBar speedSeekBar;
    public SeekBar horSeekBar;
    public SeekBar verSeekBar;
    public TextView sizeTv;
    public TextView helpTv;
    /**
     * Path of the chosen input video; null until onActivityResult receives a successful result for
     * request code 102, and read by both branches of startRecord.
     */
    public String videoPath;
    /**
     * Chooses the branch in startRecord; it is bound from oldCb, a different view from the
     * checkbox whose listener changes the speed.
     */
    public CheckBox oldCheckBox;
    public TextView speedTv;
    public TextView scaleTv;
    public TextView horTv;
    public TextView verTv;

    @Override
    public BasePresenter createPresenter() {
        // No presenter is created; the activity does its work directly and through the static
        // helpers it calls.
        return null;
    }

    @Override
    public int getLayoutId() {
        // The layout resource id comes from native code, looked up by a decoded key, so every view
        // bound in initView depends on that native method returning a matching layout.
        return new AliNative().getLayout(StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
    }

    @Override
    public void initData() {
        // Permissions are requested before the picker opens; 102 is the request code that
        // onActivityResult matches to read the chosen path.
        checkPermissions();
        SelectMediaActivity.selectVideo(this, 102);
        ToastUtils.showLong(StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
    }

    @Override
    public void initView() {
        // initListener dereferences these fields, so they must be bound before listeners are
        // attached.
        sizeTv = this.findViewById(R.id.sizeTv);
        helpTv = this.findViewById(R.id.helpTv);
        scaleTv = this.findViewById(R.id.scaleTv);
        speedTv = this.findViewById(R.id.speedTv);
        horTv = this.findViewById(R.id.horTv);
        verTv = this.findViewById(R.id.verTv);
        scaleSeekBar = findViewById(R.id.scaleSeekbar);
        speedSeekBar = findViewById(R.id.speedSeekbar);
        horSeekBar = this.findViewById(R.id.horSeekbar);
        verSeekBar = this.findViewById(R.id.verSeekbar);
        oldCheckBox = this.findViewById(R.id.oldCb);

        this.initTitle(StringDecoder.decode(
                new byte[]{},
                new byte[]{}));

        new AdLoader(this).showBannerAd((ViewGroup) this.findViewById(R.id.bannerLl));

    }

    /**
     * Nothing is read from the launching intent; the input video comes only from the picker
     * result.
     */
    @Override
    public void handleIntent(Intent i) {

    }

    @Override
    public void initListener() {
        sizeTv.setOnClickListener(v -> showSizeDialog(v));

        // 免费试用
        this.findViewById(R.id.tryTv).setOnClickListener(mView -> onTryClick(mView));

        // 开始剪辑
        this.findViewById(R.id.submitBtn).setOnClickListener(v -> onSubmitClick(v));

        // more 按钮
        this.findViewById(R.id.moreIv).setOnClickListener(v -> onMoreClick(v));

        // checkbox
        ((CheckBox) this.findViewById(R.id.checkbox)).setOnCheckedChangeListener((buttonView, isChecked) -> onOldCheckedChanged(buttonView, isChecked));

        // scale
        scaleSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {

            // The label is a decoded prefix followed by the raw progress, e.g. progress 40 appends
            // "40"; the horizontal and vertical listeners below work the same way.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getScaleTextView(DyParamActivity.this).setText(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}) + progress);
            }

        });

        // hor
        horSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getHorTextView(DyParamActivity.this).setText(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}) + progress);
            }

        });

        // ver
        verSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                getVerTextView(DyParamActivity.this).setText(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}) + progress);
            }

        });

        // speed
        speedSeekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {

            // Three label cases: exactly 100 shows a fixed text, while above and below 100 each
            // show their own prefix plus the progress. For example, 110, set by the speed
            // checkbox, takes the middle branch.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 100) {
                    getSpeedTextView(DyParamActivity.this).setText(
                        StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}));
                } else if (progress > 100) {
                    getSpeedTextView(DyParamActivity.this).setText(StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}) + progress);
                } else {
                    getSpeedTextView(DyParamActivity.this).setText(StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}) + progress);
                }
            }

        });

    }

    /**
     * Static accessors let the anonymous listeners reach the label fields through
     * DyParamActivity.this.
     */
    public static TextView getScaleTextView(DyParamActivity mActivity) {
        return mActivity.scaleTv;
    }

    public static TextView getHorTextView(DyParamActivity mActivity) {
        return mActivity.horTv;
    }

    public static TextView getVerTextView(DyParamActivity mActivity) {
        return mActivity.verTv;
    }

    public static TextView getSpeedTextView(DyParamActivity mActivity) {
        return mActivity.speedTv;
    }

    /**
     * Shows size choices in a list dialog; the chosen entry's text goes into sizeTv, which
     * startRecord later reads as the size argument.
     */
    private void showSizeDialog(View view) {
        String[] szies = new String[]{};

        new AlertDialog.Builder(DyParamActivity.this)
            .setItems(szies, (dialog, which) -> onSizeSelected(szies, dialog, which))
            .show();
    }

    private void onSizeSelected(String[] szies, DialogInterface dialog, int which) {
        // which is the tapped row's position in the same array that built the list.
        sizeTv.setText(szies[which]);
    }

    private void onTryClick(View mView) {
        String permission = StringDecoder.decode(
                new byte[]{},
                new byte[]{});
        // If the decoded permission is missing, the method shows a toast, requests permissions
        // with code 123 and returns, so no count is spent until the permission is granted.
        if (ContextCompat.checkSelfPermission(APP.context, permission) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showShort(
                    StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}));
            ActivityCompat.requestPermissions(DyParamActivity.this, new String[]{}, 123);
            return;
        }

        // A stored count of zero or less sends the user to the reward video screen. Otherwise one
        // count is spent before the trial dialog, even if that dialog is then dismissed.
        if (AdLoader.getStoredCount() <= 0) {
            ToastUtils.showLong(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}));
            this.startActivity(RewardVideoActivity.class);
        } else {
            AdLoader.decrementCount();
            checkTrialCount();
        }
    }

    private void onSubmitClick(View v) {

        VipManager vipManager = new VipManager();
        // Only long VIP users reach startRecord from here; others get the VIP dialog and nothing
        // runs.
        if (!vipManager.isLongVip()) {
            new PlayerLauncher(this).showVipDialog(this, true);
            return;
        }

        startRecord();
    }

    private void onMoreClick(View v) {
        // Reveals the extra controls and hides the tapped button; nothing here shows it again.
        this.findViewById(R.id.contentLl).setVisibility(View.VISIBLE);
        v.setVisibility(View.GONE);
    }

    private void onOldCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked sets speed to 110 and unchecked resets it to 100; setProgress also fires the
        // speed listener, so the speed label follows.
        if (isChecked) {
            speedSeekBar.setProgress(110);
        } else {
            speedSeekBar.setProgress(100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the picker result with RESULT_OK the path is stored, and users without long VIP see
        // a notice but may continue.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                videoPath = SelectMediaActivity.obtainRs(data);

                VipManager vipManager = new VipManager();
                if (!vipManager.isLongVip()) {
                    ToastUtils.showShort(
                            StringDecoder.decode(
                                    new byte[]{},
                                    new byte[]{}));
                }
            }
        }

        // Runs for every result, not only 102: if no path was set or the file does not exist, the
        // activity closes, e.g. when the picker is cancelled on first launch.
        if (videoPath == null || !(new File(videoPath).exists())) {
            this.finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_banyun, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears keep-screen-on in case the activity is destroyed while a transcode had set it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The intro item opens WebviewActivity with two decoded extras; super is still called for
        // every item.
        if (id == R.id.action_intro) {
            Intent mIntent = new Intent(this, WebviewActivity.class);
            mIntent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}));
            mIntent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}));
            this.startActivity(mIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    // Requests the permissions only once; a preference flag remembers that it was asked.
    public final void checkPermissions() {
        // getPreferences(0) is MODE_PRIVATE, the same store that onPermissionResult writes the
        // asked flag to.
        RxPermissions requester = new RxPermissions(this);

        SharedPreferences sp = getPreferences(0);
        boolean is_request = sp.getBoolean(StringDecoder.decode(
                new byte[]{},
                new byte[]{}), false);
        // A request happens only when the first decoded permission is missing and the flag is
        // unset; once the flag is set, this method never asks again, even after a denial.
        if (!(requester.isGranted(
                 StringDecoder.decode(
                         new byte[]{},
                         new byte[]{})))) {
            if (!is_request) {

                // requestEach emits one Permission per name, so onPermissionResult runs once for
                // each of the two names.
                requester.requestEach(
                        StringDecoder.decode(
                                new byte[]{},
                                new byte[]{}),
                    StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}))
                        .subscribe(consentResult -> onPermissionResult(consentResult));

            }
        }
    }

    private void onPermissionResult(Permission consentResult) throws Exception {
        // A toast appears only when this particular decoded permission is denied; other results
        // pass without notice.
        if (consentResult.name.equals(
                StringDecoder.decode(
                        new byte[]{},
                        new byte[]{})) &&
                !consentResult.granted) {
            ToastUtils.showShort(StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
        }
        // The asked flag is set after every result, granted or not; commit writes it
        // synchronously.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        sp.edit().putBoolean(
            StringDecoder.decode(new byte[]{},
                new byte[]{}), true).commit();
    }

    public final void startRecord() {
        // With oldCb checked, all six values go to DyRecordActivity under decoded extra keys; the
        // horizontal and vertical offsets are used only in this branch.
        if (oldCheckBox.isChecked()) {
            Intent intent = new Intent(this, DyRecordActivity.class);
            intent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), videoPath);
            intent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), sizeTv.getText().toString());
            intent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), scaleSeekBar.getProgress());
            intent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), horSeekBar.getProgress());
            intent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), verSeekBar.getProgress());
            intent.putExtra(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}), speedSeekBar.getProgress());
            startActivity(intent);
        } else {
            // Keep-screen-on is set before subscribing, and onRecordFinished clears it in
            // doFinally, which runs on completion, error or disposal.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The lifecycle transformer disposes the work when the activity is destroyed.
            // doOnSubscribe shows the loading dialog when work starts, and the single emitted
            // Bundle goes to EditorTaskRunner.handleEditorResult.
            Observable.<Bundle>create(mEmitter -> emitRecordBundle(mEmitter))
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(mDisposable -> onRecordError(mDisposable))
                .doFinally(() -> onRecordFinished())
                .subscribe(new app.presenter.BasePresenter<Bundle>(null) {

                    @Override
                    public void onSuccess(Bundle bundle) {
                        EditorTaskRunner.handleEditorResult(bundle);
                    }

                });
        }
    }

    /**
     * Produces exactly one Bundle and then completes: the input duration in milliseconds is handed
     * to runWithProgress with the same emitter and bundle, and then FFmpeg writes to a fresh
     * output path.
     */
    private void emitRecordBundle(ObservableEmitter<Bundle> emitter) throws Exception {
        Bundle bundle = new Bundle();
        long duration = FfmpegCommands.getDurationMillis(videoPath);
        EditorTaskRunner.runWithProgress(emitter, bundle, duration);

        String newVideoPath = PathManager.newOutputPath();
        // The command is built from the input path, the sizeTv text, the scale progress, the speed
        // progress and the output path; the offset seekbars are not passed.
        String[] cmds = FfmpegCommands.buildTranscodeCommand(videoPath, sizeTv.getText().toString(), scaleSeekBar.getProgress() , speedSeekBar.getProgress(), newVideoPath);
        // FFmpeg.execute blocks until the command ends and returns its return code, which is
        // stored unchanged so the result handler can judge the outcome.
        int result = FFmpeg.execute(cmds);

        // Input path, output path and return code are stored under decoded keys for
        // handleEditorResult.
        bundle.putString(StringDecoder.decode(
                new byte[]{},
                new byte[]{}), videoPath);
        bundle.putString(StringDecoder.decode(
                new byte[]{},
                new byte[]{}), newVideoPath);
        bundle.putInt(StringDecoder.decode(
                new byte[]{},
                new byte[]{}), result);

        emitter.onNext(bundle);
        emitter.onComplete();
    }

    /**
     * Called from doOnSubscribe, not on errors: it shows the loading dialog with a decoded message
     * as soon as the work is subscribed.
     */
    private void onRecordError(Disposable mDisposable) throws Exception {
        LoadingDialog.showDialog(DyParamActivity.this, StringDecoder.decode(
                new byte[]{},
                new byte[]{}));
    }

    /**
     * Runs from doFinally, so both the dialog and keep-screen-on are undone whatever the outcome.
     */
    private void onRecordFinished() throws Exception {
        LoadingDialog.dismissDialog();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Allows up to 10 free uses; the count is kept in a file.
    public final void checkTrialCount() {
        // Reads the used-trial count as one int from a file at a decoded path; a missing file
        // counts as zero.
        try {

            File file = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
            int count = 0;
            if (file.exists()) {
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                count = dis.readInt();
                dis.close();
            }

            // Below 10, the dialog shows the remaining uses as 10 - count, e.g. count 3 shows 7,
            // and confirming records count + 1 and starts. At 10 or more, only the buy-VIP dialog
            // is offered.
            if (count < 10) {
                int finalCount = count;
                new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}))
                    .setMessage(
                        String.format(
                            StringDecoder.decode(
                                new byte[]{},
                                new byte[]{}), (10 - finalCount)))
                    .setPositiveButton(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}), (dialog, which) -> incrementTrialCount(file, finalCount, dialog, which))
                    .setNegativeButton(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}), null)
                    .show();
            } else {
                new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}))
                    .setMessage(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}), (dialog, which) -> openBuyVip(dialog, which))
                    .setNegativeButton(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}), null)
                    .show();
            }

        } catch (IOException e) {
            // Read errors are only printed, so no dialog appears and nothing starts.
            e.printStackTrace();
        }
    }

    private void openBuyVip(DialogInterface dialog, int which) {
        // The dialog and which arguments are not used; the button only opens BuyVipActivity.
        Intent intent = new Intent(this, BuyVipActivity.class);
        startActivity(intent);
    }

    /**
     * Overwrites the file with the count captured when the dialog was built plus one, e.g. 3
     * becomes 4.
     */
    private void incrementTrialCount(File file, int finalCount, DialogInterface dialog, int which) {
        try {
            DataOutputStream ops = new DataOutputStream(new FileOutputStream(file));
            ops.writeInt(finalCount + 1);
            ops.close();

            // Reached only if the write succeeded. It calls startRecord directly, without the long
            // VIP check that onSubmitClick makes.
            startRecord();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
