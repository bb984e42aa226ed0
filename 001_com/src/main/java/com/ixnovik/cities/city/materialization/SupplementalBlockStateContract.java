/*
 * Parses block-state strings against the live Minecraft block registry, checks each one against a
 * placement role, and then checks placements against a fixed snapshot of block states instead of a
 * real world. resolve turns a canonical string into a ResolvedState. applyStructureTransform and
 * transformRelative mirror and rotate states and positions about the origin. BoundedNoLoadSlice
 * stores every cell of a cuboid and exposes it through a proxy LevelAccessor, so Minecraft's own
 * shape, survival and support rules run against that map only. The neighbour-shape, placement and
 * footprint checks all read through that view. Any read outside the cuboid throws, so callers must
 * build a slice that includes the six face neighbours of every checked position and every
 * footprint cell.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.compat.DecorStandIns;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registry-canonical block-state, bounded-slice and semantic footprint gates
 * for supplemental city engineering. It materializes neither blocks nor
 * entities.
 */
public final class SupplementalBlockStateContract {
    /**
     * Caps a slice's cuboid volume and the number of neighbour-shape anchors passed to
     * resolveNeighbourShapes; 262,144 is 64 × 64 × 64.
     */
    public static final int MAX_BOUNDED_SLICE_CELLS = 262_144;
    /**
     * Caps each position set and the support-requirement set of one PlacementFootprint.
     */
    public static final int MAX_PLACEMENT_FOOTPRINT_CELLS = 4_096;
    /**
     * Upper bound on fixed-point passes in resolveNeighbourShapes; reaching it without convergence
     * throws instead of returning a partly settled preview.
     */
    public static final int MAX_NEIGHBOUR_SHAPE_PASSES = 8;

    /**
     * Static-only holder; no instances.
     */
    private SupplementalBlockStateContract() {
    }

    /** Resolves and classifies a real dry, unpowered, randomless block state. */
    public static ResolvedState resolve(String serializedState, Role role) {
        Objects.requireNonNull(serializedState, "serialized block state");
        Objects.requireNonNull(role, "placement role");
        // Rejects blank input and input with leading or trailing whitespace, because the
        // round-trip check below compares strings exactly; " minecraft:stone" is refused here
        // rather than later.
        if (serializedState.isBlank() || !serializedState.equals(serializedState.trim()))
            throw new IllegalArgumentException(
                    "Block state must be a nonblank canonical string");
        BlockState state;
        // The false argument disallows NBT, so only block id and property values are accepted; a
        // syntax or unknown-id failure becomes IllegalArgumentException with the parser exception
        // as its cause.
        try {
            state = BlockStateParser.parseForBlock(
                    BuiltInRegistries.BLOCK.asLookup(), serializedState,
                    false).blockState();
        } catch (CommandSyntaxException cause) {
            throw new IllegalArgumentException(
                    "Supplemental block state is absent from the active Minecraft registry: "
                            + serializedState,
                    cause);
        }
        // Round-trips the parsed state and accepts the input only if it equals the full
        // serialization or DecorStandIns.legacySpelling of it; "minecraft:oak_slab" alone fails
        // because serialization lists every property, e.g. type and waterlogged.
        String serialized = BlockStateParser.serialize(state);
        if (!serializedState.equals(serialized)
                && !serializedState.equals(DecorStandIns.legacySpelling(serialized)))
            throw new IllegalArgumentException(
                    "Supplemental block state must name every real property canonically: "
                            + serialized);
        // Identifier comes from DecorStandIns.tableKey; a null result throws NullPointerException
        // rather than producing a ResolvedState without an id.
        ResourceLocation blockId = Objects.requireNonNull(
                DecorStandIns.tableKey(state.getBlock()),
                "registered block identifier");
        // Air clearance returns before the passive and collision checks with collision height 0.0;
        // every other role must be non-air.
        if (role == Role.AIR_CLEARANCE) {
            if (!state.isAir())
                throw new IllegalArgumentException(
                        "AIR_CLEARANCE must resolve to an air block");
            return createResolvedState(serializedState, blockId, role, state, 0.0d);
        }
        if (state.isAir())
            throw new IllegalArgumentException(
                    "A solid/decorative role cannot resolve to air");
        // Every non-air role, DECORATION included, must pass the falling, block-entity, fluid,
        // light, signal and random-tick gates.
        requirePassiveDryState(state, serializedState);
        // Shape is measured in an empty getter at ORIGIN, so it depends on the state alone;
        // collisionHeight is the highest box top, e.g. 0.5 for a bottom slab, 1.5 for a fence
        // post, 0.0 for an empty shape.
        VoxelShape collision = state.getCollisionShape(
                EmptyBlockGetter.INSTANCE, ORIGIN);
        double collisionHeight = collision.toAabbs().stream()
                .mapToDouble(aabb -> aabb.maxY).max().orElse(0.0d);
        switch (role) {
            // Foundations and roads need a full-cube collision shape and a FULL sturdy top, the
            // same support type verifyPlaced later requires in place.
            case FOUNDATION, ROAD_SURFACE -> {
                if (!state.isCollisionShapeFullBlock(
                        EmptyBlockGetter.INSTANCE, ORIGIN)
                        || !state.isFaceSturdy(EmptyBlockGetter.INSTANCE,
                        ORIGIN, Direction.UP, SupportType.FULL))
                    throw new IllegalArgumentException(
                            role + " requires a full, top-supporting Minecraft collision block");
            }
            // Checked here with an empty getter; verifyPlaced repeats this check against the
            // slice's real neighbours.
            case LOWER_SLAB_SURFACE -> requireLowerSlabSurface(
                    state, EmptyBlockGetter.INSTANCE, ORIGIN);
            // CENTER support is weaker than FULL, so walk surfaces accept tops that only support
            // at the centre, but they still need some collision.
            case WALK_SURFACE -> {
                if (collision.isEmpty()
                        || !state.isFaceSturdy(EmptyBlockGetter.INSTANCE,
                        ORIGIN, Direction.UP, SupportType.CENTER))
                    throw new IllegalArgumentException(
                            "WALK_SURFACE requires a real top-supporting collision surface");
            }
            // Needs a real StairBlock in the bottom half and not waterlogged; a top-half stair or
            // a waterlogged bottom stair is rejected.
            case BOTTOM_STAIR -> {
                if (!(state.getBlock() instanceof StairBlock)
                        || !state.hasProperty(BlockStateProperties.HALF)
                        || state.getValue(BlockStateProperties.HALF)
                        != Half.BOTTOM
                        || (state.hasProperty(BlockStateProperties.WATERLOGGED)
                        && state.getValue(
                        BlockStateProperties.WATERLOGGED)))
                    throw new IllegalArgumentException(
                            "BOTTOM_STAIR requires an actual dry bottom-half Minecraft stair");
            }
            // Uses the maxY computed above: a full cube (1.0) and a fence (1.5) pass, a bottom
            // slab (0.5) or a carpet fails.
            case GUARD -> {
                if (collision.isEmpty() || collisionHeight < 1.0d)
                    throw new IllegalArgumentException(
                            "GUARD requires an actual collision shape at least one block high");
            }
            // Decoration has no role check beyond the passive dry gates already applied.
            case DECORATION -> {
            }
            // Unreachable because AIR_CLEARANCE returned earlier; kept so the switch covers every
            // Role constant.
            case AIR_CLEARANCE -> throw new AssertionError("handled above");
        }
        return createResolvedState(serializedState, blockId, role, state,
                collisionHeight);
    }

