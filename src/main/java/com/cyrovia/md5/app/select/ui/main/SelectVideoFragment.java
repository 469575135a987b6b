/*
 * Lists the device's videos from the media store in a three-column grid, lets the user tick items
 * and open a preview, and filters the grid by album. initData queries inside an Observable bound
 * to the fragment until DESTROY, and builds one JSONObject per video into videos. It derives a
 * poster path pattern from the first video's thumbnail and groups videos by album into albumMap
 * and the static albums list. The adapter built in initView wraps the same videos list, so a
 * finished load only needs notifyDataSetChanged, and initView must have run by then. The host
 * activity decides whether a toggle is allowed, and AlbumSelectEvent messages swap the adapter
 * data for the matching subset.
 */
package com.cyrovia.md5.app.select.ui.main;

import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.main.lib.ui.select.event.AlbumSelectEvent;
import app.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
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

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SelectVideoFragment extends BaseFragment {
    public static final String ARG_POSITION = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Static, so it is shared by every instance; initData clears it and refills it with one entry
     * per distinct non-empty album name taken from albumMap.
     */
    public static List<JSONObject> albums = new LinkedList<>();
    /**
     * The adapter is constructed over this exact list instance, so the loader fills it in place
     * and keeps the full set even after selectAlbum hands the adapter a filtered list.
     */
    public List<JSONObject> videos = new ArrayList<>();
    /**
     * JSONObject does not override equals, so contains and remove match only the same object
     * instance that came from videos.
     */
    public List<JSONObject> selectedItems = new ArrayList<>();

    public RecyclerView recyclerView;
    public BaseQuickAdapter<JSONObject, BaseViewHolder> adapter;
    /**
     * Used for both the layout manager and the spacing decoration so their column counts agree.
     */
    public int spanCount = 3;
    /**
     * Keyed by album name; each value holds the album's first video's title and poster plus a
     * running video count.
     */
    public HashMap<String, JSONObject> albumMap = new HashMap<>();

    /**
     * The index is stored in the arguments under ARG_POSITION, where onCreate reads it back.
     */
    public static SelectVideoFragment newInstance(int index) {
        SelectVideoFragment fragment = new SelectVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean useEventBus() {
        return true;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    public void initData() {
        // Cleared first so a repeated load does not append albums onto an earlier load's entries.
        albums.clear();
        Observable.create((ObservableOnSubscribe<List<JSONObject>>) e -> {
            ContentResolver resolver = APP.context.getContentResolver();
            // Queries the external video collection with a selection and sort order supplied as
            // constants.
            Cursor cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{},
                    StringDecoder.decode(new byte[]{}, new byte[]{}),
                    null,
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
            // Each row becomes a JSONObject holding id, path, album and duration in milliseconds;
            // a row whose put throws is printed and skipped.
            while (cursor.moveToNext()) {
                JSONObject jsonObject = new JSONObject();
                long id = cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                String path = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                String album = cursor.getString(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                long duration = cursor.getLong(cursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                try {
                    jsonObject.put(StringDecoder.decode(new byte[]{}, new byte[]{}), id);
                    jsonObject.put(StringDecoder.decode(new byte[]{97, -10, 98, -17, 109}, new byte[]{}), path);
                    jsonObject.put(StringDecoder.decode(new byte[]{44, 46, 40, 39}, new byte[]{}), album);
                    jsonObject.put(StringDecoder.decode(new byte[]{-33, 18, -55, 6, -49, 14, -44, 9}, new byte[]{}), duration);
                    videos.add(jsonObject);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            cursor.close();

            // The poster pattern is worked out only when at least one video exists, using just the
            // first video's thumbnail row.
            if (videos.size() > 0) {
                long videoId = videos.get(0).optLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // 条件为视频ID。
                String selection = StringDecoder.decode(new byte[]{}, new byte[]{});
                Cursor thumbCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[]{},
                        selection + videoId,
                        null,
                        null);
                String pattern = "";
                if (thumbCursor.moveToFirst()) {
                    // 缩略图的路径
                    String path = thumbCursor.getString(thumbCursor.getColumnIndex(StringDecoder.decode(new byte[]{}, new byte[]{})));
                    // Example: for video id 42 and a thumbnail path ending in 42.jpg, replace
                    // swaps every "42" in the path for a constant, and the result is later used as
                    // a String.format pattern with each video's id as the argument.
                    if (!TextUtils.isEmpty(path) && path.contains("" + videoId)) {
                        pattern = path.replace("" + videoId, StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }
                }
                thumbCursor.close();

                // With an empty pattern no poster is stored, and convert falls back to loading the
                // video file itself.
                if (!TextUtils.isEmpty(pattern)) {
                    // The rebuilt list holds the same objects, and clear plus addAll keeps the
                    // list instance the adapter already wraps.
                    ArrayList<JSONObject> tempList = new ArrayList<>();
                    for (JSONObject video : videos) {
                        String poster = String.format(pattern, video.optLong(StringDecoder.decode(new byte[]{}, new byte[]{})));
                        video.put(StringDecoder.decode(new byte[]{}, new byte[]{}), poster);
                        tempList.add(video);
                    }
                    videos.clear();
                    videos.addAll(tempList);
                }

                // Loop in again to collect info for albums
                for (JSONObject video : videos) {
                    String title = video.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String album = video.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String poster = video.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                    // Videos with an empty album are left out. The first video of an album
                    // supplies its title and poster, and later ones only raise the count; three
                    // videos in album A give a count of 3.
                    if (!TextUtils.isEmpty(album)) {
                        if (albumMap.containsKey(album)) {
                            JSONObject stored = albumMap.get(album);
                            int count = stored.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            stored.put(StringDecoder.decode(new byte[]{}, new byte[]{}), count + 1);
                        } else {
                            JSONObject item = new JSONObject();
                            item.put(StringDecoder.decode(new byte[]{}, new byte[]{}), album);
                            item.put(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
                            item.put(StringDecoder.decode(new byte[]{}, new byte[]{}), poster);
                            item.put(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
                            albumMap.put(album, item);
                        }

                    }
                }
            }
            // Copies the grouped albums out in HashMap iteration order, so the album order is
            // unspecified.
            Iterator<String> iterator = albumMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject item = albumMap.get(key);
                albums.add(item);
            }

            // The emitted list is the same videos list; errors thrown anywhere above reach the
            // subscriber's error handler and are shown as a toast.
            e.onNext(videos);
            e.onComplete();
        }).compose(RxLifecycleUtils.bindUntilFragmentEventTransformer(this, FragmentEvent.DESTROY))
                .subscribe(audios -> onVideosLoaded(audios), throwable -> ToastUtils.showShort(throwable.getMessage()));

    }

    /**
     * The parameter is not needed because the adapter already wraps the list that was just filled.
     */
    private void onVideosLoaded(List<JSONObject> videos) throws Exception {
        notifyDataChanged();
    }

    public final void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void initListener() {
        // Child clicks come from check_view, which convert registers, and toggle the selection; a
        // click on the rest of the cell opens the preview.
        adapter.setOnItemChildClickListener((quickAdapter, view, position) -> toggleSelection(quickAdapter, view, position));
        adapter.setOnItemClickListener((quickAdapter, view, position) -> openPreview(quickAdapter, view, position));
    }

    private void openPreview(BaseQuickAdapter quickAdapter, View view, int position) {
        try {
            // The position indexes the adapter's current data, which after an album filter is the
            // filtered list rather than videos.
            JSONObject selectedItem = adapter.getData().get(position);
            String path = selectedItem.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

            Intent intent = new Intent(getActivity(), PreviewActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), path);
            // Alongside the path, a boolean true flag is passed to PreviewActivity.
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), true);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShort(e.getMessage());
        }
    }

    private void toggleSelection(BaseQuickAdapter quickAdapter, View view, int position) {
        try {
            JSONObject selectedItem = adapter.getData().get(position);
            // The activity's answer gates both adding and removing; on false nothing changes and
            // no cell is redrawn.
            boolean canSelect = selectVideo(selectedItem.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            if (canSelect) {
                if (selectedItems.contains(selectedItem)) {
                    selectedItems.remove(selectedItem);
                } else {
                    selectedItems.add(selectedItem);
                }
                // Rebinding only this cell makes convert re-check selectedItems and update its
                // CheckView.
                quickAdapter.notifyItemChanged(position);
            }
        } catch (Exception e) {
            ToastUtils.showShort(e.getMessage());
        }
    }

    /**
     * When hosted by any other activity this returns false, so no item can be toggled.
     */
    public final boolean selectVideo(String path) {
        if (getActivity() instanceof SelectMediaActivity) {
            return ((SelectMediaActivity)getActivity()).handleSelect(path);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public void initView() {
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(APP.context, spanCount, RecyclerView.VERTICAL, false));
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(spanCount, 8, true);
        recyclerView.addItemDecoration(decoration);
        adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.item_select_video, videos) {
            @Override
            public void convert(BaseViewHolder helper, JSONObject item) {
                // Registering check_view here is what makes the adapter's item child click
                // listener fire for it.
                helper.addOnClickListener(R.id.check_view);
                ImageView thumbnail = (ImageView) helper.getView(R.id.media_thumbnail);
                String path = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String poster = item.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                long duration = item.optLong(StringDecoder.decode(new byte[]{}, new byte[]{}));

                // Without a poster, Glide is given the video path directly.
                if (TextUtils.isEmpty(poster)) {
                    Glide.with(APP.context)
                            .load(path)
                            .into(thumbnail);

                } else {
                    Glide.with(APP.context)
                            .load(poster).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // 缩略图加载失败时改用视频本身（Glide 不允许在回调里开始新的加载，放到下一轮）
                            thumbnail.post(() -> Glide.with(APP.context)
                                    .load(path)
                                    .into(thumbnail));
                            // Returning true tells Glide the failure is handled, so it does not
                            // apply its own failure handling to the target.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded drawable on the target as
                            // usual.
                            return false;
                        }
                    }).into(thumbnail);
                }

                // Duration is stored in milliseconds; 125000 ms becomes 125 seconds and is shown
                // as 02:05.
                helper.setText(R.id.video_duration, DateUtils.formatElapsedTime(duration/1000));
                helper.setVisible(R.id.video_duration, true);

                CheckView checkView = (CheckView)helper.getView(R.id.check_view);

                checkView.setVisibility(View.VISIBLE);
                // The static helper returns the fragment's own list, so this identity check sees
                // toggles made in toggleSelection.
                List<JSONObject> selectedItems = getSelectedItems(SelectVideoFragment.this);
                if (selectedItems.contains(item)) {
                    checkView.setChecked(true);
                } else {
                    checkView.setChecked(false);
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    public static List getSelectedItems(SelectVideoFragment selectVideoFragment) {
        return selectVideoFragment.selectedItems;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void selectAlbum(AlbumSelectEvent albumSelectEvent) {
        String album = albumSelectEvent.albumName;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : videos) {
            // The album names must match exactly; the filtered list holds the same objects, so
            // selection state still carries over.
            if (video.optString(StringDecoder.decode(new byte[]{}, new byte[]{})).equals(album)) {
                list.add(video);
            }
        }
        // The adapter now shows the new list, while videos keeps every item for later filters.
        adapter.setNewData(list);
    }
}
