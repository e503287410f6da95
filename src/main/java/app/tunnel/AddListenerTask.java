/*
 * Registers a controller on the state bus, run on the bus executor so it is ordered with the
 * state and log events. It adds the controller to the bus's controllers once, runs the mark task
 * (the journal cursor) and sends the controller the current state at once.
 */
package app.tunnel;

import java.util.ArrayList;

import app.events.EventQueue;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Подписка контроллера на шину состояния: добавить, отметить журнал, сразу прислать состояние. */
public final class AddListenerTask implements Function0 {
    public final EventQueue bus;
    public final VpnController controller;
    public final Function0 mark;
    public final Function0 stateSupplier;

    public AddListenerTask(EventQueue bus, VpnController controller, Function0 mark, Function0 stateSupplier) {
        this.bus = bus;
        this.controller = controller;
        this.mark = mark;
        this.stateSupplier = stateSupplier;
    }

    @Override
    public final Object invoke() {
        ArrayList controllers = (ArrayList) bus.controllers;
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
        mark.invoke();
        VpnController.onStateChanged((TunnelStatus) stateSupplier.invoke(), null);
        return Unit.INSTANCE;
    }
}
