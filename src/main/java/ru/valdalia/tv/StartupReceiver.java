/*
 * Relaunches the main activity after the device finishes booting, only on Android versions below Q
 * and only when the private "startup" preferences have "enabled" set to true.
 */
package ru.valdalia.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public final class StartupReceiver extends BroadcastReceiver {
    static boolean supported() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q; }
    static boolean enabled(Context context) {
        return context.getSharedPreferences("startup", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !supported() || !enabled(context)) return;
        try {
            // A receiver context has no task of its own, so the activity needs
            // FLAG_ACTIVITY_NEW_TASK to start.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (RuntimeException e) {
            Log.w("TapsStartup", "Startup blocked by device", e);
        }
    }
}
