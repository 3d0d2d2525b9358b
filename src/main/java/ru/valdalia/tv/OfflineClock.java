/*
 * Checks whether the time since an anchor is still under the offline limit. Within the same boot
 * epoch, the larger of the wall-clock and elapsed-time gaps must stay below the limit; after a
 * reboot only wall-clock counts. Inconsistent inputs fail.
 */
package ru.valdalia.tv;

final class OfflineClock {
    static boolean valid(long anchorUtc, long anchorElapsed, int bootEpoch, long offlineMillis,
                         long currentUtc, long currentElapsed, int currentEpoch) {
        if (bootEpoch < 0 || currentEpoch < bootEpoch || anchorUtc <= 0
                || anchorElapsed < 0 || currentUtc < anchorUtc
                || currentElapsed < 0 || offlineMillis <= 0) return false;
        if (currentEpoch == bootEpoch) {
            if (currentElapsed < anchorElapsed) return false;
            return Math.max(currentUtc - anchorUtc, currentElapsed - anchorElapsed) < offlineMillis;
        }
        return currentUtc - anchorUtc < offlineMillis;
    }
}
