package de.quavero.settlements.runtime.worldgen.v3.network;

/**
 * A routing view that owns the surfaces of gateway stubs (the short roads from a place's gateway
 * out to the regional grid) and answers for them directly, rather than through its cell samples.
 */
public interface GatewayStubSurfaceAuthority extends RegionalGridRoutePlanner.RoutingGridView {
    /** The surface height of a gateway-stub block, or Long.MIN_VALUE where the stub has none. */
    long gatewayStubSurfaceY(int x, int z);
}
