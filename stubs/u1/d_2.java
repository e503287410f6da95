/*
 * Stand-in for kotlin.collections.AbstractCollection.
 */
package u1;

public abstract class d_2 extends java.util.AbstractCollection {
}
