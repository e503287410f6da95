/*
 * Stand-in for libXray.LibXray, the gomobile binding of the Xray proxy core. invoke takes the
 * request {"apiVersion":3,"method":M,"payload":{...}} and answers plain JSON {"success":true,
 * "data":{...}} or {"success":false,"error":"..."}. runXray serves the config's socks and http
 * inbounds on loopback and relays every connection directly (outbounds and routing are not
 * applied), counting the bytes, and writes Xray-style lines to the config's log.error file.
 * convertShareLinksToXrayJson parses vless/vmess/trojan/ss links into one outbound.
 */
package libXray;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLongArray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    /**
     * A fixed string; the real binding reports the version of the Xray core it was built with.
     */
    private static final String VERSION = "1.0-standin";
    /** Relayed traffic [upChunks, upBytes, downChunks, downBytes]; the tun stand-in reports it. */
    public static final AtomicLongArray relayed = new AtomicLongArray(4);
    private static final String[] LEVELS = {"debug", "info", "warning", "error"};
    private static volatile DialerController dialer;
    private static volatile String dnsServer;
    private static volatile Core core;

    private LibXray() {
    }

    public static String invoke(String requestJson) {
        try {
            JSONObject data = new JSONObject();
            try {
                JSONObject request = new JSONObject(requestJson);
                JSONObject payload = request.optJSONObject("payload");
                String method = request.optString("method");
                switch (method) {
                    case "xrayVersion":
                        data.put("version", VERSION);
                        break;
                    case "getXrayState":
                        Core c = core;
                        data.put("running", c != null && c.running());
                        break;
                    case "runXray":
                        runXray(payload == null ? "" : payload.optString("xrayJson"));
                        break;
                    case "stopXray":
                        stopXray();
                        break;
                    case "convertShareLinksToXrayJson":
                        data.put("outbounds", new JSONArray().put(shareLink(payload == null ? "" : payload.optString("text").trim())));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown method: " + method);
                }
            } catch (Exception e) {
                String error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                return new JSONObject().put("success", false).put("error", error).toString();
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    /** Names are resolved with InetAddress; the server is only kept for the run. */
    public static void setDNS(DialerController controller, String server) {
        dialer = controller;
        dnsServer = server;
    }

    public static void resetDNS() {
        dnsServer = null;
    }

    private static synchronized void runXray(String xrayJson) throws Exception {
        if (core != null && core.running()) throw new IllegalStateException("core: Xray is already running");
        stopXray();
        JSONObject config;
        try {
            config = new JSONObject(xrayJson);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("infra/conf/serial: failed to parse json config > " + e.getMessage());
        }
        Core c = new Core(config.optJSONObject("log"));
        JSONArray inbounds = config.optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject in = inbounds.optJSONObject(i);
                String protocol = in == null ? "" : in.optString("protocol");
                // Inbounds of any other protocol are only logged and skipped, whereas Xray would
                // serve them too, for example vless, vmess or dokodemo-door.
                if (!protocol.equals("socks") && !protocol.equals("http")) {
                    c.log("Warning", null, "core: inbound " + (in == null ? i : in.optString("tag")) + " (" + protocol + ") is not served by this core");
                    continue;
                }
                int port = in.optInt("port");
                if (port < 1 || port > 65535) throw new IllegalArgumentException("infra/conf: invalid port for inbound " + in.optString("tag"));
                Map<String, String> accounts = new HashMap<>();
                JSONObject settings = in.optJSONObject("settings");
                JSONArray list = settings == null ? null : settings.optJSONArray("accounts");
                for (int a = 0; list != null && a < list.length(); a++) {
                    JSONObject account = list.optJSONObject(a);
                    if (account != null) accounts.put(account.optString("user"), account.optString("pass"));
                }
                ServerSocket server;
                try {
                    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                } catch (IOException e) {
                    throw new IOException("app/proxyman/inbound: failed to listen TCP on " + port + " > listen tcp 127.0.0.1:" + port + ": " + e.getMessage());
                }
                c.listeners.add(server);
                Thread accept = new Thread(() -> c.accept(server, protocol.equals("socks"), accounts), "core-" + in.optString("tag"));
                accept.setDaemon(true);
                accept.start();
            }
            if (c.listeners.isEmpty()) throw new IllegalArgumentException("infra/conf: no socks or http inbound");
        } catch (Exception e) {
            c.stop();
            throw e;
        }
        core = c;
        c.log("Warning", null, "core: Xray " + VERSION + " started");
        c.log("Warning", null, "core: outbounds and routing are not applied, every connection goes direct");
    }

    private static synchronized void stopXray() {
        Core c = core;
        core = null;
        if (c != null) c.stop();
    }

    /** One run of the core: its listeners, open sockets and error log. */
    private static final class Core {
        final List<ServerSocket> listeners = new ArrayList<>();
        final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
        final int level;
        final boolean mask;
        FileOutputStream logOut;
        volatile boolean stopped;

        Core(JSONObject log) throws IOException {
            String name = log == null ? "warning" : log.optString("loglevel", "warning");
            int l = Arrays.asList(LEVELS).indexOf(name.equals("warn") ? "warning" : name);
            level = l < 0 ? LEVELS.length : l;
            mask = log != null && log.optString("maskAddress").length() > 0;
            // Only the error log path is read; Xray also writes an access log to the path in the
            // log's access field, which this stub ignores.
            String path = log == null ? "" : log.optString("error");
            if (path.length() > 0 && level < LEVELS.length) logOut = new FileOutputStream(path, true);
        }

        boolean running() {
            if (stopped) return false;
            for (ServerSocket s : listeners) if (s.isClosed()) return false;
            return true;
        }

        static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSSSSS");

        synchronized void log(String severity, Object id, String text) {
            if (logOut == null || Arrays.asList(LEVELS).indexOf(severity.toLowerCase()) < level) return;
            String stamp = LocalDateTime.now().format(STAMP);
            try {
                logOut.write((stamp + " [" + severity + "] " + (id != null ? "[" + id + "] " : "") + text + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The core keeps serving when its log cannot be written.
            }
        }

        synchronized void stop() {
            stopped = true;
            for (ServerSocket s : listeners) close(s);
            for (Socket s : sockets) close(s);
            if (logOut != null) close(logOut);
            logOut = null;
        }

        void accept(ServerSocket server, boolean socks, Map<String, String> accounts) {
            while (!stopped) {
                Socket client;
                try {
                    client = server.accept();
                } catch (IOException e) {
                    if (!stopped) log("Error", null, "app/proxyman/inbound: listener on " + server.getLocalPort() + " failed > " + e.getMessage());
                    close(server);
                    return;
                }
                sockets.add(client);
                Thread t = new Thread(() -> serve(client, socks, accounts), "core-conn");
                t.setDaemon(true);
                t.start();
            }
        }

        void serve(Socket client, boolean socks, Map<String, String> accounts) {
            int id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
            String[] target = new String[3];
            Socket remote = null;
            try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                byte[] head = socks ? socksRequest(in, out, accounts, target) : httpRequest(in, out, accounts, target);
                if (head == null) return;
                String dest = "tcp:" + masked(target[0]) + ":" + target[1];
                log("Info", id, "proxy/" + (socks ? "socks" : "http") + ": request to " + dest);
                log("Info", id, "app/dispatcher: taking detour [direct] for [" + dest + "]");
                try {
                    remote = dial(target[0], Integer.parseInt(target[1]));
                } catch (IOException e) {
                    log("Info", id, "app/proxyman/outbound: failed to process outbound traffic > proxy/freedom: failed to open connection to " + dest + " > " + dialError(masked(target[0]), target[1], e));
                    out.write(socks ? new byte[]{5, (byte) (e instanceof ConnectException ? 5 : 4), 0, 1, 0, 0, 0, 0, 0, 0}
                            : "HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                sockets.add(remote);
                if (socks) {
                    byte[] addr = remote.getLocalAddress().getAddress();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(new byte[]{5, 0, 0, (byte) (addr.length == 4 ? 1 : 4)});
                    reply.write(addr);
                    reply.write(remote.getLocalPort() >> 8);
                    reply.write(remote.getLocalPort());
                    out.write(reply.toByteArray());
                } else if (target[2] != null) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    remote.getOutputStream().write(head);
                    relayed.addAndGet(1, head.length);
                }
                Socket r = remote;
                Thread up = new Thread(() -> pump(client, r, 0), "core-up");
                up.setDaemon(true);
                up.start();
                pump(r, client, 2);
                up.join();
            } catch (EOFException e) {
                // The client left before its request; nothing to report.
            } catch (Exception e) {
                if (!stopped) log("Info", id, "proxy/" + (socks ? "socks" : "http") + ": failed to read request > " + e.getMessage());
            } finally {
                close(client);
                sockets.remove(client);
                if (remote != null) {
                    close(remote);
                    sockets.remove(remote);
                }
            }
        }

        /** RFC 1928 server side with RFC 1929 user/pass; fills target and answers null when refused. */
        byte[] socksRequest(DataInputStream in, OutputStream out, Map<String, String> accounts, String[] target) throws IOException {
            int version = in.readUnsignedByte();
            if (version != 5) throw new IOException("unknown Socks version: " + version);
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            // Password auth is required whenever accounts are listed, so the socks inbound's auth
            // field is ignored here; Xray reads that field to choose between noauth and password.
            int want = accounts.isEmpty() ? 0 : 2;
            boolean offered = false;
            for (byte m : methods) offered |= m == want;
            if (!offered) {
                out.write(new byte[]{5, (byte) 0xFF});
                throw new IOException("no acceptable auth method");
            }
            out.write(new byte[]{5, (byte) want});
            if (want == 2) {
                in.readUnsignedByte();
                String user = new String(readBytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8);
                String pass = new String(readBytes(in, in.readUnsignedByte()), StandardCharsets.UTF_8);
                boolean ok = pass.equals(accounts.get(user));
                out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
                if (!ok) throw new IOException("invalid username or password");
            }
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            if (type == 1 || type == 4) {
                target[0] = InetAddress.getByAddress(readBytes(in, type == 1 ? 4 : 16)).getHostAddress();
            } else if (type == 3) {
                target[0] = new String(readBytes(in, in.readUnsignedByte()), StandardCharsets.US_ASCII);
            } else {
                throw new IOException("unknown address type: " + type);
            }
            target[1] = String.valueOf(in.readUnsignedShort());
            // Only CONNECT is served here, and UDP ASSOCIATE gets reply code 7; Xray's socks
            // inbound relays UDP when its settings enable udp.
            if (command != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                log("Info", null, "proxy/socks: command " + command + " is not supported");
                return null;
            }
            return new byte[0];
        }

        /** CONNECT or an absolute-URI request; answers the head to forward (empty for CONNECT). */
        byte[] httpRequest(InputStream in, OutputStream out, Map<String, String> accounts, String[] target) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The last four bytes read, to spot the blank line that ends the head.
            int tail = 0;
            while (tail != 0x0D0A0D0A) {
                int b = in.read();
                if (b < 0) throw new EOFException();
                if (buf.size() > 65536) throw new IOException("request header too long");
                buf.write(b);
                tail = (tail << 8) | b;
            }
            String[] lines = buf.toString("ISO-8859-1").split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length != 3) throw new IOException("malformed request line");
            StringBuilder head = new StringBuilder();
            String auth = null;
            for (int i = 1; i < lines.length; i++) {
                String lower = lines[i].toLowerCase();
                if (lower.startsWith("proxy-authorization:")) auth = lines[i].substring(20).trim();
                if (!lower.startsWith("proxy-")) head.append(lines[i]).append("\r\n");
            }
            if (!accounts.isEmpty()) {
                boolean ok = false;
                if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                    String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = pair.indexOf(':');
                    ok = colon >= 0 && pair.substring(colon + 1).equals(accounts.get(pair.substring(0, colon)));
                }
                if (!ok) {
                    out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    throw new IOException("invalid username or password");
                }
            }
            String hostPort;
            if (first[0].equals("CONNECT")) {
                hostPort = first[1];
                target[2] = "connect";
            } else if (first[1].startsWith("http://")) {
                int slash = first[1].indexOf('/', 7);
                hostPort = slash < 0 ? first[1].substring(7) : first[1].substring(7, slash);
                String path = slash < 0 ? "/" : first[1].substring(slash);
                head.insert(0, first[0] + " " + path + " " + first[2] + "\r\n");
                if (hostPort.indexOf(':', hostPort.lastIndexOf(']') + 1) < 0) hostPort += ":80";
            } else {
                throw new IOException("unsupported request: " + first[0] + " " + first[1]);
            }
            int colon = hostPort.lastIndexOf(':');
            target[0] = hostPort.substring(0, colon).replace("[", "").replace("]", "");
            target[1] = hostPort.substring(colon + 1);
            return head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        /** Copies from one socket to the other, counting into relayed at slot (0 up, 2 down). */
        void pump(Socket from, Socket to, int slot) {
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    relayed.incrementAndGet(slot);
                    relayed.addAndGet(slot + 1, n);
                }
                to.shutdownOutput();
            } catch (IOException e) {
                close(from);
                close(to);
            }
        }

        String masked(String host) {
            if (!mask || host.indexOf(':') < 0 && !host.matches("[0-9.]+")) return host;
            String[] parts = host.split(host.indexOf(':') >= 0 ? ":" : "\\.");
            return host.indexOf(':') >= 0 ? parts[0] + ":" + parts[1] + "::*" : parts[0] + "." + parts[1] + ".*.*";
        }
    }

    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** A direct connection; the socket is offered to the dialer controller before it connects. */
    private static Socket dial(String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        Socket socket = new Socket();
        DialerController controller = dialer;
        // A socket's descriptor can be had only on the Android runtime.
        if (controller != null && "Dalvik".equals(System.getProperty("java.vm.name"))) {
            try {
                socket.bind(null);
                ParcelFileDescriptor pfd = ParcelFileDescriptor.fromSocket(socket);
                if (pfd != null) {
                    controller.protectFd(pfd.getFd());
                    pfd.close();
                }
            } catch (Throwable ignored) {
                // A socket whose descriptor cannot be had goes unprotected.
            }
        }
        try {
            socket.connect(new InetSocketAddress(address, port), 10000);
        } catch (IOException e) {
            close(socket);
            throw e;
        }
        return socket;
    }

    private static String dialError(String host, String port, IOException e) {
        if (e instanceof UnknownHostException) return "dial tcp: lookup " + host + ": no such host";
        String reason = e instanceof SocketTimeoutException ? "i/o timeout"
                : e instanceof ConnectException ? "connect: connection refused"
                : e instanceof NoRouteToHostException ? "connect: no route to host" : String.valueOf(e.getMessage());
        return "dial tcp " + host + ":" + port + ": " + reason;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** One share link to one Xray outbound; anything unknown or malformed throws. */
    private static JSONObject shareLink(String link) throws Exception {
        int sep = link.indexOf("://");
        String scheme = sep < 0 ? "" : link.substring(0, sep).toLowerCase();
        try {
            if (scheme.equals("vmess")) return vmess(decodeBase64(link.substring(sep + 3)));
            if (!scheme.equals("vless") && !scheme.equals("trojan") && !scheme.equals("ss")) {
                throw new IllegalArgumentException("unsupported scheme '" + scheme + "'");
            }
            String rest = link.substring(sep + 3);
            String tag = "";
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                tag = decode(rest.substring(hash + 1));
                rest = rest.substring(0, hash);
            }
            Map<String, String> query = new HashMap<>();
            int q = rest.indexOf('?');
            if (q >= 0) {
                for (String kv : rest.substring(q + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) query.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
                }
                rest = rest.substring(0, q);
            }
            if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
            if (scheme.equals("ss") && rest.indexOf('@') < 0) rest = decodeBase64(rest);
            int at = rest.lastIndexOf('@');
            if (at <= 0) throw new IllegalArgumentException("no user part");
            String user = decode(rest.substring(0, at));
            String hostPort = rest.substring(at + 1);
            int colon = hostPort.lastIndexOf(':');
            String host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            if (host.isEmpty() || port < 1 || port > 65535) throw new IllegalArgumentException("bad address " + hostPort);
            JSONObject server = new JSONObject().put("address", host).put("port", port);
            JSONObject settings = new JSONObject();
            String protocol = scheme;
            if (scheme.equals("vless")) {
                JSONObject u = new JSONObject().put("id", user).put("encryption", query.getOrDefault("encryption", "none"));
                if (query.containsKey("flow")) u.put("flow", query.get("flow"));
                settings.put("vnext", new JSONArray().put(server.put("users", new JSONArray().put(u))));
            } else if (scheme.equals("trojan")) {
                settings.put("servers", new JSONArray().put(server.put("password", user)));
                if (!query.containsKey("security")) query.put("security", "tls");
            } else {
                if (user.indexOf(':') < 0) user = decodeBase64(user);
                int c = user.indexOf(':');
                if (c <= 0) throw new IllegalArgumentException("no method:password");
                protocol = "shadowsocks";
                settings.put("servers", new JSONArray().put(server.put("method", user.substring(0, c)).put("password", user.substring(c + 1))));
            }
            JSONObject outbound = new JSONObject().put("protocol", protocol).put("tag", tag).put("settings", settings);
            if (!protocol.equals("shadowsocks")) outbound.put("streamSettings", stream(query));
            return outbound;
        } catch (IllegalArgumentException | IndexOutOfBoundsException | org.json.JSONException e) {
            throw new IllegalArgumentException("failed to parse share link: " + e.getMessage());
        }
    }

    private static JSONObject vmess(String json) throws Exception {
        JSONObject v = new JSONObject(json);
        String host = v.optString("add");
        int port = Integer.parseInt(v.optString("port"));
        if (host.isEmpty() || v.optString("id").isEmpty() || port < 1 || port > 65535) throw new IllegalArgumentException("vmess without address or id");
        JSONObject user = new JSONObject().put("id", v.optString("id")).put("alterId", v.optInt("aid")).put("security", v.optString("scy", "auto"));
        JSONObject server = new JSONObject().put("address", host).put("port", port).put("users", new JSONArray().put(user));
        Map<String, String> query = new HashMap<>();
        String[][] keys = {{"net", "type"}, {"tls", "security"}, {"sni", "sni"}, {"fp", "fp"}, {"alpn", "alpn"}, {"path", "path"}, {"host", "host"}};
        for (String[] k : keys) if (v.optString(k[0]).length() > 0) query.put(k[1], v.optString(k[0]));
        if ("grpc".equals(query.get("type"))) query.put("serviceName", query.getOrDefault("path", ""));
        return new JSONObject().put("protocol", "vmess").put("tag", v.optString("ps"))
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(server))).put("streamSettings", stream(query));
    }

    /** streamSettings from the link's type/security/sni/fp/alpn/pbk/sid/spx/path/host/serviceName/mode. */
    private static JSONObject stream(Map<String, String> q) throws Exception {
        String network = q.getOrDefault("type", "tcp");
        String security = q.getOrDefault("security", "none");
        JSONObject stream = new JSONObject().put("network", network).put("security", security);
        if (security.equals("tls") || security.equals("reality")) {
            JSONObject s = new JSONObject();
            if (q.containsKey("sni")) s.put("serverName", q.get("sni"));
            if (q.containsKey("fp")) s.put("fingerprint", q.get("fp"));
            if (security.equals("tls") && q.containsKey("alpn")) s.put("alpn", new JSONArray(Arrays.asList(q.get("alpn").split(","))));
            if (security.equals("reality")) {
                s.put("publicKey", q.getOrDefault("pbk", "")).put("shortId", q.getOrDefault("sid", ""));
                if (q.containsKey("spx")) s.put("spiderX", q.get("spx"));
            }
            stream.put(security + "Settings", s);
        }
        if (network.equals("grpc")) {
            stream.put("grpcSettings", new JSONObject().put("serviceName", q.getOrDefault("serviceName", "")).put("multiMode", "multi".equals(q.get("mode"))));
        } else if (network.equals("ws") || network.equals("httpupgrade") || network.equals("xhttp") || network.equals("splithttp")) {
            JSONObject s = new JSONObject().put("path", q.getOrDefault("path", "/"));
            if (q.containsKey("host")) s.put("host", q.get("host"));
            if (q.containsKey("mode")) s.put("mode", q.get("mode"));
            stream.put((network.equals("splithttp") ? "xhttp" : network) + "Settings", s);
        }
        return stream;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decodeBase64(String s) {
        String t = s.trim().replace('-', '+').replace('_', '/').replace("=", "");
        return new String(Base64.getDecoder().decode(t), StandardCharsets.UTF_8);
    }
}
