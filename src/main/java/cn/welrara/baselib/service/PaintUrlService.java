/*
 * Retrofit interface for two JSON POST calls: one fetches the font list relative to the base URL,
 * and one posts a push token to a full URL given by the caller.
 */
package cn.welrara.baselib.service;

import cn.welrara.baselib.bean.BasePaintServerResponse;
import cn.welrara.baselib.bean.FontResponseInfo;
import cn.welrara.baselib.bean.PushTokenInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface PaintUrlService {

    @Headers({"Content-Type:application/json; charset=UTF-8"})
    @POST("FontData/GetFontList")
    Call<BasePaintServerResponse<List<FontResponseInfo>>> getFontList();

    @Headers({"Content-Type:application/json; charset=UTF-8"})
    @POST
    Call<ResponseBody> postPushToken(@Url String url, @Body PushTokenInfo pushTokenInfo);
}
