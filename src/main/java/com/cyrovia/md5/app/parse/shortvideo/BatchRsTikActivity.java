/*
 * Shows a two-column grid of batch short-video entries, each held as a JSON object with a title
 * and a cover. On start it reads a stored preference. If the value matches a fixed string, it asks
 * the user to continue or to clear it before opening FrameActivity with the input text; otherwise
 * it opens FrameActivity at once. Page results arrive through EventBus as PageResult and replace
 * the grid's items, and tapping an item opens a TikFragment for a URL field of that object. An
 * SvInfo event opens either a picture list with a music dialog or the result dialog. Download-all
 * collects one field from every item and hands the list to TikTokDownService through a static
 * field.
 */
package com.cyrovia.md5.app.parse.shortvideo;

import com.bumptech.glide.Glide;
import app.prompt.BasePresenter;
import app.util.ToastUtils;
import app.core.StringDecoder;
import app.shared.core.ui.parse.model.PageResult;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseActivity;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.FrameActivity;
import com.cyrovia.md5.app.parse.CustomFragmentDialog;
import com.cyrovia.md5.app.parse.PicFilterListActivity;
import com.cyrovia.md5.app.parse.ShortVideoRsDialog;
import com.cyrovia.md5.app.parse.down.TikTokDownService;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.app.parse.shortvideo.plat.TikFragment;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BatchRsTikActivity extends BaseMvpActivity {
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public BaseQuickAdapter<JSONObject, BaseViewHolder> listAdapter;
    /**
     * Backing list of listAdapter; showPage refills it in place, so this reference must not be
     * reassigned.
     */
    public List<JSONObject> items = new ArrayList<>();
    /**
     * Gains one entry for each picture result and is never cleared in this class, so the music
     * dialog receives every music URL gathered since the activity started.
     */
    public ArrayList<String> musicUrls = new ArrayList<>();
    public String inputText;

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
        // Any exception is printed and leaves inputText null, which openFrameActivity then passes
        // on unchanged.
        try {
            inputText = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {
        // The stored value is cast to String and must be non-null for the equals comparison below.
        String storedValue = (String) SPUtil.get(StringDecoder.decode(new byte[]{},
                        new byte[]{}),
                StringDecoder.decode(new byte[]{},
                        new byte[]{}));
        if (storedValue.equals(StringDecoder.decode(new byte[]{},
                new byte[]{}))) {
            // Both buttons lead to openFrameActivity and differ only in whether the preference is
            // overwritten first. Touching outside does not dismiss the dialog, but cancelling it
            // with Back opens nothing.
            new AlertDialog.Builder(this)
                    .setTitle(StringDecoder.decode(new byte[]{},
                            new byte[]{}))
                    .setMessage(StringDecoder.decode(new byte[]{},
                            new byte[]{}))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onContinueClicked(dialog, which))
                    .setNegativeButton(StringDecoder.decode(new byte[]{},
                            new byte[]{}), (dialog, which) -> onClearHistoryClicked(dialog, which))
                    .show()
                    .setCanceledOnTouchOutside(false);
        } else {
            openFrameActivity();
        }
    }

    private void onClearHistoryClicked(DialogInterface dialog, int which) {
        // Overwrites the preference checked in initData, then continues the same way as the OK
        // button.
        SPUtil.put(StringDecoder.decode(new byte[]{},
                        new byte[]{}),
                StringDecoder.decode(new byte[]{},
                        new byte[]{}));
        openFrameActivity();
    }

    private void onContinueClicked(DialogInterface dialog, int which) {
        openFrameActivity();
    }

    /**
     * Sends the input text plus two fixed decoded key/value pairs to FrameActivity.
     */
    public final void openFrameActivity() {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{},
                new byte[]{}), inputText);
        bundle.putString(StringDecoder.decode(new byte[]{},
                        new byte[]{}),
                StringDecoder.decode(new byte[]{},
                        new byte[]{}));
        bundle.putString(StringDecoder.decode(new byte[]{},
                        new byte[]{}),
                StringDecoder.decode(new byte[]{},
                        new byte[]{}));
        startActivity(FrameActivity.class, bundle);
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
        // Pull-to-refresh only shows a short toast; it does not reload any data.
        refreshLayout.setOnRefreshListener(() -> ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                new byte[]{})));

        recyclerView = findViewById(R.id.recyclerView);
        // Two columns per row, laid out vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, //grid 一行个数
                StaggeredGridLayoutManager.VERTICAL);  //方向
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider, null));

        // Title and cover are read with optString, so a missing field gives empty text instead of
        // an exception; load errors are printed so that other cells still bind.
        listAdapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_parse_batch, items) {
            @Override
            public void convert(BaseViewHolder helper, JSONObject svInfo) {
                try {
                    String title = svInfo.optString(StringDecoder.decode(new byte[]{},
                            new byte[]{}));
                    String cover = svInfo.optString(StringDecoder.decode(new byte[]{},
                            new byte[]{}));
                    helper.setText(R.id.text, title);
                    ImageView img = helper.getView(R.id.img);
                    Glide.with(APP.context).load(cover).centerCrop().into(img);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        recyclerView.setAdapter(listAdapter);
    }


    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The item is read from the adapter, whose list is items, so the position maps directly
        // onto the current page.
        JSONObject jsonObject = listAdapter.getItem(position);
        String url = jsonObject.optString(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        jsonObject.optString(StringDecoder.decode(new byte[]{},
                new byte[]{}));

        TikFragment dialog = TikFragment.newInstance(url);

        dialog.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rs(SvInfo svInfo) {
        // Picture results take their own path and return early. The music URL is recorded and
        // shown in a CustomFragmentDialog, and the pictures open in PicFilterListActivity; every
        // other result shows ShortVideoRsDialog.
        if (svInfo.isPic()) {
            musicUrls.add(svInfo.getMusicUrl());
            showCustomDialog(musicUrls, svInfo.getTitle());

            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decode(new byte[]{},
                    new byte[]{}), svInfo.getTitle() + "");
            bundle.putStringArrayList(StringDecoder.decode(new byte[]{},
                    new byte[]{}), svInfo.getPicList());
            startActivity(PicFilterListActivity.class, bundle);
            return;
        }


        ShortVideoRsDialog.newInstance(svInfo).show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }

    public final void showCustomDialog(ArrayList<String> category, String rsInfo) {
        // An empty list shows a toast instead of the dialog; when called from rs the list always
        // holds at least one entry, because one is added just before the call.
        if (category.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            return;
        }
        CustomFragmentDialog customFragmentDialog = new CustomFragmentDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(StringDecoder.decode(new byte[]{},
                new byte[]{}), category);
        bundle.putString(StringDecoder.decode(new byte[]{},
                new byte[]{}), rsInfo);
        customFragmentDialog.setArguments(bundle);
        //显示fragment
        customFragmentDialog.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showPage(PageResult pageResult) {
        // Logs the page number for tracing.
        Log.d(BaseActivity.TAG, StringDecoder.decode(new byte[]{},
                new byte[]{}) + pageResult.page + StringDecoder.decode(new byte[]{},
                new byte[]{}));

        // A result with null items leaves the grid unchanged; otherwise the new page replaces the
        // current items instead of being added to them.
        if (pageResult.items != null) {
            items.clear();
            items.addAll(pageResult.items);
            listAdapter.notifyDataSetChanged();
        }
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
            // The confirmation message shows how many items are currently in the grid.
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

        // Every item adds exactly one entry, with no removal of duplicates or empty values, so an
        // item missing the field contributes an empty string.
        Iterator<JSONObject> iterator = items.iterator();

        while (iterator.hasNext()) {
            JSONObject jsonObject = iterator.next();
            urls.add(jsonObject.optString(StringDecoder.decode(new byte[]{},
                            new byte[]{})));
        }

        // The URLs are passed through a static field, so it must be set before the service is
        // started.
        TikTokDownService.pendingUrls = urls;

        Intent intent = new Intent(this, TikTokDownService.class);
        // On API 26 and above the service is started with startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // The toast appears after the service start has been requested.
        ToastUtils.showLong(StringDecoder.decode(new byte[]{},
                new byte[]{}));
    }
}
