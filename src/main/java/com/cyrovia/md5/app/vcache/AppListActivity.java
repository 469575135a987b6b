/*
 * Lets the user pick installed non-system apps into a persisted selection, or skips straight to
 * ScanVideoActivity when a selection already exists and the source extra matches. Otherwise the
 * installed apps are loaded inside an Rx observable bound to the activity lifecycle, and init
 * builds the adapter once that emission arrives. Tapping a row's button toggles that package in
 * the adapter's shared list and saves it. Typing in the search box filters rows by app label.
 */
package com.cyrovia.md5.app.vcache;

import app.rx.lifecycle.RxLifecycleUtils;
import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util2.SettingsStore;
import app.util2.SimpleTextWatcher;
import app.util.ToastUtils;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.ScanVideoActivity;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppListActivity extends BaseMvpActivity {

    public RecyclerView listView;
    public AppInfoAdapter appAdapter;
    public List<ApplicationInfo> appInfos;
    public EditText searchEdit;
    public String source;


    @Override
    public void handleIntent(Intent intent) {
        // initView compares this value, so it must be set before initView runs.
        source = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_app_list;
    }

    @Override
    public void initView() {
        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(APP.context, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(APP.context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        listView.addItemDecoration(dividerItemDecoration);

        searchEdit = (EditText) findViewById(R.id.searchEt);

        // The persisted selection is read here only to decide whether to skip the picker; the
        // adapter loads its own list later.
        List<SimpleEntity> list = new SettingsStore().getEntityList();

        // 检查是否已有保存的应用配置及来源
        if (list != null && list.size() > 0 &&
                StringDecoder.decode(new byte[]{}, new byte[]{}).equals(source)) {
            // 如果已有保存的应用配置，直接跳转到ScanVideoActivity
            startActivity(ScanVideoActivity.class);
        } else {
            // 否则加载应用列表
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // appInfos is filled inside the emitter, and init runs in onSuccess after the
            // emission, so the adapter is never built from a null list. Until then appAdapter
            // stays null, which the search listener checks.
            Observable.<String>create(emitter -> {
                appInfos = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                removeSystemApps(appInfos);
                emitter.onNext(StringDecoder.decode(new byte[]{}, new byte[]{}));
                emitter.onComplete();
            }).compose(RxLifecycleUtils.bindAutoTransformer(this)).subscribe(new app.presenter.BasePresenter<String>(this) {
                @Override
                public void onSuccess(String date) {
                    init();
                }
            });
        }
    }

    /**
     * Removes entries in place through the iterator, which avoids the
     * ConcurrentModificationException that removing inside a for-each loop would throw. An entry
     * is dropped when its FLAG_SYSTEM bit is set.
     */
    public final void removeSystemApps(List<ApplicationInfo> appInfos) {
        Iterator<ApplicationInfo> iterator = appInfos.iterator();
        while (iterator.hasNext()) {
            ApplicationInfo applicationInfo = iterator.next();
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                iterator.remove();
            }
        }
    }

    public final void init() {
        appAdapter = new AppInfoAdapter(appInfos);
        listView.setAdapter(appAdapter);

        // Only clicks on the row button reach toggleSelection, because the adapter registers just
        // that view.
        appAdapter.setOnItemChildClickListener((adapter, view, position) -> toggleSelection(adapter, view, position));

    }

    /**
     * Toggles the tapped package in the adapter's shared list, saves the whole list, then redraws
     * only that row. For example, if an entity with link com.a exists, tapping com.a's button
     * removes it and the row switches to the add icon. Tapping again appends a new entity with the
     * app's label. position indexes the adapter's current data, so this also works on a filtered
     * list.
     */
    private void toggleSelection(BaseQuickAdapter adapter, View view, int position) {
        ApplicationInfo applicationInfo = appAdapter.getItem(position);
        String pkg = applicationInfo.packageName;


        // 获取当前已选中的应用列表
        List<SimpleEntity> selectedEntities = appAdapter.getSelectedEntities();

        // 检查当前应用是否已添加
        boolean isAdded = false;
        // An index loop lets the match be removed directly. The break stops after the first match,
        // so only one duplicate is removed per tap.
        for (int i = 0; i < selectedEntities.size(); i++) {
            SimpleEntity entity = selectedEntities.get(i);
            if (pkg.equals(entity.getLink())) {
                // 已添加，则移除
                selectedEntities.remove(i);

                isAdded = true;
                break;
            }
        }

        if (!isAdded) {
            // 未添加，则添加到列表
            String name = applicationInfo.loadLabel(getPackageManager()).toString();
            String link = applicationInfo.packageName;
            selectedEntities.add(new SimpleEntity(name, link));

        }

        // 保存更新后的列表
        new SettingsStore().saveEntityList(selectedEntities);
        appAdapter.notifyItemChanged(position);
    }

    @Override
    public void initData() {

    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used by this screen.
        return null;
    }

    @Override
    public void initListener() {
        searchEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (appAdapter == null) { // the app list is not loaded
                    return;
                }
                // Empty text restores the full list. Otherwise filtering always starts from all of
                // appInfos rather than the current result, so deleting characters widens the match
                // again.
                if (TextUtils.isEmpty(text)) {
                    appAdapter.setNewData(appInfos);
                    return;
                }
                List<ApplicationInfo> res = new ArrayList<>();
                for (ApplicationInfo e : appInfos) {
                    String name = e.loadLabel(getPackageManager()).toString();
                    // This is a case-sensitive substring match on the label: typing Ma finds Maps
                    // but not maps.
                    if (name.contains(text)) {
                        res.add(e);
                    }
                }
                appAdapter.setNewData(res);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_list, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        // Only the done action opens ScanVideoActivity; other items go to the base handling.
        if (id != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(AppListActivity.this, ScanVideoActivity.class));

        return true;
    }
}
