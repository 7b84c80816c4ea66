/*
 * End-to-end tests of the mod's screens. Each runs through separate-process clients from
 * ClientTest, while the test plays the browser and the other players over HTTP. Screens are
 * checked by polling frames until the expected text appears, and server state is checked through
 * the API.
 */
package it.welvovan.fnovamod.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.welvovan.fnovamod.Client;
import it.welvovan.fnovamod.ClientTest;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** Login, nome Minecraft e hub dei mondi, dalle schermate della mod. */
public class HubTest extends ClientTest {

    @Test
    public void loginSavesTheSessionAndSurvivesARestart() throws Exception {
        Client c = client("player1", "");
        signIn(c);
        c.screenUntil("GuiSetupMcUsername");
        assertTrue(new File(c.gameDir, "config/fnovamod-session.json").exists());
        // Closing and restarting on the same gameDir keeps the session file, so the menu button
        // skips the login and opens the hub.
        c.close();

        Client again = client("player1", "");
        again.send("click Welvovan Worlds");
        again.screenUntil("Connesso come player1");
    }

    @Test
    public void leavingTheLoginStopsWaitingForTheBrowser() throws Exception {
        Client c = client("player1", "");
        c.send("click Welvovan Worlds", "click Accedi con Discord");
        int port = Integer.parseInt(c.expect("listener su localhost:(\\d+)"));
        // Once the client is back at the menu, connecting to the listener port must be refused; a
        // successful connect fails the test.
        c.send("click Indietro");
        c.screenUntil("GuiMainMenu");
        try {
            new Socket("127.0.0.1", port).close();
            fail("il login aspetta ancora il browser sulla porta " + port);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void minecraftNameIsRequiredThenStored() throws Exception {
        Client c = client("player1", "");
        signIn(c);
        c.screenUntil("GuiSetupMcUsername");
        // Seven key 14 presses followed by key 28 must be rejected under the 3-16 character rule
        // before a valid name is typed.
        c.send("key 14", "key 14", "key 14", "key 14", "key 14", "key 14", "key 14", "key 28");
        c.screenUntil("Nome non valido (3-16 caratteri).");
        c.send("type steve", "click Conferma");
        c.screenUntil("GuiWorldList");
        assertEquals("steve", http(token("player1"), "GET", "/auth/me", (String) null).json().get("mc_username").getAsString());
    }

    @Test
    public void listReloadsAndShowsTheApiError() throws Exception {
        String t = token("player1");
        createWorld(t, "w1");
        Client c = loggedIn("player1", "");
        c.screenUntil("] w1 [nuovo]");
        createWorld(t, "w2");
        c.send("click Ricarica");
        c.screenUntil("] w2 [nuovo]");
        // With the services stopped, a reload must show the connection error on screen.
        services.stop();
        c.send("click Ricarica");
        c.screenUntil("Errore connessione API:");
    }

    @Test
    public void createNeedsAnIdAndAFreeOne() throws Exception {
        Client c = loggedIn("player1", "");
        // Pressing Crea with an empty id hits the empty-id check in GuiCreateWorld.create.
        c.send("click Crea mondo nuovo", "click Crea");
        c.screenUntil("ID non valido (solo a-z 0-9 - _).");
        // The two clickat y values are 35 apart, the same gap as between nameInput and idInput in
        // GuiCreateWorld.
        c.send("clickat 120 155", "type Mondo Uno", "clickat 120 190", "type w1", "click Crea");
        c.screenUntil("] Mondo Uno [nuovo]");
        // Reusing w1 makes registerWorld report a taken id.
        c.send("click Crea mondo nuovo", "clickat 120 190", "type w1", "click Crea");
        c.screenUntil("ID gia' usato. Scegli un nome diverso.");
    }

    @Test
    public void importUploadsTheSaveAndMovesTheOriginal() throws Exception {
        Client c = loggedIn("player1", "");
        write(new File(c.gameDir, "saves/Mio Mondo/level.dat"), "livello");
        write(new File(c.gameDir, "saves/Mio Mondo/region/r.0.0.mca"), "regione");
        c.send("click Importa dal singleplayer");
        // The 14 B is the two files' 7 + 7 bytes, "livello" plus "regione".
        c.screenUntil("] Mio Mondo  [14 B]");
        c.send("click Mio Mondo", "click Conferma");
        c.screenUntil("] Mio Mondo [");
        assertFalse(new File(c.gameDir, "saves/Mio Mondo").exists());
        // The original save must be moved into saves/.fnovamod-imported under a name starting with
        // the save name and then its id.
        assertTrue(new File(c.gameDir, "saves/.fnovamod-imported").list()[0].startsWith("Mio Mondo-miomondo-"));
        Map<String, String> files = new TreeMap<>();
        files.put("level.dat", "livello");
        files.put("region/r.0.0.mca", "regione");
        // The download must hold exactly the two files, under their paths relative to the save
        // folder.
        assertEquals(files, unzip(http(token("player1"), "GET", "/worlds/miomondo/download", (String) null).body));

        // Un id di un altro utente: l'upload viene rifiutato
        createWorld(token("player2"), "altrui");
        write(new File(c.gameDir, "saves/Altrui/level.dat"), "x");
        // The save Altrui is expected to map to the id altrui, which player2 already owns, so the
        // upload is refused.
        c.send("click Importa dal singleplayer", "click Altrui", "click Conferma");
        c.screenUntil("Errore: upload HTTP 403");
    }

    @Test
    public void onlyTheOwnerDeletes() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        // auto_approve lets player2's request make them a member without any action by the owner.
        http(owner, "POST", "/worlds/w1/settings", "{\"auto_approve\":true}");
        http(token("player2"), "POST", "/worlds/w1/request", (String) null);

        Client member = loggedIn("player2", "");
        member.send("click 100");
        // The member reaches the detail screen but sees no Elimina button.
        assertFalse(member.screenUntil("GuiWorldDetail").contains("Elimina"));

        Client c = loggedIn("player1", "");
        // The owner's delete empties the list.
        c.send("click 100", "click Elimina", "click Conferma elimina TUTTI");
        c.screenUntil("Nessun mondo ancora.");
    }

    @Test
    public void logoutForgetsTheSession() throws Exception {
        Client c = loggedIn("player1", "");
        c.send("click Logout");
        c.screenUntil("GuiLogin");
        // Logout must delete the session file from disk.
        assertFalse(new File(c.gameDir, "config/fnovamod-session.json").exists());
    }

    private static void write(File f, String text) throws IOException {
        // Creates any missing parent folders so nested save paths can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
