/*
 * Sends one core log line as a coreLog event carrying the line, timestamp and level.
 */
package app.tunnel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import n1.f_2;
import app.events.EventQueue;

/**
 * Отправляет строку лога ядра событием {@code coreLog} — по разу на каждый
 * зарегистрированный контроллер.
 */
public final class CoreLogTask implements e2.a_2 {
	public final EventQueue log;
	public final String line;
	public final long tsMs;
	public final String level;

	public CoreLogTask(EventQueue log, String line, long tsMs, String level) {
		this.log = log;
		this.line = line;
		this.tsMs = tsMs;
		this.level = level;
	}

	@Override
	public final Object f() {
		// The loop variable is not used; the static eventSink is read on each pass, so N
		// controllers send the same event N times.
		for (final VpnController v : (List<VpnController>) u1.i_2.v((ArrayList) this.log.controllers)) {
			f_2 s = VpnController.eventSink;
			// A null sink skips that pass without failing.
			if (s == null) continue;
			s.a((Serializable) u1.u_2.p(new t1.b_2[] {
					new t1.b_2("event", "coreLog"),
					new t1.b_2("line", this.line),
					new t1.b_2("tsMs", this.tsMs),
					new t1.b_2("level", this.level)}));
		}
		return t1.g_2.a;
	}
}
