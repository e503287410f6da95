/*
 * Stateless TunnelUtil subtype exposed as one shared instance with no fields.
 */
package app.tunnel;

public final class EmptyTag extends TunnelUtil {
   public static final EmptyTag INSTANCE = new EmptyTag();
}
