/*
 * Keeps a persisted checkpoint of wall time, elapsed time and boot count to give a wall clock that
 * does not run backward. now() rejects readings from an earlier boot, or earlier than the
 * checkpoint on a later boot, moves wall forward by the elapsed time within the same boot, and
 * rewrites the checkpoint on a new boot or after at least 60 s of wall progress. A load error or
 * any exception sets failed, which makes now() return -1 until confirmed() writes a new checkpoint.
 */
package ru.valdalia.tv;

import android.util.Log;

import java.io.File;

import org.json.JSONObject;

final class PlaybackClock {
   private final File file;
   private JSONObject checkpoint;
   private boolean failed;

   PlaybackClock(File root) {
      file = new File(root, "playback-clock.json");
      try { if (FilesStore.exists(file)) checkpoint = FilesStore.json(file); }
      catch (Exception e) { failed = true; }
   }

   // Returns a wall time that never runs behind the stored checkpoint, or -1 if it cannot be trusted.
   synchronized long now(long wall, long elapsed, int boot) {
      if (failed || boot < 0 || wall <= 0 || elapsed < 0) return -1;
      try {
         if (checkpoint != null) {
            long trustedWall = checkpoint.getLong("wall");
            int trustedBoot = checkpoint.getInt("boot");
            if (boot < trustedBoot || boot > trustedBoot && wall < trustedWall) return -1;
            if (boot == trustedBoot) {
               long trustedElapsed = checkpoint.getLong("elapsed");
               if (elapsed < trustedElapsed) return -1;
               // Example: with a checkpoint of wall 1,000,000 and elapsed 5,000, a reading of wall
               // 1,030,000 and elapsed 65,000 returns 1,060,000. addExact overflow is caught below
               // and sets failed.
               wall = Math.max(wall, Math.addExact(trustedWall, elapsed - trustedElapsed));
            }
         }
         if (checkpoint == null || checkpoint.getInt("boot") != boot ||
            wall - checkpoint.getLong("wall") >= 60_000) {
            JSONObject replacement = new JSONObject().put("wall", wall)
               .put("elapsed", elapsed).put("boot", boot);
            try { FilesStore.json(file, replacement); }
            catch (Exception e) {
               // A failed write is tolerated only within the boot of an existing checkpoint. The
               // in-memory checkpoint still advances.
               if (checkpoint == null || checkpoint.getInt("boot") != boot)
                  return -1;
               Log.w("TapsCache", "Clock checkpoint deferred; same-boot anchor retained");
            }
            checkpoint = replacement;
         }
         return wall;
      } catch (Exception e) { failed = true; return -1; }
   }

   synchronized void confirmed(long wall, long elapsed, int boot) throws Exception {
      JSONObject replacement = new JSONObject().put("wall", wall)
         .put("elapsed", elapsed).put("boot", boot);
      FilesStore.json(file, replacement);
      checkpoint = replacement;
      failed = false;
   }
}
