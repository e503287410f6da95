/*
 * Immutable description of one tunnel node: a tag, three descriptive strings and the core
 * configuration JSON. Equality covers all five fields, and describeDetails builds a short detail
 * string.
 */
package app.tunnel;

import app.display.Format;
import kotlin.jvm.internal.Intrinsics;

public final class TunnelNode {
   public final String tag;
   public final String variant;
   public final String lap;
   public final String net;
   public final String coreConfigJson;

   /**
    * hashCode dereferences tag and coreConfigJson and describeDetails dereferences the other
    * three, so null values make those calls fail; empty strings are allowed.
    */
   public TunnelNode(String tag, String variant, String lap, String net, String coreConfigJson) {
      this.tag = tag;
      this.variant = variant;
      this.lap = lap;
      this.net = net;
      this.coreConfigJson = coreConfigJson;
   }

   public final String getTag() {
      return this.tag;
   }

   /**
    * Appends variant, lap and net as space-led key=value pairs and skips empty ones. For example,
    * variant a, an empty lap and net b give " variant=a net=b", and all three empty give an empty
    * string.
    */
   public final String describeDetails() {
      StringBuilder builder = new StringBuilder();
      String value = this.variant;
      if (value.length() > 0) {
         builder.append(" variant=" + value);
      }

      value = this.lap;
      if (value.length() > 0) {
         builder.append(" lap=" + value);
      }

      value = this.net;
      if (value.length() > 0) {
         builder.append(" net=" + value);
      }

      return builder.toString();
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TunnelNode)) {
         return false;
      } else if (!Intrinsics.areEqual(this.tag, ((TunnelNode) other).tag)) {
         return false;
      } else if (!Intrinsics.areEqual(this.variant, ((TunnelNode) other).variant)) {
         return false;
      } else if (!Intrinsics.areEqual(this.lap, ((TunnelNode) other).lap)) {
         return false;
      } else if (!Intrinsics.areEqual(this.net, ((TunnelNode) other).net)) {
         return false;
      } else {
         return Intrinsics.areEqual(this.coreConfigJson, ((TunnelNode) other).coreConfigJson);
      }
   }

   @Override
   public final int hashCode() {
      int result = this.tag.hashCode() * 31;
      result = Format.combine(this.variant, result, 31);
      result = Format.combine(this.lap, result, 31);
      result = Format.combine(this.net, result, 31);
      // The hash of coreConfigJson is added last, without a further multiply.
      return this.coreConfigJson.hashCode() + result;
   }

   @Override
   public final String toString() {
      return "TunnelNode(tag=" + this.tag + ", variant=" + this.variant + ", lap=" + this.lap + ", net=" + this.net + ", coreConfigJson=" + this.coreConfigJson + ")";
   }
}
