/*
 * Shows one cloud world's details and turns the Play, Delete and member-management buttons into
 * actions. The flags deleteConfirm, deleting, preparingPlay, preparingMsg and errorMsg hold the
 * screen's progress. Every handler changes them and then calls rebuildButtons so labels and
 * enabled states follow, while the render method reads them to pick a single status line. Play
 * runs a background mod-manifest check and then either pre-caches the world and connects to the
 * host's address, or prepares the save through SyncEngine and launches it locally. Background
 * threads hand their results back through the client's scheduled-task queue before touching the
 * screen.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.ApiClient;
import it.welvovan.fnovamod.api.World;
import it.welvovan.fnovamod.manifest.ManifestUtil;
import it.welvovan.fnovamod.sync.PlayState;
import it.welvovan.fnovamod.sync.SyncEngine;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;

/**
 * Schermata dettaglio di un mondo cloud.
 * <p>
 * Mostra: stato (libero/in uso/nuovo), host, owner, tuo ruolo (member/admin/owner),
 * dimensione, indirizzo, ultimo sync. Bottoni: Play (join/new), Delete
 * (solo se tuoi permessi), Gestisci membri (se puoi gestire), Indietro.
 */
public class GuiWorldDetail extends GuiScreen {

    /**
     * Button ids; the action handler dispatches on these, so each must stay distinct.
     */
    private static final int BTN_BACK = 0;
    private static final int BTN_PLAY = 1;
    private static final int BTN_DELETE = 2;
    private static final int BTN_MEMBERS = 3;

    /**
     * Formats server timestamps, which the code treats as seconds since the epoch and converts to
     * milliseconds before formatting.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Screen returned to on Back and after a successful delete, and given to GuiConnecting as the
     * screen to go back to when joining.
     */
    private final GuiScreen parent;
    private final World world;

    /**
     * The first Delete click only sets this; a second click while it is true actually sends the
     * delete request.
     */
    private boolean deleteConfirm = false;
    private boolean deleting = false;
    /**
     * True from the start of a play or join flow until it fails or a mismatch dialog opens; while
     * true, Play, Back and Delete are disabled and preparingMsg is drawn instead of any error.
     */
    private boolean preparingPlay = false;
    /**
     * Progress text shown while preparingPlay is set; the sync callbacks overwrite it with each
     * phase's message.
     */
    private String preparingMsg = "";
    /**
     * Last failure text, where null means no error row; each new action clears it.
     */
    private String errorMsg = null;

    public GuiWorldDetail(GuiScreen parent, World world) {
        this.parent = parent;
        this.world = world;
    }

    @Override
    public void func_73866_w_() {
        // Buttons depend on both the screen size and the current flags, so they are rebuilt from
        // scratch rather than created once.
        rebuildButtons();
    }

