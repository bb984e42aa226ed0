package de.quavero.settlements.runtime.api;

import java.util.List;

/** The public road plan of a settlement: its segments with height profile and touched chunks. */
public record RoadPlanDescriptor(int version, WorldPoint origin, int gridCellSize, List<Segment> segments) {
    public RoadPlanDescriptor {
        if (version < 1 || gridCellSize <= 0) throw new IllegalArgumentException("invalid road plan descriptor");
        segments = List.copyOf(segments);
    }

    public static RoadPlanDescriptor create(int version, WorldPoint origin, int gridCellSize, List<Segment> segments) {
        return new RoadPlanDescriptor(version, origin, gridCellSize, segments);
    }

    public enum RoadClass {
        MAIN, SECONDARY, ACCESS
    }

    public record HeightSample(int index, WorldPoint position) {
    }

    public record AffectedChunk(int chunkX, int chunkZ) {
    }

    public record Segment(String segmentId, RoadClass roadClass, int width, WorldPoint worldStart, WorldPoint worldEnd,
                          List<HeightSample> heightProfile, List<AffectedChunk> affectedChunks,
                          List<String> plotIds) {
        public Segment {
            heightProfile = List.copyOf(heightProfile);
            affectedChunks = List.copyOf(affectedChunks);
            plotIds = List.copyOf(plotIds);
        }
    }
}
