/*
 * Immutable pair of flags saying whether the core and the bridge are alive. Two instances are
 * equal only when both flags match.
 */
package app.tunnel;

public final class TunnelLiveness {
   public final boolean coreAlive;
   public final boolean bridgeAlive;

   public TunnelLiveness(boolean coreAlive, boolean bridgeAlive) {
      this.coreAlive = coreAlive;
      this.bridgeAlive = bridgeAlive;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TunnelLiveness)) {
         return false;
      } else if (this.coreAlive != ((TunnelLiveness) other).coreAlive) {
         return false;
      } else {
         return this.bridgeAlive == ((TunnelLiveness) other).bridgeAlive;
      }
   }

   @Override
   public final int hashCode() {
      // Combines as core hash times 31 plus bridge hash, consistent with equals comparing both
      // flags.
      return Boolean.hashCode(this.coreAlive) * 31 + Boolean.hashCode(this.bridgeAlive);
   }

   @Override
   public final String toString() {
      return "TunnelLiveness(coreAlive=" + this.coreAlive + ", bridgeAlive=" + this.bridgeAlive + ")";
   }
}
