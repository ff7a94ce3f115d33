// Stand-in for the app's signaling/media/relay server (not the real one), written for local runs
// and tests. This file: entry point, media WebSocket, relay and direct TCP ports.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs everything the viewer app talks to, on 127.0.0.1: HTTP + WebSockets (hub at /hubs/session,
 * media channel at /ws/media) on one port, plus the relay and direct TCP ports.
 */
public final class StubServer implements Closeable {
    static final int MSG_FRAME = 1, MSG_INPUT = 2;
    private static final long FRAME_POLL_MS = 200, FRAME_MAX_GAP_MS = 2000;

    /** Server settings; a port of 0 picks a free port. An empty pcs list means the two defaults. */
    public static final class Options {
        public int port = 5080, relayPort = 5143, directPort = 5144;
        public String user = "tecnico", password = "senha123";
        public final List<String> pcs = new ArrayList<>();
        /** False: answers GetOnlineClientIds as an unknown method, like a server that only has IsClientOnline. */
        public boolean batchOnline = true;

        /** Adds a simulated PC; id has 9 digits, with or without dashes. */
        public Options pc(String id, String name, boolean accepts) {
            pcs.add(id + ":" + name + ":" + (accepts ? "accept" : "refuse"));
            return this;
        }

        /** All three ports 0 (ephemeral), for tests. */
        public static Options ephemeral() {
            Options o = new Options();
            o.port = o.relayPort = o.directPort = 0;
            return o;
        }

