package app.net.interceptor;

import app.core.StringDecoder;

import android.util.Log;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 自定义拦截器
 */
public class HeaderInterceptor implements Interceptor
{
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    public HashMap<String, Object> headers;

    public HeaderInterceptor(HashMap<String, Object> headers){ this.headers = headers; }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request.Builder builder = chain.request().newBuilder();
        if (this.headers != null)
        {
            Iterator iterator = this.headers.entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                builder.addHeader((String)entry.getKey(), entry.getValue().toString());
                Log.d(TAG, (String)entry.getKey() + StringDecoder.decode(new byte[]{}, new byte[]{}) + entry.getValue().toString());
            }
        }
        return chain.proceed(builder.build());
    }
}
