/*
 * Never logs in or enters a world; it only shows the server's first reply line, unlike Minecraft,
 * which runs the login protocol.
 */
package net.minecraft.client.multiplayer;

// Stand-in (stubs/) di GuiConnecting di Minecraft 1.10.2: si connette via TCP a host:port, manda il
// nome del giocatore su una riga e mostra la riga di risposta del server, o l'errore.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

public class GuiConnecting extends GuiScreen {

    private final GuiScreen parent;
    private volatile String status = "Connecting to the server...";

    public GuiConnecting(GuiScreen parent, Minecraft mc, String host, int port) {
        this.parent = parent;
        String name = mc.func_110432_I().func_111285_a();
        Thread t = new Thread(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 10_000);
                s.setSoTimeout(15_000);
                OutputStream out = s.getOutputStream();
                out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                status = line != null ? line : "Connection lost";
            } catch (IOException e) {
                status = "Connection failed: " + e;
            }
        }, "Server Connector");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void func_73866_w_() {
        field_146292_n.add(new GuiButton(0, field_146294_l / 2 - 100, field_146295_m / 4 + 132, 200, 20, "Cancel"));
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73732_a(field_146289_q, status, field_146294_l / 2, field_146295_m / 2 - 50, 0xFFFFFF);
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }
}
