/*
 * Stand-in for Flutter's MethodCall under the name the handlers use; argument(key) is t0.t_2.b.
 */
package common;

public class BoolSupplier extends t0.t_2 {
    public BoolSupplier(String method, Object arguments) {
        super(method, arguments);
    }

    public final Object argument(String key) {
        return b(key);
    }
}
