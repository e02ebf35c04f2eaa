package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest extends AppTestBase {

    @Test
    public void panelPlaysBuiltInSoundsFollowsBoxChangesAndLeavesWithTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = launch().get();
        a.findViewById(R.id.btnFloat).performClick();
        Intent started = shadowOf(a).getNextStartedService();
        ServiceController<FloatWindowService> service =
                Robolectric.buildService(FloatWindowService.class, started).create();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        View root = views.get(views.size() - 1);
        View ball = root.findViewById(R.id.floatBall);
        View panel = root.findViewById(R.id.floatPanel);
        assertEquals(View.GONE, panel.getVisibility());

        ball.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, ball.getVisibility());
        ViewGroup sfx = root.findViewById(R.id.floatSfxList);
        ViewGroup music = root.findViewById(R.id.floatMusicList);
        assertEquals(14, sfx.getChildCount());
        assertEquals(Arrays.asList("成吉思鸡小曲"), texts(music));
        sfx.getChildAt(3).performClick();
        waitFor(() -> text(root.findViewById(R.id.floatPanelStatus)).equals("音效 · " + text(sfx.getChildAt(3))));

        // A download in the box manager sends PACK_CHANGED: the box gets its chip and its sounds.
        SoundBoxActivity box = openSoundBox(a);
        LinearLayout rows = box.findViewById(R.id.boxList);
        waitFor(() -> rows.getChildCount() == 2);
        View download = boxButton(rows, 0, 0);
        download.performClick();
        ViewGroup chips = root.findViewById(R.id.floatBoxSelector);
        waitFor(() -> chips.getChildCount() == 2);
        assertEquals(Arrays.asList("首页", "鸡哥精选"), texts(chips));
        chips.getChildAt(1).performClick();
        assertEquals(Arrays.asList("咯咯哒", "打鸣"), texts(sfx));
        assertEquals(Arrays.asList("小调"), texts(music));

        // Deleting the shown box falls back to the built-in sounds.
        boxButton(rows, 0, 1).performClick();
        waitFor(() -> chips.getChildCount() == 1);
        assertEquals(14, sfx.getChildCount());

        root.findViewById(R.id.btnFloatClose).performClick();
        assertEquals(View.VISIBLE, ball.getVisibility());
        a.findViewById(R.id.btnFloat).performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wm.getViews().contains(root));
    }
}
