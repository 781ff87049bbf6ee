/*
 * Callback pair reporting a request's what code with its body or failed response.
 */
package com.selnolin.onecardrun.nohttp;

import com.yanzhenjie.nohttp.rest.Response;

public interface HttpListener {
    /*** 请求成功 */
    void onSucceed(int what, String response);

    /*** 请求失败 */
    void onFailed(int what, Response<String> response);
}
