/*
 * Limits a city road-gateway consumer view to one dimension and answers write and
 * planning-envelope queries through it. A query naming any other dimension counts as a forbidden
 * write and as outside the planning envelope.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.cities.city.gateway.CityRoadGatewayConsumerView;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;

import java.util.Objects;

/** Dimension-scoped guard over the city road-gateway ownership view. */
public final class GatewayOwnershipGuard {
    private final String dimensionId;
    private final CityRoadGatewayConsumerView view;

    GatewayOwnershipGuard(String dimensionId, CityRoadGatewayConsumerView view) {
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.view = Objects.requireNonNull(view, "view");
    }

    public String dimensionId() {
        return dimensionId;
    }

    /**
     * Package-private pass-through to the view's ownership snapshot.
     */
    CityRoadGatewayContractV1.OwnershipSnapshot ownershipSnapshot() {
        return view.ownership();
    }

    public boolean externalWriteForbidden(String dimensionId, int x, int y, int z) {
        // A different dimension forbids the write outright, without consulting the view.
        if (!this.dimensionId.equals(dimensionId)) return true;
        return view.externalWriteForbidden(new CityRoadGatewayContractV1.BlockPosition(x, y, z));
    }

    public boolean externalVolumeWriteForbidden(String dimensionId, int minX, int minY,
            int minZ, int maxX, int maxY, int maxZ) {
        // Same dimension rule as the single-block check; the box corners go to the view unchanged.
        if (!this.dimensionId.equals(dimensionId)) return true;
        return view.externalWriteForbidden(new CityRoadGatewayContractV1.BlockBox(
                minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * A different dimension returns false, so foreign positions are never inside the envelope.
     */
    public boolean inPublishedPlanningEnvelope(String dimensionId, int x, int y, int z) {
        return this.dimensionId.equals(dimensionId)
                && view.inPublishedPlanningWorkMask(new CityRoadGatewayContractV1.BlockPosition(x, y, z));
    }
}
