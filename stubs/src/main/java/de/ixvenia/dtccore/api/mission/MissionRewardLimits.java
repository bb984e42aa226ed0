// Stand-in for b7_core (de.ixvenia.dtccore.api.mission.MissionRewardLimits): revision arithmetic and digest bytes of the mission reward book.
package de.ixvenia.dtccore.api.mission;

import java.util.Arrays;
import java.util.HexFormat;

public final class MissionRewardLimits {
    private MissionRewardLimits() {}

    /** The revision after {@code revision}; a book at Long.MAX_VALUE can change no more. */
    public static long nextRevision(long revision) {
        if (revision < 0L) throw new IllegalArgumentException("negative revision");
        return Math.incrementExact(revision);
    }

    /** Refuses a change made against another revision than the current one. */
    public static void expectedRevision(long current, long expected) {
        if (current != expected) throw new IllegalStateException("stale revision " + expected + ", current " + current);
    }

    /** Immutable bytes compared by content (digests, proofs). */
    public record Bytes(byte[] value) {
        public Bytes {
            value = value.clone();
            if (value.length == 0 || value.length > 64) throw new IllegalArgumentException("digest must be 1..64 bytes");
        }

        @Override
        public byte[] value() {
            return value.clone();
        }

        public byte[] copy() {
            return value.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Bytes bytes && Arrays.equals(value, bytes.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(value);
        }
    }
}
