/*
 * Turns one catalog building into a world-space placement plan. projectInternal looks up the
 * building's single typed definition and re-reads its source JSON, checking bounds, part indices,
 * digests and template sizes against the typed catalog. It then maps every authored position
 * through a PlacementFrame built from the envelope origin, the quarter turn and the road grade.
 * The placed parts are indexed by the 16-block chunks their world boxes touch, and a
 * PreparationPlan adds clearance, basement, foundation and entrance boxes. A natural-ground mask
 * is bound for each call and must sit on the road grade. Everything ends in an immutable
 * BuildingSlice, whose constructor re-checks the chunk index and the mask and whose seedFor
 * derives per-part, per-chunk seeds.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.StructurePartDescriptor;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * Derives a placement-frame-owned structure-part graph from immutable building
 * metadata and catalog templates.
 */
public final class DtcV4CatalogTemplatePlan {

    /**
     * Blocks per chunk side. It turns footprint chunk counts into block sizes, floors block
     * coordinates into ChunkKey values, and sets each ChunkKey's block span.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * Largest footprint area allowed, in chunks (dimX times dimZ). A 64 by 64 footprint passes and
     * a 65 by 64 footprint is rejected.
     */
    private static final int MAX_BUILDING_CHUNKS = 4_096;

    private DtcV4CatalogTemplatePlan() {
    }

    /**
     * Quarter turns applied by PlacementFrame. transformDirection uses the ordinal as a count of
     * clockwise steps, so NORTH is no turn and WEST is three, and reordering these constants would
     * change every rotated facing.
     */
    public enum QuarterTurn {
        NORTH,
        EAST,
        SOUTH,
        WEST
    }

    /**
     * Production entry point: same pipeline as the test path, but the natural-ground mask is bound
     * from the catalog for this definition and its ordered parts.
     */
    public static BuildingSlice project(
            CatalogSnapshot snapshot,
            CityBuildingMetadataAdapter.Profile profile,
            int envelopeOriginX,
            int envelopeOriginZ,
            QuarterTurn rotation,
            int worldRoadSurfaceY,
            long placementSeed
    ) {
        // The binder lambda receives the snapshot, the single matched definition and the
        // index-ordered parts produced inside projectInternal.
        return projectInternal(
                snapshot,
                profile,
                envelopeOriginX,
                envelopeOriginZ,
                rotation,
                worldRoadSurfaceY,
                placementSeed,
                (catalog, building, parts) ->
                        DtcV4TemplateGroundMaskCatalog.bind(catalog, building, parts)
        );
    }

    /**
     * Test-only extension point; tests inject a synthetic natural-ground mask
     * instead of binding one from the catalog.
     */
    static BuildingSlice projectWithNaturalGroundMaskForTesting(
            CatalogSnapshot snapshot,
            CityBuildingMetadataAdapter.Profile profile,
            int envelopeOriginX,
            int envelopeOriginZ,
            QuarterTurn rotation,
            int worldRoadSurfaceY,
            long placementSeed,
            Function<List<PartSlice>, DtcV4TemplateGroundMaskCatalog.BuildingMask> maskFactory
    ) {
        // Checked up front, because the lambda below would otherwise meet a null factory only when
        // projectInternal invokes it.
        Objects.requireNonNull(maskFactory, "synthetic natural-ground mask factory");
        return projectInternal(
                snapshot,
                profile,
                envelopeOriginX,
                envelopeOriginZ,
                rotation,
                worldRoadSurfaceY,
                placementSeed,
                (catalog, building, parts) -> maskFactory.apply(parts)
        );
    }

