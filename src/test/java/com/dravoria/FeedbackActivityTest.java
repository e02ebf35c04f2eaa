/*
 * Reaches the feedback screen through settings and checks both outcomes of sending. A successful
 * send posts one request that the server writes as one file in outbox, and the text field is
 * cleared. Blank text is refused at once with a toast; a send to a stopped server shows the
 * failure toast, keeps the text and the button, and leaves outbox empty.
 */
package com.dravoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends AppTestBase {

    /**
     * Follows the real path: main screen, settings button, then the feedback button in settings.
     */
    private static FeedbackActivity openFeedback() {
        MainActivity a = launch().get();
        SettingsActivity s = open(a, a.findViewById(R.id.btnSettings), SettingsActivity.class);
        return open(s, s.findViewById(R.id.btnOpenFeedback), FeedbackActivity.class);
    }

    @Test
    public void sendReachesTheMailApiAndClearsTheText() throws Exception {
        FeedbackActivity f = openFeedback();
        ((EditText) f.findViewById(R.id.etFeedbackName)).setText("小鸡");
        EditText content = f.findViewById(R.id.etFeedbackContent);
        content.setText("按钮再大一点");
        f.findViewById(R.id.btnSendFeedback).performClick();
        // The send is awaited through its toast rather than assumed to finish at once.
        waitFor(() -> f.getString(R.string.toast_feedback_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", content.getText().toString());
        File[] mails = outbox.listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8);
        // The outbox file starts with the request line, followed by name, title and text lines;
        // the title is set by the app, not typed by the user.
        assertTrue(mail.startsWith("request: POST /api/v1/Mail\n"));
        assertTrue(mail.contains("name: 小鸡\ntitle: 成吉思鸡盒 · 反馈\ntext: 按钮再大一点\n"));
    }

    @Test
    public void emptyTextIsRefusedAndAFailureKeepsTheText() {
        FeedbackActivity f = openFeedback();
        EditText content = f.findViewById(R.id.etFeedbackContent);
        // Whitespace alone counts as empty; the toast appears without waiting, so no request is
        // made.
        content.setText("   ");
        f.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals(f.getString(R.string.toast_feedback_empty), ShadowToast.getTextOfLatestToast());

        // Stopping the server makes the send fail; clearing the field keeps stopStandIn from
        // stopping it twice.
        server.stop();
        server = null;
        content.setText("还在吗");
        f.findViewById(R.id.btnSendFeedback).performClick();
        waitFor(() -> f.getString(R.string.toast_feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("还在吗", content.getText().toString());
        // The send button is enabled again, so the user can retry.
        assertTrue(f.findViewById(R.id.btnSendFeedback).isEnabled());
        assertEquals(0, outbox.listFiles().length);
    }
}
