/*
 * Stand-in for androidx.work.Data (minified k0.f_2): an immutable key-value map; field a holds the
 * values, b() reads a String, c() is the serialised-size check (at most 10240 bytes).
 */
package k0;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class f_2 {
    public static final f_2 EMPTY = new f_2(new HashMap());
    public final Map a;

    public f_2(Map values) {
        a = Collections.unmodifiableMap(new HashMap(values));
    }

    /** Строка по ключу или null. */
    public String b(String key) {
        Object value = a.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static byte[] c(f_2 data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap(data.a));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (bytes.size() > 10240) {
            throw new IllegalStateException("Data cannot occupy more than 10240 bytes when serialized");
        }
        return bytes.toByteArray();
    }
}
