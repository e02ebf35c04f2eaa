/*
 * Fetches a plain-text notice on a background thread, parses it into a title, an on/off flag and a
 * body, and shows it in a dialog on the main thread when the flag is on. checkOnLaunch drives the
 * flow: fetch downloads and decodes the text, and parse splits it into an Info. showNotice builds
 * the dialog, whose OK and cancel listeners call the Finished callback. If the fetch fails,
 * parsing yields null or the flag is off, the callback runs directly instead.
 */
package com.dravoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 启动时拉取远程公告：
 * 格式：第1行=弹窗标题，第2行=开/关，第3行起=正文（可多行）
 */
public final class NoticeChecker {

    public static final String NOTICE_URL = "https://notice.example/yyh/gg.txt";

    NoticeChecker() { }

    public interface Finished {
        void onFinished();
    }

    /**
     * Exceptions from fetch are swallowed, so a failed request leaves result null and the caller
     * is still released through finished. The UI step is posted to the main looper because dialogs
     * must be built on the main thread.
     */
    public static void checkOnLaunch(final Activity activity, final Finished finished) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Info info = null;
                try {
                    info = fetch();
                } catch (Exception ignored) { }
                final Info result = info;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the request was in flight; in that
                        // case neither the dialog nor the callback runs.
                        if (activity.isFinishing()) return;
                        if (result != null && result.enabled) {
                            showNotice(activity, result, finished);
                        } else if (finished != null) {
                            finished.onFinished();
                        }
                    }
                });
            }
        }).start();
    }

    public static class Info {
        public String title;
        public boolean enabled;
        public String content;
    }

    /**
     * Error responses select the error stream only so that the status check can reject them. Any
     * status outside 200–299, or a missing stream, throws. The finally block disconnects on every
     * path.
     */
    public static Info fetch() throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(NOTICE_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "text/plain,*/*");
            conn.setRequestProperty("User-Agent", "ChengJiSiJiBox/1.1");
            conn.connect();

            int code = conn.getResponseCode();
            InputStream in;
            if (code >= 400) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }
            if (code < 200 || code >= 300 || in == null) {
                throw new Exception("HTTP " + code);
            }

            String text = decodeText(readBytes(in));
            return parse(text);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Line endings are normalized first, so CRLF and a lone CR both split as newlines. Example:
     * "Hi\non\nA\n\nB" gives title "Hi", enabled true and content "A\n\nB", with the blank body
     * line kept. Fewer than two lines returns null, and a blank title falls back to 公告.
     */
    public static Info parse(String text) {
        if (text == null) return null;
        text = text.replace("\r\n", "\n").replace('\r', '\n').trim();
        if (text.length() == 0) return null;

        String[] lines = text.split("\n", -1);
        if (lines.length < 2) return null;

        Info info = new Info();
        info.title = lines[0].trim();
        info.enabled = isOpenFlag(lines[1].trim());

        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < lines.length; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(lines[i]);
        }
        info.content = sb.toString().trim();
        if (info.title.length() == 0) info.title = "公告";
        return info;
    }

    /**
     * Accepts the listed Chinese words, or on, 1, true, yes and open in any letter case; anything
     * else, including an empty line, counts as off.
     */
    private static boolean isOpenFlag(String flag) {
        if (flag == null) return false;
        flag = flag.trim();
        if (flag.length() == 0) return false;
        if ("开".equals(flag) || "开启".equals(flag) || "開".equals(flag)) return true;
        String lower = flag.toLowerCase();
        return "on".equals(lower)
                || "1".equals(lower)
                || "true".equals(lower)
                || "yes".equals(lower)
                || "open".equals(lower);
    }

    /**
     * An empty body becomes a single space. Pressing OK and cancelling the dialog both call
     * finished, so either way of closing it continues the launch flow.
     */
    private static void showNotice(Activity activity, Info info, final Finished finished) {
        String msg = info.content;
        if (msg == null || msg.length() == 0) {
            msg = " ";
        }
        new AlertDialog.Builder(activity)
                .setTitle(info.title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.notice_ok, new OkListener(finished))
                .setOnCancelListener(new CancelListener(finished))
                .show();
    }

    /**
     * Copies the whole stream into memory in 4096-byte chunks, then closes it.
     */
    private static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }

    /**
     * UTF-8 is tried first. GBK replaces it only when the UTF-8 text fails the check and the GBK
     * text passes, so when both fail the UTF-8 text is returned.
     */
    private static String decodeText(byte[] data) throws Exception {
        String s = new String(data, "UTF-8");
        if (!looksLikeChineseOk(s)) {
            try {
                String gbk = new String(data, "GBK");
                if (looksLikeChineseOk(gbk)) {
                    s = gbk;
                }
            } catch (Exception ignored) { }
        }
        return s;
    }

    /**
     * Rejects text containing U+FFFD, which decoders insert for malformed bytes. Otherwise it
     * passes text with at least one character in U+4E00–U+9FFF or one of the on/off words.
     */
    private static boolean looksLikeChineseOk(String s) {
        if (s == null || s.length() == 0) return false;
        if (s.indexOf('\uFFFD') >= 0) return false;
        int cjk = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) cjk++;
        }
        return cjk > 0 || s.contains("开") || s.contains("关") || s.contains("開") || s.contains("關");
    }

    /**
     * Both listeners accept a null callback and then do nothing.
     */
    static class OkListener implements DialogInterface.OnClickListener {
        private final Finished finished;
        OkListener(Finished finished) { this.finished = finished; }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (finished != null) finished.onFinished();
        }
    }

    static class CancelListener implements DialogInterface.OnCancelListener {
        private final Finished finished;
        CancelListener(Finished finished) { this.finished = finished; }
        @Override
        public void onCancel(DialogInterface dialog) {
            if (finished != null) finished.onFinished();
        }
    }
}
