/*
 * Holds the three string entries resultStatus, result and memo, read once from a raw result map; a
 * missing key leaves its field null.
 */
package com.selnolin.onecardrun.alipay;

import java.util.Map;

public class PayResult {

    private String resultStatus, result, memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
