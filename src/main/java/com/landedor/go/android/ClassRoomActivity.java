/*
 * Shows one lesson page in its own WebView, loading the URL from the "url" extra on the first
 * resume. The back button does nothing, so the page leaves through the returnSchool bridge call.
 */
package com.landedor.go.android;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ClassRoomActivity extends AppCompatActivity {

	private static final String TAG = "sttungo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_classroom);

		final WebView webview = findViewById(R.id.webview);
		webview.setWebViewClient(new MyWebViewClient());

		WebView.setWebContentsDebuggingEnabled(BaseConfig.isClientDebug());

		// The page sees this object as window.androidapp, and returnSchool is its only method.
		webview.addJavascriptInterface(new JaveScriptObject(), "androidapp");

		WebSettings wset = webview.getSettings();
		wset.setJavaScriptEnabled(true);
		wset.setDatabaseEnabled(true);
		wset.setMediaPlaybackRequiresUserGesture(false);

		// Stays hidden for 1000 ms after creation, then is shown.
		webview.setVisibility(View.INVISIBLE);
		webview.postDelayed(()->{
			webview.setVisibility(View.VISIBLE);
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// loaded once: a later resume keeps the lesson where it is
		String url = getIntent().getStringExtra("url");
		WebView webview = findViewById(R.id.webview);
		if (webview.getUrl() == null)
			webview.loadUrl(url);
	}

	private final class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished " + url + " : " + view.getWidth() + " " + view.getHeight());
		}
	}

	private void returnSchool() {
		finish();
	}

	/**
	 * Swallows back presses so that they never close the lesson.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	private final class JaveScriptObject {

		@JavascriptInterface
		public void returnSchool() {

			Log.i(TAG, "JaveScriptObject.returnSchool");
			// Bridge calls arrive off the UI thread, so finish is posted to the UI thread.
			runOnUiThread(ClassRoomActivity.this::returnSchool);
		}
	}
}
