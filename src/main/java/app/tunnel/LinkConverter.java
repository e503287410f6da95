/*
 * Turns share links into core outbound JSON and hands the results to a callback on the main
 * handler. A mode 1 instance asks the core to convert each link in turn and builds one map per
 * link with keys outbound and code. It then logs how many links converted and posts a mode 0
 * instance with the same callback and result list. That instance only passes the list to the
 * callback.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CoreAnswer;
import app.core.ErrorCodes;
import app.core.ShareOutbound;
import app.core.XrayBridge;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;

public final class LinkConverter implements Runnable {
   // 0 hands the results to the callback, 1 converts the share links.
   public final int mode;
   /**
    * Holds the input links in mode 1 and the finished result maps in mode 0.
    */
   public final ArrayList links;
   public final MethodChannel.Result callback;

   public LinkConverter(ArrayList links, MethodChannel.Result callback) {
      this.mode = 1;
      this.links = links;
      this.callback = callback;
   }

   public LinkConverter(MethodChannel.Result callback, ArrayList results) {
      this.mode = 0;
      this.callback = callback;
      this.links = results;
   }

   @Override
   public final void run() {
      try {
         switch (this.mode) {
            case 0:
               this.callback.success(this.links);
               return;
            default: {
               ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(this.links, 10));
               int size = this.links.size();
               int converted = 0;
               int index = 0;
               while (index < size) {
                  String link = (String) this.links.get(index);
                  index++;
                  ShareOutbound conv;
                  // Links for which StringsKt.isBlank holds get core_cfg_parse without a core call.
                  if (StringsKt.isBlank(link)) {
                     conv = new ShareOutbound(null, "core_cfg_parse");
                  } else {
                     CoreAnswer answer = XrayBridge.callCore("convertShareLinksToXrayJson", new JSONObject().put("text", link), false);
                     // Fallback when ErrorCodes has no mapping for the core's error, or when the
                     // core succeeds without a usable outbound.
                     String code = "core_cfg_rejected";
                     if (!answer.ok) {
                        String mapped = ErrorCodes.codeFor(answer.error);
                        if (mapped != null) {
                           code = mapped;
                        }

                        conv = new ShareOutbound(null, code);
                     } else {
                        JSONObject data = answer.data;
                        JSONArray outbounds;
                        if (data != null) {
                           outbounds = data.optJSONArray("outbounds");
                        } else {
                           outbounds = null;
                        }

                        if (outbounds != null && outbounds.length() != 0) {
                           // Only the first outbound is kept; any further entries in the array are
                           // ignored.
                           JSONObject obj = outbounds.optJSONObject(0);
                           if (obj == null) {
                              conv = new ShareOutbound(null, "core_cfg_rejected");
                           } else {
                              conv = new ShareOutbound(obj.toString(), null);
                           }
                        } else {
                           conv = new ShareOutbound(null, "core_cfg_rejected");
                        }
                     }
                  }

                  Pair[] pairs = new Pair[2];
                  pairs[0] = new Pair("outbound", conv.json);
                  pairs[1] = new Pair("code", conv.code);
                  // Exactly one result per input link, in input order, so result i belongs to link
                  // i; each result has either an outbound or a code, never both.
                  results.add(MapsKt.mapOf(pairs));
               }

               if (!results.isEmpty()) {
                  int resultCount = results.size();
                  int position = 0;
                  while (position < resultCount) {
                     Map result = (Map) results.get(position);
                     position++;
                     // Counts results with a non-null outbound; the overflow check can only fire
                     // beyond Integer.MAX_VALUE successes.
                     if (result.get("outbound") != null && ++converted < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                     }
                  }
               }

               // Example: three links of which two convert log 2/3.
               JournalLog.log("core: разбор ссылок ядром — " + converted + "/" + this.links.size(), "info");
               VpnController.mainHandler.post(new LinkConverter(this.callback, results));
               return;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
