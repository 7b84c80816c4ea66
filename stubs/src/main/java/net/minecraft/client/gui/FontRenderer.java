package net.minecraft.client.gui;

// Stand-in (stubs/) del FontRenderer di Minecraft 1.10.2: ogni stringa disegnata diventa una riga
// del frame testuale, con posizione e colore.
public class FontRenderer {

    /** Altezza di una riga. */
    public int field_78288_b = 9;

    private StringBuilder frame = new StringBuilder();

    /** Inizia un frame nuovo e ne restituisce il testo. */
    public StringBuilder begin() {
        frame = new StringBuilder();
        return frame;
    }

    /** Una riga del frame cosi' com'e' (bottoni, campi di testo). */
    public void line(String text) {
        frame.append(text).append('\n');
    }

    /** getStringWidth: 6 pixel a carattere. */
    public int func_78256_a(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** drawString */
    public int func_78276_b(String text, int x, int y, int color) {
        line(String.format("\"%s\" @%d,%d #%06X", text, x, y, color & 0xFFFFFF));
        return x + func_78256_a(text);
    }

    /** drawStringWithShadow */
    public int func_175063_a(String text, float x, float y, int color) {
        return func_78276_b(text, (int) x, (int) y, color);
    }
}
