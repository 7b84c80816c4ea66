/*
 * Forge event handler that draws client-side overlays: a pending toast and a sync-status tag on
 * the in-game HUD, and a banner over GuiScreenWorking while a world is active or syncing. Status
 * and timing come from PlayState, the toast from NotificationPoller and the HUD corner from
 * FNovaModConfig. All of them are read again on every frame.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.api.FNovaModConfig;
import it.welvovan.fnovamod.api.NotificationPoller;
import it.welvovan.fnovamod.sync.PlayState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreenWorking;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Overlay che mostra lo stato sync del mondo attualmente in gioco,
 * nell'angolo scelto dal config.
 *
 * Stati possibili:
 *  - Non in un world attivo: nessun overlay
 *  - Sync in corso: "SV: sync..." giallo
 *  - Ultima sync riuscita: "SV: 2m fa" verde
 *  - Errore: "SV: errore sync" rosso
 *  - Mai sincronizzato: "SV: non sync" arancione
 */
public class HudOverlayRenderer {

    private static final int PAD = 4;

    @SubscribeEvent
    public void onRenderHUD(RenderGameOverlayEvent.Post event) {
        // Filtering to ALL avoids drawing again in the event of each individual overlay element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;

        // Toast persistenti — sempre attivi, anche fuori dal mondo.
        drawToast(event);

        // Indicatore sync — solo in game in world sync'd.
        if (PlayState.getActiveId() == null) return;

        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer fr = mc.field_71466_p;
        ScaledResolution sr = event.getResolution();

        String text;
        int color;
        // Checks run in priority order: an ongoing sync hides any error, and a stored error hides
        // the last success time. A last sync time of zero or less counts as never synced.
        if (PlayState.isSyncing()) {
            text = "SV: sync...";
            color = 0xFFFF55;
        } else if (PlayState.getLastSyncError() != null) {
            text = "SV: errore sync";
            color = 0xFF5555;
        } else if (PlayState.getLastSyncTime() > 0) {
            long ago = System.currentTimeMillis() - PlayState.getLastSyncTime();
            text = "SV: " + formatAgo(ago);
            color = 0x55FF55;
        } else {
            text = "SV: non sync";
            color = 0xFFAA55;
        }

        int sw = sr.func_78326_a();
        int sh = sr.func_78328_b();
        int strW = fr.func_78256_a(text);
        int strH = fr.field_78288_b;

        // Posizione dal config
        String corner = FNovaModConfig.get().hudCorner;
        // A missing setting and any unrecognized value both end up in the top-left corner through
        // the default branch.
        if (corner == null) corner = "top-left";
        int x, y;
        switch (corner) {
            case "top-right": x = sw - strW - PAD; y = PAD; break;
            case "bottom-left": x = PAD; y = sh - strH - PAD; break;
            case "bottom-right": x = sw - strW - PAD; y = sh - strH - PAD; break;
            case "top-left": default: x = PAD; y = PAD; break;
        }

        // The half-transparent black backing reaches two pixels past the text on the left and
        // right and one pixel above it.
        Gui.func_73734_a(x - 2, y - 1, x + strW + 2, y + strH, 0x80000000);
        fr.func_175063_a(text, x, y, color);
    }

    /**
     * Banner Welvovan disegnato sopra ogni GuiScreenWorking durante il flow
     * Welvovan (save dei chunk + upload cloud in background).
     */
    @SubscribeEvent
    public void onSavingScreenDraw(GuiScreenEvent.DrawScreenEvent.Post event) {
        // Either condition is enough, so the banner also shows while a sync runs with no active
        // world id.
        if (!(event.getGui() instanceof GuiScreenWorking)) return;
        // Solo durante il flow Welvovan.
        if (PlayState.getActiveId() == null && !PlayState.isSyncing()) return;

        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer fr = mc.field_71466_p;
        ScaledResolution sr = new ScaledResolution(mc);
        int sw = sr.func_78326_a();
        int sh = sr.func_78328_b();

        String l1 = "Welvovan Worlds";
        String l2 = "Forever Stranded salva chunk + mod (~15s, normale)";
        String l3 = PlayState.isSyncing() ? "+ upload cloud in background: "
            + PlayState.getSyncMessage() : "+ upload cloud avviato in background";

        // The width fits only the second and third lines, with 12 pixels of padding on each side;
        // the first line is not measured.
        int boxW = Math.max(fr.func_78256_a(l2), fr.func_78256_a(l3)) + 24;
        int boxH = 52;
        int x = sw / 2 - boxW / 2;
        // Centered horizontally and kept 30 pixels above the bottom edge.
        int y = sh - boxH - 30;

        Gui.func_73734_a(x, y, x + boxW, y + boxH, 0xCC000000);
        fr.func_175063_a(l1, x + 12, y + 6, 0xFFFFAA);
        fr.func_175063_a(l2, x + 12, y + 22, 0xCCCCCC);
        fr.func_175063_a(l3, x + 12, y + 36, 0x99FFAA);
    }

    private void drawToast(RenderGameOverlayEvent.Post event) {
        // Polled on every HUD frame and drawn whether or not a world is active, centered 20 pixels
        // from the top.
        NotificationPoller.Toast t = NotificationPoller.pollToast();
        if (t == null) return;

        Minecraft mc = Minecraft.func_71410_x();
        FontRenderer fr = mc.field_71466_p;
        ScaledResolution sr = event.getResolution();
        int sw = sr.func_78326_a();

        int strW = fr.func_78256_a(t.message);
        int boxW = strW + 16;
        int boxH = fr.field_78288_b + 10;
        int x = sw / 2 - boxW / 2;
        int y = 20;
        Gui.func_73734_a(x, y, x + boxW, y + boxH, 0xCC000000);
        fr.func_175063_a(t.message, x + 8, y + 5, t.color);
    }

    /**
     * Each unit truncates: 125000 ms gives 125 s, then 2 m, so "2m fa"; 90000000 ms reaches 25 h
     * and shows "1g fa".
     */
    private static String formatAgo(long ms) {
        long s = ms / 1000;
        if (s < 60) return s + "s fa";
        long m = s / 60;
        if (m < 60) return m + "m fa";
        long h = m / 60;
        if (h < 24) return h + "h fa";
        long d = h / 24;
        return d + "g fa";
    }
}
