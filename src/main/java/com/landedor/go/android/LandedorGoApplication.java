/*
 * Application subclass that supplies this app's hooks to LandedorApplication. At start it creates
 * a shared Weixin helper from two app ids in resources. It reports to the page whether the Weixin
 * app is installed and returns a bridge object that adds sign-in, payment, sharing and
 * mini-program calls to the base JaveScriptObject methods. Values such as the version name,
 * package name and debug flag are returned as constants.
 */
package com.landedor.go.android;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONStringer;

public final class LandedorGoApplication extends LandedorApplication {
    /**
     * Set in onInitApplication and null before that.
     */
    private static LandedorGoApplication instance = null;
    /**
     * Created once in onInitApplication; the bridge methods treat null as unavailable and skip the
     * call.
     */
    private static Weixin weixin = null;

    public static Weixin getWeixin() {
        return weixin;
    }

    public static LandedorGoApplication getInstance() {
        return instance;
    }

    @Override
    public void onInitApplication() {
        instance = this;

        String weixinAppid = getString(R.string.weixin_appid);
        String txloginAppid = getString(R.string.txloginauth_appid);
        weixin = new Weixin(this, weixinAppid, txloginAppid);
    }

    @Override
    public void onWebViewPageFinished(JSONStringer jsonStringer) throws Exception {
        // All four flags share one value, so the page gets true for each only when the helper
        // exists and reports the app as installed.
        boolean wxappinstalled = weixin != null && weixin.isWeixinAppInstalled();
        jsonStringer.key("weixinappinstalled").value(wxappinstalled).
                key("canopenwxmp").value(wxappinstalled).
                key("weixinauth").value(wxappinstalled).
                key("weixinpay").value(wxappinstalled);
    }

    @Override
    public void onUILoginShow() {
        MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> TxLoginOauth.onHtmlLoginShow(activity, BaseConfig.getShowWebView(), getWeixin()));
        }
    }

    @Override
    public Drawable getApplicationIcon() {
        return getApplicationContext().getDrawable(R.mipmap.ic_launcher);
    }

    @Override
    public JaveScriptObject createJaveScriptObject() {
        return new LandedorGoJaveScriptObject();
    }

    @Override
    public boolean needBackPressed() {
        // Read from a string resource, and only "true" in any letter case enables it.
        return "true".equalsIgnoreCase(getString(R.string.needbackpressed));
    }

    /**
     * Returns the entry unchanged.
     */
    public String buildBaseURL(String entry) {
        return entry;
    }

    @Override
    public String getAppVersionName() {
        return "2.0.0";
    }

    @Override
    public String getPackageName() {
        return "com.minetro.go.android";
    }

    @Override
    public boolean isDebugVersionNow() {
        return false;
    }

    /**
     * Extra bridge methods. Each checks for an activity, and the Weixin ones also check for the
     * helper, before posting the call to the UI thread.
     */
    private static final class LandedorGoJaveScriptObject extends JaveScriptObject {

        @JavascriptInterface
        public void weixinAuth(String state) {
            Log.i("sttungo", "JaveScriptObject.weixinAuth " + state);
            MainActivity activity = BaseConfig.getMainActivity();
            Weixin weixin =  LandedorGoApplication.getWeixin();
            if (null != activity && null != weixin) {
                activity.runOnUiThread(() -> weixin.weixinSendAuth(state));
            }
        }

        @JavascriptInterface
        public void weixinPay(String args) {
            Log.i("sttungo", "JaveScriptObject.weixinPay " + args);
            MainActivity activity = BaseConfig.getMainActivity();
            Weixin weixin =  LandedorGoApplication.getWeixin();
            if (null != activity && null != weixin) {
                activity.runOnUiThread(() -> weixin.weixinSendPay(args));
            }
        }

        @JavascriptInterface
        public void shareImageWXSceneTimeline(String args) {
            Log.i("sttungo", "JaveScriptObject.shareImageWXSceneTimelineo");
            MainActivity activity = BaseConfig.getMainActivity();
            Weixin weixin =  LandedorGoApplication.getWeixin();
            if (null != activity && null != weixin) {
                // Same as shareImageWXSceneSession except for the target scene constant.
                activity.runOnUiThread(() -> weixin.weixinShareImage(args, SendMessageToWX.Req.WXSceneTimeline));
            }
        }

        @JavascriptInterface
        public void shareImageWXSceneSession(String args) {
            Log.i("sttungo", "JaveScriptObject.shareImageWXSceneSession");
            MainActivity activity = BaseConfig.getMainActivity();
            Weixin weixin =  LandedorGoApplication.getWeixin();
            if (null != activity && null != weixin) {
                activity.runOnUiThread(() -> weixin.weixinShareImage(args, SendMessageToWX.Req.WXSceneSession));
            }
        }

        @JavascriptInterface
        public void txLoginOauth(String args) {
            Log.i("sttungo", "JaveScriptObject.txLoginOauth " + args);
            MainActivity activity = BaseConfig.getMainActivity();
            if (null != activity) {
                activity.runOnUiThread(() -> TxLoginOauth.login(activity, BaseConfig.getShowWebView(), args));
            }
        }

        /**
         * Unlike the other methods here, the payment request is made on the bridge thread and not
         * posted to the UI thread.
         */
        @JavascriptInterface
        public void aliPay(String args) {
            Log.i("sttungo", "JaveScriptObject.aliPay " + args);
            MainActivity activity = BaseConfig.getMainActivity();
            if (null != activity) {
                Taobao.payRequest(activity, args);
            }
        }

        @JavascriptInterface
        public void openWeixinMiniPrograme(String app, String path) {
            Log.i("sttungo", "JaveScriptObject.openWeixinMiniPrograme " + app + " " + path);
            MainActivity activity = BaseConfig.getMainActivity();
            Weixin weixin =  LandedorGoApplication.getWeixin();
            if (null != activity && null != weixin) {
                activity.runOnUiThread(() -> {
                    weixin.launchMiniProgram(app, path);
                });
            }
        }
    }

}
