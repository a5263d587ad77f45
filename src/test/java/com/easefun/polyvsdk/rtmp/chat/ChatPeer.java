/*
 * Joins a chat room as a second user over a websocket-only connection and logs in on connect with
 * a token from ChatStub. It keeps every JSON message it receives, so tests can ask through has
 * whether an event reached this user. The constructor returns only after the room has answered
 * with onSliceID.
 */
package com.easefun.polyvsdk.rtmp.chat;

import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.waitFor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubs.server.ChatStub;

/** Another user in a chat room, on a socket.io client of its own: a viewer, or the room's admin. */
public class ChatPeer {
    /**
     * Copy-on-write because the socket's thread appends while test threads iterate in has.
     */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final Socket socket;

    public ChatPeer(String roomId, String userId, String nick) throws Exception {
        IO.Options options = new IO.Options();
        options.query = "token=" + ChatStub.issueToken();
        options.transports = new String[]{"websocket"};
        socket = IO.socket("https://chat.polyv.net:8000", options);
        socket.on("message", args -> {
            try {
                // Payloads that are not JSON text are dropped.
                received.add(new JSONObject((String) args[0]));
            } catch (JSONException ignored) {
            }
        });
        String login = new JSONObject().put("EVENT", "LOGIN").put("roomId", roomId)
                .put("values", new JSONArray().put(nick).put("http://img.example/peer.png").put(userId)).toString();
        // Sent on every connect, so the peer logs in again if the socket reconnects.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("message", login));
        socket.connect();
        waitFor("the peer's login", () -> has("onSliceID", null));
    }

    public void send(String event, JSONObject fields) throws JSONException {
        // Adds EVENT to the caller's own object before sending it.
        socket.emit("message", fields.put("EVENT", event).toString());
    }

    /** Whether an event arrived, with the given text as its first value when text is not null. */
    public boolean has(String event, String text) {
        for (JSONObject message : received) {
            JSONArray values = message.optJSONArray("values");
            // A message without a values array never matches a non-null text.
            if (event.equals(message.optString("EVENT")) && (text == null || values != null && text.equals(values.optString(0)))) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        socket.disconnect();
    }
}
