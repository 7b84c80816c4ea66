/*
 * Drives the mod's screens through a scripted Client and checks the membership flow: asking to
 * join by world code or by URL, approving, rejecting, kicking, changing a role and turning on
 * auto-approval. Setup and side checks go straight to the service over http with per-user tokens,
 * while the action under test is done by clicks. screenUntil returns the screen text that holds
 * the awaited string, so some tests check that same text. openMembers and addMember hold the setup
 * shared by the owner-side tests.
 */
package it.welvovan.fnovamod.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import it.welvovan.fnovamod.Client;
import it.welvovan.fnovamod.ClientTest;

import java.io.IOException;

import org.junit.Test;

/** Aggiungi un mondo, richieste e membri, dalle schermate della mod. */
public class MembersTest extends ClientTest {

    @Test
    public void addByCodeWaitsAndByUrlWithAutoApproveJoins() throws Exception {
        String owner = token("player1");
        createWorld(owner, "w1");
        createWorld(owner, "w2");
        http(owner, "POST", "/worlds/w2/settings", "{\"auto_approve\":true}");

        Client c = loggedIn("player2", "");
        // With the field left empty, Richiedi accesso gives a prompt instead of sending a request.
        c.send("click Aggiungi (codice/URL)", "click Richiedi accesso");
        c.screenUntil("Inserisci il codice del mondo o il suo URL.");
        // An unknown code reaches the service and comes back as HTTP 404.
        c.send("click Annulla", "click Aggiungi (codice/URL)", "type nessuno", "click Richiedi accesso");
        c.screenUntil("Errore: HTTP 404");
        c.send("click Annulla", "click Aggiungi (codice/URL)", "type w1", "click Richiedi accesso");
        // w1 has no auto_approve, so the request waits, and the owner's list holds exactly one
        // pending request.
        c.screenUntil("Richiesta inviata: in attesa di approvazione.");
        assertEquals(1, http(owner, "GET", "/worlds/w1/requests", (String) null).json().getAsJsonArray("requests").size());
        // A URL works as well as a bare code, and since w2 has auto_approve on, w2 joins the list
        // at once, marked as new.
        c.send("click Annulla", "click Aggiungi (codice/URL)", "type https://w2.worlds.example/", "click Richiedi accesso");
        c.screenUntil("] w2 [nuovo]");
    }

    @Test
    public void approveMakesAMember() throws Exception {
        createWorld(token("player1"), "w1");
        http(token("player2"), "POST", "/worlds/w1/request", (String) null);
        Client c = loggedIn("player1", "");
        // The owner gets a toast for the pending request; after Indietro, the menu button shows a
        // count of one.
        c.expect("toast: Nuova richiesta di accesso a un mondo!");
        c.send("click Indietro");
        c.screenUntil("] Welvovan Worlds (1) @");
        c.send("click Welvovan Worlds", "click 100");
        c.screenUntil("] Membri (1 richieste!) @");
        c.send("click 3");
        c.screenUntil("] Accetta @");
        c.send("click Accetta");
        c.screenUntil("\"player2 [Membro]\"");
    }

    @Test
    public void rejectDropsTheRequest() throws Exception {
        createWorld(token("player1"), "w1");
        http(token("player2"), "POST", "/worlds/w1/request", (String) null);
        Client c = openMembers("] Rifiuta @");
        c.send("click Rifiuta");
        // The text returned is the screen that shows an empty pending list, and player2 must not
        // appear anywhere in it.
        assertFalse(c.screenUntil("Richieste pending (0):").contains("player2"));
    }

    @Test
    public void ownerKicksAMember() throws Exception {
        addMember("player2");
        Client c = openMembers("] Espelli @");
        c.send("click Espelli");
        // After the kick the member list has one entry and player2 is gone from it.
        assertFalse(c.screenUntil("Membri (1):").contains("player2"));
    }

    @Test
    public void ownerChangesTheRole() throws Exception {
        addMember("player2");
        Client c = openMembers("] -> Admin @");
        // The role goes to Admin and back to Membro, and the label is checked after each click.
        c.send("click -> Admin");
        c.screenUntil("\"player2 [Admin]\"");
        c.send("click -> Membro");
        c.screenUntil("\"player2 [Membro]\"");
    }

    @Test
    public void autoApproveLetsTheNextRequestIn() throws Exception {
        createWorld(token("player1"), "w1");
        Client c = openMembers("] Auto: OFF @");
        c.send("click Auto: OFF");
        c.screenUntil("] Auto: ON @");
        String t = token("player3");
        // Once the owner has turned auto-approve on, a new user's request is approved at once and
        // w1 becomes visible to that user.
        assertEquals("approved", http(t, "POST", "/worlds/w1/request", (String) null).json().get("status").getAsString());
        assertNotNull(world(t, "w1"));
    }

    /** player1, owner di w1, sulla schermata membri di w1. */
    private Client openMembers(String shown) throws IOException {
        Client c = loggedIn("player1", "");
        c.send("click 100", "click 3");
        c.screenUntil(shown);
        return c;
    }

    /**
     * Makes user a member through the service's own calls. Approval needs the user's id, which is
     * read from /auth/me, and it must answer 200.
     */
    private void addMember(String user) throws IOException {
        String owner = token("player1");
        createWorld(owner, "w1");
        String t = token(user);
        http(t, "POST", "/worlds/w1/request", (String) null);
        String id = http(t, "GET", "/auth/me", (String) null).json().get("id").getAsString();
        assertEquals(200, http(owner, "POST", "/worlds/w1/requests/" + id + "/approve", (String) null).code);
    }
}
