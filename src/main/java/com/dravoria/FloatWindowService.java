/*
 * Runs a floating overlay window that holds a draggable ball and a sound panel that the ball
 * opens. onCreate inflates the layout, wires the listeners, creates the AudioPlayer and fills the
 * panel with showSounds. It then adds the root view to the WindowManager and registers for the
 * PACK_CHANGED action. showSounds is the one rebuild path: the start-up call, a chip click and the
 * broadcast all go through it, and it refreshes sfxShown, which playRandomSfx reads. The window
 * position lives in the shared params, which DragListener rewrites, and onDestroy undoes the
 * receiver, the player and the window in turn.
 */
package com.dravoria;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Random;

/**
 * 浮窗服务——悬浮球 + 展开面板
 *
 *   悬浮球：点击展开面板，拖动移动位置
 *   面板：音包选择条（内置 + 已下载音盒）+ 音效 / 音乐按钮 + 随机 + 停止全部 + 收起
 *   音盒下载或删除后（PACK_CHANGED 广播）重建选择条和按钮
 */
public class FloatWindowService extends Service {

    private WindowManager windowManager;
    /**
     * One LayoutParams object is shared by addView and DragListener; with TOP|LEFT gravity its x
     * and y are the window's offset from the top-left corner, so changing them and calling
     * updateViewLayout moves the window.
     */
    private WindowManager.LayoutParams params;
    /**
     * The only view handed to the window manager; floatBall and floatPanel are its children, and
     * the click handlers swap them between GONE and VISIBLE so only one of them shows at a time.
     */
    private View root;
    private View floatBall;
    private View floatPanel;
    private TextView floatPanelStatus;
    private LinearLayout floatBoxSelector;
    private ViewGroup floatSfxList;
    private ViewGroup floatMusicList;

    /**
     * Created in onCreate and released and set to null in onDestroy.
     */
    private AudioPlayer audioPlayer;
    /**
     * Status text is posted through this handler so floatPanelStatus is only touched on the main
     * looper, whichever thread AudioPlayer reports from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The effect list behind the buttons currently shown, replaced on each showSounds, so a random
     * pick always comes from the visible buttons.
     */
    private List<SoundItem> sfxShown;
    private final Random random = new Random();

    // 当前选中的音盒；null 表示内置音效
    private String selectedBox = null;

    /**
     * Any PACK_CHANGED broadcast triggers a full rebuild; the intent's contents are ignored.
     */
    private final BroadcastReceiver packReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSounds();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null leaves the service start-only: no client can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated without a parent because the window manager becomes the parent at addView,
        // which applies params.
        root = LayoutInflater.from(this).inflate(R.layout.float_window, null);

        floatBall = root.findViewById(R.id.floatBall);
        floatPanel = root.findViewById(R.id.floatPanel);
        floatPanelStatus = root.findViewById(R.id.floatPanelStatus);
        floatBoxSelector = root.findViewById(R.id.floatBoxSelector);
        floatSfxList = root.findViewById(R.id.floatSfxList);
        floatMusicList = root.findViewById(R.id.floatMusicList);

