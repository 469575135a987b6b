/*
 * Shows entries from ItemStore, grouped under source keys, in a paged list, with a spinner to
 * switch source, a search box, and menu actions that delete stored data. Initial loads, source
 * switches and searches run a blocking store query on an RxJava io thread and deliver the result
 * on the main thread through bindToLifecycle. setupAdapter builds a fresh adapter, and
 * onDataLoaded swaps data into the existing one. currentSource and page are the shared state:
 * refreshData, the spinner listener and loadNextPage set them, and fetchPage reads currentSource
 * to query 100 rows per page. onCreate must bind recyclerView before refreshData, because the load
 * callbacks attach adapters to it.
 */
package com.cyrovia.md5.app.parse;

import app.core.StringDecoder;
import app.video.parse.ParseDialogHelper;
import app.parse.model.RankedEntry;
import app.calc.ItemStore;
import app.calc.RecordStore2;
import app.util2.AppUtils;
import app.util2.Constants;
import app.util.ToastUtils;
import app.main.file.FileOpener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ParseRsActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public BaseQuickAdapter<RankedEntry, BaseViewHolder> adapter;
    public SearchView searchView;
    /**
     * One-based page counter. refreshData and the spinner reset it to 1, and loadNextPage
     * pre-increments it, so the first load-more asks for page 2.
     */
    public int page = 1;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
    public static final String prefKey = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Key passed to ItemStore and RecordStore2 queries and deletes. It stays empty until
     * refreshData or fetchCurrent resolves it, and both delete menu actions act on it.
     */
    public String currentSource;
    /**
     * Raw keys, held in the same order as the spinner titles, so a spinner position indexes this
     * list directly.
     */
    public List<String> spinnerItems = new ArrayList<>();


    /**
     * Resolves the source and restarts paging, then loads the first page and the source list in
     * two independent streams. Their results may arrive in either order.
     */
    public final void refreshData() {
        if (TextUtils.isEmpty(currentSource)) {
            // The stored value is read only when no source is chosen yet, so clearing the search
            // box keeps the source picked in the spinner.
            String searched = (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            currentSource = AppUtils.truncateLongText(searched);
        }
        page = 1;


        // 使用 Observable 加载数据
        Observable.create(this::fetchCurrent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .subscribe(this::applyList);

        // 加载数据列表
        Observable.create(this::fetchSourceNames)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .subscribe(this::onSourcesLoaded);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parse_rs);
        initTitle(getTitle().toString());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(itemDecoration);

        // 初始化数据
        refreshData();
    }


    /**
     * Runs on the io thread. If the stored value gave no source, it falls back to the first
     * ItemStore key. With no keys at all, currentSource stays empty and the query still runs with
     * it.
     */
    private void fetchCurrent(ObservableEmitter<List<RankedEntry>> emitter) throws java.lang.Exception {
        if (TextUtils.isEmpty(currentSource)) {
            List<String> keys = new ItemStore().listKeys();
            if (keys.size() > 0) {
                currentSource = keys.get(0);
            }
        }
        emitter.onNext(fetchPage(page));
        emitter.onComplete();
    }

    private void applyList(List<RankedEntry> list) throws java.lang.Exception {
        setupAdapter(list);
    }

    /**
     * Refills spinnerItems before emitting, because populateSpinner reads the field rather than
     * the emitted list.
     */
    private void fetchSourceNames(ObservableEmitter<List<String>> emitter) throws java.lang.Exception {
        List<String> sourceNames = new ItemStore().listKeys();
        spinnerItems.clear();
        spinnerItems.addAll(sourceNames);
        emitter.onNext(sourceNames);
        emitter.onComplete();
    }

    private void onSourcesLoaded(List<String> sources) throws java.lang.Exception {
        populateSpinner();
    }


    /**
     * Chooses how to open the tapped row's url by testing it against three decoded patterns in
     * order. The first match wins, and a url matching none of them does nothing.
     */
    private void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
        String url = adapter.getItem(position).getUrl();
        if (url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            // The title is concatenated onto "" so a null title becomes the text "null" rather
            // than a null argument.
            FileOpener.open(APP.context, "" + adapter.getItem(position).getTitle(), url);
        } else if (url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            try {
                Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setData(Uri.parse(Constants.FALLBACK_URL));
                startActivity(intent);
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        } else if (url.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            try {
                Intent intent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Uri uri = Uri.parse(StringDecoder.decode(new byte[]{}, new byte[]{}));
                startActivity(new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}), uri));
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Invoked by the adapter's load-more callback and queries the store directly on the calling
     * thread. Because page is incremented before the fetch, an empty result still leaves page
     * advanced.
     */
    private void loadNextPage() {
        int nextPage = ++page;
        List<RankedEntry> list = fetchPage(nextPage);
        if (list != null && list.size() > 0) {
            adapter.addData(list);
            // A full page means more may follow. For example, page 2 returning 100 rows keeps
            // load-more active, while 37 rows or an empty list ends it.
            if (list.size() == 100) {
                adapter.loadMoreComplete();
            } else {
                adapter.loadMoreEnd();
            }
        } else {
            adapter.loadMoreEnd();
        }
    }

    /**
     * Queries one page of up to 100 rows for currentSource and strips affixes shared by the titles
     * before returning the same list instance.
     */
    public final List<RankedEntry> fetchPage(int pageNum) {
        List<RankedEntry> list = new ItemStore().queryPage(currentSource, pageNum, 100);

        // 去除重复字串
        if (list.size() > 6) {
            ParseDialogHelper paras = new ParseDialogHelper();
            String[] words = paras.extractCommonAffixes(list);
            for (String word : words) {
                if (!TextUtils.isEmpty(word)) {
                    for (RankedEntry item : list) {
                        // replace removes every occurrence of the affix in a title, not just a
                        // leading or trailing one. Each non-empty affix is also handed to
                        // ItemStore.runSql.
                        item.setTitle(item.getTitle().replace(word, ""));
                    }
                    new ItemStore().runSql(word);
                }
            }
        }
        return list;
    }


    /**
     * Searches by the stored value (not currentSource) paired with the query text. Results go to
     * onDataLoaded, which reuses the current adapter.
     */
    public final void search(String query) {
        // 使用 Observable 加载数据
        Observable.<List<RankedEntry>>create(emitter -> {
                    String searched = (String) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                    List<RankedEntry> list = new ItemStore().queryByPair(AppUtils.truncateLongText(searched), query);
                    emitter.onNext(list);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .subscribe(this::onDataLoaded);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载菜单布局
        getMenuInflater().inflate(R.menu.menu_parse_rs, menu);

        // 获取 SearchView 实例
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Kept in a field. Its listener drives both search and the return to the paged list.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // 设置 SearchView 属性
        searchView.setQueryHint(StringDecoder.decode(new byte[]{}, new byte[]{}));
        searchView.setIconified(true); // 设置为折叠状态，点击时展开

        // 设置 SearchView 监听器
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning false lets the SearchView carry on with its default submit handling
                // after the search has started.
                return false;

            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text rebuilds the paged list from page 1. Any other text runs a new
                // search on every keystroke.
                if (TextUtils.isEmpty(newText)) {
                    refreshData(); // 重新加载数据
                } else {
                    search(newText); // 执行搜索逻辑
                }
                return true;
            }
        });

        return true;
    }


    /**
     * 设置RecyclerView适配器
     */
    public final void setupAdapter(List<RankedEntry> list) {
        // A new adapter is created on each call, so the click, empty-view and load-more hooks
        // below are re-attached every time. Rows display item.url.
        adapter = new BaseQuickAdapter<RankedEntry, BaseViewHolder>(android.R.layout.simple_list_item_1, list) {
            @Override
            public void convert(BaseViewHolder helper, RankedEntry item) {
                helper.setText(android.R.id.text1, item.url);
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((baseAdapter, view, position) -> onItemClick(baseAdapter, view, position));
        // 空视图
        adapter.setEmptyView(R.layout.layout_empty_list, recyclerView);
        // 加载更多
        adapter.setOnLoadMoreListener(this::loadNextPage, recyclerView);
    }

    public final void populateSpinner() {
        // Titles are built in spinnerItems order, which keeps spinner positions aligned with the
        // raw keys.
        if (spinnerItems != null) {
            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            List<String> titles = new ArrayList<>();
            for (String item : spinnerItems) {
                // Three decoded patterns are removed only for display. spinnerItems keeps the
                // unmodified key for queries.
                String title = item
                        .replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                        .replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                        .replaceAll(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                titles.add(title);
            }
            // 设置Adapter
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, android.R.id.text1, titles);
            spinner.setAdapter(adapter);
            adapter.setDropDownViewResource(R.layout.item_dropdown_spinner);

            // 获取 SharedPreferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // Restores a saved position from activity-private preferences, defaulting to 0.
            int pos = preferences.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            spinner.setSelection(pos);

            // 设置选择监听
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    page = 1;
                    // Switching source restarts at page 1 and replaces the adapter, which also
                    // re-enables load-more after a search disabled it.
                    currentSource = spinnerItems.get(position);
                    Observable.<List<RankedEntry>>create(emitter -> {
                                emitter.onNext(fetchPage(page));
                                emitter.onComplete();
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(bindToLifecycle())
                            .subscribe((list) -> setupAdapter(list));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
    }


    /**
     * Requires an adapter from setupAdapter. Search results are not paged, so load-more is turned
     * off until the next setupAdapter call.
     */
    private void onDataLoaded(List<RankedEntry> list) throws java.lang.Exception {
        adapter.setNewData(list);
        if (list.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        adapter.setEnableLoadMore(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                // Removes the current source's rows from both stores, then closes the screen
                // instead of reloading the list.
                new ItemStore().deleteByKey(currentSource);
                new RecordStore2().deleteByKey(currentSource);
                finish();
                break;
            case R.id.action_clear_all:
                // Clears every source in both stores, then closes the screen.
                new ItemStore().clear();
                new RecordStore2().clear();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
