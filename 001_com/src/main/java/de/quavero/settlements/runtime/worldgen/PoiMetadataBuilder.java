/*
 * Turns a building definition authored in local block coordinates into a persisted POI record
 * placed in the world. Three public entry points each derive the POI and settlement UUIDs in their
 * own way and then share buildWithPoiUuid. That method maps every anchor, room, marker, bound and
 * loot node through the same rotation and mirror, from the definition's authoring origin to the
 * placement origin. migrateLootNodes rebuilds only the loot nodes of an existing record: it reads
 * the transform back from the persisted rotation and mirror, then recovers the origin from the
 * persisted world bounds. Loot interaction boxes are transformed separately, in sixteenths of a
 * block around the block centre.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements;
import de.quavero.settlements.common.model.BuildingElements.RequiredSpace;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Offset;
import de.quavero.settlements.common.model.Geometry.Orientation;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeDefinition;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no fields, so one instance can be shared and its methods can be called in any order.
 */
public final class PoiMetadataBuilder {
    /**
     * The POI UUID is a name-based (MD5, version 3) UUID of the settlement UUID, the POI id and
     * the canonical asset id, joined by colons. The same three inputs therefore always give the
     * same UUID, while placing a different building under the same POI id gives a different one.
     */
    public PoiRecord build(UUID settlementUuid, String poiId,
            String dimensionId,
            BuildingDefinition definition,
            BlockPosition buildingOrigin,
            AssetTransform transform,
            long generationSeed) {
        // Computed here only to key the UUID; buildWithPoiUuid derives the same canonical id again
        // for the record itself.
        String selectedBuildingId = canonical(definition.assetId());
        UUID persistedPoiUuid = UUID.nameUUIDFromBytes(
                (settlementUuid + ":" + poiId + ":" + selectedBuildingId)
                        .getBytes(StandardCharsets.UTF_8));
        return buildWithPoiUuid(
                persistedPoiUuid,
                settlementUuid,
                dimensionId,
                definition,
                buildingOrigin,
                transform,
                generationSeed);
    }

    /**
     * Unlike build, only the settlement UUID and id are passed to stablePoiUuid, so the asset id
     * does not take part in the POI UUID here.
     */
    public PoiRecord buildExternal(UUID settlementUuid, String id, String dimensionId,
            BuildingDefinition definition, BlockPosition origin, AssetTransform transform, long generationSeed) {
        UUID poiUuid = ExternalMissionPoiRegistration.stablePoiUuid(settlementUuid, id);
        return buildWithPoiUuid(poiUuid, settlementUuid, dimensionId, definition, origin, transform,
                generationSeed);
    }

    /**
     * Both the POI UUID and the settlement UUID come from poiId alone, so a trader POI needs no
     * settlement to exist first.
     */
    public PoiRecord buildExternalTrader(String poiId, String dimensionId,
            BuildingDefinition definition,
            BlockPosition origin,
            AssetTransform transform,
            long generationSeed) {
        UUID poiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(poiId);
        UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(poiId);
        return buildWithPoiUuid(poiUuid, settlementUuid, dimensionId, definition, origin,
                transform, generationSeed);
    }

