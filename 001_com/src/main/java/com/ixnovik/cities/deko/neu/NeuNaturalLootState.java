package com.ixnovik.cities.deko.neu;

/** Tracks whether a container's natural loot has already been generated. */
final class NeuNaturalLootState {
	private boolean generated;
	private boolean unpacking;

	boolean generated() {
		return generated;
	}

	void restoreGenerated(boolean value) {
		generated = value;
	}

	/**
	 * Claims generation for explicit loot. Returns false if loot was already generated or a fill
	 * is running.
	 */
	boolean markExplicit() {
		if (generated || unpacking) return false;
		generated = true;
		return true;
	}

	/** Runs the fill at most once, and only when both conditions hold. */
	boolean fillOnce(boolean natural, boolean immersive, Runnable operation) {
		// generated is set before the fill runs, so an operation that throws is not retried.
		if (generated || unpacking || !natural || !immersive) return false;
		generated = true;
		unpacking = true; // blocks nested calls while the fill runs
		try {
			operation.run();
			return true;
		} finally {
			unpacking = false;
		}
	}
}
