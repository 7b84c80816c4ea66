/*
 * Uploads the world that PlayState marks as active at a fixed rate, on a daemon java.util.Timer
 * thread, by calling SyncEngine.pushSync with false. start cancels any previous timer before
 * scheduling, so calling it again applies a changed autosaveMinutes. tick skips a round when no
 * world is active or a sync is already running. Around its own push it sets the shared syncing
 * flag with beginSync and clears it with endSync.
 */
package it.welvovan.fnovamod.sync;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.FNovaModConfig;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Autosave verso il cloud durante il gioco: ogni {@code autosaveMinutes}
 * minuti carica il mondo attivo senza rilasciare il lock.
 */
public final class AutoSyncTimer {

    /**
     * Only the synchronized start and stop touch this; it is null while stopped.
     */
    private static Timer timer;

    private AutoSyncTimer() {}

    /** (Ri)avvia il timer daemon. */
    public static synchronized void start() {
        stop();
        int minutes = FNovaModConfig.get().autosaveMinutes;
        // Converts minutes to milliseconds in long arithmetic: 5 gives 300000. The first run waits
        // a full period. A value of 0 or less makes schedule throw IllegalArgumentException.
        long period = minutes * 60_000L;
        timer = new Timer("FNovaMod-AutoSync", true);
        timer.schedule(new TimerTask() {
            @Override public void run() { tick(); }
        }, period, period);
        FNovaMod.LOGGER.info("[FNovaMod] autosave ogni " + minutes + " min");
    }

    public static synchronized void stop() {
        if (timer != null) { timer.cancel(); timer = null; }
    }

    private static void tick() {
        String id = PlayState.getActiveId();
        File dir = PlayState.getActiveSaveDir();
        // If any of these checks fails, the round is skipped and the timer fires again one period
        // later.
        if (id == null || dir == null || PlayState.isSyncing()) return;
        PlayState.beginSync("Autosave " + id + "...");
        try {
            SyncEngine.pushSync(id, dir, false);
            FNovaMod.LOGGER.info("[FNovaMod] autosave OK: " + id);
        } catch (Exception e) {
            FNovaMod.LOGGER.warn("[FNovaMod] autosave fallito per " + id + ": " + e);
        } finally {
            // The finally block clears the flag even when the push throws; otherwise isSyncing
            // would stay true and every later tick would return early.
            PlayState.endSync();
        }
    }
}
