/*
 * Converts authored building and road definitions into runtime assets. building() gathers road
 * connectors, validated property edge spans and template parts from a BuildingDefinition. road()
 * derives opening directions and size limits from a RoadDefinition. Both turn the floating weight
 * into a scaled integer and resolve each structure part to a namespaced template ID. Validation
 * failures surface as IllegalArgumentException, and edge-span errors name the asset, so a bad
 * definition fails conversion instead of yielding a partial asset.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements.GenericMarker;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Dimensions;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AssetAdapters {
    private AssetAdapters() {
    }

    static RuntimeBuildingAsset building(BuildingDefinition definition) {
        Dimensions dimensions = definition.propertyBounds().dimensions();
        List<BuildingRoadConnector> connectors = roadConnectors(definition);
        // With no frontages, a legacy connector is used, built with an empty ID, the NORTH side
        // and the definition's allowed rotations. Otherwise the first frontage in authored order
        // is used.
        BuildingRoadConnector legacyConnector = connectors.isEmpty()
                ? BuildingRoadConnector.legacy("", CardinalDirection.NORTH, definition.allowedRotations(), 0)
                : connectors.getFirst();
        // A non-positive maxPerSettlement becomes 1. The mission flag is true when any capability
        // other than trader_hub (compared ignoring case) is listed, so a building whose only
        // capabilities are trader_hub gets false.
        return new RuntimeBuildingAsset(
                AssetIds.parse(definition.buildingId()).canonical(),
                definition.category(),
                scaledWeight(definition.weight()),
                definition.maxPerSettlement() <= 0 ? 1 : definition.maxPerSettlement(),
                definition.allowedSettlementTypes(),
                definition.allowedRotations(),
                definition.allowMirror(),
                dimensions.width(),
                dimensions.depth(),
                definition.propertyBounds(),
                definition.bounds(),
                definition.missionBounds(),
                definition.origin(),
                definition.groundLevel(),
                legacyConnector,
                !definition.rallyAnchors().isEmpty(),
                !definition.traderAnchors().isEmpty(),
                definition.missionCapabilities().stream().anyMatch(capability -> !"trader_hub".equalsIgnoreCase(capability)),
                parts(definition.assetId(), "building", definition.structureParts()),
                definition.cityGroup(),
                connectors,
                propertyEdgeSpans(definition),
                definition.catalogPolicy());
    }

    /**
     * Collects markers whose type equals property_edge_span exactly and turns each into a
     * validated span. A type that only matches after trimming and lowercasing, or that merely
     * starts with that name, such as " Property_Edge_Span" or "property_edge_span_x", is rejected
     * rather than ignored. This way a near-miss spelling cannot silently drop a span.
     */
    private static List<PropertyEdgeSpan> propertyEdgeSpans(BuildingDefinition definition) {
        List<GenericMarker> markers = new ArrayList<>();
        for (GenericMarker marker : definition.missionMarkers()) {
            String type = marker.markerType();
            if (type.trim().toLowerCase(Locale.ROOT).startsWith(PropertyEdgeSpan.MARKER_TYPE)
                    && !PropertyEdgeSpan.MARKER_TYPE.equals(type)) {
                throw invalidEdgeMarker(definition, "unsupported marker type " + type);
            }
            if (PropertyEdgeSpan.MARKER_TYPE.equals(type)) {
                markers.add(marker);
            }
        }
        List<PropertyEdgeSpan> spans = new ArrayList<>(markers.size());
        Set<String> expectedSettingKeys = Set.of("encoding", "end", "inset", "side", "start");
        for (int index = 0; index < markers.size(); index++) {
            GenericMarker marker = markers.get(index);
            // IDs must run property_edge_span_001, _002 and so on in marker order with no gaps.
            // For example, the third matching marker must be named property_edge_span_003.
            String expectedMarkerId = "property_edge_span_" + String.format(Locale.ROOT, "%03d", index + 1);
            if (!expectedMarkerId.equals(marker.markerId())) {
                throw invalidEdgeMarker(definition, "marker IDs must be dense and canonical; expected " + expectedMarkerId);
            }
            Map<String, String> settings = marker.settings();
            // Set equality demands exactly these five keys, no more and no fewer, and the encoding
            // must equal ENCODING.
            if (!settings.keySet().equals(expectedSettingKeys)
                    || !PropertyEdgeSpan.ENCODING.equals(settings.get("encoding"))) {
                throw invalidEdgeMarker(definition, marker.markerId() + " has unsupported settings or encoding");
            }
            CardinalDirection side;
            try {
                String sideText = settings.get("side");
                // The side text must already be uppercase, so "north" is rejected here. An unknown
                // uppercase name fails in valueOf. Both cases end in the same invalid-side error.
                if (sideText == null || !sideText.equals(sideText.toUpperCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("side is not canonical uppercase");
                }
                side = CardinalDirection.valueOf(sideText);
            } catch (IllegalArgumentException exception) {
                throw invalidEdgeMarker(definition, marker.markerId() + " has invalid side", exception);
            }
            // Compared by constant name, so the marker's facing and the side setting must spell
            // the same direction.
            if (!marker.facing().name().equals(side.name())) {
                throw invalidEdgeMarker(definition, marker.markerId() + " facing does not match its side");
            }
            PropertyEdgeSpan span;
            try {
                // The record constructor enforces run length and inset limits, and validateAgainst
                // enforces the property bounds. Either failure is rewrapped with the marker ID.
                span = new PropertyEdgeSpan(
                        side,
                        canonicalInteger(settings, "start"),
                        canonicalInteger(settings, "end"),
                        canonicalInteger(settings, "inset"));
                span.validateAgainst(definition.propertyBounds());
            } catch (IllegalArgumentException exception) {
                throw invalidEdgeMarker(definition, marker.markerId() + " has invalid coordinates", exception);
            }
            // The marker must sit exactly where the span's start resolves. Example: a NORTH span
            // with start 2 and inset 1, on bounds with minimum x 10 and z 20, must be at (12,
            // groundLevel, 21).
            if (!marker.position().equals(span.startPosition(definition.propertyBounds(), definition.groundLevel()))) {
                throw invalidEdgeMarker(definition, marker.markerId() + " position does not match side/start/inset");
            }
            spans.add(span);
        }
        // Authored order must already equal CANONICAL_ORDER (side ordinal, then start, end,
        // inset). The list is compared, not sorted into place, so any other authored order is
        // rejected.
        List<PropertyEdgeSpan> ordered = spans.stream().sorted(PropertyEdgeSpan.CANONICAL_ORDER).toList();
        if (!spans.equals(ordered)) {
            throw invalidEdgeMarker(definition, "property edge spans are not in canonical order");
        }
        return ordered;
    }

    /**
     * A round-trip check that accepts only the exact text Integer.toString would print. Forms such
     * as "+5", "007" or "-0" parse, but print back differently and are rejected. Non-numeric text
     * throws NumberFormatException, which is an IllegalArgumentException, so the caller's catch
     * rewraps it too.
     */
    private static int canonicalInteger(Map<String, String> settings, String key) {
        String raw = settings.get(key);
        if (raw == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        int value = Integer.parseInt(raw);
        if (!Integer.toString(value).equals(raw)) {
            throw new IllegalArgumentException(key + " is not a canonical integer");
        }
        return value;
    }

    private static IllegalArgumentException invalidEdgeMarker(BuildingDefinition definition, String detail) {
        return new IllegalArgumentException(definition.assetId() + " property edge authority is invalid: " + detail);
    }

    private static IllegalArgumentException invalidEdgeMarker(BuildingDefinition definition, String detail, IllegalArgumentException cause) {
        return new IllegalArgumentException(definition.assetId() + " property edge authority is invalid: " + detail, cause);
    }

    /**
     * Maps each road frontage one-to-one in authored order. The side is converted by constant
     * name, so a frontage side with no same-named CardinalDirection throws from valueOf.
     */
    private static List<BuildingRoadConnector> roadConnectors(BuildingDefinition definition) {
        return definition.roadFrontages().stream()
                .map(frontage -> new BuildingRoadConnector(
                        frontage.connectorId(),
                        frontage.position(),
                        CardinalDirection.valueOf(frontage.side().name()),
                        frontage.roadSurfaceY(),
                        frontage.requiredLotWidth(),
                        frontage.distanceToRoadEdge(),
                        frontage.requiredRoadProfile(),
                        frontage.allowedRotations(),
                        frontage.connectorWidth(),
                        frontage.connectionCategory()))
                .toList();
    }

    static RuntimeRoadAsset road(RoadDefinition definition) {
        // Each compass side with at least one connector becomes an opening; sides without
        // connectors stay closed.
        EnumSet<CardinalDirection> openings = EnumSet.noneOf(CardinalDirection.class);
        if (!definition.connectorsNorth().isEmpty()) {
            openings.add(CardinalDirection.NORTH);
        }
        if (!definition.connectorsEast().isEmpty()) {
            openings.add(CardinalDirection.EAST);
        }
        if (!definition.connectorsSouth().isEmpty()) {
            openings.add(CardinalDirection.SOUTH);
        }
        if (!definition.connectorsWest().isEmpty()) {
            openings.add(CardinalDirection.WEST);
        }
        // Null size bounds fall back to OUTPOST and CITY, so a road with neither bound set is
        // allowed from OUTPOST through CITY.
        SettlementSize minimum = definition.minimumCitySize() == null ? SettlementSize.OUTPOST : definition.minimumCitySize();
        SettlementSize maximum = definition.maximumCitySize() == null ? SettlementSize.CITY : definition.maximumCitySize();
        return new RuntimeRoadAsset(
                AssetIds.parse(definition.roadId()).canonical(),
                definition.roadProfile(),
                openings,
                definition.variantGroup(),
                scaledWeight(definition.weight()),
                minimum,
                maximum,
                definition.allowedRotations(),
                parts(definition.assetId(), "road", definition.structureParts()));
    }

    /**
     * Converts the weight to rounded thousandths, clamped to 1..2,097,151. For example, 0.0004
     * becomes 1 rather than 0, 2.5 becomes 2500, and 5000.0 is capped at 2,097,151. Zero,
     * negative, NaN and infinite weights throw before any scaling.
     */
    private static int scaledWeight(double weight) {
        if (!Double.isFinite(weight) || weight <= 0.0D) {
            throw new IllegalArgumentException("asset weight must be finite and positive");
        }
        long scaled = Math.max(1L, Math.min(2_097_151L, Math.round(weight * 1_000.0D)));
        return (int) scaled;
    }

    private static List<TemplatePart> parts(String assetId, String category, List<StructurePart> parts) {
        String canonical = AssetIds.parse(assetId).canonical();
        List<TemplatePart> runtimeParts = new ArrayList<>();
        for (StructurePart part : parts) {
            // A part without bounds is placed at offset (0, 0, 0) relative to the asset. The
            // returned list is unmodifiable.
            BlockPosition minimum = part.bounds() == null ? new BlockPosition(0, 0, 0) : part.bounds().min();
            runtimeParts.add(new TemplatePart(
                    templateId(canonical, category, part),
                    minimum.x(),
                    minimum.y(),
                    minimum.z()));
        }
        return List.copyOf(runtimeParts);
    }

    /**
     * Resolves a bundle path to a namespace:path ID by the first rule that applies. A path that
     * already contains ":" is returned as is. A datapack-style path yields the namespace between
     * data/ and /structure/, followed by the rest. Otherwise the file name goes under the asset
     * namespace, the category and the lowercased asset path. Example:
     * "pack/data/town/structure/houses/inn.nbt" loses ".nbt" and becomes "town:houses/inn".
     */
    static String templateId(String canonicalAssetId, String category, StructurePart part) {
        String bundlePath = part.bundlePath().replace('\\', '/');
        if (bundlePath.endsWith(".nbt")) {
            bundlePath = bundlePath.substring(0, bundlePath.length() - 4);
        }
        if (bundlePath.contains(":")) {
            return bundlePath;
        }
        AssetIds.ParsedAssetId parsed = AssetIds.parse(canonicalAssetId);
        int assetsIndex = bundlePath.indexOf("data/");
        int structureIndex = bundlePath.indexOf("/structure/");
        // Requiring /structure/ to start past the end of "data/" keeps the namespace non-empty.
        // For example, "data//structure/x" falls through to the file-name rule.
        if (assetsIndex >= 0 && structureIndex > assetsIndex + "data/".length()) {
            String namespace = bundlePath.substring(assetsIndex + "data/".length(), structureIndex);
            String path = bundlePath.substring(structureIndex + "/structure/".length());
            return namespace + ":" + path;
        }
        // A path ending in "/" leaves an empty file name, which becomes part_<index>. Example:
        // with parsed namespace ns, path Inn, category building and file roof, the result is
        // ns:building/inn/roof.
        String fileName = bundlePath.substring(bundlePath.lastIndexOf('/') + 1);
        if (fileName.isBlank()) {
            fileName = "part_" + part.index();
        }
        return parsed.namespace() + ":" + category + "/" + parsed.path().toLowerCase(Locale.ROOT) + "/" + fileName;
    }
}
