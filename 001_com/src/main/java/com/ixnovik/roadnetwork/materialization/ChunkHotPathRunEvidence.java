/*
 * Validates and holds the totals for a batch of 1 to 8192 hot-path receipts. The aggregate method
 * sums each receipt's counters with overflow checks, counts rejected receipts by reason code and
 * collects only the measured durations. It sorts those durations and picks nearest-rank
 * percentiles from them. It then passes everything to the compact constructor, which checks the
 * summed values again, so a batch that breaks any budget or ordering rule fails with an
 * IllegalArgumentException instead of producing a record.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.TreeMap;

/**
 * Deterministic aggregate of hot-path receipts from one run.
 *
 * <p>The contract preserves facts. It neither invents a missing timing distribution nor
 * turns these counters into performance evidence. Timing percentiles are present exactly
 * when at least one aggregated receipt carries a measured duration.
 */
public record ChunkHotPathRunEvidence(
        int receiptCount,
        int measuredReceiptCount,
        long indexLookups,
        long sliceReads,
        long sliceBytesRead,
        long decodeAttempts,
        long decodedSlices,
        long plannedWrites,
        long neighbourChunkAccesses,
        long registryLookups,
        long chunkTickets,
        long fullCatalogScans,
        Map<String, Integer> rejectionsByReason,
        OptionalLong p50Nanos,
        OptionalLong p95Nanos,
        OptionalLong p99Nanos) {

    public ChunkHotPathRunEvidence {
        // The sample size must be 1 to 8192, and the number of measured receipts cannot exceed the
        // total.
        if (receiptCount < 1 || receiptCount > 8192
                || measuredReceiptCount < 0 || measuredReceiptCount > receiptCount) {
            throw new IllegalArgumentException("HOTPATH_EVIDENCE_SAMPLE_LIMIT");
        }
        // The ten counters go into one array so a single loop can apply the non-negative rule to
        // all of them.
        long[] counters = {indexLookups, sliceReads, sliceBytesRead, decodeAttempts,
                decodedSlices, plannedWrites, neighbourChunkAccesses, registryLookups,
                chunkTickets, fullCatalogScans};
        for (long counter : counters) {
            if (counter < 0L) {
                throw new IllegalArgumentException("NEGATIVE_HOTPATH_EVIDENCE_COUNTER");
            }
        }
        // Per-receipt budgets: one index lookup, slice read and decode, at most 2 MiB read
        // and 262144 planned writes.
        if (indexLookups > receiptCount * 1L
                || sliceReads > receiptCount * 1L
                || sliceBytesRead > receiptCount * 2097152L
                || decodeAttempts > receiptCount * 1L
                || decodedSlices > receiptCount * 1L
                || plannedWrites > receiptCount * 262144L) {
            throw new IllegalArgumentException("HOTPATH_EVIDENCE_BUDGET_EXCEEDED");
        }
        // Each stage cannot exceed the stage before it: lookups, then reads, then decode attempts,
        // then decoded slices. For example, 2 index lookups with 3 slice reads is rejected, and so
        // are planned writes when no slice decoded.
        if (sliceReads > indexLookups || decodeAttempts > sliceReads
                || decodedSlices > decodeAttempts
                || (plannedWrites > 0L && decodedSlices == 0L)) {
            throw new IllegalArgumentException("CONTRADICTORY_HOTPATH_EVIDENCE_COUNTERS");
        }
        // These four counters must all be zero; a single neighbour access anywhere in the batch
        // rejects it.
        if (neighbourChunkAccesses != 0L || registryLookups != 0L
                || chunkTickets != 0L || fullCatalogScans != 0L) {
            throw new IllegalArgumentException("FORBIDDEN_HOTPATH_EVIDENCE_IO");
        }
        Objects.requireNonNull(rejectionsByReason, "rejectionsByReason");
        // The TreeMap sorts reasons by code, so the stored order does not depend on the caller's
        // map.
        TreeMap<String, Integer> normalized = new TreeMap<>();
        rejectionsByReason.forEach((reason, count) -> {
            // A reason must be an uppercase code of at most 128 characters, and never the literal
            // "NONE". Each count must be positive.
            if (reason == null || "NONE".equals(reason) || !reason.matches("[A-Z][A-Z0-9_]{0,127}")
                    || count == null || count <= 0) {
                throw new IllegalArgumentException("INVALID_HOTPATH_EVIDENCE_REASON");
            }
            normalized.put(reason, count);
        });
        // The sum uses addExact, so an overflow throws ArithmeticException instead of wrapping to
        // a value that could slip under receiptCount.
        int rejected = 0;
        for (int count : normalized.values()) {
            rejected = Math.addExact(rejected, count);
        }
        if (rejected > receiptCount) {
            throw new IllegalArgumentException("CONTRADICTORY_HOTPATH_REJECTION_COUNT");
        }
        // Reassigning the parameter inside the compact constructor makes the record store the
        // sorted, read-only map.
        rejectionsByReason = Collections.unmodifiableMap(normalized);

        p50Nanos = Objects.requireNonNull(p50Nanos, "p50Nanos");
        p95Nanos = Objects.requireNonNull(p95Nanos, "p95Nanos");
        p99Nanos = Objects.requireNonNull(p99Nanos, "p99Nanos");
        // The three percentiles must all be present when at least one receipt was measured, and
        // all absent otherwise. A measuredReceiptCount of 0 with p50 present is rejected.
        boolean measured = measuredReceiptCount > 0;
        if (p50Nanos.isPresent() != measured
                || p95Nanos.isPresent() != measured
                || p99Nanos.isPresent() != measured) {
            throw new IllegalArgumentException("CONTRADICTORY_HOTPATH_PERCENTILES");
        }
        // The percentiles must not decrease from p50 to p99. Because p50 must not be negative, p95
        // and p99 cannot be negative either.
        if (measured && (p50Nanos.getAsLong() < 0L
                || p50Nanos.getAsLong() > p95Nanos.getAsLong()
                || p95Nanos.getAsLong() > p99Nanos.getAsLong())) {
            throw new IllegalArgumentException("INVALID_HOTPATH_PERCENTILES");
        }
    }

    public static ChunkHotPathRunEvidence aggregate(
            Collection<ChunkHotPathReceipt> receipts) {
        Objects.requireNonNull(receipts, "receipts");
        int total = receipts.size();
        // The size is checked before iteration so the duration list can be presized and the loop
        // has a fixed bound.
        if (total < 1 || total > 8192) {
            throw new IllegalArgumentException("HOTPATH_EVIDENCE_SAMPLE_LIMIT");
        }
        long index = 0L;
        long slices = 0L;
        long bytes = 0L;
        long attempts = 0L;
        long decoded = 0L;
        long writes = 0L;
        long neighbours = 0L;
        long registry = 0L;
        long chunkTickets = 0L;
        long fullScans = 0L;
        TreeMap<String, Integer> rejections = new TreeMap<>();
        ArrayList<Long> durations = new ArrayList<>(total);

        int observed = 0;
        for (ChunkHotPathReceipt receipt : receipts) {
            // observed guards against a collection that yields more elements than its reported
            // size.
            if (observed >= total || receipt == null) {
                throw new IllegalArgumentException("HOTPATH_EVIDENCE_UNSTABLE_COLLECTION");
            }
            observed++;
            // add widens each int receipt counter into the long total and turns an overflow into
            // IllegalArgumentException.
            index = add(index, receipt.indexLookups());
            slices = add(slices, receipt.sliceReads());
            bytes = add(bytes, receipt.sliceBytesRead());
            attempts = add(attempts, receipt.decodeAttempts());
            decoded = add(decoded, receipt.decodedSlices());
            writes = add(writes, receipt.plannedWrites());
            neighbours = add(neighbours, receipt.neighbourChunkAccesses());
            registry = add(registry, receipt.registryLookups());
            chunkTickets = add(chunkTickets, receipt.chunkTickets());
            fullScans = add(fullScans, receipt.fullCatalogScans());
            if (receipt.rejected()) {
                // Each rejected receipt adds 1 under its reason code. The constructor validates
                // the codes afterwards.
                rejections.merge(receipt.rejectionReasonCode(), 1, Math::addExact);
            }
            // Only receipts that carry a duration contribute, so durations.size() becomes
            // measuredReceiptCount.
            receipt.elapsedNanos().ifPresent(durations::add);
        }
        // A collection that shrank, grew or yielded fewer elements while being iterated is
        // rejected.
        if (observed != total || receipts.size() != total) {
            throw new IllegalArgumentException("HOTPATH_EVIDENCE_UNSTABLE_COLLECTION");
        }

        // The percentile method requires ascending order.
        durations.sort(Long::compareTo);
        return new ChunkHotPathRunEvidence(
                total,
                durations.size(),
                index,
                slices,
                bytes,
                attempts,
                decoded,
                writes,
                neighbours,
                registry,
                chunkTickets,
                fullScans,
                rejections,
                percentile(durations, 50),
                percentile(durations, 95),
                percentile(durations, 99));
    }

    /** A consumer cannot mint a runtime or performance claim from artifact-only counters. */
    public boolean runtimeBenchmarkQualified() {
        // Returns false for any contents.
        return false;
    }

    /**
     * Also returns false for any contents, so no pass can be derived from this record.
     */
    public boolean performancePassAuthorized() {
        return false;
    }

    private static long add(long left, int right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "HOTPATH_EVIDENCE_COUNTER_OVERFLOW", exception);
        }
    }

    /** Deterministic nearest-rank selector; it never interpolates an observed duration. */
    private static OptionalLong percentile(List<Long> sorted, int percentile) {
        // No measured durations gives an empty result, which matches the constructor's rule for
        // unmeasured batches.
        if (sorted.isEmpty()) {
            return OptionalLong.empty();
        }
        // rank is ceil(p * n / 100), computed as (p * n + 99) / 100. For n = 10 and p = 95: (950 +
        // 99) / 100 = 10, so the largest value is chosen. For n = 3 and p = 50: (150 + 99) / 100 =
        // 2, the middle value. For n ≥ 1 and p in 1..100, rank always stays between 1 and n.
        int rank = Math.floorDiv(
                Math.addExact(Math.multiplyExact(percentile, sorted.size()), 99), 100);
        return OptionalLong.of(sorted.get(rank - 1));
    }
}
