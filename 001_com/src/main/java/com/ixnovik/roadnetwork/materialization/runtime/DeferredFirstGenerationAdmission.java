/*
 * Grants one-shot admission for the deferred marker writer to write a chunk's first generation,
 * bound to one plan binding, level, chunk, work package and marker. Four factories build it, and
 * each returns null unless the admission is live and exact when issued. The grounds are a
 * first-generation witness, an ordinary issuance receipt, or durable tunnel-group or bridge-bank
 * records. canClaimFor re-runs every check. claimFor sets the claimed flag once and spends the
 * witness when one is used. claimedFor later confirms the claim without asking the spent witness
 * again.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.CitySideGatewayMaterialization;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.io.IOException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Capability-bound one-shot first-generation admission for the deferred marker writer. */
public final class DeferredFirstGenerationAdmission {
    private final RoadRuntimePlanBinding.Binding binding;
    private final ServerLevel level;
    private final LevelChunk chunk;
    private final PreparedChunkWorkPackage work;
    private final DeferredCurrentChunkMarkerCodec.Marker marker;
    private final RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness;
    /**
     * Set only by the factories: group resume for tunnel and bridge-bank records, ordinary resume
     * for receipts. When both are false, the admission depends on the witness.
     */
    private final boolean durableGroupResume;
    private final boolean durableOrdinaryResume;
    /**
     * Becomes true once in claimFor and is never reset, which makes the admission one-shot.
     */
    private boolean claimed;

    private DeferredFirstGenerationAdmission(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness,
            boolean durableGroupResume, boolean durableOrdinaryResume) {
        this.binding = binding;
        this.level = level;
        this.chunk = chunk;
        this.work = work;
        this.marker = marker;
        this.witness = witness;
        this.durableGroupResume = durableGroupResume;
        this.durableOrdinaryResume = durableOrdinaryResume;
    }

    static DeferredFirstGenerationAdmission issue(RoadRuntimePlanBinding.Binding binding,
            ServerLevel level, LevelChunk chunk, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        DeferredFirstGenerationAdmission admission = new DeferredFirstGenerationAdmission(
                binding, level, chunk, work, marker, witness, false, false);
        // Witness path: liveAndExact needs the witness to be valid for this level and chunk and an
        // ordinary receipt to reopen exactly. A null witness can never pass, so null is returned.
        return admission.liveAndExact() ? admission : null;
    }

    /** Reconstructs only from an exact ordinary issuance receipt. */
    static DeferredFirstGenerationAdmission issueOrdinaryResume(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
            PreparedChunkWorkPackage work, DeferredCurrentChunkMarkerCodec.Marker marker) {
        DeferredFirstGenerationAdmission admission = new DeferredFirstGenerationAdmission(
                binding, level, chunk, work, marker, null, false, true);
        return admission.liveAndExact() ? admission : null;
    }

    /** Admits only when every tunnel group of the slice is verified and exactly issued. */
    static DeferredFirstGenerationAdmission issueTunnelGroupResume(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
            PreparedChunkWorkPackage work, DeferredCurrentChunkMarkerCodec.Marker marker) {
        // At least one tunnel group is required; a slice without tunnel groups cannot resume
        // through this factory.
        if (binding == null || level == null || chunk == null || work == null
                || marker == null || work.slice().tunnelConstructionGroups().isEmpty()) {
            return null;
        }
        ReopenedNativeEvidenceBundle evidence = binding.nativeBundle().orElse(null);
        if (evidence == null) return null;
        // Each group must have access blocks or be a station partition, verify against the plan
        // and native evidence, and reopen an exact issuance record. One failing group rejects the
        // whole resume. The same checks run again in durableGroupsCurrent on every liveness check.
        for (PreparedTunnelPortalConstructionGroup group : work.slice()
                .tunnelConstructionGroups()) {
            if ((group.accessBlocks() < 1 && !group.stationPartitionV8())
                    || !TunnelPortalGroupPlanVerifier.verify(binding.bundle(),
                    evidence.completeDemand(), work, group, evidence.physicalPlan())
                    || !TunnelPortalGroupIssuanceStore.reopenExact(
                    level, chunk, marker, work.slice(), group)) return null;
        }
        DeferredFirstGenerationAdmission admission = new DeferredFirstGenerationAdmission(
                binding, level, chunk, work, marker, null, true, false);
        return admission.liveAndExact() ? admission : null;
    }

