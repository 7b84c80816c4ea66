package net.minecraft.client.gui;

// Stand-in (stubs/) di Gui di Minecraft 1.10.2: i rettangoli non disegnano nulla, il testo va nel frame.
public class Gui {

    /** drawRect: il renderer testuale non disegna rettangoli. */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

    /** drawCenteredString */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2, y, color);
    }

    /** drawString */
    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x, y, color);
    }
}
