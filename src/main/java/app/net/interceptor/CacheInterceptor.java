package app.net.interceptor;

import app.core.StringDecoder;
import app.util.NetworkUtils;

import android.content.Context;

import e.CacheControl;
import e.Interceptor;
import e.Request;
import e.Response;

import java.io.IOException;

public class CacheInterceptor implements Interceptor
{
    public CacheInterceptor(Context context){ this.context = context; }
    public Context context;

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        if (NetworkUtils.isNetworkAvailable(this.context)) { return chain.proceed(request).newBuilder().p(StringDecoder.decode(new byte[]{}, new byte[]{})).p(StringDecoder.decode(new byte[]{}, new byte[]{})).i(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + 60).build(); }
            request = request.newBuilder().cacheControl(CacheControl.b).build();
        return chain.proceed(request).newBuilder().p(StringDecoder.decode(new byte[]{}, new byte[]{})).p(StringDecoder.decode(new byte[]{}, new byte[]{})).i(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + "").build();
    }
}
