/*
 * Stand-in for kotlin.coroutines.Continuation (type only).
 */
package y1;

public interface b_2 {
}
