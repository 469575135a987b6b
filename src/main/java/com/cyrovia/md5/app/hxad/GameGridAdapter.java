/*
 * A sectioned list adapter over HxGameSection items that fills in only header rows, writing each
 * header string into typeNameTv.
 */
package com.cyrovia.md5.app.hxad;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class GameGridAdapter extends BaseSectionQuickAdapter<HxGameSection, BaseViewHolder> {

    public GameGridAdapter(List<HxGameSection> data) {
        // The item layout and the header layout are both item_hxgame_header, so data rows and
        // headers inflate the same view.
        super(R.layout.item_hxgame_header,R.layout.item_hxgame_header,data);
    }

    @Override
    public void convertHead(BaseViewHolder helper, HxGameSection item) {
        helper.setText(R.id.typeNameTv, item.header);
    }

    /**
     * Left empty, so non-header rows show the layout without data.
     */
    @Override
    public void convert(BaseViewHolder helper, HxGameSection item) {

    }
}
