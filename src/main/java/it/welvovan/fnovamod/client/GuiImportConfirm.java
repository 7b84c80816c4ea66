/*
 * Lets the user publish one local save folder to Welvovan under a chosen subdomain id and a
 * display name. The constructor measures the folder once. The init method builds two text fields,
 * the name pre-filled with the folder name and the id with its sanitized form, and then the
 * buttons. sanitize runs again on every draw for the subdomain preview and again on confirm, so
 * characters left in the id field never reach the import. confirm moves state from IDLE or ERROR
 * to IMPORTING and starts SyncEngine.importLocalAsync, whose callbacks update message and state;
 * rebuildButtons must follow each state change so the confirm button matches it.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.sync.SyncEngine;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Schermata di conferma import di un singolo save. Permette di scegliere:
 * - id (sottodominio target) — auto-suggerito da save name normalizzato
 * - nome cosmetico (mostrato nella lista)
 *
 * Click conferma -> import asincrono.
 * Successo -> torna a GuiWorldList.
 */
public class GuiImportConfirm extends GuiScreen
{
    /**
     * Button ids compared against button.field_146127_k in the button handler.
     */
    private static final int BTN_BACK    = 0;
    private static final int BTN_CONFIRM = 1;

    private final GuiScreen parent;
    private final File saveDir;
    private final long saveSize;

    private GuiTextField idInput;
    private GuiTextField nameInput;

    /**
     * IMPORTING blocks every key and the confirm button, and ERROR turns the status message red.
     */
    private enum State { IDLE, IMPORTING, DONE, ERROR }
    private State state = State.IDLE;
    private String message = "";

    public GuiImportConfirm(GuiScreen parent, File saveDir)
    {
        this.parent = parent;
        this.saveDir = saveDir;
        // The size is computed once here by walking the whole tree and is only shown in the
        // header, so later changes to the folder are not reflected.
        this.saveSize = dirSize(saveDir);
    }

    @Override
    public void func_73866_w_()
    {
        // Repeat events switched on here are switched back off in func_146281_b.
        Keyboard.enableRepeatEvents(true);
        int inputW = 250;
        int x = this.field_146294_l / 2 - inputW / 2;

        // Nome cosmetico (campo iniziale)
        this.nameInput = new GuiTextField(0, this.field_146289_q, x, this.field_146295_m / 2 - 30, inputW, 20);
        // The name is limited to 64 characters and the id to 32; the id gets the folder name
        // through sanitize, so "My World" becomes "myworld".
        this.nameInput.func_146203_f(64);
        this.nameInput.func_146180_a(saveDir.getName());

        // ID (sottodominio — auto-suggerito pulito)
        this.idInput = new GuiTextField(1, this.field_146289_q, x, this.field_146295_m / 2 + 5, inputW, 20);
        this.idInput.func_146203_f(32);
        this.idInput.func_146180_a(sanitize(saveDir.getName()));

        rebuildButtons();
    }

    /**
     * Clears and recreates both buttons from the current state, so it must run after every state
     * change; while IMPORTING the confirm button reads "Importo..." and its field_146124_l is
     * false.
     */
    private void rebuildButtons()
    {
        this.field_146292_n.clear();
        int bottomY = this.field_146295_m - 30;
        this.field_146292_n.add(new GuiButton(BTN_BACK, this.field_146294_l / 2 - 154, bottomY, 150, 20, "Annulla"));
        GuiButton ok = new GuiButton(BTN_CONFIRM, this.field_146294_l / 2 + 4, bottomY, 150, 20,
            state == State.IMPORTING ? "Importo..." : "Conferma");
        ok.field_146124_l = (state != State.IMPORTING);
        this.field_146292_n.add(ok);
    }