        // 球和面板顶栏都可拖动；几乎没动时球按点击处理
        floatBall.setOnTouchListener(new DragListener());
        // The header has no click listener, so a tap on it that does not move does nothing more
        // than the touch itself.
        root.findViewById(R.id.floatPanelHeader).setOnTouchListener(new DragListener());
        // Tapping the ball swaps it for the panel; btnFloatClose below does the reverse.
        floatBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatBall.setVisibility(View.GONE);
                floatPanel.setVisibility(View.VISIBLE);
            }
        });
        root.findViewById(R.id.btnFloatClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatPanel.setVisibility(View.GONE);
                floatBall.setVisibility(View.VISIBLE);
            }
        });
        root.findViewById(R.id.btnFloatRandom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRandomSfx();
            }
        });
        root.findViewById(R.id.btnFloatStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioPlayer.stopAll();
            }
        });

        audioPlayer = new AudioPlayer(this);
        // Set before any sound can be played, so every status change reaches floatPanelStatus.
        audioPlayer.setStatusListener(new AudioPlayer.StatusListener() {
            @Override
            public void onStatus(final String text) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        floatPanelStatus.setText(text);
                    }
                });
            }
        });
        // Filled before addView, so the window never appears with empty lists.
        showSounds();

        // 8.0 起悬浮窗只能用 TYPE_APPLICATION_OVERLAY
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // WRAP_CONTENT lets the window shrink and grow with whichever of ball or panel is visible;
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and TRANSLUCENT lets
        // transparent pixels show through.
        params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // x stays 0, so the window starts at the left edge; y is 120 dp down, for example 240 px
        // at density 2.
        params.y = dp(120);
        windowManager.addView(root, params);

        // 13 起动态注册要写明是否导出；广播只来自本应用的 SoundBoxActivity
        IntentFilter filter = new IntentFilter("com.dravoria.PACK_CHANGED");
        // Registration comes after the views exist, so the showSounds call in packReceiver always
        // has lists to fill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(packReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(packReceiver, filter);
    }

    /** 重建音包选择条与按钮；选中的音盒已被删时回落内置音效 */
    private void showSounds() {
        List<String> boxes = SoundBoxRepo.listInstalled(this);
        // Example: with 鸡哥精选 selected and then deleted, the new list lacks it, so selectedBox
        // becomes null before the chips are built and the home chip is drawn as active.
        if (selectedBox != null && !boxes.contains(selectedBox)) selectedBox = null;

        floatBoxSelector.removeAllViews();
        // The first chip always stands for the built-in sounds: label tab_home, box null.
        floatBoxSelector.addView(makeBoxChip(getString(R.string.tab_home), null));
        for (int i = 0; i < boxes.size(); i++) {
            // Each installed box gets one chip whose label and box name are the same string, in
            // the order listInstalled returns.
            floatBoxSelector.addView(makeBoxChip(boxes.get(i), boxes.get(i)));
        }

        // Only the effect list is kept in a field, because only playRandomSfx needs it later.
        List<SoundItem> musicList;
        if (selectedBox == null) {
            sfxShown = SoundCatalog.loadSfx();
            musicList = SoundCatalog.loadMusic();
        } else {
            sfxShown = SoundBoxRepo.loadSfx(this, selectedBox);
            musicList = SoundBoxRepo.loadMusic(this, selectedBox);
        }
        fillList(floatSfxList, sfxShown, true);
        fillList(floatMusicList, musicList, false);
    }

    private TextView makeBoxChip(String label, final String box) {
        // The home chip is active when selectedBox is null; a box chip is active when its name
        // equals selectedBox.
        boolean active = box == null ? selectedBox == null : box.equals(selectedBox);
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setSingleLine(true);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setPadding(dp(12), dp(6), dp(12), dp(6));
        chip.setBackgroundResource(active ? R.drawable.bg_tab_active : R.drawable.bg_tab_normal);
        chip.setTextColor(getResources().getColor(active ? R.color.text_on_green : R.color.text_secondary));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(6);
        chip.setLayoutParams(lp);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any chip click, including the active one, sets the selection and rebuilds chips
                // and both lists.
                selectedBox = box;
                showSounds();
            }
        });
        return chip;
    }

    /**
     * Empties the container and adds one button per item; effect buttons get a fixed width of 114
     * dp (342 px at density 3) while music buttons span the container's width.
     */
    private void fillList(ViewGroup list, List<SoundItem> items, final boolean isSfx) {
        list.removeAllViews();
        for (final SoundItem item : items) {
            TextView btn = new TextView(this);
            btn.setText(item.displayName);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
            btn.setPadding(dp(6), dp(10), dp(6), dp(10));
            btn.setBackgroundResource(isSfx ? R.drawable.bg_btn_sfx : R.drawable.bg_btn_music);
            btn.setTextColor(getResources().getColor(isSfx ? R.color.colorPrimaryDark : R.color.text_on_green));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item and isSfx are captured per button, so each button plays its own item
                    // through the matching player call.
                    if (isSfx) audioPlayer.playSfx(item);
                    else audioPlayer.playMusic(item);
                }
            });
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    isSfx ? dp(114) : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            list.addView(btn, lp);
        }
    }

    /** 随机播放当前列表里的一个音效 */
    private void playRandomSfx() {
        // An empty list, as for a box with only music, shows toast_no_sfx instead of reaching
        // nextInt, which throws for a bound of zero.
        if (sfxShown == null || sfxShown.isEmpty()) {
            Toast.makeText(this, R.string.toast_no_sfx, Toast.LENGTH_SHORT).show();
            return;
        }
        // nextInt(size) yields 0 to size−1; with the 14 built-in effects that is an index from 0
        // to 13.
        audioPlayer.playSfx(sfxShown.get(random.nextInt(sfxShown.size())));
    }

    /** 拖动移动整个浮窗；按下到抬起几乎没动时当作点击 */
    private class DragListener implements View.OnTouchListener {
        /**
         * Raw screen coordinates of the press, and the window position at that moment; each move
         * is measured from these, not from the previous move, so rounding never builds up.
         */
        private float downX, downY;
        private int startX, startY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = params.x;
                    startY = params.y;
                    moved = false;
                    // Consuming ACTION_DOWN is what makes the view receive the following MOVE and
                    // UP events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (e.getRawX() - downX);
                    int dy = (int) (e.getRawY() - downY);
                    // Once the finger strays more than 4 dp on either axis, moved stays true until
                    // the next press, so a drag that returns to its start is still not a tap.
                    if (Math.abs(dx) > dp(4) || Math.abs(dy) > dp(4)) moved = true;
                    if (moved) {
                        // Example: press at (10, 10), move to (70, 110): dx = 60, dy = 100, and
                        // the window goes from (x, y) to (x + 60, y + 100).
                        params.x = startX + dx;
                        params.y = startY + dy;
                        windowManager.updateViewLayout(root, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // The touch handler consumes every event, so the view's own click detection
                    // never runs; performClick is what fires the ball's click listener on a tap.
                    if (!moved) v.performClick();
                    return true;
                default:
                    // Other actions, such as ACTION_CANCEL, are not consumed and leave moved
                    // unchanged.
                    return false;
            }
        }
    }

    private int dp(int val) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 6 dp is 16.5
        // and becomes 17, and 4 dp is 11.0 and stays 11.
        return (int) (val * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate: receiver first, then the player if present, then the window view.
        unregisterReceiver(packReceiver);
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        windowManager.removeView(root);
        super.onDestroy();
    }
}
