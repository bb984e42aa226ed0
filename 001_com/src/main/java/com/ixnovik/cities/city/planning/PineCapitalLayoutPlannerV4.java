package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainProfileV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

/** Assembles the V4 Pine blueprint from fixed anchors and the bound native catalog. */
public final class PineCapitalLayoutPlannerV4 {
    /**
     * Produces the settlement layout from the anchors, the terrain-clipped shapes and the
     * candidate inventory; its output is not returned as is but goes through bindExistingInternal.
     */
    private final CapitalSettlementPlanner settlementPlanner;
    /**
     * Supplies the nominal square silhouette for each capital before it is clipped to the terrain
     * plan.
     */
    private final CityShapePlanner shapePlanner;
    public static final int TERMINAL_ROWS = 16;

    /**
     * Default wiring with fresh collaborators; every constructor ends in the two-argument one,
     * which rejects null collaborators.
     */
    public PineCapitalLayoutPlannerV4() {
        this(new CapitalSettlementPlanner(), new CityShapePlanner());
    }

    /**
     * Uses the given settlement planner with a newly created default shape planner.
     */
    PineCapitalLayoutPlannerV4(CapitalSettlementPlanner settlementPlanner) {
        this(settlementPlanner, new CityShapePlanner());
    }

    PineCapitalLayoutPlannerV4(CapitalSettlementPlanner settlementPlanner, CityShapePlanner shapePlanner) {
        this.settlementPlanner = Objects.requireNonNull(settlementPlanner, "capital settlement planner");
        this.shapePlanner = Objects.requireNonNull(shapePlanner, "city shape planner");
    }

    /**
     * Pine-only entry from live catalogs: the snapshot signature must equal the catalog root hash
     * the native catalog was bound to, otherwise it throws before any planning. Candidates are
     * built from both catalogs, and the native asset root hash becomes the layout's asset
     * identity.
     */
    public PineCapitalLayoutV4 plan(
            MandatoryCapitalRegionsV4 structurePlan,
            CapitalTerrainPlanV4 terrainPlan,
            CatalogSnapshot catalogSnapshot,
            NativeAssetCatalog nativeAssetCatalog,
            CityLayoutPolicy policy) {
        Objects.requireNonNull(catalogSnapshot, "catalog snapshot");
        Objects.requireNonNull(nativeAssetCatalog, "bound native catalog");
        if (!catalogSnapshot.signature().equals(nativeAssetCatalog.boundCatalogRootSha256())) {
            throw new IllegalArgumentException("Catalog snapshot differs from the bound native generation");
        }
        return plan(
                structurePlan,
                terrainPlan,
                catalogSnapshot.signature(),
                nativeAssetCatalog.assetRootSha256(),
                policy,
                CityBuildingMetadataAdapter.candidates(catalogSnapshot, nativeAssetCatalog)
        );
    }

    /** Plans every capital role; {@code terrainPlans} must cover all of them. */
    public PineCapitalLayoutV4 plan(
            MandatoryCapitalRegionsV4 structurePlan,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            CatalogSnapshot catalogSnapshot,
            NativeAssetCatalog nativeAssetCatalog,
            CityLayoutPolicy policy) {
        // Same binding check as the single-plan overload, then planning with full coverage, so
        // terrainPlans must hold exactly one plan per biome role.
        Objects.requireNonNull(catalogSnapshot, "catalog snapshot");
        Objects.requireNonNull(nativeAssetCatalog, "bound native catalog");
        if (!catalogSnapshot.signature().equals(nativeAssetCatalog.boundCatalogRootSha256())) {
            throw new IllegalArgumentException("Catalog snapshot differs from the bound native generation");
        }
        return plan(
                structurePlan,
                terrainPlans,
                catalogSnapshot.signature(),
                nativeAssetCatalog.assetRootSha256(),
                policy,
                CityBuildingMetadataAdapter.candidates(catalogSnapshot, nativeAssetCatalog)
        );
    }

    /**
     * Wraps the single terrain plan as the Pine forest entry and asks for LEGACY_PINE_ONLY
     * coverage, so only that capital is shaped, planned and validated.
     */
    public PineCapitalLayoutV4 plan(
            MandatoryCapitalRegionsV4 structurePlan,
            CapitalTerrainPlanV4 terrainPlan,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> cityBuildingCandidates
    ) {
        return planInternal(
                structurePlan,
                Map.of(DtcBiomeRole.PINE_FOREST, terrainPlan),
                PineCapitalLayoutV4.Coverage.LEGACY_PINE_ONLY,
                catalogRootSha256,
                nativeAssetRootSha256,
                policy,
                cityBuildingCandidates
        );
    }

    /** Plans all mandatory capitals from the complete V4 structure generation. */
    public PineCapitalLayoutV4 plan(
            MandatoryCapitalRegionsV4 structurePlan,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> cityBuildingCandidates
    ) {
        // Requires a terrain plan for every DtcBiomeRole; requireTerrainCoverage throws when any
        // role is missing or an unexpected one is present.
        return planInternal(
                structurePlan,
                terrainPlans,
                PineCapitalLayoutV4.Coverage.ALL_CAPITALS,
                catalogRootSha256,
                nativeAssetRootSha256,
                policy,
                cityBuildingCandidates
        );
    }

    /**
     * Returns the inventory used for fresh settlement planning. For V6 terrain profiles each
     * candidate is replaced by its hospital-family-limited form, in the same order; for other
     * profiles the same list object is returned. Only planInternal passes this list to the
     * planner, and the later catalog validation still receives the unlimited candidates.
     */
    static List<CityBuildingCandidate> hospitalLimitedPlanningInventory(
            CapitalTerrainProfileV4 terrainProfile,
            List<CityBuildingCandidate> cityBuildingCandidates
    ) {
        Objects.requireNonNull(terrainProfile, "capital terrain profile");
        Objects.requireNonNull(cityBuildingCandidates, "city building candidates");
        // V6 profiles apply the hospital family limit for new plans.
        return terrainProfile.isV6()
                ? cityBuildingCandidates.stream()
                        .map(CityBuildingCandidate::withHospitalFamilyLimitForNewPlan)
                        .toList()
                : cityBuildingCandidates;
    }

