/*
 * Binds each installed-app entry to a list row showing its label, icon and package name. It picks
 * the row button's icon by checking whether the package is in a saved selection list. That list is
 * read from SettingsStore once, in the constructor, and getSelectedEntities returns that same list
 * object. A caller that edits it and then refreshes a row therefore sees the new icon.
 */
package com.cyrovia.md5.app.vcache;

import app.core.StringDecoder;
import app.util2.SettingsStore;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;
import com.cyrovia.md5.model.dao.entity.SimpleEntity;

import java.util.ArrayList;
import java.util.List;

public class AppInfoAdapter extends BaseQuickAdapter<ApplicationInfo, BaseViewHolder> {
    public List<Integer> selectedPositions = new ArrayList<>();
    public final List<SimpleEntity> selectedEntities;

    public AppInfoAdapter(@Nullable List<ApplicationInfo> data) {
        super(R.layout.item_app_list, data);
        selectedEntities = new SettingsStore().getEntityList();
    }


    @Override
    public void convert(BaseViewHolder helper, ApplicationInfo item) {
        ImageView iconIv = helper.getView(R.id.icon);
        TextView nameTv = helper.getView(R.id.nameTv);
        TextView tagTv = helper.getView(R.id.tagTv);
        ImageView downBtn = helper.getView(R.id.downBtn);

        // Registers the button as a child-click target, so the adapter's item-child click listener
        // fires for it and not for a whole-row click.
        helper.addOnClickListener(R.id.downBtn);

        try {
            String name = item.loadLabel(mContext.getPackageManager()).toString();
            String pkg = item.packageName;


            // 检查当前应用是否已添加
            boolean isAdded = false;
            // Matching is by exact package name against each entity's link, and the first hit ends
            // the search.
            for (SimpleEntity e : selectedEntities) {
                if (e.getLink().equals(pkg)) {
                    isAdded = true;
                    break;
                }
            }

            // 根据添加状态设置按钮图标
            if (isAdded) {
                downBtn.setImageResource(R.drawable.ic_remove);
            } else {
                downBtn.setImageResource(R.drawable.ic_add);
            }

            Drawable drawable = item.loadIcon(mContext.getPackageManager());

            nameTv.setText(name);
            tagTv.setText(StringDecoder.decode(new byte[]{}, new byte[]{}) + pkg);
            iconIv.setImageDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取已选择应用列表
    public List<SimpleEntity> getSelectedEntities() {
        return selectedEntities;
    }

}