    /**
     * Every local position goes through point() with the same two origins and the transform, and
     * every facing goes through CoordinateTransform.transform and is stored by enum name. All
     * parts of one record are therefore placed consistently.
     */
    private PoiRecord buildWithPoiUuid(UUID persistedPoiUuid, UUID settlementUuid, String dimensionId,
            BuildingDefinition definition, BlockPosition buildingOrigin,
            AssetTransform transform, long generationSeed) {
        String selectedBuildingId = canonical(definition.assetId());

        BlockPosition authoringOrigin = definition.origin();
        List<WorldAnchor> entrances = definition.entrances().stream()
                .map(entrance -> new WorldAnchor(
                        entrance.anchorId(),
                        world(dimensionId, point(entrance.position(), authoringOrigin, buildingOrigin, transform)),
                        CoordinateTransform.transform(entrance.facing(), transform).name()))
                .toList();
        List<WorldRallyAnchor> rallyAnchors = definition.rallyAnchors().stream()
                .map(rally -> new WorldRallyAnchor(rally.anchorId(),
                        world(dimensionId, point(rally.position(), authoringOrigin, buildingOrigin, transform)),
                        CoordinateTransform.transform(rally.blockFacing(), transform).name(),
                        CoordinateTransform.transform(rally.signFacing(), transform).name(),
                        rally.activationRadius(), rally.primary(), rally.entranceId()))
                .toList();
        // The sub-block offset and the yaw/pitch orientation are transformed without the origins,
        // because they are relative to the anchor block rather than to the building.
        List<WorldSleeperAnchor> sleeper = definition.sleeperAnchors().stream()
                .map(anchor -> {
                    Offset worldOffset = CoordinateTransform.transform(anchor.offset(), transform);
                    Orientation worldOrientation = CoordinateTransform.transform(
                            new Orientation(anchor.bodyYaw(), anchor.headYaw(), anchor.pitch()),
                            transform);
                    return new WorldSleeperAnchor(
                            anchor.anchorId(),
                            world(dimensionId, point(anchor.blockPosition(), authoringOrigin, buildingOrigin, transform)),
                            worldOffset.x(),
                            worldOffset.y(),
                            worldOffset.z(),
                            worldOrientation.bodyYaw(),
                            worldOrientation.headYaw(),
                            worldOrientation.pitch(),
                            anchor.entityType(),
                            anchor.mobPool(),
                            anchor.roomId(),
                            anchor.groupId(),
                            anchor.mandatory(),
                            anchor.weight(),
                            anchor.minimumTier(),
                            anchor.maximumTier(),
                            anchor.exteriorAllowed(),
                            anchor.roofAllowed(),
                            anchor.pose(),
                            anchor.activationRadius(),
                            anchor.activationDelayTicks(),
                            anchor.spawnProbability(),
                            anchor.sleeperType());
                })
                .toList();
        List<WorldRoom> rooms = definition.rooms().stream()
                .map(room -> new WorldRoom(room.roomId(),
                        box(CoordinateTransform.transformAround(
                                room.bounds(), authoringOrigin, buildingOrigin, transform)),
                        room.interior(), room.exterior(), room.roof(),
                        room.sleeperGroups()))
                .toList();
        List<WorldFetchCandidate> fetchCandidates = definition.fetchCandidates().stream()
                .map(candidate -> new WorldFetchCandidate(candidate.candidateId(),
                        candidate.candidateGroup(),
                        world(dimensionId, point(candidate.position(), authoringOrigin, buildingOrigin, transform)),
                        CoordinateTransform.transform(candidate.facing(), transform).name(),
                        candidate.weight(),
                        candidate.roomId(),
                        candidate.minimumTier(),
                        candidate.maximumTier(),
                        candidate.fallbackPriority()))
                .toList();
        // Checked before the stream below so that findFirst can never quietly drop a second trader
        // anchor; zero anchors are allowed and give a null trader.
        if (definition.traderAnchors().size() > 1) {
            throw new IllegalStateException(definition.assetId() + " has more than one trader anchor");
        }
        // Evaluated even when the building has no trader anchor, so a malformed or duplicated
        // trader_area marker fails the whole build either way.
        WorldTraderArea traderArea = traderArea(
                definition, dimensionId, authoringOrigin, buildingOrigin, transform);
        WorldTraderAnchor trader = definition.traderAnchors().stream()
                .findFirst()
                .map(anchor -> {
                    // The trader anchor carries no pitch, so 0.0 fills the orientation and only
                    // the two yaws are kept.
                    Orientation worldOrientation = CoordinateTransform.transform(
                            new Orientation(anchor.bodyYaw(), anchor.headYaw(), 0.0),
                            transform);
                    RequiredSpace defaultSpace = anchor.requiredFreeSpace();
                    // An odd number of quarter turns swaps the horizontal extents.
                    boolean swapXZ = (transform.rotation().quarterTurnsClockwise() & 1) != 0;
                    // Example: a required space of width 3 and depth 5 under one quarter turn (1 &
                    // 1 = 1) becomes world width 5 and depth 3, while two turns keep 3 and 5.
                    // Mirroring alone never swaps them, and height is never swapped.
                    int worldWidth = swapXZ ? defaultSpace.depth() : defaultSpace.width();
                    int worldDepth = swapXZ ? defaultSpace.width() : defaultSpace.depth();
                    return new WorldTraderAnchor(
                            anchor.anchorId(),
                            world(dimensionId, point(anchor.position(), authoringOrigin, buildingOrigin, transform)),
                            worldOrientation.bodyYaw(),
                            worldOrientation.headYaw(),
                            anchor.traderRole(),
                            anchor.buildingId(),
                            worldWidth,
                            defaultSpace.height(),
                            worldDepth,
                            traderArea);
                })
                .orElse(null);
        // Only the first final loot anchor is used; any further ones are ignored without error,
        // and none gives null.
        WorldAnchor finalLoot = definition.finalLootAnchors().stream()
                .findFirst()
                .map(anchor -> new WorldAnchor(
                        anchor.anchorId(),
                        world(dimensionId, point(anchor.position(), authoringOrigin, buildingOrigin, transform)),
                        CoordinateTransform.transform(anchor.facing(), transform).name()))
                .orElse(null);
        // Only markers whose type is exactly property_edge_span, compared case-sensitively, are
        // left out. trader_area markers stay in this list in addition to feeding traderArea.
        List<WorldMissionMarker> markers = definition.missionMarkers().stream()
                .filter(marker -> !"property_edge_span".equals(marker.markerType()))
                .map(marker -> missionMarker(marker, definition,
                dimensionId,
                authoringOrigin,
                buildingOrigin,
                transform))
                .toList();
        // Goes through the public lootNodes so that records built here and records migrated later
        // get identical loot nodes for the same inputs.
        List<WorldLootNode> lootNodes = lootNodes(
                persistedPoiUuid, dimensionId, definition, buildingOrigin, transform);

        // The rotation is stored as a quarter-turn count and the mirror as a flag;
        // persistedTransform reads exactly these two values back during migration.
        return new PoiRecord(persistedPoiUuid, settlementUuid, selectedBuildingId,
                dimensionId,
                box(CoordinateTransform.transformAround(
                        definition.bounds(), authoringOrigin, buildingOrigin, transform)),
                box(CoordinateTransform.transformAround(
                        definition.propertyBounds(), authoringOrigin, buildingOrigin, transform)),
                box(CoordinateTransform.transformAround(
                        definition.missionBounds(), authoringOrigin, buildingOrigin, transform)),
                entrances, rallyAnchors, sleeper, rooms, fetchCandidates,
                definition.missionCapabilities(), markers, lootNodes, trader, finalLoot,
                transform.rotation().quarterTurnsClockwise(), transform.mirror(),
                generationSeed,
                definition.questTierMin(), definition.questTierMax(),
                definition.missionTier());
    }

