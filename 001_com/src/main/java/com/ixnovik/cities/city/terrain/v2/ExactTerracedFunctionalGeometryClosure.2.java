package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public enum ProtectedVolumeKind {
        AUTHORED_SOURCE_BOUNDS,
        NATIVE_PADDING_WRITE,
        NATIVE_PAYLOAD,
        BASEMENT,
        FOREIGN_STRUCTURE,
        BRIDGE_FLOW,
        TUNNEL_MASS,
        CORRIDOR_SUPPORT
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The cast to long happens before Math.abs because Math.abs(Integer.MIN_VALUE) stays
            // negative and would pass the bound.
            require(Math.abs((long) x) <= 30000000L
                    && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Integer.compare orders by x, then z, without the overflow that subtracting
            // coordinates could cause.
            int cmp = Integer.compare(x, other.x);
            return cmp != 0 ? cmp : Integer.compare(z, other.z);
        }
    }

    /*
     * Verifies that a typed bridge abutment fills exactly the dry gap between the retained
     * bearing ground and the body of an ordinary road surface, owned by that surface's link.
     */
    static void requireExactOwnedAbutmentSupportTerminal(
            ExactAbutmentTerminalEvidence evidence) {
        Objects.requireNonNull(evidence, "abutment terminal evidence");
        RoadCorridorPlanner.Surface surface = evidence.surfaceOwner().surface();
        require(surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT,
                "Typed bridge abutment may terminate only an ordinary road surface");
        // Integer.MIN_VALUE marks a column with no fluid top; any other value rejects the column
        // as wet.
        require(evidence.column().fluidTopY() == Integer.MIN_VALUE,
                "Typed bridge abutment has wet S4 terrain");
        // The abutment spans from the cell just above retained ground to the cell just below the
        // road body. Ground 63 and body 66 give bottom 64 and top 65, which is two layers. The
        // exact arithmetic throws instead of wrapping at the int limits.
        int bottom = Math.addExact(evidence.column().groundY(), 1);
        int top = Math.subtractExact(surface.bodyY(), 1);
        // The body must sit at least two cells above the ground, or the gap is empty.
        require(bottom <= top, "Typed bridge abutment has no positive vertical extent");
        // The expected interval is rebuilt from the surface and ground heights, so the stored
        // abutment interval must match it exactly and not merely overlap it.
        RoadCorridorPlanner.Intervention interval = new RoadCorridorPlanner.Intervention(
                surface.x(), bottom, top, surface.z(), RoadCorridorPlanner.Action.ABUTMENT);
        // The abutment must be owned by the same link as the surface, and that link must also be
        // one of the abutment's source links.
        require(evidence.abutmentOwnerLinkId().equals(evidence.surfaceOwner().ownerLinkId())
                        && evidence.abutmentSourceLinkIds()
                        .contains(evidence.surfaceOwner().ownerLinkId())
                        && evidence.abutmentInterval().equals(interval),
                "Typed bridge abutment differs from its ordinary surface owner/interval");
        require(evidence.ownerContainsExactInterval()
                        && evidence.ownerContainsExactBearingProtection(),
                "Typed bridge abutment lacks its owner-bound S4 intervention/protection");
        require(evidence.groundCell() == RoadCorridorPlanner.Cell.BEARING,
                "Typed bridge abutment lacks retained natural BEARING support");
        // Layers are matched to heights by list offset (layer i sits at bottom + i), so the count
        // must equal the interval height before the loop runs.
        require(evidence.layers().size() == top - bottom + 1,
                "Typed bridge abutment evidence does not cover its complete interval");
        for (int index = 0; index < evidence.layers().size(); index++) {
            ExactAbutmentLayerEvidence layer = evidence.layers().get(index);
            int y = bottom + index;
            require(layer.y() == y && layer.actions().equals(
                            Set.of(RoadCorridorPlanner.Action.ABUTMENT)),
                    "Typed bridge abutment interval contains a gap or foreign action");
            require(layer.canonicalOwnerCount() == 1
                            && evidence.abutmentRootSha256().equals(
                            layer.canonicalOwnerRootSha256()),
                    "Typed bridge abutment interval changes canonical owner");
            FunctionalCell cell = layer.functionalCell();
            // Each layer must place exactly one BRIDGE_SUPPORT cell in the surface's own column,
            // at that layer's height.
            require(cell.position().equals(new CellPosition(surface.x(), y, surface.z()))
                            && cell.disposition() == CellDisposition.PLACE
                            && cell.roles().equals(List.of(CellRole.BRIDGE_SUPPORT))
                            && cell.ownerIds().equals(evidence.abutmentSourceLinkIds())
                            && cell.sourceEvidenceRootsSha256()
                            .contains(evidence.abutmentRootSha256()),
                    "Typed bridge abutment interval lacks exact BRIDGE_SUPPORT geometry");
            // Every layer must have been natural air, so the abutment only fills a gap and never
            // replaces terrain.
            require(layer.naturalCell() == RoadCorridorPlanner.Cell.AIR,
                    "Typed bridge abutment interval is not the proven dry S4 gap");
        }
    }

    public record CorridorSurfaceProfile(
            CellPosition position,
            int topHalfY,
            RoadCorridorPlanner.Segment segment,
            List<LocalRoadEngineeringGeometry.Role> engineeringRoles,
            String rootSha256
    ) implements Comparable<CorridorSurfaceProfile> {
        public CorridorSurfaceProfile {
            Objects.requireNonNull(position, "corridor surface position");
            Objects.requireNonNull(segment, "corridor surface segment");
            // topHalfY counts half cells, so a body cell at y may top out at half height 2y+1 or
            // at full height 2y+2. For example, y = 64 allows only 129 or 130.
            require(topHalfY == 2 * position.y() + 1
                            || topHalfY == 2 * position.y() + 2,
                    "Corridor physical top differs from its body cell");
            engineeringRoles = canonicalEnums(engineeringRoles,
                    LocalRoadEngineeringGeometry.Role.class,
                    "corridor engineering roles");
            require(!engineeringRoles.isEmpty(),
                    "Corridor surface has no lane evidence");
            // The root is checked against the normalized roles, so it covers the same list the
            // record stores.
            require(requireRoot(rootSha256, "corridor surface profile").equals(
                            surfaceProfileRoot(position, topHalfY, segment,
                                    engineeringRoles)),
                    "Corridor surface profile root differs from physical geometry");
        }

        @Override
        public int compareTo(CorridorSurfaceProfile other) {
            // Profiles are ordered by position alone, so two profiles at the same cell compare as
            // equal.
            return position.compareTo(other.position);
        }
    }

    public record ProtectedVolume(
            String id,
            ProtectedVolumeKind kind,
            CellPosition minimum,
            CellPosition maximum,
            List<String> ownerIds,
            List<String> sourceEvidenceRootsSha256,
            long cellCount,
            String rootSha256
    ) implements Comparable<ProtectedVolume> {
        public ProtectedVolume {
            id = requireId(id, "protected volume");
            Objects.requireNonNull(kind, "protected-volume kind");
            Objects.requireNonNull(minimum, "protected-volume minimum");
            Objects.requireNonNull(maximum, "protected-volume maximum");
            // The ordering check runs before the count, so every extent below is at least 1.
            require(minimum.x() <= maximum.x()
                            && minimum.y() <= maximum.y()
                            && minimum.z() <= maximum.z(),
                    "Protected volume is inverted");
            ownerIds = canonicalStrings(ownerIds, "protected-volume owner", false);
            sourceEvidenceRootsSha256 = canonicalRoots(
                    sourceEvidenceRootsSha256, "protected-volume source", false);
            // The extents are computed in long so max - min + 1 cannot overflow int. For example,
            // a span from (0,0,0) to (2,3,4) holds 3 × 4 × 5 = 60 cells.
            long expected = multiplyExact(
                    (long) maximum.x() - minimum.x() + 1L,
                    (long) maximum.y() - minimum.y() + 1L,
                    (long) maximum.z() - minimum.z() + 1L);
            require(cellCount == expected, "Protected-volume cell count differs");
            rootSha256 = requireRoot(rootSha256, "protected volume");
        }

        /**
         * Both bounds are inclusive, so a single-cell volume has minimum equal to maximum.
         */
        public boolean contains(CellPosition position) {
            return position.x() >= minimum.x() && position.x() <= maximum.x()
                    && position.y() >= minimum.y() && position.y() <= maximum.y()
                    && position.z() >= minimum.z() && position.z() <= maximum.z();
        }

        @Override
        public int compareTo(ProtectedVolume other) {
            return id.compareTo(other.id);
        }
    }

    public record PadGeometry(
            String padId,
            String resolvedPadRootSha256,
            List<CellColumn> footprintColumns,
            List<CellPosition> cutCells,
            List<CellPosition> fillCells,
            List<CellPosition> surfaceWaterCapCells,
            List<CellPosition> foundationCells,
            List<ProtectedVolume> preservedVolumes,
            String rootSha256
    ) implements Comparable<PadGeometry> {
        public PadGeometry {
            padId = requireId(padId, "pad geometry");
            resolvedPadRootSha256 = requireRoot(resolvedPadRootSha256, "resolved pad");
            footprintColumns = canonicalComparable(footprintColumns, "pad footprint", false);
            cutCells = canonicalComparable(cutCells, "pad cut", true);
            fillCells = canonicalComparable(fillCells, "pad fill", true);
            surfaceWaterCapCells = canonicalComparable(
                    surfaceWaterCapCells, "pad surface-water cap", true);
            foundationCells = canonicalComparable(foundationCells, "pad foundation", true);
            preservedVolumes = canonicalComparable(
                    preservedVolumes, "pad protected volumes", true);
            rootSha256 = requireRoot(rootSha256, "pad geometry");
        }

        @Override
        public int compareTo(PadGeometry other) {
            return padId.compareTo(other.padId);
        }
    }

    public record CorridorGeometry(
            String corridorRootSha256,
            List<String> sourceLinkIds,
            List<CellPosition> surfaceCells,
            List<CorridorSurfaceProfile> surfaceProfiles,
            List<CellPosition> supportCells,
            List<CellPosition> clearanceCells,
            List<CellPosition> guardCells,
            List<CellPosition> bridgeCells,
            List<CellPosition> tunnelCells,
            List<String> protectedSpanIds,
            String rootSha256
    ) implements Comparable<CorridorGeometry> {
        public CorridorGeometry {
            corridorRootSha256 = requireRoot(corridorRootSha256, "corridor source");
            sourceLinkIds = canonicalStrings(sourceLinkIds, "corridor link", false);
            surfaceCells = canonicalComparable(surfaceCells, "corridor surface", true);
            surfaceProfiles = canonicalComparable(
                    surfaceProfiles, "corridor surface profile", true);
            supportCells = canonicalComparable(supportCells, "corridor support", true);
            clearanceCells = canonicalComparable(clearanceCells, "corridor clearance", true);
            guardCells = canonicalComparable(guardCells, "corridor guard", true);
            bridgeCells = canonicalComparable(bridgeCells, "bridge cells", true);
            tunnelCells = canonicalComparable(tunnelCells, "tunnel cells", true);
            protectedSpanIds = canonicalStrings(protectedSpanIds, "protected span", true);
            rootSha256 = requireRoot(rootSha256, "corridor geometry");
        }

        @Override
        public int compareTo(CorridorGeometry other) {
            // Only the first source link id is compared, so geometries that share it compare as
            // equal.
            return sourceLinkIds.getFirst().compareTo(other.sourceLinkIds.getFirst());
        }
    }
}