    /**
     * Order matters: source checks and part binding come first, then the frame, then world
     * positions, then the mask (which needs the placed parts), then preparation, and the chunk
     * closure last, since it unions the results of every earlier step.
     */
    private static BuildingSlice projectInternal(
            CatalogSnapshot snapshot,
            CityBuildingMetadataAdapter.Profile profile,
            int envelopeOriginX,
            int envelopeOriginZ,
            QuarterTurn rotation,
            int worldRoadSurfaceY,
            long placementSeed,
            GroundMaskBinder naturalGroundMaskBinder
    ) {
        Objects.requireNonNull(snapshot, "catalog snapshot");
        Objects.requireNonNull(profile, "catalog building profile");
        Objects.requireNonNull(rotation, "building rotation");
        Objects.requireNonNull(naturalGroundMaskBinder, "natural-ground manifest binder");
        final var buildingId = profile.id();
        // Exactly one definition with this ID must exist; zero or several matches throw before any
        // JSON is read.
        BuildingDefinition definition = onlyDefinition(snapshot, buildingId);

        SourceDocument source = sourceDocument(definition, profile);
        // Binding needs the source parts already validated for contiguous indices and containment,
        // so it runs after sourceDocument.
        List<BoundPart> bound = bindParts(snapshot, definition, source.parts());

        // Footprint chunk counts become block sizes of the unrotated envelope: a 3 by 2 chunk
        // footprint gives width 48 and depth 32, which PlacementFrame later uses to mirror
        // coordinates.
        int rotatedWidth = Math.multiplyExact(
                profile.nativeFootprint().dimX(),
                CHUNK_SIZE
        );
        int rotatedDepth = Math.multiplyExact(
                profile.nativeFootprint().dimZ(),
                CHUNK_SIZE
        );
        // multiplyExact throws ArithmeticException on int overflow, so a huge footprint cannot
        // wrap into a small product and slip past the limit.
        require(Math.multiplyExact(
                profile.nativeFootprint().dimX(),
                profile.nativeFootprint().dimZ()
        ) <= MAX_BUILDING_CHUNKS, "Native multibuilding envelope is unbounded");
        // Offset that puts the authored road surface on the world road: with world road Y 64 and
        // authored road surface Y 5, local zero is 59, so authored Y 5 lands at 64 and authored Y
        // 0 lands at 59.
        int localZeroY = Math.subtractExact(
                worldRoadSurfaceY,
                profile.roadFrontage().roadSurfaceY()
        );
        PlacementFrame frame = new PlacementFrame(
                envelopeOriginX, envelopeOriginZ, localZeroY,
                rotatedWidth, rotatedDepth, rotation);

        // Insertion order follows the source set, and the frame maps distinct authored cells to
        // distinct world points, so this set holds one world cell per protected authored cell.
        var protectedCells = new LinkedHashSet<WorldPoint>();
        for (CityBuildingMetadataAdapter.LocalPosition cell : source.protectedFunctionalCells()) {
            protectedCells.add(frame.transformWorldPoint(cell));
        }

        var orderedParts = new ArrayList<PartSlice>(bound.size());
        for (BoundPart part : bound) {
            // The origin is the world image of the part's authored minimum corner. Under SOUTH
            // this corner maps to the largest world X and Z of the part's box, not to worldBounds'
            // minimum.
            WorldPoint origin = frame.transformWorldPoint(part.bounds().minimum());
            WorldBox placedBounds = frame.transformWorldBounds(part.bounds());
            orderedParts.add(new PartSlice(
                    part.descriptor().index(),
                    part.template(),
                    part.bounds(),
                    origin,
                    placedBounds
            ));
        }
        // bindParts already returns parts in index order. Sorting again keeps index order as a
        // rule here, and both the binder and the per-chunk lists rely on it.
        orderedParts.sort(Comparator.comparingInt(PartSlice::index));
        // The binder gets an immutable copy, so it cannot reorder or change the list that the
        // slice later stores. A null mask is rejected with a NullPointerException.
        DtcV4TemplateGroundMaskCatalog.BuildingMask naturalGroundMask =
                Objects.requireNonNull(
                        naturalGroundMaskBinder.bind(snapshot, definition, List.copyOf(orderedParts)),
                        "bound natural-ground manifest"
                );
        // Compared in authored coordinates: the mask's ground level must equal the profile's road
        // surface Y, not the world road Y passed in.
        require(
                naturalGroundMask.groundLevel() == profile.roadFrontage().roadSurfaceY(),
                "Template-ground plane differs from the building road grade"
        );

        PreparationPlan preparation = preparation(profile, frame, worldRoadSurfaceY);

        // A TreeMap keyed by ChunkKey.compareTo, so chunks iterate by X, then Z. Because parts are
        // visited in index order, each chunk's list is also ordered by part index.
        var partsByChunk = new TreeMap<ChunkKey, List<PartSlice>>();
        for (PartSlice part : orderedParts) {
            for (ChunkKey chunk : part.worldBounds().horizontalChunks()) {
                partsByChunk.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(part);
            }
        }
        // Each per-chunk list is frozen so that the unmodifiable map returned below cannot be
        // changed through its values either.
        partsByChunk.replaceAll((chunk, slices) -> List.copyOf(slices));

        // Every chunk the placement may touch: the authored building bounds, both clearances, each
        // foundation column and each part. A chunk reached only by clearance or foundation still
        // appears here, even when partsByChunk has no entry for it.
        var affected = new LinkedHashSet<ChunkKey>();
        affected.addAll(frame.transformWorldBounds(source.sourceBounds()).horizontalChunks());
        preparation.aboveGroundClearance().ifPresent(box -> affected.addAll(box.horizontalChunks()));
        preparation.basementClearance().ifPresent(box -> affected.addAll(box.horizontalChunks()));
        for (WorldBox support : preparation.foundationSupport()) {
            affected.addAll(support.horizontalChunks());
        }
        // Adding every part chunk keeps the BuildingSlice constructor's closure check from failing
        // for slices built here.
        affected.addAll(partsByChunk.keySet());

        // Only categories whose value starts with RESIDENTIAL get an anchor. Its position and
        // facing stay in authored local coordinates and are not passed through the frame.
        Optional<MailboxAnchor> mailboxAnchor = profile.category().value()
                .startsWith("RESIDENTIAL")
                ? Optional.of(new MailboxAnchor(
                        profile.primaryEntrance().position(),
                        profile.primaryEntrance().facing()
                ))
                : Optional.empty();
        // The snapshot signature becomes catalogRoot, which ties the slice to the exact catalog
        // snapshot it was derived from.
        return new BuildingSlice(
                snapshot.signature(),
                buildingId,
                frame,
                worldRoadSurfaceY,
                placementSeed,
                List.copyOf(orderedParts),
                Collections.unmodifiableMap(partsByChunk),
                Set.copyOf(affected),
                preparation,
                Collections.unmodifiableSet(protectedCells),
                naturalGroundMask,
                mailboxAnchor
        );
    }

    private static BuildingDefinition onlyDefinition(
            CatalogSnapshot snapshot,
            ResourceLocation id
    ) {
        // Linear scan over all catalog buildings. It keeps duplicates so that the size check can
        // reject them, where a first-match lookup would not.
        List<BuildingDefinition> matches = snapshot.buildings().stream()
                .filter(candidate -> candidate.id().equals(id))
                .toList();
        require(matches.size() == 1,
                "Catalog building definition is absent or duplicated: " + id);
        return matches.getFirst();
    }

    /**
     * Parses the definition's source JSON and checks it against the typed definition and the
     * profile. It returns the authored bounds, the index-ordered source parts and the protected
     * cells around functional anchors.
     */
    private static SourceDocument sourceDocument(
            BuildingDefinition definition,
            CityBuildingMetadataAdapter.Profile profile
    ) {
        try {
            JsonElement rootElement = JsonParser.parseString(definition.sourceJson());
            require(rootElement.isJsonObject(), "Building source is not a JSON object");
            JsonObject root = rootElement.getAsJsonObject();
            // The JSON building_id must equal the definition ID's string form exactly, including
            // the namespace.
            require(string(root, "building_id").equals(definition.id().toString()),
                    "Building source ID differs from its typed definition");

            var sourceBounds = bounds(root, "bounds", "building bounds");
            // The authored bounds must equal the profile footprint's source minimum and maximum,
            // so later clearance boxes built from the profile and the source agree.
            require(sourceBounds.minimum().equals(profile.nativeFootprint().sourceMinimum())
                    && sourceBounds.maximum().equals(profile.nativeFootprint().sourceMaximum()),
                    "Building source bounds differ from the catalog profile");

            JsonArray partArray = array(root, "structure_parts");
            require(partArray.size() == definition.structureParts().size(),
                    "Typed/source structure-part counts differ");
            // Keyed by index, so values() yields the parts in ascending index order whatever order
            // the JSON array uses.
            var sourceParts = new TreeMap<Integer, SourcePart>();
            for (JsonElement element : partArray) {
                require(element.isJsonObject(), "Structure part is not an object");
                JsonObject object = element.getAsJsonObject();
                int index = integer(object, "index");
                SourcePart part = new SourcePart(
                        index,
                        string(object, "bundle_path"),
                        string(object, "sha256"),
                        bounds(object, "bounds", "structure-part bounds")
                );
                // Map.put returns the earlier value for a repeated key, so a second part with the
                // same index is rejected here.
                require(sourceParts.put(index, part) == null,
                        "Duplicate source structure-part index " + index);
            }
            require(sourceParts.size() == definition.structureParts().size(),
                    "Source structure-part closure is incomplete");
            // Indices must be exactly 0 to n-1. With two typed parts and source indices 0 and 2,
            // the count checks pass, but expected index 1 is missing and this loop throws.
            for (int expected = 0; expected < sourceParts.size(); expected++) {
                SourcePart part = sourceParts.get(expected);
                require(part != null, "Source structure-part indices are not contiguous");
                // Only the minimum and maximum corners are tested against the building bounds.
                require(sourceBounds.contains(part.bounds().minimum())
                                && sourceBounds.contains(part.bounds().maximum()),
                        "Structure part escapes authored building bounds: " + expected);
            }

            // ground_level is optional. When absent it defaults to the road surface, so only a
            // present, differing value fails the next check.
            int sourceGround = root.has("ground_level")
                    ? integer(root, "ground_level")
                    : profile.roadFrontage().roadSurfaceY();
            require(sourceGround == profile.roadFrontage().roadSurfaceY(),
                    "Building ground_level differs from its road surface plane");
            return new SourceDocument(
                    sourceBounds,
                    List.copyOf(sourceParts.values()),
                    protectedFunctionalCells(root, sourceBounds)
            );
        } catch (IllegalArgumentException exception) {
            // IllegalArgumentException is a RuntimeException, so this clause must precede the next
            // one. It lets the messages raised by require pass through unwrapped.
            throw exception;
        } catch (RuntimeException exception) {
            // Any other runtime failure, such as a Gson syntax error from parseString or a
            // wrong-typed element access, is wrapped with the building ID.
            throw new IllegalArgumentException(
                    "Malformed source metadata for " + definition.id(), exception);
        }
    }

