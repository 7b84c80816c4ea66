/*
 * Runs the Welvovan login. Pressing the login button sets IN_PROGRESS and hands a callback to
 * LoginFlow.start, which reports success, error or cancellation. Each callback passes its work to
 * func_152344_a before touching this screen. On success the next screen depends on the session:
 * without a Minecraft username the user goes to GuiSetupMcUsername, otherwise to the world list.
 * Leaving the screen calls LoginFlow.cancelActive.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.auth.LoginFlow;
import it.welvovan.fnovamod.auth.SessionStore;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

/**
 * Schermata di login Welvovan (Discord via browser).
 */
public class GuiLogin extends GuiScreen
{
    /**
     * Button ids matched in the button handler.
     */
    private static final int BTN_LOGIN    = 1;
    private static final int BTN_BACK     = 0;

    private final GuiScreen parent;

    /**
     * IN_PROGRESS disables the login button and colors the message yellow; ERROR colors it red.
     */
    private enum State { IDLE, IN_PROGRESS, ERROR }
    private State state = State.IDLE;
    private String message = "";

    public GuiLogin(GuiScreen parent)
    {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_()
    {
        rebuildButtons();
    }

    /**
     * Rebuilt after each state change because the login button's field_146124_l flag is set only
     * when the button is created.
     */
    private void rebuildButtons()
    {
        this.field_146292_n.clear();

        int btnW = 220;
        int btnH = 20;
        int cx   = this.field_146294_l / 2;

        GuiButton login = new GuiButton(BTN_LOGIN, cx - btnW / 2, this.field_146295_m / 2 - 10, btnW, btnH,
            "Accedi con Discord");
        login.field_146124_l = (state != State.IN_PROGRESS);
        this.field_146292_n.add(login);

        this.field_146292_n.add(new GuiButton(BTN_BACK, cx - 100, this.field_146295_m - 30, 200, 20, "Indietro"));
    }

    @Override
    public void func_146281_b()
    {
        LoginFlow.cancelActive();   // Indietro o Esc durante l'attesa del browser
        super.func_146281_b();
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException
    {
        if (button.field_146127_k == BTN_BACK) {
            // Back returns to the screen this one was opened from.
            this.field_146297_k.func_147108_a(parent);
            return;
        }
        if (button.field_146127_k == BTN_LOGIN) {
            state = State.IN_PROGRESS;
            message = "Apertura browser, autorizza su Discord...";
            rebuildButtons();
            LoginFlow.start(new LoginFlow.Callback() {
                @Override public void onSuccess(SessionStore s) {
                    Minecraft.func_71410_x().func_152344_a(() -> {
                        // A null or empty username means setup is still needed.
                        if (s.mcUsername == null || s.mcUsername.isEmpty()) {
                            // GuiSetupMcUsername gets a new world list as its parent, so both
                            // skipping and saving a name lead there.
                            GuiLogin.this.field_146297_k.func_147108_a(
                                new GuiSetupMcUsername(new GuiWorldList(null)));
                        } else {
                            GuiLogin.this.field_146297_k.func_147108_a(new GuiWorldList(null));
                        }
                    });
                }
                @Override public void onError(String msg) {
                    Minecraft.func_71410_x().func_152344_a(() -> {
                        // Error and cancel both rebuild the buttons, which enables login again so
                        // the user can retry.
                        state = State.ERROR;
                        message = "Errore: " + msg;
                        rebuildButtons();
                    });
                }
                @Override public void onCancelled() {
                    Minecraft.func_71410_x().func_152344_a(() -> {
                        // Cancel goes back to IDLE rather than ERROR, so its notice is drawn in
                        // gray.
                        state = State.IDLE;
                        message = "Login annullato.";
                        rebuildButtons();
                    });
                }
            });
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        WelvovanStyle.drawBackground(this);
        WelvovanStyle.drawHeader(this, this.field_146289_q,
            "WELVOVAN WORLDS", "Tools for gamers, made by a gamer.");

        this.func_73732_a(this.field_146289_q, "Accedi per gestire i tuoi mondi",
            this.field_146294_l / 2, this.field_146295_m / 2 - 55, WelvovanStyle.INK_DIM);

        // Red for ERROR, yellow while in progress, gray otherwise.
        int color = (state == State.ERROR) ? 0xFF5555 :
                    (state == State.IN_PROGRESS) ? 0xFFFF55 : 0xAAAAAA;
        if (!message.isEmpty()) {
            this.func_73732_a(this.field_146289_q, message,
                this.field_146294_l / 2, this.field_146295_m / 2 + 30, color);
        }

        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
