package com.cyrovia.md5;

import app.core.StringDecoder;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

/**
 * 网页：标题栏显示标题，页面打开传入的地址
 */
public class WebviewActivity extends BaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        CharSequence title = getIntent().getCharSequenceExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String url = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        initTitle(title == null ? null : title.toString());

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url == null ? "" : url);
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
