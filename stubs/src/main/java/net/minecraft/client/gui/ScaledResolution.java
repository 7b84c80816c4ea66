package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

// Stand-in (stubs/) di ScaledResolution di Minecraft 1.10.2: una finestra fissa di 480x360.
public class ScaledResolution {

    public ScaledResolution(Minecraft mc) {
    }

    public int func_78326_a() {
        return 480;
    }

    public int func_78328_b() {
        return 360;
    }
}
