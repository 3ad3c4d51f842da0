/*
 * Exposes methods to the page's JavaScript through the WebView bridge, and each one first looks up
 * the current MainActivity. Bridge calls arrive off the UI thread, so work on views or the
 * activity is posted with runOnUiThread, while the clipboard and Gnugo work runs on the calling
 * thread. Results go back to the page by evaluating JavaScript in the shown WebView. The class is
 * abstract so an application can add its own bridge methods in a subclass.
 */
package com.landedor.go.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.landedor.tools.gnugo.Gnugo;

import java.util.function.Consumer;

public abstract class JaveScriptObject {

    @JavascriptInterface public void appQuit() {
        Log.i("sttungo", "JaveScriptObject.appQuit");
        MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            activity.finish();
        }
    }

    @JavascriptInterface public void doRepair() {
        Log.i("sttungo", "JaveScriptObject.doRepair");
        MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            // The repair itself runs on the UI thread through the activity's own method.
            activity.runOnUiThread(activity::startRepair);
        }
    }

    @JavascriptInterface public void showClassRoom(String args) {
        Log.i("sttungo", "JaveScriptObject.showClassRoom");
        final MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> activity.showClassRoom(args));
        }
    }

    @JavascriptInterface public void weiqiBoard(String args) {
        Log.i("sttungo", "JaveScriptObject.weiqiBoard " + args);
        MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> WeiqiBoard.getInstance().process(BaseConfig.getShowWebView(), args));
        }
    }

    @JavascriptInterface public void clipboardCopyString(String str) {
        final MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", str);
            clipboard.setPrimaryClip(clip);
        }
    }

    @JavascriptInterface public void keepScreenOn(boolean keep) {
        Log.i("sttungo", "JaveScriptObject.keeyScreenOn " + keep);
        final MainActivity activity = BaseConfig.getMainActivity();
        if (null != activity) {
            activity.runOnUiThread(() -> {
                WebView web = BaseConfig.getShowWebView();
                web.setKeepScreenOn(keep);
            });
        }
    }

    @JavascriptInterface public void onLoginShow() {

        Log.i("sttungo", "JaveScriptObject.onLoginShow");
        LandedorApplication.getInstance().onUILoginShow();
    }

    /**
     * Gnugo.process runs on the bridge thread, which keeps the UI thread free; only the script
     * injection is posted.
     */
    @JavascriptInterface public void onGnugoProcess(String args) {

        String nextv = Gnugo.process(LandedorApplication.getInstance().getApplicationContext(), args);

        Log.i("sttungo", "JaveScriptObject.onGnugoProcess args : " + args + " result : " + nextv);

        MainActivity activity = BaseConfig.getMainActivity();
        if (null == activity) {
            return;
        }

        activity.runOnUiThread(() -> {
            WebView web = BaseConfig.getShowWebView();

            // The result is wrapped in a String.raw template literal so that backslashes reach the
            // page unchanged.
            String javascript = "window.__landedorGnugoBoardUpdate__(String.raw `" + nextv + "`);";
            web.evaluateJavascript(javascript, null);

            Log.i("sttungo", "window.__landedorGnugoBoardUpdate__ : " + javascript);
        });
    }

    /**
     * Picks terminate, repair or update on the UI thread; action is compared with "ternimate"
     * ignoring case, and repair has no effect in that case.
     */
    @JavascriptInterface public void courseDownload(String action, String course, String loading, boolean repair) {

        Log.i("sttungo", "JaveScriptObject.courseDownload " + course + " " + loading + " " + repair);

        MainActivity activity = BaseConfig.getMainActivity();
        if (null == activity) {
            return;
        }

        // Each CourseUpdater response for this request is passed to the page's
        // __courseUpdateResponse__ handler.
        Consumer<String> notify = v -> {
            WebView web = BaseConfig.getShowWebView();

            String javascript = "window.inandroidapp.__courseUpdateResponse__(String.raw `" + v + "`);";
            web.evaluateJavascript(javascript, null);

            Log.i("sttungo", "inandroidapp.__courseUpdateResponse__ : " + javascript);
        };

        activity.runOnUiThread(() -> {
            if ("ternimate".equalsIgnoreCase(action)) {
                CourseUpdater.getInstance().ternimate(notify);
            }
            else {
                if (repair) {
                    CourseUpdater.getInstance().startRepair(course, loading, notify);
                }
                else {
                    CourseUpdater.getInstance().startUpdate(course, loading, notify);
                }
            }
        });
    }
}
