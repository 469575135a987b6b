/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): MultiTypeDelegate, which tells
 * a BaseQuickAdapter the type of each item (getItemType) and the layout of each type
 * (registerItemType).
 */
package com.chad.library.adapter.base.util;

import android.util.SparseIntArray;

import androidx.annotation.LayoutRes;

public abstract class MultiTypeDelegate<T> {

    private final SparseIntArray layouts = new SparseIntArray();

    public MultiTypeDelegate() {
    }

    /** Type of the given item. */
    public abstract int getItemType(T t);

    public MultiTypeDelegate<T> registerItemType(int type, @LayoutRes int layoutResId) {
        layouts.put(type, layoutResId);
        return this;
    }

    /** Layout registered for the type (read by BaseQuickAdapter). */
    public int getLayoutId(int viewType) {
        int layout = layouts.get(viewType, -1);
        if (layout == -1) {
            throw new IllegalArgumentException("no layout registered for item type " + viewType);
        }
        return layout;
    }
}
