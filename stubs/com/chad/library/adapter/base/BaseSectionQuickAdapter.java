/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): BaseSectionQuickAdapter, a
 * BaseQuickAdapter over SectionEntity rows where header rows use their own layout and are
 * filled by convertHead(), the other rows by convert(). Header rows span a whole grid line.
 */
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public abstract class BaseSectionQuickAdapter<T extends SectionEntity, K extends BaseViewHolder>
        extends BaseQuickAdapter<T, K> {

    static final int SECTION_HEADER_VIEW = 0x00000444;

    private final int sectionHeadResId;

    public BaseSectionQuickAdapter(@LayoutRes int layoutResId, @LayoutRes int sectionHeadResId, List<T> data) {
        super(layoutResId, data);
        this.sectionHeadResId = sectionHeadResId;
    }

    protected abstract void convertHead(K helper, T item);

    @Override
    int getDefItemViewType(int dataPosition) {
        return getData().get(dataPosition).isHeader ? SECTION_HEADER_VIEW : super.getDefItemViewType(dataPosition);
    }

    @Override
    int getLayoutResId(int viewType) {
        return viewType == SECTION_HEADER_VIEW ? sectionHeadResId : super.getLayoutResId(viewType);
    }

    @Override
    boolean isFullSpanViewType(int viewType) {
        return viewType == SECTION_HEADER_VIEW || super.isFullSpanViewType(viewType);
    }

    @Override
    void bindItem(K holder, int viewType, T item) {
        if (viewType == SECTION_HEADER_VIEW) {
            convertHead(holder, item);
        } else {
            super.bindItem(holder, viewType, item);
        }
    }
}
