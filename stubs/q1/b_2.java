/*
 * Stand-in for Flutter's ProcessTextPlugin: e holds the pending results by request code.
 */
package q1;

import java.util.HashMap;
import io.flutter.plugin.common.MethodChannel;

public final class b_2 {
    public final HashMap<Integer, MethodChannel.Result> e = new HashMap<>();
}
