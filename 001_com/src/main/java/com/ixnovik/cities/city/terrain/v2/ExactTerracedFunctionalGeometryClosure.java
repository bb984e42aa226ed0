package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.LongConsumer;
import java.util.function.ToIntBiFunction;

public final class ExactTerracedFunctionalGeometryClosure {
    /** Identity of receipts written before public city exit geometry was part of the closure. */
    public static final String LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA = "dtc-cities:exact-terraced-functional-geometry-closure:v57-cut-aware-public-access-support";
    public static final int LEGACY_NO_PUBLIC_CITY_EXIT_REVISION = 57;
    public static final String SCHEMA = "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry";
    public static final int REVISION = 58;
    private static final int MAX_TRANSFORMS = 4096;
    private static final int MAX_ACCESS_RECEIPTS = 4096;
    private static final long MAX_FUNCTIONAL_CELLS = 4_000_000L;
    private static final int MAX_NATIVE_PADDING_CLAIMS = 262_144;
    private static final long MAX_DECORATION_SLOTS = 131_072L;
    private static final int MAX_CHUNK_SLICES = 512;
  private static final int WALK_CLEARANCE = 2;
  /**
   * This order fixes the sequence in which guardSink sees neighbours: -x, -z, +z, then +x.
   */
  private static final int[][] CARDINAL_DIRECTIONS = {{-1, 0},{0, -1},{0, 1},{1, 0}};

    private ExactTerracedFunctionalGeometryClosure() { }

    /** Accepts only the v57 legacy identity; it never yields exit geometry. */
    public static Optional<PublicCityExitGeometry> restoreLegacyPublicCityExitGeometry(
            final String schema, final int revision) {
        // Only the exact v57 schema and revision pair passes; any other identity throws. Receipts
        // of that era never held exit geometry, so the result is always empty.
        require((LEGACY_NO_PUBLIC_CITY_EXIT_SCHEMA.equals(schema)
                && revision == LEGACY_NO_PUBLIC_CITY_EXIT_REVISION),
                "Unsupported legacy functional-geometry receipt identity");
        return Optional.empty();
    }

    /**
     * For every cell, reports each cardinal neighbour that has no access surface within one level
     * and whose measured ground lies more than one block below; the guard goes one above that neighbour.
     */
    static void visitRequiredAccessGuards(
            final Set<CellPosition> guardCells,
            final Set<CellPosition> orthogonalSurfaceCells,
            final Set<CellPosition> diagonalSurfaceCells,
            final ToIntBiFunction<CellPosition, CellPosition> minimumGroundDistance,
            final BiConsumer<CellPosition, CellPosition> guardSink,
            final LongConsumer workBudget) {
        for (final CellPosition guard : guardCells) {
            for (final int[] delta : CARDINAL_DIRECTIONS) {
                // One unit is charged per neighbour before any lookup, so neighbours skipped as
                // accessible still count against the budget.
                workBudget.accept(1L);
                final int x = Math.addExact(guard.x(), delta[0]);
                final int z = Math.addExact(guard.z(), delta[1]);
                // A neighbour with an orthogonal or diagonal access surface at y-1, y or y+1 needs
                // no guard, because walkers can step onto it.
                if (hasAccessSurfaceNear(orthogonalSurfaceCells, x, guard.y(), z)
                        || hasAccessSurfaceNear(diagonalSurfaceCells, x, guard.y(), z)) {
                    continue;
                }
                final int drop = minimumGroundDistance.applyAsInt(guard,
                        new CellPosition(x, guard.y(), z));
                // Widened to long so the subtraction cannot overflow. A guard is reported only
                // when it stands at least two above the returned value. For example, guard y=70
                // with drop=68 gives 2 and places a guard at y=71; drop=69 gives 1 and places
                // none.
                if ((long) guard.y() - drop > 1L) {
                    guardSink.accept(guard, new CellPosition(x, Math.addExact(guard.y(), 1), z));
                }
            }
        }
    }

    private static boolean hasAccessSurfaceNear(final Set<CellPosition> surfaceCells,
            final int x, final int y, final int z) {
        for (int deltaY = -1; deltaY <= 1; deltaY++) {
            // Probing y±1 at the vertical bounds fails inside the CellPosition constructor rather
            // than returning false.
            if (surfaceCells.contains(new CellPosition(x, Math.addExact(y, deltaY), z))) {
                return true;
            }
        }
        return false;
    }

