/*
 * End-to-end checks of playing, hosting, joining and syncing a shared world through the mod's
 * screens, with setup and checks done by direct calls to the service. The tests cover a first play
 * that publishes the relay address, whitelist and mod manifest and uploads the save on leave. They
 * also cover a play that downloads and unpacks an existing save, a join through the relay to the
 * host's LAN server, an autosave that keeps the lock, the mod-mismatch dialog, and a lock held by
 * someone else. addMember turns auto_approve on, so a single request is enough to make a member.
 */
package it.welvovan.fnovamod.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import it.welvovan.fnovamod.Client;
import it.welvovan.fnovamod.ClientTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Gioca, ospita, unisciti e sincronizza, dalle schermate della mod. */
public class PlayTest extends ClientTest {

    @Test
    public void playNewWorldThenLeaveUploadsAndReleases() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        // steve is player2's Minecraft name, so the whitelist must list steve and not player2.
        String member = addMember(owner, "player2", "steve");
        Client c = loggedIn("player1", "");
        c.send("click 100", "click Crea + Gioca");
        // Once in game, the HUD status line starting with SV: is on screen.
        assertTrue(c.screenUntil("=== in game").contains("\"SV: "));
        // The capture group returns the relay address, which is later compared with what a member
        // sees.
        String address = c.expect("tunnel ready: (\\S+)");
        // The whitelist has two players: the owner and the one member.
        c.expect("whitelist w1: 2 giocatori");
        JsonObject seen = world(member, "w1");
        assertEquals("player1", seen.get("host").getAsString());
        assertEquals(address, seen.get("address").getAsString());
        String whitelist = read(new File(c.gameDir, "whitelist.json"));
        assertTrue(whitelist, whitelist.contains("\"name\":\"player1\"") && whitelist.contains("\"name\":\"steve\""));
        // Playing stores the host's mod manifest on the service, and it lists this mod.
        assertTrue(new String(http(owner, "GET", "/worlds/w1/manifest", (String) null).body, StandardCharsets.UTF_8)
                .contains("\"modid\":\"fnovamod\""));

