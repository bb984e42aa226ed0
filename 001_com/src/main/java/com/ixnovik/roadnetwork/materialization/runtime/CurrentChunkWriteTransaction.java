/*
 * Applies a bounded set of state patches to one chunk through a caller port as an all-or-nothing
 * transaction. applyWithPostApply snapshots and sorts the patches, then validates bounds,
 * uniqueness, protection and current states before writing. It then rechecks, writes and reads
 * back each cell, records which ones it changed, hashes their addresses into an attempted-write
 * root, and hands an uncommitted Result to the PostApply callback. A rejection or an exception
 * after writing begins leads to rollbackAndVerify, which restores and rechecks every cell, calls
 * the callback's rollback, and escalates any failure to FatalRollbackError.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Applies a same-chunk patch through a caller-supplied port.
 *
 * <p>All patches are validated against the chunk bounds, protected cells and expected source states before the
 * first write. Writes are applied in a deterministic order and read back; the post-apply callback may then reject
 * the result. Any failure or rejection after writing restores every changed cell and verifies the restoration.</p>
 */
final class CurrentChunkWriteTransaction {
    /**
     * 4096 cells, the size of one 16-block cube.
     */
    static final int MAX_WRITES = 16 * 16 * 16;
    /**
     * This is the digest of the empty address set; reject uses it, and Result requires it exactly
     * when zero writes were attempted. It is computed during static initialization, so
     * attemptedWriteRoot must not read static fields declared after this one, because they are
     * still null at that point.
     */
    static final String EMPTY_ATTEMPTED_WRITE_ROOT =
            attemptedWriteRoot(List.of());

    /**
     * Checked after all writes have been applied and read back. Returning false or throwing rolls the patch back.
     */
    @FunctionalInterface
    interface PostApply {
        boolean accept(Result result) throws Exception;

        /**
         * Restores caller state after the patch cells have been restored. Called only if {@link #accept} was
         * invoked.
         */
        default void rollback(Result result) throws Exception {}
    }

    /**
     * Thrown when rollback fails. The original exception is the cause; rollback failures are suppressed.
     */
    static final class FatalRollbackError extends Error {
        private FatalRollbackError(Throwable original) {
            super("CURRENT_CHUNK_ROLLBACK_FAILED", original);
        }
    }

    /** Order by phase, then Y-Z-X; caller order never affects application. */
    private static final Comparator<Patch<?>> ORDER = Comparator
            .<Patch<?>, WritePhase>comparing(Patch::phase)
            .thenComparingInt(Patch::y)
            .thenComparingInt(Patch::z)
            .thenComparingInt(Patch::x);

    /**
     * Cell access for one current chunk.
     */
    interface CurrentChunkPort<S> {
        String dimension();

        int chunkX();

        int chunkZ();

        int minimumY();

        /** Exclusive maximum Y. */
        int maximumYExclusive();

        /** True if the cell must not be replaced. */
        boolean protectedCell(Patch<S> patch) throws Exception;

        S read(int x, int y, int z) throws Exception;

        void write(int x, int y, int z, S state) throws Exception;
    }

    /** One complete current-chunk address and compatible source/replacement pair. */
    record Patch<S>(String dimension, int x, int y, int z,
                    WritePhase phase, S expected, S replacement) {
        Patch {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(expected, "expected");
            Objects.requireNonNull(replacement, "replacement");
        }
    }

    enum Outcome {
        /** Input, bounds, protected cell, or source state rejected before writing. */
        PRECHECK_REJECTED,
        APPLIED_UNCOMMITTED,
        /** A write or readback failed after writing began, and rollback succeeded. */
        APPLY_FAILED_ROLLED_BACK,
        /** The post-apply callback rejected the applied patch, and source states were restored. */
        POST_APPLY_REJECTED_ROLLED_BACK
    }

