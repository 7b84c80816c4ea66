package net.minecraftforge.fml.common.event;

// Stand-in (stubs/) di FMLServerStoppingEvent di Forge: evento di ciclo di vita senza dati.
public class FMLServerStoppingEvent {
}
