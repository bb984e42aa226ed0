/*
 * Binds a fixed list of projected capital trader sites, and their mission POIs, to the Settlements
 * runtime, with at most one provider per server held in a static session map. A bind call projects
 * the sites from the layout and catalog: the legacy path uses the layout alone, the V4 path uses
 * building slices, and the V5 path also uses building placements. It then pins the current
 * worldgen context, validates the progression catalog reflectively, fingerprints everything into a
 * root string, and builds and registers the mission reset sources. On the server thread, tick
 * walks every site every 40 ticks and registers each trader capital, optionally with its safezone,
 * once the world around it is loaded and built. It then publishes regional mission plans and
 * reconciles missions, each under its own retry backoff. One trader failure marks the provider
 * failed for the session, and close removes it from the session map.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.ixnovik.cities.compat.RegistryIdentity;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Binds the capital trader sites and their mission POIs to Settlements for one server session. */
public final class CitiesNativeTraderProvider {
    /**
     * Keyed by server object identity, not equals. Reads and writes happen inside class-level
     * synchronization: the static synchronized methods and the synchronized block in close.
     */
    private static final Map<MinecraftServer, CitiesNativeTraderProvider> SESSIONS = new IdentityHashMap<>();
    /**
     * Lazily resolved constructor of the Settlements progression context. It is volatile so that a
     * constructor cached by one thread is seen by others; if two threads race, both resolve it and
     * either result is kept.
     */
    private static volatile Constructor<?> contextConstructor;
    private final MinecraftServer server;
    /**
     * Parallel to registrations: registrations.get(i) holds the mutable state for sites.get(i),
     * and both lists keep the site order from the projection.
     */
    private final List<CitiesTraderSiteProjection.Site> sites;
    /**
     * Built from each site's identity in site order, so the chain order is the projection order.
     */
    private final MacroPlanTraderChain.Chain plannedChain;
    private final BiomeProgressionCatalog.Snapshot progression;
    private final List<RegistrationState> registrations;
    private final String bindingRoot;
    /**
     * True for both the V4 and V5 binds, because both pass building slices; it selects the
     * retry-instead-of-disable behaviour in tick and the reset-source clearing in close.
     */
    private final boolean v4MissionBinding;
    private final CapitalSettlementLayout capitalLayout;
    private final CatalogSnapshot catalog;
    private final RuntimeAssetCatalog.Snapshot runtimeAssets;
    private final DtcV4AdditionalCityRegionalSource regionalSource;
    private final CityMissionTierPolicy tierPolicy;
    /**
     * Safezone overlays keyed by site occurrence id; always empty for a legacy bind.
     */
    private final Map<String, DtcV4TraderSafezone.Overlay> safezones;
    /**
     * Null when mission projection failed during a legacy bind, or after a legacy reconciliation
     * failure in tick; while it is null, regional publication and mission ticks are skipped.
     */
    private CitiesNativeMissionProvider missions;
    /**
     * Server tick before which the mission tick is not retried; 0 means try on the next tick.
     */
    private long missionNextAttempt;
    /**
     * Consecutive mission tick failures, fed to CitiesNativeMissionProvider's backoff helpers and
     * reset to 0 on success.
     */
    private int missionTransientFailures;
    /**
     * Same retry schedule as the mission fields, but kept separately for regional publication so
     * that the two back off independently.
     */
    private long regionalNextAttempt;
    private int regionalTransientFailures;
    /**
     * Set only by tickTraders on failure and never cleared; once true, tick does nothing and
     * plannedChain and progression return empty.
     */
    private boolean failed;

    private CitiesNativeTraderProvider(
            MinecraftServer server,
            List<CitiesTraderSiteProjection.Site> sites,
            BiomeProgressionCatalog.Snapshot progression,
            String bindingRoot,
            boolean v4MissionBinding,
            CapitalSettlementLayout capitalLayout,
            CatalogSnapshot catalog,
            RuntimeAssetCatalog.Snapshot runtimeAssets,
            DtcV4AdditionalCityRegionalSource regionalSource,
            CityMissionTierPolicy cityMissionTierPolicy,
            Map<String, DtcV4TraderSafezone.Overlay> v4Safezones) {
        this.server = server;
        // Map.copyOf and List.copyOf take unmodifiable snapshots and throw on null elements, so
        // caller mutation after binding has no effect here.
        safezones = Map.copyOf(v4Safezones);
        tierPolicy = Objects.requireNonNull(cityMissionTierPolicy, "city mission tier policy");
        this.sites = List.copyOf(sites);
        this.progression = progression;
        this.bindingRoot = bindingRoot;
        this.v4MissionBinding = v4MissionBinding;
        this.capitalLayout = capitalLayout;
        this.catalog = catalog;
        this.runtimeAssets = runtimeAssets;
        this.regionalSource = regionalSource;
        // The chain lists the same identities as sites, in the same order.
        this.plannedChain = new MacroPlanTraderChain.Chain(
                sites.stream().map(CitiesTraderSiteProjection.Site::identity).toList());
        // One fresh RegistrationState per site, so each index starts unregistered with nextAttempt
        // 0 and is tried on the first trader pass.
        this.registrations = sites.stream().map(site -> new RegistrationState()).toList();
    }

    /**
     * Legacy bind: null building slices and no regional source, so sites come from the layout
     * alone and mission POIs come from the bound capital surface plan.
     */
    public static synchronized CitiesNativeTraderProvider bind(
            MinecraftServer server, CapitalSettlementLayout layout, CatalogSnapshot catalog) {
        return bind(server, layout, catalog, null, null);
    }

