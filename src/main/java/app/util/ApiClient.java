/*
 * Builds one shared OkHttpClient and hands it out through a singleton. Constructing ApiClient,
 * which SingletonHolder does once, calls initClient. initClient assembles a header-adding
 * interceptor, a logging interceptor, TLS checked against the platform's default trust store
 * through SystemTrustManager, default hostname checking, and timeouts chosen by isTestMode. The
 * result goes into the static client field, so getClient returns null until initClient has run,
 * and each later initClient call replaces it.
 */
package app.util;

import app.core.StringDecoder;

import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import java.net.Proxy;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiClient {
    public static String baseUrl = StringDecoder.decode(new byte[]{}, new byte[]{});
    public static String userAgent = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Shared by all instances and assigned only in initClient; null until that first runs.
     */
    public static OkHttpClient client = null;

    /**
     * Each construction rebuilds the static client, so a second instance would replace the client
     * every other instance returns from getClient.
     */
    public ApiClient() {
        initClient();
    }

    /**
     * SingletonHolder is initialized on first access, so the instance and its client are built on
     * the first call, and class initialization makes that creation thread-safe.
     */
    public static ApiClient getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Uses no key managers (null first argument), so no client certificate is offered. Any
     * exception is swallowed and the method returns null instead of throwing.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance(StringDecoder.decode(new byte[]{}, new byte[]{}));
            sc.init(null, new TrustManager[]{new SystemTrustManager()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    /**
     * 初始化http客户端，外部
     */
    public static void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Runs for every request. When the URL string lacks a decoded marker, the request is
        // rebuilt with two added headers, the second carrying the full original URL. Otherwise it
        // passes through unchanged. newBuilder is needed because Request is immutable.
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            String urlParam = request.url().toString();
            if (!urlParam.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                request = request
                        .newBuilder()
                        .addHeader(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                        .addHeader(StringDecoder.decode(new byte[]{}, new byte[]{}), urlParam).build();
            }
            return chain.proceed(request);
        });

        // Log信息拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        //设置日志级别
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Added after the header interceptor, so it would see the rewritten request, but level
        // NONE means nothing is logged.
        builder.addInterceptor(loggingInterceptor);

        // The same trust manager type backs both the SSLContext and OkHttp's own trust checks, so
        // both apply the same verdict.
        builder.sslSocketFactory(createSslSocketFactory(), new SystemTrustManager());
        // 使用系统默认的主机名校验
        builder.hostnameVerifier(new DefaultHostnameVerifier());

        // 设置超时
        final boolean isTestMode = isTestMode();
        // In test mode all three timeouts drop to 1 second. Otherwise connect waits 15 seconds and
        // read and write 20.
        builder.connectTimeout(isTestMode ? 1 : 15, TimeUnit.SECONDS);
        builder.readTimeout(isTestMode ? 1 : 20, TimeUnit.SECONDS);
        builder.writeTimeout(isTestMode ? 1 : 20, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(false);
        //不走代理
        builder.proxy(Proxy.NO_PROXY);
        client = builder.build();

    }

    /**
     * 检测是否是在测试中
     *
     * @return boolean
     */
    public static boolean isTestMode() {
        // Returns true only when the host property is non-empty and the port is not -1. When the
        // port property is absent, a decoded default is parsed in its place. Example: host set
        // with port "-1" gives false, and an empty host gives false whatever the port. A
        // non-numeric port value makes parseInt throw NumberFormatException.
        final String httpHost = System.getProperty(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String httpPort = System.getProperty(StringDecoder.decode(new byte[]{}, new byte[]{}));
        httpPort = (httpPort == null) ? StringDecoder.decode(new byte[]{}, new byte[]{}) : httpPort;
        final int port = Integer.parseInt(httpPort);
        return !(TextUtils.isEmpty(httpHost) || port == -1);
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * 获取系统默认的证书校验器
     */
    private static X509TrustManager systemTrustManager() {
        try {
            // Initializing with a null KeyStore makes the factory use the platform's default trust
            // anchors. The first X509TrustManager found is returned, and null is returned when
            // there is none or on any exception.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 单例模式
     */
    public static class SingletonHolder {
        /**
         * Created once, when the holder class is first initialized.
         */
        public static final ApiClient INSTANCE = new ApiClient();

        public static ApiClient getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 交给系统默认的证书校验
     */
    public static class SystemTrustManager implements
            X509TrustManager {
        /**
         * Looked up once per SystemTrustManager and may be null.
         */
        private final X509TrustManager delegate = systemTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            // Without a delegate every check throws, so certificates are rejected rather than
            // accepted.
            if (delegate == null) {
                throw new CertificateException("No system trust manager available");
            }
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (delegate == null) {
                throw new CertificateException("No system trust manager available");
            }
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array rather than null when there is no delegate.
            return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
        }
    }

    /**
     * 使用系统默认的主机名校验
     */
    public static class DefaultHostnameVerifier implements
            HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Defers to the platform default verifier used by HttpsURLConnection.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
