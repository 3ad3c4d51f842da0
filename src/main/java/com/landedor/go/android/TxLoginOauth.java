/*
 * Drives one-tap phone-number login through the RichAuth SDK for the embedded web page.
 * onHtmlLoginShow runs a pre-login and, only on success, tells the page through
 * __txLoginOauthEnable__ that the option can be offered. login then checks runtime permissions,
 * opens the SDK's authorization page styled by buildUIConfig, and reports each outcome to
 * __txLoginOauthResponse__. Every response is a JSON object with carrier, token and the caller's
 * loginContext, plus a cancel or error key, passed to the page as a quoted string. RichAuth must
 * already be initialized, which the Weixin constructor does when a login app id is set.
 */
package com.landedor.go.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.rich.oauth.callback.PreLoginCallback;
import com.rich.oauth.callback.TokenCallback;
import com.rich.oauth.core.RichAuth;
import com.rich.oauth.core.UIConfigBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class TxLoginOauth {

	public static final String TAG = "sttungo";

	public static void onHtmlLoginShow(MainActivity mainActivity, WebView webView, Weixin weixin) {
		// Without a Weixin instance, or with an empty login app id, RichAuth was never
		// initialized, so the page is simply never told the feature exists.
		if (weixin == null) {
			return;
		}

		if (!weixin.isLoginOauthValied()) {
			return;
		}

		RichAuth.getInstance().preLogin(mainActivity, new PreLoginCallback() {

			@Override
			public void onPreLoginSuccess() {
				Log.i(TAG, "RichAuth onPreLoginSuccess");

				// The SDK callback is not assumed to be on the UI thread, and evaluateJavascript
				// has to run there.
				mainActivity.runOnUiThread(() -> {
					webView.evaluateJavascript(
							"window.inandroidapp.__txLoginOauthEnable__();",
							null
					);
				});
			}

			@Override
			public void onPreLoginFailure(String errorMessage) {
				// Only logged; with no enable call the page keeps the option hidden.
				Log.i(TAG, "RichAuth onPreLoginFailure : " + errorMessage);
			}
		});
	}

	public static void login(MainActivity mainActivity, WebView webView, String loginContext) {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and removeIf
		// below would throw UnsupportedOperationException.
		List<String> requestPermissions = new ArrayList<>(Arrays.asList(
				Manifest.permission.CHANGE_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE
		));

		// Keeps only permissions not yet granted; if only READ_PHONE_STATE is missing, the list
		// shrinks to that single entry.
		requestPermissions.removeIf(
				perm -> ActivityCompat.checkSelfPermission(mainActivity, perm) == PackageManager.PERMISSION_GRANTED
		);

		// With any permission missing, the page gets a cancel response at once, the system prompt
		// is shown, and the method returns; nothing here resumes the login after the user answers,
		// so the page must call login again.
		if (!requestPermissions.isEmpty()) {
			Log.i(TAG, "requestPermissions " + requestPermissions);

			try {
				String json = new JSONStringer().object()
						.key("carrier").value("")
						.key("token").value("")
						.key("context").value(loginContext)
						.key("cancel").value(true)
						.endObject().toString();

				final String script = "window.inandroidapp.__txLoginOauthResponse__(" + JSONObject.quote(json) + ");";
				webView.evaluateJavascript(script, null);

				Log.i(TAG, "inandroidapp.__weixinAuthResponse__ : " + script);

			} catch (JSONException e) {
				Log.e(TAG, "inandroidapp.__weixinAuthResponse__", e);
			}

			// Request code 0 identifies this request when the activity receives the permission
			// result.
			ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[0]), 0);

			return;
		}

		UIConfigBuild uiConfigBuild = buildUIConfig(webView);

		// The SDK shows its authorization page and answers through these callbacks; success,
		// failure and back press each send one response to the page, while the other callbacks are
		// only logged.
		RichAuth.getInstance().login(mainActivity, new TokenCallback() {

			@Override
			public void onTokenSuccessResult(String token, String carrier) {
				Log.i(TAG, "onTokenSuccessResult " + carrier);

				try {
					// Carrier "X", token "T" and context "c1" give
					// {"carrier":"X","token":"T","context":"c1"}; having neither cancel nor error
					// is what marks success for the page.
					String json = new JSONStringer().object()
							.key("carrier").value(carrier)
							.key("token").value(token)
							.key("context").value(loginContext)
							.endObject().toString();

					final String script = "window.inandroidapp.__txLoginOauthResponse__(" + JSONObject.quote(json) + ");";
					webView.evaluateJavascript(script, null);

					Log.i(TAG, "inandroidapp.__txLoginOauthResponse__");

				} catch (JSONException e) {
					Log.e(TAG, "inandroidapp.__txLoginOauthResponse__", e);
				}
			}

			@Override
			public void onTokenFailureResult(String error) {
				Log.i(TAG, "onTokenFailureResult " + error);

				try {
					// Differs from a cancellation by carrying the SDK's message under error
					// instead of cancel:true, with carrier and token left empty.
					String json = new JSONStringer().object()
							.key("carrier").value("")
							.key("token").value("")
							.key("context").value(loginContext)
							.key("error").value(error)
							.endObject().toString();

					final String script = "window.inandroidapp.__txLoginOauthResponse__(" + JSONObject.quote(json) + ");";
					webView.evaluateJavascript(script, null);

					Log.i(TAG, "inandroidapp.__weixinAuthResponse__ : " + script);

				} catch (JSONException e) {
					Log.e(TAG, "inandroidapp.__weixinAuthResponse__", e);
				}
			}

			@Override
			public void onOtherLoginWayResult() {
				Log.i(TAG, "onOtherLoginWayResult");
			}

			@Override
			public void onBackPressedListener() {
				Log.i(TAG, "onBackPressedListener");

				try {
					// Same payload as the missing-permission case, so leaving the authorization
					// page reads to the page as a user cancel.
					String json = new JSONStringer().object()
							.key("carrier").value("")
							.key("token").value("")
							.key("context").value(loginContext)
							.key("cancel").value(true)
							.endObject().toString();

					final String script = "window.inandroidapp.__txLoginOauthResponse__(" + JSONObject.quote(json) + ");";
					webView.evaluateJavascript(script, null);

					Log.i(TAG, "inandroidapp.__weixinAuthResponse__ : " + script);

				} catch (JSONException e) {
					Log.e(TAG, "inandroidapp.__weixinAuthResponse__", e);
				}
			}

			@Override
			public void onCheckboxChecked(Context context, JSONObject json) {
				Log.i(TAG, "onCheckboxChecked");
			}

			@Override
			public void onLoginClickComplete(Context context, JSONObject json) {
				Log.i(TAG, "onLoginClickComplete");
			}

			@Override
			public void onLoginClickStart(Context context, JSONObject json) {
				Log.i(TAG, "onLoginClickStart");
			}

			@Override
			public void onCheckboxCheckedChange(boolean checked) {
				Log.i(TAG, "onCheckboxCheckedChange");
			}
		}, uiConfigBuild);
	}

	/**
	 * Lays out the SDK's authorization dialog: the phone number, the login button using
	 * R.drawable.btn_rectangle, the privacy line with its checkbox, and a 300 by 300 windowed page
	 * themed by R.style.loginDialog.
	 */
	private static UIConfigBuild buildUIConfig(WebView webView) {
		UIConfigBuild.Builder builder = new UIConfigBuild.Builder();


		//沉浸式状态栏以及状态栏颜色
		builder.setStatusBar(0, true);
		//设置号码字体颜色
		builder.setNumberColor(Color.BLUE);
		//设置号码字体大小
		builder.setNumberSize(20, true);
		builder.setNumberOffsetX(0);
		// The number, button and privacy line are placed at increasing vertical offsets (30, 80,
		// 120) so they stack without overlapping.
		builder.setNumFieldOffsetY(30);


		return builder

				.setLoginBtnText("一键登录")
				.setLoginBtnTextSize(20)
				.setLoginBtnTextBold(false)
				.setLoginBtnWidth(300)
				.setLoginBtnHight(30)
				.setLoginBtnTextColor(Color.WHITE)
				.setLoginBtnBg(R.drawable.btn_rectangle)
				.setLogBtnOffsetY(80)
				.setLogBtnMarginLeft(60)
				.setLogBtnMarginRight(60)


				//隐私栏底部协议
				.setProtocolSelected(true)
				.setPrivacyContentText("阅读并同意$$运营商条款$$进行本机号码登录")
				//文字颜色   第一个字体家常  第二个隐私条款文字颜色
				.setPrivacyColor(0xff0085d0, 0xff666666)
				.setPrivacyOffsetY(120)
				.setPrivacyMarginLeft(1)
				.setPrivacyMarginRight(1)
				.setPrivacyTextSize(10)
				//可不设置默认与文字颜色一致 设置隐私条款基础文字颜色
				.setClauseBaseColor(0xff666666)
				//设置隐私条款名称颜色
				.setClauseColor(0xff0085d0)
				//设置四个控件全部居中 优先级为由高到底 居中》偏移 默认为千分比
				.setIsGravityCenter(false)
				//设置复选框位置   0-13  0-6为左侧 7-13为融合隐私下方
				.setCheckBoxLocation(0)

				//设置复选框宽度
				.setCheckBoxImageWidth(15)
				//设置复选框高度
				.setCheckBoxImageheight(15)

				//隐私条款导航栏颜色
				.setPrivacyNavBgColor(Color.GREEN)
				//隐私栏字体颜色
				.setPrivacyNavTextColor(Color.BLUE)
				//隐私栏字体大小
				.setPrivacyNavTextSize(15)

				//软键盘弹出时关闭拉起授权页自适应键盘高度
				.setAuthPageWindowMode(false)
				//授权页宽
				.setAuthPageWindowWith(300)
				//授权页高
				.setAuthPageWindowHight(300)
				//相对于竖直方向中间位置偏移 单位DP
				.setAuthPageWindowOffsetX(0)
				//相对于水平方向中间位置偏移 单位DP
				.setAuthPageWindowOffsetY(0)
				//授权页主题样式控制授权页面弹出效果
				.setAuthPageWindowThemeId(R.style.loginDialog)
				//授权页背景阴影控制
				.setAuthPageWindowBottom(0)
				.setAutoClosAuthPage(true)
				.build();
	}
}
