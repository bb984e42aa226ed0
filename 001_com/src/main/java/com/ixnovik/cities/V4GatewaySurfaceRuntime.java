/*
 * Keeps one binding per server instance, linking a gateway READY capability to the surface plans
 * from a V4 surface index and to the runtime root expected for each city. bind checks that the
 * capability is current, that the surface, contract and root city sets are identical, and that
 * every contract's runtime binding root matches. It then registers the binding, refusing a second
 * one for the same server and more than eight servers at once. Callers confirm freshness per city
 * with Binding.requireCurrent before taking chunk surface writes, and clear drops the entry.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * Holds, per server, the V4 surface plans bound to the current gateway READY
 * capability and hands out their chunk surface writes.
 */
final class V4GatewaySurfaceRuntime {
    static final V4GatewaySurfaceRuntime INSTANCE = new V4GatewaySurfaceRuntime();

    private static final int MAX_ACTIVE_SERVERS = 8;

    /**
     * Entries are keyed by object identity, so a server matches only as the same instance; every
     * access goes through the synchronized methods below.
     */
    private final Map<MinecraftServer, Binding> active =
            new IdentityHashMap<>();

    private V4GatewaySurfaceRuntime() {
    }

    synchronized Binding bind(
            MinecraftServer server,
            GatewayPublicationRuntimeReady.Capability ready,
            V4CapitalSurfacePlanIndex index,
            Map<String, String> runtimeRootsByCity) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(ready, "gateway READY capability");
        Objects.requireNonNull(index, "V4 surface index");
        // Roots are copied up front, so later changes to the caller's map cannot alter the checks
        // or the stored binding.
        Map<String, String> roots = Map.copyOf(
                Objects.requireNonNull(runtimeRootsByCity, "runtime roots by city"));
        ready.requireCurrent(
                server,
                de.calsator.world.port211.Port211.dataPath(server),
                ready.index());

        // Collects one surface per role, keyed by city ID; two roles naming the same city fail
        // here instead of the later plan silently replacing the earlier one.
        Map<String, V4CapitalSurfacePlan> surfaces = new LinkedHashMap<>();
        for (DtcBiomeRole role : index.roles()) {
            V4CapitalSurfacePlan surface = index.requireRole(role);
            if (surfaces.put(surface.cityId(), surface) != null) {
                throw new IllegalArgumentException("V4 surface index repeats a city ID");
            }
        }
        // All three key sets must be equal; five surfaces and five contracts with only four roots
        // fails here, even if every listed root would match.
        if (!surfaces.keySet().equals(ready.exactContracts().keySet())
                || !surfaces.keySet().equals(roots.keySet())) {
            throw new IllegalArgumentException("V4 surface/READY/runtime-root city sets differ");
        }
        for (Map.Entry<String, CityRoadGatewayContractV1> exact
                : ready.exactContracts().entrySet()) {
            if (!exact.getValue().cityPlan().runtimeBindingRootSha256()
                    .equals(roots.get(exact.getKey()))) {
                throw new IllegalArgumentException(
                        "V4 gateway runtime root differs from exact contract for " + exact.getKey());
            }
        }
        Binding binding = new Binding(ready, Map.copyOf(surfaces), roots);
        // The binding is stored first and undone on conflict: any earlier binding for this server
        // is restored and the call fails, so rebinding a server needs clear first.
        Binding previous = active.put(server, binding);
        if (previous != null && previous != binding) {
            active.put(server, previous);
            throw new IllegalStateException("A V4 gateway surface binding is already active");
        }
        // The cap is checked after insertion; with eight servers bound, a ninth distinct server
        // raises the size to 9 and is removed again.
        if (active.size() > MAX_ACTIVE_SERVERS) {
            active.remove(server);
            throw new IllegalStateException("Too many active V4 gateway surface bindings");
        }
        return binding;
    }

    synchronized Optional<Binding> binding(MinecraftServer server) {
        return Optional.ofNullable(active.get(Objects.requireNonNull(server, "server")));
    }

    synchronized void clear(MinecraftServer server) {
        active.remove(Objects.requireNonNull(server, "server"));
    }

    /**
     * Built only by bind from unmodifiable copies, so its maps cannot change after the checks have
     * passed.
     */
    static final class Binding {
        private final GatewayPublicationRuntimeReady.Capability ready;
        private final Map<String, V4CapitalSurfacePlan> surfacesByCity;
        private final Map<String, String> runtimeRootsByCity;

        private Binding(
                GatewayPublicationRuntimeReady.Capability ready,
                Map<String, V4CapitalSurfacePlan> surfacesByCity,
                Map<String, String> runtimeRootsByCity) {
            this.ready = ready;
            this.surfacesByCity = surfacesByCity;
            this.runtimeRootsByCity = runtimeRootsByCity;
        }

        void requireCurrent(
                MinecraftServer server,
                GatewayPublicationRuntimeReady.Capability capability,
                CityRoadGatewayContractV1 cityGateway) {
            Objects.requireNonNull(cityGateway, "gateway contract");
            // The capability must be this binding's own instance and also the one
            // GatewayPublicationRuntimeReady currently reports for the server; an equal but
            // different instance counts as stale.
            if (ready != capability
                    || GatewayPublicationRuntimeReady.INSTANCE.current(server).orElse(null) != ready) {
                throw new IllegalStateException("V4 gateway surface epoch is stale");
            }
            ready.requireCurrent(server, de.calsator.world.port211.Port211.dataPath(server), ready.index());
            String cityId = cityGateway.cityPlan().cityId();
            CityRoadGatewayContractV1 exact = ready.exactContracts().get(cityId);
            // The caller's contract must carry the same canonical root as the bound exact
            // contract, a runtime binding root equal to the one recorded at bind time, and a bound
            // surface for its city.
            if (exact == null
                    || !exact.canonicalRootSha256().equals(cityGateway.canonicalRootSha256())
                    || !cityGateway.cityPlan().runtimeBindingRootSha256()
                            .equals(runtimeRootsByCity.get(cityId))
                    || !surfacesByCity.containsKey(cityId)) {
                throw new IllegalStateException("V4 gateway surface binding differs from the exact contract");
            }
        }

        /**
         * Performs no staleness check of its own, which is left to requireCurrent; an unbound city
         * ID throws instead of yielding an empty list.
         */
        List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(
                String cityId,
                int chunkX,
                int chunkZ) {
            V4CapitalSurfacePlan surface = surfacesByCity.get(Objects.requireNonNull(cityId, "city ID"));
            if (surface == null) {
                throw new IllegalArgumentException("No V4 surface is bound for " + cityId);
            }
            return surface.writesForChunk(chunkX, chunkZ);
        }
    }
}
