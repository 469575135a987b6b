package com.cyrovia.md5.app;

import app.core.StringDecoder;

import android.os.Bundle;

import com.cyrovia.md0.R;
import com.cyrovia.md5.PlaceholderFragment;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

public class MyDownActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_down);
        PlaceholderFragment fragment = PlaceholderFragment.newInstance(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }
}
