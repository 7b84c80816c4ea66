package net.minecraft.client.gui;

// Stand-in (stubs/) di GuiScreen di Minecraft 1.10.2 con gli eventi di Forge: non e' il codice di Mojang.

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Keyboard;

public class GuiScreen extends Gui {

    public List<GuiButton> field_146292_n = new ArrayList<>();
    public int field_146294_l;
    public int field_146295_m;
    public Minecraft field_146297_k;
    public FontRenderer field_146289_q;

    /** setWorldAndResolution: prepara la schermata e chiama initGui. */
    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        field_146292_n.clear();
        func_73866_w_();
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }

    /** initGui */
    public void func_73866_w_() {
    }

    /** drawScreen: disegna i bottoni. */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton b : field_146292_n) b.func_146112_a(field_146297_k, mouseX, mouseY);
    }

    /** keyTyped: Esc chiude la schermata. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    /** mouseClicked: preme il bottone attivo sotto il punto. */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) return;
        for (GuiButton b : field_146292_n) {
            if (b.func_146116_c(field_146297_k, mouseX, mouseY)) {
                GuiScreenEvent.ActionPerformedEvent.Pre event =
                        new GuiScreenEvent.ActionPerformedEvent.Pre(this, b);
                // Unlike Forge, no press sound is played and no ActionPerformedEvent.Post is
                // posted.
                if (!MinecraftForge.EVENT_BUS.post(event)) func_146284_a(event.getButton());
                return;
            }
        }
    }

    /** actionPerformed */
    protected void func_146284_a(GuiButton button) throws IOException {
    }

    /** onGuiClosed */
    public void func_146281_b() {
    }

    /** Input dalla console: un click sinistro. */
    public void handleMouse(int x, int y) throws IOException {
        func_73864_a(x, y, 0);
    }

    /** Input dalla console: un tasto. */
    public void handleKey(char typedChar, int keyCode) throws IOException {
        func_73869_a(typedChar, keyCode);
    }
}
