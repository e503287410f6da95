/*
 * Returns state's current value, read again on every f() call, as a Boolean; both kind branches
 * give the same result.
 */
package app.tunnel;

public final class TunnelFlagSupplier implements e2.a_2 {
    public final int kind;
    public final t1.e_2 state;

    public TunnelFlagSupplier(t1.e_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    public Object f() {
        switch (this.kind) {
            case 0: {
                return Boolean.valueOf(((Boolean) this.state.a()).booleanValue());
            }
            default: {
                return Boolean.valueOf(((Boolean) this.state.a()).booleanValue());
            }
        }
    }
}
