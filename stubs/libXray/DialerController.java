/*
 * Stand-in for libXray.DialerController, the gomobile interface through which the proxy core asks
 * the app to protect each socket it opens (VpnService.protect) so that it bypasses the tunnel.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
