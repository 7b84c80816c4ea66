/*
 * Forge event listeners: one adds a button to each main menu as it is built, and the other catches
 * that button's click by id and opens the world hub or the login screen.
 */
package it.welvovan.fnovamod.client;

import it.welvovan.fnovamod.api.NotificationPoller;
import it.welvovan.fnovamod.auth.SessionStore;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Aggiunge al menu principale il bottone "Welvovan Worlds" (con il numero di
 * richieste in attesa) e apre l'hub, o il login se non c'e' sessione.
 */
public class GuiEventHandler {

    /**
     * onAction recognizes the button only through this id.
     */
    private static final int BTN_WELVOVAN = 0x57E1;

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.getGui() instanceof GuiMainMenu)) return;
        GuiScreen menu = event.getGui();
        // Read once when the menu is built, so the count in the label changes only when the menu
        // is rebuilt.
        int pending = NotificationPoller.pendingTotal;
        event.getButtonList().add(new GuiButton(BTN_WELVOVAN,
                menu.field_146294_l / 2 - 100, menu.field_146295_m / 4 + 48 + 72 + 12 + 24, 200, 20,
                "Welvovan Worlds" + (pending > 0 ? " (" + pending + ")" : "")));
    }

    @SubscribeEvent
    public void onAction(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        if (!(event.getGui() instanceof GuiMainMenu) || event.getButton().field_146127_k != BTN_WELVOVAN) return;
        GuiScreen menu = event.getGui();
        menu.field_146297_k.func_147108_a(SessionStore.isLoggedIn() ? new GuiWorldList(menu) : new GuiLogin(menu));
        // Cancelling the Pre event keeps the menu's own handler from also acting on this click.
        event.setCanceled(true);
    }
}
