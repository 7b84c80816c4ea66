/*
 * Ties a Forge mod's hosted-world lifecycle to syncing, whitelisting and relay tunnelling. On the
 * client, init registers the GUI and HUD handlers and starts notification polling if a saved
 * session exists. When a server starts with an active world id in PlayState, it starts the
 * auto-sync timer; on an integrated server it then queues a task that applies the whitelist, opens
 * the game to LAN, starts the tunnel and pushes the manifest. Stopping halts the timer and tunnel.
 * Stopped runs a final push-and-release on a daemon thread, which a JVM shutdown hook waits for
 * through a shared reference.
 */
package it.welvovan.fnovamod;

import it.welvovan.fnovamod.api.FNovaModConfig;
import it.welvovan.fnovamod.api.NotificationPoller;
import it.welvovan.fnovamod.auth.SessionStore;
import it.welvovan.fnovamod.client.GuiEventHandler;
import it.welvovan.fnovamod.client.HudOverlayRenderer;
import it.welvovan.fnovamod.manifest.ManifestUtil;
import it.welvovan.fnovamod.sync.AutoSyncTimer;
import it.welvovan.fnovamod.sync.PlayState;
import it.welvovan.fnovamod.sync.SyncEngine;
import it.welvovan.fnovamod.tunnel.TunnelClient;
import it.welvovan.fnovamod.whitelist.WhitelistWriter;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.world.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
        modid = FNovaMod.MOD_ID,
        name = FNovaMod.NAME,
        version = FNovaMod.VERSION,
        acceptedMinecraftVersions = "[1.10.2]"
)
public class FNovaMod {

    public static final String MOD_ID = "fnovamod";
    public static final String NAME = "FNovaMod";
    public static final String VERSION = "0.0.1-alpha";

    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Shared between serverStopped and the shutdown hook; it holds the final sync thread while it
     * runs and is cleared in that thread's finally block.
     */
    private static final AtomicReference<Thread> finalSyncThread = new AtomicReference<>();

