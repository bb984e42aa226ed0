package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition { VERIFY, CLEAR, PLACE }

    /** A block column inside the world bounds. */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The casts to long matter: Math.abs on Integer.MIN_VALUE stays negative as an int and
            // would pass the bound, but as a long it is 2147483648 and is rejected.
            require(Math.abs((long) x) <= 30_000_000L
                    && Math.abs((long) z) <= 30_000_000L, "Functional column lies outside world bounds");
        }

        /**
         * Orders by x, then z, so the TreeMap-keyed maps iterate columns in a fixed order.
         */
        @Override public int compareTo(CellColumn other) {
            int result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims = new TreeMap<>();
        private final NavigableMap<CellColumn, Integer> lowestNativeYByColumn = new TreeMap<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final Set<CellPosition> accessSurfaceMask = new HashSet<>();
        private final Set<CellColumn> accessSurfaceColumns = new HashSet<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans = new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();

        /**
         * Without a target at the subject column the owner pad is passed as null.
         */
        private boolean matchesNaturalShoreStepWater(int stateX, int surfaceY, int stateZ,
                CellPosition subject, String reason) {
            TargetColumn ownerColumn = targetColumns.get(new CellColumn(subject.x(), subject.z()));
            return samePadNaturalShoreWater(bound.snapshotReceipt(), ownerColumn == null ? null : ownerColumn.pad(),
                    targetColumns.containsKey(new CellColumn(stateX, stateZ)), stateX, surfaceY, stateZ, subject, reason,
                    ignored -> countCorridorEdgeQuery());
        }

        /**
         * Checks read authority, optional write authority, the protected natural column and known
         * dry state in that order. The column is recorded as visited only after all checks pass.
         */
        private RoadCorridorPlanner.Cell requireDryKnown(CellPosition position, boolean requireWriteAuthority) {
            require(bound.snapshot().mayReadCell(position.x(), position.y(), position.z()),
                    "Functional cell escapes exact terrain coverage; position=" + position);
            if (requireWriteAuthority) require(bound.snapshot().mayWriteCell(position.x(), position.y(), position.z()),
                    "Functional write escapes exact intervention authority; position=" + position);
            require(!naturalColumn(position.x(), position.z()).protectedCell(),
                    "Functional geometry intersects a protected natural column; position=" + position);
            RoadCorridorPlanner.Cell cell = bound.snapshot().cell(position.x(), position.y(), position.z());
            require(cell != RoadCorridorPlanner.Cell.UNKNOWN && cell != RoadCorridorPlanner.Cell.FLUID,
                    "Functional geometry encounters unknown or fluid terrain; position=" + position
                            + "; state=" + cell);
            visitedColumns.add(new CellColumn(position.x(), position.z()));
            return cell;
        }

        /**
         * A cap must match its pad, owner, column, Y and the bound classification root. A
         * PAD_SUPPORT_ROOF cap stays as WATER, so it needs only read authority. The cell itself
         * must be exact WATER below the natural surface.
         */
        private RoadCorridorPlanner.Cell requireExactSurfaceWaterCapCell(ExactTerracePadResolver.ResolvedPad pad,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap cap, CellPosition position) {
            require(cap != null && cap.padId().equals(pad.id()) && cap.ownerId().equals(pad.ownerId())
                    && cap.cell().x() == position.x() && cap.cell().z() == position.z()
                    && cap.blockY() == position.y()
                    && cap.classificationRootSha256().equals(bound.surfaceWaterCapClassificationRoot()),
                    "Surface-water cap position differs from its S5 evidence");
            boolean supportRoof = cap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SUPPORT_ROOF;
            require(bound.snapshot().mayReadCell(position.x(), position.y(), position.z())
                    && (supportRoof || bound.snapshot().mayWriteCell(position.x(), position.y(), position.z())),
                    supportRoof ? "Retained support-roof WATER escapes exact read authority"
                            : "Surface-water cap escapes exact read/write authority");
            NaturalTerrainProfile.Column natural = naturalColumn(position.x(), position.z());
            RoadCorridorPlanner.Column surfaces = bound.snapshot().column(position.x(), position.z());
            RoadCorridorPlanner.Cell recoveredCell = bound.snapshot().cell(
                    position.x(), position.y(), position.z());
            ExactTerrainPatch.CellFacts exactCap = requireExactKnownCell(position,
                    "Surface-water cap target lacks exact cell evidence");
            // The cap is exposed only when it is the topmost natural cell. For example, natural
            // surface 61 with a cap at 60 is exposed; natural surface 63 gives a cover from 61 to
            // 62.
            boolean exposedCap = natural.surfaceY() == position.y() + 1;
            require(!natural.protectedCell() && natural.surfaceY() > position.y()
                    && natural.substrateAt(position.y()) == NaturalTerrainProfile.Substrate.FLUID
                    && recoveredCell == RoadCorridorPlanner.Cell.FLUID
                    && exactCap.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                    && exactCap.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER,
                    "Surface-water cap no longer matches exact top WATER evidence");
            if (exposedCap) {
                require(surfaces.feature() == RoadCorridorPlanner.Feature.RIVER
                        && surfaces.fluidTopY() == position.y(),
                        "Exposed surface-water cap no longer matches exact WATER surface");
            } else {
                int topY = natural.surfaceY() - 1;
                // A covered cap must have no fluid top, a ground at topY, and a cover no deeper
                // than maxCutDepth; topY 62 over a cap at 60 gives a depth of 2.
                require(surfaces.fluidTopY() == Integer.MIN_VALUE && surfaces.groundY() == topY
                        && topY - position.y() <= bound.terrainLimits().maxCutDepth(),
                        "Covered surface-water cap no longer matches its shallow dry cover");
                for (int y = position.y() + 1; y <= topY; y++) {
                    CellPosition coverPosition = new CellPosition(position.x(), y, position.z());
                    ExactTerrainPatch.CellFacts coverFacts = requireExactKnownCell(coverPosition,
                            "Covered surface-water cap lacks exact dry cover evidence");
                    RoadCorridorPlanner.Cell cover = bound.snapshot().cell(position.x(), y, position.z());
                    boolean airChamber = cover == RoadCorridorPlanner.Cell.AIR
                            && coverFacts.substrate() == ExactTerrainPatch.Substrate.AIR;
                    boolean solidCap = (cover == RoadCorridorPlanner.Cell.SOLID
                                    || cover == RoadCorridorPlanner.Cell.BEARING)
                            && (coverFacts.substrate() == ExactTerrainPatch.Substrate.SOLID
                                    || coverFacts.substrate() == ExactTerrainPatch.Substrate.BEARING);
                    // Each cover cell is either an air chamber or a writable solid/bearing cell,
                    // and the highest cover cell must be solid, so the water is always roofed.
                    require(coverFacts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE
                            && (airChamber || solidCap)
                            && (!solidCap || bound.snapshot().mayWriteCell(position.x(), y, position.z()))
                            && (y != topY || solidCap),
                            "Covered surface-water cap has an open, wet or unknown cover/clearance, an unsuitable cell, or no closed dry roof");
                }
            }
            visitedColumns.add(new CellColumn(position.x(), position.z()));
            return recoveredCell;
        }

        private ExactTerrainPatch.CellFacts requireExactKnownCell(CellPosition position, String message) {
            ExactTerrainPatch.QueryResult query = bound.snapshotReceipt().exactPatch().query(
                    position.x(), position.y(), position.z());
            require(query.withinCoverage() && query.isKnown(), message);
            return query.facts();
        }

        private void requireExactDryCell(CellPosition position, String message) {
            require(requireExactKnownCell(position, message).fluidKind().orElseThrow()
                    == ExactTerrainPatch.FluidKind.NONE, message);
        }

        /**
         * Accepts the bottom cell itself as BEARING, or exactly one cell below it as BEARING.
         * Nothing deeper is searched, and a bottom already at the snapshot floor fails because
         * nothing below it can be proven.
         */
        private void requireProvenBearingSupport(ExactTerracePadResolver.ResolvedPad pad, CellPosition bottom,
                int plannedTopY, int naturalTopY) {
            RoadCorridorPlanner.Cell cell = requireDryKnown(bottom, false);
            if (cell == RoadCorridorPlanner.Cell.BEARING) return;
            require(bottom.y() > bound.snapshot().naturalTerrain().minimumY(),
                    foundationFailure(pad, bottom, plannedTopY, naturalTopY, cell, null,
                            "reaches the snapshot floor without proven bearing support"));
            CellPosition below = new CellPosition(bottom.x(), bottom.y() - 1, bottom.z());
            RoadCorridorPlanner.Cell belowCell = requireDryKnown(below, false);
            require(belowCell == RoadCorridorPlanner.Cell.BEARING,
                    foundationFailure(pad, bottom, plannedTopY, naturalTopY, cell, belowCell,
                            "does not terminate on proven BEARING support"));
        }

        private static String foundationFailure(ExactTerracePadResolver.ResolvedPad pad, CellPosition bottom,
                int plannedTopY, int naturalTopY, RoadCorridorPlanner.Cell bottomCell,
                RoadCorridorPlanner.Cell belowCell, String reason) {
            return "Pad foundation " + reason + "; pad=" + pad.id() + "; owner=" + pad.ownerId() + "; column="
                    + bottom.x() + "," + bottom.z() + "; foundation_y=" + bottom.y() + ".." + plannedTopY
                    + "; natural_top_y=" + naturalTopY + "; bottom_state=" + bottomCell + "; below_state="
                    + String.valueOf(belowCell == null ? "OUTSIDE_SNAPSHOT" : (Object) belowCell);
        }

        /**
         * The plan must match the pad, owner, building evidence and the exact requested foundation
         * interval. Every write cell is placed as FOUNDATION and appended to retainedBearing.
         */
        private void addFinitePadFoundationColumn(ExactTerracePadResolver.ResolvedPad pad, FinitePadColumnBinding binding, int yStart,
                int plannedTopY, int naturalTopY, List<CellPosition> retainedBearing) {
            ExactFinitePadSubbase.Plan plan = binding.plan();
            require(pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building && plan.padId().equals(pad.id())
                    && plan.ownerId().equals(pad.ownerId())
                    && plan.catalogBuildingEvidenceRootSha256().equals(building.catalogBuildingEvidenceRootSha256())
                    && yStart == plan.foundationBottomY() && plannedTopY == plan.foundationTopY(),
                    "Finite-pad subbase differs from its exact building foundation interval; pad="
                    + pad.id() + "; owner=" + pad.ownerId() + "; column=" + binding.column().x() + ","
                    + binding.column().z() + "; requested_y=" + yStart + ".." + plannedTopY
                    + "; planned_y=" + plan.foundationBottomY() + ".." + plan.foundationTopY()
                    + "; natural_top_y=" + naturalTopY);
            List<String> evidence = List.of(padRoot(pad), plan.catalogBuildingEvidenceRootSha256(),
                    plan.rootSha256(), binding.component().rootSha256());
            for (ExactFinitePadSubbase.WriteCell write : binding.writeCells()) {
                CellPosition position = new CellPosition(write.x(), write.y(), write.z());
                RoadCorridorPlanner.Cell required;
                // Only AIR, SOLID and FLUID observations may be replaced; any other substrate
                // rejects the whole subbase.
                switch (write.observedSubstrate()) {
                    case AIR:
                        required = RoadCorridorPlanner.Cell.AIR;
                        break;
                    case SOLID:
                        required = RoadCorridorPlanner.Cell.SOLID;
                        break;
                    case FLUID:
                        required = RoadCorridorPlanner.Cell.FLUID;
                        break;
                    default:
                        throw new IllegalArgumentException("Finite-pad subbase contains a non-replaceable substrate");
                }
                // FLUID targets are allowed only under a water-roof component, with exact WATER
                // and write authority; all others go through the dry check with write authority
                // and must match the observed substrate.
                require(!insideNativeReservation(position)
                        && bound.snapshot().cell(position.x(), position.y(), position.z()) == required
                        && (required == RoadCorridorPlanner.Cell.FLUID
                        ? binding.component().waterRoof()
                        && requireExactKnownCell(position, "Footprint cap lacks exact WATER").fluidKind()
                        .orElseThrow() == ExactTerrainPatch.FluidKind.WATER
                        && bound.snapshot().mayWriteCell(position.x(), position.y(), position.z())
                        : requireDryKnown(position, true) == required),
                        "Finite-pad subbase write differs from exact dry terrain or native bounds; pad="
                        + pad.id() + "; column=" + position.x() + ","
                        + position.z() + "; y=" + position.y() + "; expected=" + required);
                add(position, CellRole.FOUNDATION, CellDisposition.PLACE, List.of(pad.ownerId()), evidence, WorkKind.PAD);
                if (position.y() == binding.actualBottomY()) {
                    ExactFinitePadSubbase.RetainedWaterColumn retained = binding.retainedWater();
                    // At the actual bottom, a layer base is placed unless retained water exists
                    // with a non-FLUID substrate; retained FLUID also adds a water-roof base.
                    if (retained == null || retained.retainedSubstrate() == NaturalTerrainProfile.Substrate.FLUID) add(
                            position, CellRole.FINITE_PAD_LAYER_BASE, CellDisposition.PLACE, List.of(pad.ownerId()),
                            evidence, WorkKind.PAD);
                    if (retained != null && retained.retainedSubstrate() == NaturalTerrainProfile.Substrate.FLUID) {
                        add(position, CellRole.FOOTPRINT_WATER_ROOF_BASE, CellDisposition.PLACE,
                                List.of(pad.ownerId()), evidence, WorkKind.PAD);
                    }
                }
                retainedBearing.add(position);
            }
        }

        /**
         * Walks the column top-down from plannedTopY. Once the first BEARING cell is found, it
         * keeps adding only further BEARING cells and stops at the first other cell. If no BEARING
         * cell is found at all, the lowest added cell must rest on proven bearing directly below.
         * With plannedTopY 70, yStart 65 and BEARING at 67 and 66 only, cells 70..66 are added and
         * the loop stops at 65.
         */
        private void addFoundationColumn(ExactTerracePadResolver.ResolvedPad pad, int x, int z, int yStart, int plannedTopY,
                int column_top_y, List<CellPosition> retainedBearing) {
            require(yStart <= plannedTopY, "Foundation has no positive bounded vertical extent");
            boolean found = false;
            int retainedFrom = plannedTopY;
            RoadCorridorPlanner.Cell bottomCell = null;
            for (int y = plannedTopY; y >= yStart; y--) {
                CellPosition position = new CellPosition(x, y, z);
                require(bound.snapshot().mayReadCell(position.x(), position.y(), position.z()),
                        "Foundation bearing query escapes exact terrain coverage");
                RoadCorridorPlanner.Cell substrateProbe = bound.snapshot().cell(position.x(), position.y(), position.z());
                // After bearing has been reached, a non-BEARING cell ends the column without being
                // added or checked against native reservations.
                if (found && substrateProbe != RoadCorridorPlanner.Cell.BEARING) break;
                require(!insideNativeReservation(position), "Foundation would rewrite native payload or basement");
                // BEARING cells are retained as they stand, so only cells that are not BEARING
                // need write authority.
                RoadCorridorPlanner.Cell cell = requireDryKnown(position, substrateProbe != RoadCorridorPlanner.Cell.BEARING);
                CellDisposition disposition = supplementalSupportDisposition(cell);
                add(position, CellRole.FOUNDATION, disposition, List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                retainedBearing.add(position);
                retainedFrom = y;
                bottomCell = cell;
                found |= cell == RoadCorridorPlanner.Cell.BEARING;
            }
            if (!found) requireProvenBearingSupport(pad, new CellPosition(x, retainedFrom, z), plannedTopY, column_top_y);
            else require(bottomCell == RoadCorridorPlanner.Cell.BEARING, "Internal foundation bearing-cap termination error");
        }

        private boolean buildingFoundationClaimsColumn(
                CatalogPlacementTransform.Receipt transform, int x, int z) {
            // NONE claims no column; any type other than footprint fill is rejected. Containment
            // uses the inclusive X/Z bounds only, ignoring Y.
            CityBuildingMetadataAdapter.FoundationType type = transform.foundation().type();
            if (type == CityBuildingMetadataAdapter.FoundationType.NONE) return false;
            require(type == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL,
                    "Building foundation lacks exact footprint-fill cell semantics");
            CatalogPlacementTransform.WorldBounds bounds = transform.foundation().conservativeBounds()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Footprint-fill foundation lacks its root-bound bounds"));
            return x >= bounds.minimum().x() && x <= bounds.maximum().x()
                    && z >= bounds.minimum().z() && z <= bounds.maximum().z();
        }

        /**
         * Returns emittedTopY in place of the claimed top only for a building pad whose footprint
         * fill claims this column. The column must lie inside the authored bounds, its lowest
         * native Y must equal the footprint minimum Y, and emittedTopY must be exactly one below
         * it. For example, emitted 63, footprint minimum 64 and native floor 64 give 63. Every
         * other case returns claimedSurfaceTopY unchanged.
         */
        private int ordinaryAuthoredFoundationFillTop(
                ExactTerracePadResolver.ResolvedPad pad, CatalogPlacementTransform.Receipt transform,
                CellColumn target, int claimedSurfaceTopY, int emittedTopY) {
            if (!(pad instanceof ExactTerracePadResolver.ResolvedBuildingPad) || transform == null
                    || emittedTopY >= claimedSurfaceTopY) return claimedSurfaceTopY;
            if (!buildingFoundationClaimsColumn(transform, target.x(), target.z())) return claimedSurfaceTopY;
            countCorridorEdgeQuery();
            CatalogPlacementTransform.WorldBounds transformBounds = transform.authoredSourceConservativeBounds();
            Integer sourceNativeColumnFloor = lowestNativeYByColumn.get(target);
            int footprintMinimumY = transformBounds.minimum().y();
            if (target.x() < transformBounds.minimum().x() || target.x() > transformBounds.maximum().x()
                    || target.z() < transformBounds.minimum().z() || target.z() > transformBounds.maximum().z()
                    || sourceNativeColumnFloor == null || sourceNativeColumnFloor != footprintMinimumY
                    || footprintMinimumY > claimedSurfaceTopY || claimedSurfaceTopY > transformBounds.maximum().y()
                    || emittedTopY + 1L != footprintMinimumY) return claimedSurfaceTopY;
            // Once the metric is taken, its transform must be the bound one for this pad, and
            // claimedSurfaceTopY must be one below the pad surface; otherwise generation fails
            // rather than falling back.
            require(transform.padId().equals(pad.id()) && transform.rootSha256().equals(bound.transformRoots().get(pad.id()))
                    && transform.exactPadResolutionReceiptRootSha256().equals(bound.padRoot())
                    && claimedSurfaceTopY == Math.subtractExact(pad.surfaceY(), 1)
                    && transform.foundation().type() == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL
                    && transform.foundation().maximumDepth() > 0,
                    "Ordinary authored foundation metric lacks its actual S5/owner/native source binding");
            return emittedTopY;
        }

        /**
         * Supplemental cells stay at least one below the lowest native cell in the column; native
         * floor 64 with cap 70 gives 63. subtractExact throws instead of wrapping.
         */
        private int highestSupplementalY(int x, int z, int cap) {
            Integer nativeFloor = lowestNativeYByColumn.get(new CellColumn(x, z));
            return nativeFloor == null ? cap : Math.min(cap, Math.subtractExact(nativeFloor, 1));
        }

        private boolean insideNativeReservation(CellPosition position) {
            if (nativePaddingClaims.containsKey(position)) return true;
            return nativeBoxAt(position) != null;
        }

        /**
         * A cell crosses an access opening when the access surface is at its Y or up to two cells
         * below it. The column set is a quick rejection before those point lookups.
         */
        private boolean crossesAccessOpening(CellPosition position) {
            if (!accessSurfaceColumns.contains(new CellColumn(position.x(), position.z()))) return false;
            for (int layer = 0; layer <= 2; layer++) if (accessSurfaceMask.contains(new CellPosition(position.x(),
                    position.y() - layer, position.z()))) return true;
            return accessSurfaceMask.contains(position);
        }

        private List<CellPosition> deriveAccessSupport(CellPosition cappedSurface, String ownerId,
                List<String> evidenceRoots) {
            return deriveAccessSupport(cappedSurface, ownerId, evidenceRoots, 0);
        }

        /**
         * Only the first call, with no support yet placed, may adopt a road surface terminal and
         * return the surface alone. Plans are cached per owner, surface and placed count, and the
         * cache is capped at 4,000,000 entries.
         */
        private List<CellPosition> deriveAccessSupport(CellPosition cappedSurface, String ownerId,
                List<String> evidenceRoots, int alreadyPlacedSupportCells) {
            if (alreadyPlacedSupportCells == 0
                    && adoptFiniteRoadSurfaceTerminal(cappedSurface, ownerId, evidenceRoots)) {
                return List.of(cappedSurface);
            }
            AccessSupportKey key = new AccessSupportKey(ownerId, cappedSurface, alreadyPlacedSupportCells);
            List<AccessSupportCell> supports = accessSupportPlans.get(key);
            if (supports == null) {
                supports = prepareBearingAccessSupportPlan(cappedSurface, ownerId, alreadyPlacedSupportCells);
                require(accessSupportPlans.put(key, supports) == null,
                        "Generated access support plan is repeated");
                require(accessSupportPlans.size() <= 4_000_000,
                        "Generated access support cache exceeds its hard budget");
            }
            List<CellPosition> terminal = new ArrayList<>();
            for (AccessSupportCell support : supports) {
                // An adopted road support ends the chain; it is returned as the terminal but not
                // added as connector support.
                if (adoptFiniteRoadSupportTerminal(cappedSurface, ownerId, evidenceRoots, support)) {
                    terminal.add(support.position());
                    break;
                }
                add(support.position(), CellRole.CONNECTOR_SUPPORT, support.disposition(),
                        List.of(ownerId), evidenceRoots, WorkKind.ACCESS);
                if (!support.finiteLayerEvidenceRootsSha256().isEmpty()) {
                    // The evidence list is copied so the caller's roots are not extended with
                    // layer and snapshot roots.
                    List<String> layerEvidence = new ArrayList<>(evidenceRoots);
                    layerEvidence.addAll(support.finiteLayerEvidenceRootsSha256());
                    layerEvidence.add(bound.snapshotRoot());
                    add(support.position(), CellRole.FINITE_ACCESS_LAYER_BASE, CellDisposition.PLACE,
                            List.of(ownerId), layerEvidence, WorkKind.ACCESS);
                }
                terminal.add(support.position());
            }
            return terminal;
        }
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {}

    private record AccessSupportCell(CellPosition position, CellDisposition disposition,
            List<String> finiteLayerEvidenceRootsSha256) {
        /**
         * A support may never be a clearance, and finite access-layer evidence is allowed only on
         * a PLACE cell.
         */
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            require(disposition != CellDisposition.CLEAR,
                    "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence", true);
            require(finiteLayerEvidenceRootsSha256.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block");
        }
    }

    private enum WorkKind { PAD, CORRIDOR, ACCESS, RETAINING_WALL, PUBLIC_SPACE }

}