    /** Binds the trader sites projected from the given V4 building slices. */
    public static synchronized CitiesNativeTraderProvider bindV4(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices) {
        // The slices are copied before binding, and a null map fails fast with a message naming
        // it.
        return bind(server, layout, catalog, Map.copyOf(Objects.requireNonNull(buildingSlices, "V4 building slices")), null);
    }

    /** Also binds the regional source's mission publication for additional cities. */
    public static synchronized CitiesNativeTraderProvider bindV4(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices,
            DtcV4AdditionalCityRegionalSource regionalSource) {
        return bind(
                server,
                layout,
                catalog,
                Map.copyOf(Objects.requireNonNull(buildingSlices, "V4 building slices")),
                Objects.requireNonNull(regionalSource, "regional mission source"));
    }

    /** V5 mission binding: the capital's mission POIs are projected from the given building placements. */
    public static synchronized CitiesNativeTraderProvider bindV5(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices,
            DtcV4AdditionalCityRegionalSource regionalSource,
            Map<String, List<CityBuildingPlacement>>
                    buildingPlacements) {
        // Only this entry point passes building placements, which turns on the mission-envelope
        // decision and the V5 mission projection in the main bind.
        return bind(
                server,
                layout,
                catalog,
                Map.copyOf(Objects.requireNonNull(buildingSlices, "V5 building slices")),
                Objects.requireNonNull(regionalSource, "regional mission source"),
                Map.copyOf(Objects.requireNonNull(buildingPlacements, "V5 placements")));
    }

    private static CitiesNativeTraderProvider bind(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices,
            DtcV4AdditionalCityRegionalSource regionalSource) {
        // Placements are null here, so the V5-only envelope block is skipped.
        return bind(server, layout, catalog, buildingSlices, regionalSource, null);
    }

