/*
 * Builds and drives a two-column home grid of tools, where each entry in the shared static
 * itemList is either a plain item name or the text of a JSON object from config. initView fills
 * the list with built-in names, lets the JSON stored in shared preferences remove names and append
 * JSON entries, then wires the RecyclerView, adapter and banner. refreshAd rebuilds the list the
 * same way from an AdConfigEvent and pushes only the differences to the adapter through DiffUtil.
 * A click either follows a JSON entry's url or matches the item name to a screen. Non-JSON taps
 * first require a runtime permission to be granted.
 */
package com.cyrovia.md5.app.home.ui.home;

import app.prompt.BasePresenter;
import app.util.IntentUtils;
import app.core.FileHelper;
import app.core.StringDecoder;
import app.main.core.ad.event.AdConfigEvent;
import app.screen.ScreenRecorder;
import app.util.ToastUtils;
import app.util2.SettingsStore;
import app.util.DisplayUtil;
import app.util2.SignatureChecker;
import com.tbruyelle.rxpermissions2.RxPermissions;
import app.banner.AdLoader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pellarex.baselib.base.BaseFragment;
import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.adapter.HomeGridAdapter;
import com.cyrovia.md5.app.FrameActivity;
import com.cyrovia.md5.app.ParseVideoActivity;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;
import com.cyrovia.md5.app.buyvip.InviteActivity;
import com.cyrovia.md5.app.m3u8.M3U8Activity;
import com.cyrovia.md5.app.md5.Md5Activity;
import com.cyrovia.md5.app.parse.shortvideo.ParseShortVideoActivity;
import com.cyrovia.md5.app.vcache.AppListActivity;
import com.cyrovia.md5.app.videoeditor.EditorEnterActivity;
import com.cyrovia.md5.app.videoeditor.OneActivity;
import com.cyrovia.md5.model.AliNative;
import com.cyrovia.md5.record.EnterRecordActivity;
import com.cyrovia.md5.util.GridSpacingItemDecoration;
import com.cyrovia.md5.util.HomeDiffCallback;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    /**
     * Used as the tag for the log line written in refreshAd.
     */
    public static final String LOG_TAG = StringDecoder.decode(
        new byte[]{},
        new byte[]{}
    );

    /**
     * Static, so one list is shared by every instance of this fragment and outlives any single
     * view. buildDefaultItems, loadItemsFromPrefs and refreshAd all rewrite it in place, and
     * handleItemClick reads it by adapter position.
     */
    public static List<String> itemList = new LinkedList<>();
    public RecyclerView recyclerView;
    public HomeGridAdapter gridAdapter;

    @Override
    public int getLayoutId() {
        // The layout id comes from AliNative.getLayout, keyed by a decoded string, rather than
        // from a fixed R.layout constant.
        return new AliNative().getLayout(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
    }

    @Override
    public void initData() {
        // Only calls FileHelper.fetchAndDispatchConfig and ignores any result.
        new FileHelper().fetchAndDispatchConfig();
    }

    @Override
    public void initListener() {
        // Relies on initView having already created gridAdapter, because a null adapter here would
        // throw a NullPointerException.
        gridAdapter.setOnItemClickListener(
            (adapter, view, position) -> handleItemClick(adapter, view, position)
        );
    }

    @Override
    public void initView() {
        // A non-null recyclerView means the grid was already set up, so the method returns without
        // rebuilding the list or adding a second adapter and banner.
        if(recyclerView != null) {
            return;
        }

        // Order matters: buildDefaultItems clears the list first, so loadItemsFromPrefs must run
        // after it to apply its removals and additions on top of the defaults.
        buildDefaultItems();
        loadItemsFromPrefs();

        recyclerView = mRootView.findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(
            APP.context,
            2
        );
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.invalidateItemDecorations();

        // The decoration is added only when none is present, so running this again on the same
        // view does not stack spacing. The 3 dp gap is converted to pixels for the current
        // display.
        if(recyclerView.getItemDecorationCount() <= 0) {
            recyclerView.addItemDecoration(
                new GridSpacingItemDecoration(
                    2,
                    DisplayUtil.dpToPx(
                        APP.context,
                        3f
                    ),
                    true
                )
            );
        }

        // The adapter is built over itemList itself, so later changes to that list are shown only
        // once the adapter is notified, as refreshAd does through DiffUtil.
        gridAdapter = new HomeGridAdapter(itemList);
        recyclerView.setAdapter(gridAdapter);

        AdLoader adLoader = new AdLoader(getActivity());
        // The banner is placed in the bannerLl container of the root view.
        adLoader.showBannerAd(
            mRootView.findViewById(R.id.bannerLl)
        );
    }

    private void handleItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position comes from the adapter and is used directly as an index into itemList, so
        // the list and the adapter contents have to stay in step.
        String selectedItem = itemList.get(position);

        // Items of type 1 are JSON entries from the remote config
        if(gridAdapter.getItemViewType(position) == 1) {
            try {
                // A JSON entry is handled wholly inside this branch. Malformed JSON or an intent
                // that no activity can handle is caught below and only printed, and the return
                // that follows keeps JSON entries out of the name checks.
                JSONObject json = new JSONObject(selectedItem);
                String url = json.optString(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    ), ""
                );

                // The url prefix picks one of three actions. The first prefix opens the url
                // through IntentUtils.openUrl. The second launches a fixed package whose name is
                // decoded here rather than taken from the url. Any other non-empty url is sent as
                // the data of an intent with a decoded action, and an empty url does nothing.
                if(url.startsWith(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ))) {
                    IntentUtils.openUrl(url, getActivity());
                } else if(url.startsWith(StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ))) {
                    PackageManager pm = APP.context.getPackageManager();
                    Intent launchIntent = pm.getLaunchIntentForPackage(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    ));

                    // getLaunchIntentForPackage gives null when the package is not installed or
                    // has no launch activity, and in that case the tap is silently ignored.
                    if (launchIntent != null) {
                        IntentUtils.startActivity(getActivity(), view, launchIntent);
                    }
                } else if(!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    ));
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return;
        }

        RxPermissions requester = new RxPermissions(getActivity());

        // Every non-JSON item is gated on one runtime permission. When it is missing, the tap only
        // requests it and returns, so the user has to tap again after granting. A denial shows a
        // short toast.
        if(!requester.isGranted(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        )) {
            requester
                .request(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    )
                )
                .subscribe(granted -> {
                    if(!granted) {
                        ToastUtils.showShort(
                            StringDecoder.decode(
                                new byte[]{},
                                new byte[]{}
                        )
                        );
                    }
                });

            return;
        }

        // Each branch compares selectedItem with one decoded item name. The first match wins, and
        // a name that matches no branch does nothing.
        if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            // Two item names open the same FrameActivity and differ only in the two string extras
            // put into the bundle.
            Bundle bundle = new Bundle();
            bundle.putString(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            bundle.putString(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            startActivity(FrameActivity.class, bundle);
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            Bundle bundle = new Bundle();
            bundle.putString(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            bundle.putString(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            startActivity(FrameActivity.class, bundle);
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            IntentUtils.startActivity(
                getActivity(),
                view,
                EditorEnterActivity.class
            );
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            IntentUtils.startActivity(
                getActivity(),
                view,
                ParseShortVideoActivity.class
            );
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            // This screen is started with a plain Intent and startActivity instead of IntentUtils,
            // because it needs one string extra.
            Intent intent = new Intent(getActivity(), AppListActivity.class);
            intent.putExtra(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            startActivity(intent);
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            IntentUtils.startActivity(
                getActivity(),
                view,
                Md5Activity.class
            );
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            IntentUtils.startActivity(
                getActivity(),
                view,
                ParseVideoActivity.class
            );
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            IntentUtils.startActivity(
                getActivity(),
                view,
                M3U8Activity.class
            );
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            try {
                // A running recording is stopped and saved instead of opening the recorder
                File videoFile = ScreenRecorder.getInstance().stopRecording();

                // The saved file counts only if it exists and holds at least 100 bytes. It is then
                // handed to the media scanner so other apps can see it, a toast is shown, and the
                // method returns. Example: a 50-byte file, a null file or an exception from
                // stopRecording all fall through to open EnterRecordActivity instead.
                if(videoFile != null 
                    && videoFile.exists() 
                    && videoFile.length() >= 100) {
                    MediaScannerConnection.scanFile(
                        APP.context,
                        new String[]{ videoFile.toString() },
                        null,
                        null
                    );
                    ToastUtils.showShort(
                        StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}
                    )
                    );

                    return;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            IntentUtils.startActivity(
                getActivity(),
                view,
                EnterRecordActivity.class
            );
        } else if(StringDecoder.decode(
            new byte[]{},
            new byte[]{}
        ).equals(selectedItem)) {
            startActivity(OneActivity.class);
        }
    }

    /**
     * Delivered on the main thread, which is required because the method changes itemList and
     * notifies gridAdapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshAd(AdConfigEvent event) {
        SignatureChecker.logInfo(
            LOG_TAG,
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            ) + event + StringDecoder.decode(
                new byte[]{99},
                new byte[]{}
            )
        );
        // The stored flag defaults to false when it was never saved, so a config event changes
        // nothing until that preference is set to true.
        boolean asyncFlag = (boolean) SPUtil.get(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            ),
            false
        );

        if(event.config != null && asyncFlag) {
            // A copy is taken before buildDefaultItems clears itemList in place. Without it, the
            // diff would compare the list with itself and the adapter would see no change.
            List<String> beforeDiff = new LinkedList<>(itemList);
            buildDefaultItems();

            JSONArray removeItems = event.config.optJSONArray(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );

            // Removal uses List.remove(Object), which drops only the first equal entry and does
            // nothing for a name that is absent. An element that cannot be read as a string is
            // printed and skipped, and the loop goes on.
            for(int i = 0; removeItems != null && i < removeItems.length(); i++) {
                try {
                    String removeItem = removeItems.getString(i);
                    itemList.remove(removeItem);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            // Config entries are appended only when APP.isHuawei is false or
            // SettingsStore.isFlagSet() is true. This is the same condition under which
            // buildDefaultItems keeps its three optional names.
            if(!APP.isHuawei || SettingsStore.isFlagSet()) {
                String channel = SettingsStore.getConfig(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    )
                );
                JSONArray addItems = event.config.optJSONArray(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    )
                );

                for(int i = 0; addItems != null && i < addItems.length(); i++) {
                    JSONObject addItem = addItems.optJSONObject(i);
                    // Entries are skipped on a matching channel when their value contains the filter text
                    if(addItem != null 
                        && (!channel.equalsIgnoreCase(
                            StringDecoder.decode(
                                new byte[]{},
                                new byte[]{}
                            )
                        ) 
                        || !addItem.optString(
                            StringDecoder.decode(
                                new byte[]{},
                                new byte[]{}
                            ),
                            ""
                        ).contains(
                            StringDecoder.decode(
                                new byte[]{},
                                new byte[]{}
                            )
                        ))) {
                        // The entry is stored as its JSON text, which handleItemClick later parses
                        // again when the adapter reports view type 1 for it.
                        itemList.add(addItem.toString());
                    }
                }
            }

            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new HomeDiffCallback(
                    beforeDiff,
                    itemList
                )
            );
            // The adapter is told only which positions were inserted, removed or changed between
            // the snapshot and the rebuilt list, rather than reloading every item.
            diffResult.dispatchUpdatesTo(gridAdapter);
        }
    }

    /**
     * Applies the last saved home config to the current itemList. An empty stored string leaves
     * the list as it is.
     */
    public final void loadItemsFromPrefs() {
        try {
            String sharedPreferencesName = StringDecoder.decode(
                new byte[]{14, 72, 9, 89, 20, 67, 26},
                new byte[]{}
            );
            SharedPreferences sp = APP.context
                .getSharedPreferences(
                    sharedPreferencesName,
                    Context.MODE_PRIVATE
                );
            String homeConfig = sp.getString(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                ""
            );

            if(!homeConfig.isEmpty()) {
                // The removals and additions live in a nested object. If parsing fails at any
                // step, the outer catch prints the error and itemList keeps whatever changes were
                // already made.
                JSONObject config = new JSONObject(homeConfig);
                JSONObject data = config.optJSONObject(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    )
                );
                JSONArray removeItems = data.optJSONArray(
                    StringDecoder.decode(
                        new byte[]{},
                        new byte[]{}
                    )
                );

                for(int i = 0; removeItems != null && i < removeItems.length(); i++) {
                    try {
                        String removeItem = removeItems.getString(i);
                        itemList.remove(removeItem);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Unlike refreshAd, additions read here are not filtered by channel. Each element
                // is appended as its JSON text under the same APP.isHuawei and SettingsStore gate.
                if(!APP.isHuawei || SettingsStore.isFlagSet()) {
                    JSONArray addItems = data.optJSONArray(
                        StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}
                        )
                    );

                    for(int i = 0; addItems != null && i < addItems.length(); i++) {
                        JSONObject addItem = addItems.optJSONObject(i);
                        itemList.add(addItem.toString());
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears itemList and refills it with eight fixed names plus one more when
     * SettingsStore.isFlagSet() is true. Callers depend on this clear-then-fill order before they
     * apply config changes.
     */
    public final void buildDefaultItems() {
        itemList.clear();
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
        
        if(SettingsStore.isFlagSet()) {
            itemList.add(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
        }

        itemList.add(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );
        itemList.add(
            StringDecoder.decode(
                new byte[]{},
                new byte[]{}
            )
        );

        // When APP.isHuawei is true and the settings flag is not set, three names are taken out
        // again. Because remove(Object) ignores absent names, removing a name that was never added
        // is harmless.
        if(APP.isHuawei && !SettingsStore.isFlagSet()) {
            itemList.remove(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            itemList.remove(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
            itemList.remove(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            );
        }
    }

    @Override
    public boolean useEventBus() {
        // Returning true lets the base class register this fragment for its @Subscribe method,
        // refreshAd.
        return true;
    }

    @Override
    public BasePresenter createPresenter() {
        // No presenter is used, and all the logic stays in this fragment.
        return null;
    }

    @Override
    public void showMsg(String msg, String title) {
    }

    /**
     * Static, so any activity can show this dialog without a HomeFragment instance. The positive
     * button opens BuyVipActivity with one string extra, the negative button only dismisses
     * because its listener is null, and the neutral button opens InviteActivity.
     */
    public static void showVipDialog(Activity activity) {
        new AlertDialog.Builder(activity)
            .setTitle(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
            )
            )
            .setMessage(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                )
            )
            .setPositiveButton(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                (dialog, which) -> {
                    Intent intent = new Intent(activity, BuyVipActivity.class);
                    intent.putExtra(
                        StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}
                        ),
                        StringDecoder.decode(
                            new byte[]{},
                            new byte[]{}
                        )
                    );
                    activity.startActivity(intent);
                })
            .setNegativeButton(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                null
            )
            .setNeutralButton(
                StringDecoder.decode(
                    new byte[]{},
                    new byte[]{}
                ),
                (dialog, which) -> {
                    Intent intent = new Intent(activity, InviteActivity.class);
                    activity.startActivity(intent);
                })
            .show();
    }
}
