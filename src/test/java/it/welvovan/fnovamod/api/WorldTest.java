/*
 * Checks the three forms of World.displayLine, and that a lock takes precedence over sync info.
 */
package it.welvovan.fnovamod.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** displayLine: in uso, nuovo, sincronizzato. */
public class WorldTest {

    @Test
    public void displayLineShowsLockThenNewThenSyncInfo() {
        World w = new World();
        w.id = "w1";
        w.name = "Mondo";
        assertEquals("Mondo [nuovo]", w.displayLine());

        w.has_data = true;
        // 3 * 1024 * 1024 bytes shows as "3MB", and last_synced_at, in seconds, set 120 s back
        // shows as "2m fa".
        w.size = 3 * 1024 * 1024;
        w.last_synced_by = "player1";
        w.last_synced_at = System.currentTimeMillis() / 1000.0 - 120;
        assertEquals("Mondo [3MB - player1 2m fa]", w.displayLine());

        w.locked = true;
        w.host = "player2";
        assertEquals("Mondo [player2 sta giocando]", w.displayLine());
    }
}
