/*
 * Lets the user pick a video, inspects it with FFprobe, shows a thumbnail and stream details, and
 * collects recording options before launching RecordVideoActivity. On creation a stored flag
 * (default true) decides whether the intro dialog appears first or the picker opens at once. The
 * picker answers with request code 101 in onActivityResult, which stores videoPath, probes the
 * file, loads a thumbnail and reveals the options. The go button checks the path and VIP status,
 * then starts RecordVideoActivity with request code 16. That activity's result either shows an
 * output path, closes this screen on cancel, or hides the output line. The spinner listeners keep
 * the bitRate and frameRate fields in step with the chosen entries.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.ads.VipManager;
import app.screen.SweepAnimator;
import app.util.ToastUtils;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.analytics.MobclickAgent;

public class RecordVideoIntroActivity extends AppCompatActivity implements View.OnClickListener{
    public Button goBtn;
    public TextView fileTv;
    public ImageView thumbIv;
    public Spinner bitRateSpinner;
    public Spinner frameRateSpinner;
    public CheckBox isLandCb;
    public CheckBox isBgChgCb;
    public CheckBox isSgCb;
    public CheckBox isRecordAudioCb;
    /**
     * Set only from the picker result; while null or empty, go refuses to start and
     * onActivityResult finishes the activity.
     */
    public String videoPath;
    /**
     * Null until the probe finds a matching stream; showOptions skips bitrate preselection while
     * it is null.
     */
    public Long duration;
    public static final String presetText = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Defaults kept until a spinner listener parses a matching entry.
     */
    public int frameRate = 30;
    public int bitRate = 6000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_intro);

        setupActionBar();

        bindViews();
        initListener();

        // With the default true the intro dialog shows first, and its buttons open the picker only
        // while no video is chosen.
        if (getPreferences(MODE_PRIVATE).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true)) {
            showIntroDialog();
        } else {
            openVideoPicker();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_intro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_intro:
                showIntroDialog();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the analytics SDK can track time spent on this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Runs on every resume, but requestPermissions itself returns early once the permission is
        // granted or the shown flag is set.
        requestPermissions();
    }

    /**
     * The Disposable returned by subscribe is discarded, which is the lint warning suppressed
     * here.
     */
    @SuppressLint("CheckResult")
    public final void requestPermissions() {
        RxPermissions requester = new RxPermissions(this);
        boolean shown = getPreferences(MODE_PRIVATE).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        // Asks only when the permission is missing and the request has not been made before.
        if (!requester.isGranted(StringDecoder.decode(new byte[]{}, new byte[]{})) && !shown) {
            // requestEach emits one result for each requested permission.
            requester.requestEach(
                    StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{})
            ).subscribe(result-> {
                // Only the permission whose name matches gets a denial toast; the other result is
                // ignored here.
                if (result.name.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    if (!result.granted) {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                }
                // Written after every result, granted or not, so later resumes never ask again.
                getPreferences(MODE_PRIVATE).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}),true).commit();
            });
        }
    }

    /**
     * The home button enabled here is handled in onOptionsItemSelected, where it finishes the
     * activity.
     */
    public final void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.record_screen);
    }

    public final void bindViews() {
        goBtn = (Button) findViewById(R.id.goBtn);
        fileTv = (TextView) findViewById(R.id.fileTv);
        thumbIv = (ImageView) findViewById(R.id.thumbIv);
        isRecordAudioCb = (CheckBox) findViewById(R.id.isRecordAudioCb);
        isLandCb = (CheckBox) findViewById(R.id.isLandCb);
        isBgChgCb = (CheckBox) findViewById(R.id.isBgChgCb);
        isSgCb = (CheckBox) findViewById(R.id.isSgCb);
        bitRateSpinner = (Spinner) findViewById(R.id.bitRateSpinner);
        // Fixed starting index; showOptions may move it later, based on duration.
        bitRateSpinner.setSelection(11);
        frameRateSpinner = (Spinner) findViewById(R.id.frameRateSpinner);
        frameRateSpinner.setSelection(18);
        // Options stay hidden until a video is chosen and showOptions runs.
        hideOptions();
    }

    public final void initListener() {
        goBtn.setOnClickListener(this);
        bitRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A broad catch covers a non-String item (ClassCastException) as well as a failed
                // parse.
                try {
                    String bitRateStr = (String) bitRateSpinner.getItemAtPosition(i);
                    bitRateStr = bitRateStr.trim();
                    // Entries not matching the decoded pattern are skipped, so bitRate keeps its
                    // previous value.
                    if (bitRateStr.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        bitRate = Integer.valueOf(bitRateStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        frameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Unlike the bitrate listener, only NumberFormatException is caught here.
                try {
                    String frameRateStr = (String) frameRateSpinner.getItemAtPosition(i);
                    frameRateStr = frameRateStr.trim();
                    if (frameRateStr.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        frameRate = Integer.valueOf(frameRateStr.trim());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Checking the box opens the SweepAnimator settings dialog; unchecking does nothing, and
        // onClick later reads those settings through loadSettings.
        isSgCb.setOnCheckedChangeListener((b, bool) -> {
            if (bool) {
                SweepAnimator sweepAnimator = new SweepAnimator(this);
                sweepAnimator.showSettingsDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK picker result leaves videoPath unchanged and falls through to the empty check
        // below, which finishes the activity if no video was ever chosen.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            videoPath = SelectMediaActivity.obtainRs(data);
        } else if (requestCode == 16) {
            TextView tv = (TextView) findViewById(R.id.recordFileTv);
            if (resultCode == RESULT_OK) {
                tv.setVisibility(View.VISIBLE);
                String outputPath = data.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
                tv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + outputPath);
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the recorder closes this screen too, returning past the intro.
                finish();
            } else {
                tv.setVisibility(View.GONE);
            }
            return;
        }

        if (!TextUtils.isEmpty(videoPath)) {

            fileTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + videoPath);
            TextView infoTv = (TextView) findViewById(R.id.infoTv);
            // Null information or a null stream list leaves the info text untouched.
            MediaInformation info = FFprobe.getMediaInformation(videoPath);
            if (info != null && info.getStreams() != null) {
                // Only the first stream whose type matches fills the info text; the break stops
                // the scan.
                for (StreamInformation s : info.getStreams()) {
                    if (s.getType().equalsIgnoreCase(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        duration = info.getBitrate();
                        // duration / 1000 is whole-number division after unboxing, so a stored
                        // 6500 shows as 6.
                        infoTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{})
                                + s.getRealFrameRate().replace(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                                + StringDecoder.decode(new byte[]{}, new byte[]{})
                                + duration / 1000 + StringDecoder.decode(new byte[]{}, new byte[]{}));
                        break;
                    }
                }
            }
            // Glide loads the image asynchronously, so showOptions below runs before the thumbnail
            // and the orientation guess arrive.
            Glide.with(getApplicationContext())
                    .load(videoPath)
                    .centerCrop()
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // A wider-than-tall frame, such as 1920x1080, checks the landscape
                            // box; this replaces the user's earlier choice every time a video is
                            // picked.
                            if (resource.getIntrinsicWidth() > resource.getIntrinsicHeight()) {
                                isLandCb.setChecked(true);
                            } else {
                                isLandCb.setChecked(false);
                            }
                            thumbIv.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
            showOptions();
        } else {
            finish();
        }
    }

    /**
     * The selection result comes back to onActivityResult under request code 101.
     */
    public final void openVideoPicker() {
        ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));

        SelectMediaActivity.selectVideo(RecordVideoIntroActivity.this, 101);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.goBtn) {
            if (TextUtils.isEmpty(videoPath)) {
                ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else if (!new VipManager().isVipActive()) {
                ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                Intent intent = new Intent(this, RecordVideoActivity.class);
                // The three checkbox states, the video path and the audio flag travel as extras,
                // followed by the SweepAnimator settings bundle.
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), isLandCb.isChecked());
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), isBgChgCb.isChecked());
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), isSgCb.isChecked());
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), isRecordAudioCb.isChecked());
                SweepAnimator sweepAnimator = new SweepAnimator(this);
                intent.putExtras(sweepAnimator.loadSettings());
                // Request code 16 routes the recorder's result to the output-path branch of
                // onActivityResult.
                startActivityForResult(intent, 16);
            }
        } else {
            // Any other view using this listener reopens the picker.
            openVideoPicker();
        }
    }

    public final void showIntroDialog() {
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(R.string.record_intro)
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the picker only when no video has been chosen yet, so reopening
                        // the intro from the menu does not restart selection.
                        if (TextUtils.isEmpty(videoPath)) {
                            openVideoPicker();
                        }
                    }
                })
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                    // Stores false under a preference flag before opening the picker.
                    getPreferences(MODE_PRIVATE).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false).commit();
                    if (TextUtils.isEmpty(videoPath)) {
                        openVideoPicker();
                    }
                })
                .show();
    }

    /**
     * INVISIBLE rather than GONE keeps the layout's space reserved, so revealing the options does
     * not shift other views.
     */
    public final void hideOptions() {
        isLandCb.setVisibility(View.INVISIBLE);
        isBgChgCb.setVisibility(View.INVISIBLE);
        goBtn.setVisibility(View.INVISIBLE);
        isRecordAudioCb.setVisibility(View.INVISIBLE);
        findViewById(R.id.optionLl).setVisibility(View.INVISIBLE);
    }

    public final void showOptions() {
        isLandCb.setVisibility(View.VISIBLE);
        isBgChgCb.setVisibility(View.VISIBLE);
        goBtn.setVisibility(View.VISIBLE);
        isRecordAudioCb.setVisibility(View.VISIBLE);
        findViewById(R.id.optionLl).setVisibility(View.VISIBLE);

        // Local array shadows the bitRate field; it holds the same entries the spinner shows.
        String[] bitRate = getResources().getStringArray(R.array.bitRate);
        if (duration == null) {
            return;
        }
        // Above 20000 the last entry is chosen. From 6001 to 20000 the first numeric entry at
        // least as large as duration is chosen: with entries 6000 and 8000, a duration of 8000
        // selects 8000. At 6000 or less, or with no large enough entry, the selection stays
        // unchanged.
        if (duration > 20*1000) {
            bitRateSpinner.setSelection(bitRate.length - 1);
        } else if (duration > 6*1000) {
            for (int i = 0; i < bitRate.length; i++) {
                String data = bitRate[i];
                if (data.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        && Integer.valueOf(bitRate[i]) >= duration) {
                    bitRateSpinner.setSelection(i);
                    break;
                }
            }
        }
    }
}
