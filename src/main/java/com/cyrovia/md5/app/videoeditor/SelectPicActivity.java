/*
 * Shows a three-column grid of images from a fixed list of formatted strings and returns the
 * tapped entry, or a file picked from local media, to the caller. initListener uses the adapter
 * created in initView, so initView must run first. Both exits write the chosen path into the
 * launching intent and finish with RESULT_OK.
 */
package com.cyrovia.md5.app.videoeditor;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util.DisplayUtil;
import app.util2.ImageUtils;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectPicActivity extends BaseMvpActivity {
    public List<String> dataList = new ArrayList<>();
    public BaseQuickAdapter<String, BaseViewHolder> adapter;
    public RecyclerView recyclerView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_pic;
    }

    @Override
    public BasePresenter createPresenter() {
        // Returns null, so this screen runs without a presenter.
        return null;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void initData() {
        initTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initView() {

        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Thirteen entries, for i from 71 to 83, each made by formatting i into the decoded
        // pattern; list positions match adapter positions, which onItemClick relies on.
        for (int i = 71; i < 84; i++) {
            String format = String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), i);
            dataList.add(format);
        }

        // Uses the same span count of 3 as the layout manager, with 1dp spacing.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DisplayUtil.dpToPx(APP.context, 1.0f), true));

        adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_single_img, dataList) {

            @Override
            public void convert(BaseViewHolder helper, String item) {
                ImageView imageView = helper.getView(R.id.img);
                // Entries containing the decoded marker are wrapped by ImageUtils.toGlideUrl
                // before loading; others load as plain strings, and both use Glide's full disk
                // cache.
                if (item.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                    GlideUrl glideUrl = ImageUtils.toGlideUrl(item);
                    Glide.with(mContext).load(glideUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                } else {
                    Glide.with(mContext).load(item).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initListener() {
        adapter.setOnItemClickListener((adapter1, view, position) -> onItemClick(adapter1, view, position));

        findViewById(R.id.sltLocalBtn).setOnClickListener(v -> onLocalClick(v));
    }

    private void onLocalClick(View v) {
        SelectMediaActivity.selectAll(this, 301);
    }


    private void onItemClick(BaseQuickAdapter adapter1, View view, int position) {
        final String path = dataList.get(position);
        // The launching intent is reused as the result, so extras it already carried go back with
        // the path.
        Intent intent = getIntent();
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 301 is the request code from onLocalClick; a cancelled pick leaves the grid open.
        if (requestCode == 301 && resultCode == RESULT_OK) {
            final String path = SelectMediaActivity.obtainRs(data);
            final Intent intent = getIntent();
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
