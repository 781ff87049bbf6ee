// Stand-in for NoHttp's Request: one HTTP call over HttpURLConnection, string body out.
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.tools.MultiValueMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request<T> {
    private final String url;
    private final RequestMethod method;
    private final MultiValueMap params = new MultiValueMap();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private volatile boolean canceled;

    public Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    private void put(String key, Object value) {
        params.computeIfAbsent(key, k -> new ArrayList<>()).add(value == null ? "" : value);
    }

    public void add(String key, String value) {
        put(key, value);
    }

    public void add(String key, int value) {
        put(key, value);
    }

    public void add(String key, long value) {
        put(key, value);
    }

    public void add(String key, double value) {
        put(key, value);
    }

    public void add(String key, File file) {
        put(key, file);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public MultiValueMap getParamKeyValues() {
        return params;
    }

    public String url() {
        return url;
    }

    public void cancel() {
        // Only raises the flag; execute never reads it, so a call already running goes on to the
        // end, while NoHttp's cancel stops a request in flight.
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    private String form() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<Object>> e : params.entrySet()) {
            for (Object v : e.getValue()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private boolean hasFile() {
        for (List<Object> values : params.values()) {
            for (Object v : values) if (v instanceof File) return true;
        }
        return false;
    }

    private void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Map.Entry<String, List<Object>> e : params.entrySet()) {
            for (Object v : e.getValue()) {
                StringBuilder head = new StringBuilder("--").append(boundary)
                        .append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append('"');
                if (v instanceof File) {
                    String name = ((File) v).getName();
                    String type = URLConnection.guessContentTypeFromName(name);
                    head.append("; filename=\"").append(name).append("\"\r\nContent-Type: ")
                            .append(type == null ? "application/octet-stream" : type);
                } else {
                    head.append("\r\nContent-Type: text/plain; charset=utf-8");
                }
                out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
                if (v instanceof File) Files.copy(((File) v).toPath(), out);
                else out.write(String.valueOf(v).getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    Response<T> execute() {
        HttpURLConnection c = null;
        try {
            String form = form();
            // For GET the form goes into the query, joined with & when the URL already has a
            // query. For example, "a?x=1" with p=2 becomes "a?x=1&p=2".
            String target = method == RequestMethod.GET && !form.isEmpty()
                    ? url + (url.contains("?") ? "&" : "?") + form : url;
            c = (HttpURLConnection) new URL(target).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method.name());
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (method == RequestMethod.POST) {
                c.setDoOutput(true);
                // A File among the values switches the body to multipart, with each value as its
                // own part. Otherwise the body is the URL-encoded form.
                if (hasFile()) {
                    String boundary = "----stub" + System.nanoTime();
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    try (OutputStream out = c.getOutputStream()) {
                        writeMultipart(out, boundary);
                    }
                } else {
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) != -1; ) body.write(buf, 0, n);
                }
            }
            // Every body is decoded as UTF-8 whatever charset the response names. NoHttp's string
            // request takes the charset from Content-Type.
            T text = (T) body.toString("UTF-8");
            // Any status outside 2xx keeps its code and body but also carries an IOException. For
            // example, 404 gives code 404, the error body and "HTTP 404".
            return new Response<>(code, text, code / 100 == 2 ? null : new IOException("HTTP " + code));
        } catch (Exception e) {
            // A thrown failure, such as a timeout after ten seconds or a bad URL, gives code -1
            // and a null body.
            return new Response<>(-1, null, e);
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
