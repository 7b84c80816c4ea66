/*
 * Checks the toast rules by calling NotificationPoller's private static tick directly, swapping
 * the session token between a world owner and a requester to poll as each of them.
 */
package it.welvovan.fnovamod.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.welvovan.fnovamod.ClientTest;
import it.welvovan.fnovamod.auth.SessionStore;

import java.lang.reflect.Method;

import org.junit.Test;

/** Le regole dei toast: una richiesta nuova fa un toast, ogni decisione uno solo. */
public class NotificationPollerTest extends ClientTest {

    @Test
    public void newRequestsAndDecisionsAreToastedOnce() throws Exception {
        inProcessGame("player1");
        String owner = token("player1");
        String requester = token("player2");
        String requesterId = http(requester, "GET", "/auth/me", (String) null).json().get("id").getAsString();
        createWorld(owner, "w1");
        createWorld(owner, "w2");
        http(requester, "POST", "/worlds/w1/request", (String) null);
        http(requester, "POST", "/worlds/w2/request", (String) null);

        // Polling as the owner: two new requests give a single toast and pendingTotal 2, and a
        // second tick with nothing new gives none.
        SessionStore.get().jwt = owner;
        tick();
        assertEquals("Nuova richiesta di accesso a un mondo!", NotificationPoller.pollAndConsumeToast().message);
        assertNull(NotificationPoller.pollAndConsumeToast());
        assertEquals(2, NotificationPoller.pendingTotal);
        tick();
        assertNull(NotificationPoller.pollAndConsumeToast());

        // As the requester, each decision gives its own toast, w1's approval before w2's
        // rejection, and neither repeats on the next tick.
        http(owner, "POST", "/worlds/w1/requests/" + requesterId + "/approve", (String) null);
        http(owner, "POST", "/worlds/w2/requests/" + requesterId + "/reject", (String) null);
        SessionStore.get().jwt = requester;
        tick();
        assertEquals("\u2713 Richiesta APPROVATA per w1", NotificationPoller.pollAndConsumeToast().message);
        assertEquals("\u2717 Richiesta RIFIUTATA per w2", NotificationPoller.pollAndConsumeToast().message);
        tick();
        assertNull(NotificationPoller.pollAndConsumeToast());
    }

    private static void tick() throws Exception {
        Method tick = NotificationPoller.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        // The receiver is null because tick is static.
        tick.invoke(null);
    }
}
