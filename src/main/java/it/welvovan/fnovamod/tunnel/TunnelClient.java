/*
 * Keeps one TCP connection to a relay, registers a world on it, then carries any number of remote
 * peer connections over that link as numbered streams inside length-prefixed frames. start()
 * publishes the instance in ACTIVE and runs the control loop on a pooled daemon thread; that loop
 * registers, waits for the assignment, then dispatches incoming frames. Each NEW_STREAM opens a
 * local socket plus a reader task that copies local bytes back as DATA frames, while incoming DATA
 * is written to the matching local socket. Writes to the relay share one lock so frames from
 * different threads never interleave.
 */
package it.welvovan.fnovamod.tunnel;

import com.google.gson.Gson;

import it.welvovan.fnovamod.FNovaMod;
import it.welvovan.fnovamod.api.ApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Client persistente del tunnel Welvovan.
 *
 * Protocollo binario-framed:
 *
 *   [len:u32][op:u8][streamId:u32][payload:bytes]
 *
 * Un solo socket TCP verso il relay serve sia il controllo (REGISTER /
 * ASSIGNED / NEW_STREAM / CLOSE) sia tutti i dati dei
 * peer remoti (DATA frame fra relay e client).
 *
 * Quando arriva NEW_STREAM(id) il client apre un socket verso
 * `localhost:lanPort` e bridgea bidirezionalmente.
 */
public class TunnelClient {

    private static final byte OP_REGISTER  = 1;
    private static final byte OP_ASSIGNED  = 2;
    private static final byte OP_REJECTED  = 3;
    private static final byte OP_NEW_STREAM= 4;
    private static final byte OP_CLOSE     = 5;
    private static final byte OP_DATA      = 6;
    private static final byte OP_PING      = 7;
    private static final byte OP_PONG      = 8;

    private static final Gson GSON = new Gson();

    /**
     * Holds the last started client; stop() clears it only if it still points to that client, so
     * stopping an older instance leaves a newer one in place.
     */
    private static final AtomicReference<TunnelClient> ACTIVE = new AtomicReference<>();

    /** Ritorna il tunnel attualmente in esecuzione (se c'è uno). */
    public static TunnelClient getActive() { return ACTIVE.get(); }

    /**
     * Called from the control thread; onClosed follows onAssigned or onError once the control loop
     * ends, whatever the cause.
     */
    public interface Callback {
        void onAssigned(String address, int externalPort);
        void onError(Throwable err);
        void onClosed();
    }

    private final String relayHost;
    private final int relayPort;
    private final String token;
    private final String worldId;
    private final String user;
    private final int lanPort;
    private final Callback cb;

    /**
     * Daemon threads do not keep the JVM alive; the pool runs the control loop plus one reader
     * task per open stream.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FNovaMod-Tunnel");
        t.setDaemon(true);
        return t;
    });

    /**
     * Serializes frame writes from the control thread and every stream reader.
     */
    private final Object writeLock = new Object();
    /**
     * Maps the relay's stream id to its local socket; concurrent because the control thread and
     * reader tasks both add and remove entries.
     */
    private final Map<Integer, Socket> streams = new ConcurrentHashMap<>();

    /**
     * Cleared by stop() or closeAll(); once false, errors from the control loop are no longer
     * reported through onError.
     */
    private volatile boolean running = true;
    /**
     * Assigned inside runControl, so writeFrame can only be used after the control connection is
     * open.
     */
    private Socket control;
    private DataInputStream in;
    private DataOutputStream out;

    public TunnelClient(String relayHost, int relayPort, String token, String worldId, String user, int lanPort, Callback cb) {
        this.relayHost = relayHost;
        this.relayPort = relayPort;
        this.token = token;
        this.worldId = worldId;
        this.user = user;
        this.lanPort = lanPort;
        this.cb = cb;
    }

    /**
     * Returns at once; connecting and registering happen on the pool, and results arrive only
     * through the callback.
     */
    public void start() {
        ACTIVE.set(this);
        pool.submit(this::runControl);
    }

