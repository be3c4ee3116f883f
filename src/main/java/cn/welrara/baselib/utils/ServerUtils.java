/*
 * Runs calls on ServerManager.getUrlService() through one RxJava pipeline. Each public method
 * builds an Observable from the service and hands it to subscribeWithCallback, which subscribes on
 * the io scheduler and observes on the Android main thread. A response with status 0 goes to
 * callback.onSuccess, and any other status or stream error goes to onFailure, so callbacks always
 * run on the main thread. Each public method drops the returned Disposable, so callers get no
 * handle to dispose a request.
 */
package cn.welrara.baselib.utils;

import android.annotation.SuppressLint;

import cn.welrara.baselib.bean.BaseServerResponse;
import cn.welrara.baselib.service.OnServerCallback;
import cn.welrara.baselib.service.ServerManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ServerUtils {
    private ServerUtils() {
        // Throws even when the constructor is reached through reflection, so no instance can
        // exist.
        throw new RuntimeException("can not instance it");
    }

    @SuppressLint("CheckResult")
    private static Disposable subscribeWithCallback(Observable observable,
                                                final OnServerCallback callback) {
        // The raw Observable is consumed as a stream of BaseServerResponse. A null callback is
        // allowed, in which case results are dropped and errors are still printed.
        return observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseServerResponse>() {
                    @Override
                    public void accept(BaseServerResponse baseServerResponse) {
                        if (callback == null) {
                            return;
                        }
                        // Only status 0 counts as success. The whole response is passed on, so
                        // callers read their payload from it.
                        if (baseServerResponse.getStatus() == 0) {
                            callback.onSuccess(baseServerResponse);
                        } else {
                            callback.onFailure();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        if (callback == null) {
                            return;
                        }
                        callback.onFailure();
                    }
                });
    }

    public static void deleteAccount(String email, String password, OnServerCallback callback) {
        // Calls the service method deleteUser.
        Observable observable = ServerManager.getUrlService().deleteUser(email, password);
        subscribeWithCallback(observable, callback);
    }
    public static void sendFeedback(String email,
                                          String pwd,
                                          String nickName, String phone,
                                          OnServerCallback callback) {
        // Calls the service method submitFeedback, with the arguments in this order.
        Observable observable = ServerManager.getUrlService().submitFeedback(email, pwd, nickName, phone);
        subscribeWithCallback(observable, callback);
    }

    public static void uploadWork(String accountId,
                                          String token,
                                          long workId,
                                          String workName,
                                          int type,
                                          String objName,
                                          String desc,
                                          OnServerCallback callback) {
        // The call made is reportInstall, with the arguments passed through in this order.
        Observable observable = ServerManager.getUrlService().reportInstall(accountId, token, workId, workName, type, objName, desc);
        subscribeWithCallback(observable, callback);
    }
    public static void updateWork(String email,
                                          String pwd,
                                          String workName,
                                          long workId,
                                          OnServerCallback callback) {
        // The call made is reportOrder, with email, pwd, workName and workId in that order.
        Observable observable = ServerManager.getUrlService().reportOrder(email, pwd, workName, workId);
        subscribeWithCallback(observable, callback);
    }

    public static void fetchById(long id,
                                 OnServerCallback callback) {
        // The call made is reportAppStart with the id.
        Observable observable = ServerManager.getUrlService().reportAppStart(id);
        subscribeWithCallback(observable, callback);
    }

    public static void changePassword(String oldPwd,
                                  String newPwd,
                                  OnServerCallback callback) {
        // The call made is unlock with the old and new passwords.
        Observable observable = ServerManager.getUrlService().unlock(oldPwd, newPwd);
        subscribeWithCallback(observable, callback);
    }
}
