/*
 * Immutable failure value pairing a code with a message; two instances are equal exactly when both
 * strings match, and the hash is code hash times 31 plus message hash.
 */
package app.tunnel;

public final class Failed extends TunnelUtil {
   public final String code;
   public final String message;

   public Failed(String code, String message) {
      this.code = code;
      this.message = message;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (other instanceof Failed) {
            Failed failed = (Failed) other;
            // Both fields are dereferenced here and in hashCode, so neither may be null.
            if (this.code.equals(failed.code) && this.message.equals(failed.message)) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public final int hashCode() {
      return this.code.hashCode() * 31 + this.message.hashCode();
   }

   @Override
   public final String toString() {
      return "Failed(code=" + this.code + ", message=" + this.message + ")";
   }
}