    /** Diagnostic reason for an outcome. */
    enum Failure {
        NONE,
        INVALID_INPUT,
        WRITE_LIMIT_EXCEEDED,
        INVALID_CHUNK_BOUNDS,
        OUTSIDE_CURRENT_CHUNK,
        DUPLICATE_ADDRESS,
        PROTECTED_CELL,
        SOURCE_STATE_MISMATCH,
        PORT_READ_FAILED,
        /** Every patch was already in its replacement state. */
        NO_PRODUCTIVE_WRITES,
        APPLICATION_FAILED,
        POST_APPLY_REJECTED
    }

    private CurrentChunkWriteTransaction() {}

    static <S> Result apply(CurrentChunkPort<S> port, List<Patch<S>> patches) {
        // Accepts every applied result, and the default rollback does nothing, so the outcome
        // depends only on the writes and readbacks.
        return applyWithPostApply(port, patches, ignored -> true);
    }

    /**
     * Applies one complete same-chunk patch. Validation fully precedes mutation and the write order is
     * deterministic. After the writes, the post-apply callback decides whether the result stands; a rejection, a
     * callback exception, or a readback mismatch restores every changed cell. A failed restoration throws
     * {@link FatalRollbackError}.
     */
    static <S> Result applyWithPostApply(
            CurrentChunkPort<S> port,
            List<Patch<S>> patches,
            PostApply postApply) {
        if (postApply == null) {
            return reject(Failure.INVALID_INPUT);
        }
        if (port == null || patches == null) {
            return reject(Failure.INVALID_INPUT);
        }
        final List<Patch<S>> ordered;
        try {
            int count = patches.size();
            if (count < 1) {
                return reject(Failure.INVALID_INPUT);
            }
            if (count > MAX_WRITES) {
                return reject(Failure.WRITE_LIMIT_EXCEEDED);
            }
            ArrayList<Patch<S>> stable = new ArrayList<>(count);
            // Copying with a bound on the count rejects a list whose iteration yields more
            // elements than its size, and the recheck below rejects one that yields fewer or
            // changes size. Validation and writing then use only this private copy.
            for (Patch<S> patch : patches) {
                if (stable.size() >= count || patch == null) {
                    return reject(Failure.INVALID_INPUT);
                }
                stable.add(patch);
            }
            if (stable.size() != count || patches.size() != count) {
                return reject(Failure.INVALID_INPUT);
            }
            stable.sort(ORDER);
            // The immutable copy keeps the order fixed; its index positions line up with originals
            // and naturalChanges below.
            ordered = List.copyOf(stable);
        } catch (RuntimeException invalid) {
            return reject(Failure.INVALID_INPUT);
        }
        final String dimension;
        final int chunkX;
        final int chunkZ;
        final int minimumY;
        final int maximumYExclusive;
        try {
            dimension = port.dimension();
            chunkX = port.chunkX();
            chunkZ = port.chunkZ();
            minimumY = port.minimumY();
            maximumYExclusive = port.maximumYExclusive();
        } catch (RuntimeException invalid) {
            return reject(Failure.INVALID_CHUNK_BOUNDS);
        }
        if (dimension == null || dimension.isBlank() || minimumY >= maximumYExclusive) {
            return reject(Failure.INVALID_CHUNK_BOUNDS);
        }

        Set<Address> addresses = new HashSet<>(ordered.size());
        for (Patch<S> patch : ordered) {
            // Uses floorDiv, so x=-17 falls in chunk -2. The outside-chunk check runs before the
            // duplicate check for each patch.
            if (!dimension.equals(patch.dimension())
                    || Math.floorDiv(patch.x(), 16) != chunkX
                    || Math.floorDiv(patch.z(), 16) != chunkZ
                    || patch.y() < minimumY
                    || patch.y() >= maximumYExclusive) {
                return reject(Failure.OUTSIDE_CURRENT_CHUNK);
            }
            if (!addresses.add(new Address(patch.x(), patch.y(), patch.z()))) {
                return reject(Failure.DUPLICATE_ADDRESS);
            }
        }
        // Holds the observed state for each index of ordered. Rollback restores and verifies
        // against these values, not against patch.expected.
        ArrayList<S> originals = new ArrayList<>(ordered.size());
        for (Patch<S> patch : ordered) {
            S observed;
            try {
                // The protection check runs before any read. An exception from either call becomes
                // PORT_READ_FAILED.
                if (port.protectedCell(patch)) {
                    return reject(Failure.PROTECTED_CELL);
                }
                observed = port.read(patch.x(), patch.y(), patch.z());
            } catch (Exception invalid) {
                return reject(Failure.PORT_READ_FAILED);
            }
            // A cell that already holds its replacement is accepted here and later skipped as a
            // non-productive write.
            if (!Objects.equals(observed, patch.expected())
                    && !Objects.equals(observed, patch.replacement())) {
                return reject(Failure.SOURCE_STATE_MISMATCH);
            }
            originals.add(observed);
        }

        // Holds indices into ordered, in write order, of the cells actually written. Rollback
        // undoes exactly these in reverse.
        ArrayList<Integer> naturalChanges = new ArrayList<>();
        int productiveWrites = 0;
        Result applied = null;
        boolean postApplyStarted = false;
        try {
            // Recheck every source immediately before mutating it.
            for (int index = 0; index < ordered.size(); index++) {
                Patch<S> patch = ordered.get(index);
                S observed = port.read(patch.x(), patch.y(), patch.z());
                if (!Objects.equals(observed, originals.get(index))) {
                    // This cell is never written, so rollback verifies it against the observed state.
                    originals.set(index, observed);
                    throw new IllegalStateException("CURRENT_CHUNK_SOURCE_CHANGED");
                }
                if (!Objects.equals(observed, patch.replacement())) {
                    // The index is recorded before writing, so a write that throws or leaves a
                    // partial state is still restored.
                    naturalChanges.add(index);
                    productiveWrites++;
                    port.write(patch.x(), patch.y(), patch.z(), patch.replacement());
                    if (!Objects.equals(
                            port.read(patch.x(), patch.y(), patch.z()),
                            patch.replacement())) {
                        throw new IllegalStateException("CURRENT_CHUNK_WRITE_READBACK_MISMATCH");
                    }
                }
            }
            // Every target must now hold its replacement.
            for (Patch<S> patch : ordered) {
                if (!Objects.equals(
                        port.read(patch.x(), patch.y(), patch.z()),
                        patch.replacement())) {
                    throw new IllegalStateException("CURRENT_CHUNK_FINAL_READBACK_MISMATCH");
                }
            }
            if (productiveWrites == 0) {
                // A no-op patch is reported as a precheck rejection with zero writes and the empty
                // root, so nothing needs rolling back.
                return reject(Failure.NO_PRODUCTIVE_WRITES);
            }

            String attemptedRoot = attemptedWriteRoot(
                    attemptedAddresses(ordered, naturalChanges));
            applied = new Result(
                    Outcome.APPLIED_UNCOMMITTED,
                    Failure.NONE,
                    productiveWrites,
                    attemptedRoot);
            boolean accepted;
            try {
                // The flag is set before the call, so the callback's rollback runs even when
                // accept throws.
                postApplyStarted = true;
                accepted = postApply.accept(applied);
            } catch (Exception annotated) {
                // Wrapping marks callback failures so that the first catch below reports them as
                // rejections rather than application failures.
                throw new PostApplyRejected(annotated);
            }
            if (!accepted) {
                throw new PostApplyRejected(null);
            }
            // The callback may touch the chunk, so every target is read again. A mismatch here
            // rolls back as an application failure, and the callback's rollback is still invoked.
            for (Patch<S> patch : ordered) {
                if (!Objects.equals(
                        port.read(patch.x(), patch.y(), patch.z()),
                        patch.replacement())) {
                    throw new IllegalStateException("CURRENT_CHUNK_POST_APPLY_READBACK_MISMATCH");
                }
            }
            return applied;
        } catch (PostApplyRejected annotated) {
            rollbackAndVerify(port, ordered, originals, naturalChanges,
                    postApply, applied, postApplyStarted, annotated);
            // Rolled-back results still report the writes that were made and undone, together with
            // the root of their addresses.
            return new Result(Outcome.POST_APPLY_REJECTED_ROLLED_BACK,
                    Failure.POST_APPLY_REJECTED,
                    productiveWrites,
                    attemptedWriteRoot(attemptedAddresses(ordered, naturalChanges)));
        } catch (Exception annotated) {
            rollbackAndVerify(port, ordered, originals, naturalChanges,
                    postApply, applied, postApplyStarted, annotated);
            // If the source change was seen before any write, productiveWrites is 0 and
            // naturalChanges is empty. The root is then the empty root, which is the pairing
            // Result requires.
            return new Result(Outcome.APPLY_FAILED_ROLLED_BACK,
                    Failure.APPLICATION_FAILED,
                    productiveWrites,
                    attemptedWriteRoot(attemptedAddresses(ordered, naturalChanges)));
        }
    }

