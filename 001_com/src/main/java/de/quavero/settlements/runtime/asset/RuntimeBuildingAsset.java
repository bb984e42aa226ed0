/*
 * An immutable record describing one placeable building template: its footprint, its property,
 * model and mission bounds, its local origin and ground level, its road connectors, its property
 * edge spans and its catalog policy. The canonical constructor validates every input and fills in
 * defaults. It sorts connectors and edge spans into a fixed order, so two assets built from the
 * same data in a different order come out equal. The shorter constructors each fill in a few
 * defaults and pass down the chain until they reach the canonical one. The resolve methods map the
 * local geometry into world space for a target origin, rotation and mirror flag, always pivoting
 * around this asset's own origin.
 */
package de.quavero.settlements.runtime.asset;

import static de.quavero.settlements.common.transform.CoordinateTransform.transformAround;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector.Transformed;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * After construction, roadConnector always equals roadConnectors.getFirst(), so the two components
 * cannot disagree.
 */
public record RuntimeBuildingAsset(String id,
                                   BuildingCategory category,
                                   int weight,
                                   int maxPerSettlement,
                                   Set<SettlementSize> allowedSettlementSizes,
                                   Set<QuarterRotation> allowedRotations,
                                   boolean allowMirror,
                                   int widthBlocks,
                                   int depthBlocks,
                                   Bounds propertyBounds,
                                   Bounds modelBounds,
                                   Bounds missionBounds,
                                   BlockPosition origin,
                                   int groundLevel,
                                   BuildingRoadConnector roadConnector,
                                   boolean hasRallyAnchor,
                                   boolean hasTraderAnchor,
                                   boolean missionCapable,
                                   List<TemplatePart> structureParts,
                                   String cityGroup,
                                   List<BuildingRoadConnector> roadConnectors,
                                   List<PropertyEdgeSpan> propertyEdgeSpans,
                                   BuildingCatalogPolicy catalogPolicy) {
    /**
     * The order of the steps matters here. roadConnectors is normalized before roadConnector is
     * taken from it. cityGroup is normalized before the legacy catalog policy is derived from it.
     * Edge spans are sorted before the overlap scan, which depends on that order.
     */
    public RuntimeBuildingAsset {
        if (id == null || id.isBlank() || category == null) {
            throw new IllegalArgumentException("building id and category are required");
        }
        // Zero or negative values are rejected. groundLevel and the origin coordinates are not
        // range-checked.
        if (weight <= 0 || maxPerSettlement <= 0 || widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("building numeric fields must be positive");
        }
        // A null or empty set means every size is allowed. The isEmpty test must come first
        // because EnumSet.copyOf on an empty non-EnumSet collection throws. A null element inside
        // the set makes EnumSet.copyOf throw.
        allowedSettlementSizes = allowedSettlementSizes == null || allowedSettlementSizes.isEmpty()
                ? Set.copyOf(EnumSet.allOf(SettlementSize.class))
                : Set.copyOf(EnumSet.copyOf(allowedSettlementSizes));
        // With no rotations given, only NORTH is allowed.
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.of(QuarterRotation.NORTH)
                : Set.copyOf(EnumSet.copyOf(allowedRotations));
        // Only the property bounds are required. The model and mission bounds fall back to them
        // when null.
        propertyBounds = Objects.requireNonNull(propertyBounds, "propertyBounds");
        modelBounds = Objects.requireNonNullElse(modelBounds, propertyBounds);
        missionBounds = Objects.requireNonNullElse(missionBounds, propertyBounds);
        origin = Objects.requireNonNull(origin, "origin");
        // With no connector list, the single roadConnector becomes the only entry and must be
        // non-null. Otherwise each entry must be non-null, and the list is sorted by connectorId,
        // then local x, y, z, then side name, so input order never affects the result. In that
        // case the separate roadConnector argument is ignored.
        roadConnectors = roadConnectors == null || roadConnectors.isEmpty()
                ? List.of(Objects.requireNonNull(roadConnector, "roadConnector"))
                : roadConnectors.stream()
                .map(connector -> Objects.requireNonNull(connector, "road connector"))
                .sorted(Comparator.comparing(BuildingRoadConnector::connectorId)
                        .thenComparingInt(connector -> connector.localPosition().x())
                        .thenComparingInt(connector -> connector.localPosition().y())
                        .thenComparingInt(connector -> connector.localPosition().z())
                        .thenComparing(connector -> connector.localSide().name()))
                .toList();
        // The primary connector is the first one after sorting, not the one passed in. For
        // example, connectors with ids "b" and "a" make "a" the primary.
        roadConnector = roadConnectors.getFirst();
        // Connector ids must be unique even when the connectors differ in position or side.
        if (roadConnectors.stream().map(BuildingRoadConnector::connectorId).distinct().count()
                != roadConnectors.size()) {
            throw new IllegalArgumentException("duplicate road connector id for " + id);
        }
        // Null becomes an empty list. List.copyOf rejects null elements and keeps later changes to
        // the caller's list out of the record.
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        // Must run before the catalog policy line, because legacyProjection receives the
        // normalized group.
        cityGroup = normalizeCityGroup(cityGroup, category);
        catalogPolicy = catalogPolicy == null
                ? BuildingCatalogPolicy.legacyProjection(category, cityGroup, allowedSettlementSizes)
                : catalogPolicy;
        // A null list gives no spans. Otherwise null entries are rejected and the spans are sorted
        // with PropertyEdgeSpan.CANONICAL_ORDER.
        propertyEdgeSpans = propertyEdgeSpans == null
                ? List.of()
                : propertyEdgeSpans.stream()
                .map(span -> Objects.requireNonNull(span, "property edge span"))
                .sorted(PropertyEdgeSpan.CANONICAL_ORDER)
                .toList();
        // The scan compares each span only with the one just before it in canonical order. It
        // therefore catches an overlap only when that order puts spans of one side next to each
        // other.
        PropertyEdgeSpan previousEdge = null;
        for (PropertyEdgeSpan edge : propertyEdgeSpans) {
            // Each span is checked against the property bounds before the overlap test.
            edge.validateAgainst(propertyBounds);
            // Spans are treated as inclusive. With a previous span of 0..3 on the same side, a
            // next span starting at 3 is rejected, while one starting at 4 passes.
            if (previousEdge != null
                    && previousEdge.side() == edge.side()
                    && edge.start() <= previousEdge.end()) {
                throw new IllegalArgumentException("overlapping property edge spans for " + id);
            }
            previousEdge = edge;
        }
    }

    /**
     * Passes a null catalog policy, so the canonical constructor derives it with
     * BuildingCatalogPolicy.legacyProjection.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                Bounds modelBounds,
                                Bounds missionBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup,
                                List<BuildingRoadConnector> roadConnectors,
                                List<PropertyEdgeSpan> propertyEdgeSpans) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, modelBounds, missionBounds, origin, groundLevel,
                roadConnector, hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup,
                roadConnectors, propertyEdgeSpans, null);
    }

    /**
     * Builds an asset with no property edge spans.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds propertyBounds,
                                Bounds modelBounds,
                                Bounds missionBounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup,
                                List<BuildingRoadConnector> roadConnectors) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, propertyBounds, modelBounds, missionBounds, origin, groundLevel,
                roadConnector, hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup,
                roadConnectors, List.of());
    }

    /**
     * Uses one bounds value for the property, model and mission bounds alike.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds bounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup,
                                List<BuildingRoadConnector> roadConnectors) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, bounds, bounds, bounds, origin, groundLevel, roadConnector,
                hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup, roadConnectors);
    }

    /** Uses the single road connector as the only connector. */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds bounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts,
                                String cityGroup) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, bounds, origin, groundLevel, roadConnector,
                hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, cityGroup, List.of(roadConnector));
    }

    /**
     * A null city group makes normalizeCityGroup pick the category's default group.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds bounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                boolean hasRallyAnchor,
                                boolean hasTraderAnchor,
                                boolean missionCapable,
                                List<TemplatePart> structureParts) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, bounds, origin, groundLevel, roadConnector,
                hasRallyAnchor, hasTraderAnchor, missionCapable, structureParts, null);
    }

    /**
     * Sets no rally anchor and marks the asset as not mission-capable. A trader anchor is set only
     * when the category is TRADER.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                Bounds bounds,
                                BlockPosition origin,
                                int groundLevel,
                                BuildingRoadConnector roadConnector,
                                List<TemplatePart> structureParts) {
        this(id, category, weight, maxPerSettlement, allowedSettlementSizes, allowedRotations, allowMirror,
                widthBlocks, depthBlocks, bounds, origin, groundLevel, roadConnector, false,
                category == BuildingCategory.TRADER, false, structureParts, null);
    }

    /** Derives bounds and a single road connector from the footprint and frontage side. */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                String roadProfile,
                                CardinalDirection frontageSide,
                                List<TemplatePart> structureParts,
                                String cityGroup) {
        // Places the origin at (0, 0, 0) with ground level 0, matching the corner used by
        // legacyBounds. Rotations are normalized here because the connector is built before the
        // canonical constructor applies its own default.
        this(id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                legacyBounds(widthBlocks, depthBlocks),
                new BlockPosition(0, 0, 0),
                0,
                BuildingRoadConnector.legacy(roadProfile, frontageSide,
                        normalizedRotations(allowedRotations),
                        frontageWidth(widthBlocks, depthBlocks, frontageSide)),
                false,
                category == BuildingCategory.TRADER,
                false,
                structureParts,
                cityGroup);
    }

    /**
     * Same derivation as the previous constructor, but with a null city group, so the category
     * default applies.
     */
    public RuntimeBuildingAsset(String id,
                                BuildingCategory category,
                                int weight,
                                int maxPerSettlement,
                                Set<SettlementSize> allowedSettlementSizes,
                                Set<QuarterRotation> allowedRotations,
                                boolean allowMirror,
                                int widthBlocks,
                                int depthBlocks,
                                String roadProfile,
                                CardinalDirection frontageSide,
                                List<TemplatePart> structureParts) {
        this(id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                legacyBounds(widthBlocks, depthBlocks),
                new BlockPosition(0, 0, 0),
                0,
                BuildingRoadConnector.legacy(roadProfile, frontageSide,
                        normalizedRotations(allowedRotations),
                        frontageWidth(widthBlocks, depthBlocks, frontageSide)),
                false,
                category == BuildingCategory.TRADER,
                false,
                structureParts,
                null);
    }

    /**
     * Read from the primary connector, which is the first in sorted order rather than necessarily
     * the one a caller passed in.
     */
    public String roadProfile() {
        return roadConnector.requiredRoadProfile();
    }

    /**
     * Like roadProfile, this is read from the primary connector.
     */
    public CardinalDirection frontageSide() {
        return roadConnector.localSide();
    }

    /**
     * Transforms only the primary connector. It pivots around this asset's origin and lands at
     * targetOrigin.
     */
    public Transformed resolveRoadConnector(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirrored) {
        return roadConnector.transformAround(origin, targetOrigin, rotation, mirrored);
    }

    /**
     * Transforms every connector. The result keeps the canonical order, so index i matches
     * roadConnectors().get(i).
     */
    public List<Transformed> resolveRoadConnectors(BlockPosition targetOrigin,
                                                   QuarterRotation rotation,
                                                   boolean mirrored) {
        return roadConnectors.stream()
                .map(connector -> connector.transformAround(origin, targetOrigin, rotation, mirrored))
                .toList();
    }

    /**
     * Each span also receives the property bounds and the ground level, so it can place itself
     * along the rotated property edge.
     */
    public List<PropertyEdgeSpan.Transformed> resolvePropertyEdgeSpans(BlockPosition targetOrigin,
                                                                      QuarterRotation rotation,
                                                                      boolean mirrored) {
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        Objects.requireNonNull(rotation, "rotation");
        return propertyEdgeSpans.stream()
                .map(span -> span.transformAround(
                        propertyBounds, origin, targetOrigin, rotation, mirrored, groundLevel))
                .toList();
    }

    /**
     * Rotates and mirrors the local property bounds around the asset origin, then moves them so
     * the origin lands on targetOrigin.
     */
    public Bounds resolvePropertyBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirrored) {
        return transformAround(propertyBounds, origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirrored));
    }

    /**
     * The same transform as resolvePropertyBounds, applied to the model bounds.
     */
    public Bounds resolveModelBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirrored) {
        return transformAround(modelBounds, origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirrored));
    }

    /**
     * The same transform again, applied to the mission bounds.
     */
    public Bounds resolveMissionBounds(BlockPosition targetOrigin,
                                       QuarterRotation rotation,
                                       boolean mirrored) {
        return transformAround(missionBounds, origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirrored));
    }

    /**
     * Returns the smallest box containing all three transformed bounds, found by taking the
     * component-wise min and max. For example, property x 0..4, model x -1..3 and mission x 0..6
     * give x -1..6.
     */
    public Bounds resolveTerrainBounds(BlockPosition targetOrigin, QuarterRotation rotation, boolean mirrored) {
        Bounds property = resolvePropertyBounds(targetOrigin, rotation, mirrored);
        Bounds model = resolveModelBounds(targetOrigin, rotation, mirrored);
        Bounds mission = resolveMissionBounds(targetOrigin, rotation, mirrored);
        BlockPosition minimum = new BlockPosition(
                Math.min(property.min().x(), Math.min(model.min().x(), mission.min().x())),
                Math.min(property.min().y(), Math.min(model.min().y(), mission.min().y())),
                Math.min(property.min().z(), Math.min(model.min().z(), mission.min().z())));
        BlockPosition maximum = new BlockPosition(
                Math.max(property.max().x(), Math.max(model.max().x(), mission.max().x())),
                Math.max(property.max().y(), Math.max(model.max().y(), mission.max().y())),
                Math.max(property.max().z(), Math.max(model.max().z(), mission.max().z())));
        return new Bounds(minimum, maximum);
    }

    /**
     * Moves the ground level by the same vertical offset as the origin. Rotation and mirroring do
     * not change height, so no transform is taken. For example, groundLevel 64, origin y 60 and
     * target y 100 give 104. The exact arithmetic throws ArithmeticException on int overflow.
     */
    public int resolveGroundLevel(BlockPosition targetOrigin) {
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        return Math.addExact(targetOrigin.y(), Math.subtractExact(groundLevel, origin.y()));
    }

    /**
     * Covers x 0..width-1 and z 0..depth-1 in a single layer at y 0. For example, width 5 and
     * depth 3 give (0,0,0) to (4,0,2). The positivity check is repeated here because this runs as
     * a this(...) argument, before the canonical constructor can check.
     */
    private static Bounds legacyBounds(int widthBlocks, int depthBlocks) {
        if (widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("building numeric fields must be positive");
        }
        return new Bounds(
                new BlockPosition(0, 0, 0),
                new BlockPosition(widthBlocks - 1, 0, depthBlocks - 1));
    }

    /**
     * Applies the same NORTH-only default as the canonical constructor. A non-empty set is
     * returned as it is, without copying.
     */
    private static java.util.Set<QuarterRotation> normalizedRotations(java.util.Set<QuarterRotation> rotations) {
        return rotations == null || rotations.isEmpty() ? java.util.Set.of(QuarterRotation.NORTH) : rotations;
    }

    /**
     * An EAST or WEST frontage runs along the depth, and any other side, including null, runs
     * along the width. For example, width 5, depth 7 and EAST give 7, while NORTH gives 5.
     */
    private static int frontageWidth(int widthBlocks,
                                     int depthBlocks,
                                     CardinalDirection frontageSide) {
        return frontageSide == CardinalDirection.EAST || frontageSide == CardinalDirection.WEST
                ? depthBlocks : widthBlocks;
    }

    /**
     * The group is trimmed and lowercased with Locale.ROOT before validation, so uppercase input
     * is accepted. For example, " Old_Town " becomes "old_town". Null or blank input falls back to
     * a group derived from the category.
     */
    private static String normalizeCityGroup(String cityGroup, BuildingCategory category) {
        String candidate = cityGroup == null ? "" : cityGroup.trim().toLowerCase(Locale.ROOT);
        if (candidate.isEmpty()) {
            return switch (category) {
                // Both residential categories share one group. Categories not listed use their
                // lowercased enum name.
                case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> "residential";
                case TRADER -> "trader";
                case WAREHOUSE -> "warehouse";
                case LANDMARK -> "landmark";
                default -> category.name().toLowerCase(Locale.ROOT);
            };
        }
        // The result must be 1 to 64 characters long. It starts with a lowercase letter or digit,
        // followed by lowercase letters, digits, '_', '.' or '-'.
        if (!candidate.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException("invalid city group: " + cityGroup);
        }
        return candidate;
    }
}
