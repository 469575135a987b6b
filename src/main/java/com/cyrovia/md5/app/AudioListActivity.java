/*
 * Lists audio files from MediaStore and returns the tapped one to the caller. handleIntent stores
 * an optional regex filter from the launching intent. initData clears the static selectItem and
 * runs loadAudio in a lifecycle-bound RxJava Observable, which turns each matching cursor row into
 * a JSONObject of five string fields and emits the list once. setupAdapter shows the tail of each
 * entry's path, and a tap sets selectItem from ItemFactory and finishes with the file URI as
 * result data.
 */
package com.cyrovia.md5.app;

import app.dlna.core.factory.ItemFactory;
import app.core.StringDecoder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseActivity;
import com.cyrovia.md0.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.item.Item;
import org.json.JSONObject;

public class AudioListActivity extends BaseActivity {

    public RecyclerView recyclerView;

    public BaseQuickAdapter<JSONObject, BaseViewHolder> adapter;

    /**
     * Static, so it outlives this instance; initData resets it to null, and it stays null when no
     * Item id matches or findItems throws.
     */
    public static Item selectItem;

    public String filterPattern;

    private void onItemClick(BaseQuickAdapter adapter, View view, int i) {
        JSONObject jo = this.adapter.getItem(i);
        String path = jo.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            List<Item> results = new ItemFactory(this).findItems();
            for (Item it : results) {
                // Keeps the first Item from ItemFactory whose id equals the row's stored id, by
                // exact string equality.
                if (it.getId().equals(jo.optString(StringDecoder.decode(new byte[]{}, new byte[]{})))) {
                    selectItem = it;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The result reuses the launching intent with its data replaced by a file URI of the row's
        // path, and is set even when the Item lookup failed.
        setResult(Activity.RESULT_OK, getIntent().setData(Uri.fromFile(new File(path))));
        finish();
    }

    @Override
    public void handleIntent(Intent intent) {
        // getStringExtra gives null when the extra is absent, which loadAudio treats as no filter.
        filterPattern = intent.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    public void initData() {
        selectItem = null;
        Observable.<List<JSONObject>>create((emitter) -> {
            loadAudio(emitter);
        }).compose(bindToLifecycle()).subscribe((bl) -> {
            onAudioLoaded(bl);
        });
    }

    private void loadAudio(ObservableEmitter emitter) throws Exception {
        List<JSONObject> jos = new ArrayList<>();
        // A null projection returns every column; a null cursor leaves the list empty, and the
        // empty list is still emitted.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                JSONObject jo = new JSONObject();
                String firstText = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                // rows whose value does not match the requested pattern are skipped
                if (TextUtils.isEmpty(filterPattern) || firstText.matches(StringDecoder.decode(new byte[]{}, new byte[]{}) + filterPattern)) {
                    String numberText = String.valueOf(cursor.getInt(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{}))));
                    String secondText = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    String thirdText = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    String fourthText = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    jo.put(StringDecoder.decode(new byte[]{}, new byte[]{}), numberText);
                    jo.put(StringDecoder.decode(new byte[]{}, new byte[]{}), firstText);
                    jo.put(StringDecoder.decode(new byte[]{}, new byte[]{}), secondText);
                    jo.put(StringDecoder.decode(new byte[]{}, new byte[]{}), thirdText);
                    jo.put(StringDecoder.decode(new byte[]{}, new byte[]{}), fourthText);
                    jos.add(jo);
                }
            }
        }
        emitter.onNext(jos);
        emitter.onComplete();
    }

    private void onAudioLoaded(List<JSONObject> bl) throws Exception {
        setupAdapter(bl);
    }

    @Override
    public void initView() {
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        DividerItemDecoration did = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        did.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(did);

    }

    @Override
    public void initListener() {
    }

    /**
     * Builds a new adapter per load and registers the click listener on it, so the listener always
     * serves the adapter in use.
     */
    public final void setupAdapter(List<JSONObject> items) {
        adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(android.R.layout.simple_list_item_1, items) {

            @Override
            public void convert(BaseViewHolder helper, JSONObject item) {
                try {
                    String path = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // When the separator is absent lastIndexOf returns -1, the start becomes 0,
                    // and the whole value is shown.
                    helper.setText(android.R.id.text1, path.substring(path.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    helper.setText(android.R.id.text1, item.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                }
            }

        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, i) -> {
            onItemClick(adapter, view, i);
        });
    }

}
