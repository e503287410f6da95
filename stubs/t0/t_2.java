/*
 * Stand-in for Flutter's MethodCall: the method name and its arguments. b(key) is
 * MethodCall.argument(key): null without arguments, a map lookup otherwise.
 */
package t0;

import java.util.Map;

public class t_2 {
    public final String method;
    public final Object arguments;

    public t_2(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public final Object b(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (arguments instanceof org.json.JSONObject) {
            return ((org.json.JSONObject) arguments).opt(key);
        }
        throw new ClassCastException();
    }
}
