/*
 * Checks that one physical structure plan, one final core road write plan and a set of structure
 * manifests agree about a single destination chunk, and returns either an Accepted result wrapping
 * a VerifiedPhysicalStructureSlice or a Rejected result with a failure code, a detail string and a
 * frozen receipt. bind validates the inputs and budgets first. It then orders and deduplicates the
 * manifests by root, checks the manifest-set root and collects the chunk's physical claims. Next
 * it gathers the core claims sourced from physical structures and hands both sides to
 * PhysicalFinalClaimCoverage. Finally it resolves every physical claim to exactly one manifest
 * part. One MutableReceipt is threaded through bind, stableManifests, indexManifest and reject, so
 * every rejection reports how far verification got.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteChunk;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteSource;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureManifestBindingSet;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Issues a capability only when one physical store plan, one final core plan,
 * and every contributing manifest prove the same claim and part.
 */
public final class PhysicalStructureWriteCoverageCompiler {
    /**
     * Issue token passed to VerifiedPhysicalStructureSlice.issue; its private constructor means
     * only this compiler can create one.
     */
    static final class CoverageIssueProof implements VerifiedPhysicalStructureSlice.IssueProof {
        private CoverageIssueProof() {
        }
    }

    /**
     * One stateless token instance is shared by every bind call.
     */
    private static final CoverageIssueProof ISSUE_PROOF = new CoverageIssueProof();

    /**
     * Convenience overload that applies PhysicalStructureWriteCoverageLimits.defaults().
     */
    public PhysicalStructureWriteCoverageResult bind(
            String dimension,
            ChunkKey destinationChunk,
            PhysicalStructurePlan physicalPlan,
            CoreRoadWritePlan corePlan,
            Collection<StructureManifest> manifests) {
        return bind(
                dimension,
                destinationChunk,
                physicalPlan,
                corePlan,
                manifests,
                PhysicalStructureWriteCoverageLimits.defaults());
    }

