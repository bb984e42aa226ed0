package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedFunctionalGeometryClosure {

    /**
     * VERIFY keeps an existing cell after checking it, CLEAR turns a cell into air, and PLACE
     * writes a new cell.
     */
    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The coordinates are widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) stays negative and would slip past the bound. Both axes
            // must lie within ±30,000,000.
            require(Math.abs((long) x) <= 30000000L
                    && Math.abs((long) z) <= 30000000L, "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn other) {
            // Columns order by x and then by z. The TreeMap keys in the builder iterate in that
            // order.
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    private record FinitePadColumnKey(String padId, CellColumn column)
            implements Comparable<FinitePadColumnKey> {
        private FinitePadColumnKey {
            padId = requireId(padId, "finite-pad subbase");
            Objects.requireNonNull(column, "finite-pad subbase column");
        }

        @Override
        public int compareTo(FinitePadColumnKey other) {
            // Keys order by pad id first and then by column, so one pad's subbase columns are
            // contiguous in a sorted map.
            int byPad = padId.compareTo(Objects.requireNonNull(other, "finite-pad key").padId());
            return byPad == 0 ? column.compareTo(other.column()) : byPad;
        }
    }

    private enum WorkKind {
        PAD,
        CORRIDOR,
        ACCESS,
        RETAINING_WALL,
        PUBLIC_SPACE
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY,
                                ExactTerracePadResolver.ResolvedPad pad) {
    }

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final List<PadGeometry> padGeometries = new ArrayList<>();
        private final NavigableMap<CellColumn, Integer> lowestNativeYByColumn = new TreeMap<>();
        private final NavigableMap<String, List<ProtectedVolume>> nativeReservationsByOwner = new TreeMap<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingReplacementPadIds = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicBaseCells = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicClearanceCells = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicWalkSupportPadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicGuardConstructionPadIds = new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();
        private boolean targetColumnsPrepared;
        private boolean retainingWallPlansPrepared;

        /*
         * Derives each pad's cut, fill, water-cap and foundation cells, plus the base and
         * clearance cells of public-space pads, and records one geometry per pad.
         */
        private void derivePads() {
            // This method relies on target columns and retaining-wall plans being prepared
            // beforehand, because the per-column checks and replacement lookups read them.
            require(targetColumnsPrepared && retainingWallPlansPrepared,
                    "Pad earthwork requires prepared target columns and retaining-wall plans");
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                List<CellColumn> footprint = new ArrayList<>();
                List<CellPosition> cuts = new ArrayList<>();
                List<CellPosition> fills = new ArrayList<>();
                List<CellPosition> caps = new ArrayList<>();
                List<Object> foundations = new ArrayList<>();
                List<CellPosition> publicBases = new ArrayList<>();
                List<CellPosition> publicClearance = new ArrayList<>();
                // An owner without native reservations contributes an empty reservation list.
                List<ProtectedVolume> reservations = nativeReservationsByOwner
                        .getOrDefault(pad.ownerId(), List.of());
                CatalogPlacementTransform.Receipt transform =
                        bound.transformsByPad().get(pad.id());
                // The pad's surfaceY is the first free Y, so the top solid cell is one below it.
                // For example, surfaceY 64 gives targetY 63.
                int targetY = Math.subtractExact(pad.surfaceY(), 1);
                if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad) {
                    require(transform != null, "Building pad lacks its exact catalog placement transform");
                    // Building pads may only use NONE or FOOTPRINT_FILL foundations, the two types
                    // whose column claims this method can interpret.
                    require(transform.foundation().type() == CityBuildingMetadataAdapter.FoundationType.NONE
                                    || transform.foundation()
                                    .type() == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL,
                            "Building foundation lacks exact footprint-fill cell semantics");
                }
                // These are the inclusive far corners, computed in long so that width - 1 cannot
                // overflow int. For example, origin x 10 with width 5 gives x1 = 14, so the loop
                // covers columns 10 to 14. A width or depth of 0 makes the loop run zero times,
                // and the pad is still recorded with an empty footprint.
                long x1 = Math.addExact(pad.origin().x(), pad.width() - 1L);
                long z1 = Math.addExact(pad.origin().z(), pad.depth() - 1L);
                for (long x = pad.origin().x(); x <= x1; x++) {
                    for (long z = pad.origin().z(); z <= z1; z++) {
                        CellColumn column = new CellColumn((int) x, (int) z);
                        // Every footprint column must already hold exactly this pad's
                        // TargetColumn, with the same id, owner, target Y and pad. A column
                        // prepared for another pad, or not prepared at all, fails here.
                        require(new TargetColumn(pad.id(), pad.ownerId(), targetY, pad)
                                        .equals(targetColumns.get(column)),
                                "Prepared S5 target column differs from pad earthwork");
                        footprint.add(column);
                        visitedColumns.add(column);
                        require(bound.authorizedColumns()
                                        .contains(new ExactTerrainPatch.ColumnPosition((int) x, (int) z)),
                                "S5 pad footprint escapes the authorized write-column closure");
                        NaturalTerrainProfile.Column natural = naturalColumn((int) x, (int) z);
                        RoadCorridorPlanner.Column live = bound.snapshot().column((int) x, (int) z);
                        ExactTerracePadResolver.ResolvedSurfaceWaterCap capCandidate =
                                bound.surfaceWaterCapsByColumn().get(column);
                        boolean capped = capCandidate != null;
                        boolean footprintFoundationCap = capped
                                && capCandidate.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.FOOTPRINT_FOUNDATION_TOP;
                        boolean padSupportRoofCap = capped
                                && capCandidate.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SUPPORT_ROOF;
                        FinitePadColumnBinding columnSubbase = bound.finitePadSubbasesByColumn()
                                .get(new FinitePadColumnKey(pad.id(), column));
                        boolean footprintWaterRoof = columnSubbase != null
                                && columnSubbase.component().waterRoof();
                        // A foundation-top water cap and a finite-pad subbase can never share a
                        // column.
                        require(!footprintFoundationCap || columnSubbase == null,
                                "Foundation-top water cap cannot overlap a finite-pad subbase");
                        // && binds tighter than ||. A finite-pad subbase is allowed only on a
                        // building pad whose transformed foundation claims this column.
                        require(columnSubbase == null
                                        || pad instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                        && buildingFoundationClaimsColumn(transform, (int) x, (int) z),
                                "Finite-pad subbase escapes its transformed building foundation");
                        int supplementalTopY = highestSupplementalY((int) x, (int) z, targetY);
                        if (columnSubbase != null) {
                            // A subbase column's planned foundation top must match the
                            // supplemental ceiling exactly, because the fill and foundation ranges
                            // below are both measured from supplementalTopY.
                            require(supplementalTopY == columnSubbase.plan().foundationTopY(),
                                    "Finite-pad subbase top differs from the exact native-reservation ceiling; pad="
                                            + pad.id() + "; owner=" + pad.ownerId() + "; column=" + x + "," + z
                                            + "; planned_top_y=" + columnSubbase.plan().foundationTopY()
                                            + "; available_top_y=" + supplementalTopY);
                        }
                        CellPosition target = new CellPosition((int) x, targetY, (int) z);
                        require(!natural.protectedCell()
                                        && live.feature() != RoadCorridorPlanner.Feature.UNKNOWN,
                                "Pad earthwork encounters protected or unknown terrain");
                        if (capped) {
                            boolean foundationClaim = pad instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                    && buildingFoundationClaimsColumn(transform, (int) x, (int) z);
                            // The expected cap height depends on the mode.
                            // FOOTPRINT_FOUNDATION_TOP uses the supplemental top, PAD_SUPPORT_ROOF
                            // sits one below the target, and PAD_SURFACE sits at the target. With
                            // targetY 63, a support-roof cap is expected at 62. The natural
                            // substrate at that height must be FLUID.
                            int expectedCapY = footprintFoundationCap ? supplementalTopY
                                    : padSupportRoofCap ? Math.subtractExact(targetY, 1) : targetY;
                            require(capCandidate.padId().equals(pad.id())
                                            && capCandidate.ownerId().equals(pad.ownerId())
                                            && capCandidate.blockY() == expectedCapY
                                            && capCandidate.classificationRootSha256()
                                            .equals(bound.surfaceWaterCapClassificationRoot())
                                            && natural.substrateAt(expectedCapY)
                                            == NaturalTerrainProfile.Substrate.FLUID,
                                    "S5 surface-water cap differs from exact WATER geometry");
                            if (footprintFoundationCap) {
                                // A foundation-top cap must lie strictly below the target, inside
                                // this building's FOOTPRINT_FILL claim, and the target cell above
                                // it must be dry.
                                require(foundationClaim
                                                && pad instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                                && expectedCapY < targetY,
                                        "Foundation-top water cap is outside transformed FOOTPRINT_FILL support");
                                requireExactDryCell(target,
                                        "Foundation-top water cap has a wet or unknown native target");
                            } else if (padSupportRoofCap) {
                                require(!foundationClaim,
                                        "Pad support roof intersects transformed FOOTPRINT_FILL support");
                                // For a support roof the target itself is written, so it must be
                                // exact dry AIR in both the exact facts and the live snapshot, and
                                // the snapshot must permit writing it.
                                ExactTerrainPatch.CellFacts known = requireExactKnownCell(target,
                                        "Pad support roof lacks exact target evidence");
                                require(known.substrate() == ExactTerrainPatch.Substrate.AIR
                                                && known.fluidKind().orElseThrow()
                                                == ExactTerrainPatch.FluidKind.NONE
                                                && bound.snapshot().cell(target.x(), target.y(), target.z())
                                                == RoadCorridorPlanner.Cell.AIR
                                                && bound.snapshot().mayWriteCell(target.x(), target.y(), target.z()),
                                        "Pad support roof target is not writable exact dry AIR");
                            } else {
                                require(capCandidate.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SURFACE,
                                        "Surface-water cap has an unknown use mode");
                            }
                        } else {
                            ExactFinitePadSubbase.RetainedWaterColumn retained = footprintWaterRoof
                                    ? columnSubbase.retainedWater() : null;
                            // An uncapped target may be wet only when this column's subbase
                            // retains water whose top replaces water exactly at targetY.
                            if (retained == null || !retained.replacesWaterTop()
                                    || targetY != retained.waterTopY()) {
                                requireExactDryCell(target,
                                        "Pad earthwork encounters unplanned exact target fluid");
                            }
                            // Integer.MIN_VALUE is the live column's no-fluid value. Any live
                            // fluid is accepted only under a planned water roof.
                            require(footprintWaterRoof || live.fluidTopY() == Integer.MIN_VALUE,
                                    "Pad earthwork encounters unplanned wet terrain");
                        }
                        boolean naturalSurfaceIsCap = capped
                                && natural.surfaceY() == Math.addExact(capCandidate.blockY(), 1);
                        // This is the height that cut and fill are measured from. Under a water
                        // roof it is one below the natural first-free Y. When a cap sits directly
                        // under the natural surface it is the cap Y, for example cap 62 with
                        // natural surface 63 gives 62. Otherwise it is the live ground Y.
                        int effectiveNaturalY = footprintWaterRoof ? natural.surfaceY() - 1
                                : capped && naturalSurfaceIsCap
                                ? capCandidate.blockY() : live.groundY();
                        require(effectiveNaturalY >= bound.snapshot().naturalTerrain().minimumY(),
                                "Pad earthwork has no proven natural ground");
                        ExactTerracePadResolver.ResolvedPublicSpacePad publicCandidate =
                                pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad
                                        ? publicPad : null;
                        CellPosition publicBase = publicCandidate == null ? null
                                : new CellPosition((int) x, targetY, (int) z);
                        RoadCorridorPlanner.Cell publicKnown = publicCandidate == null ? null
                                : padSupportRoofCap
                                ? requireDryKnown(publicBase, true)
                                : capped
                                ? requireExactSurfaceWaterCapCell(pad, capCandidate, publicBase)
                                : requireDryKnown(publicBase, true);
                        boolean preserveNaturalPublicSurface = publicCandidate != null
                                && preservesNaturalPublicSurface(publicCandidate.publicSpaceKind()
                                .name(), effectiveNaturalY, targetY, publicKnown);
                        // A positive value means cells must be cut and a negative value means
                        // fill. For example, natural 66 with target 63 gives a cut depth of 3.
                        int cutDepth = Math.subtractExact(effectiveNaturalY, targetY);
                        if (footprintFoundationCap) {
                            require(cutDepth <= bound.terrainLimits().maxCutDepth(),
                                    "Foundation-top water cap exceeds the bound cut policy");
                        } else if (columnSubbase == null) {
                            // For capped columns fill is measured to the target. Otherwise an
                            // authored building foundation may set a different fill top. When it
                            // does, the fill depth must also stay within the foundation's own
                            // maximum depth.
                            int fillMetricY = capped ? targetY
                                    : ordinaryAuthoredFoundationFillTop(pad, transform, column,
                                    targetY, supplementalTopY);
                            int fillDepth = Math.subtractExact(fillMetricY, effectiveNaturalY);
                            boolean foundationAuthorsDepth = fillMetricY != targetY;
                            if (cutDepth > bound.terrainLimits().maxCutDepth()
                                    || fillDepth > bound.terrainLimits().maxFillDepth()
                                    || foundationAuthorsDepth && fillDepth > transform.foundation().maximumDepth()) {
                                // require(false, ...) always fails here. It is used so that the
                                // message can carry the full column diagnostics.
                                // finite_column_binding is always NONE because this branch runs
                                // only when a column has no subbase.
                                require(false, "Pad earthwork exceeds the bound cut/fill policy; pad=" + pad.id()
                                        + "; owner=" + pad.ownerId() + "; kind=" + pad.kind()
                                        + "; public_kind=" + (publicCandidate == null ? "NONE"
                                        : publicCandidate.publicSpaceKind())
                                        + "; column=" + x + "," + z
                                        + "; selected_first_free_y=" + pad.surfaceY()
                                        + "; target_top_y=" + targetY
                                        + "; supplemental_top_y=" + supplementalTopY
                                        + "; natural_first_free_y=" + natural.surfaceY()
                                        + "; effective_natural_top_y=" + effectiveNaturalY
                                        + "; road_ground_y=" + live.groundY()
                                        + "; road_fluid_top_y=" + live.fluidTopY()
                                        + "; road_feature=" + live.feature()
                                        + "; delta=" + cutDepth
                                        + "; fill_metric_top_y=" + fillMetricY
                                        + "; fill_delta=" + fillDepth
                                        + "; ordinary_authored_foundation_metric=" + foundationAuthorsDepth
                                        + "; max_cut=" + bound.terrainLimits().maxCutDepth()
                                        + "; max_fill=" + bound.terrainLimits().maxFillDepth()
                                        + "; optimizer_max_cut=" + bound.intent().planningBasis()
                                        .terrainOptimizationPolicy().limits().maxCutDepth()
                                        + "; optimizer_max_fill=" + bound.intent().planningBasis()
                                        .terrainOptimizationPolicy().limits().maxFillDepth()
                                        + "; cap_mode=" + (capCandidate == null ? "NONE"
                                        : capCandidate.mode())
                                        + "; cap_y=" + (capCandidate == null ? "NONE"
                                        : capCandidate.blockY())
                                        + "; cap_root=" + (capCandidate == null ? "NONE"
                                        : capCandidate.rootSha256())
                                        + "; finite_column_binding=" + "NONE"
                                        + "; selected_finite_plan_count="
                                        + bound.pads().finitePadSubbases().size()
                                        + "; footprint_water_roof=" + footprintWaterRoof
                                        + "; foundation_type=" + (transform == null ? "NONE"
                                        : transform.foundation().type())
                                        + "; foundation_bounds=" + (transform == null ? "NONE"
                                        : transform.foundation().conservativeBounds())
                                        + "; foundation_max_depth=" + (transform == null ? "NONE"
                                        : transform.foundation().maximumDepth())
                                        + "; foundation_claim=" + (transform != null
                                        && buildingFoundationClaimsColumn(transform, (int) x, (int) z))
                                        + "; native_target=" + insideNativeReservation(target)
                                        + "; lowest_native_y=" + lowestNativeYByColumn.get(column)
                                        + "; preserve_natural_park=" + preserveNaturalPublicSurface
                                        + "; pad_root=" + padRoot(pad)
                                        + "; s5_root=" + bound.padRoot()
                                        + "; s4_root=" + bound.snapshotReceiptRoot()
                                        + "; transform_root=" + (transform == null ? "NONE"
                                        : transform.rootSha256()));
                            }
                        } else {
                            // In subbase columns only the cut limit is checked here, because fill
                            // in those columns comes from the subbase plan rather than from the
                            // pad-fill loop below.
                            require(cutDepth <= bound.terrainLimits().maxCutDepth(),
                                    "Finite-pad earthwork exceeds the bound cut policy");
                        }
                        if (capped) {
                            CellPosition capPosition =
                                    new CellPosition((int) x, capCandidate.blockY(), (int) z);
                            requireExactSurfaceWaterCapCell(pad, capCandidate, capPosition);
                            // A support-roof column records no separate cap cell. The target is
                            // placed under both PAD_FILL and PAD_SUPPORT_ROOF, and it must stay
                            // outside native reservations.
                            if (padSupportRoofCap) {
                                require(!insideNativeReservation(target),
                                        "Pad support roof intersects native payload or basement");
                                add(target, CellRole.PAD_FILL, CellDisposition.PLACE, List.of(pad.ownerId()),
                                        List.of(padRoot(pad), capCandidate.rootSha256(),
                                                bound.surfaceWaterCapClassificationRoot()), WorkKind.PAD);
                                add(target, CellRole.PAD_SUPPORT_ROOF, CellDisposition.PLACE,
                                        List.of(pad.ownerId()), List.of(padRoot(pad),
                                                capCandidate.rootSha256(),
                                                bound.surfaceWaterCapClassificationRoot()), WorkKind.PAD);
                                fills.add(target);
                            } else {
                                require(!insideNativeReservation(capPosition),
                                        "Surface-water cap intersects native payload or basement");
                                Integer lowestNative = lowestNativeYByColumn.get(column);
                                // A foundation-top cap must sit directly beneath the column's
                                // lowest native cell, so cap Y + 1 must equal that cell's Y. Other
                                // caps need any native cell to lie strictly above them, so that
                                // retained water below is not rewritten.
                                if (footprintFoundationCap) {
                                    require(lowestNative != null
                                                    && lowestNative.intValue()
                                                    == Math.addExact(capPosition.y(), 1),
                                            "Foundation-top water cap lacks an immediately adjacent native base or intersects basement/padding");
                                } else {
                                    require(lowestNative == null || lowestNative > capPosition.y(),
                                            "Surface-water cap column would rewrite retained water below");
                                }
                                add(capPosition, CellRole.SURFACE_WATER_CAP, CellDisposition.PLACE,
                                        List.of(pad.ownerId()), List.of(padRoot(pad),
                                                capCandidate.rootSha256(),
                                                bound.surfaceWaterCapClassificationRoot()), WorkKind.PAD);
                                caps.add(capPosition);
                            }
                        }
                        // Only uncapped columns that were actually cut count as edited terrain
                        // needing a support check at the target. Capped columns get their support
                        // from the cap.
                        boolean terrainEdited = effectiveNaturalY > targetY && !capped;
                        if (effectiveNaturalY > targetY) {
                            // Cuts run from targetY + 1 up to the effective natural top inclusive.
                            // With target 63 and natural 66 that is Y 64, 65 and 66. Cells inside
                            // native reservations are left untouched.
                            for (int y = Math.addExact(targetY, 1); y <= effectiveNaturalY; y++) {
                                CellPosition cutPosition = new CellPosition((int) x, y, (int) z);
                                requireExactDryCell(cutPosition,
                                        "Pad cut encounters unplanned exact envelope fluid");
                                if (insideNativeReservation(cutPosition)) {
                                    continue;
                                }
                                RoadCorridorPlanner.Cell state = bound.snapshot()
                                        .cell(cutPosition.x(), cutPosition.y(), cutPosition.z());
                                require(state != RoadCorridorPlanner.Cell.FLUID
                                                && state != RoadCorridorPlanner.Cell.UNKNOWN,
                                        "Pad cut intersects fluid or unknown terrain; pad=" + pad.id()
                                                + "; owner=" + pad.ownerId()
                                                + "; kind=" + pad.kind()
                                                + "; column=" + cutPosition.x() + "," + cutPosition.z()
                                                + "; failing_y=" + cutPosition.y()
                                                + "; state=" + state
                                                + "; target_top_y=" + targetY
                                                + "; target_state=" + bound.snapshot()
                                                .cell(cutPosition.x(), targetY, cutPosition.z())
                                                + "; natural_top_y=" + effectiveNaturalY
                                                + "; native_target=" + insideNativeReservation(
                                                new CellPosition(cutPosition.x(), targetY, cutPosition.z()))
                                                + "; foundation_claim=" + (publicCandidate != null && !preserveNaturalPublicSurface
                                                || publicCandidate == null && buildingFoundationClaimsColumn(
                                                transform, cutPosition.x(), cutPosition.z())));
                                // In capped or water-roof columns, cells that are already AIR need
                                // no clearing. A cell is also not cleared here when this same
                                // pad's access or retaining-wall work replaces it.
                                if ((!capped && !footprintWaterRoof
                                        || state != RoadCorridorPlanner.Cell.AIR)
                                        && !padBoundAccessReplacement(pad.id(), cutPosition,
                                        accessReplacementPadIds)
                                        && !padBoundRetainingReplacement(pad.id(), cutPosition,
                                        retainingReplacementPadIds)) {
                                    add(cutPosition, CellRole.PAD_CUT_AIR, CellDisposition.CLEAR,
                                            List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                                    cuts.add(cutPosition);
                                }
                            }
                        }
                        int fillTopY = supplementalTopY;
                        // Fill runs from one above the effective natural top up to the
                        // supplemental top, and only outside subbase columns. Each filled cell
                        // must be dry, known and outside native reservations.
                        if (columnSubbase == null && effectiveNaturalY < fillTopY) {
                            require(Math.subtractExact(fillTopY, effectiveNaturalY) <= bound.terrainLimits()
                                    .maxFillDepth(), "Building/public pad fill exceeds policy");
                            for (int y = Math.addExact(effectiveNaturalY, 1); y <= fillTopY; y++) {
                                CellPosition fillPosition = new CellPosition((int) x, y, (int) z);
                                requireExactDryCell(fillPosition,
                                        "Pad fill encounters unplanned exact envelope fluid");
                                require(!insideNativeReservation(fillPosition),
                                        "Pad fill would rewrite native payload or basement");
                                requireDryKnown(fillPosition, true);
                                add(fillPosition, CellRole.PAD_FILL, CellDisposition.PLACE,
                                        List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                                fills.add(fillPosition);
                            }
                        }
                        // Native reservations, public-space pads and claimed building foundations
                        // already support the target, so only other cut columns need the explicit
                        // support below.
                        boolean nativeSupport =
                                insideNativeReservation(target)
                                        || publicCandidate != null
                                        || buildingFoundationClaimsColumn(transform, (int) x, (int) z);
                        if (terrainEdited && !nativeSupport) {
                            RoadCorridorPlanner.Cell current = bound.snapshot()
                                    .cell(target.x(), target.y(), target.z());
                            // The disposition decides whether the target is placed or only
                            // verified. When it is placed, the cell directly below must be proven
                            // BEARING and outside native reservations, and it is recorded as
                            // VERIFY.
                            CellDisposition disposition = supplementalSupportDisposition(
                                    requireDryKnown(target, current != RoadCorridorPlanner.Cell.BEARING));
                            if (disposition == CellDisposition.PLACE) {
                                CellPosition support = new CellPosition(target.x(), target.y() - 1, target.z());
                                RoadCorridorPlanner.Cell supportCell = requireDryKnown(support, false);
                                require(!insideNativeReservation(support)
                                                && supportCell == RoadCorridorPlanner.Cell.BEARING,
                                        "Dry pad-cut cap lacks adjacent proven BEARING support; pad="
                                                + pad.id() + "; owner=" + pad.ownerId()
                                                + "; column=" + target.x() + "," + target.z()
                                                + "; target_top_y=" + targetY
                                                + "; target_state=" + current
                                                + "; support_y=" + support.y()
                                                + "; support_state=" + supportCell
                                                + "; natural_top_y=" + effectiveNaturalY);
                                add(support, CellRole.PAD_FILL, CellDisposition.VERIFY,
                                        List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                                fills.add(support);
                            }
                            add(target, CellRole.PAD_FILL, disposition, List.of(pad.ownerId()),
                                    List.of(padRoot(pad)), WorkKind.PAD);
                            fills.add(target);
                        }
                        if (!capped && publicCandidate != null && !preserveNaturalPublicSurface) {
                            // The public-space foundation ends one below the target and reaches
                            // down max(1, foundationDepth - 1) cells, never below the terrain
                            // minimum. With targetY 63 and foundationDepth 4 it spans 60 to 62. A
                            // depth of 2 or less gives only 62.
                            int foundationTop = Math.subtractExact(targetY, 1);
                            int foundationMinimum = Math.max(bound.snapshot().naturalTerrain().minimumY(),
                                    Math.subtractExact(targetY, Math.max(1,
                                            bound.roadLimits().foundationDepth() - 1)));
                            addFoundationColumn(pad, (int) x, (int) z, foundationMinimum,
                                    foundationTop, effectiveNaturalY, foundations);
                        } else if (!capped && publicCandidate == null
                                && buildingFoundationClaimsColumn(transform, (int) x, (int) z)) {
                            // A building foundation spans maximumDepth cells ending at the
                            // supplemental top. With top 62 and maximumDepth 3 it spans 60 to 62,
                            // floored at the terrain minimum.
                            int foundationTop = supplementalTopY;
                            int foundationMinimum = Math.max(bound.snapshot().naturalTerrain().minimumY(),
                                    Math.subtractExact(foundationTop,
                                            transform.foundation().maximumDepth() - 1));
                            if (columnSubbase == null) {
                                addFoundationColumn(pad, (int) x, (int) z, foundationMinimum,
                                        foundationTop, effectiveNaturalY, foundations);
                            } else {
                                addFinitePadFoundationColumn(pad, columnSubbase, foundationMinimum,
                                        foundationTop, effectiveNaturalY, foundations);
                            }
                        }
                        if (publicCandidate != null) {
                            // A preserved natural public surface is only verified, while any other
                            // public surface is placed.
                            CellDisposition disposition = preserveNaturalPublicSurface
                                    ? CellDisposition.VERIFY : CellDisposition.PLACE;
                            add(publicBase, CellRole.PUBLIC_SPACE_BASE, disposition,
                                    List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PUBLIC_SPACE);
                            publicBases.add(publicBase);
                            // The two cells above a public base must be clear headroom, for
                            // example 64 and 65 over target 63. A clearance cell is skipped where
                            // this same pad's access surface, walk support or guard construction
                            // takes it over.
                            for (int offset = 1; offset <= 2; offset++) {
                                CellPosition clearance = new CellPosition((int) x,
                                        Math.addExact(targetY, offset), (int) z);
                                require(!insideNativeReservation(clearance),
                                        "Public-space clearance intersects native payload");
                                requireDryKnown(clearance, true);
                                if (samePadAccessSurfaceSupersedesPublicClearance(pad.id(), clearance,
                                        accessSurfacePadIds)
                                        || samePadWalkSupportSupersedesPublicClearance(pad.id(), clearance,
                                        publicWalkSupportPadIds, accessSurfacePadIds)
                                        || samePadGuardConstructionSupersedesPublicClearance(pad.id(), clearance,
                                        publicGuardConstructionPadIds, accessSurfacePadIds)) {
                                    continue;
                                }
                                add(clearance, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                                        List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PUBLIC_SPACE);
                                publicClearance.add(clearance);
                            }
                        }
                    }
                }
                // Public base and clearance lists are stored only for pads with at least one base
                // cell. The clearance list may still be empty when every clearance cell was
                // superseded.
                if (!publicBases.isEmpty()) {
                    publicBaseCells.put(pad.id(), canonicalComparable(publicBases,
                            "public-space base cells", false));
                    publicClearanceCells.put(pad.id(), canonicalComparable(publicClearance,
                            "public-space clearance cells", false));
                }
                // The root covers the lists in visiting order, which is x ascending, then z, then
                // y ascending within a column, so changing the loop order changes the root.
                String root = padGeometryRoot(pad.id(), padRoot(pad), footprint, cuts, fills, caps,
                        foundations, reservations);
                padGeometries.add(new PadGeometry(pad.id(), padRoot(pad), footprint, cuts, fills,
                        caps, foundations, reservations, root));
            }
            // Pads are visited in padsById order. The final sort makes the output order depend
            // only on PadGeometry's natural ordering.
            padGeometries.sort(Comparator.naturalOrder());
        }
    }
}
