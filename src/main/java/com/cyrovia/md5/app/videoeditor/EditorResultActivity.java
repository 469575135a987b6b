/*
 * Shows the outcome of an editing job. Up to four file paths (source video, source audio, result
 * video, result audio) and an optional batch summary arrive as intent extras. init reads them,
 * gives each non-empty path a text row and hides the rest, asks the media scanner to index result
 * files, and loads a banner unless VipManager.isLongVip() is true. It runs from onCreate and again
 * from onNewIntent, and tapping a row opens that file with another app through onClick.
 */
package com.cyrovia.md5.app.videoeditor;

import app.main.file.FileOpener;
import app.core.StringDecoder;
import app.media.command.PathManager;
import app.ads.VipManager;
import app.util2.FileUtils;
import app.banner.AdLoader;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;

public class EditorResultActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Decoded once when the class loads; init does not read it and decodes its own keys instead.
     */
    public static final String extraKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * 原视频地址
     */
    public String srcVideoPath;
    public String srcAudioPath;
    /**
     * 处理后的地址
     */
    public String rsVideoPath;
    public String rsAudioPath;
    public TextView srcVideoView;
    public TextView srcAudioView;
    public TextView rsVideoView;
    public TextView rsAudioView;
    /**
     * 批量操作的整体描述
     */
    public TextView batchInfoView;


    /**
     * Must run after setContentView. All four path rows share this activity as their click
     * listener, so onClick tells them apart by view id.
     */
    public final void initViews(){
        batchInfoView = findViewById(R.id.batchInfoTv);
        srcVideoView = findViewById(R.id.srcVideo);
        srcAudioView = findViewById(R.id.srcAudio);
        rsVideoView = findViewById(R.id.rsVideo);
        rsAudioView = findViewById(R.id.rsAudio);

        srcVideoView.setOnClickListener(this);
        srcAudioView.setOnClickListener(this);
        rsVideoView.setOnClickListener(this);
        rsAudioView.setOnClickListener(this);
    }

    public final void loadBanner() {
        if (new VipManager().isLongVip()) {
            return;
        }
        ViewGroup adContainerView = findViewById(R.id.bannerLl);
        new AdLoader(this).showDefaultBanner(adContainerView);
    }

    /**
     * No MIME types or completion callback are passed, so the scan runs in the background and its
     * result is not observed here.
     */
    public final void scanMedia(String path) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    public final void init(){
        // getExtras() returns null when the intent carries no extras, and the next getString would
        // then throw, so this screen must be started with its path extras.
        Bundle extras = getIntent().getExtras();
        String _k = StringDecoder.decode(new byte[]{}, new byte[]{});
        srcVideoPath = extras.getString(_k);
        srcAudioPath = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        rsVideoPath = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        rsAudioPath = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

        initViews();
        //批量处理的描述
        String batchInfo = extras.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The summary view is only ever made visible here; with no summary it keeps whatever
        // visibility the layout declares.
        if(!TextUtils.isEmpty(batchInfo)){
            batchInfoView.setVisibility(View.VISIBLE);
            batchInfoView.setText(batchInfo);
        }

        // TextUtils.isEmpty treats null and "" alike, so a missing extra and an empty path both
        // hide the row. As a result, onClick only fires for rows whose path is non-empty.
        if(TextUtils.isEmpty(srcVideoPath)){
            srcVideoView.setVisibility(View.GONE);
        } else {
            String ext = PathManager.getFileExtension(srcVideoPath);
            // A source video whose extension matches a decoded pattern gets a decoded suffix after
            // the path; any other extension gets only the prefix.
            if(!TextUtils.isEmpty(ext) && ext.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))){
                srcVideoView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(srcVideoPath) + StringDecoder.decode(new byte[]{}, new byte[]{}));
            } else{
                srcVideoView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(srcVideoPath));
            }
        }
        if(TextUtils.isEmpty(srcAudioPath)){
            srcAudioView.setVisibility(View.GONE);
        } else {
            srcAudioView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(srcAudioPath));
        }

        if(TextUtils.isEmpty(rsVideoPath)){
            rsVideoView.setVisibility(View.GONE);
        } else {
            // Only result files are scanned; source paths are shown but not re-indexed.
            scanMedia(rsVideoPath);
            rsVideoView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(rsVideoPath) );
        }

        if(TextUtils.isEmpty(rsAudioPath)){
            rsAudioView.setVisibility(View.GONE);
        } else {
            scanMedia(rsAudioPath);
            rsAudioView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + FileUtils.stripPrefix(rsAudioPath));
        }

        loadBanner();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = R.layout.activity_editor_result;
        setContentView(layout);
        init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before init so that getIntent() returns the new intent and the
        // reused screen shows the new paths rather than the first ones.
        setIntent(intent);
        init();
    }

    @Override
    public void onClick(View view) {
        // path stays empty only for a view id with no case below.
        String path = "";
        switch (view.getId()) {
            case R.id.srcVideo:
                path = srcVideoPath;
                break;
            case R.id.rsVideo:
                path = rsVideoPath;
                break;
            case R.id.srcAudio:
                path = srcAudioPath;
                break;
            case R.id.rsAudio:
                path = rsAudioPath;
                break;
        }
        Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            // Paths matching a decoded pattern go to FileOpener with their file name. Any other
            // path is opened with the intent built above, using a file Uri and a MIME type looked
            // up from the lower-cased extension; MimeTypeMap gives null for an unknown extension.
            if (path.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                FileOpener.open(APP.context, new File(path).getName(), path);
            } else {
                String fileExt = PathManager.getFileExtension(path);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mime = mimeTypeMap.getMimeTypeFromExtension(fileExt.toLowerCase());
                Uri uri = Uri.fromFile(new File(path));
                intent.setDataAndType(uri, mime);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(Intent.createChooser(intent, StringDecoder.decode(new byte[]{}, new byte[]{})));
        }
    }
}
