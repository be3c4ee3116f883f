/*
 * Retrofit interface that posts form-encoded channel and packageVersion fields and emits the ad
 * configuration through an RxJava Observable.
 */
package cn.welrara.baselib.service;

import cn.welrara.baselib.bean.AdConfigInfo;
import cn.welrara.baselib.bean.BaseServerResponse2;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UrlService2 {
    @FormUrlEncoded
    @POST("GetAdConfigService")
    Observable<BaseServerResponse2<AdConfigInfo>> getAdConfig(@Field("channel") String channel, @Field("packageVersion") String packageVersion);
}
