/*
 * Starting a world writes only a one-line text level.dat and builds an IntegratedServer, and
 * leaving stops it without saving anything, unlike Minecraft, which loads and saves real world
 * data. run never returns by itself and ends only through System.exit in quit. Each pass first
 * gives queued client tasks a 20 ms slice.
 */
package net.minecraft.client;

// Stand-in (stubs/) del client Minecraft 1.10.2 con Forge, scritto dalle chiamate di FNovaMod:
// non e' il codice di Mojang. Niente grafica: un frame e' il testo che le schermate disegnano,
// e i comandi della console (stdin) fanno da mouse e tastiera.

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenWorking;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.Session;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Minecraft {

    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static Minecraft instance;

    /** Cartella del gioco (mcDataDir). */
    public final File field_71412_D;
    /** Font renderer: raccoglie il testo del frame. */
    public final FontRenderer field_71466_p = new FontRenderer();

    private final Session session;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private GuiScreen currentScreen;
    private IntegratedServer server;

    public Minecraft(File gameDir, String username) {
        this.field_71412_D = gameDir;
        this.session = new Session(username);
        gameDir.mkdirs();
        instance = this;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    /** Accoda un task da eseguire sul thread del client. */
    public void func_152344_a(Runnable task) {
        tasks.add(task);
    }

    public Session func_110432_I() {
        return session;
    }

    /** Mostra una schermata; null senza mondo in corso mostra il menu principale. */
    public void func_147108_a(GuiScreen gui) {
        if (currentScreen != null) currentScreen.func_146281_b();
        if (gui == null && server == null) gui = new GuiMainMenu();
        currentScreen = gui;
        if (gui != null) {
            ScaledResolution sr = new ScaledResolution(this);
            gui.func_146280_a(this, sr.func_78326_a(), sr.func_78328_b());
        }
    }

    /** Avvia il server integrato sul mondo saves/folder. */
    public void func_71371_a(String folder, String worldName, WorldSettings settings) {
        File dir = new File(new File(field_71412_D, "saves"), folder);
        dir.mkdirs();
        File level = new File(dir, "level.dat");
        // An existing level.dat is overwritten only when settings are given; it holds just the
        // name and the seed.
        if (settings != null || !level.exists()) {
            try (Writer w = new FileWriter(level)) {
                w.write("level.dat segnaposto: " + worldName
                        + (settings != null ? ", seed " + settings.func_77160_d() : "") + "\n");
            } catch (IOException e) {
                LOGGER.error("level.dat non scritto", e);
            }
        }
        LOGGER.info("Starting integrated server: " + worldName + " (saves/" + folder + ")");
        server = new IntegratedServer(field_71412_D, worldName);
        FMLCommonHandler.instance().setServer(server);
        Loader.instance().post(new FMLServerStartedEvent());
        func_147108_a(null);
    }

    /** "Salva ed esci": ferma il server e torna al menu principale. */
    public void leave() {
        if (server == null) return;
        func_147108_a(new GuiScreenWorking());
        Loader.instance().post(new FMLServerStoppingEvent());
        server.stop();
        server = null;
        FMLCommonHandler.instance().setServer(null);
        Loader.instance().post(new FMLServerStoppedEvent());
        System.out.print(drawFrame());
        func_147108_a(new GuiMainMenu());
    }

    /** Disegna un frame e ne restituisce il testo. */
    public String drawFrame() {
        StringBuilder out = field_71466_p.begin();
        out.append("=== ").append(currentScreen != null ? currentScreen.getClass().getSimpleName()
                : "in game: " + server.getWorldName()).append(" ===\n");
        if (server != null) {
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(
                    new ScaledResolution(this), RenderGameOverlayEvent.ElementType.ALL));
        }
        if (currentScreen != null) {
            currentScreen.func_73863_a(-1, -1, 0f);
            MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(currentScreen));
        }
        return out.append("===\n").toString();
    }

    /** Thread del client: task schedulati e un comando della console alla volta. */
    public void run(BlockingQueue<String> commands) throws InterruptedException {
        while (true) {
            runTasks(20);
            String line = commands.poll();
            if (line == null) continue;
            try {
                command(line.trim());
            } catch (Exception e) {
                LOGGER.error("comando fallito: " + line, e);
            }
        }
    }

    private void runTasks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Runnable task = tasks.poll(left, TimeUnit.MILLISECONDS);
            if (task == null) continue;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("task fallito", e);
            }
        }
    }

    private void command(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "screen": System.out.print(drawFrame()); return;
            case "wait": runTasks((long) (Double.parseDouble(arg) * 1000)); return;
            case "leave": leave(); return;
            case "quit": leave(); System.exit(0); return;
            default:
        }
        if (currentScreen == null) {
            System.out.println("nessuna schermata aperta");
        } else if (words[0].equals("click")) {
            // The button is matched by id or exact label first, then by label prefix. It is
            // pressed at its centre: for x 140 and width 200, the click lands at x 240.
            GuiButton b = findButton(arg);
            if (b == null) System.out.println("nessun bottone: " + arg);
            else currentScreen.handleMouse(b.field_146128_h + b.field_146120_f / 2, b.field_146129_i + b.field_146121_g / 2);
        } else if (words[0].equals("clickat")) {
            String[] xy = arg.split(" +");
            currentScreen.handleMouse(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        } else if (words[0].equals("type")) {
            for (char c : arg.toCharArray()) currentScreen.handleKey(c, 0);
        } else if (words[0].equals("key")) {
            currentScreen.handleKey('\0', Integer.parseInt(arg));
        } else {
            System.out.println("comandi: screen, click ID|LABEL, clickat X Y, type TEXT, key CODE, wait SECONDS, leave, quit");
        }
    }

    private GuiButton findButton(String idOrLabel) {
        for (GuiButton b : currentScreen.field_146292_n) {
            if (idOrLabel.equals(String.valueOf(b.field_146127_k)) || idOrLabel.equals(b.field_146126_j)) return b;
        }
        for (GuiButton b : currentScreen.field_146292_n) {
            if (b.field_146126_j.startsWith(idOrLabel)) return b;
        }
        return null;
    }
}
