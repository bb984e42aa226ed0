/*
 * Decides what happens to planned road work when a chunk loads, and returns an Outcome instead of
 * throwing. It checks the load callback against the level and chunk, then finds the plan binding
 * for the chunk. It confirms the plan's seed, dimension and world identity, then reads, decodes
 * and preflights the chunk's slice. A newly generated chunk gets a pending marker plus tunnel,
 * bridge-bank or ordinary first-generation journal entries. An existing chunk must already carry
 * an applied-recheck or pending marker. Accepted chunks wake already loaded peers through
 * RoadDeferredCurrentChunkQueue and are deferred to the full stage.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

public final class RoadRuntimeMaterializer {
    /**
     * Single shared instance; the private constructor prevents any other.
     */
    public static final RoadRuntimeMaterializer INSTANCE = new RoadRuntimeMaterializer();

    /**
     * Each return in onChunkLoad yields exactly one of these. Only the applied-recheck and
     * deferred values mean the chunk's slice was accepted.
     */
    public enum Outcome {
        NO_CURRENT_PLAN,
        NO_ROAD_SLICE,
        REJECTED_CALLBACK_OR_PLAN,
        REJECTED_SLICE,
        REJECTED_UNMARKED_FULL_CHUNK,
        REJECTED_PENDING_MARKER,
        APPLIED_RECHECK_NEEDS_RELOAD_PROOF,
        DEFERRED_TO_FULL
    }

    private RoadRuntimeMaterializer() {
    }

    /**
     * Package-private entry point. Every failed check returns a rejection value, and IOException
     * or RuntimeException from reading, decoding or bridge derivation is caught here.
     */
    Outcome onChunkLoad(ChunkEvent.Load event, ServerLevel level, LevelChunk chunk) {
        // The event must name this exact level and chunk by reference, and the chunk must belong
        // to the level. The call must also run on that server's own thread. Otherwise nothing is
        // read.
        if (event == null || level == null || chunk == null
                || event.getLevel() != level || event.getChunk() != chunk
                || chunk.getLevel() != level
                || level.getServer() == null || !level.getServer().isSameThread()) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        ChunkKey chunkKey = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        Optional<RoadRuntimePlanBinding.Binding> optionalBinding =
                RoadRuntimePlanBinding.INSTANCE.forChunk(level, chunkKey);
        if (optionalBinding.isEmpty()) {
            return Outcome.NO_CURRENT_PLAN;
        }
        RoadRuntimePlanBinding.Binding binding = optionalBinding.orElseThrow();
        // The binding is checked for currency here, and again before each tunnel and bridge
        // issuance below.
        if (!binding.requireCurrent(level)) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        VerifiedRoadPlanBundle bundle = binding.bundle();
        String dimensionId = level.dimension().location().toString();
        // Rejects a plan built for another seed or dimension, or for a world identity root other
        // than the one the bound index records.
        if (bundle.manifest().worldSeed() != level.getSeed()
                || !bundle.manifest().dimension().equals(dimensionId)
                || !bundle.manifest().worldIdentityRootSha256()
                .equals(binding.index().generation().world().worldIdentityRootSha256())) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        byte[] rawSlice;
        try {
            // A null result means the archive holds no slice for this key, which is a normal
            // outcome. A thrown failure rejects the slice instead.
            rawSlice = bundle.chunkArchive().readExact(chunkKey);
        } catch (IOException | RuntimeException exception) {
            return Outcome.REJECTED_SLICE;
        }
        if (rawSlice == null) {
            return Outcome.NO_ROAD_SLICE;
        }
        PreparedChunkWorkPackage works;
        try {
            // Decoding is tied to the archive's plan root, the dimension and the chunk key, so a
            // slice stored under another key or plan fails here.
            works = PreparedChunkWorkCodec.decode(
                    rawSlice,
                    bundle.chunkArchive().planRootSha256(),
                    dimensionId,
                    chunkKey);
        } catch (IOException | RuntimeException exception) {
            return Outcome.REJECTED_SLICE;
        }
        // Runs after decoding because matchesSlice needs the decoded slice, and both the
        // whole-archive check and the slice check must pass.
        if (!bundle.archivePreflight().matches(
                        bundle.manifest(),
                        bundle.chunkArchive(),
                        bundle.materialPalette())
                || !bundle.archivePreflight().matchesSlice(works.slice())) {
            return Outcome.REJECTED_SLICE;
        }
        // The marker pins the dimension, chunk coordinates, world identity root, index root, plan
        // root and slice root. Every stamp, journal call and marker read below receives this same
        // marker.
        DeferredCurrentChunkMarkerCodec.Marker marker =
                new DeferredCurrentChunkMarkerCodec.Marker(
                        dimensionId,
                        chunkKey.x(),
                        chunkKey.z(),
                        bundle.manifest().worldIdentityRootSha256(),
                        binding.index().canonicalRootSha256(),
                        bundle.chunkArchive().planRootSha256(),
                        works.slice().rootSha256());
        boolean newChunk;
        try {
            // An exception from isNewChunk is treated as a bad callback rather than a bad slice.
            newChunk = event.isNewChunk();
        } catch (RuntimeException exception) {
            return Outcome.REJECTED_CALLBACK_OR_PLAN;
        }
        if (newChunk) {
            DeferredCurrentChunkPendingAttachment.Outcome attachment =
                    DeferredCurrentChunkPendingAttachment.stampPendingAtFirstGeneration(
                            event, bundle.archivePreflight(), works.slice(), marker);
            // Both a fresh stamp and an exact existing pending marker let first-generation
            // issuance continue.
            if (attachment != DeferredCurrentChunkPendingAttachment.Outcome.STAMPED_PENDING
                    && attachment != DeferredCurrentChunkPendingAttachment
                    .Outcome.ALREADY_PENDING_EXACT) {
                return Outcome.REJECTED_PENDING_MARKER;
            }
            for (PreparedTunnelPortalConstructionGroup group
                    : works.slice().tunnelConstructionGroups()) {
                // The native bundle is read per group. If it is absent, any tunnel group rejects
                // the chunk.
                ReopenedNativeEvidenceBundle nativeBundle = binding.nativeBundle().orElse(null);
                if (!binding.requireCurrent(level)
                        || nativeBundle == null
                        || !TunnelPortalGroupPlanVerifier.verify(
                                bundle,
                                nativeBundle.completeDemand(),
                                works,
                                group,
                                nativeBundle.physicalPlan())
                        || !binding.requireCurrent(level)
                        || !TunnelPortalGroupIssuanceStore.issueAtFirstGeneration(
                                event, level, chunk, marker, works.slice(), group)) {
                    return Outcome.REJECTED_PENDING_MARKER;
                }
            }
            // Bridge-bank groups are derived again later for waking peers. A failure here rejects
            // the pending marker, while the later one rejects the slice.
            List<BridgeBankStagePlan.Group> bankGroups;
            try {
                bankGroups = BridgeBankStagePlan.derive(binding, level, works);
            } catch (IOException | RuntimeException exception) {
                return Outcome.REJECTED_PENDING_MARKER;
            }
            for (BridgeBankStagePlan.Group group : bankGroups) {
                if (!binding.requireCurrent(level)
                        || !BridgeBankStageJournal.issueAtFirstGeneration(
                        event, level, chunk, marker, works, group)) {
                    return Outcome.REJECTED_PENDING_MARKER;
                }
            }
            // Chunks without tunnel or bridge groups go through the ordinary issuance journal.
            if (works.slice().tunnelConstructionGroups().isEmpty() && bankGroups.isEmpty()) {
                // A fresh stamp issues a new ordinary journal entry. An already pending exact
                // marker reopens the existing entry instead.
                boolean ordinaryJournalReady = attachment
                        == DeferredCurrentChunkPendingAttachment.Outcome.STAMPED_PENDING
                        ? OrdinaryFirstGenerationIssuanceJournal.issueAtFirstGeneration(
                                event, level, chunk, binding, works, marker)
                        : OrdinaryFirstGenerationIssuanceJournal.reopenExact(
                                level, chunk, binding, works, marker);
                if (!ordinaryJournalReady) {
                    return Outcome.REJECTED_PENDING_MARKER;
                }
            }
        } else if (DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(
                        chunk, level, bundle.archivePreflight(), works.slice(), marker)
                .isPresent()) {
            RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedCitySidePeers(
                    binding, level, chunk);
            return Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
        } else if (DeferredCurrentChunkPendingAttachment.readPendingExact(
                        chunk, level, bundle.archivePreflight(), works.slice(), marker)
                .isEmpty()) {
            return Outcome.REJECTED_UNMARKED_FULL_CHUNK;
        }
        // Reached by new chunks that passed issuance and by existing chunks that carry an exact
        // pending marker.
        RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedCitySidePeers(
                binding, level, chunk);
        RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedGroupMembers(
                binding, level, chunk, works.slice().tunnelConstructionGroups());
        try {
            // If derivation fails here, the city-side and tunnel wakeups have already run.
            RoadDeferredCurrentChunkQueue.wakeAlreadyLoadedBridgeBankMembers(
                    binding, level, chunk, BridgeBankStagePlan.derive(binding, level, works));
        } catch (IOException | RuntimeException exception) {
            return Outcome.REJECTED_SLICE;
        }
        return Outcome.DEFERRED_TO_FULL;
    }
}
