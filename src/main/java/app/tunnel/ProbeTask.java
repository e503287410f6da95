/*
 * Runs one bounded network probe against a Target, with the second argument as the timeout in
 * milliseconds, and name resolution is charged to the same budget. Kind 0 opens a plain TCP
 * connection and maps the outcome to a ReachState. Any other kind runs a TLS handshake with
 * host-name checking over the TCP socket and reports whether it completed. Sockets are always
 * closed before returning.
 */
package app.tunnel;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import kotlin.jvm.functions.Function2;

public final class ProbeTask extends common.FunctionReference implements Function2 {
   // 0 probes plain TCP reachability, any other value probes a TLS handshake.
   public final int kind;

   public ProbeTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
      super(arity, receiver, owner, name, signature, flags, extra);
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      switch (this.kind) {
         case 0: {
            Target target = (Target) first;
            int timeoutMs = ((Number) second).intValue();
            long start = System.nanoTime();
            InetAddress address;
            try {
               address = InetAddress.getByName(target.host);
            } catch (Throwable e) {
               // A resolution failure means reachability could not be judged, so the result is
               // UNKNOWN rather than SHUT.
               return ReachState.UNKNOWN;
            }

            // Example: timeoutMs 1500 with 400 ms spent resolving leaves 1100 ms for connect.
            int remaining = timeoutMs - (int) ((System.nanoTime() - start) / 1000000L);
            // Stops here because Socket.connect treats a timeout of 0 as unlimited.
            if (remaining <= 0) {
               return ReachState.UNKNOWN;
            }

            Socket socket = new Socket();
            ReachState state;
            try {
               socket.connect(new InetSocketAddress(address, target.port), remaining);
               state = ReachState.OPEN;
            } catch (SocketTimeoutException | ConnectException | NoRouteToHostException e) {
               state = ReachState.SHUT;
            } catch (Throwable e) {
               state = ReachState.UNKNOWN;
            } finally {
               try {
                  socket.close();
               } catch (Throwable ignored) {
               }
            }

            return state;
         }
         default: {
            Target target = (Target) first;
            int timeoutMs = ((Number) second).intValue();
            String host = target.host;
            long start = System.nanoTime();
            int port;
            InetAddress address;
            try {
               port = target.port;
               address = InetAddress.getByName(host);
            } catch (Throwable e) {
               // Returns null rather than FALSE, so callers can tell an unresolved host from a
               // failed handshake.
               return null;
            }

            Socket raw = new Socket();
            SSLSocket tls = null;
            long timeout = timeoutMs;
            try {
               if ((int) (timeout - (System.nanoTime() - start) / 1000000L) <= 0) {
                  return Boolean.FALSE;
               }

               raw.connect(new InetSocketAddress(address, port), (int) (timeout - (System.nanoTime() - start) / 1000000L));
               int left = (int) (timeout - (System.nanoTime() - start) / 1000000L);
               // At least 1 ms, because a read timeout of 0 would let the handshake block without
               // limit.
               raw.setSoTimeout(left < 1 ? 1 : left);
               SocketFactory factory = SSLSocketFactory.getDefault();
               // autoClose true makes closing the TLS socket also close the raw one.
               tls = (SSLSocket) ((SSLSocketFactory) factory).createSocket(raw, host, port, true);
               SSLParameters params = tls.getSSLParameters();
               // Turns on host-name checking, so a certificate that does not match host fails the
               // handshake and the probe returns FALSE.
               params.setEndpointIdentificationAlgorithm("HTTPS");
               tls.setSSLParameters(params);
               tls.startHandshake();
               return Boolean.TRUE;
            } catch (Throwable e) {
               return Boolean.FALSE;
            } finally {
               if (tls != null) {
                  try {
                     tls.close();
                  } catch (Throwable ignored) {
                  }
               }

               try {
                  raw.close();
               } catch (Throwable ignored) {
               }
            }
         }
      }
   }
}
