package app.net.interceptor;

import app.core.StringDecoder;
import app.util.NetworkUtils;

import android.content.Context;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class CacheInterceptor implements Interceptor
{
    public CacheInterceptor(Context context){ this.context = context; }
    public Context context;

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        if (NetworkUtils.isNetworkAvailable(this.context)) { return chain.proceed(request).newBuilder().removeHeader(StringDecoder.decode(new byte[]{}, new byte[]{})).removeHeader(StringDecoder.decode(new byte[]{}, new byte[]{})).header(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + 60).build(); }
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
        return chain.proceed(request).newBuilder().removeHeader(StringDecoder.decode(new byte[]{}, new byte[]{})).removeHeader(StringDecoder.decode(new byte[]{}, new byte[]{})).header(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}) + "").build();
    }
}
