package app.network.client;

import app.core.StringDecoder;

import com.pellarex.baselib.utils.HttpLoggingInterceptor;

public class NetworkLogger implements HttpLoggingInterceptor.a_2 {
    public static final String TAG = StringDecoder.decode(
            new byte[]{},
            new byte[]{});

    @Override
    public void b(String message) {
    }

}
