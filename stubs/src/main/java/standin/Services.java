package standin;

// Stand-in (stubs/) del backend di Welvovan Worlds e del sign-in Discord: non e' il servizio vero.
// HTTP su 127.0.0.1 (com.sun.net.httpserver), JSON con Gson, stato solo in memoria; il relay TCP
// (Relay) gira nello stesso programma.
// Avvio: stubs/services [API_PORT [RELAY_PORT]] [--token T] [--relay-host NOME]  (default 8787 7000)

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Services {

    private static final Gson GSON = new Gson();

    static class User {
        String id, username, mcUsername;
    }

    static class Member {
        String role;
        final double addedAt = now();

        Member(String role) { this.role = role; }
    }

    static class WorldRec {
        String id, name, ownerId, minecraftVersion, modLoader;
        final double createdAt = now();
        byte[] data;
        Double lastSyncedAt;
        String lastSyncedBy;
        boolean autoApprove;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Double> requests = new LinkedHashMap<>();
        String lockUserId, host, address;
        JsonElement mods;
    }

    static class Reply {
        final int code;
        final byte[] body;
        final String type;
        final String location;

        Reply(int code, byte[] body, String type, String location) {
            this.code = code;
            this.body = body;
            this.type = type;
            this.location = location;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String token;
    private final HttpServer http;
    private final Relay relay;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Long> tickets = new HashMap<>();
    private final Map<String, WorldRec> worlds = new LinkedHashMap<>();
    private final List<Map<String, Object>> decisions = new ArrayList<>();
    private int nextUserId = 1000;

    public static void main(String[] args) throws IOException {
        List<Integer> ports = new ArrayList<>();
        String token = "";
        String relayHost = "localhost";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--token")) token = args[++i];
            else if (args[i].equals("--relay-host")) relayHost = args[++i];
            else ports.add(Integer.parseInt(args[i]));
        }
        Services s = new Services(ports.size() > 0 ? ports.get(0) : 8787, ports.size() > 1 ? ports.get(1) : 7000,
                token, relayHost);
        System.out.println("services: API http://127.0.0.1:" + s.apiPort() + ", relay 127.0.0.1:" + s.relayPort());
    }

    /** Porte 0 = libere a caso; relayHost e' il nome host degli indirizzi dati dal relay. */
    public Services(int apiPort, int relayPort, String token, String relayHost) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), apiPort), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        relay = new Relay(this, relayPort, relayHost);
    }

    public int apiPort() { return http.getAddress().getPort(); }

    public int relayPort() { return relay.port(); }

    public void stop() {
        http.stop(0);
        relay.close();
    }

    /** Un ticket del relay vale una volta, fino alla scadenza. */
    synchronized boolean takeTicket(String ticket) {
        Long exp = ticket != null ? tickets.remove(ticket) : null;
        return exp != null && exp > System.currentTimeMillis();
    }

    boolean isServiceToken(String value) {
        return !token.isEmpty() && token.equals(value);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), readAll(ex.getRequestBody()));
        } catch (RuntimeException e) {
            r = error(400, "richiesta non valida: " + e);
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private synchronized Reply route(String method, URI uri, Headers headers, byte[] body) {
        String[] p = uri.getPath().substring(1).split("/");
        if (method.equals("GET") && uri.getPath().equals("/auth/discord/login")) return login(uri);
        User me = caller(headers);
        if (me == null) return error(401, "non autenticato");
        JsonObject in = "application/json".equals(headers.getFirst("Content-Type")) && body.length > 0
                ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();

        // Forma della rotta: gli id (posizioni 1 e 3 fuori da /auth) diventano *
        StringBuilder key = new StringBuilder(method).append(' ');
        for (int i = 0; i < p.length; i++) {
            key.append('/').append(!p[0].equals("auth") && (i == 1 || i == 3) ? "*" : p[i]);
        }
        switch (key.toString()) {
            case "GET /auth/me":
                return json(200, me(me));
            case "POST /auth/mc_username": {
                String name = str(in, "mc_username");
                if (name == null || name.trim().isEmpty()) return error(400, "mc_username vuoto");
                me.mcUsername = name.trim();
                return json(200, me(me));
            }
            case "POST /auth/relay_ticket": {
                String ticket = randomToken();
                long exp = System.currentTimeMillis() + 60_000;
                tickets.put(ticket, exp);
                return json(200, map("ticket", ticket, "exp", exp / 1000));
            }
            case "GET /notifications":
                return json(200, notifications(me));
            case "GET /worlds": {
                List<Object> list = new ArrayList<>();
                for (WorldRec w : worlds.values()) {
                    if (w.members.containsKey(me.id)) list.add(worldJson(w, me));
                }
                return json(200, map("worlds", list));
            }
            case "POST /worlds": {
                String id = str(in, "id");
                if (id == null || id.isEmpty()) return error(400, "id mancante");
                if (worlds.containsKey(id)) return error(409, "id gia' esistente: " + id);
                WorldRec w = new WorldRec();
                w.id = id;
                w.name = str(in, "name") != null ? str(in, "name") : id;
                w.minecraftVersion = str(in, "minecraft_version");
                w.modLoader = str(in, "mod_loader");
                w.ownerId = me.id;
                w.members.put(me.id, new Member("owner"));
                worlds.put(id, w);
                return json(201, map("world", worldJson(w, me)));
            }
            default:
        }

        WorldRec w = p.length > 1 ? worlds.get(p[1]) : null;
        if (w == null) return error(404, "mondo sconosciuto");
        Member mine = w.members.get(me.id);
        boolean owner = me.id.equals(w.ownerId);
        boolean manager = manages(w, me);
        switch (key.toString()) {
            case "DELETE /worlds/*":
                if (!owner) return error(403, "solo il proprietario elimina il mondo");
                worlds.remove(w.id);
                return json(200, map("deleted", w.id));
            case "POST /worlds/*/upload":
                if (mine == null) return error(403, "non sei membro");
                if (w.lockUserId != null && !w.lockUserId.equals(me.id)) return error(409, "mondo in uso da " + w.host);
                w.data = body;
                w.lastSyncedAt = now();
                w.lastSyncedBy = me.mcUsername != null ? me.mcUsername : me.username;
                return json(200, map("world", worldJson(w, me)));
            case "GET /worlds/*/download":
                if (w.data == null) return error(404, "nessun dato per " + w.id);
                return new Reply(200, w.data, "application/zip", null);
            case "POST /worlds/*/request":
                if (mine != null) return json(200, map("world", worldJson(w, me), "status", "member"));
                if (w.autoApprove) {
                    w.members.put(me.id, new Member("member"));
                    return json(201, map("world", worldJson(w, me), "status", "approved"));
                }
                w.requests.putIfAbsent(me.id, now());
                return json(201, map("world", worldJson(w, me), "status", "pending"));
            case "GET /worlds/*/requests": {
                if (!manager) return error(403, "non gestisci il mondo");
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Double> r : w.requests.entrySet()) {
                    Map<String, Object> m = userJson(users.get(r.getKey()));
                    m.put("requested_at", r.getValue());
                    list.add(m);
                }
                return json(200, map("requests", list));
            }
            case "GET /worlds/*/members": {
                if (mine == null) return error(403, "non sei membro");
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Member> e : w.members.entrySet()) {
                    Map<String, Object> m = userJson(users.get(e.getKey()));
                    m.put("role", e.getValue().role);
                    m.put("added_at", e.getValue().addedAt);
                    list.add(m);
                }
                return json(200, map("members", list));
            }
            case "POST /worlds/*/requests/*/approve":
            case "POST /worlds/*/requests/*/reject": {
                if (!manager) return error(403, "non gestisci il mondo");
                if (w.requests.remove(p[3]) == null) return error(404, "nessuna richiesta di " + p[3]);
                String status = key.toString().endsWith("approve") ? "approved" : "rejected";
                if (status.equals("approved")) w.members.put(p[3], new Member("member"));
                decisions.add(map("user", p[3], "world_id", w.id, "status", status, "decided_at", now()));
                return json(200, map("status", status));
            }
            case "DELETE /worlds/*/members/*":
            case "POST /worlds/*/members/*/role": {
                if (!owner || p[3].equals(w.ownerId)) return error(403, "solo il proprietario, e non su se stesso");
                Member target = w.members.get(p[3]);
                if (target == null) return error(404, "non e' membro: " + p[3]);
                if (method.equals("DELETE")) {
                    w.members.remove(p[3]);
                } else {
                    String role = str(in, "role");
                    if (!"admin".equals(role) && !"member".equals(role)) return error(400, "ruolo non valido");
                    target.role = role;
                }
                return json(200, map("status", "ok"));
            }
            case "POST /worlds/*/settings":
                if (!manager) return error(403, "non gestisci il mondo");
                if (in.has("auto_approve")) w.autoApprove = in.get("auto_approve").getAsBoolean();
                return json(200, map("world", worldJson(w, me)));
            case "GET /worlds/*/manifest":
                return w.mods == null ? error(404, "nessun manifest") : json(200, map("mods", w.mods));
            case "POST /worlds/*/manifest":
                w.mods = in.get("mods");
                return json(200, map("mods", w.mods));
            case "POST /lock/*/acquire": {
                if (w.lockUserId != null && !w.lockUserId.equals(me.id)) return error(409, "mondo in uso da " + w.host);
                String address = str(in, "address");
                if (address != null || w.lockUserId == null) w.address = address;
                w.lockUserId = me.id;
                w.host = str(in, "user");
                return json(200, map("world", worldJson(w, me)));
            }
            case "POST /lock/*/release":
                if (!me.id.equals(w.lockUserId)) return error(409, "il lock non e' tuo");
                w.lockUserId = null;
                w.host = null;
                w.address = null;
                return json(200, map("world", worldJson(w, me)));
            default:
                return error(404, "rotta sconosciuta: " + key);
        }
    }

    /** Stand-in del sign-in Discord: nessun Discord, l'utente e' quello del parametro user. */
    private Reply login(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String kv : uri.getRawQuery().split("&")) {
                String[] pair = kv.split("=", 2);
                try {
                    q.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        if (q.get("port") == null) return error(400, "port mancante");
        String t = randomToken();
        sessions.put(t, userNamed(q.containsKey("user") ? q.get("user") : "player"));
        return new Reply(302, new byte[0], "text/plain", "http://localhost:" + q.get("port") + "/?token=" + t);
    }

    private User caller(Headers headers) {
        String auth = headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) return sessions.get(auth.substring(7));
        return isServiceToken(headers.getFirst("X-Token")) ? userNamed("token") : null;
    }

    private User userNamed(String name) {
        for (User u : users.values()) {
            if (u.username.equals(name)) return u;
        }
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = name;
        users.put(u.id, u);
        return u;
    }

    private static boolean manages(WorldRec w, User u) {
        Member m = w.members.get(u.id);
        return m != null && (m.role.equals("owner") || m.role.equals("admin"));
    }

    private Map<String, Object> notifications(User me) {
        Map<String, Integer> perWorld = new LinkedHashMap<>();
        int total = 0;
        for (WorldRec w : worlds.values()) {
            if (!manages(w, me)) continue;
            perWorld.put(w.id, w.requests.size());
            total += w.requests.size();
        }
        List<Object> mine = new ArrayList<>();
        for (Map<String, Object> d : decisions) {
            if (d.get("user").equals(me.id)) {
                mine.add(map("world_id", d.get("world_id"), "status", d.get("status"), "decided_at", d.get("decided_at")));
            }
        }
        return map("pending_per_world", perWorld, "pending_total", total, "my_decisions", mine, "server_time", now());
    }

    private Map<String, Object> worldJson(WorldRec w, User u) {
        Member m = w.members.get(u.id);
        boolean manage = manages(w, u);
        return map("id", w.id, "name", w.name, "owner", users.get(w.ownerId).username,
                "created_at", w.createdAt, "minecraft_version", w.minecraftVersion, "mod_loader", w.modLoader,
                "size", w.data != null ? w.data.length : 0, "has_data", w.data != null,
                "last_synced_at", w.lastSyncedAt, "last_synced_by", w.lastSyncedBy,
                "your_role", m != null ? m.role : null, "you_can_delete", u.id.equals(w.ownerId),
                "you_can_manage", manage, "pending_requests", manage ? w.requests.size() : 0,
                "auto_approve", w.autoApprove, "locked", w.lockUserId != null, "host", w.host, "address", w.address,
                "join_url", w.address);   // "Add Server" del dettaglio: l'indirizzo del tunnel dell'host
    }

    private Map<String, Object> me(User u) {
        Map<String, Object> m = userJson(u);
        m.put("is_admin", false);
        return m;
    }

    private static Map<String, Object> userJson(User u) {
        return map("id", u.id, "username", u.username, "global_name", u.username, "avatar", null,
                "mc_username", u.mcUsername);
    }

    private String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json", null);
    }

    private static Reply error(int code, String message) {
        return json(code, map("error", message));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
