/* Stand-in for the one-tap login SDK (a sign-in service that is not on this machine). */
package com.rich.oauth.callback;

public interface InitCallback {
    void onInitSuccess();

    void onInitFailure(String message);
}