    static DeferredFirstGenerationAdmission issueBridgeBankResume(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
            PreparedChunkWorkPackage work, DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (binding == null || level == null || chunk == null || work == null || marker == null) return null;
        try {
            // An empty derived stage plan leaves nothing to resume. Derivation failures, checked
            // or unchecked, also produce null instead of propagating.
            if (BridgeBankStagePlan.derive(binding, level, work).isEmpty()) return null;
            DeferredFirstGenerationAdmission admission = new DeferredFirstGenerationAdmission(
                    binding, level, chunk, work, marker, null, true, false);
            return admission.liveAndExact() ? admission : null;
        } catch (IOException | RuntimeException exception) { return null; }
    }

    public synchronized boolean claimFor(
            VerifiedRoadPlanBundle verifiedBundle,
            ChunkMaterializationContext context, PreparedChunkSlice observed) {
        // The order matters. witness.claim runs only after every identity and liveness check
        // passes and only on the witness path, so a failed check never spends the witness. The
        // witness cannot be null there, because liveAndExact would already have failed.
        if (!canClaimFor(verifiedBundle, context, observed)
                || (!durableGroupResume && !durableOrdinaryResume && !witness.claim(level, chunk))) {
            return false;
        }
        claimed = true;
        return true;
    }

    public synchronized boolean canClaimFor(
            VerifiedRoadPlanBundle verifiedBundle,
            ChunkMaterializationContext context, PreparedChunkSlice observed) {
        // The bundle must be the binding's own bundle by reference. The observed slice must carry
        // the work slice's root and sit at the context's dimension and current chunk.
        return !claimed && verifiedBundle != null && context != null && observed != null
                && binding != null && verifiedBundle == binding.bundle()
                && work != null
                && observed.rootSha256().equals(work.slice().rootSha256())
                && context.dimension().equals(observed.dimension())
                && context.currentChunk().equals(observed.chunk()) && liveAndExact();
    }

    public synchronized boolean claimedFor(
            VerifiedRoadPlanBundle verifiedBundle,
            ChunkMaterializationContext context, PreparedChunkSlice observed) {
        return claimed && verifiedBundle != null && context != null && observed != null
                && binding != null && verifiedBundle == binding.bundle()
                && work != null
                && observed.rootSha256().equals(work.slice().rootSha256())
                && context.dimension().equals(observed.dimension())
                && context.currentChunk().equals(observed.chunk())
                && (durableGroupResume || ordinaryReceiptCurrent()) && liveAndExactExceptWitness();
    }

    public boolean completeNativeProtectionAndForeignAbsenceFor(
            VerifiedRoadPlanBundle bundle, ChunkMaterializationContext context,
            PreparedChunkSlice slice) {
        return false;
    }

    private boolean liveAndExact() {
        // The flags chosen by the factory decide which path can apply, and durableGroupsCurrent
        // refuses whenever a witness is present. Whichever path applies, the shared chunk, marker
        // and gateway checks must also hold.
        return ((durableGroupResume && durableGroupsCurrent())
                || (durableOrdinaryResume && ordinaryReceiptCurrent())
                || (witness != null && witness.validFor(level, chunk) && ordinaryReceiptCurrent()))
                && liveAndExactExceptWitness();
    }

    private boolean ordinaryReceiptCurrent() {
        // Always false for group resumes, so a receipt cannot satisfy claimedFor there. Otherwise
        // the issuance journal must reopen a receipt matching this level, chunk, binding, work and
        // marker.
        return !durableGroupResume && binding != null && work != null
                && OrdinaryFirstGenerationIssuanceJournal.reopenExact(
                level, chunk, binding, work, marker);
    }

