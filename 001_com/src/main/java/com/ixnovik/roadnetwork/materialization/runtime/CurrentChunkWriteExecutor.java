/*
 * Writes planned road blocks into one loaded, fully generated chunk on the server thread, behind a
 * stack of binding, marker, ownership and evidence gates, and reports outcome enums whose
 * completionPublished is false for every value. applyV4 and recheckV4Applied expand V4 road
 * columns into surface, support and air targets and write or re-read them as one unit. apply runs
 * a native slice either as one transaction or, for tunnel and bridge-bank work, as journaled
 * stages, committing at most one stage per call. Every path re-checks liveness just before writing
 * and again in the post-apply hook, and rollback hooks put the pending marker back.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlanner;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Applies road writes to an already loaded current chunk; chunk completion is
 * never published here.
 */
final class CurrentChunkWriteExecutor {
    /** Air cleared above each V4 road surface block. */
    private static final int V4_HEADROOM_BLOCKS = 5;
    /**
     * Upper bound on structure starts found at the chunk position during the V4 foreign scan. More
     * than this, or a null list, aborts the scan with an exception that applyV4 turns into
     * REJECTED_FOREIGN_STRUCTURE.
     */
    private static final int MAX_V4_STRUCTURE_STARTS = 64;
    /**
     * Upper bound on structure pieces counted across all starts together, not per start. The 513th
     * piece aborts the scan the same way.
     */
    private static final int MAX_V4_STRUCTURE_PIECES = 512;

    /** Narrow result; chunk-completion publication is forbidden here. */
    enum Outcome {
        /**
         * Each rejection names the first gate that failed in apply. STAGE_COMMITTED_PENDING means
         * one journaled stage was written without moving the marker to applied-recheck.
         * STAGE_WAITING means a barrier or an earlier stage held the call back with zero writes.
         * JOURNAL_TARGETS_RECHECK means every stage journal already reconciles and the final
         * targets read back. APPLIED_RECHECK_UNCOMMITTED means the marker was moved to
         * applied-recheck inside a transaction that reported APPLIED_UNCOMMITTED.
         */
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_FIRST_GENERATION,
        REJECTED_CITY_SIDE,
        REJECTED_NATIVE_SCOPE,
        REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
        REJECTED_VEHICLE_ENVELOPE,
        REJECTED_AUTHORIZED_WORK,
        REJECTED_NATIVE_PATCHES,
        REJECTED_NATIVE_PURPOSES,
        REJECTED_TRANSACTION,
        STAGE_COMMITTED_PENDING,
        STAGE_WAITING,
        JOURNAL_TARGETS_RECHECK,
        APPLIED_RECHECK_UNCOMMITTED;

        /**
         * Constant false for every constant, so no caller can read a completion out of this
         * outcome.
         */
        boolean completionPublished() {
            return false;
        }
    }

    /**
     * One blocking ownership cell, picked for diagnostics. directWrite tells whether the cell is
     * itself a slice write target or only part of the wider ownership demand. The three evidence
     * fields come straight from the gate cell and are all null when no cell existed at the
     * position.
     */
    record OwnershipObstruction(
            int x,
            int y,
            int z,
            boolean directWrite,
            CurrentChunkOwnershipEvidenceGate.CitiesOwnership city,
            CurrentChunkOwnershipEvidenceGate.Protection protection,
            CurrentChunkOwnershipEvidenceGate.ForeignOverlap foreign) {
        /**
         * The three evidence values must be all null or all present, so no partial record can be
         * built. This is why kind() returns MISSING_EVIDENCE only in the all-null case.
         */
        OwnershipObstruction {
            if ((city == null) != (protection == null) || (city == null) != (foreign == null)) {
                throw new IllegalArgumentException("INCOMPLETE_OWNERSHIP_OBSTRUCTION");
            }
        }

        enum Kind {
            MISSING_EVIDENCE,
            CITY_PROTECTED,
            FOREIGN_PRESENT,
            FOREIGN_PROTECTED,
            PROTECTION_PROTECTED,
            UNKNOWN,
            INCOMPLETE_EVIDENCE
        }

        /**
         * Returns the first matching reason in a fixed priority: city protection beats a foreign
         * overlap, which beats foreign protection, which beats plain protection. For example, a
         * cell with city PROTECTED and foreign PRESENT is CITY_PROTECTED. Only when none of these
         * hold does an UNKNOWN foreign or protection value give UNKNOWN. Any other mix falls
         * through to INCOMPLETE_EVIDENCE.
         */
        Kind kind() {
            if (city == null || protection == null || foreign == null) {
                return Kind.MISSING_EVIDENCE;
            }
            if (city == CurrentChunkOwnershipEvidenceGate.CitiesOwnership.PROTECTED) {
                return Kind.CITY_PROTECTED;
            }
            if (foreign == CurrentChunkOwnershipEvidenceGate.ForeignOverlap.PRESENT) {
                return Kind.FOREIGN_PRESENT;
            }
            if (protection == CurrentChunkOwnershipEvidenceGate.Protection.FOREIGN) {
                return Kind.FOREIGN_PROTECTED;
            }
            if (protection == CurrentChunkOwnershipEvidenceGate.Protection.PROTECTED) {
                return Kind.PROTECTION_PROTECTED;
            }
            return foreign == CurrentChunkOwnershipEvidenceGate.ForeignOverlap.UNKNOWN
                    || protection == CurrentChunkOwnershipEvidenceGate.Protection.UNKNOWN
                            ? Kind.UNKNOWN
                            : Kind.INCOMPLETE_EVIDENCE;
        }
    }

    /**
     * The outcome of apply plus the number of block writes its transaction attempted, capped at
     * 4,096 like the V4 target limit. An obstruction may be attached only to
     * REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN with zero writes. Any other pairing, a null outcome or
     * a count out of range throws in the constructor.
     */
    record Result(Outcome outcome, int writesAttempted,
                  OwnershipObstruction obstruction) {
        Result {
            if (outcome == null || writesAttempted < 0
                    || writesAttempted > 4_096
                    || obstruction != null
                    && (outcome != Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN
                    || writesAttempted != 0)) {
                throw new IllegalArgumentException(
                        "INVALID_CURRENT_CHUNK_EXECUTION_RESULT");
            }
        }

        /**
         * Used by every path that has no ownership cell to report.
         */
        Result(Outcome outcome, int writesAttempted) {
            this(outcome, writesAttempted, null);
        }

        /**
         * Like Outcome, this is constant false, so a result never signals chunk completion.
         */
        boolean completionPublished() {
            return false;
        }
    }

    /** Exact same-binding reload/readback result for every authorized write. */
    enum ReloadOutcome {
        /**
         * These values group the read-only audit outcomes as mapped in recheckAppliedAfterReload.
         * Only EXACT_CURRENT_NATIVE_BLOCKS means every target read back as planned.
         */
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_CITY_SIDE,
        REJECTED_TARGET_BINDING,
        REJECTED_NATIVE_BLOCK_READBACK,
        EXACT_CURRENT_NATIVE_BLOCKS;

        /**
         * Constant false, as for the other outcome types.
         */
        boolean completionPublished() {
            return false;
        }
    }

    /** Exact resolved V4 outcome for the current bounded roadbed response. */
    enum V4Outcome {
        /**
         * REJECTED_LIVE_BINDING also covers a wrong marker, a missing pending V4 attachment and
         * unauthorized columns. REJECTED_NO_FIRST_GENERATION_WITNESS also covers a binding or
         * pending marker that lapsed just before the witness claim. EXACT_RELOAD comes only from
         * recheckV4Applied.
         */
        REJECTED_LIVE_BINDING,
        REJECTED_NO_FIRST_GENERATION_WITNESS,
        REJECTED_FOREIGN_STRUCTURE,
        REJECTED_TARGET_GEOMETRY,
        REJECTED_TRANSACTION,
        EXACT_RELOAD,
        APPLIED_RECHECK_UNCOMMITTED
    }

    /**
     * Counts and footprints collected by inspectV4Foreign. The counts include skipped placeholder
     * starts and pieces that miss every target.
     */
    private record V4ForeignInspection(int inspectedStarts, int inspectedPieces,
                               List<V4FirstConnectionPlanner.ForeignFootprint>
                                       footprints) {
    }
    /**
     * Result of the V4 paths. authorizedColumns is the size of the copied column list, or zero
     * when the copy failed. foreignFootprints is non-empty only for REJECTED_FOREIGN_STRUCTURE
     * after a completed scan found overlaps.
     */
    record V4Result(V4Outcome outcome, int writesAttempted,
                    int authorizedColumns, int inspectedStructureStarts,
                    int inspectedStructurePieces,
                    List<V4FirstConnectionPlanner.ForeignFootprint>
                            foreignFootprints) {
        V4Result {
            Objects.requireNonNull(outcome, "outcome");
            // Copying fixes the footprint list, so later changes to the caller's list cannot alter
            // the result. A null list or null element throws here.
            foreignFootprints = List.copyOf(foreignFootprints);
            if (writesAttempted < 0 || writesAttempted > 4_096
                    || authorizedColumns < 0
                    || inspectedStructureStarts < 0
                    || inspectedStructurePieces < 0) {
                throw new IllegalArgumentException(
                        "INVALID_V4_CURRENT_CHUNK_RESULT");
            }
        }
    }

    /**
     * Static-only holder; instances are never created.
     */
    private CurrentChunkWriteExecutor() {
    }