    /**
     * Matches each source part to its typed descriptor and to exactly one catalog template owned
     * by the building, checking path, digest, resource name and block size.
     */
    private static List<BoundPart> bindParts(
            CatalogSnapshot snapshot,
            BuildingDefinition definition,
            List<SourcePart> sourceParts
    ) {
        // Only templates whose owner is this building are considered. Sorting by resource string
        // gives a stable order, and the count must equal the typed part count.
        List<BuildingNbtTemplate> owned = snapshot.buildingTemplates().stream()
                .filter(template -> template.owner().id().equals(definition.id()))
                .sorted(Comparator.comparing(template -> template.resource().toString()))
                .toList();
        require(owned.size() == definition.structureParts().size(),
                "Catalog template count differs from the building part closure");

        var bound = new ArrayList<BoundPart>(sourceParts.size());
        for (SourcePart source : sourceParts) {
            // Finds the typed descriptor with the same index. With the count checks above, a
            // missing one means the typed and source index sets differ.
            StructurePartDescriptor descriptor = definition.structureParts().stream()
                    .filter(part -> part.index() == source.index())
                    .findFirst()
                    .orElseThrow(() ->
                            new IllegalArgumentException("Missing typed structure part " + source.index()));
            require(descriptor.bundlePath().equals(source.bundlePath())
                            && descriptor.sha256().equals(source.sha256()),
                    "Typed/source structure-part metadata differs at index " + source.index());

            // The template resource is derived from the building ID and part index: building
            // ns:houses/a, part 2 expects ns:structure/building/houses/a/part_2.nbt.
            ResourceLocation expectedResource = ResourceLocation.parse(
                    definition.id().getNamespace()
                            + ":structure/building/"
                            + definition.id().getPath()
                            + "/part_"
                            + source.index()
                            + ".nbt"
            );
            List<BuildingNbtTemplate> matches = owned.stream()
                    .filter(template -> template.resource().equals(expectedResource))
                    .toList();
            require(matches.size() == 1,
                    "Catalog template resource is absent or duplicated: " + expectedResource);
            BuildingNbtTemplate template = matches.getFirst();
            // The template's own ID must equal its resource location, and its digest must equal
            // the source part's sha256.
            require(template.id().equals(expectedResource)
                            && template.sha256().equals(source.sha256()),
                    "Catalog template identity/digest differs at index " + source.index());
            // Expected template size as [x, y, z] inclusive spans of the part-local bounds. Bounds
            // 0..15, 0..9, 0..15 expect [16, 10, 16].
            List<Integer> expectedSize = List.of(
                    inclusiveSpan(source.bounds().minimum().x(), source.bounds().maximum().x()),
                    inclusiveSpan(source.bounds().minimum().y(), source.bounds().maximum().y()),
                    inclusiveSpan(source.bounds().minimum().z(), source.bounds().maximum().z())
            );
            require(template.size().equals(expectedSize),
                    "Catalog template size differs from part-local bounds at index " + source.index());
            bound.add(new BoundPart(descriptor, template, source.bounds()));
        }
        // The input is already in index order from the source TreeMap. The sort keeps the result
        // ordered even if that input order changed.
        bound.sort(Comparator.comparingInt(part -> part.descriptor().index()));
        return List.copyOf(bound);
    }

    /**
     * Block count from minimum to maximum, inclusive, with overflow throwing: -3 to 4 gives 8, and
     * equal ends give 1.
     */
    private static int inclusiveSpan(int minimum, int maximum) {
        return Math.addExact(Math.subtractExact(maximum, minimum), 1);
    }

    /**
     * Builds the world boxes to prepare before placement: the building above the road, an optional
     * basement, foundation columns and entrance clearances with turned facings.
     */
    private static PreparationPlan preparation(
            CityBuildingMetadataAdapter.Profile profile,
            PlacementFrame frame,
            int worldRoadSurfaceY
    ) {
        CityBuildingMetadataAdapter.LocalBounds localBounds =
                new CityBuildingMetadataAdapter.LocalBounds(
                        profile.nativeFootprint().sourceMinimum(),
                        profile.nativeFootprint().sourceMaximum()
                );
        // The footprint's authored bounds are transformed as a whole, so the box spans the full
        // rotated building.
        WorldBox buildingBox = frame.transformWorldBounds(localBounds);
        // Clearance starts one block above the world road and rises to the building top. With road
        // 64 and a top at 80 it covers Y 65 to 80, and a building that tops out at 64 or lower
        // gets none.
        Optional<WorldBox> above = buildingBox.maxY() >= worldRoadSurfaceY + 1
                ? Optional.of(new WorldBox(
                buildingBox.minX(),
                worldRoadSurfaceY + 1,
                buildingBox.minZ(),
                buildingBox.maxX(),
                buildingBox.maxY(),
                buildingBox.maxZ()
        ))
                : Optional.empty();

        CityBuildingMetadataAdapter.BasementScan basement = profile.basementScan();
        // A basement box exists only when the scan reports a basement and carries bounds; either
        // alone gives empty.
        Optional<WorldBox> basementClearance = basement.hasBasement()
                ? basement.bounds().map(frame::transformWorldBounds)
                : Optional.empty();
        List<WorldBox> foundation = foundationSupport(profile.foundation(), frame);
        // Entrances are sorted by anchor ID so the clearance list does not depend on the profile's
        // order. Each position and facing goes through the same frame.
        List<EntranceClearance> entrances = profile.entrances().stream()
                .sorted(Comparator.comparing(CityBuildingMetadataAdapter.Entrance::anchorId))
                .map(entrance -> new EntranceClearance(
                        entrance.anchorId(),
                        frame.transformWorldPoint(entrance.position()),
                        frame.transformDirection(entrance.facing()),
                        entrance.requiredFreeWidth(),
                        entrance.requiredFreeHeight()
                ))
                .toList();
        return new PreparationPlan(above, basementClearance, foundation, entrances);
    }

