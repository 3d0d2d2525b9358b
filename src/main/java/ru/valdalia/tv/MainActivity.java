/*
 * Hosts the player: a full-screen render surface with a pairing panel stacked above it, a
 * DeviceController that drives both through the Ui callbacks, and a settings menu opened by Back
 * or Menu. The device API endpoint starts at the built-in default. In debuggable builds an
 * api_base intent extra can replace it, and saved state overrides both and also restores the
 * partly typed pairing code. Digit keys go to the panel while it accepts input, and window size,
 * density and foreground state are reported to the controller's telemetry.
 */
package ru.valdalia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;

public final class MainActivity extends Activity implements DeviceController.Ui {
    private FrameLayout root;
    private FrameLayout surface;
    private PairingView panel;
    private DeviceController controller;
    private DiagnosticsDialog diagnosticsDialog;
    private long started;
    private boolean telemetryForeground;
    private String endpoint = "https://signage.example/api/v1/device";
    private boolean firstMenu = true;

    /**
     * Wrapping the base context before super makes resources resolve in the chosen app language;
     * chooseLanguage recreates the activity so this runs again.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguage.wrap(base));
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Taken first so the activity_to_menu_applied timing covers all of the setup.
        started = Timing.now();
        // Registers showSettings for Back on API 33 and up; onBackPressed opens the same menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::showSettings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (debuggable() && getIntent().hasExtra("api_base")) endpoint = getIntent().getStringExtra("api_base");
        if (saved != null) endpoint = saved.getString("endpoint", endpoint);
        // Only debuggable builds pass a plain http endpoint to DeviceApi, and a failure there is
        // ignored so startup continues.
        if (debuggable() && endpoint.startsWith("http:")) {
            try {
                DeviceApi.configureTestEndpoint(this, endpoint);
            } catch (Exception ignored) {
            }
        }
        root = new FrameLayout(this);
        setContentView(root);
        surface = new FrameLayout(this);
        // The surface is added first, so the panel draws over it until playing hides it.
        root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The pairing callback reads controller only when a code is submitted, which matters
        // because controller is assigned a few lines later.
        panel = new PairingView(this, code -> controller.pair(endpoint, code), this::chooseLanguage);
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (saved != null) panel.restoreCode(saved.getString("pairing_code", ""));
        controller = new DeviceController(this, RendererFactory.create(this, surface), this);
        controller.start();
        // Each layout change reports the size from the new bounds, e.g. 0..1920 by 0..1080 gives
        // 1920 x 1080, along with the latest foreground flag.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                controller.telemetry.environment(RendererFactory.telemetry(this), right - left, bottom - top,
                        getResources().getDisplayMetrics().densityDpi, telemetryForeground));
    }

    private boolean debuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys fall through unless the panel takes input and the window has focus.
        if (panel == null || !panel.acceptsInput() || !getWindow().getDecorView().hasWindowFocus()) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        // Maps top-row and numpad digits by their offset from the zero key, e.g. KEYCODE_NUMPAD_7
        // gives "7", and maps Delete to the erase symbol.
        String digit = key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 ? String.valueOf(key - KeyEvent.KEYCODE_0)
                : key >= KeyEvent.KEYCODE_NUMPAD_0 && key <= KeyEvent.KEYCODE_NUMPAD_9 ? String.valueOf(key - KeyEvent.KEYCODE_NUMPAD_0)
                : key == KeyEvent.KEYCODE_DEL ? "⌫" : null;
        if (digit == null) return super.dispatchKeyEvent(event);
        // Both down and up are consumed, but only down edits, so one press changes the code once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) panel.edit(digit);
        return true;
    }

    @Override public void state(String title, String detail, boolean busy) {
        runOnUiThread(() -> {
            // A posted callback can run after finishing has begun; skipping it avoids touching a
            // closing window.
            if (isFinishing()) return;
            surface.setContentDescription(null);
            panel.state(title, detail, busy);
        });
    }

    @Override public void playing() {
        runOnUiThread(() -> {
            panel.setVisibility(View.GONE);
            // The surface carries an accessibility description only while content plays; state
            // clears it again.
            surface.setContentDescription(getString(R.string.menu_accessibility));
            // Timing is recorded only for the first playing call of this activity instance.
            if (firstMenu) {
                firstMenu = false;
                Timing.end("activity_to_menu_applied", started);
            }
        });
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_MENU) { showSettings(); return true; }
        return super.onKeyDown(code, event);
    }

    @Override public void onBackPressed() { showSettings(); }

    private void showSettings() {
        // The seventh item, server settings, is offered only in debuggable builds while the
        // visible panel is pairing; indexes 0 to 5 are the same in both lists.
        String[] items = debuggable() && panel.isPairing() && panel.getVisibility() == View.VISIBLE
                ? new String[]{getString(R.string.return_display), getString(R.string.reconnect_screen), getString(R.string.pin_app),
                getString(R.string.startup), getString(R.string.diagnostics), getString(R.string.language), getString(R.string.server_settings)}
                : new String[]{getString(R.string.return_display), getString(R.string.reconnect_screen), getString(R.string.pin_app),
                getString(R.string.startup), getString(R.string.diagnostics), getString(R.string.language)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.screen_settings)
                .setItems(items, (dialog, which) -> {
                    // Item 0 has no branch, so picking it just closes the menu. Reconnect asks for
                    // confirmation before calling controller.forget().
                    if (which == 1) new AlertDialog.Builder(this)
                            .setTitle(R.string.reconnect_question)
                            .setMessage(R.string.reconnect_warning)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.reconnect, (confirm, button) -> controller.forget()).show();
                    if (which == 2) try { startLockTask(); } catch (Exception ignored) { }
                    if (which == 3) {
                        if (!StartupReceiver.supported()) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.startup)
                                    .setMessage(R.string.startup_unavailable)
                                    .setPositiveButton(R.string.understood, null)
                                    .show();
                        } else {
                            // The checked row reflects StartupReceiver.enabled, and picking a row
                            // stores enabled as true only for the second row, auto.
                            int checked = StartupReceiver.enabled(this) ? 1 : 0;
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.startup)
                                    .setSingleChoiceItems(new String[]{getString(R.string.startup_manual), getString(R.string.startup_auto)},
                                            checked, (choice, mode) -> {
                                                getSharedPreferences("startup", MODE_PRIVATE)
                                                        .edit().putBoolean("enabled", mode == 1).apply();
                                                choice.dismiss();
                                            })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    }
                    if (which == 4) {
                        diagnosticsDialog = new DiagnosticsDialog(this, controller);
                        diagnosticsDialog.show();
                    }
                    if (which == 5) chooseLanguage();
                    if (which == 6) {
                        new AlertDialog.Builder(this).setTitle(R.string.server_settings).setSingleChoiceItems(new String[]{
                                "Signage \u2014 signage.example", getString(R.string.demo_server)}, !endpoint.startsWith("https:") ? 1 : 0, (choice, server) -> {
                                    endpoint = server == 0 ? "https://signage.example/api/v1/device" : "http://127.0.0.1:8765/api/v1/device";
                                    panel.clearCode();
                                    choice.dismiss();
                                }).show();
                    }
                }).show();
    }

    private void chooseLanguage() {
        if (panel.isBusy()) return;
        String[] languages = new String[AppLanguage.TAGS.length];
        languages[0] = getString(R.string.system_language);
        // Row 0 is the system-language label, matching TAGS[0]; the other rows show each tag's
        // native name.
        for (int i = 1; i < languages.length; i++) languages[i] = AppLanguage.nativeName(AppLanguage.TAGS[i]);
        String current = AppLanguage.preference(this);
        // If current is not in TAGS, indexOf gives -1 and no row starts checked.
        new AlertDialog.Builder(this)
                .setTitle(R.string.language_choice)
                .setSingleChoiceItems(languages, Arrays.asList(AppLanguage.TAGS).indexOf(current),
                        (choice, selected) -> {
                            choice.dismiss();
                            String language = AppLanguage.TAGS[selected];
                            // Picking the current language only closes the dialog; any other
                            // choice is stored, and recreate reapplies attachBaseContext.
                            if (!language.equals(current)) {
                                AppLanguage.select(this, language);
                                recreate();
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Saves the endpoint and typed code that onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("endpoint", endpoint);
        out.putString("pairing_code", panel.currentCode());
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        // The field feeds the next layout-change report, while the direct call reports the change
        // now.
        telemetryForeground = true;
        if (controller != null) controller.telemetry.foreground(true);
    }

    @Override protected void onPause() {
        telemetryForeground = false;
        if (controller != null) controller.telemetry.foreground(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Dismissed before teardown so its window is not left attached to a destroyed activity.
        if (diagnosticsDialog != null) diagnosticsDialog.dismiss();
        if (controller != null) controller.close();
        super.onDestroy();
    }
}
