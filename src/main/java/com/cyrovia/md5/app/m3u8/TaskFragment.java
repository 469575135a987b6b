/*
 * Builds a download task from a link and a title that the user types, pastes or receives in the
 * host activity's intent, then hands the task to DownM3u8Service. initView fills the two fields
 * from the intent extras and shows a banner, and initListener wires the parse button to onClick
 * and the paste button to pasteLink. Two other buttons switch to LiveDownActivity or
 * HttpDownActivity and finish the host activity. onClick checks the link, derives a title and
 * changes it if a file of that name already exists in the work directory, then starts the service
 * and clears both fields.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.media.command.PathManager;
import app.util2.AppUtils;
import app.util.ToastUtils;
import app.banner.AdLoader;
import app.prompt.BasePresenter;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.m3u8.live.LiveDownActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 生成下载任务的界面
 */
public class TaskFragment extends BaseFragment implements View.OnClickListener {
    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public EditText linkEdit;
    public EditText titleEdit;

    /**
     * Takes the text of the first clipboard item and keeps only the first match of the decoded
     * pattern, or the whole text when nothing matches. An empty clipboard or an item without text
     * throws inside the try, which ends in a short toast and leaves the field unchanged.
     */
    public final void pasteLink() {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            String url = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
            Matcher linkMatcher = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{})).matcher(url);
            if (linkMatcher.find()) {
                url = linkMatcher.group();
            }
            linkEdit.setText(url);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
        new AdLoader(getActivity()).showDefaultBanner((ViewGroup) mRootView.findViewById(R.id.bannerLl));
    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.parseBtn).setOnClickListener(this);

        mRootView.findViewById(R.id.pasteBtn).setOnClickListener(view -> pasteLink());

        mRootView.findViewById(R.id.liveBtn).setOnClickListener(view -> {
            startActivity(LiveDownActivity.class);
            getActivity().finish();
        });

        mRootView.findViewById(R.id.httpBtn).setOnClickListener(view -> {
            startActivity(HttpDownActivity.class);
            getActivity().finish();
        });
    }

    @Override
    public void initView() {
        linkEdit = mRootView.findViewById(R.id.linkEt);
        titleEdit = mRootView.findViewById(R.id.titleEt);
        // The title and link extras are optional. Empty values leave the fields as they are, and a
        // title first has every match of the decoded pattern removed.
        Intent extra = getActivity().getIntent();
        Bundle bundle;
        if ((bundle = extra.getExtras()) != null) {
            String title = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String url = bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (!TextUtils.isEmpty(title)) {
                title = title.replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                titleEdit.setText(title);
            }
            if (!TextUtils.isEmpty(url)) {
                linkEdit.setText(url);
            }
        }
        new AdLoader(getActivity()).showBannerAd((ViewGroup) mRootView.findViewById(R.id.bannerLl));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_m3u8_down;
    }


    @Override
    public void onClick(View view) {
        // The link is trimmed, but the title is only stripped of matches of the decoded pattern,
        // so a title of only such characters counts as empty below.
        String url = linkEdit.getText().toString().trim();
        String title = titleEdit.getText().toString().replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // A link without the decoded prefix is accepted only as a path to an existing local file.
        // For example, a mistyped path that does not exist shows a toast and stops here.
        if (!url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && !(new File(url).exists())) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        // A prefixed link that fails the decoded regex only gets a long warning toast, and the
        // task is still started.
        if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})) && !url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        try {
            // With no title, the text after the first occurrence of the decoded separator is used.
            // If the separator is absent, indexOf returns -1, so substring(0) makes the whole link
            // the title.
            if (title.isEmpty()) {
                title = url.substring(url.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        title = title.replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));

        String fileDir = PathManager.ensureWorkDir();

        // The name is checked once, as title plus the decoded suffix in the work directory. On a
        // clash a separator and a timestamp are appended, and the new name is not checked again.
        File targetFile = new File(fileDir, title + StringDecoder.decode(new byte[]{}, new byte[]{}));
        SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

        if (targetFile.exists()) {
            title += StringDecoder.decode(new byte[]{}, new byte[]{}) + format.format(new Date(System.currentTimeMillis()));
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        MobclickAgent.onEvent(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
        Intent service = new Intent(getActivity(), DownM3u8Service.class);
        // The third extra is always sent as an empty string.
        service.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        service.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
        service.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        // From API 26 on, the service is started as a foreground service and must call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= 26) {
            getActivity().startForegroundService(service);
        } else {
            getActivity().startService(service);
        }
        // Fields are cleared and the keyboard hidden once the task has been handed off, so the
        // next task starts blank.
        linkEdit.setText("");
        titleEdit.setText("");
        AppUtils.hideKeyboard(getActivity());

    }
}
