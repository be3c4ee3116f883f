/*
 * Runs a blocking HTTP GET on a new background thread and posts the response text to a Handler as
 * a Message, so the caller receives it on that Handler's thread. A URL that starts with
 * WX_API_HOST can be sent to another host through the paint.wx.api.host system property. All calls
 * share one OkHttpClient, built on first use with 30-second connect and read timeouts.
 */
package cn.vellelor.edu.paint.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GET requests to the WeChat open API; the answer is handed to a Handler in the "result" bundle entry.
 */
public class WxNetworkUtil {
    private static final String WX_API_HOST = "https://api.weixin.qq.com";
    private static OkHttpClient httpClient;

    private WxNetworkUtil() {
    }

    /**
     * The message's what is the caller's code. Its "result" entry holds the body for a successful
     * response that has a body. It holds "" for any other status or for an exception, so an empty
     * string is the only failure signal the caller gets.
     */
    public static void doGet(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                Request request = new Request.Builder().url(resolveUrl(url)).get().build();
                try (Response response = getClient().newCall(request).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        result = body.string();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = Message.obtain(handler, what);
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Only the host prefix is replaced: with the property set to H, WX_API_HOST + "/a/b" becomes H
     * + "/a/b". If the property is unset or empty, or the URL has another prefix, the URL is
     * returned unchanged.
     */
    private static String resolveUrl(String url) {
        String host = System.getProperty("paint.wx.api.host");
        if (host != null && !host.isEmpty() && url.startsWith(WX_API_HOST)) {
            return host + url.substring(WX_API_HOST.length());
        }
        return url;
    }

    /**
     * It is synchronized so that request threads starting at the same time see and create a single
     * client.
     */
    private static synchronized OkHttpClient getClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
}
