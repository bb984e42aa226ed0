/*
 * Holds a settlement's road plan as segments with class, width, endpoints, height samples, touched
 * chunks and plot ids. create derives the plan hash from the inputs, and the constructors check
 * version and cell size and copy every list.
 */
package de.quavero.settlements.runtime.api;

import java.util.List;

/** The public road plan of a settlement: its segments with height profile and touched chunks. */
public record RoadPlanDescriptor(int planVersion, String planHash, WorldPoint worldOrigin, int gridCellSize,
                                 List<Segment> segments) {
    public RoadPlanDescriptor {
        // A version below 1 or a cell size of zero or less is rejected; a null segment list then
        // fails in List.copyOf.
        if (planVersion < 1 || gridCellSize <= 0) throw new IllegalArgumentException("invalid road plan descriptor");
        segments = List.copyOf(segments);
    }

    /** A descriptor whose plan hash is the SHA-256 of its version, origin, cell size and segments. */
    public static RoadPlanDescriptor create(int version, WorldPoint origin, int gridCellSize, List<Segment> segments) {
        // The hash input is built from the records' generated toString, so equal components give
        // equal hashes; version 2 and cell size 8 put "2|" first and "|8|" before the segments.
        String canonical = version + "|" + origin + "|" + gridCellSize + "|" + segments;
        try {
            String hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            return new RoadPlanDescriptor(version, hash, origin, gridCellSize, segments);
        } catch (java.security.NoSuchAlgorithmException exception) {
            // SHA-256 is a required JDK algorithm, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(exception);
        }
    }

    public enum RoadClass {
        MAIN, SECONDARY, ACCESS
    }

    public record HeightSample(int sampleIndex, WorldPoint position) {
    }

    public record AffectedChunk(int chunkX, int chunkZ) {
    }

    public record Segment(String segmentId, RoadClass roadClass, int width, WorldPoint worldStart, WorldPoint worldEnd,
                          List<HeightSample> absoluteHeightProfile, List<AffectedChunk> affectedChunks,
                          List<String> plotIds) {
        public Segment {
            // Null lists throw NullPointerException here, so a segment always holds three
            // unmodifiable lists.
            absoluteHeightProfile = List.copyOf(absoluteHeightProfile);
            affectedChunks = List.copyOf(affectedChunks);
            plotIds = List.copyOf(plotIds);
        }
    }
}
