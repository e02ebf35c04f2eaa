/*
 * Drives SettingsActivity under Robolectric: each test launches the main screen, closes its first
 * dialog and opens settings, then checks what a tap leaves behind, such as a started intent or
 * service, a dialog or a toast. The update check and the remote list load in the background from
 * served files, so those tests poll with waitFor. serve swaps a file's content before the tap that
 * fetches it, or with null makes that fetch fail.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestBase {

    /** The launch flow stops at the sample notice until it is closed, so no other dialog comes. */
    private static SettingsActivity openSettings() {
        MainActivity a = launch().get();
        nextDialog(null);
        return open(a, a.findViewById(R.id.btnSettings), SettingsActivity.class);
    }

    @Test
    public void rowsOpenTheirScreensAndBackCloses() {
        SettingsActivity s = openSettings();
        // Robolectric reports no overlay permission by default, so the status shows the
        // not-granted text and the grant row opens the system overlay-permission screen.
        assertEquals("未授权", text(s.findViewById(R.id.tvOverlayStatus)));
        s.findViewById(R.id.btnGrantOverlay).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(s).getNextStartedActivity().getAction());
        open(s, s.findViewById(R.id.btnOpenFeedback), FeedbackActivity.class);
        // The version row opens the url_7723 string as a view intent, leaving the app.
        s.findViewById(R.id.rowVersion).performClick();
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(s.getString(R.string.url_7723), web.getDataString());
        s.findViewById(R.id.btnAbout).performClick();
        assertEquals(s.getString(R.string.settings_about),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        s.findViewById(R.id.btnBack).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void floatToggleLabelFollowsThePreference() {
        // Set before opening so the screen shows the granted status.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity s = openSettings();
        assertEquals(s.getString(R.string.settings_granted), text(s.findViewById(R.id.tvOverlayStatus)));
        TextView toggle = s.findViewById(R.id.btnToggleFloat);
        assertEquals(s.getString(R.string.btn_float_open), text(toggle));
        // Each tap flips the float window service, first starting it and then stopping it, and
        // after each tap the label offers the opposite action.
        toggle.performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(s).getNextStartedService().getComponent().getClassName());
        assertEquals(s.getString(R.string.btn_float_close), text(toggle));
        toggle.performClick();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(s).getNextStoppedService().getComponent().getClassName());
        assertEquals(s.getString(R.string.btn_float_open), text(toggle));
    }

    @Test
    public void manualCheckShowsProgressThenTheUpdateDialog() {
        SettingsActivity s = openSettings();
        s.findViewById(R.id.btnCheckUpdate).performClick();
        // The progress dialog shows at once. nextDialog is given it and returns the dialog that
        // follows, the update one, and by then the progress dialog is closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(s.getString(R.string.update_title), shadowOf(nextDialog((ProgressDialog) progress)).getTitle().toString());
        assertFalse(progress.isShowing());
        assertTrue(server.requests.contains("https://update.example/yyh/gx.txt"));
    }

    @Test
    public void manualCheckToastsLatestParseFailureAndFailure() throws Exception {
        SettingsActivity s = openSettings();
        // 1.1.0 is not newer than 1.1, since a missing part counts as zero, so the toast is the
        // up-to-date text formatted with 1.1.
        serve("update.example/yyh/gx.txt", "成吉思鸡盒\n1.1.0\n无\nhttp://update.example/a.apk");
        s.findViewById(R.id.btnCheckUpdate).performClick();
        String latest = s.getString(R.string.update_latest, "1.1");
        waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()));

        // 1.2 would be newer, but the ftp address fails the last-line check, so the parse-failure
        // toast comes instead of a dialog.
        serve("update.example/yyh/gx.txt", "成吉思鸡盒\n1.2\n无\nftp://update.example/a.apk");
        s.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> s.getString(R.string.update_parse_fail).equals(ShadowToast.getTextOfLatestToast()));

        serve("update.example/yyh/gx.txt", null);
        s.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> s.getString(R.string.update_check_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void remoteRowsOpenTheirUrls() {
        SettingsActivity s = openSettings();
        LinearLayout list = s.findViewById(R.id.remoteSettingsList);
        // Rows are added once the settings list arrives. The second row's first child is its name,
        // and tapping the row opens its address in a view intent.
        waitFor(() -> list.getChildCount() == 2);
        LinearLayout second = (LinearLayout) list.getChildAt(1);
        assertEquals("交流群", text(second.getChildAt(0)));
        second.performClick();
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://lists.example/group.html", web.getDataString());
        assertTrue(server.requests.contains("https://lists.example/settings.txt"));
    }
}
