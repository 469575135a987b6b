/*
 * Top half of the casting screen, with four cards that send an image, audio, a video or a typed
 * link. Each click first checks that DeviceManager has a selected device and shows a toast and
 * stops if it does not. Images and video are picked with Matisse, audio through AudioListActivity,
 * and links through a dialog. Every path stores media in PlayerManager and then starts
 * MediaPlayActivity: an Item after onActivityResult, or a MediaInfo for a link. Three static
 * helpers read names from the app's own package through APP.context.
 */
package com.cyrovia.md5.app.dlna;

import app.core.StringDecoder;
import app.prompt.BasePresenter;
import app.util.ToastUtils;
import app.dlna.core.entity.MediaInfo;
import app.dlna.core.factory.ItemFactory;
import app.dlna.core.manager.DeviceManager;
import app.dlna.core.manager.PlayerManager;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.engine.impl.GlideEngine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.base.BaseFragment;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.AudioListActivity;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.item.Item;

public class DLNAFragment extends BaseFragment{

    private static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    /**
     * Request codes that onActivityResult uses to tell the three pickers apart, so their values
     * must stay distinct.
     */
    private int SELECT_IMAGE=100;
    private int SELECT_Audio=200;
    private int SELECT_Video=300;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dlna_top;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        mRootView.findViewById(R.id.textCv).setOnClickListener(v->{
            if(DeviceManager.getInstance().getSelectedDevice() == null){
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            Bundle bundle=new Bundle();
            // Passes the select_audio string in the bundle and starts AudioListActivity for
            // SELECT_Audio. The chosen track is read back from a static field, not from the result
            // intent.
            bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}),getString(R.string.select_audio));
            startActivityForResult(AudioListActivity.class,bundle,SELECT_Audio);
        });
        mRootView.findViewById(R.id.picCv).setOnClickListener(v->{
            if(DeviceManager.getInstance().getSelectedDevice() == null){
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            selectFile(v);
        });
        mRootView.findViewById(R.id.videoCv).setOnClickListener(v->{
            if(DeviceManager.getInstance().getSelectedDevice() == null){
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            // The video picker allows a single video and no camera capture.
            Matisse.from(this)
                    .choose(MimeType.ofVideo(),false)
                    .countable(true)
                    .capture(false)
                    .maxSelectable(1)
                    .restrictOrientation(1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .forResult(SELECT_Video);
        });
        mRootView.findViewById(R.id.linkCv).setOnClickListener(v->{
            if(DeviceManager.getInstance().getSelectedDevice() == null){
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
                return;
            }
            showHttpInput(v);
        });
    }

    private void selectFile(View v) {
        // The picker allows up to 999 images plus camera capture, but onActivityResult hands only
        // the first created Item to PlayerManager.
        Matisse.from(this)
                .choose(MimeType.ofImage(),false)
                .countable(true)
                .capture(true)
                .maxSelectable(999)
                .restrictOrientation(1)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(SELECT_IMAGE);
    }

    private void showHttpInput(View v){
        // Inflated with a null root because the dialog hosts the view. The OK lambda keeps the
        // editText reference and reads it when the button is pressed.
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.layout_http_input,null);
        EditText editText=(EditText)view.findViewById(R.id.et);
        new AlertDialog.Builder(getActivity())
                .setTitle(StringDecoder.decode(new byte[]{},
                        new byte[]{}))
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String url = editText.getText().toString().trim();
                    // String.matches must match the whole trimmed text against the decoded
                    // pattern. Empty input or a partial match goes to the toast branch, and
                    // nothing is played.
                    if(!TextUtils.isEmpty(url)&& url.matches(StringDecoder.decode(new byte[]{},
                            new byte[]{}))){
                        String name =getResources().getString(R.string.app_name);
                        // Only the URL changes from link to link. The app name fills two fields,
                        // and the numeric and empty-string arguments are fixed.
                        MediaInfo mediaItem=new MediaInfo(name,StringDecoder.decode(new byte[]{},
                                new byte[]{}),name,107362668L,"","",url);
                        // Links go through setMediaInfo, whereas picked files go through setItem
                        // in onActivityResult.
                        PlayerManager.getInstance().setMediaInfo(mediaItem);
                        MediaPlayActivity.startSelf(getActivity());
                    }else{
                        ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                                new byte[]{}));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Debug log of the request code, result code and intent, interleaved with decoded
        // separators.
        Log.d(TAG,StringDecoder.decode(new byte[]{},
                new byte[]{})+requestCode+StringDecoder.decode(new byte[]{},
                new byte[]{})+resultCode+StringDecoder.decode(new byte[]{},
                new byte[]{})+data+StringDecoder.decode(new byte[]{},
                new byte[]{}));
        // Any exception in the branches is printed and swallowed. If it is thrown before
        // startSelf, no playback screen opens.
        try {
            // Each branch also needs RESULT_OK, so a cancelled picker matches no branch and
            // nothing happens.
            if (requestCode == SELECT_IMAGE&&resultCode== Activity.RESULT_OK) {
                List<String> path = Matisse.obtainPathResult(data);
                if(path.size()>0){
                    // ItemFactory turns the picked paths into Cling Items, and only index 0 is
                    // queued. If the factory returns null, MediaPlayActivity still starts with
                    // whatever item PlayerManager held before.
                    ItemFactory itemFactory = new ItemFactory(getActivity());
                    ArrayList<Item> list = itemFactory.createImageItems(path);
                    if (list != null) {
                        PlayerManager.getInstance().setItem(list.get(0));
                    }
                    MediaPlayActivity.startSelf(getActivity());
                }
            }else if(requestCode == SELECT_Audio&&resultCode== Activity.RESULT_OK){
                // If AudioListActivity left selectItem null, the player still opens with
                // PlayerManager's previous item.
                if(AudioListActivity.selectItem!=null){
                    PlayerManager.getInstance().setItem(AudioListActivity.selectItem);
                }
                MediaPlayActivity.startSelf(getActivity());
            }else if(requestCode == SELECT_Video&&resultCode== Activity.RESULT_OK){
                List<String> path2 = Matisse.obtainPathResult(data);
                if(path2.size()>0){
                    ItemFactory itemFactory = new ItemFactory(getActivity());
                    ArrayList<Item> list2 = itemFactory.createVideoItems(path2);
                    if (list2 != null) {
                        PlayerManager.getInstance().setItem(list2.get(0));
                    }
                    MediaPlayActivity.startSelf(getActivity());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean useEventBus() {
        return false;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    public static String getAllActivity(){
        StringBuilder builder=new StringBuilder();
        try {
            // GET_ACTIVITIES fills packageInfo.activities. Each class name is followed by a
            // decoded separator. If NameNotFoundException is thrown, it is printed and the empty
            // builder is returned.
            PackageInfo packageInfo = APP.context.getPackageManager().getPackageInfo(APP.context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            for(ActivityInfo in:activities){
                builder.append(in.name);
                builder.append(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String getAllProvider(){
        StringBuilder builder=new StringBuilder();
        try {
            // Same pattern as getAllActivity, but uses GET_PROVIDERS and lists content-provider
            // class names.
            PackageInfo packageInfo = APP.context.getPackageManager().getPackageInfo(APP.context.getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = packageInfo.providers;
            for(ProviderInfo in:providers){
                builder.append(in.name);
                builder.append(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String getAppName(){
        String appName="";

        try {
            PackageManager packageManager = APP.context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(APP.context.getPackageName(), PackageManager.GET_META_DATA);
            // loadLabel's CharSequence is appended to the empty string, so the method returns ""
            // when the package lookup fails.
            appName+=applicationInfo.loadLabel(APP.context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }
}
