/*
 * Lists the player's cloud worlds and routes to the screens for creating, adding, importing,
 * account settings and each world's details. Each time the screen is set up it reloads the list:
 * fetchWorlds waits while a previous sync still runs, then asks ApiClient for the worlds, and the
 * result sets the state field and rebuilds the buttons. The render method reads the same state and
 * gives a running sync priority over the loading, error and empty messages. Logout stops the
 * tunnel, the auto-sync timer and the notification poller before clearing the session.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.api.ApiClient;
import it.welvovan.fnovamod.api.NotificationPoller;
import it.welvovan.fnovamod.api.World;
import it.welvovan.fnovamod.auth.SessionStore;
import it.welvovan.fnovamod.sync.AutoSyncTimer;
import it.welvovan.fnovamod.sync.PlayState;
import it.welvovan.fnovamod.tunnel.TunnelClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;

/**
 * Hub principale con elenco dei mondi cloud.
 * <p>
 * La lista viene ricaricata ogni volta che la schermata viene aperta.
 */
public class GuiWorldList extends GuiScreen {

    private static final int BTN_BACK = 0;
    private static final int BTN_RELOAD = 1;
    private static final int BTN_IMPORT = 2;
    private static final int BTN_LOGOUT = 3;
    private static final int BTN_ADD = 4;
    private static final int BTN_CREATE = 5;
    private static final int BTN_SETTINGS = 6;
    /**
     * World rows use ids from 100 upward, row i getting 100 + i, so they never collide with the
     * fixed ids 0 to 6.
     */
    private static final int BTN_WORLD_BASE = 100;

    /**
     * LOADING until a fetch answers, then READY with the list or ERROR with errorMessage set.
     */
    private enum UiState { LOADING, READY, ERROR }

    private final GuiScreen parent;
    private UiState state = UiState.LOADING;
    /**
     * Starts empty so size checks and rendering work before the first fetch returns.
     */
    private List<World> worlds = Collections.emptyList();
    private String errorMessage = null;

    /**
     * With no parent, Back opens a new main menu instead.
     */
    public GuiWorldList() { this(null); }
    public GuiWorldList(GuiScreen parent) { this.parent = parent; }

    @Override
    public void func_73866_w_() {
        // Buttons are built before fetching so the fixed buttons work while the list loads.
        rebuildButtons();
        // Sempre refresh fresco quando l'utente apre il Worlds Hub.
        fetchWorlds();
    }

    private void fetchWorlds() {
        // Se c'e' una sincronizzazione precedente in corso, non caricare
        // ancora la lista: ricontrolla ogni 800ms finche'
        // PlayState.isSyncing=false, poi rilancia fetchWorlds.
        if (PlayState.isSyncing()) {
            // The state is forced to LOADING with no error, so stale world rows are removed while
            // waiting.
            state = UiState.LOADING;
            errorMessage = null;
            rebuildButtons();
            new Thread(() -> {
                // An interrupted sleep is ignored, so the retry is simply scheduled sooner.
                try { Thread.sleep(800); } catch (InterruptedException ignored) {}
                Minecraft.func_71410_x().func_152344_a(this::fetchWorlds);
            }, "FNovaMod-SyncWait").start();
            return;
        }
        // Unlike the waiting branch, buttons are not rebuilt here; the old rows stay until a
        // callback replaces them.
        state = UiState.LOADING;
        errorMessage = null;
        // Each callback sets the state and rebuilds the buttons, which adds or removes the world
        // rows.
        ApiClient.listWorldsAsync(
                result -> {
                    worlds = result;
                    state = UiState.READY;
                    rebuildButtons();
                },
                err -> {
                    errorMessage = err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName();
                    state = UiState.ERROR;
                    rebuildButtons();
                }
        );
    }

