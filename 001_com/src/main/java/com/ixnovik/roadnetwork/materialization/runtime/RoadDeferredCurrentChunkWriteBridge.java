/*
 * Re-checks one loaded chunk, on the server thread, against the road plan binding that is current
 * for it, and hands its deferred road slice to native write orchestration only after a chain of
 * gates passes. Control runs in this order: binding lookup and manifest identity checks, then
 * archive read, decode and preflight. After that come the applied and pending attachment markers,
 * city-side gateway readback for each gateway profile, admission issuance chosen by resume kind,
 * vehicle classification, the hot-path gate, and finally native execution. Each exit is mapped to
 * an Outcome. The binding's currency is re-checked after each step that reads or changes world
 * state, and two local labels track progress so failure reports can name the step reached.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.ChunkHotPath;
import com.ixnovik.roadnetwork.materialization.ChunkHotPathOutcome;
import com.ixnovik.roadnetwork.materialization.ChunkHotPathResult;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.NativeVehicleGeometryAuthorization;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.io.IOException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Holds only static entry points and classifiers; the private constructor keeps it from being
 * instantiated.
 */
final class RoadDeferredCurrentChunkWriteBridge {
    private RoadDeferredCurrentChunkWriteBridge() {
    }

    /**
     * Recheck without a first-generation witness: already-loaded city-side peers are not woken,
     * and ordinary slices are admitted through issueOrdinaryResume instead of issue.
     */
    static Outcome recheckLoaded(ServerLevel level, LevelChunk chunk) {
        return recheckLoaded(level, chunk, null);
    }

