/*
 * Lets the user type or paste a link, checks it, and opens a TbFragment dialog in video or picture
 * mode. The result comes back as an SvInfo event handled by rs: a video URL opens
 * ShortVideoRsDialog, and a picture list starts PicFilterListActivity. handleIntent stores an
 * incoming link in sharedLink, and initView copies it into the edit text. videoMode is written in
 * onClick and read in rs, so each result is routed by whichever button was pressed last.
 */
package com.cyrovia.md5.app.parse.shortvideo;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.util2.StringUtils;
import app.util.ToastUtils;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.home.ui.home.HomeFragment;
import com.cyrovia.md5.app.parse.PicFilterListActivity;
import com.cyrovia.md5.app.parse.ShortVideoRsDialog;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.app.parse.shortvideo.plat.TbFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TbActivity extends BaseMvpActivity implements View.OnClickListener{


    public Button picButton;
    public Button videoButton;
    public EditText linkEditText;

    /**
     * Set by onClick just before the parse dialog is shown and read by rs to choose between video
     * and picture handling.
     */
    public boolean videoMode;
    public SvInfo svInfo;
    public String sharedLink;

    @Override
    public int getLayoutId() {
        return R.layout.activity_tb;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Reads the link passed in the starting Intent under a decoded extra key. It is null when
        // absent, which initView tolerates through its isEmpty check.
        sharedLink = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    @Override
    public void initView() {
        picButton = findViewById(R.id.picBtn);
        videoButton = findViewById(R.id.videoBtn);
        linkEditText =  findViewById(R.id.linkEt);
        if(!TextUtils.isEmpty(sharedLink)){
            linkEditText.setText(sharedLink);
        }
    }

    @Override
    public void initListener() {
        picButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        findViewById(R.id.pasteBtn).setOnClickListener(v->onPasteClicked(v));
    }

    private void onPasteClicked(View v){
        readClipboard();
    }

    /**
     * Takes the text of the first primary-clip item and runs a decoded pattern over it. The first
     * match is used; with no match, the whole clipboard text is used. An empty clipboard or an
     * item without text makes a call in this chain throw, which is caught and reported with a
     * toast.
     */
    public final void readClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            String link = text.toString();
            Pattern pattern = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = pattern.matcher(link);
            String copiedLink = link;
            if (matcher.find()) {
                copiedLink = matcher.group();
            }
            linkEditText.setText(copiedLink);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this,StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public void initData() { }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used by this screen.
        return null;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and run the same checks in order: empty input, link
        // extraction, prefix check, VIP check, then the dialog. Any failed check returns before a
        // dialog is shown.
        String link = linkEditText.getText().toString().trim();

        if(TextUtils.isEmpty(link)){
            ToastUtils.showToast(this,StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Mixed share text, for example a title containing CJK characters or spaces followed by a
        // link, is reduced to the first match found by StringUtils.firstMatch.
        if(StringUtils.containsCjk(link)||link.contains(" ")) {
            String firstLink = StringUtils.firstMatch(link);
            link = firstLink;
        }

        if(!link.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))){
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // Users without an active VIP state get the VIP dialog instead of a parse.
        if(!new VipManager().isVipActive()){
            HomeFragment.showVipDialog(this);
            return;
        }

        // The buttons are told apart by view id. The boolean passed to TbFragment matches the
        // videoMode recorded here.
        if(v.getId()==videoButton.getId()){
            videoMode = true;
            TbFragment.newInstance(link,true).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        }else{
            videoMode = false;
            TbFragment.newInstance(link,false).show(getSupportFragmentManager(),StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

    }

    @Override
    public boolean useEventBus() {
        return true;
    }
    /**
     * Delivered on the main thread, so dialogs and activity starts below are safe to call from
     * here. The event reaches this method only because useEventBus returns true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rs(SvInfo svInfo) {
        this.svInfo = svInfo;
        if(videoMode){
            // In video mode, a non-empty video URL shows the result dialog plus a toast. Otherwise
            // only a failure toast is shown.
            if(!TextUtils.isEmpty(svInfo.getVideoUrl())){
                ShortVideoRsDialog.newInstance(svInfo).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }else {
            ArrayList<String> picList = svInfo.getPicList();
            // In picture mode, a null or empty list only shows a toast. The title is concatenated
            // with an empty string, so a null title is passed as the text "null".
            if(picList!=null&&picList.size()>0){
                Bundle bundle = new Bundle();
                bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}),""+svInfo.getTitle());
                bundle.putStringArrayList(StringDecoder.decode(new byte[]{}, new byte[]{}),picList);
                startActivity(PicFilterListActivity.class,bundle);
                return;
            }
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

    }

}
