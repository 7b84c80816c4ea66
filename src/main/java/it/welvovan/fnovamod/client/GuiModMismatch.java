/*
 * Shows a warning screen listing mods the host has that the local client lacks or has at a
 * different version. It offers a cancel button that returns to the screen it was opened from and a
 * continue button that runs a caller-supplied action. The list, parent screen and action are fixed
 * at construction and only read afterwards.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.manifest.ManifestUtil;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public class GuiModMismatch extends GuiScreen {
    private static final int BTN_CANCEL = 0;
    private static final int BTN_CONTINUE = 1;

    private final GuiScreen parent;
    private final List<ManifestUtil.ModEntry> missing;
    private final Runnable onContinue;

    /**
     * The list is stored as given, not copied, and is read again on every draw, so later changes
     * to it show up on screen.
     */
    public GuiModMismatch(GuiScreen parent,
                          List<ManifestUtil.ModEntry> missing,
                          Runnable onContinue) {
        this.parent = parent;
        this.missing = missing;
        this.onContinue = onContinue;
    }

    @Override
    public void func_73866_w_() {
        // Clearing first keeps repeated setup from stacking duplicate buttons.
        this.field_146292_n.clear();
        // Both buttons sit 30 px above the bottom edge and are 150 wide; the left one ends 4 px
        // left of centre and the right one starts 4 px right of it, leaving an 8 px gap.
        int bottomY = this.field_146295_m - 30;
        this.field_146292_n.add(new GuiButton(BTN_CANCEL,
            this.field_146294_l / 2 - 154, bottomY, 150, 20, "Annulla"));
        this.field_146292_n.add(new GuiButton(BTN_CONTINUE,
            this.field_146294_l / 2 + 4, bottomY, 150, 20, "Continua comunque"));
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        if (button.field_146127_k == BTN_CANCEL) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == BTN_CONTINUE) {
            // Continue does not leave this screen by itself; any switch of screen is left to the
            // callback.
            onContinue.run();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, this.field_146289_q,
            "MOD NON CORRISPONDENTI",
            "L'host ha queste mod ma tu no (o versione diversa)");

        this.func_73732_a(this.field_146289_q,
            "L'host ha queste mod ma tu no (o versione diversa):",
            this.field_146294_l / 2, 42, 0xAAAAAA);

        int y = 64;
        // At most 12 entries are listed, 12 px apart from y=64; with 15 missing mods, 12 lines are
        // drawn and the overflow line at y=208 reads '... e altri 3'.
        int max = Math.min(missing.size(), 12);
        for (int i = 0; i < max; i++) {
            ManifestUtil.ModEntry m = missing.get(i);
            String line = "  " + m.modid + "  " + m.version;
            this.func_73731_b(this.field_146289_q, line,
                this.field_146294_l / 2 - 180, y, 0xFFCCCC);
            y += 12;
        }
        if (missing.size() > max) {
            this.func_73732_a(this.field_146289_q,
                "... e altri " + (missing.size() - max),
                this.field_146294_l / 2, y, 0x888888);
            y += 14;
        }

        this.func_73732_a(this.field_146289_q,
            "Se procedi, MC potrebbe crashare al join.",
            this.field_146294_l / 2, this.field_146295_m - 60, 0xFFAA55);

        // Called last so the buttons are drawn on top of the background and text.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
