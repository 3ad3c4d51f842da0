/*
 * Stand-in for the Alipay SDK's PayTask, which no registry serves: Alipay is a billing service and
 * is not on this machine, so every payment answers unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Answers at once with a result whose resultStatus is not a success. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "unpaid");
        result.put("memo", "Alipay is not available on this machine");
        result.put("result", "");
        return result;
    }
}
