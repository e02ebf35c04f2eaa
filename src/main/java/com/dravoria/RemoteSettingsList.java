package com.dravoria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 从服务器拉取「自定义跳转」列表：GET，纯文本，每 2 行一组（名称在前、URL 在后）。
 * 渲染在 SettingsActivity 的 LinearLayout 容器里，复刻本地设置项样式。
 */
public final class RemoteSettingsList {

    RemoteSettingsList() {}

    /** 列表文本地址。 */
    public static final String LIST_URL = "https://lists.example/settings.txt";

    public static class Item {
        public String name;
        public String url;
    }

    /**
     * 异步拉取；在 UI 线程回调，自动绑定到 container。
     * 失败（网络/超时/解析不到任何项）时什么都不加，保持空白，不打扰用户。
     */
    public static void loadInto(final Activity activity, final LinearLayout container) {
        if (activity == null || container == null) return;
        // The handler is tied to the main looper, so the callback that touches views runs on the
        // UI thread while the network work stays on the plain thread below.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                List<Item> items = null;
                try {
                    // Any failure from fetch, including timeouts and non-2xx codes, is swallowed
                    // and becomes a null result, which bind treats like an empty list.
                    items = fetch();
                } catch (Exception ignore) {
                    items = null;
                }
                final List<Item> result = items;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // 页面已在结束时不再绑定
                        if (activity.isFinishing()) return;
                        bind(activity, container, result);
                    }
                });
            }
        }).start();
    }

    /** 阻塞拉取并解析。网络错误、超时或非 2xx 响应时抛出异常。*/
    public static List<Item> fetch() throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(LIST_URL);
            conn = (HttpURLConnection) url.openConnection();
            // The connect step may wait up to 12 seconds and each read up to 15 seconds before a
            // timeout exception reaches the caller.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "text/plain,*/*");
            conn.setRequestProperty("User-Agent", "ChengJiSiJiBox/1.1");
            conn.connect();

            int code = conn.getResponseCode();
            InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            // Any status outside 200–299, including 3xx, and any missing stream become an
            // exception, so parse only ever sees a successful body.
            if (code < 200 || code >= 300 || in == null) {
                throw new Exception("HTTP " + code);
            }
            byte[] body = readBytes(in);
            String text = decodeText(body);
            return parse(text);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 每两行一组：第 1 行 名称、第 2 行 URL。空白行忽略；下一行不像 URL 时只前进一行重新对齐。 */
    public static List<Item> parse(String body) {
        List<Item> out = new ArrayList<Item>();
        if (body == null) return out;
        // CRLF and lone CR are turned into LF, so text with any line-ending style splits the same
        // way.
        body = body.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = body.split("\n");
        List<String> nonEmpty = new ArrayList<String>();
        for (int i = 0; i < lines.length; i++) {
            String s = lines[i].trim();
            // Lines are trimmed and blank ones dropped before pairing, so blank lines between or
            // inside pairs do not shift the alignment.
            if (s.length() > 0) nonEmpty.add(s);
        }
        int i = 0;
        while (i + 1 < nonEmpty.size()) {
            String name = nonEmpty.get(i);
            String u = nonEmpty.get(i + 1);
            if (isHttpUrl(u)) {
                Item it = new Item();
                it.name = name;
                it.url = u;
                out.add(it);
                i += 2;
            } else {
                // url 行和预期不一致：尝试只往前推一行看能否对齐
                i += 1;
            }
        }
        return out;
    }

    private static boolean isHttpUrl(String s) {
        if (s == null) return false;
        s = s.trim().toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    // ---------------- 渲染 ----------------

    private static void bind(final Activity activity, LinearLayout container, List<Item> items) {
        // Views are cleared before the empty check, so a failed or empty fetch leaves the
        // container blank rather than showing stale rows.
        container.removeAllViews();
        if (items == null || items.isEmpty()) return;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            View row = makeRow(activity, it);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 每个条目上方留 12dp
            lp.topMargin = dp(activity, 12);
            container.addView(row, lp);
        }
    }

    private static View makeRow(final Activity activity, Item it) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_settings_row);
        int pad = dp(activity, 18);
        card.setPadding(pad, pad, pad, pad);
        card.setClickable(true);
        card.setFocusable(true);

        // 顶部粗体标题
        TextView title = new TextView(activity);
        title.setText(it.name);
        title.setTextColor(activity.getResources().getColor(R.color.text_primary));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 唯一一个按钮
        TextView btn = new TextView(activity);
        btn.setText(it.name);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(activity.getResources().getColor(R.color.text_on_green));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setBackgroundResource(R.drawable.bg_btn_primary);
        btn.setClickable(true);
        btn.setFocusable(true);

        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
        blp.topMargin = dp(activity, 14);
        card.addView(btn, blp);

        // 整卡片点击 / 按钮都跳同一 url
        View.OnClickListener click = new RowClickListener(activity, it);
        card.setOnClickListener(click);
        btn.setOnClickListener(click);
        return card;
    }

    private static int dp(Activity activity, int v) {
        // Adding 0.5 before the cast rounds to the nearest pixel; for example, 12 dp at density
        // 2.75 gives 33.0 + 0.5 = 33.5, which is cast to 33.
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void openUrl(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.toast_open_web_fail, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------- IO 工具 ----------------

    private static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // The body is read in 4 KB chunks until end of stream, so all of it is held in memory
        // before decoding.
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        in.close();
        return bos.toByteArray();
    }

    /** 先按 UTF-8 解码，出现替换字符时再试 GBK。 */
    private static String decodeText(byte[] body) throws Exception {
        String s = new String(body, "UTF-8");
        if (looksOk(s)) return s;
        // If GBK also yields replacement characters or cannot be used, the UTF-8 result is
        // returned. An empty body fails both checks and comes back as an empty string, which parse
        // turns into an empty list.
        try {
            String g = new String(body, "GBK");
            if (looksOk(g)) return g;
        } catch (Exception ignore) {}
        return s;
    }

    private static boolean looksOk(String s) {
        if (s == null || s.length() == 0) return false;
        // U+FFFD is the character Java puts in place of byte sequences it cannot decode, so
        // finding it is taken as a sign of the wrong charset.
        return s.indexOf('\uFFFD') < 0;
    }

    // ---------------- 监听器 ----------------

    /** 单条点击：跳该 url。 */
    static class RowClickListener implements View.OnClickListener {
        private final Activity activity;
        private final Item item;
        RowClickListener(Activity activity, Item item) {
            this.activity = activity;
            this.item = item;
        }

        @Override public void onClick(View v) { openUrl(activity, item.url); }
    }
}
