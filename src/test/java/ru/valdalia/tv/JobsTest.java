package ru.valdalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceServer;
import standin.Player;

/** One test a job of the player, each run from MainActivity against the device server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Screen text the tests use to check that the menu is still showing after a check or a
     * relaunch.
     */
    private static final String MENU = "Draft list \u2014 Taproom";
    private DeviceServer server;
    private ActivityController<MainActivity> player;

    /**
     * Clears the singleton by reflection so a Telemetry from an earlier test is not reused.
     */
    @Before public void serve() throws Exception {
        // One process has one Telemetry; each test is a fresh process.
        ReflectionHelpers.setStaticField(Telemetry.class, "singleton", null);
        server = new DeviceServer(0);
    }

    @After public void stop() {
        if (player != null) player.pause().stop().destroy();
        server.close();
    }

    private MainActivity launch() throws Exception {
        // Only one activity runs at a time, so relaunching within a test first takes the old one
        // through pause, stop and destroy.
        if (player != null) player.pause().stop().destroy();
        player = Player.launch(server.base);
        waitFor("", 1000);
        return player.get();
    }

    /**
     * Runs the main looper in 100 ms steps and re-reads the screen until it contains the text or
     * the time is up; the last screen is returned so a failed assertion prints what was shown.
     */
    private String waitFor(String text, long millis) throws Exception {
        String shown = "";
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !shown.contains(text); )  {
            Player.run(100);
            shown = Player.screen(player.get());
        }
        return shown;
    }

    private void shows(String text, long millis) throws Exception {
        String shown = waitFor(text, millis);
        assertTrue(shown, shown.contains(text));
    }

    private void press(int... keys) {
        for (int key : keys) Player.key(player.get(), key);
    }

    private void enter(String code) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so '4' becomes KEYCODE_0 + 4, which is
        // KEYCODE_4; DPAD_CENTER then submits the code.
        for (char digit : code.toCharArray()) press(KeyEvent.KEYCODE_0 + digit - '0');
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private MainActivity paired() throws Exception {
        launch();
        enter(server.code());
        // The first tap line appearing is taken as proof that pairing finished and the menu
        // rendered.
        shows("1. Pilsner  4.50", 10000);
        return player.get();
    }

    private void settings(int item) {
        // The menu key opens the settings dialog; item is a zero-based list index.
        press(KeyEvent.KEYCODE_MENU);
        shadowOf((AlertDialog) Player.dialog()).clickOnItem(item);
    }

    private void checkNow() throws Exception {
        ((DeviceController) ReflectionHelpers.getField(player.get(), "controller")).checkNow();
    }

    private static boolean click(View view, String label) {
        // Depth-first search for the first TextView whose text equals the label; the result is
        // that view's performClick.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    @Test public void pairingShowsIncompleteOfflineWrongAndTooManyTries() throws Exception {
        launch();
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3);
        // Three digits are too few, so showing the menu must be refused.
        assertTrue(click(player.get().getWindow().getDecorView(), "Show menu"));
        shows("Enter all six digits.", 2000);
        press(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        server.close();
        // One more than the real code, wrapped to six padded digits, is always wrong: 999999
        // becomes 000000.
        enter(String.format("%06d", (Integer.parseInt(server.code()) + 1) % 1_000_000));
        shows("Check the network and try the same code again.", 5000);
        server.start();
        // With the server back, five submissions of the wrong code are each rejected.
        for (int attempt = 0; attempt < 5; attempt++) {
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            Player.run(500);
            shows("Check the code and try again.", 1000);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        String shown = waitFor("Too many attempts", 5000);
        // A sixth try locks pairing; 29 is also accepted because up to a second may pass before
        // the text is read.
        assertTrue(shown, shown.matches("(?s).*Try again in (29|30) seconds.*"));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        shows("Too many attempts. Try again later.", 3000);
    }

    @Test public void launchesPairsPlaysAndAcknowledgesThenRestartsFromCache() throws Exception {
        paired();
        shows("2. Stout  5.20", 1000);
        // Waits up to 3 s for the menu acknowledgement, which must arrive exactly once.
        for (long end = System.currentTimeMillis() + 3000; server.applied.isEmpty() && System.currentTimeMillis() < end; ) Player.run(100);
        assertEquals(1, server.applied.size());
        // An unchanged menu answers 304: it keeps playing and is not acknowledged again.
        checkNow();
        Player.run(1500);
        assertTrue(Player.screen(player.get()).contains(MENU));
        assertEquals(1, server.applied.size());
        // With the server gone, the relaunched player must show the menu from its cache.
        server.close();
        launch();
        shows(MENU, 5000);
    }

    @Test public void pausedServerClearsTheScreenUntilResumed() throws Exception {
        paired();
        server.pause();
        checkNow();
        shows("The menu shows again when the screen is resumed.", 5000);
        server.resume();
        checkNow();
        shows(MENU, 5000);
    }

    @Test public void revokedAccessReturnsToPairingAndDeniedShowsUnavailable() throws Exception {
        paired();
        server.deny(true);
        checkNow();
        // A denial keeps the device paired, and a later allowed check restores the menu.
        shows("Checking access again shortly.", 5000);
        server.deny(false);
        checkNow();
        shows(MENU, 5000);
        server.revoke();
        checkNow();
        shows("This screen was disconnected in the dashboard.", 5000);
        // After revocation a relaunch shows the pairing prompt again.
        launch();
        shows("Show your menu on this screen", 3000);
    }

    @Test public void offlineKeepsPlayingAndRecoversWithTheNewMenu() throws Exception {
        paired();
        server.close();
        checkNow();
        // Two seconds after a failed check the old menu must still be on screen.
        Player.run(2000);
        assertTrue(Player.screen(player.get()).contains(MENU));
        server.publish("IPA=6.10");
        server.start();
        checkNow();
        shows("1. IPA  6.10", 8000);
    }

    @Test public void settingsReconnectForgetsThePairingAndStartupNeedsAnOlderAndroid() throws Exception {
        paired();
        settings(3);
        Player.run(300);
        // Robolectric's default SDK is expected to refuse boot start, and the dialog explains why.
        assertTrue(Player.screen(player.get()).contains("This Android version does not let apps start at boot."));
        ((AlertDialog) Player.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Player.run(300);
        // Item 1 asks to reconnect; confirming it brings the pairing prompt back.
        settings(1);
        Player.run(300);
        ((AlertDialog) Player.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Show your menu on this screen", 3000);
        launch();
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(Player.screen(player.get()).contains("6: Server settings"));
    }

    @Test public void diagnosticsCheckNowFetchesTheNewMenu() throws Exception {
        paired();
        server.publish("IPA=6.10");
        settings(4);
        Player.run(500);
        // The new menu is published before opening diagnostics, so Check for updates must fetch
        // it.
        assertTrue(click(Player.dialog().getWindow().getDecorView(), "Check for updates"));
        shows("The menu is up to date.", 8000);
        press(KeyEvent.KEYCODE_BACK);
        shows("1. IPA  6.10", 2000);
    }

    @Test public void languageChoiceTranslatesTheScreen() throws Exception {
        launch();
        settings(5);
        shadowOf((AlertDialog) Player.dialog()).clickOnItem(2);
        shows("Покажите ваше меню на этом экране", 3000);
        AppLanguage.select(player.get(), "");
    }

    @Test public void bootStartsThePlayerWhenChosen() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on SDK 28 so startup at boot can be chosen; the finally block restores
        // the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            MainActivity activity = launch();
            settings(3);
            shadowOf((AlertDialog) Player.dialog()).clickOnItem(1);
            // The broadcast is aimed at StartupReceiver explicitly rather than relying on a system
            // delivery.
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, StartupReceiver.class));
            Player.run(300);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // A start from a receiver must ask for a new task.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void telemetryIsExportedInBatches() throws Exception {
        paired();
        // Waits up to 15 s for the first exported batch.
        for (long end = System.currentTimeMillis() + 15000; server.telemetry.isEmpty() && System.currentTimeMillis() < end; ) Player.run(200);
        JSONObject batch = server.telemetry.get(0);
        assertEquals(1, batch.getInt("schema_version"));
        assertFalse(batch.getJSONArray("events").length() == 0);
    }
}
