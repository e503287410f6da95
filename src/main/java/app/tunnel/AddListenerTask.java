/*
 * Registers a controller on the state bus, run on the bus executor so it is ordered with the
 * state and log events. It adds the controller to the bus's controllers once, runs the mark task
 * (the journal cursor) and sends the controller the current state at once.
 */
package app.tunnel;

import java.util.ArrayList;

import app.events.EventQueue;

/** Подписка контроллера на шину состояния: добавить, отметить журнал, сразу прислать состояние. */
public final class AddListenerTask implements e2.a_2 {
    public final EventQueue bus;
    public final VpnController controller;
    public final e2.a_2 mark;
    public final e2.a_2 stateSupplier;

    public AddListenerTask(t0.l_2 bus, VpnController controller, e2.a_2 mark, e2.a_2 stateSupplier) {
        this.bus = (EventQueue) bus;
        this.controller = controller;
        this.mark = mark;
        this.stateSupplier = stateSupplier;
    }

    @Override
    public final Object f() {
        ArrayList controllers = (ArrayList) bus.controllers;
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
        mark.f();
        VpnController.onStateChanged((TunnelStatus) stateSupplier.f(), null);
        return t1.g_2.a;
    }
}
