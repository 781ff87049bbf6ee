// Stand-in for NoHttp's DownloadQueue: the app only holds one, so it does nothing.
package com.yanzhenjie.nohttp.download;

public class DownloadQueue {
}
