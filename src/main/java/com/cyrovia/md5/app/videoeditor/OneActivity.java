/*
 * Lets the user pick one or many videos, switch a set of CheckedTextView options with tunable
 * values, and turn each queued video into a mobile-ffmpeg argument array that is then run. Picker
 * results arrive in onActivityResult and fill pathQueue. loadPreview shows the head of the queue
 * and draws the background from videoPath behind it. The bottom-sheet dialogs receive this
 * activity, and the public getters and setters hold the values allInOne reads. startProcessing
 * drains pathQueue in processQueue, running allInOne and FFmpeg per file and optionally
 * VideoSegmenter, then passes the final Bundle to EditorTaskRunner and finishes.
 */
package com.cyrovia.md5.app.videoeditor;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DigestUtils;
import app.util2.SignatureChecker;
import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.dialog.LocalStorage;
import app.dialog.PlayerLauncher;
import app.calc.JsonRecordStore;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.videoeditor.segment.VideoSegmenter;
import app.ads.VipManager;
import app.util2.AppUtils;
import app.util2.SettingsStore;
import app.util2.FileTypeUtils;
import app.util2.FileUtils;
import app.util2.ImageUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import app.banner.AdLoader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.home.HomeActivity;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.app.videoeditor.one.BrightBsDg;
import com.cyrovia.md5.app.videoeditor.one.CutBsDg;
import com.cyrovia.md5.app.videoeditor.one.DelFrameBsDg;
import com.cyrovia.md5.app.videoeditor.one.KuangBsDg;
import com.cyrovia.md5.app.videoeditor.one.NoiseBsDg;
import com.cyrovia.md5.app.videoeditor.one.OverLayBean;
import com.cyrovia.md5.app.videoeditor.one.OverlayBsDg;
import com.cyrovia.md5.app.videoeditor.one.PlayAscBsDg;
import com.cyrovia.md5.app.videoeditor.one.PlayDescBsDg;
import com.cyrovia.md5.app.videoeditor.one.ScaleBean;
import com.cyrovia.md5.app.videoeditor.one.ScaleBsDg;
import com.cyrovia.md5.app.videoeditor.one.TiltBsDg;
import com.cyrovia.md5.fragment.DownLzFrag;
import com.cyrovia.md5.model.AliNative;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * No presenter is created; all editing state lives in the public fields below and in the checked
 * state of the option views.
 */
public class OneActivity extends BaseMvpActivity {

    /**
     * Each CheckedTextView is both the toggle control and the stored on/off flag; allInOne reads
     * isChecked() on these views directly when building the command.
     */
    public CheckedTextView kuangCheck;
    public CheckedTextView mohuCheck;
    public CheckedTextView reverseCheck;
    public CheckedTextView audioNotCheck;
    public CheckedTextView jingxiangCheck;
    /**
     * Read in handleIntent; startProcessing compares it with a decoded constant to decide whether
     * a non-VIP user may continue.
     */
    public String inputPath;
    public CheckedTextView rmMetaCheck;
    public CheckedTextView playDescCheck;
    public CheckedTextView playAscCheck;
    public CheckedTextView compressCheck;
    public CheckedTextView scaleCheck;
    public CheckedTextView ruihuaCheck;
    public CheckedTextView brightCheck;
    public CheckedTextView highFrameCheck;
    public CheckedTextView highBitCheck;
    public CheckedTextView dyScaleCheck;
    public CheckedTextView overlayCheck;
    public CheckedTextView cutCheck;
    public CheckedTextView noiseCheck;
    public CheckedTextView delFrameCheck;
    public CheckedTextView tiltCheck;
    /**
     * Shows the preview frame as its image and the chosen background as its view background;
     * setKuangRatio, onKuangClick and loadPreview change its padding and width.
     */
    public ImageView backgroundView;
    public Button submitButton;

    /**
     * FIFO of input video paths: each new selection clears and refills it, loadPreview and
     * onDyScaleClick peek the head, and processQueue drains it through pollPath.
     */
    public Queue<String> pathQueue = new LinkedList<>();
    /**
     * Created lazily in onOverlayClick and updated by request 323 results; allInOne dereferences
     * it whenever overlayCheck is checked.
     */
    public OverLayBean overlayBean;
    /**
     * Total padding in pixels last added to backgroundView, kept so onKuangClick can subtract the
     * same amount when the option is unchecked.
     */
    public int paddingPx;
    /**
     * Created lazily in onDyScaleClick and read by buildScaleFilter whenever dyScaleCheck is
     * checked.
     */
    public ScaleBean scaleBean;

    /**
     * These defaults stay in use until a dialog changes them; each is shown in its option's
     * snackbar and read by allInOne, e.g. playDescRatio 0.9 becomes a video factor of 1/0.9 ≈
     * 1.111.
     */
    public float playDescRatio = 0.9f;
    public float playAscRatio = 1.1f;
    public float cutDuration = 0.5f;

    public float brightRatio = 0.1f;

    /**
     * Put into the processing Bundle together with blackFrame by applyDelFrameOptions before
     * VideoSegmenter runs.
     */
    public int delFrameRatio = 3;

    public boolean blackFrame = false;

    public int noiseRatio = 20;

    public int tiltValue = 2;

