/*
 * Shows a feedback form with an optional name and required content, and hands a non-empty
 * submission to FeedbackSender.sendAsync. The sending flag and the disabled button stop a second
 * submit from starting while one is in flight. Whichever callback arrives restores both on the UI
 * thread. Success clears only the content field, so the name remains for the next message.
 */
package com.dravoria;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class FeedbackActivity extends Activity {

    private EditText etName;
    private EditText etContent;
    private TextView btnSend;
    /**
     * True from the moment a send starts until its success or error callback has run on the UI
     * thread.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        etName = findViewById(R.id.etFeedbackName);
        etContent = findViewById(R.id.etFeedbackContent);
        btnSend = findViewById(R.id.btnSendFeedback);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Ignores taps while a send is in flight, as a second guard alongside the disabled button.
        if (sending) return;
        // Text is trimmed and null counts as empty, so content made only of whitespace is rejected
        // with a toast and nothing is sent.
        String name = etName.getText() == null ? "" : etName.getText().toString().trim();
        String content = etContent.getText() == null ? "" : etContent.getText().toString().trim();
        if (content.length() == 0) {
            Toast.makeText(this, R.string.toast_feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        sending = true;
        btnSend.setEnabled(false);
        btnSend.setText(R.string.toast_feedback_sending);
        Toast.makeText(this, R.string.toast_feedback_sending, Toast.LENGTH_SHORT).show();

        // The callbacks run on the sender's background thread, so each one posts its view updates
        // through runOnUiThread. The fixed string passed here becomes the mail title.
        FeedbackSender.sendAsync(name, "成吉思鸡盒 · 反馈", content, new FeedbackSender.Callback() {
            @Override
            public void onSuccess(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sending = false;
                        btnSend.setEnabled(true);
                        btnSend.setText(R.string.btn_send);
                        etContent.setText("");
                        Toast.makeText(FeedbackActivity.this, R.string.toast_feedback_ok, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The sender's error message is not shown; the user sees only the generic
                        // failure toast, and the typed content is kept so it can be sent again.
                        sending = false;
                        btnSend.setEnabled(true);
                        btnSend.setText(R.string.btn_send);
                        Toast.makeText(FeedbackActivity.this, R.string.toast_feedback_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
