/*
 * Hit-testing checks only the enabled flag and the rectangle, unlike Minecraft's button, which
 * also requires it to be visible.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

// Stand-in (stubs/) di GuiButton di Minecraft 1.10.2: nel frame una riga con id, etichetta e stato.
public class GuiButton extends Gui {

    public int field_146127_k;
    public int field_146128_h;
    public int field_146129_i;
    public int field_146120_f;
    public int field_146121_g;
    public String field_146126_j;
    public boolean field_146124_l = true;

    public GuiButton(int id, int x, int y, int width, int height, String label) {
        field_146127_k = id;
        field_146128_h = x;
        field_146129_i = y;
        field_146120_f = width;
        field_146121_g = height;
        field_146126_j = label;
    }

    /** drawButton */
    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
        mc.field_71466_p.line(String.format("[%d] %s @%d,%d%s", field_146127_k, field_146126_j,
                field_146128_h, field_146129_i, field_146124_l ? "" : " (disattivo)"));
    }

    /** mousePressed: attivo e sotto il punto. */
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return field_146124_l && mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
    }
}
