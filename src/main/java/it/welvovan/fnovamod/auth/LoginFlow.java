/*
 * Signs the user in through the browser and a one-shot loopback HTTP listener. start() runs
 * runLogin on a daemon thread, which binds a free port, opens the login URL carrying it, and
 * accepts one connection. It takes the token from the request line, answers with a small HTML
 * page, and checks the token with fetchMe. On success it fills and saves SessionStore, starts
 * NotificationPoller and calls onSuccess. ACTIVE and LISTENER expose the running thread and socket
 * so cancelActive can stop the wait from another thread.
 */
package it.welvovan.fnovamod.auth;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.FNovaModConfig;
import it.welvovan.fnovamod.api.NotificationPoller;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Login flow loopback:
 *
 *   1. Apre ServerSocket su porta random
 *   2. Apre browser su apiBase + /auth/discord/login?port=N
 *   3. Aspetta GET su localhost:port → estrae token=JWT
 *   4. Chiama /auth/me per popolare SessionStore, salva su file
 *
 * Bloccante fino a login completato o timeout 5min. Eseguito in background thread.
 */
public class LoginFlow {

    private static final Gson GSON = new Gson();
    private static final AtomicReference<Thread> ACTIVE = new AtomicReference<>();
    /**
     * Set only after the socket is bound; a cancel that arrives earlier finds it null and only
     * interrupts.
     */
    private static final AtomicReference<ServerSocket> LISTENER = new AtomicReference<>();

    public interface Callback {
        void onSuccess(SessionStore session);
        void onError(String msg);
        void onCancelled();
    }

