package com.cyrovia.xiutan;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import app.prompt.BasePresenter;

import com.cyrovia.md0.R;
import com.pellarex.baselib.base.BaseFragment;

/**
 * Sniffer main page: a link field whose button shares the link with this app's sniffer screen
 * (the activity of the package that takes shared text).
 */
public class XtMainFragment extends BaseFragment {
    public EditText linkEt;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xt_main;
    }

    @Override
    public void initView() {
        linkEt = mRootView.findViewById(R.id.linkEt);
    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.handleBtn).setOnClickListener(v -> {
            String link = linkEt.getText().toString().trim();
            if (TextUtils.isEmpty(link)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link)
                    .setPackage(getActivity().getPackageName());
            startActivity(intent);
        });
    }

    @Override
    public void initData() {
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }
}
