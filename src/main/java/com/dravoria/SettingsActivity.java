/*
 * Runs the settings screen and wires each button in activity_settings to a small inner listener.
 * On every onResume it syncs the overlay-permission label and the float-window toggle text with
 * OverlayHelper and PrefsHelper. It also asks RemoteSettingsList to fill remoteSettingsList with
 * link cards from the server in the background.
 */
package com.dravoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    private TextView tvOverlayStatus;
    private TextView btnToggleFloat;
    private LinearLayout remoteSettingsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to run before the findViewById calls below, otherwise the lookups
        // find no views.
        setContentView(R.layout.activity_settings);

        // These fields require the matching view types in activity_settings.
        tvOverlayStatus = findViewById(R.id.tvOverlayStatus);
        btnToggleFloat = findViewById(R.id.btnToggleFloat);
        remoteSettingsList = findViewById(R.id.remoteSettingsList);

        findViewById(R.id.btnBack).setOnClickListener(new BackClickListener());
        findViewById(R.id.btnGrantOverlay).setOnClickListener(new GrantOverlayClickListener());
        btnToggleFloat.setOnClickListener(new ToggleFloatClickListener());

        findViewById(R.id.btnOpenFeedback).setOnClickListener(new FeedbackClickListener());
        findViewById(R.id.rowVersion).setOnClickListener(new VersionClickListener());
        findViewById(R.id.btnCheckUpdate).setOnClickListener(new CheckUpdateClickListener());
        findViewById(R.id.btnAbout).setOnClickListener(new AboutClickListener());

        // 从服务器拉取「自定义跳转」列表并渲染到 remoteSettingsList。
        // 失败静默保持空白，不打扰用户。
        RemoteSettingsList.loadInto(this, remoteSettingsList);
    }

    private void open7723Site() {
        try {
            // The URL comes from a string resource; if no app can open it, the exception is caught
            // and a toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_7723)));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_open_web_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void showAbout() {
        String msg = getString(R.string.settings_about_maker) + "\n\n"
                + getString(R.string.settings_about_body);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_about)
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume, not only at creation, picks up a permission or float-state
        // change made while the activity was in the background.
        refreshUi();
    }

    private void refreshUi() {
        boolean granted = OverlayHelper.canDrawOverlays(this);
        tvOverlayStatus.setText(granted ? getString(R.string.settings_granted) : "未授权");
        boolean on = PrefsHelper.isFloatOn(this);
        btnToggleFloat.setText(on ? R.string.btn_float_close : R.string.btn_float_open);
    }

    private void toggleFloat() {
        // Without overlay permission nothing is started or saved: the user is sent to request it
        // and the toggle state stays as it was.
        if (!OverlayHelper.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.toast_need_overlay, Toast.LENGTH_SHORT).show();
            OverlayHelper.requestOverlayPermission(this);
            return;
        }
        // The saved flag, not whether the service is really running, decides which way the toggle
        // goes; it is written right after the start or stop so that the next refreshUi and toggle
        // see the new state.
        if (PrefsHelper.isFloatOn(this)) {
            stopService(new Intent(this, FloatWindowService.class));
            PrefsHelper.setFloatOn(this, false);
            Toast.makeText(this, R.string.toast_float_off, Toast.LENGTH_SHORT).show();
        } else {
            startService(new Intent(this, FloatWindowService.class));
            PrefsHelper.setFloatOn(this, true);
            Toast.makeText(this, R.string.toast_float_on, Toast.LENGTH_SHORT).show();
        }
        // The button label now shows the opposite action to the new state: close while the float
        // is on, open while it is off.
        refreshUi();
    }

    /**
     * Each inner listener only forwards to an activity method or starts an intent, which keeps
     * onCreate a flat list of bindings.
     */
    class BackClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { finish(); }
    }

    class GrantOverlayClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { OverlayHelper.requestOverlayPermission(SettingsActivity.this); }
    }

    class ToggleFloatClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { toggleFloat(); }
    }

    class FeedbackClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class)); }
    }

    class VersionClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { open7723Site(); }
    }

    class CheckUpdateClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { UpdateChecker.checkManual(SettingsActivity.this); }
    }

    class AboutClickListener implements View.OnClickListener {
        @Override public void onClick(View v) { showAbout(); }
    }
}
