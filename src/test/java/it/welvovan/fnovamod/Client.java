/*
 * Test helper that launches a client in its own JVM and drives it through text commands on its
 * standard input. The constructor writes the config file if it is missing and starts the process
 * with stderr merged into stdout. A daemon thread then appends each output line to out. expect,
 * screen and screenUntil poll out every 50 ms under its lock, each with its own 90-second limit,
 * and on timeout fail the test with the last 60 lines. close kills the process; waitForExit is
 * meant for after a quit command.
 */
package it.welvovan.fnovamod;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Un client stand-in (stubs/) in un processo suo, avviato come da stubs/client,
 * guidato dai comandi della console come farebbe un giocatore.
 */
public class Client implements Closeable {

    /**
     * Applied to each wait on its own, so screenUntil can run longer in total, because every
     * screen() call inside it has its own limit.
     */
    private static final long TIMEOUT_MS = 90_000;

    public final String name;
    public final File gameDir;
    private final Process process;
    private final Writer console;
    /**
     * Every output line since start; shared with the reader thread, so every access holds its
     * lock.
     */
    private final List<String> out = new ArrayList<>();

    public Client(File gameDir, String name, int apiPort, int relayPort, String extraConfig) throws IOException {
        this.name = name;
        this.gameDir = gameDir;
        File config = new File(gameDir, "config/fnovamod.json");
        // The config is written only once per gameDir, so a restarted client keeps its first
        // settings.
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(config), StandardCharsets.UTF_8)) {
                // extraConfig is inserted just before the closing brace, so it must be empty or
                // start with a comma, e.g. ",\"k\":1".
                w.write("{\"apiBase\":\"http://127.0.0.1:" + apiPort + "\",\"relayHost\":\"127.0.0.1\",\"relayPort\":"
                        + relayPort + extraConfig + "}");
            }
        }
        // Same Java binary and classpath as the test JVM, so the client runs the test's classes.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", gameDir.getPath(), "--username", name, "--mod", FNovaMod.class.getName())
                .redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    synchronized (out) { out.add(line); }
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader blocked on a stuck process does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Comandi della console, uno per riga. */
    public Client send(String... commands) {
        try {
            // Each command gets its own newline; the single flush pushes them all out together.
            for (String c : commands) console.write(c + "\n");
            console.flush();
        } catch (IOException e) {
            throw new IllegalStateException(name + " non accetta comandi", e);
        }
        return this;
    }

    /** Aspetta una riga d'uscita (dall'avvio) che contenga il pattern; restituisce il primo gruppo, o la riga. */
    public String expect(String regex) {
        Pattern p = Pattern.compile(regex);
        // The whole of out is rescanned on each poll, so a line printed before this call still
        // matches. Example: pattern "listener su localhost:(\\d+)" on "listener su
        // localhost:51234" returns "51234".
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; pause()) {
            synchronized (out) {
                for (String line : out) {
                    Matcher m = p.matcher(line);
                    if (m.find()) return m.groupCount() > 0 ? m.group(1) : line;
                }
            }
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail(name + ": nessuna riga con /" + regex + "/\n" + tail());
        return null;
    }

    /** Il prossimo frame dopo un comando "screen". */
    public String screen() {
        int start;
        // The size is taken before sending, so frames printed by earlier commands are skipped.
        synchronized (out) { start = out.size(); }
        send("screen");
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; pause()) {
            synchronized (out) {
                for (int i = start; i < out.size(); i++) {
                    // A frame runs from a line starting with "=== " to the next line that is
                    // exactly "==="; if the end has not arrived yet, the next poll tries again.
                    if (!out.get(i).startsWith("=== ")) continue;
                    StringBuilder frame = new StringBuilder();
                    for (int j = i; j < out.size(); j++) {
                        if (out.get(j).matches("\\[\\d\\d:\\d\\d:\\d\\d].*")) continue;   // righe di log
                        frame.append(out.get(j)).append('\n');
                        if (j > i && out.get(j).equals("===")) return frame.toString();
                    }
                }
            }
        }
        fail(name + ": nessun frame\n" + tail());
        return null;
    }

    /** Ridisegna finche' il frame contiene il testo. */
    public String screenUntil(String text) {
        String frame = "";
        for (long end = System.currentTimeMillis() + TIMEOUT_MS; System.currentTimeMillis() < end; pause()) {
            // Each round asks for a fresh frame rather than rereading an old one.
            frame = screen();
            if (frame.contains(text)) return frame;
        }
        fail(name + ": il frame non contiene \"" + text + "\"\n" + frame + "\n" + tail());
        return null;
    }

    /** Aspetta la fine del processo (dopo quit). */
    public int waitForExit() throws InterruptedException {
        if (!process.waitFor(90, TimeUnit.SECONDS)) fail(name + " non e' uscito\n" + tail());
        return process.exitValue();
    }

    private String tail() {
        synchronized (out) {
            // The last 60 lines, or fewer when the output is shorter.
            return String.join("\n", out.subList(Math.max(0, out.size() - 60), out.size()));
        }
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the waiting loops keep going until their deadline.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Kills without waiting; ClientTest.stopAll calls it for every client it started.
        process.destroyForcibly();
    }
}
