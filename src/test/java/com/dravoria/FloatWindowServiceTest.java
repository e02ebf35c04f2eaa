/*
 * One test follows the floating window through its whole life. MainActivity's float button starts
 * the service, Robolectric creates it, and its window is found as the last view in the shadow
 * window manager. The test then checks drag against tap on the ball and plays sounds from the
 * panel. It checks that installing, downloading and deleting boxes in SoundBoxActivity reach the
 * chip row through PACK_CHANGED, and that destroying the service removes the window.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest extends AppTestBase {

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0; DragListener reads getRawX and getRawY, and
        // the drag assertions rely on those matching the coordinates given here.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void panelPlaysBuiltInSoundsFollowsBoxChangesAndLeavesWithTheService() throws Exception {
        // Grants the overlay permission so the float button starts the service instead of asking
        // for it.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch().get();
        a.findViewById(R.id.btnFloat).performClick();
        Intent started = shadowOf(a).getNextStartedService();
        ServiceController<FloatWindowService> service =
                Robolectric.buildService(FloatWindowService.class, started).create();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        // The service's root is the most recent view added, after the activity's own windows.
        View root = views.get(views.size() - 1);
        View ball = root.findViewById(R.id.floatBall);
        View panel = root.findViewById(R.id.floatPanel);
        assertEquals(View.GONE, panel.getVisibility());

        // A drag moves the window; a touch that doesn't move is a tap that opens the panel.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) root.getLayoutParams();
        int x = at.x, y = at.y;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 70, 110);
        // (10, 10) to (70, 110) is 60 by 100 px, well past 4 dp, so the window moves by exactly
        // that and the release is no tap.
        touch(ball, MotionEvent.ACTION_UP, 70, 110);
        assertEquals(x + 60, at.x);
        assertEquals(y + 100, at.y);
        assertEquals(View.GONE, panel.getVisibility());
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // A 1 px shift stays under the 4 dp threshold, so the release counts as a tap and opens
        // the panel.
        touch(ball, MotionEvent.ACTION_UP, 11, 10);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, ball.getVisibility());

        ViewGroup sfx = root.findViewById(R.id.floatSfxList);
        ViewGroup music = root.findViewById(R.id.floatMusicList);
        TextView status = root.findViewById(R.id.floatPanelStatus);
        // The panel shows the same built-in set as the home tab: 14 effects and one music track.
        assertEquals(14, sfx.getChildCount());
        assertEquals(Arrays.asList("成吉思鸡小曲"), texts(music));
        sfx.getChildAt(3).performClick();
        // The panel's status follows AudioPlayer, for example 音效 · followed by the effect's name.
        waitFor(() -> text(status).equals("音效 · " + text(sfx.getChildAt(3))));
        root.findViewById(R.id.btnFloatStop).performClick();
        waitFor(() -> text(status).equals(a.getString(R.string.ready)));
        root.findViewById(R.id.btnFloatRandom).performClick();
        waitFor(() -> text(status).startsWith("音效 · "));

        // A download in the box manager sends PACK_CHANGED: each installed box gets its chip.
        SoundBoxActivity box = openSoundBox(a);
        // 曲库 is written straight to disk with one music file, so nothing announces it; it appears
        // only when the download in row 0 sends PACK_CHANGED and showSounds relists every
        // installed box.
        install("曲库", "曲_歌.mp3");
        LinearLayout rows = box.findViewById(R.id.boxList);
        waitFor(() -> rows.getChildCount() == 2);
        boxButton(rows, 0, 0).performClick();
        ViewGroup chips = root.findViewById(R.id.floatBoxSelector);
        waitFor(() -> chips.getChildCount() == 3);
        assertEquals(Arrays.asList("首页", "曲库", "鸡哥精选"), texts(chips));
        chips.getChildAt(1).performClick();
        // 曲库 has no effects, so the effect list is empty and random only shows the toast.
        assertEquals(0, sfx.getChildCount());
        root.findViewById(R.id.btnFloatRandom).performClick();
        assertEquals(a.getString(R.string.toast_no_sfx), ShadowToast.getTextOfLatestToast());
        chips.getChildAt(2).performClick();
        // The downloaded box offers two effects and one music track.
        assertEquals(Arrays.asList("咯咯哒", "打鸣"), texts(sfx));
        assertEquals(Arrays.asList("小调"), texts(music));

        // Deleting the shown box falls back to the built-in sounds.
        boxButton(rows, 0, 1).performClick();
        waitFor(() -> chips.getChildCount() == 2);
        assertEquals(14, sfx.getChildCount());

        root.findViewById(R.id.btnFloatClose).performClick();
        assertEquals(View.VISIBLE, ball.getVisibility());
        // With the float flag on, a second tap stops the service; Robolectric does not destroy it,
        // so the test calls destroy itself.
        a.findViewById(R.id.btnFloat).performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wm.getViews().contains(root));
    }
}
