/*
 * Checks the main screen as launched. It covers the home tab's layout and the status line while
 * effects and music play, stop and end. It also covers random play, the mascot image toggle and
 * the boxes tab before and after boxes are installed. Last, the float button with and without
 * overlay permission, including the saved flag and the toasts.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Each section is a child of tabContent, and a section's third child is its button grid.
     */
    private static GridLayout grid(MainActivity a, int section) {
        LinearLayout content = a.findViewById(R.id.tabContent);
        return (GridLayout) ((ViewGroup) content.getChildAt(section)).getChildAt(2);
    }

    private static String status(MainActivity a) {
        return text(a.findViewById(R.id.tvStatus));
    }

    @Test
    public void opensOnHomeWithBuiltInSoundsAndBottomBar() {
        MainActivity a = launch().get();
        LinearLayout content = a.findViewById(R.id.tabContent);
        // The home tab has two sections: effects, then music.
        assertEquals(2, content.getChildCount());
        GridLayout sfx = grid(a, 0);
        assertEquals(2, sfx.getColumnCount());
        assertEquals(14, sfx.getChildCount());
        assertTrue(texts(sfx).contains("大块肌肉"));
        assertEquals(Arrays.asList("成吉思鸡小曲"), texts(grid(a, 1)));
        assertEquals(a.getString(R.string.ready), status(a));
        LinearLayout bar = a.findViewById(R.id.bottomBar);
        assertEquals("首页", text(((ViewGroup) bar.getChildAt(0)).getChildAt(1)));
        assertEquals("音盒", text(((ViewGroup) bar.getChildAt(1)).getChildAt(1)));
    }

    @Test
    public void sfxTapsOverlapAndNameTheLastOne() {
        MainActivity a = launch().get();
        GridLayout sfx = grid(a, 0);
        sfx.getChildAt(0).performClick();
        sfx.getChildAt(1).performClick();
        assertEquals("音效 · " + text(sfx.getChildAt(1)), status(a));
        // Each effect tap creates its own MediaPlayer, so two taps give two players playing at
        // once, and the status names the latest.
        assertEquals(2, players.size());
        assertTrue(players.get(0).isPlaying() && players.get(1).isPlaying());
    }

    @Test
    public void musicPlaysAndStatusTurnsReadyWhenItEnds() {
        MainActivity a = launch().get();
        grid(a, 1).getChildAt(0).performClick();
        assertEquals("音乐 · 成吉思鸡小曲", status(a));
        // One second is longer than the 300 ms every source lasts, so the music completes and the
        // status returns to ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(a.getString(R.string.ready), status(a));
    }

    @Test
    public void stopAllEndsEveryPlayer() {
        MainActivity a = launch().get();
        grid(a, 0).getChildAt(0).performClick();
        grid(a, 1).getChildAt(0).performClick();
        a.findViewById(R.id.btnStopAll).performClick();
        assertEquals(a.getString(R.string.ready), status(a));
        // State.END is the state a player reaches once released.
        for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    @Test
    public void randomPlaysABuiltInSfx() {
        MainActivity a = launch().get();
        a.findViewById(R.id.btnRandom).performClick();
        assertEquals(1, players.size());
        // Stripping the status prefix must leave one of the built-in effect names.
        assertTrue(texts(grid(a, 0)).contains(status(a).replace("音效 · ", "")));
    }

    @Test
    public void mascotSwitchesBetweenItsTwoImages() {
        MainActivity a = launch().get();
        ImageView mascot = a.findViewById(R.id.ivMascot);
        mascot.performClick();
        // getCreatedFromResId tells which drawable resource the image now shows.
        assertEquals(R.drawable.ic_jilao2, shadowOf(mascot.getDrawable()).getCreatedFromResId());
        mascot.performClick();
        assertEquals(R.drawable.ic_chicken, shadowOf(mascot.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void boxesTabHintsWithoutBoxesThenPlaysTheChosenBox() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        LinearLayout bar = a.findViewById(R.id.bottomBar);
        bar.getChildAt(1).performClick();
        ViewGroup hint = (ViewGroup) ((LinearLayout) a.findViewById(R.id.tabContent)).getChildAt(0);
        assertEquals(a.getString(R.string.hint_jntm_empty), text(hint.getChildAt(0)));
        open(a, hint.getChildAt(1), SoundBoxActivity.class);

        install("鸡哥精选", "咯咯哒.mp3", "曲_小调.mp3");
        install("晨鸣合集", "晨鸣.mp3");
        // Pausing and resuming makes the activity relist the installed boxes.
        c.pause().resume();
        LinearLayout content = a.findViewById(R.id.tabContent);
        ViewGroup chips = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Box chips come first, then the download chip; the first box in the row, 晨鸣合集, is the one
        // shown.
        assertEquals(Arrays.asList("晨鸣合集", "鸡哥精选", a.getString(R.string.tab_download)), texts(chips));
        // With boxes present, section 0 is the chip row, so effects move to section 1 and music to
        // section 2.
        assertEquals(Arrays.asList("晨鸣"), texts(grid(a, 1)));
        chips.getChildAt(1).performClick();
        assertEquals(Arrays.asList("咯咯哒"), texts(grid(a, 1)));
        assertEquals(Arrays.asList("小调"), texts(grid(a, 2)));
        grid(a, 1).getChildAt(0).performClick();
        assertEquals("音效 · 咯咯哒", status(a));
    }

    @Test
    public void floatButtonStartsThenStopsTheServiceWithPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch().get();
        a.findViewById(R.id.btnFloat).performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        // The saved flag is what makes the next tap stop the service instead of starting it.
        assertTrue(PrefsHelper.isFloatOn(a));
        assertEquals(a.getString(R.string.toast_float_on), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnFloat).performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertFalse(PrefsHelper.isFloatOn(a));
        assertEquals(a.getString(R.string.toast_float_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatButtonWithoutPermissionAsksForItAndStartsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = launch().get();
        a.findViewById(R.id.btnFloat).performClick();
        assertEquals(a.getString(R.string.toast_need_overlay), ShadowToast.getTextOfLatestToast());
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // Without the permission only the settings screen is requested: no service starts and the
        // flag stays off.
        assertNull(shadowOf(a).getNextStartedService());
        assertFalse(PrefsHelper.isFloatOn(a));
    }
}
