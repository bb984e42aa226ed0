package com.ixnovik.cities.compat.lostcities;

import java.util.Objects;

/**
 * Tracks at most one native part write per thread: the part being generated and the driver that
 * writes it. Entering is not reentrant, and a part write may not start inside a surface write.
 */
public final class DtcNativePartStateScope {
	private record State(String partId, Object driver) {}

	private static final ThreadLocal<State> STATE = new ThreadLocal<>();

	private DtcNativePartStateScope() {}

	static DtcNativePartStateScope.Scope enter(String partId, Object driver) {
		Objects.requireNonNull(partId);
		Objects.requireNonNull(driver);
		if (STATE.get() != null || DtcNativeSurfaceStateScope.activeFor(driver))
			throw new IllegalStateException("Native part writes require their own part-state scope");
		State state = new State(partId, driver);
		STATE.set(state);
		return new DtcNativePartStateScope.Scope(state, Thread.currentThread());
	}

	/** Whether a part write is open on this thread. */
	public static boolean active() {
		return STATE.get() != null;
	}

	/**
	 * Reaching this with a different driver while a scope is open is an error, not a false result.
	 */
	public static boolean activeFor(Object driver) {
		State state = STATE.get();
		if (state == null) return false;
		if (state.driver() != driver) throw new IllegalStateException("Part state reached another native driver");
		return true;
	}

	static final class Scope implements AutoCloseable {
		private final State state;
		private final Thread thread;
		private boolean closed;

		Scope(State state, Thread thread) { this.state = state; this.thread = thread; }

		@Override
		public void close() {
			// Must close on the entering thread while its own state is still set; a second close
			// throws.
			if (closed || thread != Thread.currentThread() || STATE.get() != state)
				throw new IllegalStateException("Native part scope ownership changed");
			closed = true;
			STATE.remove();
		}
	}
}
