package it.welvovan.fnovamod;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** L'avvio: l'host stand-in carica FNovaMod, il menu principale ha il bottone della mod. */
public class StartTest extends ClientTest {

    @Test
    public void mainMenuButtonOpensLoginWhenLoggedOut() throws Exception {
        Client c = client("player1", "");
        String menu = c.screenUntil("GuiMainMenu");
        // Fresh services have no pending requests, so the label has no " (n)" count.
        assertTrue(menu, menu.contains("] Welvovan Worlds @"));
        c.send("click Welvovan Worlds");
        String login = c.screenUntil("GuiLogin");
        assertTrue(login, login.contains("\"WELVOVAN WORLDS\"") && login.contains("] Accedi con Discord"));
    }
}
