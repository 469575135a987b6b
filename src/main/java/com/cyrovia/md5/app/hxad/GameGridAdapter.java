package com.cyrovia.md5.app.hxad;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

public class GameGridAdapter extends BaseSectionQuickAdapter<HxGameSection, BaseViewHolder> {

    public GameGridAdapter(List<HxGameSection> data) {
        super(R.layout.item_hxgame_header,R.layout.item_hxgame_header,data);
    }

    @Override
    public void s0(BaseViewHolder helper, HxGameSection item) {
        helper.n(R.id.typeNameTv, item.header);
    }

    @Override
    public void r(BaseViewHolder helper, HxGameSection item) {

    }
}
