/* Stand-in for the one-tap login SDK (a sign-in service that is not on this machine). */
package com.rich.oauth.callback;

import android.content.Context;

import org.json.JSONObject;

public interface TokenCallback {
    void onTokenSuccessResult(String token, String carrier);

    void onTokenFailureResult(String error);

    void onOtherLoginWayResult();

    void onBackPressedListener();

    void onCheckboxChecked(Context context, JSONObject json);

    void onLoginClickComplete(Context context, JSONObject json);

    void onLoginClickStart(Context context, JSONObject json);

    void onCheckboxCheckedChange(boolean checked);
}
