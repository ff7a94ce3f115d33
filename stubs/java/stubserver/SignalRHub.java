// Stand-in for the app's signaling/media/relay server (not the real one), written for local runs
// and tests. This file: the SignalR hub.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The SignalR hub at /hubs/session, speaking the JSON hub protocol over WebSockets the way the
 * SignalR Java client 9.x does: negotiate, handshake, then records ending in 0x1E.
 */
final class SignalRHub {
    private static final char RS = '\u001e';
    private static final String PING = "{\"type\":6}" + RS;

    record Transport(String transport, List<String> transferFormats) {}
    record Negotiation(int negotiateVersion, String connectionId, String connectionToken, List<Transport> availableTransports) {}
    record AuthResult(boolean success, String token, String displayName, String error) {}
    record ClientInfo(String clientId, String connectionId, String machineName, String connectedAt) {}
    record SessionInfo(String sessionId, String hostClientId, String supporterClientId, String hostName, String supporterName) {}
    record ConnectionRequest(String requestId, String targetClientId, String requesterClientId, String requesterName) {}

    /** A hub method failure, reported to the caller as a completion error. */
    @SuppressWarnings("serial")
    private static final class HubError extends RuntimeException {
        HubError(String message) { super(message); }
    }

    private final StubServer server;
    private final Gson gson = new Gson(); // like the client's: byte[] travels as an array of numbers
    private final SecureRandom random = new SecureRandom();
    private final Set<String> pendingTokens = ConcurrentHashMap.newKeySet();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final Set<String> issuedIds = new HashSet<>();

    SignalRHub(StubServer server) {
        this.server = server;
    }

