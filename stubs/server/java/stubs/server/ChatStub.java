/*
 * Stand-in for the chat server (socket.io over TLS at chat.polyv.net:8000): accepts only tokens the token
 * stand-in issued; on event "message", LOGIN joins the user to its room, answers onSliceID and tells
 * the room; SPEAK goes to the room with the sender's user; any other EVENT goes to the room as sent.
 */
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public final class ChatStub {
    private static SocketIOServer server;

    private ChatStub() {
    }

    static synchronized void start() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(8000);
        // the same self-signed key as the HTTPS stand-ins (javax.net.ssl.keyStore)
        config.setKeyStore(new FileInputStream(System.getProperty("javax.net.ssl.keyStore")));
        config.setKeyStorePassword(System.getProperty("javax.net.ssl.keyStorePassword"));
        config.setKeyStoreFormat("PKCS12");
        config.setSSLProtocol("TLS");
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> StubServers.TOKENS.contains(data.getSingleUrlParam("token")));
        server = new SocketIOServer(config);
        server.addEventListener("message", String.class, (client, data, ackRequest) -> onMessage(client, data));
        server.start();
    }

    /** A token as the token service issues it, for a second client that plays another user. */
    public static String issueToken() {
        String token = UUID.randomUUID().toString();
        StubServers.TOKENS.add(token);
        return token;
    }

    /** Drops every connection without a goodbye, as a restart of the server would, and comes back. */
    public static synchronized void restart() throws IOException {
        server.stop();
        start();
    }

    /** Disconnects every client from the server's side. */
    public static void disconnectAll() {
        for (SocketIOClient client : server.getAllClients()) {
            client.disconnect();
        }
    }

    private static void onMessage(SocketIOClient client, String data) throws Exception {
        ObjectNode message = (ObjectNode) StubServers.JSON.readTree(data);
        String event = message.path("EVENT").asText();
        if ("LOGIN".equals(event)) {
            JsonNode values = message.path("values");
            ObjectNode user = StubServers.JSON.createObjectNode()
                    .put("nick", values.path(0).asText())
                    .put("pic", values.path(1).asText())
                    .put("userId", values.path(2).asText());
            String roomId = message.path("roomId").asText();
            client.set("user", user);
            client.set("room", roomId);
            client.joinRoom(roomId);
            client.sendEvent("message", "{\"EVENT\":\"onSliceID\"}");
            message.set("user", user);
            server.getRoomOperations(roomId).sendEvent("message", client, message.toString());
            return;
        }
        String roomId = client.get("room");
        if (roomId == null) {
            return;
        }
        if ("SPEAK".equals(event)) {
            message.set("user", (JsonNode) client.get("user"));
        }
        server.getRoomOperations(roomId).sendEvent("message", message.toString());
    }
}
