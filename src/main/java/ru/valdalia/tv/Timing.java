/*
 * Measures how long named steps take: now() reads the elapsed-time clock, and end logs the
 * milliseconds passed since a value that now() returned.
 */
package ru.valdalia.tv;

import android.os.SystemClock;
import android.util.Log;

final class Timing {
    static long now() { return SystemClock.elapsedRealtime(); }

    static void end(String name, long started) {
        Log.i("TapsTiming", name + " " + (SystemClock.elapsedRealtime() - started) + " ms");
    }
}
