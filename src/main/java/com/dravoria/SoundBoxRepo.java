/*
 * Manages downloadable sound packs. It fetches a remote text list with two lines per entry,
 * downloads a chosen pack's zip into the cache directory, and extracts only its .mp3 files into a
 * per-pack folder under the app's files directory. Later calls list, remove or load those files as
 * SoundItem objects. Each network request runs on its own new thread, and results come back
 * through small Runnable classes posted to a main-looper Handler, so every callback method runs on
 * the main thread. All local paths come from packsRoot and boxDir, and an install replaces a pack
 * folder only after extraction succeeds.
 */
package com.dravoria;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 音盒仓库。
 *
 * 安装的音盒以 zip 下载到 app 私有目录
 *   getFilesDir()/packs/<box>/ 里，只保留 zip 内的 mp3，文件名直接沿用
 *   （曲_ 开头为乐曲，其余为音效）。
 *
 * 列表格式（LIST_URL，两行一组）：
 *   第一行：音盒名字（显示用）
 *   第二行：该音盒 zip 文件的 http/https 链接
 */
public final class SoundBoxRepo {

    public static final String LIST_URL = "https://soundbox.example/yyh/yy.txt";

    /**
     * One list entry: the display name, which boxDir also sanitizes into the install folder name,
     * and the zip address that download fetches.
     */
    public static class Box {
        public String name;
        public String zipUrl;
        public Box(String name, String zipUrl) { this.name = name; this.zipUrl = zipUrl; }
    }

    SoundBoxRepo() {}

    // ---------- 本地目录 ----------
    public static File packsRoot(Context ctx) {
        // Creates the packs folder on first use, so boxDir callers and the final rename in
        // download have an existing parent.
        File d = new File(ctx.getFilesDir(), "packs");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File boxDir(Context ctx, String boxName) {
        // The name passes through safeName, so a listed name such as "a/b" maps to folder "a_b"
        // and stays a single path segment.
        return new File(packsRoot(ctx), safeName(boxName));
    }

    public static boolean isInstalled(Context ctx, String boxName) {
        // A pack counts as installed only when its folder exists and holds at least one entry; an
        // empty leftover folder reads as not installed.
        File d = boxDir(ctx, boxName);
        if (!d.isDirectory()) return false;
        File[] fs = d.listFiles();
        return fs != null && fs.length > 0;
    }

    public static void remove(Context ctx, String boxName) {
        deleteDir(boxDir(ctx, boxName));
    }

    public static List<String> listInstalled(Context ctx) {
        // Returns folder names, not list names, so they equal Box.name only when safeName left the
        // name unchanged; stray files and empty folders under packs are skipped.
        List<String> out = new ArrayList<String>();
        File root = packsRoot(ctx);
        File[] dirs = root.listFiles();
        if (dirs != null) for (File d : dirs) {
            if (d.isDirectory()) {
                File[] fs = d.listFiles();
                if (fs != null && fs.length > 0) out.add(d.getName());
            }
        }
        // Plain String order; see NameComparator.
        Collections.sort(out, new NameComparator());
        return out;
    }

    // ---------- 拉远程列表（yy.txt）：两行一组 ----------
    public interface ListCallback {
        /**
         * One of these is invoked per fetchListAsync call, always on the main thread, via
         * ListSuccess or ListFailure.
         */
        void onList(List<Box> boxes);
        void onError(String msg);
    }

    public static void fetchListAsync(final ListCallback cb) {
        // The Handler is bound to the main looper whatever thread calls this; the fetch runs on a
        // fresh thread that is never joined or cancelled.
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new ListTask(h, cb)).start();
    }

    static class ListSuccess implements Runnable {
        private final ListCallback callback;

        private final List<Box> boxes;

        ListSuccess(ListCallback callback, List<Box> boxes) {
            this.callback = callback;
            this.boxes = boxes;
        }

        public void run() {
            if (callback != null) {
                callback.onList(boxes);
            }
        }
    }

    static class ListFailure implements Runnable {
        private final ListCallback callback;

        private final Exception error;

        ListFailure(ListCallback callback, Exception error) {
            this.callback = callback;
            this.error = error;
        }

        public void run() {
            if (callback != null) {
                // Falls back to a fixed message when the exception has none, so onError never
                // receives null.
                callback.onError(error.getMessage() == null ? "网络错误" : error.getMessage());
            }
        }
    }

