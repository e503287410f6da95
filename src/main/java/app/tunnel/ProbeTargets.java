/*
 * Singleton holding the fixed host on port 443 used for probing.
 */
package app.tunnel;

public final class ProbeTargets {
   public static final ProbeTargets INSTANCE = new ProbeTargets();
   public static final Target PROBE_TARGET = new Target(443, "ya.ru");
}
