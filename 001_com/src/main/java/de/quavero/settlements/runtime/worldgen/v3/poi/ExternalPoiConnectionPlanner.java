/*
 * Plans deterministic road connections from the V3 city road networks to confirmed external
 * structure starts, and records either a routed Connection or an UnconnectedPoi with a reason for
 * each start. planConfirmedStarts ranks the starts by the priority of their matched profile, then
 * passes each one through provider, exclusion, city-distance, per-city and entrance gates before
 * asking route for a path from the nearest RouteNetwork anchor to the entrance. route audits up to
 * six seeded Bezier curves first, then falls back to an A* search on an 8-block grid aligned to
 * the entrance. Every accepted path passes auditRoute, and a path that crosses a river is rebuilt
 * around a planned cardinal bridge and audited again. One node budget is shared by all starts in a
 * call, and each accepted route is added back to the RouteNetwork so later starts can branch off
 * it, which makes the ranking order affect the results.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.ixvenia.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Deterministic planner for road connections between the V3 city road networks
 * and confirmed external structure starts.
 *
 * <p>The routing grid is aligned so the structure entrance is an exact node. Every
 * candidate route is audited before acceptance; a failed route never promises a
 * connection or bridge.</p>
 */
public final class ExternalPoiConnectionPlanner {
    /**
     * Upper limit on the gap between a structure's bounds and a city's built bounds; selectCity
     * uses the smaller of this and the profile maximum, so a profile cannot reach past 1000
     * blocks.
     */
    public static final int MAXIMUM_CONNECTION_DISTANCE_BLOCKS = 1_000;
    /**
     * Connections accepted per city, counted in perCity by zone progression index; any further
     * start that selects a full city is reported as ROUTING_BUDGET before any routing work is
     * spent.
     */
    public static final int MAXIMUM_CONNECTIONS_PER_CITY = 32;
    /**
     * Budget shared by every start in one planning call, counting audit samples and expanded grid
     * nodes together; it also caps the grid area, so a routing grid never holds more cells than
     * this.
     */
    public static final int MAXIMUM_ROUTING_NODES = 16_384;
    /**
     * Spacing of grid nodes in blocks; axis edges are 8 blocks and diagonal edges round to 11
     * blocks in the A* cost.
     */
    private static final int ROUTING_STEP_BLOCKS = 8;
    /**
     * Padding added on every side of the source-target box before the grid is snapped to the
     * entrance and possibly shrunk to fit the budget.
     */
    private static final int ROUTING_MARGIN_BLOCKS = 96;
    /**
     * Spacing of terrain samples in route audits and grid-edge checks; it is also the unit of
     * river-run counting and the base of the minimum reused length (twice this value).
     */
    private static final int DIRECT_SAMPLE_STEP_BLOCKS = 4;
    /**
     * XORed into each start's route seed together with the chunk coordinates and the id hash.
     */
    private static final long ROUTE_SALT = 0x4558545f504f495fL;

    /**
     * Immutable description of one structure start; the compact constructor canonicalizes the id
     * and tags, so inputs that differ only in case or surrounding whitespace give the same
     * targetKey and match the same profiles.
     */
    public record ConfirmedStructureStart(String structureId, Set<String> structureTags,
                                          int startChunkX, int startChunkZ,
                                          ExternalPoiConnectionPlan.Point origin,
                                          ExternalPoiConnectionPlan.Bounds rotatedBounds,
                                          int rotationQuarterTurns,
                                          MacroZone zone, boolean preplannable,
                                          boolean confirmedGeneratedStart, boolean underground,
                                          boolean aquatic, boolean secret, boolean floating,
                                          Optional<ExternalPoiConnectionPlan.Point> confirmedEntrance) {
        public ConfirmedStructureStart {
            // resourceId trims and lowercases, then rejects anything not shaped namespace:path, so
            // a null or malformed id throws IllegalArgumentException while the record is built.
            structureId = resourceId(structureId);
            // Null tags become an empty set; each tag is canonicalized like the id, and the
            // collected set is unmodifiable.
            structureTags = structureTags == null ? Set.of() : structureTags.stream()
                    .map(ExternalPoiConnectionPlanner::resourceId)
                    .collect(java.util.stream.Collectors.toUnmodifiableSet());
            origin = Objects.requireNonNull(origin, "structure origin");
            rotatedBounds = Objects.requireNonNull(rotatedBounds, "rotated structure bounds");
            // Rotation is reduced to 0..3, e.g. -1 becomes 3 and 5 becomes 1, so profile entrance
            // offsets are rotated by a valid quarter-turn count.
            rotationQuarterTurns = Math.floorMod(rotationQuarterTurns, 4);
            zone = Objects.requireNonNull(zone, "structure macro zone");
            // A null entrance is stored as Optional.empty(), so later code can call isPresent or
            // orElse without a null check.
            confirmedEntrance = confirmedEntrance == null ? Optional.empty() : confirmedEntrance;
        }

        /**
         * Identity of a start: it detects duplicates, excludes the start from its own footprint
         * protection and names its external anchors and bridge, e.g. "ns:tower@3,-5".
         */
        public String targetKey() {
            return structureId + "@" + startChunkX + "," + startChunkZ;
        }
    }

    /**
     * Column-level terrain queries; every route audit, grid expansion and bridge check in this
     * planner reads terrain only through these four methods.
     */
    public interface TerrainView {
        int surfaceY(int x, int z);
        LandWaterTopology.WaterClass waterClass(int x, int z);
        int waterDepthBlocks(int x, int z);
        boolean stable(int x, int z);

        /**
         * Uniform dry land at height y with every column stable, so no column is ever rejected for
         * water, instability or grade.
         */
        static TerrainView flatLand(int y) {
            return new TerrainView() {
                public int surfaceY(int x, int z) { return y; }
                public LandWaterTopology.WaterClass waterClass(int x, int z) { return LandWaterTopology.WaterClass.LAND; }
                public int waterDepthBlocks(int x, int z) { return 0; }
                public boolean stable(int x, int z) { return true; }
            };
        }

        /** Reads the V3 target terrain from the blueprint sampler; every column counts as stable. */
        static TerrainView of(WorldBlueprintTerrainSampler sampler) {
            Objects.requireNonNull(sampler, "V3 terrain sampler");
            return new TerrainView() {
                @Override public int surfaceY(int x, int z) {
                    // Each query samples the packed value again, so surface height and water class
                    // come from separate samples of the same column.
                    long packed = sampler.samplePacked(x, z);
                    return WorldBlueprintTerrainSampler.targetFirstAirY(packed);
                }

                @Override public LandWaterTopology.WaterClass waterClass(int x, int z) {
                    long packed = sampler.samplePacked(x, z);
                    return WorldBlueprintTerrainSampler.waterClass(packed);
                }

                @Override public int waterDepthBlocks(int x, int z) {
                    return sampler.waterDepthBlocks(x, z);
                }

                @Override public boolean stable(int x, int z) { return true; }
            };
        }

        /** Reads generator-native terrain without a blueprint mask. */
        static TerrainView ofNative(TerrainOracle oracle) {
            // A null mask sends every query to the generator oracle.
            return ofNative(oracle, null);
        }

        /**
         * With a local mask, columns the mask weights take the blueprint target height and
         * dry-required columns count as stable; water class and water depth always come from the
         * native hydrology sample.
         */
        static TerrainView ofNative(TerrainOracle terrain, WorldBlueprintTerrainSampler localMask) {
            Objects.requireNonNull(terrain, "generator-native external POI terrain");
            return new TerrainView() {
                @Override public int surfaceY(int x, int z) {
                    if (localMask != null) {
                        long packed = localMask.samplePacked(x, z);
                        // The mask overrides the native height only where its weight is non-zero;
                        // elsewhere the oracle surface is used.
                        if (WorldBlueprintTerrainSampler.weightQ16(packed) != 0) {
                            return WorldBlueprintTerrainSampler.targetFirstAirY(packed);
                        }
                    }
                    return terrain.surfaceHydrologySample(x, z).surfaceY();
                }

                @Override public LandWaterTopology.WaterClass waterClass(int x, int z) {
                    TerrainOracle.SurfaceHydrologySample hydrology = terrain.surfaceHydrologySample(x, z);
                    // Any surface water, surface lava or ocean biome maps to OCEAN, which every
                    // audit rejects as large water, so this view never reports a RIVER column and
                    // never leads to a bridge.
                    return !hydrology.surfaceWater() && !hydrology.surfaceLava() && !hydrology.oceanBiome()
                            ? LandWaterTopology.WaterClass.LAND
                            : LandWaterTopology.WaterClass.OCEAN;
                }

                @Override public int waterDepthBlocks(int x, int z) {
                    TerrainOracle.SurfaceHydrologySample hydrology = terrain.surfaceHydrologySample(x, z);
                    // Wet columns report 33, one above the 32-block river depth limit checked
                    // elsewhere; dry columns report 0.
                    return !hydrology.surfaceWater() && !hydrology.surfaceLava() && !hydrology.oceanBiome() ? 0 : 33;
                }

                @Override public boolean stable(int x, int z) {
                    if (localMask != null) {
                        long packed = localMask.samplePacked(x, z);
                        // A dry-required mask column counts as stable without consulting the
                        // oracle.
                        if (WorldBlueprintTerrainSampler.dryRequired(packed)) return true;
                    }
                    TerrainOracle.ColumnSample column = terrain.interiorSample(x, z);
                    // Otherwise a column is stable only with stable ground within five blocks, two
                    // clear blocks and no lava.
                    return column.stableGroundWithinFive() && column.twoBlocksClear() && !column.lava();
                }
            };
        }
    }

    /**
     * Everything one planning call reads; the compact constructor checks the seed against the
     * blueprint and copies both lists with List.copyOf, so later changes to the caller's lists do
     * not reach the plan.
     */
    public record PlanningInput(long worldSeed, WorldBlueprintV3 blueprint,
                                List<ConfirmedStructureStart> confirmedStarts,
                                List<ExternalPoiConnectionProfile> profiles,
                                TerrainView terrain, String registrySettingsHash,
                                DtcStructureConnectorProviderRegistry connectorProviderRegistry) {
        /**
         * Constructor without an explicit registry; C3 planning then freezes and uses the global
         * registry.
         */
        public PlanningInput(long worldSeed, WorldBlueprintV3 blueprint,
                             List<ConfirmedStructureStart> confirmedStarts,
                             List<ExternalPoiConnectionProfile> profiles,
                             TerrainView terrain, String registrySettingsHash) {
            this(worldSeed, blueprint, confirmedStarts, profiles, terrain, registrySettingsHash, null);
        }

        public PlanningInput {
            blueprint = Objects.requireNonNull(blueprint, "V3 blueprint");
            // A seed that differs from the blueprint's throws, so routes are never planned for one
            // seed on another seed's blueprint.
            if (blueprint.worldSeed() != worldSeed) {
                throw new IllegalArgumentException("external POI input seed differs from blueprint");
            }
            confirmedStarts = confirmedStarts == null ? List.of() : List.copyOf(confirmedStarts);
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
            terrain = Objects.requireNonNull(terrain, "external POI terrain view");
            // Must be 64 hex characters after trimming and lowercasing; it is carried unchanged
            // into both the empty and the full plan.
            registrySettingsHash = normalizedHash(registrySettingsHash);
            // An explicit registry must already be frozen; only the global fallback is frozen on
            // demand.
            if (connectorProviderRegistry != null && !connectorProviderRegistry.isFrozen()) {
                throw new IllegalArgumentException("explicit connector provider registry must already be frozen");
            }
        }

        /**
         * Called only in C3 mode; freezes the global registry when none was given and throws if
         * the chosen registry is still not frozen.
         */
        private DtcStructureConnectorProviderRegistry resolvedConnectorProviderRegistry() {
            DtcStructureConnectorProviderRegistry registry = connectorProviderRegistry == null
                    ? DtcStructureConnectorProviderRegistry.global().freeze()
                    : connectorProviderRegistry;
            if (!registry.isFrozen()) throw new IllegalStateException("connector provider registry is not frozen");
            return registry;
        }
    }

    private ExternalPoiConnectionPlanner() {}

    /**
     * Untyped entry point: only an empty start list is accepted, and it yields the
     * empty plan. Confirmed starts require a {@link PlanningInput}.
     */
    public static ExternalPoiConnectionPlan planConfirmedStarts(long ignoredSeed,
                                                                List<?> ignoredStarts,
                                                                List<ExternalPoiConnectionProfile> ignoredProfiles) {
        // Null is treated like an empty list; a list with any element throws, whatever the element
        // type.
        if (ignoredStarts != null && !ignoredStarts.isEmpty()) {
            throw new IllegalArgumentException("typed PlanningInput is required for confirmed external structure starts");
        }
        return emptyPlan();
    }

