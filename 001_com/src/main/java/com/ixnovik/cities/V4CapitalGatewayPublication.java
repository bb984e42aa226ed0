/*
 * Turns the bound V4 regional plan, capital layout, surface index and terrain view into per-city
 * road gateway contracts. It wraps those contracts in a publication index keyed by the catalog pin
 * and the regional plan's root, then either publishes that index fresh or reopens one already
 * stored under the server's data path. Both public entry points funnel into bind, which derives,
 * builds the index, obtains a READY capability from GatewayPublicationRuntimeReady and hands it to
 * V4GatewaySurfaceRuntime. A rejected derivation or an absent stored index comes back as an
 * unconnected Result with a diagnostic, while a failed surface binding clears both runtimes and
 * rethrows.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.gateway.AtomicGatewayPublicationIndexV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.gateway.V4CapitalRoadGatewayContractV1Deriver;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/** Derives, persists or reopens, and binds the final V4 gateway publication. */
public final class V4CapitalGatewayPublication {
    private V4CapitalGatewayPublication() {
    }

    /**
     * Derives the contracts and writes a new complete index through the store, then binds it; it
     * takes the same inputs and runs the same null checks as reopenExisting.
     */
    public static Result publish(
            MinecraftServer server,
            WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regions,
            PineCapitalLayoutV4 layout,
            V4CapitalSurfacePlanIndex index,
            DtcV4TerrainView view
    ) {
        return bind(server, pin, regions, layout, index, view, true);
    }

    /** Reopens a previously published complete gateway generation. */
    public static Result reopenExisting(
            MinecraftServer server,
            WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regions,
            PineCapitalLayoutV4 layout,
            V4CapitalSurfacePlanIndex index,
            DtcV4TerrainView view
    ) {
        return bind(server, pin, regions, layout, index, view, false);
    }

    /**
     * In reopen mode, the contracts and index are rebuilt from whichever projection
     * selectExistingProjection returns, so everything bound afterwards matches what the store
     * actually opened.
     */
    private static Result bind(
            MinecraftServer server,
            WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regions,
            PineCapitalLayoutV4 layout,
            V4CapitalSurfacePlanIndex index,
            DtcV4TerrainView view,
            boolean publishNew) {
        java.util.Objects.requireNonNull(server, "live server");
        java.util.Objects.requireNonNull(pin, "pinned catalog");
        java.util.Objects.requireNonNull(regions, "bound V4 regional plan");
        java.util.Objects.requireNonNull(layout, "bound V4 capital layout");
        java.util.Objects.requireNonNull(index, "final V4 surface index");
        java.util.Objects.requireNonNull(view, "final V4 terrain view");
        // Four nanoTime marks split the run into derive, index, store/readback and surface-bind
        // phases for the timing log line; for example, marks at 0, 12, 15 and 40 ms log
        // derive_ms=12, index_ms=3 and store_readback_ms=25.
        long started = System.nanoTime();
        V4CapitalRoadGatewayContractV1Deriver.Projection projection;
        try {
            // The top Y passed is getMaxBuildHeight() - 1, an inclusive bound; a max build height
            // of 320 passes 319.
            projection = V4CapitalRoadGatewayContractV1Deriver.derive(
                    regions,
                    pin,
                    layout,
                    index,
                    view,
                    server.overworld().getMinBuildHeight(),
                    server.overworld().getMaxBuildHeight() - 1);
        } catch (IllegalArgumentException ex) {
            // Only IllegalArgumentException from derivation becomes an unconnected result; any
            // other runtime exception propagates to the caller.
            return Result.unconnected(
                    Map.of(
                            "v4-capital-gateways",
                            "exact final V4 gateway projection rejected: " + ex.getMessage()));
        }
        long derived = System.nanoTime();
        List<CityRoadGatewayContractV1> contracts = projection.contracts();
        List<String> cityIds = contracts.stream().map(
                contract -> contract.cityPlan().cityId()
        ).toList();
        // The capital plan descriptor is fixed to the v5 id and version 5, so the generation
        // changes only with the world, the catalog pin, the regions' canonical root and the city
        // list in contract order.
        GatewayPublicationIndexV1.Generation generation = new GatewayPublicationIndexV1.Generation(
                projection.world(),
                new GatewayPublicationIndexV1.Catalog(pin.catalogId(), pin.revision(), pin.rootSha256()),
                new GatewayPublicationIndexV1.CapitalPlan(
                        "dtc-cities-mandatory-capital-regions-v5",
                        5,
                        regions.canonicalRootSha256()),
                cityIds);
        GatewayPublicationIndexV1 publicationIndex = GatewayPublicationIndexV1.fromCompleteContracts(
                generation,
                cityIds,
                contracts);
        java.nio.file.Path root = de.calsator.world.port211.Port211.dataPath(server);
        AtomicGatewayPublicationIndexV1Store store = new AtomicGatewayPublicationIndexV1Store(root);
        // NOFOLLOW_LINKS makes a symbolic link at the index path count as present even when its
        // target is missing.
        if (!publishNew && !Files.exists(store.indexPathFor(generation), LinkOption.NOFOLLOW_LINKS)) {
            return Result.unconnected(
                    Map.of(
                            "publication-index",
                            "initialized V4 world has no prior exact complete five-capital gateway index"));
        }
        if (!publishNew) {
            // The stored index may have been published with the legacy gateway
            // ownership; fall back to that projection when the current one
            // does not open.
            projection = selectExistingProjection(
                    store,
                    generation,
                    projection,
                    () -> V4CapitalRoadGatewayContractV1Deriver.deriveLegacyOwnership(
                            regions,
                            pin,
                            layout,
                            index,
                            view,
                            server.overworld().getMinBuildHeight(),
                            server.overworld().getMaxBuildHeight() - 1));
            // From here on, contracts and index follow the selected projection, so the capability,
            // the surface binding and the returned root agree with it.
            contracts = projection.contracts();
            publicationIndex = indexFor(generation, projection);
        }
        long derivedIndex = System.nanoTime();
        final GatewayPublicationRuntimeReady.Capability capability;
        if (publishNew) {
            capability = GatewayPublicationRuntimeReady.INSTANCE.publishCompleteAndBind(
                    server,
                    root,
                    publicationIndex,
                    contracts,
                    store);
        } else {
            Optional<GatewayPublicationRuntimeReady.Capability> existing = GatewayPublicationRuntimeReady.INSTANCE.bindExistingComplete(
                    server,
                    root,
                    publicationIndex,
                    contracts,
                    store);
            // An empty result means the store held no matching complete index for these contracts;
            // this is reported as unconnected rather than thrown.
            if (existing.isEmpty()) {
                return Result.unconnected(
                        Map.of(
                                "publication-index",
                                "previously published exact V4 five-capital gateway index is absent"));
            }
            capability = existing.orElseThrow();
        }
        long boundReady = System.nanoTime();
        // Surface binding runs last; on any failure, including an Error, both the surface binding
        // and the READY capability are dropped before rethrowing, so the server is not left READY
        // without bound surfaces.
        try {
            V4GatewaySurfaceRuntime.INSTANCE.bind(server, capability, index, projection.runtimeRootsByCity());
        } catch (RuntimeException | Error failure) {
            V4GatewaySurfaceRuntime.INSTANCE.clear(server);
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            throw failure;
        }
        LogUtils.getLogger().info(
                "DTC_V4_GATEWAY_PUBLICATION_TIMING mode={} derive_ms={} index_ms={} store_readback_ms={} bind_ms={}",
                publishNew ? "publish" : "reopen",
                (derived - started) / 1_000_000L,
                (derivedIndex - derived) / 1_000_000L,
                (boundReady - derivedIndex) / 1_000_000L,
                (System.nanoTime() - boundReady) / 1_000_000L);
        // The returned root belongs to the index actually bound, which in reopen mode may be built
        // from the legacy projection.
        return Result.published(publicationIndex.canonicalRootSha256());
    }

