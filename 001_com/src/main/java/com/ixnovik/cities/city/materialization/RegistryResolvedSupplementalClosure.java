/*
 * Resolves a terrace execution plan's supplemental block writes against a pinned block-registry
 * snapshot and material palette, and fingerprints the result. resolve first checks that the
 * snapshot and palette roots match the plan's identity pins. For each SUPPLEMENTAL write it then
 * looks up the palette variant, checks that the write matches it and obeys its rotation policy,
 * resolves the base state, applies mirror and rotation, and derives the placed footprint. The
 * constructor hashes the input roots and every resolved write into a SHA-256 root.
 * verifyBoundedSlice later checks a slice against these retained writes and footprints and returns
 * a separate slice hash.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.SupportType;

/**
 * Live-registry closure for supplemental block states.
 *
 * <p>The closure maps each execution-plan variant and transformed coordinate to its exact
 * Minecraft block and serialized state.  Native payload writes are rejected.
 */
public final class RegistryResolvedSupplementalClosure {
    /**
     * Hashed as the first field of the closure root, so any change to this string changes every
     * closure root.
     */
    public static final String SCHEMA = "dtc-cities:registry-resolved-supplemental-closure:v4";
    /**
     * Hashed first into every verified-slice root, which keeps slice roots apart from closure
     * roots built from similar fields.
     */
    public static final String VERIFIED_SLICE_SCHEMA =
            "dtc-cities:verified-supplemental-bounded-slice:v2";

    /**
     * Total order by x, then y, then z. Positions are sorted with it before hashing, so set
     * iteration order never changes a digest; for example, (1,9,9) sorts before (2,0,0).
     */
    private static final Comparator<BlockPos> BLOCK_POSITION_ORDER = Comparator
            .<BlockPos>comparingInt(BlockPos::getX)
            .thenComparingInt(BlockPos::getY)
            .thenComparingInt(BlockPos::getZ);

    private final TerracedCityExecutionPlan executionPlan;
    private final ActiveBlockRegistrySnapshot activeRegistrySnapshot;
    private final TerraceMaterialPalette materialPalette;
    private final LiveSupplementalProviderArtifactSnapshot providerArtifacts;
    private final List<ResolvedChunk> chunks;
    private final String canonicalRootSha256;

    private RegistryResolvedSupplementalClosure(TerracedCityExecutionPlan plan,
            ActiveBlockRegistrySnapshot snapshot, TerraceMaterialPalette palette,
            LiveSupplementalProviderArtifactSnapshot providerArtifacts,
            List<ResolvedChunk> resolvedChunks) {
        executionPlan = plan;
        activeRegistrySnapshot = snapshot;
        materialPalette = palette;
        this.providerArtifacts = providerArtifacts;
        // The caller's list is copied before the root is computed, so later changes to that list
        // cannot make chunks disagree with the stored root.
        chunks = List.copyOf(resolvedChunks);
        // Must stay the last assignment: calculateRoot reads every field above, and moving it
        // earlier would make it read null fields.
        canonicalRootSha256 = calculateRoot();
    }

