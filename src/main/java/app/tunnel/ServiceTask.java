/*
 * Carries out one of three supervisor or queue operations, chosen by kind. Kind 0 unregisters a
 * controller. Kind 1 adopts a new config without restarting the core, keeping track of the active
 * node's position. The default kind shuts the worker down and signals a waiting thread through a
 * latch.
 */
package app.tunnel;

import android.content.Context;

import app.events.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceTask implements Function0 {

    public final int kind;
    public final Object service;
    public final Object config;

    public ServiceTask(int kind, Object a, Object b) {
        this.kind = kind;
        this.service = a;
        this.config = b;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                EventQueue q = (EventQueue) this.service;
                VpnController callback = (VpnController) this.config;
                ((ArrayList) q.controllers).remove(callback);
                ((ArrayList) q.controllers).size();
                break;
            }
            case 1: {
                ConnectionSupervisor service = (ConnectionSupervisor) this.service;
                TunnelConfig cfg = (TunnelConfig) this.config;
                // A stopped tunnel or a missing config ignores the new config entirely.
                if (!service.running || service.config == null) return Unit.INSTANCE;
                TunnelConfig applied = TunnelConfig.copyWithoutSwitch(cfg);
                TunnelNode current = service.currentNode;
                // Without a confirmed connection there is no active node to keep, so the config is
                // stored and the next round starts from index 0.
                if (service.state != ConnState.CONNECTED || service.engine == null || current == null) {
                    service.config = applied;
                    service.nodeIndex = 0;
                    Context context = service.appContext();
                    try {
                        // The applied config is persisted as JSON so that it outlives the process.
                        context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).edit()
                                .putString("config", applied.toJson().toString()).commit();
                    } catch (Throwable t) {
                        JournalLog.logThrowable("store config write", t);
                    }
                    JournalLog.log("adopt: туннель не подтверждён (" + service.state.label() + ") — свежие узлы (" + cfg.nodes.size() + ") возьмёт следующий круг", "info");
                    return Unit.INSTANCE;
                }
                // When Intrinsics.areEqual reports the incoming nodes match the current ones, nothing is
                // changed or stored.
                if (Intrinsics.areEqual(cfg.nodes, service.config.nodes)) {
                    JournalLog.log("adopt: узлы те же (" + cfg.nodes.size() + ") — ничего не меняем", "info");
                    return Unit.INSTANCE;
                }
                String tag = current.tag;
                String variant = current.variant;
                List<TunnelNode> nodesList = cfg.nodes;
                // Index -1 means the active node is not in the new list.
                int index = -1;
                String lap = current.lap;
                Iterator iterator = nodesList.iterator();
                int index1 = 0;
                while (true) {
                    if (iterator.hasNext()) {
                        TunnelNode node = (TunnelNode) iterator.next();
                        // The first pass needs tag, variant and lap to match. With current A/v/lap
                        // 2 and new [A/v/1, A/v/2] it finds index 1.
                        if (Intrinsics.areEqual(node.tag, tag) && Intrinsics.areEqual(node.variant, variant) && Intrinsics.areEqual(node.lap, lap)) {
                            index = index1;
                            break;
                        } else {
                            index1++;
                        }
                    } else {
                        break;
                    }
                }
                if (index < 0) {
                    // The fallback ignores lap and takes the first tag and variant match. With [B,
                    // A/v/1] it finds index 1.
                    Iterator iterator2 = nodesList.iterator();
                    int index2 = 0;
                    while (true) {
                        if (!iterator2.hasNext()) {
                            break;
                        }
                        TunnelNode node = (TunnelNode) iterator2.next();
                        if (!Intrinsics.areEqual(node.tag, tag) || !Intrinsics.areEqual(node.variant, variant)) {
                            index2++;
                        } else {
                            index = index2;
                            break;
                        }
                    }
                }
                service.config = applied;
                // Stored even when it is -1; the log below calls that case a restart from the
                // beginning of the round.
                service.nodeIndex = index;
                Context context = service.appContext();
                try {
                    context.getApplicationContext().getSharedPreferences("talrovo.tunnel", 0).edit()
                            .putString("config", applied.toJson().toString()).commit();
                } catch (Throwable t) {
                    JournalLog.logThrowable("store config write", t);
                }
                // The position is logged one-based, so index 1 appears as 2.
                JournalLog.log("adopt: свежие узлы приняты без перезапуска ядра — узлов " + cfg.nodes.size() + ", активный вход " + current.tag + current.describeDetails() + " " + (index >= 0 ? ("в новом круге " + (index + 1) + "-й") : "в новом круге отсутствует — следующий переход с начала круга"), "info");
                return Unit.INSTANCE;
            }
            default: {
                ConnectionSupervisor service = (ConnectionSupervisor) this.service;
                CountDownLatch latch = (CountDownLatch) this.config;
                try {
                    // All five callback tokens are cleared before teardown so that no posted task
                    // runs against a torn-down tunnel.
                    service.cancelCallbacks(ConnectionSupervisor.reconnectToken);
                    service.cancelCallbacks(ConnectionSupervisor.healthToken);
                    service.cancelCallbacks(ConnectionSupervisor.connectToken);
                    service.cancelCallbacks(ConnectionSupervisor.networkToken);
                    service.cancelCallbacks(ConnectionSupervisor.pendingToken);
                    service.teardown("shutdown");
                    // Closes the live series as stopped; this does nothing if none is open.
                    TunnelRunTracker.endSeries(service.appContext(), "stopped", "shutdown");
                    return Unit.INSTANCE;
                } finally {
                    // In finally, so the waiting thread is released even if teardown throws. The
                    // worker is asked to quit only after the countdown.
                    latch.countDown();
                    service.workerThread.quitSafely();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
