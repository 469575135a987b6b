/*
 * Lists audio tracks from the device's external media store in a vertical list and lets the user
 * toggle each track in the hosting SelectMediaActivity's selection. An optional keyword, passed
 * through the newInstance arguments and read in onCreate, filters tracks by matching each name
 * against a regular expression built by prefixing the keyword. initData runs the media query
 * inside a lifecycle-bound Observable and hands the resulting list to setupAdapter, which builds
 * the rows and click handling. Selection state is not kept here: each row asks the activity's
 * select list whether its address is in it.
 */
package com.cyrovia.md5.app.select.ui.main;

import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.util.ToastUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectAudioFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the keyword and onCreate reads it back.
     */
    public static final String ARG_KEYWORD = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String ARG_EXTRA = StringDecoder.decode(new byte[]{}, new byte[]{});


    public static SelectAudioFragment newInstance(String keyword) {
        SelectAudioFragment fragment = new SelectAudioFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEYWORD, keyword);
        fragment.setArguments(args);
        return fragment;
    }

    public RecyclerView recyclerView;
    public BaseQuickAdapter<JSONObject, BaseViewHolder> adapter;

    /**
     * Null when no arguments were set. A null or empty value turns off the name filter in
     * loadAudios.
     */
    public String keyword;

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    public void initView() {
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));

        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void initData() {
        // Any error raised while loading, including a JSONException from put, reaches the second
        // consumer and is shown as a short toast.
        Observable.<List<JSONObject>>create(emitter -> loadAudios(emitter))
                .compose(bindToLifecycle())
                .subscribe((list) -> SelectAudioFragment.this.onAudiosLoaded(list), throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_KEYWORD);
        }
    }

    private void loadAudios(ObservableEmitter<List<JSONObject>> emitter) throws Exception {
        List<JSONObject> audios = new ArrayList<>();
        // Queries all columns of the external audio table with no selection and no sort order. A
        // null cursor skips the loop and emits an empty list rather than an error.
        Cursor cursor = APP.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                String name = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                // String.matches must match the whole name, and the keyword is inserted as regex
                // text. Characters such as '.' or '(' in it therefore act as pattern syntax.
                // Non-matching rows are skipped before their other columns are read.
                if(!TextUtils.isEmpty(keyword)) {
                    String nameReg = StringDecoder.decode(new byte[]{}, new byte[]{}) + keyword;
                    if(!name.matches(nameReg)) {
                        continue;
                    }
                }
                String id = String.valueOf (cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{}))));
                String address = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                String artist = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                String album = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), id);
                jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), name);
                jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), address);
                jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), artist);
                jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), album);
                // Adds the row when no keyword is set, or when the name matches a pattern built
                // from the same decode call as the earlier filter.
                if(TextUtils.isEmpty(keyword)) {
                    audios.add(jsonObject);
                }
                else  if(name.matches(StringDecoder.decode(new byte[]{}, new byte[]{}) + keyword)) {
                    audios.add(jsonObject);
                }
            }
        }
        // Emits the whole list once, after the cursor is exhausted, so the adapter is built a
        // single time per load.
        emitter.onNext(audios);
        emitter.onComplete();
    }

    private void onAudiosLoaded(List<JSONObject> list) throws Exception {
        setupAdapter(list);
    }

    /**
     * Returns false when the host is any other activity, or when the fragment is detached, because
     * getActivity then returns null and instanceof fails.
     */
    public final boolean isInSelectList(String address) {
        if(getActivity() instanceof SelectMediaActivity) {
            return ((SelectMediaActivity) getActivity()).getSelectList().contains(address);
        }
        return false;
    }

    /**
     * Delegates the toggle to the activity. The boolean it returns decides whether onItemClick
     * redraws the row.
     */
    public final boolean selectItem(String address) {
        if(getActivity() instanceof SelectMediaActivity) {
            return ((SelectMediaActivity) getActivity()).handleSelect(address);
        }
        return false;
    }

    /**
     * Builds a new adapter for each loaded list instead of updating an existing one. This replaces
     * both the RecyclerView's adapter and its click listener.
     */
    public final void setupAdapter(List<JSONObject> list) {
        adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_select_audio, list) {
            @Override
            public void convert(BaseViewHolder helper, JSONObject item) {
                try {
                    String address = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // Shows only the part after the last occurrence of the decoded separator. When
                    // the separator is absent, lastIndexOf gives -1, so substring(0) shows the
                    // whole address.
                    String name = address.substring(address.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
                    helper.setText(R.id.nameTv, name);
                    boolean isCheck = isItemSelected(SelectAudioFragment.this, address);
                    CheckBox checkBox = helper.getView(R.id.check_view);
                    checkBox.setChecked(isCheck);
                } catch (Exception e) {
                    e.printStackTrace();
                    helper.setText(R.id.nameTv, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                }

            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
    }

    /**
     * Static bridge that lets the anonymous adapter reach isInSelectList on the given fragment.
     */
    public static boolean isItemSelected(SelectAudioFragment thiz, String address) {
        return thiz.isInSelectList(address);
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        JSONObject item = SelectAudioFragment.this.adapter.getItem(position);
        // Redraws only the clicked row, and only when the activity accepted the change. A rejected
        // toggle leaves the list as it was.
        boolean isSelect = selectItem(item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
        if(isSelect) {
            SelectAudioFragment.this.adapter.notifyItemChanged(position);
        }
    }
}
