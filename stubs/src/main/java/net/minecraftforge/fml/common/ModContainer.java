package net.minecraftforge.fml.common;

// Stand-in (stubs/) di ModContainer di Forge: id, versione e istanza di una mod caricata.
public class ModContainer {

    private final String modId;
    private final String version;
    private final Object mod;

    /**
     * Forge's ModContainer is an interface, with no such constructor.
     */
    public ModContainer(String modId, String version, Object mod) {
        this.modId = modId;
        this.version = version;
        this.mod = mod;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }

    public Object getMod() {
        return mod;
    }
}
