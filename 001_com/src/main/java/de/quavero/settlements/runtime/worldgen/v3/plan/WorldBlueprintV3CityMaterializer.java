/*
 * Turns a planning-stage city-world blueprint into concrete settlements, and checks a persisted
 * final blueprint by running the same steps again. prepare walks every abstract city in order and
 * gets a settlement plan in one of two ways: it probes up to 64 seeded layout variants, or it
 * replays a sealed regional template. materializeCity then anchors that plan in the world, assigns
 * heights, builds or replays the road graph, runs the structure builder and packages the replay
 * record. restore and restoreCurrentV8FromReplay rebuild cities from a final blueprint and throw
 * as soon as any recomputed hash, bound, road, trader or id differs from the stored value.
 * PreparedFleet binds the results to a routing blueprint and produces the final blueprint.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.C3FleetCatalogAuthority;
import de.quavero.settlements.runtime.worldgen.v3.network.C3LocalPlaceCatalog;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.worldgen.v3.network.C3RegionalRoleSchedule;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalRouteAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import java.util.Comparator;
import java.util.HashMap;
import net.minecraft.core.BlockPos;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import java.util.Optional;
import java.util.Set;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import java.util.Collection;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import java.util.Arrays;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;

/**
 * Holds static entry points only, and the private constructor prevents instances. All working
 * state lives in locals and in the returned records. The only state kept between calls inside one
 * operation is the per-view height cache created by nativeHeightView.
 */
public final class WorldBlueprintV3CityMaterializer {
    @FunctionalInterface
    private interface NaturalHeightView {
        /**
         * Gives the first air Y above natural terrain at one block column, given the city's macro
         * zone. Three sources are used: the blueprint sampler for abstract fleets, the cached
         * oracle view for fresh C3 fleets, and a view that always throws for persisted C3 replays.
         * The third source ensures that a replay never samples terrain.
         */
        int firstAirY(int x,int z,MacroZone zone);
    }

