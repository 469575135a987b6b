/*
 * Shows the MD5 of a file the user picks, lets them change or revert it, and can run a batch over
 * a folder, acting as the view half of an MVP pair with Md5Presenter. Every picker result,
 * including one replayed from the launching intent in initData, goes through onActivityResult.
 * That method resets the buttons, sets filePath according to the request code and asks the
 * presenter for the file's MD5. The presenter reports back through showGetMd5, showModifyMd5,
 * showBatchDg and showBatchRs. The first two call refreshMd5, which checks JsonRecordStore off the
 * main thread to decide whether the revert button is usable.
 */
package com.cyrovia.md5.app.md5;

import app.util.IntentUtils;
import app.ads.VipManager;
import app.md5.fileops.Md5RsView;
import app.md5.fileops.Md5Presenter;
import app.dialog.ApkUpdater;
import app.calc.JsonRecordStore;
import app.util2.FileTypeUtils;
import app.util.ToastUtils;
import app.banner.AdLoader;
import app.util2.Constants;
import app.util2.FileUtils;
import app.util2.CacheDirChecker;
import app.core.StringDecoder;
import app.main.file.FileOpener;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.approval.file_choose.FileChooserActivity;
import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserResult;
import com.bumptech.glide.Glide;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.zhihu.matisse.Matisse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class Md5RsActivity extends BaseMvpActivity<Md5Presenter> implements Md5RsView {
    public static final String TAG = StringDecoder.decode(new byte[]{},new byte[]{});
    /**
     * copyText starts empty, so copying before any MD5 arrives puts an empty string on the
     * clipboard. filePath stays null until a picker result sets it, and later results that do not
     * set it leave the previous file in place.
     */
    public String copyText="",filePath;
    public TextView pathText,srcMd5Text,modifyMd5Text;
    public Button reverseBtn,playBtn,modifyMd5Btn;
    public ConstraintLayout controlLayout;
    public ImageView thumbView;


    @Override
    public int getLayoutId() {
        return R.layout.activity_md5_rs;
    }

    @Override
    public Md5Presenter createPresenter() {
        return new Md5Presenter();
    }

    @Override
    public void initData() {
        // Replays a result handed over in the launching intent's extras. Both codes default to -1,
        // which matches no branch in onActivityResult, so a plain launch only resets the buttons.
        // The launching intent is also passed as the result data, so the pickers' helpers read
        // their values from it.
        int requestCode = getIntent().getIntExtra(StringDecoder.decode(new byte[]{},new byte[]{}), -1);
        int resultCode = getIntent().getIntExtra(StringDecoder.decode(new byte[]{},new byte[]{}), -1);
        onActivityResult(requestCode,resultCode,getIntent());
    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{},new byte[]{}));
        thumbView= this.findViewById(R.id.thumbIv);
        controlLayout=this.findViewById(R.id.controlCl);
        // Stays hidden until onActivityResult has a non-empty filePath.
        controlLayout.setVisibility(View.GONE);
        pathText=this.findViewById(R.id.pathTv);
        srcMd5Text=this.findViewById(R.id.srcMd5Tv);
        modifyMd5Text=this.findViewById(R.id.modifyMd5Tv);
        reverseBtn=this.findViewById(R.id.reverseBtn);
        playBtn=this.findViewById(R.id.playBtn);
        modifyMd5Btn=this.findViewById(R.id.modifyMd5Btn);
        initBanner();
    }

    public final void initBanner() {
        // Long-term VIP users get no banner, and the banner container is left untouched.
        VipManager vipManager=new VipManager();
        if(vipManager.isLongVip())
            return;

        ViewGroup bannerLl=this.findViewById(R.id.bannerLl);
        AdLoader adLoader=new AdLoader(this);
        adLoader.showDefaultBanner(bannerLl);
    }

    @Override
    public void initListener() {
        playBtn.setOnClickListener(v->playFile(v));
        modifyMd5Btn.setOnClickListener(v->modifyFile(v));
        this.findViewById(R.id.copyMd5Btn).setOnClickListener(v->copyMd5(v));
        reverseBtn.setOnClickListener(v->reverseFile(v));
        this.findViewById(R.id.handleBtn).setOnClickListener(v->showHandleDialog(v));
        this.findViewById(R.id.shareBtn).setOnClickListener(v->shareApp(v));
        this.findViewById(R.id.shareBtn2).setOnClickListener(v->shareApp2(v));
        this.findViewById(R.id.awardBtn).setOnClickListener(v->showAwardDialog(v));
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each call first restores the default button state, so a hidden play button or a disabled
        // modify button from an earlier pick never carries over. The branches below then override
        // what applies to their source.
        reverseBtn.setVisibility(View.GONE);
        playBtn.setVisibility(View.VISIBLE);
        modifyMd5Btn.setEnabled(true);
        this.findViewById(R.id.thumbGroup).setVisibility(View.GONE);
        // Only RESULT_OK is handled. A cancelled picker falls through to the filePath check below,
        // which shows the MD5 of the previously chosen file again if there is one.
        if (requestCode == 162 && resultCode == Activity.RESULT_OK) {
            filePath= SelectMediaActivity.obtainRs(intent);
            pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));
            // For this source the button is shown at once, and updateReverseBtn later decides
            // whether it is enabled.
            reverseBtn.setVisibility(View.VISIBLE);
        }else if (requestCode == 161  && resultCode == Activity.RESULT_OK) {
            FolderChooserResult result=FolderChooserActivity.obtainResult(intent);
            // Folder picks start a scan instead of setting filePath. The type passed is -1, unlike
            // the 0 or 2 used for Matisse picks.
            presenter.startScan(result.path,-1);
        }else if(requestCode == 167 && resultCode == Activity.RESULT_OK) {
            // Handles results of selectPic, which asks for an image, so a thumbnail replaces the
            // play button.
            playBtn.setVisibility(View.GONE);
            filePath= SelectMediaActivity.obtainRs(intent);
            pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));

            Glide.with(this).load(filePath).into(thumbView);
            this.findViewById(R.id.thumbGroup).setVisibility(View.VISIBLE);
        }
        else if(requestCode == 606 && resultCode == Activity.RESULT_OK) {
            filePath= SelectMediaActivity.obtainRs(intent);
            pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));
        }
        else if(requestCode == 166 && resultCode == Activity.RESULT_OK) {
            // Handles results of selectAny. The path is tested against three patterns in order,
            // the first match decides the label and controls, and the last branch catches
            // everything else.
            filePath= FileChooserActivity.obtainResult(intent).path;
            if(filePath.matches(StringDecoder.decode(new byte[]{},new byte[]{}))){
                pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));
            }else if(filePath.matches(StringDecoder.decode(new byte[]{},new byte[]{}))){
                pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));
            }else if(filePath.matches(StringDecoder.decode(new byte[]{},new byte[]{}))){
                pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));
                playBtn.setVisibility(View.GONE);
                Glide.with(this).load(filePath).into(thumbView);
                this.findViewById(R.id.thumbGroup).setVisibility(View.VISIBLE);
            }else{
                pathText.setText(StringDecoder.decode(new byte[]{},new byte[]{}) + FileUtils.stripPrefix(filePath));
                playBtn.setVisibility(View.GONE);
                // Files that match none of the patterns can be neither played nor modified.
                modifyMd5Btn.setEnabled(false);
            }
        }else if(requestCode == 124  && resultCode == Activity.RESULT_OK) {
            List<String> str = Matisse.obtainPathResult(intent);
            if(str.size()>0) {
                // Only the first picked path is used. For example, picking /a/b/c.jpg where
                // getFileType returns 2 scans /a/b with type 2, while any other type code, such as
                // 1, becomes 0.
                int type = FileTypeUtils.getFileType(str.get(0)) == 2 ? 2 : 0;
                File file = new File(str.get(0));
                presenter.startScan(file.getParentFile().getAbsolutePath(), type);
            }
        }
        if(!TextUtils.isEmpty(filePath)){
            // A file under the external cache dir still gets its MD5 shown; the toast is only a
            // notice.
            if( CacheDirChecker.isInExternalCacheDir(filePath))
                ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
            presenter.showFileMd5(filePath);
            controlLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshBtnStatus(){
        refreshMd5();
    }
    /**
     * This method only ever shows the button and never hides it. A false result disables it but
     * keeps the visibility that onActivityResult chose.
     */
    private void updateReverseBtn(Boolean exists) throws Exception {
        if(reverseBtn!=null){
            reverseBtn.setEnabled(exists);
            if(exists)
                reverseBtn.setVisibility(View.VISIBLE);
        }
    }

    public final void refreshMd5() {
        if(TextUtils.isEmpty(filePath))
            return;
        // The record lookup runs on an io thread, and the result is delivered on the main thread
        // because updateReverseBtn touches views.
        Observable.just(filePath).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String path) throws Exception {
                return new JsonRecordStore().exists(path); //检查文件是否记录过
            }
        })
        .subscribeOn(Schedulers.io())//后台线程运行
        .observeOn(AndroidSchedulers.mainThread())//UI线程观察者，这样就可以在UI线程处理了
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean exists) throws Exception {
                updateReverseBtn(exists);
            }
        });

    }

    public void selectPic(View view) {
        // Launches a picker limited to the external images content URI; its result comes back with
        // code 167.
        Intent intent = new Intent(StringDecoder.decode(new byte[]{},new byte[]{}), null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,StringDecoder.decode(new byte[]{},new byte[]{}));
        startActivityForResult(intent, 167);
    }

    public void selectAny(View view) {
        FileUtils.launchFileChooserFiltered(this,166);
    }

    private void playFile(View view) {
        try {
            Intent intent = new Intent(StringDecoder.decode(new byte[]{},new byte[]{}));
            // The launch route depends on the label text set in onActivityResult, not on filePath
            // itself. FileOpener receives the bare file name and the full path.
            if(pathText.getText().toString().contains(StringDecoder.decode(new byte[]{},new byte[]{}))){
                FileOpener.open(this,new File(filePath).getName(),filePath);
            }
            else{
                Uri videoUri = Uri.fromFile(new File(filePath));
                intent.setDataAndType(videoUri, StringDecoder.decode(new byte[]{},new byte[]{}));
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void modifyFile(View view) {
        presenter.dispatchFile(filePath);
    }
    private void copyMd5(View view) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{},new byte[]{}));
        // Copies whichever MD5 was set last: the modified one after showModifyMd5, otherwise the
        // source one.
        cmb.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode(new byte[]{},new byte[]{}),copyText));
        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
    }
    private void reverseFile(View view) {
        presenter.applyModifyJson(filePath);
    }
    private void showHandleDialog(View view) {
        // Starts the ApkUpdater download; showAwardDialog does the same.
        ApkUpdater apkUpdater=new ApkUpdater();
        apkUpdater.downloadApk(this);
    }
    private void shareApp(View view) {
        String name=getResources().getString(R.string.app_name);
        IntentUtils.shareContent(this,StringDecoder.decode(new byte[]{},new byte[]{}),""+name,
                StringDecoder.decode(new byte[]{},new byte[]{})+ Constants.textS,StringDecoder.decode(new byte[]{},new byte[]{}),null);
    }
    /**
     * Same call shape as shareApp, built from its own decoded strings.
     */
    private void shareApp2(View view) {
        String name=getResources().getString(R.string.app_name);
        IntentUtils.shareContent(this,StringDecoder.decode(new byte[]{},new byte[]{}),""+name,
                StringDecoder.decode(new byte[]{},new byte[]{})+Constants.textS,StringDecoder.decode(new byte[]{},new byte[]{}),null);
    }
    private void showAwardDialog( View view ) {
        ApkUpdater apkUpdater=new ApkUpdater();
        apkUpdater.downloadApk(this);
    }
    @Override
    public void showGetMd5(String path) {
        srcMd5Text.setText(StringDecoder.decode(new byte[]{},new byte[]{})+path);
        // A new source MD5 hides any earlier modified value. The lookup in refreshMd5 then decides
        // whether the revert button is enabled for this file.
        copyText=path;
        modifyMd5Text.setVisibility(View.GONE);
        refreshMd5();
    }
    @Override
    public void showModifyMd5(String path) {
        // An empty or null value skips the display and copy update, but the source label rewrite
        // and the dialog below still run.
        if(modifyMd5Text!=null && !TextUtils.isEmpty(path)){
            modifyMd5Text.setVisibility(View.VISIBLE);
            modifyMd5Text.setText(StringDecoder.decode(new byte[]{},new byte[]{})+path);
            copyText=path;
            refreshMd5();
        }
        // Rewrites the source label by splitting it on a separator, trimming the second part and
        // giving it a new prefix. If the split yields a single part, the label is left as is. Two
        // separators are tried in order.
        String rs=srcMd5Text.getText().toString();
        if(rs.contains(StringDecoder.decode(new byte[]{},new byte[]{}))){
            String[] rss=rs.split(StringDecoder.decode(new byte[]{},new byte[]{}));
            if(rss.length>1)
                srcMd5Text.setText(StringDecoder.decode(new byte[]{},new byte[]{})+rss[1].trim());
        }else if(rs.contains(StringDecoder.decode(new byte[]{},new byte[]{}))){
            String[] rss=rs.split(StringDecoder.decode(new byte[]{},new byte[]{}));
            if(rss.length>1)
                srcMd5Text.setText(StringDecoder.decode(new byte[]{},new byte[]{})+rss[1].trim());
        }
 
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{},new byte[]{}))
                .setMessage(StringDecoder.decode(new byte[]{},new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{},new byte[]{}), null);
        ApkUpdater apkUpdater=new ApkUpdater();
        apkUpdater.addCancelButton(dialog,this);
        dialog.show();
    }

    @Override
    public void showBatchRs(int all, int cn, int fc) {
        initTitle(StringDecoder.decode(new byte[]{},new byte[]{}));
        TextView textView=findViewById(R.id.batchRsTv);
        this.findViewById(R.id.batchCv).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.shareBtn).setVisibility(View.VISIBLE);
        // Fills a format string with the three counts in the order all, cn, fc.
        textView.setText(String.format(StringDecoder.decode(new byte[]{},new byte[]{}),all,cn,fc));
        VipManager vipManager=new VipManager();
        // Each finished batch records one use through VipManager. showBatchDg consults VipManager
        // with the same argument 1 before offering another batch.
        vipManager.recordUsageAsync(1);
    }

    @Override
    public void showBatchDg(final File[] paths, final int type, String message) {
        VipManager vipManager=new VipManager();
        // Once the limit is reached, the buy dialog replaces the confirmation, so startBatch is
        // not reached from here.
        if(vipManager.isUsageReached(1)){
            new VipManager().showBuyVipDialog(this);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(Md5RsActivity.this).setTitle(StringDecoder.decode(new byte[]{},new byte[]{}))
                .setMessage(message)
                .setPositiveButton(StringDecoder.decode(new byte[]{},new byte[]{}), (dialog, which) -> handleBatch(paths, type, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{},new byte[]{}), null);
        builder.show();
    }

    /**
     * Only the confirm button leads here, and paths and type go to the presenter unchanged.
     */
    private void handleBatch(final File[] paths, final int type, DialogInterface dialog, int which) {
        presenter.startBatch(paths,type);
    }
}