        // Leaving and then quitting runs the final sync. After it, the lock is released,
        // last_synced_by names the host, and the uploaded zip holds level.dat.
        c.send("leave", "quit");
        c.waitForExit();
        c.expect("auto-sync OK");
        JsonObject after = world(owner, "w1");
        assertFalse(after.get("locked").getAsBoolean());
        assertEquals("player1", after.get("last_synced_by").getAsString());
        assertTrue(unzip(http(owner, "GET", "/worlds/w1/download", (String) null).body).containsKey("level.dat"));
    }

    @Test
    public void playExistingWorldDownloadsAndExtracts() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        // Seeds the service with a two-file save, so Gioca downloads and unpacks it under
        // saves/w1.
        http(owner, "POST", "/worlds/w1/upload", zip("level.dat", "livello", "region/r.0.0.mca", "regione"), "application/zip");
        Client c = loggedIn("player1", "");
        c.send("click 100", "click Gioca");
        c.screenUntil("=== in game");
        assertEquals("livello", read(new File(c.gameDir, "saves/w1/level.dat")));
        assertEquals("regione", read(new File(c.gameDir, "saves/w1/region/r.0.0.mca")));
    }

    @Test
    public void joinCrossesTheRelayToTheHostsLanAndItsWhitelist() throws Exception {
        String owner = token("player2");
        createWorld(owner, "w1");
        // player1 gets no Minecraft name here, so the whitelist uses the session name player1.
        addMember(owner, "player1", null);
        Client c = loggedIn("player1", "");
        Client host = loggedIn("player2", "");
        host.send("click 100", "click Crea + Gioca");
        String address = host.expect("tunnel ready: (\\S+)");
        host.expect("whitelist w1: 2 giocatori");

        // Ricarica refreshes the list, so w1 now shows player2 as the one playing.
        c.send("click Ricarica");
        c.screenUntil("] w1 [player2 sta giocando] @");
        c.send("click 100", "click Unisciti");
        // mondo nuovo: la copia locale non c'e' (404) e ci si connette lo stesso
        c.expect("pre-cache fallito, mi connetto lo stesso: java.io.IOException: download HTTP 404");
        c.screenUntil("\"Welcome to w1, player1!\"");

        // Connects straight to the relay address with a name outside the whitelist. The refusal
        // comes from the host's LAN server, so the relay carries connections through to its
        // whitelist check.
        try (Socket s = new Socket(address.split(":")[0], Integer.parseInt(address.split(":")[1]))) {
            s.getOutputStream().write("intruso\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("You are not white-listed on this server!",
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        }
    }

    @Test
    public void autosavePushesWithoutReleasingTheLock() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        // The extra config fragment sets a one-minute autosave.
        Client c = loggedIn("player1", ",\"autosaveMinutes\":1");
        c.send("click 100", "click Crea + Gioca");
        c.screenUntil("=== in game");
        // A file is changed in game, so the autosave has new content to upload.
        Files.write(new File(c.gameDir, "saves/w1/data.txt").toPath(), "cambiato".getBytes(StandardCharsets.UTF_8));
        c.expect("autosave OK: w1");
        assertEquals("cambiato", unzip(http(owner, "GET", "/worlds/w1/download", (String) null).body).get("data.txt"));
        // The world is still locked: autosave pushes the save but keeps the host's lock.
        assertTrue(world(owner, "w1").get("locked").getAsBoolean());
    }

    @Test
    public void modMismatchListsTheHostsModsAndLetsYouChoose() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        // The stored manifest lists jei, which is missing here, and fnovamod, which must not show
        // up in the dialog.
        http(owner, "POST", "/worlds/w1/manifest",
                "{\"mods\":[{\"modid\":\"jei\",\"version\":\"3.14.7\"},{\"modid\":\"fnovamod\",\"version\":\"0.0.1-alpha\"}]}");
        Client c = loggedIn("player1", "");
        c.send("click 100", "click Crea + Gioca");
        String dialog = c.screenUntil("GuiModMismatch");
        assertTrue(dialog, dialog.contains("\"  jei  3.14.7\""));
        assertFalse(dialog, dialog.contains("fnovamod"));
        // Annulla goes back to the world detail, and Continua comunque then plays despite the
        // mismatch.
        c.send("click Annulla");
        c.screenUntil("GuiWorldDetail");
        c.send("click Crea + Gioca", "click Continua comunque");
        c.screenUntil("=== in game");
    }

    @Test
    public void aLockHeldByAnotherPlayerStopsPlay() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        String other = addMember(owner, "player2", "player2");
        Client c = loggedIn("player1", "");
        c.send("click 100");
        c.screenUntil("] Crea + Gioca @");
        // player2 takes the lock on the service after the detail screen is already open, so the
        // screen still offers Crea + Gioca and the refusal comes from the play attempt.
        assertEquals(200, http(other, "POST", "/lock/w1/acquire", "{\"user\":\"player2\"}").code);
        c.send("click Crea + Gioca");
        c.screenUntil("Errore: Il mondo e' in uso da un altro giocatore");
        // After a reload, w1 shows player2 playing, and its detail offers Unisciti instead.
        c.send("click Indietro", "click Ricarica");
        c.screenUntil("] w1 [player2 sta giocando] @");
        c.send("click 100");
        c.screenUntil("] Unisciti @");
    }

    /** Membro di w1, col nome Minecraft se dato; restituisce il suo token. */
    private String addMember(String owner, String user, String mcName) throws IOException {
        // mc_username is set only when one is given. auto_approve is turned on on every call, so
        // the one request below makes the user a member at once.
        String t = token(user);
        if (mcName != null) http(t, "POST", "/auth/mc_username", "{\"mc_username\":\"" + mcName + "\"}");
        http(owner, "POST", "/worlds/w1/settings", "{\"auto_approve\":true}");
        http(t, "POST", "/worlds/w1/request", (String) null);
        return t;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
