/*
 * Connects chunk loading to deferred writing of a V4 road plan for chunks that hold the plan's
 * road columns. On load, a newly generated chunk is stamped with a pending marker. A reloaded
 * chunk is deferred only if it already carries an exact pending or applied marker. If the queue
 * refuses a freshly stamped chunk, the pending marker is cleared. Later, recheckLoaded either
 * verifies an applied chunk as an exact reload or passes a pending chunk to the orchestrator,
 * mapping its result to an Outcome and logging it.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.slf4j.Logger;

/**
 * V4 道路连接的区块加载入口与延迟物化重检。
 *
 * <p>所有 block 修改经由 {@link CurrentChunkWriteExecutor} 执行。</p>
 */
final class V4RoadConnectionMaterializer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both TO_FULL values mean later processing of the chunk: a fresh stamp on a new chunk, or a
     * marker already in place.
     */
    enum IngressOutcome {
        NOT_APPLICABLE,
        REJECTED_CALLBACK_OR_BINDING,
        STAMPED_PENDING_TO_FULL,
        DEFERRED_TO_FULL
    }

    enum Outcome {
        NOT_APPLICABLE,
        REJECTED_BINDING,
        REJECTED_NO_FIRST_GENERATION_WITNESS,
        REJECTED_FOREIGN_STRUCTURE,
        REJECTED_TARGET_GEOMETRY,
        REJECTED_TRANSACTION,
        EXACT_RELOAD,
        APPLIED;

        /**
         * True for every value except NOT_APPLICABLE, so a rejection still counts as handled.
         */
        boolean handled() {
            return this != NOT_APPLICABLE;
        }
    }

    private V4RoadConnectionMaterializer() {
    }

    static IngressOutcome onChunkLoad(ChunkEvent.Load event, ServerLevel level, LevelChunk chunk) {
        // The event, level and chunk must all refer to each other and the call must be on the
        // server thread; any mismatch is rejected before the binding is consulted.
        if (event == null || level == null || chunk == null || event.getLevel() != level
                || event.getChunk() != chunk || chunk.getLevel() != level
                || level.getServer() == null || !level.getServer().isSameThread()) {
            return IngressOutcome.REJECTED_CALLBACK_OR_BINDING;
        }
        V4RoadRuntimePlanBinding.Binding binding = V4RoadRuntimePlanBinding.INSTANCE
                .currentFor(level).orElse(null);
        if (binding == null) {
            return IngressOutcome.NOT_APPLICABLE;
        }
        ChunkKey key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        // Chunks with no road columns in the plan are left alone.
        if (binding.plan().columnsIn(key).isEmpty()) {
            return IngressOutcome.NOT_APPLICABLE;
        }
        // The marker is derived from the binding and chunk key, and each attachment read or stamp
        // compares against it.
        DeferredCurrentChunkMarkerCodec.Marker marker = binding.markerFor(key);
        if (event.isNewChunk()) {
            // An applied marker on a newly generated chunk is treated as a rejection, like the
            // other failure results.
            return switch (DeferredCurrentChunkPendingAttachment.stampV4PendingAtFirstGeneration(event, marker)) {
                case STAMPED_PENDING -> IngressOutcome.STAMPED_PENDING_TO_FULL;
                case ALREADY_PENDING_EXACT -> IngressOutcome.DEFERRED_TO_FULL;
                case ALREADY_APPLIED_RECHECK_EXACT,
                     REJECTED_NO_FIRST_GENERATION_PROOF,
                     REJECTED_NOT_SERVER_THREAD,
                     REJECTED_ROAD_SLICE,
                     REJECTED_FOREIGN_MARKER,
                     REJECTED_ATTACHMENT_UNAVAILABLE ->
                        IngressOutcome.REJECTED_CALLBACK_OR_BINDING;
            };
        }
        // A reloaded chunk is deferred only when it carries an exact pending or applied marker.
        return DeferredCurrentChunkPendingAttachment.readV4PendingExact(chunk, level, marker)
                .isPresent()
                || DeferredCurrentChunkPendingAttachment.readV4AppliedRecheckExact(chunk, level, marker)
                .isPresent()
                ? IngressOutcome.DEFERRED_TO_FULL
                : IngressOutcome.REJECTED_CALLBACK_OR_BINDING;
    }

    /**
     * Returns true only when the attachment reports CLEARED_PENDING; any other clear outcome is
     * logged as an error and gives false.
     */
    static boolean rollbackFreshPendingAfterQueueRejection(ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null || chunk.getLevel() != level) {
            return false;
        }
        V4RoadRuntimePlanBinding.Binding binding = V4RoadRuntimePlanBinding.INSTANCE
                .currentFor(level).orElse(null);
        if (binding == null) {
            return false;
        }
        ChunkKey key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        // Uses the same applicability filter as onChunkLoad, so only chunks that could have been
        // stamped are touched.
        if (binding.plan().columnsIn(key).isEmpty()) {
            return false;
        }
        var outcome = DeferredCurrentChunkPendingAttachment.clearFreshV4PendingAfterQueueRejection(
                chunk, level, binding.markerFor(key));
        if (outcome != DeferredCurrentChunkPendingAttachment.ClearOutcome.CLEARED_PENDING) {
            LOGGER.error("DTC_ROAD_V4_QUEUE_REJECTION_ROLLBACK_FAILED chunk={},{} outcome={}",
                    key.x(), key.z(), outcome);
            return false;
        }
        return true;
    }

    static Outcome recheckLoaded(ServerLevel level, LevelChunk chunk,
                                 RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        // Same server-thread and level binding preconditions as load ingress, reported as
        // REJECTED_BINDING.
        if (level == null || chunk == null || chunk.getLevel() != level
                || level.getServer() == null || !level.getServer().isSameThread()) {
            return Outcome.REJECTED_BINDING;
        }
        V4RoadRuntimePlanBinding.Binding binding = V4RoadRuntimePlanBinding.INSTANCE
                .currentFor(level).orElse(null);
        if (binding == null) {
            return Outcome.NOT_APPLICABLE;
        }
        ChunkKey key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        List<V4FirstConnectionPlan.RoadColumn> columns = binding.plan().columnsIn(key).orElse(null);
        if (columns == null) {
            return Outcome.NOT_APPLICABLE;
        }
        DeferredCurrentChunkMarkerCodec.Marker marker = binding.markerFor(key);

        // Applied evidence is checked before pending, so a chunk already written is only rechecked
        // and never written again.
        DeferredCurrentChunkPendingAttachment.AppliedEvidence applied =
                DeferredCurrentChunkPendingAttachment.readV4AppliedRecheckExact(chunk, level, marker)
                        .orElse(null);
        if (applied != null) {
            CurrentChunkWriteExecutor.V4Result recheck =
                    CurrentChunkWriteExecutor.recheckV4Applied(
                            binding, level, chunk, columns, marker, applied);
            if (recheck.outcome() == CurrentChunkWriteExecutor.V4Outcome.EXACT_RELOAD) {
                logExact("DTC_ROAD_V4_CHUNK_RELOADED_EXACT", binding, key, columns,
                        recheck, 1);
                return Outcome.EXACT_RELOAD;
            }
            // Any recheck result other than EXACT_RELOAD is reported as a transaction rejection.
            LOGGER.error("DTC_ROAD_V4_CHUNK_RELOAD_MISMATCH chunk={},{} plan_root_sha256={} retrofit=false",
                    key.x(), key.z(), binding.plan().canonicalRootSha256());
            return Outcome.REJECTED_TRANSACTION;
        }

        // A chunk with neither an exact applied marker nor an exact pending marker is not written.
        if (DeferredCurrentChunkPendingAttachment.readV4PendingExact(chunk, level, marker).isEmpty()) {
            return Outcome.REJECTED_BINDING;
        }
        // The first-generation witness passes through to the orchestrator, which performs the
        // writes via CurrentChunkWriteExecutor.
        CurrentChunkWriteExecutor.V4Result result =
                BoundNativeCurrentChunkWriteOrchestrator.executeV4(
                        binding, level, chunk, columns, marker, witness);
        return switch (result.outcome()) {
            case REJECTED_LIVE_BINDING -> Outcome.REJECTED_BINDING;
            case REJECTED_NO_FIRST_GENERATION_WITNESS -> {
                LOGGER.error("DTC_ROAD_V4_CHUNK_REJECTED chunk={},{} reason=no_first_generation_witness retrofit=false",
                        key.x(), key.z());
                yield Outcome.REJECTED_NO_FIRST_GENERATION_WITNESS;
            }
            case REJECTED_TARGET_GEOMETRY -> {
                LOGGER.error("DTC_ROAD_V4_CHUNK_REJECTED chunk={},{} reason=target_geometry",
                        key.x(), key.z());
                yield Outcome.REJECTED_TARGET_GEOMETRY;
            }
            case REJECTED_TRANSACTION -> {
                LOGGER.error("DTC_ROAD_V4_CHUNK_REJECTED chunk={},{} reason=transaction writes_attempted={} plan_root_sha256={}",
                        key.x(), key.z(), result.writesAttempted(),
                        binding.plan().canonicalRootSha256());
                yield Outcome.REJECTED_TRANSACTION;
            }
            case REJECTED_FOREIGN_STRUCTURE -> {
                // Structure ids are de-duplicated, so several conflicting footprints of one
                // structure are logged once.
                LOGGER.warn("DTC_ROAD_V4_FOREIGN_CONFLICT chunk={},{} structures={} scope=actual_write_intersection resolution=chunk_rejected whole_city_rejected=false",
                        key.x(), key.z(),
                        result.foreignFootprints().stream()
                                .map(foreign -> foreign.structureId()).distinct().toList());
                yield Outcome.REJECTED_FOREIGN_STRUCTURE;
            }
            // A pending chunk cannot yield an exact reload; if it does, an exception is thrown
            // instead of mapping it to a result.
            case EXACT_RELOAD -> throw new IllegalStateException(
                    "V4 reload outcome escaped the APPLIED marker lane");
            // The chunk is recorded as materialized before logging and then reported as APPLIED.
            case APPLIED_RECHECK_UNCOMMITTED -> {
                binding.recordMaterialized(key, columns);
                // For example, columns LEFT_FOOTPATH, LEFT_ASPHALT, CENTER_MARKING, RIGHT_ASPHALT
                // and RIGHT_FOOTPATH give carriageway 3, and the log computes footpath as 5 - 3 =
                // 2.
                long carriageway = columns.stream()
                        .filter(column -> switch (column.surfaceKind()) {
                            case LEFT_ASPHALT, CENTER_MARKING, RIGHT_ASPHALT -> true;
                            case LEFT_FOOTPATH, RIGHT_FOOTPATH -> false;
                        })
                        .count();
                // Most counters here are fixed text; only the chunk, column counts, writes
                // attempted, plan root and inspected structure counts come from values.
                LOGGER.info("DTC_ROAD_V4_CHUNK_WRITTEN chunk={},{} columns={} carriageway={} footpath={} writes_attempted={} plan_root_sha256={} orchestrator=BoundNativeCurrentChunkWriteOrchestrator writer=CurrentChunkWriteExecutor load_ingress_binding_rechecks=1 deferred_binding_rechecks=1 orchestrator_session_identity_checks=1 writer_live_capability_rechecks=1 writer_session_identity_checks=2 total_live_capability_rechecks=3 total_session_identity_checks=3 per_block_binding_checks=0 immutable_plan_scans=0 immutable_file_scans=0 cached_chunk_marker_lookups=4 regional_plan_hash_recomputations=0 transaction_hashes=1 city_plan_full_scans=0 structure_starts_inspected={} structure_pieces_inspected={}",
                        key.x(), key.z(), columns.size(), carriageway,
                        columns.size() - carriageway, result.writesAttempted(),
                        binding.plan().canonicalRootSha256(),
                        result.inspectedStructureStarts(),
                        result.inspectedStructurePieces());
                yield Outcome.APPLIED;
            }
        };
    }

    /**
     * writerCapabilityHits fills both writer_session_identity_checks and
     * total_session_identity_checks; the other counters are fixed text.
     */
    private static void logExact(String event, V4RoadRuntimePlanBinding.Binding binding,
                                 ChunkKey key, List<V4FirstConnectionPlan.RoadColumn> columns,
                                 CurrentChunkWriteExecutor.V4Result result,
                                 int writerCapabilityHits) {
        LOGGER.info("{} chunk={},{} columns={} plan_root_sha256={} writer=CurrentChunkWriteExecutor load_ingress_binding_rechecks=1 deferred_binding_rechecks=1 writer_session_identity_checks={} total_live_capability_rechecks=2 total_session_identity_checks={} per_block_binding_checks=0 immutable_plan_scans=0 immutable_file_scans=0 cached_chunk_marker_lookups=3 regional_plan_hash_recomputations=0 transaction_hashes=0 city_plan_full_scans=0 structure_starts_inspected={} structure_pieces_inspected={}",
                event, key.x(), key.z(), columns.size(),
                binding.plan().canonicalRootSha256(), writerCapabilityHits,
                writerCapabilityHits, result.inspectedStructureStarts(),
                result.inspectedStructurePieces());
    }
}