    public static RegistryResolvedSupplementalClosure resolve(
            TerracedCityExecutionPlan plan, ActiveBlockRegistrySnapshot snapshot,
            TerraceMaterialPalette palette) {
        Objects.requireNonNull(plan, "execution plan");
        Objects.requireNonNull(snapshot, "active block registry snapshot");
        Objects.requireNonNull(palette, "terrace material palette");
        // The plan records the registry and palette roots it was built against; a snapshot or
        // palette with another root is rejected before any write is resolved.
        if (!plan.identity().supplementalRegistryRootSha256().equals(snapshot.rootSha256())) {
            throw new IllegalArgumentException(
                    "Active supplemental registry root differs from the execution-plan pin");
        }
        if (!plan.identity().terraceMaterialPaletteRootSha256().equals(palette.rootSha256())) {
            throw new IllegalArgumentException(
                    "Terrace material palette root differs from the execution-plan pin");
        }
        // Captured only after both pins have matched, so the artifacts belong to the same palette
        // the plan names.
        LiveSupplementalProviderArtifactSnapshot providerArtifacts =
                LiveSupplementalProviderArtifactSnapshot.captureReferenced(plan, palette);

        List<ResolvedChunk> resolvedChunks = new ArrayList<>(plan.chunks().size());
        // Every plan chunk yields one ResolvedChunk, even when it has no supplemental writes. The
        // chunk count and order in the root therefore follow the plan exactly.
        for (TerracedCityExecutionPlan.ChunkExecution chunk : plan.chunks()) {
            List<ResolvedWrite> resolvedWrites = new ArrayList<>();
            for (TerracedCityExecutionPlan.BlockWrite write : chunk.writes()) {
                // Writes in any other mode are left out of the closure and are not covered by its
                // root.
                if (write.mode() != TerracedCityExecutionPlan.WriteMode.SUPPLEMENTAL) continue;
                if (write.placementRole()
                        == TerracedCityExecutionPlan.PlacementRole.AIR_CLEARANCE) {
                    // AIR cells come only from a palette placement's footprint; a bare AIR
                    // write is rejected.
                    throw new IllegalArgumentException(
                            "Supplemental AIR cells must be derived from a palette placement");
                }
                String variantId = write.supplementalVariantId()
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Supplemental placement has no palette variant ID"));
                TerraceMaterialPalette.Variant variant = palette.variant(variantId)
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Unknown supplemental palette variant: " + variantId));
                // Runs before liveRole, so the role that reaches liveRole is one the variant
                // itself declares.
                requireVariantBinding(write, variant);
                var role = liveRole(write.placementRole());
                var base = SupplementalBlockStateContract.resolve(
                        write.resolvedState(), role);
                // Checked against the untransformed base state, because the neighbour-shape flag
                // and the policy refer to the variant's own block, not its rotated form.
                requireRotationPolicy(write, variant, base);
                var resolved = SupplementalBlockStateContract.applyStructureTransform(
                        base, write.minecraftMirror(), write.minecraftRotation());
                // The anchor is the write's own voxel. The ResolvedWrite constructor checks this
                // anchor again and checks that resolved equals the transform of base.
                var footprint = deriveFootprint(position(write), variant,
                        write.minecraftMirror(), write.minecraftRotation());
                resolvedWrites.add(new ResolvedWrite(write, variant, base, resolved, footprint));
            }
            resolvedChunks.add(new ResolvedChunk(chunk.position(), resolvedWrites));
        }

        return new RegistryResolvedSupplementalClosure(
                plan, snapshot, palette, providerArtifacts, resolvedChunks);
    }

    public TerracedCityExecutionPlan executionPlan() { return executionPlan; }

    public String activeRegistryRootSha256() {
        return activeRegistrySnapshot.rootSha256();
    }

    public ActiveBlockRegistrySnapshot activeRegistrySnapshot() {
        return activeRegistrySnapshot;
    }

    public String materialPaletteRootSha256() { return materialPalette.rootSha256(); }

    public LiveSupplementalProviderArtifactSnapshot providerArtifacts() {
        return providerArtifacts;
    }

