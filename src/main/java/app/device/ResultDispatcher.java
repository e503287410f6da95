/*
 * Runs a callback's d method with a stored value once posted to a handler.
 */
package app.device;

import io.flutter.plugin.common.MethodChannel;

/** Delivers {@code value} to {@code result}; kinds 1 and 3 swallow failures of the callback. */
public final class ResultDispatcher implements Runnable {

    /**
     * DeviceInfoTask passes 0, 1 or 3.
     */
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public ResultDispatcher(MethodChannel.Result result, Object value, int kind) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kinds 0 and 2 let an exception from d escape run; kind 1 and every other value, 3
        // included, catch and drop any Throwable.
        switch (this.kind) {
            case 0:
                this.result.success(this.value);
                return;
            case 1:
                MethodChannel.Result result = this.result;
                Object obj = this.value;
                try {
                    result.success(obj);
                } catch (Throwable unused) {
                }
                return;
            case 2:
                this.result.success(this.value);
                return;
            default:
                MethodChannel.Result result2 = this.result;
                Object obj2 = this.value;
                try {
                    result2.success(obj2);
                } catch (Throwable unused2) {
                }
                return;
        }
    }
}
