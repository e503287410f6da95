/*
 * Host and port pair used as the key for reachability results, compared and hashed by both fields.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class Target {
   public final String host;
   public final int port;

   /**
    * Takes the port first and the host second, the reverse of the field order.
    */
   public Target(int port, String host) {
      this.host = host;
      this.port = port;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Target)) {
         return false;
      } else if (!Intrinsics.areEqual(this.host, ((Target) other).host)) {
         return false;
      } else {
         return this.port == ((Target) other).port;
      }
   }

   @Override
   public final int hashCode() {
      // host is dereferenced, so it must be non-null for hashing.
      return this.host.hashCode() * 31 + Integer.hashCode(this.port);
   }

   @Override
   public final String toString() {
      return "Target(host=" + this.host + ", port=" + this.port + ")";
   }
}
