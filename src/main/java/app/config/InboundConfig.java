/*
 * The core config after the inbound rewrite: the JSON text, the socks-in credentials and whether
 * an http-in inbound is present.
 */
package app.config;

public final class InboundConfig {
    public final String config;
    public final String user;
    public final String pass;
    public final boolean httpEnabled;

    public InboundConfig(String config, String user, String pass, boolean httpEnabled) {
        this.config = config;
        this.user = user;
        this.pass = pass;
        this.httpEnabled = httpEnabled;
    }
}
