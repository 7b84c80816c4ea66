/*
 * Moves Minecraft save folders to and from an HTTP backend and runs every step as blocking work on
 * a shared daemon thread pool. Import registers a world id, zips the local save, uploads it, and
 * then moves the original folder into a backup directory. Prefetch and play download a zip and
 * unpack it into saves/<worldId>; play first takes a server-side lock. Push zips and uploads the
 * save and then releases that lock. The async entry points return at once, and all progress,
 * success and error callbacks are routed back through onMain.
 */
package it.welvovan.fnovamod.sync;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.ApiClient;
import it.welvovan.fnovamod.api.FNovaModConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Orchestra il flow di sync: import, prefetch, play, push.
 * Le chiamate HTTP sono bloccanti (HttpURLConnection): le varianti async le
 * eseguono su un pool di thread separato per non freezare il main. I callback
 * di progress li fa eseguire su Minecraft main thread tramite
 * {@link Minecraft#func_152344_a(Runnable)}.
 */
public final class SyncEngine {
    private static final Gson GSON = new Gson();
    /**
     * The cached pool creates a thread for each task when none is idle and reuses idle ones. The
     * threads are daemons, so pending syncs never keep the JVM alive on exit, and they all share
     * the name "FNovaMod-Sync".
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FNovaMod-Sync");
        t.setDaemon(true);
        return t;
    });

    /**
     * Only static entry points exist, so no instances are ever created.
     */
    private SyncEngine() {}

    /**
     * Every invocation of this callback from this class goes through onMain, so implementations
     * run on the client main thread and not on a pool thread.
     */
    public interface ProgressCallback {
        /** Fase corrente + messaggio di stato da mostrare. */
        void onPhase(Phase phase, String message);
    }

    /**
     * The flows emit these phases in fixed orders: import REGISTER, PACK, UPLOAD, DONE; play LOCK,
     * then DOWNLOAD and EXTRACT (or EXTRACT alone), then DONE; async push PACK, UPLOAD, RELEASE,
     * DONE.
     */
    public enum Phase {
        LOCK, DOWNLOAD, EXTRACT, PACK, UPLOAD, RELEASE, REGISTER, DONE
    }

    // ---- Import locale ---------------------------------------------------

    public static void importLocalAsync(File saveDir, ProgressCallback progress,
                                        Consumer<String> onSuccess, Consumer<Throwable> onError) {
        // The id defaults to the sanitized folder name and the display name to the raw folder
        // name. For example, folder "My World!" gives id "myworld" and name "My World!".
        importLocalAsync(saveDir, sanitize(saveDir.getName()), saveDir.getName(), progress, onSuccess, onError);
    }

    /**
     * Importa una copia del save locale con id e name custom. Viene registrato
     * con il name dato, ma i byte uploadati sono i file reali di saveDir.
     * Se la registrazione e' avvenuta ma l'upload fallisce, il mondo registrato
     * viene cancellato dal backend.
     */
    public static void importLocalAsync(File saveDir, String customId, String displayName,
                                        ProgressCallback progress,
                                        Consumer<String> onSuccess, Consumer<Throwable> onError) {
        // The whole import runs on POOL, and the caller learns the outcome only through onSuccess
        // or onError.
        POOL.submit(() -> {
            File tmpZip = null;
            // The id is sanitized even when a custom one is given, so "Foo Bar" becomes "foobar"
            // and an id with no allowed characters becomes "world".
            String id = sanitize(customId == null || customId.isEmpty() ? saveDir.getName() : customId);
            // These two flags decide the rollback: the backend entry is deleted only if this call
            // created it and the upload never finished.
            boolean registered = false, uploaded = false;
            try {
                String name = displayName == null || displayName.isEmpty() ? saveDir.getName() : displayName;
                onMain(() -> progress.onPhase(Phase.REGISTER, "Registro mondo " + name + "..."));
                // A 409 makes registerWorld return false, so registered stays false, and a failed
                // upload then leaves an already existing world on the backend untouched.
                registered = registerWorld(id, name);

                tmpZip = File.createTempFile("fnovamod-import-" + id + "-", ".zip");
                FNovaMod.LOGGER.info("[FNovaMod] zip " + saveDir + " -> " + tmpZip);
                onMain(() -> progress.onPhase(Phase.PACK, "Comprimo " + name + "..."));
                // The pack listener may fire many times, and each byte count becomes a separate
                // task queued on the main thread.
                ZipUtil.pack(saveDir, tmpZip, bytes ->
                        onMain(() -> progress.onPhase(Phase.PACK, "Comprimo " + name + " (" + human(bytes) + ")")));

                // The size is copied into a local first because the lambda needs an effectively
                // final value.
                long zipSize = tmpZip.length();
                onMain(() -> progress.onPhase(Phase.UPLOAD, "Carico " + human(zipSize) + "..."));
                uploadWorld(id, tmpZip);
                // This is set only after the upload returns 200, so a later failure, for example
                // in the callbacks' scheduling, does not delete a world whose data is already
                // stored.
                uploaded = true;

                // Backup non-destructive: dopo upload OK, sposta il save locale in
                // saves/.fnovamod-imported/<nome>-<id>-<ts>/.
                try {
                    // A failed backup move is only logged. The import still succeeds because the
                    // data is already on the backend.
                    moveSaveToImportedBackup(saveDir, id);
                } catch (Exception ex) {
                    FNovaMod.LOGGER.warn("[FNovaMod] impossibile spostare save originale: " + ex);
                }

                onMain(() -> {
                    progress.onPhase(Phase.DONE, "Importato.");
                    onSuccess.accept(id);
                });
            } catch (Throwable t) {
                FNovaMod.LOGGER.error("[FNovaMod] import failed", t);
                // The rollback runs only for the registered-but-not-uploaded case. A failure in it
                // is logged and never replaces the original error passed to onError.
                if (registered && !uploaded) {
                    try { deleteWorldSync(id); FNovaMod.LOGGER.info("[FNovaMod] rollback meta orfano: " + id); }
                    catch (Exception cleanup) { FNovaMod.LOGGER.warn("[FNovaMod] rollback fallito: " + cleanup); }
                }
                onMain(() -> onError.accept(t));
            } finally {
                // The same cleanup pattern appears in every flow: the temp zip is deleted right
                // away, and only if that fails is it scheduled for deletion at JVM exit.
                if (tmpZip != null && tmpZip.exists() && !tmpZip.delete()) tmpZip.deleteOnExit();
            }
        });
    }

    /**
     * POSTs the world metadata to /worlds. It returns true on 201 (created), false on 409 (the id
     * already exists), and throws with the response body for any other status.
     */
    public static boolean registerWorld(String id, String name) throws IOException {
        FNovaModConfig cfg = FNovaModConfig.get();
        HttpURLConnection conn = (HttpURLConnection) new URL(cfg.apiBase + "/worlds").openConnection();
        conn.setRequestMethod("POST");
        ApiClient.applyAuth(conn);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        // Body JSON costruito a mano
        String body = "{\"id\":\"" + esc(id) + "\",\"name\":\"" + esc(name)
                + "\",\"minecraft_version\":\"1.10.2\",\"mod_loader\":\"forge-1.10.2\"}";
        // esc escapes backslashes and double quotes so that id and name stay inside their JSON
        // string literals. The version and loader fields are fixed in the body.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        if (code == 201) return true;
        if (code == 409) return false; // gia' esistente
        throw new IOException("register HTTP " + code + ": " + readBody(conn));
    }

    /**
     * Both 200 and 404 count as success, so deleting an id the backend no longer has does not fail
     * the rollback. The body is read even on success.
     */
    private static void deleteWorldSync(String id) throws IOException {
        FNovaModConfig cfg = FNovaModConfig.get();
        HttpURLConnection conn = (HttpURLConnection) new URL(cfg.apiBase + "/worlds/" + id).openConnection();
        conn.setRequestMethod("DELETE");
        ApiClient.applyAuth(conn);
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        int code = conn.getResponseCode();
        readBody(conn);
        if (code != 200 && code != 404) throw new IOException("delete HTTP " + code);
    }

    /**
     * Scarica una copia locale del mondo dal backend in
     * {@code <mcDataDir>/saves/<worldId>/}. NON acquisisce il lock e NON
     * release: serve solo per popolare la cache locale prima di un Play vero.
     */
    public static void prefetchWorldAsync(String worldId, File mcDataDir, ProgressCallback progress,
                                          Consumer<File> onReady, Consumer<Throwable> onError) {
        POOL.submit(() -> {
            File tmpZip = null;
            try {
                File saveDir = new File(new File(mcDataDir, "saves"), worldId);
                // The local folder is wiped before the download starts, so a failed download
                // leaves no local copy rather than a stale one.
                if (saveDir.exists()) deleteRecursive(saveDir);
                // Only the saves parent is created here; the world folder itself is left for the
                // unpack step.
                saveDir.getParentFile().mkdirs();

                onMain(() -> progress.onPhase(Phase.DOWNLOAD, "Scarico copia locale..."));
                tmpZip = File.createTempFile("fnovamod-prefetch-" + worldId + "-", ".zip");
                downloadWorldZip(worldId, tmpZip);

                onMain(() -> progress.onPhase(Phase.EXTRACT, "Estraggo..."));
                ZipUtil.unpack(tmpZip, saveDir);

                onMain(() -> {
                    progress.onPhase(Phase.DONE, "Copia locale pronta.");
                    onReady.accept(saveDir);
                });
            } catch (Throwable t) {
                FNovaMod.LOGGER.error("[FNovaMod] prefetch failed", t);
                onMain(() -> onError.accept(t));
            } finally {
                if (tmpZip != null && tmpZip.exists() && !tmpZip.delete()) tmpZip.deleteOnExit();
            }
        });
    }

    // ---- Play (acquire + download) ---------------------------------------

    public static void playWorldAsync(String worldId, String user, File mcDataDir,
                                      ProgressCallback progress,
                                      Consumer<File> onReady, Consumer<Throwable> onError) {
        // default hasCloudData: assumi che ci sia se chi chiama non lo sa.
        playWorldAsync(worldId, user, mcDataDir, true, progress, onReady, onError);
    }

    /**
     * Unlike prefetch, this takes the backend lock before touching local files, and on success it
     * returns with the lock still held for the caller to release through a push.
     */
    public static void playWorldAsync(String worldId, String user, File mcDataDir,
                                      boolean hasCloudData,
                                      ProgressCallback progress,
                                      Consumer<File> onReady, Consumer<Throwable> onError) {
        POOL.submit(() -> {
            File tmpZip = null;
            boolean locked = false;
            try {
                onMain(() -> progress.onPhase(Phase.LOCK, "Acquisisco lock..."));
                // acquireLockSync returns only 200 or 409, because every other status throws, so
                // passing this check means the lock was granted.
                int lockCode = acquireLockSync(worldId, user);
                if (lockCode == 409) {
                    throw new IOException("Il mondo e' in uso da un altro giocatore");
                }
                // This is set only after a granted lock, so the error path never releases a lock
                // held by someone else.
                locked = true;

                File saveDir = new File(new File(mcDataDir, "saves"), worldId);
                if (saveDir.exists()) deleteRecursive(saveDir);
                saveDir.getParentFile().mkdirs();

                // With hasCloudData false, no request goes to the download endpoint, and the game
                // receives an empty folder to generate a new world in.
                if (hasCloudData) {
                    onMain(() -> progress.onPhase(Phase.DOWNLOAD, "Scarico il mondo..."));
                    tmpZip = File.createTempFile("fnovamod-play-" + worldId + "-", ".zip");
                    downloadWorldZip(worldId, tmpZip);

                    onMain(() -> progress.onPhase(Phase.EXTRACT, "Estraggo i file..."));
                    ZipUtil.unpack(tmpZip, saveDir);
                } else {
                    // Nessun dato del mondo sul backend: saltiamo il download e
                    // creiamo una dir vuota in saves/.
                    onMain(() -> progress.onPhase(Phase.EXTRACT, "Inizializzo mondo nuovo..."));
                    saveDir.mkdirs();
                }

                onMain(() -> {
                    progress.onPhase(Phase.DONE, "Pronto.");
                    onReady.accept(saveDir);
                });
            } catch (Throwable t) {
                FNovaMod.LOGGER.error("[FNovaMod] play prep failed", t);
                // A lock taken here is released on any later failure. A release error is only
                // logged, so onError still receives the original cause.
                if (locked) {
                    try { releaseLockSync(worldId); } catch (Exception e) {
                        FNovaMod.LOGGER.warn("[FNovaMod] release lock fallita: " + e);
                    }
                }
                onMain(() -> onError.accept(t));
            } finally {
                if (tmpZip != null && tmpZip.exists() && !tmpZip.delete()) tmpZip.deleteOnExit();
            }
        });
    }

    // ---- Push + release ---------------------------------------------------

    /** Versione async: zip + upload + release su POOL, con progress e
     *  callback onSuccess/onError eseguiti sul main thread. */
    public static void pushAndReleaseAsync(String worldId, File saveDir,
                                           ProgressCallback progress,
                                           Runnable onSuccess, Consumer<Throwable> onError) {
        // On failure this flow does not release the lock, so the world stays locked after a failed
        // pack or upload.
        POOL.submit(() -> {
            File tmpZip = null;
            try {
                onMain(() -> progress.onPhase(Phase.PACK, "Comprimo le modifiche..."));
                tmpZip = File.createTempFile("fnovamod-push-" + worldId + "-", ".zip");
                ZipUtil.pack(saveDir, tmpZip, bytes ->
                        onMain(() -> progress.onPhase(Phase.PACK, "Comprimo (" + human(bytes) + ")")));

                long zipSize = tmpZip.length();
                onMain(() -> progress.onPhase(Phase.UPLOAD, "Carico " + human(zipSize) + "..."));
                // The upload comes before the release, so other players can lock the world only
                // once the backend holds the new data.
                uploadWorld(worldId, tmpZip);

                onMain(() -> progress.onPhase(Phase.RELEASE, "Rilascio lock..."));
                releaseLockSync(worldId);

                onMain(() -> {
                    progress.onPhase(Phase.DONE, "Sincronizzato.");
                    onSuccess.run();
                });
            } catch (Throwable t) {
                FNovaMod.LOGGER.error("[FNovaMod] push failed", t);
                onMain(() -> onError.accept(t));
            } finally {
                if (tmpZip != null && tmpZip.exists() && !tmpZip.delete()) tmpZip.deleteOnExit();
            }
        });
    }

    /**
     * Zip + upload + release del save locale verso il backend. Bloccante, da
     * chiamare su thread off-main.
     * Lancia {@link IOException} se upload o release falliscono.
     */
    public static void pushAndReleaseSync(String worldId, File saveDir) throws IOException {
        // Same as pushSync with the release enabled.
        pushSync(worldId, saveDir, true);
    }

    /**
     * Push (+ opzionale release) sincrono del save. Aggiorna
     * {@link PlayState} sulla sync (success/error).
     */
    public static void pushSync(String worldId, File saveDir, boolean releaseLock) throws IOException {
        // This method runs on the calling thread and reports through PlayState instead of
        // callbacks. Only IOExceptions mark a sync error; runtime exceptions propagate without
        // touching PlayState.
        File tmpZip = null;
        try {
            tmpZip = File.createTempFile("fnovamod-push-" + worldId + "-", ".zip");
            // A null listener is passed because the synchronous path reports no packing progress.
            ZipUtil.pack(saveDir, tmpZip, null);
            uploadWorld(worldId, tmpZip);
            // With releaseLock false, the world stays locked to this session after a successful
            // upload.
            if (releaseLock) releaseLockSync(worldId);
            PlayState.markSyncSuccess();
        } catch (IOException e) {
            PlayState.markSyncError(
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            throw e;
        } finally {
            if (tmpZip != null && tmpZip.exists() && !tmpZip.delete()) tmpZip.deleteOnExit();
        }
    }

    // ---- HTTP helpers ----------------------------------------------------

    /** Acquire senza address. */
    private static int acquireLockSync(String worldId, String user) throws IOException {
        // Passing a null address leaves the address field out of the request body.
        return acquireLockSync(worldId, user, null);
    }

    /**
     * Acquire lock con address della sessione MC. Ritorna 200 o 409 (lock
     * gia' preso). Il chiamante puo passare null se non lo sa.
     */
    public static int acquireLockSync(String worldId, String user, String address) throws IOException {
        FNovaModConfig cfg = FNovaModConfig.get();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                cfg.apiBase + "/lock/" + worldId + "/acquire").openConnection();
        conn.setRequestMethod("POST");
        ApiClient.applyAuth(conn);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        // A null user is sent as "unknown". For example, user null and address null produce the
        // body {"user":"unknown"}.
        StringBuilder body = new StringBuilder("{\"user\":\"")
            .append(esc(user != null ? user : "unknown")).append("\"");
        if (address != null && !address.isEmpty()) {
            body.append(",\"address\":\"").append(esc(address)).append("\"");
        }
        body.append("}");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // Both 200 and 409 are returned to the caller rather than thrown, so the caller decides
        // how to handle a busy world.
        if (code != 200 && code != 409) {
            throw new IOException("lock HTTP " + code + ": " + readBody(conn));
        }
        return code;
    }

    /**
     * Any status other than 200 throws, and the response body is not read here.
     */
    private static void releaseLockSync(String worldId) throws IOException {
        FNovaModConfig cfg = FNovaModConfig.get();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                cfg.apiBase + "/lock/" + worldId + "/release").openConnection();
        conn.setRequestMethod("POST");
        ApiClient.applyAuth(conn);
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        int code = conn.getResponseCode();
        if (code != 200) throw new IOException("release lock HTTP " + code);
    }

    /**
     * The timeouts are longer than the metadata calls (15 s to connect, 300 s between reads)
     * because the response is a whole world archive.
     */
    private static void downloadWorldZip(String worldId, File out) throws IOException {
        FNovaModConfig cfg = FNovaModConfig.get();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                cfg.apiBase + "/worlds/" + worldId + "/download").openConnection();
        conn.setRequestMethod("GET");
        ApiClient.applyAuth(conn);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(300_000);
        int code = conn.getResponseCode();
        if (code != 200) throw new IOException("download HTTP " + code + ": " + readBody(conn));
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             OutputStream o = new BufferedOutputStream(new FileOutputStream(out))) {
            // The archive is streamed in 64 KiB chunks, so it never sits in memory as a whole. The
            // loop stops when read returns -1 at end of stream.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        }
    }

    /**
     * Children are deleted before their directory because a directory must be empty to be removed.
     * A null listFiles result skips the children, and delete failures are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    /**
     * Sposta la dir save originale (es. <code>saves/MioMondo/</code>) in
     * <code>saves/.fnovamod-imported/MioMondo-&lt;id&gt;-&lt;timestamp&gt;/</code>.
     * Lancia {@link IOException} se il rename fallisce.
     */
    private static void moveSaveToImportedBackup(File originalSave, String worldId) throws IOException {
        // A missing source folder is a no-op rather than an error.
        if (!originalSave.exists()) return;
        File savesDir = originalSave.getParentFile();
        File backupRoot = new File(savesDir, ".fnovamod-imported");
        backupRoot.mkdirs();
        // The stamp is whole seconds since the epoch, so two imports of the same folder and id
        // within the same second would target the same backup name.
        String stamp = String.valueOf(System.currentTimeMillis() / 1000L);
        File target = new File(backupRoot, originalSave.getName() + "-" + worldId + "-" + stamp);
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked and turned into an IOException.
        if (!originalSave.renameTo(target)) {
            throw new IOException("renameTo " + target + " ha fallito");
        }
        FNovaMod.LOGGER.info("[FNovaMod] save originale spostato in " + target);
    }

    /**
     * POSTs the zip bytes as application/zip and accepts only 200.
     */
    private static void uploadWorld(String id, File zip) throws IOException {
        FNovaModConfig cfg = FNovaModConfig.get();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                cfg.apiBase + "/worlds/" + id + "/upload").openConnection();
        conn.setRequestMethod("POST");
        ApiClient.applyAuth(conn);
        conn.setRequestProperty("Content-Type", "application/zip");
        conn.setDoOutput(true);
        // Fixed-length streaming sends Content-Length up front and lets HttpURLConnection stream
        // the body instead of buffering the whole zip first.
        conn.setFixedLengthStreamingMode(zip.length());
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(300_000);
        try (InputStream in = new BufferedInputStream(new FileInputStream(zip));
             OutputStream out = conn.getOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        int code = conn.getResponseCode();
        if (code != 200) throw new IOException("upload HTTP " + code + ": " + readBody(conn));
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // For statuses of 400 and above the body comes from the error stream, which can be null;
        // in that case an empty string is returned.
        InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Each line is appended with a trailing '\n', so a one-line body "err" becomes
            // "err\n".
            String line; while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Every progress, success and error callback in this class passes through here.
     */
    private static void onMain(Runnable r) {
        Minecraft.func_71410_x().func_152344_a(r);
    }

    /**
     * The input is lowercased with the ROOT locale and only a-z, 0-9, '-' and '_' are kept. For
     * example, "My_World 2!" becomes "my_world2", and an all-symbol name becomes "world".
     */
    private static String sanitize(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') out.append(c);
        }
        return out.length() == 0 ? "world" : out.toString();
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes are not escaped a second
     * time.
     */
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    /**
     * Values below 1 GiB use integer division and truncate, for example 1536 gives "1 KB". Larger
     * values keep one decimal and are formatted with the default locale, so the separator may be a
     * comma.
     */
    private static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
        return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
