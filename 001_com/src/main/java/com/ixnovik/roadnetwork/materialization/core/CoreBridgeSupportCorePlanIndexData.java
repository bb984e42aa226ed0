/*
 * Validates and fingerprints the chunk and reservation index of a road write plan that carries
 * bridge-support extensions (core variant 3) on top of a base plan of variant 1, 2 or 3. fromPlan
 * turns a plan's slices into index entries and passes them, with the plan's receipts, limits and
 * roots, to the constructor. The constructor rejects the input unless the counts, limits and
 * hashes agree. It checks scalars first, then walks both entry lists in canonical order while
 * summing claims and reservations and building address lookup maps, and finally rebuilds the
 * chunk-index, reservation-index and plan roots and compares them with the stored values. All
 * state is final and set once, so the object afterwards only answers lookups and exposes its own
 * SHA-256 root over what it accepted.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An instance exists only after the constructor has accepted all inputs, so holders can rely on
 * the invariants below without rechecking; there are no setters, and the lists and maps it keeps
 * are unmodifiable.
 */
final class CoreBridgeSupportCorePlanIndexData {

    /**
     * Always 3; the constructor rejects any other value.
     */
    private final int corePlanVariant;
    /**
     * Restricted to 1, 2 or 3; only variant 2 may carry a physical sign receipt, sign claims,
     * reservations and a non-empty reservation root.
     */
    private final int basePlanVariant;
    private final CoreRoadWriteReceipt baseReceipt;
    /**
     * Null unless the base variant is 2; exposed through an Optional accessor.
     */
    private final CorePhysicalSignMergeReceipt physicalSignReceipt;
    private final CoreBridgeSupportExtensionReceipt extensionReceipt;
    private final CoreBridgeSupportExtensionLimits extensionLimits;
    /**
     * Either the empty string, for base variants 1 and 3, or a SHA-256 root that must match the
     * hash rebuilt from reservationEntries.
     */
    private final String baseReservationChunkIndexRootSha256;
    /**
     * Kept only if it equals the root rebuilt by bridgePlanRoot from the receipts and limits.
     */
    private final String planRootSha256;
    /**
     * Must equal the OR of the chunk entries' vehicleCapable flags.
     */
    private final boolean vehicleCapable;
    /**
     * These three totals come from the caller; the constructor sums the entries and rejects any
     * mismatch, so after construction they equal the per-entry sums.
     */
    private final int totalClaims;
    private final int physicalSignClaims;
    private final int bridgeSupportClaims;
    /**
     * Held in strictly increasing compareTo order, and hashed in that order into rootSha256.
     */
    private final List<CoreBridgeSupportCorePlanChunkIndexEntry> entries;
    private final List<CoreBridgeSupportCorePlanReservationIndexEntry> reservationEntries;
    /**
     * Address lookup built from entries; each dimension and chunk pair appears at most once.
     */
    private final NavigableMap<Address, CoreBridgeSupportCorePlanChunkIndexEntry> entryIndex;
    /**
     * Same lookup for reservation entries; validateExtension also reads it to find reservations
     * inside bridge chunks.
     */
    private final NavigableMap<Address, CoreBridgeSupportCorePlanReservationIndexEntry> reservationIndex;
    /**
     * Domain-separated digest of all accepted inputs, computed as the constructor's last step.
     */
    private final String rootSha256;