    public List<ResolvedChunk> chunks() { return chunks; }
    public String canonicalRootSha256() { return canonicalRootSha256; }
    /**
     * Returns a fixed false; nothing in this class flips it.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Verifies a bounded no-load slice against the exact resolved cells and placement
     * footprints retained by this closure.
     */
    public VerifiedSlice verifyBoundedSlice(SupplementalBlockStateContract.BoundedNoLoadSlice slice) {
        // Any duplicate position, failed placement check, bad overlap, or coverage gap aborts with
        // an exception; a VerifiedSlice is returned only after every check has passed.
        Objects.requireNonNull(slice, "bounded no-load slice");
        List<SupplementalBlockStateContract.PlacementFootprint> footprints = new ArrayList<>();
        // Keyed by voxel across all chunks, so the same position appearing in two chunks is caught
        // as well.
        Map<BlockPos, ResolvedWrite> writesByPosition = new HashMap<>();
        for (ResolvedChunk chunk : chunks) {
            for (ResolvedWrite resolvedWrite : chunk.writes()) {
                BlockPos position = position(resolvedWrite.source());
                if (writesByPosition.putIfAbsent(position, resolvedWrite) != null) {
                    throw new IllegalStateException(
                            "Supplemental closure repeats one final write position: " + position);
                }
                // Passes the slice, the voxel and the transformed state to the contract's
                // placement check.
                SupplementalBlockStateContract.verifyPlaced(
                        slice, position, resolvedWrite.resolved());
                footprints.add(resolvedWrite.footprint());
            }
        }
        Set<BlockPos> baseWriteCells = new LinkedHashSet<>();
        Set<BlockPos> reservations = new LinkedHashSet<>();
        Set<BlockPos> airCells = new LinkedHashSet<>();
        Set<BlockPos> anchors = new LinkedHashSet<>();
        Map<BlockPos, SupportType> requiredSupports = new HashMap<>();
        // Checks overlaps across the union of all footprints first; the loop below then enforces
        // per-kind uniqueness and anchor membership.
        requireCompatibleFootprintOverlaps(footprints);
        for (SupplementalBlockStateContract.PlacementFootprint footprint : footprints) {
            if (!anchors.add(footprint.anchor())) {
                throw new IllegalArgumentException(
                        "Two supplemental footprints use the same placement anchor");
            }
            // Each footprint's anchor must be one of the planned write positions collected above.
            if (!writesByPosition.containsKey(footprint.anchor())) {
                throw new IllegalArgumentException(
                        "Supplemental footprint anchor is not a planned occupied write: "
                                + footprint.anchor());
            }
            for (BlockPos cell : footprint.setCells()) {
                // A SET cell may belong to only one footprint; together with the coverage check
                // below, each planned write ends up owned by exactly one footprint.
                if (!baseWriteCells.add(cell)) {
                    throw new IllegalArgumentException(
                            "Supplemental SET cell belongs to multiple footprints: " + cell);
                }
            }
            for (BlockPos cell : footprint.reservationCells()) {
                if (!reservations.add(cell)) {
                    throw new IllegalArgumentException(
                            "Supplemental reservation cell belongs to multiple footprints: " + cell);
                }
            }
            for (BlockPos cell : footprint.airCells()) {
                if (!airCells.add(cell)) {
                    throw new IllegalArgumentException(
                            "Supplemental AIR cell belongs to multiple footprints: " + cell);
                }
            }
            for (SupplementalBlockStateContract.SupportRequirement support
                    : footprint.supportCells()) {
                // Support cells may be shared between footprints, but only when every footprint
                // asks for the same SupportType at that position.
                SupportType previous = requiredSupports.putIfAbsent(
                        support.position(), support.supportType());
                if (previous != null && previous != support.supportType()) {
                    throw new IllegalArgumentException(
                            "Supplemental support cell has conflicting Minecraft support types: "
                                    + support.position());
                }
            }
            // Runs once per footprint, after that footprint's cells have passed the uniqueness
            // checks.
            SupplementalBlockStateContract.verifyFootprint(slice, footprint);
        }
        if (!Collections.disjoint(reservations, airCells)) {
            throw new IllegalArgumentException(
                    "Supplemental model reservation and AIR cells overlap across footprints");
        }
        // Union of all SET cells must equal the set of write positions. A SET cell with no planned
        // write fails, and so does a planned write that no footprint covers.
        if (!baseWriteCells.equals(writesByPosition.keySet())) {
            throw new IllegalArgumentException(
                    "Placement footprints do not exactly cover planned SET writes");
        }

        // Ties the slice hash to this closure's root, the slice bounds and cell count, every slice
        // cell and its state, and all footprints. A different closure or slice content gives a
        // different root.
        Hasher hasher = new Hasher();
        hasher.text(VERIFIED_SLICE_SCHEMA);
        hasher.text(canonicalRootSha256);
        hasher.integer(slice.minimum().getX());
        hasher.integer(slice.minimum().getY());
        hasher.integer(slice.minimum().getZ());
        hasher.integer(slice.maximum().getX());
        hasher.integer(slice.maximum().getY());
        hasher.integer(slice.maximum().getZ());
        hasher.integer(slice.cellCount());
        // Cells are hashed in the order sortedCells returns them, each as a position followed by
        // its serialized state.
        for (SupplementalBlockStateContract.Cell cell : slice.sortedCells()) {
            appendPosition(hasher, cell.position());
            hasher.text(cell.serializedState());
        }
        List<SupplementalBlockStateContract.PlacementFootprint> sortedFootprints =
                new ArrayList<>(footprints);
        // Anchors were proven unique above, so sorting by anchor gives one fixed order whatever
        // the chunk order.
        sortedFootprints.sort(Comparator
                .comparing(SupplementalBlockStateContract.PlacementFootprint::anchor,
                        BLOCK_POSITION_ORDER));
        hasher.integer(sortedFootprints.size());
        for (SupplementalBlockStateContract.PlacementFootprint footprint : sortedFootprints) {
            appendPosition(hasher, footprint.anchor());
            appendPositions(hasher, footprint.setCells());
            appendPositions(hasher, footprint.reservationCells());
            appendPositions(hasher, footprint.airCells());
            List<SupplementalBlockStateContract.SupportRequirement> sortedSupports =
                    new ArrayList<>(footprint.supportCells());
            // Sorted by position, then by support-type name, so equal positions with different
            // types still hash in a fixed order.
            sortedSupports.sort(Comparator
                    .comparing(SupplementalBlockStateContract.SupportRequirement::position,
                            BLOCK_POSITION_ORDER)
                    .thenComparing(support -> support.supportType().name()));
            hasher.integer(sortedSupports.size());
            for (SupplementalBlockStateContract.SupportRequirement support : sortedSupports) {
                appendPosition(hasher, support.position());
                hasher.text(support.supportType().name());
            }
        }
        // Write and footprint counts are equal here, because every ResolvedWrite carries exactly
        // one footprint.
        return new VerifiedSlice(hasher.finish(), writesByPosition.size(), footprints.size(),
                slice.cellCount());
    }