    /**
     * Fresh planning path, in a fixed order: coverage check, anchors, one terrain-clipped shape
     * per covered role in DtcBiomeRole.ordered() order, settlement planning, and then the full
     * persisted-layout validation. A freshly planned layout therefore has to pass exactly the
     * checks that a reloaded one does.
     */
    private PineCapitalLayoutV4 planInternal(
            MandatoryCapitalRegionsV4 structurePlan,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            PineCapitalLayoutV4.Coverage expectedCoverage,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> cityBuildingCandidates
    ) {
        Objects.requireNonNull(structurePlan, "mandatory V4 regional plan");
        Objects.requireNonNull(policy, "city layout policy");
        // List.copyOf takes an immutable snapshot and rejects null elements, so later steps cannot
        // see changes the caller makes to its list.
        List<CityBuildingCandidate> candidates = List.copyOf(Objects.requireNonNull(
                cityBuildingCandidates,
                "city building candidates"
        ));
        // Yields a read-only map keyed only by the covered roles, each plan already checked
        // against its region's centre and ground height.
        Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainDetails = requireTerrainCoverage(
                structurePlan,
                terrainPlans,
                expectedCoverage
        );
        // Anchors are built for every role in DtcBiomeRole.ordered(), even under Pine-only
        // coverage, so capitalAnchors throws if the structure plan lacks any of those regions.
        CapitalLayout layout = new CapitalLayout(
                structurePlan.worldSeed(),
                catalogRootSha256,
                capitalAnchors(structurePlan)
        );
        // EnumMap keeps the shapes in enum order; only roles that have a terrain plan get an
        // entry.
        Map<DtcBiomeRole, CityShape> stableShapes = new EnumMap<>(DtcBiomeRole.class);
        // The frame size in chunks comes from the terrain profile, and requireNominalV4Shape later
        // demands the same value of the settlement planner's shapes.
        int nominalFrameChunks = PineCapitalLayoutV4.nominalFrameChunks(structurePlan.terrainProfile());
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            CapitalTerrainPlanV4 terrainDetail = terrainDetails.get(role);
            // Under Pine-only coverage every other role is skipped here and gets no shape.
            if (terrainDetail == null) continue;
            MandatoryCapitalRegionsV4.CapitalRegion region = requireRegion(structurePlan, role);
            // The nominal frame shape is clipped to the final terrain plane before settlement planning.
            CityShape nominalShape = shapePlanner.planCapitalInFrame(
                    structurePlan.worldSeed(),
                    structurePlan.worldSeed(),
                    catalogRootSha256,
                    CapitalAnchor.idFor(role).toString(),
                    policy,
                    nominalFrameChunks,
                    nominalFrameChunks
            );
            // The clipped shape keeps the nominal width and depth but may hold fewer chunks, or
            // chunks added along frame edges that had been left empty.
            stableShapes.put(
                    role,
                    bindNominalShapeToFinalTerrain(nominalShape, structurePlan.terrainProfile(), region, terrainDetail, role, nominalFrameChunks)
            );
        }
        // The planner's result is checked with the unlimited candidate list, the same identity
        // hashes and the same coverage that were used to build it.
        return bindExistingInternal(
                structurePlan,
                terrainDetails,
                expectedCoverage,
                catalogRootSha256,
                nativeAssetRootSha256,
                policy,
                candidates,
                settlementPlanner.planAtFixedAnchorGrounds(
                        layout,
                        policy,
                        nativeAssetRootSha256,
                        structurePlan.canonicalRootSha256(),
                        hospitalLimitedPlanningInventory(structurePlan.terrainProfile(), candidates),
                        structurePlan.worldSeed(),
                        stableShapes
                )
        );
    }

    /**
     * Pine-only re-binding of a persisted settlement layout. Only the Pine forest city is checked
     * against terrain, and cities for other roles are not geometry-checked here.
     */
    public PineCapitalLayoutV4 bindExisting(
            MandatoryCapitalRegionsV4 structurePlan,
            CapitalTerrainPlanV4 terrainPlan,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> cityBuildingCandidates,
            CapitalSettlementLayout existingSettlements
    ) {
        return bindExistingInternal(
                structurePlan,
                Map.of(DtcBiomeRole.PINE_FOREST, terrainPlan),
                PineCapitalLayoutV4.Coverage.LEGACY_PINE_ONLY,
                catalogRootSha256,
                nativeAssetRootSha256,
                policy,
                cityBuildingCandidates,
                existingSettlements
        );
    }

    /**
     * Re-binds a persisted layout with full coverage, so every role needs both a terrain plan and
     * a persisted city.
     */
    public PineCapitalLayoutV4 bindExisting(
            MandatoryCapitalRegionsV4 structurePlan,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> cityBuildingCandidates,
            CapitalSettlementLayout existingSettlements
    ) {
        return bindExistingInternal(
                structurePlan,
                terrainPlans,
                PineCapitalLayoutV4.Coverage.ALL_CAPITALS,
                catalogRootSha256,
                nativeAssetRootSha256,
                policy,
                cityBuildingCandidates,
                existingSettlements
        );
    }

    /**
     * Validation core shared by fresh planning and re-binding. It throws on the first mismatch;
     * otherwise it returns the layout with one RoleLayout per covered role.
     */
    private PineCapitalLayoutV4 bindExistingInternal(
            MandatoryCapitalRegionsV4 structurePlan,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            PineCapitalLayoutV4.Coverage expectedCoverage,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> cityBuildingCandidates,
            CapitalSettlementLayout existingSettlements
    ) {
        Objects.requireNonNull(structurePlan, "mandatory V4 regional plan");
        Objects.requireNonNull(policy, "city layout policy");
        List<CityBuildingCandidate> candidates = List.copyOf(Objects.requireNonNull(
                cityBuildingCandidates,
                "city building candidates"
        ));
        CapitalSettlementLayout settlements = Objects.requireNonNull(
                existingSettlements,
                "persisted capital settlement layout"
        );
        Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainDetails = requireTerrainCoverage(
                structurePlan,
                terrainPlans,
                expectedCoverage
        );
        // All five identity values must match exactly: world seed, catalog root, native asset
        // root, city policy root and structure root. A layout saved under any other catalog,
        // policy or structure generation is rejected before any geometry check runs.
        if (settlements.worldSeed() != structurePlan.worldSeed()
                || !settlements.catalogRootSha256().equals(catalogRootSha256)
                || !settlements.nativeAssetRootSha256().equals(nativeAssetRootSha256)
                || !settlements.cityPolicyRootSha256().equals(policy.rootSha256())
                || !settlements.structurePolicyRootSha256().equals(structurePlan.canonicalRootSha256())) {
            throw new IllegalArgumentException(
                    "Persisted capital layout differs from its exact V4 plan/catalog identity");
        }
        Map<DtcBiomeRole, CapitalCity> citiesByRole = new EnumMap<>(DtcBiomeRole.class);
        for (CapitalCity city : settlements.capitals()) {
            // put returns the city already stored for that role, so a second city with the same
            // biome role fails here instead of silently replacing the first.
            if (citiesByRole.put(city.biomeRole(), city) != null) {
                throw new IllegalArgumentException("Persisted capital layout contains a duplicate biome role");
            }
        }
        Map<DtcBiomeRole, PineCapitalLayoutV4.RoleLayout> roleLayouts =
                new EnumMap<>(DtcBiomeRole.class);
        // Iterates in DtcBiomeRole.ordered() order and skips uncovered roles, the same traversal
        // used when the shapes were planned.
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            CapitalTerrainPlanV4 terrainDetail = terrainDetails.get(role);
            if (terrainDetail == null) continue;
            MandatoryCapitalRegionsV4.CapitalRegion region = requireRegion(structurePlan, role);
            // Each covered role must have a persisted city; a missing one raises
            // NullPointerException with the role in its message.
            CapitalCity city = Objects.requireNonNull(
                    citiesByRole.get(role),
                    "Existing capital planner omitted " + role
            );
            // Cheap checks come first (centre chunk and frame size), then the block-by-block
            // building containment, street axes, and finally every occupied tile.
            requireExactCenter(city, region, role);
            requireNominalV4Shape(
                    city.shape(),
                    role,
                    PineCapitalLayoutV4.nominalFrameChunks(structurePlan.terrainProfile())
            );
            // The offsets are derived from the persisted centre chunk, which requireExactCenter
            // has just tied to the region centre, so they equal those used when the shape was
            // clipped.
            int offsetX = layoutOffsetX(city, region);
            int offsetZ = layoutOffsetZ(city, region);
            requireBuildingContainment(city, terrainDetail, offsetX, offsetZ, role);
            // Axes are built before occupied-tile containment because that check exempts the last
            // centre-line street chunk of each axis.
            List<PineCapitalLayoutV4.GatewayAxis> axes = gatewayAxes(
                    city,
                    structurePlan.terrainProfile(),
                    region,
                    terrainDetail,
                    offsetX,
                    offsetZ,
                    role
            );
            requireOccupiedTileContainment(city, terrainDetail, offsetX, offsetZ, axes, role);
            roleLayouts.put(role, new PineCapitalLayoutV4.RoleLayout(
                    role,
                    region.centerX(),
                    region.centerZ(),
                    region.groundY(),
                    city,
                    axes
            ));
        }
        // Catalog rules for the whole settlement layout run only after every covered role has
        // passed its geometric checks.
        CapitalSettlementCatalogValidator.requireValid(settlements, policy, candidates);
        // Pine forest is part of the expected role set in both coverage modes, and a missing Pine
        // layout raises NullPointerException; its centre, ground, city and axes fill the top-level
        // fields of the result.
        PineCapitalLayoutV4.RoleLayout pine = Objects.requireNonNull(
                roleLayouts.get(DtcBiomeRole.PINE_FOREST),
                "Pine V4 role layout"
        );
        return new PineCapitalLayoutV4(
                structurePlan.canonicalRootSha256(),
                catalogRootSha256,
                nativeAssetRootSha256,
                policy.rootSha256(),
                pine.centerX(),
                pine.centerZ(),
                pine.groundY(),
                settlements,
                pine.city(),
                pine.gatewayAxes(),
                expectedCoverage,
                roleLayouts
        );
    }

    /**
     * Builds one anchor per role in DtcBiomeRole.ordered() order, each at the region centre one
     * block above its ground. Example: a region centred at (100, -20) with groundY 64 gives an
     * anchor at (100, 65, -20). A duplicate regional role throws IllegalArgumentException and a
     * missing one throws NullPointerException.
     */
    public static List<CapitalAnchor> capitalAnchors(MandatoryCapitalRegionsV4 structurePlan) {
        Objects.requireNonNull(structurePlan, "mandatory V4 regional plan");
        Map<DtcBiomeRole, MandatoryCapitalRegionsV4.CapitalRegion> regionsByRole =
                new EnumMap<>(DtcBiomeRole.class);
        for (MandatoryCapitalRegionsV4.CapitalRegion region : structurePlan.anchors()) {
            // The two enums are linked by constant name; valueOf throws IllegalArgumentException
            // for a regional role with no DtcBiomeRole of the same name.
            DtcBiomeRole role = DtcBiomeRole.valueOf(region.biomeRole().name());
            if (regionsByRole.put(role, region) != null) {
                throw new IllegalArgumentException("Duplicate V4 capital role " + role);
            }
        }
        return DtcBiomeRole.ordered().stream()
                .map(role -> {
                    MandatoryCapitalRegionsV4.CapitalRegion region = Objects.requireNonNull(
                            regionsByRole.get(role),
                            "missing V4 capital role " + role
                    );
                    return new CapitalAnchor(
                            role,
                            new BlockPos(region.centerX(), Math.addExact(region.groundY(), 1), region.centerZ())
                    );
                })
                .toList();
    }

    /**
     * Copies the plans into an EnumMap, rejecting null keys or values, and then requires the key
     * set to equal the expected roles exactly. ALL_CAPITALS expects every role and any other
     * coverage expects only PINE_FOREST, so extra roles fail just as missing ones do. Each plan
     * must also be bound to this structure plan and role.
     */
    private static Map<DtcBiomeRole, CapitalTerrainPlanV4> requireTerrainCoverage(
            MandatoryCapitalRegionsV4 structurePlan,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            PineCapitalLayoutV4.Coverage expectedCoverage
    ) {
        Objects.requireNonNull(structurePlan, "mandatory V4 regional plan");
        Objects.requireNonNull(expectedCoverage, "expected V4 coverage");
        EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> validatedPlans = new EnumMap<>(DtcBiomeRole.class);
        Objects.requireNonNull(terrainPlans, "V4 terrain plans by role").forEach((role, terrainPlan) -> {
            Objects.requireNonNull(role, "V4 terrain-plan role");
            Objects.requireNonNull(terrainPlan, "V4 terrain plan");
            if (validatedPlans.put(role, terrainPlan) != null) {
                throw new IllegalArgumentException("Duplicate V4 terrain detail for " + role);
            }
        });
        var expectedRoles = expectedCoverage == PineCapitalLayoutV4.Coverage.ALL_CAPITALS
                ? EnumSet.allOf(DtcBiomeRole.class)
                : EnumSet.of(DtcBiomeRole.PINE_FOREST);
        if (!validatedPlans.keySet().equals(expectedRoles)) {
            throw new IllegalArgumentException(
                    "V4 terrain-plan role coverage differs from " + expectedCoverage);
        }
        validatedPlans.forEach((role, terrainPlan) -> {
            MandatoryCapitalRegionsV4.BiomeRole regionalRole = regionalRole(role);
            terrainPlan.requireBoundTo(structurePlan, regionalRole);
            MandatoryCapitalRegionsV4.CapitalRegion region = structurePlan.requireCapital(regionalRole);
            // The plan's city surface and centre must equal the region's ground height and centre,
            // because clipping and validation measure target heights and block positions from the
            // region.
            if (terrainPlan.citySurfaceY() != region.groundY()
                    || terrainPlan.centerX() != region.centerX()
                    || terrainPlan.centerZ() != region.centerZ()) {
                throw new IllegalArgumentException(
                        role + " terrain detail differs from its mandatory V4 capital region");
            }
        });
        // The returned view cannot be changed by callers; EnumMap iteration follows enum order.
        return Collections.unmodifiableMap(validatedPlans);
    }

    private static MandatoryCapitalRegionsV4.CapitalRegion requireRegion(
            MandatoryCapitalRegionsV4 structurePlan,
            DtcBiomeRole role
    ) {
        return structurePlan.requireCapital(regionalRole(role));
    }

    /**
     * Maps a DtcBiomeRole to the regional enum by constant name; valueOf throws
     * IllegalArgumentException when the regional enum has no constant with that name.
     */
    private static MandatoryCapitalRegionsV4.BiomeRole regionalRole(DtcBiomeRole role) {
        return MandatoryCapitalRegionsV4.BiomeRole.valueOf(Objects.requireNonNull(
                role,
                "capital biome role"
        ).name());
    }

    /**
     * The persisted city's centre chunk must be the chunk that holds the region centre. floorDiv
     * rounds toward negative infinity, so a centre at x = -20 lies in chunk -2 (blocks -32 to
     * -17), not in chunk -1 as truncating division would give.
     */
    private static void requireExactCenter(
            CapitalCity city,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            DtcBiomeRole role
    ) {
        if (city.centerChunkX() != Math.floorDiv(region.centerX(), 16)
                || city.centerChunkZ() != Math.floorDiv(region.centerZ(), 16)) {
            throw new IllegalArgumentException(
                    "Existing planner moved the fixed V4 " + role + " capital away from its real center");
        }
    }

    /**
     * Every block column under every building footprint chunk must be reserved city surface, have
     * a terrain sample and target exactly the city's ground Y. A footprint chunk starts at its
     * absolute chunk times 16 plus the layout offset, so it covers a 16 by 16 block square shifted
     * off the world chunk grid. Exact arithmetic throws ArithmeticException instead of wrapping
     * near the int limits.
     */
    private static void requireBuildingContainment(
            CapitalCity city,
            CapitalTerrainPlanV4 terrainPlan,
            int offsetX,
            int offsetZ,
            DtcBiomeRole role
    ) {
        for (CityBuildingPlacement placement : city.buildings()) {
            for (CityChunk chunk : placement.footprint()) {
                int worldX = Math.addExact(Math.multiplyExact(city.absoluteChunkX(chunk), 16), offsetX);
                int worldZ = Math.addExact(Math.multiplyExact(city.absoluteChunkZ(chunk), 16), offsetZ);
                for (int z = worldZ; z < worldZ + 16; z++) {
                    for (int x = worldX; x < worldX + 16; x++) {
                        var column = terrainPlan.columnAt(x, z);
                        if (column.isEmpty()
                                || !column.orElseThrow().isReserved(CapitalTerrainPlanV4.Reservation.CITY_SURFACE)
                                || !terrainPlan.hasTerrainSampleAt(x, z)
                                || terrainPlan.targetGroundYAt(x, z) != city.cityGroundY()) {
                            // The message reports the failing block, its zone and the target
                            // height, or 'unsampled' when the plan has no sample there.
                            throw new IllegalArgumentException(
                                    "Catalog building leaves the final V4 " + role + " city plane: "
                                            + placement.placementId() + " at " + x + "," + z
                                            + " zone=" + terrainPlan.zoneAt(x, z)
                                            + " target_y="
                                            + (terrainPlan.hasTerrainSampleAt(x, z)
                                            ? terrainPlan.targetGroundYAt(x, z) : "unsampled"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the nominal square frame into a terrain-bound shape in five steps. It collects the
     * chunks crossed by the gateway centre lines, keeps the nominal chunks that are gateway chunks
     * or lie fully on the plane, and drops whatever is not connected to the origin chunk. It then
     * refills any empty frame edge and checks that the result still spans the full frame. The
     * frame must be exactly nominalFrameChunks on both sides or it throws at once.
     */
    private static CityShape bindNominalShapeToFinalTerrain(
            CityShape nominalShape,
            CapitalTerrainProfileV4 terrainProfile,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            CapitalTerrainPlanV4 terrainPlan,
            DtcBiomeRole role,
            int nominalFrameChunks
    ) {
        if (nominalShape.widthChunks() != nominalFrameChunks
                || nominalShape.depthChunks() != nominalFrameChunks) {
            throw new IllegalArgumentException(
                    role + " V4 nominal shape is not " + nominalFrameChunks
                            + " by " + nominalFrameChunks + " chunks");
        }
        // The local grid puts block 7 of local chunk (0,0) on the region centre. Example: centre x
        // = 100 lies in chunk 6, whose block 7 is x = 103, so offsetX = -3 and local chunk 0
        // covers blocks 93 to 108. The offset always falls within -7 to 8.
        int centerChunkX = Math.floorDiv(region.centerX(), 16);
        int centerChunkZ = Math.floorDiv(region.centerZ(), 16);
        int originBlockX = Math.addExact(Math.multiplyExact(centerChunkX, 16), 7);
        int originBlockZ = Math.addExact(Math.multiplyExact(centerChunkZ, 16), 7);
        int offsetX = Math.subtractExact(region.centerX(), originBlockX);
        int offsetZ = Math.subtractExact(region.centerZ(), originBlockZ);

        // Collects every local chunk crossed by the one-block centre line of each layout gateway;
        // these chunks are kept later even when they are not fully on the plane.
        Set<CityChunk> gatewayRequired = new LinkedHashSet<>();
        for (MandatoryCapitalRegionsV4.GatewayRequirement gateway
                : layoutGateways(terrainProfile, region)) {
            var innerEdge = innerEdge(region, gateway);
            var axis = axisBounds(region, gateway, innerEdge);
            // The whole axis band, not only its centre line, must be on the plane at the region's
            // ground height before the shape is built.
            requireAxisTerrain(axis, region.groundY(), terrainPlan, gateway.direction(), role);
            // Trace the straight line from the region centre to the gateway inner edge.
            int targetX = switch (gateway.direction()) {
                case EAST, WEST -> innerEdge.minX();
                case NORTH, SOUTH -> region.centerX();
            };
            int targetZ = switch (gateway.direction()) {
                case EAST, WEST -> region.centerZ();
                case NORTH, SOUTH -> innerEdge.minZ();
            };
            // Only one coordinate differs from the centre, so the walk moves one block at a time
            // along a single axis, with Integer.compare giving -1, 0 or 1. Example: an east inner
            // edge at x = 140 with centre x = 100 and offset -3 steps x over 41 blocks and visits
            // local chunks 0, 1 and 2.
            int stepX = Integer.compare(targetX, region.centerX());
            int stepZ = Integer.compare(targetZ, region.centerZ());
            int x = region.centerX();
            int z = region.centerZ();
            while (true) {
                gatewayRequired.add(localChunk(
                        x,
                        z,
                        centerChunkX,
                        centerChunkZ,
                        offsetX,
                        offsetZ
                ));
                // The target block is added before the loop breaks, so the inner-edge chunk is
                // always included, and a target equal to the centre yields just the origin chunk.
                if (x == targetX && z == targetZ) break;
                x = Math.addExact(x, stepX);
                z = Math.addExact(z, stepZ);
            }
        }

        // Keep gateway chunks and chunks lying entirely on the final city plane.
        Set<CityChunk> finalChunks = new LinkedHashSet<>();
        // Sorted iteration gives the LinkedHashSet a deterministic insertion order whatever the
        // nominal shape's own set order is.
        for (CityChunk chunk : nominalShape.chunks().stream().sorted().toList()) {
            if (gatewayRequired.contains(chunk)
                    || fullTileOnCityPlane(
                    chunk, centerChunkX, centerChunkZ,
                    offsetX, offsetZ, region.groundY(), terrainPlan)) {
                finalChunks.add(chunk);
            }
        }
        // Kept chunks come only from the nominal shape, so this fails when a gateway line crosses
        // a chunk the nominal silhouette does not contain.
        if (!finalChunks.containsAll(gatewayRequired)) {
            throw new IllegalArgumentException(
                    role + " " + nominalFrameChunks + "-chunk silhouette omits a mandatory V4 gateway axis");
        }
        // Pruning runs before the refill, so each refilled edge chunk has to touch, or be reached
        // through a path from, the connected set rather than a detached island.
        retainOriginComponent(finalChunks, gatewayRequired, role);
        restoreTerrainBoundEnvelope(
                finalChunks,
                nominalShape,
                centerChunkX,
                centerChunkZ,
                offsetX,
                offsetZ,
                region.groundY(),
                terrainPlan,
                role,
                nominalFrameChunks
        );

        // The retained set cannot be empty here, because each edge refill either adds at least one
        // chunk or throws. In a 25-chunk frame the retained x values must span 25 columns, for
        // instance -12 to 12, and likewise on z.
        int minX = finalChunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = finalChunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = finalChunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = finalChunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
        if (maxX - minX + 1 != nominalFrameChunks || maxZ - minZ + 1 != nominalFrameChunks) {
            throw new IllegalArgumentException(
                    role + " terrain-clipped V4 silhouette no longer spans its "
                            + nominalFrameChunks + "x" + nominalFrameChunks
                            + " frame: x=" + minX + ".." + maxX
                            + ", z=" + minZ + ".." + maxZ
                            + ", retained=" + finalChunks.size()
                            + ", nominal=" + nominalShape.chunks().size()
                            + ", center=" + region.centerX() + "," + region.centerZ());
        }
        // The shape keeps the nominal size class and frame dimensions; only the chunk set has been
        // clipped and refilled.
        return new CityShape(
                nominalShape.sizeClass(),
                nominalFrameChunks,
                nominalFrameChunks,
                finalChunks
        );
    }

    /**
     * Flood-fills from local chunk (0,0) through retained chunks that share an edge and keeps only
     * the chunks it reaches, changing finalChunks in place, so the set passed in must be
     * modifiable. If the origin itself was clipped away the set is left untouched and no gateway
     * check is made here. A gateway chunk outside the reached component throws, since dropping it
     * would break a gateway line.
     */
    static void retainOriginComponent(
            Set<CityChunk> finalChunks,
            Set<CityChunk> gatewayRequired,
            DtcBiomeRole role
    ) {
        CityChunk origin = new CityChunk(0, 0);
        if (!finalChunks.contains(origin)) return;
        Set<CityChunk> connected = new HashSet<>();
        ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        pending.add(origin);
        while (!pending.isEmpty()) {
            CityChunk chunk = pending.removeFirst();
            // A chunk can be queued twice before it is visited; the add check skips the repeat.
            if (!connected.add(chunk)) continue;
            for (CityChunk neighbour : List.of(
                    chunk.north(), chunk.east(), chunk.south(), chunk.west())) {
                if (finalChunks.contains(neighbour) && !connected.contains(neighbour)) {
                    pending.addLast(neighbour);
                }
            }
        }
        if (!connected.containsAll(gatewayRequired)) {
            throw new IllegalArgumentException(
                    role + " V4 gateway axis is cut off from the city origin");
        }
        // Removes every retained chunk that is not linked to the origin through shared edges,
        // including chunks that lie fully on the plane.
        finalChunks.retainAll(connected);
    }

    /**
     * Treats the nominal shape's bounding box as the frame and refills its west, east, north and
     * south edges in that order. Each refill adds to finalChunks, so a chunk restored on an
     * earlier edge can serve as the touching neighbour or the path start for a later one.
     */
    private static void restoreTerrainBoundEnvelope(
            Set<CityChunk> finalChunks,
            CityShape nominalShape,
            int centerChunkX,
            int centerChunkZ,
            int offsetX,
            int offsetZ,
            int groundY,
            CapitalTerrainPlanV4 terrainPlan,
            DtcBiomeRole role,
            int nominalFrameChunks
    ) {
        // The bounds come from the nominal chunks themselves, so the edges refilled are those of
        // the nominal silhouette.
        int minX = nominalShape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = nominalShape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = nominalShape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = nominalShape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        restoreMissingEdge(finalChunks, minX, true, minZ, maxZ, centerChunkX, centerChunkZ,
                offsetX, offsetZ, groundY, terrainPlan, role, "west", nominalFrameChunks);
        restoreMissingEdge(finalChunks, maxX, true, minZ, maxZ, centerChunkX, centerChunkZ,
                offsetX, offsetZ, groundY, terrainPlan, role, "east", nominalFrameChunks);
        restoreMissingEdge(finalChunks, minZ, false, minX, maxX, centerChunkX, centerChunkZ,
                offsetX, offsetZ, groundY, terrainPlan, role, "north", nominalFrameChunks);
        restoreMissingEdge(finalChunks, maxZ, false, minX, maxX, centerChunkX, centerChunkZ,
                offsetX, offsetZ, groundY, terrainPlan, role, "south", nominalFrameChunks);
    }

    /**
     * Does nothing when a retained chunk already lies on the edge line. Otherwise it scans the
     * edge for chunks fully on the city plane that share a side with the retained set, and adds
     * the one that envelopeWitnessOrder puts first. With no such neighbour it falls back to a
     * shortest terrain-bound path from the retained set to the edge and adds the whole path; if
     * that is empty as well, it throws.
     */
    private static void restoreMissingEdge(
            Set<CityChunk> finalChunks,
            int fixedCoordinate,
            boolean fixedX,
            int minimum,
            int maximum,
            int centerChunkX,
            int centerChunkZ,
            int offsetX,
            int offsetZ,
            int groundY,
            CapitalTerrainPlanV4 terrainPlan,
            DtcBiomeRole role,
            String edge,
            int nominalFrameChunks
    ) {
        // fixedX chooses whether the edge is a column of constant x (west, east) or a row of
        // constant z (north, south).
        if (finalChunks.stream().anyMatch(chunk -> fixedX
                ? chunk.x() == fixedCoordinate
                : chunk.z() == fixedCoordinate)) return;
        CityChunk selected = null;
        for (int coordinate = minimum; coordinate <= maximum; coordinate++) {
            CityChunk candidate = fixedX
                    ? new CityChunk(fixedCoordinate, coordinate)
                    : new CityChunk(coordinate, fixedCoordinate);
            if (!fullTileOnCityPlane(
                    candidate, centerChunkX, centerChunkZ,
                    offsetX, offsetZ, groundY, terrainPlan)
                    || !cardinallyTouches(finalChunks, candidate)) continue;
            // Candidates are scanned from minimum to maximum, but the chunk chosen depends only on
            // envelopeWitnessOrder, not on scan position.
            if (selected == null
                    || envelopeWitnessOrder(candidate, selected) < 0) {
                selected = candidate;
            }
        }
        if (selected == null) {
            // The fallback frame is centred on the origin from -n/2 to n/2 with integer division,
            // so for n = 25 it runs from -12 to 12. connectedEnvelopePath throws if that frame or
            // the edge coordinate does not match its rules.
            List<CityChunk> path = connectedEnvelopePath(
                    nominalFrameChunks,
                    finalChunks,
                    fixedCoordinate,
                    fixedX,
                    -nominalFrameChunks / 2,
                    -nominalFrameChunks / 2,
                    nominalFrameChunks / 2,
                    nominalFrameChunks / 2,
                    chunk -> fullTileOnCityPlane(
                            chunk,
                            centerChunkX,
                            centerChunkZ,
                            offsetX,
                            offsetZ,
                            groundY,
                            terrainPlan
                    )
            );
            // An empty path means no edge chunk could be reached through chunks fully on the
            // plane, so the edge cannot be refilled.
            if (!path.isEmpty()) {
                finalChunks.addAll(path);
                return;
            }
            throw new IllegalArgumentException(
                    role + " terrain-clipped V4 silhouette has no fully reserved,"
                            + " connected " + edge + " envelope witness");
        }
        finalChunks.add(selected);
    }

    /** Uses the default 25-chunk frame. */
    static List<CityChunk> connectedEnvelopePath(
            Set<CityChunk> finalChunks,
            int fixedCoordinate,
            boolean fixedX,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            Predicate<CityChunk> fullTileOnCityPlane
    ) {
        // Fixes the frame size at 25 chunks, so the bounds passed must span exactly 25 chunks on
        // both axes.
        return connectedEnvelopePath(
                25,
                finalChunks,
                fixedCoordinate,
                fixedX,
                minX,
                minZ,
                maxX,
                maxZ,
                fullTileOnCityPlane
        );
    }

    /**
     * Finds a shortest path from the retained silhouette to the given frame edge
     * through fully terrain-bound chunks. Ties between edge chunks are broken by
     * {@link #envelopeWitnessOrder}. Returns an empty list when no edge is reachable.
     */
    static List<CityChunk> connectedEnvelopePath(
            int nominalFrameChunks,
            Set<CityChunk> finalChunks,
            int fixedCoordinate,
            boolean fixedX,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            Predicate<CityChunk> fullTileOnCityPlane
    ) {
        Objects.requireNonNull(finalChunks, "retained city");
        Objects.requireNonNull(fullTileOnCityPlane, "complete city plane");
        // The frame must span exactly nominalFrameChunks on both axes, and fixedCoordinate must
        // equal one of its two bounds on the chosen axis; otherwise it throws
        // IllegalArgumentException.
        if (maxX - minX + 1 != nominalFrameChunks
                || maxZ - minZ + 1 != nominalFrameChunks
                || fixedCoordinate != (fixedX ? minX : minZ)
                        && fixedCoordinate != (fixedX ? maxX : maxZ)) {
            throw new IllegalArgumentException(
                    "Envelope path requires the exact "
                            + nominalFrameChunks + "x" + nominalFrameChunks + " frame edge"
            );
        }
        ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        Set<CityChunk> visited = new HashSet<>();
        Map<CityChunk, CityChunk> predecessor = new HashMap<>();
        Map<CityChunk, Integer> distance = new HashMap<>();
        // Multi-source breadth-first search. Every retained chunk inside the frame is marked
        // visited, so paths never pass back through the retained set, but only retained chunks
        // fully on the plane become distance-0 sources. Seeds are added in sorted order, which
        // keeps expansion at equal distances deterministic.
        for (CityChunk chunk : finalChunks.stream().sorted().toList()) {
            if (chunk.x() < minX || chunk.x() > maxX
                    || chunk.z() < minZ || chunk.z() > maxZ) continue;
            visited.add(chunk);
            if (!fullTileOnCityPlane.test(chunk)) continue;
            distance.put(chunk, 0);
            pending.addLast(chunk);
        }

        CityChunk selected = null;
        int selectedDistance = Integer.MAX_VALUE;
        while (!pending.isEmpty()) {
            CityChunk current = pending.removeFirst();
            int currentDistance = distance.get(current);
            // Breadth-first order means distances in the queue never decrease, so once they pass
            // the best edge distance no closer witness can appear and the search stops.
            if (currentDistance > selectedDistance) break;
            // Edge chunks are recorded but not expanded, so a path ends at the first edge chunk it
            // reaches. Among edge chunks at the same distance, envelopeWitnessOrder picks the one
            // nearest the origin.
            if ((fixedX ? current.x() : current.z()) == fixedCoordinate) {
                if (selected == null || envelopeWitnessOrder(current, selected) < 0) {
                    selected = current;
                    selectedDistance = currentDistance;
                }
                continue;
            }
            // Chunks already as far out as the chosen witness cannot lead to a closer one, so
            // their neighbours are not queued.
            if (currentDistance >= selectedDistance) continue;
            for (CityChunk neighbour : List.of(
                    current.north(), current.east(), current.south(), current.west())) {
                // visited.add runs before the plane predicate, so a chunk that fails the predicate
                // is marked visited and never tested again.
                if (neighbour.x() < minX || neighbour.x() > maxX
                        || neighbour.z() < minZ || neighbour.z() > maxZ
                        || !visited.add(neighbour)
                        || !fullTileOnCityPlane.test(neighbour)) continue;
                predecessor.put(neighbour, current);
                distance.put(neighbour, currentDistance + 1);
                pending.addLast(neighbour);
            }
        }
        if (selected == null) return List.of();
        List<CityChunk> path = new ArrayList<>();
        CityChunk current = selected;
        // Walks predecessors back until it reaches a retained chunk, which is left out of the
        // path; a witness that is itself retained gives an empty list. Example: a retained chunk
        // (0, -10) reaching the edge z = -12 straight ahead yields [(0, -11), (0, -12)].
        while (!finalChunks.contains(current)) {
            path.add(current);
            current = Objects.requireNonNull(
                    predecessor.get(current),
                    "connected envelope predecessor"
            );
        }
        // Reversed so that the list runs from the chunk next to the retained set out to the edge;
        // the copy is immutable.
        return List.copyOf(path.reversed());
    }

    /**
     * Counts only neighbours sharing an edge, not diagonal ones, matching the four-way flood fill
     * used for connectivity.
     */
    private static boolean cardinallyTouches(
            Set<CityChunk> chunks,
            CityChunk candidate
    ) {
        return chunks.contains(candidate.north())
                || chunks.contains(candidate.east())
                || chunks.contains(candidate.south())
                || chunks.contains(candidate.west());
    }

    /**
     * Orders edge witnesses by Manhattan distance from local chunk (0,0) and breaks ties with
     * CityChunk's natural order, giving one deterministic choice. Example: (3, -12) has distance
     * 15 and (-2, -12) has 14, so (-2, -12) sorts first.
     */
    private static int envelopeWitnessOrder(
            CityChunk candidate,
            CityChunk alternative
    ) {
        int candidateDistance = Math.addExact(
                Math.abs(candidate.x()),
                Math.abs(candidate.z())
        );
        int alternativeDistance = Math.addExact(
                Math.abs(alternative.x()),
                Math.abs(alternative.z())
        );
        int distanceOrder = Integer.compare(candidateDistance, alternativeDistance);
        if (distanceOrder != 0) return distanceOrder;
        return candidate.compareTo(alternative);
    }

    /**
     * A persisted or freshly planned shape must use exactly the frame size that the terrain
     * profile gives; its chunk contents are checked by the containment steps instead.
     */
    private static void requireNominalV4Shape(
            CityShape shape,
            DtcBiomeRole role,
            int nominalFrameChunks
    ) {
        if (shape.widthChunks() != nominalFrameChunks
                || shape.depthChunks() != nominalFrameChunks) {
            throw new IllegalArgumentException(
                    "Persisted " + role + " layout does not use its "
                            + nominalFrameChunks + " by " + nominalFrameChunks + " V4 nominal frame");
        }
    }

    /**
     * Every tile the city occupies (street, footpath, parking, plaza, park or building footprint)
     * must lie fully on the city plane. The single exemption is the last centre-line chunk of each
     * gateway axis when it is a street, since the centre line ends at the gateway inner edge and
     * that chunk need not be fully on the plane.
     */
    private static void requireOccupiedTileContainment(
            CapitalCity city,
            CapitalTerrainPlanV4 terrainPlan,
            int offsetX,
            int offsetZ,
            List<PineCapitalLayoutV4.GatewayAxis> gateways,
            DtcBiomeRole role
    ) {
        // getLast is the chunk holding the inner-edge end of the centre line, because
        // centerlineStreetChunks lists chunks from the region centre outward and always returns at
        // least one.
        var axisSet = gateways.stream()
                .map(axis -> axis.localStreetChunks().getLast())
                .collect(Collectors.toUnmodifiableSet());
        // Tiles listed under several categories collapse in the set, so each tile is checked once.
        Set<CityChunk> occupied = new LinkedHashSet<>(city.streets());
        occupied.addAll(city.footpaths());
        occupied.addAll(city.parking());
        occupied.addAll(city.plazas());
        occupied.addAll(city.parks());
        city.buildings().forEach(building -> occupied.addAll(building.footprint()));
        for (CityChunk chunk : occupied) {
            boolean gatewaySpur = axisSet.contains(chunk) && city.streets().contains(chunk);
            if (fullTileOnCityPlane(
                    chunk, city.centerChunkX(), city.centerChunkZ(),
                    offsetX, offsetZ, city.cityGroundY(), terrainPlan) || gatewaySpur) {
                continue;
            }
            throw new IllegalArgumentException(
                    "Occupied " + role + " tile leaves the final V4 city plane: " + chunk);
        }
    }

    /**
     * True only when all 256 block columns of the chunk are reserved city surface, have a terrain
     * sample and target exactly groundY; the loop returns false at the first failing column.
     * Example: centre chunk 6, local chunk x = -1 and offset -3 start at block (6 - 1) * 16 - 3 =
     * 77, so x runs from 77 to 92.
     */
    private static boolean fullTileOnCityPlane(
            CityChunk chunk,
            int centerChunkX,
            int centerChunkZ,
            int offsetX,
            int offsetZ,
            int groundY,
            CapitalTerrainPlanV4 terrainPlan
    ) {
        int worldX = Math.addExact(
                Math.multiplyExact(Math.addExact(centerChunkX, chunk.x()), 16),
                offsetX
        );
        int worldZ = Math.addExact(
                Math.multiplyExact(Math.addExact(centerChunkZ, chunk.z()), 16),
                offsetZ
        );
        for (int z = worldZ; z < worldZ + 16; z++) {
            for (int x = worldX; x < worldX + 16; x++) {
                var column = terrainPlan.columnAt(x, z);
                if (column.isEmpty()
                        || !column.orElseThrow().isReserved(
                                CapitalTerrainPlanV4.Reservation.CITY_SURFACE)
                        || !terrainPlan.hasTerrainSampleAt(x, z)
                        || terrainPlan.targetGroundYAt(x, z) != groundY) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Inverse of the block placement in fullTileOnCityPlane: remove the offset, floor to a chunk
     * and subtract the centre chunk. The region centre always maps to (0, 0); with offset -3 and
     * centre chunk 6, block 100 gives floorDiv(103, 16) - 6 = 0 and block 92 gives floorDiv(95,
     * 16) - 6 = -1.
     */
    private static CityChunk localChunk(
            int blockX,
            int blockZ,
            int centerChunkX,
            int centerChunkZ,
            int offsetX,
            int offsetZ
    ) {
        return new CityChunk(
                Math.subtractExact(
                        Math.floorDiv(Math.subtractExact(blockX, offsetX), 16),
                        centerChunkX
                ),
                Math.subtractExact(
                        Math.floorDiv(Math.subtractExact(blockZ, offsetZ), 16),
                        centerChunkZ
                )
        );
    }

    /**
     * Derives gateway axes directly from the region's own gateway requirements,
     * each spanning a fixed spur inward from its gateway edge.
     */
    public static List<PineCapitalLayoutV4.GatewayAxis> townGatewayAxes(
            MandatoryCapitalRegionsV4.CapitalRegion region
    ) {
        // Unlike gatewayAxes, this centres each axis on the middle of the gateway bounds rather
        // than on the region centre, checks nothing against a city or terrain plan, and maps
        // blocks to chunks relative to the region's centre chunk without the layout offset.
        // Gateways are processed in Direction enum order.
        Objects.requireNonNull(region, "V6 capital region");
        List<PineCapitalLayoutV4.GatewayAxis> axes = new ArrayList<>(4);
        for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : region.gateways().stream()
                .sorted(Comparator.comparing(MandatoryCapitalRegionsV4.GatewayRequirement::direction))
                .toList()) {
            MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
            // The edge is a one-block line on the inner side of the bounds (minX for EAST, maxX
            // for WEST, maxZ for NORTH, minZ for SOUTH), 2 * half + 1 blocks long; a usable width
            // of 13 gives half 6 and a 13-block line.
            int half = Math.floorDiv(gateway.usableWidthBlocks(), 2);
            int centerX = Math.floorDiv(bounds.minX() + bounds.maxX(), 2);
            int centerZ = Math.floorDiv(bounds.minZ() + bounds.maxZ(), 2);
            MandatoryCapitalRegionsV4.Bounds edge = switch (gateway.direction()) {
                case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                        bounds.minX(), centerZ - half, bounds.minX(), centerZ + half);
                case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                        bounds.maxX(), centerZ - half, bounds.maxX(), centerZ + half);
                case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                        centerX - half, bounds.maxZ(), centerX + half, bounds.maxZ());
                case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                        centerX - half, bounds.minZ(), centerX + half, bounds.minZ());
            };

            final int spurLengthBlocks = 15; // Spur length in blocks inward from the gateway edge.
            // Each spur reaches 15 blocks from the edge away from the gateway, so with both ends
            // inclusive it covers 16 blocks. Example: an EAST edge at x = 40 gives an axis from x
            // = 25 to 40.
            MandatoryCapitalRegionsV4.Bounds axis = switch (gateway.direction()) {
                case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                        edge.minX() - spurLengthBlocks, edge.minZ(), edge.minX(), edge.maxZ());
                case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                        edge.minX(), edge.minZ(), edge.minX() + spurLengthBlocks, edge.maxZ());
                case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                        edge.minX(), edge.minZ(), edge.maxX(), edge.minZ() + spurLengthBlocks);
                case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                        edge.minX(), edge.minZ() - spurLengthBlocks, edge.maxX(), edge.minZ());
            };
            List<CityChunk> streetChunks = new ArrayList<>();
            int regionChunkX = Math.floorDiv(region.centerX(), 16);
            int regionChunkZ = Math.floorDiv(region.centerZ(), 16);
            boolean towardPositive = gateway.direction() == MandatoryCapitalRegionsV4.Direction.EAST
                    || gateway.direction() == MandatoryCapitalRegionsV4.Direction.SOUTH;
            // Samples the spur centre line from its inner end to the gateway edge: EAST and SOUTH
            // count up from the axis minimum, while WEST and NORTH count down from the minimum
            // plus 15. Sixteen consecutive blocks cross at most two chunks, so the list holds one
            // or two chunks and ends with the one at the edge; x = 25 to 40 with region chunk 0
            // gives chunks 1 and 2.
            for (int step = 0; step <= spurLengthBlocks; step++) {
                int offset = towardPositive ? step : spurLengthBlocks - step;
                int sampleX = switch (gateway.direction()) {
                    case EAST, WEST -> axis.minX() + offset;
                    case NORTH, SOUTH -> centerX;
                };
                int sampleZ = switch (gateway.direction()) {
                    case EAST, WEST -> centerZ;
                    case NORTH, SOUTH -> axis.minZ() + offset;
                };
                CityChunk chunk = new CityChunk(
                        Math.floorDiv(sampleX, 16) - regionChunkX,
                        Math.floorDiv(sampleZ, 16) - regionChunkZ
                );
                // Only consecutive repeats are skipped; a straight walk never re-enters a chunk,
                // so the list has no duplicates.
                if (streetChunks.isEmpty() || !streetChunks.getLast().equals(chunk)) {
                    streetChunks.add(chunk);
                }
            }
            axes.add(new PineCapitalLayoutV4.GatewayAxis(
                    gateway.direction(), axis, edge, bounds, gateway.groundY(),
                    gateway.usableWidthBlocks(), streetChunks
            ));
        }
        return List.copyOf(axes);
    }

    /**
     * For V6 profiles the gateways come from CapitalTerrainGeometryV6, using the region centre and
     * ground height instead of region.gateways(); other profiles use the region's stored gateways.
     * Shape clipping and validation both call this, so they agree on which gateways exist.
     */
    public static List<MandatoryCapitalRegionsV4.GatewayRequirement> layoutGateways(
            CapitalTerrainProfileV4 terrainProfile,
            MandatoryCapitalRegionsV4.CapitalRegion region
    ) {
        return terrainProfile.isV6()
                ? CapitalTerrainGeometryV6.layoutGateways(
                        terrainProfile,
                        region.centerX(),
                        region.centerZ(),
                        region.groundY()
                )
                : region.gateways();
    }

    /**
     * Sorting by Direction order gives the axis list a stable order however the gateways were
     * listed.
     */
    private static List<PineCapitalLayoutV4.GatewayAxis> gatewayAxes(
            CapitalCity city,
            CapitalTerrainProfileV4 terrainProfile,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            CapitalTerrainPlanV4 terrainPlan,
            int offsetX,
            int offsetZ,
            DtcBiomeRole role
    ) {
        return layoutGateways(terrainProfile, region).stream()
                .sorted(Comparator.comparing(MandatoryCapitalRegionsV4.GatewayRequirement::direction))
                .map(gateway -> gatewayAxis(city, region, terrainPlan, gateway, offsetX, offsetZ, role))
                .toList();
    }

    /**
     * Builds one validated axis. The centre line must run through street chunks, every block of
     * the band must fall inside a street chunk, and every band column must be on the plane at the
     * region's ground height. The axis keeps the chunk list from the centre-line walk.
     */
    private static PineCapitalLayoutV4.GatewayAxis gatewayAxis(
            CapitalCity city,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            CapitalTerrainPlanV4 terrainPlan,
            MandatoryCapitalRegionsV4.GatewayRequirement gateway,
            int offsetX,
            int offsetZ,
            DtcBiomeRole role
    ) {
        MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
        MandatoryCapitalRegionsV4.Bounds innerEdge = innerEdge(region, gateway);
        MandatoryCapitalRegionsV4.Bounds axisBounds = axisBounds(region, gateway, innerEdge);
        List<CityChunk> streets = centerlineStreetChunks(
                city, region, gateway.direction(), innerEdge, offsetX, offsetZ, role);
        requireFullAxisBand(city, axisBounds, gateway.direction(), offsetX, offsetZ, role);
        requireAxisTerrain(axisBounds, region.groundY(), terrainPlan, gateway.direction(), role);
        return new PineCapitalLayoutV4.GatewayAxis(
                gateway.direction(),
                axisBounds,
                innerEdge,
                bounds,
                gateway.groundY(),
                gateway.usableWidthBlocks(),
                streets
        );
    }

    /**
     * A one-block line on the inner side of the gateway bounds, centred on the region centre
     * rather than on the gateway. Example: EAST bounds starting at x = 140, region centre z = 50
     * and usable width 13 give x = 140 with z from 44 to 56.
     */
    private static MandatoryCapitalRegionsV4.Bounds innerEdge(
            MandatoryCapitalRegionsV4.CapitalRegion region,
            MandatoryCapitalRegionsV4.GatewayRequirement gateway
    ) {
        MandatoryCapitalRegionsV4.Bounds bounds = gateway.bounds();
        int half = Math.floorDiv(gateway.usableWidthBlocks(), 2);
        return switch (gateway.direction()) {
            case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                    bounds.minX(), region.centerZ() - half, bounds.minX(), region.centerZ() + half);
            case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                    bounds.maxX(), region.centerZ() - half, bounds.maxX(), region.centerZ() + half);
            case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                    region.centerX() - half, bounds.maxZ(), region.centerX() + half, bounds.maxZ());
            case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                    region.centerX() - half, bounds.minZ(), region.centerX() + half, bounds.minZ());
        };
    }

    /**
     * Inclusive rectangle from the region centre out to the inner edge, 2 * half + 1 blocks wide.
     * Example: centre (100, 50) with the EAST edge above gives x from 100 to 140 and z from 44 to
     * 56.
     */
    private static MandatoryCapitalRegionsV4.Bounds axisBounds(
            MandatoryCapitalRegionsV4.CapitalRegion region,
            MandatoryCapitalRegionsV4.GatewayRequirement gateway,
            MandatoryCapitalRegionsV4.Bounds innerEdge
    ) {
        int half = Math.floorDiv(gateway.usableWidthBlocks(), 2);
        return switch (gateway.direction()) {
            case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                    region.centerX(), region.centerZ() - half, innerEdge.minX(), region.centerZ() + half);
            case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                    innerEdge.minX(), region.centerZ() - half, region.centerX(), region.centerZ() + half);
            case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                    region.centerX() - half, innerEdge.minZ(), region.centerX() + half, region.centerZ());
            case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                    region.centerX() - half, region.centerZ(), region.centerX() + half, innerEdge.minZ());
        };
    }

    /**
     * Throws at the first column in the inclusive bounds that is not reserved city surface, has no
     * terrain sample or targets a height other than groundY, and reports that column's
     * coordinates.
     */
    private static void requireAxisTerrain(
            MandatoryCapitalRegionsV4.Bounds bounds,
            int groundY,
            CapitalTerrainPlanV4 terrainPlan,
            MandatoryCapitalRegionsV4.Direction direction,
            DtcBiomeRole role
    ) {
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                var column = terrainPlan.columnAt(x, z);
                if (column.isEmpty()
                        || !column.orElseThrow().isReserved(CapitalTerrainPlanV4.Reservation.CITY_SURFACE)
                        || !terrainPlan.hasTerrainSampleAt(x, z)
                        || terrainPlan.targetGroundYAt(x, z) != groundY) {
                    throw new IllegalArgumentException(
                            role + " " + direction + " gateway axis leaves its final V4 city plane at "
                                    + x + "," + z);
                }
            }
        }
    }

    /**
     * Walks the same centre line as the shape clipping, from the region centre to the inner-edge
     * midpoint one block at a time, and requires each newly entered chunk to be a street. The list
     * runs from the centre outward and always holds at least the centre chunk.
     */
    private static List<CityChunk> centerlineStreetChunks(
            CapitalCity city,
            MandatoryCapitalRegionsV4.CapitalRegion region,
            MandatoryCapitalRegionsV4.Direction direction,
            MandatoryCapitalRegionsV4.Bounds innerEdge,
            int offsetX,
            int offsetZ,
            DtcBiomeRole role
    ) {
        int targetX = switch (direction) {
            case EAST, WEST -> innerEdge.minX();
            case NORTH, SOUTH -> region.centerX();
        };
        int targetZ = switch (direction) {
            case EAST, WEST -> region.centerZ();
            case NORTH, SOUTH -> innerEdge.minZ();
        };
        int stepX = Integer.compare(targetX, region.centerX());
        int stepZ = Integer.compare(targetZ, region.centerZ());
        List<CityChunk> chunks = new ArrayList<>();
        int blockX = region.centerX();
        int blockZ = region.centerZ();
        while (true) {
            CityChunk chunk = new CityChunk(
                    Math.subtractExact(
                            Math.floorDiv(Math.subtractExact(blockX, offsetX), 16),
                            city.centerChunkX()
                    ),
                    Math.subtractExact(
                            Math.floorDiv(Math.subtractExact(blockZ, offsetZ), 16),
                            city.centerChunkZ()
                    )
            );
            // Membership is tested only when the walk enters a new chunk, so each chunk is checked
            // once.
            if (chunks.isEmpty() || !chunks.getLast().equals(chunk)) {
                if (!city.streets().contains(chunk)) {
                    throw new IllegalArgumentException(
                            role + " street axis does not reach the " + direction
                                    + " gateway inner edge at local chunk " + chunk);
                }
                chunks.add(chunk);
            }
            if (blockX == targetX && blockZ == targetZ) break;
            blockX = Math.addExact(blockX, stepX);
            blockZ = Math.addExact(blockZ, stepZ);
        }
        return List.copyOf(chunks);
    }

    /**
     * Maps every block of the inclusive axis rectangle to its local chunk, so a 41 by 13 band
     * costs 533 lookups; any block inside a non-street chunk throws.
     */
    private static void requireFullAxisBand(
            CapitalCity city,
            MandatoryCapitalRegionsV4.Bounds axisBounds,
            MandatoryCapitalRegionsV4.Direction direction,
            int offsetX,
            int offsetZ,
            DtcBiomeRole role
    ) {
        for (int z = axisBounds.minZ(); z <= axisBounds.maxZ(); z++) {
            for (int x = axisBounds.minX(); x <= axisBounds.maxX(); x++) {
                CityChunk chunk = new CityChunk(
                        Math.subtractExact(
                                Math.floorDiv(Math.subtractExact(x, offsetX), 16),
                                city.centerChunkX()
                        ),
                        Math.subtractExact(
                                Math.floorDiv(Math.subtractExact(z, offsetZ), 16),
                                city.centerChunkZ()
                        )
                );
                if (!city.streets().contains(chunk)) {
                    throw new IllegalArgumentException(
                            role + " full 13-block " + direction
                                    + " axis crosses a non-street layout tile " + chunk);
                }
            }
        }
    }

    /**
     * Offset that puts block 7 of the city's centre chunk on the region centre; a centre x = 100
     * in chunk 6 gives 100 - 103 = -3.
     */
    private static int layoutOffsetX(
            CapitalCity city,
            MandatoryCapitalRegionsV4.CapitalRegion region
    ) {
        int originBlockX = Math.addExact(Math.multiplyExact(city.centerChunkX(), 16), 7);
        return Math.subtractExact(region.centerX(), originBlockX);
    }

    /**
     * Z counterpart of layoutOffsetX under the same rule; a centre z of -20 in chunk -2 gives -20
     * - (-32 + 7) = 5.
     */
    private static int layoutOffsetZ(
            CapitalCity city,
            MandatoryCapitalRegionsV4.CapitalRegion region
    ) {
        int originBlockZ = Math.addExact(Math.multiplyExact(city.centerChunkZ(), 16), 7);
        return Math.subtractExact(region.centerZ(), originBlockZ);
    }
}
