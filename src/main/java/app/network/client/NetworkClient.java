package app.network.client;

import app.core.StringDecoder;
import app.net.convert.GsonConverterFactory;
import app.net.interceptor.CacheInterceptor;
import app.net.interceptor.HeaderInterceptor;

import android.os.Build;

import com.pellarex.baselib.app.BaseApplication;
import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NetworkClient {
    public static volatile Retrofit retrofit; // Cache Retrofit instance
    public static OkHttpClient client; // Cache OkHttp client
    public static final String PREFIX = StringDecoder.decode(
            new byte[]{},
            new byte[]{});

    public static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory result = null;
        try {
            SSLContext sc = SSLContext.getInstance(StringDecoder.decode(new byte[]{},
                    new byte[]{}));
            sc.init(null, new TrustManager[]{new SystemTrustManager()}, new SecureRandom());
            result = sc.getSocketFactory();
        } catch (Exception ignore) {
        }
        return result;
    }

    public static class SystemTrustManager implements X509TrustManager {
        // Validates against the platform's default trust store
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    }

    public static class SystemHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public static HashMap<String, Object> buildHeaders() {
        HashMap<String, Object> headers = new HashMap<>();
        headers.put(StringDecoder.decode(new byte[]{},
                new byte[]{}), StringDecoder.decode(
                new byte[]{}, new byte[]{}));
        headers.put(StringDecoder.decode(new byte[]{},
                new byte[]{}), Build.VERSION.RELEASE);
        return headers;
    }
    public static void initClient() {
        HttpLoggingInterceptor v = new HttpLoggingInterceptor(new NetworkLogger());
        v.setLevel(HttpLoggingInterceptor.Level.BODY);
        File fileCh = new File(BaseApplication.getContext().getCacheDir(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        int MAX_CSH = 50 * 1024 * 1024;
        Cache cache = new Cache(fileCh, MAX_CSH);

        client = new OkHttpClient.Builder().addNetworkInterceptor(v)
                .addInterceptor(new HeaderInterceptor(buildHeaders()))
                .addInterceptor(new CacheInterceptor(BaseApplication.getContext()))
                .sslSocketFactory(createSslSocketFactory(), new SystemTrustManager())
                .hostnameVerifier(new SystemHostnameVerifier())
                .cache(cache)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
    public static Retrofit createRetrofit(String url) {
        initClient();
        retrofit = new Retrofit.Builder().baseUrl(url).client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.createDefault()).build();
        return retrofit;
    }

    public static ApiService getApi() {
        return createRetrofit(PREFIX).create(ApiService.class);
    }


}
