package net.minecraft.server.management;

// Stand-in (stubs/) della lista giocatori di Minecraft 1.10.2: solo la whitelist.

import java.io.File;

import net.minecraft.server.MinecraftServer;

public class PlayerList {

    private final UserListWhitelist whitelist;
    private volatile boolean whiteListEnforced;

    public PlayerList(MinecraftServer server) {
        whitelist = new UserListWhitelist(new File(server.func_71238_n(), "whitelist.json"));
    }

    /** setWhiteListEnabled */
    public void func_72371_a(boolean enabled) {
        whiteListEnforced = enabled;
    }

    /** getWhitelistedPlayers */
    public UserListWhitelist func_152599_k() {
        return whitelist;
    }

    /** Un giocatore puo' entrare se la whitelist e' spenta o lo contiene. */
    public boolean canJoin(String name) {
        // Minecraft also lets ops in; this stub doesn't.
        return !whiteListEnforced || whitelist.contains(name);
    }
}
