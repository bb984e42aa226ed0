/*
 * Defines a probe that reports which chunks of a requested rectangle are blocked by potential
 * structures, tagged with the SHA-256 of the structure policy it used. The probe also offers
 * optional mineshaft and capital-reservation capabilities. The nested records check their own
 * inputs: a Scan keeps only blocked chunks inside its rectangle, sorted by x then z. An
 * intervention chunk needs sixteen in-range row masks and at least one owned column. The default
 * methods answer UNKNOWN for mineshafts, throw for liveness and reservation publishing, and close
 * does nothing, so an implementation opts into each capability by overriding it.
 */
package com.ixnovik.cities.compat;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public interface PotentialStructureConflictProbe extends AutoCloseable {
    String structurePolicyRootSha256();

    Scan scan(Rectangle requestedChunks);

    /** Exactly answer the complete MineShaft question for every requested chunk, or fail closed. */
    default MineInterventionResult definiteMineshaftConflict(Set<InterventionChunk> chunks, int seedProbeLimit) {
        // The default fails closed: UNKNOWN with an empty witness, which the result record's
        // invariant accepts.
        return new MineInterventionResult(MineInterventionStatus.UNKNOWN, Optional.empty(), "no predictive mine oracle");
    }

    enum MineInterventionStatus { DEFINITE_CONFLICT, NO_DEFINITE_CONFLICT, UNKNOWN }

    record MineInterventionResult(MineInterventionStatus status, Optional<Chunk> conflictChunk, String reason) {
        public MineInterventionResult {
            status = Objects.requireNonNull(status, "mine status");
            conflictChunk = Objects.requireNonNull(conflictChunk, "conflict chunk");
            reason = Objects.requireNonNull(reason, "mine reason");
            // A witness chunk must be present exactly when the status is DEFINITE_CONFLICT.
            // UNKNOWN and NO_DEFINITE_CONFLICT must carry Optional.empty().
            if ((status == MineInterventionStatus.DEFINITE_CONFLICT) != conflictChunk.isPresent())
                throw new IllegalArgumentException("A definite mine conflict needs exactly one witness chunk");
        }
    }

    /** Sixteen row masks encode one chunk's entire 16x16 physical column-owner map. */
    record InterventionChunk(Chunk chunk, List<Integer> rowMasks) implements Comparable<InterventionChunk> {
        private static final int SIDE = 16;
        /**
         * Bit n of the mask at index z marks local column (n, z) as owned. Any bit above the low
         * sixteen is rejected.
         */
        private static final int FULL_ROW = 0xffff;
        public InterventionChunk {
            chunk = Objects.requireNonNull(chunk, "intervention chunk");
            rowMasks = List.copyOf(Objects.requireNonNull(rowMasks, "intervention row masks"));
            if (rowMasks.size() != SIDE) throw new IllegalArgumentException("An intervention chunk needs sixteen row masks");
            int owned = 0;
            for (Integer rowMask : rowMasks) {
                int row = Objects.requireNonNull(rowMask, "intervention row mask");
                if ((row & ~FULL_ROW) != 0) throw new IllegalArgumentException("Intervention row mask exceeds sixteen columns");
                // Only records whether any row is nonzero. Sixteen zero masks therefore throw,
                // while a single set bit anywhere is enough.
                owned |= row == 0 ? 0 : 1;
            }
            if (owned == 0) throw new IllegalArgumentException("Intervention chunk owns no columns");
        }

        public static InterventionChunk full(Chunk chunk) {
            return new InterventionChunk(chunk, Collections.nCopies(SIDE, FULL_ROW));
        }

        public boolean owns(int localX, int localZ) {
            // Out-of-range coordinates return false instead of throwing. For example, owns(3, 2)
            // tests bit value 8 of row 2.
            return localX >= 0 && localX < SIDE && localZ >= 0 && localZ < SIDE
                && (rowMasks.get(localZ) & (1 << localX)) != 0;
        }

        @Override public int compareTo(InterventionChunk other) {
            // Ordering looks only at the chunk coordinates, so two values for the same chunk with
            // different masks compare as 0 even though record equality differs.
            return chunk.compareTo(Objects.requireNonNull(other, "other intervention chunk").chunk());
        }
    }

    /** Verifies that a borrowed probe is still live; the default has no such check. */
    default void requireLive() {
        // Throws unconditionally, so a caller that requires a liveness check fails unless the
        // implementation overrides this.
        throw new IllegalStateException("This probe has no explicit borrowed-lifetime check");
    }

    /**
     * By default the probe is its own planning view.
     */
    default PotentialStructureConflictProbe capitalPlanningView() { return this; }

    default boolean isCapitalPlanningOnly() { return false; }
    default boolean canPublishCapitalReservations() { return false; }
    default void publishCapitalReservations(CapitalSettlementLayout layout) {
        throw new IllegalStateException("This probe has no capital reservation capability");
    }
    @Override default void close() {}
    record Chunk(int x, int z) implements Comparable<Chunk> {
        @Override public int compareTo(Chunk other) {
            Objects.requireNonNull(other, "other chunk");
            int order = Integer.compare(x, other.x);
            return order != 0 ? order : Integer.compare(z, other.z);
        }
    }
    record Rectangle(int minX, int minZ, int maxX, int maxZ) {
        /**
         * Equal bounds are allowed, giving a single row or column of chunks.
         */
        public Rectangle { if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("Inverted chunk rectangle"); }
        public boolean contains(Chunk value) { Objects.requireNonNull(value, "chunk");
            return value.x() >= minX && value.x() <= maxX && value.z() >= minZ && value.z() <= maxZ; }
        /**
         * Widening to long before subtracting keeps extreme int bounds from overflowing, and
         * multiplyExact throws if the product exceeds long. For example, x from 0 to 2 and z from
         * -1 to 1 gives 3 * 3 = 9.
         */
        public long chunkCount() { return Math.multiplyExact((long) maxX - minX + 1L, (long) maxZ - minZ + 1L); }
    }
    record Scan(Rectangle requestedChunks, String structurePolicyRootSha256, Set<Chunk> blockedChunks) {
        public Scan {
            requestedChunks = Objects.requireNonNull(requestedChunks, "requested chunks");
            structurePolicyRootSha256 = requireSha256(structurePolicyRootSha256, "structure-policy root");
            // The TreeSet sorts by Chunk.compareTo and drops duplicates. Its order is then frozen
            // into a LinkedHashSet behind an unmodifiable wrapper.
            TreeSet<Chunk> ordered = new TreeSet<>();
            for (Chunk chunk : Objects.requireNonNull(blockedChunks, "blocked chunks")) {
                Chunk checked = Objects.requireNonNull(chunk, "blocked chunk");
                if (!requestedChunks.contains(checked)) throw new IllegalArgumentException(
                    "Blocked chunk lies outside the requested rectangle: " + checked);
                ordered.add(checked);
            }
            blockedChunks = Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
        }
        /**
         * Builds a fresh Chunk and relies on record equality for the lookup.
         */
        public boolean blocks(int chunkX, int chunkZ) { return blockedChunks.contains(new Chunk(chunkX, chunkZ)); }
    }

    private static String requireSha256(String value, String name) {
        Objects.requireNonNull(value, name);
        // Only exactly 64 lowercase hex digits pass; uppercase digits are rejected.
        if (!value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException(name + " is not lowercase SHA-256 hex");
        return value;
    }
}