    /**
     * Every failure is collected rather than stopping early, so as many cells as possible are
     * restored before the error is raised. The primary exception becomes the cause and each
     * collected failure a suppressed exception.
     */
    private static <S> void rollbackAndVerify(
            CurrentChunkPort<S> port,
            List<Patch<S>> patches,
            List<S> originals,
            List<Integer> naturalChanges,
            PostApply postApply,
            Result applied,
            boolean postApplyStarted,
            Throwable primary) {
        ArrayList<Throwable> failures = new ArrayList<>();
        // Reverse order undoes the last write first.
        for (int index = naturalChanges.size() - 1; index >= 0; index--) {
            int patchIndex = naturalChanges.get(index);
            Patch<S> patch = patches.get(patchIndex);
            try {
                port.write(patch.x(), patch.y(), patch.z(), originals.get(patchIndex));
            } catch (Exception restoreFailed) {
                failures.add(restoreFailed);
            }
        }
        // Validate every cell against the source snapshot, not merely the recorded changes.
        for (int index = 0; index < patches.size(); index++) {
            Patch<S> patch = patches.get(index);
            try {
                if (!Objects.equals(
                        port.read(patch.x(), patch.y(), patch.z()),
                        originals.get(index))) {
                    failures.add(new IllegalStateException(
                            "CURRENT_CHUNK_ROLLBACK_READBACK_MISMATCH"));
                }
            } catch (Exception verifyFailed) {
                failures.add(verifyFailed);
            }
        }
        if (postApplyStarted) {
            try {
                postApply.rollback(applied);
            } catch (Throwable rollbackFailure) {
                failures.add(rollbackFailure);
            }
        }
        if (!failures.isEmpty()) {
            FatalRollbackError fatal = new FatalRollbackError(primary);
            failures.forEach(fatal::addSuppressed);
            throw fatal;
        }
    }

