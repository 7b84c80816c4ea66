/*
 * Only runs queued tasks. stop waits at most 5 s for the loop to end and saves nothing, unlike
 * Minecraft's server.
 */
package net.minecraft.server;

// Stand-in (stubs/) del server di Minecraft 1.10.2: un thread che esegue i task schedulati.

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.management.PlayerList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer {

    protected static final Logger LOGGER = LogManager.getLogger("Server");

    private final File dataDir;
    private final PlayerList playerList;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    public MinecraftServer(File dataDir) {
        this.dataDir = dataDir;
        this.playerList = new PlayerList(this);
        thread = new Thread(this::run, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (running) {
            try {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LOGGER.error("task del server fallito", e);
            }
        }
    }

    /** Accoda un task sul thread del server. */
    public void func_152344_a(Runnable task) {
        tasks.add(task);
    }

    /** Cartella dati del server (la cartella del gioco). */
    public File func_71238_n() {
        return dataDir;
    }

    public PlayerList func_184103_al() {
        return playerList;
    }

    /** Ferma il thread del server. */
    public void stop() {
        running = false;
        try {
            thread.join(5_000);
        } catch (InterruptedException ignored) {
        }
        LOGGER.info("Stopped server");
    }
}
