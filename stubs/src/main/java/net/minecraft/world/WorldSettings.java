package net.minecraft.world;

// Stand-in (stubs/) di WorldSettings di Minecraft 1.10.2: le impostazioni di un mondo nuovo.
public class WorldSettings {

    private final long seed;

    public WorldSettings(long seed, GameType gameType, boolean mapFeatures, boolean hardcore, WorldType type) {
        this.seed = seed;
    }

    /** getSeed */
    public long func_77160_d() {
        return seed;
    }
}
