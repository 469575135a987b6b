package com.cyrovia.md5.app.m3u8;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A plain HTTP/1.1 server on 127.0.0.1 for the download tests: it serves one body with byte ranges,
 * 10 kB at a time with a pause between, so that a download can be seen running and be stopped. (The
 * JDK's HttpServer rewrites "Content-Length" as "Content-length", which Aria, reading the header map
 * by its exact name, would not find.)
 */
final class RangeServer implements Closeable {
    final List<String> ranges = new CopyOnWriteArrayList<>();
    final AtomicInteger sent = new AtomicInteger();
    private final byte[] body;
    private final long pauseMillis;
    private final ServerSocket server;

    RangeServer(byte[] body, long pauseMillis) throws IOException {
        this.body = body;
        this.pauseMillis = pauseMillis;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (Exception ignored) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String method = in.readLine().split(" ")[0];
            int from = 0;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                }
            }
            ranges.add(method + " " + from);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 206 Partial Content\r\nAccept-Ranges: bytes\r\nContent-Length: " + (body.length - from)
                    + "\r\nContent-Range: bytes " + from + "-" + (body.length - 1) + "/" + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            for (int i = from; i < body.length && !"HEAD".equals(method); i += 10_000) {
                out.write(body, i, Math.min(10_000, body.length - i));
                out.flush();
                sent.addAndGet(Math.min(10_000, body.length - i));
                Thread.sleep(pauseMillis);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