    MockResponse negotiate() {
        String token = UUID.randomUUID().toString();
        pendingTokens.add(token);
        Negotiation body = new Negotiation(1, UUID.randomUUID().toString(), token,
                List.of(new Transport("WebSockets", List.of("Text", "Binary"))));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    MockResponse upgrade(String token) {
        if (token == null || !pendingTokens.remove(token)) {
            return new MockResponse().setResponseCode(404).setBody("No Connection with that ID");
        }
        return new MockResponse().withWebSocketUpgrade(new Connection(token));
    }

    void pingAll() {
        connections.forEach(c -> c.sendRaw(PING));
    }

    /** Online = a simulated PC, or registered by an open hub connection (compared by digits). */
    boolean isOnline(String id) {
        String d = StubServer.digits(id);
        return !d.isEmpty() && (server.pcs.containsKey(d)
                || connections.stream().anyMatch(c -> d.equals(StubServer.digits(c.clientId))));
    }

    private synchronized String newClientId() {
        while (true) {
            String d = String.format("%09d", random.nextInt(1_000_000_000));
            if (d.charAt(0) != '0' && !server.pcs.containsKey(d) && issuedIds.add(d) && !isOnline(d)) {
                return StubServer.normalizeId(d);
            }
        }
    }

    /** One hub connection (one WebSocket). */
    private final class Connection extends WebSocketListener {
        final String connectionId;
        private final StringBuilder pending = new StringBuilder();
        private final Set<String> joined = ConcurrentHashMap.newKeySet();
        private volatile WebSocket ws;
        private boolean handshaken;
        volatile boolean open = true;
        volatile String clientId, machineName;

        Connection(String connectionId) {
            this.connectionId = connectionId;
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            ws = webSocket;
            connections.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            pending.append(text);
            int end;
            while ((end = pending.indexOf(String.valueOf(RS))) >= 0) {
                String record = pending.substring(0, end);
                pending.delete(0, end + 1);
                onRecord(record);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            onMessage(webSocket, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            drop();
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            drop();
        }

        private void drop() {
            open = false;
            connections.remove(this);
        }

        void sendRaw(String record) {
            if (open && ws != null) ws.send(record);
        }

        void send(JsonObject message) {
            sendRaw(gson.toJson(message) + RS);
        }

        /** Server-to-client event: an invocation without invocationId. */
        void event(String target, Object... args) {
            JsonObject m = new JsonObject();
            m.addProperty("type", 1);
            m.addProperty("target", target);
            m.add("arguments", gson.toJsonTree(args));
            send(m);
        }

        private void onRecord(String record) {
            JsonObject m;
            try {
                m = JsonParser.parseString(record).getAsJsonObject();
            } catch (RuntimeException e) {
                ws.close(1002, "Invalid message");
                return;
            }
            if (!handshaken) {
                handshaken = true;
                // Only the protocol name is checked here. The handshake's version field is neither
                // required nor compared, whereas an ASP.NET Core SignalR server rejects a
                // handshake without a supported version.
                if (m.has("protocol") && "json".equals(m.get("protocol").getAsString())) {
                    sendRaw("{}" + RS);
                } else {
                    sendRaw("{\"error\":\"Only the json protocol is supported.\"}" + RS);
                    ws.close(1000, null);
                }
                return;
            }
            int type = m.has("type") ? m.get("type").getAsInt() : 0;
            if (type == 1) invoke(m);
            else if (type == 7) ws.close(1000, null);
            // 6 (ping) and anything else need no answer.
        }

        private void invoke(JsonObject m) {
            String invocationId = m.has("invocationId") ? m.get("invocationId").getAsString() : null;
            JsonArray args = m.has("arguments") ? m.getAsJsonArray("arguments") : new JsonArray();
            JsonObject completion = new JsonObject();
            completion.addProperty("type", 3);
            completion.addProperty("invocationId", invocationId);
            try {
                JsonElement result = call(m.get("target").getAsString(), args);
                if (result != null) completion.add("result", result);
            } catch (HubError e) {
                completion.addProperty("error", e.getMessage());
            } catch (RuntimeException e) {
                completion.addProperty("error", "Erro no servidor: " + e);
            }
            if (invocationId != null) send(completion);
        }

        private JsonElement call(String target, JsonArray a) {
            switch (target) {
                case "Login": {
                    boolean ok = Objects.equals(str(a, 0), server.options.user)
                            && Objects.equals(str(a, 1), server.options.password);
                    return gson.toJsonTree(ok
                            ? new AuthResult(true, UUID.randomUUID().toString(), str(a, 0), null)
                            : new AuthResult(false, "", "", "Usuário ou senha inválidos."));
                }
                case "Register": {
                    String given = str(a, 0);
                    clientId = given == null || given.isBlank() ? newClientId() : StubServer.normalizeId(given);
                    machineName = str(a, 1) == null ? "" : str(a, 1);
                    ClientInfo info = new ClientInfo(clientId, connectionId, machineName, Instant.now().toString());
                    event("OnRegistered", info);
                    return gson.toJsonTree(info);
                }
                case "RequestConnection":
                    requestConnection(str(a, 0));
                    return null;
                case "JoinMediaSession":
                    joinMediaSession(session(str(a, 0)));
                    return null;
                case "SendInput":
                    session(str(a, 0)).pc.apply(a.get(1).getAsJsonObject());
                    return null;
                case "GetOnlineClientIds": {
                    if (!server.options.batchOnline) throw new HubError("Unknown hub method '" + target + "'");
                    JsonArray online = new JsonArray();
                    if (a.size() > 0 && a.get(0).isJsonArray()) {
                        for (JsonElement id : a.get(0).getAsJsonArray()) {
                            if (!id.isJsonNull() && isOnline(id.getAsString())) online.add(id);
                        }
                    }
                    return online;
                }
                case "IsClientOnline":
                    return new JsonPrimitive(isOnline(str(a, 0)));
                case "EndSession":
                    endSession(str(a, 0));
                    return null;
                default:
                    throw new HubError("Unknown hub method '" + target + "'");
            }
        }

        private void requestConnection(String target) {
            if (clientId == null) throw new HubError("Cliente não registrado. Chame Register primeiro.");
            SimulatedPc pc = server.pc(target);
            Runnable reply;
            if (pc == null) {
                reply = () -> event("OnError", "Cliente " + StubServer.normalizeId(target == null ? "" : target) + " não está online.");
            } else if (!pc.accepts()) {
                ConnectionRequest req = new ConnectionRequest(UUID.randomUUID().toString(), pc.id(), clientId, machineName);
                reply = () -> event("OnConnectionRejected", req);
            } else {
                StubServer.Session s = new StubServer.Session(pc, clientId, machineName);
                server.sessions.put(s.id, s);
                SessionInfo info = new SessionInfo(s.id, pc.id(), clientId, pc.machineName(), machineName);
                reply = () -> event("OnConnectionAccepted", info);
            }
            // Sent shortly after the completion, as the PC's answer would arrive.
            server.scheduler.schedule(reply, 100, TimeUnit.MILLISECONDS);
        }

        private StubServer.Session session(String sessionId) {
            StubServer.Session s = sessionId == null ? null : server.sessions.get(sessionId);
            if (s == null || s.ended()) throw new HubError("Sessão não encontrada.");
            return s;
        }

        private void joinMediaSession(StubServer.Session s) {
            if (!joined.add(s.id)) return; // already streaming to this connection
            server.streamFrames("stub-hub-frames", s.pc, () -> open && !s.ended(), f -> {
                if (!open) throw new IllegalStateException("hub connection closed");
                event("OnFrame", f.width(), f.height(), f.jpeg());
            });
        }

        private void endSession(String sessionId) {
            StubServer.Session s = server.endSession(sessionId);
            if (s == null) return; // unknown or already ended: nothing to do
            Set<String> parties = Set.of(StubServer.digits(s.pc.id()), StubServer.digits(s.supporterId));
            for (Connection c : connections) {
                if (c != this && parties.contains(StubServer.digits(c.clientId))) c.event("OnSessionEnded", s.id);
            }
        }
    }

    private static String str(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : null;
    }
}
