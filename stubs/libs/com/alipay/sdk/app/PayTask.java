// Stand-in for the Alipay client (com.alipay.sdk.app.PayTask), a billing service that can't be had
// here. It never takes a payment: every order ends as Alipay reports an order the user cancelled.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Alipay's status for a payment the user cancelled. */
    public static final String STATUS_USER_CANCELLED = "6001";

    public PayTask(Activity activity) {}

    /** Pays orderInfo; blocks like the real client, and answers unpaid. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_USER_CANCELLED);
        result.put("result", "");
        result.put("memo", "payment cancelled");
        return result;
    }
}