    /**
     * Returns the world columns or slabs that must support the building, each ending one block
     * below its support level and reaching maximumDepth blocks down.
     */
    private static List<WorldBox> foundationSupport(
            CityBuildingMetadataAdapter.FoundationSpec foundation,
            PlacementFrame frame
    ) {
        // NONE needs no support and is the only type allowed to lack foundation bounds.
        if (foundation.type() == CityBuildingMetadataAdapter.FoundationType.NONE) {
            return List.of();
        }
        CityBuildingMetadataAdapter.LocalBounds bounds = foundation.bounds()
                .orElseThrow(() -> new IllegalArgumentException("Non-empty foundation lacks bounds"));
        // Fill and basement foundations become one slab under the whole foundation footprint.
        if (foundation.type() == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL
                || foundation.type() == CityBuildingMetadataAdapter.FoundationType.BASEMENT) {
            WorldBox local = frame.transformWorldBounds(bounds);
            // With local zero 59 and a bounds minimum Y of 0, the support level is world Y 59, the
            // slab top is 58, and a depth of 4 gives Y 55 to 58, four layers.
            int bottomPlan = frame.worldYForLocal(bounds.minimum().y());
            int topExclusive = Math.subtractExact(bottomPlan, 1);
            // A maximumDepth below 1 puts minimumY above the top, and the WorldBox constructor
            // rejects that as inverted bounds.
            int minimumY = Math.addExact(
                    Math.subtractExact(topExclusive, foundation.maximumDepth()),
                    1
            );
            return List.of(new WorldBox(
                    local.minX(),
                    minimumY,
                    local.minZ(),
                    local.maxX(),
                    topExclusive,
                    local.maxZ()
            ));
        }

        var local = new ArrayList<CityBuildingMetadataAdapter.LocalPosition>();
        // Custom positions are used as given, each becoming one column.
        if (foundation.type() == CityBuildingMetadataAdapter.FoundationType.CUSTOM) {
            local.addAll(foundation.customPositions());
        } else if (foundation.type() == CityBuildingMetadataAdapter.FoundationType.PILLARS) {
            // Pillars stand at the four corners of the foundation bounds.
            int support = bounds.minimum().y();
            // All four corners sit at the foundation bounds' minimum Y, so each pillar hangs below
            // the lowest authored layer.
            local.add(new CityBuildingMetadataAdapter.LocalPosition(
                    bounds.minimum().x(), support, bounds.minimum().z()));
            local.add(new CityBuildingMetadataAdapter.LocalPosition(
                    bounds.minimum().x(), support, bounds.maximum().z()));
            local.add(new CityBuildingMetadataAdapter.LocalPosition(
                    bounds.maximum().x(), support, bounds.minimum().z()));
            local.add(new CityBuildingMetadataAdapter.LocalPosition(
                    bounds.maximum().x(), support, bounds.maximum().z()));
        } else {
            // Any type not handled above is rejected instead of yielding no support.
            throw new IllegalArgumentException("Unsupported foundation type " + foundation.type());
        }
        // distinct drops repeated positions, so zero-width bounds, where min X equals max X, give
        // two pillar columns instead of four.
        return local.stream()
                .distinct()
                .map(position -> {
                    WorldPoint point = frame.transformWorldPoint(position);
                    // Each column is one block wide and ends one block under the transformed
                    // point: a point at world Y 59 with depth 4 gives Y 55 to 58.
                    int topExclusive = Math.subtractExact(point.y(), 1);
                    int minimumY = Math.addExact(
                            Math.subtractExact(topExclusive, foundation.maximumDepth()),
                            1
                    );
                    return new WorldBox(
                            point.x(),
                            minimumY,
                            point.z(),
                            point.x(),
                            topExclusive,
                            point.z()
                    );
                })
                .toList();
    }

    /**
     * Required array: an absent field and a non-array value fail alike.
     */
    private static JsonArray array(JsonObject object, String name) {
        JsonElement element = object.get(name);
        require(element != null && element.isJsonArray(), "Missing JSON array " + name);
        return element.getAsJsonArray();
    }

