/*
 * Screen that lets the user pick images, audio, video, any file or a folder, and hands every
 * successful picker result on to Md5RsActivity. Each picker is started with its own request code,
 * and onActivityResult copies that code and the result code into the returned intent before
 * re-targeting it. Private preferences hold two one-time flags: one opens the options menu on
 * first start, the other gates a hint dialog before the folder chooser. Batch work goes through
 * the presenter: it calls showBatchDg to ask for confirmation, the confirm button calls
 * batchProcessFiles, and showBatchRs reports the counts.
 */
package com.cyrovia.md5.app.md5;

import app.ads.VipManager;
import app.md5.fileops.Md5Presenter;
import app.md5.fileops.Md5RsView;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util2.FileUtils;
import app.core.StringDecoder;
import app.banner.AdLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserConfig;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.WebviewActivity;
import com.cyrovia.md5.app.HistoryActivity;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

/**
 * Implements Md5RsView so the presenter from createPresenter can call back into this screen;
 * several of those callbacks have no body here.
 */
public class Md5Activity extends BaseMvpActivity<Md5Presenter> implements Md5RsView {

    public static final String tag = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public Md5Presenter createPresenter() {
        return new Md5Presenter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_md5;
    }

    @Override
    public void initListener() {
        // The first card calls selectDir with a null view, so the folder hint gate still applies;
        // the second card opens the video-or-image list.
        findViewById(R.id.selectDirCv).setOnClickListener(v -> {
            onSelectDirClick(v);
        });

        findViewById(R.id.selectDir2Cv).setOnClickListener(v -> {
            showMediaTypeDialog(v);
        });
    }

    @Override
    public void refreshBtnStatus() {

    }

    @Override
    public void showGetMd5(String md5) {

    }

    @Override
    public void showModifyMd5(String md5) {

    }

    /**
     * Opens the options menu once, shortly after start.
     */
    @Override
    public void initData() {
        // The flag defaults to true, so a fresh install enters the branch. commit() writes it
        // synchronously before the menu is posted 800 ms later, so later starts skip it.
        if (getPreferences(MODE_PRIVATE).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false).commit();
            new Handler().postDelayed(() -> {
                showOptionsMenu();
            }, 800);
        }
    }

    public String[] dirChoices = {};

    private void showOptionsMenu() {
        openOptionsMenu();
    }

    private void onSelectDirClick(View v) {
        selectDir(null);
    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));

        showBanner();
    }

    public final void showBanner() {

        // Long-term VIP users get no banner; everyone else gets the default banner loaded into
        // bannerLl.
        VipManager vipManager = new VipManager();
        if (vipManager.isLongVip()) {
        } else {
            ViewGroup groupAd = findViewById(R.id.bannerLl);
            AdLoader adLoader = new AdLoader(this);
            adLoader.showDefaultBanner(groupAd);
        }
    }

    public void selectPic(View view) {
        // Each picker uses its own request code (167 image, 606 audio, 162 video, 166 any file).
        // onActivityResult forwards every successful result, so these codes matter only as the
        // extra that Md5RsActivity receives.
        SelectMediaActivity.selectImg(this, 167);
    }

    public void selectAudio(View view) {
        SelectMediaActivity.selectAudio(this, 606, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void selectVideo(View view) {
        SelectMediaActivity.selectVideo(this, 162);
    }

    public void selectAny(View view) {
        FileUtils.launchFileChooserFiltered(Md5Activity.this, 166);
    }

    /**
     * The view argument is ignored. Positive opens the chooser and keeps the hint for next time,
     * negative only closes the dialog, and neutral clears the flag and then opens the chooser.
     */
    public void selectDir(View view) {

        // The hint dialog is shown until the user picks the neutral option
        boolean needShow = getPreferences(MODE_PRIVATE).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        if (needShow) {
            new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                        onConfirmFolderChoice(dialog, which);
                    })
                    .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                    .setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                        onSkipFolderChoice(dialog, which);
                    })
                    .show();

        } else {
            openFolderChooser();
        }
    }

    private void onConfirmFolderChoice(DialogInterface dialog, int which) {
        openFolderChooser();
    }

    private void onSkipFolderChoice(DialogInterface dialog, int which) {
        // The flag is committed before the chooser starts, so the next selectDir call goes
        // straight to openFolderChooser.
        getPreferences(MODE_PRIVATE).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false).commit();
        openFolderChooser();
    }

    public final void openFolderChooser() {
        // Hidden folders are left out, root paths come from AppUtils.emptyArray, and the result
        // returns under request code 161.
        final FolderChooserConfig config = new FolderChooserConfig();
        config.rootPaths = Arrays.asList(AppUtils.emptyArray());
        config.showHidden = false;
        config.title = StringDecoder.decode(new byte[]{}, new byte[]{});
        config.initialPath = "";

        startActivityForResult(FolderChooserActivity.createIntent(getApplicationContext(), config), 161);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, and results with no data, are dropped. The picker's own intent is
        // reused, so anything it returned travels on to Md5RsActivity. For example, a folder pick
        // arrives there with request code 161 and RESULT_OK as extras.
        if (null != data && resultCode == RESULT_OK) {
            data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), requestCode);
            data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), resultCode);
            data.setClass(this, Md5RsActivity.class);
            startActivity(data);
        }

    }

    @Override
    public void showBatchDg(File[] files, int type, String fileNames) {
        // fileNames comes from the presenter as one ready-made message. Only the positive button
        // sends the files and type back for processing; negative just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(fileNames)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                    onBatchConfirm(files, type, dialog, which);
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
    }

    private void onBatchConfirm(File[] files, int type, DialogInterface dialog, int which) {
        presenter.batchProcessFiles(files, type);
    }

    @Override
    public void showBatchRs(int totalCount, int rsCount, int errCount) {
        // The counts are passed in the order total, successful, failed, and the decoded format
        // string must take them in that order.
        String info = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), totalCount, rsCount, errCount);
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{})).setMessage(info)
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    private void showMediaTypeDialog(View v) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{}, (dialog, which) -> {
                    launchMediaPicker(dialog, which);
                }).show();
    }

    private void launchMediaPicker(DialogInterface dialog, int which) {
        // Index 0 picks video and any other index picks images. Matisse allows one item, no camera
        // capture, and returns under request code 124, which onActivityResult forwards like the
        // others.
        Set<MimeType> types = which == 0 ? MimeType.ofVideo() : MimeType.ofImage();

        Matisse.from(this)
                .choose(types, false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .spanCount(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(124);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_md5, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen, the intro and history items open other screens, and plan opens
        // the choice dialog. Unhandled ids fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_intro:
                Intent intent = new Intent(this, WebviewActivity.class);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.textMm);
                startActivity(intent);
                return true;
            case R.id.action_history:
                Intent history = new Intent(this, HistoryActivity.class);
                history.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                startActivity(history);
                return true;
            case R.id.action_plan:
                showPlanDialog();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showPlanDialog() {

        // The stored index defaults to 0. Tapping an entry saves it immediately and closes the
        // dialog, so the next opening preselects that entry.
        int index = (int) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setSingleChoiceItems(dirChoices, index, (dialog, which) -> {
                    SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), which);
                    dialog.dismiss();
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
