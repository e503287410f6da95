/*
 * Answers whether a delayed task is stale for the generation captured when the guard was built.
 */
package app.tunnel;

import kotlin.jvm.functions.Function0;

/**
 * Гварды отложенных задач: true — задачу выполнять поздно (туннель остановлен
 * или сменилось поколение).
 */
public final class GuardCheck implements Function0 {
	public final int kind;
	public final ConnectionSupervisor service;
	public final int generation;

	public GuardCheck(ConnectionSupervisor service, int generation, int kind) {
		this.kind = kind;
		this.service = service;
		this.generation = generation;
	}

	@Override
	public final Object invoke() {
		switch (this.kind) {
			// Kinds 0 and 1 give the same answer, as do kinds 2 and 3.
			case 0: return ConnectionSupervisor.isHealthStale(this.service, this.generation);
			case 1: return ConnectionSupervisor.isHealthStale(this.service, this.generation);
			case 2: return ConnectionSupervisor.isCycleStale(this.service, this.generation);
			case 3: return ConnectionSupervisor.isCycleStale(this.service, this.generation);
			// Stale if the tunnel stopped or the generation moved on. Captured 5 with the current
			// value 6 returns true.
			default: return !this.service.running || this.service.generation.get() != this.generation;
		}
	}
}
