/*
 * Singleton holding the fixed host on port 443 used for probing. The system property
 * talrovo.probe.target ("host:port"), when set, points this target and the SOCKS fallback probe
 * at that endpoint instead, e.g. a local one on this machine.
 */
package app.tunnel;

public final class ProbeTargets {
   public static final ProbeTargets INSTANCE = new ProbeTargets();
   /** Цель из настройки talrovo.probe.target ("хост:порт") или null, если настройки нет. */
   private static final Target OVERRIDE = parse(System.getProperty("talrovo.probe.target"));
   public static final Target PROBE_TARGET = OVERRIDE != null ? OVERRIDE : new Target(443, "ya.ru");
   /** Запасная проба через SOCKS (обычный HTTP). */
   public static final Target FALLBACK_TARGET = OVERRIDE != null ? OVERRIDE : new Target(80, "cp.cloudflare.com");

   /** "host:port" → Target; пусто или без порта → null. */
   private static Target parse(String hostPort) {
      int colon = hostPort == null ? -1 : hostPort.lastIndexOf(':');
      return colon <= 0 ? null : new Target(Integer.parseInt(hostPort.substring(colon + 1).trim()), hostPort.substring(0, colon).trim());
   }
}
