/*
 * Lets the user pick images and runs one FFmpeg command on the first picked image inside an RxJava
 * Observable. onCreate opens the picker at once. onActivityResult stores the picks, shows them in
 * a horizontal list and enables the handle button, or closes the activity if the pick is
 * cancelled. Pressing the button calls handleAction, which subscribes to prepareMedia, shows a
 * loading dialog on subscribe, dismisses it when the stream ends and passes the resulting Bundle
 * to EditorTaskRunner. The selectedImages list is the state shared between picking and processing.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.media.command.EditorTaskRunner;
import app.util.ToastUtils;
import app.util.DisplayUtil;
import app.util.LoadingDialog;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.GridImgAdapter;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.cyrovia.md5.util.SpacesItemDecoration;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.util.ArrayList;
import java.util.List;

public class ImgSaturationActivity extends BaseActivity {
    public static final String tag=StringDecoder.decode(new byte[]{},new byte[]{});
    /**
     * Replaced as a whole on each successful pick; prepareMedia reads only index 0.
     */
    public List<String> selectedImages=new ArrayList<>();
    /**
     * Set by prepareMedia before the command runs and scanned into the media store after the
     * result is emitted.
     */
    public String outputPath="";
    public EditText durationEdit;
    public RecyclerView gridView;
    public TextView countView;
    public View clickedView;
    /**
     * Builds the result Bundle with the input path, the output path and FFmpeg's return code under
     * decoded keys, emits it once and completes. When the image path matches a decoded pattern,
     * the output path is replaced by a second new path. In that case
     * EditorTaskRunner.runWithProgress also receives the emitter, the bundle and the input's
     * duration in milliseconds before the command runs.
     */
    private void prepareMedia(ObservableEmitter<Bundle> emitter)throws Exception{
        Bundle bundle=new Bundle();
        String imgPath=selectedImages.get(0);
        outputPath= PathManager.newPath(StringDecoder.decode(new byte[]{},new byte[]{}));
        if(imgPath.matches(StringDecoder.decode(new byte[]{},new byte[]{}))){
            outputPath=PathManager.newPath(StringDecoder.decode(new byte[]{},new byte[]{}));
            EditorTaskRunner.runWithProgress(emitter,bundle,FfmpegCommands.getDurationMillis(imgPath));
        }

        bundle.putString(StringDecoder.decode(new byte[]{},new byte[]{}),imgPath);
        bundle.putString(StringDecoder.decode(new byte[]{},new byte[]{}),outputPath);
        int result=FFmpeg.execute(FfmpegCommands.buildMapCommand(imgPath,StringDecoder.decode(new byte[]{},new byte[]{}),outputPath));
        bundle.putInt(StringDecoder.decode(new byte[]{},new byte[]{}),result);

        // onNext must come before onComplete, because the subscriber in handleAction only sees the
        // Bundle through onSuccess.
        emitter.onNext(bundle);
        emitter.onComplete();
        // Runs after completion so the written file appears in the device media store; no scan
        // callback is given.
        MediaScannerConnection.scanFile(APP.context,new String[] {outputPath}, null, null);
    }

    /**
     * Only shows the loading dialog with a decoded message; the doFinally step in handleAction
     * dismisses it.
     */
    private void requestPermission(Disposable disposable)throws Exception {
        LoadingDialog.showDialog(this,
                StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    private void onHandleClick(View view) {
        clickedView=view;
        handleAction();
    }
    private void onReSelectClick(View view) {
        // Request code 123 must match the check in onActivityResult.
        SelectMediaActivity.selectImg(this,123);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled pick closes the activity, so cancelling the first
        // pick started by onCreate leaves the screen.
        if (requestCode== 123 && resultCode == Activity.RESULT_OK) {
            List<String> newList= SelectMediaActivity.obtainList(data);
            selectedImages.clear();
            selectedImages.addAll(newList);
            // The count field receives the number of picks; for example, 3 images give "3".
            durationEdit.setText(""+selectedImages.size());

            countView.setText(selectedImages.size()+ StringDecoder.decode(new byte[]{},new byte[]{}));
            showGrid();
        }else {
            finish();
        }
    }

    public final void showGrid() {
        // The handle button is enabled only here, when at least one image was picked; otherwise
        // only a toast appears.
        if(null!=selectedImages && selectedImages.size()!=0) {
            gridView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            gridView.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dpToPx(this, 3.0F)));
            GridImgAdapter adapter = new GridImgAdapter(R.layout.item_grid_img, selectedImages);
            gridView.setAdapter(adapter);
            gridView.setVisibility(View.VISIBLE);
            findViewById(R.id.handleBtn).setEnabled(true);
            return;
        }
        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    public final void initViews() {
        countView=findViewById(R.id.countTv);
        durationEdit=findViewById(R.id.durationEt);
        gridView=findViewById(R.id.grid);
        findViewById(R.id.handleBtn).setOnClickListener(v->onHandleClick(v));
        findViewById(R.id.reSelectTv).setOnClickListener(v->onReSelectClick(v));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saturation);
        initViews();
        // Opens the picker at once through the listener that initViews set, so initViews must run
        // before this line.
        findViewById(R.id.reSelectTv).performClick();
        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    public void handleAction() {
        // Guard that keeps prepareMedia from reading index 0 of an empty list.
        if(null==selectedImages||selectedImages.size()==0){
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{},new byte[]{}));
            return;
        }

        // The stream is disposed when the activity is destroyed, so a result that arrives later is
        // not delivered to onSuccess.
        Observable.<Bundle>create((e) -> prepareMedia(e))
                .compose(RxLifecycleUtils.bindActivityUntilEvent(this, ActivityEvent.DESTROY))
                .doOnSubscribe(d -> requestPermission(d))
                .doFinally(()-> LoadingDialog.dismissDialog())
                .subscribe(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle m) {
                        EditorTaskRunner.handleEditorResult(m);
                    }
                });
    }

}
