/*
 * Returns state's current value, read again on every f() call, as a Boolean; both kind branches
 * give the same result.
 */
package app.tunnel;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class TunnelFlagSupplier implements Function0 {
    public final int kind;
    public final Lazy state;

    public TunnelFlagSupplier(Lazy state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    public Object invoke() {
        switch (this.kind) {
            case 0: {
                return Boolean.valueOf(((Boolean) this.state.getValue()).booleanValue());
            }
            default: {
                return Boolean.valueOf(((Boolean) this.state.getValue()).booleanValue());
            }
        }
    }
}
