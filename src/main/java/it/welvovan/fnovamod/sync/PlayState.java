/*
 * Keeps three independent groups of static state: the world being played, set by setActive and
 * wiped by clear; the in-progress flag and message, between beginSync and endSync; and the outcome
 * of the last sync. Every accessor synchronizes on the class, so each single read or write is
 * consistent. A sequence of calls, such as checking isSyncing and then calling beginSync, is not
 * one atomic step.
 */
package it.welvovan.fnovamod.sync;

import java.io.File;

/**
 * Stato statico del mondo in gioco e della sync, condiviso fra i thread
 * (client, server, timer di autosave, sync finale).
 */
public final class PlayState {

    private static String activeId;
    private static File activeSaveDir;
    private static String activeUser;

    /**
     * beginSync sets this and endSync clears it. endSync leaves syncMessage as it is, so the last
     * text stays readable.
     */
    private static boolean syncing;
    /**
     * It starts empty rather than null, so a reader can show it before any sync has run.
     */
    private static String syncMessage = "";

    private static long lastSyncTime;      // 0 = mai
    /**
     * null means either the last recorded outcome was a success or nothing has been recorded yet.
     */
    private static String lastSyncError;

    private PlayState() {}

    // ---- Mondo in gioco ----------------------------------------------------

    public static synchronized void setActive(String id, File saveDir, String user) {
        activeId = id;
        activeSaveDir = saveDir;
        activeUser = user;
    }

    public static synchronized String getActiveId() { return activeId; }

    public static synchronized File getActiveSaveDir() { return activeSaveDir; }

    public static synchronized String getActiveUser() { return activeUser; }

    /**
     * Only the active world is reset; the syncing flag and the last outcome survive.
     */
    public static synchronized void clear() {
        activeId = null;
        activeSaveDir = null;
        activeUser = null;
    }

    // ---- Sync in corso -----------------------------------------------------

    public static synchronized void beginSync(String msg) {
        syncing = true;
        syncMessage = msg;
    }

    public static synchronized void updateSyncMessage(String msg) { syncMessage = msg; }

    public static synchronized void endSync() { syncing = false; }

    public static synchronized boolean isSyncing() { return syncing; }

    public static synchronized String getSyncMessage() { return syncMessage; }

    // ---- Esito dell'ultima sync ----------------------------------------------

    public static synchronized void markSyncSuccess() {
        lastSyncTime = System.currentTimeMillis();
        lastSyncError = null;
    }

    /**
     * An error leaves lastSyncTime at the previous success, so the two values together say when a
     * sync last worked and what failed since then.
     */
    public static synchronized void markSyncError(String msg) { lastSyncError = msg; }

    public static synchronized long getLastSyncTime() { return lastSyncTime; }

    public static synchronized String getLastSyncError() { return lastSyncError; }
}
