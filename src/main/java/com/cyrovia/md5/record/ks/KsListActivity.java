/*
 * Shows a titled vertical list with light-gray dividers and a banner from AdLoader in bannerLl,
 * and routes taps to parameter screens. Setup is split across the base activity's layout, view,
 * data and listener hooks; no presenter is created and the launching intent is ignored. A tap at
 * position 0 opens Ks2ParamActivity through the base startActivity, position 1 opens
 * BanyunParamActivity through IntentUtils with the tapped view, and other positions do nothing.
 */
package com.cyrovia.md5.record.ks;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util.IntentUtils;
import app.banner.AdLoader;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.SimpleTwoAdapter;
import com.cyrovia.md5.util.LinearItemDecoration;

import java.util.Arrays;

public class KsListActivity extends BaseMvpActivity {

    public RecyclerView recyclerView;
    public SimpleTwoAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ks_list;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
        new AdLoader(this).showHalfBanner(findViewById(R.id.bannerLl));
    }

    @Override
    public void initView() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Dividers are 1.0 thick, offset by the margin8 dimension and drawn after the last row as
        // well.
        adapter = new SimpleTwoAdapter(Arrays.asList(new String[]{}));
        LinearItemDecoration linearItemDecoration = new LinearItemDecoration.Builder(this).setOffsetRes(R.dimen.margin8)
                .setSize(1.0F)
                .setColor(Color.LTGRAY)
                .setIncludeLastDivider(true)
                .build();
        recyclerView.addItemDecoration(linearItemDecoration);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initListener() {
        // The adapter must already exist here, so initView has to run before this hook.
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Position 1 passes the tapped view to IntentUtils, while position 0 uses the base class's
        // startActivity with only the target class.
        if (position==1) {
            IntentUtils.startActivity(this, view, BanyunParamActivity.class);
        } else if (position == 0) {
            startActivity(Ks2ParamActivity.class);
        }
    }
}