    /**
     * Checks the union of all footprints, so it also catches conflicts inside one footprint.
     * Rules: no reserved cell is an AIR cell, no AIR cell is a required support, and no model-only
     * reserved cell is a required support. Example: if A reserves (1,2,3) outside its own SET and
     * supports, and B needs support at (1,2,3), this throws; if (1,2,3) were one of A's SET or
     * support cells, it would pass.
     */
    static void requireCompatibleFootprintOverlaps(
            List<SupplementalBlockStateContract.PlacementFootprint> footprints) {
        Set<BlockPos> requiredSupports = new LinkedHashSet<>();
        Set<BlockPos> reservations = new LinkedHashSet<>();
        Set<BlockPos> airCells = new LinkedHashSet<>();
        Set<BlockPos> modelOnlyReservations = new LinkedHashSet<>();
        for (SupplementalBlockStateContract.PlacementFootprint footprint : footprints) {
            Set<BlockPos> footprintSupports = new LinkedHashSet<>();
            for (SupplementalBlockStateContract.SupportRequirement support
                    : footprint.supportCells()) {
                footprintSupports.add(support.position());
                requiredSupports.add(support.position());
            }
            reservations.addAll(footprint.reservationCells());
            airCells.addAll(footprint.airCells());
            // Whether a reservation counts as model-only is decided only by its own footprint's
            // SET and support cells, not by other footprints.
            for (BlockPos reservation : footprint.reservationCells()) {
                if (!footprint.setCells().contains(reservation)
                        && !footprintSupports.contains(reservation)) {
                    modelOnlyReservations.add(reservation);
                }
            }
        }
        if (!Collections.disjoint(reservations, airCells)
                || !Collections.disjoint(modelOnlyReservations, requiredSupports)
                || !Collections.disjoint(airCells, requiredSupports)) {
            throw new IllegalArgumentException(
                    "Supplemental model/AIR/support footprints overlap incompatibly");
        }
    }

    private static void requireVariantBinding(
            TerracedCityExecutionPlan.BlockWrite write,
            TerraceMaterialPalette.Variant variant) {
        // resolve has already unwrapped the variant ID, so the Optional holds a value here. ID,
        // serialized base state and placement role must all match the variant exactly.
        if (write.supplementalVariantId().orElseThrow().equals(variant.id())
                && write.resolvedState().equals(variant.baseBlockState())
                && write.placementRole() == variant.placementRole()) return;
        throw new IllegalArgumentException(
                "Supplemental write does not exactly match its palette variant");
    }

