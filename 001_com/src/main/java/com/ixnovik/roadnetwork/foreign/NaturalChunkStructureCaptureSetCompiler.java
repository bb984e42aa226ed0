/*
 * Turns a collection of verified chunk captures into one verified set, or into a failure result
 * that carries a receipt. compile reads the size once and rejects empty, oversized or over-budget
 * input before copying. It copies element by element under a per-item charge, then sorts both the
 * copy and its provenance roots with a merge sort that reserves its work in advance. It then walks
 * the sorted captures, checking their domain, collapsing identical replays of a chunk and
 * enforcing chunk, start and instance bounds. MutableReceipt carries every counter and the running
 * work tally through all steps, and each exit freezes it, so failures still report how far
 * compilation got.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.ResourceId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/// Compiles a bounded, duplicate-aware set of verified natural chunk captures. It copies
/// every submitted callback by one counted pass, then orders the copy with a bounded
/// stable merge sort whose work is charged up front:
///
/// $$W_{sort} = 2n\lceil\log_2 n\rceil + 6n$$
///
/// for `n >= 2` entries. A failed compile reports the failure with a receipt and
/// issues no set.
public final class NaturalChunkStructureCaptureSetCompiler {

    /**
     * The constructor is private, so only this compiler can create the proof. Its single instance
     * is passed to issue on the success path only.
     */
    static final class CaptureSetIssueProof
            implements VerifiedNaturalChunkStructureCaptureSet.IssueProof {

        private CaptureSetIssueProof() {
        }
    }

    private static final CaptureSetIssueProof ISSUE_PROOF = new CaptureSetIssueProof();

    /// Compiles callbacks with the default set limits.
    public NaturalChunkStructureCaptureSetResult compile(
            Collection<VerifiedNaturalChunkStructureCapture> callbacks,
            ForeignStructureWorldScope worldScope,
            ResourceId dimension,
            ForeignStructureStartLimits startLimits
    ) {
        return compile(callbacks, worldScope, dimension, startLimits,
                NaturalChunkStructureCaptureSetLimits.defaults());
    }

    /// Compiles a bounded set. An unreadable or concurrently changing callback
    /// collection, belonging to the wrong world/dimension/start-limit domain, null,
    /// conflicting replay, duplicate start instance, excessive copy/resolution work,
    /// or a material bound beyond the set limits rejects without a set.
    public NaturalChunkStructureCaptureSetResult compile(
            Collection<VerifiedNaturalChunkStructureCapture> callbacks,
            ForeignStructureWorldScope worldScope,
            ResourceId dimension,
            ForeignStructureStartLimits startLimits,
            NaturalChunkStructureCaptureSetLimits limits
    ) {
        Objects.requireNonNull(callbacks, "callbacks");
        Objects.requireNonNull(worldScope, "worldScope");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(startLimits, "startLimits");
        NaturalChunkStructureCaptureSetLimits setLimits = Objects.requireNonNull(limits, "limits");
        // The size is read inside a try because the collection itself may throw. The receipt for
        // that case records zero submitted callbacks.
        int reported;
        try {
            reported = callbacks.size();
        } catch (RuntimeException unreadable) {
            MutableReceipt receipt = new MutableReceipt(0, worldScope, dimension, startLimits, setLimits);
            return reject(NaturalChunkStructureCaptureSetFailure.UNSTABLE_INPUT,
                    "callback collection size is unreadable", receipt);
        }
        // A negative size is clamped to zero for the receipt only; the count check below still
        // rejects it.
        MutableReceipt receipt = new MutableReceipt(
                Math.max(0, reported), worldScope, dimension, startLimits, setLimits);
        if (reported == 0) {
            return reject(NaturalChunkStructureCaptureSetFailure.EMPTY_CAPTURE_SET,
                    "at least one publication-bound chunk capture is required", receipt);
        }
        if (reported < 0 || reported > setLimits.maxSubmittedCallbacks()) {
            return reject(NaturalChunkStructureCaptureSetFailure.CALLBACK_COUNT_BUDGET_EXCEEDED,
                    "submitted callback count exceeds the set bound", receipt);
        }
        // Each callback costs one unit to copy and one to examine, so 2n must fit the budget
        // before copying starts. For example, 600 callbacks under a budget of 1000 reject here.
        if (Math.multiplyExact((long) reported, 2L) > setLimits.maxWorkUnits()) {
            return reject(NaturalChunkStructureCaptureSetFailure.WORK_BUDGET_EXCEEDED,
                    "callback copy and examination exceed the work bound", receipt);
        }

        // receipt.copied points at the live list, so a failure during the copy freezes a receipt
        // that falls back to the roots of the partial copy.
        ArrayList<VerifiedNaturalChunkStructureCapture> copied =
                new ArrayList<>(reported);
        receipt.copied = copied;
        try {
            for (VerifiedNaturalChunkStructureCapture callback : callbacks) {
                // A null or an element beyond the reported count means the collection is not the
                // one that was sized. The test comes before the charge, so that element is never
                // paid for.
                if (callback == null || copied.size() >= reported) {
                    return reject(NaturalChunkStructureCaptureSetFailure.UNSTABLE_INPUT,
                            "callback collection changed or contains null", receipt);
                }
                if (!receipt.charge(1)) {
                    return workFailure(receipt);
                }
                copied.add(callback);
                receipt.copiedCallbacks++;
            }
            // This also catches a collection that yielded fewer elements than reported, or whose
            // size changed while it was being iterated.
            if (copied.size() != reported || callbacks.size() != reported) {
                return reject(NaturalChunkStructureCaptureSetFailure.UNSTABLE_INPUT,
                        "callback collection changed during bounded copy", receipt);
            }
        } catch (RuntimeException unstable) {
            // Any runtime exception from iteration, such as ConcurrentModificationException, is
            // reported as unstable input rather than propagated.
            return reject(NaturalChunkStructureCaptureSetFailure.UNSTABLE_INPUT,
                    "callback collection failed during bounded copy", receipt);
        }
        // Examination follows CAPTURE_ORDER from here on, with the stable sort keeping input order
        // only among entries that compare equal. That order decides which replay of a chunk is
        // kept and which error is met first.
        if (!boundedStableSort(copied,
                VerifiedNaturalChunkStructureCaptureSet.CAPTURE_ORDER, receipt)) {
            return workFailure(receipt);
        }
        // The immutable snapshot replaces the live list, so later freezes cannot see further
        // changes to copied.
        receipt.copied = List.copyOf(copied);
        ArrayList<String> callbackProvenanceRoots =
                new ArrayList<>(copied.size());
        copied.forEach(callback -> callbackProvenanceRoots.add(
                callback.provenanceRootSha256()));
        // This is a second sort charged to the same budget, so two sorts of n entries reserve
        // twice the formula in the class comment.
        if (!boundedStableSort(callbackProvenanceRoots, Comparator.naturalOrder(), receipt)) {
            return workFailure(receipt);
        }
        // Once these sorted roots are set, freeze uses them instead of falling back to the copied
        // callbacks.
        receipt.callbackProvenanceRoots = List.copyOf(callbackProvenanceRoots);

        // Each capture is charged before examinedCallbacks is incremented, so that count reflects
        // only examinations that were paid for.
        for (VerifiedNaturalChunkStructureCapture callback : copied) {
            if (!receipt.charge(1)) {
                return workFailure(receipt);
            }
            receipt.examinedCallbacks++;
            if (!callback.worldScope().equals(worldScope)) {
                return reject(NaturalChunkStructureCaptureSetFailure.WORLD_SCOPE_MISMATCH,
                        callback.semanticRootSha256(), receipt);
            }
            if (!callback.dimension().equals(dimension)) {
                return reject(NaturalChunkStructureCaptureSetFailure.DIMENSION_MISMATCH,
                        callback.dimension().toString(), receipt);
            }
            // A capture belongs to this start-limit domain only if its receipt recorded the same
            // canonical limits root.
            if (!callback.receipt().startLimitsRootSha256().equals(startLimits.canonicalSha256())) {
                return reject(NaturalChunkStructureCaptureSetFailure.START_LIMITS_MISMATCH,
                        callback.semanticRootSha256(), receipt);
            }
            // A later capture for an admitted chunk with an equal semantic root counts only as a
            // duplicate replay and adds no starts. A different root rejects, with the chunk given
            // as "x,z".
            VerifiedNaturalChunkStructureCapture existing =
                    receipt.uniqueByChunk.get(callback.chunk());
            if (existing != null) {
                if (!existing.semanticRootSha256().equals(callback.semanticRootSha256())) {
                    return reject(NaturalChunkStructureCaptureSetFailure.CONFLICTING_CHUNK_REPLAY,
                            callback.chunk().x() + "," + callback.chunk().z(), receipt);
                }
                receipt.duplicateReplays++;
                continue;
            }
            // The chunk bound is reached only by new chunks, so replays of admitted chunks never
            // trip it.
            if (receipt.uniqueByChunk.size() >= setLimits.maxUniqueChunks()) {
                return reject(NaturalChunkStructureCaptureSetFailure.UNIQUE_CHUNK_BUDGET_EXCEEDED,
                        "distinct chunks exceed the set bound", receipt);
            }
            // The sum is taken in long so it cannot wrap before the comparison. totalStarts is
            // updated before the instance checks, so a duplicate-instance failure's receipt
            // already includes this chunk's starts.
            long nextStarts = (long) receipt.totalStarts + callback.starts().size();
            if (nextStarts > setLimits.maxTotalStarts()) {
                return reject(NaturalChunkStructureCaptureSetFailure.TOTAL_START_BUDGET_EXCEEDED,
                        "captured starts exceed the set bound", receipt);
            }
            receipt.totalStarts = (int) nextStarts;
            // instanceRoots spans every admitted chunk, so the same instance root appearing in two
            // different chunks also rejects.
            for (CapturedForeignStructureStart start : callback.starts()) {
                if (!receipt.charge(1)) {
                    return workFailure(receipt);
                }
                receipt.instanceIdentityChecks++;
                if (!receipt.instanceRoots.add(start.instanceIdentityRootSha256())) {
                    return reject(NaturalChunkStructureCaptureSetFailure.DUPLICATE_START_INSTANCE,
                            start.instanceIdentityRootSha256(), receipt);
                }
            }
            // A chunk is recorded only after all its starts pass. LinkedHashMap keeps
            // first-admitted order, which becomes the order of the issued capture list.
            receipt.uniqueByChunk.put(callback.chunk(), callback);
            receipt.uniqueChunks++;
        }
        // The frozen receipt is built once and handed both to the issued set and to the result.
        NaturalChunkStructureCaptureSetReceipt set = receipt.freeze(
                NaturalChunkStructureCaptureSetFailure.NONE);
        VerifiedNaturalChunkStructureCaptureSet value =
                VerifiedNaturalChunkStructureCaptureSet.issue(
                ISSUE_PROOF,
                worldScope,
                dimension,
                startLimits,
                setLimits,
                List.copyOf(receipt.uniqueByChunk.values()),
                receipt.callbackProvenanceRoots,
                set);
        return new NaturalChunkStructureCaptureSetResult(
                Optional.of(value),
                NaturalChunkStructureCaptureSetFailure.NONE,
                "",
                set);
    }

    private static NaturalChunkStructureCaptureSetResult workFailure(MutableReceipt receipt) {
        return reject(NaturalChunkStructureCaptureSetFailure.WORK_BUDGET_EXCEEDED,
                "capture-set compilation exhausted its work budget", receipt);
    }

    /**
     * Every failure path returns no set, together with a receipt frozen at the point of failure.
     */
    private static NaturalChunkStructureCaptureSetResult reject(
            NaturalChunkStructureCaptureSetFailure failure,
            String detail,
            MutableReceipt receipt
    ) {
        NaturalChunkStructureCaptureSetReceipt frozen = receipt.freeze(failure);
        return new NaturalChunkStructureCaptureSetResult(
                Optional.empty(), failure, detail, frozen);
    }

    /**
     * A bottom-up merge sort that charges a fixed upper bound before sorting, not the comparisons
     * actually made. For n = 5, levels is 3, so it reserves 2*5*3 + 6*5 = 60 units. If the reserve
     * does not fit, it returns false and leaves values untouched; fewer than two entries return
     * true with no charge.
     */
    private static <T> boolean boundedStableSort(
            ArrayList<T> values,
            Comparator<? super T> comparator,
            MutableReceipt receipt
    ) {
        int size = values.size();
        if (size < 2) {
            return true;
        }
        // This is the bit length of size - 1, which equals ceil(log2 size) for size >= 2: size 8
        // gives 3 and size 9 gives 4.
        long levels = 32 - Integer.numberOfLeadingZeros(size - 1);
        long maximumComparisons = Math.multiplyExact(
                Math.multiplyExact((long) size, levels), 2L);
        long moves = Math.multiplyExact(size, 6L);
        long reserve = Math.addExact(maximumComparisons, moves);
        if (!receipt.charge(reserve)) {
            return false;
        }
        receipt.sortWorkUnits += reserve;
        // Each pass reads source and writes every index of merged, then the two swap roles, so no
        // new buffer is allocated per pass.
        ArrayList<T> source = new ArrayList<>(values);
        ArrayList<T> merged = new ArrayList<>(values);
        // Run width doubles each pass (1, 2, 4, ...). Widths and bounds are held in long so lower
        // + 2*width cannot overflow near Integer.MAX_VALUE.
        for (long width = 1L; width < size; width = Math.multiplyExact(width, 2L)) {
            for (long lower = 0; lower < size;
                    lower = Math.addExact(lower, Math.multiplyExact(width, 2L))) {
                int left = (int) lower;
                int middle = (int) Math.min(size, lower + width);
                int upper = (int) Math.min(
                        size, lower + Math.multiplyExact(width, 2L));
                int leftIndex = left;
                int rightIndex = middle;
                // Ties take the left element (<= 0), which keeps equal entries in their input
                // order and makes the sort stable.
                for (int output = left; output < upper; output++) {
                    T next;
                    if (leftIndex >= middle) {
                        next = source.get(rightIndex++);
                    } else if (rightIndex >= upper) {
                        next = source.get(leftIndex++);
                    } else if (comparator.compare(
                            source.get(leftIndex), source.get(rightIndex)) <= 0) {
                        next = source.get(leftIndex++);
                    } else {
                        next = source.get(rightIndex++);
                    }
                    merged.set(output, next);
                }
            }
            ArrayList<T> previous = source;
            source = merged;
            merged = previous;
        }
        // The result is written back into the caller's list, so copied itself ends up sorted.
        values.clear();
        values.addAll(source);
        return true;
    }

    /**
     * Accumulates progress counters and the work tally. freeze can turn it into an immutable
     * receipt at any stage of compile.
     */
    private static final class MutableReceipt {

        private final int submittedCallbacks;
        private final ForeignStructureWorldScope worldScope;
        private final ResourceId dimension;
        private final ForeignStructureStartLimits startLimits;
        private final NaturalChunkStructureCaptureSetLimits setLimits;
        /**
         * Keyed by chunk, holding only the first admitted capture for each chunk.
         */
        private final LinkedHashMap<ChunkKey, VerifiedNaturalChunkStructureCapture> uniqueByChunk =
                new LinkedHashMap<>();
        /**
         * Instance identity roots of every admitted start, used to detect the same start claimed
         * twice.
         */
        private final Set<String> instanceRoots = new HashSet<>();
        private List<VerifiedNaturalChunkStructureCapture> copied = List.of();
        private List<String> callbackProvenanceRoots = List.of();
        private int copiedCallbacks;
        private int examinedCallbacks;
        private int uniqueChunks;
        private int duplicateReplays;
        private int totalStarts;
        private int instanceIdentityChecks;
        private long sortWorkUnits;
        private long workUnits;

        private MutableReceipt(
                int submittedCallbacks,
                ForeignStructureWorldScope worldScope,
                ResourceId dimension,
                ForeignStructureStartLimits startLimits,
                NaturalChunkStructureCaptureSetLimits setLimits
        ) {
            this.submittedCallbacks = submittedCallbacks;
            this.worldScope = worldScope;
            this.dimension = dimension;
            this.startLimits = startLimits;
            this.setLimits = setLimits;
        }

        /**
         * Comparing against the remaining budget avoids computing workUnits + units, which could
         * overflow. A refused charge leaves the tally unchanged. With a budget of 100 and 95
         * spent, a charge of 6 fails while a charge of 5 succeeds.
         */
        private boolean charge(long units) {
            if (units < 0 || units > setLimits.maxWorkUnits() - workUnits) {
                return false;
            }
            workUnits += units;
            return true;
        }

        private NaturalChunkStructureCaptureSetReceipt freeze(
                NaturalChunkStructureCaptureSetFailure outcome
        ) {
            // The semantic root covers only captures admitted so far, so a failure receipt
            // reflects partial progress.
            List<VerifiedNaturalChunkStructureCapture> captures = List.copyOf(uniqueByChunk.values());
            String semanticRoot = VerifiedNaturalChunkStructureCaptureSet.semanticRoot(
                    worldScope, dimension, startLimits.canonicalSha256(), captures);
            // Before the sorted provenance roots exist, fall back to the roots of the copied callbacks.
            String provenanceRoot = VerifiedNaturalChunkStructureCaptureSet.callbackProvenanceSetRoot(
                    callbackProvenanceRoots.isEmpty() && !copied.isEmpty()
                            ? copied.stream()
                                    .map(VerifiedNaturalChunkStructureCapture
                                            ::provenanceRootSha256)
                                    .toList()
                            : callbackProvenanceRoots);
            // The submitted count and the limit, scope and dimension roots let the receipt be
            // matched to its inputs even when no set was issued.
            return NaturalChunkStructureCaptureSetReceipt.create(
                    outcome,
                    submittedCallbacks,
                    copiedCallbacks,
                    examinedCallbacks,
                    uniqueChunks,
                    duplicateReplays,
                    totalStarts,
                    instanceIdentityChecks,
                    sortWorkUnits,
                    workUnits,
                    dimension.toString(),
                    worldScope.rootSha256(),
                    startLimits.canonicalSha256(),
                    setLimits.rootSha256(),
                    semanticRoot,
                    provenanceRoot);
        }
    }
}
