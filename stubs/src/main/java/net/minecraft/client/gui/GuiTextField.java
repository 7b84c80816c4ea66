/*
 * Has no cursor: characters are appended at the end and Backspace removes the last one, unlike
 * Minecraft's field, which edits at the cursor and supports selection.
 */
package net.minecraft.client.gui;

// Stand-in (stubs/) di GuiTextField di Minecraft 1.10.2: nel frame una riga con posizione e testo.

import org.lwjgl.input.Keyboard;

public class GuiTextField extends Gui {

    private final int id;
    private final FontRenderer font;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        this.id = id;
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** setMaxStringLength */
    public void func_146203_f(int max) {
        maxLength = max;
        func_146180_a(text);
    }

    /** setText */
    public void func_146180_a(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /** getText */
    public String func_146179_b() {
        return text;
    }

    /** isFocused */
    public boolean func_146206_l() {
        return focused;
    }

    /** setFocused */
    public void func_146195_b(boolean value) {
        focused = value;
    }

    /** textboxKeyTyped: Backspace cancella, un carattere stampabile si aggiunge. */
    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!focused) return false;
        if (keyCode == Keyboard.KEY_BACK) {
            if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
            return true;
        }
        if (typedChar < ' ' || typedChar == 127 || typedChar == '\u00a7') return false;
        if (text.length() < maxLength) text += typedChar;
        return true;
    }

    /** mouseClicked: il fuoco va al campo sotto il punto. */
    public void func_146192_a(int mouseX, int mouseY, int mouseButton) {
        focused = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** drawTextBox */
    public void func_146194_f() {
        font.line(String.format("field %d @%d,%d \"%s\"%s", id, x, y, text, focused ? " (fuoco)" : ""));
    }
}
