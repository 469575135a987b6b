/*
 * Lets the user build an image list for a picture recording and launch RecordPicActivity with it.
 * Images come from the Matisse picker (request 123) and are appended to imagePaths, the same list
 * the grid adapter shows, so appending and then calling notifyDataSetChanged keeps the grid in
 * step. An animation index for all images comes back from SelectAnimActivity on request 200, and
 * one for a single image on request 201. Each edit to the two number fields redraws the total text
 * through updateTotalTime. go packs the list, the per-path map, the audio flag and any valid
 * numbers into the launch Intent.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.util.IntentUtils;
import app.util.ToastUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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

/**
 *  录屏视频参数选择
 */
public class RecordPicSetActivity extends BaseActivity implements TextWatcher {
    public CheckBox audioCheckBox;
    /**
     * Shared with imgAdapter by reference, so the grid reads it directly and positions in the grid
     * are indices into this list.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Keyed by image path, so two selections of the same file share one entry; go also adds an
     * entry under a decoded key that is not a path.
     */
    public HashMap<String, Integer> animIndexByPath = new HashMap<>();
    public GridImgAdapter imgAdapter;
    public TextView totalTimeView;
    public EditText realName;
    public EditText realPw1;
    public RecyclerView recyclerView;
    /**
     * Starts at 0 and is replaced only by a request-200 result; go and the grid click send it
     * minus one (0 becomes -1), while selectAnim sends it unchanged.
     */
    public int selectedAnimIndex = 0;

    /**
     * Static accessors let the anonymous grid click listener in onCreate read these fields.
     */
    public static ArrayList getImagePaths(RecordPicSetActivity recordPicSetActivity) {
        return recordPicSetActivity.imagePaths;
    }

    public static int getSelectedAnimIndex(RecordPicSetActivity recordPicSetActivity) {
        return recordPicSetActivity.selectedAnimIndex;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateTotalTime();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Multiplies the image count by the sum of the two numbers and shows the product divided by
     * 1000 in the decoded format, along with the count and both raw field texts; for example, 4
     * images with 500 and 1500 give 4 × 2000 = 8000, shown as 8.0.
     */
    public final void updateTotalTime() {
        int intValue;
        int intValue2;
        try {
            // If either field is empty or not an integer, parsing throws and the method returns,
            // so the previous total text stays on screen.
            intValue = Integer.valueOf(this.realName.getText().toString().trim()).intValue();
            intValue2 = Integer.valueOf(this.realPw1.getText().toString().trim()).intValue();
        } catch (NumberFormatException e) {
            // a field is empty or not a number while the user is typing
            return;
        }
        int size = this.imagePaths.size() * (intValue + intValue2);
        this.totalTimeView.setText(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), Integer.valueOf(this.imagePaths.size()), this.realName.getText(), this.realPw1.getText(), Float.valueOf(((float) size) / 1000.0f)));
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public void go(View view) {
        // With no images there is nothing to record, so a toast is shown and no activity is
        // started.
        if (imagePaths.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        MobclickAgent.onEvent(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        String trim = realName.getText().toString().trim();
        String trim2 = realPw1.getText().toString().trim();
        Intent intent = new Intent(this, RecordPicActivity.class);
        // Written on every call, so pressing go again overwrites the same entry rather than adding
        // a new one.
        animIndexByPath.put(StringDecoder.decode(new byte[]{}, new byte[]{}), Integer.valueOf(selectedAnimIndex - 1));
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), imagePaths);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), animIndexByPath);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), audioCheckBox.isChecked());
        // A number is put in the Intent only when the trimmed text is non-empty and matches the
        // decoded pattern; otherwise the extra is left out and the receiver falls back to whatever
        // default it reads.
        if (!TextUtils.isEmpty(trim) && trim.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Integer.valueOf(trim));
        }
        if (!TextUtils.isEmpty(trim2) && trim2.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Integer.valueOf(trim2));
        }
        IntentUtils.startActivity(this, view, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; a cancelled picker or a null result list leaves imagePaths
        // untouched.
        if (requestCode == 123 && resultCode == -1) {
            List<String> obtainPathResult = Matisse.obtainPathResult(data);
            if (obtainPathResult != null) {
                // New picks are appended after earlier ones rather than replacing them, and the
                // total is recomputed for the larger count.
                imagePaths.addAll(obtainPathResult);
                imgAdapter.notifyDataSetChanged();
                updateTotalTime();
                return;
            }
            return;
        }
        if (requestCode == 200 && resultCode == -1) {
            // Replaces the index for all images, defaulting to 0 when the extra is absent; the map
            // is not touched until go runs.
            selectedAnimIndex = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            return;
        }
        if (requestCode == 201 && resultCode == -1) {
            int intExtra = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            int intExtra2 = data.getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
            // The second extra is used as the position in imagePaths that was sent on the grid
            // click, and the first is stored as that image's animation index under its path.
            animIndexByPath.put(imagePaths.get(intExtra2), Integer.valueOf(intExtra));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_record_pic_set);
        realName = (EditText) findViewById(R.id.animDurationEt);
        realPw1 = (EditText) findViewById(R.id.animDisplayEt);
        // Both fields share this activity as their TextWatcher, and only afterTextChanged does any
        // work.
        realName.addTextChangedListener(this);
        realPw1.addTextChangedListener(this);
        totalTimeView = (TextView) findViewById(R.id.totalTimeTv);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, 16, false));
        // The adapter receives the live imagePaths list, which is why onActivityResult only has to
        // notify it after appending.
        imgAdapter = new GridImgAdapter(R.layout.item_grid_img, imagePaths);
        recyclerView.setAdapter(imgAdapter);
        imgAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                Intent intent = new Intent(RecordPicSetActivity.this, SelectAnimActivity.class);
                // Sends the current index minus one, the clicked position and that position's
                // path; the result returns on request 201 and is applied in onActivityResult.
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), getSelectedAnimIndex(RecordPicSetActivity.this) - 1);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), position);
                intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), (String) getImagePaths(RecordPicSetActivity.this).get(position));
                IntentUtils.startActivityForResult(RecordPicSetActivity.this, view, intent, 201);
            }
        });
        audioCheckBox = (CheckBox) findViewById(R.id.isRecordAudioCb);
    }

    public void selectAnim(View view) {
        Intent intent = new Intent(this, SelectAnimActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedAnimIndex);
        IntentUtils.startActivityForResult(this, view, intent, 200);
    }

    public void selectImg(View view) {
        // Opens the Matisse image picker with up to 999 numbered picks, a preview and Glide
        // thumbnails at 0.85 scale; the chosen paths arrive in onActivityResult on request 123.
        Matisse.from(this).choose(MimeType.ofImage(), false).countable(true).showPreview(true).maxSelectable(999).spanCount(1).thumbnailScale(0.85f).imageEngine(new GlideEngine()).forResult(123);
    }
}
