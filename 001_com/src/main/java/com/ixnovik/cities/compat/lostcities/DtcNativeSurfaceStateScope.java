/*
 * Records on each thread which driver object is doing surface writes. enter works only inside an
 * active native materialization, outside any part scope, and when no surface driver is set yet,
 * and the Scope it returns must be closed on the same thread.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Objects;

public final class DtcNativeSurfaceStateScope {
	private static final ThreadLocal<Object> DRIVER = new ThreadLocal<>();

	private DtcNativeSurfaceStateScope() {}

	static DtcNativeSurfaceStateScope.Scope enter(Object driver) {
		Objects.requireNonNull(driver);
		if (DRIVER.get() != null || DtcNativePartStateScope.active()
				|| !DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive())
			throw new IllegalStateException(
					"Surface writes require their own outer native generation scope");
		DRIVER.set(driver);
		return new DtcNativeSurfaceStateScope.Scope(driver, Thread.currentThread());
	}

	/**
	 * Returns false outside a scope and throws if a different driver holds it.
	 */
	public static boolean activeFor(Object driver) {
		Object owner = DRIVER.get();
		if (owner == null) return false;
		if (owner != driver) throw new IllegalStateException("Surface state reached another native driver");
		return true;
	}

	static final class Scope implements AutoCloseable {
		private final Object driver;
		private final Thread thread;
		private boolean closed;

		Scope(Object driver, Thread thread) { this.driver = driver; this.thread = thread; }

		@Override
		public void close() {
			// Closing twice, from another thread, or after the driver has changed throws.
			if (closed || thread != Thread.currentThread() || DRIVER.get() != driver)
				throw new IllegalStateException("Native surface scope ownership changed");
			closed = true;
			DRIVER.remove();
		}
	}
}
