/*
 * Shared base for single-video editor screens. initView opens the media picker, and
 * onActivityResult keeps the picked path and calls onMediaSelected or closes the activity. The
 * handle button starts processing inside an Observable: processVideo passes the video duration to
 * runWithProgress and then calls the subclass's buildResult. buildResult fills the same Bundle
 * with its own values and returns the output path. The Bundle, with the input and output paths
 * added, is emitted once and handed to EditorTaskRunner.handleEditorResult, while a loading dialog
 * is shown.
 */
package com.cyrovia.md5.app.videoeditor.fragment;

import static android.app.Activity.RESULT_OK;

import app.rx.lifecycle.RxLifecycleUtils;
import app.prompt.BasePresenter;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.ads.VipManager;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.util.LoadingDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.FragmentEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.io.File;

public abstract class EditorBaseFragment extends BaseFragment
{

    public String videoPath;
    public TextView filePathView;
    /**
     * Public so that a subclass can change it before its picker starts; onActivityResult matches
     * results against it.
     */
    public int requestCode = 333;

    @Override
    public void initListener()
    {
        View view = mRootView.findViewById(R.id.handleBtn);
        // Layouts without a handle button get no listener.
        if (view != null)
            view.setOnClickListener(this::onHandleClick);
    }

    public void onHandleClick(View v)
    {
        // Without VIP status the dialog is shown and no work starts.
        if (requiresNetwork() && !new VipManager().isVipActive())
        {
            new PlayerLauncher(getActivity()).showVipDialog(
                    getActivity(), false);
            return;
        }
        Observable.<Bundle>create(emitter -> processVideo(emitter))
                .compose(RxLifecycleUtils.bindUntilFragmentEventTransformer(
                        this, FragmentEvent.DESTROY))
                .doOnSubscribe(disposable -> showProcessError(disposable))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new app.presenter.BasePresenter<Bundle>(null)
                {
                    @Override
                    public void onSuccess(Bundle data)
                    {
                        EditorTaskRunner.handleEditorResult(data);
                    }
                });
    }

    private void processVideo(ObservableEmitter<Bundle> emitter) throws Exception
    {
        Bundle args = new Bundle();
        long durationMs = FfmpegCommands.getDurationMillis(videoPath);
        // runWithProgress receives the Bundle before buildResult fills it.
        EditorTaskRunner.runWithProgress(emitter, args, durationMs);
        String out = buildResult(args);

        // Written after buildResult, so these values replace any the subclass stored under the
        // same keys.
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), videoPath);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), out);
        emitter.onNext(args);
        emitter.onComplete();
    }

    public abstract String buildResult(Bundle args);

    private void showProcessError(Disposable disposable) throws Exception
    {
        LoadingDialog.showDialog(getActivity(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    @Override
    public void initView()
    {
        filePathView = mRootView.findViewById(R.id.filePathTv);
        // A subclass that overrides initView without calling super must find filePathView and
        // start its own picker.
        SelectMediaActivity.selectVideo(this, requestCode);
    }

    @Override
    public void onActivityResult(int callbackCode, int resultCode, Intent data)
    {
        super.onActivityResult(callbackCode, resultCode, data);
        if (callbackCode == requestCode && resultCode == RESULT_OK)
        {
            videoPath = SelectMediaActivity.obtainRs(data);
        }
        // Checked for every result, whatever the request code, so a missing or deleted file closes
        // the activity.
        if (videoPath != null && new File(videoPath).exists())
            onMediaSelected();
        else getActivity().finish();
    }

    /**
     * Called only when videoPath names an existing file.
     */
    public abstract void onMediaSelected();

    @Override
    public boolean useEventBus()
    {
        return false;
    }

    @Override
    public BasePresenter createPresenter()
    {
        return null;
    }

    // Subclasses return true to require an active VIP membership before processing
    public boolean requiresNetwork()
    {
        return false;
    }
}
