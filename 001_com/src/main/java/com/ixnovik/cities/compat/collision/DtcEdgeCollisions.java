package com.ixnovik.cities.compat.collision;

/** Shared edge-as-face fold for collision mixins. */
public final class DtcEdgeCollisions {
    public static final int FACE = 1;
    public static final int EDGE = 1 << 1;

    private DtcEdgeCollisions() {
    }

    /** Reports an edge hit as a face hit; every other value passes through unchanged. */
    public static int edgeAsFace(int xBitHits) {
        // Only the exact EDGE value is folded. A combined value such as FACE | EDGE (3) passes
        // through unchanged.
        return xBitHits == EDGE ? FACE : xBitHits;
    }
}
