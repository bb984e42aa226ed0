/*
 * Holds per-run caps on counts of routes, manifests, bindings, stations, write attempts, unique
 * writes, chunks and writes per chunk. The compact constructor checks every cap against a fixed
 * hard ceiling. defaults() supplies a preset set of caps, and rootSha256 hashes the static version
 * and block constants together with the caps.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record PhysicalStructureLimits(int maxRoutes, int maxManifests, int maxBindings, int maxStations, long maxWriteAttempts, int maxUniqueWrites, int maxChunks, int maxWritesPerChunk) {
    public static final int BUDGET_VERSION = 1;
    public static final int GEOMETRY_VERSION = 2;
    public static final int BRIDGE_WALKWAY_BLOCKS = 1;
    public static final int BRIDGE_RAIL_OUTER_OFFSET_BLOCKS = 1;
    public static final int BRIDGE_PIER_SHAFT_RADIUS = 1;
    public static final int TUNNEL_SHELL_BLOCKS = 1;
    public static final int TUNNEL_LIGHT_SPACING = 8;
    public static final int HARD_MAX_ROUTES = 256 * 1024;
    public static final int HARD_MAX_MANIFESTS = 16384;
    public static final int HARD_MAX_BINDINGS = 16384;
    public static final int HARD_MAX_STATIONS = 2 * 1024 * 1024;
    public static final long HARD_MAX_WRITE_ATTEMPTS = 256L * 1024L * 1024L;
    public static final int HARD_MAX_UNIQUE_WRITES = 64 * 1024 * 1024;
    public static final int HARD_MAX_CHUNKS = 256 * 1024;
    public static final int HARD_MAX_WRITES_PER_CHUNK = 256 * 1024;

    /**
     * Each cap must lie between zero and its HARD_MAX constant, both ends included, so zero is
     * allowed. Any cap outside that range throws one shared message that does not say which field
     * failed.
     */
    public PhysicalStructureLimits {
        if (maxRoutes < 0 || maxRoutes > HARD_MAX_ROUTES || maxManifests < 0 || maxManifests > HARD_MAX_MANIFESTS
                || maxBindings < 0 || maxBindings > HARD_MAX_BINDINGS || maxStations < 0 || maxStations > HARD_MAX_STATIONS
                || maxWriteAttempts < 0 || maxWriteAttempts > HARD_MAX_WRITE_ATTEMPTS || maxUniqueWrites < 0
                || maxUniqueWrites > HARD_MAX_UNIQUE_WRITES || maxChunks < 0 || maxChunks > HARD_MAX_CHUNKS
                || maxWritesPerChunk < 0 || maxWritesPerChunk > HARD_MAX_WRITES_PER_CHUNK) {
            throw new IllegalArgumentException("PHYSICAL_STRUCTURE_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * Every preset sits at or below its ceiling; for example 256*256 = 65536 chunks against
     * 262144, and 16Mi write attempts against 256Mi.
     */
    public static PhysicalStructureLimits defaults() {
        return new PhysicalStructureLimits(4096, 4096, 4096, 1024 * 1024, 16L * 1024L * 1024L,
                8 * 1024 * 1024, 256 * 256, 256 * 1024);
    }

    /**
     * The seven static constants are widened to long and fed first, then the caps in declaration
     * order. Reordering or adding a put call alters the hashed input.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-structure-limits:v2")
                .put((long) BUDGET_VERSION).put((long) GEOMETRY_VERSION)
                .put((long) BRIDGE_WALKWAY_BLOCKS).put((long) BRIDGE_RAIL_OUTER_OFFSET_BLOCKS)
                .put((long) BRIDGE_PIER_SHAFT_RADIUS).put((long) TUNNEL_SHELL_BLOCKS)
                .put((long) TUNNEL_LIGHT_SPACING).put(maxRoutes).put(maxManifests)
                .put(maxBindings).put(maxStations).put(maxWriteAttempts)
                .put(maxUniqueWrites).put(maxChunks).put(maxWritesPerChunk).finish();
    }
}
