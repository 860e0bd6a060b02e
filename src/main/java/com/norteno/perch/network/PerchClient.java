package com.norteno.perch.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.R;

import f.b0;
import f.f_2;
import f.s;
import f.t;
import f.w;
import f.z;

import h.k;
import h.l;

import java.io.IOException;
import java.net.HttpCookie;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP client for the app's server and web content
 */

public class PerchClient {
    private static final String TAG = "a";
    /**
     * The cache is static and keyed by service interface, so each service is created once. Access
     * goes through the synchronized getService.
     */
    private static final Map<Class, Object> serviceCache = new HashMap<>();
    private static PerchClient instance = null;
    private final w httpClient;
    private final l retrofit;
    private final Context context;
    private final s baseUrl;
    private final CookieStore cookieJar;
    private final w plainClient;

    private PerchClient(Context context) {
        this.context = context;
        baseUrl = s.d(context.getString(R.string.perchapp_url));
        // Below API 21 the sync manager must exist before flushCookies calls
        // CookieSyncManager.getInstance().
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
        }
        cookieJar = new CookieStore();
        f.g0.a_2 loggingInterceptor = new f.g0.a_2();
        loggingInterceptor.a(f.g0.a_2.a_3.HEADERS);
        f.c_2 cache = new f.c_2(context.getCacheDir(),  10 * 1024 * 1024); // 10 MB
        w.b_2 clientBuilder = new w.b_2();
        clientBuilder.a(loggingInterceptor);
        clientBuilder.a(new t() {
            @Override
            public b0 a(t.a_2 chain) throws java.io.IOException {
                // Only requests whose first path segment is "dir" get the X-Requested-With header.
                // Every other path passes through unchanged.
                List<String> segments = chain.a().g().j();
                z request;
                if (segments.size() > 0 && "dir".equals(segments.get(0))) {
                    z.b_2 builder = chain.a().f();
                    builder.a("X-Requested-With", "XMLHttpRequest");
                    request = builder.a();
                } else {
                    request = chain.a();
                }
                return chain.a(request);
            }
        });
        clientBuilder.a(cookieJar);
        clientBuilder.a(cache);
        configureSsl(clientBuilder);
        httpClient = clientBuilder.a();

        // This is a separate client without httpClient's interceptors, cookie store or cache. Only
        // fetchAsync uses it.
        w.b_2 plainBuilder = new w.b_2();
        plainBuilder.a(false);
        plainBuilder.b(false);

        plainClient = plainBuilder.a();


        l.b_2 builder = new l.b_2();
        // Service paths resolve under baseUrl plus "dir/". That prefix is the same "dir" segment
        // the header interceptor checks for.
        builder.a(baseUrl + "dir/");
        builder.a(httpClient);
        builder.a(h.o.a.a_2.a());
        retrofit = builder.a();
    }

    /**
     * Later calls are ignored, so the first context passed is kept for the life of the process.
     */
    public synchronized static void initialize(Context context) {
        if (instance == null) {
            instance = new PerchClient(context);
        }
    }

    private void clearCookies() {
        cookieJar.clearCookies(baseUrl);
    }

    /**
     * This clears only the list stored under the exact baseUrl key, then flushes the WebView
     * CookieManager.
     */
    public static void clearSession() {
        getInstance().clearCookies();
        flushCookies();
    }

    public enum Environment {
        QA, STAGING, DEVELOPMENT, PRODUCTION;
        /**
         * The comparison ignores case, so "qa" and "Qa" both match QA.
         */
        public boolean matches(String otherEnv) {
            return this.name().equalsIgnoreCase(otherEnv);
        }
    }

    private static void flushCookies() {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public synchronized static PerchClient getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Client is not initialized");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * This is synchronized because serviceCache is a plain HashMap.
     */
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = serviceCache.get(serviceClass);
        if (service == null) {
            service = retrofit.a(serviceClass);
            serviceCache.put(serviceClass, service);
        }
        return (T) service;
    }

    public s getBaseUrl() {
        return baseUrl;
    }

    /**
     * This uses httpClient, the same client as the service calls.
     */
    public WebResourceResponse loadPage(String url) throws IOException {
        w client = this.httpClient;
        z.b_2 requestBuilder = new z.b_2();
        requestBuilder.b();
        requestBuilder.b(url);
        z request = requestBuilder.a();
        b0 response = client.a(request).d();
        com.norteno.perch.util.Logger.verbose(TAG, "Client HTTP response %s and %s for %s", response.a("content-type"), response.a("content-encoding"), url);
        if (response.c() >= 200 && response.c() <= 200) {
            String mime = response.a("content-type");
            String encoding = response.a("content-encoding");
            // Parameters are dropped here, so "text/html; charset=utf-8" becomes "text/html".
            mime = (mime == null || mime.indexOf(';') <= 0)? response.a("content-type", "text/plain") : mime.split(";")[0];

            return new WebResourceResponse(mime, encoding, response.a().a());
        } else {
            throw new IOException(String.format("Error %s loading url %s", response.c(), url));

        }
    }

    public void addCookie(HttpCookie cookie) {
        // Every cookie is stored under baseUrl whatever its own domain or path, so it is returned
        // for every URL that starts with baseUrl.
        cookieJar.addCookie(baseUrl, f.l.b(baseUrl, cookie.toString()));
    }

    public void fetchAsync(Uri uri, f_2 callback) {
        w client = this.plainClient;
        z.b_2 requestBuilder = new z.b_2();
        requestBuilder.b(uri.toString());
        z request = requestBuilder.a();
        client.a(request).a(callback);
    }

    public static class ServerErrorException extends Exception {

        public ServerErrorException(k<Object> response) {
            super("Server Error " + response.a());
        }
    }

    /**
     * csrfCookie may be null. The main cookie may not.
     */
    public static void syncCookies(HttpCookie cookie, HttpCookie csrfCookie) {
        getInstance().addCookie(cookie);
        if (csrfCookie != null ) {
            getInstance().addCookie(csrfCookie);
        }
        flushCookies();
    }


    /**
     * This throws ServerErrorException when the response check fails, and returns normally
     * otherwise.
     */
    public static void checkResponse(k<Object> response) throws ServerErrorException {
        if (!response.b()) {
            throw new ServerErrorException(response);
        }
    }

    /**
     * The builder is left untouched unless isDebug() is true.
     */
    private static w.b_2 configureSsl(w.b_2 clientBuilder) {
        // Bypass certificate validation for debug builds
        if (PerchApplication.isDebug()) {
            try {
                // Create a trust manager that does not validate certificate chains
                final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }};
                // Install the all-trusting trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                // Create an ssl socket factory with our all-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                clientBuilder.a(sslSocketFactory);
                clientBuilder.a(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return clientBuilder;
    }
}
