/*
 * Stand-in for kotlin.jvm.functions.Function0 under its R8 name: implementers define f().
 */
package e2;

public interface a_2 extends functions.Supplier {
    @Override
    Object f();
}