    /** Applies the whole current-chunk V4 response or rolls it all back. */
    static V4Result applyV4(
            V4RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            LevelChunk chunk,
            List<V4FirstConnectionPlan.RoadColumn> selectedColumns,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        // The caller's list is copied first, so every later check and the target expansion see one
        // fixed snapshot. A null list or a null column throws here and is reported as a geometry
        // rejection with zero columns.
        final List<V4FirstConnectionPlan.RoadColumn> columns;
        try {
            columns = List.copyOf(selectedColumns);
        } catch (RuntimeException invalidColumn) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, 0, 0, 0,
                    List.of());
        }
        // A null chunk yields a null key, which the next gate turns into REJECTED_LIVE_BINDING
        // instead of a NullPointerException.
        ChunkKey chunkKey = chunk == null
                ? null
                : new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        // The gates stop at the first failure: a non-empty column list, a live full chunk on the
        // server thread, the marker the binding expects for this chunk, an exact pending V4
        // attachment, and binding authorization for exactly these columns. Every one of them maps
        // to REJECTED_LIVE_BINDING with no writes.
        if (columns.isEmpty() || chunkKey == null
                || !liveV4Current(binding, level, chunk)
                || marker == null || !marker.equals(binding.markerFor(chunkKey))
                || DeferredCurrentChunkPendingAttachment
                        .readV4PendingExact(chunk, level, marker).isEmpty()
                || !binding.authorizesColumns(chunkKey, columns)) {
            return rejectV4(V4Outcome.REJECTED_LIVE_BINDING, columns.size(),
                    0, 0, List.of());
        }
        // Target expansion throws for a cell outside build height, two different states at one
        // address, or more than 4,096 targets. Each case becomes REJECTED_TARGET_GEOMETRY before
        // anything is written.
        List<V4Target> targets;
        try {
            targets = v4Targets(level, columns);
        } catch (RuntimeException invalidGeometry) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, columns.size(),
                    0, 0, List.of());
        }
        // An empty target list is treated as bad geometry, not as a successful no-op.
        if (targets.isEmpty()) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY,
                    columns.size(), 0, 0, List.of());
        }
        // Here the witness is only checked with validFor. The claim is left until just before
        // writing, after the foreign scan and patch building.
        if (witness == null || !witness.validFor(level, chunk)) {
            return rejectV4(V4Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS,
                    columns.size(), 0, 0, List.of());
        }
        // Any exception from the scan, including the start and piece limits, rejects the whole
        // response as a foreign structure with zeroed counts.
        final V4ForeignInspection inspection;
        try {
            inspection = inspectV4Foreign(chunk, targets);
        } catch (RuntimeException bounded) {
            return rejectV4(V4Outcome.REJECTED_FOREIGN_STRUCTURE,
                    columns.size(), 0, 0, List.of());
        }
        // A completed scan that found overlapping pieces returns its counts and the deduplicated
        // footprints, so the caller can see which structures block the road. Nothing is written.
        if (!inspection.footprints().isEmpty()) {
            return new V4Result(V4Outcome.REJECTED_FOREIGN_STRUCTURE, 0,
                    columns.size(), inspection.inspectedStarts(),
                    inspection.inspectedPieces(), inspection.footprints());
        }

        // Each patch records the block read from the chunk at this moment as its expected state,
        // next to the planned replacement. The patches keep the bottom-up target order.
        String dimension = level.dimension().location().toString();
        // The set of planned addresses is read by the port predicate below.
        Set<V4Address> targetAddresses = new HashSet<>();
        List<CurrentChunkWriteTransaction.Patch<BlockState>> patches =
                new ArrayList<>(targets.size());
        for (V4Target target : targets) {
            targetAddresses.add(target.address());
            BlockState expected = chunk.getBlockState(new BlockPos(
                    target.address().x(), target.address().y(),
                    target.address().z()));
            patches.add(new CurrentChunkWriteTransaction.Patch(
                    dimension, target.address().x(), target.address().y(),
                    target.address().z(), target.phase(), expected,
                    target.replacement()));
        }
        // The port is bound to this chunk's coordinates and its full height range. The top bound
        // is getMaxBuildHeight() - 1 because that method's value is exclusive. The predicate
        // returns true exactly for patches whose address is not one of the planned targets. This
        // is the same polarity as the ownership predicate in apply, where true marks a cell
        // without authorization.
        NativeCurrentChunkWritePort port = NativeCurrentChunkWritePort
                .bindSuppliedCurrentChunk(
                        chunk, dimension, chunk.getPos().x, chunk.getPos().z,
                        chunk.getMinBuildHeight(), chunk.getMaxBuildHeight() - 1,
                        patch -> !targetAddresses.contains(
                                new V4Address(patch.x(), patch.y(), patch.z())));
        // Last look before writing: the binding must still be current and the pending V4
        // attachment still exact. Only then is the witness claimed, because claim is the last
        // operand of the short-circuit, so a stale binding or marker never reaches it. Any failure
        // here is reported as REJECTED_NO_FIRST_GENERATION_WITNESS, together with the scan counts.
        if (!binding.requireCurrent(level)
                || DeferredCurrentChunkPendingAttachment
                        .readV4PendingExact(chunk, level, marker).isEmpty()
                || !witness.claim(level, chunk)) {
            return rejectV4(V4Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS,
                    columns.size(), inspection.inspectedStarts(),
                    inspection.inspectedPieces(), List.of());
        }
        // The two hooks are handed to the transaction. Success is judged afterwards from its
        // outcome, APPLIED_UNCOMMITTED, together with a fresh readback.
        CurrentChunkWriteTransaction.Result applied =
                CurrentChunkWriteTransaction.applyWithPostApply(port, patches,
                        new CurrentChunkWriteTransaction.PostApply() {
                            @Override
                            public boolean accept(
                                    CurrentChunkWriteTransaction.Result result) {
                                // Keeps the writes only while the session is still bound and the
                                // pending V4 marker was moved to applied-recheck with this
                                // transaction's result. Any other recheck outcome refuses them.
                                return binding.sessionStillBound(level)
                                        && DeferredCurrentChunkPendingAttachment
                                                .markV4AppliedRecheck(chunk,
                                                        level, marker, result)
                                        == DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome
                                                .MARKED_APPLIED_RECHECK;
                            }

                            @Override
                            public void rollback(
                                    CurrentChunkWriteTransaction.Result result) {
                                // Puts the pending V4 marker back. RESTORED_PENDING and
                                // ALREADY_PENDING_EXACT both count as success. Any other outcome
                                // leaves the hook as an IllegalStateException that carries the
                                // outcome name.
                                DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome rollbackOutcome =
                                DeferredCurrentChunkPendingAttachment
                                        .restoreV4PendingAfterTransactionRollback(
                                                chunk, level, marker, result);
                                if (rollbackOutcome
                                        != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome
                                                .RESTORED_PENDING
                                        && rollbackOutcome
                                        != DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome
                                                .ALREADY_PENDING_EXACT) {
                                    throw new IllegalStateException(
                                            "V4_ROAD_PENDING_MARKER_ROLLBACK_FAILED:"
                                                    + rollbackOutcome);
                                }
                            }
                        });
        // Success needs both the transaction outcome and a readback in which every target now
        // holds its replacement. A mismatch reports REJECTED_TRANSACTION with the number of writes
        // that were attempted.
        if (applied.outcome()
                != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                || !exactV4Readback(chunk, targets)) {
            return new V4Result(V4Outcome.REJECTED_TRANSACTION,
                    applied.writesAttempted(), columns.size(),
                    inspection.inspectedStarts(),
                    inspection.inspectedPieces(), List.of());
        }
        return new V4Result(V4Outcome.APPLIED_RECHECK_UNCOMMITTED,
                applied.writesAttempted(), columns.size(),
                inspection.inspectedStarts(), inspection.inspectedPieces(),
                List.of());
    }

    /**
     * After a reload, confirms that a V4 response applied earlier is still in the chunk, without
     * writing anything. It rebuilds the targets from the same columns and requires the stored
     * applied evidence to carry the same marker, to report between 1 and the target count of
     * writes, and to match every target block exactly. Unlike applyV4, it needs no pending
     * attachment, no witness and no foreign scan.
     */
    static V4Result recheckV4Applied(
            V4RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            LevelChunk chunk,
            List<V4FirstConnectionPlan.RoadColumn> selectedColumns,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            DeferredCurrentChunkPendingAttachment.AppliedEvidence evidence) {
        // Same snapshot copy as in applyV4, with the same zero-column geometry rejection.
        final List<V4FirstConnectionPlan.RoadColumn> columns;
        try {
            columns = List.copyOf(selectedColumns);
        } catch (RuntimeException invalidColumn) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY, 0, 0, 0,
                    List.of());
        }
        ChunkKey chunkKey = chunk == null
                ? null
                : new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        // evidence.marker() is only called after the marker and evidence have been null-checked
        // earlier in the same short-circuit chain.
        if (columns.isEmpty() || chunkKey == null || marker == null
                || evidence == null
                || !evidence.marker().equals(marker)
                || !marker.equals(binding.markerFor(chunkKey))
                || !liveV4Current(binding, level, chunk)
                || !binding.authorizesColumns(chunkKey, columns)) {
            return rejectV4(V4Outcome.REJECTED_LIVE_BINDING, columns.size(),
                    0, 0, List.of());
        }
        List<V4Target> targets;
        try {
            targets = v4Targets(level, columns);
        } catch (RuntimeException invalidGeometry) {
            return rejectV4(V4Outcome.REJECTED_TARGET_GEOMETRY,
                    columns.size(), 0, 0, List.of());
        }
        // Example: three columns that expand to 27 targets accept evidence reporting 1 to 27
        // writes. Evidence with 0 or 28 writes is rejected, and so is any target block that no
        // longer matches its replacement.
        if (evidence.writesAttempted() < 1
                || evidence.writesAttempted() > targets.size()
                || !exactV4Readback(chunk, targets)) {
            return rejectV4(V4Outcome.REJECTED_TRANSACTION, columns.size(), 0,
                    0, List.of());
        }
        // An exact reload reports zero writes and zero scan counts, because nothing was written or
        // scanned.
        return new V4Result(V4Outcome.EXACT_RELOAD, 0, columns.size(), 0,
                0, List.of());
    }

    /**
     * Chunk liveness for the V4 binding. It makes the same holder and status checks as liveCurrent
     * but does not ask the binding whether it is current; applyV4 asks that separately just before
     * writing.
     */
    private static boolean liveV4Current(
            V4RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) {
            return false;
        }
        try {
            // Must run on the server thread, and the level must be the one the server currently
            // holds for its dimension, so a stale or detached level reference fails.
            if (chunk.getLevel() != level || level.getServer() == null
                    || !level.getServer().isSameThread()
                    || level.getServer().getLevel(level.dimension()) != level) {
                return false;
            }
            // The chunk counts as live only if all of these hold: the visible and updating holders
            // are the same object, nothing is loading into it, its FULL-status chunk and
            // getChunkNow both return this exact instance, and its full status is at least FULL.
            // An exception while probing means not live.
            long key = chunk.getPos().toLong();
            ChunkHolder visible =
                    level.getChunkSource().chunkMap.getVisibleChunkIfPresent(key);
            ChunkHolder updating =
                    level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(key);
            FullChunkStatus status = chunk.getFullStatus();
            return level.getChunkSource().getChunkNow(
                    chunk.getPos().x, chunk.getPos().z) == chunk
                    && visible != null && visible == updating
                    && visible.currentlyLoading == null
                    && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                    && status != null && status.isOrAfter(FullChunkStatus.FULL);
        } catch (RuntimeException invalidLiveState) {
            return false;
        }
    }

    /**
     * Expands every column into block targets, keyed by V4Address so the result runs bottom layer
     * first. Example: a column with roadY 64 over ground at 60 gives a surface at 64, STONE at 61
     * to 63, and AIR from 65 to max(60, 64 + 5) = 69, which is nine targets. Over ground at 72, no
     * support is added and the air runs from 65 to 72.
     */
    private static List<V4Target> v4Targets(
            ServerLevel level, List<V4FirstConnectionPlan.RoadColumn> columns) {
        TreeMap<V4Address, V4Target> targets = new TreeMap<>();
        for (V4FirstConnectionPlan.RoadColumn column : columns) {
            BlockState surface = v4SurfaceState(column);
            // The surface block itself, using the palette mapping below.
            putV4Target(targets, new V4Target(
                    new V4Address(column.blockX(), column.roadY(),
                            column.blockZ()),
                    WritePhase.SURFACE, surface));
            // Support fills only the gap strictly between natural ground and the road, leaving
            // both ends untouched. When the ground is at or above the road, this loop is skipped.
            if (column.naturalGroundY() < column.roadY()) {
                for (int y = column.naturalGroundY() + 1;
                        y < column.roadY(); y++) {
                    putV4Target(targets, new V4Target(
                            new V4Address(column.blockX(), y, column.blockZ()),
                            WritePhase.SUPPORT, Blocks.STONE.defaultBlockState()));
                }
            }
            // The clearance reaches at least the headroom above the road, and up to natural ground
            // when that is higher, so a road cut into raised terrain removes everything above it.
            int clearanceTop = Math.max(column.naturalGroundY(),
                    column.roadY() + V4_HEADROOM_BLOCKS);
            for (int y = column.roadY() + 1; y <= clearanceTop; y++) {
                putV4Target(targets, new V4Target(
                        new V4Address(column.blockX(), y, column.blockZ()),
                        WritePhase.EXCAVATE, Blocks.AIR.defaultBlockState()));
            }
        }
        // Build height is checked only after every column is expanded, so one bad column rejects
        // the whole set before any write.
        for (V4Address address : targets.keySet()) {
            if (level.isOutsideBuildHeight(address.y())) {
                throw new IllegalArgumentException(
                        "V4_ROAD_TARGET_OUTSIDE_BUILD_HEIGHT");
            }
        }
        // The limit counts distinct addresses after duplicates have been merged.
        if (targets.size() > 4_096) {
            throw new IllegalArgumentException("V4_ROAD_CHUNK_WRITE_LIMIT");
        }
        // The map's value order, by y then z then x, becomes the order of targets, patches and
        // readback.
        return List.copyOf(targets.values());
    }

    /**
     * Maps each palette material to one vanilla block state. The switch has no default, so a new
     * palette constant fails to compile until it is mapped here.
     */
    private static BlockState v4SurfaceState(
            V4FirstConnectionPlan.RoadColumn column) {
        return switch (V4RoadSurfacePalette.materialFor(column)) {
            case DARK_ASPHALT, FADED_TO_ASPHALT, ASPHALT_REPAIR ->
                    Blocks.GRAY_CONCRETE.defaultBlockState();
            case FADED_CENTER_MARKING ->
                    Blocks.WHITE_CONCRETE.defaultBlockState();
            case WORN_PAVING -> Blocks.SMOOTH_STONE.defaultBlockState();
            case CRACKED_PAVING ->
                    Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case PATCHED_PAVING -> Blocks.ANDESITE.defaultBlockState();
        };
    }

    /**
     * Two columns at the same x and z can produce the same address. A repeat is allowed only when
     * phase and replacement match exactly, and the first entry is kept. A cell asked to be both
     * AIR and STONE throws.
     */
    private static void putV4Target(Map<V4Address, V4Target> targets,
                                    V4Target target) {
        V4Target previous = targets.putIfAbsent(target.address(), target);
        if (previous != null && (!previous.replacement()
                .equals(target.replacement())
                || previous.phase() != target.phase())) {
            throw new IllegalArgumentException(
                    "V4_ROAD_CONFLICTING_TARGET_STATE");
        }
    }

    /**
     * Compares each target's replacement with the live chunk block and returns false at the first
     * mismatch.
     */
    private static boolean exactV4Readback(LevelChunk chunk,
                                           List<V4Target> targets) {
        for (V4Target target : targets) {
            if (!target.replacement().equals(chunk.getBlockState(
                    new BlockPos(target.address().x(),
                            target.address().y(), target.address().z())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists every structure start recorded at this chunk position and keeps the pieces whose 3D
     * bounding box contains at least one target address. Placeholder starts are counted and
     * skipped. Any null, unstable or over-limit input throws, so the caller gets either a full
     * scan or a rejection, never a partial result.
     */
    private static V4ForeignInspection inspectV4Foreign(
            LevelChunk chunk, List<V4Target> targets) {
        // Structure data is read through the chunk's own level, which must be a server level.
        if (!(chunk.getLevel() instanceof ServerLevel serverLevel)) {
            throw new IllegalStateException(
                    "V4_ROAD_FOREIGN_SCAN_NOT_SERVER_LEVEL");
        }
        // The predicate accepts every structure type, so no kind of structure is left out of the
        // scan.
        List<? extends StructureStart> starts = serverLevel.structureManager()
                .startsForStructure(chunk.getPos(), structure -> true);
        if (starts == null || starts.size() > MAX_V4_STRUCTURE_STARTS) {
            throw new IllegalStateException(
                    "V4_ROAD_STRUCTURE_START_LIMIT");
        }
        Registry<Structure> registry = serverLevel.registryAccess()
                .registryOrThrow(Registries.STRUCTURE);
        Map<String, V4FirstConnectionPlanner.ForeignFootprint> unique =
                new TreeMap<>();
        int inspectedStarts = 0;
        int inspectedPieces = 0;
        for (StructureStart start : starts) {
            inspectedStarts++;
            // A null start, or a start without a structure, throws. Because start is checked
            // before getStructure is called, a null start never reaches that call.
            Structure structure = start == null ? null : start.getStructure();
            if (structure == null || start == null) {
                throw new IllegalStateException(
                        "V4_ROAD_INVALID_STRUCTURE_START");
            }
            // The shared INVALID_START placeholder is skipped after being counted; any other
            // invalid start throws.
            if (start == StructureStart.INVALID_START) {
                continue;
            }
            if (!start.isValid()) {
                throw new IllegalStateException(
                        "V4_ROAD_UNSTABLE_STRUCTURE_START");
            }
            // An unregistered structure still gets a fixed identity, so it can be reported and
            // deduplicated like the others.
            ResourceLocation id = registry.getKey(structure);
            String identity = id == null
                    ? "unregistered:structure" : id.toString();
            List<StructurePiece> pieces = start.getPieces();
            if (pieces == null) {
                throw new IllegalStateException(
                        "V4_ROAD_NULL_STRUCTURE_PIECES");
            }
            // The piece counter keeps running across starts, so the limit applies to the total
            // number of pieces.
            for (StructurePiece piece : pieces) {
                inspectedPieces++;
                if (inspectedPieces > MAX_V4_STRUCTURE_PIECES
                        || piece == null || piece.getBoundingBox() == null) {
                    throw new IllegalStateException(
                            "V4_ROAD_STRUCTURE_PIECE_LIMIT");
                }
                BoundingBox box = piece.getBoundingBox();
                // A piece counts only if at least one target address lies inside its box; pieces
                // that miss every target are skipped.
                if (targets.stream().noneMatch(target -> insideV4(
                        box, target.address()))) {
                    continue;
                }
                // The footprint keeps only the x and z extents, although the overlap test used the
                // full 3D box.
                V4FirstConnectionPlanner.ForeignFootprint footprint =
                        new V4FirstConnectionPlanner.ForeignFootprint(
                                identity, box.minX(), box.minZ(),
                                box.maxX(), box.maxZ());
                // Keyed by identity and horizontal extent, so equal boxes from the same structure
                // are reported once, in key order. For example, two pieces of one structure that
                // both span 0,0..15,15 give a single footprint.
                unique.put(identity + "@" + box.minX() + ',' + box.minZ()
                        + ".." + box.maxX() + ',' + box.maxZ(), footprint);
            }
        }
        return new V4ForeignInspection(inspectedStarts, inspectedPieces,
                List.copyOf(unique.values()));
    }

    /**
     * All six bounds are inclusive, matching the inclusive min and max of a bounding box.
     */
    private static boolean insideV4(BoundingBox box, V4Address address) {
        return address.x() >= box.minX() && address.x() <= box.maxX()
                && address.y() >= box.minY() && address.y() <= box.maxY()
                && address.z() >= box.minZ() && address.z() <= box.maxZ();
    }

    /**
     * Rejections always report zero writes. The column count and scan counts are passed through
     * for diagnostics.
     */
    private static V4Result rejectV4(
            V4Outcome outcome, int columns, int starts, int pieces,
            List<V4FirstConnectionPlanner.ForeignFootprint> footprints) {
        return new V4Result(outcome, 0, columns, starts, pieces, footprints);
    }

    /**
     * One planned block: its address, its write phase and the exact replacement state. A null
     * component throws.
     */
    private record V4Target(V4Address address, WritePhase phase,
                            BlockState replacement) {
        private V4Target {
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(replacement, "replacement");
        }
    }

    /**
     * Ordered by y, then z, then x, so iterating a TreeMap goes bottom layer first and row by row
     * within each layer.
     */
    private record V4Address(int x, int y, int z)
            implements Comparable<V4Address> {
        @Override
        public int compareTo(V4Address other) {
            int byY = Integer.compare(y, other.y);
            if (byY != 0) {
                return byY;
            }
            int byZ = Integer.compare(z, other.z);
            return byZ != 0 ? byZ : Integer.compare(x, other.x);
        }
    }

    /**
     * Writes one native chunk slice. The gates run in order, so each rejection names its cause:
     * liveness, slice and pending marker, bridge-bank derivation and partition, first-generation
     * admission, city side, native scope, authorized roots, vehicle envelope, then ownership.
     * After the patches are built it re-checks the live state, runs the purpose gate for the kind
     * of work, and dispatches to the tunnel stages, the bridge-bank stages or one plain
     * transaction.
     */
    static Result apply(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            LevelChunk chunk,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            DeferredFirstGenerationAdmission admission,
            ChunkMaterializationContext chunkMaterializationContext,
            AuthorizedChunkWork authorized,
            ScopedVerifiedNativeChunkEvidence nativeEvidence,
            BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice,
            ReopenedNativeCurrentChunkDemand nativeDemand) {
        // Liveness comes first because every later check reads the binding and the chunk. A null
        // binding, level or chunk ends the call here.
        if (!liveCurrent(binding, level, chunk)) {
            return reject(Outcome.REJECTED_LIVE_BINDING);
        }
        // The slice must match the bound bundle, the marker and the world identity, and the chunk
        // must still hold exactly this pending marker.
        if (!exactSlice(binding, level, chunk, work, marker)
                || DeferredCurrentChunkPendingAttachment
                        .readPendingExact(chunk, level,
                                binding.bundle().archivePreflight(),
                                work.slice(), marker).isEmpty()) {
            return reject(Outcome.REJECTED_SLICE_OR_MARKER);
        }
        // The slice alone decides whether the tunnel path is taken.
        final boolean hasTunnel =
                !work.slice().tunnelConstructionGroups().isEmpty();
        final List<BridgeBankStagePlan.Group> bridgeBankGroups;
        try {
            // A derivation failure, IOException included, is reported with the exception class and
            // message and rejects the patches.
            bridgeBankGroups = BridgeBankStagePlan.derive(binding, level, work);
        } catch (IOException | RuntimeException unreadableRoot) {
            reportBridgeBankPatchFailure("DERIVE", unreadableRoot.getClass()
                    .getSimpleName() + ':' + unreadableRoot.getMessage(), binding, work);
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        final boolean hasBridgeBank = !bridgeBankGroups.isEmpty();
        // When tunnel groups are present, the bridge-bank groups must split the bridge-bank final
        // writes exactly. Without tunnels this check is not made here.
        if (hasTunnel
                && !bridgeBankPartitionMatches(work.slice(), bridgeBankGroups)) {
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // Admission must have been claimed for this bundle, context and slice. A null admission or
        // context rejects as first generation.
        if (admission == null || chunkMaterializationContext == null
                || !admission.claimedFor(binding.bundle(),
                        chunkMaterializationContext, work.slice())) {
            return reject(Outcome.REJECTED_FIRST_GENERATION);
        }
        if (!citySideCurrent(binding, level, work.slice().chunk())) {
            return reject(Outcome.REJECTED_CITY_SIDE);
        }
        // The native evidence must be active, authenticated, revalidated at use time, and scoped
        // to this dimension and chunk.
        if (nativeEvidence == null || !nativeScopeCurrent(
                nativeEvidence, work.slice())) {
            return reject(Outcome.REJECTED_NATIVE_SCOPE);
        }
        // The authorized work must come from this slice and this archive preflight, compared by
        // root hash.
        if (authorized == null
                || !authorized.sliceRootSha256()
                        .equals(work.slice().rootSha256())
                || !authorized.archivePreflightRootSha256().equals(
                        binding.bundle().archivePreflight().rootSha256())) {
            return reject(Outcome.REJECTED_AUTHORIZED_WORK);
        }
        // Surface classification is required for every slice, vehicle geometry only for
        // vehicle-capable slices. Both failures share REJECTED_VEHICLE_ENVELOPE.
        if (!authorized.surfaceClassificationAuthorizedFor(
                binding.bundle(), work.slice())) {
            return reject(Outcome.REJECTED_VEHICLE_ENVELOPE);
        }
        if (work.slice().vehicleCapable()
                && !authorized.vehicleGeometryAuthorizedFor(
                        binding.bundle(), work.slice())) {
            return reject(Outcome.REJECTED_VEHICLE_ENVELOPE);
        }
        // An inspection exception is reported, but it returns no obstruction because no cell
        // evidence exists.
        final CurrentChunkOwnershipEvidenceGate.Result ownership;
        try {
            ownership = CurrentChunkOwnershipEvidenceGate.inspect(
                    binding, binding.cityGateways(), level, chunk,
                    nativeEvidence, work, authorized);
        } catch (RuntimeException ownershipFailure) {
            reportOwnershipFailure("INSPECT_EXCEPTION",
                    ownershipFailure.getClass().getSimpleName() + ':'
                            + ownershipFailure.getMessage(), binding, work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN);
        }
        // First ownership check: every slice write must have an authorized cell. The detail and
        // the obstruction name the first failing write in slice order.
        if (!coversEveryWrite(ownership, work.slice())) {
            reportOwnershipFailure(
                    "WRITE_COVERAGE_REJECTED",
                    firstOwnershipFailureDetail(
                            ownership, work.slice().writes(), true),
                    binding, work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
                    firstOwnershipObstruction(
                            ownership, work.slice().writes(), true));
        }
        // Second check: adds the top-level flags and every non-write cell. The obstruction names
        // the first unauthorized cell in gate order, and it is null when only a flag failed.
        if (!nativeOwnershipComplete(ownership, work.slice())) {
            reportOwnershipFailure(
                    "OWNERSHIP_INCOMPLETE",
                    firstOwnershipFailureDetail(
                            ownership, work.slice().writes(), false),
                    binding, work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
                    firstOwnershipObstruction(
                            ownership, work.slice().writes(), false));
        }
        // Revalidation replays the issued ownership against the current state before any patch is
        // built.
        if (!CurrentChunkOwnershipEvidenceGate.revalidate(
                ownership, binding, binding.cityGateways(), level, chunk,
                nativeEvidence, work, authorized)) {
            reportOwnershipFailure("REVALIDATION_REJECTED",
                    "existing productive ownership replay rejected", binding,
                    work);
            return reject(Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN);
        }

        final List<CurrentChunkWriteTransaction.Patch<BlockState>> patches;
        final NativeCurrentChunkWritePort port;
        final NativeEvidenceExactRuntimeStateResolver resolver;
        final NativeBridgeClearanceExcavation.Plan clearancePlan;
        // All patch building runs in one try. Any exception, including a duplicate ownership cell
        // from indexCells, becomes a reported REJECTED_NATIVE_PATCHES.
        try {
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> aliases =
                    indexCells(ownership);
            // The predicate returns true for a patch address with no cell or an unauthorized cell,
            // or when the native scope has lapsed or the binding is no longer current. Scope and
            // binding are read again on each call, not captured. The footpath positions bound from
            // the authorized work are passed alongside.
            port = NativeCurrentChunkWritePort.bindSuppliedCurrentChunkWithRootyFootpath(
                    chunk, work.slice().dimension(),
                    work.slice().chunk().x(), work.slice().chunk().z(),
                    level.getMinBuildHeight(), level.getMaxBuildHeight() - 1,
                    patch -> {
                        CurrentChunkOwnershipEvidenceGate.Cell cell =
                                aliases.get(new Address(
                                        patch.x(), patch.y(), patch.z()));
                        return cell == null || !cell.worldWriteAuthorized()
                                || !nativeScopeCurrent(nativeEvidence, work.slice())
                                || !binding.requireCurrent(level);
                    },
                    NativeRootyGravelFootpathWrite.boundPositions(authorized));
            resolver = new NativeEvidenceExactRuntimeStateResolver(
                    nativeEvidence, ownership, work, authorized, nativeDemand);
            // Staged work builds its patches later, stage by stage, so this list stays empty. Only
            // bridge-bank work derives a staged clearance plan; tunnel-only work gets an empty
            // plan with no cleared cells.
            if (hasTunnel || hasBridgeBank) {
                patches = List.of();
                clearancePlan = hasBridgeBank
                        ? NativeBridgeClearanceExcavation.deriveStaged(
                                nativeDemand, nativeEvidence, ownership,
                                work, authorized)
                        : new NativeBridgeClearanceExcavation.Plan(
                                List.of(), Set.of());
            } else {
                // Plain work adapts all authorized writes at once, then derives clearance
                // excavation that is given those patches. In the combined list the authorized
                // patches come first and the clearance patches after them.
                List<CurrentChunkWriteTransaction.Patch<BlockState>> authorizedPatches =
                        AuthorizedCurrentChunkPatchAdapter.adapt(
                                authorized, work.slice(), port, resolver);
                clearancePlan = NativeBridgeClearanceExcavation.derive(
                        nativeDemand, nativeEvidence, ownership, work,
                        authorized, authorizedPatches);
                List<CurrentChunkWriteTransaction.Patch<BlockState>> combined =
                        new ArrayList<>(authorizedPatches.size()
                                + clearancePlan.patches().size());
                combined.addAll(authorizedPatches);
                combined.addAll(clearancePlan.patches());
                patches = List.copyOf(combined);
            }
        } catch (RuntimeException adapterFailure) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                    "NATIVE_PATCHES", "EXCEPTION",
                    adapterFailure.getClass().getSimpleName() + ':'
                            + adapterFailure.getMessage(),
                    binding.bundle().manifest().rootSha256(),
                    work.slice().chunk().x(), work.slice().chunk().z());
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }

        // Patch building reads world state, so every gate that could have changed in the meantime
        // is checked again. Any failure here is REJECTED_LIVE_BINDING.
        if (!liveCurrent(binding, level, chunk)
                || !exactSlice(binding, level, chunk, work, marker)
                || !nativeScopeCurrent(nativeEvidence, work.slice())
                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                        ownership, binding, binding.cityGateways(), level, chunk,
                        nativeEvidence, work, authorized)
                || !admission.claimedFor(binding.bundle(), chunkMaterializationContext, work.slice())
                || DeferredCurrentChunkPendingAttachment
                        .readPendingExact(chunk, level,
                                binding.bundle().archivePreflight(),
                                work.slice(), marker).isEmpty()) {
            return reject(Outcome.REJECTED_LIVE_BINDING);
        }
        // A slice with both tunnel and bridge-bank work must pass both staged checks. Only plain
        // work uses verify. Each failure is reported with its kind, which is TUNNEL, BRIDGE_BANK
        // or ORDINARY.
        if (hasTunnel) {
            NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verifyStaged(
                            binding, work, demandSlice, nativeDemand,
                            nativeEvidence, level, chunk, marker, authorized,
                            resolver, bridgeBankGroups, clearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "TUNNEL", binding, work);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        if (hasBridgeBank) {
            NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verifyBridgeBankStaged(
                            binding, work, demandSlice, nativeDemand,
                            nativeEvidence, level, chunk, marker, authorized,
                            resolver, bridgeBankGroups, clearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "BRIDGE_BANK", binding, work);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        if (!hasTunnel && !hasBridgeBank) {
            NativeCurrentChunkPurposeGate.Failure failure =
                    NativeCurrentChunkPurposeGate.verify(
                            binding, work, demandSlice, nativeDemand,
                            nativeEvidence, clearancePlan.clearedCells());
            if (failure != NativeCurrentChunkPurposeGate.Failure.NONE) {
                reportPurposeFailure(failure, "ORDINARY", binding, work);
                return reject(Outcome.REJECTED_NATIVE_PURPOSES);
            }
        }
        // Tunnel work takes priority. applyTunnelStages passes control to the bridge-bank stages
        // itself once every tunnel stage is complete.
        if (hasTunnel) {
            return applyTunnelStages(binding, level, chunk, work, marker,
                    admission, chunkMaterializationContext, authorized, nativeEvidence,
                    ownership, port, resolver, bridgeBankGroups, nativeDemand,
                    clearancePlan);
        }
        if (hasBridgeBank) {
            return applyBridgeBankStages(binding, level, chunk, work, marker,
                    admission, chunkMaterializationContext, authorized, nativeEvidence,
                    ownership, port, resolver, bridgeBankGroups, nativeDemand,
                    clearancePlan);
        }
        // Plain path: one transaction for all patches. accept re-checks liveness, scope,
        // ownership, admission and city side, then moves the marker to applied-recheck.
        CurrentChunkWriteTransaction.Result applied =
                CurrentChunkWriteTransaction.applyWithPostApply(port, patches,
                new CurrentChunkWriteTransaction.PostApply() {
                    @Override
                    public boolean accept(
                            CurrentChunkWriteTransaction.Result result) {
                        if (!liveCurrent(binding, level, chunk)
                                || !nativeScopeCurrent(nativeEvidence, work.slice())
                                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                        ownership, binding, binding.cityGateways(),
                                        level, chunk, nativeEvidence, work, authorized)
                                || !admission.claimedFor(
                                        binding.bundle(),
                                        chunkMaterializationContext,
                                        work.slice())
                                || !citySideCurrent(binding, level,
                                        work.slice().chunk())) {
                            return false;
                        }
                        return DeferredCurrentChunkPendingAttachment
                                .markAppliedRecheck(chunk, level,
                                        binding.bundle().archivePreflight(),
                                        work.slice(), marker, result)
                                == DeferredCurrentChunkPendingAttachment
                                        .RecheckOutcome.MARKED_APPLIED_RECHECK;
                    }

                    @Override
                    public void rollback(
                            CurrentChunkWriteTransaction.Result result) {
                        // Unlike the staged paths, this hook always tries to restore.
                        // ALREADY_PENDING_EXACT is accepted next to RESTORED_PENDING, which covers
                        // a marker that was never moved.
                        DeferredCurrentChunkPendingAttachment
                                .RollbackOutcome rollbackOutcome =
                        DeferredCurrentChunkPendingAttachment
                                .restorePendingAfterTransactionRollback(
                                        chunk, level,
                                        binding.bundle().archivePreflight(),
                                        work.slice(), marker, result);
                        if (rollbackOutcome
                                != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.RESTORED_PENDING
                                && rollbackOutcome
                                != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome
                                        .ALREADY_PENDING_EXACT) {
                            throw new IllegalStateException(
                                    "DEFERRED_CURRENT_CHUNK_MARKER_ROLLBACK_FAILED:"
                                            + rollbackOutcome);
                        }
                    }
                });
        // A non-success outcome is reported with its name and the attempted-write count before the
        // result is built.
        if (applied.outcome()
                != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                    "NATIVE_TRANSACTION", applied.outcome().name(),
                    "writes_attempted=" + applied.writesAttempted(),
                    binding.bundle().manifest().rootSha256(),
                    work.slice().chunk().x(), work.slice().chunk().z());
        }
        return new Result(applied.outcome()
                        == CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                : Outcome.REJECTED_TRANSACTION, applied.writesAttempted());
    }

    /**
     * Advances bridge-bank work by at most one journaled stage per call. Phases run in
     * EXECUTION_ORDER. A stage whose journal already reconciles COMPLETE is skipped, a CONFLICT
     * rejects, and the first open stage is journaled, re-checked and written, after which the call
     * returns. When nothing is left to write, it confirms all journals, barriers and final targets
     * and returns JOURNAL_TARGETS_RECHECK. Tunnel stages must be finished first.
     */
    private static Result applyBridgeBankStages(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            DeferredFirstGenerationAdmission admission,
            ChunkMaterializationContext context,
            AuthorizedChunkWork authorized,
            ScopedVerifiedNativeChunkEvidence nativeEvidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> groups,
            ReopenedNativeCurrentChunkDemand nativeDemand,
            NativeBridgeClearanceExcavation.Plan clearancePlan) {
        PreparedChunkSlice slice = work.slice();
        // Between one and eight groups are accepted, and the demand and clearance plan must be
        // present.
        if (groups.isEmpty() || groups.size() > 8
                || nativeDemand == null || clearancePlan == null) {
            reportBridgeBankPatchFailure("GROUP_COUNT", "groups="
                    + groups.size(), binding, work);
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        // Bridge-bank writes wait until every tunnel stage in the slice is complete and each
        // tunnel group's excavate barrier is ready.
        if (!tunnelStagesReadyForBridge(binding, level, chunk, marker, slice,
                port, authorized, resolver, groups)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
            // REMAINDER and CLEARANCE cover the whole slice, so they are journaled once under the
            // first group; every other phase runs once per group.
            List<BridgeBankStagePlan.Group> phaseGroups =
                    phase == BridgeBankStagePlan.Phase.REMAINDER
                    || phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? List.of(groups.getFirst()) : groups;
            for (BridgeBankStagePlan.Group group : phaseGroups) {
                Optional<BridgeBankStageJournal.Intent> preparedIntent =
                BridgeBankStageJournal.reopen(
                        level, chunk, marker, work, group, phase);
                BridgeBankStageJournal.Intent intent =
                        preparedIntent.orElse(null);
                // Clearance is skipped only when there is nothing to clear and no journal was
                // started. Other phases are skipped when this group has no cells for them.
                if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                    if (clearancePlan.patches().isEmpty() && intent == null) {
                        continue;
                    }
                } else if (!hasBridgeBankPhaseCells(
                        slice, groups, group, phase)) {
                    continue;
                }
                if (intent != null) {
                    BridgeBankStageJournal.Reconciliation reconciliation =
                    BridgeBankStageJournal.reconcileCurrentChunk(chunk, intent);
                    if (reconciliation
                            == BridgeBankStageJournal.Reconciliation.CONFLICT) {
                        reportBridgeBankPatchFailure("JOURNAL_CONFLICT",
                                phase.name(), binding, work);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    // A complete clearance journal together with new clearance patches means an
                    // obstacle appeared after clearance was done; this is rejected rather than
                    // cleared a second time.
                    if (reconciliation
                            == BridgeBankStageJournal.Reconciliation.COMPLETE) {
                        if (phase == BridgeBankStagePlan.Phase.CLEARANCE
                                && !clearancePlan.patches().isEmpty()) {
                            reportBridgeBankPatchFailure(
                                    "NEW_CLEARANCE_OBSTACLE",
                                    "journal already complete", binding, work);
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        continue;
                    }
                }
                // REMAINDER waits on every group's live barrier, because its cells belong to no
                // single group. Other phases wait only on their own group.
                List<BridgeBankStagePlan.Group> waitGroups =
                        phase == BridgeBankStagePlan.Phase.REMAINDER
                                ? groups : List.of(group);
                for (BridgeBankStagePlan.Group waitGroup : waitGroups) {
                    if (BridgeBankLiveBarrier.before(binding, level, waitGroup, phase)
                            != BridgeBankLiveBarrier.Outcome.READY) {
                        return reject(Outcome.STAGE_WAITING);
                    }
                }
                // A phase that has cells must produce patches; an empty list rejects instead of
                // committing an empty stage.
                final List<CurrentChunkWriteTransaction.Patch<BlockState>> stagePatches;
                try {
                    stagePatches = phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? NativeBridgeClearanceExcavation.stagedPatches(
                                clearancePlan, intent, nativeDemand, nativeEvidence,
                                ownership, work, authorized, port)
                            : AuthorizedCurrentChunkPatchAdapter.adaptBridgeBankStage(
                                authorized, slice, groups, group, phase, port, resolver, intent);
                    if (stagePatches.isEmpty()) {
                        reportBridgeBankPatchFailure(
                                "EMPTY_PHASE", phase.name(), binding, work);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                } catch (RuntimeException invalidPatches) {
                    reportBridgeBankPatchFailure(
                            "ADAPT", phase + ":" + invalidPatches.getClass()
                                    .getSimpleName() + ':'
                                    + invalidPatches.getMessage(),
                            binding, work);
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                // Journal before writing. A new intent is built from the stage patches, prepared
                // in the chunk, then reopened and compared with both the intent and the patches,
                // so the write goes ahead only when the stored journal reads back exactly. An
                // existing reopened intent is used as it is.
                BridgeBankStageJournal.Intent activeIntent = intent;
                if (activeIntent == null) {
                    try {
                        activeIntent = BridgeBankStageJournal.intent(
                                marker, group, phase, stagePatches);
                        if (!BridgeBankStageJournal.prepare(
                                level, chunk, marker, work, group, activeIntent)) {
                            reportBridgeBankPatchFailure(
                                    "PREPARE", phase.name(), binding, work);
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        Optional<BridgeBankStageJournal.Intent> reopenedIntent =
                                BridgeBankStageJournal.reopen(
                                        level, chunk, marker, work, group, phase);
                        if (!activeIntent.equals(reopenedIntent.orElse(null))
                                || !BridgeBankStageJournal.matchesTargetPatches(
                                        reopenedIntent.orElseThrow(),
                                        stagePatches)) {
                            reportBridgeBankPatchFailure(
                                    "REOPEN", phase.name(), binding, work);
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                    } catch (RuntimeException invalidJournal) {
                        reportBridgeBankPatchFailure(
                                "JOURNAL", phase + ":" + invalidJournal.getClass()
                                        .getSimpleName() + ':'
                                        + invalidJournal.getMessage(),
                                binding, work);
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                }
                // Checked again after journaling, because preparing and reopening the journal
                // touch chunk state.
                if (!liveCurrent(binding, level, chunk)
                        || !tunnelStagesReadyForBridge(binding, level, chunk,
                                marker, slice, port, authorized, resolver, groups)
                        || !exactSlice(binding, level, chunk, work, marker)
                        || !nativeScopeCurrent(nativeEvidence, slice)
                        || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                ownership, binding, binding.cityGateways(), level,
                                chunk, nativeEvidence, work, authorized)
                        || !admission.claimedFor(binding.bundle(), context, slice)
                        || DeferredCurrentChunkPendingAttachment
                                .readPendingExact(chunk, level,
                                        binding.bundle().archivePreflight(),
                                        slice, marker).isEmpty()) {
                    return reject(Outcome.REJECTED_LIVE_BINDING);
                }
                // activeIntent is reassigned above, so it cannot be captured by the anonymous
                // hook; this final copy can. The one-element array lets accept record whether it
                // published the marker.
                BridgeBankStageJournal.Intent expectedIntent = activeIntent;
                boolean[] stagePublished = {false};
                CurrentChunkWriteTransaction.Result applied =
                CurrentChunkWriteTransaction.applyWithPostApply(
                        port, stagePatches,
                        new CurrentChunkWriteTransaction.PostApply() {
                    @Override
                    public boolean accept(
                            CurrentChunkWriteTransaction.Result result) {
                        // The stage is kept only if the live state still holds and the chunk now
                        // reconciles COMPLETE against the journal intent.
                        if (!liveCurrent(binding, level, chunk)
                                || !tunnelStagesReadyForBridge(binding, level, chunk,
                                        marker, slice, port, authorized, resolver, groups)
                                || !nativeScopeCurrent(nativeEvidence, slice)
                                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                        ownership, binding, binding.cityGateways(),
                                        level, chunk, nativeEvidence, work, authorized)
                                || !admission.claimedFor(
                                        binding.bundle(), context, slice)
                                || !citySideCurrent(binding, level, slice.chunk())
                                || BridgeBankStageJournal.reconcileCurrentChunk(
                                        chunk, expectedIntent)
                                != BridgeBankStageJournal.Reconciliation.COMPLETE) {
                            return false;
                        }
                        // While other stages or final targets are still outstanding, the stage is
                        // kept without publishing, and the call returns STAGE_COMMITTED_PENDING.
                        if (!allBridgeBankStagesComplete(
                                level, chunk, marker, work, groups)
                                || !allFinalTargets(
                                        port, authorized, slice, resolver)) {
                            return true;
                        }
                        // For the last stage, the marker moves to applied-recheck, and accept
                        // keeps the writes only if that succeeded.
                        DeferredCurrentChunkPendingAttachment.RecheckOutcome outcome =
                                DeferredCurrentChunkPendingAttachment.markAppliedRecheck(
                                        chunk, level,
                                        binding.bundle().archivePreflight(),
                                        slice, marker, result);
                        stagePublished[0] = outcome
                                == DeferredCurrentChunkPendingAttachment
                                        .RecheckOutcome.MARKED_APPLIED_RECHECK;
                        return stagePublished[0];
                    }

                    @Override
                    public void rollback(
                            CurrentChunkWriteTransaction.Result result) {
                        // There is nothing to restore if this call never published the marker.
                        if (!stagePublished[0]) {
                            return;
                        }
                        DeferredCurrentChunkPendingAttachment.RollbackOutcome outcome =
                                DeferredCurrentChunkPendingAttachment
                                        .restorePendingAfterTransactionRollback(
                                                chunk, level,
                                                binding.bundle().archivePreflight(),
                                                slice, marker, result);
                        if (outcome
                                != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome.RESTORED_PENDING
                                && outcome
                                != DeferredCurrentChunkPendingAttachment
                                        .RollbackOutcome
                                        .ALREADY_PENDING_EXACT) {
                            throw new IllegalStateException(
                                    "BRIDGE_BANK_MARKER_ROLLBACK_FAILED:"
                                            + outcome);
                        }
                    }
                });
                // A failed stage transaction is returned with zero writes.
                if (applied.outcome()
                        != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
                    return reject(Outcome.REJECTED_TRANSACTION);
                }
                // After a committed stage, the queue is woken for this group. The call then ends,
                // so each call commits at most one stage.
                RoadDeferredCurrentChunkQueue.wakeBridgeBankAfterStageCommit(level, group);
                return new Result(stagePublished[0]
                                ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                                : Outcome.STAGE_COMMITTED_PENDING,
                        applied.writesAttempted());
            }
        }
        // Reached only when every phase was skipped or already complete. All journals, the tunnel
        // prerequisites and the final targets must agree, and each group's REMAINDER barrier must
        // be ready.
        if (!allBridgeBankStagesComplete(level, chunk, marker, work, groups)
                || !tunnelStagesReadyForBridge(binding, level, chunk, marker, slice,
                        port, authorized, resolver, groups)
                || !allFinalTargets(port, authorized, slice, resolver)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (BridgeBankStagePlan.Group group : groups) {
            if (BridgeBankLiveBarrier.before(
                    binding, level, group, BridgeBankStagePlan.Phase.REMAINDER)
                    != BridgeBankLiveBarrier.Outcome.READY) {
                return reject(Outcome.STAGE_WAITING);
            }
        }
        return new Result(Outcome.JOURNAL_TARGETS_RECHECK, 0);
    }

    /**
     * Tells whether a phase has work for a group. Named phases look at the group's own claims.
     * REMAINDER reports no work when the slice has tunnel groups or when two groups claim the same
     * position. Otherwise it has work if any slice write is claimed by no group. For example,
     * writes at A, B and C with groups claiming A and B leave C for REMAINDER.
     */
    static boolean hasBridgeBankPhaseCells(
            PreparedChunkSlice slice, List<BridgeBankStagePlan.Group> groups,
            BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase) {
        if (phase != BridgeBankStagePlan.Phase.REMAINDER) {
            return !group.claims(phase).isEmpty();
        }
        if (!slice.tunnelConstructionGroups().isEmpty()) {
            return false;
        }
        Set<BlockPos> claimed = new HashSet<>();
        for (BridgeBankStagePlan.Group candidate : groups) {
            for (PhysicalStructureClaim claim : candidate.localClaims()) {
                PreparedBlockWrite write = claim.write();
                if (!claimed.add(new BlockPos(
                        write.x(), write.y(), write.z()))) {
                    return false;
                }
            }
        }
        return slice.writes().stream().anyMatch(write -> !claimed.contains(
                new BlockPos(write.x(), write.y(), write.z())));
    }

    /**
     * Checks that the groups' local claims split the bridge-bank final writes exactly: no write is
     * claimed twice, none is missing and none is extra. With tunnels present, remainingFinalWrites
     * is also called, only so that an invalid tunnel slice throws. Any exception means no match.
     */
    static boolean bridgeBankPartitionMatches(
            PreparedChunkSlice slice, List<BridgeBankStagePlan.Group> groups) {
        try {
            if (!slice.tunnelConstructionGroups().isEmpty()) {
                TunnelPortalStageJournal.remainingFinalWrites(slice);
            }
            Set<PreparedBlockWrite> claimed = new HashSet<>();
            for (BridgeBankStagePlan.Group group : groups) {
                for (PhysicalStructureClaim claim : group.localClaims()) {
                    if (!claimed.add(claim.write())) {
                        return false;
                    }
                }
            }
            return claimed.equals(new HashSet<>(
                    TunnelPortalStageJournal.bridgeBankFinalWrites(slice)));
        } catch (RuntimeException invalidPartition) {
            return false;
        }
    }

    /**
     * Read-only counterpart of the loop in applyBridgeBankStages. A clearance phase with no
     * journal counts as done; every other phase with cells needs a journal that reconciles
     * COMPLETE.
     */
    private static boolean allBridgeBankStagesComplete(
            ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkWorkPackage work,
            List<BridgeBankStagePlan.Group> groups) {
        for (BridgeBankStagePlan.Phase phase : BridgeBankStagePlan.EXECUTION_ORDER) {
            for (BridgeBankStagePlan.Group group : phase
                    == BridgeBankStagePlan.Phase.REMAINDER
                    || phase == BridgeBankStagePlan.Phase.CLEARANCE
                            ? List.of(groups.getFirst()) : groups) {
                if (phase == BridgeBankStagePlan.Phase.CLEARANCE) {
                    Optional<BridgeBankStageJournal.Intent> journal =
                    BridgeBankStageJournal.reopen(
                            level, chunk, marker, work, group, phase);
                    if (journal.isPresent() && BridgeBankStageJournal.reconcileCurrentChunk(
                            chunk, journal.orElseThrow())
                            != BridgeBankStageJournal.Reconciliation.COMPLETE) {
                        return false;
                    }
                    continue;
                }
                if (!hasBridgeBankPhaseCells(work.slice(), groups, group, phase)) {
                    continue;
                }
                Optional<BridgeBankStageJournal.Intent> journal =
                BridgeBankStageJournal.reopen(
                        level, chunk, marker, work, group, phase);
                if (journal.isEmpty()
                        || BridgeBankStageJournal.reconcileCurrentChunk(
                        chunk, journal.orElseThrow()) != BridgeBankStageJournal
                        .Reconciliation.COMPLETE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Advances tunnel portal work by one journaled stage per call, through UNDERBUILD, SHELL,
     * FINALIZE, SET_SEAL and EXCAVATE in that order. Live station barriers gate the seal and
     * excavate phases. Once every stage is complete and the final targets outside bridge-bank
     * claims read back, it passes to the bridge-bank stages if there are any, or else returns
     * JOURNAL_TARGETS_RECHECK.
     */
    private static Result applyTunnelStages(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            LevelChunk chunk,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            DeferredFirstGenerationAdmission admission,
            ChunkMaterializationContext context,
            AuthorizedChunkWork authorized,
            ScopedVerifiedNativeChunkEvidence nativeEvidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> bridgeBankStages,
            ReopenedNativeCurrentChunkDemand nativeDemand,
            NativeBridgeClearanceExcavation.Plan clearancePlan) {
        PreparedChunkSlice slice = work.slice();
        // Only station-partitioned groups are accepted, and an empty group list rejects as well.
        if (slice.tunnelConstructionGroups().isEmpty()
                || slice.tunnelConstructionGroups().stream().anyMatch(
                        group -> !group.stationPartitionV8())) {
            return reject(Outcome.REJECTED_NATIVE_PATCHES);
        }
        for (TunnelPortalStageJournal.Phase phase : List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD,
                TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            // FINALIZE covers the slice's remaining final writes, so it runs once under the first
            // group.
            List<PreparedTunnelPortalConstructionGroup> groups =
                    phase == TunnelPortalStageJournal.Phase.FINALIZE
                            ? List.of(slice.tunnelConstructionGroups().getFirst())
                            : slice.tunnelConstructionGroups();
            for (PreparedTunnelPortalConstructionGroup group : groups) {
                if (!hasTunnelPhaseCells(slice, group, phase)) {
                    continue;
                }
                Optional<TunnelPortalStageJournal.Intent> preparedIntent =
                TunnelPortalStageJournal.reopen(
                        level, chunk, marker, slice, group, phase);
                TunnelPortalStageJournal.Intent intent = preparedIntent.orElse(null);
                if (intent != null) {
                    // For SET_SEAL, completion comes from reconcileSealHistory over the seal
                    // journal. Every other phase reconciles its intent against the chunk, with the
                    // forefield special case.
                    TunnelPortalStageJournal.Reconciliation reconciliation =
                            phase == TunnelPortalStageJournal.Phase.SET_SEAL
                                    ? TunnelPortalStageJournal.reconcileSealHistory(
                                    level, chunk, marker, slice, group)
                                    : reconcileTunnelStage(
                                            chunk, slice, group, intent);
                    if (reconciliation
                            == TunnelPortalStageJournal.Reconciliation.CONFLICT) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    if (reconciliation
                            == TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                        continue;
                    }
                }
                // Seal and excavation wait for their live station barriers, whether the stage
                // journal is new or reopened but unfinished.
                if (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                        && TunnelStationLiveBarrier.beforeSeal(binding, level, group)
                        != TunnelStationLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
                if (phase == TunnelPortalStageJournal.Phase.EXCAVATE
                        && TunnelStationLiveBarrier.beforeExcavate(
                                binding, level, group)
                        != TunnelStationLiveBarrier.Outcome.READY) {
                    return reject(Outcome.STAGE_WAITING);
                }
                final List<CurrentChunkWriteTransaction.Patch<BlockState>> stagePatches;
                try {
                    // EXCAVATE patches are also given the reopened SET_SEAL intent, or null if
                    // there is none. The other phases pass null in that position.
                    stagePatches = phase == TunnelPortalStageJournal.Phase.FINALIZE
                            ? AuthorizedCurrentChunkPatchAdapter.adaptTunnelFinalize(
                                    authorized, slice, port, resolver, intent)
                            : phase == TunnelPortalStageJournal.Phase.SET_SEAL
                                    ? AuthorizedCurrentChunkPatchAdapter.adaptTunnelSeal(
                                            authorized, slice, group, port,
                                            resolver, intent)
                                    : AuthorizedCurrentChunkPatchAdapter.adaptTunnelStage(
                                            authorized, slice, group, port, resolver,
                                            phase, intent,
                                            phase == TunnelPortalStageJournal.Phase.EXCAVATE
                                                    ? TunnelPortalStageJournal.reopen(
                                                            level, chunk, marker, slice,
                                                            group, TunnelPortalStageJournal.Phase.SET_SEAL)
                                                    .orElse(null)
                                                    : null);
                } catch (RuntimeException invalidPatches) {
                    return reject(Outcome.REJECTED_NATIVE_PATCHES);
                }
                TunnelPortalStageJournal.Intent activeIntent = intent;
                if (activeIntent == null) {
                    try {
                        // Journal entries store each patch position with state roots of the
                        // expected and replacement states, not the states themselves.
                        List<TunnelPortalStageJournal.Entry> journalEntries =
                                new ArrayList<>(stagePatches.size());
                        for (CurrentChunkWriteTransaction.Patch<BlockState> patch : stagePatches) {
                            journalEntries.add(new TunnelPortalStageJournal.Entry(
                                    patch.x(), patch.y(), patch.z(),
                                    TunnelPortalStageJournal.stateRoot(
                                            patch.expected()),
                                    TunnelPortalStageJournal.stateRoot(
                                            patch.replacement())));
                        }
                        activeIntent = TunnelPortalStageJournal.intent(
                                marker, group, phase, journalEntries);
                        if (!TunnelPortalStageJournal.prepare(
                                level, chunk, marker, slice, group, activeIntent)) {
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        Optional<TunnelPortalStageJournal.Intent> reopenedIntent =
                                TunnelPortalStageJournal.reopen(
                                        level, chunk, marker, slice, group, phase);
                        if (!activeIntent.equals(reopenedIntent.orElse(null))
                                || !TunnelPortalStageJournal.matchesTargetPatches(
                                        reopenedIntent.orElseThrow(), stagePatches)) {
                            return reject(Outcome.REJECTED_NATIVE_PATCHES);
                        }
                        // A freshly journaled seal that already reconciles against the chunk needs
                        // no write, so the phase is passed over.
                        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL
                                && TunnelPortalStageJournal.reconcileCurrentChunk(
                                        chunk, reopenedIntent.orElseThrow())
                                == TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                            continue;
                        }
                    } catch (RuntimeException invalidJournal) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                }
                if (!liveCurrent(binding, level, chunk)
                        || !exactSlice(binding, level, chunk, work, marker)
                        || !nativeScopeCurrent(nativeEvidence, slice)
                        || !CurrentChunkOwnershipEvidenceGate.revalidate(
                                ownership, binding, binding.cityGateways(), level,
                                chunk, nativeEvidence, work, authorized)
                        || !admission.claimedFor(binding.bundle(), context, slice)
                        || DeferredCurrentChunkPendingAttachment
                                .readPendingExact(chunk, level,
                                        binding.bundle().archivePreflight(),
                                        slice, marker).isEmpty()) {
                    return reject(Outcome.REJECTED_LIVE_BINDING);
                }
                // A forefield intent that needs no block write is checked against the chunk
                // instead of being run as a transaction. When it reconciles, neighbouring plan
                // groups are woken and the call reports a committed stage with zero writes.
                if (TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(
                        slice, group, activeIntent)) {
                    if (TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                            chunk, slice, group, activeIntent)
                            != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                        return reject(Outcome.REJECTED_NATIVE_PATCHES);
                    }
                    RoadDeferredCurrentChunkQueue.wakeLoadedAfterStageCommit(
                            level, TunnelStationLiveBarrier.adjacentPlanGroups(
                                    binding, group));
                    return new Result(Outcome.STAGE_COMMITTED_PENDING, 0);
                }
                TunnelPortalStageJournal.Intent expectedIntent = activeIntent;
                boolean[] stagePublished = {false};
                CurrentChunkWriteTransaction.Result applied =
                        CurrentChunkWriteTransaction.applyWithPostApply(
                                port, stagePatches,
                                new CurrentChunkWriteTransaction.PostApply() {
                                    @Override
                                    public boolean accept(
                                            CurrentChunkWriteTransaction.Result result) {
                                        // The stage is kept only if the live state still holds and
                                        // the chunk now reconciles COMPLETE against the journal
                                        // intent.
                                        if (!liveCurrent(binding, level, chunk)
                                                || !nativeScopeCurrent(
                                                        nativeEvidence, slice)
                                                || !CurrentChunkOwnershipEvidenceGate
                                                        .revalidate(
                                                                ownership, binding,
                                                                binding.cityGateways(),
                                                                level, chunk,
                                                                nativeEvidence,
                                                                work, authorized)
                                                || !admission.claimedFor(
                                                        binding.bundle(), context,
                                                        slice)
                                                || !citySideCurrent(
                                                        binding, level,
                                                        slice.chunk())
                                                || reconcileTunnelStage(
                                                        chunk, slice, group,
                                                        expectedIntent)
                                                != TunnelPortalStageJournal
                                                        .Reconciliation.COMPLETE) {
                                            return false;
                                        }
                                        // Publishing waits while any tunnel stage is open, any
                                        // bridge-bank work remains, or a final target does not
                                        // read back; the stage is still kept.
                                        if (!allTunnelStagesComplete(
                                                level, chunk, marker, slice)
                                                || !bridgeBankStages.isEmpty()
                                                || !allFinalTargets(
                                                        port, authorized,
                                                        slice, resolver)) {
                                            return true;
                                        }
                                        DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome outcome =
                                                DeferredCurrentChunkPendingAttachment
                                                        .markAppliedRecheck(
                                                                chunk, level,
                                                                binding.bundle()
                                                                        .archivePreflight(),
                                                                slice, marker, result);
                                        stagePublished[0] = outcome
                                                == DeferredCurrentChunkPendingAttachment
                                                .RecheckOutcome
                                                .MARKED_APPLIED_RECHECK;
                                        return stagePublished[0];
                                    }

                                    @Override
                                    public void rollback(
                                            CurrentChunkWriteTransaction.Result result) {
                                        // Nothing to restore unless this call moved the marker.
                                        if (!stagePublished[0]) {
                                            return;
                                        }
                                        DeferredCurrentChunkPendingAttachment
                                                .RollbackOutcome rollback =
                                                DeferredCurrentChunkPendingAttachment
                                                        .restorePendingAfterTransactionRollback(
                                                                chunk, level,
                                                                binding.bundle()
                                                                        .archivePreflight(),
                                                                slice, marker, result);
                                        if (rollback
                                                != DeferredCurrentChunkPendingAttachment
                                                        .RollbackOutcome
                                                        .RESTORED_PENDING
                                                && rollback
                                                != DeferredCurrentChunkPendingAttachment
                                                        .RollbackOutcome
                                                        .ALREADY_PENDING_EXACT) {
                                            throw new IllegalStateException(
                                                    "TUNNEL_MARKER_ROLLBACK_FAILED:"
                                                            + rollback);
                                        }
                                    }
                                });
                if (applied.outcome()
                        != CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED) {
                    return reject(Outcome.REJECTED_TRANSACTION);
                }
                // Neighbouring plan groups are woken after each committed stage, and the call
                // ends.
                RoadDeferredCurrentChunkQueue.wakeLoadedAfterStageCommit(
                        level, TunnelStationLiveBarrier.adjacentPlanGroups(
                                binding, group));
                return new Result(stagePublished[0]
                        ? Outcome.APPLIED_RECHECK_UNCOMMITTED
                        : Outcome.STAGE_COMMITTED_PENDING,
                        applied.writesAttempted());
            }
        }
        // With every stage complete, final targets are checked with the bridge-bank claim
        // addresses left out, since the bridge-bank stages write those.
        if (!allTunnelStagesComplete(level, chunk, marker, slice)
                || !allTunnelFinalTargets(port, authorized, slice, resolver,
                        bridgeBankStages)) {
            return reject(Outcome.STAGE_WAITING);
        }
        for (PreparedTunnelPortalConstructionGroup group
                : slice.tunnelConstructionGroups()) {
            if (TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) {
                return reject(Outcome.STAGE_WAITING);
            }
        }
        // Failures here return STAGE_WAITING rather than a rejection, so a later call retries.
        if (!liveCurrent(binding, level, chunk)
                || !nativeScopeCurrent(nativeEvidence, slice)
                || !CurrentChunkOwnershipEvidenceGate.revalidate(
                        ownership, binding, binding.cityGateways(), level, chunk,
                        nativeEvidence, work, authorized)
                || !admission.claimedFor(binding.bundle(), context, slice)
                || !citySideCurrent(binding, level, slice.chunk())
                || DeferredCurrentChunkPendingAttachment.readPendingExact(
                        chunk, level, binding.bundle().archivePreflight(),
                        slice, marker).isEmpty()) {
            return reject(Outcome.STAGE_WAITING);
        }
        // Tunnel work is done, so control passes to the bridge-bank stages within the same call.
        if (!bridgeBankStages.isEmpty()) {
            return applyBridgeBankStages(binding, level, chunk, work, marker,
                    admission, context, authorized, nativeEvidence, ownership, port,
                    resolver, bridgeBankStages, nativeDemand, clearancePlan);
        }
        return new Result(Outcome.JOURNAL_TARGETS_RECHECK, 0);
    }

    /**
     * True at once for slices without tunnels. Otherwise the chunk must be live, every tunnel
     * stage complete, the tunnel final targets in place, and every group's excavate barrier ready.
     */
    private static boolean tunnelStagesReadyForBridge(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice, NativeCurrentChunkWritePort port,
            AuthorizedChunkWork authorized,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> bridgeBankStages) {
        if (slice.tunnelConstructionGroups().isEmpty()) {
            return true;
        }
        if (!liveCurrent(binding, level, chunk)
                || !allTunnelStagesComplete(level, chunk, marker, slice)
                || !allTunnelFinalTargets(port, authorized, slice, resolver,
                        bridgeBankStages)) {
            return false;
        }
        for (PreparedTunnelPortalConstructionGroup group
                : slice.tunnelConstructionGroups()) {
            if (TunnelStationLiveBarrier.beforeExcavate(binding, level, group)
                    != TunnelStationLiveBarrier.Outcome.READY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the bridge-bank claim addresses to skip in the final-target check. Two groups
     * claiming the same address makes the check fail.
     */
    private static boolean allTunnelFinalTargets(
            NativeCurrentChunkWritePort port, AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            NativeEvidenceExactRuntimeStateResolver resolver,
            List<BridgeBankStagePlan.Group> bridgeBankStages) {
        Set<Address> bridgeBankFinalAddresses = new HashSet<>();
        for (BridgeBankStagePlan.Group group : bridgeBankStages) {
            for (PhysicalStructureClaim claim : group.localClaims()) {
                PreparedBlockWrite write = claim.write();
                if (!bridgeBankFinalAddresses.add(new Address(
                        write.x(), write.y(), write.z()))) {
                    return false;
                }
            }
        }
        return allFinalTargets(port, authorized, slice, resolver,
                bridgeBankFinalAddresses);
    }

    /**
     * FINALIZE and SET_SEAL are answered before the switch, so their throwing cases cannot be
     * reached from here; they are present because a switch expression over the enum must cover
     * every constant. For the other phases, any local cell of the matching stage counts, and
     * EXCAVATE looks for NATURAL_CLOSURE cells.
     */
    private static boolean hasTunnelPhaseCells(
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            TunnelPortalStageJournal.Phase phase) {
        if (phase == TunnelPortalStageJournal.Phase.FINALIZE) {
            return !TunnelPortalStageJournal.remainingFinalWrites(slice).isEmpty();
        }
        if (phase == TunnelPortalStageJournal.Phase.SET_SEAL) {
            return !TunnelStationTemporarySeal.bore(slice, group).isEmpty();
        }
        PreparedTunnelPortalConstructionGroup.Stage stage = switch (phase) {
            case UNDERBUILD -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
            case SHELL -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
            case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage
                    .NATURAL_CLOSURE;
            case FINALIZE -> throw new IllegalStateException("FINALIZE_ALREADY_HANDLED");
            case SET_SEAL -> throw new IllegalStateException("SET_SEAL_ALREADY_HANDLED");
        };
        return group.localCells().stream().anyMatch(cell -> cell.stage() == stage);
    }

    /**
     * Read-only counterpart of the loop in applyTunnelStages. Every phase with cells needs a
     * journal whose reconciliation is COMPLETE, using seal history for SET_SEAL.
     */
    private static boolean allTunnelStagesComplete(
            ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice) {
        for (TunnelPortalStageJournal.Phase phase : List.of(
                TunnelPortalStageJournal.Phase.UNDERBUILD,
                TunnelPortalStageJournal.Phase.SHELL,
                TunnelPortalStageJournal.Phase.FINALIZE,
                TunnelPortalStageJournal.Phase.SET_SEAL,
                TunnelPortalStageJournal.Phase.EXCAVATE)) {
            List<PreparedTunnelPortalConstructionGroup> groups =
                    phase == TunnelPortalStageJournal.Phase.FINALIZE
                            ? List.of(slice.tunnelConstructionGroups().getFirst())
                            : slice.tunnelConstructionGroups();
            for (PreparedTunnelPortalConstructionGroup group : groups) {
                if (!hasTunnelPhaseCells(slice, group, phase)) {
                    continue;
                }
                Optional<TunnelPortalStageJournal.Intent> intent =
                TunnelPortalStageJournal.reopen(
                        level, chunk, marker, slice, group, phase);
                if (intent.isEmpty()
                        || (phase == TunnelPortalStageJournal.Phase
                                        .SET_SEAL
                                ? TunnelPortalStageJournal.reconcileSealHistory(
                                        level, chunk, marker, slice, group)
                                : reconcileTunnelStage(
                                        chunk, slice, group,
                                        intent.orElseThrow()))
                                != TunnelPortalStageJournal.Reconciliation.COMPLETE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Forefield intents that need no write use their own reconciliation; all others compare the
     * journal with the chunk.
     */
    private static TunnelPortalStageJournal.Reconciliation
    reconcileTunnelStage(
            LevelChunk chunk, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            TunnelPortalStageJournal.Intent intent) {
        return TunnelPortalStageJournal.exactV9ForefieldAirNoWrite(
                slice, group, intent)
                ? TunnelPortalStageJournal.reconcileV9ForefieldNoWrite(
                        chunk, slice, group, intent)
                : TunnelPortalStageJournal.reconcileCurrentChunk(chunk, intent);
    }

    /**
     * Overload that leaves no addresses out.
     */
    private static boolean allFinalTargets(
            NativeCurrentChunkWritePort port, AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            NativeEvidenceExactRuntimeStateResolver resolver) {
        return allFinalTargets(port, authorized, slice, resolver, Set.of());
    }

    /**
     * The authorized and prepared write lists must have the same length and match index by index.
     * For each write outside the excluded set, the resolver must yield exactly one state, and it
     * must equal what the port reads. Any exception, checked or unchecked, counts as failure.
     */
    private static boolean allFinalTargets(
            NativeCurrentChunkWritePort port, AuthorizedChunkWork authorized,
            PreparedChunkSlice slice,
            NativeEvidenceExactRuntimeStateResolver resolver,
            Set<Address> stagingLifecycleAddresses) {
        if (authorized.writes().size() != slice.writes().size()) {
            return false;
        }
        try {
            for (int index = 0; index < slice.writes().size(); index++) {
                ResolvedBlockWrite resolved = authorized.writes().get(index);
                PreparedBlockWrite prepared = slice.writes().get(index);
                if (!resolved.write().equals(prepared)) {
                    return false;
                }
                if (stagingLifecycleAddresses.contains(new Address(
                        prepared.x(), prepared.y(), prepared.z()))) {
                    continue;
                }
                List<AuthorizedCurrentChunkPatchAdapter.ExactState> exact =
                        resolver.replacement(resolved.material());
                if (exact.size() != 1 || exact.getFirst() == null
                        || !port.read(prepared.x(), prepared.y(), prepared.z())
                        .equals(exact.getFirst().state())) {
                    return false;
                }
            }
            return true;
        } catch (Exception invalidFinal) {
            return false;
        }
    }

    /** Maps the read-only native chunk audit onto a reload outcome. */
    static ReloadOutcome recheckAppliedAfterReload(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            LevelChunk chunk,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        RoadReadOnlyNativeChunkAudit.AuditResult audit =
                RoadReadOnlyNativeChunkAudit.auditExact(
                        binding, level, chunk, work, marker);
        // The switch has no default, so a new audit outcome fails to compile until it is mapped.
        // Writer-attribution and target-binding failures both become REJECTED_TARGET_BINDING.
        return switch (audit.outcome()) {
            case INVALID_INPUT, NO_CURRENT_PLAN_BINDING, REJECTED_CURRENT_CHUNK,
                    STALE_DURING_READBACK -> ReloadOutcome.REJECTED_LIVE_BINDING;
            case NO_ROAD_SLICE, REJECTED_ARCHIVE_SLICE, MISSING_EXACT_APPLIED_RECHECK ->
                    ReloadOutcome.REJECTED_SLICE_OR_MARKER;
            case REJECTED_CITY_SIDE -> ReloadOutcome.REJECTED_CITY_SIDE;
            case REJECTED_WRITER_ATTRIBUTION, REJECTED_TARGET_BINDING ->
                    ReloadOutcome.REJECTED_TARGET_BINDING;
            case NATIVE_TARGET_MISMATCH -> ReloadOutcome.REJECTED_NATIVE_BLOCK_READBACK;
            case EXACT_CURRENT_NATIVE_TARGETS -> ReloadOutcome.EXACT_CURRENT_NATIVE_BLOCKS;
        };
    }

    /**
     * Same holder and status checks as liveV4Current, plus binding.requireCurrent, which is
     * checked before the chunk holders are read. Any runtime exception counts as not live.
     */
    static boolean liveCurrent(RoadRuntimePlanBinding.Binding binding,
                               ServerLevel level, LevelChunk chunk) {
        if (binding == null || level == null || chunk == null) {
            return false;
        }
        try {
            if (chunk.getLevel() != level
                    || level.getServer() == null
                    || !level.getServer().isSameThread()
                    || level.getServer().getLevel(level.dimension()) != level
                    || !binding.requireCurrent(level)) {
                return false;
            }
            long chunkKey = chunk.getPos().toLong();
            ChunkHolder visible =
                    level.getChunkSource().chunkMap.getVisibleChunkIfPresent(chunkKey);
            ChunkHolder updating =
                    level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(chunkKey);
            FullChunkStatus fullStatus = chunk.getFullStatus();
            return visible != null
                    && visible == updating
                    && visible.currentlyLoading == null
                    && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                    && level.getChunkSource().getChunkNow(
                            chunk.getPos().x, chunk.getPos().z) == chunk
                    && fullStatus != null
                    && fullStatus.isOrAfter(FullChunkStatus.FULL);
        } catch (RuntimeException invalidLiveChunk) {
            return false;
        }
    }

    /**
     * Ties the slice, the marker and the bound bundle to this world and chunk. It checks the seed;
     * the dimension of manifest, slice and marker; the chunk coordinates; the world identity,
     * cities index, road plan and slice roots; the archive preflight against bundle and slice; and
     * the protection mask root. A null binding or level throws inside the try and yields false.
     */
    private static boolean exactSlice(RoadRuntimePlanBinding.Binding binding,
                                      ServerLevel level, LevelChunk chunk,
                                      PreparedChunkWorkPackage work,
                                      DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (work == null || marker == null) {
            return false;
        }
        try {
            VerifiedRoadPlanBundle bundle = binding.bundle();
            PreparedChunkSlice slice = work.slice();
            String dimension = level.dimension().location().toString();
            ChunkKey chunkKey = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
            return bundle.manifest().worldSeed() == level.getSeed()
                    && dimension.equals(bundle.manifest().dimension())
                    && dimension.equals(slice.dimension())
                    && chunkKey.equals(slice.chunk())
                    && dimension.equals(marker.dimension())
                    && chunkKey.x() == marker.chunkX()
                    && chunkKey.z() == marker.chunkZ()
                    && bundle.manifest().worldIdentityRootSha256()
                            .equals(marker.worldIdentityRootSha256())
                    && binding.index().canonicalRootSha256()
                            .equals(marker.citiesIndexRootSha256())
                    && bundle.chunkArchive().planRootSha256()
                            .equals(marker.roadPlanRootSha256())
                    && slice.rootSha256().equals(marker.chunkSliceRootSha256())
                    && bundle.archivePreflight().matches(
                            bundle.manifest(), bundle.chunkArchive(),
                            bundle.materialPalette())
                    && bundle.archivePreflight().matchesSlice(slice)
                    && work.protectionMask().rootSha256()
                            .equals(slice.protectionMaskRootSha256());
        } catch (RuntimeException mismatch) {
            return false;
        }
    }

    /**
     * Every first external gateway profile in the chunk must have an exact contract and read back
     * as city-side ready, with the binding current at each step. The final requireCurrent means a
     * chunk without gateways still needs a current binding.
     */
    private static boolean citySideCurrent(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            ChunkKey key) {
        try {
            for (VerifiedFlatGatewayProfile gateway : binding.firstExternalProfilesIn(key)) {
                Optional<CityRoadGatewayContractV1> contract =
                        binding.exactContract(gateway);
                if (contract.isEmpty() || !binding.requireCurrent(level)
                        || !CurrentCitySideGatewayReadback.observe(
                                level, binding.ready(), contract.orElseThrow(),
                                gateway).citySideReady()) {
                    return false;
                }
            }
            return binding.requireCurrent(level);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Null evidence or a null slice throws inside the try and counts as out of scope.
     */
    private static boolean nativeScopeCurrent(
            ScopedVerifiedNativeChunkEvidence evidence,
            PreparedChunkSlice slice) {
        try {
            return evidence.active()
                    && evidence.nativeSourceAuthenticated()
                    && evidence.useTimeRevalidated()
                    && evidence.dimension().equals(slice.dimension())
                    && evidence.chunk().equals(slice.chunk());
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Each report helper sends a fixed category, a reason and a detail, together with the manifest
     * root and the slice chunk coordinates.
     */
    private static void reportOwnershipFailure(
            String reason, String detail,
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                "NATIVE_OWNERSHIP", reason, detail,
                binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(), work.slice().chunk().z());
    }

    /**
     * The work kind, such as TUNNEL, is passed as the detail, and the failure name as the reason.
     */
    private static void reportPurposeFailure(
            NativeCurrentChunkPurposeGate.Failure failure, String phase,
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                "NATIVE_PURPOSE", failure.name(),
                phase, binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(), work.slice().chunk().z());
    }

    private static void reportBridgeBankPatchFailure(
            String phase, String detail,
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work) {
        BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                "BRIDGE_BANK_PATCHES", phase, detail,
                binding.bundle().manifest().rootSha256(),
                work.slice().chunk().x(), work.slice().chunk().z());
    }

    /**
     * Diagnostic only; it finds the first blocking cell. With writeCoverage, it walks the writes
     * in order and flags the first whose cell is missing or unauthorized as a direct write; a
     * missing cell gives an all-null obstruction, whose kind is MISSING_EVIDENCE. Otherwise it
     * walks the gate's cells and sets directWrite when a write targets the cell. Any exception,
     * such as a duplicate cell, gives null.
     */
    static OwnershipObstruction firstOwnershipObstruction(
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            List<PreparedBlockWrite> writes,
            boolean writeCoverage) {
        try {
            if (ownership == null || writes == null) {
                return null;
            }
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            if (writeCoverage) {
                for (PreparedBlockWrite write : writes) {
                    CurrentChunkOwnershipEvidenceGate.Cell cell = cells.get(
                            new Address(write.x(), write.y(), write.z()));
                    if (cell == null || !cell.worldWriteAuthorized()) {
                        return obstruction(
                                write.x(), write.y(), write.z(), true, cell);
                    }
                }
                return null;
            }
            Set<Address> directWrites = new HashSet<>();
            for (PreparedBlockWrite write : writes) {
                directWrites.add(new Address(write.x(), write.y(), write.z()));
            }
            for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
                if (!cell.worldWriteAuthorized()) {
                    return obstruction(
                            cell.x(), cell.y(), cell.z(),
                            directWrites.contains(new Address(
                                    cell.x(), cell.y(), cell.z())), cell);
                }
            }
            return null;
        } catch (RuntimeException diagnosticFailure) {
            return null;
        }
    }

    private static OwnershipObstruction obstruction(
            int x, int y, int z, boolean directWrite,
            CurrentChunkOwnershipEvidenceGate.Cell cell) {
        return new OwnershipObstruction(x, y, z, directWrite,
                cell == null ? null : cell.citiesOwnership(),
                cell == null ? null : cell.protection(),
                cell == null ? null : cell.foreignOverlap());
    }

    /**
     * Text form of the same search, kept within the orchestrator's detail bound. A write with no
     * cell reads like "cell=3,70,-5;write=...;ownership=MISSING", and an unauthorized cell no
     * write targets shows NON_WRITE_DEMAND. With no rejected cell it lists the top-level flags and
     * the cell count. Errors become a short class-name marker.
     */
    static String firstOwnershipFailureDetail(
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            List<PreparedBlockWrite> writes,
            boolean writeCoverage) {
        try {
            if (ownership == null) {
                return "ownership=UNAVAILABLE";
            }
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            if (writeCoverage) {
                for (PreparedBlockWrite write : writes) {
                    CurrentChunkOwnershipEvidenceGate.Cell cell = cells.get(
                            new Address(write.x(), write.y(), write.z()));
                    if (cell == null || !cell.worldWriteAuthorized()) {
                        return ownershipCellDetail(
                                write.x(), write.y(), write.z(), write, cell);
                    }
                }
            } else {
                for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
                    if (cell.worldWriteAuthorized()) {
                        continue;
                    }
                    PreparedBlockWrite matchingWrite = writes.stream()
                            .filter(write -> write.x() == cell.x()
                                    && write.y() == cell.y()
                                    && write.z() == cell.z())
                            .findFirst()
                            .orElse(null);
                    return ownershipCellDetail(
                            cell.x(), cell.y(), cell.z(),
                            matchingWrite, cell);
                }
            }
            return "no_rejected_cell;productive="
                    + ownership.productivelyIssued()
                    + ";protection_known=" + ownership.completeProtectionKnown()
                    + ";foreign_absent=" + ownership.foreignAbsenceProved()
                    + ";cells=" + ownership.cells().size();
        } catch (RuntimeException diagnosticFailure) {
            return "diagnostic_unavailable="
                    + diagnosticFailure.getClass().getSimpleName();
        }
    }

    private static String ownershipCellDetail(
            int x, int y, int z, PreparedBlockWrite write,
            CurrentChunkOwnershipEvidenceGate.Cell cell) {
        return BoundNativeCurrentChunkWriteOrchestrator.boundedFailureDetail(
                "cell=" + x + ',' + y + ',' + z
                + ";write=" + (write == null
                        ? "NON_WRITE_DEMAND"
                        : write.phase().name() + '/' + write.materialRole().name()
                                + '/' + write.materialVariant().name())
                + (cell == null
                        ? ";ownership=MISSING"
                        : ";city=" + cell.citiesOwnership().name()
                                + ";protection=" + cell.protection().name()
                                + ";foreign=" + cell.foreignOverlap().name()));
    }

    /**
     * The same per-write check as the second half of the two-argument nativeOwnershipComplete,
     * without the top-level flags. A null ownership or slice throws inside the try and returns
     * false.
     */
    private static boolean coversEveryWrite(
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            PreparedChunkSlice slice) {
        try {
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            for (PreparedBlockWrite write : slice.writes()) {
                CurrentChunkOwnershipEvidenceGate.Cell cell = cells.get(
                        new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Requires the productive, protection-known, foreign-absence and world-write flags, then every
     * cell to be authorized. A result with no cells passes if the flags hold.
     */
    static boolean nativeOwnershipComplete(
            CurrentChunkOwnershipEvidenceGate.Result ownership) {
        if (ownership == null || !ownership.productivelyIssued()
                || !ownership.completeProtectionKnown()
                || !ownership.foreignAbsenceProved()
                || !ownership.worldWriteAuthorized()) {
            return false;
        }
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
            if (!cell.worldWriteAuthorized()) {
                return false;
            }
        }
        return true;
    }

    /** Also requires every slice write to have an authorized ownership cell. */
    static boolean nativeOwnershipComplete(
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            PreparedChunkSlice slice) {
        // The whole-result check runs first, then each slice write must find an authorized cell at
        // its exact position.
        if (ownership == null || slice == null
                || !nativeOwnershipComplete(ownership)) {
            return false;
        }
        try {
            Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                    indexCells(ownership);
            for (PreparedBlockWrite write : slice.writes()) {
                CurrentChunkOwnershipEvidenceGate.Cell cell = cells.get(
                        new Address(write.x(), write.y(), write.z()));
                if (cell == null || !cell.worldWriteAuthorized()) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Keys cells by position. A second cell at the same position throws, so callers never silently
     * pick one of two entries.
     */
    private static Map<Address, CurrentChunkOwnershipEvidenceGate.Cell>
    indexCells(CurrentChunkOwnershipEvidenceGate.Result ownership) {
        Map<Address, CurrentChunkOwnershipEvidenceGate.Cell> cells =
                new HashMap<>();
        for (CurrentChunkOwnershipEvidenceGate.Cell cell : ownership.cells()) {
            if (cells.putIfAbsent(new Address(
                    cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_NATIVE_PROTECTION_CELL");
            }
        }
        return cells;
    }

    /**
     * Every rejection reports zero writes and no obstruction.
     */
    private static Result reject(Outcome outcome) {
        return new Result(outcome, 0);
    }

    /**
     * The only path that attaches an obstruction, used for the two ownership-coverage failures in
     * apply.
     */
    private static Result reject(
            Outcome outcome, OwnershipObstruction obstruction) {
        return new Result(outcome, 0, obstruction);
    }

    /**
     * Plain position key; record equality lets it serve in hash maps and sets.
     */
    private record Address(int x, int y, int z) {
    }
}
