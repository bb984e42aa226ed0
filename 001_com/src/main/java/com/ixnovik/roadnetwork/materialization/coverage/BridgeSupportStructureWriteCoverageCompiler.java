/*
 * Checks that one destination chunk's bridge-support extension claims, the final Core-v3 write
 * plan and an already verified physical foundation coverage slice all describe the same writes and
 * come from the same source roots, and turns each matched extension claim into a coverage binding.
 * `bind` first compares provenance roots, addresses and caller budgets, then indexes Core
 * extension claims and foundation bindings by root, then walks the extension claims and pairs each
 * with exactly one Core claim and one foundation binding. A single `MutableReceipt` is built
 * before any check and is updated as claims are examined. It is frozen exactly once, either by
 * `reject` with the failure or at the end with `NONE`. On success the frozen receipt and its
 * bindings are handed to `VerifiedBridgeSupportStructureSlice.issue` together with a proof token
 * only this class can create.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionFailure;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionLimits;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionReceipt;
import com.ixnovik.roadnetwork.materialization.core.CorePhysicalSignMergeReceipt;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteChunk;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteSource;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionChunk;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionClaim;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionFailure;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionPlan;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionReceipt;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class BridgeSupportStructureWriteCoverageCompiler {
    /**
     * Token type passed to `VerifiedBridgeSupportStructureSlice.issue`; its private constructor
     * means instances can be created only from code inside this compiler class.
     */
    static final class CoverageIssueProof implements VerifiedBridgeSupportStructureSlice.IssueProof {
        private CoverageIssueProof() {
        }
    }

    /**
     * One shared token instance; it holds no state, so reusing it across calls is enough.
     */
    private static final CoverageIssueProof ISSUE_PROOF = new CoverageIssueProof();

    /**
     * Convenience overload that runs the full check with
     * `BridgeSupportStructureWriteCoverageLimits.defaults()` as the budget.
     */
    public BridgeSupportStructureWriteCoverageResult bind(
            String dimension,
            ChunkKey destinationChunk,
            BridgeSupportExtensionPlan extensionPlan,
            CoreRoadWritePlan finalCoreV3,
            VerifiedPhysicalStructureSlice foundationCoverage
    ) {
        return bind(
                dimension,
                destinationChunk,
                extensionPlan,
                finalCoreV3,
                foundationCoverage,
                BridgeSupportStructureWriteCoverageLimits.defaults()
        );
    }

    /**
     * Returns `Accepted` only when every check passes; any mismatch returns `Rejected` with the
     * failure kind, a root naming the offending item (or a short message) and a receipt frozen at
     * the point of failure. Invalid dimensions and null arguments throw instead of returning a
     * rejection.
     */
    public BridgeSupportStructureWriteCoverageResult bind(
            String dimension,
            ChunkKey destinationChunk,
            BridgeSupportExtensionPlan extensionPlan,
            CoreRoadWritePlan finalCoreV3,
            VerifiedPhysicalStructureSlice foundationCoverage,
            BridgeSupportStructureWriteCoverageLimits limits
    ) {
        // A malformed or null dimension throws `IllegalArgumentException` here, before any receipt
        // exists, so such calls never produce a `Rejected` result.
        requireDimension(dimension);
        Objects.requireNonNull(destinationChunk, "destinationChunk");
        Objects.requireNonNull(extensionPlan, "extensionPlan");
        Objects.requireNonNull(finalCoreV3, "finalCoreV3");
        Objects.requireNonNull(foundationCoverage, "foundationCoverage");
        Objects.requireNonNull(limits, "limits");
        // Either plan may have no slice for this chunk; an absent slice is handled as zero claims
        // rather than as an error, and the receipt later records a fallback root for it.
        BridgeSupportExtensionChunk extensionChunk = extensionPlan.slice(dimension, destinationChunk).orElse(null);
        CoreRoadWriteChunk coreChunk = finalCoreV3.slice(dimension, destinationChunk).orElse(null);
        List<CoreRoadWriteClaim> coreClaims = coreChunk == null ? List.of() : coreChunk.claims();
        List<BridgeSupportExtensionClaim> extensionClaims = extensionChunk == null
                ? List.of()
                : extensionChunk.claims();
        List<PhysicalStructureWriteCoverageBinding> foundationBindings = foundationCoverage.bindings();
        // Built before any validation so that every rejection path, including the first one, can
        // freeze a receipt that carries the submitted counts and all source roots.
        MutableReceipt empty = new MutableReceipt(
                dimension,
                destinationChunk,
                extensionPlan,
                extensionChunk,
                finalCoreV3,
                coreChunk,
                foundationCoverage,
                limits,
                coreClaims.size(),
                extensionClaims.size(),
                foundationBindings.size()
        );
        CoreBridgeSupportExtensionReceipt coreExtensionReceipt = finalCoreV3.bridgeSupportExtensionReceipt().orElse(null);
        CoreBridgeSupportExtensionLimits coreExtensionLimits = finalCoreV3.bridgeSupportExtensionLimits().orElse(null);
        // Core-v3 must be the bridge-support variant: extensions bound, a base plan root present,
        // an extension receipt and limits present with outcome `NONE`, and that receipt pointing
        // at the same base plan, output chunk index and limits as the plan itself.
        if (!finalCoreV3.bridgeSupportExtensionsBound()
                || finalCoreV3.bridgeSupportBasePlanRootSha256().isEmpty()
                || coreExtensionReceipt == null
                || coreExtensionLimits == null
                || coreExtensionReceipt.outcome() != CoreBridgeSupportExtensionFailure.NONE
                || !coreExtensionReceipt.basePlanRootSha256().equals(
                        finalCoreV3.bridgeSupportBasePlanRootSha256().orElseThrow())
                || !coreExtensionReceipt.outputChunkIndexRootSha256().equals(finalCoreV3.chunkIndexRootSha256())
                || !coreExtensionReceipt.limitsRootSha256().equals(coreExtensionLimits.rootSha256())) {
            return reject(BridgeSupportStructureWriteCoverageFailure.CORE_PLAN_VARIANT_MISMATCH,
                    "a genuine bridge-support Core-v3 plan is required", empty);
        }
        BridgeSupportExtensionReceipt extensionReceipt = extensionPlan.receipt();
        // Every root and count the Core extension receipt recorded must equal the extension plan's
        // current values, and the extension plan's own receipt must also agree with it. Submitted,
        // accepted and foundation-matched counts must each equal `claimCount`, so a Core merge
        // that dropped or added any extension claim fails here.
        if (extensionReceipt.outcome() != BridgeSupportExtensionFailure.NONE
                || !coreExtensionReceipt.extensionPlanRootSha256().equals(extensionPlan.rootSha256())
                || !coreExtensionReceipt.extensionClaimIndexRootSha256().equals(
                        extensionPlan.claimIndexRootSha256())
                || !coreExtensionReceipt.extensionChunkIndexRootSha256().equals(
                        extensionPlan.chunkIndexRootSha256())
                || !coreExtensionReceipt.physicalPlanRootSha256().equals(
                        extensionPlan.physicalPlanRootSha256())
                || !coreExtensionReceipt.probeDemandRootSha256().equals(
                        extensionPlan.probeDemandRootSha256())
                || !coreExtensionReceipt.supportProfileRootSha256().equals(
                        extensionPlan.supportProfileRootSha256())
                || !coreExtensionReceipt.observationSetRootSha256().equals(
                        extensionPlan.observationSetRootSha256())
                || coreExtensionReceipt.extensionChunksSubmitted() != extensionPlan.chunkCount()
                || coreExtensionReceipt.extensionClaimsSubmitted() != extensionPlan.claimCount()
                || coreExtensionReceipt.extensionClaimsAccepted() != extensionPlan.claimCount()
                || coreExtensionReceipt.foundationsMatched() != extensionPlan.claimCount()
                || !extensionReceipt.physicalPlanRootSha256().equals(
                        extensionPlan.physicalPlanRootSha256())
                || !extensionReceipt.probeDemandRootSha256().equals(
                        extensionPlan.probeDemandRootSha256())
                || !extensionReceipt.supportProfileRootSha256().equals(
                        extensionPlan.supportProfileRootSha256())
                || !extensionReceipt.observationSetRootSha256().equals(
                        extensionPlan.observationSetRootSha256())
                || !extensionReceipt.limitsRootSha256().equals(extensionPlan.limits().rootSha256())
                || !extensionReceipt.claimIndexRootSha256().equals(extensionPlan.claimIndexRootSha256())
                || !extensionReceipt.chunkIndexRootSha256().equals(extensionPlan.chunkIndexRootSha256())
                || extensionReceipt.extensionClaimsPrepared() != extensionPlan.claimCount()
                || extensionReceipt.outputChunksCompiled() != extensionPlan.chunkCount()) {
            return reject(BridgeSupportStructureWriteCoverageFailure.SOURCE_ROOT_MISMATCH,
                    "Core-v3 and extension-plan provenance differ", empty);
        }
        // The foundation slice must have been issued for the same dimension and chunk as this
        // call.
        if (!dimension.equals(foundationCoverage.dimension())
                || !destinationChunk.equals(foundationCoverage.destinationChunk())) {
            return reject(BridgeSupportStructureWriteCoverageFailure.COVERAGE_ADDRESS_MISMATCH,
                    "physical foundation coverage has another address", empty);
        }
        // Since `&&` binds tighter than `||`, this rejects when the Core plan root differs, or
        // when a Core chunk exists but its root differs, or when no Core chunk exists yet the
        // foundation slice is non-empty or saw any Core claims.
        if (!foundationCoverage.corePlanRootSha256().equals(finalCoreV3.rootSha256())
                || coreChunk != null
                        && !foundationCoverage.coreChunkRootSha256().equals(coreChunk.rootSha256())
                || coreChunk == null
                        && (!foundationCoverage.empty()
                                || foundationCoverage.receipt().coreClaimsSubmitted() != 0)) {
            return reject(BridgeSupportStructureWriteCoverageFailure.COVERAGE_CORE_MISMATCH,
                    "foundation coverage was not issued for final Core-v3", empty);
        }
        // The physical plan root has to match on both sides, the extension plan and Core-v3, and
        // the manifest set, geometry binding and geometry policy roots must match Core-v3; a
        // foundation slice whose own outcome was not `NONE` is also refused.
        if (!foundationCoverage.physicalPlanRootSha256().equals(extensionPlan.physicalPlanRootSha256())
                || !foundationCoverage.physicalPlanRootSha256().equals(
                        finalCoreV3.physicalStructurePlanRootSha256())
                || !foundationCoverage.manifestSetRootSha256().equals(
                        finalCoreV3.physicalManifestSetRootSha256())
                || !foundationCoverage.geometryBindingRootSha256().equals(
                        finalCoreV3.physicalGeometryBindingRootSha256())
                || !foundationCoverage.geometryPolicyRootSha256().equals(
                        finalCoreV3.geometryPolicyRootSha256())
                || foundationCoverage.receipt().outcome()
                        != PhysicalStructureWriteCoverageFailure.NONE) {
            return reject(BridgeSupportStructureWriteCoverageFailure.COVERAGE_PHYSICAL_MISMATCH,
                    "foundation coverage and physical source roots differ", empty);
        }
        // The slices were looked up by this address, yet their own recorded dimension and chunk
        // are checked too, so a slice filed under the wrong key is caught.
        if (coreChunk != null
                && (!dimension.equals(coreChunk.dimension()) || !destinationChunk.equals(coreChunk.chunk()))) {
            return reject(BridgeSupportStructureWriteCoverageFailure.CORE_CHUNK_MISMATCH,
                    "Core chunk has another address", empty);
        }
        if (extensionChunk != null
                && (!dimension.equals(extensionChunk.dimension())
                        || !destinationChunk.equals(extensionChunk.chunk()))) {
            return reject(BridgeSupportStructureWriteCoverageFailure.EXTENSION_CHUNK_MISMATCH,
                    "extension chunk has another address", empty);
        }
        int coreClaimCount = coreClaims.size();
        int extensionClaimCount = extensionClaims.size();
        int foundationBindingCount = foundationBindings.size();
        // Each budget is checked on the submitted sizes before any loop runs, so an oversized
        // input is refused without examining any claim and the receipt's examined counters stay at
        // zero.
        if (coreClaimCount > limits.maxCoreClaimsExamined()) {
            return reject(BridgeSupportStructureWriteCoverageFailure.CORE_CLAIM_BUDGET_EXCEEDED,
                    "Core claims exceed the caller ceiling", empty);
        }
        if (extensionClaimCount > limits.maxExtensionClaimsExamined()) {
            return reject(BridgeSupportStructureWriteCoverageFailure.EXTENSION_CLAIM_BUDGET_EXCEEDED,
                    "extension claims exceed the caller ceiling", empty);
        }
        if (foundationBindingCount > limits.maxFoundationBindingsExamined()) {
            return reject(BridgeSupportStructureWriteCoverageFailure.FOUNDATION_BINDING_BUDGET_EXCEEDED,
                    "foundation bindings exceed the caller ceiling", empty);
        }
        // Summed in `long` so three large `int` counts cannot wrap; for example 3 Core claims, 2
        // extension claims and 2 foundation bindings make 7 work units compared against
        // `maxWorkUnits`.
        if (Math.addExact(Math.addExact((long) coreClaimCount, (long) extensionClaimCount),
                foundationBindingCount) > limits.maxWorkUnits()) {
            return reject(BridgeSupportStructureWriteCoverageFailure.WORK_LIMIT_EXCEEDED,
                    "coverage work exceeds the caller ceiling", empty);
        }

        // Capacity equals the extension claim count because each accepted extension claim adds
        // exactly one binding.
        empty.beginBindings(extensionClaimCount);
        // Keyed by extension claim root; sorted so that, if any are left over at the end, the
        // reported first key is always the lexicographically smallest one.
        TreeMap<String, CoreRoadWriteClaim> coreExtensions = new TreeMap<>();
        for (CoreRoadWriteClaim claim : coreClaims) {
            // Counted before the chunk check so a rejection still shows how many Core claims were
            // reached, including the failing one.
            empty.examineCore(claim.source());
            PreparedBlockWrite write = claim.write();
            // The chunk is derived from the write's x and z only; y plays no part in chunk
            // membership.
            if (!destinationChunk.equals(ChunkKey.containing(write.x(), write.z()))) {
                return reject(BridgeSupportStructureWriteCoverageFailure.CORE_CHUNK_MISMATCH,
                        "Core claim lies outside the destination chunk", empty);
            }
            // Only extension-sourced Core claims are indexed; other Core claims are merely counted
            // and chunk-checked.
            if (claim.source() == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION) {
                String proof = claim.bridgeSupportExtensionClaimRootSha256().orElse("");
                // An absent extension root becomes the empty string and is refused; `putIfAbsent`
                // returning non-null means two Core claims point at one extension claim, which is
                // refused as well.
                if (proof.isEmpty() || coreExtensions.putIfAbsent(proof, claim) != null) {
                    return reject(BridgeSupportStructureWriteCoverageFailure.DUPLICATE_CORE_EXTENSION_CLAIM,
                            "duplicate or incomplete Core extension provenance", empty);
                }
            }
        }
        // Indexes foundation bindings by physical claim root; a repeated root is a rejection and
        // the duplicate root is reported.
        TreeMap<String, PhysicalStructureWriteCoverageBinding> foundations = new TreeMap<>();
        for (PhysicalStructureWriteCoverageBinding binding : foundationBindings) {
            empty.examineFoundationBinding();
            if (foundations.putIfAbsent(binding.physicalClaimRootSha256(), binding) != null) {
                return reject(BridgeSupportStructureWriteCoverageFailure.DUPLICATE_FOUNDATION_BINDING,
                        binding.physicalClaimRootSha256(), empty);
            }
        }
        // Per-call sets: extension roots and block cells catch duplicates, foundation roots drive
        // the distinct-foundation budget, and manifest-plus-part keys count distinct source parts.
        Set<String> extensionIdentities = new HashSet<>();
        Set<Cell> extensionCells = new HashSet<>();
        Set<String> distinctFoundations = new HashSet<>();
        Set<String> sourceParts = new HashSet<>();
        for (BridgeSupportExtensionClaim claim : extensionClaims) {
            empty.examineExtensionClaim();
            PreparedBlockWrite write = claim.write();
            // Each extension claim must carry this dimension and write into the destination chunk,
            // judged by the write's x and z.
            if (!dimension.equals(claim.dimension())
                    || !destinationChunk.equals(ChunkKey.containing(write.x(), write.z()))) {
                return reject(BridgeSupportStructureWriteCoverageFailure.EXTENSION_CHUNK_MISMATCH,
                        claim.rootSha256(), empty);
            }
            // Two claims are duplicates if they share a root or if they write the same x, y, z
            // cell, even when their roots differ.
            if (!extensionIdentities.add(claim.rootSha256())
                    || !extensionCells.add(new Cell(write.x(), write.y(), write.z()))) {
                return reject(BridgeSupportStructureWriteCoverageFailure.DUPLICATE_EXTENSION_CLAIM,
                        claim.rootSha256(), empty);
            }
            // Removing the match means any Core extension claim left in the map after the loop has
            // no extension claim, which the check after the loop reports.
            CoreRoadWriteClaim coreClaim = coreExtensions.remove(claim.rootSha256());
            if (coreClaim == null) {
                return reject(BridgeSupportStructureWriteCoverageFailure.MISSING_CORE_EXTENSION_CLAIM,
                        claim.rootSha256(), empty);
            }
            // The pairing by root alone is not trusted; the Core claim's write, manifest, route,
            // vehicle flag and plan roots must agree too.
            if (!matchesCoreExtension(extensionPlan, claim, coreClaim)) {
                return reject(BridgeSupportStructureWriteCoverageFailure.EXTENSION_CORE_PROVENANCE_MISMATCH,
                        claim.rootSha256(), empty);
            }
            PhysicalStructureClaim foundation = claim.foundationClaim();
            // Looked up by the foundation's root, then compared by reference below, so an equal
            // but separate claim object with the same root still fails.
            PhysicalStructureWriteCoverageBinding foundationBinding = foundations.get(foundation.rootSha256());
            if (foundationBinding == null) {
                return reject(BridgeSupportStructureWriteCoverageFailure.FOUNDATION_BINDING_MISSING,
                        foundation.rootSha256(), empty);
            }
            if (foundationBinding.claim() != foundation) {
                return reject(BridgeSupportStructureWriteCoverageFailure.FOUNDATION_IDENTITY_MISMATCH,
                        foundation.rootSha256(), empty);
            }
            // The binding's source part must be a bridge pier foundation; the physical role of the
            // claims is checked separately in `matchesFoundation`.
            if (foundationBinding.sourcePart().role() != StructurePartRole.BRIDGE_PIER_FOUNDATION) {
                return reject(BridgeSupportStructureWriteCoverageFailure.SOURCE_PART_ROLE_MISMATCH,
                        foundationBinding.sourcePartRootSha256(), empty);
            }
            if (!matchesFoundation(claim, coreClaim, foundationBinding, destinationChunk)) {
                return reject(BridgeSupportStructureWriteCoverageFailure.FOUNDATION_PROVENANCE_MISMATCH,
                        foundation.rootSha256(), empty);
            }
            // The budget is tested only when a foundation is seen for the first time; with
            // `maxDistinctFoundations` of 1, two claims on one foundation pass, and a claim on a
            // second foundation is rejected.
            boolean newFoundation = distinctFoundations.add(foundation.rootSha256());
            if (newFoundation && distinctFoundations.size() > limits.maxDistinctFoundations()) {
                return reject(
                        BridgeSupportStructureWriteCoverageFailure.DISTINCT_FOUNDATION_BUDGET_EXCEEDED,
                        foundation.rootSha256(),
                        empty
                );
            }
            // Keyed by manifest root plus part root so equal part roots from different manifests
            // count separately; two claims from the same manifest and part add one to
            // `sourcePartsReferenced`.
            boolean newSourcePart = sourceParts.add(
                    foundationBinding.sourceSlice().manifestRootSha256() + ':'
                            + foundationBinding.sourcePartRootSha256()
            );
            BridgeSupportStructureWriteCoverageBinding binding;
            // If the binding's constructor refuses its inputs with `IllegalArgumentException`, the
            // case is reported as a foundation provenance mismatch instead of escaping to the
            // caller.
            try {
                binding = new BridgeSupportStructureWriteCoverageBinding(
                        claim,
                        coreClaim,
                        foundationBinding,
                        extensionPlan.rootSha256(),
                        extensionPlan.supportProfileRootSha256(),
                        extensionPlan.observationSetRootSha256()
                );
            } catch (IllegalArgumentException exception) {
                return reject(BridgeSupportStructureWriteCoverageFailure.FOUNDATION_PROVENANCE_MISMATCH,
                        claim.rootSha256(), empty);
            }
            // Records the binding and bumps the distinct foundation and source part counters only
            // when the flags show first sightings.
            empty.match(binding, newFoundation, newSourcePart);
        }
        // Leftover Core extension claims have no counterpart in the extension plan; reporting
        // `firstKey` keeps the reported root deterministic.
        if (!coreExtensions.isEmpty()) {
            return reject(BridgeSupportStructureWriteCoverageFailure.EXTRA_CORE_EXTENSION_CLAIM,
                    coreExtensions.firstKey(), empty);
        }
        // This is the only freeze on the success path; every earlier return froze through
        // `reject`, so each call freezes exactly once.
        BridgeSupportStructureWriteCoverageReceipt receipt = empty.freeze(
                BridgeSupportStructureWriteCoverageFailure.NONE
        );
        // The bindings list is copied again after freezing; that copy has the same contents as the
        // one the receipt's binding root was computed from.
        VerifiedBridgeSupportStructureSlice verified = VerifiedBridgeSupportStructureSlice.issue(
                ISSUE_PROOF,
                receipt,
                empty.bindings(),
                limits
        );
        return new BridgeSupportStructureWriteCoverageResult.Accepted(verified);
    }

    /**
     * Each comparison using `filter(...).isPresent()` fails when the Core claim's optional is
     * absent as well as when it differs. The Core claim must list exactly one route id, equal to
     * the extension claim's route.
     */
    private static boolean matchesCoreExtension(
            BridgeSupportExtensionPlan plan,
            BridgeSupportExtensionClaim extensionClaim,
            CoreRoadWriteClaim coreClaim
    ) {
        return coreClaim.source() == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION
                && coreClaim.write().equals(extensionClaim.write())
                && coreClaim.bridgeSupportExtensionClaimRootSha256()
                .filter(extensionClaim.rootSha256()::equals)
                .isPresent()
                && coreClaim.manifestRootSha256()
                .filter(extensionClaim.manifestRootSha256()::equals)
                .isPresent()
                && coreClaim.routeIds().equals(List.of(extensionClaim.routeId()))
                && coreClaim.vehicleCapable() == extensionClaim.vehicleCapable()
                && coreClaim.bridgeSupportExtensionPlanRootSha256()
                .filter(plan.rootSha256()::equals)
                .isPresent()
                && coreClaim.bridgeSupportProfileRootSha256()
                .filter(plan.supportProfileRootSha256()::equals)
                .isPresent()
                && coreClaim.bridgeSupportObservationSetRootSha256()
                .filter(plan.observationSetRootSha256()::equals)
                .isPresent();
    }

    /**
     * Ties the extension claim to its foundation on route, manifest, structure kind, station,
     * source group and vehicle flag. The extension write must share the foundation's x and z, but
     * its y is free, so it may sit above or below the foundation; the foundation itself must also
     * lie in the destination chunk.
     */
    private static boolean matchesFoundation(
            BridgeSupportExtensionClaim extensionClaim,
            CoreRoadWriteClaim coreClaim,
            PhysicalStructureWriteCoverageBinding foundationBinding,
            ChunkKey destinationChunk
    ) {
        PhysicalStructureClaim foundation = extensionClaim.foundationClaim();
        PreparedBlockWrite foundationWrite = foundation.write();
        return foundation.role() == PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                && foundationBinding.claim().role() == PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                && foundationBinding.physicalClaimRootSha256().equals(foundation.rootSha256())
                && coreClaim.bridgeSupportFoundationCoreClaimRootSha256()
                .filter(foundationBinding.coreClaimRootSha256()::equals)
                .isPresent()
                && foundationBinding.sourceSlice().manifestRootSha256().equals(
                        extensionClaim.manifestRootSha256()
                )
                && foundation.manifestRootSha256().equals(extensionClaim.manifestRootSha256())
                && foundation.routeId().equals(extensionClaim.routeId())
                && foundation.structureKind() == extensionClaim.structureKind()
                && foundation.structureStation() == extensionClaim.structureStation()
                && foundation.sourceGroupId().equals(extensionClaim.sourceGroupId())
                && foundation.vehicleCapable() == extensionClaim.vehicleCapable()
                && extensionClaim.write().x() == foundationWrite.x()
                && extensionClaim.write().z() == foundationWrite.z()
                && destinationChunk.equals(ChunkKey.containing(
                        foundationWrite.x(), foundationWrite.z()
                ));
    }

    /**
     * Freezes the shared receipt with the failure outcome, so it may be called only once per
     * receipt; a null claim root is reported as an empty string.
     */
    private static BridgeSupportStructureWriteCoverageResult reject(
            BridgeSupportStructureWriteCoverageFailure failure,
            String claimRootSha256,
            MutableReceipt receipt
    ) {
        return new BridgeSupportStructureWriteCoverageResult.Rejected(
                failure,
                Objects.requireNonNullElse(claimRootSha256, ""),
                receipt.freeze(failure)
        );
    }

    /**
     * Yields a root specific to this extension plan, its chunk index, dimension and chunk
     * coordinates, so a receipt for a chunk with no extension slice still records a distinct,
     * reproducible value in place of a chunk root.
     */
    private static String absentExtensionChunkRoot(
            BridgeSupportExtensionPlan extensionPlan,
            String dimension,
            ChunkKey chunkKey
    ) {
        return new CanonicalSha256(
                "dtc-road-network:absent-bridge-support-extension-coverage-chunk:v1"
        ).put(extensionPlan.rootSha256())
                .put(extensionPlan.chunkIndexRootSha256())
                .put(dimension)
                .put(chunkKey.x())
                .put(chunkKey.z())
                .finish();
    }

    /**
     * The label keeps the four fallback roots apart: the same dimension, chunk and Core root with
     * labels such as "core-base-plan" and "core-extension-limits" give different roots.
     */
    private static String unavailableRoot(
            String label,
            String dimension,
            ChunkKey chunkKey,
            String finalCoreRoot
    ) {
        return new CanonicalSha256(
                "dtc-road-network:unavailable-bridge-support-structure-coverage-root:v1"
        ).put(label)
                .put(dimension)
                .put(chunkKey.x())
                .put(chunkKey.z())
                .put(finalCoreRoot)
                .finish();
    }

    /**
     * Accepts a lowercase namespace, a colon and a lowercase path that may contain slashes, at
     * most 256 characters; "example:overworld" passes, while "Example:overworld" and "overworld"
     * fail.
     */
    private static void requireDimension(String dimension) {
        if (dimension == null
                || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid bridge-support coverage dimension");
        }
    }

    /**
     * Block position used only to detect two extension claims writing the same cell.
     */
    private record Cell(int x, int y, int z) {
    }

    /**
     * Gathers roots at construction and counters during `bind`, then turns them into an immutable
     * receipt once. Binding collection must start before `match`, and `freeze` may run only once.
     */
    private static final class MutableReceipt {
        private final String dimension;
        private final ChunkKey destinationChunk;
        /**
         * Sizes seen before any budget check; comparing them with the examined counters shows how
         * far the walk got before a rejection.
         */
        private final int coreClaimsSubmitted;
        private final int extensionClaimsSubmitted;
        private final int foundationBindingsSubmitted;
        /**
         * Every root below is fixed in the constructor, so a rejected receipt still names all the
         * sources it was asked to check.
         */
        private final String corePlanRoot;
        private final String coreChunkIndexRoot;
        private final String coreReservationChunkIndexRoot;
        private final String coreBasePlanRoot;
        private final String coreBaseChunkIndexRoot;
        private final String coreBaseReceiptRoot;
        private final String corePhysicalSignReceiptRoot;
        private final String coreExtensionReceiptRoot;
        private final String coreExtensionLimitsRoot;
        private final String coreChunkRoot;
        private final String extensionPlanRoot;
        private final String extensionReceiptRoot;
        private final String extensionLimitsRoot;
        private final String extensionPhysicalPlanRoot;
        private final String probeDemandRoot;
        private final String supportProfileRoot;
        private final String observationSetRoot;
        private final String extensionClaimIndexRoot;
        private final String extensionChunkIndexRoot;
        private final String extensionChunkRoot;
        private final String physicalCoverageRoot;
        private final String physicalCoverageReceiptRoot;
        private final String physicalPlanRoot;
        private final String physicalChunkRoot;
        private final String manifestSetRoot;
        private final String geometryBindingRoot;
        private final String geometryPolicyRoot;
        private final String limitsRoot;
        /**
         * Counters that grow during the loops; `foundationBindingsReferenced` counts distinct
         * foundations used, not bindings examined.
         */
        private int coreClaimsExamined;
        private int coreExtensionClaimsExamined;
        private int extensionClaimsExamined;
        private int extensionClaimsMatched;
        private int foundationBindingsExamined;
        private int foundationBindingsReferenced;
        private int sourcePartsReferenced;
        /**
         * Stays an immutable empty list until `beginBindings`, so a receipt frozen by an early
         * rejection carries no bindings.
         */
        private List<BridgeSupportStructureWriteCoverageBinding> bindings = List.of();
        private boolean bindingCollectionStarted;
        private boolean frozen;

        private MutableReceipt(
                String dimension,
                ChunkKey destinationChunk,
                BridgeSupportExtensionPlan extensionPlan,
                BridgeSupportExtensionChunk extensionChunk,
                CoreRoadWritePlan finalCoreV3,
                CoreRoadWriteChunk coreChunk,
                VerifiedPhysicalStructureSlice foundationCoverage,
                BridgeSupportStructureWriteCoverageLimits limits,
                int coreClaimsSubmitted,
                int extensionClaimsSubmitted,
                int foundationBindingsSubmitted
        ) {
            this.dimension = dimension;
            this.destinationChunk = destinationChunk;
            this.coreClaimsSubmitted = coreClaimsSubmitted;
            this.extensionClaimsSubmitted = extensionClaimsSubmitted;
            this.foundationBindingsSubmitted = foundationBindingsSubmitted;
            this.corePlanRoot = finalCoreV3.rootSha256();
            this.coreChunkIndexRoot = finalCoreV3.chunkIndexRootSha256();
            // A missing reservation index or physical sign receipt is recorded as the empty
            // string, while the bridge-support fields below get labelled fallback roots instead.
            this.coreReservationChunkIndexRoot = finalCoreV3.reservationChunkIndexRootSha256()
                    .orElse("");
            // Fallbacks are computed even when unused, so the receipt can be built for a Core plan
            // that is about to fail the variant check.
            String fallbackBasePlan = unavailableRoot(
                    "core-base-plan",
                    dimension,
                    destinationChunk,
                    finalCoreV3.rootSha256()
            );
            String fallbackBaseChunkIndex = unavailableRoot(
                    "core-base-chunk-index",
                    dimension,
                    destinationChunk,
                    finalCoreV3.rootSha256()
            );
            String fallbackExtensionReceipt = unavailableRoot(
                    "core-extension-receipt",
                    dimension,
                    destinationChunk,
                    finalCoreV3.rootSha256()
            );
            String fallbackExtensionLimits = unavailableRoot(
                    "core-extension-limits",
                    dimension,
                    destinationChunk,
                    finalCoreV3.rootSha256()
            );
            CoreBridgeSupportExtensionReceipt extensionReceipt = finalCoreV3
                    .bridgeSupportExtensionReceipt()
                    .orElse(null);
            CoreBridgeSupportExtensionLimits coreExtensionLimitsValue = finalCoreV3
                    .bridgeSupportExtensionLimits()
                    .orElse(null);
            this.coreBasePlanRoot = finalCoreV3.bridgeSupportBasePlanRootSha256()
                    .orElse(fallbackBasePlan);
            this.coreBaseChunkIndexRoot = extensionReceipt == null
                    ? fallbackBaseChunkIndex
                    : extensionReceipt.baseChunkIndexRootSha256();
            this.coreBaseReceiptRoot = finalCoreV3.receipt().rootSha256();
            this.corePhysicalSignReceiptRoot = finalCoreV3.physicalSignReceipt()
                    .map(CorePhysicalSignMergeReceipt::rootSha256)
                    .orElse("");
            this.coreExtensionReceiptRoot = extensionReceipt == null
                    ? fallbackExtensionReceipt
                    : extensionReceipt.rootSha256();
            this.coreExtensionLimitsRoot = coreExtensionLimitsValue == null
                    ? fallbackExtensionLimits
                    : coreExtensionLimitsValue.rootSha256();
            // Without a Core chunk the foundation slice's recorded Core chunk root is used
            // instead; the validation in `bind` requires that slice to be empty in that case.
            this.coreChunkRoot = coreChunk == null
                    ? foundationCoverage.coreChunkRootSha256()
                    : coreChunk.rootSha256();
            this.extensionPlanRoot = extensionPlan.rootSha256();
            this.extensionReceiptRoot = extensionPlan.receipt().rootSha256();
            this.extensionLimitsRoot = extensionPlan.limits().rootSha256();
            this.extensionPhysicalPlanRoot = extensionPlan.physicalPlanRootSha256();
            this.probeDemandRoot = extensionPlan.probeDemandRootSha256();
            this.supportProfileRoot = extensionPlan.supportProfileRootSha256();
            this.observationSetRoot = extensionPlan.observationSetRootSha256();
            this.extensionClaimIndexRoot = extensionPlan.claimIndexRootSha256();
            this.extensionChunkIndexRoot = extensionPlan.chunkIndexRootSha256();
            // Uses the derived absent-chunk root when the extension plan has no slice for this
            // chunk.
            this.extensionChunkRoot = extensionChunk == null
                    ? absentExtensionChunkRoot(extensionPlan, dimension, destinationChunk)
                    : extensionChunk.rootSha256();
            this.physicalCoverageRoot = foundationCoverage.rootSha256();
            this.physicalCoverageReceiptRoot = foundationCoverage.receipt().receiptRootSha256();
            this.physicalPlanRoot = foundationCoverage.physicalPlanRootSha256();
            this.physicalChunkRoot = foundationCoverage.physicalChunkRootSha256();
            this.manifestSetRoot = foundationCoverage.manifestSetRootSha256();
            this.geometryBindingRoot = foundationCoverage.geometryBindingRootSha256();
            this.geometryPolicyRoot = foundationCoverage.geometryPolicyRootSha256();
            this.limitsRoot = limits.rootSha256();
        }

        /**
         * Called once from `bind` before any loop; a second call throws instead of discarding
         * collected bindings.
         */
        private void beginBindings(int requested) {
            if (bindingCollectionStarted) {
                throw new IllegalStateException(
                        "bridge-support binding collection already started"
                );
            }
            bindingCollectionStarted = true;
            // Replaces the immutable placeholder with a mutable list that `match` appends to.
            bindings = new ArrayList<>(requested);
        }

        /**
         * Every Core claim counts toward work units; extension-sourced ones are also tallied
         * separately.
         */
        private void examineCore(CoreRoadWriteSource source) {
            coreClaimsExamined++;
            if (source == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION) {
                coreExtensionClaimsExamined++;
            }
        }

        private void examineFoundationBinding() {
            foundationBindingsExamined++;
        }

        private void examineExtensionClaim() {
            extensionClaimsExamined++;
        }

        /**
         * Appends one binding per matched extension claim; calling it before `beginBindings`
         * throws rather than adding to the immutable placeholder list.
         */
        private void match(
                BridgeSupportStructureWriteCoverageBinding binding,
                boolean newFoundation,
                boolean newSourcePart
        ) {
            if (!bindingCollectionStarted) {
                throw new IllegalStateException("bridge-support binding collection not started");
            }
            bindings.add(binding);
            extensionClaimsMatched++;
            if (newFoundation) {
                foundationBindingsReferenced++;
            }
            if (newSourcePart) {
                sourcePartsReferenced++;
            }
        }

        /**
         * Returns a copy so the verified slice cannot see later changes to the working list.
         */
        private List<BridgeSupportStructureWriteCoverageBinding> bindings() {
            return List.copyOf(bindings);
        }

        /**
         * A second freeze throws, which guards against a path that would both reject and accept.
         */
        private BridgeSupportStructureWriteCoverageReceipt freeze(
                BridgeSupportStructureWriteCoverageFailure outcome
        ) {
            if (frozen) {
                throw new IllegalStateException("bridge-support coverage receipt already frozen");
            }
            frozen = true;
            // The binding root is computed from this frozen copy, so the list stored in the
            // receipt and the root always match.
            List<BridgeSupportStructureWriteCoverageBinding> frozenBindings = List.copyOf(bindings);
            String bindingRoot = VerifiedBridgeSupportStructureSlice.bindingRoot(
                    dimension,
                    destinationChunk,
                    frozenBindings
            );
            // Counts work actually examined rather than submitted; if the second Core claim is
            // rejected, 2 Core claims and nothing else were examined, so work units are 2.
            long workUnits = Math.addExact(
                    Math.addExact((long) coreClaimsExamined, (long) extensionClaimsExamined),
                    foundationBindingsExamined
            );
            // The empty flag is true only for an accepted result with no bindings; a rejected
            // receipt with no bindings is not marked empty.
            return new BridgeSupportStructureWriteCoverageReceipt(
                    dimension,
                    destinationChunk,
                    coreClaimsSubmitted,
                    coreClaimsExamined,
                    coreExtensionClaimsExamined,
                    extensionClaimsSubmitted,
                    extensionClaimsExamined,
                    extensionClaimsMatched,
                    foundationBindingsSubmitted,
                    foundationBindingsExamined,
                    foundationBindingsReferenced,
                    sourcePartsReferenced,
                    frozenBindings.size(),
                    outcome == BridgeSupportStructureWriteCoverageFailure.NONE
                            && frozenBindings.isEmpty(),
                    workUnits,
                    outcome,
                    corePlanRoot,
                    coreChunkIndexRoot,
                    coreReservationChunkIndexRoot,
                    coreBasePlanRoot,
                    coreBaseChunkIndexRoot,
                    coreBaseReceiptRoot,
                    corePhysicalSignReceiptRoot,
                    coreExtensionReceiptRoot,
                    coreExtensionLimitsRoot,
                    coreChunkRoot,
                    extensionPlanRoot,
                    extensionReceiptRoot,
                    extensionLimitsRoot,
                    extensionPhysicalPlanRoot,
                    probeDemandRoot,
                    supportProfileRoot,
                    observationSetRoot,
                    extensionClaimIndexRoot,
                    extensionChunkIndexRoot,
                    extensionChunkRoot,
                    physicalCoverageRoot,
                    physicalCoverageReceiptRoot,
                    physicalPlanRoot,
                    physicalChunkRoot,
                    manifestSetRoot,
                    geometryBindingRoot,
                    geometryPolicyRoot,
                    bindingRoot,
                    limitsRoot
            );
        }
    }
}
