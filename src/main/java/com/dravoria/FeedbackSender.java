/*
 * Posts feedback as a URL-encoded form to a remote HTTP mail endpoint. The form carries the
 * recipient address, SMTP host, port and key along with the sender name, title and body. sendAsync
 * runs the blocking send on a new thread and reports the response body or an error message to the
 * Callback on that same thread. send fills in defaults for a blank name or title, rejects empty
 * text, and treats non-2xx codes and bodies that look like errors as failures.
 */
package com.dravoria;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends feedback through qzqi Mail API.
 */
public final class FeedbackSender {

    public interface Callback {
        void onSuccess(String message);
        void onError(String message);
    }

    private static final String API = "https://api.qzqi.com/api/v1/Mail";
    private static final String TO_EMAIL = "feedback@mail.example";
    private static final String SMTP_KEY = "YOUR_SMTP_KEY";
    private static final String SMTP_HOST = "smtp.qq.com";
    private static final String SMTP_PORT = "465";

    /**
     * Package-private constructor; every member is static, so no instance state exists.
     */
    FeedbackSender() {
    }

    public static void sendAsync(final String name, final String title, final String text, final Callback callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = send(name, title, text);
                    if (callback != null) callback.onSuccess(response);
                } catch (Exception e) {
                    // An exception with a null message is reported as "unknown", so onError never
                    // receives null.
                    if (callback != null) callback.onError(e.getMessage() == null ? "unknown" : e.getMessage());
                }
            }
        });
        t.start();
    }

    public static String send(String name, String title, String text) throws Exception {
        // A blank name or title is replaced by a fixed default. Text has no default: trimmed text
        // that is empty throws IllegalArgumentException, and sendAsync passes its message "empty"
        // to onError.
        String safeName = name == null || name.trim().length() == 0 ? "成吉思鸡用户" : name.trim();
        String safeTitle = title == null || title.trim().length() == 0 ? "成吉思鸡盒反馈" : title.trim();
        String safeText = text == null ? "" : text.trim();
        if (safeText.length() == 0) throw new IllegalArgumentException("empty");

        StringBuilder form = new StringBuilder();
        // Every value is UTF-8 URL-encoded into a POST form body, so the key stays out of the URL.
        // The recipient address is sent under both email and mail.
        form.append("email=").append(enc(TO_EMAIL))
                .append("&mail=").append(enc(TO_EMAIL))
                .append("&key=").append(enc(SMTP_KEY))
                .append("&name=").append(enc(safeName))
                .append("&title=").append(enc(safeTitle))
                .append("&text=").append(enc(safeText))
                .append("&host=").append(enc(SMTP_HOST))
                .append("&port=").append(enc(SMTP_PORT));

        HttpURLConnection conn = null;
        try {
            URL u = new URL(API);
            conn = (HttpURLConnection) u.openConnection();
            // Waits up to 15 seconds to connect and 25 seconds for the response.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.connect();
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // For codes of 400 and above, the error stream is read so that the server's body ends
            // up in the thrown message, such as "HTTP 500 " followed by the body.
            String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code + " " + body);
            }
            String lower = body == null ? "" : body.toLowerCase();
            // Even a 2xx response is scanned case-insensitively. An explicit error status fails,
            // and so does any body that mentions error without mentioning success. Example: a body
            // with msg "Error" and status "ok" throws, while one with msg "error" and result
            // "success" is returned.
            if (lower.contains("\"status\":\"error\"") || lower.contains("\"status\": \"error\"")) {
                throw new Exception(body);
            }
            if (lower.contains("error") && !lower.contains("success") && !lower.contains("\"status\":\"success\"") && !lower.contains("\"status\": \"success\"")) {
                throw new Exception(body);
            }
            return body;
        } finally {
            // Runs on both the normal and the exception path, so the connection is always dropped.
            if (conn != null) conn.disconnect();
        }
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Lines are joined with no separator, so line breaks in the response are lost. A null stream
     * yields an empty string.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }
}
