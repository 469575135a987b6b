/*
 * Lets the user pick one video and a batch of other videos, then runs one FFmpeg command per batch
 * entry that pairs it with the picked video. onActivityResult fills selectedPath from the
 * single-video picker (request code 333). It fills queue from either the multi-video picker (142)
 * or a folder scan (161). The handle button needs both to be set and an active VIP status before
 * processBatch runs inside an Rx Observable. The resulting Bundle is handed to
 * EditorTaskRunner.handleEditorResult.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.dialog.PlayerLauncher;
import app.util2.AppUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.android.approval.file_choose.FolderChooserActivity;
import com.android.approval.file_choose.FolderChooserConfig;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.FragmentEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BatchConactFragment extends BaseFragment {

    public Button suffixButton;
    public Button batchButton;

    /**
     * Path chosen through the single-video picker; it stays null until that result arrives, and
     * onHandleClick refuses to start while it is null or empty.
     */
    public String selectedPath;
    //视频选择参数
    public int videoRequestCode = 333;

    /**
     * Input paths for the batch; each multi-select or folder result clears and refills it, and
     * processBatch only reads it, so a second run reuses the same entries.
     */
    public Queue<String> queue = new LinkedList<>();

    /**
     * Index 0 opens multi-video selection, whose result returns under request code 142, and index
     * 1 opens the folder chooser under 161; any other index does nothing. A user without an active
     * VIP gets the VIP dialog and no picker opens.
     */
    private void onBatchOptionSelected(DialogInterface dialog, int which) {
        VipManager vip = new VipManager();
        if (!vip.isVipActive()) {
            new PlayerLauncher(getActivity()).showVipDialog(getActivity(), true);
            return;
        }
        if (which == 0) {
            //多选视频
            SelectMediaActivity.selectMultiVideo(this, 142, 199);
        } else if (which == 1) {
            chooseFolder();
        }
    }

    /**
     * Each queued path gets a fresh output path, and only runs that return 0 are passed to
     * MediaScannerConnection. A failure overwrites code, so the bundle ends up with the last
     * nonzero code (0 if every run succeeded) and the output path of the last run, even if that
     * run failed.
     */
    private void processBatch(Emitter<Bundle> event) throws Exception {
        Bundle bundle = new Bundle();
        String newPath = null;
        int code = 0;
        for (String queued : queue) {
            newPath = PathManager.newPath(StringDecoder.decode(new byte[]{}, new byte[]{}));
            ArrayList<String> paths = new ArrayList<>();
            paths.add(queued);
            paths.add(selectedPath);
            int rc = FFmpeg.execute(FfmpegCommands.buildMergeCommand(paths, newPath));
            if (rc == 0) {
                MediaScannerConnection.scanFile(APP.context, new String[]{newPath}, null, null);
            } else {
                code = rc;
            }
        }
        bundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), code);
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), newPath);
        event.onNext(bundle);
        event.onComplete();
    }

    private void showWaitDialog(Disposable disposable) throws Exception {
        LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Checks run in order: at least one queued input and a selected video, then VIP status; the
     * stream is built only after both pass.
     */
    private void onHandleClick(View view) {
        if (queue.size() < 1 || TextUtils.isEmpty(selectedPath)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        VipManager vip = new VipManager();
        if (!vip.isVipActive()) {
            new PlayerLauncher(getActivity()).showVipDialog(getActivity(), false);
            return;
        }
        // The stream is bound to the fragment until DESTROY. The loading dialog appears on
        // subscribe, and doFinally dismisses it whether the work completes, errors or is disposed.
        Observable.<Bundle>create(emitter -> processBatch(emitter))
            .compose(RxLifecycleUtils.bindUntilFragmentEventTransformer(BatchConactFragment.this, FragmentEvent.DESTROY))
            .doOnSubscribe(disposable -> showWaitDialog(disposable))
            .doFinally(() -> LoadingDialog.dismissDialog())
            .subscribe(new app.presenter.BasePresenter<Bundle>(null) {
                @Override
                public void onSuccess(Bundle bundle) {
                    EditorTaskRunner.handleEditorResult(bundle);
                }
            });

    }

    /**
     * Opens the folder chooser with hidden entries off and an empty initial path; the chosen
     * folder comes back to onActivityResult under request code 161.
     */
    public final void chooseFolder() {
        FolderChooserConfig config = new FolderChooserConfig();
        config.rootPaths = Arrays.asList(AppUtils.emptyArray());
        config.showHidden = false;
        config.title = StringDecoder.decode(new byte[]{}, new byte[]{});
        config.initialPath = "";
        Intent intent = FolderChooserActivity.createIntent(getActivity(), config);
        startActivityForResult(intent, 161);
    }

    @Override
    public int getLayoutId() {
        return R.layout.batch_conact;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        suffixButton = (Button) mRootView.findViewById(R.id.suffixBtn);
        batchButton = (Button) mRootView.findViewById(R.id.batchBtn);
    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.suffixBtn).setOnClickListener(view -> {
            //单选视频
            SelectMediaActivity.selectVideo(this, videoRequestCode);
        });
        mRootView.findViewById(R.id.batchBtn).setOnClickListener(view -> {
            new AlertDialog.Builder(getActivity()).setItems(new String[]{}, (di, i) -> onBatchOptionSelected(di, i)).show();
        });
        mRootView.findViewById(R.id.handleBtn).setOnClickListener(view -> {
            onHandleClick(view);
        });

    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the single-video picker returns no path, or a path whose file does not exist, the
        // host activity is finished instead of keeping the selection.
        if (requestCode == videoRequestCode && resultCode == Activity.RESULT_OK) {
            selectedPath = SelectMediaActivity.obtainRs(data);
            if (selectedPath == null || !new File(selectedPath).exists()) {
                getActivity().finish();
                return;
            }
        }
        else if(requestCode == 161&&resultCode == Activity.RESULT_OK)
        {
            String folderPath = FolderChooserActivity.obtainResult(data).path;
            File file = new File(folderPath);

            // Keeps regular files whose names match a decoded pattern, are longer than 100 bytes,
            // and do not start with a decoded prefix. listFiles returns null for an unreadable
            // folder, and the check below treats that the same as finding no matches.
            File[] fileL = file.listFiles((pathname) -> pathname.isFile()
                    &&pathname.getName().matches(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    &&pathname.length()>100L&&
                        !pathname.getName().startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    );
            if(null==fileL||fileL.length==0)
            {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            // The old queue is dropped only after at least one file passed the filter, so an empty
            // folder leaves the previous batch in place.
            queue.clear();
            for (File f : fileL) {
                queue.add(f.getPath());
            }
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + fileL.length + StringDecoder.decode(new byte[]{}, new byte[]{}));

        }else if(requestCode == 142&&resultCode == Activity.RESULT_OK)
        {
            // A null or empty list returns early and keeps the old queue; otherwise the list
            // replaces the queue and the toast reports its size.
            List<String> result = SelectMediaActivity.obtainList(data);
            if(null==result||result.size()==0)
            {
                return;
            }
            if(result.size()>0)
            {
                queue.clear();
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + result.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
                queue.addAll(result);
            }

        }
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }
}