    private static CitiesNativeTraderProvider bind(
            MinecraftServer server,
            CapitalSettlementLayout layout,
            CatalogSnapshot catalog,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices,
            DtcV4AdditionalCityRegionalSource regionalSource,
            Map<String, List<CityBuildingPlacement>>
                    buildingPlacements) {
        // Checked first, because the session map, the pin and the Settlements registrations are
        // only touched from the server thread.
        requireThread(server);
        // A non-null slice map marks both V4 and V5 binds; the legacy bind alone passes null.
        boolean v4Binding = buildingSlices != null;
        List<CitiesTraderSiteProjection.Site> projectedSites =
                v4Binding
                        ? CitiesTraderSiteProjection.projectV4(layout, catalog, buildingSlices)
                        : CitiesTraderSiteProjection.project(layout, catalog);
        // The progression snapshot, family fingerprints and runtime assets all come from this one
        // pinned overworld context, so every later step uses the same generation.
        PinnedWorldgenContext generation = PinnedWorldgenContexts.get().pinCurrent(server.overworld());
        BiomeProgressionCatalog.Snapshot progression = generation.bundle().biomeProgression();
        // The bind throws before anything is pinned or stored when either the progression catalog
        // or the runtime assets are not ready.
        if (!progression.loaded() || !generation.runtimeAssets().materializationReady()) {
            throw new IllegalStateException("Settlements gameplay catalog is not ready for the Cities trader owner");
        }
        // Runs the Settlements validator reflectively; a contract failure throws here, before the
        // fingerprint is computed.
        requireNativeProgression(progression);
        // A TreeMap keeps family names sorted, so the fingerprint input does not depend on
        // iteration order; the RUNTIME_ASSETS family is left out of the root.
        TreeMap<String, String> stableFamilies = new TreeMap<>();
        generation
                .familyFingerprints()
                .forEach(
                        (family, fingerprint) -> {
                            if (!"RUNTIME_ASSETS".equals(family.name())) {
                                stableFamilies.put(family.name(), fingerprint);
                            }
                        });
        CityMissionTierPolicy missionTierPolicy = null;
        List<CitiesMissionPoiProjection.Site> missionProjection = null;
        // V5 only: the mission POIs are projected first, because the capital's alternative bounds
        // (the mission envelope) are derived from them.
        if (buildingPlacements != null) {
            missionTierPolicy = cityTierPolicy(server, catalog);
            missionProjection = CitiesMissionPoiProjection.projectV5(
                    layout,
                    catalog,
                    generation.runtimeAssets(),
                    buildingSlices,
                    buildingPlacements,
                    missionTierPolicy);
            List<CitiesTraderSiteProjection.Site> envelopeSites =
                    CitiesTraderSiteProjection.withMissionEnvelope(
                            projectedSites, missionProjection);
            // The persisted pin decides whether the capital keeps its legacy bounds
            // or switches to the mission envelope.
            boolean keepLegacyBox =
                    CitiesTraderSiteProjection.keepsLegacyCapitalBox(
                            CitiesTraderProviderFingerprint.root(
                                    layout, projectedSites, progression.definitionHash(), stableFamilies),
                            CitiesTraderProviderFingerprint.root(
                                    layout, envelopeSites, progression.definitionHash(), stableFamilies),
                            CitiesTraderProviderPin.persistedRoot(server));
            if (!keepLegacyBox) {
                projectedSites = envelopeSites;
            }
            // One log line per capital records which bounds won and their min and max corners.
            for (CitiesTraderSiteProjection.Site site : projectedSites) {
                BlockBox bounds = site.settlement().worldBounds();
                LogUtils.getLogger()
                        .info(
                                "DTC_CITIES_CAPITAL_ENVELOPE capital={} mode={} bounds={},{},{}..{},{},{}",
                                site.occurrenceId(),
                                keepLegacyBox ? "legacy_pinned_world" : "mission_envelope",
                                bounds.minX(), bounds.minY(), bounds.minZ(),
                                bounds.maxX(), bounds.maxY(), bounds.maxZ());
            }
        }
        // The final root covers the chosen sites; on a V5 bind it equals one of the two candidate
        // roots computed above.
        String root = CitiesTraderProviderFingerprint.root(
                layout, projectedSites, progression.definitionHash(), stableFamilies);
        // The pin is bound with this root before the session lookup, so it also runs for a rebind
        // that then fails the equality check below.
        CitiesTraderProviderPin.bind(server, root);
        // With an existing provider, all the construction below is skipped and only the identity
        // check at the end runs.
        CitiesNativeTraderProvider existing = SESSIONS.get(server);
        if (existing == null) {
            // V5 reuses the policy it already computed, V4 derives one from the world's pinned
            // catalog generation, and legacy uses CityMissionTierPolicy.AUTHORED.
            CityMissionTierPolicy tierPolicy =
                    missionTierPolicy != null
                            ? missionTierPolicy
                            : v4Binding
                            ? cityTierPolicy(server, catalog)
                            : CityMissionTierPolicy.AUTHORED;
            CitiesNativeTraderProvider created =
                    new CitiesNativeTraderProvider(
                            server,
                            projectedSites,
                            progression,
                            root,
                            v4Binding,
                            layout,
                            catalog,
                            generation.runtimeAssets(),
                            regionalSource,
                            tierPolicy,
                            v4Binding ? CitiesTraderSiteProjection.safezonesV4(layout, buildingSlices) : Map.of());
            // On V4 and V5 binds a mission failure propagates, so bind fails and nothing enters
            // SESSIONS; on a legacy bind it is logged and the provider is still stored with
            // missions left null.
            try {
                // V5 reuses the projection made above, V4 projects fixed-ground POIs from the
                // slices, and legacy needs the bound capital surface plan, throwing when none is
                // bound.
                List<CitiesMissionPoiProjection.Site> sites =
                        missionProjection != null
                                ? missionProjection
                                : buildingPlacements != null
                                ? CitiesMissionPoiProjection.projectV5(
                                        layout,
                                        catalog,
                                        generation.runtimeAssets(),
                                        buildingSlices,
                                        buildingPlacements,
                                        tierPolicy)
                                : v4Binding
                                ? CitiesMissionPoiProjection.projectV4FixedGround(
                                        layout, catalog, generation.runtimeAssets(), buildingSlices, tierPolicy)
                                : CitiesMissionPoiProjection.project(
                                        layout,
                                        catalog,
                                        generation.runtimeAssets(),
                                        CitySurfaceRuntime.INSTANCE
                                                .binding(server)
                                                .orElseThrow(() -> new IllegalStateException(
                                                        "Mission projection requires the bound capital surface plan"))
                                                .requireCapitalSurfacePlan());
                // Constructed before any reset source is registered, but stored on the provider
                // only at the end, so missions is non-null only when every step succeeded.
                CitiesNativeMissionProvider providerMissions =
                        new CitiesNativeMissionProvider(
                                sites,
                                generation.runtimeAssets(),
                                v4Binding);
                // Diagnostic only: how many planned mission POIs match each trader's tier.
                for (CitiesTraderSiteProjection.Site site : projectedSites) {
                    long coveredPois = sites.stream()
                            .filter(s -> s.settlementUuid().equals(site.settlement().settlementUuid()))
                            .filter(s -> s.poi().supportsTier(site.identity().tier())
                                    && (s.poi().supportsCapability("fetch")
                                            || s.poi().supportsCapability("clear")))
                            .count();
                    LogUtils.getLogger()
                            .info(
                                    "DTC_CITIES_MISSION_TIER_COVERAGE capital={} trader_tier={} "
                                            + "planned_matching_pois={} materialization_still_required=true",
                                    site.occurrenceId(), site.identity().tier(), coveredPois);
                }
                // V4 and V5 registration rolls back through ExternalMissionResetSources.clear when
                // it fails partway; the legacy loop has no rollback, so any sources registered
                // before a failure are not cleared here.
                if (v4Binding) {
                    registerV4ResetSourcesAtomically(
                            sites,
                            site ->
                                    ExternalMissionResetSources.register(
                                            server.overworld(),
                                            site.stablePoiId(),
                                            site.poi(),
                                            site.resetSource(),
                                            CitiesMissionResetDecorator.forPlacement(
                                                    site.placementId())),
                            () -> ExternalMissionResetSources.clear(server));
                } else {
                    for (CitiesMissionPoiProjection.Site site : sites) {
                        ExternalMissionResetSources.register(
                                server.overworld(),
                                site.stablePoiId(),
                                site.poi(),
                                site.resetSource(),
                                CitiesMissionResetDecorator.forPlacement(site.placementId()));
                    }
                }
                created.missions = providerMissions;
            } catch (LinkageError | RuntimeException failure) {
                if (v4Binding) {
                    throw failure;
                }
                LogUtils.getLogger()
                        .error("DTC_CITIES_MISSION_PROVIDER_DISABLED: exact mission projection failed; trader and city generation remain enabled", failure);
            }
            // Regional publication is bound only after the capital missions succeeded or were
            // disabled, and only when a regional source was given.
            if (regionalSource != null) {
                regionalSource.bindMissionPublication(server);
            }
            // Reached only after every step above succeeded, so SESSIONS never holds a half-built
            // provider.
            SESSIONS.put(server, created);
            LogUtils.getLogger()
                    .info(
                            "DTC_CITIES_TRADER_PROVIDER_READY root_sha256={} planned_sites={} registered_sites=0 npc_owner=b7_settlements",
                            root,
                            projectedSites.size());
            return created;
        }
        // A rebind is accepted only when the root, the V4 flag and the very same regional source
        // instance (compared by reference) match. Any change in layout, sites, progression hash or
        // stable families changes the root and makes the rebind throw.
        if (existing.bindingRoot.equals(root)
                && existing.v4MissionBinding == v4Binding
                && existing.regionalSource == regionalSource) return existing;
        throw new IllegalStateException("Bound trader/mission provider changed in-session");
    }

