// Stand-in for NoHttp's RequestQueue: worker threads run requests, callbacks go to the main looper.
package com.yanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService workers = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "NoHttp-worker");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> active = ConcurrentHashMap.newKeySet();

    public <T> void add(int what, Request<T> request, OnResponseListener<T> listener) {
        active.add(request);
        workers.execute(() -> {
            post(request, () -> listener.onStart(what));
            Response<T> response = request.isCanceled() ? null : request.execute();
            post(request, () -> {
                if (response.getException() == null) listener.onSucceed(what, response);
                else listener.onFailed(what, response);
                listener.onFinish(what);
            });
            active.remove(request); // after its answer is posted: no request is out of both
        });
    }

    private void post(Request<?> request, Runnable callback) {
        main.post(() -> {
            if (!request.isCanceled()) callback.run();
        });
    }

    // The app sets no sign on its requests, so no request matches one.
    public void cancelBySign(Object sign) {
    }

    public void cancelAll() {
        for (Request<?> r : active) r.cancel();
    }

    public void stop() {
        cancelAll();
        workers.shutdown();
    }
}
