/*
 * Binds StyleEntity items to list rows, drawing each name with the entity's own styling through
 * TextStyleApplier.
 */
package com.cyrovia.md5.adapter;

import app.lib.core.util.text.TextStyleApplier;

import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.record.StyleEntity;

import java.util.List;

public class AddTextAdapter extends BaseQuickAdapter<StyleEntity, BaseViewHolder> {

    public AddTextAdapter(int layoutResId, @Nullable List<StyleEntity> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, StyleEntity item) {
        Button downBtn = helper.getView(R.id.downBtn);
        TextView nameTv = helper.getView(R.id.nameTv);
        TextStyleApplier.apply(nameTv, item);
        // Registering the delete and set buttons as child clicks sends their taps to the adapter's
        // item-child click listener, where the owning screen decides what they do.
        helper.addOnClickListener(R.id.delBtn).addOnClickListener(R.id.setBtn);
    }
}
