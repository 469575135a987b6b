/*
 * Displays intro HTML that is cached in this activity's preferences and refetched from the network
 * when the cache is older than 20 minutes. loadIntroText renders the cached text, or fallbackText
 * when nothing is cached, while the cache is fresh or empty. When the cache is stale it also
 * starts a fetch, and fetchIntro parses the page with Jsoup, keeps the first element matched by a
 * selector, and saves it with a timestamp. A non-empty fetch result calls refresh, which runs
 * loadIntroText again against the newly saved cache.
 */
package com.cyrovia.md5;

import app.core.StringDecoder;
import app.util2.Constants;
import app.util.HttpUtil;
import app.rx.lifecycle.RxLifecycleUtils;
import app.presenter.BasePresenter;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Observable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;

public class IntroActivity extends BaseActivity implements
        View.OnClickListener {

    public TextView introTextView;
    /**
     * Shown whenever the cached intro is empty.
     */
    public String fallbackText   = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_intro);

        introTextView = (TextView) findViewById(R.id.introTv);

        setTitle(StringDecoder.decode(new byte[]{},
                new byte[]{}));

        loadIntroText();
    }

    public static void refresh(IntroActivity ac) {
        ac.loadIntroText();
    }

    /**
     * 加载介绍文本
     */
    public final void loadIntroText() {
        String storedIntro = "";
        // Text and timestamp come from this activity's own preference file; a default of 0 means
        // never fetched, so the first launch is always treated as stale.
        long lastRefreshTime = this.getPreferences(MODE_PRIVATE).getLong(StringDecoder.decode(
                new byte[]{}, new byte[]{}), 0);
        storedIntro = this.getPreferences(MODE_PRIVATE).getString(StringDecoder.decode(
                new byte[]{}, new byte[]{}), "");
        // 20 * 60 * 1000 = 1,200,000 ms. Cached 5 minutes ago means render now with no fetch;
        // cached 30 minutes ago with text means nothing is rendered here and a fetch starts;
        // nothing cached means fallbackText is rendered and a fetch starts.
        if (System.currentTimeMillis() - lastRefreshTime <= 20 * 60 * 1000
                || TextUtils.isEmpty(storedIntro)) {
            if (TextUtils.isEmpty(storedIntro))
                storedIntro = fallbackText;
            // Uses the two-argument fromHtml with compact mode on API 24 and later, and the
            // single-argument form below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                introTextView.setText(Html.fromHtml(
                        storedIntro,
                        Html.FROM_HTML_MODE_COMPACT));
            } else {
                introTextView.setText(Html.fromHtml(storedIntro));
            }
        }
        // Asynchronously fetch new content if cache is expired
        if (System.currentTimeMillis() - lastRefreshTime > 20 * 60 * 1000) {
            Observable.just(Constants.introUrl)
                    .map(url -> fetchIntro(url))
                    .compose(RxLifecycleUtils.bindAutoTransformer(this))
                    .subscribe(new BasePresenter<String>(null) {
                        @Override
                        public void onSuccess(String content) {
                            // fetchIntro returns "" on failure or when no element matches, so no
                            // refresh is triggered.
                            if (!TextUtils.isEmpty(content))
                                refresh(IntroActivity.this);
                        }
                    });
        }
    }

    /**
     * 获取介绍
     *
     * @return 获取到的介绍html字符串
     * @throws Exception 可能发生的异常
     */
    private String fetchIntro(String url) throws Exception {
        String body = "";
        try {
            body = HttpUtil.fetch(Constants.introUrl, true);
            ArrayList children = Jsoup.parse(body).select(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            // Only the first matching element's inner HTML is used, trimmed of surrounding
            // whitespace.
            if (children != null && children.size() > 0) {
                body = ((Element) children.get(0)).html();
                body = body.trim();
                // Saved only when longer than 20 characters; commit writes synchronously, so the
                // loadIntroText triggered by refresh reads the new text and timestamp.
                if(!TextUtils.isEmpty(body) && body.length() > 20)
                    this.getPreferences(MODE_PRIVATE).edit().putString(StringDecoder.decode(
                            new byte[]{}, new byte[]{}), body)
                            .putLong(StringDecoder.decode(new byte[]{},
                                    new byte[]{}), System.currentTimeMillis()).commit();
                // Returned even when too short to be saved.
                return body;
            }
        } catch (Exception ex) {
            // Network and parse errors are printed, and control falls through to return "".
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume are paired so Umeng can track the session of this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
    }
}