    /** Interrompe l'eventuale flow attivo: accept() non sente l'interrupt, quindi chiude il listener. */
    public static void cancelActive() {
        Thread t = ACTIVE.get();
        if (t != null) t.interrupt();
        ServerSocket s = LISTENER.get();
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    /** Avvia flow asincrono. */
    public static void start(final Callback cb) {
        Thread t = new Thread(() -> runLogin(cb), "FNovaMod-Login");
        t.setDaemon(true);
        // Stored before the thread starts, so a cancel issued right after start() already sees it.
        ACTIVE.set(t);
        t.start();
    }

    private static void runLogin(Callback cb) {
        ServerSocket server = null;
        try {
            // Port 0 lets the OS choose any free port, which is then sent to the server in the
            // URL.
            server = new ServerSocket(0);   // porta random
            LISTENER.set(server);
            // When the 300000 ms accept timeout expires, the run ends through onCancelled, not
            // onError.
            server.setSoTimeout(300_000);   // 5min
            int port = server.getLocalPort();
            FNovaMod.LOGGER.info("[FNovaMod] login flow: listener su localhost:" + port);

            String loginUrl = FNovaModConfig.get().apiBase + "/auth/discord/login?port=" + port;
            try {
                // A browser failure is only logged; the listener keeps waiting, so the URL can be
                // opened by hand.
                Desktop.getDesktop().browse(new URI(loginUrl));
            } catch (Throwable t) {
                FNovaMod.LOGGER.warn("[FNovaMod] Desktop.browse fallito, apri manualmente: " + loginUrl);
            }

            // Aspetta callback GET /?token=...
            Socket conn;
            try {
                conn = server.accept();
            } catch (SocketTimeoutException e) {
                cb.onCancelled(); return;
            } catch (SocketException e) {
                // A SocketException on a still-open socket is a real failure and reaches the outer
                // catch, which calls onError.
                if (!server.isClosed()) throw e;
                cb.onCancelled(); return;   // cancelActive()
            }
            String token = null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                 OutputStream out = conn.getOutputStream()) {
                String line = r.readLine();
                // GET /?token=... HTTP/1.1
                if (line != null && line.startsWith("GET ")) {
                    // Example: "GET /?token=abc%2Bx&s=1 HTTP/1.1" gives path
                    // "/?token=abc%2Bx&s=1", tail "abc%2Bx&s=1", cut at '&' to "abc%2Bx", decoded
                    // to "abc+x"; without a second space substring throws and the run ends in
                    // onError.
                    int sp1 = line.indexOf(' ');
                    int sp2 = line.indexOf(' ', sp1 + 1);
                    String path = line.substring(sp1 + 1, sp2);
                    int q = path.indexOf("token=");
                    if (q >= 0) {
                        String tail = path.substring(q + 6);
                        int amp = tail.indexOf('&');
                        token = URLDecoder.decode(amp < 0 ? tail : tail.substring(0, amp), "UTF-8");
                    }
                }
                // Drain headers
                while ((line = r.readLine()) != null && !line.isEmpty()) {}
                // Manda pagina di chiusura "puoi chiudere questa finestra"
                String body = token != null
                    ? "<!DOCTYPE html><html><head><meta charset=utf-8><title>Welvovan</title></head>"
                      + "<body style='background:#0d0815;color:#55ff55;font-family:monospace;padding:60px;text-align:center'>"
                      + "<h1>OK Login completato!</h1>"
                      + "<p>Puoi chiudere questa finestra e tornare a Minecraft.</p>"
                      + "<script>setTimeout(()=>window.close(),2000)</script></body></html>"
                    : "<h1>Errore: token mancante</h1>";
                // Content-Length must count encoded bytes, so it is taken from the UTF-8 array
                // rather than the string length.
                byte[] bb = body.getBytes(StandardCharsets.UTF_8);
                String hdr = "HTTP/1.1 200 OK\r\n"
                          + "Content-Type: text/html; charset=utf-8\r\n"
                          + "Content-Length: " + bb.length + "\r\n"
                          + "Connection: close\r\n\r\n";
                // The page is sent even without a token, so the browser shows the error before
                // onError runs.
                out.write(hdr.getBytes(StandardCharsets.UTF_8));
                out.write(bb); out.flush();
            } finally {
                // Closes the socket even if writing the reply fails.
                try { conn.close(); } catch (IOException ignored) {}
            }

            if (token == null) { cb.onError("token non ricevuto"); return; }

            FNovaMod.LOGGER.info("[FNovaMod] login flow: token ricevuto, fetch /auth/me");

            // Fetch /auth/me
            MeResp me = fetchMe(token);
            // Null covers network errors, non-200 replies and unparseable bodies alike.
            if (me == null) { cb.onError("JWT non valido o /auth/me non risponde"); return; }

            SessionStore s = SessionStore.get();
            s.jwt = token;
            s.userId = me.id;
            s.username = me.username;
            s.globalName = me.global_name;
            s.avatar = me.avatar;
            s.mcUsername = me.mc_username;
            // All fields are assigned before save, so the stored session is complete.
            s.save();

            // Avvia il notification poller (toast + pending)
            NotificationPoller.start();

            cb.onSuccess(s);
        } catch (Throwable t) {
            FNovaMod.LOGGER.error("[FNovaMod] login flow failed", t);
            // Falls back to the exception's class name when it carries no message.
            cb.onError(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        } finally {
            if (server != null) try { server.close(); } catch (IOException ignored) {}
            // compareAndSet clears only this run's thread and socket, leaving those of a newer
            // flow in place.
            ACTIVE.compareAndSet(Thread.currentThread(), null);
            LISTENER.compareAndSet(server, null);
        }
    }

    /**
     * Returns the parsed profile only on HTTP 200; the body is read from the error stream for
     * codes of 400 and above but then discarded, and any exception is logged and turned into null.
     */
    private static MeResp fetchMe(String jwt) {
        try {
            URL url = new URL(FNovaModConfig.get().apiBase + "/auth/me");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // SessionStore.jwt is still unset at this point, so the header is built from the
            // argument.
            c.setRequestProperty("Authorization", "Bearer " + jwt);
            c.setConnectTimeout(8_000); c.setReadTimeout(15_000);
            int code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            if (code != 200) return null;
            return GSON.fromJson(sb.toString(), MeResp.class);
        } catch (Exception e) {
            FNovaMod.LOGGER.warn("[FNovaMod] fetch /auth/me: " + e);
            return null;
        }
    }

    /**
     * Gson fills fields by JSON key name; is_admin is parsed but runLogin does not copy it into
     * the session.
     */
    private static class MeResp {
        String id, username, global_name, avatar, mc_username;
        boolean is_admin;
    }
}
