/*
 * Builds the main screen of a soundboard: a top bar with stop, settings, float-window,
 * random-sound and mascot buttons, a two-tab bottom bar, and a content area that is cleared and
 * refilled in code. onCreate wires the fixed buttons, creates the AudioPlayer and starts the
 * notice-then-update launch checks. onResume then rebuilds the bottom bar and the current tab, so
 * sound-box downloads made in another activity appear on return. The home tab shows the
 * SoundCatalog lists and the box tab shows one installed box chosen with a chip row. Sound buttons
 * call the shared AudioPlayer, which is released in onDestroy.
 */
package com.dravoria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Random;

/**
 * MainActivity——底部 Tab + 顶栏 + 鸡将图标
 *
 *   底部：首页 | 音包
 *   顶栏：鸡将图标（点击换装）+ 停止全部 + 设置 + 浮窗 + 随机音效
 *   内容区：大方块按钮（SFX 2 列 / Music 单列）
 */
public class MainActivity extends Activity {

    /**
     * Tab ids held in currentTab; showTab treats any value other than TAB_HOME as the sound-box
     * tab.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_BOXES = 1;

    private LinearLayout tabContent;
    private LinearLayout bottomBar;

    /**
     * Created in onCreate and nulled in onDestroy; the stop-all, random and onDestroy paths check
     * it for null before use.
     */
    private AudioPlayer audioPlayer;
    private TextView tvStatus;
    private int currentTab = TAB_HOME;

    /**
     * Pool for the dice button, filled in onCreate from SoundCatalog and replaced each time the
     * home tab is built; showBoxes never writes it, so the dice draws only from the catalog list
     * even on the box tab.
     */
    private List<SoundItem> sfxCache;
    private final Random random = new Random();
    private ImageView ivMascot;
    /**
     * Kept only in memory, so it starts as false again whenever the activity is recreated.
     */
    private boolean mascotAlt = false;

    // 音包页：用户当前选中的音包
    private String selectedBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        tabContent = findViewById(R.id.tabContent);
        bottomBar = findViewById(R.id.bottomBar);
        ivMascot = findViewById(R.id.ivMascot);