    /**
     * Applies only DTC-to-Minecraft square mirror/rotation semantics to the
     * state. Relative positions are transformed separately by
     * {@link #transformRelative}.
     */
    public static ResolvedState applyStructureTransform(
            ResolvedState base,
            TerracedCityExecutionPlan.MinecraftMirror mirror,
            TerracedCityExecutionPlan.MinecraftRotation rotation) {
        // All three arguments must be non-null; a null mirror or rotation fails with the given
        // message.
        Objects.requireNonNull(base, "base resolved state");
        TerracedCityExecutionPlan.MinecraftMirror safeMirror =
                Objects.requireNonNull(mirror, "DTC Minecraft mirror");
        TerracedCityExecutionPlan.MinecraftRotation safeRotation =
                Objects.requireNonNull(rotation, "DTC Minecraft rotation");
        // Mirrors before rotating, the same order transformRelative uses for positions. The result
        // goes back through resolve, so it must still satisfy the base role, and its transform and
        // neighbour flags are recomputed.
        BlockState transformed = base.state()
                .mirror(minecraftMirror(safeMirror))
                .rotate(minecraftRotation(safeRotation));
        return resolve(BlockStateParser.serialize(transformed), base.role());
    }

    /**
     * Applies Minecraft's own square mirror/rotation formula to a position
     * relative to the origin.
     */
    static BlockPos transformRelative(
            BlockPos relativePosition,
            TerracedCityExecutionPlan.MinecraftMirror mirror,
            TerracedCityExecutionPlan.MinecraftRotation rotation) {
        // Null position, mirror or rotation each fail with a NullPointerException.
        Objects.requireNonNull(relativePosition, "relative position");
        TerracedCityExecutionPlan.MinecraftMirror safeMirror =
                Objects.requireNonNull(mirror, "DTC Minecraft mirror");
        TerracedCityExecutionPlan.MinecraftRotation safeRotation =
                Objects.requireNonNull(rotation, "DTC Minecraft rotation");
        // Pivot is ORIGIN, so LEFT_RIGHT negates z, FRONT_BACK negates x, then the rotation
        // applies; with no mirror, CLOCKWISE_90 maps (1,0,0) to (0,0,1).
        return StructureTemplate.transform(relativePosition,
                minecraftMirror(safeMirror), minecraftRotation(safeRotation),
                ORIGIN);
    }

    /**
     * One-to-one mapping onto Minecraft's Mirror; the switch expression covers every constant, so
     * a new constant stops compilation.
     */
    private static Mirror minecraftMirror(
            TerracedCityExecutionPlan.MinecraftMirror mirror) {
        return switch (mirror) {
            case NONE -> Mirror.NONE;
            case LEFT_RIGHT -> Mirror.LEFT_RIGHT;
            case FRONT_BACK -> Mirror.FRONT_BACK;
        };
    }

