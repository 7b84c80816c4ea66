package net.minecraftforge.fml.common.event;

// Stand-in (stubs/) di FMLServerStoppedEvent di Forge: evento di ciclo di vita senza dati.
public class FMLServerStoppedEvent {
}
