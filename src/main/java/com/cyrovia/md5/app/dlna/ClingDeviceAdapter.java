/*
 * Binds each DeviceItem in the list given to the constructor to a row of item_common_layout. The
 * row shows the device's friendly name and, for remote identities only, the host of the descriptor
 * URL. It also shows a checkbox that is visible only for the device that DeviceManager holds as
 * selected.
 */
package com.cyrovia.md5.app.dlna;

import app.dlna.core.entity.DeviceItem;
import app.dlna.core.manager.DeviceManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.cyrovia.md0.R;

import java.util.List;

import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;

public class ClingDeviceAdapter extends BaseQuickAdapter<DeviceItem, BaseViewHolder> {

    public ClingDeviceAdapter(List<DeviceItem> data) {
        super(R.layout.item_common_layout,data);
    }

    /**
     * Compares Cling device identities rather than DeviceItem objects, so a different wrapper for
     * the same device still counts as selected.
     */
    public final boolean isCurrentDevice(DeviceItem deviceItem){
        return deviceItem.getDevice().getIdentity().equals(DeviceManager.getInstance().getSelectedDevice().getDevice().getIdentity());
    }

    @Override
    public void convert(BaseViewHolder forView, DeviceItem data) {
        // A failure while reading the descriptor URL is only printed; the checkbox and friendly
        // name below are still bound. Identities that are not remote skip the host text entirely.
        try {
            DeviceIdentity identity = data.getDevice().getIdentity();
            if (identity instanceof RemoteDeviceIdentity) {
                forView.setText(R.id.ipTv,
                        ((RemoteDeviceIdentity) identity).getDescriptorURL().getHost());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(isCurrentDevice(data)){
            forView.setVisible(R.id.checkbox,true);
        }else {
            forView.setVisible(R.id.checkbox,false);
        }
        forView.setText(R.id.text_name, data.getDevice().getDetails().getFriendlyName());
    }
}
