/*
 * Fetches a short video's title and URL over HTTP, without a WebView, while a half-height dialog
 * is shown. onCreateView puts a prefix on the argument URL and subscribes an Observable that runs
 * fetchVideo on an io thread. fetchVideo emits one of two marker strings. handleResult, on the
 * main thread, then either posts the filled SvInfo on EventBus or shows a toast, and dismisses the
 * dialog in both cases. The subscription is kept in disposable so onDestroy can cancel it.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.core.StringDecoder;
import app.util.HttpUtil;
import app.util2.ScreenUtil;
import app.util.ToastUtils;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.model.AliNative;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TikFragment extends DialogFragment {

    public static final String TAG = StringDecoder.decode(new byte[]{},
            new byte[]{});

    /**
     * Argument URL with AliNative's trimmed string in front; fetchVideo reads it on the io thread.
     */
    public String url;

    public Disposable disposable;
    /**
     * Filled on the io thread by fetchVideo and posted from the main thread by handleResult.
     */
    public SvInfo info = new SvInfo();


    public static TikFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        TikFragment fragment = new TikFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_batch_other, container, false);
        if (getArguments() != null) {
            url = getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));

            AliNative aliNative = new AliNative();
            url = aliNative.getStr().trim() + url;

            // Observable.create runs fetchVideo only once subscribed, on Schedulers.io because it
            // makes blocking HTTP calls; the result moves to the main thread for the toast and
            // dismissal.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    fetchVideo(emitter);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            setDisposable(disposable);
                        }
                    })
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String result) throws Exception {
                            handleResult(result);
                        }
                    });

        }else {
            dismiss();
        }
        return view;
    }


    /**
     * A URL that doesn't already match the pattern is first replaced by its redirect target; group
     * 1 of the first match then becomes the id appended to apiUrl, with a fixed default id when
     * nothing matches. From the response it takes the first element of one array for the title,
     * and the first string of a nested object chain for the video URL. An empty or missing array,
     * a missing nested object (NullPointerException) or any HTTP or JSON error falls through to
     * the failure marker, so each run emits one value and completes.
     */
    private void fetchVideo(ObservableEmitter<String> emitter)
    {
        try {
            String u = url;
            String regex = StringDecoder.decode(new byte[]{},
                    new byte[]{});
            if (!u.matches(regex)) u = HttpUtil.redirectLocation(u, null);
            Pattern webPattern = Pattern.compile(regex);
            Matcher matcher = webPattern.matcher(u);

            String matched_flag = StringDecoder.decode(new byte[]{},
                    new byte[]{});
            if (matcher.find()) {
                matched_flag = matcher.group(1);
            }

            String apiUrl = StringDecoder.decode(new byte[]{},
                    new byte[]{});

            String json = HttpUtil.fetch(apiUrl + matched_flag, false);

            JSONObject jsonObject = new JSONObject(json);
            JSONArray items = jsonObject.optJSONArray(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            if (null != items && items.length() > 0) {
                JSONObject item = items.getJSONObject(0);
                String title = item.optString(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                info.setTitle(title);

                JSONObject video = item.optJSONObject(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                JSONObject urlHolder = video.optJSONObject(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                JSONArray urlArray = urlHolder.optJSONArray(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                String videoUrl = urlArray.getString(0);

                info.setVideoUrl(videoUrl);
                // Status 0 is set only on the success path, the same value TikFrag stores when it
                // finds links.
                info.setStatusCode(0);

                emitter.onNext(StringDecoder.decode(new byte[]{},
                        new byte[]{}));
                emitter.onComplete();
                return;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        //// Get failed
        emitter.onNext(StringDecoder.decode(new byte[]{},
                new byte[]{}));
        emitter.onComplete();
    }


    private void setDisposable(Disposable subscriber) {
        disposable = subscriber;
    }


    /**
     * Compares the result with the success marker that fetchVideo emits; dismissAllowingStateLoss
     * avoids the exception a plain dismiss would throw if the result arrives after the fragment's
     * state was saved.
     */
    private void handleResult(String result) {
        if (result.equals(StringDecoder.decode(new byte[]{},
                new byte[]{}))) {
            dismissAllowingStateLoss();
            EventBus.getDefault().post(info);
        } else {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            dismissAllowingStateLoss();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Point point = ScreenUtil.getRealScreenSize(APP.context);

        Window window = getDialog().getWindow();
        window.setLayout(point.x,point.y / 2);
    }


}
