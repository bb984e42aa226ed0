package de.quavero.settlements.runtime.worldgen.v3.network;

/**
 * A routing view that can probe the surface a placement would stand on, which placement-support
 * stencils read in place of the ordinary routing surface sample.
 */
public interface PlacementSupportSurfaceAuthority extends RegionalGridRoutePlanner.RoutingGridView {
    /** The supporting surface height at a block, or Long.MIN_VALUE where nothing can carry a place. */
    long placementSupportProbe(int x, int z);
}