    /**
     * Closing the control socket makes the blocked readFrame throw; with running already false the
     * error is not reported, but onClosed still runs.
     */
    public void stop() {
        running = false;
        closeAll();
        ACTIVE.compareAndSet(this, null);
    }

    private void runControl() {
        try {
            control = new Socket();
            control.setKeepAlive(true);
            control.connect(new InetSocketAddress(relayHost, relayPort), 8000);
            in = new DataInputStream(new BufferedInputStream(control.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(control.getOutputStream()));

            // Prova a REGISTER usando un ticket dal backend.
            // Fallback al token condiviso se il ticket non è disponibile.
            String ticket = null;
            // A thrown exception or a null ticket both lead to the shared-token body; the ticket
            // body carries no user field.
            try { ticket = ApiClient.getRelayTicketSync(); }
            catch (Exception ex) { FNovaMod.LOGGER.warn("[FNovaMod] relay ticket fetch failed, fallback shared token: " + ex); }

            String regBody;
            if (ticket != null) {
                // JSON is built by hand, so every value goes through esc to escape backslashes and
                // quotes.
                regBody = "{\"ticket\":\"" + esc(ticket) + "\",\"worldId\":\"" + esc(worldId) + "\"}";
            } else {
                regBody = "{\"token\":\"" + esc(token) + "\",\"worldId\":\"" + esc(worldId) + "\",\"user\":\"" + esc(user) + "\"}";
            }
            writeFrame(OP_REGISTER, 0, regBody.getBytes(StandardCharsets.UTF_8));

            // Aspetta ASSIGNED (o REJECTED).
            Frame f = readFrame();
            if (f.op == OP_REJECTED) {
                // REJECTED carries JSON with an error field; a payload that parses to null is
                // reported as "?".
                AssignedResp err = GSON.fromJson(new String(f.payload, StandardCharsets.UTF_8), AssignedResp.class);
                cb.onError(new IOException("relay rejected: " + (err != null ? err.error : "?")));
                return;
            }
            if (f.op != OP_ASSIGNED) {
                cb.onError(new IOException("frame inatteso 0x" + Integer.toHexString(f.op & 0xff)));
                return;
            }
            AssignedResp resp = GSON.fromJson(new String(f.payload, StandardCharsets.UTF_8), AssignedResp.class);
            FNovaMod.LOGGER.info("[FNovaMod] tunnel ASSIGNED " + resp.address + " (lan=" + lanPort + ")");
            cb.onAssigned(resp.address, resp.externalPort);

            // readFrame blocks until a frame arrives; the loop normally ends with an exception
            // when the socket is closed.
            while (running) {
                f = readFrame();
                handle(f);
            }
        } catch (Throwable t) {
            if (running) {
                FNovaMod.LOGGER.warn("[FNovaMod] tunnel error: " + t);
                cb.onError(t);
            }
        } finally {
            closeAll();
            cb.onClosed();
        }
    }

    /**
     * DATA for an unknown stream id is dropped; a failed write to the local socket closes that
     * stream and sends CLOSE to the relay.
     */
    private void handle(Frame f) throws IOException {
        switch (f.op) {
            case OP_NEW_STREAM:
                openLocalStream(f.streamId);
                break;
            case OP_CLOSE:
                closeStream(f.streamId, false);
                break;
            case OP_DATA: {
                Socket s = streams.get(f.streamId);
                if (s != null) {
                    try {
                        OutputStream os = s.getOutputStream();
                        os.write(f.payload);
                        os.flush();
                    } catch (IOException e) {
                        closeStream(f.streamId, true);
                    }
                }
                break;
            }
            default:
                // ignora
        }
    }

    private void openLocalStream(int sid) {
        // Connessione locale subito, sul thread di controllo: i DATA che
        // seguono NEW_STREAM devono gia' trovare lo stream in `streams`.
        Socket local = new Socket();
        try {
            // The 5000 ms connect timeout blocks all incoming frames on the control thread while
            // it runs.
            local.connect(new InetSocketAddress("127.0.0.1", lanPort), 5000);
        } catch (IOException e) {
            FNovaMod.LOGGER.warn("[FNovaMod] tunnel local stream " + sid + " err: " + e);
            try { local.close(); } catch (IOException ignored) {}
            closeStream(sid, true);
            return;
        }
        // Registered before the reader starts, so DATA handled right after NEW_STREAM finds the
        // socket.
        streams.put(sid, local);
        pool.submit(() -> {
            try {
                FNovaMod.LOGGER.info("[FNovaMod] tunnel stream " + sid + " connesso a localhost:" + lanPort);

                // Forward server → relay (DATA)
                InputStream lin = local.getInputStream();
                // Each outgoing DATA frame carries at most 32768 payload bytes, under the
                // 65536-byte payload limit readFrame applies to incoming frames.
                byte[] buf = new byte[32 * 1024];
                int n;
                // read returns -1 at end of stream; a socket closed by closeStream ends here with
                // an exception, and either way the finally block sends CLOSE.
                while ((n = lin.read(buf)) > 0) {
                    writeFrame(OP_DATA, sid, buf, 0, n);
                }
            } catch (IOException e) {
                FNovaMod.LOGGER.warn("[FNovaMod] tunnel local stream " + sid + " err: " + e);
            } finally {
                try { local.close(); } catch (IOException ignored) {}
                streams.remove(sid);
                try { writeFrame(OP_CLOSE, sid, null); } catch (IOException ignored) {}
            }
        });
    }

    /**
     * sendClose is true when the stream ends on this side, so the relay learns of it; false when
     * the relay asked for the close.
     */
    private void closeStream(int sid, boolean sendClose) {
        Socket s = streams.remove(sid);
        if (s != null) { try { s.close(); } catch (IOException ignored) {} }
        if (sendClose) {
            try { writeFrame(OP_CLOSE, sid, null); } catch (IOException ignored) {}
        }
    }

    /**
     * Closing the control socket unblocks readFrame in the control loop.
     */
    private void closeAll() {
        running = false;
        for (Socket s : streams.values()) { try { s.close(); } catch (IOException ignored) {} }
        streams.clear();
        if (control != null) { try { control.close(); } catch (IOException ignored) {} }
    }

    private Frame readFrame() throws IOException {
        // The length counts op byte, 4-byte stream id and payload: a 100-byte payload gives 109,
        // so valid totals run from 9 to 65545.
        int total = in.readInt();
        if (total < 9 || total > (64 * 1024) + 9) {
            throw new IOException("bad frame len " + total);
        }
        int op = in.readUnsignedByte();
        int sid = in.readInt();
        int plen = total - 9;
        byte[] payload = new byte[plen];
        if (plen > 0) in.readFully(payload);
        Frame f = new Frame();
        // Read as unsigned then narrowed; the op constants are all small positive values, so the
        // switch comparisons still match.
        f.op = (byte) op;
        f.streamId = sid;
        f.payload = payload;
        return f;
    }

    private void writeFrame(byte op, int sid, byte[] payload) throws IOException {
        writeFrame(op, sid, payload, 0, payload != null ? payload.length : 0);
    }

    private void writeFrame(byte op, int sid, byte[] payload, int off, int len) throws IOException {
        synchronized (writeLock) {
            // Mirrors readFrame: a 32768-byte chunk is written with length 32777.
            out.writeInt(9 + len);
            out.writeByte(op);
            out.writeInt(sid);
            if (len > 0) out.write(payload, off, len);
            out.flush();
        }
    }

    private static String esc(String s) {
        // A null value becomes an empty JSON string rather than the text null.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static class Frame {
        byte op;
        int streamId;
        byte[] payload;
    }

    /**
     * Parsed from both ASSIGNED and REJECTED payloads; fields absent from the JSON keep their
     * defaults, 0 or null.
     */
    private static class AssignedResp {
        int externalPort;
        String address;
        String error;
    }
}