    /**
     * Rebuilds only the loot nodes and keeps every other placed element as persisted. Asset ids
     * are compared in canonical form, so a record stored under a different spelling of the same
     * asset still matches; genuinely different assets throw.
     */
    public PoiRecord migrateLootNodes(PoiRecord record, BuildingDefinition definition) {
        if (!canonical(record.buildingId()).equals(canonical(definition.assetId()))) {
            throw new IllegalArgumentException("POI and building definition asset IDs differ");
        }
        // An out-of-range rotation throws here, before any geometry is attempted.
        AssetTransform transform = persistedTransform(record);
        // Throws if the definition's bounds no longer reproduce the persisted world bounds, for
        // example after the building's size was changed.
        BlockPosition buildingOrigin = inferWorldOrigin(record, definition, transform);
        List<WorldLootNode> lootNodes = lootNodes(
                record.poiUuid(), record.dimension(), definition, buildingOrigin, transform);
        String selectedBuildingId = canonical(definition.assetId());
        // When the stored id is already canonical only the loot nodes are swapped; otherwise the
        // record is rebuilt so that it also carries the canonical id and the definition's mission
        // tier.
        if (selectedBuildingId.equals(record.buildingId())) {
            return record.withLootNodes(lootNodes);
        }
        return new PoiRecord(
                record.poiUuid(),
                record.settlementUuid(),
                selectedBuildingId,
                record.dimension(),
                record.worldBounds(),
                record.propertyBounds(),
                record.missionBounds(),
                record.entrances(),
                record.rallyAnchors(),
                record.sleeperAnchors(),
                record.rooms(),
                record.fetchCandidates(),
                record.missionCapabilities(),
                record.missionMarkers(),
                lootNodes,
                record.traderAnchor(),
                record.finalLootAnchor(),
                record.quarterTurnsClockwise(),
                record.mirror(),
                record.generationSeed(),
                record.minimumTier(),
                record.maximumTier(),
                definition.missionTier());
    }