    /** Collects the surface cells of a connector's width bands and landings. */
    static TreeSet<CellPosition> connectorSurfaceCells(
            final ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
            final LongConsumer workBudget) {
        return connectorSurfaceCells(
                connector.widthBands(), connector.landings(), workBudget);
    }

    static TreeSet<CellPosition> connectorSurfaceCells(
            final List<ExactAuthoredPublicAccessClosure.ConnectorBand> widthBands,
            final List<ExactAuthoredPublicAccessClosure.ConnectorLanding> landings,
            final LongConsumer workBudget) {
        final TreeSet<CellPosition> cells = new TreeSet<>();
        // The TreeSet collapses cells shared by bands and landings. The budget is charged once per
        // input cell, duplicates included.
        widthBands.forEach(band -> band.surfaceCells().forEach(position -> {
            workBudget.accept(1L);
            cells.add(cell(position));
        }));
        landings.forEach(landing -> landing.surfaceCells().forEach(position -> {
            workBudget.accept(1L);
            cells.add(cell(position));
        }));
        // The size limit is checked after deduplication. An empty closure is rejected as well.
        require(!cells.isEmpty() && cells.size() <= MAX_FUNCTIONAL_CELLS,
                "S7 connector surface closure is empty or exceeds its hard budget");
        return cells;
    }

    /**
     * Returns the Y of the column's natural top block; fails unless it is known, consistent with the
     * exact facts and solid, bearing or accepted water.
     */
    static int measuredAccessEdgeGround(
            final ExactTerraceTerrainSnapshotDerivation.Receipt exactTerrainReceipt,
            final int columnX, final int columnZ, final CellPosition walkSurface,
            final String guardOwnerId, final IntPredicate bearingWaterLower,
            final LongConsumer workBudget,
            final Function<String, ? extends RuntimeException> missingGround,
            final Function<String, ? extends RuntimeException> unsuitableGround) {
        workBudget.accept(1L);
        final NaturalTerrainProfile.Column naturalColumn =
                exactTerrainReceipt.snapshot().naturalTerrain().columns()
                        .get(new NaturalTerrainProfile.Cell(columnX, columnZ));
        if (naturalColumn == null
                || !exactTerrainReceipt.snapshot().mayReadColumn(columnX, columnZ)) {
            throw missingGround.apply("Edge safety query lacks an exact natural column at "
                    + columnX + "," + columnZ);
        }
        // A surface at or below the profile minimum has no block under it to measure.
        if (naturalColumn.surfaceY() <= exactTerrainReceipt.snapshot()
                .naturalTerrain().minimumY()) {
            throw missingGround.apply("Edge safety query has no measured ground at "
                    + columnX + "," + columnZ);
        }
        // surfaceY is one above the top block, so the ground block is surfaceY-1. For example,
        // surfaceY 65 gives groundY 64.
        final int groundY = Math.subtractExact(naturalColumn.surfaceY(), 1);
        if (!exactTerrainReceipt.snapshot().mayReadCell(columnX, groundY, columnZ)) {
            throw missingGround.apply("Edge safety query escapes exact terrain coverage at "
                    + columnX + "," + columnZ);
        }
        final NaturalTerrainProfile.Substrate substrate = naturalColumn.substrateAt(groundY);
        workBudget.accept(1L);
        final ExactTerrainPatch.QueryResult exactFacts =
                exactTerrainReceipt.exactPatch().query(columnX, groundY, columnZ);
        // Natural and exact facts must agree. Natural FLUID must match exact UNSUITABLE with some
        // fluid. Any other natural substrate must match the exact substrate by name with no fluid.
        // An absent fluidKind throws NoSuchElementException rather than missingGround.
        final boolean coherent = exactFacts.withinCoverage() && exactFacts.isKnown()
                && (substrate == NaturalTerrainProfile.Substrate.FLUID
                        ? exactFacts.facts().substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                                && exactFacts.facts().fluidKind().orElseThrow() != ExactTerrainPatch.FluidKind.NONE
                        : exactFacts.facts().substrate().name().equals(substrate.name())
                                && exactFacts.facts().fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE);
        // Disagreement is reported through missingGround, not unsuitableGround, so callers can
        // tell inconsistent facts apart from ground that is merely unfit.
        if (!coherent) {
            throw missingGround.apply("Edge safety query encounters wet/unsuitable ground at "
                    + columnX + "," + columnZ + "; assessed_surface=" + walkSurface
                    + "; pad=" + guardOwnerId + "; natural_top_y=" + groundY
                    + "; substrate=" + substrate + "; exact_top_facts=" + exactFacts
                    + "; target_index_prepared=true; reason=MISSING_OR_INCONSISTENT_EXACT_FACTS");
        }
        // Fluid ground is accepted only when it is water and bearingWaterLower accepts its Y.
        // Other fluids, and water the predicate rejects, fail below.
        final boolean safeBearingWater = substrate == NaturalTerrainProfile.Substrate.FLUID
                && exactFacts.facts().fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER
                && bearingWaterLower.test(groundY);
        if (substrate != NaturalTerrainProfile.Substrate.SOLID
                && substrate != NaturalTerrainProfile.Substrate.BEARING
                && !safeBearingWater) {
            throw unsuitableGround.apply("Edge safety query encounters wet/unsuitable ground at "
                    + columnX + "," + columnZ + "; assessed_surface=" + walkSurface
                    + "; pad=" + guardOwnerId + "; natural_top_y=" + groundY
                    + "; substrate=" + substrate + "; exact_top_facts=" + exactFacts
                    + "; target_index_prepared=true");
        }
        return groundY;
    }

