/*
 * Decides whether the ground at one construction end can carry a structure at baseY. It checks the
 * surface first, then fetches the vertical column, then tests each of its seven cells. The
 * supplier runs only once the surface has passed. The Result holds the first failure found and a
 * y, which is baseY except for a failing cell, where it is that cell's y.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/** Terrain admissibility checks for one construction end. */
public final class ConstructionEndTerrainProbe {
  public enum Failure {
    NONE,
    SURFACE,
    VERTICAL_INTERVAL,
    BEARING_OR_CLEARANCE
  }

  public record Result(Failure failure, int y) {
    public Result {
      Objects.requireNonNull(failure, "failure");
    }

    public boolean safe() {
      return failure == Failure.NONE;
    }
  }

  private ConstructionEndTerrainProbe() {}

  public static Result assess(
      DtcV4TerrainView.PlannedSurface surface,
      int baseY,
      Supplier<Optional<DtcV4TerrainView.PlannedVerticalColumn>> vertical) {
    // Ground must be dry and passable and lie from baseY-2 to baseY+1; with baseY 64 that accepts
    // ground at 62 through 65.
    if (surface == null
        || surface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
        || surface.groundY() < baseY - 2
        || surface.groundY() > baseY + 1) {
      return new Result(Failure.SURFACE, baseY);
    }
    Optional<DtcV4TerrainView.PlannedVerticalColumn> optional =
        Objects.requireNonNull(vertical, "vertical").get();
    // A supplier that returns null is treated the same as an empty column.
    var column = optional == null ? null : optional.orElse(null);
    // The column must span exactly baseY-2 inclusive to baseY+5 exclusive in seven cells; with
    // baseY 64 that is y 62 through 68.
    if (column == null
        || column.minimumYInclusive() != baseY - 2
        || column.maximumYExclusive() != baseY + 5
        || column.cells().size() != 7) {
      return new Result(Failure.VERTICAL_INTERVAL, baseY);
    }
    for (int index = 0; index < column.cells().size(); index++) {
      var cell = column.cells().get(index);
      // Requiring y to equal baseY-2 plus the index forces the cells into bottom-up order with no
      // gaps.
      boolean shaped =
          cell.y() == baseY - 2 + index
              && !cell.blockEntity()
              && cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE;
      boolean support =
          cell.collision() == DtcV4TerrainView.PlannedCollision.FULL_CUBE
              && (cell.substrate() == DtcV4TerrainView.PlannedSubstrate.SOLID
                  || cell.substrate() == DtcV4TerrainView.PlannedSubstrate.BEARING);
      boolean clear =
          cell.collision() == DtcV4TerrainView.PlannedCollision.NONE
              && cell.substrate() == DtcV4TerrainView.PlannedSubstrate.AIR;
      // Cells at or below ground must be solid or bearing full cubes, and those above must be
      // empty air; with baseY 64 and ground 63, cells 62 and 63 need support and 64 through 68
      // need clearance.
      boolean required = cell.y() <= surface.groundY() ? support : clear;
      if (!shaped || !required) {
        return new Result(Failure.BEARING_OR_CLEARANCE, cell.y());
      }
    }
    return new Result(Failure.NONE, baseY);
  }
}
