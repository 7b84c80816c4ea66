package net.minecraft.client.gui;

// Stand-in (stubs/) del menu principale di Minecraft 1.10.2: solo il titolo; i bottoni li aggiungono le mod.
public class GuiMainMenu extends GuiScreen {

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, "MINECRAFT", field_146294_l / 2, 30, 0xFFFFFF);
        func_73731_b(field_146289_q, "Minecraft 1.10.2", 2, field_146295_m - 10, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