    static boolean samePadSupportRoofWater(
            final ExactTerracePadResolver.ResolvedSurfaceWaterCap waterCap,
            final int columnX, final int groundY, final int columnZ,
            final CellPosition walkSurface,
            final String guardOwnerId) {
        // This accepts the walk column itself or any cardinal neighbour, with Manhattan distance
        // at most 1. The walk surface must rest directly on groundY, and the cap must be this
        // pad's support roof at that Y.
        return Math.abs((long) columnX - walkSurface.x())
                + Math.abs((long) columnZ - walkSurface.z()) <= 1L
                && walkSurface.y() == Math.addExact(groundY, 1)
                && waterCap != null
                && waterCap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SUPPORT_ROOF
                && waterCap.padId().equals(guardOwnerId)
                && waterCap.blockY() == groundY;
    }

    static boolean samePadNaturalShoreWater(
            final ExactTerraceTerrainSnapshotDerivation.Receipt exactTerrainReceipt,
            final ExactTerracePadResolver.ResolvedPad neighbourPad,
            final boolean neighbourUsesSupportRoof,
            final int columnX, final int shoreWaterLevelY, final int columnZ,
            final CellPosition walkSurface,
            final String guardOwnerId, final LongConsumer workBudget) {
        // Unlike the roof case, this needs exactly distance 1, so the walk column itself never
        // qualifies. The pad must be the guard owner, its surface must be one above the walk
        // surface, it must not use a support roof, and the walk cell must be writable.
        if (neighbourPad == null || !neighbourPad.id().equals(guardOwnerId)
                || neighbourPad.surfaceY() - 1 != walkSurface.y()
                || neighbourUsesSupportRoof
                || Math.abs((long) columnX - walkSurface.x())
                        + Math.abs((long) columnZ - walkSurface.z()) != 1L
                || !exactTerrainReceipt.snapshot()
                        .mayWriteCell(walkSurface.x(), walkSurface.y(), walkSurface.z())) {
            return false;
        }
        // Two work units are charged for the shore-step query, which reads both natural and exact
        // terrain.
        workBudget.accept(1L);
        workBudget.accept(1L);
        return ExactTerracePadResolver.naturalShoreStep(
                exactTerrainReceipt.snapshot().naturalTerrain(), exactTerrainReceipt.exactPatch(),
                new NaturalTerrainProfile.Cell(walkSurface.x(), walkSurface.z()),
                shoreWaterLevelY, walkSurface.y());
    }

  public enum Stage { EXACT_FUNCTIONAL_GEOMETRY_CLOSURE }

