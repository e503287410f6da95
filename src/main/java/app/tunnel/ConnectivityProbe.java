/*
 * Runs a single end-to-end check through a local SOCKS proxy and returns a ProbeOutcome with the
 * tag and either ok or a failure code; it never throws. Each socket it opens is first added to the
 * caller's shared openSockets list. The caller's phase reference moves through socks, tls, request
 * and response, so it holds the last step reached. Every connect and read timeout is computed
 * again from TunnelUtil.millisUntil(timeoutMs) at the step where it is set.
 */
package app.tunnel;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.SocketFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// One probe through the local SOCKS port: SOCKS connect to host:targetPort, optional TLS, then an
// HTTP exchange that has to answer 204 with an empty body. phase records how far the probe got.
public final class ConnectivityProbe implements Callable<Object> {
    /**
     * Shared with the caller. Sockets are added before use, and the finally block closes them
     * without removing them.
     */
    public final List<Socket> openSockets;
    public final int socksPort;
    public final String tag;
    /**
     * Written here but never read, so on return it holds the last phase the probe reached.
     */
    public final AtomicReference<String> phase;
    public final String host;
    public final int targetPort;
    public final String username;
    public final String password;
    public final boolean useTls;
    public final String path;
    public final boolean checkViaTunnel;
    /**
     * Never used as a fixed duration here; it is always passed through TunnelUtil.millisUntil
     * before it becomes a timeout.
     */
    public final long timeoutMs;

    public ConnectivityProbe(@NonNull List<Socket> openSockets, int socksPort,
                      @NonNull String tag, @NonNull AtomicReference<String> phase,
                      @NonNull String host, int targetPort, @NonNull String username,
                      @NonNull String password, boolean useTls, @NonNull String path,
                      boolean checkViaTunnel, long timeoutMs) {
        this.openSockets = openSockets; this.socksPort = socksPort;
        this.tag = tag; this.phase = phase; this.host = host;
        this.targetPort = targetPort; this.username = username;
        this.password = password; this.useTls = useTls; this.path = path;
        this.checkViaTunnel = checkViaTunnel; this.timeoutMs = timeoutMs;
    }

    @Override
    public Object call() {
            final List<Socket> openSockets = this.openSockets;
            final int socksPort = this.socksPort;
            final String tag = this.tag;
            final AtomicReference<String> phase = this.phase;
            final String host = this.host;
            final int targetPort = this.targetPort;
            final String username = this.username;
            final String password = this.password;
            final String path = this.path;
            final long timeoutMs = this.timeoutMs;
            Socket socks = null;
            Socket target = null;
            Socket tlsSocket = null;
            try {
                // 1. SOCKS: connect to the local port, then open the tunnel to host:targetPort
                socks = new Socket();
                // The socket is registered before connect, so it is already in openSockets while
                // connect is still blocking.
                openSockets.add(socks);
                socks.setTcpNoDelay(true);
                try {
                    socks.connect(new InetSocketAddress("127.0.0.1", socksPort),
                        TunnelUtil.millisUntil(timeoutMs));
                } catch (Throwable t) {
                    // local SOCKS port not reachable
                    return new ProbeOutcome(tag, "socks_unreachable", false);
                }
                // The read timeout is set only after connect succeeds, and it is computed again
                // from timeoutMs here rather than reusing the connect value.
                socks.setSoTimeout(TunnelUtil.millisUntil(timeoutMs));
                phase.set("socks");
                // A non-null reply from socks5Connect is a failure code and becomes the outcome
                // code unchanged. Null means the tunnel to host:targetPort is open.
                String connRep = TunnelUtil.socks5Connect(socks, host, targetPort, username, password);
                if (connRep != null) {
                    return new ProbeOutcome(tag, connRep, false);
                }
                target = socks;
                if (useTls) {
                    // TLS over the SOCKS connection; handshake failures are mapped to a code
                    // by the outer catch below.
                    SocketFactory factory = SSLSocketFactory.getDefault();
                    // The true argument makes closing the TLS socket also close the SOCKS socket.
                    // host and targetPort name the peer for the handshake over the existing
                    // connection; no new connection is opened.
                    Socket createdSocket = ((SSLSocketFactory) factory)
                        .createSocket(socks, host, targetPort, true);
                    SSLSocket tls = (SSLSocket) createdSocket;
                    tlsSocket = tls;
                    openSockets.add(tls);
                    SSLParameters params = tls.getSSLParameters();
                    // HTTPS endpoint identification makes the handshake fail unless the
                    // certificate matches host, and that failure reaches the catch as probe_tls.
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    tls.setSSLParameters(params);
                    tls.setSoTimeout(TunnelUtil.millisUntil(timeoutMs));
                    phase.set("tls");
                    tls.startHandshake();
                    target = tls;
                }
                // 2. HTTP exchange with the destination, over the SOCKS connection or the TLS socket.
                phase.set("request");
                OutputStream out = target.getOutputStream();
                TunnelUtil.writeHttpGet(out, host, path);
                // The read timeout is set again after the request is written, so the wait for the
                // response gets a new value from millisUntil.
                target.setSoTimeout(TunnelUtil.millisUntil(timeoutMs));
                InputStream in = target.getInputStream();
                ProbeResponse resp = TunnelUtil.parseHttpResponse(in);
                if (resp == null) return new ProbeOutcome(tag, "probe_no_response", false);
                // This is set only after a response was parsed, so a probe_no_response outcome
                // leaves phase at request.
                phase.set("response");
                // For example, a 200 reply yields the code probe_status_200. Only a 204 reply with
                // an empty body can pass.
                if (resp.status != 204) return new ProbeOutcome(tag, "probe_status_" + resp.status, false);
                if (!resp.emptyBody) return new ProbeOutcome(tag, "probe_body", false);
                if (checkViaTunnel) {
                    // the answer has to carry the header x-via-tunnel: 1
                    if (!"1".equals(resp.headers.get("x-via-tunnel"))) return new ProbeOutcome(tag, "probe_not_via_tunnel", false);
                }
                return new ProbeOutcome(tag, "ok", true);
            } catch (Throwable t) {
                String code;
                // SocketTimeoutException is tested before IOException because it is a subclass of
                // it, and the SSL types come before IOException for the same reason. An
                // IllegalStateException would give probe_illegalstateexception.
                if (t instanceof SocketTimeoutException) code = "probe_timeout";
                else if (t instanceof SSLHandshakeException || t instanceof SSLException) code = "probe_tls";
                else if (t instanceof IOException) code = "probe_io";
                else code = "probe_" + t.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                return new ProbeOutcome(tag, code, false);
            } finally {
                // The TLS socket is closed before the SOCKS socket, and each close is still tried
                // if the other one throws.
                try { if (tlsSocket != null) tlsSocket.close(); } catch (Throwable ignored) {}
                try { if (socks != null) socks.close(); } catch (Throwable ignored) {}
            }
    }
}
