/*
 * Wraps the backend's world and membership endpoints as static calls that do not block the caller.
 * Each public *Async method passes a lambda to submit, which runs it on a daemon pool thread. The
 * lambda gets a connection from open, which adds the base URL from FNovaModConfig, the headers
 * from applyAuth and the timeouts. It checks the status code, reads the text with readBody and
 * maps it with the shared Gson into a small response class. submit then posts either the success
 * or the error callback back to the Minecraft client thread, while getRelayTicketSync does the
 * same HTTP work but blocks the thread that calls it.
 */
package it.welvovan.fnovamod.api;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.auth.SessionStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Client HTTP per gli endpoint del backend.
 *
 * Tutte le chiamate passano per il {@link #submit(ThrowingSupplier, Consumer, Consumer)}
 * che esegue la rete su un cached thread pool daemon e riposta
 * il callback sul main thread Minecraft.
 *
 * Auth Bearer: usa {@code SessionStore.jwt}; fallback al {@code token} statico
 * di {@link FNovaModConfig} inviato come X-Token.
 */
public class ApiClient {

    private static final Gson GSON = new Gson();
    /**
     * A cached pool starts threads on demand and reuses idle ones, so many calls at once are not
     * queued behind each other. The daemon flag keeps threads with requests still in flight from
     * stopping the JVM from exiting.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FNovaMod-API");
        t.setDaemon(true);
        return t;
    });

    /**
     * The body is read before the status code, which is fine because readBody itself calls
     * getResponseCode and picks the stream from it. A null response or a missing worlds key gives
     * an empty list, so onSuccess never receives null.
     */
    public static void listWorldsAsync(Consumer<List<World>> onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds", "GET");
            String body  = readBody(conn);
            int    code  = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + ": " + body);
            WorldListResponse resp = GSON.fromJson(body, WorldListResponse.class);
            return resp != null && resp.worlds != null ? resp.worlds : Collections.emptyList();
        }, onSuccess, onError);
    }

    public static void deleteWorldAsync(String worldId, Runnable onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId, "DELETE");
            int code = conn.getResponseCode();
            String body = readBody(conn);
            // 200 ok / 404 già rimosso: entrambi vanno bene dal punto di vista
            // del client (lo stato lato cloud è quello che si vuole)
            if (code != 200 && code != 404) {
                throw new IOException("HTTP " + code + ": " + body);
            }
            // The null result is discarded by the v -> onSuccess.run() adapter below, so Runnable
            // callbacks receive no value.
            return null;
        }, v -> onSuccess.run(), onError);
    }

    /** Risposta di POST /worlds/{id}/request (200 o 201). */
    public static class JoinResp {
        public World  world;
        public String status;
    }

    public static void joinWorldAsync(String worldId,
                                      Consumer<JoinResp> onSuccess,
                                      Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/request", "POST");
            // setDoOutput and an immediate close of the output stream send the POST with an empty
            // body.
            conn.setDoOutput(true);
            conn.getOutputStream().close();
            int code = conn.getResponseCode();
            String body = readBody(conn);
            if (code != 200 && code != 201) {
                throw new IOException("HTTP " + code + ": " + body);
            }
            // Gson returns null for an empty body, so onSuccess may receive a null JoinResp even
            // on 200 or 201.
            return GSON.fromJson(body, JoinResp.class);
        }, onSuccess, onError);
    }

    // ─── Membership management (per l'owner) ─────────────────────────────

    public static class Member {
        public String id;
        public String username;
        public String global_name;
        public String avatar;
        public String mc_username;
        public String role;
        public Double added_at;
        public Double requested_at;
        /**
         * Falls back to username when global_name is null, and returns null if both fields are
         * absent.
         */
        public String displayName() { return global_name != null ? global_name : username; }
    }

    /**
     * These private wrappers mirror the top-level JSON key of each response, and Gson fills the
     * fields by name.
     */
    private static class RequestsResp { List<Member> requests; }
    private static class MembersResp  { List<Member> members;  }
    private static class SettingsResp { World world; }

    public static void listRequestsAsync(String worldId,
                                         Consumer<List<Member>> onSuccess,
                                         Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/requests", "GET");
            int code = conn.getResponseCode();
            String body = readBody(conn);
            if (code != 200) throw new IOException("HTTP " + code + ": " + body);
            RequestsResp r = GSON.fromJson(body, RequestsResp.class);
            return r != null && r.requests != null ? r.requests : Collections.emptyList();
        }, onSuccess, onError);
    }

    public static void listMembersAsync(String worldId,
                                         Consumer<List<Member>> onSuccess,
                                         Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/members", "GET");
            int code = conn.getResponseCode();
            String body = readBody(conn);
            if (code != 200) throw new IOException("HTTP " + code + ": " + body);
            MembersResp r = GSON.fromJson(body, MembersResp.class);
            return r != null && r.members != null ? r.members : Collections.emptyList();
        }, onSuccess, onError);
    }

    public static void approveRequestAsync(String worldId, String userId,
                                            Runnable onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/requests/" + userId + "/approve", "POST");
            conn.setDoOutput(true);
            conn.getOutputStream().close();
            int code = conn.getResponseCode();
            // The body is read only on failure, to put the server's message into the exception
            // text.
            if (code != 200) throw new IOException("HTTP " + code + ": " + readBody(conn));
            return null;
        }, v -> onSuccess.run(), onError);
    }

    public static void rejectRequestAsync(String worldId, String userId,
                                           Runnable onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/requests/" + userId + "/reject", "POST");
            conn.setDoOutput(true);
            conn.getOutputStream().close();
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + ": " + readBody(conn));
            return null;
        }, v -> onSuccess.run(), onError);
    }

    public static void kickMemberAsync(String worldId, String userId,
                                        Runnable onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/members/" + userId, "DELETE");
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + ": " + readBody(conn));
            return null;
        }, v -> onSuccess.run(), onError);
    }

    public static void setMemberRoleAsync(String worldId, String userId, String role,
                                          Runnable onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/members/" + userId + "/role", "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                // il ruolo viene serializzato da Gson per un escape JSON corretto
                os.write(("{\"role\":" + GSON.toJson(role) + "}").getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code + ": " + readBody(conn));
            return null;
        }, v -> onSuccess.run(), onError);
    }

    public static void toggleAutoApproveAsync(String worldId, boolean enabled,
                                              Consumer<World> onSuccess, Consumer<Throwable> onError) {
        submit(() -> {
            HttpURLConnection conn = open("/worlds/" + worldId + "/settings", "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                // A Java boolean concatenates as true or false, which are already valid JSON
                // literals, so no escaping is needed here.
                os.write(("{\"auto_approve\":" + enabled + "}").getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            String body = readBody(conn);
            if (code != 200) throw new IOException("HTTP " + code + ": " + body);
            SettingsResp r = GSON.fromJson(body, SettingsResp.class);
            // onSuccess receives null when the body is empty or has no world key, so callers must
            // handle a null World.
            return r != null ? r.world : null;
        }, onSuccess, onError);
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private static <T> void submit(ThrowingSupplier<T> task,
                                   Consumer<T> ok,
                                   Consumer<Throwable> err) {
        // Catching Throwable, not just IOException, means any failure in the task, including a
        // parse error, is logged and reaches err instead of dying silently on the pool thread.
        POOL.submit(() -> {
            try {
                T result = task.get();
                // Both callbacks are handed to the Minecraft client for execution on its main
                // thread, so they can touch game and GUI state without extra locking.
                Minecraft.func_71410_x().func_152344_a(() -> ok.accept(result));
            } catch (Throwable t) {
                FNovaMod.LOGGER.error("[FNovaMod] API error", t);
                Minecraft.func_71410_x().func_152344_a(() -> err.accept(t));
            }
        });
    }

    private static HttpURLConnection open(String path, String method) throws IOException {
        // The config is fetched on every request, so a FNovaModConfig.reload() takes effect from
        // the next call onward.
        FNovaModConfig cfg = FNovaModConfig.get();
        URL url = new URL(cfg.apiBase + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        applyAuth(conn);
        conn.setRequestProperty("Accept", "application/json");
        // A connect timeout of 8 s and a read timeout of 15 s make a stalled backend raise an
        // exception, which reaches onError through submit.
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        return conn;
    }

    public static void applyAuth(HttpURLConnection conn) {
        SessionStore s = SessionStore.get();
        // A non-empty session JWT takes priority. Otherwise the static token is sent as X-Token,
        // as an empty string when it is null, so each request carries exactly one of the two
        // headers.
        if (s.jwt != null && !s.jwt.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + s.jwt);
        } else {
            FNovaModConfig cfg = FNovaModConfig.get();
            conn.setRequestProperty("X-Token", cfg.token != null ? cfg.token : "");
        }
    }

    /**
     * Chiede un relay_ticket al backend (chiamata bloccante, da usare su un
     * thread di background).
     *
     * @return il ticket
     * @throws IOException se HTTP non e' 200 o il ticket manca
     */
    public static String getRelayTicketSync() throws IOException {
        // This runs on the caller's thread with the same timeouts, so it must not be called from
        // the Minecraft main thread.
        HttpURLConnection conn = open("/auth/relay_ticket", "POST");
        conn.setDoOutput(true);
        conn.getOutputStream().close();
        int code = conn.getResponseCode();
        String body = readBody(conn);
        if (code != 200) {
            throw new IOException("relay_ticket HTTP " + code + ": " + body);
        }
        TicketResp r = GSON.fromJson(body, TicketResp.class);
        // A 200 reply without a ticket field is treated as a failure, so callers get either a
        // non-null ticket or an IOException.
        if (r == null || r.ticket == null) {
            throw new IOException("ticket missing");
        }
        return r.ticket;
    }

    private static class TicketResp {
        String ticket;
        Long   exp;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // Status 400 and above is read from the error stream, which can be null when the server
        // sent no body, and that case yields an empty string. getResponseCode sends the request if
        // it has not been sent yet.
        InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    private static class WorldListResponse { List<World> worlds; }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        /**
         * The throws clause lets request lambdas throw checked IOExceptions directly, and submit
         * catches them and routes them to the error callback.
         */
        T get() throws Exception;
    }
}
