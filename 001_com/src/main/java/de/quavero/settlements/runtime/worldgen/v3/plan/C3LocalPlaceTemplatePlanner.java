/*
 * Turns a world seed, macro zone, ordinal and location role into deterministic local settlement
 * templates laid out around a local origin, and projects sealed templates into world-space city
 * specs. Planning derives an identity seed and a settlement seed, then searches planner layouts
 * over district ranges and rotated plot counts. It centers the chosen footprint, shifts it so the
 * road entrance sits on a 16-block grid, and builds a row-span envelope of built, dry, reservation
 * and transition cells. Hashes of the assets, plan, road graph, envelope and whole template go
 * into layout evidence, and both records recompute every derived value on construction so any
 * mismatch is rejected. The primary-trader outpost has its own planning and projection path, and
 * the ordinary paths refuse its identity.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingSelector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Produces deterministic abstract local places from settlement planner
 * results without constructing Minecraft levels.
 */
public final class C3LocalPlaceTemplatePlanner {
    public static final int CURRENT_EVIDENCE_SCHEMA_VERSION = 1;
    /**
     * Grid pitch for gateway points: aligned() rounds to the nearest multiple of it, and plan()
     * rejects any entrance whose x or z is not divisible by it.
     */
    public static final int GATEWAY_ALIGNMENT_BLOCKS = 16;
    /**
     * Width of the TRANSITION band grown around the core envelope. It is also written into the
     * template hash, so changing it changes every template hash.
     */
    public static final int LOCAL_TRANSITION_BLOCKS = 48;
    /**
     * Failure message thrown by futureReservation when a capital does not have exactly one
     * large-external-structure socket, or when a socket's geometry does not check out.
     */
    public static final String C3_FUTURE_RESERVATION_GEOMETRY_MISSING =
            "C3_FUTURE_RESERVATION_GEOMETRY_MISSING";

    /**
     * Domain salts XORed into seeds, so that the ordinary identity seed, the outpost identity
     * seed, the settlement seed and the plot-count start are each derived separately.
     */
    private static final long IDENTITY_SALT = 4842318805705378116L;
    private static final long PRIMARY_OUTPOST_IDENTITY_SALT = 4842318822935973196L;
    private static final long SETTLEMENT_SALT = 4842318835603493964L;
    private static final long PLOT_COUNT_SALT = 4842318822835704915L;
    /**
     * Multipliers for the zone progression index, ordinal and role ordinal in identitySeed; the
     * products are XORed together before mixing.
     */
    private static final long ZONE_GAMMA = -7046029254386353131L;
    private static final long ORDINAL_GAMMA = -3335678366873096957L;
    private static final long ROLE_GAMMA = -7723592293110705685L;
    /**
     * Fixed first-air Y used when building template roads and district geometry; projection later
     * replaces district Y with the location's surface Y.
     */
    private static final int TEMPLATE_FIRST_AIR_Y = 64;

    private C3LocalPlaceTemplatePlanner() {
    }

    /**
     * Derives the trader role from the location role (capital primary, trader town regional, all
     * others none) and plans the single default layout.
     */
    public static C3LocalPlaceTemplate plan(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        return plan(worldSeed, zone, ordinal, role, traderRole(role), assets);
    }

    /**
     * Plans the first fitting layout for an ordinary identity. The ordinary check rejects a hamlet
     * with the primary trader, which only planPrimaryTraderOutpostVariants may produce. Passing a
     * null preselection makes the private plan run its own single-choice search.
     */
    public static C3LocalPlaceTemplate plan(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        requireOrdinaryTraderRoleCombination(role, traderRole);
        return plan(worldSeed, zone, ordinal, role, traderRole, assets, null, false);
    }

    /**
     * Plans every exact-layout alternative in selection order. The first
     * entry is the normal single-placement choice.
     */
    public static List<C3LocalPlaceTemplate> planVariants(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        return planVariants(worldSeed, zone, ordinal, role, traderRole(role), assets);
    }

