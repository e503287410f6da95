/*
 * Stand-in for kotlin's synchronized Lazy: a() runs the initializer once under the lock and then
 * returns the same value.
 */
package t1;

public class e_2 {
    private e2.a_2 init;
    private Object value;

    public e_2(e2.a_2 init) {
        this.init = init;
    }

    public final synchronized Object a() {
        if (init != null) {
            value = init.f();
            init = null;
        }
        return value;
    }
}
