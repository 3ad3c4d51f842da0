/*
 * Stand-in for the one-tap login SDK, a carrier sign-in service that is not on this machine: the
 * pre-login succeeds once init was given an app id, and every login answers with a token failure
 * saying that the service is not here. No token is ever made.
 */
package com.rich.oauth.core;

import android.app.Activity;
import android.content.Context;

import com.rich.oauth.callback.InitCallback;
import com.rich.oauth.callback.PreLoginCallback;
import com.rich.oauth.callback.TokenCallback;

public final class RichAuth {
    private static final RichAuth instance = new RichAuth();
    private String appId = "";

    private RichAuth() {
    }

    public static RichAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appId, InitCallback callback, long timeoutMillis) {
        this.appId = appId == null ? "" : appId;
        if (this.appId.isEmpty())
            callback.onInitFailure("no app id");
        else
            callback.onInitSuccess();
    }

    public void preLogin(Activity activity, PreLoginCallback callback) {
        if (appId.isEmpty())
            callback.onPreLoginFailure("not initialized");
        else
            callback.onPreLoginSuccess();
    }

    public void login(Activity activity, TokenCallback callback, UIConfigBuild config) {
        callback.onTokenFailureResult("the one-tap login service is not available on this machine");
    }
}