    static {
        // Allo shutdown della JVM, se un finalSyncThread e' ancora in corso
        // lo aspettiamo, fino a 60s massimo per non bloccare il client.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Read once, so the hook works on a single snapshot; it is null when no final sync was
            // started or one already finished.
            Thread t = finalSyncThread.get();
            if (t != null && t.isAlive()) {
                LOGGER.info("[FNovaMod] shutdown: attendo fine sync (max 60s)...");
                // An interrupt while waiting is swallowed, so the hook simply returns and the JVM
                // proceeds to exit.
                try { t.join(60_000L); } catch (InterruptedException ignored) {}
                if (t.isAlive()) {
                    LOGGER.warn("[FNovaMod] sync non e' finito in 60s, JVM termina ora");
                }
            }
        }, "FNovaMod-Shutdown-Waiter"));
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        LOGGER.info("[FNovaMod] preInit - Welvovan Worlds");
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // GUI and HUD handlers are registered only on the client side; a dedicated server skips
        // the whole block.
        if (FMLCommonHandler.instance().getSide().isClient()) {
            MinecraftForge.EVENT_BUS.register(new GuiEventHandler());
            MinecraftForge.EVENT_BUS.register(new HudOverlayRenderer());
            // Se l'utente e' gia' loggato dalla sessione precedente, parti col poller.
            if (SessionStore.isLoggedIn()) NotificationPoller.start();
        }
    }

    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event) {
        String worldId = PlayState.getActiveId();
        // Without an active world id, nothing here runs: no timer, whitelist, LAN or tunnel.
        if (worldId == null) return;

        // The timer starts before the integrated-server check, so it also runs on servers that
        // never get a tunnel.
        AutoSyncTimer.start();

        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        if (!(server instanceof IntegratedServer)) {
            LOGGER.info("[FNovaMod] non integrated server, skip tunnel");
            return;
        }
        final IntegratedServer integrated = (IntegratedServer) server;

        // shareToLAN(GameType, allowCheats) apre la listening socket;
        // eseguito sul thread del server.
        server.func_152344_a(() -> {
            File serverRoot = server.func_71238_n();
            // The whitelist root is the save dir's grandparent, e.g. /game/saves/World gives
            // /game; with no save dir the server's own directory is used.
            File wlRoot = PlayState.getActiveSaveDir() != null
                    ? PlayState.getActiveSaveDir().getParentFile().getParentFile()
                    : serverRoot;
            WhitelistWriter.applyAsync(worldId, wlRoot, server);

            // The port comes back as a string; a null or non-numeric value ends the task, skipping
            // both tunnel and manifest push, though the whitelist write was already started.
            String portStr = integrated.func_71206_a(
                    GameType.SURVIVAL, false);
            if (portStr == null) {
                LOGGER.warn("[FNovaMod] shareToLAN ha restituito null, tunnel disabilitato");
                return;
            }
            int lanPort;
            try {
                lanPort = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                LOGGER.warn("[FNovaMod] shareToLAN porta non valida: " + portStr);
                return;
            }
            LOGGER.info("[FNovaMod] LAN aperta su porta " + lanPort + ", avvio tunnel");
            startTunnel(worldId, lanPort);
            // The manifest push follows tunnel start without waiting for onAssigned, so it can run
            // before a relay address exists.
            ManifestUtil.pushManifestAsync(worldId);
        });
    }

    private void startTunnel(final String worldId, int lanPort) {
        FNovaModConfig cfg = FNovaModConfig.get();
        String user = PlayState.getActiveUser();
        // The "unknown" fallback applies only to the tunnel registration; onAssigned re-reads the
        // active user and may pass null.
        if (user == null) user = "unknown";
        TunnelClient tc = new TunnelClient(
                cfg.relayHost, cfg.relayPort, cfg.relayToken,
                worldId, user, lanPort,
                new TunnelClient.Callback() {
                    @Override public void onAssigned(String address, int externalPort) {
                        LOGGER.info("[FNovaMod] tunnel ready: " + address);
                        try {
                            // Re-acquires the world lock with the assigned relay address; a
                            // failure is only logged and the tunnel stays open.
                            SyncEngine.acquireLockSync(worldId, PlayState.getActiveUser(), address);
                        } catch (Exception e) {
                            LOGGER.warn("[FNovaMod] update lock address fallito: " + e);
                        }
                    }
                    @Override public void onError(Throwable t) {
                        LOGGER.error("[FNovaMod] tunnel errore", t);
                    }
                    @Override public void onClosed() {
                        LOGGER.info("[FNovaMod] tunnel chiuso");
                    }
                }
        );
        tc.start();
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        // The timer and tunnel are stopped before serverStopped starts the final push, so neither
        // runs alongside it.
        AutoSyncTimer.stop();
        TunnelClient active = TunnelClient.getActive();
        if (active != null) active.stop();
    }

    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        String id = PlayState.getActiveId();
        File saveDir = PlayState.getActiveSaveDir();
        if (id != null && saveDir != null) {
            LOGGER.info("[FNovaMod] auto-sync world " + id + " (async)...");
            PlayState.beginSync("Sincronizzo " + id + "...");
            // The push runs on its own thread so the stopped event does not wait for compression
            // and upload.
            Thread t = new Thread(() -> {
                try {
                    PlayState.updateSyncMessage("Comprimo " + id + "...");
                    SyncEngine.pushAndReleaseSync(id, saveDir);
                    LOGGER.info("[FNovaMod] auto-sync OK");
                } catch (Exception e) {
                    LOGGER.error("[FNovaMod] auto-sync failed for " + id, e);
                } finally {
                    // PlayState is cleared and the sync status ended whether the push succeeded or
                    // failed.
                    PlayState.clear();
                    PlayState.endSync();
                    finalSyncThread.set(null);
                }
            }, "FNovaMod-FinalSync");
            // As a daemon it would not keep the JVM alive; only the shutdown hook's join gives it
            // up to 60 seconds.
            t.setDaemon(true);
            // Stored before start so the hook can see it even if shutdown begins immediately.
            finalSyncThread.set(t);
            t.start();
        }
    }
}