    /**
     * A bad dimension throws IllegalArgumentException and a null argument throws
     * NullPointerException. Every check coded below returns a Rejected result instead of throwing,
     * so callers branch on the result type.
     */
    public PhysicalStructureWriteCoverageResult bind(
            String dimension,
            ChunkKey destinationChunk,
            PhysicalStructurePlan physicalPlan,
            CoreRoadWritePlan corePlan,
            Collection<StructureManifest> submittedManifests,
            PhysicalStructureWriteCoverageLimits limits) {
        // Dimension must be namespace:path in lowercase, such as example:world, and at most 256
        // characters.
        requireDimension(dimension);
        Objects.requireNonNull(destinationChunk, "destinationChunk");
        Objects.requireNonNull(physicalPlan, "physicalPlan");
        Objects.requireNonNull(corePlan, "corePlan");
        Objects.requireNonNull(submittedManifests, "manifests");
        Objects.requireNonNull(limits, "limits");
        // An absent slice becomes null and is treated as a chunk with zero claims. The receipt
        // then records a synthetic absent-chunk root instead of a slice root.
        PhysicalStructureChunk physicalChunk =
                physicalPlan.slice(dimension, destinationChunk).orElse(null);
        CoreRoadWriteChunk coreChunk =
                corePlan.slice(dimension, destinationChunk).orElse(null);
        int submittedManifestCount = submittedManifests.size();
        int submittedPhysicalClaims = physicalChunk == null ? 0 : physicalChunk.claims().size();
        int submittedCoreClaims = coreChunk == null ? 0 : coreChunk.claims().size();
        // The receipt is built before any check so that even the first rejection carries plan,
        // chunk and limits roots. The manifest count is saturated at 16,385: a submission of
        // 20,000 records 16,385, which marks it as over the hard cap, while 5 records 5.
        MutableReceipt receipt = new MutableReceipt(
                dimension,
                destinationChunk,
                saturated(submittedManifestCount, 16_384),
                submittedCoreClaims,
                submittedPhysicalClaims,
                physicalPlan,
                physicalChunk,
                corePlan,
                coreChunk,
                limits);
        // Plan roots are compared before anything else; a core plan built from another physical
        // plan is rejected without touching manifests or claims.
        if (!rootsMatch(physicalPlan, corePlan)) {
            return reject(
                    PhysicalStructureWriteCoverageFailure.PLAN_ROOT_MISMATCH,
                    "core plan is not bound to the physical plan",
                    receipt);
        }
        // 16,384 is a hard ceiling that holds even when limits.maxManifests() is higher.
        if (submittedManifestCount < 0
                || submittedManifestCount > limits.maxManifests()
                || submittedManifestCount > 16_384) {
            return reject(
                    PhysicalStructureWriteCoverageFailure.COLLECTION_BUDGET_EXCEEDED,
                    "manifest count",
                    receipt);
        }
        // Claim budgets are checked from the slice sizes before any claim is iterated, so
        // oversized chunks cost no per-claim work.
        if (submittedPhysicalClaims > limits.maxPhysicalClaims()) {
            return reject(
                    PhysicalStructureWriteCoverageFailure.PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                    "physical chunk claims",
                    receipt);
        }
        if (submittedCoreClaims > limits.maxCoreClaimsExamined()) {
            return reject(
                    PhysicalStructureWriteCoverageFailure.CORE_CLAIM_BUDGET_EXCEEDED,
                    "core chunk claims",
                    receipt);
        }

        // A null return means stableManifests has already stored the rejection in
        // receipt.earlyResult.
        List<StructureManifest> manifests =
                stableManifests(submittedManifests, submittedManifestCount, limits, receipt);
        if (manifests == null) {
            return receipt.earlyResult;
        }
        // Sorting by root makes duplicate detection and the list handed to
        // StructureManifestBindingSet.rootSha256 independent of submission order.
        manifests.sort(Comparator.comparing(StructureManifest::rootSha256));
        TreeMap<String, StructureManifest> manifestsByRoot = new TreeMap<>();
        // manifestsExamined rises before the duplicate test, so two manifests with the same root
        // are rejected with a count of 2.
        for (StructureManifest manifest : manifests) {
            receipt.manifestsExamined++;
            if (manifestsByRoot.putIfAbsent(manifest.rootSha256(), manifest) != null) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.DUPLICATE_MANIFEST,
                        manifest.rootSha256(),
                        receipt);
            }
        }
        // Replaces the receipt's placeholder root, so a MANIFEST_SET_ROOT_MISMATCH rejection
        // records the root actually computed from the submitted manifests.
        receipt.manifestSetRoot = StructureManifestBindingSet.rootSha256(manifests);
        if (!receipt.manifestSetRoot.equals(physicalPlan.manifestSetRootSha256())) {
            return reject(
                    PhysicalStructureWriteCoverageFailure.MANIFEST_SET_ROOT_MISMATCH,
                    "manifest set",
                    receipt);
        }

        // The TreeMap orders physical claims by ascending root, which fixes the order of the
        // coverage check and of the issued bindings.
        TreeMap<String, PhysicalStructureClaim> physicalClaimsByRoot = new TreeMap<>();
        if (physicalChunk != null) {
            // The slice returned by the plan must itself report the requested dimension and chunk,
            // not only be found under them.
            if (!physicalChunk.dimension().equals(dimension)
                    || !physicalChunk.chunk().equals(destinationChunk)) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.WRONG_DESTINATION_CHUNK,
                        "physical chunk",
                        receipt);
            }
            for (PhysicalStructureClaim claim : physicalChunk.claims()) {
                // Each claim's write position must fall inside the destination chunk (see
                // atChunk).
                if (!atChunk(claim, destinationChunk)) {
                    return reject(
                            PhysicalStructureWriteCoverageFailure.WRONG_DESTINATION_CHUNK,
                            claim.rootSha256(),
                            receipt);
                }
                // Two physical claims with one root cannot both be kept in the map, so the second
                // is rejected.
                if (physicalClaimsByRoot.putIfAbsent(claim.rootSha256(), claim) != null) {
                    return reject(
                            PhysicalStructureWriteCoverageFailure.DUPLICATE_PHYSICAL_CLAIM,
                            claim.rootSha256(),
                            receipt);
                }
            }
        }
        // Only core claims whose source is PHYSICAL_STRUCTURE become evidence; the physical side
        // must be covered by these final claims.
        List<FinalPhysicalClaimEvidence> finalEvidence = new ArrayList<>();
        if (coreChunk != null) {
            if (!coreChunk.dimension().equals(dimension)
                    || !coreChunk.chunk().equals(destinationChunk)) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.WRONG_DESTINATION_CHUNK,
                        "core chunk",
                        receipt);
            }
            // coreClaimsExamined counts every core claim. corePhysicalClaimsExamined counts only
            // the physical-structure ones; the rest are skipped.
            for (CoreRoadWriteClaim claim : coreChunk.claims()) {
                receipt.coreClaimsExamined++;
                if (claim.source() != CoreRoadWriteSource.PHYSICAL_STRUCTURE) {
                    continue;
                }
                receipt.corePhysicalClaimsExamined++;
                // fromCore signals a claim without usable physical provenance by throwing
                // IllegalArgumentException or NoSuchElementException. Either is turned into a
                // FINAL_PHYSICAL_PROVENANCE_MISMATCH rejection with a fixed detail.
                try {
                    finalEvidence.add(FinalPhysicalClaimEvidence.fromCore(claim));
                } catch (IllegalArgumentException | NoSuchElementException ignored) {
                    return reject(
                            PhysicalStructureWriteCoverageFailure
                                    .FINAL_PHYSICAL_PROVENANCE_MISMATCH,
                            "missing physical claim root",
                            receipt);
                }
            }
        }
        // Matches expected physical claims against final core evidence. It returns the counts, a
        // failure code with detail, and matchedByPhysicalRoot, whose core claim roots are used
        // when building each binding below.
        PhysicalFinalClaimCoverage.Check coverage = PhysicalFinalClaimCoverage.verify(
                physicalClaimsByRoot.values(),
                finalEvidence);
        // Counts are copied before the failure test so a coverage rejection still reports how many
        // claims were examined and matched.
        receipt.physicalClaimsExamined = coverage.expectedClaimsExamined();
        receipt.finalPhysicalClaimsMatched = coverage.finalClaimsMatched();
        if (coverage.failure() != PhysicalStructureWriteCoverageFailure.NONE) {
            return reject(coverage.failure(), coverage.detail(), receipt);
        }

        // partIndexes caches one part index per manifest root for this call. sourceSetInput acts
        // as an ordered set of distinct source slices (key equals value), and its values become
        // the sorted slice list given to issue.
        Map<String, Map<SourcePartKey, List<LocatedPart>>> partIndexes = new HashMap<>();
        TreeMap<SourceManifestSliceRef, SourceManifestSliceRef> sourceSetInput =
                new TreeMap<>();
        ArrayList<PhysicalStructureWriteCoverageBinding> bindings =
                new ArrayList<>(physicalClaimsByRoot.size());
        // Claims are visited in ascending root order; the first failing claim ends the whole bind.
        for (Map.Entry<String, PhysicalStructureClaim> entry : physicalClaimsByRoot.entrySet()) {
            PhysicalStructureClaim claim = entry.getValue();
            // The claim names its source manifest by root; the manifest must be among those
            // submitted.
            StructureManifest manifest =
                    manifestsByRoot.get(claim.manifestRootSha256());
            if (manifest == null) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.UNKNOWN_SOURCE_MANIFEST,
                        claim.manifestRootSha256(),
                        receipt);
            }
            // The manifest must match the claim's route id and structure kind, the physical plan's
            // route revision, and the requested dimension.
            if (!manifest.routeId().equals(claim.routeId())
                    || manifest.routeRevision() != physicalPlan.routeRevision()
                    || manifest.kind() != claim.structureKind()
                    || !manifest.dimension().equals(dimension)) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.SOURCE_MANIFEST_PROVENANCE_MISMATCH,
                        claim.routeId(),
                        receipt);
            }
            Map<SourcePartKey, List<LocatedPart>> partIndex =
                    partIndexes.get(manifest.rootSha256());
            // A manifest is indexed only the first time a claim refers to it. Manifests no claim
            // refers to are never indexed and consume none of the chunk or part budgets.
            if (partIndex == null) {
                PartIndexResult result = indexManifest(manifest, limits, receipt);
                if (result.failure != PhysicalStructureWriteCoverageFailure.NONE) {
                    return reject(result.failure, result.detail, receipt);
                }
                partIndex = result.parts;
                partIndexes.put(manifest.rootSha256(), partIndex);
            }
            // The key uses the same three fields, role, station and group id, that indexManifest
            // uses, with the claim role mapped through sourcePartRole.
            SourcePartKey partKey = new SourcePartKey(
                    PhysicalStructureWriteCoverageBinding.sourcePartRole(claim.role()),
                    claim.structureStation(),
                    claim.sourceGroupId());
            // Exactly one part must match: zero gives SOURCE_PART_NOT_FOUND and two or more give
            // AMBIGUOUS_SOURCE_PART, each with the key's token as detail.
            List<LocatedPart> parts = partIndex.getOrDefault(partKey, List.of());
            if (parts.isEmpty()) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.SOURCE_PART_NOT_FOUND,
                        partKey.canonicalToken(),
                        receipt);
            }
            if (parts.size() != 1) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.AMBIGUOUS_SOURCE_PART,
                        partKey.canonicalToken(),
                        receipt);
            }
            LocatedPart located = parts.getFirst();
            StructurePart part = located.part;
            // The located part is checked again against the claim's station, role and group id and
            // against the requested dimension before it is trusted as the source.
            if (part.station() != claim.structureStation()
                    || part.role() != partKey.role
                    || !part.groupId().equals(claim.sourceGroupId())
                    || !part.position().dimension().equals(dimension)) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.SOURCE_PART_PROVENANCE_MISMATCH,
                        part.partId(),
                        receipt);
            }
            // Counted only once the part has passed its provenance check.
            receipt.sourcePartsResolved++;
            SourceManifestSliceRef sourceSlice = located.sourceSlice;
            // The slice budget applies only to distinct slices, so many claims drawn from one
            // manifest chunk use one slot. With maxSourceSlices of 2, the third distinct slice is
            // rejected.
            if (!sourceSetInput.containsKey(sourceSlice)) {
                if (sourceSetInput.size() >= limits.maxSourceSlices()) {
                    return reject(
                            PhysicalStructureWriteCoverageFailure.SOURCE_SLICE_BUDGET_EXCEEDED,
                            sourceSlice.rootSha256(),
                            receipt);
                }
                sourceSetInput.put(sourceSlice, sourceSlice);
                receipt.sourceSlicesReferenced = sourceSetInput.size();
            }
            // The binding constructor can refuse the combination with IllegalArgumentException,
            // which is reported as a part provenance mismatch.
            final PhysicalStructureWriteCoverageBinding binding;
            try {
                // Pairs the physical claim with the root of the core claim that the coverage check
                // matched to it.
                binding = new PhysicalStructureWriteCoverageBinding(
                        claim,
                        coverage.matchedByPhysicalRoot().get(entry.getKey()).coreClaimRootSha256(),
                        part,
                        sourceSlice);
            } catch (IllegalArgumentException ignored) {
                return reject(
                        PhysicalStructureWriteCoverageFailure.SOURCE_PART_PROVENANCE_MISMATCH,
                        part.partId(),
                        receipt);
            }
            bindings.add(binding);
            receipt.bindingsIssued++;
        }
        // Reached only when every claim has produced a binding; the receipt is frozen with NONE.
        PhysicalStructureWriteCoverageReceipt finalReceipt =
                receipt.freeze(PhysicalStructureWriteCoverageFailure.NONE);
        // The slice carries every root the decision rests on: plan and chunk roots, manifest set,
        // geometry binding and policy, and limits. It also receives the source slices in natural
        // order and the bindings in claim-root order.
        VerifiedPhysicalStructureSlice slice =
                VerifiedPhysicalStructureSlice.issue(
                        ISSUE_PROOF,
                        dimension,
                        destinationChunk,
                        physicalPlan.rootSha256(),
                        receipt.physicalChunkRoot,
                        corePlan.rootSha256(),
                        receipt.coreChunkRoot,
                        receipt.manifestSetRoot,
                        physicalPlan.geometryBindingRootSha256(),
                        physicalPlan.geometryPolicyRootSha256(),
                        limits.rootSha256(),
                        List.copyOf(sourceSetInput.values()),
                        bindings,
                        finalReceipt);
        return new PhysicalStructureWriteCoverageResult.Accepted(slice);
    }

    /**
     * Builds a part index for one manifest by walking its chunk keys, checking each chunk and
     * part, and filing each part under its role, station and group id together with the slice ref
     * of its chunk. The declared chunk and part counts are cross-checked so that a manifest whose
     * collections disagree or change during the walk is rejected as unstable. Budget counters live
     * in the shared receipt, so chunk and part budgets are cumulative over all manifests indexed
     * in one bind.
     */
    private static PartIndexResult indexManifest(
            StructureManifest manifest,
            PhysicalStructureWriteCoverageLimits limits,
            MutableReceipt receipt) {
        TreeMap<SourcePartKey, List<LocatedPart>> index = new TreeMap<>();
        int expectedChunks = manifest.chunkCount();
        int chunks = 0;
        int parts = 0;
        for (ChunkKey chunk : manifest.chunkKeys()) {
            // Stops as soon as iteration yields more chunk keys than chunkCount declares.
            if (chunks >= expectedChunks) {
                return PartIndexResult.failure(
                        PhysicalStructureWriteCoverageFailure.UNSTABLE_INPUT,
                        manifest.routeId() + ": chunks");
            }
            // Budget is tested before the counter rises, so maxManifestChunksExamined chunks may
            // be examined in total and the next one is rejected.
            if (receipt.manifestChunksExamined >= limits.maxManifestChunksExamined()) {
                return PartIndexResult.failure(
                        PhysicalStructureWriteCoverageFailure.MANIFEST_CHUNK_BUDGET_EXCEEDED,
                        manifest.routeId());
            }
            List<StructurePart> manifestParts = manifest.partsForChunk(chunk);
            String chunkSha256 = manifest.chunkSha256(chunk).orElse("");
            // A chunk with no parts, or whose hash fails CanonicalSha256.isSha256, is a slice
            // mismatch.
            if (manifestParts.isEmpty()
                    || !CanonicalSha256.isSha256(chunkSha256)) {
                return PartIndexResult.failure(
                        PhysicalStructureWriteCoverageFailure.MANIFEST_SLICE_MISMATCH,
                        manifest.routeId());
            }
            SourceManifestSliceRef sourceSlice;
            try {
                // fromManifest refusing the chunk with IllegalArgumentException is reported as the
                // same slice mismatch.
                sourceSlice = SourceManifestSliceRef.fromManifest(manifest, chunk);
            } catch (IllegalArgumentException ignored) {
                return PartIndexResult.failure(
                        PhysicalStructureWriteCoverageFailure.MANIFEST_SLICE_MISMATCH,
                        manifest.routeId());
            }
            // Counters rise only after the chunk has passed every check.
            receipt.manifestChunksExamined++;
            chunks++;
            for (StructurePart part : manifestParts) {
                if (receipt.manifestPartsExamined >= limits.maxManifestPartsExamined()) {
                    return PartIndexResult.failure(
                            PhysicalStructureWriteCoverageFailure.MANIFEST_PART_BUDGET_EXCEEDED,
                            manifest.routeId());
                }
                // Each part must be non-null, expect the chunk it is listed under, and share the
                // manifest's dimension.
                if (part == null
                        || !part.expectedChunk().equals(chunk)
                        || !part.position().dimension().equals(manifest.dimension())) {
                    return PartIndexResult.failure(
                            PhysicalStructureWriteCoverageFailure.MANIFEST_SLICE_MISMATCH,
                            manifest.routeId());
                }
                // Parts sharing a key are all kept in one bucket so bind can report ambiguity
                // instead of silently picking one.
                index.computeIfAbsent(
                                new SourcePartKey(part.role(), part.station(), part.groupId()),
                                ignored -> new ArrayList<>())
                        .add(new LocatedPart(part, sourceSlice));
                receipt.manifestPartsExamined++;
                parts++;
            }
        }
        // After the walk, the chunks visited, a fresh read of the chunk keys' size and the parts
        // visited must all equal the declared counts.
        if (chunks != expectedChunks
                || manifest.chunkKeys().size() != expectedChunks
                || parts != manifest.partCount()) {
            return PartIndexResult.failure(
                    PhysicalStructureWriteCoverageFailure.UNSTABLE_INPUT,
                    manifest.routeId() + ": parts");
        }
        // Each bucket is sorted by StructurePart.CANONICAL_ORDER into an unmodifiable list, so
        // bucket order does not depend on manifest iteration order.
        index.replaceAll(
                (ignored, located) -> located.stream()
                        .sorted(Comparator.comparing(
                                LocatedPart::part,
                                StructurePart.CANONICAL_ORDER))
                        .toList());
        // Map.copyOf makes the cached index immutable.
        return PartIndexResult.success(Map.copyOf(index));
    }

    /**
     * True only when the core plan names this physical plan's root and carries the same geometry
     * binding, manifest set, geometry policy, graph, engineering, surface and height-profile
     * roots. The core getters for surface and height profile pair with the physical plan's
     * route-surface and route-height-profile roots.
     */
    private static boolean rootsMatch(
            PhysicalStructurePlan physicalPlan,
            CoreRoadWritePlan corePlan) {
        return corePlan.physicalStructurePlanRootSha256().equals(physicalPlan.rootSha256())
                && corePlan.physicalGeometryBindingRootSha256()
                        .equals(physicalPlan.geometryBindingRootSha256())
                && corePlan.physicalManifestSetRootSha256()
                        .equals(physicalPlan.manifestSetRootSha256())
                && corePlan.geometryPolicyRootSha256()
                        .equals(physicalPlan.geometryPolicyRootSha256())
                && corePlan.graphRootSha256().equals(physicalPlan.graphRootSha256())
                && corePlan.engineeringRootSha256()
                        .equals(physicalPlan.engineeringRootSha256())
                && corePlan.surfacePlanRootSha256()
                        .equals(physicalPlan.routeSurfaceRootSha256())
                && corePlan.heightProfileRootSha256()
                        .equals(physicalPlan.routeHeightProfileRootSha256());
    }

    /**
     * Copies the manifests in a single pass while guarding against a collection that disagrees
     * with its own size. Example: size() reports 3 but iteration yields a fourth element, so the
     * rejection "manifest iteration grew" is stored in receipt.earlyResult and null is returned.
     */
    private static List<StructureManifest> stableManifests(
            Collection<StructureManifest> manifests,
            int expectedSize,
            PhysicalStructureWriteCoverageLimits limits,
            MutableReceipt receipt) {
        ArrayList<StructureManifest> values = new ArrayList<>(expectedSize);
        for (StructureManifest manifest : manifests) {
            if (values.size() >= expectedSize) {
                receipt.earlyResult = reject(
                        PhysicalStructureWriteCoverageFailure.UNSTABLE_INPUT,
                        "manifest iteration grew",
                        receipt);
                return null;
            }
            if (values.size() >= limits.maxManifests()) {
                receipt.earlyResult = reject(
                        PhysicalStructureWriteCoverageFailure.COLLECTION_BUDGET_EXCEEDED,
                        "manifest iteration limit",
                        receipt);
                return null;
            }
            // A null element is rejected instead of letting the sort or root lookup fail later.
            if (manifest == null) {
                receipt.earlyResult = reject(
                        PhysicalStructureWriteCoverageFailure.UNSTABLE_INPUT,
                        "null manifest",
                        receipt);
                return null;
            }
            values.add(manifest);
        }
        // size() is read again after the loop, so a collection that shrank or changed while being
        // iterated is also rejected.
        if (values.size() != expectedSize || manifests.size() != expectedSize) {
            receipt.earlyResult = reject(
                    PhysicalStructureWriteCoverageFailure.UNSTABLE_INPUT,
                    "manifest iteration changed",
                    receipt);
            return null;
        }
        return values;
    }

    /**
     * Block coordinates are floor-divided by 16, so x = -1 maps to chunk -1 and x = 31 to chunk 1;
     * plain integer division would put -1 in chunk 0.
     */
    private static boolean atChunk(PhysicalStructureClaim claim, ChunkKey chunk) {
        return Math.floorDiv(claim.write().x(), 16) == chunk.x()
                && Math.floorDiv(claim.write().z(), 16) == chunk.z();
    }

    /**
     * Deterministic root for a chunk the physical plan has no slice for. It is bound to the plan
     * root, the chunk index root, the dimension and the coordinates, so an empty result still
     * names exactly what was checked.
     */
    private static String absentPhysicalChunkRoot(
            PhysicalStructurePlan plan,
            String dimension,
            ChunkKey chunk) {
        return new CanonicalSha256("dtc-road-network:absent-physical-structure-chunk:v1")
                .put(plan.rootSha256())
                .put(plan.chunkIndexRootSha256())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .finish();
    }

    /**
     * Same construction for a chunk absent from the core plan, under its own domain tag.
     */
    private static String absentCoreChunkRoot(
            CoreRoadWritePlan plan,
            String dimension,
            ChunkKey chunk) {
        return new CanonicalSha256("dtc-road-network:absent-core-road-write-chunk:v1")
                .put(plan.rootSha256())
                .put(plan.chunkIndexRootSha256())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .finish();
    }

    /**
     * Every rejection freezes the receipt with the failure code, and a null detail is replaced by
     * an empty string.
     */
    private static PhysicalStructureWriteCoverageResult.Rejected reject(
            PhysicalStructureWriteCoverageFailure failure,
            String detail,
            MutableReceipt receipt) {
        return new PhysicalStructureWriteCoverageResult.Rejected(
                failure,
                Objects.requireNonNullElse(detail, ""),
                receipt.freeze(failure));
    }

    /**
     * Clamps count to the range 0 to inspected + 1. With inspected 16,384, a count of 16,385 or
     * more records 16,385, meaning over the limit.
     */
    private static int saturated(int count, int inspected) {
        return Math.max(0, Math.min(count, inspected + 1));
    }

    /**
     * The namespace may not contain '/', but the path may; anything longer than 256 characters or
     * off the pattern is refused.
     */
    private static void requireDimension(String dimension) {
        if (dimension == null
                || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid physical coverage dimension");
        }
    }

    /**
     * Index key for manifest parts. It is ordered by role enum order, then station, then group id,
     * so the TreeMap holding it iterates deterministically.
     */
    private record SourcePartKey(
            StructurePartRole role,
            int station,
            String sourceGroupId) implements Comparable<SourcePartKey> {
        SourcePartKey {
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(sourceGroupId, "sourceGroupId");
        }

        @Override
        public int compareTo(SourcePartKey other) {
            int roleOrder = role.compareTo(other.role);
            if (roleOrder != 0) {
                return roleOrder;
            }
            int stationOrder = Integer.compare(station, other.station);
            return stationOrder != 0
                    ? stationOrder
                    : sourceGroupId.compareTo(other.sourceGroupId);
        }

        /**
         * Used as rejection detail, formed as role name, station and group id joined by colons,
         * for example ROLE:12:g1 with ROLE standing for the enum name.
         */
        private String canonicalToken() {
            return role.name() + ":"
                    + station + ":"
                    + sourceGroupId;
        }
    }

    /**
     * Pairs a manifest part with the slice ref of the manifest chunk it was listed under.
     */
    private record LocatedPart(StructurePart part, SourceManifestSliceRef sourceSlice) {
    }

    /**
     * Carries either NONE with the built index or a failure code and detail with an empty map.
     */
    private static final class PartIndexResult {
        private final PhysicalStructureWriteCoverageFailure failure;
        private final String detail;
        private final Map<SourcePartKey, List<LocatedPart>> parts;

        private PartIndexResult(
                PhysicalStructureWriteCoverageFailure failure,
                String detail,
                Map<SourcePartKey, List<LocatedPart>> parts) {
            this.failure = failure;
            this.detail = detail;
            this.parts = parts;
        }

        private static PartIndexResult success(
                Map<SourcePartKey, List<LocatedPart>> parts) {
            return new PartIndexResult(
                    PhysicalStructureWriteCoverageFailure.NONE,
                    "",
                    parts);
        }

        private static PartIndexResult failure(
                PhysicalStructureWriteCoverageFailure failure,
                String detail) {
            return new PartIndexResult(failure, detail, Map.of());
        }
    }

    /**
     * Fixed fields capture input roots at construction, and counters are advanced by bind and
     * indexManifest as checks pass. freeze snapshots it into an immutable receipt with a failure
     * code.
     */
    private static final class MutableReceipt {
        private final String dimension;
        private final ChunkKey destinationChunk;
        private final int manifestsSubmitted;
        private final int coreClaimsSubmitted;
        private final int physicalClaimsExpected;
        private final String physicalPlanRoot;
        private final String physicalChunkRoot;
        private final String corePlanRoot;
        private final String coreChunkRoot;
        private final String geometryBindingRoot;
        private final String geometryPolicyRoot;
        private final String limitsRoot;
        /**
         * Starts as a placeholder and is overwritten once the real manifest-set root is computed.
         */
        private String manifestSetRoot;
        private int manifestsExamined;
        private int manifestChunksExamined;
        private int manifestPartsExamined;
        private int coreClaimsExamined;
        private int corePhysicalClaimsExamined;
        private int physicalClaimsExamined;
        private int finalPhysicalClaimsMatched;
        private int sourcePartsResolved;
        private int sourceSlicesReferenced;
        private int bindingsIssued;
        /**
         * Set only by stableManifests so it can return its rejection through the null-returning
         * path.
         */
        private PhysicalStructureWriteCoverageResult.Rejected earlyResult;

        private MutableReceipt(
                String dimension,
                ChunkKey destinationChunk,
                int manifestsSubmitted,
                int coreClaimsSubmitted,
                int physicalClaimsExpected,
                PhysicalStructurePlan physicalPlan,
                PhysicalStructureChunk physicalChunk,
                CoreRoadWritePlan corePlan,
                CoreRoadWriteChunk coreChunk,
                PhysicalStructureWriteCoverageLimits limits) {
            this.dimension = dimension;
            this.destinationChunk = destinationChunk;
            this.manifestsSubmitted = manifestsSubmitted;
            this.coreClaimsSubmitted = coreClaimsSubmitted;
            this.physicalClaimsExpected = physicalClaimsExpected;
            this.physicalPlanRoot = physicalPlan.rootSha256();
            this.physicalChunkRoot = physicalChunk == null
                    ? absentPhysicalChunkRoot(
                            physicalPlan,
                            dimension,
                            destinationChunk)
                    : physicalChunk.rootSha256();
            this.corePlanRoot = corePlan.rootSha256();
            this.coreChunkRoot = coreChunk == null
                    ? absentCoreChunkRoot(
                            corePlan,
                            dimension,
                            destinationChunk)
                    : coreChunk.rootSha256();
            this.geometryBindingRoot = physicalPlan.geometryBindingRootSha256();
            this.geometryPolicyRoot = physicalPlan.geometryPolicyRootSha256();
            this.limitsRoot = limits.rootSha256();
            // The placeholder root hashes only the submitted count under its own tag, so
            // rejections before the manifest set is read still carry a well-formed root.
            this.manifestSetRoot = new CanonicalSha256(
                            "dtc-road-network:unread-physical-coverage-manifest-set:v1")
                    .put(manifestsSubmitted)
                    .finish();
        }

        /**
         * The flag argument is true when the destination chunk submitted no physical claims.
         */
        private PhysicalStructureWriteCoverageReceipt freeze(
                PhysicalStructureWriteCoverageFailure failure) {
            return PhysicalStructureWriteCoverageReceipt.create(
                    dimension,
                    destinationChunk,
                    manifestsSubmitted,
                    manifestsExamined,
                    manifestChunksExamined,
                    manifestPartsExamined,
                    coreClaimsSubmitted,
                    coreClaimsExamined,
                    corePhysicalClaimsExamined,
                    physicalClaimsExpected,
                    physicalClaimsExamined,
                    finalPhysicalClaimsMatched,
                    sourcePartsResolved,
                    sourceSlicesReferenced,
                    bindingsIssued,
                    physicalClaimsExpected == 0,
                    failure,
                    physicalPlanRoot,
                    physicalChunkRoot,
                    corePlanRoot,
                    coreChunkRoot,
                    manifestSetRoot,
                    geometryBindingRoot,
                    geometryPolicyRoot,
                    limitsRoot);
        }
    }
}
