/*
 * Checks that an unpaired MainActivity shows its pairing panel and that the panel edits its code
 * from remote digits and delete. The test runs the main looper until the panel reports pairing,
 * then feeds key labels into it.
 */
package ru.valdalia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void unpairedLaunchShowsPairingAndTakesRemoteDigits() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PairingView panel = null;
        // Idles the main looper every 20 ms for up to 5 s; the content root's second child is
        // taken as the pairing panel.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            android.widget.FrameLayout root = (android.widget.FrameLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            panel = (PairingView) root.getChildAt(1);
            if (panel.isPairing()) break;
        }
        assertTrue(panel.isPairing());
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DEL}) {
            // NUMPAD_2 is given the label "2" just like a top-row digit, and DEL becomes "⌫": the
            // code goes 1, 12, 123, then back to 12.
            panel.edit(key == KeyEvent.KEYCODE_DEL ? "⌫" : String.valueOf(key == KeyEvent.KEYCODE_NUMPAD_2 ? 2 : key - KeyEvent.KEYCODE_0));
        }
        assertEquals("12", panel.currentCode());
    }
}
