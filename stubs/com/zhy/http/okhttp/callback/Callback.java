/**
 * Stand-in for okhttputils 2.6.x (not served): Callback, what a RequestCall reports to.
 * parseNetworkResponse() turns the response into the result on a background thread;
 * inProgress(), onError() and onResponse() are called on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** progress is the fraction (0..1) of total bytes done; total is -1 when unknown. */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
