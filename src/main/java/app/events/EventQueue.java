/*
 * The tunnel event bus shared by the state holder, the journal and the VPN controllers. dispatcher
 * is the one dispatcher (a SerialExecutor(2)), so state events and coreLog lines reach Dart in a
 * single FIFO. controllers lists the VpnControllers that receive the events; it is only changed by
 * tasks run on that dispatcher.
 */
package app.events;

import java.util.ArrayList;
import kotlin.jvm.functions.Function1;

/** Шина событий туннеля: один диспетчер и подписанные контроллеры. */
public class EventQueue {
    /** Диспетчер задач шины; задачи выполняются по одной, в порядке поступления. */
    public Function1 dispatcher;

    /** Подписанные контроллеры (VpnController). */
    public ArrayList controllers;
}