    /** Re-checks one loaded chunk against the current plan binding and dispatches its deferred road slice. */
    static Outcome recheckLoaded(
            ServerLevel level, LevelChunk chunk,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness firstGenerationWitness) {
        // Null inputs are rejected before the try block, so no failure is reported for them.
        if (level == null || chunk == null) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        // These three live outside the try so the catch can report progress: located stays null if
        // key construction throws, planRoot stays "UNAVAILABLE" until the bundle is read, and
        // transaction holds the name of the last stage entered.
        ChunkKey located = null;
        String planRoot = "UNAVAILABLE";
        String transaction = "CURRENT_BINDING";
        try {
            ChunkKey key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
            located = key;
            RoadRuntimePlanBinding.Binding binding =
                    RoadRuntimePlanBinding.INSTANCE.forChunk(level, key).orElse(null);
            // A chunk with no binding is rejected quietly, with no failure report.
            if (binding == null) {
                return Outcome.REJECTED_CALLBACK_OR_PLAN;
            }
            // The chunk must belong to this exact level instance, a server must exist, the call
            // must run on its thread, and the binding must still be current.
            if (chunk.getLevel() != level || level.getServer() == null
                    || !level.getServer().isSameThread() || !binding.requireCurrent(level)) {
                return Outcome.REJECTED_CALLBACK_OR_PLAN;
            }
            VerifiedRoadPlanBundle bundle = binding.bundle();
            planRoot = bundle.manifest().rootSha256();
            String dimension = level.dimension().location().toString();
            // The manifest must match the live world: seed, dimension id string and the world
            // identity root recorded in the binding's generation index. Any difference is treated
            // as a plan rejection, not a slice fault.
            if (bundle.manifest().worldSeed() != level.getSeed()
                    || !bundle.manifest().dimension().equals(dimension)
                    || !bundle.manifest().worldIdentityRootSha256().equals(
                    binding.index().generation().world().worldIdentityRootSha256())) {
                return Outcome.REJECTED_CALLBACK_OR_PLAN;
            }
            transaction = "ARCHIVE_READ_DECODE";
            // A null payload means the archive holds no slice for this key, so the chunk simply
            // has no road work. A decode that throws is caught below and reported with step
            // ARCHIVE_READ_DECODE.
            byte[] payload = bundle.chunkArchive().readExact(key);
            if (payload == null) {
                return Outcome.NO_ROAD_SLICE;
            }
            PreparedChunkWorkPackage prepared = PreparedChunkWorkCodec.decode(
                    payload, bundle.chunkArchive().planRootSha256(), dimension, key);
            transaction = "ARCHIVE_PREFLIGHT";
            // Preflight runs twice: first manifest, archive and palette together, then the decoded
            // slice's own root. Each mismatch is reported under its own code and returns
            // REJECTED_SLICE.
            if (!bundle.archivePreflight().matches(
                    bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())) {
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                        "DEFERRED_SLICE", "ARCHIVE_PREFLIGHT_MISMATCH", "manifest_archive_palette",
                        planRoot, key.x(), key.z());
                return Outcome.REJECTED_SLICE;
            }
            if (!bundle.archivePreflight().matchesSlice(prepared.slice())) {
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                        "DEFERRED_SLICE", "SLICE_PREFLIGHT_MISMATCH",
                        "slice=" + prepared.slice().rootSha256(), planRoot, key.x(), key.z());
                return Outcome.REJECTED_SLICE;
            }
            transaction = "MARKER_AND_CITY_SIDE";
            // The marker ties chunk coordinates to the world identity root, the canonical index
            // root, the archive plan root and the slice root. Both attachment reads below compare
            // the chunk's stored data against it.
            DeferredCurrentChunkMarkerCodec.Marker marker = new DeferredCurrentChunkMarkerCodec.Marker(
                    dimension, key.x(), key.z(), bundle.manifest().worldIdentityRootSha256(),
                    binding.index().canonicalRootSha256(),
                    bundle.chunkArchive().planRootSha256(), prepared.slice().rootSha256());
            // An applied marker wins over a pending one. The chunk was already written and has
            // been reloaded, so only a block readback is done, mapped by classifyAppliedReload,
            // and no new writes follow.
            if (DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(
                    chunk, level, bundle.archivePreflight(), prepared.slice(), marker).isPresent()) {
                return classifyAppliedReload(CurrentChunkWriteExecutor.recheckAppliedAfterReload(
                        binding, level, chunk, prepared, marker));
            }
            // With neither an applied nor a pending marker, the chunk recorded no deferred work
            // for this slice.
            if (DeferredCurrentChunkPendingAttachment.readPendingExact(
                    chunk, level, bundle.archivePreflight(), prepared.slice(), marker).isEmpty()) {
                return Outcome.REJECTED_UNMARKED_FULL_CHUNK;
            }
            // With no external profiles in this chunk the loop is skipped. Otherwise currency is
            // checked before and after each observation, so a binding replaced during readback is
            // caught before its result is used. The first status other than ready is reported and
            // returned.
            for (VerifiedFlatGatewayProfile profile : binding.firstExternalProfilesIn(key)) {
                CityRoadGatewayContractV1 contract = binding.exactContract(profile).orElse(null);
                if (contract == null || !binding.requireCurrent(level)) {
                    return Outcome.REJECTED_CALLBACK_OR_PLAN;
                }
                CurrentCitySideGatewayReadback.Observation city =
                        CurrentCitySideGatewayReadback.observe(level, binding.ready(), contract, profile);
                if (!binding.requireCurrent(level)) {
                    return Outcome.REJECTED_CALLBACK_OR_PLAN;
                }
                Outcome citySideOutcome = classifyCitySide(city);
                if (citySideOutcome != Outcome.READY_PENDING_NATIVE_SAFETY) {
                    BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                            "CITY_SIDE", citySideOutcome.name(), city.status() + ":" + city.detail(), planRoot, key.x(), key.z());
                    return citySideOutcome;
                }
            }
            // Only the witnessed path wakes already-loaded city-side peers.
            if (firstGenerationWitness != null) {
                RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedCitySidePeers(binding, level, chunk);
            }
            // The pending marker is read again after the city loop and peer wake; if it is gone or
            // the binding changed meanwhile, the chunk is rejected.
            if (DeferredCurrentChunkPendingAttachment.readPendingExact(
                    chunk, level, bundle.archivePreflight(), prepared.slice(), marker).isEmpty()
                    || !binding.requireCurrent(level)) {
                return Outcome.REJECTED_CALLBACK_OR_PLAN;
            }
            transaction = "GROUP_AND_ISSUANCE_ADMISSION";
            // A slice with tunnel construction groups, or with a non-empty bridge-bank stage plan,
            // needs a dedicated resume. Those resumes skip the issuance-journal gate below.
            boolean tunnelResumeDemanded = !prepared.slice().tunnelConstructionGroups().isEmpty();
            boolean bridgeBankResumeDemanded = !BridgeBankStagePlan.derive(
                    binding, level, prepared).isEmpty();
            boolean dedicatedResumeDemanded = tunnelResumeDemanded || bridgeBankResumeDemanded;
            // Ordinary resumes need a reopened issuance journal and, if present, a still valid witness.
            if (!dedicatedResumeDemanded
                    && (!OrdinaryFirstGenerationIssuanceJournal.reopenExact(
                    level, chunk, binding, prepared, marker)
                    || firstGenerationWitness != null
                    && !firstGenerationWitness.validFor(level, chunk))) {
                return Outcome.RELOADED_PENDING_REQUIRES_ISSUANCE_PROOF;
            }
            // Admission precedence is tunnel, then bridge bank, then ordinary. For example, a
            // slice with one tunnel group and bridge-bank stages gets issueTunnelGroupResume. An
            // ordinary resume with a witness goes through issue, and without one through
            // issueOrdinaryResume. A null admission counts as a plan rejection.
            DeferredFirstGenerationAdmission admission;
            if (tunnelResumeDemanded) {
                admission = DeferredFirstGenerationAdmission.issueTunnelGroupResume(
                        binding, level, chunk, prepared, marker);
            } else if (bridgeBankResumeDemanded) {
                admission = DeferredFirstGenerationAdmission.issueBridgeBankResume(
                        binding, level, chunk, prepared, marker);
            } else {
                admission = firstGenerationWitness == null
                        ? DeferredFirstGenerationAdmission.issueOrdinaryResume(
                        binding, level, chunk, prepared, marker)
                        : DeferredFirstGenerationAdmission.issue(
                        binding, level, chunk, prepared, marker, firstGenerationWitness);
            }
            if (admission == null) {
                return Outcome.REJECTED_CALLBACK_OR_PLAN;
            }
            var context = new ChunkMaterializationContext(
                    dimension, key, false, true, 4096);
            // A binding without a reopened native bundle returns NATIVE_DEMAND_UNAVAILABLE,
            // unreported.
            ReopenedNativeEvidenceBundle native_ = binding.nativeBundle().orElse(null);
            if (native_ == null) {
                return Outcome.NATIVE_DEMAND_UNAVAILABLE;
            }
            transaction = "VEHICLE_CLASSIFICATION";
            NativeVehicleGeometryAuthorization vehicleAuthorization =
                    native_.vehicleGeometryAuthorization().orElse(null);
            // Vehicle geometry authorization must exist and agree with the slice's classification.
            // The reason code separates absence from mismatch, and the detail records the slice's
            // vehicleCapable flag.
            if (vehicleAuthorization == null
                    || !vehicleAuthorization.matchesSliceClassification(
                    bundle, prepared.slice())) {
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                        "DEFERRED_SLICE",
                        vehicleAuthorization == null
                                ? "VEHICLE_GEOMETRY_UNAVAILABLE"
                                : "VEHICLE_CLASSIFICATION_MISMATCH",
                        "slice=" + prepared.slice().rootSha256()
                                + ";vehicle=" + prepared.slice().vehicleCapable(),
                        planRoot, key.x(), key.z());
                return Outcome.REJECTED_SLICE;
            }
            transaction = "HOT_PATH_AND_NATIVE_DISPATCH";
            // A non-authorized gate is reported under MATERIALIZATION_GATE but returned as
            // READY_PENDING_NATIVE_SAFETY rather than as a rejection.
            ChunkHotPathResult hotPath = new ChunkHotPath().prepareDeferredFirstGeneration(
                    bundle, context, admission, vehicleAuthorization);
            if (hotPath.outcome() != ChunkHotPathOutcome.AUTHORIZED) {
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                        "MATERIALIZATION_GATE", hotPath.outcome().name(),
                        hotPath.materializationFailure().name() + ":" + hotPath.reasonCode(),
                        bundle.manifest().rootSha256(), key.x(), key.z());
                return Outcome.READY_PENDING_NATIVE_SAFETY;
            }
            // This is the final currency check, made directly before any write is dispatched.
            if (!binding.requireCurrent(level)) {
                return Outcome.REJECTED_CALLBACK_OR_PLAN;
            }
            // orElseThrow assumes an authorized result carries work. If it is empty,
            // NoSuchElementException is caught below, reported with step
            // HOT_PATH_AND_NATIVE_DISPATCH, and returns REJECTED_SLICE.
            BoundNativeCurrentChunkWriteOrchestrator.Result result =
                    BoundNativeCurrentChunkWriteOrchestrator.execute(binding, level, chunk, prepared, marker, admission,
                            context, hotPath.authorizedWork().orElseThrow());
            CurrentChunkWriteExecutor.OwnershipObstruction obstruction = result.obstruction();
            // An obstruction is journaled and reported whatever the outcome is, even for the quiet
            // progress outcomes; the detail records whether journaling succeeded.
            if (obstruction != null) {
                boolean journaled = RoadWriterObstructionJournal.record(
                        level, chunk, binding, prepared, marker, obstruction);
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_OBSTRUCTION",
                        obstruction.kind().name(),
                        "cell=" + obstruction.x() + "," + obstruction.y() + "," + obstruction.z()
                                + ";direct_write=" + obstruction.directWrite()
                                + ";city=" + obstruction.city()
                                + ";protection=" + obstruction.protection()
                                + ";foreign=" + obstruction.foreign() + ";slice=" + prepared.slice().rootSha256()
                                + ";journal=" + journaled,
                        bundle.manifest().rootSha256(), key.x(), key.z());
            }
            // These four outcomes are progress states and are not reported; every other outcome is
            // reported under NATIVE_DISPATCH with its attempted write count.
            switch (result.outcome()) {
                case APPLIED_RECHECK_UNCOMMITTED, STAGE_COMMITTED_PENDING, STAGE_WAITING,
                        JOURNAL_TARGETS_RECHECK -> {
                }
                default -> BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_DISPATCH",
                        result.outcome().name(), "writes_attempted=" + result.writesAttempted(),
                        bundle.manifest().rootSha256(), key.x(), key.z());
            }
            // This switch has no default, so it must cover every result outcome, and a new
            // constant will not compile until it is mapped. Note that native-side rejections such
            // as REJECTED_EXECUTOR map to READY_PENDING_NATIVE_SAFETY, while demand-binding
            // rejections map to REJECTED_SLICE.
            return switch (result.outcome()) {
                case APPLIED_RECHECK_UNCOMMITTED -> Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
                case STAGE_COMMITTED_PENDING, STAGE_WAITING -> Outcome.READY_PENDING_NATIVE_SAFETY;
                case JOURNAL_TARGETS_RECHECK -> Outcome.JOURNAL_TARGETS_RECHECK;
                case REJECTED_DEMAND_BINDING, REJECTED_REOPENED_DEMAND -> Outcome.REJECTED_SLICE;
                case NATIVE_BUNDLE_UNAVAILABLE -> Outcome.NATIVE_DEMAND_UNAVAILABLE;
                case REJECTED_WORLD_AUTHORITY, REJECTED_NATIVE_CAPTURE,
                        REJECTED_NATIVE_REVALIDATION, REJECTED_EXECUTOR ->
                        Outcome.READY_PENDING_NATIVE_SAFETY;
            };
        } catch (IOException | RuntimeException error) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure("DEFERRED_SLICE_EXCEPTION",
                    error.getClass().getSimpleName(),
                    "step=" + transaction + ";chunk_known=" + (located != null) + ";"
                            + error.getMessage(),
                    planRoot, located == null ? 0 : located.x(), located == null ? 0 : located.z());
            return Outcome.REJECTED_SLICE;
        }
    }

    /**
     * A null reload asks for more proof. Only EXACT_CURRENT_NATIVE_BLOCKS counts as a confirmed
     * write, a readback rejection becomes a target mismatch, and every other reload value still
     * needs reload proof.
     */
    static Outcome classifyAppliedReload(CurrentChunkWriteExecutor.ReloadOutcome reload) {
        if (reload == null) {
            return Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
        }
        return switch (reload) {
            case EXACT_CURRENT_NATIVE_BLOCKS -> Outcome.EXACT_CURRENT_NATIVE_BLOCKS;
            case REJECTED_NATIVE_BLOCK_READBACK -> Outcome.APPLIED_RECHECK_TARGET_MISMATCH;
            default -> Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
        };
    }

    /**
     * A null observation is a city-side rejection. A materialized city side maps to
     * READY_PENDING_NATIVE_SAFETY, meaning the city is ready but native writing has not finished.
     * Stale epochs reject just as protection or geometry failures do.
     */
    static Outcome classifyCitySide(CurrentCitySideGatewayReadback.Observation observation) {
        if (observation == null) {
            return Outcome.REJECTED_CITY_SIDE;
        }
        return switch (observation.status()) {
            case READY_CITY_SIDE_MATERIALIZED -> Outcome.READY_PENDING_NATIVE_SAFETY;
            case PENDING_CITY_SIDE -> Outcome.PENDING_CITY_SIDE;
            case REJECTED_PROTECTION_OR_GEOMETRY, STALE_EPOCH -> Outcome.REJECTED_CITY_SIDE;
        };
    }

    /**
     * Results of one recheck. Several outcomes come from more than one path:
     * READY_PENDING_NATIVE_SAFETY, for instance, covers a ready city side, a closed hot-path gate
     * and native-side rejections.
     */
    enum Outcome {
        REJECTED_CALLBACK_OR_PLAN,
        NO_ROAD_SLICE,
        REJECTED_SLICE,
        REJECTED_UNMARKED_FULL_CHUNK,
        APPLIED_RECHECK_NEEDS_RELOAD_PROOF,
        APPLIED_RECHECK_TARGET_MISMATCH,
        JOURNAL_TARGETS_RECHECK,
        EXACT_CURRENT_NATIVE_BLOCKS,
        PENDING_CITY_SIDE,
        REJECTED_CITY_SIDE,
        RELOADED_PENDING_REQUIRES_ISSUANCE_PROOF,
        NATIVE_DEMAND_UNAVAILABLE,
        READY_PENDING_NATIVE_SAFETY;

        /**
         * PENDING_CITY_SIDE is the only outcome treated as a retryable city-side wait.
         */
        boolean retryableCitySidePending() {
            return this == PENDING_CITY_SIDE;
        }

        /**
         * Answers false for every constant, EXACT_CURRENT_NATIVE_BLOCKS included.
         */
        boolean materializationAuthorized() {
            return false;
        }

        /**
         * Answers false for every constant as well.
         */
        boolean completionPublished() {
            return false;
        }
    }
}