    /**
     * Each node's anchor is placed in the world. Its own rotation and mirror are composed with the
     * building transform, and its interaction box is placed relative to the transformed anchor.
     * Every node keeps the POI UUID and its local node id, and an empty node list gives an empty
     * result.
     */
    public List<WorldLootNode> lootNodes(UUID persistedPoiUuid,
            String dimensionId,
            BuildingDefinition definition,
            BlockPosition buildingOrigin,
            AssetTransform transform) {
        BlockPosition authoringOrigin = definition.origin();
        String selectedBuildingId = canonical(definition.assetId());
        return definition.lootNodes().stream()
                .map(node -> {
                    BlockPosition anchor = point(node.anchor(),
                            authoringOrigin, buildingOrigin, transform);
                    int effectiveQuarterTurns = composedQuarterTurns(node, transform);
                    // A node that is itself mirrored, inside a mirrored building, ends up
                    // unmirrored (true ^ true = false).
                    boolean effectiveMirror = node.mirrored() ^ transform.mirror();
                    return new WorldLootNode(persistedPoiUuid, node.localNodeId(),
                            node.lootClass(), selectedBuildingId,
                            world(dimensionId, anchor),
                            node.componentPositions().stream()
                                    .map(position -> world(dimensionId,
                                            point(position, authoringOrigin, buildingOrigin, transform)))
                                    .toList(),
                            effectiveQuarterTurns, effectiveMirror,
                            transformInteractionBox(anchor, node.interactionBox(), transform),
                            node.groupingRule(), node.generationVersion(), node.mode());
                })
                .toList();
    }

    /**
     * Accepts only 0 to 3 quarter turns. The round trip holds only if each QuarterRotation
     * constant's position in values() equals its quarterTurnsClockwise.
     */
    private static AssetTransform persistedTransform(PoiRecord record) {
        if (record.quarterTurnsClockwise() < 0 || record.quarterTurnsClockwise() > 3) {
            throw new IllegalArgumentException("persisted POI has invalid rotation");
        }
        return new AssetTransform(
                QuarterRotation.values()[record.quarterTurnsClockwise()],
                record.mirror());
    }

