/*
 * Holds one building entry for the city planner and refuses to exist unless its fields pass
 * validation. Checks run in this order: IDs and upper-case names, location roles, the cap
 * contract, the footprint through a throwaway placement, and then any access or trader metadata.
 * Metadata points are compared against a footprint of 16 local units per chunk. The nested
 * metadata and point records check their own fields when built, before the outer constructor sees
 * them. Placements made later reuse the normalised tile grid, and a helper limits hospital-family
 * buildings to one per new plan.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Validated building details used by the city planner. */
public record CityBuildingCandidate(
    String buildingId,
    String multibuildingId,
    String category,
    String placementBand,
    Set<String> allowedLocationRoles,
    String capGroup,
    int capLimit,
    int widthChunks,
    int depthChunks,
    List<List<String>> tileBuildings,
    Optional<TraderMetadata> traderMetadata,
    Optional<BuildingAccessMetadata> accessMetadata) {

  /**
   * Any failed check throws IllegalArgumentException, or NullPointerException for a null argument,
   * so no half-valid candidate can exist.
   */
  public CityBuildingCandidate {
    buildingId = requireId(buildingId, "building");
    multibuildingId = requireId(multibuildingId, "multibuilding");
    category = requireEnumName(category, "category");
    placementBand = requireEnumName(placementBand, "placement band");
    // Set.copyOf throws on null elements and returns an immutable set, so later role lookups
    // cannot be changed from outside; an empty set is rejected on the next line.
    allowedLocationRoles = Set.copyOf(Objects.requireNonNull(allowedLocationRoles, "allowed location roles"));
    if (allowedLocationRoles.isEmpty() || allowedLocationRoles.stream()
        .anyMatch(role -> !role.matches("[A-Z][A-Z0-9_]*"))) {
      throw new IllegalArgumentException("Allowed location roles are not canonical");
    }
    capGroup = Objects.requireNonNull(capGroup, "cap group");
    // A capLimit of 0 passes this check; only negative limits and cap groups that are not lower
    // snake case fail.
    if (!capGroup.matches("[a-z][a-z0-9_]*") || capLimit < 0) {
      throw new IllegalArgumentException("Building cap contract is invalid");
    }
    traderMetadata = Objects.requireNonNull(traderMetadata, "trader metadata");
    accessMetadata = Objects.requireNonNull(accessMetadata, "building access metadata");
    // A throwaway placement validates the footprint and yields the normalised tile grid.
    List<List<String>> tiles = new CityBuildingPlacement(
        "b7_cities:validation/building", buildingId, multibuildingId, category,
        new CityChunk(0, 0), widthChunks, depthChunks, tileBuildings).tileBuildings();
    // Only x and z are checked against the footprint. With widthChunks 2, an x value from 0 to 31
    // passes and 32 fails.
    accessMetadata.ifPresent(access -> {
      requireWithinFootprint(access.sourceMinimum(), widthChunks, depthChunks, "source minimum");
      requireWithinFootprint(access.sourceMaximum(), widthChunks, depthChunks, "source maximum");
      requireWithinFootprint(access.entrancePoint(), widthChunks, depthChunks, "entrance");
      requireWithinFootprint(access.frontagePoint(), widthChunks, depthChunks, "frontage");
    });
    // Category and trader metadata must agree both ways: a TRADER with no metadata fails, and so
    // does any other category that carries it.
    if (category.equals("TRADER") != traderMetadata.isPresent()) {
      throw new IllegalArgumentException("Exactly a TRADER candidate must carry trader metadata");
    }
    traderMetadata.ifPresent(metadata -> {
      requireWithinFootprint(metadata.traderPoint(), widthChunks, depthChunks, "trader");
      requireWithinFootprint(metadata.entrancePoint(), widthChunks, depthChunks, "entrance");
      requireWithinFootprint(metadata.frontagePoint(), widthChunks, depthChunks, "frontage");
      // The frontage direction picks the footprint side that faces the road. NORTH with
      // widthChunks 3 allows a lot width of up to 48, and the connector must not be wider than
      // that lot.
      int maxLotWidth = switch (metadata.frontageDirection()) {
        case NORTH, SOUTH -> Math.multiplyExact(widthChunks, 16);
        case EAST, WEST -> Math.multiplyExact(depthChunks, 16);
      };
      if (metadata.requiredLotWidth() > maxLotWidth
          || metadata.connectorWidth() > metadata.requiredLotWidth()) {
        throw new IllegalArgumentException("Trader road frontage exceeds its native lot footprint");
      }
      // The entrance and frontage sit one level above the road surface. With roadSurfaceY 64, both
      // points need y 65, and both must face the same direction.
      if (metadata.entranceDirection() != metadata.frontageDirection()
          || metadata.entrancePoint().y() != metadata.frontagePoint().y()
          || metadata.entrancePoint().y() != Math.addExact(metadata.roadSurfaceY(), 1)) {
        throw new IllegalArgumentException("Trader entrance/frontage does not share its road traversal level");
      }
      // Along a north or south frontage the entrance and frontage must share x; along east or west
      // they must share z, so the connector runs straight out to the road.
      boolean aligned = switch (metadata.frontageDirection()) {
        case NORTH, SOUTH -> metadata.entrancePoint().x() == metadata.frontagePoint().x();
        case EAST, WEST -> metadata.entrancePoint().z() == metadata.frontagePoint().z();
      };
      // NORTH must be among the allowed rotations, because the planner connects the trader in its
      // unrotated layout.
      if (!aligned || !metadata.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)) {
        throw new IllegalArgumentException("Trader frontage cannot use the planner's unrotated local connection");
      }
    });
    // Assigned last, so the record keeps the grid returned by the validation placement rather than
    // the caller's list.
    tileBuildings = tiles;
  }

  /**
   * For candidates without access metadata; it delegates to the full constructor with
   * Optional.empty().
   */
  public CityBuildingCandidate(
      String buildingId,
      String multibuildingId,
      String category,
      String placementBand,
      Set<String> allowedLocationRoles,
      String capGroup,
      int capLimit,
      int widthChunks,
      int depthChunks,
      List<List<String>> tileBuildings,
      Optional<TraderMetadata> traderMetadata) {
    this(buildingId, multibuildingId, category, placementBand, allowedLocationRoles, capGroup, capLimit,
        widthChunks, depthChunks, tileBuildings, traderMetadata, Optional.empty());
  }

  /**
   * Either condition is enough: one of the three listed IDs, or the cap group "hospital".
   */
  public static boolean isHospitalFamily(String buildingId, String capGroup) {
    return "b7_cities:abandoned_hospital_1".equals(buildingId)
        || "b7_cities:dtc_klinik_berken_t4".equals(buildingId)
        || "b7_cities:dtc_megaklinik_sonnenring_t6".equals(buildingId)
        || "hospital".equals(capGroup);
  }

  public CityBuildingCandidate withHospitalFamilyLimitForNewPlan() {
    // Because && binds tighter than ||, the candidate is returned unchanged when it is outside the
    // family or already in group "hospital" with limit 1. Group "hospital" with limit 3 is rebuilt
    // with limit 1.
    if (!isHospitalFamily(buildingId, capGroup) || capGroup.equals("hospital") && capLimit == 1) {
      return this;
    }
    // A new plan may contain only one building of the hospital family.
    return new CityBuildingCandidate(
        buildingId, multibuildingId, category, placementBand, allowedLocationRoles,
        "hospital", 1, widthChunks, depthChunks, tileBuildings, traderMetadata, accessMetadata);
  }

  /**
   * Only the placement ID and root chunk vary between calls; size and tiles come from the
   * validated candidate.
   */
  public CityBuildingPlacement place(String placementId, CityChunk rootChunk) {
    return new CityBuildingPlacement(
        placementId, buildingId, multibuildingId, category, rootChunk,
        widthChunks, depthChunks, tileBuildings);
  }

  /**
   * The role strings are compared exactly, and that works because the constructor only accepted
   * upper-case canonical roles.
   */
  public boolean allowedInCapital() {
    return allowedLocationRoles.contains("CAPITAL");
  }

  public boolean allowedInTraderTown() {
    return allowedLocationRoles.contains("TRADER_TOWN");
  }

  public boolean allowedAsPrimaryTraderOutpost() {
    return allowedLocationRoles.contains("PRIMARY_TRADER_OUTPOST");
  }

  /**
   * Requires a namespace and path split by exactly one colon; the namespace cannot contain a
   * slash, while the path can, so "a:b/c" passes and "a/b:c" fails.
   */
  private static String requireId(String value, String kind) {
    Objects.requireNonNull(value, kind + " ID");
    if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException(kind + " ID is not canonical: " + value);
    }
    return value;
  }

  /**
   * Accepts only upper snake case that starts with a letter, so "TRADER" passes and "trader" or
   * "1X" fail.
   */
  private static String requireEnumName(String value, String kind) {
    Objects.requireNonNull(value, kind);
    if (!value.matches("[A-Z][A-Z0-9_]*")) {
      throw new IllegalArgumentException(kind + " is not canonical: " + value);
    }
    return value;
  }

  /**
   * Road access details for a building that is not a trader. The constructor above checks its four
   * points against the footprint but applies none of the trader alignment or level rules to it.
   */
  public record BuildingAccessMetadata(
      LocalPoint sourceMinimum,
      LocalPoint sourceMaximum,
      String entranceAnchorId,
      LocalPoint entrancePoint,
      PrimaryTraderSite.Direction entranceDirection,
      String frontageId,
      LocalPoint frontagePoint,
      PrimaryTraderSite.Direction frontageDirection,
      String connectionCategory,
      int connectorWidth,
      String requiredRoadProfileId,
      int requiredLotWidth,
      int distanceToRoadEdge,
      int roadSurfaceY,
      Set<PrimaryTraderSite.Direction> allowedRotations) {
    /**
     * Both bounds are checked before the entrance and frontage points, because those points are
     * then tested against the bounds.
     */
    public BuildingAccessMetadata {
      Objects.requireNonNull(sourceMinimum, "source minimum");
      Objects.requireNonNull(sourceMaximum, "source maximum");
      // The bounds are inclusive, so a minimum equal to the maximum on an axis is allowed.
      if (sourceMinimum.x() > sourceMaximum.x()
          || sourceMinimum.y() > sourceMaximum.y()
          || sourceMinimum.z() > sourceMaximum.z()) {
        throw new IllegalArgumentException("Authored source bounds are inverted");
      }
      entranceAnchorId = TraderMetadata.requirePath(entranceAnchorId, "entrance anchor");
      Objects.requireNonNull(entrancePoint, "entrance point");
      Objects.requireNonNull(entranceDirection, "entrance direction");
      frontageId = TraderMetadata.requirePath(frontageId, "frontage");
      Objects.requireNonNull(frontagePoint, "frontage point");
      Objects.requireNonNull(frontageDirection, "frontage direction");
      if (!within(entrancePoint, sourceMinimum, sourceMaximum)
          || !within(frontagePoint, sourceMinimum, sourceMaximum)) {
        throw new IllegalArgumentException("Authored access lies outside source bounds");
      }
      connectionCategory = Objects.requireNonNull(connectionCategory, "connection category");
      // An empty connection category is accepted; a non-empty one must be lower snake case.
      if (!connectionCategory.isEmpty() && !connectionCategory.matches("[a-z][a-z0-9_]*")) {
        throw new IllegalArgumentException("Connection category is not canonical");
      }
      requiredRoadProfileId = requireId(requiredRoadProfileId, "required road profile");
      // Each width and distance is capped at 1024. The required lot width must be at least 1,
      // while the connector width may be 0, and roadSurfaceY must lie from -64 to 319.
      if (connectorWidth < 0 || connectorWidth > 1_024
          || requiredLotWidth < 1 || requiredLotWidth > 1_024
          || distanceToRoadEdge < 0 || distanceToRoadEdge > 1_024
          || roadSurfaceY < -64 || roadSurfaceY > 319) {
        throw new IllegalArgumentException("Building road-frontage dimensions are invalid");
      }
      // An immutable copy, so later changes to the caller's set do not reach the record.
      allowedRotations = Set.copyOf(
          Objects.requireNonNull(allowedRotations, "allowed frontage rotations"));
      if (allowedRotations.isEmpty()) {
        throw new IllegalArgumentException("Allowed frontage rotations are empty");
      }
    }

    /**
     * Inclusive on all three axes, so a point on any face of the bounds counts as inside.
     */
    private static boolean within(LocalPoint point, LocalPoint minimum, LocalPoint maximum) {
      return point.x() >= minimum.x() && point.x() <= maximum.x()
          && point.y() >= minimum.y() && point.y() <= maximum.y()
          && point.z() >= minimum.z() && point.z() <= maximum.z();
    }
  }

  /**
   * Unlike the access record, it has no source bounds. Its points are only checked against the
   * footprint and trader rules in the outer constructor.
   */
  public record TraderMetadata(
      String traderAnchorId,
      LocalPoint traderPoint,
      String entranceAnchorId,
      LocalPoint entrancePoint,
      PrimaryTraderSite.Direction entranceDirection,
      String frontageId,
      PrimaryTraderSite.Direction frontageDirection,
      LocalPoint frontagePoint,
      String connectionCategory,
      int connectorWidth,
      String requiredRoadProfileId,
      int requiredLotWidth,
      int distanceToRoadEdge,
      int roadSurfaceY,
      Set<PrimaryTraderSite.Direction> allowedRotations) {
    public TraderMetadata {
      traderAnchorId = requirePath(traderAnchorId, "trader anchor");
      Objects.requireNonNull(traderPoint, "trader point");
      entranceAnchorId = requirePath(entranceAnchorId, "entrance anchor");
      Objects.requireNonNull(entrancePoint, "entrance point");
      Objects.requireNonNull(entranceDirection, "entrance direction");
      frontageId = requirePath(frontageId, "frontage");
      Objects.requireNonNull(frontageDirection, "frontage direction");
      Objects.requireNonNull(frontagePoint, "frontage point");
      connectionCategory = Objects.requireNonNull(connectionCategory, "connection category");
      if (!connectionCategory.isEmpty() && !connectionCategory.matches("[a-z][a-z0-9_]*")) {
        throw new IllegalArgumentException("Connection category is not canonical: " + connectionCategory);
      }
      // These are the same ranges and the same allowance for an empty connection category as the
      // access record, checked again here because the two records share no constructor.
      if (connectorWidth < 0 || connectorWidth > 1_024
          || requiredLotWidth < 1 || requiredLotWidth > 1_024
          || distanceToRoadEdge < 0 || distanceToRoadEdge > 1_024
          || roadSurfaceY < -64 || roadSurfaceY > 319) {
        throw new IllegalArgumentException("Trader road-frontage dimensions are invalid");
      }
      requiredRoadProfileId = requireId(requiredRoadProfileId, "required road profile");
      allowedRotations = Set.copyOf(
          Objects.requireNonNull(allowedRotations, "allowed frontage rotations"));
      if (allowedRotations.isEmpty()) {
        throw new IllegalArgumentException("Allowed frontage rotations are empty");
      }
    }

    /**
     * A path may not contain a colon, so a namespaced ID such as "a:b" fails here even though it
     * would pass requireId.
     */
    private static String requirePath(String value, String label) {
      Objects.requireNonNull(value, label);
      if (!value.matches("[a-z0-9_./-]+")) {
        throw new IllegalArgumentException(label + " is not canonical: " + value);
      }
      return value;
    }
  }

  /**
   * Each coordinate must lie from 0 to 1024 inclusive, so no local point can be negative.
   */
  public record LocalPoint(int x, int y, int z) {
    public LocalPoint {
      if (x < 0 || y < 0 || z < 0 || x > 1_024 || y > 1_024 || z > 1_024) {
        throw new IllegalArgumentException("Local building point is outside bounds");
      }
    }
  }

  /**
   * The upper bound is exclusive and y is not checked. With widthChunks 0, every point fails, and
   * Math.multiplyExact throws ArithmeticException if the product overflows an int.
   */
  private static void requireWithinFootprint(
      LocalPoint point, int widthChunks, int depthChunks, String label) {
    if (point.x() >= Math.multiplyExact(widthChunks, 16)
        || point.z() >= Math.multiplyExact(depthChunks, 16)) {
      throw new IllegalArgumentException("Building " + label + " point is outside the native footprint");
    }
  }
}
