/*
 * Tests the page's bridge calls to WeChat, Alipay and one-tap login. WeChat is not installed, so
 * the SDK refuses each sendReq and logs it, and counting those log lines counts the requests that
 * reached it. WeChat replies are imitated by sending the response bundle through the SDK's message
 * channel to the app's entry activity. The app's reply is then read from the JavaScript call it
 * made on the page. Alipay and one-tap login run against stubs that answer unpaid and with a token
 * failure.
 */
package com.landedor.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class WeixinAlipayLoginTest extends MainScreenCase {
    /**
     * These are the keys of a pay request. The test later renames "sign" to "nosign" to show that
     * a request missing a key sends nothing.
     */
    private static final String PAY = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"noncestr\":\"n1\","
            + "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}";

    /** How many requests reached the WeChat SDK's sendReq (it refuses them: WeChat is not installed). */
    private static long sentToWeixin() {
        // Only this message is counted, and the test compares counts taken before and after, so
        // earlier lines in the log do not matter.
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(l -> l.msg.startsWith("sendReq failed for wechat app signature check failed")).count();
    }

    /** The page's argument of a response sent as one quoted JSON string. */
    private static JSONObject quotedArgument(String function) throws Exception {
        String js = AppHarness.lastJavascript();
        assertTrue(js, js.startsWith("window.inandroidapp." + function + "("));
        // The argument is unpacked the same way as in the board test: it is wrapped in [ ],
        // parsed, and its one string is parsed again as JSON.
        return new JSONObject(new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]").getString(0));
    }

    /** WeChat answers the way it does: through the SDK's message channel to the app's entry activity. */
    private static Activity weixinReplies(BaseResp resp, String entryActivity) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = AppHarness.app().getPackageName();
        // The entry activities are in the com.minetro.go.android.wxapi package, which differs from
        // this test's package.
        args.targetClassName = "com.minetro.go.android.wxapi." + entryActivity;
        // The content names the app's own weixin_appid from its resources.
        args.content = "weixin://sendresp?appid=" + AppHarness.app().getString(R.string.weixin_appid);
        args.bundle = bundle;
        // send() must succeed, so that followStarted() has a started activity to create.
        assertTrue(MMessageActV2.send(AppHarness.app(), args));
        return AppHarness.followStarted().get();
    }

    @Test
    public void weixinRequestsGoToTheSdkAndItsRepliesReachThePage() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        long before = sentToWeixin();
        AppHarness.call("weixinAuth", "ctx-auth");
        AppHarness.call("weixinPay", PAY);
        AppHarness.call("shareImageWXSceneTimeline", base64);
        AppHarness.call("shareImageWXSceneSession", base64);
        AppHarness.call("openWeixinMiniPrograme", "gh_0001", "pages/index");
        // Five calls give five refusals: auth, pay, two image shares and the mini program.
        assertEquals(5, sentToWeixin() - before);
        // a pay request missing a key sends nothing
        AppHarness.call("weixinPay", PAY.replace("\"sign\"", "\"nosign\""));
        assertEquals(5, sentToWeixin() - before);

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "code-1";
        // The backticks and spaces check that the value comes back unchanged through the quoted
        // argument.
        auth.state = "ctx `auth`";
        Activity entry = weixinReplies(auth, "WXEntryActivity");
        assertTrue(entry.isFinishing());
        JSONObject authAnswer = quotedArgument("__weixinAuthResponse__");
        assertEquals(0, authAnswer.getInt("errorcode"));
        assertEquals("code-1", authAnswer.getString("code"));
        assertEquals("ctx `auth`", authAnswer.getString("context"));

        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.errStr = "cancelled `by user`";
        pay.prepayId = "pp1";
        Activity payEntry = weixinReplies(pay, "WXPayEntryActivity");
        assertTrue(payEntry.isFinishing());
        JSONObject payAnswer = quotedArgument("__weixinPayResponse__");
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, payAnswer.getInt("errorcode"));
        // The pay reply carries errStr under the key "code".
        assertEquals("cancelled `by user`", payAnswer.getString("code"));
        assertEquals("pp1", payAnswer.getString("prepayid"));

        // another response type is only logged, and the entry activity still closes
        String last = AppHarness.lastJavascript();
        Activity other = weixinReplies(new SendMessageToWX.Resp(), "WXEntryActivity");
        assertTrue(other.isFinishing());
        assertEquals(last, AppHarness.lastJavascript());
    }

    @Test
    public void aliPayAnswersThePageWithItsContext() throws Exception {
        AppHarness.call("aliPay", "{\"url\":\"alipay_sdk=1&biz_content=x\",\"context\":\"order-7\"}");
        // The Alipay answer arrives later, so the test idles until it does. String.valueOf guards
        // against a null result when no JavaScript has run yet.
        AppHarness.idleUntil(() -> String.valueOf(AppHarness.lastJavascript()).startsWith("window.inandroidapp.__aliPayResponse__("));
        JSONObject answer = quotedArgument("__aliPayResponse__");
        assertEquals("order-7", answer.getString("context"));
        // The PayTask stub always answers "unpaid", so resultStatus is never "9000".
        assertFalse("9000".equals(answer.getJSONObject("result").getString("resultStatus")));

        // malformed JSON sends nothing
        AppHarness.webView().evaluateJavascript("// mark", null);
        AppHarness.call("aliPay", "{\"url\":");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("// mark", AppHarness.lastJavascript());
    }

    @Test
    public void oneTapLoginIsOfferedAsksForPermissionsAndAnswersEveryOutcome() throws Exception {
        AppHarness.call("onLoginShow");
        assertEquals("window.inandroidapp.__txLoginOauthEnable__();", AppHarness.lastJavascript());

        // With the permissions not granted, the app answers cancel with the caller's context and
        // starts a permission request.
        AppHarness.call("txLoginOauth", "login-1");
        JSONObject cancel = quotedArgument("__txLoginOauthResponse__");
        assertTrue(cancel.getBoolean("cancel"));
        assertEquals("login-1", cancel.getString("context"));
        assertTrue(shadowOf(AppHarness.app()).getNextStartedActivity().getAction().contains("REQUEST_PERMISSIONS"));

        // Once the four permissions are granted, the login reaches the RichAuth stub. The stub
        // answers with a token failure, so the token is empty and the error is not.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        AppHarness.call("txLoginOauth", "login-2");
        JSONObject failed = quotedArgument("__txLoginOauthResponse__");
        assertEquals("login-2", failed.getString("context"));
        assertEquals("", failed.getString("token"));
        assertFalse(failed.getString("error").isEmpty());
    }
}
