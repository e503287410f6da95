package ru.talrovo.app;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpServer;

/**
 * An update file served over HTTP on loopback for update.start (the console's `serve`, the tests):
 * size bytes of fixed content (so its sha256 is the same every run) at /update.apk, sent in 16 KB
 * steps 10 ms apart (a download takes a while, as over a network), answering "Range: bytes=N-"
 * with 206.
 */
public final class ServedFile {
    public final HttpServer server;
    public final byte[] data;
    public final String url;
    public final String sha256;

    public ServedFile(int port, int size) throws Exception {
        data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + (i >> 9));
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < size; at += 16384) {
                    out.write(data, at, Math.min(16384, size - at));
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception stopped) {
                // the client went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk";
    }
}
