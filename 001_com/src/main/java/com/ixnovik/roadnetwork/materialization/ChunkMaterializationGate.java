/*
 * Decides whether a prepared chunk slice may be written. It runs a fixed sequence of checks on the
 * bundle, chunk context, slice and protection mask, and the first failed check becomes the failure
 * code of the returned decision. On success it pairs each write with its resolved palette material
 * and seals the results into AuthorizedChunkWork, carrying a shared issue proof that only this
 * class can create. The public authorize method always rejects. The package-private
 * natural-generation and deferred entry points both feed authorizeChecked, and the deferred flag
 * switches the generation, admission, structure and vehicle rules. Each call builds its own
 * MutableReceipt, which counts examined writes and writes per phase and is frozen into whichever
 * decision is returned.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.SourceManifestSliceRef;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.materialization.runtime.DeferredFirstGenerationAdmission;
import com.ixnovik.roadnetwork.persistence.NativeVehicleGeometryAuthorization;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructurePart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Deterministic sealer. It emits {@link AuthorizedChunkWork} only after every source,
 * counter and mask constraint passes, and it performs no block write itself.
 */
public final class ChunkMaterializationGate {

    /**
     * The private constructor means only this class can create the proof object that
     * AuthorizedChunkWork receives.
     */
    static final class VerifiedIssue
            implements AuthorizedChunkWork.IssueProof {
        private VerifiedIssue() {}
    }

    // Phase order used to index the receipt's per-phase write counters.
    private static final WritePhase[] WRITE_PHASES = WritePhase.values();

    // Single issue proof handed to every authorized work item.
    private static final VerifiedIssue VERIFIED_ISSUE = new VerifiedIssue();