    /**
     * One-to-one mapping onto Minecraft's Rotation, exhaustive in the same way as the mirror
     * mapping.
     */
    private static Rotation minecraftRotation(
            TerracedCityExecutionPlan.MinecraftRotation rotation) {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Applies Minecraft's own state-dependent neighbor resolver through the
     * bounded reader. A result is a preview only unless the caller also
     * revalidates the complete converged slice and claims world materialization.
     */
    public static ResolvedState resolveNeighbourShape(
            BoundedNoLoadSlice slice,
            BlockPos position,
            ResolvedState input) {
        // Each public call gets its own resolution cache, so results are not shared between calls.
        return resolveNeighbourShape(slice, position, input, new IdentityHashMap<>());
    }

    /**
     * Shared worker for the single-cell preview and the fixed-point loop; the reusable map lets
     * one pass resolve each distinct shaped state once per role.
     */
    private static ResolvedState resolveNeighbourShape(
            BoundedNoLoadSlice slice,
            BlockPos position,
            ResolvedState input,
            Map<BlockState, Map<Role, ResolvedState>> reusable) {
        Objects.requireNonNull(slice, "bounded no-load slice");
        BlockPos safePosition = immutable(
                Objects.requireNonNull(position, "position"));
        Objects.requireNonNull(input, "provisional state");
        // Minecraft's neighbour update reads the six face neighbours, so the centre and all six
        // must lie in the slice before the call.
        slice.requireNeighbourHalo(safePosition);
        // The input must be exactly what the slice holds at the centre; otherwise the shaping
        // would describe a block that is not in the slice.
        if (!slice.getBlockState(safePosition).equals(input.state()))
            throw new IllegalArgumentException(
                    "Neighbor-shape input differs from its exact slice center");
        // Runs each direction's shape update against the bounded view, e.g. turning on a fence's
        // east connection when the east cell is a solid block.
        BlockState shaped = Block.updateFromNeighbourShapes(input.state(),
                slice.minecraftView(), safePosition);
        // Shaping may only change properties; if the update turns the block into a different
        // block, e.g. air, this throws.
        if (shaped.getBlock() != input.state().getBlock())
            throw new IllegalStateException(
                    "Neighbor resolution replaced the bound block type");
        // Block states are interned, so identity keys work; the nested map resolves a shaped state
        // once per role and reuses that ResolvedState afterwards.
        return reusable.computeIfAbsent(shaped,
                        ignored -> new EnumMap<>(Role.class))
                .computeIfAbsent(input.role(),
                        role -> resolve(BlockStateParser.serialize(shaped), role));
    }

    /**
     * Iterates every supplemental cell to a fixed point and only then returns a
     * preview. The returned slice remains remembered-only.
     */
    public static NeighbourShapeResult resolveNeighbourShapes(
            BoundedNoLoadSlice provisional,
            Map<BlockPos, ResolvedState> supplementalStates) {
        Objects.requireNonNull(provisional, "provisional bounded slice");
        Objects.requireNonNull(supplementalStates, "supplemental neighbor anchors");
        // Cheap size check before iteration; the counter below bounds the traversal itself.
        if (supplementalStates.size() > MAX_BOUNDED_SLICE_CELLS)
            throw new IllegalArgumentException("Neighbor anchor budget exceeded");
        // Sorted by X, then Y, then Z so each pass visits anchors in a fixed order whatever the
        // caller's map order.
        TreeMap<BlockPos, ResolvedState> current = new TreeMap<>(
                BLOCK_POSITION_ORDER);
        int scanned = 0;
        for (Map.Entry<BlockPos, ResolvedState> entry :
                supplementalStates.entrySet()) {
            // Counts entries actually iterated, so the loop stops at the budget even if iteration
            // yields more entries than size() reported.
            if (++scanned > MAX_BOUNDED_SLICE_CELLS)
                throw new IllegalArgumentException(
                        "Neighbor anchor traversal budget exceeded");
            // Keys are copied, so two caller keys that compare equal after copying, such as reused
            // mutable positions, are caught as duplicates by putIfAbsent.
            BlockPos safePosition = immutable(Objects.requireNonNull(
                    entry.getKey()));
            ResolvedState safeState = Objects.requireNonNull(entry.getValue());
            // Every anchor needs its full face halo up front, so a missing neighbour fails before
            // any shaping pass.
            provisional.requireNeighbourHalo(safePosition);
            // An anchor must match the slice at its position and appear only once; either failure
            // throws with the same message.
            if (!provisional.getBlockState(safePosition).equals(safeState.state())
                    || current.putIfAbsent(safePosition, safeState) != null)
                throw new IllegalArgumentException(
                        "Duplicate or mismatched neighbor anchor");
        }
        BoundedNoLoadSlice slice = provisional;
        // One cache for all passes; an identical shaped state and role resolves only once.
        IdentityHashMap<BlockState, Map<Role, ResolvedState>> cache =
                new IdentityHashMap<>();
        // Each pass reshapes every anchor against the same slice and writes changes only
        // afterwards, so anchors in one pass never see each other's new states.
        for (int pass = 1; pass <= MAX_NEIGHBOUR_SHAPE_PASSES; pass++) {
            TreeMap<BlockPos, ResolvedState> next = new TreeMap<>(
                    BLOCK_POSITION_ORDER);
            LinkedHashMap<BlockPos, BlockState> changed = new LinkedHashMap<>();
            for (Map.Entry<BlockPos, ResolvedState> entry : current.entrySet()) {
                ResolvedState resolved = resolveNeighbourShape(slice,
                        entry.getKey(), entry.getValue(), cache);
                next.put(entry.getKey(), resolved);
                // Records only anchors whose state actually changed; role and flags come from the
                // cached resolution.
                if (!resolved.state().equals(entry.getValue().state()))
                    changed.put(entry.getKey(), resolved.state());
            }
            // A pass with no changes is the fixed point; every settled anchor is then fully
            // checked with verifyPlaced, and the pass count is returned, e.g. 1 when the input was
            // already settled.
            if (changed.isEmpty()) {
                for (Map.Entry<BlockPos, ResolvedState> entry : next.entrySet())
                    verifyPlaced(slice, entry.getKey(), entry.getValue());
                return new NeighbourShapeResult(slice, next, pass);
            }
            // Overlays the changed states on a copy of all current cells; the new slice's
            // constructor re-checks completeness and registration.
            LinkedHashMap<BlockPos, BlockState> states =
                    new LinkedHashMap<>(slice.cells);
            states.putAll(changed);
            slice = new BoundedNoLoadSlice(slice.minimum(), slice.maximum(),
                    states);
            current = next;
        }
        // After MAX_NEIGHBOUR_SHAPE_PASSES passes with changes, e.g. states that keep flipping
        // back and forth, this fails instead of returning.
        throw new IllegalStateException(
                "Supplemental neighbor shapes did not converge within their fixed budget");
    }

    /** Sole valid preview wrapper; this type can never authorize materialization. */
    public static final class NeighbourShapeResult {
        /**
         * Slice holding the converged states of every anchor.
         */
        private final BoundedNoLoadSlice slice;
        /**
         * Final resolved state per anchor, stored as an unmodifiable copy without the sorted
         * order.
         */
        private final Map<BlockPos, ResolvedState> states;
        /**
         * Number of the pass in which no anchor changed; from 1 to MAX_NEIGHBOUR_SHAPE_PASSES.
         */
        private final int passes;

        private NeighbourShapeResult(
                BoundedNoLoadSlice slice, Map<BlockPos, ResolvedState> states,
                int passes) {
            this.slice = slice;
            this.states = Map.copyOf(states);
            this.passes = passes;
        }

        public BoundedNoLoadSlice slice() {
            return slice;
        }

        public Map<BlockPos, ResolvedState> states() {
            return states;
        }

        public int passes() {
            return passes;
        }

        /**
         * Constant false: a result only describes states and never permits writing them to a
         * world.
         */
        public boolean authorizesMaterialization() {
            return false;
        }
    }

    public static void verifyOwnerShape(
            BoundedNoLoadSlice slice, BlockPos position, ResolvedState owner) {
        // Convenience form with a fresh cache for a single check.
        verifyOwnerShape(slice, position, owner, new IdentityHashMap<>());
    }

    static void verifyOwnerShape(
            BoundedNoLoadSlice slice,
            BlockPos position,
            ResolvedState owner,
            Map<BlockState, Map<Role, ResolvedState>> reusable) {
        Objects.requireNonNull(slice);
        Objects.requireNonNull(position);
        Objects.requireNonNull(owner);
        // Centre and six face neighbours must be in the slice for the shape update below.
        slice.requireNeighbourHalo(position);
        // Reshapes the owner's state from its slice neighbours to see whether the slice holds the
        // settled form.
        BlockState shaped = Block.updateFromNeighbourShapes(owner.state(),
                slice.minecraftView(), position);
        // The block must stay the same and the shaped state must be the instance stored in the
        // slice; since states are interned, this is an exact state match.
        if (shaped.getBlock() != owner.state().getBlock()
                || shaped != slice.getBlockState(position))
            throw new IllegalStateException(
                    "Owner state disagrees with its bound Minecraft neighbor shape at "
                            + position);
        // If shaping left the owner unchanged it is reused; otherwise the shaped state is resolved
        // under the owner's role, through the cache, before the placement check.
        ResolvedState expected = shaped == owner.state() ? owner
                : reusable.computeIfAbsent(shaped,
                        ignored -> new EnumMap<>(Role.class))
                .computeIfAbsent(owner.role(), role -> resolve(
                        BlockStateParser.serialize(shaped), role));
        verifyPlaced(slice, position, expected);
    }

    /**
     * Verifies that the slice holds the expected state at the position and
     * that Minecraft's survival, shape and support rules accept it there.
     */
    public static void verifyPlaced(
            BoundedNoLoadSlice slice, BlockPos position, ResolvedState expected) {
        Objects.requireNonNull(slice, "bounded no-load slice");
        BlockPos safePosition = immutable(Objects.requireNonNull(position,
                "position"));
        Objects.requireNonNull(expected, "expected state");
        // Requires the face halo so the shape, survival and support queries below stay inside the
        // slice.
        slice.requireNeighbourHalo(safePosition);
        LevelAccessor level = slice.minecraftView();
        BlockState actual = slice.getBlockState(safePosition);
        // For fence, iron-bars and wall states the expected value is first reshaped against the
        // slice, so an expected state recorded with stale connections still matches a correctly
        // connected cell.
        BlockState expectedState = expected.neighbourShapeDerived()
                ? Block.updateFromNeighbourShapes(expected.state(), level,
                safePosition)
                : expected.state();
        // Exact property-for-property equality; the message includes the canonical serialization
        // of what was expected.
        if (!actual.equals(expectedState))
            throw new IllegalStateException(
                    "Persisted block state differs from the registry-resolved execution cell at "
                            + safePosition + "; expected "
                            + BlockStateParser.serialize(expectedState));
        // Survival is judged through the bounded view; a rule that reads outside the slice or
        // calls an unsupported method throws IllegalStateException instead of returning false.
        if (!actual.canSurvive(level, safePosition))
            throw new IllegalStateException(
                    "Minecraft survival rules reject the execution cell at "
                            + safePosition);
        // The stored state must already be a neighbour-shape fixed point; e.g. a fence lacking a
        // connection to a solid neighbour fails here.
        BlockState settled = Block.updateFromNeighbourShapes(actual, level,
                safePosition);
        if (!settled.equals(actual))
            throw new IllegalStateException(
                    "Persisted connection/shape properties disagree with Minecraft neighbours at "
                            + safePosition + "; expected "
                            + BlockStateParser.serialize(settled));
        // Repeats the role's support check with real neighbours: WALK_SURFACE needs CENTER,
        // FOUNDATION and ROAD_SURFACE need FULL.
        if (expected.role() == Role.FOUNDATION
                || expected.role() == Role.ROAD_SURFACE
                || expected.role() == Role.WALK_SURFACE) {
            SupportType required = expected.role() == Role.WALK_SURFACE
                    ? SupportType.CENTER
                    : SupportType.FULL;
            if (!actual.isFaceSturdy(level, safePosition, Direction.UP,
                    required))
                throw new IllegalStateException(
                        "Minecraft support rules reject the execution surface at "
                                + safePosition);
        }
        // Re-runs the passive and slab-geometry checks with the slice's real position; their
        // IllegalArgumentException is rethrown as IllegalStateException so every failure in this
        // method has one type.
        if (expected.role() == Role.LOWER_SLAB_SURFACE) {
            try {
                requirePassiveDryState(actual,
                        BlockStateParser.serialize(actual));
                requireLowerSlabSurface(actual, level, safePosition);
            } catch (IllegalArgumentException rejection) {
                throw new IllegalStateException(
                        "Minecraft lower-slab geometry rejects the execution surface at "
                                + safePosition, rejection);
            }
            // The cell below is inside the slice because the halo covers DOWN; it must be a dry,
            // non-block-entity block with a FULL sturdy top.
            BlockPos supportPosition = safePosition.below();
            BlockState support = slice.getBlockState(supportPosition);
            if (support.isAir() || !support.getFluidState().isEmpty()
                    || support.hasBlockEntity()
                    || !support.isFaceSturdy(level, supportPosition,
                    Direction.UP, SupportType.FULL))
                throw new IllegalStateException(
                        "Lower slab requires a real dry full bearing face directly below at "
                                + supportPosition);
        }
    }

    public static void verifyFootprint(
            BoundedNoLoadSlice slice, PlacementFootprint footprint) {
        // Null bearing means every support requirement, including the one directly below the
        // anchor, is checked against the slice.
        verifyFootprint(slice, footprint, null);
    }

    /**
     * Terraced bridges may contractually supply their own elevated bearing.
     * This overload derives that bearing only from the immutable state-bound
     * runtime action, then still applies the ordinary exclusivity and
     * survival checks to the exact bound slice.
     */
    public static void verifyTerracedFootprint(
            BoundedNoLoadSlice slice,
            TerracedFunctionalBlockPlan.BlockAction action,
            TerracedBridgeSupport.ExpectedBearing expectedBearing) {
        // Looks up the bearing for this exact action; an action the bearing does not recognize is
        // rejected before any slice read.
        Objects.requireNonNull(expectedBearing, "concrete expected bridge bearing");
        Objects.requireNonNull(action, "exact bound bridge action");
        TerracedBridgeSupport.CellSupport support = expectedBearing
                .supportFor(action)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Action is not an exact certified lowest bridge cell"));
        PlacementFootprint footprint = action.footprint()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Certified bridge cell has no placement footprint"));
        // The footprint must list FULL support directly below the anchor, because that exact
        // requirement is the one the bearing replaces in the check below.
        SupportRequirement required = new SupportRequirement(
                footprint.anchor().below(), SupportType.FULL);
        if (!footprint.supportCells().contains(required))
            throw new IllegalArgumentException(
                    "Certified bridge footprint lacks its exact direct FULL requirement");
        // Checks the anchor's own state and placement rules before the footprint, so a wrong
        // anchor fails first.
        verifyPlaced(slice, footprint.anchor(), action.state());
        verifyFootprint(slice, footprint, support);
    }

    /**
     * A non-null bearing only skips the FULL requirement directly below the anchor; every other
     * check runs unchanged.
     */
    private static void verifyFootprint(
            BoundedNoLoadSlice slice,
            PlacementFootprint footprint,
            TerracedBridgeSupport.CellSupport expectedBearing) {
        Objects.requireNonNull(slice, "bounded no-load slice");
        Objects.requireNonNull(footprint, "placement footprint");
        LevelAccessor level = slice.minecraftView();
        // Every SET cell must already hold a non-air, dry block without a block entity; reads
        // outside the slice throw.
        for (BlockPos position : footprint.setCells()) {
            BlockState state = slice.getBlockState(position);
            if (state.isAir() || !state.getFluidState().isEmpty()
                    || state.hasBlockEntity())
                throw new IllegalStateException(
                        "SET supplemental cell is not a dry passive block at "
                                + position);
        }
        // Support positions are collected so reservation cells that double as supports are not
        // required to be air.
        LinkedHashSet<BlockPos> supportPositions = new LinkedHashSet<>();
        for (SupportRequirement requirement : footprint.supportCells())
            supportPositions.add(requirement.position());
        // Reservation cells outside the SET and support cells must be dry air, e.g. the space
        // above a tall model.
        for (BlockPos position : footprint.reservationCells()) {
            if (footprint.setCells().contains(position)
                    || supportPositions.contains(position))
                continue;
            BlockState state = slice.getBlockState(position);
            if (!state.isAir() || !state.getFluidState().isEmpty())
                throw new IllegalStateException(
                        "Supplemental model/collision reservation is blocked or wet at "
                                + position);
        }
        // AIR cells must be dry air; the footprint constructor keeps them disjoint from
        // reservations and supports.
        for (BlockPos position : footprint.airCells()) {
            BlockState state = slice.getBlockState(position);
            if (!state.isAir() || !state.getFluidState().isEmpty())
                throw new IllegalStateException(
                        "Supplemental AIR cell is blocked or wet at " + position);
        }
        // Each support needs a dry, non-block-entity block whose top face is sturdy for its own
        // support type.
        for (SupportRequirement requirement : footprint.supportCells()) {
            BlockPos position = requirement.position();
            // With a bridge bearing, only a FULL requirement exactly one below the anchor is
            // skipped; other FULL or CENTER requirements still apply.
            if (expectedBearing != null
                    && requirement.supportType() == SupportType.FULL
                    && position.equals(footprint.anchor().below()))
                continue;
            BlockState state = slice.getBlockState(position);
            if (state.isAir() || !state.getFluidState().isEmpty()
                    || state.hasBlockEntity()
                    || !state.isFaceSturdy(level, position, Direction.UP,
                    requirement.supportType()))
                throw new IllegalStateException(
                        "Supplemental support footprint has no real dry top support at "
                                + position);
        }
    }

    /**
     * Span anchors must be real anchors. Accept only an ordinary full bearing
     * cube; reject replaceables, liquids, block entities, falling blocks and
     * nonfull surfaces.
     */
    static void verifyRetainedFullAnchor(
            BoundedNoLoadSlice slice, BlockPos anchor) {
        // One combined test: non-air, dry, no block entity, not a FallingBlock, full-cube
        // collision and a FULL sturdy top; any failure throws.
        BlockState state = slice.getBlockState(anchor);
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.hasBlockEntity()
                || state.getBlock() instanceof FallingBlock
                || !state.isCollisionShapeFullBlock(slice.minecraftView(),
                anchor)
                || !state.isFaceSturdy(slice.minecraftView(), anchor,
                Direction.UP, SupportType.FULL))
            throw new IllegalStateException(
                    "Natural retaining span lost its full dry anchor at " + anchor);
    }