        public static Options parse(String[] args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String name = args[i];
                if (i + 1 >= args.length) throw new IllegalArgumentException("Missing value for " + name);
                String value = args[++i];
                switch (name) {
                    case "--port" -> o.port = Integer.parseInt(value);
                    case "--relay-port" -> o.relayPort = Integer.parseInt(value);
                    case "--direct-port" -> o.directPort = Integer.parseInt(value);
                    case "--user" -> o.user = value;
                    case "--password" -> o.password = value;
                    case "--pc" -> o.pcs.add(value);
                    default -> throw new IllegalArgumentException("Unknown option " + name);
                }
            }
            return o;
        }
    }

    /** A support session between a technician (supporter) and a simulated PC (host). */
    static final class Session {
        final String id = UUID.randomUUID().toString();
        final SimulatedPc pc;
        final String supporterId, supporterName;
        private final List<Runnable> onEnd = new ArrayList<>();
        private boolean ended;

        Session(SimulatedPc pc, String supporterId, String supporterName) {
            this.pc = pc;
            this.supporterId = supporterId;
            this.supporterName = supporterName;
        }

        synchronized boolean ended() { return ended; }

        /** Runs action when the session ends, or at once if it already has. */
        void onEnd(Runnable action) {
            synchronized (this) {
                if (!ended) { onEnd.add(action); return; }
            }
            action.run();
        }

        void end() {
            List<Runnable> actions;
            synchronized (this) {
                if (ended) return;
                ended = true;
                actions = new ArrayList<>(onEnd);
            }
            actions.forEach(Runnable::run);
        }
    }

    /** Receives one frame; throwing stops the stream. */
    interface FrameSink {
        void send(SimulatedPc.Frame frame) throws Exception;
    }

    final Options options;
    final Map<String, SimulatedPc> pcs = new LinkedHashMap<>(); // by digits
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon("stub-scheduler", r, false));
    private final SignalRHub hub = new SignalRHub(this);
    private final MockWebServer web = new MockWebServer();
    private final ServerSocket relay, direct;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    private StubServer(Options options) throws IOException {
        this.options = options;
        List<String> specs = options.pcs.isEmpty()
                ? List.of("123-456-789:PC-ESCRITORIO:accept", "987-654-321:PC-CAIXA:refuse") : options.pcs;
        for (String spec : specs) {
            int first = spec.indexOf(':'), last = spec.lastIndexOf(':');
            String id = first < 0 ? "" : spec.substring(0, first), mode = spec.substring(last + 1);
            if (first == last || digits(id).length() != 9 || !mode.matches("accept|refuse")) {
                throw new IllegalArgumentException("Bad --pc (want ID:NAME:accept|refuse): " + spec);
            }
            pcs.put(digits(id), new SimulatedPc(normalizeId(id), spec.substring(first + 1, last), mode.equals("accept")));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
        web.start(loopback, options.port);
        ServerSocket r = null;
        try {
            r = bind(loopback, options.relayPort);
            relay = r;
            direct = bind(loopback, options.directPort);
        } catch (IOException e) {
            if (r != null) closeQuietly(r);
            web.shutdown();
            scheduler.shutdownNow();
            throw e;
        }
        daemon("stub-relay-accept", () -> acceptLoop(relay, this::serveRelay), true);
        daemon("stub-direct-accept", () -> acceptLoop(direct, this::serveDirect), true);
        scheduler.scheduleAtFixedRate(hub::pingAll, 10, 10, TimeUnit.SECONDS);
    }

    /** Starts a server; throws if a port is taken. */
    public static StubServer start(Options options) throws IOException {
        return new StubServer(options);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer s = start(Options.parse(args));
        System.out.println("HTTP/WebSocket (hub /hubs/session, media /ws/media): " + s.baseUrl());
        System.out.println("Relay TCP: 127.0.0.1:" + s.relayPort());
        System.out.println("Direct TCP: 127.0.0.1:" + s.directPort()
                + " (streams " + s.pcs.values().iterator().next().id() + ")");
        for (SimulatedPc pc : s.pcs.values()) {
            System.out.println("PC " + pc.id() + " " + pc.machineName() + " " + (pc.accepts() ? "accept" : "refuse"));
        }
        Thread.currentThread().join(); // runs until killed
    }

    public int httpPort() { return web.getPort(); }
    public int relayPort() { return relay.getLocalPort(); }
    public int directPort() { return direct.getLocalPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + httpPort(); }

    /** The simulated PC with this id (any formatting), or null. */
    public SimulatedPc pc(String id) { return pcs.get(digits(id)); }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        scheduler.shutdownNow();
        sessions.values().forEach(Session::end);
        relay.close();
        direct.close();
        sockets.forEach(StubServer::closeQuietly);
        web.shutdown(); // also closes the WebSocket connections
    }

    private MockResponse route(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        boolean upgrade = "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
        if (path.equals("/hubs/session/negotiate") && "POST".equals(request.getMethod())) return hub.negotiate();
        if (path.equals("/hubs/session") && upgrade) return hub.upgrade(request.getRequestUrl().queryParameter("id"));
        if (path.equals("/ws/media") && upgrade) return new MockResponse().withWebSocketUpgrade(new MediaChannel());
        return new MockResponse().setResponseCode(404).setBody("Not found");
    }

    /**
     * Streams a PC's frames to sink on its own daemon thread: one at once, then whenever the PC
     * changed (polled every 200 ms) and at least every 2 s, while alive holds and the sink works.
     */
    void streamFrames(String name, SimulatedPc pc, BooleanSupplier alive, FrameSink sink) {
        daemon(name, () -> {
            long lastVersion = -1, lastSent = 0;
            try {
                while (!closed && alive.getAsBoolean()) {
                    SimulatedPc.Frame frame = pc.frame();
                    long now = System.nanoTime();
                    if (frame.version() != lastVersion || now - lastSent >= FRAME_MAX_GAP_MS * 1_000_000) {
                        sink.send(frame);
                        lastVersion = frame.version();
                        lastSent = now;
                    }
                    Thread.sleep(FRAME_POLL_MS);
                }
            } catch (Exception e) {
                // The receiver went away; the stream simply ends.
            }
        }, true);
    }

    /** Ends a session: stops its streams and closes its media/relay channels. */
    Session endSession(String sessionId) {
        Session s = sessionId == null ? null : sessions.remove(sessionId);
        if (s != null) s.end();
        return s;
    }

    /** [width LE][height LE][jpeg], the frame payload used by every channel. */
    static byte[] framePayload(SimulatedPc.Frame f) {
        return ByteBuffer.allocate(8 + f.jpeg().length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(f.width()).putInt(f.height()).put(f.jpeg()).array();
    }

    /** The /ws/media channel: join message, "ok", then binary frames out and input in. */
    private final class MediaChannel extends WebSocketListener {
        private volatile Session session;
        private volatile boolean open = true;

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (session != null) return;
            JsonObject join;
            try {
                join = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                ws.close(4000, "Mensagem de entrada inválida.");
                return;
            }
            Session s = sessions.get(join.has("sessionId") ? join.get("sessionId").getAsString() : "");
            if (s == null || s.ended()) {
                ws.close(4004, "Sessão não encontrada.");
            } else if (!join.has("clientId") || !digits(join.get("clientId").getAsString()).equals(digits(s.supporterId))) {
                ws.close(4003, "Técnico não autorizado nesta sessão.");
            } else {
                session = s;
                ws.send("ok");
                s.onEnd(() -> ws.close(1000, "Sessão encerrada"));
                streamFrames("stub-media-frames", s.pc, () -> open && !s.ended(), f -> {
                    byte[] payload = framePayload(f);
                    byte[] msg = new byte[payload.length + 1];
                    msg[0] = MSG_FRAME;
                    System.arraycopy(payload, 0, msg, 1, payload.length);
                    if (!ws.send(ByteString.of(msg))) throw new IOException("media channel closed");
                });
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            Session s = session;
            if (s == null) {
                ws.close(4000, "Mensagem de entrada inválida.");
            } else if (bytes.size() > 1 && bytes.getByte(0) == MSG_INPUT) {
                applyInput(s.pc, bytes.substring(1).utf8());
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            open = false;
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) {
            open = false;
        }
    }

    private static void applyInput(SimulatedPc pc, String json) {
        try {
            pc.apply(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            // Malformed input is ignored, as a PC would drop it.
        }
    }

    // ---- Relay and direct TCP ports: [int32 LE len][type][payload] packets ----

    private interface SocketHandler {
        void serve(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket server, SocketHandler handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                sockets.add(socket);
                daemon("stub-tcp-" + socket.getPort(), () -> {
                    try {
                        handler.serve(socket);
                    } catch (IOException | RuntimeException e) {
                        // Peer gone or bad data: drop the connection.
                    } finally {
                        closeQuietly(socket);
                        sockets.remove(socket);
                    }
                }, true);
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void serveRelay(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        socket.setSoTimeout(15_000);
        byte[] hello = new byte[readLength(in)];
        in.readFully(hello);
        socket.setSoTimeout(0);
        JsonObject join = JsonParser.parseString(new String(hello, StandardCharsets.UTF_8)).getAsJsonObject();
        Session s = sessions.get(join.has("sessionId") ? join.get("sessionId").getAsString() : "");
        if (s == null || s.ended()) return;
        s.onEnd(() -> closeQuietly(socket));
        servePackets(socket, in, s.pc, s::ended);
    }

    private void serveDirect(Socket socket) throws IOException {
        servePackets(socket, new DataInputStream(socket.getInputStream()), pcs.values().iterator().next(), () -> false);
    }

    /** Streams frame packets to the socket and applies input packets until either side stops. */
    private void servePackets(Socket socket, DataInputStream in, SimulatedPc pc, BooleanSupplier ended) throws IOException {
        OutputStream out = socket.getOutputStream();
        streamFrames("stub-tcp-frames", pc, () -> !socket.isClosed() && !ended.getAsBoolean(),
                f -> writePacket(out, MSG_FRAME, framePayload(f)));
        while (!ended.getAsBoolean()) {
            byte[] packet = new byte[readLength(in)];
            in.readFully(packet);
            if (packet.length > 1 && packet[0] == MSG_INPUT) {
                applyInput(pc, new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8));
            }
        }
    }

    private static int readLength(DataInputStream in) throws IOException {
        int len = Integer.reverseBytes(in.readInt());
        if (len < 1 || len > 16 << 20) throw new IOException("bad packet length " + len);
        return len;
    }

    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length + 1).put((byte) type).put(payload).array());
        out.flush();
    }

    // ---- small helpers ----

    static String digits(String id) {
        return id == null ? "" : id.replaceAll("\\D", "");
    }

    /** ddd-ddd-ddd when the id has 9 digits, else the trimmed id. */
    static String normalizeId(String id) {
        String d = digits(id);
        return d.length() == 9 ? d.substring(0, 3) + "-" + d.substring(3, 6) + "-" + d.substring(6) : id.trim();
    }

    static Thread daemon(String name, Runnable body, boolean start) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        if (start) t.start();
        return t;
    }

    private static ServerSocket bind(InetAddress address, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        return s;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing left to do
        }
    }
}
