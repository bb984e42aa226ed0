/*
 * Checks that a prepared-work chunk archive covers exactly the chunks and claims of a
 * bridge-support Core-v3 plan, and returns either an accepted verified-coverage token or a
 * rejection carrying a frozen receipt. verify first runs cheap checks on the scanner, the
 * plan/index lineage and the caller limits, then reserves one total work figure. Next it compares
 * index addresses to archive addresses in order, reads and decodes every slice, and binds each
 * slice to its Core chunk through the local coverage compiler. Last it compiles the whole set. A
 * single MutableReceipt gathers counters and roots along the way and is frozen once, by reject or
 * on acceptance.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkDecodeException;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkDecodeFailure;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportCorePlanChunkIndexEntry;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportCorePlanIndex;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionLimits;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportExtensionReceipt;
import com.ixnovik.roadnetwork.materialization.core.CorePhysicalSignMergeReceipt;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteChunk;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageCompiler;
import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageIndex;
import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageResult;
import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageSetCompiler;
import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageSetResult;
import com.ixnovik.roadnetwork.materialization.core.coverage.VerifiedCorePreparedChunkWriteCoverageSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no instance state, so one compiler can serve many verify calls; all per-call state lives
 * in the MutableReceipt created inside verify.
 */
public final class CorePreparedChunkWorkArchiveCoverageCompiler {
    /**
     * Verifies full final-v3 chunk-address coverage between a genuine compact
     * bridge-support Core-v3 index and a fully indexed/artifact-verified
     * prepared-work archive. The method consumes the verified scanner and
     * never closes it.
     */
    public CorePreparedChunkWorkArchiveCoverageResult verify(String dimension, CoreRoadWritePlan finalCoreV3,
            CoreBridgeSupportCorePlanIndex coreIndex, ChunkSliceArchive.VerifiedScanner scanner) {
        // Applies the default limits object from the limits type; the overload below does all the
        // work.
        return verify(dimension, finalCoreV3, coreIndex, scanner, CorePreparedChunkWorkArchiveCoverageLimits.defaults());
    }

