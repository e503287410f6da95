/*
 * Stand-in for the app's probe server (generate_204), which cannot be had here: a small HTTP
 * endpoint on loopback. A GET whose path ends in generate_204 gets "204 No Content" with an empty
 * body, anything else 404; each connection answers once and closes. The run points the probes at
 * it with the system property talrovo.probe.target (see app.tunnel.ProbeTargets). While the host
 * has the device's network off (system property talrovo.probe.offline=true) it drops every
 * connection unanswered, as a server out of reach would.
 */
package probe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class ProbeEndpoint {
    private ProbeEndpoint() {
    }

    /** Listens on 127.0.0.1 (a free port) on a daemon thread; returns the port. */
    public static int start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> answer(s), "probe-endpoint");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "probe-endpoint-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static void answer(Socket s) {
        try (Socket socket = s) {
            if (Boolean.getBoolean("talrovo.probe.offline")) return;
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                head.write(b);
                if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
            }
            String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
            boolean ok = line.length > 1 && line[0].equals("GET") && line[1].endsWith("generate_204");
            String reply = ok ? "HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    : "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
        } catch (IOException ignored) {
            // A client that went away gets nothing.
        }
    }
}
