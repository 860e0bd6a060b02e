/*
 * Process-wide HTTP layer, built once from a context. An OkHttp client with a disk cache, an
 * in-memory cookie jar and a header rule feeds a Retrofit instance rooted at the app URL plus
 * dir/. A second client, which does not follow redirects, handles raw fetches. initialize must run
 * before getInstance, which throws until then. Callers get API services (cached per interface),
 * load web pages as WebResourceResponse, and add or clear session cookies, with flushCookies
 * persisting the WebView cookie store afterwards.
 */
package com.norteno.perch.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;

import com.norteno.perch.PerchApplication;
import com.norteno.perch.R;
import com.norteno.perch.util.Logger;

import okhttp3.Response;
import okhttp3.Cache;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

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
    private static final String TAG = "PerchClient";
    /**
     * Static and keyed by service interface, so each Retrofit proxy is created once; it is read
     * and written only inside getService's lock.
     */
    private static final Map<Class, Object> serviceCache = new HashMap<>();
    private static PerchClient instance = null;
    private final OkHttpClient httpClient;
    private final Retrofit retrofit;
    private final Context context;
    /**
     * Parsed from the perchapp_url string resource; HttpUrl.get throws IllegalArgumentException if
     * the value is not a valid http or https URL.
     */
    private final HttpUrl baseUrl;
    private final CookieStore cookieJar;
    /**
     * Has no cookie jar, cache or interceptors, and redirects are off, so fetchAsync callbacks
     * receive 3xx responses themselves.
     */
    private final OkHttpClient plainClient;

    private PerchClient(Context context) {
        this.context = context;
        baseUrl = HttpUrl.get(context.getString(R.string.perchapp_url));
        if (Build.VERSION.SDK_INT < 21) {
            // Before API 21, CookieSyncManager must be created before flushCookies calls its
            // getInstance.
            CookieSyncManager.createInstance(context);
        }
        cookieJar = new CookieStore();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Logs request and response headers, not bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        Cache cache = new Cache(context.getCacheDir(),  10 * 1024 * 1024); // 10 MB
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(loggingInterceptor);
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                List<String> segments = chain.request().url().pathSegments();
                Request request;
                // Only requests whose first path segment is exactly "dir" (the Retrofit API root)
                // get the XMLHttpRequest header. For example, /dir/items does, while /dir-x and /
                // do not.
                if (segments.size() > 0 && "dir".equals(segments.get(0))) {
                    Request.Builder builder = chain.request().newBuilder();
                    builder.addHeader("X-Requested-With", "XMLHttpRequest");
                    request = builder.build();
                } else {
                    request = chain.request();
                }
                return chain.proceed(request);
            }
        });
        // The jar attaches the cookies stored under the best-matching URL key to each request.
        clientBuilder.cookieJar(cookieJar);
        clientBuilder.cache(cache);
        configureSsl(clientBuilder);
        httpClient = clientBuilder.build();

        OkHttpClient.Builder plainBuilder = new OkHttpClient.Builder();
        plainBuilder.followRedirects(false);
        plainBuilder.followSslRedirects(false);

        plainClient = plainBuilder.build();


        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl + "dir/");
        builder.client(httpClient);
        builder.addConverterFactory(GsonConverterFactory.create());
        retrofit = builder.build();
    }

    /**
     * Later calls are ignored, so the first context passed is the one kept.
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
     * Clears only the list stored under the exact base URL key, then flushes the WebView cookie
     * store; lists under other keys remain.
     */
    public static void clearSession() {
        getInstance().clearCookies();
        flushCookies();
    }

    public enum Environment {
        QA, STAGING, DEVELOPMENT, PRODUCTION;
        /**
         * Case-insensitive name match; for example, "qa" matches QA.
         */
        public boolean matches(String otherEnv) {
            return this.name().equalsIgnoreCase(otherEnv);
        }
    }

    /**
     * Persists the WebView cookie store, not the OkHttp jar: flush on API 21 and later, sync
     * through CookieSyncManager before that.
     */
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
     * The unchecked cast holds because each entry is stored only under the class it was created
     * from.
     */
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = serviceCache.get(serviceClass);
        if (service == null) {
            service = retrofit.create(serviceClass);
            serviceCache.put(serviceClass, service);
        }
        return (T) service;
    }

    public HttpUrl getBaseUrl() {
        return baseUrl;
    }

    public WebResourceResponse loadPage(String url) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        // Blocks until the response headers arrive; redirects are followed by this client.
        Response response = httpClient.newCall(request).execute();
        Logger.verbose(TAG, "Client HTTP response %s and %s for %s", response.header("content-type"), response.header("content-encoding"), url);
        if (response.code() >= 200 && response.code() <= 299) {
            String mime = response.header("content-type");
            String encoding = response.header("content-encoding");
            // Keeps the type before the first semicolon, so "text/html; charset=utf-8" gives
            // "text/html". If there is no semicolon after the first character, the raw header is
            // used, and text/plain is used only when the header is absent.
            mime = (mime == null || mime.indexOf(';') <= 0)? response.header("content-type", "text/plain") : mime.split(";")[0];

            // The response is not closed on success; the returned body stream keeps it open until
            // the stream is read and closed.
            return new WebResourceResponse(mime, encoding, response.body().byteStream());
        } else {
            response.close();
            // The body is closed first to release the connection, then the status code and URL are
            // reported as an IOException.
            throw new IOException(String.format("Error %s loading url %s", response.code(), url));

        }
    }

    public void addCookie(HttpCookie cookie) {
        // The HttpCookie's string form is reparsed as a Set-Cookie line against the base URL, so
        // the cookie is stored under the base URL key.
        cookieJar.addCookie(baseUrl, Cookie.parse(baseUrl, cookie.toString()));
    }

    public void fetchAsync(Uri uri, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uri.toString());
        Request request = requestBuilder.build();
        // Enqueued on OkHttp's dispatcher, so the callback runs off the calling thread.
        plainClient.newCall(request).enqueue(callback);
    }

    public static class ServerErrorException extends Exception {

        public ServerErrorException(retrofit2.Response<Object> response) {
            // The message carries only the status; for example, "Server Error 503".
            super("Server Error " + response.code());
        }
    }

    /**
     * The session cookie is required, and the CSRF cookie is skipped when null. Both go into the
     * OkHttp jar before the WebView store is flushed.
     */
    public static void syncCookies(HttpCookie cookie, HttpCookie csrfCookie) {
        getInstance().addCookie(cookie);
        if (csrfCookie != null ) {
            getInstance().addCookie(csrfCookie);
        }
        flushCookies();
    }


    public static void checkResponse(retrofit2.Response<Object> response) throws ServerErrorException {
        // isSuccessful means a status in the 200–299 range.
        if (!response.isSuccessful()) {
            throw new ServerErrorException(response);
        }
    }

    /**
     * Changes TLS settings only when PerchApplication.isDebug() is true; otherwise the builder
     * passes through unchanged.
     */
    private static OkHttpClient.Builder configureSsl(OkHttpClient.Builder clientBuilder) {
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
                clientBuilder.sslSocketFactory(sslSocketFactory);
                clientBuilder.hostnameVerifier(new HostnameVerifier() {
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
