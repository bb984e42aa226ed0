/*
 * Places one catalog building onto one resolved building pad and issues a hash-sealed receipt of
 * the result. The public transform call first binds the catalog-demand receipt, the pad-resolution
 * receipt and the requested pad ID into a BoundSource, checking their stages and SHA-256 root
 * chains. It then validates the authored profile into a SourceGeometry and builds a
 * CoordinateFrame from that geometry and the pad. Bounds, foundation, basement scan, road
 * frontages, entrances and the trader anchor are each mapped through that frame into the nested
 * world records, whose constructors repeat the closure rules. Every mismatch throws
 * IllegalArgumentException, and overflow in the exact integer arithmetic throws
 * ArithmeticException.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Transforms authored catalog-placement metadata onto one selected resolved
 * building pad.
 *
 * <p>The authored XYZ envelope is translated vertically so that the catalog
 * road surface lands on the world road surface directly below the pad's first
 * free Y. Transformed positions must lie inside the resolved pad's AABB and the
 * translated source envelope.
 */
public final class CatalogPlacementTransform {
    /**
     * SCHEMA and REVISION are the first two fields hashed into every receipt root. Changing either
     * one changes the root of every receipt, even when the geometry is identical.
     */
    public static final String SCHEMA = "dtc-cities:catalog-placement-transform:v5";
    public static final int REVISION = 5;
    /**
     * Schema tag for the profile-projection digest that profileRoot builds. It is kept apart from
     * the receipt schema so the two digests cannot collide when their remaining fields happen to
     * match.
     */
    private static final String PROFILE_SCHEMA =
            "dtc-cities:catalog-placement-profile-projection:v3";
    private static final int PROFILE_REVISION = 3;
    /**
     * Schema tag for the resolved-pad projection digest that padRoot builds. It is versioned on
     * its own through PAD_REVISION.
     */
    private static final String PAD_SCHEMA =
            "dtc-cities:catalog-placement-resolved-pad-projection:v3";
    private static final int PAD_REVISION = 3;
    /**
     * Width in blocks of one native tile along X or Z. A footprint of dimX by dimZ tiles spans
     * dimX*16 by dimZ*16 blocks, so a 2x1 footprint is a 32x16 envelope.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * Entrances are always processed in anchorId order, both in validation and in hashing and
     * output. This keeps the receipt root independent of the order in which the profile lists
     * them.
     */
    private static final Comparator<CityBuildingMetadataAdapter.Entrance> ENTRANCE_ORDER =
            Comparator.comparing(CityBuildingMetadataAdapter.Entrance::anchorId);
    /**
     * Road frontages are ordered by connectorId. The Receipt constructor rejects frontage lists
     * that are not in this order.
     */
    private static final Comparator<CityBuildingMetadataAdapter.RoadFrontage> FRONTAGE_ORDER =
            Comparator.comparing(CityBuildingMetadataAdapter.RoadFrontage::connectorId);

    private CatalogPlacementTransform() {}

    /**
     * Only public entry point. It rejects null arguments up front, binds and cross-checks the
     * three inputs, then transforms. The result is either a complete Receipt or an exception; no
     * partial result is ever returned.
     */
    public static Receipt transform(
            TerracedCatalogDemandReceipt catalogReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            String padId) {
        // Binding runs before any geometry work, so a receipt chain that does not match fails
        // before the catalog profile is even inspected.
        BoundSource source =
                bindSource(
                        Objects.requireNonNull(catalogReceipt, "catalog-demand receipt"),
                        Objects.requireNonNull(padReceipt, "exact pad-resolution receipt"),
                        Objects.requireNonNull(padId, "resolved building pad ID"));
        return transformBound(source);
    }

    /**
     * Turns a bound source into a Receipt in a fixed order: validate the profile, check it against
     * the pad, derive the vertical offset and the frame, transform the bounded geometry, check the
     * world vertical domain, then transform frontages, entrances and the trader. The frontage map
     * must exist before the entrances are built, because each entrance embeds its world frontage.
     */
    private static Receipt transformBound(BoundSource bound) {
        CityBuildingMetadataAdapter.Profile profile = bound.catalogBuilding().profile();
        ExactTerracePadResolver.ResolvedBuildingPad pad = bound.pad();
        // validateProfile both checks the profile and returns the derived spans and envelope that
        // validatePadBinding and every later projection use, so it must run first.
        SourceGeometry geometry = validateProfile(profile);
        validatePadBinding(profile, pad, geometry);

        // The world road surface is the block just below the pad's first free Y. For example, a
        // pad surfaceY of 70 gives a road surface of 69.
        int worldRoadSurfaceY = Math.subtractExact(pad.surfaceY(), 1);
        // Vertical shift that carries the authored road surface onto the world road surface. With
        // a world road surface of 69 and a catalog roadSurfaceY of 3, the offset is 66, so local y
        // 0 lands at 66 and local y 3 at 69.
        int absoluteSourceOffsetY =
                Math.subtractExact(worldRoadSurfaceY, profile.roadFrontage().roadSurfaceY());
        // The translated source Y range becomes the vertical limit that transformPosition enforces
        // on every transformed point.
        int translatedSourceMinimumY = projectVertical(
                geometry.minimum().y(), absoluteSourceOffsetY);
        int translatedSourceMaximumY = projectVertical(
                geometry.maximum().y(), absoluteSourceOffsetY);
        // Inclusive far corner of the pad. Origin x 100 with width 32 gives 131; the minus one
        // keeps this bound inclusive, matching the checks in transformPosition.
        int worldMaximumX = Math.addExact(pad.origin().x(), pad.width() - 1);
        int worldMaximumZ = Math.addExact(pad.origin().z(), pad.depth() - 1);
        // The CoordinateFrame constructor recomputes the road surface, the world maxima and the
        // translated Y range from its other components and rejects any disagreement, so these
        // values cannot drift apart.
        CoordinateFrame frame =
                new CoordinateFrame(
                        geometry.minimum(),
                        geometry.maximum(),
                        pad.origin(),
                        pad.rotation(),
                        pad.surfaceY(),
                        worldRoadSurfaceY,
                        absoluteSourceOffsetY,
                        geometry.envelopeWidth(),
                        geometry.envelopeDepth(),
                        pad.width(),
                        pad.depth(),
                        worldMaximumX,
                        worldMaximumZ,
                        translatedSourceMinimumY,
                        translatedSourceMaximumY);

        // The whole authored source box is transformed as conservative bounds. The Receipt later
        // requires its Y extent to equal the frame's translated source range.
        WorldBounds bounds =
                transformBounds(
                        new CityBuildingMetadataAdapter.LocalBounds(
                                geometry.minimum(), geometry.maximum()),
                        frame);
        WorldFoundationSpec foundation =
                transformFoundation(profile.foundation(), frame);
        WorldBasementScan basement =
                transformBasementScan(profile.basementScan(), frame);
        // Vertical closure is checked against the world pin's half-open Y domain only after the
        // bounds, foundation and basement are in world coordinates, because the check reads their
        // translated Y values.
        validateWorldVerticalClosure(
                bounds,
                foundation,
                basement,
                bound.worldPin().minimumY(),
                bound.worldPin().maximumYExclusive());
        // Every authored frontage is transformed, not only the primary one. Sorting by connectorId
        // here is what the Receipt's canonical-order check expects.
        List<WorldRoadFrontage> frontages =
                profile.roadFrontages().values().stream()
                        .sorted(FRONTAGE_ORDER)
                        .map(frontage -> transformFrontage(frontage, geometry, frame))
                        .toList();
        // The TreeMap indexes transformed frontages by connector ID for entrance lookup. Map.put
        // returns the displaced value, so a non-null result means two frontages share an ID.
        TreeMap<String, WorldRoadFrontage> frontageById = new TreeMap<>();
        for (WorldRoadFrontage frontage : frontages) {
            require(frontageById.put(frontage.connectorId(), frontage) == null,
                    "Duplicate transformed road frontage " + frontage.connectorId());
        }
        // Runs after all frontages are transformed because it needs the transformed primary
        // frontage to compare against the pad's recorded frontage position and side.
        validatePrimaryRoadFrontageBinding(profile, pad, frontageById);

        List<WorldEntranceAnchor> entrances = new ArrayList<>(profile.entrances().size());
        // Keyed by world position through WorldPosition's natural ordering. It catches two
        // distinct entrances that project onto the same world block.
        TreeMap<WorldPosition, String> anchorByPosition = new TreeMap<>();
        for (CityBuildingMetadataAdapter.Entrance entrance :
                profile.entrances().stream().sorted(ENTRANCE_ORDER).toList()) {
            // validateProfile already ensured that each entrance's frontage ID exists in the
            // profile. This lookup confirms that the frontage also survived transformation into
            // the world map.
            WorldRoadFrontage frontage =
                    frontageById.get(entrance.roadFrontageId());
            require(frontage != null,
                    "Entrance references an untransformed frontage "
                            + entrance.roadFrontageId());
            // The entrance facing is rotated by the pad rotation, just as frontage sides are, so
            // that facings and sides stay in the same rotated frame.
            WorldEntranceAnchor anchor =
                    new WorldEntranceAnchor(
                            entrance.anchorId(),
                            transformPosition(entrance.position(), geometry, frame),
                            rotate(entrance.facing(), pad.rotation()),
                            entrance.primary(),
                            entrance.requiredFreeWidth(),
                            entrance.requiredFreeHeight(),
                            frontage);
            // When the put replaces an earlier entry, previousAnchorId names the other entrance,
            // and the error message reports both colliding IDs.
            String previousAnchorId = anchorByPosition.put(anchor.position(), anchor.anchorId());
            require(
                    previousAnchorId == null,
                    "Entrances "
                            + previousAnchorId
                            + " and "
                            + anchor.anchorId()
                            + " resolve to the same world anchor "
                            + anchor.position());
            entrances.add(anchor);
        }
        // Sorts the output list by anchorId. The Receipt constructor requires this order and
        // hashes anchors in it.
        entrances.sort(
                Comparator.comparing(WorldEntranceAnchor::anchorId));

        // The trader anchor is optional. When present, only its position is transformed; its ID
        // and role pass through unchanged.
        Optional<WorldTraderAnchor> trader =
                profile.traderMain()
                        .map(
                                anchor ->
                                        new WorldTraderAnchor(
                                                anchor.anchorId(),
                                                transformPosition(
                                                        anchor.position(), geometry, frame),
                                                anchor.role()));
        // validateProfile guarantees exactly one primary entrance, so findFirst picks that one.
        // The orElseThrow covers a transformed list that has none.
        WorldEntranceAnchor primary =
                entrances.stream()
                        .filter(WorldEntranceAnchor::primary)
                        .findFirst()
                        .orElseThrow(
                                () ->
                                        new IllegalArgumentException(
                                                "Transformed entrance closure has no primary anchor"));
        // Compares the pad's recorded access point and facing with the primary entrance as
        // actually transformed. Only X and Z are compared, because the pad stores no access Y.
        require(
                primary.position().x() == pad.accessX()
                                && primary.position().z() == pad.accessZ()
                                && primary.facing() == pad.accessFacing(),
                "Resolved pad primary access differs from the transformed catalog entrance");
        // Assembles the receipt. The rotated padding is derived here from the source padding; the
        // Receipt constructor recomputes it and rejects any disagreement before it seals the root
        // hash.
        return new Receipt(
                profile.id().toString(),
                pad.id(),
                bound.catalogReceipt().rootSha256(),
                bound.padReceipt().rootSha256(),
                bound.planningBasis().rootSha256(),
                bound.worldPin().canonicalRootSha256(),
                LostCitiesEvidence.from(bound.worldPin().lostCities()),
                profileRoot(profile),
                pad.catalogBuildingEvidenceRootSha256(),
                padRoot(pad),
                frame,
                bounds,
                foundation,
                basement,
                geometry.padding(),
                geometry.padding().rotate(pad.rotation()),
                frontages,
                entrances,
                trader);
    }

