/*
 * Registers a TunnelClient with the test relay twice, first with a wrong token and then with the
 * shared service token. It checks that the relay refuses the first and assigns a localhost address
 * to the second.
 */
package it.welvovan.fnovamod.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.welvovan.fnovamod.ClientTest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Senza sessione non c'e' ticket: il relay accetta solo il token condiviso giusto. */
public class TunnelClientTest extends ClientTest {

    @Test
    public void relayRejectsAWrongTokenAndAssignsWithTheRightOne() throws Exception {
        inProcessGame("host");

        assertEquals("relay rejected: ticket o token non valido", register("sbagliato"));
        assertTrue(register(SERVICE_TOKEN).matches("assigned localhost:\\d+"));
    }

    private String register(String token) throws Exception {
        // Whichever callback fires first completes the future, with either the assigned address or
        // the error message, so register reports both outcomes as a string.
        CompletableFuture<String> result = new CompletableFuture<>();
        TunnelClient tc = new TunnelClient("127.0.0.1", services.relayPort(), token, "w1", "host", 1,
                new TunnelClient.Callback() {
                    @Override public void onAssigned(String address, int externalPort) { result.complete("assigned " + address); }
                    @Override public void onError(Throwable err) { result.complete(err.getMessage()); }
                    @Override public void onClosed() { }
                });
        tc.start();
        try {
            return result.get(20, TimeUnit.SECONDS);
        } finally {
            // stop runs in finally, so the client is shut down even when the wait times out.
            tc.stop();
        }
    }
}