    static class ListTask implements Runnable {
        private final Handler mainHandler;

        private final ListCallback callback;

        public void run() {
            try {
                // Any exception from fetchList, including HTTP status errors, becomes a
                // ListFailure, so a partial list is never delivered.
                List<Box> boxes = SoundBoxRepo.fetchList();
                mainHandler.post(new ListSuccess(callback, boxes));
            } catch (Exception e) {
                mainHandler.post(new ListFailure(callback, e));
            }
        }

        ListTask(Handler mainHandler, ListCallback callback) {
            this.mainHandler = mainHandler;
            this.callback = callback;
        }
    }

    /** 拉取 yy.txt 并解析成 Box 列表（两行一组：名字 \n zip链接）。 */
    public static List<Box> fetchList() throws Exception {
        // The whole body is read into memory before parsing; disconnect in finally runs on success
        // and on every thrown exception.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(LIST_URL);
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts of 12 s and 15 s bound how long the worker thread can
            // block.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "text/plain,*/*");
            conn.setRequestProperty("User-Agent", "ChengJiSiJiBox/1.1");
            conn.connect();
            int code = conn.getResponseCode();
            // For 4xx/5xx the error stream is picked, but the status check still rejects it, so
            // only a 2xx response with a stream reaches parsing; a 404 throws "HTTP 404".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (code < 200 || code >= 300 || in == null)
                throw new Exception("HTTP " + code);
            String text = decodeText(readBytes(in));
            return parseList(text);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 解析"两行一组"：
     *   第1行：音盒名字
     *   第2行：zip 链接（http/https）
     * 空行跳过，依次成组；后面不是链接的行单独跳过。
     */
    public static List<Box> parseList(String text) {
        List<Box> out = new ArrayList<Box>();
        // Null text yields an empty list rather than an exception.
        if (text == null) return out;
        // 规范化换行：\r\n / \r / \n 都按 \n 处理
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = text.split("\n");
        // 先去掉空行（保留顺序）
        List<String> s = new ArrayList<String>();
        for (int j = 0; j < lines.length; j++) {
            String ln = lines[j].trim();
            if (ln.length() > 0) s.add(ln);
        }
        for (int i = 0; i < s.size(); ) {
            String name = s.get(i);
            // Consuming a lone non-pair line lets parsing resync after a stray line instead of
            // shifting every later pair.
            if (i + 1 < s.size() && isHttpUrl(s.get(i + 1))) {
                out.add(new Box(name, s.get(i + 1)));
                i += 2;
            } else {
                i += 1;
            }
        }
        return out;
    }

    private static boolean isHttpUrl(String t) {
        if (t == null) return false;
        t = t.trim().toLowerCase();
        return t.startsWith("http://") || t.startsWith("https://");
    }

    // ---------- 下载并解压一个音盒 ----------
    public interface DownloadCallback {
        /**
         * onProgress gets 0–100 and only when the server sends a Content-Length; onDone gets the
         * count of mp3 entries written by unzip.
         */
        void onProgress(int percent);
        void onDone(int fileCount);
        void onError(String msg);
    }

    public static void downloadAsync(Context ctx, final Box box, final DownloadCallback cb) {
        // The worker thread keeps only the application context, not the caller's.
        final Context app = ctx.getApplicationContext();
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new DownloadTask(app, box, h, cb)).start();
    }

    abstract static class DownloadNotifier implements Runnable {
        protected final DownloadCallback callback;

        DownloadNotifier(DownloadCallback callback) {
            this.callback = callback;
        }
    }

    static class ProgressNotifier extends DownloadNotifier {
        private final int percent;

        ProgressNotifier(DownloadCallback callback, int percent) {
            super(callback);
            this.percent = percent;
        }

        public void run() {
            if (callback != null) {
                callback.onProgress(percent);
            }
        }
    }

    /**
     * Wraps the caller's callback for download: only onProgress is relayed, each value posted to
     * the main thread as a ProgressNotifier.
     */
    static class ProgressForwarder implements DownloadCallback {
        private final DownloadCallback callback;

        private final Handler mainHandler;

        public void onProgress(int percent) {
            mainHandler.post(new ProgressNotifier(callback, percent));
        }

        /**
         * DownloadTask posts done and error itself, and download calls only onProgress here, so
         * these stay empty.
         */
        public void onDone(int count) {}

        public void onError(String msg) {}

