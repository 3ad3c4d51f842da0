/*
 * Wraps the WeChat open SDK's IWXAPI for the app. The constructor registers the app id, registers
 * it again whenever the refresh broadcast arrives, and initializes RichAuth when a login app id is
 * given. Outgoing requests for login authorization, payment, image sharing and mini program launch
 * all go through sendReq. Results come back through weixinHandleIntent, and the two response
 * methods forward them to the page's JavaScript callbacks as quoted JSON strings.
 */
package com.landedor.go.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.core.RichAuth;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class Weixin {

	public static final String TAG = "sttungo weixin";

	/**
	 * Created once in the constructor; every request and registration below goes through this
	 * instance.
	 */
	private final IWXAPI weixin_api;
	private final String WEIXIN_APP_ID;
	/**
	 * An empty value turns one-tap login off; see isLoginOauthValied.
	 */
	private final String txloginauth_appid;

	public Weixin(Application application, String appId, String txAppId) {
		this.WEIXIN_APP_ID = appId;
		this.txloginauth_appid = txAppId;

		// The final true turns on the SDK's signature check of the target app.
		weixin_api = WXAPIFactory.createWXAPI(application.getApplicationContext(), appId, true);

		if (BaseConfig.isClientDebug()) {
			setupWeixinApiLog();
		}

		Log.i(TAG, "weixin_api.registerApp " + weixin_api.registerApp(appId) +
				" installed " + weixin_api.isWXAppInstalled()
		);
		// Registered on the Application, so it keeps working after individual activities are
		// destroyed; each broadcast repeats registerApp and logs the result.
		application.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 将该app注册到微信
				Log.i(TAG, "weixin_api.ACTION_REFRESH_WXAPP " +
						weixin_api.registerApp(WEIXIN_APP_ID) +
						" registerApp installed"
				);
			}
		}, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

		if (isLoginOauthValied()) {
			// 15 * 1000L is a 15,000 ms init timeout; the result is only logged, and TxLoginOauth
			// relies on its own preLogin outcome instead.
			RichAuth.getInstance().init(application, txloginauth_appid, new InitCallback() {
				@Override
				public void onInitSuccess() {
					Log.i(TAG, "RichAuth.onInitSuccess");
				}

				@Override
				public void onInitFailure(String message) {
					Log.i(TAG, "RichAuth.onInitFailure " + message);
				}
			}, 15 * 1000L);
		}
	}

	public boolean isWeixinAppInstalled() {
		return weixin_api.isWXAppInstalled();
	}

	public boolean isLoginOauthValied() {
		// Gates both the RichAuth init above and TxLoginOauth.onHtmlLoginShow.
		return !txloginauth_appid.isEmpty();
	}

	/**
	 * Reads the activity's current intent, so it must be called from the activity the SDK started
	 * with its result.
	 */
	public void weixinHandleIntent(Activity activity, IWXAPIEventHandler iwxapiEventHandler) {
		// 将接收到的intent和事件回调传递给 IWXAPI。
		Log.i(TAG, "weixin_api.handleIntent " +
				weixin_api.handleIntent(activity.getIntent(), iwxapiEventHandler));
	}

	private void setupWeixinApiLog() {
		weixin_api.setLogImpl(new ILog() {
			@Override
			public void v(String tag, String msg) {
				Log.v(Weixin.TAG, "weixin_api : " + tag + " : " + msg);
			}

			@Override
			public void d(String tag, String msg) {
				Log.d(Weixin.TAG, "weixin_api : " + tag + " : " + msg);
			}

			@Override
			public void i(String tag, String msg) {
				Log.i(Weixin.TAG, "weixin_api : " + tag + " : " + msg);
			}

			@Override
			public void w(String tag, String msg) {
				Log.w(Weixin.TAG, "weixin_api : " + tag + " : " + msg);
			}

			@Override
			public void e(String tag, String msg) {
				Log.e(Weixin.TAG, "weixin_api : " + tag + " : " + msg);
			}
		});
	}

	public void weixinSendAuth(String context) {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// The SDK returns state unchanged in its auth response, which is how the caller's context
		// can reach weixinAuthReponse.
		req.state = context;
		Log.i(TAG, "weixin_api.sendReq " + weixin_api.sendReq(req) +
				" installed " + weixin_api.isWXAppInstalled()
		);
	}

	/**
	 * Every listed key must be present; one missing key throws, the error is logged, and no
	 * request is sent.
	 */
	public void weixinSendPay(String params) {
		try {
			JSONObject json = new JSONObject(params);
			PayReq req = new PayReq();
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.packageValue = json.getString("package");
			req.sign = json.getString("sign");
			weixin_api.sendReq(req);
		} catch (Exception e) {
			Log.e(TAG, "weixinSendPay Exception " + params, e);
		}
	}

	public void weixinAuthReponse(int errorCode, String code, String context) {
		try {
			final String json = new JSONStringer().object()
				.key("errorcode").value(errorCode)
				.key("code").value(code)
				.key("context").value(context)
				.endObject().toString();

			// errorCode 0, code "abc" and context "c1" give
			// {"errorcode":0,"code":"abc","context":"c1"}, passed to the page as one quoted
			// string.
			final String script = "window.inandroidapp.__weixinAuthResponse__(" + JSONObject.quote(json) + ");";
			BaseConfig.getShowWebView().evaluateJavascript(script, null);

			Log.i(TAG, "inandroidapp.weixinAuthReponse : " + errorCode);

		} catch (JSONException e) {
			Log.e(TAG, "inandroidapp.weixinAuthReponse", e);
		}
	}

	public void weixinPayReponse(int errorCode, String code, String prepayid) {
		try {
			final String json = new JSONStringer().object()
				.key("errorcode").value(errorCode)
				.key("code").value(code)
				.key("prepayid").value(prepayid)
				.endObject().toString();

			// Keyed by prepayid instead of a context, so the page matches the response to the
			// payment it started.
			final String script = "window.inandroidapp.__weixinPayResponse__(" + JSONObject.quote(json) + ");";
			BaseConfig.getShowWebView().evaluateJavascript(script, null);

			Log.i(TAG, "inandroidapp.weixinPayReponse : " + script);

		} catch (JSONException e) {
			Log.e(TAG, "inandroidapp.weixinPayReponse", e);
		}
	}

	public void weixinShareImage(String base64data, int scene) {
		final byte[] decodedBytes = Base64.decode(base64data, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not a decodable image.
		final Bitmap imageToShare = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

		WXImageObject imageObject = new WXImageObject(imageToShare);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// nanoTime makes the transaction tag differ on every call, for example img123456789.
		req.transaction = "img" + System.nanoTime();
		req.message = msg;
		// scene selects the share target and is passed on from the caller unchecked.
		req.scene = scene;
		weixin_api.sendReq(req);
	}

	public void launchMiniProgram(String username, String path) {
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = username;
		req.path = path;
		// Always opens the release build of the mini program; path may point to a page inside it.
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
		weixin_api.sendReq(req);
	}
}
