package app.network.client;

import app.core.StringDecoder;

import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkLogger implements HttpLoggingInterceptor.Logger {
    public static final String TAG = StringDecoder.decode(
            new byte[]{},
            new byte[]{});

    @Override
    public void log(String message) {
    }

}
