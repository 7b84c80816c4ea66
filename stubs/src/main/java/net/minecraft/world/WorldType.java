package net.minecraft.world;

// Stand-in (stubs/) di WorldType di Minecraft 1.10.2: solo il tipo di default.
public class WorldType {

    public static final WorldType field_77137_b = new WorldType();
}
