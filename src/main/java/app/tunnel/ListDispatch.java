/*
 * Sends the tunnel status and stats once for each registered controller.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;

import app.events.EventQueue;

/**
 * Рассылает статус и статистику туннеля — по разу на каждый
 * зарегистрированный контроллер.
 */
public final class ListDispatch implements e2.a_2 {
	public final EventQueue log;
	public final TunnelStatus node;
	public final TunnelStats config;

	public ListDispatch(EventQueue log, TunnelStatus node, TunnelStats config) {
		this.log = log;this.node = node;this.config = config;
	}

	@Override
	public final Object f() {
		for (final VpnController v : (List<VpnController>) u1.i_2.v((ArrayList) this.log.controllers)) {
			// v is unused: each pass calls the static onStateChanged with the same status and stats.
			VpnController.onStateChanged(this.node, this.config);
		}
		return t1.g_2.a;
	}
}
