/*
 * Builds the gateway publication index for a five-capital Flat layout and either publishes it or
 * binds an index published earlier. Both public entry points share bind. It checks that the layout
 * is the one held by the surface binding, derives the world identity and generation, and derives
 * one road contract per capital. Only when every capital yields a contract does it build the index
 * and hand it to GatewayPublicationRuntimeReady. A single capital without a contract turns the
 * whole call into an unconnected Result listing every failed capital, with nothing published or
 * bound.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.gateway.AtomicGatewayPublicationIndexV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.FlatCapitalRoadGatewayContractV1Deriver;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import de.calsator.world.port211.Port211;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/** Derives the complete five-city gateway index for a bound Flat capital
 * layout and publishes or reopens it. */
public final class FlatCapitalGatewayPublication {
    private FlatCapitalGatewayPublication() {}

    public static Result publish(MinecraftServer server, WorldCatalogPin catalogPin,
            CapitalSettlementLayout layout, CitySurfaceRuntime.Binding surfaceBinding,
            CapitalStructureClearanceReceipt clearance, CapitalTerrainSampler terrain,
            PotentialStructureConflictProbe probe) {
        return bind(server, catalogPin, layout, surfaceBinding, clearance, terrain, probe, true);
    }

    /** Re-derives every gateway contract and binds an already published
     * complete index without overwriting it. */
    public static Result reopenExisting(MinecraftServer server, WorldCatalogPin catalogPin,
            CapitalSettlementLayout layout, CitySurfaceRuntime.Binding surfaceBinding,
            CapitalStructureClearanceReceipt clearance, CapitalTerrainSampler terrain,
            PotentialStructureConflictProbe probe) {
        return bind(server, catalogPin, layout, surfaceBinding, clearance, terrain, probe, false);
    }

    private static Result bind(MinecraftServer server, WorldCatalogPin catalogPin,
            CapitalSettlementLayout layout, CitySurfaceRuntime.Binding surfaceBinding,
            CapitalStructureClearanceReceipt clearance, CapitalTerrainSampler terrain,
            PotentialStructureConflictProbe probe, boolean publish) {
        Objects.requireNonNull(server, "live server"); Objects.requireNonNull(catalogPin, "pinned catalog");
        Objects.requireNonNull(layout, "persisted capital layout"); Objects.requireNonNull(surfaceBinding, "finalized capital surface binding");
        Objects.requireNonNull(clearance, "live capital clearance"); Objects.requireNonNull(terrain, "generator terrain sampler");
        Objects.requireNonNull(probe, "live structure probe");
        // The layout must have exactly five capitals and be the same object the surface binding
        // holds; this is a reference comparison, not an equality check.
        if (layout.capitals().size() != 5 || surfaceBinding.requireCapitalLayout() != layout)
            throw new IllegalArgumentException("Flat Road publication requires the exact bound five-city layout");
        // The clearance receipt must match this layout and its structure policy root before any
        // derivation starts.
        clearance.requireExact(layout, layout.structurePolicyRootSha256());
        // The vertical range passed is the min build height and the max build height minus one,
        // which CitySideGatewayMaterialization compares against on readback.
        CityRoadGatewayContractV1.WorldIdentity world = FlatCapitalRoadGatewayContractV1Deriver.worldIdentity(layout, catalogPin, surfaceBinding.requireCapitalSurfacePlan(), surfaceBinding.policy(), server.overworld().getMinBuildHeight(), server.overworld().getMaxBuildHeight() - 1);
        // City IDs in layout order become the generation's city list and the index order.
        List<String> ids = layout.capitals().stream().map(CapitalCity::id).toList();
        // The generation ties together the world identity, the pinned catalog revision and root,
        // and the capital plan schema at version 2 with its layout root. It also selects the index
        // file path used below.
        GatewayPublicationIndexV1.Generation generation = new GatewayPublicationIndexV1.Generation(world,
                new GatewayPublicationIndexV1.Catalog(catalogPin.catalogId(), catalogPin.revision(), catalogPin.rootSha256()),
                new GatewayPublicationIndexV1.CapitalPlan("dtc-cities-capital-settlement-plan-v2", 2, surfaceBinding.requireCapitalSurfacePlan().identity().layoutRootSha256()),
                ids);
        Path root = Port211.dataPath(server); var store = new AtomicGatewayPublicationIndexV1Store(root);
        // Reopening requires the index file for this generation to exist already. NOFOLLOW_LINKS
        // makes a symbolic link count by itself rather than by its target.
        if (!publish && !Files.exists(store.indexPathFor(generation), LinkOption.NOFOLLOW_LINKS)) return Result.unconnected(Map.of("publication-index", "no previously published complete five-city gateway index"));
        List<CityRoadGatewayContractV1> contracts = new ArrayList<>(5);
        // LinkedHashMap keeps the failure reasons in layout order.
        Map<String, String> unconnected = new LinkedHashMap<>();
        for (CapitalCity city : layout.capitals()) {
            // Each capital ends with either a contract or a reason in unconnected; the loop
            // continues past failures so that every reason is gathered in one pass.
            if (city.roadExit().isEmpty()) { unconnected.put(city.id(), "no certified 3-7-3 city exit was planned"); continue; }
            Optional<CityRoadGatewayContractV1> contract; try {
                // Only IllegalArgumentException from the deriver is recorded as a geometry
                // rejection; other exceptions propagate out of bind.
                contract = FlatCapitalRoadGatewayContractV1Deriver.derive(world, catalogPin, layout, surfaceBinding.requireCapitalSurfacePlan(), surfaceBinding.policy(), surfaceBinding.requireCapitalStateCapability(), clearance, terrain, probe, city);
            } catch (IllegalArgumentException e) { unconnected.put(city.id(), "exact gateway geometry rejected: " + e.getMessage()); continue; }
            if (contract.isPresent()) contracts.add(contract.orElseThrow()); else unconnected.put(city.id(), "transition or thirteen-column external terrain/structure proof failed");
        }
        // All five capitals must connect: one unconnected capital means no index is built,
        // published or bound.
        if (!unconnected.isEmpty()) return Result.unconnected(unconnected);
        GatewayPublicationIndexV1 index = GatewayPublicationIndexV1.fromCompleteContracts(generation, ids, contracts);
        // On reopen, an empty result from bindExistingComplete means no matching published index
        // could be bound, and it is reported as unconnected rather than thrown.
        if (publish) GatewayPublicationRuntimeReady.INSTANCE.publishCompleteAndBind(server, root, index, contracts, store, probe);
        else if (GatewayPublicationRuntimeReady.INSTANCE.bindExistingComplete(server, root, index, contracts, store, probe).isEmpty()) return Result.unconnected(Map.of("publication-index", "previously published five-city gateway index is absent"));
        return Result.published(index.canonicalRootSha256());
    }

    public record Result(Optional<String> indexRootSha256, Map<String, String> unconnectedCities) {
        public Result { indexRootSha256 = Objects.requireNonNull(indexRootSha256, "index root");
            // Map.copyOf stores an unmodifiable copy and rejects null keys or values.
            unconnectedCities = Map.copyOf(Objects.requireNonNull(unconnectedCities, "unconnected cities"));
            // Exactly one state holds: a present root with no unconnected cities, or no root with
            // at least one unconnected city.
            if (indexRootSha256.isPresent() == !unconnectedCities.isEmpty()) throw new IllegalArgumentException("Flat gateway result must be either complete or unconnected"); }
        static Result published(String rootSha256) { return new Result(Optional.of(rootSha256), Map.of()); }
        static Result unconnected(Map<String, String> cities) { return new Result(Optional.empty(), cities); }
    }
}
