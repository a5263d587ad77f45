/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.stream.sender.rtmp;

import com.easefun.polyvsdk.rtmp.sopcast.stream.sender.Sender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Connects over TCP to the host and port of an rtmp:// address (1935 when none), names the stream
 * path first, then writes what it is handed. Reports the server closing the connection, a failed
 * connect, and once a second whether everything handed to it has been written.
 */
public class RtmpSender implements Sender {
    private static final int DEFAULT_PORT = 1935;

    public interface OnSenderListener {
        void onConnecting();

        void onConnected();

        void onDisConnected();

        void onPublishFail();

        void onNetGood();

        void onNetBad();
    }

    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile OnSenderListener listener;
    private volatile String address;
    private volatile Socket socket;
    private volatile boolean sending;
    private ScheduledExecutorService netMonitor;

    public void setAudioParams(int bitrate, int sampleRate, int sampleSize, boolean stereo) {
    }

    public void setVideoParams(int width, int height, int bps, int fps) {
    }

    public void setSenderListener(OnSenderListener listener) {
        this.listener = listener;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void connect() {
        new Thread(this::open, "RtmpSender-connect").start();
    }

    /**
     * Unlike an RTMP client, which runs the RTMP handshake and the connect and publish commands
     * before sending chunked media, this stub opens a plain TCP socket. It writes the stream path
     * as one line, then the raw bytes it is handed.
     */
    private void open() {
        listener.onConnecting();
        String rest = address.substring(address.indexOf("://") + 3);
        String hostPort = rest.substring(0, rest.indexOf('/'));
        String path = rest.substring(rest.indexOf('/') + 1);
        int colon = hostPort.indexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(hostPort.substring(colon + 1));
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            OutputStream out = s.getOutputStream();
            out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            closeQuietly(s);
            listener.onPublishFail();
            return;
        }
        socket = s;
        queue.clear();
        new Thread(() -> write(s), "RtmpSender-write").start();
        new Thread(() -> watch(s), "RtmpSender-read").start();
        netMonitor = Executors.newSingleThreadScheduledExecutor();
        netMonitor.scheduleAtFixedRate(() -> {
            if (queue.isEmpty()) {
                listener.onNetGood();
            } else {
                listener.onNetBad();
            }
        }, 1, 1, TimeUnit.SECONDS);
        listener.onConnected();
    }

    private void write(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            while (socket == s) {
                byte[] data = queue.poll(100, TimeUnit.MILLISECONDS);
                if (data != null) {
                    out.write(data);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the reader reports the closed connection
        }
    }

    private void watch(Socket s) {
        try {
            InputStream in = s.getInputStream();
            while (in.read() != -1) {
                // the server sends nothing the sender needs
            }
        } catch (IOException e) {
            // closed
        }
        if (socket == s) {
            stop();
            listener.onDisConnected();
        }
    }

    @Override
    public void start() {
        sending = true;
    }

    @Override
    public void onData(byte[] data) {
        if (sending && socket != null) {
            queue.offer(data);
        }
    }

    @Override
    public void stop() {
        sending = false;
        Socket s = socket;
        socket = null;
        if (netMonitor != null) {
            netMonitor.shutdownNow();
        }
        closeQuietly(s);
        queue.clear();
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
