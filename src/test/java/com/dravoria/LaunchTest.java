/*
 * Checks what happens at launch. The notice dialog from the served notice file comes first, and
 * confirming it leads to the update dialog. Its button opens the APK link with ACTION_VIEW. When
 * the notice file switches the notice off, or is missing, the update dialog still appears as the
 * first dialog.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch notice and update check; also the app's run command with the sample data of stubs/www. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void noticeThenUpdateDialogWhoseButtonOpensTheApk() {
        MainActivity a = launch().get();
        // null accepts whatever dialog shows first, which must be the notice.
        AlertDialog notice = nextDialog(null);
        assertEquals("成吉思鸡盒公告", shadowOf(notice).getTitle().toString());
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("欢迎使用成吉思鸡盒！"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog update = nextDialog(notice);
        assertEquals(a.getString(R.string.update_title), shadowOf(update).getTitle().toString());
        assertTrue(shadowOf(update).getMessage().toString().contains("1.2"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://update.example/yyh/jige-1.2.apk", view.getDataString());
        // server.requests records the URLs the app asked for, showing both files were fetched
        // through the server.
        assertTrue(server.requests.contains("https://notice.example/yyh/gg.txt"));
        assertTrue(server.requests.contains("https://update.example/yyh/gx.txt"));
    }

    @Test
    public void updateCheckRunsWhenTheNoticeIsOffOrUnreachable() throws Exception {
        // A notice file whose second line switches the notice off, so the first dialog is already
        // the update.
        serve("notice.example/yyh/gg.txt", "公告\n关\n不显示");
        MainActivity a = launch().get();
        assertEquals(a.getString(R.string.update_title), shadowOf(nextDialog(null)).getTitle().toString());

        // Deleting the file makes the notice unreachable for the next launch.
        serve("notice.example/yyh/gg.txt", null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed first, so nextDialog waits for a dialog from the second launch.
        first.dismiss();
        MainActivity b = launch().get();
        assertEquals(b.getString(R.string.update_title), shadowOf(nextDialog(first)).getTitle().toString());
    }
}
