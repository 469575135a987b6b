/*
 * A bottom sheet that edits a ScaleBean passed in through its arguments, along with a file path.
 * onCreateView reads both arguments, fills the inputs from the bean and wires the listeners. The
 * two radio groups write the start direction and the location type into the bean as soon as they
 * change. The OK button checks the ratio and time text, copies the values into the bean and hands
 * it to the host OneActivity. Picking the third location option opens SltPointActivity with
 * request code 203, and onActivityResult stores the returned coordinates on the bean as a Point.
 */
package com.cyrovia.md5.app.videoeditor.one;

import app.core.StringDecoder;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.app.videoeditor.OneActivity;

/**
 * 缩放
 */

public class ScaleBsDg extends BottomSheetDialogFragment {


    public View rootView;
    public OneActivity oneActivity;
    /**
     * 比例
     */
    public EditText ratioEditText;
    /**
     * 时间
     */
    public EditText unitTimeEditText;
    /**
     * 间隔时间
     */
    public EditText intervalEditText;
    /**
     * 大小开始
     */
    public RadioGroup radioGroup;

    public RadioGroup locationGroup;
    /**
     * 是否循环缩放
     */
    public CheckBox loopCheckBox;

    /**
     * Set in onCreateView and changed in place by the listeners and onActivityResult, so choices
     * made before Cancel stay written on this object.
     */
    public ScaleBean scaleBean;
    /**
     * Only passed on to SltPointActivity so the picker can show the same file.
     */
    public String filePath;

    /**
     * Values go into the arguments Bundle, not fields, because Android keeps fragment arguments
     * when it recreates the fragment with its no-argument constructor.
     */
    public static ScaleBsDg newInstance(ScaleBean scaleBean, String filePath) {
        Bundle args = new Bundle();
        args.putSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}), scaleBean);
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
        ScaleBsDg ruleBsDg = new ScaleBsDg();
        ruleBsDg.setArguments(args);
        return ruleBsDg;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}) + requestCode
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + resultCode
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + data
                + StringDecoder.decode(new byte[]{}, new byte[]{}));
        // A cancelled or failed picker result is ignored, so the bean keeps its previous point.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 203:
                    String xStr = data.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String yStr = data.getStringExtra(StringDecoder.decode(new byte[]{}, new byte[]{}));

                    Point point = new Point();
                    try {
                        // Integer.valueOf throws on empty or non-numeric text such as an empty
                        // string; the message is toasted and the point is left unchanged.
                        point.set(Integer.valueOf(xStr), Integer.valueOf(yStr));
                    } catch (NumberFormatException e) {
                        ToastUtils.showShort(e.getMessage());
                        return;
                    }
                    scaleBean.setPoint(point);
                    break;
                default:
                    break;
            }

        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_one_scale, container, false);
        if (getActivity() instanceof OneActivity) {
            oneActivity = (OneActivity) getActivity();
        }
        // Both values are read from getArguments(), so the fragment must be built through
        // newInstance.
        scaleBean = (ScaleBean) getArguments().getSerializable(StringDecoder.decode(new byte[]{}, new byte[]{}));
        filePath = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

        ratioEditText = (EditText) rootView.findViewById(R.id.radioEt);
        unitTimeEditText = (EditText) rootView.findViewById(R.id.unitTimeEt);
        intervalEditText = (EditText) rootView.findViewById(R.id.intervalEt);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        locationGroup = (RadioGroup) rootView.findViewById(R.id.locationRg);
        loopCheckBox = (CheckBox) rootView.findViewById(R.id.loopCb);
        // Appending an empty string turns the float into text, for example 1.5f becomes "1.5". The
        // cursor is then moved to the end of that text.
        ratioEditText.setText(scaleBean.getScaleRatio() + "");
        ratioEditText.setSelection(ratioEditText.getText().length());
        // Location types map 1 to random centre and 2 to centre; any other value selects the
        // free-pick button.
        int locationType = scaleBean.getLocationType();
        if (locationType == 1) {
            locationGroup.check(R.id.randomCenterRb);
        } else if (locationType == 2) {
            locationGroup.check(R.id.centerRb);
        } else {
            locationGroup.check(R.id.sltRb);
        }
        // Listeners are attached only after the location group is checked above, so restoring type
        // 3 does not relaunch the point picker.
        initListener();

        initData();
        return rootView;
    }

    public final void initData() {
        // The start listener is already attached at this point, so check() here can fire
        // onStartWithChanged. That writes 1 back for daRb and 2 otherwise, so a stored value other
        // than 1 may become 2.
        if (scaleBean.getStartWith() == 1) {
            radioGroup.check(R.id.daRb);
        } else {
            radioGroup.check(R.id.xiaoRb);
        }
        unitTimeEditText.setText(scaleBean.getScaleTime() + "");
        intervalEditText.setText(scaleBean.getIntervalTime() + "");
    }


    public final void initListener() {
        radioGroup.setOnCheckedChangeListener(this::onStartWithChanged);
        locationGroup.setOnCheckedChangeListener(this::onLocationChanged);
        // The ratio must lie in (1, 2]: 1.0 is rejected, while 1.5 and 2 are accepted. The unit
        // time must be at least 1. The interval only has to parse as an integer.
        rootView.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            String radioStr = ratioEditText.getText().toString();
            String unitTimeStr = unitTimeEditText.getText().toString();
            String intervalTimeStr = intervalEditText.getText().toString();
            try {
                Float ratio = Float.valueOf(radioStr);
                if (ratio <= 1 || ratio > 2) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }
                Integer unitTime = Integer.valueOf(unitTimeStr);
                if (unitTime < 1) {
                    ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    return;
                }
                scaleBean.setScaleRatio(ratio);
                scaleBean.setScaleTime(unitTime);
                // If the interval text fails to parse here, ratio and time have already been
                // written to the bean before the toast and return.
                scaleBean.setIntervalTime(Integer.valueOf(intervalTimeStr));
            } catch (NumberFormatException e) {
                ToastUtils.showShort(e.getMessage());
                return;
            }
            scaleBean.setLoop(loopCheckBox.isChecked());
            // The start direction is read again from the visible selection, so the bean matches
            // the screen even if the listener did not fire.
            int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
            if (checkedRadioButtonId == R.id.daRb) {
                scaleBean.setStartWith(1);
            } else {
                scaleBean.setStartWith(2);
            }
            oneActivity.setScaleBean(scaleBean);
            dismiss();
        });
        rootView.findViewById(R.id.bt_cancel).setOnClickListener(v -> dismiss());
    }


    /**
     * 缩放起点选择
     */
    private void onStartWithChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.daRb) {
            scaleBean.setStartWith(1);
        } else {
            scaleBean.setStartWith(2);
        }
    }

    /**
     * Mirrors the location mapping in onCreateView: 1 is random centre, 2 is centre, and any other
     * button is 3.
     */
    private void onLocationChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.randomCenterRb) {
            scaleBean.setLocationType(1);
        } else if (checkedId == R.id.centerRb) {
            scaleBean.setLocationType(2);
        } else {
            scaleBean.setLocationType(3);
            // 自由选择
            Intent intent = new Intent(getActivity(), SltPointActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), filePath);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The request is started from the fragment, so the result returns to this fragment's
            // onActivityResult, where case 203 handles it.
            startActivityForResult(intent, 203);
        }
    }




}
