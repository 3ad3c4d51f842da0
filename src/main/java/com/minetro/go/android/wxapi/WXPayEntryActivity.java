/*
 * Receives the WeChat SDK's reply to a payment request and forwards its error code, error text and
 * prepay id to BaseConfig. onCreate passes the activity to BaseConfig.weixinHandleIntent, and each
 * response that reaches onResp closes the activity, whether or not it was a payment reply.
 */
package com.minetro.go.android.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.landedor.go.android.BaseConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseConfig.weixinHandleIntent(this, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            // Other response types are only logged, because the PayResp cast below would fail for
            // them.
            if(resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
                Log.i("sttungo", "WXPayEntryActivity " + resp.getType() + " " + resp.errCode + " " + resp.errStr);
                return;
            }
            PayResp pay = (PayResp) resp;
            BaseConfig.weixinPayReponse(pay.errCode, pay.errStr, pay.prepayId);
        } finally {
            // Runs in finally, so the activity closes on the early return and also when forwarding
            // throws.
            this.finish();
        }
    }
}
