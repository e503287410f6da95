/*
 * Stand-in for kotlin.collections.CollectionsKt: q = joinToString$default (mask bits 1/2/4/32 take
 * the default separator ", ", prefix, postfix and transform), s = sorted (natural order),
 * v = toList (a copy), w = toSet (LinkedHashSet, first-seen order).
 */
package u1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class i_2 {
    public static String q(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            e2.l_2 transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        StringBuilder sb = new StringBuilder();
        if ((mask & 2) == 0 && prefix != null) {
            sb.append(prefix);
        }
        int count = 0;
        for (Object item : items) {
            if (++count > 1) {
                sb.append(separator);
            }
            sb.append(transform != null ? transform.h(item) : String.valueOf(item));
        }
        if ((mask & 4) == 0 && postfix != null) {
            sb.append(postfix);
        }
        return sb.toString();
    }

    public static List s(Iterable items) {
        Object[] array = v(items).toArray();
        Arrays.sort(array);
        return new ArrayList(Arrays.asList(array));
    }

    public static List v(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    public static Set w(Iterable items) {
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }
}
