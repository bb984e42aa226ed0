/*
 * Holds six categorical facts about one evidence cell, and every enum includes UNKNOWN so partly
 * observed cells can still be represented. The constructor rejects null for each fact,
 * completelyKnown reports whether all six are resolved, the boolean accessors each test for one
 * specific value, and rootSha256 derives a versioned digest from the fact names in a fixed field
 * order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Hechos físicos observados para una celda de evidencia. */
public record PhysicalEvidenceCellFacts(Substrate substrate, Fluid fluid,
        Collision collision, Presence blockEntity, Protection protection,
        Presence foreignStructure) {
    public enum Substrate { UNKNOWN, AIR, SOLID, BEARING, FALLING, UNSUITABLE }
    public enum Fluid { UNKNOWN, NONE, WATER, LAVA, OTHER }
    public enum Collision { UNKNOWN, NONE, FULL_CUBE, PARTIAL, DYNAMIC }
    public enum Presence { UNKNOWN, ABSENT, PRESENT }
    public enum Protection { UNKNOWN, NONE, DTC_CITIES, DTC_ROAD_NETWORK, FOREIGN }

    public PhysicalEvidenceCellFacts {
        Objects.requireNonNull(substrate, "substrate");
        Objects.requireNonNull(fluid, "fluid");
        Objects.requireNonNull(collision, "collision");
        Objects.requireNonNull(blockEntity, "blockEntity");
        Objects.requireNonNull(protection, "protection");
        Objects.requireNonNull(foreignStructure, "foreignStructure");
    }

    /** Ningún hecho es UNKNOWN. */
    public boolean completelyKnown() {
        // Any single UNKNOWN makes this false; for example SOLID substrate with UNKNOWN fluid
        // gives false.
        return substrate != Substrate.UNKNOWN
                && fluid != Fluid.UNKNOWN
                && collision != Collision.UNKNOWN
                && blockEntity != Presence.UNKNOWN
                && protection != Protection.UNKNOWN
                && foreignStructure != Presence.UNKNOWN;
    }

    public boolean bearing() { return substrate == Substrate.BEARING; }
    public boolean air() { return substrate == Substrate.AIR; }
    public boolean falling() { return substrate == Substrate.FALLING; }
    public boolean water() { return fluid == Fluid.WATER; }
    public boolean lava() { return fluid == Fluid.LAVA; }
    /**
     * Only PRESENT counts, so ABSENT and UNKNOWN both give false; the same holds for
     * hasForeignStructure.
     */
    public boolean hasBlockEntity() { return blockEntity == Presence.PRESENT; }
    public boolean hasForeignStructure() {
        return foreignStructure == Presence.PRESENT;
    }

    /**
     * Hashes constant names, not ordinals, so reordering enum constants keeps the digest, while
     * renaming a constant or reordering these put calls changes it.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-cell-facts:v1")
                .put(substrate.name()).put(fluid.name()).put(collision.name())
                .put(blockEntity.name()).put(protection.name())
                .put(foreignStructure.name()).finish();
    }
}
