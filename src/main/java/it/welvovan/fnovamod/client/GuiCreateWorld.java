/*
 * Screen that registers a new, empty world on the backend under a player-chosen id and display
 * name. Keys go first to the name field, then to the id field through a per-character filter built
 * on GuiImportConfirm.sanitize, then to super. create() checks the id, sets creating and runs
 * SyncEngine.registerWorld on a separate thread. The outcome comes back through func_152344_a,
 * which either returns to parent or clears creating and shows the error. creating drives the
 * button label, the button flag and the message colour.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.sync.SyncEngine;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Schermata "Crea mondo nuovo": nome e id come in {@link GuiImportConfirm}.
 * Il mondo viene registrato vuoto sul backend; il primo Play lo genera.
 * Successo -> torna alla lista, che si ricarica.
 */
public class GuiCreateWorld extends GuiScreen
{
    private static final int BTN_BACK   = 0;
    private static final int BTN_CREATE = 1;

    private final GuiScreen parent;
    private GuiTextField nameInput;
    private GuiTextField idInput;
    /**
     * Set by create() and cleared only when registration fails; on success the screen is left with
     * it still set.
     */
    private boolean creating = false;
    /**
     * Holds either the progress text or an error; the draw method picks its colour from creating,
     * not from the text.
     */
    private String message = "";

    public GuiCreateWorld(GuiScreen parent)
    {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_()
    {
        Keyboard.enableRepeatEvents(true);
        int inputW = 250;
        int x = this.field_146294_l / 2 - inputW / 2;
        this.nameInput = new GuiTextField(0, this.field_146289_q, x, this.field_146295_m / 2 - 30, inputW, 20);
        this.nameInput.func_146203_f(64);
        this.nameInput.func_146195_b(true);
        this.idInput = new GuiTextField(1, this.field_146289_q, x, this.field_146295_m / 2 + 5, inputW, 20);
        this.idInput.func_146203_f(32);
        rebuildButtons();
    }

    private void rebuildButtons()
    {
        this.field_146292_n.clear();
        int bottomY = this.field_146295_m - 30;
        this.field_146292_n.add(new GuiButton(BTN_BACK, this.field_146294_l / 2 - 154, bottomY, 150, 20, "Annulla"));
        // While idle the label is "Crea", which is the text players and tests click; during
        // creation it reads "Creo...".
        GuiButton ok = new GuiButton(BTN_CREATE, this.field_146294_l / 2 + 4, bottomY, 150, 20,
            creating ? "Creo..." : "Crea");
        ok.field_146124_l = !creating;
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
        // All keys, Esc included, are ignored while a creation is running.
        if (creating) return;
        // The name field gets the key first; the key falls through only when that field does not
        // take it.
        if (nameInput.func_146206_l() && nameInput.func_146201_a(typedChar, keyCode)) return;
        if (idInput.func_146206_l()) {
            // Solo caratteri validi per l'id, piu' i tasti senza carattere (backspace, frecce, canc, incolla); Esc chiude
            if ((typedChar < ' ' || !GuiImportConfirm.sanitize(String.valueOf(typedChar)).isEmpty())
                && idInput.func_146201_a(typedChar, keyCode)) return;
        }
        // Keys that neither field consumed, including id characters rejected by the filter, go to
        // super.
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
        } else if (button.field_146127_k == BTN_CREATE) {
            create();
        }
    }

    private void create()
    {
        // Sanitized again because keys with a control character, such as paste, pass the key
        // filter without their text being checked.
        String id = GuiImportConfirm.sanitize(idInput.func_146179_b());
        String typed = nameInput.func_146179_b().trim();
        if (id.isEmpty()) {
            message = "ID non valido (solo a-z 0-9 - _).";
            return;
        }
        // A blank name falls back to the id: name "" with id "w1" registers as "w1".
        String name = typed.isEmpty() ? id : typed;
        creating = true;
        message = "Creo " + name + "...";
        rebuildButtons();

        // The thread itself touches no screen field; message, creating and the buttons change only
        // inside the func_152344_a callback.
        new Thread(() -> {
            String error;
            try {
                // false from registerWorld is read as an id already in use; a null error means
                // success.
                error = SyncEngine.registerWorld(id, name) ? null : "ID gia' usato. Scegli un nome diverso.";
            } catch (Exception e) {
                error = "Errore: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            // Copied into a final local because the lambda below can only capture effectively
            // final variables, and error is assigned in two branches.
            final String result = error;
            Minecraft.func_71410_x().func_152344_a(() -> {
                if (result == null) {
                    // On success the screen goes back to parent without clearing creating.
                    FNovaMod.LOGGER.info("[FNovaMod] mondo creato: " + id);
                    this.field_146297_k.func_147108_a(parent);
                    return;
                }
                creating = false;
                message = result;
                rebuildButtons();
            });
        }, "FNovaMod-CreateWorld").start();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, this.field_146289_q,
            "CREA MONDO NUOVO", "Il mondo viene generato al primo Gioca");

        this.func_73731_b(this.field_146289_q, "Nome (mostrato nella lista):",
            this.field_146294_l / 2 - 125, this.field_146295_m / 2 - 42, 0xCCCCCC);
        nameInput.func_146194_f();
        this.func_73731_b(this.field_146289_q, "ID/codice (a-z 0-9 - _):",
            this.field_146294_l / 2 - 125, this.field_146295_m / 2 - 7, 0xCCCCCC);
        idInput.func_146194_f();

        if (!message.isEmpty()) {
            // Yellow while creating, red otherwise, since a message left after creation ends can
            // only be an error.
            this.func_73732_a(this.field_146289_q, message, this.field_146294_l / 2, this.field_146295_m / 2 + 35,
                creating ? 0xFFFF55 : 0xFF5555);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
