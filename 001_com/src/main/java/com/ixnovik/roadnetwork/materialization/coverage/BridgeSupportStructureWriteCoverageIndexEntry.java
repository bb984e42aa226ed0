/*
 * Holds one bridge-support structure write binding, keyed by write phase, block position and two
 * claim roots, and checks that all three roots are SHA-256 strings. CANONICAL_ORDER and compareTo
 * sort entries the same way. rootSha256 hashes every component, including the binding root, so a
 * list of entries can be sorted canonically before their roots are combined.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * Canonically ordered, root-bound index entry for one bridge-support
 * structure write binding.
 */
public record BridgeSupportStructureWriteCoverageIndexEntry(
        WritePhase phase,
        int y,
        int z,
        int x,
        String extensionClaimRootSha256,
        String coreExtensionClaimRootSha256,
        String bindingRootSha256) implements Comparable<BridgeSupportStructureWriteCoverageIndexEntry> {
    /**
     * Keys run phase, then y, z and x, then the two claim roots. Because y comes before x, an
     * entry at y=64, x=900 sorts before one at y=65, x=0. bindingRootSha256 is not a key, so two
     * entries that differ only in it compare as 0.
     */
    public static final Comparator<BridgeSupportStructureWriteCoverageIndexEntry> CANONICAL_ORDER =
            Comparator.comparing(BridgeSupportStructureWriteCoverageIndexEntry::phase)
                    .thenComparingInt(BridgeSupportStructureWriteCoverageIndexEntry::y)
                    .thenComparingInt(BridgeSupportStructureWriteCoverageIndexEntry::z)
                    .thenComparingInt(BridgeSupportStructureWriteCoverageIndexEntry::x)
                    .thenComparing(BridgeSupportStructureWriteCoverageIndexEntry::extensionClaimRootSha256)
                    .thenComparing(BridgeSupportStructureWriteCoverageIndexEntry::coreExtensionClaimRootSha256);

    public BridgeSupportStructureWriteCoverageIndexEntry {
        Objects.requireNonNull(phase, "phase");
        extensionClaimRootSha256 = requireRoot(
                extensionClaimRootSha256, "extensionClaimRootSha256");
        coreExtensionClaimRootSha256 = requireRoot(
                coreExtensionClaimRootSha256, "coreExtensionClaimRootSha256");
        bindingRootSha256 = requireRoot(bindingRootSha256, "bindingRootSha256");
    }

    public String rootSha256() {
        // The tag string and the put order are both part of the result, so reordering the puts or
        // changing the tag changes every root. The phase is hashed by its name, while sorting uses
        // the phase's own comparison.
        return new CanonicalSha256(
                "dtc-road-network:bridge-support-structure-write-coverage-index-entry:v1")
                .put(phase.name())
                .put(y)
                .put(z)
                .put(x)
                .put(extensionClaimRootSha256)
                .put(coreExtensionClaimRootSha256)
                .put(bindingRootSha256)
                .finish();
    }

    @Override
    public int compareTo(BridgeSupportStructureWriteCoverageIndexEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
