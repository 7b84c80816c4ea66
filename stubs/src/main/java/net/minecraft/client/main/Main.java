package net.minecraft.client.main;

// Stand-in (stubs/) dell'avvio di Minecraft 1.10.2 con Forge: non e' il codice di Mojang.
// Uso: Main --gameDir DIR --username NAME --mod CLASSE_MOD ; poi i comandi su stdin.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.fml.common.Loader;

public class Main {

    /**
     * Unlike Minecraft's real launcher, this stub takes a --mod class to load and then reads
     * commands from stdin, queueing quit when input ends.
     */
    public static void main(String[] args) throws Exception {
        File gameDir = new File(".");
        String username = "Player";
        String modClass = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = new File(args[i + 1]);
            else if (args[i].equals("--username")) username = args[i + 1];
            else if (args[i].equals("--mod")) modClass = args[i + 1];
        }
        Minecraft mc = new Minecraft(gameDir, username);
        if (modClass != null) Loader.instance().loadMod(modClass);
        mc.func_147108_a(new GuiMainMenu());

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) commands.add(line);
            } catch (IOException ignored) {
            }
            commands.add("quit");
        }, "Console");
        console.setDaemon(true);
        console.start();
        mc.run(commands);
    }
}