    /**
     * Tags a site failure with a rejection reason so that prepareInternal can turn it into a
     * C3FleetMaterializationRejection carrying the city's zone, id and centre. Because it extends
     * IllegalStateException, any catch of that type also catches it. For example, the variant
     * probe loop records it as an ordinary failure message.
     */
    private static final class C3SiteMaterializationFailure extends IllegalStateException{
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason,String message){
            this(reason,message,null);
        }

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason,String message,Throwable cause){
            super(message,cause);
            // A reason is mandatory, so every wrapped failure maps to exactly one rejection
            // category.
            this.reason=Objects.requireNonNull(reason,"C3 site rejection reason");
        }

        private C3FleetMaterializationRejection.Reason reason(){
            return reason;
        }
    }

    /**
     * Inclusive bounds on the number of districts allowed for a C3 role. The compact constructor
     * enforces 1 <= minimum <= maximum <= 12. So (4,7) and (6,12) are accepted, while (0,2), (5,3)
     * or (6,13) throw IllegalArgumentException.
     */
    record DistrictRange(int minimum,int maximum){
        DistrictRange{
            if(minimum<1||maximum<minimum||maximum>12)
                throw new IllegalArgumentException("invalid C3 district range");
        }
    }

    /**
     * Bundles everything one materializeCity call yields: the final CitySpec, its replay record,
     * the CityPlan used for terrain, the structure build result, and the bridges chosen for that
     * city.
     */
    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,WorldBlueprintV3.CityMaterializationSpec replay,
            CityPlan cityPlan,SettlementStructureBuilder.BuildResult build,List<WorldBlueprintV3.BridgeSpec> bridges){
        private MaterializedCity{
            // Copies the bridge list so the record stays immutable whatever list the caller passed
            // in.
            bridges=List.copyOf(bridges);
        }
    }

    private static final long SETTLEMENT_SALT = 6211413122324124748L;
    private static final long ROAD_CURVE_SALT = 6211413053872952901L;
    private static final long BRIDGE_SALT = 6211413049527059527L;

    private static final int C3_REPLAY_LOCAL_TRANSITION_BLOCKS=48;
    private static final int CITY_TRANSITION_AND_PROTECTION=208;
    private static final int C3_LOCATION_INLAND_HALO=384;
    private static final int LEGACY_CITY_TERRAIN_TRANSITION_BLOCKS=112;
    /**
     * Number of layout variants probed for each city in the non-regional path. Variant numbers
     * therefore lie in 0..63, and each variant is tried at most once per city.
     */
    private static final int MAXIMUM_LAYOUT_VARIANTS=64;
    private static final int C3_REPLAY_TEMPLATE_FIRST_AIR_Y=64;
    private static final String C3_ROAD_MATERIAL="minecraft:polished_andesite";

    private WorldBlueprintV3CityMaterializer(){}

    /**
     * Entry point without an oracle. It rejects generator version 8 before doing any work, because
     * that version needs native terrain, and then delegates with a null oracle. A null blueprint
     * passes this guard and is rejected by the null check in prepareInternal instead.
     */
    public static PreparedFleet prepare(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight){
        if(blueprint!=null&&blueprint.versions().generatorVersion()==8)
            throw new IllegalArgumentException("current C3 materialization requires the generator-native terrain oracle");
        return prepare(blueprint,dimension,assets,baseHeight,null);
    }

    /**
     * Entry point without a catalog authority. For regional fleets, the per-zone catalogs are
     * rebuilt from the asset snapshot by c3ReplayCatalogs.
     */
    public static PreparedFleet prepare(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight,TerrainOracle oracle){
        return prepareInternal(blueprint,dimension,assets,baseHeight,oracle,null);
    }

    /**
     * Entry point for a fresh generator-8 fleet that supplies prebuilt per-zone catalogs. Both
     * blueprint and authority must be non-null, and the version must be 8; otherwise the authority
     * is refused before any planning starts.
     */
    public static PreparedFleet prepare(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight,TerrainOracle oracle,C3FleetCatalogAuthority authority){
        Objects.requireNonNull(blueprint,"V3 planning blueprint");
        Objects.requireNonNull(authority,"transient C3 fleet catalog authority");
        if(blueprint.versions().generatorVersion()!=8)
            throw new IllegalArgumentException("transient catalog authority is valid only for a fresh current C3 fleet");
        return prepareInternal(blueprint,dimension,assets,baseHeight,oracle,authority);
    }

    /**
     * Shared pipeline. It validates stage, versions, dimension and asset readiness, picks a height
     * view, then materializes each city in blueprint order. Results go into parallel lists whose
     * indexes match blueprint.cities(). A city that cannot be materialized aborts the whole fleet,
     * so a partial fleet is never returned.
     */
    private static PreparedFleet prepareInternal(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight,TerrainOracle oracle,C3FleetCatalogAuthority authority){
        Objects.requireNonNull(blueprint,"V3 planning blueprint");
        Objects.requireNonNull(assets,"runtime assets");
        if(blueprint.stage()!=WorldBlueprintV3.BlueprintStage.PLANNING)
            throw new IllegalArgumentException("V3 city materialization requires PLANNING stage");
        // Generator 8 needs both regional plans and an oracle. The oracle-less prepare overload
        // already rejects version 8, so this catches callers that pass a null oracle or an
        // unrefined blueprint to the other overloads.
        if(blueprint.versions().generatorVersion()==8&&(blueprint.regionalPlans().isEmpty()||oracle==null))
            throw new IllegalArgumentException("current C3 materialization requires a refined regional fleet and the generator-native terrain oracle");
        if(dimension==null||dimension.isBlank())
            throw new IllegalArgumentException("V3 materialization dimension is required");
        // All three readiness conditions must hold. The exception message lists the snapshot's own
        // blocking reasons so the cause is visible.
        if(!assets.materializationReady()||assets.plannerBuildings().isEmpty()||assets.plannerRoads().isEmpty())
            throw new IllegalStateException("V3 runtime assets are not materialization-ready: "
                    +assets.materializationReadiness().blockingReasons());
        // Frozen legacy layout versions swap in an adapted asset snapshot before road profiles are
        // read or the catalog hash is taken. The hash stamped into replays therefore describes the
        // adapted assets.
        if(FrozenLegacyCityAssetCatalog.supports(blueprint.versions().cityLayoutVersion()))
            assets=FrozenLegacyCityAssetCatalog.adapt(assets,blueprint.versions().cityLayoutVersion());
        RuntimeWorldgenConfiguration worldgen=assets.worldgenConfiguration();
        RoadModels.RoadProfile roads=assets.roadProfile(worldgen.roadProfile())
                .orElseThrow(()->new IllegalStateException("missing V3 road profile "+worldgen.roadProfile()));
        // Computed once and written into every city's replay record. restore compares it, so any
        // change to building, road or profile content is detected.
        String catalogHash=assetCatalogHash(assets);
        // Abstract fleets sample the blueprint terrain; regional C3 fleets read the generator-native oracle.
        NaturalHeightView heightView;
        if(blueprint.regionalPlans().isEmpty())
            heightView=new WorldBlueprintTerrainSampler(blueprint,baseHeight)::naturalLandFirstAirY;
        else
            heightView=nativeHeightView(Objects.requireNonNull(oracle,"generator-native C3 terrain oracle"));
        List<CityPlan> cityPlans=new ArrayList<>(blueprint.cities().size());
        List<SettlementStructureBuilder.BuildResult> buildResults=new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3.CitySpec> materialized=new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3.CityMaterializationSpec> replays=new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3.BridgeSpec> bridges=new ArrayList<>();
        List<WorldBlueprintV3.PrimaryTraderOutpostSpec> outpostTotal1=
                new ArrayList<>(blueprint.primaryTraderOutpostDrafts().size());
        // Indexes the drafts by outpost city id so that each materialized city can look up its
        // draft in constant time. A second draft for the same city id throws immediately.
        LinkedHashMap<String,WorldBlueprintV3.PrimaryTraderOutpostDraft> outpostDrafts=new LinkedHashMap<>();
        for(WorldBlueprintV3.PrimaryTraderOutpostDraft draft:blueprint.primaryTraderOutpostDrafts())
            if(outpostDrafts.put(draft.outpostCityId(),draft)!=null)
                throw new IllegalStateException("duplicate primary-outpost draft city");
        // Counts every materializeCity call, including failed variant probes. PreparedFleet later
        // requires this count to be at least the number of cities.
        int attempts=0;
        // A single mixed control word drives three choices below. Bit 0 decides whether one city
        // is singled out for optional bridges. The bits from 8 upwards pick that city. The bits
        // from 16 upwards pick an index parity group.
        long control=CityWorldV3Math.mix64(blueprint.worldSeed()^0x56335F4252494447L);
        // True for every terrain profile except 3. It switches the bridge choice from a single
        // seed-selected city to every city of one index parity.
        boolean provingCurrent=blueprint.versions().terrainProfileVersion()!=3;
        // Yields -1, meaning no city is selected, when bit 0 is set. Example: bit 0 clear,
        // (int)(control>>>8) equal to 13, and 5 cities give floorMod(13,5) = 3, the fourth city.
        int selectedCityIndex=(control&1L)==0L?Math.floorMod((int)(control>>>8),blueprint.cities().size()):-1;
        // Always 0 or 1. In proving mode, cities whose index parity equals this value get optional
        // bridges. For example, the value 1 selects indexes 1, 3, 5 and so on.
        int selectedProductionAgeGroup=Math.floorMod((int)(control>>>16),2);
        boolean c3RegionalReplay=!blueprint.regionalPlans().isEmpty();
        // Every regional plan must be version 5 and sealed. This holds for any generator version
        // that reaches this point with regional plans.
        if(c3RegionalReplay&&blueprint.regionalPlans().stream().anyMatch(plan->
                plan.planVersion()!=5||!plan.sealed()))
            throw new IllegalArgumentException("current C3 materialization requires a fully sealed v3 regional fleet");
        // Non-regional fleets need no catalogs. Regional fleets either rebuild their catalogs from
        // the assets or take them from the authority after cross-checks.
        Map<MacroZone,C3LocalPlaceCatalog> c3Catalogs=!c3RegionalReplay?Map.of()
                :authority==null?c3ReplayCatalogs(blueprint,assets)
                :c3AuthorityCatalogs(blueprint,catalogHash,authority);
        for(int index=0;index<blueprint.cities().size();index++){
            WorldBlueprintV3.CitySpec city=blueprint.cities().get(index);
            // Per-city settlement seed. It mixes the world seed with the zone's progression index.
            // For regional fleets only, it also mixes in the city id hash and the list index, so
            // two regional cities in one zone get different seeds. Non-regional cities of the same
            // zone start from the same seed and are told apart only by the variant number.
            long seed=CityWorldV3Math.mix64(blueprint.worldSeed()^0x56335F534554544CL^city.zone().progressionIndex()*-7046029254386353131L
                    ^(c3RegionalReplay?city.id().hashCode()*-3335678366873096957L^index*-7723592293110705685L:0L));
            MaterializedCity materializedCity=null;
            String lastFailure="none";
            if(!c3RegionalReplay){
                // Probe the bounded layout variants starting from a seed-chosen origin.
                int originVariant=Math.floorMod((int)CityWorldV3Math.mix64(seed),MAXIMUM_LAYOUT_VARIANTS);
                // Wraps around from the seed-chosen origin. For example, origin 62 probes 62, 63,
                // 0, 1 and so on, so all 64 variants are reachable and none is repeated.
                for(int probe=0;probe<MAXIMUM_LAYOUT_VARIANTS;probe++){
                    int variant=Math.floorMod(originVariant+probe,MAXIMUM_LAYOUT_VARIANTS);
                    attempts++;
                    try{
                        // Bridge eligibility uses the parity group in proving mode and the single
                        // selected city otherwise. The persisted snapshot, origin override and
                        // template replay are all null for a fresh non-regional city, so heights
                        // and the origin come from terrain.
                        materializedCity=materializeCity(blueprint,city,
                                new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(
                                        seed,roads,assets.plannerRoads(),assets.plannerBuildings(),
                                        worldgen::settlementRules,variant,blueprint.versions().cityLayoutVersion()).plan(),
                                variant,dimension,assets,catalogHash,heightView,
                                baseHeight,provingCurrent?((index&1)==selectedProductionAgeGroup):index==selectedCityIndex,
                                null,null,null);
                        // The first variant that materializes is kept, and later variants are
                        // never evaluated.
                        break;
                    }catch(IllegalArgumentException|IllegalStateException exception){
                        // Only the most recent failure message is kept for the final error, so
                        // earlier probe failures are dropped. A null message falls back to the
                        // exception's simple class name.
                        lastFailure=exception.getMessage()==null?exception.getClass().getSimpleName():exception.getMessage();
                    }
                }
            }else{
                // A regional city gets exactly one attempt. Its sealed template is replayed, and
                // the evidence's district count is passed where the non-regional path passes a
                // variant number.
                C3TemplateReplay replay=replayC3Template(blueprint,city,c3Catalogs);
                attempts++;
                try{
                    materializedCity=materializeCity(blueprint,city,replay.template().settlementPlan(),
                            replay.evidence().districtCount(),dimension,assets,catalogHash,
                            heightView,baseHeight,false,null,null,replay);
                }catch(C3SiteMaterializationFailure siteFailure){
                    throw new C3FleetMaterializationRejection(
                            city.zone(),city.id(),replay.ordinal(),city.center(),
                            siteFailure.reason(),siteFailure.getMessage(),siteFailure);
                }
            }
            // Reached when all 64 probes fail in the non-regional path. The message reports the
            // last recorded failure together with the city's zone.
            if(materializedCity==null)
                throw new IllegalStateException("V3 failed to materialize "+city.zone()
                        +(c3RegionalReplay?" with bounded C3 role layouts: ":
                        " after 64 bounded layout variants: ")+lastFailure);
            cityPlans.add(materializedCity.cityPlan());
            buildResults.add(materializedCity.build());
            materialized.add(materializedCity.citySpec());
            replays.add(materializedCity.replay());
            bridges.addAll(materializedCity.bridges());
            // A city that also has a primary-trader outpost draft gets its final outpost spec
            // captured right after it is materialized. This uses the trader and payload that were
            // just produced.
            WorldBlueprintV3.PrimaryTraderOutpostDraft draft=
                    outpostDrafts.get(materializedCity.citySpec().id());
            if(draft!=null){
                // The outpost must have produced its single trader. The trader's UUID becomes part
                // of the final outpost spec.
                WorldBlueprintV3.TraderSpec outpostTrader=materializedCity.replay().trader();
                if(outpostTrader==null)
                    throw new IllegalStateException("primary-outpost TOTAL1 materialization lacks its trader");
                // The replay must carry a current payload. Its terrain regions and build metadata
                // hash become the outpost's exact receipts.
                WorldBlueprintV3CityReplayPayload payload=
                        WorldBlueprintV3CityReplayPayload.requireCurrent(materializedCity.replay());
                WorldBlueprintV3.PrimaryTraderRoadEdgeSpec totalRoadEdge;
                try{
                    // A failure to plan the road edge profile is reported as
                    // GATEWAY_PROFILE_UNSOLVABLE with ordinal 1, which is the outpost's location
                    // slot in the current plan version.
                    totalRoadEdge=materializePrimaryTraderRoadEdge(draft.roadEdgeDraft());
                }catch(IllegalArgumentException|IllegalStateException exception){
                    throw new C3FleetMaterializationRejection(city.zone(),city.id(),1,city.center(),
                            C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                            "C3_PRIMARY_OUTPOST_ROAD_PROFILE_UNSOLVABLE: city="+city.id(),exception);
                }
                outpostTotal1.add(draft.captureFinal(materializedCity.citySpec(),
                        outpostTrader.traderUuid(),totalRoadEdge,
                        WorldBlueprintV3.PrimaryTraderOutpostExactReceipts.terrainHash(
                                payload.terrainRegions()),payload.buildMetadataHash()));
            }
        }
        // Immutable copies of the per-city lists, still index-aligned with blueprint.cities().
        List<WorldBlueprintV3.CitySpec> finalCities=List.copyOf(materialized);
        List<WorldBlueprintV3.CityMaterializationSpec> finalReplays=List.copyOf(replays);
        List<CityPlan> finalCityPlans=List.copyOf(cityPlans);
        List<SettlementStructureBuilder.BuildResult> finalBuildResults=List.copyOf(buildResults);
        List<WorldBlueprintV3.BridgeSpec> finalBridges=List.copyOf(bridges);
        List<WorldBlueprintV3.PrimaryTraderOutpostSpec> finalOutpostTotal1=
                List.copyOf(outpostTotal1);
        // The fleet-level outpost check runs only when drafts exist. It uses the spawn derived
        // from the first city, the same derivation that finish uses later.
        if(!blueprint.primaryTraderOutpostDrafts().isEmpty())
            WorldBlueprintV3.requirePrimaryTraderOutpostFleet(finalCities,finalOutpostTotal1,
                    PreparedFleet.spawn(finalCities.getFirst()));
        // The routing blueprint is the planning blueprint refined with the materialized cities
        // (earthwork reset to the planning value) and the chosen bridges. The PreparedFleet
        // constructor checks it again.
        WorldBlueprintV3 routing=PreparedFleet.createRoutingBlueprint(
                blueprint,finalCities,finalBridges);
        return new PreparedFleet(blueprint,finalCities,finalReplays,finalCityPlans,
                finalBuildResults,finalBridges,attempts,finalOutpostTotal1,routing);
    }

    /**
     * Returns the allowed district-count ranges for a C3 role, after checking the plot count
     * against the role's minimum and maximum. Trader towns switch at 18 plots: 17 plots give one
     * range, 2..5, while 18 give 3..4 followed by 2..5. Capitals always get two ranges, 4..7 and
     * 6..12.
     */
    static List<DistrictRange> c3DistrictRanges(RegionalSettlementPlan.LocationRole role,int plotCount){
        Objects.requireNonNull(role,"C3 location role");
        if(plotCount<role.minimumPlots()||plotCount>role.maximumPlots())
            throw new IllegalArgumentException("C3 plot count differs from role contract");
        return switch(role){
            case CAPITAL->List.of(new DistrictRange(4,7),new DistrictRange(6,12));
            case TRADER_TOWN->plotCount<18?List.of(new DistrictRange(2,5))
                    :List.of(new DistrictRange(3,4),new DistrictRange(2,5));
            case SMALL_TOWN->List.of(new DistrictRange(2,5));
            case VILLAGE->List.of(new DistrictRange(2,3));
            case HAMLET->List.of(new DistrictRange(1,2));
        };
    }

    /**
     * Finds the one regional location whose id equals the city id and checks the abstract city
     * against it. It then replays the sealed local template from the zone catalog and compares
     * every identity field, hash, gateway and envelope. Finally it projects the template back to
     * an abstract city that must match the input, and returns the tuple used by materializeCity
     * and requirePersistedC3Replay.
     */
    private static C3TemplateReplay replayC3Template(WorldBlueprintV3 blueprint,WorldBlueprintV3.CitySpec city,
            Map<MacroZone,C3LocalPlaceCatalog> catalogs){
        if(!CityWorldV3Versions.usesC3GenerationContracts(blueprint.versions().generatorVersion())
                ||blueprint.regionalPlans().isEmpty())
            throw new IllegalArgumentException("C3 template replay requires a regional C3 fleet");
        RegionalSettlementPlan plan=null;
        RegionalSettlementPlan.Location location=null;
        int ordinal=-1;
        // The expected plan version is 5 for generator 8 and 4 for generators 6 and 7. Every plan
        // must match it and be sealed, so an unsealed plan in any zone rejects the replay of every
        // city.
        int expectedPlanVersion=expectedC3RegionalPlanVersion(blueprint);
        for(RegionalSettlementPlan candidatePlan:blueprint.regionalPlans()){
            if(candidatePlan.planVersion()!=expectedPlanVersion||!candidatePlan.sealed())
                throw new IllegalArgumentException("C3 template replay rejects an unsealed regional plan");
            for(int index=0;index<candidatePlan.locations().size();index++){
                RegionalSettlementPlan.Location candidate=candidatePlan.locations().get(index);
                // Searches the id across all plans and locations instead of stopping at the first
                // match, so a duplicate in any zone is detected.
                if(candidate.id().equals(city.id())){
                    if(location!=null)
                        throw new IllegalStateException("C3 city id occurs in more than one regional location "
                                +city.id());
                    plan=candidatePlan;
                    location=candidate;
                    ordinal=index;
                }
            }
        }
        // If nothing matched, plan, location and ordinal keep their initial values and the city
        // has no authority.
        if(plan==null||location==null||ordinal<0)
            throw new IllegalStateException("C3 city has no unique regional template authority "+city.id());
        // The abstract city must agree with the location on seed, zone, x and z centre, and trader
        // presence (any trader role means exactly one trader). Its future-socket flag must be set
        // exactly when the location is a capital.
        if(plan.worldSeed()!=blueprint.worldSeed()||plan.zone()!=city.zone()
                ||location.center().x()!=city.center().x()||location.center().z()!=city.center().z()
                ||(location.traderRole()!=RegionalSettlementPlan.TraderRole.NONE)!=(city.traderCount()==1)
                ||city.hasFutureLargePoiSocket()!=(location.role()==RegionalSettlementPlan.LocationRole.CAPITAL))
            throw new IllegalStateException("C3 abstract city differs from its sealed regional location "
                    +city.id());
        // A zone without a catalog throws, naming the zone in its serialized form.
        C3LocalPlaceCatalog catalog=Objects.requireNonNull(catalogs.get(plan.zone()),
                "C3 replay catalog for "+plan.zone().serializedName());
        // The catalog replays by ordinal within the zone, so the ordinal found above must match
        // the catalog's numbering of plan.locations().
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template=catalog.replay(ordinal,location);
        LocalLayoutEvidence evidence=location.localLayoutEvidence()
                .orElseThrow(()->new IllegalStateException("C3 location lacks local-layout evidence "+city.id()));
        // The template identity must echo the location field by field. Its evidence, gateway and
        // envelope must equal the location's, and its asset hash must equal both the evidence hash
        // and the catalog hash.
        if(!template.identity().locationId().equals(location.id())
                ||template.identity().worldSeed()!=blueprint.worldSeed()
                ||template.identity().zone()!=plan.zone()||template.identity().ordinal()!=ordinal
                ||template.identity().role()!=location.role()
                ||template.identity().traderRole()!=location.traderRole()
                ||template.identity().plotCount()!=location.plotCount()
                ||!template.evidence().equals(evidence)
                ||!template.gateway().equals(location.gateway().orElseThrow())
                ||!template.envelope().equals(location.localPlaceEnvelope().orElseThrow())
                ||!template.assetCatalogHash().equals(evidence.assetCatalogHash())
                ||!template.assetCatalogHash().equals(catalog.assetCatalogHash()))
            throw new IllegalStateException("C3 sealed local template replay drifted: city="+city.id());
        // In the current plan version the second location is the primary trader outpost.
        boolean primaryOutpost=plan.planVersion()==5&&ordinal==1;
        // The template's own outpost flag must agree with the ordinal rule, so the two ways of
        // identifying an outpost can never disagree.
        if(primaryOutpost!=C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(template))
            throw new IllegalStateException("C3 TOTAL1 projection identity drifted: city="+city.id());
        // Three projections are possible: outpost templates, plan version 4 legacy templates, and
        // current templates. requireC3AbstractCityReplay then compares the incoming city with the
        // projection.
        WorldBlueprintV3.CitySpec abstractCity;
        if(primaryOutpost)
            abstractCity=C3LocalPlaceTemplatePlanner.abstractPrimaryTraderOutpostCity(template,location);
        else if(plan.planVersion()==4)
            abstractCity=C3LocalPlaceTemplatePlanner.abstractLegacyCity(template,location);
        else
            abstractCity=C3LocalPlaceTemplatePlanner.abstractCity(template,location);
        requireC3AbstractCityReplay(city,abstractCity);
        return new C3TemplateReplay(plan,location,ordinal,evidence,template);
    }

    /**
     * Maps the generator version to the regional plan version: 8 maps to 5, and 6 or 7 map to 4.
     * Any other version throws. A null blueprint fails with a named NullPointerException.
     */
    private static int expectedC3RegionalPlanVersion(WorldBlueprintV3 blueprint){
        int generatorVersion=Objects.requireNonNull(blueprint,"C3 blueprint authority").versions().generatorVersion();
        if(generatorVersion==8)
            return 5;
        if(generatorVersion!=6&&generatorVersion!=7)
            throw new IllegalArgumentException("regional plan replay requires a supported C3 generator identity");
        return 4;
    }

    /**
     * True for generators 6 and 7. restore uses it to pick the legacy C3 asset adaptation when no
     * layout-version adaptation applies.
     */
    private static boolean usesFrozenLegacyC3Assets(int generatorVersion){
        return generatorVersion==6||generatorVersion==7;
    }

    /**
     * Builds one catalog per regional plan from the asset snapshot. Each catalog's hash must equal
     * the snapshot hash, and no zone may appear twice. The returned map is immutable, and lookups
     * are by zone.
     */
    private static Map<MacroZone,C3LocalPlaceCatalog> c3ReplayCatalogs(WorldBlueprintV3 blueprint,
            RuntimeAssetCatalog.Snapshot assets){
        LinkedHashMap<MacroZone,C3LocalPlaceCatalog> catalogs=new LinkedHashMap<>();
        String catalogHash=assetCatalogHash(assets);
        for(RegionalSettlementPlan plan:blueprint.regionalPlans()){
            C3LocalPlaceCatalog catalog=C3LocalPlaceCatalog.createForReplay(plan.planVersion(),blueprint.worldSeed(),
                    plan.zone(),plan.locations(),assets);
            if(!catalog.assetCatalogHash().equals(catalogHash)||catalogs.put(plan.zone(),catalog)!=null)
                throw new IllegalStateException("C3 replay catalog differs from its regional authority");
        }
        return Map.copyOf(catalogs);
    }

    /**
     * Takes catalogs from the authority instead of rebuilding them, after several checks. Seed and
     * asset hash must match. There must be one plan per macro zone in progression order, each on
     * the blueprint seed, version 5 and sealed. Each catalog must match its zone, seed and hash
     * and support at least as many targets as its plan has locations.
     */
    private static Map<MacroZone,C3LocalPlaceCatalog> c3AuthorityCatalogs(WorldBlueprintV3 blueprint,String catalogHash,
            C3FleetCatalogAuthority authority){
        Objects.requireNonNull(authority,"transient C3 fleet catalog authority");
        List<RegionalSettlementPlan> plans=blueprint.regionalPlans();
        if(blueprint.worldSeed()!=authority.worldSeed()||!catalogHash.equals(authority.assetCatalogHash()))
            throw new IllegalStateException("C3 transient catalog authority differs from the fleet seed or assets");
        // The zone list of the plans must equal MacroZone.progressionOrder() exactly, so both
        // missing zones and a different order are rejected.
        if(plans.size()!=MacroZone.values().length
                ||!plans.stream().map(RegionalSettlementPlan::zone).toList().equals(MacroZone.progressionOrder())
                ||plans.stream().anyMatch(plan->plan.worldSeed()!=blueprint.worldSeed()
                        ||plan.planVersion()!=5||!plan.sealed()))
            throw new IllegalStateException("C3 transient catalog authority requires five ordered sealed plans");
        LinkedHashMap<MacroZone,C3LocalPlaceCatalog> catalogs=new LinkedHashMap<>();
        for(RegionalSettlementPlan plan:plans){
            C3LocalPlaceCatalog catalog=authority.catalog(plan.zone());
            if(catalog.worldSeed()!=blueprint.worldSeed()||catalog.zone()!=plan.zone()
                    ||!catalog.assetCatalogHash().equals(catalogHash)
                    ||catalog.maximumSupportedTargetCount()<plan.locations().size()
                    ||catalogs.put(plan.zone(),catalog)!=null)
                throw new IllegalStateException("C3 transient catalog authority has a mismatched or short prefix: zone="
                        +plan.zone().serializedName());
        }
        return Map.copyOf(catalogs);
    }


    /**
     * Rebuilds the cities of a persistable blueprint and throws on any divergence from the
     * persisted replay. Generator 8 goes to the payload-based path. Older versions re-plan each
     * city, or replay its template, run materializeCity with the persisted values, and then
     * require the replay, city spec and bridge list to be exactly equal.
     */
    public static RestoredFleet restore(
            WorldBlueprintV3 blueprint,
            String dimension,
            RuntimeAssetCatalog.Snapshot snapshot,
            int worldSeed) {
        // Only a blueprint that reports persistable() can be restored, so planning-stage
        // blueprints are rejected here.
        if (blueprint == null || !blueprint.persistable()) {
            throw new IllegalArgumentException("only a final V3 blueprint can be restored");
        }
        if (blueprint.versions().generatorVersion() == 8) {
            return restoreCurrentV8FromReplay(blueprint, dimension, snapshot);
        }
        final boolean c3Contracts =
                CityWorldV3Versions.usesC3GenerationContracts(
                        blueprint.versions().generatorVersion());
        // Layout-version adaptation takes precedence. Otherwise generator 6 and 7 blueprints use
        // the legacy C3 adaptation, so the asset hash computed below matches the hash those
        // versions stored.
        if (FrozenLegacyCityAssetCatalog.supports(blueprint.versions().cityLayoutVersion())) {
            snapshot = FrozenLegacyCityAssetCatalog.adapt(
                    snapshot, blueprint.versions().cityLayoutVersion());
        } else if (usesFrozenLegacyC3Assets(blueprint.versions().generatorVersion())) {
            snapshot = FrozenLegacyCityAssetCatalog.adaptLegacyC3(snapshot);
        }
        // Every regional plan must be sealed and carry the expected C3 plan version.
        int c3PlanVersion = c3Contracts ? expectedC3RegionalPlanVersion(blueprint) : -1;
        // Requires a non-empty regional fleet in which every plan has the version derived from the
        // generator and is sealed. Non-C3 generators skip this check entirely.
        if (c3Contracts && (blueprint.regionalPlans().isEmpty()
                || blueprint.regionalPlans().stream().anyMatch(plan ->
                plan.planVersion() != c3PlanVersion || !plan.sealed()))) {
            throw new IllegalArgumentException(
                    "C3 restore requires the identity-matched sealed regional fleet");
        }
        // Catalogs are rebuilt from the possibly adapted snapshot. restore has no
        // authority-supplied catalogs.
        Map<MacroZone, C3LocalPlaceCatalog> c3Catalogs =
                c3Contracts ? c3ReplayCatalogs(blueprint, snapshot) : Map.of();
        String assetCatalogHash = assetCatalogHash(snapshot);
        List<CityPlan> cityPlans = new ArrayList<>(blueprint.cities().size());
        List<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(blueprint.cities().size());
        // cityMaterializations() is read in parallel with cities(), and the loop length comes from
        // cities().
        for (int index = 0; index < blueprint.cities().size(); index++) {
            WorldBlueprintV3.CityMaterializationSpec replay = blueprint.cityMaterializations().get(index);
            // The per-city asset hash check fails fast, before any re-planning work is done for
            // that city.
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException("persisted V3 asset catalog hash differs; city=" + replay.cityId());
            }
            SettlementPlan plan;
            C3TemplateReplay c3Replay = null;
            if (blueprint.regionalPlans().isEmpty()) {
                // Without regional plans the settlement plan is re-planned from the persisted planner input.
                RuntimeWorldgenConfiguration runtimeConfig = snapshot.worldgenConfiguration();
                RoadModels.RoadProfile profile =
                        snapshot.roadProfile(runtimeConfig.roadProfile()).orElseThrow();
                // Re-plans with exactly the seed, variant and layout version that the prepare loop
                // recorded, so the same assets should produce the same plan and hash.
                plan = new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(
                        replay.settlementSeed(), profile, snapshot.plannerRoads(),
                        snapshot.plannerBuildings(), runtimeConfig::settlementRules,
                        replay.layoutVariant(), replay.layoutVersion()).plan();
            } else {
                // The replayed template is checked against the persisted record before its plan is
                // used. A mismatch is therefore reported as template drift rather than as a later
                // city drift.
                c3Replay = replayC3Template(
                        blueprint, blueprint.cities().get(index), c3Catalogs);
                requirePersistedC3Replay(replay, c3Replay);
                plan = c3Replay.template().settlementPlan();
            }
            WorldBlueprintV3.CitySpec binding = blueprint.cities().get(index);
            SettlementPlan effectivePlan = plan;
            int layoutVariant = replay.layoutVariant();
            RuntimeAssetCatalog.Snapshot effectiveSnapshot = snapshot;
            // Legacy blueprints sample natural terrain; C3 blueprints use the persisted heights.
            NaturalHeightView heightView;
            if (blueprint.regionalPlans().isEmpty()) {
                WorldBlueprintTerrainSampler sampler = new WorldBlueprintTerrainSampler(blueprint, worldSeed);
                // Legacy blueprints sample natural terrain through the blueprint sampler built for
                // this city.
                heightView = (x, z, zone) -> sampler.naturalLandFirstAirY(x, z, zone);
            } else {
                // Persisted C3 cities supply their own base and district heights. Any attempt to
                // sample natural terrain throws with the coordinates and zone.
                heightView = persistedC3HeightOnlyView();
            }
            // Passes the persisted city both as the skeleton and as the persisted snapshot, so
            // heights, earthwork and, for C3, roads come from the stored values. Optional bridges
            // are requested only if the blueprint records a bridge for this city, and the
            // persisted origin replaces the computed one.
            MaterializedCity materialized = materializeCity(
                    blueprint,
                    binding,
                    effectivePlan,
                    layoutVariant,
                    dimension,
                    effectiveSnapshot,
                    assetCatalogHash,
                    heightView,
                    worldSeed,
                    blueprint.bridges().stream().anyMatch(bridge -> bridge.cityId().equals(replay.cityId())),
                    replay.worldOrigin(), blueprint.cities().get(index), c3Replay);
            // Expected bridges are the blueprint's bridges filtered to this city, in blueprint
            // order. This list must equal the bridge list materializeCity returns.
            List<WorldBlueprintV3.BridgeSpec> expectedBridges = blueprint.bridges().stream()
                    .filter(bridge -> bridge.cityId().equals(replay.cityId())).toList();
            // Requires exact equality of the replay, the city spec and the bridges. The long
            // message lists per-field equality flags, hashes and both official_access paths to
            // show which part drifted.
            if (!materialized.replay().equals(replay) || !materialized.citySpec()
                    .equals(blueprint.cities().get(index))
                    || !materialized.bridges().equals(expectedBridges)) {
                throw new IllegalStateException(
                        "persisted V3 city replay drifted: " + replay.cityId()
                                + "; replayEqual=" + materialized.replay().equals(replay)
                                + "; cityEqual=" + materialized.citySpec()
                                .equals(blueprint.cities().get(index))
                                + "; bridgesEqual=" + materialized.bridges().equals(expectedBridges)
                                + "; expectedPlanHash=" + replay.settlementPlanHash()
                                + "; actualPlanHash=" + materialized.replay().settlementPlanHash()
                                + "; expectedOrigin=" + replay.worldOrigin()
                                + "; actualOrigin=" + materialized.replay().worldOrigin()
                                + "; expectedBuildings=" + replay.buildings().hashCode()
                                + "; actualBuildings=" + materialized.replay().buildings().hashCode()
                                + "; centerEqual=" + materialized.citySpec().center()
                                .equals(blueprint.cities().get(index).center())
                                + "; districtsEqual=" + materialized.citySpec().districts()
                                .equals(blueprint.cities().get(index).districts())
                                + "; roadsEqual=" + materialized.citySpec().roadGraph()
                                .equals(blueprint.cities().get(index).roadGraph())
                                + "; entranceEqual=" + materialized.citySpec().officialEntrance()
                                .equals(blueprint.cities().get(index).officialEntrance())
                                + "; boundsEqual=" + materialized.citySpec().builtBounds()
                                .equals(blueprint.cities().get(index).builtBounds())
                                + "; earthworkEqual=" + materialized.citySpec().earthwork()
                                .equals(blueprint.cities().get(index).earthwork())
                                + "; expectedOfficialRoad=" + blueprint.cities().get(index)
                                .roadGraph().paths().stream()
                                .filter(path -> path.id().equals("official_access"))
                                .findFirst().orElse(null)
                                + "; actualOfficialRoad=" + materialized.citySpec()
                                .roadGraph().paths().stream()
                                .filter(path -> path.id().equals("official_access"))
                                .findFirst().orElse(null));
            }
            // Only cities that pass the drift check contribute plans and builds, so the returned
            // lists are always complete and in city order.
            cityPlans.add(materialized.cityPlan());
            builds.add(materialized.build());
        }
        return new RestoredFleet(blueprint, List.copyOf(cityPlans), List.copyOf(builds));
    }

    /**
     * Restores generator-8 blueprints without re-planning. Each city's plan comes from its
     * persisted payload, after checks on blueprint identity, dimension, assets, the regional
     * fleet, unique ids and primary-outpost bindings. Structures are then rebuilt, each building
     * POI is compared with its placement, and the single trader is derived again; any difference
     * throws.
     */
    private static RestoredFleet restoreCurrentV8FromReplay(
            WorldBlueprintV3 blueprint,
            String dimension,
            RuntimeAssetCatalog.Snapshot snapshot) {
        // Only this exact blueprint id with city layout version 8 is accepted.
        if (!"b7_settlements:city_world_v3_c3_lazy_v2".equals(blueprint.blueprintId())
                || blueprint.versions().cityLayoutVersion() != 8) {
            throw new IllegalArgumentException(
                    "current-v8 replay requires its exact persisted version identity");
        }
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("current-v8 replay dimension is required");
        }
        Objects.requireNonNull(snapshot, "current-v8 replay runtime assets");
        if (!snapshot.materializationReady() || snapshot.plannerBuildings().isEmpty()
                || snapshot.plannerRoads().isEmpty()) {
            throw new IllegalStateException(
                    "current-v8 replay assets are not materialization-ready: "
                            + snapshot.materializationReadiness().blockingReasons());
        }
        String assetCatalogHash = assetCatalogHash(snapshot);
        // Maps every sealed regional location id to its zone, ordinal and evidence. It also proves
        // that the location ids and the final city ids form the same set.
        Map<String, V8RegionalReplayAuthority> regionalFleet = requireCurrentV8RegionalFleet(blueprint);
        // Rejects repeated city ids, city UUIDs, settlement UUIDs or trader UUIDs across the
        // persisted materializations, before any per-city check runs.
        requireUniqueV8ReplayIds(blueprint.cityMaterializations());
        List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primarySpecs =
                blueprint.primaryTraderOutposts();
        WorldBlueprintV3.requirePrimaryTraderOutpostFleet(
                blueprint.cities(), primarySpecs, blueprint.startSpawn());
        // Maps city id to its position in cities(). Duplicate city ids were already rejected by
        // requireCurrentV8RegionalFleet, so each id maps to one index.
        Map<String, Integer> indexById = new LinkedHashMap<>();
        for (int i = 0; i < blueprint.cities().size(); i++) {
            indexById.put(blueprint.cities().get(i).id(), i);
        }
        List<RestoredPrimaryTraderOutpost> restoredPrimaryOutposts =
                new ArrayList<>(primarySpecs.size());
        // Each primary-outpost spec must resolve both its owner city and its outpost city, and the
        // outpost must sit at regional ordinal 1 with the trader UUID of its replay. It is then
        // checked against payload, geometry and receipts before being pinned to its build index.
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpostSpec : primarySpecs) {
            Integer ownerIndex =
                    indexById.get(outpostSpec.identity().owningCityId());
            Integer outpostIndex =
                    indexById.get(outpostSpec.identity().outpostCityId());
            if (ownerIndex == null || outpostIndex == null) {
                throw new IllegalStateException(
                        "current-v8 replay lacks a primary-outpost CitySpec binding");
            }
            WorldBlueprintV3.CitySpec ownerCity = blueprint.cities().get(ownerIndex);
            WorldBlueprintV3.CitySpec outpostCity = blueprint.cities().get(outpostIndex);
            WorldBlueprintV3.CityMaterializationSpec replay =
                    blueprint.cityMaterializations().get(outpostIndex);
            WorldBlueprintV3CityReplayPayload payload =
                    WorldBlueprintV3CityReplayPayload.requireCurrent(replay);
            V8RegionalReplayAuthority outpostAuthority =
                    regionalFleet.get(outpostSpec.identity().outpostCityId());
            if (outpostAuthority == null
                    || outpostAuthority.ordinal() != 1
                    || replay.trader() == null
                    || !outpostSpec.identity().traderUuid()
                    .equals(replay.trader().traderUuid())) {
                throw new IllegalStateException(
                        "current-v8 primary outpost differs from its TOTAL1 trader build");
            }
            // The payload must describe this city and this replay for the blueprint seed before
            // its terrain regions and hashes are compared with the outpost receipts.
            payload.requireCity(blueprint.worldSeed(), outpostCity, replay);
            requireCurrentV8PrimaryTraderOutpostBinding(
                    ownerCity, outpostCity, blueprint.startSpawn(), outpostSpec);
            requireCurrentV8PrimaryTraderOutpostReplayBinding(
                    outpostSpec, replay, payload, outpostAuthority);
            restoredPrimaryOutposts.add(
                    restorePinnedPrimaryTraderOutpost(
                            outpostSpec, outpostCity, outpostIndex, dimension));
        }
        // First pass: validate every city and restore its CityPlan from the payload. Structures
        // are built only after all plans are restored.
        List<CityPlan> cityPlans = new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3CityReplayPayload> payloads = new ArrayList<>(blueprint.cities().size());
        for (int index = 0; index < blueprint.cities().size(); index++) {
            WorldBlueprintV3.CitySpec city = blueprint.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay =
                    blueprint.cityMaterializations().get(index);
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException(
                        "current-v8 replay asset catalog hash differs; city="
                                + replay.cityId());
            }
            WorldBlueprintV3CityReplayPayload payload =
                    WorldBlueprintV3CityReplayPayload.requireCurrent(replay);
            payload.requireCity(blueprint.worldSeed(), city, replay);
            V8RegionalReplayAuthority regional = regionalFleet.get(city.id());
            if (regional == null) {
                throw new IllegalStateException(
                        "current-v8 replay lacks a matching sealed regional location: "
                                + city.id());
            }
            // Cross-checks the final city, its persisted replay and the payload plan against the
            // sealed regional evidence. This includes recomputed template and local road graph
            // hashes.
            requireCurrentV8RegionalBinding(
                    blueprint.worldSeed(), city, replay, payload, regional);
            cityPlans.add(payload.restoreCityPlan(
                    blueprint.worldSeed(), dimension, city, replay));
            payloads.add(payload);
        }
        List<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(cityPlans.size());
        for (int index = 0; index < cityPlans.size(); index++) {
            CityPlan cityPlan = cityPlans.get(index);
            WorldBlueprintV3.CitySpec city = blueprint.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay =
                    blueprint.cityMaterializations().get(index);
            // Rebuilds the structures from the restored plan with the same dimension and assets.
            // The payload then checks the build metadata against the build it recorded.
            SettlementStructureBuilder.BuildResult build =
                    new SettlementStructureBuilder().build(cityPlan, dimension, snapshot);
            payloads.get(index).requireBuildMetadata(build);
            SettlementPlan plan = cityPlan.settlementPlan();
            // POIs must map one-to-one onto buildings, because the loop below pairs pois[i] with
            // buildings[i].
            if (build.pois().size() != plan.buildings().size()) {
                throw new IllegalStateException(
                        "current-v8 replay produced no exact building mapping; city="
                                + replay.cityId());
            }
            int restoredTraderIndex = -1;
            for (int buildingIndex = 0; buildingIndex < build.pois().size();
                 buildingIndex++) {
                PoiRecord poi = build.pois().get(buildingIndex);
                BuildingPlacement placement = plan.buildings().get(buildingIndex);
                // Each POI must repeat its placement's settlement, asset, dimension, rotation,
                // mirror and seed. Any mismatch means the rebuild produced different structures.
                if (!poi.settlementUuid().equals(plan.settlementId())
                        || !poi.buildingId().equals(placement.buildingAssetId())
                        || !poi.dimension().equals(dimension)
                        || poi.quarterTurnsClockwise()
                        != placement.rotation().quarterTurnsClockwise()
                        || poi.mirror() != placement.mirror()
                        || poi.generationSeed() != placement.placementSeed()) {
                    throw new IllegalStateException(
                            "current-v8 replay building result differs from payload; city="
                                    + replay.cityId());
                }
                // At most one POI may carry a trader anchor, and its index identifies the trader
                // building.
                if (poi.traderAnchor() != null) {
                    if (restoredTraderIndex >= 0) {
                        throw new IllegalStateException(
                                "current-v8 replay produced two traders; city="
                                        + replay.cityId());
                    }
                    restoredTraderIndex = buildingIndex;
                }
            }
            WorldBlueprintV3.TraderSpec restoredTrader = null;
            if (restoredTraderIndex >= 0) {
                PoiRecord traderPoi = build.pois().get(restoredTraderIndex);
                BuildingPlacement placement = plan.buildings().get(restoredTraderIndex);
                WorldPoint point = traderPoi.traderAnchor().position();
                // Rebuilds the TraderSpec exactly as materializeCity does, so that comparing it
                // with the persisted trader using Objects.equals is an exact check.
                restoredTrader = new WorldBlueprintV3.TraderSpec(
                        traderPoi.poiUuid().toString(), placement.buildingAssetId(),
                        placement.plot().id(),
                        new WorldBlueprintV3.Point(point.x(), point.z()), point.y());
            }
            // The trader spec, trader count, settlement id, seed, dimension, POI UUID order and
            // trader POI UUID must all match. A city without a trader must also have a null trader
            // POI UUID in its settlement.
            if (!Objects.equals(replay.trader(), restoredTrader)
                    || city.traderCount() != (restoredTrader == null ? 0 : 1)
                    || !build.settlement().settlementUuid().equals(plan.settlementId())
                    || build.settlement().generationSeed() != plan.seed()
                    || !build.settlement().dimension().equals(dimension)
                    || !build.settlement().poiUuids()
                    .equals(build.pois().stream().map(PoiRecord::poiUuid).toList())
                    || !Objects.equals(
                    build.settlement().traderPoiUuid(),
                    restoredTrader == null ? null
                            : UUID.fromString(restoredTrader.traderUuid()))) {
                throw new IllegalStateException(
                        "current-v8 replay build metadata differs from FINAL authority; city="
                                + replay.cityId());
            }
            builds.add(build);
        }
        return new RestoredFleet(blueprint, List.copyOf(cityPlans),
                List.copyOf(builds), restoredPrimaryOutposts);
    }

    /**
     * Checks a primary outpost spec against its owner city and outpost city. It compares ids,
     * zones and the canonical UUID text, and requires the gateway to lie on the owner's built edge
     * for the CITY_EDGE tier. Bounds and entrance must be identical, there must be one trader,
     * road edge ids and gap must match, the edge must be vehicle-eligible, no part may be null,
     * and the receipt status must be known. Geometry is checked afterwards by WorldBlueprintV3.
     */
    static void requireCurrentV8PrimaryTraderOutpostBinding(
            WorldBlueprintV3.CitySpec ownerCity,
            WorldBlueprintV3.CitySpec outpostCity,
            WorldBlueprintV3.SpawnSpec spawn,
            WorldBlueprintV3.PrimaryTraderOutpostSpec primary) {
        Objects.requireNonNull(ownerCity, "current-v8 primary outpost owner");
        Objects.requireNonNull(outpostCity, "current-v8 primary outpost CitySpec");
        Objects.requireNonNull(spawn, "current-v8 primary outpost spawn");
        Objects.requireNonNull(primary, "current-v8 primary outpost authority");
        if (!primary.identity().outpostCityId().equals(outpostCity.id())
                || !primary.identity().owningCityId().equals(ownerCity.id())
                || primary.identity().zone() != ownerCity.zone()
                || primary.identity().zone() != outpostCity.zone()
                || !UUID.fromString(primary.identity().traderUuid()).toString()
                .equals(primary.identity().traderUuid())
                || (primary.gatewaySelectionTier()
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                && !ownerCity.builtBounds().onEdge(
                primary.cityTraderGateway().point()))
                || !outpostCity.builtBounds().equals(primary.builtBounds())
                || !outpostCity.officialEntrance().equals(primary.entrance())
                || outpostCity.traderCount() != 1
                || !primary.roadEdge().owningCityId().equals(ownerCity.id())
                || !primary.roadEdge().outpostCityId().equals(outpostCity.id())
                || primary.roadEdge().shortestBoundsGapBlocks()
                != ownerCity.builtBounds().gap(primary.builtBounds())
                || !primary.roadEdge().vehicleEligible()
                || primary.cityTraderGateway() == null
                || primary.reservedOutpostEnvelope() == null
                || primary.roadEdge().gatewayRoadEnvelope() == null
                || primary.entrance() == null
                || primary.gateway() == null
                || primary.templateBinding() == null
                || primary.exactReceipts() == null
                || primary.exactReceipts().status()
                == WorldBlueprintV3.PrimaryTraderOutpostExactReceiptStatus.UNKNOWN) {
            throw new IllegalArgumentException(
                    "current-v8 primary outpost binding differs from FINAL CitySpec");
        }
        WorldBlueprintV3.requirePrimaryTraderOutpostGeometry(
                ownerCity, outpostCity, spawn, primary);
    }

    /**
     * Lookup result for one regional location: its zone, its index within its plan, the location
     * and its local-layout evidence. Negative ordinals and null parts are rejected.
     */
    private record V8RegionalReplayAuthority(
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.Location location,
            LocalLayoutEvidence evidence) {
        private V8RegionalReplayAuthority {
            Objects.requireNonNull(zone, "v8 replay regional zone");
            Objects.requireNonNull(location, "v8 replay regional location");
            Objects.requireNonNull(evidence, "v8 replay regional evidence");
            if (ordinal < 0) {
                throw new IllegalArgumentException(
                        "negative v8 regional location ordinal");
            }
        }
    }

    // The persisted materialization must match the sealed local template it was replayed from.
    private static void requirePersistedC3Replay(
            WorldBlueprintV3.CityMaterializationSpec replay,
            C3TemplateReplay expected) {
        // Recomputes the city UUID as a name-based UUID of the seed and location id. It then
        // compares id, UUIDs, seed, layout variant (the district count), layout version, both
        // hashes, world origin and building specs with the persisted record.
        var template = expected.template();
        var evidence = expected.evidence();
        var expectedOrigin = expected.worldOrigin();
        String expectedUuid = UUID.nameUUIDFromBytes((
                "dtc-city-v3:" + expected.plan().worldSeed()
                        + ":" + expected.location().id())
                .getBytes(StandardCharsets.UTF_8)).toString();
        if (!replay.cityId().equals(expected.location().id())
                || !replay.cityUuid().equals(expectedUuid)
                || !replay.settlementUuid().equals(
                template.settlementPlan().settlementId().toString())
                || replay.settlementSeed() != evidence.layoutSeed()
                || replay.layoutVariant() != evidence.districtCount()
                || replay.layoutVersion() != evidence.layoutVersion()
                || !replay.assetCatalogHash().equals(evidence.assetCatalogHash())
                || !replay.settlementPlanHash().equals(
                evidence.settlementPlanHash())
                || !replay.worldOrigin().equals(expectedOrigin)
                || !replay.buildings().equals(
                buildingSpecs(template.settlementPlan()))) {
            throw new IllegalStateException(
                    "persisted C3 materialization differs from its sealed local template: city="
                            + replay.cityId());
        }
    }

    /**
     * Ties an outpost spec to its replay and regional authority. The ordinal, id, primary trader
     * role, trader UUID, asset and template hashes, gateway and envelope must all agree. Each
     * exact receipt must also match: the hydrology hash against the envelope certificate, and the
     * terrain, build metadata and road edge hashes.
     */
    private static void requireCurrentV8PrimaryTraderOutpostReplayBinding(
        WorldBlueprintV3.PrimaryTraderOutpostSpec outpost,
        WorldBlueprintV3.CityMaterializationSpec materialization,
        WorldBlueprintV3CityReplayPayload payload,
        V8RegionalReplayAuthority authority
    ) {
        RegionalSettlementPlan.Location location = authority.location();
        LocalLayoutEvidence evidence = authority.evidence();
        LocalEnvelopeCertificate certificate = location.localEnvelopeCertificate().orElseThrow();
        if (authority.ordinal() != outpost.identity().totalPlaceOrdinal()
            || !location.id().equals(outpost.identity().outpostCityId())
            || location.traderRole() != RegionalSettlementPlan.TraderRole.PRIMARY
            || materialization.trader() == null
            || !materialization.trader().traderUuid().equals(outpost.identity().traderUuid())
            || !materialization.assetCatalogHash().equals(outpost.templateBinding().assetCatalogHash())
            || !evidence.templateHash().equals(outpost.templateBinding().templateHash())
            || !location.gateway().orElseThrow().equals(outpost.gateway())
            || !location.localPlaceEnvelope().orElseThrow().equals(outpost.reservedOutpostEnvelope())
            || !certificate.certificateHash().equals(outpost.exactReceipts().hydrologyHash())
            || !WorldBlueprintV3.PrimaryTraderOutpostExactReceipts.terrainHash(payload.terrainRegions())
                .equals(outpost.exactReceipts().terrainHash())
            || !payload.buildMetadataHash().equals(outpost.exactReceipts().buildMetadataHash())
            || !outpost.roadEdge().edgeHash().equals(outpost.exactReceipts().roadEdgeHash())) {
            throw new IllegalStateException(
                "current-v8 primary outpost differs from its replay payload or receipts"
            );
        }
    }

    /**
     * Validates the id, index and dimension up front with an IllegalArgumentException, then builds
     * the record, whose constructor repeats the same checks.
     */
    static RestoredPrimaryTraderOutpost restorePinnedPrimaryTraderOutpost(
        WorldBlueprintV3.PrimaryTraderOutpostSpec authority,
        WorldBlueprintV3.CitySpec outpostCity,
        int cityBuildIndex,
        String dimensionId
    ) {
        Objects.requireNonNull(authority, "pinned primary outpost authority");
        Objects.requireNonNull(outpostCity, "pinned primary outpost CitySpec");
        if (!authority.identity().outpostCityId().equals(outpostCity.id())
            || cityBuildIndex < 0
            || dimensionId == null
            || dimensionId.isBlank()) {
            throw new IllegalArgumentException(
                "pinned primary outpost does not resolve an existing city build"
            );
        }
        return new RestoredPrimaryTraderOutpost(
            authority,
            outpostCity,
            cityBuildIndex,
            dimensionId
        );
    }

    /**
     * Builds the id-to-authority map from the regional plans. There must be one plan per macro
     * zone in progression order, each version 5, on the blueprint seed and sealed. Every location
     * must be sealed, carry local-layout evidence and have an id unique across all zones. The
     * stored ordinal is the index within the location's own plan.
     */
    private static Map<String, V8RegionalReplayAuthority> requireCurrentV8RegionalFleet(
        WorldBlueprintV3 blueprint
    ) {
        List<RegionalSettlementPlan> regionalPlans = blueprint.regionalPlans();
        List<MacroZone> progressionOrder = MacroZone.progressionOrder();
        if (regionalPlans.size() != progressionOrder.size()
            || !regionalPlans.stream().map(RegionalSettlementPlan::zone).toList().equals(progressionOrder)) {
            throw new IllegalStateException("current-v8 replay requires five ordered regional plans");
        }
        LinkedHashMap<String, V8RegionalReplayAuthority> authorities =
            new LinkedHashMap<>();
        for (RegionalSettlementPlan plan : regionalPlans) {
            if (plan.planVersion() != 5
                || plan.worldSeed() != blueprint.worldSeed()
                || !plan.sealed()) {
                throw new IllegalStateException(
                    "current-v8 replay regional plan is not the sealed current authority: "
                        + plan.zone()
                );
            }
            for (int i = 0; i < plan.locations().size(); i++) {
                var location = plan.locations().get(i);
                // Evidence is read before the seal check, so a location without evidence fails
                // with that message even if it is also unsealed.
                var evidence = location.localLayoutEvidence().orElseThrow(
                    () -> new IllegalStateException(
                        "current-v8 replay location lacks local-layout evidence: "
                            + location.id()
                    )
                );
                if (!location.sealed()) {
                    throw new IllegalStateException(
                        "current-v8 replay location is not fully sealed: "
                            + location.id()
                    );
                }
                if (authorities.put(
                    location.id(),
                    new V8RegionalReplayAuthority(
                        plan.zone(),
                        i,
                        location,
                        evidence
                    )
                ) != null) {
                    throw new IllegalStateException(
                        "current-v8 replay repeats a regional city id: " + location.id()
                    );
                }
            }
        }
        // The city ids must contain no duplicates and must equal the location ids exactly. This
        // gives a one-to-one match between regional locations and final cities.
        var cityIds = blueprint.cities().stream()
            .map(WorldBlueprintV3.CitySpec::id)
            .collect(Collectors.toSet());
        if (cityIds.size() != blueprint.cities().size()
            || !authorities.keySet().equals(cityIds)) {
            throw new IllegalStateException(
                "current-v8 replay regional locations and FINAL cities are not bijective"
            );
        }
        return Map.copyOf(authorities);
    }

    /**
     * Rejects any repeat of a city id, city UUID, settlement UUID or non-null trader UUID across
     * all materializations. Each kind of id has its own set, so cities without a trader never
     * clash on trader UUIDs.
     */
    static void requireUniqueV8ReplayIds(
        List<WorldBlueprintV3.CityMaterializationSpec> materializations
    ) {
        Objects.requireNonNull(materializations, "current-v8 replay materializations");
        var cityIds = new HashSet<String>();
        var cityUuids = new HashSet<Object>();
        var settlementUuids = new HashSet<String>();
        var traderUuids = new HashSet<Object>();
        for (WorldBlueprintV3.CityMaterializationSpec materialization : materializations) {
            Objects.requireNonNull(materialization, "current-v8 replay materialization");
            if (!cityIds.add(materialization.cityId())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a city id: "
                        + materialization.cityId()
                );
            }
            if (!cityUuids.add(materialization.cityUuid())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a city UUID: "
                        + materialization.cityUuid()
                );
            }
            if (!settlementUuids.add(materialization.settlementUuid())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a settlement UUID: "
                        + materialization.settlementUuid()
                );
            }
            if (materialization.trader() != null
                && !traderUuids.add(materialization.trader().traderUuid())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a trader UUID: "
                        + materialization.trader().traderUuid()
                );
            }
        }
    }

    /**
     * Derives from a sealed location everything it implies for a final city: gateway point,
     * entrance, expected settlement size and id, world origin, plan hash, layout variant ordinal,
     * template hash and local road graph hash. All of these must match the city, the replay and
     * the payload plan. The terrain union and the gateway road heights are then checked as well.
     */
    private static void requireCurrentV8RegionalBinding(
        long worldSeed,
        WorldBlueprintV3.CitySpec city,
        WorldBlueprintV3.CityMaterializationSpec materialization,
        WorldBlueprintV3CityReplayPayload payload,
        V8RegionalReplayAuthority authority
    ) {
        RegionalSettlementPlan.Location location = authority.location();
        LocalLayoutEvidence evidence = authority.evidence();
        SettlementPlan plan = payload.settlementPlan();
        LocalPlaceGateway gateway = location.gateway().orElseThrow();
        RegionalRouteAnchor anchor = location.routeAnchor().orElseThrow();
        // The gateway point is the location centre plus the gateway's relative offset, and
        // overflow throws. For example, centre (1000, -200) with offset (12, -3) gives (1012,
        // -203).
        WorldBlueprintV3.Point gatewayPoint = new WorldBlueprintV3.Point(
            Math.addExact(location.center().x(), gateway.relativePoint().x()),
            Math.addExact(location.center().z(), gateway.relativePoint().z())
        );
        // Maps the gateway's outward enum onto the blueprint direction. The expected entrance then
        // combines the point, the direction and its axis.
        WorldBlueprintV3.Direction outward = switch (gateway.outward()) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
        var entrance = new WorldBlueprintV3.EntranceSpec(
            gatewayPoint,
            outward,
            outward.axis()
        );
        // District and plot totals come from the final city spec. They must agree with the
        // location's plot count, the plan's buildings and the replay's building list.
        int districtCount = city.districts().size();
        int plotTotal = city.districts().stream()
            .mapToInt(district -> district.plots().size())
            .sum();
        boolean traderRequired = location.traderRole() != RegionalSettlementPlan.TraderRole.NONE;
        // A location is a primary outpost only if the schedule marks this ordinal for plan version
        // 5 and the location is a hamlet with a primary trader. Such outposts are expected to be
        // sized TOWN, not OUTPOST.
        boolean primaryOutpost =
            C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                5,
                authority.zone(),
                authority.ordinal()
            )
                && location.role() == RegionalSettlementPlan.LocationRole.HAMLET
                && location.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY;
        SettlementSize expectedSize = primaryOutpost
            ? SettlementSize.TOWN
            : switch (location.role()) {
                case CAPITAL -> SettlementSize.CITY;
                case TRADER_TOWN, SMALL_TOWN, VILLAGE -> SettlementSize.TOWN;
                case HAMLET -> SettlementSize.OUTPOST;
            };
        // The settlement id depends only on layout seed and size, so a wrong size also changes the
        // expected id.
        UUID settlementId = SettlementPlan.deterministicId(
            evidence.layoutSeed(),
            expectedSize
        );
        // The world origin is the location centre plus the evidence's origin offset, the same sum
        // that C3TemplateReplay.worldOrigin computes.
        WorldBlueprintV3.Point expectedOrigin = new WorldBlueprintV3.Point(
            Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
            Math.addExact(location.center().z(), evidence.worldOriginOffset().z())
        );
        String planHash = settlementPlanHash(plan);
        String roleNote = "C3 local layout role=" + location.role().serializedName();
        // Returns 0 for the exact variant name, 1..31 for a recognised fallback, and -1 otherwise.
        // A value of -1 fails the binding below.
        int layoutVariantOrdinal = currentV8LayoutVariantOrdinal(
            evidence.layoutVariant(),
            location,
            districtCount,
            primaryOutpost
        );
        String templateHash = currentV8TemplateHash(
            worldSeed,
            authority,
            layoutVariantOrdinal,
            city
        );
        // All identity, size, seed, version, district, hash, origin, entrance and anchor
        // comparisons must hold together. A single mismatch throws a message that lists the
        // expected and actual values for every field.
        if (!location.id().equals(city.id())
            || !location.id().equals(materialization.cityId())
            || authority.zone() != city.zone()
            || !city.center().equals(new WorldBlueprintV3.Point(
                location.center().x(),
                location.center().z()
            ))
            || city.baseY() != location.surfaceY()
            || location.plotCount() != plotTotal
            || plotTotal != plan.buildings().size()
            || plotTotal != materialization.buildings().size()
            || traderRequired != (city.traderCount() == 1)
            || traderRequired != (materialization.trader() != null)
            || city.hasFutureLargePoiSocket()
                != (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)
            || plan.requestedSize() != expectedSize
            || plan.actualSize() != expectedSize
            || !plan.notes().contains(roleNote)
            || !plan.settlementId().equals(settlementId)
            || !plan.settlementId().toString().equals(materialization.settlementUuid())
            || plan.seed() != evidence.layoutSeed()
            || plan.seed() != materialization.settlementSeed()
            || evidence.layoutVersion() != materialization.layoutVersion()
            || evidence.layoutVersion() != plan.materializedLayoutVersion()
            || evidence.districtCount() != districtCount
            || districtCount != materialization.layoutVariant()
            || districtCount != plan.cityLayout().districts().size()
            || layoutVariantOrdinal < 0
            || !evidence.assetCatalogHash().equals(materialization.assetCatalogHash())
            || !evidence.settlementPlanHash().equals(planHash)
            || !evidence.settlementPlanHash()
                .equals(materialization.settlementPlanHash())
            || !evidence.templateHash().equals(templateHash)
            || !expectedOrigin.equals(materialization.worldOrigin())
            || !entrance.equals(city.officialEntrance())
            || anchor.worldPoint().x() != gatewayPoint.x()
            || anchor.worldPoint().z() != gatewayPoint.z()
            || !evidence.localRoadGraphHash()
                .equals(
                    currentV8LocalRoadGraphHash(
                        city,
                        location.center()
                    )
                )) {
            throw new IllegalStateException(
                "current-v8 FINAL city differs from sealed regional evidence: city="
                    + city.id()
                    + "; world_seed="
                    + worldSeed
                    + "; layout_variant_ordinal="
                    + layoutVariantOrdinal
                    + "; evidence_template_hash="
                    + evidence.templateHash()
                    + "; expected_template_hash="
                    + templateHash
                    + "; evidence_road_hash="
                    + evidence.localRoadGraphHash()
                    + "; expected_road_hash="
                    + currentV8LocalRoadGraphHash(
                        city,
                        location.center()
                    )
                    + "; evidence_plan_hash="
                    + evidence.settlementPlanHash()
                    + "; actual_plan_hash="
                    + planHash
                    + "; expected_origin="
                    + expectedOrigin
                    + "; actual_origin="
                    + materialization.worldOrigin()
                    + "; expected_entrance="
                    + entrance
                    + "; actual_entrance="
                    + city.officialEntrance()
                    + "; expected_size="
                    + expectedSize
                    + "; requested_size="
                    + plan.requestedSize()
                    + "; actual_size="
                    + plan.actualSize()
                    + "; location_id="
                    + location.id()
                    + "; materialization_id="
                    + materialization.cityId()
                    + "; location_center="
                    + location.center()
                    + "; city_center="
                    + city.center()
                    + "; location_y="
                    + location.surfaceY()
                    + "; city_y="
                    + city.baseY()
                    + "; location_plots="
                    + location.plotCount()
                    + "; city_plots="
                    + plotTotal
                    + "; settlement_plots="
                    + plan.plots().size()
                    + "; settlement_buildings="
                    + plan.buildings().size()
                    + "; replay_buildings="
                    + materialization.buildings().size()
                    + "; trader_required="
                    + traderRequired
                    + "; city_traders="
                    + city.traderCount()
                    + "; replay_trader="
                    + (materialization.trader() != null)
                    + "; city_future_socket="
                    + city.hasFutureLargePoiSocket()
                    + "; expected_future_socket="
                    + (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)
                    + "; expected_role_note="
                    + roleNote
                    + "; settlement_notes="
                    + plan.notes()
                    + "; expected_settlement_id="
                    + settlementId
                    + "; settlement_id="
                    + plan.settlementId()
                    + "; replay_settlement_id="
                    + materialization.settlementUuid()
                    + "; evidence_seed="
                    + evidence.layoutSeed()
                    + "; settlement_seed="
                    + plan.seed()
                    + "; replay_seed="
                    + materialization.settlementSeed()
                    + "; evidence_layout_version="
                    + evidence.layoutVersion()
                    + "; settlement_layout_version="
                    + plan.materializedLayoutVersion()
                    + "; replay_layout_version="
                    + materialization.layoutVersion()
                    + "; evidence_districts="
                    + evidence.districtCount()
                    + "; city_districts="
                    + districtCount
                    + "; replay_layout_variant="
                    + materialization.layoutVariant()
                    + "; settlement_districts="
                    + plan.cityLayout().districts().size()
                    + "; evidence_assets="
                    + evidence.assetCatalogHash()
                    + "; replay_assets="
                    + materialization.assetCatalogHash()
                    + "; route_anchor="
                    + anchor.worldPoint()
                    + "; expected_gateway="
                    + gatewayPoint
            );
        }
        // Terrain regions from the payload must unite exactly to the sealed BUILT_CORE. Then the
        // end heights of official_access are compared with the route anchor's natural height.
        requireC3LocalPlaceEnvelope(location, payload.terrainRegions());
        requirePersistedC3GatewayRoadHeights(
            city.id(),
            city.roadGraph(),
            city.roadGraph(),
            anchor.naturalFirstAirY()
        );
    }

    /**
     * Checks the evidence's layout variant string. Example: for role R with 9 plots and 2
     * districts the expected text is c3/R/plots_9/districts_2. An exact match returns 0, the same
     * text followed by /fallback_7 returns 7, and fallback numbers outside 1..31 or non-numeric
     * tails return -1.
     */
    private static int currentV8LayoutVariantOrdinal(
        String layoutVariant,
        RegionalSettlementPlan.Location location,
        int districtCount,
        boolean primaryOutpost
    ) {
        String expectedLayoutVariant =
            "c3/"
                + (primaryOutpost
                    ? "primary_trader_outpost"
                    : location.role().serializedName())
                + "/plots_"
                + location.plotCount()
                + "/districts_"
                + districtCount;
        if (expectedLayoutVariant.equals(layoutVariant)) return 0;
        String fallbackPrefix = expectedLayoutVariant + "/fallback_";
        if (!layoutVariant.startsWith(fallbackPrefix)) return -1;
        try {
            int fallbackOrdinal = Integer.parseInt(
                layoutVariant.substring(fallbackPrefix.length())
            );
            return fallbackOrdinal >= 1 && fallbackOrdinal <= 31
                ? fallbackOrdinal
                : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Computes SHA-256 over a pipe-joined string. The string holds the evidence and location
     * fields, the variant ordinal, gateway offset and outward name, the constant 48, whether this
     * is the START_FOREST capital, and the city's socket flag. Field order and separators are part
     * of the hashed text, so changing either alters every expected template hash.
     */
    private static String currentV8TemplateHash(
        long worldSeed,
        V8RegionalReplayAuthority authority,
        int layoutVariantOrdinal,
        WorldBlueprintV3.CitySpec city
    ) {
        RegionalSettlementPlan.Location location = authority.location();
        LocalLayoutEvidence evidence = authority.evidence();
        LocalPlaceGateway gateway = location.gateway().orElseThrow();
        boolean startCapital =
            authority.zone() == MacroZone.START_FOREST
                && location.role() == RegionalSettlementPlan.LocationRole.CAPITAL;
        return CityWorldV3Math.sha256((
            evidence.schemaVersion()
                + "|"
                + worldSeed
                + "|"
                + authority.zone().serializedName()
                + "|"
                + authority.ordinal()
                + "|"
                + location.role().serializedName()
                + "|"
                + location.traderRole().serializedName()
                + "|"
                + location.id()
                + "|"
                + evidence.layoutSeed()
                + "|"
                + location.plotCount()
                + "|"
                + layoutVariantOrdinal
                + "|"
                + evidence.districtCount()
                + "|"
                + evidence.layoutVersion()
                + "|"
                + evidence.worldOriginOffset().x()
                + ","
                + evidence.worldOriginOffset().z()
                + "|"
                + evidence.assetCatalogHash()
                + "|"
                + evidence.settlementPlanHash()
                + "|"
                + evidence.localRoadGraphHash()
                + "|"
                + evidence.envelopeHash()
                + "|"
                + gateway.relativePoint().x()
                + ","
                + gateway.relativePoint().z()
                + "|"
                + gateway.outward().serializedName()
                + "|48|"
                + startCapital
                + "|"
                + city.hasFutureLargePoiSocket()
        ).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Recomputes the local road graph hash stored in the evidence. Centre lines are shifted by
     * minus the location centre; for example, point (1012, -203) with centre (1000, -200) becomes
     * (12, -3). The graph keeps its version and node lists and is encoded with the graph codec's
     * canonical bytes before hashing.
     */
    private static String currentV8LocalRoadGraphHash(
        WorldBlueprintV3.CitySpec city,
        RegionalSettlementPlan.Point origin
    ) {
        // Paths are hashed relative to the place centre, with the per-path lists replaced by fixed values.
        var roadPaths = city.roadGraph().paths().stream()
            .map(path -> new WorldBlueprintV3.RoadPath(
                path.id(),
                path.fromNodeId(),
                path.toNodeId(),
                path.roadClass(),
                path.widthBlocks(),
                path.materialProfile(),
                path.centerLine().stream()
                    .map(point -> new WorldBlueprintV3.Point(
                        Math.subtractExact(point.x(), origin.x()),
                        Math.subtractExact(point.z(), origin.z())
                    ))
                    .toList(),
                path.technicalStraight(),
                path.plannedStraight(),
                List.of(),
                Collections.nCopies(
                    path.horizontalBlocks() + 1,
                    Math.multiplyExact(64, 2)
                ),
                path.flatRanges()
            ))
            .toList();
        var normalizedGraph = new WorldBlueprintV3.RoadGraphSpec(
            city.roadGraph().planVersion(),
            city.roadGraph().districtNodeIds(),
            city.roadGraph().plotNodeIds(),
            roadPaths
        );
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
            WorldBlueprintV3.RoadGraphSpec.CODEC,
            normalizedGraph
        ));
    }

    /**
     * Road planning result for one city: graph, official entrance, built bounds, per-plot entrance
     * points, and the chosen bridges copied to an immutable list.
     */
    record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph,
                     WorldBlueprintV3.EntranceSpec entrance,
                     WorldBlueprintV3.Bounds builtBounds,
                     Map<String, WorldBlueprintV3.Point> plotEntrances,
                     List<WorldBlueprintV3.BridgeSpec> bridges) {
        RoadBuild {
            bridges = List.copyOf(bridges);
        }
    }

    /**
     * One terrain rectangle of a road, tied to its path and to the centre-line segment that ends
     * at segmentIndex. The index must be in 1..size-1 so that both segment endpoints exist.
     */
    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path,
                                     int segmentIndex,
                                     TerrainRegion.Rect bounds) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

    /**
     * Core step shared by prepare and restore. It anchors the plan's footprint at a world origin,
     * sets base, district and cell heights, builds or replays the road graph, and adds road and
     * outpost pad terrain regions. It then runs the structure builder, maps the single trader, and
     * assembles the CitySpec and replay record. persistedSnapshot switches heights, earthwork and,
     * with a template, roads to stored values.
     */
    private static MaterializedCity materializeCity(
            WorldBlueprintV3 blueprint,
            WorldBlueprintV3.CitySpec skeleton,
            SettlementPlan plan,
            int layoutVariant,
            String cityName,
            RuntimeAssetCatalog.Snapshot assetSnapshot,
            String assetCatalogHash,
            NaturalHeightView naturalHeights,
            int bridgeVariant,
            boolean optionalBridges,
            WorldBlueprintV3.Point originOverride,
            WorldBlueprintV3.CitySpec persistedSnapshot,
            C3TemplateReplay templateTransition
    ) {
        boolean regionalPlan = !blueprint.regionalPlans().isEmpty();
        // Regional blueprints need a template replay, and non-regional ones must not have one.
        if (regionalPlan != (templateTransition != null)) {
            throw new IllegalStateException("C3 materialization requires exactly one sealed template replay");
        }
        // The caller must pass the template's own plan, its district count as the variant, and the
        // evidence's asset hash. This prevents mixing inputs from different sources.
        if (templateTransition != null && (!plan.equals(templateTransition.template().settlementPlan())
                || layoutVariant != templateTransition.evidence().districtCount()
                || !assetCatalogHash.equals(templateTransition.evidence().assetCatalogHash()))) {
            throw new IllegalStateException("C3 materializer input differs from its sealed local template");
        }
        // A sealed C3 template already determines its roads, so bridges cannot be requested while
        // it is replayed.
        if (templateTransition != null && optionalBridges) {
            throw new IllegalStateException("sealed C3 local template does not authorize a replay-time bridge choice");
        }
        CityFootprint footprint = CityFootprint.build(
                plan,
                assetSnapshot,
                assetSnapshot.worldgenConfiguration().terrainRules().lotSizeBlocks());
        // The origin comes first from the template evidence, then from a persisted override, and
        // otherwise from centring the footprint on the skeleton centre. For example, centre x 500
        // with footprint centreX 40 gives originX 460. A template origin and a different override
        // throw.
        WorldBlueprintV3.Point templateOrigin = templateTransition == null ? null : templateTransition.worldOrigin();
        if (templateOrigin != null && originOverride != null && !templateOrigin.equals(originOverride)) {
            throw new IllegalStateException("persisted C3 world origin differs from local-layout evidence");
        }
        int originX = templateOrigin != null
                ? templateOrigin.x()
                : originOverride == null
                ? skeleton.center().x() - footprint.bounds().centerX()
                : originOverride.x();
        int originZ = templateOrigin != null
                ? templateOrigin.z()
                : originOverride == null
                ? skeleton.center().z() - footprint.bounds().centerZ()
                : originOverride.z();
        // Fresh cities sample natural height at the centre, while persisted cities reuse their
        // stored base Y. For C3 cities the result must equal the sealed location's surface Y.
        int baseY = persistedSnapshot == null
                ? naturalHeights.firstAirY(skeleton.center().x(), skeleton.center().z(), skeleton.zone())
                : persistedSnapshot.baseY();
        if (templateTransition != null
                && baseY != templateTransition.location().surfaceY()) {
            throw new IllegalStateException("C3 materializer base height differs from sealed native location evidence");
        }
        boolean c3Generator = CityWorldV3Versions.usesC3GenerationContracts(
                blueprint.versions().generatorVersion());
        // Lot rectangles in world coordinates, keyed by plot id with the lot: prefix removed. Road
        // regions are skipped because roads get their own regions later, from the final road
        // graph.
        Map<String, TerrainRegion.Rect> rectsByLot = new HashMap<>();
        for (CityFootprint.RegionSpec local : footprint.regions()) {
            if (local.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect absolute = local.bounds().moved(originX, originZ);
            if (local.id().startsWith("lot:")) {
                rectsByLot.put(local.id().substring("lot:".length()), absolute);
            }
        }
        // Fresh cities derive district heights from terrain. Persisted cities read them back,
        // validated against the plan's district list.
        Map<String, Integer> baseYsByDistrict = persistedSnapshot == null
                ? districtBaseYs(blueprint.worldSeed(), plan, originX, originZ, baseY, skeleton.zone(),
                naturalHeights, c3Generator)
                : persistedDistrictBaseYs(plan, persistedSnapshot);
        // Per-grid-cell heights derived from the district heights. Surface normalization runs only
        // for city layout version 8.
        Map<GridPos, Integer> cellHeights = cellHeights(
                plan,
                baseYsByDistrict,
                footprint,
                blueprint.versions().cityLayoutVersion() == 8);
        ArrayList<TerrainRegion> regions = new ArrayList<>();
        // Non-road regions become terrain regions at their cell's height, falling back to base Y
        // for cells that have no height.
        for (CityFootprint.RegionSpec local : footprint.regions()) {
            if (local.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect absolute = local.bounds().moved(originX, originZ);
            int cellBaseY = cellHeights.getOrDefault(local.heightCell(), baseY);
            regions.add(new TerrainRegion(local.id(), local.kind(), absolute, cellBaseY));
        }
        // True unless terrain profile 3 is used. The same flag acts as 3D mode in road planning
        // and as the sidewalk switch for road footprints.
        boolean requiresBridgeIntent = blueprint.versions().terrainProfileVersion() != 3;
        RoadBuild roads;
        // Roads come from one of three sources. Persisted C3 cities reuse their stored roads.
        // Non-regional cities plan curved roads with optional bridges. Fresh C3 cities replay the
        // sealed horizontal paths with terrain-bound heights and the route anchor's natural height
        // at the gateway.
        if (templateTransition != null && persistedSnapshot != null) {
            HashMap<String, WorldBlueprintV3.Point> plotEntrances = new HashMap<>();
            for (WorldBlueprintV3.DistrictSpec district : persistedSnapshot.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                    // Plot ids must be unique across all districts, because their entrances are
                    // keyed by id.
                    if (plotEntrances.put(plot.id(), plot.entrance()) != null) {
                        throw new IllegalStateException("persisted C3 city repeats plot entrance " + plot.id());
                    }
                }
            }
            // A persisted C3 city replays its saved road graph, gateway and bounds without bridges.
            roads = new RoadBuild(
                    persistedSnapshot.roadGraph(),
                    persistedSnapshot.officialEntrance(),
                    persistedSnapshot.builtBounds(),
                    Map.copyOf(plotEntrances),
                    List.of());
        } else if (templateTransition == null) {
            roads = curvedRoadGraph(
                    blueprint.worldSeed(), skeleton, plan, originX, originZ, rectsByLot, baseY, cellHeights,
                    bridgeVariant, optionalBridges, requiresBridgeIntent, c3Generator);
        } else {
            roads = curvedRoadGraph(
                    blueprint.worldSeed(), skeleton.id(), skeleton.zone(),
                    templateTransition.template().materializerGateway().outward(), plan, originX, originZ,
                    rectsByLot, baseY, cellHeights, bridgeVariant, false, requiresBridgeIntent, c3Generator,
                    true,
                    translatedC3HorizontalPaths(
                            templateTransition.template().localRoadGraph(),
                            templateTransition.location().center().x(),
                            templateTransition.location().center().z()),
                    templateTransition.location().routeAnchor().orElseThrow().naturalFirstAirY());
        }
        // Every C3 result is checked against the template's horizontal geometry. Persisted cities
        // also compare their stored graph, entrance, bounds and official_access end heights.
        if (templateTransition != null) {
            requireC3HorizontalReplay(templateTransition, footprint, rectsByLot, roads);
            if (persistedSnapshot != null) {
                requireTranslatedHorizontalRoadGraph(
                        templateTransition.template().localRoadGraph(),
                        persistedSnapshot.roadGraph(),
                        templateTransition.location().center().x(),
                        templateTransition.location().center().z());
                if (!persistedSnapshot.officialEntrance().equals(roads.entrance())
                        || !persistedSnapshot.builtBounds().equals(roads.builtBounds())) {
                    throw new IllegalStateException("persisted C3 gateway or built bounds drifted from its template");
                }
                requirePersistedC3GatewayRoadHeights(
                        templateTransition.location().id(),
                        persistedSnapshot.roadGraph(),
                        persistedSnapshot.roadGraph(),
                        templateTransition.location().routeAnchor().orElseThrow().naturalFirstAirY());
            }
        }
        // Each road footprint segment becomes a ROAD terrain region named after its path id and
        // segment index. Its height is the segment's mean first-air height.
        for (LocalRoadFootprintSegment segment : c3LocalRoadFootprint(
                roads.graph(), requiresBridgeIntent)) {
            regions.add(new TerrainRegion(
                    "v3-road:" + segment.path().id() + ":" + segment.segmentIndex(),
                    TerrainRegion.Kind.ROAD,
                    segment.bounds(),
                    roadSegmentFirstAirY(
                            segment.path(), segment.segmentIndex(), baseY)));
        }
        // Primary trader outposts fill the uncovered parts of the sealed core rows with flat LOT
        // pads at base Y. This lets the union of regions cover the envelope before
        // requireC3LocalPlaceEnvelope runs.
        if (templateTransition != null
                && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(templateTransition.template())) {
            List<TerrainRegion.Rect> infill = primaryTraderOutpostCoreInfill(
                    templateTransition.location().localPlaceEnvelope().orElseThrow(),
                    templateTransition.location().center().x(),
                    templateTransition.location().center().z(),
                    regions,
                    roads.entrance().point());
            for (int i = 0; i < infill.size(); i++) {
                regions.add(new TerrainRegion(
                        "v3-primary-outpost-pad:" + templateTransition.location().id() + ":" + i,
                        TerrainRegion.Kind.LOT,
                        infill.get(i),
                        baseY));
            }
        }

        // Uses the same name-based UUID formula as requirePersistedC3Replay, so a restore can
        // recompute it from seed and id.
        UUID cityUuid = UUID.nameUUIDFromBytes(
                ("dtc-city-v3:" + blueprint.worldSeed() + ":" + skeleton.id())
                        .getBytes(StandardCharsets.UTF_8));
        // City layout version 3 passes 10 where other versions pass 20. The diagnostic notes
        // record how many road paths the graph has.
        CityPlan cityPlan = new CityPlan(
                cityUuid,
                plan.seed(),
                cityName,
                plan,
                new BlockPos(originX, baseY, originZ),
                regions,
                0,
                30,
                blueprint.versions().cityLayoutVersion() == 3 ? 10 : 20,
                cellHeights,
                CityPlan.TerrainMode.BLUEPRINT_V3,
                new CityPlan.Diagnostics(1, 0, 0L, 0, List.of(
                        "city_world_v3=true",
                        "density_terrain_authority=true",
                        "curved_road_graph=" + roads.graph().paths().size(),
                        "legacy_grid_road_templates=disabled")));
        SettlementStructureBuilder.BuildResult build = new SettlementStructureBuilder().build(cityPlan, cityName, assetSnapshot);
        // Scans POIs for trader anchors. A second anchor throws, and the index of the first is
        // kept.
        int actualTrader = -1;
        for (int index = 0; index < build.pois().size(); index++) {
            if (build.pois().get(index).traderAnchor() != null) {
                if (actualTrader >= 0) {
                    throw new IllegalStateException("V3 city has two traders");
                }
                actualTrader = index;
            }
        }
        // POIs must correspond one-to-one with planned buildings, because the trader index is used
        // to look up its placement.
        if (build.pois().size() != plan.buildings().size()) {
            throw new IllegalStateException("V3 location has no exact building replay mapping");
        }
        // Trader presence must match the skeleton: exactly one trader when traderCount is 1, and
        // none otherwise. The message states which case failed.
        int expectedTrader = skeleton.traderCount() == 1 ? 1 : 0;
        if (expectedTrader != (actualTrader >= 0 ? 1 : 0)) {
            throw new IllegalStateException(expectedTrader != 0
                    ? "V3 trader location has no exact trader replay mapping"
                    : "V3 non-trader location unexpectedly selected a trader");
        }
        List<WorldBlueprintV3.BuildingSpec> buildings = buildingSpecs(plan);
        WorldBlueprintV3.TraderSpec trader = null;
        if (actualTrader >= 0) {
            PoiRecord poi = build.pois().get(actualTrader);
            BuildingPlacement placement = plan.buildings().get(actualTrader);
            WorldPoint anchor = poi.traderAnchor().position();
            trader = new WorldBlueprintV3.TraderSpec(
                    poi.poiUuid().toString(),
                    placement.buildingAssetId(),
                    placement.plot().id(),
                    new WorldBlueprintV3.Point(anchor.x(), anchor.z()),
                    anchor.y());
        }
        // C3 cities record the evidence's plan hash instead of recomputing it.
        // requirePersistedC3Replay later compares that value with the evidence.
        String settlementPlanHash = templateTransition == null
                ? settlementPlanHash(plan)
                : templateTransition.evidence().settlementPlanHash();
        WorldBlueprintV3.CityMaterializationSpec replay = new WorldBlueprintV3.CityMaterializationSpec(
                skeleton.id(),
                cityUuid.toString(),
                plan.settlementId().toString(),
                plan.seed(),
                layoutVariant,
                blueprint.versions().cityLayoutVersion(),
                assetCatalogHash,
                settlementPlanHash,
                new WorldBlueprintV3.Point(originX, originZ),
                buildings,
                trader);

        WorldBlueprintV3.Bounds builtBounds = roads.builtBounds();
        // Access bounds grow the built bounds by 384 blocks for regional fleets and by 208
        // otherwise. For example, built x 100..300 becomes -108..508 for a non-regional city.
        WorldBlueprintV3.Bounds access = builtBounds.expand(regionalPlan ? 384 : 208);
        // Regional cities must cover exactly their sealed core. Other cities must keep the whole
        // access rectangle inside their certified macro zone.
        if (regionalPlan) {
            requireC3LocalPlaceEnvelope(templateTransition.location(), regions);
        } else if (!blueprint.zoneTopology()
                .conservativelyContains(skeleton.zone(), access.minX(), access.minZ(), access.maxX(), access.maxZ())) {
            throw new IllegalStateException("materialized city leaves its certified macrozone");
        }

        ArrayList<WorldBlueprintV3.DistrictSpec> districts = districts(
                plan, originX, originZ, baseYsByDistrict, rectsByLot, roads.plotEntrances());
        // Fresh cities measure earthwork against natural heights, with a shoulder margin of 48 for
        // terrain profile 6 and 112 otherwise. Persisted cities reuse their stored earthwork, so
        // no terrain is sampled.
        WorldBlueprintV3.EarthworkSpec earthwork = persistedSnapshot == null
                ? measureEarthwork(
                skeleton.zone(), builtBounds, districts, roads.graph(), naturalHeights,
                blueprint.versions().terrainProfileVersion() == 6 ? 48 : 112,
                regionalPlan)
                : persistedSnapshot.earthwork();
        // Assembles the final city from the skeleton's identity flags and the computed geometry.
        // For a non-regional city the centre is the integer midpoint of the built bounds; for
        // example, x 100..301 gives 100 + 201/2 = 200.
        WorldBlueprintV3.CitySpec city = new WorldBlueprintV3.CitySpec(
                skeleton.id(),
                skeleton.zone(),
                // Regional cities keep their planned center; others are centered on their built bounds.
                regionalPlan
                        ? skeleton.center()
                        : new WorldBlueprintV3.Point(
                        builtBounds.minX() + (builtBounds.maxX() - builtBounds.minX()) / 2,
                        builtBounds.minZ() + (builtBounds.maxZ() - builtBounds.minZ()) / 2),
                baseY,
                districts,
                roads.graph(),
                roads.entrance(),
                builtBounds,
                access,
                earthwork,
                skeleton.traderCount(),
                skeleton.hasFutureLargePoiSocket());
        if (blueprint.versions().generatorVersion() == 8) {
            // Generator version 8 attaches a captured replay payload to the materialization spec.
            WorldBlueprintV3CityReplayPayload payload = WorldBlueprintV3CityReplayPayload.capture(
                    plan, regions, cellHeights, replay, city, build);
            // The payload is captured after the city spec is complete. The replay spec is rebuilt
            // with the payload as an extra field, and all other fields are unchanged.
            replay = new WorldBlueprintV3.CityMaterializationSpec(
                    replay.cityId(), replay.cityUuid(), replay.settlementUuid(), replay.settlementSeed(),
                    replay.layoutVariant(), replay.layoutVersion(), replay.assetCatalogHash(),
                    replay.settlementPlanHash(), replay.worldOrigin(), replay.buildings(), replay.trader(), payload);
        }
        return new MaterializedCity(city, replay, cityPlan, build, roads.bridges());
    }

    /**
     * Computes the parts of the sealed BUILT_CORE rows that are covered neither by a materialized
     * region nor by the gateway point, as one-row rectangles in ascending x order per row.
     */
    static List<TerrainRegion.Rect> primaryTraderOutpostCoreInfill(
            LocalPlaceEnvelope envelope,
            int templateOriginX,
            int templateOriginZ,
            List<TerrainRegion> materializedRegions,
            WorldBlueprintV3.Point absoluteGateway
    ) {
        // Inputs are checked for null and the region list is copied before the row sweep begins.
        envelope = Objects.requireNonNull(envelope, "primary outpost sealed envelope");
        materializedRegions = List.copyOf(Objects.requireNonNull(
                materializedRegions, "primary outpost materialized regions"));
        absoluteGateway = Objects.requireNonNull(absoluteGateway, "primary outpost gateway");
        ArrayList<TerrainRegion.Rect> infill = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan coreSpan : envelope.rowSpans()) {
            if (!coreSpan.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                continue;
            }
            // Row spans are offsets from the template origin. Converting them to absolute
            // coordinates with exact addition throws on overflow instead of wrapping.
            int absoluteZ = Math.addExact(templateOriginZ, coreSpan.z());
            int absoluteMinX = Math.addExact(templateOriginX, coreSpan.minX());
            int absoluteMaxX = Math.addExact(templateOriginX, coreSpan.maxX());
            // Collects, for this row, the x-intervals of all regions crossing it, each clipped to
            // the span's own range.
            ArrayList<int[]> blocked = new ArrayList<>();
            for (TerrainRegion region : materializedRegions) {
                TerrainRegion.Rect rect = region.bounds();
                if (absoluteZ < rect.minZ()
                        || absoluteZ > rect.maxZ()
                        || rect.maxX() < absoluteMinX
                        || rect.minX() > absoluteMaxX) {
                    continue;
                }
                blocked.add(new int[]{
                        Math.max(absoluteMinX, rect.minX()),
                        Math.min(absoluteMaxX, rect.maxX())
                });
            }
            // The gateway cell is kept out of the infill as well.
            if (absoluteGateway.z() == absoluteZ
                    && absoluteGateway.x() >= absoluteMinX
                    && absoluteGateway.x() <= absoluteMaxX) {
                blocked.add(new int[]{absoluteGateway.x(), absoluteGateway.x()});
            }
            // Sorting by interval start allows a single sweep to find the gaps. Example: span
            // 0..20 with blocks [4,9] and [3,5] gives gaps 0..2 and 10..20.
            blocked.sort(Comparator.comparingInt(interval -> interval[0]));
            // The cursor is a long, so interval end plus one cannot overflow int.
            long cursor = absoluteMinX;
            for (int[] interval : blocked) {
                if (interval[0] > cursor) {
                    infill.add(new TerrainRegion.Rect(
                            Math.toIntExact(cursor),
                            absoluteZ,
                            Math.subtractExact(interval[0], 1),
                            absoluteZ));
                }
                cursor = Math.max(cursor, Math.addExact(interval[1], 1L));
                // Stops once the span is fully covered. The check after the loop then adds no
                // trailing gap.
                if (cursor > absoluteMaxX) {
                    break;
                }
            }
            if (cursor <= absoluteMaxX) {
                infill.add(new TerrainRegion.Rect(
                        Math.toIntExact(cursor),
                        absoluteZ,
                        absoluteMaxX,
                        absoluteZ));
            }
        }
        return List.copyOf(infill);
    }

    /**
     * Converts every region rectangle into one row span per z, relative to the location centre,
     * and adds the gateway cell. The resulting envelope must equal the sealed BUILT_CORE rows,
     * compared as LocalPlaceEnvelope values.
     */
    private static void requireC3LocalPlaceEnvelope(
            RegionalSettlementPlan.Location location,
            List<TerrainRegion> regions
    ) {
        int centerX = location.center().x();
        int centerZ = location.center().z();
        ArrayList<LocalPlaceEnvelope.RowSpan> mutationSpans = new ArrayList<>();
        for (TerrainRegion region : regions) {
            TerrainRegion.Rect bounds = region.bounds();
            // Emits one span per row from minZ through maxZ inclusive.
            for (int z = bounds.minZ(); ; z++) {
                mutationSpans.add(LocalPlaceEnvelope.RowSpan.of(
                        Math.subtractExact(z, centerZ),
                        Math.subtractExact(bounds.minX(), centerX),
                        Math.subtractExact(bounds.maxX(), centerX),
                        LocalPlaceEnvelope.Category.BUILT_CORE));
                if (z == bounds.maxZ()) {
                    break;
                }
            }
        }
        RegionalSettlementPlan.Point gateway = location.gateway()
                .orElseThrow().relativePoint();
        mutationSpans.add(LocalPlaceEnvelope.RowSpan.of(
                gateway.z(), gateway.x(), gateway.x(),
                LocalPlaceEnvelope.Category.BUILT_CORE));
        LocalPlaceEnvelope geometry = new LocalPlaceEnvelope(mutationSpans);
        // The materialized union must equal the sealed BUILT_CORE rows.
        ArrayList<LocalPlaceEnvelope.RowSpan> sealedSpans = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan span
                : location.localPlaceEnvelope().orElseThrow().rowSpans()) {
            if (!span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                continue;
            }
            // Sealed spans are re-created with only the BUILT_CORE category, so other categories
            // on the same row do not affect the equality test.
            sealedSpans.add(LocalPlaceEnvelope.RowSpan.of(
                    span.z(), span.minX(), span.maxX(),
                    LocalPlaceEnvelope.Category.BUILT_CORE));
        }
        if (!geometry.equals(new LocalPlaceEnvelope(sealedSpans))) {
            throw new IllegalStateException("C3 materialized terrain union differs from its sealed BUILT_CORE");
        }
    }

    /**
     * Checks a materialization against the template's horizontal layout. The footprint must be
     * identical, and lot rectangles must match after shifting by the template origin plus the
     * location centre. The road graph is compared path by path after translation, as are the
     * entrance, bounds and plot entrances.
     */
    private static void requireC3HorizontalReplay(
            C3TemplateReplay replay,
            CityFootprint materializedFootprint,
            Map<String, TerrainRegion.Rect> materializedLotRects,
            RoadBuild materializedRoads
    ) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = replay.template();
        int ox = replay.location().center().x();
        int oz = replay.location().center().z();
        if (!materializedFootprint.equals(template.footprint())) {
            throw new IllegalStateException("C3 horizontal footprint replay drifted");
        }
        HashMap<String, TerrainRegion.Rect> localLotRects = new HashMap<>();
        for (CityFootprint.RegionSpec region : template.footprint().regions()) {
            if (region.kind() != TerrainRegion.Kind.LOT || !region.id().startsWith("lot:")) {
                continue;
            }
            localLotRects.put(region.id().substring("lot:".length()),
                    region.bounds().moved(
                            Math.addExact(template.originX(), ox),
                            Math.addExact(template.originZ(), oz)));
        }
        // Both sides are compared as maps keyed by plot id, so extra, missing or shifted lots all
        // fail.
        if (!Map.copyOf(localLotRects).equals(materializedLotRects)) {
            throw new IllegalStateException("C3 horizontal lot replay drifted");
        }
        requireTranslatedHorizontalRoadGraph(
                template.localRoadGraph(), materializedRoads.graph(), ox, oz);
        var expectedEntrance = new WorldBlueprintV3.EntranceSpec(
                translated(template.materializerGateway().point(), ox, oz),
                template.materializerGateway().outward(),
                template.materializerGateway().axis());
        HashMap<String, WorldBlueprintV3.Point> localEntrances = new HashMap<>();
        template.plotEntrances().forEach((id, point) ->
                localEntrances.put(id, translated(point, ox, oz)));
        if (!expectedEntrance.equals(materializedRoads.entrance())
                || !translated(template.builtBounds(), ox, oz).equals(materializedRoads.builtBounds())
                || !Map.copyOf(localEntrances).equals(materializedRoads.plotEntrances())) {
            throw new IllegalStateException("C3 horizontal gateway, bounds or plot entrances replay drifted");
        }
    }

  /**
   * Compares the incoming abstract city with the template's projection. It checks each identity
   * field, then each district in order (id, bounds, plots), then the road graph with zero
   * translation. Base height and earthwork are not part of this comparison.
   */
  private static void requireC3AbstractCityReplay(WorldBlueprintV3.CitySpec actual, WorldBlueprintV3.CitySpec expected) {
    if (!actual.id().equals(expected.id()) || actual.zone() != expected.zone()
        || !actual.center().equals(expected.center()) || actual.traderCount() != expected.traderCount()
        || actual.hasFutureLargePoiSocket() != expected.hasFutureLargePoiSocket()
        || !actual.officialEntrance().equals(expected.officialEntrance())
        || !actual.builtBounds().equals(expected.builtBounds())
        || actual.districts().size() != expected.districts().size()) throw new IllegalStateException("C3 abstract city differs from its translated sealed template");
    for (int index = 0; index < expected.districts().size(); index++) {
      WorldBlueprintV3.DistrictSpec expected_district = expected.districts().get(index), actual_district = actual.districts().get(index);
      if (!expected_district.id().equals(actual_district.id()) || !expected_district.bounds().equals(actual_district.bounds())
          || !expected_district.plots().equals(actual_district.plots())) throw new IllegalStateException("C3 abstract district/lot projection drifted: " + expected_district.id());
    }
    requireTranslatedHorizontalRoadGraph(expected.roadGraph(), actual.roadGraph(), 0, 0);
  }

  /**
   * Indexes the sealed graph's paths by id after shifting their centre lines by (dx, dz). The
   * three profile and flat-range lists are emptied, so only horizontal geometry carries over.
   * Duplicate ids throw.
   */
  private static Map<String, WorldBlueprintV3.RoadPath> translatedC3HorizontalPaths(WorldBlueprintV3.RoadGraphSpec graph, int dx, int dz) {
    Objects.requireNonNull(graph, "sealed C3 horizontal road graph");
    HashMap<String, WorldBlueprintV3.RoadPath> paths = new HashMap<>();
    for (WorldBlueprintV3.RoadPath source : graph.paths()) {
      WorldBlueprintV3.RoadPath translated = new WorldBlueprintV3.RoadPath(source.id(), source.fromNodeId(),
          source.toNodeId(), source.roadClass(), source.widthBlocks(), source.materialProfile(),
          source.centerLine().stream().map(point -> translated(point, dx, dz)).toList(), source.technicalStraight(),
          source.plannedStraight(), List.of(), List.of(), List.of());
      if (paths.put(translated.id(), translated) != null) throw new IllegalStateException("sealed C3 horizontal graph contains duplicate path ids");
    }
    return Map.copyOf(paths);
  }

  /**
   * Returns the sealed path with this id, or throws if the sealed graph lacks it.
   */
  private static WorldBlueprintV3.RoadPath requireSealedHorizontalPath(Map<String, WorldBlueprintV3.RoadPath> paths, String id) {
    WorldBlueprintV3.RoadPath path = paths.get(id);
    if (path == null) throw new IllegalStateException("sealed C3 horizontal graph lacks path " + id);
    return path;
  }

  /**
   * The sealed path must equal exactly what buildingAccessPath builds from the current access
   * segment. So id, endpoints, class, width, material and geometry all have to agree.
   */
  static WorldBlueprintV3.RoadPath requireSealedAccessPath(Map<String, WorldBlueprintV3.RoadPath> paths, String id,
                                                           String fromNodeId, String toNodeId,
                                                           WorldBlueprintV3.RoadClass class_, int widthBlocks,
                                                           String materialProfile, WorldBlueprintV3.Point from,
                                                           WorldBlueprintV3.Point to) {
    WorldBlueprintV3.RoadPath path = requireSealedHorizontalPath(paths, id);
    if (!path.equals(WorldBlueprintV3Factory.buildingAccessPath(id, fromNodeId, toNodeId, class_,
        widthBlocks, materialProfile, from, to)))
      throw new IllegalStateException("sealed C3 access identity/category/class/width/material/geometry drifted: " + id);
    return path;
  }

  /**
   * Compares plan version, node id lists and path count, then each path in order after translating
   * the expected centre line. Height profiles are not compared here.
   */
  private static void requireTranslatedHorizontalRoadGraph(WorldBlueprintV3.RoadGraphSpec expected,
                                                           WorldBlueprintV3.RoadGraphSpec actual, int dx, int dz) {
    if (expected.planVersion() != actual.planVersion() || !expected.districtNodeIds().equals(actual.districtNodeIds())
        || !expected.plotNodeIds().equals(actual.plotNodeIds()) || expected.paths().size() != actual.paths().size()) {
      throw new IllegalStateException("C3 horizontal road graph identity replay drifted");
    }
    for (int index = 0; index < expected.paths().size(); index++) {
      WorldBlueprintV3.RoadPath source = expected.paths().get(index), replay = actual.paths().get(index);
      List<WorldBlueprintV3.Point> translatedLine = source.centerLine().stream().map(point -> translated(point, dx, dz)).toList();
      if (!source.id().equals(replay.id()) || !source.fromNodeId().equals(replay.fromNodeId())
          || !source.toNodeId().equals(replay.toNodeId()) || source.roadClass() != replay.roadClass()
          || source.widthBlocks() != replay.widthBlocks() || !source.materialProfile().equals(replay.materialProfile())
          || source.technicalStraight() != replay.technicalStraight()
          || source.plannedStraight() != replay.plannedStraight() || !translatedLine.equals(replay.centerLine())
          || !source.flatRanges().equals(replay.flatRanges()))
        throw new IllegalStateException("C3 horizontal road path replay drifted: " + source.id() + "; "
            + horizontalRoadPathDrift(source, replay, translatedLine));
    }
  }

  /**
   * Builds a short diagnostic naming the first differing field: a from or to node, the first
   * differing centre point, a size mismatch, or the flat ranges. Otherwise it reports
   * non-geometric metadata such as class, width, material or straight flags.
   */
  private static String horizontalRoadPathDrift(WorldBlueprintV3.RoadPath source, WorldBlueprintV3.RoadPath replay,
                                                List<WorldBlueprintV3.Point> translatedLine) {
    if (!source.fromNodeId().equals(replay.fromNodeId())) return "from_node=" + source.fromNodeId() + "->" + replay.fromNodeId();
    if (!source.toNodeId().equals(replay.toNodeId())) return "to_node=" + source.toNodeId() + "->" + replay.toNodeId();
    int limit = Math.min(translatedLine.size(), replay.centerLine().size());
    for (int point = 0; point < limit; point++) if (!translatedLine.get(point).equals(replay.centerLine().get(point))) {
      return "center_line[" + point + "]=" + translatedLine.get(point) + "->" + replay.centerLine().get(point);
    }
    if (translatedLine.size() != replay.centerLine().size()) return "center_line_size=" + translatedLine.size() + "->" + replay.centerLine().size();
    if (!source.flatRanges().equals(replay.flatRanges())) return "flat_ranges=" + source.flatRanges() + "->" + replay.flatRanges();
    return "non-geometric metadata";
  }

  /**
   * Shifts a point by (dx, dz) with exact addition, so overflow throws instead of wrapping.
   */
  private static WorldBlueprintV3.Point translated(WorldBlueprintV3.Point point, int dx, int dz) {
    return new WorldBlueprintV3.Point(Math.addExact(point.x(), dx), Math.addExact(point.z(), dz));
  }

  /**
   * Shifts all four bounds edges by the same offsets with exact addition.
   */
  private static WorldBlueprintV3.Bounds translated(WorldBlueprintV3.Bounds bounds, int dx, int dz) {
    return new WorldBlueprintV3.Bounds(Math.addExact(bounds.minX(), dx), Math.addExact(bounds.minZ(), dz),
        Math.addExact(bounds.maxX(), dx), Math.addExact(bounds.maxZ(), dz));
  }

  /**
   * Reads each district's base Y from the persisted city and rejects duplicate district ids. Every
   * plan district must have a height, and the size comparison afterwards rejects heights for
   * districts the plan lacks.
   */
  private static Map<String, Integer> persistedDistrictBaseYs(SettlementPlan plan, WorldBlueprintV3.CitySpec city) {
    HashMap<String, Integer> persisted = new HashMap<>();
    for (WorldBlueprintV3.DistrictSpec district : city.districts())
      if (persisted.put(district.id(), district.baseY()) != null) throw new IllegalStateException("persisted V3 city contains duplicate district heights");
    LinkedHashMap<String, Integer> ordered = new LinkedHashMap<>();
    for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
      Integer baseY = persisted.get(district.id());
      if (baseY == null) throw new IllegalStateException("persisted V3 city lacks district height " + district.id());
      ordered.put(district.id(), baseY);
    }
    if (ordered.size() != persisted.size()) throw new IllegalStateException("persisted V3 city contains an unknown district height");
    return Map.copyOf(ordered);
  }

  /**
   * Legacy overload: takes id, zone and outward direction from the city spec and runs the general
   * planner without native-road mode, sealed paths or a C3 surface height.
   */
  private static RoadBuild curvedRoadGraph(long worldSeed, WorldBlueprintV3.CitySpec city, SettlementPlan plan,
                                           int originX, int originZ, Map<String, TerrainRegion.Rect> districtBounds,
                                           int horizontalBlocks, Map<GridPos, Integer> persistedSurface, int sampleY,
                                           boolean usePersistedSurface, boolean failIfUnrepresentable,
                                           boolean failIfSurfaceNotFlat) {
    return curvedRoadGraph(worldSeed, city.id(), city.zone(), city.officialEntrance().outward(), plan, originX, originZ,
        districtBounds, horizontalBlocks, persistedSurface, sampleY, usePersistedSurface, failIfUnrepresentable,
        failIfSurfaceNotFlat, false, Map.of(), null);
  }

  /** Road geometry only, without persisted surface heights. */
  static RoadBuild c3LocalRoadGeometry(long worldSeed, String cityId, MacroZone zone, WorldBlueprintV3.Direction outward,
                                       SettlementPlan plan, int originX, int originZ,
                                       Map<String, TerrainRegion.Rect> districtBounds, int horizontalBlocks,
                                       boolean failIfUnrepresentable, boolean failIfSurfaceNotFlat) {
    // Runs the general planner in native-road mode with no cell heights, no bridges, no sealed
    // paths and no C3 surface height. With an empty height map, both ends of every road use the
    // passed default height.
    return curvedRoadGraph(worldSeed, cityId, zone, outward, plan, originX, originZ, districtBounds, horizontalBlocks,
        Map.of(), 63, false, failIfUnrepresentable, failIfSurfaceNotFlat, true,
        Map.of(), null);
  }