    /**
     * Validation order matters: scalar checks run before the per-entry lists are allocated, chunk
     * entries are walked before reservations, and the root checks run last because they read
     * entries, reservationEntries and reservationIndex, which are only assigned partway through.
     */
    CoreBridgeSupportCorePlanIndexData(
            int corePlanVariant,
            int basePlanVariant,
            CoreRoadWriteReceipt baseReceipt,
            CorePhysicalSignMergeReceipt physicalSignReceipt,
            CoreBridgeSupportExtensionReceipt extensionReceipt,
            CoreBridgeSupportExtensionLimits extensionLimits,
            String baseReservationChunkIndexRootSha256,
            String planRootSha256,
            boolean vehicleCapable,
            int totalClaims,
            int physicalSignClaims,
            int bridgeSupportClaims,
            List<CoreBridgeSupportCorePlanChunkIndexEntry> entries,
            List<CoreBridgeSupportCorePlanReservationIndexEntry> reservationEntries) {
        if (corePlanVariant != 3) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_PLAN_VARIANT_MISMATCH");
        }
        if (basePlanVariant != 1
                && basePlanVariant != 2
                && basePlanVariant != 3) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_BASE_VARIANT_MISMATCH");
        }
        this.corePlanVariant = corePlanVariant;
        this.basePlanVariant = basePlanVariant;
        // baseReceipt, extensionReceipt and extensionLimits are required, while
        // physicalSignReceipt may be null; whether null is allowed depends on the base variant and
        // is checked later.
        this.baseReceipt = Objects.requireNonNull(baseReceipt, "baseReceipt");
        this.physicalSignReceipt = physicalSignReceipt;
        this.extensionReceipt = Objects.requireNonNull(extensionReceipt, "extensionReceipt");
        this.extensionLimits = Objects.requireNonNull(extensionLimits, "extensionLimits");
        // Because && binds tighter than ||, null always fails, the empty string passes here, and
        // any other value must be a canonical SHA-256; whether an empty root suits the variant is
        // decided later.
        if (baseReservationChunkIndexRootSha256 == null
                || !baseReservationChunkIndexRootSha256.isEmpty()
                        && !CanonicalSha256.isSha256(baseReservationChunkIndexRootSha256)) {
            throw new IllegalArgumentException("INVALID_CORE_BRIDGE_INDEX_RESERVATION_ROOT");
        }
        this.baseReservationChunkIndexRootSha256 = baseReservationChunkIndexRootSha256;
        if (!CanonicalSha256.isSha256(planRootSha256)) {
            throw new IllegalArgumentException("INVALID_CORE_BRIDGE_INDEX_PLAN_ROOT");
        }
        this.planRootSha256 = planRootSha256;
        this.vehicleCapable = vehicleCapable;
        // The sum is taken in long so two large ints cannot wrap; e.g. totalClaims 10,
        // physicalSignClaims 4 and bridgeSupportClaims 7 give 11, which exceeds 10 and fails,
        // whereas 4 and 6 pass.
        if (totalClaims < 0 || totalClaims > 32000000
                || physicalSignClaims < 0
                || physicalSignClaims > totalClaims
                || bridgeSupportClaims < 0
                || (long) physicalSignClaims + bridgeSupportClaims > totalClaims) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_TOTAL_CLAIM_MISMATCH");
        }
        this.totalClaims = totalClaims;
        this.physicalSignClaims = physicalSignClaims;
        this.bridgeSupportClaims = bridgeSupportClaims;
        Objects.requireNonNull(entries, "entries");
        Objects.requireNonNull(reservationEntries, "reservationEntries");
        // Sizes are read once here; both loops below and the scalar check compare against these
        // snapshots.
        int expectedChunks = entries.size();
        int expectedReservationChunks = reservationEntries.size();
        // The chunk count must fit the fixed cap and both caller limits; e.g. with maxBaseChunks
        // 1000 and maxOutputChunks 800, a list of 900 entries fails.
        if (expectedChunks > 262144
                || expectedChunks > extensionLimits.maxBaseChunks()
                || expectedChunks > extensionLimits.maxOutputChunks()) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_CHUNK_COUNT_LIMIT");
        }
        if (expectedReservationChunks > 262144
                || expectedReservationChunks > extensionLimits.maxReservations()) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_RESERVATION_CHUNK_COUNT_LIMIT");
        }
        // Runs before the ArrayList capacities below are reserved, so an inconsistent receipt
        // fails before any per-entry allocation.
        validateScalarPreallocation(expectedChunks, expectedReservationChunks);
        List<CoreBridgeSupportCorePlanChunkIndexEntry> stableEntries = new ArrayList<>(expectedChunks);
        CoreBridgeSupportCorePlanChunkIndexEntry previousEntry = null;
        // Union of the dimensions seen in both the chunk and the reservation entries, capped only
        // after both loops.
        TreeSet<String> dimensions = new TreeSet<>();
        long actualClaims = 0;
        long actualPhysicalSigns = 0;
        long actualBridgeSupport = 0;
        int bridgeChunks = 0;
        // Sum, over chunks holding bridge-support claims, of their other claims; validateExtension
        // compares it with affectedBaseClaimsExamined.
        long affectedBaseClaims = 0;
        boolean actualVehicleCapable = false;
        for (CoreBridgeSupportCorePlanChunkIndexEntry source : entries) {
            // Rejects a list that yields more elements while being iterated than size() reported,
            // which would otherwise overrun the snapshot count.
            if (stableEntries.size() >= expectedChunks) {
                throw new IllegalArgumentException("UNSTABLE_CORE_BRIDGE_INDEX_ENTRIES");
            }
            CoreBridgeSupportCorePlanChunkIndexEntry entry = Objects.requireNonNull(source, "entry");
            // Strictly increasing order rejects both unsorted input and equal neighbours; the
            // first entry has no predecessor and is only null-checked.
            if (previousEntry != null && previousEntry.compareTo(entry) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_OR_DUPLICATE_CORE_BRIDGE_INDEX_ENTRY");
            }
            if (entry.claimCount() > extensionLimits.maxClaimsPerChunk()) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_CALLER_CHUNK_CLAIM_LIMIT");
            }
            // Math.addExact throws ArithmeticException instead of wrapping if a sum overflows.
            actualClaims = Math.addExact(actualClaims, entry.claimCount());
            actualPhysicalSigns = Math.addExact(actualPhysicalSigns, entry.physicalSignClaimCount());
            actualBridgeSupport = Math.addExact(actualBridgeSupport, entry.bridgeSupportClaimCount());
            // Example: an entry with claimCount 12 and bridgeSupportClaimCount 3 counts as one
            // bridge chunk and adds 9 to affectedBaseClaims; an entry with no bridge-support
            // claims adds nothing to either.
            if (entry.bridgeSupportClaimCount() > 0) {
                bridgeChunks++;
                affectedBaseClaims = Math.addExact(affectedBaseClaims,
                        entry.claimCount() - entry.bridgeSupportClaimCount());
            }
            // Checked per entry, so an oversized input fails as soon as the running sum passes the
            // cap rather than after the whole list.
            if (actualClaims > 32000000L) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_TOTAL_CLAIM_LIMIT");
            }
            actualVehicleCapable |= entry.vehicleCapable();
            dimensions.add(entry.dimension());
            stableEntries.add(entry);
            previousEntry = entry;
        }
        // Also re-reads entries.size() to catch a list whose size changed while it was walked.
        if (stableEntries.size() != expectedChunks || entries.size() != expectedChunks) {
            throw new IllegalArgumentException("UNSTABLE_CORE_BRIDGE_INDEX_ENTRIES");
        }
        // Exact equality with the caller's totals, so a single misreported count or flag on either
        // side rejects the input.
        if (actualClaims != totalClaims
                || actualPhysicalSigns != physicalSignClaims
                || actualBridgeSupport != bridgeSupportClaims
                || actualVehicleCapable != vehicleCapable) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_ENTRY_TOTAL_MISMATCH");
        }
        // Immutable copy, so callers of entries() see the validated sequence even if the caller's
        // list changes later.
        this.entries = List.copyOf(stableEntries);
        TreeMap<Address, CoreBridgeSupportCorePlanChunkIndexEntry> indexedEntries = new TreeMap<>();
        for (CoreBridgeSupportCorePlanChunkIndexEntry entry : this.entries) {
            // Entries ordered distinctly by their own compareTo may still share a dimension and
            // chunk; putIfAbsent then returns the earlier entry and the input is rejected.
            if (indexedEntries.putIfAbsent(new Address(entry.dimension(), entry.chunk()), entry) != null) {
                throw new IllegalArgumentException("NON_CANONICAL_OR_DUPLICATE_CORE_BRIDGE_INDEX_ENTRY");
            }
        }
        this.entryIndex = Collections.unmodifiableNavigableMap(indexedEntries);

        List<CoreBridgeSupportCorePlanReservationIndexEntry> stableReservations =
                new ArrayList<>(expectedReservationChunks);
        CoreBridgeSupportCorePlanReservationIndexEntry previousReservation = null;
        long actualReservations = 0;
        TreeMap<Address, CoreBridgeSupportCorePlanReservationIndexEntry> indexedReservations = new TreeMap<>();
        // Applies the same stability, ordering and duplicate-address rules as the chunk loop, and
        // fills the reservation map in the same pass.
        for (CoreBridgeSupportCorePlanReservationIndexEntry source : reservationEntries) {
            if (stableReservations.size() >= expectedReservationChunks) {
                throw new IllegalArgumentException("UNSTABLE_CORE_BRIDGE_INDEX_RESERVATION_ENTRIES");
            }
            CoreBridgeSupportCorePlanReservationIndexEntry entry =
                    Objects.requireNonNull(source, "reservationEntry");
            if (previousReservation != null && previousReservation.compareTo(entry) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_CORE_BRIDGE_INDEX_RESERVATION_ENTRY");
            }
            actualReservations = Math.addExact(actualReservations, entry.reservationCount());
            // Cap on the running reservation total, checked per entry; e.g. two entries of 1500000
            // reservations each fail on the second.
            if (actualReservations > 2097152L) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_TOTAL_RESERVATION_LIMIT");
            }
            if (indexedReservations.putIfAbsent(new Address(entry.dimension(), entry.chunk()), entry) != null) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_CORE_BRIDGE_INDEX_RESERVATION_ENTRY");
            }
            dimensions.add(entry.dimension());
            stableReservations.add(entry);
            previousReservation = entry;
        }
        if (stableReservations.size() != expectedReservationChunks
                || reservationEntries.size() != expectedReservationChunks) {
            throw new IllegalArgumentException("UNSTABLE_CORE_BRIDGE_INDEX_RESERVATION_ENTRIES");
        }
        // Counted after both loops because dimensions from both lists share one limit.
        if (dimensions.size() > 1024) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_DIMENSION_COUNT_LIMIT");
        }
        this.reservationEntries = List.copyOf(stableReservations);
        this.reservationIndex = Collections.unmodifiableNavigableMap(indexedReservations);
        // Every field the checks read is assigned by now; the four calls check the base receipt,
        // the base-variant sign state, the extension receipt against computed sums, and finally
        // the hashes.
        validateBaseReceipt();
        // Receives the reservation sum computed from the entries, not the count the receipt
        // reports.
        validateBaseVariant(actualReservations);
        validateExtension(bridgeChunks, affectedBaseClaims, actualReservations);
        validateRoots(actualReservations);
        // Each list's size is hashed before its roots, which fixes where the chunk roots end and
        // the reservation roots begin; a null physical sign receipt contributes an empty string in
        // its slot.
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:core-bridge-support-core-plan-index:v1")
                .put(1L).put(corePlanVariant).put(basePlanVariant).put(baseReceipt.rootSha256())
                .put(physicalSignReceipt == null ? "" : physicalSignReceipt.rootSha256())
                .put(extensionReceipt.rootSha256()).put(extensionLimits.rootSha256())
                .put(baseReservationChunkIndexRootSha256).put(planRootSha256).put(vehicleCapable)
                .put(totalClaims).put(physicalSignClaims).put(bridgeSupportClaims)
                .put(this.entries.size());
        // Roots are fed in the stored canonical order, so the same accepted input always yields
        // the same rootSha256.
        this.entries.forEach(entry -> digest.put(entry.rootSha256()));
        digest.put(this.reservationEntries.size());
        this.reservationEntries.forEach(entry -> digest.put(entry.rootSha256()));
        this.rootSha256 = digest.finish();
    }

    /**
     * Builds the index directly from a plan; the data still passes through the full constructor
     * validation, so an inconsistent plan fails with IllegalArgumentException.
     */
    static CoreBridgeSupportCorePlanIndexData fromPlan(CoreRoadWritePlan plan) {
        Objects.requireNonNull(plan, "plan");
        // Plans without bound bridge-support extensions are rejected before the Optional getters
        // are read.
        if (!plan.bridgeSupportExtensionsBound()) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_REQUIRES_V3_PLAN");
        }
        // orElseThrow throws NoSuchElementException if the plan reports extensions bound yet
        // returns no receipt or no limits.
        CoreBridgeSupportExtensionReceipt extensionReceipt = plan.bridgeSupportExtensionReceipt().orElseThrow();
        CoreBridgeSupportExtensionLimits extensionLimits = plan.bridgeSupportExtensionLimits().orElseThrow();
        // Entries keep the order of plan.slices(); the constructor rejects them unless that order
        // is strictly increasing.
        List<CoreBridgeSupportCorePlanChunkIndexEntry> entries = plan.slices().stream()
                .map(CoreBridgeSupportCorePlanChunkIndexEntry::fromChunk).toList();
        List<CoreBridgeSupportCorePlanReservationIndexEntry> reservationEntries =
                plan.reservationSlices().stream()
                        .map(CoreBridgeSupportCorePlanReservationIndexEntry::fromChunk).toList();
        // The sign and bridge-support totals are summed from the same entries the constructor sums
        // again, so those two equality checks hold by construction; totalClaims comes from the
        // plan and is checked independently.
        int physicalClaims = entries.stream().mapToInt(
                CoreBridgeSupportCorePlanChunkIndexEntry::physicalSignClaimCount).sum();
        int extensionClaims = entries.stream().mapToInt(
                CoreBridgeSupportCorePlanChunkIndexEntry::bridgeSupportClaimCount).sum();
        // 1 = surface only, 2 = physical signs, 3 = multi-city gateway
        int baseVariant = plan.physicalSignsBound()
                ? 2
                : plan.multiCityGateway()
                        ? 3
                        : 1;
        // Missing optional values become null or the empty string, which the constructor accepts
        // only for base variants 1 and 3; the base variant chosen above lets physical signs take
        // precedence, so a plan with signs bound is variant 2 even if it is also a multi-city
        // gateway.
        return new CoreBridgeSupportCorePlanIndexData(3,
                baseVariant,
                plan.receipt(),
                plan.physicalSignReceipt().orElse(null),
                extensionReceipt,
                extensionLimits,
                plan.reservationChunkIndexRootSha256().orElse(""),
                plan.rootSha256(),
                plan.vehicleCapable(),
                plan.totalClaims(),
                physicalClaims,
                extensionClaims,
                entries,
                reservationEntries);
    }

    // Checks the receipt scalars before any per-entry buffers are allocated.
    private void validateScalarPreallocation(int expectedChunks, int expectedReservationChunks) {
        // validateBaseReceipt only reads state, so running it here to fail early and again after
        // the loops gives the same result.
        validateBaseReceipt();
        // Rebuilds the work bound from the receipt's own submitted and examined counters; the
        // receipt's workUnits must equal it exactly and it must fit maxWorkUnits.
        long maximumWork = CoreBridgeSupportExtensionCompiler.requiredWork(
                extensionReceipt.baseChunksSubmitted(),
                extensionReceipt.baseClaimsSubmitted(),
                extensionReceipt.reservationsSubmitted(),
                extensionReceipt.extensionChunksSubmitted(),
                extensionReceipt.affectedBaseClaimsExamined(),
                extensionReceipt.affectedReservationsExamined(),
                extensionReceipt.extensionClaimsSubmitted(),
                extensionReceipt.finalClaims());
        // Only list sizes and the caller's totals are known here, so the receipt is checked
        // against expectedChunks, totalClaims and bridgeSupportClaims. Example:
        // baseClaimsSubmitted 90 and extensionClaimsAccepted 10 require finalClaims 100,
        // totalClaims 100 and bridgeSupportClaims 10. Math.addExact throws ArithmeticException
        // rather than wrapping.
        boolean v3Receipt = extensionReceipt.outcome() == CoreBridgeSupportExtensionFailure.NONE
                && extensionReceipt.baseChunksExamined() == extensionReceipt.baseChunksSubmitted()
                && extensionReceipt.baseChunksSubmitted() == expectedChunks
                && extensionReceipt.extensionChunksExamined() == extensionReceipt.extensionChunksSubmitted()
                && extensionReceipt.extensionChunksSubmitted() <= expectedChunks
                && extensionReceipt.extensionClaimsExamined()
                        == extensionReceipt.extensionClaimsSubmitted()
                && extensionReceipt.extensionClaimsAccepted()
                        == extensionReceipt.extensionClaimsSubmitted()
                && extensionReceipt.foundationsMatched()
                        == extensionReceipt.extensionClaimsAccepted()
                && extensionReceipt.finalClaims() == Math.addExact(
                        extensionReceipt.baseClaimsSubmitted(),
                        extensionReceipt.extensionClaimsAccepted())
                && extensionReceipt.outputChunksCompiled() == expectedChunks
                && extensionReceipt.workUnits() == maximumWork
                && totalClaims == extensionReceipt.finalClaims()
                && bridgeSupportClaims == extensionReceipt.extensionClaimsAccepted()
                && totalClaims - bridgeSupportClaims == extensionReceipt.baseClaimsSubmitted()
                && totalClaims <= extensionLimits.maxFinalClaims()
                && bridgeSupportClaims <= extensionLimits.maxExtensionClaims()
                && extensionReceipt.baseChunksSubmitted() <= extensionLimits.maxBaseChunks()
                && extensionReceipt.baseClaimsSubmitted() <= extensionLimits.maxBaseClaims()
                && extensionReceipt.extensionChunksSubmitted()
                        <= extensionLimits.maxExtensionChunks()
                && extensionReceipt.affectedBaseClaimsExamined()
                        <= extensionLimits.maxAffectedBaseClaims()
                && extensionReceipt.reservationsSubmitted() <= extensionLimits.maxReservations()
                && extensionReceipt.affectedReservationsExamined()
                        <= extensionLimits.maxReservations()
                && expectedChunks <= extensionLimits.maxOutputChunks()
                && maximumWork <= extensionLimits.maxWorkUnits();
        if (!v3Receipt) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_SCALAR_RECEIPT_MISMATCH");
        }
        // Variants 1 and 3 must carry no sign receipt, no sign claims, no reservations, no
        // reservation chunks and an empty reservation root.
        boolean physicalBase = basePlanVariant == 2;
        if (!physicalBase) {
            if (physicalSignReceipt != null
                    || physicalSignClaims != 0
                    || extensionReceipt.reservationsSubmitted() != 0
                    || expectedReservationChunks != 0
                    || !baseReservationChunkIndexRootSha256.isEmpty()) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_V1_BASE_SIGN_STATE_MISMATCH");
            }
            return;
        }
        // The null check comes first, so the remaining receipt reads, including
        // physicalSignReceiptWithinHardLimits, never run on a null receipt. The reservation chunk
        // count may not exceed reservationsCompiled; e.g. 3 chunks holding 2 reservations fail.
        if (physicalSignReceipt == null
                || physicalSignClaims < 1
                || !CanonicalSha256.isSha256(baseReservationChunkIndexRootSha256)
                || physicalSignReceipt.routeRevision() != extensionReceipt.routeRevision()
                || physicalSignReceipt.plansSubmitted() < 1
                || physicalSignReceipt.plansExamined()
                        != physicalSignReceipt.plansSubmitted()
                || physicalSignReceipt.authorizationsSubmitted() < 1
                || physicalSignReceipt.authorizationsExamined()
                        != physicalSignReceipt.authorizationsSubmitted()
                || physicalSignReceipt.structureClaimsExamined()
                        != physicalSignReceipt.structureClaimsSubmitted()
                || physicalSignReceipt.structureClaimsAccepted()
                        != physicalSignReceipt.structureClaimsSubmitted()
                || physicalSignReceipt.reservationOccurrencesRetained()
                        + physicalSignReceipt.sightPanelExemptions()
                        != physicalSignReceipt.reservationOccurrencesExamined()
                || physicalSignReceipt.structureClaimsAccepted() != physicalSignClaims
                || physicalSignReceipt.reservationsCompiled()
                        != extensionReceipt.reservationsSubmitted()
                || physicalSignReceipt.reservationChunksCompiled()
                        != expectedReservationChunks
                || expectedReservationChunks
                        > physicalSignReceipt.reservationsCompiled()
                || !physicalSignReceiptWithinHardLimits()) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_V2_BASE_SIGN_RECEIPT_MISMATCH");
        }
    }

    /**
     * Caps each base counter, and requires each indexed, examined or applied counter to equal its
     * submitted counter. It then ties the base receipt to the extension receipt: the base final
     * claims must equal the extension's submitted base claims, and the compiled chunks its
     * submitted base chunks.
     */
    private void validateBaseReceipt() {
        if (baseReceipt.surfaceClaimsSubmitted() > 32000000
                || baseReceipt.gatewayMutationsSubmitted() > 32000000
                || baseReceipt.physicalClaimsSubmitted() > 32000000
                || baseReceipt.finalClaims() > 32000000
                || baseReceipt.chunksCompiled() > 262144
                || baseReceipt.surfaceClaimsIndexed() != baseReceipt.surfaceClaimsSubmitted()
                || baseReceipt.gatewayMutationsExamined()
                        != baseReceipt.gatewayMutationsSubmitted()
                || baseReceipt.gatewayMutationsApplied()
                        != baseReceipt.gatewayMutationsSubmitted()
                || baseReceipt.physicalClaimsExamined()
                        != baseReceipt.physicalClaimsSubmitted()
                || baseReceipt.physicalClaimsAccepted()
                        != baseReceipt.physicalClaimsSubmitted()
                || baseReceipt.finalClaims() != extensionReceipt.baseClaimsSubmitted()
                || baseReceipt.chunksCompiled()
                        != extensionReceipt.baseChunksSubmitted()) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_BASE_RECEIPT_MISMATCH");
        }
    }

    /**
     * Repeats the sign-state rule after the loops, using the reservation sum and list built from
     * the entries; e.g. reservation entries with counts 3 and 5 require reservationsCompiled 8 and
     * reservationChunksCompiled 2.
     */
    private void validateBaseVariant(long actualReservations) {
        boolean physicalBase = basePlanVariant == 2;
        if (!physicalBase) {
            if (physicalSignReceipt != null
                    || physicalSignClaims != 0
                    || actualReservations != 0
                    || !reservationEntries.isEmpty()
                    || !baseReservationChunkIndexRootSha256.isEmpty()) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_V1_BASE_SIGN_STATE_MISMATCH");
            }
            return;
        }
        if (physicalSignReceipt == null
                || physicalSignClaims < 1
                || !CanonicalSha256.isSha256(baseReservationChunkIndexRootSha256)
                || physicalSignReceipt.routeRevision() != extensionReceipt.routeRevision()
                || physicalSignReceipt.plansSubmitted() < 1
                || physicalSignReceipt.plansExamined()
                        != physicalSignReceipt.plansSubmitted()
                || physicalSignReceipt.authorizationsSubmitted() < 1
                || physicalSignReceipt.authorizationsExamined()
                        != physicalSignReceipt.authorizationsSubmitted()
                || physicalSignReceipt.structureClaimsExamined()
                        != physicalSignReceipt.structureClaimsSubmitted()
                || physicalSignReceipt.structureClaimsAccepted()
                        != physicalSignReceipt.structureClaimsSubmitted()
                || physicalSignReceipt.reservationOccurrencesRetained()
                        + physicalSignReceipt.sightPanelExemptions()
                        != physicalSignReceipt.reservationOccurrencesExamined()
                || physicalSignReceipt.structureClaimsAccepted() != physicalSignClaims
                || physicalSignReceipt.reservationsCompiled() != actualReservations
                || physicalSignReceipt.reservationChunksCompiled()
                        != reservationEntries.size()
                || !physicalSignReceiptWithinHardLimits()) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_V2_BASE_SIGN_RECEIPT_MISMATCH");
        }
    }

    /**
     * Called only once physicalSignReceipt is known to be non-null; returns false if any listed
     * counter exceeds its fixed cap, some of which come from CorePhysicalSignMergeLimits
     * constants.
     */
    private boolean physicalSignReceiptWithinHardLimits() {
        return physicalSignReceipt.plansSubmitted() <= 4096
                && physicalSignReceipt.plansExamined() <= 4096
                && physicalSignReceipt.authorizationsSubmitted() <= 4096
                && physicalSignReceipt.authorizationsExamined() <= 4096
                && physicalSignReceipt.targetsSubmitted() <= 16384
                && physicalSignReceipt.structureClaimsSubmitted() <= 1048576
                && physicalSignReceipt.structureClaimsExamined() <= 1048576
                && physicalSignReceipt.structureClaimsAccepted() <= 1048576
                && physicalSignReceipt.probeCellsSubmitted() <= 2097152
                && physicalSignReceipt.reservationOccurrencesExamined()
                        <= CorePhysicalSignMergeLimits.HARD_MAX_RESERVATION_OCCURRENCES
                && physicalSignReceipt.reservationOccurrencesRetained()
                        <= CorePhysicalSignMergeLimits.HARD_MAX_RESERVATION_OCCURRENCES
                && physicalSignReceipt.sightPanelExemptions()
                        <= CorePhysicalSignMergeLimits.HARD_MAX_RESERVATION_OCCURRENCES
                && physicalSignReceipt.reservationsCompiled() <= 2097152
                && physicalSignReceipt.reservationChunksCompiled() <= 262144
                && physicalSignReceipt.workUnits()
                        <= CorePhysicalSignMergeLimits.HARD_MAX_WORK_UNITS;
    }

    private void validateExtension(
            int bridgeChunks,
            long affectedBaseClaims,
            long actualReservations) {
        // Sums reservation counts only for chunks that hold bridge-support claims and also have a
        // reservation entry at the same address; e.g. bridge chunks A, with a reservation count of
        // 4, and B, with no reservation entry, give 4.
        long affectedReservations = 0;
        for (CoreBridgeSupportCorePlanChunkIndexEntry entry : entries) {
            if (entry.bridgeSupportClaimCount() > 0) {
                CoreBridgeSupportCorePlanReservationIndexEntry reservation =
                        reservationIndex.get(new Address(entry.dimension(), entry.chunk()));
                if (reservation != null) {
                    affectedReservations = Math.addExact(affectedReservations,
                            reservation.reservationCount());
                }
            }
        }
        // Same work formula as in validateScalarPreallocation, again over the receipt's counters.
        long maximumWork = CoreBridgeSupportExtensionCompiler.requiredWork(
                extensionReceipt.baseChunksSubmitted(),
                extensionReceipt.baseClaimsSubmitted(),
                extensionReceipt.reservationsSubmitted(),
                extensionReceipt.extensionChunksSubmitted(),
                extensionReceipt.affectedBaseClaimsExamined(),
                extensionReceipt.affectedReservationsExamined(),
                extensionReceipt.extensionClaimsSubmitted(),
                extensionReceipt.finalClaims());
        // Unlike the scalar check, extension chunk counts are compared with bridgeChunks and the
        // affected counts with the sums computed from the entries, so a receipt that only matched
        // the declared totals fails here.
        boolean valid = extensionReceipt.outcome() == CoreBridgeSupportExtensionFailure.NONE
                && extensionReceipt.baseChunksExamined()
                        == extensionReceipt.baseChunksSubmitted()
                && extensionReceipt.baseChunksSubmitted() == entries.size()
                && extensionReceipt.baseClaimsSubmitted() == totalClaims - bridgeSupportClaims
                && extensionReceipt.reservationsSubmitted() == actualReservations
                && extensionReceipt.extensionChunksSubmitted() == bridgeChunks
                && extensionReceipt.extensionChunksExamined() == bridgeChunks
                && extensionReceipt.extensionClaimsSubmitted() == bridgeSupportClaims
                && extensionReceipt.extensionClaimsExamined() == bridgeSupportClaims
                && extensionReceipt.extensionClaimsAccepted() == bridgeSupportClaims
                && extensionReceipt.foundationsMatched() == bridgeSupportClaims
                && extensionReceipt.affectedBaseClaimsExamined() == affectedBaseClaims
                && extensionReceipt.affectedReservationsExamined() == affectedReservations
                && extensionReceipt.outputChunksCompiled() == entries.size()
                && extensionReceipt.finalClaims() == totalClaims
                && extensionReceipt.workUnits() == maximumWork
                && maximumWork <= extensionLimits.maxWorkUnits()
                && extensionReceipt.baseChunksSubmitted()
                        <= extensionLimits.maxBaseChunks()
                && extensionReceipt.baseClaimsSubmitted()
                        <= extensionLimits.maxBaseClaims()
                && extensionReceipt.extensionChunksSubmitted()
                        <= extensionLimits.maxExtensionChunks()
                && extensionReceipt.extensionClaimsSubmitted()
                        <= extensionLimits.maxExtensionClaims()
                && extensionReceipt.affectedBaseClaimsExamined()
                        <= extensionLimits.maxAffectedBaseClaims()
                && actualReservations <= extensionLimits.maxReservations()
                && totalClaims <= extensionLimits.maxFinalClaims()
                && entries.size() <= extensionLimits.maxOutputChunks();
        if (!valid) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_EXTENSION_RECEIPT_MISMATCH");
        }
    }

    private void validateRoots(long actualReservations) {
        // Ties the extension receipt to the base receipt's physical structure plan root and to the
        // supplied limits' own root.
        if (!extensionReceipt.physicalPlanRootSha256()
                .equals(baseReceipt.physicalStructurePlanRootSha256())
                || !extensionReceipt.limitsRootSha256().equals(extensionLimits.rootSha256())) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_EXTENSION_ROOT_MISMATCH");
        }
        // Rebuilds the output chunk index root from the receipt's base and extension plan roots
        // and each entry's core chunk root, in stored order.
        String expectedChunkIndex = bridgeChunkIndexRoot(extensionReceipt.basePlanRootSha256(),
                extensionReceipt.extensionPlanRootSha256(), entries, totalClaims);
        if (!expectedChunkIndex.equals(extensionReceipt.outputChunkIndexRootSha256())) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_CHUNK_ROOT_MISMATCH");
        }
        // With no bridge-support claims the extension must be empty: its claim and chunk index
        // roots must equal the hashes of empty indexes, and its base chunk index root must equal
        // the base variant's chunk index root over these same entries.
        if (bridgeSupportClaims == 0) {
            String emptyClaims = new CanonicalSha256(
                    "dtc-road-network:bridge-support-extension-claim-index:v1")
                    .put(0L).finish();
            String emptyChunks = new CanonicalSha256(
                    "dtc-road-network:bridge-support-extension-chunk-index:v1")
                    .put(0L).put(0L).finish();
            String v1Base = legacyBaseChunkIndexRoot(basePlanVariant, entries, totalClaims);
            if (!emptyClaims.equals(extensionReceipt.extensionClaimIndexRootSha256())
                    || !emptyChunks.equals(extensionReceipt.extensionChunkIndexRootSha256())
                    || !v1Base.equals(extensionReceipt.baseChunkIndexRootSha256())) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_EMPTY_EXTENSION_ROOT_MISMATCH");
            }
        }
        // Only variant 2 has a reservation root to check; the other variants were already forced
        // to an empty root.
        if (basePlanVariant == 2) {
            String reservationIndex =
                    reservationChunkIndexRoot(reservationEntries, actualReservations);
            if (!reservationIndex.equals(baseReservationChunkIndexRootSha256)) {
                throw new IllegalArgumentException("CORE_BRIDGE_INDEX_RESERVATION_ROOT_MISMATCH");
            }
        }
        // Rebuilds the base plan root from the base receipt, the sign receipt for variant 2, the
        // receipt's base chunk index root and the reservation root; it must match the root the
        // extension receipt reports.
        String expectedBasePlan = basePlanRoot(basePlanVariant, baseReceipt, physicalSignReceipt,
                extensionReceipt.baseChunkIndexRootSha256(), baseReservationChunkIndexRootSha256, vehicleCapable);
        if (!expectedBasePlan.equals(extensionReceipt.basePlanRootSha256())) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_BASE_PLAN_ROOT_MISMATCH");
        }
        // The final plan root chains the rebuilt base plan root with the receipt and limits roots,
        // so a change in any of those inputs changes the expected root and the supplied
        // planRootSha256 is rejected.
        String expectedPlanRoot = bridgePlanRoot(expectedBasePlan, baseReceipt, extensionReceipt,
                extensionLimits, baseReservationChunkIndexRootSha256, vehicleCapable);
        if (!expectedPlanRoot.equals(planRootSha256)) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_PLAN_ROOT_MISMATCH");
        }
    }

    /**
     * Domain and field order must stay as written, since the result is compared for equality with
     * the receipt's outputChunkIndexRootSha256; reordering a put changes the hash.
     */
    private static String bridgeChunkIndexRoot(
            String basePlanRootSha256,
            String extensionPlanRootSha256,
            List<CoreBridgeSupportCorePlanChunkIndexEntry> entries,
            int totalClaims) {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:core-road-write-chunk-index:v3-bridge-support-extension")
                .put(basePlanRootSha256)
                .put(extensionPlanRootSha256)
                .put(entries.size())
                .put(totalClaims);
        entries.forEach(entry -> digest.put(entry.coreChunkRootSha256()));
        return digest.finish();
    }

    /**
     * Hashes the entry count and the reservation total before each entry's reservation chunk root;
     * the result is compared with the supplied reservation root for variant 2.
     */
    private static String reservationChunkIndexRoot(
            List<CoreBridgeSupportCorePlanReservationIndexEntry> entries,
            long reservationCount) {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:core-road-reservation-chunk-index:v1")
                .put(entries.size())
                .put(reservationCount);
        entries.forEach(entry -> digest.put(entry.reservationChunkRootSha256()));
        return digest.finish();
    }

    /**
     * Chunk index root in the form a base plan of the given variant uses, without extension plan
     * roots; used only when there are no bridge-support claims.
     */
    private static String legacyBaseChunkIndexRoot(
            int basePlanVariant,
            List<CoreBridgeSupportCorePlanChunkIndexEntry> entries,
            int totalClaims) {
        // The constructor already limits the variant to 1, 2 or 3, so the default branch is not
        // reached from it.
        String domain = switch (basePlanVariant) {
            case 1 ->
                    "dtc-road-network:core-road-write-chunk-index:v1";
            case 2 ->
                    "dtc-road-network:core-road-write-chunk-index:v2-physical-sign";
            case 3 ->
                    "dtc-road-network:core-road-write-chunk-index:v2-multi-city-gateway";
            default -> throw new IllegalArgumentException("CORE_BRIDGE_INDEX_BASE_VARIANT_MISMATCH");
        };
        CanonicalSha256 digest = new CanonicalSha256(domain).put(entries.size()).put(totalClaims);
        entries.forEach(entry -> digest.put(entry.coreChunkRootSha256()));
        return digest.finish();
    }

    /**
     * Field order is fixed. Variant 2 adds the sign receipt's roots after the base receipt roots
     * and the reservation root after the chunk index root; variants 1 and 3 hash only the base
     * receipt, the chunk index root and the vehicle flag under their own domains.
     */
    private static String basePlanRoot(
            int basePlanVariant,
            CoreRoadWriteReceipt receipt,
            CorePhysicalSignMergeReceipt physicalSignReceipt,
            String chunkIndexRootSha256,
            String reservationChunkIndexRootSha256,
            boolean vehicleCapable) {
        String domain = switch (basePlanVariant) {
            case 1 -> "dtc-road-network:core-road-write-plan:v1";
            case 2 ->
                    "dtc-road-network:core-road-write-plan:v2-physical-sign";
            case 3 ->
                    "dtc-road-network:core-road-write-plan:v2-multi-city-gateway";
            default -> throw new IllegalArgumentException("CORE_BRIDGE_INDEX_BASE_VARIANT_MISMATCH");
        };
        CanonicalSha256 digest = new CanonicalSha256(domain)
                .put(receipt.graphRootSha256())
                .put(receipt.engineeringRootSha256())
                .put(receipt.alignmentRootSha256())
                .put(receipt.heightProfileRootSha256())
                .put(receipt.geometryPolicyRootSha256())
                .put(receipt.surfacePlanRootSha256())
                .put(receipt.gatewayWritePlanRootSha256())
                .put(receipt.gatewayTransitionPlanRootSha256())
                .put(receipt.gatewayAttachmentSetRootSha256())
                .put(receipt.physicalStructurePlanRootSha256())
                .put(receipt.physicalGeometryBindingRootSha256())
                .put(receipt.physicalManifestSetRootSha256())
                .put(receipt.limitsRootSha256())
                .put(receipt.rootSha256());
        // physicalSignReceipt is non-null here for variant 2, as validateBaseVariant has already
        // required.
        if (basePlanVariant == 2) {
            digest.put(physicalSignReceipt.physicalSignPlanSetRootSha256())
                    .put(physicalSignReceipt.physicalSignArtifactSha256())
                    .put(physicalSignReceipt.topologyReferenceSetRootSha256())
                    .put(physicalSignReceipt.authorizationBindingRootSha256())
                    .put(physicalSignReceipt.topologySignPlanRootSha256())
                    .put(physicalSignReceipt.projectionRootSha256())
                    .put(physicalSignReceipt.localizedLayoutPlanRootSha256())
                    .put(physicalSignReceipt.replayRootSha256())
                    .put(physicalSignReceipt.routingTopologyRootSha256())
                    .put(physicalSignReceipt.verifiedPhysicalSignsRootSha256())
                    .put(physicalSignReceipt.limitsRootSha256())
                    .put(physicalSignReceipt.routeRevision())
                    .put(physicalSignReceipt.rootSha256());
        }
        digest.put(chunkIndexRootSha256);
        if (basePlanVariant == 2) {
            digest.put(reservationChunkIndexRootSha256);
        }
        return digest.put(vehicleCapable).finish();
    }

    /**
     * Hashes the reservation root even when it is the empty string, so one field layout serves all
     * three base variants.
     */
    private static String bridgePlanRoot(
            String basePlanRootSha256,
            CoreRoadWriteReceipt baseReceipt,
            CoreBridgeSupportExtensionReceipt extensionReceipt,
            CoreBridgeSupportExtensionLimits extensionLimits,
            String baseReservationChunkIndexRootSha256,
            boolean vehicleCapable) {
        return new CanonicalSha256("dtc-road-network:core-road-write-plan:v3-bridge-support-extension")
                .put(basePlanRootSha256)
                .put(baseReceipt.graphRootSha256())
                .put(baseReceipt.engineeringRootSha256())
                .put(baseReceipt.alignmentRootSha256())
                .put(baseReceipt.heightProfileRootSha256())
                .put(baseReceipt.geometryPolicyRootSha256())
                .put(baseReceipt.surfacePlanRootSha256())
                .put(baseReceipt.gatewayWritePlanRootSha256())
                .put(baseReceipt.gatewayTransitionPlanRootSha256())
                .put(baseReceipt.gatewayAttachmentSetRootSha256())
                .put(baseReceipt.physicalStructurePlanRootSha256())
                .put(baseReceipt.physicalGeometryBindingRootSha256())
                .put(baseReceipt.physicalManifestSetRootSha256())
                .put(baseReceipt.limitsRootSha256())
                .put(baseReceipt.rootSha256())
                .put(extensionReceipt.rootSha256())
                .put(extensionLimits.rootSha256())
                .put(extensionReceipt.outputChunkIndexRootSha256())
                .put(baseReservationChunkIndexRootSha256)
                .put(vehicleCapable)
                .finish();
    }

    int corePlanVariant() {
        return corePlanVariant;
    }

    int basePlanVariant() {
        return basePlanVariant;
    }

    CoreRoadWriteReceipt baseReceipt() {
        return baseReceipt;
    }

    /**
     * Empty for base variants 1 and 3.
     */
    Optional<CorePhysicalSignMergeReceipt> physicalSignReceipt() {
        return Optional.ofNullable(physicalSignReceipt);
    }

    CoreBridgeSupportExtensionReceipt extensionReceipt() {
        return extensionReceipt;
    }

    CoreBridgeSupportExtensionLimits extensionLimits() {
        return extensionLimits;
    }

    /**
     * Empty string unless the base variant is 2.
     */
    String baseReservationChunkIndexRootSha256() {
        return baseReservationChunkIndexRootSha256;
    }

    String planRootSha256() {
        return planRootSha256;
    }

    boolean vehicleCapable() {
        return vehicleCapable;
    }

    int totalClaims() {
        return totalClaims;
    }

    int physicalSignClaims() {
        return physicalSignClaims;
    }

    int bridgeSupportClaims() {
        return bridgeSupportClaims;
    }

    List<CoreBridgeSupportCorePlanChunkIndexEntry> entries() {
        return entries;
    }

    List<CoreBridgeSupportCorePlanReservationIndexEntry> reservationEntries() {
        return reservationEntries;
    }

    /**
     * Looks up the map built during construction; returns empty for an address with no chunk entry
     * and throws NullPointerException on null arguments.
     */
    Optional<CoreBridgeSupportCorePlanChunkIndexEntry> entry(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(entryIndex.get(new Address(dimension, chunk)));
    }

    /**
     * Same as entry, for reservations; a chunk without reservations returns empty.
     */
    Optional<CoreBridgeSupportCorePlanReservationIndexEntry> reservationEntry(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(reservationIndex.get(new Address(dimension, chunk)));
    }

    /**
     * Returns the receipt's root, which validateRoots has checked against the root rebuilt from
     * entries.
     */
    String chunkIndexRootSha256() {
        return extensionReceipt.outputChunkIndexRootSha256();
    }

    /**
     * Checked against basePlanRoot during construction.
     */
    String basePlanRootSha256() {
        return extensionReceipt.basePlanRootSha256();
    }

    /**
     * Compared with a rebuilt root only when there are no bridge-support claims; otherwise it is
     * checked indirectly as an input to the base plan root.
     */
    String baseChunkIndexRootSha256() {
        return extensionReceipt.baseChunkIndexRootSha256();
    }

    /**
     * Fixed at construction; the object has no state that could change it afterwards.
     */
    String rootSha256() {
        return rootSha256;
    }

    /**
     * Map key for the lookups; ordering by dimension first and then by ChunkKey's compareTo keeps
     * all chunks of one dimension contiguous in the maps.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        private Address {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(Address other) {
            // A non-zero dimension comparison decides alone; the chunk comparison breaks ties only
            // within one dimension.
            int dimensionOrder = dimension.compareTo(other.dimension);
            return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
        }
    }
}
