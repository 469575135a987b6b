/*
 * A fragment that lets the user pick a local playlist file and merge its segments into a single
 * video. initView builds a two-row list and its adapter, and initListener then wires the buttons
 * and the row clicks to that adapter. The chooser's result comes back through onActivityResult,
 * which fills pathText and swaps the select button for the merge button. The merge button reads
 * pathText and runs one Observable through several steps: it parses the playlist, decrypts the
 * segments when there is a key, strips any leading headers, concatenates the segments into a cache
 * file and joins them with FFmpeg. It emits a single File, and the subscriber reports success or
 * failure with a toast.
 */
package com.cyrovia.md5.app.m3u8;

import app.core.StringDecoder;
import app.m3u8.M3u8Parser;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DeviceUtil;
import app.util2.FileUtils;
import app.util2.HeaderStripper;
import app.util.ToastUtils;

import com.arthenica.mobileffmpeg.FFmpeg;
import io.reactivex.Observable;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.approval.file_choose.FileChooserActivity;
import com.android.approval.file_choose.FileChooserConfig;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * M3u8 选择合并视图
 */
public class LocalM3u8Fragment extends BaseFragment {

    /**
     * Tag for the Log calls made during the merge pipeline.
     */
    public static final String logTag = StringDecoder.decode(new byte[]{},new byte[]{});

    /**
     * Request code passed to startActivityForResult. onActivityResult compares against the literal
     * 321, so the two values must stay equal.
     */
    public int requestCode = 321;

    /**
     * Holds the chosen playlist path. The merge button reads its text as the input file.
     */
    public TextView pathText;

    public RecyclerView recyclerView;

    /**
     * Built in initView with the two fixed rows. It must exist before initListener runs, because
     * initListener attaches the click listener to it.
     */
    public BaseQuickAdapter<JSONObject, BaseViewHolder> adapter;

    public List<File> fileList = new ArrayList<>();

