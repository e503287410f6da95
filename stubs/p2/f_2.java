/*
 * Stand-in for kotlinx.coroutines.flow.FlowCollector: a = emit.
 */
package p2;

public interface f_2 {
    Object a(Object value, y1.b_2 continuation);
}
