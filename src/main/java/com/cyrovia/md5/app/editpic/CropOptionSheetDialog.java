/*
 * Bottom sheet that takes an image path from its arguments and launches an external crop activity
 * for it. When the switch is on, the crop uses the width and height the user typed; otherwise no
 * size is given. The image is passed as a FileProvider content URI with read and write grants. The
 * crop result goes to a newly generated path kept in outputPath, which onActivityResult reads
 * back. That handler checks the request code and that the file exists, has the media scanner index
 * the file, then dismisses the sheet and shows a toast.
 */
package com.cyrovia.md5.app.editpic;

import app.core.StringDecoder;
import app.media.command.PathManager;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;

import java.io.File;

/**
 * 裁剪选项
 */
public class CropOptionSheetDialog extends BottomSheetDialogFragment {

    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Request code that links the launch in startCrop to the check in onActivityResult.
     */
    private static final int RC_CROP_PHOTO = 223;

    public String imagePath;
    /**
     * Assigned in submitCrop just before startCrop; onActivityResult builds the result File from
     * it.
     */
    public String outputPath;

    public EditText widthEditText;

    public EditText heightEditText;

    public Switch customSizeSwitch;

    /**
     * Its direct children are enabled or disabled together by the custom size switch.
     */
    public LinearLayout radioLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_crop_option, container, false);

        // Runs before the views are bound; the fragment must have arguments, since readArguments
        // calls getString on them directly.
        readArguments();

        bindViews(rootView);

        bindListeners(rootView);
        return rootView;
    }

    public final void readArguments() {
        Bundle arguments = getArguments();
        imagePath = arguments.getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public final void bindListeners(View rootView) {
        rootView.findViewById(R.id.sureTv).setOnClickListener(v -> {
            submitCrop();
        });
        rootView.findViewById(R.id.cancelTv).setOnClickListener(v -> {
            closeDialog();
        });
        // b is the new checked state, which is forwarded to toggleRadioLayout.
        customSizeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            toggleRadioLayout(compoundButton, b);
        });
    }

    public final void bindViews(View rootView) {
        widthEditText = rootView.findViewById(R.id.widthEt);
        heightEditText = rootView.findViewById(R.id.heightEt);
        customSizeSwitch = rootView.findViewById(R.id.switchTb);
        radioLayout = rootView.findViewById(R.id.radioLl);
    }


    public final void closeDialog() {
        dismiss();
    }

    /**
     * 选择/取消自定义裁剪尺寸
     */
    private void toggleRadioLayout(CompoundButton compoundButton, boolean b) {
        // Enables every direct child when the switch is checked and disables them when it is not;
        // setEnabled on a child layout does not reach its own children.
        int childCount = radioLayout.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            View childAt = radioLayout.getChildAt(i);
            childAt.setEnabled(b);

        }
    }

    /**
     * 裁剪
     */
    public final void submitCrop() {
        // With no selected image the click does nothing and shows no message.
        if (imagePath == null) {
            return;
        }
        boolean checked = customSizeSwitch.isChecked();
        if(checked) {
            // 使用自定义尺寸
            String widthStr = widthEditText.getText().toString();
            String heightStr = heightEditText.getText().toString();
            int width;
            int height;
            try {
                // Integer.valueOf throws on empty text, non-digits or values beyond int range; if
                // either field fails, both sizes become 0.
                width = Integer.valueOf(widthStr);
                height = Integer.valueOf(heightStr);
            } catch (NumberFormatException e) {
                // 输入为空或不是数字时按无效尺寸处理
                width = 0;
                height = 0;
            }
            // Only two positive sizes proceed, so "120" and "80" launch the crop, while "0" or
            // "-5" only show a toast.
            if(width > 0 && height > 0) {
                // The authority is the package name plus a suffix; getUriForFile throws
                // IllegalArgumentException if the file is outside the provider's configured paths.
                Uri outputUri = FileProvider.getUriForFile(APP.context, APP.context.getPackageName() + StringDecoder.decode(new byte[]{}, new byte[]{}), new File(imagePath));
                String outputPath=  PathManager.newAudioPath();
                this.outputPath = outputPath;
                startCrop(outputUri, width, height, outputPath);
            } else {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }


        } else {
            // 使用系统裁剪工具
            Uri outputUri = FileProvider.getUriForFile(APP.context, APP.context.getPackageName() + StringDecoder.decode(new byte[]{}, new byte[]{}), new File(imagePath));
            String outputPath=  PathManager.newAudioPath();
            this.outputPath = outputPath;
            // Passing zeros makes startCrop leave out the output size extras.
            startCrop(outputUri, 0, 0, outputPath);
        }

    }


    /**
     * 图片裁剪
     */
    public void startCrop(Uri imgUrl, int outputX, int outputY, String outputPath) {
        Intent wrapperIntent = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // These flags grant the receiving crop activity read and write access to the content URI.
        wrapperIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        wrapperIntent.setDataAndType(imgUrl, StringDecoder.decode(new byte[]{}, new byte[]{}));
        wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));

        // 设置宽高比例
        if (outputX > 0 && outputY > 0) {
            wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), outputX);
            wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), outputY);
            // For one manufacturer and a square output, two more integer extras with fixed values
            // are added.
            if (Build.MANUFACTURER.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && (outputX == outputY)) {
                wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 9998);
                wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), 9999);
            }
        }

        // The destination is a plain file URI for outputPath, unlike the content URI used for the
        // input.
        Uri output = Uri.fromFile(new File(outputPath));
        wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), output);
        // The output format is passed as the enum's string form, "JPEG".
        wrapperIntent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), Bitmap.CompressFormat.JPEG.toString());
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(wrapperIntent, RC_CROP_PHOTO);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored. On cancel, or when no output file exists, the sheet
        // stays open with no message.
        if(requestCode == RC_CROP_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                File outputFile = new File(outputPath);
                if (outputFile.exists()) {
                    // 通知系统扫描裁剪后的图片, 相册可以立即看到
                    MediaScannerConnection.scanFile(getActivity(), new String[]{outputPath}, null, null);
                    dismiss();
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                }
            }
        }
    }
}
