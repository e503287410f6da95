/*
 * Sends one core log line as a coreLog event carrying the line, timestamp and level.
 */
package app.tunnel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.EventChannel;
import app.events.EventQueue;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Отправляет строку лога ядра событием {@code coreLog} — по разу на каждый
 * зарегистрированный контроллер.
 */
public final class CoreLogTask implements Function0 {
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
	public final Object invoke() {
		// The loop variable is not used; the static eventSink is read on each pass, so N
		// controllers send the same event N times.
		for (final VpnController v : (List<VpnController>) CollectionsKt.toList((ArrayList) this.log.controllers)) {
			EventChannel.EventSink s = VpnController.eventSink;
			// A null sink skips that pass without failing.
			if (s == null) continue;
			s.success((Serializable) MapsKt.mapOf(new Pair[] {
					new Pair("event", "coreLog"),
					new Pair("line", this.line),
					new Pair("tsMs", this.tsMs),
					new Pair("level", this.level)}));
		}
		return Unit.INSTANCE;
	}
}