    private void rebuildButtons() {
        // Clearing first lets this run again after each state change without duplicating buttons.
        this.field_146292_n.clear();
        int bottomY = this.field_146295_m - 30;
        int btnW = 100;
        int btnH = 20;

        // A running delete or play flow disables Play, Back and Delete; the Members button is
        // added without an enabled check.
        boolean busy = deleting || preparingPlay;

        String current = Minecraft.func_71410_x().func_110432_I() != null
                ? Minecraft.func_71410_x().func_110432_I().func_111285_a() : null;
        // The player counts as host only when the world is locked and its recorded host equals the
        // session username; with no session the name is null and never matches.
        boolean iAmHost = world.locked && world.host != null && world.host.equals(current);

        String playLabel;
        boolean playEnabled;
        // The label names the flow a click will start: resume a world this player hosts, join one
        // locked by someone else, create one with no cloud data, or play existing data.
        if (iAmHost) {
            playLabel = "Riprendi";
            playEnabled = !busy;
        } else if (world.locked) {
            playLabel = "Unisciti";
            playEnabled = !busy;
        } else if (!world.has_data) {
            playLabel = "Crea + Gioca";
            playEnabled = !busy;
        } else {
            playLabel = "Gioca";
            playEnabled = !busy;
        }
        // The three bottom buttons sit side by side: Play ends 54 px left of centre, Back is
        // centred, and Delete starts 54 px right of centre.
        GuiButton play = new GuiButton(BTN_PLAY, this.field_146294_l / 2 - btnW - 54, bottomY, btnW, btnH, playLabel);
        play.field_146124_l = playEnabled;
        this.field_146292_n.add(play);

        GuiButton back = new GuiButton(BTN_BACK, this.field_146294_l / 2 - btnW / 2, bottomY, btnW, btnH, "Indietro");
        back.field_146124_l = !busy;
        this.field_146292_n.add(back);

        // Delete appears only with the delete permission, and is enabled only when nobody else
        // holds the world: it is unlocked, or locked by this player.
        if (world.you_can_delete) {
            // The label switches to the confirmation wording once the first click has set
            // deleteConfirm.
            GuiButton del = new GuiButton(BTN_DELETE, this.field_146294_l / 2 + 54, bottomY, btnW, btnH,
                    deleteConfirm ? "Conferma elimina TUTTI" : "Elimina");
            del.field_146124_l = !busy && (!world.locked || iAmHost);
            this.field_146292_n.add(del);
        }

        // The members button gets its own row 24 px above the bottom row and spans 308 px.
        int topY = bottomY - 24;
        if (world.you_can_manage) {
            // A positive pending count replaces the label; for example 2 gives "Membri (2
            // richieste!)".
            String memLabel = world.pending_requests > 0
                    ? "Membri (" + world.pending_requests + " richieste!)"
                    : "Gestisci membri";
            this.field_146292_n.add(new GuiButton(BTN_MEMBERS, this.field_146294_l / 2 - 154, topY, 308, 20, memLabel));
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        if (button.field_146127_k == BTN_BACK) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == BTN_PLAY) {
            String current = Minecraft.func_71410_x().func_110432_I() != null
                    ? Minecraft.func_71410_x().func_110432_I().func_111285_a() : null;
            // Computed the same way as in rebuildButtons, so the flow matches the label the player
            // saw: a world locked by someone else is joined, anything else is played locally.
            boolean iAmHost = world.locked && world.host != null && world.host.equals(current);
            if (world.locked && !iAmHost) {
                startJoin();
            } else {
                startPlay();
            }
        } else if (button.field_146127_k == BTN_MEMBERS) {
            this.field_146297_k.func_147108_a(new GuiWorldMembers(this, world));
        } else if (button.field_146127_k == BTN_DELETE) {
            // Two-step confirmation: the first click only arms deleteConfirm and relabels the
            // button.
            if (!deleteConfirm) {
                deleteConfirm = true;
                rebuildButtons();
                return;
            }
            deleting = true;
            errorMsg = null;
            // Rebuilding with deleting set disables the action buttons, so no second delete or
            // play can start while the request runs.
            rebuildButtons();
            ApiClient.deleteWorldAsync(
                    world.id,
                    () -> {
                        FNovaMod.LOGGER.info("[FNovaMod] deleted world: " + world.id);
                        // On success the screen is left, so the flags are not reset here.
                        field_146297_k.func_147108_a(parent);
                    },
                    err -> {
                        // On failure both flags are cleared, so the next delete needs a fresh
                        // two-click confirmation.
                        deleting = false;
                        deleteConfirm = false;
                        // Exceptions without a message fall back to their class's simple name, so
                        // the error row is never blank.
                        errorMsg = err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName();
                        rebuildButtons();
                    }
            );
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, field_146289_q,
                world.name != null ? world.name : world.id,
                "id: " + world.id);

        // The corner tag uses the same precedence as the play flow: locked wins over having data,
        // and no data means a new world.
        if (world.locked) {
            WelvovanStyle.drawTag(field_146289_q, field_146294_l - 80, 8,
                    "IN USO", WelvovanStyle.INK, WelvovanStyle.PLASMA);
        } else if (world.has_data) {
            WelvovanStyle.drawTag(field_146289_q, field_146294_l - 80, 8,
                    "LIBERO", 0xFF000000, WelvovanStyle.LASER);
        } else {
            WelvovanStyle.drawTag(field_146289_q, field_146294_l - 80, 8,
                    "NUOVO", WelvovanStyle.INK, WelvovanStyle.CYAN);
        }

        int x = this.field_146294_l / 2 - 140;
        int y = 70;
        int rowH = 14;
        drawRow(x, y,    "Owner",        world.owner != null ? world.owner : "(nessuno)");
        y += rowH;
        drawRow(x, y,    "MC Version",   world.minecraft_version != null ? world.minecraft_version : "?");
        y += rowH;
        drawRow(x, y,    "Mod Loader",   world.mod_loader != null ? world.mod_loader : "?");
        y += rowH;
        drawRow(x, y,    "Dimensione",   world.has_data ? humanSize(world.size) : "(nessun dato cloud)");
        y += rowH;
        // created_at is a number of seconds, possibly fractional; for example 1.5 becomes 1500 ms
        // before formatting.
        drawRow(x, y,    "Creato il",    world.created_at != null
                ? DATE_FMT.format(new Date((long) (world.created_at.doubleValue() * 1000.0)))
                : "?");
        y += rowH;
        drawRow(x, y,    "Tuo ruolo",    localizeRole(world.your_role));
        y += rowH;
        drawRow(x, y,    "Codice",       world.id);
        y += rowH;
        // The subdomain is preferred over the join URL for display; when neither is set the row
        // says the address is unassigned.
        String pretty = world.subdomain != null ? world.subdomain : world.join_url;
        drawRow(x, y,    "Add Server",   pretty != null ? pretty : "(non assegnato)");
        y += rowH;
        drawRow(x, y,    "Ultimo sync",  formatLastSync());
        y += rowH;
        drawRow(x, y,    "Ultimo host",  world.last_synced_by != null ? world.last_synced_by : "(nessuno)");
        y += rowH;

        if (world.locked) {
            y += 8;
            this.func_73732_a(this.field_146289_q,
                    "In uso da: " + (world.host != null ? world.host : "??"),
                    this.field_146294_l / 2, y, 0xFFAA55);
        }

        // Only one status line is drawn, in this order: deleting, preparing, error, then the
        // delete warning; an old error therefore stays hidden while a new flow runs.
        if (deleting) {
            this.func_73732_a(this.field_146289_q, "Eliminazione in corso...",
                    this.field_146294_l / 2, this.field_146295_m - 50, 0xFFFF55);
        } else if (preparingPlay) {
            this.func_73732_a(this.field_146289_q, preparingMsg,
                    this.field_146294_l / 2, this.field_146295_m - 50, 0xFFFF55);
        } else if (errorMsg != null) {
            // Long messages are cut to their first 77 characters plus "...", so at most 80
            // characters reach the screen.
            String m = errorMsg.length() > 80 ? errorMsg.substring(0, 77) + "..." : errorMsg;
            this.func_73732_a(this.field_146289_q, "Errore: " + m,
                    this.field_146294_l / 2, this.field_146295_m - 50, 0xFF5555);
        } else if (deleteConfirm) {
            // The warning shows only after the first Delete click has armed confirmation, and it
            // takes two lines above the usual status row.
            this.func_73732_a(this.field_146289_q,
                    "ATTENZIONE: questo elimina il mondo cloud per TUTTI i membri.",
                    this.field_146294_l / 2, this.field_146295_m - 62, WelvovanStyle.ERROR);
            this.func_73732_a(this.field_146289_q,
                    "Le copie locali di ognuno restano in saves/" + world.id + "/",
                    this.field_146294_l / 2, this.field_146295_m - 50, WelvovanStyle.WARN);
        }

        // The superclass draws the buttons last, on top of the background and text.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Flusso JOIN (mondo in mano all'host remoto):
     * 1. Manifest check (in caso di mismatch mostra GuiModMismatch)
     * 2. Pre-cache del mondo in locale, poi connessione all'indirizzo dell'host.
     */
    private void startJoin() {
        // With no published address there is nowhere to connect, so the flow stops before starting
        // the manifest check.
        if (world.address == null || world.address.isEmpty()) {
            errorMsg = "Host non ha (ancora) un indirizzo pubblicato. Riprova tra qualche secondo o usa 'Ricarica'.";
            rebuildButtons();
            return;
        }

        preparingPlay = true;
        preparingMsg = "Verifico compatibilita' mod...";
        errorMsg = null;
        rebuildButtons();

        // The manifest fetch runs off the client thread; each outcome is passed back through the
        // scheduled-task queue before screen state changes.
        new Thread(() -> {
            try {
                ManifestUtil.ManifestResp m = ManifestUtil.fetchManifest(world.id);
                // A null or empty manifest skips the comparison and goes straight to the join.
                if (m != null && m.mods != null && !m.mods.isEmpty()) {
                    List<ManifestUtil.ModEntry> diff = ManifestUtil.diff(m.mods);
                    if (!diff.isEmpty()) {
                        // On a mismatch the busy state is cleared and GuiModMismatch opens, with
                        // actuallyStartJoin as the action to run if the player continues anyway.
                        Minecraft.func_71410_x().func_152344_a(() -> {
                            preparingPlay = false;
                            rebuildButtons();
                            Minecraft.func_71410_x().func_147108_a(
                                    new GuiModMismatch(this, diff, this::actuallyStartJoin));
                        });
                        return;
                    }
                }
            } catch (Exception e) {
                // Any failure during the check is logged and handled as no mismatch, so the join
                // still goes ahead.
                FNovaMod.LOGGER.warn("[FNovaMod] manifest check (join) skipped: " + e);
            }
            Minecraft.func_71410_x().func_152344_a(this::actuallyStartJoin);
        }, "FNovaMod-ManifestCheckJoin").start();
    }

    private void actuallyStartJoin() {
        // Checked again because this can also run later, from the mismatch dialog.
        if (world.address == null || world.address.isEmpty()) return;
        // Estrai host:port dal campo address (formato "host:port");
        // senza porta o con porta non valida si usa 25565.
        String address = world.address;
        // The last colon splits host from port: "host:25570" gives port 25570, "host" or
        // "host:abc" gives 25565, and "a:b:c" gives host "a:b".
        int sep = address.lastIndexOf(':');
        final String joinHost;
        final int joinPort;
        if (sep < 0) {
            joinHost = address;
            joinPort = 25565;
        } else {
            joinHost = address.substring(0, sep);
            int p;
            try { p = Integer.parseInt(address.substring(sep + 1)); }
            catch (NumberFormatException e) { p = 25565; }
            joinPort = p;
        }

        preparingPlay = true;
        preparingMsg = "Preparo copia locale...";
        errorMsg = null;
        rebuildButtons();

        // Captured once so both outcome callbacks use the same client instance.
        final Minecraft mc = Minecraft.func_71410_x();

        // Pre-cache: anche se fallisce ci si connette lo stesso.
        SyncEngine.prefetchWorldAsync(
                world.id,
                mc.field_71412_D,
                (phase, m) -> preparingMsg = m,
                saveDir -> {
                    FNovaMod.LOGGER.info("[FNovaMod] pre-cache ok, joining " + joinHost + ":" + joinPort);
                    // Leaving the connection screen returns to this screen's parent, not to this
                    // screen.
                    mc.func_147108_a(new GuiConnecting(parent, mc, joinHost, joinPort));
                },
                err -> {
                    FNovaMod.LOGGER.warn("[FNovaMod] pre-cache fallito, mi connetto lo stesso: " + err);
                    mc.func_147108_a(new GuiConnecting(parent, mc, joinHost, joinPort));
                }
        );
    }

    /** Play del mondo principale. */
    private void startPlay() {
        Minecraft mc = Minecraft.func_71410_x();
        // The manifest check mirrors startJoin but has no address precondition and ends in
        // actuallyStartPlay.
        preparingPlay = true;
        preparingMsg = "Verifico compatibilita' mod...";
        errorMsg = null;
        rebuildButtons();

        new Thread(() -> {
            try {
                ManifestUtil.ManifestResp m = ManifestUtil.fetchManifest(world.id);
                if (m != null && m.mods != null && !m.mods.isEmpty()) {
                    List<ManifestUtil.ModEntry> diff = ManifestUtil.diff(m.mods);
                    if (!diff.isEmpty()) {
                        // Mostra dialog mismatch. L'utente decide se continuare.
                        Minecraft.func_71410_x().func_152344_a(() -> {
                            preparingPlay = false;
                            rebuildButtons();
                            // Unlike the join flow, the dialog's continue action here is
                            // actuallyStartPlay.
                            mc.func_147108_a(new GuiModMismatch(this, diff, this::actuallyStartPlay));
                        });
                        return;
                    }
                }
            } catch (Exception e) {
                FNovaMod.LOGGER.warn("[FNovaMod] manifest check skipped: " + e);
            }
            // Nessun mismatch (o errore di rete): procedi direttamente con play.
            Minecraft.func_71410_x().func_152344_a(this::actuallyStartPlay);
        }, "FNovaMod-ManifestCheck").start();
    }

    /** Play effettivo: prepara il mondo tramite SyncEngine e lo lancia. */
    private void actuallyStartPlay() {
        Minecraft mc = Minecraft.func_71410_x();
        preparingPlay = true;
        preparingMsg = "Preparo il mondo...";
        errorMsg = null;
        rebuildButtons();

        // The session username, or "unknown" when there is no session or no name, is passed to
        // SyncEngine and recorded in PlayState as this world's player.
        String user = mc.func_110432_I() != null && mc.func_110432_I().func_111285_a() != null
                ? mc.func_110432_I().func_111285_a() : "unknown";

        // A world with no cloud data is new: SyncEngine receives the inverse flag, and the launch
        // supplies fresh world settings.
        final boolean isNew = !world.has_data;
        SyncEngine.playWorldAsync(
                world.id,
                user,
                mc.field_71412_D,
                !isNew,
                (phase, m) -> preparingMsg = m,
                saveDir -> {
                    // PlayState records the active world id, its local save directory and the
                    // user, and marks the sync successful before the world starts.
                    PlayState.setActive(world.id, saveDir, user);
                    PlayState.markSyncSuccess();
                    String displayName = world.name != null ? world.name : world.id;
                    FNovaMod.LOGGER.info("[FNovaMod] launching world " + world.id + " (new=" + isNew + ")");
                    if (isNew) {
                        // New worlds get a random seed, survival mode and the default world type;
                        // existing saves are launched with no settings.
                        long seed = new Random().nextLong();
                        WorldSettings ws = new WorldSettings(
                                seed, GameType.SURVIVAL, true, false,
                                WorldType.field_77137_b);
                        mc.func_71371_a(world.id, displayName, ws);
                    } else {
                        mc.func_71371_a(world.id, displayName, null);
                    }
                },
                err -> {
                    // A failure clears the busy state and shows the message, re-enabling the
                    // buttons.
                    preparingPlay = false;
                    errorMsg = err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName();
                    rebuildButtons();
                }
        );
    }

    private String localizeRole(String role) {
        // Null means the player has no role in this world; unknown role strings are shown as
        // received.
        if (role == null) return "(non sei membro)";
        if ("owner".equals(role)) return "Proprietario";
        if ("admin".equals(role)) return "Admin";
        if ("member".equals(role)) return "Membro";
        return role;
    }

    private String formatLastSync() {
        // Null means the world was never synced; otherwise the value is seconds, converted to
        // milliseconds as with created_at.
        if (world.last_synced_at == null) return "(mai)";
        return DATE_FMT.format(new Date((long) (world.last_synced_at.doubleValue() * 1000.0)));
    }

    private void drawRow(int x, int y, String label, String value) {
        // Labels are drawn grey and values white, with each value starting 90 px to the right of
        // its label.
        this.field_146289_q.func_78276_b(label, x, y, 0xAAAAAA);
        this.field_146289_q.func_78276_b(value, x + 90, y, 0xFFFFFF);
    }

    /**
     * Below a gigabyte whole-number division truncates: 1536 gives "1 KB" and 5,000,000 gives "4
     * MB"; from 1 GB up one decimal is kept, so 1,610,612,736 gives "1.5 GB".
     */
    private static String humanSize(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        if (b < 1024L * 1024 * 1024) return (b / (1024 * 1024)) + " MB";
        return String.format("%.1f GB", b / (1024.0 * 1024 * 1024));
    }
}
