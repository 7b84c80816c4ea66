package it.welvovan.fnovamod;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.Services;

/**
 * Base dei test che girano come i giocatori: servizi stand-in avviati nel test
 * su porte libere, client stand-in in processi loro; il test fa la parte del
 * browser e degli altri giocatori via HTTP.
 */
public abstract class ClientTest {

    /**
     * The token the services are started with.
     */
    protected static final String SERVICE_TOKEN = "token-di-servizio";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Services services;
    private final List<Client> clients = new ArrayList<>();

    @Before
    public void startServices() throws IOException {
        // Port 0 lets the services take free ports. The actual ones are read back through
        // apiPort() and relayPort().
        services = new Services(0, 0, SERVICE_TOKEN, "localhost");
    }

    @After
    public void stopAll() {
        // Clients are killed before the services stop.
        for (Client c : clients) c.close();
        services.stop();
    }

    /** Client nuovo, o riavviato se la cartella del giocatore c'e' gia'. */
    protected Client client(String name, String extraConfig) throws IOException {
        // The same name maps to the same folder under tmp, so a second call with that name
        // restarts on the saved config and files.
        Client c = new Client(new File(tmp.getRoot(), name), name, services.apiPort(), services.relayPort(), extraConfig);
        clients.add(c);
        return c;
    }

    /** Minecraft stand-in in questo processo, con la config che punta ai servizi. */
    protected void inProcessGame(String name) throws IOException {
        // newFolder fails if the folder already exists, so this can be called only once per name
        // in a test.
        File game = tmp.newFolder(name);
        new Minecraft(game, name);
        new File(game, "config").mkdirs();
        Files.write(new File(game, "config/fnovamod.json").toPath(),
                ("{\"apiBase\":\"http://127.0.0.1:" + services.apiPort() + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** Client passato da login e nome Minecraft (quello proposto): mostra l'hub. */
    protected Client loggedIn(String name, String extraConfig) throws IOException {
        Client c = client(name, extraConfig);
        signIn(c);
        c.screenUntil("GuiSetupMcUsername");
        c.send("key 28");
        c.screenUntil("GuiWorldList");
        return c;
    }

    /** Menu -> "Accedi con Discord", poi il test fa da browser per quel giocatore. */
    protected void signIn(Client c) throws IOException {
        c.send("click Welvovan Worlds", "click Accedi con Discord");
        // The listener port is taken from the client's own log line.
        browse(c.expect("listener su localhost:(\\d+)"), c.name);
    }

    /** La parte del browser: la pagina di login del servizio rimanda al listener del client. */
    protected void browse(String port, String user) throws IOException {
        // Redirects are followed, so the 200 is the answer of the client's listener reached after
        // the service's redirect.
        HttpURLConnection c = (HttpURLConnection) new URL(api("/auth/discord/login?port=" + port + "&user=" + user)).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    /** Token di un utente (creato se serve), per agire come lui via HTTP. */
    protected String token(String user) throws IOException {
        // Port 1 is never contacted: the redirect is not followed, and the token is cut from its
        // Location after the last "token=".
        HttpURLConnection c = (HttpURLConnection) new URL(api("/auth/discord/login?port=1&user=" + user)).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location").replaceAll(".*token=", "");
    }

    protected Response http(String token, String method, String path, String json) throws IOException {
        // A null json means no body and no Content-Type.
        return http(token, method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    protected Response http(String token, String method, String path, byte[] body, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(api(path)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestProperty("Content-Type", type);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        Response r = new Response();
        r.code = c.getResponseCode();
        // Codes of 400 and above are read from the error stream. When that stream is null the body
        // is empty.
        InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
        r.body = in == null ? new byte[0] : readAll(in);
        return r;
    }

    /** Crea un mondo come owner. */
    protected void createWorld(String token, String id) throws IOException {
        // The display name is the id itself. Only 201 is accepted.
        assertEquals(201, http(token, "POST", "/worlds", "{\"id\":\"" + id + "\",\"name\":\"" + id + "\"}").code);
    }

    /** Il mondo com'e' nella lista dell'utente, o null. */
    protected JsonObject world(String token, String id) throws IOException {
        for (com.google.gson.JsonElement e : http(token, "GET", "/worlds", (String) null).json().getAsJsonArray("worlds")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private String api(String path) {
        return "http://127.0.0.1:" + services.apiPort() + path;
    }

    /**
     * Arguments alternate entry name and content. An odd count throws on the missing last content.
     */
    protected static byte[] zip(String... nameAndContent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndContent[i]));
                z.write(nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** File (non cartelle) di uno zip, nome -> contenuto. */
    protected static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Only files are kept. The TreeMap sorts entries by name, so printed maps compare
                // easily.
                if (!e.isDirectory()) files.put(e.getName(), new String(readAll(z), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream. The buffer is never empty, so 0 does not
        // occur.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    protected static class Response {
        public int code;
        public byte[] body;

        public JsonObject json() {
            // The body must be a JSON object; any other value throws.
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
