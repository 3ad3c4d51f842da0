/*
 * Hosts the shared WebView from BaseConfig. On creation it registers itself weakly, requests any
 * network permissions not yet granted, and moves the WebView from its old parent into this
 * layout's webview container. It also launches the repair and classroom screens for the bridge and
 * receives the image picker's result.
 */
package com.landedor.go.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = "sttungo";

	/**
	 * Request code of the image picker started by BaseConfig's chrome client. onActivityResult
	 * routes on it.
	 */
	static final int CHOOSE_REQUEST_CODE = 0x9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		BaseConfig.setMainActivity(this);

		List<String> permissionlist = new ArrayList<String>( Arrays.asList(new String[] { 
				Manifest.permission.INTERNET, 
				Manifest.permission.ACCESS_NETWORK_STATE, 
				}));

		// Drops permissions that are already granted, so only the rest are requested. When none
		// are left, the request is skipped.
		permissionlist.removeIf((String e)->{
			return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, e);
		});
		
		if(!permissionlist.isEmpty()) {
			ActivityCompat.requestPermissions(this, 
					permissionlist.toArray(new String[0]), 
					0);
		}

		// the shared web view may still be attached to a previous activity
		WebView webview = BaseConfig.getShowWebView();
		ViewParent parent = webview.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			
			((ViewGroup) parent).removeView(webview);
		}
		
		((WebView) findViewById(R.id.webview)).addView(BaseConfig.getShowWebView());
		
		Log.i(TAG, "MainActivity.onCreate " + this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "MainActivity.onDestroy " + this);

		WebView webview = findViewById(R.id.webview);
		// Detaches the shared WebView so that it does not stay inside this destroyed activity's
		// views. The next onCreate adds it again.
		webview.removeAllViews();
	}

	/**
	 * Back presses are ignored, so the back button never closes this activity.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	void startRepair() {

		Intent intent = new Intent(this, UpdateActivity.class);
		// Marks this launch as a repair through the "__reqair__" extra.
		intent.putExtra("__reqair__", true);
		startActivity(intent);
	}
	
	void showClassRoom(String devurl) {

		Intent intent = new Intent(this, ClassRoomActivity.class);
		intent.putExtra("url", devurl);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CHOOSE_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				// Passes only the single Uri from getData, matching the one-image picker.
				Uri[] uris = new Uri[] { data.getData() };
				BaseConfig.getWebChromeClientFilePathCallback().onReceiveValue(uris);

			} else {
				// A cancelled pick still completes the callback with null, which ends the
				// WebView's pending chooser request.
				BaseConfig.getWebChromeClientFilePathCallback().onReceiveValue(null);
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
