/*
 * Holds a validated limit on bridge support probe depth and reduces it to a canonical SHA-256 root
 * string.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bound on the depth of bridge support probes. */
public record BridgeSupportProbePolicy(int maximumProbeDepthBlocks) {

	public static final int FORMAT_VERSION = 1;
	public static final int HARD_MAX_PROBE_DEPTH_BLOCKS = 256;

	public BridgeSupportProbePolicy {
		// Only depths from 1 to 256 inclusive pass, so 0 or 257 throws.
		if (maximumProbeDepthBlocks < 1
				|| maximumProbeDepthBlocks > HARD_MAX_PROBE_DEPTH_BLOCKS) {
			throw new IllegalArgumentException("BRIDGE_SUPPORT_PROBE_DEPTH_LIMIT");
		}
	}

	public static BridgeSupportProbePolicy defaults() {
		return new BridgeSupportProbePolicy(64);
	}

	public String rootSha256() {
		// Hashing the format version and hard cap alongside the chosen depth means changing either
		// constant changes the root even when the depth stays 64.
		return new CanonicalSha256(
				"dtc-road-network:bridge-support-probe-policy:v1")
				.put((long) FORMAT_VERSION)
				.put((long) HARD_MAX_PROBE_DEPTH_BLOCKS)
				.put(maximumProbeDepthBlocks)
				.finish();
	}
}
