/*
 * Builds one shared Retrofit service for the server API on first use and hands it out to every
 * caller. getUrlService checks the field, takes the class lock, then calls init, which builds the
 * OkHttp client first because the Retrofit builder is wired to that client.
 */
package cn.welrara.baselib.service;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServerManager {
    private static volatile OkHttpClient httpClient;
    private static volatile UrlService urlService;

    public static UrlService getUrlService() {
        if (urlService == null){
            synchronized (ServerManager.class) {
                // The second check under the lock stops two racing threads from both building the
                // service; the volatile field makes the finished instance visible to other
                // threads.
                if (urlService == null) {
                    init();
                }
            }
        }
        return urlService;
    }

    private static HttpLoggingInterceptor createLoggingInterceptor() {
        return new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String s) {
                // log output is discarded
            }
        }).setLevel(HttpLoggingInterceptor.Level.BODY);
    }

    public static void init(){
        initHttpClient();
        initUrlService();
    }

    private static void initHttpClient() {
        if (httpClient == null) {
            synchronized (ServerManager.class) {
                // Another thread may have built the client between the unlocked check and taking
                // the lock, so the first client is kept.
                if (httpClient != null) {
                    return;
                }
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .retryOnConnectionFailure(true)
                        .addInterceptor(createLoggingInterceptor());

                builder.connectTimeout(30, TimeUnit.SECONDS);
                builder.readTimeout(30, TimeUnit.SECONDS);
                httpClient = builder.build();
            }
        }
    }

    private static void initUrlService() {
        // The base URL comes from a system property when it is set, else from the built-in
        // default; Retrofit requires it to end with a slash, and every UrlService path is resolved
        // against it.
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(System.getProperty("paint.server.url", "http://203.0.113.10:8080/AppCommonService/"));
        urlService = builder.build().create(UrlService.class);
    }

}
