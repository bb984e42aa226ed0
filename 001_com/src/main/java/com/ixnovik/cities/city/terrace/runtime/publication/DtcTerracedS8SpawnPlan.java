/*
 * Picks a player spawn point inside an S8 terraced city from the checked geometry receipt, and
 * returns a Spawn with the block position, the yaw and the SHA-256 roots of the geometry it relied
 * on. select first splits the receipt's functional cells into walkable surface positions and air
 * clearance positions. It then tries the exit's last city-mask corridor profiles and, only if none
 * qualifies, the public terraces. Both searches accept a cell only when hasLandingEnvelope finds a
 * full square of surface cells around it, each with two clear cells above and its feet inside the
 * world bounds. If neither search finds a landing, select throws IllegalStateException rather than
 * returning null.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.runtime.CapitalArrivalSelector;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/** Chooses a spawn landing on proven S8 terraced city geometry. */
public final class DtcTerracedS8SpawnPlan {

    private DtcTerracedS8SpawnPlan() {}

    /**
     * A null geometry or bounds predicate fails fast with NullPointerException before any search.
     * The candidate count is computed first and used only in the final failure message.
     */
    public static Spawn select(
            ExactTerracedFunctionalGeometryClosure.Receipt geometry,
            int respawnRadiusBlocks,
            Predicate<BlockPos> inBounds) {
        ExactTerracedFunctionalGeometryClosure.Receipt checked =
                Objects.requireNonNull(geometry, "exact S8 geometry");
        int candidateCount = respawnLandingCandidateCount(respawnRadiusBlocks);
        Predicate<BlockPos> worldBounds =
                Objects.requireNonNull(inBounds, "actual world-border predicate");
        ExactTerracedFunctionalGeometryClosure.PublicCityExitGeometry exit =
                checked.publicCityExitGeometry();

        // Only PLACE cells with at least one walkable role count as surfaces, and only CLEAR cells
        // count as clearance. PLACE cells without such a role, and cells of any other disposition,
        // are dropped, so they can never satisfy an envelope.
        Set<ExactTerracedFunctionalGeometryClosure.CellPosition> landingSurfaces = new HashSet<>();
        Set<ExactTerracedFunctionalGeometryClosure.CellPosition> clearanceCells = new HashSet<>();
        for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell : checked.functionalCells()) {
            if (cell.disposition()
                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                    && cell.roles().stream().anyMatch(DtcTerracedS8SpawnPlan::landingSurfaceRole)) {
                // A position seen twice in either set aborts the whole selection instead of being
                // merged.
                require(landingSurfaces.add(cell.position()),
                        "S8 landing-surface position is repeated");
            } else if (cell.disposition()
                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                require(clearanceCells.add(cell.position()),
                        "S8 clearance position is repeated");
            }
        }