    /**
     * Throws unless the world's bound catalog generation has the same signature as the catalog
     * passed in; the policy then comes from that generation's descriptor revision.
     */
    static CityMissionTierPolicy cityTierPolicy(MinecraftServer server, CatalogSnapshot catalog) {
        CatalogGenerationSet.GenerationReceipt receipt = DtcCities.requireBoundCatalogGeneration(server);
        if (!receipt.snapshot().signature().equals(catalog.signature())) {
            throw new IllegalStateException(
                    "Mission tier policy requires the world's pinned catalog generation");
        }
        CityMissionTierPolicy policy =
                CityMissionTierPolicy.forCatalogRevision(receipt.descriptor().revision());
        LogUtils.getLogger()
                .info(
                        "DTC_CITIES_MISSION_TIER_POLICY catalog_revision={} city_tiered={} "
                                + "from_revision={}",
                        policy.catalogRevision(),
                        policy.cityTiered(),
                        11);
        return policy;
    }

    /** Registers every source; if a registration fails after others succeeded, runs the rollback. */
    static <T> void registerV4ResetSourcesAtomically(
            List<T> sources, Consumer<T> registrar, Runnable rollback) {
        // Null arguments throw before anything is registered; a null element throws inside the
        // loop and is handled like any other registration failure.
        Objects.requireNonNull(sources, "V4 reset sources");
        Objects.requireNonNull(registrar, "V4 reset source registrar");
        Objects.requireNonNull(rollback, "V4 reset source rollback");
        int registered = 0;
        try {
            for (T source : sources) {
                registrar.accept(Objects.requireNonNull(source, "V4 reset source"));
                registered++;
            }
        } catch (LinkageError | RuntimeException partialPublication) {
            if (registered > 0) {
                try {
                    rollback.run();
                } catch (LinkageError | RuntimeException rollbackFailure) {
                    partialPublication.addSuppressed(rollbackFailure);
                }
            }
            throw partialPublication;
        }
    }

    /**
     * Empty when this server has no provider or when its provider has failed, so callers never get
     * a chain for sites that have stopped being managed.
     */
    public static synchronized Optional<MacroPlanTraderChain.Chain> plannedChain(
            MinecraftServer server) {
        CitiesNativeTraderProvider provider = SESSIONS.get(server);
        return provider == null || provider.failed
                ? Optional.empty()
                : Optional.of(provider.plannedChain);
    }

    public static synchronized Optional<BiomeProgressionCatalog.Snapshot> progression(
            MinecraftServer server) {
        CitiesNativeTraderProvider provider = SESSIONS.get(server);
        return provider == null || provider.failed
                ? Optional.empty()
                : Optional.of(provider.progression);
    }

    /** Constructs the Settlements trader progression context reflectively. */
    public static Object nativeProgressionContext(
            BiomeProgressionCatalog.Snapshot progression, MacroPlanTraderChain.Chain chain) {
        try {
            Constructor<?> constructor = contextConstructor;
            if (constructor == null) {
                Class<?> owner =
                        Class.forName(
                                "de.quavero.settlements.runtime.progression"
                                        + ".TraderProgressionService$Context",
                                false,
                                CitiesNativeTraderProvider.class.getClassLoader());
                constructor =
                        owner.getDeclaredConstructor(
                                BiomeProgressionCatalog.Snapshot.class,
                                MacroPlanTraderChain.Chain.class);
                // trySetAccessible returns false instead of throwing when access is denied, so
                // denial is turned into an explicit failure here.
                if (!constructor.trySetAccessible()) {
                    throw new IllegalStateException("Native progression context inaccessible");
                }
                contextConstructor = constructor;
            }
            return constructor.newInstance(progression, chain);
        } catch (ReflectiveOperationException failure) {
            Throwable cause =
                    failure instanceof InvocationTargetException invocation
                            ? invocation.getCause()
                            : failure;
            throw new IllegalStateException(
                    "Validated native progression context ABI is unavailable", cause);
        }
    }

