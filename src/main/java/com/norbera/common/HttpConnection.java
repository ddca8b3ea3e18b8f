package com.norbera.common;

import android.os.Handler;
import android.os.Message;

import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends a form POST on a background thread and reports to the caller's Handler:
 * what=1 on a connection or HTTP error (obj = message), what=2 when the reply arrived
 * (obj = Map of the reply headers plus "connData" holding the body as its first entry).
 */
public class HttpConnection {
    private static final String TAG = "HttpConnection";

    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;

    private final Handler handler;
    private int timeout = 15000;

    /**
     * Where the development server the code names as localhost:8888 is reached. The Android
     * emulator reaches its host as 10.0.2.2; the system property norbera.emulator.host (host:port)
     * points elsewhere, and on any other VM than Android's (tests on the JVM) the default is this
     * machine, 127.0.0.1:8888.
     */
    public static String EmulatorHost() {
        String host = System.getProperty("norbera.emulator.host", "");
        if (host.length() > 0) {
            return host;
        }
        return "Dalvik".equals(System.getProperty("java.vm.name")) ? "10.0.2.2:8888" : "127.0.0.1:8888";
    }

    public HttpConnection(Handler handler) {
        this.handler = handler;
    }

    public void SetTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Posts the parallel names/values lists as application/x-www-form-urlencoded. A non-empty
     * cookie is sent as the Cookie header; tag names the request in the log.
     */
    public void post(final String url, final ArrayList<String> names, final ArrayList<String> values,
                     final String cookie, final String tag) {
        final String logTag = (tag == null) ? url : tag;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    byte[] body = EncodeForm(names, values).getBytes("UTF-8");
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    if (cookie != null && cookie.length() > 0) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(body);
                    os.close();

                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        LogUtil.e(TAG, logTag + ": HTTP " + code);
                        Send(DID_ERROR, "HTTP " + code);
                        return;
                    }
                    Map<String, List<String>> reply = ReplyMap(conn, ReadAll(conn.getInputStream()));
                    Send(DID_SUCCEED, reply);
                } catch (IOException e) {
                    LogUtil.e(TAG, logTag + ": " + e.getLocalizedMessage());
                    Send(DID_ERROR, String.valueOf(e.getLocalizedMessage()));
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "HttpConnection").start();
    }

    private void Send(int what, Object obj) {
        if (handler != null) {
            Message.obtain(handler, what, obj).sendToTarget();
        }
    }

    static String EncodeForm(List<String> names, List<String> values) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (names != null && values != null) {
            for (int i = 0; i < names.size() && i < values.size(); i++) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String v = values.get(i) == null ? "" : values.get(i);
                sb.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
            }
        }
        return sb.toString();
    }

    static String ReadAll(InputStream in) throws IOException {
        byte[] body;
        try {
            body = EPUtility.ReadAllBytes(in);
        } finally {
            in.close();
        }
        return new String(body, "UTF-8");
    }

    /** Reply headers by name (the status line is left out) plus "connData" = [body]. */
    static Map<String, List<String>> ReplyMap(HttpURLConnection conn, String body) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null) {
                    map.put(e.getKey(), new ArrayList<String>(e.getValue()));
                }
            }
        }
        ArrayList<String> data = new ArrayList<String>();
        data.add(body);
        map.put("connData", data);
        return map;
    }
}