        // Prefer a vehicle lane on the last city-mask corridor; fall back to a public terrace.
        Spawn elevated = firstLanding(
                exit.outwardDirection(),
                exit.id(),
                exit.cityId(),
                exit.rootSha256(),
                exit.lastCityMaskSurfaceProfiles(),
                landingSurfaces,
                clearanceCells,
                respawnRadiusBlocks,
                worldBounds,
                LandingPlane.LAST_CITY_MASK);
        // A corridor landing wins whenever one exists; terraces are never weighed against it.
        if (elevated != null) {
            return elevated;
        }
        Spawn publicTerrace = firstPublicTerraceLanding(
                exit.outwardDirection(),
                exit.id(),
                exit.cityId(),
                exit.rootSha256(),
                checked.publicSpaceGeometries(),
                landingSurfaces,
                clearanceCells,
                respawnRadiusBlocks,
                worldBounds);
        // The message carries the radius and the count CapitalArrivalSelector gives for that
        // radius.
        require(
                publicTerrace != null,
                "S8 city has no completely proven public-terrace landing; radius="
                        + respawnRadiusBlocks + ", candidates="
                        + candidateCount);
        return publicTerrace;
    }

    /**
     * Collects every qualifying cell of every PUBLIC_TERRACE geometry into one list, and returns
     * the one nearest its own terrace's footprint centre, or null when none qualifies. Unlike the
     * corridor search, the envelope must fit inside that single terrace's own base and clearance
     * cells, so a landing square never reaches outside the terrace.
     */
    static Spawn firstPublicTerraceLanding(
            CityBuildingMetadataAdapter.Direction inward,
            String exitId,
            String cityId,
            String exitRootSha256,
            List<ExactTerracedFunctionalGeometryClosure.PublicSpaceGeometry> publicSpaces,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> landingSurfaces,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> clearanceCells,
            int respawnRadiusBlocks,
            Predicate<BlockPos> inBounds) {
        Objects.requireNonNull(publicSpaces, "S8 public-space geometries");
        Set<ExactTerracedFunctionalGeometryClosure.CellPosition> helperLandingSurfaces =
                Objects.requireNonNull(landingSurfaces, "S8 landing surfaces");
        Set<ExactTerracedFunctionalGeometryClosure.CellPosition> helperClearanceCells =
                Objects.requireNonNull(clearanceCells, "S8 clearance cells");
        List<PublicTerraceCandidate> candidates = new ArrayList<>();
        for (ExactTerracedFunctionalGeometryClosure.PublicSpaceGeometry geometry : publicSpaces) {
            // Kinds are matched by exact string; other public spaces are skipped without being
            // validated.
            if (!"PUBLIC_TERRACE".equals(geometry.kind())) {
                continue;
            }
            // Set.copyOf collapses repeated positions and throws NullPointerException on a null
            // element.
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> terraceCells = Set.copyOf(geometry.baseCells());
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> terraceClearance = Set.copyOf(geometry.clearanceCells());
            // The subset check runs even for empty terraces. A terrace whose cells are not among
            // the final PLACE surfaces or CLEAR cells aborts the whole search with
            // IllegalStateException.
            require(helperLandingSurfaces.containsAll(terraceCells)
                            && helperClearanceCells.containsAll(terraceClearance),
                    "Public spawn terrace differs from final S8 functional cells");
            // An empty footprint has no bounding box, so it is skipped after validation; this also
            // keeps the orElseThrow calls below from failing.
            if (terraceCells.isEmpty()) {
                continue;
            }
            // The bounding box of the base cells, taken across all heights, fixes the centre used
            // for ranking.
            int minX = terraceCells.stream().mapToInt(ExactTerracedFunctionalGeometryClosure.CellPosition::x).min().orElseThrow();
            int maxX = terraceCells.stream().mapToInt(ExactTerracedFunctionalGeometryClosure.CellPosition::x).max().orElseThrow();
            int minZ = terraceCells.stream().mapToInt(ExactTerracedFunctionalGeometryClosure.CellPosition::z).min().orElseThrow();
            int maxZ = terraceCells.stream().mapToInt(ExactTerracedFunctionalGeometryClosure.CellPosition::z).max().orElseThrow();
            for (ExactTerracedFunctionalGeometryClosure.CellPosition cell : terraceCells) {
                if (hasLandingEnvelope(cell, terraceCells, terraceClearance, respawnRadiusBlocks, inBounds)) {
                    candidates.add(new PublicTerraceCandidate(
                            cell,
                            centerDistanceTwice(cell, minX, maxX, minZ, maxZ),
                            geometry.rootSha256()));
                }
            }
        }
        candidates.sort(null);
        if (candidates.isEmpty()) {
            return null;
        }
        PublicTerraceCandidate selected = candidates.getFirst();
        // The exit's root goes into publicExitGeometryRootSha256, but the terrace's own root
        // becomes the landing root.
        return new Spawn(
                feet(selected.position()),
                inwardYaw(inward),
                LandingPlane.PUBLIC_TERRACE,
                exitId,
                cityId,
                exitRootSha256,
                selected.geometryRootSha256(),
                respawnRadiusBlocks);
    }

    /**
     * Keeps only vehicle-only corridor surfaces whose full envelope fits in the city-wide surface
     * and clearance sets. It sorts them by the profiles' natural order and returns the middle one,
     * or null when none qualifies. A null profiles list throws NullPointerException from stream().
     */
    static Spawn firstLanding(
            CityBuildingMetadataAdapter.Direction inward,
            String exitId,
            String cityId,
            String rootSha256,
            List<ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> profiles,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> landingSurfaces,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> clearanceCells,
            int respawnRadiusBlocks,
            Predicate<BlockPos> inBounds,
            LandingPlane landingPlane) {
        List<ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> candidates =
                new ArrayList<>(profiles.stream()
                        .filter(DtcTerracedS8SpawnPlan::vehicleSurface)
                        .filter(profile -> hasLandingEnvelope(
                                profile.position(),
                                landingSurfaces,
                                clearanceCells,
                                respawnRadiusBlocks,
                                inBounds))
                        .sorted()
                        .toList());
        if (candidates.isEmpty()) {
            return null;
        }
        // Index size / 2 takes the middle element, or the upper of the two middle ones for an even
        // count. For example, 5 candidates pick index 2, and 4 candidates also pick index 2.
        ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile selected =
                candidates.get(candidates.size() / 2);
        // A corridor landing has no separate landing geometry, so the exit root fills both root
        // fields.
        return new Spawn(
                feet(selected.position()),
                inwardYaw(inward),
                landingPlane,
                exitId,
                cityId,
                rootSha256,
                rootSha256,
                respawnRadiusBlocks);
    }

    /**
     * Tests the (2r+1) by (2r+1) square centred on center at the same height. Every cell must be a
     * landing surface, have body clearance, and put its feet inside the bounds predicate; the
     * first miss returns false. With radius 1 that is 9 cells, and with radius 0 only the centre.
     */
    static boolean hasLandingEnvelope(
            ExactTerracedFunctionalGeometryClosure.CellPosition center,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> landingSurfaces,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> clearanceCells,
            int respawnRadiusBlocks,
            Predicate<BlockPos> inBounds) {
        Objects.requireNonNull(center, "S8 landing center");
        Set<ExactTerracedFunctionalGeometryClosure.CellPosition> helperLandingSurfaces =
                Objects.requireNonNull(landingSurfaces, "S8 landing surfaces");
        Set<ExactTerracedFunctionalGeometryClosure.CellPosition> helperClearanceCells =
                Objects.requireNonNull(clearanceCells, "S8 clearance cells");
        Predicate<BlockPos> worldBounds =
                Objects.requireNonNull(inBounds, "actual world-border predicate");
        // The count is discarded; the call applies CapitalArrivalSelector's handling of this
        // radius before any cell is tested.
        respawnLandingCandidateCount(respawnRadiusBlocks);
        for (int dz = -respawnRadiusBlocks; dz <= respawnRadiusBlocks; dz++) {
            for (int dx = -respawnRadiusBlocks; dx <= respawnRadiusBlocks; dx++) {
                // Math.addExact throws ArithmeticException instead of wrapping when an offset cell
                // would leave the int range.
                ExactTerracedFunctionalGeometryClosure.CellPosition envelopeCell =
                        new ExactTerracedFunctionalGeometryClosure.CellPosition(
                                Math.addExact(center.x(), dx),
                                center.y(),
                                Math.addExact(center.z(), dz));
                if (!helperLandingSurfaces.contains(envelopeCell)
                        || !hasBodyClearance(envelopeCell, helperClearanceCells)
                        || !worldBounds.test(feet(envelopeCell))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Computes the Manhattan distance to the bounding-box centre, doubled so that a centre between
     * two blocks stays an integer, and in long so that 2 * x cannot overflow. For x in 0..3 and z
     * in 0..2, cells (1,1) and (2,1) both score 1 (|2-3|+0 and |4-3|+0) and tie.
     */
    private static long centerDistanceTwice(
            ExactTerracedFunctionalGeometryClosure.CellPosition cell,
            int minX,
            int maxX,
            int minZ,
            int maxZ) {
        return Math.addExact(
                Math.abs(2L * cell.x() - minX - maxX),
                Math.abs(2L * cell.z() - minZ - maxZ));
    }

    /**
     * A profile qualifies only with at least one vehicle role and no sidewalk role, so a profile
     * tagged both as road and as sidewalk is rejected.
     */
    private static boolean vehicleSurface(
            ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile) {
        boolean vehicle = profile.engineeringRoles().stream().anyMatch(role -> switch (role) {
            case ROAD_VEHICLE_SURFACE, TUNNEL_VEHICLE_SURFACE, BRIDGE_VEHICLE_DECK -> true;
            default -> false;
        });
        boolean pedestrian = profile.engineeringRoles().stream().anyMatch(role -> switch (role) {
            case ROAD_SIDEWALK_SURFACE, TUNNEL_SIDEWALK_SURFACE, BRIDGE_SIDEWALK_DECK -> true;
            default -> false;
        });
        return vehicle && !pedestrian;
    }

    /**
     * Lists the roles that make a PLACE cell walkable ground. A cell whose roles all fall to the
     * default branch is left out of landing surfaces.
     */
    private static boolean landingSurfaceRole(
            ExactTerracedFunctionalGeometryClosure.CellRole role) {
        return switch (role) {
            case ROAD_SURFACE,
                    SIDEWALK_SURFACE,
                    ENTRANCE_THROAT_SURFACE,
                    CONNECTOR_SURFACE,
                    STAIR_SURFACE,
                    LANDING_SURFACE,
                    TUNNEL_ROAD_SURFACE,
                    BRIDGE_DECK,
                    PUBLIC_SPACE_BASE -> true;
            default -> false;
        };
    }

    /**
     * Requires the two cells directly above the surface, y + 1 and y + 2, to be CLEAR cells, which
     * is the two-block space a standing player occupies. An overflowing y throws
     * ArithmeticException.
     */
    static boolean hasBodyClearance(
            ExactTerracedFunctionalGeometryClosure.CellPosition cell,
            Set<ExactTerracedFunctionalGeometryClosure.CellPosition> clearanceCells) {
        return clearanceCells.contains(new ExactTerracedFunctionalGeometryClosure.CellPosition(
                cell.x(),
                Math.addExact(cell.y(), 1),
                cell.z()))
                && clearanceCells.contains(new ExactTerracedFunctionalGeometryClosure.CellPosition(
                        cell.x(),
                        Math.addExact(cell.y(), 2),
                        cell.z()));
    }

    /**
     * The spawn block sits one above the surface cell, in the first of its two clearance cells.
     */
    private static BlockPos feet(ExactTerracedFunctionalGeometryClosure.CellPosition position) {
        return new BlockPos(position.x(), Math.addExact(position.y(), 1), position.z());
    }

    private static int respawnLandingCandidateCount(int radius) {
        return CapitalArrivalSelector.landingCandidateCount(radius);
    }

    /**
     * The switch has no default, so it compiles only while it covers every Direction constant; a
     * null direction throws NullPointerException.
     */
    private static float inwardYaw(CityBuildingMetadataAdapter.Direction inward) {
        return switch (Objects.requireNonNull(inward, "public-exit direction")) {
            case NORTH -> 0.0F;
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> -90.0F;
        };
    }

    /**
     * Every failed geometry or record check in this class surfaces as IllegalStateException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Records which search produced the spawn: the corridor search or the public-terrace fallback.
     */
    public enum LandingPlane {
        LAST_CITY_MASK,
        PUBLIC_TERRACE
    }

    /**
     * The compact constructor rejects a spawn unless both ids are non-blank and both roots are
     * exactly 64 lowercase hex characters, so uppercase or padded hashes fail.
     */
    public record Spawn(
            BlockPos position,
            float yaw,
            LandingPlane landingPlane,
            String publicExitId,
            String cityId,
            String publicExitGeometryRootSha256,
            String landingGeometryRootSha256,
            int respawnRadiusBlocks) {
        public Spawn {
            Objects.requireNonNull(position, "terraced spawn position");
            Objects.requireNonNull(landingPlane, "terraced spawn landing plane");
            require(publicExitId != null && !publicExitId.isBlank(),
                    "Terraced spawn has no public-exit id");
            require(cityId != null && !cityId.isBlank(), "Terraced spawn has no city id");
            require(publicExitGeometryRootSha256 != null
                            && publicExitGeometryRootSha256.matches("[0-9a-f]{64}"),
                    "Terraced spawn has no canonical S8 root");
            require(landingGeometryRootSha256 != null
                            && landingGeometryRootSha256.matches("[0-9a-f]{64}"),
                    "Terraced spawn has no canonical landing-geometry root");
            // The radius goes through the same CapitalArrivalSelector call as in select; its count
            // is unused.
            respawnLandingCandidateCount(respawnRadiusBlocks);
        }
    }

    /** Orders by distance from the terrace footprint centre, then by position, then by geometry root. */
    private record PublicTerraceCandidate(
            ExactTerracedFunctionalGeometryClosure.CellPosition position,
            long centerDistanceTwice,
            String geometryRootSha256)
            implements Comparable<PublicTerraceCandidate> {

        /**
         * A non-negative distance holds for every value centerDistanceTwice can return from int
         * coordinates, since it sums absolute values of longs.
         */
        private PublicTerraceCandidate {
            Objects.requireNonNull(position, "public-terrace landing position");
            require(centerDistanceTwice >= 0L,
                    "Public-terrace center distance is negative");
            require(geometryRootSha256 != null
                            && geometryRootSha256.matches("[0-9a-f]{64}"),
                    "Public-terrace landing root is not canonical SHA-256");
        }

        /**
         * Returns zero only when distance, position and root all tie.
         */
        @Override
        public int compareTo(PublicTerraceCandidate other) {
            int comparison = Long.compare(centerDistanceTwice, other.centerDistanceTwice);
            if (comparison == 0) {
                comparison = position.compareTo(other.position);
            }
            return comparison != 0 ? comparison : geometryRootSha256.compareTo(other.geometryRootSha256);
        }
    }

}
