package de.quavero.settlements.common.model;

public final class RoadModels {
    private RoadModels() {
    }

    /** Cross-section of a road profile; widths in blocks, surfaceY relative to ground level. */
    public record RoadProfile(String profileId, int gridCellSize, int roadWidth, int sidewalkWidthLeft,
                              int sidewalkWidthRight, int curbHeight, int surfaceY, int connectorWidth,
                              int lotSetback) {
    }

    /** Edge cross-section a road module repeats from its profile. */
    public record RoadEdgeSignature(int roadWidth, int sidewalkWidthLeft, int sidewalkWidthRight, int curbHeight,
                                    int surfaceY) {
    }

    /** An opening of a road module on one side; centerOffset lies in [0, gridCellSize). */
    public record RoadConnector(int centerOffset, int width, int surfaceY, RoadEdgeSignature edgeSignature) {
    }
}
