package net.minecraft.world;

// Stand-in (stubs/) di GameType di Minecraft 1.10.2.
public enum GameType {
    SURVIVAL
}
