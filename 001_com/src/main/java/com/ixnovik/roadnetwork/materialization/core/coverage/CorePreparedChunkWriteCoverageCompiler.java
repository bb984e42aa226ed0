/*
 * Checks that the write chunk a Core-v3 plan holds for one dimension and chunk lists exactly the
 * same block writes, in the same order, as a prepared work package's slice. It returns either an
 * accepted verified proof or a rejection that carries a failure code and a receipt. `bind` first
 * records every input root and count in a `MutableReceipt`. It then runs its gates in a fixed
 * order, so the first failing gate decides the failure code. Next it walks claims and writes pair
 * by pair, counting each pair and folding each matching pair into a running hash. Each receipt is
 * frozen exactly once, by `reject` or on acceptance.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionFailure;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionLimits;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionReceipt;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteChunk;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteSource;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * Compiles a one-for-one proof between a Core-v3 write chunk and a prepared-work package.
 */
public final class CorePreparedChunkWriteCoverageCompiler {
    /** Private constructor so only this compiler can issue the verified proof capability. */
    static final class CoverageIssueProof implements VerifiedCorePreparedChunkWriteCoverage.IssueProof {
        private CoverageIssueProof() {}
    }

    /**
     * Has no fields, so this one instance serves every call; it is the only value the compiler
     * passes to `VerifiedCorePreparedChunkWriteCoverage.issue`.
     */
    private static final CoverageIssueProof ISSUE_PROOF = new CoverageIssueProof();

    /** Compiles coverage with the default caller ceiling. */
    public CorePreparedChunkWriteCoverageResult bind(
            String dimension,
            ChunkKey destinationChunk,
            CoreRoadWritePlan corePlan,
            PreparedChunkWorkPackage preparedWork) {
        // Delegates with `CorePreparedChunkWriteCoverageLimits.defaults()` as the ceilings, so
        // both overloads share every gate below.
        return bind(dimension, destinationChunk, corePlan, preparedWork, CorePreparedChunkWriteCoverageLimits.defaults());
    }