    /**
     * Fraction of the frame kept inside the border: 0.9 leaves 10% of the width as padding and
     * scales the target size in the formatted filter to 90% of w and h.
     */
    public float kuangRatio = 0.9f;
    /**
     * Handle of the layout-polling interval in loadPreview, disposed from inside the tick once the
     * view has a width.
     */
    public Disposable timerDisposable;
    /**
     * Path of the background image or video, set from saved settings in initData and by
     * loadBackground; allInOne uses it as the first input and calls toLowerCase on it.
     */
    public String videoPath;

    @Override
    public int getLayoutId() {
        return R.layout.activity_one;
    }


    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Read once at start-up; a missing extra leaves inputPath null, which the equals check in
        // startProcessing treats as not matching.
        inputPath = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initData() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // Looks up a saved background path on a lifecycle-bound stream; nothing is emitted when
        // loadImageFile returns null, so videoPath keeps its previous value.
        Observable.create((ObservableOnSubscribe<String>) e -> {
            File file = ImageUtils.loadImageFile(SettingsStore.getConfigOrDefault(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{})));
            if (file != null) {
                e.onNext(file.getPath());
            }
            e.onComplete();
        }).compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new app.presenter.BasePresenter<String>(this, false) {
                    @Override
                    public void onSuccess(String path) {
                        videoPath = path;
                    }
                });


        // Opens the video picker at once, without waiting for the background lookup; the result
        // returns as request 102, and cancelling it finishes the activity.
        SelectMediaActivity.selectVideo(this, 102);
    }

    @Override
    public void initView() {
        kuangCheck = (CheckedTextView) findViewById(R.id.kuangCt);
        mohuCheck = (CheckedTextView) findViewById(R.id.mohuCt);
        reverseCheck = (CheckedTextView) findViewById(R.id.reverseCt);
        jingxiangCheck = (CheckedTextView) findViewById(R.id.jingxiangCt);
        rmMetaCheck = (CheckedTextView) findViewById(R.id.rmMetaCt);
        audioNotCheck = (CheckedTextView) findViewById(R.id.audioNotCt);
        playDescCheck = (CheckedTextView) findViewById(R.id.playDescCt);
        playAscCheck = (CheckedTextView) findViewById(R.id.playAscCt);
        compressCheck = (CheckedTextView) findViewById(R.id.compressCt);
        scaleCheck = (CheckedTextView) findViewById(R.id.scaleCt);
        ruihuaCheck = (CheckedTextView) findViewById(R.id.ruihuaCt);
        cutCheck = (CheckedTextView) findViewById(R.id.cutCt);
        brightCheck = (CheckedTextView) findViewById(R.id.brightCt);
        overlayCheck = (CheckedTextView) findViewById(R.id.overlayCt);
        highFrameCheck = (CheckedTextView) findViewById(R.id.highFrameCt);
        highBitCheck = (CheckedTextView) findViewById(R.id.highBitCt);
        dyScaleCheck = (CheckedTextView) findViewById(R.id.dyScaleCt);
        delFrameCheck = (CheckedTextView) findViewById(R.id.delFrameCt);
        noiseCheck = (CheckedTextView) findViewById(R.id.noiseCt);
        tiltCheck = (CheckedTextView) findViewById(R.id.tiltCt);

        backgroundView = (ImageView) findViewById(R.id.bgIv);
        submitButton = (Button) findViewById(R.id.submitBtn);
        new AdLoader(this).showBannerAd((ViewGroup) findViewById(R.id.bannerLl));
    }

    public float getBrightRatio() {
        return brightRatio;
    }

    public float getCutDur() {
        return cutDuration;
    }


    public int getDelFrameRatio() {
        return delFrameRatio;
    }

    public float getKuangRatio() {
        return kuangRatio;
    }

    public int getNoiseRatio() {
        return noiseRatio;
    }


    public float getPlayAscRatio() {
        return playAscRatio;
    }


    public float getPlayDesRatio() {
        return playDescRatio;
    }


    public ScaleBean getScaleBean() {
        return scaleBean;
    }


    public int getTiltV() {
        return tiltValue;
    }


    @Override
    public void initListener() {
        // Every listener here uses a field bound in initView, so this must run after initView.
        findViewById(R.id.hideTv).setOnClickListener(this::onHideClick);

        kuangCheck.setOnClickListener(this::onKuangClick);
        mohuCheck.setOnClickListener(this::onMohuClick);
        reverseCheck.setOnClickListener(this::onReverseClick);
        audioNotCheck.setOnClickListener(this::onAudioNotClick);

        jingxiangCheck.setOnClickListener(this::onJingxiangClick);
        rmMetaCheck.setOnClickListener(this::onRmMetaClick);
        compressCheck.setOnClickListener(this::onCompressClick);
        scaleCheck.setOnClickListener(this::onScaleClick);

        ruihuaCheck.setOnClickListener(this::onRuihuaClick);
        highFrameCheck.setOnClickListener(this::onHighFrameClick);
        highBitCheck.setOnClickListener(this::onHighBitClick);
        dyScaleCheck.setOnClickListener(this::onDyScaleClick);

        overlayCheck.setOnClickListener(this::onOverlayClick);
        cutCheck.setOnClickListener(this::onCutClick);
        noiseCheck.setOnClickListener(this::onNoiseClick);

        playDescCheck.setOnClickListener(this::onPlayDescClick);
        playAscCheck.setOnClickListener(this::onPlayAscClick);
        brightCheck.setOnClickListener(this::onBrightClick);
        delFrameCheck.setOnClickListener(this::onDelFrameClick);
        tiltCheck.setOnClickListener(this::onTiltClick);

        submitButton.setOnClickListener(this::onSubmitClick);
        findViewById(R.id.topRl).setOnClickListener(this::onTopClick);
    }

    public boolean isBlackFrame() {
        return blackFrame;
    }

    public void setBlackFrame(boolean blackFrame) {
        this.blackFrame = blackFrame;
    }

    public void setBrightRatio(float brightRatio) {
        this.brightRatio = brightRatio;
    }

    public void setCutDur(float cutDuration) {
        this.cutDuration = cutDuration;
    }

    public void setDelFrameRatio(int delFrameRatio) {
        this.delFrameRatio = delFrameRatio;
    }

    public void setKuangRatio(float kuangRatio) {
        this.kuangRatio = kuangRatio;
        // Padding total comes from the current view width: width 1000 and ratio 0.9 give 100,
        // split as 50 per side, and the layout width grows by 100 so the image area keeps its
        // size.
        paddingPx = (int) (backgroundView.getWidth() * (1.0F - kuangRatio));
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        backgroundView.setPadding(paddingPx / 2, paddingPx / 2, paddingPx / 2, paddingPx / 2);
        // Width grows from its current value, and paddingPx is overwritten on each call.
        layoutParams.width += paddingPx;
        backgroundView.setLayoutParams(layoutParams);
    }

    public void setNoiseRatio(int noiseRatio) {
        this.noiseRatio = noiseRatio;
    }

    public void setOverlayBean(OverLayBean overlayBean) {
        this.overlayBean = overlayBean;
    }

    public void setPlayAscRatio(float playAscRatio) {
        this.playAscRatio = playAscRatio;
    }

    public void setPlayDesRatio(float playDescRatio) {
        this.playDescRatio = playDescRatio;
    }

    public void setScaleBean(ScaleBean scaleBean) {
        this.scaleBean = scaleBean;
    }

    public void setTiltV(int tiltValue) {
        this.tiltValue = tiltValue;
    }


    /**
     * Shared by every click handler: flipping the state first lets the isChecked calls that follow
     * see the new value.
     */
    public final void toggleChecked(View view) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        checkedTextView.setChecked(!checkedTextView.isChecked());
    }

    private void onRmMetaClick(View view) {
        toggleChecked(view);
    }

    private void onHighBitClick(View view) {
        toggleChecked(view);
    }

    private void onCompressClick(View view) {
        toggleChecked(view);
    }

    private void onDyScaleClick(View view) {
        toggleChecked(view);
        // The rest runs only when the option has just been turned on; the bean is kept across
        // toggles, so earlier settings stay.
        if (dyScaleCheck.isChecked()) {
            if (scaleBean == null) {
                scaleBean = new ScaleBean();
            }
            String inputPath = pathQueue.peek();
            // The dialog needs a selected video; with an empty queue this shows a toast and leaves
            // the option checked.
            if (TextUtils.isEmpty(inputPath)) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            // The dialog gets the shared scaleBean and the head of the queue, which peek leaves in
            // place.
            ScaleBsDg.newInstance(scaleBean, inputPath)
                    .show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    private void onScaleClick(View view) {
        toggleChecked(view);
    }

    // 素材不足两个时先下载,否则弹出画中画设置
    private void onOverlayClick(View view) {
        toggleChecked(view);
        if (overlayCheck.isChecked()) {
            LocalStorage localStorage = new LocalStorage();
            File storageDir = localStorage.getStorageDir();
            // Counts files in the local storage directory whose names end with a decoded suffix;
            // listFiles returns null when the directory cannot be listed.
            File[] files = storageDir.listFiles((dir, name) -> name.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // With fewer than two such files, the toggle is reverted and a download fragment aimed
            // at the storage directory opens instead of the settings.
            if (files == null || files.length < 2) {
                overlayCheck.setChecked(!overlayCheck.isChecked());
                DownLzFrag.newInstance(StringDecoder.decode(new byte[]{}, new byte[]{}), storageDir.getPath())
                        .show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                // A private preference flag lets the gallery copy run until saveFilesToGallery
                // sets it; the copy runs on a plain thread so file I/O stays off the click
                // handler.
                if (!getPreferences(Context.MODE_PRIVATE).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false)) {
                    new Thread(() -> saveFilesToGallery(files)).start();
                }
                if (overlayBean == null) {
                    overlayBean = new OverLayBean();
                }
                // The settings dialog opens right after the copy thread starts, not after it ends.
                new OverlayBsDg(this, overlayBean).show();
            }
        }
    }

    /**
     * Copies each file into the work directory from PathManager.ensureWorkDir and asks
     * MediaScannerConnection to index the copy, then records the flag with commit, which writes
     * synchronously on this background thread.
     */
    private void saveFilesToGallery(File[] files) {
        String externalDestDir = PathManager.ensureWorkDir();
        for (File f : files) {
            File n = new File(externalDestDir, f.getName());
            FileUtils.copyFile(f, n);
            MediaScannerConnection.scanFile(MeFragment.appContext, new String[]{n.getPath()},
                    new String[]{}, null);
        }
        getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true)
                .commit();
    }

    private void onCutClick(View view) {
        toggleChecked(view);
        if (cutCheck.isChecked()) {
            // Snackbar length -1 is Snackbar.LENGTH_SHORT; the message shows the value in use, and
            // the action opens the dialog for changing it.
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + cutDuration, -1).setAction(R.string.setting, this::showCutDialog).show();
        }
    }

    private void showCutDialog(View view) {
        new CutBsDg(this).show();
    }

    private void onNoiseClick(View view) {
        toggleChecked(view);
        if (noiseCheck.isChecked()) {
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + noiseRatio, -1).setAction(R.string.setting, this::showNoiseDialog).show();
        }
    }

    private void showNoiseDialog(View view) {
        new NoiseBsDg(this).show();
    }

    private void onPlayDescClick(View view) {
        toggleChecked(view);
        if (playDescCheck.isChecked()) {
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + playDescRatio, -1).setAction(R.string.setting, this::showPlayDescDialog).show();
        }
        // Slow and fast playback exclude each other: any click here clears playAscCheck, whichever
        // state playDescCheck ends in.
        if (playAscCheck.isChecked()) {
            playAscCheck.setChecked(false);
        }
    }

    private void showPlayDescDialog(View view) {
        new PlayDescBsDg(this).show();
    }

    private void onPlayAscClick(View view) {
        toggleChecked(view);
        if (playAscCheck.isChecked()) {
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + playAscRatio, -1).setAction(R.string.setting, this::showPlayAscDialog).show();
        }
        // Mirror of onPlayDescClick: any click here clears playDescCheck.
        if (playDescCheck.isChecked()) {
            playDescCheck.setChecked(false);
        }
    }

    private void showPlayAscDialog(View view) {
        new PlayAscBsDg(this).show();
    }

    private void onBrightClick(View view) {
        toggleChecked(view);
        if (brightCheck.isChecked()) {
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + brightRatio, -1).setAction(R.string.setting, this::showBrightDialog).show();
        }
    }

    private void showBrightDialog(View view) {
        new BrightBsDg(this).show();
    }

    private void onDelFrameClick(View view) {
        toggleChecked(view);
        if (delFrameCheck.isChecked()) {
            // Turning this option on shows both a toast and a snackbar.
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + delFrameRatio, -1).setAction(R.string.setting, this::showDelFrameDialog).show();
        }
    }

    private void showDelFrameDialog(View view) {
        new DelFrameBsDg(this).show();
    }

    private void onTiltClick(View view) {
        toggleChecked(view);
        if (tiltCheck.isChecked()) {
            // The message puts tiltValue between two decoded strings.
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + tiltValue + StringDecoder.decode(new byte[]{}, new byte[]{}), -1).setAction(R.string.setting, this::showTiltDialog).show();
        }
    }

    private void showTiltDialog(View view) {
        new TiltBsDg(this).show();
    }

    private void onSubmitClick(View view) {
        startProcessing();
    }

    private void onTopClick(View view) {
        // The cover picker result returns as request 301 and is handled in onActivityResult.
        startActivityForResult(new Intent(this, SelectPicActivity.class), 301);
    }

    private void onHideClick(View view) {
        // Hides the tapped view and shows ll6 in its place.
        view.setVisibility(View.GONE);
        findViewById(R.id.ll6).setVisibility(View.VISIBLE);
    }

    private void onReverseClick(View view) {
        toggleChecked(view);
    }

    private void onKuangClick(View view) {
        toggleChecked(view);
        // Turning on reapplies the current ratio; turning off clears the padding and takes the
        // last paddingPx back off the width, e.g. 1100 back to 1000.
        if (kuangCheck.isChecked()) {
            setKuangRatio(kuangRatio);
            Snackbar.make(view, StringDecoder.decode(new byte[]{}, new byte[]{}) + kuangRatio, -1).setAction(R.string.setting, this::showKuangDialog).show();
        } else {
            ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
            backgroundView.setPadding(0, 0, 0, 0);
            layoutParams.width = layoutParams.width - paddingPx;
            backgroundView.setLayoutParams(layoutParams);
        }
    }


    private void showKuangDialog(View view) {
        new KuangBsDg(this).show();
    }

    private void onAudioNotClick(View view) {
        toggleChecked(view);
    }

    private void onMohuClick(View view) {
        toggleChecked(view);
    }

    private void onJingxiangClick(View view) {
        toggleChecked(view);
    }

    private void onRuihuaClick(View view) {
        toggleChecked(view);
    }

    private void onHighFrameClick(View view) {
        toggleChecked(view);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 102 is the single-video picker from initData: success replaces the queue with
        // one path and previews it, anything else closes the activity.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                String path = SelectMediaActivity.obtainRs(data);
                pathQueue.clear();
                pathQueue.add(path);
                loadPreview(path);

            } else {
                finish();
            }
        } else if (requestCode == 301 && resultCode == RESULT_OK) {
            // A null extra makes startsWith throw, which the catch below turns into a toast.
            String path = data.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            try {
                // Paths with a decoded prefix go through ImageUtils.loadImageFile on an IO thread,
                // emitting an empty string when it returns null so onPathSelected skips it; other
                // paths load directly.
                if (path.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    Observable.create((ObservableOnSubscribe<String>) e -> {
                        File file = ImageUtils.loadImageFile(path);
                        if (file != null) {
                            e.onNext(file.getPath());
                        } else {
                            e.onNext("");
                        }
                        e.onComplete();
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onPathSelected);
                } else {
                    loadBackground(path);
                }
            } catch (Exception v) {
                v.printStackTrace();
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        } else if (requestCode == 161 && resultCode == RESULT_OK) {
            String selectedFolder = FolderChooserActivity.obtainResult(data).path;
            File file = new File(selectedFolder);
            // Keeps regular files whose names match a decoded pattern, that are larger than 100
            // bytes and don't start with a decoded prefix; File.listFiles gives no defined order,
            // so queue order follows the file system.
            File[] files = file.listFiles(v -> v.isFile() && v.getName()
                    .matches(StringDecoder.decode(new byte[]{}, new byte[]{})) && v.length() > 100
                    && !v.getName().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})));
            if (files == null || files.length == 0) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else {
                pathQueue.clear();
                for (File nf : files) {
                    pathQueue.add(nf.getPath());
                }
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + files.length
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
                //通过文件列表展示下第一视频
                loadPreview(pathQueue.peek());
            }
        } else if (requestCode == 142
                && resultCode == RESULT_OK) {
            // Multi-select result: no paths closes the activity, more than one replaces the queue,
            // and exactly one leaves the queue as it was.
            List<String> paths = SelectMediaActivity.obtainList(data);
            if (paths == null || paths.size() == 0) {
                finish();
            } else if (paths.size() > 1) {
                pathQueue.clear();
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + paths.size()
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
                pathQueue.addAll(paths);
                loadPreview(pathQueue.peek());
            }
        } else if (requestCode == 323) {
            // Request 323 sets the overlay source: success stores the picked path in overlayBean
            // and cancel turns its random mode off; both are skipped while the bean is null.
            if (resultCode == RESULT_OK) {
                String path = SelectMediaActivity.obtainRs(data);
                if (overlayBean != null) {
                    overlayBean.setVideoPath(path);
                }
            } else {
                if (overlayBean != null) {
                    overlayBean.setRandom(false);
                }
            }
        }
    }

    /**
     * Loads the path into the ImageView with Glide, then polls every 300 ms until the view is
     * wider than 10 px, i.e. laid out. Only then does it size the padding and draw the background,
     * e.g. width 720 at kuangRatio 0.9 gives paddingPx 72, 36 per side, width 792.
     */
    public final void loadPreview(String path) {
        Glide.with(APP.context).load(path).into(backgroundView);
        Observable.interval(300, 300, TimeUnit.MILLISECONDS)
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .doOnSubscribe((v) -> {
                    timerDisposable = v;
                }).subscribe(v -> {
            // 等待预览图完成布局后再加边距
            if (backgroundView.getWidth() > 10) {
                if (timerDisposable != null) timerDisposable.dispose();
                ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                paddingPx = (int) (backgroundView.getWidth() * (1 - kuangRatio));
                // Padding is applied here whether or not kuangCheck is checked.
                layoutParams.width = (backgroundView.getWidth() + paddingPx);
                backgroundView.setPadding(paddingPx / 2, paddingPx / 2, paddingPx / 2, paddingPx / 2);

                // Redraws the stored background once the preview has been sized.
                loadBackground(videoPath);
            }
        }, Throwable::printStackTrace);
    }

    /**
     * 用户点击了某一张封面图片
     */
    private void onPathSelected(String path) throws Exception {
        // Empty strings come from the 301 branch when no file could be loaded.
        if (!TextUtils.isEmpty(path)) {
            loadBackground(path);
        }
    }

    /**
     * Stores the path in videoPath before Glide finishes, so allInOne uses it even if the image
     * never loads; the drawable becomes the view background, behind the image set by loadPreview.
     */
    public final void loadBackground(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoPath = path;
        Glide.with(APP.context).load(path).into(new SimpleTarget<Drawable>() {

            @Override
            public void onResourceReady(@NonNull Drawable resource,
                                        @Nullable Transition<? super Drawable> transition) {
                backgroundView.setBackground(resource);//设置背景图片
            }
        });
    }

    public final void startProcessing() {

        VipManager vipManager = new VipManager();
        // A non-VIP user may continue only when inputPath equals a decoded constant; otherwise a
        // dialog offers the purchase screen and processing stops here.
        if (!vipManager.isVipActive()) {
            if (!StringDecoder.decode(new byte[]{}, new byte[]{}).equals(inputPath)) {
                new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                            goToBuyVip(dialog, which);
                        })
                        .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                        .show();
                return;
            }
        }
        // The screen stays on for the whole batch; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The work runs in processQueue and the stream ends on DESTROY; the loading dialog opens
        // on subscribe and closes in doFinally after completion, error or disposal.
        Observable.create(this::processQueue)
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(this::onTaskSubscribed)
                .doFinally(() -> {
                    LoadingDialog.dismissDialog();
                })
                .subscribe(new app.presenter.BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        // A missing phase key reads as -1 and is handled like a progress update;
                        // any other value is the final result, which goes to EditorTaskRunner
                        // before the activity closes.
                        int phase = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), -1);
                        if (phase == -1) {
                            ProgressDialog dlg = LoadingDialog.getDialog();
                            String currentInput = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            if (dlg != null) {
                                // The message comes from a decoded template filled with the count
                                // still waiting in pathQueue and the current input plus a suffix.
                                dlg.setMessage(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}),
                                        pathQueue.size(),
                                        currentInput + StringDecoder.decode(new byte[]{}, new byte[]{})));
                            }
                        } else {
                            EditorTaskRunner.handleEditorResult(bundle);
                            finish();
                        }
                    }
                });
    }

    /**
     * Runs the batch: polls each path, records it in one shared Bundle, reads its duration for
     * EditorTaskRunner.runWithProgress and runs FFmpeg with the allInOne arguments into a fresh
     * output path. After the loop it emits the Bundle once with phase 0.
     */
    private void processQueue(ObservableEmitter<Bundle> e) throws Exception {
        // When the home nav view exists and its last menu item is not navigation_notifications,
        // this returns before any work and emits nothing.
        if (HomeActivity.navView != null) {
            Menu menu = HomeActivity.navView.getMenu();
            if (menu.getItem(menu.size() - 1).getItemId() != R.id.navigation_notifications) {
                return;
            }
        }
        Bundle data = new Bundle();
        String currentInput;
        while (true) {
            currentInput = pollPath();
            // A null or empty poll ends the loop, so the queue is empty afterwards.
            if (TextUtils.isEmpty(currentInput)) {
                break;
            }
            data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), currentInput);
            long dur = FfmpegCommands.getDurationMillis(currentInput);
            EditorTaskRunner.runWithProgress(e, data, dur);
            String output = PathManager.newOutputPath();
            // FFmpeg.execute blocks and returns 0 on success; the output key, frame splitting and
            // media scan happen only on success and when JsonRecordStore.isFeatureEnabled is true.
            int rc = FFmpeg.execute(allInOne(currentInput, output, dur));
            boolean notAtherVersion = JsonRecordStore.isFeatureEnabled();
            if (rc == 0 && notAtherVersion) {
                data.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), output);
                applyDelFrameOptions(data);
                // Scans whatever the output key holds after applyDelFrameOptions, with an empty
                // string as the default.
                MediaScannerConnection.scanFile(APP.context, new String[]{data.getString(StringDecoder.decode(new byte[]{}, new byte[]{}), "")}, null, null);
            }
            // Phase goes back to -1 after each file, so a Bundle seen mid-batch reads as progress.
            data.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), -1);
        }
        // Phase 0 marks the single final emission, which onSuccess passes to
        // EditorTaskRunner.handleEditorResult.
        data.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        e.onNext(data);
        e.onComplete();
    }

    private void goToBuyVip(DialogInterface dialog, int which) {
        startActivity(new Intent(this, BuyVipActivity.class));
    }

    private void onTaskSubscribed(Disposable disposable) throws Exception {
        // Shows the loading dialog whose message onSuccess updates for each progress Bundle.
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Removes and returns the head of the queue, or null once it is empty.
     */
    public final String pollPath() {
        return pathQueue.poll();
    }

    /**
     * 选择批量去重
     */
    private void onBatchChoice(DialogInterface dialog, int which) {
        VipManager vipManager = new VipManager();
        // Batch mode needs the long-term VIP state; without it PlayerLauncher shows its VIP dialog
        // instead.
        if (!vipManager.isLongVip()) {
            PlayerLauncher pl = new PlayerLauncher(this);
            pl.showVipDialog(this, true);
            return;
        }
        // Choice 0 opens multi-select as request 142 and choice 1 the folder chooser as request
        // 161; any other index does nothing.
        if (which == 0) {
            SelectMediaActivity.selectMultiVideo(this, 142, 199);
        } else if (which == 1) {
            openFolderChooser();
        }
    }

    public final void openFolderChooser() {
        FolderChooserConfig config = new FolderChooserConfig();
        // Roots come from AppUtils.emptyArray, hidden folders are not shown, and the chooser
        // starts at an empty path; the chosen folder returns as request 161.
        config.rootPaths = Arrays.asList(AppUtils.emptyArray());
        config.showHidden = false;
        config.title = StringDecoder.decode(new byte[]{}, new byte[]{});
        config.initialPath = "";
        startActivityForResult(FolderChooserActivity.createIntent(getApplicationContext(), config), 161);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_old_one) {
            startActivity(OneKeyDoneActivity.class);
        } else if (item.getItemId() == R.id.action_batch) {
            // The picked index goes to onBatchChoice, which checks VIP before opening a picker.
            new AlertDialog.Builder(this)
                    .setItems(new String[]{}, (dialog, which) -> {
                        onBatchChoice(dialog, which);
                    }).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the keep-screen-on flag set by startProcessing in case a batch was still running.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds the mobile-ffmpeg argument array for one input: videoPath first, the input second,
     * optional overlay inputs and trim values, then one filter string from AliNative().one plus
     * option snippets, fixed and option flags, and the output path last.
     */
    public String[] allInOne(String input, String output, long duration) {
        int[] wh = FfmpegCommands.getVideoSize(input);
        int w = wh[0];
        int h = wh[1];

        boolean screenRotate = false;
        // A landscape input (w > h) with a portrait background, measured as video or image by file
        // suffix, sets screenRotate, which later swaps a decoded substring in the filter.
        if (w > h) {
            int[] size = videoPath.toLowerCase()
                    .endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) ?
                    FfmpegCommands.getVideoSize(videoPath) :
                    AppUtils.getImageSize(videoPath);
            if (size != null && size.length > 1 && size[0] < size[1]) {
                screenRotate = true;
            }
        }
        // True when the background ends with a decoded suffix and runs longer than the input; it
        // adds a suffix to the filter and one extra argument before the output.
        boolean someThingMoreWrong = videoPath.toLowerCase().endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) &&
                FfmpegCommands.getDurationMillis(input) < FfmpegCommands.getDurationMillis(videoPath);

        List<String> command = new ArrayList<>();
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(videoPath);

        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(input);
        // Overlay adds two file inputs, the bean's own path (or a random local file when isRandom)
        // and the store file; any exception, such as a null bean, is printed and the command goes
        // on without the rest of this block.
        if (overlayCheck.isChecked()) {
            try {
                File p1 = null;
                File storeFile = null;
                LocalStorage localStorage = new LocalStorage();
                File fileDir = localStorage.randomFile();
                if (!overlayBean.isRandom()) {
                    String location = overlayBean.getVideoPath();
                    p1 = new File(location);
                } else {
                    p1 = fileDir;
                }
                storeFile = new LocalStorage().getStoreFile();
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(p1.getPath());
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(storeFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Trims cutDuration seconds from both ends: a 10000 ms input with a 0.5 s cut gives 0.5
        // and 10.0 - 1.0 = 9.0.
        if (cutCheck.isChecked()) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add("" + cutDuration);
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add((Float.valueOf(duration) / 1000 - 2 * cutDuration) + "");
        }
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));

        // Base filter template from AliNative, which receives the input and output paths.
        String allInOneLegacy = new AliNative().one(input, output);

        if (someThingMoreWrong) {
            allInOneLegacy = allInOneLegacy + StringDecoder.decode(new byte[]{}, new byte[]{});
        }

        // The template takes four ints, the width and height and then a target size: with
        // kuangCheck the target is w and h times kuangRatio, e.g. 1280x720 at 0.9 gives 1152x648;
        // otherwise it is the full size.
        String boder = String.format(allInOneLegacy, w, h, (int) (w * kuangRatio), (int) (h * kuangRatio));
        allInOneLegacy = kuangCheck.isChecked() ? boder :
                String.format(allInOneLegacy, w, h, w, h);

        // 校验安装包信息后才追加画中画滤镜
        if (overlayCheck.isChecked() && DigestUtils.digestToHex(SignatureChecker.getSignature(getApplicationContext(), getPackageName()).toByteArray())
                .contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            // Progress 0..100 maps to (p - 50) / 25, so 50 gives 0, 75 gives 1.0 and 100 gives
            // 2.0; picOp is forced to 0 when no picture is wanted.
            float picOp = (overlayBean.getPicProgress() - 50) / 25F;
            float videoOp = (overlayBean.getVideoProgress() - 50) / 25F;
            if (!overlayBean.isNeedPic()) {
                picOp = 0F;
            }

            String direction = overlayBean.getLocation();
            // LocalStorage turns the location and padding into the x and y strings placed in the
            // template.
            String[] positions = new LocalStorage().buildSegmentNames(direction, overlayBean.getPadding());
            String xPosition = positions[0];
            String yPosition = positions[1];
            String picInpic = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), picOp, videoOp, xPosition, yPosition);
            // The video template is used only for a non-random overlay whose file type code is 2;
            // otherwise the picture template is used.
            String videoInpic = (overlayBean.isRandom() ||
                    FileTypeUtils.getFileType(overlayBean.getVideoPath()) != 2) ?
                    picInpic :
                    String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), picOp, videoOp, xPosition, yPosition);
            allInOneLegacy += videoInpic;
        }

        if (screenRotate) {
            allInOneLegacy = allInOneLegacy.replace(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
        }


        // Brightness, noise and tilt append decoded filter text with their current values, in this
        // order.
        if (brightCheck.isChecked()) {
            allInOneLegacy += StringDecoder.decode(new byte[]{}, new byte[]{}) + brightRatio;
        }
        if (noiseCheck.isChecked()) {
            allInOneLegacy += StringDecoder.decode(new byte[]{}, new byte[]{}) + noiseRatio
                    + StringDecoder.decode(new byte[]{}, new byte[]{});
        }
        if (tiltCheck.isChecked()) {
            allInOneLegacy += StringDecoder.decode(new byte[]{}, new byte[]{}) + tiltValue
                    + StringDecoder.decode(new byte[]{}, new byte[]{});
        }

        // mohu and scale each replace only the first match of a decoded pattern in the filter.
        if (mohuCheck.isChecked()) {
            allInOneLegacy = allInOneLegacy.replaceFirst(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (scaleCheck.isChecked()) {
            allInOneLegacy = allInOneLegacy.replaceFirst(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // reverse, jingxiang and ruihua append fixed snippets, and dyScale appends the expression
        // from buildScaleFilter.
        StringBuilder vFilterBuilder = new StringBuilder(allInOneLegacy);
        if (reverseCheck.isChecked()) {
            vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (jingxiangCheck.isChecked()) {
            vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (ruihuaCheck.isChecked()) {
            vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (dyScaleCheck.isChecked()) {
            vFilterBuilder.append(buildScaleFilter(input, wh, duration));
        }
        Log.w(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + vFilterBuilder.toString());
        // Speed changes use the inverse for video and the ratio itself for audio: 0.9 gives 1.111
        // and 0.9, 1.1 gives about 0.909 and 1.1; the audio part is left out when audio is
        // disabled.
        if (playDescCheck.isChecked()) {
            vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}) + 1 / playDescRatio
                    + StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!audioNotCheck.isChecked()) {
                vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}) + playDescRatio
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
        if (playAscCheck.isChecked()) {
            vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}) + 1 / playAscRatio
                    + StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!audioNotCheck.isChecked()) {
                vFilterBuilder.append(StringDecoder.decode(new byte[]{}, new byte[]{}) + playAscRatio
                        + StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
        command.add(vFilterBuilder.toString());
        // Four fixed arguments follow the filter string.
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A speed change adds two more arguments, and two further ones when audio is kept.
        if (playDescCheck.isChecked() || playAscCheck.isChecked()) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!audioNotCheck.isChecked()) {
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
                command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
        if (audioNotCheck.isChecked()) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (rmMetaCheck.isChecked()) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (highFrameCheck.isChecked()) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        if (highBitCheck.isChecked()) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The value is FfmpegCommands.getDuration(input) times 2, as a long.
            command.add(FfmpegCommands.getDuration(input) * 2L + "");
        }
        if (someThingMoreWrong) {
            command.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // The output path is always the last argument.
        command.add(output);

        Log.w(TAG, StringDecoder.decode(new byte[]{}, new byte[]{}) + command);
        return command.toArray(new String[command.size()]);
    }

    /**
     * Only when delFrameCheck is checked: stores delFrameRatio and blackFrame in the Bundle, which
     * already holds the FFmpeg output, and runs VideoSegmenter.splitVideo on it synchronously.
     */
    public final void applyDelFrameOptions(Bundle data) {
        if (delFrameCheck.isChecked()) {
            data.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), delFrameRatio);
            data.putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), blackFrame);
            VideoSegmenter fdem = new VideoSegmenter();
            fdem.splitVideo(data);
        }
    }

    /**
     * Builds the dyScale filter from scaleBean, with wh being the input size from allInOne. The
     * value from getRotation serves as the frame multiplier, and anything outside 1..100 is
     * replaced by 30.
     */
    public final String buildScaleFilter(String in, int[] wh, long duration) {
        int w = wh[0];
        int h = wh[1];

        int rotation = FfmpegCommands.getRotation(in);
        if (rotation <1 || rotation > 100) {
            rotation = 30;
        }
        int frame = rotation;


        // The ratio passes through a string so the same text can go into the templates that take
        // scaleRa.
        String scaleRa = scaleBean.getScaleRatio() + "";
        float scaleRatio = Float.valueOf(scaleRa);

        // Example: scaleTime 2 and frame 30 give ss = 60, ratio 1.3 gives scaleStep 0.3/60 =
        // 0.005, and interval 1 gives iTime 2*60 + 30 = 150.
        int ss = scaleBean.getScaleTime() * frame;
        //计算每一帧的比例;四边的比例值;
        float scaleStep = (scaleRatio - 1) / ss;

        int iTime = ss * 2 + scaleBean.getIntervalTime() * frame;    //扩大和缩小的过程,执行的帧数总和

        int os = scaleBean.getStartWith();

        int ll = scaleBean.getLocationType();
        int px = 0;
        int py = 0;
        // Location type 1 picks x and y in 0..9 at random, type 3 uses the bean's point, and any
        // other type leaves 0,0; type 3 also uses its own position template.
        if (ll == 1) {//随机
            Random n = new Random();
            px = n.nextInt(10);
            py = n.nextInt(10);
        } else if (ll == 3) {
            px = scaleBean.getPoint().x;
            py = scaleBean.getPoint().y;
        }
        // 循环
        boolean loop = scaleBean.isLoop();


        String pos = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), px, py);
        if (ll == 3) {
            pos = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), px, py);
        }
        String scaleFilter;
        // Four templates chosen by loop and startWith: looping ones take the cycle length iTime,
        // or iTime - ss when not starting with 1, and non-looping ones take only ss. Templates not
        // starting with 1 also take scaleRa, and all get w*4 and h*4 first and w, h last.
        if (loop) {
            if (os == 1) {
                scaleFilter = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}) + pos + StringDecoder.decode(new byte[]{}, new byte[]{}),
                        w * 4, h * 4, iTime, ss, scaleStep, scaleStep, frame, w, h);
            } else {
                scaleFilter = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}) + pos + StringDecoder.decode(new byte[]{}, new byte[]{}),
                        w * 4, h * 4, iTime - ss, ss, scaleRa, scaleStep, scaleStep, frame, w, h);

            }

        } else {

            if (os == 1) {
                scaleFilter = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}) + pos + StringDecoder.decode(new byte[]{}, new byte[]{}),
                        w * 4, h * 4, ss, scaleStep, frame, w, h);
            } else {
                scaleFilter = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}) + pos + StringDecoder.decode(new byte[]{}, new byte[]{}),
                        w * 4, h * 4, ss, scaleRa, scaleStep, frame, w, h);
            }

        }

        return scaleFilter;
    }
}
