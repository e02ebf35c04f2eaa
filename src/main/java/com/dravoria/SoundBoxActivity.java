/*
 * An activity screen that asks SoundBoxRepo for the list of sound boxes and builds one row per box
 * in code, each with a name, a status line, a hidden progress bar and download and delete buttons.
 * onCreate calls loadList, whose ListLoadCallback calls addBoxRow for each box. refreshRow then
 * sets each row's text and button visibility from SoundBoxRepo.isInstalled. A download click
 * disables the row and starts downloadAsync; DownloadProgressCallback moves the bar and calls
 * refreshRow again when the download succeeds or fails. A successful download and any delete both
 * send a PACK_CHANGED broadcast.
 */
package com.dravoria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 声音盒管理界面。拉取声音盒列表，显示每个声音盒的状态（未下载/已下载/下载进度），
 * 支持下载与删除，内容变化后发出广播。
 */
public class SoundBoxActivity extends Activity {

    /**
     * Parent of every box row; loadList clears it before each fetch, so a repeated load does not
     * add rows twice.
     */
    private LinearLayout boxList;
    /**
     * One hint view is reused for the loading, empty-list and failed-list messages, and it is
     * hidden once rows are drawn.
     */
    private TextView tvHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soundbox);

        boxList = findViewById(R.id.boxList);
        tvHint = findViewById(R.id.tvBoxHint);
        findViewById(R.id.btnBack).setOnClickListener(new BackClickListener());

        // The view lookups above must come first, because loadList writes to tvHint and boxList at
        // once.
        loadList();
    }

    /** 拉取声音盒列表并渲染 */
    private void loadList() {
        showHint(getString(R.string.soundbox_loading));
        boxList.removeAllViews();
        // The result comes later through ListLoadCallback; this method itself draws no rows.
        SoundBoxRepo.fetchListAsync(new ListLoadCallback());
    }

    /** 给一个声音盒添加一行（名字/状态/按钮） */
    private void addBoxRow(final SoundBoxRepo.Box box) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_settings_row);
        // Padding in pixels from dp; for example, at density 2.0, dp(18) gives 36 px on every
        // side.
        int p = dp(18);
        row.setPadding(p, p, p, p);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(12);

        TextView name = new TextView(this);
        name.setText(box.name);
        name.setTextColor(getResources().getColor(R.color.text_primary));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView status = new TextView(this);
        status.setTextColor(getResources().getColor(R.color.text_secondary));
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(4);
        row.addView(status, statusLp);

        // 下载进度条（默认隐藏，点下载后显示）
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(0);
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = dp(8);
        row.addView(bar, barLp);

        // 按钮区：下载 + 删除（删除仅在已安装时显示）
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnRowLp.topMargin = dp(12);
        row.addView(btnRow, btnRowLp);

        final TextView download = new TextView(this);
        download.setGravity(Gravity.CENTER);
        download.setTextColor(getResources().getColor(R.color.text_on_green));
        download.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        download.setTypeface(Typeface.DEFAULT_BOLD);
        download.setBackgroundResource(R.drawable.bg_btn_primary);
        // Width 0 with weight 1 makes download and delete split the row equally; when delete is
        // GONE, download fills the whole width.
        btnRow.addView(download, new LinearLayout.LayoutParams(0, dp(48), 1));

        final TextView delete = new TextView(this);
        delete.setGravity(Gravity.CENTER);
        delete.setTextColor(getResources().getColor(R.color.text_on_green));
        delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        delete.setTypeface(Typeface.DEFAULT_BOLD);
        delete.setBackgroundResource(R.drawable.bg_btn_stop);
        LinearLayout.LayoutParams delLp = new LinearLayout.LayoutParams(0, dp(48), 1);
        delLp.leftMargin = dp(8);
        delete.setText(R.string.soundbox_delete);
        btnRow.addView(delete, delLp);

        // The row state is set before the listeners are attached, so the first text shown already
        // reflects the installed state.
        refreshRow(box, status, download, delete);

        // Each listener holds this row's own views, so clicks and download callbacks update only
        // this row.
        download.setOnClickListener(new DownloadClickListener(box, status, bar, download, delete));

        delete.setOnClickListener(new DeleteClickListener(box, status, download, delete));

        boxList.addView(row, rowLp);
    }

    /** 根据是否已下载刷新行状态与按钮 */
    private void refreshRow(SoundBoxRepo.Box box, TextView status, TextView download, TextView delete) {
        // The installed check is made by box name and repeated on each call, so the row follows
        // the repository after build, delete, download success and download failure.
        if (SoundBoxRepo.isInstalled(this, box.name)) {
            status.setText(R.string.soundbox_installed);
            download.setText(R.string.soundbox_redownload);
            delete.setVisibility(View.VISIBLE);
        } else {
            // An empty status is shown for a box that is not installed, so an earlier progress or
            // result text is cleared.
            status.setText("");
            download.setText(R.string.soundbox_download);
            delete.setVisibility(View.GONE);
        }
        // This re-enables the button that startDownload disabled, in both branches.
        download.setEnabled(true);
    }

    /** 开始下载一个声音盒，进度通过进度条 + 状态文字实时显示 */
    private void startDownload(final SoundBoxRepo.Box box, final TextView status,
                               final ProgressBar bar, final TextView download, final TextView delete) {
        // Disabling download blocks a second download of the same row while one is running, and
        // hiding delete keeps the box from being removed mid-download.
        download.setEnabled(false);
        delete.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        // The status starts at 0 percent before the first onProgress arrives.
        status.setText(getString(R.string.soundbox_downloading, 0));
        SoundBoxRepo.downloadAsync(this, box, new DownloadProgressCallback(bar, status, box, download, delete));
    }

    /** 广播声音盒内容变化 */
    private void notifyPackChanged() {
        try {
            // The broadcast carries only the action and no extras; any exception from
            // sendBroadcast is swallowed, so delete and download completion go on.
            Intent i = new Intent("com.dravoria.PACK_CHANGED");
            sendBroadcast(i);
        } catch (Exception ignored) {
        }
    }

    private void showHint(String msg) {
        tvHint.setText(msg);
        tvHint.setVisibility(View.VISIBLE);
    }

    private void hideHint() {
        tvHint.setVisibility(View.GONE);
    }

    private int dp(int v) {
        // This rounds to the nearest pixel; for example, dp(18) at density 2.75 gives 49.5 + 0.5 =
        // 50.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 返回按钮 */
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /** 列表加载结果回调 */
    class ListLoadCallback implements SoundBoxRepo.ListCallback {
        @Override
        public void onList(List<SoundBoxRepo.Box> boxes) {
            // The list can arrive after the activity has begun finishing, and then no views are
            // touched.
            if (isFinishing()) return;
            // A null list and an empty list both show the same empty hint and add no rows.
            if (boxes == null || boxes.isEmpty()) {
                showHint(getString(R.string.soundbox_empty));
                return;
            }
            hideHint();
            // Rows are added in list order, each below the one before.
            for (int i = 0; i < boxes.size(); i++) {
                addBoxRow(boxes.get(i));
            }
        }

        @Override
        public void onError(String reason) {
            if (isFinishing()) return;
            // The reason text is not shown; only the generic failure hint appears.
            showHint(getString(R.string.soundbox_list_fail));
        }
    }

    /** 行内「下载」按钮点击（捕获该行的 box/status/bar/download/delete） */
    class DownloadClickListener implements View.OnClickListener {
        private final SoundBoxRepo.Box box;
        private final TextView status;
        private final ProgressBar bar;
        private final TextView download;
        private final TextView delete;

        DownloadClickListener(SoundBoxRepo.Box box, TextView status, ProgressBar bar,
                              TextView download, TextView delete) {
            this.box = box;
            this.status = status;
            this.bar = bar;
            this.download = download;
            this.delete = delete;
        }

        @Override
        public void onClick(View v) {
            startDownload(box, status, bar, download, delete);
        }
    }

    /** 行内「删除」按钮点击 */
    class DeleteClickListener implements View.OnClickListener {
        private final SoundBoxRepo.Box box;
        private final TextView status;
        private final TextView download;
        private final TextView delete;

        DeleteClickListener(SoundBoxRepo.Box box, TextView status, TextView download, TextView delete) {
            this.box = box;
            this.status = status;
            this.download = download;
            this.delete = delete;
        }

        @Override
        public void onClick(View v) {
            // The order is remove, toast, refresh the row to its uninstalled state, then broadcast
            // the change.
            SoundBoxRepo.remove(SoundBoxActivity.this, box.name);
            Toast.makeText(SoundBoxActivity.this, R.string.soundbox_deleted,
                    Toast.LENGTH_SHORT).show();
            refreshRow(box, status, download, delete);
            notifyPackChanged();
        }
    }

    /** 单个声音盒下载进度/结果回调（捕获该行视图引用） */
    class DownloadProgressCallback implements SoundBoxRepo.DownloadCallback {
        private final ProgressBar bar;
        private final TextView status;
        private final SoundBoxRepo.Box box;
        private final TextView download;
        private final TextView delete;

        DownloadProgressCallback(ProgressBar bar, TextView status, SoundBoxRepo.Box box,
                                 TextView download, TextView delete) {
            this.bar = bar;
            this.status = status;
            this.box = box;
            this.download = download;
            this.delete = delete;
        }

        @Override
        public void onProgress(int percent) {
            // Each callback of this class stops once the activity is finishing, so late results do
            // not touch the row.
            if (isFinishing()) return;
            // ProgressBar keeps the value within 0 to its max of 100.
            bar.setProgress(percent);
            status.setText(getString(R.string.soundbox_downloading, percent));
        }

        @Override
        public void onDone(int soundCount) {
            if (isFinishing()) return;
            // The bar is set to 100 and then hidden.
            bar.setProgress(100);
            bar.setVisibility(View.GONE);
            // refreshRow below replaces this status text, with the installed text or with an empty
            // string, so the sound count stays visible only in the toast.
            status.setText(getString(R.string.soundbox_done, soundCount));
            Toast.makeText(SoundBoxActivity.this,
                    getString(R.string.soundbox_done, soundCount),
                    Toast.LENGTH_SHORT).show();
            refreshRow(box, status, download, delete);
            notifyPackChanged();
        }

        @Override
        public void onError(String reason) {
            if (isFinishing()) return;
            bar.setVisibility(View.GONE);
            // refreshRow below replaces this status as well, so the reason stays visible only in
            // the long toast.
            status.setText(getString(R.string.soundbox_fail, reason));
            Toast.makeText(SoundBoxActivity.this,
                    getString(R.string.soundbox_fail, reason),
                    Toast.LENGTH_LONG).show();
            // The error path sends no PACK_CHANGED broadcast, unlike onDone and delete.
            refreshRow(box, status, download, delete);
        }
    }
}