/* Materializes C3 city districts, plots, graph roads and entrances. */
    private static final String ASPHALT = "b7_settlements:road/asphalt_damaged";
    /**
     * Material ids used when exact C3 support is off. With exact support, asphalt and local roads
     * become polished andesite, while footpaths keep coarse dirt in both modes.
     */
    private static final String LOCAL_ROAD = "b7_settlements:road/local_damaged";
    private static final String FOOTPATH = "minecraft:coarse_dirt";

    /**
     * Builds the road graph from the plan's road network. It names a node for each district and
     * junction and turns public segments into straight or curved paths, or takes sealed ones. It
     * then adds building access paths, fits official_access to the entrance edge, and may pick one
     * bridge. Finally it computes bounds, the entrance and plot entrances. Every path gets heights
     * from the cell heights at its two ends.
     */
    private static RoadBuild curvedRoadGraph(
        long seed,
        String locationId,
        MacroZone zone,
        WorldBlueprintV3.Direction direction,
        SettlementPlan plan,
        int originX,
        int originZ,
        Map<String, TerrainRegion.Rect> plotRects,
        int defaultHeight,
        Map<GridPos, Integer> columnHeights,
        int elevation,
        boolean allowBridge,
        boolean threeD,
        boolean exactC3Support,
        boolean nativeRoads,
        Map<String, WorldBlueprintV3.RoadPath> sealedRoads,
        Integer c3SurfaceYOrNull
    ) {
        if (locationId == null || locationId.isBlank()) {
            throw new IllegalArgumentException("C3 local-road location id is required");
        }
        Objects.requireNonNull(zone, "C3 local-road macro zone");
        Objects.requireNonNull(direction, "C3 local-road outward direction");
        sealedRoads = Map.copyOf(Objects.requireNonNull(sealedRoads, "sealed C3 horizontal paths"));
        // Sealed paths are allowed only for native C3 replay with exact support, no bridges and a
        // known gateway surface height.
        if (!sealedRoads.isEmpty() && (!nativeRoads || !exactC3Support || allowBridge || c3SurfaceYOrNull == null)) {
            throw new IllegalArgumentException("sealed horizontal paths are restricted to native C3 replay");
        }
        // A C3 surface height marks native C3 mode. In that mode, local road profile failures
        // become tagged site rejections and the official road ends at that height.
        boolean c3Native = c3SurfaceYOrNull != null;
        var layout = plan.cityLayout();
        var primaryCells = new HashSet<GridPos>();
        var localAccessCells = new HashSet<GridPos>();
        // In native mode, district nodes prefer cells that are actual endpoints of public or
        // access segments, so every district node is a real path endpoint.
        if (nativeRoads) {
            for (var road : plan.roadNetwork().publicSegments()) {
                primaryCells.add(road.startCell());
                primaryCells.add(road.endCell());
            }
            for (var access : plan.roadNetwork().accessSegments()) {
                localAccessCells.add(access.roadCell());
            }
        }
        var byCell = new HashMap<GridPos, String>();
        var districtPoints = new HashMap<String, WorldBlueprintV3.Point>();
        var claimedDistrictEndpoints = nativeRoads ? new HashSet<GridPos>() : Set.<GridPos>of();
        var districts = new ArrayList<String>();
        // Each district claims one representative cell. Native mode requires these cells to be
        // distinct, while non-native mode takes the smallest road cell without that check.
        for (var district : layout.districts()) {
            var representative = nativeRoads
                ? districtRepresentative(
                    district,
                    primaryCells,
                    localAccessCells,
                    plan.roadNetwork().officialEntrance(),
                    claimedDistrictEndpoints
                )
                : district.roadCells().stream().sorted().findFirst().orElseThrow();
            if (nativeRoads && !claimedDistrictEndpoints.add(representative)) {
                throw new IllegalStateException("C3 districts share their only emitted local-road endpoint");
            }
            byCell.put(representative, district.id());
            districts.add(district.id());
            districtPoints.put(
                district.id(),
                worldCellCenter(representative, plan.gridCellSize(), originX, originZ)
            );
        }
        // The remaining road graph cells become junction nodes named by coordinates; for example,
        // cell (3, -2) becomes junction_3_-2. putIfAbsent keeps any district name already
        // assigned.
        for (var graphCell : plan.roadGraph().cells().stream().sorted().toList()) {
            byCell.putIfAbsent(graphCell, "junction_" + graphCell.x() + "_" + graphCell.z());
        }
        var paths = new ArrayList<WorldBlueprintV3.RoadPath>();
        var bridgeCandidates = new ArrayList<BridgeCandidate>();
        int publicIndex = 0;
        for (var road : plan.roadNetwork().publicSegments()) {
            var start = worldPoint(road.start(), originX, originZ);
            var end = worldPoint(road.end(), originX, originZ);
            String id = "public_" + road.segmentId();
            // A road is axis-aligned when x or z match. The counter advances only for straight
            // roads in 3D mode, because && stops evaluating at the first false operand.
            boolean straight = start.x() == end.x() || start.z() == end.z();
            // In 3D mode every third axis-aligned public road keeps its straight geometry.
            boolean keepStraight = threeD && straight && publicIndex++ % 3 == 0;
            // MAIN roads map to PRIMARY and every other class maps to SECONDARY. This also decides
            // landing lengths and curve flat radii later.
            var roadClass = road.roadClass() == RoadNetworkPlan.RoadClass.MAIN
                ? WorldBlueprintV3.RoadClass.PRIMARY
                : WorldBlueprintV3.RoadClass.SECONDARY;
            // Public widths are clamped into 3..15 and forced odd, so a road has a single centre
            // block.
            int width = oddWidth(road.width());
            // Unsealed roads are generated with a seed that also depends on the segment id. Sealed
            // roads are looked up by id and must exist.
            var path = sealedRoads.isEmpty()
                ? keepStraight
                    ? WorldBlueprintV3Factory.straightRoadPath(
                        id,
                        byCell.get(road.startCell()),
                        byCell.get(road.endCell()),
                        roadClass,
                        width,
                        materialProfile(exactC3Support, ASPHALT),
                        start,
                        end
                    )
                    : WorldBlueprintV3Factory.curvedPath(
                        id,
                        byCell.get(road.startCell()),
                        byCell.get(road.endCell()),
                        roadClass,
                        width,
                        materialProfile(exactC3Support, ASPHALT),
                        start,
                        end,
                        seed ^ 0x56335f4355525645L ^ road.segmentId().hashCode()
                    )
                : requireSealedHorizontalPath(sealedRoads, id);
            // Heights come from the cells at each end, or from the default height where a cell has
            // none.
            path = withTerrainBoundRoadHeights(
                locationId,
                c3Native,
                path,
                columnHeights.getOrDefault(road.startCell(), defaultHeight),
                columnHeights.getOrDefault(road.endCell(), defaultHeight),
                exactC3Support
            );
            int pathIndex = paths.size();
            paths.add(path);
            // Straight roads at least 48 blocks long and 5 wide become bridge candidates. Length
            // is measured as the Manhattan distance; for example, (0,0) to (0,60) is 60.
            if (start.x() == end.x() || start.z() == end.z()) {
                int length = Math.abs(end.x() - start.x()) + Math.abs(end.z() - start.z());
                if (length >= 48 && path.widthBlocks() >= 5) {
                    bridgeCandidates.add(new BridgeCandidate(pathIndex, path, start, end, length));
                }
            }
        }
        // The first access segment of each plot is kept for the plot entrance, but every segment
        // still produces its own path.
        var plotAccess = new HashMap<String, RoadNetworkPlan.AccessSegment>();
        for (var access : plan.roadNetwork().accessSegments()) {
            plotAccess.putIfAbsent(access.plotId(), access);
            var junction = worldPoint(access.publicJunction(), originX, originZ);
            var connector = worldPoint(access.connector(), originX, originZ);
            String from = byCell.get(access.roadCell());
            String id = "access_" + access.segmentId();
            // A connection category equal to path, ignoring case, makes a footpath with the 1..2
            // width contract. All other categories use the 1..15 local road contract.
            boolean footpath = access.connectionCategory().equalsIgnoreCase("path");
            var accessClass = footpath
                ? WorldBlueprintV3.RoadClass.FOOTPATH
                : WorldBlueprintV3.RoadClass.LOCAL;
            int directWidth = footpath
                ? exactFootpathWidth(access)
                : exactAccessWidth(access);
            String material = footpath ? FOOTPATH : materialProfile(exactC3Support, LOCAL_ROAD);
            var path = sealedRoads.isEmpty()
                ? WorldBlueprintV3Factory.buildingAccessPath(
                    id,
                    from,
                    access.plotId(),
                    accessClass,
                    directWidth,
                    material,
                    junction,
                    connector
                )
                : requireSealedAccessPath(
                    sealedRoads,
                    id,
                    from,
                    access.plotId(),
                    accessClass,
                    directWidth,
                    material,
                    junction,
                    connector
                );
            // Access heights come from the road cell at the public end and the lot cell at the
            // plot end.
            paths.add(withTerrainBoundRoadHeights(
                locationId,
                c3Native,
                path,
                columnHeights.getOrDefault(access.roadCell(), defaultHeight),
                columnHeights.getOrDefault(access.lotCell(), defaultHeight),
                exactC3Support
            ));
        }
        // Provisional bounds from lots and the paths built so far, used to place the entrance
        // edge. Bounds are computed again after the official road and any bridge are added.
        var builtBounds = unionBounds(plotRects.values(), paths, threeD);
        // Lateral position of the entrance, clamped into the built bounds.
        int lateral = direction.axis() == WorldBlueprintV3.Axis.X
            ? clamp(
                worldCellCenter(plan.roadNetwork().officialEntrance(), plan.gridCellSize(), originX, originZ).z(),
                builtBounds.minZ(),
                builtBounds.maxZ()
            )
            : clamp(
                worldCellCenter(plan.roadNetwork().officialEntrance(), plan.gridCellSize(), originX, originZ).x(),
                builtBounds.minX(),
                builtBounds.maxX()
            );
        // The entrance edge point lies on the bounds side that faces outward, at the clamped
        // lateral position.
        var edge = switch (direction) {
            case NORTH -> new WorldBlueprintV3.Point(lateral, builtBounds.minZ());
            case EAST -> new WorldBlueprintV3.Point(builtBounds.maxX(), lateral);
            case SOUTH -> new WorldBlueprintV3.Point(lateral, builtBounds.maxZ());
            case WEST -> new WorldBlueprintV3.Point(builtBounds.minX(), lateral);
        };
        // official_access is 7 wide, so entranceHalf is (7+1)/2 = 4.
        int officialWidth = 7;
        int entranceHalf = (officialWidth + 1) / 2;
        var inside = worldCellCenter(plan.roadNetwork().officialEntrance(), plan.gridCellSize(), originX, originZ);
        // With bridges allowed, the road runs 96 blocks past the edge and is straightened onto the
        // inside cell's line. Otherwise it stops entranceHalf blocks inside the edge. For example,
        // an EAST edge at x 300 gives outside x 396 or 296.
        int beyond = allowBridge ? 96 : -entranceHalf;
        int outsideX = edge.x() + direction.stepX() * beyond;
        int outsideZ = edge.z() + direction.stepZ() * beyond;
        if (allowBridge) {
            if (direction.axis() == WorldBlueprintV3.Axis.X) {
                outsideZ = inside.z();
            } else {
                outsideX = inside.x();
            }
        }
        var outside = new WorldBlueprintV3.Point(outsideX, outsideZ);
        // Both ends of the official road take the entrance cell's height. In C3 mode the outer end
        // takes the given surface height instead.
        int entranceHeight = columnHeights.getOrDefault(plan.roadNetwork().officialEntrance(), defaultHeight);
        var officialPath = sealedRoads.isEmpty()
            ? WorldBlueprintV3Factory.curvedPath(
                "official_access",
                byCell.get(plan.roadNetwork().officialEntrance()),
                "official_entrance",
                WorldBlueprintV3.RoadClass.SECONDARY,
                officialWidth,
                materialProfile(exactC3Support, ASPHALT),
                inside,
                outside,
                seed ^ 0x56335f4355525645L ^ 0x4f4646494349414cL
            )
            : requireSealedHorizontalPath(sealedRoads, "official_access");
        officialPath = c3SurfaceYOrNull == null
            ? withRoadHeights(
                officialPath,
                entranceHeight,
                entranceHeight,
                exactC3Support
            )
            : withC3GatewayRoadHeights(locationId, officialPath, entranceHeight, c3SurfaceYOrNull);
        int officialIndex = paths.size();
        paths.add(officialPath);
        // Only a straight official road of at least 64 blocks can carry a bridge.
        if (allowBridge && (inside.x() == outside.x() || inside.z() == outside.z())) {
            int length = Math.abs(outside.x() - inside.x()) + Math.abs(outside.z() - inside.z());
            if (length >= 64) {
                bridgeCandidates.add(new BridgeCandidate(officialIndex, officialPath, inside, outside, length));
            }
        }
        var bridges = allowBridge
            ? selectBridge(
                seed,
                locationId,
                zone,
                paths,
                bridgeCandidates,
                plotRects,
                elevation,
                exactC3Support
            )
            : List.<WorldBlueprintV3.BridgeSpec>of();
        // If no bridge fits, the long official road is replaced by a path to entranceHalf blocks
        // inside the edge, as in the case without bridges.
        if (allowBridge && bridges.isEmpty()) {
            var fallbackOutside = new WorldBlueprintV3.Point(
                edge.x() - direction.stepX() * entranceHalf,
                edge.z() - direction.stepZ() * entranceHalf
            );
            paths.set(officialIndex, withRoadHeights(
                WorldBlueprintV3Factory.curvedPath(
                    "official_access",
                    byCell.get(plan.roadNetwork().officialEntrance()),
                    "official_entrance",
                    WorldBlueprintV3.RoadClass.SECONDARY,
                    officialWidth,
                    materialProfile(exactC3Support, ASPHALT),
                    inside,
                    fallbackOutside,
                    seed ^ 0x56335f4355525645L ^ 0x4f4646494349414cL
                ),
                entranceHeight,
                entranceHeight,
                exactC3Support
            ));
        }
        // Sealed graphs must contain exactly the generated set of public, access and official
        // paths. Any extra sealed path fails here.
        if (!sealedRoads.isEmpty() && sealedRoads.size() != paths.size()) {
            throw new IllegalStateException("sealed C3 horizontal road-path set differs from materialization");
        }
        var bounds = unionBounds(plotRects.values(), paths, threeD);
        // Re-project the entrance onto the final built bounds.
        var playableEdge = switch (direction) {
            case NORTH -> new WorldBlueprintV3.Point(
                clamp(edge.x(), bounds.minX(), bounds.maxX()),
                bounds.minZ()
            );
            case SOUTH -> new WorldBlueprintV3.Point(
                clamp(edge.x(), bounds.minX(), bounds.maxX()),
                bounds.maxZ()
            );
            case WEST -> new WorldBlueprintV3.Point(
                bounds.minX(),
                clamp(edge.z(), bounds.minZ(), bounds.maxZ())
            );
            case EAST -> new WorldBlueprintV3.Point(
                bounds.maxX(),
                clamp(edge.z(), bounds.minZ(), bounds.maxZ())
            );
        };
        // Plot node ids are the sorted plot ids followed by official_entrance.
        var plotIds = plan.buildings().stream()
            .map(building -> building.plot().id())
            .sorted()
            .collect(Collectors.toCollection(ArrayList::new));
        plotIds.add("official_entrance");
        var plotEntrances = new HashMap<String, WorldBlueprintV3.Point>();
        // Each plot entrance is the access connector projected onto the nearest edge of its lot
        // rectangle. A plot without access throws.
        for (var building : plan.buildings()) {
            var access = Objects.requireNonNull(
                plotAccess.get(building.plot().id()),
                "missing V3 building access"
            );
            plotEntrances.put(
                building.plot().id(),
                projectToEdge(
                    worldPoint(access.connector(), originX, originZ),
                    plotRects.get(building.plot().id())
                )
            );
        }
        // Graph plan version 2 is written for every city built by this planner.
        return new RoadBuild(
            new WorldBlueprintV3.RoadGraphSpec(
                2,
                districts,
                plotIds,
                paths
            ),
            new WorldBlueprintV3.EntranceSpec(playableEdge, direction, direction.axis()),
            bounds,
            Map.copyOf(plotEntrances),
            bridges
        );
    }

    /**
     * Picks a district node cell in priority order. First comes the smallest unclaimed cell used
     * by a public segment. Next is the official entrance cell, if it lies in the district and is
     * unclaimed. Last is the smallest unclaimed access road cell. If none exists, it throws.
     */
    private static GridPos districtRepresentative(
        CityDistrictLayout.District district,
        Set<GridPos> primaryRoadCells,
        Set<GridPos> localAccessRoadCells,
        GridPos officialEntranceCell,
        Set<GridPos> claimedEndpoints
    ) {
        return district.roadCells().stream()
            .filter(primaryRoadCells::contains)
            .filter(cell -> !claimedEndpoints.contains(cell))
            .sorted()
            .findFirst()
            .or(() -> district.roadCells().contains(officialEntranceCell)
                && !claimedEndpoints.contains(officialEntranceCell)
                ? Optional.of(officialEntranceCell)
                : Optional.empty())
            .or(() -> district.roadCells().stream()
                .filter(localAccessRoadCells::contains)
                .filter(cell -> !claimedEndpoints.contains(cell))
                .sorted()
                .findFirst())
            .orElseThrow(() -> new IllegalStateException(
                "C3 district has no emitted local-road endpoint: " + district.id()
            ));
    }

    /**
     * Tries candidates in path-id order and returns the first bridge that fits. A fit needs a
     * seeded span of 12..20 blocks at the road's midpoint and a bounds box whose seeded half-width
     * is 30..44, clearing lots by 3 and other roads by 2. The bridge curve and heights must also
     * be plannable. The chosen curve replaces its path in the shared list.
     */
    private static List<WorldBlueprintV3.BridgeSpec> selectBridge(
        long seed,
        String locationId,
        MacroZone zone,
        ArrayList<WorldBlueprintV3.RoadPath> paths,
        ArrayList<BridgeCandidate> candidates,
        Map<String, TerrainRegion.Rect> plotRects,
        int deckElevation,
        boolean exactC3Support
    ) {
        candidates.sort(Comparator.comparing(candidate -> candidate.path().id()));
        for (var candidate : candidates) {
            long choice = CityWorldV3Math.mix64(
                seed ^ 0x56335f4252494447L ^ zone.progressionIndex() * 0x9e3779b97f4a7c15L
                    ^ candidate.path().id().hashCode()
            );
            // Example: floorMod(choice, 9) equal to 5 gives span 17, so the road must be at least
            // 45 blocks long.
            int span = 12 + Math.floorMod((int) choice, 9);
            if (candidate.lengthBlocks() < span + 28) {
                continue;
            }
            boolean horizontal = candidate.start().z() == candidate.end().z();
            int absoluteStart = horizontal
                ? candidate.start().x()
                : candidate.start().z();
            int absoluteEnd = horizontal
                ? candidate.end().x()
                : candidate.end().z();
            int direction = Integer.signum(absoluteEnd - absoluteStart);
            // The span is centred at the road's midpoint. Example: start x 0, end x 60 and span 17
            // give spanStart 0 + 30 - 8 - 1 = 21 and spanEnd 21 + 18 = 39.
            int spanStart = absoluteStart
                + (absoluteEnd - absoluteStart) / 2
                - span / 2
                - 1;
            int spanEnd = spanStart + span + 1;
            int fixed = horizontal ? candidate.start().z() : candidate.start().x();
            // Half-extent across the road, 30..44 blocks. Along the road, the bounds extend 6
            // blocks beyond each end of the span.
            int bridgeWidth = 30 + Math.floorMod((int) (choice >>> 16), 15);
            var bounds = horizontal
                ? new WorldBlueprintV3.Bounds(
                    spanStart - 6,
                    fixed - bridgeWidth,
                    spanEnd + 6,
                    fixed + bridgeWidth
                )
                : new WorldBlueprintV3.Bounds(
                    fixed - bridgeWidth,
                    spanStart - 6,
                    fixed + bridgeWidth,
                    spanEnd + 6
                );
            // Candidates whose box would touch a lot or another road are skipped, and the next
            // path id is tried.
            if (intersectsAnyLot(bounds, plotRects, 3)
                || intersectsOtherRoad(paths, candidate.pathIndex(), bounds, 2)) {
                continue;
            }
            // Span endpoints are ordered in the road's travel direction, so spanP1 is always
            // reached first.
            var spanP1 = horizontal
                ? new WorldBlueprintV3.Point(direction > 0 ? spanStart : spanEnd, fixed)
                : new WorldBlueprintV3.Point(fixed, direction > 0 ? spanStart : spanEnd);
            var spanP2 = horizontal
                ? new WorldBlueprintV3.Point(direction > 0 ? spanEnd : spanStart, fixed)
                : new WorldBlueprintV3.Point(fixed, direction > 0 ? spanEnd : spanStart);
            WorldBlueprintV3.RoadPath curve;
            // Curve or height planning failures only skip this candidate.
            try {
                curve = bridgeCurve(
                    candidate.path(),
                    candidate.start(),
                    candidate.end(),
                    spanP1,
                    spanP2,
                    choice,
                    exactC3Support
                );
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                continue;
            }
            var terrainBridge = bridgeGeometry(
                locationId,
                curve,
                spanP1,
                spanP2,
                deckElevation,
                span,
                choice
            );
            // The bridge seed replaces zero with a constant, so a stored seed is never 0.
            long bridgeSeed = CityWorldV3Math.mix64(choice ^ 0x4348414e4e454cL);
            if (bridgeSeed == 0L) {
                bridgeSeed = 7640891576956012809L;
            }
            var spec = new WorldBlueprintV3.BridgeSpec(
                terrainBridge.id(),
                locationId,
                curve.id(),
                bounds,
                bridgeSeed,
                terrainBridge
            );
            paths.set(candidate.pathIndex(), curve);
            return List.of(spec);
        }
        return List.of();
    }

    /**
     * Rebuilds a straight road as a polyline of up to eight points: start, a bend offset sideways,
     * an 8-block run-in, the two span points, an 8-block run-out, a mirrored bend, and the end.
     * Consecutive duplicates are dropped. Heights come from the source road's end heights.
     */
    private static WorldBlueprintV3.RoadPath bridgeCurve(
        WorldBlueprintV3.RoadPath source,
        WorldBlueprintV3.Point original,
        WorldBlueprintV3.Point other,
        WorldBlueprintV3.Point spanStart,
        WorldBlueprintV3.Point spanEnd,
        long seed,
        boolean exactC3Support
    ) {
        boolean horizontal = original.z() == other.z();
        int direction = horizontal
            ? Integer.signum(other.x() - original.x())
            : Integer.signum(other.z() - original.z());
        // The sideways offset is +4 or -4, chosen by one seeded bit.
        int side = (CityWorldV3Math.mix64(seed ^ 0x56335f4355525645L) & 1L) == 0L ? 4 : -4;
        var runIn = horizontal
            ? new WorldBlueprintV3.Point(spanStart.x() - direction * 8, spanStart.z())
            : new WorldBlueprintV3.Point(spanStart.x(), spanStart.z() - direction * 8);
        var runOut = horizontal
            ? new WorldBlueprintV3.Point(spanEnd.x() + direction * 8, spanEnd.z())
            : new WorldBlueprintV3.Point(spanEnd.x(), spanEnd.z() + direction * 8);
        // bend0 sits halfway between the start and the run-in, shifted sideways. bend1 mirrors it
        // between the run-out and the end with the opposite shift.
        var bend0 = horizontal
            ? new WorldBlueprintV3.Point(
                original.x() + (runIn.x() - original.x()) / 2,
                original.z() + side
            )
            : new WorldBlueprintV3.Point(
                original.x() + side,
                original.z() + (runIn.z() - original.z()) / 2
            );
        var bend1 = horizontal
            ? new WorldBlueprintV3.Point(
                runOut.x() + (other.x() - runOut.x()) / 2,
                other.z() - side
            )
            : new WorldBlueprintV3.Point(
                other.x() - side,
                runOut.z() + (other.z() - runOut.z()) / 2
            );
        var points = new ArrayList<WorldBlueprintV3.Point>(8);
        addDistinct(points, original);
        addDistinct(points, bend0);
        addDistinct(points, runIn);
        addDistinct(points, spanStart);
        addDistinct(points, spanEnd);
        addDistinct(points, runOut);
        addDistinct(points, bend1);
        addDistinct(points, other);
        var path = new WorldBlueprintV3.RoadPath(
            source.id(),
            source.fromNodeId(),
            source.toNodeId(),
            source.roadClass(),
            source.widthBlocks(),
            source.materialProfile(),
            points
        );
        // Exact C3 support needs a dense half-Y profile of horizontalBlocks+1 entries. Only its
        // first and last values are used for the bridged road.
        if (exactC3Support) {
            if (source.surfaceHalfYProfile().size() != source.horizontalBlocks() + 1) {
                throw new IllegalStateException("C3 bridge source road has no dense halfY profile");
            }
            return withC3BridgeRoadHeights(
                path,
                source.surfaceHalfYProfile().getFirst(),
                source.surfaceHalfYProfile().getLast(),
                spanStart,
                spanEnd
            );
        }
        if (source.firstAirYProfile().isEmpty()) {
            throw new IllegalStateException("bridge source road has no persisted heights");
        }
        return withRoadHeights(
            path,
            source.firstAirYProfile().getFirst(),
            source.firstAirYProfile().getLast(),
            false
        );
    }

    /**
     * A straight path at pathIndex, with its endpoints and its Manhattan length.
     */
    private record BridgeCandidate(
        int pathIndex,
        WorldBlueprintV3.RoadPath path,
        WorldBlueprintV3.Point start,
        WorldBlueprintV3.Point end,
        int lengthBlocks
    ) {
    }

    /**
     * Derives the bridge's hydrology geometry. The footprint is the road width plus a 2-block
     * margin on each side; the inner collision is trimmed by 1 block at each end; the vehicle
     * collision is at most 3 wide. The deck height comes from the bank heights, and two-column
     * piers are spaced evenly along the span.
     */
    private static CityHydrologyPlan.Bridge bridgeGeometry(
            String bridgeKey,
            WorldBlueprintV3.RoadPath path,
            WorldBlueprintV3.Point bridgeStart,
            WorldBlueprintV3.Point bridgeEnd,
            int sectorMainHeight,
            int terrainGap,
            long seed) {
        boolean alongX = bridgeStart.z() == bridgeEnd.z();
        int start = alongX ? Math.min(bridgeStart.x(), bridgeEnd.x()) : Math.min(bridgeStart.z(), bridgeEnd.z());
        int end = alongX ? Math.max(bridgeStart.x(), bridgeEnd.x()) : Math.max(bridgeStart.z(), bridgeEnd.z());
        int lateralCenter = alongX ? bridgeStart.z() : bridgeStart.x();
        int margin = 2;
        // Example: width 7 gives 11, and a lateral centre of 50 gives laterals 45..55.
        int width = path.widthBlocks() + margin * 2;
        int firstLateral = lateralCenter - (width - 1) / 2;
        int lastLateral = firstLateral + width - 1;
        TerrainRegion.Rect footprint = alongX
                ? new TerrainRegion.Rect(start, firstLateral, end, lastLateral)
                : new TerrainRegion.Rect(firstLateral, start, lastLateral, end);
        TerrainRegion.Rect innerCollision = alongX
                ? new TerrainRegion.Rect(start + 1, firstLateral, end - 1, lastLateral)
                : new TerrainRegion.Rect(firstLateral, start + 1, lastLateral, end - 1);
        int collisionWidth = Math.min(3, path.widthBlocks());
        int firstCollisionLateral = lateralCenter - (collisionWidth - 1) / 2;
        int lastCollisionLateral = firstCollisionLateral + collisionWidth - 1;
        TerrainRegion.Rect vehicleCollision = alongX
                ? new TerrainRegion.Rect(start, firstCollisionLateral, end, lastCollisionLateral)
                : new TerrainRegion.Rect(firstCollisionLateral, start, lastCollisionLateral, end);
        // Banks must be control points of the path, because heights are looked up by their index.
        int firstRoadPoint = path.centerLine().indexOf(bridgeStart);
        int lastRoadPoint = path.centerLine().indexOf(bridgeEnd);
        if (firstRoadPoint < 0 || lastRoadPoint < 0) {
            throw new IllegalStateException("bridge banks lack persisted road heights");
        }
        int deckY;
        int slopeRise;
        if (!path.surfaceHalfYProfile().isEmpty()) {
            // Beide Ufer muessen dieselbe ganzzahlige Blockhoehe (gerades HalfY) tragen.
            int leftHalfY = path.controlPointSurfaceHalfY(firstRoadPoint);
            int rightHalfY = path.controlPointSurfaceHalfY(lastRoadPoint);
            if (leftHalfY != rightHalfY || Math.floorMod(leftHalfY, 2) != 0) {
                throw new IllegalStateException(
                        "C3 bridge deck must be one flat full-block halfY landing");
            }
            // Both banks carry the same even half-Y, so the deck Y is half of it; for example,
            // half-Y 130 gives deck Y 65.
            deckY = Math.floorDiv(leftHalfY, 2);
            slopeRise = 0;
        } else if (!path.firstAirYProfile().isEmpty()) {
            int leftY = path.firstAirYProfile().get(firstRoadPoint);
            int rightY = path.firstAirYProfile().get(lastRoadPoint);
            // Legacy profile: the deck sits at the higher bank, and the slope rise is the
            // difference between the banks.
            deckY = Math.max(leftY, rightY);
            slopeRise = Math.abs(leftY - rightY);
        } else {
            throw new IllegalStateException("bridge banks lack persisted road heights");
        }
        // Footings reach at most 30 blocks below the deck but never below sectorMainHeight - 9.
        // Pier tops sit 3 below the deck.
        int footingY = Math.max(deckY - 30, sectorMainHeight - 9);
        int pierTopY = deckY - 3;
        // One pier per 10 blocks of gap, at least one. For example, a gap of 17 gives one pier at
        // start + (end - start)/2.
        int pierCount = Math.max(1, terrainGap / 10);
        ArrayList<CityHydrologyPlan.Pier> piers = new ArrayList<>(pierCount);
        for (int index = 0; index < pierCount; index++) {
            int along = start + (index + 1) * (end - start) / (pierCount + 1);
            int firstFoundationLateral = firstLateral + 1;
            int lastFoundationLateral = lastLateral - 1;
            CityHydrologyPlan.SupportColumn firstColumn = alongX
                    ? new CityHydrologyPlan.SupportColumn(
                            along, firstFoundationLateral, footingY, pierTopY)
                    : new CityHydrologyPlan.SupportColumn(
                            firstFoundationLateral, along, footingY, pierTopY);
            CityHydrologyPlan.SupportColumn secondColumn = alongX
                    ? new CityHydrologyPlan.SupportColumn(
                            along, lastFoundationLateral, footingY, pierTopY)
                    : new CityHydrologyPlan.SupportColumn(
                            lastFoundationLateral, along, footingY, pierTopY);
            piers.add(new CityHydrologyPlan.Pier(along, List.of(firstColumn, secondColumn)));
        }
        // The style is chosen from the high 32 bits of the seed.
        CityHydrologyPlan.BridgeStyle style = CityHydrologyPlan.BridgeStyle.values()[Math.floorMod(
                (int) (seed >>> 32), CityHydrologyPlan.BridgeStyle.values().length)];
        // The entry direction follows the order of the two banks along the bridge axis.
        CardinalDirection entry = alongX
                ? bridgeStart.x() < bridgeEnd.x() ? CardinalDirection.EAST : CardinalDirection.WEST
                : bridgeStart.z() < bridgeEnd.z() ? CardinalDirection.SOUTH : CardinalDirection.NORTH;
        return new CityHydrologyPlan.Bridge(
                "v3_bridge_" + bridgeKey + "_" + path.id(),
                path.id(),
                style,
                entry,
                footprint,
                footprint,
                innerCollision,
                vehicleCollision,
                deckY,
                terrainGap,
                slopeRise,
                path.widthBlocks(),
                margin,
                piers,
                "b7_settlements:city_asphalt_v2",
                "b7_settlements:city_sidewalk_v2",
                "minecraft:iron_bars",
                List.of(
                        "minecraft:stone_bricks",
                        "minecraft:cracked_stone_bricks",
                        "minecraft:mossy_stone_bricks",
                        "minecraft:polished_andesite"),
                "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
    }

    /**
     * Prueft, ob die Kollisionsbox ein um den Abstand erweitertes Grundstueck schneidet.
     */
    private static boolean intersectsAnyLot(
            WorldBlueprintV3.Bounds collision,
            Map<String, TerrainRegion.Rect> lotBounds,
            int clearance) {
        for (TerrainRegion.Rect lot : lotBounds.values()) {
            if (rectanglesIntersect(
                    collision.minX(), collision.minZ(), collision.maxX(), collision.maxZ(),
                    lot.minX() - clearance, lot.minZ() - clearance,
                    lot.maxX() + clearance, lot.maxZ() + clearance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prueft die Kollisionsbox gegen die um halbe Breite und Abstand erweiterten Segmenthuellen
     * aller anderen Strassen.
     */
    private static boolean intersectsOtherRoad(
            List<WorldBlueprintV3.RoadPath> roads,
            int ownerRoadIndex,
            WorldBlueprintV3.Bounds collision,
            int clearance) {
        for (int index = 0; index < roads.size(); index++) {
            // Skips the bridge's own road.
            if (index == ownerRoadIndex) {
                continue;
            }
            WorldBlueprintV3.RoadPath road = roads.get(index);
            // Road envelope half-width is (w+1)/2 plus the clearance; for example, width 7 with
            // clearance 2 gives 6.
            int halfWidth = (road.widthBlocks() + 1) / 2 + clearance;
            for (int pointIndex = 1; pointIndex < road.centerLine().size(); pointIndex++) {
                WorldBlueprintV3.Point previous = road.centerLine().get(pointIndex - 1);
                WorldBlueprintV3.Point current = road.centerLine().get(pointIndex);
                int roadMinX = Math.min(previous.x(), current.x()) - halfWidth;
                int roadMinZ = Math.min(previous.z(), current.z()) - halfWidth;
                int roadMaxX = Math.max(previous.x(), current.x()) + halfWidth;
                int roadMaxZ = Math.max(previous.z(), current.z()) + halfWidth;
                if (rectanglesIntersect(
                        collision.minX(), collision.minZ(), collision.maxX(), collision.maxZ(),
                        roadMinX, roadMinZ, roadMaxX, roadMaxZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive bounds test, so rectangles that share an edge or corner count as intersecting.
     */
    private static boolean rectanglesIntersect(
            int leftMinX, int leftMinZ, int leftMaxX, int leftMaxZ,
            int rightMinX, int rightMinZ, int rightMaxX, int rightMaxZ) {
        return leftMinX <= rightMaxX
                && leftMaxX >= rightMinX
                && leftMinZ <= rightMaxZ
                && leftMaxZ >= rightMinZ;
    }

    /**
     * Skips a point equal to the last one added, so bends that collapse onto run points leave no
     * zero-length segments.
     */
    private static void addDistinct(
            ArrayList<WorldBlueprintV3.Point> target,
            WorldBlueprintV3.Point point) {
        if (target.isEmpty() || !target.getLast().equals(point)) {
            target.add(point);
        }
    }

    /**
     * Builds DistrictSpecs in plan district order. Plots come from the district's sorted plot
     * cells that hold a building, each with its lot bounds and door point. The plot count must
     * equal the district's maximumBuildings, and the district bounds enclose its plots.
     */
    private static ArrayList<WorldBlueprintV3.DistrictSpec> districts(
            SettlementPlan plan,
            int originX,
            int originZ,
            Map<String, Integer> districtHeights,
            Map<String, TerrainRegion.Rect> footprints,
            Map<String, WorldBlueprintV3.Point> doorPoints) {
        ArrayList<WorldBlueprintV3.DistrictSpec> districts = new ArrayList<>();
        Map<GridPos, BuildingPlacement> placementByCell = new HashMap<>();
        // Buildings are keyed by plot cell so that districts can walk their plots in grid order.
        plan.buildings().forEach(building -> placementByCell.put(building.plot().cell(), building));
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            ArrayList<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>();
            for (GridPos cell : district.plotCells().stream().sorted().toList()) {
                BuildingPlacement building = placementByCell.get(cell);
                if (building == null) {
                    continue;
                }
                TerrainRegion.Rect footprint = footprints.get(building.plot().id());
                plots.add(new WorldBlueprintV3.PlotSpec(
                        building.plot().id(),
                        blueprintBounds(footprint),
                        doorPoints.get(building.plot().id())));
            }
            if (plots.size() != district.maximumBuildings()) {
                throw new IllegalStateException("V3 district building count drifted: "
                        + district.id() + "=" + plots.size() + "/" + district.maximumBuildings());
            }
            // Enclosing throws on an empty list, so a district without plots fails at this point
            // whenever the count check above allows it through.
            WorldBlueprintV3.Bounds terrain = enclosing(plots.stream().map(WorldBlueprintV3.PlotSpec::bounds).toList());
            districts.add(new WorldBlueprintV3.DistrictSpec(
                    district.id(),
                    Objects.requireNonNull(districtHeights.get(district.id()), "missing V3 district height"),
                    terrain,
                    plots));
        }
        return districts;
    }

    /**
     * C3-Bezirksgeometrie, bei der jeder Bezirk dieselbe vorgegebene Hoehe erhaelt.
     */
    static List<WorldBlueprintV3.DistrictSpec> c3DistrictGeometry(
            SettlementPlan plan, int originX, int originZ, Map<String, TerrainRegion.Rect> footprints,
            Map<String, WorldBlueprintV3.Point> doorPoints, int mainHeightY) {
        Objects.requireNonNull(plan, "C3 district settlement plan");
        LinkedHashMap<String, Integer> heights = new LinkedHashMap<>();
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            heights.put(district.id(), mainHeightY);
        }
        // Every district gets the same height, and the inputs are copied to immutable maps before
        // use.
        return List.copyOf(districts(
                plan,
                originX,
                originZ,
                heights,
                Map.copyOf(footprints),
                Map.copyOf(doorPoints)));
    }

    /**
     * Produces one rectangle per centre-line segment, grown by half the width plus, when
     * requested, the class's sidewalk blocks. Straight access paths give one rectangle of their
     * exact surface instead. For example, width 7 with s sidewalk blocks gives a margin of 4 + s.
     */
    static List<LocalRoadFootprintSegment> c3LocalRoadFootprint(WorldBlueprintV3.RoadGraphSpec graph, boolean sidewalk) {
        Objects.requireNonNull(graph, "C3 local road graph");
        ArrayList<LocalRoadFootprintSegment> footprint = new ArrayList<>();
        for (WorldBlueprintV3.RoadPath road : graph.paths()) {
            if (buildingAccessPath(road)) {
                footprint.add(new LocalRoadFootprintSegment(road, 1, buildingAccessSurfaceBounds(road)));
                continue;
            }
            int margin = (road.widthBlocks() + 1) / 2 + (sidewalk ? road.roadClass().citySidewalkBlocksPerSide() : 0);
            for (int index = 1; index < road.centerLine().size(); index++) {
                WorldBlueprintV3.Point start = road.centerLine().get(index - 1);
                WorldBlueprintV3.Point end = road.centerLine().get(index);
                footprint.add(new LocalRoadFootprintSegment(
                        road,
                        index,
                        new TerrainRegion.Rect(
                                Math.subtractExact(Math.min(start.x(), end.x()), margin),
                                Math.subtractExact(Math.min(start.z(), end.z()), margin),
                                Math.addExact(Math.max(start.x(), end.x()), margin),
                                Math.addExact(Math.max(start.z(), end.z()), margin))));
            }
        }
        return List.copyOf(footprint);
    }

    /** Gerader lokaler Zugangsweg oder Fussweg zu einem Gebaeude. */
    static boolean buildingAccessPath(WorldBlueprintV3.RoadPath path) {
        return path.id().startsWith("access_")
                && (path.roadClass() == WorldBlueprintV3.RoadClass.LOCAL
                || path.roadClass() == WorldBlueprintV3.RoadClass.FOOTPATH)
                && (path.technicalStraight() || path.plannedStraight());
    }

    /**
     * Fahrbahnflaeche eines geraden, achsparallelen Gebaeudezugangs in seiner persistierten Breite.
     */
    static TerrainRegion.Rect buildingAccessSurfaceBounds(WorldBlueprintV3.RoadPath path) {
        // Requires exactly two points that differ along one axis only.
        if (!buildingAccessPath(path) || path.centerLine().size() != 2) {
            throw new IllegalArgumentException("building access requires one persisted straight");
        }
        WorldBlueprintV3.Point start = path.centerLine().getFirst();
        WorldBlueprintV3.Point end = path.centerLine().getLast();
        if (start.x() == end.x() && start.z() != end.z()) {
            // Example: centre x 10 with width 4 gives 9..12, and width 3 gives 9..11.
            int minX = firstCentered(start.x(), path.widthBlocks());
            int maxX = minX + path.widthBlocks() - 1;
            return new TerrainRegion.Rect(minX, Math.min(start.z(), end.z()), maxX, Math.max(start.z(), end.z()));
        }
        if (start.z() == end.z() && start.x() != end.x()) {
            int minZ = firstCentered(start.z(), path.widthBlocks());
            int maxZ = minZ + path.widthBlocks() - 1;
            return new TerrainRegion.Rect(Math.min(start.x(), end.x()), minZ, Math.max(start.x(), end.x()), maxZ);
        }
        throw new IllegalArgumentException("building access must remain cardinal");
    }

    /**
     * First lateral block of a run of width blocks centred on the line, where even widths extend
     * one block further on the high side.
     */
    private static int firstCentered(int centerLine, int width) {
        return centerLine - (width - 1) / 2;
    }

    /**
     * Computes a base Y for each district. The main district sits at mainDistrictY, and the others
     * at natural height at their cell centroid plus a seeded jitter. Those values are then fitted
     * into a relief window, or for layout 8 propagated along connectors, and every connector's run
     * is checked.
     */
    private static Map<String, Integer> districtBaseYs(
            long seed,
            SettlementPlan plan,
            int originX,
            int originZ,
            int mainDistrictY,
            MacroZone zone,
            NaturalHeightView height,
            boolean halfBlockGeometry) {
        LinkedHashMap<String, Integer> baseYs = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> expectedYs = new LinkedHashMap<>();
        // Zulaessige Hoehenspanne der Bezirke je Layoutversion.
        int requiredSpan;
        switch (plan.cityLayout().layoutVersion()) {
            case 2 -> requiredSpan = 6;
            case 3 -> requiredSpan = 10;
            // Layout 4 allows a 10-block span with half-block geometry and only 1 block without
            // it.
            case 4 -> requiredSpan = halfBlockGeometry ? 10 : 1;
            case 8 -> requiredSpan = 10;
            default -> throw new IllegalArgumentException("unsupported district height contract");
        }
        int maximumReliefBlocks = requiredSpan;
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            long sumX = 0;
            long sumZ = 0;
            int samples = 0;
            // Natuerliche Hoehe am Schwerpunkt aller Strassen- und Grundstueckszellen.
            for (GridPos cell : district.roadCells()) {
                WorldBlueprintV3.Point sample = worldCellCenter(cell, plan.gridCellSize(), originX, originZ);
                sumX += sample.x();
                sumZ += sample.z();
                samples++;
            }
            for (GridPos cell : district.plotCells()) {
                WorldBlueprintV3.Point sample = worldCellCenter(cell, plan.gridCellSize(), originX, originZ);
                sumX += sample.x();
                sumZ += sample.z();
                samples++;
            }
            if (samples == 0) {
                throw new IllegalStateException("V3 district has no terrain cells");
            }
            // Samples natural height at the rounded centroid of all road and plot cell centres.
            // For example, cell centres at x 8 and 24 give x 16.
            int naturalY = height.firstAirY(
                    (int) Math.round((double) sumX / samples),
                    (int) Math.round((double) sumZ / samples), zone);
            // Deterministischer Versatz von -1 bis +1, ausser bei C3-Layouts.
            int jitter = plan.cityLayout().layoutVersion() == 8
                    ? 0
                    : Math.floorMod((int) CityWorldV3Math.mix64(seed ^ district.id().hashCode() ^ 0x4449535452494354L), 3) - 1;
            // The main district ignores terrain and jitter and always uses mainDistrictY.
            int desiredY = district.role() == CityDistrictLayout.DistrictRole.MAIN
                    ? mainDistrictY
                    : naturalY + jitter;
            expectedYs.put(district.id(), desiredY);
        }
        int fittedMinimumY;
        // Layout 8 needs half-block geometry and uses connector propagation instead of a window.
        if (plan.cityLayout().layoutVersion() == 8) {
            if (!halfBlockGeometry) {
                throw new IllegalStateException("C3 district layout requires half-block roads");
            }
            return c3ConnectorLocalDistrictHeights(plan, mainDistrictY, expectedYs);
        }
        // Layout 2 uses a window centred on the main district; for example, span 6 around 70 gives
        // 67..73.
        if (plan.cityLayout().layoutVersion() == 2) {
            fittedMinimumY = mainDistrictY - maximumReliefBlocks / 2;
        } else {
            fittedMinimumY = optimalDistrictHeightWindow(
                    mainDistrictY, maximumReliefBlocks, expectedYs.values());
        }
        int fittedMaximumY = fittedMinimumY + maximumReliefBlocks;
        // Non-main districts are clamped into the window. For example, window 65..75 turns a
        // wished-for 80 into 75.
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            int baseY = district.role() == CityDistrictLayout.DistrictRole.MAIN
                    ? mainDistrictY
                    : clamp(expectedYs.get(district.id()), fittedMinimumY, fittedMaximumY);
            baseYs.put(district.id(), baseY);
        }
        // The allowed delta per connector is computed with a run factor of 10 for half-block roads
        // and 8 otherwise.
        for (CityDistrictLayout.Connector connector : plan.cityLayout().connectors()) {
            if (!connector.supportsHeightDelta(
                    Math.abs(baseYs.get(connector.fromDistrictId()) - baseYs.get(connector.toDistrictId())),
                    plan.gridCellSize(),
                    halfBlockGeometry ? 10 : 8)) {
                throw new IllegalStateException(
                        "V3 district relief exceeds its persisted road run: " + connector.id());
            }
        }
        return Map.copyOf(baseYs);
    }

    /**
     * Propagiert die Bezugshoehe vom Hauptbezirk entlang der Verbinder: jeder Nachbar bleibt so nah
     * wie moeglich an seiner Wunschhoehe, innerhalb des Hoehenbudgets seines Verbinders.
     */
    private static Map<String, Integer> c3ConnectorLocalDistrictHeights(
            SettlementPlan plan, int mainDistrictY, Map<String, Integer> expectedYs) {
        CityDistrictLayout layout = plan.cityLayout();
        LinkedHashMap<String, Integer> heights = new LinkedHashMap<>();
        heights.put(layout.mainDistrict().id(), mainDistrictY);
        List<CityDistrictLayout.Connector> connectors = layout.connectors().stream()
                .sorted(Comparator.comparing(CityDistrictLayout.Connector::id))
                .toList();
        // Repeated passes over the sorted connectors extend the set of known heights. A pass that
        // adds nothing means some district cannot be reached, and the method throws.
        while (heights.size() < layout.districts().size()) {
            boolean relaxed = false;
            for (CityDistrictLayout.Connector connector : connectors) {
                boolean fromKnown = heights.containsKey(connector.fromDistrictId());
                boolean toKnown = heights.containsKey(connector.toDistrictId());
                if (fromKnown == toKnown) {
                    continue;
                }
                String knownId = fromKnown ? connector.fromDistrictId() : connector.toDistrictId();
                String unknownId = fromKnown ? connector.toDistrictId() : connector.fromDistrictId();
                // The allowed delta is the smaller of the connector's maximum and its run divided
                // by 10. Example: run 60 and maximum 8 give 6, so a known 70 and a wished-for 80
                // give 76.
                int horizontalBlocks = connector.horizontalRunBlocks(plan.gridCellSize()) / 10;
                int delta = Math.min(connector.maximumHeightDelta(), horizontalBlocks);
                heights.put(unknownId, clamp(Objects.requireNonNull(expectedYs.get(unknownId)),
                        heights.get(knownId) - delta, heights.get(knownId) + delta));
                relaxed = true;
            }
            if (!relaxed) {
                throw new IllegalStateException("C3 district connector tree is disconnected");
            }
        }
        // Final check of every connector, including those whose two ends were each reached through
        // other connectors.
        for (CityDistrictLayout.Connector connector : connectors) {
            if (!connector.supportsHeightDelta(
                    Math.abs(heights.get(connector.fromDistrictId()) - heights.get(connector.toDistrictId())),
                    plan.gridCellSize(),
                    10)) {
                throw new IllegalStateException(
                        "C3 district relief exceeds its persisted road run: " + connector.id());
            }
        }
        return Map.copyOf(heights);
    }

    /**
     * Waehlt das kleinste maximale Versatzmass und danach die am wenigsten verzerrende Verschiebung.
     * Bei weiterem Gleichstand gewinnt die symmetrischere Lage zum Hub, danach das niedrigere Fenster.
     */
    private static int optimalDistrictHeightWindow(
            int mainDistrictY, int maximumReliefBlocks, Collection<Integer> expectedYs) {
        int bestMinimumY = mainDistrictY - maximumReliefBlocks / 2;
        int bestWorstDistance = Integer.MAX_VALUE;
        long bestTotalDistance = Long.MAX_VALUE;
        int bestCenterOffset = Integer.MAX_VALUE;

        // Tries every window bottom from main - span up to main, so the main height always stays
        // inside. Example: main 70, span 10, wishes 64 and 82. Bottom 68, window 68..78, gives
        // worst distance 4, which beats every other bottom.
        for (int minimumY = mainDistrictY - maximumReliefBlocks; minimumY <= mainDistrictY; minimumY++) {
            int maximumY = minimumY + maximumReliefBlocks;
            int worstDistance = 0;
            long totalDistance = 0;
            for (int expectedY : expectedYs) {
                int selectedY = clamp(expectedY, minimumY, maximumY);
                int distance = Math.abs(expectedY - selectedY);
                worstDistance = Math.max(worstDistance, distance);
                totalDistance += distance;
            }
            // Twice the distance between the window centre and the main height, which avoids half
            // values.
            int centerOffset = Math.abs((minimumY + maximumY) - 2 * mainDistrictY);
            if (worstDistance < bestWorstDistance
                    || worstDistance == bestWorstDistance && totalDistance < bestTotalDistance
                    || worstDistance == bestWorstDistance
                    && totalDistance == bestTotalDistance
                    && centerOffset < bestCenterOffset
                    || worstDistance == bestWorstDistance
                    && totalDistance == bestTotalDistance
                    && centerOffset == bestCenterOffset
                    && minimumY < bestMinimumY) {
                bestMinimumY = minimumY;
                bestWorstDistance = worstDistance;
                bestTotalDistance = totalDistance;
                bestCenterOffset = centerOffset;
            }
        }
        return bestMinimumY;
    }

    /**
     * Estimates earthwork. Each plot gets five samples (centre and four corners), and each road
     * control point gets one; a sample is the absolute difference between planned and natural
     * height, and any sample over 30 throws. Averages are weighted by plot area and by segment
     * length times width. The shoulder ring around the core adds one third of the mean edit per
     * column.
     */
    private static WorldBlueprintV3.EarthworkSpec measureEarthwork(
            MacroZone zone,
            WorldBlueprintV3.Bounds core,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.RoadGraphSpec roads,
            NaturalHeightView naturalHeightView,
            int minimumShoulderMargin,
            boolean reportC3Failure) {
        long measuredColumns = 0L;
        long weightedAbsoluteEdit = 0L;
        int sampleCount = 0;
        int maximumAbsoluteEdit = 0;
        for (WorldBlueprintV3.DistrictSpec district : districts) {
            for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                WorldBlueprintV3.Bounds footprint = plot.bounds();
                int centreX = footprint.minX() + ((footprint.maxX() - footprint.minX()) / 2);
                int centreZ = footprint.minZ() + ((footprint.maxZ() - footprint.minZ()) / 2);
                int centre = earthworkDelta(naturalHeightView, zone, district.baseY(), centreX, centreZ, reportC3Failure);
                int north = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.minX(),
                        footprint.minZ(),
                        reportC3Failure
                );
                int west = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.minX(),
                        footprint.maxZ(),
                        reportC3Failure
                );
                int east = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.maxX(),
                        footprint.minZ(),
                        reportC3Failure
                );
                int south = earthworkDelta(
                        naturalHeightView,
                        zone,
                        district.baseY(),
                        footprint.maxX(),
                        footprint.maxZ(),
                        reportC3Failure
                );
                maximumAbsoluteEdit = Math.max(
                        maximumAbsoluteEdit,
                        Math.max(centre, Math.max(Math.max(north, west), Math.max(east, south)))
                );
                sampleCount += 5;
                long area = rectangleColumns(footprint);
                measuredColumns += area;
                // (sum + 2) / 5 rounds the five-sample mean to the nearest integer. For example,
                // sum 12 gives 2 and sum 13 gives 3.
                weightedAbsoluteEdit += area
                        * ((centre + north + west + east + south + 2L) / 5L);
            }
        }
        for (WorldBlueprintV3.RoadPath path : roads.paths()) {
            List<WorldBlueprintV3.Point> points = path.centerLine();
            boolean halfY = !path.surfaceHalfYProfile().isEmpty();
            // Half-Y roads need a profile of horizontalBlocks+1 entries, and legacy roads need one
            // height per control point. Otherwise the measurement throws.
            if (halfY
                    ? path.surfaceHalfYProfile().size() != path.horizontalBlocks() + 1
                    : path.firstAirYProfile().size() != points.size()) {
                throw new IllegalStateException("V3 earthwork measurement requires road heights");
            }
            int previous = halfY
                    ? earthworkDeltaHalfY(naturalHeightView, zone, path.controlPointSurfaceHalfY(0),
                            points.getFirst().x(), points.getFirst().z(), reportC3Failure)
                    : earthworkDelta(
                            naturalHeightView,
                            zone,
                            path.firstAirYProfile().getFirst(),
                            points.getFirst().x(),
                            points.getFirst().z(),
                            reportC3Failure
                    );
            maximumAbsoluteEdit = Math.max(maximumAbsoluteEdit, previous);
            sampleCount++;
            for (int index = 1; index < points.size(); index++) {
                WorldBlueprintV3.Point start = points.get(index - 1);
                WorldBlueprintV3.Point end = points.get(index);
                int current = halfY
                        ? earthworkDeltaHalfY(naturalHeightView, zone, path.controlPointSurfaceHalfY(index),
                                end.x(), end.z(), reportC3Failure)
                        : earthworkDelta(
                        naturalHeightView,
                        zone,
                        path.firstAirYProfile().get(index),
                        end.x(),
                        end.z(),
                        reportC3Failure
                );
                maximumAbsoluteEdit = Math.max(maximumAbsoluteEdit, current);
                sampleCount++;
                // Segment columns are the rounded-up length times the width; for example, (0,0) to
                // (3,4) gives 5 × 7 = 35.
                long length = Math.max(
                        1L,
                        (long) Math.ceil(Math.hypot(
                                (double) end.x() - start.x(),
                                (double) end.z() - start.z()
                        ))
                ) * path.widthBlocks();
                measuredColumns += length;
                // (a + b + 1) / 2 rounds the mean of the two endpoint edits upward at halves.
                weightedAbsoluteEdit += length * ((previous + current + 1L) / 2L);
                previous = current;
            }
        }
        long columnDivisor = Math.max(1L, measuredColumns);
        long expandedArea = rectangleColumns(core.expand(minimumShoulderMargin));
        // The shoulder is the ring between the core and the core expanded by the margin, and never
        // negative.
        long shoulderArea = Math.max(0L, expandedArea - rectangleColumns(core));
        long averageEdit = weightedAbsoluteEdit / columnDivisor;
        long sampledColumns = measuredColumns + shoulderArea;
        // Example: 1000 shoulder columns with an average edit of 6 add 2000 blocks to the total.
        long totalAbsoluteBlocks = weightedAbsoluteEdit + shoulderArea * averageEdit / 3L;
        return new WorldBlueprintV3.EarthworkSpec(
                1,
                30,
                maximumAbsoluteEdit,
                sampledColumns,
                totalAbsoluteBlocks,
                sampleCount,
                true
        );
    }

    private static int earthworkDelta(
            NaturalHeightView naturalHeightView,
            MacroZone zone,
            int plannedFirstAirY,
            int x,
            int z,
            boolean reportC3Failure) {
        // The absolute difference between planned and natural first air Y. Values above 30 throw:
        // a tagged C3 rejection when reportC3Failure is set, otherwise a plain
        // IllegalStateException.
        int delta = Math.abs(plannedFirstAirY - naturalHeightView.firstAirY(x, z, zone));
        if (delta > 30) {
            if (reportC3Failure) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z
                                + ";planned_first_air_y=" + plannedFirstAirY + ";delta=" + delta
                );
            }
            throw new IllegalStateException("V3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    private static int earthworkDeltaHalfY(
            NaturalHeightView naturalHeightView,
            MacroZone zone,
            int plannedSurfaceHalfY,
            int x,
            int z,
            boolean reportC3Failure) {
        // Compares in half blocks and rounds up. For example, planned half-Y 131 against natural
        // 64 (128) gives (3 + 1) / 2 = 2.
        int delta = Math.toIntExact(
                (Math.abs(plannedSurfaceHalfY - naturalHeightView.firstAirY(x, z, zone) * 2L) + 1L) / 2L);
        if (delta > 30) {
            if (reportC3Failure) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z
                                + ";planned_surface_half_y=" + plannedSurfaceHalfY + ";delta=" + delta
                );
            }
            throw new IllegalStateException("C3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    /**
     * Inclusive block count of the bounds as a long, so large rectangles cannot overflow int.
     */
    private static long rectangleColumns(WorldBlueprintV3.Bounds bounds) {
        return ((long) bounds.maxX() - bounds.minX() + 1L)
                * ((long) bounds.maxZ() - bounds.minZ() + 1L);
    }

    /**
     * Wraps the oracle with a cache owned by this view, keyed by x in the high 32 bits and z in
     * the low 32 bits. A column with water, lava, an ocean biome, no stable ground within five
     * blocks, or less than two clear blocks throws a tagged rejection. Because the mapping
     * function throws, a rejected column is not cached and a later request samples it again.
     */
    private static NaturalHeightView nativeHeightView(TerrainOracle terrainOracle) {
        Map<Long, Integer> cache = new HashMap<>();
        return (x, z, zone) -> cache.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), ignored -> {
            TerrainOracle.ColumnSample sample = terrainOracle.interiorSample(x, z);
            if (sample.water()
                    || sample.lava()
                    || sample.oceanBiome()
                    || !sample.stableGroundWithinFive()
                    || !sample.twoBlocksClear()) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.NATIVE_TERRAIN_COLUMN_REJECTED,
                        "C3_NATIVE_TERRAIN_COLUMN_REJECTED:point=" + x + "," + z
                                + ";zone=" + zone.serializedName()
                );
            }
            return sample.surfaceY();
        });
    }

    /**
     * Builds a fresh view on each call, so no cache is shared between calls.
     */
    static int requireC3NativeFirstAirY(TerrainOracle terrainOracle, int x, int z, MacroZone zone) {
        Objects.requireNonNull(terrainOracle, "C3 native terrain oracle");
        Objects.requireNonNull(zone, "C3 native terrain macro zone");
        return nativeHeightView(terrainOracle).firstAirY(x, z, zone);
    }

    /**
     * Height source for replays whose heights are all persisted. Any sampling call throws.
     */
    private static NaturalHeightView persistedC3HeightOnlyView() {
        return (x, z, zone) -> {
            throw new IllegalStateException(
                    "final C3 replay attempted to resample a natural terrain height at "
                            + x + "," + z + " in " + zone.serializedName()
            );
        };
    }

    /**
     * Gives every road and plot cell of a district that district's height; for a shared cell, the
     * first district in plan order wins. Graph cells and building cells still without a height
     * take the height of the nearest district.
     */
    private static Map<GridPos, Integer> cellHeights(
            SettlementPlan plan,
            Map<String, Integer> districtHeights,
            CityFootprint footprint,
            boolean normalizeSurface) {
        LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();
        List<CityDistrictLayout.District> districts = plan.cityLayout().districts();
        for (CityDistrictLayout.District district : districts) {
            int height = Objects.requireNonNull(districtHeights.get(district.id()));
            district.roadCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
            district.plotCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
        }
        plan.roadGraph().cells().stream()
                .sorted()
                .forEach(cell -> result.putIfAbsent(cell, nearestDistrictHeight(cell, districts, districtHeights)));
        plan.buildings().stream()
                .map(building -> building.plot().cell())
                .sorted()
                .forEach(cell -> result.putIfAbsent(
                        cell,
                        nearestDistrictHeight(cell, districts, districtHeights)
                ));
        if (normalizeSurface) {
            CitySurfaceHeightNormalizer.normalize(footprint, result);
        }
        return Map.copyOf(result);
    }

    /**
     * Uses squared Euclidean distance to any road cell of a district. Ties go to the district id
     * that sorts first, and a layout without road cells throws.
     */
    private static int nearestDistrictHeight(
            GridPos cell,
            List<CityDistrictLayout.District> districts,
            Map<String, Integer> districtHeights
    ) {
        CityDistrictLayout.District nearest = null;
        long bestDistance = Long.MAX_VALUE;
        for (CityDistrictLayout.District district : districts) {
            for (GridPos roadCell : district.roadCells()) {
                long dx = (long) cell.x() - roadCell.x();
                long dz = (long) cell.z() - roadCell.z();
                long distance = dx * dx + dz * dz;
                boolean betterTieBreak = distance == bestDistance
                        && (nearest == null || district.id().compareTo(nearest.id()) < 0);
                if (distance < bestDistance || betterTieBreak) {
                    nearest = district;
                    bestDistance = distance;
                }
            }
        }
        if (nearest == null) throw new IllegalStateException("V3 road cell has no district");
        return Objects.requireNonNull(districtHeights.get(nearest.id()));
    }

    /** Builds the primary trader road edge spec from its draft, planning its half-block surface profile. */
    static WorldBlueprintV3.PrimaryTraderRoadEdgeSpec materializePrimaryTraderRoadEdge(
            WorldBlueprintV3.PrimaryTraderRoadEdgeDraft draft
    ) {
        Objects.requireNonNull(draft, "primary outpost road draft");
        // Run lengths are Manhattan distances between consecutive control points; for example,
        // (0,0) to (5,3) gives 8.
        List<Integer> runLengths = new ArrayList<>(draft.controlPoints().size() - 1);
        for (int index = 1; index < draft.controlPoints().size(); index++) {
            WorldBlueprintV3.Point first = draft.controlPoints().get(index - 1);
            WorldBlueprintV3.Point second = draft.controlPoints().get(index);
            runLengths.add(Math.addExact(
                    Math.abs(Math.subtractExact(second.x(), first.x())),
                    Math.abs(Math.subtractExact(second.z(), first.z()))
            ));
        }
        PrimaryTraderRoadProfilePlanner.Profile profile = PrimaryTraderRoadProfilePlanner.plan(
                runLengths,
                draft.naturalFirstAirY()
        );
        return WorldBlueprintV3.PrimaryTraderRoadEdgeSpec.create(
                draft.edgeId(),
                draft.owningCityId(),
                draft.outpostCityId(),
                draft.cityTraderGateway(),
                draft.outpostGateway(),
                draft.controlPoints(),
                profile.surfaceHalfYProfile(),
                draft.gatewayRoadEnvelope(),
                draft.widthBlocks(),
                draft.materialProfile(),
                draft.vehicleEligible(),
                draft.shortestBoundsGapBlocks()
        );
    }

    /**
     * Delegates to withRoadHeights. In native C3 mode, a failure becomes a
     * LOCAL_ROAD_PROFILE_UNSOLVABLE rejection naming city, path, end heights and length; otherwise
     * it is rethrown unchanged.
     */
    private static WorldBlueprintV3.RoadPath withTerrainBoundRoadHeights(
            String cityId,
            boolean preserveC3Failure,
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockProfile
    ) {
        try {
            return withRoadHeights(path, firstAirY, lastAirY, halfBlockProfile);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            if (preserveC3Failure) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.LOCAL_ROAD_PROFILE_UNSOLVABLE,
                        "C3_LOCAL_ROAD_PROFILE_UNSOLVABLE: city=" + cityId
                                + "; path=" + path.id() + "; first_air_y=" + firstAirY
                                + "; last_air_y=" + lastAirY + "; horizontal_blocks="
                                + path.horizontalBlocks(),
                        exception
                );
            }
            throw exception;
        }
    }

    /**
     * Works in one of two modes. Half-block mode doubles the end heights, reserves landing
     * plateaus by road class at both ends plus flat ranges around bends, and lets the half-block
     * planner fill the profile. Legacy mode interpolates first air Y along the cumulative
     * centre-line length and rejects steps steeper than one block per four.
     */
    private static WorldBlueprintV3.RoadPath withRoadHeights(
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockProfile
    ) {
        if (halfBlockProfile) {
            int firstSurfaceHalfY = Math.multiplyExact(firstAirY, 2);
            int lastSurfaceHalfY = Math.multiplyExact(lastAirY, 2);
            int horizontalBlocks = path.horizontalBlocks();
            // Example: a PRIMARY road with 20 horizontal blocks gets 8-block landings at each end,
            // while a 5-block road clamps both landings to 5.
            int firstPlateauStart = Math.min(
                    landingBlocks(path.roadClass()),
                    horizontalBlocks
            );
            int lastPlateauEnd = Math.min(
                    landingBlocks(path.roadClass()),
                    horizontalBlocks
            );
            List<WorldBlueprintV3.RoadFlatRange> curveRanges = curveFlatRanges(path);
            HalfBlockRoadProfilePlanner.Profile profile = planHalfBlockSpan(
                    firstSurfaceHalfY,
                    lastSurfaceHalfY,
                    horizontalBlocks,
                    path.roadClass(),
                    firstPlateauStart,
                    lastPlateauEnd,
                    curveRanges
            );
            List<WorldBlueprintV3.RoadFlatRange> flats = new ArrayList<>(curveRanges);
            addLandingRanges(flats, horizontalBlocks, firstPlateauStart, lastPlateauEnd);
            return path.withSurfaceHalfYProfile(boxed(profile.copyHalfYByBlock()), flats);
        }
        int count = path.centerLine().size();
        List<Integer> profile = new ArrayList<>(count);
        double[] cumulative = new double[count];
        for (int index = 1; index < count; index++) {
            WorldBlueprintV3.Point previous = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point current = path.centerLine().get(index);
            cumulative[index] = cumulative[index - 1]
                    + Math.hypot((double) current.x() - previous.x(), (double) current.z() - previous.z());
        }
        double total = Math.max(1.0D, cumulative[count - 1]);
        for (int index = 0; index < count; index++) {
            // Example: end heights 64 and 68 at the halfway point of the length give 66.
            int y = (int) Math.round(firstAirY + (lastAirY - firstAirY) * (cumulative[index] / total));
            profile.add(y);
        }
        for (int index = 1; index < count; index++) {
            WorldBlueprintV3.Point previous = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point current = path.centerLine().get(index);
            int horizontalDistance = Math.max(1, (int) Math.floor(Math.hypot(
                    (double) current.x() - previous.x(),
                    (double) current.z() - previous.z()
            )));
            // A 12-block segment allows a change of 3 blocks; segments shorter than 8 blocks still
            // allow 1.
            int maximumSlope = Math.max(1, horizontalDistance / 4);
            if (Math.abs(profile.get(index) - profile.get(index - 1)) > maximumSlope) {
                throw new IllegalStateException("V3 road grade exceeds one block per four blocks");
            }
        }
        return path.withFirstAirYProfile(profile);
    }

    /** Plans the half-block height profile of a city's official_access gateway road. */
    static WorldBlueprintV3.RoadPath withC3GatewayRoadHeights(
            String cityId,
            WorldBlueprintV3.RoadPath path,
            int innerFirstAirY,
            int outerFirstAirY
    ) {
        if (cityId == null || cityId.isBlank() || path == null || !path.id().equals("official_access")) {
            throw new IllegalArgumentException("invalid C3 gateway road-height request");
        }
        // Half-block planning failures become GATEWAY_PROFILE_UNSOLVABLE rejections that report
        // both end heights in half-Y.
        try {
            return withRoadHeights(path, innerFirstAirY, outerFirstAirY, true);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            throw new C3SiteMaterializationFailure(
                    C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                    "C3_GATEWAY_PROFILE_UNSOLVABLE: city=" + cityId
                            + "; inner_half_y=" + Math.multiplyExact(innerFirstAirY, 2)
                            + "; gateway_half_y=" + Math.multiplyExact(outerFirstAirY, 2)
                            + "; horizontal_blocks=" + path.horizontalBlocks(),
                    exception
            );
        }
    }

    /** Checks that the persisted official_access endpoints match the reconstructed ones. */
    static void requirePersistedC3GatewayRoadHeights(
            String cityId,
            WorldBlueprintV3.RoadGraphSpec regenerated,
            WorldBlueprintV3.RoadGraphSpec persisted,
            int gatewayFirstAirY
    ) {
        WorldBlueprintV3.RoadPath expected = uniqueOfficialAccess(regenerated, "reconstructed");
        WorldBlueprintV3.RoadPath actual = uniqueOfficialAccess(persisted, "persisted");
        if (expected.surfaceHalfYProfile().isEmpty() || actual.surfaceHalfYProfile().isEmpty()) {
            throw new IllegalStateException(
                    "persisted C3 official_access lacks its halfY profile: city=" + cityId
            );
        }
        // The reconstructed end must sit at twice the anchor's first air Y; for example, 70 gives
        // 140. The persisted start and end must then equal the reconstructed values.
        int reconstructedInnerHalfY = Integer.valueOf(expected.surfaceHalfYProfile().getFirst());
        int reconstructedGatewayHalfY = Math.multiplyExact(gatewayFirstAirY, 2);
        int persistedInnerHalfY = Integer.valueOf(actual.surfaceHalfYProfile().getFirst());
        int persistedGatewayHalfY = Integer.valueOf(actual.surfaceHalfYProfile().getLast());
        if (Integer.valueOf(expected.surfaceHalfYProfile().getLast())
                != reconstructedGatewayHalfY) {
            throw new IllegalStateException(
                    "reconstructed C3 official_access missed its route anchor: city=" + cityId
            );
        }
        if (persistedInnerHalfY != reconstructedInnerHalfY
                || persistedGatewayHalfY != reconstructedGatewayHalfY) {
            throw new IllegalStateException(
                    "persisted C3 official_access endpoint drifted: city=" + cityId
                            + "; expected_inner_half_y=" + reconstructedInnerHalfY
                            + "; actual_inner_half_y=" + persistedInnerHalfY
                            + "; expected_gateway_half_y=" + reconstructedGatewayHalfY
                            + "; actual_gateway_half_y=" + persistedGatewayHalfY
            );
        }
    }

    /**
     * Finds the official_access path and requires exactly one, naming the graph's source in the
     * error.
     */
    private static WorldBlueprintV3.RoadPath uniqueOfficialAccess(
            WorldBlueprintV3.RoadGraphSpec graph,
            String source
    ) {
        List<WorldBlueprintV3.RoadPath> paths = graph.paths().stream()
                .filter(path -> path.id().equals("official_access"))
                .toList();
        if (paths.size() != 1) {
            throw new IllegalStateException(
                    source + " C3 road graph requires exactly one official_access"
            );
        }
        return paths.getFirst();
    }

    /** Tries flat full-block deck heights between the banks until both approach spans can be planned. */
    private static WorldBlueprintV3.RoadPath withC3BridgeRoadHeights(
            WorldBlueprintV3.RoadPath path,
            int startSurfaceHalfY,
            int endSurfaceHalfY,
            WorldBlueprintV3.Point startBank,
            WorldBlueprintV3.Point endBank
    ) {
        int startIndex = path.centerLine().indexOf(startBank);
        int endIndex = path.centerLine().indexOf(endBank);
        // The two span points must be consecutive control points, because the deck fills exactly
        // the blocks between them.
        if (startIndex < 0 || endIndex != startIndex + 1) {
            throw new IllegalArgumentException("C3 bridge banks are not adjacent control points");
        }
        int startOffset = path.controlPointOffset(startIndex);
        int endOffset = path.controlPointOffset(endIndex);
        int length = path.horizontalBlocks();
        int mainLength = startOffset;
        int approachLength = length - endOffset;
        List<WorldBlueprintV3.RoadFlatRange> curveRanges = curveFlatRanges(path);

        // Candidate decks are the even (full-block) half-Y values between both banks.
        ArrayList<Integer> deckCandidates = new ArrayList<>();
        int lower = Math.min(startSurfaceHalfY, endSurfaceHalfY);
        int upper = Math.max(startSurfaceHalfY, endSurfaceHalfY);
        // Example: banks at half-Y 127 and 134 give candidates 128, 130, 132 and 134.
        int firstEven = Math.floorMod(lower, 2) == 0 ? lower : lower + 1;
        int lastEven = Math.floorMod(upper, 2) == 0 ? upper : upper - 1;
        for (int deckHalfY = firstEven; deckHalfY <= lastEven; deckHalfY += 2) {
            deckCandidates.add(deckHalfY);
        }
        if (deckCandidates.isEmpty()) {
            // If both banks share one odd half-Y, no even value exists, and the mean is rounded up
            // to an even value. For example, 131 and 131 give floorDiv(264, 4) × 2 = 132.
            deckCandidates.add(Math.floorDiv(
                    startSurfaceHalfY + endSurfaceHalfY + 2,
                    4
            ) * 2);
        }
        // Prefer the deck closest to the linearly interpolated height at the span's midpoint.
        int continuousDeckAtDeparture = (int) Math.round(
                startSurfaceHalfY + (((double) endSurfaceHalfY - startSurfaceHalfY)
                        * ((startOffset + endOffset) * 0.5D)) / Math.max(1, length)
        );
        // Candidates are sorted by distance to the interpolated height, and ties go to the lower
        // deck.
        deckCandidates.sort(Comparator
                .comparingInt((Integer candidate) ->
                        Math.abs(candidate - continuousDeckAtDeparture))
                .thenComparingInt(Integer::intValue));
        RuntimeException lastRejection = null;
        // Plans the approach up to the deck and the one down from it. Each gets the road-class
        // landing at its outer end and 4 blocks at the deck end, and the span between the banks is
        // filled at deck height.
        for (int deckHalfY : deckCandidates) {
            try {
                int approachFlat = landingBlocks(path.roadClass());
                int minimumApproachBlocks = 4;
                HalfBlockRoadProfilePlanner.Profile outbound = planHalfBlockSpan(
                        startSurfaceHalfY,
                        deckHalfY,
                        mainLength,
                        path.roadClass(),
                        Math.min(approachFlat, mainLength),
                        Math.min(minimumApproachBlocks, mainLength),
                        clippedRanges(curveRanges, 0, startOffset)
                );
                HalfBlockRoadProfilePlanner.Profile returned = planHalfBlockSpan(
                        deckHalfY,
                        endSurfaceHalfY,
                        approachLength,
                        path.roadClass(),
                        Math.min(minimumApproachBlocks, approachLength),
                        Math.min(approachFlat, approachLength),
                        clippedRanges(curveRanges, endOffset, length)
                );
                int[] halfYByBlock = new int[length + 1];
                int[] out = outbound.copyHalfYByBlock();
                System.arraycopy(out, 0, halfYByBlock, 0, out.length);
                // The deck overwrites the blocks from the first bank through the second, including
                // both bank blocks.
                Arrays.fill(halfYByBlock, startOffset, endOffset + 1, deckHalfY);
                int[] back = returned.copyHalfYByBlock();
                System.arraycopy(back, 0, halfYByBlock, endOffset, back.length);
                List<WorldBlueprintV3.RoadFlatRange> flats = new ArrayList<>(curveRanges);
                flats.add(new WorldBlueprintV3.RoadFlatRange(startOffset, endOffset));
                addLandingRanges(flats, length, Math.min(approachFlat, length),
                        Math.min(approachFlat, length));
                return path.withSurfaceHalfYProfile(boxed(halfYByBlock), flats);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                lastRejection = exception;
            }
        }
        // No candidate deck worked. The last planner rejection is attached as the cause.
        throw new IllegalStateException(
                "C3 bridge has no legal flat full-block deck profile",
                lastRejection
        );
    }

    /**
     * Converts blueprint flat ranges to the planner's ranges, dropping any that end beyond the
     * span length.
     */
    private static HalfBlockRoadProfilePlanner.Profile planHalfBlockSpan(
            int start,
            int end,
            int limit,
            WorldBlueprintV3.RoadClass roadClass,
            int lowerBound,
            int upperBound,
            List<WorldBlueprintV3.RoadFlatRange> flatRanges) {
        List<HalfBlockRoadProfilePlanner.FlatRange> planRanges = flatRanges.stream()
                .filter(range -> range.toBlockInclusive() <= limit)
                .map(range -> new HalfBlockRoadProfilePlanner.FlatRange(
                        range.fromBlockInclusive(), range.toBlockInclusive()))
                .toList();
        return HalfBlockRoadProfilePlanner.plan(new HalfBlockRoadProfilePlanner.Request(
                start,
                end,
                limit,
                profileRoadClass(roadClass),
                lowerBound,
                upperBound,
                planRanges));
    }

    /**
     * Maps blueprint road classes to the planner's classes, with footpaths treated as local roads.
     */
    private static HalfBlockRoadProfilePlanner.RoadClass profileRoadClass(WorldBlueprintV3.RoadClass roadClass) {
        return switch (roadClass) {
            case PRIMARY -> HalfBlockRoadProfilePlanner.RoadClass.MAIN;
            case SECONDARY -> HalfBlockRoadProfilePlanner.RoadClass.COLLECTOR;
            case LOCAL, FOOTPATH -> HalfBlockRoadProfilePlanner.RoadClass.LOCAL;
        };
    }

    /**
     * Flat landing length at each road end: 8 blocks for primary, 6 for secondary, 4 for local
     * roads and footpaths.
     */
    private static int landingBlocks(WorldBlueprintV3.RoadClass roadClass) {
        return switch (roadClass) {
            case PRIMARY -> 8;
            case SECONDARY -> 6;
            case LOCAL, FOOTPATH -> 4;
        };
    }

    /**
     * Places a flat range around each interior control point, with a radius set by road class. For
     * example, a SECONDARY bend at offset 20 gives 17..23.
     */
    private static List<WorldBlueprintV3.RoadFlatRange> curveFlatRanges(WorldBlueprintV3.RoadPath path) {
        if (path.centerLine().size() <= 2) {
            return List.of();
        }
        int radius = switch (path.roadClass()) {
            case PRIMARY -> 4;
            case SECONDARY -> 3;
            case LOCAL, FOOTPATH -> 2;
        };
        int horizontalBlocks = path.horizontalBlocks();
        ArrayList<WorldBlueprintV3.RoadFlatRange> ranges = new ArrayList<>();
        for (int index = 1; index < path.centerLine().size() - 1; index++) {
            int offset = path.controlPointOffset(index);
            int from = Math.max(0, offset - radius);
            int to = Math.min(horizontalBlocks, offset + radius);
            if (to > from) {
                ranges.add(new WorldBlueprintV3.RoadFlatRange(from, to));
            }
        }
        return List.copyOf(ranges);
    }

    /**
     * Intersects each range with [from, to] and shifts it to start at 0. Empty or single-point
     * overlaps are dropped; for example, 30..40 clipped to 35..60 gives 0..5.
     */
    private static List<WorldBlueprintV3.RoadFlatRange> clippedRanges(
            List<WorldBlueprintV3.RoadFlatRange> ranges,
            int from,
            int to) {
        ArrayList<WorldBlueprintV3.RoadFlatRange> clipped = new ArrayList<>();
        for (WorldBlueprintV3.RoadFlatRange range : ranges) {
            int rangeFrom = Math.max(from, range.fromBlockInclusive());
            int rangeTo = Math.min(to, range.toBlockInclusive());
            if (rangeTo > rangeFrom) {
                clipped.add(new WorldBlueprintV3.RoadFlatRange(rangeFrom - from, rangeTo - from));
            }
        }
        return List.copyOf(clipped);
    }

    /**
     * Adds the landing plateaus at the start and end when their lengths are positive.
     */
    private static void addLandingRanges(
            List<WorldBlueprintV3.RoadFlatRange> ranges,
            int length,
            int startBlocks,
            int endBlocks) {
        if (startBlocks > 0) {
            ranges.add(new WorldBlueprintV3.RoadFlatRange(0, startBlocks));
        }
        if (endBlocks > 0) {
            ranges.add(new WorldBlueprintV3.RoadFlatRange(length - endBlocks, length));
        }
    }

    /**
     * Converts the planner's array into an immutable list for the road path.
     */
    private static List<Integer> boxed(int[] values) {
        ArrayList<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return List.copyOf(list);
    }

    private static String materialProfile(boolean polishedAndesite, String fallback) {
        return polishedAndesite ? "minecraft:polished_andesite" : fallback;
    }

    /**
     * Returns the mean of the two control-point heights, rounded down. It falls back to the given
     * height when the path has no complete legacy profile.
     */
    private static int roadSegmentFirstAirY(WorldBlueprintV3.RoadPath path, int segmentIndex, int fallbackY) {
        if (!path.surfaceHalfYProfile().isEmpty()) {
            return Math.floorDiv(
                    firstAirYFromSurfaceHalfY(path.controlPointSurfaceHalfY(segmentIndex - 1))
                            + firstAirYFromSurfaceHalfY(path.controlPointSurfaceHalfY(segmentIndex)),
                    2);
        }
        if (path.firstAirYProfile().size() != path.centerLine().size()) {
            return fallbackY;
        }
        return Math.floorDiv(
                path.firstAirYProfile().get(segmentIndex - 1)
                        + path.firstAirYProfile().get(segmentIndex),
                2);
    }

    /**
     * Half-Y 129, half a block above 64, gives 65, and 128 gives 64.
     */
    private static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
        return Math.floorDiv(surfaceHalfY, 2) + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
    }

    /**
     * Clamps the point into the rectangle and then snaps it to the nearest edge, preferring left,
     * right, top, bottom on ties. For example, with x and z both 0..10, point (3,5) moves to
     * (0,5).
     */
    private static WorldBlueprintV3.Point projectToEdge(WorldBlueprintV3.Point point, TerrainRegion.Rect rect) {
        int x = clamp(point.x(), rect.minX(), rect.maxX());
        int z = clamp(point.z(), rect.minZ(), rect.maxZ());
        int left = Math.abs(x - rect.minX());
        int right = Math.abs(rect.maxX() - x);
        int top = Math.abs(z - rect.minZ());
        int bottom = Math.abs(rect.maxZ() - z);
        int nearest = Math.min(Math.min(left, right), Math.min(top, bottom));
        if (nearest == left) {
            x = rect.minX();
        } else if (nearest == right) {
            x = rect.maxX();
        } else if (nearest == top) {
            z = rect.minZ();
        } else {
            z = rect.maxZ();
        }
        return new WorldBlueprintV3.Point(x, z);
    }

    /**
     * Unites lot rectangles with the road surfaces. Access paths contribute their exact surface,
     * and other roads contribute their centre points grown by half width plus optional sidewalk.
     * Empty input throws.
     */
    private static WorldBlueprintV3.Bounds unionBounds(
            Collection<TerrainRegion.Rect> rects,
            List<WorldBlueprintV3.RoadPath> paths,
            boolean includeSidewalks) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (TerrainRegion.Rect rect : rects) {
            minX = Math.min(minX, rect.minX());
            minZ = Math.min(minZ, rect.minZ());
            maxX = Math.max(maxX, rect.maxX());
            maxZ = Math.max(maxZ, rect.maxZ());
        }
        for (WorldBlueprintV3.RoadPath path : paths) {
            if (buildingAccessPath(path)) {
                TerrainRegion.Rect rect = buildingAccessSurfaceBounds(path);
                minX = Math.min(minX, rect.minX());
                minZ = Math.min(minZ, rect.minZ());
                maxX = Math.max(maxX, rect.maxX());
                maxZ = Math.max(maxZ, rect.maxZ());
                continue;
            }
            int halfWidth = (path.widthBlocks() + 1) / 2
                    + (includeSidewalks ? path.roadClass().citySidewalkBlocksPerSide() : 0);
            for (WorldBlueprintV3.Point point : path.centerLine()) {
                minX = Math.min(minX, point.x() - halfWidth);
                minZ = Math.min(minZ, point.z() - halfWidth);
                maxX = Math.max(maxX, point.x() + halfWidth);
                maxZ = Math.max(maxZ, point.z() + halfWidth);
            }
        }
        if (minX == Integer.MAX_VALUE) {
            throw new IllegalStateException("empty V3 built union");
        }
        return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
    }

    /**
     * Smallest bounds enclosing all given bounds. An empty list throws from orElseThrow.
     */
    private static WorldBlueprintV3.Bounds enclosing(List<WorldBlueprintV3.Bounds> bounds) {
        int minX = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::minX).min().orElseThrow();
        int minZ = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::minZ).min().orElseThrow();
        int maxX = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::maxX).max().orElseThrow();
        int maxZ = bounds.stream().mapToInt(WorldBlueprintV3.Bounds::maxZ).max().orElseThrow();
        return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
    }

    private static WorldBlueprintV3.Bounds blueprintBounds(TerrainRegion.Rect rect) {
        return new WorldBlueprintV3.Bounds(rect.minX(), rect.minZ(), rect.maxX(), rect.maxZ());
    }

    /**
     * Example: cell (2,1) with cell size 16 and origin (100,200) gives (140,224).
     */
    private static WorldBlueprintV3.Point worldCellCenter(GridPos pos, int cellSize, int originX, int originZ) {
        return new WorldBlueprintV3.Point(
                originX + pos.x() * cellSize + cellSize / 2,
                originZ + pos.z() * cellSize + cellSize / 2);
    }

    /**
     * Adds the origin offset to a plan-local block point, dropping its y.
     */
    private static WorldBlueprintV3.Point worldPoint(RoadNetworkPlan.BlockPoint point, int originX, int originZ) {
        return new WorldBlueprintV3.Point(originX + point.x(), originZ + point.z());
    }

    /**
     * Clamps the width to 3..15 and lowers even values by one. For example, 8 gives 7, 20 gives 15
     * and 2 gives 3.
     */
    private static int oddWidth(int width) {
        int clamped = Math.max(3, Math.min(15, width));
        return (clamped & 1) == 0 ? clamped - 1 : clamped;
    }

    /**
     * Footpath widths must already be 1 or 2 and are returned unchanged.
     */
    static int exactFootpathWidth(RoadNetworkPlan.AccessSegment segment) {
        if (segment.width() < 1 || segment.width() > 2) {
            throw new IllegalStateException(
                    "pedestrian access " + segment.segmentId() + " width must remain in the exact 1..2 block contract");
        }
        return segment.width();
    }

    /**
     * Access road widths must already be 1..15 and are returned unchanged.
     */
    private static int exactAccessWidth(RoadNetworkPlan.AccessSegment segment) {
        if (segment.width() < 1 || segment.width() > 15) {
            throw new IllegalStateException(
                    "building access " + segment.segmentId() + " width must fit the persisted 1..15 block road contract");
        }
        return segment.width();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Writes building and road definitions (with their content hashes) and road profiles as
     * prefixed lines sorted by key, then hashes the text with SHA-256. Key order and line format
     * are part of the hash.
     */
    static String assetCatalogHash(RuntimeAssetCatalog.Snapshot snapshot) {
        StringBuilder builder = new StringBuilder(8192);
        snapshot.buildingDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> builder.append("B|").append(entry.getKey()).append('|')
                        .append(entry.getValue().contentHash()).append('\n'));
        snapshot.roadDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> builder.append("R|").append(entry.getKey()).append('|')
                        .append(entry.getValue().contentHash()).append('\n'));
        snapshot.roadProfiles().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> builder.append("P|").append(entry.getKey()).append('|')
                        .append(entry.getValue()).append('\n'));
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Specs are sorted by plot id. Frozen legacy layouts omit occupied cells, and other layouts
     * include them sorted.
     */
    private static List<WorldBlueprintV3.BuildingSpec> buildingSpecs(SettlementPlan plan) {
        ArrayList<WorldBlueprintV3.BuildingSpec> specs = new ArrayList<>();
        boolean supports = FrozenLegacyCityAssetCatalog.supports(plan.materializedLayoutVersion());
        for (BuildingPlacement placement : plan.buildings().stream()
                .sorted(Comparator.comparing(placement -> placement.plot().id())).toList()) {
            specs.add(supports
                    ? new WorldBlueprintV3.BuildingSpec(
                            placement.buildingAssetId(),
                            placement.plot().id(),
                            placement.plot().cell().x(),
                            placement.plot().cell().z(),
                            placement.rotation().quarterTurnsClockwise(),
                            placement.mirror(),
                            placement.placementSeed())
                    : new WorldBlueprintV3.BuildingSpec(
                            placement.buildingAssetId(),
                            placement.plot().id(),
                            placement.plot().cell().x(),
                            placement.plot().cell().z(),
                            placement.rotation().quarterTurnsClockwise(),
                            placement.mirror(),
                            placement.placementSeed(),
                            placement.occupiedCells().stream()
                                    .sorted()
                                    .map(pos -> new WorldBlueprintV3.Point(pos.x(), pos.z()))
                                    .toList()));
        }
        return List.copyOf(specs);
    }

    /**
     * Builds canonical text from id, seed, road profile and grid size, buildings sorted by plot id
     * (layout 8 adds occupied cells), roads sorted by cell, then the city layout and road network,
     * and hashes it. Changing any order or separator changes every stored plan hash.
     */
    static String settlementPlanHash(SettlementPlan plan) {
        StringBuilder builder = new StringBuilder(4096);
        builder.append(plan.settlementId()).append('|').append(plan.seed()).append('|')
                .append(plan.roadProfile()).append('|').append(plan.gridCellSize()).append('\n');
        plan.buildings().stream().sorted(Comparator.comparing(placement -> placement.plot().id()))
                .forEach(placement -> builder.append("B|").append(placement.buildingAssetId()).append('|')
                        .append(placement.plot().id()).append('|').append(placement.plot().cell()).append('|')
                        .append(placement.rotation().quarterTurnsClockwise()).append('|')
                        .append(placement.mirror()).append('|').append(placement.placementSeed())
                        .append(plan.materializedLayoutVersion() == 8
                                ? "|" + placement.occupiedCells().stream().sorted().toList()
                                : "")
                        .append('\n'));
        plan.roads().stream().sorted(Comparator.comparing(placement -> placement.cell()))
                .forEach(placement -> builder.append("R|").append(placement.roadAssetId()).append('|')
                        .append(placement.cell()).append('|')
                        .append(placement.rotation().quarterTurnsClockwise()).append('|')
                        .append(placement.placementSeed()).append('\n'));
        appendCityLayout(builder, plan.cityLayout());
        appendRoadNetwork(builder, plan.roadNetwork());
        return CityWorldV3Math.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends layout ids, then districts, connectors with their full bridge rules, and expansion
     * sockets, each sorted by id.
     */
    private static void appendCityLayout(StringBuilder builder, CityDistrictLayout layout) {
        builder.append("CL|").append(layout.schemaVersion()).append('|').append(layout.layoutVersion())
                .append('|').append(layout.contractId()).append('\n');
        layout.districts().stream().sorted(Comparator.comparing(CityDistrictLayout.District::id))
                .forEach(district -> {
                    builder.append("D|").append(district.id()).append('|').append(district.role().name())
                            .append('|').append(district.maximumBuildings()).append('|');
                    district.roadCells().stream().sorted().forEach(pos -> appendGrid(builder, pos));
                    builder.append('|');
                    district.plotCells().stream().sorted().forEach(pos -> appendGrid(builder, pos));
                    builder.append('\n');
                });
        layout.connectors().stream().sorted(Comparator.comparing(CityDistrictLayout.Connector::id))
                .forEach(connector -> {
                    builder.append("C|").append(connector.id()).append('|')
                            .append(connector.fromDistrictId()).append('|').append(connector.toDistrictId())
                            .append('|').append(connector.maximumHeightDelta()).append('|');
                    connector.orderedRoadCells().forEach(pos -> appendGrid(builder, pos));
                    CityDistrictLayout.BridgeRule rule = connector.bridgeRule();
                    builder.append('|').append(rule.enabled()).append('|')
                            .append(rule.minimumWaterSpan()).append('|')
                            .append(rule.maximumWaterSpan()).append('|')
                            .append(rule.maximumPierDepth()).append('|')
                            .append(rule.maximumBankHeightDifference()).append('|')
                            .append(rule.minimumPillarSpacing()).append('|')
                            .append(rule.maximumPillarSpacing()).append('|')
                            .append(rule.maximumBridgesPerConnector()).append('|')
                            .append(rule.asphaltBlockId()).append('|')
                            .append(rule.sidewalkBlockId()).append('|')
                            .append(rule.railingBlockId()).append('|');
                    rule.structuralBlockIds().forEach(block -> builder.append(block).append(','));
                    builder.append('|').append(rule.visualReference()).append('\n');
                });
        layout.expansionSockets().stream()
                .sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id))
                .forEach(socket -> {
                    builder.append("X|").append(socket.id()).append('|').append(socket.role().name())
                            .append('|').append(socket.districtId()).append('|');
                    appendGrid(builder, socket.roadCell());
                    builder.append('|').append(socket.outward().name()).append('|')
                            .append(socket.reservedRadiusBlocks()).append('\n');
                });
    }

    /**
     * Appends the entrance and widths, then cell classes and endpoint roles sorted by cell, then
     * public and access segments sorted by segment id with their points, heights, rectangles and
     * terminal roles.
     */
    private static void appendRoadNetwork(StringBuilder builder, RoadNetworkPlan plan) {
        builder.append("RN|");
        appendGrid(builder, plan.officialEntrance());
        builder.append('|').append(plan.entranceOutward().name()).append('|')
                .append(plan.roadWidth()).append('|')
                .append(plan.corridorWidth()).append('|')
                .append(plan.inheritedConnectorWidth()).append('\n');
        plan.cellClasses().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    builder.append("RC|");
                    appendGrid(builder, entry.getKey());
                    builder.append('|').append(entry.getValue().name()).append('\n');
                });
        plan.endpointRoles().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    builder.append("RE|");
                    appendGrid(builder, entry.getKey());
                    builder.append('|').append(entry.getValue().name()).append('\n');
                });
        plan.publicSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.PublicSegment::segmentId))
                .forEach(segment -> {
                    builder.append("RP|").append(segment.segmentId()).append('|')
                            .append(segment.roadClass().name()).append('|').append(segment.width())
                            .append('|');
                    appendGrid(builder, segment.startCell());
                    appendGrid(builder, segment.endCell());
                    appendBlockPoint(builder, segment.start());
                    appendBlockPoint(builder, segment.end());
                    builder.append('|');
                    segment.heightProfile().forEach(sample -> {
                        appendBlockPoint(builder, sample.point());
                        builder.append('@').append(sample.surfaceY()).append(';');
                    });
                    builder.append('|');
                    segment.affectedGridCells().forEach(pos -> appendGrid(builder, pos));
                    builder.append('\n');
                });
        plan.accessSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.AccessSegment::segmentId))
                .forEach(segment -> {
                    builder.append("RA|").append(segment.segmentId()).append('|')
                            .append(segment.plotId()).append('|')
                            .append(segment.buildingAssetId()).append('|')
                            .append(segment.connectorId()).append('|');
                    appendGrid(builder, segment.roadCell());
                    appendGrid(builder, segment.lotCell());
                    builder.append('|').append(segment.directionToRoad().name()).append('|')
                            .append(segment.width()).append('|')
                            .append(segment.connectionCategory()).append('|');
                    appendBlockPoint(builder, segment.publicJunction());
                    appendBlockPoint(builder, segment.connector());
                    builder.append('|');
                    segment.surfaceRectangles().forEach(rect -> builder.append(rect.minX()).append(',')
                            .append(rect.minZ()).append(',').append(rect.maxX()).append(',')
                            .append(rect.maxZ()).append(';'));
                    builder.append('|');
                    segment.heightProfile().forEach(sample -> {
                        appendBlockPoint(builder, sample.point());
                        builder.append('@').append(sample.surfaceY()).append(';');
                    });
                    builder.append('|');
                    segment.terminalRoles().stream().sorted(Comparator.comparingInt(Enum::ordinal))
                            .forEach(role -> builder.append(role.name()).append(','));
                    builder.append('\n');
                });
    }

    /**
     * Writes a grid cell as (x,z).
     */
    private static void appendGrid(StringBuilder builder, GridPos pos) {
        builder.append('(').append(pos.x()).append(',').append(pos.z()).append(')');
    }

    /**
     * Writes a block point as (x,y,z).
     */
    private static void appendBlockPoint(StringBuilder builder, RoadNetworkPlan.BlockPoint point) {
        builder.append('(').append(point.x()).append(',').append(point.y()).append(',')
                .append(point.z()).append(')');
    }
    /**
     * Binds a primary outpost spec to its city spec and build index for one dimension. Mismatched
     * ids, a negative index or a blank dimension throw.
     */
    public record RestoredPrimaryTraderOutpost(WorldBlueprintV3.PrimaryTraderOutpostSpec authority,
                                               WorldBlueprintV3.CitySpec outpostCity,
                                               int cityBuildIndex,
                                               String dimensionId) {
        public RestoredPrimaryTraderOutpost {
            authority = Objects.requireNonNull(authority, "restored primary outpost authority");
            outpostCity = Objects.requireNonNull(outpostCity, "restored primary outpost CitySpec");
            if (!authority.identity().outpostCityId().equals(outpostCity.id())
                    || cityBuildIndex < 0 || dimensionId == null || dimensionId.isBlank()) {
                throw new IllegalArgumentException("invalid restored primary outpost binding");
            }
        }
    }

    /**
     * Result of restore: the blueprint, plans and builds in city order, plus any pinned primary
     * outposts.
     */
    public record RestoredFleet(WorldBlueprintV3 blueprint,
                               List<CityPlan> cityPlans,
                               List<SettlementStructureBuilder.BuildResult> builds,
                               List<RestoredPrimaryTraderOutpost> primaryTraderOutposts) {
        /**
         * Older callers get an empty outpost list.
         */
        public RestoredFleet(WorldBlueprintV3 blueprint,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds) {
            this(blueprint, cityPlans, builds, List.of());
        }

        public RestoredFleet {
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            // A null outpost list becomes an empty one; all lists are copied to immutable lists.
            primaryTraderOutposts = primaryTraderOutposts == null
                    ? List.of()
                    : List.copyOf(primaryTraderOutposts);
        }
    }

    /**
     * The atomic result of prepare: the planning blueprint, per-city results in city order,
     * bridges, the attempt count, outpost specs and the routing blueprint derived from them.
     */
    public record PreparedFleet(WorldBlueprintV3 planning,
                                List<WorldBlueprintV3.CitySpec> cities,
                                List<WorldBlueprintV3.CityMaterializationSpec> replay,
                                List<CityPlan> cityPlans,
                                List<SettlementStructureBuilder.BuildResult> builds,
                                List<WorldBlueprintV3.BridgeSpec> bridges,
                                int evaluatedLayoutVariants,
                                List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primaryTraderOutposts,
                                WorldBlueprintV3 routingBlueprint) {
        public PreparedFleet {
            planning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            cities = List.copyOf(cities);
            replay = List.copyOf(replay);
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            bridges = List.copyOf(bridges);
            primaryTraderOutposts = primaryTraderOutposts == null
                    ? List.of() : List.copyOf(primaryTraderOutposts);
            routingBlueprint = Objects.requireNonNull(routingBlueprint, "V3 prepared routing blueprint");
            // Non-regional fleets must have exactly 5 cities and regional fleets 35..75. Every
            // list must have that size, and the attempt count must be at least as large.
            int expected = planning.cities().size();
            boolean expectedCount = planning.regionalPlans().isEmpty()
                    ? expected == 5
                    : expected >= 35 && expected <= 75;
            if (!expectedCount
                    || cities.size() != expected
                    || replay.size() != expected
                    || cityPlans.size() != expected
                    || builds.size() != expected
                    || evaluatedLayoutVariants < expected) {
                throw new IllegalArgumentException("V3 prepared fleet must be atomically complete");
            }
            requireRoutingBlueprint(planning, cities, bridges, routingBlueprint);
        }

        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants,
                    List.of(), createRoutingBlueprint(planning, cities, bridges));
        }

        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants,
                             WorldBlueprintV3 routingBlueprint) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants,
                    List.of(), routingBlueprint);
        }

        /**
         * Requires five outpost receipts when drafts exist. It then finalizes with the first
         * city's spawn and the attempt count, and requires both the planning blueprint and the
         * routing blueprint to accept the result as their finalization.
         */
        public WorldBlueprintV3 finish(ExternalPoiConnectionPlan plan) {
            if (!planning.primaryTraderOutpostDrafts().isEmpty()
                    && primaryTraderOutposts.size() != MacroZone.values().length) {
                throw new IllegalStateException("current C3 finish requires five exact primary-outpost receipts");
            }
            WorldBlueprintV3.SpawnSpec spawn = spawn(cities.getFirst());
            WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                    planning.diagnostics().topologyAttempts(),
                    evaluatedLayoutVariants,
                    0, 0, 0, 0, 0, 0, 0, 0
            );
            WorldBlueprintV3 finalBlueprint = planning.finalizeFleet(
                    cities, replay, spawn, bridges, plan, diagnostics, primaryTraderOutposts
            );
            if (!planning.canFinalizeTo(finalBlueprint)
                    || !routingBlueprint.canFinalizeTo(finalBlueprint)) {
                throw new IllegalStateException("prepared V3 fleet is not the sole legal sealed-to-final transition");
            }
            return finalBlueprint;
        }

        /**
         * Swaps in a planning blueprint whose only changes are optional regional routes. It checks
         * that this fleet belongs to the required-route blueprint, rebuilds the routing blueprint,
         * and requires refinement authority.
         */
        public PreparedFleet withCompletedRegionalRouting(WorldBlueprintV3 requiredRouteBlueprint,
                                                          WorldBlueprintV3 completedRouting) {
            WorldBlueprintV3 requiredRoute = Objects.requireNonNull(
                    requiredRouteBlueprint, "required-route C3 planning blueprint");
            WorldBlueprintV3 completed = Objects.requireNonNull(
                    completedRouting, "completed-routing C3 planning blueprint");
            if (planning != requiredRoute && !planning.equals(requiredRoute)) {
                throw new IllegalArgumentException("prepared C3 fleet belongs to another required-route blueprint");
            }
            requireOnlyRegionalRoadGraphsDiffer(requiredRoute, completed);
            WorldBlueprintV3 refreshedRouting = createRoutingBlueprint(completed, cities, bridges);
            if (!completed.canRefinePlanningTo(refreshedRouting)) {
                throw new IllegalStateException("completed C3 routing blueprint lacks refinement authority");
            }
            return new PreparedFleet(completed, cities, replay, cityPlans, builds, bridges,
                    evaluatedLayoutVariants, primaryTraderOutposts, refreshedRouting);
        }

        /**
         * Refines the planning fleet with cities whose earthwork is reset to the planning value,
         * the first city's spawn, and the bridges.
         */
        private static WorldBlueprintV3 createRoutingBlueprint(
                WorldBlueprintV3 planning,
                List<WorldBlueprintV3.CitySpec> cities,
                List<WorldBlueprintV3.BridgeSpec> bridges) {
            planning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            cities = Objects.requireNonNull(cities, "V3 prepared cities");
            bridges = Objects.requireNonNull(bridges, "V3 prepared bridges");
            return planning.refinePlanningFleet(
                    cities.stream()
                            .map(city -> city.withEarthwork(WorldBlueprintV3.EarthworkSpec.planning()))
                            .toList(),
                    spawn(cities.getFirst()),
                    bridges
            );
        }

        /**
         * Requires the routing blueprint to be a legal planning refinement with the same cities
         * (ignoring earthwork), regional plans, spawn, bridges, external connections and
         * diagnostics, and no materializations.
         */
        private static void requireRoutingBlueprint(
                WorldBlueprintV3 planning,
                List<WorldBlueprintV3.CitySpec> cities,
                List<WorldBlueprintV3.BridgeSpec> bridges,
                WorldBlueprintV3 routing) {
            WorldBlueprintV3.EarthworkSpec planningEarthwork = WorldBlueprintV3.EarthworkSpec.planning();
            boolean sameCities = routing.cities().size() == cities.size();
            for (int index = 0; sameCities && index < cities.size(); index++) {
                sameCities = sameRoutingCity(cities.get(index), routing.cities().get(index), planningEarthwork);
            }
            if (!planning.canRefinePlanningTo(routing)
                    || routing.stage() != WorldBlueprintV3.BlueprintStage.PLANNING
                    || !sameCities
                    || !routing.regionalPlans().equals(planning.regionalPlans())
                    || !routing.cityMaterializations().isEmpty()
                    || !routing.startSpawn().equals(spawn(cities.getFirst()))
                    || !routing.bridges().equals(bridges)
                    || !routing.externalPoiConnections().equals(planning.externalPoiConnections())
                    || !routing.diagnostics().equals(planning.diagnostics())) {
                throw new IllegalStateException("prepared V3 routing blueprint drifted from its sealed authority");
            }
        }

        /**
         * Compares every city field except earthwork, which must equal the planning earthwork.
         */
        private static boolean sameRoutingCity(WorldBlueprintV3.CitySpec planning,
                                               WorldBlueprintV3.CitySpec routing,
                                               WorldBlueprintV3.EarthworkSpec planningEarthwork) {
            return planning.id().equals(routing.id())
                    && planning.zone() == routing.zone()
                    && planning.center().equals(routing.center())
                    && planning.baseY() == routing.baseY()
                    && planning.districts().equals(routing.districts())
                    && planning.roadGraph().equals(routing.roadGraph())
                    && planning.officialEntrance().equals(routing.officialEntrance())
                    && planning.builtBounds().equals(routing.builtBounds())
                    && planning.protectedBounds().equals(routing.protectedBounds())
                    && routing.earthwork().equals(planningEarthwork)
                    && planning.traderCount() == routing.traderCount()
                    && planning.hasFutureLargePoiSocket() == routing.hasFutureLargePoiSocket();
        }

        /**
         * Every blueprint field except regional plans must be equal, and plan counts must match
         * and be non-zero. Each plan pair is then checked on its own.
         */
        private static void requireOnlyRegionalRoadGraphsDiffer(
                WorldBlueprintV3 planning,
                WorldBlueprintV3 completed) {
            boolean same = planning.schemaVersion() == completed.schemaVersion()
                    && planning.blueprintId().equals(completed.blueprintId())
                    && planning.versions().equals(completed.versions())
                    && planning.worldSeed() == completed.worldSeed()
                    && planning.progressionHash().equals(completed.progressionHash())
                    && planning.settingsHash().equals(completed.settingsHash())
                    && planning.stage() == completed.stage()
                    && planning.zoneTopology().equals(completed.zoneTopology())
                    && planning.landWaterTopology().equals(completed.landWaterTopology())
                    && planning.cities().equals(completed.cities())
                    && planning.primaryTraderOutpostDrafts()
                    .equals(completed.primaryTraderOutpostDrafts())
                    && planning.primaryTraderOutposts()
                    .equals(completed.primaryTraderOutposts())
                    && planning.settlementFleet().capacityAuthority()
                    .equals(completed.settlementFleet().capacityAuthority())
                    && planning.cityMaterializations().equals(completed.cityMaterializations())
                    && planning.startSpawn().equals(completed.startSpawn())
                    && planning.hydrology().equals(completed.hydrology())
                    && planning.bridges().equals(completed.bridges())
                    && planning.externalPoiConnections().equals(completed.externalPoiConnections())
                    && planning.diagnostics().equals(completed.diagnostics())
                    && planning.regionalPlans().size() == completed.regionalPlans().size()
                    && !planning.regionalPlans().isEmpty();
            if (!same) {
                throw new IllegalArgumentException("completed C3 planning may only change regional road graphs");
            }
            for (int index = 0; index < planning.regionalPlans().size(); index++) {
                requireOnlyRegionalRoadGraphDiffers(
                        planning.regionalPlans().get(index), completed.regionalPlans().get(index));
            }
        }

        /**
         * Plans must match apart from their road graph. The later graph, with loop edges removed,
         * must equal the earlier edges in order, and all budgets must be unchanged. Usage counters
         * may only grow, and used length must grow by exactly the added loop length.
         */
        private static void requireOnlyRegionalRoadGraphDiffers(
                RegionalSettlementPlan before,
                RegionalSettlementPlan after) {
            boolean samePlan = before.planVersion() == after.planVersion()
                    && before.worldSeed() == after.worldSeed()
                    && before.zone() == after.zone()
                    && before.analyticalGridStepBlocks() == after.analyticalGridStepBlocks()
                    && before.usableAreaBlocks() == after.usableAreaBlocks()
                    && before.zonalCapacity() == after.zonalCapacity()
                    && before.locations().equals(after.locations())
                    && before.maximumUnservedDistanceBlocks()
                    == after.maximumUnservedDistanceBlocks()
                    && before.diagnostics().equals(after.diagnostics());
            RegionalSettlementPlan.RegionalRoadGraph beforeGraph = before.regionalRoadGraph();
            RegionalSettlementPlan.RegionalRoadGraph afterGraph = after.regionalRoadGraph();
            List<RegionalSettlementPlan.RegionalRoadEdge> afterEdges = afterGraph.edges().stream()
                    .filter(edge -> !edge.loop()).toList();
            boolean sameEdges = beforeGraph.edges().size() == afterEdges.size();
            for (int edgeIndex = 0; sameEdges && edgeIndex < beforeGraph.edges().size(); edgeIndex++) {
                sameEdges = sameRegionalRoadEdgeIgnoringRouteType(
                        beforeGraph.edges().get(edgeIndex), afterEdges.get(edgeIndex));
            }
            boolean sameGraph = beforeGraph.loopCount() == 0
                    && beforeGraph.edges().stream().noneMatch(RegionalSettlementPlan.RegionalRoadEdge::loop)
                    && sameEdges
                    && beforeGraph.candidateK() == afterGraph.candidateK()
                    && beforeGraph.routingGridStepBlocks() == afterGraph.routingGridStepBlocks()
                    && beforeGraph.pavedCenterlineBlocksBudget() == afterGraph.pavedCenterlineBlocksBudget()
                    && beforeGraph.trailCenterlineBlocksBudget() == afterGraph.trailCenterlineBlocksBudget()
                    && beforeGraph.exactRoutesBudget() == afterGraph.exactRoutesBudget()
                    && beforeGraph.maximumAStarExpansionsPerRoute()
                    <= afterGraph.maximumAStarExpansionsPerRoute()
                    && beforeGraph.totalAStarExpansionsBudget()
                    == afterGraph.totalAStarExpansionsBudget()
                    && beforeGraph.exactRoutesUsed() <= afterGraph.exactRoutesUsed()
                    && beforeGraph.totalAStarExpansionsUsed()
                    <= afterGraph.totalAStarExpansionsUsed();
            long addedLoopLength = 0L;
            for (RegionalSettlementPlan.RegionalRoadEdge loop : afterGraph.edges()) {
                if (loop.loop()) {
                    addedLoopLength = Math.addExact(addedLoopLength, loop.centerlineLengthBlocks());
                }
            }
            // Used centerline length may only grow by the length of the added loop edges.
            long beforeLength = Math.addExact(
                    (long) beforeGraph.pavedCenterlineBlocksUsed(), (long) beforeGraph.trailCenterlineBlocksUsed());
            // Example: before paved 900 plus trail 100 with 150 blocks of added loops requires an
            // after total of 1150.
            boolean sameLength = Math.addExact(
                    (long) afterGraph.pavedCenterlineBlocksUsed(), (long) afterGraph.trailCenterlineBlocksUsed())
                    == Math.addExact(beforeLength, addedLoopLength);
            if (!samePlan || !sameGraph || !sameLength) {
                throw new IllegalArgumentException(
                        "completed C3 planning changed more than optional regional routing");
            }
        }

        /**
         * Edges match on endpoints, geometry, heights, length and detour factor. Neither edge may
         * be a loop, and the route type is ignored.
         */
        private static boolean sameRegionalRoadEdgeIgnoringRouteType(
                RegionalSettlementPlan.RegionalRoadEdge before,
                RegionalSettlementPlan.RegionalRoadEdge afterTree) {
            return before.fromLocationId().equals(afterTree.fromLocationId())
                    && before.toLocationId().equals(afterTree.toLocationId())
                    && before.controlPoints().equals(afterTree.controlPoints())
                    && before.naturalFirstAirY().equals(afterTree.naturalFirstAirY())
                    && before.centerlineLengthBlocks() == afterTree.centerlineLengthBlocks()
                    && !before.loop()
                    && !afterTree.loop()
                    && before.detourFactorPermille() == afterTree.detourFactorPermille();
        }

        /**
         * Spawn sits 50 blocks outward from the entrance. For example, entrance (200,300) with
         * step (1,0) gives (250,300).
         */
        private static WorldBlueprintV3.SpawnSpec spawn(WorldBlueprintV3.CitySpec city) {
            WorldBlueprintV3.Direction outward = city.officialEntrance().outward();
            WorldBlueprintV3.Point entrance = city.officialEntrance().point();
            return new WorldBlueprintV3.SpawnSpec(
                    city.id(),
                    new WorldBlueprintV3.Point(
                            entrance.x() + outward.stepX() * 50,
                            entrance.z() + outward.stepZ() * 50
                    ),
                    outward.axis(),
                    50, 3, 3, 2, true, true, true
            );
        }
    }

    /**
     * Ties a replayed local template to its plan, location, ordinal and evidence.
     */
    private record C3TemplateReplay(RegionalSettlementPlan plan,
                                    RegionalSettlementPlan.Location location,
                                    int ordinal,
                                    LocalLayoutEvidence evidence,
                                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        private C3TemplateReplay {
            Objects.requireNonNull(plan, "C3 replay regional plan");
            Objects.requireNonNull(location, "C3 replay location");
            Objects.requireNonNull(evidence, "C3 replay layout evidence");
            Objects.requireNonNull(template, "C3 replay local template");
            // The location must be the same object found at the ordinal in the plan's list, and
            // the template's evidence must equal the given evidence.
            if (ordinal < 0 || ordinal >= plan.locations().size()
                    || plan.locations().get(ordinal) != location
                    || !template.evidence().equals(evidence)) {
                throw new IllegalArgumentException("invalid C3 sealed template replay");
            }
        }

        /**
         * The world origin is the location centre plus the evidence's origin offset, added with
         * overflow checks.
         */
        private WorldBlueprintV3.Point worldOrigin() {
            return new WorldBlueprintV3.Point(
                    Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
                    Math.addExact(location.center().z(), evidence.worldOriginOffset().z())
            );
        }
    }
}
