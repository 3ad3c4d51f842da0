/*
 * Holds process-wide state for a WebView-based app. initByApplication fills the paths, flags and
 * Weixin SDK handle from resources, and getShowWebView lazily builds one WebView on the
 * application context so that it outlives any single activity. Pages are served from encrypted
 * files under rootpath through the sttunlocal scheme, while other main-frame links go to an
 * external viewer. When a page finishes, app and device details are pushed into
 * window.inandroidapp, and later Wi-Fi and Weixin auth or pay results reach the page through the
 * same object. The current MainActivity is held weakly, so callbacks that need it check for null
 * first.
 */
package com.landedor.go.android;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.landedor.httpupdater.CipherMethod;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.crypto.CipherInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class BaseConfig {

	public static final String TAG = "sttungo";
	public static final boolean forcePorttrait = false;
	public static final String osversion = Build.VERSION.RELEASE;
	
	/**
	 * Scheme of the local bundle. It is compared case-insensitively when deciding permissions,
	 * navigation and file serving.
	 */
	public static final String localscheme = "sttunlocal";
	/**
	 * Entry page. Its path /main/index.html resolves to rootpath/main/index.html in
	 * shouldInterceptRequest.
	 */
	private static final String local_load_url = "sttunlocal://localhost/main/index.html";

	/**
	 * Both flags stay false unless initByApplication reads the string "true", in any case, from
	 * resources.
	 */
	private static boolean _clientdebug = false;
	private static boolean _fixedmobileversion = false;
	
	private static String WEIXIN_APP_ID;
	/**
	 * Stays null if initByApplication fails before creating it. weixinSendAuth and weixinSendPay
	 * check for null and return early.
	 */
	private static IWXAPI weixin_api = null;
	
	/**
	 * Canonical app files directory. It is also the input to CipherMethod.create, so it must be
	 * set before the first local page is served.
	 */
	private static File storeinner;
	private static File rootpath;
	private static String serverinfo_url;
	private static File mainpath;
	private static File maincache;
	private static File coursepath;
	private static File coursecache;
	/**
	 * The external "httpmaincache" directory when one exists, otherwise cacheDir/httpmain. It has
	 * no getter and only serves to derive maincache and coursecache.
	 */
	private static File cachepath;
	private static String packagename;
	private static String appversionname;
	private static String appusertag;
	private static String updaterurl;
	private static String apporg;

	public static File getStoreInner() {
		return storeinner;
	}

	public static File getRootpath() {
		return rootpath;
	}

	public static String getServerinfoUrl() {
		return serverinfo_url;
	}

	public static File getMainPath() {
		return mainpath;
	}

	public static File getMainCache() {
		return maincache;
	}

	public static File getCoursepath() {
		return coursepath;
	}

	public static File getCoursecache() {
		return coursecache;
	}

	public static String getPackagename() {
		return packagename;
	}

	public static String getUpdaterurl() {
		return updaterurl;
	}
	
	public static boolean isClientDebug() {
		return _clientdebug;
	}

	public static boolean isFixedMobileVersion() {
		return _fixedmobileversion;
	}

	/**
	 * Stored only. apporg reaches the page as "org" on the next onPageFinished.
	 */
	public static void setUpdaterUrlAndOrg(String updaterurl, String apporg) {
		BaseConfig.updaterurl = updaterurl;
		BaseConfig.apporg = apporg;
	}
	
	/**
	 * Weak so that the static field does not keep a destroyed activity alive. get() returns null
	 * until setMainActivity runs, or after the activity is collected.
	 */
	private static WeakReference<MainActivity> mainActivity = new WeakReference<>(null);

	static void setMainActivity(MainActivity a) {
		mainActivity = new WeakReference<MainActivity>(a);
	}	

	static MainActivity getMainActivity() {
		return mainActivity.get();
	}
	
	private static WebView showwebview = null;

	/**
	 * Built once and reused, so callers must be on the UI thread, where a WebView is created and
	 * configured. Because it uses the application context, MainActivity can detach and reattach
	 * the same instance across recreation without loading the page again. The view stays hidden
	 * for 1000 ms and is then shown. loadUrl starts at local_load_url, which
	 * shouldInterceptRequest answers from disk.
	 */
	static WebView getShowWebView() {

		if (showwebview == null) {
			showwebview = new WebView(LandedorApplication.getInstance().getApplicationContext()) {
				@Override
				protected void onScrollChanged(int l, int t, int oldl, int oldt) {
					super.onScrollChanged(l, t, oldl, oldt);
					// keep the page pinned to the top-left corner
					scrollTo(0, 0);
				}
			};
			showwebview.setWebViewClient(new MyWebViewClient());
			// Kept in a static field so that getWebChromeClientFilePathCallback can later reach
			// the saved callback from MainActivity.
			showwebview.setWebChromeClient(MyWebChromeClient.chromeViewClient = new MyWebChromeClient());
			// Passing true also clears disk files, so nothing from a previous run is served from
			// the HTTP cache.
			showwebview.clearCache(true);

			WebView.setWebContentsDebuggingEnabled(isClientDebug());

			// Exposed to pages as window.androidapp. The object comes from LandedorApplication.
			showwebview.addJavascriptInterface(LandedorApplication.getInstance().createJaveScriptObject(), "androidapp");

			WebSettings webSettings = showwebview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setMediaPlaybackRequiresUserGesture(false);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setDomStorageEnabled(true);

			String ua = webSettings.getUserAgentString();
			// Appends a fixed token to the default user agent of every request this WebView sends.
			ua = ua + " appvendor.example";
			webSettings.setUserAgentString(ua);

			showwebview.setVisibility(View.INVISIBLE);
			showwebview.postDelayed(() -> {
				showwebview.setVisibility(View.VISIBLE);
			}, 1000);

			showwebview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			showwebview.setBackgroundColor(LandedorApplication.getInstance().getResources().getColor(android.R.color.black, null));
			showwebview.loadUrl(local_load_url);
		}

		return showwebview;
	}

	/**
	 * Returns the callback saved by the latest onShowFileChooser, or null if no chooser has been
	 * shown. getShowWebView must run first, because chromeViewClient is assigned only there.
	 */
	static ValueCallback<Uri[]> getWebChromeClientFilePathCallback() {

		return MyWebChromeClient.chromeViewClient.filePathCallback;
	}

	private final static class MyWebChromeClient extends WebChromeClient {

		private static MyWebChromeClient chromeViewClient;
		private ValueCallback<Uri[]> filePathCallback;

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			// Every requested resource is granted, but only to pages from the local scheme. A null
			// origin or any other scheme is denied.
			Uri origin = request.getOrigin();
			if (origin != null && localscheme.equalsIgnoreCase(origin.getScheme())) {
				request.grant(request.getResources());
			} else {
				request.deny();
			}
		}

		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams params) {

			// With no activity there is nothing to launch the picker from. Returning false tells
			// the WebView that no chooser was shown.
			MainActivity activity = mainActivity.get();

			if (activity == null)
				return false;

			// Replaces any earlier callback. MainActivity.onActivityResult later delivers the
			// picked Uri, or null, to it.
			this.filePathCallback = filePathCallback;

			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// params is ignored, so the picker always asks for one image.
			intent.setType("image/*");

			Intent chooserIntent = Intent.createChooser(intent, "Choose");
			activity.startActivityForResult(chooserIntent, MainActivity.CHOOSE_REQUEST_CODE);
			return true;
		}
	}

	
	private final static class MyWebViewClient extends WebViewClient {

		private static CipherMethod ciphermethod;

		/**
		 * Created from storeinner on first use and then reused. Checked exceptions from
		 * CipherMethod.create are rethrown unchecked, so a failure surfaces inside
		 * shouldInterceptRequest.
		 */
		private static CipherMethod getCipherMethod() {
			try {
				if (ciphermethod == null)
					ciphermethod = CipherMethod.create(BaseConfig.getStoreInner());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return ciphermethod;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished " + url + " : " + view.getWidth() + " " + view.getHeight());

			try {
				// Runs after every finished load, reloads included, so the page receives these
				// values each time. wifivalid reflects the network at that moment; later changes
				// arrive through setWifiValid.
				JSONStringer stringer = new JSONStringer(). //
						object(). //
						key("identifier").value(packagename).key("usertag").value(appusertag).key("org").value(apporg)
						.key("version").value(appversionname).key("osversion").value(osversion).key("clientdebug")
						.value(isClientDebug()).key("fixedmobile").value(isFixedMobileVersion()).key("weixinappinstalled")
						.value(isWeixinAppInstalled()).key("wifivalid").value(LandedorApplication.getInstance().isNetworkWifi());
				// Called while the object is still open, so the application can append its own
				// keys before endObject closes it.
				LandedorApplication.getInstance().onWebViewPageFinished(stringer);
				String injs = stringer.endObject().toString();

				// String.raw keeps the backslashes of JSON escapes intact, so __init__ receives
				// the JSON text unchanged and parses it itself.
				injs = "window.inandroidapp.__init__(String.raw `" + injs + "`);";

				// Uses the shared field rather than view. Both are the same instance, because this
				// client is attached only in getShowWebView.
				showwebview.evaluateJavascript(injs, null);

				Log.i(TAG, "inandroidapp.__init__ : " + injs);

			} catch (Exception ex) {
				Log.e(TAG, "inandroidapp.__init__", ex);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			Log.v(TAG, "shouldOverrideUrlLoading 2" + request.getUrl());

			final Uri uri = request.getUrl();
			// Returning false lets the WebView load the URL itself, so subframe loads and
			// local-scheme pages stay inside. An https link clicked in the main frame falls
			// through instead: it is opened with ACTION_VIEW and cancelled here.
			if (!request.isForMainFrame() || (uri != null && localscheme.equalsIgnoreCase(uri.getScheme())))
				return false;

			// pages outside the local bundle are handed to an external viewer
			MainActivity activity = mainActivity.get();
			if (activity != null && uri != null) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException ex) {
					Log.w(TAG, "shouldOverrideUrlLoading " + uri, ex);
				}
			}

			// Returns true even when there is no activity or no handler app, so the link is
			// dropped rather than loaded in this view.
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

			final Uri uri = request.getUrl();

			// Only local-scheme requests are served here. The null returned for all others lets
			// the WebView fetch them normally.
			if (localscheme.equalsIgnoreCase(uri.getScheme())) {

				try {
					final String path = uri.getPath();
					Log.v(TAG, "shouldInterceptRequest " + uri + " " + path);

					String extension = MimeTypeMap.getFileExtensionFromUrl(path);
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					// The URI path is joined under rootpath as it is. For example,
					// /main/index.html becomes rootpath/main/index.html, with extension html and
					// mimetype text/html. An unknown extension gives a null mimetype.
					File file = new File(getRootpath(), path);
					InputStream in = new FileInputStream(file);

					// local files are stored encrypted and decrypted on the fly
					CipherInputStream cin = new CipherInputStream(in, getCipherMethod().getCipher(false));

					// Every type is labelled utf-8, binary ones included. The charset only matters
					// for text.
					return new WebResourceResponse(mimetype, "utf-8", cin);

				} catch (FileNotFoundException ex) {
					// A missing file is only logged. Falling through to null leaves the request to
					// the WebView's own handling.
					Log.v(TAG, "shouldInterceptRequest" + uri, ex);
				}
			}

			return null;
		}
	}

	/**
	 * Bridge methods are called on a WebView background thread. Every method except appQuit
	 * therefore posts its work with runOnUiThread, and each does nothing once the activity is
	 * gone.
	 */
	private final static class JaveScriptObject {

		@JavascriptInterface
		public void appQuit() {

			Log.i(TAG, "JaveScriptObject.appQuit");

			MainActivity activity = mainActivity.get();
			if (activity != null) {
				activity.finish();
			}
		}

		@JavascriptInterface
		public void doRepair() {

			Log.i(TAG, "JaveScriptObject.doRepair");

			MainActivity activity = mainActivity.get();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					activity.startRepair();
				});
			}
		}

		@JavascriptInterface
		public void showClassRoom(String url) {

			Log.i(TAG, "JaveScriptObject.showClassRoom");

			MainActivity activity = mainActivity.get();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					activity.showClassRoom(url);
				});
			}
		}
		
		@JavascriptInterface
		public void weixinAuth(String context) {

			Log.i(TAG, "JaveScriptObject.weixinAuth " + context);

			MainActivity activity = mainActivity.get();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					// The page's context string is passed on as the auth request state.
					BaseConfig.weixinSendAuth(context);
				});
			}
		}

		@JavascriptInterface
		public void weixinPay(String payJson) {

			Log.i(TAG, "JaveScriptObject.weixinPay " + payJson);

			MainActivity activity = mainActivity.get();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					BaseConfig.weixinSendPay(payJson);
				});
			}
		}
		
		@JavascriptInterface
		public void weiqiBoard(String params) {

			Log.i(TAG, "JaveScriptObject.weiqiBoard " + params);

			MainActivity activity = mainActivity.get();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					// Passes the raw params string on untouched, together with the shared WebView.
					WeiqiBoard.getInstance().process(showwebview, params);
				});
			}
		}
	}

	/**
	 * Must run before getShowWebView and the first page load, because the paths, flags and cipher
	 * input all come from here. Any exception is logged and swallowed, so fields after the failing
	 * step stay unset. For example, a failed package-info lookup leaves weixin_api null.
	 */
	static void initByApplication(Application application) {

		try {

			Context context = application.getApplicationContext();

			BaseConfig.serverinfo_url = context.getString(R.string.serverinfo_url);
			BaseConfig.appusertag = context.getString(R.string.usertag);
			WEIXIN_APP_ID = context.getString(R.string.weixin_appid);
			// Any other resource value, such as "1" or "yes", leaves the flag false.
			BaseConfig._clientdebug = "true".equalsIgnoreCase(context.getString(R.string.appdebug));
			BaseConfig._fixedmobileversion = "true".equalsIgnoreCase(context.getString(R.string.fixedmobile));

			BaseConfig.storeinner = context.getFilesDir().getCanonicalFile();
			BaseConfig.rootpath = new File(storeinner, "httpmain");

			// getExternalFilesDir returns null when shared storage is unavailable, hence the
			// fallback to the internal cache directory.
			BaseConfig.cachepath = context.getExternalFilesDir("httpmaincache");
			if (BaseConfig.cachepath == null)
				BaseConfig.cachepath = new File(context.getCacheDir().getCanonicalFile(), "httpmain");
			else
				BaseConfig.cachepath = BaseConfig.cachepath.getCanonicalFile();

			Log.i(TAG, "mainpath " + rootpath);
			Log.i(TAG, "cachepath " + cachepath);

			BaseConfig.mainpath = new File(rootpath, "main");
			BaseConfig.maincache = new File(cachepath, "main");

			// Only the main directories are created here; the course directories are not.
			BaseConfig.mainpath.mkdirs();
			BaseConfig.maincache.mkdirs();

			BaseConfig.coursepath = new File(rootpath, "course");
			BaseConfig.coursecache = new File(cachepath, "course");

			packagename = application.getPackageName();
			appversionname = application.getPackageManager().getPackageInfo(packagename, 0).versionName;

			Log.i(TAG, "packagename : " + packagename);
			Log.i(TAG, "appversionname : " + appversionname);
			
			// The third argument turns on signature checking in the SDK.
			BaseConfig.weixin_api = WXAPIFactory.createWXAPI(application.getApplicationContext(), BaseConfig.WEIXIN_APP_ID, true);

			if (BaseConfig._clientdebug) { 
				setupWeixinApiLog();
			}

			// The result of registerApp and the install state are only logged, never acted on.
			Log.i(TAG, "weixin_api.registerApp " + BaseConfig.weixin_api.registerApp(BaseConfig.WEIXIN_APP_ID) + " installed "
					+ BaseConfig.weixin_api.isWXAppInstalled());

		} catch (Exception ex) {

			Log.e(TAG, "initByApplication", ex);
		}
	}

	private static void setupWeixinApiLog() {
		// Every SDK level, errors included, is forwarded at info level with a "weixin_api : tag :
		// " prefix.
		BaseConfig.weixin_api.setLogImpl(new ILog() {

			@Override
			public void v(String tag, String log) {
				Log.i(TAG, "weixin_api : " + tag + " : " + log);
			}

			@Override
			public void d(String tag, String log) {
				Log.i(TAG, "weixin_api : " + tag + " : " + log);
			}

			@Override
			public void i(String tag, String log) {
				Log.i(TAG, "weixin_api : " + tag + " : " + log);
			}

			@Override
			public void w(String tag, String log) {
				Log.i(TAG, "weixin_api : " + tag + " : " + log);
			}

			@Override
			public void e(String tag, String log) {
				Log.i(TAG, "weixin_api : " + tag + " : " + log);
			}
		});
	}

	/**
	 * Callable from any thread, because the script is posted to the UI thread, which
	 * evaluateJavascript requires. With v true it evaluates
	 * window.inandroidapp.__wifiValid__(true);. Nothing happens when no activity is alive.
	 */
	public static void setWifiValid(boolean v) {

		MainActivity activity = mainActivity.get();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				String js = "window.inandroidapp.__wifiValid__(" + (v ? "true" : "false") + ");";
				showwebview.evaluateJavascript(js, null);
				
				Log.i(TAG, "inandroidapp.__wifiValid__ : " + js);
			});
		}
	}

	public static boolean isWeixinAppInstalled() {
		return BaseConfig.weixin_api.isWXAppInstalled();
	}

	public static void weixinHandleIntent(Activity activity, IWXAPIEventHandler handler) {
		// The SDK reads the intent this activity was started with and calls handler with what it
		// decodes. The boolean result is only logged.
		Log.i(TAG, "weixin_api.handleIntent " + BaseConfig.weixin_api.handleIntent(activity.getIntent(), handler));
	}

	public static void weixinSendAuth(String context) {

		if (BaseConfig.weixin_api == null)
			return;

		// send oauth request
		final SendAuth.Req req = new SendAuth.Req();
		// Asks for the user-info scope. state travels with the request unchanged.
		req.scope = "snsapi_userinfo";
		req.state = context;
		BaseConfig.weixin_api.sendReq(req);
	}

	public static void weixinSendPay(String payJson) {

		if (BaseConfig.weixin_api == null)
			return;

		try {
			// Each of the seven keys is read with getString, so a missing key throws
			// JSONException; the request is then not sent and the error is logged. JSON keys are
			// lower case while PayReq fields are camelCase, e.g. "noncestr" fills nonceStr.
			JSONObject json = new JSONObject(payJson);

			final PayReq req = new PayReq();
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.packageValue = json.getString("package");
			req.sign = json.getString("sign");

			BaseConfig.weixin_api.sendReq(req);

		} catch (Exception ex) {
			Log.e(TAG, "weixinSendPay Exception " + payJson, ex);
		}
	}

	/**
	 * Does no thread switch of its own, so callers must be on the UI thread for
	 * evaluateJavascript.
	 */
	public static void weixinAuthReponse(int errorcode, String code, String context) {

		try {
			String outjson = new JSONStringer().//
					object().//
					key("errorcode").value(errorcode).//
					key("code").value(code).//
					key("context").value(context).//
					endObject().//
					toString();

			// JSONObject.quote turns the JSON into a quoted JavaScript string, so the page
			// receives text to parse. For errorcode 0, code "abc" and context "x", the argument is
			// "{\"errorcode\":0,\"code\":\"abc\",\"context\":\"x\"}".
			String js = "window.inandroidapp.__weixinAuthResponse__(" + JSONObject.quote(outjson) + ");";

			showwebview.evaluateJavascript(js, null);
			
			Log.i(TAG, "inandroidapp.weixinAuthReponse : " + js);

		} catch (JSONException ex) {
			Log.e(TAG, "inandroidapp.weixinAuthReponse", ex);
		}
	}
	
	public static void weixinPayReponse(int errorcode, String partnerOrderId, String prepayid) {

		try {
			// Same shape as the auth response, except that the partner order id goes under "code"
			// and prepayid is added.
			String outjson = new JSONStringer().//
					object().//
					key("errorcode").value(errorcode).//
					key("code").value(partnerOrderId).//
					key("prepayid").value(prepayid).//
					endObject().//
					toString();

			String js = "window.inandroidapp.__weixinPayResponse__(" + JSONObject.quote(outjson) + ");";

			showwebview.evaluateJavascript(js, null);
			
			Log.i(TAG, "inandroidapp.weixinPayReponse : " + js);

		} catch (JSONException ex) {
			Log.e(TAG, "inandroidapp.weixinPayReponse", ex);
		}
	}

	private static void dun163QuickLoginReponse(int errorcode, String YDToken, String accessCode) {
		try {
			String outjson = new JSONStringer().//
					object().//
					key("errorcode").value(errorcode).//
					key("YDToken").value(YDToken).//
					key("accessCode").value(accessCode).//
					endObject().//
					toString();

			// Unlike the two Weixin responses, this wraps the JSON in a String.raw template
			// literal instead of JSONObject.quote, as the __init__ call does.
			String js = "window.inandroidapp.__dun163QuickLoginResponse__(String.raw `" + outjson + "`);";

			showwebview.evaluateJavascript(js, null);
			
			Log.i(TAG, "inandroidapp.__dun163QuickLoginResponse__ : " + js);

		} catch (JSONException ex) {
			Log.e(TAG, "inandroidapp.__dun163QuickLoginResponse__", ex);
		}
	}
}
