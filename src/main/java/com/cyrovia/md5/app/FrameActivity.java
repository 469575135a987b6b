package com.cyrovia.md5.app;

import app.core.StringDecoder;
import app.prompt.BasePresenter;

import android.content.Intent;
import android.text.TextUtils;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.hunj.HunjMainFrag;
import com.cyrovia.md5.app.live.LiveMainFragment;
import com.cyrovia.md5.app.live.LiveRoomFragment;
import com.cyrovia.md5.app.live.LiveRsFragment;
import com.cyrovia.md5.app.m3u8.event.ParseLiveEvent;
import com.cyrovia.md5.app.parse.PoJieFragment;
import com.cyrovia.md5.app.parse.shortvideo.frag.BatchTikFragment;
import com.cyrovia.xiutan.XtMainFragment;

public class FrameActivity extends BaseMvpActivity {
    @Override
    public void handleIntent(Intent bundle) {
        String title = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!TextUtils.isEmpty(title)) {
            initTitle(title);
        }
    }

    @Override
    public void initData() {
        String type = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        char c = 65535;
        switch (type.hashCode()) {
            case -1694142724:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 2;
                    break;
                }
                break;
            case -758899331:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 1;
                    break;
                }
                break;
            case 106846375:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 0;
                    break;
                }
                break;
            case 192192520:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 5;
                    break;
                }
                break;
            case 576887010:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 3;
                    break;
                }
                break;
            case 837483656:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 6;
                    break;
                }
                break;
            case 1417467077:
                if (type.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    c = 4;
                    break;
                }
                break;
        }
        if (c == 0) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new PoJieFragment()).commit();
        } else if (c == 1) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new XtMainFragment()).commit();
        } else if (c == 2) {
            String url = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, BatchTikFragment.newInstance(url)).commit();
        } else if (c == 3) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new HunjMainFrag()).commit();
        } else if (c == 4) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new LiveMainFragment()).commit();
        } else if (c == 5) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new LiveRoomFragment()).commit();
        } else if (c == 6) {
            ParseLiveEvent event = (ParseLiveEvent) getIntent().getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, LiveRsFragment.newInstance(event)).commit();
        }
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_frame;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initListener() {
    }
}