    /**
     * Checks the arguments for null and then always rejects with the missing-handoff failure and
     * an empty receipt; none of the bundle or write checks run.
     */
    public MaterializationDecision authorize(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            PreparedChunkSlice slice,
            LocalWriteProtectionMask protectionMask) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(protectionMask, "protectionMask");
        return reject(
                MaterializationFailure.MISSING_AUTHENTICATED_RUNTIME_GATEWAY_HANDOFF,
                new MutableReceipt());
    }

    /**
     * Package-private bridge for the authenticated runtime path. It rejects an unverified
     * dispatch before running the shared bundle, protection and write checks.
     */
    MaterializationDecision authorizeAfterAuthenticatedRuntimeGateway(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            PreparedChunkSlice slice,
            LocalWriteProtectionMask protectionMask,
            ChunkHotPath.AuthenticatedRuntimeDispatch dispatch) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(protectionMask, "protectionMask");
        // An invalid dispatch throws instead of returning a rejection decision, and this happens
        // before any check runs.
        if (!ChunkHotPath.isAuthenticatedRuntimeDispatch(dispatch)) {
            throw new IllegalArgumentException("invalid authenticated runtime dispatch");
        }
        // On the natural-generation path there is no admission and no native vehicle
        // authorization, so a vehicle-capable slice depends only on the palette's envelope flag.
        return authorizeChecked(bundle, context, slice, protectionMask, null, null, false);
    }

    /**
     * Deferred path for chunks that were already generated; it requires an admission
     * that can be claimed for this bundle, context and slice.
     */
    MaterializationDecision authorizeDeferredFirstGeneration(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            PreparedChunkSlice slice,
            LocalWriteProtectionMask protectionMask,
            DeferredFirstGenerationAdmission admission) {
        // Passes no native vehicle authorization. The deferred vehicle check in authorizeChecked
        // rejects a null authorization with VEHICLE_ENVELOPE_UNVERIFIED.
        return authorizeDeferredFirstGeneration(
                bundle, context, slice, protectionMask, admission, null);
    }

    MaterializationDecision authorizeDeferredFirstGeneration(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            PreparedChunkSlice slice,
            LocalWriteProtectionMask protectionMask,
            DeferredFirstGenerationAdmission admission,
            NativeVehicleGeometryAuthorization nativeVehicleAuthorization) {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(protectionMask, "protectionMask");
        return authorizeChecked(
                bundle, context, slice, protectionMask, admission,
                nativeVehicleAuthorization, true);
    }

    private MaterializationDecision authorizeChecked(
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            PreparedChunkSlice slice,
            LocalWriteProtectionMask protectionMask,
            DeferredFirstGenerationAdmission deferredAdmission,
            NativeVehicleGeometryAuthorization nativeVehicleGeometryAuthorization,
            boolean deferredFirstGeneration) {
        // A new receipt per call keeps the counts tied to this decision alone.
        MaterialPaletteSnapshot palette = bundle.materialPalette();
        MutableReceipt receipt = new MutableReceipt();

        if (deferredFirstGeneration) {
            // The deferred path needs a claimable admission for a chunk that was generated before
            // and is not generating now. Every failure here reports the handoff failure rather
            // than a generation-specific code.
            if (deferredAdmission == null
                    || context.naturallyGenerating()
                    || !context.previouslyGenerated()
                    || !preflightDeferredAdmission(
                            deferredAdmission, bundle, context, slice)) {
                return reject(
                        MaterializationFailure.MISSING_AUTHENTICATED_RUNTIME_GATEWAY_HANDOFF,
                        receipt);
            }
        } else {
            // The natural path is the inverse: the chunk must be generating now and must not have
            // been generated before.
            if (!context.naturallyGenerating()) {
                return reject(MaterializationFailure.NOT_NATURAL_GENERATION, receipt);
            }
            if (context.previouslyGenerated()) {
                return reject(MaterializationFailure.PREVIOUSLY_GENERATED_CHUNK, receipt);
            }
        }
        if (!bundle.hasVerifiedPersistedGatewayPublication()) {
            return reject(MaterializationFailure.MISSING_PRODUCTIVE_GATEWAY, receipt);
        }

        VerifiedChunkArchivePreflight archivePreflight =
                bundle.archivePreflight();
        // The archive preflight must match the bundle's own manifest, archive and palette, and it
        // must also accept this particular slice.
        if (!archivePreflight.matches(
                bundle.manifest(),
                bundle.chunkArchive(),
                palette)
                || !archivePreflight.matchesSlice(slice)) {
            return reject(MaterializationFailure.MISSING_OR_MISMATCHED_ARCHIVE_PREFLIGHT,
                    receipt);
        }
        if (!bundle.chunkArchive().planRootSha256().equals(slice.planRootSha256())) {
            return reject(MaterializationFailure.PLAN_ROOT_MISMATCH, receipt);
        }
        // The manifest, context and slice must share one dimension, and the context's current
        // chunk must be the slice's chunk.
        if (!bundle.manifest().dimension().equals(context.dimension())
                || !context.dimension().equals(slice.dimension())
                || !context.currentChunk().equals(slice.chunk())) {
            return reject(MaterializationFailure.CHUNK_ADDRESS_MISMATCH, receipt);
        }
        // The mask must be built for the same dimension and chunk, and its root hash must be the
        // one the slice records.
        if (!slice.dimension().equals(protectionMask.dimension())
                || !slice.chunk().equals(protectionMask.chunk())
                || !slice.protectionMaskRootSha256().equals(protectionMask.rootSha256())) {
            return reject(MaterializationFailure.PROTECTION_MASK_MISMATCH, receipt);
        }
        if (slice.writes().size() > context.maxBlockWrites()
                || !LocalWriteProtectionMask.withinCellVolumeProbeBudget(
                        slice.writes().size(),
                        protectionMask.volumes().size())) {
            // Reject slices above the caller's write budget or the mask's probe budget.
            return reject(MaterializationFailure.WRITE_BUDGET_EXCEEDED, receipt);
        }
        // Structure writes require an engineered-structure proof that is bound to the
        // verified bundle and covers the engineered writes exactly.
        boolean hasIntrinsicStructureWrites = slice.hasIntrinsicStructureWrites();
        if (hasIntrinsicStructureWrites
                && !slice.structureProof().hasEngineeredStructure()) {
            return reject(MaterializationFailure.UNVERIFIED_STRUCTURE_MANIFEST, receipt);
        }
        if (slice.structureProof().hasEngineeredStructure()
                && !matchesVerifiedBundle(bundle, slice.structureProof())) {
            return reject(MaterializationFailure.UNVERIFIED_STRUCTURE_BUNDLE_BINDING, receipt);
        }
        // Coverage is required whenever the slice has intrinsic structure writes or carries an
        // engineered proof, even if it has no intrinsic writes.
        if ((hasIntrinsicStructureWrites || slice.structureProof().hasEngineeredStructure())
                && !slice.structureProof().coversEngineeredWritesExactly(slice.writes())) {
            return reject(MaterializationFailure.UNVERIFIED_STRUCTURE_WRITE_COVERAGE, receipt);
        }
        // This runs after the binding and coverage checks, so a natural-path slice with a bad
        // proof reports that earlier failure instead of this one.
        if ((hasIntrinsicStructureWrites || slice.structureProof().hasEngineeredStructure())
                && !deferredFirstGeneration) {
            // Only the deferred path may authorize structure writes.
            return reject(
                    MaterializationFailure.MISSING_AUTHENTICATED_PHYSICAL_STRUCTURE_EVIDENCE,
                    receipt);
        }
        if (!slice.materialPaletteRootSha256().equals(palette.rootSha256())) {
            return reject(MaterializationFailure.MATERIAL_PALETTE_ROOT_MISMATCH, receipt);
        }
        if (!palette.isFullyVerified()) {
            return reject(MaterializationFailure.UNVERIFIED_MATERIAL_PALETTE, receipt);
        }
        // Every deferred slice, vehicle-capable or not, needs a native authorization that agrees
        // with the slice's classification.
        if (deferredFirstGeneration
                && (nativeVehicleGeometryAuthorization == null
                || !nativeVehicleGeometryAuthorization
                        .matchesSliceClassification(bundle, slice))) {
            return reject(MaterializationFailure.VEHICLE_ENVELOPE_UNVERIFIED, receipt);
        }
        if (slice.vehicleCapable()) {
            // On the deferred path the authorization cannot be null here, because the check above
            // already rejected that case.
            boolean vehicleAuthorized = deferredFirstGeneration
                    ? nativeVehicleGeometryAuthorization.authorizes(bundle, slice)
                    : palette.completeVehicleEnvelopeVerified();
            if (!vehicleAuthorized) {
                return reject(MaterializationFailure.VEHICLE_ENVELOPE_UNVERIFIED, receipt);
            }
        }

        List<ResolvedBlockWrite> resolvedWrites = new ArrayList<>(slice.writes().size());
        // Writes are checked in slice order; the first protected or unresolved write
        // rejects the whole slice.
        for (PreparedBlockWrite write : slice.writes()) {
            // The counter is incremented before the write is checked, so a rejection counts the
            // failing write too. If the third write is protected, examinedWrites is 3, while the
            // phase counts include only the first two.
            receipt.examinedWrites++;
            if (protectionMask.forbidsCurrentChunkCell(write.x(), write.y(), write.z())) {
                return reject(MaterializationFailure.PROTECTED_WRITE, receipt);
            }
            ResolvedMaterial material = palette.materialOrNull(write.materialSlot());
            if (material == null) {
                // The failure code depends on the write's variant: FULL_BLOCK reports a missing
                // role, and every other variant reports a missing slot.
                return reject(
                        write.materialVariant() == MaterialVariant.FULL_BLOCK
                                ? MaterializationFailure.MISSING_MATERIAL_ROLE
                                : MaterializationFailure.MISSING_MATERIAL_SLOT,
                        receipt);
            }
            // The phase ordinal indexes the per-phase array, which is sized from WRITE_PHASES.
            receipt.writesByPhase[write.phase().ordinal()]++;
            resolvedWrites.add(new ResolvedBlockWrite(write, material));
        }

        // The receipt is frozen once, so the work item and the decision hold the same receipt.
        MaterializationReceipt acceptedReceipt = receipt.freeze();
        AuthorizedChunkWork authorized = new AuthorizedChunkWork(
                archivePreflight, slice, resolvedWrites,
                nativeVehicleGeometryAuthorization, acceptedReceipt, VERIFIED_ISSUE);
        return new MaterializationDecision(
                Optional.of(authorized), MaterializationFailure.NONE, acceptedReceipt);
    }

    private static boolean preflightDeferredAdmission(
            DeferredFirstGenerationAdmission admission,
            VerifiedRoadPlanBundle bundle,
            ChunkMaterializationContext context,
            PreparedChunkSlice slice) {
        // An exception from the admission counts as not claimable, so the deferred path rejects
        // with the handoff failure and the exception does not propagate.
        try {
            return admission.canClaimFor(bundle, context, slice);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Ensures the sealer sees the same engineered bindings that the verified bundle holds. */
    private static boolean matchesVerifiedBundle(
            VerifiedRoadPlanBundle bundle,
            VerifiedStructureSliceSet proof) {
        // There are two proof forms. With physical coverage, every source slice and binding is
        // checked against the bundle's manifests. Without it, the parallel manifest lists are
        // checked instead.
        if (proof.physicalCoverage().isPresent()) {
            VerifiedPhysicalStructureSlice coverage = proof.physicalCoverage().orElseThrow();
            for (SourceManifestSliceRef source : coverage.sourceSlices()) {
                StructureManifest manifest = bundle.structureManifest(source.manifestRootSha256())
                        .orElse(null);
                // A source matches only if its manifest is held by the bundle and agrees on
                // dimension, route, revision, kind, chunk slice hash and the number of parts in
                // that chunk.
                if (manifest == null
                        || !manifest.dimension().equals(source.dimension())
                        || !manifest.routeId().equals(source.routeId())
                        || manifest.routeRevision() != source.routeRevision()
                        || manifest.kind() != source.structureKind()
                        || manifest.chunkSha256(source.sourceChunk())
                                .filter(source.sliceRootSha256()::equals).isEmpty()
                        || manifest.partsForChunk(source.sourceChunk()).size() != source.sourcePartCount()) {
                    return false;
                }
            }
            for (PhysicalStructureWriteCoverageBinding binding : coverage.bindings()) {
                StructureManifest manifest = bundle.structureManifest(
                        binding.sourceSlice().manifestRootSha256()).orElse(null);
                if (manifest == null) {
                    return false;
                }
                // Each binding must match exactly one part in the source chunk, by id, canonical
                // hash and full equality. Zero matches or duplicate matches both fail.
                long exactParts = manifest.partsForChunk(binding.sourceSlice().sourceChunk()).stream()
                        .filter(part -> part.partId().equals(binding.sourcePart().partId()))
                        .filter(part -> part.canonicalSha256().equals(binding.sourcePartRootSha256()))
                        .filter(binding.sourcePart()::equals)
                        .count();
                if (exactParts != 1L) {
                    return false;
                }
            }
            return true;
        }
        Map<PartKey, StructurePart> partsByKey = new HashMap<>();
        // manifestRoots, chunkSliceRoots and manifestPartCounts are read as parallel lists at the
        // same index i.
        for (int i = 0; i < proof.manifestRoots().size(); i++) {
            String manifestRoot = proof.manifestRoots().get(i);
            StructureManifest manifest = bundle.structureManifest(manifestRoot).orElse(null);
            if (manifest == null
                    || !proof.dimension().equals(manifest.dimension())
                    || manifest.chunkSha256(proof.chunk())
                            .filter(proof.chunkSliceRoots().get(i)::equals).isEmpty()) {
                return false;
            }
            List<StructurePart> parts = manifest.partsForChunk(proof.chunk());
            if (parts.size() != proof.manifestPartCounts().get(i)) {
                return false;
            }
            for (StructurePart part : parts) {
                // If two parts share a manifest root and part id, the key is ambiguous, so the
                // proof fails.
                if (partsByKey.put(new PartKey(manifestRoot, part.partId()), part) != null) {
                    return false;
                }
            }
        }
        for (VerifiedStructureWriteBinding binding : proof.bindings()) {
            // Removing each part as it is used lets any part be bound once at most; a second
            // binding for the same key finds null and fails. Parts that are never bound do not
            // cause a failure here.
            StructurePart part = partsByKey.remove(
                    new PartKey(binding.manifestRootSha256(), binding.partId()));
            if (part == null
                    || !binding.chunkSliceRootSha256().equals(bundle.structureManifest(
                            binding.manifestRootSha256()).orElseThrow()
                            .chunkSha256(proof.chunk()).orElseThrow())
                    || !binding.partRootSha256().equals(part.canonicalSha256())
                    || binding.partRole() != part.role()
                    || binding.station() != part.station()
                    || binding.logicalX() != part.position().x()
                    || binding.logicalY() != part.position().y()
                    || binding.logicalZ() != part.position().z()) {
                return false;
            }
        }
        return true;
    }

    private static MaterializationDecision reject(
            MaterializationFailure failure, MutableReceipt receipt) {
        // The receipt is frozen as it stands at the moment of rejection, so earlier exits show
        // zero examined writes.
        return new MaterializationDecision(Optional.empty(), failure, receipt.freeze());
    }

    /**
     * Record equality on both fields makes this usable as the HashMap key in
     * matchesVerifiedBundle.
     */
    private record PartKey(String manifestRootSha256, String partId) {}

    private static final class MutableReceipt {
        private int examinedWrites;
        private final int[] writesByPhase = new int[WRITE_PHASES.length];

        /**
         * Only phases with at least one write appear in the map. The last four receipt values are
         * always zero from this gate.
         */
        private MaterializationReceipt freeze() {
            Map<WritePhase, Integer> counts = new EnumMap<>(WritePhase.class);
            for (int i = 0; i < WRITE_PHASES.length; i++) {
                if (writesByPhase[i] != 0) {
                    counts.put(WRITE_PHASES[i], writesByPhase[i]);
                }
            }
            return new MaterializationReceipt(examinedWrites, counts, 0, 0, 0, 0);
        }
    }
}