    /**
     * Returns the current projection if the store opens its index; otherwise
     * the legacy projection if its index is present. If neither works, the
     * original store failure is rethrown.
     */
    static V4CapitalRoadGatewayContractV1Deriver.Projection selectExistingProjection(
            AtomicGatewayPublicationIndexV1Store store,
            GatewayPublicationIndexV1.Generation generation,
            V4CapitalRoadGatewayContractV1Deriver.Projection current,
            java.util.function.Supplier<V4CapitalRoadGatewayContractV1Deriver.Projection> legacy
    ) {
        try {
            // For the current projection, any open that does not throw is accepted whatever it
            // returns, whereas the legacy projection must open to a present value.
            store.open(generation, indexFor(generation, current).canonicalRootSha256());
            return current;
        } catch (AtomicGatewayPublicationIndexV1Store.StoreException currentFailure) {
            try {
                // The legacy projection is derived only after the current one has failed to open,
                // so its cost is paid only in that case.
                V4CapitalRoadGatewayContractV1Deriver.Projection migrated = legacy.get();
                if (store.open(generation, indexFor(generation, migrated).canonicalRootSha256()).isPresent()) {
                    return migrated;
                }
            } catch (RuntimeException legacyFailure) {
                // Legacy derivation or open failures are attached to the original failure instead
                // of replacing it; an empty legacy open also ends at the rethrow below.
                currentFailure.addSuppressed(legacyFailure);
            }
            throw currentFailure;
        }
    }

    /**
     * Judges the projection's contracts against the generation's planned city IDs rather than the
     * IDs the projection itself carries.
     */
    private static GatewayPublicationIndexV1 indexFor(
            GatewayPublicationIndexV1.Generation generation,
            V4CapitalRoadGatewayContractV1Deriver.Projection projection
    ) {
        return GatewayPublicationIndexV1.fromCompleteContracts(
                generation,
                generation.plannedCityIds(),
                projection.contracts());
    }

    /**
     * Exactly one side carries information: a present root with an empty map, or no root with at
     * least one diagnostic; both empty, or both filled, are rejected.
     */
    public record Result(Optional<String> indexRootSha256, Map<String, String> unconnectedCities) {
        public Result {
            Optional<String> root = java.util.Objects.requireNonNull(indexRootSha256, "index root");
            // Copying through LinkedHashMap and then Map.copyOf yields an unmodifiable map and
            // rejects null keys or values.
            Map<String, String> unconnected = Map.copyOf(
                    new LinkedHashMap<>(java.util.Objects.requireNonNull(unconnectedCities, "unconnected cities")));
            if (root.isPresent() == !unconnected.isEmpty()) {
                throw new IllegalArgumentException("V4 gateway result must be either complete or unconnected");
            }
            indexRootSha256 = root;
            unconnectedCities = unconnected;
        }

        static Result published(String rootSha256) {
            return new Result(Optional.of(rootSha256), Map.of());
        }

        static Result unconnected(Map<String, String> diagnostics) {
            return new Result(Optional.empty(), diagnostics);
        }
    }
}
