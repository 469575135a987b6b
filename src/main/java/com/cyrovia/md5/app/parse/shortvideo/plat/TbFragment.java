/*
 * Shows a dialog that loads a link in an embedded browser and collects a video address and image
 * addresses into one SvInfo, which it posts on the EventBus. newInstance stores the link and mode
 * in the arguments, and onCreateView reads them and calls initData to build the browser. In the
 * normal mode, the first finished page starts a poll that runs a script until showSource reports a
 * usable page. In autoPlay mode, shouldInterceptRequest captures a matching request instead, and a
 * 12-second timer closes the dialog. svInfo, picList, parsed and both Disposables are shared
 * across these callbacks.
 */
package com.cyrovia.md5.app.parse.shortvideo.plat;

import app.core.StringDecoder;
import app.util.ApiClient;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.cyrovia.md0.R;
import com.cyrovia.md5.model.AliNative;

import org.greenrobot.eventbus.EventBus;

import us.codecraft.xsoup.Xsoup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TbFragment extends DialogFragment {

    public static final String js = StringDecoder.decode(new byte[]{}, new byte[]{});

    public AgentWeb agentWeb;

    public WebView webView;
    public View rootView;
    /**
     * The single result object: the chrome client fills in the title, the interceptor fills in the
     * video address and showSource fills in the image list.
     */
    public SvInfo svInfo = new SvInfo();;
    public String url;
    /**
     * Selects the mode: true captures the video from network requests, false polls the page source
     * for images.
     */
    public boolean autoPlay=false;

    public Disposable timeoutSubscription;

    /**
     * Built up only through mergeUrls, so entries are normalised and unique; this list object
     * itself is handed to svInfo.
     */
    public ArrayList<String> picList=new ArrayList<>();

    /**
     * Set by showSource once a selected value longer than 50 characters is found; pollPage checks
     * it to stop running the script.
     */
    public boolean parsed;

    /**
     * The two argument keys written here must match the ones onCreateView reads back.
     */
    public static TbFragment newInstance(String url, boolean autoPlay) {

        Bundle args = new Bundle();
        args.putString(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
        args.putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}),autoPlay);
        TbFragment fragment = new TbFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs rootView and url to be set already, which onCreateView does before calling it; the -1
     * layout params fill the parent.
     */
    public final void initData() {

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.webLl);

        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(-1, -1))
                .closeIndicator()
                .setWebViewClient(new PageWebViewClient())
                .setWebChromeClient(new WebChromeClient(){

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);

                        if (!TextUtils.isEmpty(title)){

                            // Each non-empty title overwrites the previous one, after two decoded
                            // substrings are removed from it.
                            svInfo.setTitle(title.replace(StringDecoder.decode(new byte[]{}, new byte[]{}),"").replace(StringDecoder.decode(new byte[]{}, new byte[]{}),""));
                        }
                    }
                })
                .createAgentWeb()
                .ready()
                .go(url)

        ;


        webView=agentWeb.getWebCreator().getWebView();
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        webView.getSettings().setUserAgentString(ApiClient.userAgent);


        // In auto-play mode the dialog closes on its own after 12 seconds
        if (autoPlay){
           // doOnSubscribe keeps the Disposable so onDestroy can cancel the timer if the dialog
           // closes first.
           Observable.timer(12, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> timeoutSubscription=disposable).subscribe(aLong -> {
               dismiss();
           });
        }
    }

    /**
     * Appends entries from list2 to list1, which must be non-null; a null list2 is ignored, and
     * null entries and entries with the decoded suffix are skipped.
     */
    public final void mergeUrls(List<String> list1,List<String> list2)
    {
        if (list2==null)
            return;

        for (String s:list2) {
            if (s!=null&& !s.endsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))

            {
                if (s.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    s=StringDecoder.decode(new byte[]{}, new byte[]{}) +s;
                // Cuts each address four characters after the start of the marker; a marker found
                // at index 30 keeps characters 0 to 33.
                if (s.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))
                    s=s.substring(0,s.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{}))+4);

                // Duplicates are checked after normalisation, so two inputs that differ only after
                // the cut point add one entry.
                if (!list1.contains(s))
                    list1.add(s);
            }



        }

    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.fragment_parse_shortv,container,false);
        // Without arguments, nothing loads and the dialog closes, but the inflated view is still
        // returned.
        if (getArguments()!=null)
        {
            url=getArguments().getString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            autoPlay=getArguments().getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}),autoPlay);
            AliNative aliNative=new AliNative();
            // The stored link is appended to the trimmed string from AliNative before it is
            // loaded.
            url = aliNative.getStr().trim() + url;
            initData();
        }
        else
            dismiss();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both subscriptions are disposed here, or the poll and the timer would keep calling into
        // a destroyed fragment and WebView.
        if (pageSubscription!=null)
            pageSubscription.dispose();
        if (timeoutSubscription!=null)
            timeoutSubscription.dispose();

        if (agentWeb!=null){
            agentWeb.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    public class PageWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Keep running the extraction script until the page source has been parsed
            if (pageSubscription==null&&!autoPlay){

                // The first tick comes after 400 ms, then every 500 ms, delivered on the main
                // thread.
                Observable.interval(400, 500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> {
                    pageSubscription=disposable;
                }).subscribe(aLong -> {
                    pollPage();
                });
            }

        }

        /**
         * The evaluateJavascript result is ignored; data from the page comes back only through the
         * JavaScript interface.
         */
        private void runScript(){
            webView.evaluateJavascript(StringDecoder.decode(new byte[]{}, new byte[]{}), str -> {
            });
        }

        private void pollPage() {
            // Once parsed is set, ticks do nothing, but the interval keeps running until onDestroy
            // disposes it; a null activity means the fragment is detached.
            if (!parsed) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        runScript();
                    });
                }
            }
        }


        /**
         * Returning true blocks navigation. A link passes only if it starts with the decoded
         * prefix and, outside autoPlay, does not contain the decoded marker.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


            String url =request.getUrl().toString();

            // Only matching links are followed, all others are blocked
            if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))&&(autoPlay||!url.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))){

                if (url.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))){

                    // replaceFirst treats its first argument as a regular expression; the
                    // rewritten link is loaded explicitly, and the original request then still
                    // goes through super.
                    String url2=url.replaceFirst(StringDecoder.decode(new byte[]{}, new byte[]{}),StringDecoder.decode(new byte[]{}, new byte[]{}));

                    view.loadUrl(url2);
                }

                return super.shouldOverrideUrlLoading(view, request);
            }
            else
                return true;



        }

        /**
         * Only observes requests; the response is always left to super, so page loading is
         * unchanged.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                String url = request.getUrl().toString();

                if (url.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))){
                    // Each matching request overwrites the stored address, so outside autoPlay the
                    // last one wins.
                    svInfo.setVideoUrl(url);
                    if (autoPlay){
                        dismiss();
                        EventBus.getDefault().post(svInfo);
                    }


                    }

            }
            return super.shouldInterceptRequest(view, request);
        }
    }



    /**
     * Registered on the WebView under a decoded name, so page script can pass the page source to
     * showSource.
     */
    public final class InJavaScriptLocalObj {


        @JavascriptInterface
        public void showSource(String str){

            try {

                // When the first selection finds nothing, a second selector supplies the list;
                // otherwise the first list is merged directly.
                List<String> list=Xsoup.select(str, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                if (list==null||list.size()==0){
                    String videoUrl=Xsoup.select(str, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    // Values of 50 characters or fewer count as not yet loaded, so parsed stays
                    // false and polling continues.
                    if (videoUrl!=null&&videoUrl.length()>50){

                        parsed=true;
                        list=Xsoup.select(str, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                        mergeUrls(picList,list);

                        // These later selections run on the extracted value's own text, not on the
                        // whole page.
                        list=Xsoup.select(videoUrl, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                        mergeUrls(picList,list);

                        list=Xsoup.select(videoUrl, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                        mergeUrls(picList,list);

                    }
                }else
                {
                    String videoUrl=Xsoup.select(str, StringDecoder.decode(new byte[]{}, new byte[]{})).get();
                    if (videoUrl!=null&&videoUrl.length()>50){
                        parsed=true;

                        mergeUrls(picList,list);

                        list=Xsoup.select(videoUrl, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                        mergeUrls(picList,list);

                        list=Xsoup.select(videoUrl, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                        mergeUrls(picList,list);

                        list=Xsoup.select(videoUrl, StringDecoder.decode(new byte[]{}, new byte[]{})).list();
                        mergeUrls(picList,list);
                    }
                }

                // The result is posted only if at least one image address was collected; in
                // autoPlay mode the interceptor does the posting instead.
                if (picList.size()>0)
                {
                    svInfo.setPicList(picList);
                    if (!autoPlay){
                        dismiss();
                        EventBus.getDefault().post(svInfo);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }


    /**
     * Assigned on the first onPageFinished outside autoPlay; disposed in onDestroy.
     */
    public Disposable pageSubscription;
}
