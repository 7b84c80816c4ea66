/*
 * Exchanges a world's mod list with the backend at apiBase plus /worlds/{id}/manifest, in JSON.
 * Both the fetch and the push build their request through open, which adds the auth from ApiClient
 * and the timeouts. In both directions the body is a ManifestResp holding ModEntry pairs.
 * localMods reads the Forge loader and supplies both the list sent by pushManifestAsync and the
 * local side of diff, which compares it with a host list fetched by fetchManifest.
 */
package it.welvovan.fnovamod.manifest;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.ApiClient;
import it.welvovan.fnovamod.api.FNovaModConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Manifest delle mod di un mondo: l'host pubblica la sua lista, chi entra
 * la confronta con la propria prima di giocare.
 */
public final class ManifestUtil {

    /**
     * A single Gson serves reads and writes; Gson instances are thread-safe, so the push thread
     * can share it.
     */
    private static final Gson GSON = new Gson();

    /**
     * The field names are the JSON keys Gson reads and writes, so renaming modid or version
     * changes the wire format.
     */
    public static class ModEntry {
        public String modid;
        public String version;

        public ModEntry(String modid, String version) {
            this.modid = modid;
            this.version = version;
        }
    }

    /**
     * Gson leaves mods null when the JSON has no mods key, and diff needs a non-null list.
     */
    public static class ManifestResp {
        public List<ModEntry> mods;
    }

    private ManifestUtil() {}

    /** GET /worlds/{id}/manifest: null se l'host non l'ha (ancora) pubblicato. */
    public static ManifestResp fetchManifest(String worldId) throws IOException {
        // getResponseCode is what sends the request and waits for the status.
        HttpURLConnection conn = open(worldId, "GET");
        int code = conn.getResponseCode();
        // Only 404 maps to null; any other status that is not 200, such as 500, becomes an
        // IOException on the next line.
        if (code == 404) return null;
        if (code != 200) throw new IOException("manifest HTTP " + code);
        // Try-with-resources closes the stream afterwards; Gson returns null for an empty body.
        try (Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, ManifestResp.class);
        }
    }

    /** Le mod dell'host che nessuna mod locale ha con lo stesso modid e la stessa versione. */
    public static List<ModEntry> diff(List<ModEntry> hostMods) {
        // Mods are keyed as modid, a space, then version: a local jei 3.14 gives "jei 3.14", so a
        // host entry jei 3.15 does not match and is reported as missing.
        Set<String> local = new HashSet<>();
        for (ModEntry m : localMods()) local.add(m.modid + " " + m.version);
        List<ModEntry> missing = new ArrayList<>();
        // The host order is kept, and a host entry listed twice is reported twice. Local mods the
        // host lacks are ignored.
        for (ModEntry m : hostMods) {
            if (!local.contains(m.modid + " " + m.version)) missing.add(m);
        }
        return missing;
    }

    /** POST della lista locale, su un thread daemon; gli errori finiscono nel log. */
    public static void pushManifestAsync(String worldId) {
        // The lambda captures worldId, and the network round-trip runs off the caller's thread.
        Thread t = new Thread(() -> {
            try {
                ManifestResp body = new ManifestResp();
                // The mod list is read inside the thread, when the push actually runs.
                body.mods = localMods();
                HttpURLConnection conn = open(worldId, "POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // This must come before getOutputStream; otherwise HttpURLConnection refuses to
                // give an output stream.
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                // The body was sent when the output stream closed; reading the status completes
                // the exchange.
                int code = conn.getResponseCode();
                if (code != 200) throw new IOException("manifest HTTP " + code);
                FNovaMod.LOGGER.info("[FNovaMod] manifest pubblicato per " + worldId + " (" + body.mods.size() + " mod)");
            } catch (Exception e) {
                // This also catches the IOException thrown for a status other than 200 and any
                // runtime failure, so the thread ends after a warning and nothing reaches the
                // caller.
                FNovaMod.LOGGER.warn("[FNovaMod] push manifest fallito: " + e);
            }
        }, "FNovaMod-Manifest");
        // As a daemon, a push still pending does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
    }

    private static List<ModEntry> localMods() {
        List<ModEntry> mods = new ArrayList<>();
        for (ModContainer mc : Loader.instance().getActiveModList()) {
            mods.add(new ModEntry(mc.getModId(), mc.getVersion()));
        }
        return mods;
    }

    private static HttpURLConnection open(String worldId, String method) throws IOException {
        // apiBase and worldId are joined as given. For example, a base ending in /api and id w1
        // give .../api/worlds/w1/manifest.
        HttpURLConnection conn = (HttpURLConnection) new URL(
                FNovaModConfig.get().apiBase + "/worlds/" + worldId + "/manifest").openConnection();
        conn.setRequestMethod(method);
        ApiClient.applyAuth(conn);
        // Both values are in milliseconds, 8 s to connect and 15 s per read. A timeout surfaces as
        // an IOException in the calling code.
        conn.setConnectTimeout(8_000);
        conn.setReadTimeout(15_000);
        return conn;
    }
}
