/*
 * Both switch branches call perform(), so every kind runs the action the same way, once per run()
 * call.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;

/** Runnable that performs the given action; the kind tells the call sites apart. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Function0 controller;

    public DeferredTask(Function0 controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                controller.invoke();
                break;
            default:
                controller.invoke();
                break;
        }
    }
}
