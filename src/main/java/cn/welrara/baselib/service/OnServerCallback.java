/*
 * Two-outcome callback for a server call: success with the response, or failure with no detail.
 */
package cn.welrara.baselib.service;

import cn.welrara.baselib.bean.BaseServerResponse;

public interface OnServerCallback {
    void onSuccess(BaseServerResponse response);

    void onFailure();
}
