/*
 * Shows animation names in a three-column grid over a background image loaded from a path passed
 * in the intent, and previews the tapped animation on an EnterAnimLayout through
 * RecordPicActivity.getAnim. With a path, the first name is left out and each adapter position
 * maps straight to getAnim. Without one, position 0 shows an explanatory dialog instead of a
 * preview, and later positions are shifted down by one. In both cases getAnim receives the name's
 * index in animNames minus one. Done returns the chosen adapter position in the launching intent.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.dialog.ApkUpdater;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.SelectAnimAdapter;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.cyrovia.md5.record.anim.EnterAnimLayout;

import java.util.ArrayList;

public class SelectAnimActivity extends BaseActivity {
    /**
     * Source of the grid's entries; fillAnimList copies them into animList.
     */
    public String[] animNames = new String[]{};
    public RecyclerView recyclerView;
    public SelectAnimAdapter adapter;
    public EnterAnimLayout enterAnimLayout;
    public ImageView bgIv;
    public ArrayList<String> animList = new ArrayList<>();
    /**
     * An adapter position, not an animNames index; seeded from the intent, updated on each tap and
     * returned by done.
     */
    public int selectedPosition = 0;
    public boolean hasInitialPath = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_anim);

        String initialPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        hasInitialPath = !TextUtils.isEmpty(initialPath);
        if (hasInitialPath) {
            setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else {
            setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }

        // Must run before the adapter is built, since the adapter is handed animList.
        fillAnimList(hasInitialPath);

        selectedPosition = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
        enterAnimLayout = (EnterAnimLayout) findViewById(R.id.frame);
        bgIv = (ImageView) findViewById(R.id.bgIv);
        Glide.with(this).load(initialPath).into(bgIv);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));

        adapter = new SelectAnimAdapter(animList);
        // Restores the highlight for the position the caller passed in.
        adapter.setSelectedPosition(selectedPosition);

        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            selectedPosition = position;
            this.adapter.setSelectedPosition(position);
            if (hasInitialPath) {
                RecordPicActivity.getAnim(position, enterAnimLayout).start(1500);
            } else {
                if (position == 0) {
                    // Position 0 exists only when no path was given; it opens an informational
                    // dialog whose cancel button is added by ApkUpdater.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                            .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
                            .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
                    new ApkUpdater().addCancelButton(builder, SelectAnimActivity.this);
                    builder.show();
                } else {
                    // Shifts by one because position 0 here is the extra first name, not an
                    // animation.
                    RecordPicActivity.getAnim(position - 1, enterAnimLayout).start(1500);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Shown after super, as the activity finishes with no result set, so the caller receives
        // RESULT_CANCELED.
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            // Reuses the launching intent, so its original extras go back along with the position.
            Intent data = getIntent();
            data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedPosition);
            setResult(RESULT_OK, data);
            finish();
        } else if (id == android.R.id.home) {
            // Home goes through onBackPressed, so it shows the same toast and returns no result.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends without clearing, so it is called once in onCreate; a second call would add
     * duplicate entries.
     */
    public final void fillAnimList(boolean ignoreFirst) {
        for (int i = 0; i < animNames.length; i++) {
            if (ignoreFirst && i == 0) {continue;}
            animList.add(animNames[i]);
        }
    }
}
