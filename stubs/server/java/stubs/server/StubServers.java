/*
 * Stand-ins for the servers the SDK talks to, all on 127.0.0.1 (the hosts file in stubs/ points the
 * code's own names here): HTTPS on 443 and HTTP on 80 (HttpStubs), chat on 8000 (ChatStub), RTMP on
 * 1935 (RtmpStub). Started once per JVM by the tests and the start.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServers {
    static final ObjectMapper JSON = new ObjectMapper();
    /** Channel number -> its entry in stubs/server/channels.json. */
    static final Map<String, JsonNode> CHANNELS = new HashMap<>();
    /** Chat tokens the token service issued. */
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** Heartbeats per uid. */
    public static final Map<String, Integer> BEATS = new ConcurrentHashMap<>();
    /** What happened, in order: "notify SESSIONID", "publish PATH", "cleartext notify". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private StubServers() {
    }

    /** Starts every stand-in once in this JVM, whichever class loader asks. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.started") != null) {
            return;
        }
        JsonNode all = JSON.readTree(new File("stubs/server/channels.json"));
        for (Iterator<String> it = all.fieldNames(); it.hasNext(); ) {
            String number = it.next();
            CHANNELS.put(number, all.get(number));
        }
        HttpStubs.start();
        ChatStub.start();
        RtmpStub.start();
        System.setProperty("stubs.started", "true");
    }

    /** The number of the channel whose appId is given, or null. */
    static String channelOfApp(String appId) {
        for (Map.Entry<String, JsonNode> e : CHANNELS.entrySet()) {
            if (e.getValue().path("appId").asText().equals(appId)) {
                return e.getKey();
            }
        }
        return null;
    }

    static String hex(String algorithm, String data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a query string or form body. */
    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
