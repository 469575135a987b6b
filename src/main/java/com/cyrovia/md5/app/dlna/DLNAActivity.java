/*
 * Screen that hosts the casting UI. initView first initialises the PlayerManager singleton, then
 * in one transaction places DLNAFragment in the top frame and DeviceFragment in the bottom frame.
 * The activity has no presenter, ignores its intent, and onDestroy only writes a debug log.
 */
package com.cyrovia.md5.app.dlna;

import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.dlna.core.manager.PlayerManager;

import android.content.Intent;
import android.util.Log;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;

public class DLNAActivity extends BaseMvpActivity {

    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_dlna;
    }

    @Override
    public void initView() {
        // Runs before the fragment transaction is committed, so PlayerManager is set up before
        // either fragment can call searchDevices, setItem or setMediaInfo on it.
        PlayerManager.getInstance().init();
        //默认加载DLNA相关Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.topFrame,new DLNAFragment())
                .replace(R.id.bottomFrame,new DeviceFragment())
                .commit();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }
}
