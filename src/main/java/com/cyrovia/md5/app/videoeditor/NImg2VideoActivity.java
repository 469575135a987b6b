/*
 * Builds one video from a list of images the user picks. onCreate wires the buttons and
 * immediately triggers the reselect button to open the image picker. The picker result replaces
 * selectedPaths and fills the duration field with the image count. On convert, handleAction checks
 * the duration and runs convertImages in an Observable. convertImages chooses an output
 * orientation, writes each image as a numbered frame into a cache folder, runs FFmpeg over that
 * folder and emits a result bundle. The folder is removed afterwards. targetWidth and targetHeight
 * are set by adjustOrientation and read by the frame loop. clickedView is saved at click time for
 * openResult.
 */
package com.cyrovia.md5.app.videoeditor;

import com.arthenica.mobileffmpeg.FFmpeg;
import app.core.StringDecoder;
import app.media.command.EditorTaskRunner;
import app.media.command.FfmpegCommands;
import app.media.command.PathManager;
import app.presenter.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util2.AppUtils;
import app.util.DisplayUtil;
import app.util2.FileUtils;
import app.util2.ImageFileSaver;
import app.util.IntentUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NImg2VideoActivity extends BaseActivity {
    public static final String logTag = StringDecoder.decode(new byte[]{}, new byte[]{});
    public List<String> selectedPaths = new ArrayList<>();
    public EditText durationEdit;
    public RecyclerView gridView;
    /**
     * The default output is portrait 720x1280. adjustOrientation resets both values at the start
     * of every conversion.
     */
    public int targetWidth = 720;
    public int targetHeight = 1280;
    public String outputPath = "";
    public TextView countText;
    /**
     * Passed to IntentUtils.startActivity as the view the result screen is launched from.
     */
    public View clickedView;

    private void convertImages(float singleDuration, ObservableEmitter<Bundle> emitter) throws Exception {
        // All intermediate frames live here. The finally block deletes the folder whether the run
        // succeeds or throws.
        File workDir = new File(getExternalCacheDir(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        Bundle outputBundle = new Bundle();
        DecimalFormat nameFormat = new DecimalFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));

        try {
            // Must run before the loop, because the loop sizes each frame from targetWidth and
            // targetHeight.
            adjustOrientation(selectedPaths);
            int frameCount = 0;
            while (frameCount < selectedPaths.size()) {
                String sourcePath = selectedPaths.get(frameCount);
                // The pre-increment both advances the loop and numbers the frames from 1, so the
                // first image gets 1.
                String outputFileName = nameFormat.format(++frameCount) + StringDecoder.decode(new byte[]{}, new byte[]{});
                File outputFile = new File(workDir, outputFileName);

                int[] imageSize = AppUtils.getImageSize(sourcePath);
                int scaleWidth = targetWidth;
                int scaleHeight = targetHeight;

                // Only images larger than the target in both dimensions are rescaled, and all
                // others are copied unchanged. For a target of 720x1280 and a 3000x4000 image,
                // scale 2 gives 1440x2560 and scale 3 gives 2160x3840, both of which fit. Scale 4
                // gives 5120 in height, which exceeds 4000 and breaks the loop, so the scale stays
                // at 2160x3840.
                if (imageSize[0] > targetWidth && imageSize[1] > targetHeight) {
                    // 在不超过原图的前提下取目标尺寸的最大整数倍
                    for (int scale = 2; scale < 10; scale++) {
                        if (targetWidth * scale <= imageSize[0] && targetHeight * scale <= imageSize[1]) {
                            scaleWidth = targetWidth * scale;
                            scaleHeight = targetHeight * scale;
                        } else {
                            break;
                        }
                    }

                    // 执行图片缩放操作
                    Bitmap originalBitmap = ImageFileSaver.decodeBitmap(sourcePath);
                    // Separate x and y factors map the decoded bitmap onto the chosen multiple.
                    // For the 3000x4000 case this gives 0.72 and 0.96.
                    float scaleX = 1.0f * scaleWidth / originalBitmap.getWidth();
                    float scaleY = 1.0f * scaleHeight / originalBitmap.getHeight();
                    Bitmap scaledBitmap = ImageFileSaver.scaleBitmap(originalBitmap, scaleX, scaleY);
                    // The result of scaleBitmap is then passed to resizeBitmap with the target
                    // size.
                    Bitmap resizedBitmap = ImageFileSaver.resizeBitmap(scaledBitmap, targetWidth, targetHeight);
                    ImageFileSaver.save(outputFile.getAbsolutePath(), resizedBitmap);

                    // 回收图片内存
                    resizedBitmap.recycle();
                } else {
                    // 图片未超出目标尺寸，直接复制文件
                    FileUtils.copyFile(new File(sourcePath), outputFile);
                }
            }

            String inputPattern = workDir.getPath();
            // The duration is the length of the whole video, so the frame rate is the image count
            // divided by seconds. For example, 10 images over 10 seconds gives 1 frame per second,
            // and the progress total passed to runWithProgress is 10000 ms.
            float outputFrameRate = selectedPaths.size() / singleDuration;
            EditorTaskRunner.runWithProgress(emitter, outputBundle, (long) (singleDuration * 1000));
            outputPath = PathManager.newOutputPath();
            String command = FfmpegCommands.buildTextOverlayWithIndexCommand(inputPattern, outputPath, outputFrameRate, 921600);

            int result = FFmpeg.execute(command);
            outputBundle.putInt(StringDecoder.decode(new byte[]{}, new byte[]{}), result);
            outputBundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), selectedPaths.get(0));
            outputBundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), outputPath);

            // Called before emission with the finished path and bundle. It is empty here.
            onConverted(outputPath, outputBundle);
            emitter.onNext(outputBundle);
            emitter.onComplete();
        } finally {
            PathManager.deleteRecursively(workDir);
        }
    }

    private void showLoading(Disposable d) throws Exception {
        LoadingDialog.showDialog(this, StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void onConverted(String filePath, Bundle result) {
        // 图片转换完成后的回调处理
    }

    private void onConvertClick(View view) {
        clickedView = view;
        handleAction();
    }

    private void onReselectClick(View view) {
        SelectMediaActivity.selectMultiImg(this, 123, 99);
    }

    /**
     * The first image sets the orientation: wider than tall means 1280x720. The remaining images
     * then vote, and square images count as vertical. If vertical images outnumber horizontal ones
     * while the target is landscape, the target flips back to portrait. For example, a landscape
     * first image followed by 3 vertical and 1 horizontal ends at 720x1280. A portrait first image
     * is never flipped to landscape.
     */
    public final void adjustOrientation(List<String> imagePaths) {
        int horizontalCount = 0;
        int verticalCount = 0;
        targetWidth = 720;
        targetHeight = 1280;

        for (int i = 0; i < imagePaths.size(); i++) {
            String filePath = imagePaths.get(i);
            int[] imageSize = AppUtils.getImageSize(filePath);

            if (i == 0) {
                // 根据第一张图片的方向决定输出视频的方向
                if (imageSize[0] > imageSize[1]) {
                    // 横向图片，设置横向视频
                    int temp = targetWidth;
                    targetWidth = targetHeight;
                    targetHeight = temp;
                }
            } else {
                // 统计图片方向
                if (imageSize[0] > imageSize[1]) {
                    horizontalCount++;
                } else {
                    verticalCount++;
                }
            }
        }

        // 根据图片方向统计结果设置视频尺寸
        if (verticalCount > horizontalCount && targetWidth > targetHeight) {
            int temp = targetWidth;
            targetWidth = targetHeight;
            targetHeight = temp;
        }
    }

    public final void showGrid() {
        // With nothing selected, a toast is shown and the grid and the convert button stay as they
        // are.
        if (selectedPaths == null || selectedPaths.size() == 0) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        gridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        gridView.addItemDecoration(new SpacesItemDecoration(DisplayUtil.dpToPx(this, 3.0F)));

        GridImgAdapter adapter = new GridImgAdapter(R.layout.item_grid_img, selectedPaths);
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);

        findViewById(R.id.ll1).setVisibility(View.VISIBLE);
        findViewById(R.id.handleBtn).setEnabled(true);
    }

    public final void initViews() {
        countText = (TextView) findViewById(R.id.countTv);
        durationEdit = (EditText) findViewById(R.id.durationEt);
        gridView = (RecyclerView) findViewById(R.id.grid);

        findViewById(R.id.handleBtn).setOnClickListener(view -> onConvertClick(view));

        findViewById(R.id.reSelectTv).setOnClickListener(view -> onReselectClick(view));
    }

    public void handleAction() {
        // 验证输入
        if (selectedPaths == null || selectedPaths.size() == 0) {
            ToastUtils.showToast(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        String durationText = durationEdit.getText().toString().trim();
        float singleDuration = 0;

        try {
            // Text that does not parse, such as "abc", lands in the catch block. Zero or negative
            // values are rejected with a toast.
            singleDuration = Float.valueOf(durationText);
            if (singleDuration <= 0) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }

        // Copied into an effectively final variable so the lambda can capture it.
        float finalDuration = singleDuration;
        Observable.<Bundle>create(emitter -> convertImages(finalDuration, emitter))
                .compose(RxLifecycleUtils.bindUntilActivityEventTransformer(this, ActivityEvent.DESTROY))
                .doOnSubscribe(disposable -> showLoading(disposable))
                .doFinally(() -> LoadingDialog.dismissDialog())
                .subscribe(new BasePresenter<Bundle>(null) {
                    @Override
                    public void onSuccess(Bundle bundle) {
                        if (bundle != null) {
                            // A bundle that carries a string under this key is treated as the
                            // final result and opens the result screen. Otherwise the bundle's int
                            // is shown in the dialog as progress.
                            if (bundle.getString(StringDecoder.decode(new byte[]{}, new byte[]{})) != null) {
                                openResult(bundle);
                            } else {
                                ProgressDialog progressDialog = LoadingDialog.getDialog();
                                int progress = bundle.getInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                if (progressDialog != null) {
                                    progressDialog.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + progress + StringDecoder.decode(new byte[]{}, new byte[]{}));
                                }
                            }
                        } else {
                            ToastUtils.showToast(getApplicationContext(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome, including cancelling the picker, finishes the activity.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            List<String> newSelectedPaths = SelectMediaActivity.obtainList(data);
            // The list is refilled in place rather than replaced, so the field keeps pointing at
            // the same list object.
            selectedPaths.clear();
            selectedPaths.addAll(newSelectedPaths);

            // The duration is prefilled with the image count. For example, 5 images gives "5"
            // seconds, which means 1 frame per second.
            durationEdit.setText("" + selectedPaths.size());
            countText.setText(selectedPaths.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));

            showGrid();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nimg2video);

        // Must come before performClick, because initViews attaches the reselect listener that the
        // click triggers.
        initViews();

        // Opens the image picker as soon as the screen is created, with request code 123.
        findViewById(R.id.reSelectTv).performClick();

        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void openResult(Bundle bundle) {
        // The whole result bundle is forwarded to EditorResultActivity as intent extras.
        Intent intent = new Intent(this, EditorResultActivity.class);
        intent.putExtras(bundle);
        IntentUtils.startActivity(this, clickedView, intent);
    }
}