    /**
     * Empty plan with a fixed settings hash, for callers that have no PlanningInput.
     */
    public static ExternalPoiConnectionPlan emptyPlan() {
        return ExternalPoiConnectionPlan.empty(
                "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f");
    }

    /**
     * Passes each ranked start through a fixed gate order, and the first failing gate sets the
     * reason: duplicate key, preplan flags, C3 provider claim, exclusion, city selection, per-city
     * cap, entrance, access anchor, global budget and routing. A start that passes every gate
     * becomes a Connection and extends the route network for the starts after it.
     */
    public static ExternalPoiConnectionPlan planConfirmedStarts(PlanningInput input) {
        Objects.requireNonNull(input, "external POI planning input");
        // No starts returns an empty plan that still carries the input hash, before any registry
        // lookup or profile sorting.
        if (input.confirmedStarts().isEmpty()) {
            return ExternalPoiConnectionPlan.empty(input.registrySettingsHash());
        }
        // Highest priority first, ties by selector text; matchingProfile takes the first match, so
        // it returns the highest-priority profile that applies, e.g. profiles with priority 5 and
        // 9 matching the same start yield the 9.
        final List<ExternalPoiConnectionProfile> profiles = input.profiles().stream()
                .sorted(java.util.Comparator.comparingInt(ExternalPoiConnectionProfile::priority).reversed()
                        .thenComparing(ExternalPoiConnectionProfile::selector))
                .toList();
        // C3 mode enables the frozen provider registry, the footprint protection index and the
        // provider-claim gate, and turns off the confirmed-entrance and perimeter fallbacks in
        // resolveEntrance.
        final boolean c3 = CityWorldV3Versions.usesC3GenerationContracts(
                input.blueprint().versions().generatorVersion());
        final DtcStructureConnectorProviderRegistry connectorProviderRegistry = c3
                ? input.resolvedConnectorProviderRegistry() : null;
        // Only starts flagged both preplannable and confirmed-generated feed the protection index;
        // outside C3 this list is empty.
        final List<ConfirmedStructureStart> preplanCapableStarts = c3 ? input.confirmedStarts().stream()
                .filter(ConfirmedStructureStart::preplannable)
                .filter(ConfirmedStructureStart::confirmedGeneratedStart)
                .toList() : List.of();
        // Outside C3 the index is empty, which makes blockReason check the raw bounds of every
        // other start instead.
        final ForeignStructureProtectionIndex protectedFootprints = c3
                ? ForeignStructureProtectionIndex.create(
                preplanCapableStarts, profiles, Objects.requireNonNull(connectorProviderRegistry))
                : ForeignStructureProtectionIndex.empty();
        // Starts without a profile get Integer.MIN_VALUE and sort after every profiled start; ties
        // go by id, then chunk X, then chunk Z, so the processing order does not depend on the
        // input order.
        final List<RankedStart> ranking = new ArrayList<>(input.confirmedStarts().size());
        for (ConfirmedStructureStart start : input.confirmedStarts()) {
            final ExternalPoiConnectionProfile profile = matchingProfile(start, profiles).orElse(null);
            final int priority = profile == null ? Integer.MIN_VALUE : profile.priority();
            ranking.add(new RankedStart(start, profile, priority));
        }
        ranking.sort(java.util.Comparator.comparingInt(RankedStart::priority).reversed()
                .thenComparing(start -> start.start().structureId())
                .thenComparingInt(start -> start.start().startChunkX())
                .thenComparingInt(start -> start.start().startChunkZ()));

        // Starts with road-centre anchors and city official entrances; accepted routes are added
        // to it inside the loop.
        final RouteNetwork network = RouteNetwork.fromBlueprint(input.blueprint());
        final ArrayList<ExternalPoiConnectionPlan.Connection> connections = new ArrayList<>();
        final ArrayList<ExternalPoiConnectionPlan.UnconnectedPoi> unconnected = new ArrayList<>();
        final Set<String> targetKeys = new HashSet<>();
        // One counter per macro zone, indexed by the selected city's zone progression index.
        final int[] perCity = new int[MacroZone.values().length];
        int preplannable = 0;
        int structuresWithoutPreplanProvider = 0;
        int examined = 0;
        int reused = 0;
        // Counts both duplicate target keys and connections anchored on an earlier external route.
        int duplicateOrMutualAccess = 0;
        // Used only by the protected-area exclusion check; routing reads input.terrain() instead.
        final WorldBlueprintTerrainSampler sampler =
                new WorldBlueprintTerrainSampler(input.blueprint(), 63);
        for (RankedStart ranked : ranking) {
            final ConfirmedStructureStart start = ranked.start();
            // A repeated target key is counted and skipped without an unconnected entry, so the
            // first-ranked copy alone decides the outcome.
            if (!targetKeys.add(start.targetKey())) { duplicateOrMutualAccess++; continue; }
            // Starts lacking either flag are reported TECHNICALLY_UNPLANNABLE and counted as
            // having no preplan provider; they do not count toward preplannable.
            if (!start.preplannable() || !start.confirmedGeneratedStart()) {
                structuresWithoutPreplanProvider++;
                unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.TECHNICALLY_UNPLANNABLE));
                continue;
            }
            preplannable++;
            // In C3 a start also needs a preplan-capable connector definition in the frozen
            // registry whose matcher accepts its id; otherwise it is recorded as NO_PROFILE with a
            // detail.
            if (c3 && !hasPreplanProviderClaim(Objects.requireNonNull(connectorProviderRegistry), start.structureId())) {
                unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.NO_PROFILE,
                        "no_frozen_preplan_provider"));
                continue;
            }
            final ExternalPoiConnectionProfile profile = ranked.profile();
            // The order in which exclusions are checked is underground, aquatic, no-connection and
            // protected; the first hit supplies the unconnected reason.
            final Exclusion exclusion = exclusion(start, profile, sampler);
            if (exclusion != Exclusion.NONE) {
                unconnected.add(unconnected(start, exclusion.reason)); continue;
            }
            // A start with no profile uses a 3-wide dirt footpath to the perimeter, 100 to 1000
            // blocks away, grade up to 250 permille, no bridge, limited to the start's own zone.
            final ConnectionPolicy policy = profile == null ? ConnectionPolicy.unknownSurfaceFallback(start)
                    : ConnectionPolicy.from(profile);

            // Null when no city of the start's zone lies within the policy's distance range; that
            // case is recorded as UNSAFE_TERRAIN.
            final CitySelection selection = selectCity(input.blueprint(), start, policy);
            if (selection == null) { unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.UNSAFE_TERRAIN)); continue; }
            final int cityIndex = selection.city().zone().progressionIndex();
            // The cap is checked before the entrance and routing, so a full city spends no budget
            // on further starts.
            if (perCity[cityIndex] >= MAXIMUM_CONNECTIONS_PER_CITY) {
                unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET)); continue;
            }
            // C3 passes false, so there only a profile entrance offset can produce an entrance.
            final ExternalPoiConnectionPlan.Point entrance = resolveEntrance(
                    start, profile, selection.city(), !c3);
            // An entrance inside the structure's own bounds would end the road on its foundation,
            // so it is rejected like a missing one.
            if (entrance == null || start.rotatedBounds().contains(entrance)) {
                unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.INVALID_ENTRANCE)); continue;
            }
            // Nearest anchor of the selected city by squared distance; it may be a road-centre
            // point, the official entrance or a point on an earlier external route.
            final RouteAnchor access = network.nearestCompatible(entrance, selection.city(), policy.connectionType());
            if (access == null) {
                unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET)); continue;
            }
            // XOR of world seed, salt, each chunk coordinate times a 64-bit odd constant (wrapping
            // on overflow) and the id's hash; the same start in the same world always gets the
            // same route seed.
            final long routeSeed = input.worldSeed()
                    ^ ROUTE_SALT
                    ^ (start.startChunkX() * 0x9e3779b97f4a7c15L)
                    ^ (start.startChunkZ() * 0xd1b54a32d192ed03L)
                    ^ start.structureId().hashCode();
            // Budget left for this start; once the shared total is spent, every later start that
            // reaches this gate is reported with global_routing_budget.
            final int remainingRouteBudget = MAXIMUM_ROUTING_NODES - examined;
            if (remainingRouteBudget <= 0) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET,
                        "global_routing_budget"));
                continue;
            }
            final RouteResult routed = route(routeSeed, access.point(), entrance, start,
                    input.confirmedStarts(), input.blueprint(), input.terrain(), policy,
                    protectedFootprints, remainingRouteBudget);
            // Failed routes consume budget too, because examinedNodes is added before the success
            // check; addExact throws instead of wrapping.
            examined = Math.addExact(examined, routed.examinedNodes());
            if (!routed.success()) {
                unconnected.add(unconnected(start, ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET,
                        routed.failureDetail()));
                continue;
            }
            // City anchors count at least 8 reused blocks; an external anchor reports the length
            // of the route segment that ends at it.
            final int reusedBlocks = access.externalRoute() ? access.reusedBlocks()
                    : Math.max(DIRECT_SAMPLE_STEP_BLOCKS * 2, access.reusedBlocks());
            if (reusedBlocks > 0) reused++;
            // Attaching to an earlier external route also counts toward duplicateOrMutualAccess,
            // as the field comment states.
            if (access.externalRoute()) duplicateOrMutualAccess++;
            final String fingerprint = routeFingerprint(start, policy, routed.points());
            final ExternalPoiConnectionPlan.Connection connection = new ExternalPoiConnectionPlan.Connection(
                    start.structureId(), start.startChunkX(), start.startChunkZ(), start.rotatedBounds(),
                    start.rotationQuarterTurns(), entrance, policy.category(), policy.connectionType(),
                    access.nodeId(), routed.points(), fingerprint, policy.roadWidthBlocks(),
                    policy.surfaceMaterial(), routed.usesBridge(), routed.bridge(), reusedBlocks);
            connections.add(connection);
            // From here on, lower-ranked starts for this city can attach to points of this route.
            network.addExternalRoute(selection.city().id(), connection);
            perCity[cityIndex]++;
        }
        // The last three diagnostic counters are written as zero by this planner.
        final ExternalPoiConnectionPlan.Diagnostics diagnostics = new ExternalPoiConnectionPlan.Diagnostics(
                preplannable, connections.size(), unconnected.size(), structuresWithoutPreplanProvider,
                examined, MAXIMUM_ROUTING_NODES, reused, duplicateOrMutualAccess, 0, 0, 0);
        // Plan format numbers 1 and 1 with a fixed identifier; the normalized input hash is
        // carried through.
        return new ExternalPoiConnectionPlan(
                1, 1,
                "b7_settlements:city_world/external_poi_connections_v1", input.registrySettingsHash(),
                connections, unconnected, diagnostics);
    }

    // ----- policy, access selection, and exclusions -------------------------

    private static Optional<ExternalPoiConnectionProfile> matchingProfile(
            ConfirmedStructureStart start, List<ExternalPoiConnectionProfile> profiles) {
        // Tag profiles match when the start's canonical tags contain the selector; id profiles
        // need the selector to equal the id exactly; the first match in the sorted list wins.
        for (ExternalPoiConnectionProfile profile : profiles) {
            if (profile.structureTag() ? start.structureTags().contains(profile.selector())
                    : start.structureId().equals(profile.selector())) return Optional.of(profile);
        }
        return Optional.empty();
    }

    private static boolean hasPreplanProviderClaim(
            DtcStructureConnectorProviderRegistry registry, String structureId) {
        // Scans every connector definition of every provider and is true as soon as one is
        // preplan-capable and matches the id; an empty registry gives false.
        return registry.providerDefinitions().stream()
                .flatMap(provider -> provider.connectorDefinitions().stream())
                .anyMatch(definition -> definition.placementPhase().preplanCapable()
                        && definition.matchesStructureId(structureId));
    }

    /**
     * Start flags and profile flags are ORed, so either side can exclude a start; the
     * protected-area test runs only when no flag already excluded it.
     */
    private static Exclusion exclusion(ConfirmedStructureStart start, ExternalPoiConnectionProfile profile,
                                       WorldBlueprintTerrainSampler terrain) {
        if (start.underground() || (profile != null && profile.underground())) return Exclusion.UNDERGROUND;
        if (start.aquatic() || (profile != null && profile.aquatic())) return Exclusion.AQUATIC;
        // Since && binds tighter than ||, a secret or floating start is excluded whether or not it
        // has a profile, while the profile conditions need a profile.
        if (start.secret() || start.floating() || profile != null && (profile.secret()
                || profile.category() == ExternalPoiConnectionProfile.Category.NO_CONNECTION
                || profile.connectionType() == ExternalPoiConnectionProfile.ConnectionType.NONE)) {
            return Exclusion.NO_CONNECTION;
        }
        // Converts the rotated bounds into blueprint bounds for the sampler's
        // blocksForeignStructure test; a hit yields PROTECTED_AREA.
        final WorldBlueprintV3.Bounds protectedBounds = new WorldBlueprintV3.Bounds(
                start.rotatedBounds().minX(), start.rotatedBounds().minZ(),
                start.rotatedBounds().maxX(), start.rotatedBounds().maxZ());
        if (terrain.blocksForeignStructure(protectedBounds)) return Exclusion.PROTECTED;
        return Exclusion.NONE;
    }

    /**
     * Routing limits for one start, taken from its profile or from the fallback; city selection,
     * audits, grid search and bridge planning read these fields directly.
     */
    private record ConnectionPolicy(ExternalPoiConnectionProfile.Category category,
                                    ExternalPoiConnectionProfile.ConnectionType connectionType,
                                    int minimumDistanceBlocks, int maximumDistanceBlocks,
                                    int roadWidthBlocks, String surfaceMaterial,
                                    int maximumGradePermille, boolean bridgeAllowed,
                                    int safetyDistanceBlocks, List<MacroZone> allowedZones) {
        static ConnectionPolicy from(ExternalPoiConnectionProfile profile) {
            return new ConnectionPolicy(profile.category(), profile.connectionType(),
                    profile.minimumDistanceBlocks(), profile.maximumDistanceBlocks(),
                    profile.roadWidthBlocks(), profile.surfaceMaterial(), profile.maximumGradePermille(),
                    profile.bridgeAllowed(), profile.safetyDistanceBlocks(), profile.allowedZones());
        }

        static ConnectionPolicy unknownSurfaceFallback(ConfirmedStructureStart start) {
            return new ConnectionPolicy(ExternalPoiConnectionProfile.Category.WILDERNESS_POI,
                    ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER,
                    100, 1_000, 3, "minecraft:dirt", 250, false, 4, List.of(start.zone()));
        }
    }

    /**
     * Maps each exclusion to the reason recorded for the start; NONE carries null and the caller
     * never records it.
     */
    private enum Exclusion {
        NONE(null), UNDERGROUND(ExternalPoiConnectionPlan.UnconnectedReason.UNDERGROUND),
        AQUATIC(ExternalPoiConnectionPlan.UnconnectedReason.AQUATIC),
        NO_CONNECTION(ExternalPoiConnectionPlan.UnconnectedReason.NO_PROFILE),
        PROTECTED(ExternalPoiConnectionPlan.UnconnectedReason.PROTECTED_AREA);

        final ExternalPoiConnectionPlan.UnconnectedReason reason;
        Exclusion(ExternalPoiConnectionPlan.UnconnectedReason reason) { this.reason = reason; }
    }

    /**
     * Pairs a start with its matched profile, null when none, and the priority used for sorting.
     */
    private record RankedStart(
            ConfirmedStructureStart start,
            ExternalPoiConnectionProfile profile,
            int priority) {}

    /**
     * Chosen city together with its gap distance, which orders later candidates.
     */
    private record CitySelection(WorldBlueprintV3.CitySpec city, int distanceBlocks) {}

    /**
     * Returns the nearest allowed city in range or null; the distance is the gap between the
     * structure's rotated bounds and the city's built bounds.
     */
    private static CitySelection selectCity(WorldBlueprintV3 blueprint,
                                            ConfirmedStructureStart start, ConnectionPolicy policy) {
        CitySelection best = null;
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            // An empty allowedZones list lets every zone through this filter, but the next line
            // still requires the start's own zone.
            if (!policy.allowedZones.isEmpty() && !policy.allowedZones.contains(city.zone())) continue;
            if (start.zone() != city.zone()) continue;
            // Gap between the two rectangles; overlapping or touching bounds give 0, which fails
            // any positive minimum distance.
            final int distance = distanceBetween(start.rotatedBounds(), city.builtBounds());
            final int effectiveMaximum = Math.min(MAXIMUM_CONNECTION_DISTANCE_BLOCKS, policy.maximumDistanceBlocks());
            // Example: a gap of 80 with a minimum of 100 is skipped, as is a gap of 1200 even when
            // the profile allows more.
            if (distance < policy.minimumDistanceBlocks || distance > effectiveMaximum) continue;
            // Nearest city wins; on equal distance the lower progression index replaces the
            // current choice, otherwise the earlier city stays.
            if (best == null || distance < best.distanceBlocks
                    || distance == best.distanceBlocks
                    && city.zone().progressionIndex() < best.city.zone().progressionIndex()) {
                best = new CitySelection(city, distance);
            }
        }
        return best;
    }

    /**
     * Returns the road's end point outside the structure, or null when no entrance can be derived;
     * resolution order is confirmed entrance (non-C3), then profile offset, then perimeter
     * fallback (non-C3).
     */
    private static ExternalPoiConnectionPlan.Point resolveEntrance(ConfirmedStructureStart start,
                                                                   ExternalPoiConnectionProfile profile,
                                                                   WorldBlueprintV3.CitySpec city,
                                                                   boolean allowBoundsFallback) {
        // Outside C3 a confirmed entrance wins and is moved just outside the bounds if it lies
        // inside them.
        if (allowBoundsFallback && start.confirmedEntrance().isPresent()) {
            return ensureOutside(start.confirmedEntrance().orElseThrow(), start.rotatedBounds(), city.center());
        }
        if (profile != null && profile.entrance().isPresent()) {
            // The offset is relative to the origin and rotated with the structure; the point
            // starts one step past the offset in the rotated outward direction.
            final ExternalPoiConnectionProfile.EntranceOffset offset = profile.entrance().orElseThrow()
                    .rotate(start.rotationQuarterTurns());
            // pushOutside keeps stepping outward; its null result, when still inside after 64
            // steps, reaches the caller as an invalid entrance.
            final ExternalPoiConnectionPlan.Point beyond = pushOutside(new ExternalPoiConnectionPlan.Point(
                    start.origin().x() + offset.x() + offset.outward().stepX(),
                    start.origin().z() + offset.z() + offset.outward().stepZ()),
                    start.rotatedBounds(), offset.outward().stepX(), offset.outward().stepZ());
            return beyond;
        }
        // In C3 this returns null, which the caller records as INVALID_ENTRANCE.
        return allowBoundsFallback ? closestSafePerimeter(start.rotatedBounds(), city.center()) : null;
    }

    /**
     * Moves an inside point one block past the nearest edge, keeping the other coordinate; ties
     * prefer minX, maxX, minZ, maxZ in that order. Example: bounds 0..20 on both axes and point
     * (3,10) give distances 3,17,10,10, so the result is (-1,10).
     */
    private static ExternalPoiConnectionPlan.Point ensureOutside(ExternalPoiConnectionPlan.Point point,
                                                                 ExternalPoiConnectionPlan.Bounds bounds,
                                                                 WorldBlueprintV3.Point cityCenter) {
        if (!bounds.contains(point)) return point;
        final int dx0 = Math.abs(point.x() - bounds.minX());
        final int dx1 = Math.abs(bounds.maxX() - point.x());
        final int dz0 = Math.abs(point.z() - bounds.minZ());
        final int dz1 = Math.abs(bounds.maxZ() - point.z());
        final int min = Math.min(Math.min(dx0, dx1), Math.min(dz0, dz1));
        if (min == dx0) return new ExternalPoiConnectionPlan.Point(bounds.minX() - 1, point.z());
        if (min == dx1) return new ExternalPoiConnectionPlan.Point(bounds.maxX() + 1, point.z());
        if (min == dz0) return new ExternalPoiConnectionPlan.Point(point.x(), bounds.minZ() - 1);
        if (min == dz1) return new ExternalPoiConnectionPlan.Point(point.x(), bounds.maxZ() + 1);
        return closestSafePerimeter(bounds, cityCenter);
    }

    /**
     * Steps by (stepX, stepZ) at most 64 times while inside; returns null if the point is still
     * inside afterwards, which also happens for a zero step when the start lies inside.
     */
    private static ExternalPoiConnectionPlan.Point pushOutside(ExternalPoiConnectionPlan.Point start,
                                                               ExternalPoiConnectionPlan.Bounds bounds,
                                                               int stepX, int stepZ) {
        int x = start.x();
        int z = start.z();
        for (int i = 0; i < 64 && bounds.contains(new ExternalPoiConnectionPlan.Point(x, z)); i++) {
            x += stepX;
            z += stepZ;
        }
        final ExternalPoiConnectionPlan.Point outside = new ExternalPoiConnectionPlan.Point(x, z);
        return bounds.contains(outside) ? null : outside;
    }

    /**
     * Clamps the city centre onto the bounds for the kept coordinate, then places the point one
     * block past the side whose coordinate is closest to the centre on its own axis. Example:
     * bounds 0..20 on both axes and centre (-5,30) give distances 5,25,30,10, so the minX side
     * wins and the result is (-1,20).
     */
    private static ExternalPoiConnectionPlan.Point closestSafePerimeter(
            ExternalPoiConnectionPlan.Bounds bounds, WorldBlueprintV3.Point cityCenter) {
        final int x = clamp(cityCenter.x(), bounds.minX(), bounds.maxX());
        final int z = clamp(cityCenter.z(), bounds.minZ(), bounds.maxZ());
        final int dx0 = Math.abs(cityCenter.x() - bounds.minX());
        final int dx1 = Math.abs(cityCenter.x() - bounds.maxX());
        final int dz0 = Math.abs(cityCenter.z() - bounds.minZ());
        final int dz1 = Math.abs(cityCenter.z() - bounds.maxZ());
        final int min = Math.min(Math.min(dx0, dx1), Math.min(dz0, dz1));
        if (min == dx0) return new ExternalPoiConnectionPlan.Point(bounds.minX() - 1, z);
        if (min == dx1) return new ExternalPoiConnectionPlan.Point(bounds.maxX() + 1, z);
        if (min == dz0) return new ExternalPoiConnectionPlan.Point(x, bounds.minZ() - 1);
        return new ExternalPoiConnectionPlan.Point(x, bounds.maxZ() + 1);
    }

    // ----- routing -----------------------------------------------------------

    private record RouteResult(boolean success,
                               List<ExternalPoiConnectionPlan.Point> points,
                               boolean usesBridge,
                               Optional<CityHydrologyPlan.Bridge> bridge,
                               int examinedNodes,
                               String failureDetail) {
        /**
         * Copies the points and throws when usesBridge disagrees with the presence of a bridge, so
         * a result cannot promise a bridge it does not carry.
         */
        RouteResult {
            points = points == null ? List.of() : List.copyOf(points);
            bridge = bridge == null ? Optional.empty() : bridge;
            if (usesBridge != bridge.isPresent()) {
                throw new IllegalArgumentException("bridge result is not atomic");
            }
            failureDetail = failureDetail == null ? "" : failureDetail;
        }
        /**
         * Failure with no points and no bridge; examinedNodes still reports the budget spent.
         */
        static RouteResult failed(int examinedNodes, String detail) {
            return new RouteResult(false, List.of(), false, Optional.empty(), examinedNodes, detail);
        }

        /**
         * Adds counts from earlier phases in long arithmetic; a total above maximum becomes a
         * budget failure reporting exactly maximum, e.g. offset 16000 plus 500 with maximum 16384
         * fails with 16384.
         */
        RouteResult withExaminedOffset(int offset, int maximum) {
            final long total = (long) offset + examinedNodes;
            if (total > maximum) return RouteResult.failed(maximum, "global_routing_budget");
            return new RouteResult(success, points, usesBridge, bridge, (int) total, failureDetail);
        }
    }

    /**
     * samples counts every sample checked, including the failing one, so a failed audit still
     * charges the budget.
     */
    private record RouteAudit(boolean valid, boolean usesBridge, int samples,
                              String failureDetail) {}

    /**
     * Tries seeded curves first and the grid search second; the returned examinedNodes never
     * exceeds maximumNodes, and a success always carries a route that passed auditRoute.
     */
    private static RouteResult route(long seed, ExternalPoiConnectionPlan.Point source,
                                     ExternalPoiConnectionPlan.Point target,
                                     ConfirmedStructureStart start,
                                     List<ConfirmedStructureStart> allStarts,
                                     WorldBlueprintV3 blueprint, TerrainView terrain,
                                     ConnectionPolicy policy,
                                     ForeignStructureProtectionIndex protectedFootprints,
                                     int maximumNodes) {
        int examined = 0;
        // Six bend candidates in a fixed order; the first one that audits valid and also finalizes
        // successfully is returned.
        for (int bend : deterministicBends(seed, source, target)) {
            final List<ExternalPoiConnectionPlan.Point> candidate = curvedCandidate(source, target, bend, seed);
            final RouteAudit audit = auditRoute(candidate, start, allStarts, blueprint, terrain,
                    policy, protectedFootprints);
            examined += audit.samples();
            // The budget is checked after each audit; going over ends routing, with examined
            // reported as the cap.
            if (examined > maximumNodes) {
                return RouteResult.failed(maximumNodes, "global_routing_budget");
            }
            // A valid audit can still fail in finalizeRoute when a river crossing cannot be
            // bridged; the loop then tries the next bend.
            if (audit.valid()) {
                final RouteResult result = finalizeRoute(seed, candidate, audit, examined,
                        start, allStarts, blueprint, terrain, policy, protectedFootprints);
                if (result.examinedNodes() > maximumNodes) {
                    return RouteResult.failed(maximumNodes, "global_routing_budget");
                }
                examined = result.examinedNodes();
                if (result.success()) {
                    return result;
                }
            }
        }
        // Whatever the curves left is the grid's budget; nothing left means a budget failure
        // without a grid search.
        final int remainingBudget = maximumNodes - examined;
        if (remainingBudget <= 0) {
            return RouteResult.failed(maximumNodes, "global_routing_budget");
        }
        final RouteResult grid = routeGrid(seed, source, target, start, allStarts, blueprint, terrain,
                policy, protectedFootprints, remainingBudget);
        // Grid counts start from zero, so they are shifted by the curve samples already spent and
        // capped again.
        return grid.withExaminedOffset(examined, maximumNodes);
    }

    /**
     * maxBend is distance/8 kept within 5..48; the bends are maxBend, half of it and maxBend plus
     * 12 (capped at 64), each tried with the seeded sign and then mirrored. Example: distance 200
     * gives maxBend 25 and bends s*25, -s*25, s*12, -s*12, s*37, -s*37.
     */
    private static int[] deterministicBends(long seed, ExternalPoiConnectionPlan.Point source,
                                            ExternalPoiConnectionPlan.Point target) {
        final int distance = Math.max(1, (int) Math.round(Math.hypot(
                (double) target.x() - source.x(), (double) target.z() - source.z())));
        final int maxBend = Math.max(5, Math.min(48, distance / 8));
        final int sign = (CityWorldV3Math.mix64(seed) & 1L) == 0L ? 1 : -1;
        return new int[] { sign * maxBend, -sign * maxBend, sign * (maxBend / 2),
                -sign * (maxBend / 2), sign * Math.min(64, maxBend + 12),
                -sign * Math.min(64, maxBend + 12) };
    }

    /**
     * Cubic Bezier from source to target with two seeded control points, sampled into integer
     * points whose first point is source and last point is target.
     */
    private static List<ExternalPoiConnectionPlan.Point> curvedCandidate(
            ExternalPoiConnectionPlan.Point source, ExternalPoiConnectionPlan.Point target,
            int signedBend, long seed) {
        final double dx = (double) target.x() - source.x();
        final double dz = (double) target.z() - source.z();
        final double length = Math.max(1.0, Math.hypot(dx, dz));
        // Unit perpendicular of the chord; the length floor of 1 keeps a zero-length chord from
        // dividing by zero.
        final double perpendicularX = -dz / length;
        final double perpendicularZ = dx / length;
        // Seeded scale of 0.82 plus 0.36 times the unit value, applied to the second control
        // point's offset.
        final double variation = 0.82 + CityWorldV3Math.unit(seed ^ 0x43555256455f5633L) * 0.36;
        // The first control sits 31% along the chord pushed a full bend sideways; the second sits
        // at 69% pushed the opposite way by 0.35 of the bend times the seeded scale, giving a
        // gentle S-shape.
        final double c1x = source.x() + dx * 0.31 + perpendicularX * signedBend;
        final double c1z = source.z() + dz * 0.31 + perpendicularZ * signedBend;
        final double c2x = source.x() + dx * 0.69 - perpendicularX * signedBend * 0.35 * variation;
        final double c2z = source.z() + dz * 0.69 - perpendicularZ * signedBend * 0.35 * variation;
        // One sample per 20 blocks of chord, kept within 4..48; e.g. a 200-block chord gives 10
        // samples and at most 11 points.
        final int samples = clamp((int) Math.ceil(length
                / (DIRECT_SAMPLE_STEP_BLOCKS * 5.0)), 4, 48);
        final ArrayList<ExternalPoiConnectionPlan.Point> out = new ArrayList<>(samples + 1);
        for (int i = 0; i <= samples; i++) {
            final double t = (double) i / samples;
            final double mt = 1.0 - t;
            final int x = (int) Math.round(mt * mt * mt * source.x() + 3 * mt * mt * t * c1x
                    + 3 * mt * t * t * c2x + t * t * t * target.x());
            final int z = (int) Math.round(mt * mt * mt * source.z() + 3 * mt * mt * t * c1z
                    + 3 * mt * t * t * c2z + t * t * t * target.z());
            final ExternalPoiConnectionPlan.Point point = new ExternalPoiConnectionPlan.Point(x, z);
            // Rounding can give the same point twice in a row; such repeats are dropped.
            if (out.isEmpty() || !out.getLast().equals(point)) out.add(point);
        }
        // Exact endpoints guarantee that the route starts on the anchor and ends on the entrance
        // even after rounding.
        if (!out.getFirst().equals(source)) out.addFirst(source);
        if (!out.getLast().equals(target)) out.add(target);
        return List.copyOf(out);
    }

    /**
     * Accepts a route without river samples as it is; a route with river samples must be rebuilt
     * around a bridge and pass a second audit and the channel check, or it fails with a
     * bridge-specific detail.
     */
    private static RouteResult finalizeRoute(long seed, List<ExternalPoiConnectionPlan.Point> candidate,
                                              RouteAudit audit, int examined, ConfirmedStructureStart start,
                                              List<ConfirmedStructureStart> allStarts,
                                              WorldBlueprintV3 blueprint, TerrainView terrain,
                                              ConnectionPolicy policy,
                                              ForeignStructureProtectionIndex protectedFootprints) {
        if (!audit.usesBridge()) {
            return new RouteResult(true, candidate, false, Optional.empty(), examined, "");
        }
        final Optional<BridgeRoute> planned = planCardinalBridge(seed, candidate, start, allStarts,
                blueprint, terrain, policy, protectedFootprints);
        if (planned.isEmpty()) {
            return RouteResult.failed(examined, "river_bridge_geometry");
        }
        final BridgeRoute bridged = planned.orElseThrow();
        final RouteAudit bridgedAudit = auditRoute(bridged.points(), start, allStarts, blueprint,
                terrain, policy, protectedFootprints);
        // The rebuilt route must still cross a river, so the bridge is really used, and every
        // river column on it, sampled block by block, must lie in the bridge channel.
        if (!bridgedAudit.valid() || !bridgedAudit.usesBridge()
                || !allRiverSamplesInsideBridge(bridged.points(), bridged.bridge(), terrain)) {
            // Failed bridge validation still charges the second audit's samples.
            return RouteResult.failed(examined + bridgedAudit.samples(), "river_bridge_validation");
        }
        return new RouteResult(true, bridged.points(), true, Optional.of(bridged.bridge()),
                examined + bridgedAudit.samples(), "");
    }

    /**
     * Rebuilt route and the bridge it depends on; the constructor copies the points and rejects a
     * null bridge.
     */
    private record BridgeRoute(List<ExternalPoiConnectionPlan.Point> points,
                               CityHydrologyPlan.Bridge bridge) {
        BridgeRoute { points = List.copyOf(points); Objects.requireNonNull(bridge, "external bridge"); }
    }

    /**
     * Walks each segment in roughly 4-block samples, checking stability, blocking with half the
     * road width as clearance (at least 1), large water, river limits and grade in that order; the
     * first failure ends the audit with its reason. The first point only supplies the base height.
     */
    private static RouteAudit auditRoute(List<ExternalPoiConnectionPlan.Point> points,
                                         ConfirmedStructureStart start,
                                         List<ConfirmedStructureStart> allStarts,
                                         WorldBlueprintV3 blueprint, TerrainView terrain,
                                         ConnectionPolicy policy,
                                         ForeignStructureProtectionIndex protectedFootprints) {
        int samples = 0;
        int riverRun = 0;
        int maximumRiverRun = 0;
        int previousY = terrain.surfaceY(points.getFirst().x(), points.getFirst().z());
        for (int segment = 1; segment < points.size(); segment++) {
            final ExternalPoiConnectionPlan.Point a = points.get(segment - 1);
            final ExternalPoiConnectionPlan.Point b = points.get(segment);
            final int dx = b.x() - a.x();
            final int dz = b.z() - a.z();
            // steps is ceil(length/4); e.g. a 10-block segment gives 3 samples at one third, two
            // thirds and its end point.
            final int length = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));
            final int steps = Math.max(1, (length + DIRECT_SAMPLE_STEP_BLOCKS - 1)
                    / DIRECT_SAMPLE_STEP_BLOCKS);
            for (int step = 1; step <= steps; step++) {
                final int x = a.x() + (int) Math.round(dx * (step / (double) steps));
                final int z = a.z() + (int) Math.round(dz * (step / (double) steps));
                samples++;
                if (!terrain.stable(x, z)) return new RouteAudit(false, false, samples, "unstable");
                final String blockReason = blockReason(x, z, start, allStarts, blueprint,
                        protectedFootprints, Math.max(1, policy.roadWidthBlocks() / 2));
                if (!blockReason.isEmpty()) return new RouteAudit(false, false, samples, blockReason);
                final LandWaterTopology.WaterClass water = terrain.waterClass(x, z);
                if (water == LandWaterTopology.WaterClass.OCEAN
                        || water == LandWaterTopology.WaterClass.COAST
                        || water == LandWaterTopology.WaterClass.SCENIC_WATER) {
                    return new RouteAudit(false, false, samples, "large_water");
                }
                if (water == LandWaterTopology.WaterClass.RIVER) {
                    // A river column needs a bridge-allowing policy and depth at most 32 blocks.
                    if (!policy.bridgeAllowed || terrain.waterDepthBlocks(x, z) > 32) {
                        return new RouteAudit(false, false, samples, "river_bridge_contract");
                    }
                    // Each consecutive river sample adds 4 blocks; more than 32, i.e. nine samples
                    // in a row, fails, and any non-river sample resets the run.
                    riverRun += DIRECT_SAMPLE_STEP_BLOCKS;
                    maximumRiverRun = Math.max(maximumRiverRun, riverRun);
                    if (maximumRiverRun > 32) return new RouteAudit(false, false, samples, "river_too_wide");
                } else riverRun = 0;
                final int y = terrain.surfaceY(x, z);
                // Grade is rise times 1000 over a fixed 4-block run: rising 1 block gives 250
                // permille, so the fallback limit of 250 allows 1 block per sample and rejects 2.
                final int runLength = Math.max(1, DIRECT_SAMPLE_STEP_BLOCKS);
                if (Math.abs(y - previousY) * 1_000 / runLength > policy.maximumGradePermille) {
                    return new RouteAudit(false, false, samples, "grade");
                }
                previousY = y;
            }
        }
        // usesBridge is true when any river sample was seen anywhere on the route.
        return new RouteAudit(true, maximumRiverRun > 0, samples, "");
    }

    private static boolean blockedByCityOrForeign(int x, int z, ConfirmedStructureStart start,
                                                  List<ConfirmedStructureStart> allStarts,
                                                  WorldBlueprintV3 blueprint,
                                                  ForeignStructureProtectionIndex protectedFootprints) {
        return !blockReason(x, z, start, allStarts, blueprint, protectedFootprints).isEmpty();
    }

    /**
     * Zero-margin variant; bridge deck columns are checked with it.
     */
    private static String blockReason(int x, int z, ConfirmedStructureStart start,
                                      List<ConfirmedStructureStart> allStarts,
                                      WorldBlueprintV3 blueprint,
                                      ForeignStructureProtectionIndex protectedFootprints) {
        return blockReason(x, z, start, allStarts, blueprint, protectedFootprints, 0);
    }

    /**
     * Returns the first reason that blocks the column, or the empty string when it is free; city
     * plots are widened by margin, and START_FOREST cities add a guard around the start spawn.
     */
    private static String blockReason(int x, int z, ConfirmedStructureStart start,
                                      List<ConfirmedStructureStart> allStarts,
                                      WorldBlueprintV3 blueprint,
                                      ForeignStructureProtectionIndex protectedFootprints,
                                      int margin) {
        final ExternalPoiConnectionPlan.Point target = start.confirmedEntrance().orElse(null);
        for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    final WorldBlueprintV3.Bounds b = plot.bounds();
                    if (x >= b.minX() - margin && x <= b.maxX() + margin
                            && z >= b.minZ() - margin && z <= b.maxZ() + margin) {
                        return "city_plot";
                    }
                }
            }
            // The spawn guard is a fixed 5x5 square around the start spawn and ignores margin.
            if (city.zone() == MacroZone.START_FOREST) {
                final WorldBlueprintV3.Point spawn = blueprint.startSpawn().point();
                if (Math.abs(x - spawn.x()) <= 2 && Math.abs(z - spawn.z()) <= 2) {
                    return "spawn";
                }
            }
        }
        // A non-empty index replaces both raw checks below, including the target-foundation test;
        // passing the start's own key keeps its own footprint from blocking it.
        if (!protectedFootprints.isEmpty()) {
            if (protectedFootprints.blocksFootprint(x, z, margin, Optional.of(start.targetKey()))) {
                return "foreign_structure_protection";
            }
            return "";
        }
        // Every other start's bounds, widened by margin plus 2 blocks, block the column.
        for (ConfirmedStructureStart other : allStarts) {
            if (other == start) continue;
            if (expandedContains(other.rotatedBounds(), x, z, margin + 2)) return "foreign_structure";
        }
        // The start's own bounds block every column except exactly the confirmed entrance; without
        // a confirmed entrance the own bounds do not block here.
        if (target != null && start.rotatedBounds().contains(new ExternalPoiConnectionPlan.Point(x, z))
                && (x != target.x() || z != target.z())) {
            return "target_foundation";
        }
        return "";
    }

    /**
     * A* fallback on a grid of 8-block nodes aligned to the target: builds and shrinks the
     * corridor, searches with a seeded tie-break, then audits the smoothed path and, failing that,
     * the raw grid path.
     */
    private static RouteResult routeGrid(long seed, ExternalPoiConnectionPlan.Point source,
                                         ExternalPoiConnectionPlan.Point target,
                                         ConfirmedStructureStart start,
                                         List<ConfirmedStructureStart> allStarts,
                                         WorldBlueprintV3 blueprint, TerrainView terrain,
                                         ConnectionPolicy policy,
                                         ForeignStructureProtectionIndex protectedFootprints,
                                         int maximumNodes) {
        // Bounding box of both endpoints padded by 96 blocks on every side.
        final int initialMinX = Math.min(source.x(), target.x()) - ROUTING_MARGIN_BLOCKS;
        final int initialMinZ = Math.min(source.z(), target.z()) - ROUTING_MARGIN_BLOCKS;
        final int initialMaxX = Math.max(source.x(), target.x()) + ROUTING_MARGIN_BLOCKS;
        final int initialMaxZ = Math.max(source.z(), target.z()) + ROUTING_MARGIN_BLOCKS;

        // Keep the structure entrance on an exact grid node, also after shrinking the
        // corridor to fit the node budget.
        int minX = target.x() - Math.ceilDiv(target.x() - initialMinX, ROUTING_STEP_BLOCKS) * ROUTING_STEP_BLOCKS;
        // Each side moves outward to a multiple of 8 from the target: target x 103 and initial
        // minimum -76 differ by 179, which rounds up to 184, so minX becomes -81 and the target
        // lies 23 nodes from it.
        int minZ = target.z() - Math.ceilDiv(target.z() - initialMinZ, ROUTING_STEP_BLOCKS) * ROUTING_STEP_BLOCKS;
        int maxX = target.x() + Math.ceilDiv(initialMaxX - target.x(), ROUTING_STEP_BLOCKS) * ROUTING_STEP_BLOCKS;
        int maxZ = target.z() + Math.ceilDiv(initialMaxZ - target.z(), ROUTING_STEP_BLOCKS) * ROUTING_STEP_BLOCKS;
        int width = Math.floorDiv(maxX - minX, ROUTING_STEP_BLOCKS) + 1;
        int height = Math.floorDiv(maxZ - minZ, ROUTING_STEP_BLOCKS) + 1;
        // The grid never exceeds the global cap; a budget under 9 cannot hold the smallest 3x3
        // grid.
        final int initialBudget = Math.min(MAXIMUM_ROUTING_NODES, maximumNodes);
        if (initialBudget < 9) {
            return RouteResult.failed(0, "global_routing_budget");
        }
        // Each pass moves every side in by one step, keeping the target aligned and removing 2
        // nodes per axis; a corridor under 3 nodes wide fails with grid_bounds, and endpoints cut
        // out of range are clamped onto the border below.
        while ((long) width * height > initialBudget) {
            minX += ROUTING_STEP_BLOCKS;
            minZ += ROUTING_STEP_BLOCKS;
            maxX -= ROUTING_STEP_BLOCKS;
            maxZ -= ROUTING_STEP_BLOCKS;
            width = Math.floorDiv(maxX - minX, ROUTING_STEP_BLOCKS) + 1;
            height = Math.floorDiv(maxZ - minZ, ROUTING_STEP_BLOCKS) + 1;
            if (width < 3 || height < 3) {
                return RouteResult.failed(0, "grid_bounds");
            }
        }
        // cost holds the best known path cost per node, parent its predecessor index (-1 for none)
        // and closed marks expanded nodes.
        final int cells = width * height;
        final int[] cost = new int[cells];
        final int[] parent = new int[cells];
        final byte[] closed = new byte[cells];
        Arrays.fill(cost, Integer.MAX_VALUE);
        Arrays.fill(parent, -1);
        // Endpoints snap to the nearest node; e.g. an offset of 12 blocks is 1.5 steps and rounds
        // to node 2.
        final int sourceX = clamp(Math.round((source.x() - minX) / (float) ROUTING_STEP_BLOCKS), 0, width - 1);
        final int sourceZ = clamp(Math.round((source.z() - minZ) / (float) ROUTING_STEP_BLOCKS), 0, height - 1);
        final int targetX = clamp(Math.round((target.x() - minX) / (float) ROUTING_STEP_BLOCKS), 0, width - 1);
        final int targetZ = clamp(Math.round((target.z() - minZ) / (float) ROUTING_STEP_BLOCKS), 0, height - 1);
        // The source may move up to 3 rings to a safe node; the target node is used as snapped.
        final int source0 = nearestSafeGridEndpoint(source, sourceX, sourceZ, minX, minZ, width, height,
                start, allStarts, blueprint, terrain, policy, protectedFootprints);
        if (source0 < 0) {
            return RouteResult.failed(0, "no_safe_grid_source");
        }
        final int actualSourceX = source0 % width;
        final int actualSourceZ = source0 / width;
        final int target0 = targetX + targetZ * width;
        cost[source0] = 0;
        // The heap reads the live cost array, so each cost must be lowered before pushOrDecrease
        // is called.
        final PrimitiveOpenSet open = new PrimitiveOpenSet(
                cells, cost, width, targetX, targetZ, seed);
        open.pushOrDecrease(source0);
        int examined = 0;
        // Four axis moves first, then four diagonals; direction < 4 later marks axis edges.
        final int[] directionX = { 1, 0, -1, 0, 1, -1, -1, 1 };
        final int[] directionZ = { 0, 1, 0, -1, 1, 1, -1, -1 };
        // Stops when the goal is expanded, the open set empties or examined reaches the budget.
        while (!open.isEmpty() && examined < maximumNodes) {
            final int current = open.pop();
            if (closed[current] != 0) continue;
            closed[current] = 1;
            examined++;
            if (current == target0) break;
            final int cx = current % width;
            final int cz = current / width;
            final int currentWorldX = minX + cx * ROUTING_STEP_BLOCKS;
            final int currentWorldZ = minZ + cz * ROUTING_STEP_BLOCKS;
            final int currentY = terrain.surfaceY(currentWorldX, currentWorldZ);
            for (int direction = 0; direction < directionX.length; direction++) {
                final int nx = cx + directionX[direction];
                final int nz = cz + directionZ[direction];
                if (nx < 0 || nz < 0 || nx >= width || nz >= height) continue;
                final int neighbor = nx + nz * width;
                if (closed[neighbor] != 0) continue;
                final int worldX = minX + nx * ROUTING_STEP_BLOCKS;
                final int worldZ = minZ + nz * ROUTING_STEP_BLOCKS;
                final int nodeClearance = Math.max(1, policy.roadWidthBlocks() / 2);
                // A neighbour must be stable and free with half-width clearance, and every sample
                // along the edge must also pass gridStepAllowed.
                if (!terrain.stable(worldX, worldZ)
                        || !blockReason(worldX, worldZ, start, allStarts, blueprint,
                        protectedFootprints, nodeClearance).isEmpty()) {
                    continue;
                }
                if (!gridStepAllowed(currentWorldX, currentWorldZ, worldX, worldZ, start,
                        allStarts, blueprint, terrain, policy, protectedFootprints, nodeClearance)) {
                    continue;
                }
                final LandWaterTopology.WaterClass water = terrain.waterClass(worldX, worldZ);
                // Same water rules as auditRoute: large water is never entered, and river nodes
                // need bridges allowed and depth at most 32.
                if (water == LandWaterTopology.WaterClass.OCEAN
                        || water == LandWaterTopology.WaterClass.COAST
                        || water == LandWaterTopology.WaterClass.SCENIC_WATER
                        || water == LandWaterTopology.WaterClass.RIVER
                        && (!policy.bridgeAllowed || terrain.waterDepthBlocks(worldX, worldZ) > 32)) {
                    continue;
                }
                final int nextY = terrain.surfaceY(worldX, worldZ);
                // Axis edges are 8 blocks and diagonals 11.
                final int edgeDistance = direction < 4 ? ROUTING_STEP_BLOCKS
                        : (int) Math.round(ROUTING_STEP_BLOCKS * Math.sqrt(2.0));
                // Example: a 2-block rise over an axis edge is 250 permille.
                final int grade = Math.abs(nextY - currentY) * 1_000 / edgeDistance;
                if (grade > policy.maximumGradePermille) continue;
                final int riverPenalty = water == LandWaterTopology.WaterClass.RIVER ? 2_400 : 0;
                // Edge cost is 10 per block plus twice the grade plus 2400 for a river node; a
                // flat axis step costs 80, a flat diagonal 110, and an axis step rising 1 block 80
                // + 250 = 330.
                final int next = cost[current] + edgeDistance * 10 + grade * 2 + riverPenalty;
                if (next < cost[neighbor]) {
                    cost[neighbor] = next;
                    parent[neighbor] = current;
                    open.pushOrDecrease(neighbor);
                }
            }
        }
        // A goal without a parent was never reached unless it is the source node; the detail names
        // both node positions and their block reasons.
        if (parent[target0] < 0 && target0 != source0) {
            final int actualSourceWorldX = minX + actualSourceX * ROUTING_STEP_BLOCKS;
            final int actualSourceWorldZ = minZ + actualSourceZ * ROUTING_STEP_BLOCKS;
            final int targetWorldX = minX + targetX * ROUTING_STEP_BLOCKS;
            final int targetWorldZ = minZ + targetZ * ROUTING_STEP_BLOCKS;
            final int nodeClearance = Math.max(1, policy.roadWidthBlocks() / 2);
            final String sourceReason = blockReason(actualSourceWorldX, actualSourceWorldZ, start,
                    allStarts, blueprint, protectedFootprints, nodeClearance);
            final String targetReason = blockReason(targetWorldX, targetWorldZ, start, allStarts,
                    blueprint, protectedFootprints, nodeClearance);
            return RouteResult.failed(examined, "no_grid_route:source_"
                    + actualSourceWorldX + "_" + actualSourceWorldZ + ":" + sourceReason
                    + ":goal_" + targetWorldX + "_" + targetWorldZ + ":" + targetReason);
        }
        // Walks parents from goal to source with the exact target first and the exact source last,
        // then reverses; the exact source point takes the place of the snapped source node, which
        // is not added.
        final ArrayList<ExternalPoiConnectionPlan.Point> reverse = new ArrayList<>();
        reverse.add(target);
        for (int node = target0; node != source0 && node >= 0; node = parent[node]) {
            final int nx = node % width;
            final int nz = node / width;
            reverse.add(new ExternalPoiConnectionPlan.Point(
                    minX + nx * ROUTING_STEP_BLOCKS, minZ + nz * ROUTING_STEP_BLOCKS));
        }
        reverse.add(source);
        java.util.Collections.reverse(reverse);
        // When the goal node was not clamped it shares coordinates with the entrance, so this
        // removes the repeated end point.
        final List<ExternalPoiConnectionPlan.Point> gridRoute =
                withoutAdjacentDuplicates(reverse);
        // The smoothed version is tried first and the raw grid path only if that fails.
        final List<ExternalPoiConnectionPlan.Point> candidate =
                smoothGridRoute(gridRoute, seed);
        final RouteAudit smoothAudit = auditRoute(candidate, start, allStarts, blueprint, terrain,
                policy, protectedFootprints);
        examined += smoothAudit.samples();
        if (examined > maximumNodes) return RouteResult.failed(maximumNodes, "global_routing_budget");
        if (smoothAudit.valid()) {
            final RouteResult smooth = finalizeRoute(seed, candidate, smoothAudit, examined, start,
                    allStarts, blueprint, terrain, policy, protectedFootprints);
            if (smooth.examinedNodes() > maximumNodes) {
                return RouteResult.failed(maximumNodes, "global_routing_budget");
            }
            examined = smooth.examinedNodes();
            if (smooth.success()) return smooth;
        }
        // Raw grid path as the last option; its audit reason becomes the route's failure detail.
        final RouteAudit rawAudit = auditRoute(gridRoute, start, allStarts, blueprint,
                terrain, policy, protectedFootprints);
        examined += rawAudit.samples();
        if (examined > maximumNodes) return RouteResult.failed(maximumNodes, "global_routing_budget");
        if (!rawAudit.valid()) {
            return RouteResult.failed(examined, rawAudit.failureDetail());
        }
        return finalizeRoute(seed, gridRoute, rawAudit, examined, start,
                allStarts, blueprint, terrain, policy, protectedFootprints);
    }

    /**
     * Searches Chebyshev rings 0 to 3 around the snapped node, row by row within a ring, and
     * returns the first node that is stable, free with half-width clearance and reachable from the
     * exact requested point; -1 when none of the up to 49 nodes qualifies.
     */
    private static int nearestSafeGridEndpoint(
            ExternalPoiConnectionPlan.Point requested, int baseX, int baseZ, int minX, int minZ,
            int width, int height, ConfirmedStructureStart start,
            List<ConfirmedStructureStart> allStarts, WorldBlueprintV3 blueprint,
            TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex protectedFootprints) {
        final int clearance = Math.max(1, policy.roadWidthBlocks() / 2);
        for (int radius = 0; radius <= 3; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Only cells on the ring's border are checked, so inner rings are not tested
                    // twice.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    final int x = baseX + dx;
                    final int z = baseZ + dz;
                    if (x < 0 || z < 0 || x >= width || z >= height) continue;
                    final int worldX = minX + x * ROUTING_STEP_BLOCKS;
                    final int worldZ = minZ + z * ROUTING_STEP_BLOCKS;
                    if (terrain.stable(worldX, worldZ)
                            && blockReason(worldX, worldZ, start, allStarts, blueprint,
                            protectedFootprints, clearance).isEmpty()
                            && gridStepAllowed(requested.x(), requested.z(), worldX, worldZ,
                            start, allStarts, blueprint, terrain, policy, protectedFootprints, clearance)) {
                        return x + z * width;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks one straight edge with the same rules as auditRoute, but the grade uses the actual
     * sample spacing; e.g. an (8,8) diagonal has length ceil(11.31) = 12, 3 samples and a 4-block
     * run.
     */
    private static boolean gridStepAllowed(int fromX, int fromZ, int toX, int toZ,
                                           ConfirmedStructureStart start,
                                           List<ConfirmedStructureStart> allStarts,
                                           WorldBlueprintV3 blueprint, TerrainView terrain,
                                           ConnectionPolicy policy,
                                           ForeignStructureProtectionIndex protectedFootprints,
                                           int clearance) {
        final int dx = toX - fromX;
        final int dz = toZ - fromZ;
        final int length = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));
        final int steps = Math.max(1, (length + DIRECT_SAMPLE_STEP_BLOCKS - 1)
                / DIRECT_SAMPLE_STEP_BLOCKS);
        int previousY = terrain.surfaceY(fromX, fromZ);
        for (int step = 1; step <= steps; step++) {
            final int x = fromX + (int) Math.round(dx * (step / (double) steps));
            final int z = fromZ + (int) Math.round(dz * (step / (double) steps));
            if (!terrain.stable(x, z)
                    || !blockReason(x, z, start, allStarts, blueprint, protectedFootprints,
                    clearance).isEmpty()) {
                return false;
            }
            final LandWaterTopology.WaterClass water = terrain.waterClass(x, z);
            if (water == LandWaterTopology.WaterClass.OCEAN
                    || water == LandWaterTopology.WaterClass.COAST
                    || water == LandWaterTopology.WaterClass.SCENIC_WATER
                    || water == LandWaterTopology.WaterClass.RIVER
                    && (!policy.bridgeAllowed || terrain.waterDepthBlocks(x, z) > 32)) {
                return false;
            }
            final int y = terrain.surfaceY(x, z);
            final int runLength = Math.max(1, (length + steps - 1) / steps);
            if (Math.abs(y - previousY) * 1_000 / runLength > policy.maximumGradePermille) {
                return false;
            }
            previousY = y;
        }
        return true;
    }

    /**
     * Samples every block along each segment, endpoints included, and fails on the first river
     * column outside the bridge channel.
     */
    private static boolean allRiverSamplesInsideBridge(
            List<ExternalPoiConnectionPlan.Point> points, CityHydrologyPlan.Bridge bridge,
            TerrainView terrain) {
        for (int segment = 1; segment < points.size(); segment++) {
            final ExternalPoiConnectionPlan.Point a = points.get(segment - 1);
            final ExternalPoiConnectionPlan.Point b = points.get(segment);
            final int dx = b.x() - a.x();
            final int dz = b.z() - a.z();
            final int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dz)));
            for (int step = 0; step <= steps; step++) {
                final int x = a.x() + (int) Math.round(dx * (step / (double) steps));
                final int z = a.z() + (int) Math.round(dz * (step / (double) steps));
                if (terrain.waterClass(x, z) == LandWaterTopology.WaterClass.RIVER
                        && !bridge.channelBounds().contains(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mixed with the route seed into the bridge id and the style choice.
     */
    private static final long BRIDGE_SALT = 0x4558545f42524944L;

    /**
     * Scans the candidate block by block for river columns and, at each, tries a bridge across the
     * segment's main axis and then across the other axis; returns the first bridge that fits, or
     * empty.
     */
    private static Optional<BridgeRoute> planCardinalBridge(
            long seed, List<ExternalPoiConnectionPlan.Point> candidate,
            ConfirmedStructureStart start, List<ConfirmedStructureStart> allStarts,
            WorldBlueprintV3 blueprint, TerrainView terrain,
            ConnectionPolicy policy,
            ForeignStructureProtectionIndex protectedFootprints) {
        // Roads under 4 blocks and both footpath types never get bridges, even when the policy
        // allows bridges.
        if (!policy.bridgeAllowed || policy.roadWidthBlocks() < 4
                || policy.connectionType() == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH
                || policy.connectionType()
                == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER) {
            return Optional.empty();
        }
        for (int segment = 1; segment < candidate.size(); segment++) {
            final ExternalPoiConnectionPlan.Point a = candidate.get(segment - 1);
            final ExternalPoiConnectionPlan.Point b = candidate.get(segment);
            final int dx = b.x() - a.x();
            final int dz = b.z() - a.z();
            final int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dz)));
            // The main axis is the segment's dominant direction; equal spans choose X.
            final boolean alongX = Math.abs(dx) >= Math.abs(dz);
            for (int step = 0; step <= steps; step++) {
                final int sampleX = a.x() + (int) Math.round(dx * (step / (double) steps));
                final int sampleZ = a.z() + (int) Math.round(dz * (step / (double) steps));
                if (terrain.waterClass(sampleX, sampleZ) != LandWaterTopology.WaterClass.RIVER) {
                    continue;
                }
                final Optional<BridgeRoute> primary = bridgeAcrossAxis(seed, candidate, sampleX,
                        sampleZ, alongX, start, allStarts, blueprint, terrain, policy,
                        protectedFootprints);
                if (primary.isPresent()) {
                    return primary;
                }
                // The orthogonal attempt uses a modified seed, which feeds the bridge id, style
                // and approach curves.
                final Optional<BridgeRoute> orthogonal = bridgeAcrossAxis(seed ^ 0x4252494447455f32L,
                        candidate, sampleX, sampleZ, !alongX, start, allStarts, blueprint, terrain, policy,
                        protectedFootprints);
                // If both axes fail here, the scan moves on to later river samples.
                if (orthogonal.isPresent()) {
                    return orthogonal;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Measures the river span along one axis through the sample, checks banks and every deck
     * column, and builds the bridge geometry, piers and rerouted points; empty when any check
     * fails.
     */
    private static Optional<BridgeRoute> bridgeAcrossAxis(
            long seed, List<ExternalPoiConnectionPlan.Point> candidate, int sampleX, int sampleZ,
            boolean alongX, ConfirmedStructureStart start, List<ConfirmedStructureStart> allStarts,
            WorldBlueprintV3 blueprint, TerrainView terrain,
            ConnectionPolicy policy,
            ForeignStructureProtectionIndex protectedFootprints) {
        final int centerAlong = alongX ? sampleX : sampleZ;
        final int centerCross = alongX ? sampleZ : sampleX;
        int min = centerAlong;
        int max = centerAlong;
        // The span can grow to 33 samples before the loops stop, so rivers wider than 32 are
        // detected below.
        while (max - min + 1 <= 32
                && waterClass(terrain, alongX, min - 1, centerCross) == LandWaterTopology.WaterClass.RIVER) {
            min--;
        }
        while (max - min + 1 <= 32
                && waterClass(terrain, alongX, max + 1, centerCross) == LandWaterTopology.WaterClass.RIVER) {
            max++;
        }
        final int widthSamples = max - min + 1;
        // A 3-block creek is rejected, and so is a span of 33; 4 to 32 river samples are
        // bridgeable.
        if (widthSamples < 4 || widthSamples > 32) {
            return Optional.empty();
        }
        // Both columns just past the span must be LAND, so a span ending in other water is
        // rejected.
        if (waterClass(terrain, alongX, min - 1, centerCross) != LandWaterTopology.WaterClass.LAND
                || waterClass(terrain, alongX, max + 1, centerCross) != LandWaterTopology.WaterClass.LAND) {
            return Optional.empty();
        }
        final ExternalPoiConnectionPlan.Point south = pointOnAxis(alongX, min - 1, centerCross);
        final ExternalPoiConnectionPlan.Point north = pointOnAxis(alongX, max + 1, centerCross);
        if (!terrain.stable(south.x(), south.z()) || !terrain.stable(north.x(), north.z())) {
            return Optional.empty();
        }
        final int southY = terrain.surfaceY(south.x(), south.z());
        final int northY = terrain.surfaceY(north.x(), north.z());
        // Bank heights may differ by at most 2 blocks.
        final int sideDelta = Math.abs(southY - northY);
        if (sideDelta > 2) {
            return Optional.empty();
        }
        final int railPerimeter = 1;
        // Deck width is the road width plus one rail on each side: road 5 gives deck 7 spanning
        // centre-3..centre+3, and road 4 gives deck 6 spanning centre-2..centre+3.
        final int deckWidth = policy.roadWidthBlocks() + railPerimeter * 2;
        final int crossMin = centerCross - (deckWidth - 1) / 2;
        final int crossMax = crossMin + deckWidth - 1;
        int maximumDepth = 0;
        // Every deck column from bank to bank must be stable, unblocked at zero margin and free of
        // large water, and river columns must be at most 32 deep.
        for (int along = min - 1; along <= max + 1; along++) {
            for (int cross = crossMin; cross <= crossMax; cross++) {
                final int x = alongX ? along : cross;
                final int z = alongX ? cross : along;
                final LandWaterTopology.WaterClass water = terrain.waterClass(x, z);
                if (water == LandWaterTopology.WaterClass.OCEAN
                        || water == LandWaterTopology.WaterClass.COAST
                        || water == LandWaterTopology.WaterClass.SCENIC_WATER
                        || !terrain.stable(x, z)
                        || !blockReason(x, z, start, allStarts, blueprint,
                        protectedFootprints).isEmpty()) {
                    return Optional.empty();
                }
                if (water == LandWaterTopology.WaterClass.RIVER) {
                    final int depth = terrain.waterDepthBlocks(x, z);
                    if (depth > 32) {
                        return Optional.empty();
                    }
                    maximumDepth = Math.max(maximumDepth, depth);
                }
            }
        }
        // The deck covers both bank columns, the channel only the river span, and the approach
        // strip is at most 3 blocks wide along the same length.
        final TerrainRegion.Rect deck = alongX
                ? new TerrainRegion.Rect(min - 1, crossMin, max + 1, crossMax)
                : new TerrainRegion.Rect(crossMin, min - 1, crossMax, max + 1);
        final TerrainRegion.Rect channel = alongX
                ? new TerrainRegion.Rect(min, crossMin, max, crossMax)
                : new TerrainRegion.Rect(crossMin, min, crossMax, max);
        final int approachWidth = Math.min(3, policy.roadWidthBlocks());
        final int approachMin = centerCross - (approachWidth - 1) / 2;
        final int approachMax = approachMin + approachWidth - 1;
        final TerrainRegion.Rect approach = alongX
                ? new TerrainRegion.Rect(min - 1, approachMin, max + 1, approachMax)
                : new TerrainRegion.Rect(approachMin, min - 1, approachMax, max + 1);
        final ExternalPoiConnectionPlan.Point first = candidate.getFirst();
        // The bank nearer to the route's first point is entered first; on a tie the min-side bank
        // is.
        final boolean southBefore =
                squaredDistance(first, south) <= squaredDistance(first, north);
        final ExternalPoiConnectionPlan.Point before = southBefore ? south : north;
        final ExternalPoiConnectionPlan.Point after = southBefore ? north : south;
        final int direction = alongX ? Integer.signum(after.x() - before.x())
                : Integer.signum(after.z() - before.z());
        // Approach points lie 8 blocks beyond each bank on the crossing's centre line.
        final ExternalPoiConnectionPlan.Point beforeApproach = alongX
                ? new ExternalPoiConnectionPlan.Point(before.x() - direction * 8, centerCross)
                : new ExternalPoiConnectionPlan.Point(centerCross, before.z() - direction * 8);
        final ExternalPoiConnectionPlan.Point afterApproach = alongX
                ? new ExternalPoiConnectionPlan.Point(after.x() + direction * 8, centerCross)
                : new ExternalPoiConnectionPlan.Point(centerCross, after.z() + direction * 8);
        final List<ExternalPoiConnectionPlan.Point> routed = bridgeAdjustedRoute(
                seed, candidate, beforeApproach, before, after, afterApproach);
        // The deck sits at the higher bank; supports run from deckY-3 down to deckY minus max(4,
        // depth), e.g. deckY 70 and depth 6 give 67 to 64, and depth 2 gives 67 to 66.
        final int deckY = Math.max(southY, northY);
        final int supportTopY = deckY - 3;
        final int preferredTopY = deckY - Math.max(4, maximumDepth);
        final int supportBottomY = Math.min(supportTopY, preferredTopY);
        final ArrayList<CityHydrologyPlan.Pier> piers = new ArrayList<>();
        // No piers under 12 samples, otherwise one per 10; width 25 with min 0 and max 24 places
        // piers at 8 and 16.
        final int pierCount = widthSamples < 12 ? 0 : Math.max(1, widthSamples / 10);
        for (int index = 0; index < pierCount; index++) {
            final int along = min + ((index + 1) * (max - min) / (pierCount + 1));
            // Each pier has two columns inset one block from the deck edges, inside the rails.
            final int crossA = crossMin + 1;
            final int crossB = crossMax - 1;
            final CityHydrologyPlan.SupportColumn columnA = alongX
                    ? new CityHydrologyPlan.SupportColumn(along, crossA, supportBottomY, supportTopY)
                    : new CityHydrologyPlan.SupportColumn(crossA, along, supportBottomY, supportTopY);
            final CityHydrologyPlan.SupportColumn columnB = alongX
                    ? new CityHydrologyPlan.SupportColumn(along, crossB, supportBottomY, supportTopY)
                    : new CityHydrologyPlan.SupportColumn(crossB, along, supportBottomY, supportTopY);
            piers.add(new CityHydrologyPlan.Pier(along, List.of(columnA, columnB)));
        }
        // The mixed value gives the hex bridge id and, from its high 32 bits modulo the style
        // count, the bridge style.
        final long mixed = CityWorldV3Math.mix64(seed ^ BRIDGE_SALT);
        // Cardinal direction follows the travel direction from the first bank to the second.
        final CardinalDirection cardinal = alongX
                ? direction > 0 ? CardinalDirection.EAST : CardinalDirection.WEST
                : direction > 0 ? CardinalDirection.SOUTH : CardinalDirection.NORTH;
        final CityHydrologyPlan.Bridge bridge = new CityHydrologyPlan.Bridge(
                "v3_external_bridge_" + Long.toUnsignedString(mixed, 16),
                "external:" + start.targetKey(),
                CityHydrologyPlan.BridgeStyle.values()[Math.floorMod((int) (mixed >>> 32),
                        CityHydrologyPlan.BridgeStyle.values().length)],
                cardinal, deck, deck, channel, approach, deckY, widthSamples, sideDelta,
                policy.roadWidthBlocks(), railPerimeter, piers, policy.surfaceMaterial(),
                "minecraft:stone_bricks", "minecraft:iron_bars",
                List.of("minecraft:stone_bricks", "minecraft:cracked_stone_bricks",
                        "minecraft:mossy_stone_bricks", "minecraft:polished_andesite"),
                "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
        return Optional.of(new BridgeRoute(routed, bridge));
    }

    /**
     * Keeps the route up to the point nearest the departure approach, curves to it, crosses bank
     * to bank, curves from the arrival approach back to the route point nearest it, then keeps the
     * rest of the route.
     */
    private static List<ExternalPoiConnectionPlan.Point> bridgeAdjustedRoute(
            long seed, List<ExternalPoiConnectionPlan.Point> original,
            ExternalPoiConnectionPlan.Point approachDeparture,
            ExternalPoiConnectionPlan.Point bridgeStart,
            ExternalPoiConnectionPlan.Point bridgeEnd,
            ExternalPoiConnectionPlan.Point approachArrival) {
        // Departure is searched in all but the last point, so the arrival search always has at
        // least one index after it.
        final int departureIndex = nearestRouteIndex(
                original, approachDeparture, 0, Math.max(0, original.size() - 2));
        final int arrivalIndex = nearestRouteIndex(
                original, approachArrival, Math.min(original.size() - 1, departureIndex + 1), original.size() - 1);
        final ExternalPoiConnectionPlan.Point routeDeparture = original.get(departureIndex);
        final ExternalPoiConnectionPlan.Point routeArrival = original.get(arrivalIndex);
        // The departure curve uses the first seeded bend and the return curve its mirror.
        final int departureBend = deterministicBends(seed, routeDeparture, approachDeparture)[0];
        final ArrayList<ExternalPoiConnectionPlan.Point> points = new ArrayList<>();
        for (int index = 0; index <= departureIndex; index++) {
            addDistinct(points, original.get(index));
        }
        for (ExternalPoiConnectionPlan.Point point : curvedCandidate(
                routeDeparture, approachDeparture, departureBend,
                seed ^ 0x415050524f414348L)) {
            addDistinct(points, point);
        }
        addDistinct(points, bridgeStart);
        addDistinct(points, bridgeEnd);
        addDistinct(points, approachArrival);
        for (ExternalPoiConnectionPlan.Point point : curvedCandidate(
                approachArrival, routeArrival, -departureBend,
                seed ^ 0x4445504152545552L)) {
            addDistinct(points, point);
        }
        for (int index = arrivalIndex + 1; index < original.size(); index++) {
            addDistinct(points, original.get(index));
        }
        return List.copyOf(points);
    }

    /**
     * Returns the first index with the smallest squared distance; an empty range returns
     * fromInclusive.
     */
    private static int nearestRouteIndex(List<ExternalPoiConnectionPlan.Point> route,
                                         ExternalPoiConnectionPlan.Point point, int fromInclusive,
                                         int toInclusive) {
        int bestIndex = fromInclusive;
        long best = Long.MAX_VALUE;
        for (int index = fromInclusive; index <= toInclusive; index++) {
            final long distance = squaredDistance(route.get(index), point);
            if (distance < best) {
                best = distance;
                bestIndex = index;
            }
        }
        return bestIndex;
    }

    /**
     * Maps axis-relative coordinates to x and z.
     */
    private static LandWaterTopology.WaterClass waterClass(
            TerrainView terrain, boolean alongX, int along, int cross) {
        return alongX ? terrain.waterClass(along, cross) : terrain.waterClass(cross, along);
    }

    private static ExternalPoiConnectionPlan.Point pointOnAxis(boolean alongX, int along, int cross) {
        return alongX ? new ExternalPoiConnectionPlan.Point(along, cross)
                : new ExternalPoiConnectionPlan.Point(cross, along);
    }

    /**
     * Long arithmetic keeps far-apart points from overflowing.
     */
    private static long squaredDistance(ExternalPoiConnectionPlan.Point a,
                                        ExternalPoiConnectionPlan.Point b) {
        final long dx = (long) a.x() - b.x();
        final long dz = (long) a.z() - b.z();
        return dx * dx + dz * dz;
    }

    /**
     * Appends unless the point repeats the last one.
     */
    private static void addDistinct(ArrayList<ExternalPoiConnectionPlan.Point> points,
                                    ExternalPoiConnectionPlan.Point point) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Binary min-heap of grid node indices with a position table for decrease-key; keys are
     * computed on each comparison from the shared cost array, so each node appears at most once
     * and costs may only fall while queued.
     */
    private static final class PrimitiveOpenSet {
        private final int[] heap;
        /**
         * position[node] is the node's heap slot, or -1 when it is not queued.
         */
        private final int[] position;
        private final int[] cost;
        private final int width;
        private final int targetX;
        private final int targetZ;
        private final long seed;
        private int size;

        private PrimitiveOpenSet(int capacity, int[] cost, int width, int targetX,
                                 int targetZ, long seed) {
            heap = new int[capacity];
            position = new int[capacity];
            Arrays.fill(position, -1);
            this.cost = cost;
            this.width = width;
            this.targetX = targetX;
            this.targetZ = targetZ;
            this.seed = seed;
        }

        boolean isEmpty() { return size == 0; }

        /**
         * New nodes go to the end and existing ones stay in place; both only sift up, which is
         * correct only because keys never increase.
         */
        void pushOrDecrease(int node) {
            int index = position[node];
            if (index < 0) {
                index = size++;
                heap[index] = node;
                position[node] = index;
            }
            siftUp(index);
        }

        /**
         * Requires a non-empty heap; the last entry moves to the root and sifts down.
         */
        int pop() {
            final int result = heap[0];
            position[result] = -1;
            final int moved = heap[--size];
            if (size > 0) {
                heap[0] = moved;
                position[moved] = 0;
                siftDown(0);
            }
            return result;
        }

        private void siftUp(int index) {
            final int node = heap[index];
            while (index > 0) {
                // Parent slot in the implicit binary tree.
                final int parent = (index - 1) >>> 1;
                final int parentNode = heap[parent];
                if (compare(parentNode, node) <= 0) break;
                heap[index] = parentNode;
                position[parentNode] = index;
                index = parent;
            }
            heap[index] = node;
            position[node] = index;
        }

        private void siftDown(int index) {
            final int node = heap[index];
            final int half = size >>> 1;
            while (index < half) {
                int child = index * 2 + 1;
                final int right = child + 1;
                // Chooses the smaller child, preferring the left one on equal keys.
                if (right < size && compare(heap[right], heap[child]) < 0) child = right;
                final int childNode = heap[child];
                if (compare(node, childNode) <= 0) break;
                heap[index] = childNode;
                position[childNode] = index;
                index = child;
            }
            heap[index] = node;
            position[node] = index;
        }

        private int compare(int left, int right) {
            return Long.compare(priority(left, cost[left], width, targetX, targetZ, seed),
                    priority(right, cost[right], width, targetX, targetZ, seed));
        }
    }

    // Open-set key: cost plus Manhattan estimate in the high bits, seeded tie-break in the low 16 bits.
    private static long priority(int node, int cost, int width, int targetX, int targetZ,
                                 long seed) {
        final int x = node % width;
        final int z = node / width;
        // Manhattan grid distance times 80, the cost of a flat axis edge; e.g. 3 columns and 4
        // rows away gives 560.
        final int estimate = (Math.abs(targetX - x) + Math.abs(targetZ - z))
                * ROUTING_STEP_BLOCKS * 10;
        // Shifting by 16 leaves the low bits to the seeded tie-break, which decides only between
        // equal cost plus estimate.
        return ((long) cost + estimate) << 16 | (CityWorldV3Math.mix64(seed ^ node) & 0xffffL);
    }

    /**
     * Reduces a grid path to its corners and cuts each corner with points at one quarter and three
     * quarters of each corner-to-corner span; paths under 3 points or without corners become a
     * gentle Bezier with bend 5.
     */
    private static List<ExternalPoiConnectionPlan.Point> smoothGridRoute(
            List<ExternalPoiConnectionPlan.Point> grid, long seed) {
        if (grid.size() < 3) {
            return curvedCandidate(grid.getFirst(), grid.getLast(), 5, seed);
        }
        final ArrayList<ExternalPoiConnectionPlan.Point> bends = new ArrayList<>();
        bends.add(grid.getFirst());
        int previousDx = 0;
        int previousDz = 0;
        for (int index = 1; index < grid.size(); index++) {
            final ExternalPoiConnectionPlan.Point a = grid.get(index - 1);
            final ExternalPoiConnectionPlan.Point b = grid.get(index);
            final int dx = Integer.signum(b.x() - a.x());
            final int dz = Integer.signum(b.z() - a.z());
            // A change in step direction marks the previous point as a corner; the first step only
            // sets the direction.
            if (index > 1 && (dx != previousDx || dz != previousDz)) bends.add(a);
            previousDx = dx;
            previousDz = dz;
        }
        bends.add(grid.getLast());
        if (bends.size() == 2) {
            return curvedCandidate(bends.getFirst(), bends.getLast(), 5, seed);
        }
        // Example: corners (0,0),(80,0),(80,80) give (0,0),(20,0),(60,0),(80,20),(80,80); the last
        // span gets no three-quarter point, and the exact end is appended.
        final ArrayList<ExternalPoiConnectionPlan.Point> controls = new ArrayList<>();
        controls.add(bends.getFirst());
        for (int index = 1; index < bends.size(); index++) {
            final ExternalPoiConnectionPlan.Point a = bends.get(index - 1);
            final ExternalPoiConnectionPlan.Point b = bends.get(index);
            controls.add(new ExternalPoiConnectionPlan.Point(
                    (int) Math.round(a.x() * 0.75 + b.x() * 0.25),
                    (int) Math.round(a.z() * 0.75 + b.z() * 0.25)));
            if (index < bends.size() - 1) {
                controls.add(new ExternalPoiConnectionPlan.Point(
                        (int) Math.round(a.x() * 0.25 + b.x() * 0.75),
                        (int) Math.round(a.z() * 0.25 + b.z() * 0.75)));
            }
        }
        if (!controls.getLast().equals(grid.getLast())) controls.add(grid.getLast());
        return List.copyOf(controls);
    }

    /**
     * Drops only consecutive repeats; a point revisited later stays.
     */
    private static List<ExternalPoiConnectionPlan.Point> withoutAdjacentDuplicates(
            List<ExternalPoiConnectionPlan.Point> points) {
        final ArrayList<ExternalPoiConnectionPlan.Point> out = new ArrayList<>(points.size());
        for (ExternalPoiConnectionPlan.Point point : points) {
            if (out.isEmpty() || !out.getLast().equals(point)) out.add(point);
        }
        return List.copyOf(out);
    }

    /**
     * SHA-256 from CityWorldV3Math over the target key, rotation, connection type name, surface
     * material and every route point in order, so any change in these values changes the
     * fingerprint.
     */
    private static String routeFingerprint(ConfirmedStructureStart start, ConnectionPolicy policy,
                                           List<ExternalPoiConnectionPlan.Point> points) {
        final StringBuilder builder = new StringBuilder(128 + points.size() * 24);
        builder.append(start.targetKey()).append('|').append(start.rotationQuarterTurns()).append('|')
                .append(policy.connectionType().name()).append('|').append(policy.surfaceMaterial());
        for (ExternalPoiConnectionPlan.Point point : points) {
            builder.append('|').append(point.x()).append(',').append(point.z());
        }
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Attachment points for external routes across all cities; lookups filter by city id.
     */
    private static final class RouteNetwork {
        private final ArrayList<RouteAnchor> anchors = new ArrayList<>();

        /**
         * Adds each road-centre point that passes safeExternalJunction, crediting max(8, twice the
         * road width) reused blocks, then each city's official entrance with 14 unless an anchor
         * already sits on it.
         */
        static RouteNetwork fromBlueprint(WorldBlueprintV3 blueprint) {
            final RouteNetwork network = new RouteNetwork();
            for (WorldBlueprintV3.CitySpec city : blueprint.cities()) {
                for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
                    for (int index = 0; index < path.centerLine().size(); index++) {
                        final WorldBlueprintV3.Point point = path.centerLine().get(index);
                        if (!safeExternalJunction(city, point)) continue;
                        network.anchors.add(new RouteAnchor(city.id(), city.id() + ":" + path.id()
                                + ":" + index, new ExternalPoiConnectionPlan.Point(point.x(), point.z()),
                                false, Math.max(DIRECT_SAMPLE_STEP_BLOCKS * 2, path.widthBlocks() * 2)));
                    }
                }
                final WorldBlueprintV3.Point entrance = city.officialEntrance().point();
                final String entranceId = city.id() + ":official_entrance";
                final boolean alreadyPresent = network.anchors.stream()
                        .anyMatch(anchor -> anchor.cityId().equals(city.id())
                                && anchor.point().x() == entrance.x()
                                && anchor.point().z() == entrance.z());
                if (!alreadyPresent) {
                    network.anchors.add(new RouteAnchor(city.id(), entranceId,
                            new ExternalPoiConnectionPlan.Point(entrance.x(), entrance.z()),
                            false, 14));
                }
            }
            return network;
        }

        /**
         * A point qualifies when it is within 12 blocks of some built-bounds edge, measured as
         * absolute axis distance so points just outside count too, and lies outside every plot
         * widened by 3 blocks.
         */
        private static boolean safeExternalJunction(WorldBlueprintV3.CitySpec city,
                                                    WorldBlueprintV3.Point point) {
            final WorldBlueprintV3.Bounds bounds = city.builtBounds();
            final int edgeDistance = Math.min(
                    Math.min(Math.abs(point.x() - bounds.minX()), Math.abs(bounds.maxX() - point.x())),
                    Math.min(Math.abs(point.z() - bounds.minZ()), Math.abs(bounds.maxZ() - point.z())));
            if (edgeDistance > 12) return false;
            for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    final WorldBlueprintV3.Bounds plotBounds = plot.bounds();
                    if (point.x() >= plotBounds.minX() - 3 && point.x() <= plotBounds.maxX() + 3
                            && point.z() >= plotBounds.minZ() - 3 && point.z() <= plotBounds.maxZ() + 3) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Nearest anchor of the city by squared distance, ties by the smaller node id; null when
         * the city has no anchors.
         */
        RouteAnchor nearestCompatible(ExternalPoiConnectionPlan.Point point,
                                      WorldBlueprintV3.CitySpec city,
                                      ExternalPoiConnectionProfile.ConnectionType type) {
            RouteAnchor best = null;
            long bestDistance = Long.MAX_VALUE;
            for (RouteAnchor anchor : anchors) {
                if (!anchor.cityId().equals(city.id())) continue;
                final long dx = (long) point.x() - anchor.point().x();
                final long dz = (long) point.z() - anchor.point().z();
                final long distance = dx * dx + dz * dz;
                if (distance < bestDistance || distance == bestDistance
                        && (best == null || anchor.nodeId().compareTo(best.nodeId()) < 0)) {
                    best = anchor;
                    bestDistance = distance;
                }
            }
            return best;
        }

        /**
         * Adds anchors along an accepted route, skipping non-first points within 24 blocks of its
         * end near the structure. Example: segments 20 and 10 give remaining lengths 30, 10, 0, so
         * only the first point is added.
         */
        void addExternalRoute(String cityId, ExternalPoiConnectionPlan.Connection connection) {
            final int[] remaining = new int[connection.route().size()];
            for (int index = connection.route().size() - 2; index >= 0; index--) {
                remaining[index] = remaining[index + 1]
                        + distance(connection.route().get(index), connection.route().get(index + 1));
            }
            for (int index = 0; index < connection.route().size(); index++) {
                if (index > 0 && remaining[index] < DIRECT_SAMPLE_STEP_BLOCKS * 6) continue;
                // Reused length is the segment ending at this point, or 8 for the first point.
                anchors.add(new RouteAnchor(cityId, "external:" + connection.targetKey() + ":" + index,
                        connection.route().get(index), true, index == 0 ? DIRECT_SAMPLE_STEP_BLOCKS * 2
                        : distance(connection.route().get(index - 1), connection.route().get(index))));
            }
        }

        /**
         * Euclidean distance rounded to whole blocks.
         */
        private static int distance(ExternalPoiConnectionPlan.Point a,
                                    ExternalPoiConnectionPlan.Point b) {
            return (int) Math.round(Math.hypot((double) b.x() - a.x(), (double) b.z() - a.z()));
        }
    }

    /**
     * externalRoute marks points of earlier external routes; reusedBlocks feeds the connection's
     * reuse count.
     */
    private record RouteAnchor(String cityId, String nodeId, ExternalPoiConnectionPlan.Point point,
                               boolean externalRoute, int reusedBlocks) {}

    // ----- helpers -----------------------------------------------------------

    private static ExternalPoiConnectionPlan.UnconnectedPoi unconnected(
            ConfirmedStructureStart start, ExternalPoiConnectionPlan.UnconnectedReason reason) {
        // Reason without a detail string, for gates whose reason alone says enough.
        return new ExternalPoiConnectionPlan.UnconnectedPoi(
                start.structureId(), start.startChunkX(), start.startChunkZ(), reason);
    }

    private static ExternalPoiConnectionPlan.UnconnectedPoi unconnected(
            ConfirmedStructureStart start, ExternalPoiConnectionPlan.UnconnectedReason reason,
            String detail) {
        return new ExternalPoiConnectionPlan.UnconnectedPoi(
                start.structureId(), start.startChunkX(), start.startChunkZ(), reason, detail);
    }

    /**
     * Gap between rectangles, 0 on each axis where they overlap; e.g. gaps of 30 and 40 give 50.
     */
    private static int distanceBetween(ExternalPoiConnectionPlan.Bounds structure,
                                       WorldBlueprintV3.Bounds city) {
        final int dx = Math.max(0, Math.max(city.minX() - structure.maxX(), structure.minX() - city.maxX()));
        final int dz = Math.max(0, Math.max(city.minZ() - structure.maxZ(), structure.minZ() - city.maxZ()));
        return (int) Math.round(Math.hypot(dx, dz));
    }

    private static boolean expandedContains(ExternalPoiConnectionPlan.Bounds bounds,
                                            int x, int z, int margin) {
        // Inclusive test against bounds widened by margin on every side.
        return x >= bounds.minX() - margin && x <= bounds.maxX() + margin
                && z >= bounds.minZ() - margin && z <= bounds.maxZ() + margin;
    }

    /**
     * Assumes minimum is at most maximum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String resourceId(String value) {
        // Null becomes "" and then throws; e.g. " Ns:Tower " becomes "ns:tower".
        final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("expected canonical resource id: " + value);
        }
        return normalized;
    }

    private static String normalizedHash(String value) {
        // Accepts exactly 64 hex characters after trimming and lowercasing; anything else, null
        // included, throws.
        final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("expected SHA-256 hash");
        }
        return normalized;
    }
}
