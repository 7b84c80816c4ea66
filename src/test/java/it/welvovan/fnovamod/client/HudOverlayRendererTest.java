/*
 * Checks that HudOverlayRenderer draws nothing until a world is active, and then draws one status
 * line. The text and colour of that line follow each PlayState change, and it sits in the
 * bottom-right corner that the config file asks for.
 */
package it.welvovan.fnovamod.client;

import static org.junit.Assert.assertEquals;

import it.welvovan.fnovamod.sync.PlayState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Lo stato sync nell'HUD, nell'angolo scelto da hudCorner (480x360, 6px a carattere). */
public class HudOverlayRendererTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheSyncStateInTheConfiguredCorner() throws Exception {
        Minecraft mc = new Minecraft(tmp.getRoot(), "player1");
        new File(tmp.getRoot(), "config").mkdirs();
        // The corner setting is written into the game folder's config file before the renderer is
        // created.
        Files.write(new File(tmp.getRoot(), "config/fnovamod.json").toPath(),
                "{\"hudCorner\":\"bottom-right\"}".getBytes(StandardCharsets.UTF_8));
        HudOverlayRenderer hud = new HudOverlayRenderer();
        // No world has been set active yet, so the frame stays empty.
        assertEquals("", draw(mc, hud));

        PlayState.setActive("w1", new File(tmp.getRoot(), "saves/w1"), "player1");
        // "SV: non sync" is 12 characters, which is 72 px at 6 px each, so x = 480 - 72 - 4 = 404.
        // y = 360 - 9 - 4 = 347, from the 9 px line height.
        assertEquals("\"SV: non sync\" @404,347 #FFAA55\n", draw(mc, hud));
        PlayState.markSyncSuccess();
        assertEquals("\"SV: 0s fa\" @422,347 #55FF55\n", draw(mc, hud));
        PlayState.beginSync("Autosave w1...");
        assertEquals("\"SV: sync...\" @410,347 #FFFF55\n", draw(mc, hud));
        // The sync is ended first, so the expected line is the error state rather than the
        // in-progress one.
        PlayState.endSync();
        PlayState.markSyncError("upload HTTP 409");
        assertEquals("\"SV: errore sync\" @386,347 #FF5555\n", draw(mc, hud));
    }

    private static String draw(Minecraft mc, HudOverlayRenderer hud) {
        // begin() swaps in a fresh buffer, so each call returns only the lines of this one render.
        StringBuilder frame = mc.field_71466_p.begin();
        hud.onRenderHUD(new RenderGameOverlayEvent.Post(new ScaledResolution(mc), RenderGameOverlayEvent.ElementType.ALL));
        return frame.toString();
    }
}
