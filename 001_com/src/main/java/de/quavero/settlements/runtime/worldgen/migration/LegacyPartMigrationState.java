/*
 * Immutable migration record whose transitions return either a new state or this one unchanged.
 * Completed slices are normalised on construction, and every transition checks that the slice
 * belongs to the descriptor and that the status is not terminal before it changes anything.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Stored state of one legacy part migration. The descriptor it was created from is kept, so a changed asset or
 * placement is noticed; every change returns a new state.
 */
public record LegacyPartMigrationState(
        LegacyPartMigrationDescriptor descriptor,
        LegacyPartMigrationStatus status,
        List<Long> completedChunkSlices,
        WorldPoint lastConflict) {
    public LegacyPartMigrationState {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(status, "status");
        // Null becomes empty; sorting and removing duplicates keep equality independent of the
        // order slices arrived in.
        completedChunkSlices = completedChunkSlices == null ? List.of()
                : completedChunkSlices.stream().distinct().sorted().toList();
    }

    public static LegacyPartMigrationState pending(LegacyPartMigrationDescriptor descriptor) {
        return new LegacyPartMigrationState(descriptor, LegacyPartMigrationStatus.PENDING, List.of(), null);
    }

    public static LegacyPartMigrationState nativeWorldgen(LegacyPartMigrationDescriptor descriptor) {
        // Starts terminal with every expected slice already counted as complete.
        return new LegacyPartMigrationState(descriptor, LegacyPartMigrationStatus.NATIVE_WORLDGEN,
                descriptor.expectedChunkSlices(), null);
    }

    public LegacyPartMigrationKey key() {
        return descriptor.key();
    }

    public List<Long> expectedChunkSlices() {
        return descriptor.expectedChunkSlices();
    }

    public boolean matches(LegacyPartMigrationDescriptor other) {
        // Whole-record equality, so a change in template hash, seed, rotation, origin or slices
        // counts as a mismatch.
        return descriptor.equals(other);
    }

    /** A terminal state stays as it is. */
    public LegacyPartMigrationState markAssetMismatch() {
        if (status.terminal()) return this;
        return new LegacyPartMigrationState(descriptor, LegacyPartMigrationStatus.ASSET_MISMATCH,
                completedChunkSlices, lastConflict);
    }

    /** The part is migrated once every expected slice is complete; a conflict stays until then. */
    public LegacyPartMigrationState recordSliceComplete(long slice) {
        // The slice is checked before the terminal test, so a foreign slice throws even on a
        // finished state.
        requireExpected(slice);
        if (status.terminal() || completedChunkSlices.contains(slice)) return this;
        List<Long> completed = Stream.concat(completedChunkSlices.stream(), Stream.of(slice)).toList();
        // Completed holds only distinct expected slices, so equal sizes mean all are done; e.g.
        // expected {1, 2, 3}, completed {1, 3} plus 2 gives 3 of 3 and MIGRATED with the conflict
        // cleared.
        boolean done = completed.size() == expectedChunkSlices().size();
        return new LegacyPartMigrationState(descriptor,
                done ? LegacyPartMigrationStatus.MIGRATED : status, completed, done ? null : lastConflict);
    }

    public LegacyPartMigrationState recordConflict(long slice, WorldPoint point) {
        requireExpected(slice);
        // A conflict on an already completed slice is ignored; otherwise the new point replaces
        // the previous one and the completed slices are kept.
        if (status.terminal() || completedChunkSlices.contains(slice)) return this;
        return new LegacyPartMigrationState(descriptor, LegacyPartMigrationStatus.PENDING_CONFLICT,
                completedChunkSlices, point);
    }

    private void requireExpected(long slice) {
        if (!expectedChunkSlices().contains(slice)) {
            throw new IllegalArgumentException("chunk slice " + slice + " is not part of " + key());
        }
    }
}
