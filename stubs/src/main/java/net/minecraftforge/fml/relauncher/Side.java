package net.minecraftforge.fml.relauncher;

// Stand-in (stubs/) di Side di Forge.
public enum Side {
    CLIENT, SERVER;

    /**
     * Forge's Side also has isServer(); this stub lacks it.
     */
    public boolean isClient() {
        return this == CLIENT;
    }
}