        findViewById(R.id.btnStopAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioPlayer != null) audioPlayer.stopAll();
            }
        });
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // 浮窗按钮：单一开关按钮
        findViewById(R.id.btnFloat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFloat();
            }
        });

        // 顶栏摇色子按钮：无选择器，直接随机一个可播放音效
        findViewById(R.id.btnRandom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRandomSfx();
            }
        });

        // 点击鸡将图标：在两张图之间切换（仅 UI，不入配置）
        ivMascot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mascotAlt = !mascotAlt;
                // getIdentifier returns 0 when no drawable has that name, and the image is then
                // left unchanged; mascotAlt still flips, so the next tap tries the other name.
                int id = getResources().getIdentifier(mascotAlt ? "ic_jilao2" : "ic_chicken", "drawable", getPackageName());
                if (id != 0)
                    ivMascot.setImageResource(id);
            }
        });

        audioPlayer = new AudioPlayer(this);
        // The callback may arrive off the main thread, so the text is posted with runOnUiThread
        // before it touches the TextView.
        audioPlayer.setStatusListener(new AudioPlayer.StatusListener() {
            @Override
            public void onStatus(final String text) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvStatus != null)
                            tvStatus.setText(text);
                    }
                });
            }
        });

        // 先缓存内置 SFX，供摇色子使用
        sfxCache = SoundCatalog.loadSfx();

        // 启动流程：公告检查结束后再检查版本更新，两个对话框依次出现
        NoticeChecker.checkOnLaunch(this, new NoticeChecker.Finished() {
            @Override
            public void onFinished() {
                UpdateChecker.checkOnLaunch(MainActivity.this);
            }
        });
    }

    /**
     * 回到前台时重建底部 tab + 当前 tab 内容，
     * 使新下载的音包 SFX/Music 立刻出现在按钮组里。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is the first build of the bottom bar
        // and tab content as well as the refresh after returning from SettingsActivity or
        // SoundBoxActivity.
        buildBottomBar();
        showTab(currentTab);
    }

    /** 构建底部 Tab 栏（首页 + 音包） */
    private void buildBottomBar() {
        // Clearing first keeps the bar at exactly the two items added here; it is rebuilt rather
        // than restyled so the active colours are recomputed.
        bottomBar.removeAllViews();
        bottomBar.addView(makeBottomItem(getString(R.string.tab_home), R.drawable.ic_tab_home, TAB_HOME));
        bottomBar.addView(makeBottomItem(getString(R.string.tab_boxes), R.drawable.ic_tab_box, TAB_BOXES));
    }

    private LinearLayout makeBottomItem(String label, int iconRes, final int tab) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(6), 0, dp(6));
        // Width 0 with weight 1 makes the two items split the bar width equally.
        item.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The active look is fixed when the item is built, which is why a tab change calls
        // buildBottomBar again.
        boolean active = (tab == currentTab);

        int color = active ? getResources().getColor(R.color.colorPrimary)
                : getResources().getColor(R.color.text_hint);

        ImageView icon = new ImageView(this);
        icon.setImageResource(iconRes);
        icon.setColorFilter(color);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        item.addView(icon, iconLp);

        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setTextColor(color);
        text.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvLp.topMargin = dp(3);
        item.addView(text, tvLp);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already active does nothing, so it does not reload the
                // content.
                if (currentTab != tab) {
                    currentTab = tab;
                    buildBottomBar();
                    showTab(tab);
                }
            }
        });
        return item;
    }

    private void showTab(int tab) {
        // Every render starts from an empty container; the add helpers append to tabContent in
        // call order, which sets the on-screen order.
        tabContent.removeAllViews();
        if (tab == TAB_HOME) showHome();
        else showBoxes();
    }

    /** 首页：音效 + 音乐两区大方块按钮 */
    private void showHome() {
        List<SoundItem> sfxList = SoundCatalog.loadSfx();
        List<SoundItem> musicList = SoundCatalog.loadMusic();
        // Keeps the dice pool in step with the list the home buttons were built from.
        sfxCache = sfxList; // 刷新供摇色子事件用

        boolean hasAny = false;
        if (!sfxList.isEmpty()) {
            addSection(getString(R.string.title_sfx), getString(R.string.section_tip_sfx),
                    sfxList, true);
            hasAny = true;
        }
        if (!musicList.isEmpty()) {
            addSection(getString(R.string.title_music), getString(R.string.section_tip_music),
                    musicList, false);
            hasAny = true;
        }
        // 音效和音乐都没有时显示空状态
        if (!hasAny) {
            // The home empty state has no jump button; only the box tab links to SoundBoxActivity.
            addEmptyHint(getString(R.string.hint_empty_sfx), false);
        }
    }

    /**
     * 音包 tab：顶部「已下载音包」横向选择条 + 选中音包的 SFX/Music 按钮，
     * 以及跳转 SoundBoxActivity 下载/管理音包的入口。
     * 无已安装音包时只显示跳转提示。
     */
    private void showBoxes() {
        // With no installed boxes the selection is cleared, so a later install starts again at the
        // first box.
        List<String> boxes = SoundBoxRepo.listInstalled(this);
        if (boxes.isEmpty()) {
            selectedBox = null;
            addEmptyHint(getString(R.string.hint_jntm_empty), true);
            return;
        }
        // 校正选中项：无选或选中的已被删即回落首项
        if (selectedBox == null || !boxes.contains(selectedBox)) {
            // Example: installed [A, B] with B selected, then B is deleted; on the next resume the
            // list is [A] and the selection falls back to A.
            selectedBox = boxes.get(0);
        }
        // The selector goes in before the sections so it stays at the top of the tab.
        addBoxSelector(boxes);

        List<SoundItem> sfxList = SoundBoxRepo.loadSfx(this, selectedBox);
        List<SoundItem> musicList = SoundBoxRepo.loadMusic(this, selectedBox);

        // A box with neither SFX nor music shows only the selector row, without an empty hint.
        if (!sfxList.isEmpty()) {
            addSection(getString(R.string.title_sfx), getString(R.string.section_tip_sfx),
                    sfxList, true);
        }
        if (!musicList.isEmpty()) {
            addSection(getString(R.string.title_music), getString(R.string.section_tip_music),
                    musicList, false);
        }
    }

    /** 音包页顶部的「已下载音包」横向选择栏 + 下载入口按钮 */
    private void addBoxSelector(List<String> boxes) {
        HorizontalScrollView hscroll = new HorizontalScrollView(this);
        hscroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hp.bottomMargin = dp(4);
        hscroll.setLayoutParams(hp);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // HorizontalScrollView accepts a single child, so every chip goes into this one row.
        hscroll.addView(row);

        for (int i = 0; i < boxes.size(); i++) {
            final String box = boxes.get(i);
            // Highlight follows selectedBox, which showBoxes has already corrected to a name in
            // the list.
            boolean active = box.equals(selectedBox);
            TextView chip = new TextView(this);
            chip.setText(box);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(true);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            chip.setPadding(dp(16), dp(8), dp(16), dp(8));
            chip.setMinHeight(dp(38));
            if (active) {
                chip.setBackgroundResource(R.drawable.bg_tab_active);
                chip.setTextColor(getResources().getColor(R.color.text_on_green));
                chip.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                chip.setBackgroundResource(R.drawable.bg_tab_normal);
                chip.setTextColor(getResources().getColor(R.color.text_secondary));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            chip.setLayoutParams(lp);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing another box redraws the whole box tab, selector included, so the
                    // highlight moves; the bottom bar is left alone because currentTab is already
                    // TAB_BOXES.
                    if (!box.equals(selectedBox)) {
                        selectedBox = box;
                        showTab(TAB_BOXES);
                    }
                }
            });
            row.addView(chip);
        }

        // 末尾跳转音包下载页的入口
        TextView download = new TextView(this);
        download.setText(R.string.tab_download);
        download.setGravity(Gravity.CENTER);
        download.setSingleLine(true);
        download.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        download.setPadding(dp(16), dp(8), dp(16), dp(8));
        download.setMinHeight(dp(38));
        download.setBackgroundResource(R.drawable.bg_tab_normal);
        download.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        download.setTypeface(Typeface.DEFAULT_BOLD);
        // Opens SoundBoxActivity; when the user returns, onResume rebuilds this row so newly
        // downloaded boxes show up.
        download.setOnClickListener(new OpenSoundBoxListener());
        row.addView(download);

        tabContent.addView(hscroll);
    }

    /**
     * 区块容器：卡片背景 + 标题 + 小字说明 + 网格方块按钮
     */
    private void addSection(String title, String tip, List<SoundItem> items, final boolean isSfx) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackgroundResource(R.drawable.bg_card);
        int pad = dp(14);
        section.setPadding(pad, pad, pad, dp(12));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        slp.bottomMargin = dp(10);
        section.setLayoutParams(slp);

        TextView tTitle = new TextView(this);
        tTitle.setText(title);
        tTitle.setTextColor(getResources().getColor(R.color.text_primary));
        tTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tTitle.setTypeface(Typeface.DEFAULT_BOLD);
        section.addView(tTitle);

        TextView tTip = new TextView(this);
        tTip.setText(tip);
        tTip.setTextColor(getResources().getColor(R.color.text_secondary));
        tTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams tip_lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tip_lp.topMargin = dp(2);
        section.addView(tTip, tip_lp);

        // GridLayout 网格：column_count = isSfx?2:1（每行 SFX 2 个；Music 1 个独占一行）
        // 5.0+ 使用 ALIGN_BOUNDS 并关闭默认 margin
        GridLayout grid = new GridLayout(this);
        // SFX use two columns and music one; makeCellParams gets the same count so the
        // pre-Lollipop width estimate matches.
        grid.setColumnCount(isSfx ? 2 : 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            grid.setUseDefaultMargins(false);
        }
        LinearLayout.LayoutParams grid_lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        grid_lp.topMargin = dp(10);
        section.addView(grid, grid_lp);

        // Each button captures its own item; isSfx picks playSfx or playMusic.
        for (final SoundItem item : items) {
            TextView btn = createChip(item.displayName, isSfx);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSfx) audioPlayer.playSfx(item);
                    else audioPlayer.playMusic(item);
                }
            });
            grid.addView(btn, makeCellParams(isSfx ? 2 : 1));
        }
        // The section is attached only after its grid is filled.
        tabContent.addView(section);
    }

    private void addEmptyHint(String hint, boolean showJumpButton) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setPadding(dp(16), dp(48), dp(16), dp(48));
        wrap.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView text = new TextView(this);
        text.setText(hint);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(getResources().getColor(R.color.text_hint));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        wrap.addView(text);

        if (showJumpButton) {
            TextView btn = new TextView(this);
            btn.setText(R.string.btn_soundbox);
            btn.setGravity(Gravity.CENTER);
            btn.setTextColor(getResources().getColor(R.color.text_on_green));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setBackgroundResource(R.drawable.bg_btn_primary);
            btn.setPadding(dp(28), dp(12), dp(28), dp(12));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            blp.topMargin = dp(16);
            btn.setLayoutParams(blp);
            btn.setOnClickListener(new OpenSoundBoxListener());
            wrap.addView(btn);
        }
        tabContent.addView(wrap);
    }

    // ==================== 点击事件 ====================

    /** 顶栏摇色子：从已加载的 SFX 表随机抽一个播放（纯本地，不依赖网络） */
    private void playRandomSfx() {
        // Also covers a catalog that returned no SFX: the user gets a toast and nothing plays.
        if (sfxCache == null || sfxCache.isEmpty()) {
            Toast.makeText(MainActivity.this, R.string.toast_no_sfx, Toast.LENGTH_SHORT).show();
            return;
        }
        // nextInt(size) returns an index from 0 to size-1; with 5 sounds, any of indexes 0 to 4 is
        // picked.
        SoundItem item = sfxCache.get(random.nextInt(sfxCache.size()));
        if (audioPlayer != null) audioPlayer.playSfx(item);
    }

    private class PlayMusicListener implements View.OnClickListener {
        private final SoundItem item;
        PlayMusicListener(SoundItem item) { this.item = item; }
        @Override public void onClick(View v) { audioPlayer.playMusic(item); }
    }

    /**
     * Shared by the download chip and the empty-state button.
     */
    private class OpenSoundBoxListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, SoundBoxActivity.class));
        }
    }

    // ==================== 浮窗 ====================

    /**
     * 浮窗开关：
     *   没有悬浮窗权限 → 提示并引导用户去系统设置授权
     *   已开 → stopService + 写偏好；未开 → startService + 写偏好
     */
    private void toggleFloat() {
        // Without overlay permission it only opens the permission request and returns; once
        // permission is granted, the user taps again to show the window.
        if (!OverlayHelper.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.toast_need_overlay, Toast.LENGTH_SHORT).show();
            OverlayHelper.requestOverlayPermission(this);
            return;
        }
        // The on/off state comes from the stored preference, not from the service itself, so if
        // the two differ the button follows the preference.
        boolean showing = PrefsHelper.isFloatOn(this);
        if (showing) {
            stopService(new Intent(this, FloatWindowService.class));
            PrefsHelper.setFloatOn(this, false);
            Toast.makeText(this, R.string.toast_float_off, Toast.LENGTH_SHORT).show();
        } else {
            // 没权限前面已挡,这里直接 startService
            startService(new Intent(this, FloatWindowService.class));
            PrefsHelper.setFloatOn(this, true);
            Toast.makeText(this, R.string.toast_float_on, Toast.LENGTH_SHORT).show();
        }
    }

    // ==================== 工具 ====================

    private TextView createChip(String text, boolean isSfx) {
        TextView chip = new TextView(this);
        chip.setText(text);
        // 字号：SFX 14sp，Music 16sp
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSfx ? 14 : 16);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setGravity(Gravity.CENTER);

        // SFX 方块（2 列网格）、Music 长条（单列独占一行）
        if (isSfx) {
            chip.setPadding(dp(10), dp(14), dp(10), dp(14));
            chip.setMinHeight(dp(52));
            chip.setBackgroundResource(R.drawable.bg_btn_sfx);
            chip.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            chip.setPadding(dp(14), dp(16), dp(14), dp(16));
            chip.setMinHeight(dp(54));
            chip.setBackgroundResource(R.drawable.bg_btn_music);
            chip.setTextColor(getResources().getColor(R.color.text_on_green));
        }
        // 允许最多 3 行换行，更多文字时撑高方块保证完整显示
        chip.setSingleLine(false);
        // Minimum height sets the floor of the button; longer names wrap onto up to three lines
        // and make the cell taller.
        chip.setMaxLines(3);
        chip.setClickable(true);
        chip.setFocusable(true);
        return chip;
    }

    /**
     * GridLayout cell params：四周 4dp margin；
     * 5.0+ 按权重均分列宽，低版本按屏宽估算固定宽度。
     */
    private GridLayout.LayoutParams makeCellParams(int columnCount) {
        // Each cell gets 4dp margins on all sides and wraps its height to the text.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Width 0 with column weight 1f lets GridLayout split the row equally between its
            // columns.
            lp.width = 0;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        } else {
            // Example at 720px wide and density 2: (720 - 96) / 2 - 16 = 296px for SFX and 624 -
            // 16 = 608px for music, each above the 240px floor; Math.max(columnCount, 1) avoids
            // dividing by zero.
            lp.width = Math.max((getResources().getDisplayMetrics().widthPixels - dp(48)) / Math.max(columnCount, 1) - dp(8), dp(120));
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
        }
        return lp;
    }

    private int dp(int val) {
        // Adding 0.5f before the int cast rounds to the nearest pixel: at density 2.75, dp(6) =
        // 16.5 + 0.5 = 17.
        return (int) (val * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy and then nulled, so the null checks
        // elsewhere skip it afterwards.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }
}
