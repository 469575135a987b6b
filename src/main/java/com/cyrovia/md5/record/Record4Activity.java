/*
 * Lets the user build an image slideshow setup and then hand it to RecordPicActivity for
 * recording. selectImg opens the Matisse picker, and each confirmed pick under request 123 is
 * appended to imagePaths, which also feeds the grid adapter. selectAnim chooses a global animation
 * index (request 200). Tapping a grid cell opens the same SelectAnimActivity for one image
 * (request 201), and the chosen value is stored in animByPath under that image's path. go checks
 * that at least one image exists, then passes the paths, the per-path map and the audio checkbox
 * state in the launch intent.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.util.IntentUtils;
import app.util.ToastUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.GridImgAdapter;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.cyrovia.md5.util.GridSpacingItemDecoration;
import com.umeng.analytics.MobclickAgent;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Record4Activity extends BaseActivity {

    public RecyclerView recyclerView;
    public GridImgAdapter adapter;
    /**
     * The same list is handed to the adapter in onCreate, so appending here and calling
     * notifyDataSetChanged is how the grid refreshes.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * 使用哪个动画
     */
    public int animIndex = 0;
    public CheckBox recordAudioCb;

    /**
     * Keys are image paths, filled from request 201 results. go also puts one extra entry under a
     * fixed decoded key holding animIndex - 1.
     */
    public HashMap<String, Integer> animByPath = new HashMap<>();

    public void go(View view) {
        // With no images picked, a toast is shown and nothing is launched.
        if (imagePaths.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        MobclickAgent.onEvent(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));

        Intent intent = new Intent(Record4Activity.this, RecordPicActivity.class);
        // The stored value is animIndex minus one. For example, animIndex 3 stores 2, and the
        // default 0 stores -1.
        animByPath.put(StringDecoder.decode(new byte[]{}, new byte[]{}), animIndex - 1);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), imagePaths);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), animByPath);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), recordAudioCb.isChecked());
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        IntentUtils.startActivity(this, view, intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_record4);

        recyclerView = findViewById(R.id.recyclerView);
        // Three columns with 16 spacing between cells; the false flag leaves the outer edges
        // without spacing.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 16, false));
        adapter = new GridImgAdapter(R.layout.item_grid_img, imagePaths);
        recyclerView.setAdapter(adapter);
        // The clicked position is forwarded so the result can be tied back to one image.
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> openSelectAnim(baseQuickAdapter, view, position));

        recordAudioCb = findViewById(R.id.isRecordAudioCb);
    }

    public void selectAnim(View view) {
        Intent intent = new Intent(Record4Activity.this, SelectAnimActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), animIndex);
        IntentUtils.startActivityForResult(this, view, intent, 200);
    }

    /**
     * Multi-select of images only, up to 999, with the camera option enabled; the paths come back
     * through onActivityResult under request 123.
     */
    public void selectImg(View view) {
        Matisse.from(this)
                .choose(MimeType.ofImage(), false) // 要检索的媒体资源的类型
                .countable(true) // 右上角是否显示选择的数字
                .capture(true)
                .maxSelectable(999) // 最多可以选择的媒体数量
                .spanCount(1) // 列表每行的媒体数量
                .thumbnailScale(0.85f) // 缩略图的比例
                .imageEngine(new GlideEngine())
                .forResult(123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123 && resultCode == RESULT_OK) {
            List<String> imgPathList = Matisse.obtainPathResult(data);
            if (imgPathList != null) {
                // Picks are appended rather than replacing the list, so repeated picks accumulate
                // and may repeat a path; a repeated path shares one key in animByPath.
                imagePaths.addAll(imgPathList);
                adapter.notifyDataSetChanged();
            }
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // If the extra is missing, the global index falls back to 0.
            int selectIndex = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            animIndex = selectIndex;
        }
        if (requestCode == 201 && resultCode == RESULT_OK) {
            int anim = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            // This is the grid position sent by openSelectAnim; it defaults to 0 when absent and
            // indexes imagePaths to find the key.
            int selectIndex = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            animByPath.put(imagePaths.get(selectIndex), anim);
        }
    }

    private void openSelectAnim(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        Intent intent = new Intent(Record4Activity.this, SelectAnimActivity.class);
        // The position and path are sent along so that the request 201 result names which image
        // the animation belongs to.
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), animIndex - 1);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), position);// pos
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), imagePaths.get(position)); // path
        IntentUtils.startActivityForResult(this, view, intent, 201);
    }

}