    /**
     * Invokes the static validator with a null receiver; if it throws, the
     * InvocationTargetException is unwrapped so the validator's own exception is the cause of the
     * IllegalStateException.
     */
    private static void requireNativeProgression(BiomeProgressionCatalog.Snapshot progression) {
        try {
            Class<?> owner =
                    Class.forName(
                            "de.quavero.settlements.runtime.progression"
                                    + ".TraderProgressionService",
                            false,
                            CitiesNativeTraderProvider.class.getClassLoader());
            Method method =
                    owner.getDeclaredMethod(
                            "requireV10ProgressionContract", BiomeProgressionCatalog.Snapshot.class);
            if (!method.trySetAccessible()) {
                throw new IllegalStateException("Native progression validator inaccessible");
            }
            method.invoke(null, progression);
        } catch (ReflectiveOperationException failure) {
            Throwable cause =
                    failure instanceof InvocationTargetException invocation
                            ? invocation.getCause()
                            : failure;
            throw new IllegalStateException(
                    "Cities provider does not satisfy native progression contract", cause);
        }
    }

    /**
     * Runs, in order, the trader pass, regional publication and the mission tick. Regional
     * publication needs missions non-null because its callback appends to them.
     */
    public void tick() {
        requireThread(server);
        if (failed) return;
        // Runs only on ticks divisible by 40, for example at 80 and 120 but not at 81.
        if (server.getTickCount() % 40 == 0) tickTraders();
        // Read after the trader pass, and failed is checked again below, because tickTraders may
        // have just set it.
        long currentTick = server.getTickCount();
        if (!failed
                && missions != null
                && regionalSource != null
                && currentTick >= regionalNextAttempt) {
            try {
                // Publication calls bindRegionalMissions back for the next plan; success resets
                // both the failure count and the next-attempt tick.
                regionalSource.publishNextBoundMissionPlan(server, this::bindRegionalMissions);
                regionalTransientFailures = 0;
                regionalNextAttempt = 0L;
            } catch (LinkageError | RuntimeException transientFailure) {
                // Retry only the regional publication; the existing missions stay bound.
                regionalTransientFailures =
                        CitiesNativeMissionProvider.nextFailureCount(regionalTransientFailures);
                int retryDelayTicks =
                        CitiesNativeMissionProvider.retryDelayTicks(regionalTransientFailures);
                // The next attempt is scheduled relative to the current tick, using a delay that
                // grows with the failure count as computed by CitiesNativeMissionProvider.
                regionalNextAttempt = CitiesNativeMissionProvider.retryAt(currentTick, retryDelayTicks);
                LogUtils.getLogger()
                        .warn(
                                "DTC_CITIES_REGIONAL_MISSION_BINDING_RETRY retry_delay_ticks={} "
                                        + "existing_missions_retained=true chunk_loads=0",
                                retryDelayTicks,
                                transientFailure);
            }
        }
        if (!failed && missions != null && currentTick >= missionNextAttempt) {
            try {
                // Reconciles missions against the overworld through the Settlements API; success
                // clears the backoff.
                missions.tick(server.overworld(), DtcSettlementsApi.get(server));
                missionTransientFailures = 0;
                missionNextAttempt = 0L;
            } catch (LinkageError | RuntimeException transientFailure) {
                // V4 and V5 keep the mission provider, prepare it for another attempt and back
                // off; legacy drops it for the rest of the session, and only the traders continue.
                if (v4MissionBinding) {
                    missions.prepareForOuterRetry();
                    missionTransientFailures =
                            CitiesNativeMissionProvider.nextFailureCount(missionTransientFailures);
                    int retryDelayTicks =
                            CitiesNativeMissionProvider.retryDelayTicks(missionTransientFailures);
                    missionNextAttempt = CitiesNativeMissionProvider.retryAt(currentTick, retryDelayTicks);
                    LogUtils.getLogger()
                            .warn(
                                    "DTC_CITIES_MISSION_PROVIDER_RETRY_SCHEDULED consecutive_failures={} "
                                            + "retry_delay_ticks={} provider_retained=true chunk_loads=0 "
                                            + "world_writes=0",
                                    missionTransientFailures,
                                    retryDelayTicks,
                                    transientFailure);
                } else {
                    missions = null;
                    LogUtils.getLogger()
                            .error("DTC_CITIES_MISSION_PROVIDER_DISABLED: mission reconciliation failed; trader and city generation remain enabled", transientFailure);
                }
            }
        }
    }

    /**
     * Runs as the publication callback. It refuses a runtime asset catalog that differs from the
     * bound one, projects the additional city's POIs against the capital layout with the bound
     * tier policy, and appends them to missions, registering each reset source.
     */
    private void bindRegionalMissions(DtcV4AdditionalCityRegionalSource.BoundMissionPlan boundPlan) {
        requireThread(server);
        RuntimeAssetCatalog.Snapshot currentAssets =
                RuntimeCatalogContexts.get().require(server.overworld()).runtimeAssets();
        // The regional projection must use the same runtime asset catalog the provider was bound with.
        if (!runtimeAssets.equals(currentAssets)) {
            throw new IllegalStateException("Regional mission catalog changed after provider binding");
        }
        // POIs whose building cannot be verified are skipped and logged through the callback while
        // the rest of the city is still projected; any other projection error is rethrown with the
        // city id and binding identity attached.
        List<CitiesMissionPoiProjection.Site> regional;
        try {
            regional = CitiesMissionPoiProjection.projectV4AdditionalCity(
                    capitalLayout,
                    catalog,
                    runtimeAssets,
                    boundPlan.layout(),
                    boundPlan.buildingSlices(),
                    tierPolicy,
                    unverifiable -> LogUtils.getLogger()
                            .warn(
                                    "DTC_CITIES_REGIONAL_MISSION_POI_UNVERIFIABLE city={} "
                                            + "placement={} building={} masonry_cells={} required={} "
                                            + "mission_poi=skipped other_buildings=projected chunk_loads=0",
                                    boundPlan.layout().cityId(),
                                    unverifiable.placementId().orElse("?"),
                                    unverifiable.buildingId(),
                                    unverifiable.masonryCells(),
                                    16));
        } catch (RuntimeException definitionFailure) {
            throw new IllegalArgumentException(
                    "Regional mission plan could not be projected: city="
                            + boundPlan.layout().cityId()
                            + " binding_sha256="
                            + boundPlan.bindingIdentity(),
                    definitionFailure);
        }
        // Each appended site is registered as a reset source in the overworld, with a decorator
        // built from its placement id, just as the capital sites are.
        missions.appendSites(
                regional,
                site ->
                        ExternalMissionResetSources.register(
                                server.overworld(),
                                site.stablePoiId(),
                                site.poi(),
                                site.resetSource(),
                                CitiesMissionResetDecorator.forPlacement(site.placementId())));
        LogUtils.getLogger()
                .info(
                        "DTC_CITIES_REGIONAL_MISSION_PLAN_BOUND city={} biome={} mission_pois={} "
                                + "binding_sha256={} materialization_still_required=true chunk_loads=0",
                        boundPlan.layout().cityId(),
                        boundPlan.layout().biomeRole(),
                        regional.size(),
                        boundPlan.bindingIdentity());
    }