    private void rebuildButtons() {
        this.field_146292_n.clear();
        int btnW = 300;
        int btnH = 20;
        int x = this.field_146294_l / 2 - btnW / 2;
        int y = 70;

        if (state == UiState.READY) {
            // At most eight worlds get a button, stacked 24 px apart from y=70; later entries are
            // not shown.
            int maxRows = Math.min(worlds.size(), 8);
            for (int i = 0; i < maxRows; i++) {
                World w = worlds.get(i);
                this.field_146292_n.add(new GuiButton(BTN_WORLD_BASE + i, x, y + i * 24, btnW, btnH, w.displayLine()));
            }
        }

        // The fixed buttons form four rows 24 px apart, the last 30 px above the screen bottom.
        int bottomY = this.field_146295_m - 30;
        int topRowY = bottomY - 72;   // CREA + ADD sopra, sulla stessa riga
        int midRowY = bottomY - 48;   // import locale (tutta larghezza)
        int midRowY2 = bottomY - 24;  // settings + logout sulla stessa riga
        this.field_146292_n.add(new GuiButton(BTN_CREATE, this.field_146294_l / 2 - 154, topRowY, 150, 20, "Crea mondo nuovo"));
        this.field_146292_n.add(new GuiButton(BTN_ADD, this.field_146294_l / 2 + 4, topRowY, 150, 20, "Aggiungi (codice/URL)"));
        this.field_146292_n.add(new GuiButton(BTN_IMPORT, this.field_146294_l / 2 - 154, midRowY, 308, 20, "Importa dal singleplayer"));
        // Settings: cambia MC username.
        this.field_146292_n.add(new GuiButton(BTN_SETTINGS, this.field_146294_l / 2 - 154, midRowY2, 200, 20, "Cambia MC username"));
        this.field_146292_n.add(new GuiButton(BTN_LOGOUT, this.field_146294_l / 2 + 50, midRowY2, 104, 20, "Logout"));
        this.field_146292_n.add(new GuiButton(BTN_BACK, this.field_146294_l / 2 - 154, bottomY, 150, 20, "Indietro"));
        this.field_146292_n.add(new GuiButton(BTN_RELOAD, this.field_146294_l / 2 + 4, bottomY, 150, 20, "Ricarica"));
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        if (button.field_146127_k == BTN_BACK) {
            this.field_146297_k.func_147108_a(parent != null ? parent : new GuiMainMenu());
        } else if (button.field_146127_k == BTN_RELOAD) {
            fetchWorlds();
        } else if (button.field_146127_k == BTN_IMPORT) {
            this.field_146297_k.func_147108_a(new GuiSaveSelector(this));
        } else if (button.field_146127_k == BTN_ADD) {
            this.field_146297_k.func_147108_a(new GuiAddWorld(this));
        } else if (button.field_146127_k == BTN_CREATE) {
            this.field_146297_k.func_147108_a(new GuiCreateWorld(this));
        } else if (button.field_146127_k == BTN_SETTINGS) {
            this.field_146297_k.func_147108_a(new GuiSetupMcUsername(this));
        } else if (button.field_146127_k == BTN_LOGOUT) {
            // Spegni TunnelClient attivo prima di cancellare la sessione.
            TunnelClient active = TunnelClient.getActive();
            if (active != null) active.stop();
            // Spegni anche AutoSyncTimer + NotificationPoller.
            AutoSyncTimer.stop();
            NotificationPoller.stop();
            // The session is cleared only after the background services stop, then the login
            // screen opens with the same parent.
            SessionStore.get().clear();
            this.field_146297_k.func_147108_a(new GuiLogin(parent));
        } else if (button.field_146127_k >= BTN_WORLD_BASE && button.field_146127_k < BTN_WORLD_BASE + worlds.size()) {
            World w = worlds.get(button.field_146127_k - BTN_WORLD_BASE);
            this.field_146297_k.func_147108_a(new GuiWorldDetail(this, w));
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        WelvovanStyle.drawBackground(this);
        SessionStore s = SessionStore.get();
        String userLine = s.globalName != null
                ? "Connesso come " + s.globalName
                : "Mondi condivisi nel cloud";
        WelvovanStyle.drawHeader(this, field_146289_q, "WELVOVAN WORLDS", userLine);

        // A running sync outranks every other message, matching fetchWorlds, which keeps the state
        // LOADING meanwhile.
        if (PlayState.isSyncing()) {
            this.func_73732_a(this.field_146289_q,
                    "Sincronizzazione precedente in corso...",
                    this.field_146294_l / 2, 100, 0xFFAA55);
            this.func_73732_a(this.field_146289_q,
                    PlayState.getSyncMessage(),
                    this.field_146294_l / 2, 116, 0xFFFFFF);
            this.func_73732_a(this.field_146289_q,
                    "(NON chiudere Minecraft fino a 'Sincronizzato')",
                    this.field_146294_l / 2, 134, 0xAAAAAA);
        } else if (state == UiState.LOADING) {
            this.func_73732_a(this.field_146289_q,
                    "Carico i mondi...",
                    this.field_146294_l / 2, 100, 0xFFFF55);
        } else if (state == UiState.ERROR) {
            this.func_73732_a(this.field_146289_q,
                    "Errore connessione API:",
                    this.field_146294_l / 2, 90, 0xFF5555);
            String msg = errorMessage != null ? errorMessage : "(sconosciuto)";
            // The same 80-character cut as the detail screen: the first 77 characters plus "...".
            if (msg.length() > 80) msg = msg.substring(0, 77) + "...";
            this.func_73732_a(this.field_146289_q, msg, this.field_146294_l / 2, 105, 0xFFAAAA);
            this.func_73732_a(this.field_146289_q,
                    "Verifica config/fnovamod.json (token)",
                    this.field_146294_l / 2, 125, 0xAAAAAA);
        } else if (worlds.isEmpty()) {
            // Reached only in READY with an empty list, since the branches above cover a running
            // sync, LOADING and ERROR.
            this.func_73732_a(this.field_146289_q,
                    "Nessun mondo ancora.",
                    this.field_146294_l / 2, 100, 0xAAAAAA);
            this.func_73732_a(this.field_146289_q,
                    "Creane uno con POST /worlds (per ora).",
                    this.field_146294_l / 2, 115, 0x808080);
        }

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
