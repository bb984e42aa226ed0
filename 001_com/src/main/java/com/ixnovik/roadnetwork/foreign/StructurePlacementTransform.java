/*
 * Maps structure geometry between a canonical template orientation and the observed world
 * orientation under a quarter-turn rotation. Every geometric method first calls requireUnmirrored,
 * so any mirror other than NONE is rejected. Footprints swap width and depth for 90-degree turns.
 * Boxes are pulled back to canonical space through `inverse`. Entries are pushed out to world
 * space through `forward` and then offset by the observed box origin.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record StructurePlacementTransform(QuarterTurn rotation, Mirror mirror) {
  public enum QuarterTurn { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
  public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }

  public StructurePlacementTransform {
    Objects.requireNonNull(rotation, "rotation");
    Objects.requireNonNull(mirror, "mirror");
  }

  /**
   * Only the mirror decides support; all four rotations are allowed.
   */
  public boolean reusableTemplateSupported() {
    return mirror == Mirror.NONE;
  }

  /**
   * A 90-degree turn swaps width and depth and keeps height: an observed (width 5, height 3, depth
   * 9) under CLOCKWISE_90 gives canonical (9, 3, 5). A 180-degree turn keeps the footprint as it
   * is.
   */
  public Footprint canonicalFootprint(Footprint observed) {
    Objects.requireNonNull(observed, "observedWorldFootprint");
    requireUnmirrored();
    return switch (rotation) {
      case NONE, CLOCKWISE_180 -> observed;
      case CLOCKWISE_90, COUNTERCLOCKWISE_90 ->
          new Footprint(observed.depth(), observed.height(), observed.width());
    };
  }

  /**
   * Swapping width and depth undoes itself, so this uses the same formula as canonicalFootprint in
   * the other direction.
   */
  public Footprint worldFootprint(Footprint canonical) {
    Objects.requireNonNull(canonical, "canonicalFootprint");
    requireUnmirrored();
    return switch (rotation) {
      case NONE, CLOCKWISE_180 -> canonical;
      case CLOCKWISE_90, COUNTERCLOCKWISE_90 ->
          new Footprint(canonical.depth(), canonical.height(), canonical.width());
    };
  }

  /**
   * Rotation can reorder corners, so all four x/z corners go through `inverse` and the result
   * takes their min and max; Y is copied unchanged. Example with CLOCKWISE_90 and canonical depth
   * 5: corners (0,0),(2,0),(0,3),(2,3) map to (0,4),(0,2),(3,4),(3,2), giving x 0..3 and z 2..4.
   */
  public BlockBox canonicalizeRelativeBox(BlockBox observed, Footprint observedFootprint) {
    Objects.requireNonNull(observed, "observedRelativeBox");
    Objects.requireNonNull(observedFootprint, "observedWorldFootprint");
    requireUnmirrored();
    Footprint canonical = canonicalFootprint(observedFootprint);
    int minX = Integer.MAX_VALUE;
    int minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxZ = Integer.MIN_VALUE;
    for (int x : new int[] {observed.minX(), observed.maxX()}) {
      for (int z : new int[] {observed.minZ(), observed.maxZ()}) {
        Point point = inverse(x, z, canonical);
        minX = Math.min(minX, point.x());
        minZ = Math.min(minZ, point.z());
        maxX = Math.max(maxX, point.x());
        maxZ = Math.max(maxZ, point.z());
      }
    }
    return new BlockBox(minX, observed.minY(), minZ, maxX, observed.maxY(), maxZ);
  }

  /**
   * Preconditions: the entry must be an exact outward face of the canonical footprint, and the
   * rotated footprint must match the observed box's dimensions; otherwise
   * PLACEMENT_TRANSFORM_GEOMETRY_MISMATCH is thrown.
   */
  public EntryPoint transformEntry(RelativeStructureEntry entry, Footprint canonicalFootprint, BlockBox observedBox) {
    Objects.requireNonNull(entry, "entry");
    Objects.requireNonNull(canonicalFootprint, "canonicalFootprint");
    Objects.requireNonNull(observedBox, "observedWorldBox");
    requireUnmirrored();
    if (!entry.isExactOutwardFaceOf(canonicalFootprint)
        || !worldFootprint(canonicalFootprint).equals(
            new Footprint(observedBox.width(), observedBox.height(), observedBox.depth()))) {
      throw new IllegalArgumentException("PLACEMENT_TRANSFORM_GEOMETRY_MISMATCH");
    }

    EntryOrientation rotated = rotate(entry.orientation());
    // The entry spans width cells around its x/z: width 3 covers offsets -1..1 and width 4 covers
    // -2..1.
    int axisStart = -(entry.width() / 2);
    int axisEnd = axisStart + entry.width() - 1;
    int transformedMinX = Integer.MAX_VALUE;
    int transformedMinZ = Integer.MAX_VALUE;
    for (int axis = axisStart; axis <= axisEnd; axis++) {
      int x = entry.x();
      int z = entry.z();
      // North and south entries run along x, and east and west entries run along z.
      if (entry.orientation() == EntryOrientation.NORTH || entry.orientation() == EntryOrientation.SOUTH) {
        x = Math.addExact(x, axis);
      } else {
        z = Math.addExact(z, axis);
      }
      // Rotation may reverse the span, so each cell is forwarded and only the smallest resulting x
      // and z are kept as the new span start.
      Point point = forward(x, z, canonicalFootprint);
      transformedMinX = Math.min(transformedMinX, point.x());
      transformedMinZ = Math.min(transformedMinZ, point.z());
    }
    int transformedX;
    int transformedZ;
    // The coordinate across the face comes from forwarding the entry cell itself. The coordinate
    // along the face is recomputed as start + width/2, which matches the canonical convention
    // where the span starts at -(width/2).
    if (rotated == EntryOrientation.NORTH || rotated == EntryOrientation.SOUTH) {
      transformedZ = forward(entry.x(), entry.z(), canonicalFootprint).z();
      transformedX = transformedMinX + (entry.width() / 2);
    } else {
      transformedX = forward(entry.x(), entry.z(), canonicalFootprint).x();
      transformedZ = transformedMinZ + (entry.width() / 2);
    }
    // The rotation is about the vertical axis, so y is only shifted by the box's minY. addExact
    // throws ArithmeticException on overflow.
    EntryPoint point = new EntryPoint(
        Math.addExact(observedBox.minX(), transformedX),
        Math.addExact(observedBox.minY(), entry.y()),
        Math.addExact(observedBox.minZ(), transformedZ),
        rotated,
        entry.width());
    // Rejects a result that does not land exactly on an outward face of the observed box.
    if (!point.isExactOutwardFaceOf(observedBox)) {
      throw new IllegalArgumentException("TRANSFORMED_ENTRY_IS_NOT_OUTWARD_FACE");
    }
    return point;
  }

  /**
   * Maps a compass direction by the same turn, for example NORTH becomes EAST under CLOCKWISE_90
   * and WEST under COUNTERCLOCKWISE_90.
   */
  public EntryOrientation rotate(EntryOrientation orientation) {
    Objects.requireNonNull(orientation, "orientation");
    requireUnmirrored();
    return switch (rotation) {
      case NONE -> orientation;
      case CLOCKWISE_90 -> switch (orientation) {
        case NORTH -> EntryOrientation.EAST;
        case EAST -> EntryOrientation.SOUTH;
        case SOUTH -> EntryOrientation.WEST;
        case WEST -> EntryOrientation.NORTH;
      };
      case CLOCKWISE_180 -> switch (orientation) {
        case NORTH -> EntryOrientation.SOUTH;
        case EAST -> EntryOrientation.WEST;
        case SOUTH -> EntryOrientation.NORTH;
        case WEST -> EntryOrientation.EAST;
      };
      case COUNTERCLOCKWISE_90 -> switch (orientation) {
        case NORTH -> EntryOrientation.WEST;
        case EAST -> EntryOrientation.NORTH;
        case SOUTH -> EntryOrientation.EAST;
        case WEST -> EntryOrientation.SOUTH;
      };
    };
  }

  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:structure-placement-transform:v1")
        .put(rotation.name())
        .put(mirror.name())
        .finish();
  }

  /**
   * Maps canonical coordinates to rotated ones within the footprint. Example for CLOCKWISE_90 with
   * canonical depth 5: (1,0) becomes (4-0, 1) = (4,1).
   */
  private Point forward(int x, int z, Footprint canonical) {
    return switch (rotation) {
      case NONE -> new Point(x, z);
      case CLOCKWISE_90 -> new Point(Math.subtractExact(canonical.depth() - 1, z), x);
      case CLOCKWISE_180 -> new Point(
          Math.subtractExact(canonical.width() - 1, x), Math.subtractExact(canonical.depth() - 1, z));
      case COUNTERCLOCKWISE_90 -> new Point(z, Math.subtractExact(canonical.width() - 1, x));
    };
  }

  /**
   * Undoes `forward` using the canonical footprint's dimensions. For CLOCKWISE_90 with depth 5,
   * (4,1) becomes (1, 4-4) = (1,0).
   */
  private Point inverse(int x, int z, Footprint canonical) {
    return switch (rotation) {
      case NONE -> new Point(x, z);
      case CLOCKWISE_90 -> new Point(z, Math.subtractExact(canonical.depth() - 1, x));
      case CLOCKWISE_180 -> new Point(
          Math.subtractExact(canonical.width() - 1, x), Math.subtractExact(canonical.depth() - 1, z));
      case COUNTERCLOCKWISE_90 -> new Point(Math.subtractExact(canonical.width() - 1, z), x);
    };
  }

  private void requireUnmirrored() {
    if (!reusableTemplateSupported()) {
      throw new IllegalArgumentException("MIRRORED_REUSABLE_TEMPLATE_UNSUPPORTED");
    }
  }

  private record Point(int x, int z) {}
}