    /**
     * Runs the full variant search once and plans a template for each selection. Each selection's
     * variantOrdinal equals its index, so the location id of entry N ends with _vN for every N
     * above zero.
     */
    public static List<C3LocalPlaceTemplate> planVariants(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        Objects.requireNonNull(zone, "C3 template macro zone");
        Objects.requireNonNull(role, "C3 template location role");
        requireOrdinaryTraderRoleCombination(role, traderRole);
        Objects.requireNonNull(assets, "C3 template runtime assets");
        // Derived with the ordinary domain salt, which matches what the private plan recomputes
        // when primaryTraderOutpost is false.
        long identitySeed = identitySeed(worldSeed, zone, ordinal, role);
        long settlementSeed = CityWorldV3Math.mix64(identitySeed ^ SETTLEMENT_SALT);
        List<Selection> selections = selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal
        );
        // Each selection is planned in full. Stream.toList returns an unmodifiable list in search
        // order.
        return selections.stream()
                .map(selection -> plan(
                        worldSeed,
                        zone,
                        ordinal,
                        role,
                        traderRole,
                        assets,
                        selection,
                        false
                ))
                .toList();
    }

    /**
     * Plans the variants of the dedicated primary-trader outpost, a hamlet
     * with the primary trader that must occupy TOTAL index 1.
     */
    public static List<C3LocalPlaceTemplate> planPrimaryTraderOutpostVariants(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        Objects.requireNonNull(zone, "primary-trader outpost macro zone");
        Objects.requireNonNull(assets, "primary-trader outpost runtime assets");
        // The outpost identity is bound to ordinal 1. TemplateIdentity and
        // isPrimaryTraderOutpostIdentity apply the same test, so an outpost at any other ordinal
        // could not be represented.
        if (ordinal != 1) {
            throw new IllegalArgumentException("the Plan-5 primary-trader outpost must occupy TOTAL1");
        }
        RegionalSettlementPlan.LocationRole role = RegionalSettlementPlan.LocationRole.HAMLET;
        RegionalSettlementPlan.TraderRole traderRole = RegionalSettlementPlan.TraderRole.PRIMARY;
        // The outpost identity seed uses its own salt, so a primary outpost and an ordinary hamlet
        // at the same zone and ordinal get different seeds and different location ids.
        long identitySeed = identitySeed(worldSeed, zone, ordinal, role, true);
        long settlementSeed = CityWorldV3Math.mix64(identitySeed ^ SETTLEMENT_SALT);
        // stopAfterFirst is false, so every district range is tried. primaryTraderOutpost set to
        // true routes each attempt to the outpost planner.
        List<Selection> selections = selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                false,
                true
        );
        return selections.stream()
                .map(selection -> plan(
                        worldSeed,
                        zone,
                        ordinal,
                        role,
                        traderRole,
                        assets,
                        selection,
                        true
                ))
                .toList();
    }

    /**
     * Shared planning core. It validates the identity, selects a layout unless one is preselected,
     * and computes centered and then gateway-aligned geometry. It then builds the envelope, hashes
     * every input and returns a template whose own constructor recomputes and rechecks those
     * hashes.
     */
    private static C3LocalPlaceTemplate plan(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets,
            Selection preselected,
            boolean primaryTraderOutpost
    ) {
        Objects.requireNonNull(zone, "C3 template macro zone");
        Objects.requireNonNull(role, "C3 template location role");
        requireTraderRoleCombination(role, traderRole);
        // Both ordinary and outpost callers reach this method. The flag must agree with the
        // identity test, so an outpost identity cannot be planned through the ordinary path, and
        // an ordinary identity cannot be planned through the outpost path.
        if (primaryTraderOutpost != isPrimaryTraderOutpostIdentity(ordinal, role, traderRole)) {
            throw new IllegalArgumentException("C3 primary-trader outpost identity escaped its dedicated path");
        }
        Objects.requireNonNull(assets, "C3 template runtime assets");
        // TemplateIdentity would also reject a negative ordinal, but this check fails before any
        // layout search runs.
        if (ordinal < 0) {
            throw new IllegalArgumentException("C3 template ordinal is negative");
        }
        // The layout search needs planner buildings and roads, so an unready catalog or empty
        // lists fail early with IllegalStateException.
        if (!assets.materializationReady()
                || assets.plannerBuildings().isEmpty()
                || assets.plannerRoads().isEmpty()) {
            throw new IllegalStateException("C3 template assets are not materialization-ready");
        }
        // Recomputed here even when the caller already derived it, so a preselected Selection is
        // always paired with the seeds of the identity given to this call.
        long identitySeed = identitySeed(worldSeed, zone, ordinal, role, primaryTraderOutpost);
        long settlementSeed = CityWorldV3Math.mix64(identitySeed ^ SETTLEMENT_SALT);
        // With no preselection, selectSettlement tries only the first district range and stops at
        // the first fitting plot count, which is the same entry planVariants lists first.
        Selection selection = preselected == null
                ? selectSettlement(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                primaryTraderOutpost
        ) : preselected;
        // The location id embeds the variant ordinal and is passed into road geometry, so it must
        // be known before any geometry is built.
        String locationId = locationId(
                zone,
                ordinal,
                role,
                identitySeed,
                selection.variantOrdinal(),
                primaryTraderOutpost
        );
        TemplateIdentity identity = new TemplateIdentity(
                worldSeed,
                zone,
                ordinal,
                role,
                traderRole,
                locationId,
                settlementSeed,
                selection.plotCount(),
                selection.variantOrdinal()
        );
        SettlementPlan plan = selection.plan().plan();

        // Center the footprint on the origin, then shift it so its road
        // entrance lands on the 16-block gateway grid.
        CityFootprint unaligned = CityFootprint.build(plan, assets, assets.worldgenConfiguration()
                .terrainRules().lotSizeBlocks());
        // Maps the planner's entrance direction onto the blueprint enum; the switch covers all
        // four values and rejects null.
        WorldBlueprintV3.Direction direction = direction(plan.roadNetwork().entranceOutward());
        // The negated bounds center is the translation that moves the footprint's center to local
        // (0,0).
        int centeredX = -unaligned.bounds().centerX();
        int centeredZ = -unaligned.bounds().centerZ();
        LocalGeometry centeredGeometry = localGeometry(
                worldSeed,
                locationId,
                zone,
                direction,
                plan,
                unaligned,
                centeredX,
                centeredZ
        );
        // The origin shifts by the distance from the entrance to its nearest 16-block grid point.
        // For example, centeredX -40 with entrance x 23 gives aligned 16, a shift of -7, and an
        // alignedOriginX of -47. addExact and subtractExact throw on int overflow instead of
        // wrapping.
        int alignedOriginX = Math.addExact(centeredX, Math.subtractExact(
                aligned(centeredGeometry.roads().entrance().point().x()),
                centeredGeometry.roads().entrance().point().x()
        ));
        int alignedOriginZ = Math.addExact(centeredZ, Math.subtractExact(
                aligned(centeredGeometry.roads().entrance().point().z()),
                centeredGeometry.roads().entrance().point().z()
        ));
        // Capitals are checked against their authority square after alignment, because the
        // alignment shift can move the footprint up to 8 blocks along each axis.
        requireWithinRoleAuthority(role, unaligned.bounds().moved(alignedOriginX, alignedOriginZ));

        // Geometry is rebuilt at the aligned origin unless the shift is zero on both axes, in
        // which case the centered build is reused.
        LocalGeometry geometry = alignedOriginX == centeredX && alignedOriginZ == centeredZ
                ? centeredGeometry : localGeometry(
                worldSeed,
                locationId,
                zone,
                direction,
                plan,
                unaligned,
                alignedOriginX,
                alignedOriginZ
        );
        // Rebuilding at the shifted origin must move the entrance by exactly the shift. If road
        // geometry places the entrance anywhere else after translation, this check throws rather
        // than producing an off-grid gateway.
        WorldBlueprintV3.Point gatewayPoint = geometry.roads().entrance().point();
        if (Math.floorMod(gatewayPoint.x(), GATEWAY_ALIGNMENT_BLOCKS) != 0
                || Math.floorMod(gatewayPoint.z(), GATEWAY_ALIGNMENT_BLOCKS) != 0) {
            throw new IllegalStateException("C3 gateway offset is not 16-block aligned");
        }

        // These row spans form the independent envelope. Non-road footprint regions and the
        // road-graph footprint go in first as built and dry core, followed by the optional outpost
        // bounds, the gateway cell, the start corridor and the reservation.
        ArrayList<LocalPlaceEnvelope.RowSpan> regions = new ArrayList<>();
        addBuiltRegions(regions, unaligned, alignedOriginX, alignedOriginZ);
        addLocalRoads(regions, geometry.roads().graph());
        if (primaryTraderOutpost) {
            // The outpost claims its complete built bounds as built core.
            WorldBlueprintV3.Bounds frontier = geometry.roads().builtBounds();
            addRectangle(
                    regions,
                    new TerrainRegion.Rect(
                            frontier.minX(),
                            frontier.minZ(),
                            frontier.maxX(),
                            frontier.maxZ()
                    ),
                    LocalPlaceEnvelope.Category.BUILT_CORE,
                    LocalPlaceEnvelope.Category.DRY_CORE
            );
        }
        // A one-cell rectangle at the gateway marks it as built and dry core. The template
        // constructor requires this even when no footprint region or road segment covers that
        // cell.
        addRectangle(
                regions,
                new TerrainRegion.Rect(
                        gatewayPoint.x(),
                        gatewayPoint.z(),
                        gatewayPoint.x(),
                        gatewayPoint.z()
                ),
                LocalPlaceEnvelope.Category.BUILT_CORE,
                LocalPlaceEnvelope.Category.DRY_CORE
        );
        // Only the start-forest capital gets the corridor, and the template constructor requires
        // startCorridorIncluded to equal exactly this condition.
        boolean startCorridor = zone == MacroZone.START_FOREST
                && role == RegionalSettlementPlan.LocationRole.CAPITAL;
        if (startCorridor) {
            addStartCorridor(regions, geometry.roads().entrance());
        }
        // For a capital this throws unless the plan has exactly one valid reservation socket. For
        // other roles with no sockets it returns a null envelope and false.
        FutureReservation reserved = futureReservation(
                role,
                plan,
                alignedOriginX,
                alignedOriginZ
        );
        // Reservation spans join the independent envelope before dilation, so the transition band
        // is grown from them as well.
        if (reserved.envelope() != null) {
            regions.addAll(reserved.envelope().rowSpans());
        }
        LocalPlaceEnvelope independent = new LocalPlaceEnvelope(regions);
        // The final envelope is the independent one unioned with its own dilation of
        // LOCAL_TRANSITION_BLOCKS. The dilation is given TRANSITION plus the built-core, dry-core
        // and future-reservation categories.
        LocalPlaceEnvelope envelope = independent.union(independent.dilated(
                LOCAL_TRANSITION_BLOCKS,
                LocalPlaceEnvelope.Category.TRANSITION,
                LocalPlaceEnvelope.Category.BUILT_CORE,
                LocalPlaceEnvelope.Category.DRY_CORE,
                LocalPlaceEnvelope.Category.FUTURE_RESERVATION
        ));
        boolean futureReservationIncluded = reserved.included();

        // The template constructor recomputes the plan, road and envelope hashes from the same
        // inputs. If any of them is computed differently here than there, construction fails with
        // evidence drifted.
        String assetHash = WorldBlueprintV3CityMaterializer.assetCatalogHash(assets);
        String planHash = WorldBlueprintV3CityMaterializer.settlementPlanHash(plan);
        String roadHash = CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
                WorldBlueprintV3.RoadGraphSpec.CODEC,
                geometry.roads().graph()
        ));
        // The gateway stores the aligned entrance point, relative to the local origin, together
        // with its outward direction in the network enum.
        LocalPlaceGateway gateway = new LocalPlaceGateway(
                new RegionalSettlementPlan.Point(gatewayPoint.x(), gatewayPoint.z()),
                outward(geometry.roads().entrance().outward())
        );
        String envelopeHash = envelope.canonicalHash();
        String layoutVariant = layoutVariant(identity, selection.plan().districtCount());
        // Covers every identity field, the district count, layout version, all four sub-hashes,
        // the origin, gateway, transition width and both flags; templateHash fixes the field
        // order.
        String templateHash = templateHash(
                identity,
                selection.plan().districtCount(),
                selection.plan().materializedLayoutVersion(),
                assetHash,
                planHash,
                roadHash,
                envelopeHash,
                alignedOriginX,
                alignedOriginZ,
                gateway,
                startCorridor,
                futureReservationIncluded
        );
        // The template constructor checks each evidence field against a recomputed value,
        // including a layout version that must equal the 8 passed to the planner calls.
        LocalLayoutEvidence evidence = new LocalLayoutEvidence(
                selection.plan().materializedLayoutVersion(),
                settlementSeed,
                layoutVariant,
                selection.plan().districtCount(),
                new RegionalSettlementPlan.Point(alignedOriginX, alignedOriginZ),
                planHash,
                assetHash,
                templateHash,
                roadHash,
                envelopeHash
        );
        // District specs are produced at the aligned origin and the template Y;
        // abstractCityProjection later shifts them into world space and swaps in the location's
        // surface Y.
        List<WorldBlueprintV3.DistrictSpec> districts = WorldBlueprintV3CityMaterializer.c3DistrictGeometry(
                plan,
                alignedOriginX,
                alignedOriginZ,
                geometry.lots(),
                geometry.roads().plotEntrances(),
                TEMPLATE_FIRST_AIR_Y
        );
        // Constructing the record reruns every consistency check, so any mismatch between the
        // values assembled above surfaces here as IllegalArgumentException.
        return new C3LocalPlaceTemplate(
                identity,
                evidence,
                gateway,
                assetHash,
                plan,
                unaligned,
                alignedOriginX,
                alignedOriginZ,
                districts,
                geometry.roads().graph(),
                geometry.roads().entrance(),
                geometry.roads().builtBounds(),
                geometry.roads().plotEntrances(),
                envelope,
                startCorridor,
                futureReservationIncluded
        );
    }

    /**
     * Rejects a translated footprint that leaves the role's authority
     * radius around the origin. Only capitals are bounded.
     */
    static void requireWithinRoleAuthority(RegionalSettlementPlan.LocationRole role,
                                           TerrainRegion.Rect bounds) {
        Objects.requireNonNull(role, "C3 template location role");
        Objects.requireNonNull(bounds, "translated C3 footprint");
        if (withinRoleAuthority(role, bounds)) {
            return;
        }
        // The radius is read here only for the message; the bounds test itself is done in
        // withinRoleAuthority.
        int radius = role.envelopeRadiusBlocks();
        throw new IllegalStateException("C3_ROLE_FOOTPRINT_OUTSIDE_AUTHORITY: role="
                + role.serializedName() + "; bounds=" + bounds.minX() + ","
                + bounds.minZ() + ".." + bounds.maxX() + "," + bounds.maxZ()
                + "; radius=" + radius);
    }

    /**
     * Capitals must lie inside a half-open square: the minimum corners may equal -radius, but the
     * maximum corners must stay below radius. With a radius of 100, x from -100 to 99 passes and a
     * maxX of 100 fails. Every other role passes unconditionally.
     */
    private static boolean withinRoleAuthority(RegionalSettlementPlan.LocationRole role,
                                               TerrainRegion.Rect bounds) {
        if (role != RegionalSettlementPlan.LocationRole.CAPITAL) {
            return true;
        }
        int radius = role.envelopeRadiusBlocks();
        return bounds.minX() >= -radius
                && bounds.minZ() >= -radius
                && bounds.maxX() < radius
                && bounds.maxZ() < radius;
    }

    /**
     * Projects a non-outpost template into a world city. The compatibility trader authority is 1
     * only for a regional trader, so a primary-trader capital projects with 0 on this path.
     */
    public static WorldBlueprintV3.CitySpec abstractCity(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
        Objects.requireNonNull(template, "C3 abstract-city template");
        Objects.requireNonNull(location, "sealed C3 regional location");
        if (isPrimaryTraderOutpost(template)) {
            throw new IllegalArgumentException(
                    "the primary-trader outpost requires its dedicated projection"
            );
        }
        return abstractCityProjection(
                template,
                location,
                template.identity().traderRole() == RegionalSettlementPlan.TraderRole.REGIONAL ? 1 : 0
        );
    }

    /**
     * The legacy projection counts any trader, regional or primary, as authority 1, and it refuses
     * outpost templates.
     */
    public static WorldBlueprintV3.CitySpec abstractLegacyCity(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
        Objects.requireNonNull(template, "legacy C3 abstract-city template");
        Objects.requireNonNull(location, "sealed legacy C3 regional location");
        if (isPrimaryTraderOutpost(template)) {
            throw new IllegalArgumentException(
                    "the Plan-5 primary-trader outpost is not a legacy city template"
            );
        }
        return abstractCityProjection(
                template,
                location,
                template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE ? 1 : 0
        );
    }

    /**
     * Accepts only the TOTAL1 outpost template, which always projects with trader authority 1.
     */
    public static WorldBlueprintV3.CitySpec abstractPrimaryTraderOutpostCity(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
        Objects.requireNonNull(template, "C3 primary-trader outpost template");
        Objects.requireNonNull(location, "sealed primary-trader outpost location");
        if (!isPrimaryTraderOutpost(template)) {
            throw new IllegalArgumentException(
                    "dedicated primary-trader projection requires the TOTAL1 template"
            );
        }
        return abstractCityProjection(template, location, 1);
    }

    /**
     * Checks that the sealed location matches the template field by field, then translates all
     * local geometry by the location center. Road ids, widths, profiles and flags are copied
     * unchanged; only x and z coordinates move.
     */
    private static WorldBlueprintV3.CitySpec abstractCityProjection(
            C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location,
            int compatibilityTraderAuthority
    ) {
        TemplateIdentity identity = template.identity();
        // If the location is sealed but lacks evidence, a gateway or an envelope, orElseThrow
        // throws NoSuchElementException rather than IllegalArgumentException. The sealed test runs
        // first, so an unsealed location never reaches those calls.
        if (!location.sealed()
                || !location.id().equals(identity.locationId())
                || location.role() != identity.role()
                || location.traderRole() != identity.traderRole()
                || location.plotCount() != identity.plotCount()
                || !location.localLayoutEvidence().orElseThrow().equals(template.evidence())
                || !location.gateway().orElseThrow().equals(template.gateway())
                || !location.localPlaceEnvelope().orElseThrow().equals(template.envelope())) {
            throw new IllegalArgumentException(
                    "sealed C3 location differs from its abstract-city template"
            );
        }
        // The location center is the world position of local (0,0), so adding it to every local
        // point maps the template into the world. For a center of (1000,-200), a local plot
        // entrance at (-16,32) becomes (984,-168).
        int translateX = location.center().x();
        int translateZ = location.center().z();
        // Districts keep their ids but take the location's surface Y in place of
        // TEMPLATE_FIRST_AIR_Y.
        List<WorldBlueprintV3.DistrictSpec> districts = template.districts().stream()
                .map(district -> new WorldBlueprintV3.DistrictSpec(
                        district.id(),
                        location.surfaceY(),
                        translated(district.bounds(), translateX, translateZ),
                        district.plots().stream()
                                .map(plot -> new WorldBlueprintV3.PlotSpec(
                                        plot.id(),
                                        translated(plot.bounds(), translateX, translateZ),
                                        translated(plot.entrance(), translateX, translateZ)
                                ))
                                .toList()
                ))
                .toList();
        // The road graph is rebuilt with the same node ids. Its first-air and surface Y profiles
        // and its flat ranges are copied as they are, without adjustment.
        WorldBlueprintV3.RoadGraphSpec roads = new WorldBlueprintV3.RoadGraphSpec(
                template.localRoadGraph().planVersion(),
                template.localRoadGraph().districtNodeIds(),
                template.localRoadGraph().plotNodeIds(),
                template.localRoadGraph().paths().stream()
                        .map(path -> new WorldBlueprintV3.RoadPath(
                                path.id(),
                                path.fromNodeId(),
                                path.toNodeId(),
                                path.roadClass(),
                                path.widthBlocks(),
                                path.materialProfile(),
                                path.centerLine().stream()
                                        .map(point -> translated(point, translateX, translateZ))
                                        .toList(),
                                path.technicalStraight(),
                                path.plannedStraight(),
                                path.firstAirYProfile(),
                                path.surfaceHalfYProfile(),
                                path.flatRanges()
                        ))
                        .toList()
        );
        WorldBlueprintV3.EntranceSpec gateway = new WorldBlueprintV3.EntranceSpec(
                translated(template.materializerGateway().point(), translateX, translateZ),
                template.materializerGateway().outward(),
                template.materializerGateway().axis()
        );
        WorldBlueprintV3.Bounds builtBounds = translated(
                template.builtBounds(),
                translateX,
                translateZ
        );
        // The outer bounds are the built bounds expanded by 384 blocks through expand, and
        // earthwork uses the planning spec.
        return new WorldBlueprintV3.CitySpec(
                identity.locationId(),
                identity.zone(),
                new WorldBlueprintV3.Point(translateX, translateZ),
                location.surfaceY(),
                districts,
                roads,
                gateway,
                builtBounds,
                builtBounds.expand(384),
                WorldBlueprintV3.EarthworkSpec.planning(),
                compatibilityTraderAuthority,
                template.futureReservationIncluded()
        );
    }

    /**
     * addExact throws ArithmeticException if a translated coordinate leaves the int range, instead
     * of wrapping.
     */
    private static WorldBlueprintV3.Point translated(
            WorldBlueprintV3.Point point,
            int translateX,
            int translateZ
    ) {
        return new WorldBlueprintV3.Point(
                Math.addExact(point.x(), translateX),
                Math.addExact(point.z(), translateZ)
        );
    }

    /**
     * Every corner moves by the same offset, so the width and depth of the bounds stay the same.
     */
    private static WorldBlueprintV3.Bounds translated(
            WorldBlueprintV3.Bounds bounds,
            int translateX,
            int translateZ
    ) {
        return new WorldBlueprintV3.Bounds(
                Math.addExact(bounds.minX(), translateX),
                Math.addExact(bounds.minZ(), translateZ),
                Math.addExact(bounds.maxX(), translateX),
                Math.addExact(bounds.maxZ(), translateZ)
        );
    }

    /**
     * Single-choice search: stopAfterFirst limits it to the first district range and the first
     * fitting plot count. getFirst cannot see an empty list, because the variant search throws
     * instead of returning one.
     */
    private static Selection selectSettlement(
            long settlementSeed,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal,
            boolean primaryTraderOutpost
    ) {
        return selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                true,
                primaryTraderOutpost
        ).getFirst();
    }

    /**
     * Ordinary variant search: all district ranges, no early stop, and no outpost planner.
     */
    private static List<Selection> selectSettlementVariants(
            long settlementSeed,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal
    ) {
        return selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                false,
                false
        );
    }

    /**
     * Overload with an explicit stopAfterFirst for non-outpost callers.
     */
    private static List<Selection> selectSettlementVariants(
            long settlementSeed,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal,
            boolean stopAfterFirst
    ) {
        return selectSettlementVariants(
                settlementSeed,
                role,
                traderRole,
                assets,
                identitySeed,
                worldSeed,
                zone,
                ordinal,
                stopAfterFirst,
                false
        );
    }

    /**
     * Searches planner layouts by district range, then by plot count in a seed-rotated order. Each
     * attempt yields a Selection, is rejected by the capital authority check, or fails. Failures
     * only record a message, so later attempts still run, while a memory blocker ends the search
     * at once. Accepted selections are returned in discovery order, each with a variantOrdinal
     * equal to its index.
     */
    private static List<Selection> selectSettlementVariants(
            long settlementSeed,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets,
            long identitySeed,
            long worldSeed,
            MacroZone zone,
            int ordinal,
            boolean stopAfterFirst,
            boolean primaryTraderOutpost
    ) {
        RuntimeWorldgenConfiguration configuration = assets.worldgenConfiguration();
        // The configured road profile must exist in the catalog; otherwise the search fails before
        // any layout attempt.
        RoadModels.RoadProfile profile = assets.roadProfile(configuration.roadProfile())
                .orElseThrow(() -> new IllegalStateException(
                        "missing C3 road profile " + configuration.roadProfile()
                ));
        // Plot counts are tried in a rotation that starts at a seed-derived offset. With
        // minimumPlots 3 and maximumPlots 6 the span is 4, and a start of 2 gives the order 5, 6,
        // 3, 4. floorMod keeps the start within 0 to span-1 even when the mixed int is negative.
        int plotSpan = role.maximumPlots() - role.minimumPlots() + 1;
        int start = Math.floorMod(
                (int) CityWorldV3Math.mix64(identitySeed ^ PLOT_COUNT_SALT),
                plotSpan
        );
        String lastFailure = "none";
        BuildingSelector.ExactSearchPerformanceBlocker pendingPerformanceFailure = null;
        ArrayList<Selection> selections = new ArrayList<>();
        // The district ranges for the role's maximum plot count drive the outer loop. A plot count
        // is tried under a range only when that count's own range list contains the range.
        List<WorldBlueprintV3CityMaterializer.DistrictRange> ranges = WorldBlueprintV3CityMaterializer.c3DistrictRanges(
                role,
                role.maximumPlots()
        );
        // When stopping after the first, only range 0 is tried. min guards against an empty range
        // list; in that case no attempt runs and the search throws below.
        int primaryRangeLimit = stopAfterFirst ? Math.min(1, ranges.size()) : ranges.size();
        // Villages keep every fitting plot count of a range as a variant;
        // other roles stop at the first fitting plot count per range.
        boolean collectEveryPlotCount = !stopAfterFirst && role == RegionalSettlementPlan.LocationRole.VILLAGE;
        for (int r = 0; r < primaryRangeLimit; r++) {
            WorldBlueprintV3CityMaterializer.DistrictRange primaryRange = ranges.get(r);
            for (int i = 0; i < plotSpan; i++) {
                int plotCount = role.minimumPlots() + Math.floorMod(start + i, plotSpan);
                List<WorldBlueprintV3CityMaterializer.DistrictRange> rolePlotRanges =
                        WorldBlueprintV3CityMaterializer.c3DistrictRanges(
                                role,
                                plotCount
                        );
                if (!rolePlotRanges.contains(primaryRange)) {
                    continue;
                }
                try {
                    SettlementPlanner planner = new SettlementPlanner();
                    // The outpost planner takes no role and no trader flag, while the ordinary
                    // planner receives the role and whether any trader is present. Both receive
                    // the current range bounds, true and 8.
                    SettlementPlanner.C3TimedPlan plan = primaryTraderOutpost
                            ? planner.planPrimaryTraderOutpostLayout(
                            settlementSeed,
                            profile,
                            assets.plannerRoads(),
                            assets.plannerBuildings(),
                            configuration::settlementRules,
                            plotCount,
                            primaryRange.minimum(),
                            primaryRange.maximum(),
                            true,
                            8
                    )
                            : planner.planC3LocalLayout(
                            settlementSeed,
                            profile,
                            assets.plannerRoads(),
                            assets.plannerBuildings(),
                            configuration::settlementRules,
                            role,
                            plotCount,
                            primaryRange.minimum(),
                            primaryRange.maximum(),
                            true,
                            traderRole != RegionalSettlementPlan.TraderRole.NONE,
                            8
                    );
                    // variantOrdinal is the list size at creation, so a rejected candidate uses no
                    // ordinal and accepted candidates are numbered 0, 1, 2 and so on.
                    // TemplateIdentity accepts ordinals from 0 to 31 only.
                    Selection selection = new Selection(
                            plotCount,
                            plan,
                            selections.size()
                    );
                    // The authority check needs the variantOrdinal because it feeds the location
                    // id, which road geometry takes as input.
                    if (!selectionFitsRoleAuthority(
                            worldSeed,
                            zone,
                            ordinal,
                            role,
                            traderRole,
                            assets,
                            identitySeed,
                            selection,
                            primaryTraderOutpost
                    )) {
                        lastFailure = "C3_ROLE_FOOTPRINT_OUTSIDE_AUTHORITY";
                        continue;
                    }
                    selections.add(selection);
                    // Non-village roles, and any single-choice search, keep only the first fitting
                    // plot count of each range.
                    if (!collectEveryPlotCount) {
                        break;
                    }
                } catch (BuildingSelector.ExactSearchPerformanceBlocker blocker) {
                    // Remember the over-budget search but keep trying; it is
                    // rethrown only when no layout fits at all.
                    pendingPerformanceFailure = blocker;
                    lastFailure = blocker.getMessage();
                } catch (BuildingSelector.ExactSearchMemoryBlocker blocker) {
                    throw blocker;
                } catch (IllegalArgumentException | IllegalStateException failure) {
                    lastFailure = Objects.requireNonNullElse(
                            failure.getMessage(),
                            failure.getClass().getSimpleName()
                    );
                }
            }
        }
        // When nothing was accepted, a remembered performance blocker is thrown in preference to
        // the generic exhaustion error. That error's message carries only the last failure seen.
        if (selections.isEmpty()) {
            if (pendingPerformanceFailure != null) {
                throw pendingPerformanceFailure;
            }
            throw new IllegalStateException(
                    "C3_ROLE_LAYOUT_EXHAUSTED: role=" + role.serializedName()
                            + "; last=" + lastFailure
            );
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(selections);
    }

    /**
     * Replays plan()'s centering and 16-block alignment for a candidate. Capitals whose aligned
     * footprint leaves the authority square, or whose reserved cell overlaps built core, are
     * skipped during the search instead of failing later in plan(). Non-capitals always fit.
     */
    private static boolean selectionFitsRoleAuthority(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            RuntimeAssetCatalog.Snapshot assets,
            long identitySeed,
            Selection selection,
            boolean primaryTraderOutpost
    ) {
        if (role != RegionalSettlementPlan.LocationRole.CAPITAL) {
            return true;
        }
        // The id must equal the one plan() will compute for this variant, because road geometry
        // takes it as input.
        String locationId = locationId(
                zone,
                ordinal,
                role,
                identitySeed,
                selection.variantOrdinal(),
                primaryTraderOutpost
        );
        SettlementPlan plan = selection.plan().plan();
        CityFootprint centered = CityFootprint.build(
                plan,
                assets,
                assets.worldgenConfiguration().terrainRules().lotSizeBlocks()
        );
        WorldBlueprintV3.Direction direction = direction(plan.roadNetwork().entranceOutward());
        int centeredX = -centered.bounds().centerX();
        int centeredZ = -centered.bounds().centerZ();
        LocalGeometry centeredGeometry = localGeometry(
                worldSeed,
                locationId,
                zone,
                direction,
                plan,
                centered,
                centeredX,
                centeredZ
        );
        // Same shift as in plan(): the entrance is moved to its nearest 16-block grid point on
        // each axis.
        int alignedX = Math.addExact(centeredX, Math.subtractExact(
                aligned(centeredGeometry.roads().entrance().point().x()),
                centeredGeometry.roads().entrance().point().x()
        ));
        int alignedZ = Math.addExact(centeredZ, Math.subtractExact(
                aligned(centeredGeometry.roads().entrance().point().z()),
                centeredGeometry.roads().entrance().point().z()
        ));
        if (!withinRoleAuthority(role, centered.bounds().moved(alignedX, alignedZ))) {
            return false;
        }
        if (traderRole == RegionalSettlementPlan.TraderRole.PRIMARY) {
            // Primary-trader capitals skip the future-reservation overlap check.
            return true;
        }
        // As in plan(), geometry is rebuilt only when the origin shifted, so the overlap test sees
        // the road geometry the final template will use.
        LocalGeometry geometry = alignedX == centeredX && alignedZ == centeredZ
                ? centeredGeometry
                : localGeometry(
                worldSeed,
                locationId,
                zone,
                direction,
                plan,
                centered,
                alignedX,
                alignedZ
        );
        // The test envelope holds only footprint regions and the road footprint as built core.
        ArrayList<LocalPlaceEnvelope.RowSpan> regions = new ArrayList<>();
        addBuiltRegions(regions, centered, alignedX, alignedZ);
        addLocalRoads(regions, geometry.roads().graph());
        LocalPlaceEnvelope envelope = new LocalPlaceEnvelope(regions);
        FutureReservation reservation = futureReservation(role, plan, alignedX, alignedZ);
        // For a capital, futureReservation throws unless there is exactly one socket, and the
        // search loop catches that throw as an ordinary failure.
        return reservation.envelope() == null
                || !overlapsBuiltCore(reservation.envelope(), envelope);
    }

    /**
     * Walks every cell of every span in the first envelope and reports whether the second envelope
     * marks that cell as BUILT_CORE. The cost grows with the area of the first envelope.
     */
    private static boolean overlapsBuiltCore(LocalPlaceEnvelope first,
                                             LocalPlaceEnvelope second) {
        for (LocalPlaceEnvelope.RowSpan span : first.rowSpans()) {
            for (int x = span.minX(); x <= span.maxX(); x++) {
                if (second.contains(x, span.z(), LocalPlaceEnvelope.Category.BUILT_CORE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds road geometry for a footprint translated by the given origin. Lots come from LOT
     * regions whose id starts with lot:, keyed by the id after that prefix and moved by the
     * origin; on a duplicate key the later region replaces the earlier one. The same lot map is
     * passed to road construction and returned with the roads.
     */
    private static LocalGeometry localGeometry(
            long worldSeed,
            String locationId,
            MacroZone zone,
            WorldBlueprintV3.Direction direction,
            SettlementPlan plan,
            CityFootprint footprint,
            int originX,
            int originZ
    ) {
        HashMap<String, TerrainRegion.Rect> lots = new HashMap<>();
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.LOT && region.id().startsWith("lot:")) {
                lots.put(
                        region.id().substring("lot:".length()),
                        region.bounds().moved(originX, originZ)
                );
            }
        }
        // Map.copyOf yields an unmodifiable map and rejects null keys or values.
        WorldBlueprintV3CityMaterializer.RoadBuild roads =
                WorldBlueprintV3CityMaterializer.c3LocalRoadGeometry(
                        worldSeed,
                        locationId,
                        zone,
                        direction,
                        plan,
                        originX,
                        originZ,
                        Map.copyOf(lots),
                        TEMPLATE_FIRST_AIR_Y,
                        true,
                        true
                );
        return new LocalGeometry(roads, Map.copyOf(lots));
    }

    /**
     * Adds every non-road footprint region, translated by the origin, as built and dry core.
     */
    private static void addBuiltRegions(ArrayList<LocalPlaceEnvelope.RowSpan> target,
                                        CityFootprint footprint,
                                        int originX,
                                        int originZ) {
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                // Roads are added from the materialized road graph instead.
                continue;
            }
            addRectangle(
                    target,
                    region.bounds().moved(originX, originZ),
                    LocalPlaceEnvelope.Category.BUILT_CORE,
                    LocalPlaceEnvelope.Category.DRY_CORE
            );
        }
    }

    /**
     * Road cells come from the footprint segments of the materialized graph, which is already
     * built at the origin, so no shift is applied here.
     */
    private static void addLocalRoads(ArrayList<LocalPlaceEnvelope.RowSpan> target,
                                      WorldBlueprintV3.RoadGraphSpec roads) {
        for (WorldBlueprintV3CityMaterializer.LocalRoadFootprintSegment segment :
                WorldBlueprintV3CityMaterializer.c3LocalRoadFootprint(roads, true)) {
            addRectangle(
                    target,
                    segment.bounds(),
                    LocalPlaceEnvelope.Category.BUILT_CORE,
                    LocalPlaceEnvelope.Category.DRY_CORE
            );
        }
    }

    /**
     * Marks a dry-only strip running 50 blocks outward from the gateway, widened by one block on
     * each side; it is not built core. With a gateway at (16,0) and an outward step of (1,0), the
     * rectangle spans x 15 to 67 and z -1 to 1.
     */
    private static void addStartCorridor(
            ArrayList<LocalPlaceEnvelope.RowSpan> target,
            WorldBlueprintV3.EntranceSpec gateway
    ) {
        WorldBlueprintV3.Point start = gateway.point();
        WorldBlueprintV3.Direction outward = gateway.outward();
        WorldBlueprintV3.Point end = new WorldBlueprintV3.Point(
                Math.addExact(start.x(), outward.stepX() * 50),
                Math.addExact(start.z(), outward.stepZ() * 50)
        );
        addRectangle(
                target,
                new TerrainRegion.Rect(
                        Math.min(start.x(), end.x()) - 1,
                        Math.min(start.z(), end.z()) - 1,
                        Math.max(start.x(), end.x()) + 1,
                        Math.max(start.z(), end.z()) + 1
                ),
                LocalPlaceEnvelope.Category.DRY_CORE
        );
    }

    /**
     * Reserves a cell-sized square just outside the road cell of each large-external-structure
     * socket. Each socket must sit on a road cell, have a reserved radius equal to the grid cell
     * size, and point at a cell that holds neither road nor plot; otherwise the plan is rejected.
     */
    private static FutureReservation futureReservation(
            RegionalSettlementPlan.LocationRole role,
            SettlementPlan plan,
            int originX,
            int originZ
    ) {
        List<CityDistrictLayout.ExpansionSocket> sockets = plan.cityLayout()
                .expansionSockets()
                .stream()
                .filter(socket -> socket.role()
                        == CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE)
                .toList();
        if (role == RegionalSettlementPlan.LocationRole.CAPITAL && sockets.size() != 1) {
            throw new IllegalStateException(C3_FUTURE_RESERVATION_GEOMETRY_MISSING);
        }
        if (sockets.isEmpty()) {
            return new FutureReservation(null, false);
        }
        ArrayList<LocalPlaceEnvelope.RowSpan> spans = new ArrayList<>();
        int cellSize = plan.gridCellSize();
        for (CityDistrictLayout.ExpansionSocket socket : sockets) {
            GridPos reservedCell = socket.roadCell().offset(socket.outward());
            boolean occupied = plan.roadGraph().cells().contains(reservedCell)
                    || plan.plots().stream().anyMatch(plot -> plot.cell()
                    .equals(reservedCell));
            if (!plan.roadGraph().cells().contains(socket.roadCell())
                    || socket.reservedRadiusBlocks() != cellSize
                    || occupied) {
                throw new IllegalStateException(C3_FUTURE_RESERVATION_GEOMETRY_MISSING);
            }
            // Grid cells map to blocks by multiplying by cellSize and adding the origin. With
            // origin (-47,-30), cellSize 16 and reserved cell (2,-1), the square covers x -15 to 0
            // and z -46 to -31.
            int minX = Math.addExact(originX, Math.multiplyExact(reservedCell.x(), cellSize));
            int minZ = Math.addExact(originZ, Math.multiplyExact(reservedCell.z(), cellSize));
            addRectangle(
                    spans,
                    new TerrainRegion.Rect(
                            minX,
                            minZ,
                            Math.addExact(minX, cellSize - 1),
                            Math.addExact(minZ, cellSize - 1)
                    ),
                    LocalPlaceEnvelope.Category.FUTURE_RESERVATION,
                    LocalPlaceEnvelope.Category.DRY_CORE
            );
        }
        // Reached only when at least one socket exists, so included is true exactly when a
        // reservation envelope is present.
        return new FutureReservation(new LocalPlaceEnvelope(spans), true);
    }

    /**
     * Expands a rectangle into one RowSpan per z row, with both bounds inclusive. A rectangle
     * spanning z 5 to 7 adds three spans, each covering minX to maxX with the same categories.
     */
    private static void addRectangle(
            ArrayList<LocalPlaceEnvelope.RowSpan> target,
            TerrainRegion.Rect rect,
            LocalPlaceEnvelope.Category category,
            LocalPlaceEnvelope.Category... additional
    ) {
        for (int z = rect.minZ(); z <= rect.maxZ(); z++) {
            target.add(LocalPlaceEnvelope.RowSpan.of(z, rect.minX(), rect.maxX(), category, additional));
        }
    }

    /**
     * Rounds to the nearest multiple of 16, with halves rounding up. floorDiv makes negative
     * values round the same way: 23 gives 16, 24 gives 32, 8 gives 16, -8 gives 0 and -9 gives
     * -16.
     */
    private static int aligned(int value) {
        return Math.multiplyExact(
                Math.floorDiv(Math.addExact(value, GATEWAY_ALIGNMENT_BLOCKS / 2), GATEWAY_ALIGNMENT_BLOCKS),
                GATEWAY_ALIGNMENT_BLOCKS
        );
    }

    private static WorldBlueprintV3.Direction direction(CardinalDirection direction) {
        return switch (Objects.requireNonNull(direction, "C3 entrance direction")) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
    }

    /**
     * Default trader role for each location role; every mapping passes
     * requireOrdinaryTraderRoleCombination.
     */
    private static RegionalSettlementPlan.TraderRole traderRole(
            RegionalSettlementPlan.LocationRole role
    ) {
        return switch (role) {
            case CAPITAL -> RegionalSettlementPlan.TraderRole.PRIMARY;
            case TRADER_TOWN -> RegionalSettlementPlan.TraderRole.REGIONAL;
            case SMALL_TOWN, VILLAGE, HAMLET -> RegionalSettlementPlan.TraderRole.NONE;
        };
    }

    /**
     * A trader town must carry the regional trader, and no other role may carry it. The primary
     * trader is allowed only on a capital or a hamlet, and a capital may also have no trader at
     * all.
     */
    private static void requireTraderRoleCombination(
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole
    ) {
        Objects.requireNonNull(role, "C3 template location role");
        Objects.requireNonNull(traderRole, "C3 template trader role");
        boolean regionalTownRole = role == RegionalSettlementPlan.LocationRole.TRADER_TOWN;
        boolean regionalTrader = traderRole == RegionalSettlementPlan.TraderRole.REGIONAL;
        if (regionalTownRole != regionalTrader) {
            throw new IllegalArgumentException(
                    "C3 template location and regional-trader roles disagree"
            );
        }
        if (traderRole == RegionalSettlementPlan.TraderRole.PRIMARY
                && role != RegionalSettlementPlan.LocationRole.CAPITAL
                && role != RegionalSettlementPlan.LocationRole.HAMLET) {
            throw new IllegalArgumentException(
                    "C3 primary trader requires a capital or dedicated outpost template"
            );
        }
    }

    /**
     * Adds the rule that a primary-trader hamlet belongs only to the outpost path.
     */
    private static void requireOrdinaryTraderRoleCombination(
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole
    ) {
        requireTraderRoleCombination(role, traderRole);
        if (role == RegionalSettlementPlan.LocationRole.HAMLET
                && traderRole == RegionalSettlementPlan.TraderRole.PRIMARY) {
            throw new IllegalArgumentException(
                    "C3 primary-trader outpost requires its dedicated planning path"
            );
        }
    }

    /**
     * The outpost is recognised only by the combination of ordinal 1, hamlet and primary trader.
     * Planning, identity validation, variant naming and projection all use this test.
     */
    private static boolean isPrimaryTraderOutpostIdentity(
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole
    ) {
        return ordinal == 1
                && role == RegionalSettlementPlan.LocationRole.HAMLET
                && traderRole == RegionalSettlementPlan.TraderRole.PRIMARY;
    }

    /**
     * Public form of the outpost test, read from a template's identity.
     */
    public static boolean isPrimaryTraderOutpost(C3LocalPlaceTemplate template) {
        Objects.requireNonNull(template, "C3 primary-trader outpost template");
        TemplateIdentity identity = template.identity();
        return isPrimaryTraderOutpostIdentity(
                identity.ordinal(),
                identity.role(),
                identity.traderRole()
        );
    }

    /**
     * The template constructor compares gateway.outward() with this mapping of the materializer
     * gateway's direction.
     */
    private static LocalPlaceGateway.Outward outward(WorldBlueprintV3.Direction direction) {
        return switch (Objects.requireNonNull(direction, "C3 gateway direction")) {
            case NORTH -> LocalPlaceGateway.Outward.NORTH;
            case EAST -> LocalPlaceGateway.Outward.EAST;
            case SOUTH -> LocalPlaceGateway.Outward.SOUTH;
            case WEST -> LocalPlaceGateway.Outward.WEST;
        };
    }

    /**
     * Builds the evidence label, for example c3/<role>/plots_7/districts_2, with /fallback_N added
     * for any variant N above zero. The outpost uses primary_trader_outpost in place of the role
     * name.
     */
    private static String layoutVariant(TemplateIdentity identity, int districtCount) {
        String role = isPrimaryTraderOutpostIdentity(
                identity.ordinal(),
                identity.role(),
                identity.traderRole()
        ) ? "primary_trader_outpost" : identity.role().serializedName();
        String normal = "c3/" + role
                + "/plots_" + identity.plotCount() + "/districts_" + districtCount;
        return identity.layoutVariantOrdinal() == 0
                ? normal
                : normal + "/fallback_" + identity.layoutVariantOrdinal();
    }

    /**
     * Joins the fields with | after a leading 1| and hashes the UTF-8 bytes with SHA-256. Field
     * order and formatting are part of the hash, so plan() and the template constructor must pass
     * equal values; a change here changes every template hash.
     */
    private static String templateHash(
            TemplateIdentity identity,
            int districtCount,
            int materializedLayoutVersion,
            String assetHash,
            String planHash,
            String roadHash,
            String envelopeHash,
            int originX,
            int originZ,
            LocalPlaceGateway gateway,
            boolean startCorridor,
            boolean futureReservation
    ) {
        String material = "1|"
                + identity.worldSeed() + "|"
                + identity.zone().serializedName() + "|"
                + identity.ordinal() + "|"
                + identity.role().serializedName() + "|"
                + identity.traderRole().serializedName() + "|"
                + identity.locationId() + "|"
                + identity.settlementSeed() + "|"
                + identity.plotCount() + "|"
                + identity.layoutVariantOrdinal() + "|"
                + districtCount + "|"
                + materializedLayoutVersion + "|"
                + originX + "," + originZ + "|"
                + assetHash + "|" + planHash + "|" + roadHash + "|" + envelopeHash + "|"
                + gateway.relativePoint().x() + "," + gateway.relativePoint().z() + "|"
                + gateway.outward().serializedName() + "|"
                + LOCAL_TRANSITION_BLOCKS + "|"
                + startCorridor + "|" + futureReservation;
        return CityWorldV3Math.sha256(material.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Shorthand for the ordinary identity domain.
     */
    private static long identitySeed(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role
    ) {
        return identitySeed(worldSeed, zone, ordinal, role, false);
    }

    /**
     * The products are computed before the XORs because * binds tighter than ^, and the long
     * products wrap on overflow. mix64 then scrambles the combined value. The outpost flag only
     * swaps the domain salt.
     */
    private static long identitySeed(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            boolean primaryTraderOutpost
    ) {
        long domain = primaryTraderOutpost ? PRIMARY_OUTPOST_IDENTITY_SALT : IDENTITY_SALT;
        return CityWorldV3Math.mix64(
                worldSeed
                        ^ domain
                        ^ zone.progressionIndex() * ZONE_GAMMA
                        ^ ordinal * ORDINAL_GAMMA
                        ^ role.ordinal() * ROLE_GAMMA
        );
    }

    /**
     * A zero layout variant ordinal adds no suffix; any other ordinal is
     * appended as "_v" plus the ordinal.
     */
    private static String locationId(
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            long identitySeed,
            int layoutVariantOrdinal
    ) {
        return locationId(zone, ordinal, role, identitySeed, layoutVariantOrdinal, false);
    }

    /**
     * Formats c3_<zone>_<role>_<ordinal>_<seed>, where seed is the identity seed as an unsigned
     * base-36 string, with _vN appended for variant N above zero. The outpost replaces the role
     * name with primary_trader_outpost.
     */
    private static String locationId(
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            long identitySeed,
            int layoutVariantOrdinal,
            boolean primaryTraderOutpost
    ) {
        String roleName = primaryTraderOutpost
                ? "primary_trader_outpost"
                : role.serializedName();
        return "c3_" + zone.serializedName() + "_" + roleName + "_" + ordinal + "_"
                + Long.toUnsignedString(identitySeed, 36)
                + (layoutVariantOrdinal == 0 ? "" : "_v" + layoutVariantOrdinal);
    }

    /**
     * Accepts exactly 64 lowercase hexadecimal characters; null or uppercase input is rejected.
     */
    private static void requireHash(String hash, String label) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " is not a SHA-256 hash");
        }
    }

    /**
     * Identity of one template. The constructor rederives the identity seed, location id and
     * settlement seed from the other fields, so a decoded or hand-built identity cannot carry a
     * location id or settlement seed that disagrees with that derivation.
     */
    public record TemplateIdentity(
            long worldSeed,
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole,
            String locationId,
            long settlementSeed,
            int plotCount,
            int layoutVariantOrdinal
    ) {
        /**
         * The codec mirrors the constructor's ordinal and variant ranges. layout_variant_ordinal
         * may be absent, in which case it decodes as 0, and decoding still runs the constructor's
         * checks.
         */
        public static final Codec<TemplateIdentity> CODEC = RecordCodecBuilder.create(inst ->
                inst.group(
                        Codec.LONG.fieldOf("world_seed").forGetter(TemplateIdentity::worldSeed),
                        MacroZone.CODEC.fieldOf("zone").forGetter(TemplateIdentity::zone),
                        Codec.intRange(0, Integer.MAX_VALUE)
                                .fieldOf("ordinal").forGetter(TemplateIdentity::ordinal),
                        RegionalSettlementPlan.LocationRole.CODEC
                                .fieldOf("role").forGetter(TemplateIdentity::role),
                        RegionalSettlementPlan.TraderRole.CODEC
                                .fieldOf("trader_role").forGetter(TemplateIdentity::traderRole),
                        Codec.STRING.fieldOf("location_id").forGetter(TemplateIdentity::locationId),
                        Codec.LONG.fieldOf("settlement_seed")
                                .forGetter(TemplateIdentity::settlementSeed),
                        Codec.INT.fieldOf("plot_count").forGetter(TemplateIdentity::plotCount),
                        Codec.intRange(0, 31).optionalFieldOf("layout_variant_ordinal", 0)
                                .forGetter(TemplateIdentity::layoutVariantOrdinal)
                ).apply(inst, TemplateIdentity::new)
        );

        /**
         * The plot count must lie within the role's minimum and maximum, both inclusive.
         */
        public TemplateIdentity {
            Objects.requireNonNull(zone, "C3 template identity zone");
            Objects.requireNonNull(role, "C3 template identity role");
            Objects.requireNonNull(traderRole, "C3 template identity trader role");
            if (ordinal < 0
                    || plotCount < role.minimumPlots()
                    || plotCount > role.maximumPlots()
                    || layoutVariantOrdinal < 0
                    || layoutVariantOrdinal > 31) {
                throw new IllegalArgumentException("invalid C3 template identity contract");
            }
            requireTraderRoleCombination(role, traderRole);
            // A hamlet with the primary trader is valid only at ordinal 1.
            boolean primaryOutpost = isPrimaryTraderOutpostIdentity(ordinal, role, traderRole);
            if (role == RegionalSettlementPlan.LocationRole.HAMLET
                    && traderRole == RegionalSettlementPlan.TraderRole.PRIMARY
                    && !primaryOutpost) {
                throw new IllegalArgumentException("C3 primary-trader outpost must occupy TOTAL1");
            }
            // Uses the same derivation as planning, so a change to identitySeed or locationId
            // makes stored identities fail with hash drifted.
            long expectedIdentitySeed = identitySeed(
                    worldSeed,
                    zone,
                    ordinal,
                    role,
                    primaryOutpost
            );
            String expectedLocationId = C3LocalPlaceTemplatePlanner.locationId(
                    zone,
                    ordinal,
                    role,
                    expectedIdentitySeed,
                    layoutVariantOrdinal,
                    primaryOutpost
            );
            long expectedSettlementSeed = CityWorldV3Math.mix64(
                    expectedIdentitySeed ^ SETTLEMENT_SALT
            );
            if (!expectedLocationId.equals(locationId)
                    || settlementSeed != expectedSettlementSeed) {
                throw new IllegalArgumentException("C3 template identity hash drifted");
            }
        }
    }

    /**
     * Planned local template. Its constructor recomputes the plan, road, envelope and template
     * hashes, and checks them and every other derived value against the stored evidence.
     */
    public record C3LocalPlaceTemplate(
            TemplateIdentity identity,
            LocalLayoutEvidence evidence,
            LocalPlaceGateway gateway,
            String assetCatalogHash,
            SettlementPlan settlementPlan,
            CityFootprint footprint,
            int originX,
            int originZ,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.RoadGraphSpec localRoadGraph,
            WorldBlueprintV3.EntranceSpec materializerGateway,
            WorldBlueprintV3.Bounds builtBounds,
            Map<String, WorldBlueprintV3.Point> plotEntrances,
            LocalPlaceEnvelope envelope,
            boolean startCorridorIncluded,
            boolean futureReservationIncluded
    ) {
        public C3LocalPlaceTemplate {
            Objects.requireNonNull(identity, "C3 local-place identity");
            Objects.requireNonNull(evidence, "C3 local-layout evidence");
            Objects.requireNonNull(gateway, "C3 local-place gateway");
            requireHash(assetCatalogHash, "C3 asset catalog hash");
            Objects.requireNonNull(settlementPlan, "C3 local settlement plan");
            Objects.requireNonNull(footprint, "C3 local footprint");
            // districts and plotEntrances are replaced by unmodifiable copies, and copyOf also
            // rejects null elements.
            districts = List.copyOf(Objects.requireNonNull(districts, "C3 local districts"));
            Objects.requireNonNull(localRoadGraph, "C3 local road graph");
            Objects.requireNonNull(materializerGateway, "C3 materializer gateway");
            Objects.requireNonNull(builtBounds, "C3 local built bounds");
            plotEntrances = Map.copyOf(Objects.requireNonNull(plotEntrances, "C3 local plot entrances"));
            Objects.requireNonNull(envelope, "C3 local-place envelope");
            String planHash = WorldBlueprintV3CityMaterializer.settlementPlanHash(settlementPlan);
            String roadHash = CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
                    WorldBlueprintV3.RoadGraphSpec.CODEC,
                    localRoadGraph
            ));
            String envelopeHash = envelope.canonicalHash();
            // The district count comes from the settlement plan's city layout, and the district
            // list must match it.
            int districtCount = settlementPlan.cityLayout().districts().size();
            String templateHash = templateHash(
                    identity,
                    districtCount,
                    evidence.layoutVersion(),
                    assetCatalogHash,
                    planHash,
                    roadHash,
                    envelopeHash,
                    originX,
                    originZ,
                    gateway,
                    startCorridorIncluded,
                    futureReservationIncluded
            );
            // The gateway cell must be both built and dry core; plan() ensures this by adding a
            // one-cell rectangle at the gateway.
            boolean gatewayBuilt = envelope.contains(
                    gateway.relativePoint().x(),
                    gateway.relativePoint().z(),
                    LocalPlaceEnvelope.Category.BUILT_CORE
            );
            boolean gatewayWalkable = envelope.contains(
                    gateway.relativePoint().x(),
                    gateway.relativePoint().z(),
                    LocalPlaceEnvelope.Category.DRY_CORE
            );
            // reservationPresent must equal futureReservationIncluded, which ties the flag to the
            // envelope contents.
            boolean reservationPresent = envelope.rowSpans().stream().anyMatch(span ->
                    span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION));
            // Every future-reservation span must also be dry core.
            boolean reservationWalkable = envelope.rowSpans().stream()
                    .filter(span -> span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION))
                    .allMatch(span -> span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE));
            boolean startRegion = identity.zone() == MacroZone.START_FOREST
                    && identity.role() == RegionalSettlementPlan.LocationRole.CAPITAL;
            boolean primaryTraderCapital = identity.role() == RegionalSettlementPlan.LocationRole.CAPITAL
                    && identity.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY;
            if (!primaryTraderCapital) {
                // Every template except a primary-trader capital must have a
                // sealable envelope.
                try {
                    // A measureGeometry failure becomes an IllegalArgumentException with the
                    // original as its cause; other exception types pass through unchanged.
                    LocalEnvelopeCertificate.measureGeometry(envelope, 0);
                } catch (IllegalArgumentException failure) {
                    throw new IllegalArgumentException("C3 local-place template envelope is not sealable", failure);
                }
            }
            // The plots across all districts must add up to the identity's plot count.
            int generatedPlots = districts.stream()
                    .mapToInt(district -> district.plots().size())
                    .sum();
            // One combined check covers counts, gateway position and direction, the evidence
            // fields, the recomputed hashes, and the reservation and corridor flags; any mismatch
            // fails with the same message. The gateway must also lie on the edge of the built
            // bounds.
            if (districts.size() != districtCount
                    || generatedPlots != identity.plotCount()
                    || !builtBounds.onEdge(materializerGateway.point())
                    || evidence.layoutVersion() != 8
                    || evidence.layoutSeed() != identity.settlementSeed()
                    || !evidence.layoutVariant().equals(layoutVariant(identity, districtCount))
                    || evidence.districtCount() != districtCount
                    || evidence.worldOriginOffset().x() != originX
                    || evidence.worldOriginOffset().z() != originZ
                    || !evidence.settlementPlanHash().equals(planHash)
                    || !evidence.assetCatalogHash().equals(assetCatalogHash)
                    || !evidence.localRoadGraphHash().equals(roadHash)
                    || !evidence.envelopeHash().equals(envelopeHash)
                    || !evidence.templateHash().equals(templateHash)
                    || gateway.relativePoint().x() != materializerGateway.point().x()
                    || gateway.relativePoint().z() != materializerGateway.point().z()
                    || gateway.outward() != outward(materializerGateway.outward())
                    || !gatewayBuilt
                    || !gatewayWalkable
                    || reservationPresent != futureReservationIncluded
                    || !reservationWalkable
                    || startCorridorIncluded != startRegion) {
                throw new IllegalArgumentException("C3 local-place template evidence drifted");
            }
        }
    }

    /**
     * A road build paired with the translated lot map it was built from.
     */
    private record LocalGeometry(
            WorldBlueprintV3CityMaterializer.RoadBuild roads,
            Map<String, TerrainRegion.Rect> lots
    ) {
    }

    /**
     * envelope is null and included is false when no socket applies; otherwise both are set.
     */
    private record FutureReservation(LocalPlaceEnvelope envelope, boolean included) {
    }

    /**
     * variantOrdinal equals the selection's index in the search result, and it ends up in both the
     * location id and the layout variant.
     */
    private record Selection(int plotCount, SettlementPlanner.C3TimedPlan plan, int variantOrdinal) {
    }
}
