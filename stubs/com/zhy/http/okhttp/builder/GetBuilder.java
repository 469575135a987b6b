/**
 * Stand-in for okhttputils 2.6.x (not served): GetBuilder, the GET request being built by
 * OkHttpUtils.get(): url(url), then build() into a RequestCall.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class GetBuilder {

    private String url;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(url);
    }
}