    /** Marks a post-apply rejection or a failure of the post-apply callback. */
    private static final class PostApplyRejected extends Exception {
        /**
         * The cause is null when accept returned false, and it is the callback's exception when
         * accept threw.
         */
        private PostApplyRejected(Exception cause) {
            super("POST_APPLY_REJECTED", cause);
        }
    }

    /** Transaction result. An applied outcome remains uncommitted. */
    record Result(Outcome outcome,
                  Failure failure,
                  int writesAttempted,
                  String attemptedWriteRootSha256) {
        /**
         * Two invariants apply. First, zero attempted writes must pair with the empty root and any
         * positive count with a different root. Second, APPLIED_UNCOMMITTED must pair with
         * Failure.NONE, and every other outcome with a real failure. For example,
         * Result(APPLIED_UNCOMMITTED, NONE, 0, EMPTY_ATTEMPTED_WRITE_ROOT) would fail the second
         * invariant because a zero count cannot be applied.
         */
        Result {
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(failure, "failure");
            // The empty root is used exactly when no write was attempted.
            if (writesAttempted < 0
                    || writesAttempted > CurrentChunkWriteTransaction.MAX_WRITES
                    || !CanonicalSha256.isSha256(attemptedWriteRootSha256)
                    || (writesAttempted == 0)
                    != EMPTY_ATTEMPTED_WRITE_ROOT.equals(attemptedWriteRootSha256)
                    || (outcome == Outcome.APPLIED_UNCOMMITTED) != (failure == Failure.NONE)) {
                throw new IllegalArgumentException(
                        "INVALID_CURRENT_CHUNK_WRITE_RESULT");
            }
        }

        /**
         * Returns false for every result.
         */
        boolean materializationAuthorized() {
            return false;
        }

        boolean completionPublished() {
            return false;
        }
    }