    /**
     * Visits every site in index order. A site is skipped for now when its backoff has not
     * elapsed, its chunk or entities are not loaded, its safezone cannot be confirmed, or its
     * registration did not complete.
     */
    private void tickTraders() {
        requireThread(server);
        if (failed) return;
        ServerLevel level = server.overworld();
        SettlementApi api = DtcSettlementsApi.get(server);
        try {
            for (int index = 0; index < sites.size(); ++index) {
                CitiesTraderSiteProjection.Site site = sites.get(index);
                RegistrationState state = registrations.get(index);
                int now = server.getTickCount();
                // nextAttempt starts at 0, so the first pass tries every site; it is set to now +
                // 100 before any check, so a skipped site waits at least 100 ticks. With the
                // 40-tick cadence, an attempt at tick 40 sets 140, ticks 80 and 120 skip, and tick
                // 160 tries again.
                if (now < state.nextAttempt) continue;
                state.nextAttempt = now + 100;
                WorldTraderAnchor anchor = site.identity().anchor();
                // floorDiv rounds toward negative infinity, so x = -1 maps to chunk -1, whereas
                // plain division would give 0.
                int chunkX = Math.floorDiv(anchor.position().x(), 16);
                int chunkZ = Math.floorDiv(anchor.position().z(), 16);
                // getChunkNow returns only chunks that are already loaded and never loads one, so
                // an unloaded anchor chunk just defers the site.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
                        || !level.areEntitiesLoaded(new ChunkPos(chunkX, chunkZ).toLong()))
                    continue;
                // Looked up by the pinned trader UUID; it is null while the NPC does not exist or
                // is not loaded.
                Entity entity = level.getEntity(site.identity().traderEntityUuid());
                DtcV4TraderSafezone.Overlay pending = pendingSafezone(site, state);
                // With a safezone pending, nothing is registered until the stored or built gate
                // matches the authored one.
                if (pending != null && !safezoneProvable(api, level, site, state, pending)) continue;
                // Fast path: the capital is registered and the expected villager is present. Only
                // a pending safezone still needs registering, and presence is logged once per
                // site.
                if (state.registered
                        && entity instanceof Villager
                        && TraderIdentity.isExpected(entity.getUUID(), entity.getTags())) {
                    if (pending != null && !registerSite(api, site, state, pending)) continue;
                    if (!state.observed) {
                        state.observed = true;
                        LogUtils.getLogger()
                                .info(
                                        "DTC_CITIES_TRADER_NPC_PRESENT site={} npc_uuid={} position={}",
                                        site.siteId(),
                                        entity.getUUID(),
                                        entity.blockPosition());
                    }
                    continue;
                }
                // Settlements may already hold the trader POI even while local state says
                // unregistered; that is the case handled here.
                Optional<PoiRecord> existing = api.getPoiByUuid(site.poi().poiUuid());
                if (existing.isPresent()) {
                    // The stored POI must equal the pinned record exactly; a mismatch throws,
                    // which fails the whole provider.
                    if (!existing.get().equals(site.poi()))
                        throw new IllegalStateException("Existing trader POI differs from its pin");
                    // Registers again when local state is unregistered or a safezone is still
                    // pending; registration returns the same stable identity or throws.
                    if (!state.registered || pending != null) {
                        if (!registerSite(api, site, state, pending)) continue;
                    }
                } else {
                    // A POI that this provider registered and that then vanished is treated as
                    // fatal, not re-created.
                    if (state.registered)
                        throw new IllegalStateException("Previously registered trader POI disappeared");
                    // A first registration also requires the built world to match, checked against
                    // live loaded chunks.
                    if (!ready(site, new LoadedWorld(level))) continue;
                    if (!registerSite(api, site, state, pending)) continue;
                }
                // Reached for every site that did not take the fast path, so reconciliation is
                // requested again on each attempt until the expected villager is seen.
                DtcSettlements.requestTraderReconcile(level, site.settlement().settlementUuid());
            }
        } catch (LinkageError | RuntimeException failure) {
            // The provider stays failed for the rest of this server session.
            failed = true;
            LogUtils.getLogger()
                    .error("DTC_CITIES_TRADER_PROVIDER_FAILED root_sha256={} No replacement trader or chunk loads will be attempted", bindingRoot, failure);
        }
    }

    /**
     * Plain registration without a safezone; Settlements must return exactly the pinned settlement
     * and POI UUIDs, or it throws.
     */
    private static void register(SettlementApi api, CitiesTraderSiteProjection.Site site, RegistrationState state) {
        ExternalCapitalRegistration result =
                api.registerExternalCapital(site.occurrenceId(), site.settlement(), site.poi());
        if (!result.settlementUuid().equals(site.settlement().settlementUuid())
                || !result.traderPoiUuid().equals(site.poi().poiUuid()))
            throw new IllegalStateException("Native registration returned a different stable identity");
        state.registered = true;
        LogUtils.getLogger()
                .info(
                        "DTC_CITIES_TRADER_REGISTERED site={} settlement_uuid={} npc_uuid={} outcome={}",
                        site.siteId(),
                        result.settlementUuid(),
                        site.identity().traderEntityUuid(),
                        result.outcome());
    }

    /**
     * Null when the safezone is already settled, safezones are off for the world, or this
     * occurrence has no overlay.
     */
    private DtcV4TraderSafezone.Overlay pendingSafezone(
            CitiesTraderSiteProjection.Site site, RegistrationState state) {
        return state.safezoneSettled || !DtcV4TraderSafezone.worldEnabled()
                ? null
                : safezones.get(site.occurrenceId());
    }

    /**
     * Confirms a pending safezone. A stored geometry must equal the authored one; with none
     * stored, the gate master must already be built in a loaded chunk. A missing Settlements API
     * blocks the site and logs a reason once.
     */
    private boolean safezoneProvable(
            SettlementApi api,
            ServerLevel level,
            CitiesTraderSiteProjection.Site site,
            RegistrationState state,
            DtcV4TraderSafezone.Overlay overlay) {
        try {
            TraderSafezoneGeometry geometry =
                    CitiesTraderSiteProjection.settlementsGeometry(overlay.geometry());
            Optional<TraderSafezoneGeometry> stored =
                    api.getTraderSafezone(site.settlement().settlementUuid());
            if (stored.isPresent()) {
                if (stored.get().equals(geometry)) return true;
                blockedOnce(site, state, "stored geometry differs from the authored compound");
                return false;
            }
        } catch (NoSuchMethodError | NoClassDefFoundError | UnsupportedOperationException absent) {
            blockedOnce(site, state, "Settlements has no trader safezone API: " + absent);
            return false;
        }
        // Nothing stored yet: the gate master must already read as authored in a loaded
        // chunk; an unloaded chunk means wait, never a chunk load.
        BlockPos master = overlay.geometry().gateMaster();
        // Shifting right by 4 equals floor division by 16, so negative coordinates land in the
        // right chunk; getChunkNow does not load the chunk.
        var chunk = level.getChunkSource().getChunkNow(master.getX() >> 4, master.getZ() >> 4);
        if (chunk == null) return false;
        if (gateMasterMaterialized(level.getBlockState(master), overlay)) return true;
        return false;
    }

    /**
     * Logs the blocking reason once per site; the flag is never reset, so later blocks of the same
     * site are silent.
     */
    private static void blockedOnce(
            CitiesTraderSiteProjection.Site site, RegistrationState state, String reason) {
        if (!state.safezoneBlockedLogged) {
            state.safezoneBlockedLogged = true;
            LogUtils.getLogger()
                    .error(
                            "DTC_CITIES_TRADER_SAFEZONE_BLOCKED site={} reason={} "
                                    + "The trader compound stays closed (no unprotected trader in a safezone world)",
                            site.siteId(),
                            reason);
        }
    }

    /**
     * Returns true only when the capital was registered. A missing combined API returns false and
     * blocks the site, so the trader is not registered without its safezone.
     */
    private boolean registerSite(
            SettlementApi api,
            CitiesTraderSiteProjection.Site site,
            RegistrationState state,
            DtcV4TraderSafezone.Overlay overlay) {
        if (overlay == null) {
            register(api, site, state);
            return true;
        }
        ExternalCapitalRegistration result;
        try {
            result =
                    api.registerExternalCapitalWithTraderSafezone(
                            site.occurrenceId(),
                            site.settlement(),
                            site.poi(),
                            CitiesTraderSiteProjection.settlementsGeometry(overlay.geometry()));
        } catch (NoSuchMethodError | NoClassDefFoundError | UnsupportedOperationException absent) {
            blockedOnce(site, state, "Settlements has no combined capital safezone registration: " + absent);
            return false;
        }
        if (!result.settlementUuid().equals(site.settlement().settlementUuid())
                || !result.traderPoiUuid().equals(site.poi().poiUuid()))
            throw new IllegalStateException("Native safezone registration returned a different stable identity");
        // Both flags are set together, so pendingSafezone returns null for this site from now on.
        state.registered = true;
        state.safezoneSettled = true;
        LogUtils.getLogger()
                .info(
                        "DTC_CITIES_TRADER_SAFEZONE_REGISTERED site={} settlement_uuid={} "
                                + "gate_master={} facing={} outcome={}",
                        site.siteId(),
                        result.settlementUuid(),
                        overlay.geometry().gateMaster(),
                        overlay.geometry().gateFacing(),
                        result.outcome());
        return true;
    }

    /** Whether the live gate master has the authored block and the same "part" and "facing" values. */
    static boolean gateMasterMaterialized(
            BlockState live,
            DtcV4TraderSafezone.Overlay overlay) {
        BlockPos master = overlay.geometry().gateMaster();
        BlockState authored = null;
        for (DtcV4TraderSafezone.Write write : overlay.writes()) {
            if (write.position().equals(master)) authored = write.state();
        }
        if (authored == null || live.getBlock() != authored.getBlock()) return false;
        for (String key : List.of("part", "facing")) {
            Property<?> property =
                    authored.getBlock().getStateDefinition().getProperty(key);
            if (property == null || !live.getValue(property).equals(authored.getValue(property))) return false;
        }
        return true;
    }

    /**
     * Checks four things in order and stops at the first failure: every footprint chunk is loaded,
     * there is masonry and all of it matches, a sturdy floor lies under the anchor, and every
     * block in the intended area is clear. An empty masonry list counts as not ready. For example,
     * bounds of 3 by 3 by 2 blocks means 18 clear checks.
     */
    static boolean ready(CitiesTraderSiteProjection.Site site, LoadedAccess access) {
        if (site.footprint().stream().anyMatch(chunk -> !access.loaded(chunk))) return false;
        if (site.masonry().isEmpty()
                || site.masonry().stream().anyMatch(cell -> !access.matches(cell)))
            return false;
        WorldTraderAnchor anchor = site.identity().anchor();
        if (!access.floor(new CityBlockPoint(anchor.position().x(), anchor.position().y(), anchor.position().z())))
            return false;
        var bounds = anchor.intendedArea().bounds();
        for (int x = bounds.minX(); x <= bounds.maxX(); ++x)
            for (int z = bounds.minZ(); z <= bounds.maxZ(); ++z)
                for (int y = bounds.minY(); y <= bounds.maxY(); ++y) {
                    if (!access.clear(new CityBlockPoint(x, y, z))) return false;
                }
        return true;
    }

    /**
     * Removes the session only if it still maps to this instance, so closing a stale provider
     * leaves a newer one in place; the V4 and V5 binds also clear their mission reset sources.
     */
    public synchronized void close() {
        requireThread(server);
        synchronized (CitiesNativeTraderProvider.class) {
            SESSIONS.remove(server, this);
            if (v4MissionBinding) ExternalMissionResetSources.clear(server);
        }
    }

    private static void requireThread(MinecraftServer server) {
        if (!server.isSameThread())
            throw new IllegalStateException("Trader provider requires Minecraft server thread");
    }

    /**
     * World queries that ready needs. ready works on any implementation, and LoadedWorld answers
     * from the live level.
     */
    interface LoadedAccess {
        boolean loaded(CityChunk chunk);

        boolean matches(CitiesTraderSiteProjection.Cell cell);

        boolean floor(CityBlockPoint point);

        boolean clear(CityBlockPoint point);
    }

    /**
     * Answers each query from the live server level; loaded uses getChunkNow, so it never loads a
     * chunk.
     */
    private record LoadedWorld(ServerLevel level) implements LoadedAccess {
        @Override
        public boolean loaded(CityChunk chunk) {
            return level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null;
        }

        @Override
        public boolean matches(CitiesTraderSiteProjection.Cell cell) {
            // Compares the block by registry identity, then each expected property by its
            // serialized name. Every outcome, match or not, passes through
            // B7Korrekturen.oderVerwittert with the level and cell, which decides the final
            // answer.
            var state = this.level.getBlockState(pos(cell.position()));
            if (!RegistryIdentity.sameBlock(state.getBlock(), cell.block())) return B7Korrekturen.oderVerwittert(false, this.level, cell);
            for (var property : cell.properties().entrySet()) {
                // A property the live block does not define counts as a mismatch instead of
                // throwing.
                var found = state.getBlock().getStateDefinition().getProperty(property.getKey());
                if (found == null || !propertyValue(state, found).equals(property.getValue()))
                    return B7Korrekturen.oderVerwittert(false, this.level, cell);
            }
            return B7Korrekturen.oderVerwittert(true, this.level, cell);
        }

        @Override
        public boolean floor(CityBlockPoint point) {
            // The support block under the point must be inside the world height, hold no fluid and
            // have a sturdy upward face.
            BlockPos support = pos(point).below();
            return level.isInWorldBounds(support)
                    && level.getFluidState(support).isEmpty()
                    && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP);
        }

        @Override
        public boolean clear(CityBlockPoint point) {
            // The block must be inside the world height, hold no fluid and have an empty collision
            // shape.
            BlockPos pos = pos(point);
            return level.isInWorldBounds(pos)
                    && level.getFluidState(pos).isEmpty()
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        }

        /**
         * The type parameter lets the value read from the state be passed back to the same
         * property's getName, giving its serialized form, for example "north" for a facing.
         */
        private static <T extends Comparable<T>> String propertyValue(
                BlockState state,
                Property<T> property) {
            return property.getName(state.getValue(property));
        }

        private static BlockPos pos(CityBlockPoint point) {
            return new BlockPos(point.x(), point.y(), point.z());
        }
    }

    /**
     * Mutable per-site state, touched only on the server thread. nextAttempt is compared with the
     * int tick count, and the two logged flags make their messages appear once per site.
     */
    static final class RegistrationState {
        boolean registered;
        boolean observed;
        boolean safezoneSettled;
        boolean safezoneBlockedLogged;
        int nextAttempt;
    }
}