    private static void requireRotationPolicy(
            TerracedCityExecutionPlan.BlockWrite write,
            TerraceMaterialPalette.Variant variant,
            SupplementalBlockStateContract.ResolvedState state) {
        var policy = variant.rotationPolicy();
        // Mirroring is rejected for every policy before the policy is read.
        if (write.minecraftMirror() != TerracedCityExecutionPlan.MinecraftMirror.NONE) {
            // No palette rotation policy authorizes mirroring.
            throw new IllegalArgumentException(
                    "Current palette rotation policy does not authorize Minecraft mirroring");
        }
        // For policies other than NONE and NEIGHBOR_CONNECTED, any rotation passes this method.
        if (policy == TerraceMaterialPalette.RotationPolicy.NONE
                && write.minecraftRotation()
                        != TerracedCityExecutionPlan.MinecraftRotation.NONE) {
            throw new IllegalArgumentException(
                    "Rotation-invariant palette variant requires NONE/NONE");
        }
        // Uses the base state's flag, so the variant's own block must be one whose shape comes
        // from its neighbours.
        if (policy == TerraceMaterialPalette.RotationPolicy.NEIGHBOR_CONNECTED
                && !state.neighbourShapeDerived()) {
            throw new IllegalArgumentException(
                    "Neighbour-connected palette variant is not a real Minecraft connector");
        }
    }

