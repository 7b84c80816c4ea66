package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

// Stand-in (stubs/) di MinecraftForge per Minecraft 1.10.2: il bus degli eventi.
public class MinecraftForge {

    public static final EventBus EVENT_BUS = new EventBus();
}
