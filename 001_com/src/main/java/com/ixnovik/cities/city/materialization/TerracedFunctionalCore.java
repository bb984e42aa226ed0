/*
 * Checks a compiled block plan against a bounded world slice for one core box, with two entry
 * paths. resolve walks every chunk column covering the slice and keeps the writes strictly inside
 * the slice. It resolves neighbour shapes over those writes, builds a footprint for each PLACE
 * write, and checks that no two footprints conflict. It then verifies each core cell against the
 * resolved slice and returns an immutable Result. verifyOwnerHalo does the same walk against an
 * already placed slice without resolving shapes. In both paths a per-call Work counter caps the
 * traversal and footprint cost, and each failed check throws.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/** Resolves and verifies the compiled functional block actions of a core region inside a bounded slice. */
public final class TerracedFunctionalCore {
    /**
     * Per-call cap on loop steps: each chunk column probed counts once, present or not, and so
     * does each compiled write examined.
     */
    public static final long MAX_ACTION_VISITS = 4_000_000L;
    /**
     * Per-call cap on the summed footprint-cell estimates charged for every non-CLEAR write inside
     * the slice, halo included.
     */
    public static final long MAX_FOOTPRINT_CELL_OCCURRENCES = 4_000_000L;

    /**
     * Orders positions by x, then y, then z, so TreeMaps keyed by it iterate in a fixed order. For
     * example, (0,5,9) comes before (1,0,0) because x decides first.
     */
    private static final Comparator<BlockPos> POSITION = Comparator
            .<BlockPos>comparingInt(Vec3i::getX)
            .thenComparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getZ);

    private TerracedFunctionalCore() {
    }

    /**
     * With no span bearing, no action can get span support. The Result's required span set is
     * therefore always empty on this path.
     */
    public static Result resolve(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos coreMinimum,
            BlockPos coreMaximum) {
        return resolveInternal(plan, slice, coreMinimum, coreMaximum, null);
    }

    /**
     * Same as the four-argument form, but a null bearing is rejected here with
     * NullPointerException rather than read as "no spans".
     */
    public static Result resolve(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos coreMinimum,
            BlockPos coreMaximum,
            TerracedBridgeSupport.ExpectedBearing expectedSpanBearing) {
        return resolveInternal(
                plan,
                slice,
                coreMinimum,
                coreMaximum,
                Objects.requireNonNull(expectedSpanBearing, "concrete expected span bearing"));
    }

    /**
     * A null bearing means that span support is never looked up. Every PLACE action then falls
     * through to the exception checks or the generic footprint check.
     */
    private static Result resolveInternal(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos coreMinimum,
            BlockPos coreMaximum,
            TerracedBridgeSupport.ExpectedBearing expectedSpanBearing) {
        Objects.requireNonNull(plan, "private compiled block plan");
        Objects.requireNonNull(slice, "provisional concrete slice");
        // The bearing must come from this same plan: its recorded plan root hash has to equal the
        // plan's own.
        require(expectedSpanBearing == null
                        || expectedSpanBearing.blockPlanRootSha256().equals(plan.rootSha256()),
                "Expected span bearing belongs to a different block plan");
        // immutable() yields positions that a caller's mutable BlockPos cannot later change under
        // the stored Result.
        BlockPos minimum = Objects.requireNonNull(coreMinimum, "core minimum").immutable();
        BlockPos maximum = Objects.requireNonNull(coreMaximum, "core maximum").immutable();
        // Each core corner must lie at least one cell in from every slice face, so every core cell
        // has all six neighbours inside the slice. For example, a slice with x from 0 to 17 allows
        // core x only from 1 to 16.
        require(minimum.getX() <= maximum.getX() && minimum.getY() <= maximum.getY()
                        && minimum.getZ() <= maximum.getZ()
                        && strictlyInside(minimum, slice.minimum(), slice.maximum())
                        && strictlyInside(maximum, slice.minimum(), slice.maximum()),
                "Core must be ordered and strictly inside a complete one-cell slice halo");
        Work work = new Work();
        Map<BlockPos, TerracedFunctionalBlockPlan.BlockAction> actions = new TreeMap<>(POSITION);
        Map<BlockPos, SupplementalBlockStateContract.ResolvedState> provisional = new TreeMap<>(POSITION);
        // floorDiv rounds toward negative infinity, so x = -1 maps to chunk -1 and x = 15 to chunk
        // 0; plain division would put -1 in chunk 0.
        int minChunkX = Math.floorDiv(slice.minimum().getX(), 16);
        int maxChunkX = Math.floorDiv(slice.maximum().getX(), 16);
        int minChunkZ = Math.floorDiv(slice.minimum().getZ(), 16);
        int maxChunkZ = Math.floorDiv(slice.maximum().getZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                work.visit();
                Optional<TerracedFunctionalBlockPlan.CompiledChunk> loaded = plan.chunkAt(chunkX, chunkZ);
                if (loaded.isEmpty()) {
                    continue;
                }
                for (TerracedFunctionalBlockPlan.BlockAction action : loaded.get().writes()) {
                    work.visit();
                    ExactTerracedFunctionalGeometryClosure.CellPosition position = action.source().position();
                    BlockPos pos = new BlockPos(position.x(), position.y(), position.z());
                    // Writes on the slice's outer face are skipped, so only interior cells take
                    // part in resolution and checks.
                    if (!strictlyInside(pos, slice.minimum(), slice.maximum())) {
                        continue;
                    }
                    // Caps interior actions at 262,144 and rejects a second write to the same
                    // position; putIfAbsent returns the earlier action on a duplicate.
                    require(actions.size() < 262_144 && actions.putIfAbsent(pos, action) == null,
                            "Duplicate or oversized interior action selection");
                    // The compiled states of all interior writes, halo cells included, are the
                    // input to neighbour-shape resolution.
                    provisional.put(pos, action.state());
                }
            }
        }
        // The resolver's slice, per-position states and pass count are used for every check below
        // and stored in the Result.
        SupplementalBlockStateContract.NeighbourShapeResult neighbourShapes =
                SupplementalBlockStateContract.resolveNeighbourShapes(slice, provisional);
        List<SupplementalBlockStateContract.PlacementFootprint> footprints = new ArrayList<>();
        Map<BlockPos, SupplementalBlockStateContract.PlacementFootprint> footprintByAnchor = new HashMap<>();
        // This first loop covers the halo as well as the core, so footprints of writes just
        // outside the core still join the overlap check.
        for (Map.Entry<BlockPos, TerracedFunctionalBlockPlan.BlockAction> entry : actions.entrySet()) {
            TerracedFunctionalBlockPlan.BlockAction action = entry.getValue();
            if (action.source().disposition()
                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                // CLEAR cells carry no footprint; they are only checked to be exact dry air in the
                // resolved slice.
                verifyClear(neighbourShapes.slice(), entry.getKey(), action);
                continue;
            }
            // Only CLEAR and PLACE dispositions are accepted; anything else throws here.
            require(action.source().disposition()
                            == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE,
                    "Unexpected compiled write disposition");
            // Footprint cost estimate is 1 plus reserved, clearance and support cell counts, or 3
            // with no variant. For example, 2 reserved, 4 clearance and 1 support charge 8.
            work.footprint(action.variant().map(variant -> 1L + variant.reservedOccupiedCells().size()
                    + variant.clearanceVolume().cellCount() + variant.supportFootprint().cellCount())
                    .orElse(3L));
            // A PLACE action must carry a footprint; an empty Optional throws
            // NoSuchElementException.
            SupplementalBlockStateContract.PlacementFootprint footprint =
                    action.footprint().orElseThrow();
            footprints.add(footprint);
            // One footprint per anchor. Later lookups key on the action's position, so they find a
            // footprint only when its anchor equals that position.
            require(footprintByAnchor.putIfAbsent(footprint.anchor(), footprint) == null,
                    "Duplicate footprint anchor");
        }
        // Conflicting footprints abort before any core cell is verified.
        verifyOverlapSets(footprints);
        // Only positions within the core box, bounds inclusive, reach the Result.
        Map<BlockPos, SupplementalBlockStateContract.ResolvedState> core = new TreeMap<>(POSITION);
        Set<String> requiredSpans = new HashSet<>();
        for (Map.Entry<BlockPos, TerracedFunctionalBlockPlan.BlockAction> entry : actions.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!inside(pos, minimum, maximum)) {
                continue;
            }
            TerracedFunctionalBlockPlan.BlockAction action = entry.getValue();
            // Every interior action must have a resolved state; a missing one throws
            // NullPointerException.
            SupplementalBlockStateContract.ResolvedState state = Objects.requireNonNull(
                    neighbourShapes.states().get(pos), "resolved core action");
            // Compares the resolved slice at this position with the resolved state before any
            // kind-specific check.
            SupplementalBlockStateContract.verifyPlaced(neighbourShapes.slice(), pos, state);
            if (action.source().disposition()
                    == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                verifyClear(neighbourShapes.slice(), pos, action);
                core.put(pos, state);
                continue;
            }
            // Branch order matters. Span support wins first, then cap, pad roof, retaining base
            // and finite layer, then the generic check; an action with several flags gets only the
            // first matching check.
            Optional<TerracedBridgeSupport.CellSupport> spanSupport =
                    expectedSpanBearing == null ? Optional.empty() : expectedSpanBearing.supportFor(action);
            if (spanSupport.isPresent()) {
                SupplementalBlockStateContract.verifyTerracedFootprint(
                        neighbourShapes.slice(), action, expectedSpanBearing);
                // Records the span's root hash; a non-empty set makes
                // Result.requiresActualSpanEndState true.
                requiredSpans.add(spanSupport.orElseThrow().spanSupport().rootSha256());
            } else if (action.surfaceWaterCap()) {
                verifySurfaceWaterCap(action, footprintByAnchor.get(pos));
            } else if (action.padSupportRoof() || action.footprintWaterRoofBase()) {
                verifyPadSupportRoof(neighbourShapes.slice(), action, footprintByAnchor.get(pos));
            } else if (action.naturalRetainingCrossBase()) {
                verifyNaturalRetainingCrossBase(
                        plan, neighbourShapes.slice(), action, footprintByAnchor.get(pos));
            } else if (action.finiteLayerBase()) {
                verifyFiniteLayerBase(action, footprintByAnchor.get(pos));
            } else {
                SupplementalBlockStateContract.verifyFootprint(
                        neighbourShapes.slice(), footprintByAnchor.get(pos));
            }
            core.put(pos, state);
        }
        // Result copies the core map and span set, so later changes to these local collections
        // don't reach it.
        return new Result(plan.rootSha256(), neighbourShapes.slice(), minimum, maximum, core,
                neighbourShapes.passes(), requiredSpans);
    }

    /**
     * Requires the compiled state to be air and the slice's state to equal it exactly, with no
     * fluid and no block entity.
     */
    private static void verifyClear(
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos pos,
            TerracedFunctionalBlockPlan.BlockAction action) {
        BlockState placed = slice.getBlockState(pos);
        require(action.state().state().isAir() && placed.equals(action.state().state())
                        && placed.getFluidState().isEmpty() && !placed.hasBlockEntity(),
                "Compiled CLEAR cell is not the exact dry air state");
    }

    /** Verifies the already placed owner core and its footprints against the plan without resolving shapes. */
    public static void verifyOwnerHalo(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            BlockPos minimum,
            BlockPos maximum,
            TerracedBridgeSupport.ExpectedBearing expectedSpanBearing) {
        // Unlike resolve, null minimum or maximum are not checked up front and fail on the first
        // getX call.
        Objects.requireNonNull(plan);
        Objects.requireNonNull(slice);
        // Same plan-root agreement rule as resolve, with the comparison written the other way
        // round.
        require(expectedSpanBearing == null
                        || plan.rootSha256().equals(expectedSpanBearing.blockPlanRootSha256()),
                "Owner halo span basis differs");
        // Same one-cell halo rule as resolve.
        require(minimum.getX() <= maximum.getX() && minimum.getY() <= maximum.getY()
                        && minimum.getZ() <= maximum.getZ()
                        && strictlyInside(minimum, slice.minimum(), slice.maximum())
                        && strictlyInside(maximum, slice.minimum(), slice.maximum()),
                "Owner core has no complete halo");
        Work work = new Work();
        List<SupplementalBlockStateContract.PlacementFootprint> footprints = new ArrayList<>();
        // One identity-keyed cache is passed to every verifyOwnerShape call in this traversal and
        // lives only for this call.
        IdentityHashMap shapeCache = new IdentityHashMap<>();
        int minChunkX = Math.floorDiv(slice.minimum().getX(), 16);
        int maxChunkX = Math.floorDiv(slice.maximum().getX(), 16);
        int minChunkZ = Math.floorDiv(slice.minimum().getZ(), 16);
        int maxChunkZ = Math.floorDiv(slice.maximum().getZ(), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                work.visit();
                Optional<TerracedFunctionalBlockPlan.CompiledChunk> loaded = plan.chunkAt(chunkX, chunkZ);
                if (loaded.isEmpty()) {
                    continue;
                }
                for (TerracedFunctionalBlockPlan.BlockAction action : loaded.get().writes()) {
                    work.visit();
                    ExactTerracedFunctionalGeometryClosure.CellPosition position = action.source().position();
                    BlockPos pos = new BlockPos(position.x(), position.y(), position.z());
                    if (!strictlyInside(pos, slice.minimum(), slice.maximum())) {
                        continue;
                    }
                    // Any non-CLEAR disposition is treated as footprint-bearing here, and halo
                    // writes still add footprints for the final overlap check.
                    SupplementalBlockStateContract.PlacementFootprint footprint = null;
                    if (action.source().disposition()
                            != ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                        work.footprint(action.variant().map(variant -> 1L + variant.reservedOccupiedCells()
                                        .size() + variant.clearanceVolume().cellCount()
                                        + variant.supportFootprint().cellCount())
                                .orElse(3L));
                        footprint = action.footprint().orElseThrow();
                        footprints.add(footprint);
                    }
                    // Only core cells, bounds inclusive, get per-cell checks; halo cells only
                    // contribute footprints.
                    if (!inside(pos, minimum, maximum)) {
                        continue;
                    }
                    // Checks the already placed state against the compiled state directly, without
                    // the neighbour-shape pass resolve uses.
                    SupplementalBlockStateContract.verifyOwnerShape(
                            slice, pos, action.state(), shapeCache);
                    // Same branch order as resolve, but here the footprint comes from the action
                    // itself rather than a lookup by anchor.
                    if (action.source().disposition()
                            == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR) {
                        verifyClear(slice, pos, action);
                    } else if (expectedSpanBearing != null
                            && expectedSpanBearing.supportFor(action).isPresent()) {
                        SupplementalBlockStateContract.verifyTerracedFootprint(
                                slice, action, expectedSpanBearing);
                    } else if (action.surfaceWaterCap()) {
                        verifySurfaceWaterCap(action, Objects.requireNonNull(footprint));
                    } else if (action.padSupportRoof() || action.footprintWaterRoofBase()) {
                        verifyPadSupportRoof(slice, action, Objects.requireNonNull(footprint));
                    } else if (action.naturalRetainingCrossBase()) {
                        verifyNaturalRetainingCrossBase(
                                plan, slice, action, Objects.requireNonNull(footprint));
                    } else if (action.finiteLayerBase()) {
                        verifyFiniteLayerBase(action, Objects.requireNonNull(footprint));
                    } else {
                        SupplementalBlockStateContract.verifyFootprint(
                                slice, Objects.requireNonNull(footprint));
                    }
                }
            }
        }
        // Overlap conflicts are found only after every core cell has passed its own check.
        verifyOverlapSets(footprints);
    }

    /**
     * After the registry compatibility check, each set cell, reservation and AIR cell may belong
     * to only one footprint. Support cells may be shared only with the same support type: two
     * footprints both needing FULL at (3,4,5) pass, while FULL against another type fails.
     */
    private static void verifyOverlapSets(
            List<SupplementalBlockStateContract.PlacementFootprint> footprints) {
        RegistryResolvedSupplementalClosure.requireCompatibleFootprintOverlaps(footprints);
        Set<BlockPos> occupied = new HashSet<>();
        Set<BlockPos> reservations = new HashSet<>();
        Set<BlockPos> clear = new HashSet<>();
        Map<BlockPos, SupportType> support = new HashMap<>();
        for (SupplementalBlockStateContract.PlacementFootprint footprint : footprints) {
            for (BlockPos position : footprint.setCells()) {
                require(occupied.add(position), "SET cell belongs to multiple footprints");
            }
            for (BlockPos position : footprint.reservationCells()) {
                require(reservations.add(position), "Reservation belongs to multiple footprints");
            }
            for (BlockPos position : footprint.airCells()) {
                require(clear.add(position), "AIR cell belongs to multiple footprints");
            }
            for (SupplementalBlockStateContract.SupportRequirement requirement : footprint.supportCells()) {
                SupportType previous = support.putIfAbsent(requirement.position(), requirement.supportType());
                require(previous == null || previous == requirement.supportType(),
                        "Footprints disagree on the real support type");
            }
        }
    }

    /**
     * Accepts only a one-cell footprint: set and reservation are just the anchor, there are no AIR
     * cells, and the only support is FULL directly below. For example, anchor (10,64,3) needs FULL
     * support at (10,63,3).
     */
    private static void verifyFiniteLayerBase(
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(action, "finite-layer action");
        Objects.requireNonNull(footprint, "finite-layer footprint");
        BlockPos position = footprint.anchor();
        require(action.finiteLayerBase()
                        && footprint.setCells().equals(Set.of(position))
                        && footprint.reservationCells().equals(Set.of(position))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        position.below(), SupportType.FULL))),
                "Finite-layer exception is not the exact one-cell direct support");
    }

    /**
     * The plan must bind a retaining span to this action. The action must list the span's owner
     * link and root hash, and its one-cell footprint anchor must equal the span's base cell.
     */
    private static void verifyNaturalRetainingCrossBase(
            TerracedFunctionalBlockPlan plan,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = plan
                .naturalRetainingSpanFor(action).orElseThrow(() -> new IllegalArgumentException(
                        "Natural retaining cross base has no bound span"));
        BlockPos position = footprint.anchor();
        require(action.naturalRetainingCrossBase()
                        && action.source().ownerIds().contains(span.ownerLinkId())
                        && action.source().sourceEvidenceRootsSha256().contains(span.rootSha256())
                        && position.equals(new BlockPos(span.base().x(), span.base().y(), span.base().z()))
                        && footprint.setCells().equals(Set.of(position))
                        && footprint.reservationCells().equals(Set.of(position))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        position.below(), SupportType.FULL))),
                "Natural retaining span does not match the exact base footprint");
        // The retained underlay must be the cell directly below the base, which is the same cell
        // the FULL support requirement names.
        ExactTerracedLocalRoadNetworkSolver.SidewalkCell underlay = span.retainedUnderlay();
        BlockPos underlayPosition = new BlockPos(underlay.x(), underlay.y(), underlay.z());
        require(underlayPosition.equals(position.below()),
                "Natural retaining span underlay differs from base");
        BlockState state = slice.getBlockState(underlayPosition);
        // NONE needs dry air below. WATER needs a water fluid state, whatever block holds it.
        // Every other kind fails.
        boolean retained = switch (span.retainedFluidKind()) {
            case NONE -> state.isAir() && state.getFluidState().isEmpty();
            case WATER -> state.getFluidState().getType().isSame(Fluids.WATER);
            default -> false;
        };
        // A lost underlay throws IllegalStateException, a different exception type from the
        // IllegalArgumentException that require throws.
        if (!retained || state.hasBlockEntity()) {
            throw new IllegalStateException("Natural retaining span lost its exact retained "
                    + span.retainedFluidKind() + " underlay at " + underlayPosition);
        }
        // Every anchor the span lists is checked in the slice, not only the base cell.
        for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell anchor : span.anchors()) {
            SupplementalBlockStateContract.verifyRetainedFullAnchor(
                    slice, new BlockPos(anchor.x(), anchor.y(), anchor.z()));
        }
    }

    /**
     * Same one-cell, FULL-below footprint as the finite-layer case. It also needs a PLACE
     * disposition and a collision height of exactly 1.0.
     */
    private static void verifySurfaceWaterCap(
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(action, "surface-water cap action");
        Objects.requireNonNull(footprint, "surface-water cap footprint");
        BlockPos position = footprint.anchor();
        require(action.surfaceWaterCap()
                        && action.source().disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                        && footprint.setCells().equals(Set.of(position))
                        && footprint.reservationCells().equals(Set.of(position))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        position.below(), SupportType.FULL)))
                        && action.state().collisionHeight() == 1.0D,
                "Surface-water cap exception is not the exact one-cell direct support");
    }

    /**
     * Same one-cell footprint and 1.0 collision-height rules as the surface-water cap. In
     * addition, the cell below must still hold water.
     */
    private static void verifyPadSupportRoof(
            SupplementalBlockStateContract.BoundedNoLoadSlice slice,
            TerracedFunctionalBlockPlan.BlockAction action,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        Objects.requireNonNull(slice, "pad-support roof slice");
        Objects.requireNonNull(action, "pad-support roof action");
        Objects.requireNonNull(footprint, "pad-support roof footprint");
        BlockPos position = footprint.anchor();
        BlockPos underlay = position.below();
        require((action.padSupportRoof() || action.footprintWaterRoofBase())
                        && action.source().disposition()
                                == ExactTerracedFunctionalGeometryClosure.CellDisposition.PLACE
                        && footprint.setCells().equals(Set.of(position))
                        && footprint.reservationCells().equals(Set.of(position))
                        && footprint.airCells().isEmpty()
                        && footprint.supportCells().equals(Set.of(
                                new SupplementalBlockStateContract.SupportRequirement(
                                        underlay, SupportType.FULL)))
                        && action.state().collisionHeight() == 1.0D,
                "Pad-support roof exception is not the exact one-cell direct support");
        // isSame matches the water fluid type itself, so an underlay holding any other fluid type
        // fails, as does one with no fluid.
        if (!slice.getBlockState(underlay).getFluidState().getType().isSame(Fluids.WATER)) {
            throw new IllegalStateException("Pad-support roof lost its retained WATER FluidState at " + underlay);
        }
    }

    /**
     * Exclusive bounds on every axis: a position equal to a slice face coordinate is outside.
     */
    private static boolean strictlyInside(BlockPos pos, BlockPos minimum, BlockPos maximum) {
        return pos.getX() > minimum.getX() && pos.getX() < maximum.getX()
                && pos.getY() > minimum.getY() && pos.getY() < maximum.getY()
                && pos.getZ() > minimum.getZ() && pos.getZ() < maximum.getZ();
    }

    /**
     * Inclusive bounds on every axis, used for the core box.
     */
    private static boolean inside(BlockPos pos, BlockPos minimum, BlockPos maximum) {
        return pos.getX() >= minimum.getX() && pos.getX() <= maximum.getX()
                && pos.getY() >= minimum.getY() && pos.getY() <= maximum.getY()
                && pos.getZ() >= minimum.getZ() && pos.getZ() <= maximum.getZ();
    }

    /**
     * Every rule failure here surfaces as IllegalArgumentException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Fresh per call, so budgets never carry over between resolve or verifyOwnerHalo calls.
     */
    private static final class Work {
        private long actions;
        private long footprintCells;

        private void visit() {
            // Pre-increment means the visit that takes the count past MAX_ACTION_VISITS throws.
            require(++actions <= MAX_ACTION_VISITS, "Core action traversal budget");
        }

        private void footprint(long cells) {
            // Comparing against the remaining budget, rather than adding first, keeps the check
            // from overflowing a long. Negative charges are rejected.
            require(cells >= 0L && cells <= MAX_FOOTPRINT_CELL_OCCURRENCES - footprintCells,
                    "Core footprint-cell work budget");
            footprintCells += cells;
        }
    }

    /** Verified core states; never runtime eligible and never authorizes materialization by itself. */
    public static final class Result {
        private final String blockPlanRoot;
        private final SupplementalBlockStateContract.BoundedNoLoadSlice slice;
        private final BlockPos minimum;
        private final BlockPos maximum;
        private final Map<BlockPos, SupplementalBlockStateContract.ResolvedState> core;
        private final Set<String> requiredSpans;
        /**
         * Neighbour-shape resolution pass count from the resolver, kept as reported.
         */
        private final int passes;

        private Result(
                String blockPlanRoot,
                SupplementalBlockStateContract.BoundedNoLoadSlice slice,
                BlockPos minimum,
                BlockPos maximum,
                Map<BlockPos, SupplementalBlockStateContract.ResolvedState> core,
                int passes,
                Set<String> requiredSpans) {
            this.blockPlanRoot = blockPlanRoot;
            this.slice = slice;
            this.minimum = minimum;
            this.maximum = maximum;
            // Map.copyOf and Set.copyOf give unmodifiable copies. The copied map does not keep the
            // TreeMap's x, y, z iteration order.
            this.core = Map.copyOf(core);
            this.passes = passes;
            this.requiredSpans = Set.copyOf(requiredSpans);
        }

        public String blockPlanRootSha256() {
            return blockPlanRoot;
        }

        public SupplementalBlockStateContract.BoundedNoLoadSlice finalSlice() {
            return slice;
        }

        public BlockPos coreMinimum() {
            return minimum;
        }

        public BlockPos coreMaximum() {
            return maximum;
        }

        public Map<BlockPos, SupplementalBlockStateContract.ResolvedState> coreStates() {
            return core;
        }

        public int passes() {
            return passes;
        }

        public Set<String> requiredSpanRootsSha256() {
            return requiredSpans;
        }

        /**
         * True exactly when at least one core action was verified through span support.
         */
        public boolean requiresActualSpanEndState() {
            return !requiredSpans.isEmpty();
        }

        /**
         * Constant: every Result reports that adjacent cores must agree.
         */
        public boolean requiresAdjacentCoreAgreement() {
            return true;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }
}