    /**
     * Verifies full archive coverage with all byte, allocation and aggregate
     * work ceilings checked before archive or coverage allocation/decoding.
     */
    public CorePreparedChunkWorkArchiveCoverageResult verify(String dimension, CoreRoadWritePlan finalCoreV3,
            CoreBridgeSupportCorePlanIndex coreIndex, ChunkSliceArchive.VerifiedScanner scanner,
            CorePreparedChunkWorkArchiveCoverageLimits limits) {
        // Argument checks throw instead of returning Rejected, because the receipt needs a valid
        // dimension and non-null inputs before it can be built.
        requireDimension(dimension);
        Objects.requireNonNull(finalCoreV3, "finalCoreV3");
        Objects.requireNonNull(coreIndex, "coreIndex");
        Objects.requireNonNull(scanner, "scanner");
        Objects.requireNonNull(limits, "limits");
        // The receipt is built before any rejection so that every early return still freezes a
        // receipt holding the submitted sizes and roots.
        MutableReceipt receipt = new MutableReceipt(dimension, finalCoreV3, coreIndex, scanner, limits);
        if (!scanner.isOpen()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.SCANNER_CLOSED,
                    "verified archive scanner is closed", receipt);
        }
        if (!scanner.artifactVerified()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.SCANNER_UNVERIFIED,
                    "archive scanner has no full-artifact verification", receipt);
        }
        // An empty index is rejected here, so expectedChunkCount is at least 1 below and the
        // required work total can never be zero.
        if (coreIndex.chunkCount() == 0) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.EMPTY_CORE_INDEX, "Core-v3 index is empty",
                    receipt);
        }
        // This check must run before exactPlanIndexLineage, which calls orElseThrow on the
        // bridge-support receipt and limits that this check requires to be present.
        if (!genuineBridgeSupportV3(finalCoreV3, coreIndex)) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.CORE_PLAN_VARIANT_MISMATCH,
                    "a genuine bridge-support Core-v3 plan is required", receipt);
        }
        if (!coreIndex.planRootSha256().equals(finalCoreV3.rootSha256())) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.CORE_PLAN_MISMATCH,
                    "Core-v3 plan root differs from the captured index", receipt);
        }
        if (!exactPlanIndexLineage(finalCoreV3, coreIndex)) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.CORE_INDEX_MISMATCH,
                    "Core-v3 plan and captured index lineage differ", receipt);
        }
        // Comparing counts up front keeps the positional address walk below from failing halfway
        // on a plain size difference.
        if (scanner.chunkCount() != coreIndex.chunkCount()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.CHUNK_COUNT_MISMATCH,
                    "archive and Core-v3 chunk counts differ", receipt);
        }
        // The three byte ceilings use sizes that the scanner recorded when it opened, so they are
        // checked before any slice is read.
        if (scanner.artifactLength() > limits.maxArchiveBytes()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.ARCHIVE_BYTE_BUDGET_EXCEEDED,
                    "archive exceeds the caller byte ceiling", receipt);
        }
        if (scanner.indexBytesReadAtOpen() > limits.maxArchiveIndexBytes()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.ARCHIVE_INDEX_BYTE_BUDGET_EXCEEDED,
                    "archive index exceeds the caller byte ceiling", receipt);
        }
        if (scanner.payloadBytes() > limits.maxPayloadBytes()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.PAYLOAD_BYTE_BUDGET_EXCEEDED,
                    "archive payload exceeds the caller byte ceiling", receipt);
        }
        int expectedChunkCount = coreIndex.chunkCount();
        long requiredLocalWork = 0L;
        // Computes the per-chunk comparison cost from the index alone, without touching the
        // archive. Any chunk from another dimension, or any chunk whose claim count or cost
        // exceeds a local ceiling, rejects the whole archive.
        for (CoreBridgeSupportCorePlanChunkIndexEntry entry : coreIndex.entries()) {
            if (!entry.dimension().equals(dimension)) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.DIMENSION_MISMATCH,
                        "Core-v3 contains a different dimension", receipt);
            }
            int claimCount = entry.claimCount();
            if (claimCount > limits.localCoverageLimits().maxCoreClaimsExamined()
                    || claimCount > limits.localCoverageLimits().maxPreparedWritesExamined()) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.LOCAL_COVERAGE_BUDGET_EXCEEDED,
                        "local claim/write count exceeds caller ceilings", receipt);
            }
            // The claim count is passed as both the Core claim count and the prepared write count,
            // because the decoder below receives the same count as its write cap, so a slice that
            // decodes cannot hold more writes than this.
            long chunkLocalWork = CorePreparedChunkWriteCoverageCompiler.requiredComparisonWorkUnits(claimCount, claimCount);
            if (chunkLocalWork > limits.localCoverageLimits().maxWorkUnits()) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.LOCAL_COVERAGE_BUDGET_EXCEEDED,
                        "local comparison exceeds the caller work ceiling", receipt);
            }
            // addExact throws ArithmeticException on overflow; that exception is not caught here
            // and leaves verify.
            requiredLocalWork = Math.addExact(requiredLocalWork, chunkLocalWork);
        }
        // Stored so the final aggregate check can compare it with the work units the local
        // compilers actually report.
        receipt.requiredLocalComparisonWorkUnits = requiredLocalWork;

        // Caps for the set compiler are checked now, before any coverage index is built, rather
        // than after every slice has been decoded.
        if (expectedChunkCount > limits.setCoverageLimits().maxCoreChunksExamined()
                || expectedChunkCount > limits.setCoverageLimits().maxCoverageIndexesCopied()
                || coreIndex.totalClaims() > limits.setCoverageLimits().maxTotalClaimsExamined()
                || requiredLocalWork > limits.setCoverageLimits().maxSourceCoverageWorkUnits()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.SET_COVERAGE_BUDGET_EXCEEDED,
                    "global coverage-set inputs exceed caller ceilings", receipt);
        }
        long setCompilationWorkUnits = CorePreparedChunkWriteCoverageSetCompiler.requiredCompilationWorkUnits(expectedChunkCount);
        receipt.requiredSetCompilationWorkUnits = setCompilationWorkUnits;
        if (setCompilationWorkUnits > limits.setCoverageLimits().maxCompilationWorkUnits()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.SET_COVERAGE_BUDGET_EXCEEDED,
                    "global coverage-set work exceeds caller ceiling", receipt);
        }

        // The reservation must equal the sum of every later charge. Those charges are 2N for the
        // address roots, N for the address walk, N+2P for the read allowances, N+P for copy and
        // digest, and N for decode, which gives 6N+3P plus local and set work. Example: 2 chunks
        // holding 100 payload bytes reserve 12+300 units before local and set work.
        long requiredWork;
        try {
            long chunkWork = Math.multiplyExact(6L, (long) expectedChunkCount);
            long sliceWork = Math.multiplyExact(3L, scanner.payloadBytes());
            requiredWork = Math.addExact(chunkWork,
                    Math.addExact(sliceWork, Math.addExact(requiredLocalWork, setCompilationWorkUnits)));
        } catch (ArithmeticException e) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "archive coverage work reservation overflowed", receipt);
        }
        receipt.requiredWorkUnits = requiredWork;
        // Rejecting here means no slice is read when the total would exceed the caller's ceiling.
        if (requiredWork > limits.maxWorkUnits()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.WORK_BUDGET_EXCEEDED,
                    "archive coverage exceeds the caller work ceiling", receipt);
        }

        List<CoreBridgeSupportCorePlanChunkIndexEntry> coreEntries = coreIndex.entries();
        Set<ChunkKey> archiveAddresses = scanner.chunks();
        // Both roots use the same domain tag and field layout, so they are equal when the two
        // address sequences match in order. They are recorded for the receipt; the actual decision
        // comes from the element walk that follows.
        receipt.expectedAddressRootSha256 = expectedAddressRoot(dimension, coreEntries);
        receipt.archiveAddressRootSha256 = archiveAddressRoot(dimension, archiveAddresses);
        // Charge the complete address comparison before walking the snapshots.
        receipt.charge(Math.multiplyExact(2L, (long) expectedChunkCount));

        // The comparison is positional: the archive set's iteration order must match the index
        // entry order, or the first differing pair rejects the run even if both hold the same
        // addresses.
        Iterator<ChunkKey> archiveIterator = archiveAddresses.iterator();
        long indexedPayloadBytes = 0L;
        for (CoreBridgeSupportCorePlanChunkIndexEntry entry : coreEntries) {
            // One unit per index entry; together with the 2N charged above this uses 3N of the
            // reservation.
            receipt.charge(1L);
            receipt.coreChunksExamined++;
            if (!archiveIterator.hasNext()) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.ADDRESS_SET_MISMATCH,
                        "archive address set ended early", receipt);
            }
            ChunkKey archiveAddress = archiveIterator.next();
            receipt.archiveAddressesExamined++;
            if (!entry.chunk().equals(archiveAddress)) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.ADDRESS_SET_MISMATCH,
                        "archive and Core-v3 addresses differ", receipt);
            }
            receipt.addressesMatched++;
            // A missing descriptor maps to -1, and a zero-length slice is also rejected, so every
            // matched chunk contributes at least one payload byte.
            int sliceBytes = scanner.sliceLength(archiveAddress).orElse(-1);
            if (sliceBytes < 1) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.ADDRESS_SET_MISMATCH,
                        "matched archive address has no slice descriptor", receipt);
            }
            if (sliceBytes > limits.maxSliceBytes()) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.SLICE_BYTE_BUDGET_EXCEEDED,
                        "slice exceeds the caller byte ceiling", receipt);
            }
            // The running sum is later compared with scanner.payloadBytes(), which catches
            // descriptors whose lengths do not add up to the recorded payload.
            indexedPayloadBytes = Math.addExact(indexedPayloadBytes, sliceBytes);
            receipt.largestSliceBytes = Math.max(receipt.largestSliceBytes, sliceBytes);
            // Looks up the actual Core chunk and checks it against the captured index entry on
            // root, claim count and vehicle capability, so an index entry cannot vouch for a chunk
            // the plan does not hold.
            CoreRoadWriteChunk coreChunk = finalCoreV3.slice(dimension, entry.chunk()).orElse(null);
            if (coreChunk == null
                    || !coreChunk.rootSha256().equals(entry.coreChunkRootSha256())
                    || coreChunk.claims().size() != entry.claimCount()
                    || coreChunk.vehicleCapable() != entry.vehicleCapable()) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.CORE_INDEX_MISMATCH,
                        "Core-v3 chunk does not match its captured index", receipt);
            }
        }
        // Items left in the archive iterator after the last index entry mean the archive holds an
        // address outside the Core-v3 set.
        if (archiveIterator.hasNext()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.ADDRESS_SET_MISMATCH,
                    "archive contains an additional address", receipt);
        }
        if (indexedPayloadBytes != scanner.payloadBytes()) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.FINAL_AGGREGATE_MISMATCH,
                    "indexed slice lengths do not equal archive payload", receipt);
        }

        // Second pass: addresses and lengths are now known to match, so each slice is read,
        // decoded and bound in index order, and one coverage index is kept per chunk for the set
        // compiler.
        List<CorePreparedChunkWriteCoverageIndex> coverageIndexes = new ArrayList<>(expectedChunkCount);
        CorePreparedChunkWriteCoverageCompiler localCompiler = new CorePreparedChunkWriteCoverageCompiler();
        for (CoreBridgeSupportCorePlanChunkIndexEntry entry : coreEntries) {
            // The address pass already found a length for every entry, so this Optional is
            // expected to be present.
            int expectedBytes = scanner.sliceLength(entry.chunk()).orElseThrow();
            receipt.archiveReads++;
            // One read allowance, then exact-byte copy and SHA-256 digest
            // allowances, then the independent decoder's payload/result work.
            receipt.charge(Math.addExact(1L, Math.multiplyExact(2L, (long) expectedBytes)));
            byte[] slice;
            try {
                slice = scanner.readExact(entry.chunk());
            } catch (IOException e) {
                // Read failures are sorted by their message text into specific failure codes; see
                // mapReadFailure.
                return reject(mapReadFailure(e), "verified archive slice read failed: " + stableMessage(e), receipt);
            }
            // A slice whose length differs from its descriptor is rejected before decoding.
            if (slice == null || slice.length != expectedBytes) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.ARCHIVE_READ_FAILED,
                        "verified archive returned a wrong-length slice", receipt);
            }
            receipt.slicesRead++;
            receipt.sliceBytesRead = Math.addExact(receipt.sliceBytesRead, slice.length);
            receipt.sliceBytesDigested = Math.addExact(receipt.sliceBytesDigested, slice.length);
            // One unit plus one per byte for the copy and digest allowance; with the 1+2×bytes
            // charged before the read, each slice costs 2+3×bytes, plus 1 for binding.
            receipt.charge(Math.addExact(1L, slice.length));
            PreparedChunkWorkPackage retainedWork;
            try {
                // The decoder receives the scanner's plan root, the dimension, the chunk and the
                // claim count as its expected values, so a slice that was written for another
                // plan, chunk or write count fails here.
                retainedWork = PreparedChunkWorkCodec.decode(slice, scanner.planRootSha256(), dimension,
                        entry.chunk(), entry.claimCount());
            } catch (PreparedChunkWorkDecodeException e) {
                // Exceeding the write cap is reported as a local budget failure, unlike other
                // decode failures, because the cap came from the Core claim count.
                if (e.failure() == PreparedChunkWorkDecodeFailure.CALLER_PREPARED_WRITE_LIMIT) {
                    return reject(CorePreparedChunkWorkArchiveCoverageFailure.LOCAL_COVERAGE_BUDGET_EXCEEDED,
                            "slice declares more writes than its Core chunk", receipt);
                }
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.WORK_SLICE_DECODE_FAILED,
                        "strict DTCWKSL3 decode rejected " + e.failure().name(), receipt);
            } catch (IOException e) {
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.WORK_SLICE_DECODE_FAILED,
                        "strict DTCWKSL3 decode failed: " + stableMessage(e), receipt);
            }
            // Dropping the raw byte reference lets the array become unreachable while later slices
            // are read; only the decoded package is kept.
            slice = null;
            receipt.slicesDecoded++;
            receipt.sliceBytesDecoded = Math.addExact(receipt.sliceBytesDecoded, expectedBytes);
            // Only the first decoded slice sets the prepared plan and palette roots; later slices
            // do not overwrite them and are not compared here.
            if (receipt.preparedPlanRootSha256.isEmpty()) {
                receipt.preparedPlanRootSha256 = retainedWork.slice().planRootSha256();
                receipt.materialPaletteRootSha256 = retainedWork.slice().materialPaletteRootSha256();
            }
            receipt.charge(1L);
            // Binds the decoded work to the Core chunk under the local limits. Its reported work
            // is added and charged whether or not it accepts, so a rejected receipt still shows
            // the work spent.
            CorePreparedChunkWriteCoverageResult localResult = localCompiler.bind(dimension, entry.chunk(), finalCoreV3,
                    retainedWork, limits.localCoverageLimits());
            receipt.localComparisonWorkUnits = Math.addExact(receipt.localComparisonWorkUnits,
                    localResult.receipt().workUnits());
            receipt.charge(localResult.receipt().workUnits());
            // On rejection the nested receipt root is recorded so the outer receipt points to the
            // local failure details.
            if (!(localResult instanceof CorePreparedChunkWriteCoverageResult.Accepted accepted)) {
                receipt.nestedLocalFailureReceiptRootSha256 = localResult.receipt().receiptRootSha256();
                return reject(CorePreparedChunkWorkArchiveCoverageFailure.LOCAL_COVERAGE_REJECTED,
                        "local Core/prepared coverage rejected: " + localResult.receipt().outcome().name(), receipt);
            }
            receipt.localBindingsAccepted++;
            // Writes matched by each accepted local binding are summed and later required to equal
            // the index's total claims.
            receipt.claimsBound = Math.addExact(receipt.claimsBound, localResult.receipt().writesMatched());
            CorePreparedChunkWriteCoverageIndex coverageIndex = CorePreparedChunkWriteCoverageIndex.capture(
                    accepted.verifiedCoverage());
            coverageIndexes.add(coverageIndex);
            receipt.coverageIndexesCaptured++;
            // Folds this chunk into a running hash chain that starts from the constructor's
            // count-zero root. The link covers the address, Core chunk root, archive slice digest,
            // decoded slice root and coverage index root, so the final root depends on every
            // processed chunk in order.
            receipt.processedPrefixRootSha256 = prefixStep(receipt.processedPrefixRootSha256, entry,
                    scanner.sliceDigestSha256(entry.chunk()).orElseThrow(), retainedWork, coverageIndex);
        }

        receipt.setCompilations++;
        // Set compilation runs once, after all local bindings have been accepted, over the index
        // and the per-chunk coverage indexes in index order.
        CorePreparedChunkWriteCoverageSetResult setResult = new CorePreparedChunkWriteCoverageSetCompiler().compile(
                coreIndex, coverageIndexes, limits.setCoverageLimits());
        receipt.nestedSetReceiptRootSha256 = setResult.receipt().receiptRootSha256();
        receipt.setCompilationWorkUnits = setResult.receipt().compilationWorkUnits();
        // Charged before the acceptance check, so a rejected set still records its compilation
        // work.
        receipt.charge(receipt.setCompilationWorkUnits);
        if (!(setResult instanceof CorePreparedChunkWriteCoverageSetResult.Accepted acceptedSet)) {
            receipt.nestedSetFailureReceiptRootSha256 = setResult.receipt().receiptRootSha256();
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.SET_COVERAGE_REJECTED,
                    "global Core/prepared coverage set rejected: " + setResult.receipt().outcome().name(), receipt);
        }
        VerifiedCorePreparedChunkWriteCoverageSet coverageSet = acceptedSet.verifiedCoverageSet();
        receipt.coverageSetsAccepted++;
        receipt.nestedCoverageSetRootSha256 = coverageSet.coverageSetRootSha256();
        receipt.nestedSetProofRootSha256 = coverageSet.rootSha256();
        // Final cross-checks: claims, the three byte counters, local and set work, and the total
        // charge must all equal their expected values. The set's counts and plan root must also
        // equal the index's and the archive's. Any mismatch rejects even when every nested step
        // accepted.
        if (receipt.claimsBound != coreIndex.totalClaims()
                || receipt.sliceBytesRead != scanner.payloadBytes()
                || receipt.sliceBytesDigested != scanner.payloadBytes()
                || receipt.sliceBytesDecoded != scanner.payloadBytes()
                || receipt.localComparisonWorkUnits != receipt.requiredLocalComparisonWorkUnits
                || receipt.setCompilationWorkUnits != receipt.requiredSetCompilationWorkUnits
                || receipt.workUnits != receipt.requiredWorkUnits
                || setResult.receipt().sourceCoverageWorkUnits() != receipt.localComparisonWorkUnits
                || coverageSet.chunkCount() != coreIndex.chunkCount()
                || coverageSet.totalClaims() != coreIndex.totalClaims()
                || !coverageSet.preparedPlanRootSha256().equals(scanner.planRootSha256())) {
            return reject(CorePreparedChunkWorkArchiveCoverageFailure.FINAL_AGGREGATE_MISMATCH,
                    "archive coverage totals or nested roots differ", receipt);
        }
        CorePreparedChunkWorkArchiveCoverageReceipt finalReceipt =
                receipt.freeze(CorePreparedChunkWorkArchiveCoverageFailure.NONE);
        // Only this class holds an IssueProof instance, so only this path can issue a verified
        // coverage token, and only after every check above has passed.
        VerifiedCorePreparedChunkWorkArchiveCoverage verifiedCoverage =
                VerifiedCorePreparedChunkWorkArchiveCoverage.issue(ISSUE_PROOF, limits, finalReceipt,
                        coverageSet);
        return new CorePreparedChunkWorkArchiveCoverageResult.Accepted(verifiedCoverage);
    }

    /**
     * Variant 3 alone is not enough; the plan must also report its bridge-support extensions as
     * bound and carry the base root, extension receipt and extension limits.
     */
    private static boolean genuineBridgeSupportV3(CoreRoadWritePlan plan, CoreBridgeSupportCorePlanIndex index) {
        return index.corePlanVariant() == 3
                && plan.bridgeSupportExtensionsBound()
                && plan.bridgeSupportBasePlanRootSha256().isPresent()
                && plan.bridgeSupportExtensionReceipt().isPresent()
                && plan.bridgeSupportExtensionLimits().isPresent();
    }

    /**
     * Requires every lineage root and total in the index to equal the plan's. An optional sign
     * receipt or reservation root that is absent on both sides compares as equal, but absent on
     * one side and present on the other does not.
     */
    private static boolean exactPlanIndexLineage(CoreRoadWritePlan plan, CoreBridgeSupportCorePlanIndex index) {
        CoreBridgeSupportExtensionReceipt extensionReceipt = plan.bridgeSupportExtensionReceipt().orElseThrow();
        CoreBridgeSupportExtensionLimits extensionLimits = plan.bridgeSupportExtensionLimits().orElseThrow();
        String planSignRoot = plan.physicalSignReceipt().map(CorePhysicalSignMergeReceipt::rootSha256).orElse("");
        String indexSignRoot = index.physicalSignReceipt().map(CorePhysicalSignMergeReceipt::rootSha256).orElse("");
        return index.planRootSha256().equals(plan.rootSha256())
                && index.chunkIndexRootSha256().equals(plan.chunkIndexRootSha256())
                && index.basePlanRootSha256().equals(plan.bridgeSupportBasePlanRootSha256().orElseThrow())
                && index.baseChunkIndexRootSha256().equals(extensionReceipt.baseChunkIndexRootSha256())
                && index.baseReceipt().rootSha256().equals(plan.receipt().rootSha256())
                && indexSignRoot.equals(planSignRoot)
                && index.extensionReceipt().rootSha256().equals(extensionReceipt.rootSha256())
                && index.extensionLimits().rootSha256().equals(extensionLimits.rootSha256())
                && index.baseReservationChunkIndexRootSha256().orElse("")
                        .equals(plan.reservationChunkIndexRootSha256().orElse(""))
                && index.chunkCount() == plan.chunkCount()
                && index.totalClaims() == plan.totalClaims()
                && index.vehicleCapable() == plan.vehicleCapable();
    }

    /**
     * Only three exact message strings from the scanner get specific codes; every other I/O
     * failure, including a null message mapped to the class name, becomes ARCHIVE_READ_FAILED.
     */
    private static CorePreparedChunkWorkArchiveCoverageFailure mapReadFailure(IOException exception) {
        return switch (stableMessage(exception)) {
            case "ARCHIVE_SCANNER_CLOSED" -> CorePreparedChunkWorkArchiveCoverageFailure.SCANNER_CLOSED;
            case "SLICE_DIGEST_MISMATCH" -> CorePreparedChunkWorkArchiveCoverageFailure.SLICE_DIGEST_MISMATCH;
            case "ARCHIVE_FILE_CHANGED" -> CorePreparedChunkWorkArchiveCoverageFailure.ARCHIVE_CHANGED;
            default -> CorePreparedChunkWorkArchiveCoverageFailure.ARCHIVE_READ_FAILED;
        };
    }

    /**
     * Hashes the dimension, the entry count, then each entry's own dimension and coordinates in
     * list order; the dimension check in verify makes each entry dimension equal to the argument.
     */
    private static String expectedAddressRoot(String dimension,
            List<CoreBridgeSupportCorePlanChunkIndexEntry> entries) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:core-prepared-archive-address-set:v1")
                .put(dimension)
                .put(entries.size());
        for (CoreBridgeSupportCorePlanChunkIndexEntry entry : entries) {
            hash.put(entry.dimension()).put(entry.chunk().x()).put(entry.chunk().z());
        }
        return hash.finish();
    }

    /**
     * Uses the same domain tag and layout as expectedAddressRoot but always writes the passed
     * dimension, since archive keys carry only coordinates.
     */
    private static String archiveAddressRoot(String dimension, Set<ChunkKey> addresses) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:core-prepared-archive-address-set:v1")
                .put(dimension)
                .put(addresses.size());
        for (ChunkKey address : addresses) {
            hash.put(dimension).put(address.x()).put(address.z());
        }
        return hash.finish();
    }

    /**
     * One link of the processed-prefix chain; each result is fed back as priorRoot for the next
     * chunk.
     */
    private static String prefixStep(String priorRoot, CoreBridgeSupportCorePlanChunkIndexEntry entry,
            String archiveSliceSha256, PreparedChunkWorkPackage retainedWork,
            CorePreparedChunkWriteCoverageIndex coverageIndex) {
        return new CanonicalSha256("dtc-road-network:core-prepared-archive-processed-prefix-step:v1")
                .put(priorRoot)
                .put(entry.dimension())
                .put(entry.chunk().x())
                .put(entry.chunk().z())
                .put(entry.coreChunkRootSha256())
                .put(archiveSliceSha256)
                .put(retainedWork.slice().rootSha256())
                .put(coverageIndex.rootSha256())
                .finish();
    }

    /**
     * Each rejection freezes the shared receipt with its failure code; freeze throws if called
     * twice, so each verify path calls reject at most once.
     */
    private static CorePreparedChunkWorkArchiveCoverageResult reject(
            CorePreparedChunkWorkArchiveCoverageFailure failure, String message, MutableReceipt mutable) {
        CorePreparedChunkWorkArchiveCoverageReceipt receipt = mutable.freeze(failure);
        return new CorePreparedChunkWorkArchiveCoverageResult.Rejected(failure, message, receipt);
    }

    /**
     * Falls back to the exception's simple class name so messages and failure mapping never depend
     * on a null message.
     */
    private static String stableMessage(Exception exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    /**
     * Gives a receipt field a deterministic placeholder root bound to the component name,
     * dimension, index root and artifact digest, so rejections before the address pass still carry
     * well-defined values.
     */
    private static String unavailableRoot(String component, String dimension, String planRoot, String archiveSha256) {
        return new CanonicalSha256("dtc-road-network:unavailable-core-prepared-archive-root:v1")
                .put(component).put(dimension).put(planRoot).put(archiveSha256).finish();
    }

    private static void requireDimension(String dimension) {
        // Accepts up to 256 characters shaped as a lowercase namespace, a colon, then a path that
        // may also contain slashes, for example "abc:roads/x_1"; uppercase letters or a missing
        // colon fail.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid prepared-work archive coverage dimension");
        }
    }

    /**
     * The constructor is private, so instances exist only through ISSUE_PROOF in this class.
     */
    static final class ArchiveCoverageIssueProof
            implements VerifiedCorePreparedChunkWorkArchiveCoverage.IssueProof {
        private ArchiveCoverageIssueProof() {}
    }

    private static final ArchiveCoverageIssueProof ISSUE_PROOF = new ArchiveCoverageIssueProof();

    /**
     * Collects everything the outer receipt reports: input sizes and roots fixed at construction,
     * counters and work totals updated by verify, and nested roots that start empty until the
     * related step runs.
     */
    private static final class MutableReceipt {
        private final String dimension;
        private final int coreChunksSubmitted;
        private final int archiveChunksSubmitted;
        private final long coreClaimsSubmitted;
        private final boolean coreVehicleCapable;
        private final long archiveBytes;
        private final long archiveIndexBytes;
        private final long payloadBytes;
        private final String archiveArtifactSha256;
        private final String archivePlanRootSha256;
        private final String coreIndexRootSha256;
        private final String corePlanRootSha256;
        private final String coreChunkIndexRootSha256;
        private final String coreReservationChunkIndexRootSha256;
        private final String coreBasePlanRootSha256;
        private final String coreBaseChunkIndexRootSha256;
        private final String coreBaseReceiptRootSha256;
        private final String corePhysicalSignReceiptRootSha256;
        private final String extensionPlanRootSha256;
        private final String extensionReceiptRootSha256;
        private final String extensionLimitsRootSha256;
        private final String coreLimitsRootSha256;
        private final String coverageLimitsRootSha256;
        private int coreChunksExamined;
        private int archiveAddressesExamined;
        private int addressesMatched;
        private int archiveReads;
        private int slicesRead;
        private int slicesDecoded;
        private int localBindingsAccepted;
        private int coverageIndexesCaptured;
        private int setCompilations;
        private int coverageSetsAccepted;
        private long claimsBound;
        private long sliceBytesRead;
        private long sliceBytesDigested;
        private long sliceBytesDecoded;
        private int largestSliceBytes;
        private long localComparisonWorkUnits;
        private long requiredLocalComparisonWorkUnits;
        private long setCompilationWorkUnits;
        private long requiredSetCompilationWorkUnits;
        private long workUnits;
        private long requiredWorkUnits;
        private String expectedAddressRootSha256;
        private String archiveAddressRootSha256;
        private String processedPrefixRootSha256;
        /**
         * Empty until the first slice decodes; a receipt frozen earlier reports these roots as
         * empty strings.
         */
        private String preparedPlanRootSha256 = "";
        private String materialPaletteRootSha256 = "";
        private String nestedLocalFailureReceiptRootSha256 = "";
        private String nestedSetReceiptRootSha256 = "";
        private String nestedSetFailureReceiptRootSha256 = "";
        private String nestedCoverageSetRootSha256 = "";
        private String nestedSetProofRootSha256 = "";
        private boolean frozen;

        /**
         * Copies sizes and roots from the index, plan, scanner and limits at entry, so the receipt
         * describes the submitted inputs even if verify rejects at once.
         */
        private MutableReceipt(String dimension, CoreRoadWritePlan plan, CoreBridgeSupportCorePlanIndex index,
                ChunkSliceArchive.VerifiedScanner scanner, CorePreparedChunkWorkArchiveCoverageLimits limits) {
            this.dimension = dimension;
            this.coreChunksSubmitted = index.chunkCount();
            this.archiveChunksSubmitted = scanner.chunkCount();
            this.coreClaimsSubmitted = index.totalClaims();
            this.coreVehicleCapable = index.vehicleCapable();
            this.archiveBytes = scanner.artifactLength();
            this.archiveIndexBytes = scanner.indexBytesReadAtOpen();
            this.payloadBytes = scanner.payloadBytes();
            this.archiveArtifactSha256 = scanner.artifactSha256();
            this.archivePlanRootSha256 = scanner.planRootSha256();
            this.coreIndexRootSha256 = index.rootSha256();
            this.corePlanRootSha256 = plan.rootSha256();
            this.coreChunkIndexRootSha256 = index.chunkIndexRootSha256();
            // An absent reservation root is stored as an empty string, the same fallback
            // exactPlanIndexLineage uses when it compares the two sides.
            this.coreReservationChunkIndexRootSha256 = index.baseReservationChunkIndexRootSha256().orElse("");
            this.coreBasePlanRootSha256 = index.basePlanRootSha256();
            this.coreBaseChunkIndexRootSha256 = index.baseChunkIndexRootSha256();
            this.coreBaseReceiptRootSha256 = index.baseReceipt().rootSha256();
            this.corePhysicalSignReceiptRootSha256 = index.physicalSignReceipt()
                    .map(CorePhysicalSignMergeReceipt::rootSha256).orElse("");
            this.extensionPlanRootSha256 = index.extensionReceipt().extensionPlanRootSha256();
            this.extensionReceiptRootSha256 = index.extensionReceipt().rootSha256();
            this.extensionLimitsRootSha256 = index.extensionLimits().rootSha256();
            this.coreLimitsRootSha256 = plan.limitsRootSha256();
            this.coverageLimitsRootSha256 = limits.rootSha256();
            this.expectedAddressRootSha256 = unavailableRoot("expected-addresses", dimension,
                    index.rootSha256(), scanner.artifactSha256());
            this.archiveAddressRootSha256 = unavailableRoot("archive-addresses", dimension,
                    index.rootSha256(), scanner.artifactSha256());
            // Seed of the processed-prefix chain: hashing the count 0 with the index and artifact
            // roots marks a run in which no chunk has been processed yet.
            this.processedPrefixRootSha256 = new CanonicalSha256("dtc-road-network:core-prepared-archive-processed-prefix:v1")
                    .put(dimension)
                    .put(index.rootSha256())
                    .put(scanner.artifactSha256())
                    .put(0L)
                    .finish();
        }

        /**
         * Adds units with overflow checking and enforces the reservation once it is set. While
         * requiredWorkUnits is still zero no ceiling applies, and going over it throws
         * IllegalStateException instead of returning a rejection.
         */
        private void charge(long units) {
            workUnits = Math.addExact(workUnits, units);
            if (workUnits > requiredWorkUnits && requiredWorkUnits != 0L) {
                throw new IllegalStateException("ARCHIVE_COVERAGE_WORK_RESERVATION_EXHAUSTED");
            }
        }

        /**
         * Converts the mutable state into the immutable receipt record; the frozen flag makes a
         * second call throw, so one verify run cannot produce two receipts.
         */
        private CorePreparedChunkWorkArchiveCoverageReceipt freeze(
                CorePreparedChunkWorkArchiveCoverageFailure failure) {
            if (frozen) {
                throw new IllegalStateException("archive coverage receipt already frozen");
            }
            frozen = true;
            return new CorePreparedChunkWorkArchiveCoverageReceipt(
                    1,
                    failure,
                    dimension,
                    coreChunksSubmitted, archiveChunksSubmitted, coreChunksExamined,
                    archiveAddressesExamined, addressesMatched, archiveReads, slicesRead, slicesDecoded,
                    localBindingsAccepted, coverageIndexesCaptured, setCompilations, coverageSetsAccepted,
                    coreClaimsSubmitted, claimsBound, coreVehicleCapable,
                    archiveBytes, archiveIndexBytes, payloadBytes, sliceBytesRead, sliceBytesDigested,
                    sliceBytesDecoded, largestSliceBytes, localComparisonWorkUnits,
                    requiredLocalComparisonWorkUnits, setCompilationWorkUnits, requiredSetCompilationWorkUnits,
                    workUnits, requiredWorkUnits, 0, 0, 0, 0, 0, 0,
                    archiveArtifactSha256, archivePlanRootSha256, coreIndexRootSha256, corePlanRootSha256,
                    coreChunkIndexRootSha256, coreReservationChunkIndexRootSha256, coreBasePlanRootSha256,
                    coreBaseChunkIndexRootSha256, coreBaseReceiptRootSha256,
                    corePhysicalSignReceiptRootSha256, extensionPlanRootSha256,
                    extensionReceiptRootSha256, extensionLimitsRootSha256, coreLimitsRootSha256,
                    coverageLimitsRootSha256, expectedAddressRootSha256, archiveAddressRootSha256,
                    processedPrefixRootSha256, preparedPlanRootSha256, materialPaletteRootSha256,
                    nestedLocalFailureReceiptRootSha256, nestedSetReceiptRootSha256,
                    nestedSetFailureReceiptRootSha256, nestedCoverageSetRootSha256, nestedSetProofRootSha256);
        }
    }
}
