/*
 * Binds one additional city's persisted road-gateway contract to its surface plan and to one write
 * capability per gateway. The constructor checks that the contract came from the additional-city
 * terrain schema and version and that the surface plan names the same city. It also checks that
 * the capabilities cover exactly the contract's gateway IDs. Every public accessor first runs the
 * supplied freshness guard, so a guard that throws blocks all access to the contract, capabilities
 * and surface writes.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DtcV4AdditionalGatewayRoadBinding {

    private final CityRoadGatewayContractV1 contract;
    private final V4PineCitySurfacePlan surfacePlan;
    private final Map<String, DtcV4GatewayRoadWriteCapability> terminalCapabilities;
    private final List<String> gatewayIds;
    private final Runnable freshnessGuard;

    /**
     * Package-private, so only code in this package can build a binding. Null capability keys or
     * values throw NullPointerException.
     */
    DtcV4AdditionalGatewayRoadBinding(
            CityRoadGatewayContractV1 contract,
            V4PineCitySurfacePlan surfacePlan,
            Map<String, DtcV4GatewayRoadWriteCapability> terminalCapabilities,
            Runnable freshnessGuard
    ) {
        this.contract = Objects.requireNonNull(contract, "additional-city gateway contract");
        this.surfacePlan = Objects.requireNonNull(surfacePlan, "additional-city gateway surface plan");
        this.freshnessGuard = Objects.requireNonNull(freshnessGuard, "freshness guard");
        if (!DtcV4AdditionalCityTerrainPlan.SCHEMA.equals(
                contract.cityPlan().sourcePlanSchema()) || contract.cityPlan().sourcePlanVersion()
                != DtcV4AdditionalCityTerrainPlan.SCHEMA_VERSION) {
            throw new IllegalArgumentException(
                    "Additional-city Road binding uses another source-plan schema"
            );
        }
        if (!surfacePlan.cityId().equals(contract.cityPlan().cityId())) {
            throw new IllegalArgumentException(
                    "Additional-city Road binding surface belongs to another city"
            );
        }
        LinkedHashMap<String, DtcV4GatewayRoadWriteCapability> sortedCapabilities =
                new LinkedHashMap<>();
        terminalCapabilities.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sortedCapabilities.put(
                        Objects.requireNonNull(entry.getKey(), "gateway ID"),
                        Objects.requireNonNull(entry.getValue(), "terminal capability")
                ));
        this.terminalCapabilities = Map.copyOf(sortedCapabilities);
        // Gateway IDs are stored sorted. The check below compares sets, so it ignores order and
        // repeated IDs.
        this.gatewayIds = contract.gateways().stream()
                .map(CityRoadGatewayContractV1.RoadGateway::gatewayId)
                .sorted()
                .toList();
        if (!this.terminalCapabilities.keySet().equals(Set.copyOf(gatewayIds))) {
            throw new IllegalArgumentException(
                    "Additional-city terminal capabilities differ from the persisted contract"
            );
        }
    }

    public void requireCurrent() {
        freshnessGuard.run();
    }

    public String cityId() {
        requireCurrent();
        return contract.cityPlan().cityId();
    }

    public String contractRootSha256() {
        requireCurrent();
        return contract.canonicalRootSha256();
    }

    public String sourcePlanRootSha256() {
        requireCurrent();
        return contract.cityPlan().sourcePlanRootSha256();
    }

    public String runtimeBindingRootSha256() {
        requireCurrent();
        return contract.cityPlan().runtimeBindingRootSha256();
    }

    public CityRoadGatewayContractV1 contract() {
        requireCurrent();
        return contract;
    }

    public List<String> gatewayIds() {
        requireCurrent();
        return gatewayIds;
    }

    /**
     * The constructor guarantees a capability for every contract gateway, so an empty result means
     * the ID is not in the contract.
     */
    public Optional<DtcV4GatewayRoadWriteCapability> terminalCapability(String gatewayId) {
        requireCurrent();
        return Optional.ofNullable(
                terminalCapabilities.get(Objects.requireNonNull(gatewayId, "gateway ID"))
        );
    }

    /**
     * Delegates to the surface plan only after the guard passes.
     */
    public List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWritesForChunk(
            int chunkX,
            int chunkZ
    ) {
        requireCurrent();
        return surfacePlan.writesForChunk(chunkX, chunkZ);
    }
}
