/*
 * Receives WeChat SDK callbacks for a login flow. onCreate and onNewIntent hand the current intent
 * to the IWXAPI, which calls back onResp. For a successful response of type 1, onResp builds the
 * OAuth access_token request from the returned code and passes it to WxNetworkUtil.doGet with the
 * main-thread handler and what value 1. The handler parses the JSON result into WxLoginInfo, posts
 * it on the default EventBus as message 8 and finishes the activity. An error response or an empty
 * result finishes without posting anything.
 */
package cn.vellelor.edu.paint.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.bean.WxLoginInfo;
import cn.vellelor.edu.paint.utils.WxNetworkUtil;
import cn.welrara.baselib.bean.EventBusMsg;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so the network result is parsed and posted on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 1) {
                    Bundle bundle = msg.getData();
                    try {
                        if (TextUtils.isEmpty(bundle.getString("result"))) {
                            WXEntryActivity.this.finish();
                            return;
                        }
                        Gson gson = new Gson();
                        WxLoginInfo wxLoginInfo = gson.fromJson(bundle.getString("result"), WxLoginInfo.class);
                        EventBusMsg message = new EventBusMsg(8, wxLoginInfo);
                        EventBus.getDefault().post(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached both after a successful post and after a parse exception, so the
                    // activity closes either way.
                    WXEntryActivity.this.finish();
                }
            }
        };
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        try {
            Intent intent = getIntent();
            wxApi.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops a pending network result so it is not handled after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == 1) {
            if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
                finish();
                return;
            }
            String code = ((SendAuth.Resp) baseResp).code;
            // The authorization code from the SendAuth response is exchanged for an access token.
            // The reply comes back to the handler as message what 1.
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET", code);
            WxNetworkUtil.doGet(handler, url, 1);
        }
    }
}
