/*
 * Checks a remote plain-text manifest for a newer app build and offers to open its APK link.
 * checkOnLaunch and checkManual both call checkAsync, which runs FetchTask on a new thread: fetch
 * downloads and decodes the body, parse turns it into an Info, and the result or exception is
 * posted back to the main looper so callbacks can touch the UI. The callbacks compare Info.version
 * with the installed versionName using isNewer, and when it is newer they call showUpdateDialog,
 * whose positive button opens apkUrl. The launch path stays silent unless an update exists, while
 * the manual path shows progress and reports failures and the up-to-date case by toast.
 */
package com.dravoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads remote txt:
 * line1 name, line2 version, line3 changelog, last line APK URL.
 */
public final class UpdateChecker {

    /**
     * Manifest location read by fetch on every check.
     */
    public static final String UPDATE_URL = "https://update.example/yyh/gx.txt";

    UpdateChecker() {}

    public static void checkOnLaunch(final Activity activity) {
        checkAsync(activity, new Callback() {
            @Override public void onResult(Info info) {
                // Skips all UI when the activity finished while the background fetch was running.
                if (activity.isFinishing()) return;
                if (info == null) return;
                String local = localVersionName(activity);
                if (isNewer(info.version, local)) {
                    showUpdateDialog(activity, info, false);
                }
            }
            // Network and HTTP failures produce no message on the launch path.
            @Override public void onError(String message) {}
        });
    }

