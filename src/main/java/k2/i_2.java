/*
 * Base of the app's one-argument function objects; the bus dispatcher is typed with it and its
 * h(task) comes from e2.l_2.
 */
package k2;

public abstract class i_2 implements e2.l_2 {
}
