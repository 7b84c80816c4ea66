/*
 * Lists local worlds found in the game directory's saves folder as buttons labelled with each
 * world's name and total size on disk, and hands the chosen one to an import confirmation screen.
 * Setup scans the folder first, then builds buttons whose ids map back to positions in the sorted
 * list. A UiState value decides which buttons appear and which status text is drawn. The back
 * button returns to the screen that opened this one.
 */
package it.welvovan.fnovamod.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Schermata selettore save locali: lista save in `.minecraft/saves/`, click per importare.
 */
public class GuiSaveSelector extends GuiScreen
{
    private static final int BTN_BACK = 0;
    private static final int BTN_SAVE_BASE = 100;

    private final GuiScreen parent;
    private List<File> saves = new ArrayList<>();

    /**
     * Only LIST shows save buttons and only IMPORTING disables the back button; DONE also relabels
     * it, and DONE and ERROR each draw their own status text.
     */
    private enum UiState { LIST, IMPORTING, DONE, ERROR }
    private UiState state = UiState.LIST;
    private String progressText = "";
    private String errorMsg = null;

    public GuiSaveSelector(GuiScreen parent)
    {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_()
    {
        // Saves are rescanned before buttons are built because the button labels and ids both come
        // from the fresh list.
        loadSavesList();
        rebuildButtons();
    }

    private void loadSavesList()
    {
        File savesDir = new File(Minecraft.func_71410_x().field_71412_D, "saves");
        File[] children = savesDir.listFiles();
        saves.clear();
        if (children != null) {
            for (File c : children) {
                // Only subfolders containing level.dat count as saves; if listing the saves folder
                // fails, listFiles gives null and the list stays empty.
                if (c.isDirectory() && new File(c, "level.dat").exists()) {
                    saves.add(c);
                }
            }
        }
        // Sort alphabetically
        saves.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
    }

    private void rebuildButtons()
    {
        this.field_146292_n.clear();
        int rowW = 300;
        int rowH = 20;
        int x = this.field_146294_l / 2 - rowW / 2;
        int y = 70;

        if (state == UiState.LIST) {
            // Only the first 8 sorted saves get buttons, placed 24 px apart starting at y=70.
            int max = Math.min(saves.size(), 8);
            for (int i = 0; i < max; i++) {
                File f = saves.get(i);
                // Each label walks the whole save tree, and this repeats every time the buttons
                // are rebuilt.
                long sz = dirSize(f);
                String label = f.getName() + "  [" + human(sz) + "]";
                // The button id is 100 plus the list index, so the third save gets id 102.
                this.field_146292_n.add(new GuiButton(BTN_SAVE_BASE + i, x, y + i * 24, rowW, rowH, label));
            }
        }

        boolean enabled = (state == UiState.LIST || state == UiState.DONE || state == UiState.ERROR);
        GuiButton back = new GuiButton(BTN_BACK, this.field_146294_l / 2 - 100, this.field_146295_m - 30, 200, 20,
            state == UiState.DONE ? "Torna alla lista" : "Indietro");
        back.field_146124_l = enabled;
        this.field_146292_n.add(back);
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException
    {
        if (button.field_146127_k == BTN_BACK) {
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        // The range check against the list size ignores any id that is not a save button; id 102
        // selects saves.get(2).
        if (button.field_146127_k >= BTN_SAVE_BASE && button.field_146127_k < BTN_SAVE_BASE + saves.size()) {
            File save = saves.get(button.field_146127_k - BTN_SAVE_BASE);
            // The confirm screen receives this screen's parent rather than this screen itself.
            this.field_146297_k.func_147108_a(new GuiImportConfirm(parent, save));
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, this.field_146289_q,
            "IMPORTA MONDO LOCALE", "Click su un save per caricarlo su Welvovan");

        if (state == UiState.LIST && saves.isEmpty()) {
            this.func_73732_a(this.field_146289_q,
                "Nessun save trovato in .minecraft/saves/",
                this.field_146294_l / 2, 100, 0xAAAAAA);
        } else if (state == UiState.IMPORTING) {
            this.func_73732_a(this.field_146289_q,
                "Importazione in corso...", this.field_146294_l / 2, 100, 0xFFFF55);
            this.func_73732_a(this.field_146289_q, progressText,
                this.field_146294_l / 2, 116, 0xFFFFFF);
        } else if (state == UiState.DONE) {
            this.func_73732_a(this.field_146289_q, "Successo!",
                this.field_146294_l / 2, 100, 0x55FF55);
            this.func_73732_a(this.field_146289_q, progressText,
                this.field_146294_l / 2, 116, 0xFFFFFF);
        } else if (state == UiState.ERROR) {
            this.func_73732_a(this.field_146289_q, "Errore importazione:",
                this.field_146294_l / 2, 100, 0xFF5555);
            String m = errorMsg != null ? errorMsg : "?";
            // Long messages are cut to 77 characters plus '...', 80 characters in total.
            if (m.length() > 80) m = m.substring(0, 77) + "...";
            this.func_73732_a(this.field_146289_q, m,
                this.field_146294_l / 2, 116, 0xFFAAAA);
        }

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Sums file lengths recursively; a folder whose listing fails adds 0 instead of throwing.
     */
    private static long dirSize(File dir)
    {
        long total = 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (File k : kids) {
            if (k.isDirectory()) total += dirSize(k);
            else total += k.length();
        }
        return total;
    }

    /**
     * Units step by 1024, and below GB integer division truncates, so 1536 bytes shows as '1 KB'
     * while 1610612736 bytes shows as '1.5 GB'.
     */
    private static String human(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
