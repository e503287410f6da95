/*
 * Stand-in for Flutter's ProcessTextPlugin: e holds the pending results by request code.
 */
package q1;

import java.util.HashMap;

public final class b_2 {
    public final HashMap<Integer, m1.k_2> e = new HashMap<>();
}
