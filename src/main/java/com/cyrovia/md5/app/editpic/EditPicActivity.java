/*
 * Screen that asks the user to pick an image as soon as it starts, then shows the image's path,
 * file size and pixel dimensions. It offers three actions on the picked image: the alpha dialog,
 * the crop options sheet, and splitting into a grid through the presenter. The chosen path is kept
 * in imagePath, and each button passes it into a dialog's arguments or to presenter.splitAndScan.
 * The buttons work before any selection, in which case null is passed. Request code 503 ties
 * selectImg in initView to the check in onActivityResult.
 */
package com.cyrovia.md5.app.editpic;

import app.core.StringDecoder;
import app.imagesplit.ImageSplitPresenter;
import app.imagesplit.ImageSplitView;
import app.util2.FileUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.base.BaseMvpActivity;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.select.SelectMediaActivity;

import java.io.File;

/**
 * 编辑图片
 *
 * 功能: 透明度, 裁剪, 宫格切图
 */
public class EditPicActivity extends BaseMvpActivity<ImageSplitPresenter> implements ImageSplitView {

    /**
     * Null until the image selection returns RESULT_OK.
     */
    public String imagePath;

    public TextView pathTextView;
    public TextView infoTextView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_pic;
    }

    @Override
    public void initView() {
        setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        pathTextView = findViewById(R.id.pathTv);
        infoTextView = findViewById(R.id.infoTv);

        // Opens the image picker immediately; the result returns to onActivityResult with request
        // code 503.
        SelectMediaActivity.selectImg(this, 503);
    }

    @Override
    public void initListener() {
        findViewById(R.id.alphaBtn).setOnClickListener((View v) -> {
            showAlphaDialog(v);
        });
        findViewById(R.id.cropBtn).setOnClickListener((View v) -> {
            showCropDialog(v);
        });
        findViewById(R.id.gonggeBtn).setOnClickListener((View v) -> {
            showRatioMenu(v);
        });
    }

    private void showAlphaDialog(View v) {
        AlphaFragment alphaFragment = new AlphaFragment();
        Bundle bundle = new Bundle();
        // The path travels in the arguments bundle, which AlphaFragment reads in onCreateView.
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), imagePath);
        alphaFragment.setArguments(bundle);
        alphaFragment.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }
    private void showCropDialog(View v) {
        CropOptionSheetDialog dialog = new CropOptionSheetDialog();
        Bundle bundle = new Bundle();
        // The path travels in the arguments bundle, which CropOptionSheetDialog reads in
        // readArguments.
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), imagePath);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    private void showRatioMenu(View v) {

        // Six labels; each label's index selects the matching case in the click handler below.
        String[] ratioStr = new String[]{StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{})};
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setItems(ratioStr, (DialogInterface dialog1, int which) -> {
                    // Each item calls splitAndScan with its own pair of integers, for example item
                    // 3 passes 6 and 3. The default branch runs only for an index outside 0 to 5
                    // and repeats case 2.
                    switch (which) {
                        case 0:
                            presenter.splitAndScan(imagePath, 2, 2);
                            break;
                        case 1:
                            presenter.splitAndScan(imagePath, 3, 2);
                            break;
                        case 2:
                            presenter.splitAndScan(imagePath, 4, 2);
                            break;
                        case 3:
                            presenter.splitAndScan(imagePath, 6, 3);
                            break;
                        case 4:
                            presenter.splitAndScan(imagePath, 8, 4);
                            break;
                        case 5:
                            presenter.splitAndScan(imagePath, 9, 3);
                            break;
                        default:
                            presenter.splitAndScan(imagePath, 4, 2);
                            break;
                    }
                })
                .show();
    }
    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public ImageSplitPresenter createPresenter() {
        return new ImageSplitPresenter();
    }

    @Override
    public void initData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to request 503 updates the path; a cancelled pick keeps the
        // previous value.
        if(requestCode == 503) {
            if(resultCode == RESULT_OK) {
                imagePath = SelectMediaActivity.obtainRs(data);
                updateImageInfo();
            }
        }
    }

    public final void updateImageInfo() {
        // Concatenating with an empty string displays "null" when no path is set.
        pathTextView.setText("" + imagePath);

        // 文件大小
        File file = new File(imagePath);
        // File.length returns 0 for a missing file, so the displayed size is then the formatted
        // value of 0.
        long length = file.length();
        // 格式化文件大小
        String sizeStr = FileUtils.formatFileSize(length);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // 设置此属性可以仅读取图片的尺寸而不会因为文件太大消耗内存
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds the call returns no bitmap but fills outWidth and outHeight;
        // both are -1 if the file cannot be decoded.
        BitmapFactory.decodeFile(imagePath, opt);

        // 图片的原始宽度
        int bitmapOriginWidth = opt.outWidth;
        // 图片的原始高度
        int bitmapOriginHeight = opt.outHeight;

        // The format string receives the size text, width and height in that order.
        infoTextView.setText(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), sizeStr, bitmapOriginWidth, bitmapOriginHeight));
    }
}
