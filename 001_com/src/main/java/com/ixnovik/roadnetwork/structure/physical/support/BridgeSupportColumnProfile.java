/*
 * Describes one bridge support column: the probe column it comes from, a bearing height inside
 * that column, and how far that bearing sits from the column's foundation height. The constructor
 * checks the bearing and both supplied SHA-256 roots. It then derives the depth and the extension
 * cell count and seals every value into one canonical root hash. Position queries such as
 * dimension, x, z and foundation height read through to the source column. Instances sort by
 * source column only.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public final class BridgeSupportColumnProfile
        implements Comparable<BridgeSupportColumnProfile> {
    /**
     * Sorts only by source column, using that column's own natural order. Two profiles built on
     * the same column compare as equal even when their bearings or roots differ.
     */
    public static final Comparator<BridgeSupportColumnProfile>
            CANONICAL_ORDER = Comparator
            .comparing(BridgeSupportColumnProfile::sourceColumn);

    private final BridgeSupportProbeColumn sourceColumn;
    private final int bearingY;
    private final int bearingDepthBlocks;
    private final int extensionCellCount;
    private final String completeProbeObservationRootSha256;
    private final String selectedSupportPathRootSha256;
    private final String rootSha256;

    /**
     * Package-private, so profiles are built only inside this package. The bearing must lie within
     * the probe column, and both roots must pass the SHA-256 format check, or an
     * IllegalArgumentException is thrown.
     */
    BridgeSupportColumnProfile(BridgeSupportProbeColumn sourceColumn,
            int bearingY, String completeProbeObservationRootSha256,
            String selectedSupportPathRootSha256) {
        this.sourceColumn = java.util.Objects.requireNonNull(sourceColumn,
                "sourceColumn");
        if (!sourceColumn.containsY(bearingY)) {
            throw new IllegalArgumentException(
                    "BEARING_OUTSIDE_BRIDGE_SUPPORT_PROBE");
        }
        this.bearingY = bearingY;
        // Depth is measured from the foundation down to the bearing. For example, foundation 70
        // and bearing 64 give a depth of 6, and subtractExact throws instead of overflowing.
        this.bearingDepthBlocks =
                Math.subtractExact(sourceColumn.foundationY(), bearingY);
        // The extension count is one less than the depth. With depth 6 that is 5 cells, which
        // matches the writes at heights 65 to 69 that extension claims accept strictly between
        // bearing and foundation.
        this.extensionCellCount =
                Math.subtractExact(bearingDepthBlocks, 1);
        if (!CanonicalSha256.isSha256(completeProbeObservationRootSha256)
                || !CanonicalSha256.isSha256(selectedSupportPathRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_BRIDGE_SUPPORT_PROFILE_ROOT");
        }
        this.completeProbeObservationRootSha256 =
                completeProbeObservationRootSha256;
        this.selectedSupportPathRootSha256 =
                selectedSupportPathRootSha256;
        // The hash covers the column root, the three derived integers and both input roots under a
        // versioned domain tag, so a change to any of them changes rootSha256.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:bridge-support-column-profile:v1")
                .put(sourceColumn.rootSha256())
                .put(bearingY).put(bearingDepthBlocks)
                .put(extensionCellCount)
                .put(completeProbeObservationRootSha256)
                .put(selectedSupportPathRootSha256).finish();
    }

    public BridgeSupportProbeColumn sourceColumn() {
        return sourceColumn;
    }

    public String dimension() {
        return sourceColumn.dimension();
    }

    public int x() {
        return sourceColumn.x();
    }

    public int z() {
        return sourceColumn.z();
    }

    public int foundationY() {
        return sourceColumn.foundationY();
    }

    public int bearingY() {
        return bearingY;
    }

    public int bearingDepthBlocks() {
        return bearingDepthBlocks;
    }

    public int extensionCellCount() {
        return extensionCellCount;
    }

    public String completeProbeObservationRootSha256() {
        return completeProbeObservationRootSha256;
    }

    public String selectedSupportPathRootSha256() {
        return selectedSupportPathRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Natural order delegates to CANONICAL_ORDER, so sorting with a null comparator gives the same
     * result.
     */
    @Override
    public int compareTo(BridgeSupportColumnProfile other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}
