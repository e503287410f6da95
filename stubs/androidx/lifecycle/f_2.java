/*
 * Stand-in for androidx.lifecycle.Lifecycle (type only here).
 */
package androidx.lifecycle;

public abstract class f_2 {
}
