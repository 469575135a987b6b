/*
 * Collects video links and ids by paging a JSON API over HTTP, and shows progress in a half-height
 * dialog. startFetch runs fetchVideoList on an RxJava io thread. That loop calls requestJson for
 * each page, appends to the shared urls and ids lists, and emits the running id count. Each
 * emission reaches publishResult on the main thread, which posts both lists on EventBus as a
 * BatchResult. Completion runs onFetchFinished, which reports the total and closes the dialog.
 * Paging stops when a response is empty, holds no items, or gives no next-page cursor.
 */
package com.cyrovia.md5.app.parse.shortvideo.frag;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.ApiClient;
import app.util.DeviceUtil;
import app.util.HttpUtil;
import app.util.ToastUtils;
import app.core.StringDecoder;
import app.shared.core.ui.parse.model.BatchResult;
import app.util2.JsonPrefs;
import app.util2.ScreenUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonObject;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import okhttp3.Headers;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * desc   : 快手批量下载，使用网络请求方式
 */
public class BatchKsFragment2 extends DialogFragment {
    public static final String DEFAULT_TEXT = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Both lists are filled on the io thread and read on the main thread. Each posted event holds
     * these same list objects.
     */
    public List<String> urls = new ArrayList<>();
    public List<String> ids = new ArrayList<>();
    public String baseUrl;
    /**
     * The session value is sent inside a request header.
     */
    public String sessionId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        view.findViewById(R.id.closeIv).setOnClickListener(this::onCloseClick);
        if (getArguments() != null) {
            baseUrl = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            AliNative aliNative = new AliNative();
            // The address is the trimmed AliNative string followed by the argument value.
            baseUrl = aliNative.getStr().trim() + baseUrl;
            sessionId = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
            if (TextUtils.isEmpty(sessionId)) {
                long sessionMdTime = System.currentTimeMillis();
                // The stored config value is used when it is present. Otherwise an MD5 of the
                // current time in ms is used, and it is not written back, so each opening without
                // a stored value gets a new one.
                sessionId = DeviceUtil.md5(sessionMdTime + "");
            }
            startFetch();
        } else {
            // Without arguments nothing is fetched and the dialog closes.
            dismiss();
        }
        return view;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing keeps later emissions from reaching publishResult or onFetchFinished after the
        // dialog is gone.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public final void startFetch() {
        // create runs fetchVideoList for each subscription on Schedulers.io, and doOnSubscribe
        // stores the Disposable for onDestroy. Errors passed to the subscriber are only printed.
        Observable
                .create((ObservableEmitter<String> emitter) -> fetchVideoList(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> setDisposable(d))
                .subscribe(result -> publishResult(result), error -> error.printStackTrace(), () -> onFetchFinished());
    }

    private void fetchVideoList(ObservableEmitter<String> emitter) throws Exception {
        // Holds the next-page cursor: empty for the first request, then replaced from each
        // response.
        String boolNextPage = "";
        try {
            while (true) {
                String body = requestJson(baseUrl, boolNextPage.toString());
                if (TextUtils.isEmpty(body)) {
                    emitter.onComplete();
                    break;
                }
                JSONObject rootObject = new JSONObject(body);
                JSONArray array = rootObject.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // The cursor is read before the emptiness check, and optString turns a missing key
                // into an empty string, which ends the loop after this page.
                boolNextPage = rootObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (array == null || array.length() == 0) {
                    emitter.onComplete();
                    break;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.has(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                        // Only items that have the decoded key contribute. The video URL is a
                        // decoded field of the first element of that nested array.
                        String videoUrl = object.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{})).getJSONObject(0).optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        urls.add(videoUrl);
                        String photoId = object.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                        // Keeps the text after the last decoded separator. With no separator,
                        // lastIndexOf gives -1, so the whole value is kept.
                        photoId = photoId.substring(photoId.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
                        if (photoId != null) {
                            ids.add(photoId);
                        }
                    }
                }
                // Emits the cumulative id count for each page as a string, and subscribers read
                // the lists themselves.
                emitter.onNext(ids.size() + "");
                if (TextUtils.isEmpty(boolNextPage)) {
                    emitter.onComplete();
                    break;
                }
                // 每页请求之间暂停500ms
                Thread.sleep(500);
            }
        } catch (Throwable e) {
            // Any failure here, JSON errors included, is printed and swallowed, so neither
            // onComplete nor onError reaches the subscriber and onFetchFinished does not run.
            e.printStackTrace();
        }
    }

    private void setDisposable(Disposable d) throws Exception {
        this.disposable = d;
    }

    public Disposable disposable;

    /**
     * The count string passed in is not used, and the toast shows urls.size() instead.
     */
    private void publishResult(String result) throws Exception {
        BatchResult event = new BatchResult();
        event.imageUrls = urls;
        event.contentUrls = ids;
        EventBus.getDefault().post(event);
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}) + urls.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Runs only when the emitter completes: it shows the total and closes the dialog.
     */
    private void onFetchFinished() throws Exception {
        ToastUtils.showShort(urls.size() + StringDecoder.decode(new byte[]{}, new byte[]{}));
        dismiss();
    }


    /**
     * Resolves the redirect of uUrl on every call, takes uid from it, and posts a JSON body with a
     * page size of 30 and the cursor. Any exception returns an empty string, which ends paging.
     */
    public final String requestJson(String uUrl, String nextPageFlag) {
        try {
            String moreUrl = HttpUtil.redirectLocation(uUrl, ApiClient.baseUrl);
            // Keeps the text before the first decoded marker. If the marker is missing, indexOf
            // gives -1, substring throws, and the method returns an empty string.
            String subMoreUrl = moreUrl.substring(0, moreUrl.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})));
            String uid = subMoreUrl.substring(subMoreUrl.lastIndexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) + 1);
            JsonObject root = new JsonObject();
            root.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), uid);
            root.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), 30);
            root.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), nextPageFlag);
            // One header combines sessionId with the current time cut to whole seconds in ms, so
            // 12345 ms becomes 12000.
            Headers config = new Headers.Builder()
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), moreUrl)
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + sessionId + StringDecoder.decode(new byte[]{}, new byte[]{}) + System.currentTimeMillis() / 1000 * 1000)
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), ApiClient.baseUrl)
                    .build();
            String json = HttpUtil.postJson(StringDecoder.decode(new byte[]{}, new byte[]{}), root, config);
            if (TextUtils.isEmpty(json)) {
                // An empty reply waits one second, then the method calls itself with the same
                // arguments, redoing the redirect lookup, until text or an exception comes back.
                Thread.sleep(1000);
                return requestJson(uUrl, nextPageFlag);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in BatchKsFragment, the dialog is set to full real screen width and half the screen
        // height once the window exists.
        Point point = ScreenUtil.getRealScreenSize(APP.context);
        //注意 高度写成一半
        getDialog().getWindow().setLayout(point.x, point.y / 2);
    }
}
