/*
 * Polls the notifications endpoint on a background daemon thread while a session is logged in. It
 * publishes the pending-request count and per-world map through volatile static fields, and turns
 * changes into timed toast messages on a concurrent queue. start() calls stop() first, so calling
 * it again replaces the scheduler instead of adding a second one. Each tick compares the response
 * with lastPendingSeen and lastDecisionSeen to decide which toasts to queue. A reader then peeks
 * with pollToast and removes entries with pollAndConsumeToast.
 */
package it.welvovan.fnovamod.api;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.auth.SessionStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polla /notifications ogni 20s in background.
 *
 * Espone:
 *  - pendingTotal + pendingPerWorld (richieste in attesa per mondo)
 *  - toast message queue (per mostrare overlay)
 *
 * Toast triggers:
 *  - cresce pending_total → "Nuova richiesta"
 *  - approved / rejected dopo l'ultima decisione vista → "Richiesta APPROVATA" / "Richiesta RIFIUTATA"
 */
public final class NotificationPoller {

    private static final Gson GSON = new Gson();
    /**
     * scheduler and task are only replaced inside the synchronized start() and stop(), so
     * concurrent calls cannot leave two schedulers running.
     */
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> task;

    /**
     * Volatile so other threads read the latest value without locking; pendingPerWorld is swapped
     * for a new map rather than edited in place.
     */
    public static volatile int pendingTotal = 0;
    public static volatile Map<String, Integer> pendingPerWorld = new HashMap<>();

    public static class Toast {
        public final String message;
        public final long createdAt;
        public final int color;   // 0xAARRGGBB
        public Toast(String msg, int color) {
            this.message = msg; this.color = color;
            // createdAt drives the 7-second expiry applied in pollToast.
            this.createdAt = System.currentTimeMillis();
        }
    }
    /**
     * A concurrent queue because the poll thread offers while another thread peeks and polls.
     */
    private static final Queue<Toast> toasts = new ConcurrentLinkedQueue<>();

    // Stato precedente per diff
    private static volatile double lastDecisionSeen = 0;
    private static volatile int lastPendingSeen = 0;

    private NotificationPoller() {}

    public static synchronized void start() {
        // Stopping first shuts down any previous scheduler and resets the published counts before
        // the new one starts.
        stop();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FNovaMod-NotifPoller");
            // Daemon, so the poll thread does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // initial fetch dopo 3s, poi ogni 20s
        task = scheduler.scheduleWithFixedDelay(NotificationPoller::tick, 3, 20, TimeUnit.SECONDS);
        FNovaMod.LOGGER.info("[FNovaMod] notification poller started (every 20s)");
    }

    public static synchronized void stop() {
        // cancel(false) does not interrupt a running tick; shutdownNow then interrupts it.
        if (task != null) { task.cancel(false); task = null; }
        if (scheduler != null) { scheduler.shutdownNow(); scheduler = null; }
        pendingTotal = 0;
        pendingPerWorld = new HashMap<>();
    }

    /** Restituisce il prossimo toast senza rimuoverlo (non-bloccante). */
    public static Toast pollToast() {
        Toast t = toasts.peek();
        if (t == null) return null;
        // Filtra toast più vecchi di 7s
        if (System.currentTimeMillis() - t.createdAt > 7000) {
            toasts.poll();
            return pollToast();
        }
        return t;
    }

    /**
     * Removes the head whatever its age.
     */
    public static Toast pollAndConsumeToast() {
        return toasts.poll();
    }

    private static void tick() {
        // The scheduler keeps running while logged out; ticks simply do nothing until a session
        // exists.
        if (!SessionStore.isLoggedIn()) return;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                FNovaModConfig.get().apiBase + "/notifications").openConnection();
            // Auth must be applied before getResponseCode, which sends the request; request
            // properties cannot change after connecting.
            ApiClient.applyAuth(conn);
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(8_000);
            // A non-200 reply leaves every field and threshold unchanged until the next tick.
            if (conn.getResponseCode() != 200) return;

            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = r.readLine()) != null) sb.append(line);
                NotifResp n = GSON.fromJson(sb.toString(), NotifResp.class);
                if (n == null) return;

                // Diff: nuove richieste pending?
                int newTotal = n.pending_total;
                // Only an increase toasts: 2 to 3 queues one toast, 3 to 1 does not, and a later 1
                // to 2 toasts again.
                if (newTotal > lastPendingSeen) {
                    addToast("Nuova richiesta di accesso a un mondo!", 0xFFFFAA55);
                }
                lastPendingSeen = newTotal;
                pendingTotal = newTotal;
                pendingPerWorld = n.pending_per_world != null ? n.pending_per_world : new HashMap<>();

                // Diff decisioni: approved/rejected dopo lastDecisionSeen?
                if (n.my_decisions != null) {
                    // Every decision newer than the threshold toasts; any status other than
                    // "approved" is shown as rejected in red.
                    for (Decision d : n.my_decisions) {
                        if (d.decided_at != null && d.decided_at > lastDecisionSeen) {
                            String msg = "approved".equals(d.status)
                                ? "\u2713 Richiesta APPROVATA per " + d.world_id
                                : "\u2717 Richiesta RIFIUTATA per " + d.world_id;
                            int c = "approved".equals(d.status) ? 0xFF55FF55 : 0xFFFF5555;
                            addToast(msg, c);
                        }
                    }
                    // Update last seen
                    for (Decision d : n.my_decisions) {
                        if (d.decided_at != null && d.decided_at > lastDecisionSeen) {
                            lastDecisionSeen = d.decided_at;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable matters because scheduleWithFixedDelay suppresses all later runs
            // once a run throws.
            FNovaMod.LOGGER.warn("[FNovaMod] notif poll: " + t);
        }
    }

    private static void addToast(String msg, int color) {
        toasts.offer(new Toast(msg, color));
        FNovaMod.LOGGER.info("[FNovaMod] toast: " + msg);
    }

    // ===== DTO =====

    private static class NotifResp {
        Map<String, Integer> pending_per_world;
        int pending_total;
        List<Decision> my_decisions;
        Double server_time;
    }
    private static class Decision {
        String world_id;
        String status;
        /**
         * Nullable Double, so a decision without a timestamp is skipped by both loops.
         */
        Double decided_at;
    }
}
