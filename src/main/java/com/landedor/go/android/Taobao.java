/*
 * Bridges a web page's payment request to the Alipay SDK's PayTask. payRequest parses the request
 * JSON, a background thread runs the blocking payV2 call, and the outcome is posted back to the UI
 * thread. There it is serialized and handed to the page's __aliPayResponse__ JavaScript callback
 * together with the caller's context string.
 */
package com.landedor.go.android;

import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class Taobao {

    private static final String TAG = "sttungo";

    /**
     * Expects params like {"url":"...","context":"c1"}; malformed JSON or a missing key is only
     * logged, so the page never gets a response.
     */
    public static void payRequest(MainActivity mainActivity, String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.getString("url");
            String context = json.getString("context");

            // payV2 waits until the payment flow ends, so it runs on its own thread instead of the
            // UI thread.
            new Thread(createPayTask(mainActivity, url, context)).start();
        } catch (Exception e) {
            Log.e(TAG, "payRequest Exception " + params, e);
        }
    }

    private static Runnable createPayTask(MainActivity mainActivity, String url, String context) {
        return () -> {
            final PayTask pt = new PayTask(mainActivity);
            Map<String, String> resultMap = pt.payV2(url, true);

            // WebView calls must happen on the UI thread, hence the hop back before building the
            // response.
            mainActivity.runOnUiThread(createPayResult(resultMap, context));
        };
    }

    private static Runnable createPayResult(Map<String, String> resultMap, String context) {
        return () -> {
            Log.i(TAG, "Taobao.createPayResult " + resultMap);

            try {
                JSONStringer stringer = new JSONStringer().object();

                stringer.key("result").object();
                for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                    stringer.key(entry.getKey()).value(entry.getValue());
                }
                stringer.endObject();

                String json = stringer.key("context").value(context)
                        .endObject().toString();

                // For a result map {k=v} and context "c1" the JSON is
                // {"result":{"k":"v"},"context":"c1"}; quote() turns it into a JS string literal,
                // so the page receives text it has to parse itself.
                final String script = "window.inandroidapp.__aliPayResponse__(" + JSONObject.quote(json) + ");";
                BaseConfig.getShowWebView().evaluateJavascript(script, null);

                Log.i(TAG, "inandroidapp.__aliPayResponse__ : " + script);

            } catch (JSONException e) {
                Log.e(TAG, "inandroidapp.__aliPayResponse__", e);
            }
        };
    }
}
