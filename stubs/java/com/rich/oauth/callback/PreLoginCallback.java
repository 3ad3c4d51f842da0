/* Stand-in for the one-tap login SDK (a sign-in service that is not on this machine). */
package com.rich.oauth.callback;

public interface PreLoginCallback {
    void onPreLoginSuccess();

    void onPreLoginFailure(String errorMessage);
}
