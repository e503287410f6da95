/*
 * Stand-in for kotlin.jvm.internal.Ref.BooleanRef: a boolean shared with inner code.
 */
package internal;

public final class BooleanHolder {
    public boolean value;
}
