package net.minecraft.client.gui;

// Stand-in (stubs/) di GuiScreenWorking di Minecraft 1.10.2: la schermata di attesa al salvataggio.
public class GuiScreenWorking extends GuiScreen {

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, "Saving world", field_146294_l / 2, 70, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
