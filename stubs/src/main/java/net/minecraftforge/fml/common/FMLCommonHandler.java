package net.minecraftforge.fml.common;

// Stand-in (stubs/) di FMLCommonHandler di Forge: il lato (client) e il server in corso.

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.relauncher.Side;

public class FMLCommonHandler {

    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private volatile MinecraftServer server;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public Side getSide() {
        return Side.CLIENT;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return server;
    }

    public void setServer(MinecraftServer server) {
        this.server = server;
    }
}
