/*
 * An immutable, validated probe interval below a single bridge pier foundation at block x,z. It
 * runs upward from minimumYInclusive and stops just short of foundationY, and it carries the
 * route, manifest root, structure kind, station and source group that own it. The compact
 * constructor rejects bad input before the record exists, so every instance has a depth of 1 to
 * 256 blocks and a bridge kind. Instances sort by CANONICAL_ORDER and hash every field into
 * rootSha256, so callers can build deterministic indexes of columns.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * One half-open terrain-probe interval below a bridge pier foundation. The range
 * ends (exclusively) at the foundation and is owned by a single bridge source.
 */
public record BridgeSupportProbeColumn(
        String dimension,
        int x,
        int z,
        int foundationY,
        int minimumYInclusive,
        int maximumYExclusive,
        String routeId,
        String manifestRootSha256,
        StructureKind structureKind,
        int structureStation,
        String sourceGroupId
) implements Comparable<BridgeSupportProbeColumn> {
    /**
     * The sort puts location first (dimension, x, z, foundationY), then the owner fields. The
     * structure kind is compared by enum name, not ordinal, so its place in the order follows the
     * name.
     */
    public static final Comparator<BridgeSupportProbeColumn> CANONICAL_ORDER =
            Comparator.comparing(BridgeSupportProbeColumn::dimension)
                    .thenComparingInt(BridgeSupportProbeColumn::x)
                    .thenComparingInt(BridgeSupportProbeColumn::z)
                    .thenComparingInt(BridgeSupportProbeColumn::foundationY)
                    .thenComparing(BridgeSupportProbeColumn::routeId)
                    .thenComparing(BridgeSupportProbeColumn::manifestRootSha256)
                    .thenComparingInt(BridgeSupportProbeColumn::structureStation)
                    .thenComparing(BridgeSupportProbeColumn::sourceGroupId)
                    .thenComparing(column -> column.structureKind().name());

    public BridgeSupportProbeColumn {
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_DIMENSION");
        }
        // x and z are widened to long before Math.abs, so Integer.MIN_VALUE cannot stay negative
        // and slip past the ±60,000,000 bound. Requiring maximumYExclusive == foundationY pins the
        // top of every interval to the foundation.
        if (Math.abs((long) x) > 60_000_000L || Math.abs((long) z) > 60_000_000L
                || minimumYInclusive >= maximumYExclusive || maximumYExclusive != foundationY) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_COLUMN_GEOMETRY");
        }
        // The depth is computed in long so extreme Y values cannot wrap. For example, foundation
        // 64 with minimum -192 gives 256 and is accepted, while minimum -193 gives 257 and is
        // rejected.
        long depth = (long) maximumYExclusive - (long) minimumYInclusive;
        if (depth < 1L || depth > 256L) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_PROBE_DEPTH_LIMIT");
        }
        // identifier() both checks the value and returns it, so the component keeps the value that
        // passed the check.
        routeId = identifier(routeId, "routeId");
        if (!CanonicalSha256.isSha256(manifestRootSha256)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_MANIFEST_ROOT");
        }
        Objects.requireNonNull(structureKind, "structureKind");
        // Only bridge kinds with a non-negative station may own a column.
        if (!structureKind.isBridge() || structureStation < 0) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_OWNER");
        }
        sourceGroupId = identifier(sourceGroupId, "sourceGroupId");
    }

    public ChunkKey chunk() {
        // Maps the block x,z to the chunk holding it; the compiler uses this to group columns per
        // chunk.
        return ChunkKey.containing(x, z);
    }

    public int probeDepthBlocks() {
        // The constructor keeps the depth between 1 and 256, so subtractExact cannot throw here.
        return Math.subtractExact(maximumYExclusive, minimumYInclusive);
    }

    public boolean containsY(int y) {
        // Half-open: a column [60,64) contains 60 through 63 but not the foundation Y 64.
        return y >= minimumYInclusive && y < maximumYExclusive;
    }

    public String rootSha256() {
        // The tagged hash feeds every field in a fixed order, with the kind as its name.
        // Reordering or adding a put changes every root already produced.
        return new CanonicalSha256("dtc-road-network:bridge-support-probe-column:v1")
                .put(dimension).put(x).put(z).put(foundationY)
                .put(minimumYInclusive).put(maximumYExclusive)
                .put(routeId).put(manifestRootSha256).put(structureKind.name())
                .put(structureStation).put(sourceGroupId)
                .finish();
    }

    @Override
    public int compareTo(BridgeSupportProbeColumn column) { return CANONICAL_ORDER.compare(this, column); }

    private static String identifier(String value, String field) {
        // Accepts 1 to 160 characters drawn from lowercase letters, digits and _ . : / -.
        if (value == null || !value.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return value;
    }
}