    @Override
    public void func_146281_b()
    {
        Keyboard.enableRepeatEvents(false);
        super.func_146281_b();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException
    {
        // While importing every key is swallowed, Esc included.
        if (state == State.IMPORTING) return;
        // The name field gets the key first; if it is not focused or refuses the key, the id field
        // is tried next.
        if (nameInput.func_146206_l() && nameInput.func_146201_a(typedChar, keyCode)) return;
        if (idInput.func_146206_l()) {
            // Solo caratteri validi per l'id, piu' backspace, frecce, canc e incolla; Esc chiude
            if ((Character.isLetterOrDigit(typedChar) || typedChar == '-' || typedChar == '_' || keyCode == Keyboard.KEY_BACK || keyCode == Keyboard.KEY_LEFT || keyCode == Keyboard.KEY_RIGHT || keyCode == Keyboard.KEY_DELETE || typedChar < ' ')
                && idInput.func_146201_a(typedChar, keyCode)) return;
            // Keys filtered out or refused by the id field stop here and only Esc falls through to
            // the base handler; letters outside a-z still pass the filter and are removed later by
            // sanitize.
            if (keyCode != Keyboard.KEY_ESCAPE) return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException
    {
        nameInput.func_146192_a(mouseX, mouseY, mouseButton);
        idInput.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException
    {
        if (button.field_146127_k == BTN_BACK) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == BTN_CONFIRM) {
            confirm();
        }
    }

    /**
     * Validates the inputs, switches to IMPORTING and starts the import; the three callbacks
     * report progress text, success and failure.
     */
    private void confirm()
    {
        // The id is sanitized again because the field can still hold upper-case or non-ASCII
        // letters: "Città-1" becomes "citt-1", and an id like "!!!" becomes empty and is rejected
        // below.
        String id = sanitize(idInput.func_146179_b());
        String name = nameInput.func_146179_b().trim();
        if (id.isEmpty()) {
            state = State.ERROR;
            message = "ID non valido (solo a-z 0-9 - _).";
            rebuildButtons();
            return;
        }
        // A blank display name falls back to the id.
        if (name.isEmpty()) name = id;
        state = State.IMPORTING;
        message = "Preparo " + name + "...";
        rebuildButtons();

        SyncEngine.importLocalAsync(saveDir, id, name,
            (phase, m) -> this.message = m,
            worldId -> {
                FNovaMod.LOGGER.info("[FNovaMod] import OK -> " + worldId);
                // On success a new world list replaces this screen instead of parent.
                this.field_146297_k.func_147108_a(new GuiWorldList(null));
            },
            err -> {
                state = State.ERROR;
                // Exceptions without a message are reported by class name, e.g.
                // "SocketTimeoutException".
                String em = err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName();
                // Text containing "409" or "already" is treated as an id clash and shown as a hint
                // to pick another id; any other error text is shown as it is.
                if (em.contains("409") || em.toLowerCase().contains("already")) {
                    message = "ID gia' usato. Scegli un nome diverso.";
                } else {
                    message = "Errore: " + em;
                }
                rebuildButtons();
            });
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, this.field_146289_q,
            "IMPORTA SU WELVOVAN",
            "Save: " + saveDir.getName() + "  (" + human(saveSize) + ")");

        // Nome
        this.func_73731_b(this.field_146289_q, "Nome (mostrato nella lista):",
            this.field_146294_l / 2 - 125, this.field_146295_m / 2 - 42, 0xCCCCCC);
        nameInput.func_146194_f();

        // ID
        this.func_73731_b(this.field_146289_q, "ID/codice (a-z 0-9 - _):",
            this.field_146294_l / 2 - 125, this.field_146295_m / 2 - 7, 0xCCCCCC);
        idInput.func_146194_f();

        // Recomputed each frame so the preview shows exactly the id confirm would send.
        String id = sanitize(idInput.func_146179_b());
        String preview = id.isEmpty() ? "(scegli un id)" : id + ".worlds.example";
        this.func_73732_a(this.field_146289_q,
            "Sottodominio: " + preview, this.field_146294_l / 2, this.field_146295_m / 2 + 35, 0x99FFAA);

        if (!message.isEmpty()) {
            // Red for ERROR, yellow while IMPORTING, green otherwise.
            int color = (state == State.ERROR) ? 0xFF5555 :
                        (state == State.IMPORTING) ? 0xFFFF55 : 0x55FF55;
            this.func_73732_a(this.field_146289_q, message, this.field_146294_l / 2, this.field_146295_m / 2 + 55, color);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Lower-cases with Locale.ROOT so the result does not depend on the user's locale, then keeps
     * only a-z, 0-9, '-' and '_'; "My World 2!" gives "myworld2".
     */
    static String sanitize(String s)
    {
        StringBuilder out = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') out.append(c);
        }
        return out.toString();
    }

    private static long dirSize(File dir)
    {
        long total = 0;
        File[] kids = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, which counts as 0
        // bytes.
        if (kids == null) return 0;
        for (File k : kids) {
            // Recurses into subfolders and adds up file lengths; three files of 100 bytes spread
            // over nested folders total 300.
            if (k.isDirectory()) total += dirSize(k);
            else total += k.length();
        }
        return total;
    }

    private static String human(long bytes)
    {
        // Units below GB use integer division and truncate, so 1536 gives "1 KB" and 5,000,000
        // gives "4 MB"; GB keeps one decimal, formatted with the default locale.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