    /**
     * Gathers every functional anchor position from the source JSON and grows each into a block
     * neighbourhood, clipped to the building bounds.
     */
    private static Set<CityBuildingMetadataAdapter.LocalPosition> protectedFunctionalCells(
            JsonObject root,
            CityBuildingMetadataAdapter.LocalBounds bounds
    ) {
        var functionalCells = new LinkedHashSet<CityBuildingMetadataAdapter.LocalPosition>();
        // Each list is optional, and an element lacking the named field is skipped. Sleeper
        // anchors are read from block_position instead of position.
        collectPositions(root, "entrances", "position", functionalCells);
        collectPositions(root, "rally_anchors", "position", functionalCells);
        collectPositions(root, "trader_anchors", "position", functionalCells);
        collectPositions(root, "fetch_candidates", "position", functionalCells);
        collectPositions(root, "final_loot_anchors", "position", functionalCells);
        collectPositions(root, "sleeper_anchors", "block_position", functionalCells);
        collectPositions(root, "mission_markers", "position", functionalCells);
        collectPositions(root, "road_frontages", "position", functionalCells);

        // basement_scan is optional, but when present it must be an object, and its
        // entrance_positions entries are bare coordinates.
        JsonElement scan = root.get("basement_scan");
        if (scan != null) {
            require(scan.isJsonObject(), "basement_scan is not an object");
            for (JsonObject position : optionalObjects(
                    scan.getAsJsonObject(),
                    "entrance_positions"
            )) {
                functionalCells.add(coordinate(position, "basement entrance position"));
            }
        }
        // The singular road_frontage object is read in addition to the road_frontages array; both
        // may be present.
        JsonElement frontage = root.get("road_frontage");
        if (frontage != null) {
            require(frontage.isJsonObject(), "road_frontage is not an object");
            collectPosition(frontage.getAsJsonObject(), "position", functionalCells);
        }

        // Each loot node adds its anchor, if present, and every component position. A present
        // component_positions must be an array of objects.
        for (JsonObject node : optionalObjects(root, "loot_nodes")) {
            collectPosition(node, "anchor", functionalCells);
            JsonElement components = node.get("component_positions");
            if (components != null) {
                require(components.isJsonArray(), "loot-node component_positions is not an array");
                for (JsonElement element : components.getAsJsonArray()) {
                    require(element.isJsonObject(), "loot-node component position is not an object");
                    functionalCells.add(coordinate(
                            element.getAsJsonObject(),
                            "loot-node component position"
                    ));
                }
            }
        }

        // Each anchor gets a 3 by 4 by 3 neighbourhood: one block either side in X and Z, and from
        // one below to two above in Y, up to 36 cells.
        var protectedCells = new LinkedHashSet<CityBuildingMetadataAdapter.LocalPosition>();
        for (CityBuildingMetadataAdapter.LocalPosition anchor : functionalCells) {
            // An anchor outside the building bounds throws, but neighbourhood cells that fall
            // outside are only dropped.
            require(bounds.contains(anchor), "Functional metadata anchor escapes building bounds");
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 2; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        CityBuildingMetadataAdapter.LocalPosition cell =
                                new CityBuildingMetadataAdapter.LocalPosition(
                                        Math.addExact(anchor.x(), dx),
                                        Math.addExact(anchor.y(), dy),
                                        Math.addExact(anchor.z(), dz)
                                );
                        // Clipping trims cells at the edges: an anchor on the bounds' minimum
                        // corner keeps X and Z offsets 0 and 1 and Y offsets 0 to 2, 12 cells when
                        // the bounds are large enough.
                        if (bounds.contains(cell)) {
                            protectedCells.add(cell);
                        }
                    }
                }
            }
        }
        // Caps the mask at 262,144 cells, checked after every anchor has been expanded.
        require(protectedCells.size() <= 262_144,
                "Functional template-ground protection mask is unbounded");
        return Collections.unmodifiableSet(protectedCells);
    }

    private static void collectPositions(
            JsonObject root,
            String arrayName,
            String positionName,
            Set<CityBuildingMetadataAdapter.LocalPosition> output
    ) {
        // Absent arrays yield no objects, so missing optional metadata adds nothing.
        for (JsonObject anchor : optionalObjects(root, arrayName)) {
            collectPosition(anchor, positionName, output);
        }
    }

    /**
     * An absent field is skipped silently, and a present one must be an object with integer x, y
     * and z.
     */
    private static void collectPosition(
            JsonObject anchor,
            String name,
            Set<CityBuildingMetadataAdapter.LocalPosition> output
    ) {
        JsonElement element = anchor.get(name);
        if (element == null) {
            return;
        }
        require(element.isJsonObject(), "Functional metadata position is not an object: " + name);
        output.add(coordinate(element.getAsJsonObject(), name));
    }

    /**
     * Optional array of objects: absent gives an empty list, and a present value must be an array
     * containing only objects.
     */
    private static List<JsonObject> optionalObjects(JsonObject root, String name) {
        JsonElement element = root.get(name);
        if (element == null) {
            return List.of();
        }
        require(element.isJsonArray(), "Functional metadata field is not an array: " + name);
        var result = new ArrayList<JsonObject>();
        for (JsonElement child : element.getAsJsonArray()) {
            require(child.isJsonObject(), "Functional metadata array contains a non-object: " + name);
            result.add(child.getAsJsonObject());
        }
        return List.copyOf(result);
    }

    /**
     * Reads integer x, y and z from the object itself.
     */
    private static CityBuildingMetadataAdapter.LocalPosition coordinate(JsonObject object, String label) {
        return new CityBuildingMetadataAdapter.LocalPosition(
                integer(object, "x"),
                integer(object, "y"),
                integer(object, "z")
        );
    }

    /**
     * Reads a required object holding min and max positions. The label only shapes error messages.
     */
    private static CityBuildingMetadataAdapter.LocalBounds bounds(
            JsonObject root,
            String name,
            String label
    ) {
        JsonElement element = root.get(name);
        require(element != null && element.isJsonObject(), "Missing " + label);
        JsonObject object = element.getAsJsonObject();
        return new CityBuildingMetadataAdapter.LocalBounds(
                position(object, "min", label + " minimum"),
                position(object, "max", label + " maximum")
        );
    }

    /**
     * Reads a nested required object with integer x, y and z.
     */
    private static CityBuildingMetadataAdapter.LocalPosition position(
            JsonObject root,
            String name,
            String label
    ) {
        JsonElement element = root.get(name);
        require(element != null && element.isJsonObject(), "Missing " + label);
        JsonObject object = element.getAsJsonObject();
        return new CityBuildingMetadataAdapter.LocalPosition(
                integer(object, "x"),
                integer(object, "y"),
                integer(object, "z")
        );
    }

    /**
     * Only a JSON string primitive is accepted; a number or boolean is not converted.
     */
    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        require(element != null && element.isJsonPrimitive()
                        && element.getAsJsonPrimitive().isString(),
                "Missing JSON string " + name);
        return element.getAsString();
    }

    /**
     * Only JSON numbers are accepted; a string such as "3" fails the primitive check.
     */
    private static int integer(JsonObject object, String name) {
        JsonElement element = object.get(name);
        require(element != null && element.isJsonPrimitive()
                        && element.getAsJsonPrimitive().isNumber(),
                "Missing JSON integer " + name);
        try {
            // intValueExact accepts 4.0 as 4 but rejects 2.5 and values outside the int range,
            // such as 3000000000.
            return element.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("JSON value is not an integer: " + name, exception);
        }
    }

    /**
     * Every rule check in this class throws IllegalArgumentException, and sourceDocument relies on
     * that type to pass these messages through unwrapped.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Lets the production path and the test path share projectInternal while supplying the mask
     * differently.
     */
    @FunctionalInterface
    private interface GroundMaskBinder {
        DtcV4TemplateGroundMaskCatalog.BuildingMask bind(
                CatalogSnapshot snapshot,
                BuildingDefinition definition,
                List<PartSlice> parts
        );
    }

    /**
     * Maps authored local coordinates to world coordinates. Width and depth are the unrotated
     * envelope size in blocks, and the origin is the envelope's minimum world corner after
     * rotation.
     */
    public record PlacementFrame(
            int originX,
            int originZ,
            int localZeroWorldY,
            int sourceEnvelopeWidth,
            int sourceEnvelopeDepth,
            QuarterTurn rotation
    ) {
        public PlacementFrame {
            require(sourceEnvelopeWidth >= 1 && sourceEnvelopeDepth >= 1,
                    "Placement envelope dimensions must be positive");
            Objects.requireNonNull(rotation, "placement rotation");
        }

        /**
         * Rotates inside the envelope and then offsets by the origin. Width 48, depth 32 and
         * authored point (5, y, 2) give (ox+5, oz+2) for NORTH, (ox+29, oz+5) for EAST, (ox+42,
         * oz+29) for SOUTH and (ox+2, oz+42) for WEST.
         */
        public WorldPoint transformWorldPoint(CityBuildingMetadataAdapter.LocalPosition authored) {
            Objects.requireNonNull(authored, "authored local point");
            int x;
            int z;
            switch (rotation) {
                case NORTH -> {
                    x = Math.addExact(originX, authored.x());
                    z = Math.addExact(originZ, authored.z());
                }
                case EAST -> {
                    // The turned X reads from authored Z mirrored by depth, so an authored Z in
                    // 0..31 fills world X from ox to ox+31.
                    x = Math.addExact(originX, Math.subtractExact(sourceEnvelopeDepth - 1, authored.z()));
                    z = Math.addExact(originZ, authored.x());
                }
                case SOUTH -> {
                    x = Math.addExact(originX, Math.subtractExact(sourceEnvelopeWidth - 1, authored.x()));
                    z = Math.addExact(originZ, Math.subtractExact(sourceEnvelopeDepth - 1, authored.z()));
                }
                case WEST -> {
                    x = Math.addExact(originX, authored.z());
                    z = Math.addExact(originZ, Math.subtractExact(sourceEnvelopeWidth - 1, authored.x()));
                }
                // Reached only by a rotation outside the four listed constants.
                default -> throw new IllegalStateException("Unhandled rotation " + rotation);
            }
            // Y is never rotated, only shifted by the local-zero offset.
            return new WorldPoint(x, worldYForLocal(authored.y()), z);
        }

        /**
         * Adds the local-zero offset with overflow checking: offset 59 maps authored Y 5 to world
         * Y 64.
         */
        public int worldYForLocal(int authoredY) {
            return Math.addExact(localZeroWorldY, authoredY);
        }

        /**
         * Turns an authored facing clockwise by the rotation's ordinal.
         */
        public CityBuildingMetadataAdapter.Direction transformDirection(
                CityBuildingMetadataAdapter.Direction authored
        ) {
            CityBuildingMetadataAdapter.Direction source = Objects.requireNonNull(
                    authored,
                    "authored local direction"
            );
            List<CityBuildingMetadataAdapter.Direction> cycle = List.of(
                    CityBuildingMetadataAdapter.Direction.NORTH,
                    CityBuildingMetadataAdapter.Direction.EAST,
                    CityBuildingMetadataAdapter.Direction.SOUTH,
                    CityBuildingMetadataAdapter.Direction.WEST
            );
            // Under EAST (one step) SOUTH becomes WEST, and under WEST (three steps) EAST wraps to
            // index 0, NORTH.
            return cycle.get((cycle.indexOf(source) + rotation.ordinal()) % cycle.size());
        }

        /**
         * Transforms all eight corners and takes per-axis minima and maxima, because turning can
         * make the authored minimum the world maximum. Under SOUTH with width 48, authored X 0 to
         * 10 becomes ox+37 to ox+47.
         */
        public WorldBox transformWorldBounds(CityBuildingMetadataAdapter.LocalBounds bounds) {
            Objects.requireNonNull(bounds, "authored local bounds");
            var points = new ArrayList<WorldPoint>(8);
            for (int x : List.of(bounds.minimum().x(), bounds.maximum().x())) {
                for (int y : List.of(bounds.minimum().y(), bounds.maximum().y())) {
                    for (int z : List.of(bounds.minimum().z(), bounds.maximum().z())) {
                        points.add(transformWorldPoint(
                                new CityBuildingMetadataAdapter.LocalPosition(x, y, z)));
                    }
                }
            }
            return new WorldBox(
                    points.stream().mapToInt(WorldPoint::x).min().orElseThrow(),
                    points.stream().mapToInt(WorldPoint::y).min().orElseThrow(),
                    points.stream().mapToInt(WorldPoint::z).min().orElseThrow(),
                    points.stream().mapToInt(WorldPoint::x).max().orElseThrow(),
                    points.stream().mapToInt(WorldPoint::y).max().orElseThrow(),
                    points.stream().mapToInt(WorldPoint::z).max().orElseThrow()
            );
        }

        /**
         * East and west turns swap the axes, so the world X extent is the source depth.
         */
        public int rotatedEnvelopeWidth() {
            return rotation == QuarterTurn.EAST || rotation == QuarterTurn.WEST
                    ? sourceEnvelopeDepth : sourceEnvelopeWidth;
        }

        /**
         * The counterpart of rotatedEnvelopeWidth: under east and west turns the world Z extent is
         * the source width.
         */
        public int rotatedEnvelopeDepth() {
            return rotation == QuarterTurn.EAST || rotation == QuarterTurn.WEST
                    ? sourceEnvelopeWidth : sourceEnvelopeDepth;
        }
    }

    public record WorldPoint(int x, int y, int z) {
    }

    /**
     * Axis-aligned block box with inclusive minimum and maximum on every axis. A single block has
     * equal minimum and maximum.
     */
    public record WorldBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public WorldBox {
            require(minX <= maxX && minY <= maxY && minZ <= maxZ,
                    "World bounds are inverted");
        }

        /**
         * Inclusive overlap on all three axes, so boxes that share only a face, edge or corner
         * block count as intersecting.
         */
        public boolean intersects(WorldBox other) {
            Objects.requireNonNull(other, "other world bounds");
            return minX <= other.maxX && maxX >= other.minX
                    && minY <= other.maxY && maxY >= other.minY
                    && minZ <= other.maxZ && maxZ >= other.minZ;
        }

        /**
         * Overlap box from the larger minima and smaller maxima, or empty when the boxes do not
         * meet.
         */
        public Optional<WorldBox> intersection(WorldBox other) {
            if (!intersects(other)) {
                return Optional.empty();
            }
            return Optional.of(new WorldBox(
                    Math.max(minX, other.minX),
                    Math.max(minY, other.minY),
                    Math.max(minZ, other.minZ),
                    Math.min(maxX, other.maxX),
                    Math.min(maxY, other.maxY),
                    Math.min(maxZ, other.maxZ)
            ));
        }

        /**
         * Floor division gives the correct signed chunk even at negative
         * coordinates.
         */
        public Set<ChunkKey> horizontalChunks() {
            var chunks = new LinkedHashSet<ChunkKey>();
            // X from -17 to 15 spans chunk columns -2, -1 and 0, and a box inside one chunk yields
            // a single key.
            for (int x = Math.floorDiv(minX, CHUNK_SIZE); x <= Math.floorDiv(maxX, CHUNK_SIZE); x++) {
                for (int z = Math.floorDiv(minZ, CHUNK_SIZE); z <= Math.floorDiv(maxZ, CHUNK_SIZE); z++) {
                    chunks.add(new ChunkKey(x, z));
                }
            }
            // Set.copyOf returns an immutable set with no defined iteration order, so callers
            // needing order must sort the keys.
            return Set.copyOf(chunks);
        }
    }

    /**
     * Chunk column coordinates. Its ordering by X and then Z drives the TreeMap indexes in this
     * class.
     */
    public record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        public int minBlockX() {
            // Chunk -1 starts at block -16 and, through maxBlockX, ends at block -1; chunk 0
            // covers blocks 0 to 15.
            return Math.multiplyExact(x, CHUNK_SIZE);
        }

        public int minBlockZ() {
            return Math.multiplyExact(z, CHUNK_SIZE);
        }

        public int maxBlockX() {
            return Math.addExact(minBlockX(), CHUNK_SIZE - 1);
        }

        public int maxBlockZ() {
            return Math.addExact(minBlockZ(), CHUNK_SIZE - 1);
        }

        /**
         * The chunk's full horizontal block span, with the vertical range chosen by the caller.
         */
        public WorldBox bounds(int minimumY, int maximumY) {
            return new WorldBox(minBlockX(), minimumY, minBlockZ(),
                    maxBlockX(), maximumY, maxBlockZ());
        }

        @Override
        public int compareTo(ChunkKey other) {
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /**
     * A placed structure part: its template, its part-local bounds, the world point of the
     * authored minimum corner and the world box it occupies.
     */
    public record PartSlice(
            int index,
            BuildingNbtTemplate template,
            CityBuildingMetadataAdapter.LocalBounds localBounds,
            WorldPoint templatePlacementOrigin,
            WorldBox worldBounds
    ) {
        public PartSlice {
            require(index >= 0, "Structure-part index is negative");
            Objects.requireNonNull(template, "structure-part template");
            Objects.requireNonNull(localBounds, "structure-part local bounds");
            Objects.requireNonNull(templatePlacementOrigin, "template placement origin");
            Objects.requireNonNull(worldBounds, "structure-part world bounds");
        }
    }

    /**
     * An entrance after the turn: world anchor point, world facing and the free width and height
     * that must stay clear.
     */
    public record EntranceClearance(
            String anchorId,
            WorldPoint anchor,
            CityBuildingMetadataAdapter.Direction facing,
            int requiredFreeWidth,
            int requiredFreeHeight
    ) {
        public EntranceClearance {
            Objects.requireNonNull(anchorId, "entrance anchor ID");
            Objects.requireNonNull(anchor, "entrance anchor");
            Objects.requireNonNull(facing, "entrance facing");
            require(requiredFreeWidth >= 1 && requiredFreeHeight >= 1,
                    "Entrance clearance dimensions must be positive");
        }

        /**
         * Single-block column rising from the anchor for requiredFreeHeight blocks: height 3 at Y
         * 64 covers Y 64 to 66. The free width is not applied here.
         */
        public WorldBox anchorColumn() {
            return new WorldBox(
                    anchor.x(),
                    anchor.y(),
                    anchor.z(),
                    anchor.x(),
                    Math.addExact(anchor.y(), requiredFreeHeight - 1),
                    anchor.z()
            );
        }
    }

    /**
     * World boxes to prepare before placement; absent clearances are empty optionals, never null.
     */
    public record PreparationPlan(
            Optional<WorldBox> aboveGroundClearance,
            Optional<WorldBox> basementClearance,
            List<WorldBox> foundationSupport,
            List<EntranceClearance> entranceClearances
    ) {
        public PreparationPlan {
            Objects.requireNonNull(aboveGroundClearance, "above-ground clearance");
            Objects.requireNonNull(basementClearance, "basement clearance");
            // Both lists are frozen copies, so later changes to the caller's lists do not reach
            // the plan.
            foundationSupport = List.copyOf(Objects.requireNonNull(foundationSupport, "foundation support"));
            entranceClearances = List.copyOf(Objects.requireNonNull(entranceClearances, "entrance clearances"));
        }
    }

    /**
     * Mailbox position and facing, kept in authored local coordinates.
     */
    public record MailboxAnchor(
            CityBuildingMetadataAdapter.LocalPosition position,
            CityBuildingMetadataAdapter.Direction facing
    ) {
        public MailboxAnchor {
            Objects.requireNonNull(position, "mailbox anchor position");
            Objects.requireNonNull(facing, "mailbox anchor facing");
        }
    }

    /**
     * Immutable result of a projection: the parts, the chunk index, the full affected-chunk
     * closure, preparation boxes, protected world cells, the ground mask and an optional mailbox
     * anchor.
     */
    public record BuildingSlice(
            String catalogRoot,
            ResourceLocation buildingId,
            PlacementFrame frame,
            int worldRoadSurfaceY,
            long placementSeed,
            List<PartSlice> parts,
            Map<ChunkKey, List<PartSlice>> partsByChunk,
            Set<ChunkKey> affectedChunks,
            PreparationPlan preparation,
            Set<WorldPoint> protectedTemplateGroundCells,
            DtcV4TemplateGroundMaskCatalog.BuildingMask naturalGroundMask,
            Optional<MailboxAnchor> mailboxAnchor
    ) {
        /** No protected cells, a fixed test mask and no mailbox anchor. */
        public BuildingSlice(
                String catalogRoot,
                ResourceLocation buildingId,
                PlacementFrame frame,
                int worldRoadSurfaceY,
                long placementSeed,
                List<PartSlice> parts,
                Map<ChunkKey, List<PartSlice>> partsByChunk,
                Set<ChunkKey> affectedChunks,
                PreparationPlan preparation
        ) {
            // Takes the mask's ground level as the road Y minus local zero, which for a frame
            // built by projectInternal is the authored road surface, for example 64 minus 59 gives
            // 5.
            this(catalogRoot, buildingId, frame, worldRoadSurfaceY, placementSeed,
                    parts, partsByChunk, affectedChunks, preparation, Set.of(),
                    DtcV4TemplateGroundMaskCatalog.fixedOnlyForTesting(
                            buildingId,
                            Math.subtractExact(worldRoadSurfaceY, frame.localZeroWorldY()),
                            parts
                    ), Optional.empty());
        }

        /** Constructor with no mailbox anchor. */
        public BuildingSlice(
                String catalogRoot,
                ResourceLocation buildingId,
                PlacementFrame frame,
                int worldRoadSurfaceY,
                long placementSeed,
                List<PartSlice> parts,
                Map<ChunkKey, List<PartSlice>> partsByChunk,
                Set<ChunkKey> affectedChunks,
                PreparationPlan preparation,
                Set<WorldPoint> protectedTemplateGroundCells,
                DtcV4TemplateGroundMaskCatalog.BuildingMask naturalGroundMask
        ) {
            // Same as the canonical form with the mailbox anchor left empty.
            this(catalogRoot, buildingId, frame, worldRoadSurfaceY, placementSeed,
                    parts, partsByChunk, affectedChunks, preparation,
                    protectedTemplateGroundCells, naturalGroundMask, Optional.empty());
        }

        /**
         * Every constructor ends here, so these checks hold for every slice, including hand-built
         * ones.
         */
        public BuildingSlice {
            Objects.requireNonNull(mailboxAnchor, "mailbox anchor option");
            Objects.requireNonNull(catalogRoot, "catalog root");
            Objects.requireNonNull(buildingId, "building ID");
            Objects.requireNonNull(frame, "placement frame");
            parts = List.copyOf(Objects.requireNonNull(parts, "structure parts"));
            // A building must have at least one part, and the mask is checked against this
            // non-empty list below.
            require(!parts.isEmpty(), "Building has no structure parts");

            // Rebuilt into a TreeMap with frozen lists, so iteration follows ChunkKey order even
            // when the caller passed an unordered map.
            var chunkIndex = new TreeMap<ChunkKey, List<PartSlice>>();
            Objects.requireNonNull(partsByChunk, "part chunk index").forEach((chunk, chunkParts) ->
                    chunkIndex.put(
                            Objects.requireNonNull(chunk, "part chunk"),
                            List.copyOf(Objects.requireNonNull(chunkParts, "chunk parts"))
                    ));
            partsByChunk = Collections.unmodifiableMap(chunkIndex);
            affectedChunks = Collections.unmodifiableSet(
                    new LinkedHashSet<>(Objects.requireNonNull(affectedChunks, "affected chunks")));
            Objects.requireNonNull(preparation, "building preparation");
            protectedTemplateGroundCells = Collections.unmodifiableSet(new LinkedHashSet<>(
                    Objects.requireNonNull(protectedTemplateGroundCells,
                            "protected template-ground cells")));
            // LinkedHashSet accepts null, so a null cell must be rejected explicitly after
            // copying.
            require(!protectedTemplateGroundCells.contains(null),
                    "Protected template-ground mask contains a null cell");
            naturalGroundMask = Objects.requireNonNull(naturalGroundMask,
                    "natural template-ground mask");
            // The mask must carry this slice's building ID, so a mask bound for another building
            // cannot be attached.
            require(naturalGroundMask.buildingId().equals(buildingId),
                    "Natural template-ground mask belongs to another building");
            // The mask performs its own consistency check against the frozen part list.
            naturalGroundMask.validateAgainst(parts);

            // Every chunk holding a part must lie in the affected set, though the affected set may
            // also hold chunks with no parts.
            require(affectedChunks.containsAll(partsByChunk.keySet()),
                    "Affected-chunk closure omits structure parts");
        }

        /**
         * Chunks with no parts give an empty list rather than null.
         */
        public List<PartSlice> partsFor(ChunkKey chunk) {
            return partsByChunk.getOrDefault(Objects.requireNonNull(chunk, "chunk key"), List.of());
        }

        /** Per-part/per-chunk, independent of chunk-event arrival order. */
        public long seedFor(PartSlice part, ChunkKey chunk) {
            Objects.requireNonNull(part, "structure part");
            Objects.requireNonNull(chunk, "chunk key");
            // Depends only on the placement seed, building ID, part index and chunk, so the same
            // part and chunk always get the same seed. toUnsignedLong makes chunk X -1 contribute
            // 4294967295 rather than a sign-extended -1.
            long mixed = placementSeed
                    ^ ((long) buildingId.toString().hashCode()) << 32
                    ^ Integer.toUnsignedLong(part.index()) * 0x9E3779B97F4A7C15L
                    ^ Integer.toUnsignedLong(chunk.x()) * 0xBF58476D1CE4E5B9L
                    ^ Integer.toUnsignedLong(chunk.z()) * 0x94D049BB133111EBL;
            // Shift, XOR and multiply rounds spread each input bit across the whole result, so
            // neighbouring chunks or parts do not get similar seeds.
            mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
            mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
            return mixed ^ (mixed >>> 31);
        }
    }

    /**
     * Validated contents of the source JSON, stored as immutable copies.
     */
    private record SourceDocument(
            CityBuildingMetadataAdapter.LocalBounds sourceBounds,
            List<SourcePart> parts,
            Set<CityBuildingMetadataAdapter.LocalPosition> protectedFunctionalCells
    ) {
        private SourceDocument {
            Objects.requireNonNull(sourceBounds, "source bounds");
            parts = List.copyOf(Objects.requireNonNull(parts, "source parts"));
            protectedFunctionalCells = Collections.unmodifiableSet(new LinkedHashSet<>(
                    Objects.requireNonNull(protectedFunctionalCells, "protected functional cells")));
        }
    }

    /**
     * One structure part as written in the source JSON, before it is matched to typed and template
     * data.
     */
    private record SourcePart(
            int index,
            String bundlePath,
            String sha256,
            CityBuildingMetadataAdapter.LocalBounds bounds
    ) {
        private SourcePart {
            require(index >= 0, "Structure-part index is negative");
            Objects.requireNonNull(bundlePath, "structure-part bundle path");
            Objects.requireNonNull(sha256, "structure-part digest");
            Objects.requireNonNull(bounds, "structure-part bounds");
        }
    }

    /**
     * A source part matched to its typed descriptor and catalog template, carrying the source
     * part-local bounds.
     */
    private record BoundPart(
            StructurePartDescriptor descriptor,
            BuildingNbtTemplate template,
            CityBuildingMetadataAdapter.LocalBounds bounds
    ) {
    }
}