    /**
     * Package-visible so the check can be invoked on its own. It requires the pad's primary
     * frontage ID to match the profile's primary frontage, and that frontage to be present in the
     * transformed map under that same ID.
     */
    static void validatePrimaryRoadFrontageBinding(
            CityBuildingMetadataAdapter.Profile profile,
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            Map<String, WorldRoadFrontage> frontageById) {
        Objects.requireNonNull(profile, "catalog building profile");
        Objects.requireNonNull(pad, "resolved building pad");
        WorldRoadFrontage resolvedFrontage =
                Objects.requireNonNull(frontageById, "transformed road-frontage closure")
                        .get(pad.primaryRoadFrontageId());
        // The && chain stops at resolvedFrontage != null, so the dereference in the next require
        // is reached only after a frontage was found.
        require(
                pad.primaryRoadFrontageId().equals(
                                profile.roadFrontage().connectorId())
                        && resolvedFrontage != null
                        && resolvedFrontage.connectorId().equals(
                                pad.primaryRoadFrontageId()),
                "Resolved pad primary road-frontage ID differs from the "
                        + "transformed catalog");
        // The transformed frontage's X, Z and rotated side must equal what the pad resolver
        // recorded. Y is not compared here.
        require(
                resolvedFrontage.position().x() == pad.primaryRoadFrontageX()
                        && resolvedFrontage.position().z() == pad.primaryRoadFrontageZ()
                        && resolvedFrontage.side() == pad.primaryRoadFrontageSide(),
                "Resolved pad primary road frontage differs from the transformed catalog");
    }

    /**
     * Verifies that the three inputs form one consistent, non-authorizing chain and extracts the
     * pieces the transform needs. It checks stage flags, that each SHA-256 root is well formed and
     * that the roots match across receipts, and that the requested pad is unique and is a building
     * pad.
     */
    private static BoundSource bindSource(
            TerracedCatalogDemandReceipt catalogReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            String padId) {
        // The catalog receipt must be at the catalog-demand stage with runtimeEligible and
        // authorizesMaterialization both false. Any receipt that is runtime-eligible or
        // authorizing is refused.
        require(
                catalogReceipt.stage()
                                == TerracedCatalogDemandReceipt.Stage
                                        .CATALOG_DEMAND_RECEIPT
                        && !catalogReceipt.runtimeEligible()
                        && !catalogReceipt.authorizesMaterialization(),
                "Catalog-demand receipt is not the expected non-authorizing stage");
        // The pad receipt is pinned to one exact schema string and revision 17 with a provisional,
        // non-authorizing status. A receipt of any other schema or revision is rejected even if
        // its contents match.
        require(
                "dtc-cities:exact-terrace-pad-resolution:v17-cheap-pad-first".equals(padReceipt.schema())
                        && 17
                                == padReceipt.revision()
                        && padReceipt.status()
                                == ExactTerrainPatch.Status
                                        .PROVISIONAL_NON_AUTHORIZING
                        && !padReceipt.runtimeEligible()
                        && !padReceipt.authorizesMaterialization(),
                "Exact pad-resolution receipt is not the expected non-authorizing S5 stage");
        // The pad receipt's stored root must equal its recomputed canonical root. This catches a
        // receipt whose fields no longer hash to its stored root.
        requireRootEquals(
                padReceipt.rootSha256(),
                padReceipt.canonicalRootSha256(),
                "exact pad-resolution receipt");
        // The pad receipt must name this exact catalog-demand receipt by root, which links the two
        // inputs.
        requireRootEquals(
                catalogReceipt.rootSha256(),
                padReceipt.catalogDemandReceiptRootSha256(),
                "catalog-demand/exact pad-resolution receipt");
        TerracedCityPlanningBasis planningBasis =
                catalogReceipt.planningBasis();
        // The planning basis is taken from the catalog receipt, not passed in separately. It must
        // be in its own non-authorizing stage, and its root must match the one the pad receipt
        // recorded.
        require(
                planningBasis.stage()
                                == TerracedCityPlanningBasis.Stage.PLANNING_BASIS
                        && !planningBasis.runtimeEligible()
                        && !planningBasis.authorizesMaterialization(),
                "Catalog-demand planning basis is not the expected non-authorizing stage");
        requireRootEquals(
                planningBasis.rootSha256(),
                padReceipt.planningBasisRootSha256(),
                "planning basis/exact pad-resolution receipt");
        // The world pin is reached through the planning basis, so it is covered by the basis root
        // check above.
        TerracedWorldPinIdentity worldPin =
                planningBasis.worldPinIdentity();
        require(
                !worldPin.runtimeEligible()
                        && !worldPin.authorizesMaterialization(),
                "Terraced world pin unexpectedly authorizes runtime work");
        // Only the pin's form is checked here. Its canonical root is later copied into the receipt
        // as worldPinIdentityRootSha256.
        requireRoot(worldPin.canonicalRootSha256(), "terraced world pin");
        // The catalog pinned by the world must be the one that generated the catalog-demand
        // receipt.
        requireRootEquals(
                worldPin.worldCatalogPin().rootSha256(),
                catalogReceipt.catalogGenerationReceipt().descriptor().rootSha256(),
                "world catalog pin/catalog generation");
        validateLostCitiesBinding(worldPin.lostCities());

        // Uniqueness is checked across the whole resolved-pad list, not just for padId. A closure
        // containing any duplicate ID is therefore rejected even when the requested ID is unique.
        Set<String> padIds = new LinkedHashSet<>();
        for (ExactTerracePadResolver.ResolvedPad resolvedPad :
                padReceipt.resolvedPads()) {
            Objects.requireNonNull(resolvedPad, "resolved pad in complete S5 closure");
            require(
                    padIds.add(resolvedPad.id()),
                    "Duplicate resolved pad ID in the complete S5 closure: "
                            + resolvedPad.id());
        }
        // A size of exactly one covers both failure cases for the requested ID, absent and
        // repeated, under one message.
        List<ExactTerracePadResolver.ResolvedPad> matchingPads =
                padReceipt.resolvedPads().stream()
                        .filter(pad -> pad.id().equals(padId))
                        .toList();
        require(
                matchingPads.size() == 1,
                "Resolved building pad ID is absent or duplicated in the complete S5 closure: "
                        + padId);
        // A resolved pad may be of another kind; only ResolvedBuildingPad carries building,
        // rotation and access data, so other kinds are refused before the cast.
        require(
                matchingPads.getFirst()
                        instanceof ExactTerracePadResolver.ResolvedBuildingPad,
                "Requested S5 pad is not a catalog building pad: " + padId);
        ExactTerracePadResolver.ResolvedBuildingPad pad =
                (ExactTerracePadResolver.ResolvedBuildingPad)
                        matchingPads.getFirst();
        // The pad's ownerId is the demand ID used to look up the catalog binding. The next check
        // confirms that the binding really matches the pad's zone pool, building and
        // multibuilding.
        TerracedCatalogDemandReceipt.DemandBinding binding =
                catalogReceipt.requireDemand(pad.ownerId());
        TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence =
                binding.catalogBuilding();
        require(
                binding.demandId().equals(pad.ownerId())
                        && binding.demand().zonePoolId().equals(pad.zonePoolId())
                        && evidence.buildingId().equals(pad.buildingId())
                        && evidence.multibuildingId()
                                .equals(pad.multibuildingId()),
                "Resolved building pad differs from its catalog demand binding");
        // The catalog evidence root that the pad carries must equal the evidence's own root. The
        // pad's value is also hashed into padRoot and copied into the receipt.
        requireRootEquals(
                evidence.rootSha256(),
                pad.catalogBuildingEvidenceRootSha256(),
                "catalog building evidence/resolved pad");
        // The evidence must refer to the same native-asset set that the world pin fixes.
        requireRootEquals(
                evidence.nativeAssetRootSha256(),
                worldPin.nativeAssets().rootSha256(),
                "catalog building evidence/world native-asset pin");
        return new BoundSource(
                catalogReceipt, padReceipt, planningBasis, worldPin, evidence, pad);
    }

    /**
     * Checks only that both roots are present and are 64 lowercase hex characters; their values
     * are not compared with anything here.
     */
    private static void validateLostCitiesBinding(
            TerracedWorldPinIdentity.LostCitiesBinding lostCities) {
        Objects.requireNonNull(lostCities, "Lost Cities world-pin binding");
        requireRoot(lostCities.runtimeRootSha256(), "Lost Cities runtime");
        requireRoot(
                lostCities.materializationRootSha256(), "Lost Cities materialization");
    }

    /**
     * Checks the authored profile on its own and derives the spans, native envelope and padding.
     * Every later step assumes the invariants enforced here: source bounds fit the tile footprint,
     * all anchors lie inside the source box, there is exactly one primary entrance, and the
     * frontage and entrance aliases agree with their closures.
     */
    private static SourceGeometry validateProfile(
            CityBuildingMetadataAdapter.Profile profile) {
        Objects.requireNonNull(profile.id(), "catalog building ID");
        Objects.requireNonNull(profile.category(), "catalog building category");
        Objects.requireNonNull(profile.placementBand(), "catalog placement band");
        Objects.requireNonNull(profile.capGroup(), "catalog cap group");
        // traderMain is an Optional; this rejects a null Optional, while an empty Optional is
        // still accepted.
        Objects.requireNonNull(profile.traderMain(), "catalog trader anchor");
        CityBuildingMetadataAdapter.LocalPosition minimum =
                Objects.requireNonNull(profile.nativeFootprint().sourceMinimum(), "catalog source minimum");
        CityBuildingMetadataAdapter.LocalPosition maximum =
                Objects.requireNonNull(profile.nativeFootprint().sourceMaximum(), "catalog source maximum");
        // Each span is inclusive and must be at least 1, so a minimum above its maximum fails with
        // an "empty or inverted" message.
        int sourceWidth = inclusiveSpan(minimum.x(), maximum.x(), "catalog source width");
        int sourceHeight = inclusiveSpan(minimum.y(), maximum.y(), "catalog source height");
        int sourceDepth = inclusiveSpan(minimum.z(), maximum.z(), "catalog source depth");
        // The envelope is the full tile grid in blocks, which may be larger than the authored
        // source box. The difference becomes the padding.
        int envelopeWidth = Math.multiplyExact(profile.nativeFootprint().dimX(), CHUNK_SIZE);
        int envelopeDepth = Math.multiplyExact(profile.nativeFootprint().dimZ(), CHUNK_SIZE);
        // The source box must need exactly the declared tile count on each axis. For example, a
        // width of 17 needs 2 tiles and a width of 16 needs 1, so a 16-wide source with dimX 2
        // fails.
        require(
                chunks(sourceWidth) == profile.nativeFootprint().dimX()
                        && chunks(sourceDepth)
                                == profile.nativeFootprint().dimZ(),
                "Catalog source bounds differ from the native tile footprint");
        // The source box must sit at non-negative local coordinates and end before the envelope
        // edge, so every source position can be projected by projectHorizontal.
        require(
                minimum.x() >= 0
                        && minimum.z() >= 0
                        && maximum.x() < envelopeWidth
                        && maximum.z() < envelopeDepth,
                "Catalog source bounds escape the padded native tile envelope");
        // Padding is the gap between the source box and the envelope on each side. With minimum.x
        // 2, maximum.x 29 and an envelope width of 32, west is 2 and east is 31-29 = 2.
        EnvelopePadding padding =
                new EnvelopePadding(
                        minimum.x(),
                        Math.subtractExact(Math.subtractExact(envelopeWidth, 1), maximum.x()),
                        minimum.z(),
                        Math.subtractExact(Math.subtractExact(envelopeDepth, 1), maximum.z()));
        // The tile grid is indexed as columns by X, then rows by Z. Its shape must be dimX columns
        // of dimZ entries, and every entry must be non-null.
        List<List<String>> tiles =
                Objects.requireNonNull(profile.nativeFootprint().tileBuildings(), "native tile grid");
        require(
                tiles.size() == profile.nativeFootprint().dimX(),
                "Native tile-grid width differs from the catalog footprint");
        for (List<String> column : tiles) {
            require(
                    column != null
                            && column.size() == profile.nativeFootprint().dimZ(),
                    "Native tile-grid depth differs from the catalog footprint");
            for (String tileBuildingId : column) {
                Objects.requireNonNull(tileBuildingId, "native tile building ID");
            }
        }
        // Null entrances are rejected, and the list is sorted so that the checks and messages
        // below are deterministic.
        List<CityBuildingMetadataAdapter.Entrance> entrances =
                Objects.requireNonNull(profile.entrances(), "catalog entrances").stream()
                        .map(entrance -> Objects.requireNonNull(entrance, "catalog entrance"))
                        .sorted(ENTRANCE_ORDER)
                        .toList();
        require(!entrances.isEmpty(), "Catalog entrance closure is empty");
        // Exactly one entrance may be primary. Zero and two both fail here.
        require(
                entrances.stream()
                                .filter(
                                        CityBuildingMetadataAdapter.Entrance
                                                ::primary)
                                .count()
                        == 1,
                "Catalog entrance closure must contain exactly one primary entrance");
        require(
                entrances.stream()
                                .map(
                                        CityBuildingMetadataAdapter.Entrance
                                                ::anchorId)
                                .distinct()
                                .count()
                        == entrances.size(),
                "Catalog entrance closure contains duplicate IDs");
        // A TreeMap keyed by connector ID is built while validating each frontage. Entrances are
        // later checked against it, and the primary alias is resolved through it.
        TreeMap<String, CityBuildingMetadataAdapter.RoadFrontage> frontages =
                new TreeMap<>();
        for (Map.Entry<String, CityBuildingMetadataAdapter.RoadFrontage> entry :
                Objects.requireNonNull(profile.roadFrontages(), "catalog road frontages").entrySet()) {
            CityBuildingMetadataAdapter.RoadFrontage frontage =
                    Objects.requireNonNull(entry.getValue(), "catalog road frontage");
            // Each map key must equal the connector ID stored in its frontage, so lookups by key
            // and by connectorId agree.
            require(
                    entry.getKey().equals(frontage.connectorId()),
                    "Catalog road-frontage key differs from its connector ID");
            require(
                    frontages.put(entry.getKey(), frontage) == null,
                    "Catalog road frontage contains duplicate IDs");
            // Both the frontage position and its road surface Y must lie inside the source box, so
            // the vertical offset derived from the primary frontage keeps that surface inside the
            // translated range.
            require(
                    within(frontage.position(), minimum, maximum),
                    "Catalog road frontage lies outside its source bounds: "
                            + frontage.connectorId());
            require(
                    frontage.roadSurfaceY() >= minimum.y()
                            && frontage.roadSurfaceY() <= maximum.y(),
                    "Catalog road-frontage surface lies outside its source bounds: "
                            + frontage.connectorId());
            // A frontage facing north or south runs along X and must span the full source width.
            // East and west frontages run along Z and must span the full source depth.
            int expectedLotWidth =
                    switch (frontage.side()) {
                        case NORTH, SOUTH -> sourceWidth;
                        case EAST, WEST -> sourceDepth;
                    };
            require(
                    frontage.requiredLotWidth() == expectedLotWidth,
                    "Catalog road-frontage lot width differs from its source bounds: "
                            + frontage.connectorId());
        }
        require(!frontages.isEmpty(), "Catalog road-frontage closure is empty");
        // Every entrance must lie inside the source box and point at a frontage present in the
        // closure. This is what allows transformBound to look up every entrance's world frontage.
        for (CityBuildingMetadataAdapter.Entrance entrance : entrances) {
            require(
                    within(entrance.position(), minimum, maximum),
                    "Catalog entrance lies outside its source bounds: "
                            + entrance.anchorId());
            require(
                    frontages.containsKey(entrance.roadFrontageId()),
                    "Catalog entrance references a missing road frontage: "
                            + entrance.anchorId());
        }
        // The profile's separate primaryEntrance field must be a member of the entrance list and
        // be flagged primary.
        require(
                entrances.contains(profile.primaryEntrance())
                        && profile.primaryEntrance().primary(),
                "Catalog primary-entrance alias differs from the entrance closure");
        // The profile's primary roadFrontage must be the frontage its primary entrance points to.
        // The vertical offset is taken from this frontage's road surface.
        require(
                profile.roadFrontage().equals(
                        frontages.get(profile.primaryEntrance().roadFrontageId())),
                "Catalog primary-frontage alias differs from the entrance closure");
        // The trader anchor, when present, must also fall inside the source box.
        profile.traderMain().ifPresent(trader -> {
            Objects.requireNonNull(trader, "catalog trader anchor");
            require(
                    within(trader.position(), minimum, maximum),
                    "Catalog trader anchor lies outside its source bounds: "
                            + trader.anchorId());
        });
        return new SourceGeometry(
                minimum,
                maximum,
                sourceWidth,
                sourceHeight,
                sourceDepth,
                envelopeWidth,
                envelopeDepth,
                padding);
    }