    public static void checkManual(final Activity activity) {
        // The progress dialog is dismissed in both callbacks before the finishing check, so it is
        // closed even when nothing else is shown.
        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setMessage(activity.getString(R.string.update_checking));
        pd.setCancelable(true);
        pd.show();
        checkAsync(activity, new Callback() {
            @Override public void onResult(Info info) {
                dismissQuiet(pd);
                if (activity.isFinishing()) return;
                if (info == null) {
                    Toast.makeText(activity, R.string.update_parse_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                String local = localVersionName(activity);
                if (isNewer(info.version, local)) {
                    showUpdateDialog(activity, info, true);
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.update_latest, local),
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String message) {
                dismissQuiet(pd);
                if (activity.isFinishing()) return;
                Toast.makeText(activity, R.string.update_check_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void checkAsync(final Activity activity, final Callback cb) {
        // Bound to the main looper whatever thread calls this, so the Callback always runs on the
        // UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new FetchTask(main, cb)).start();
    }

    public interface Callback {
        /** null if parse failed */
        void onResult(Info info);

        void onError(String message);
    }

    /**
     * Blocking network call, so callers must stay off the main thread. It returns null when parse
     * rejects the body, and it throws on a non-2xx status or an I/O failure.
     */
    public static Info fetch() throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(UPDATE_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "text/plain,*/*");
            conn.setRequestProperty("User-Agent", "ChengJiSiJiBox/1.1");
            conn.connect();
            int code = conn.getResponseCode();
            InputStream in = null;
            // A 4xx or 5xx status reads the error stream, but the check below still throws, so for
            // example a 404 reaches onError as "HTTP 404"; a null stream also throws.
            if (code >= 400) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }
            if (code < 200 || code >= 300 || in == null) {
                throw new Exception("HTTP " + code);
            }
            byte[] raw = readBytes(in);
            String body = decodeText(raw);
            return parse(body);
        } finally {
            // Runs in finally, so the connection is released even when reading or decoding throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Buffers the whole response in memory until EOF, then closes the stream.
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

    /** 避免 GBK 等误判成乱码（忌怎女慱 等） */
    private static String decodeText(byte[] raw) throws Exception {
        // UTF-8 is tried first; GBK is used only if UTF-8 fails the heuristic and GBK passes it;
        // otherwise the UTF-8 text is returned as is.
        String s = new String(raw, "UTF-8");
        if (looksLikeChineseOk(s)) {
            return s;
        }
        try {
            String g = new String(raw, "GBK");
            if (looksLikeChineseOk(g)) {
                return g;
            }
        } catch (Exception ignore) {
        }
        return s;
    }

    /**
     * Rejects empty text and any U+FFFD replacement character, which decoders insert for malformed
     * bytes. Otherwise it accepts text that has a CJK Unified Ideograph (0x4E00–0x9FFF) or
     * contains "http", so an ASCII-only manifest with a URL passes as UTF-8.
     */
    private static boolean looksLikeChineseOk(String s) {
        if (s == null || s.length() == 0) return false;
        if (s.indexOf('\uFFFD') >= 0) return false;
        int cjk = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) {
                cjk++;
            }
        }
        return cjk > 0 || s.contains("http");
    }

    /**
     * At least 4 lines: name, version, changelog, apkUrl.
     * With more lines, the lines between version and the last line form the changelog.
     * @return null if 格式不对，否则 name/version/changelog/apkUrl 四个字段
     */
    public static Info parse(String body) {
        if (body == null) return null;
        // CRLF and lone CR become LF, and the trim drops leading and trailing blank lines; blank
        // lines inside the body still count as lines.
        String normalized = body.replace("\r\n", "\n").replace('\r', '\n').trim();
        String[] lines = normalized.split("\n");
        if (lines.length < 4) {
            return null;
        }
        Info info = new Info();
        info.name = lines[0].trim();
        info.version = lines[1].trim();
        info.changelog = lines[2].trim();
        info.apkUrl = lines[3].trim();
        // Example: the six lines [name, 2.0, a, b, c, url] give changelog "a\nb\nc" and take
        // apkUrl from the last line; with exactly four lines, line index 2 is the changelog and
        // index 3 is the URL.
        if (lines.length > 4) {
            StringBuilder log = new StringBuilder();
            for (int i = 2; i < lines.length - 1; i++) {
                if (log.length() > 0) log.append('\n');
                log.append(lines[i].trim());
            }
            info.changelog = log.toString();
            info.apkUrl = lines[lines.length - 1].trim();
        }
        // Only version and apkUrl are required; name and changelog may be empty.
        if (info.version.length() == 0 || info.apkUrl.length() == 0) {
            return null;
        }
        if (!info.apkUrl.startsWith("http://") && !info.apkUrl.startsWith("https://")) {
            return null;
        }
        return info;
    }

    /**
     * Plain holder filled by parse and read by the callbacks and the dialog.
     */
    public static class Info {
        public String name;
        public String version;
        public String changelog;
        public String apkUrl;
    }

    public static String localVersionName(Activity activity) {
        // Falls back to the settings_version_name string when the package lookup throws or has no
        // versionName.
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            if (pi != null && pi.versionName != null) {
                return pi.versionName;
            }
        } catch (Exception ignore) {
        }
        return activity.getString(R.string.settings_version_name);
    }

    /** remote > local ，支持 1.1 / 1.1.0 / 1.2 等 */
    public static boolean isNewer(String remote, String local) {
        // An empty remote version is never newer, and an empty local version makes any remote
        // version newer.
        if (remote == null || remote.length() == 0) return false;
        if (local == null || local.length() == 0) return true;
        String[] r = remote.trim().split("\\.");
        String[] l = local.trim().split("\\.");
        // Compares dot-separated parts numerically, and a missing part counts as 0. For example,
        // "1.1" against "1.1.0" is equal and gives false, "1.2" against "1.1.9" gives true at
        // index 1, and "1.10" against "1.9" gives true because 10 > 9.
        int max = Math.max(r.length, l.length);
        for (int i = 0; i < max; i++) {
            int rp = i < r.length ? parsePart(r[i]) : 0;
            int lp = i < l.length ? parsePart(l[i]) : 0;
            if (rp > lp) return true;
            if (rp < lp) return false;
        }
        return false;
    }

    /**
     * Uses only the leading digits, so "2beta" gives 2 and "rc1" gives 0. A digit run too large
     * for int makes parseInt throw, and the part is then 0.
     */
    private static int parsePart(String s) {
        if (s == null) return 0;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') break;
            digits.append(c);
        }
        if (digits.length() == 0) return 0;
        try {
            return Integer.parseInt(digits.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void showUpdateDialog(final Activity activity, final Info info,
                                        boolean includeSkip) {
        // The message is an optional name line, then the version line formatted with local and
        // remote, then a blank line, then the changelog or the no-log text.
        if (info == null || activity == null || activity.isFinishing()) return;
        String local = localVersionName(activity);
        String title = activity.getString(R.string.update_title);
        StringBuilder msg = new StringBuilder();
        if (info.name != null && info.name.length() > 0) {
            msg.append(info.name).append('\n');
        }
        msg.append(activity.getString(R.string.update_version_line, local, info.version));
        msg.append("\n\n");
        if (info.changelog != null && info.changelog.length() > 0) {
            msg.append(info.changelog);
        } else {
            msg.append(activity.getString(R.string.update_no_log));
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg.toString())
                .setCancelable(true)
                .setPositiveButton(R.string.update_now,
                        new UpdateClickListener(activity, info));
        // A null listener leaves the button to its default of just dismissing the dialog.
        b.setNegativeButton(R.string.update_later, null);
        b.show();
    }

    /**
     * Swallows exceptions thrown while dismissing, for example when the dialog's window is already
     * gone.
     */
    private static void dismissQuiet(ProgressDialog pd) {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception ignore) {
        }
    }

    /** Opens the APK URL with a VIEW intent (browser). */
    public static void openApkUrl(Activity activity, String apkUrl) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the viewer start as a separate task. If no app handles
            // the URI, startActivity throws and a toast is shown instead.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.toast_open_web_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread created by checkAsync and posts exactly one of ResultPoster or
     * ErrorPoster to the main handler.
     */
    static class FetchTask implements Runnable {
        private final Handler main;
        private final Callback cb;

        FetchTask(Handler main, Callback cb) {
            this.main = main;
            this.cb = cb;
        }

        @Override public void run() {
            try {
                final Info info = UpdateChecker.fetch();
                // info is null when parse rejected the body, so onResult must handle null.
                main.post(new ResultPoster(cb, info));
            } catch (final Exception e) {
                main.post(new ErrorPoster(cb, e));
            }
        }

        class ResultPoster implements Runnable {
            private final Callback cb;
            private final Info info;

            ResultPoster(Callback cb, Info info) {
                this.cb = cb;
                this.info = info;
            }

            @Override public void run() {
                if (cb != null) {
                    cb.onResult(info);
                }
            }
        }

        class ErrorPoster implements Runnable {
            private final Callback cb;
            private final Exception e;

            ErrorPoster(Callback cb, Exception e) {
                this.cb = cb;
                this.e = e;
            }

            @Override public void run() {
                if (cb != null) {
                    String msg = e.getMessage();
                    // Exceptions without a message reach onError as "error".
                    cb.onError(msg != null ? msg : "error");
                }
            }
        }
    }

    static class UpdateClickListener implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final Info info;

        UpdateClickListener(Activity activity, Info info) {
            this.activity = activity;
            this.info = info;
        }

        @Override public void onClick(DialogInterface dialog, int which) {
            // Attached only as the positive button, so the which value is not checked.
            openApkUrl(activity, info.apkUrl);
        }
    }
}
