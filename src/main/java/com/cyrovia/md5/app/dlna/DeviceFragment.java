/*
 * Lists DLNA renderers found on the network and keeps exactly one selected when any exist.
 * initData passes DeviceManager's device list to ClingDeviceAdapter and keeps it in devices. A
 * swipe or a RefreshEvent starts discovery through PlayerManager.searchDevices, along with a short
 * timer that stops the spinner. Each DeviceListChangedEvent redraws the rows and reruns
 * selectCurrentDevice. That method settles the selection, may stop the spinner, and cancels any
 * pending timer.
 */
package com.cyrovia.md5.app.dlna;

import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.rx.lifecycle.RxLifecycleUtils;
import app.util.DisplayUtil;
import app.util.NetworkUtils;
import app.util.ToastUtils;
import app.dlna.core.entity.DeviceItem;
import app.dlna.core.event.DeviceListChangedEvent;
import app.dlna.core.event.RefreshEvent;
import app.dlna.core.manager.DeviceManager;
import app.dlna.core.manager.PlayerManager;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.util.LinearItemDecoration;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends BaseFragment {

    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});
    public RecyclerView recyclerView;
    public ClingDeviceAdapter adapter;
    public List<DeviceItem> devices;

    public SwipeRefreshLayout refreshLayout;

    /**
     * Holds only the latest discovery timer, stored by doOnSubscribe in startDiscovery, so that
     * selectCurrentDevice can cancel it.
     */
    public Disposable disposable;

    @Override
    public boolean useEventBus() {
        return true;
    }

    private void onRefresh() {
        startDiscovery();
    }

    private void setDisposable(Disposable disposable) throws Exception {
        this.disposable = disposable;
    }

    /**
     * Timer callback. The null check covers a call made before initView has found the layout.
     */
    private void onRefreshDone(Long aLong) throws Exception {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dlna_devices;
    }

    @Override
    public void initView() {
        recyclerView = mRootView.findViewById(R.id.localRv);
        refreshLayout = mRootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The spinner starts on. It is turned off by selectCurrentDevice, when there are items or
        // no Wi-Fi, or by the discovery timer.
        refreshLayout.setRefreshing(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL,false));

        // The divider offset is 8 dp converted to pixels, and a divider is also drawn after the
        // last row.
        LinearItemDecoration decoration = new LinearItemDecoration.Builder(APP.context)
                .setOffset(DisplayUtil.dpToPx(APP.context, 8f) * 1.0f)
                .setSize(1f)
                .setColor(Color.LTGRAY)
                .setIncludeLastDivider(true)
                .build();
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void initData() {
        devices = DeviceManager.getInstance().getDevices();
        adapter = new ClingDeviceAdapter(devices);
        adapter.setOnItemClickListener(this::onDeviceClick);
        recyclerView.setAdapter(adapter);

        // Runs once the adapter is bound, so a selection is settled from the devices already
        // known, without waiting for a list-changed event.
        selectCurrentDevice();
    }

    @Override
    public void initListener() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    /**
     * i is the clicked adapter position, and the null check covers a position with no item.
     */
    private void onDeviceClick(BaseQuickAdapter quickAdapter, View view, int i) {
        DeviceItem deviceItem = adapter.getItem(i);
        if(deviceItem == null){
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return;
        }
        DeviceManager.getInstance().setSelectedDevice(deviceItem);
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{})
                + deviceItem.getDevice().getDetails().getFriendlyName());
        // A full redraw is needed because two rows change, the old and the new checkbox, and the
        // old position is not tracked here.
        adapter.notifyDataSetChanged();  //改变前选择的item
    }

    /**
     * With no selection, the first device is chosen. Otherwise the loop looks for the selected
     * identity in devices, and index stays 0 when it is absent. Example: with devices [A, B] and B
     * selected, index becomes 1. If the selected device C is gone, A becomes selected. With an
     * empty list, the selection is left as it was.
     */
    public final void selectCurrentDevice() {
        DeviceItem deviceItem = DeviceManager.getInstance().getSelectedDevice();
        if (deviceItem == null) {
            if (devices.size() > 0) {
                DeviceManager.getInstance().setSelectedDevice(devices.get(0));
                adapter.notifyItemChanged(0);
            }
        } else {
            int index = 0;
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    DeviceItem d = devices.get(i);
                    if (d.getDevice().getIdentity().equals(deviceItem.getDevice().getIdentity())) {
                        index = i;
                        break;
                    }
                }
                // Re-stores the selection as the list's own DeviceItem instance, so later lookups
                // use the current entry.
                DeviceManager.getInstance().setSelectedDevice(devices.get(index));
                adapter.notifyItemChanged(index);
            }
        }

        // The spinner keeps running only while the list is empty and Wi-Fi is available.
        if (adapter.getItemCount() > 0 || !NetworkUtils.isWifiAvailable(APP.context)) {
            refreshLayout.setRefreshing(false);
        }

        // Cancel the pending refresh timer
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void showMsg(String message, String messageTag) {

    }

    public final void startDiscovery() {
        PlayerManager.getInstance().searchDevices();
        // The timer emits once after 20 ms. doOnSubscribe stores its Disposable before it can
        // fire, so a list-changed event can cancel it.
        Observable.timer(20L, TimeUnit.MILLISECONDS)
                .compose(RxLifecycleUtils.<Long>bindAutoLifecycle(this))
                .doOnSubscribe(this::setDisposable)
                .subscribe(this::onRefreshDone);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(DeviceListChangedEvent event) {
        // Redraws all rows first. selectCurrentDevice then notifies the chosen row again after it
        // updates the selection.
        adapter.notifyDataSetChanged();
        selectCurrentDevice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only warns when Wi-Fi is not available; discovery is not started here.
        if (!NetworkUtils.isWifiAvailable(APP.context)) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(RefreshEvent event) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        startDiscovery();
    }
}
