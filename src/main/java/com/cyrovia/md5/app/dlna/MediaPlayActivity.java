package com.cyrovia.md5.app.dlna;

import app.dlna.core.manager.PlayerManager;
import app.util.ToastUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

/**
 * 投屏控制：把 PlayerManager 中的媒体推到选中的设备上
 */
public class MediaPlayActivity extends BaseActivity {

    public static void startSelf(Context context) {
        context.startActivity(new Intent(context, MediaPlayActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_play);
        initTitle(getString(R.string.dlna_cast));
        PlayerManager player = PlayerManager.getInstance();
        player.init();
        ((TextView) findViewById(R.id.nameTv)).setText(player.getTitle());
        ((TextView) findViewById(R.id.pathTv)).setText(player.getUrl());
        findViewById(R.id.selectBtn).setOnClickListener(v -> showDevices());
        findViewById(R.id.playBtn).setOnClickListener(v -> play());
        findViewById(R.id.stopBtn).setOnClickListener(v -> player.stop());
        play();
    }

    /** 没有选中的设备时先让用户选设备 */
    private void play() {
        if (!PlayerManager.getInstance().play()) {
            ToastUtils.showShort(getString(R.string.dlna_no_device));
            showDevices();
        }
    }

    private void showDevices() {
        new BottomDeviceSheetDialog().show(getSupportFragmentManager(), BottomDeviceSheetDialog.class.getSimpleName());
    }
}
