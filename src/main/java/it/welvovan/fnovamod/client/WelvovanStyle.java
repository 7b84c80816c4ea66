package it.welvovan.fnovamod.client;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;

/**
 * Palette & drawing helper Welvovan.
 */
public final class WelvovanStyle {

    // Palette — ARGB.
    public static final int BG_TOP        = 0xFF050208;
    public static final int BG_BOTTOM     = 0xFF1A0E2E;
    public static final int CARD          = 0xCC0D0815;
    public static final int CARD_HOVER    = 0xDD1A0E2E;
    public static final int INK           = 0xFFF4ECFF;
    public static final int INK_DIM       = 0xFF8A7CA0;
    public static final int PLASMA        = 0xFFFF4D4D;  // accent caldo
    public static final int VOID          = 0xFF6C2BD9;  // accent freddo purple
    public static final int LASER         = 0xFFC8FF00;
    public static final int CYAN          = 0xFF00E5FF;
    public static final int WARN          = 0xFFFFAA55;
    public static final int SUCCESS       = 0xFF55FF55;
    public static final int ERROR         = 0xFFFF5555;

    private WelvovanStyle() { /* non istanziabile */ }

    /** Sfondo principale: gradient verticale charcoal → nebula + sottile riga "horizon". */
    public static void drawBackground(GuiScreen gui) {
        int w = gui.field_146294_l;
        int h = gui.field_146295_m;
        // Gradient verticale a 24 step.
        int steps = 24;
        for (int i = 0; i < steps; i++) {
            int y1 = (i * h) / steps;
            int y2 = ((i + 1) * h) / steps;
            int color = blend(BG_TOP, BG_BOTTOM, (float) i / (steps - 1));
            Gui.func_73734_a(0, y1, w, y2, color);
        }
        // Horizon glow line sotto l'header
        int horizY = 22;
        int glow = 0x40C8FF00;
        Gui.func_73734_a(0, horizY, w, horizY + 1, glow);
    }

    /** Disegna un titolo centrato + tagline opzionale, colori dal palette Welvovan. */
    public static void drawHeader(GuiScreen gui, FontRenderer fr, String title, String subtitle) {
        int cx = gui.field_146294_l / 2;
        gui.func_73732_a(fr, title, cx, 8, INK);
        if (subtitle != null && !subtitle.isEmpty()) {
            gui.func_73732_a(fr, subtitle, cx, 28, INK_DIM);
        }
    }

    /** Card stilizzata — solid panel con bordo 1px sopra e sotto. */
    public static void drawCard(int x, int y, int w, int h) {
        Gui.func_73734_a(x, y, x + w, y + h, CARD);
        Gui.func_73734_a(x, y, x + w, y + 1, VOID);
        Gui.func_73734_a(x, y + h - 1, x + w, y + h, VOID);
    }

    /** Etichetta compatta con bg colorato. */
    public static void drawTag(FontRenderer fr, int x, int y, String label, int textColor, int bgColor) {
        int w = fr.func_78256_a(label) + 8;
        int h = fr.field_78288_b + 4;
        Gui.func_73734_a(x, y, x + w, y + h, bgColor);
        fr.func_78276_b(label, x + 4, y + 3, textColor);
    }

    /** Blend tra due colori ARGB su t in [0,1]. */
    private static int blend(int a, int b, float t) {
        int aa = (a >> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int rr = (int) (ar + (br - ar) * t);
        int rg = (int) (ag + (bg - ag) * t);
        int rb = (int) (ab + (bb - ab) * t);
        int ra = (int) (aa + (ba - aa) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}
