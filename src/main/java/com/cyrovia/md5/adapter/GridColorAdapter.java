/*
 * Color picker grid: each item is a color string drawn as an oval background, and the row at
 * selectedPosition gets a check mark on top.
 */
package com.cyrovia.md5.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class GridColorAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * Starts at 0, so the first color shows as selected until setSelectedPosition is called.
     */
    public int selectedPosition;
    public GradientDrawable shapeDrawable;
    public GridColorAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, String item) {
        ImageButton img = helper.getView(R.id.img);
        shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws IllegalArgumentException for an unparseable string, so each item
        // must be a valid color string.
        shapeDrawable.setColor(Color.parseColor(item));
        img.setBackground(shapeDrawable);

        int adapterPosition = helper.getAdapterPosition();
        if (adapterPosition == selectedPosition) {
            img.setImageResource(R.drawable.ic_done_white);
            // Position 1 gets the black check instead of the white one.
            if (helper.getAdapterPosition()==1){
                img.setImageResource(R.drawable.ic_done_black);
            }
        } else {
            img.setImageDrawable(null);
        }
    }

    /**
     * Rebinds the whole grid so the old selection loses its check and the new one gains it.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
