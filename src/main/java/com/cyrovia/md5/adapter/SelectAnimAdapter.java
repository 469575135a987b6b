/*
 * Shows a list of names with a check box, where only the row at selectedPosition is checked; the
 * default of 0 checks the first row.
 */
package com.cyrovia.md5.adapter;

import android.widget.CheckBox;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class SelectAnimAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public int selectedPosition = 0;

    public SelectAnimAdapter(@Nullable List<String> data) {
        super(R.layout.item_select_anim, data);
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.nameTv, item);
        CheckBox checkBox = helper.getView(R.id.checkbox);
        // Both branches set the box, so a recycled row never keeps a stale check.
        if (helper.getAdapterPosition() == selectedPosition) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    /**
     * Rebinds every row so the old row unchecks and the new one checks. Assigning the public field
     * directly skips this refresh.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
