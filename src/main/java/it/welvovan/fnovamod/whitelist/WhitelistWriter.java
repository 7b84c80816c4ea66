/*
 * Turns a world's member list from ApiClient.listMembersAsync into a whitelist.json file and then
 * has the server reload it. Inside the success callback, members without a Minecraft username are
 * skipped. Each remaining member becomes a uuid and name pair, using the offline UUID derived from
 * the name. The reload task is queued on the server only after the file is written. A failed
 * fetch, write or reload is only logged.
 */
package it.welvovan.fnovamod.whitelist;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerList;

/**
 * Whitelist del mondo ospitato: solo i membri con un Minecraft username
 * possono entrare dalla LAN/tunnel.
 */
public final class WhitelistWriter {

    private static final Gson GSON = new Gson();

    private WhitelistWriter() {}

    /**
     * Scarica i membri del mondo, scrive {@code root/whitelist.json} e poi,
     * sul thread del server, attiva e ricarica la whitelist.
     */
    public static void applyAsync(String worldId, File root, MinecraftServer server) {
        ApiClient.listMembersAsync(worldId, members -> {
            List<Map<String, String>> entries = new ArrayList<>();
            for (ApiClient.Member m : members) {
                // Members without a username are dropped, so no entry with an empty name is
                // written.
                if (m.mc_username == null || m.mc_username.isEmpty()) continue;
                // LinkedHashMap keeps uuid before name in the JSON, giving for example
                // {"uuid":"…","name":"Steve"}.
                Map<String, String> e = new LinkedHashMap<>();
                e.put("uuid", offlineUuid(m.mc_username).toString());
                e.put("name", m.mc_username);
                entries.add(e);
            }
            // FileOutputStream truncates any existing file, so it always holds just the latest
            // member list; with no usable members it becomes [].
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(new File(root, "whitelist.json")), StandardCharsets.UTF_8)) {
                GSON.toJson(entries, w);
            } catch (IOException e) {
                FNovaMod.LOGGER.error("[FNovaMod] scrittura whitelist fallita", e);
                // Returning here means the reload is never queued, so the server keeps the
                // whitelist it had loaded before.
                return;
            }
            FNovaMod.LOGGER.info("[FNovaMod] whitelist " + worldId + ": " + entries.size() + " giocatori");
            // Hands the reload to the server's task queue, so the server's player list is touched
            // only on the server's own thread.
            server.func_152344_a(() -> {
                PlayerList players = server.func_184103_al();
                players.func_72371_a(true);
                try {
                    players.func_152599_k().func_152679_g();
                } catch (IOException e) {
                    FNovaMod.LOGGER.warn("[FNovaMod] reload whitelist fallito: " + e);
                }
            });
        }, err -> FNovaMod.LOGGER.warn("[FNovaMod] whitelist non aggiornata: " + err));
    }

    /** UUID che Minecraft assegna a un giocatore offline con quel nome. */
    private static UUID offlineUuid(String name) {
        // nameUUIDFromBytes gives a type 3 (MD5) UUID of these bytes. The case of the name
        // matters, so "Steve" and "steve" give different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
