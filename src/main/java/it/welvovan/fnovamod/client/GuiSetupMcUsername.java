/*
 * Asks for the Minecraft username after the first login and stores it both on the backend and in
 * the local SessionStore. submit checks the field, sets submitting, and sends a POST on a separate
 * thread named FNovaMod-McUsername. The session is updated and saved only after a 200 reply. Both
 * outcomes are passed to func_152344_a: success returns to parent, and failure clears submitting
 * and shows the error. While submitting is true, keys are ignored and the confirm button is
 * disabled.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.ApiClient;
import it.welvovan.fnovamod.api.FNovaModConfig;
import it.welvovan.fnovamod.auth.SessionStore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

/**
 * Popup primo-login: chiede il Minecraft username per la whitelist.
 * Confirm -> POST /auth/mc_username su backend, salva nella sessione locale.
 * Skip -> torna alla schermata precedente senza salvare.
 */
public class GuiSetupMcUsername extends GuiScreen
{
    private static final int BTN_SKIP    = 0;
    private static final int BTN_CONFIRM = 1;

    private final GuiScreen parent;
    private GuiTextField input;
    /**
     * True from a valid submit until the request fails; on success the screen is left without
     * resetting it.
     */
    private boolean submitting = false;
    private String message = "";
    /**
     * Color for message: red on errors, yellow while saving, gray at first.
     */
    private int messageColor = 0xAAAAAA;

    public GuiSetupMcUsername(GuiScreen parent)
    {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_()
    {
        Keyboard.enableRepeatEvents(true);
        int inputW = 250;
        this.input = new GuiTextField(0, this.field_146289_q,
            this.field_146294_l / 2 - inputW / 2, this.field_146295_m / 2, inputW, 20);
        // The 16 here matches the length limit checked in submit.
        this.input.func_146203_f(16);
        // Pre-fill con il nome Minecraft corrente del client (best guess)
        String suggested = Minecraft.func_71410_x().func_110432_I() != null
            ? Minecraft.func_71410_x().func_110432_I().func_111285_a() : "";
        this.input.func_146180_a(suggested != null ? suggested : "");
        this.input.func_146195_b(true);
        rebuildButtons();
    }

    /**
     * Recreated after each change of submitting so the confirm label and its field_146124_l flag
     * follow it.
     */
    private void rebuildButtons()
    {
        this.field_146292_n.clear();
        this.field_146292_n.add(new GuiButton(BTN_SKIP, this.field_146294_l / 2 - 154, this.field_146295_m - 30, 150, 20, "Salta"));
        GuiButton ok = new GuiButton(BTN_CONFIRM, this.field_146294_l / 2 + 4, this.field_146295_m - 30, 150, 20,
            submitting ? "Salvo..." : "Conferma");
        ok.field_146124_l = !submitting;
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
        // Every key, Esc included, is ignored while a request runs.
        if (submitting) return;
        // Enter submits whatever the field holds; other keys go to the field first and reach the
        // base handler only when the field refuses them.
        if (keyCode == Keyboard.KEY_RETURN) { submit(); return; }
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
        if (button.field_146127_k == BTN_SKIP) {
            this.field_146297_k.func_147108_a(parent);
        } else if (button.field_146127_k == BTN_CONFIRM) {
            submit();
        }
    }

    private void submit()
    {
        String name = input.func_146179_b().trim();
        // Rejects a blank trimmed name or one over 16 characters; the state is unchanged, so the
        // buttons are not rebuilt.
        if (name.isEmpty() || name.length() > 16) {
            message = "Nome non valido (3-16 caratteri).";
            messageColor = 0xFF5555;
            return;
        }
        submitting = true;
        message = "Salvataggio...";
        messageColor = 0xFFFF55;
        rebuildButtons();

        // The request runs off the calling thread; name is effectively final, so the lambda can
        // capture it.
        new Thread(() -> {
            try {
                URL url = new URL(FNovaModConfig.get().apiBase + "/auth/mc_username");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                ApiClient.applyAuth(c);
                c.setRequestProperty("Content-Type", "application/json");
                // Backslashes are escaped before quotes, otherwise the backslash added for each
                // quote would be doubled; a"b becomes {"mc_username":"a\"b"}.
                String body = "{\"mc_username\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                // Any status other than 200, other 2xx codes included, becomes an IOException such
                // as "HTTP 401", which the catch shows as "Errore: HTTP 401".
                if (status != 200) throw new IOException("HTTP " + status);

                // Persisti in session locale
                SessionStore s = SessionStore.get();
                // The session changes only after the backend accepts the name, so a failed request
                // leaves the local value as it was.
                s.mcUsername = name;
                s.save();

                // The return to parent is passed to func_152344_a, like the error update below,
                // rather than done directly on this thread.
                Minecraft.func_71410_x().func_152344_a(() ->
                    this.field_146297_k.func_147108_a(parent));
            } catch (Exception e) {
                FNovaMod.LOGGER.error("[FNovaMod] mc_username save error", e);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    // Clearing submitting and rebuilding enables Conferma again so the user can
                    // retry.
                    submitting = false;
                    message = "Errore: " + e.getMessage();
                    messageColor = 0xFF5555;
                    rebuildButtons();
                });
            }
        }, "FNovaMod-McUsername").start();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        WelvovanStyle.drawBackground(this);
        this.func_73732_a(this.field_146289_q, "SETUP WELVOVAN",
            this.field_146294_l / 2, this.field_146295_m / 2 - 70, WelvovanStyle.INK);
        this.func_73732_a(this.field_146289_q,
            "Il tuo Minecraft username e' usato per la whitelist",
            this.field_146294_l / 2, this.field_146295_m / 2 - 50, 0xAAAAAA);
        this.func_73732_a(this.field_146289_q,
            "(serve a far entrare solo i membri nei mondi condivisi)",
            this.field_146294_l / 2, this.field_146295_m / 2 - 36, 0x888888);

        this.func_73731_b(this.field_146289_q, "Minecraft username:",
            this.field_146294_l / 2 - 125, this.field_146295_m / 2 - 14, 0xCCCCCC);
        input.func_146194_f();

        if (!message.isEmpty()) {
            this.func_73732_a(this.field_146289_q, message,
                this.field_146294_l / 2, this.field_146295_m / 2 + 30, messageColor);
        }

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
