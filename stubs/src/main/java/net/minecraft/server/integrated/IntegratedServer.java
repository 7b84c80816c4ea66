package net.minecraft.server.integrated;

// Stand-in (stubs/) del server integrato di Minecraft 1.10.2. Aperto in LAN ascolta su 127.0.0.1: una
// connessione manda il nome del giocatore su una riga; risponde con un rifiuto se la whitelist e'
// attiva e il nome non c'e', altrimenti con un benvenuto che nomina il mondo.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.GameType;

public class IntegratedServer extends MinecraftServer {

    private final String worldName;
    private volatile ServerSocket lan;

    public IntegratedServer(File gameDir, String worldName) {
        super(gameDir);
        this.worldName = worldName;
    }

    public String getWorldName() {
        return worldName;
    }

    /** shareToLAN: apre la porta e la restituisce come stringa (null se non riesce). */
    public String func_71206_a(GameType type, boolean allowCheats) {
        try {
            lan = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            LOGGER.warn("LAN non aperta: " + e);
            return null;
        }
        Thread t = new Thread(this::acceptLan, "LAN listener");
        t.setDaemon(true);
        t.start();
        LOGGER.info("Started serving on " + lan.getLocalPort());
        return String.valueOf(lan.getLocalPort());
    }

    private void acceptLan() {
        while (!lan.isClosed()) {
            try (Socket s = lan.accept()) {
                s.setSoTimeout(10_000);
                String name = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                boolean allowed = name != null && func_184103_al().canJoin(name);
                LOGGER.info(name + (allowed ? " joined the game" : " lost connection: not white-listed"));
                String reply = allowed ? "Welcome to " + worldName + ", " + name + "!"
                        : "You are not white-listed on this server!";
                OutputStream out = s.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                if (!lan.isClosed()) LOGGER.warn("connessione LAN: " + e);
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (lan != null) {
            try {
                lan.close();
            } catch (IOException ignored) {
            }
        }
    }
}
