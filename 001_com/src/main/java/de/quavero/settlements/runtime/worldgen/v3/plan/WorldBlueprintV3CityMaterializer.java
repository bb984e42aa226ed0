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

/**
 * Turns a PLANNING-stage blueprint into a PreparedFleet. Each city gets a plan, build result,
 * replay spec, bridges, outpost receipt and a routing blueprint. Cities are processed in blueprint
 * order.
 */
public final class WorldBlueprintV3CityMaterializer {
    @FunctionalInterface
    private interface NaturalHeightView {
        /**
         * First air block above natural land at the column, for the given zone.
         */
        int firstAirY(int x,int z,MacroZone zone);
    }

    /**
     * Carries a non-null rejection reason so the caller can raise a typed fleet rejection for the
     * failing city.
     */
    private static final class C3SiteMaterializationFailure extends IllegalStateException{
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason,String message){
            this(reason,message,null);
        }

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason,String message,Throwable cause){
            super(message,cause);
            this.reason=Objects.requireNonNull(reason,"C3 site rejection reason");
        }

        private C3FleetMaterializationRejection.Reason reason(){
            return reason;
        }
    }

    /**
     * Enforces 1 <= minimum <= maximum <= 12.
     */
    record DistrictRange(int minimum,int maximum){
        DistrictRange{
            if(minimum<1||maximum<minimum||maximum>12)
                throw new IllegalArgumentException("invalid C3 district range");
        }
    }

    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,WorldBlueprintV3.CityMaterializationSpec replay,
            CityPlan cityPlan,SettlementStructureBuilder.BuildResult build,List<WorldBlueprintV3.BridgeSpec> bridges){
        private MaterializedCity{
            // Bridges are copied, so later changes to the caller's list do not reach the record.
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
     * The failure message for the abstract path hard-codes 64, so keep the two in step.
     */
    private static final int MAXIMUM_LAYOUT_VARIANTS=64;
    private static final int C3_REPLAY_TEMPLATE_FIRST_AIR_Y=64;
    private static final String C3_ROAD_MATERIAL="minecraft:polished_andesite";

    private WorldBlueprintV3CityMaterializer(){}

    public static PreparedFleet prepare(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight){
        // This overload passes a null oracle, so it rejects generator 8 up front. A null blueprint
        // falls through to the non-null check in prepareInternal.
        if(blueprint!=null&&blueprint.versions().generatorVersion()==8)
            throw new IllegalArgumentException("current C3 materialization requires the generator-native terrain oracle");
        return prepare(blueprint,dimension,assets,baseHeight,null);
    }

    public static PreparedFleet prepare(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight,TerrainOracle oracle){
        return prepareInternal(blueprint,dimension,assets,baseHeight,oracle,null);
    }

    public static PreparedFleet prepare(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight,TerrainOracle oracle,C3FleetCatalogAuthority authority){
        Objects.requireNonNull(blueprint,"V3 planning blueprint");
        Objects.requireNonNull(authority,"transient C3 fleet catalog authority");
        // An authority is accepted only for generator 8. Older generators must rebuild their
        // catalogs from the asset snapshot.
        if(blueprint.versions().generatorVersion()!=8)
            throw new IllegalArgumentException("transient catalog authority is valid only for a fresh current C3 fleet");
        return prepareInternal(blueprint,dimension,assets,baseHeight,oracle,authority);
    }

    private static PreparedFleet prepareInternal(WorldBlueprintV3 blueprint,String dimension,RuntimeAssetCatalog.Snapshot assets,
            int baseHeight,TerrainOracle oracle,C3FleetCatalogAuthority authority){
        Objects.requireNonNull(blueprint,"V3 planning blueprint");
        Objects.requireNonNull(assets,"runtime assets");
        if(blueprint.stage()!=WorldBlueprintV3.BlueprintStage.PLANNING)
            throw new IllegalArgumentException("V3 city materialization requires PLANNING stage");
        if(blueprint.versions().generatorVersion()==8&&(blueprint.regionalPlans().isEmpty()||oracle==null))
            throw new IllegalArgumentException("current C3 materialization requires a refined regional fleet and the generator-native terrain oracle");
        if(dimension==null||dimension.isBlank())
            throw new IllegalArgumentException("V3 materialization dimension is required");
        if(!assets.materializationReady()||assets.plannerBuildings().isEmpty()||assets.plannerRoads().isEmpty())
            throw new IllegalStateException("V3 runtime assets are not materialization-ready: "
                    +assets.materializationReadiness().blockingReasons());
        // Assets are adapted before the road profile lookup and hash computation. The catalog hash
        // and every later comparison therefore refer to the adapted snapshot.
        if(FrozenLegacyCityAssetCatalog.supports(blueprint.versions().cityLayoutVersion()))
            assets=FrozenLegacyCityAssetCatalog.adapt(assets,blueprint.versions().cityLayoutVersion());
        RuntimeWorldgenConfiguration worldgen=assets.worldgenConfiguration();
        RoadModels.RoadProfile roads=assets.roadProfile(worldgen.roadProfile())
                .orElseThrow(()->new IllegalStateException("missing V3 road profile "+worldgen.roadProfile()));
        String catalogHash=assetCatalogHash(assets);
        // Abstract fleets sample the blueprint terrain; regional C3 fleets read the generator-native oracle.
        NaturalHeightView heightView;
        // A fleet with no regional plans reads blueprint terrain from baseHeight. A fleet with
        // regional plans requires the oracle and fails on null here.
        if(blueprint.regionalPlans().isEmpty())
            heightView=new WorldBlueprintTerrainSampler(blueprint,baseHeight)::naturalLandFirstAirY;
        else
            heightView=nativeHeightView(Objects.requireNonNull(oracle,"generator-native C3 terrain oracle"));
        List<CityPlan> cityPlans=new ArrayList<>(blueprint.cities().size());
        List<SettlementStructureBuilder.BuildResult> buildResults=new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3.CitySpec> materialized=new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3.CityMaterializationSpec> replays=new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3.BridgeSpec> bridges=new ArrayList<>();
        List<WorldBlueprintV3.PrimaryTraderOutpostExactReceiptSpec> outpostTotal1=
                new ArrayList<>(blueprint.primaryTraderOutpostDrafts().size());
        // Keyed by outpost city id in draft order. A second draft for the same city is rejected
        // rather than overwriting the first.
        LinkedHashMap<String,WorldBlueprintV3.PrimaryTraderOutpostDraft> outpostDrafts=new LinkedHashMap<>();
        for(WorldBlueprintV3.PrimaryTraderOutpostDraft draft:blueprint.primaryTraderOutpostDrafts())
            if(outpostDrafts.put(draft.outpostCityId(),draft)!=null)
                throw new IllegalStateException("duplicate primary-outpost draft city");
        int attempts=0;
        long control=CityWorldV3Math.mix64(blueprint.worldSeed()^0x56335F4252494447L);
        boolean provingCurrent=blueprint.versions().terrainProfileVersion()!=3;
        // When the low control bit is set, this is -1 and no city matches. Otherwise one index in
        // [0, cities.size()) is picked from bits above 8. This selection is used only when
        // provingCurrent is false.
        int selectedCityIndex=(control&1L)==0L?Math.floorMod((int)(control>>>8),blueprint.cities().size()):-1;
        // Always 0 or 1. Under provingCurrent, every city whose index parity equals this value
        // gets the flag, so about half the fleet instead of one city.
        int selectedProductionAgeGroup=Math.floorMod((int)(control>>>16),2);
        boolean c3RegionalReplay=!blueprint.regionalPlans().isEmpty();
        if(c3RegionalReplay&&blueprint.regionalPlans().stream().anyMatch(plan->
                plan.planVersion()!=5||!plan.sealed()))
            throw new IllegalArgumentException("current C3 materialization requires a fully sealed v3 regional fleet");
        // Abstract fleets need no catalogs. C3 fleets either rebuild catalogs from the assets for
        // replay or take them from the supplied authority.
        Map<MacroZone,C3LocalPlaceCatalog> c3Catalogs=!c3RegionalReplay?Map.of()
                :authority==null?c3ReplayCatalogs(blueprint,assets)
                :c3AuthorityCatalogs(blueprint,catalogHash,authority);
        for(int index=0;index<blueprint.cities().size();index++){
            WorldBlueprintV3.CitySpec city=blueprint.cities().get(index);
            // The C3 term mixes in the city id hash and list index so cities sharing a zone get
            // distinct seeds. Without it, the seed depends only on the world seed and zone
            // progression index, so two abstract cities in one zone start from the same seed.
            long seed=CityWorldV3Math.mix64(blueprint.worldSeed()^0x56335F534554544CL^city.zone().progressionIndex()*-7046029254386353131L
                    ^(c3RegionalReplay?city.id().hashCode()*-3335678366873096957L^index*-7723592293110705685L:0L));
            MaterializedCity materializedCity=null;
            String lastFailure="none";
            if(!c3RegionalReplay){
                // Probe the bounded layout variants starting from a seed-chosen origin.
                int originVariant=Math.floorMod((int)CityWorldV3Math.mix64(seed),MAXIMUM_LAYOUT_VARIANTS);
                for(int probe=0;probe<MAXIMUM_LAYOUT_VARIANTS;probe++){
                    int variant=Math.floorMod(originVariant+probe,MAXIMUM_LAYOUT_VARIANTS);
                    attempts++;
                    try{
                        materializedCity=materializeCity(blueprint,city,
                                new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(
                                        seed,roads,assets.plannerRoads(),assets.plannerBuildings(),
                                        worldgen::settlementRules,variant,blueprint.versions().cityLayoutVersion()).plan(),
                                variant,dimension,assets,catalogHash,heightView,
                                baseHeight,provingCurrent?((index&1)==selectedProductionAgeGroup):index==selectedCityIndex,
                                null,null,null);
                        break;
                    }catch(IllegalArgumentException|IllegalStateException exception){
                        // Exceptions without a message are reported by simple class name, so
                        // lastFailure is never null.
                        lastFailure=exception.getMessage()==null?exception.getClass().getSimpleName():exception.getMessage();
                    }
                }
            }else{
                // The C3 path has exactly one attempt with no variant search. Errors from the
                // replay lookup itself propagate unchanged, outside the try.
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
            // Reached with null only when all 64 abstract variants failed. The C3 branch either
            // assigns a city or throws.
            if(materializedCity==null)
                throw new IllegalStateException("V3 failed to materialize "+city.zone()
                        +(c3RegionalReplay?" with bounded C3 role layouts: ":
                        " after 64 bounded layout variants: ")+lastFailure);
            cityPlans.add(materializedCity.cityPlan());
            buildResults.add(materializedCity.build());
            materialized.add(materializedCity.citySpec());
            replays.add(materializedCity.replay());
            bridges.addAll(materializedCity.bridges());
            WorldBlueprintV3.PrimaryTraderOutpostDraft draft=
                    outpostDrafts.get(materializedCity.citySpec().id());
            if(draft!=null){
                WorldBlueprintV3.TraderSpec outpostTrader=materializedCity.replay().trader();
                // An outpost draft demands a trader on the materialized replay. A city without one
                // cannot produce its receipt.
                if(outpostTrader==null)
                    throw new IllegalStateException("primary-outpost TOTAL1 materialization lacks its trader");
                WorldBlueprintV3CityReplayPayload payload=
                        WorldBlueprintV3CityReplayPayload.requireCurrent(materializedCity.replay());
                WorldBlueprintV3.PrimaryTraderRoadEdgeSpec totalRoadEdge;
                try{
                    totalRoadEdge=materializePrimaryTraderRoadEdge(draft.roadEdgeDraft());
                }catch(IllegalArgumentException|IllegalStateException exception){
                    // Ordinal 1 matches the primary outpost position in the regional plan.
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
        // All outputs are immutable and index-aligned with blueprint.cities(), one entry per city.
        List<WorldBlueprintV3.CitySpec> finalCities=List.copyOf(materialized);
        List<WorldBlueprintV3.CityMaterializationSpec> finalReplays=List.copyOf(replays);
        List<CityPlan> finalCityPlans=List.copyOf(cityPlans);
        List<SettlementStructureBuilder.BuildResult> finalBuildResults=List.copyOf(buildResults);
        List<WorldBlueprintV3.BridgeSpec> finalBridges=List.copyOf(bridges);
        List<WorldBlueprintV3.PrimaryTraderOutpostExactReceiptSpec> finalOutpostTotal1=
                List.copyOf(outpostTotal1);
        if(!blueprint.primaryTraderOutpostDrafts().isEmpty())
            WorldBlueprintV3.requirePrimaryTraderOutpostFleet(finalCities,finalOutpostTotal1,
                    PreparedFleet.spawn(finalCities.getFirst()));
        WorldBlueprintV3 routing=PreparedFleet.createRoutingBlueprint(
                blueprint,finalCities,finalBridges);
        return new PreparedFleet(blueprint,finalCities,finalReplays,finalCityPlans,
                finalBuildResults,finalBridges,attempts,finalOutpostTotal1,routing);
    }

    /**
     * plotCount must lie within the role's plot contract. A trader town below 18 plots gets one
     * range. At 18 or more it gets two.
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
     * Finds the single regional location whose id equals the city id, then checks that the sealed
     * template and abstract city agree with it. Any mismatch throws.
     */
    private static C3TemplateReplay replayC3Template(WorldBlueprintV3 blueprint,WorldBlueprintV3.CitySpec city,
            Map<MacroZone,C3LocalPlaceCatalog> catalogs){
        if(!CityWorldV3Versions.usesC3GenerationContracts(blueprint.versions().generatorVersion())
                ||blueprint.regionalPlans().isEmpty())
            throw new IllegalArgumentException("C3 template replay requires a regional C3 fleet");
        RegionalSettlementPlan plan=null;
        RegionalSettlementPlan.Location location=null;
        int ordinal=-1;
        int expectedPlanVersion=expectedC3RegionalPlanVersion(blueprint);
        for(RegionalSettlementPlan candidatePlan:blueprint.regionalPlans()){
            if(candidatePlan.planVersion()!=expectedPlanVersion||!candidatePlan.sealed())
                throw new IllegalArgumentException("C3 template replay rejects an unsealed regional plan");
            // The scan continues past a match across every plan, so a duplicate id anywhere is
            // detected.
            for(int index=0;index<candidatePlan.locations().size();index++){
                RegionalSettlementPlan.Location candidate=candidatePlan.locations().get(index);
                if(candidate.id().equals(city.id())){
                    if(location!=null)
                        throw new IllegalStateException("C3 city id occurs in more than one regional location "
                                +city.id());
                    plan=candidatePlan;
                    location=candidate;
                    // The ordinal is the position within that plan's location list and selects the
                    // template in the catalog.
                    ordinal=index;
                }
            }
        }
        if(plan==null||location==null||ordinal<0)
            throw new IllegalStateException("C3 city has no unique regional template authority "+city.id());
        // The center must match exactly. The city has one trader exactly when the location has a
        // trader role, and a large POI socket exactly when the role is CAPITAL.
        if(plan.worldSeed()!=blueprint.worldSeed()||plan.zone()!=city.zone()
                ||location.center().x()!=city.center().x()||location.center().z()!=city.center().z()
                ||(location.traderRole()!=RegionalSettlementPlan.TraderRole.NONE)!=(city.traderCount()==1)
                ||city.hasFutureLargePoiSocket()!=(location.role()==RegionalSettlementPlan.LocationRole.CAPITAL))
            throw new IllegalStateException("C3 abstract city differs from its sealed regional location "
                    +city.id());
        C3LocalPlaceCatalog catalog=Objects.requireNonNull(catalogs.get(plan.zone()),
                "C3 replay catalog for "+plan.zone().serializedName());
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template=catalog.replay(ordinal,location);
        LocalLayoutEvidence evidence=location.localLayoutEvidence()
                .orElseThrow(()->new IllegalStateException("C3 location lacks local-layout evidence "+city.id()));
        // Template identity, evidence, gateway, envelope and both catalog hashes must all equal
        // the sealed location values. Otherwise the replay is treated as drifted.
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
        if(primaryOutpost!=C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(template))
            throw new IllegalStateException("C3 TOTAL1 projection identity drifted: city="+city.id());
        WorldBlueprintV3.CitySpec abstractCity;
        // The abstract city is rebuilt with the same planner variant the plan version implies,
        // then compared with the blueprint city.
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
     * Generator 8 expects plan version 5, generators 6 and 7 expect version 4, and anything else
     * is rejected.
     */
    private static int expectedC3RegionalPlanVersion(WorldBlueprintV3 blueprint){
        int generatorVersion=Objects.requireNonNull(blueprint,"C3 blueprint authority").versions().generatorVersion();
        if(generatorVersion==8)
            return 5;
        if(generatorVersion!=6&&generatorVersion!=7)
            throw new IllegalArgumentException("regional plan replay requires a supported C3 generator identity");
        return 4;
    }

    private static boolean usesFrozenLegacyC3Assets(int generatorVersion){
        return generatorVersion==6||generatorVersion==7;
    }

    private static Map<MacroZone,C3LocalPlaceCatalog> c3ReplayCatalogs(WorldBlueprintV3 blueprint,
            RuntimeAssetCatalog.Snapshot assets){
        LinkedHashMap<MacroZone,C3LocalPlaceCatalog> catalogs=new LinkedHashMap<>();
        String catalogHash=assetCatalogHash(assets);
        for(RegionalSettlementPlan plan:blueprint.regionalPlans()){
            C3LocalPlaceCatalog catalog=C3LocalPlaceCatalog.createForReplay(plan.planVersion(),blueprint.worldSeed(),
                    plan.zone(),plan.locations(),assets);
            // put returns non-null when a zone repeats, so two plans for one zone are rejected
            // along with hash mismatches.
            if(!catalog.assetCatalogHash().equals(catalogHash)||catalogs.put(plan.zone(),catalog)!=null)
                throw new IllegalStateException("C3 replay catalog differs from its regional authority");
        }
        return Map.copyOf(catalogs);
    }

    private static Map<MacroZone,C3LocalPlaceCatalog> c3AuthorityCatalogs(WorldBlueprintV3 blueprint,String catalogHash,
            C3FleetCatalogAuthority authority){
        Objects.requireNonNull(authority,"transient C3 fleet catalog authority");
        List<RegionalSettlementPlan> plans=blueprint.regionalPlans();
        if(blueprint.worldSeed()!=authority.worldSeed()||!catalogHash.equals(authority.assetCatalogHash()))
            throw new IllegalStateException("C3 transient catalog authority differs from the fleet seed or assets");
        // The authority path demands exactly one sealed version-5 plan per zone, in progression
        // order, all on the fleet seed.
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
}