    /** One attempted write address. */
    record WriteAddress(String dimension, int x, int y, int z, WritePhase phase)
            implements Comparable<WriteAddress> {
        WriteAddress {
            if (dimension == null
                    || dimension.length() > 256
                    || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || phase == null) {
                throw new IllegalArgumentException(
                        "INVALID_ATTEMPTED_WRITE_ADDRESS");
            }
        }

        /**
         * Orders by dimension, then by phase, then Y, Z, X, which matches ORDER within a single
         * dimension.
         */
        @Override
        public int compareTo(WriteAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result != 0) {
                return result;
            }
            result = phase.compareTo(other.phase);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(y, other.y);
            if (result != 0) {
                return result;
            }
            result = Integer.compare(z, other.z);
            return result != 0 ? result : Integer.compare(x, other.x);
        }
    }

    /**
     * Hashes the sorted set of attempted write addresses, independent of their order. Duplicate addresses are
     * rejected.
     */
    static String attemptedWriteRoot(Collection<WriteAddress> addresses) {
        Objects.requireNonNull(addresses, "addresses");
        int count = addresses.size();
        if (count < 0 || count > MAX_WRITES) {
            throw new IllegalArgumentException("ATTEMPTED_WRITE_ADDRESS_LIMIT");
        }
        ArrayList<WriteAddress> ordered = new ArrayList<>(count);
        for (WriteAddress address : addresses) {
            if (ordered.size() >= count || address == null) {
                throw new IllegalArgumentException(
                        "UNSTABLE_ATTEMPTED_WRITE_ADDRESSES");
            }
            ordered.add(address);
        }
        if (ordered.size() != count || addresses.size() != count) {
            throw new IllegalArgumentException(
                    "UNSTABLE_ATTEMPTED_WRITE_ADDRESSES");
        }
        ordered.sort(Comparator.naturalOrder());
        for (int index = 1; index < ordered.size(); index++) {
            // After sorting, equal addresses sit next to each other, so comparing neighbors finds
            // every duplicate.
            if (ordered.get(index - 1).compareTo(ordered.get(index)) == 0) {
                throw new IllegalArgumentException(
                        "DUPLICATE_ATTEMPTED_WRITE_ADDRESS");
            }
        }
        // The count is hashed first, then each address field in a fixed order, under a dedicated
        // domain label.
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:attempted-current-chunk-write-addresses:v1")
                .put(ordered.size());
        ordered.forEach(address -> digest
                .put(address.dimension())
                .put(address.phase().name())
                .put(address.x())
                .put(address.y())
                .put(address.z()));
        return digest.finish();
    }

    /** One cell address within the current chunk. */
    private record Address(int x, int y, int z) {}

    /**
     * Converts recorded patch indices into write addresses, preserving write order;
     * attemptedWriteRoot then sorts them.
     */
    private static <S> List<WriteAddress> attemptedAddresses(
            List<Patch<S>> patches, List<Integer> naturalChanges) {
        ArrayList<WriteAddress> result = new ArrayList<>(naturalChanges.size());
        for (Integer index : naturalChanges) {
            Patch<S> patch = patches.get(index);
            result.add(new WriteAddress(
                    patch.dimension(), patch.x(), patch.y(), patch.z(), patch.phase()));
        }
        return List.copyOf(result);
    }

    /** A rejection before any write. */
    private static Result reject(Failure failure) {
        return new Result(
                Outcome.PRECHECK_REJECTED,
                failure,
                0,
                EMPTY_ATTEMPTED_WRITE_ROOT);
    }
}