        ProgressForwarder(Handler mainHandler, DownloadCallback callback) {
            this.mainHandler = mainHandler;
            this.callback = callback;
        }
    }

    static class DoneNotifier extends DownloadNotifier {
        private final int count;

        DoneNotifier(DownloadCallback callback, int count) {
            super(callback);
            this.count = count;
        }

        public void run() {
            if (callback != null) {
                callback.onDone(count);
            }
        }
    }

    static class ErrorNotifier extends DownloadNotifier {
        private final Exception error;

        ErrorNotifier(DownloadCallback callback, Exception error) {
            super(callback);
            this.error = error;
        }

        public void run() {
            if (callback != null) {
                callback.onError(error.getMessage() == null ? "下载失败" : error.getMessage());
            }
        }
    }

    static class DownloadTask implements Runnable {
        private final Context appContext;

        private final Box box;

        private final Handler mainHandler;

        private final DownloadCallback callback;

        public void run() {
            try {
                // download runs wholly on this worker thread; every callback reaches the caller
                // through mainHandler.
                int count = download(appContext, box, new ProgressForwarder(mainHandler, callback));
                mainHandler.post(new DoneNotifier(callback, count));
            } catch (Exception e) {
                mainHandler.post(new ErrorNotifier(callback, e));
            }
        }

        DownloadTask(Context appContext, Box box, Handler mainHandler, DownloadCallback callback) {
            this.appContext = appContext;
            this.box = box;
            this.mainHandler = mainHandler;
            this.callback = callback;
        }
    }

    private static int download(Context ctx, Box box, DownloadCallback cb) throws Exception {
        File cache = ctx.getCacheDir();
        // The millisecond timestamp names the temporary zip; the same name plus ".d" names the
        // extraction folder below.
        File zipFile = new File(cache, "box_" + System.currentTimeMillis() + ".zip");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(box.zipUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "ChengJiSiJiBox/1.1");
            conn.connect();
            int code = conn.getResponseCode();
            // A non-2xx status aborts before the temp file is opened.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

            // getContentLength returns -1 when the length is unknown, and then no progress is
            // reported at all.
            int total = conn.getContentLength();
            in = conn.getInputStream();
            fos = new FileOutputStream(zipFile);
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            int lastPct = -1;
            while ((n = in.read(buf)) != -1) {
                fos.write(buf, 0, n);
                done += n;
                if (total > 0 && cb != null) {
                    // done is a long so done * 100 cannot overflow int; with total 2,000,000,
                    // after 24,576 bytes pct = 2,457,600 / 2,000,000 = 1.
                    int pct = (int) (done * 100 / total);
                    // Only changed values are reported, giving one update per percentage step
                    // rather than one per read.
                    if (pct != lastPct) { lastPct = pct; cb.onProgress(pct); }
                }
            }
            fos.flush();
            // Closing and nulling here stops the finally block closing them twice, and the zip is
            // complete on disk before unzip reads it.
            fos.close(); fos = null;
            in.close(); in = null;
        } catch (Exception e) {
            // A failed or partial download leaves no temp zip; the original exception goes on to
            // DownloadTask.
            zipFile.delete();
            throw e;
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }

