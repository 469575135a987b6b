/*
 * Lets the user pick videos, then turns the first selected one into an image file using a single
 * FFmpeg command built from a frame count and a width. initData opens the video picker, and
 * onActivityResult hands the first path to showVideoInfo. showVideoInfo shows the video's size and
 * duration, caps the width seek bar at the video width and enables the button. A click goes
 * through startConversion, which checks VIP status, and then handleAction. handleAction reads the
 * two text fields that the seek bars keep filled and runs convertVideo inside an Observable that
 * ends when the activity is destroyed.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util2.FileUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.select.SelectMediaActivity;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Mp4ToWebpActivity extends com.pellarex.baselib.base.BaseActivity {
    public static final String logTag = StringDecoder.decode(new byte[]{},new byte[]{});
    public TextView frameText;
    public TextView widthText;
    public View handleButton;
    public TextView filePathText;
    public TextView infoText;
    public SeekBar frameSeekBar;
    public SeekBar widthSeekBar;
    public List<String> selectedPaths;
    /**
     * Starts at 8. handleAction overwrites it only when the frame text field holds digits, and
     * convertVideo stores it in preferences.
     */
    public int frameCount=8;
    public List<String> imagePaths=new ArrayList<>();
    /**
     * Reset to -1 on every picker result and incremented before each conversion. The conversion
     * itself always uses element 0 of selectedPaths.
     */
    public int currentIndex=-1;
    @Override
    public void handleIntent(Intent intent){

    }


    @Override
    public int getLayoutId(){
        return R.layout.activity_to_webp;
    }

    /**
     * Runs when handleAction's Observable is subscribed, and emits exactly one bundle before
     * completing. The source path goes into the bundle before runWithProgress receives the
     * duration in milliseconds. Any exception thrown here reaches handleAction's error callback,
     * which closes the loading dialog.
     */
    private void convertVideo(Bundle outputBundle,String sourcePath,int width,ObservableEmitter<Bundle> emitter) throws Exception{
        outputBundle.putString(StringDecoder.decode(new byte[]{},new byte[]{}),sourcePath);
        long durationMs=FfmpegCommands.getDurationMillis(sourcePath);
        EditorTaskRunner.runWithProgress(emitter,outputBundle,durationMs);

        String cacheImageDir= PathManager.ensureWorkDir();
        String outputPath= PathManager.createTimestampedPath(cacheImageDir, StringDecoder.decode(new byte[]{},new byte[]{}));

        // Combines the frameCount field, possibly just updated by handleAction, with the width
        // parsed for this run.
        String[] cmd= FfmpegCommands.buildFrameSizeCommand(sourcePath,frameCount,width,outputPath);
        int ret= FFmpeg.execute(cmd);
        // The media scanner is asked to index the output whether or not FFmpeg succeeded. ret is
        // stored alongside the path so the result handler can tell success from failure.
        MediaScannerConnection.scanFile(APP.context,
                new String[] { outputPath }, null, null);
        outputBundle.putString(StringDecoder.decode(new byte[]{},new byte[]{}),outputPath);
        outputBundle.putInt(StringDecoder.decode(new byte[]{},new byte[]{}),ret);

        SharedPreferences.Editor editor=getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(StringDecoder.decode(new byte[]{},new byte[]{}), frameCount);
        editor.putInt(StringDecoder.decode(new byte[]{},new byte[]{}), width);
        // commit writes synchronously, so both settings are saved before the bundle is emitted.
        editor.commit();
        emitter.onNext(outputBundle);
        emitter.onComplete();
    }

    private void showLoading(Disposable d) throws Exception{
        LoadingDialog.showDialog(this,StringDecoder.decode(new byte[]{},new byte[]{}));
    }

    private void onHandleClick(View view){
        startConversion();
    }

    @Override
    public void initData(){
        ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
        // Request code 102 is the one onActivityResult accepts. Any other result closes the
        // activity.
        SelectMediaActivity.selectMultiVideo(this,102,99);

        // Stored frame count, defaulting to 10. The seek bar listener copies progress into
        // frameText, and that text field is what handleAction reads.
        int frameCount=getPreferences(Context.MODE_PRIVATE).getInt(StringDecoder.decode(new byte[]{},new byte[]{}),10);
        frameSeekBar.setProgress(frameCount);
    }

    @Override
    public void initView(){
        frameText=(TextView)findViewById(R.id.frameEt);
        widthText=(TextView)findViewById(R.id.widthEt);
        filePathText=(TextView)findViewById(R.id.filePathTv);
        infoText=(TextView)findViewById(R.id.infoTv);
        handleButton=findViewById(R.id.handleBtn);
        frameSeekBar=(SeekBar)findViewById(R.id.zhenSb);
        widthSeekBar=(SeekBar)findViewById(R.id.kuanSb);
    }

    /**
     * An empty or non-digit frame text leaves the previous frameCount in place (for example, ""
     * keeps 8). A width that fails to parse shows the exception message and stops before anything
     * is started.
     */
    public void handleAction(String sourcePath){
        String frameConut=frameText.getText().toString();
        if(!TextUtils.isEmpty(frameConut)&&TextUtils.isDigitsOnly(frameConut)){
            frameCount=Integer.valueOf(frameConut);
        }

        int width;
        try{
            width=Integer.valueOf(widthText.getText().toString());
        }catch(NumberFormatException e){
            ToastUtils.showShort(e.getMessage());
            return;
        }

        Bundle bundle=new Bundle();
        // A new bundle is created on each call. The subscription is disposed on DESTROY, and the
        // loading dialog appears as soon as the subscription starts.
        Observable.<Bundle>create(emitter->convertVideo(bundle,sourcePath,width,emitter))
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this,ActivityEvent.DESTROY))
                .doOnSubscribe(d->showLoading(d))
                .subscribe(
                        result->{
                            EditorTaskRunner.handleEditorResult(result);
                        },error->{
                            LoadingDialog.dismissDialog();
                            error.printStackTrace();
                        }
                );
    }

    @Override
    public void initListener(){
        handleButton.setOnClickListener(view->onHandleClick(view));

        frameSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // fromUser is ignored, so programmatic setProgress calls also refresh the text
                // field.
                frameText.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
            }
        });

        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                widthText.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        currentIndex=-1;
        // If the result is not OK, or the selection is null or empty, the activity finishes
        // instead of waiting with nothing to convert.
        if(requestCode==102&&resultCode==RESULT_OK){
            selectedPaths=SelectMediaActivity.obtainList(data);
            if(selectedPaths==null||selectedPaths.size()==0){
                finish();
                return;
            }
            showVideoInfo(selectedPaths.get(0));
        }else{
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the keep-screen-on flag that startConversion sets.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public final void showVideoInfo(String path){
        Log.d(logTag,StringDecoder.decode(new byte[]{},new byte[]{})+path+StringDecoder.decode(new byte[]{},new byte[]{}));
        filePathText.setText(StringDecoder.decode(new byte[]{},new byte[]{})+ FileUtils.stripPrefix(path));
        int[] size=FfmpegCommands.getVideoSize(path);
        long durationMs=FfmpegCommands.getDurationMillis(path);
        float duration=durationMs/1000f;
        if(duration>0){
            // Truncates seconds to one decimal place. For example, 12345 ms becomes 12.345 and
            // then 12.3.
            BigDecimal d=new BigDecimal(duration).setScale(1,BigDecimal.ROUND_DOWN);
            SharedPreferences preference=getPreferences(MODE_PRIVATE);
            int width=preference.getInt(StringDecoder.decode(new byte[]{},new byte[]{}),480);
            // The max is set before the progress so the stored width is clamped to this video.
            // With a default of 480, a 1920-wide video keeps 480 and a 320-wide video gets 320.
            widthSeekBar.setMax(size[0]);
            if(width>size[0]){
                width=size[0];
            }
            widthSeekBar.setProgress(width);
            infoText.setText(String.format(StringDecoder.decode(new byte[]{},new byte[]{}),size[0],size[1],""+d));
        }else{
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},new byte[]{}));
            finish();
            finish();
        }
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    /**
     * Non-VIP users see the VIP dialog and nothing is converted. Otherwise the screen stays on
     * until onDestroy, and the first selected path is converted.
     */
    public final void startConversion(){
        VipManager userManager=new VipManager();
        boolean isVip=userManager.isVipActive();
        if(!isVip){
            PlayerLauncher helper=new PlayerLauncher(this);
            helper.showVipDialog(this,false);
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        currentIndex++;
        handleAction(selectedPaths.get(0));
    }
}
