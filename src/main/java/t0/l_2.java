/*
 * The tunnel event bus shared by the state holder, the journal and the VPN controllers. d_3 is the
 * one dispatcher (a SerialExecutor(2)), so state events and coreLog lines reach Dart in a single
 * FIFO. controllers lists the VpnControllers that receive the events; it is only changed by tasks
 * run on that dispatcher.
 */
package t0;

import java.util.ArrayList;

/** Шина событий туннеля: один диспетчер и подписанные контроллеры. */
public class l_2 {
    /** Диспетчер задач шины; задачи выполняются по одной, в порядке поступления. */
    public kotlin.jvm.functions.Function1 d_3;

    /** Подписанные контроллеры (VpnController). */
    public ArrayList controllers;
}