  public enum OpenGate {
    MATERIAL_PALETTE, MATERIAL_REGISTRY, DECORATION_SELECTION, EXACT_SIDEWALK_HANDOFF, EXACT_BUILDING_PAYLOAD_MASK,
    CORRIDOR_EDGE_GUARDS, FOREIGN_STRUCTURE_SHAPES, BRIDGE_EDGE_GUARDS, TRADER_INTERNAL_ACCESS,
    RUNTIME_PUBLICATION, MATERIALIZATION, WORLD_REOPEN
  }

  public enum CellDisposition { VERIFY, CLEAR, PLACE }

  public enum CellRole {
    PAD_CUT_AIR, PAD_FILL, PAD_SUPPORT_ROOF, SURFACE_WATER_CAP, FOUNDATION, RETAINING_WALL,
    ROAD_SURFACE, ROAD_SUPPORT, SIDEWALK_SURFACE, ENTRANCE_THROAT_SURFACE, CONNECTOR_SURFACE,
    CONNECTOR_SUPPORT, CLEARANCE_AIR, STAIR_SURFACE, LANDING_SURFACE, GUARD,
    TUNNEL_CLEARANCE_AIR, TUNNEL_ROAD_SURFACE, TUNNEL_LINING, BRIDGE_DECK, BRIDGE_SUPPORT,
    PUBLIC_SPACE_BASE, FINITE_ROAD_LAYER_BASE, FINITE_ACCESS_LAYER_BASE,
    FINITE_PAD_LAYER_BASE, FOOTPRINT_WATER_ROOF_BASE, FINITE_RETAINING_CROSS_BASE
  }

  private static final Set<CellRole> CLEAR_ROLES = EnumSet.of(CellRole.PAD_CUT_AIR, CellRole.CLEARANCE_AIR,
    CellRole.TUNNEL_CLEARANCE_AIR);
  private static final Set<CellRole> SUPPORT_ROLES = EnumSet.of(CellRole.PAD_FILL, CellRole.PAD_SUPPORT_ROOF,
    CellRole.SURFACE_WATER_CAP, CellRole.FOUNDATION, CellRole.ROAD_SUPPORT, CellRole.CONNECTOR_SUPPORT,
    CellRole.BRIDGE_SUPPORT);
  /**
   * These roles are all also in SUPPORT_ROLES.
   */
  private static final Set<CellRole> SURFACE_SUBSTRATE_ROLES = EnumSet.of(CellRole.PAD_FILL,
    CellRole.PAD_SUPPORT_ROOF, CellRole.SURFACE_WATER_CAP, CellRole.FOUNDATION);
  private static final Set<CellRole> PEDESTRIAN_SURFACE_ROLES = EnumSet.of(CellRole.SIDEWALK_SURFACE,
    CellRole.ENTRANCE_THROAT_SURFACE, CellRole.CONNECTOR_SURFACE, CellRole.STAIR_SURFACE,
    CellRole.LANDING_SURFACE);

  public enum ProtectedVolumeKind {
    AUTHORED_SOURCE_BOUNDS, NATIVE_PADDING_WRITE, NATIVE_PAYLOAD, BASEMENT, FOREIGN_STRUCTURE,
    BRIDGE_FLOW, TUNNEL_MASS, CORRIDOR_SUPPORT
  }