    /**
     * Checks that the resolved pad is this building, in an allowed rotation, sized to the rotated
     * footprint, and has its access point where the rotated primary entrance lands.
     */
    private static void validatePadBinding(
            CityBuildingMetadataAdapter.Profile profile,
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            SourceGeometry geometry) {
        require(
                profile.id().toString().equals(pad.buildingId()),
                "Resolved pad building differs from the catalog profile");
        require(
                profile.nativeFootprint().multibuildingId()
                        .toString().equals(pad.multibuildingId()),
                "Resolved pad multibuilding differs from the catalog profile");
        // Only the primary frontage's allowed rotations govern the placement; other frontages'
        // rotation sets are carried but not checked here.
        require(
                profile.roadFrontage().allowedRotations()
                        .contains(pad.rotation()),
                "Resolved pad rotation is not allowed by the primary road frontage");
        // East and west are quarter turns that swap the X and Z extents. For dimX 2 and dimZ 1, an
        // EAST pad must be 1 by 2 tiles, which is 16 by 32 blocks.
        boolean quarterRotation =
                pad.rotation() == CityBuildingMetadataAdapter.Direction.EAST
                        || pad.rotation() == CityBuildingMetadataAdapter.Direction.WEST;
        int expectedTileWidth =
                quarterRotation
                        ? profile.nativeFootprint().dimZ()
                        : profile.nativeFootprint().dimX();
        int expectedTileDepth =
                quarterRotation
                        ? profile.nativeFootprint().dimX()
                        : profile.nativeFootprint().dimZ();
        require(
                pad.widthTiles() == expectedTileWidth
                        && pad.depthTiles() == expectedTileDepth
                        && pad.width() == Math.multiplyExact(expectedTileWidth, CHUNK_SIZE)
                        && pad.depth() == Math.multiplyExact(expectedTileDepth, CHUNK_SIZE),
                "Resolved pad dimensions differ from the rotated catalog footprint");
        // The primary entrance's horizontal position is projected with the same envelope rotation
        // used for every other point, and the result is then offset by the pad origin.
        HorizontalPosition rotatedAccess =
                projectHorizontal(
                        profile.primaryEntrance().position().x(),
                        profile.primaryEntrance().position().z(),
                        geometry.envelopeWidth(),
                        geometry.envelopeDepth(),
                        pad.rotation());
        int expectedAccessX = Math.addExact(pad.origin().x(), rotatedAccess.x());
        int expectedAccessZ = Math.addExact(pad.origin().z(), rotatedAccess.z());
        // Facings use the ordinal-sum rotation in rotate, so the expected facing follows
        // Direction's declaration order.
        CityBuildingMetadataAdapter.Direction expectedFacing =
                rotate(profile.primaryEntrance().facing(), pad.rotation());
        require(
                pad.accessX() == expectedAccessX
                        && pad.accessZ() == expectedAccessZ
                        && pad.accessFacing() == expectedFacing,
                "Resolved pad primary access differs from the catalog profile");
    }

    /**
     * Copies a frontage into world form. Its position is rotated and translated, its side is
     * rotated, and its road surface Y is shifted by the same vertical offset. Widths, distances,
     * road profile and the rotation set are carried over unchanged.
     */
    private static WorldRoadFrontage transformFrontage(
            CityBuildingMetadataAdapter.RoadFrontage frontage,
            SourceGeometry geometry,
            CoordinateFrame frame) {
        return new WorldRoadFrontage(
                frontage.connectorId(),
                transformPosition(frontage.position(), geometry, frame),
                rotate(frontage.side(), frame.rotation()),
                frontage.connectionCategory(),
                frontage.connectorWidth(),
                frontage.requiredRoadProfile().toString(),
                frontage.requiredLotWidth(),
                frontage.distanceToRoadEdge(),
                projectVertical(
                        frontage.roadSurfaceY(),
                        frame.absoluteSourceOffsetY()),
                frontage.allowedRotations());
    }

    /**
     * Maps one local point into world coordinates using the precomputed SourceGeometry. It checks
     * the point against the source box before projecting, then checks the result against the pad's
     * X/Z box and the translated source Y range.
     */
    private static WorldPosition transformPosition(
            CityBuildingMetadataAdapter.LocalPosition position,
            SourceGeometry geometry,
            CoordinateFrame frame) {
        require(
                within(position, geometry.minimum(), geometry.maximum()),
                "Catalog position lies outside its source bounds");
        // The rotation is applied inside the full envelope, not the source box, so padding is
        // carried along and a point keeps its distance from the envelope edges.
        HorizontalPosition rotated =
                projectHorizontal(
                        position.x(),
                        position.z(),
                        geometry.envelopeWidth(),
                        geometry.envelopeDepth(),
                        frame.rotation());
        WorldPosition world =
                new WorldPosition(
                        Math.addExact(frame.padOrigin().x(), rotated.x()),
                        projectVertical(
                                position.y(), frame.absoluteSourceOffsetY()),
                        Math.addExact(frame.padOrigin().z(), rotated.z()));
        // With valid inputs, the projection always lands inside the pad. This guard catches a
        // frame whose pad size does not match the envelope.
        require(
                world.x() >= frame.padOrigin().x()
                        && world.x() <= frame.worldMaximumX()
                        && world.z() >= frame.padOrigin().z()
                        && world.z() <= frame.worldMaximumZ()
                        && world.y()
                                >= frame.translatedSourceMinimumY()
                        && world.y()
                                <= frame.translatedSourceMaximumY(),
                "Transformed catalog position escapes its resolved building pad");
        return world;
    }

    /**
     * Transforms a local box into the world box that encloses it. The bounds must lie inside the
     * frame's source box before projection.
     */
    private static WorldBounds transformBounds(
            CityBuildingMetadataAdapter.LocalBounds bounds,
            CoordinateFrame frame) {
        Objects.requireNonNull(bounds, "catalog local bounds");
        Objects.requireNonNull(frame, "catalog coordinate frame");
        require(
                within(
                                bounds.minimum(),
                                frame.sourceMinimum(),
                                frame.sourceMaximum())
                        && within(
                                bounds.maximum(),
                                frame.sourceMinimum(),
                                frame.sourceMaximum()),
                "Catalog conservative bounds escape the native source bounds");
        // All four horizontal corners are projected because rotation can swap or reverse axes.
        // Under SOUTH, local minimum x 2 and maximum x 29 in a 32-wide envelope become 29 and 2,
        // so the minimum has to be recomputed from the corners.
        List<HorizontalPosition> corners =
                List.of(
                        projectHorizontal(
                                bounds.minimum().x(),
                                bounds.minimum().z(),
                                frame.sourceEnvelopeWidth(),
                                frame.sourceEnvelopeDepth(),
                                frame.rotation()),
                        projectHorizontal(
                                bounds.minimum().x(),
                                bounds.maximum().z(),
                                frame.sourceEnvelopeWidth(),
                                frame.sourceEnvelopeDepth(),
                                frame.rotation()),
                        projectHorizontal(
                                bounds.maximum().x(),
                                bounds.minimum().z(),
                                frame.sourceEnvelopeWidth(),
                                frame.sourceEnvelopeDepth(),
                                frame.rotation()),
                        projectHorizontal(
                                bounds.maximum().x(),
                                bounds.maximum().z(),
                                frame.sourceEnvelopeWidth(),
                                frame.sourceEnvelopeDepth(),
                                frame.rotation()));
        // Min and max over the corners restore minimum <= maximum, which the WorldBounds
        // constructor requires. Y needs no such step because it is only shifted.
        int minimumHorizontalX =
                corners.stream().mapToInt(HorizontalPosition::x).min().orElseThrow();
        int maximumHorizontalX =
                corners.stream().mapToInt(HorizontalPosition::x).max().orElseThrow();
        int minimumHorizontalZ =
                corners.stream().mapToInt(HorizontalPosition::z).min().orElseThrow();
        int maximumHorizontalZ =
                corners.stream().mapToInt(HorizontalPosition::z).max().orElseThrow();
        return new WorldBounds(
                new WorldPosition(
                        Math.addExact(frame.padOrigin().x(), minimumHorizontalX),
                        projectVertical(
                                bounds.minimum().y(),
                                frame.absoluteSourceOffsetY()),
                        Math.addExact(frame.padOrigin().z(), minimumHorizontalZ)),
                new WorldPosition(
                        Math.addExact(frame.padOrigin().x(), maximumHorizontalX),
                        projectVertical(
                                bounds.maximum().y(),
                                frame.absoluteSourceOffsetY()),
                        Math.addExact(frame.padOrigin().z(), maximumHorizontalZ)));
    }

