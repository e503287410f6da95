/*
 * Stand-in for kotlin.NoWhenBranchMatchedException.
 */
package j3;

public class a_2 extends RuntimeException {
}