    /** Compiles coverage under caller-authorized count and work ceilings. */
    public CorePreparedChunkWriteCoverageResult bind(
            String dimension,
            ChunkKey destinationChunk,
            CoreRoadWritePlan corePlan,
            PreparedChunkWorkPackage preparedWork,
            CorePreparedChunkWriteCoverageLimits limits) {
        // Bad arguments throw here instead of producing a `Rejected` result: a malformed dimension
        // throws `IllegalArgumentException`, and any null argument throws `NullPointerException`.
        requireDimension(dimension);
        Objects.requireNonNull(destinationChunk, "destinationChunk");
        Objects.requireNonNull(corePlan, "corePlan");
        Objects.requireNonNull(preparedWork, "workPackage");
        Objects.requireNonNull(limits, "limits");

        PreparedChunkSlice slice = preparedWork.slice();
        // A plan with no slice at this address yields null rather than failing at once, so the
        // receipt can still be built and the variant and address gates still run first.
        CoreRoadWriteChunk chunk = corePlan.slice(dimension, destinationChunk).orElse(null);
        // Built before any gate so that every rejection, even the first, returns a frozen receipt
        // holding the submitted counts and all input roots.
        MutableReceipt mutableReceipt = new MutableReceipt(dimension, destinationChunk, corePlan, chunk, preparedWork, limits);
        CoreBridgeSupportExtensionReceipt supportReceipt = corePlan.bridgeSupportExtensionReceipt().orElse(null);
        CoreBridgeSupportExtensionLimits supportLimits = corePlan.bridgeSupportExtensionLimits().orElse(null);
        // Accepts only a plan with bound bridge-support extensions whose base plan root, extension
        // receipt and limits are all present. The receipt's outcome must be `NONE`, its output
        // chunk index root must equal the plan's own chunk index root, and its limits root must
        // equal the limits object's root.
        if (!corePlan.bridgeSupportExtensionsBound()
                || corePlan.bridgeSupportBasePlanRootSha256().isEmpty()
                || supportReceipt == null
                || supportLimits == null
                || supportReceipt.outcome() != CoreBridgeSupportExtensionFailure.NONE
                || !supportReceipt.outputChunkIndexRootSha256().equals(corePlan.chunkIndexRootSha256())
                || !supportReceipt.limitsRootSha256().equals(supportLimits.rootSha256())) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.CORE_PLAN_VARIANT_MISMATCH,
                    "a genuine bridge-support Core-v3 plan is required",
                    mutableReceipt);
        }
        // The slice and the protection mask must both name the requested dimension and chunk, and
        // the slice must point at this exact mask by root.
        if (!dimension.equals(slice.dimension())
                || !destinationChunk.equals(slice.chunk())
                || !dimension.equals(preparedWork.protectionMask().dimension())
                || !destinationChunk.equals(preparedWork.protectionMask().chunk())
                || !slice.protectionMaskRootSha256().equals(preparedWork.protectionMask().rootSha256())) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.PREPARED_WORK_ADDRESS_MISMATCH,
                    "prepared work does not match the requested chunk",
                    mutableReceipt);
        }
        // Checked after the address gate, so a plan missing the chunk while the prepared work is
        // also misaddressed reports `PREPARED_WORK_ADDRESS_MISMATCH`.
        if (chunk == null) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.MISSING_CORE_CHUNK,
                    "Core-v3 has no write chunk at the requested address",
                    mutableReceipt);
        }

        // Taken from the list sizes captured by the receipt; a missing chunk would give zero
        // claims, but that case has already returned.
        int coreClaims = mutableReceipt.coreClaimsSubmitted;
        int preparedWrites = mutableReceipt.preparedWritesSubmitted;
        // Both count ceilings and the work ceiling are checked before the count-equality gate. An
        // oversized but otherwise mismatched input therefore reports a budget failure, and the
        // loop never runs over more than the caller allowed.
        if (coreClaims > limits.maxCoreClaimsExamined()) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.CORE_CLAIM_BUDGET_EXCEEDED,
                    "Core claim count exceeds the caller ceiling",
                    mutableReceipt);
        }
        if (preparedWrites > limits.maxPreparedWritesExamined()) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.PREPARED_WRITE_BUDGET_EXCEEDED,
                    "prepared write count exceeds the caller ceiling",
                    mutableReceipt);
        }
        // For example, 1000 claims and 1000 writes need 2000 work units. If a count passes the
        // caller ceilings but exceeds 262144, this call throws instead of rejecting.
        if (requiredComparisonWorkUnits(coreClaims, preparedWrites) > limits.maxWorkUnits()) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.WORK_LIMIT_EXCEEDED,
                    "write comparison exceeds the caller work ceiling",
                    mutableReceipt);
        }
        // Equal sizes make the index-paired walk below stay inside both lists.
        if (coreClaims != preparedWrites) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.CLAIM_WRITE_COUNT_MISMATCH,
                    "Core claims and prepared writes differ in count",
                    mutableReceipt);
        }
        if (chunk.vehicleCapable() != slice.vehicleCapable()) {
            return reject(
                    CorePreparedChunkWriteCoverageFailure.VEHICLE_CAPABILITY_MISMATCH,
                    "chunk vehicle capability differs",
                    mutableReceipt);
        }

        List<CoreRoadWriteClaim> claims = chunk.claims();
        List<PreparedBlockWrite> writes = slice.writes();
        // The claim list order is the canonical order, so a write that is present but out of
        // position fails at its index even when the sets hold the same writes.
        for (int index = 0; index < coreClaims; index++) {
            CoreRoadWriteClaim claim = claims.get(index);
            PreparedBlockWrite preparedWrite = writes.get(index);
            // Counts the pair before comparing it, so a failure at index 3 leaves 4 claims
            // examined but only 3 writes matched in the receipt.
            mutableReceipt.examine(claim.source());
            if (!claim.write().equals(preparedWrite)) {
                return reject(
                        CorePreparedChunkWriteCoverageFailure.PREPARED_WRITE_MISMATCH,
                        "prepared write mismatch at canonical index " + index,
                        mutableReceipt);
            }
            // Only pairs that passed the equality check are folded into the binding hash and
            // counted as matched.
            mutableReceipt.match(claim, preparedWrite);
        }

        // On success, every claim has been both examined and matched, so the examined and matched
        // counts all equal the submitted count.
        CorePreparedChunkWriteCoverageReceipt receipt =
                mutableReceipt.freeze(CorePreparedChunkWriteCoverageFailure.NONE);
        VerifiedCorePreparedChunkWriteCoverage proof =
                VerifiedCorePreparedChunkWriteCoverage.issue(ISSUE_PROOF, receipt, limits);
        return new CorePreparedChunkWriteCoverageResult.Accepted(proof);
    }

    private static CorePreparedChunkWriteCoverageResult reject(
            CorePreparedChunkWriteCoverageFailure failure,
            String message,
            MutableReceipt mutableReceipt) {
        // Freezing with the same failure code records it in the receipt. A second freeze on one
        // receipt would throw, so each `bind` call produces exactly one result.
        return new CorePreparedChunkWriteCoverageResult.Rejected(failure, message, mutableReceipt.freeze(failure));
    }

    /** Exact local comparison work represented by the coverage decision. */
    public static long requiredComparisonWorkUnits(int coreClaimCount, int preparedWriteCount) {
        // Each count must lie in 0..262144, so the sum is at most 524288. For example, 262144 +
        // 262144 = 524288, well within long range, so `addExact` cannot overflow on accepted
        // inputs.
        if (coreClaimCount < 0
                || coreClaimCount > 262144
                || preparedWriteCount < 0
                || preparedWriteCount > 262144) {
            throw new IllegalArgumentException("invalid Core/prepared comparison counts");
        }
        return Math.addExact((long) coreClaimCount, (long) preparedWriteCount);
    }

    private static String unavailableRoot(String variant, String dimension, ChunkKey chunk, String salt) {
        return new CanonicalSha256("dtc-road-network:unavailable-core-prepared-coverage-root:v1")
                .put(variant).put(dimension).put(chunk.x()).put(chunk.z()).put(salt)
                .finish();
    }

    private static void requireDimension(String value) {
        // Requires a lowercase `namespace:path` form of at most 256 characters. For example,
        // `minecraft:overworld` passes, while `Overworld` fails because it has uppercase letters
        // and no colon.
        if (value == null
                || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid Core/prepared coverage dimension");
        }
    }

    /**
     * Single-use accumulator for one `bind` call. It holds the fixed roots captured at
     * construction, running counters updated by `examine` and `match`, and the binding hash, and
     * it turns all of these into one immutable receipt when frozen.
     */
    private static final class MutableReceipt {
        private final String dimension;
        private final ChunkKey destinationChunk;
        private final int coreClaimsSubmitted;
        private final int preparedWritesSubmitted;
        private final boolean coreVehicleCapable;
        private final boolean preparedVehicleCapable;
        private final String corePlanRootSha256;
        private final String coreChunkIndexRootSha256;
        private final String coreReservationChunkIndexRootSha256;
        private final String coreBasePlanRootSha256;
        private final String coreBaseChunkIndexRootSha256;
        private final String coreBaseReceiptRootSha256;
        private final String corePhysicalSignReceiptRootSha256;
        private final String bridgeSupportExtensionPlanRootSha256;
        private final String bridgeSupportExtensionReceiptRootSha256;
        private final String bridgeSupportExtensionLimitsRootSha256;
        private final String coreChunkRootSha256;
        private final String preparedPlanRootSha256;
        private final String preparedSliceRootSha256;
        private final String materialPaletteRootSha256;
        private final String protectionMaskRootSha256;
        private final String structureManifestRootSha256;
        private final String limitsRootSha256;
        /**
         * Seeded in the constructor with the address, the plan, chunk and slice roots and both
         * submitted counts. It then grows with each matched pair, and `freeze` appends
         * `writesMatched` before finishing it into the bound write-set root.
         */
        private final CanonicalSha256 bindingHash;
        /**
         * Incremented only through `examine`, in step with `preparedWritesExamined`, so the two
         * always hold equal values.
         */
        private int coreClaimsExamined;
        private int preparedWritesExamined;
        private int writesMatched;
        /**
         * Per-source tallies of examined claims; on acceptance these add up to the claim count.
         */
        private int routeSurfaceClaimsExamined;
        private int gatewayTransitionClaimsExamined;
        private int physicalStructureClaimsExamined;
        private int bridgeSupportExtensionClaimsExamined;
        private int physicalSignClaimsExamined;
        /**
         * Guards `freeze`, because finishing consumes `bindingHash` and the receipt must not be
         * issued twice.
         */
        private boolean frozen;

        private MutableReceipt(
                String dimension,
                ChunkKey destinationChunk,
                CoreRoadWritePlan corePlan,
                CoreRoadWriteChunk coreChunk,
                PreparedChunkWorkPackage preparedWork,
                CorePreparedChunkWriteCoverageLimits limits) {
            this.dimension = dimension;
            this.destinationChunk = destinationChunk;
            PreparedChunkSlice slice = preparedWork.slice();
            // A missing Core chunk is recorded as zero claims and not vehicle capable, so the
            // receipt stays well formed for the `MISSING_CORE_CHUNK` rejection.
            this.coreClaimsSubmitted = coreChunk == null ? 0 : coreChunk.claims().size();
            this.preparedWritesSubmitted = slice.writes().size();
            this.coreVehicleCapable = coreChunk != null && coreChunk.vehicleCapable();
            this.preparedVehicleCapable = slice.vehicleCapable();
            this.corePlanRootSha256 = corePlan.rootSha256();
            this.coreChunkIndexRootSha256 = corePlan.chunkIndexRootSha256();
            // The reservation index root and the physical sign receipt root fall back to an empty
            // string, unlike the bridge-support roots, which fall back to salted placeholders.
            this.coreReservationChunkIndexRootSha256 =
                    corePlan.reservationChunkIndexRootSha256().orElse("");
            // Every placeholder is salted with the plan root, so placeholders from different plans
            // at the same address differ. They are computed even when the real roots exist.
            String basePlanSalt = unavailableRoot(
                    "bridge-support-base-plan", dimension, destinationChunk, corePlan.rootSha256());
            String baseChunkIndexSalt = unavailableRoot(
                    "bridge-support-base-chunk-index", dimension, destinationChunk, corePlan.rootSha256());
            String extensionPlanSalt = unavailableRoot(
                    "bridge-support-extension-plan", dimension, destinationChunk, corePlan.rootSha256());
            String extensionReceiptSalt = unavailableRoot(
                    "bridge-support-extension-receipt", dimension, destinationChunk, corePlan.rootSha256());
            String extensionLimitsSalt = unavailableRoot(
                    "bridge-support-extension-limits", dimension, destinationChunk, corePlan.rootSha256());
            CoreBridgeSupportExtensionReceipt supportReceipt =
                    corePlan.bridgeSupportExtensionReceipt().orElse(null);
            CoreBridgeSupportExtensionLimits supportLimits =
                    corePlan.bridgeSupportExtensionLimits().orElse(null);
            this.coreBasePlanRootSha256 = corePlan.bridgeSupportBasePlanRootSha256().orElse(basePlanSalt);
            // Reads from the plan's own support receipt, so a plan rejected for a missing receipt
            // still records a placeholder rather than null.
            this.coreBaseChunkIndexRootSha256 = supportReceipt == null
                    ? baseChunkIndexSalt
                    : supportReceipt.baseChunkIndexRootSha256();
            this.coreBaseReceiptRootSha256 = corePlan.receipt().rootSha256();
            this.corePhysicalSignReceiptRootSha256 =
                    corePlan.physicalSignReceipt().map(receipt -> receipt.rootSha256()).orElse("");
            this.bridgeSupportExtensionPlanRootSha256 = supportReceipt == null
                    ? extensionPlanSalt
                    : supportReceipt.extensionPlanRootSha256();
            this.bridgeSupportExtensionReceiptRootSha256 = supportReceipt == null
                    ? extensionReceiptSalt
                    : supportReceipt.rootSha256();
            this.bridgeSupportExtensionLimitsRootSha256 = supportLimits == null
                    ? extensionLimitsSalt
                    : supportLimits.rootSha256();
            // This root is also part of the binding hash seed, so a missing chunk still produces a
            // deterministic bound write-set root.
            this.coreChunkRootSha256 = coreChunk == null
                    ? unavailableRoot("core-chunk", dimension, destinationChunk, corePlan.rootSha256())
                    : coreChunk.rootSha256();
            this.preparedPlanRootSha256 = slice.planRootSha256();
            this.preparedSliceRootSha256 = slice.rootSha256();
            this.materialPaletteRootSha256 = slice.materialPaletteRootSha256();
            this.protectionMaskRootSha256 = preparedWork.protectionMask().rootSha256();
            this.structureManifestRootSha256 = slice.structureManifestRootSha256();
            this.limitsRootSha256 = limits.rootSha256();
            // The order of the `put` calls is part of the digest; reordering them changes every
            // bound write-set root this code produces.
            this.bindingHash = new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-binding:v1")
                    .put(dimension)
                    .put(destinationChunk.x()).put(destinationChunk.z())
                    .put(this.corePlanRootSha256)
                    .put(this.coreChunkRootSha256)
                    .put(this.preparedSliceRootSha256)
                    .put(coreClaimsSubmitted)
                    .put(preparedWritesSubmitted);
        }

        /**
         * Bumps the Core and prepared counters together, then the tally for the claim's source. A
         * null source throws `NullPointerException` and escapes `bind` instead of returning a
         * rejection.
         */
        private void examine(CoreRoadWriteSource source) {
            coreClaimsExamined++;
            preparedWritesExamined++;
            switch (Objects.requireNonNull(source, "source")) {
                case ROUTE_SURFACE -> routeSurfaceClaimsExamined++;
                case GATEWAY_TRANSITION -> gatewayTransitionClaimsExamined++;
                case PHYSICAL_STRUCTURE -> physicalStructureClaimsExamined++;
                case BRIDGE_SUPPORT_EXTENSION -> bridgeSupportExtensionClaimsExamined++;
                case PHYSICAL_SIGN -> physicalSignClaimsExamined++;
            }
        }

        /**
         * Binds the claim's own root and source together with the prepared write's coordinates,
         * phase, material role and variant, in that order. Two accepted proofs with the same write
         * set therefore yield the same root.
         */
        private void match(CoreRoadWriteClaim claim, PreparedBlockWrite preparedWrite) {
            bindingHash.put(claim.rootSha256())
                    .put(claim.source().name())
                    .put(preparedWrite.x()).put(preparedWrite.y()).put(preparedWrite.z())
                    .put(preparedWrite.phase().name())
                    .put(preparedWrite.materialRole().name())
                    .put(preparedWrite.materialVariant().name());
            writesMatched++;
        }

        private CorePreparedChunkWriteCoverageReceipt freeze(CorePreparedChunkWriteCoverageFailure failure) {
            if (frozen) {
                throw new IllegalStateException("Core/prepared coverage receipt already frozen");
            }
            frozen = true;
            // Appending the matched count before finishing means a rejection partway through
            // yields a different root than the same prefix under full acceptance would.
            String boundWriteSetRootSha256 = bindingHash.put(writesMatched).finish();
            // Work units are recomputed from the examined counters, not the submitted ones. A
            // rejection before the loop therefore reports zero work, and a mismatch at index 3
            // reports 8.
            return new CorePreparedChunkWriteCoverageReceipt(
                    dimension,
                    destinationChunk,
                    coreClaimsSubmitted,
                    coreClaimsExamined,
                    preparedWritesSubmitted,
                    preparedWritesExamined,
                    writesMatched,
                    routeSurfaceClaimsExamined,
                    gatewayTransitionClaimsExamined,
                    physicalStructureClaimsExamined,
                    bridgeSupportExtensionClaimsExamined,
                    physicalSignClaimsExamined,
                    coreVehicleCapable,
                    preparedVehicleCapable,
                    Math.addExact((long) coreClaimsExamined, (long) preparedWritesExamined),
                    failure,
                    corePlanRootSha256,
                    coreChunkIndexRootSha256,
                    coreReservationChunkIndexRootSha256,
                    coreBasePlanRootSha256,
                    coreBaseChunkIndexRootSha256,
                    coreBaseReceiptRootSha256,
                    corePhysicalSignReceiptRootSha256,
                    bridgeSupportExtensionPlanRootSha256,
                    bridgeSupportExtensionReceiptRootSha256,
                    bridgeSupportExtensionLimitsRootSha256,
                    coreChunkRootSha256,
                    preparedPlanRootSha256,
                    preparedSliceRootSha256,
                    materialPaletteRootSha256,
                    protectionMaskRootSha256,
                    structureManifestRootSha256,
                    boundWriteSetRootSha256,
                    limitsRootSha256);
        }
    }
}
