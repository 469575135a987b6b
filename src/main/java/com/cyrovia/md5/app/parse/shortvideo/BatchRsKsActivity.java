/*
 * Shows a three-column grid of cover images for a batch of short-video results and lets the user
 * open one item or download all of them. On start it reads the input text from the intent and
 * hands it to a BatchKsFragment2 dialog. Results arrive through EventBus as a BatchResult: its
 * image list fills the grid, and its content list is kept alongside, matched by position. Tapping
 * a cell opens a KsFragment for the content URL at the same index, and an SvInfo event shows the
 * result dialog. The download-all menu action removes duplicate content URLs, hands them to
 * KsDownService through a static field and starts that service.
 */
package com.cyrovia.md5.app.parse.shortvideo;

import com.bumptech.glide.Glide;
import app.shared.core.ui.parse.model.BatchResult;
import app.prompt.BasePresenter;
import app.util.ToastUtils;
import app.core.StringDecoder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.parse.ShortVideoRsDialog;
import com.cyrovia.md5.app.parse.down.KsDownService;
import com.cyrovia.md5.app.parse.shortvideo.frag.BatchKsFragment2;
import com.cyrovia.md5.app.parse.shortvideo.plat.KsFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class BatchRsKsActivity extends BaseMvpActivity {
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public BaseQuickAdapter<String, BaseViewHolder> listAdapter;
    /**
     * Backing list of listAdapter; showRs clears and refills it in place, so the adapter keeps
     * seeing the same list object.
     */
    public List<String> imageUrls = new ArrayList<>();
    public String inputText;

    /**
     * Content URLs matched to imageUrls by index; showRs replaces this reference with the result's
     * own list instead of copying into it.
     */
    public List<String> contentUrls = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_batch_rs_dy;
    }

    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void handleIntent(Intent intent) {
        // initData forwards this value to the batch dialog, so it must be read before initData
        // runs; it is null when the extra is absent.
        inputText = intent.getStringExtra(StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }

    @Override
    public void initData() {
        // The batch work is handed to this dialog fragment; the grid stays empty until a
        // BatchResult event arrives.
        BatchKsFragment2 dialog = new BatchKsFragment2();
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{},
                new byte[]{}), inputText);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }


    @Override
    public void initView() {
        setupToolbar();
        setTitle(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        recyclerView = findViewById(R.id.recyclerView);
        // Three columns per row, laid out vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, //grid 一行个数
                StaggeredGridLayoutManager.VERTICAL);  //方向
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));

        // Each cell shows only the cover image, with the title view hidden; a load error is
        // printed instead of thrown, so one bad item does not stop the other cells from binding.
        listAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_parse_batch, imageUrls) {
            @Override
            public void convert(BaseViewHolder helper, String svInfo) {
                try {
                    ImageView img = helper.getView(R.id.img);
                    TextView tvtitle = helper.getView(R.id.text);
                    tvtitle.setVisibility(View.GONE);
                    Glide.with(APP.context).load(svInfo).centerCrop().into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        recyclerView.setAdapter(listAdapter);
    }


    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Relies on contentUrls having at least as many entries as the grid has cells, because the
        // tapped position is used directly as an index here.
        String contentUrl = contentUrls.get(position);
        // The content URL is appended to a fixed decoded prefix before it is passed to the
        // fragment.
        KsFragment dialog = KsFragment.newInstance(StringDecoder.decode(new byte[]{}, new byte[]{}) + contentUrl);
        dialog.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Delivered on the main thread, so the dialog can be shown straight from the handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rs(SvInfo svInfo) {
        ShortVideoRsDialog.newInstance(svInfo).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showRs(BatchResult result) {
        // Clearing first means a second result replaces the first one instead of adding to it.
        imageUrls.clear();
        for (String item : result.imageUrls) {
            imageUrls.add(item);
        }
        contentUrls = result.contentUrls;

        // The whole grid is redrawn, since both the image list and the content list may have
        // changed.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void initListener() {
        // Must run after initView, because listAdapter is created there.
        listAdapter.setOnItemClickListener((adapter, view, position) -> {
            onItemClick(adapter, view, position);
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_parse_batch_rs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_downall) {
            // The message shows the grid's item count, which can be higher than the number of URLs
            // actually sent once duplicates and empty entries are dropped.
            new AlertDialog.Builder(this)
                    .setMessage(StringDecoder.decode(new byte[]{},
                            new byte[]{}) + listAdapter.getItemCount() + StringDecoder.decode(new byte[]{},
                            new byte[]{}))
                    .setPositiveButton(StringDecoder.decode(new byte[]{},
                            new byte[]{}), (dialog, which) -> onDownloadAllConfirmed(dialog, which))
                    .setNegativeButton(StringDecoder.decode(new byte[]{},
                            new byte[]{}), null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void onDownloadAllConfirmed(DialogInterface dialog, int which) {
        ArrayList<String> urls = new ArrayList<>();

        // Empty or null entries are skipped and each URL is kept once, in first-seen order; for
        // example [a, "", a, b] yields [a, b]. The contains check makes this quadratic in the list
        // size.
        Iterator<String> iterator = contentUrls.iterator();

        while (iterator.hasNext()) {
            String obj = iterator.next();
            if (TextUtils.isEmpty(obj)) continue;
            if (!urls.contains(obj)) {
                urls.add(obj);
            }
        }

        ToastUtils.showLong(StringDecoder.decode(new byte[]{},
                new byte[]{}));

        // The list travels through a static field and not through the intent, so it has to be
        // assigned before the service is started.
        KsDownService.downloadUrls = urls;

        Intent intent = new Intent(this, KsDownService.class);
        // On API 26 and above the service is started with startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
