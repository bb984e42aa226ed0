/*
 * Describes one coarse grid cell by its key, route height, terrain kind and the safety facts that
 * belong to that kind: surface flags, bridge clearance and support checks, or tunnel cover and
 * fluid risks. The constructor first checks numeric ranges, then allows each kind to carry only
 * its own facts. One factory per kind builds cells with every other fact zeroed or false.
 * canonicalToken turns all components into one string for snapshot hashing, and ordering uses the
 * key alone.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import java.util.Objects;

/** Terrain facts for one coarse grid cell. */
public record CoarseTerrainCell(
        CoarseCellKey key,
        int routeY,
        CoarseTerrainKind kind,
        boolean surfaceSafe,
        boolean transitionAnchorSafe,
        int bridgeClearanceBlocks,
        boolean bridgeSupportsVerified,
        boolean bridgePillarZonesVerified,
        int tunnelCoverBlocks,
        boolean waterRisk,
        boolean lavaRisk,
        int interventionCells
) implements Comparable<CoarseTerrainCell> {
    public static final int MIN_Y = -4_096;
    public static final int MAX_Y = 4_095;
    public static final int HARD_MAX_INTERVENTION_CELLS = 4_000_000;

    public CoarseTerrainCell {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(kind, "kind");
        // routeY must lie in -4,096..4,095, clearance and cover in 0..4,096, and interventions in
        // 0..4,000,000. Anything outside these ranges fails before the kind rules are checked.
        if (routeY < MIN_Y || routeY > MAX_Y
                || bridgeClearanceBlocks < 0 || bridgeClearanceBlocks > 4_096
                || tunnelCoverBlocks < 0 || tunnelCoverBlocks > 4_096
                || interventionCells < 0 || interventionCells > HARD_MAX_INTERVENTION_CELLS) {
            throw new IllegalArgumentException("INVALID_COARSE_TERRAIN_CELL");
        }
        // Each kind group forbids the facts of the other groups. For example, a SURFACE cell with
        // waterRisk true fails with INVALID_SURFACE_CELL_FACTS.
        switch (kind) {
            case SURFACE, CUT_OR_FILL -> {
                if (bridgeClearanceBlocks != 0 || bridgeSupportsVerified || bridgePillarZonesVerified
                        || tunnelCoverBlocks != 0 || waterRisk || lavaRisk) {
                    throw new IllegalArgumentException("INVALID_SURFACE_CELL_FACTS");
                }
            }
            // Bridge kinds cannot claim surface safety, tunnel cover or fluid risk, but they may
            // carry clearance, support and pillar checks, and interventions.
            case WATER, RAVINE -> {
                if (surfaceSafe || transitionAnchorSafe || tunnelCoverBlocks != 0 || waterRisk || lavaRisk) {
                    throw new IllegalArgumentException("INVALID_BRIDGE_CELL_FACTS");
                }
            }
            // Mountain cells keep only tunnel facts: cover, water and lava risk, and
            // interventions.
            case MOUNTAIN -> {
                if (surfaceSafe || transitionAnchorSafe || bridgeClearanceBlocks != 0
                        || bridgeSupportsVerified || bridgePillarZonesVerified) {
                    throw new IllegalArgumentException("INVALID_TUNNEL_CELL_FACTS");
                }
            }
            // Blocked kinds carry no facts at all, not even intervention cells, so only the key,
            // routeY and kind vary.
            case PROTECTED, UNKNOWN -> {
                if (surfaceSafe || transitionAnchorSafe || bridgeClearanceBlocks != 0
                        || bridgeSupportsVerified || bridgePillarZonesVerified || tunnelCoverBlocks != 0
                        || waterRisk || lavaRisk || interventionCells != 0) {
                    throw new IllegalArgumentException("BLOCKED_CELL_CANNOT_CLAIM_SAFETY");
                }
            }
            // Any other kind is held only to the range checks above.
            default -> {
            }
        }
    }

    /**
     * Surface cells are always marked surfaceSafe, and the caller supplies only anchor safety and
     * interventions.
     */
    public static CoarseTerrainCell surface(
            final CoarseCellKey key,
            final int routeY,
            final boolean transitionAnchorSafe,
            final int interventionCells
    ) {
        return new CoarseTerrainCell(key, routeY, CoarseTerrainKind.SURFACE, true, transitionAnchorSafe,
                0, false, false, 0, false, false, interventionCells);
    }

    public static CoarseTerrainCell bridge(
            final CoarseCellKey key,
            final int routeY,
            final CoarseTerrainKind kind,
            final int clearanceBlocks,
            final boolean supportsVerified,
            final boolean pillarZonesVerified,
            final int interventionCells
    ) {
        // The kind is checked here, so a MOUNTAIN argument fails with BRIDGE_CELL_KIND_REQUIRED
        // instead of a fact error from the constructor.
        if (kind != CoarseTerrainKind.WATER && kind != CoarseTerrainKind.RAVINE) {
            throw new IllegalArgumentException("BRIDGE_CELL_KIND_REQUIRED");
        }
        return new CoarseTerrainCell(key, routeY, kind, false, false, clearanceBlocks,
                supportsVerified, pillarZonesVerified, 0, false, false, interventionCells);
    }

    public static CoarseTerrainCell mountain(
            final CoarseCellKey key,
            final int routeY,
            final int tunnelCoverBlocks,
            final boolean waterRisk,
            final boolean lavaRisk,
            final int interventionCells
    ) {
        return new CoarseTerrainCell(key, routeY, CoarseTerrainKind.MOUNTAIN, false, false,
                0, false, false, tunnelCoverBlocks, waterRisk, lavaRisk, interventionCells);
    }

    /**
     * protectedAsset selects PROTECTED; otherwise the cell is UNKNOWN. Both give a cell with zero
     * interventions.
     */
    public static CoarseTerrainCell blocked(
            final CoarseCellKey key,
            final int routeY,
            final boolean protectedAsset
    ) {
        return new CoarseTerrainCell(key, routeY,
                protectedAsset ? CoarseTerrainKind.PROTECTED : CoarseTerrainKind.UNKNOWN,
                false, false, 0, false, false, 0, false, false, 0);
    }

    /**
     * Joins every component in a fixed order with NUL separators, with booleans written as true or
     * false and the kind written by name. The snapshot root hashes this string, so changing its
     * order or format changes every snapshot root.
     */
    public String canonicalToken() {
        return this.key.x() + "\0" + this.key.z() + "\0" + this.routeY + "\0" + this.kind.name()
                + "\0" + this.surfaceSafe + "\0" + this.transitionAnchorSafe + "\0"
                + this.bridgeClearanceBlocks + "\0" + this.bridgeSupportsVerified + "\0"
                + this.bridgePillarZonesVerified + "\0" + this.tunnelCoverBlocks + "\0"
                + this.waterRisk + "\0" + this.lavaRisk + "\0" + this.interventionCells;
    }

    /**
     * Only the keys are compared, so two cells with the same key but different facts compare as
     * equal. The snapshot relies on this to sort cells and to reject duplicate keys.
     */
    @Override
    public int compareTo(final CoarseTerrainCell other) {
        return this.key.compareTo(other.key);
    }
}
