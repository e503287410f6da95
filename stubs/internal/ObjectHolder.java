/*
 * Stand-in for kotlin.jvm.internal.Ref.ObjectRef: a value shared with inner code.
 */
package internal;

public final class ObjectHolder {
    public Object value;
}
