package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedFunctionalGeometryClosure {

    public record ThroatGeometry(
            String id,
            String padId,
            String authoredAccessRootSha256,
            String entranceThroatRootSha256,
            String projectedNativePaddingRootSha256,
            List<CellPosition> surfaceCells,
            List<CellPosition> supportCells,
            List<CellPosition> clearanceCells,
            List<CellPosition> stairCells,
            List<OrientedStair> orientedStairs,
            String rootSha256
    ) implements Comparable<ThroatGeometry> {
        public ThroatGeometry {
            id = requireId(id, "throat geometry");
            padId = requireId(padId, "throat pad");
            authoredAccessRootSha256 = requireRoot(authoredAccessRootSha256, "authored access");
            entranceThroatRootSha256 = requireRoot(entranceThroatRootSha256, "entrance throat");
            projectedNativePaddingRootSha256 = requireRoot(projectedNativePaddingRootSha256, "projected native padding");
            surfaceCells = canonicalComparable(surfaceCells, "throat surface", false);
            supportCells = canonicalComparable(supportCells, "throat support", false);
            // Surface cells are canonicalized first, so the clearance check runs against the
            // validated surface list, not the raw argument.
            clearanceCells = canonicalComparable(throatClearanceCells(surfaceCells, clearanceCells), "throat clearance", false);
            stairCells = canonicalComparable(stairCells, "throat stairs", true);
            orientedStairs = canonicalComparable(
                    orientedStairs,
                    "oriented throat stairs",
                    true
            );
            // Only the set of stair positions is compared, so two oriented stairs sharing one cell
            // with different facings still match a single stair cell.
            require(
                    orientedStairs.stream()
                            .map(OrientedStair::position)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(new TreeSet<>(stairCells)),
                    "Oriented throat stairs differ from the exact stair-cell closure"
            );
            rootSha256 = requireRoot(rootSha256, "throat geometry");
        }

        // Clearance must be exactly the two cells directly above every surface cell.
        private static List<CellPosition> throatClearanceCells(
                List<CellPosition> surfaceCells,
                List<CellPosition> clearanceCells
        ) {
            // Surface cell (3,64,5) requires exactly (3,65,5) and (3,66,5); any missing or extra
            // clearance cell fails the check.
            TreeSet<CellPosition> expected = new TreeSet<>();
            surfaceCells.forEach(cell -> {
                // addExact throws on int overflow near the top of the range rather than wrapping
                // to a negative y.
                expected.add(new CellPosition(cell.x(), Math.addExact(cell.y(), 1), cell.z()));
                expected.add(new CellPosition(cell.x(), Math.addExact(cell.y(), 2), cell.z()));
            });
            // Both sides are TreeSets, so order and repeats in the given clearance list do not
            // affect this comparison.
            require(
                    expected.equals(new TreeSet<>(clearanceCells)),
                    "Entrance throat lacks exact support-plus-two clearance closure"
            );
            // Returns the caller's list unchanged; canonicalization happens in the constructor
            // after this check.
            return clearanceCells;
        }

        @Override
        public int compareTo(ThroatGeometry other) {
            // Ordering uses the id alone, so two throats with the same id compare as equal.
            return id.compareTo(other.id);
        }
    }

    public record OrientedStair(
            CellPosition position,
            CityBuildingMetadataAdapter.Direction ascendingFacing,
            String rootSha256
    ) implements Comparable<OrientedStair> {
        public OrientedStair {
            Objects.requireNonNull(position, "oriented stair position");
            Objects.requireNonNull(ascendingFacing, "oriented stair ascent direction");
            rootSha256 = requireRoot(rootSha256, "oriented stair");
        }

        @Override
        public int compareTo(OrientedStair other) {
            // Equal positions are ordered by facing, so the same cell with two facings gives two
            // distinct entries.
            int byPosition = position.compareTo(other.position);
            return byPosition == 0
                    ? ascendingFacing.compareTo(other.ascendingFacing)
                    : byPosition;
        }
    }

    public record RetainingWallTier(
            int index,
            int height,
            int setback,
            List<CellPosition> wallCells,
            List<CellPosition> guardCells,
            List<CellPosition> transitionCells,
            String rootSha256
    ) implements Comparable<RetainingWallTier> {
        public RetainingWallTier {
            // Index and setback may be zero, but a tier must be at least one cell high.
            require(index >= 0 && height >= 1 && setback >= 0,
                    "Retaining-wall tier values are invalid");
            wallCells = canonicalComparable(wallCells, "tier wall", false);
            guardCells = canonicalComparable(guardCells, "tier guard", true);
            transitionCells = canonicalComparable(transitionCells, "tier transition", true);
            rootSha256 = requireRoot(rootSha256, "retaining-wall tier");
        }

        @Override
        public int compareTo(RetainingWallTier other) {
            // Tiers sort by index alone, so two tiers with the same index compare as equal.
            return Integer.compare(index, other.index);
        }
    }

    /** Exact retaining-wall geometry for one boundary edge and its owners. */
    public record RetainingWallGeometry(
            String edgeId,
            List<String> ownerIds,
            List<RetainingWallTier> tiers,
            List<CellPosition> wallCells,
            List<CellPosition> guardCells,
            List<CellPosition> transitionCells,
            String rootSha256
    ) implements Comparable<RetainingWallGeometry> {
        public RetainingWallGeometry {
            edgeId = requireId(edgeId, "retaining-wall edge");
            ownerIds = canonicalStrings(ownerIds, "retaining-wall owner", false);
            tiers = canonicalComparable(tiers, "retaining-wall tiers", false);
            wallCells = canonicalComparable(wallCells, "retaining-wall cells", false);
            guardCells = canonicalComparable(guardCells, "retaining-wall guards", true);
            transitionCells = canonicalComparable(transitionCells, "retaining-wall transitions", true);
            rootSha256 = requireRoot(rootSha256, "retaining-wall geometry");
        }

        @Override
        public int compareTo(RetainingWallGeometry other) {
            // Geometries sort by edge id alone.
            return edgeId.compareTo(other.edgeId);
        }
    }

    public record PublicSpaceGeometry(
            String padId,
            String kind,
            List<CellPosition> baseCells,
            List<CellPosition> clearanceCells,
            String accessGeometryId,
            String rootSha256
    ) implements Comparable<PublicSpaceGeometry> {
        public PublicSpaceGeometry {
            padId = requireId(padId, "public-space geometry");
            // The kind only has to contain a non-blank character; it is not trimmed or otherwise
            // normalized.
            require(kind != null && !kind.isBlank(), "Public-space kind is empty");
            baseCells = canonicalComparable(baseCells, "public-space base", false);
            clearanceCells = canonicalComparable(clearanceCells, "public-space clearance", false);
            accessGeometryId = requireId(accessGeometryId, "public-space access");
            rootSha256 = requireRoot(rootSha256, "public-space geometry");
        }

        @Override
        public int compareTo(PublicSpaceGeometry other) {
            // Ordering uses the pad id alone, so two public spaces on one pad compare as equal.
            return padId.compareTo(other.padId);
        }
    }

    public record DecorationSlot(
            CellPosition position,
            String category,
            String surfaceOwnerId,
            String exclusionMaskRootSha256,
            String rootSha256
    ) implements Comparable<DecorationSlot> {
        public DecorationSlot {
            Objects.requireNonNull(position, "decoration position");
            // The category must be one or more uppercase ASCII letters, digits or underscores, so
            // lowercase or empty names are rejected.
            require(category != null && category.matches("[A-Z0-9_]+"),
                    "Decoration category is invalid");
            surfaceOwnerId = requireId(surfaceOwnerId, "decoration surface owner");
            exclusionMaskRootSha256 = requireRoot(exclusionMaskRootSha256, "decoration exclusion mask");
            rootSha256 = requireRoot(rootSha256, "decoration slot");
        }

        @Override
        public int compareTo(DecorationSlot other) {
            int byPosition = position.compareTo(other.position);
            // Slots sharing a position are ordered by category.
            return byPosition == 0 ? category.compareTo(other.category) : byPosition;
        }
    }

    public record ChunkSlice(
            int chunkX,
            int chunkZ,
            List<FunctionalCell> functionalCells,
            List<DecorationSlot> decorationSlots,
            String rootSha256
    ) implements Comparable<ChunkSlice> {
        public ChunkSlice {
            functionalCells = canonicalComparable(functionalCells, "chunk functional cells", true);
            decorationSlots = canonicalComparable(decorationSlots, "chunk decoration slots", true);
            // Each list may be empty on its own, but not both at once.
            require(!functionalCells.isEmpty() || !decorationSlots.isEmpty(),
                    "Empty chunk slices are forbidden");
            // Every cell and slot must report this slice's chunk coordinates, so one slice never
            // carries content that belongs to another chunk.
            functionalCells.forEach(cell -> require(
                    cell.position().chunkX() == chunkX && cell.position().chunkZ() == chunkZ,
                    "Functional cell escapes its canonical chunk slice"));
            decorationSlots.forEach(slot -> require(
                    slot.position().chunkX() == chunkX && slot.position().chunkZ() == chunkZ,
                    "Decoration slot escapes its canonical chunk slice"));
            rootSha256 = requireRoot(rootSha256, "chunk slice");
        }

        @Override
        public int compareTo(ChunkSlice other) {
            // Slices sort by chunk x first, then by chunk z.
            int byX = Integer.compare(chunkX, other.chunkX);
            return byX == 0 ? Integer.compare(chunkZ, other.chunkZ) : byX;
        }
    }

    /** Work counters validated against fixed budgets. */
    public record WorkCounters(
            long authorizedColumns,
            long visitedColumns,
            long functionalCellsBeforeDeduplication,
            long functionalCellsAfterDeduplication,
            long padCells,
            long corridorCells,
            long accessCells,
            long accessSurfaceIndexVisits,
            long retainingWallCells,
            long publicSpaceCells,
            long protectedCells,
            long decorationSlots,
            long chunkSlices,
            long corridorEdgeQueries
    ) {
        public WorkCounters {
            // Authorized and visited columns share one ceiling, but no ordering between the two is
            // enforced.
            require(authorizedColumns >= 1L
                    && authorizedColumns <= maximumVisitedColumns(), "Authorized-column counter exceeds budget");
            require(visitedColumns >= 1L && visitedColumns <= maximumVisitedColumns(), "Visited-column counter exceeds budget");
            // Requires before >= after >= 1 and before <= 4,000,000, so deduplication can only
            // shrink a non-empty set of cells.
            require(functionalCellsBeforeDeduplication >= functionalCellsAfterDeduplication
                            && functionalCellsAfterDeduplication >= 1L
                            && functionalCellsBeforeDeduplication <= maximumFunctionalCells(),
                    "Functional-cell counters exceed budget or deduplication invariant");
            require(padCells >= 0L && corridorCells >= 0L && accessCells >= 0L
                            && accessSurfaceIndexVisits >= 0L
                            && accessSurfaceIndexVisits <= maximumFunctionalCells()
                            && retainingWallCells >= 0L && publicSpaceCells >= 0L && protectedCells >= 0L
                            && protectedCells <= maximumFunctionalCells(),
                    "Functional/protected work counters exceed their aggregate budget");
            // addExact makes an overflowing sum throw instead of wrapping to a value that might
            // equal the total. For example pad 10, corridor 5, access 3, wall 2 and public 0 must
            // give a pre-deduplication total of 20. Protected cells are not part of this sum.
            require(Math.addExact(Math.addExact(Math.addExact(padCells, corridorCells),
                            Math.addExact(accessCells, retainingWallCells)), publicSpaceCells)
                            == functionalCellsBeforeDeduplication,
                    "Functional work categories do not close the pre-deduplication total");
            require(decorationSlots >= 0L && decorationSlots <= maximumDecorationSlots(),
                    "Decoration-slot counter exceeds budget");
            require(chunkSlices >= 1L && chunkSlices <= maximumChunkSlices(),
                    "Chunk-slice counter exceeds budget");
            require(corridorEdgeQueries >= 0L && corridorEdgeQueries <= maximumCorridorEdgeQueries(),
                    "Corridor-edge query budget exceeded");
        }

        /**
         * Fixed budget ceilings that the constructor checks the counters against.
         */
        public static long maximumVisitedColumns() {
            return 131072L;
        }

        public static long maximumFunctionalCells() {
            return 4000000L;
        }

        public static long maximumDecorationSlots() {
            return 131072L;
        }

        public static long maximumChunkSlices() {
            return 512L;
        }

        public static long maximumCorridorEdgeQueries() {
            return 32000000L;
        }
    }
}