    /**
     * Shared origin for shape probing in resolve and the pivot for position transforms.
     */
    private static final BlockPos ORIGIN = BlockPos.ZERO;

    /**
     * Orders by X, then Y, then Z: (0,5,0) sorts before (1,0,0).
     */
    private static final Comparator<BlockPos> BLOCK_POSITION_ORDER =
            Comparator.<BlockPos>comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getY)
                    .thenComparingInt(BlockPos::getZ);

    private static ResolvedState createResolvedState(
            String serialized, ResourceLocation blockId, Role role,
            BlockState state, double collisionHeight) {
        // Fence, iron-bars and wall states take their connection properties from neighbours, so
        // verifyPlaced reshapes them before comparing.
        boolean neighbourShapeDerived = state.getBlock() instanceof FenceBlock
                || state.getBlock() instanceof IronBarsBlock
                || state.getBlock() instanceof WallBlock;
        // Tries all 3 mirrors × 4 rotations; the first combination that changes the state marks it
        // sensitive, e.g. a north-facing stair under CLOCKWISE_90, while plain stone stays false.
        boolean transformSensitive = false;
        for (net.minecraft.world.level.block.Mirror mirror :
                net.minecraft.world.level.block.Mirror.values()) {
            for (net.minecraft.world.level.block.Rotation rotation :
                    net.minecraft.world.level.block.Rotation.values()) {
                if (!state.mirror(mirror).rotate(rotation).equals(state)) {
                    transformSensitive = true;
                    break;
                }
            }
            // The inner break leaves only the rotation loop, so this exits the mirror loop as
            // well.
            if (transformSensitive)
                break;
        }
        return new ResolvedState(serialized, blockId, role, state,
                collisionHeight, transformSensitive,
                neighbourShapeDerived);
    }

    private static void requirePassiveDryState(
            BlockState state, String serialized) {
        // Gravity blocks are refused because they could fall after placement.
        if (state.getBlock() instanceof FallingBlock)
            throw new IllegalArgumentException(
                    "Supplemental engineering cannot use gravity-affected blocks: "
                            + serialized);
        // Only bare states are handled; anything needing a block entity is rejected.
        if (state.hasBlockEntity())
            throw new IllegalArgumentException(
                    "Supplemental engineering cannot synthesize block-entity semantics: "
                            + serialized);
        // Any fluid state rejects the block, waterlogged variants included.
        if (!state.getFluidState().isEmpty())
            throw new IllegalArgumentException(
                    "Supplemental engineering block must be dry: " + serialized);
        // Rejects light emitters, redstone signal sources and blocks with comparator output.
        if (state.getLightEmission() != 0 || state.isSignalSource()
                || state.hasAnalogOutputSignal())
            throw new IllegalArgumentException(
                    "Postapocalyptic supplemental block must be unpowered and unlit: "
                            + serialized);
        // Randomly ticking states are refused because the bounded view's random source throws on
        // any use.
        if (state.isRandomlyTicking())
            throw new IllegalArgumentException(
                    "Supplemental execution cannot invent random-tick state: "
                            + serialized);
    }

    private static void requireLowerSlabSurface(
            BlockState state, BlockGetter level, BlockPos position) {
        // && binds tighter than ||, so the final clause rejects only states that have WATERLOGGED
        // set to true.
        if (!(state.getBlock() instanceof SlabBlock)
                || !state.hasProperty(BlockStateProperties.SLAB_TYPE)
                || state.getValue(BlockStateProperties.SLAB_TYPE)
                != SlabType.BOTTOM
                || !state.getFluidState().isEmpty()
                || state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED))
            throw new IllegalArgumentException(
                    "LOWER_SLAB_SURFACE requires an actual dry bottom Minecraft slab");
        // Shape is taken at the given position, so resolve probes the empty origin and
        // verifyPlaced probes the real slice cell.
        List<AABB> boxes = state.getCollisionShape(level, position).toAabbs();
        if (boxes.size() != 1)
            throw new IllegalArgumentException(
                    "LOWER_SLAB_SURFACE requires one exact full-width half-height box");
        AABB shape = boxes.getFirst();
        // Exact double comparison matches a vanilla bottom slab box of 0..1 in X and Z and 0..0.5
        // in Y; a FULL bottom face is also required.
        if (shape.minX != 0.0d || shape.minY != 0.0d || shape.minZ != 0.0d
                || shape.maxX != 1.0d || shape.maxY != 0.5d
                || shape.maxZ != 1.0d
                || !state.isFaceSturdy(level, position, Direction.DOWN,
                SupportType.FULL))
            throw new IllegalArgumentException(
                    "LOWER_SLAB_SURFACE requires exact [0,1] XZ / [0,0.5] Y collision and a full lower bearing face");
    }

    private static BlockPos immutable(BlockPos position) {
        // Copies the coordinates so a mutable position passed in cannot later change a stored key.
        return new BlockPos(position.getX(), position.getY(), position.getZ());
    }

    private static Set<BlockPos> immutablePositions(
            Set<BlockPos> positions, String role) {
        Objects.requireNonNull(positions, role);
        // Budget is checked before copying, so an oversized set never gets copied.
        if (positions.size() > MAX_PLACEMENT_FOOTPRINT_CELLS)
            throw new IllegalArgumentException(
                    role + " exceeds its cell budget");
        // Nulls fail with the role as message; positions that become equal after copying merge
        // into one element.
        LinkedHashSet<BlockPos> copied = new LinkedHashSet<>();
        positions.stream()
                .map(position -> immutable(Objects.requireNonNull(position,
                        role)))
                .sorted(BLOCK_POSITION_ORDER)
                .forEach(copied::add);
        // Returns an unmodifiable copy; Set.copyOf keeps no iteration order.
        return Set.copyOf(copied);
    }

    /**
     * Selects which role check resolve applies and which support check verifyPlaced repeats.
     */
    public enum Role {
        AIR_CLEARANCE,
        FOUNDATION,
        ROAD_SURFACE,
        LOWER_SLAB_SURFACE,
        WALK_SURFACE,
        BOTTOM_STAIR,
        GUARD,
        DECORATION
    }

    /** A state plus only role-specific semantics actually implied by that state. */
    public record ResolvedState(
            String serializedState,
            ResourceLocation blockId,
            Role role,
            BlockState state,
            double collisionHeight,
            boolean transformSensitive,
            boolean neighbourShapeDerived) {
        public ResolvedState(
                String serializedState,
                ResourceLocation blockId,
                Role role,
                BlockState state,
                double collisionHeight,
                boolean transformSensitive,
                boolean neighbourShapeDerived) {
            // All reference components must be non-null.
            Objects.requireNonNull(serializedState, "serialized state");
            Objects.requireNonNull(blockId, "block id");
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(state, "block state");
            // Collision height must be finite and within 0.0..2.0; NaN, infinities and negatives
            // are rejected.
            if (!Double.isFinite(collisionHeight)
                    || collisionHeight < 0.0d || collisionHeight > 2.0d)
                throw new IllegalArgumentException(
                        "Invalid Minecraft collision height");
            this.serializedState = serializedState;
            this.blockId = blockId;
            this.role = role;
            this.state = state;
            this.collisionHeight = collisionHeight;
            this.transformSensitive = transformSensitive;
            this.neighbourShapeDerived = neighbourShapeDerived;
        }

        /**
         * Same value as transformSensitive: true when some mirror or rotation changes the state.
         */
        public boolean requiresBoundTransform() {
            return transformSensitive;
        }
    }

    /** An actual supporting face; HALF accepting a SLAB is not invented here. */
    public record SupportRequirement(
            BlockPos position, SupportType supportType) {
        /**
         * Record equality covers both components, so one position with two support types gives two
         * distinct elements, which PlacementFootprint rejects.
         */
        public SupportRequirement(
                BlockPos position, SupportType supportType) {
            this.position = immutable(Objects.requireNonNull(position,
                    "support position"));
            this.supportType = Objects.requireNonNull(supportType,
                    "Minecraft support type");
        }
    }

    /** Exact semantic footprint; SET alone never authorizes supporting cells. */
    public record PlacementFootprint(
            BlockPos anchor,
            Set<BlockPos> setCells,
            Set<BlockPos> reservationCells,
            Set<BlockPos> airCells,
            Set<SupportRequirement> supportCells) {
        public PlacementFootprint(
                BlockPos anchor,
                Set<BlockPos> setCells,
                Set<BlockPos> reservationCells,
                Set<BlockPos> airCells,
                Set<SupportRequirement> supportCells) {
            // Anchor and each position set are copied and checked against the cell budget before
            // the semantic rules below.
            BlockPos safeAnchor = immutable(Objects.requireNonNull(anchor,
                    "placement anchor"));
            Set<BlockPos> sets = immutablePositions(setCells, "SET cells");
            Set<BlockPos> reservations = immutablePositions(reservationCells,
                    "reservation cells");
            Set<BlockPos> airs = immutablePositions(airCells, "AIR cells");
            Objects.requireNonNull(supportCells, "support cells");
            if (supportCells.size() > MAX_PLACEMENT_FOOTPRINT_CELLS)
                throw new IllegalArgumentException(
                        "Support footprint exceeds its cell budget");
            // Support requirements are copied once the size check passes; null elements make
            // Set.copyOf throw.
            Set<SupportRequirement> supports = Set.copyOf(supportCells);
            // The anchor must be placed itself; e.g. anchor (0,0,0) needs (0,0,0) among the SET
            // cells.
            if (!sets.contains(safeAnchor))
                throw new IllegalArgumentException(
                        "Placement anchor must be a SET cell");
            // Every SET cell must also be reserved; a footprint reserving (0,0,0) and (0,1,0) for
            // a set cell (0,0,0) passes.
            if (!reservations.containsAll(sets))
                throw new IllegalArgumentException(
                        "Spatial reservation must contain every actual SET cell");
            // An empty support set is rejected, so every placement names at least one bearing
            // cell.
            if (supports.isEmpty())
                throw new IllegalArgumentException(
                        "Every supplemental placement requires explicit support cells");
            // Each support position may appear once; the same position with FULL and CENTER
            // throws.
            Set<BlockPos> supportPositions = new LinkedHashSet<>();
            for (SupportRequirement support : supports) {
                if (!supportPositions.add(support.position()))
                    throw new IllegalArgumentException(
                            "Support footprint repeats one position with ambiguous support types");
            }
            // Reservations and AIR must not overlap, and supports must not overlap SET or AIR;
            // supports may still lie inside the reservations.
            if (!Collections.disjoint(reservations, airs)
                    || !Collections.disjoint(sets, supportPositions)
                    || !Collections.disjoint(airs, supportPositions))
                throw new IllegalArgumentException(
                        "SET, AIR and support semantics conflict");
            this.anchor = safeAnchor;
            this.setCells = sets;
            this.reservationCells = reservations;
            this.airCells = airs;
            this.supportCells = supports;
        }
    }

    /**
     * Only an explicitly bounded provisional cuboid may be traversed; every API
     * above throws if any query touches an omitted position. This object itself
     * has no Minecraft level dependency and cannot verify collision against
     * true unknown/unloaded world space.
     */
    public static final class BoundedNoLoadSlice {
        /**
         * Inclusive lower corner of the cuboid.
         */
        private final BlockPos minimum;
        /**
         * Inclusive upper corner of the cuboid.
         */
        private final BlockPos maximum;
        /**
         * Unmodifiable map holding one state for every position in the cuboid.
         */
        private final Map<BlockPos, BlockState> cells;
        /**
         * Proxy built once in the constructor; every Minecraft rule call made by the checks goes
         * through it.
         */
        private final LevelAccessor minecraftView;

        public BoundedNoLoadSlice(
                BlockPos minimumInclusive,
                BlockPos maximumInclusive,
                Map<BlockPos, BlockState> explicitCells) {
            minimum = immutable(Objects.requireNonNull(minimumInclusive,
                    "slice minimum"));
            maximum = immutable(Objects.requireNonNull(maximumInclusive,
                    "slice maximum"));
            Objects.requireNonNull(explicitCells, "slice cells");

            // Lengths are computed in long so spans near the int range cannot wrap; maximum below
            // minimum gives a length below 1.
            long lengthX = (long) maximum.getX() - minimum.getX() + 1L;
            long lengthY = (long) maximum.getY() - minimum.getY() + 1L;
            long lengthZ = (long) maximum.getZ() - minimum.getZ() + 1L;
            long expected;
            try {
                // multiplyExact turns an overflowing volume into IllegalArgumentException instead
                // of a wrapped value.
                expected = Math.multiplyExact(
                        Math.multiplyExact(lengthX, lengthY), lengthZ);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException(
                        "Bounded slice volume overflow", overflow);
            }
            // Volume must be 1..MAX_BOUNDED_SLICE_CELLS: 64 × 64 × 64 passes, 65 × 64 × 64 fails.
            if (lengthX < 1L || lengthY < 1L || lengthZ < 1L
                    || expected < 1L
                    || expected > MAX_BOUNDED_SLICE_CELLS)
                throw new IllegalArgumentException(
                        "Invalid or oversized bounded slice");
            // Equal size plus a present entry for every cuboid position, checked below, leaves no
            // room for keys outside the cuboid.
            if (explicitCells.size() != expected)
                throw new IllegalArgumentException(
                        "Bounded no-load slice must explicitly contain every cuboid cell");
            LinkedHashMap<BlockPos, BlockState> copied =
                    new LinkedHashMap<>();
            // Loop counters are long so incrementing past Integer.MAX_VALUE cannot wrap when the
            // maximum sits at the int limit.
            for (long x = minimum.getX(); x <= maximum.getX(); x++) {
                for (long y = minimum.getY(); y <= maximum.getY(); y++) {
                    for (long z = minimum.getZ(); z <= maximum.getZ(); z++) {
                        BlockPos position = new BlockPos((int) x, (int) y,
                                (int) z);
                        BlockState state = Objects.requireNonNull(
                                explicitCells.get(position),
                                "explicit bounded-slice block state");
                        // Each block must round-trip through the block registry to the same
                        // instance, otherwise the slice is rejected.
                        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(
                                state.getBlock());
                        if (key == null
                                || BuiltInRegistries.BLOCK.get(key)
                                != state.getBlock())
                            throw new IllegalArgumentException(
                                    "Bounded slice contains an unregistered Minecraft block");
                        copied.put(position, state);
                    }
                }
            }
            // Cells are stored as an unmodifiable copy, so later changes to the caller's map do
            // not affect the slice.
            cells = Map.copyOf(copied);
            // The view is created last because its handler reads cells, minimum and maximum.
            minecraftView = createMinecraftView();
        }

        public BlockPos minimum() {
            return minimum;
        }

        public BlockPos maximum() {
            return maximum;
        }

        public int cellCount() {
            return cells.size();
        }

        public boolean contains(BlockPos position) {
            // Inclusive on both corners on every axis.
            return position.getX() >= minimum.getX()
                    && position.getX() <= maximum.getX()
                    && position.getY() >= minimum.getY()
                    && position.getY() <= maximum.getY()
                    && position.getZ() >= minimum.getZ()
                    && position.getZ() <= maximum.getZ();
        }

        /** Throws instead of treating an omitted Minecraft cell as air. */
        public BlockState getBlockState(BlockPos position) {
            // Both paths throw instead of returning air; the second one cannot trigger for a fully
            // built slice but guards direct misuse.
            BlockPos safePosition = immutable(Objects.requireNonNull(position,
                    "bounded read position"));
            if (!contains(safePosition))
                throw new IllegalStateException(
                        "Minecraft neighbour/support query escaped the bounded no-load slice at "
                                + safePosition);
            BlockState state = cells.get(safePosition);
            if (state == null)
                throw new IllegalStateException(
                        "Bounded no-load slice omitted an explicit state at "
                                + safePosition);
            return state;
        }

        List<Cell> sortedCells() {
            // Snapshot sorted by X, then Y, then Z, pairing each position with its canonical
            // serialized state.
            ArrayList<Cell> ordered = new ArrayList<>(cells.size());
            cells.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(BLOCK_POSITION_ORDER))
                    .forEach(entry -> ordered.add(new Cell(entry.getKey(),
                            BlockStateParser.serialize(entry.getValue()))));
            return List.copyOf(ordered);
        }

        /**
         * Checks the centre and its six face neighbours; in a 3 × 3 × 3 slice only the middle cell
         * passes.
         */
        private void requireNeighbourHalo(BlockPos position) {
            getBlockState(position);
            for (Direction direction : Direction.values())
                getBlockState(position.relative(direction));
        }

        /**
         * The accessor is a level-shaped view over the bounded map only. Any
         * unsupported method, read of a block-entity state's block entity or
         * randomness access fails closed.
         */
        private LevelAccessor minecraftView() {
            return minecraftView;
        }

        private LevelAccessor createMinecraftView() {
            // Random source that answers only Object methods and throws on every other call, so
            // any random-dependent rule fails loudly.
            RandomSource forbiddenRandom = (RandomSource) Proxy
                    .newProxyInstance(RandomSource.class.getClassLoader(),
                            new Class<?>[]{RandomSource.class},
                            (proxy, method, args) -> {
                                if (method.getDeclaringClass() == Object.class)
                                    return switch (method.getName()) {
                                        case "toString" ->
                                                "DTC forbidden supplemental random source";
                                        case "hashCode" ->
                                                System.identityHashCode(proxy);
                                        case "equals" ->
                                                proxy == args[0];
                                        default -> throw new IllegalStateException(
                                                "Unsupported Object method "
                                                        + method.getName());
                                    };
                                throw new IllegalStateException(
                                        "Passive supplemental placement attempted random semantics: "
                                                + method.toGenericString());
                            });
            // Every LevelAccessor call is handed to invokeBounded together with the forbidden
            // random source.
            InvocationHandler handler = (proxy, method, args) ->
                    invokeBounded(proxy, method, args, forbiddenRandom);
            return (LevelAccessor) Proxy.newProxyInstance(
                    LevelAccessor.class.getClassLoader(),
                    new Class<?>[]{LevelAccessor.class}, handler);
        }

        private Object invokeBounded(
                Object proxy,
                Method method,
                Object[] args,
                RandomSource forbiddenRandom) {
            String name = method.getName();
            int arity = args == null ? 0 : args.length;
            // Object methods get proxy-identity semantics so the view can be printed, hashed and
            // compared.
            if (method.getDeclaringClass() == Object.class)
                return switch (name) {
                    case "toString" -> "DTC bounded no-load supplemental slice";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new IllegalStateException(
                            "Unsupported Object method " + name);
                };
            // Block reads come from the slice and throw outside it.
            if ("getBlockState".equals(name) && arity == 1
                    && args[0] instanceof BlockPos position)
                return getBlockState(position);
            // Fluid state is derived from the stored block state, since no separate fluid layer is
            // kept.
            if ("getFluidState".equals(name) && arity == 1
                    && args[0] instanceof BlockPos position)
                return getBlockState(position).getFluidState();
            // A cell whose state has a block entity throws because none is stored; otherwise the
            // one-argument form returns null and the longer overload returns Optional.empty.
            if ("getBlockEntity".equals(name) && arity >= 1
                    && args[0] instanceof BlockPos position) {
                if (getBlockState(position).hasBlockEntity())
                    throw new IllegalStateException(
                            "Unbound block-entity read in state-only slice at "
                                    + position);
                return arity == 1 ? null : Optional.empty();
            }
            // Hands out the throwing random source, so the failure happens when randomness is
            // used, not when it is fetched.
            if ("getRandom".equals(name) && arity == 0)
                return forbiddenRandom;
            // World bottom is reported as the slice's minimum Y.
            if (("getMinY".equals(name)
                    || "getMinBuildHeight".equals(name)) && arity == 0)
                return minimum.getY();
            // Height counts both ends: a slice from Y 60 to Y 75 reports 16.
            if ("getHeight".equals(name) && arity == 0)
                return Math.addExact(Math.subtractExact(maximum.getY(),
                        minimum.getY()), 1);
            // Every other method is refused, so a rule that needs more of the world fails instead
            // of reading unknown space.
            throw new IllegalStateException(
                    "Minecraft placement rule requested unsupported/no-load-unsafe method: "
                            + method.toGenericString());
        }
    }

    /**
     * Position and canonical state string pair produced by sortedCells.
     */
    record Cell(BlockPos position, String serializedState) {
    }
}