    /**
     * Carries the foundation type and depth over unchanged and moves any bounds and custom
     * positions into world coordinates. The WorldFoundationSpec constructor then checks the
     * type-specific rules.
     */
    private static WorldFoundationSpec transformFoundation(
            CityBuildingMetadataAdapter.FoundationSpec foundation,
            CoordinateFrame frame) {
        Objects.requireNonNull(foundation, "catalog foundation specification");
        Optional<WorldBounds> bounds =
                foundation.bounds()
                        .map(local -> transformBounds(local, frame));
        // Positions use the overload that takes only the frame and are put in WorldPosition order,
        // which is the order in which they are hashed later.
        List<WorldPosition> customPositions =
                foundation.customPositions().stream()
                        .map(position -> transformPosition(position, frame))
                        .sorted()
                        .toList();
        return new WorldFoundationSpec(
                foundation.type(), bounds, foundation.maximumDepth(), customPositions);
    }

    /**
     * Package-visible so a basement scan can be transformed on its own. Only the bounds and
     * entrance positions are moved; the counts, status, confidence, review issues and content hash
     * are copied unchanged.
     */
    static WorldBasementScan transformBasementScan(
            CityBuildingMetadataAdapter.BasementScan scan,
            CoordinateFrame frame) {
        Objects.requireNonNull(scan, "catalog basement scan");
        Optional<WorldBounds> bounds =
                scan.bounds().map(local -> transformBounds(local, frame));
        List<WorldPosition> entrances =
                scan.entrancePositions().stream()
                        .map(position -> transformPosition(position, frame))
                        .sorted()
                        .toList();
        return new WorldBasementScan(
                scan.schemaVersion(),
                scan.completed(),
                scan.status(),
                scan.hasBasement(),
                bounds,
                scan.accessible(),
                entrances,
                scan.blockCount(),
                scan.roomCount(),
                scan.confidence(),
                scan.reviewIssues(),
                scan.contentHash());
    }

    /**
     * Checks that every transformed Y, of the authored box, the foundation and the basement, falls
     * within the world pin's half-open range [min, maxExclusive). The check is against the pinned
     * world height, which is separate from the pad-local range transformPosition enforces.
     */
    static void validateWorldVerticalClosure(
            WorldBounds authoredSourceBounds,
            WorldFoundationSpec foundation,
            WorldBasementScan basementScan,
            int worldMinimumY,
            int worldMaximumYExclusive) {
        Objects.requireNonNull(authoredSourceBounds, "authored source bounds");
        Objects.requireNonNull(foundation, "world foundation specification");
        Objects.requireNonNull(basementScan, "world basement scan");
        // A pin with min >= maxExclusive contains no Y at all, so it is rejected before the
        // individual checks.
        require(
                worldMinimumY < worldMaximumYExclusive,
                "Pinned world vertical domain is empty or inverted");
        requireWithinWorldPin(
                authoredSourceBounds,
                worldMinimumY,
                worldMaximumYExclusive,
                "Translated authored source AABB");
        foundation.conservativeBounds().ifPresent(bounds ->
                requireWithinWorldPin(
                        bounds,
                        worldMinimumY,
                        worldMaximumYExclusive,
                        "Transformed foundation bounds"));
        foundation.customPositions().forEach(position ->
                requireWithinWorldPin(
                        position,
                        worldMinimumY,
                        worldMaximumYExclusive,
                        "Transformed foundation custom position"));
        basementScan.conservativeBounds().ifPresent(bounds ->
                requireWithinWorldPin(
                        bounds,
                        worldMinimumY,
                        worldMaximumYExclusive,
                        "Transformed basement bounds"));
        basementScan.entrancePositions().forEach(position ->
                requireWithinWorldPin(
                        position,
                        worldMinimumY,
                        worldMaximumYExclusive,
                        "Transformed basement entrance"));
    }

    /**
     * For a box, only minimum.y and maximum.y need checking, because WorldBounds guarantees
     * minimum <= maximum.
     */
    private static void requireWithinWorldPin(
            WorldBounds bounds,
            int worldMinimumY,
            int worldMaximumYExclusive,
            String label) {
        require(
                bounds.minimum().y() >= worldMinimumY
                        && bounds.maximum().y() < worldMaximumYExclusive,
                label
                        + " escapes pinned world vertical domain ["
                        + worldMinimumY
                        + ", "
                        + worldMaximumYExclusive
                        + ")");
    }

    private static void requireWithinWorldPin(
            WorldPosition position,
            int worldMinimumY,
            int worldMaximumYExclusive,
            String label) {
        require(
                position.y() >= worldMinimumY
                        && position.y() < worldMaximumYExclusive,
                label
                        + " escapes pinned world vertical domain ["
                        + worldMinimumY
                        + ", "
                        + worldMaximumYExclusive
                        + ")");
    }

    /**
     * Same mapping as the SourceGeometry overload, but it reads the source box and envelope from
     * the frame alone. This lets the foundation and basement transforms work without a
     * SourceGeometry.
     */
    private static WorldPosition transformPosition(
            CityBuildingMetadataAdapter.LocalPosition position,
            CoordinateFrame frame) {
        require(
                within(position, frame.sourceMinimum(), frame.sourceMaximum()),
                "Catalog position lies outside its source bounds");
        HorizontalPosition rotated =
                projectHorizontal(
                        position.x(),
                        position.z(),
                        frame.sourceEnvelopeWidth(),
                        frame.sourceEnvelopeDepth(),
                        frame.rotation());
        WorldPosition world =
                new WorldPosition(
                        Math.addExact(frame.padOrigin().x(), rotated.x()),
                        projectVertical(
                                position.y(), frame.absoluteSourceOffsetY()),
                        Math.addExact(frame.padOrigin().z(), rotated.z()));
        require(
                world.x() >= frame.padOrigin().x()
                        && world.x() <= frame.worldMaximumX()
                        && world.z() >= frame.padOrigin().z()
                        && world.z() <= frame.worldMaximumZ()
                        && world.y()
                                >= frame.translatedSourceMinimumY()
                        && world.y()
                                <= frame.translatedSourceMaximumY(),
                "Transformed catalog position escapes its resolved building pad");
        return world;
    }

    /**
     * Rotates a point within an envelope of the given size around its origin corner and returns
     * the offset inside the rotated pad. The point must lie in [0, width) by [0, depth). Every
     * call site passes the unrotated envelope, and quarter turns return coordinates in the swapped
     * extents.
     */
    static HorizontalPosition projectHorizontal(
            int x,
            int z,
            int envelopeWidth,
            int envelopeDepth,
            CityBuildingMetadataAdapter.Direction rotation) {
        require(
                envelopeWidth >= 1 && envelopeDepth >= 1,
                "Native tile envelope is empty");
        require(
                x >= 0
                        && x < envelopeWidth
                        && z >= 0
                        && z < envelopeDepth,
                "Source position lies outside the padded native tile envelope");
        Objects.requireNonNull(rotation, "placement rotation");
        // The switch is an expression with no default, so the language requires Direction to have
        // exactly these four constants. Adding one breaks compilation here.
        return switch (rotation) {
            case NORTH -> new HorizontalPosition(x, z);
            // A half turn mirrors both axes. In a 32 by 16 envelope, (5, 3) becomes (31-5, 15-3) =
            // (26, 12).
            case SOUTH ->
                    new HorizontalPosition(
                            Math.subtractExact(envelopeWidth - 1, x),
                            Math.subtractExact(envelopeDepth - 1, z));
            // A quarter turn: the new x counts back from the far Z edge and the new z is the old
            // x. In the same envelope, (5, 3) becomes (15-3, 5) = (12, 5), within a 16-wide,
            // 32-deep pad.
            case EAST ->
                    new HorizontalPosition(
                            Math.subtractExact(envelopeDepth - 1, z), x);
            // The opposite quarter turn: the new x is the old z and the new z counts back from the
            // far X edge. (5, 3) becomes (3, 31-5) = (3, 26).
            case WEST ->
                    new HorizontalPosition(
                            z, Math.subtractExact(envelopeWidth - 1, x));
        };
    }

    /**
     * Vertical placement is translation only, with no rotation or scaling. addExact throws on int
     * overflow.
     */
    static int projectVertical(int localY, int absoluteSourceOffsetY) {
        return Math.addExact(localY, absoluteSourceOffsetY);
    }

    /**
     * Rotates a direction by adding ordinals modulo the number of constants, so the result depends
     * on Direction's declaration order. Rotating by the constant with ordinal 0 returns the input
     * unchanged.
     */
    private static CityBuildingMetadataAdapter.Direction rotate(
            CityBuildingMetadataAdapter.Direction direction,
            CityBuildingMetadataAdapter.Direction rotation) {
        CityBuildingMetadataAdapter.Direction[] values =
                CityBuildingMetadataAdapter.Direction.values();
        return values[
                Math.floorMod(
                        direction.ordinal() + rotation.ordinal(), values.length)];
    }

    /**
     * Inclusive length of a range: maximum 29 and minimum 2 give 28. Any result below 1 means an
     * inverted range and is rejected.
     */
    private static int inclusiveSpan(int minimum, int maximum, String label) {
        int result = Math.addExact(Math.subtractExact(maximum, minimum), 1);
        require(result >= 1, label + " is empty or inverted");
        return result;
    }

    /**
     * Number of 16-block tiles needed for a span, rounded up: 1 through 16 give 1, and 17 gives 2.
     * Spans below 1 are rejected.
     */
    private static int chunks(int width) {
        require(width >= 1, "Catalog source span is not positive");
        return Math.addExact(Math.floorDiv(width - 1, CHUNK_SIZE), 1);
    }

    /**
     * Inclusive containment on all three axes. Only the position is null-checked; the minimum and
     * maximum must not be null.
     */
    private static boolean within(
            CityBuildingMetadataAdapter.LocalPosition position,
            CityBuildingMetadataAdapter.LocalPosition minimum,
            CityBuildingMetadataAdapter.LocalPosition maximum) {
        Objects.requireNonNull(position, "catalog local position");
        return position.x() >= minimum.x()
                && position.x() <= maximum.x()
                && position.y() >= minimum.y()
                && position.y() <= maximum.y()
                && position.z() >= minimum.z()
                && position.z() <= maximum.z();
    }

