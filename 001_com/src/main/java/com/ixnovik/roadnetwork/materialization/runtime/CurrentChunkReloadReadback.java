/*
 * Checks, after a chunk reload, that every target cell in one chunk holds its expected replacement
 * state. verify reads the chunk bounds once and checks each target's dimension, chunk column, Y
 * range and uniqueness before reading any cell. It then compares each cell with its replacement,
 * and the first failing condition picks the returned Outcome.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reads back exact native targets in one current chunk and checks that each holds its replacement.
 */
final class CurrentChunkReloadReadback {

    /**
     * Read access to the cells of one current chunk.
     */
    interface CellReader<S> {
        String dimension();

        int chunkX();

        int chunkZ();

        int minimumY();

        int maximumYExclusive();

        /**
         * May throw; verify treats any exception from a read as a mismatch.
         */
        S read(int x, int y, int z) throws Exception;
    }

    /** One expected replacement at an exact address. */
    record Target<S>(String dimension, int x, int y, int z, S replacement) {
        Target {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(replacement, "replacement");
        }
    }

    enum Outcome {
        EXACT_NATIVE_TARGETS,
        INVALID_INPUT,
        INVALID_BOUNDS,
        DUPLICATE_OR_OUTSIDE_ADDRESS,
        NATIVE_TARGET_MISMATCH;

        /**
         * Returns false for every constant.
         */
        boolean completionPublished() {
            return false;
        }
    }

    private CurrentChunkReloadReadback() {}

    /**
     * Validates every target against the reader's chunk bounds before reading any cell, then checks that each
     * target cell holds its replacement.
     */
    static <S> Outcome verify(CellReader<S> reader, List<Target<S>> targets) {
        if (reader == null || targets == null) {
            return Outcome.INVALID_INPUT;
        }
        int count;
        try {
            // A misbehaving list may throw from size(); that is reported as invalid input rather
            // than propagated.
            count = targets.size();
        } catch (RuntimeException rejected) {
            return Outcome.INVALID_INPUT;
        }
        // The cap is shared with the write transaction, so a readback never covers more cells than
        // one transaction can write (4096).
        if (count < 1 || count > CurrentChunkWriteTransaction.MAX_WRITES) {
            return Outcome.INVALID_INPUT;
        }
        String dimension;
        int chunkX;
        int chunkZ;
        int minimumY;
        int maximumYExclusive;
        try {
            dimension = reader.dimension();
            chunkX = reader.chunkX();
            chunkZ = reader.chunkZ();
            minimumY = reader.minimumY();
            maximumYExclusive = reader.maximumYExclusive();
        } catch (RuntimeException rejected) {
            return Outcome.INVALID_BOUNDS;
        }
        // A blank dimension or an empty Y range such as minimumY 64 with maximumYExclusive 64
        // makes every address unplaceable.
        if (dimension == null || dimension.isBlank() || minimumY >= maximumYExclusive) {
            return Outcome.INVALID_BOUNDS;
        }
        Set<Address> addresses = new HashSet<>(count);
        ArrayList<Target<S>> accepted = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            Target<S> target;
            try {
                target = targets.get(index);
            } catch (RuntimeException rejected) {
                return Outcome.INVALID_INPUT;
            }
            // floorDiv maps negative coordinates to the right chunk. x=-1 gives chunk -1, whereas
            // plain division would give 0.
            if (target == null
                    || !dimension.equals(target.dimension())
                    || Math.floorDiv(target.x(), 16) != chunkX
                    || Math.floorDiv(target.z(), 16) != chunkZ
                    || target.y() < minimumY
                    || target.y() >= maximumYExclusive
                    || !addresses.add(new Address(target.x(), target.y(), target.z()))) {
                return Outcome.DUPLICATE_OR_OUTSIDE_ADDRESS;
            }
            accepted.add(target);
        }
        try {
            // Rechecking the size catches a list that changed length while being read by index.
            if (targets.size() != count) {
                return Outcome.INVALID_INPUT;
            }
        } catch (RuntimeException rejected) {
            return Outcome.INVALID_INPUT;
        }
        // Reading starts only after every target has been accepted, so a bad address never
        // triggers a read.
        for (Target<S> target : accepted) {
            try {
                S visible = reader.read(target.x(), target.y(), target.z());
                if (!Objects.equals(visible, target.replacement())) {
                    return Outcome.NATIVE_TARGET_MISMATCH;
                }
            } catch (Exception rejected) {
                return Outcome.NATIVE_TARGET_MISMATCH;
            }
        }
        return Outcome.EXACT_NATIVE_TARGETS;
    }

    private record Address(int x, int y, int z) {}
}