        // 先解压到临时目录，成功后才替换 packs/<box>/ 的旧内容
        File out = boxDir(ctx, box.name);
        // Extraction goes to a cache folder first; an archive without mp3 throws before the
        // installed folder is touched, keeping the previous install.
        File tmp = new File(cache, zipFile.getName() + ".d");
        int count;
        try {
            tmp.mkdirs();
            count = unzip(zipFile, tmp);
            if (count == 0) throw new Exception("音盒内没有音频");
            // The old folder is deleted first so the renamed folder becomes the pack's entire
            // content, with no files left from an earlier install.
            deleteDir(out);
            if (!tmp.renameTo(out)) throw new Exception("安装失败");
        } finally {
            // After a successful rename tmp no longer exists and deleteDir returns at once; on
            // failure it clears the partial extraction. The zip is deleted either way.
            deleteDir(tmp);
            zipFile.delete();
        }
        return count;
    }

    private static int unzip(File zipFile, File outDir) throws Exception {
        int count = 0;
        FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(fis);
        try {
            ZipEntry e;
            byte[] buf = new byte[8192];
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) { zin.closeEntry(); continue; }
                String name = e.getName();
                // 只取文件名（去掉目录结构），避免路径穿越
                int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
                // E.g. "sfx/drum.MP3" becomes "drum.MP3"; two entries with the same base name in
                // different folders overwrite one another, yet each adds to count.
                String fn = cut >= 0 ? name.substring(cut + 1) : name;
                String lower = fn.toLowerCase();
                // The extension test ignores case, but the file keeps its spelling, which
                // loadByType also matches case-insensitively.
                if (!lower.endsWith(".mp3")) { zin.closeEntry(); continue; }
                File of = new File(outDir, fn);
                FileOutputStream fos = new FileOutputStream(of);
                try {
                    int n;
                    while ((n = zin.read(buf)) != -1) fos.write(buf, 0, n);
                    fos.flush();
                } finally {
                    fos.close();
                }
                zin.closeEntry();
                count++;
            }
        } finally {
            zin.close();
        }
        return count;
    }

    // ---------- 载入一个已安装音盒的音频项 ----------
    public static List<SoundItem> loadSfx(Context ctx, String boxName) {
        return loadByType(ctx, boxName, SoundItem.TYPE_SFX);
    }

    public static List<SoundItem> loadMusic(Context ctx, String boxName) {
        return loadByType(ctx, boxName, SoundItem.TYPE_MUSIC);
    }

    private static List<SoundItem> loadByType(Context ctx, String boxName, int wantType) {
        List<SoundItem> out = new ArrayList<SoundItem>();
        File d = boxDir(ctx, boxName);
        File[] files = d.listFiles();
        if (files != null) for (File f : files) {
            // Only regular files ending in .mp3 in any case count; base drops the four-character
            // extension.
            if (!f.isFile() || !f.getName().toLowerCase().endsWith(".mp3")) continue;
            String base = f.getName().substring(0, f.getName().length() - 4);
            // E.g. "曲_abc.mp3" gives key "曲_abc", display "abc" and TYPE_MUSIC, while "drum.mp3"
            // gives an effect named "drum"; substring(2) removes the two-character prefix.
            boolean isMusic = base.startsWith("曲_");
            int type = isMusic ? SoundItem.TYPE_MUSIC : SoundItem.TYPE_SFX;
            if (type != wantType) continue;
            String disp = isMusic ? base.substring(2) : base;
            out.add(new SoundItem(base, disp, f.getAbsolutePath(), type));
        }
        // Sorted by display name, so music ignores its prefix when ordered.
        Collections.sort(out, new ItemNameComparator());
        return out;
    }

    // ---------- 工具 ----------
    private static String safeName(String s) {
        // Null or blank names fall back to "box", so all such packs share one folder.
        if (s == null) return "box";
        // 去掉路径非法字符
        s = s.trim().replaceAll("[/\\\\:*?\"<>|]", "_");
        if (s.length() == 0) return "box";
        // "." 和 ".." 会指向上级目录，改成下划线
        if (s.equals(".") || s.equals("..")) s = s.replace('.', '_');
        return s;
    }

    private static void deleteDir(File f) {
        // Recurses depth-first so each directory is emptied before its own delete; the results of
        // delete are ignored.
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] cs = f.listFiles();
            if (cs != null) for (File c : cs) deleteDir(c);
        }
        f.delete();
    }

    private static byte[] readBytes(InputStream in) throws Exception {
        // Buffers the whole stream and closes it; only fetchList uses it, for the list file.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    /** 先 UTF-8，含替换字符就改用 GBK。 */
    private static String decodeText(byte[] data) throws Exception {
        String s = new String(data, "UTF-8");
        // U+FFFD in the UTF-8 result marks invalid UTF-8 bytes; the GBK text is kept only if it
        // has no replacement, otherwise the UTF-8 text with replacements is returned.
        if (s.indexOf('\uFFFD') >= 0) {
            try {
                String g = new String(data, "GBK");
                if (g.indexOf('\uFFFD') < 0) s = g;
            } catch (Exception ignored) {}
        }
        return s;
    }

    static class NameComparator implements Comparator<String> {
        /**
         * Order by UTF-16 code units, case-sensitive, so "B" sorts before "a".
         */
        public int compare(String a, String b) { return a.compareTo(b); }
    }

    static class ItemNameComparator implements Comparator<SoundItem> {
        public int compare(SoundItem a, SoundItem b) {
            return a.displayName.compareTo(b.displayName);
        }
    }
}
