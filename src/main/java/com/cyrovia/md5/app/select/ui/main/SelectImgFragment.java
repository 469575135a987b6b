/*
 * Shows images from the external media store in a three-column grid. The check view on each cell
 * toggles that image in the hosting SelectMediaActivity's selection, and a tap elsewhere on the
 * cell opens PreviewActivity. initData runs loadImages inside an Observable that lasts until the
 * fragment's DESTROY event. loadImages appends rows to the items field, and setupAdapter builds
 * the grid from that field. selectedItems records, per JSON object, each toggle the activity
 * accepted, and it drives the check state when cells are bound.
 */
package com.cyrovia.md5.app.select.ui.main;

import com.bumptech.glide.Glide;
import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.util.ToastUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.PreviewActivity;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.util.GridSpacingItemDecoration;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.zhihu.matisse.internal.ui.widget.CheckView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectImgFragment extends BaseFragment {
    public static final String ARG_POSITION = StringDecoder.decode(new byte[]{}, new byte[]{});

    public static final String ARG_EXTRA = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Filled by loadImages and used directly as the adapter's data, so adapter positions index
     * straight into it.
     */
    public List<JSONObject> items = new ArrayList<>();
    /**
     * Membership relies on JSONObject.equals, which is identity, so only the exact instances held
     * in items are recognised.
     */
    public List<JSONObject> selectedItems = new ArrayList<>();

    public static SelectImgFragment newInstance(int position) {
        SelectImgFragment fragment = new SelectImgFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public RecyclerView recyclerView;
    /**
     * Used for both the grid's column count and the spacing decoration, which keeps the two
     * aligned.
     */
    public int spanCount = 3; // 3 columns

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
        recyclerView.setLayoutManager(new GridLayoutManager(APP.context, spanCount, RecyclerView.VERTICAL, false));
        GridSpacingItemDecoration dividerItemDecoration = new GridSpacingItemDecoration(spanCount, 8, true);

        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void initData() {
        Observable.<List<JSONObject>>create(emitter -> loadImages(emitter))
                .compose(RxLifecycleUtils.bindUntilFragmentEventTransformer(SelectImgFragment.this, FragmentEvent.DESTROY))
                .subscribe(new Consumer<List<JSONObject>>() {

                    @Override
                    public void accept(List<JSONObject> jsonObjects) throws Exception {
                        // The emitted list is the same items instance, so setupAdapter reads the
                        // field rather than this parameter.
                        setupAdapter();
                    }
                }, throwable -> ToastUtils.showShort(throwable.getMessage()));
    }

    public final void setupAdapter() {
        BaseQuickAdapter adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_select_video, items) {
            @Override
            public void convert(BaseViewHolder helper, JSONObject item) {
                // Registering the check view as a child-click target sends its taps to the child
                // listener, not to the item click that opens the preview.
                helper.addOnClickListener(R.id.check_view);
                ImageView imageView = helper.getView(R.id.media_thumbnail);
                String path = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                Glide.with(getActivity())
                        .load(path)
                        .centerCrop()
                        .into(imageView);
                CheckView vise = helper.getView(R.id.check_view);
                vise.setVisibility(View.VISIBLE);
                // The check state comes from this fragment's selectedItems, not from the
                // activity's select list. It therefore reflects only toggles made through this
                // fragment instance.
                if(getSelectedItems(SelectImgFragment.this).contains(item)) {
                    vise.setChecked(true);
                } else {
                    vise.setChecked(false);
                }
            }
        };
        adapter.setOnItemClickListener(this::openPreview);
        // The lambda captures the adapter built here so that toggleSelect can redraw one of its
        // rows.
        adapter.setOnItemChildClickListener((clickedAdapter, view, position) -> toggleSelect(adapter, clickedAdapter, view, position));
        recyclerView.setAdapter(adapter);
    }

    private void toggleSelect(BaseQuickAdapter adapter, BaseQuickAdapter clickedAdapter, View view, int position) {
        JSONObject jsonObject = items.get(position);
        String address = jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The activity decides first. If it rejects the address, both selectedItems and the cell
        // stay unchanged, which keeps them in step with the activity.
        boolean trySelect = trySelect(address);
        if(!trySelect) {
            return;
        }
        // Example: the first accepted tap at position 2 adds items[2] and checks it. A second
        // accepted tap removes it and unchecks it.
        if(selectedItems.contains(jsonObject)) {
            selectedItems.remove(jsonObject);
        } else {
            selectedItems.add(jsonObject);
        }
        adapter.notifyItemChanged(position);
    }

    public final boolean trySelect(String address) {
        if(getActivity() instanceof SelectMediaActivity) {
            return ((SelectMediaActivity) getActivity()).handleSelect(address);
        }
        return false;
    }

    private void openPreview(BaseQuickAdapter basequickadapter, View view, int position) {
        JSONObject item = items.get(position);
        String address = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        Intent intent = new Intent(getActivity(), PreviewActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), address);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        startActivity(intent);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(ARG_POSITION);
        }
    }

    private void loadImages(ObservableEmitter<List<JSONObject>> emitter) throws Exception {
        ContentResolver resolver = APP.context.getContentResolver();

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {};
        Cursor cursor = resolver.query(imageUri, columns, null, null, StringDecoder.decode(new byte[]{}, new byte[]{}));

        while (cursor.moveToNext()) {
            JSONObject item = new JSONObject();
            long id = cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String path = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
            // A JSONException on one row drops only that row, and the loop moves on to the next.
            try {
                item.put(StringDecoder.decode(new byte[]{}, new byte[]{}), id);
                item.put(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The cursor is closed before emitting, so nothing downstream reads from it.
        cursor.close();
        emitter.onNext(items);
        emitter.onComplete();
    }

    /**
     * Raw-typed static bridge that gives the adapter access to selectedItems.
     */
    public static List getSelectedItems(SelectImgFragment thiz) {
        return thiz.selectedItems;
    }

    /**
     * Rebuilds a fresh adapter over the current items, so every visible cell's check state is
     * recomputed from selectedItems.
     */
    public static void reloadAdapter(SelectImgFragment thiz) {
        thiz.setupAdapter();
    }
}