    // Recovers the placement origin from the persisted world bounds and verifies it reproduces them.
    private static BlockPosition inferWorldOrigin(PoiRecord record,
            BuildingDefinition definition,
            AssetTransform transform) {
        // Placing the bounds at origin 0,0,0 yields just the offset of the transformed minimum
        // corner. Example: a static minimum of (-2, 0, -3) and a persisted minimum of (100, 64,
        // 200) give the candidate (102, 64, 203).
        BlockPosition arbitraryOrigin = new BlockPosition(0, 0, 0);
        Bounds staticBounds = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), arbitraryOrigin, transform);
        BlockPosition candidate = new BlockPosition(
                Math.subtractExact(record.worldBounds().minX(), staticBounds.min().x()),
                Math.subtractExact(record.worldBounds().minY(), staticBounds.min().y()),
                Math.subtractExact(record.worldBounds().minZ(), staticBounds.min().z()));
        // The candidate is accepted only if it reproduces the full persisted box, maximum corner
        // included, so a definition whose size or transform differs is rejected instead of
        // silently shifting the loot. subtractExact throws ArithmeticException on int overflow.
        BlockBox derived = box(CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), candidate, transform));
        if (!derived.equals(record.worldBounds())) {
            throw new IllegalArgumentException(
                    "persisted POI bounds do not match its asset transform");
        }
        return candidate;
    }

    /**
     * Mirroring reverses the sense of the node's own rotation. Example: a building rotated one
     * turn with a node rotated one turn gives 2, but 0 when mirrored (1 + -1). floorMod keeps the
     * result in 0 to 3, so 3 + 3 gives 2 and 0 + -3 gives 1.
     */
    private static int composedQuarterTurns(LootNodeDefinition node,
            AssetTransform effectiveTransform) {
        int localQuarterTurns = node.rotation().quarterTurnsClockwise();
        int mirroredLocal = effectiveTransform.mirror()
                ? -localQuarterTurns : localQuarterTurns;
        return Math.floorMod(
                effectiveTransform.rotation().quarterTurnsClockwise() + mirroredLocal,
                4);
    }

    /**
     * Only terrain clearance markers get their settings rewritten, with each clearance box placed
     * in the world; every other marker keeps its settings unchanged. The position and facing are
     * placed for all markers alike.
     */
    private static WorldMissionMarker missionMarker(BuildingElements.GenericMarker marker,
            BuildingDefinition definition,
            String dimensionId,
            BlockPosition authoringOrigin,
            BlockPosition buildingOrigin,
            AssetTransform transform) {
        Map<String, String> settings = marker.settings();
        if (TerrainClearanceMetadata.isTerrainClearance(marker.markerType())) {
            List<BlockBox> worldBoxes = TerrainClearanceMetadata.parse(settings).stream()
                    .map(local -> {
                        // Containment is checked in local coordinates, against the definition's
                        // untransformed property bounds, before each box is moved.
                        requireContained(definition.propertyBounds(), local);
                        Bounds source = new Bounds(
                                new BlockPosition(local.minX(), local.minY(), local.minZ()),
                                new BlockPosition(local.maxX(), local.maxY(), local.maxZ()));
                        Bounds world = CoordinateTransform.transformAround(
                                source, authoringOrigin, buildingOrigin, transform);
                        return box(world);
                    })
                    .toList();
            settings = TerrainClearanceMetadata.withBoxes(settings, worldBoxes);
        }
        return new WorldMissionMarker(marker.markerId(),
                marker.markerType(),
                world(dimensionId, point(
                        marker.position(), authoringOrigin, buildingOrigin, transform)),
                CoordinateTransform.transform(marker.facing(), transform).name(),
                settings);
    }

    /**
     * The bounds are inclusive on every face: a box equal to the bounds passes, and one block past
     * any face throws.
     */
    private static void requireContained(Bounds bounds, BlockBox box) {
        if (box.minX() < bounds.min().x() || box.maxX() > bounds.max().x()
                || box.minY() < bounds.min().y() || box.maxY() > bounds.max().y()
                || box.minZ() < bounds.min().z() || box.maxZ() > bounds.max().z()) {
            throw new IllegalArgumentException(
                    "terrain clearance leaves building property bounds");
        }
    }

    // Coordinates are in sixteenths of a block; all eight corners are transformed and re-bounded.
    public static WorldInteractionBox transformInteractionBox(
            BlockPosition worldPosition, LootInteractionBox localBox, AssetTransform transform) {
        int localMinX = localBox.minXSixteenths();
        int localMaxX = localBox.maxXSixteenths();
        int localMinY = localBox.minYSixteenths();
        int localMaxY = localBox.maxYSixteenths();
        int localMinZ = localBox.minZSixteenths();
        int localMaxZ = localBox.maxZSixteenths();

        // These sentinels never reach the result, because the three loops always visit eight
        // corners and each corner overwrites all six values.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int x : new int[] {localMinX, localMaxX}) {
            for (int y : new int[] {localMinY, localMaxY}) {
                for (int z : new int[] {localMinZ, localMaxZ}) {
                    BlockPosition offset =
                            transformSixteenths(x, y, z, transform);
                    minX = Math.min(minX, offset.x());
                    minY = Math.min(minY, offset.y());
                    minZ = Math.min(minZ, offset.z());
                    maxX = Math.max(maxX, offset.x());
                    maxY = Math.max(maxY, offset.y());
                    maxZ = Math.max(maxZ, offset.z());
                }
            }
        }
        int worldOffsetX = Math.multiplyExact(worldPosition.x(), 16);
        int worldOffsetY = Math.multiplyExact(worldPosition.y(), 16);
        int worldOffsetZ = Math.multiplyExact(worldPosition.z(), 16);
        return new WorldInteractionBox(
                Math.addExact(worldOffsetX, minX),
                Math.addExact(worldOffsetY, minY),
                Math.addExact(worldOffsetZ, minZ),
                Math.addExact(worldOffsetX, maxX),
                Math.addExact(worldOffsetY, maxY),
                Math.addExact(worldOffsetZ, maxZ));
    }

    // Rotates and mirrors around the block centre (8/16).
    private static BlockPosition transformSixteenths(int x, int y, int z,
            AssetTransform transform) {
        // Only the horizontal axes are shifted to the centre and turned; y passes through
        // unchanged.
        int fromCenterX = Math.subtractExact(x, 8);
        int fromCenterZ = Math.subtractExact(z, 8);
        // The mirror is applied before the rotation, matching the order in composedQuarterTurns.
        // Swapping these steps would place an EAST-rotated mirrored box on the opposite side.
        if (transform.mirror()) {
            fromCenterX = Math.negateExact(fromCenterX);
        }
        int transformedX;
        int transformedZ;
        switch (transform.rotation()) {
            case NORTH -> {
                transformedX = fromCenterX;
                transformedZ = fromCenterZ;
            }
            case EAST -> {
                transformedX = Math.negateExact(fromCenterZ);
                transformedZ = fromCenterX;
            }
            case SOUTH -> {
                transformedX = Math.negateExact(fromCenterX);
                transformedZ = Math.negateExact(fromCenterZ);
            }
            case WEST -> {
                transformedX = fromCenterZ;
                transformedZ = Math.negateExact(fromCenterX);
            }
            // Keeps transformedX and transformedZ definitely assigned under Java's rules, and
            // throws if QuarterRotation ever holds a constant beyond these four.
            default -> throw new IllegalStateException("unhandled rotation");
        }
        return new BlockPosition(Math.addExact(transformedX, 8), y,
                Math.addExact(transformedZ, 8));
    }

    /**
     * Every stored building id and every id comparison in this class goes through this form.
     */
    private static String canonical(String assetId) {
        return AssetIds.parse(assetId).canonical();
    }

    private static BlockPosition point(BlockPosition local,
            BlockPosition authoringOrigin,
            BlockPosition buildingOrigin,
            AssetTransform transform) {
        return CoordinateTransform.transformAround(local, authoringOrigin, buildingOrigin, transform);
    }

    private static WorldPoint world(String dimensionId, BlockPosition position) {
        return new WorldPoint(dimensionId, position.x(), position.y(), position.z());
    }

    /**
     * Copies the corners as given without reordering them, so the min and max stay as
     * CoordinateTransform produced them.
     */
    private static BlockBox box(Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /**
     * Markers of type trader_area are matched ignoring case. None gives null and more than one
     * throws. The single marker must carry integer settings minX to maxZ in local coordinates, and
     * roomId falls back to a default when absent.
     */
    private static WorldTraderArea traderArea(BuildingDefinition definition,
            String dimensionId,
            BlockPosition authoringOrigin,
            BlockPosition buildingOrigin,
            AssetTransform transform) {
        List<BuildingElements.GenericMarker> areas = definition.missionMarkers().stream()
                .filter(marker -> "trader_area".equalsIgnoreCase(marker.markerType()))
                .toList();
        if (areas.size() > 1) {
            throw new IllegalStateException(definition.assetId() + " has more than one trader area");
        }
        if (areas.isEmpty()) {
            return null;
        }
        BuildingElements.GenericMarker marker = areas.getFirst();
        Map<String, String> settings = marker.settings();
        try {
            Bounds local = new Bounds(
                    new BlockPosition(integer(settings, "minX"), integer(settings, "minY"), integer(settings, "minZ")),
                    new BlockPosition(integer(settings, "maxX"), integer(settings, "maxY"), integer(settings, "maxZ")));
            Bounds transformed = CoordinateTransform.transformAround(
                    local, authoringOrigin, buildingOrigin, transform);
            return new WorldTraderArea(marker.markerId(), dimensionId, box(transformed),
                    settings.getOrDefault("roomId", ""));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(definition.assetId() + " has an invalid trader area", exception);
        }
    }

    /**
     * Integer.parseInt rejects surrounding spaces, decimals and values outside the int range.
     */
    private static int integer(Map<String, String> settings, String key) {
        String value = settings.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return Integer.parseInt(value);
    }
}
