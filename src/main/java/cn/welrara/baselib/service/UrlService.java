/*
 * Declares the server's HTTP endpoints as a Retrofit interface: reports, configuration lookups,
 * account management, login, payment records, membership and cloud-sync state. Each method names a
 * path relative to the base URL plus its form fields, and Retrofit turns each call into a POST or
 * a GET. Methods returning Observable are run through RxJava, while those returning Call are run
 * by the caller. Results are parsed by Gson into response beans unless a raw ResponseBody is asked
 * for.
 */
package cn.welrara.baselib.service;

import cn.welrara.baselib.bean.AppConfig;
import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.bean.CloudSyncInfo;
import cn.welrara.baselib.bean.QueryAdPlugin;
import cn.welrara.baselib.bean.UnlockInfo;
import cn.welrara.baselib.bean.VIPInfo;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit generates the implementation at runtime from these annotations; ServerManager creates
 * the single instance, so every path below resolves against its base URL.
 */
public interface UrlService {
    @FormUrlEncoded
    @POST("FeedBack")
    Observable<BaseServerResponse> submitFeedback(@Field("content") String content,
                                                  @Field("contact") String contact,
                                                  @Field("pkgName") String pkgName,
                                                  @Field("version") String version);

    /**
     * Numeric fields such as installTime and systemVersion are sent as decimal text.
     */
    @FormUrlEncoded
    @POST("InstallAppServer")
    Observable<BaseServerResponse> reportInstall(@Field("pkgName") String pkgName,
                                                 @Field("phoneId") String phoneId,
                                                 @Field("installTime") long installTime,
                                                 @Field("phoneModel") String phoneModel,
                                                 @Field("systemVersion") int systemVersion,
                                                 @Field("appVersion") String appVersion,
                                                 @Field("phoneCPU") String phoneCPU);

    /**
     * Observable methods go through the RxJava2 adapter: nothing is sent until something
     * subscribes, and each new subscription sends the request again.
     */
    @FormUrlEncoded
    @POST("StartAppServer")
    Observable<BaseServerResponse> reportAppStart(@Field("startTime") long startTime);

    @GET
    Call<JsonObject> fetchUrl(@Url String url);

    //配置
    @FormUrlEncoded
    @POST("QueryAppConfigService")
    Call<BaseServerResponse<AppConfig>> queryAppConfig(@Field("pkgName") String pkgName);

    /**
     * A Call does nothing until execute (blocking) or enqueue (callback) is invoked, and each Call
     * instance can run only once; clone it to retry.
     */
    @FormUrlEncoded
    @POST("QueryAdPlugin")
    Call<BaseServerResponse<QueryAdPlugin>> queryAdPlugin(@Field("pkgName") String pkgName,
                                                          @Field("appCode") int appCode,
                                                          @Field("marketName") String market);

    @FormUrlEncoded
    @POST("UnlockService")
    Observable<BaseServerResponse<UnlockInfo>> unlock(@Field("pkgName") String pkgName,
                                                      @Field("accountId") String accountId);

    @POST("RegisterService")
    @FormUrlEncoded
    Observable<BaseServerResponse> register(@Field("pkgName") String pkgName,
                                            @Field("accountId") String accountId,
                                            @Field("password") String password,
                                            @Field("phoneModel") String phoneModel,
                                            @Field("uid") String uid);

    /**
     * The old password goes in the form field named password and the new one in newPassword, so
     * swapping the two arguments would swap them in the request.
     */
    @POST("ResetPasswordService")
    @FormUrlEncoded
    Observable<BaseServerResponse> resetPassword(@Field("accountId") String accountId,
                                                 @Field("password") String oldPwd,
                                                 @Field("pkgName") String pkgName,
                                                 @Field("newPassword") String newPwd);

    @POST("UserDeleteService")
    @FormUrlEncoded
    Observable<BaseServerResponse> deleteUser(@Field("pkgName") String pkgName,
                                              @Field("accountId") String accountId);

    //登录与会员
    @FormUrlEncoded
    @POST("LoginWithUnionIdService")
    Call<ResponseBody> loginWithUnionId(@Field("unionId") String unionId,
                                        @Field("pkgName") String pkgName,
                                        @Field("userName") String userName,
                                        @Field("type") int type,
                                        @Field("phoneModel") String phoneModel);

    /**
     * A ResponseBody return type skips Gson, so the caller gets the raw body, must parse it
     * itself, and must close it after reading.
     */
    @FormUrlEncoded
    @POST("LonginService")
    Call<ResponseBody> login(@Field("pkgName") String pkgName,
                             @Field("accountId") String accountId,
                             @Field("password") String password);

    @FormUrlEncoded
    @POST("PayInfoService")
    Call<ResponseBody> queryPayInfo(@Field("pkgName") String pkgName,
                                    @Field("accountId") String accountId,
                                    @Field("productId1") String productId1,
                                    @Field("productId2") String productId2,
                                    @Field("productId3") String productId3);

    @FormUrlEncoded
    @POST("UploadPayInfoService")
    Call<ResponseBody> uploadPayInfo(@Field("pkgName") String pkgName,
                                     @Field("payInfo") String payInfo,
                                     @Field("productId") String productId,
                                     @Field("extra") String extra);

    /**
     * The boolean is sent as the text true or false.
     */
    @FormUrlEncoded
    @POST("SetCloudSyncInfoService")
    Call<BaseServerResponse<CloudSyncInfo>> setCloudSyncInfo(@Field("accountId") String accountId,
                                                             @Field("isSyncOpen") boolean isSyncOpen);

    @FormUrlEncoded
    @POST("PaintVIPService")
    Call<BaseServerResponse> grantVip(@Field("accountId") String accountId,
                                      @Field("vipTimeType") int vipTimeType,
                                      @Field("xiaomiOrderId") String xiaomiOrderId,
                                      @Field("xiaomiUid") String xiaomiUid);

    @FormUrlEncoded
    @POST("QueryVIPInfoService")
    Call<BaseServerResponse<VIPInfo>> queryVipInfo(@Field("accountId") String accountId);

    @FormUrlEncoded
    @POST("QueryCloudSyncInfoService")
    Call<BaseServerResponse<CloudSyncInfo>> queryCloudSyncInfo(@Field("accountId") String accountId);

    /**
     * As with reportAppStart, this Observable is cold, so the order is reported only once
     * something subscribes; payTime goes as decimal text.
     */
    @FormUrlEncoded
    @POST("OrderService")
    Observable<BaseServerResponse> reportOrder(@Field("pkgName") String pkgName,
                                               @Field("version") String version,
                                               @Field("phoneModel") String phoneModel,
                                               @Field("payTime") long payTime);
}
