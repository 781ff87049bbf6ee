/*
 * Shows an HTML string in a WebView and resolves relative links against Api.IP. A null string
 * shows an empty page.
 */
package com.selnolin.onecardrun.utils;

import android.webkit.WebView;

import com.selnolin.onecardrun.net.Api;

public class WebUtils {

    public static void loadData(WebView webView, String html) {
        webView.loadDataWithBaseURL(Api.IP, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