    /**
     * Hashes every profile field that affects placement into a SHA-256 digest as name/value pairs.
     * Lists are preceded by their counts and written in sorted or index order, so the root does
     * not depend on collection iteration order.
     */
    private static String profileRoot(
            CityBuildingMetadataAdapter.Profile profile) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", PROFILE_SCHEMA);
        field(digest, "revision", PROFILE_REVISION);
        field(digest, "building_id", profile.id().toString());
        field(digest, "category", profile.category().value());
        field(digest, "placement_band", profile.placementBand().value());
        // Location roles are hashed sorted by their string value, so two profiles listing the same
        // roles in a different order produce the same root.
        List<String> roles =
                profile.allowedLocationRoles().stream()
                        .map(role -> role.value())
                        .sorted()
                        .toList();
        field(digest, "allowed_location_role_count", roles.size());
        roles.forEach(role -> field(digest, "allowed_location_role", role));
        field(digest, "cap_group", profile.capGroup().value());
        field(digest, "cap_limit", profile.capLimit());
        field(
                digest,
                "multibuilding_id",
                profile.nativeFootprint().multibuildingId().toString());
        field(digest, "dimension_x_tiles", profile.nativeFootprint().dimX());
        field(digest, "dimension_z_tiles", profile.nativeFootprint().dimZ());
        position(digest, "source_minimum", profile.nativeFootprint().sourceMinimum());
        position(digest, "source_maximum", profile.nativeFootprint().sourceMaximum());
        List<List<String>> tiles = profile.nativeFootprint().tileBuildings();
        field(digest, "tile_column_count", tiles.size());
        // Each column's index and length are hashed before its entries, so a reshaped grid holding
        // the same IDs still changes the root.
        for (int x = 0; x < tiles.size(); x++) {
            List<String> column = tiles.get(x);
            field(digest, "tile_column_x", x);
            field(digest, "tile_column_depth", column.size());
            for (int z = 0; z < column.size(); z++) {
                field(digest, "tile_z", z);
                field(digest, "tile_native_building_id", column.get(z));
            }
        }
        CityBuildingMetadataAdapter.FoundationSpec foundation =
                profile.foundation();
        field(digest, "foundation_type", foundation.type().name());
        field(
                digest,
                "foundation_bounds_present",
                foundation.bounds().isPresent());
        foundation.bounds().ifPresent(bounds ->
                localBounds(digest, "foundation_conservative_bounds", bounds));
        field(
                digest,
                "foundation_maximum_depth",
                foundation.maximumDepth());
        field(
                digest,
                "foundation_custom_position_count",
                foundation.customPositions().size());
        foundation.customPositions().forEach(position ->
                position(digest, "foundation_custom_position", position));
        CityBuildingMetadataAdapter.BasementScan basement =
                profile.basementScan();
        field(
                digest,
                "basement_scan_schema_version",
                basement.schemaVersion());
        field(
                digest,
                "basement_scan_completed",
                basement.completed());
        field(digest, "basement_status", basement.status().name());
        field(digest, "basement_present", basement.hasBasement());
        field(
                digest,
                "basement_bounds_present",
                basement.bounds().isPresent());
        basement.bounds().ifPresent(bounds ->
                localBounds(digest, "basement_conservative_bounds", bounds));
        field(digest, "basement_minimum_y", basement.minimumY());
        field(digest, "basement_maximum_y", basement.maximumY());
        field(digest, "basement_accessible", basement.accessible());
        field(
                digest,
                "basement_entrance_position_count",
                basement.entrancePositions().size());
        basement.entrancePositions().forEach(position ->
                position(digest, "basement_entrance_position", position));
        field(digest, "basement_block_count", basement.blockCount());
        field(digest, "basement_room_count", basement.roomCount());
        // Double.toHexString gives an exact textual form of the double, so the hash does not
        // depend on decimal rounding.
        field(
                digest,
                "basement_confidence_hex",
                Double.toHexString(basement.confidence()));
        field(
                digest,
                "basement_review_issue_count",
                basement.reviewIssues().size());
        basement.reviewIssues().forEach(issue ->
                field(digest, "basement_review_issue", issue));
        field(digest, "basement_content_sha256", basement.contentHash());
        List<CityBuildingMetadataAdapter.Entrance> entrances =
                profile.entrances().stream().sorted(ENTRANCE_ORDER).toList();
        field(digest, "entrance_count", entrances.size());
        for (CityBuildingMetadataAdapter.Entrance entrance : entrances) {
            field(digest, "entrance_anchor_id", entrance.anchorId());
            field(digest, "entrance_facing", entrance.facing().name());
            position(digest, "entrance_position", entrance.position());
            field(
                    digest,
                    "entrance_road_frontage_id",
                    entrance.roadFrontageId());
            field(digest, "entrance_primary", entrance.primary());
            field(
                    digest,
                    "entrance_required_free_width",
                    entrance.requiredFreeWidth());
            field(
                    digest,
                    "entrance_required_free_height",
                    entrance.requiredFreeHeight());
        }
        field(
                digest,
                "primary_entrance_anchor_id",
                profile.primaryEntrance().anchorId());
        List<CityBuildingMetadataAdapter.RoadFrontage> frontages =
                profile.roadFrontages().values().stream()
                        .sorted(FRONTAGE_ORDER)
                        .toList();
        field(digest, "road_frontage_count", frontages.size());
        for (CityBuildingMetadataAdapter.RoadFrontage frontage : frontages) {
            field(
                    digest,
                    "frontage_connector_id",
                    frontage.connectorId());
            field(
                    digest,
                    "frontage_side",
                    frontage.side().name());
            position(
                    digest,
                    "frontage_position",
                    frontage.position());
            field(
                    digest,
                    "frontage_connection_category",
                    frontage.connectionCategory());
            field(
                    digest,
                    "frontage_connector_width",
                    frontage.connectorWidth());
            field(
                    digest,
                    "frontage_required_road_profile",
                    frontage.requiredRoadProfile().toString());
            field(
                    digest,
                    "frontage_required_lot_width",
                    frontage.requiredLotWidth());
            field(
                    digest,
                    "frontage_distance_to_road_edge",
                    frontage.distanceToRoadEdge());
            field(
                    digest,
                    "frontage_road_surface_y",
                    frontage.roadSurfaceY());
            List<CityBuildingMetadataAdapter.Direction> rotations =
                    orderedDirections(frontage.allowedRotations());
            field(
                    digest,
                    "frontage_allowed_rotation_count",
                    rotations.size());
            rotations.forEach(rotation ->
                    field(digest, "frontage_allowed_rotation", rotation.name()));
        }
        field(
                digest,
                "primary_road_frontage_id",
                profile.roadFrontage().connectorId());
        Optional<CityBuildingMetadataAdapter.TraderAnchor> trader =
                profile.traderMain();
        field(digest, "trader_anchor_present", trader.isPresent());
        trader.ifPresent(anchor -> {
            field(digest, "trader_anchor_id", anchor.anchorId());
            position(digest, "trader_position", anchor.position());
            field(digest, "trader_role", anchor.role().value());
        });
        // HexFormat.of() emits lowercase hex, which matches the 64-character pattern that
        // requireRoot accepts.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Hashes every resolved-pad field read by the transform or carried in the receipt. Any change
     * to rotation, origin, size, access point or primary frontage therefore changes
     * resolvedBuildingPadRootSha256.
     */
    private static String padRoot(
            ExactTerracePadResolver.ResolvedBuildingPad pad) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", PAD_SCHEMA);
        field(digest, "revision", PAD_REVISION);
        field(digest, "pad_id", pad.id());
        field(digest, "owner_id", pad.ownerId());
        field(digest, "zone_pool_id", pad.zonePoolId());
        field(digest, "building_id", pad.buildingId());
        field(digest, "multibuilding_id", pad.multibuildingId());
        field(
                digest,
                "catalog_building_evidence_root_sha256",
                pad.catalogBuildingEvidenceRootSha256());
        field(digest, "rotation", pad.rotation().name());
        field(digest, "width_tiles", pad.widthTiles());
        field(digest, "depth_tiles", pad.depthTiles());
        field(digest, "origin_x", pad.origin().x());
        field(digest, "origin_z", pad.origin().z());
        field(digest, "width", pad.width());
        field(digest, "depth", pad.depth());
        field(digest, "surface_y", pad.surfaceY());
        field(digest, "access_x", pad.accessX());
        field(digest, "access_z", pad.accessZ());
        field(digest, "access_facing", pad.accessFacing().name());
        field(
                digest,
                "primary_road_frontage_id",
                pad.primaryRoadFrontageId());
        field(digest, "primary_road_frontage_x", pad.primaryRoadFrontageX());
        field(digest, "primary_road_frontage_z", pad.primaryRoadFrontageZ());
        field(
                digest,
                "primary_road_frontage_side",
                pad.primaryRoadFrontageSide().name());
        field(digest, "primary_trader", pad.primaryTrader());
        field(digest, "inside_city", pad.insideCity());
        field(
                digest,
                "distance_from_city_border_blocks",
                pad.distanceFromCityBorderBlocks());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Computes the receipt's own root from its header constants and all of its contents, in a
     * fixed order. The nested records append their own labelled fields through their
     * writeCanonical methods, and lists are preceded by their counts.
     */
    private static String receiptRoot(Receipt receipt) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SCHEMA);
        field(digest, "revision", REVISION);
        field(digest, "stage", receipt.stage().name());
        field(digest, "status", receipt.status().name());
        field(digest, "runtime_eligible", receipt.runtimeEligible());
        field(
                digest,
                "authorizes_materialization",
                receipt.authorizesMaterialization());
        field(digest, "building_id", receipt.buildingId());
        field(digest, "pad_id", receipt.padId());
        field(
                digest,
                "catalog_demand_receipt_root_sha256",
                receipt.catalogDemandReceiptRootSha256());
        field(
                digest,
                "exact_pad_resolution_receipt_root_sha256",
                receipt.exactPadResolutionReceiptRootSha256());
        field(
                digest,
                "planning_basis_root_sha256",
                receipt.planningBasisRootSha256());
        field(
                digest,
                "world_pin_identity_root_sha256",
                receipt.worldPinIdentityRootSha256());
        // The lostCities evidence writes its two roots under their own labels here, between the
        // world-pin root and the profile root.
        receipt.lostCities().writeCanonical(digest);
        field(
                digest,
                "catalog_profile_root_sha256",
                receipt.catalogProfileRootSha256());
        field(
                digest,
                "catalog_building_evidence_root_sha256",
                receipt.catalogBuildingEvidenceRootSha256());
        field(
                digest,
                "resolved_building_pad_root_sha256",
                receipt.resolvedBuildingPadRootSha256());
        receipt.frame().writeCanonical(digest);
        receipt.authoredSourceConservativeBounds()
                .writeCanonical(digest, "authored_source_conservative_bounds");
        receipt.foundation().writeCanonical(digest);
        receipt.basementScan().writeCanonical(digest);
        receipt.sourceEnvelopePadding().writeCanonical(digest, "source_envelope_padding");
        receipt.rotatedEnvelopePadding().writeCanonical(digest, "rotated_envelope_padding");
        field(digest, "road_frontage_count", receipt.roadFrontages().size());
        receipt.roadFrontages().forEach(frontage -> frontage.writeCanonical(digest));
        field(digest, "entrance_anchor_count", receipt.entranceAnchors().size());
        receipt.entranceAnchors().forEach(anchor -> anchor.writeCanonical(digest));
        field(
                digest,
                "world_trader_anchor_present",
                receipt.traderAnchor().isPresent());
        receipt.traderAnchor().ifPresent(anchor -> anchor.writeCanonical(digest));
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Writes a local position as three fields named prefix_x, prefix_y and prefix_z.
     */
    private static void position(
            MessageDigest digest,
            String prefix,
            CityBuildingMetadataAdapter.LocalPosition position) {
        field(digest, prefix + "_x", position.x());
        field(digest, prefix + "_y", position.y());
        field(digest, prefix + "_z", position.z());
    }

    private static void localBounds(
            MessageDigest digest,
            String prefix,
            CityBuildingMetadataAdapter.LocalBounds bounds) {
        position(digest, prefix + "_minimum", bounds.minimum());
        position(digest, prefix + "_maximum", bounds.maximum());
    }

    /**
     * Sorts directions by enum ordinal so that a set always hashes in the same order whatever its
     * iteration order. Null elements are rejected.
     */
    private static List<CityBuildingMetadataAdapter.Direction> orderedDirections(
            Set<CityBuildingMetadataAdapter.Direction> directions) {
        return Objects.requireNonNull(directions, "directions").stream()
                .map(direction -> Objects.requireNonNull(direction, "direction"))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toList();
    }

    /**
     * Returns an unmodifiable set in ordinal order. It backs WorldRoadFrontage's allowedRotations,
     * so the stored set is the one built here.
     */
    private static Set<CityBuildingMetadataAdapter.Direction> immutableDirections(
            Set<CityBuildingMetadataAdapter.Direction> directions) {
        return Collections.unmodifiableSet(
                new LinkedHashSet<>(orderedDirections(directions)));
    }

    /**
     * Every field is written as its name followed by its value, so a value cannot be mistaken for
     * a different field with the same content. A null string value fails with the field name as
     * its message.
     */
    private static void field(
            MessageDigest digest, String name, String value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, Objects.requireNonNull(value, name));
    }

    private static void field(MessageDigest digest, String name, int value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, long value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * Booleans are hashed as the int 1 or 0 through the int overload.
     */
    private static void field(MessageDigest digest, String name, boolean value) {
        field(digest, name, value ? 1 : 0);
    }

    /**
     * A canonical root is exactly 64 lowercase hex characters. Uppercase hex, a null value or any
     * other length is rejected, and the value is returned unchanged so that it can be assigned
     * inline.
     */
    private static String requireRoot(String root, String label) {
        require(root != null && root.matches("[0-9a-f]{64}"), label + " is not a canonical SHA-256 root");
        return root;
    }

    /**
     * Both sides are format-checked before they are compared, so the error says which side is
     * malformed rather than only that they differ.
     */
    private static void requireRootEquals(
            String expected, String actual, String label) {
        requireRoot(expected, label + " expected");
        requireRoot(actual, label + " actual");
        require(expected.equals(actual), label + " roots differ");
    }

    /**
     * Single failure path for all validation: every broken rule becomes an
     * IllegalArgumentException carrying the given message.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Single stage value reported by Receipt.stage() and hashed into the receipt root.
     */
    public enum Stage {
        CATALOG_PLACEMENT_TRANSFORM
    }

    /** Lost Cities evidence carried from the pinned world identity. */
    public record LostCitiesEvidence(
            String runtimeRootSha256, String materializationRootSha256) {
        /**
         * The values are passed through a LostCitiesBinding and read back from it, so any checks
         * or normalization in that record's constructor also apply to this evidence.
         */
        public LostCitiesEvidence {
            TerracedWorldPinIdentity.LostCitiesBinding canonical =
                    new TerracedWorldPinIdentity.LostCitiesBinding(
                            runtimeRootSha256, materializationRootSha256);
            runtimeRootSha256 = canonical.runtimeRootSha256();
            materializationRootSha256 =
                    canonical.materializationRootSha256();
        }

        private static LostCitiesEvidence from(
                TerracedWorldPinIdentity.LostCitiesBinding binding) {
            Objects.requireNonNull(binding, "Lost Cities binding");
            return new LostCitiesEvidence(
                    binding.runtimeRootSha256(),
                    binding.materializationRootSha256());
        }

        private void writeCanonical(MessageDigest digest) {
            field(
                    digest,
                    "lost_cities_runtime_root_sha256",
                    runtimeRootSha256);
            field(
                    digest,
                    "lost_cities_materialization_root_sha256",
                    materializationRootSha256);
        }
    }

    /** Native-tile envelope padding around the native-local source bounds. */
    public record EnvelopePadding(
            int westBlocks,
            int eastBlocks,
            int northBlocks,
            int southBlocks) {
        /**
         * Padding counts blocks between the source box and the envelope edge on each side.
         * Negative padding would mean the source box overflows the envelope.
         */
        public EnvelopePadding {
            require(
                    westBlocks >= 0
                            && eastBlocks >= 0
                            && northBlocks >= 0
                            && southBlocks >= 0,
                    "Native envelope padding cannot be negative");
        }

        /**
         * Reassigns the side paddings to match a placement rotation, as projectHorizontal moves
         * points. SOUTH swaps west with east and north with south; EAST makes the old south the
         * new west and the old west the new north; WEST makes the old north the new west and the
         * old east the new north.
         */
        EnvelopePadding rotate(
                CityBuildingMetadataAdapter.Direction rotation) {
            Objects.requireNonNull(rotation, "padding rotation");
            return switch (rotation) {
                case NORTH -> this;
                case SOUTH ->
                        new EnvelopePadding(
                                eastBlocks,
                                westBlocks,
                                southBlocks,
                                northBlocks);
                case EAST ->
                        new EnvelopePadding(
                                southBlocks,
                                northBlocks,
                                westBlocks,
                                eastBlocks);
                case WEST ->
                        new EnvelopePadding(
                                northBlocks,
                                southBlocks,
                                eastBlocks,
                                westBlocks);
            };
        }

        private void writeCanonical(MessageDigest digest, String prefix) {
            field(digest, prefix + "_west_blocks", westBlocks);
            field(digest, prefix + "_east_blocks", eastBlocks);
            field(digest, prefix + "_north_blocks", northBlocks);
            field(digest, prefix + "_south_blocks", southBlocks);
        }
    }

    /**
     * A horizontal offset inside the rotated pad, relative to the pad origin and before the origin
     * is added.
     */
    record HorizontalPosition(int x, int z) {
    }

    /** Exact source and resolved-pad frame used for every transform. */
    public record CoordinateFrame(
            CityBuildingMetadataAdapter.LocalPosition sourceMinimum,
            CityBuildingMetadataAdapter.LocalPosition sourceMaximum,
            NaturalTerrainProfile.Cell padOrigin,
            CityBuildingMetadataAdapter.Direction rotation,
            int padFirstFreeY,
            int worldRoadSurfaceY,
            int absoluteSourceOffsetY,
            int sourceEnvelopeWidth,
            int sourceEnvelopeDepth,
            int rotatedWidth,
            int rotatedDepth,
            int worldMaximumX,
            int worldMaximumZ,
            int translatedSourceMinimumY,
            int translatedSourceMaximumY) {
        /**
         * Each derived component is recomputed from the others and must match, so no inconsistent
         * frame can be built. This covers rotated size from envelope size and rotation, road
         * surface from first free Y, world maxima from origin and rotated size, and translated Y
         * from the source box and offset.
         */
        public CoordinateFrame {
            Objects.requireNonNull(sourceMinimum, "source minimum");
            Objects.requireNonNull(sourceMaximum, "source maximum");
            Objects.requireNonNull(padOrigin, "pad origin");
            Objects.requireNonNull(rotation, "placement rotation");
            require(
                    sourceEnvelopeWidth >= 1
                            && sourceEnvelopeDepth >= 1,
                    "Native source-envelope dimensions must be positive");
            // For a quarter turn, the rotated width must equal the envelope depth and the rotated
            // depth the envelope width; other rotations keep both.
            boolean quarterRotation =
                    rotation == CityBuildingMetadataAdapter.Direction.EAST
                            || rotation == CityBuildingMetadataAdapter.Direction.WEST;
            require(
                    rotatedWidth
                                    == (quarterRotation
                                            ? sourceEnvelopeDepth
                                            : sourceEnvelopeWidth)
                            && rotatedDepth
                                    == (quarterRotation
                                            ? sourceEnvelopeWidth
                                            : sourceEnvelopeDepth),
                    "Rotated placement dimensions differ from the native tile envelope");
            // Holds the frame to the rule used in transformBound: the world road surface is one
            // block below the pad's first free Y.
            require(
                    worldRoadSurfaceY
                            == Math.subtractExact(padFirstFreeY, 1),
                    "World road surface differs from the pad's first-free Y");
            require(
                    worldMaximumX
                                    == Math.addExact(
                                            padOrigin.x(), rotatedWidth - 1)
                            && worldMaximumZ
                                    == Math.addExact(
                                            padOrigin.z(), rotatedDepth - 1),
                    "World placement bounds differ from the coordinate frame");
            require(
                    translatedSourceMinimumY
                                    == Math.addExact(
                                            sourceMinimum.y(),
                                            absoluteSourceOffsetY)
                            && translatedSourceMaximumY
                                    == Math.addExact(
                                            sourceMaximum.y(),
                                            absoluteSourceOffsetY),
                    "Translated source bounds differ from the coordinate frame");
        }

        /**
         * Hashes the frame with frame_-prefixed labels. The origin contributes only X and Z here,
         * because the vertical placement is carried by the Y fields.
         */
        private void writeCanonical(MessageDigest digest) {
            position(digest, "frame_source_minimum", sourceMinimum);
            position(digest, "frame_source_maximum", sourceMaximum);
            field(digest, "frame_pad_origin_x", padOrigin.x());
            field(digest, "frame_pad_origin_z", padOrigin.z());
            field(digest, "frame_rotation", rotation.name());
            field(digest, "frame_pad_first_free_y", padFirstFreeY);
            field(digest, "frame_world_road_surface_y", worldRoadSurfaceY);
            field(digest, "frame_absolute_source_offset_y", absoluteSourceOffsetY);
            field(digest, "frame_source_envelope_width", sourceEnvelopeWidth);
            field(digest, "frame_source_envelope_depth", sourceEnvelopeDepth);
            field(digest, "frame_rotated_width", rotatedWidth);
            field(digest, "frame_rotated_depth", rotatedDepth);
            field(digest, "frame_world_maximum_x", worldMaximumX);
            field(digest, "frame_world_maximum_z", worldMaximumZ);
            field(digest, "frame_translated_source_minimum_y", translatedSourceMinimumY);
            field(digest, "frame_translated_source_maximum_y", translatedSourceMaximumY);
        }
    }

    public record WorldPosition(int x, int y, int z)
            implements Comparable<WorldPosition> {
        /**
         * Orders by x, then y, then z. TreeMap, TreeSet and sorted() rely on this order, and it
         * fixes the order in which position lists are hashed.
         */
        @Override
        public int compareTo(WorldPosition other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(y, other.y);
            }
            return result == 0 ? Integer.compare(z, other.z) : result;
        }

        private void writeCanonical(MessageDigest digest, String prefix) {
            field(digest, prefix + "_x", x);
            field(digest, prefix + "_y", y);
            field(digest, prefix + "_z", z);
        }
    }

    /** Closed transformed authored-envelope bounds in world coordinates. */
    public record WorldBounds(
            WorldPosition minimum,
            WorldPosition maximum) {
        /**
         * Closed bounds: minimum and maximum are both inclusive, and a single block has minimum
         * equal to maximum.
         */
        public WorldBounds {
            Objects.requireNonNull(minimum, "world bounds minimum");
            Objects.requireNonNull(maximum, "world bounds maximum");
            require(
                    minimum.x() <= maximum.x()
                            && minimum.y() <= maximum.y()
                            && minimum.z() <= maximum.z(),
                    "World conservative bounds are inverted");
        }

        /**
         * Inclusive on every face, matching the closed bounds. Used for the custom-position and
         * basement-entrance containment rules.
         */
        public boolean contains(WorldPosition position) {
            Objects.requireNonNull(position, "world position");
            return position.x() >= minimum.x()
                    && position.x() <= maximum.x()
                    && position.y() >= minimum.y()
                    && position.y() <= maximum.y()
                    && position.z() >= minimum.z()
                    && position.z() <= maximum.z();
        }

        private void writeCanonical(MessageDigest digest, String prefix) {
            minimum.writeCanonical(digest, prefix + "_minimum");
            maximum.writeCanonical(digest, prefix + "_maximum");
        }
    }

    /**
     * Classifies a foundation by whether its cells have exact runtime meaning; runtimeCapability
     * maps each foundation type to one of these.
     */
    public enum FoundationRuntimeCapability {
        /** No supplemental foundation cells. */
        NO_SUPPLEMENTAL_CELLS,
        /** Exact footprint-fill cells. */
        EXACT_FOOTPRINT_FILL_CELLS,
        /** Metadata only; no exact runtime cell semantics. */
        METADATA_ONLY_UNSUPPORTED
    }

    public record WorldFoundationSpec(
            CityBuildingMetadataAdapter.FoundationType type,
            Optional<WorldBounds> conservativeBounds,
            int maximumDepth,
            List<WorldPosition> customPositions) {
        /**
         * Custom canonical constructor that normalizes and validates together. It stores a sorted
         * copy of the positions and a non-null Optional, and enforces per-type rules: NONE carries
         * no bounds, depth or positions; every other type needs bounds and a positive depth; only
         * CUSTOM has positions, and it must have at least one.
         */
        public WorldFoundationSpec(
                CityBuildingMetadataAdapter.FoundationType type,
                Optional<WorldBounds> conservativeBounds,
                int maximumDepth,
                List<WorldPosition> customPositions) {
            Objects.requireNonNull(type, "world foundation type");
            Optional<WorldBounds> bounds =
                    Objects.requireNonNull(conservativeBounds, "world foundation bounds")
                            .map(value -> Objects.requireNonNull(value, "world foundation bounds value"));
            require(
                    maximumDepth >= 0,
                    "World foundation maximum depth is negative");
            List<WorldPosition> positions =
                    Objects.requireNonNull(
                                    customPositions,
                                    "world foundation custom positions")
                            .stream()
                            .map(position -> Objects.requireNonNull(position, "world foundation custom position"))
                            .sorted()
                            .toList();
            // Duplicates are detected by comparing the set size with the list size. Because the
            // positions are already sorted, a duplicate pair would also sit side by side.
            require(
                    new LinkedHashSet<>(positions).size() == positions.size(),
                    "World foundation custom positions are duplicated");
            if (type
                    == CityBuildingMetadataAdapter.FoundationType.NONE) {
                require(
                        bounds.isEmpty()
                                && maximumDepth == 0
                                && positions.isEmpty(),
                        "NONE world foundation contains work metadata");
            } else {
                require(
                        bounds.isPresent() && maximumDepth > 0,
                        "Non-empty world foundation lacks bounds or positive depth");
            }
            // Custom positions must fall inside the conservative bounds whenever bounds exist,
            // using the closed bounds' contains.
            if (bounds.isPresent()) {
                WorldBounds conservative = bounds.orElseThrow();
                for (WorldPosition position : positions) {
                    require(
                            conservative.contains(position),
                            "World foundation custom position escapes its conservative bounds");
                }
            }
            if (type
                    == CityBuildingMetadataAdapter.FoundationType.CUSTOM) {
                require(
                        !positions.isEmpty(),
                        "CUSTOM world foundation requires custom positions");
            } else {
                require(
                        positions.isEmpty(),
                        type + " world foundation contains custom positions");
            }
            this.type = type;
            this.conservativeBounds = bounds;
            this.maximumDepth = maximumDepth;
            this.customPositions = positions;
        }

        /**
         * The switch is exhaustive over the foundation types. NONE and FOOTPRINT_FILL have an
         * exact runtime meaning; PILLARS, BASEMENT and CUSTOM are metadata only.
         */
        public FoundationRuntimeCapability runtimeCapability() {
            return switch (type) {
                case NONE -> FoundationRuntimeCapability.NO_SUPPLEMENTAL_CELLS;
                case FOOTPRINT_FILL ->
                        FoundationRuntimeCapability.EXACT_FOOTPRINT_FILL_CELLS;
                case PILLARS, BASEMENT, CUSTOM ->
                        FoundationRuntimeCapability.METADATA_ONLY_UNSUPPORTED;
            };
        }

        /**
         * True only for the NONE and FOOTPRINT_FILL types.
         */
        public boolean hasCurrentExactRuntimeCellSemantics() {
            return runtimeCapability()
                    != FoundationRuntimeCapability.METADATA_ONLY_UNSUPPORTED;
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "world_foundation_type", type.name());
            field(digest, "world_foundation_bounds_present", conservativeBounds.isPresent());
            conservativeBounds.ifPresent(bounds -> bounds.writeCanonical(digest, "world_foundation_conservative_bounds"));
            field(digest, "world_foundation_maximum_depth", maximumDepth);
            field(digest, "world_foundation_custom_position_count", customPositions.size());
            customPositions.forEach(position -> position.writeCanonical(digest, "world_foundation_custom_position"));
        }
    }

    public record WorldBasementScan(
            int schemaVersion,
            boolean completed,
            CityBuildingMetadataAdapter.BasementStatus status,
            boolean hasBasement,
            Optional<WorldBounds> conservativeBounds,
            boolean accessible,
            List<WorldPosition> entrancePositions,
            int blockCount,
            int roomCount,
            double confidence,
            List<String> reviewIssues,
            String contentHash) {
        /**
         * Accepts only a completed version-1 scan with no review issues, counters that are not
         * negative, a finite confidence in [0, 1], and a well-formed 64-hex content hash. The
         * status then decides which metadata must be present and which must be absent.
         */
        public WorldBasementScan(
                int schemaVersion,
                boolean completed,
                CityBuildingMetadataAdapter.BasementStatus status,
                boolean hasBasement,
                Optional<WorldBounds> conservativeBounds,
                boolean accessible,
                List<WorldPosition> entrancePositions,
                int blockCount,
                int roomCount,
                double confidence,
                List<String> reviewIssues,
                String contentHash) {
            require(
                    schemaVersion == 1 && completed,
                    "World basement scan is not completed schema version 1");
            Objects.requireNonNull(status, "world basement status");
            Optional<WorldBounds> bounds =
                    Objects.requireNonNull(conservativeBounds, "world basement bounds").map(value -> Objects.requireNonNull(value, "world basement bounds value"));
            List<WorldPosition> entrances =
                    Objects.requireNonNull(
                                    entrancePositions,
                                    "world basement entrances")
                            .stream()
                            .map(position -> Objects.requireNonNull(position, "world basement entrance"))
                            .sorted()
                            .toList();
            require(
                    new LinkedHashSet<>(entrances).size()
                            == entrances.size(),
                    "World basement entrances are duplicated");
            require(
                    blockCount >= 0
                            && roomCount >= 0
                            && Double.isFinite(confidence)
                            && confidence >= 0.0D
                            && confidence <= 1.0D,
                    "World basement counters/confidence are invalid");
            List<String> issues =
                    List.copyOf(
                            Objects.requireNonNull(
                                    reviewIssues,
                                    "world basement review issues"));
            // A scan that still lists review issues is rejected outright; only an empty issue list
            // gets through.
            require(
                    issues.isEmpty(),
                    "World basement scan has unresolved review issues");
            String digest =
                    requireRoot(
                            contentHash,
                            "world basement content digest");
            // NO_BASEMENT requires every basement field to be empty or zero, so a scan cannot be
            // both without a basement and carry basement data.
            if (status
                    == CityBuildingMetadataAdapter.BasementStatus
                            .NO_BASEMENT) {
                require(
                        !hasBasement
                                && bounds.isEmpty()
                                && !accessible
                                && entrances.isEmpty()
                                && blockCount == 0
                                && roomCount == 0,
                        "NO_BASEMENT world scan contains basement metadata");
            } else {
                // Any status other than NO_BASEMENT is treated as having a basement, so bounds are
                // mandatory for those statuses.
                WorldBounds conservative =
                        bounds.orElseThrow(
                                () ->
                                        new IllegalArgumentException(
                                                "BASEMENT world scan lacks bounds"));
                // A basement must be present, accessible, have at least one entrance, at least 8
                // blocks and at least 1 room, and every entrance must lie inside its bounds.
                require(
                        hasBasement
                                && accessible
                                && !entrances.isEmpty()
                                && blockCount >= 8
                                && roomCount >= 1
                                && entrances.stream()
                                        .allMatch(conservative::contains),
                        "BASEMENT world scan is incomplete");
            }
            this.schemaVersion = schemaVersion;
            this.completed = completed;
            this.status = status;
            this.hasBasement = hasBasement;
            this.conservativeBounds = bounds;
            this.accessible = accessible;
            this.entrancePositions = entrances;
            this.blockCount = blockCount;
            this.roomCount = roomCount;
            this.confidence = confidence;
            this.reviewIssues = issues;
            this.contentHash = digest;
        }

        private void writeCanonical(MessageDigest digest) {
            field(
                    digest,
                    "world_basement_scan_schema_version",
                    schemaVersion);
            field(
                    digest,
                    "world_basement_scan_completed",
                    completed);
            field(digest, "world_basement_status", status.name());
            field(digest, "world_basement_present", hasBasement);
            field(
                    digest,
                    "world_basement_bounds_present",
                    conservativeBounds.isPresent());
            conservativeBounds.ifPresent(bounds ->
                    bounds.writeCanonical(digest, "world_basement_conservative_bounds"));
            field(digest, "world_basement_accessible", accessible);
            field(digest, "world_basement_entrance_count", entrancePositions.size());
            entrancePositions.forEach(position ->
                    position.writeCanonical(digest, "world_basement_entrance"));
            field(digest, "world_basement_block_count", blockCount);
            field(digest, "world_basement_room_count", roomCount);
            field(
                    digest,
                    "world_basement_confidence_hex",
                    Double.toHexString(confidence));
            field(
                    digest,
                    "world_basement_review_issue_count",
                    reviewIssues.size());
            reviewIssues.forEach(issue ->
                    field(digest, "world_basement_review_issue", issue));
            field(digest, "world_basement_content_sha256", contentHash);
        }
    }

    public record WorldRoadFrontage(
            String connectorId,
            WorldPosition position,
            CityBuildingMetadataAdapter.Direction side,
            String connectionCategory,
            int connectorWidth,
            String requiredRoadProfile,
            int requiredLotWidth,
            int distanceToRoadEdge,
            int worldRoadSurfaceY,
            Set<CityBuildingMetadataAdapter.Direction> allowedRotations) {
        /**
         * Stores the rotation set as an ordered, unmodifiable copy built by immutableDirections,
         * and requires at least one allowed rotation. A connector width and road-edge distance of
         * 0 are allowed, but the lot width must be at least 1.
         */
        public WorldRoadFrontage(
                String connectorId,
                WorldPosition position,
                CityBuildingMetadataAdapter.Direction side,
                String connectionCategory,
                int connectorWidth,
                String requiredRoadProfile,
                int requiredLotWidth,
                int distanceToRoadEdge,
                int worldRoadSurfaceY,
                Set<CityBuildingMetadataAdapter.Direction> allowedRotations) {
            String transformedConnectorId =
                    Objects.requireNonNull(connectorId, "frontage connector ID");
            Objects.requireNonNull(position, "frontage world position");
            Objects.requireNonNull(side, "frontage world side");
            String transformedConnectionCategory =
                    Objects.requireNonNull(
                            connectionCategory,
                            "frontage connection category");
            Objects.requireNonNull(
                    requiredRoadProfile,
                    "required road profile");
            require(
                    connectorWidth >= 0
                            && requiredLotWidth >= 1
                            && distanceToRoadEdge >= 0,
                    "World frontage dimensions are invalid");
            Set<CityBuildingMetadataAdapter.Direction> rotations =
                    immutableDirections(allowedRotations);
            require(
                    !rotations.isEmpty(),
                    "World frontage allowed-rotation closure is empty");
            this.connectorId = transformedConnectorId;
            this.position = position;
            this.side = side;
            this.connectionCategory = transformedConnectionCategory;
            this.connectorWidth = connectorWidth;
            this.requiredRoadProfile = requiredRoadProfile;
            this.requiredLotWidth = requiredLotWidth;
            this.distanceToRoadEdge = distanceToRoadEdge;
            this.worldRoadSurfaceY = worldRoadSurfaceY;
            this.allowedRotations = rotations;
        }

        private void writeCanonical(MessageDigest digest) {
            field(
                    digest,
                    "world_frontage_connector_id",
                    connectorId);
            position.writeCanonical(
                    digest,
                    "world_frontage_position");
            field(digest, "world_frontage_side", side.name());
            field(
                    digest,
                    "world_frontage_connection_category",
                    connectionCategory);
            field(
                    digest,
                    "world_frontage_connector_width",
                    connectorWidth);
            field(
                    digest,
                    "world_frontage_required_road_profile",
                    requiredRoadProfile);
            field(
                    digest,
                    "world_frontage_required_lot_width",
                    requiredLotWidth);
            field(
                    digest,
                    "world_frontage_distance_to_road_edge",
                    distanceToRoadEdge);
            field(
                    digest,
                    "world_frontage_road_surface_y",
                    worldRoadSurfaceY);
            List<CityBuildingMetadataAdapter.Direction> rotations =
                    orderedDirections(allowedRotations);
            field(
                    digest,
                    "world_frontage_allowed_rotation_count",
                    rotations.size());
            rotations.forEach(rotation ->
                    field(digest, "world_frontage_allowed_rotation", rotation.name()));
        }
    }

    public record WorldEntranceAnchor(
            String anchorId,
            WorldPosition position,
            CityBuildingMetadataAdapter.Direction facing,
            boolean primary,
            int requiredFreeWidth,
            int requiredFreeHeight,
            WorldRoadFrontage frontage) {
        /**
         * Requires a clearance of at least 1 by 1. The frontage is embedded by value, and the
         * Receipt later checks that it equals the frontage of the same ID in the receipt's own
         * frontage list.
         */
        public WorldEntranceAnchor(
                String anchorId,
                WorldPosition position,
                CityBuildingMetadataAdapter.Direction facing,
                boolean primary,
                int requiredFreeWidth,
                int requiredFreeHeight,
                WorldRoadFrontage frontage) {
            String transformedAnchorId =
                    Objects.requireNonNull(anchorId, "world entrance anchor ID");
            Objects.requireNonNull(position, "world entrance position");
            Objects.requireNonNull(facing, "world entrance facing");
            require(
                    requiredFreeWidth >= 1
                            && requiredFreeHeight >= 1,
                    "World entrance clearance is invalid");
            Objects.requireNonNull(frontage, "world entrance frontage");
            this.anchorId = transformedAnchorId;
            this.position = position;
            this.facing = facing;
            this.primary = primary;
            this.requiredFreeWidth = requiredFreeWidth;
            this.requiredFreeHeight = requiredFreeHeight;
            this.frontage = frontage;
        }

        /**
         * Derived from the embedded frontage, so an anchor's frontage ID cannot disagree with its
         * frontage.
         */
        public String roadFrontageId() {
            return frontage.connectorId();
        }

        private void writeCanonical(MessageDigest digest) {
            field(
                    digest,
                    "world_entrance_anchor_id",
                    anchorId);
            position.writeCanonical(
                    digest,
                    "world_entrance_position");
            field(
                    digest,
                    "world_entrance_facing",
                    facing.name());
            field(
                    digest,
                    "world_entrance_primary",
                    primary);
            field(
                    digest,
                    "world_entrance_required_free_width",
                    requiredFreeWidth);
            field(
                    digest,
                    "world_entrance_required_free_height",
                    requiredFreeHeight);
            field(
                    digest,
                    "world_entrance_road_frontage_id",
                    frontage.connectorId());
        }
    }

    public record WorldTraderAnchor(
            String anchorId,
            WorldPosition position,
            CityBuildingMetadataAdapter.TraderRole role) {
        /**
         * Null checks only; the trader's position has already been bounds-checked by
         * transformPosition.
         */
        public WorldTraderAnchor(
                String anchorId,
                WorldPosition position,
                CityBuildingMetadataAdapter.TraderRole role) {
            String transformedAnchorId =
                    Objects.requireNonNull(anchorId, "world trader anchor ID");
            Objects.requireNonNull(
                    position,
                    "world trader anchor position");
            Objects.requireNonNull(role, "world trader role");
            this.anchorId = transformedAnchorId;
            this.position = position;
            this.role = role;
        }

        private void writeCanonical(MessageDigest digest) {
            field(
                    digest,
                    "world_trader_anchor_id",
                    anchorId);
            position.writeCanonical(
                    digest,
                    "world_trader_anchor_position");
            field(
                    digest,
                    "world_trader_anchor_role",
                    role.value());
        }
    }

    /**
     * Immutable result of one transform. The constructor checks cross-field closure: the bounds Y
     * range against the frame, padding rotation and closure, sorted and unique frontages and
     * entrances, entrances tied to listed frontages, and a single primary. It then computes the
     * root last.
     */
    public static final class Receipt {
        private final String buildingId;
        private final String padId;
        private final String catalogDemandReceiptRootSha256;
        private final String exactPadResolutionReceiptRootSha256;
        private final String planningBasisRootSha256;
        private final String worldPinIdentityRootSha256;
        private final LostCitiesEvidence lostCities;
        private final String catalogProfileRootSha256;
        private final String catalogBuildingEvidenceRootSha256;
        private final String resolvedBuildingPadRootSha256;
        private final CoordinateFrame frame;
        private final WorldBounds authoredSourceConservativeBounds;
        private final WorldFoundationSpec foundation;
        private final WorldBasementScan basementScan;
        private final EnvelopePadding sourceEnvelopePadding;
        private final EnvelopePadding rotatedEnvelopePadding;
        private final List<WorldRoadFrontage> roadFrontages;
        private final List<WorldEntranceAnchor> entranceAnchors;
        private final Optional<WorldTraderAnchor> traderAnchor;
        private final String rootSha256;

        /**
         * Private, so a receipt can only come from transform. Every root argument must be a
         * well-formed 64-hex string.
         */
        private Receipt(
                String buildingId,
                String padId,
                String catalogDemandReceiptRootSha256,
                String exactPadResolutionReceiptRootSha256,
                String planningBasisRootSha256,
                String worldPinIdentityRootSha256,
                LostCitiesEvidence lostCities,
                String catalogProfileRootSha256,
                String catalogBuildingEvidenceRootSha256,
                String resolvedBuildingPadRootSha256,
                CoordinateFrame frame,
                WorldBounds authoredSourceConservativeBounds,
                WorldFoundationSpec foundation,
                WorldBasementScan basementScan,
                EnvelopePadding sourceEnvelopePadding,
                EnvelopePadding rotatedEnvelopePadding,
                List<WorldRoadFrontage> roadFrontages,
                List<WorldEntranceAnchor> entranceAnchors,
                Optional<WorldTraderAnchor> traderAnchor) {
            this.buildingId = Objects.requireNonNull(buildingId, "building ID");
            this.padId = Objects.requireNonNull(padId, "pad ID");
            this.catalogDemandReceiptRootSha256 = requireRoot(catalogDemandReceiptRootSha256, "catalog-demand receipt");
            this.exactPadResolutionReceiptRootSha256 =
                    requireRoot(exactPadResolutionReceiptRootSha256, "exact pad-resolution receipt");
            this.planningBasisRootSha256 = requireRoot(planningBasisRootSha256, "planning basis");
            this.worldPinIdentityRootSha256 = requireRoot(worldPinIdentityRootSha256, "world-pin identity");
            this.lostCities = Objects.requireNonNull(lostCities, "Lost Cities evidence");
            this.catalogProfileRootSha256 = requireRoot(catalogProfileRootSha256, "catalog profile");
            this.catalogBuildingEvidenceRootSha256 =
                    requireRoot(catalogBuildingEvidenceRootSha256, "catalog building evidence");
            this.resolvedBuildingPadRootSha256 =
                    requireRoot(resolvedBuildingPadRootSha256, "resolved building pad");
            this.frame = Objects.requireNonNull(frame, "coordinate frame");
            this.authoredSourceConservativeBounds =
                    Objects.requireNonNull(
                            authoredSourceConservativeBounds,
                            "authored source conservative bounds");
            this.foundation = Objects.requireNonNull(foundation, "world foundation specification");
            this.basementScan = Objects.requireNonNull(basementScan, "world basement scan");
            // The authored bounds' Y range must be exactly the frame's translated source range,
            // linking the bounds to the offset the frame recorded.
            require(
                    this.authoredSourceConservativeBounds.minimum().y()
                                    == frame.translatedSourceMinimumY()
                            && this.authoredSourceConservativeBounds.maximum().y()
                                    == frame.translatedSourceMaximumY(),
                    "Authored source conservative bounds differ from the coordinate frame");
            this.sourceEnvelopePadding =
                    Objects.requireNonNull(
                            sourceEnvelopePadding,
                            "source native-envelope padding");
            this.rotatedEnvelopePadding =
                    Objects.requireNonNull(
                            rotatedEnvelopePadding,
                            "rotated native-envelope padding");
            // Rotated padding must be exactly the source padding rotated by the frame's rotation,
            // so the two cannot drift apart.
            require(
                    this.rotatedEnvelopePadding.equals(
                            this.sourceEnvelopePadding.rotate(
                                    frame.rotation())),
                    "Rotated native-envelope padding differs from its source padding");
            int sourceWidth =
                    CatalogPlacementTransform.inclusiveSpan(
                            frame.sourceMinimum().x(),
                            frame.sourceMaximum().x(),
                            "receipt source width");
            int sourceDepth =
                    CatalogPlacementTransform.inclusiveSpan(
                            frame.sourceMinimum().z(),
                            frame.sourceMaximum().z(),
                            "receipt source depth");
            // Padding plus source span must fill the envelope on each axis: 2 + 28 + 2 = 32 for a
            // 32-wide envelope. This shows the padding was derived from these same bounds.
            require(
                    Math.addExact(
                                    Math.addExact(
                                            this.sourceEnvelopePadding.westBlocks(),
                                            sourceWidth),
                                    this.sourceEnvelopePadding.eastBlocks())
                            == frame.sourceEnvelopeWidth()
                            && Math.addExact(
                                            Math.addExact(
                                                    this.sourceEnvelopePadding.northBlocks(),
                                                    sourceDepth),
                                            this.sourceEnvelopePadding.southBlocks())
                                    == frame.sourceEnvelopeDepth(),
                    "Native-envelope padding does not close around the authored bounds");
            // List.copyOf rejects null elements and returns an unmodifiable list, so the sort and
            // uniqueness checks below run on a copy that cannot change afterwards.
            this.roadFrontages = List.copyOf(Objects.requireNonNull(roadFrontages, "world road frontages"));
            this.entranceAnchors = List.copyOf(Objects.requireNonNull(entranceAnchors, "world entrance anchors"));
            this.traderAnchor =
                    Objects.requireNonNull(traderAnchor, "world trader anchor").map(value ->
                            Objects.requireNonNull(value, "world trader anchor value"));
            require(!this.roadFrontages.isEmpty(), "World road-frontage closure is empty");
            require(!this.entranceAnchors.isEmpty(), "World entrance-anchor closure is empty");
            // Order is checked, not imposed: the list must already be sorted by connector ID,
            // because it is hashed in the given order.
            require(
                    this.roadFrontages.equals(
                            this.roadFrontages.stream()
                                    .sorted(Comparator.comparing(WorldRoadFrontage::connectorId))
                                    .toList()),
                    "World road frontages are not canonically sorted");
            require(
                    this.entranceAnchors.equals(
                            this.entranceAnchors.stream()
                                    .sorted(Comparator.comparing(WorldEntranceAnchor::anchorId))
                                    .toList()),
                    "World entrance anchors are not canonically sorted");
            LinkedHashMap<String, WorldRoadFrontage> frontageById = new LinkedHashMap<>();
            for (WorldRoadFrontage frontage : this.roadFrontages) {
                require(
                        frontageById.put(frontage.connectorId(), frontage) == null,
                        "Duplicate world road-frontage ID");
            }
            // A TreeSet of positions uses WorldPosition's ordering to catch two anchors on the
            // same block. The ID set catches repeated anchor IDs.
            TreeSet<WorldPosition> anchorPositions = new TreeSet<>();
            LinkedHashSet<String> anchorIds = new LinkedHashSet<>();
            int primaryEntrances = 0;
            for (WorldEntranceAnchor anchor : this.entranceAnchors) {
                require(anchorIds.add(anchor.anchorId()), "Duplicate world entrance-anchor ID");
                require(
                        anchorPositions.add(anchor.position()),
                        "Duplicate world entrance-anchor position");
                // Each anchor's embedded frontage must equal the receipt's frontage of the same
                // ID, using record equality over all fields.
                require(
                        anchor.frontage().equals(frontageById.get(anchor.frontage().connectorId())),
                        "World entrance/frontage closure differs");
                if (anchor.primary()) {
                    primaryEntrances = Math.incrementExact(primaryEntrances);
                }
            }
            require(
                    primaryEntrances == 1,
                    "World entrance closure must contain exactly one primary anchor");
            // Must come last, because receiptRoot reads every field through the accessors and any
            // field still unset would fail or hash wrongly.
            this.rootSha256 = receiptRoot(this);
        }

        /**
         * Constant header values. They are returned from constants rather than stored, and
         * receiptRoot hashes them alongside the fields.
         */
        public String schema() { return SCHEMA; }
        public int revision() { return REVISION; }
        public Stage stage() { return Stage.CATALOG_PLACEMENT_TRANSFORM; }
        public ExactTerrainPatch.Status status() {
            return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING;
        }
        /**
         * A placement receipt is never runtime-eligible and never authorizes materialization; both
         * values are hashed into the root.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
        public String buildingId() { return buildingId; }
        public String padId() { return padId; }
        public String catalogDemandReceiptRootSha256() {
            return catalogDemandReceiptRootSha256;
        }
        public String exactPadResolutionReceiptRootSha256() {
            return exactPadResolutionReceiptRootSha256;
        }
        public String planningBasisRootSha256() { return planningBasisRootSha256; }
        public String worldPinIdentityRootSha256() {
            return worldPinIdentityRootSha256;
        }
        public LostCitiesEvidence lostCities() { return lostCities; }
        public String catalogProfileRootSha256() {
            return catalogProfileRootSha256;
        }
        public String catalogBuildingEvidenceRootSha256() {
            return catalogBuildingEvidenceRootSha256;
        }
        public String resolvedBuildingPadRootSha256() {
            return resolvedBuildingPadRootSha256;
        }
        public CoordinateFrame frame() { return frame; }
        public WorldBounds authoredSourceConservativeBounds() {
            return authoredSourceConservativeBounds;
        }
        /** Deprecated alias of {@link #authoredSourceConservativeBounds()}. */
        @Deprecated(forRemoval = true)
        public WorldBounds nativePayloadConservativeBounds() {
            return authoredSourceConservativeBounds;
        }
        public WorldFoundationSpec foundation() { return foundation; }
        public WorldBasementScan basementScan() { return basementScan; }
        public EnvelopePadding sourceEnvelopePadding() {
            return sourceEnvelopePadding;
        }
        public EnvelopePadding rotatedEnvelopePadding() {
            return rotatedEnvelopePadding;
        }
        public List<WorldRoadFrontage> roadFrontages() { return roadFrontages; }
        public List<WorldEntranceAnchor> entranceAnchors() { return entranceAnchors; }
        public Optional<WorldTraderAnchor> traderAnchor() { return traderAnchor; }
        /**
         * The constructor guarantees exactly one primary anchor, so orElseThrow is not reached on
         * a constructed receipt.
         */
        public WorldEntranceAnchor primaryEntrance() {
            return entranceAnchors.stream()
                    .filter(WorldEntranceAnchor::primary)
                    .findFirst()
                    .orElseThrow();
        }
        public String rootSha256() { return rootSha256; }
        /**
         * Recomputes the root from the current fields rather than returning the stored rootSha256,
         * so the two can be compared, as bindSource does for pad receipts.
         */
        public String canonicalRootSha256() { return receiptRoot(this); }
    }

    /**
     * Carries the inputs after bindSource has checked them, together with the selected building
     * pad and its catalog evidence. transformBound reads everything from here.
     */
    private record BoundSource(
            TerracedCatalogDemandReceipt catalogReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            TerracedCityPlanningBasis planningBasis,
            TerracedWorldPinIdentity worldPin,
            TerracedCatalogDemandReceipt.CatalogBuildingEvidence catalogBuilding,
            ExactTerracePadResolver.ResolvedBuildingPad pad) {
    }

    /**
     * Source box corners, inclusive spans, native envelope size and side padding, as derived and
     * checked by validateProfile.
     */
    private record SourceGeometry(
            CityBuildingMetadataAdapter.LocalPosition minimum,
            CityBuildingMetadataAdapter.LocalPosition maximum,
            int width,
            int height,
            int depth,
            int envelopeWidth,
            int envelopeDepth,
            EnvelopePadding padding) {
    }
}
