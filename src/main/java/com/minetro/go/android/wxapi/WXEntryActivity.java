/*
 * Receives the WeChat SDK's reply to a sign-in request and forwards its error code, auth code and
 * state to BaseConfig. onCreate passes the activity to BaseConfig.weixinHandleIntent, and each
 * response that reaches onResp closes the activity, whether or not it was a sign-in reply.
 */
package com.minetro.go.android.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.landedor.go.android.BaseConfig;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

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
            // Other response types are only logged, because the SendAuth.Resp cast below would
            // fail for them.
            if(resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
                Log.i("sttungo", "WXEntryActivity " + resp.getType() + " " + resp.errCode + " " + resp.errStr);
                return;
            }
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            BaseConfig.weixinAuthReponse(auth.errCode, auth.code, auth.state);
        } finally {
            // Runs in finally, so the activity closes on the early return and also when forwarding
            // throws.
            this.finish();
        }

    }
}
