/*
 * Stand-in for the RTMP ingest at localhost:1935: records the stream path each connection names
 * first, then reads and counts what follows.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class RtmpStub {
    /** Stream path -> bytes received after it. */
    public static final Map<String, AtomicLong> RECEIVED = new ConcurrentHashMap<>();
    private static final List<Socket> OPEN = new CopyOnWriteArrayList<>();

    private RtmpStub() {
    }

    static void start() throws IOException {
        ServerSocket serverSocket = new ServerSocket(1935, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> receive(socket), "rtmp-stub-connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void receive(Socket socket) {
        OPEN.add(socket);
        try (InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            // Takes the bytes up to the first newline as the stream path, unlike a real RTMP
            // server, where a connection opens with a binary handshake and names its stream later
            // in a publish command. Nothing is ever written back, and everything after the path is
            // only counted, never parsed.
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            String path = line.toString(StandardCharsets.UTF_8);
            AtomicLong count = RECEIVED.computeIfAbsent(path, k -> new AtomicLong());
            StubServers.EVENTS.add("publish " + path);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                count.addAndGet(n);
            }
        } catch (IOException e) {
            // closed
        } finally {
            OPEN.remove(socket);
        }
    }

    /** Closes every publishing connection from the server's side. */
    public static void closeAll() throws IOException {
        for (Socket socket : OPEN) {
            socket.close();
        }
    }
}
