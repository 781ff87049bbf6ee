// Stand-in for NoHttp's Response: the body, the HTTP status and the failure, if any.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final int code;
    private final T body;
    private final Exception exception;

    Response(int code, T body, Exception exception) {
        this.code = code;
        this.body = body;
        this.exception = exception;
    }

    public T get() {
        return body;
    }

    public int responseCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }
}