  public record CellPosition(int x, int y, int z) implements Comparable<CellPosition> {
    public CellPosition {
      // Horizontal coordinates are limited to ±30,000,000 and Y to -4096..4095. Every derived
      // position is checked against these bounds on construction.
      require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
          "Functional cell lies outside world horizontal bounds");
      require(y >= -4096 && y <= 4095, "Functional cell lies outside supported vertical bounds");
    }
    /**
     * floorDiv and floorMod keep negative coordinates in the right chunk. For example, x=-1 gives
     * chunkX -1 and localX 15.
     */
    public int chunkX() { return Math.floorDiv(x, 16); }
    public int chunkZ() { return Math.floorDiv(z, 16); }
    public int localX() { return Math.floorMod(x, 16); }
    public int localZ() { return Math.floorMod(z, 16); }
    /**
     * Cells sort by x, then z, then y, so each column's cells are contiguous and ascend by height.
     */
    @Override public int compareTo(final CellPosition other) {
      final int cmp = Integer.compare(x, other.x); if (cmp != 0) return cmp;
      final int zCmp = Integer.compare(z, other.z); return zCmp != 0 ? zCmp : Integer.compare(y, other.y);
    }
  }

  public record CellColumn(int x, int z) implements Comparable<CellColumn> {
    public CellColumn {
      require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
          "Functional column lies outside world bounds");
    }
    @Override public int compareTo(final CellColumn other) {
      final int cmp = Integer.compare(x, other.x); return cmp != 0 ? cmp : Integer.compare(z, other.z);
    }
  }

  /** Offsets a cell by the given deltas, failing on integer overflow. */
  static CellPosition materialGuardOffset(final CellPosition anchor,
      final int dx, final int dy, final int dz) {
    return new CellPosition(Math.addExact(anchor.x(), dx), Math.addExact(anchor.y(), dy),
        Math.addExact(anchor.z(), dz));
  }

  /**
   * Checks that a guard cell's terrain is known, dry and unprotected and, unless it is air, writable
   * within the allowed cut depth; rejections are reported to the sink.
   */
  static boolean materialGuardTerrainAvailable(
      final ExactTerraceTerrainSnapshotDerivation.Receipt exactTerrainReceipt,
      final CellPosition guardCell, final int maxAirSupportCut,
      final LongConsumer workBudget, final Consumer<String> exclusionSink) {
    Objects.requireNonNull(exactTerrainReceipt);
    Objects.requireNonNull(guardCell);
    Objects.requireNonNull(workBudget);
    Objects.requireNonNull(exclusionSink);
    require(maxAirSupportCut >= 0,
        "Guard clearance cut policy is negative");
    final TerraceTerrainSnapshot snapshot = exactTerrainReceipt.snapshot();
    workBudget.accept(1L);
    // Coverage, known facts, a non-UNKNOWN cell and the natural column are hard preconditions that
    // throw. Only the three checks further down are soft rejections reported through the sink.
    require(snapshot.mayReadCell(guardCell.x(), guardCell.y(), guardCell.z()),
        "Guard material space escapes exact read coverage; position=" + guardCell);
    workBudget.accept(1L);
    final ExactTerrainPatch.QueryResult exactFacts =
        exactTerrainReceipt.exactPatch().query(guardCell.x(), guardCell.y(), guardCell.z());
    require(exactFacts.withinCoverage() && exactFacts.isKnown()
            && exactFacts.facts().fluidKind().isPresent(),
        "Guard material space lacks known exact S4 facts; position=" + guardCell);
    workBudget.accept(1L);
    final RoadCorridorPlanner.Cell declaredCell =
        snapshot.cell(guardCell.x(), guardCell.y(), guardCell.z());
    require(declaredCell != RoadCorridorPlanner.Cell.UNKNOWN,
        "Guard material space encounters UNKNOWN; position=" + guardCell);
    workBudget.accept(1L);
    final NaturalTerrainProfile.Column naturalColumn =
        snapshot.naturalTerrain().columns().get(
            new NaturalTerrainProfile.Cell(guardCell.x(), guardCell.z()));
    require(naturalColumn != null,
        "Guard material space lacks its original natural column");
    // Wet or protected cells are excluded softly before the air-coherence check, so a fluid cell
    // never reaches that hard failure.
    final boolean safeAir = declaredCell != RoadCorridorPlanner.Cell.FLUID
        && exactFacts.facts().fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE
        && !naturalColumn.protectedCell();
    if (!safeAir) {
      exclusionSink.accept("MATERIAL_GUARD_WET_OR_PROTECTED; position=" + guardCell);
      return false;
    }
    final boolean incoherent =
        (declaredCell == RoadCorridorPlanner.Cell.AIR)
            != (exactFacts.facts().substrate() == ExactTerrainPatch.Substrate.AIR);
    require(!incoherent,
        "Guard material S4 substrate classification is inconsistent; position=" + guardCell);
    // Air cells need neither write authority nor a cut-depth check. Only solid guard cells are
    // written into existing terrain.
    if (declaredCell != RoadCorridorPlanner.Cell.AIR) {
      workBudget.accept(1L);
      if (!snapshot.mayWriteCell(guardCell.x(), guardCell.y(), guardCell.z())) {
        exclusionSink.accept("MATERIAL_GUARD_WRITE_AUTHORITY; position=" + guardCell);
        return false;
      }
      // Cut depth is how far the natural surface lies above the guard, clamped at zero. For
      // example, surfaceY 72 and guard y 70 give depth 2, which is allowed only when
      // maxAirSupportCut is at least 2.
      if (Math.max(0L, (long) naturalColumn.surfaceY() - guardCell.y()) > maxAirSupportCut) {
        exclusionSink.accept("MATERIAL_GUARD_CUT_DEPTH; position=" + guardCell);
        return false;
      }
    }
    return true;
  }

  public record FunctionalCell(CellPosition position, CellRole role, CellDisposition disposition,
      List<String> ownerIds, List<String> sourceEvidenceRootsSha256, List<CellRole> roles,
      String rootSha256) implements Comparable<FunctionalCell> {
    public FunctionalCell {
      Objects.requireNonNull(position, "functional position"); Objects.requireNonNull(role, "primary functional role");
      Objects.requireNonNull(disposition, "functional disposition");
      final List<String> rootOwners = canonicalStrings(ownerIds, "functional owner", false);
      final List<String> sourceRoots = canonicalRoots(sourceEvidenceRootsSha256, "functional source root", false);
      final List<CellRole> canonicalRoles = canonicalEnums(roles, CellRole.class, "functional roles");
      // The primary role must be the first entry of the canonicalised role list.
      require(!canonicalRoles.isEmpty() && canonicalRoles.getFirst() == role,
          "Primary functional role differs from its canonical role closure");
      ownerIds = rootOwners; sourceEvidenceRootsSha256 = sourceRoots; roles = canonicalRoles;
      rootSha256 = requireRoot(rootSha256, "functional cell");
    }
    /**
     * Ordering uses only the position, so a sorted set keeps at most one functional cell per
     * position.
     */
    @Override public int compareTo(final FunctionalCell other) { return position.compareTo(other.position); }
  }

  record ExactAbutmentLayerEvidence(int y,
      Set<RoadCorridorPlanner.Action> actions,
      int canonicalOwnerCount, String canonicalOwnerRootSha256,
      FunctionalCell functionalCell, RoadCorridorPlanner.Cell naturalCell) {
    ExactAbutmentLayerEvidence {
      // Set.copyOf rejects null actions and detaches the evidence from the caller's set.
      final Set<RoadCorridorPlanner.Action> copiedActions = Set.copyOf(Objects.requireNonNull(
          actions, "abutment actions"));
      Objects.requireNonNull(functionalCell, "abutment functional cell");
      Objects.requireNonNull(naturalCell, "abutment natural cell");
      actions = copiedActions;
    }
  }

  record ExactAbutmentTerminalEvidence(
      TerraceCorridorNetwork.OwnedSurface surfaceOwner,
      RoadCorridorPlanner.Column column,
      RoadCorridorPlanner.Cell groundCell,
      String abutmentOwnerLinkId, List<String> abutmentSourceLinkIds,
      RoadCorridorPlanner.Intervention abutmentInterval, String abutmentRootSha256,
      boolean ownerContainsExactInterval, boolean ownerContainsExactBearingProtection,
      List<ExactAbutmentLayerEvidence> layers) {
    ExactAbutmentTerminalEvidence {
      Objects.requireNonNull(surfaceOwner, "abutment surface owner");
      Objects.requireNonNull(column, "abutment terrain column");
      Objects.requireNonNull(groundCell, "abutment ground cell");
      final String ownerLink = requireId(abutmentOwnerLinkId, "abutment owner link");
      final List<String> sourceLinks = canonicalStrings(
          abutmentSourceLinkIds, "abutment source link", false);
      Objects.requireNonNull(abutmentInterval, "abutment interval");
      final String rootSha = requireRoot(
          abutmentRootSha256, "abutment intervention");
      // List.copyOf rejects null layers and keeps later changes to the caller's list out of this
      // evidence.
      final List<ExactAbutmentLayerEvidence> copiedLayers =
          List.copyOf(Objects.requireNonNull(layers, "abutment layers"));
      abutmentOwnerLinkId = ownerLink;
      abutmentSourceLinkIds = sourceLinks;
      abutmentRootSha256 = rootSha;
      layers = copiedLayers;
    }
  }

}