    /**
     * Each relative cell list is transformed and offset from the anchor. Supports cover the
     * rectangle minX..maxX by minZ..maxZ at relativeY, each requiring FULL support, so there are
     * (maxX-minX+1)*(maxZ-minZ+1) of them, or none when a minimum exceeds its maximum. Example:
     * anchor (10,64,10), x 0..1, z 0..0, relativeY -1, under a transform that leaves offsets
     * unchanged, gives (10,63,10) and (11,63,10).
     */
    static SupplementalBlockStateContract.PlacementFootprint deriveFootprint(
            BlockPos anchor, TerraceMaterialPalette.Variant variant,
            TerracedCityExecutionPlan.MinecraftMirror mirror,
            TerracedCityExecutionPlan.MinecraftRotation rotation) {
        Objects.requireNonNull(anchor, "placement anchor");
        Objects.requireNonNull(variant, "terrace material variant");
        Objects.requireNonNull(mirror, "Minecraft mirror");
        Objects.requireNonNull(rotation, "Minecraft rotation");
        Set<BlockPos> setCells = transformCells(
                anchor, variant.blockStateWriteCells(), mirror, rotation);
        Set<BlockPos> reservations = transformCells(
                anchor, variant.reservedOccupiedCells(), mirror, rotation);
        Set<BlockPos> airCells = transformCells(
                anchor, variant.requiredAirCells(), mirror, rotation);
        Set<SupplementalBlockStateContract.SupportRequirement> supports = new LinkedHashSet<>();
        var footprint = variant.supportFootprint();
        // Support offsets go through the same transform as the cell lists, so supports turn
        // together with the footprint.
        for (int x = footprint.minX(); x <= footprint.maxX(); x++) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                BlockPos support = SupplementalBlockStateContract.transformRelative(
                        new BlockPos(x, footprint.relativeY(), z), mirror, rotation);
                supports.add(new SupplementalBlockStateContract.SupportRequirement(
                        absolute(anchor, support), SupportType.FULL));
            }
        }
        return new SupplementalBlockStateContract.PlacementFootprint(
                anchor, setCells, reservations, airCells, supports);
    }

    private static Set<BlockPos> transformCells(
            BlockPos anchor, List<TerraceMaterialPalette.RelativeCell> cells,
            TerracedCityExecutionPlan.MinecraftMirror mirror,
            TerracedCityExecutionPlan.MinecraftRotation rotation) {
        Set<BlockPos> absolute = new LinkedHashSet<>();
        for (TerraceMaterialPalette.RelativeCell cell : cells) {
            BlockPos relative = SupplementalBlockStateContract.transformRelative(
                    new BlockPos(cell.x(), cell.y(), cell.z()), mirror, rotation);
            // If two distinct palette cells land on one absolute cell, the call throws rather than
            // silently shrinking the footprint.
            if (!absolute.add(absolute(anchor, relative))) {
                throw new IllegalArgumentException(
                        "Minecraft transform collapsed two palette footprint cells");
            }
        }
        // The returned copy is immutable but has no defined order; every hashing path sorts it
        // first.
        return Set.copyOf(absolute);
    }

    /**
     * addExact turns int overflow, for example an anchor x of Integer.MAX_VALUE plus an offset of
     * 1, into an IllegalArgumentException instead of a wrapped coordinate.
     */
    private static BlockPos absolute(BlockPos anchor, BlockPos relative) {
        try {
            return new BlockPos(
                    Math.addExact(anchor.getX(), relative.getX()),
                    Math.addExact(anchor.getY(), relative.getY()),
                    Math.addExact(anchor.getZ(), relative.getZ()));
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                    "Transformed palette footprint exceeds Minecraft integer coordinates", e);
        }
    }

    /**
     * Writes are hashed in plan order, not sorted, so reordering chunks or writes changes the
     * root. Footprint cell sets and supports are sorted first because their own iteration order is
     * not fixed.
     */
    private String calculateRoot() {
        Hasher hasher = new Hasher();
        hasher.text(SCHEMA);
        hasher.text(executionPlan.canonicalRootSha256());
        hasher.text(activeRegistrySnapshot.rootSha256());
        hasher.text(materialPalette.rootSha256());
        hasher.text(providerArtifacts.canonicalRootSha256());
        // Each list is prefixed with its size, so the same fields split differently across chunks
        // still hash differently.
        hasher.integer(chunks.size());
        for (ResolvedChunk chunk : chunks) {
            hasher.integer(chunk.position().x());
            hasher.integer(chunk.position().z());
            hasher.integer(chunk.writes().size());
            for (ResolvedWrite write : chunk.writes()) {
                var planned = write.source();
                hasher.integer(planned.voxel().x());
                hasher.integer(planned.voxel().y());
                hasher.integer(planned.voxel().z());
                hasher.text(planned.operation().name());
                hasher.text(write.variant().id());
                hasher.text(planned.minecraftMirror().name());
                hasher.text(planned.minecraftRotation().name());
                hasher.text(write.base().blockId().toString());
                hasher.text(write.base().serializedState());
                hasher.text(write.resolved().blockId().toString());
                hasher.text(write.resolved().serializedState());
                hasher.text(write.resolved().role().name());
                // Booleans are encoded as the integers 1 and 0.
                hasher.integer(write.resolved().transformSensitive() ? 1 : 0);
                hasher.integer(write.resolved().neighbourShapeDerived() ? 1 : 0);
                appendPosition(hasher, write.footprint().anchor());
                appendPositions(hasher, write.footprint().setCells());
                appendPositions(hasher, write.footprint().reservationCells());
                appendPositions(hasher, write.footprint().airCells());
                List<SupplementalBlockStateContract.SupportRequirement> supports =
                        new ArrayList<>(write.footprint().supportCells());
                supports.sort(Comparator
                        .comparing(SupplementalBlockStateContract.SupportRequirement::position,
                                BLOCK_POSITION_ORDER)
                        .thenComparing(support -> support.supportType().name()));
                hasher.integer(supports.size());
                for (SupplementalBlockStateContract.SupportRequirement support : supports) {
                    appendPosition(hasher, support.position());
                    hasher.text(support.supportType().name());
                }
            }
        }
        return hasher.finish();
    }

    private static BlockPos position(TerracedCityExecutionPlan.BlockWrite write) {
        // Converts the plan voxel to a BlockPos; footprint anchors and the position map in
        // verifyBoundedSlice both use this form.
        return new BlockPos(write.voxel().x(), write.voxel().y(), write.voxel().z());
    }

    private static void appendPositions(Hasher hasher, Set<BlockPos> positions) {
        List<BlockPos> sorted = new ArrayList<>(positions);
        sorted.sort(BLOCK_POSITION_ORDER);
        // The count comes before the positions, so an empty set still adds a zero and adjacent
        // sets cannot run together.
        hasher.integer(sorted.size());
        for (BlockPos position : sorted) appendPosition(hasher, position);
    }

    private static void appendPosition(Hasher hasher, BlockPos position) {
        hasher.integer(position.getX());
        hasher.integer(position.getY());
        hasher.integer(position.getZ());
    }

    private static SupplementalBlockStateContract.Role liveRole(
            TerracedCityExecutionPlan.PlacementRole role) {
        // Native payload writes are rejected here even when their mode is SUPPLEMENTAL.
        if (role == TerracedCityExecutionPlan.PlacementRole.NATIVE_PAYLOAD) {
            throw new IllegalArgumentException(
                    "Native Lost Cities payload cannot enter supplemental registry resolution");
        }
        // Role names map directly; an unknown name fails in valueOf.
        return SupplementalBlockStateContract.Role.valueOf(role.name());
    }

    public record ResolvedChunk(TerracedCityExecutionPlan.ChunkPosition position,
            List<ResolvedWrite> writes) {
        public ResolvedChunk {
            Objects.requireNonNull(position, "chunk position");
            // Copying keeps writes unchangeable after construction, which the root computed from
            // them depends on.
            writes = List.copyOf(Objects.requireNonNull(writes, "resolved writes"));
        }
    }

    public record ResolvedWrite(TerracedCityExecutionPlan.BlockWrite source,
            TerraceMaterialPalette.Variant variant, SupplementalBlockStateContract.ResolvedState base,
            SupplementalBlockStateContract.ResolvedState resolved,
            SupplementalBlockStateContract.PlacementFootprint footprint) {
        public ResolvedWrite {
            Objects.requireNonNull(source, "source write");
            Objects.requireNonNull(variant, "terrace material variant");
            Objects.requireNonNull(base, "base resolved state");
            Objects.requireNonNull(resolved, "resolved state");
            Objects.requireNonNull(footprint, "derived placement footprint");
            // Re-checks the bindings resolve made, so a ResolvedWrite built elsewhere cannot pair
            // a write with a different variant, state or role. The role is compared by enum name,
            // because the plan and the contract use separate enums.
            if (source.mode() != TerracedCityExecutionPlan.WriteMode.SUPPLEMENTAL
                    || !source.supplementalVariantId().orElseThrow().equals(variant.id())
                    || !source.resolvedState().equals(base.serializedState())
                    || !source.placementRole().name().equals(base.role().name())
                    || base.role() != resolved.role()) {
                throw new IllegalArgumentException(
                        "Resolved supplemental state does not match its execution cell");
            }
            if (!footprint.anchor().equals(RegistryResolvedSupplementalClosure.position(source))) {
                throw new IllegalArgumentException(
                        "Derived supplemental footprint has a different anchor");
            }
            // Applies the transform to base again and compares state and serialized form, so
            // resolved must be exactly base under the write's mirror and rotation.
            var transformed = SupplementalBlockStateContract.applyStructureTransform(
                    base, source.minecraftMirror(), source.minecraftRotation());
            if (!transformed.state().equals(resolved.state())
                    || !transformed.serializedState().equals(resolved.serializedState())) {
                throw new IllegalArgumentException(
                        "Resolved supplemental state differs from Minecraft mirror/rotation");
            }
        }
    }

    /** Fixed-size proof of one bounded edit slice; contains no Minecraft objects. */
    public record VerifiedSlice(String canonicalRootSha256, int plannedWriteCount,
            int footprintCount, int boundedSliceCellCount) {
        public VerifiedSlice {
            Objects.requireNonNull(canonicalRootSha256, "verified slice root");
            // Hasher.finish outputs 64 lowercase hex digits, which this pattern accepts; uppercase
            // or shorter strings are rejected.
            if (!canonicalRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid verified-slice SHA-256 root");
            }
            // Write and footprint counts may be zero, but the slice must contain at least one
            // cell.
            if (plannedWriteCount < 0 || footprintCount < 0 || boundedSliceCellCount < 1) {
                throw new IllegalArgumentException("Invalid verified-slice counts");
            }
        }

        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Each instance feeds one digest and is used for one hash; both hashing methods create a fresh
     * one.
     */
    private static final class Hasher {
        private final MessageDigest digest;

        private Hasher() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 is unavailable", e);
            }
        }

        private void text(String value) {
            // The UTF-8 byte length is written before the bytes, so "ab" followed by "c" hashes
            // differently from "a" followed by "bc".
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length);
            digest.update(bytes);
        }

        private void integer(int value) {
            // ByteBuffer writes big-endian by default, so each integer adds exactly four bytes in
            // a fixed byte order.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        /**
         * SHA-256 yields 32 bytes, which format to 64 lowercase hex characters.
         */
        private String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }
}
