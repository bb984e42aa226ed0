/*
 * Describes one water supply region: its inclusive x/z bounds, a waterworks and a treatment plant,
 * fault component positions and an optional spare store. The compact constructor checks the id,
 * the bounds and the facility roles, and stores the components as an unmodifiable copy.
 */
package com.ixnovik.cities.water;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** A water supply region with its facilities, fault component positions and optional spare store. */
public record WaterSupplyRegion(
    String regionId,
    String biomeRole,
    int minX,
    int minZ,
    int maxX,
    int maxZ,
    Facility waterworks,
    Facility treatmentPlant,
    Map<WaterFault, Pos> components,
    Optional<Pos> spareStore) {
  /**
   * Lowercase letters, digits and _ . : / -, from 1 to 128 characters.
   */
  private static final Pattern ID = Pattern.compile("[a-z0-9_.:/-]{1,128}");

  public WaterSupplyRegion(
      String regionId,
      String biomeRole,
      int minX,
      int minZ,
      int maxX,
      int maxZ,
      Facility waterworks,
      Facility treatmentPlant) {
    this(
        regionId,
        biomeRole,
        minX,
        minZ,
        maxX,
        maxZ,
        waterworks,
        treatmentPlant,
        Map.of(),
        Optional.empty());
  }

  public WaterSupplyRegion {
    Objects.requireNonNull(regionId, "region id");
    Objects.requireNonNull(biomeRole, "biome role");
    Objects.requireNonNull(waterworks, "waterworks");
    Objects.requireNonNull(treatmentPlant, "treatment plant");
    if (!ID.matcher(regionId).matches()) {
      throw new IllegalArgumentException("invalid region id " + regionId);
    }
    // Bounds are inclusive, so min equal to max is a one-block strip and still valid.
    if (minX > maxX || minZ > maxZ) {
      throw new IllegalArgumentException("empty region");
    }
    if (waterworks.kind() != FacilityKind.WATERWORKS
        || treatmentPlant.kind() != FacilityKind.TREATMENT_PLANT) {
      throw new IllegalArgumentException("facilities in the wrong role");
    }
    Objects.requireNonNull(components, "components");
    Objects.requireNonNull(spareStore, "spare store");
    EnumMap<WaterFault, Pos> mutable = new EnumMap<>(WaterFault.class);
    // EnumMap rejects null keys; Map.copyOf then rejects null values and yields an unmodifiable
    // map independent of the caller's.
    mutable.putAll(components);
    components = Map.copyOf(mutable);
  }

  public boolean contains(int x, int z) {
    return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
  }

  public Facility facility(FacilityKind kind) {
    // Anything other than WATERWORKS, null included, returns the treatment plant.
    return kind == FacilityKind.WATERWORKS ? waterworks : treatmentPlant;
  }

  public enum FacilityKind {
    WATERWORKS,
    TREATMENT_PLANT
  }

  public record Facility(
      FacilityKind kind, int minX, int minZ, int maxX, int maxZ, int gateX, int gateZ, int y) {
    public Facility {
      Objects.requireNonNull(kind, "facility kind");
      if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("empty facility");
    }
  }

  public record Pos(int x, int y, int z) {
    public boolean near(int otherX, int otherY, int otherZ, int range) {
      // Inclusive per-axis distance: a range of 2 around 0,0,0 accepts 2,-2,1 but not 3,0,0.
      return Math.abs(otherX - x) <= range
          && Math.abs(otherY - y) <= range
          && Math.abs(otherZ - z) <= range;
    }
  }
}
