/*
 * Stand-ins for the SDK's HTTP services: channel login, chat token and heartbeat, the session-id
 * notify service (HTTPS and HTTP) and the NGB push-address service (HTTP).
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

final class HttpStubs {

    private HttpStubs() {
    }

    static void start() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // the default SSLContext uses javax.net.ssl.keyStore: the self-signed key for the stand-ins' names
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/api/v2/teacher_login.json", HttpStubs::login);
        https.createContext("/live/watchtoken/get", HttpStubs::token);
        https.createContext("/front/heartbeat", HttpStubs::heartbeat);
        https.createContext("/api/v2/sdk_notify.json", HttpStubs::notifySession);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/api/v2/sdk_notify.json", exchange -> {
            StubServers.EVENTS.add("cleartext notify");
            notifySession(exchange);
        });
        http.createContext("/", HttpStubs::ngb);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** POST number, passwd (MD5 of the password), timestamp, sign: the channel's push data. */
    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String number = p.getOrDefault("number", "");
        String passwd = p.getOrDefault("passwd", "");
        JsonNode channel = StubServers.CHANNELS.get(number);
        ObjectNode answer = StubServers.JSON.createObjectNode();
        if (!StubServers.hex("MD5", "live.polyv.net" + number + passwd + p.get("timestamp")).equals(p.get("sign"))) {
            answer.put("status", "error").put("msg", "签名错误");
        } else if (channel == null) {
            answer.put("status", "error").put("msg", "频道不存在");
        } else if (!StubServers.hex("MD5", channel.path("password").asText()).equals(passwd)) {
            answer.put("status", "error").put("msg", "密码错误");
        } else {
            answer.put("status", "ok");
            answer.setAll((ObjectNode) channel.deepCopy());
            answer.remove("password");
        }
        reply(exchange, 200, answer.toString());
    }

    /** GET appId, ts, sign = MD5(appId + ts + appSecret): a new chat token, else 403. */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange.getRequestURI().getRawQuery());
        String number = StubServers.channelOfApp(p.get("appId"));
        if (number == null || !StubServers.hex("MD5", p.get("appId") + p.get("ts")
                + StubServers.CHANNELS.get(number).path("appSecret").asText()).equals(p.get("sign"))) {
            reply(exchange, 403, "forbidden");
            return;
        }
        String token = UUID.randomUUID().toString();
        StubServers.TOKENS.add(token);
        reply(exchange, 200, token);
    }

    private static void heartbeat(HttpExchange exchange) throws IOException {
        String uid = StubServers.params(exchange.getRequestURI().getRawQuery()).getOrDefault("uid", "");
        StubServers.BEATS.merge(uid, 1, Integer::sum);
        reply(exchange, 200, "");
    }

    /** GET number, timestamp, appId, sessionId, sign = SHA-1(appSecret + number + timestamp + appSecret): the sessionId, else 0. */
    private static void notifySession(HttpExchange exchange) throws IOException {
        Map<String, String> p = StubServers.params(exchange.getRequestURI().getRawQuery());
        String number = StubServers.channelOfApp(p.get("appId"));
        String answer = "0";
        if (number != null && p.get("sessionId") != null) {
            String secret = StubServers.CHANNELS.get(number).path("appSecret").asText();
            if (StubServers.hex("SHA-1", secret + p.get("number") + p.get("timestamp") + secret).equals(p.get("sign"))) {
                answer = p.get("sessionId");
                StubServers.EVENTS.add("notify " + answer);
            }
        }
        reply(exchange, 200, answer);
    }

    /** The push address named in the WS_URL header, else 400. */
    private static void ngb(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestHeaders().getFirst("WS_URL");
        if (url == null || url.isEmpty()) {
            reply(exchange, 400, "no WS_URL");
        } else {
            reply(exchange, 200, url);
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
