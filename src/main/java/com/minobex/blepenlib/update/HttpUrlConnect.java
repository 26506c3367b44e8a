/*
 * Minimal HTTP client over HttpURLConnection for GET and form POST, each opened with 10-second
 * connect and read timeouts. getString and post decode the body as UTF-8. Failure, whether an
 * IOException or any status other than 200, is returned as null rather than thrown, and every
 * connection is disconnected in finally.
 */
package com.minobex.blepenlib.update;

import android.util.Log;

import com.minobex.blepenlib.callback.BleDownLoadCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUrlConnect {

    private static final String TAG = "HttpUrlConnect_tag";

    private static final int TIME_OUT = 10000;

    /**
     * @return 返回内容, 失败时为 null
     */
    public static String getString(String url) {
        byte[] bytes = getByte(url, null);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return 下载的字节, 失败时为 null
     */
    public static byte[] getByte(String url, BleDownLoadCallback bleDownLoadCallback) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            return read(connection, bleDownLoadCallback);
        } catch (IOException e) {
            Log.d(TAG, "getByte: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 以表单提交
     * @return 返回内容, 失败时为 null
     */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            byte[] bytes = read(connection, null);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.d(TAG, "post: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIME_OUT);
        connection.setReadTimeout(TIME_OUT);
        return connection;
    }

    /**
     * Progress is reported only when the length is known and positive: a 6000-byte body gives
     * 4096*100/6000 = 68 after the first chunk, then 100.
     */
    private static byte[] read(HttpURLConnection connection, BleDownLoadCallback bleDownLoadCallback) throws IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        int total = connection.getContentLength();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            if (bleDownLoadCallback != null && total > 0) {
                bleDownLoadCallback.onDownLoading(out.size() * 100 / total);
            }
        }
        in.close();
        return out.toByteArray();
    }
}
