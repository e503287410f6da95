/*
 * Stand-in for kotlin.jvm.internal.FunctionReferenceImpl: the base of a function reference; the
 * reflection data it is given is not used here.
 */
package f2;

public abstract class g_2 {
    public g_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra) {
    }
}
