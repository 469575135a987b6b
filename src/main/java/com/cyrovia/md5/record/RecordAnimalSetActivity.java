/*
 * Lets the user build a list of text entries, style each one, pick a background image and then
 * open RecordAnimalActivity with those choices. initViews wires a RecyclerView over the shared
 * items list; the add, delete and style actions change that list and then notify the adapter. A
 * style edit goes through FontSetActivity: the tapped row index is kept in pos, and
 * onActivityResult writes the returned entity back into that slot. The chosen background path is
 * stored in this activity's own intent, so the go button, which reuses that intent, carries it
 * along with the checkbox states and the items.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.util.IntentUtils;
import app.util.ToastUtils;
import app.rx.lifecycle.RxLifecycleUtils;
import app.presenter.BasePresenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.bumptech.glide.Glide;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.AddTextAdapter;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

@SuppressLint("NonConstantResourceId")
public class RecordAnimalSetActivity extends BaseActivity {

    /**
     * Backing list shared by reference with the adapter, so every change here needs a notify call
     * before the rows refresh; it is also sent whole to the next screen.
     */
    public ArrayList<StyleEntity> items = new ArrayList<>();

    public RecyclerView recyclerView;
    public AddTextAdapter adapter;

    public EditText inputText;
    public CheckBox recordAudioCb;
    public CheckBox autoSwitchCb;

    /**
     * Row index of the last child click, read back when the style result (request 123) returns; it
     * must still be a valid index when that result arrives.
     */
    public int pos;
    public Intent data2;
    public static final String dataKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    public final void initViews() {

        recyclerView = findViewById(R.id.recyclerView);

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.divider, null);
        divider.setDrawable(drawable);
        recyclerView.addItemDecoration(divider);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new AddTextAdapter(R.layout.item_add_text, items);
        // pos is recorded before the view check, so a delete click also overwrites it.
        adapter.setOnItemChildClickListener((BaseQuickAdapter adapter, View view, int position) -> {
            pos = position;
            if (view.getId() == R.id.delBtn) {
                // Removing shifts later rows up, so the whole data set is refreshed rather than
                // one row.
                items.remove(position);
                this.adapter.notifyDataSetChanged();
            } else if (view.getId() == R.id.setBtn) {//设置
                Intent intent = new Intent(this, FontSetActivity.class);
                //把要设置的实体类传过去
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), items.get(position));
                // Request code 123 is matched in onActivityResult, which replaces the entity at
                // pos.
                IntentUtils.startActivityForResult(this, view, intent, 123);
            }
        });
        recyclerView.setAdapter(adapter);


        findViewById(R.id.addBtn).setOnClickListener(v -> {//添加
            String textStr = inputText.getText().toString().trim();
            // Whitespace-only input trims to empty and only shows a toast; nothing is added.
            if (TextUtils.isEmpty(textStr)) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }

            StyleEntity style = new StyleEntity(textStr);
            // getTextSize is a float in pixels; the cast truncates it, e.g. 42.5 becomes 42.
            style.setFontSize((int) inputText.getTextSize());
            items.add(style);
            adapter.notifyDataSetChanged();

            inputText.setText("");
        });

        findViewById(R.id.selectBgBtn).setOnClickListener(v -> {//选背景
            // Single-image picker; 162 is the request code that onActivityResult passes on to
            // changeBg.
            Matisse.from(this)
                    .choose(MimeType.ofImage(), false)
                    .countable(true)
                    .capture(false)
                    .maxSelectable(1)
                    .restrictOrientation(1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .forResult(162);
        });

        findViewById(R.id.goBtn).setOnClickListener(v -> {

            MobclickAgent.onEvent(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));

            // Reusing the launching intent instead of a new one keeps its existing extras,
            // including the background path that changeBg stored.
            Intent intent = getIntent();
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), recordAudioCb.isChecked());
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), autoSwitchCb.isChecked());
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), items);

            // Only the target class changes, so the intent keeps every extra added above.
            intent.setClass(this, RecordAnimalActivity.class);
            IntentUtils.startActivity(this, v, intent);
        });

        findViewById(R.id.styleBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordAnimalSetActivity.this, StyleActivity.class);
                IntentUtils.startActivity(RecordAnimalSetActivity.this, v, intent);
            }
        });

        // These views are assigned after the click listeners are set; the listeners only read them
        // when clicked, by which time initViews has finished.
        recordAudioCb = findViewById(R.id.isRecordAudioCb);
        autoSwitchCb = findViewById(R.id.isAutoSwitchCb);
        autoSwitchCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toast appears only when the box is unchecked, not when it is checked.
                if (!isChecked) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }
        });

        inputText = findViewById(R.id.editText);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_animal_set);
        // initViews looks views up by id, so the layout has to be set first.
        initViews();
    }

    /**
     * Records the path in this activity's intent, then decodes the image at the root view's
     * current size and sets it as that view's background. The size is read at call time, so a view
     * that has not been laid out yet reports 0 by 0.
     */
    @SuppressLint("CheckResult")
    public final void changeBg(String path) {
        getIntent().putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), path);

        View bg = findViewById(R.id.root);
        int height = bg.getHeight();
        int width = bg.getWidth();

        Observable.just(path)
                .map(s -> {
                    try {
                        // submit(width, height).get() waits until Glide has decoded the bitmap; an
                        // interrupt or a load failure is logged and yields null.
                        return Glide.with(APP.context)
                                .asBitmap()
                                .load(s)
                                .submit(width, height)
                                .get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    return null;
                })
                .compose(RxLifecycleUtils.bindAutoTransformer(this))
                .subscribe(new BasePresenter<Bitmap>(null) {

                    @Override
                    public void onSuccess(Bitmap value) {
                        // A null bitmap from a failed load leaves the current background
                        // unchanged.
                        if (value != null) {
                            bg.setBackground(new BitmapDrawable(RecordAnimalSetActivity.this.getResources(), value));
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //更换背景
        if (requestCode == 162 && resultCode == RESULT_OK) {
            // Only the first path is used, matching maxSelectable(1).
            List<String> paths = Matisse.obtainPathResult(data);
            changeBg(paths.get(0));
        } else if (requestCode == 123) {//字体设置返回
            // A style screen that returns no data leaves the row unchanged.
            if (data == null) {
                return;
            }
            data2 = data;
            StyleEntity style = (StyleEntity) data.getSerializableExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Replaces the entity in place and refreshes only that row.
            items.set(pos, style);
            adapter.notifyItemChanged(pos);
        }
    }
}
