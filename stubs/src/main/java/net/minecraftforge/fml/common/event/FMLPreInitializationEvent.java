package net.minecraftforge.fml.common.event;

// Stand-in (stubs/) di FMLPreInitializationEvent di Forge: evento di ciclo di vita senza dati.
public class FMLPreInitializationEvent {
}
