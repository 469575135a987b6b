/*
 * Picks media in two ways. Static helpers either open the Matisse gallery picker for images and
 * videos, or launch this activity for audio. This activity builds one tab per media type plus a
 * trailing file-browser tab, collects picked paths in the static selectedPaths through
 * handleSelect, and on OK returns them with a marker extra. obtainList and obtainRs use that
 * marker to tell this activity's result from a Matisse one. selectedPaths is static and cleared
 * each time handleIntent runs, and obtainList hands back the list itself, so a caller's reference
 * changes with later selections.
 */
package com.cyrovia.md5.app.select;

import com.bumptech.glide.Glide;
import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.main.lib.ui.select.event.AlbumSelectEvent;
import app.util.ToastUtils;

import com.zhihu.matisse.Matisse;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.ui.main.SectionsPagerAdapter;
import com.cyrovia.md5.app.select.ui.main.SelectAudioFragment;
import com.cyrovia.md5.app.select.ui.main.SelectFileFragment;
import com.cyrovia.md5.app.select.ui.main.SelectImgFragment;
import com.cyrovia.md5.app.select.ui.main.SelectVideoFragment;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SelectMediaActivity extends BaseMvpActivity {
    /**
     * Request modes read into mediaType; each picks the page title and which tabs initView builds,
     * and only SELECT_VIDEO shows the album selector.
     */
    public static final int SELECT_VIDEO = 501;
    public static final int SELECT_AUDIO = 502;
    public static final int SELECT_IMG = 503;
    public static final int SELECT_AUDIO_OR_VIDEO = 603;

    /**
     * Shared across instances and read by the static obtainList and obtainRs after this activity
     * has finished; its contents stay until the next handleIntent clears them.
     */
    public static ArrayList<String> selectedPaths = new ArrayList<>();

    public int mediaType;
    public boolean singleSelect;
    public String audioPath;

    public TextView titleView;
    public TextView albumView;

    public SectionsPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    @Override
    public void handleIntent(Intent intentExtra) {
        selectedPaths.clear();

        // Reads from getIntent() rather than the passed intent. A missing mode defaults to
        // SELECT_VIDEO and a missing flag to single selection, which selectAudio relies on since
        // it sets no selection flag.
        mediaType = getIntent().getIntExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), SELECT_VIDEO);
        singleSelect = getIntent().getBooleanExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
        audioPath = getIntent().getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_media;
    }

    @Override
    public void initView() {
        titleView = findViewById(R.id.title);
        albumView = findViewById(R.id.selected_album);
        albumView.setVisibility(View.GONE);
        // A mode outside the four constants leaves the title unset and the album selector hidden.
        switch (mediaType) {
            case SELECT_VIDEO:
                titleView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                albumView.setVisibility(View.VISIBLE);
                break;
            case SELECT_AUDIO:
                titleView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case SELECT_IMG:
                titleView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
            case SELECT_AUDIO_OR_VIDEO:
                titleView.setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
                break;
        }

        // Fragments and titles are added in pairs so their indexes match. SELECT_AUDIO_OR_VIDEO
        // gives audio, video, file, three pages; an unknown mode gives the file page alone.
        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        if (mediaType == SELECT_VIDEO) {
            fragments.add(SelectVideoFragment.newInstance(0));
            titles.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (mediaType == SELECT_AUDIO) {
            fragments.add(SelectAudioFragment.newInstance(audioPath));
            titles.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (mediaType == SELECT_IMG) {
            fragments.add(SelectImgFragment.newInstance(0));
            titles.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        } else if (mediaType == SELECT_AUDIO_OR_VIDEO) {
            fragments.add(SelectAudioFragment.newInstance(audioPath));
            titles.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
            fragments.add(SelectVideoFragment.newInstance(0));
            titles.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // The file page is appended for every mode and is always last, which onBackPressed depends
        // on to recognise it by index.
        fragments.add(SelectFileFragment.newInstance(0));
        titles.add(StringDecoder.decode(new byte[]{}, new byte[]{}));

        pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), fragments, titles);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Using the page count as the offscreen limit keeps every tab's fragment retained, e.g. 3
        // for audio-or-video, so pages are not torn down when switching tabs.
        viewPager.setOffscreenPageLimit(titles.size());
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
        findViewById(R.id.okBtn).setOnClickListener(this::onOkClick);
        findViewById(R.id.backIv).setOnClickListener(this::onBackClick);
        albumView.setOnClickListener(this::showAlbumDialog);
    }

    /**
     * The first extra marks the result as coming from this activity; obtainList and obtainRs
     * compare it to decide whether to read selectedPaths. With nothing selected the result is
     * RESULT_CANCELED and no data intent is returned.
     */
    private void onOkClick(View v) {
        Intent data = new Intent();
        data.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
        data.putStringArrayListExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedPaths);
        if (selectedPaths.size() > 0) setResult(RESULT_OK, data);
        else setResult(RESULT_CANCELED);

        finish();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Returns the shared list itself, not a copy, so callers see and can alter the live selection.
     */
    public List<String> getSelectList() {
        return selectedPaths;
    }

    /**
     * Toggles a path in the selection and returns whether the tap was accepted. With single
     * selection and [a] selected, handleSelect(b) shows a toast and returns false. handleSelect(a)
     * removes a and returns true, leaving the list empty so the next path is accepted. Without
     * single selection every call toggles.
     */
    public boolean handleSelect(String path) {
        // In single-select mode a second, different item is rejected
        if (selectedPaths.size() > 0 && singleSelect && !selectedPaths.contains(path)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return false;
        }
        if (selectedPaths.contains(path)) selectedPaths.remove(path);
        else selectedPaths.add(path);
        return true;
    }

    private void showAlbumDialog(View view) {
        View v = getLayoutInflater().inflate(R.layout.activity_list, null);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Rows come from the album list held on SelectVideoFragment; each icon loads from the
        // first path field, falling back to the second only when the first is empty.
        BaseQuickAdapter adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_select_album, SelectVideoFragment.albums) {
            @Override
            public void convert(BaseViewHolder helper, JSONObject raw) {
                ImageView iv_icon = helper.getView(R.id.icon);
                String primaryPath = raw.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String fallbackPath = raw.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (!TextUtils.isEmpty(primaryPath)) {
                    Glide.with(APP.context).load(primaryPath).centerCrop().into(iv_icon);
                } else {
                    Glide.with(APP.context).load(fallbackPath).centerCrop().into(iv_icon);
                }
                helper.setText(R.id.nameTv, raw.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                helper.setText(R.id.sizeTv, raw.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            }
        };
        recyclerView.setAdapter(adapter);

        // The dialog is shown before the item listener is attached, and the listener captures it
        // so a tap can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(v).show();
        adapter.setOnItemClickListener((adapter1, view1, i) -> {
            JSONObject raw = (JSONObject) adapter.getItem(i);
            String album = raw.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            albumView.setText(album);
            // The chosen album name goes both to the label and to any EventBus subscriber of
            // AlbumSelectEvent.
            EventBus.getDefault().post(new AlbumSelectEvent(album));
            dialog.dismiss();
        });
    }

    /**
     * Opens the Matisse gallery for any media type with one pick and no camera capture; its result
     * is read through the Matisse branch of obtainList or obtainRs.
     */
    public static void selectAll(Activity activity, int requestCode) {
        Matisse.from(activity)
                .choose(MimeType.ofAll(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    public static void selectVideo(Activity activity, int requestCode) {
        Matisse.from(activity)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    public static void selectVideo(Fragment fragment, int requestCode) {
        Matisse.from(fragment)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    /**
     * Unlike the single-pick helpers, the multi variants enable camera capture and allow up to max
     * items.
     */
    public static void selectMultiVideo(Activity activity, int requestCode, int max) {
        Matisse.from(activity)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(true)
                .maxSelectable(max)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    public static void selectMultiVideo(Fragment fragment, int requestCode, int max) {
        Matisse.from(fragment)
                .choose(MimeType.ofVideo(), false)
                .countable(true)
                .capture(true)
                .maxSelectable(max)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    public static void selectImg(Activity activity, int requestCode) {
        Matisse.from(activity)
                .choose(MimeType.ofImage(), false)
                .countable(true)
                .capture(false)
                .maxSelectable(1)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    public static void selectMultiImg(Activity activity, int requestCode, int max) {
        Matisse.from(activity)
                .choose(MimeType.ofImage(), false)
                .countable(true)
                .capture(true)
                .maxSelectable(max)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    /**
     * Launches this activity in audio mode; no selection flag is passed, so handleIntent falls
     * back to single selection.
     */
    public static void selectAudio(Activity activity, int requestCode) {
        Intent intent = new Intent(APP.context, SelectMediaActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), SELECT_AUDIO);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as above, also passing audioPath, which handleIntent stores and initView hands to
     * SelectAudioFragment.newInstance.
     */
    public static void selectAudio(Activity activity, int requestCode, String audioPath) {
        Intent intent = new Intent(APP.context, SelectMediaActivity.class);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), SELECT_AUDIO);
        intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), audioPath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the live static list when the marker extra matches this activity's, otherwise the
     * paths Matisse put in the intent.
     */
    public static List<String> obtainList(Intent data) {
        String source = data.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(source)) return selectedPaths;
        else return Matisse.obtainPathResult(data);
    }

    /**
     * Gives the first path of whichever result applies, or an empty string when that list is
     * empty.
     */
    public static String obtainRs(Intent data) {
        String source = data.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (StringDecoder.decode(new byte[]{}, new byte[]{}).equals(source)) {
            if (selectedPaths.size() > 0) {
                return selectedPaths.get(0);
            }
        } else {
            List<String> list = Matisse.obtainPathResult(data);
            if (list.size() > 0) return list.get(0);
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // On the last (file) tab, let the file browser navigate up before leaving
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            // When navigateUp returns false, the inherited back handling runs instead.
            if (!pagerAdapter.findSelectFileFragment().navigateUp()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
