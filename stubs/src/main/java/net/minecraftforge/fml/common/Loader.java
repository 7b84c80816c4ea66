package net.minecraftforge.fml.common;

// Stand-in (stubs/) del Loader di Forge per Minecraft 1.10.2: carica le classi @Mod indicate all'avvio
// e manda loro gli eventi di ciclo di vita.

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

public class Loader {

    private static final Loader INSTANCE = new Loader();

    /**
     * The versions are fixed here, where Forge reports the running ones. ManifestUtilTest relies
     * on 12.18.3.2511.
     */
    private final List<ModContainer> mods = new ArrayList<>(Arrays.asList(
            new ModContainer("minecraft", "1.10.2", null),
            new ModContainer("forge", "12.18.3.2511", null)));

    public static Loader instance() {
        return INSTANCE;
    }

    /** La cartella config/ del gioco. */
    public File getConfigDir() {
        File dir = new File(Minecraft.func_71410_x().field_71412_D, "config");
        dir.mkdirs();
        return dir;
    }

    public List<ModContainer> getActiveModList() {
        return Collections.unmodifiableList(mods);
    }

    /** Crea la mod e le manda preInit e init. */
    public void loadMod(String className) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        Mod mod = type.getAnnotation(Mod.class);
        mods.add(new ModContainer(mod.modid(), mod.version(), type.getDeclaredConstructor().newInstance()));
        post(new FMLPreInitializationEvent());
        post(new FMLInitializationEvent());
    }

    /** Chiama i metodi @Mod.EventHandler delle mod il cui parametro accetta l'evento. */
    public void post(Object event) {
        for (ModContainer c : mods) {
            if (c.getMod() == null) continue;
            for (Method m : c.getMod().getClass().getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(c.getMod(), event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
