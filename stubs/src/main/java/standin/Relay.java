package standin;

// Stand-in (stubs/) del relay TCP di Welvovan: non e' il relay vero. Parla il framing di TunnelClient
// [len:u32][op:u8][streamId:u32][payload]: REGISTER con un ticket valido (o il --token dei servizi)
// apre una porta pubblica su 127.0.0.1; ogni connessione li' diventa uno stream (NEW_STREAM, DATA,
// CLOSE) sulla connessione di controllo dell'host.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class Relay {

    private static final int REGISTER = 1, ASSIGNED = 2, REJECTED = 3, NEW_STREAM = 4, CLOSE = 5, DATA = 6;
    private static final Gson GSON = new Gson();

    private final Services services;
    private final String addressHost;
    private final ServerSocket server;

    Relay(Services services, int port, String addressHost) throws IOException {
        this.services = services;
        this.addressHost = addressHost;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket control = server.accept();
                    daemon(() -> tunnel(control));
                } catch (IOException ignored) {
                }
            }
        });
    }

    int port() { return server.getLocalPort(); }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void tunnel(Socket control) {
        Map<Integer, Socket> streams = new ConcurrentHashMap<>();
        try (Socket c = control) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
            Object[] reg = readFrame(in);
            JsonObject req = JsonParser.parseString(new String((byte[]) reg[2], StandardCharsets.UTF_8)).getAsJsonObject();
            if ((int) reg[0] != REGISTER || !(services.takeTicket(Services.str(req, "ticket"))
                    || services.isServiceToken(Services.str(req, "token")))) {
                writeJson(out, REJECTED, Services.map("error", "ticket o token non valido"));
                System.out.println("relay: REGISTER rifiutato");
                return;
            }
            try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                String address = addressHost + ":" + listener.getLocalPort();
                writeJson(out, ASSIGNED, Services.map("externalPort", listener.getLocalPort(), "address", address));
                System.out.println("relay: mondo " + Services.str(req, "worldId") + " su " + address);
                AtomicInteger nextId = new AtomicInteger(1);
                daemon(() -> {
                    while (!listener.isClosed()) {
                        try {
                            Socket peer = listener.accept();
                            int id = nextId.getAndIncrement();
                            streams.put(id, peer);
                            write(out, NEW_STREAM, id, new byte[0], 0);
                            daemon(() -> pump(peer, id, out, streams));
                        } catch (IOException ignored) {
                        }
                    }
                });
                while (true) {
                    Object[] f = readFrame(in);
                    Socket peer = (int) f[0] == CLOSE ? streams.remove((int) f[1]) : streams.get((int) f[1]);
                    if (peer == null) continue;
                    if ((int) f[0] == CLOSE) {
                        peer.close();
                    } else if ((int) f[0] == DATA) {
                        try {
                            peer.getOutputStream().write((byte[]) f[2]);
                        } catch (IOException e) {
                            peer.close();
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // connessione di controllo chiusa: si chiudono anche gli stream
        } finally {
            for (Socket s : streams.values()) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Byte del giocatore verso l'host; a fine connessione CLOSE. */
    private static void pump(Socket peer, int id, DataOutputStream out, Map<Integer, Socket> streams) {
        byte[] buf = new byte[32 * 1024];
        try {
            InputStream in = peer.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) write(out, DATA, id, buf, n);
        } catch (IOException ignored) {
        }
        try {
            if (streams.remove(id) != null) write(out, CLOSE, id, new byte[0], 0);
            peer.close();
        } catch (IOException ignored) {
        }
    }

    /** { op, streamId, payload } */
    private static Object[] readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 9 || len > 64 * 1024 + 9) throw new IOException("frame di lunghezza " + len);
        int op = in.readUnsignedByte();
        int id = in.readInt();
        byte[] payload = new byte[len - 9];
        in.readFully(payload);
        return new Object[] {op, id, payload};
    }

    private static void writeJson(DataOutputStream out, int op, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        write(out, op, 0, b, b.length);
    }

    private static void write(DataOutputStream out, int op, int id, byte[] payload, int len) throws IOException {
        synchronized (out) {
            out.writeInt(9 + len);
            out.writeByte(op);
            out.writeInt(id);
            out.write(payload, 0, len);
            out.flush();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "Relay");
        t.setDaemon(true);
        t.start();
    }
}