    /**
     * Reads one string field of the tapped row and hands it to openFileChooser, where it becomes
     * the chooser's suffix. Each row can therefore open the chooser with a different filter.
     */
    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        JSONObject jsonObject = this.adapter.getItem(position);
        openFileChooser(jsonObject.optString(StringDecoder.decode(new byte[]{},new byte[]{})));
    }

    /**
     * The arguments bundle is empty, so the fragment reads no arguments.
     */
    public static LocalM3u8Fragment newInstance() {
        LocalM3u8Fragment fragment = new LocalM3u8Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds an open-mode chooser config: the argument becomes the suffix, and the root path is
     * empty while the filter and initial path are fixed. The chosen file returns through
     * onActivityResult under requestCode.
     */
    public final void openFileChooser(String path) {
        FileChooserConfig config = new FileChooserConfig();
        config.mode = FileChooserConfig.Mode.Open;
        config.suffix = path;
        config.filterSuffix = StringDecoder.decode(new byte[]{},new byte[]{});
        config.rootPath = "";
        config.initialPath = StringDecoder.decode(new byte[]{},new byte[]{});
        Intent intent = FileChooserActivity.createIntent(getActivity(), config );
        startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_local_m3u8;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public void initData() {
        loadData();
    }

    @Override
    public void initListener() {
        // The select button opens the chooser with a fixed suffix rather than one taken from a
        // list row.
        mRootView.findViewById(R.id.sltBtn).setOnClickListener(v -> openFileChooser(StringDecoder.decode(new byte[]{},new byte[]{})));
        mRootView.findViewById(R.id.downBtn).setOnClickListener(v -> {
            // The path is read at click time, so it is whatever onActivityResult last put into
            // pathText.
            final String filePath = pathText.getText().toString();
            Observable.<File>create(emitter -> {
                        List<String> parseList = new LinkedList<>();
                        File m3u8File = new File(filePath);
                        // parsePlaylist fills parseList with segment file paths and returns the
                        // key file path. A null or empty return is treated as "not encrypted".
                        String keyFile = M3u8Parser.parsePlaylist(parseList, m3u8File);

                        // The cache subdirectory is named from the md5 of the playlist's file
                        // name, so merges of playlists with the same name share one directory.
                        File cacheDir = FileUtils.getExternalCacheSubdir(
                                DeviceUtil.md5(m3u8File.getName()));
                        // The current time in milliseconds is prefixed to the merged file name, so
                        // each run writes a new intermediate file instead of overwriting an older
                        // one.
                        String mergedFileBase = FileUtils.getOrCreateChild(cacheDir,
                                System.currentTimeMillis() + StringDecoder.decode(new byte[]{},new byte[]{}))
                                .getAbsolutePath();

                        File[] tsArray;
                        if (!TextUtils.isEmpty(keyFile)) {
                            // encrypted segments are decrypted into the cache dir first
                            List<File> list = new ArrayList<>();
                            // The whole key file is read as a string and used for every segment.
                            // Each segment is decrypted into cacheDir under its own file name.
                            String key = FileUtils.readFileToString(new File(keyFile));
                            for (String filename : parseList) {
                                File tempFile = new File(cacheDir, new File(filename).getName());
                                boolean success = FileUtils.decryptFile(key,
                                        filename, tempFile.getAbsolutePath());
                                if (success) {
                                    list.add(tempFile);
                                } else {
                                    // A segment that fails to decrypt is only logged and then
                                    // dropped. For example, 10 segments with 2 failures give a
                                    // tsArray of length 8, and the merge goes on with the gaps.
                                    Log.e(logTag, StringDecoder.decode(new byte[]{},new byte[]{}));
                                }
                            }
                            tsArray = list.toArray(new File[list.size()]);
                        } else {
                            // Without a key the original segment files are used in place, in
                            // playlist order.
                            tsArray = new File[parseList.size()];
                            for (int i = 0; i < parseList.size(); i++) {
                                tsArray[i] = new File(parseList.get(i));
                            }
                        }

                        // Segments are checked in order, and headers are stripped only while each
                        // file has one. The loop stops at the first file without a header, so only
                        // a leading run is stripped. Any exception is printed and swallowed so
                        // that the merge still runs.
                        try {
                            HeaderStripper stripper = new HeaderStripper();
                            for (File f : tsArray) {
                                if (stripper.hasMagicHeader(f.getPath())) {
                                    stripper.stripHeader(f.getPath());
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The third argument is true only on the decrypted path, where the inputs
                        // are the copies in cacheDir rather than the user's own files.
                        boolean success = FileUtils.mergeFilesAndDelete(tsArray,
                                mergedFileBase, !TextUtils.isEmpty(keyFile));
                        Log.i(logTag, StringDecoder.decode(new byte[]{},new byte[]{}) + success);
                        if (success) {
                            // FFmpeg joins the concatenated file into a new output path. A return
                            // value of 0 means success: the intermediate file is deleted and the
                            // output is emitted. Any other value emits the intermediate file, so
                            // the user still gets the concatenated result.
                            String outFname = PathManager.newOutputPath();
                            int mergeResult = FFmpeg.execute(FfmpegCommands.buildJoinCommand(
                                    new String[]{mergedFileBase}, outFname));
                            Log.i(logTag, StringDecoder.decode(new byte[]{},new byte[]{}) + mergeResult);
                            if (mergeResult == 0) {
                                new File(mergedFileBase).delete();
                                emitter.onNext(new File(outFname));
                            } else {
                                emitter.onNext(new File(mergedFileBase));
                            }
                        } else {
                            // A File with an empty path does not exist, so onSuccess takes the
                            // failure branch.
                            emitter.onNext(new File(""));
                        }
                        // Exactly one onNext is emitted before completion, whichever branch ran.
                        emitter.onComplete();
            }).compose(RxLifecycleUtils.bindAutoTransformer(LocalM3u8Fragment.this)).subscribe(new app.presenter.BasePresenter<File>(LocalM3u8Fragment.this) {
                @Override
                public void onSuccess(File result) {
                    // A null or missing file shows the failure toast. Otherwise the file is passed
                    // to the media scanner so that gallery and player apps can find it.
                    if (result == null || !result.exists()) {
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
                    } else {
                        MediaScannerConnection.scanFile(APP.context, new String[]{result.getAbsolutePath()}, null, null);
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
                    }
                }
            });
        });
        // This needs the adapter that initView creates. If initView has not run yet, adapter is
        // null here.
        adapter.setOnItemClickListener(this::onItemClick);
    }

    @Override
    public void initView() {
        pathText = mRootView.findViewById(R.id.pathEt);
        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(decoration);
        // Each of the two rows holds two string fields. convert reads one field by key for the row
        // label, and onItemClick reads one field by key for the chooser suffix.
        List<JSONObject> videos = new ArrayList<>();

        try {
            JSONObject videoSlt = new JSONObject();
            videoSlt.put(StringDecoder.decode(new byte[]{},new byte[]{}), StringDecoder.decode(new byte[]{},new byte[]{}));
            videoSlt.put(StringDecoder.decode(new byte[]{},new byte[]{}), StringDecoder.decode(new byte[]{},new byte[]{}));
            videos.add(videoSlt);
            JSONObject videoDown = new JSONObject();
            videoDown.put(StringDecoder.decode(new byte[]{},new byte[]{}), StringDecoder.decode(new byte[]{},new byte[]{}));
            videoDown.put(StringDecoder.decode(new byte[]{},new byte[]{}), StringDecoder.decode(new byte[]{},new byte[]{}));
            videos.add(videoDown);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each row uses the platform's single-line text layout and shows one field in text1.
        adapter = new BaseQuickAdapter<JSONObject, BaseViewHolder>(android.R.layout.simple_list_item_1, videos) {
            @Override
            public void convert(BaseViewHolder helper, JSONObject item) {
                helper.setText(android.R.id.text1, item.optString(StringDecoder.decode(new byte[]{},new byte[]{})));
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called from initData and currently does nothing.
     */
    public final void loadData() {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 321 is handled. The path is shown, the select
        // button is hidden and the merge button is revealed, so a merge can start only after a
        // file has been chosen.
        if (requestCode == 321 && resultCode == Activity.RESULT_OK) {
            String filePath = FileChooserActivity.obtainResult(data).path;
            pathText.setText(filePath);
            pathText.setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.sltBtn).setVisibility(View.GONE);
            mRootView.findViewById(R.id.downBtn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only delegates to the base class.
        super.onCreate(savedInstanceState);
    }

}