    private boolean durableGroupsCurrent() {
        try {
            if (witness != null || binding == null || work == null
                    || !binding.requireCurrent(level)) return false;
            ReopenedNativeEvidenceBundle evidence = binding.nativeBundle().orElse(null);
            if (evidence == null) return false;
            // exact stays false unless at least one tunnel group or bridge-bank stage exists, so a
            // slice with neither is never accepted as a durable resume.
            boolean exact = false;
            for (PreparedTunnelPortalConstructionGroup group : work.slice()
                    .tunnelConstructionGroups()) {
                exact = true;
                if ((group.accessBlocks() < 1 && !group.stationPartitionV8())
                        || !TunnelPortalGroupPlanVerifier.verify(binding.bundle(),
                        evidence.completeDemand(), work, group, evidence.physicalPlan())
                        || !TunnelPortalGroupIssuanceStore.reopenExact(
                        level, chunk, marker, work.slice(), group)) return false;
            }
            // Every derived bridge-bank stage must reopen its journaled issue for this marker,
            // even on a tunnel-group resume.
            for (BridgeBankStagePlan.Group stage : BridgeBankStagePlan.derive(binding, level, work)) {
                exact = true;
                if (!BridgeBankStageJournal.reopenIssue(level, chunk, marker, work, stage)) return false;
            }
            // The binding is asked again after all reopen calls, so it must still be current at
            // the end.
            return exact && binding.requireCurrent(level);
        } catch (IOException | RuntimeException exception) { return false; }
    }

    /**
     * An unchecked failure in any readback counts as not live instead of escaping to callers such
     * as canClaimFor.
     */
    private boolean liveAndExactExceptWitness() {
        try {
            return liveAndExactExceptWitnessChecked();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private boolean liveAndExactExceptWitnessChecked() {
        // Requires the level's server thread, a current binding, and a chunk that belongs to this
        // level.
        if (binding == null || level == null || chunk == null || work == null
                || marker == null || chunk.getLevel() != level || level.getServer() == null
                || !level.getServer().isSameThread()
                || !binding.requireCurrent(level)) return false;
        VerifiedRoadPlanBundle operational = binding.bundle();
        PreparedChunkSlice slice = work.slice();
        // The archive preflight must still match the bundle's manifest, archive, palette and
        // slice. Every identity field of the marker must agree with the slice, level dimension,
        // chunk coordinates, world identity, cities index root, plan root and slice root. The
        // chunk must also hold a pending attachment that matches exactly.
        if (slice == null || !operational.archivePreflight().matches(
                operational.manifest(), operational.chunkArchive(), operational.materialPalette())
                || !operational.archivePreflight().matchesSlice(slice)
                || !marker.dimension().equals(slice.dimension())
                || !marker.dimension().equals(level.dimension().location().toString())
                || marker.chunkX() != chunk.getPos().x
                || marker.chunkZ() != chunk.getPos().z
                || !marker.worldIdentityRootSha256().equals(
                operational.manifest().worldIdentityRootSha256())
                || !marker.citiesIndexRootSha256().equals(binding.index().canonicalRootSha256())
                || !marker.roadPlanRootSha256().equals(operational.chunkArchive().planRootSha256())
                || !marker.chunkSliceRootSha256().equals(slice.rootSha256())
                || DeferredCurrentChunkPendingAttachment.readPendingExact(
                chunk, level, operational.archivePreflight(), slice, marker).isEmpty()) {
            return false;
        }
        // Each first external gateway profile in this chunk needs an exact contract whose city
        // side reads back as ready and materialized; a missing contract fails admission.
        for (VerifiedFlatGatewayProfile profile : binding.firstExternalProfilesIn(slice.chunk())) {
            CityRoadGatewayContractV1 contract = binding.exactContract(profile).orElse(null);
            if (contract == null || CurrentCitySideGatewayReadback
                    .observe(level, binding.ready(), contract, profile).status()
                    != CitySideGatewayMaterialization.Status.READY_CITY_SIDE_MATERIALIZED) {
                return false;
            }
        }
        // Asked again after the readbacks, so a binding that stops being current in the meantime
        // fails admission.
        return binding.requireCurrent(level);
    }
}
