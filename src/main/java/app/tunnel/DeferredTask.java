/*
 * Both switch branches call perform(), so every kind runs the action the same way, once per run()
 * call.
 */
package app.tunnel;

import functions.Supplier;

/** Runnable that performs the given action; the kind tells the call sites apart. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Supplier controller;

    public DeferredTask(Supplier controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                controller.perform();
                break;
            default:
                controller.perform();
                break;
        }
    }
}
