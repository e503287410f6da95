/*
 * Sends the tunnel status and stats once for each registered controller.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;

import app.events.EventQueue;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Рассылает статус и статистику туннеля — по разу на каждый
 * зарегистрированный контроллер.
 */
public final class ListDispatch implements Function0 {
	public final EventQueue log;
	public final TunnelStatus node;
	public final TunnelStats config;

	public ListDispatch(EventQueue log, TunnelStatus node, TunnelStats config) {
		this.log = log;this.node = node;this.config = config;
	}

	@Override
	public final Object invoke() {
		for (final VpnController v : (List<VpnController>) CollectionsKt.toList((ArrayList) this.log.controllers)) {
			// v is unused: each pass calls the static onStateChanged with the same status and stats.
			VpnController.onStateChanged(this.node, this.config);
		}
		return Unit.INSTANCE;
	}
}
