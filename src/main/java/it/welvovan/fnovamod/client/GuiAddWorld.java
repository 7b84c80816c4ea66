/*
 * Screen that asks the backend for access to another player's world, given a world code or a URL
 * that ends with it. Typing goes to a single text field. The request button calls request(), which
 * pulls the id out of the text, sets sending and calls ApiClient.joinWorldAsync with two
 * callbacks. While sending is true, keys are dropped and the request button is rebuilt with its
 * flag off. Each callback either clears sending and shows a coloured message, or returns to
 * parent. message and messageColor are shared state that the draw method reads on every frame.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.api.ApiClient;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Schermata "Aggiungi (codice/URL)": chiede l'accesso a un mondo altrui
 * dato il suo codice o un URL che finisce col codice.
 */
public class GuiAddWorld extends GuiScreen
{
    /**
     * Button ids; func_146284_a tells the two buttons apart only by these values.
     */
    private static final int BTN_BACK    = 0;
    private static final int BTN_REQUEST = 1;

    private final GuiScreen parent;
    private GuiTextField input;
    /**
     * True from the moment a request leaves until a callback answers; it blocks typing and is
     * copied into the request button on each rebuild.
     */
    private boolean sending = false;
    private String message = "";
    /**
     * Grey by default; request() switches it to red for errors, yellow while sending and green
     * once the request is pending.
     */
    private int messageColor = 0xAAAAAA;

    public GuiAddWorld(GuiScreen parent)
    {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_()
    {
        // Turned back off in func_146281_b, since LWJGL keeps this keyboard setting across
        // screens.
        Keyboard.enableRepeatEvents(true);
        int inputW = 300;
        this.input = new GuiTextField(0, this.field_146289_q,
            this.field_146294_l / 2 - inputW / 2, this.field_146295_m / 2 - 10, inputW, 20);
        this.input.func_146203_f(256);
        this.input.func_146195_b(true);
        rebuildButtons();
    }

    private void rebuildButtons()
    {
        // Clearing before adding means that calling this again after each change of sending
        // replaces the two buttons instead of stacking copies.
        this.field_146292_n.clear();
        int bottomY = this.field_146295_m - 30;
        this.field_146292_n.add(new GuiButton(BTN_BACK, this.field_146294_l / 2 - 154, bottomY, 150, 20, "Annulla"));
        GuiButton ok = new GuiButton(BTN_REQUEST, this.field_146294_l / 2 + 4, bottomY, 150, 20, "Richiedi accesso");
        ok.field_146124_l = !sending;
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
        // While a request is out, every key is dropped, including those super would otherwise
        // handle.
        if (sending) return;
        // The key reaches super only when the text field does not take it.
        if (!input.func_146201_a(typedChar, keyCode)) {
            super.func_73869_a(typedChar, keyCode);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException
    {
        input.func_146192_a(mouseX, mouseY, mouseButton);
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException
    {
        if (button.field_146127_k == BTN_BACK) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == BTN_REQUEST) {
            request();
        }
    }

    private void request()
    {
        String text = input.func_146179_b().trim();
        // L'id e' l'ultima parte non vuota dopo '/', tagliata al primo '.'
        // (es. https://host/w/mondo1 o mondo1.worlds.example).
        String id = "";
        for (String part : text.split("/")) {
            if (!part.isEmpty()) id = part;
        }
        // A part that begins with a dot ends up empty here and is caught by the check below.
        if (id.indexOf('.') >= 0) id = id.substring(0, id.indexOf('.'));
        // Blank input, or input made only of slashes, also ends here with id still empty.
        if (id.isEmpty()) {
            message = "Inserisci il codice del mondo o il suo URL.";
            messageColor = 0xFF5555;
            return;
        }

        // The flag and the rebuild come before the call, so the button already reflects sending
        // before any response can arrive.
        sending = true;
        message = "Invio richiesta per " + id + "...";
        messageColor = 0xFFFF55;
        rebuildButtons();
        ApiClient.joinWorldAsync(id,
            resp -> {
                // A "pending" status keeps the screen open so the player sees the waiting message;
                // any other status returns straight to parent.
                if ("pending".equals(resp.status)) {
                    sending = false;
                    message = "Richiesta inviata: in attesa di approvazione.";
                    messageColor = 0x55FF55;
                    rebuildButtons();
                } else {
                    this.field_146297_k.func_147108_a(parent);
                }
            },
            err -> {
                sending = false;
                // Exceptions without a message are shown by their simple class name.
                message = "Errore: " + (err.getMessage() != null ? err.getMessage() : err.getClass().getSimpleName());
                messageColor = 0xFF5555;
                rebuildButtons();
            });
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, this.field_146289_q,
            "AGGIUNGI MONDO", "Chiedi l'accesso con il codice o l'URL del mondo");
        this.func_73731_b(this.field_146289_q, "Codice o URL:",
            this.field_146294_l / 2 - 150, this.field_146295_m / 2 - 22, 0xCCCCCC);
        input.func_146194_f();
        // An empty message means nothing has happened yet, so no line is drawn.
        if (!message.isEmpty()) {
            this.func_73732_a(this.field_146289_q, message,
                this.field_146294_l / 2, this.field_146295_m / 2 + 25, messageColor);
        }
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
