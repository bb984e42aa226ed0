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
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.stream.Collectors;
import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import com.ixnovik.cities.city.routing.RouterPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.NavigableSet;
import java.util.Iterator;
import java.security.MessageDigest;
import net.minecraft.core.BlockPos;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.HexFormat;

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

    /*
     * Verifies that a typed bridge abutment fills exactly the dry gap between the retained
     * bearing ground and the body of an ordinary road surface, owned by that surface's link.
     */
    static void requireExactOwnedAbutmentSupportTerminal(
            ExactAbutmentTerminalEvidence evidence) {
        Objects.requireNonNull(evidence, "abutment terminal evidence");
        RoadCorridorPlanner.Surface surface = evidence.surfaceOwner().surface();
        require(surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT,
                "Typed bridge abutment may terminate only an ordinary road surface");
        // Integer.MIN_VALUE marks a column with no fluid top; any other value rejects the column
        // as wet.
        require(evidence.column().fluidTopY() == Integer.MIN_VALUE,
                "Typed bridge abutment has wet S4 terrain");
        // The abutment spans from the cell just above retained ground to the cell just below the
        // road body. Ground 63 and body 66 give bottom 64 and top 65, which is two layers. The
        // exact arithmetic throws instead of wrapping at the int limits.
        int bottom = Math.addExact(evidence.column().groundY(), 1);
        int top = Math.subtractExact(surface.bodyY(), 1);
        // The body must sit at least two cells above the ground, or the gap is empty.
        require(bottom <= top, "Typed bridge abutment has no positive vertical extent");
        // The expected interval is rebuilt from the surface and ground heights, so the stored
        // abutment interval must match it exactly and not merely overlap it.
        RoadCorridorPlanner.Intervention interval = new RoadCorridorPlanner.Intervention(
                surface.x(), bottom, top, surface.z(), RoadCorridorPlanner.Action.ABUTMENT);
        // The abutment must be owned by the same link as the surface, and that link must also be
        // one of the abutment's source links.
        require(evidence.abutmentOwnerLinkId().equals(evidence.surfaceOwner().ownerLinkId())
                        && evidence.abutmentSourceLinkIds()
                        .contains(evidence.surfaceOwner().ownerLinkId())
                        && evidence.abutmentInterval().equals(interval),
                "Typed bridge abutment differs from its ordinary surface owner/interval");
        require(evidence.ownerContainsExactInterval()
                        && evidence.ownerContainsExactBearingProtection(),
                "Typed bridge abutment lacks its owner-bound S4 intervention/protection");
        require(evidence.groundCell() == RoadCorridorPlanner.Cell.BEARING,
                "Typed bridge abutment lacks retained natural BEARING support");
        // Layers are matched to heights by list offset (layer i sits at bottom + i), so the count
        // must equal the interval height before the loop runs.
        require(evidence.layers().size() == top - bottom + 1,
                "Typed bridge abutment evidence does not cover its complete interval");
        for (int index = 0; index < evidence.layers().size(); index++) {
            ExactAbutmentLayerEvidence layer = evidence.layers().get(index);
            int y = bottom + index;
            require(layer.y() == y && layer.actions().equals(
                            Set.of(RoadCorridorPlanner.Action.ABUTMENT)),
                    "Typed bridge abutment interval contains a gap or foreign action");
            require(layer.canonicalOwnerCount() == 1
                            && evidence.abutmentRootSha256().equals(
                            layer.canonicalOwnerRootSha256()),
                    "Typed bridge abutment interval changes canonical owner");
            FunctionalCell cell = layer.functionalCell();
            // Each layer must place exactly one BRIDGE_SUPPORT cell in the surface's own column,
            // at that layer's height.
            require(cell.position().equals(new CellPosition(surface.x(), y, surface.z()))
                            && cell.disposition() == CellDisposition.PLACE
                            && cell.roles().equals(List.of(CellRole.BRIDGE_SUPPORT))
                            && cell.ownerIds().equals(evidence.abutmentSourceLinkIds())
                            && cell.sourceEvidenceRootsSha256()
                            .contains(evidence.abutmentRootSha256()),
                    "Typed bridge abutment interval lacks exact BRIDGE_SUPPORT geometry");
            // Every layer must have been natural air, so the abutment only fills a gap and never
            // replaces terrain.
            require(layer.naturalCell() == RoadCorridorPlanner.Cell.AIR,
                    "Typed bridge abutment interval is not the proven dry S4 gap");
        }
    }

    public record CorridorSurfaceProfile(
            CellPosition position,
            int topHalfY,
            RoadCorridorPlanner.Segment segment,
            List<LocalRoadEngineeringGeometry.Role> engineeringRoles,
            String rootSha256
    ) implements Comparable<CorridorSurfaceProfile> {
        public CorridorSurfaceProfile {
            Objects.requireNonNull(position, "corridor surface position");
            Objects.requireNonNull(segment, "corridor surface segment");
            // topHalfY counts half cells, so a body cell at y may top out at half height 2y+1 or
            // at full height 2y+2. For example, y = 64 allows only 129 or 130.
            require(topHalfY == 2 * position.y() + 1
                            || topHalfY == 2 * position.y() + 2,
                    "Corridor physical top differs from its body cell");
            engineeringRoles = canonicalEnums(engineeringRoles,
                    LocalRoadEngineeringGeometry.Role.class,
                    "corridor engineering roles");
            require(!engineeringRoles.isEmpty(),
                    "Corridor surface has no lane evidence");
            // The root is checked against the normalized roles, so it covers the same list the
            // record stores.
            require(requireRoot(rootSha256, "corridor surface profile").equals(
                            surfaceProfileRoot(position, topHalfY, segment,
                                    engineeringRoles)),
                    "Corridor surface profile root differs from physical geometry");
        }

        @Override
        public int compareTo(CorridorSurfaceProfile other) {
            // Profiles are ordered by position alone, so two profiles at the same cell compare as
            // equal.
            return position.compareTo(other.position);
        }
    }

    public record ProtectedVolume(
            String id,
            ProtectedVolumeKind kind,
            CellPosition minimum,
            CellPosition maximum,
            List<String> ownerIds,
            List<String> sourceEvidenceRootsSha256,
            long cellCount,
            String rootSha256
    ) implements Comparable<ProtectedVolume> {
        public ProtectedVolume {
            id = requireId(id, "protected volume");
            Objects.requireNonNull(kind, "protected-volume kind");
            Objects.requireNonNull(minimum, "protected-volume minimum");
            Objects.requireNonNull(maximum, "protected-volume maximum");
            // The ordering check runs before the count, so every extent below is at least 1.
            require(minimum.x() <= maximum.x()
                            && minimum.y() <= maximum.y()
                            && minimum.z() <= maximum.z(),
                    "Protected volume is inverted");
            ownerIds = canonicalStrings(ownerIds, "protected-volume owner", false);
            sourceEvidenceRootsSha256 = canonicalRoots(
                    sourceEvidenceRootsSha256, "protected-volume source", false);
            // The extents are computed in long so max - min + 1 cannot overflow int. For example,
            // a span from (0,0,0) to (2,3,4) holds 3 × 4 × 5 = 60 cells.
            long expected = multiplyExact(
                    (long) maximum.x() - minimum.x() + 1L,
                    (long) maximum.y() - minimum.y() + 1L,
                    (long) maximum.z() - minimum.z() + 1L);
            require(cellCount == expected, "Protected-volume cell count differs");
            rootSha256 = requireRoot(rootSha256, "protected volume");
        }

        /**
         * Both bounds are inclusive, so a single-cell volume has minimum equal to maximum.
         */
        public boolean contains(CellPosition position) {
            return position.x() >= minimum.x() && position.x() <= maximum.x()
                    && position.y() >= minimum.y() && position.y() <= maximum.y()
                    && position.z() >= minimum.z() && position.z() <= maximum.z();
        }

        @Override
        public int compareTo(ProtectedVolume other) {
            return id.compareTo(other.id);
        }
    }

    public record PadGeometry(
            String padId,
            String resolvedPadRootSha256,
            List<CellColumn> footprintColumns,
            List<CellPosition> cutCells,
            List<CellPosition> fillCells,
            List<CellPosition> surfaceWaterCapCells,
            List<CellPosition> foundationCells,
            List<ProtectedVolume> preservedVolumes,
            String rootSha256
    ) implements Comparable<PadGeometry> {
        public PadGeometry {
            padId = requireId(padId, "pad geometry");
            resolvedPadRootSha256 = requireRoot(resolvedPadRootSha256, "resolved pad");
            footprintColumns = canonicalComparable(footprintColumns, "pad footprint", false);
            cutCells = canonicalComparable(cutCells, "pad cut", true);
            fillCells = canonicalComparable(fillCells, "pad fill", true);
            surfaceWaterCapCells = canonicalComparable(
                    surfaceWaterCapCells, "pad surface-water cap", true);
            foundationCells = canonicalComparable(foundationCells, "pad foundation", true);
            preservedVolumes = canonicalComparable(
                    preservedVolumes, "pad protected volumes", true);
            rootSha256 = requireRoot(rootSha256, "pad geometry");
        }

        @Override
        public int compareTo(PadGeometry other) {
            return padId.compareTo(other.padId);
        }
    }

    public record CorridorGeometry(
            String corridorRootSha256,
            List<String> sourceLinkIds,
            List<CellPosition> surfaceCells,
            List<CorridorSurfaceProfile> surfaceProfiles,
            List<CellPosition> supportCells,
            List<CellPosition> clearanceCells,
            List<CellPosition> guardCells,
            List<CellPosition> bridgeCells,
            List<CellPosition> tunnelCells,
            List<String> protectedSpanIds,
            String rootSha256
    ) implements Comparable<CorridorGeometry> {
        public CorridorGeometry {
            corridorRootSha256 = requireRoot(corridorRootSha256, "corridor source");
            sourceLinkIds = canonicalStrings(sourceLinkIds, "corridor link", false);
            surfaceCells = canonicalComparable(surfaceCells, "corridor surface", true);
            surfaceProfiles = canonicalComparable(
                    surfaceProfiles, "corridor surface profile", true);
            supportCells = canonicalComparable(supportCells, "corridor support", true);
            clearanceCells = canonicalComparable(clearanceCells, "corridor clearance", true);
            guardCells = canonicalComparable(guardCells, "corridor guard", true);
            bridgeCells = canonicalComparable(bridgeCells, "bridge cells", true);
            tunnelCells = canonicalComparable(tunnelCells, "tunnel cells", true);
            protectedSpanIds = canonicalStrings(protectedSpanIds, "protected span", true);
            rootSha256 = requireRoot(rootSha256, "corridor geometry");
        }

        @Override
        public int compareTo(CorridorGeometry other) {
            // Only the first source link id is compared, so geometries that share it compare as
            // equal.
            return sourceLinkIds.getFirst().compareTo(other.sourceLinkIds.getFirst());
        }
    }

    public record OrientedStair(CellPosition position, CityBuildingMetadataAdapter.Direction ascendingFacing,
            String rootSha256) implements Comparable<OrientedStair> {
        /**
         * requireRoot's return value replaces the component, so the record keeps whatever
         * requireRoot returns.
         */
        public OrientedStair {
            Objects.requireNonNull(position, "oriented stair position");
            Objects.requireNonNull(ascendingFacing, "oriented stair ascent direction");
            rootSha256 = requireRoot(rootSha256, "oriented stair");
        }

        /**
         * Stairs are ordered by cell first and then by ascent direction. rootSha256 takes no part
         * in the ordering, so two stairs that differ only in root compare as equal.
         */
        @Override
        public int compareTo(OrientedStair other) {
            int cellComparison = position.compareTo(other.position);
            return cellComparison == 0
                    ? ascendingFacing.compareTo(other.ascendingFacing)
                    : cellComparison;
        }
    }

    /**
     * Exit geometry whose constructor enforces a fixed cross-section, fixed policy values,
     * envelope sizes and ownership coverage. Any violation fails construction through require.
     */
    public static final class PublicCityExitGeometry {
        private final String id;
        private final String cityId;
        private final String publicCityExitIntentRootSha256;
        private final String publicCityExitNodeRootSha256;
        private final String routedLinkId;
        private final String routedLinkRootSha256;
        private final String finiteRetainingClosureRootSha256;
        private final CityBuildingMetadataAdapter.Direction outwardDirection;
        private final int leftFootpathWidthBlocks;
        private final int vehicleWidthBlocks;
        private final int rightFootpathWidthBlocks;
        private final int transitionBlocks;
        private final int clearanceBlocks;
        private final int foundationDepthBlocks;
        private final int bridgeDeckThicknessBlocks;
        private final CoarseSurfaceSurveyor.Bounds travelBounds;
        private final CoarseSurfaceSurveyor.Bounds constructionBounds;
        private final CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds ownershipBounds;
        private final CoarseSurfaceSurveyor.Bounds lastCitiesOwnedPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds leftRetainingSupportBounds;
        private final CoarseSurfaceSurveyor.Bounds rightRetainingSupportBounds;
        private final CoarseSurfaceSurveyor.Bounds leftFootpathBounds;
        private final CoarseSurfaceSurveyor.Bounds vehicleBounds;
        private final CoarseSurfaceSurveyor.Bounds rightFootpathBounds;
        private final List<CorridorSurfaceProfile> lastCityMaskSurfaceProfiles;
        private final List<CorridorSurfaceProfile> transitionSurfaceProfiles;
        private final List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell>
                externalTakeoverBoundaryCells;
        private final List<CellPosition> foundationEnvelopeCells;
        private final List<CellPosition> clearanceEnvelopeCells;
        private final List<CellPosition> citiesOwnershipCells;
        private final List<String> contributingCorridorGeometryRootsSha256;
        private final String rootSha256;

        /**
         * The constructor is private, so only code inside the enclosing class can create
         * instances.
         */
        private PublicCityExitGeometry(String id, String cityId, String publicCityExitIntentRootSha256,
                String publicCityExitNodeRootSha256, String routedLinkId, String routedLinkRootSha256,
                String finiteRetainingClosureRootSha256, CityBuildingMetadataAdapter.Direction outwardDirection,
                int leftFootpathWidthBlocks, int vehicleWidthBlocks, int rightFootpathWidthBlocks,
                int transitionBlocks, int clearanceBlocks, int foundationDepthBlocks, int bridgeDeckThicknessBlocks,
                CoarseSurfaceSurveyor.Bounds travelBounds, CoarseSurfaceSurveyor.Bounds constructionBounds,
                CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds,
                CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds, CoarseSurfaceSurveyor.Bounds ownershipBounds,
                CoarseSurfaceSurveyor.Bounds lastCitiesOwnedPlaneBounds,
                CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds,
                CoarseSurfaceSurveyor.Bounds leftRetainingSupportBounds,
                CoarseSurfaceSurveyor.Bounds rightRetainingSupportBounds,
                CoarseSurfaceSurveyor.Bounds leftFootpathBounds, CoarseSurfaceSurveyor.Bounds vehicleBounds,
                CoarseSurfaceSurveyor.Bounds rightFootpathBounds,
                List<CorridorSurfaceProfile> lastCityMaskSurfaceProfiles,
                List<CorridorSurfaceProfile> transitionSurfaceProfiles,
                List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell>
                        externalTakeoverBoundaryCells,
                List<CellPosition> foundationEnvelopeCells, List<CellPosition> clearanceEnvelopeCells,
                List<CellPosition> citiesOwnershipCells, List<String> contributingCorridorGeometryRootsSha256) {
            this.id = requireId(id, "public city-exit geometry");
            this.cityId = requireId(cityId, "public city-exit city");
            this.publicCityExitIntentRootSha256 = requireRoot(publicCityExitIntentRootSha256,
                    "public city-exit intent");
            this.publicCityExitNodeRootSha256 = requireRoot(publicCityExitNodeRootSha256,
                    "public city-exit node");
            this.routedLinkId = requireId(routedLinkId, "public city-exit routed link");
            this.routedLinkRootSha256 = requireRoot(routedLinkRootSha256, "public city-exit routed link");
            this.finiteRetainingClosureRootSha256 = requireRoot(finiteRetainingClosureRootSha256,
                    "public city-exit retaining closure");
            this.outwardDirection = Objects.requireNonNull(outwardDirection, "public city-exit outward direction");
            // The integer fields are stored unchecked here and validated against fixed values
            // further down.
            this.leftFootpathWidthBlocks = leftFootpathWidthBlocks;
            this.vehicleWidthBlocks = vehicleWidthBlocks;
            this.rightFootpathWidthBlocks = rightFootpathWidthBlocks;
            this.transitionBlocks = transitionBlocks;
            this.clearanceBlocks = clearanceBlocks;
            this.foundationDepthBlocks = foundationDepthBlocks;
            this.bridgeDeckThicknessBlocks = bridgeDeckThicknessBlocks;
            this.travelBounds = Objects.requireNonNull(travelBounds, "public city-exit travel");
            this.constructionBounds = Objects.requireNonNull(constructionBounds, "public city-exit construction");
            this.lastCityMaskPlaneBounds = Objects.requireNonNull(lastCityMaskPlaneBounds,
                    "public city-exit last city-mask plane");
            this.firstCitiesWorkPlaneBounds = Objects.requireNonNull(firstCitiesWorkPlaneBounds,
                    "public city-exit first Cities-work plane");
            this.ownershipBounds = Objects.requireNonNull(ownershipBounds, "public city-exit ownership");
            this.lastCitiesOwnedPlaneBounds = Objects.requireNonNull(lastCitiesOwnedPlaneBounds,
                    "public city-exit last Cities-owned plane");
            this.firstExternalTakeoverPlaneBounds = Objects.requireNonNull(firstExternalTakeoverPlaneBounds,
                    "public city-exit takeover plane");
            this.leftRetainingSupportBounds = Objects.requireNonNull(leftRetainingSupportBounds,
                    "public city-exit left retaining support");
            this.rightRetainingSupportBounds = Objects.requireNonNull(rightRetainingSupportBounds,
                    "public city-exit right retaining support");
            this.leftFootpathBounds = Objects.requireNonNull(leftFootpathBounds, "public city-exit left footpath");
            this.vehicleBounds = Objects.requireNonNull(vehicleBounds, "public city-exit vehicle band");
            this.rightFootpathBounds = Objects.requireNonNull(rightFootpathBounds, "public city-exit right footpath");
            this.lastCityMaskSurfaceProfiles = canonicalComparable(lastCityMaskSurfaceProfiles,
                    "public city-exit city boundary", false);
            this.transitionSurfaceProfiles = canonicalComparable(transitionSurfaceProfiles,
                    "public city-exit transition", false);
            this.externalTakeoverBoundaryCells = canonicalComparable(externalTakeoverBoundaryCells,
                    "public city-exit takeover boundary", false);
            this.foundationEnvelopeCells = canonicalComparable(foundationEnvelopeCells,
                    "public city-exit foundation envelope", false);
            this.clearanceEnvelopeCells = canonicalComparable(clearanceEnvelopeCells,
                    "public city-exit clearance envelope", false);
            this.citiesOwnershipCells = canonicalComparable(citiesOwnershipCells,
                    "public city-exit Cities ownership", false);
            this.contributingCorridorGeometryRootsSha256 = canonicalRoots(
                    contributingCorridorGeometryRootsSha256, "public city-exit contributing corridor", false);
            // totalWidthBlocks() reads the fields, so this check must follow their assignment. The
            // cross-section is fixed at 3 + 6 + 3 = 12 blocks.
            require(leftFootpathWidthBlocks == 3
                            && vehicleWidthBlocks == 6
                            && rightFootpathWidthBlocks == 3
                            && totalWidthBlocks() == 12,
                    "Public city-exit geometry cross-section differs from 3 + 6 + 3");
            // These policy values are fixed constants. Any other value fails construction rather
            // than being clamped.
            require(transitionBlocks == 32
                            && clearanceBlocks == 5
                            && foundationDepthBlocks == 2
                            && bridgeDeckThicknessBlocks == 2,
                    "Public city-exit geometry policy differs from its S3/S6 contract");
            // This receives the canonicalized lists from the fields rather than the raw arguments,
            // so it must run after the assignments above.
            requirePublicCityExitSurfaceGeometry(outwardDirection, leftFootpathWidthBlocks, vehicleWidthBlocks,
                    rightFootpathWidthBlocks, lastCityMaskPlaneBounds, firstCitiesWorkPlaneBounds, ownershipBounds,
                    lastCitiesOwnedPlaneBounds, firstExternalTakeoverPlaneBounds, leftFootpathBounds, vehicleBounds,
                    rightFootpathBounds, this.lastCityMaskSurfaceProfiles, this.transitionSurfaceProfiles,
                    this.externalTakeoverBoundaryCells);
            // Only the counts are checked: one foundation cell per transition profile per depth
            // block, and likewise for clearance. For 10 profiles that means exactly 20 foundation
            // cells and 50 clearance cells. multiplyExact throws ArithmeticException instead of
            // letting a large product wrap.
            require(this.foundationEnvelopeCells.size() == Math.multiplyExact(
                                    this.transitionSurfaceProfiles.size(), foundationDepthBlocks)
                            && this.clearanceEnvelopeCells.size() == Math.multiplyExact(
                                    this.transitionSurfaceProfiles.size(), clearanceBlocks),
                    "Public city-exit foundation or clearance envelope is incomplete");
            // A TreeSet merges cells shared by the surface, foundation and clearance sets before
            // the subset test. The ownership list may still hold cells beyond this union.
            TreeSet<CellPosition> requiredOwnership = new TreeSet<>();
            this.transitionSurfaceProfiles.forEach(profile -> requiredOwnership.add(profile.position()));
            requiredOwnership.addAll(this.foundationEnvelopeCells);
            requiredOwnership.addAll(this.clearanceEnvelopeCells);
            require(this.citiesOwnershipCells.containsAll(requiredOwnership),
                    "Public city-exit ownership omits surface, foundation or clearance cells");
            // This matches on x and z only, so an ownership cell at any height in the same column
            // as a takeover boundary cell is rejected. The scan is quadratic in the two list
            // sizes.
            require(this.externalTakeoverBoundaryCells.stream()
                            .noneMatch(boundary -> this.citiesOwnershipCells.stream()
                                    .anyMatch(cell -> cell.x() == boundary.x() && cell.z() == boundary.z())),
                    "Public city-exit ownership crosses into the external takeover plane");
            // This must stay the last statement, because the root is computed from this object and
            // every other field is assigned above it.
            this.rootSha256 = publicCityExitGeometryRoot(this);
        }

        public String id() {
            return id;
        }

        public String cityId() {
            return cityId;
        }

        public String publicCityExitIntentRootSha256() {
            return publicCityExitIntentRootSha256;
        }

        public String publicCityExitNodeRootSha256() {
            return publicCityExitNodeRootSha256;
        }

        public String routedLinkId() {
            return routedLinkId;
        }

        public String routedLinkRootSha256() {
            return routedLinkRootSha256;
        }

        public String finiteRetainingClosureRootSha256() {
            return finiteRetainingClosureRootSha256;
        }

        public CityBuildingMetadataAdapter.Direction outwardDirection() {
            return outwardDirection;
        }

        public int leftFootpathWidthBlocks() {
            return leftFootpathWidthBlocks;
        }

        public int vehicleWidthBlocks() {
            return vehicleWidthBlocks;
        }

        public int rightFootpathWidthBlocks() {
            return rightFootpathWidthBlocks;
        }

        public int totalWidthBlocks() {
            return Math.addExact(vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        }

        public int transitionBlocks() {
            return transitionBlocks;
        }

        public int clearanceBlocks() {
            return clearanceBlocks;
        }

        public int foundationDepthBlocks() {
            return foundationDepthBlocks;
        }

        public int bridgeDeckThicknessBlocks() {
            return bridgeDeckThicknessBlocks;
        }

        public CoarseSurfaceSurveyor.Bounds travelBounds() {
            return travelBounds;
        }

        public CoarseSurfaceSurveyor.Bounds constructionBounds() {
            return constructionBounds;
        }

        public CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds() {
            return lastCityMaskPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds() {
            return firstCitiesWorkPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds ownershipBounds() {
            return ownershipBounds;
        }

        public CoarseSurfaceSurveyor.Bounds lastCitiesOwnedPlaneBounds() {
            return lastCitiesOwnedPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds() {
            return firstExternalTakeoverPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds leftRetainingSupportBounds() {
            return leftRetainingSupportBounds;
        }

        public CoarseSurfaceSurveyor.Bounds rightRetainingSupportBounds() {
            return rightRetainingSupportBounds;
        }

        public CoarseSurfaceSurveyor.Bounds leftFootpathBounds() {
            return leftFootpathBounds;
        }

        public CoarseSurfaceSurveyor.Bounds vehicleBounds() {
            return vehicleBounds;
        }

        public CoarseSurfaceSurveyor.Bounds rightFootpathBounds() {
            return rightFootpathBounds;
        }

        public List<CorridorSurfaceProfile> lastCityMaskSurfaceProfiles() {
            return lastCityMaskSurfaceProfiles;
        }

        public List<CorridorSurfaceProfile> transitionSurfaceProfiles() {
            return transitionSurfaceProfiles;
        }

        /**
         * These profiles are filtered from the transition profiles on every call and are never
         * stored.
         */
        public List<CorridorSurfaceProfile> firstCitiesWorkSurfaceProfiles() {
            return profilesInside(transitionSurfaceProfiles, firstCitiesWorkPlaneBounds);
        }

        /**
         * These profiles are filtered from the transition profiles on every call and are never
         * stored.
         */
        public List<CorridorSurfaceProfile> lastCitiesOwnedSurfaceProfiles() {
            return profilesInside(transitionSurfaceProfiles, lastCitiesOwnedPlaneBounds);
        }

        public List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell>
                externalTakeoverBoundaryCells() {
            return externalTakeoverBoundaryCells;
        }

        public List<CellPosition> foundationEnvelopeCells() {
            return foundationEnvelopeCells;
        }

        public List<CellPosition> clearanceEnvelopeCells() {
            return clearanceEnvelopeCells;
        }

        public List<CellPosition> citiesOwnershipCells() {
            return citiesOwnershipCells;
        }

        public List<String> contributingCorridorGeometryRootsSha256() {
            return contributingCorridorGeometryRootsSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * The root is recomputed on every call instead of returning the stored field. Compare the
         * result with rootSha256() to check the stored value against the current state.
         */
        public String canonicalRootSha256() {
            return publicCityExitGeometryRoot(this);
        }

        /**
         * This always returns false.
         */
        public boolean runtimeEligible() {
            return false;
        }

        /**
         * This always returns false.
         */
        public boolean authorizesMaterialization() {
            return false;
        }
    }

    public record JunctionGeometry(
            String junctionNodeId, String owningLinkId, List<CellPosition> cells,
            String sourcePatchRootSha256, String rootSha256)
            implements Comparable<JunctionGeometry> {
        /**
         * The root is supplied by the caller. It is passed through requireRoot but is not derived
         * from the other components here.
         */
        public JunctionGeometry {
            junctionNodeId = requireId(junctionNodeId, "junction node");
            owningLinkId = requireId(owningLinkId, "junction owner");
            cells = canonicalComparable(cells, "junction cells", false);
            sourcePatchRootSha256 = requireRoot(sourcePatchRootSha256, "junction patch");
            rootSha256 = requireRoot(rootSha256, "junction geometry");
        }

        /**
         * Ordering uses the junction node id alone. Geometries sharing a node id compare as equal
         * regardless of owner, cells or roots.
         */
        @Override
        public int compareTo(JunctionGeometry other) {
            return junctionNodeId.compareTo(other.junctionNodeId);
        }
    }

    public record AccessGeometry(
            String id, String padId, String authoredAccessRootSha256,
            String sidewalkPortRootSha256, int widthBlocks,
            List<CellPosition> surfaceCells, List<CellPosition> supportCells,
            List<CellPosition> clearanceCells, List<CellPosition> stairCells,
            List<OrientedStair> orientedStairs,
            List<CellPosition> landingCells, List<CellPosition> guardCells,
            String rootSha256) implements Comparable<AccessGeometry> {
        public AccessGeometry {
            id = requireId(id, "access geometry");
            padId = requireId(padId, "access pad");
            authoredAccessRootSha256 = requireRoot(
                    authoredAccessRootSha256, "authored access");
            sidewalkPortRootSha256 = requireRoot(
                    sidewalkPortRootSha256, "S6 sidewalk port");
            // The width is a fixed rule, so any value other than 3 fails construction.
            require(widthBlocks == 3, "Public access must remain exactly three blocks wide");
            surfaceCells = canonicalComparable(surfaceCells, "access surface", false);
            supportCells = canonicalComparable(supportCells, "access support", false);
            clearanceCells = canonicalComparable(clearanceCells, "access clearance", false);
            // The stairs, oriented stairs and guards pass true to canonicalComparable, while the
            // other cell lists pass false.
            stairCells = canonicalComparable(stairCells, "access stairs", true);
            orientedStairs = canonicalComparable(
                    orientedStairs, "oriented access stairs", true);
            // The set of oriented stair positions must equal the set of stair cells. Every stair
            // cell therefore needs at least one orientation, and no orientation may sit off a
            // stair cell. One cell may carry several facings, because the comparison is made on
            // sets.
            TreeSet<CellPosition> orientedPositions = orientedStairs.stream()
                    .map(OrientedStair::position)
                    .collect(Collectors.toCollection(TreeSet::new));
            require(orientedPositions.equals(new TreeSet<>(stairCells)),
                    "Oriented access stairs differ from the exact stair-cell closure");
            landingCells = canonicalComparable(landingCells, "access landings", false);
            guardCells = canonicalComparable(guardCells, "access guards", true);
            // The root is supplied by the caller and passed through requireRoot; it is not
            // computed from the cell lists here.
            rootSha256 = requireRoot(rootSha256, "access geometry");
        }

        /**
         * Ordering uses the id alone, so two access geometries with the same id compare as equal.
         */
        @Override
        public int compareTo(AccessGeometry other) {
            return id.compareTo(other.id);
        }
    }

    public record ThroatGeometry(
            String id,
            String padId,
            String authoredAccessRootSha256,
            String entranceThroatRootSha256,
            String projectedNativePaddingRootSha256,
            List<CellPosition> surfaceCells,
            List<CellPosition> supportCells,
            List<CellPosition> clearanceCells,
            List<CellPosition> stairCells,
            List<OrientedStair> orientedStairs,
            String rootSha256
    ) implements Comparable<ThroatGeometry> {
        public ThroatGeometry {
            id = requireId(id, "throat geometry");
            padId = requireId(padId, "throat pad");
            authoredAccessRootSha256 = requireRoot(authoredAccessRootSha256, "authored access");
            entranceThroatRootSha256 = requireRoot(entranceThroatRootSha256, "entrance throat");
            projectedNativePaddingRootSha256 = requireRoot(projectedNativePaddingRootSha256, "projected native padding");
            surfaceCells = canonicalComparable(surfaceCells, "throat surface", false);
            supportCells = canonicalComparable(supportCells, "throat support", false);
            // Surface cells are canonicalized first, so the clearance check runs against the
            // validated surface list, not the raw argument.
            clearanceCells = canonicalComparable(throatClearanceCells(surfaceCells, clearanceCells), "throat clearance", false);
            stairCells = canonicalComparable(stairCells, "throat stairs", true);
            orientedStairs = canonicalComparable(
                    orientedStairs,
                    "oriented throat stairs",
                    true
            );
            // Only the set of stair positions is compared, so two oriented stairs sharing one cell
            // with different facings still match a single stair cell.
            require(
                    orientedStairs.stream()
                            .map(OrientedStair::position)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(new TreeSet<>(stairCells)),
                    "Oriented throat stairs differ from the exact stair-cell closure"
            );
            rootSha256 = requireRoot(rootSha256, "throat geometry");
        }

        // Clearance must be exactly the two cells directly above every surface cell.
        private static List<CellPosition> throatClearanceCells(
                List<CellPosition> surfaceCells,
                List<CellPosition> clearanceCells
        ) {
            // Surface cell (3,64,5) requires exactly (3,65,5) and (3,66,5); any missing or extra
            // clearance cell fails the check.
            TreeSet<CellPosition> expected = new TreeSet<>();
            surfaceCells.forEach(cell -> {
                // addExact throws on int overflow near the top of the range rather than wrapping
                // to a negative y.
                expected.add(new CellPosition(cell.x(), Math.addExact(cell.y(), 1), cell.z()));
                expected.add(new CellPosition(cell.x(), Math.addExact(cell.y(), 2), cell.z()));
            });
            // Both sides are TreeSets, so order and repeats in the given clearance list do not
            // affect this comparison.
            require(
                    expected.equals(new TreeSet<>(clearanceCells)),
                    "Entrance throat lacks exact support-plus-two clearance closure"
            );
            // Returns the caller's list unchanged; canonicalization happens in the constructor
            // after this check.
            return clearanceCells;
        }

        @Override
        public int compareTo(ThroatGeometry other) {
            // Ordering uses the id alone, so two throats with the same id compare as equal.
            return id.compareTo(other.id);
        }
    }

    public record RetainingWallTier(
            int index,
            int height,
            int setback,
            List<CellPosition> wallCells,
            List<CellPosition> guardCells,
            List<CellPosition> transitionCells,
            String rootSha256
    ) implements Comparable<RetainingWallTier> {
        public RetainingWallTier {
            // Index and setback may be zero, but a tier must be at least one cell high.
            require(index >= 0 && height >= 1 && setback >= 0,
                    "Retaining-wall tier values are invalid");
            wallCells = canonicalComparable(wallCells, "tier wall", false);
            guardCells = canonicalComparable(guardCells, "tier guard", true);
            transitionCells = canonicalComparable(transitionCells, "tier transition", true);
            rootSha256 = requireRoot(rootSha256, "retaining-wall tier");
        }

        @Override
        public int compareTo(RetainingWallTier other) {
            // Tiers sort by index alone, so two tiers with the same index compare as equal.
            return Integer.compare(index, other.index);
        }
    }

    /** Exact retaining-wall geometry for one boundary edge and its owners. */
    public record RetainingWallGeometry(
            String edgeId,
            List<String> ownerIds,
            List<RetainingWallTier> tiers,
            List<CellPosition> wallCells,
            List<CellPosition> guardCells,
            List<CellPosition> transitionCells,
            String rootSha256
    ) implements Comparable<RetainingWallGeometry> {
        public RetainingWallGeometry {
            edgeId = requireId(edgeId, "retaining-wall edge");
            ownerIds = canonicalStrings(ownerIds, "retaining-wall owner", false);
            tiers = canonicalComparable(tiers, "retaining-wall tiers", false);
            wallCells = canonicalComparable(wallCells, "retaining-wall cells", false);
            guardCells = canonicalComparable(guardCells, "retaining-wall guards", true);
            transitionCells = canonicalComparable(transitionCells, "retaining-wall transitions", true);
            rootSha256 = requireRoot(rootSha256, "retaining-wall geometry");
        }

        @Override
        public int compareTo(RetainingWallGeometry other) {
            // Geometries sort by edge id alone.
            return edgeId.compareTo(other.edgeId);
        }
    }

    public record PublicSpaceGeometry(
            String padId,
            String kind,
            List<CellPosition> baseCells,
            List<CellPosition> clearanceCells,
            String accessGeometryId,
            String rootSha256
    ) implements Comparable<PublicSpaceGeometry> {
        public PublicSpaceGeometry {
            padId = requireId(padId, "public-space geometry");
            // The kind only has to contain a non-blank character; it is not trimmed or otherwise
            // normalized.
            require(kind != null && !kind.isBlank(), "Public-space kind is empty");
            baseCells = canonicalComparable(baseCells, "public-space base", false);
            clearanceCells = canonicalComparable(clearanceCells, "public-space clearance", false);
            accessGeometryId = requireId(accessGeometryId, "public-space access");
            rootSha256 = requireRoot(rootSha256, "public-space geometry");
        }

        @Override
        public int compareTo(PublicSpaceGeometry other) {
            // Ordering uses the pad id alone, so two public spaces on one pad compare as equal.
            return padId.compareTo(other.padId);
        }
    }

    public record DecorationSlot(
            CellPosition position,
            String category,
            String surfaceOwnerId,
            String exclusionMaskRootSha256,
            String rootSha256
    ) implements Comparable<DecorationSlot> {
        public DecorationSlot {
            Objects.requireNonNull(position, "decoration position");
            // The category must be one or more uppercase ASCII letters, digits or underscores, so
            // lowercase or empty names are rejected.
            require(category != null && category.matches("[A-Z0-9_]+"),
                    "Decoration category is invalid");
            surfaceOwnerId = requireId(surfaceOwnerId, "decoration surface owner");
            exclusionMaskRootSha256 = requireRoot(exclusionMaskRootSha256, "decoration exclusion mask");
            rootSha256 = requireRoot(rootSha256, "decoration slot");
        }

        @Override
        public int compareTo(DecorationSlot other) {
            int byPosition = position.compareTo(other.position);
            // Slots sharing a position are ordered by category.
            return byPosition == 0 ? category.compareTo(other.category) : byPosition;
        }
    }

    public record ChunkSlice(
            int chunkX,
            int chunkZ,
            List<FunctionalCell> functionalCells,
            List<DecorationSlot> decorationSlots,
            String rootSha256
    ) implements Comparable<ChunkSlice> {
        public ChunkSlice {
            functionalCells = canonicalComparable(functionalCells, "chunk functional cells", true);
            decorationSlots = canonicalComparable(decorationSlots, "chunk decoration slots", true);
            // Each list may be empty on its own, but not both at once.
            require(!functionalCells.isEmpty() || !decorationSlots.isEmpty(),
                    "Empty chunk slices are forbidden");
            // Every cell and slot must report this slice's chunk coordinates, so one slice never
            // carries content that belongs to another chunk.
            functionalCells.forEach(cell -> require(
                    cell.position().chunkX() == chunkX && cell.position().chunkZ() == chunkZ,
                    "Functional cell escapes its canonical chunk slice"));
            decorationSlots.forEach(slot -> require(
                    slot.position().chunkX() == chunkX && slot.position().chunkZ() == chunkZ,
                    "Decoration slot escapes its canonical chunk slice"));
            rootSha256 = requireRoot(rootSha256, "chunk slice");
        }

        @Override
        public int compareTo(ChunkSlice other) {
            // Slices sort by chunk x first, then by chunk z.
            int byX = Integer.compare(chunkX, other.chunkX);
            return byX == 0 ? Integer.compare(chunkZ, other.chunkZ) : byX;
        }
    }

    /** Work counters validated against fixed budgets. */
    public record WorkCounters(
            long authorizedColumns,
            long visitedColumns,
            long functionalCellsBeforeDeduplication,
            long functionalCellsAfterDeduplication,
            long padCells,
            long corridorCells,
            long accessCells,
            long accessSurfaceIndexVisits,
            long retainingWallCells,
            long publicSpaceCells,
            long protectedCells,
            long decorationSlots,
            long chunkSlices,
            long corridorEdgeQueries
    ) {
        public WorkCounters {
            // Authorized and visited columns share one ceiling, but no ordering between the two is
            // enforced.
            require(authorizedColumns >= 1L
                    && authorizedColumns <= maximumVisitedColumns(), "Authorized-column counter exceeds budget");
            require(visitedColumns >= 1L && visitedColumns <= maximumVisitedColumns(), "Visited-column counter exceeds budget");
            // Requires before >= after >= 1 and before <= 4,000,000, so deduplication can only
            // shrink a non-empty set of cells.
            require(functionalCellsBeforeDeduplication >= functionalCellsAfterDeduplication
                            && functionalCellsAfterDeduplication >= 1L
                            && functionalCellsBeforeDeduplication <= maximumFunctionalCells(),
                    "Functional-cell counters exceed budget or deduplication invariant");
            require(padCells >= 0L && corridorCells >= 0L && accessCells >= 0L
                            && accessSurfaceIndexVisits >= 0L
                            && accessSurfaceIndexVisits <= maximumFunctionalCells()
                            && retainingWallCells >= 0L && publicSpaceCells >= 0L && protectedCells >= 0L
                            && protectedCells <= maximumFunctionalCells(),
                    "Functional/protected work counters exceed their aggregate budget");
            // addExact makes an overflowing sum throw instead of wrapping to a value that might
            // equal the total. For example pad 10, corridor 5, access 3, wall 2 and public 0 must
            // give a pre-deduplication total of 20. Protected cells are not part of this sum.
            require(Math.addExact(Math.addExact(Math.addExact(padCells, corridorCells),
                            Math.addExact(accessCells, retainingWallCells)), publicSpaceCells)
                            == functionalCellsBeforeDeduplication,
                    "Functional work categories do not close the pre-deduplication total");
            require(decorationSlots >= 0L && decorationSlots <= maximumDecorationSlots(),
                    "Decoration-slot counter exceeds budget");
            require(chunkSlices >= 1L && chunkSlices <= maximumChunkSlices(),
                    "Chunk-slice counter exceeds budget");
            require(corridorEdgeQueries >= 0L && corridorEdgeQueries <= maximumCorridorEdgeQueries(),
                    "Corridor-edge query budget exceeded");
        }

        /**
         * Fixed budget ceilings that the constructor checks the counters against.
         */
        public static long maximumVisitedColumns() {
            return 131072L;
        }

        public static long maximumFunctionalCells() {
            return 4000000L;
        }

        public static long maximumDecorationSlots() {
            return 131072L;
        }

        public static long maximumChunkSlices() {
            return 512L;
        }

        public static long maximumCorridorEdgeQueries() {
            return 32000000L;
        }
    }

/*
 * Derives the exact functional geometry closure (S8A) from bound terrain, pad, road, catalog-placement,
 * authored-access and structure-exclusion evidence. The receipt is semantics only: it is not runtime
 * eligible and authorizes no materialization.
 */

    /** Public immutable S8A receipt with canonical root and semantics-only boundaries. */
    public static final class Receipt {
        private final String exactTerrainDerivationIntentRootSha256;
        private final String exactTerraceSnapshotDerivationRootSha256;
        private final String terraceTerrainSnapshotRootSha256;
        private final String exactPadResolutionReceiptRootSha256;
        private final String exactRoadNetworkReceiptRootSha256;
        private final String exactStructureExclusionReceiptRootSha256;
        private final String surfaceWaterCapClassificationRootSha256;
        private final String planningBasisRootSha256;
        private final String worldPinIdentityRootSha256;
        private final Map<String, String> catalogPlacementTransformRootsByPadId;
        private final Map<String, String> authoredPublicAccessClosureRootsByPadId;
        private final Map<String, String> sidewalkPortRootsByPadId;
        private final Map<String, String> nativePaddingRootsByPadId;
        private final Map<String, String> retainingAccessSeamRootsByEdge;
        private final String authorizedWriteColumnRootSha256;
        private final Optional<String> materialFootprintEnvelopeRootSha256;
        private final Optional<String> preparedMaterialsRootSha256;
        private final List<PadGeometry> padGeometries;
        private final List<CorridorGeometry> corridorGeometries;
        private final PublicCityExitGeometry publicCityExitGeometry;
        private final List<JunctionGeometry> junctionGeometries;
        private final List<ThroatGeometry> throatGeometries;
        private final List<AccessGeometry> accessGeometries;
        private final List<RetainingWallGeometry> retainingWallGeometries;
        private final List<PublicSpaceGeometry> publicSpaceGeometries;
        private final List<ProtectedVolume> protectedVolumes;
        private final List<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalRetainingSpans;
        private final List<FunctionalCell> functionalCells;
        private final List<DecorationSlot> decorationSlots;
        private final List<ChunkSlice> chunkSlices;
        private final WorkCounters workCounters;
        private final Set<OpenGate> openGates;
        private final String rootSha256;

        private Receipt(BoundEvidence evidence, List<PadGeometry> pads, List<CorridorGeometry> corridors,
                PublicCityExitGeometry publicCityExitGeometry,
                List<JunctionGeometry> junctions, List<ThroatGeometry> throats, List<AccessGeometry> accesses,
                List<RetainingWallGeometry> retainingWallGeometries, List<PublicSpaceGeometry> publicSpaces,
                List<ProtectedVolume> volumes,
                List<FunctionalCell> cells, List<DecorationSlot> decorations, List<ChunkSlice> chunks,
                WorkCounters workCounters, Set<OpenGate> openGates, Map<String, String> retainingAccessSeamRoots) {
            this.exactTerrainDerivationIntentRootSha256 = evidence.intentRoot();
            this.exactTerraceSnapshotDerivationRootSha256 = evidence.snapshotReceiptRoot();
            this.terraceTerrainSnapshotRootSha256 = evidence.snapshotRoot();
            this.exactPadResolutionReceiptRootSha256 = evidence.padRoot();
            this.exactRoadNetworkReceiptRootSha256 = evidence.roadRoot();
            this.exactStructureExclusionReceiptRootSha256 = evidence.structureRoot();
            this.surfaceWaterCapClassificationRootSha256 = evidence.surfaceWaterCapClassificationRoot();
            this.planningBasisRootSha256 = evidence.planningRoot();
            this.worldPinIdentityRootSha256 = evidence.worldPinRoot();
            // Each pad-keyed map is copied into a TreeMap so the receipt owns its own sorted copy.
            // Iteration follows key order no matter how the caller's map was ordered. Later
            // changes to the source map do not reach the receipt.
            this.catalogPlacementTransformRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.transformRoots()));
            this.authoredPublicAccessClosureRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.accessRoots()));
            this.sidewalkPortRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.sidewalkPortRoots()));
            this.nativePaddingRootsByPadId = Collections.unmodifiableNavigableMap(
                    new TreeMap<>(evidence.nativePaddingRoots()));
            // The size bound is checked before any copying, so an oversized map is rejected
            // without building a partial copy.
            require(retainingAccessSeamRoots.size() <= 131_072,
                    "Retaining access seam root map exceeds its hard bound");
            var seamRoots = new TreeMap<String, String>();
            // Every edge id and every seam root is validated as it is copied, so one bad entry
            // rejects the whole receipt.
            retainingAccessSeamRoots.forEach((edge, root) -> seamRoots.put(
                    requireId(edge, "retaining access edge"), requireRoot(root, "retaining access seam")));
            this.retainingAccessSeamRootsByEdge = Collections.unmodifiableNavigableMap(seamRoots);
            this.authorizedWriteColumnRootSha256 = evidence.authorizedColumnsRoot();
            // Both optional roots come from the same envelope. They are either both present or
            // both empty.
            this.materialFootprintEnvelopeRootSha256 = evidence.materialEnvelope()
                    .map(TerracedFootprintReadEnvelope::rootSha256);
            this.preparedMaterialsRootSha256 = evidence.materialEnvelope()
                    .map(TerracedFootprintReadEnvelope::materialsRootSha256);
            this.padGeometries = List.copyOf(pads);
            this.corridorGeometries = List.copyOf(corridors);
            // This check runs before the remaining fields are assigned, so a mismatch aborts
            // construction. The exit geometry must match its own recomputed root. Its intent,
            // node, link id, link root and retaining-closure root must each equal the
            // corresponding bound evidence.
            this.publicCityExitGeometry = Objects.requireNonNull(publicCityExitGeometry, "public city-exit geometry");
            require(publicCityExitGeometry.rootSha256().equals(publicCityExitGeometry.canonicalRootSha256())
                            && publicCityExitGeometry.publicCityExitIntentRootSha256()
                                    .equals(evidence.publicCityExitIntent().rootSha256())
                            && publicCityExitGeometry.publicCityExitNodeRootSha256()
                                    .equals(evidence.publicCityExitNode().rootSha256())
                            && publicCityExitGeometry.routedLinkId().equals(evidence.publicCityExitLink().id())
                            && publicCityExitGeometry.routedLinkRootSha256()
                                    .equals(evidence.publicCityExitLink().rootSha256())
                            && publicCityExitGeometry.finiteRetainingClosureRootSha256()
                                    .equals(evidence.publicCityExitRetainingClosure().rootSha256()),
                    "Receipt public city-exit geometry differs from bound S6 evidence");
            this.junctionGeometries = List.copyOf(junctions);
            this.throatGeometries = List.copyOf(throats);
            this.accessGeometries = List.copyOf(accesses);
            this.retainingWallGeometries = List.copyOf(retainingWallGeometries);
            this.publicSpaceGeometries = List.copyOf(publicSpaces);
            this.protectedVolumes = List.copyOf(volumes);
            // Spans are gathered from every edge of every finite retaining closure. Edges with no
            // natural span contribute nothing. The result is sorted by root so the order does not
            // depend on closure or edge order. Spans with equal roots are all kept.
            this.naturalRetainingSpans = evidence.roads().finiteRetainingClosure().stream()
                    .flatMap(closure -> closure.edges().stream())
                    .flatMap(reserve -> reserve.naturalSpan().stream()).sorted(Comparator.comparing(
                            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan::rootSha256))
                    .toList();
            this.functionalCells = List.copyOf(cells);
            this.decorationSlots = List.copyOf(decorations);
            this.chunkSlices = List.copyOf(chunks);
            this.workCounters = Objects.requireNonNull(workCounters, "S8A work counters");
            // Set.copyOf collapses duplicate gates and rejects null elements. The List.copyOf
            // calls above likewise reject null elements.
            this.openGates = Set.copyOf(openGates);
            // The root must be computed last because receiptRoot reads this object's fields.
            // Moving it earlier would hash fields that are still unassigned.
            this.rootSha256 = receiptRoot(this);
        }

        /** @return stable receipt schema. */
        public String schema() {
            // The schema string and revision() move together: "v58" here must match the value 58
            // returned below.
            return "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry";
        }

        /** @return this receipt schema revision. */
        public int revision() {
            // Keep in step with the "v58" suffix of schema().
            return 58;
        }

        /** @return explicit current S8 sub-stage. */
        public Stage stage() {
            return Stage.EXACT_FUNCTIONAL_GEOMETRY_CLOSURE;
        }

        /** @return root of the bound exact terrain-derivation intent. */
        public String exactTerrainDerivationIntentRootSha256() {
            return exactTerrainDerivationIntentRootSha256;
        }

        /** @return root of the bound exact terrace snapshot derivation receipt. */
        public String exactTerraceSnapshotDerivationRootSha256() {
            return exactTerraceSnapshotDerivationRootSha256;
        }

        /** @return root of the terrain snapshot bound by this closure. */
        public String terraceTerrainSnapshotRootSha256() {
            return terraceTerrainSnapshotRootSha256;
        }

        /** @return root of the bound exact pad-resolution receipt. */
        public String exactPadResolutionReceiptRootSha256() {
            return exactPadResolutionReceiptRootSha256;
        }

        /** @return root of the bound exact road-network receipt. */
        public String exactRoadNetworkReceiptRootSha256() {
            return exactRoadNetworkReceiptRootSha256;
        }

        /** @return root of the bound structure-exclusion receipt. */
        public String exactStructureExclusionReceiptRootSha256() {
            return exactStructureExclusionReceiptRootSha256;
        }

        /** @return root of the bound surface-water cap classification. */
        public String surfaceWaterCapClassificationRootSha256() {
            return surfaceWaterCapClassificationRootSha256;
        }

        /** @return bound planning-basis root. */
        public String planningBasisRootSha256() {
            return planningBasisRootSha256;
        }

        /** @return bound world-pin identity root. */
        public String worldPinIdentityRootSha256() {
            return worldPinIdentityRootSha256;
        }

        /** @return catalog-placement transform roots keyed by pad id. */
        public Map<String, String> catalogPlacementTransformRootsByPadId() {
            return catalogPlacementTransformRootsByPadId;
        }

        /** @return authored public-access closure roots keyed by pad id. */
        public Map<String, String> authoredPublicAccessClosureRootsByPadId() {
            return authoredPublicAccessClosureRootsByPadId;
        }

        /** @return sidewalk-port roots keyed by pad id. */
        public Map<String, String> sidewalkPortRootsByPadId() {
            return sidewalkPortRootsByPadId;
        }

        /** @return native-padding roots keyed by pad id. */
        public Map<String, String> nativePaddingRootsByPadId() {
            return nativePaddingRootsByPadId;
        }

        /** @return retaining access seam roots keyed by edge. */
        public Map<String, String> retainingAccessSeamRootsByEdge() {
            return retainingAccessSeamRootsByEdge;
        }

        /** @return root of the authorized write-column set. */
        public String authorizedWriteColumnRootSha256() {
            return authorizedWriteColumnRootSha256;
        }

        /** @return root of the material/footprint read envelope, when one was supplied. */
        public Optional<String> materialFootprintEnvelopeRootSha256() {
            return materialFootprintEnvelopeRootSha256;
        }

        /** @return prepared-materials root of that envelope, when one was supplied. */
        public Optional<String> preparedMaterialsRootSha256() {
            return preparedMaterialsRootSha256;
        }

        /** @return immutable pad geometry. */
        public List<PadGeometry> padGeometries() {
            return padGeometries;
        }

        /** @return immutable corridor geometry. */
        public List<CorridorGeometry> corridorGeometries() {
            return corridorGeometries;
        }

        /** @return geometry of the public city exit. */
        public PublicCityExitGeometry publicCityExitGeometry() {
            return publicCityExitGeometry;
        }

        /** @return immutable junction geometry. */
        public List<JunctionGeometry> junctionGeometries() {
            return junctionGeometries;
        }

        /** @return immutable throat geometry. */
        public List<ThroatGeometry> throatGeometries() {
            return throatGeometries;
        }

        /** @return immutable pad access geometry. */
        public List<AccessGeometry> accessGeometries() {
            return accessGeometries;
        }

        /** @return immutable retaining-wall geometry. */
        public List<RetainingWallGeometry> retainingWallGeometries() {
            return retainingWallGeometries;
        }

        /** @return immutable public-space geometry. */
        public List<PublicSpaceGeometry> publicSpaceGeometries() {
            return publicSpaceGeometries;
        }

        /** @return immutable protected volumes. */
        public List<ProtectedVolume> protectedVolumes() {
            return protectedVolumes;
        }

        /** @return natural retaining spans of the bound road closure, ordered by root. */
        public List<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalRetainingSpans() {
            return naturalRetainingSpans;
        }

        /** @return immutable functional cells. */
        public List<FunctionalCell> functionalCells() {
            return functionalCells;
        }

        /** @return immutable decoration slots. */
        public List<DecorationSlot> decorationSlots() {
            return decorationSlots;
        }

        /** @return immutable chunk slices. */
        public List<ChunkSlice> chunkSlices() {
            return chunkSlices;
        }

        /** @return S8A work counters. */
        public WorkCounters workCounters() {
            return workCounters;
        }

        /** @return gates that remain open on this receipt. */
        public Set<OpenGate> openGates() {
            return openGates;
        }

        /** @return SHA-256 root sealed at construction. */
        public String rootSha256() {
            return rootSha256;
        }

        /** @return SHA-256 root recomputed from the sealed receipt fields. */
        public String canonicalRootSha256() {
            // Recomputes the root from the current fields rather than returning the sealed value.
            // For an unchanged receipt it equals rootSha256().
            return receiptRoot(this);
        }

        /** @return false: S8A is not a runtime-eligible generation result. */
        public boolean runtimeEligible() {
            return false;
        }

        /** @return false: this receipt does not authorize materialization. */
        public boolean authorizesMaterialization() {
            return false;
        }

        /** @return false: no world state is read. */
        public boolean usesWorldReads() {
            return false;
        }

        /** @return false: no chunks are loaded. */
        public boolean usesChunkLoads() {
            return false;
        }

        /** @return false: no forced chunk loads occur. */
        public boolean usesForcedLoads() {
            return false;
        }
    }

    /**
     * Derives the functional geometry receipt without a material/footprint read envelope.
     *
     * @return S8A geometry receipt
     */
    public static Receipt derive(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt) {
        // An absent envelope leaves both material roots on the receipt empty.
        return deriveGeometry(
                terrainIntent,
                snapshotReceipt,
                padReceipt,
                roadReceipt,
                transformReceipts,
                accessReceipts,
                structureReceipt,
                Optional.empty());
    }

    /**
     * Derives the functional geometry receipt using a prepared material/footprint read envelope.
     *
     * @param materialFootprintEnvelope prepared material/footprint read envelope
     * @return S8A geometry receipt
     */
    public static Receipt derive(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt,
            TerracedFootprintReadEnvelope materialFootprintEnvelope) {
        // A null envelope is rejected here rather than being treated as absent. Callers without an
        // envelope must use the other overload.
        return deriveGeometry(
                terrainIntent,
                snapshotReceipt,
                padReceipt,
                roadReceipt,
                transformReceipts,
                accessReceipts,
                structureReceipt,
                Optional.of(Objects.requireNonNull(materialFootprintEnvelope)));
    }

    /**
     * Shared path for both derive overloads; the only difference between them is whether the
     * envelope is present.
     */
    private static Receipt deriveGeometry(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt,
            Optional<TerracedFootprintReadEnvelope> materialFootprintEnvelope) {
        var evidence = bindInputs(
                terrainIntent,
                snapshotReceipt,
                padReceipt,
                roadReceipt,
                transformReceipts,
                accessReceipts,
                structureReceipt,
                materialFootprintEnvelope);
        // Call order is fixed. All four prepare calls run before the first derive call, and
        // receipt() is taken only after every step has run.
        var builder = new GeometryBuilder(evidence);
        builder.prepareNativeReservations();
        builder.prepareTargetColumns();
        builder.prepareAccessSurfaceIndex();
        builder.prepareRetainingWallPlans();
        builder.derivePads();
        builder.deriveCorridors();
        builder.deriveAccess();
        builder.deriveRetainingWalls();
        builder.deriveCorridorGuards();
        builder.deriveMaterialGuardClearance();
        builder.derivePublicCityExit();
        builder.deriveDecorationSlots();
        return builder.receipt();
    }

    /**
     * Orders keys by pad id, then by column. All columns of one pad are therefore contiguous in a
     * sorted map.
     */
    private record FinitePadColumnKey(
            String padId, CellColumn column) implements Comparable<FinitePadColumnKey> {
        private FinitePadColumnKey {
            padId = requireId(padId, "finite-pad subbase");
            Objects.requireNonNull(column, "finite-pad subbase column");
        }

        @Override
        public int compareTo(FinitePadColumnKey other) {
            // A null comparison target is rejected with a message rather than failing inside
            // String.compareTo.
            var byPad = padId.compareTo(Objects.requireNonNull(other, "finite-pad key").padId());
            return byPad == 0 ? column.compareTo(other.column()) : byPad;
        }
    }

    private record FinitePadColumnBinding(ExactFinitePadSubbase.Plan plan,
            ExactFinitePadSubbase.Component component, CellColumn column,
            List<ExactFinitePadSubbase.WriteCell> writeCells) {
        /**
         * A binding describes one column of a finite-pad subbase as a complete vertical run of
         * write cells.
         */
        private FinitePadColumnBinding {
            Objects.requireNonNull(plan, "finite-pad subbase plan");
            Objects.requireNonNull(component, "finite-pad subbase component");
            Objects.requireNonNull(column, "finite-pad subbase column");
            // Cells are sorted before validation, so callers may pass them in any order. The run
            // must not be empty, must hold at most maximumDepth cells, and every cell must lie in
            // this column. Its top must equal foundationTopY. Its bottom must equal
            // foundationBottomY, except under a water roof, where the bottom may sit higher. For
            // example, with foundationBottomY 60 and foundationTopY 63, a plain column needs
            // exactly y 60, 61, 62, 63 and a maximumDepth of at least 4. A water-roof column may
            // instead start at 62 and hold only 62 and 63.
            var ordered = Objects.requireNonNull(writeCells, "finite-pad subbase write cells")
                    .stream().sorted().toList();
            require(!ordered.isEmpty() && ordered.size() <= plan.maximumDepth()
                            && ordered.stream().allMatch(cell -> cell.column().equals(
                                    new NaturalTerrainProfile.Cell(column.x(), column.z())))
                            && (component.waterRoof()
                                    ? ordered.getFirst().y() >= plan.foundationBottomY()
                                    : ordered.getFirst().y() == plan.foundationBottomY())
                            && ordered.getLast().y() == plan.foundationTopY(),
                    "Finite-pad subbase column differs from its complete bounded interval");
            // After sorting, each cell's y must be exactly one above the previous one. A run such
            // as 60, 61, 63 is rejected.
            for (var index = 1; index < ordered.size(); index++) {
                require(ordered.get(index).y() == ordered.get(index - 1).y() + 1,
                        "Finite-pad subbase column contains a vertical write gap");
            }
            // The sorted, validated copy replaces the caller's list, so the first and last
            // elements are the bottom and top of the run.
            writeCells = ordered;
        }

        /**
         * Under a water roof this can lie above the plan's foundationBottomY. Use it, not the plan
         * value, for the real bottom of the column.
         */
        private int actualBottomY() {
            return writeCells.getFirst().y();
        }

        /**
         * Returns null when this column has no retained water. If several entries share the
         * column, only the first one is used.
         */
        private ExactFinitePadSubbase.RetainedWaterColumn retainedWater() {
            return component.retainedWaterColumns().stream()
                    .filter(water -> water.cell().x() == column.x()
                            && water.cell().z() == column.z()).findFirst().orElse(null);
        }
    }

    /**
     * Immutable bundle of all bound inputs and their roots. It is passed to both the geometry
     * builder and the receipt.
     */
    private record BoundEvidence(
            ExactTerrainDerivationIntent intent, ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt pads, ExactTerracedLocalRoadNetworkSolver.Receipt roads,
            ExactTerrainDerivationIntent.PublicCityExitIntent publicCityExitIntent,
            ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode publicCityExitNode,
            ExactTerracedLocalRoadNetworkSolver.RoutedLink publicCityExitLink,
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingClosure publicCityExitRetainingClosure,
            ExactTerracedStructureExclusionReceipt structures, TerraceTerrainSnapshot snapshot,
            NavigableMap<String, ExactTerracePadResolver.ResolvedPad> padsById,
            NavigableMap<String, CatalogPlacementTransform.Receipt> transformsByPad,
            NavigableMap<String, ExactAuthoredPublicAccessClosure.Receipt> accessByPad,
            NavigableMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding> bindingsByPad,
            NavigableMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess> publicSpacesByPad,
            NavigableMap<String, ExactTerracedLocalRoadNetworkSolver.SidewalkPort> sidewalkPortsByPad,
            NavigableMap<String, String> transformRoots, NavigableMap<String, String> accessRoots,
            NavigableMap<String, String> sidewalkPortRoots,
            NavigableMap<String, String> nativePaddingRoots,
            NavigableMap<CellColumn, ExactTerracePadResolver.ResolvedSurfaceWaterCap> surfaceWaterCapsByColumn,
            NavigableMap<FinitePadColumnKey, FinitePadColumnBinding> finitePadSubbasesByColumn,
            String surfaceWaterCapClassificationRoot,
            Set<ExactTerrainPatch.ColumnPosition> authorizedColumns,
            String authorizedColumnsRoot, String intentRoot, String snapshotReceiptRoot, String snapshotRoot,
            String padRoot, String roadRoot, String structureRoot, String planningRoot, String worldPinRoot,
            CorridorLimits roadLimits,
            TerracedCityPolicy.TerrainLimits terrainLimits,
            Optional<TerracedFootprintReadEnvelope> materialEnvelope) {
    }

    /**
     * Convenience overload that binds inputs without a material/footprint envelope.
     */
    private static BoundEvidence bindInputs(
            ExactTerrainDerivationIntent terrainIntent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformReceipts,
            List<ExactAuthoredPublicAccessClosure.Receipt> accessReceipts,
            ExactTerracedStructureExclusionReceipt structureReceipt) {
        return bindInputs(terrainIntent, snapshotReceipt, padReceipt, roadReceipt, transformReceipts,
                accessReceipts, structureReceipt, Optional.empty());
    }

/*
 * Validation-only closure over the exact terraced pipeline. Every check goes through require with
 * a message naming the broken link.
 */

    /**
     * Cross-checks every staged receipt against the others and bundles them into BoundEvidence.
     * Each receipt must be provisional, non-authorizing, not runtime-eligible and carry a root
     * equal to its canonical recomputation. Each downstream receipt must name the exact roots of
     * the receipts it was built from. Pads, ports, transforms, S7 receipts and subbases must form
     * 1:1 closures keyed by pad id. Any broken rule throws; nothing is returned partially.
     */
    private static BoundEvidence bindInputs(
            ExactTerrainDerivationIntent intent,
            ExactTerraceTerrainSnapshotDerivation.Receipt snapshotReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            List<CatalogPlacementTransform.Receipt> transformInputs,
            List<ExactAuthoredPublicAccessClosure.Receipt> authoredAccessInputs,
            ExactTerracedStructureExclusionReceipt exclusionReceipt,
            Optional<TerracedFootprintReadEnvelope> footprintEnvelope
    ) {
        java.util.Objects.requireNonNull(intent, "exact terrain derivation intent");
        // The Optional itself must be non-null. An empty envelope skips the envelope checks.
        java.util.Objects.requireNonNull(footprintEnvelope, "material footprint envelope");
        if (footprintEnvelope.isPresent()) {
            TerracedFootprintReadEnvelope material = footprintEnvelope.orElseThrow();
            // The envelope is read-only evidence and must grant neither runtime eligibility nor
            // materialization.
            require(!material.runtimeEligible() && !material.authorizesMaterialization(),
                    "Material footprint envelope grants unexpected authority");
            // The root comparison applies only when the intent carries a core read demand. Without
            // one, any non-authorizing envelope is accepted.
            if (intent.coreReadDemand().isPresent()) {
                require(intent.coreReadDemand().orElseThrow().footprintEnvelope()
                                .rootSha256().equals(material.rootSha256()),
                        "S8 guard material differs from the actual pre-capture footprint envelope");
            }
        }
        java.util.Objects.requireNonNull(snapshotReceipt, "exact terrain snapshot receipt");
        java.util.Objects.requireNonNull(padReceipt, "exact pad receipt");
        java.util.Objects.requireNonNull(roadReceipt, "exact road receipt");
        java.util.Objects.requireNonNull(
                exclusionReceipt, "structure exclusion receipt");
        // The stored root must equal the recomputed canonical root, so a receipt edited after
        // hashing is rejected.
        require(intent.stage() == ExactTerrainDerivationIntent.Stage
                        .EXACT_DERIVATION_INTENT
                        && !intent.runtimeEligible()
                        && !intent.authorizesMaterialization()
                        && intent.rootSha256().equals(
                        intent.canonicalRootSha256()),
                "Exact terrain intent is not canonical non-authorizing evidence");
        require(snapshotReceipt.status() == ExactTerrainPatch.Status
                        .PROVISIONAL_NON_AUTHORIZING
                        && !snapshotReceipt.runtimeEligible()
                        && !snapshotReceipt.authorizesMaterialization()
                        && snapshotReceipt.rootSha256().equals(
                        snapshotReceipt.canonicalRootSha256()),
                "Exact terrain snapshot receipt is ineligible");
        require(padReceipt.status() == ExactTerrainPatch.Status
                        .PROVISIONAL_NON_AUTHORIZING
                        && !padReceipt.runtimeEligible()
                        && !padReceipt.authorizesMaterialization()
                        && padReceipt.rootSha256().equals(
                        padReceipt.canonicalRootSha256()),
                "Exact pad receipt is ineligible");
        // Beyond the common rules, the road receipt must not rely on forced loads.
        require(roadReceipt.status() == ExactTerracedLocalRoadNetworkSolver
                        .Status.PROVISIONAL_NON_AUTHORIZING
                        && !roadReceipt.runtimeEligible()
                        && !roadReceipt.authorizesMaterialization()
                        && !roadReceipt.usesForcedLoads()
                        && roadReceipt.rootSha256().equals(
                        roadReceipt.canonicalRootSha256()),
                "Exact road receipt is ineligible");
        require(exclusionReceipt.status() == ExactTerracedStructureExclusionReceipt
                        .Status.PROVISIONAL_NON_AUTHORIZING
                        && !exclusionReceipt.runtimeEligible()
                        && !exclusionReceipt.authorizesMaterialization()
                        && exclusionReceipt.rootSha256().equals(
                        exclusionReceipt.canonicalRootSha256()),
                "Structure-exclusion receipt is ineligible");
        // These roots are read once here, and every later chain comparison uses them.
        final String exactIntentRoot = intent.rootSha256();
        final String snapshotDerivationRoot = snapshotReceipt.rootSha256();
        final String snapshotRoot = snapshotReceipt
                .terraceTerrainSnapshotRootSha256();
        final String padResolutionRoot = padReceipt.rootSha256();
        final String roadNetworkReceiptRoot = roadReceipt.rootSha256();
        final String planningBasisRoot = intent.planningBasisRootSha256();
        final String worldPinRoot = intent.planningBasis()
                .worldPinIdentity().canonicalRootSha256();
        final String readClosureRoot = intent.readClosure().rootSha256();
        require(snapshotReceipt.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && snapshotReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && snapshotReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot),
                "Snapshot receipt breaks the exact intent/planning/read root chain");
        require(padReceipt.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && padReceipt.exactTerraceSnapshotDerivationRootSha256()
                        .equals(snapshotDerivationRoot)
                        && padReceipt.terraceTerrainSnapshotRootSha256()
                        .equals(snapshotRoot)
                        && padReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && padReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot),
                "S5 pad receipt breaks the exact snapshot root chain");
        // The road network's own terrain root must also equal the snapshot root, not just the
        // receipt's recorded roots.
        require(roadReceipt.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && roadReceipt.exactTerraceSnapshotDerivationRootSha256()
                        .equals(snapshotDerivationRoot)
                        && roadReceipt.exactTerracePadResolutionRootSha256()
                        .equals(padResolutionRoot)
                        && roadReceipt.terraceTerrainSnapshotRootSha256()
                        .equals(snapshotRoot)
                        && roadReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && roadReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot)
                        && roadReceipt.network().terrainRootSha256()
                        .equals(snapshotRoot),
                "S6 road receipt breaks the exact S2--S5 root chain");
        // The intent allows no exit intent, but this stage requires one; its absence throws
        // IllegalArgumentException.
        final ExactTerrainDerivationIntent.PublicCityExitIntent
                publicCityExitIntent = intent.publicCityExitIntent()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Current S8 planning requires an S3 public city-exit intent"));
        final ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode
                publicCityExitNode = java.util.Objects.requireNonNull(
                roadReceipt.publicCityExitNode(), "S6 public city-exit node");
        // The S6 exit node must mirror every identity, width and bounds field of its S3 intent.
        // Any single difference rejects it.
        require(publicCityExitNode.exactTerrainDerivationIntentRootSha256()
                        .equals(exactIntentRoot)
                        && publicCityExitNode
                        .exactTerraceSnapshotDerivationRootSha256()
                        .equals(snapshotDerivationRoot)
                        && publicCityExitNode.publicCityExitIntentRootSha256()
                        .equals(publicCityExitIntent.rootSha256())
                        && publicCityExitNode.cityId()
                        .equals(publicCityExitIntent.cityId())
                        && publicCityExitNode.sourceHintId()
                        .equals(publicCityExitIntent.sourceHintId())
                        && publicCityExitNode.attachmentChunk()
                        .equals(publicCityExitIntent.lastCityStreetChunk())
                        && publicCityExitNode.outwardDirection()
                        == publicCityExitIntent.outwardDirection()
                        && publicCityExitNode.leftFootpathWidthBlocks()
                        == publicCityExitIntent.leftFootpathWidthBlocks()
                        && publicCityExitNode.vehicleWidthBlocks()
                        == publicCityExitIntent.vehicleWidthBlocks()
                        && publicCityExitNode.rightFootpathWidthBlocks()
                        == publicCityExitIntent.rightFootpathWidthBlocks()
                        && publicCityExitNode.transitionBlocks()
                        == publicCityExitIntent.transitionBlocks()
                        && publicCityExitNode.clearanceBlocks()
                        == publicCityExitIntent.clearanceBlocks()
                        && publicCityExitNode.foundationDepthBlocks()
                        == publicCityExitIntent.foundationDepthBlocks()
                        && publicCityExitNode.bridgeDeckThicknessBlocks()
                        == publicCityExitIntent.bridgeDeckThicknessBlocks()
                        && publicCityExitNode.travelBounds()
                        .equals(publicCityExitIntent.travelBounds())
                        && publicCityExitNode.constructionCandidateBounds()
                        .equals(publicCityExitIntent.constructionCandidateZone()
                                .bounds())
                        && publicCityExitNode.ownershipCandidateBounds()
                        .equals(publicCityExitIntent
                                .ownershipCandidateBounds())
                        && publicCityExitNode
                        .lastCitiesOwnedCandidatePlaneBounds().equals(
                                publicCityExitIntent
                                        .lastCitiesOwnedCandidatePlaneBounds())
                        && publicCityExitNode
                        .firstExternalTakeoverPlaneBounds().equals(
                                publicCityExitIntent
                                        .firstExternalTakeoverPlaneBounds())
                        && publicCityExitNode.exactReadBounds()
                        .equals(publicCityExitIntent.exactReadBounds())
                        && publicCityExitNode
                        .retainingSupportCandidateBounds().equals(
                                publicCityExitIntent
                                        .retainingSupportCandidateBounds())
                        && publicCityExitNode.leftFootpathBounds()
                        .equals(publicCityExitIntent.leftFootpathBounds())
                        && publicCityExitNode.vehicleBounds().equals(
                        publicCityExitIntent.vehicleBounds())
                        && publicCityExitNode.rightFootpathBounds()
                        .equals(publicCityExitIntent.rightFootpathBounds()),
                "S6 public city-exit node differs from its exact S3 carrier");
        // No access node, sidewalk port or pad may reuse the exit node's id, whether as its own id
        // or as its pad or access-node id.
        require(roadReceipt.accessNodes().stream().noneMatch(node ->
                        node.id().equals(publicCityExitNode.id())
                                || node.padId().equals(publicCityExitNode.id()))
                        && roadReceipt.sidewalkPorts().stream()
                        .noneMatch(port -> port.id().equals(
                                publicCityExitNode.id())
                                || port.accessNodeId().equals(
                                publicCityExitNode.id())
                                || port.padId().equals(publicCityExitNode.id())),
                "Pad or sidewalk access impersonates the public city exit at S8");
        // Routed links are indexed by id, and a repeated id is rejected. This index later resolves
        // each sidewalk port's access link.
        final TreeMap<String,
                ExactTerracedLocalRoadNetworkSolver.RoutedLink>
                routedLinksById = new TreeMap<>();
        for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link :
                roadReceipt.routedLinks()) {
            require(routedLinksById.put(link.id(), link) == null,
                    "S6 repeats a routed-link ID");
        }
        // Exactly one link may touch the exit node, at either end.
        final var exitLinks = roadReceipt.routedLinks().stream()
                .filter(link -> link.fromNodeId().equals(
                        publicCityExitNode.id())
                        || link.toNodeId().equals(publicCityExitNode.id()))
                .toList();
        require(exitLinks.size() == 1,
                "S8 requires exactly one dedicated public city-exit routed link");
        final var exitLink = exitLinks.getFirst();
        // The link's far end must be the exit's attachment node, and its coarse evidence owners
        // must be exactly the one-element list holding the exit id.
        require((exitLink.fromNodeId().equals(publicCityExitNode.id())
                        ? exitLink.toNodeId() : exitLink.fromNodeId())
                        .equals(publicCityExitNode.attachmentNodeId())
                        && exitLink.coarseEvidenceOwners().equals(
                        List.of(publicCityExitNode.id())),
                "Public city-exit routed link lost its dedicated attachment or identity");
        final var takeoverClosure = roadReceipt.finiteRetainingClosure()
                .orElseThrow(() -> new IllegalArgumentException(
                        "S8 v58 requires the typed S6 public city-exit takeover closure"));
        // The boundary cells must equal a fresh recomputation from the node, link and network,
        // element for element.
        require(takeoverClosure.networkRootSha256()
                        .equals(roadReceipt.network().rootSha256())
                        && takeoverClosure.snapshotRootSha256()
                        .equals(snapshotRoot)
                        && takeoverClosure.routerPolicyRootSha256()
                        .equals(roadReceipt.routerPolicyRootSha256())
                        && takeoverClosure.publicCityExitLinkId()
                        .equals(exitLink.id())
                        && takeoverClosure.firstExternalTakeoverPlaneBounds()
                        .equals(publicCityExitNode
                                .firstExternalTakeoverPlaneBounds())
                        && takeoverClosure.externalTakeoverBoundaryCells()
                        .equals(expectedPublicCityExitTakeoverBoundary(
                                publicCityExitNode, exitLink,
                                roadReceipt.network())),
                "S6 public city-exit takeover closure differs from its exact network surface");
        // A column missing from the intent's dispositions yields null, which is not READ_ONLY, so
        // it fails the same way as a writable column.
        for (final var boundaryCell : takeoverClosure
                .externalTakeoverBoundaryCells()) {
            final ExactTerrainPatch.ColumnPosition column =
                    new ExactTerrainPatch.ColumnPosition(
                            boundaryCell.x(), boundaryCell.z());
            require(intent.columnDispositions().get(column)
                            == ExactNaturalTerrainProfileDerivation
                            .ColumnDisposition.READ_ONLY
                            && snapshotReceipt.snapshot().mayReadCell(
                            boundaryCell.x(), boundaryCell.y(),
                            boundaryCell.z()),
                    "Public city-exit takeover is not an exact read-only S8 handoff");
        }
        require(exclusionReceipt.exactIntentRootSha256().equals(exactIntentRoot)
                        && exclusionReceipt.planningBasisRootSha256()
                        .equals(planningBasisRoot)
                        && exclusionReceipt.worldPinRootSha256().equals(worldPinRoot)
                        && exclusionReceipt.exactReadClosureRootSha256()
                        .equals(readClosureRoot),
                "Structure-exclusion receipt breaks the exact root chain");
        // Any protected foreign structure in a write column or chunk stops binding entirely.
        require(exclusionReceipt.blockedWriteColumns().isEmpty()
                        && exclusionReceipt.blockedWriteChunks().isEmpty(),
                "A protected foreign structure intersects the exact write closure");
        final TerraceTerrainSnapshot snapshot = java.util.Objects.requireNonNull(
                snapshotReceipt.snapshot(), "terrace terrain snapshot");
        // The snapshot payload is checked against the receipt's recorded snapshot root, not just
        // the receipt's own root.
        require(snapshot.rootSha256().equals(snapshotRoot),
                "Snapshot payload differs from the snapshot receipt root");
        final TreeMap<String, ExactTerracePadResolver.ResolvedPad> padsById =
                new TreeMap<>();
        // At most 4,096 resolved pads, and pad ids must be unique.
        for (ExactTerracePadResolver.ResolvedPad pad : boundedCopy(
                padReceipt.resolvedPads(), 4_096, "resolved pad")) {
            require(padsById.put(requireId(pad.id(), "resolved pad"), pad)
                            == null, "S5 repeats a resolved pad");
        }
        // An empty pad closure is rejected, so every later 1:1 closure covers at least one pad.
        require(!padsById.isEmpty(), "S5 pad closure is empty");
        final TreeMap<CellColumn,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap>
                surfaceWaterCapsByColumn = new TreeMap<>();
        // Every cap must carry this one classification root.
        final String surfaceWaterClassificationRootSha256 =
                requireRoot(padReceipt.surfaceWaterCapClassificationRootSha256(),
                        "S5 surface-water cap classification");
        for (ExactTerracePadResolver.ResolvedSurfaceWaterCap cap :
                boundedCopy(padReceipt.surfaceWaterCaps(), 131_072,
                        "resolved surface-water cap")) {
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(cap.padId());
            // Each cap mode fixes the cap's y relative to its pad. For example, with surfaceY 70:
            // PAD_SURFACE sits at 69, PAD_SUPPORT_ROOF at 68, and FOOTPRINT_FOUNDATION_TOP
            // anywhere below 69, but only on a building pad. A null pad short-circuits before the
            // switch. Because the switch has no default, adding a cap mode will not compile until
            // it is handled here.
            final boolean mayCoexistWithFootprint = pad != null && switch (cap.mode()) {
                case PAD_SURFACE -> cap.blockY() == pad.surfaceY() - 1;
                case FOOTPRINT_FOUNDATION_TOP ->
                        pad instanceof ExactTerracePadResolver
                                .ResolvedBuildingPad
                                && cap.blockY() < pad.surfaceY() - 1;
                case PAD_SUPPORT_ROOF ->
                        cap.blockY() == pad.surfaceY() - 2;
            };
            // Only one cap may exist per (x, z) column across all pads, whatever its y.
            require(pad != null
                            && pad.ownerId().equals(cap.ownerId())
                            && cap.classificationRootSha256().equals(
                            surfaceWaterClassificationRootSha256)
                            && mayCoexistWithFootprint
                            && surfaceWaterCapsByColumn.put(
                            new CellColumn(cap.cell().x(), cap.cell().z()),
                            cap) == null,
                    "S5 surface-water cap is duplicated or outside its resolved pad");
        }
        final TreeMap<String,
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort>
                sidewalkPortsByPad = new TreeMap<>();
        final TreeMap<String, String> sidewalkPortRootsByPad =
                new TreeMap<>();
        for (ExactTerracedLocalRoadNetworkSolver.SidewalkPort port :
                boundedCopy(roadReceipt.sidewalkPorts(), 4_096,
                        "S6 sidewalk port")) {
            // One canonical port per pad, and only for pads resolved at S5.
            require(port.rootSha256().equals(port.canonicalRootSha256())
                            && padsById.containsKey(port.padId())
                            && sidewalkPortsByPad.put(port.padId(), port)
                            == null,
                    "S6 sidewalk ports are non-canonical, duplicated or outside S5");
            // A root is recorded only after its port passed the check above.
            sidewalkPortRootsByPad.put(port.padId(), port.rootSha256());
        }
        // Every pad, public-space pads included, needs exactly one sidewalk port.
        require(sidewalkPortsByPad.keySet().equals(padsById.keySet()),
                "S6 sidewalk ports are not a 1:1 closure of S5 pads");
        final List<CatalogPlacementTransform.Receipt> transforms = boundedCopy(
                transformInputs, 4_096, "catalog placement transform");
        final TreeMap<String, CatalogPlacementTransform.Receipt>
                transformsByPad = new TreeMap<>();
        final TreeMap<String, String> transformRootsByPad = new TreeMap<>();
        for (CatalogPlacementTransform.Receipt transformReceipt
                : transforms) {
            require(transformReceipt.stage() == CatalogPlacementTransform
                            .Stage.CATALOG_PLACEMENT_TRANSFORM
                            && transformReceipt.status() == ExactTerrainPatch
                            .Status.PROVISIONAL_NON_AUTHORIZING
                            && !transformReceipt.runtimeEligible()
                            && !transformReceipt.authorizesMaterialization()
                            && transformReceipt.rootSha256().equals(
                            transformReceipt.canonicalRootSha256()),
                    "Catalog transform is ineligible or non-canonical");
            final ExactTerracePadResolver.ResolvedPad pad = padsById.get(
                    transformReceipt.padId());
            // Transforms bind only building pads, and the building ids must match.
            require(pad instanceof ExactTerracePadResolver
                            .ResolvedBuildingPad candidate
                            && candidate.buildingId().equals(
                            transformReceipt.buildingId()),
                    "Catalog transform does not bind an S5 building pad");
            final var building = (ExactTerracePadResolver.ResolvedBuildingPad) pad;
            // The transform's pad root must equal the root recomputed from the resolved building
            // pad.
            require(transformReceipt.exactPadResolutionReceiptRootSha256()
                            .equals(padResolutionRoot)
                            && transformReceipt.planningBasisRootSha256()
                            .equals(planningBasisRoot)
                            && transformReceipt.worldPinIdentityRootSha256()
                            .equals(worldPinRoot)
                            && transformReceipt.resolvedBuildingPadRootSha256().equals(
                            catalogPlacementPadRoot(building)),
                    "Catalog transform breaks its exact S5/world root chain");
            require(transformsByPad.put(transformReceipt.padId(),
                            transformReceipt) == null,
                    "Two transforms claim one building pad");
            transformRootsByPad.put(transformReceipt.padId(),
                    transformReceipt.rootSha256());
        }
        // Each transform key is a unique building pad id, so equal counts mean every building pad
        // has exactly one transform.
        final long buildingPads = padsById.values().stream()
                .filter(ExactTerracePadResolver.ResolvedBuildingPad.class
                        ::isInstance).count();
        require(transformsByPad.size() == buildingPads,
                "Catalog transforms are not a 1:1 closure of S5 building pads");
        // This second pass over the caps runs only after the transforms are indexed, because the
        // footprint bounds come from the transforms.
        for (ExactTerracePadResolver.ResolvedSurfaceWaterCap cap
                : surfaceWaterCapsByColumn.values()) {
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(cap.padId());
            final CatalogPlacementTransform.Receipt transform =
                    transformsByPad.get(cap.padId());
            // Public-space pads have no transform, and a foundation may lack conservative bounds.
            // In both cases insideTransformedFootprint is false.
            final CatalogPlacementTransform.WorldBounds footprintBounds =
                    transform == null ? null : transform.foundation()
                            .conservativeBounds().orElse(null);
            final boolean insideTransformedFootprint = footprintBounds != null
                    && cap.cell().x() >= footprintBounds.minimum().x()
                    && cap.cell().x() <= footprintBounds.maximum().x()
                    && cap.cell().z() >= footprintBounds.minimum().z()
                    && cap.cell().z() <= footprintBounds.maximum().z();
            // Foundation-top caps must sit inside the FOOTPRINT_FILL footprint at the derived
            // fluid y. All other modes must stay outside any transformed footprint.
            if (cap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode
                    .FOOTPRINT_FOUNDATION_TOP) {
                // The cast cannot fail. The earlier cap pass only accepted
                // FOOTPRINT_FOUNDATION_TOP caps whose pad is a ResolvedBuildingPad.
                final var building = (ExactTerracePadResolver
                        .ResolvedBuildingPad) pad;
                final var requiredTransform = java.util.Objects.requireNonNull(
                        transform, "Foundation-top water cap lacks a transformed building");
                final var transformedBounds = requiredTransform.foundation()
                        .conservativeBounds().orElseThrow(() -> new IllegalArgumentException(
                                "Foundation-top water cap lacks FOOTPRINT_FILL bounds"));
                // The expected fluid top is min(surfaceY - 1, authoredSourceMinimumY - 1). For
                // example, surfaceY 70 with source minimum y 66 gives min(69, 65) = 65. With
                // source minimum y 72 it gives 69, which then fails blockY < footprintTop, so a
                // foundation-top cap only passes when the authored source starts at or below
                // surfaceY - 1. subtractExact throws on int overflow instead of wrapping.
                final int footprintTop = Math.subtractExact(
                        building.surfaceY(), 1);
                final int sourceMinimumY =
                        requiredTransform.authoredSourceConservativeBounds()
                                .minimum().y();
                final int expectedFluidY = Math.min(
                        footprintTop,
                        Math.subtractExact(sourceMinimumY, 1));
                require(requiredTransform.foundation().type()
                                == CityBuildingMetadataAdapter
                                .FoundationType.FOOTPRINT_FILL
                                && cap.cell().x() >= transformedBounds
                                .minimum().x()
                                && cap.cell().x() <= transformedBounds
                                .maximum().x()
                                && cap.cell().z() >= transformedBounds
                                .minimum().z()
                                && cap.cell().z() <= transformedBounds
                                .maximum().z()
                                && cap.blockY() == expectedFluidY
                                && cap.blockY() < footprintTop,
                        "Foundation-top water cap differs from transformed building support");
            } else {
                require(!insideTransformedFootprint,
                        "Pad-surface water handling intersects transformed building support");
            }
        }
        final TreeMap<FinitePadColumnKey, FinitePadColumnBinding>
                finitePadBindings = new TreeMap<>();
        // This is a running total over all plans. priorWriteCount lets each plan's own share be
        // compared with its declared write count.
        long finitePadWriteCount = 0;
        for (ExactFinitePadSubbase.Plan plan : boundedCopy(
                padReceipt.finitePadSubbases(), 4_096,
                "finite-pad subbase plan")) {
            final long priorWriteCount = finitePadWriteCount;
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(plan.padId());
            final CatalogPlacementTransform.Receipt transform =
                    transformsByPad.get(plan.padId());
            // Subbases exist only on building pads that have a transform.
            require(pad instanceof ExactTerracePadResolver
                            .ResolvedBuildingPad
                            && transform != null,
                    "Finite-pad subbase does not bind one transformed S5 building pad");
            final var building = (ExactTerracePadResolver.ResolvedBuildingPad) pad;
            final var conservativeBounds = transform.foundation()
                    .conservativeBounds().orElseThrow(
                            () -> new IllegalArgumentException(
                                    "Finite-pad subbase lacks transformed FOOTPRINT_FILL bounds"));
            final var foundationBounds = plan.foundationBounds();
            final int footprintTop = Math.subtractExact(
                    building.surfaceY(), 1);
            final int sourceMinimumY = transform
                    .authoredSourceConservativeBounds().minimum().y();
            final int expectedFluidY = Math.min(
                    footprintTop,
                    Math.subtractExact(sourceMinimumY, 1));
            // Plan foundation bounds have an exclusive maximum, while the transform's conservative
            // bounds are inclusive, hence the +1. For example, conservative x 10..14 must appear
            // as minimumX 10 and maximumXExclusive 15. The plan's foundation top must equal the
            // same min(surfaceY - 1, sourceMinimumY - 1) value used for foundation-top water caps.
            require(transform.foundation().type()
                            == CityBuildingMetadataAdapter
                            .FoundationType.FOOTPRINT_FILL
                            && plan.ownerId().equals(building.ownerId())
                            && plan.surfaceY() == building.surfaceY()
                            && plan.foundationTopY() == expectedFluidY
                            && foundationBounds.minimumX()
                            == conservativeBounds.minimum().x()
                            && foundationBounds.maximumXExclusive()
                            == Math.addExact(conservativeBounds.maximum().x(), 1)
                            && foundationBounds.minimumZ()
                            == conservativeBounds.minimum().z()
                            && foundationBounds.maximumZExclusive()
                            == Math.addExact(conservativeBounds.maximum().z(), 1)
                            && plan.maximumDepth() == transform.foundation()
                            .maximumDepth()
                            && plan.catalogBuildingEvidenceRootSha256().equals(
                            building.catalogBuildingEvidenceRootSha256())
                            && plan.catalogBuildingEvidenceRootSha256().equals(
                            transform.catalogBuildingEvidenceRootSha256())
                            && plan.naturalTerrainProfileRootSha256().equals(
                            padReceipt.naturalTerrainProfileRootSha256())
                            && plan.naturalTerrainProfileRootSha256().equals(
                            snapshot.naturalTerrain().canonicalDigest()),
                    "Finite-pad subbase breaks its S5/transform/catalog/terrain root chain");
            // Collects columns across the plan's components, so two components of one plan cannot
            // share a column.
            final var planColumns =
                    new java.util.TreeSet<NaturalTerrainProfile.Cell>();
            for (ExactFinitePadSubbase.Component component : plan.components()) {
                // Copying into a TreeSet drops duplicate columns and orders them, so the walk
                // always starts from the smallest column. An empty component makes first() throw
                // NoSuchElementException.
                final var componentColumns =
                        new java.util.TreeSet<NaturalTerrainProfile.Cell>(
                                component.columns());
                for (NaturalTerrainProfile.Cell column : componentColumns) {
                    require(planColumns.add(column),
                            "Finite-pad subbase components overlap");
                }
                // Breadth-first walk from the first column must reach every column of the component.
                final var visited =
                        new java.util.TreeSet<NaturalTerrainProfile.Cell>();
                final var frontier =
                        new ArrayList<NaturalTerrainProfile.Cell>();
                frontier.add(componentColumns.first());
                // The frontier grows while it is being scanned, so an index loop is used instead
                // of an iterator. A column can be queued twice before it is visited; the
                // visited.add check skips the second copy.
                for (int index = 0; index < frontier.size(); index++) {
                    final NaturalTerrainProfile.Cell current =
                            frontier.get(index);
                    if (!visited.add(current)) {
                        continue;
                    }
                    for (int[] direction : CARDINAL_DIRECTIONS) {
                        final var neighbor = current.offset(
                                direction[0], direction[1]);
                        if (componentColumns.contains(neighbor)
                                && !visited.contains(neighbor)) {
                            frontier.add(neighbor);
                        }
                    }
                }
                // visited only ever holds component columns, so equality means the walk reached
                // all of them.
                require(visited.equals(componentColumns),
                        "Finite-pad subbase component is not cardinally connected");
                // Cardinal neighbours outside the component form its expected bearing ring.
                final var requiredRingColumns =
                        new java.util.TreeSet<NaturalTerrainProfile.Cell>();
                // For example, a single-column component at (5, 5) needs ring columns (4, 5), (5,
                // 4), (5, 6) and (6, 5).
                for (NaturalTerrainProfile.Cell column : componentColumns) {
                    for (int[] direction : CARDINAL_DIRECTIONS) {
                        final var neighbor = column.offset(
                                direction[0], direction[1]);
                        if (!componentColumns.contains(neighbor)) {
                            requiredRingColumns.add(neighbor);
                        }
                    }
                }
                final var ringByColumn = new TreeMap<
                        NaturalTerrainProfile.Cell,
                        ExactFinitePadSubbase.BearingRingColumn>();
                for (ExactFinitePadSubbase.BearingRingColumn ringColumn
                        : component.bearingRing()) {
                    require(ringByColumn.put(ringColumn.cell(), ringColumn)
                                    == null,
                            "Finite-pad subbase bearing ring repeats one column");
                }
                // Water-roof components carry no bearing ring. All others need exactly the
                // computed cardinal ring, with no extra or missing column.
                require(component.waterRoof()
                                ? ringByColumn.isEmpty()
                                : ringByColumn.keySet().equals(requiredRingColumns),
                        "Finite-pad subbase lacks its complete cardinal bearing ring");
                final var groupedWrites = new TreeMap<
                        NaturalTerrainProfile.Cell,
                        List<ExactFinitePadSubbase.WriteCell>>();
                for (ExactFinitePadSubbase.WriteCell write
                        : component.writeCells()) {
                    groupedWrites.computeIfAbsent(
                                    write.column(), ignored -> new ArrayList<>())
                            .add(write);
                    // The budget of 4,000,000 writes is shared by all plans and checked on every
                    // write. incrementExact throws rather than wrapping.
                    finitePadWriteCount = Math.incrementExact(
                            finitePadWriteCount);
                    require(finitePadWriteCount <= 4_000_000L,
                            "Finite-pad subbase write closure exceeds the S8 hard budget");
                }
                // Every component column needs at least one write, and no write may fall outside
                // the component.
                require(groupedWrites.keySet().equals(
                                new java.util.TreeSet<>(component.columns())),
                        "Finite-pad subbase component/write-column closure differs");
                for (ExactFinitePadSubbase.BearingRingColumn ringColumn
                        : component.bearingRing()) {
                    // Ring columns must lie within the inclusive footprint bounds. The bearing y
                    // must be between foundationBottomY - 1 and foundationTopY, and that cell must
                    // read BEARING.
                    require(ringColumn.cell().x() >= conservativeBounds
                                    .minimum().x()
                                    && ringColumn.cell().x() <= conservativeBounds
                                    .maximum().x()
                                    && ringColumn.cell().z() >= conservativeBounds
                                    .minimum().z()
                                    && ringColumn.cell().z() <= conservativeBounds
                                    .maximum().z()
                                    && ringColumn.bearingY() >= Math.subtractExact(
                                    plan.foundationBottomY(), 1)
                                    && ringColumn.bearingY()
                                    <= plan.foundationTopY()
                                    && snapshot.mayReadCell(
                                    ringColumn.cell().x(),
                                    ringColumn.bearingY(),
                                    ringColumn.cell().z())
                                    && snapshot.cell(
                                    ringColumn.cell().x(),
                                    ringColumn.bearingY(),
                                    ringColumn.cell().z())
                                    == RoadCorridorPlanner.Cell.BEARING,
                            "Finite-pad subbase bearing ring differs from exact S3 terrain");
                    // Every cell above the bearing y, up to and including the foundation top, must
                    // be readable and either AIR or SOLID. A FLUID or BEARING cell higher up means
                    // the chosen ring y is not the top dry roof. When bearingY equals the
                    // foundation top, this loop does not run.
                    for (int y = ringColumn.bearingY() + 1;
                         y <= plan.foundationTopY(); y++) {
                        require(snapshot.mayReadCell(
                                        ringColumn.cell().x(), y,
                                        ringColumn.cell().z()),
                                "Finite-pad bearing-ring ray lacks exact S3 coverage");
                        final RoadCorridorPlanner.Cell rayCell =
                                snapshot.cell(ringColumn.cell().x(), y,
                                        ringColumn.cell().z());
                        require(rayCell == RoadCorridorPlanner.Cell.AIR
                                        || rayCell == RoadCorridorPlanner.Cell.SOLID,
                                "Finite-pad bearing ring is not the highest dry reachable roof");
                    }
                }
                // Non-water-roof writes must lie strictly inside the inclusive conservative
                // bounds. For example, x 10..14 admits only columns 11..13. That keeps every
                // cardinal neighbour, and so every bearing-ring column, inside the inclusive
                // bounds that the ring check demands. Water-roof components are tested against the
                // half-open foundation bounds instead.
                for (var groupedColumn : groupedWrites.entrySet()) {
                    final NaturalTerrainProfile.Cell column =
                            groupedColumn.getKey();
                    require(component.waterRoof()
                                    ? foundationBounds.contains(column)
                                    : column.x() > conservativeBounds.minimum().x()
                                    && column.x() < conservativeBounds.maximum().x()
                                    && column.z() > conservativeBounds.minimum().z()
                                    && column.z() < conservativeBounds.maximum().z(),
                            "Finite-pad subbase column is not strictly inside its foundation");
                    final var retainedWaterColumn = component.retainedWaterColumns()
                            .stream().filter(candidate -> candidate.cell().equals(column))
                            .findFirst().orElse(null);
                    // A column without retained water must show AIR one below the foundation
                    // bottom.
                    if (retainedWaterColumn == null) {
                        final int dryVoidY = Math.subtractExact(
                                plan.foundationBottomY(), 1);
                        require(snapshot.mayReadCell(column.x(), dryVoidY, column.z())
                                        && snapshot.cell(column.x(), dryVoidY, column.z())
                                        == RoadCorridorPlanner.Cell.AIR,
                                "Finite-pad subbase lacks its exact retained dry-void witness");
                    } else {
                        // Both the water top and the retained water y are probed. The retained y
                        // must be BEARING with no fluid only when it differs from the water top
                        // and its retained substrate is not FLUID; otherwise it must be WATER.
                        // When both values are equal, the same cell is checked twice for WATER. An
                        // empty fluidKind throws NoSuchElementException from orElseThrow rather
                        // than failing through require.
                        for (int requiredWaterY : new int[]{
                                retainedWaterColumn.waterTopY(),
                                retainedWaterColumn.retainedWaterY()}) {
                            final var retainedWaterQuery =
                                    snapshotReceipt.exactPatch().query(
                                            column.x(), requiredWaterY,
                                            column.z());
                            final boolean bearingRoofWitness = requiredWaterY
                                    != retainedWaterColumn.waterTopY()
                                    && retainedWaterColumn.retainedSubstrate()
                                    != NaturalTerrainProfile.Substrate.FLUID;
                            require(snapshot.mayReadCell(
                                            column.x(), requiredWaterY, column.z())
                                            && retainedWaterQuery.withinCoverage()
                                            && retainedWaterQuery.isKnown()
                                            && (bearingRoofWitness
                                            ? retainedWaterQuery.facts().substrate()
                                            == ExactTerrainPatch.Substrate.BEARING
                                            && retainedWaterQuery.facts().fluidKind()
                                            .orElseThrow()
                                            == ExactTerrainPatch.FluidKind.NONE
                                            : retainedWaterQuery.facts().fluidKind()
                                            .orElseThrow()
                                            == ExactTerrainPatch.FluidKind.WATER),
                                    "Footprint roof lacks its exact retained WATER witness");
                        }
                    }
                    for (ExactFinitePadSubbase.WriteCell write
                            : groupedColumn.getValue()) {
                        // Only AIR, SOLID and FLUID may be replaced. Any other observed substrate
                        // throws.
                        final RoadCorridorPlanner.Cell expectedCell =
                                switch (write.observedSubstrate()) {
                                    case AIR -> RoadCorridorPlanner.Cell.AIR;
                                    case SOLID -> RoadCorridorPlanner.Cell.SOLID;
                                    case FLUID -> RoadCorridorPlanner.Cell.FLUID;
                                    default -> throw new IllegalArgumentException(
                                            "Finite-pad subbase contains a non-replaceable substrate");
                                };
                        // Each write must be writable and match the snapshot cell observed at
                        // planning time.
                        require(snapshot.mayWriteCell(
                                        write.x(), write.y(), write.z())
                                        && snapshot.cell(
                                        write.x(), write.y(), write.z())
                                        == expectedCell,
                                "Finite-pad subbase write differs from exact dry S3 terrain");
                        final var retainedFluid =
                                snapshotReceipt.exactPatch().query(
                                        write.x(), write.y(), write.z());
                        // An observed FLUID must be WATER in the exact patch; every other write
                        // must have no fluid.
                        require(retainedFluid.withinCoverage()
                                        && retainedFluid.isKnown()
                                        && retainedFluid.facts().fluidKind().orElseThrow()
                                        == (write.observedSubstrate()
                                        == NaturalTerrainProfile.Substrate.FLUID
                                        ? ExactTerrainPatch.FluidKind.WATER
                                        : ExactTerrainPatch.FluidKind.NONE),
                                "Footprint roof write differs from its exact fluid evidence");
                    }
                    final CellColumn materializedColumn =
                            new CellColumn(column.x(), column.z());
                    // Subbase columns and classified surface-water cap columns must not overlap.
                    require(!surfaceWaterCapsByColumn.containsKey(materializedColumn),
                            "Finite-pad subbase overlaps a classified surface-water cap");
                    require(finitePadBindings.put(
                            new FinitePadColumnKey(plan.padId(), materializedColumn),
                            new FinitePadColumnBinding(plan, component,
                                    materializedColumn,
                                    groupedColumn.getValue())) == null,
                            "Finite-pad subbase repeats one pad foundation column");
                }
            }
            // The writes indexed for this plan must equal the count the plan declares.
            require(Math.subtractExact(finitePadWriteCount, priorWriteCount)
                            == plan.actualWriteCount(),
                    "Finite-pad subbase indexed write count differs from its S5 plan");
        }
        final List<ExactAuthoredPublicAccessClosure.Receipt> authoredInputs =
                boundedCopy(authoredAccessInputs, 4_096,
                        "authored public-access receipt");
        final TreeMap<String, ExactAuthoredPublicAccessClosure.Receipt>
                authoredAccessByPad = new TreeMap<>();
        final TreeMap<String, String> authoredEvidenceRootsByPad =
                new TreeMap<>();
        final TreeMap<String, String> nativePaddingRootsByPad =
                new TreeMap<>();
        TreeMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding>
                referenceBindings = null;
        TreeMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess>
                referencePublicSpaces = null;
        for (ExactAuthoredPublicAccessClosure.Receipt receipt
                : authoredInputs) {
            // Beyond the common rules, S7 receipts must not use world reads, chunk loads or forced
            // loads.
            require(receipt.stage() == ExactAuthoredPublicAccessClosure.Stage
                            .EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE
                            && receipt.status() == ExactTerrainPatch.Status
                            .PROVISIONAL_NON_AUTHORIZING
                            && !receipt.runtimeEligible()
                            && !receipt.authorizesMaterialization()
                            && !receipt.usesWorldReads()
                            && !receipt.usesChunkLoads()
                            && !receipt.usesForcedLoads()
                            && receipt.rootSha256().equals(
                            receipt.canonicalRootSha256()),
                    "S7 authored-access receipt is ineligible");
            final ExactTerracePadResolver.ResolvedPad pad =
                    padsById.get(receipt.padId());
            final CatalogPlacementTransform.Receipt transform =
                    transformsByPad.get(receipt.padId());
            require(pad instanceof ExactTerracePadResolver
                            .ResolvedBuildingPad building
                            && transform != null
                            && building.buildingId().equals(
                            receipt.buildingId()),
                    "S7 receipt does not bind an S5 building pad");
            require(receipt.exactPadResolutionReceiptRootSha256()
                            .equals(padResolutionRoot)
                            && receipt.catalogPlacementTransformRootSha256()
                            .equals(transform.rootSha256())
                            && receipt.exactRoadNetworkReceiptRootSha256()
                            .equals(roadNetworkReceiptRoot)
                            && receipt.roadNetworkRootSha256()
                            .equals(roadReceipt.network().rootSha256())
                            && receipt.roadCorridorDomainRootSha256()
                            .equals(roadReceipt.corridorDomainRootSha256())
                            && receipt.planningBasisRootSha256()
                            .equals(planningBasisRoot)
                            && receipt.worldPinIdentityRootSha256()
                            .equals(worldPinRoot)
                            && receipt.resolvedBuildingPadRootSha256()
                            .equals(transform.resolvedBuildingPadRootSha256()),
                    "S7 receipt breaks the exact transform/S5/S6/world root chain");
            // The connector-edge scope root is checked only when present, by recomputing it from
            // the actual S4, S5 and S6 roots.
            if (receipt.connectorEdgeScopeRootSha256().isPresent()) {
                require(receipt.connectorEdgeScopeRootSha256().orElseThrow()
                                .equals(ExactAuthoredPublicAccessClosure
                                        .connectorEdgeScopeRoot(snapshotReceipt.rootSha256(),
                                                padResolutionRoot, roadNetworkReceiptRoot,
                                                receipt.connectorEdgeScopePreparationCellVisits())),
                        "S7 connector-edge preflight breaks the actual S4/S5/S6 root chain");
            }
            // One S7 receipt per building pad.
            require(authoredAccessByPad.put(receipt.padId(), receipt)
                            == null,
                    "Two S7 receipts claim one building pad");
            authoredEvidenceRootsByPad.put(receipt.padId(),
                    receipt.rootSha256());
            final var nativePadding = java.util.Objects.requireNonNull(
                    receipt.nativePadding(), "S7 projected native-padding closure");
            require(nativePadding.rootSha256().equals(
                            nativePadding.canonicalRootSha256()),
                    "S7 native-padding closure is non-canonical");
            nativePaddingRootsByPad.put(
                    receipt.padId(), nativePadding.rootSha256());
            final var receiptBindings = bindingsByPad(receipt);
            final var receiptPublicSpaces = publicSpacesByPad(receipt);
            // The first accepted S7 receipt becomes the reference closure. Every later receipt
            // must produce the same binding and public-space roots, and it is the reference maps
            // that are returned. With no receipts, both stay null and fail the closure check
            // below.
            if (referenceBindings == null) {
                referenceBindings = receiptBindings;
            } else {
                require(bindingRoots(referenceBindings).equals(
                                bindingRoots(receiptBindings)),
                        "S7 building receipts disagree on the global S5/S6 pad closure");
            }
            if (referencePublicSpaces == null) {
                referencePublicSpaces = receiptPublicSpaces;
            } else {
                require(publicSpaceRoots(referencePublicSpaces).equals(
                                publicSpaceRoots(receiptPublicSpaces)),
                        "S7 building receipts disagree on public-space access closure");
            }
        }
        // Pad keys are unique and limited to building pads, so an equal count means every building
        // pad has one receipt.
        require(authoredAccessByPad.size() == buildingPads,
                "S7 receipts are not a 1:1 closure of S5 building pads");
        require(nativePaddingRootsByPad.keySet().equals(
                        authoredAccessByPad.keySet()),
                "S7 native-padding roots are not a 1:1 closure of building pads");
        // The reference bindings must cover every pad, public-space pads included, not only
        // building pads.
        require(referenceBindings != null && referencePublicSpaces != null
                        && referenceBindings.keySet().equals(padsById.keySet()),
                "S7 lacks the complete S5/S6 pad binding closure");
        for (var pad : padsById.entrySet()) {
            final var binding = referenceBindings.get(pad.getKey());
            final var port = sidewalkPortsByPad.get(pad.getKey());
            final var accessLink =
                    routedLinksById.get(port.accessLinkId());
            require(binding.padId().equals(pad.getKey())
                            && binding.padKind() == pad.getValue().kind()
                            && binding.padRootSha256().equals(
                            padRoot(pad.getValue()))
                            && binding.exactRoadNetworkReceiptRootSha256()
                            .equals(roadNetworkReceiptRoot)
                            && binding.roadNetworkRootSha256()
                            .equals(roadReceipt.network().rootSha256()),
                    "S7 pad binding differs from S5/S6 evidence");
            // Port surface cells are compared as sets, so order and repeats do not matter.
            final var bindingCells =
                    new java.util.TreeSet<CellPosition>();
            binding.sidewalkPortSurfaceCells()
                    .forEach(cell -> bindingCells.add(cell(cell)));
            final var portCells =
                    new java.util.TreeSet<CellPosition>();
            port.surfaceCells().forEach(cell -> portCells.add(
                    new CellPosition(cell.x(), cell.y(), cell.z())));
            require(port != null
                            && port.accessNodeId().equals(binding.accessNodeId())
                            && port.accessNodeRootSha256().equals(
                            binding.accessNodeRootSha256())
                            && port.id().equals(binding.sidewalkPortId())
                            && port.rootSha256().equals(binding.sidewalkPortRootSha256())
                            && port.accessLinkId().equals(binding.accessLinkId())
                            && port.routedLinkRootSha256().equals(binding.routedLinkRootSha256())
                            && accessLink != null
                            && accessLink.rootSha256().equals(port.routedLinkRootSha256())
                            && port.corridorDomainRootSha256().equals(
                            binding.corridorDomainRootSha256())
                            && port.corridorDomainRootSha256().equals(
                            accessLink.corridorDomainRootSha256())
                            && cell(binding.sidewalkPortCenter()).equals(
                            new CellPosition(port.center().x(), port.center().y(),
                                    port.center().z()))
                            && bindingCells.equals(portCells),
                    "S6 sidewalk port differs from the exact S7 access-node binding");
        }
        final var referencePublicSpacePads =
                new java.util.TreeSet<String>();
        padsById.values().stream()
                .filter(ExactTerracePadResolver.ResolvedPublicSpacePad.class
                        ::isInstance)
                .forEach(pad -> referencePublicSpacePads.add(pad.id()));
        // Public-space access entries must match exactly the public-space pads.
        require(referencePublicSpaces.keySet().equals(referencePublicSpacePads),
                "S7 public-space access is not a 1:1 closure of public S5 pads");
        final TreeSet<ExactTerrainPatch.ColumnPosition> writeColumns =
                new TreeSet<>();
        // Only WRITE_CANDIDATE columns count as authorized writes. READ_ONLY and other
        // dispositions are excluded.
        intent.columnDispositions().forEach((column, disposition) -> {
            if (disposition == ExactNaturalTerrainProfileDerivation
                    .ColumnDisposition.WRITE_CANDIDATE) {
                writeColumns.add(column);
            }
        });
        // There must be between 1 and 131,072 authorized write columns.
        require(!writeColumns.isEmpty()
                        && writeColumns.size() <= 131_072,
                "Exact intent has no bounded authorized write columns");
        // The root is taken over the sorted set, so it does not depend on map iteration order.
        final String authorizedColumnRootSha256 =
                authorizedColumnRoot(writeColumns);
        final var profile = snapshot.naturalTerrain();
        // The policy is rebuilt from the same inputs (SECONDARY road class and maximumY - 1 as the
        // upper limit). Any change in these arguments alters the binding root and fails the
        // comparison with S6.
        final RouterPolicy updatePolicy = RouterPolicy.forTerracedPolicy(
                intent.planningBasis().cityPolicy(),
                RouterPolicy.RoadClass.SECONDARY, profile.minimumY(),
                profile.maximumY() - 1);
        require(updatePolicy.bindingRootSha256()
                        .equals(roadReceipt.routerPolicyRootSha256()),
                "S8A reconstruction differs from the exact S6 router-policy root");
        // The maps are wrapped as unmodifiable views of local maps that are not touched after
        // return. The write columns are copied with Set.copyOf.
        return new BoundEvidence(intent, snapshotReceipt, padReceipt,
                roadReceipt, publicCityExitIntent,
                publicCityExitNode, exitLink,
                takeoverClosure, exclusionReceipt, snapshot,
                Collections.unmodifiableNavigableMap(padsById),
                Collections.unmodifiableNavigableMap(transformsByPad),
                Collections.unmodifiableNavigableMap(authoredAccessByPad),
                Collections.unmodifiableNavigableMap(referenceBindings),
                Collections.unmodifiableNavigableMap(referencePublicSpaces),
                Collections.unmodifiableNavigableMap(sidewalkPortsByPad),
                Collections.unmodifiableNavigableMap(transformRootsByPad),
                Collections.unmodifiableNavigableMap(authoredEvidenceRootsByPad),
                Collections.unmodifiableNavigableMap(sidewalkPortRootsByPad),
                Collections.unmodifiableNavigableMap(nativePaddingRootsByPad),
                Collections.unmodifiableNavigableMap(surfaceWaterCapsByColumn),
                Collections.unmodifiableNavigableMap(finitePadBindings),
                surfaceWaterClassificationRootSha256,
                Set.copyOf(writeColumns), authorizedColumnRootSha256,
                exactIntentRoot, snapshotDerivationRoot, snapshotRoot,
                padResolutionRoot, roadNetworkReceiptRoot,
                exclusionReceipt.rootSha256(), planningBasisRoot, worldPinRoot,
                updatePolicy.corridorLimits(),
                intent.planningBasis().cityPolicy().terrain(),
                footprintEnvelope);
    }
	private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {
	}

	/*
	 * Projects the Cities-owned surface of the last owned plane one block outward, giving the
	 * cells the external takeover must replay.
	 */
	private static List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> expectedPublicCityExitTakeoverBoundary(
			ExactTerracedLocalRoadNetworkSolver.PublicCityExitNode node,
			ExactTerracedLocalRoadNetworkSolver.RoutedLink link,
			TerraceCorridorNetwork.Network network) {
		int stepX = switch (node.outwardDirection()) {
			case EAST -> 1;
			case WEST -> -1;
			case NORTH, SOUTH -> 0;
		};
		int stepZ = switch (node.outwardDirection()) {
			case EAST, WEST -> 0;
			case NORTH -> -1;
			case SOUTH -> 1;
		};
		// A sorted set gives a canonical cell order and rejects repeats through add returning
		// false.
		TreeSet<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeover = new TreeSet<>();
		for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
			RoadCorridorPlanner.Surface surface = owned.surface();
			if (owned.ownerLinkId().equals(link.id())
					&& (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
					|| surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
					&& containsHorizontal(node.lastCitiesOwnedCandidatePlaneBounds(), surface.x(), surface.z())) {
				int x = Math.addExact(surface.x(), stepX);
				int z = Math.addExact(surface.z(), stepZ);
				// Each owned surface column, shifted one block outward, must land inside the
				// takeover plane. It must also be new to the set, so two surfaces projecting onto
				// one cell fail this check.
				require(containsHorizontal(node.firstExternalTakeoverPlaneBounds(), x, z)
								&& takeover.add(new ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell(x,
								surface.bodyY(), z)),
						"Public city-exit surface does not project exactly onto takeover");
			}
		}
		// Every added cell is inside the plane and distinct, so matching the plane's area means
		// every takeover column was hit exactly once.
		require(takeover.size() == horizontalArea(node.firstExternalTakeoverPlaneBounds()),
				"Public city-exit surface does not completely cover takeover");
		return List.copyOf(takeover);
	}

	/**
	 * Checks that a public city exit forms a straight runway. It runs from a one-block city plane,
	 * through 32 owned planes, to a one-block takeover plane, all with the same lateral range. The
	 * runway is split into left footpath, vehicle band and right footpath, with each surface
	 * column tagged by role and linked to its neighbour within a passable grade step.
	 */
	static void requirePublicCityExitSurfaceGeometry(CityBuildingMetadataAdapter.Direction direction,
	                                                 int leftFootpathWidth, int vehicleWidth, int rightFootpathWidth,
	                                                 CoarseSurfaceSurveyor.Bounds cityPlane,
	                                                 CoarseSurfaceSurveyor.Bounds firstWorkPlane,
	                                                 CoarseSurfaceSurveyor.Bounds ownership,
	                                                 CoarseSurfaceSurveyor.Bounds lastOwnedPlane,
	                                                 CoarseSurfaceSurveyor.Bounds takeoverPlane,
	                                                 CoarseSurfaceSurveyor.Bounds leftFootpath,
	                                                 CoarseSurfaceSurveyor.Bounds vehicleBand,
	                                                 CoarseSurfaceSurveyor.Bounds rightFootpath,
	                                                 List<CorridorSurfaceProfile> cityBoundarySurface,
	                                                 List<CorridorSurfaceProfile> transitionSurface,
	                                                 List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeoverSurface) {
		Objects.requireNonNull(direction, "public city-exit outward direction");
		Objects.requireNonNull(cityPlane, "public city-exit city plane");
		Objects.requireNonNull(firstWorkPlane, "public city-exit first work plane");
		Objects.requireNonNull(ownership, "public city-exit ownership bounds");
		Objects.requireNonNull(lastOwnedPlane, "public city-exit last owned plane");
		Objects.requireNonNull(takeoverPlane, "public city-exit takeover plane");
		Objects.requireNonNull(leftFootpath, "public city-exit left footpath");
		Objects.requireNonNull(vehicleBand, "public city-exit vehicle band");
		Objects.requireNonNull(rightFootpath, "public city-exit right footpath");
		// Overflowing widths throw instead of wrapping into a small width that could match a
		// plane.
		int totalWidth = Math.addExact(vehicleWidth, Math.addExact(leftFootpathWidth, rightFootpathWidth));
		// The step is +1 toward EAST and SOUTH because the outward steps below move x up for EAST
		// and z up for SOUTH.
		int outwardStep = switch (direction) {
			case EAST, SOUTH -> 1;
			case WEST, NORTH -> -1;
		};
		// Every plane is one block thick along the outward axis. Ownership spans exactly 32
		// blocks.
		require(longitudinalLength(cityPlane, direction) == 1L && longitudinalLength(firstWorkPlane, direction) == 1L
						&& longitudinalLength(lastOwnedPlane, direction) == 1L
						&& longitudinalLength(takeoverPlane, direction) == 1L
						&& longitudinalLength(ownership, direction) == 32L,
				"Public city-exit boundary or transition length is not plane-exact");
		for (CoarseSurfaceSurveyor.Bounds plane : List.of(cityPlane, firstWorkPlane, ownership, lastOwnedPlane,
				takeoverPlane))
			require(crossSectionWidth(plane, direction) == totalWidth,
					"Public city-exit surface cross-section differs from 3 + 6 + 3");
		// The city plane lies just inward of ownership and the takeover plane just outward, so
		// neither may fall inside it. Both of them are still checked for adjacency by one outward
		// step.
		require(ownership.contains(firstWorkPlane) && ownership.contains(lastOwnedPlane)
						&& !ownership.contains(cityPlane) && !ownership.contains(takeoverPlane)
						&& Math.addExact(longitudinalCoordinate(cityPlane, direction), outwardStep)
						== longitudinalCoordinate(firstWorkPlane, direction)
						&& Math.addExact(longitudinalCoordinate(lastOwnedPlane, direction), outwardStep)
						== longitudinalCoordinate(takeoverPlane, direction),
				"Public city-exit city/work/takeover planes are not cardinally adjacent");
		// The ownership runway is 32 planes, first work plane included. For example, with the
		// first work plane at x = 100 facing EAST, the last owned plane is at x = 131; facing
		// WEST, it is at x = 69.
		int lastOwnedCoordinate = Math.addExact(longitudinalCoordinate(firstWorkPlane, direction),
				Math.multiplyExact(outwardStep, 31));
		require(longitudinalCoordinate(lastOwnedPlane, direction) == lastOwnedCoordinate
						&& sameLateralRange(cityPlane, ownership, direction)
						&& sameLateralRange(firstWorkPlane, ownership, direction)
						&& sameLateralRange(lastOwnedPlane, ownership, direction)
						&& sameLateralRange(takeoverPlane, ownership, direction),
				"Public city-exit transition does not cover its exact outward runway");
		require(crossSectionWidth(leftFootpath, direction) == leftFootpathWidth
						&& crossSectionWidth(vehicleBand, direction) == vehicleWidth
						&& crossSectionWidth(rightFootpath, direction) == rightFootpathWidth
						&& containsLongitudinalRange(leftFootpath, ownership, direction)
						&& containsLongitudinalRange(vehicleBand, ownership, direction)
						&& containsLongitudinalRange(rightFootpath, ownership, direction),
				"Public city-exit lane bands do not span the Cities-owned transition");
		int lateralMin = lateralMinimum(ownership, direction);
		int lateralMax = lateralMaximumExclusive(ownership, direction);
		int vehicleStart = Math.addExact(lateralMin, leftFootpathWidth);
		int vehicleEnd = Math.addExact(vehicleStart, vehicleWidth);
		// The left footpath sits at the low lateral side when facing east or north.
		boolean leftAtLow = direction == CityBuildingMetadataAdapter.Direction.EAST
				|| direction == CityBuildingMetadataAdapter.Direction.NORTH;
		// For example, with the lateral range 10..22 and widths 3, 6, 3, the vehicle band is
		// 13..19. The left footpath is 10..13 on the low side, otherwise 19..22, and the right
		// footpath takes the other side.
		require(lateralMinimum(vehicleBand, direction) == vehicleStart
						&& lateralMaximumExclusive(vehicleBand, direction) == vehicleEnd
						&& lateralMinimum(leftFootpath, direction) == (leftAtLow ? lateralMin : vehicleEnd)
						&& lateralMaximumExclusive(leftFootpath, direction) == (leftAtLow ? vehicleStart : lateralMax)
						&& lateralMinimum(rightFootpath, direction) == (leftAtLow ? vehicleEnd : lateralMin)
						&& lateralMaximumExclusive(rightFootpath, direction) == (leftAtLow ? lateralMax : vehicleStart),
				"Public city-exit direction-aware left/right bands differ from 3 + 6 + 3");
		List<CorridorSurfaceProfile> cityProfiles = canonicalComparable(cityBoundarySurface,
				"public city-exit city boundary", false);
		List<CorridorSurfaceProfile> transitionProfiles = canonicalComparable(transitionSurface,
				"public city-exit transition", false);
		List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeoverCells =
				canonicalComparable(takeoverSurface, "public city-exit takeover", false);
		// These counts must match the areas exactly before the per-column checks, which only catch
		// extra, repeated or foreign columns.
		require(cityProfiles.size() == horizontalArea(cityPlane)
						&& transitionProfiles.size() == horizontalArea(ownership)
						&& takeoverCells.size() == horizontalArea(takeoverPlane),
				"Public city-exit boundary or transition surface coverage is incomplete");
		TreeMap<CellColumn, CorridorSurfaceProfile> cityByColumn = new TreeMap<>();
		TreeMap<CellColumn, CorridorSurfaceProfile> transitionByColumn = new TreeMap<>();
		TreeMap<CellColumn, ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell> takeoverByColumn =
				new TreeMap<>();
		// A non-null put means a repeated column. Combined with the in-plane check and the size
		// equal to the area, this makes each column appear exactly once.
		for (CorridorSurfaceProfile profile : cityProfiles) {
			require(containsHorizontal(cityPlane, profile.position().x(), profile.position().z())
							&& cityByColumn.put(new CellColumn(profile.position().x(), profile.position().z()),
							profile) == null,
					"Public city-exit city plane has a missing, repeated or foreign column");
			requirePublicCityExitLaneRole(profile, direction, leftFootpath, vehicleBand, rightFootpath);
		}
		for (CorridorSurfaceProfile profile : transitionProfiles) {
			require(containsHorizontal(ownership, profile.position().x(), profile.position().z())
							&& transitionByColumn.put(new CellColumn(profile.position().x(), profile.position().z()),
							profile) == null,
					"Public city-exit transition has a missing, repeated or foreign column");
			requirePublicCityExitLaneRole(profile, direction, leftFootpath, vehicleBand, rightFootpath);
		}
		for (ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell cell : takeoverCells)
			require(containsHorizontal(takeoverPlane, cell.x(), cell.z())
							&& takeoverByColumn.put(new CellColumn(cell.x(), cell.z()), cell) == null,
					"Public city-exit takeover has a missing, repeated or foreign column");
		int stepX = switch (direction) {
			case EAST -> 1;
			case WEST -> -1;
			case NORTH, SOUTH -> 0;
		};
		int stepZ = switch (direction) {
			case EAST, WEST -> 0;
			case NORTH -> -1;
			case SOUTH -> 1;
		};
		// Each transition column must follow its inward neighbour within a passable grade step.
		for (CorridorSurfaceProfile profile : transitionProfiles) {
			int previousX = Math.subtractExact(profile.position().x(), stepX);
			int previousZ = Math.subtractExact(profile.position().z(), stepZ);
			CorridorSurfaceProfile previous = transitionByColumn.get(new CellColumn(previousX, previousZ));
			// The first transition plane has no inward neighbour inside the ownership bounds, so
			// its predecessor is taken from the city plane, which sits one step inward.
			if (previous == null) previous = cityByColumn.get(new CellColumn(previousX, previousZ));
			// Adjacent columns along the outward axis may differ by at most 2 in topHalfY. A
			// missing predecessor fails here as a gap rather than being skipped.
			require(previous != null && Math.abs(Math.subtractExact(profile.topHalfY(), previous.topHalfY())) <= 2,
					"Public city-exit transition has a gap or an impassable grade step");
		}
		// Each column of the last owned plane needs a takeover cell one step outward, and that
		// cell's y must equal the profile's position y.
		for (CorridorSurfaceProfile profile : profilesInside(transitionProfiles, lastOwnedPlane)) {
			int nextX = Math.addExact(profile.position().x(), stepX);
			int nextZ = Math.addExact(profile.position().z(), stepZ);
			ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell cell =
					takeoverByColumn.get(new CellColumn(nextX, nextZ));
			require(cell != null && cell.y() == profile.position().y(),
					"Public city-exit takeover does not replay the last Cities-owned surface");
		}
	}

	/**
	 * Each column must fall in exactly one band. Vehicle-band columns carry only vehicle roles,
	 * and footpath columns only sidewalk roles, whether on road, in a tunnel or on a bridge.
	 */
	private static void requirePublicCityExitLaneRole(CorridorSurfaceProfile profile,
	                                                  CityBuildingMetadataAdapter.Direction direction,
	                                                  CoarseSurfaceSurveyor.Bounds leftFootpath,
	                                                  CoarseSurfaceSurveyor.Bounds vehicleBand,
	                                                  CoarseSurfaceSurveyor.Bounds rightFootpath) {
		boolean inLeft = containsHorizontal(leftFootpath, profile.position().x(), profile.position().z());
		boolean inVehicle = containsHorizontal(vehicleBand, profile.position().x(), profile.position().z());
		require((inLeft ? 1 : 0) + (inVehicle ? 1 : 0)
						+ (containsHorizontal(rightFootpath, profile.position().x(), profile.position().z()) ? 1 : 0) == 1,
				"Public city-exit surface lies outside its direction-aware lane partition");
		boolean vehicleRole = profile.engineeringRoles().stream().anyMatch(role -> switch (role) {
			case ROAD_VEHICLE_SURFACE, TUNNEL_VEHICLE_SURFACE, BRIDGE_VEHICLE_DECK -> true;
			default -> false;
		});
		boolean sidewalkRole = profile.engineeringRoles().stream().anyMatch(role -> switch (role) {
			case ROAD_SIDEWALK_SURFACE, TUNNEL_SIDEWALK_SURFACE, BRIDGE_SIDEWALK_DECK -> true;
			default -> false;
		});
		require(inVehicle ? vehicleRole && !sidewalkRole : sidewalkRole && !vehicleRole,
				"Public city-exit engineering roles differ from its 3 + 6 + 3 lane band");
	}

	/**
	 * Keeps only profiles whose column lies within the bounds.
	 */
	private static List<CorridorSurfaceProfile> profilesInside(Collection<CorridorSurfaceProfile> profiles,
	                                                           CoarseSurfaceSurveyor.Bounds bounds) {
		Objects.requireNonNull(profiles, "corridor surface profiles");
		Objects.requireNonNull(bounds, "corridor profile bounds");
		return canonicalComparable(profiles.stream()
						.filter(profile -> containsHorizontal(bounds, profile.position().x(), profile.position().z()))
						.toList(),
				"bounded corridor surface profiles", true);
	}

	/**
	 * Bounds are half-open on both axes. Null bounds contain nothing, so a null plane makes the
	 * callers' checks fail rather than throw here.
	 */
	private static boolean containsHorizontal(CoarseSurfaceSurveyor.Bounds bounds, int x, int z) {
		return bounds != null && x >= bounds.minX() && x < bounds.maxXExclusive()
				&& z >= bounds.minZ() && z < bounds.maxZExclusive();
	}

	/**
	 * Returned as long for comparison with collection sizes. Math.multiplyExact throws on
	 * overflow.
	 */
	private static long horizontalArea(CoarseSurfaceSurveyor.Bounds bounds) {
		Objects.requireNonNull(bounds, "horizontal bounds");
		return Math.multiplyExact(bounds.widthBlocks(), bounds.depthBlocks());
	}

	/**
	 * Only the outward coordinate is tested; the lateral position is ignored.
	 */
	private static boolean insideLongitudinalProjection(CoarseSurfaceSurveyor.Bounds bounds,
	                                                    CityBuildingMetadataAdapter.Direction direction, int x, int z) {
		Objects.requireNonNull(bounds, "longitudinal projection bounds");
		Objects.requireNonNull(direction, "longitudinal projection direction");
		return switch (direction) {
			case EAST, WEST -> x >= bounds.minX() && x < bounds.maxXExclusive();
			case NORTH, SOUTH -> z >= bounds.minZ() && z < bounds.maxZExclusive();
		};
	}

	/**
	 * Length along the outward axis: x extent for EAST and WEST, z extent for NORTH and SOUTH.
	 */
	private static long longitudinalLength(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.widthBlocks();
			case NORTH, SOUTH -> bounds.depthBlocks();
		};
	}

	/**
	 * Width across the outward axis, the opposite extent to longitudinalLength.
	 */
	private static long crossSectionWidth(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.depthBlocks();
			case NORTH, SOUTH -> bounds.widthBlocks();
		};
	}

	/**
	 * Only defined for planes one block thick along the outward axis; anything thicker fails the
	 * check.
	 */
	private static int longitudinalCoordinate(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		require(longitudinalLength(bounds, direction) == 1, "Public city-exit boundary is not a longitudinal plane");
		return switch (direction) {
			case EAST, WEST -> bounds.minX();
			case NORTH, SOUTH -> bounds.minZ();
		};
	}

	private static int lateralMinimum(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.minZ();
			case NORTH, SOUTH -> bounds.minX();
		};
	}

	private static int lateralMaximumExclusive(CoarseSurfaceSurveyor.Bounds bounds, CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> bounds.maxZExclusive();
			case NORTH, SOUTH -> bounds.maxXExclusive();
		};
	}

	private static boolean sameLateralRange(CoarseSurfaceSurveyor.Bounds first, CoarseSurfaceSurveyor.Bounds second,
	                                        CityBuildingMetadataAdapter.Direction direction) {
		return lateralMinimum(first, direction) == lateralMinimum(second, direction)
				&& lateralMaximumExclusive(first, direction) == lateralMaximumExclusive(second, direction);
	}

	/**
	 * Compares only along the outward axis, so lane bands may be narrower laterally than the
	 * ownership bounds.
	 */
	private static boolean containsLongitudinalRange(CoarseSurfaceSurveyor.Bounds outer,
	                                                 CoarseSurfaceSurveyor.Bounds inner,
	                                                 CityBuildingMetadataAdapter.Direction direction) {
		return switch (direction) {
			case EAST, WEST -> outer.minX() <= inner.minX() && outer.maxXExclusive() >= inner.maxXExclusive();
			case NORTH, SOUTH -> outer.minZ() <= inner.minZ() && outer.maxZExclusive() >= inner.maxZExclusive();
		};
	}

	private static final class GeometryBuilder {
		private final BoundEvidence bound;
		private final CellAccumulator cells;
		private final List<PadGeometry> padGeometries = new ArrayList<>();
		private final List<CorridorGeometry> corridorGeometries = new ArrayList<>();
		private PublicCityExitGeometry publicCityExitGeometry;
		private final List<JunctionGeometry> junctionGeometries = new ArrayList<>();
		private final List<ThroatGeometry> throatGeometries = new ArrayList<>();
		private final List<AccessGeometry> accessGeometries = new ArrayList<>();
		private final List<RetainingWallGeometry> wallGeometries = new ArrayList<>();
		private final List<PublicSpaceGeometry> publicSpaceGeometries = new ArrayList<>();
		private final List<ProtectedVolume> protectedVolumes = new ArrayList<>();
		private final List<ProtectedVolume> nativeReservations = new ArrayList<>();
		private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims = new TreeMap<>();
		private final NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk = new TreeMap<>();
		private final NavigableMap<String, String> nativePadIdByReservationId = new TreeMap<>();
		private final NavigableMap<CellColumn, Integer> lowestNativeYByColumn = new TreeMap<>();
		private final NavigableMap<String, List<ProtectedVolume>> nativeReservationsByOwner = new TreeMap<>();
		private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
		private final List<RetainingWallGeometry> preparedRetainingWallGeometries = new ArrayList<>();
		private final Map<String, Set<String>> preparedRetainingEdgePadIds = new TreeMap<>();
		private final Map<String, String> preparedRetainingGuardConnectors = new TreeMap<>();
		private final NavigableMap<CellPosition, FinitePadColumnBinding> waterRoofWallBases = new TreeMap<>();
		private final NavigableMap<String, List<CellPosition>> naturalCutWallBases = new TreeMap<>();
		private final Set<CellPosition> preparedRetainingReadOnlyBases = new TreeSet<>();
		private final NavigableMap<CellColumn, List<int[]>> retainingRoadReservations = new TreeMap<>();
		/**
		 * Keyed by identity, not by contents: two int[] reservations with equal numbers are still
		 * separate keys, so a lookup must pass the very array stored in retainingRoadReservations.
		 */
		private final Map<int[], TerraceCorridorNetwork.OwnedIntervention> materialRoadClearances =
				new IdentityHashMap<>();
		private final Map<CellPosition, TerraceCorridorNetwork.OwnedIntervention> materialBridgeGuards =
				new TreeMap<>();
		private final Set<CellColumn> materialRoadTravelColumns = new HashSet<>();
		private long retainingRoadReservationCount;
		private boolean retainingRoadReservationsPrepared;
		private boolean retainingAccessIndexPrepared;
		private final Map<String, NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>>
				retainingAccessSurfaces = new TreeMap<>();
        private final Map<String, Map<CellPosition, AccessSupportCell>> retainingAccessSupports = new TreeMap<>();
        private final Map<String, NavigableSet<CellPosition>> retainingAccessGuards = new TreeMap<>();
        private final Map<String, String> retainingAccessPlanRoots = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingAccessSurfaceSourceIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingAccessConstructionSourceIds = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamRoots = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamPads = new TreeMap<>();
        private final Map<String, String> retainingAccessSeamConnectors = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamBanks = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamGuards = new TreeMap<>();
        private final Map<String, List<CellPosition>> retainingAccessSeamShapeClearances = new TreeMap<>();
        private final Map<String, NavigableMap<CellPosition, CellDisposition>> retainingAccessSeamClaims =
                new TreeMap<>();
        private final Map<CellPosition, String> retainingAccessBankReservations = new TreeMap<>();
        private final Set<CellPosition> preparedRetainingWriteCells = new HashSet<>();
        private final NavigableSet<CellPosition> materialGuardEmptyCells = new TreeSet<>();
        private final Map<String, List<CellPosition>> preparedRetainingGuardEmptyCells = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> retainingReplacementPadIds = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicBaseCells = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicClearanceCells = new TreeMap<>();
        private final NavigableMap<String, String> publicAccessIds = new TreeMap<>();
        private final NavigableMap<String, ConnectorEvidence> connectorsById = new TreeMap<>();
        private final Set<CellPosition> accessSurfaceMask = new HashSet<>();
        private final Set<CellColumn> accessSurfaceColumns = new HashSet<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessSurfacePadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> accessReplacementPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, List<AccessSupportCell>> accessSupportPlans =
                new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicWalkSupportPadIds = new TreeMap<>();
        private final NavigableMap<CellPosition, TreeSet<String>> publicGuardConstructionPadIds = new TreeMap<>();
        private final NavigableMap<AccessSupportKey, TreeSet<String>> finiteAccessLandingRoots =
                new TreeMap<>();
        private final Set<CellPosition> preparedOrdinaryRoadSurfaceMask = new HashSet<>();
        private final NavigableMap<AccessSupportKey, TerraceCorridorNetwork.OwnedSurface>
                preparedFiniteRoadSurfaceHandoffs = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> preparedAccessGuards = new TreeMap<>();
        private final Set<CellPosition> roadSurfaceMask = new HashSet<>();
        private final Set<CellPosition> sidewalkSurfaceMask = new HashSet<>();
        private final Set<CellPosition> bridgeCells = new HashSet<>();
        private final NavigableMap<CellPosition, CorridorSurfaceProfile> corridorSurfaceProfiles =
                new TreeMap<>();
        private final NavigableMap<CellPosition, String> corridorSurfaceOwners =
                new TreeMap<>();
        private final NavigableMap<CellPosition, List<String>> corridorSurfaceSources =
                new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Node> corridorNodesById =
                new TreeMap<>();
        private final NavigableMap<String, TerraceCorridorNetwork.Link> corridorLinksById =
                new TreeMap<>();
        private final NavigableMap<String, String> corridorOwnersByRoot = new TreeMap<>();
        private final NavigableMap<CellColumn, BridgeGuardBinding> bridgeGuardBindings =
                new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();
        private final Set<CellColumn> footprintWaterRoofHalo = new HashSet<>();
        private final List<DecorationSlot> decorationSlots = new ArrayList<>();
        private long padCellOperations;
        private long corridorCellOperations;
        private long accessCellOperations;
        private long accessSurfaceIndexVisits;
        private long wallCellOperations;
        private long publicCellOperations;
        private long nativeIndexColumnOperations;
        private long nativeProtectedCellCount;
        private long corridorEdgeQueries;
        private boolean targetColumnsPrepared;
        private boolean retainingWallPlansPrepared;

        private GeometryBuilder(BoundEvidence evidence) {
            bound = Objects.requireNonNull(evidence, "bound S8A evidence");
            cells = new CellAccumulator(evidence, nativePaddingClaims, nativeBoxesByChunk);
            // Water-roof footprint columns plus their cardinal neighbours form the halo.
            for (FinitePadColumnBinding binding : evidence.finitePadSubbasesByColumn().values()) {
                // Only water-roof components add columns; other bindings leave the halo unchanged.
                if (!binding.component().waterRoof()) {
                    continue;
                }
                footprintWaterRoofHalo.add(binding.column());
                // Math.addExact rejects int overflow, and the CellColumn constructor rejects any
                // neighbour beyond ±30,000,000.
                for (int[] direction : CARDINAL_DIRECTIONS) {
                    footprintWaterRoofHalo.add(new CellColumn(
                            Math.addExact(binding.column().x(), direction[0]),
                            Math.addExact(binding.column().z(), direction[1])
                    ));
                }
                // Checked after each footprint column, so construction fails as soon as the halo
                // passes 4,000,000 columns, not after the whole scan.
                require(
                        footprintWaterRoofHalo.size() <= 4_000_000L,
                        "Footprint water-roof edge evidence exceeds the S8 bound"
                );
            }
        }

        private void prepareTargetColumns() {
            // Guards a single preparation; a second call fails even if the first left the index
            // empty.
            require(!targetColumnsPrepared && targetColumns.isEmpty(), "S5 target columns may be prepared exactly once");
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                // The stored TargetColumn.surfaceY receives this base level, one below the pad
                // surface: a pad at surfaceY 64 records 63. subtractExact throws at
                // Integer.MIN_VALUE.
                int baseY = Math.subtractExact(pad.surfaceY(), 1);
                // The bounds are inclusive and computed in long. Origin x 10 with width 4 spans x
                // 10 through 13; a width of 0 gives 9, and the loop adds no columns.
                long maximumX = Math.addExact(pad.origin().x(), pad.width() - 1L);
                long maximumZ = Math.addExact(pad.origin().z(), pad.depth() - 1L);
                // A long counter means the loop bound cannot wrap when maximumX sits at the top of
                // the int range.
                for (long x = pad.origin().x(); x <= maximumX; x += 1L) {
                    for (long z = pad.origin().z(); z <= maximumZ; z += 1L) {
                        CellColumn column = new CellColumn((int) x, (int) z);
                        // put returns the earlier entry, so any column already claimed fails here,
                        // whichever pad claimed it. Pads are visited in padsById order, so the
                        // first pad keeps the column and the error names no winner.
                        require(
                                targetColumns.put(
                                        column,
                                        new TargetColumn(pad.id(), pad.ownerId(), baseY, pad)
                                ) == null,
                                "Two S5 pads overlap the same exact footprint column"
                        );
                        // Checked after every insertion, so the 131,073rd distinct column fails
                        // immediately.
                        require(
                                targetColumns.size() <= 131_072,
                                "S5 target-column index exceeds its hard budget"
                        );
                    }
                }
            }
            // No pads, or only pads with zero width or depth, leave the index empty and fail here.
            require(!targetColumns.isEmpty(), "S5 target-column index is empty");
            // Set only after every pad has been indexed without error.
            targetColumnsPrepared = true;
        }

        /*
         * Derives each pad's cut, fill, water-cap and foundation cells, plus the base and
         * clearance cells of public-space pads, and records one geometry per pad.
         */
        private void derivePads() {
            // This method relies on target columns and retaining-wall plans being prepared
            // beforehand, because the per-column checks and replacement lookups read them.
            require(targetColumnsPrepared && retainingWallPlansPrepared,
                    "Pad earthwork requires prepared target columns and retaining-wall plans");
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                List<CellColumn> footprint = new ArrayList<>();
                List<CellPosition> cuts = new ArrayList<>();
                List<CellPosition> fills = new ArrayList<>();
                List<CellPosition> caps = new ArrayList<>();
                List<CellPosition> foundations = new ArrayList<>();
                List<CellPosition> publicBases = new ArrayList<>();
                List<CellPosition> publicClearance = new ArrayList<>();
                // An owner without native reservations contributes an empty reservation list.
                List<ProtectedVolume> reservations = nativeReservationsByOwner
                        .getOrDefault(pad.ownerId(), List.of());
                CatalogPlacementTransform.Receipt transform =
                        bound.transformsByPad().get(pad.id());
                // The pad's surfaceY is the first free Y, so the top solid cell is one below it.
                // For example, surfaceY 64 gives targetY 63.
                int targetY = Math.subtractExact(pad.surfaceY(), 1);
                if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad) {
                    require(transform != null, "Building pad lacks its exact catalog placement transform");
                    // Building pads may only use NONE or FOOTPRINT_FILL foundations, the two types
                    // whose column claims this method can interpret.
                    require(transform.foundation().type() == CityBuildingMetadataAdapter.FoundationType.NONE
                                    || transform.foundation()
                                    .type() == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL,
                            "Building foundation lacks exact footprint-fill cell semantics");
                }
                // These are the inclusive far corners, computed in long so that width - 1 cannot
                // overflow int. For example, origin x 10 with width 5 gives x1 = 14, so the loop
                // covers columns 10 to 14. A width or depth of 0 makes the loop run zero times,
                // and the pad is still recorded with an empty footprint.
                long x1 = Math.addExact(pad.origin().x(), pad.width() - 1L);
                long z1 = Math.addExact(pad.origin().z(), pad.depth() - 1L);
                for (long x = pad.origin().x(); x <= x1; x++) {
                    for (long z = pad.origin().z(); z <= z1; z++) {
                        CellColumn column = new CellColumn((int) x, (int) z);
                        // Every footprint column must already hold exactly this pad's
                        // TargetColumn, with the same id, owner, target Y and pad. A column
                        // prepared for another pad, or not prepared at all, fails here.
                        require(new TargetColumn(pad.id(), pad.ownerId(), targetY, pad)
                                        .equals(targetColumns.get(column)),
                                "Prepared S5 target column differs from pad earthwork");
                        footprint.add(column);
                        visitedColumns.add(column);
                        require(bound.authorizedColumns()
                                        .contains(new ExactTerrainPatch.ColumnPosition((int) x, (int) z)),
                                "S5 pad footprint escapes the authorized write-column closure");
                        NaturalTerrainProfile.Column natural = naturalColumn((int) x, (int) z);
                        RoadCorridorPlanner.Column live = bound.snapshot().column((int) x, (int) z);
                        ExactTerracePadResolver.ResolvedSurfaceWaterCap capCandidate =
                                bound.surfaceWaterCapsByColumn().get(column);
                        boolean capped = capCandidate != null;
                        boolean footprintFoundationCap = capped
                                && capCandidate.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.FOOTPRINT_FOUNDATION_TOP;
                        boolean padSupportRoofCap = capped
                                && capCandidate.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SUPPORT_ROOF;
                        FinitePadColumnBinding columnSubbase = bound.finitePadSubbasesByColumn()
                                .get(new FinitePadColumnKey(pad.id(), column));
                        boolean footprintWaterRoof = columnSubbase != null
                                && columnSubbase.component().waterRoof();
                        // A foundation-top water cap and a finite-pad subbase can never share a
                        // column.
                        require(!footprintFoundationCap || columnSubbase == null,
                                "Foundation-top water cap cannot overlap a finite-pad subbase");
                        // && binds tighter than ||. A finite-pad subbase is allowed only on a
                        // building pad whose transformed foundation claims this column.
                        require(columnSubbase == null
                                        || pad instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                        && buildingFoundationClaimsColumn(transform, (int) x, (int) z),
                                "Finite-pad subbase escapes its transformed building foundation");
                        int supplementalTopY = highestSupplementalY((int) x, (int) z, targetY);
                        if (columnSubbase != null) {
                            // A subbase column's planned foundation top must match the
                            // supplemental ceiling exactly, because the fill and foundation ranges
                            // below are both measured from supplementalTopY.
                            require(supplementalTopY == columnSubbase.plan().foundationTopY(),
                                    "Finite-pad subbase top differs from the exact native-reservation ceiling; pad="
                                            + pad.id() + "; owner=" + pad.ownerId() + "; column=" + x + "," + z
                                            + "; planned_top_y=" + columnSubbase.plan().foundationTopY()
                                            + "; available_top_y=" + supplementalTopY);
                        }
                        CellPosition target = new CellPosition((int) x, targetY, (int) z);
                        require(!natural.protectedCell()
                                        && live.feature() != RoadCorridorPlanner.Feature.UNKNOWN,
                                "Pad earthwork encounters protected or unknown terrain");
                        if (capped) {
                            boolean foundationClaim = pad instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                    && buildingFoundationClaimsColumn(transform, (int) x, (int) z);
                            // The expected cap height depends on the mode.
                            // FOOTPRINT_FOUNDATION_TOP uses the supplemental top, PAD_SUPPORT_ROOF
                            // sits one below the target, and PAD_SURFACE sits at the target. With
                            // targetY 63, a support-roof cap is expected at 62. The natural
                            // substrate at that height must be FLUID.
                            int expectedCapY = footprintFoundationCap ? supplementalTopY
                                    : padSupportRoofCap ? Math.subtractExact(targetY, 1) : targetY;
                            require(capCandidate.padId().equals(pad.id())
                                            && capCandidate.ownerId().equals(pad.ownerId())
                                            && capCandidate.blockY() == expectedCapY
                                            && capCandidate.classificationRootSha256()
                                            .equals(bound.surfaceWaterCapClassificationRoot())
                                            && natural.substrateAt(expectedCapY)
                                            == NaturalTerrainProfile.Substrate.FLUID,
                                    "S5 surface-water cap differs from exact WATER geometry");
                            if (footprintFoundationCap) {
                                // A foundation-top cap must lie strictly below the target, inside
                                // this building's FOOTPRINT_FILL claim, and the target cell above
                                // it must be dry.
                                require(foundationClaim
                                                && pad instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                                && expectedCapY < targetY,
                                        "Foundation-top water cap is outside transformed FOOTPRINT_FILL support");
                                requireExactDryCell(target,
                                        "Foundation-top water cap has a wet or unknown native target");
                            } else if (padSupportRoofCap) {
                                require(!foundationClaim,
                                        "Pad support roof intersects transformed FOOTPRINT_FILL support");
                                // For a support roof the target itself is written, so it must be
                                // exact dry AIR in both the exact facts and the live snapshot, and
                                // the snapshot must permit writing it.
                                ExactTerrainPatch.CellFacts known = requireExactKnownCell(target,
                                        "Pad support roof lacks exact target evidence");
                                require(known.substrate() == ExactTerrainPatch.Substrate.AIR
                                                && known.fluidKind().orElseThrow()
                                                == ExactTerrainPatch.FluidKind.NONE
                                                && bound.snapshot().cell(target.x(), target.y(), target.z())
                                                == RoadCorridorPlanner.Cell.AIR
                                                && bound.snapshot().mayWriteCell(target.x(), target.y(), target.z()),
                                        "Pad support roof target is not writable exact dry AIR");
                            } else {
                                require(capCandidate.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SURFACE,
                                        "Surface-water cap has an unknown use mode");
                            }
                        } else {
                            ExactFinitePadSubbase.RetainedWaterColumn retained = footprintWaterRoof
                                    ? columnSubbase.retainedWater() : null;
                            // An uncapped target may be wet only when this column's subbase
                            // retains water whose top replaces water exactly at targetY.
                            if (retained == null || !retained.replacesWaterTop()
                                    || targetY != retained.waterTopY()) {
                                requireExactDryCell(target,
                                        "Pad earthwork encounters unplanned exact target fluid");
                            }
                            // Integer.MIN_VALUE is the live column's no-fluid value. Any live
                            // fluid is accepted only under a planned water roof.
                            require(footprintWaterRoof || live.fluidTopY() == Integer.MIN_VALUE,
                                    "Pad earthwork encounters unplanned wet terrain");
                        }
                        boolean naturalSurfaceIsCap = capped
                                && natural.surfaceY() == Math.addExact(capCandidate.blockY(), 1);
                        // This is the height that cut and fill are measured from. Under a water
                        // roof it is one below the natural first-free Y. When a cap sits directly
                        // under the natural surface it is the cap Y, for example cap 62 with
                        // natural surface 63 gives 62. Otherwise it is the live ground Y.
                        int effectiveNaturalY = footprintWaterRoof ? natural.surfaceY() - 1
                                : capped && naturalSurfaceIsCap
                                ? capCandidate.blockY() : live.groundY();
                        require(effectiveNaturalY >= bound.snapshot().naturalTerrain().minimumY(),
                                "Pad earthwork has no proven natural ground");
                        ExactTerracePadResolver.ResolvedPublicSpacePad publicCandidate =
                                pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad
                                        ? publicPad : null;
                        CellPosition publicBase = publicCandidate == null ? null
                                : new CellPosition((int) x, targetY, (int) z);
                        RoadCorridorPlanner.Cell publicKnown = publicCandidate == null ? null
                                : padSupportRoofCap
                                ? requireDryKnown(publicBase, true)
                                : capped
                                ? requireExactSurfaceWaterCapCell(pad, capCandidate, publicBase)
                                : requireDryKnown(publicBase, true);
                        boolean preserveNaturalPublicSurface = publicCandidate != null
                                && preservesNaturalPublicSurface(publicCandidate.publicSpaceKind()
                                .name(), effectiveNaturalY, targetY, publicKnown);
                        // A positive value means cells must be cut and a negative value means
                        // fill. For example, natural 66 with target 63 gives a cut depth of 3.
                        int cutDepth = Math.subtractExact(effectiveNaturalY, targetY);
                        if (footprintFoundationCap) {
                            require(cutDepth <= bound.terrainLimits().maxCutDepth(),
                                    "Foundation-top water cap exceeds the bound cut policy");
                        } else if (columnSubbase == null) {
                            // For capped columns fill is measured to the target. Otherwise an
                            // authored building foundation may set a different fill top. When it
                            // does, the fill depth must also stay within the foundation's own
                            // maximum depth.
                            int fillMetricY = capped ? targetY
                                    : ordinaryAuthoredFoundationFillTop(pad, transform, column,
                                    targetY, supplementalTopY);
                            int fillDepth = Math.subtractExact(fillMetricY, effectiveNaturalY);
                            boolean foundationAuthorsDepth = fillMetricY != targetY;
                            if (cutDepth > bound.terrainLimits().maxCutDepth()
                                    || fillDepth > bound.terrainLimits().maxFillDepth()
                                    || foundationAuthorsDepth && fillDepth > transform.foundation().maximumDepth()) {
                                // require(false, ...) always fails here. It is used so that the
                                // message can carry the full column diagnostics.
                                // finite_column_binding is always NONE because this branch runs
                                // only when a column has no subbase.
                                require(false, "Pad earthwork exceeds the bound cut/fill policy; pad=" + pad.id()
                                        + "; owner=" + pad.ownerId() + "; kind=" + pad.kind()
                                        + "; public_kind=" + (publicCandidate == null ? "NONE"
                                        : publicCandidate.publicSpaceKind())
                                        + "; column=" + x + "," + z
                                        + "; selected_first_free_y=" + pad.surfaceY()
                                        + "; target_top_y=" + targetY
                                        + "; supplemental_top_y=" + supplementalTopY
                                        + "; natural_first_free_y=" + natural.surfaceY()
                                        + "; effective_natural_top_y=" + effectiveNaturalY
                                        + "; road_ground_y=" + live.groundY()
                                        + "; road_fluid_top_y=" + live.fluidTopY()
                                        + "; road_feature=" + live.feature()
                                        + "; delta=" + cutDepth
                                        + "; fill_metric_top_y=" + fillMetricY
                                        + "; fill_delta=" + fillDepth
                                        + "; ordinary_authored_foundation_metric=" + foundationAuthorsDepth
                                        + "; max_cut=" + bound.terrainLimits().maxCutDepth()
                                        + "; max_fill=" + bound.terrainLimits().maxFillDepth()
                                        + "; optimizer_max_cut=" + bound.intent().planningBasis()
                                        .terrainOptimizationPolicy().limits().maxCutDepth()
                                        + "; optimizer_max_fill=" + bound.intent().planningBasis()
                                        .terrainOptimizationPolicy().limits().maxFillDepth()
                                        + "; cap_mode=" + (capCandidate == null ? "NONE"
                                        : capCandidate.mode())
                                        + "; cap_y=" + (capCandidate == null ? "NONE"
                                        : capCandidate.blockY())
                                        + "; cap_root=" + (capCandidate == null ? "NONE"
                                        : capCandidate.rootSha256())
                                        + "; finite_column_binding=" + "NONE"
                                        + "; selected_finite_plan_count="
                                        + bound.pads().finitePadSubbases().size()
                                        + "; footprint_water_roof=" + footprintWaterRoof
                                        + "; foundation_type=" + (transform == null ? "NONE"
                                        : transform.foundation().type())
                                        + "; foundation_bounds=" + (transform == null ? "NONE"
                                        : transform.foundation().conservativeBounds())
                                        + "; foundation_max_depth=" + (transform == null ? "NONE"
                                        : transform.foundation().maximumDepth())
                                        + "; foundation_claim=" + (transform != null
                                        && buildingFoundationClaimsColumn(transform, (int) x, (int) z))
                                        + "; native_target=" + insideNativeReservation(target)
                                        + "; lowest_native_y=" + lowestNativeYByColumn.get(column)
                                        + "; preserve_natural_park=" + preserveNaturalPublicSurface
                                        + "; pad_root=" + padRoot(pad)
                                        + "; s5_root=" + bound.padRoot()
                                        + "; s4_root=" + bound.snapshotReceiptRoot()
                                        + "; transform_root=" + (transform == null ? "NONE"
                                        : transform.rootSha256()));
                            }
                        } else {
                            // In subbase columns only the cut limit is checked here, because fill
                            // in those columns comes from the subbase plan rather than from the
                            // pad-fill loop below.
                            require(cutDepth <= bound.terrainLimits().maxCutDepth(),
                                    "Finite-pad earthwork exceeds the bound cut policy");
                        }
                        if (capped) {
                            CellPosition capPosition =
                                    new CellPosition((int) x, capCandidate.blockY(), (int) z);
                            requireExactSurfaceWaterCapCell(pad, capCandidate, capPosition);
                            // A support-roof column records no separate cap cell. The target is
                            // placed under both PAD_FILL and PAD_SUPPORT_ROOF, and it must stay
                            // outside native reservations.
                            if (padSupportRoofCap) {
                                require(!insideNativeReservation(target),
                                        "Pad support roof intersects native payload or basement");
                                add(target, CellRole.PAD_FILL, CellDisposition.PLACE, List.of(pad.ownerId()),
                                        List.of(padRoot(pad), capCandidate.rootSha256(),
                                                bound.surfaceWaterCapClassificationRoot()), WorkKind.PAD);
                                add(target, CellRole.PAD_SUPPORT_ROOF, CellDisposition.PLACE,
                                        List.of(pad.ownerId()), List.of(padRoot(pad),
                                                capCandidate.rootSha256(),
                                                bound.surfaceWaterCapClassificationRoot()), WorkKind.PAD);
                                fills.add(target);
                            } else {
                                require(!insideNativeReservation(capPosition),
                                        "Surface-water cap intersects native payload or basement");
                                Integer lowestNative = lowestNativeYByColumn.get(column);
                                // A foundation-top cap must sit directly beneath the column's
                                // lowest native cell, so cap Y + 1 must equal that cell's Y. Other
                                // caps need any native cell to lie strictly above them, so that
                                // retained water below is not rewritten.
                                if (footprintFoundationCap) {
                                    require(lowestNative != null
                                                    && lowestNative.intValue()
                                                    == Math.addExact(capPosition.y(), 1),
                                            "Foundation-top water cap lacks an immediately adjacent native base or intersects basement/padding");
                                } else {
                                    require(lowestNative == null || lowestNative > capPosition.y(),
                                            "Surface-water cap column would rewrite retained water below");
                                }
                                add(capPosition, CellRole.SURFACE_WATER_CAP, CellDisposition.PLACE,
                                        List.of(pad.ownerId()), List.of(padRoot(pad),
                                                capCandidate.rootSha256(),
                                                bound.surfaceWaterCapClassificationRoot()), WorkKind.PAD);
                                caps.add(capPosition);
                            }
                        }
                        // Only uncapped columns that were actually cut count as edited terrain
                        // needing a support check at the target. Capped columns get their support
                        // from the cap.
                        boolean terrainEdited = effectiveNaturalY > targetY && !capped;
                        if (effectiveNaturalY > targetY) {
                            // Cuts run from targetY + 1 up to the effective natural top inclusive.
                            // With target 63 and natural 66 that is Y 64, 65 and 66. Cells inside
                            // native reservations are left untouched.
                            for (int y = Math.addExact(targetY, 1); y <= effectiveNaturalY; y++) {
                                CellPosition cutPosition = new CellPosition((int) x, y, (int) z);
                                requireExactDryCell(cutPosition,
                                        "Pad cut encounters unplanned exact envelope fluid");
                                if (insideNativeReservation(cutPosition)) {
                                    continue;
                                }
                                RoadCorridorPlanner.Cell state = bound.snapshot()
                                        .cell(cutPosition.x(), cutPosition.y(), cutPosition.z());
                                require(state != RoadCorridorPlanner.Cell.FLUID
                                                && state != RoadCorridorPlanner.Cell.UNKNOWN,
                                        "Pad cut intersects fluid or unknown terrain; pad=" + pad.id()
                                                + "; owner=" + pad.ownerId()
                                                + "; kind=" + pad.kind()
                                                + "; column=" + cutPosition.x() + "," + cutPosition.z()
                                                + "; failing_y=" + cutPosition.y()
                                                + "; state=" + state
                                                + "; target_top_y=" + targetY
                                                + "; target_state=" + bound.snapshot()
                                                .cell(cutPosition.x(), targetY, cutPosition.z())
                                                + "; natural_top_y=" + effectiveNaturalY
                                                + "; native_target=" + insideNativeReservation(
                                                new CellPosition(cutPosition.x(), targetY, cutPosition.z()))
                                                + "; foundation_claim=" + (publicCandidate != null && !preserveNaturalPublicSurface
                                                || publicCandidate == null && buildingFoundationClaimsColumn(
                                                transform, cutPosition.x(), cutPosition.z())));
                                // In capped or water-roof columns, cells that are already AIR need
                                // no clearing. A cell is also not cleared here when this same
                                // pad's access or retaining-wall work replaces it.
                                if ((!capped && !footprintWaterRoof
                                        || state != RoadCorridorPlanner.Cell.AIR)
                                        && !padBoundAccessReplacement(pad.id(), cutPosition,
                                        accessReplacementPadIds)
                                        && !padBoundRetainingReplacement(pad.id(), cutPosition,
                                        retainingReplacementPadIds)) {
                                    add(cutPosition, CellRole.PAD_CUT_AIR, CellDisposition.CLEAR,
                                            List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                                    cuts.add(cutPosition);
                                }
                            }
                        }
                        int fillTopY = supplementalTopY;
                        // Fill runs from one above the effective natural top up to the
                        // supplemental top, and only outside subbase columns. Each filled cell
                        // must be dry, known and outside native reservations.
                        if (columnSubbase == null && effectiveNaturalY < fillTopY) {
                            require(Math.subtractExact(fillTopY, effectiveNaturalY) <= bound.terrainLimits()
                                    .maxFillDepth(), "Building/public pad fill exceeds policy");
                            for (int y = Math.addExact(effectiveNaturalY, 1); y <= fillTopY; y++) {
                                CellPosition fillPosition = new CellPosition((int) x, y, (int) z);
                                requireExactDryCell(fillPosition,
                                        "Pad fill encounters unplanned exact envelope fluid");
                                require(!insideNativeReservation(fillPosition),
                                        "Pad fill would rewrite native payload or basement");
                                requireDryKnown(fillPosition, true);
                                add(fillPosition, CellRole.PAD_FILL, CellDisposition.PLACE,
                                        List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                                fills.add(fillPosition);
                            }
                        }
                        // Native reservations, public-space pads and claimed building foundations
                        // already support the target, so only other cut columns need the explicit
                        // support below.
                        boolean nativeSupport =
                                insideNativeReservation(target)
                                        || publicCandidate != null
                                        || buildingFoundationClaimsColumn(transform, (int) x, (int) z);
                        if (terrainEdited && !nativeSupport) {
                            RoadCorridorPlanner.Cell current = bound.snapshot()
                                    .cell(target.x(), target.y(), target.z());
                            // The disposition decides whether the target is placed or only
                            // verified. When it is placed, the cell directly below must be proven
                            // BEARING and outside native reservations, and it is recorded as
                            // VERIFY.
                            CellDisposition disposition = supplementalSupportDisposition(
                                    requireDryKnown(target, current != RoadCorridorPlanner.Cell.BEARING));
                            if (disposition == CellDisposition.PLACE) {
                                CellPosition support = new CellPosition(target.x(), target.y() - 1, target.z());
                                RoadCorridorPlanner.Cell supportCell = requireDryKnown(support, false);
                                require(!insideNativeReservation(support)
                                                && supportCell == RoadCorridorPlanner.Cell.BEARING,
                                        "Dry pad-cut cap lacks adjacent proven BEARING support; pad="
                                                + pad.id() + "; owner=" + pad.ownerId()
                                                + "; column=" + target.x() + "," + target.z()
                                                + "; target_top_y=" + targetY
                                                + "; target_state=" + current
                                                + "; support_y=" + support.y()
                                                + "; support_state=" + supportCell
                                                + "; natural_top_y=" + effectiveNaturalY);
                                add(support, CellRole.PAD_FILL, CellDisposition.VERIFY,
                                        List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                                fills.add(support);
                            }
                            add(target, CellRole.PAD_FILL, disposition, List.of(pad.ownerId()),
                                    List.of(padRoot(pad)), WorkKind.PAD);
                            fills.add(target);
                        }
                        if (!capped && publicCandidate != null && !preserveNaturalPublicSurface) {
                            // The public-space foundation ends one below the target and reaches
                            // down max(1, foundationDepth - 1) cells, never below the terrain
                            // minimum. With targetY 63 and foundationDepth 4 it spans 60 to 62. A
                            // depth of 2 or less gives only 62.
                            int foundationTop = Math.subtractExact(targetY, 1);
                            int foundationMinimum = Math.max(bound.snapshot().naturalTerrain().minimumY(),
                                    Math.subtractExact(targetY, Math.max(1,
                                            bound.roadLimits().foundationDepth() - 1)));
                            addFoundationColumn(pad, (int) x, (int) z, foundationMinimum,
                                    foundationTop, effectiveNaturalY, foundations);
                        } else if (!capped && publicCandidate == null
                                && buildingFoundationClaimsColumn(transform, (int) x, (int) z)) {
                            // A building foundation spans maximumDepth cells ending at the
                            // supplemental top. With top 62 and maximumDepth 3 it spans 60 to 62,
                            // floored at the terrain minimum.
                            int foundationTop = supplementalTopY;
                            int foundationMinimum = Math.max(bound.snapshot().naturalTerrain().minimumY(),
                                    Math.subtractExact(foundationTop,
                                            transform.foundation().maximumDepth() - 1));
                            if (columnSubbase == null) {
                                addFoundationColumn(pad, (int) x, (int) z, foundationMinimum,
                                        foundationTop, effectiveNaturalY, foundations);
                            } else {
                                addFinitePadFoundationColumn(pad, columnSubbase, foundationMinimum,
                                        foundationTop, effectiveNaturalY, foundations);
                            }
                        }
                        if (publicCandidate != null) {
                            // A preserved natural public surface is only verified, while any other
                            // public surface is placed.
                            CellDisposition disposition = preserveNaturalPublicSurface
                                    ? CellDisposition.VERIFY : CellDisposition.PLACE;
                            add(publicBase, CellRole.PUBLIC_SPACE_BASE, disposition,
                                    List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PUBLIC_SPACE);
                            publicBases.add(publicBase);
                            // The two cells above a public base must be clear headroom, for
                            // example 64 and 65 over target 63. A clearance cell is skipped where
                            // this same pad's access surface, walk support or guard construction
                            // takes it over.
                            for (int offset = 1; offset <= 2; offset++) {
                                CellPosition clearance = new CellPosition((int) x,
                                        Math.addExact(targetY, offset), (int) z);
                                require(!insideNativeReservation(clearance),
                                        "Public-space clearance intersects native payload");
                                requireDryKnown(clearance, true);
                                if (samePadAccessSurfaceSupersedesPublicClearance(pad.id(), clearance,
                                        accessSurfacePadIds)
                                        || samePadWalkSupportSupersedesPublicClearance(pad.id(), clearance,
                                        publicWalkSupportPadIds, accessSurfacePadIds)
                                        || samePadGuardConstructionSupersedesPublicClearance(pad.id(), clearance,
                                        publicGuardConstructionPadIds, accessSurfacePadIds)) {
                                    continue;
                                }
                                add(clearance, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                                        List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PUBLIC_SPACE);
                                publicClearance.add(clearance);
                            }
                        }
                    }
                }
                // Public base and clearance lists are stored only for pads with at least one base
                // cell. The clearance list may still be empty when every clearance cell was
                // superseded.
                if (!publicBases.isEmpty()) {
                    publicBaseCells.put(pad.id(), canonicalComparable(publicBases,
                            "public-space base cells", false));
                    publicClearanceCells.put(pad.id(), canonicalComparable(publicClearance,
                            "public-space clearance cells", false));
                }
                // The root covers the lists in visiting order, which is x ascending, then z, then
                // y ascending within a column, so changing the loop order changes the root.
                String root = padGeometryRoot(pad.id(), padRoot(pad), footprint, cuts, fills, caps,
                        foundations, reservations);
                padGeometries.add(new PadGeometry(pad.id(), padRoot(pad), footprint, cuts, fills,
                        caps, foundations, reservations, root));
            }
            // Pads are visited in padsById order. The final sort makes the output order depend
            // only on PadGeometry's natural ordering.
            padGeometries.sort(Comparator.naturalOrder());
        }

        /**
         * Runs in two passes. The first pass indexes the authored-source and basement boxes of
         * every pad. Only then are padding writes checked against that index, so a write is tested
         * against boxes of pads that come later in transformsByPad order too.
         */
        private void prepareNativeReservations() {
            for (final Map.Entry<String, CatalogPlacementTransform.Receipt> entry
                    : bound.transformsByPad().entrySet()) {
                final ExactTerracePadResolver.ResolvedBuildingPad pad =
                        (ExactTerracePadResolver.ResolvedBuildingPad) bound.padsById().get(entry.getKey());
                final CatalogPlacementTransform.Receipt transform = entry.getValue();
                final CatalogPlacementTransform.CoordinateFrame frame = transform.frame();
                // The transform must describe exactly this pad, down to its origin, rotated size
                // and first free Y, before its bounds are trusted.
                require(
                        frame.padOrigin().equals(pad.origin())
                                && frame.rotatedWidth() == pad.width()
                                && frame.rotatedDepth() == pad.depth()
                                && frame.padFirstFreeY() == pad.surfaceY(),
                        "Native transform frame differs from its exact S5 pad");
                final CatalogPlacementTransform.WorldBounds sourceBounds =
                        transform.authoredSourceConservativeBounds();
                final CellPosition sourceMinimum =
                        cell(sourceBounds.minimum());
                final CellPosition sourceMaximum =
                        cell(sourceBounds.maximum());
                final ProtectedVolume sourceVolume = protectedVolume(
                        "b7_cities:protected/authored_source/"
                                + pathToken(pad.id()),
                        ProtectedVolumeKind.AUTHORED_SOURCE_BOUNDS,
                        sourceMinimum, sourceMaximum, List.of(pad.ownerId()),
                        List.of(transform.rootSha256()));
                validateNativeVolumeAuthority(sourceVolume, pad);
                retainNativeReservation(sourceVolume);
                indexNativeBox(sourceVolume, pad.id());
                // A basement box is made only when the scan reports bounds. Otherwise the pad has
                // only its source box.
                transform.basementScan().conservativeBounds().ifPresent(bounds -> {
                    final ProtectedVolume basementVolume = protectedVolume(
                            "b7_cities:protected/basement/"
                                    + pathToken(pad.id()),
                            ProtectedVolumeKind.BASEMENT, cell(bounds.minimum()),
                            cell(bounds.maximum()), List.of(pad.ownerId()),
                            List.of(transform.rootSha256()));
                    validateNativeVolumeAuthority(basementVolume, pad);
                    retainNativeReservation(basementVolume);
                    indexNativeBox(basementVolume, pad.id());
                });
            }

            for (final Map.Entry<String, CatalogPlacementTransform.Receipt> entry
                    : bound.transformsByPad().entrySet()) {
                final ExactTerracePadResolver.ResolvedBuildingPad pad =
                        (ExactTerracePadResolver.ResolvedBuildingPad) bound.padsById().get(entry.getKey());
                final CatalogPlacementTransform.Receipt transform = entry.getValue();
                final ExactAuthoredPublicAccessClosure.Receipt access = Objects.requireNonNull(
                        bound.accessByPad().get(pad.id()),
                        "Building pad lacks its exact S7 native-padding projection");
                final ExactAuthoredPublicAccessClosure.ProjectedNativePaddingClosure projection =
                        access.nativePadding();
                require(
                        projection.rootSha256().equals(bound.nativePaddingRoots().get(pad.id()))
                                && projection.rootSha256()
                                .equals(projection.canonicalRootSha256()),
                        "S7 native-padding projection breaks the bound root closure");
                // Padding IDs come from the position of each write in projection.writes(). For
                // example, the third write of a pad ends in "/2", so reordering the writes renames
                // them.
                int projectedWriteOrdinal = 0;
                for (final ExactAuthoredPublicAccessClosure.ProjectedNativePaddingWrite claim
                        : projection.writes()) {
                    final CellPosition position = cell(claim.worldPosition());
                    // Uses the same half-open footprint rule as validateNativeVolumeAuthority,
                    // applied to a single cell.
                    require(
                            position.x() >= pad.origin().x()
                                    && position.x()
                                    < Math.addExact(pad.origin().x(), pad.width())
                                    && position.z() >= pad.origin().z()
                                    && position.z()
                                    < Math.addExact(pad.origin().z(), pad.depth()),
                            "S7 native-padding write escapes its owning S5 pad footprint");
                    require(
                            bound.authorizedColumns().contains(
                                    new ExactTerrainPatch.ColumnPosition(
                                            position.x(), position.z()))
                                    && !bound.structures().blockedWriteColumns().contains(
                                    new ExactTerrainPatch.ColumnPosition(
                                            position.x(), position.z())),
                            "S7 native-padding write lacks global column authority");
                    require(
                            bound.snapshot().mayWriteCell(
                                    position.x(), position.y(), position.z()),
                            "S7 native-padding write escapes exact write authority");
                    final ProtectedVolume owningReservation = nativeBoxAt(position);
                    // The message argument is built even when the check passes, so the ternary
                    // keeps it from dereferencing null.
                    require(
                            owningReservation == null,
                            "S7 native-padding write intersects reserved native AABB "
                                    + (owningReservation == null
                                    ? ""
                                    : owningReservation.id()));
                    final List<String> padEvidence = List.of(
                            transform.rootSha256(), access.rootSha256(),
                            projection.rootSha256());
                    final ProtectedVolume paddingVolume = protectedVolume(
                            "b7_cities:protected/native_padding/"
                                    + pathToken(pad.id()) + "/"
                                    + projectedWriteOrdinal++,
                            ProtectedVolumeKind.NATIVE_PADDING_WRITE, position,
                            position, List.of(pad.ownerId()), padEvidence);
                    // A cell already claimed by any pad, including this one, is rejected.
                    final NativePaddingClaim previous = nativePaddingClaims.put(
                            position, new NativePaddingClaim(
                                    pad.id(),
                                    claim.sourcePosition(),
                                    claim.sourceBlockState(),
                                    paddingVolume,
                                    padEvidence));
                    require(previous == null,
                            "Two exact native padding writes project to one world cell");
                    // The count is tested after the put, so at most 262,144 claims are kept.
                    require(nativePaddingClaims.size() <= 262144,
                            "Aggregate exact native-padding claims exceed their hard budget");
                    // Padding cells lower the per-column minimum Y just as indexed boxes do.
                    lowestNativeYByColumn.merge(
                            new CellColumn(position.x(), position.z()),
                            position.y(), Math::min);
                    retainNativeReservation(paddingVolume);
                }
            }

            // The lists were filled in map-iteration order and are canonicalized only once every
            // insert is done.
            nativeBoxesByChunk.replaceAll((key, volumes) -> canonicalComparable(
                    volumes, "native reservation chunk index", true));
            nativeReservationsByOwner.replaceAll((ownerId, volumes) ->
                    canonicalComparable(
                    volumes, "native reservation owner index", true));
            // These limits are checked again here because padding writes add columns and cells
            // without passing through indexNativeBox.
            require(lowestNativeYByColumn.size() <= 131072,
                    "Native reservation column index exceeds the exact snapshot budget");
            require(nativeProtectedCellCount <= 4000000L,
                    "Native protected-cell closure exceeds its hard budget");
            // Both lists are sorted only after all retains, so the result does not depend on the
            // order in which pads were visited.
            nativeReservations.sort(Comparator.naturalOrder());
            protectedVolumes.sort(Comparator.naturalOrder());
        }

        /**
         * The cell total uses addExact, so overflow throws instead of wrapping. The size test runs
         * before the add, which caps the list at 4,000,000 entries. Each owner ID gets its own
         * reference to the same volume.
         */
        private void retainNativeReservation(ProtectedVolume reservation) {
            nativeProtectedCellCount =
                    Math.addExact(nativeProtectedCellCount, reservation.cellCount());
            require(
                    nativeProtectedCellCount <= 4000000L,
                    "Native protected-cell closure exceeds its hard budget");
            require(
                    nativeReservations.size() < 4000000L,
                    "Native reservation object closure exceeds its hard budget");
            nativeReservations.add(reservation);
            protectedVolumes.add(reservation);
            for (final String ownerId : reservation.ownerIds()) {
                nativeReservationsByOwner
                        .computeIfAbsent(ownerId, ignored -> new ArrayList<>())
                        .add(reservation);
            }
        }

        /**
         * The cell budget is tested before the per-cell loops. This bounds their work and leaves
         * the counters untouched, since retainNativeReservation adds the count afterwards.
         */
        private void validateNativeVolumeAuthority(
                ProtectedVolume reservation,
                ExactTerracePadResolver.ResolvedBuildingPad pad) {
            require(
                    reservation.cellCount() <= 4000000L
                            && Math.addExact(
                            nativeProtectedCellCount,
                            reservation.cellCount()) <= 4000000L,
                    "Native reservation exceeds its hard cell-work budget");
            final int maximumPadX =
                    Math.addExact(pad.origin().x(), pad.width());
            final int maximumPadZ =
                    Math.addExact(pad.origin().z(), pad.depth());
            // The footprint is half-open. With origin x=32 and width 8, allowed x runs from 32 to
            // 39.
            require(
                    reservation.minimum().x() >= pad.origin().x()
                            && reservation.maximum().x() < maximumPadX
                            && reservation.minimum().z() >= pad.origin().z()
                            && reservation.maximum().z() < maximumPadZ,
                    "Native reservation escapes its owning S5 pad footprint");
            for (int x = reservation.minimum().x(); x <= reservation.maximum().x(); x++) {
                for (int z = reservation.minimum().z(); z <= reservation.maximum().z(); z++) {
                    final ExactTerrainPatch.ColumnPosition column =
                            new ExactTerrainPatch.ColumnPosition(x, z);
                    require(bound.authorizedColumns().contains(column)
                                    && !bound.structures().blockedWriteColumns().contains(column),
                            "Native reservation lacks global column authority");
                    // Every Y in the box must be writable, not only its end cells.
                    for (int y = reservation.minimum().y(); y <= reservation.maximum().y(); y++) {
                        require(bound.snapshot().mayWriteCell(x, y, z),
                                "Native reservation escapes exact write authority");
                    }
                }
            }
        }

        /**
         * A box is added to every chunk it spans. Two intersecting boxes therefore share at least
         * one chunk list, so checking each list is enough to find every overlap. Boxes of the same
         * pad may overlap, for example its source bounds and basement. Boxes of different pads
         * must not.
         */
        private void indexNativeBox(
                ProtectedVolume box,
                String owningPadId) {
            require(
                    box.kind() != ProtectedVolumeKind.NATIVE_PADDING_WRITE,
                    "Sparse native padding must use the exact position index");
            require(nativePadIdByReservationId.put(box.id(), owningPadId) == null,
                    "Native reservation ID is repeated");
            // floorDiv keeps negative cells in the right chunk. For example, x=-1 maps to chunk
            // -1, x=15 to chunk 0, and x=16 to chunk 1.
            final int minimumChunkX = Math.floorDiv(box.minimum().x(), 16);
            final int maximumChunkX = Math.floorDiv(box.maximum().x(), 16);
            final int minimumChunkZ = Math.floorDiv(box.minimum().z(), 16);
            final int maximumChunkZ = Math.floorDiv(box.maximum().z(), 16);
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                    final List<ProtectedVolume> volumes = nativeBoxesByChunk.computeIfAbsent(
                            new ChunkKey(chunkX, chunkZ), ignored -> new ArrayList<>());
                    for (final ProtectedVolume existing : volumes) {
                        require(
                                nativePadIdByReservationId
                                        .get(existing.id())
                                        .equals(owningPadId)
                                        || !volumesIntersect(box, existing),
                                "Native AABBs of different pads overlap: "
                                        + box.id() + " / " + existing.id());
                    }
                    volumes.add(box);
                }
            }
            // Every (x, z) column of every box counts toward the 4,000,000 column-operation
            // budget, even when columns repeat. Only the smallest minimum Y per column is kept.
            for (int x = box.minimum().x(); x <= box.maximum().x(); x++) {
                for (int z = box.minimum().z(); z <= box.maximum().z(); z++) {
                    nativeIndexColumnOperations = Math.addExact(
                            nativeIndexColumnOperations, 1L);
                    require(
                            nativeIndexColumnOperations <= 4000000L,
                            "Native reservation column-index work exceeds its hard budget");
                    lowestNativeYByColumn.merge(new CellColumn(x, z), box.minimum().y(), Math::min);
                }
            }
            require(nativeBoxesByChunk.size() <= 512,
                    "Native reservation chunk index exceeds the exact snapshot budget");
            require(lowestNativeYByColumn.size() <= 131072,
                    "Native reservation column index exceeds the exact snapshot budget");
        }

        /**
         * Returns the first indexed box holding the cell, or null when none does. Padding writes
         * are never in this index, so clashes between two writes are caught by nativePaddingClaims
         * instead. The lookup works only if CellPosition.chunkX/chunkZ uses the same 16-wide floor
         * division as indexNativeBox.
         */
        private ProtectedVolume nativeBoxAt(CellPosition position) {
            for (final ProtectedVolume candidate : nativeBoxesByChunk.getOrDefault(
                    new ChunkKey(position.chunkX(), position.chunkZ()), List.of())) {
                if (candidate.contains(position)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Bounds are inclusive, so boxes sharing one coordinate intersect. Boxes whose maximum and
         * minimum differ by one on an axis do not.
         */
        private static boolean volumesIntersect(ProtectedVolume left, ProtectedVolume right) {
            return left.minimum().x() <= right.maximum().x()
                    && left.maximum().x() >= right.minimum().x()
                    && left.minimum().y() <= right.maximum().y()
                    && left.maximum().y() >= right.minimum().y()
                    && left.minimum().z() <= right.maximum().z()
                    && left.maximum().z() >= right.minimum().z();
        }

        /**
         * This method validates the S6 network against its routed links and against replayed
         * engineering. It then projects the owned interventions and surfaces into functional
         * cells, and builds the corridor and junction geometry. Any mismatch fails through
         * require, not by skipping.
         */
        private void deriveCorridors() {
            TerraceCorridorNetwork.Network network = bound.roads().network();
            TreeMap<String, TerraceCorridorNetwork.Link> networkLinks = new TreeMap<>();
            // Duplicate ids in the network or the routed list are rejected rather than
            // overwritten.
            network.links().forEach(link -> require(
                    networkLinks.put(link.id(), link) == null,
                    "S6 network repeats a link"));
            network.nodes().forEach(node -> require(
                    corridorNodesById.put(node.id(), node) == null,
                    "S6 network repeats a node"));
            corridorLinksById.putAll(networkLinks);
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink>
                    routedByLink = new TreeMap<>();
            bound.roads().routedLinks().forEach(link -> require(
                    routedByLink.put(link.id(), link) == null,
                    "S6 repeats a routed link"));
            // Every network link must have exactly one routed link, and every routed link must
            // have a network link.
            require(networkLinks.keySet().equals(routedByLink.keySet()),
                    "S6 routed-link and final-network closure differs");
            // Validate the complete S6 link set before any cell/work projection.
            TreeMap<String, LocalRoadEngineeringGeometry.Result>
                    engineeringByLink = new TreeMap<>();
            TreeMap<String, Map<CellPosition, Set<LocalRoadEngineeringGeometry.Role>>>
                    sourceCellRoles = new TreeMap<>();
            TreeMap<String, Map<CellPosition, Integer>>
                    sourceRoadTops = new TreeMap<>();
            TreeMap<String, List<String>> spanRootsByLink = new TreeMap<>();
            TreeMap<String, RoadCorridorPlanner.SharedEndpointTerminal>
                    sharedTerminalsByRoot =
                    new TreeMap<>();
            TreeMap<String, RoadCorridorPlanner.SharedEndpointPatch>
                    sharedPatchesByRoot =
                    new TreeMap<>();
            for (var entry : networkLinks.entrySet()) {
                String linkId = entry.getKey();
                TerraceCorridorNetwork.Link link = entry.getValue();
                // The link must be bound to this snapshot's terrain root and must carry a plan in
                // the validated stage.
                require(link.terrainRootSha256().equals(bound.snapshotRoot())
                                && link.validatedPlan().stage()
                                == RoadCorridorPlanner.Stage.VALIDATED_CORRIDOR,
                        "S6 final link is not bound validated snapshot geometry");
                LocalRoadEngineeringGeometry.Result engineering =
                        LocalRoadEngineeringGeometry.derive(link.validatedPlan(),
                                bound.roadLimits());
                // The replay must stay provisional and not runtime-eligible, report no failures,
                // and produce a root that requireRoot returns unchanged.
                require(engineering.stage()
                                        == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                                && engineering.failures().isEmpty()
                                && !engineering.runtimeEligible()
                                && requireRoot(engineering.rootSha256(),
                                "local road engineering").equals(
                                engineering.rootSha256()),
                        "Exact local-road engineering replay failed");
                // The routed link and the final network link must come from the same validation.
                require(routedByLink.get(linkId).validationRootSha256()
                                .equals(link.validatedPlan().validationRootSha256()),
                        "S6 routed-link validation root differs from final network link");
                engineeringByLink.put(linkId, engineering);
                // These root lists are compared as lists, so the engineering replay must reproduce
                // the validated plan's patches in the same order, not just the same set.
                require(engineering.sharedEndpointPatches().stream()
                                .map(
                                        RoadCorridorPlanner.SharedEndpointPatch::rootSha256)
                                .toList()
                                .equals(link.validatedPlan().sharedEndpointConstruction().patches()
                                        .stream()
                                        .map(
                                                RoadCorridorPlanner.SharedEndpointPatch::rootSha256)
                                        .toList()),
                        "S8 shared bridge patches differ from the final S6 construction context");
                for (RoadCorridorPlanner.SharedEndpointPatch patch :
                        engineering.sharedEndpointPatches()) {
                    countCorridorEdgeQuery();
                    // A patch must name this link as its bridge consumer. Its root must also be
                    // unique across all links, because the index is shared for the whole network.
                    require(patch.bridgeLinkId().equals(linkId)
                                    && sharedPatchesByRoot.put(patch.rootSha256(), patch) == null,
                            "S8 shared bridge patch has duplicate or foreign consumer ownership");
                    // Both endpoint indexes, and the bridge binding index, are capped at 4,000,000
                    // entries each.
                    require(sharedPatchesByRoot.size()
                                    <= 4000000L,
                            "S8 shared bridge patch index exceeds its hard budget");
                }
                require(engineering.sharedEndpointTerminals().stream()
                                .map(
                                        RoadCorridorPlanner.SharedEndpointTerminal::rootSha256)
                                .toList()
                                .equals(link.validatedPlan().sharedEndpointConstruction().terminals()
                                        .stream()
                                        .map(
                                                RoadCorridorPlanner.SharedEndpointTerminal::rootSha256)
                                        .toList()),
                        "S8 shared bridge terminals differ from the final S6 construction context");
                for (RoadCorridorPlanner.SharedEndpointTerminal terminal :
                        engineering.sharedEndpointTerminals()) {
                    countCorridorEdgeQuery();
                    require(terminal.bridgeLinkId().equals(linkId)
                                    && sharedTerminalsByRoot.put(terminal.rootSha256(),
                                    terminal) == null,
                            "S8 shared bridge terminal has duplicate or foreign consumer ownership");
                    require(sharedTerminalsByRoot.size()
                                    <= 4000000L,
                            "S8 shared bridge terminal index exceeds its hard budget");
                }
                for (LocalRoadEngineeringGeometry.BridgeEdgeReserve reserve :
                        engineering.bridgeEdgeReserves()) {
                    // Set.copyOf silently drops repeated columns, so comparing the two sizes is
                    // what detects a repeated column.
                    Set<RoadCorridorPlanner.BridgeEdgeColumn> columns =
                            Set.copyOf(reserve.columns());
                    require(columns.size() == reserve.columns().size(),
                            "Bridge outer-row reserve repeats a logical column");
                    for (RoadCorridorPlanner.BridgeEdgeColumn column :
                            reserve.columns()) {
                        BridgeGuardBinding binding = BridgeGuardBinding.single(
                                linkId, reserve, columns, column,
                                engineering.rootSha256());
                        // Reserves from different links can land on the same column. Their
                        // bindings are combined with share rather than rejected at this point.
                        bridgeGuardBindings.merge(new CellColumn(
                                        column.x(), column.z()), binding,
                                BridgeGuardBinding::share);
                        require(bridgeGuardBindings.size()
                                        <= 4000000L,
                                "Bridge outer-row binding budget exceeded");
                    }
                }
                TreeMap<CellPosition, Set<LocalRoadEngineeringGeometry.Role>> roles =
                        new TreeMap<>();
                TreeMap<CellPosition, Integer> roadTops = new TreeMap<>();
                for (LocalRoadEngineeringGeometry.CellRequirement cell :
                        engineering.cells()) {
                    CellPosition position = new CellPosition(cell.x(), cell.y(), cell.z());
                    roles.computeIfAbsent(position,
                            ignored -> EnumSet.noneOf(
                                    LocalRoadEngineeringGeometry.Role.class)).add(cell.role());
                    // Only surface and deck roles record a physical top. A second role at the same
                    // cell must repeat the top, otherwise the link is rejected.
                    switch (cell.role()) {
                        case ROAD_VEHICLE_SURFACE, ROAD_SIDEWALK_SURFACE,
                             TUNNEL_VEHICLE_SURFACE, TUNNEL_SIDEWALK_SURFACE,
                             BRIDGE_VEHICLE_DECK, BRIDGE_SIDEWALK_DECK -> require(
                                roadTops.putIfAbsent(position, cell.topHalfY()) == null
                                        || roadTops.get(position)
                                        .intValue() == cell.topHalfY(),
                                "Engineering roles disagree on a physical road top");
                        default -> {
                        }
                    }
                }
                sourceCellRoles.put(linkId, Map.copyOf(roles));
                sourceRoadTops.put(linkId, Map.copyOf(roadTops));
                List<String> spanRoots = new ArrayList<>();
                int spanOrdinal = 0;
                // Only the span count matters here. Span roots are named by link token and
                // position in the plan.
                for (RoadCorridorPlanner.Span span : link.plan().spans()) {
                    spanRoots.add("b7_cities:span/" + pathToken(linkId)
                            + "/" + spanOrdinal++);
                }
                spanRootsByLink.put(linkId, List.copyOf(spanRoots));
                int protectionOrdinal = 0;
                for (RoadCorridorPlanner.Protection protection : link.plan()
                        .protections()) {
                    // This switch has no default, so a new protection kind fails to compile until
                    // it is mapped here.
                    ProtectedVolumeKind kind = switch (protection.kind()) {
                        case SIDE_MASS, ROOF -> ProtectedVolumeKind.TUNNEL_MASS;
                        case FLOW -> ProtectedVolumeKind.BRIDGE_FLOW;
                        case FOUNDATION_SUPPORT, ABUTMENT_SUPPORT ->
                                ProtectedVolumeKind.CORRIDOR_SUPPORT;
                    };
                    // Each protection becomes a single-column volume from minY to maxY. Ids are
                    // numbered per link in plan order.
                    protectedVolumes.add(protectedVolume(
                            "b7_cities:protected/corridor/" + pathToken(linkId)
                                    + "/" + protectionOrdinal++,
                            kind, new CellPosition(protection.x(), protection.minY(),
                                    protection.z()), new CellPosition(protection.x(),
                                    protection.maxY(), protection.z()),
                            List.of(linkId), List.of(link.validatedPlan()
                                    .validationRootSha256(),
                                    engineering.rootSha256())));
                }
            }
            // This builds the union of engineering roles over all source links of every owned
            // surface cell.
            TreeMap<CellPosition, EnumSet<LocalRoadEngineeringGeometry.Role>> requiredRoadRoles = new TreeMap<>();
            for (TerraceCorridorNetwork.OwnedSurface surface :
                    network.ownedSurfaces()) {
                require(surface.sourceLinkIds().contains(surface.ownerLinkId()),
                        "S6 owned surface omits its canonical owner");
                RoadCorridorPlanner.Surface value = surface.surface();
                CellPosition position = new CellPosition(value.x(), value.bodyY(), value.z());
                EnumSet<LocalRoadEngineeringGeometry.Role> roles = requiredRoadRoles
                        .computeIfAbsent(position, ignored -> EnumSet.noneOf(
                                LocalRoadEngineeringGeometry.Role.class));
                for (String linkId : surface.sourceLinkIds()) {
                    Map<CellPosition, Set<LocalRoadEngineeringGeometry.Role>> linkRoles =
                            sourceCellRoles.get(linkId);
                    require(linkRoles != null,
                            "S6 owned surface names an unknown source link");
                    Set<LocalRoadEngineeringGeometry.Role> sourceRoles =
                            linkRoles.get(position);
                    require(sourceRoles != null && !sourceRoles.isEmpty(),
                            "S6 owned surface lacks exact source-link engineering roles");
                    // Objects.equals fails when the source link has no road top at this cell, so
                    // every source link must carry the same top as the owned surface.
                    require(Objects.equals(sourceRoadTops.get(linkId).get(position),
                                    value.topHalfY()),
                            "S6 owned road top differs from exact source engineering geometry");
                    roles.addAll(sourceRoles);
                }
            }
            TreeMap<CellPosition,
                    Set<LocalRoadEngineeringGeometry.Role>> immutableRequiredRoles =
                    new TreeMap<>();
            requiredRoadRoles.forEach((position, roles) -> immutableRequiredRoles.put(
                    position, Set.copyOf(roles)));
            TreeMap<String, CorridorParts> corridorParts = new TreeMap<>();
            Set<InterventionKey> corridorInterventionKeys = new HashSet<>();
            TreeMap<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell =
                    new TreeMap<>();
            TreeMap<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>>
                    interventionsByCell = new TreeMap<>();
            for (TerraceCorridorNetwork.OwnedIntervention owned : network
                    .ownedInterventions()) {
                TerraceCorridorNetwork.Link owner = networkLinks.get(owned.ownerLinkId());
                require(owner != null && owned.sourceLinkIds().contains(
                                owned.ownerLinkId()),
                        "S6 owned intervention names an unknown/non-source owner");
                RoadCorridorPlanner.Intervention value = owned.intervention();
                // A duplicate means the same column, the same y range and the same action.
                // Overlapping ranges, or the same range with another action, are still accepted.
                require(corridorInterventionKeys.add(new InterventionKey(value.x(),
                                value.minY(), value.maxY(), value.z(), value.action())),
                        "S6 owned intervention list contains an exact duplicate");
                CorridorParts parts = corridorParts.computeIfAbsent(owned.ownerLinkId(),
                        ignored -> new CorridorParts());
                parts.sourceLinkIds.addAll(owned.sourceLinkIds());
                // The y range is inclusive. If minY is greater than maxY, the intervention writes
                // no cells.
                for (int y = value.minY(); y <= value.maxY(); y++) {
                    CellPosition position = new CellPosition(value.x(), y, value.z());
                    actionsByCell.computeIfAbsent(position,
                            ignored -> EnumSet
                                    .noneOf(RoadCorridorPlanner.Action.class))
                            .add(value.action());
                    List<TerraceCorridorNetwork.OwnedIntervention> owners =
                            interventionsByCell.computeIfAbsent(position,
                                    ignored -> new ArrayList<>());
                    // The cap is checked before adding, so one cell holds at most 4096 owning
                    // interventions.
                    require(owners.size() < 4096,
                            "S6 intervention cell ownership fan-in exceeds budget");
                    owners.add(owned);
                    Set<LocalRoadEngineeringGeometry.Role> roles;
                    // Surface and local-deck rows use the union of roles from every source link at
                    // that cell. Other actions use only the owner's roles, which are empty when
                    // the owner has none there, and roadCell decides what an empty set means.
                    if (value.action() == RoadCorridorPlanner.Action.SURFACE
                            || value.action() == RoadCorridorPlanner.Action.LOCAL_DECK) {
                        // Surface rows take the global owned-surface role union,
                        // not the owner's own source-cell roles.
                        roles = immutableRequiredRoles.get(position);
                        require(roles != null && !roles.isEmpty(),
                                "S6 surface intervention lacks its global owned role closure");
                    } else {
                        roles = sourceCellRoles.get(owner.id())
                                .getOrDefault(position, Set.of());
                    }
                    DerivedRoadCell derived = roadCell(value.action(), roles);
                    // Provenance for each written cell starts with the intervention root followed
                    // by the owner's engineering root.
                    List<String> roots = new ArrayList<>(List.of(owned.rootSha256(),
                            engineeringByLink.get(owner.id()).rootSha256()));
                    if (value.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK
                            || value.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_ABUTMENT
                            || value.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD) {
                        // An edge deck, abutment or guard write needs a reserve at its column
                        // owned by the same link. The reserve roots are then added to the write's
                        // provenance.
                        BridgeGuardBinding reserve = bridgeGuardBindings.get(
                                new CellColumn(position.x(), position.z()));
                        require(reserve != null
                                        && reserve.owner().equals(owned.ownerLinkId()),
                                "Bridge edge write lacks its positive canonical S6 reserve");
                        roots.addAll(reserve.reserveRootsSha256());
                    }
                    add(position, derived.role(), derived.disposition(),
                            owned.sourceLinkIds(), roots, WorkKind.CORRIDOR);
                    parts.accept(position, derived.role());
                    if (derived.role() == CellRole.ROAD_SURFACE) {
                        roadSurfaceMask.add(position);
                    }
                    if (derived.role() == CellRole.SIDEWALK_SURFACE) {
                        sidewalkSurfaceMask.add(position);
                    }
                    if (derived.role() == CellRole.BRIDGE_DECK
                            || derived.role() == CellRole.BRIDGE_SUPPORT) {
                        bridgeCells.add(position);
                    }
                }
            }
            // This second pass must run after the intervention pass, because each owned surface
            // has to find an existing PLACE write with a surface or deck role in the accumulated
            // cells.
            Set<SurfaceKey> corridorSurfaceKeys = new HashSet<>();
            TreeMap<CellPosition, TerraceCorridorNetwork.OwnedSurface>
                    ownedSurfacesByCell = new TreeMap<>();
            for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
                RoadCorridorPlanner.Surface value = owned.surface();
                require(corridorSurfaceKeys.add(new SurfaceKey(value.x(), value.bodyY(),
                                value.z(), value.segment())),
                        "S6 owned surface list contains an exact duplicate");
                CellPosition position = new CellPosition(value.x(), value.bodyY(),
                        value.z());
                List<LocalRoadEngineeringGeometry.Role> roles =
                        canonicalEnums(new ArrayList<>(
                                        immutableRequiredRoles.get(position)),
                                LocalRoadEngineeringGeometry.Role.class,
                                "surface roles");
                CorridorSurfaceProfile profile = new CorridorSurfaceProfile(position,
                        value.topHalfY(), value.segment(), roles, surfaceProfileRoot(
                        position, value.topHalfY(), value.segment(), roles));
                // Several owned surfaces may share a cell. They must agree on profile, owner, the
                // exact ordered source list and the surface itself.
                CorridorSurfaceProfile previous = corridorSurfaceProfiles.putIfAbsent(
                        position, profile);
                require(previous == null || previous.equals(profile),
                        "Owned road surfaces disagree on physical top or lane roles");
                String previousOwner = corridorSurfaceOwners.putIfAbsent(position,
                        owned.ownerLinkId());
                require(previousOwner == null || previousOwner.equals(owned.ownerLinkId()),
                        "Owned road surface has different canonical writers");
                List<String> previousSources = corridorSurfaceSources.putIfAbsent(position,
                        owned.sourceLinkIds());
                require(previousSources == null
                                || previousSources.equals(owned.sourceLinkIds()),
                        "Owned road surface has different exact source links");
                TerraceCorridorNetwork.OwnedSurface previousSurface =
                        ownedSurfacesByCell.putIfAbsent(position, owned);
                require(previousSurface == null
                                || (previousSurface.surface().equals(value)
                                && previousSurface.ownerLinkId().equals(
                                owned.ownerLinkId())),
                        "Owned road surface has different finite-layer evidence");
                // A profile is attached to the owner's corridor only the first time its cell is
                // seen, so shared cells are not counted twice.
                if (previous == null) {
                    corridorParts.get(owned.ownerLinkId()).profiles.add(profile);
                }
                FunctionalCell cell = cells.preview(position);
                require(cell != null
                                && cell.disposition() == CellDisposition.PLACE
                                && cell.roles().stream().anyMatch(role -> switch (role) {
                            case ROAD_SURFACE, SIDEWALK_SURFACE,
                                 TUNNEL_ROAD_SURFACE, BRIDGE_DECK -> true;
                            default -> false;
                        }),
                        "S6 owned surface lacks one exact owned functional write");
            }
            // The shared endpoint checks and layer bases need the complete surface and
            // intervention indexes, so they run only after both passes.
            requireSharedEndpointTerminals(sharedTerminalsByRoot.values(),
                    networkLinks, engineeringByLink, ownedSurfacesByCell,
                    interventionsByCell);
            requireSharedEndpointPatches(sharedPatchesByRoot.values(),
                    networkLinks, engineeringByLink, ownedSurfacesByCell,
                    interventionsByCell);
            deriveFiniteRoadLayerBases(actionsByCell, interventionsByCell,
                    ownedSurfacesByCell, networkLinks);
            // Only links that own at least one intervention get corridor geometry, taken in link
            // id order. A routed root may belong to only one corridor.
            for (var entry : corridorParts.entrySet()) {
                ExactTerracedLocalRoadNetworkSolver.RoutedLink routed =
                        routedByLink.get(entry.getKey());
                CorridorParts parts = entry.getValue();
                require(routed != null && !parts.sourceLinkIds.isEmpty(),
                        "Corridor geometry lacks its routed S6 evidence");
                String root = corridorGeometryRoot(routed.rootSha256(), parts,
                        spanRootsByLink.getOrDefault(entry.getKey(), List.of()));
                require(corridorOwnersByRoot.put(routed.rootSha256(), entry.getKey()) == null,
                        "Repeated routed corridor root");
                corridorGeometries.add(new CorridorGeometry(routed.rootSha256(),
                        new ArrayList<>(parts.sourceLinkIds), parts.surface,
                        parts.profiles, parts.support, parts.clearance, parts.guard,
                        parts.bridge, parts.tunnel,
                        spanRootsByLink.getOrDefault(entry.getKey(), List.of()), root));
            }
            // The output lists are sorted so their order does not depend on the network's input
            // order.
            corridorGeometries.sort(Comparator.naturalOrder());
            for (TerraceCorridorNetwork.JunctionPatch patch : network.junctionPatches()) {
                // The TreeSet removes repeated cells and keeps the occupied list in sorted order.
                TreeSet<CellPosition> occupied = new TreeSet<>();
                patch.interventions().forEach(owned -> {
                    RoadCorridorPlanner.Intervention value = owned.intervention();
                    for (int y = value.minY(); y <= value.maxY(); y++) {
                        occupied.add(new CellPosition(value.x(), y, value.z()));
                    }
                });
                patch.surfaces().forEach(surface -> occupied.add(new CellPosition(
                        surface.surface().x(), surface.surface().bodyY(),
                        surface.surface().z())));
                require(!occupied.isEmpty() && !patch.sourceLinkIds().isEmpty(),
                        "S6 junction patch has no exact owned output");
                // The owner is the lexicographically smallest source link id. orElseThrow cannot
                // fire because a non-empty source list was required above.
                String owner = patch.sourceLinkIds().stream().sorted()
                        .findFirst().orElseThrow();
                String root = junctionGeometryRoot(patch.nodeId(), owner, occupied,
                        patch.rootSha256());
                junctionGeometries.add(new JunctionGeometry(patch.nodeId(), owner,
                        new ArrayList<>(occupied), patch.rootSha256(), root));
            }
            junctionGeometries.sort(Comparator.naturalOrder());
            protectedVolumes.sort(Comparator.naturalOrder());
        }

        /**
         * Checks every shared bridge support and terminal against its bridge and provider links, the
         * common node, the natural bearing and the provider cells already built.
         */
        private void requireSharedEndpointTerminals(
                Collection<RoadCorridorPlanner.SharedEndpointTerminal> terminals,
                Map<String, TerraceCorridorNetwork.Link> links,
                Map<String, LocalRoadEngineeringGeometry.Result> engineering,
                Map<CellPosition, TerraceCorridorNetwork.OwnedSurface> surfaces,
                Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> interventions) {
            // Nodes are indexed by id. If ids repeat, the later node replaces the earlier one.
            Map<String, TerraceCorridorNetwork.Node> nodes = new TreeMap<>();
            bound.roads().network().nodes().forEach(node -> nodes.put(node.id(), node));
            for (TerraceCorridorNetwork.Link link : links.values()) {
                RoadCorridorPlanner.SharedEndpointConstruction construction = link.validatedPlan()
                        .sharedEndpointConstruction();
                for (RoadCorridorPlanner.SharedEndpointSupport support : construction.supports()) {
                    countCorridorEdgeQuery();
                    TerraceCorridorNetwork.Link provider = links.get(support.providerLinkId());
                    TerraceCorridorNetwork.Node node = nodes.get(support.sharedNodeId());
                    RoadCorridorPlanner.ValidatedPlan originalBridge = construction.originalBridge();
                    // The bridge link and a distinct provider link must both end at the shared
                    // node. The provider must be an ordinary contour or switchback plan with no
                    // shared construction of its own. Both must be bound to this snapshot root,
                    // and all recorded original plan roots must still match.
                    ExactTerracedFunctionalGeometryClosure.require(provider != null && node != null
                            && originalBridge != null
                            && link.id().equals(support.bridgeLinkId()) && !provider.id().equals(link.id())
                            && node.position().equals(support.sharedEndpoint())
                            && (link.from().equals(node.id()) || link.to().equals(node.id()))
                            && (provider.from().equals(node.id()) || provider.to().equals(node.id()))
                            && !provider.validatedPlan().sharedEndpointConstruction().active()
                            && (provider.plan().variant() == RoadCorridorPlanner.Variant.CONTOUR
                            || provider.plan().variant() == RoadCorridorPlanner.Variant.SWITCHBACK)
                            && link.terrainRootSha256().equals(bound.snapshotRoot())
                            && provider.terrainRootSha256().equals(bound.snapshotRoot())
                            && originalBridge.geometryRootSha256()
                            .equals(support.originalBridge().geometryRootSha256())
                            && originalBridge.validationRootSha256()
                            .equals(support.originalBridge().validationRootSha256())
                            && provider.validatedPlan().geometryRootSha256()
                            .equals(support.provider().geometryRootSha256())
                            && provider.validatedPlan().validationRootSha256()
                            .equals(support.provider().validationRootSha256()),
                            "Shared bridge support lacks its original plans and actual common endpoint");
                    RoadCorridorPlanner.Surface surface = support.surface();
                    CellPosition position = new CellPosition(surface.x(), surface.bodyY(), surface.z());
                    TerraceCorridorNetwork.OwnedSurface owned = surfaces.get(position);
                    CorridorSurfaceProfile profile = corridorSurfaceProfiles.get(position);
                    // The support must be the full landing both links own. Its surface profile
                    // must already exist, so profiles have to be built before this check runs. The
                    // original bridge abutment must no longer be among the bridge link's
                    // interventions.
                    ExactTerracedFunctionalGeometryClosure.require(!surface.isLowerSlab() && owned != null
                            && profile != null && owned.surface().equals(surface)
                            && owned.sourceLinkIds().containsAll(List.of(link.id(), provider.id()))
                            && profile.position().equals(position) && profile.topHalfY() == surface.topHalfY()
                            && !link.plan().interventions().contains(support.originalAbutment()),
                            "Shared bridge support is not the actual common full landing");
                    RoadCorridorPlanner.Protection bearing = support.providerBearing();
                    ExactTerracedFunctionalGeometryClosure.require(requireDryKnown(new CellPosition(bearing.x(),
                            bearing.maxY(), bearing.z()), false) == RoadCorridorPlanner.Cell.BEARING,
                            "Shared bridge support lost its original natural bearing");
                    RoadCorridorPlanner.Intervention fill = support.providerFill();
                    // The range is inclusive. A fill with minY greater than maxY checks no cells.
                    for (int y = fill.minY(); y <= fill.maxY(); y++) {
                        countCorridorEdgeQuery();
                        CellPosition fillPosition = new CellPosition(fill.x(), y, fill.z());
                        // Only an owned intervention equal to the provider's recorded fill and
                        // listing the provider as a source qualifies. The first match is used, and
                        // a missing one fails with IllegalArgumentException.
                        TerraceCorridorNetwork.OwnedIntervention ownedFill = interventions
                                .getOrDefault(fillPosition, List.of()).stream()
                                .filter(candidate -> candidate.sourceLinkIds().contains(provider.id())
                                        && candidate.intervention().equals(fill)).findFirst()
                                .orElseThrow(() -> new IllegalArgumentException(
                                        "Shared bridge support has no provider fill"));
                        FunctionalCell cell = cells.preview(fillPosition);
                        // The engineering map must hold an entry for the owning link, because its
                        // root is required on the built cell.
                        ExactTerracedFunctionalGeometryClosure.require(cell != null
                                && cell.disposition() == CellDisposition.PLACE
                                && cell.roles().equals(List.of(CellRole.ROAD_SUPPORT))
                                && cell.ownerIds().containsAll(ownedFill.sourceLinkIds())
                                && cell.sourceEvidenceRootsSha256().contains(ownedFill.rootSha256())
                                && cell.sourceEvidenceRootsSha256()
                                .contains(engineering.get(ownedFill.ownerLinkId()).rootSha256()),
                                "Shared bridge support lacks its actual single built provider interval");
                    }
                }
            }
            for (RoadCorridorPlanner.SharedEndpointTerminal terminal : terminals) {
                countCorridorEdgeQuery();
                RoadCorridorPlanner.BridgeEdgeColumn edge = terminal.edge();
                CellPosition position = new CellPosition(edge.x(), edge.bodyY(), edge.z());
                RoadCorridorPlanner.Protection bearing = terminal.providerBearing();
                CellPosition bearingPosition = new CellPosition(bearing.x(), bearing.maxY(), bearing.z());
                ExactTerracedFunctionalGeometryClosure.requireSharedEndpointTerminal(terminal,
                        links.get(terminal.bridgeLinkId()), links.get(terminal.providerLinkId()),
                        nodes.get(terminal.sharedNodeId()), surfaces.get(position),
                        corridorSurfaceProfiles.get(position), requireDryKnown(bearingPosition, false),
                        bound.snapshotRoot());
                // A copy is taken so the terminal's own support list is not extended. The writes
                // are checked in order: supports, then the surface write, then the clearance.
                List<RoadCorridorPlanner.Intervention> providerWrites = new ArrayList<>(terminal.providerSupport());
                providerWrites.add(terminal.providerSurfaceWrite());
                providerWrites.add(terminal.providerClearance());
                for (RoadCorridorPlanner.Intervention write : providerWrites) {
                    for (int y = write.minY(); y <= write.maxY(); y++) {
                        countCorridorEdgeQuery();
                        CellPosition writePosition = new CellPosition(write.x(), y, write.z());
                        TerraceCorridorNetwork.OwnedIntervention ownedWrite = interventions
                                .getOrDefault(writePosition, List.of()).stream()
                                .filter(candidate -> candidate.sourceLinkIds()
                                        .contains(terminal.providerLinkId())
                                        && candidate.intervention().equals(write)).findFirst()
                                .orElseThrow(() -> new IllegalArgumentException(
                                        "Shared bridge terminal lacks its original provider intervention"));
                        FunctionalCell cell = cells.preview(writePosition);
                        // Only CLEARANCE writes must end as air. Every other provider action must
                        // end as placed material.
                        CellDisposition disposition = write.action() == RoadCorridorPlanner.Action.CLEARANCE
                                ? CellDisposition.CLEAR : CellDisposition.PLACE;
                        ExactTerracedFunctionalGeometryClosure.require(cell != null
                                && cell.disposition() == disposition
                                && cell.ownerIds().containsAll(ownedWrite.sourceLinkIds())
                                && cell.sourceEvidenceRootsSha256().contains(ownedWrite.rootSha256())
                                && cell.sourceEvidenceRootsSha256()
                                .contains(engineering.get(ownedWrite.ownerLinkId()).rootSha256()),
                                "Shared bridge terminal lost canonical provider cells, ownership or roots");
                        // Any action other than fill, surface or clearance fails the role check
                        // through the default branch.
                        boolean rolesMatch = switch (write.action()) {
                            case FILL -> cell.roles().equals(List.of(CellRole.ROAD_SUPPORT));
                            case SURFACE -> cell.roles().size() == 1
                                    && (cell.roles().contains(CellRole.ROAD_SURFACE)
                                    || cell.roles().contains(CellRole.SIDEWALK_SURFACE));
                            case CLEARANCE -> cell.roles().equals(List.of(CellRole.CLEARANCE_AIR));
                            default -> false;
                        };
                        ExactTerracedFunctionalGeometryClosure.require(rolesMatch,
                                "Shared bridge terminal changes its provider's functional road roles");
                    }
                }
            }
        }

        /**
         * Checks every shared bridge patch column, its transferred protections and the provider writes
         * it relies on, within a hard column budget.
         */
        private void requireSharedEndpointPatches(
                Collection<RoadCorridorPlanner.SharedEndpointPatch> patches,
                Map<String, TerraceCorridorNetwork.Link> links,
                Map<String, LocalRoadEngineeringGeometry.Result> engineering,
                Map<CellPosition, TerraceCorridorNetwork.OwnedSurface> surfaces,
                Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> interventions) {
            // Empty input returns before the node index is built.
            if (patches.isEmpty()) {
                return;
            }
            Map<String, TerraceCorridorNetwork.Node> nodes = new TreeMap<>();
            bound.roads().network().nodes().forEach(node -> nodes.put(node.id(), node));
            // Built lazily: only needed once a column transfers protections.
            Map<CellColumn, List<RoadCorridorPlanner.Protection>> protectionsByColumn = null;
            // The budget is shared across all patches, so it is a long. The count is bumped before
            // comparison, so column 4,000,001 is the first to fail.
            long columnCount = 0L;
            for (RoadCorridorPlanner.SharedEndpointPatch patch : patches) {
                countCorridorEdgeQuery();
                ExactTerracedFunctionalGeometryClosure.requireSharedEndpointPatch(patch,
                        links.get(patch.bridgeLinkId()), links.get(patch.providerLinkId()),
                        nodes.get(patch.sharedNodeId()), bound.snapshotRoot());
                for (RoadCorridorPlanner.SharedEndpointPatchColumn column : patch.columns()) {
                    countCorridorEdgeQuery();
                    ExactTerracedFunctionalGeometryClosure.require((columnCount += 1L) <= 4_000_000L,
                            "S8 shared bridge patch columns exceed their hard budget");
                    RoadCorridorPlanner.Surface surface = column.providerSurface();
                    CellPosition position = new CellPosition(surface.x(), surface.bodyY(), surface.z());
                    RoadCorridorPlanner.Protection bearing = column.providerBearing();
                    ExactTerracedFunctionalGeometryClosure.requireSharedEndpointPatchColumn(column,
                            patch.bridgeLinkId(), patch.providerLinkId(), surfaces.get(position),
                            corridorSurfaceProfiles.get(position),
                            requireDryKnown(new CellPosition(bearing.x(), bearing.maxY(), bearing.z()), false));
                    if (!column.transferredProtections().isEmpty()) {
                        // The index holds every protection of every link, keyed by column, and is
                        // built at most once per call.
                        if (protectionsByColumn == null) {
                            protectionsByColumn = new TreeMap<>();
                            for (TerraceCorridorNetwork.Link link : links.values()) {
                                countCorridorEdgeQuery();
                                for (RoadCorridorPlanner.Protection protection : link.plan().protections()) {
                                    countCorridorEdgeQuery();
                                    protectionsByColumn.computeIfAbsent(
                                            new CellColumn(protection.x(), protection.z()),
                                            ignored -> new ArrayList<>()).add(protection);
                                }
                            }
                        }
                        for (RoadCorridorPlanner.Protection transferred : column.transferredProtections()) {
                            for (int y = transferred.minY(); y <= transferred.maxY(); y++) {
                                countCorridorEdgeQuery();
                                CellPosition protectedPosition = new CellPosition(transferred.x(), y,
                                        transferred.z());
                                List<RoadCorridorPlanner.Protection> candidates = protectionsByColumn.getOrDefault(
                                        new CellColumn(protectedPosition.x(), protectedPosition.z()), List.of());
                                // This loop only counts one query per candidate, so counted work
                                // scales with the candidates inspected.
                                for (RoadCorridorPlanner.Protection ignored : candidates) {
                                    countCorridorEdgeQuery();
                                }
                                ExactTerracedFunctionalGeometryClosure.requireSharedEndpointProtectionTransfer(
                                        column, transferred, protectedPosition,
                                        requireDryKnown(protectedPosition, false), candidates);
                            }
                        }
                    }
                    // Fill, surface write and clearance are checked in that order. List.of rejects
                    // a null write with NullPointerException.
                    for (RoadCorridorPlanner.Intervention write : List.of(column.providerFill(),
                            column.providerSurfaceWrite(), column.providerClearance())) {
                        for (int y = write.minY(); y <= write.maxY(); y++) {
                            countCorridorEdgeQuery();
                            CellPosition writePosition = new CellPosition(write.x(), y, write.z());
                            TerraceCorridorNetwork.OwnedIntervention ownedWrite = interventions
                                    .getOrDefault(writePosition, List.of()).stream()
                                    .filter(candidate -> candidate.sourceLinkIds()
                                            .contains(patch.providerLinkId())
                                            && candidate.intervention().equals(write)).findFirst()
                                    .orElseThrow(() -> new IllegalArgumentException(
                                            "Shared bridge patch lacks its actual provider intervention"));
                            // Unlike the terminal path, a missing engineering owner here fails
                            // with this message.
                            LocalRoadEngineeringGeometry.Result owner = engineering.get(ownedWrite.ownerLinkId());
                            ExactTerracedFunctionalGeometryClosure.require(owner != null,
                                    "Shared bridge patch has no canonical provider engineering owner");
                            ExactTerracedFunctionalGeometryClosure.requireSharedEndpointProviderWrite(write,
                                    patch.bridgeLinkId(), patch.providerLinkId(), ownedWrite,
                                    cells.preview(writePosition), owner.rootSha256());
                        }
                    }
                }
            }
        }

        /**
         * Walks each surface or open-cut road column down through its subbase and records where the
         * finite road layer rests on air, or proves that it rests on bearing ground or an abutment.
         */
        private void deriveFiniteRoadLayerBases(Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actions,
                Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> interventions,
                Map<CellPosition, TerraceCorridorNetwork.OwnedSurface> surfaces,
                Map<String, TerraceCorridorNetwork.Link> links) {
            // With fill limits disabled, no finite layer bases are derived at all.
            if (!bound.roadLimits().fillLimits().enabled()) {
                return;
            }
            int foundationDepth = bound.roadLimits().foundationDepth();
            // Only a two- or three-block subbase is accepted.
            ExactTerracedFunctionalGeometryClosure.require(foundationDepth >= 2 && foundationDepth <= 3,
                    "Finite road layer requires the bound two/three-block subbase policy");
            for (Map.Entry<CellPosition, TerraceCorridorNetwork.OwnedSurface> entry : surfaces.entrySet()) {
                countCorridorEdgeQuery();
                CellPosition key = entry.getKey();
                TerraceCorridorNetwork.OwnedSurface owned = entry.getValue();
                RoadCorridorPlanner.Surface surface = owned.surface();
                // Only at-surface and open-cut columns carry a finite road layer; other segments
                // are skipped.
                if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) {
                    continue;
                }
                boolean surfaceAction = singleAction(actions, key, RoadCorridorPlanner.Action.SURFACE);
                boolean localDeck = singleAction(actions, key, RoadCorridorPlanner.Action.LOCAL_DECK);
                // Exactly one of SURFACE or LOCAL_DECK must hold; both or neither fails.
                ExactTerracedFunctionalGeometryClosure.require(surfaceAction != localDeck,
                        "Finite road layer lacks one exact S6 surface action");
                CorridorSurfaceProfile profile = corridorSurfaceProfiles.get(key);
                ExactTerracedFunctionalGeometryClosure.require(profile != null
                        && profile.topHalfY() == surface.topHalfY(),
                        "Finite road layer differs from its physical S6 surface");
                FunctionalCell cell = cells.preview(key);
                ExactTerracedFunctionalGeometryClosure.require(cell != null
                        && cell.disposition() == CellDisposition.PLACE && cell.roles().size() == 1
                        && cell.roles().stream()
                        .allMatch(role -> role == CellRole.ROAD_SURFACE || role == CellRole.SIDEWALK_SURFACE),
                        "Finite road layer surface has non-road semantics");
                RoadCorridorPlanner.Column column = bound.snapshot().column(surface.x(), surface.z());
                // Unknown terrain is rejected before any cell of the column is read.
                ExactTerracedFunctionalGeometryClosure.require(column.feature() != RoadCorridorPlanner.Feature.UNKNOWN,
                        "Finite road layer has unknown S4 terrain");
                if (localDeck) {
                    // A local deck must be a full cell over real fluid, with enough dry gap
                    // between the fluid top and the body. Example: bodyY 70 and fluidTopY 64 give
                    // 70 - 64 - 1 = 5 open cells (65..69), which must reach the bound minimum
                    // clearance.
                    ExactTerracedFunctionalGeometryClosure.require(!surface.isLowerSlab()
                            && column.fluidTopY() != Integer.MIN_VALUE && column.fluidTopY() < surface.bodyY()
                            && surface.bodyY() - column.fluidTopY() - 1
                            >= RoadCorridorPlanner.minimumLocalDeckClearance(bound.roadLimits()),
                            "Local deck differs from its proven full-cell wet geometry");
                    // Every retained cell between ground and deck must match the snapshot exactly:
                    // fluid up to fluidTopY, air above it. In the example, cells up to 64 are
                    // FLUID and 65..69 are AIR.
                    for (int y = column.groundY() + 1; y < surface.bodyY(); y++) {
                        countCorridorEdgeQuery();
                        RoadCorridorPlanner.Cell expected = y <= column.fluidTopY() ? RoadCorridorPlanner.Cell.FLUID
                                : RoadCorridorPlanner.Cell.AIR;
                        ExactTerracedFunctionalGeometryClosure.require(bound.snapshot()
                                .cell(surface.x(), y, surface.z()) == expected,
                                "Local deck retained column differs from exact S4 terrain");
                    }
                    requireExactLocalDeckEvidence(surface, owned, links, column);
                    // Math.subtractExact throws on int underflow instead of wrapping. Example:
                    // bodyY 70 with depth 3 forbids subbase writes at 67..69.
                    requireNoBuriedSubbaseWrites(actions, key, Math.subtractExact(surface.bodyY(), foundationDepth),
                            surface.bodyY() - 1);
                    addFiniteRoadLayerBase(key, cell, owned, links);
                    continue;
                }
                // Every wet column must have gone through the local deck branch above.
                ExactTerracedFunctionalGeometryClosure.require(column.fluidTopY() == Integer.MIN_VALUE,
                        "Finite road layer has wet S4 terrain without a typed local deck");
                // At-grade case: a full cell whose own body position is natural bearing ground,
                // with the column ground at or above it. No subbase may be written under it.
                if (!surface.isLowerSlab() && column.groundY() >= surface.bodyY() && bound.snapshot()
                        .cell(surface.x(), surface.bodyY(), surface.z()) == RoadCorridorPlanner.Cell.BEARING) {
                    requireNoBuriedSubbaseWrites(actions, key, Math.subtractExact(surface.bodyY(), foundationDepth),
                            surface.bodyY() - 1);
                    countCorridorEdgeQuery();
                    RoadCorridorPlanner.Cell below = bound.snapshot()
                            .cell(surface.x(), surface.bodyY() - 1, surface.z());
                    // Air directly under an at-grade bearing roof makes the surface cell itself
                    // the finite layer base. Bearing there needs no recorded base, and anything
                    // else fails.
                    if (below == RoadCorridorPlanner.Cell.AIR) {
                        addFiniteRoadLayerBase(key, cell, owned, links);
                        continue;
                    }
                    ExactTerracedFunctionalGeometryClosure.require(below == RoadCorridorPlanner.Cell.BEARING,
                            "At-grade finite road roof has unsuitable direct substrate");
                    continue;
                }
                // A lower slab starts the walk one cell below its body, so the body level is never
                // tested for it. Example: bodyY 70 and depth 2 walk 70..68 for a full cell and
                // 69..68 for a lower slab.
                int topY = surface.bodyY() - (surface.isLowerSlab() ? 1 : 0);
                int lowestY = Math.subtractExact(surface.bodyY(), foundationDepth);
                boolean supported = false;
                for (int y = topY; y >= lowestY; y--) {
                    countCorridorEdgeQuery();
                    CellPosition position = new CellPosition(surface.x(), y, surface.z());
                    // At body level only a full-cell SURFACE write counts as layer material. Below
                    // it, only a subbase write counts, and either must be a PLACE cell with
                    // exactly the matching road roles.
                    if (y == surface.bodyY()
                            ? !surface.isLowerSlab()
                            && singleAction(actions, position, RoadCorridorPlanner.Action.SURFACE)
                            : isSubbaseWrite(actions, position)) {
                        FunctionalCell written = cells.preview(position);
                        boolean topLayer = y == surface.bodyY();
                        ExactTerracedFunctionalGeometryClosure.require(written != null
                                && written.disposition() == CellDisposition.PLACE && (topLayer
                                ? written.roles().stream()
                                .allMatch(role -> role == CellRole.ROAD_SURFACE || role == CellRole.SIDEWALK_SURFACE)
                                : written.roles().equals(List.of(CellRole.ROAD_SUPPORT))),
                                "Finite road layer contains a non-full or shared write");
                        continue;
                    }
                    // An abutment is accepted only directly under the body. It ends the walk as
                    // fully supported, so no base is recorded.
                    if (y == surface.bodyY() - 1
                            && singleAction(actions, position, RoadCorridorPlanner.Action.ABUTMENT)) {
                        requireExactOwnedAbutmentSupport(surface, owned, column, actions, interventions, links);
                        supported = true;
                        break;
                    }
                    RoadCorridorPlanner.Cell natural = bound.snapshot()
                            .cell(position.x(), position.y(), position.z());
                    // Any cell in the walk that is neither written nor natural bearing is an
                    // internal gap. The message carries the full column state for diagnosis.
                    if (natural != RoadCorridorPlanner.Cell.BEARING) {
                        ExactTerracedFunctionalGeometryClosure.require(false,
                                "Finite road layer has an internal gap or unsuitable S4 cell; position="
                                + position + "; natural=" + natural + "; actions="
                                + String.valueOf(actions.get(position)) + "; planned_cell="
                                + cells.preview(position) + "; surface=" + surface + "; ground_y="
                                + column.groundY() + "; fluid_top_y=" + column.fluidTopY()
                                + "; foundation_depth=" + foundationDepth);
                        continue;
                    }
                    // Once natural bearing is reached, nothing below it down to lowestY may be a
                    // subbase write.
                    requireNoBuriedSubbaseWrites(actions, key, lowestY, y - 1);
                    supported = true;
                    break;
                }
                if (supported) {
                    continue;
                }
                // Reaching here means every cell from topY to lowestY was written. The lowest cell
                // must itself be a single-role ROAD_SUPPORT subbase write.
                CellPosition base = new CellPosition(surface.x(), lowestY, surface.z());
                FunctionalCell baseCell = cells.preview(base);
                ExactTerracedFunctionalGeometryClosure.require(baseCell != null
                        && baseCell.disposition() == CellDisposition.PLACE
                        && baseCell.roles().equals(List.of(CellRole.ROAD_SUPPORT)) && isSubbaseWrite(actions, base),
                        "Finite road layer has no exact lowest full subbase write");
                countCorridorEdgeQuery();
                // The substrate is read one below the lowest subbase, e.g. y 67 for bodyY 70 and
                // depth 3. Air makes that subbase the recorded base; bearing needs none; anything
                // else fails.
                RoadCorridorPlanner.Cell substrate = bound.snapshot().cell(base.x(), base.y() - 1, base.z());
                if (substrate == RoadCorridorPlanner.Cell.AIR) {
                    addFiniteRoadLayerBase(base, baseCell, owned, links);
                    continue;
                }
                ExactTerracedFunctionalGeometryClosure.require(substrate == RoadCorridorPlanner.Cell.BEARING,
                        "Finite road layer base has unsuitable S4 substrate");
            }
        }

        private void requireExactOwnedAbutmentSupport(RoadCorridorPlanner.Surface surface,
                                                     TerraceCorridorNetwork.OwnedSurface ownedSurface,
                                                     RoadCorridorPlanner.Column foundationBase,
                                                     Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell,
                                                     Map<CellPosition, List<TerraceCorridorNetwork.OwnedIntervention>> ownedByCell,
                                                     Map<String, TerraceCorridorNetwork.Link> linksById) {
            // The abutment fills the open interval between the foundation ground and the deck
            // body. For example, groundY 64 and bodyY 68 give layers 65 to 67. If bodyY is groundY
            // + 1, first is greater than last and no layers are recorded. Exact arithmetic throws
            // instead of wrapping at the int limits.
            int first = Math.addExact(foundationBase.groundY(), 1);
            int last = Math.subtractExact(surface.bodyY(), 1);
            // Record equality is used, so the owner link's plan must contain this exact
            // full-interval write, not a set of pieces that cover it.
            RoadCorridorPlanner.Intervention completeWrite = new RoadCorridorPlanner.Intervention(
                    surface.x(), first, last, surface.z(), RoadCorridorPlanner.Action.ABUTMENT);
            // The protection covers only the single foundation ground cell under the abutment.
            RoadCorridorPlanner.Protection solidParentheses = new RoadCorridorPlanner.Protection(
                    surface.x(), foundationBase.groundY(), foundationBase.groundY(), surface.z(),
                    RoadCorridorPlanner.ProtectionKind.ABUTMENT_SUPPORT);
            // Canonical ownership must be unique only at the topmost layer. Lower layers record
            // their owner count and, when there is exactly one owner, its root, and the terminal
            // check judges those values.
            List<TerraceCorridorNetwork.OwnedIntervention> owners = ownedByCell.getOrDefault(
                    new CellPosition(surface.x(), last, surface.z()), List.of());
            require(owners.size() == 1, "Typed bridge abutment has ambiguous canonical ownership");
            TerraceCorridorNetwork.OwnedIntervention owner = owners.getFirst();
            // The link may be absent. The two plan-membership flags then become false here, and no
            // exception is thrown at this point.
            TerraceCorridorNetwork.Link ownerLink = linksById.get(ownedSurface.ownerLinkId());
            List<ExactAbutmentLayerEvidence> layers = new ArrayList<>();
            for (int y = first; y <= last; y++) {
                countCorridorEdgeQuery();
                CellPosition cellPosition = new CellPosition(surface.x(), y, surface.z());
                List<TerraceCorridorNetwork.OwnedIntervention> cellOwners =
                        ownedByCell.getOrDefault(cellPosition, List.of());
                // Every layer must already hold functional geometry, so abutment cells have to be
                // added before this check runs.
                FunctionalCell cell = cells.preview(cellPosition);
                require(cell != null, "Typed bridge abutment interval lacks functional geometry");
                layers.add(new ExactAbutmentLayerEvidence(y,
                        actionsByCell.getOrDefault(cellPosition, EnumSet.noneOf(RoadCorridorPlanner.Action.class)),
                        cellOwners.size(),
                        cellOwners.size() == 1 ? cellOwners.getFirst().rootSha256() : null,
                        cell, bound.snapshot().cell(cellPosition.x(), cellPosition.y(), cellPosition.z())));
            }
            requireExactOwnedAbutmentSupportTerminal(new ExactAbutmentTerminalEvidence(
                    ownedSurface, foundationBase, bound.snapshot().cell(
                            surface.x(), foundationBase.groundY(), surface.z()),
                    owner.ownerLinkId(), owner.sourceLinkIds(), owner.intervention(), owner.rootSha256(),
                    ownerLink != null && ownerLink.plan().interventions().contains(completeWrite),
                    ownerLink != null && ownerLink.plan().protections().contains(solidParentheses),
                    layers));
        }

        private void addFiniteRoadLayerBase(CellPosition position, FunctionalCell preparedAir,
                                           TerraceCorridorNetwork.OwnedSurface surface,
                                           Map<String, TerraceCorridorNetwork.Link> linksById) {
            TerraceCorridorNetwork.Link link = linksById.get(surface.ownerLinkId());
            require(link != null, "Finite road layer names an unknown S6 owner");
            // The prepared air's evidence list is copied, so appending here does not change it.
            // The order is prepared roots, surface root, link validation root, snapshot root, then
            // road root.
            List<String> evidence = new ArrayList<>(preparedAir.sourceEvidenceRootsSha256());
            evidence.add(surface.rootSha256());
            evidence.add(link.validatedPlan().validationRootSha256());
            evidence.add(bound.snapshotRoot());
            evidence.add(bound.roadRoot());
            add(position, CellRole.FINITE_ROAD_LAYER_BASE, CellDisposition.PLACE,
                    preparedAir.ownerIds(), evidence, WorkKind.CORRIDOR);
        }

        private static void requireExactLocalDeckEvidence(
                RoadCorridorPlanner.Surface surface,
                TerraceCorridorNetwork.OwnedSurface surfaceEvidence,
                Map<String, TerraceCorridorNetwork.Link> linksById,
                RoadCorridorPlanner.Column column) {
            TerraceCorridorNetwork.Link link = linksById.get(surfaceEvidence.ownerLinkId());
            require(link != null, "Local deck names an unknown S6 owner");
            RoadCorridorPlanner.Intervention deckWrite =
                    new RoadCorridorPlanner.Intervention(surface.x(), surface.bodyY(), surface.bodyY(),
                    surface.z(), RoadCorridorPlanner.Action.LOCAL_DECK);
            // The column between ground and deck must be kept as FLOW, and the deck write must be
            // exactly one layer at bodyY. Both must appear in the owner's plan.
            RoadCorridorPlanner.Protection retainedColumn =
                    new RoadCorridorPlanner.Protection(surface.x(), Math.addExact(column.groundY(), 1),
                    Math.subtractExact(surface.bodyY(), 1), surface.z(),
                    RoadCorridorPlanner.ProtectionKind.FLOW);
            require(link.plan().interventions().contains(deckWrite)
                    && link.plan().protections().contains(retainedColumn),
                    "Local deck lacks its exact typed write or retained-column evidence");
        }

        /**
         * The range is inclusive, and it is empty when firstWrittenY is greater than naturalRoofY.
         * A cell with no actions passes. Any FILL or FOUNDATION fails the check, even when it is
         * mixed with other actions.
         */
        private static void requireNoBuriedSubbaseWrites(
                Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell,
                CellPosition surface, int firstWrittenY, int naturalRoofY) {
            for (int y = firstWrittenY; y <= naturalRoofY; y++) {
                EnumSet<RoadCorridorPlanner.Action> actions = actionsByCell.get(
                        new CellPosition(surface.x(), y, surface.z()));
                require(actions == null || (!actions.contains(RoadCorridorPlanner.Action.FILL)
                        && !actions.contains(RoadCorridorPlanner.Action.FOUNDATION)),
                        "Finite road layer writes below a preserved natural roof");
            }
        }

        /**
         * This returns true only when FILL or FOUNDATION is the cell's sole action. A cell with
         * mixed actions does not count, unlike the check above.
         */
        private static boolean isSubbaseWrite(
                Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell, CellPosition position) {
            EnumSet<RoadCorridorPlanner.Action> actions = actionsByCell.get(position);
            return actions != null && actions.size() == 1
                    && (actions.contains(RoadCorridorPlanner.Action.FILL)
                    || actions.contains(RoadCorridorPlanner.Action.FOUNDATION));
        }

        private static boolean singleAction(
                Map<CellPosition, EnumSet<RoadCorridorPlanner.Action>> actionsByCell,
                CellPosition position, RoadCorridorPlanner.Action action) {
            EnumSet<RoadCorridorPlanner.Action> actions = actionsByCell.get(position);
            return actions != null && actions.size() == 1 && actions.contains(action);
        }

        private void deriveAccess() {
            // Connectors and both pad indexes must already be filled in. Empty inputs are rejected
            // rather than yielding zero access geometry.
            require(!connectorsById.isEmpty() && !accessSurfacePadIds.isEmpty()
                            && !accessReplacementPadIds.isEmpty(),
                    "S7 access surface index was not prepared before pad earthwork");
            TreeSet<CellPosition> sidewalkAndRoad = new TreeSet<>(roadSurfaceMask);
            sidewalkAndRoad.addAll(sidewalkSurfaceMask);
            // Both sides are compared as sets, so the road and sidewalk surfaces together must
            // equal the prepared road-join mask exactly, with nothing extra and nothing missing.
            require(sidewalkAndRoad.equals(new TreeSet<>(preparedOrdinaryRoadSurfaceMask)),
                    "Prepared S6 road-join mask differs from emitted ordinary road geometry");
            // Connectors are processed in id order, because the map is a TreeMap.
            for (ConnectorEvidence evidence : connectorsById.values()) {
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = evidence.connector();
                // A connector is accepted only if it is three blocks wide, has one band per
                // centerline station, has a root equal to its canonical root, and is bound to this
                // road receipt and this network.
                require(connector.widthBlocks() == 3 && connector.widthBands().size() == connector.centerline().size()
                                && connector.rootSha256().equals(connector.canonicalRootSha256())
                                && connector.exactRoadNetworkReceiptRootSha256().equals(bound.roadRoot())
                                && connector.roadNetworkRootSha256().equals(bound.roads().network().rootSha256()),
                        "S7 connector breaks width or S6 root binding");
                ExactAuthoredPublicAccessClosure.PadAccessBinding binding = bound.bindingsByPad().get(connector.padId());
                require(binding != null && binding.accessNodeId().equals(connector.accessNodeId())
                                && binding.accessNodeRootSha256().equals(connector.accessNodeRootSha256())
                                && binding.networkNodeRootSha256().equals(connector.networkNodeRootSha256()),
                        "S7 connector differs from its exact pad/access-node binding");
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port = requireSidewalkHandoff(connector);
                // An entrance throat is derived only for connectors that carry entrance access.
                if (evidence.entranceAccess() != null) {
                    deriveEntranceThroat(evidence, connector, port.rootSha256());
                }
                validateConnectorLandings(connector);
                List<CellPosition> created = new ArrayList<>();
                List<CellPosition> support = new ArrayList<>();
                List<CellPosition> clearance = new ArrayList<>();
                List<CellPosition> stair = new ArrayList<>();
                List<OrientedStair> orientedStairs = new ArrayList<>();
                List<CellPosition> landing = new ArrayList<>();
                List<CellPosition> guard = new ArrayList<>();
                TreeSet<CellPosition> accessSurface = new TreeSet<>();
                Map<Integer, CityBuildingMetadataAdapter.Direction> facings = stairFacings(connector);
                TreeMap<CellPosition, Boolean> bandKinds = new TreeMap<>();
                TreeMap<CellPosition, CityBuildingMetadataAdapter.Direction> stairFacingByCell = new TreeMap<>();
                TreeSet<CellPosition> plannedLandingCells = connector.landings().stream()
                        .flatMap(item -> item.surfaceCells().stream())
                        .map(ExactTerracedFunctionalGeometryClosure::cell)
                        .collect(Collectors.toCollection(TreeSet::new));
                for (int stationIndex = 0; stationIndex < connector.widthBands().size(); stationIndex++) {
                    ExactAuthoredPublicAccessClosure.ConnectorBand band = connector.widthBands().get(stationIndex);
                    // Bands must be listed in station order, and each band must hold three
                    // distinct cells.
                    require(band.stationIndex() == stationIndex && band.surfaceCells().size() == 3
                                    && new HashSet<>(band.surfaceCells()).size() == 3,
                            "S7 connector band is not exactly three cells wide");
                    // A null facing marks a level band. A non-null facing marks a stair band with
                    // that ascent.
                    CityBuildingMetadataAdapter.Direction bandFacing = facings.get(stationIndex);
                    for (CatalogPlacementTransform.WorldPosition worldPosition : band.surfaceCells()) {
                        CellPosition position = new CellPosition(worldPosition.x(), worldPosition.y(), worldPosition.z());
                        // A cell can lie in several overlapping bands or landings. Clearance air
                        // and support are derived only the first time a cell joins this
                        // connector's surface, while the surface role is written on every visit.
                        boolean newSurface = accessSurface.add(position);
                        // The flag is true for a stair band and false for a level band. A cell
                        // shared by overlapping bands must get the same kind from each of them.
                        Boolean previousKind = bandKinds.putIfAbsent(position, bandFacing != null);
                        require(previousKind == null || previousKind == (bandFacing != null),
                                "Overlapping S7 bands disagree on stair/level semantics");
                        requireDryKnown(position, true);
                        // Stair semantics take precedence over a planned landing at the same cell.
                        CellRole role = bandFacing != null
                                ? CellRole.STAIR_SURFACE
                                : plannedLandingCells.contains(position)
                                ? CellRole.LANDING_SURFACE : CellRole.CONNECTOR_SURFACE;
                        // Stair cells are always placed; other cells may adopt an existing finite road surface.
                        List<String> roots = List.of(connector.rootSha256(), evidence.authoredRoot(), port.rootSha256());
                        if (role == CellRole.STAIR_SURFACE
                                || !adoptFiniteRoadSurfaceTerminal(position, connector.padId(), roots)) {
                            add(position, role, CellDisposition.PLACE, List.of(connector.padId()), roots,
                                    WorkKind.ACCESS);
                        }
                        if (newSurface) {
                            created.add(position);
                        }
                        accessSurfaceMask.add(position);
                        if (role == CellRole.STAIR_SURFACE) {
                            stair.add(position);
                            // The first band to reach a stair cell fixes its ascent. Any later
                            // band that covers the cell must agree, so each cell yields exactly
                            // one OrientedStair.
                            CityBuildingMetadataAdapter.Direction canonicalAscent = stairFacingByCell.putIfAbsent(
                                    position, bandFacing);
                            require(canonicalAscent == null || canonicalAscent == bandFacing,
                                    "Overlapping S7 stair bands disagree on ascent direction");
                        }
                        if (role == CellRole.LANDING_SURFACE) {
                            landing.add(position);
                        }
                        if (newSurface) {
                            // Two air cells above each new surface cell are cleared. A surface at
                            // y 70 clears 71 and 72.
                            for (int y = 1; y <= 2; y++) {
                                CellPosition air = new CellPosition(position.x(), Math.addExact(position.y(), y), position.z());
                                requireDryKnown(air, true);
                                add(air, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                                        List.of(connector.padId()), List.of(connector.rootSha256(), evidence.authoredRoot(),
                                                port.rootSha256()), WorkKind.ACCESS);
                                clearance.add(air);
                            }
                            support.addAll(deriveAccessSupport(position, connector.padId(),
                                    List.of(connector.rootSha256(), evidence.authoredRoot(), port.rootSha256())));
                        }
                    }
                }
                // Landing reservations run after every band. Cells a band has already emitted are
                // not new, so they get no second clearance or support. They are still written or
                // adopted as landing surface with the reservation root added to their evidence.
                for (ExactAuthoredPublicAccessClosure.ConnectorLanding reservation : connector.landings()) {
                    for (CatalogPlacementTransform.WorldPosition worldPosition : reservation.surfaceCells()) {
                        CellPosition position = cell(worldPosition);
                        boolean newSurface = accessSurface.add(position);
                        requireDryKnown(position, true);
                        List<String> landingRoots = List.of(connector.rootSha256(), reservation.rootSha256(),
                                evidence.authoredRoot(), port.rootSha256());
                        if (!adoptFiniteRoadSurfaceTerminal(position, connector.padId(), landingRoots)) {
                            add(position, CellRole.LANDING_SURFACE, CellDisposition.PLACE,
                                    List.of(connector.padId()), landingRoots, WorkKind.ACCESS);
                        }
                        landing.add(position);
                        if (!newSurface) {
                            continue;
                        }
                        created.add(position);
                        for (int y = 1; y <= 2; y++) {
                            CellPosition air = new CellPosition(position.x(), Math.addExact(position.y(), y), position.z());
                            requireDryKnown(air, true);
                            add(air, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                                    List.of(connector.padId()), List.of(connector.rootSha256(), reservation.rootSha256(),
                                            evidence.authoredRoot(), port.rootSha256()), WorkKind.ACCESS);
                            clearance.add(air);
                        }
                        support.addAll(deriveAccessSupport(position, connector.padId(),
                                List.of(connector.rootSha256(), reservation.rootSha256(),
                                        evidence.authoredRoot(), port.rootSha256())));
                    }
                }
                // Iterating the TreeMap yields the oriented stairs in position order, one per
                // stair cell.
                stairFacingByCell.forEach((position, facing) -> orientedStairs.add(new OrientedStair(
                        position, facing, orientedStairRoot(connector.rootSha256(), position, facing))));
                // Guards are derived only after the whole connector surface and its support are
                // known.
                guard.addAll(deriveAccessGuards(connector, accessSurface, evidence.authoredRoot(), port.rootSha256(), support));
                String accessRoot = accessGeometryRoot(connector.id(), connector.padId(), evidence.authoredRoot(),
                        port.rootSha256(), created, support, clearance, stair, orientedStairs, landing, guard);
                // The width 3 here matches the width enforced on every connector above.
                accessGeometries.add(new AccessGeometry(connector.id(), connector.padId(), evidence.authoredRoot(),
                        port.rootSha256(), 3, created, support, clearance, stair, orientedStairs, landing, guard, accessRoot));
            }
            // Sorting after the loop makes the output order independent of connector iteration.
            // Throat geometries come from deriveEntranceThroat.
            throatGeometries.sort(Comparator.naturalOrder());
            accessGeometries.sort(Comparator.naturalOrder());
            // Every public-space pad must have base cells, clearance cells and an access id. Other
            // pad kinds are skipped.
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad) {
                    List<CellPosition> base = publicBaseCells.get(pad.id());
                    List<CellPosition> clearance = publicClearanceCells.get(pad.id());
                    String accessId = publicAccessIds.get(pad.id());
                    require(base != null && clearance != null && accessId != null,
                            "Public-space pad lacks base, clearance or exact public access");
                    String root = publicSpaceGeometryRoot(pad.id(), publicPad.publicSpaceKind().name(), base, clearance, accessId);
                    publicSpaceGeometries.add(new PublicSpaceGeometry(pad.id(), publicPad.publicSpaceKind().name(),
                            base, clearance, accessId, root));
                }
            }
            // Public-space geometry is sorted because the iteration order of padsById is not
            // relied on.
            publicSpaceGeometries.sort(Comparator.naturalOrder());
        }

        private void prepareAccessSurfaceIndex() {
            // Guard for a one-time build: every index filled below must still be empty.
            require(connectorsById.isEmpty() && accessSurfacePadIds.isEmpty()
                    && accessReplacementPadIds.isEmpty()
                    && accessSupportPlans.isEmpty() && publicWalkSupportPadIds.isEmpty()
                    && publicGuardConstructionPadIds.isEmpty()
                    && finiteAccessLandingRoots.isEmpty()
                    && preparedOrdinaryRoadSurfaceMask.isEmpty()
                    && preparedFiniteRoadSurfaceHandoffs.isEmpty()
                    && preparedAccessGuards.isEmpty(),
                    "S7 access surface index may be prepared exactly once");
            // Runs first because guard planning reads the ordinary-road mask built here.
            prepareOrdinaryRoadSurfaceIndex();
            for (var access : bound.accessByPad().values()) {
                for (var entrance : access.entrances()) {
                    putConnector(connectorsById, entrance.publicNetworkConnector(),
                            entrance.rootSha256(), entrance);
                }
            }
            for (var access : bound.publicSpacesByPad().values()) {
                putConnector(connectorsById, access.publicNetworkConnector(),
                        access.rootSha256(), null);
                publicAccessIds.put(access.padId(), access.publicNetworkConnector().id());
            }
            // At least one entrance or public-space connector is required.
            require(!connectorsById.isEmpty(), "S7 access surface index is empty");
            for (var evidence : connectorsById.values()) {
                var connector = evidence.connector();
                // A connector is indexed only with its canonical root and a pad known to S5.
                require(connector.rootSha256().equals(connector.canonicalRootSha256())
                        && bound.padsById().containsKey(connector.padId()),
                        "S7 indexed connector is non-canonical or outside S5");
                // Only entrance connectors carry throat evidence. Public-space connectors are
                // stored with null.
                if (evidence.entranceAccess() != null) {
                    require(evidence.entranceAccess().entranceThroat().padId()
                            .equals(connector.padId()),
                            "S7 indexed entrance throat differs from its connector pad");
                    evidence.entranceAccess().entranceThroat().centerline()
                            .forEach(position -> registerAccessSurface(cell(position),
                                    connector.padId()));
                }
                evidence.connector().widthBands().forEach(band -> band.surfaceCells()
                        .forEach(position -> registerAccessSurface(cell(position),
                                connector.padId())));
                evidence.connector().landings().forEach(landing -> landing.surfaceCells()
                        .forEach(position -> registerAccessSurface(cell(position),
                                connector.padId())));
                evidence.connector().landings().forEach(landing -> registerFiniteAccessLanding(
                        connector, landing));
            }
            // Surface plans (level 0) are stored before guard plans (level 1), so a guard base can
            // be compared against existing plans.
            prepareIndexedAccessSupportPlans();
            prepareAccessGuardPlans();
            preparePublicGuardConstructionIndex();
        }

        /** Indexes ordinary-road surface cells and the finite sidewalk handoffs on them. */
        private void prepareOrdinaryRoadSurfaceIndex() {
            // One landing cell can serve several sidewalk ports, so each cell maps to a list.
            var portsByCell = new TreeMap<CellPosition,
                    List<ExactTerracedLocalRoadNetworkSolver.SidewalkPort>>();
            for (var port : bound.sidewalkPortsByPad().values()) {
                for (var sidewalk : port.connectorEndLandingSurfaceCells()) {
                    countCorridorEdgeQuery();
                    portsByCell.computeIfAbsent(new CellPosition(sidewalk.x(), sidewalk.y(),
                            sidewalk.z()), ignored -> new ArrayList<>()).add(port);
                }
            }
            for (var owned : bound.roads().network().ownedSurfaces()) {
                var surface = owned.surface();
                // Only SURFACE and OPEN_CUT segments count as ordinary road surface. Other
                // segments are ignored.
                if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) continue;
                var key = new CellPosition(surface.x(), surface.bodyY(), surface.z());
                preparedOrdinaryRoadSurfaceMask.add(key);
                var linkedPorts = portsByCell.get(key);
                // Handoffs are considered only where a sidewalk landing meets this cell, fill
                // limits are on, and the surface is not a lower slab.
                if (linkedPorts != null && bound.roadLimits().fillLimits().enabled()
                        && !surface.isLowerSlab()) {
                    countCorridorEdgeQuery();
                    var column = bound.snapshot().column(key.x(), key.z());
                    // Records a handoff only for a dry column (no fluid top) whose ground reaches
                    // this Y, where the surface cell bears and the cell below is air, so the road
                    // surface bridges a gap.
                    if (column.fluidTopY() == Integer.MIN_VALUE
                            && column.groundY() >= key.y()
                            && requireDryKnown(key, false) == RoadCorridorPlanner.Cell.BEARING
                            && requireDryKnown(new CellPosition(key.x(), key.y() - 1, key.z()),
                                    false) == RoadCorridorPlanner.Cell.AIR) {
                        for (var port : linkedPorts) {
                            require(owned.sourceLinkIds().contains(port.accessLinkId()),
                                    "Finite sidewalk handoff lacks its S6 contributing access link");
                            // One handoff per pad and surface cell. A second S6 owner for the same
                            // pair is rejected.
                            require(preparedFiniteRoadSurfaceHandoffs.put(
                                    new AccessSupportKey(port.padId(), key, 0), owned) == null,
                                    "Finite sidewalk handoff has repeated canonical S6 ownership");
                        }
                        // 9 cells per END landing times 4096 gives 36,864 handoffs at most.
                        require(preparedFiniteRoadSurfaceHandoffs.size()
                                <= Math.multiplyExact(9, 4096),
                                "Finite sidewalk handoff exceeds the existing exact END-landing bound");
                    }
                }
                // Checked after each owned surface, so an oversized network fails before it is
                // fully indexed.
                require(preparedOrdinaryRoadSurfaceMask.size() <= 4_000_000L,
                        "Prepared ordinary-road join mask exceeds its hard budget");
            }
            // A road network with no ordinary surface cannot be joined, so it is rejected.
            require(!preparedOrdinaryRoadSurfaceMask.isEmpty(),
                    "Prepared ordinary-road join mask is empty");
        }

        private void prepareAccessGuardPlans() {
            require(targetColumnsPrepared && preparedAccessGuards.isEmpty(),
                    "S7 access guards require the S5 target index and may be prepared exactly once");
            var guardCandidates = new TreeMap<String, TreeSet<CellPosition>>();
            var guardConnectors = new TreeMap<CellPosition, TreeSet<String>>();
            var guardPads = new TreeMap<CellPosition, TreeSet<String>>();
            for (var evidence : connectorsById.values()) {
                var connector = evidence.connector();
                var surface = connectorSurface(connector);
                var guards = new TreeSet<CellPosition>();
                visitRequiredAccessGuards(surface, accessSurfaceMask,
                        preparedOrdinaryRoadSurfaceMask,
                        (surfaceCell, guard) -> naturalGround(guard.x(), guard.z(),
                                surfaceCell, connector.padId()),
                        (ignoredSurface, guard) -> {
                            // A guard reached from several surface cells is checked and indexed
                            // only once per connector.
                            if (!guards.add(guard)) return;
                            require(!insideNativeReservation(guard),
                                    "Prepared connector edge guard intersects native payload/basement");
                            requireDryKnown(guard, true);
                            // Every connector and pad claiming a guard is recorded, because
                            // shadowing is decided against all of these claims.
                            guardConnectors.computeIfAbsent(guard, ignored -> new TreeSet<>())
                                    .add(connector.id());
                            guardPads.computeIfAbsent(guard, ignored -> new TreeSet<>())
                                    .add(connector.padId());
                        }, ignored -> countCorridorEdgeQuery());
                require(guardCandidates.put(connector.id(), guards) == null,
                        "S7 connector guard candidates are repeated");
            }
            // Runs as a second pass so shadowing sees the guard claims of every connector, not
            // just those visited so far.
            for (var candidate : guardCandidates.entrySet()) {
                var connector = connectorsById.get(candidate.getKey()).connector();
                var accepted = new TreeSet<CellPosition>();
                var provisionalFullSupport = new TreeMap<CellPosition, CellPosition>();
                for (var guard : candidate.getValue().descendingSet()) {
                    // Candidates are walked in descending order; shadowed guards are skipped.
                    if (lowerAccessGuardIsShadowed(connector.id(), connector.padId(), guard,
                            provisionalFullSupport, guardConnectors, guardPads)) {
                        continue;
                    }
                    accepted.add(guard);
                    registerAccessReplacement(connector.padId(), guard);
                    // The base sits directly below the guard. subtractExact throws instead of
                    // wrapping at the lowest Y.
                    var support = new CellPosition(guard.x(), Math.subtractExact(guard.y(), 1),
                            guard.z());
                    require(!insideNativeReservation(support),
                            "Prepared connector edge-guard base intersects native payload/basement");
                    var supportStaticCell = requireDryKnown(support, true);
                    var disposition = accessSupportDispositionAfterOwnPublicPadCut(
                            connector.padId(), support, supportStaticCell);
                    // Write authority is demanded only where a block is placed. Verified or cut
                    // bases are not written here.
                    if (disposition == CellDisposition.PLACE) {
                        require(bound.snapshot().mayWriteCell(support.x(), support.y(),
                                support.z()), "Prepared connector edge-guard base replacement escapes exact intervention authority");
                    }
                    // The base is claimed as a replacement even when it only needs verifying.
                    registerAccessReplacement(connector.padId(), support);
                    registerFullGuardSupport(provisionalFullSupport, support, guard);
                    if (disposition != CellDisposition.VERIFY) {
                        // Level 1 keeps a guard base apart from a level-0 surface plan at the same
                        // cell and pad.
                        var supportKey = new AccessSupportKey(connector.padId(), support, 1);
                        var plan = prepareBearingAccessSupportPlan(support, connector.padId(), 1);
                        // Connectors of one pad may share a guard base, but only if they derive
                        // the same support plan for it.
                        var previous = accessSupportPlans.putIfAbsent(supportKey, plan);
                        require(previous == null || previous.equals(plan),
                                "Prepared S7 guard support differs at a shared base");
                        for (var cell : plan) {
                            registerAccessReplacement(connector.padId(), cell.position());
                            registerFullGuardSupport(provisionalFullSupport, cell.position(), guard);
                        }
                    }
                }
                // List.copyOf keeps the TreeSet's ascending order, so plans are deterministic.
                require(preparedAccessGuards.put(connector.id(), List.copyOf(accepted)) == null,
                        "Prepared S7 connector guard plan is repeated");
                require(preparedAccessGuards.size() <= 4096,
                        "Prepared S7 connector guard-plan budget exceeded");
            }
            // Every indexed connector must end with a plan, even an empty one.
            require(preparedAccessGuards.keySet().equals(connectorsById.keySet()),
                    "Prepared S7 connector guard closure is incomplete");
        }

        private void registerFullGuardSupport(
                final Map<CellPosition, CellPosition> provisionalFullSupport,
                final CellPosition support, final CellPosition guard) {
            // Within one connector, a support cell may back only one guard. Re-registering it for
            // the same guard is allowed.
            var previous = provisionalFullSupport.putIfAbsent(support, guard);
            require(previous == null || previous.equals(guard),
                    "Prepared access guards claim one full support cell from different guards");
            require(provisionalFullSupport.size() <= 4_000_000L,
                    "Prepared access-guard full-support closure exceeds its hard budget");
        }

        private void registerAccessReplacement(final String padId, final CellPosition position) {
            accessReplacementPadIds.computeIfAbsent(position, ignored -> new TreeSet<>())
                    .add(requireId(padId, "access replacement pad"));
            require(accessReplacementPadIds.size() <= 4_000_000L,
                    "Prepared access replacement index exceeds its hard budget");
        }

        private static TreeSet<CellPosition> connectorSurface(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector) {
            // A no-op callback, so only the cell set is used.
            return connectorSurfaceCells(connector, ignored -> { });
        }

        private void registerAccessSurface(CellPosition position, String padId) {
            // Counts every visit, repeats included, so the budget bounds work and not just
            // distinct cells.
            accessSurfaceIndexVisits = Math.addExact(accessSurfaceIndexVisits, 1L);
            require(accessSurfaceIndexVisits <= 4_000_000L,
                    "Access surface pre-index visit budget exceeded");
            accessSurfaceMask.add(position);
            accessSurfaceColumns.add(new CellColumn(position.x(), position.z()));
            var safePadId = requireId(padId, "access surface pad");
            boolean added = accessSurfacePadIds.computeIfAbsent(position,
                    ignored -> new TreeSet<>()).add(safePadId);
            // Each surface cell is also claimed as a replacement by its pad.
            accessReplacementPadIds.computeIfAbsent(position, ignored -> new TreeSet<>())
                    .add(safePadId);
            // A repeated claim by the same pad is accepted. The cell must still list that pad.
            require(added || accessSurfacePadIds.get(position).contains(safePadId),
                    "S7 access surface ownership index lost its repeated claim");
            // Columns are capped far lower (131,072) than cells.
            require(accessSurfaceMask.size() <= 4_000_000L
                    && accessSurfaceColumns.size() <= 131_072
                    && accessSurfacePadIds.size() <= 4_000_000L
                    && accessReplacementPadIds.size() <= 4_000_000L
                    && finiteAccessLandingRoots.size() <= 4_000_000L,
                    "Access surface index exceeds its hard budget");
        }

        /**
         * Checks that a landing is one 3x3 same-Y plane and records its center cell together with
         * the connector and landing roots.
         */
        private void registerFiniteAccessLanding(
                final ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                final ExactAuthoredPublicAccessClosure.ConnectorLanding landing) {
            // Collecting into a TreeSet drops duplicates, so the size check counts distinct cells.
            var cells = landing.surfaceCells().stream()
                    .map(ExactTerracedFunctionalGeometryClosure::cell)
                    .collect(Collectors.toCollection(TreeSet::new));
            require(cells.size() == 9, "Finite access landing candidate is not its exact 3x3 S7 landing");
            int minX = cells.stream().mapToInt(CellPosition::x).min().orElseThrow();
            int maxX = cells.stream().mapToInt(CellPosition::x).max().orElseThrow();
            int minZ = cells.stream().mapToInt(CellPosition::z).min().orElseThrow();
            int maxZ = cells.stream().mapToInt(CellPosition::z).max().orElseThrow();
            var y = cells.first().y();
            // Nine distinct cells spanning exactly 2 in X and Z on one Y fill the 3x3 box. For
            // example, X 10..12 and Z 5..7 give the center (11, y, 6).
            require(Math.subtractExact(maxX, minX) == 2
                    && Math.subtractExact(maxZ, minZ) == 2
                    && cells.stream().allMatch(cell -> cell.y() == y),
                    "Finite access landing candidate is not one exact 3x3 S7 plane");
            var guard = new CellPosition(Math.addExact(minX, 1), y, Math.addExact(minZ, 1));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    require(cells.contains(new CellPosition(Math.addExact(guard.x(), dx),
                            guard.y(), Math.addExact(guard.z(), dz))),
                            "Finite access landing candidate is not centered on its 3x3 ring");
                }
            }
            // Level 0 keys the landing center. Repeated landings at one center add their roots to
            // the same set.
            var key = new AccessSupportKey(connector.padId(), guard, 0);
            var roots = finiteAccessLandingRoots.computeIfAbsent(key, ignored -> new TreeSet<>());
            roots.add(connector.rootSha256());
            roots.add(landing.rootSha256());
            require(finiteAccessLandingRoots.size() <= 4_000_000L,
                    "Finite access landing candidate budget exceeded");
        }

        /**
         * Prepares a bearing support plan for every indexed access surface cell; cells without
         * bearing fall back to a finite access-layer plan.
         */
        private void prepareIndexedAccessSupportPlans() {
            var deferredFailures = new TreeMap<AccessSupportKey, AccessSupportBearingFailure>();
            for (var anchor : accessSurfacePadIds.entrySet()) {
                for (var padId : anchor.getValue()) {
                    var key = new AccessSupportKey(padId, anchor.getKey(), 0);
                    try {
                        require(accessSupportPlans.put(key,
                                prepareBearingAccessSupportPlan(key.surface(), key.padId(), 0)) == null,
                                "S7 access support plan is repeated");
                    } catch (AccessSupportBearingFailure missingBearing) {
                        require(deferredFailures.put(key, missingBearing) == null,
                                "S7 access support failure is repeated");
                    }
                }
            }
            // Finite plans are prepared only after every bearing-backed plan is in place; if one
            // fails too, the original bearing failure is rethrown with it suppressed.
            for (var failure : deferredFailures.entrySet()) {
                var key = failure.getKey();
                try {
                    require(accessSupportPlans.put(key,
                            prepareFiniteAccessLayerPlan(key)) == null,
                            "Finite S7 access support plan is repeated");
                } catch (IllegalArgumentException replacementFailure) {
                    failure.getValue().addSuppressed(replacementFailure);
                    throw failure.getValue();
                }
            }
            // Every support cell of every plan becomes a replacement claim for its pad.
            for (var plan : accessSupportPlans.entrySet()) {
                for (var supportCell : plan.getValue()) {
                    accessReplacementPadIds.computeIfAbsent(supportCell.position(),
                            ignored -> new TreeSet<>()).add(plan.getKey().padId());
                }
            }
            require(accessSupportPlans.size() <= 4_000_000L
                    && accessReplacementPadIds.size() <= 4_000_000L,
                    "Prepared access support index exceeds its hard budget");
            // Built last, after all support plans exist.
            preparePublicWalkSupportIndex();
        }

        private void preparePublicWalkSupportIndex() {
            // Ordering rule: this runs exactly once, before any access guard is prepared, and
            // later steps rely on that.
            require(publicWalkSupportPadIds.isEmpty() && preparedAccessGuards.isEmpty(),
                    "Public walking support must be indexed once before access guards");
            for (ExactAuthoredPublicAccessClosure.PublicSpaceAccess access : bound.publicSpacesByPad().values()) {
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = access.publicNetworkConnector();
                ExactTerracePadResolver.ResolvedPad pad = bound.padsById().get(access.padId());
                ConnectorEvidence evidence = connectorsById.get(connector.id());
                require(pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad
                        && connector.padId().equals(pad.id()) && connector.id().equals(publicAccessIds.get(pad.id()))
                        && evidence != null && evidence.entranceAccess() == null
                        && evidence.connector().rootSha256().equals(connector.rootSha256())
                        && evidence.authoredRoot().equals(access.rootSha256())
                        && connector.rootSha256().equals(connector.canonicalRootSha256()),
                        "Public walking support lacks its actual selected S7 connector");
                for (CellPosition walking : connectorSurfaceCells(connector, this::countAccessIndexVisits)) {
                    TreeSet<String> access0 = accessSurfacePadIds.get(walking);
                    // Walking cells shared with another pad, or absent from the surface index, are
                    // skipped. Only cells owned solely by this pad need a support plan.
                    if (access0 == null || !access0.equals(Set.of(pad.id()))) continue;
                    AccessSupportKey key = new AccessSupportKey(pad.id(), walking, 0);
                    List<AccessSupportCell> plans = accessSupportPlans.get(key);
                    require(plans != null, "Public walking surface lacks its prepared support plan");
                    for (AccessSupportCell plan : plans) {
                        countAccessIndexVisits(1L);
                        CellPosition support = plan.position(); TargetColumn target = targetColumns.get(new CellColumn(support.x(), support.z()));
                        TreeSet<String> owners = accessReplacementPadIds.get(support);
                        // A support is indexed only when it lies strictly above its column's
                        // target surface and this pad alone owns it for replacement.
                        if (target == null || !target.padId().equals(pad.id()) || support.y() <= target.surfaceY()
                                || owners == null || !owners.equals(Set.of(pad.id()))) continue;
                        require(support.x() == walking.x() && support.z() == walking.z() && support.y() < walking.y(),
                                "Public walking support differs from its actual vertical support ray");
                        publicWalkSupportPadIds.computeIfAbsent(support, ignored -> new TreeSet<>()).add(pad.id());
                        // The limit counts distinct cells, not pad entries within a cell.
                        require(publicWalkSupportPadIds.size() <= 4_000_000L,
                                "Public walking support index exceeds its hard budget");
                    }
                }
            }
        }

        private void preparePublicGuardConstructionIndex() {
            // This has to run after the access guards are prepared for every selected connector.
            // The key-set equality also guarantees that preparedAccessGuards.get below never
            // returns null for a bound connector.
            require(publicGuardConstructionPadIds.isEmpty()
                    && preparedAccessGuards.keySet().equals(connectorsById.keySet()),
                    "Public guard construction requires the complete selected S7 guard plans");
            for (ExactAuthoredPublicAccessClosure.PublicSpaceAccess access : bound.publicSpacesByPad().values()) {
                countAccessIndexVisits(1L);
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = access.publicNetworkConnector();
                ExactTerracePadResolver.ResolvedPad pad = bound.padsById().get(access.padId());
                ConnectorEvidence evidence = connectorsById.get(connector.id());
                require(pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad
                        && connector.padId().equals(pad.id()) && connector.id().equals(publicAccessIds.get(pad.id()))
                        && evidence != null && evidence.entranceAccess() == null
                        && evidence.connector().rootSha256().equals(connector.rootSha256())
                        && evidence.authoredRoot().equals(access.rootSha256())
                        && connector.rootSha256().equals(connector.canonicalRootSha256()),
                        "Public guard construction lacks its actual selected S7 connector");
                for (CellPosition guard : preparedAccessGuards.get(connector.id())) {
                    indexPublicGuardConstructionCell(pad, guard);
                    // The support cell is the one directly below the guard. subtractExact throws
                    // instead of wrapping when guard y is Integer.MIN_VALUE.
                    CellPosition support = new CellPosition(guard.x(), Math.subtractExact(guard.y(), 1), guard.z());
                    indexPublicGuardConstructionCell(pad, support);
                    // Guard supports are keyed with 1 and walking surfaces with 0. If a guard
                    // support has no plan, only the guard and its support cell get indexed.
                    AccessSupportKey key = new AccessSupportKey(pad.id(), support, 1);
                    for (AccessSupportCell plan : accessSupportPlans.getOrDefault(key, List.of())) {
                        require(plan.position().x() == support.x() && plan.position().z() == support.z()
                                && plan.position().y() < support.y(),
                                "Public guard construction differs from its actual support ray");
                        indexPublicGuardConstructionCell(pad, plan.position());
                    }
                }
            }
            // With no guard cells indexed there is nothing for a road intervention to remove, so
            // the walk over all owned interventions is skipped.
            if (publicGuardConstructionPadIds.isEmpty()) return;
            // Cells inside a road intervention's vertical span are dropped from the guard construction index.
            for (TerraceCorridorNetwork.OwnedIntervention owned : bound.roads().network().ownedInterventions()) {
                countAccessIndexVisits(1L);
                RoadCorridorPlanner.Intervention consumer = owned.intervention();
                // Removing keys through this subMap's key iterator writes through to
                // publicGuardConstructionPadIds. Each removed cell still counts toward the shared
                // visit budget.
                NavigableMap<CellPosition, TreeSet<String>> touched = publicGuardConstructionPadIds.subMap(
                        new CellPosition(consumer.x(), consumer.minY(), consumer.z()), true,
                        new CellPosition(consumer.x(), consumer.maxY(), consumer.z()), true);
                Iterator<CellPosition> iterator = touched.keySet().iterator();
                while (iterator.hasNext()) {
                    countAccessIndexVisits(1L);
                    iterator.next();
                    iterator.remove();
                }
            }
        }

        private void indexPublicGuardConstructionCell(ExactTerracePadResolver.ResolvedPad pad, CellPosition position) {
            countAccessIndexVisits(1L);
            TargetColumn target = targetColumns.get(new CellColumn(position.x(), position.z()));
            TreeSet<String> owners = accessReplacementPadIds.get(position);
            // Cells that fail these checks are skipped quietly rather than rejected. A cell is
            // kept only if its column targets this pad, it sits one or two blocks above that
            // surface (surface 64 keeps y 65 and 66), and this pad alone owns it for replacement.
            if (target == null || !target.padId().equals(pad.id()) || position.y() <= target.surfaceY()
                    || position.y() > target.surfaceY() + 2L || owners == null || !owners.equals(Set.of(pad.id()))) return;
            require(!insideNativeReservation(position), "Public guard construction intersects native payload/basement");
            publicGuardConstructionPadIds.computeIfAbsent(position, ignored -> new TreeSet<>()).add(pad.id());
            require(publicGuardConstructionPadIds.size() <= 4_000_000L,
                    "Public guard construction index exceeds its hard budget");
        }

        /**
         * One budget of 4,000,000 visits is shared by both pre-indexes. addExact throws on long
         * overflow before the limit is compared.
         */
        private void countAccessIndexVisits(long count) {
            require(count >= 0L, "Access index visit count is negative");
            accessSurfaceIndexVisits = Math.addExact(accessSurfaceIndexVisits, count);
            require(accessSurfaceIndexVisits <= 4_000_000L,
                    "Access surface pre-index visit budget exceeded");
        }

        private void deriveEntranceThroat(ConnectorEvidence evidence, ExactAuthoredPublicAccessClosure.GeneratedConnector connector, String authoredRoot) {
            ExactAuthoredPublicAccessClosure.EntranceAccess access = java.util.Objects.requireNonNull(evidence.entranceAccess(), "entrance access");
            ExactAuthoredPublicAccessClosure.EntranceThroat throat = access.entranceThroat();
            require(throat.widthBlocks() == 1 && throat.padId().equals(connector.padId())
                    && throat.outward() == access.worldOutwardFacing() && throat.rootSha256().equals(throat.canonicalRootSha256())
                    && throat.projectedNativePaddingRootSha256().equals(bound.nativePaddingRoots().get(throat.padId()))
                    && throat.centerline().getFirst().equals(access.firstUnprovenGeneratedHandoff()),
                    "S7 entrance throat breaks pad, direction or root binding");
            // The throat ends one block beside the connector's first station, at the same height.
            // The connector's entry direction must point from the throat end to that station.
            CatalogPlacementTransform.WorldPosition startBase = connector.centerline().getFirst().worldPosition();
            CatalogPlacementTransform.WorldPosition startSurface = throat.centerline().getLast();
            require(cardinalDistance(startSurface, startBase) == 1 && startBase.y() == startSurface.y()
                            && connector.entryDirection() == horizontalDirection(startSurface, startBase),
                    "S7 entrance throat is not level and contiguous with its flat START landing");
            TreeMap<CellPosition, CityBuildingMetadataAdapter.Direction> throatStairs = new TreeMap<>();
            for (int ii = 1; ii < throat.centerline().size(); ii++) {
                registerUpperStair(throat.centerline().get(ii - 1), throat.centerline().get(ii), throatStairs);
            }
            List<CellPosition> surfaces = new ArrayList<>();
            List<CellPosition> supports = new ArrayList<>();
            List<CellPosition> clearances = new ArrayList<>();
            List<CellPosition> stairs = new ArrayList<>();
            List<OrientedStair> orientedStairs = new ArrayList<>();
            List<String> entranceOwners = List.of(evidence.authoredRoot(), throat.rootSha256(), throat.projectedNativePaddingRootSha256());
            for (CatalogPlacementTransform.WorldPosition handoff : throat.centerline()) {
                CellPosition surface = cell(handoff);
                CityBuildingMetadataAdapter.Direction ascent = throatStairs.get(surface);
                requireDryKnown(surface, true);
                // A surface becomes a stair surface only when a height step ends on it.
                add(surface, ascent == null ? CellRole.ENTRANCE_THROAT_SURFACE : CellRole.STAIR_SURFACE, CellDisposition.PLACE,
                        List.of(throat.padId()), entranceOwners, WorkKind.ACCESS);
                surfaces.add(surface);
                if (ascent != null) {
                    stairs.add(surface);
                    orientedStairs.add(new OrientedStair(surface, ascent, orientedStairRoot(throat.rootSha256(), surface, ascent)));
                }
                // Two air cells are cleared above every throat surface, so a surface at 64 clears
                // 65 and 66.
                for (int ii = 1; ii <= 2; ii++) {
                    CellPosition clearance = new CellPosition(surface.x(), Math.addExact(surface.y(), ii), surface.z());
                    requireDryKnown(clearance, true);
                    add(clearance, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR, List.of(throat.padId()), entranceOwners, WorkKind.ACCESS);
                    clearances.add(clearance);
                }
                supports.addAll(deriveAccessSupport(surface, throat.padId(), entranceOwners));
            }
            String geometryRoot = throatGeometryRoot(throat, evidence.authoredRoot(), surfaces, supports, clearances, stairs, orientedStairs);
            throatGeometries.add(new ThroatGeometry(throat.id(), throat.padId(), evidence.authoredRoot(), throat.rootSha256(),
                    throat.projectedNativePaddingRootSha256(), surfaces, supports, clearances, stairs, orientedStairs,
                    geometryRoot));
        }

        /**
         * The stair goes on the higher of the two cells and faces from the lower cell toward it,
         * whichever order the pair comes in. For example, (0,64,0)→(1,65,0) and (1,65,0)→(0,64,0)
         * both put a stair at (1,65,0) facing toward +x. A level pair returns null and registers
         * nothing.
         */
        private CityBuildingMetadataAdapter.Direction registerUpperStair(
                CatalogPlacementTransform.WorldPosition lower, CatalogPlacementTransform.WorldPosition upper,
                Map<CellPosition, CityBuildingMetadataAdapter.Direction> stairs) {
            // A transition moves exactly one block along x or z, never diagonally, and changes
            // height by at most one.
            require(cardinalDistance(lower, upper) == 1 && Math.abs(Math.subtractExact(upper.y(), lower.y())) <= 1,
                    "S7 access transition is not block-cardinal and step-bounded");
            int step = Math.subtractExact(upper.y(), lower.y());
            if (step == 0) return null;
            CatalogPlacementTransform.WorldPosition bottom = step > 0 ? lower : upper;
            CatalogPlacementTransform.WorldPosition top = step > 0 ? upper : lower;
            CityBuildingMetadataAdapter.Direction facing = horizontalDirection(bottom, top);
            // When two transitions reach the same top cell they must agree on its facing, or the
            // build fails.
            CityBuildingMetadataAdapter.Direction previous = stairs.putIfAbsent(cell(top), facing);
            require(previous == null || previous == facing, "S7 access transition requires conflicting stair facings");
            return facing;
        }

        /**
         * This is the Manhattan distance over x and z only, ignoring y. Exact arithmetic throws
         * rather than wrapping.
         */
        private int cardinalDistance(CatalogPlacementTransform.WorldPosition left, CatalogPlacementTransform.WorldPosition right) {
            return Math.addExact(Math.abs(Math.subtractExact(right.x(), left.x())),
                    Math.abs(Math.subtractExact(right.z(), left.z())));
        }

        private void validateConnectorLandings(ExactAuthoredPublicAccessClosure.GeneratedConnector connector) {
            TreeSet<CellPosition> stairSurfaces = new TreeSet<>();
            for (int stair : stairFacings(connector).keySet()) {
                connector.widthBands().get(stair).surfaceCells().stream().map(ExactTerracedFunctionalGeometryClosure::cell)
                        .forEach(stairSurfaces::add);
            }
            TreeSet<String> credited = new TreeSet<>();
            for (ExactAuthoredPublicAccessClosure.ConnectorLanding landing : connector.landings()) {
                // Each landing is a 3x3 of nine distinct cells, all at its anchor's height, and
                // the anchor is the centerline position at its station.
                require(landing.rootSha256().equals(landing.canonicalRootSha256())
                                && landing.stationIndex() < connector.centerline().size()
                                && landing.anchor().equals(connector.centerline().get(landing.stationIndex()).worldPosition())
                                && landing.surfaceCells().size() == 9
                                && new HashSet<>(landing.surfaceCells()).size() == 9
                                && landing.surfaceCells().stream().allMatch(position -> position.y() == landing.anchor().y()),
                        "S7 connector landing breaks its exact root/station/3x3 closure");
                // Flat landings must not overlap any stair surface from a stair station's width
                // band.
                require(landing.surfaceCells().stream().map(ExactTerracedFunctionalGeometryClosure::cell)
                                .noneMatch(stairSurfaces::contains), "S7 explicit flat landing overlaps a STAIR_SURFACE at connector " + connector.id() + ", kind=" + landing.kind() + ", station=" + landing.stationIndex());
                // Each kind/station pair may be credited only once.
                require(credited.add(landing.kind().name() + ":" + landing.stationIndex()),
                        "S7 repeats a connector landing kind/station");
            }
            int last = connector.centerline().size() - 1;
            TreeSet<String> expected = new TreeSet<>();
            expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.START.name() + ":0");
            expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.END.name() + ":" + last);
            // A one-station centerline has no segment to read a heading from, so the connector's
            // outward direction serves as the start heading.
            CityBuildingMetadataAdapter.Direction startHeading = last == 0 ? connector.outward()
                    : horizontalDirection(connector.centerline().get(0).worldPosition(), connector.centerline().get(1).worldPosition());
            // A turn is required at station 0 when the connector is entered in a direction other
            // than its first segment.
            if (connector.entryDirection() != startHeading) expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.TURN.name() + ":0");
            for (int ii = 1; ii <= last; ii++) {
                CityBuildingMetadataAdapter.Direction incoming = horizontalDirection(
                        connector.centerline().get(ii - 1).worldPosition(), connector.centerline().get(ii).worldPosition());
                // At the last station the outgoing heading is the outward direction. For example,
                // stations going east then north with outward north expect START:0, TURN:1 and
                // END:2, plus TURN:0 when the entry direction is not east.
                CityBuildingMetadataAdapter.Direction outgoing = ii < last ? horizontalDirection(connector.centerline().get(ii).worldPosition(),
                        connector.centerline().get(ii + 1).worldPosition()) : connector.outward();
                if (incoming != outgoing) expected.add(ExactAuthoredPublicAccessClosure.ConnectorLandingKind.TURN.name() + ":" + ii);
            }
            // Equality rejects both missing and extra landings.
            require(credited.equals(expected), "S7 connector landing set differs from exact START/TURN/END headings");
        }

        private void prepareRetainingWallPlans() {
            // An exception before the final flag leaves the flag false but the collections may be
            // partly filled, so this check can reject a second attempt.
            require(targetColumnsPrepared && !retainingWallPlansPrepared
                            && preparedRetainingWallGeometries.isEmpty()
                            && retainingReplacementPadIds.isEmpty(),
                    "Retaining-wall plans may be prepared exactly once after S5 target columns");
            final TerracedCityPolicy.TerrainLimits limits = bound.terrainLimits();
            final Set<EdgeKey> edges = new HashSet<>();
            // The four edge-sharing neighbours. Diagonals never produce a wall.
            final int[][] orthogonal = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};
            for (final Map.Entry<CellColumn, TargetColumn> central : targetColumns.entrySet()) {
                final CellColumn cell = central.getKey();
                final TargetColumn source = central.getValue();
                for (final int[] delta : orthogonal) {
                    final CellColumn neighbor = new CellColumn(Math.addExact(cell.x(), delta[0]),
                            Math.addExact(cell.z(), delta[1]));
                    final TargetColumn target = targetColumns.get(neighbor);
                    // Columns of the same pad never get a wall between them.
                    if (target != null && target.padId().equals(source.padId())) {
                        continue;
                    }
                    final EdgeKey edge = EdgeKey.of(cell, neighbor);
                    // Both sides of a boundary visit it. The canonical key lets only the first
                    // visit continue.
                    if (!edges.add(edge)) {
                        continue;
                    }
                    final int sourceY = source.surfaceY();
                    // A neighbour outside the target columns is compared against natural ground
                    // instead of a pad surface.
                    final int neighborY = target == null ? naturalGround(neighbor.x(), neighbor.z(),
                            new CellPosition(cell.x(), sourceY, cell.z()), source.padId())
                            : target.surfaceY();
                    // subtractExact and addExact throw on overflow instead of wrapping into a
                    // small, wrong rise.
                    final int rise = Math.abs(Math.subtractExact(sourceY, neighborY));
                    // A one-block step needs no wall. For example, surfaces at 64 and 66 give a
                    // rise of 2 and get a wall.
                    if (rise <= 1) {
                        continue;
                    }
                    final List<String> owners = new ArrayList<>(2);
                    owners.add(source.ownerId());
                    if (target != null) {
                        owners.add(target.ownerId());
                    }
                    final List<String> ownerIds = canonicalStrings(owners, "retaining edge owner", false);
                    final Set<String> retainingPadIds = new TreeSet<>();
                    retainingPadIds.add(source.padId());
                    if (target != null) {
                        retainingPadIds.add(target.padId());
                    }
                    // Exposed means the neighbour is natural ground. Lower means a natural cut;
                    // higher means a fill.
                    final boolean sourceLowerExposed = target == null && sourceY < neighborY;
                    final boolean sourceHigherExposed = target == null && sourceY > neighborY;
                    final CellColumn wallColumn;
                    final int horizontalX;
                    final int horizontalZ;
                    // The horizontal direction always points from the lower column toward the
                    // higher one. For a natural cut the wall sits in the higher natural column;
                    // otherwise it sits in the lower column.
                    if (sourceY < neighborY) {
                        wallColumn = sourceLowerExposed ? neighbor : cell;
                        horizontalX = delta[0];
                        horizontalZ = delta[1];
                    } else {
                        wallColumn = neighbor;
                        horizontalX = Math.negateExact(delta[0]);
                        horizontalZ = Math.negateExact(delta[1]);
                    }
                    final int bottomY = Math.min(sourceY, neighborY);
                    // Built from the canonical edge, so the id is the same whichever side found
                    // the edge.
                    final String edgeId = "b7_cities:retaining/" + coordinateToken(edge.first().x()) + "_"
                            + coordinateToken(edge.first().z()) + "/" + coordinateToken(edge.second().x())
                            + "_" + coordinateToken(edge.second().z());
                    String upperAccessDiagnostic = "";
                    boolean upperAccessExpress = false;
                    if (sourceLowerExposed || sourceHigherExposed) {
                        // One-element holder the seam call can overwrite. If the seam fails, its
                        // value becomes the diagnostic passed to the wall selection.
                        final String[] reason = new String[]{"UNPROVEN"};
                        upperAccessExpress = prepareRetainingAccessSeam(edgeId, source, cell, neighbor,
                                neighborY, reason);
                        if (upperAccessExpress) {
                            // A proven access seam replaces the wall. The edge then gets no wall,
                            // no pad binding and no recorded cells.
                            continue;
                        }
                        upperAccessDiagnostic = reason[0];
                    }
                    final FinitePadColumnBinding exposedSupportedBinding =
                            bound.finitePadSubbasesByColumn().get(
                                    new FinitePadColumnKey(source.padId(), cell));
                    final RetainingWallGeometry candidate;
                    if (sourceLowerExposed) {
                        final List<String> rejectionReasons = new ArrayList<>(3);
                        final String priorDiagnostic = upperAccessDiagnostic;
                        candidate = selectNaturalCutWallForm(edgeId, ownerIds, cell, horizontalX, horizontalZ,
                                bottomY, rise, limits, this::crossesAccessOpening,
                                accepted -> {
                                    // Guard cells are checked before bases, and nothing is
                                    // recorded unless both succeed. A rejected form therefore
                                    // leaves no entries, and its reasons go to rejectionReasons.
                                    final List<CellPosition> guardCells = prepareRetainingGuardEmptyCells(
                                            accepted, rejectionReasons::add);
                                    if (guardCells == null) {
                                        return false;
                                    }
                                    final List<CellPosition> bases = prepareNaturalCutWallBases(
                                            accepted, source.padId(), cell, rejectionReasons::add);
                                    if (bases == null) {
                                        return false;
                                    }
                                    naturalCutWallBases.put(edgeId, bases);
                                    rememberRetainingGuardEmptyCells(accepted, guardCells);
                                    return true;
                                }, ignored -> countCorridorEdgeQuery(),
                                rejectionReasons, () -> retainingWallAccessDiagnostic(
                                        source, cell, neighbor, neighborY, priorDiagnostic));
                    } else if (sourceHigherExposed) {
                        final List<String> rejectionReasons = new ArrayList<>(2);
                        final String priorDiagnostic = upperAccessDiagnostic;
                        candidate = selectRetainingWallForm(false, edgeId, ownerIds, wallColumn,
                                horizontalX, horizontalZ, bottomY, rise, limits,
                                this::crossesAccessOpening, accepted -> {
                                    final List<CellPosition> guardCells =
                                            prepareRetainingGuardEmptyCells(
                                                    accepted, rejectionReasons::add);
                                    if (guardCells == null) {
                                        return false;
                                    }
                                    final List<CellPosition> wallBases =
                                            prepareFillWallForm(accepted, retainingPadIds,
                                                    wallColumn, bottomY, exposedSupportedBinding,
                                                    rejectionReasons::add);
                                    if (wallBases == null) {
                                        return false;
                                    }
                                    // A fill form may need no separate bases. An empty list is not
                                    // recorded, which keeps the read-only base loop below empty
                                    // for this edge.
                                    if (!wallBases.isEmpty()) {
                                        naturalCutWallBases.put(edgeId, wallBases);
                                    }
                                    rememberRetainingGuardEmptyCells(accepted, guardCells);
                                    return true;
                                }, ignored -> countCorridorEdgeQuery(),
                                rejectionReasons, () -> retainingWallAccessDiagnostic(
                                        source, cell, neighbor, neighborY, priorDiagnostic));
                    } else {
                        // Between two pads there is no fallback form. Any rejection throws through
                        // the message callback.
                        candidate = retainingWallForm(edgeId, ownerIds, wallColumn, horizontalX,
                                horizontalZ, bottomY, rise, limits.preferredWallHeight(), limits,
                                this::crossesAccessOpening, ignored -> countCorridorEdgeQuery(),
                                message -> {
                                    throw new IllegalArgumentException(message);
                                });
                        final List<String> rejectionReasons = new ArrayList<>(1);
                        final List<CellPosition> guardCells =
                                prepareRetainingGuardEmptyCells(candidate, rejectionReasons::add);
                        require(guardCells != null, "Retaining material clearance is unavailable; edge="
                                + edgeId + "; reasons=" + rejectionReasons);
                        rememberRetainingGuardEmptyCells(candidate, guardCells);
                        for (final List<CellPosition> group :
                                List.of(candidate.wallCells(), candidate.transitionCells(), candidate.guardCells())) {
                            for (final CellPosition materialCell : group) {
                                // Every material cell of a pad-to-pad wall must be known and dry
                                // before the plan is accepted.
                                requireDryKnown(materialCell, true);
                            }
                        }
                    }
                    final RetainingWallGeometry preparedGeometry = candidate;
                    final CellPosition createdWaterBase = new CellPosition(wallColumn.x(),
                            Math.addExact(bottomY, 1), wallColumn.z());
                    // This applies only to a higher pad over natural ground whose subbase is a
                    // water roof, and only if the wall includes the cell one above its bottom.
                    if (target == null && sourceY > neighborY && exposedSupportedBinding != null
                            && exposedSupportedBinding.component().waterRoof()
                            && preparedGeometry.wallCells().contains(createdWaterBase)) {
                        final var below = bound.snapshotReceipt().exactPatch().query(
                                createdWaterBase.x(), createdWaterBase.y() - 1, createdWaterBase.z());
                        // The base is recorded only when the cell under it is covered, known and
                        // holds WATER.
                        if (below.withinCoverage() && below.isKnown()
                                && below.facts().fluidKind().orElseThrow()
                                == ExactTerrainPatch.FluidKind.WATER) {
                            final FinitePadColumnBinding previous = waterRoofWallBases.putIfAbsent(
                                    createdWaterBase, exposedSupportedBinding);
                            // Two edges may share a base only if they bind the same pad.
                            require(previous == null || previous.plan().padId()
                                            .equals(exposedSupportedBinding.plan().padId()),
                                    "WATER roof edge base has conflicting building owners");
                            require(waterRoofWallBases.size() <= 4_000_000,
                                    "WATER roof edge-base index exceeds its hard bound");
                        }
                    }
                    countCorridorEdgeQuery();
                    // Each edge id may bind its pads once. The edges set already deduplicates, so
                    // a repeat here means two edges produced the same id.
                    require(preparedRetainingEdgePadIds.put(preparedGeometry.edgeId(),
                                    Set.copyOf(retainingPadIds)) == null,
                            "Prepared retaining edge repeats its actual S5 pad binding");
                    require(preparedRetainingEdgePadIds.size() <= 131_072,
                            "Prepared retaining edge-pad bindings exceed their hard bound");
                    preparedRetainingWallGeometries.add(preparedGeometry);
                    // Only edges that recorded bases above contribute. Pad-to-pad edges fall
                    // through with an empty list.
                    for (final CellPosition base : naturalCutWallBases.getOrDefault(
                            preparedGeometry.edgeId(), List.of())) {
                        countCorridorEdgeQuery();
                        preparedRetainingReadOnlyBases.add(base);
                        require(preparedRetainingReadOnlyBases.size() <= 4_000_000,
                                "Prepared retaining read-only base index exceeds its hard bound");
                    }
                    for (final List<CellPosition> materialGroup : List.of(preparedGeometry.wallCells(),
                            preparedGeometry.transitionCells(), preparedGeometry.guardCells())) {
                        for (final CellPosition materialCell : materialGroup) {
                            countCorridorEdgeQuery();
                            preparedRetainingWriteCells.add(materialCell);
                            require(preparedRetainingWriteCells.size() <= 4_000_000,
                                    "Prepared retaining construction exceeds its hard cell bound");
                        }
                    }
                    registerRetainingReplacements(preparedGeometry, retainingPadIds);
                    require(preparedRetainingWallGeometries.size() <= 131_072,
                            "Prepared retaining-wall edge budget exceeded");
                }
            }
            // The result is ordered by RetainingWallGeometry's natural order, independent of the
            // order in which edges were found.
            preparedRetainingWallGeometries.sort(Comparator.naturalOrder());
            retainingWallPlansPrepared = true;
        }

        /**
         * Builds the per-connector retaining-access indexes once. The prepared flag is set only
         * after every connector has been processed, so a failed require never marks the index as
         * ready.
         */
        private void prepareRetainingAccessIndex() {
            if (retainingAccessIndexPrepared) {
                return;
            }
            // The key sets must match exactly. This guarantees that
            // preparedAccessGuards.get(connector.id()) in the guard loop below is never null.
            require(preparedAccessGuards.keySet().equals(connectorsById.keySet()),
                    "Retaining access contacts require final prepared S7 guards");
            for (ConnectorEvidence evidence : connectorsById.values()) {
                countCorridorEdgeQuery();
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector = evidence.connector();
                ExactAuthoredPublicAccessClosure.PadAccessBinding binding =
                        bound.bindingsByPad().get(connector.padId());
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port =
                        bound.sidewalkPortsByPad().get(connector.padId());
                // The connector must cite the same road receipt, road network, access node,
                // network node and sidewalk port roots that this build is bound to. A connector
                // prepared against other inputs is rejected.
                require(binding != null && port != null
                                && connector.exactRoadNetworkReceiptRootSha256().equals(bound.roadRoot())
                                && connector.roadNetworkRootSha256().equals(
                                        bound.roads().network().rootSha256())
                                && connector.accessNodeId().equals(binding.accessNodeId())
                                && connector.accessNodeRootSha256().equals(binding.accessNodeRootSha256())
                                && connector.networkNodeRootSha256().equals(
                                        binding.networkNodeRootSha256())
                                && connector.sidewalkPortRootSha256().equals(port.rootSha256()),
                        "Retaining access contact lacks its actual canonical S7/S6 binding");

                ExactAuthoredPublicAccessClosure.EntranceAccess access =
                        evidence.entranceAccess();
                // A null entrance access means a public-space connector. Otherwise the connector
                // leaves a building pad through an entrance throat.
                if (access == null) {
                    ExactAuthoredPublicAccessClosure.PublicSpaceAccess publicAccess =
                            bound.publicSpacesByPad().get(connector.padId());
                    require(publicAccess != null
                                    && connector.id().equals(publicAccessIds.get(
                                            publicAccess.padId()))
                                    && connector.rootSha256().equals(
                                            publicAccess.publicNetworkConnector().rootSha256())
                                    && evidence.authoredRoot().equals(
                                            publicAccess.rootSha256())
                                    && publicAccess.rootSha256().equals(
                                            publicAccess.canonicalRootSha256())
                                    && publicAccess.padAccessBindingRootSha256().equals(
                                            binding.rootSha256()),
                            "Retaining connector lacks its actual public-space receipt");
                } else {
                    ExactAuthoredPublicAccessClosure.EntranceThroat throat =
                            access.entranceThroat();
                    require(bound.padsById().get(connector.padId())
                                    instanceof ExactTerracePadResolver.ResolvedBuildingPad
                                    && evidence.authoredRoot().equals(access.rootSha256())
                                    && access.rootSha256().equals(access.canonicalRootSha256())
                                    && connector.rootSha256().equals(
                                            access.publicNetworkConnector().rootSha256())
                                    && throat.padId().equals(connector.padId())
                                    && throat.projectedNativePaddingRootSha256().equals(
                                            bound.nativePaddingRoots().get(connector.padId())),
                            "Retaining connector lacks its actual building entrance/padding receipt");
                    CatalogPlacementTransform.WorldPosition throatEnd = throat.centerline().getLast();
                    CatalogPlacementTransform.WorldPosition connectorStart =
                            connector.centerline().getFirst().worldPosition();
                    countCorridorEdgeQuery();
                    // The throat's last cell and the connector's first cell must be one cardinal
                    // step apart at the same height, forming a level handoff.
                    require(cardinalDistance(throatEnd, connectorStart) == 1
                                    && throatEnd.y() == connectorStart.y(),
                            "Retaining connector differs from its level throat/START-landing handoff");
                    for (CatalogPlacementTransform.WorldPosition position : throat.centerline()) {
                        CellPosition throatCell = cell(position);
                        indexRetainingAccessSource(throatCell, throat.id());
                        // Level 0 keys the support ray under a walking or throat cell. Guard rays
                        // use level 1 below.
                        AccessSupportKey key = new AccessSupportKey(
                                throat.padId(), throatCell, 0);
                        List<AccessSupportCell> construction = Objects.requireNonNull(
                                accessSupportPlans.get(key),
                                "Retaining construction lacks its prepared throat support");
                        for (AccessSupportCell support : construction) {
                            indexRetainingAccessConstruction(support.position(), throat.id());
                        }
                    }
                }

                NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>
                        surfaces = retainingAccessSurfaceFacings(connector,
                                this::countRetainingSeamWork);
                NavigableMap<CellPosition, AccessSupportCell> supports = new TreeMap<>();
                MessageDigest rootDigest = ExactTerrainSourceDescriptor.sha256();
                // The schema label and the fixed source-root order are part of the hashed content.
                // Changing either, or the order of the fields appended after them, changes every
                // plan root.
                field(rootDigest, "schema",
                        "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry:selected-access-construction:v1");
                for (String sourceRoot : List.of(connector.rootSha256(),
                        evidence.authoredRoot(), binding.rootSha256(), port.rootSha256(),
                        bound.snapshotRoot(), bound.snapshotReceiptRoot(),
                        bound.snapshotReceipt().exactPatch().rootSha256(),
                        bound.padRoot(), bound.roadRoot())) {
                    field(rootDigest, "source_root_sha256", sourceRoot);
                }
                for (Map.Entry<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> entry
                        : surfaces.entrySet()) {
                    countCorridorEdgeQuery();
                    indexRetainingAccessSource(entry.getKey(), connector.id());
                    position(rootDigest, "surface", entry.getKey());
                    // A surface without a facing is hashed as "FULL".
                    field(rootDigest, "facing", entry.getValue()
                            .map(CityBuildingMetadataAdapter.Direction::name).orElse("FULL"));
                    AccessSupportKey key = new AccessSupportKey(
                            connector.padId(), entry.getKey(), 0);
                    List<AccessSupportCell> plan = accessSupportPlans.get(key);
                    require(plan != null, "Retaining access surface lacks its prepared support ray");
                    for (AccessSupportCell support : plan) {
                        countCorridorEdgeQuery();
                        // An identical support claimed by two surfaces is accepted once. The same
                        // position with different contents is a contradiction.
                        AccessSupportCell previous = supports.putIfAbsent(
                                support.position(), support);
                        require(previous == null || previous.equals(support),
                                "Retaining access support index contains contradictory actual claims");
                        require(supports.size() <= 4_000_000L,
                                "Retaining access support index exceeds its hard bound");
                        position(rootDigest, "support", support.position());
                        field(rootDigest, "disposition", support.disposition().name());
                        appendEvidenceRoots(rootDigest, "finite_support",
                                support.finiteLayerEvidenceRootsSha256());
                        indexRetainingAccessConstruction(support.position(), connector.id());
                    }
                }
                NavigableSet<CellPosition> guards = new TreeSet<>();
                // Each guard cell is indexed as construction. The cell directly below it becomes
                // its guard support.
                for (CellPosition guard : preparedAccessGuards.get(connector.id())) {
                    countCorridorEdgeQuery();
                    guards.add(guard);
                    position(rootDigest, "guard", guard);
                    require(guards.size() <= 4_000_000L,
                            "Retaining access guard index exceeds its hard bound");
                    indexRetainingAccessConstruction(guard, connector.id());
                    CellPosition guardSupport = new CellPosition(guard.x(),
                            Math.subtractExact(guard.y(), 1), guard.z());
                    List<AccessSupportCell> placedGuardRay = accessSupportPlans.get(
                            new AccessSupportKey(connector.padId(), guardSupport, 1));
                    // With no prepared level-1 ray, the block under the guard is only verified.
                    // With a ray, it is placed and the ray must carry it.
                    indexRetainingGuardSupport(supports,
                            new AccessSupportCell(guardSupport,
                                    placedGuardRay == null ? CellDisposition.VERIFY
                                            : CellDisposition.PLACE, List.of()),
                            connector.id(), rootDigest);
                    if (placedGuardRay != null) {
                        // The ray must descend one cell at a time in the guard's own column,
                        // starting right under the guard support. For a support at y 64, the ray
                        // is y 63 PLACE, 62 PLACE, 61 VERIFY: every cell is placed except the
                        // last, which verifies the bearing block. Guard rays carry no finite-layer
                        // evidence.
                        int expectedY = Math.subtractExact(guardSupport.y(), 1);
                        require(accessSupportTerminatesOnBearing(placedGuardRay),
                                "Selected guard lacks its ordinary bearing terminal");
                        for (int i = 0; i < placedGuardRay.size(); i++) {
                            AccessSupportCell support = placedGuardRay.get(i);
                            // The post-decrement advances expectedY once per accepted cell. Any
                            // failure throws, so a skipped decrement is never observed.
                            require(support.position().x() == guardSupport.x()
                                            && support.position().z() == guardSupport.z()
                                            && support.position().y() == expectedY--
                                            && support.finiteLayerEvidenceRootsSha256().isEmpty()
                                            && support.disposition() == (i == placedGuardRay.size() - 1
                                                    ? CellDisposition.VERIFY : CellDisposition.PLACE),
                                    "Selected guard support differs from its complete ordinary ray");
                            indexRetainingGuardSupport(supports, support, connector.id(), rootDigest);
                        }
                    }
                }
                // The stored supports and guards are exposed read-only, so later stages cannot
                // alter a plan after its root has been computed.
                retainingAccessSurfaces.put(connector.id(), surfaces);
                retainingAccessSupports.put(connector.id(),
                        Collections.unmodifiableNavigableMap(supports));
                retainingAccessGuards.put(connector.id(),
                        Collections.unmodifiableNavigableSet(guards));
                retainingAccessPlanRoots.put(connector.id(), finish(rootDigest));
            }
            retainingAccessIndexPrepared = true;
        }

        /**
         * Unlike walking supports, a guard support only needs the same disposition as an earlier
         * claim at that position. The first stored claim is kept, but the digest records this call
         * either way.
         */
        private void indexRetainingGuardSupport(
                Map<CellPosition, AccessSupportCell> supports, AccessSupportCell support,
                String connectorId, MessageDigest digest) {
            countCorridorEdgeQuery();
            AccessSupportCell previous = supports.putIfAbsent(
                    support.position(), support);
            require(previous == null || previous.disposition() == support.disposition(),
                    "Selected guard and walking support contain contradictory exact claims");
            require(supports.size() <= 4_000_000L,
                    "Retaining access support index exceeds its hard bound");
            indexRetainingAccessConstruction(support.position(), connectorId);
            position(digest, "guard_support", support.position());
            field(digest, "guard_support_disposition", support.disposition().name());
        }

        /**
         * Records which connectors build at a cell. The 4,000,000 bound counts distinct cells, not
         * connector ids.
         */
        private void indexRetainingAccessConstruction(
                CellPosition position, String connectorId) {
            countCorridorEdgeQuery();
            retainingAccessConstructionSourceIds.computeIfAbsent(
                    position, ignored -> new TreeSet<>()).add(connectorId);
            require(retainingAccessConstructionSourceIds.size() <= 4_000_000L,
                    "Retaining access construction index exceeds its hard bound");
        }

        private void indexRetainingAccessSource(CellPosition position, String connectorId) {
            countCorridorEdgeQuery();
            retainingAccessSurfaceSourceIds.computeIfAbsent(position,
                    ignored -> new TreeSet<>()).add(connectorId);
            require(retainingAccessSurfaceSourceIds.size() <= 4_000_000L,
                    "Retaining access source index exceeds its hard cell bound");
        }

        /**
         * Returns the single connector whose access surface lies in this column, scanning the key
         * range from y -4096 to y 4095. It returns null when the column has no surface, has
         * surfaces at several heights, has a surface shared by several connectors, or names an
         * unknown connector.
         */
        private String uniqueRetainingAccessConnector(CellColumn position) {
            String connectorId = null;
            for (Map.Entry<CellPosition, TreeSet<String>> entry
                    : retainingAccessSurfaceSourceIds.subMap(
                            new CellPosition(position.x(), -4096,
                                    position.z()), true,
                            new CellPosition(position.x(), 4095,
                                    position.z()), true).entrySet()) {
                countCorridorEdgeQuery();
                if (connectorId != null || entry.getValue().size() != 1) {
                    return null;
                }
                connectorId = entry.getValue().first();
            }
            return connectorId == null || !connectorsById.containsKey(connectorId)
                    ? null : connectorId;
        }

        /**
         * Returns the connector's only surface in this column. That surface must be sourced by
         * this connector alone. Any pad-surface entry in the column must be that same cell, owned
         * only by the connector's pad. An absent pad-surface entry does not reject the cell.
         */
        private CellPosition uniqueRetainingAccessSurface(
                String connectorId, CellColumn position) {
            NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> surfaces =
                    retainingAccessSurfaces.get(connectorId);
            if (surfaces == null) {
                return null;
            }
            String padId = connectorsById.get(connectorId).connector().padId();
            CellPosition selected = null;
            for (CellPosition surface : surfaces.subMap(
                    new CellPosition(position.x(), -4096, position.z()), true,
                    new CellPosition(position.x(), 4095, position.z()),
                    true).keySet()) {
                countCorridorEdgeQuery();
                if (selected != null) {
                    return null;
                }
                selected = surface;
            }
            if (selected == null || !Set.of(connectorId).equals(
                    retainingAccessSurfaceSourceIds.get(selected))) {
                return null;
            }
            for (Map.Entry<CellPosition, TreeSet<String>> entry
                    : accessSurfacePadIds.subMap(new CellPosition(position.x(),
                            -4096, position.z()), true,
                    new CellPosition(position.x(), 4095,
                            position.z()), true).entrySet()) {
                countCorridorEdgeQuery();
                if (!(entry.getKey().equals(selected)
                        && entry.getValue().equals(Set.of(padId)))) {
                    return null;
                }
            }
            return selected;
        }

        /**
         * Decides whether a retaining-access cell may be used. A rejection sets reason[0] and
         * returns false. Missing read coverage, unknown S4 facts or UNKNOWN terrain throw instead,
         * because they are treated as broken inputs rather than blocked cells.
         */
        private boolean retainingAccessCellAvailable(
                CellPosition cell, String connectorOwner, CellColumn column,
                boolean controlledOwnerWrite, String[] reason) {
            countCorridorEdgeQuery();
            if (preparedRetainingWriteCells.contains(cell)
                    || materialGuardEmptyCells.contains(cell)) {
                reason[0] = "SELECTED_WALL_OR_MATERIAL_SPACE:" + cell;
                return false;
            }
            require(bound.snapshot().mayReadCell(cell.x(), cell.y(), cell.z()),
                    "Retaining access contact escapes exact read coverage; position=" + cell);
            countCorridorEdgeQuery();
            ExactTerrainPatch.QueryResult result = bound.snapshotReceipt()
                    .exactPatch().query(cell.x(), cell.y(), cell.z());
            require(result.withinCoverage() && result.isKnown()
                            && result.facts().fluidKind().isPresent(),
                    "Retaining access contact lacks known S4 facts; position=" + cell);
            countCorridorEdgeQuery();
            RoadCorridorPlanner.Cell type = bound.snapshot()
                    .cell(cell.x(), cell.y(), cell.z());
            require(type != RoadCorridorPlanner.Cell.UNKNOWN,
                    "Retaining access contact encounters UNKNOWN; position=" + cell);
            // A cell is fluid if either the planner view or the patch facts report fluid.
            if (type == RoadCorridorPlanner.Cell.FLUID || result.facts()
                    .fluidKind().orElseThrow() != ExactTerrainPatch.FluidKind.NONE) {
                reason[0] = "FLUID:" + cell;
                return false;
            }
            countCorridorEdgeQuery();
            // Write permission is checked only for cells that will be written. A verified cell
            // needs just the column authority and the absence of a structure block.
            if (naturalColumn(cell.x(), cell.z()).protectedCell()
                    || !bound.authorizedColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(
                                    cell.x(), cell.z()))
                    || bound.structures().blockedWriteColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(
                                    cell.x(), cell.z()))
                    || (controlledOwnerWrite && !bound.snapshot().mayWriteCell(
                            cell.x(), cell.y(), cell.z()))) {
                reason[0] = "AUTHORITY:" + cell;
                return false;
            }
            if (insideNativeReservation(cell)) {
                reason[0] = "NATIVE:" + cell;
                return false;
            }
            Set<String> replacementOwners = accessReplacementPadIds.get(cell);
            // A cell already claimed for access replacement is usable only when this connector's
            // pad is its sole owner.
            if (replacementOwners != null && !replacementOwners.equals(Set.of(connectorOwner))) {
                reason[0] = "FOREIGN_ACCESS:" + cell;
                return false;
            }
            TargetColumn targetColumn = targetColumns.get(
                    new CellColumn(cell.x(), cell.z()));
            if (targetColumn != null && !targetColumn.padId().equals(connectorOwner)) {
                reason[0] = "FOREIGN_PAD:" + cell;
                return false;
            }
            if (targetColumn != null
                    && targetColumn.pad() instanceof ExactTerracePadResolver.ResolvedBuildingPad) {
                CatalogPlacementTransform.Receipt transform = Objects.requireNonNull(
                        bound.transformsByPad().get(connectorOwner),
                        "Retaining building access lacks its actual transform");
                // On the owner's own building pad, columns claimed by the building foundation stay
                // unavailable.
                if (buildingFoundationClaimsColumn(transform, cell.x(), cell.z())) {
                    reason[0] = "TARGET_FOUNDATION:" + cell;
                    return false;
                }
            }
            for (int[] interval : retainingRoadReservations.getOrDefault(
                    new CellColumn(cell.x(), cell.z()), List.of())) {
                countCorridorEdgeQuery();
                // Road reservation intervals are inclusive at both ends.
                if (cell.y() >= interval[0] && cell.y() <= interval[1]) {
                    reason[0] = "ROAD_INTERVAL:" + cell + ":" + interval[0] + ".." + interval[1];
                    return false;
                }
            }
            // A column is recorded as visited only when the cell is accepted.
            visitedColumns.add(new CellColumn(cell.x(), cell.z()));
            return true;
        }

        /**
         * Adds one claim for a connector. The claim map changes only after every availability
         * check has passed. Re-claiming a cell with the same disposition is a no-op, and a
         * different disposition fails.
         */
        private boolean retainingAccessClaim(
                CellPosition cell, CellDisposition next, String connectorId,
                CellColumn column, TreeMap<CellPosition, CellDisposition> claims,
                String[] reason) {
            String connectorOwner = connectorsById.get(connectorId).connector().padId();
            // Any claim other than VERIFY writes a block, so it needs write permission.
            if (!retainingAccessCellAvailable(cell, connectorOwner, column,
                    next != CellDisposition.VERIFY, reason)) {
                return false;
            }
            TargetColumn targetColumn = targetColumns.get(
                    new CellColumn(cell.x(), cell.z()));
            // A verified cell above the target pad surface is allowed only directly on the
            // surface. It must rest on a carrier at surfaceY that survives the pad cut, is itself
            // writable, and is not a non-full (faced) surface. The 1L makes the sum long, so
            // surfaceY + 1 cannot overflow.
            if (next == CellDisposition.VERIFY && targetColumn != null
                    && cell.y() > targetColumn.surfaceY()) {
                if (cell.y() != targetColumn.surfaceY() + 1L
                        || !retainingAccessSupportSurvivesPadCut(connectorId, cell)) {
                    reason[0] = "NO_OWN_PAD_CARRIER:" + cell;
                    return false;
                }
                CellPosition carrier = new CellPosition(cell.x(), targetColumn.surfaceY(), cell.z());
                if (!retainingAccessCellAvailable(carrier, connectorOwner, column, true, reason)) {
                    return false;
                }
                Optional<CityBuildingMetadataAdapter.Direction> surfaceFacing =
                        retainingAccessSurfaces.get(connectorId).get(carrier);
                if (surfaceFacing != null && surfaceFacing.isPresent()) {
                    reason[0] = "NONFULL_PAD_CARRIER:" + carrier;
                    return false;
                }
            }
            CellDisposition previous = claims.putIfAbsent(cell, next);
            if (previous != null && previous != next) {
                reason[0] = "CONTRADICTORY_ACCESS:" + cell;
                return false;
            }
            require(claims.size() <= 4_000_000L,
                    "Retaining access contact work exceeds its hard bound");
            return true;
        }

        private boolean retainingAccessSupportSurvivesPadCut(
                String edgeId, CellPosition support) {
            String cutPadId =
                    this.connectorsById.get(edgeId).connector().padId();
            TargetColumn column =
                    this.targetColumns.get(new CellColumn(
                            support.x(), support.z()));
            // A support survives in three cases. Its column may have no target. It may lie at or
            // below that column's pad top. Or the column may belong to the cut pad, and this edge,
            // the replacement index and, for a public space pad, the walk-support or guard index
            // each name exactly that pad. A missing index entry never equals the singleton set, so
            // it fails.
            return column == null
                    || support.y() <= column.surfaceY()
                    || (column.padId().equals(cutPadId)
                    && this.retainingAccessSupports.get(edgeId)
                            .containsKey(support)
                    && Set.of(cutPadId).equals(
                            this.accessReplacementPadIds.get(
                                    support))
                    && (!(column.pad()
                            instanceof ExactTerracePadResolver
                                    .ResolvedPublicSpacePad)
                    || Set.of(cutPadId).equals(
                            this.publicWalkSupportPadIds.get(
                                    support))
                    || Set.of(cutPadId).equals(
                            this.publicGuardConstructionPadIds.get(
                                    support))));
        }

        /**
         * Returns false with reason[0] set when the surface, its headroom or its support ray
         * cannot be claimed for this edge. The claims and contactCells arguments collect what was
         * claimed.
         */
        private boolean retainingAccessSurfaceClaim(
                String edgeId, CellPosition surface, CellColumn column,
                TreeMap<CellPosition, CellDisposition> claims,
                TreeSet<CellPosition> contactCells, String[] reason) {
            String padId =
                    connectorsById.get(edgeId).connector().padId();
            // A surface is accepted only if it is the single surface planned for this edge in its
            // column.
            if (!surface.equals(uniqueRetainingAccessSurface(
                    edgeId, new CellColumn(
                            surface.x(), surface.z())))) {
                reason[0] = "NONEXCLUSIVE_SURFACE:" + surface;
                return false;
            }
            if (!retainingAccessClaim(
                    surface, CellDisposition.PLACE,
                    edgeId, column, claims, reason)) {
                return false;
            }
            contactCells.add(surface);
            // Two cells of headroom above the walking surface are cleared.
            for (int offset = 1; offset <= 2; offset++) {
                CellPosition face = new CellPosition(surface.x(),
                        Math.addExact(surface.y(), offset),
                        surface.z());
                if (!retainingAccessClaim(
                        face, CellDisposition.CLEAR, edgeId,
                        column, claims, reason)) {
                    return false;
                }
            }
            AccessSupportKey key = new AccessSupportKey(
                    padId, surface, 0);
            List<AccessSupportCell> support =
                    accessSupportPlans.get(key);
            // The depth-0 support ray must end on bearing ground, or the walking surface would
            // have no natural base.
            if (!accessSupportTerminatesOnBearing(support)) {
                reason[0] = "NO_NATURAL_ACCESS_BASE:" + surface;
                return false;
            }
            // The ray may be one cell longer than the remaining road support allowance at depth 0.
            // With an allowance of 3, a ray of 4 cells still passes.
            require(support.size() <= Math.addExact(
                    remainingAccessSupportCells(
                            bound.roadLimits(), 0), 1),
                    "Retaining access support exceeds its "
                            + "existing selected S7 support "
                            + "allowance");
            int expectedY = Math.subtractExact(surface.y(), 1);
            for (AccessSupportCell cell : support) {
                countCorridorEdgeQuery();
                // The ray must start directly under the surface and step down one cell at a time
                // with no gap. The post-decrement makes the first cell y - 1, the second y - 2,
                // and so on.
                require(cell.position().x() == surface.x()
                        && cell.position().z() == surface.z()
                        && cell.position().y() == expectedY--,
                        "Retaining access support is not the "
                                + "selected contiguous vertical ray");
                if (!retainingAccessSupportSurvivesPadCut(
                        edgeId, cell.position())) {
                    reason[0] = "NO_OWN_PAD_SUPPORT_SURVIVOR:"
                            + cell.position();
                    return false;
                }
                if (!retainingAccessClaim(
                        cell.position(), cell.disposition(),
                        edgeId, column, claims, reason)) {
                    return false;
                }
                // VERIFY cells are not written, so they must still be bearing in both the exact
                // patch and the snapshot.
                if (cell.disposition()
                        == CellDisposition.VERIFY) {
                    countCorridorEdgeQuery();
                    ExactTerrainPatch.QueryResult result =
                            bound.snapshotReceipt().exactPatch()
                                    .query(cell.position().x(),
                                            cell.position().y(),
                                            cell.position().z());
                    countCorridorEdgeQuery();
                    require(result.facts().substrate()
                                    == ExactTerrainPatch.Substrate
                                            .BEARING
                                    && bound.snapshot().cell(
                                            cell.position().x(),
                                            cell.position().y(),
                                            cell.position().z())
                                    == RoadCorridorPlanner.Cell
                                            .BEARING,
                            "Retaining access natural support "
                                    + "differs from its "
                                    + "prepared verification");
                }
            }
            return true;
        }

        /**
         * Checks the two neighbours along a stair surface's direction and claims or records each
         * one. Returns false with reason[0] set when a neighbour cannot be proven.
         */
        private boolean retainingAccessStairShape(
                String edgeId, CellPosition surface,
                CellColumn column,
                TreeMap<CellPosition, CellDisposition> claims,
                TreeSet<CellPosition> contactCells,
                TreeSet<CellPosition> shapeClearances,
                String[] reason) {
            NavigableMap<CellPosition,
                    Optional<CityBuildingMetadataAdapter.Direction>>
                    plan =
                            retainingAccessSurfaces.get(edgeId);
            Optional<CityBuildingMetadataAdapter.Direction>
                    direction = plan.get(surface);
            // A surface without a direction is flat and has no stair shape to keep.
            if (direction.isEmpty()) return true;
            // EAST and SOUTH step +1 along x or z, WEST and NORTH step -1, and the other axis
            // stays 0.
            int dx = direction.get()
                    == CityBuildingMetadataAdapter.Direction.EAST
                    ? 1
                    : direction.get()
                            == CityBuildingMetadataAdapter
                                    .Direction.WEST
                    ? -1
                    : 0;
            int dz = direction.get()
                    == CityBuildingMetadataAdapter.Direction.SOUTH
                    ? 1
                    : direction.get()
                            == CityBuildingMetadataAdapter
                                    .Direction.NORTH
                    ? -1
                    : 0;
            // Both neighbours along the stair's axis must keep the stair's shape.
            for (int sign : new int[] {-1, 1}) {
                CellPosition neighbor = new CellPosition(
                        Math.addExact(
                                surface.x(), sign * dx),
                        surface.y(),
                        Math.addExact(
                                surface.z(), sign * dz));
                countCorridorEdgeQuery();
                Optional<CityBuildingMetadataAdapter.Direction>
                        neighborDirection = plan.get(neighbor);
                // A null lookup means the neighbour is not a planned surface. A present Optional
                // with another direction would change the stair's shape. A planned neighbour is
                // claimed as a surface only, so the shape check does not recurse further.
                if (neighborDirection != null) {
                    if (neighborDirection.isPresent()
                            && !neighborDirection.equals(
                                    direction)) {
                        reason[0] =
                                "SHAPE_CHANGING_STAIR:"
                                        + neighbor;
                        return false;
                    }
                    if (!retainingAccessSurfaceClaim(
                            edgeId, neighbor, column, claims,
                            contactCells, reason)) {
                        return false;
                    }
                    continue;
                }
                CellPosition ordinarySurface =
                        uniqueRetainingAccessSurface(
                                edgeId, new CellColumn(
                                        neighbor.x(),
                                        neighbor.z()));
                // A neighbour within the two cleared cells above its column's surface is claimed
                // as headroom.
                if (ordinarySurface != null
                        && neighbor.y() > ordinarySurface.y()
                        && neighbor.y()
                                <= ordinarySurface.y() + 2L) {
                    if (!retainingAccessClaim(
                            neighbor, CellDisposition.CLEAR,
                            edgeId, column, claims, reason)) {
                        return false;
                    }
                    continue;
                }
                AccessSupportCell support =
                        retainingAccessSupports.get(edgeId)
                                .get(neighbor);
                if (support != null) {
                    if (!retainingAccessClaim(
                            neighbor, support.disposition(),
                            edgeId, column, claims, reason)) {
                        // Keeps any more specific reason already set by retainingAccessClaim.
                        if (reason[0] == null) {
                            reason[0] =
                                    "UNPROVEN_STAIR_NEIGHBOUR:"
                                            + neighbor
                                            + ":support="
                                            + support
                                                    .disposition();
                        }
                        return false;
                    }
                    continue;
                }
                // Otherwise the neighbour must be proven empty by the own pad's public clearance
                // and still be free. It is then recorded as a shape clearance, not claimed.
                String neighborPadId = connectorsById.get(edgeId)
                        .connector().padId();
                TargetColumn neighborTarget =
                        targetColumns.get(new CellColumn(
                                neighbor.x(), neighbor.z()));
                if (neighborTarget == null
                        || !ownPublicPadClearanceProvesEmptyAxialStairNeighbour(
                                neighborPadId,
                                neighborTarget.pad(),
                                surface, direction.get(), neighbor,
                                retainingAccessSurfaceSourceIds
                                        .navigableKeySet(),
                                retainingAccessConstructionSourceIds
                                        .navigableKeySet())
                        || !retainingAccessCellAvailable(
                                neighbor, neighborPadId,
                                column, true, reason)) {
                    if (reason[0] == null) {
                        reason[0] =
                                "UNPROVEN_STAIR_NEIGHBOUR:"
                                        + neighbor
                                        + ":target="
                                        + (neighborTarget == null
                                                ? "NONE"
                                                : neighborTarget
                                                                .padId()
                                                        + "/"
                                                        + neighborTarget
                                                                .pad()
                                                                .kind()
                                                        + "/surface="
                                                        + neighborTarget
                                                                .pad()
                                                                .surfaceY())
                                        + ":surface_sources="
                                        + retainingAccessSurfaceSourceIds
                                                .get(neighbor)
                                        + ":construction_sources="
                                        + retainingAccessConstructionSourceIds
                                                .get(neighbor);
                    }
                    return false;
                }
                shapeClearances.add(neighbor);
                // Caps the shape clearances of one seam at 4,000,000 cells.
                require(shapeClearances.size() <= 4_000_000L,
                        "Retaining stair shape-clearance work "
                                + "exceeds its hard bound");
            }
            return true;
        }

        /**
         * Proves a contact between the pad's inner column and the outer bank column for one edge.
         * It then records the contact's claims, banks, guards and digest root. Returns false with
         * reason[0] set when any check fails.
         */
        private boolean prepareRetainingAccessSeam(
                String edgeId,
                TargetColumn target,
                CellColumn inColumn,
                CellColumn outColumn,
                int originalSurfaceY,
                String[] reason) {
            prepareRetainingAccessIndex();
            prepareRetainingRoadReservations();
            String padId = target.padId();
            String connectorId =
                    uniqueRetainingAccessConnector(inColumn);
            // Both contact columns must resolve to the same single connector, and that connector
            // must belong to the target pad.
            if (connectorId == null
                    || !connectorId.equals(
                            uniqueRetainingAccessConnector(outColumn))
                    || !this.connectorsById.get(connectorId).connector()
                            .padId().equals(padId)) {
                reason[0] = "NO_UNIQUE_OWN_CONNECTOR_CONTACT";
                return false;
            }
            CellPosition inSurface =
                    uniqueRetainingAccessSurface(connectorId, inColumn);
            CellPosition outSurface =
                    uniqueRetainingAccessSurface(connectorId, outColumn);
            if (inSurface == null || outSurface == null) {
                reason[0] = "NO_UNIQUE_OWN_CONTACT";
                return false;
            }
            // The long subtraction keeps the height difference from overflowing int. The inside
            // surface may not sit below the pad top.
            if (Math.abs((long) originalSurfaceY - target.surfaceY())
                    > this.bound.terrainLimits().maxWallHeight()
                    || inSurface.y() < target.surfaceY()
                    || !retainingAccessContactFaces(inSurface, outSurface,
                            this.retainingAccessSurfaces.get(connectorId))) {
                reason[0] = "CONTACT_HEIGHT_OR_FACE";
                return false;
            }
            TreeMap<CellPosition, CellDisposition> claims = new TreeMap<>();
            TreeSet<CellPosition> contactCells = new TreeSet<>();
            TreeSet<CellPosition> shapeClearances = new TreeSet<>();
            // Both contact surfaces go into one claims map, so the fill check and the digest below
            // see the claims of both sides together.
            for (CellPosition surface : List.of(inSurface, outSurface)) {
                if (!retainingAccessSurfaceClaim(connectorId, surface,
                                inColumn, claims, contactCells, reason)
                        || !retainingAccessStairShape(
                                connectorId, surface, inColumn,
                                claims, contactCells,
                                shapeClearances, reason)) {
                    return false;
                }
            }
            // A filled outer column must already be fully claimed up to the pad top.
            if (originalSurfaceY < target.surfaceY()) {
                for (int y = Math.addExact(originalSurfaceY, 1);
                        y <= target.surfaceY();
                        y = Math.addExact(y, 1)) {
                    countCorridorEdgeQuery();
                    CellPosition body = new CellPosition(outColumn.x(), y,
                            outColumn.z());
                    CellDisposition expected = y <= outSurface.y()
                            ? CellDisposition.PLACE
                            : CellDisposition.CLEAR;
                    if (claims.get(body) != expected) {
                        reason[0] = "INCOMPLETE_FILL_ACCESS_BODY:"
                                + body + ":" + expected;
                        return false;
                    }
                }
            }
            List<CellPosition> banks = new ArrayList<>();
            // Runs from the pad top up to the original bank top, so it is empty when the bank was
            // lower than the pad. Cells already claimed by the contact are skipped. Each remaining
            // one must be natural bearing in both the exact patch and the snapshot, and must be
            // neither a selected wall write nor a material guard space.
            for (int y = target.surfaceY(); y <= originalSurfaceY;
                    y = Math.addExact(y, 1)) {
                countCorridorEdgeQuery();
                CellPosition bank = new CellPosition(
                        outColumn.x(), y, outColumn.z());
                if (this.retainingAccessGuards.get(connectorId).contains(bank)) {
                    reason[0] = "GUARD_AT_CONTACT:" + bank;
                    return false;
                }
                if (claims.containsKey(bank)) continue;
                if (this.preparedRetainingWriteCells.contains(bank)
                        || this.materialGuardEmptyCells.contains(bank)) {
                    reason[0] = "SELECTED_WALL_OR_MATERIAL_SPACE:" + bank;
                    return false;
                }
                if (!naturalCutCellAvailable(
                        bank, false, padId, inColumn,
                        message -> reason[0] = message)) {
                    return false;
                }
                countCorridorEdgeQuery();
                ExactTerrainPatch.QueryResult result =
                        this.bound.snapshotReceipt().exactPatch()
                                .query(bank.x(), bank.y(), bank.z());
                countCorridorEdgeQuery();
                if (result.facts().substrate()
                        != ExactTerrainPatch.Substrate.BEARING
                        || this.bound.snapshot().cell(
                                bank.x(), bank.y(), bank.z())
                        != RoadCorridorPlanner.Cell.BEARING) {
                    reason[0] = "BANK_NOT_ORIGINAL_BEARING:" + bank;
                    return false;
                }
                banks.add(bank);
            }
            List<CellPosition> guards = new ArrayList<>(1);
            // An edge guard is added only when the original bank top itself stays as natural bank,
            // and it sits one cell above it.
            if (banks.contains(new CellPosition(
                    outColumn.x(), originalSurfaceY, outColumn.z()))) {
                CellPosition guard = new CellPosition(
                        outColumn.x(),
                        Math.addExact(originalSurfaceY, 1),
                        outColumn.z());
                if (this.preparedRetainingWriteCells.contains(guard)
                        || this.materialGuardEmptyCells.contains(guard)) {
                    reason[0] = "SELECTED_WALL_OR_MATERIAL_SPACE:" + guard;
                    return false;
                }
                if (!naturalCutCellAvailable(
                        guard, true, padId, inColumn,
                        message -> reason[0] = message)) {
                    return false;
                }
                guards.add(guard);
            }
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // The schema string and the order of the fields below fix the root. Changing either
            // changes every seam root.
            field(digest, "schema",
                    "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry:access-retaining-contact:v2-shape-clearance");
            field(digest, "edge_id", edgeId);
            field(digest, "pad_id", padId);
            field(digest, "connector_id", connectorId);
            field(digest, "selected_access_plan_root_sha256",
                    this.retainingAccessPlanRoots.get(connectorId));
            field(digest, "pad_root_sha256", padRoot(target.pad()));
            position(digest, "inside_surface", inSurface);
            position(digest, "outside_surface", outSurface);
            field(digest, "pad_top", target.surfaceY());
            field(digest, "original_bank_top", originalSurfaceY);
            // The claims map is sorted, so the same claims give the same digest whatever order
            // they were made in.
            claims.forEach((position, disposition) -> {
                countCorridorEdgeQuery();
                position(digest, "actual_construction", position);
                field(digest, "disposition", disposition.name());
            });
            appendPositions(digest, "contact_and_shape_surfaces",
                    new ArrayList<>(contactCells));
            appendPositions(digest, "own_public_pad_shape_clearance",
                    new ArrayList<>(shapeClearances));
            appendPositions(digest, "retained_outer_bank", banks);
            appendPositions(digest, "retained_bank_edge_guard", guards);
            // Nothing is written into the builder before this point, so any earlier false return
            // leaves it unchanged.
            this.retainingAccessSeamRoots.put(edgeId, finish(digest));
            this.retainingAccessSeamPads.put(edgeId, padId);
            this.retainingAccessSeamConnectors.put(edgeId, connectorId);
            this.retainingAccessSeamBanks.put(edgeId, List.copyOf(banks));
            this.retainingAccessSeamGuards.put(edgeId, List.copyOf(guards));
            this.retainingAccessSeamShapeClearances.put(
                    edgeId, List.copyOf(shapeClearances));
            this.retainingAccessSeamClaims.put(edgeId,
                    Collections.unmodifiableNavigableMap(claims));
            for (List<CellPosition> cells : List.of(banks, guards)) {
                for (CellPosition position : cells) {
                    countCorridorEdgeQuery();
                    // A bank or guard cell may belong to one edge only. A second edge reaching the
                    // same cell fails the require instead of returning false.
                    require(this.retainingAccessBankReservations
                                    .putIfAbsent(position, edgeId) == null,
                            "Retaining access bank construction "
                                    + "repeats another selected edge");
                    require(this.retainingAccessBankReservations.size()
                                    <= 4_000_000L,
                            "Retaining access bank reservation "
                                    + "index exceeds its hard bound");
                }
            }
            // At most 131072 edges may hold a seam root.
            require(this.retainingAccessSeamRoots.size() <= 131072,
                    "Retaining access contact count exceeds its "
                            + "existing edge bound");
            return true;
        }

        /**
         * Builds the text for a retaining-wall failure between an inside and an outside column. It
         * lists, in order, the pad, the exclusions found in both columns, and each connector whose
         * surfaces or guards fall in them.
         */
        private String retainingWallAccessDiagnostic(TargetColumn target, CellColumn left,
                                                     CellColumn right, int outsideTop,
                                                     String accessContext) {
            StringBuilder value = new StringBuilder();
            value.append("owner_pad=").append(target.padId())
                    .append("; owner=").append(target.ownerId())
                    .append("; pad_kind=").append(target.pad().kind())
                    .append("; pad_root=").append(padRoot(target.pad()))
                    .append("; pad_top=").append(target.surfaceY())
                    .append("; inside=").append(left)
                    .append("; outside=").append(right)
                    .append("; outside_natural_top=").append(outsideTop);
            if (!accessContext.isEmpty()) {
                appendRetainingDiagnostic(value, "; seam_context=" + accessContext);
            }
            Set<CellColumn> columns = Set.of(left, right);
            for (CellColumn column : List.of(left, right)) {
                // The scan stops one cell above the outside natural top and never goes more than
                // 12 cells above the pad top or above 4095. For example, pad top 64 and outside
                // top 70 give topY 71, while outside top 90 gives 76.
                int topY = Math.min(4095, Math.min(outsideTop + 1, target.surfaceY() + 12));
                for (int y = target.surfaceY(); y <= topY; y++) {
                    CellPosition position = new CellPosition(column.x(), y, column.z());
                    StringBuilder cellValue = new StringBuilder();
                    // A cell is reported when it is an access surface or lies within two cells
                    // above one, so walking headroom over a surface also counts.
                    for (int clearance = 0; clearance <= 2; clearance++) {
                        // The query is counted before the lower-bound skip, so skipped lookups
                        // still count.
                        countCorridorEdgeQuery();
                        // The subtraction is done in long, and lookups below -4096 are skipped
                        // rather than building an out-of-range position.
                        if ((long) position.y() - clearance < -4_096) {
                            continue;
                        }
                        CellPosition clearedPosition = new CellPosition(
                                position.x(), Math.subtractExact(position.y(), clearance), position.z());
                        Set<String> padIds = accessSurfacePadIds.get(clearedPosition);
                        if (padIds != null) {
                            cellValue.append(" surface_or_headroom_from=")
                                    .append(clearedPosition)
                                    .append('/').append(padIds);
                        }
                    }
                    countCorridorEdgeQuery();
                    Set<String> replacementOwners = accessReplacementPadIds.get(position);
                    if (replacementOwners != null) {
                        cellValue.append(" replacement_owners=").append(replacementOwners);
                    }
                    countRetainingSeamWork(2);
                    ProtectedVolume nativeBox = nativeBoxAt(position);
                    NativePaddingClaim nativePadding = nativePaddingClaims.get(position);
                    if (nativeBox != null) {
                        cellValue.append(" native_box=").append(nativeBox.id())
                                .append('/').append(nativeBox.rootSha256());
                    }
                    if (nativePadding != null) {
                        cellValue.append(" native_padding=").append(nativePadding.padId())
                                .append('/').append(nativePadding.sourcePosition())
                                .append('/').append(nativePadding.sourceBlockState());
                    }
                    if (!cellValue.isEmpty()) {
                        appendRetainingDiagnostic(
                                value, "; exclusion_at=" + position + "{" + cellValue + "}");
                    }
                }
            }
            for (ConnectorEvidence evidence : connectorsById.values()) {
                countCorridorEdgeQuery();
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                        evidence.connector();
                Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings =
                        ExactAuthoredPublicAccessClosure.connectorStairFacings(
                                connector.centerline(), this::countRetainingSeamWork);
                Map<CellPosition, String> actualSurfaces = new TreeMap<>();
                Map<CellPosition, CityBuildingMetadataAdapter.Direction> nativeStairs =
                        new TreeMap<>();
                ExactAuthoredPublicAccessClosure.EntranceThroat throat =
                        evidence.entranceAccess() == null
                                ? null
                                : evidence.entranceAccess().entranceThroat();
                if (throat != null) {
                    for (int index = 1; index < throat.centerline().size(); index++) {
                        countCorridorEdgeQuery();
                        registerUpperStair(
                                throat.centerline().get(index - 1),
                                throat.centerline().get(index),
                                nativeStairs);
                    }
                    ExactAuthoredPublicAccessClosure.ConnectorStation start =
                            connector.centerline().getFirst();
                    CatalogPlacementTransform.WorldPosition end =
                            throat.centerline().getLast();
                    countCorridorEdgeQuery();
                    // A building-entrance throat must end at the height of the connector's first
                    // station, the flat START landing.
                    require(end.y() == start.worldPosition().y(),
                            "Retaining diagnostic throat does not meet its flat START landing");
                    for (CatalogPlacementTransform.WorldPosition point :
                            throat.centerline()) {
                        countCorridorEdgeQuery();
                        CellPosition cell = cell(point);
                        if (!columns.contains(new CellColumn(cell.x(), cell.z()))) {
                            continue;
                        }
                        // Throat cells use put and are recorded before bands and landings. Band
                        // and landing entries that land on the same cell are then appended with
                        // "+".
                        actualSurfaces.put(cell,
                                "NATIVE_THROAT/" + (nativeStairs.containsKey(cell)
                                        ? "STAIR_" + nativeStairs.get(cell)
                                        : "FULL"));
                    }
                }
                for (ExactAuthoredPublicAccessClosure.ConnectorBand band
                        : connector.widthBands()) {
                    for (CatalogPlacementTransform.WorldPosition point
                            : band.surfaceCells()) {
                        countCorridorEdgeQuery();
                        CellPosition cell = cell(point);
                        if (!columns.contains(
                                new CellColumn(cell.x(), cell.z()))) {
                            continue;
                        }
                        CityBuildingMetadataAdapter.Direction stairFacing =
                                stairFacings.get(band.stationIndex());
                        // Several bands or landings can cover one cell, so their labels are joined
                        // as old+added instead of replacing each other.
                        actualSurfaces.merge(cell, "BAND"
                                        + band.stationIndex() + "/"
                                        + (stairFacing == null
                                        ? "FULL" : "STAIR_" + stairFacing),
                                (old, added) -> old + "+" + added);
                    }
                }
                for (ExactAuthoredPublicAccessClosure.ConnectorLanding landing
                        : connector.landings()) {
                    for (CatalogPlacementTransform.WorldPosition point
                            : landing.surfaceCells()) {
                        countCorridorEdgeQuery();
                        CellPosition cell = cell(point);
                        if (columns.contains(
                                new CellColumn(cell.x(), cell.z()))) {
                            actualSurfaces.merge(cell,
                                    "LANDING_" + landing.kind() + "/FULL",
                                    (old, added) -> old + "+" + added);
                        }
                    }
                }
                List<CellPosition> guards = new ArrayList<>();
                for (CellPosition guard : preparedAccessGuards.getOrDefault(
                        connector.id(), List.of())) {
                    countCorridorEdgeQuery();
                    if (columns.contains(new CellColumn(guard.x(), guard.z()))) {
                        guards.add(guard);
                    }
                }
                // Connectors that touch neither diagnosed column are left out of the text.
                if (actualSurfaces.isEmpty() && guards.isEmpty()) {
                    continue;
                }
                appendRetainingDiagnostic(value,
                        "; selected_connector={id=" + connector.id()
                                + "; pad=" + connector.padId()
                                + "; own_target=" + connector.padId()
                                .equals(target.padId())
                                + "; connector_root=" + connector.rootSha256()
                                + "; authored_root=" + evidence.authoredRoot()
                                + "; port_root="
                                + connector.sidewalkPortRootSha256()
                                + "; source=" + (throat == null
                                ? "PUBLIC_SPACE"
                                : "BUILDING_ENTRANCE")
                                + (throat == null ? ""
                                : "; throat=" + throat.id()
                                        + "; throat_root=" + throat.rootSha256()
                                        + "; native_padding_root="
                                        + throat.projectedNativePaddingRootSha256())
                                + "; actual_surface_count="
                                + actualSurfaces.size()
                                + "; actual_guard_count=" + guards.size());
                // The first six surfaces are listed in position order, since actualSurfaces is a
                // TreeMap. This keeps one connector from filling the size limit.
                int index = 0;
                for (var actualSurface : actualSurfaces.entrySet()) {
                    if (index++ >= 6) {
                        break;
                    }
                    countCorridorEdgeQuery();
                    appendRetainingDiagnostic(value,
                            "; surface=" + actualSurface.getKey()
                                    + "/" + actualSurface.getValue()
                                    + "/owners=" + accessSurfacePadIds.get(actualSurface.getKey()));
                    appendRetainingDiagnosticSupport(value,
                            new AccessSupportKey(connector.padId(),
                                    actualSurface.getKey(), 0));
                }
                // At most four guards are listed. Each is reported with the cell directly below
                // it, whose support key has alreadyPlacedSupportCells set to 1.
                index = 0;
                for (CellPosition guard : guards) {
                    if (index++ >= 4) {
                        break;
                    }
                    countCorridorEdgeQuery();
                    CellPosition base = new CellPosition(
                            guard.x(), Math.subtractExact(guard.y(), 1), guard.z());
                    appendRetainingDiagnostic(value,
                            "; guard=" + guard + "; guard_base=" + base
                                    + "; base_owners="
                                    + accessReplacementPadIds.get(base));
                    appendRetainingDiagnosticSupport(value,
                            new AccessSupportKey(connector.padId(), base, 1));
                }
                // This closes the "{" opened in selected_connector, unless truncation has already
                // dropped it.
                appendRetainingDiagnostic(value, "}");
            }
            return value.toString();
        }

        private void appendRetainingDiagnosticSupport(StringBuilder value,
                                                      AccessSupportKey key) {
            List<AccessSupportCell> support = accessSupportPlans.get(key);
            // When no support plan exists for the key, this writes "=NONE" so the missing plan
            // shows in the text.
            if (support == null) {
                appendRetainingDiagnostic(value, "; key"
                        + key.alreadyPlacedSupportCells() + "=NONE");
                return;
            }
            appendRetainingDiagnostic(value, "; key"
                    + key.alreadyPlacedSupportCells()
                    + "_support_count=" + support.size() + "[");
            for (AccessSupportCell cell : support) {
                countCorridorEdgeQuery();
                appendRetainingDiagnostic(value,
                        positionText(cell.position())
                                + "/" + cell.disposition()
                                + "/finite_roots="
                                + cell.finiteLayerEvidenceRootsSha256() + ",");
            }
            appendRetainingDiagnostic(value, "]");
        }

        // Keeps the diagnostic within 16384 characters, truncating the piece that would overflow it.
        private static void appendRetainingDiagnostic(StringBuilder target, String text) {
            int remaining = 16_384 - target.length();
            if (remaining <= 0) {
                return;
            }
            if (text.length() <= remaining) {
                target.append(text);
                return;
            }
            // With 16 or fewer characters left, text that doesn't fit is dropped entirely.
            // Otherwise the text is cut at remaining minus 16 and followed by the 14-character
            // marker. For example, 100 characters left and a 200-character piece give 84
            // characters plus the marker, 98 in all.
            if (remaining > 16) {
                target.append(text, 0, remaining - 16).append("...[truncated]");
            }
        }

        private void emitRetainingAccessSeams() {
            // Every target id here must also have entries in the pad, connector, claims,
            // shape-clearance, bank and guard maps. A missing collection makes the loops below
            // throw NullPointerException.
            for (var entry : retainingAccessSeamRoots.entrySet()) {
                String targetId = entry.getKey();
                String targetPadId = retainingAccessSeamPads.get(targetId);
                String connectorId = retainingAccessSeamConnectors.get(targetId);
                // Each claim is first checked against the cell the connector actually planned. It
                // is then added again with the live role and disposition, under the target pad and
                // the seam and connector plan roots.
                for (var claim : retainingAccessSeamClaims.get(targetId).entrySet()) {
                    FunctionalCell live = requireRetainingAccessClaim(
                            connectorId, claim.getKey(), claim.getValue());
                    add(claim.getKey(), live.role(), live.disposition(), List.of(targetPadId),
                            List.of(entry.getValue(), retainingAccessPlanRoots.get(connectorId)),
                            WorkKind.RETAINING_WALL);
                }
                ExactTerracePadResolver.ResolvedPad targetPad = bound.padsById().get(targetPadId);
                // Shape clearances must be air that the target public pad already cleared. They
                // are re-added as CLEAR, owned by that pad's owner.
                for (CellPosition shapeClearance : retainingAccessSeamShapeClearances.get(targetId)) {
                    requireRetainingOwnPublicPadShapeClearance(targetPadId, shapeClearance);
                    add(shapeClearance, CellRole.CLEARANCE_AIR, CellDisposition.CLEAR,
                            List.of(targetPad.ownerId()),
                            List.of(entry.getValue(), padRoot(targetPad)),
                            WorkKind.RETAINING_WALL);
                }
                for (CellPosition bank : retainingAccessSeamBanks.get(targetId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell existing = cells.preview(bank);
                    // A bank may overlap only nothing or a VERIFY cell, never a planned PLACE or
                    // CLEAR. It keeps an existing role, otherwise it becomes RETAINING_WALL.
                    require(existing == null || existing.disposition() == CellDisposition.VERIFY,
                            "Access retaining bank intersects a planned write; position=" + bank);
                    add(bank, existing == null ? CellRole.RETAINING_WALL : existing.role(),
                            CellDisposition.VERIFY, List.of(targetPadId),
                            List.of(entry.getValue(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    bound.padRoot()),
                            WorkKind.RETAINING_WALL);
                }
                // Guards are always placed, with the pad and snapshot roots as evidence.
                for (CellPosition guard : retainingAccessSeamGuards.get(targetId)) {
                    add(guard, CellRole.GUARD, CellDisposition.PLACE,
                            List.of(targetPadId), List.of(entry.getValue(), bound.padRoot(),
                                    bound.snapshotRoot()),
                            WorkKind.RETAINING_WALL);
                }
            }
        }

        private FunctionalCell requireRetainingAccessClaim(String connectorId,
                                                           CellPosition position,
                                                           CellDisposition disposition) {
            countCorridorEdgeQuery();
            // The connector id must have been registered; otherwise evidence is null and the next
            // line throws.
            ConnectorEvidence evidence = connectorsById.get(connectorId);
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector = evidence.connector();
            String ownerPadId = connector.padId();
            FunctionalCell live = cells.preview(position);
            ExactTerracePadResolver.ResolvedPad ownerPad = bound.padsById().get(ownerPadId);
            TargetColumn position_target = targetColumns.get(
                    new CellColumn(position.x(), position.z()));
            // A VERIFY claim may also match a cell the pad itself PLACEs at its own surface
            // height. That cell must carry the pad's fill role (PUBLIC_SPACE_BASE for public-space
            // pads, PAD_FILL otherwise) and the owner pad's root. Without this, a connector
            // resting on its own pad's top fill would fail the disposition check below.
            boolean ownPadFullCarrier = live != null && disposition == CellDisposition.VERIFY
                    && live.disposition() == CellDisposition.PLACE
                    && position_target != null && position_target.padId().equals(ownerPadId)
                    && position.y() == position_target.surfaceY()
                    && live.roles().contains(position_target.pad() instanceof
                            ExactTerracePadResolver.ResolvedPublicSpacePad
                            ? CellRole.PUBLIC_SPACE_BASE : CellRole.PAD_FILL)
                    && live.sourceEvidenceRootsSha256().contains(padRoot(ownerPad));
            // The live cell must have been written by this connector. Its owners are limited to
            // the connector's pad id and that pad's owner, and its roots must include both the
            // connector root and the authored root.
            require(live != null
                            && (live.disposition() == disposition || ownPadFullCarrier)
                            && live.ownerIds().contains(ownerPadId)
                            && live.ownerIds().stream().allMatch(owner -> owner
                            .equals(ownerPadId) || owner.equals(ownerPad.ownerId()))
                            && live.sourceEvidenceRootsSha256().contains(connector.rootSha256())
                            && live.sourceEvidenceRootsSha256().contains(evidence.authoredRoot()),
                    "Access retaining contact differs from actual emitted S7 construction; position="
                            + position);
            NavigableMap<CellPosition, Optional<
                    CityBuildingMetadataAdapter.Direction>> surfaces =
                    retainingAccessSurfaces.get(connectorId);
            var surface = surfaces.get(position);
            if (surface != null) {
                // A surface entry with a facing must be a stair cell, and one without a facing
                // must not be. Flat entries also need a landing or connector surface role.
                require(live.roles().contains(CellRole.STAIR_SURFACE) == surface.isPresent()
                                && (surface.isPresent()
                                || live.roles().contains(CellRole.LANDING_SURFACE)
                                || live.roles().contains(CellRole.CONNECTOR_SURFACE)),
                        "Access retaining contact lost its actual walking shape; position=" + position);
            } else if (disposition == CellDisposition.CLEAR) {
                require(live.roles().contains(CellRole.CLEARANCE_AIR),
                        "Access retaining contact lost actual walking headroom; position=" + position);
            } else {
                require(live.roles().contains(CellRole.CONNECTOR_SUPPORT),
                        "Access retaining contact lost its actual full support; position=" + position);
                // VERIFY support above the pad top is allowed only one cell above it. The original
                // top cell below must still be a non-clear own-pad carrier whose roles are limited
                // to fill, base, support and surface roles. For example, with surfaceY 64, support
                // at y 65 checks the cell at y 64, and support at y 66 fails.
                if (disposition == CellDisposition.VERIFY && position_target != null
                        && position.y() > position_target.surfaceY()) {
                    CellPosition originalBase = new CellPosition(
                            position.x(), position_target.surfaceY(), position.z());
                    countCorridorEdgeQuery();
                    FunctionalCell base = cells.preview(originalBase);
                    // The +1L widens the sum to long, so surfaceY at Integer.MAX_VALUE cannot
                    // wrap.
                    require(position.y() == position_target.surfaceY() + 1L
                                    && base != null && base.disposition() != CellDisposition.CLEAR
                                    && base.roles().contains(position_target.pad() instanceof
                                    ExactTerracePadResolver.ResolvedPublicSpacePad
                                    ? CellRole.PUBLIC_SPACE_BASE : CellRole.PAD_FILL)
                                    && base.roles().stream().allMatch(role -> role
                                    == CellRole.PUBLIC_SPACE_BASE
                                    || role == CellRole.PAD_FILL
                                    || role == CellRole.CONNECTOR_SUPPORT
                                    || role == CellRole.CONNECTOR_SURFACE
                                    || role == CellRole.LANDING_SURFACE)
                                    && base.ownerIds().contains(ownerPad.ownerId())
                                    && base.ownerIds().stream().allMatch(owner -> owner
                                    .equals(ownerPadId) || owner.equals(ownerPad.ownerId()))
                                    && base.sourceEvidenceRootsSha256().contains(padRoot(ownerPad)),
                            "Retaining access original base lost its actual full own-pad carrier; position="
                                    + originalBase);
                }
            }
            return live;
        }

        private FunctionalCell requireRetainingOwnPublicPadShapeClearance(String targetPadId,
                                                                          CellPosition position) {
            countCorridorEdgeQuery();
            TargetColumn column = targetColumns.get(new CellColumn(position.x(), position.z()));
            // The column must belong to exactly this pad, and the pad must be a public-space pad.
            require(column != null && column.padId().equals(targetPadId)
                            && column.pad() instanceof ExactTerracePadResolver.ResolvedPublicSpacePad,
                    "Retaining stair shape clearance escaped its exact public pad; position=" + position);
            FunctionalCell live = cells.preview(position);
            // The live cell must already be CLEAR air owned by the column's owner and must carry
            // the pad root.
            require(live != null && live.disposition() == CellDisposition.CLEAR
                            && live.roles().contains(CellRole.CLEARANCE_AIR)
                            && live.ownerIds().contains(column.ownerId())
                            && live.sourceEvidenceRootsSha256().contains(padRoot(column.pad())),
                    "Retaining stair shape clearance differs from final own-pad air; position="
                            + position);
            return live;
        }
        /**
         * Checks every recorded retaining access seam against the final cells. Every key in
         * retainingAccessSeamRoots must have entries in the claim, pad, connector, bank, guard and
         * shape-clearance maps. Each connector must also be in connectorsById and
         * retainingAccessGuards.
         */
        private void verifyRetainingAccessSeams() {
            Set<String> connectors = new HashSet<>();
            for (Map.Entry<String, String> seam : retainingAccessSeamRoots.entrySet()) {
                String seamId = seam.getKey();
                String ownerId = retainingAccessSeamPads.get(seamId);
                String connectorId = retainingAccessSeamConnectors.get(seamId);
                NavigableMap<CellPosition, CellDisposition> expectedClaims =
                    retainingAccessSeamClaims.get(seamId);
                for (Map.Entry<CellPosition, CellDisposition> claim : expectedClaims.entrySet()) {
                    FunctionalCell cell = requireRetainingAccessClaim(
                        connectorId,
                        claim.getKey(),
                        claim.getValue());
                    require(
                        cell.sourceEvidenceRootsSha256().contains(seam.getValue()),
                        "Final access retaining contact lost its root binding");
                }
                for (CellPosition stair : retainingAccessSeamShapeClearances.get(seamId)) {
                    FunctionalCell cell = requireRetainingOwnPublicPadShapeClearance(
                        ownerId,
                        stair);
                    require(
                        cell.sourceEvidenceRootsSha256().contains(seam.getValue()),
                        "Final retaining stair shape clearance lost its seam-root binding");
                }
                for (CellPosition at : retainingAccessSeamBanks.get(seamId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell cell = cells.preview(at);
                    // Banks must stay VERIFY, bound to both the seam root and the exact patch
                    // root, so no final write replaces them.
                    require(
                        cell != null
                            && cell.disposition() == CellDisposition.VERIFY
                            && cell.sourceEvidenceRootsSha256().contains(seam.getValue())
                            && cell.sourceEvidenceRootsSha256()
                            .contains(bound.snapshotReceipt().exactPatch().rootSha256()),
                        "Final functional writes replace the original access retaining bank; position="
                            + at);
                }
                for (CellPosition at : retainingAccessSeamGuards.get(seamId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell guard = cells.preview(at);
                    require(
                        guard != null
                            && guard.disposition() == CellDisposition.PLACE
                            && guard.roles().contains(CellRole.GUARD)
                            && guard.ownerIds().contains(ownerId)
                            && guard.sourceEvidenceRootsSha256().contains(seam.getValue()),
                        "Final access retaining contact lost its upper bank edge guard; position="
                            + at);
                }
                // Connector-level guard checks run only for the first seam that names a connector.
                // The ownerId they require is that first seam's owner.
                if (!connectors.add(connectorId)) {
                    continue;
                }
                ConnectorEvidence connectorEvidence = connectorsById.get(connectorId);
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                    connectorEvidence.connector();

                for (CellPosition guardNode : retainingAccessGuards.get(connectorId)) {
                    countCorridorEdgeQuery();
                    FunctionalCell guard = cells.preview(guardNode);
                    require(
                        guard != null
                            && guard.disposition() == CellDisposition.PLACE
                            && guard.roles().contains(CellRole.GUARD)
                            && guard.ownerIds().contains(ownerId)
                            && guard.sourceEvidenceRootsSha256().contains(connector.rootSha256())
                            && guard.sourceEvidenceRootsSha256().contains(
                                connectorEvidence.authoredRoot()),
                        "Access retaining contact lost a selected outer guard; position="
                            + guardNode);
                    // The base is the cell directly below the guard; subtractExact throws rather
                    // than wrapping at the int limit. Both PLACE and VERIFY bases are accepted.
                    CellPosition baseNode = new CellPosition(
                        guardNode.x(),
                        Math.subtractExact(guardNode.y(), 1),
                        guardNode.z());
                    countCorridorEdgeQuery();
                    FunctionalCell base = cells.preview(baseNode);
                    require(
                        base != null
                            && base.disposition() != CellDisposition.CLEAR
                            && base.roles().contains(CellRole.CONNECTOR_SUPPORT)
                            && base.sourceEvidenceRootsSha256().contains(
                                connector.rootSha256()),
                        "Access retaining contact lost a selected guard base; position="
                            + baseNode);
                }
            }
        }

        /**
         * Returns the sorted, distinct empty-space positions the material envelope needs around
         * this geometry's guards. It returns null on the first failure.
         */
        private List<CellPosition> prepareRetainingGuardEmptyCells(
            RetainingWallGeometry geometry,
            Consumer<String> failures
        ) {
            if (bound.materialEnvelope().isEmpty()
                || bound.materialEnvelope().orElseThrow()
                .guardEmptyOffsets().isEmpty()) {
                return List.of();
            }
            TreeSet<CellPosition> occupied = new TreeSet<>();
            for (List<CellPosition> list : List.of(
                geometry.wallCells(),
                geometry.transitionCells(),
                geometry.guardCells())) {
                for (CellPosition current : list) {
                    countCorridorEdgeQuery();
                    occupied.add(current);
                    countCorridorEdgeQuery();
                    // The cell below each wall, transition and guard cell is also occupied. An
                    // empty-space offset may land neither on own construction nor on what holds it
                    // up.
                    occupied.add(new CellPosition(
                        current.x(),
                        Math.subtractExact(current.y(), 1),
                        current.z()));
                    require(occupied.size() <= 4_000_000L,
                        "Guard candidate support index exceeds its bound");
                }
            }
            TreeSet<CellPosition> empty = new TreeSet<>();
            for (CellPosition guard : geometry.guardCells()) {
                for (BlockPos offset : bound.materialEnvelope().orElseThrow()
                    .guardEmptyOffsets()) {
                    countCorridorEdgeQuery();
                    CellPosition position = materialGuardOffset(
                        guard,
                        offset.getX(),
                        offset.getY(),
                        offset.getZ());
                    if (occupied.contains(position)) {
                        failures.accept("MATERIAL_GUARD_OWN_CONSTRUCTION; position="
                            + position);
                        // null means a failure has already been reported through failures. An
                        // empty list means no guard material space is needed, so callers must tell
                        // the two apart.
                        return null;
                    }
                    if (!materialGuardPositionAvailable(
                        position,
                        geometry.ownerIds(),
                        failures)) {
                        return null;
                    }
                    empty.add(position);
                    require(empty.size() <= 4_000_000L,
                        "Guard candidate empty-space index exceeds its bound");
                }
            }
            return List.copyOf(empty);
        }

        /**
         * Records one plan per edge; a second plan for the same edge fails. At most 131,072 edges
         * are allowed. The positions also join the shared material guard empty-space index.
         */
        private void rememberRetainingGuardEmptyCells(
            RetainingWallGeometry geometry,
            List<CellPosition> locations
        ) {
            if (bound.materialEnvelope().isEmpty() || locations.isEmpty()) {
                return;
            }
            countCorridorEdgeQuery();
            require(
                preparedRetainingGuardEmptyCells.put(
                    geometry.edgeId(),
                    List.copyOf(locations)) == null,
                "Selected retaining guard material plan repeats its edge");
            require(preparedRetainingGuardEmptyCells.size() <= 131_072,
                "Retaining guard material plan exceeds its edge bound");
            for (CellPosition location : locations) {
                countCorridorEdgeQuery();
                materialGuardEmptyCells.add(location);
                require(materialGuardEmptyCells.size() <= 4_000_000L,
                    "Guard material empty-space index exceeds its cell bound");
            }
        }

        /**
         * Without a planned guard, any overlap with a road reservation interval fails.
         */
        private boolean materialGuardPositionAvailable(
            CellPosition position,
            List<String> ownerIds,
            Consumer<String> failures
        ) {
            return materialGuardPositionAvailable(
                position,
                ownerIds,
                null,
                failures);
        }

        /**
         * Checks run in a fixed order and stop at the first reported failure. A column is added to
         * visitedColumns only when every check passes.
         */
        private boolean materialGuardPositionAvailable(
            CellPosition position,
            List<String> ownerIds,
            FunctionalCell plannedGuard,
            Consumer<String> failures
        ) {
            if (!materialGuardTerrainAvailable(
                bound.snapshotReceipt(),
                position,
                bound.terrainLimits().maxCutDepth(),
                ignored -> countCorridorEdgeQuery(),
                failures)) {
                return false;
            }
            countCorridorEdgeQuery();
            if (insideNativeReservation(position)) {
                failures.accept("MATERIAL_GUARD_NATIVE; position=" + position);
                return false;
            }
            if (bound.structures().blockedWriteColumns().contains(
                new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))) {
                failures.accept("MATERIAL_GUARD_FOREIGN_STRUCTURE; position="
                    + position);
                return false;
            }
            if (crossesAccessOpening(position)
                || accessReplacementPadIds.containsKey(position)) {
                failures.accept("MATERIAL_GUARD_ACCESS; position=" + position);
                return false;
            }
            if (preparedRetainingReadOnlyBases.contains(position)
                || preparedRetainingWriteCells.contains(position)
                || retainingAccessBankReservations.containsKey(position)) {
                failures.accept("MATERIAL_GUARD_RETAINED_OR_SELECTED; position="
                    + position);
                return false;
            }
            FunctionalCell current = cells.preview(position);
            if (current != null && current.disposition() != CellDisposition.CLEAR) {
                failures.accept("MATERIAL_GUARD_FINAL_CONSTRUCTION; position="
                    + position + "; disposition=" + current.disposition()
                    + "; roles=" + current.roles());
                return false;
            }
            // The cell directly above an empty-space position is checked so no PLACE cell or
            // prepared retaining write sits on it. At y 4095, the top of the range used below,
            // there is no cell above to check.
            if (position.y() < 4095) {
                countCorridorEdgeQuery();
                CellPosition footing = new CellPosition(
                    position.x(),
                    position.y() + 1,
                    position.z());
                FunctionalCell footingCell = cells.preview(footing);
                if ((footingCell != null
                    && footingCell.disposition() == CellDisposition.PLACE)
                    || preparedRetainingWriteCells.contains(footing)) {
                    failures.accept("MATERIAL_GUARD_ACTUAL_FOOTING; position="
                        + position);
                    return false;
                }
            }
            CellColumn column = new CellColumn(position.x(), position.z());
            TargetColumn target = targetColumns.get(column);
            // A column under a target pad rejects positions at or below its surfaceY. It also
            // rejects positions when the pad's owner and pad id are both absent from ownerIds.
            if (target != null && (position.y() <= target.surfaceY()
                || (!ownerIds.contains(target.ownerId())
                && !ownerIds.contains(target.padId())))) {
                failures.accept("MATERIAL_GUARD_TARGET_PAD; position="
                    + position);
                return false;
            }
            prepareRetainingRoadReservations();
            for (int[] reservation : retainingRoadReservations.getOrDefault(
                column,
                List.of())) {
                countCorridorEdgeQuery();
                // Each reservation is an inclusive [low, high] y interval. A hit always fails when
                // no planned guard is given. With a planned guard, it passes only when
                // actualBridgeGuardHeadroom accepts it.
                if (position.y() >= reservation[0] && position.y() <= reservation[1]
                    && (plannedGuard == null
                    || !actualBridgeGuardHeadroom(position, plannedGuard, reservation))) {
                    failures.accept("MATERIAL_GUARD_ROAD_INTERVAL; position="
                        + position);
                    return false;
                }
            }
            countCorridorEdgeQuery();
            // Clearing a non-AIR snapshot cell is a write, so it needs an authorized column. Air
            // needs nothing.
            if (bound.snapshot().cell(position.x(), position.y(), position.z())
                != RoadCorridorPlanner.Cell.AIR
                && !bound.authorizedColumns().contains(
                    new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))) {
                failures.accept("MATERIAL_GUARD_WRITE_COLUMN; position="
                    + position);
                return false;
            }
            visitedColumns.add(column);
            return true;
        }

        /**
         * Derives the empty space each final GUARD cell needs and marks every obstructed position
         * CLEAR. Every guard must already be PLACE, and every position must pass the availability
         * checks.
         */
        private void deriveMaterialGuardClearance() {
            if (bound.materialEnvelope().isEmpty()) {
                return;
            }
            TerracedFootprintReadEnvelope material = bound.materialEnvelope()
                .orElseThrow();
            if (material.guardEmptyOffsets().isEmpty()) {
                return;
            }
            // Guards are frozen into a separate list before the loop below calls add. That loop
            // therefore never adds cells to cells.cells while that map's values are still being
            // iterated.
            List<FunctionalCell> guards = new ArrayList<>();
            TreeSet<CellPosition> plannedGuardEmptySpace = new TreeSet<>();
            for (MutableCell cell : cells.cells.values()) {
                countCorridorEdgeQuery();
                if (cell.roles.contains(CellRole.GUARD)) {
                    guards.add(cell.freeze());
                }
                require(guards.size() <= 4_000_000L,
                    "Final material guard index exceeds its bound");
            }
            for (FunctionalCell guard : guards) {
                require(guard.disposition() == CellDisposition.PLACE,
                    "Actual material guard is not placed");
                for (BlockPos offset : material.guardEmptyOffsets()) {
                    countCorridorEdgeQuery();
                    CellPosition position = materialGuardOffset(
                        guard.position(),
                        offset.getX(),
                        offset.getY(),
                        offset.getZ());
                    List<String> reasons = new ArrayList<>(1);
                    require(
                        materialGuardPositionAvailable(
                            position,
                            guard.ownerIds(),
                            guard,
                            reasons::add),
                        "Final guard material space is unavailable; guard="
                            + guard.position() + "; material_root="
                            + material.materialsRootSha256() + "; reasons=" + reasons);
                    materialGuardEmptyCells.add(position);
                    plannedGuardEmptySpace.add(position);
                    require(materialGuardEmptyCells.size() <= 4_000_000L,
                        "Final guard material empty-space index exceeds its bound");
                    countCorridorEdgeQuery();
                    // An existing cell is re-added as CLEAR even over snapshot air so that it
                    // gains the material roots. verifyMaterialGuardClearance requires those roots
                    // on every existing cell in the empty space. A null cell over snapshot air
                    // needs no write.
                    if (cells.preview(position) != null
                        || bound.snapshot().cell(
                        position.x(),
                        position.y(),
                        position.z()) != RoadCorridorPlanner.Cell.AIR) {
                        add(
                            position,
                            CellRole.CLEARANCE_AIR,
                            CellDisposition.CLEAR,
                            guard.ownerIds(),
                            List.of(
                                guard.rootSha256(),
                                material.rootSha256(),
                                material.materialsRootSha256(),
                                bound.snapshotRoot(),
                                bound.snapshotReceipt().exactPatch().rootSha256(),
                                bound.padRoot()),
                            WorkKind.RETAINING_WALL);
                    }
                }
            }
            // Every position reserved per edge during preparation must reappear in the space
            // derived from the final guards. Otherwise a selected reservation was dropped.
            for (List<CellPosition> reservation :
                preparedRetainingGuardEmptyCells.values()) {
                for (CellPosition location : reservation) {
                    countCorridorEdgeQuery();
                    require(plannedGuardEmptySpace.contains(location),
                        "Selected retaining guard reservation was lost");
                }
            }
        }

        /**
         * Each recorded empty-space position must be absent or CLEAR. When absent, the snapshot
         * must show air there. When present, the cell must carry both material roots. No position
         * may fall inside a protected volume.
         */
        private void verifyMaterialGuardClearance() {
            if (bound.materialEnvelope().isEmpty() || materialGuardEmptyCells.isEmpty()) {
                return;
            }
            for (CellPosition location : materialGuardEmptyCells) {
                countCorridorEdgeQuery();
                FunctionalCell cell = cells.preview(location);
                require(
                    cell == null || cell.disposition() == CellDisposition.CLEAR,
                    "Final construction replaced guard material empty space; position="
                        + location);
                if (cell != null) {
                    require(
                        cell.sourceEvidenceRootsSha256().contains(
                            bound.materialEnvelope().orElseThrow().rootSha256())
                            && cell.sourceEvidenceRootsSha256().contains(
                            bound.materialEnvelope()
                                .orElseThrow()
                                .materialsRootSha256()),
                        "Final guard CLEAR lost its actual selected material roots; position="
                            + location);
                }
                if (cell == null) {
                    countCorridorEdgeQuery();
                    require(bound.snapshot().cell(
                        location.x(),
                        location.y(),
                        location.z()) == RoadCorridorPlanner.Cell.AIR,
                        "Guard material obstruction lacks an explicit CLEAR; position="
                            + location);
                }
            }
            for (ProtectedVolume protection : protectedVolumes) {
                countCorridorEdgeQuery();
                // Only cells within the volume's x range can intersect it.
                CellPosition minimum = new CellPosition(
                    protection.minimum().x(), -4096, -30_000_000);
                CellPosition maximum = new CellPosition(
                    protection.maximum().x(), 4095, 30_000_000);
                // The y and z bounds span the whole world range, so this slice holds every empty
                // cell whose x lies in the volume's range.
                for (CellPosition subject : materialGuardEmptyCells.subSet(
                    minimum, true, maximum, true)) {
                    countCorridorEdgeQuery();
                    require(!protection.contains(subject),
                        "Guard material space intersects retained protected geometry; position="
                            + subject + "; protection=" + protection.id());
                }
            }
        }
        /**
         * Returns the sorted, distinct natural bases under a retaining wall's supports and guards,
         * or null on the first failure. Each base must be BEARING both in the snapshot and in the
         * exact patch.
         */
        private List<CellPosition> prepareNaturalCutWallBases(
            RetainingWallGeometry geometry,
            String ownerId,
            CellColumn column,
            Consumer<String> failures
        ) {
            prepareRetainingRoadReservations();
            TreeSet<CellPosition> retainedSupports = new TreeSet<>();
            for (List<CellPosition> supports : List.of(
                geometry.wallCells(),
                geometry.transitionCells())) {
                for (CellPosition support : supports) {
                    countCorridorEdgeQuery();
                    retainedSupports.add(support);
                    require(retainedSupports.size() <= 4_000_000L,
                        "Natural cut retaining support index exceeds its hard bound");
                }
            }
            TreeSet<CellPosition> naturalBases = new TreeSet<>();
            for (Iterable<CellPosition> entries : List.of(
                retainedSupports,
                geometry.guardCells())) {
                for (CellPosition entry : entries) {
                    // Supports and guards must themselves be cut (mustBeCut true). Their bases are
                    // checked with mustBeCut false.
                    if (!naturalCutCellAvailable(
                        entry,
                        true,
                        ownerId,
                        column,
                        failures)) {
                        return null;
                    }
                    CellPosition base = new CellPosition(
                        entry.x(),
                        Math.subtractExact(entry.y(), 1),
                        entry.z());
                    // A base that is itself a wall or transition cell is already checked as a
                    // support, so it is skipped. Duplicate bases are skipped before their
                    // availability and BEARING checks, so each base is checked once.
                    if (retainedSupports.contains(base)
                        || !naturalBases.add(base)) {
                        continue;
                    }
                    require(naturalBases.size() <= 4_000_000L,
                        "Natural cut retaining base index exceeds its hard bound");
                    if (!naturalCutCellAvailable(
                        base,
                        false,
                        ownerId,
                        column,
                        failures)) {
                        return null;
                    }
                    countCorridorEdgeQuery();
                    if (bound.snapshot().cell(
                        base.x(),
                        base.y(),
                        base.z()) != RoadCorridorPlanner.Cell.BEARING) {
                        failures.accept("BASE:not_natural_BEARING; position=" + base);
                        return null;
                    }
                    countCorridorEdgeQuery();
                    if (bound.snapshotReceipt().exactPatch().query(
                        base.x(),
                        base.y(),
                        base.z()).facts().substrate()
                        != ExactTerrainPatch.Substrate.BEARING) {
                        failures.accept("BASE:not_exact_BEARING; position=" + base);
                        return null;
                    }
                }
            }
            return List.copyOf(naturalBases);
        }

        /**
         * Same as retainingCellAvailable with no prepared road owners.
         */
        private boolean naturalCutCellAvailable(
            CellPosition position,
            boolean mustBeCut,
            String ownerId,
            CellColumn column,
            Consumer<String> failures
        ) {
            return retainingCellAvailable(
                position,
                mustBeCut,
                ownerId,
                column,
                null,
                failures);
        }

        private boolean retainingCellAvailable(
            CellPosition position,
            boolean mustBeCut,
            String ownerId,
            CellColumn column,
            Set<String> preparedRoadOwners,
            Consumer<String> failures
        ) {
            return retainingCellAvailable(
                position,
                mustBeCut,
                ownerId,
                column,
                preparedRoadOwners,
                null,
                failures);
        }
        /**
         * Returns false and reports exactly one reason to failureSink for the first rule the cell
         * breaks. Gaps in exact read coverage, unknown facts or UNKNOWN planner cells throw
         * instead. With requiredPadIds null, the cell is checked against the guard pad and column
         * of an inner apron. Otherwise it is checked against the caller's set of allowed pads. The
         * column is marked visited only when every check passes.
         */
        private boolean retainingCellAvailable(
                CellPosition cell,
                boolean finishedPlacedRetainingCell,
                String guardPadId,
                CellColumn guardColumn,
                Set<String> requiredPadIds,
                String guardConnectorId,
                Consumer<String> failureSink
        ) {
            countCorridorEdgeQuery();
            if (materialGuardEmptyCells.contains(cell)) {
                failureSink.accept("MATERIAL_GUARD_EMPTY_SPACE; position=" + cell);
                return false;
            }
            String bankOwner = retainingAccessBankReservations.get(cell);
            if (bankOwner != null) {
                failureSink.accept("ACCESS_BANK_RESERVATION; position="
                        + cell + "; edge=" + bankOwner);
                return false;
            }
            // Read-only bases recorded by earlier guard constructions block only cells that will
            // hold a finished placed block.
            if (finishedPlacedRetainingCell
                    && preparedRetainingReadOnlyBases.contains(cell)) {
                failureSink.accept("RETAINED_BASE; position=" + cell);
                return false;
            }
            countCorridorEdgeQuery();
            require(bound.snapshot().mayReadCell(cell.x(), cell.y(), cell.z()),
                    "Natural cut candidate escapes exact read coverage; position=" + cell);
            countCorridorEdgeQuery();
            var factQuery = bound.snapshotReceipt().exactPatch()
                    .query(cell.x(), cell.y(), cell.z());
            require(factQuery.withinCoverage()
                            && factQuery.isKnown()
                            && factQuery.facts().fluidKind().isPresent(),
                    "Natural cut candidate lacks known exact S4 facts; position=" + cell);
            countCorridorEdgeQuery();
            var roadCell = bound.snapshot().cell(cell.x(), cell.y(), cell.z());
            require(roadCell != RoadCorridorPlanner.Cell.UNKNOWN,
                    "Natural cut candidate encounters UNKNOWN; position=" + cell);
            countCorridorEdgeQuery();
            NaturalTerrainProfile.Column naturalColumn = naturalColumn(cell.x(), cell.z());
            // Either source reporting fluid is enough to reject the cell.
            if (roadCell == RoadCorridorPlanner.Cell.FLUID
                    || factQuery.facts().fluidKind().orElseThrow()
                    != ExactTerrainPatch.FluidKind.NONE) {
                failureSink.accept("UNSUITABLE_TERRAIN; position=" + cell);
                return false;
            }
            if (naturalColumn.protectedCell()
                    || !bound.authorizedColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(
                            cell.x(),
                            cell.z()))
                    || bound.structures().blockedWriteColumns()
                    .contains(new ExactTerrainPatch.ColumnPosition(
                            cell.x(),
                            cell.z()))
                    || (finishedPlacedRetainingCell
                    && !bound.snapshot().mayWriteCell(
                    cell.x(),
                    cell.y(),
                    cell.z()))) {
                failureSink.accept("AUTHORITY; position=" + cell);
                return false;
            }
            if (insideNativeReservation(cell)) {
                failureSink.accept("NATIVE; position=" + cell);
                return false;
            }
            if (crossesAccessOpening(cell)) {
                failureSink.accept("ACCESS; position=" + cell);
                return false;
            }
            // An access replacement cell is usable only by the one connector that owns it
            // exclusively.
            if (accessReplacementPadIds.containsKey(cell)
                    && (guardConnectorId == null
                    || !exclusiveRetainingGuardCell(guardConnectorId, cell))) {
                failureSink.accept("ACCESS; position=" + cell);
                return false;
            }
            CellColumn cellColumn = new CellColumn(cell.x(), cell.z());
            TargetColumn targetColumn = targetColumns.get(cellColumn);
            // In inner-apron mode a target-pad column is usable only when all of these hold: it is
            // the guard's own column, it belongs to the guard's building pad, and the cell is at
            // or above that pad's surface.
            if (requiredPadIds == null && targetColumn != null
                    && (!cellColumn.equals(guardColumn)
                    || !targetColumn.padId().equals(guardPadId)
                    || !(targetColumn.pad()
                    instanceof ExactTerracePadResolver.ResolvedBuildingPad)
                    || cell.y() < targetColumn.surfaceY())) {
                failureSink.accept("TARGET_PAD; position=" + cell);
                return false;
            }
            if (requiredPadIds == null && targetColumn != null
                    && buildingFoundationClaimsColumn(
                    Objects.requireNonNull(
                            bound.transformsByPad().get(guardPadId),
                            "Natural cut inner apron lacks its bound building transform"),
                    cell.x(),
                    cell.z())) {
                failureSink.accept("TARGET_FOUNDATION; position=" + cell);
                return false;
            }
            if (requiredPadIds != null && targetColumn != null
                    && !requiredPadIds.contains(targetColumn.padId())) {
                failureSink.accept(
                        "FOREIGN_TARGET_PAD; position=" + cell + "; pad="
                                + targetColumn.padId());
                return false;
            }
            // Reservations are inclusive at both ends. For example, an interval of [64, 66] blocks
            // y = 64, 65 and 66 in this column.
            for (int[] reservation : retainingRoadReservations
                    .getOrDefault(cellColumn, List.of())) {
                countCorridorEdgeQuery();
                if (cell.y() >= reservation[0] && cell.y() <= reservation[1]) {
                    failureSink.accept("ROAD_INTERVAL; position=" + cell
                            + "; min_y=" + reservation[0]
                            + "; max_y=" + reservation[1]);
                    return false;
                }
            }
            visitedColumns.add(cellColumn);
            return true;
        }
        /**
         * Returns null after reporting a failure. It returns an empty list when no footing cell is
         * needed, or a one-element list with the footing cell. All wall, transition and guard
         * cells are checked before any footing logic runs.
         */
        private List<CellPosition> prepareFillWallForm(
                RetainingWallGeometry geometry,
                Set<String> callerOwnerIds,
                CellColumn baseColumn,
                int floorSurfaceY,
                FinitePadColumnBinding baseEvidence,
                Consumer<String> failureSink
        ) {
            // Builds the road reservation index once, before any cell check reads it.
            prepareRetainingRoadReservations();
            String connectorId =
                    retainingGuardConnector(geometry, callerOwnerIds);
            for (List<CellPosition> closedSet : List.of(
                    geometry.wallCells(),
                    geometry.transitionCells(),
                    geometry.guardCells())) {
                for (CellPosition position : closedSet) {
                    if (!retainingCellAvailable(
                            position,
                            true,
                            null,
                            null,
                            callerOwnerIds,
                            connectorId,
                            failureSink)) {
                        return null;
                    }
                }
            }
            // Every guard ray is validated in full before anything is recorded. A rejected edge
            // therefore leaves no connector or read-only base behind.
            if (connectorId != null) {
                for (CellPosition guard : geometry.guardCells()) {
                    for (AccessSupportCell planned
                            : retainingGuardRay(connectorId, guard)) {
                        if (!retainingCellAvailable(
                                planned.position(),
                                planned.disposition()
                                        == CellDisposition.PLACE,
                                null,
                                null,
                                callerOwnerIds,
                                connectorId,
                                failureSink)) {
                            return null;
                        }
                        if (planned.disposition()
                                == CellDisposition.VERIFY) {
                            countCorridorEdgeQuery();
                            var supportFact = bound.snapshotReceipt()
                                    .exactPatch()
                                    .query(
                                            planned.position().x(),
                                            planned.position().y(),
                                            planned.position().z());
                            countCorridorEdgeQuery();
                            // A verified footing must be BEARING in both the exact facts and the
                            // planner snapshot. It also must not be a cell that an earlier
                            // retaining form writes.
                            if (supportFact.facts().substrate()
                                    != ExactTerrainPatch.Substrate.BEARING
                                    || bound.snapshot().cell(
                                    planned.position().x(),
                                    planned.position().y(),
                                    planned.position().z())
                                    != RoadCorridorPlanner.Cell.BEARING
                                    || preparedRetainingWriteCells.contains(
                                    planned.position())) {
                                failureSink.accept("ACCESS_GUARD_BASE:"
                                        + "not_retained_BEARING; position="
                                        + planned.position());
                                return null;
                            }
                        }
                    }
                }
                // Each edge id may pick a guard connector at most once. The map holds at most 128
                // * 1024 = 131,072 edges.
                require(preparedRetainingGuardConnectors.put(
                                        geometry.edgeId(),
                                        connectorId)
                                == null,
                        "Retaining guard construction was selected twice");
                require(preparedRetainingGuardConnectors.size()
                                <= 128 * 1024,
                        "Retaining guard construction exceeds its edge budget");
                for (CellPosition guard : geometry.guardCells()) {
                    for (AccessSupportCell planned
                            : retainingGuardRay(connectorId, guard)) {
                        countCorridorEdgeQuery();
                        if (planned.disposition()
                                == CellDisposition.VERIFY) {
                            preparedRetainingReadOnlyBases.add(
                                    planned.position());
                            require(
                                    preparedRetainingReadOnlyBases.size()
                                            <= 4_000_000L,
                                    "Retaining guard footing index "
                                            + "exceeds its hard bound");
                        }
                    }
                }
                return List.of();
            }
            // Without a connector, a footing is needed only for a single-tier wall taller than the
            // preferred wall height.
            if (geometry.tiers().size() != 1
                    || geometry.tiers().getFirst().height()
                    <= bound.terrainLimits().preferredWallHeight()) {
                return List.of();
            }
            CellPosition base = new CellPosition(
                    baseColumn.x(), floorSurfaceY, baseColumn.z());
            CellPosition abovePosition = new CellPosition(
                    base.x(), Math.addExact(base.y(), 1), base.z());
            countCorridorEdgeQuery();
            // The binary search assumes wallCells is sorted in CellPosition order. The first wall
            // cube must sit exactly one cell above the footing.
            if (Collections.binarySearch(geometry.wallCells(), abovePosition) < 0) {
                failureSink.accept("BASE:missing_first_wall_cube; position="
                        + abovePosition);
                return null;
            }
            countCorridorEdgeQuery();
            require(bound.snapshot().mayReadCell(
                            base.x(),
                            base.y(),
                            base.z()),
                    "Fill retaining footing escapes exact read coverage; position="
                            + base);
            countCorridorEdgeQuery();
            var factQuery = bound.snapshotReceipt().exactPatch()
                    .query(base.x(), base.y(), base.z());
            require(factQuery.withinCoverage()
                            && factQuery.isKnown()
                            && factQuery.facts().fluidKind().isPresent(),
                    "Fill retaining footing lacks exact known S4 facts; position="
                            + base);
            // A base under a water-roof component that holds water needs no footing cell.
            if (baseEvidence != null
                    && baseEvidence.component().waterRoof()
                    && factQuery.facts().fluidKind().orElseThrow()
                    == ExactTerrainPatch.FluidKind.WATER) {
                return List.of();
            }
            if (!retainingCellAvailable(
                    base,
                    false,
                    null,
                    null,
                    callerOwnerIds,
                    failureSink)) {
                return null;
            }
            countCorridorEdgeQuery();
            if (bound.snapshot().cell(
                            base.x(),
                            base.y(),
                            base.z())
                    != RoadCorridorPlanner.Cell.BEARING
                    || factQuery.facts().substrate()
                    != ExactTerrainPatch.Substrate.BEARING) {
                failureSink.accept("BASE:not_natural_BEARING; position=" + base);
                return null;
            }
            /* A base already written by an earlier retaining form cannot be
               written again. */
            countCorridorEdgeQuery();
            if (preparedRetainingWriteCells.contains(base)) {
                failureSink.accept("BASE:prior_retaining_write; position="
                        + base);
                return null;
            }
            return List.of(base);
        }
        /**
         * Returns null unless exactly one connector is the construction source of the first guard
         * cell. That connector's pad must be allowed and be the geometry's sole owner. Every
         * guard, wall and transition cell must belong exclusively to it.
         */
        private String retainingGuardConnector(
                RetainingWallGeometry geometry,
                Set<String> requiredPadIds
        ) {
            prepareRetainingAccessIndex();
            if (geometry.guardCells().isEmpty()) {
                return null;
            }
            countCorridorEdgeQuery();
            TreeSet<String> candidates =
                    retainingAccessConstructionSourceIds.get(
                            geometry.guardCells().getFirst());
            if (candidates == null || candidates.size() != 1) {
                return null;
            }
            String connectorId = candidates.iterator().next();
            ConnectorEvidence evidence =
                    connectorsById.get(connectorId);
            if (evidence == null) {
                return null;
            }
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                    evidence.connector();
            ExactTerracePadResolver.ResolvedPad pad =
                    bound.padsById().get(connector.padId());
            if (!requiredPadIds.contains(pad.id())
                    || !geometry.ownerIds().equals(List.of(pad.ownerId()))) {
                return null;
            }

            for (CellPosition guard : geometry.guardCells()) {
                countCorridorEdgeQuery();
                if (!retainingAccessGuards.get(connectorId).contains(guard)
                        || !exclusiveRetainingGuardCell(connectorId, guard)) {
                    return null;
                }
            }

            for (List<CellPosition> constructedSet : List.of(
                    geometry.wallCells(),
                    geometry.transitionCells())) {
                for (CellPosition cell : constructedSet) {
                    countCorridorEdgeQuery();
                    AccessSupportCell support =
                            retainingAccessSupports.get(connectorId).get(cell);
                    // Each constructed cell must be a placed support without finite-layer
                    // evidence, owned by this connector alone.
                    if (support == null || support.disposition()
                            != CellDisposition.PLACE
                            || !support.finiteLayerEvidenceRootsSha256()
                            .isEmpty()
                            || !exclusiveRetainingGuardCell(connectorId, cell)) {
                        return null;
                    }
                    // The support must lie on a guard ray of the same column.
                    boolean oppositeRay = false;
                    for (CellPosition guard : geometry.guardCells()) {
                        countCorridorEdgeQuery();
                        if (guard.x() != cell.x() || guard.z() != cell.z()) {
                            continue;
                        }
                        for (AccessSupportCell planned
                                : retainingGuardRay(connectorId, guard)) {
                            countCorridorEdgeQuery();
                            if (planned.equals(support)) {
                                oppositeRay = true;
                                break;
                            }
                        }
                        if (oppositeRay) {
                            break;
                        }
                    }
                    if (!oppositeRay) {
                        return null;
                    }
                }
            }
            return connectorId;
        }
        /**
         * True only when the cell's construction sources are exactly this connector and its
         * replacement pads are exactly the connector's pad. No access surface may lie at the cell
         * or up to two cells below it. For example, a cell at y = 70 is refused if a surface sits
         * at y = 70, 69 or 68. A missing index entry compares unequal and gives false.
         */
        private boolean exclusiveRetainingGuardCell(
                String connectorId,
                CellPosition cell
        ) {
            countCorridorEdgeQuery();
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector =
                    connectorsById.get(connectorId).connector();
            if (!Set.of(connectorId).equals(
                            retainingAccessConstructionSourceIds.get(cell))
                    || !Set.of(connector.padId()).equals(
                            accessReplacementPadIds.get(cell))) {
                return false;
            }
            for (int subtract = 0; subtract <= 2; subtract++) {
                countCorridorEdgeQuery();
                if (accessSurfacePadIds.containsKey(new CellPosition(
                        cell.x(),
                        Math.subtractExact(cell.y(), subtract),
                        cell.z()))) {
                    return false;
                }
            }
            return true;
        }
        /**
         * The ray starts at the support directly below the guard, which must exist. It is followed
         * by any planned supports for that pad and surface under depth key 1. The returned list is
         * immutable.
         */
        private List<AccessSupportCell> retainingGuardRay(
                String connectorId,
                CellPosition guard
        ) {
            countCorridorEdgeQuery();
            String padId = connectorsById.get(connectorId).connector().padId();
            CellPosition surface = new CellPosition(
                    guard.x(),
                    Math.subtractExact(guard.y(), 1),
                    guard.z());
            AccessSupportCell surfaceSupport = Objects.requireNonNull(
                    retainingAccessSupports.get(connectorId).get(surface));
            List<AccessSupportCell> emergencySupports =
                    accessSupportPlans.getOrDefault(
                            new AccessSupportKey(padId, surface, 1),
                            List.of());
            // Counts the surface support plus each planned support. addExact throws on int
            // overflow.
            countRetainingSeamWork(Math.addExact(emergencySupports.size(), 1));
            List<AccessSupportCell> result =
                    new ArrayList<>(emergencySupports.size() + 1);
            result.add(surfaceSupport);
            result.addAll(emergencySupports);
            return List.copyOf(result);
        }
        /**
         * Runs once per builder. Later calls return at once.
         */
        private void prepareRetainingRoadReservations() {
            if (retainingRoadReservationsPrepared) {
                return;
            }
            // The material-guard indexes are only filled when a material envelope exists with at
            // least one guard-empty offset.
            boolean materialRoadGuarded = bound.materialEnvelope().isPresent()
                    && !bound.materialEnvelope().orElseThrow()
                    .guardEmptyOffsets().isEmpty();
            for (TerraceCorridorNetwork.OwnedIntervention owned
                    : bound.roads().network().ownedInterventions()) {
                RoadCorridorPlanner.Intervention road = owned.intervention();
                int[] reservation = retainRoadInterval(
                        road.x(),
                        road.z(),
                        road.minY(),
                        road.maxY());
                if (materialRoadGuarded) {
                    countCorridorEdgeQuery();
                    if (road.action()
                            == RoadCorridorPlanner.Action.CLEARANCE) {
                        // Keyed by the identity of the reserved interval.
                        materialRoadClearances.put(reservation, owned);
                    } else if (road.action()
                            == RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD) {
                        // A bridge guard covers exactly one cell, and each cell has at most one
                        // owner.
                        require(road.minY() == road.maxY(),
                                "Actual bridge guard interval is not a single cell");
                        require(materialBridgeGuards.put(
                                new CellPosition(road.x(), road.minY(), road.z()),
                                        owned) == null,
                                "Actual bridge guard ownership is not unique");
                    }
                    require(materialRoadClearances.size()
                                    <= 4_000_000L
                                    && materialBridgeGuards.size()
                                    <= 4_000_000L,
                            "Material guard owned-intervention index exceeds its hard bound");
                }
            }
            if (materialRoadGuarded) {
                for (TerraceCorridorNetwork.OwnedSurface owned
                        : bound.roads().network().ownedSurfaces()) {
                    countCorridorEdgeQuery();
                    materialRoadTravelColumns.add(new CellColumn(
                            owned.surface().x(), owned.surface().z()));
                    require(materialRoadTravelColumns.size()
                                    <= 4_000_000L,
                            "Material guard actual travel-column index exceeds its hard bound");
                }
            }
            for (TerraceCorridorNetwork.Link link
                    : bound.roads().network().links()) {
                countCorridorEdgeQuery();
                for (RoadCorridorPlanner.Protection protection
                        : link.plan().protections()) {
                    retainRoadInterval(
                            protection.x(),
                            protection.z(),
                            protection.minY(),
                            protection.maxY());
                }
            }
            bound.roads().finiteRetainingClosure().ifPresent(finite -> {
                // The finite closure must be built from the same road network root and snapshot
                // root as this index. Otherwise preparation throws.
                require(
                        finite.networkRootSha256().equals(
                                        bound.roads().network().rootSha256())
                                && finite.snapshotRootSha256().equals(
                                bound.snapshotRoot()),
                        "Natural cut reservation index differs from its final S6 closure");
                for (ExactTerracedLocalRoadNetworkSolver
                        .FiniteRetainingEdgeReserve edge
                        : finite.edges()) {
                    retainRoadCell(edge.guard());
                    for (ExactTerracedLocalRoadNetworkSolver
                            .FiniteRetainingSupport support : edge.support()) {
                        retainRoadCell(support.position());
                    }
                    edge.naturalSpan().ifPresent(span -> {
                        for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell anchor
                                : span.anchors()) {
                            retainRoadCell(anchor);
                        }
                        retainRoadCell(span.retainedUnderlay());
                    });
                }
            });
            // Each list is frozen after all reservations are added. List.copyOf keeps the same
            // array references, so the identity keys in materialRoadClearances still match the
            // stored intervals.
            for (var entry : retainingRoadReservations.entrySet()) {
                entry.setValue(List.copyOf(entry.getValue()));
            }
            retainingRoadReservationsPrepared = true;
        }
        private void retainRoadCell(ExactTerracedLocalRoadNetworkSolver.SidewalkCell position) {
            retainRoadInterval(position.x(), position.z(), position.y(), position.y());
        }
        /**
         * Every call counts against the 4,000,000 bound, including repeated intervals. The count
         * is incremented before it is compared. Returns the stored array so that callers can key
         * on its identity.
         */
        private int[] retainRoadInterval(int x, int z, int minY, int maxY) {
            countCorridorEdgeQuery();
            require(minY <= maxY,
                    "Natural cut road reservation has an inverted interval");
            // The counter is raised even when the check fails, because the increment happens
            // inside the comparison.
            require(++retainingRoadReservationCount <= 4_000_000L,
                    "Natural cut road reservation index exceeds its hard bound");
            int[] reservation = new int[] { minY, maxY };
            retainingRoadReservations.computeIfAbsent(
                    new CellColumn(x, z),
                    ignored -> new ArrayList<>()).add(reservation);
            return reservation;
        }

        /**
         * Headroom needs four things at once: a column with no material road travel surface, a
         * clearance registered for this exact removed array, a guard at the deck position, and a
         * bridge-guard binding for the column. Two queries are counted when all are present, one
         * otherwise.
         */
        private boolean actualBridgeGuardHeadroom(
                CellPosition position, FunctionalCell deck, int[] removed) {
            countCorridorEdgeQuery();
            CellColumn column = new CellColumn(position.x(), position.z());
            // A column that carries a material road travel surface never
            // provides bridge-guard headroom.
            if (materialRoadTravelColumns.contains(column)) {
                return false;
            }
            // Identity lookup: a `removed` array with equal contents but a different instance
            // yields null, and the method returns false.
            var carriedClearance = materialRoadClearances.get(removed);
            var carriedGuard = materialBridgeGuards.get(deck.position());
            BridgeGuardBinding binding = bridgeGuardBindings.get(column);
            if (carriedClearance == null || carriedGuard == null
                    || binding == null) {
                return false;
            }
            countCorridorEdgeQuery();
            return ExactTerracedFunctionalGeometryClosure.sameBridgeGuardHeadroom(
                    binding.column(), binding.owner(), binding.reserveRootsSha256(),
                    binding.engineeringRoot(), carriedGuard, carriedClearance, deck,
                    cells.preview(position), position,
                    bound.roadLimits().clearance(),
                    bound.snapshot().cell(position.x(), position.y(), position.z()));
        }

        private void registerRetainingReplacements(
                RetainingWallGeometry geometry,
                Set<String> replacementPadIds
        ) {
            // The TreeSet merges a cell listed as wall, transition and guard into one entry, and
            // visits cells in CellPosition order.
            TreeSet<CellPosition> cliffCells = new TreeSet<>();
            cliffCells.addAll(geometry.wallCells());
            cliffCells.addAll(geometry.transitionCells());
            cliffCells.addAll(geometry.guardCells());
            for (CellPosition cell : cliffCells) {
                TargetColumn target = targetColumns.get(
                        new CellColumn(cell.x(), cell.z()));
                if (target == null || !replacementPadIds.contains(target.padId())) {
                    continue;
                }
                int naturalSurface = naturalGround(cell.x(), cell.z(),
                        new CellPosition(cell.x(), target.surfaceY(), cell.z()),
                        target.padId());
                // Only cells strictly above the pad surface and at or below natural ground are
                // recorded; with surfaceY 64 and natural ground 68, y 65 to 68 qualify and y 64
                // does not.
                if (cell.y() > target.surfaceY()
                        && cell.y() <= naturalSurface) {
                    retainingReplacementPadIds
                            .computeIfAbsent(cell, ignored -> new TreeSet<>())
                            .add(target.padId());
                    // The budget counts distinct positions (map keys), not pad ids, so several
                    // pads recorded on one cell still count once.
                    require(retainingReplacementPadIds.size() <= 4000000L,
                            "Prepared retaining replacement index exceeds its hard budget");
                }
            }
        }

        private void deriveRetainingWalls() {
            // A second call fails because wallGeometries is no longer empty; a call before
            // preparation fails on the flag.
            require(retainingWallPlansPrepared && wallGeometries.isEmpty(),
                    "Retaining walls require one prepared plan and may be emitted exactly once");
            // Runs before any wall cell is added; the shared-claim checks below require the
            // connector's cells to already be in the accumulator, because a missing owner fails
            // the claim.
            emitRetainingAccessSeams();
            for (RetainingWallGeometry geometry : preparedRetainingWallGeometries) {
                String connectorId = preparedRetainingGuardConnectors
                        .get(geometry.edgeId());
                if (connectorId != null) {
                    // Guards and their ray supports gain the wall and construction roots here,
                    // before the guard loop below checks them with rootsEmitted=true.
                    emitSharedRetainingGuard(geometry, connectorId);
                }
                // Natural cut bases stay VERIFY. A base already verified as the
                // edge's own building-pad fill at the pad surface keeps its
                // PAD_FILL role; any other planned replacement is refused.
                for (CellPosition baseCell :
                        naturalCutWallBases.getOrDefault(geometry.edgeId(), List.of())) {
                    countCorridorEdgeQuery();
                    FunctionalCell existing = cells.preview(baseCell);
                    // Natural cut bases may only be absent or VERIFY; any placed or cleared cell
                    // at that position fails.
                    require(existing == null
                                    || existing.disposition() == CellDisposition.VERIFY,
                            "Natural cut retaining base was replaced by planned geometry; "
                                    + "position=" + baseCell);
                    // Defaults to RETAINING_WALL; only a cell whose sole role is PAD_FILL and that
                    // matches its own building pad keeps PAD_FILL.
                    CellRole role = CellRole.RETAINING_WALL;
                    if (existing != null
                            && existing.roles().equals(List.of(CellRole.PAD_FILL))) {
                        TargetColumn column = targetColumns.get(
                                new CellColumn(baseCell.x(), baseCell.z()));
                        // The footing must sit exactly at its building pad's surface, share the
                        // wall's single owner, and carry that pad's own root.
                        require(column != null
                                        && column.pad()
                                        instanceof ExactTerracePadResolver
                                           .ResolvedBuildingPad
                                        && baseCell.y() == column.surfaceY()
                                        && geometry.ownerIds()
                                                .equals(List.of(column.ownerId()))
                                        && existing.ownerIds().equals(geometry.ownerIds())
                                        && existing.sourceEvidenceRootsSha256()
                                                .contains(ExactTerracedFunctionalGeometryClosure
                                                        .padRoot(column.pad())),
                                "Natural cut apron footing differs from its own "
                                        + "original pad verification");
                        role = CellRole.PAD_FILL;
                    }
                    add(baseCell, role, CellDisposition.VERIFY,
                            geometry.ownerIds(),
                            List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    geometry.rootSha256()),
                            WorkKind.RETAINING_WALL);
                }
                for (CellPosition cell : geometry.wallCells()) {
                    emitRetainingFullCell(geometry, cell);
                    // A wall cell standing on a finite pad column also carries the
                    // water-roof base role, bound to that column's plan and component.
                    FinitePadColumnBinding waterRoofBase = waterRoofWallBases.get(cell);
                    if (waterRoofBase != null) {
                        add(cell, CellRole.FOOTPRINT_WATER_ROOF_BASE,
                                CellDisposition.PLACE, geometry.ownerIds(),
                                List.of(bound.padRoot(), waterRoofBase.plan().rootSha256(),
                                        waterRoofBase.component().rootSha256()),
                                WorkKind.RETAINING_WALL);
                    }
                }
                for (CellPosition cell : geometry.transitionCells()) {
                    emitRetainingFullCell(geometry, cell);
                }
                for (CellPosition guard : geometry.guardCells()) {
                    if (connectorId != null) {
                        // The shared guard was already emitted with the connector;
                        // only its claim is checked here.
                        requireSharedRetainingGuardClaim(geometry, connectorId,
                                guard, CellRole.GUARD, CellDisposition.PLACE, true);
                        continue;
                    }
                    // Without a material envelope a guard carries only the pad root; with one it
                    // also binds the wall, snapshot and material roots.
                    add(guard, CellRole.GUARD, CellDisposition.PLACE,
                            geometry.ownerIds(),
                            bound.materialEnvelope().isEmpty()
                                    ? List.of(bound.padRoot())
                                    : List.of(bound.padRoot(), geometry.rootSha256(),
                                            bound.snapshotRoot(),
                                            bound.materialEnvelope().orElseThrow()
                                                    .rootSha256(),
                                            bound.materialEnvelope().orElseThrow()
                                                    .materialsRootSha256()),
                            WorkKind.RETAINING_WALL);
                }
                wallGeometries.add(geometry);
            }
            // Each prepared geometry is appended once in loop order, so equality here means the
            // emitted list matches the prepared list element for element.
            require(wallGeometries.equals(preparedRetainingWallGeometries),
                    "Emitted retaining-wall geometry differs from its prepared canonical plan");
        }

        private void emitRetainingFullCell(
                RetainingWallGeometry geometry,
                CellPosition cell
        ) {
                String connectorId = preparedRetainingGuardConnectors
                        .get(geometry.edgeId());
                // Every wall and transition cell of a wall shared with a connector is checked
                // rather than emitted, and must already carry the roots.
                if (connectorId != null) {
                    // A wall shared with an S7 connector is a placed connector
                    // support body; only its claim is checked here.
                    requireSharedRetainingGuardClaim(geometry, connectorId,
                            cell, CellRole.CONNECTOR_SUPPORT, CellDisposition.PLACE,
                            true);
                    return;
                }
                FunctionalCell existing = cells.preview(cell);
                // An existing pad fill or ordinary foundation body is taken over instead of
                // overwritten. A null footing pad keeps PAD_FILL with the base roots; otherwise
                // the cell becomes FOUNDATION bound to that pad and its transform.
                if (existing != null && (existing.roles().equals(List.of(CellRole.PAD_FILL))
                        || ordinaryFoundationRetainingRoles(existing.roles()))) {
                    PadGeometry footingPad =
                            requireOwnPadFillRetainingBody(geometry, cell, existing);
                    List<String> roots = footingPad == null
                            ? List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    geometry.rootSha256())
                            : List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(),
                                    geometry.rootSha256(), footingPad.rootSha256(),
                                    bound.transformsByPad().get(footingPad.padId())
                                            .rootSha256());
                    add(cell, footingPad == null ? CellRole.PAD_FILL
                                    : CellRole.FOUNDATION,
                            CellDisposition.PLACE, geometry.ownerIds(),
                            roots, WorkKind.RETAINING_WALL);
                } else {
                    add(cell, CellRole.RETAINING_WALL, CellDisposition.PLACE,
                            geometry.ownerIds(), List.of(bound.padRoot()),
                            WorkKind.RETAINING_WALL);
                }
        }

        /**
         * Claims are checked with rootsEmitted=false because the roots are only attached by the
         * adds that follow. Each re-add keeps the disposition and owners already on the cell.
         * retainingAccessPlanRoots must hold this connector, since List.of rejects a null root.
         */
        private void emitSharedRetainingGuard(
                RetainingWallGeometry geometry,
                String connectorId
        ) {
            // Each guard and the support cells along its ray must already be
            // owned by the selected S7 connector; they are re-added with the
            // wall and construction roots.
            List<String> roots = List.of(geometry.rootSha256(), bound.padRoot(),
                    bound.snapshotRoot(),
                    bound.snapshotReceipt().exactPatch().rootSha256(),
                    retainingAccessPlanRoots.get(connectorId));
            for (CellPosition guard : geometry.guardCells()) {
                for (AccessSupportCell support
                        : retainingGuardRay(connectorId, guard)) {
                    // A support keeps its own disposition, so a VERIFY support stays VERIFY rather
                    // than being placed.
                    FunctionalCell supportOwner =
                            requireSharedRetainingGuardClaim(
                                    geometry, connectorId, support.position(),
                                    CellRole.CONNECTOR_SUPPORT, support.disposition(),
                                    false);
                    add(supportOwner.position(), CellRole.CONNECTOR_SUPPORT,
                            supportOwner.disposition(), supportOwner.ownerIds(),
                            roots, WorkKind.RETAINING_WALL);
                }
                FunctionalCell guardOwner = requireSharedRetainingGuardClaim(
                        geometry, connectorId, guard, CellRole.GUARD,
                        CellDisposition.PLACE, false);
                add(guard, CellRole.GUARD, CellDisposition.PLACE,
                        guardOwner.ownerIds(), roots, WorkKind.RETAINING_WALL);
            }
        }

        /**
         * The claimed cell is owned by the connector's pad id, while the wall itself must be owned
         * by that pad's owner id. Throws if the connector id, its pad, or the wall's edge entry is
         * not registered.
         */
        private FunctionalCell requireSharedRetainingGuardClaim(
                RetainingWallGeometry geometry,
                String connectorId,
                CellPosition position,
                CellRole expectedRole,
                CellDisposition expectedDisposition,
                boolean rootsEmitted
        ) {
            countCorridorEdgeQuery();
            ConnectorEvidence generated = Objects.requireNonNull(
                    connectorsById.get(connectorId));
            var connector = generated.connector();
            var pad = bound.padsById().get(connector.padId());
            FunctionalCell owner = cells.preview(position);
            require(preparedRetainingEdgePadIds.get(geometry.edgeId())
                            .contains(pad.id())
                            && geometry.ownerIds().equals(List.of(pad.ownerId()))
                            && exclusiveRetainingGuardCell(connectorId, position)
                            && owner != null
                            && owner.roles().equals(List.of(expectedRole))
                            && owner.disposition() == expectedDisposition
                            && owner.ownerIds().equals(List.of(pad.id()))
                            && owner.sourceEvidenceRootsSha256()
                                    .containsAll(List.of(connector.rootSha256(),
                                            generated.authoredRoot(),
                                            connector.sidewalkPortRootSha256())),
                    "Shared retaining guard differs from its actual selected S7 construction; "
                            + "position=" + position);
            if (expectedRole == CellRole.GUARD) {
                require(retainingAccessGuards.get(connectorId).contains(position),
                        "Shared retaining barrier is not a final selected S7 guard");
            } else {
                // A support must be registered under this connector with the expected disposition
                // and must carry no finite-layer evidence roots.
                AccessSupportCell support = retainingAccessSupports
                        .get(connectorId).get(position);
                require(support != null && support.disposition() == expectedDisposition
                                && support.finiteLayerEvidenceRootsSha256().isEmpty(),
                        "Shared retaining body differs from its ordinary S7 support");
            }
            // A VERIFY cell must be unchanged dry natural bearing; a placed
            // support must replace air or solid ground.
            RoadCorridorPlanner.Cell natural = requireDryKnown(position,
                    expectedDisposition != CellDisposition.VERIFY);
            if (expectedDisposition == CellDisposition.VERIFY) {
                countCorridorEdgeQuery();
                var source = bound.snapshotReceipt().exactPatch().query(
                        position.x(), position.y(), position.z());
                require(natural == RoadCorridorPlanner.Cell.BEARING
                                && source.withinCoverage() && source.isKnown()
                                && source.facts().substrate()
                                        == ExactTerrainPatch.Substrate.BEARING
                                && source.facts().fluidKind().orElseThrow()
                                        == ExactTerrainPatch.FluidKind.NONE,
                        "Shared retaining guard lost its unchanged natural bearing terminal");
            } else if (expectedRole == CellRole.CONNECTOR_SUPPORT) {
                require(natural == RoadCorridorPlanner.Cell.AIR
                                || natural == RoadCorridorPlanner.Cell.SOLID,
                        "Shared retaining support would upgrade original VERIFY to PLACE");
            }
            // With rootsEmitted false, the caller is about to add these roots, so only the
            // construction claim is checked.
            require(!rootsEmitted || owner.sourceEvidenceRootsSha256()
                            .containsAll(List.of(geometry.rootSha256(), bound.padRoot(),
                                    bound.snapshotRoot(),
                                    bound.snapshotReceipt()
                                            .exactPatch().rootSha256(),
                                    retainingAccessPlanRoots.get(connectorId))),
                    "Shared retaining guard lost its wall/S4/S5/construction roots");
            return owner;
        }

        /**
         * Runs after emission, so every claim is checked with rootsEmitted=true. Walls not shared
         * with a connector are skipped.
         */
        private void verifySharedRetainingGuards() {
            // Every guard, guard-ray support, wall and transition cell of an
            // emitted wall shared with an S7 connector must still carry its
            // shared claim with all roots.
            for (RetainingWallGeometry geometry : wallGeometries) {
                countCorridorEdgeQuery();
                String connectorId = preparedRetainingGuardConnectors
                        .get(geometry.edgeId());
                if (connectorId == null) {
                    continue;
                }
                for (CellPosition guard : geometry.guardCells()) {
                    requireSharedRetainingGuardClaim(
                            geometry, connectorId, guard, CellRole.GUARD,
                            CellDisposition.PLACE, true);
                    for (AccessSupportCell support
                            : retainingGuardRay(connectorId, guard)) {
                        requireSharedRetainingGuardClaim(
                                geometry, connectorId, support.position(),
                                CellRole.CONNECTOR_SUPPORT, support.disposition(),
                                true);
                    }
                }
                // Wall and transition cells of a shared wall must each be a placed connector
                // support.
                for (List<CellPosition> cliff : List.of(
                        geometry.wallCells(), geometry.transitionCells())) {
                    for (CellPosition position : cliff) {
                        requireSharedRetainingGuardClaim(
                                geometry, connectorId, position,
                                CellRole.CONNECTOR_SUPPORT, CellDisposition.PLACE,
                                true);
                    }
                }
            }
        }

        /**
         * Checks that a pad-fill or foundation cell inside a retaining wall belongs to its own pad and
         * selected edge. Returns the pad geometry for shared building foundations, otherwise null.
         */
        private PadGeometry requireOwnPadFillRetainingBody(RetainingWallGeometry geometry, CellPosition position,
                FunctionalCell cell) {
            countRetainingSeamWork(3L);
            CellColumn column = new CellColumn(position.x(), position.z());
            TargetColumn target = targetColumns.get(column);
            boolean ordinaryFoundationRetainingRoles = ExactTerracedFunctionalGeometryClosure.ordinaryFoundationRetainingRoles(cell.roles());
            // An edge with no prepared edge-pad binding fails here, before the target column is
            // checked.
            Set<String> selectedEdgePadIds = Objects.requireNonNull(preparedRetainingEdgePadIds.get(geometry.edgeId()),
                    "Retaining body lacks its selected edge-pad binding");
            // Cells with ordinary foundation roles are matched against the shared wall binding.
            // Other cells are matched against the pad-fill binding. A column with no target fails
            // either way.
            ExactTerracedFunctionalGeometryClosure.require(target != null && (ordinaryFoundationRetainingRoles
                    ? ExactTerracedFunctionalGeometryClosure.samePadRetainingBodyBinding(cell, position, target.pad(),
                    geometry, selectedEdgePadIds)
                    : ExactTerracedFunctionalGeometryClosure.samePadFillRetainingBody(cell, position, target.pad(),
                    geometry, selectedEdgePadIds)),
                    "Retaining body lacks its exact own pad-fill/selected-wall binding; edge=" + geometry.edgeId()
                    + "; position=" + position);
            // Target is non-null from here on. The finite-pad subbase key uses the target's own
            // pad id, so only that pad's subbase counts.
            ExactTerracedFunctionalGeometryClosure.require(!insideNativeReservation(position)
                    && !bound.surfaceWaterCapsByColumn().containsKey(column)
                    && !bound.finitePadSubbasesByColumn().containsKey(new FinitePadColumnKey(target.padId(), column))
                    && !waterRoofWallBases.containsKey(position) && !crossesAccessOpening(position)
                    && !accessReplacementPadIds.containsKey(position)
                    && !preparedRetainingReadOnlyBases.contains(position)
                    && !retainingAccessBankReservations.containsKey(position),
                    "Retaining pad-fill body intersects native/cap/access/retained construction; edge="
                    + geometry.edgeId() + "; position=" + position);
            // The reservations are prepared before the per-column lookup. Intervals are inclusive,
            // so with 64..66, y=66 is rejected and y=67 passes.
            prepareRetainingRoadReservations();
            for (int[] interval : retainingRoadReservations.getOrDefault(column, List.of())) {
                countCorridorEdgeQuery();
                ExactTerracedFunctionalGeometryClosure.require(position.y() < interval[0] || position.y() > interval[1],
                        "Retaining pad-fill body intersects actual S6 reservation; edge=" + geometry.edgeId()
                        + "; position=" + position + "; interval=" + interval[0] + ".." + interval[1]);
            }
            // Both role branches require a known, dry original cell. That is why this check comes
            // before the branch.
            RoadCorridorPlanner.Cell originalCell = requireDryKnown(position, true);
            // A plain pad-fill cell is rejected if its building pad's foundation claims this
            // column, because that cell should carry foundation roles. The null return tells the
            // caller to skip the pad and transform root checks.
            if (!ordinaryFoundationRetainingRoles) {
                ExactTerracedFunctionalGeometryClosure.require(!(target.pad() instanceof ExactTerracePadResolver.ResolvedBuildingPad)
                        || !buildingFoundationClaimsColumn(Objects.requireNonNull(bound.transformsByPad()
                        .get(target.padId())), position.x(), position.z()),
                        "Retaining pad fill lacks its claimed authored foundation role; position=" + position);
                return null;
            }
            ExactTerracedFunctionalGeometryClosure.require(target.pad() instanceof ExactTerracePadResolver.ResolvedBuildingPad,
                    "Shared retaining foundation lacks its actual building pad");
            CatalogPlacementTransform.Receipt receipt = Objects.requireNonNull(bound.transformsByPad()
                    .get(target.padId()));
            int highestSupplementalY = highestSupplementalY(position.x(), position.z(), target.surfaceY());
            // The floor keeps exactly maximumDepth cells. With the highest Y at 70 and depth 4,
            // the floor is 67, giving 67..70, clamped to the terrain minimum. subtractExact throws
            // on overflow.
            int foundationFloorY = Math.max(bound.snapshot().naturalTerrain().minimumY(),
                    Math.subtractExact(highestSupplementalY, receipt.foundation().maximumDepth() - 1));
            PadGeometry padGeometry = derivedPadGeometry(target.padId());
            countRetainingSeamWork(3L);
            // Both binary searches assume the foundation and fill lists are sorted in CellPosition
            // order. Fill membership is required only when the cell has PAD_FILL. Only AIR or
            // SOLID originals are accepted.
            ExactTerracedFunctionalGeometryClosure.require(receipt.padId().equals(target.padId())
                    && receipt.rootSha256().equals(bound.transformRoots().get(target.padId()))
                    && receipt.exactPadResolutionReceiptRootSha256().equals(bound.padRoot())
                    && buildingFoundationClaimsColumn(receipt, position.x(), position.z())
                    && receipt.foundation().maximumDepth() > 0 && position.y() >= foundationFloorY
                    && position.y() <= highestSupplementalY && padGeometry.resolvedPadRootSha256()
                    .equals(ExactTerracedFunctionalGeometryClosure.padRoot(target.pad()))
                    && Collections.binarySearch(padGeometry.foundationCells(), position) >= 0 && (!cell.roles()
                    .contains(CellRole.PAD_FILL) || Collections.binarySearch(padGeometry.fillCells(), position) >= 0)
                    && (originalCell == RoadCorridorPlanner.Cell.AIR || originalCell == RoadCorridorPlanner.Cell.SOLID),
                    "Shared retaining foundation lacks its actual ordinary placed column; position=" + position
                    + "; roles=" + cell.roles() + "; original=" + originalCell + "; foundation_y=" + foundationFloorY + ".."
                    + highestSupplementalY + "; max_depth=" + receipt.foundation().maximumDepth()
                    + "; pad_geometry_root=" + padGeometry.rootSha256() + "; transform_root=" + receipt.rootSha256());
            return padGeometry;
        }

        /** Binary search over the pad geometries, which are kept sorted by pad id. */
        private PadGeometry derivedPadGeometry(String padId) {
            int low = 0;
            int high = padGeometries.size() - 1;
            while (low <= high) {
                countCorridorEdgeQuery();
                // Computing low + (high - low) / 2 avoids int overflow on large indices.
                int mid = low + (high - low) / 2;
                PadGeometry geometry = padGeometries.get(mid);
                int compare = geometry.padId().compareTo(padId);
                if (compare == 0) {
                    return geometry;
                }
                if (compare < 0) {
                    low = mid + 1;
                    continue;
                }
                high = mid - 1;
            }
            throw new IllegalArgumentException("Retaining body lacks its already emitted pad geometry: " + padId);
        }

        private void verifyRetainingPadFillBodies() {
            for (RetainingWallGeometry geometry : wallGeometries) {
                // Transition cells get the same checks as wall cells.
                for (List<CellPosition> wallPositions : List.of(geometry.wallCells(), geometry.transitionCells())) {
                    for (CellPosition position : wallPositions) {
                        countCorridorEdgeQuery();
                        FunctionalCell cell = cells.preview(position);
                        // Empty cells and cells with neither PAD_FILL nor FOUNDATION are skipped.
                        if (cell != null && (cell.roles().contains(CellRole.PAD_FILL)
                                || cell.roles().contains(CellRole.FOUNDATION))) {
                            PadGeometry padGeometry = requireOwnPadFillRetainingBody(geometry, position, cell);
                            ExactTerracedFunctionalGeometryClosure.require(cell.sourceEvidenceRootsSha256()
                                    .containsAll(List.of(bound.padRoot(), bound.snapshotRoot(),
                                    bound.snapshotReceipt().exactPatch().rootSha256(), geometry.rootSha256())),
                                    "Final shared pad-fill wall lost its selected construction roots; edge="
                                    + geometry.edgeId() + "; position=" + position);
                            // Only foundation-bound cells also need the pad geometry root and the
                            // transform root.
                            ExactTerracedFunctionalGeometryClosure.require(padGeometry == null
                                    || cell.sourceEvidenceRootsSha256()
                                    .containsAll(List.of(padGeometry.rootSha256(),
                                    bound.transformsByPad().get(padGeometry.padId()).rootSha256())),
                                    "Final shared foundation wall lost its actual pad/transform roots; position="
                                    + position);
                        }
                    }
                }
            }
        }

        private void deriveDecorationSlots() {
            for (ExactTerracePadResolver.ResolvedPad pad : bound.padsById().values()) {
                // Public terraces get no slots. Other public-space pads are sampled over their
                // base cells.
                if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad
                        && publicPad.publicSpaceKind() != TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE) {
                    for (CellPosition position : publicBaseCells.getOrDefault(pad.id(), List.of())) {
                        // Deterministic sparse sampling: roughly one base cell in sixteen gets a slot.
                        if (Math.floorMod(31 * position.x() + 17 * position.z() + pad.id().hashCode(), 16) != 0) {
                            continue;
                        }
                        // The slot sits one cell above the base cell. addExact throws at the top
                        // of the int range.
                        CellPosition slotPosition = new CellPosition(position.x(), Math.addExact(position.y(), 1),
                                position.z());
                        FunctionalCell cell = cells.preview(slotPosition);
                        // A cell with no roles counts as only air, since allMatch on an empty
                        // stream is true.
                        boolean onlyAir = cell != null && cell.roles().stream()
                                .allMatch(role -> role == CellRole.CLEARANCE_AIR || role == CellRole.PAD_CUT_AIR);
                        // Empty cells are allowed. Cells with any non-air role, guarded empties,
                        // native reservations and access-surface columns are skipped.
                        if (cell != null && !onlyAir || materialGuardEmptyCells.contains(slotPosition)
                                || insideNativeReservation(slotPosition)
                                || accessSurfaceColumns.contains(new CellColumn(slotPosition.x(), slotPosition.z()))) {
                            continue;
                        }
                        // Slots that pass the filters must be writable. One outside the write
                        // volume fails the whole derivation instead of being skipped.
                        ExactTerracedFunctionalGeometryClosure.require(bound.snapshot()
                                .mayWriteCell(slotPosition.x(), slotPosition.y(), slotPosition.z()),
                                "Decoration slot escapes exact authorized write volume");
                        String exclusionMaskRoot = ExactTerracedFunctionalGeometryClosure.decorationExclusionMaskRoot(bound, pad,
                                slotPosition, cell);
                        String category = publicPad.publicSpaceKind().name() + "_FURNITURE_SLOT";
                        String slotRoot = ExactTerracedFunctionalGeometryClosure.digestValues("dtc-cities:decoration-slot:v1",
                                ExactTerracedFunctionalGeometryClosure.positionText(slotPosition), category, pad.ownerId(),
                                exclusionMaskRoot);
                        decorationSlots.add(new DecorationSlot(slotPosition, category, pad.ownerId(), exclusionMaskRoot,
                                slotRoot));
                        // The budget is checked after each add, so at most 131,072 slots are kept.
                        ExactTerracedFunctionalGeometryClosure.require(decorationSlots.size() <= 131072L,
                                "Decoration-slot budget exceeded");
                    }
                }
            }
            // Sorting gives a fixed output order whatever the iteration order of padsById.
            decorationSlots.sort(Comparator.naturalOrder());
        }

        /** Plans guards and supports along every open corridor boundary and merges them into the corridor geometry. */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private void deriveCorridorGuards() {
            // Finite retaining mode needs both fill limits enabled and a positive maximum
            // retaining height. Otherwise the legacy depth-based planner is used.
            boolean finiteRetaining = bound.roadLimits().fillLimits().enabled()
                    && bound.roadLimits().maxRetainingHeight() > 0;
            Map<FiniteRetainingEdgeKey, ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve> finiteReserves =
                    new TreeMap<>();
            Map<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink> routedLinks = new TreeMap<>();
            Set<String> naturalSpanRoots = new HashSet<>();
            Set<String> consumedSpanRoots = new HashSet<>();
            if (finiteRetaining) {
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingClosure closure = bound.roads()
                        .finiteRetainingClosure()
                        .orElseThrow(() -> new IllegalArgumentException("Finite S8 corridor guards lack the exact S6 whole-network closure"));
                // The closure must match the exact network root, snapshot root and router policy
                // root of these inputs. A closure computed for any other input is rejected.
                ExactTerracedFunctionalGeometryClosure.require(closure.networkRootSha256()
                        .equals(bound.roads().network().rootSha256())
                        && closure.snapshotRootSha256().equals(bound.snapshotRoot())
                        && closure.routerPolicyRootSha256().equals(bound.roads().routerPolicyRootSha256()),
                        "Finite S8 corridor guards differ from their S6 closure inputs");
                for (ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve : closure.edges()) {
                    // put returns the previous mapping, so a non-null result means two reserves
                    // share one boundary edge key.
                    ExactTerracedFunctionalGeometryClosure.require(finiteReserves.put(FiniteRetainingEdgeKey.of(reserve), reserve)
                            == null, "Finite S6 retaining closure repeats an exact boundary edge");
                    reserve.naturalSpan()
                            .ifPresent(span -> ExactTerracedFunctionalGeometryClosure.require(naturalSpanRoots.add(span.rootSha256()),
                            "Repeated natural retaining span proof"));
                }
                // Routed owners are only needed to bind natural retaining spans.
                if (!naturalSpanRoots.isEmpty()) {
                    // Duplicate routed link ids are rejected, so each owner id maps to exactly one
                    // link.
                    for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link : bound.roads().routedLinks()) {
                        countCorridorEdgeQuery();
                        ExactTerracedFunctionalGeometryClosure.require(routedLinks.put(link.id(), link) == null,
                                "Repeated S6 routed owner");
                    }
                }
            } else {
                // In legacy mode, a finite closure must be absent.
                ExactTerracedFunctionalGeometryClosure.require(bound.roads().finiteRetainingClosure().isEmpty(),
                        "Legacy S8 geometry received an unexpected finite retaining closure");
            }
            // Traversable surface tops per column: corridor profiles, access surfaces and public bases.
            TreeMap<CellColumn, List<Integer>> traversableTops = new TreeMap<>();
            // Corridor profiles supply their own top. Access surfaces and public bases use the
            // full-cell top 2 * y + 2.
            corridorSurfaceProfiles.values()
                    .forEach(profile -> ExactTerracedFunctionalGeometryClosure.addSurfaceTop(traversableTops,
                    profile.position(), profile.topHalfY()));
            accessSurfaceMask.forEach(position -> ExactTerracedFunctionalGeometryClosure.addSurfaceTop(traversableTops,
                    position, 2 * position.y() + 2));
            publicBaseCells.values()
                    .forEach(base -> base.forEach(position -> ExactTerracedFunctionalGeometryClosure.addSurfaceTop(traversableTops,
                    position, 2 * position.y() + 2)));
            Map<CellColumn, List<ProtectedVolume>> corridorProtection = new TreeMap<>();
            for (ProtectedVolume volume : protectedVolumes) {
                // Only tunnel mass, bridge flow and corridor support volumes take part in corridor
                // reservations.
                if (volume.kind() != ProtectedVolumeKind.TUNNEL_MASS && volume.kind() != ProtectedVolumeKind.BRIDGE_FLOW
                        && volume.kind() != ProtectedVolumeKind.CORRIDOR_SUPPORT) {
                    continue;
                }
                countCorridorEdgeQuery();
                // Each such volume must span a single column, because it is indexed under one
                // column key.
                ExactTerracedFunctionalGeometryClosure.require(volume.minimum().x() == volume.maximum().x()
                        && volume.minimum().z() == volume.maximum().z(),
                        "Corridor protection is not an exact bounded column");
                corridorProtection.computeIfAbsent(new CellColumn(volume.minimum().x(), volume.minimum().z()),
                        column -> new ArrayList<>()).add(volume);
            }
            CorridorEdgeProbe probe = new CorridorEdgeProbe() {
                @Override
                public Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(CellPosition position) {
                    countCorridorEdgeQuery();
                    ExactTerrainPatch.QueryResult result = bound.snapshotReceipt().exactPatch()
                            .query(position.x(), position.y(), position.z());
                    // Out-of-coverage or unknown cells report no fluid.
                    return result.withinCoverage() && result.isKnown() ? result.facts().fluidKind() : Optional.empty();
                }

                @Override
                public RoadCorridorPlanner.Cell naturalCell(CellPosition position) {
                    countCorridorEdgeQuery();
                    // Every natural read records its column in visitedColumns.
                    visitedColumns.add(new CellColumn(position.x(), position.z()));
                    return bound.snapshot().cell(position.x(), position.y(), position.z());
                }

                @Override
                public RoadCorridorPlanner.Cell finalCell(CellPosition position) {
                    countCorridorEdgeQuery();
                    // Native reservations read as UNKNOWN, whatever is planned there.
                    if (insideNativeReservation(position)) {
                        return RoadCorridorPlanner.Cell.UNKNOWN;
                    }
                    FunctionalCell cell = cells.preview(position);
                    // A planned CLEAR reads as AIR and a planned PLACE reads as SOLID. VERIFY or
                    // no planned cell falls back to the natural snapshot.
                    if (cell != null && cell.disposition() != CellDisposition.VERIFY) {
                        return cell.disposition() == CellDisposition.CLEAR ? RoadCorridorPlanner.Cell.AIR
                                : RoadCorridorPlanner.Cell.SOLID;
                    }
                    return naturalCell(position);
                }

                @Override
                public boolean mayWrite(CellPosition position) {
                    countCorridorEdgeQuery();
                    // Writing needs both an authorized column and snapshot permission for the
                    // exact cell.
                    return bound.authorizedColumns()
                            .contains(new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))
                            && bound.snapshot().mayWriteCell(position.x(), position.y(), position.z());
                }

                @Override
                public int solidTopHalfY(CellPosition position) {
                    countCorridorEdgeQuery();
                    CorridorSurfaceProfile profile = corridorSurfaceProfiles.get(position);
                    return profile == null ? 2 * position.y() + 2 : profile.topHalfY();
                }

                @Override
                public boolean reserved(CellPosition position) {
                    countCorridorEdgeQuery();
                    CellColumn column = new CellColumn(position.x(), position.z());
                    // A whole column is reserved if it holds a traversable top, a pad target, a
                    // blocked write or a native reservation. Otherwise only cells in a corridor
                    // protection volume are reserved, along with planned CLEARs and cells with any
                    // role other than support, retaining wall or guard.
                    if (!traversableTops.containsKey(column)
                            && !targetColumns.containsKey(column)
                            && !bound.structures().blockedWriteColumns()
                            .contains(new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))
                            && !insideNativeReservation(position)) {
                        for (ProtectedVolume volume : corridorProtection.getOrDefault(column, List.of())) {
                            countCorridorEdgeQuery();
                            if (volume.contains(position)) {
                                return true;
                            }
                        }
                        FunctionalCell cell = cells.preview(position);
                        return cell != null && (cell.disposition() == CellDisposition.CLEAR || cell.roles().stream()
                                .anyMatch(role -> !ExactTerracedFunctionalGeometryClosure.SUPPORT_ROLES.contains(role)
                                && role != CellRole.RETAINING_WALL && role != CellRole.GUARD));
                    }
                    return true;
                }

                @Override
                public boolean retainedAvailable(CellPosition position) {
                    countCorridorEdgeQuery();
                    CellColumn column = new CellColumn(position.x(), position.z());
                    // A cell is available for retaining only if it is readable, not in a blocked
                    // write column and not natively reserved.
                    if (bound.snapshot().mayReadCell(position.x(), position.y(), position.z())
                            && !bound.structures().blockedWriteColumns()
                            .contains(new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))
                            && !insideNativeReservation(position)) {
                        TargetColumn target = targetColumns.get(column);
                        // The cell just under a pad surface (surfaceY - 1) is never retained.
                        if (target != null && position.y() == target.surfaceY() - 1) {
                            return false;
                        }
                        for (ProtectedVolume volume : corridorProtection.getOrDefault(column, List.of())) {
                            countCorridorEdgeQuery();
                            if (volume.contains(position)) {
                                return false;
                            }
                        }
                        FunctionalCell cell = cells.preview(position);
                        // Only untouched cells or VERIFY-only cells may be kept as natural cells.
                        return cell == null || cell.disposition() == CellDisposition.VERIFY;
                    }
                    return false;
                }
            };
            Map<String, CorridorParts> partsByOwner = new TreeMap<>();
            // Every bridge guard binding must already have a PLACE cell with the GUARD role one
            // cell above the bridge body. That cell must carry all the reserve roots and must not
            // be reserved.
            for (BridgeGuardBinding binding : bridgeGuardBindings.values()) {
                countCorridorEdgeQuery();
                RoadCorridorPlanner.BridgeEdgeColumn column = binding.column();
                CellPosition guard = new CellPosition(column.x(), column.bodyY() + 1, column.z());
                ExactTerracedFunctionalGeometryClosure.require(!probe.reserved(guard),
                        "Reserved bridge guard would obstruct a whole-network path, door or protected cell");
                FunctionalCell cell = cells.preview(guard);
                ExactTerracedFunctionalGeometryClosure.require(cell != null
                        && cell.disposition() == CellDisposition.PLACE && cell.roles().contains(CellRole.GUARD)
                        && cell.sourceEvidenceRootsSha256().containsAll(binding.reserveRootsSha256()),
                        "Positive bridge edge reserve has no exact owned guard output");
            }
            List<CorridorGuardEmission> emissions = new ArrayList<>();
            for (CorridorEdgeCandidate candidate : ExactTerracedFunctionalGeometryClosure.corridorBoundaryCandidates(
                    corridorSurfaceProfiles.values(), traversableTops)) {
                countCorridorEdgeQuery();
                // Every boundary candidate must trace back to an S6 owner. A missing owner aborts
                // the whole derivation.
                String owner = corridorSurfaceOwners.get(candidate.surface().position());
                ExactTerracedFunctionalGeometryClosure.require(owner != null, "Corridor guard has no exact S6 owner");
                BridgeGuardBinding binding = bridgeGuardBindings.get(new CellColumn(candidate.outsideBase().x(),
                        candidate.outsideBase().z()));
                if (binding != null) {
                    RoadCorridorPlanner.BridgeEdgeColumn column = binding.column();
                    RoadCorridorPlanner.Segment segment = candidate.surface().segment();
                    // The edge is already covered by an adjacent bridge reserve at the same body level.
                    boolean boundByBridge = candidate.outsideBase().y() == column.bodyY()
                            && candidate.surface().position().y() == column.bodyY()
                            && Math.abs((long) candidate.surface().position().x() - column.x())
                            + Math.abs((long) candidate.surface().position().z() - column.z()) == 1L
                            && (segment == RoadCorridorPlanner.Segment.BRIDGE && !column.abutment()
                            || (segment == RoadCorridorPlanner.Segment.SURFACE
                            || segment == RoadCorridorPlanner.Segment.OPEN_CUT) && column.abutment());
                    // A bound edge needs both sides at the body level and the surface one
                    // Manhattan step from the bridge column. It also needs a BRIDGE segment beside
                    // a non-abutment column, or a SURFACE or OPEN_CUT segment beside an abutment.
                    // Such edges are guarded by the bridge reserve and get no plan here. The long
                    // casts keep the distance sum from overflowing.
                    if (boundByBridge) {
                        List<String> sources = corridorSurfaceSources.get(candidate.surface().position());
                        ExactTerracedFunctionalGeometryClosure.require(sources != null && (sources.contains(binding.owner())
                                || exactSharedBridgeTerminalBoundary(candidate, column, owner, binding.owner(), sources)),
                                "Bridge boundary cannot borrow another link's positive S6 reserve");
                        ExactTerracedFunctionalGeometryClosure.requireReservedBridgeGuard(candidate, column);
                        continue;
                    }
                }
                // A bridge segment edge that is not bound above has no guard source and is
                // rejected.
                if (candidate.surface().segment() == RoadCorridorPlanner.Segment.BRIDGE) {
                    throw new IllegalArgumentException("Bridge edge lacks a positive root-bound S6 outer-row reserve");
                }
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve = null;
                if (finiteRetaining) {
                    // In legacy mode reserve stays null, so the natural-span branch never runs.
                    reserve = finiteReserves.get(FiniteRetainingEdgeKey.of(candidate));
                }
                CorridorGuardPlan plan;
                // routedLinks is filled only when some natural span exists, which always holds
                // when this branch runs.
                if (reserve != null && reserve.naturalSpan().isPresent()) {
                    ExactTerracedLocalRoadNetworkSolver.RoutedLink link = routedLinks.get(owner);
                    ExactTerracedFunctionalGeometryClosure.require(link != null,
                            "Natural retaining cap lacks its actual S6 routed owner");
                    plan = ExactTerracedFunctionalGeometryClosure.planNaturalRetainingGuard(candidate, probe,
                            bound.roadLimits().maxRetainingHeight(), reserve, owner, bound.snapshotRoot(),
                            link.rootSha256(), link.accessPolicyRootSha256());
                    ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = plan.naturalSpan().orElseThrow();
                    // Each span can be consumed at most once. The equality check after the loop
                    // makes it exactly once.
                    ExactTerracedFunctionalGeometryClosure.require(consumedSpanRoots.add(span.rootSha256()),
                            "Natural retaining span consumed twice");
                    // The span base must be AIR and each anchor must be BEARING in the original
                    // terrain.
                    requireNaturalRetainingOriginal(span.base(), ExactTerrainPatch.Substrate.AIR);
                    requireNaturalRetainingUnderlay(span);
                    for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell anchor : span.anchors()) {
                        requireNaturalRetainingOriginal(anchor, ExactTerrainPatch.Substrate.BEARING);
                    }
                } else {
                    // In finite mode, a missing reserve falls back to the FULL_HEIGHT form.
                    plan = finiteRetaining
                            ? ExactTerracedFunctionalGeometryClosure.planFiniteCorridorGuard(candidate, probe,
                            bound.roadLimits().maxRetainingHeight(),
                            reserve == null ? ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.FULL_HEIGHT
                            : reserve.form())
                            : ExactTerracedFunctionalGeometryClosure.planCorridorGuard(candidate, probe,
                            bound.roadLimits().maxFillDepth(), bound.roadLimits().foundationDepth());
                }
                // A null plan means no guard is emitted. It is skipped before the reserve check
                // below.
                if (plan == null) {
                    continue;
                }
                if (finiteRetaining) {
                    // Any non-null finite plan needs a reserve owned by the same link, and the
                    // plan must match that reserve.
                    ExactTerracedFunctionalGeometryClosure.require(reserve != null && reserve.ownerLinkId().equals(owner),
                            "Finite corridor guard lacks its exact canonical S6 boundary reserve");
                    ExactTerracedFunctionalGeometryClosure.requireFiniteRetainingPlanMatches(reserve, plan);
                }
                FunctionalCell cell = cells.preview(candidate.surface().position());
                ExactTerracedFunctionalGeometryClosure.require(cell != null,
                        "Corridor guard lacks its actual S6 surface write");
                // The emitted roots are the surface cell's own roots, then the profile root, the
                // snapshot root, the reserve root if any, and the span and exact patch roots if
                // any.
                List<String> roots = new ArrayList<>(cell.sourceEvidenceRootsSha256());
                roots.add(candidate.surface().rootSha256());
                roots.add(bound.snapshotRoot());
                if (reserve != null) {
                    roots.add(reserve.rootSha256());
                }
                plan.naturalSpan().ifPresent(span -> {
                    roots.add(span.rootSha256());
                    roots.add(bound.snapshotReceipt().exactPatch().rootSha256());
                });
                emissions.add(new CorridorGuardEmission(owner, cell.ownerIds(), List.copyOf(roots), plan));
                // At most 4,000,000 guard emissions are allowed per derivation.
                ExactTerracedFunctionalGeometryClosure.require(emissions.size() <= 4_000_000L,
                        "Corridor guard plan budget exceeded");
            }
            // Every natural span proved by the S6 closure must be consumed by a planned guard.
            ExactTerracedFunctionalGeometryClosure.require(consumedSpanRoots.equals(naturalSpanRoots),
                    "S8 did not consume every exact natural retaining span");
            // Cells of natural retaining spans that must stay untouched by the final geometry.
            Set<CellPosition> retainedNatural = new HashSet<>();
            for (CorridorGuardEmission emission : emissions) {
                if (emission.plan().naturalSpan().isEmpty()) {
                    continue;
                }
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = emission.plan()
                        .naturalSpan().orElseThrow();
                List<ExactTerracedLocalRoadNetworkSolver.SidewalkCell> spanCells = new ArrayList<>(span.anchors());
                // The underlay goes after the anchors, so with n anchors the anchors take ids
                // 0..n-1 and the underlay takes id n in the protected volume ids.
                spanCells.add(span.retainedUnderlay());
                for (int index = 0; index < spanCells.size(); index++) {
                    countCorridorEdgeQuery();
                    ExactTerracedLocalRoadNetworkSolver.SidewalkCell spanCell = spanCells.get(index);
                    CellPosition position = new CellPosition(spanCell.x(), spanCell.y(), spanCell.z());
                    // This check runs after all plans are made, so every retained cell must still
                    // be free of final writes.
                    ExactTerracedFunctionalGeometryClosure.require(probe.retainedAvailable(position),
                            "Natural retaining span was overwritten by final S8 geometry");
                    retainedNatural.add(position);
                    protectedVolumes.add(ExactTerracedFunctionalGeometryClosure.protectedVolume("b7_cities:protected/natural_cross/"
                            + span.rootSha256() + "/" + index, ProtectedVolumeKind.CORRIDOR_SUPPORT, position, position,
                            emission.owners(), emission.roots()));
                }
            }
            // This runs as a second pass so that every retained cell from every span is known
            // before any support or guard is written.
            for (CorridorGuardEmission emission : emissions) {
                CorridorParts parts = partsByOwner.computeIfAbsent(emission.owner(), owner -> new CorridorParts());
                for (CorridorGuardSupport support : emission.plan().support()) {
                    // Only a VERIFY support may coincide with a retained natural cell.
                    ExactTerracedFunctionalGeometryClosure.require(support.disposition() == CellDisposition.VERIFY
                            || !retainedNatural.contains(support.position()),
                            "Final corridor support overwrites a retained natural span cell");
                    FunctionalCell cell = cells.preview(support.position());
                    for (CellRole role : ExactTerracedFunctionalGeometryClosure.finiteRetainingSupportRoles(emission.plan(),
                            support, cell)) {
                        add(support.position(), role, support.disposition(), emission.owners(), emission.roots(),
                                WorkKind.CORRIDOR);
                    }
                    parts.support.add(support.position());
                }
                ExactTerracedFunctionalGeometryClosure.require(!retainedNatural.contains(emission.plan().guard()),
                        "Final corridor guard overwrites a retained natural span cell");
                add(emission.plan().guard(), CellRole.GUARD, CellDisposition.PLACE, emission.owners(), emission.roots(),
                        WorkKind.CORRIDOR);
                parts.guard.add(emission.plan().guard());
            }
            // Volumes appended above are re-sorted so the list stays in natural order.
            protectedVolumes.sort(Comparator.naturalOrder());
            // Rebuild each corridor geometry whose owner received derived guards or supports.
            for (int index = 0; index < corridorGeometries.size(); index++) {
                CorridorGeometry geometry = corridorGeometries.get(index);
                String owner = corridorOwnersByRoot.get(geometry.corridorRootSha256());
                ExactTerracedFunctionalGeometryClosure.require(owner != null,
                        "Corridor profile closure lacks its canonical owning link");
                CorridorParts derived = partsByOwner.get(owner);
                if (derived != null) {
                    CorridorParts merged = new CorridorParts();
                    merged.sourceLinkIds.addAll(geometry.sourceLinkIds());
                    merged.surface.addAll(geometry.surfaceCells());
                    merged.profiles.addAll(geometry.surfaceProfiles());
                    merged.support.addAll(geometry.supportCells());
                    merged.support.addAll(derived.support);
                    merged.clearance.addAll(geometry.clearanceCells());
                    merged.guard.addAll(geometry.guardCells());
                    merged.guard.addAll(derived.guard);
                    merged.bridge.addAll(geometry.bridgeCells());
                    merged.tunnel.addAll(geometry.tunnelCells());
                    // The existing parts are merged with the derived supports and guards, and the
                    // geometry root is recomputed from the merged parts. Source link ids and
                    // protected span ids carry over unchanged.
                    corridorGeometries.set(index,
                            new CorridorGeometry(geometry.corridorRootSha256(), geometry.sourceLinkIds(),
                            merged.surface, merged.profiles, merged.support, merged.clearance, merged.guard,
                            merged.bridge, merged.tunnel, geometry.protectedSpanIds(),
                            ExactTerracedFunctionalGeometryClosure.corridorGeometryRoot(geometry.corridorRootSha256(),
                            merged, geometry.protectedSpanIds())));
                }
            }
        }

        private boolean exactSharedBridgeTerminalBoundary(
                CorridorEdgeCandidate candidate,
                RoadCorridorPlanner.BridgeEdgeColumn column,
                String terminalLinkId,
                String physicalLinkId,
                List<String> linkIds
        ) {
            // Only an abutment column whose owner list is exactly the single terminal link
            // qualifies. Any extra or different owner rejects it.
            if (!column.abutment() || !linkIds.equals(List.of(terminalLinkId))) {
                return false;
            }
            var physical = corridorLinksById.get(physicalLinkId);
            var terminal = corridorLinksById.get(terminalLinkId);
            // Java's && binds tighter than ||, so the two station tests form one disjunct: it
            // rejects a station that is neither the span's entry connection nor its exit
            // connection. The physical link must be a BRIDGE distinct from the terminal link. The
            // terminal link must be CONTOUR or SWITCHBACK and carry no BRIDGE or TUNNEL span. The
            // column's span, base and guard must all belong to the physical plan.
            if (physical == null
                    || terminal == null
                    || physical == terminal
                    || physical.plan().variant() != RoadCorridorPlanner.Variant.BRIDGE
                    || (terminal.plan().variant() != RoadCorridorPlanner.Variant.CONTOUR
                    && terminal.plan().variant() != RoadCorridorPlanner.Variant.SWITCHBACK)
                    || terminal.plan().spans().stream().anyMatch(span ->
                    span.segment() == RoadCorridorPlanner.Segment.BRIDGE
                            || span.segment() == RoadCorridorPlanner.Segment.TUNNEL)
                    || column.station() != column.span().entryConnection()
                    && column.station() != column.span().exitConnection()
                    || !physical.plan().spans().contains(column.span())
                    || !physical.plan().interventions().contains(column.base())
                    || !physical.plan().interventions().contains(column.guard())) {
                return false;
            }
            // This is the bridge deck centerline point at the abutment station. The shared node
            // and one end of the terminal centerline must both equal it.
            var exactDeck = physical.plan().centerline().get(column.station());
            // The candidate surface must coincide with a terminal surface at the same x, z and
            // body y on a SURFACE or OPEN_CUT segment. A surface at another height does not match.
            if (!terminal.plan().surfaces().stream().anyMatch(surface ->
                    surface.x() == candidate.surface().position().x()
                            && surface.z() == candidate.surface().position().z()
                            && surface.bodyY() == candidate.surface().position().y()
                            && (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                            || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT))) {
                return false;
            }
            // Accept only a node shared by both links that sits at the bridge station and ends the
            // terminal link.
            for (var connectionId : List.of(physical.from(), physical.to())) {
                // Nodes that do not also end the terminal link are skipped. Sharing only one
                // endpoint with the bridge link is enough to continue.
                if (!connectionId.equals(terminal.from()) && !connectionId.equals(terminal.to())) {
                    continue;
                }
                var connection = corridorNodesById.get(connectionId);
                if (connection != null
                        && connection.position().equals(exactDeck)
                        && (terminal.plan().centerline().getFirst().equals(exactDeck)
                        || terminal.plan().centerline().getLast().equals(exactDeck))) {
                    return true;
                }
            }
            return false;
        }

        private void requireNaturalRetainingOriginal(
                ExactTerracedLocalRoadNetworkSolver.SidewalkCell cell,
                ExactTerrainPatch.Substrate substrate
        ) {
            // Two budget units are charged, one for the dry check and one for the exact patch
            // query.
            countCorridorEdgeQuery();
            requireDryKnown(new CellPosition(cell.x(), cell.y(), cell.z()), false);
            countCorridorEdgeQuery();
            ExactTerrainPatch.QueryResult query = bound.snapshotReceipt().exactPatch().query(
                    cell.x(),
                    cell.y(),
                    cell.z()
            );
            // If the fluid kind is absent, orElseThrow fails with its own exception before this
            // message is used.
            require(
                    query.withinCoverage()
                            && query.isKnown()
                            && query.facts().substrate() == substrate
                            && query.facts().fluidKind().orElseThrow()
                            == ExactTerrainPatch.FluidKind.NONE,
                    "Natural retaining span lost its exact S4 substrate or dry-fluid evidence"
            );
        }

        private void requireNaturalRetainingUnderlay(
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span
        ) {
            // A span with no retained fluid must sit on dry AIR. Any other fluid kind must be
            // WATER.
            if (span.retainedFluidKind() == ExactTerrainPatch.FluidKind.NONE) {
                requireNaturalRetainingOriginal(
                        span.retainedUnderlay(),
                        ExactTerrainPatch.Substrate.AIR
                );
                return;
            }
            require(
                    span.retainedFluidKind() == ExactTerrainPatch.FluidKind.WATER,
                    "Natural retaining span has no typed AIR/WATER underlay"
            );
            var underlay = span.retainedUnderlay();
            var position = new CellPosition(underlay.x(), underlay.y(), underlay.z());
            countCorridorEdgeQuery();
            var naturalColumn = naturalColumn(underlay.x(), underlay.z());
            // The WATER underlay must be readable, lie outside a protected column, and still read
            // as FLUID in the snapshot before its S4 facts are checked.
            require(
                    bound.snapshot().mayReadCell(underlay.x(), underlay.y(), underlay.z())
                            && !naturalColumn.protectedCell()
                            && bound.snapshot().cell(underlay.x(), underlay.y(), underlay.z())
                            == RoadCorridorPlanner.Cell.FLUID,
                    "Natural retaining span lost its readable retained WATER"
            );
            countCorridorEdgeQuery();
            var facts = requireExactKnownCell(
                    position,
                    "Natural retaining WATER lacks exact S4 evidence"
            );
            // Exact WATER evidence is typed as an UNSUITABLE substrate carrying WATER fluid.
            require(
                    facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                            && facts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER,
                    "Natural retaining span lost its exact S4 WATER underlay"
            );
            visitedColumns.add(new CellColumn(underlay.x(), underlay.z()));
        }

        private void derivePublicCityExit() {
            // A second call fails instead of overwriting the earlier geometry.
            require(
                    publicCityExitGeometry == null,
                    "Public city-exit geometry may be derived exactly once"
            );
            var intent = bound.publicCityExitIntent();
            var node = bound.publicCityExitNode();
            var link = bound.publicCityExitLink();
            var closure = bound.publicCityExitRetainingClosure();
            var cityMaskInputs = profilesInside(
                    corridorSurfaceProfiles.values(),
                    intent.lastCityMaskPlaneBounds()
            );
            var finalInputs = profilesInside(
                    corridorSurfaceProfiles.values(),
                    node.ownershipCandidateBounds()
            );
            // Every surface in the last city-mask plane and in the node's ownership bounds must be
            // a PLACE cell owned by the exit link. A surface present in both sets is checked and
            // charged twice.
            for (var input : cityMaskInputs) {
                countCorridorEdgeQuery();
                requirePublicCityExitSurfaceOwner(input, link.id());
            }
            for (var input : finalInputs) {
                countCorridorEdgeQuery();
                requirePublicCityExitSurfaceOwner(input, link.id());
            }

            // Tree sets keep the envelope lists in CellPosition order, so the stored geometry does
            // not depend on insertion order.
            var underlays = new TreeSet<CellPosition>();
            var headroom = new TreeSet<CellPosition>();
            var envelope = new TreeSet<CellPosition>();
            for (var surface : finalInputs) {
                var position = surface.position();
                // Only repeated surface positions are rejected here. Foundation and clearance
                // cells may coincide with cells already in the envelope.
                require(
                        envelope.add(position),
                        "Public city-exit transition repeats a surface cell"
                );
                // Foundation cells lie strictly below the surface. A surface at y = 64 with depth
                // 3 adds y = 63, 62 and 61.
                for (var depth = 1; depth <= node.foundationDepthBlocks(); depth++) {
                    countCorridorEdgeQuery();
                    // subtractExact and addExact throw on int overflow instead of wrapping to the
                    // other end of the range.
                    var underlay = new CellPosition(
                            position.x(),
                            Math.subtractExact(position.y(), depth),
                            position.z()
                    );
                    require(
                            underlays.add(underlay),
                            "Public city-exit foundation envelope repeats a cell"
                    );
                    envelope.add(underlay);
                }
                // Clearance cells lie strictly above the surface. A surface at y = 64 with
                // clearance 4 adds y = 65 through 68.
                for (var clearance = 1; clearance <= node.clearanceBlocks(); clearance++) {
                    countCorridorEdgeQuery();
                    var space = new CellPosition(
                            position.x(),
                            Math.addExact(position.y(), clearance),
                            position.z()
                    );
                    require(
                            headroom.add(space),
                            "Public city-exit clearance envelope repeats a cell"
                    );
                    envelope.add(space);
                }
            }

            // Add this link's own cells that lie in the exit's longitudinal ownership projection.
            for (var cell : cells.finishInsideHorizontal(node.constructionCandidateBounds())) {
                countCorridorEdgeQuery();
                var position = cell.position();
                if (!cell.ownerIds().contains(link.id())
                        || !insideLongitudinalProjection(
                        node.ownershipCandidateBounds(),
                        node.outwardDirection(),
                        position.x(),
                        position.z()
                )) {
                    continue;
                }
                envelope.add(position);
            }

            for (var position : envelope) {
                countCorridorEdgeQuery();
                var column = new ExactTerrainPatch.ColumnPosition(position.x(), position.z());
                // Every envelope cell must lie in an authorized WRITE_CANDIDATE column, be
                // writable in the snapshot, and sit outside the first external takeover plane.
                require(
                        bound.authorizedColumns().contains(column)
                                && bound.intent().columnDispositions().get(column)
                                == ExactNaturalTerrainProfileDerivation.ColumnDisposition
                                .WRITE_CANDIDATE
                                && bound.snapshot().mayWriteCell(position.x(), position.y(), position.z())
                                && !containsHorizontal(
                                node.firstExternalTakeoverPlaneBounds(),
                                position.x(),
                                position.z()
                        ),
                        "Public city-exit ownership escapes exact Cities write authority"
                );
            }
            // Takeover boundary columns stay read-only and unwritten; only read coverage is required
            // across their foundation-to-clearance span.
            for (var cell : closure.externalTakeoverBoundaryCells()) {
                var column = new ExactTerrainPatch.ColumnPosition(cell.x(), cell.z());
                // A boundary column must be READ_ONLY, unauthorized, and free of any accumulated
                // functional cell.
                require(
                        bound.intent().columnDispositions().get(column)
                                == ExactNaturalTerrainProfileDerivation.ColumnDisposition.READ_ONLY
                                && !bound.authorizedColumns().contains(column)
                                && !cells.containsColumn(cell.x(), cell.z()),
                        "Public city-exit takeover plane acquired an S8 functional write"
                );
                // The range is inclusive at both ends. A cell at y = 70 with foundation 2 and
                // clearance 3 checks y = 68 through 73, six reads.
                for (
                        var y = Math.subtractExact(cell.y(), node.foundationDepthBlocks());
                        y <= Math.addExact(cell.y(), node.clearanceBlocks());
                        y++
                ) {
                    countCorridorEdgeQuery();
                    require(
                            bound.snapshot().mayReadCell(cell.x(), y, cell.z()),
                            "Public city-exit takeover interface escapes exact read coverage"
                    );
                }
            }

            // Root hashes are sorted so the recorded contributor list is deterministic. At least
            // one corridor built from the exit link must exist.
            var contributingCorridors = corridorGeometries.stream()
                    .filter(value -> value.sourceLinkIds().contains(link.id()))
                    .map(CorridorGeometry::rootSha256)
                    .sorted()
                    .toList();
            require(
                    !contributingCorridors.isEmpty(),
                    "Public city-exit has no contributing S8 corridor geometry"
            );
            publicCityExitGeometry = new PublicCityExitGeometry(
                    node.id(),
                    node.cityId(),
                    intent.rootSha256(),
                    node.rootSha256(),
                    link.id(),
                    link.rootSha256(),
                    closure.rootSha256(),
                    node.outwardDirection(),
                    node.leftFootpathWidthBlocks(),
                    node.vehicleWidthBlocks(),
                    node.rightFootpathWidthBlocks(),
                    node.transitionBlocks(),
                    node.clearanceBlocks(),
                    node.foundationDepthBlocks(),
                    node.bridgeDeckThicknessBlocks(),
                    node.travelBounds(),
                    node.constructionCandidateBounds(),
                    intent.lastCityMaskPlaneBounds(),
                    intent.firstCitiesWorkPlaneBounds(),
                    node.ownershipCandidateBounds(),
                    node.lastCitiesOwnedCandidatePlaneBounds(),
                    node.firstExternalTakeoverPlaneBounds(),
                    intent.leftRetainingSupportCandidateBounds(),
                    intent.rightRetainingSupportCandidateBounds(),
                    node.leftFootpathBounds(),
                    node.vehicleBounds(),
                    node.rightFootpathBounds(),
                    cityMaskInputs,
                    finalInputs,
                    closure.externalTakeoverBoundaryCells(),
                    new ArrayList<>(underlays),
                    new ArrayList<>(headroom),
                    new ArrayList<>(envelope),
                    contributingCorridors
            );
        }

        private void requirePublicCityExitSurfaceOwner(
                CorridorSurfaceProfile input,
                String linkId
        ) {
            var surface = cells.preview(input.position());
            // The cell must be a PLACE owned by the link and carry at least one surface role. Any
            // other roles on the same cell do not disqualify it.
            require(
                    surface != null
                            && surface.disposition() == CellDisposition.PLACE
                            && surface.ownerIds().contains(linkId)
                            && surface.roles().stream().anyMatch(role -> switch (role) {
                        case ROAD_SURFACE, SIDEWALK_SURFACE, TUNNEL_ROAD_SURFACE, BRIDGE_DECK -> true;
                        default -> false;
                    }),
                    "Public city-exit surface lacks its exact S6/S8 ownership"
            );
        }

        private void countCorridorEdgeQuery() {
            // The pre-increment counts the query before the check. Reaching the maximum is
            // allowed, and the call that would exceed it fails.
            require(
                    ++corridorEdgeQueries <= WorkCounters.maximumCorridorEdgeQueries(),
                    "Corridor-edge query budget exceeded"
            );
        }

        private void countRetainingSeamWork(long queries) {
            require(queries >= 0, "Retaining access work count is negative");
            // addExact throws on long overflow rather than wrapping to a small value that would
            // pass the budget check.
            corridorEdgeQueries = Math.addExact(corridorEdgeQueries, queries);
            require(
                    corridorEdgeQueries <= WorkCounters.maximumCorridorEdgeQueries(),
                    "Corridor-edge query budget exceeded"
            );
        }

        private Receipt receipt() {
            // These verifications run before finish() and the base check below, so every later
            // rule sees their results.
            verifyMaterialGuardClearance();
            verifyRetainingAccessSeams();
            verifyRetainingPadFillBodies();
            verifySharedRetainingGuards();
            // Every natural cut retaining base must still be a VERIFY cell after all final writes.
            for (var candidate : naturalCutWallBases.values()) {
                for (var base : candidate) {
                    countCorridorEdgeQuery();
                    var written = cells.preview(base);
                    require(
                            written != null && written.disposition() == CellDisposition.VERIFY,
                            "Final functional writes replace a natural cut retaining base; position=" + base
                    );
                }
            }
            // The accumulator must hold at least one cell, and the public city exit must already
            // be derived. Otherwise no receipt is built.
            var finished = cells.finish();
            require(!finished.isEmpty(), "S8A produced no functional cells");
            require(
                    publicCityExitGeometry != null,
                    "S8 v58 public city-exit geometry was not derived"
            );
            var root = ExactTerracedFunctionalGeometryClosure.aggregateGeometryRoot(
                    bound,
                    padGeometries,
                    corridorGeometries,
                    publicCityExitGeometry,
                    junctionGeometries,
                    throatGeometries,
                    accessGeometries,
                    wallGeometries,
                    publicSpaceGeometries,
                    protectedVolumes,
                    finished,
                    decorationSlots
            );
            var slices = ExactTerracedFunctionalGeometryClosure.chunkSlices(root, finished, decorationSlots);
            // Protected cell counts are summed with overflow checking.
            long protectedCells = 0L;
            for (var volume : protectedVolumes) {
                protectedCells = Math.addExact(protectedCells, volume.cellCount());
            }
            var report = new WorkCounters(
                    bound.authorizedColumns().size(),
                    visitedColumns.size(),
                    cells.beforeCount(),
                    finished.size(),
                    padCellOperations,
                    corridorCellOperations,
                    accessCellOperations,
                    accessSurfaceIndexVisits,
                    wallCellOperations,
                    publicCellOperations,
                    protectedCells,
                    decorationSlots.size(),
                    slices.size(),
                    corridorEdgeQueries
            );
            // These gates are always reported open. EXACT_SIDEWALK_HANDOFF and
            // CORRIDOR_EDGE_GUARDS are never added here.
            var gates = EnumSet.of(
                    OpenGate.MATERIAL_PALETTE,
                    OpenGate.MATERIAL_REGISTRY,
                    OpenGate.DECORATION_SELECTION,
                    OpenGate.EXACT_BUILDING_PAYLOAD_MASK,
                    OpenGate.FOREIGN_STRUCTURE_SHAPES,
                    OpenGate.RUNTIME_PUBLICATION,
                    OpenGate.MATERIALIZATION,
                    OpenGate.WORLD_REOPEN
            );
            // Bridge edge guards open only when at least one bridge cell was recorded.
            if (!bridgeCells.isEmpty()) {
                gates.add(OpenGate.BRIDGE_EDGE_GUARDS);
            }
            // Trader internal access opens only when some resolved building pad is a primary
            // trader.
            if (bound.padsById().values().stream().anyMatch(
                    value -> value instanceof ExactTerracePadResolver.ResolvedBuildingPad building
                            && building.primaryTrader()
            )) {
                gates.add(OpenGate.TRADER_INTERNAL_ACCESS);
            }
            return new Receipt(
                    bound,
                    padGeometries,
                    corridorGeometries,
                    publicCityExitGeometry,
                    junctionGeometries,
                    throatGeometries,
                    accessGeometries,
                    wallGeometries,
                    publicSpaceGeometries,
                    protectedVolumes,
                    finished,
                    decorationSlots,
                    slices,
                    report,
                    gates,
                    retainingAccessSeamRoots
            );
        }

        private void add(
                CellPosition position,
                CellRole role,
                CellDisposition disposition,
                List<String> owners,
                List<String> roots,
                WorkKind work
        ) {
            // Every cell write goes through the accumulator, and the work kind picks which
            // operation counter to increment. Each call counts once, including calls for duplicate
            // positions.
            cells.add(position, role, disposition, owners, roots);
            switch (work) {
                case PAD -> padCellOperations++;
                case CORRIDOR -> corridorCellOperations++;
                case ACCESS -> accessCellOperations++;
                case RETAINING_WALL -> wallCellOperations++;
                case PUBLIC_SPACE -> publicCellOperations++;
            }
        }

        private NaturalTerrainProfile.Column naturalColumn(int x, int z) {
            var column = bound.snapshot().naturalTerrain().columns().get(
                    new NaturalTerrainProfile.Cell(x, z)
            );
            // A missing profile column and an unreadable column both fail the same check, so
            // callers never receive null.
            require(
                    column != null && bound.snapshot().mayReadColumn(x, z),
                    "Geometry query escapes exact natural-terrain coverage"
            );
            return column;
        }

        private int naturalGround(int x, int z, CellPosition original, String boundaryKind) {
            // This must not run before the S5 target index is prepared.
            require(
                    targetColumnsPrepared,
                    "Edge safety requires the prepared S5 target index"
            );
            var ground = measuredAccessEdgeGround(
                    bound.snapshotReceipt(),
                    x,
                    z,
                    original,
                    boundaryKind,
                    y -> footprintWaterRoofHalo.contains(new CellColumn(x, z))
                            || matchesPadSupportRoofWater(x, y, z, original, boundaryKind)
                            || matchesNaturalShoreStepWater(x, y, z, original, boundaryKind),
                    unused -> countCorridorEdgeQuery(),
                    IllegalArgumentException::new,
                    IllegalArgumentException::new
            );
            // A column is recorded as visited only after the ground measurement succeeds.
            visitedColumns.add(new CellColumn(x, z));
            return ground;
        }

        private boolean matchesPadSupportRoofWater(
                int x,
                int waterY,
                int z,
                CellPosition source,
                String boundaryKind
        ) {
            // The water cap is looked up by the source cell's column, not by the queried (x, z)
            // column.
            var cap = bound.surfaceWaterCapsByColumn().get(
                    new CellColumn(source.x(), source.z())
            );
            return samePadSupportRoofWater(
                    cap,
                    x,
                    waterY,
                    z,
                    source,
                    boundaryKind
            );
        }

        /**
         * Without a target at the subject column the owner pad is passed as null.
         */
        private boolean matchesNaturalShoreStepWater(int stateX, int surfaceY, int stateZ,
                CellPosition subject, String reason) {
            TargetColumn ownerColumn = targetColumns.get(new CellColumn(subject.x(), subject.z()));
            return samePadNaturalShoreWater(bound.snapshotReceipt(), ownerColumn == null ? null : ownerColumn.pad(),
                    targetColumns.containsKey(new CellColumn(stateX, stateZ)), stateX, surfaceY, stateZ, subject, reason,
                    ignored -> countCorridorEdgeQuery());
        }

        /**
         * Checks read authority, optional write authority, the protected natural column and known
         * dry state in that order. The column is recorded as visited only after all checks pass.
         */
        private RoadCorridorPlanner.Cell requireDryKnown(CellPosition position, boolean requireWriteAuthority) {
            require(bound.snapshot().mayReadCell(position.x(), position.y(), position.z()),
                    "Functional cell escapes exact terrain coverage; position=" + position);
            if (requireWriteAuthority) require(bound.snapshot().mayWriteCell(position.x(), position.y(), position.z()),
                    "Functional write escapes exact intervention authority; position=" + position);
            require(!naturalColumn(position.x(), position.z()).protectedCell(),
                    "Functional geometry intersects a protected natural column; position=" + position);
            RoadCorridorPlanner.Cell cell = bound.snapshot().cell(position.x(), position.y(), position.z());
            require(cell != RoadCorridorPlanner.Cell.UNKNOWN && cell != RoadCorridorPlanner.Cell.FLUID,
                    "Functional geometry encounters unknown or fluid terrain; position=" + position
                            + "; state=" + cell);
            visitedColumns.add(new CellColumn(position.x(), position.z()));
            return cell;
        }

        /**
         * A cap must match its pad, owner, column, Y and the bound classification root. A
         * PAD_SUPPORT_ROOF cap stays as WATER, so it needs only read authority. The cell itself
         * must be exact WATER below the natural surface.
         */
        private RoadCorridorPlanner.Cell requireExactSurfaceWaterCapCell(ExactTerracePadResolver.ResolvedPad pad,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap cap, CellPosition position) {
            require(cap != null && cap.padId().equals(pad.id()) && cap.ownerId().equals(pad.ownerId())
                    && cap.cell().x() == position.x() && cap.cell().z() == position.z()
                    && cap.blockY() == position.y()
                    && cap.classificationRootSha256().equals(bound.surfaceWaterCapClassificationRoot()),
                    "Surface-water cap position differs from its S5 evidence");
            boolean supportRoof = cap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SUPPORT_ROOF;
            require(bound.snapshot().mayReadCell(position.x(), position.y(), position.z())
                    && (supportRoof || bound.snapshot().mayWriteCell(position.x(), position.y(), position.z())),
                    supportRoof ? "Retained support-roof WATER escapes exact read authority"
                            : "Surface-water cap escapes exact read/write authority");
            NaturalTerrainProfile.Column natural = naturalColumn(position.x(), position.z());
            RoadCorridorPlanner.Column surfaces = bound.snapshot().column(position.x(), position.z());
            RoadCorridorPlanner.Cell recoveredCell = bound.snapshot().cell(
                    position.x(), position.y(), position.z());
            ExactTerrainPatch.CellFacts exactCap = requireExactKnownCell(position,
                    "Surface-water cap target lacks exact cell evidence");
            // The cap is exposed only when it is the topmost natural cell. For example, natural
            // surface 61 with a cap at 60 is exposed; natural surface 63 gives a cover from 61 to
            // 62.
            boolean exposedCap = natural.surfaceY() == position.y() + 1;
            require(!natural.protectedCell() && natural.surfaceY() > position.y()
                    && natural.substrateAt(position.y()) == NaturalTerrainProfile.Substrate.FLUID
                    && recoveredCell == RoadCorridorPlanner.Cell.FLUID
                    && exactCap.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                    && exactCap.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER,
                    "Surface-water cap no longer matches exact top WATER evidence");
            if (exposedCap) {
                require(surfaces.feature() == RoadCorridorPlanner.Feature.RIVER
                        && surfaces.fluidTopY() == position.y(),
                        "Exposed surface-water cap no longer matches exact WATER surface");
            } else {
                int topY = natural.surfaceY() - 1;
                // A covered cap must have no fluid top, a ground at topY, and a cover no deeper
                // than maxCutDepth; topY 62 over a cap at 60 gives a depth of 2.
                require(surfaces.fluidTopY() == Integer.MIN_VALUE && surfaces.groundY() == topY
                        && topY - position.y() <= bound.terrainLimits().maxCutDepth(),
                        "Covered surface-water cap no longer matches its shallow dry cover");
                for (int y = position.y() + 1; y <= topY; y++) {
                    CellPosition coverPosition = new CellPosition(position.x(), y, position.z());
                    ExactTerrainPatch.CellFacts coverFacts = requireExactKnownCell(coverPosition,
                            "Covered surface-water cap lacks exact dry cover evidence");
                    RoadCorridorPlanner.Cell cover = bound.snapshot().cell(position.x(), y, position.z());
                    boolean airChamber = cover == RoadCorridorPlanner.Cell.AIR
                            && coverFacts.substrate() == ExactTerrainPatch.Substrate.AIR;
                    boolean solidCap = (cover == RoadCorridorPlanner.Cell.SOLID
                                    || cover == RoadCorridorPlanner.Cell.BEARING)
                            && (coverFacts.substrate() == ExactTerrainPatch.Substrate.SOLID
                                    || coverFacts.substrate() == ExactTerrainPatch.Substrate.BEARING);
                    // Each cover cell is either an air chamber or a writable solid/bearing cell,
                    // and the highest cover cell must be solid, so the water is always roofed.
                    require(coverFacts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE
                            && (airChamber || solidCap)
                            && (!solidCap || bound.snapshot().mayWriteCell(position.x(), y, position.z()))
                            && (y != topY || solidCap),
                            "Covered surface-water cap has an open, wet or unknown cover/clearance, an unsuitable cell, or no closed dry roof");
                }
            }
            visitedColumns.add(new CellColumn(position.x(), position.z()));
            return recoveredCell;
        }

        private ExactTerrainPatch.CellFacts requireExactKnownCell(CellPosition position, String message) {
            ExactTerrainPatch.QueryResult query = bound.snapshotReceipt().exactPatch().query(
                    position.x(), position.y(), position.z());
            require(query.withinCoverage() && query.isKnown(), message);
            return query.facts();
        }

        private void requireExactDryCell(CellPosition position, String message) {
            require(requireExactKnownCell(position, message).fluidKind().orElseThrow()
                    == ExactTerrainPatch.FluidKind.NONE, message);
        }

        /**
         * Accepts the bottom cell itself as BEARING, or exactly one cell below it as BEARING.
         * Nothing deeper is searched, and a bottom already at the snapshot floor fails because
         * nothing below it can be proven.
         */
        private void requireProvenBearingSupport(ExactTerracePadResolver.ResolvedPad pad, CellPosition bottom,
                int plannedTopY, int naturalTopY) {
            RoadCorridorPlanner.Cell cell = requireDryKnown(bottom, false);
            if (cell == RoadCorridorPlanner.Cell.BEARING) return;
            require(bottom.y() > bound.snapshot().naturalTerrain().minimumY(),
                    foundationFailure(pad, bottom, plannedTopY, naturalTopY, cell, null,
                            "reaches the snapshot floor without proven bearing support"));
            CellPosition below = new CellPosition(bottom.x(), bottom.y() - 1, bottom.z());
            RoadCorridorPlanner.Cell belowCell = requireDryKnown(below, false);
            require(belowCell == RoadCorridorPlanner.Cell.BEARING,
                    foundationFailure(pad, bottom, plannedTopY, naturalTopY, cell, belowCell,
                            "does not terminate on proven BEARING support"));
        }

        private static String foundationFailure(ExactTerracePadResolver.ResolvedPad pad, CellPosition bottom,
                int plannedTopY, int naturalTopY, RoadCorridorPlanner.Cell bottomCell,
                RoadCorridorPlanner.Cell belowCell, String reason) {
            return "Pad foundation " + reason + "; pad=" + pad.id() + "; owner=" + pad.ownerId() + "; column="
                    + bottom.x() + "," + bottom.z() + "; foundation_y=" + bottom.y() + ".." + plannedTopY
                    + "; natural_top_y=" + naturalTopY + "; bottom_state=" + bottomCell + "; below_state="
                    + String.valueOf(belowCell == null ? "OUTSIDE_SNAPSHOT" : (Object) belowCell);
        }

        /**
         * The plan must match the pad, owner, building evidence and the exact requested foundation
         * interval. Every write cell is placed as FOUNDATION and appended to retainedBearing.
         */
        private void addFinitePadFoundationColumn(ExactTerracePadResolver.ResolvedPad pad, FinitePadColumnBinding binding, int yStart,
                int plannedTopY, int naturalTopY, List<CellPosition> retainedBearing) {
            ExactFinitePadSubbase.Plan plan = binding.plan();
            require(pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building && plan.padId().equals(pad.id())
                    && plan.ownerId().equals(pad.ownerId())
                    && plan.catalogBuildingEvidenceRootSha256().equals(building.catalogBuildingEvidenceRootSha256())
                    && yStart == plan.foundationBottomY() && plannedTopY == plan.foundationTopY(),
                    "Finite-pad subbase differs from its exact building foundation interval; pad="
                    + pad.id() + "; owner=" + pad.ownerId() + "; column=" + binding.column().x() + ","
                    + binding.column().z() + "; requested_y=" + yStart + ".." + plannedTopY
                    + "; planned_y=" + plan.foundationBottomY() + ".." + plan.foundationTopY()
                    + "; natural_top_y=" + naturalTopY);
            List<String> evidence = List.of(padRoot(pad), plan.catalogBuildingEvidenceRootSha256(),
                    plan.rootSha256(), binding.component().rootSha256());
            for (ExactFinitePadSubbase.WriteCell write : binding.writeCells()) {
                CellPosition position = new CellPosition(write.x(), write.y(), write.z());
                RoadCorridorPlanner.Cell required;
                // Only AIR, SOLID and FLUID observations may be replaced; any other substrate
                // rejects the whole subbase.
                switch (write.observedSubstrate()) {
                    case AIR:
                        required = RoadCorridorPlanner.Cell.AIR;
                        break;
                    case SOLID:
                        required = RoadCorridorPlanner.Cell.SOLID;
                        break;
                    case FLUID:
                        required = RoadCorridorPlanner.Cell.FLUID;
                        break;
                    default:
                        throw new IllegalArgumentException("Finite-pad subbase contains a non-replaceable substrate");
                }
                // FLUID targets are allowed only under a water-roof component, with exact WATER
                // and write authority; all others go through the dry check with write authority
                // and must match the observed substrate.
                require(!insideNativeReservation(position)
                        && bound.snapshot().cell(position.x(), position.y(), position.z()) == required
                        && (required == RoadCorridorPlanner.Cell.FLUID
                        ? binding.component().waterRoof()
                        && requireExactKnownCell(position, "Footprint cap lacks exact WATER").fluidKind()
                        .orElseThrow() == ExactTerrainPatch.FluidKind.WATER
                        && bound.snapshot().mayWriteCell(position.x(), position.y(), position.z())
                        : requireDryKnown(position, true) == required),
                        "Finite-pad subbase write differs from exact dry terrain or native bounds; pad="
                        + pad.id() + "; column=" + position.x() + ","
                        + position.z() + "; y=" + position.y() + "; expected=" + required);
                add(position, CellRole.FOUNDATION, CellDisposition.PLACE, List.of(pad.ownerId()), evidence, WorkKind.PAD);
                if (position.y() == binding.actualBottomY()) {
                    ExactFinitePadSubbase.RetainedWaterColumn retained = binding.retainedWater();
                    // At the actual bottom, a layer base is placed unless retained water exists
                    // with a non-FLUID substrate; retained FLUID also adds a water-roof base.
                    if (retained == null || retained.retainedSubstrate() == NaturalTerrainProfile.Substrate.FLUID) add(
                            position, CellRole.FINITE_PAD_LAYER_BASE, CellDisposition.PLACE, List.of(pad.ownerId()),
                            evidence, WorkKind.PAD);
                    if (retained != null && retained.retainedSubstrate() == NaturalTerrainProfile.Substrate.FLUID) {
                        add(position, CellRole.FOOTPRINT_WATER_ROOF_BASE, CellDisposition.PLACE,
                                List.of(pad.ownerId()), evidence, WorkKind.PAD);
                    }
                }
                retainedBearing.add(position);
            }
        }

        /**
         * Walks the column top-down from plannedTopY. Once the first BEARING cell is found, it
         * keeps adding only further BEARING cells and stops at the first other cell. If no BEARING
         * cell is found at all, the lowest added cell must rest on proven bearing directly below.
         * With plannedTopY 70, yStart 65 and BEARING at 67 and 66 only, cells 70..66 are added and
         * the loop stops at 65.
         */
        private void addFoundationColumn(ExactTerracePadResolver.ResolvedPad pad, int x, int z, int yStart, int plannedTopY,
                int column_top_y, List<CellPosition> retainedBearing) {
            require(yStart <= plannedTopY, "Foundation has no positive bounded vertical extent");
            boolean found = false;
            int retainedFrom = plannedTopY;
            RoadCorridorPlanner.Cell bottomCell = null;
            for (int y = plannedTopY; y >= yStart; y--) {
                CellPosition position = new CellPosition(x, y, z);
                require(bound.snapshot().mayReadCell(position.x(), position.y(), position.z()),
                        "Foundation bearing query escapes exact terrain coverage");
                RoadCorridorPlanner.Cell substrateProbe = bound.snapshot().cell(position.x(), position.y(), position.z());
                // After bearing has been reached, a non-BEARING cell ends the column without being
                // added or checked against native reservations.
                if (found && substrateProbe != RoadCorridorPlanner.Cell.BEARING) break;
                require(!insideNativeReservation(position), "Foundation would rewrite native payload or basement");
                // BEARING cells are retained as they stand, so only cells that are not BEARING
                // need write authority.
                RoadCorridorPlanner.Cell cell = requireDryKnown(position, substrateProbe != RoadCorridorPlanner.Cell.BEARING);
                CellDisposition disposition = supplementalSupportDisposition(cell);
                add(position, CellRole.FOUNDATION, disposition, List.of(pad.ownerId()), List.of(padRoot(pad)), WorkKind.PAD);
                retainedBearing.add(position);
                retainedFrom = y;
                bottomCell = cell;
                found |= cell == RoadCorridorPlanner.Cell.BEARING;
            }
            if (!found) requireProvenBearingSupport(pad, new CellPosition(x, retainedFrom, z), plannedTopY, column_top_y);
            else require(bottomCell == RoadCorridorPlanner.Cell.BEARING, "Internal foundation bearing-cap termination error");
        }

        private boolean buildingFoundationClaimsColumn(
                CatalogPlacementTransform.Receipt transform, int x, int z) {
            // NONE claims no column; any type other than footprint fill is rejected. Containment
            // uses the inclusive X/Z bounds only, ignoring Y.
            CityBuildingMetadataAdapter.FoundationType type = transform.foundation().type();
            if (type == CityBuildingMetadataAdapter.FoundationType.NONE) return false;
            require(type == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL,
                    "Building foundation lacks exact footprint-fill cell semantics");
            CatalogPlacementTransform.WorldBounds bounds = transform.foundation().conservativeBounds()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Footprint-fill foundation lacks its root-bound bounds"));
            return x >= bounds.minimum().x() && x <= bounds.maximum().x()
                    && z >= bounds.minimum().z() && z <= bounds.maximum().z();
        }

        /**
         * Returns emittedTopY in place of the claimed top only for a building pad whose footprint
         * fill claims this column. The column must lie inside the authored bounds, its lowest
         * native Y must equal the footprint minimum Y, and emittedTopY must be exactly one below
         * it. For example, emitted 63, footprint minimum 64 and native floor 64 give 63. Every
         * other case returns claimedSurfaceTopY unchanged.
         */
        private int ordinaryAuthoredFoundationFillTop(
                ExactTerracePadResolver.ResolvedPad pad, CatalogPlacementTransform.Receipt transform,
                CellColumn target, int claimedSurfaceTopY, int emittedTopY) {
            if (!(pad instanceof ExactTerracePadResolver.ResolvedBuildingPad) || transform == null
                    || emittedTopY >= claimedSurfaceTopY) return claimedSurfaceTopY;
            if (!buildingFoundationClaimsColumn(transform, target.x(), target.z())) return claimedSurfaceTopY;
            countCorridorEdgeQuery();
            CatalogPlacementTransform.WorldBounds transformBounds = transform.authoredSourceConservativeBounds();
            Integer sourceNativeColumnFloor = lowestNativeYByColumn.get(target);
            int footprintMinimumY = transformBounds.minimum().y();
            if (target.x() < transformBounds.minimum().x() || target.x() > transformBounds.maximum().x()
                    || target.z() < transformBounds.minimum().z() || target.z() > transformBounds.maximum().z()
                    || sourceNativeColumnFloor == null || sourceNativeColumnFloor != footprintMinimumY
                    || footprintMinimumY > claimedSurfaceTopY || claimedSurfaceTopY > transformBounds.maximum().y()
                    || emittedTopY + 1L != footprintMinimumY) return claimedSurfaceTopY;
            // Once the metric is taken, its transform must be the bound one for this pad, and
            // claimedSurfaceTopY must be one below the pad surface; otherwise generation fails
            // rather than falling back.
            require(transform.padId().equals(pad.id()) && transform.rootSha256().equals(bound.transformRoots().get(pad.id()))
                    && transform.exactPadResolutionReceiptRootSha256().equals(bound.padRoot())
                    && claimedSurfaceTopY == Math.subtractExact(pad.surfaceY(), 1)
                    && transform.foundation().type() == CityBuildingMetadataAdapter.FoundationType.FOOTPRINT_FILL
                    && transform.foundation().maximumDepth() > 0,
                    "Ordinary authored foundation metric lacks its actual S5/owner/native source binding");
            return emittedTopY;
        }

        /**
         * Supplemental cells stay at least one below the lowest native cell in the column; native
         * floor 64 with cap 70 gives 63. subtractExact throws instead of wrapping.
         */
        private int highestSupplementalY(int x, int z, int cap) {
            Integer nativeFloor = lowestNativeYByColumn.get(new CellColumn(x, z));
            return nativeFloor == null ? cap : Math.min(cap, Math.subtractExact(nativeFloor, 1));
        }

        private boolean insideNativeReservation(CellPosition position) {
            if (nativePaddingClaims.containsKey(position)) return true;
            return nativeBoxAt(position) != null;
        }

        /**
         * A cell crosses an access opening when the access surface is at its Y or up to two cells
         * below it. The column set is a quick rejection before those point lookups.
         */
        private boolean crossesAccessOpening(CellPosition position) {
            if (!accessSurfaceColumns.contains(new CellColumn(position.x(), position.z()))) return false;
            for (int layer = 0; layer <= 2; layer++) if (accessSurfaceMask.contains(new CellPosition(position.x(),
                    position.y() - layer, position.z()))) return true;
            return accessSurfaceMask.contains(position);
        }

        private List<CellPosition> deriveAccessSupport(CellPosition cappedSurface, String ownerId,
                List<String> evidenceRoots) {
            return deriveAccessSupport(cappedSurface, ownerId, evidenceRoots, 0);
        }

        /**
         * Only the first call, with no support yet placed, may adopt a road surface terminal and
         * return the surface alone. Plans are cached per owner, surface and placed count, and the
         * cache is capped at 4,000,000 entries.
         */
        private List<CellPosition> deriveAccessSupport(CellPosition cappedSurface, String ownerId,
                List<String> evidenceRoots, int alreadyPlacedSupportCells) {
            if (alreadyPlacedSupportCells == 0
                    && adoptFiniteRoadSurfaceTerminal(cappedSurface, ownerId, evidenceRoots)) {
                return List.of(cappedSurface);
            }
            AccessSupportKey key = new AccessSupportKey(ownerId, cappedSurface, alreadyPlacedSupportCells);
            List<AccessSupportCell> supports = accessSupportPlans.get(key);
            if (supports == null) {
                supports = prepareBearingAccessSupportPlan(cappedSurface, ownerId, alreadyPlacedSupportCells);
                require(accessSupportPlans.put(key, supports) == null,
                        "Generated access support plan is repeated");
                require(accessSupportPlans.size() <= 4_000_000,
                        "Generated access support cache exceeds its hard budget");
            }
            List<CellPosition> terminal = new ArrayList<>();
            for (AccessSupportCell support : supports) {
                // An adopted road support ends the chain; it is returned as the terminal but not
                // added as connector support.
                if (adoptFiniteRoadSupportTerminal(cappedSurface, ownerId, evidenceRoots, support)) {
                    terminal.add(support.position());
                    break;
                }
                add(support.position(), CellRole.CONNECTOR_SUPPORT, support.disposition(),
                        List.of(ownerId), evidenceRoots, WorkKind.ACCESS);
                if (!support.finiteLayerEvidenceRootsSha256().isEmpty()) {
                    // The evidence list is copied so the caller's roots are not extended with
                    // layer and snapshot roots.
                    List<String> layerEvidence = new ArrayList<>(evidenceRoots);
                    layerEvidence.addAll(support.finiteLayerEvidenceRootsSha256());
                    layerEvidence.add(bound.snapshotRoot());
                    add(support.position(), CellRole.FINITE_ACCESS_LAYER_BASE, CellDisposition.PLACE,
                            List.of(ownerId), layerEvidence, WorkKind.ACCESS);
                }
                terminal.add(support.position());
            }
            return terminal;
        }

        /**
         * This returns false only when no handoff was prepared for this pad and surface. Once a
         * handoff exists, any mismatch throws instead of falling back.
         */
        private boolean adoptFiniteRoadSurfaceTerminal(
                CellPosition surface,
                String padId,
                List<String> ownerIds
        ) {
            TerraceCorridorNetwork.OwnedSurface handoff =
                    preparedFiniteRoadSurfaceHandoffs.get(new AccessSupportKey(
                            padId, surface, 0));
            if (handoff == null) {
                return false;
            }

            ExactTerracedLocalRoadNetworkSolver.SidewalkPort port =
                    bound.sidewalkPortsByPad().get(padId);
            TerraceCorridorNetwork.Link current = null;
            // This is a linear scan that counts one corridor edge query per link inspected. If no
            // link id matches, current stays null and the check below throws.
            for (TerraceCorridorNetwork.Link link : bound.roads().network().links()) {
                countCorridorEdgeQuery();
                if (link.id().equals(handoff.ownerLinkId())) {
                    current = link;
                    break;
                }
            }
            // The surface must be sidewalk and not road, owned by the handoff's link, and
            // consistent with the validated plan, snapshot and road roots.
            require(current != null
                            && sidewalkSurfaceMask.contains(surface)
                            && !roadSurfaceMask.contains(surface)
                            && handoff.ownerLinkId().equals(
                            corridorSurfaceOwners.get(surface))
                            && finiteRoadSurfaceHandoff(
                            cells.preview(surface),
                            corridorSurfaceProfiles.get(surface),
                            port, handoff,
                            current.validatedPlan().validationRootSha256(),
                            bound.snapshotRoot(), bound.roadRoot()),
                    "Finite sidewalk surface lacks its exact S6/S7 handoff evidence");

            add(surface, CellRole.SIDEWALK_SURFACE, CellDisposition.PLACE,
                    List.of(padId), ownerIds, WorkKind.ACCESS);
            return true;
        }

        /**
         * Unlike the surface terminal, every mismatch here returns false rather than throwing. The
         * finite support's roles must equal exactly ROAD_SUPPORT then FINITE_ROAD_LAYER_BASE, in
         * that order.
         */
        private boolean adoptFiniteRoadSupportTerminal(
                CellPosition support,
                String padId,
                List<String> ownerIds,
                AccessSupportCell terminal
        ) {
            if (terminal.disposition() != CellDisposition.PLACE
                    || !sidewalkSurfaceMask.contains(support)
                    || roadSurfaceMask.contains(support)) {
                return false;
            }
            String sourceCorridor = corridorSurfaceOwners.get(support);
            if (sourceCorridor == null) {
                return false;
            }
            FunctionalCell sourceSurface = cells.preview(support);
            FunctionalCell finiteSupport = cells.preview(terminal.position());
            if (!(sourceSurface != null
                    && sourceSurface.disposition() == CellDisposition.PLACE
                    && sourceSurface.roles().contains(CellRole.SIDEWALK_SURFACE)
                    && sourceSurface.ownerIds().contains(sourceCorridor)
                    && finiteSupport != null
                    && finiteSupport.disposition() == CellDisposition.PLACE
                    && finiteSupport.roles().equals(List.of(
                    CellRole.ROAD_SUPPORT,
                    CellRole.FINITE_ROAD_LAYER_BASE))
                    && finiteSupport.ownerIds().contains(sourceCorridor))) {
                return false;
            }
            // The finite-layer roots and the snapshot root are appended only when the terminal
            // carries finite evidence.
            List<String> evidence = new ArrayList<>(ownerIds);
            if (!terminal.finiteLayerEvidenceRootsSha256().isEmpty()) {
                evidence.addAll(terminal.finiteLayerEvidenceRootsSha256());
                evidence.add(bound.snapshotRoot());
            }
            add(terminal.position(), CellRole.ROAD_SUPPORT, CellDisposition.PLACE,
                    List.of(padId), evidence, WorkKind.ACCESS);
            return true;
        }

        /**
         * The plan probes downward from the cell below the surface. It tries at most budget + 1
         * cells, so one cell past the write budget can still be the verified bearing base. For
         * example, with a surface at y 70 and a budget of 3, it probes y 69 down to 66. Probing
         * ends at the first VERIFY cell.
         */
        private List<AccessSupportCell> prepareBearingAccessSupportPlan(
                CellPosition surface,
                String padId,
                int alreadyPlacedSupportCells
        ) {
            require(bound.padsById().containsKey(padId),
                    "Generated connector support names an unknown S5 pad");
            // A fresh support chain under a surface with a prepared finite road-surface handoff
            // gets no bearing plan; that surface is adopted through the handoff instead.
            if (alreadyPlacedSupportCells == 0
                    && preparedFiniteRoadSurfaceHandoffs.containsKey(
                    new AccessSupportKey(padId, surface, 0))) {
                return List.of();
            }
            int budget = remainingAccessSupportCells(
                    bound.roadLimits(), alreadyPlacedSupportCells);
            List<CellPosition> candidates = new ArrayList<>();
            List<RoadCorridorPlanner.Cell> dryCells = new ArrayList<>();
            for (int extension = 1;
                 extension <= budget + 1;
                 extension++) {
                CellPosition support = new CellPosition(
                        surface.x(), Math.subtractExact(surface.y(), extension),
                        surface.z());
                require(!insideNativeReservation(support),
                        "Generated connector support intersects native payload/basement");
                RoadCorridorPlanner.Cell dry = requireDryKnown(support, false);
                CellDisposition disposition =
                        accessSupportDispositionAfterOwnPublicPadCut(
                                padId, support, dry);
                RoadCorridorPlanner.Cell observed = dry;
                if (disposition == CellDisposition.PLACE
                        && dry == RoadCorridorPlanner.Cell.BEARING) {
                    // Bearing that this support replaces is treated as solid by the ray policy.
                    observed = RoadCorridorPlanner.Cell.SOLID;
                }
                if (disposition == CellDisposition.PLACE) {
                    require(bound.snapshot().mayWriteCell(
                                    support.x(), support.y(), support.z()),
                            "Generated connector support write escapes exact intervention authority");
                }
                candidates.add(support);
                dryCells.add(observed);
                // Stopping at the first VERIFY cell makes the plan end on the first bearing cell
                // that needs no write.
                if (disposition == CellDisposition.VERIFY) {
                    break;
                }
            }
            List<CellDisposition> dispositions;
            try {
                dispositions =
                        boundedAccessSupportRay(budget, dryCells);
            } catch (IllegalArgumentException error) {
                // The wrapper keeps IllegalArgumentException as its supertype, so callers that
                // catch that type still catch this failure, and adds context. bottom_state reads
                // the last probed cell, surface.y minus the number of candidates.
                throw new AccessSupportBearingFailure(error.getMessage()
                        + "; pad=" + padId
                        + "; surface=" + surface
                        + "; already_placed_support_cells=" + alreadyPlacedSupportCells
                        + "; maximum_added_support_cells=" + budget
                        + "; natural_ground_y="
                        + bound.snapshot().column(surface.x(), surface.z()).groundY()
                        + "; bottom_state="
                        + bound.snapshot().cell(
                        surface.x(),
                        surface.y() - candidates.size(),
                        surface.z()), error);
            }
            List<AccessSupportCell> plan = new ArrayList<>();
            // The plan length follows the ray's result. Any probed candidates beyond it are
            // dropped.
            for (int index = 0; index < dispositions.size(); index++) {
                plan.add(new AccessSupportCell(
                        candidates.get(index), dispositions.get(index), List.of()));
            }
            return List.copyOf(plan);
        }

        /**
         * This always probes foundationDepth + 1 cells below the landing and never stops early.
         * For example, with a depth of 2 and a surface at y 64, cells 63 and 62 must be writable
         * and 61 is only observed. The last plan entry carries the landing roots, so the
         * AccessSupportCell constructor rejects the plan unless the ray marks that entry PLACE.
         */
        private List<AccessSupportCell> prepareFiniteAccessLayerPlan(
                AccessSupportKey key
        ) {
            TreeSet<String> exactLandings = finiteAccessLandingRoots.get(key);
            require(exactLandings != null && !exactLandings.isEmpty(),
                    "Unanchored access support is not an exact S7 landing center");
            // The landing counts as supported only if all eight neighbours are
            // this pad's access surface and their support ends on bearing.
            boolean supportedLanding = true;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    CellPosition neighbor = new CellPosition(
                            Math.addExact(key.surface().x(), dx),
                            key.surface().y(),
                            Math.addExact(key.surface().z(), dz));
                    Set<String> neighborPads =
                            accessSurfacePadIds.get(neighbor);
                    List<AccessSupportCell> neighborSupport =
                            accessSupportPlans.get(new AccessSupportKey(
                                    key.padId(), neighbor, 0));
                    if (neighborPads == null
                            || !neighborPads.contains(key.padId())
                            || !accessSupportTerminatesOnBearing(neighborSupport)) {
                        supportedLanding = false;
                    }
                }
            }

            int foundationDepth = bound.roadLimits().foundationDepth();
            List<CellPosition> candidates = new ArrayList<>();
            List<RoadCorridorPlanner.Cell> dryCells = new ArrayList<>();
            for (int depth = 1;
                 depth <= foundationDepth + 1;
                 depth++) {
                CellPosition support = new CellPosition(
                        key.surface().x(),
                        Math.subtractExact(key.surface().y(), depth),
                        key.surface().z());
                require(!insideNativeReservation(support),
                        "Finite access landing base intersects native payload/basement");
                RoadCorridorPlanner.Cell dry =
                        requireDryKnown(support, false);
                // The write and authority check covers only the foundation depth. The extra cell
                // below is read as observed ground.
                if (depth <= foundationDepth) {
                    require(accessSupportRequiresWrite(dry)
                                    && bound.snapshot().mayWriteCell(
                                    support.x(), support.y(), support.z()),
                            "Finite access landing base lacks exact intervention authority");
                }
                candidates.add(support);
                dryCells.add(dry);
            }
            List<CellDisposition> dispositions =
                    boundedFiniteAccessLayerRay(
                            foundationDepth, true,
                            supportedLanding, dryCells);
            List<AccessSupportCell> plan = new ArrayList<>();
            for (int index = 0; index < dispositions.size(); index++) {
                boolean terminal = index == dispositions.size() - 1;
                plan.add(new AccessSupportCell(
                        candidates.get(index), dispositions.get(index),
                        terminal ? List.copyOf(exactLandings) : List.of()));
            }
            return List.copyOf(plan);
        }

        /**
         * Null or empty plans count as not bearing. The last entry must be VERIFY with no finite
         * evidence, so a chain ending on a placed finite base does not qualify.
         */
        private static boolean accessSupportTerminatesOnBearing(
                List<AccessSupportCell> plan
        ) {
            return plan != null && !plan.isEmpty()
                    && plan.getLast().disposition()
                    == CellDisposition.VERIFY
                    && plan.getLast().finiteLayerEvidenceRootsSha256().isEmpty();
        }

        /**
         * PLACE is forced only for bearing ground under this pad's own public cut. The column may
         * have no target, and then a null pad is passed on.
         */
        private CellDisposition accessSupportDispositionAfterOwnPublicPadCut(
                String padId,
                CellPosition support,
                RoadCorridorPlanner.Cell dry
        ) {
            TargetColumn target = targetColumns.get(new CellColumn(
                    support.x(), support.z()));
            return dry == RoadCorridorPlanner.Cell.BEARING
                    && ownPublicPadCutRequiresPlacedAccessSupport(
                    padId, target == null ? null : target.pad(), support)
                    ? CellDisposition.PLACE
                    : supplementalSupportDisposition(dry);
        }

        /**
         * The recomputed connector surface must match the given one, and the prepared guard list
         * must exist. The emitted list, after canonicalComparable, must equal the prepared list
         * exactly. Each support and its deeper chain are appended to intersectionRepairSupport,
         * which is the caller's list.
         */
        private List<CellPosition> deriveAccessGuards(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                Set<CellPosition> connectorSurface,
                String routedLinkRootSha256,
                String validationRootSha256,
                List<CellPosition> intersectionRepairSupport
        ) {
            List<CellPosition> placed = new ArrayList<>();
            TreeSet<CellPosition> surface =
                    new TreeSet<>(connectorSurface);
            require(surface.equals(connectorSurface(connector)),
                    "Emitted S7 connector surface differs from its prepared guard input");
            List<CellPosition> expected =
                    preparedAccessGuards.get(connector.id());
            require(expected != null,
                    "S7 connector lacks its prepared edge-guard plan");
            for (CellPosition guard : expected) {
                // Each guard rests on the cell directly below it.
                CellPosition support = new CellPosition(
                        guard.x(), Math.subtractExact(guard.y(), 1), guard.z());
                require(!insideNativeReservation(support),
                        "Connector edge-guard base intersects native payload/basement");
                RoadCorridorPlanner.Cell supportCell = requireDryKnown(support, true);
                CellDisposition supportDisposition =
                        accessSupportDispositionAfterOwnPublicPadCut(
                                connector.padId(), support, supportCell);
                add(support, CellRole.CONNECTOR_SUPPORT, supportDisposition, List.of(
                                connector.padId()), List.of(connector.rootSha256(),
                                routedLinkRootSha256, validationRootSha256),
                        WorkKind.ACCESS);
                intersectionRepairSupport.add(support);
                // A guard support that is not verified in place continues downward, starting with
                // one support cell already counted.
                if (supportDisposition != CellDisposition.VERIFY) {
                    intersectionRepairSupport.addAll(deriveAccessSupport(
                            support, connector.padId(), List.of(
                                    connector.rootSha256(),
                                    routedLinkRootSha256,
                                    validationRootSha256), 1));
                }
                require(!insideNativeReservation(guard),
                        "Connector edge guard intersects native payload/basement");
                requireDryKnown(guard, true);
                // Guards are always placed, whatever the ground below them is.
                add(guard, CellRole.GUARD, CellDisposition.PLACE, List.of(
                                connector.padId()), List.of(
                                connector.rootSha256(),
                                routedLinkRootSha256,
                                validationRootSha256),
                        WorkKind.ACCESS);
                placed.add(guard);
            }
            List<CellPosition> emitted =
                    canonicalComparable(placed, "access guards", true);
            require(emitted.equals(expected),
                    "Emitted S7 edge-guard plan differs from its prepared closure");
            return emitted;
        }

        private boolean hasSurfaceNear(
                Set<CellPosition> surface,
                int x,
                int y,
                int z
        ) {
            return hasAccessSurfaceNear(surface, x, y, z);
        }

        /**
         * The port must be a three-block sidewalk surface whose ids, roots and center all match
         * the connector. Its own root must also equal its canonical root.
         */
        private ExactTerracedLocalRoadNetworkSolver.SidewalkPort
        requireSidewalkHandoff(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector
        ) {
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort port =
                    bound.sidewalkPortsByPad().get(connector.padId());
            require(port != null
                            && port.widthBlocks() == 3
                            && port.role() == LocalRoadEngineeringGeometry.Role
                            .ROAD_SIDEWALK_SURFACE
                            && port.accessNodeId()
                            .equals(connector.accessNodeId())
                            && port.accessNodeRootSha256()
                            .equals(connector.accessNodeRootSha256())
                            && port.id().equals(connector.sidewalkPortId())
                            && port.rootSha256()
                            .equals(connector.sidewalkPortRootSha256())
                            && port.accessLinkId()
                            .equals(connector.accessLinkId())
                            && port.routedLinkRootSha256()
                            .equals(connector.routedLinkRootSha256())
                            && port.corridorDomainRootSha256()
                            .equals(connector.corridorDomainRootSha256())
                            && new CellPosition(
                            port.center().x(),
                            port.center().y(),
                            port.center().z())
                            .equals(cell(connector.sidewalkPortCenter()))
                            && port.rootSha256()
                            .equals(port.canonicalRootSha256()),
                    "S7 connector lacks an unambiguous pedestrian S6 sidewalk handoff");

            ExactAuthoredPublicAccessClosure.ConnectorBand last =
                    connector.widthBands().getLast();
            TreeSet<CellPosition> generatedEnd = new TreeSet<>();
            last.surfaceCells().forEach(cell -> generatedEnd.add(
                    new CellPosition(cell.x(), cell.y(), cell.z())));
            TreeSet<CellPosition> portCells = new TreeSet<>();
            for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell cell
                    : port.surfaceCells()) {
                portCells.add(new CellPosition(cell.x(), cell.y(), cell.z()));
            }
            // The connector's last width band, its recorded port cells and the port must name the
            // same three cells. All three must be sidewalk and none may be road.
            require(generatedEnd.equals(portCells)
                            && connector.sidewalkPortSurfaceCells().stream()
                            .map(ExactTerracedFunctionalGeometryClosure::cell)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(portCells)
                            && portCells.size() == 3
                            && portCells.stream().allMatch(sidewalkSurfaceMask::contains)
                            && portCells.stream().noneMatch(roadSurfaceMask::contains),
                    "S7 connector lacks an unambiguous pedestrian S6 sidewalk handoff");

            List<ExactAuthoredPublicAccessClosure.ConnectorLanding> endLandings =
                    connector.landings().stream()
                            .filter(landing -> landing.kind()
                                    == ExactAuthoredPublicAccessClosure
                                    .ConnectorLandingKind.END)
                            .toList();
            TreeSet<CellPosition> landingCells = new TreeSet<>();
            port.connectorEndLandingSurfaceCells()
                    .forEach(cell -> landingCells.add(new CellPosition(
                            cell.x(), cell.y(), cell.z())));
            // There must be exactly one END landing, and its cells must equal the port's nine-cell
            // end landing footprint.
            require(endLandings.size() == 1
                            && landingCells.size() == 9
                            && endLandings.getFirst().surfaceCells().stream()
                            .map(ExactTerracedFunctionalGeometryClosure::cell)
                            .collect(Collectors.toCollection(TreeSet::new))
                            .equals(landingCells),
                    "S7 END landing differs from its exact root-bound S6 handoff footprint");
            return port;
        }

        private Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings(
                ExactAuthoredPublicAccessClosure.GeneratedConnector connector
        ) {
            // Warnings from the facing derivation are discarded.
            return ExactAuthoredPublicAccessClosure.connectorStairFacings(
                    connector.centerline(), warning -> {});
        }

        private CityBuildingMetadataAdapter.Direction horizontalDirection(
                CatalogPlacementTransform.WorldPosition first,
                CatalogPlacementTransform.WorldPosition second
        ) {
            // The two positions must be one block apart on x or z, never diagonal or in place. For
            // example, (10, 5) to (10, 4) gives dz = -1, which is NORTH. Overflow in the
            // subtraction throws.
            int delta = Math.abs(Math.subtractExact(second.x(), first.x()))
                    + Math.abs(Math.subtractExact(second.z(), first.z()));
            require(delta == 1, "S7 stair transition is not block-cardinal");
            int dx = Math.subtractExact(second.x(), first.x());
            int dz = Math.subtractExact(second.z(), first.z());
            if (dx < 0) {
                return CityBuildingMetadataAdapter.Direction.WEST;
            }
            if (dx > 0) {
                return CityBuildingMetadataAdapter.Direction.EAST;
            }
            return dz < 0 ? CityBuildingMetadataAdapter.Direction.NORTH
                    : CityBuildingMetadataAdapter.Direction.SOUTH;
        }

        private void putConnector(Map<String, ConnectorEvidence> connectors,
                                  ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
                                  String authoredRoot,
                                  ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess) {
            // The first entry for an id is kept. A repeat is accepted only when the connector
            // root, authored root and entrance access all match. Because && binds tighter than ||,
            // all three must hold whenever an entry already exists.
            ConnectorEvidence existing = connectors.putIfAbsent(connector.id(),
                    new ConnectorEvidence(
                            connector, authoredRoot, entranceAccess));
            require(existing == null || existing.connector().rootSha256()
                            .equals(connector.rootSha256())
                            && existing.authoredRoot().equals(authoredRoot)
                            && Objects.equals(
                            existing.entranceAccess(), entranceAccess),
                    "S7 repeats a connector ID with different evidence");
        }
	}

	/**
	 * Same x-then-z order as CellColumn, but without a world-bounds check.
	 */
	private record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
		@Override
		public int compareTo(ChunkKey key) {
			int horizontal = Integer.compare(x, key.x);
			return horizontal != 0 ? horizontal : Integer.compare(z, key.z);
		}
	}

    private record AccessSupportCell(
            CellPosition position,
            CellDisposition disposition,
            List<String> finiteLayerEvidenceRootsSha256
    ) {
        private AccessSupportCell {
            Objects.requireNonNull(position, "access support position");
            Objects.requireNonNull(disposition, "access support disposition");
            // Supports only ever verify or place; a CLEAR disposition is rejected here rather than
            // downstream.
            require(disposition != CellDisposition.CLEAR, "Access support cannot be a clearance intent");
            finiteLayerEvidenceRootsSha256 = canonicalRoots(
                    finiteLayerEvidenceRootsSha256,
                    "finite access-layer evidence",
                    true
            );
            // Finite access-layer evidence roots may accompany only a PLACE support; a VERIFY
            // support must carry an empty list.
            require(
                    finiteLayerEvidenceRootsSha256.isEmpty() || disposition == CellDisposition.PLACE,
                    "Finite access-layer base is not a placed full block"
            );
        }
    }

    private record ConnectorEvidence(
            ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
            String authoredRoot,
            ExactAuthoredPublicAccessClosure.EntranceAccess entranceAccess
    ) {
    }

    private enum WorkKind {
        PAD,
        CORRIDOR,
        ACCESS,
        RETAINING_WALL,
        PUBLIC_SPACE
    }

    /**
     * The action is part of the key, so two actions over the same cell range are distinct.
     */
    private record InterventionKey(int x, int minY, int maxY, int z,
                                   RoadCorridorPlanner.Action action) {
    }

    private record SurfaceKey(int x, int y, int z,
                              RoadCorridorPlanner.Segment segment) {
    }

    private record DerivedRoadCell(CellRole role, CellDisposition disposition) {
    }

    /** Missing bearing under an access support cell; may be recovered by a finite layer plan. */
    private static final class AccessSupportBearingFailure extends IllegalArgumentException {
        private AccessSupportBearingFailure(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

/*
 * Builds the retaining-wall geometry for a terraced layout from its per-column target surfaces.
 */

    private record EdgeKey(CellColumn first, CellColumn second) {
        /**
         * Puts the smaller column first, so A→B and B→A produce the same key and a shared boundary
         * is handled once.
         */
        private static EdgeKey of(final CellColumn left, final CellColumn right) {
            return left.compareTo(right) <= 0 ? new EdgeKey(left, right) : new EdgeKey(right, left);
        }
    }

/*
 * Exact S8 functional-geometry closure.
 */

    /** Read access to natural and planned cells while corridor guards are derived. */
    interface CorridorEdgeProbe {
        RoadCorridorPlanner.Cell naturalCell(CellPosition position);

        RoadCorridorPlanner.Cell finalCell(CellPosition position);

        default Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(CellPosition position) {
            return Optional.empty();
        }

        default int solidTopHalfY(CellPosition position) {
            // Tops are counted in half-cell units. The default is the top face of a full cell, so
            // a cell at y = 5 gives 2 * 6 = 12.
            return 2 * position.y() + 2;
        }

        boolean mayWrite(CellPosition position);

        boolean reserved(CellPosition position);

        default boolean retainedAvailable(CellPosition position) {
            // By default a cell is available to be retained exactly when it is not reserved. The
            // probe in deriveCorridorGuards overrides this with its own rule.
            return !reserved(position);
        }
    }

    record CorridorEdgeCandidate(CorridorSurfaceProfile surface, CellPosition outsideBase) {}

    record CorridorGuardSupport(CellPosition position, CellDisposition disposition) {}

    record CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support,
            Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalSpan) {
        CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support) {
            this(guard, support, Optional.empty());
        }

        CorridorGuardPlan {
            // The support list is copied, so later changes to the caller's list cannot alter the
            // plan. List.copyOf also rejects null entries.
            support = List.copyOf(support);
            // naturalSpan must be an Optional, never null. The two-argument constructor supplies
            // an empty one.
            Objects.requireNonNull(naturalSpan);
        }
    }

    private record CorridorGuardEmission(String owner, List<String> owners, List<String> roots, CorridorGuardPlan plan) {}

    /**
     * Ordered by pad, then surface, then preplaced count. Lookups of handoffs and neighbour plans
     * always use a count of 0.
     */
    private record AccessSupportKey(String padId, CellPosition surface,
                                    int alreadyPlacedSupportCells)
            implements Comparable<AccessSupportKey> {
        private AccessSupportKey {
            padId = requireId(padId, "access support pad");
            Objects.requireNonNull(surface, "access support surface");
            // The preplaced support count must lie between 0 and 12 inclusive.
            require(alreadyPlacedSupportCells >= 0
                            && alreadyPlacedSupportCells <= 12,
                    "Preplaced access-support count is outside hard bounds");
        }

        @Override
        public int compareTo(AccessSupportKey other) {
            int pad = padId.compareTo(other.padId);
            if (pad != 0) {
                return pad;
            }
            int cell = surface.compareTo(other.surface);
            return cell == 0
                    ? Integer.compare(
                    alreadyPlacedSupportCells, other.alreadyPlacedSupportCells)
                    : cell;
        }
    }

    private record NativePaddingClaim(String padId, ExactAuthoredPublicAccessClosure.SourcePosition sourcePosition,
                                      String sourceBlockState, ProtectedVolume reservation,
                                      List<String> sourceEvidenceRootsSha256) {
        private NativePaddingClaim {
            padId = requireId(padId, "native padding pad");
            Objects.requireNonNull(sourcePosition, "native padding source position");
            sourceBlockState = Objects.requireNonNull(sourceBlockState, "native padding source block state");
            require(!sourceBlockState.isBlank(), "Native padding source block state is blank");
            Objects.requireNonNull(reservation, "native padding reservation");
            // A claim may only bind a reservation of kind NATIVE_PADDING_WRITE.
            require(reservation.kind() == ProtectedVolumeKind.NATIVE_PADDING_WRITE,
                    "Native padding claim does not bind a sparse native write");
            List<String> roots = canonicalRoots(sourceEvidenceRootsSha256,
                    "native padding claim source", false);
            // The canonicalised claim roots must equal the reservation's roots exactly, and the
            // canonical form is what gets stored.
            require(roots.equals(reservation.sourceEvidenceRootsSha256()),
                    "Native padding claim and protected reservation roots differ");
            sourceEvidenceRootsSha256 = roots;
        }
    }
    private record FiniteRetainingEdgeKey(int surfaceX, int surfaceZ, int surfaceTopHalfY,
                                          RoadCorridorPlanner.Segment segment, int outsideX, int outsideY,
                                          int outsideZ) implements Comparable<FiniteRetainingEdgeKey> {
        /**
         * Both factories extract the same seven fields, so a candidate edge and a reserve for the
         * same edge produce equal keys and can be matched.
         */
        private static FiniteRetainingEdgeKey of(CorridorEdgeCandidate candidate) {
            return new FiniteRetainingEdgeKey(candidate.surface().position().x(),
                    candidate.surface().position().z(), candidate.surface().topHalfY(),
                    candidate.surface().segment(), candidate.outsideBase().x(), candidate.outsideBase().y(),
                    candidate.outsideBase().z());
        }

        private static FiniteRetainingEdgeKey of(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve f) {
            return new FiniteRetainingEdgeKey(f.surface().x(), f.surface().z(), f.surface().topHalfY(),
                    f.surface().segment(), f.outsideBase().x(), f.outsideBase().y(), f.outsideBase().z());
        }

        /**
         * Orders lexicographically in field order: surface x, z, top half-Y, segment, then outside
         * x, y, z.
         */
        @Override public int compareTo(FiniteRetainingEdgeKey other) {
            int result = Integer.compare(surfaceX, other.surfaceX);
            if (result == 0) result = Integer.compare(surfaceZ, other.surfaceZ);
            if (result == 0) result = Integer.compare(surfaceTopHalfY, other.surfaceTopHalfY);
            if (result == 0) result = segment.compareTo(other.segment);
            if (result == 0) result = Integer.compare(outsideX, other.outsideX);
            if (result == 0) result = Integer.compare(outsideY, other.outsideY);
            return result == 0 ? Integer.compare(outsideZ, other.outsideZ) : result;
        }
    }

    /**
     * Bridge outer-row guard owner: one claim, or two claims joined by a shared abutment.
     */
    private record BridgeGuardBinding(String owner, List<BridgeGuardClaim> claims, String engineeringRoot) {
        private BridgeGuardBinding {
            Objects.requireNonNull(owner);
            engineeringRoot = requireRoot(engineeringRoot, "actual bridge engineering");
            claims = List.copyOf(claims);
            // A binding holds one claim, or exactly two joined by share.
            require(!claims.isEmpty() && claims.size() <= 2,
                    "Bridge outer-row physical owner budget exceeded");
        }

        private static BridgeGuardBinding single(String owner, LocalRoadEngineeringGeometry.BridgeEdgeReserve reserve,
                                                 Set<RoadCorridorPlanner.BridgeEdgeColumn> index,
                                                 RoadCorridorPlanner.BridgeEdgeColumn column,
                                                 String engineeringRoot) {
            Objects.requireNonNull(index, "bridge reserve column index");
            // A column not found in the indexed reserve is rejected before any claim is built.
            require(index.contains(column), "Bridge outer-row claim is absent from its indexed logical reserve");
            return new BridgeGuardBinding(owner, List.of(new BridgeGuardClaim(reserve, column)),
                    engineeringRoot);
        }

        /**
         * Only two single-claim bindings with the same owner and engineering root can merge, so a
         * merged binding never exceeds two claims. The claim of this binding comes first in the
         * result.
         */
        private BridgeGuardBinding share(BridgeGuardBinding other) {
            require(owner.equals(other.owner) && engineeringRoot.equals(other.engineeringRoot)
                            && claims.size() == 1 && other.claims.size() == 1
                            && sharedBridgeAbutment(claims.getFirst().column(), other.claims.getFirst().column()),
                    "Bridge outer-row corner/junction has incompatible canonical owners");
            return new BridgeGuardBinding(owner, List.of(claims.getFirst(), other.claims.getFirst()),
                    engineeringRoot);
        }

        private RoadCorridorPlanner.BridgeEdgeColumn column() { return claims.getFirst().column(); }

        private List<String> reserveRootsSha256() {
            // Roots are deduplicated and sorted, so two claims on the same reserve yield one root
            // and the output order does not depend on claim order.
            return claims.stream().map(claim -> claim.reserve().rootSha256()).distinct().sorted().toList();
        }
    }

    /** Whether a bridge guard and one headroom air cell above it match the column's own guard and clearance writes. */
    static boolean sameBridgeGuardHeadroom(
            RoadCorridorPlanner.BridgeEdgeColumn column,
            String ownerLinkId,
            List<String> sharedOwnerIds,
            String engineeringRoot,
            TerraceCorridorNetwork.OwnedIntervention guard,
            TerraceCorridorNetwork.OwnedIntervention clearance,
            FunctionalCell guardCell,
            FunctionalCell headroomCell,
            CellPosition outerCell,
            int clearanceHeight,
            RoadCorridorPlanner.Cell naturalBefore
    ) {
        // A missing argument gives false rather than an exception. One or two shared owners
        // matches the one-or-two claim budget of BridgeGuardBinding. Headroom is only accepted
        // above a cell that was air before the write.
        if (column == null || ownerLinkId == null || sharedOwnerIds == null || sharedOwnerIds.isEmpty()
                || sharedOwnerIds.size() > 2 || engineeringRoot == null || guard == null
                || clearance == null || guardCell == null || headroomCell == null || outerCell == null
                || naturalBefore != RoadCorridorPlanner.Cell.AIR || clearanceHeight < 2) {
            return false;
        }
        RoadCorridorPlanner.Intervention planGuard = column.guard();
        // The expected clearance spans bodyY + 2 through bodyY + clearanceHeight. With bodyY 70
        // and height 4 that is 72..74, so height 2 gives a single cell. Math.addExact throws
        // ArithmeticException on int overflow instead of wrapping.
        RoadCorridorPlanner.Intervention planClearance = new RoadCorridorPlanner.Intervention(column.x(),
                Math.addExact(column.bodyY(), 2), Math.addExact(column.bodyY(), clearanceHeight), column.z(),
                RoadCorridorPlanner.Action.CLEARANCE);
        // The owner lists are compared with List.equals, so their order matters and not only their
        // members. The headroom cell may be any y inside the clearance range, but the guard cell
        // must sit exactly at the guard intervention's minY.
        return guard.intervention().equals(planGuard)
                && clearance.intervention().equals(planClearance)
                && guard.ownerLinkId().equals(ownerLinkId)
                && clearance.ownerLinkId().equals(ownerLinkId)
                && guard.sourceLinkIds().contains(ownerLinkId)
                && guard.sourceLinkIds().equals(clearance.sourceLinkIds())
                && guardCell.ownerIds().equals(guard.sourceLinkIds())
                && headroomCell.ownerIds().equals(clearance.sourceLinkIds())
                && guardCell.position().equals(new CellPosition(column.x(), planGuard.minY(), column.z()))
                && headroomCell.position().equals(outerCell)
                && outerCell.x() == column.x() && outerCell.z() == column.z()
                && outerCell.y() >= planClearance.minY() && outerCell.y() <= planClearance.maxY()
                && guardCell.disposition() == CellDisposition.PLACE
                && guardCell.roles().equals(List.of(CellRole.GUARD))
                && headroomCell.disposition() == CellDisposition.CLEAR
                && headroomCell.roles().equals(List.of(CellRole.CLEARANCE_AIR))
                && guardCell.sourceEvidenceRootsSha256().contains(guard.rootSha256())
                && guardCell.sourceEvidenceRootsSha256().contains(engineeringRoot)
                && guardCell.sourceEvidenceRootsSha256().containsAll(sharedOwnerIds)
                && headroomCell.sourceEvidenceRootsSha256().contains(clearance.rootSha256())
                && headroomCell.sourceEvidenceRootsSha256().contains(engineeringRoot);
    }

    private record BridgeGuardClaim(LocalRoadEngineeringGeometry.BridgeEdgeReserve reserve,
                                    RoadCorridorPlanner.BridgeEdgeColumn column) {
        private BridgeGuardClaim {
            Objects.requireNonNull(reserve); Objects.requireNonNull(column);
            // The column's station must lie inside the reserve span, with both entryConnection and
            // exitConnection inclusive.
            require(reserve.span().equals(column.span()) && reserve.side() == column.side()
                            && column.station() >= reserve.span().entryConnection()
                            && column.station() <= reserve.span().exitConnection(),
                    "Bridge outer-row claim differs from its logical reserve");
        }
    }

    private static boolean sharedBridgeAbutment(RoadCorridorPlanner.BridgeEdgeColumn a,
                                                RoadCorridorPlanner.BridgeEdgeColumn b) {
        // Two claims share an abutment only if they are on different spans but on the same column,
        // station, side and heights. The station must also be the exit of one span and the entry
        // of the other, in either direction.
        if (!a.abutment() || !b.abutment() || a.span().equals(b.span()) || a.x() != b.x()
                || a.z() != b.z() || a.station() != b.station() || a.side() != b.side()
                || a.minimumY() != b.minimumY() || a.bodyY() != b.bodyY()) {
            return false;
        }
        int station = a.station();
        return (a.span().exitConnection() == station && b.span().entryConnection() == station)
                || (b.span().exitConnection() == station && a.span().entryConnection() == station);
    }

    /** Validates a shared bridge endpoint patch against its actual links, endpoint and roots. */
    static void requireSharedEndpointPatch(RoadCorridorPlanner.SharedEndpointPatch patch,
                                           TerraceCorridorNetwork.Link bridge,
                                           TerraceCorridorNetwork.Link provider,
                                           TerraceCorridorNetwork.Node endpoint,
                                           String terrainRootSha256) {
        // The links, endpoint and terrain snapshot are checked before the proof roots. The
        // provider must be CONTOUR or SWITCHBACK and must not carry an active shared-endpoint
        // construction of its own. Both links must touch the shared node.
        require(patch != null && bridge != null && provider != null && endpoint != null,
                "Shared bridge patch lacks its actual S6 provider or endpoint");
        require(bridge.id().equals(patch.bridgeLinkId())
                        && provider.id().equals(patch.providerLinkId())
                        && !bridge.id().equals(provider.id())
                        && bridge.plan().variant() == RoadCorridorPlanner.Variant.BRIDGE
                        && (provider.plan().variant() == RoadCorridorPlanner.Variant.CONTOUR
                        || provider.plan().variant() == RoadCorridorPlanner.Variant.SWITCHBACK)
                        && !provider.validatedPlan().sharedEndpointConstruction().active()
                        && endpoint.id().equals(patch.sharedNodeId())
                        && endpoint.position().equals(patch.sharedEndpoint())
                        && (bridge.from().equals(endpoint.id()) || bridge.to().equals(endpoint.id()))
                        && (provider.from().equals(endpoint.id()) || provider.to().equals(endpoint.id()))
                        && bridge.terrainRootSha256().equals(terrainRootSha256)
                        && provider.terrainRootSha256().equals(terrainRootSha256),
                "Shared bridge patch changed its actual links, endpoint or snapshot");
        // The proof comes from the bridge's validated plan. The patch root must appear among its
        // patches, and the original bridge and provider roots must match what the patch recorded.
        RoadCorridorPlanner.SharedEndpointConstruction proof = bridge.validatedPlan().sharedEndpointConstruction();
        require(proof.originalBridge() != null
                        && proof.originalBridge().geometryRootSha256()
                        .equals(patch.originalBridge().geometryRootSha256())
                        && proof.originalBridge().validationRootSha256()
                        .equals(patch.originalBridge().validationRootSha256())
                        && proof.patches().stream().anyMatch(row -> row.rootSha256()
                        .equals(patch.rootSha256()))
                        && provider.validatedPlan().geometryRootSha256()
                        .equals(patch.provider().geometryRootSha256())
                        && provider.validatedPlan().validationRootSha256()
                        .equals(patch.provider().validationRootSha256()),
                "Shared bridge patch lost its original validation/geometry root binding");
    }

    /**
     * The provider column is checked bottom to top. Bearing sits at fill.minY - 1, fill runs from
     * fill.minY to y - 1, the surface is at y, and clearance starts at y + 1. For a surface at
     * bodyY 70 with fill 66..69, the bearing is the single cell 65 and clearance starts at 71.
     */
    static void requireSharedEndpointPatchColumn(RoadCorridorPlanner.SharedEndpointPatchColumn row,
                                                 String bridgeLinkId, String providerLinkId,
                                                 TerraceCorridorNetwork.OwnedSurface ownedSurface,
                                                 CorridorSurfaceProfile profile,
                                                 RoadCorridorPlanner.Cell retainedCell) {
        require(row != null && ownedSurface != null && profile != null,
                "Shared bridge patch lacks an actual provider surface");
        RoadCorridorPlanner.Surface surface = row.providerSurface();
        CellPosition position = new CellPosition(surface.x(), surface.bodyY(), surface.z());
        // The surface must be a full block (not a lower slab) of kind SURFACE or OPEN_CUT. It must
        // be owned by the provider link and never by the bridge link.
        require(!surface.isLowerSlab()
                        && (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                        && ownedSurface.surface().equals(surface)
                        && ownedSurface.sourceLinkIds().contains(providerLinkId)
                        && !ownedSurface.sourceLinkIds().contains(bridgeLinkId)
                        && ownedSurface.sourceLinkIds().contains(ownedSurface.ownerLinkId())
                        && profile.position().equals(position)
                        && profile.topHalfY() == surface.topHalfY()
                        && profile.segment() == surface.segment()
                        && !profile.engineeringRoles().isEmpty()
                        && profile.engineeringRoles().stream().allMatch(role
                        -> role == LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
                        || role == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE),
                "Shared bridge patch is not its sole-provider full ordinary surface");
        RoadCorridorPlanner.Intervention fill = row.providerFill();
        RoadCorridorPlanner.Protection bearing = row.providerBearing();
        RoadCorridorPlanner.Intervention selectedSurface = row.providerSurfaceWrite();
        RoadCorridorPlanner.Intervention clearance = row.providerClearance();
        // The check fill.minY <= fill.maxY requires at least one fill cell below the surface. The
        // retained cell must already be BEARING.
        require(fill.action() == RoadCorridorPlanner.Action.FILL
                        && fill.x() == position.x() && fill.z() == position.z()
                        && fill.minY() <= fill.maxY() && fill.maxY() == position.y() - 1
                        && bearing.x() == position.x() && bearing.z() == position.z()
                        && bearing.minY() == fill.minY() - 1 && bearing.maxY() == bearing.minY()
                        && bearing.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
                        && retainedCell == RoadCorridorPlanner.Cell.BEARING
                        && selectedSurface.equals(new RoadCorridorPlanner.Intervention(
                        position.x(), position.y(), position.y(), position.z(),
                        RoadCorridorPlanner.Action.SURFACE))
                        && clearance.action() == RoadCorridorPlanner.Action.CLEARANCE
                        && clearance.x() == position.x() && clearance.z() == position.z()
                        && clearance.minY() == position.y() + 1
                        && clearance.maxY() >= clearance.minY(),
                "Shared bridge patch lacks its exact retained BEARING, fill or headroom");
    }

    static void requireSharedEndpointProtectionTransfer(RoadCorridorPlanner.SharedEndpointPatchColumn row,
                                                        RoadCorridorPlanner.Protection emitted,
                                                        CellPosition outerCell,
                                                        RoadCorridorPlanner.Cell naturalBefore,
                                                        Collection<RoadCorridorPlanner.Protection> surviving) {
        require(row != null && emitted != null && outerCell != null && surviving != null,
                "Shared bridge protection transfer lacks exact evidence");
        // The original bridge write is the edge base when an edge exists, otherwise the first
        // BRIDGE_DECK write. If neither exists, the next check fails.
        RoadCorridorPlanner.Intervention originalBridge = row.originalEdge() == null
                ? row.originalWrites().stream().filter(write -> write.action()
                == RoadCorridorPlanner.Action.BRIDGE_DECK).findFirst().orElse(null)
                : row.originalEdge().base();
        RoadCorridorPlanner.Intervention fill = row.providerFill();
        // FLOW covers the gap from the fill's bottom to one below the original deck. For fill.minY
        // 66 and a deck at 72 that is 66..71. The outer cell must lie in that range and must have
        // been air before.
        require(originalBridge != null && row.transferredProtections().contains(emitted)
                        && emitted.kind() == RoadCorridorPlanner.ProtectionKind.FLOW
                        && emitted.x() == fill.x() && emitted.z() == fill.z()
                        && emitted.minY() == fill.minY() && emitted.maxY() == originalBridge.minY() - 1
                        && outerCell.x() == emitted.x() && outerCell.z() == emitted.z()
                        && outerCell.y() >= emitted.minY() && outerCell.y() <= emitted.maxY()
                        && naturalBefore == RoadCorridorPlanner.Cell.AIR,
                "Shared bridge FLOW transfer is not its exact originally dry gap");
        // No surviving protection may cover the outer cell in its column. The emitted protection
        // therefore must not itself be in the surviving collection.
        require(surviving.stream().noneMatch(candidate -> candidate.x() == outerCell.x()
                        && candidate.z() == outerCell.z()
                        && candidate.minY() <= outerCell.y() && candidate.maxY() >= outerCell.y()),
                "Shared bridge FLOW transfer overlaps a surviving or foreign protection");
    }

    static void requireSharedEndpointProviderWrite(RoadCorridorPlanner.Intervention write,
                                                   String bridgeLinkId, String providerLinkId,
                                                   TerraceCorridorNetwork.OwnedIntervention owner,
                                                   FunctionalCell exactCell,
                                                   String engineeringRootSha256) {
        // A CLEARANCE write must yield a CLEAR cell, and every other action a PLACE cell. The cell
        // keeps all provider owners, gains no bridge owner, and carries both the owner and
        // engineering roots.
        require(owner != null && exactCell != null
                        && owner.intervention().equals(write)
                        && owner.sourceLinkIds().contains(providerLinkId)
                        && !owner.sourceLinkIds().contains(bridgeLinkId)
                        && owner.sourceLinkIds().contains(owner.ownerLinkId())
                        && exactCell.position().x() == write.x()
                        && exactCell.position().z() == write.z()
                        && exactCell.position().y() >= write.minY()
                        && exactCell.position().y() <= write.maxY()
                        && exactCell.disposition() == (write.action()
                        == RoadCorridorPlanner.Action.CLEARANCE
                        ? CellDisposition.CLEAR : CellDisposition.PLACE)
                        && exactCell.ownerIds().containsAll(owner.sourceLinkIds())
                        && !exactCell.ownerIds().contains(bridgeLinkId)
                        && exactCell.sourceEvidenceRootsSha256().contains(owner.rootSha256())
                        && exactCell.sourceEvidenceRootsSha256().contains(engineeringRootSha256),
                "Shared bridge patch lost its actual provider cell, ownership or roots");
        boolean roadRole;
        // Each provider action allows one role set: FILL allows only ROAD_SUPPORT, SURFACE allows
        // exactly one road or sidewalk surface, and CLEARANCE allows only CLEARANCE_AIR. Any other
        // action is rejected.
        switch (write.action()) {
            case FILL -> roadRole = exactCell.roles().equals(List.of(CellRole.ROAD_SUPPORT));
            case SURFACE -> roadRole = exactCell.roles().size() == 1
                    && (exactCell.roles().contains(CellRole.ROAD_SURFACE)
                    || exactCell.roles().contains(CellRole.SIDEWALK_SURFACE));
            case CLEARANCE -> roadRole = exactCell.roles().equals(List.of(CellRole.CLEARANCE_AIR));
            default -> roadRole = false;
        }
        require(roadRole, "Shared bridge patch changes its provider's functional road roles");
    }

  static void requireSharedEndpointTerminal(RoadCorridorPlanner.SharedEndpointTerminal terminal,
      TerraceCorridorNetwork.Link bridge, TerraceCorridorNetwork.Link provider,
      TerraceCorridorNetwork.Node endpoint, TerraceCorridorNetwork.OwnedSurface ownedProvider,
      CorridorSurfaceProfile surface, RoadCorridorPlanner.Cell providerBearing, String rootSha256) {
    require(terminal != null && bridge != null && provider != null && endpoint != null
        && ownedProvider != null && surface != null,
        "Shared bridge terminal lacks its actual S6 provider/endpoint surface");
    require(bridge.id().equals(terminal.bridgeLinkId())
        && provider.id().equals(terminal.providerLinkId()) && !bridge.id().equals(provider.id())
        && endpoint.id().equals(terminal.sharedNodeId())
        && endpoint.position().equals(terminal.sharedEndpoint())
        && (bridge.from().equals(endpoint.id()) || bridge.to().equals(endpoint.id()))
        && (provider.from().equals(endpoint.id()) || provider.to().equals(endpoint.id()))
        && bridge.terrainRootSha256().equals(rootSha256)
        && provider.terrainRootSha256().equals(rootSha256),
        "Shared bridge terminal changed its exact endpoint, links or snapshot");
    RoadCorridorPlanner.SharedEndpointConstruction origin = bridge.validatedPlan().sharedEndpointConstruction();
    // The provider must not itself be an active shared-endpoint construction. Both it and the
    // terminal stay bound to the roots they were validated against.
    require(origin.originalBridge() != null
        && origin.originalBridge().validationRootSha256()
        .equals(terminal.originalBridge().validationRootSha256())
        && origin.originalBridge().geometryRootSha256()
        .equals(terminal.originalBridge().geometryRootSha256())
        && origin.terminals().stream().anyMatch(candidate -> candidate.rootSha256()
        .equals(terminal.rootSha256()))
        && !provider.validatedPlan().sharedEndpointConstruction().active()
        && provider.validatedPlan().validationRootSha256()
        .equals(terminal.provider().validationRootSha256())
        && provider.validatedPlan().geometryRootSha256()
        .equals(terminal.provider().geometryRootSha256()),
        "Shared bridge terminal lost its original validation/geometry root binding");
    RoadCorridorPlanner.BridgeEdgeColumn edge = terminal.edge();
    RoadCorridorPlanner.Surface providerSurface = terminal.providerSurface();
    RoadCorridorPlanner.Surface ownedSurface = ownedProvider.surface();
    CellPosition position = new CellPosition(edge.x(), edge.bodyY(), edge.z());
    // The provider must be the full upper surface at the bridge edge column, and the owned surface
    // must match it field for field. addExact and multiplyExact throw instead of wrapping.
    require(edge.abutment() && !providerSurface.isLowerSlab()
        && (providerSurface.segment() == RoadCorridorPlanner.Segment.SURFACE
        || providerSurface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
        && providerSurface.x() == edge.x() && providerSurface.z() == edge.z()
        && providerSurface.bodyY() == edge.bodyY()
        && ownedSurface.x() == providerSurface.x() && ownedSurface.z() == providerSurface.z()
        && ownedSurface.bodyY() == providerSurface.bodyY()
        && ownedSurface.topHalfY() == providerSurface.topHalfY()
        && ownedSurface.segment() == providerSurface.segment()
        && ownedProvider.sourceLinkIds().contains(provider.id())
        && ownedProvider.sourceLinkIds().contains(ownedProvider.ownerLinkId())
        && surface.position().equals(position)
        && surface.topHalfY() == Math.addExact(Math.multiplyExact(edge.bodyY(), 2), 2)
        && surface.segment() == providerSurface.segment()
        && !surface.engineeringRoles().isEmpty() && surface.engineeringRoles().stream().allMatch(role
        -> role == LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
        || role == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE),
        "Shared bridge terminal is not its actual full ordinary provider surface");
    RoadCorridorPlanner.Protection bearing = terminal.providerBearing();
    // The bearing must be exactly one cell below the edge's minimum. For minimumY 60, both minY
    // and maxY must be 59.
    require(bearing.x() == edge.x() && bearing.z() == edge.z()
        && bearing.minY() == edge.minimumY() - 1 && bearing.maxY() == bearing.minY()
        && bearing.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
        && providerBearing == RoadCorridorPlanner.Cell.BEARING,
        "Shared bridge terminal lacks retained exact BEARING under its provider fill");
  }

  static CellPosition requireReservedBridgeGuard(CorridorEdgeCandidate candidate,
      RoadCorridorPlanner.BridgeEdgeColumn edge) {
    Objects.requireNonNull(candidate); Objects.requireNonNull(edge);
    // A bridge segment is accepted only on a non-abutment column, and a surface or open-cut
    // segment only on an abutment column.
    boolean deck = candidate.surface().segment() == RoadCorridorPlanner.Segment.BRIDGE && !edge.abutment();
    boolean abutment = (candidate.surface().segment() == RoadCorridorPlanner.Segment.SURFACE
        || candidate.surface().segment() == RoadCorridorPlanner.Segment.OPEN_CUT) && edge.abutment();
    require((deck || abutment) && candidate.outsideBase().x() == edge.x()
        && candidate.outsideBase().z() == edge.z() && candidate.outsideBase().y() == edge.bodyY()
        && candidate.surface().position().y() == edge.bodyY(),
        "Bridge boundary differs from its exact reserved span/height/outer column");
    // The reserved column must be orthogonally adjacent to the travel surface.
    require(Math.abs((long) candidate.surface().position().x() - edge.x())
        + Math.abs((long) candidate.surface().position().z() - edge.z()) == 1L,
        "Bridge guard reserve is not adjacent outside the full travel surface");
    // The guard sits one cell above the reserved body in the outer column.
    return new CellPosition(edge.x(), edge.bodyY() + 1, edge.z());
  }

  static CellPosition requireReservedBridgeGuard(CorridorEdgeCandidate candidate,
      RoadCorridorPlanner.BridgeEdgeColumn edge, String expectedReserveRootSha256,
      String actualReserveRootSha256) {
    Objects.requireNonNull(expectedReserveRootSha256);
    Objects.requireNonNull(actualReserveRootSha256);
    // The reserve must belong to the same link as the boundary being guarded.
    require(expectedReserveRootSha256.equals(actualReserveRootSha256),
        "Bridge boundary cannot borrow another link's positive S6 reserve");
    return requireReservedBridgeGuard(candidate, edge);
  }

  private static void addSurfaceTop(Map<CellColumn, List<Integer>> tops, CellPosition position, int topHalfY) {
    // A column may collect several tops, and duplicates are kept.
    tops.computeIfAbsent(new CellColumn(position.x(), position.z()), ignored -> new ArrayList<>()).add(topHalfY);
  }

  static List<CorridorEdgeCandidate> corridorBoundaryCandidates(Collection<CorridorSurfaceProfile> corridors,
      Map<CellColumn, List<Integer>> rowSurfaceTops) {
    // A side becomes a candidate when no neighbouring surface top lies within two half-units.
    List<CorridorEdgeCandidate> candidates = new ArrayList<>();
    // One counter covers both the side queries and the neighbour-top reads, so a few columns with
    // many tops can use up the budget.
    long work = 0L;
    for (CorridorSurfaceProfile corridor : canonicalComparable(corridors, "corridor edge surfaces", true)) {
      for (int[] delta : new int[][]{{-1,0},{0,-1},{0,1},{1,0}}) {
        require(++work <= WorkCounters.maximumCorridorEdgeQueries(), "Corridor-boundary query budget exceeded");
        CellColumn neighbour = new CellColumn(Math.addExact(corridor.position().x(), delta[0]),
            Math.addExact(corridor.position().z(), delta[1]));
        boolean attached = false;
        for (int row : rowSurfaceTops.getOrDefault(neighbour, List.of())) {
          require(++work <= WorkCounters.maximumCorridorEdgeQueries(), "Corridor-boundary query budget exceeded");
          // An equal or adjacent-cell top attaches the side. For a corridor top of 22, neighbour
          // tops from 20 to 24 attach it and 19 does not. Every top is still scanned, and each one
          // counts against the budget.
          if (Math.abs((long) row - corridor.topHalfY()) <= 2L) { attached = true; }
        }
        if (!attached) candidates.add(new CorridorEdgeCandidate(corridor,
            new CellPosition(neighbour.x(), corridor.position().y(), neighbour.z())));
        // The candidate count is capped independently of the query budget.
        require(candidates.size() <= 4_000_000L, "Corridor-boundary candidate budget exceeded");
      }
    }
    return List.copyOf(candidates);
  }

  static CorridorGuardPlan planCorridorGuard(CorridorEdgeCandidate candidate,
      CorridorEdgeProbe probe, int maximumFillDepth, int maximumFoundationDepth) {
    Objects.requireNonNull(candidate); Objects.requireNonNull(probe);
    // Depths outside these ranges fail before any terrain is probed.
    require(maximumFillDepth >= 0 && maximumFillDepth <= 4
        && maximumFoundationDepth >= 1 && maximumFoundationDepth <= 8
        && maximumFillDepth + maximumFoundationDepth <= 12,
        "Corridor guard fill/foundation depths are not bounded by road policy");
    CellPosition outside = candidate.outsideBase();
    CellPosition surface = candidate.surface().position();
    require(outside.y() == surface.y() && Math.abs((long) outside.x() - surface.x())
        + Math.abs((long) outside.z() - surface.z()) == 1L,
        "Corridor guard is not in the separate adjacent outer row");
    // Bridge edges are rejected here. Their guard comes only from requireReservedBridgeGuard.
    require(candidate.surface().segment() != RoadCorridorPlanner.Segment.BRIDGE,
        "Bridge edge lacks a positive root-bound S6 outer-row reserve; no inferred deck extension, pier or sidewalk narrowing");

    // Final terrain high enough beside the surface already closes the edge; no guard is needed.
    for (int y = Math.addExact(outside.y(), 1); y >= outside.y() - 1; y--) {
      CellPosition liveCell = new CellPosition(outside.x(), y, outside.z());
      RoadCorridorPlanner.Cell cell = probe.finalCell(liveCell);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN, "Corridor edge safety has unknown exact terrain");
      // The edge counts as already closed when one of the three final cells from outside.y+1 down
      // to outside.y-1 is solid or bearing with a top no more than one cell below the road top.
      // For a road top of 22, a cell whose top is 20 is enough. A null return means no guard is
      // needed.
      if ((cell == RoadCorridorPlanner.Cell.SOLID || cell == RoadCorridorPlanner.Cell.BEARING)
          && probe.solidTopHalfY(liveCell) >= candidate.surface().topHalfY() - 2L) {
        return null;
      }
    }

    // The guard is one cell above the outside base. It is not part of the support list.
    CellPosition guard = new CellPosition(outside.x(), Math.addExact(outside.y(), 1), outside.z());
    require(probe.mayWrite(guard) && !probe.reserved(guard), "Corridor edge needs a separate authorized guard row outside paths and reservations");
    RoadCorridorPlanner.Cell guardCell = probe.naturalCell(guard);
    require(guardCell != RoadCorridorPlanner.Cell.UNKNOWN && guardCell != RoadCorridorPlanner.Cell.FLUID,
        "Corridor guard would replace unknown or fluid terrain");

    List<CorridorGuardSupport> support = new ArrayList<>();
    // This loop has no bound of its own. The fill check below stops it after at most
    // maximumFillDepth PLACE cells, and the BEARING branch returns.
    for (int fill = 0;; fill++) {
      CellPosition target = new CellPosition(outside.x(), outside.y() - fill, outside.z());
      require(probe.mayWrite(target) && !probe.reserved(target), "Corridor guard support intersects an unauthorized or reserved cell");
      RoadCorridorPlanner.Cell cell = probe.naturalCell(target);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN && cell != RoadCorridorPlanner.Cell.FLUID,
          "Corridor guard support encounters unknown or fluid terrain");
      if (cell == RoadCorridorPlanner.Cell.BEARING) {
        // Depth 0 is the cell where bearing was first found. With a foundation depth of 3 and
        // bearing found at fill 1, the cells at outside.y-1, -2 and -3 must all be natural
        // BEARING.
        for (int depth = 0; depth < maximumFoundationDepth; depth++) {
          CellPosition foundation = new CellPosition(outside.x(), outside.y() - fill - depth, outside.z());
          require(probe.mayWrite(foundation) && !probe.reserved(foundation), "Corridor guard foundation intersects an unauthorized or reserved cell");
          require(probe.naturalCell(foundation) == RoadCorridorPlanner.Cell.BEARING,
              "Corridor guard foundation lacks contiguous natural BEARING depth");
          support.add(new CorridorGuardSupport(foundation, CellDisposition.VERIFY));
        }
        return new CorridorGuardPlan(guard, support);
      }
      // The check runs before the cell is added, so at most maximumFillDepth cells are placed.
      // With maximumFillDepth 0, the outside base itself must already be BEARING.
      require(fill < maximumFillDepth, "Corridor guard generated fill exceeds maxFillDepth");
      support.add(new CorridorGuardSupport(target, CellDisposition.PLACE));
    }
  }

  /**
   * This overload always uses FULL_HEIGHT.
   */
  static CorridorGuardPlan planFiniteCorridorGuard(CorridorEdgeCandidate candidate,
      CorridorEdgeProbe probe, int maximumRetainingHeight) {
    return planFiniteCorridorGuard(candidate, probe, maximumRetainingHeight,
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.FULL_HEIGHT);
  }

  static CorridorGuardPlan planFiniteCorridorGuard(CorridorEdgeCandidate candidate,
      CorridorEdgeProbe probe, int maximumRetainingHeight,
      ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm form) {
    Objects.requireNonNull(candidate);
    Objects.requireNonNull(probe);
    Objects.requireNonNull(form, "finite retaining form");
    // This form is refused here because no natural-span receipt can be supplied through this
    // method. Plans built here always carry an empty natural span.
    require(form != ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.NATURAL_ONE_CELL_TURN_CAP,
        "Natural one-cell cap requires its complete bound S6 natural-span receipt");
    require(maximumRetainingHeight >= 1 && maximumRetainingHeight <= 5,
        "Finite corridor retaining height is not bounded by terraced wall policy");
    CellPosition outside = candidate.outsideBase();
    CellPosition surface = candidate.surface().position();
    require(outside.y() == surface.y() && Math.abs((long) outside.x() - surface.x())
        + Math.abs((long) outside.z() - surface.z()) == 1L,
        "Corridor guard is not in the separate adjacent outer row");
    require(candidate.surface().segment() != RoadCorridorPlanner.Segment.BRIDGE,
        "Bridge edge lacks a positive root-bound S6 outer-row reserve; no inferred deck extension, pier or sidewalk narrowing");

    for (int y = Math.addExact(outside.y(), 1); y >= outside.y() - 1; y--) {
      CellPosition liveCell = new CellPosition(outside.x(), y, outside.z());
      RoadCorridorPlanner.Cell cell = probe.finalCell(liveCell);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN,
          "Corridor edge safety has unknown exact terrain");
      if ((cell == RoadCorridorPlanner.Cell.SOLID || cell == RoadCorridorPlanner.Cell.BEARING)
          && probe.solidTopHalfY(liveCell) >= candidate.surface().topHalfY() - 2L) {
        return null;
      }
    }

    // This check comes after the early return. An edge whose terrain already closes it returns
    // null even when its segment is neither surface nor open cut.
    require(candidate.surface().segment() == RoadCorridorPlanner.Segment.SURFACE
            || candidate.surface().segment() == RoadCorridorPlanner.Segment.OPEN_CUT,
        "Finite retaining wall is not attached to a surface/open-cut road edge");
    // FULL_HEIGHT puts the guard at outside.y+1 and starts the wall at outside.y. Any other form
    // lowers both by one cell.
    int firstOffset = form == ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.FULL_HEIGHT ? 0 : 1;
    CellPosition guard = new CellPosition(
        outside.x(), Math.addExact(outside.y(), 1 - firstOffset), outside.z());
    require(probe.mayWrite(guard) && !probe.reserved(guard),
        "Corridor edge needs a separate authorized guard row outside paths and reservations");
    RoadCorridorPlanner.Cell guardCell = probe.naturalCell(guard);
    require(guardCell != RoadCorridorPlanner.Cell.UNKNOWN && guardCell != RoadCorridorPlanner.Cell.FLUID,
        "Corridor guard would replace unknown or fluid terrain");

    List<CorridorGuardSupport> support = new ArrayList<>();
    // Unlike planCorridorGuard, only the first bearing cell is verified. The wall never reaches
    // below it, so there is no foundation depth.
    for (int offset = firstOffset; ; offset++) {
      CellPosition target = new CellPosition(outside.x(),
          Math.subtractExact(outside.y(), offset), outside.z());
      require(probe.mayWrite(target) && !probe.reserved(target),
          "Finite corridor retaining wall intersects an unauthorized or reserved cell");
      RoadCorridorPlanner.Cell cell = probe.naturalCell(target);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN && cell != RoadCorridorPlanner.Cell.FLUID,
          "Finite corridor retaining wall encounters unknown or fluid terrain");
      if (cell == RoadCorridorPlanner.Cell.BEARING) {
        // The first natural bearing cell below the wall is verified as its base.
        support.add(new CorridorGuardSupport(target, CellDisposition.VERIFY));
        return new CorridorGuardPlan(guard, support);
      }
      // At most maximumRetainingHeight cells are placed, counted from firstOffset. With a height
      // of 2, offsets 0 and 1 are placed and offset 2 must be BEARING.
      require(offset - firstOffset < maximumRetainingHeight, "Finite corridor retaining wall exceeds maxRetainingHeight");
      support.add(new CorridorGuardSupport(target, CellDisposition.PLACE));
    }
  }

/*
 * Builds and checks the exact functional cells, including corridor guards and retaining support,
 * that a terraced layout may verify, clear or place.
 */

    /**
     * Checks a natural one-cell turn cap reserve against the actual candidate edge and probe, and
     * returns its guard with the PLACE support column down to the held base.
     */
    static CorridorGuardPlan planNaturalRetainingGuard(
            CorridorEdgeCandidate candidate,
            CorridorEdgeProbe probe,
            int maximumSupportDepth,
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve,
            String ownerLinkId,
            String snapshotRootSha256,
            String routedLinkRootSha256,
            String accessPolicyRootSha256) {
        Objects.requireNonNull(candidate);
        Objects.requireNonNull(probe);
        Objects.requireNonNull(reserve);
        // Support depth is limited to 1..5 cells, and only the natural one-cell turn cap form is
        // accepted here.
        require(maximumSupportDepth >= 1 && maximumSupportDepth <= 5
                        && reserve.form()
                                == ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.NATURAL_ONE_CELL_TURN_CAP,
                "Natural retaining cap is not its bounded S6 form");
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = reserve.naturalSpan()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Natural retaining cap lacks both positive anchor proofs"));
        require(reserve.ownerLinkId().equals(ownerLinkId)
                        && span.ownerLinkId().equals(ownerLinkId)
                        && reserve.accessPolicyRootSha256().equals(accessPolicyRootSha256)
                        && span.accessPolicyRootSha256().equals(accessPolicyRootSha256)
                        && span.snapshotRootSha256().equals(snapshotRootSha256)
                        && span.routedLinkRootSha256().equals(routedLinkRootSha256),
                "Natural retaining cap differs from its actual owner, route, terrain or authority");
        RoadCorridorPlanner.Surface surface = reserve.surface();
        // The reserve must belong to the same edge and segment, on a SURFACE or OPEN_CUT segment,
        // and not on a lower slab.
        require(FiniteRetainingEdgeKey.of(candidate).equals(FiniteRetainingEdgeKey.of(reserve))
                        && candidate.surface().segment() == surface.segment()
                        && (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                                || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                        && !surface.isLowerSlab(),
                "Natural retaining cap differs from its actual full road boundary");
        CellPosition base = new CellPosition(span.base().x(), span.base().y(), span.base().z());
        CellPosition underlay = new CellPosition(span.retainedUnderlay().x(),
                span.retainedUnderlay().y(), span.retainedUnderlay().z());
        CellPosition guard = new CellPosition(reserve.guard().x(), reserve.guard().y(),
                reserve.guard().z());
        // The guard must be the candidate's outside base. The held base sits straight below it,
        // between 1 and maximumSupportDepth cells down, and the underlay is the cell just below
        // the base.
        require(guard.equals(candidate.outsideBase())
                        && base.x() == guard.x()
                        && base.z() == guard.z()
                        && base.y() < guard.y()
                        && guard.y() - base.y() <= maximumSupportDepth
                        && underlay.equals(new CellPosition(base.x(), base.y() - 1, base.z()))
                        && probe.retainedAvailable(underlay),
                "Natural retaining cap lost its exact retained underlay geometry or read authority");
        // NONE needs natural AIR. WATER needs FLUID that the probe reports as WATER. Any other
        // fluid kind fails. With the default naturalFluidKind, WATER never matches.
        boolean underlayMatches = switch (span.retainedFluidKind()) {
            case NONE -> probe.naturalCell(underlay) == RoadCorridorPlanner.Cell.AIR;
            case WATER -> probe.naturalCell(underlay) == RoadCorridorPlanner.Cell.FLUID
                    && probe.naturalFluidKind(underlay).orElse(null) == ExactTerrainPatch.FluidKind.WATER;
            default -> false;
        };
        require(underlayMatches, "Natural retaining cap lost its exact retained AIR/WATER underlay");
        List<ExactTerracedLocalRoadNetworkSolver.SidewalkCell> anchors = span.anchors();
        require(anchors.size() == 2, "Natural retaining cap does not have exactly two anchors");
        CellPosition firstAnchor = new CellPosition(anchors.get(0).x(), anchors.get(0).y(),
                anchors.get(0).z());
        CellPosition secondAnchor = new CellPosition(anchors.get(1).x(), anchors.get(1).y(),
                anchors.get(1).z());
        // Both anchors sit at base height, their sum is twice the base, and the first is one step
        // from it. So they are the two opposite horizontal neighbours, e.g. base (10,64,5) with
        // anchors (9,64,5) and (11,64,5). The long casts keep the sums from overflowing int.
        require(firstAnchor.y() == base.y()
                        && secondAnchor.y() == base.y()
                        && (long) firstAnchor.x() + secondAnchor.x() == 2L * base.x()
                        && (long) firstAnchor.z() + secondAnchor.z() == 2L * base.z()
                        && Math.abs((long) firstAnchor.x() - base.x())
                                + Math.abs((long) firstAnchor.z() - base.z()) == 1L,
                "Natural retaining cap anchors are not its opposite one-cell horizontal pair");
        // Anchors are only read, so read availability suffices. They must be natural BEARING.
        for (CellPosition anchor : List.of(firstAnchor, secondAnchor)) {
            require(probe.retainedAvailable(anchor)
                            && probe.naturalCell(anchor) == RoadCorridorPlanner.Cell.BEARING,
                    "Natural retaining cap anchor is not unchanged, unreserved natural BEARING");
        }
        // The guard is written, so it needs write authority, no reservation and natural AIR.
        require(probe.mayWrite(guard) && !probe.reserved(guard)
                        && probe.naturalCell(guard) == RoadCorridorPlanner.Cell.AIR,
                "Natural retaining cap guard is not exact writable dry AIR");
        // Support holds one cell per level from guard.y - 1 down to base.y inclusive, so the last
        // entry is the base itself. Example: guard y=70 and base y=67 give three cells at y=69, 68
        // and 67.
        require(reserve.support().size() == guard.y() - base.y(),
                "Natural retaining cap support interval differs from its held base");
        List<CorridorGuardSupport> support = new ArrayList<>();
        for (int index = 0; index < reserve.support().size(); index++) {
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingSupport reserved =
                    reserve.support().get(index);
            CellPosition position = new CellPosition(reserved.position().x(),
                    reserved.position().y(), reserved.position().z());
            // Entry index must sit index+1 cells below the guard in the base column. It must also
            // be a PLACE cell on writable, unreserved natural AIR.
            require(position.equals(new CellPosition(base.x(), guard.y() - 1 - index, base.z()))
                            && reserved.disposition()
                                    == ExactTerracedLocalRoadNetworkSolver.FiniteRetainingDisposition.PLACE
                            && probe.mayWrite(position)
                            && !probe.reserved(position)
                            && probe.naturalCell(position) == RoadCorridorPlanner.Cell.AIR,
                    "Natural retaining cap changes its exact dry, writable support interval");
            support.add(new CorridorGuardSupport(position, CellDisposition.PLACE));
        }
        return new CorridorGuardPlan(guard, support, Optional.of(span));
    }

    static List<CellRole> finiteRetainingSupportRoles(
            CorridorGuardPlan plan,
            CorridorGuardSupport support,
            FunctionalCell cell) {
        require(plan.support().contains(support),
                "Finite retaining role is outside its planned support interval");
        // A natural span plans only PLACE cells. The cell at the span base also gets
        // FINITE_RETAINING_CROSS_BASE.
        if (plan.naturalSpan().isPresent()) {
            require(support.disposition() == CellDisposition.PLACE,
                    "Natural span support cannot pretend to be natural bearing");
            ExactTerracedLocalRoadNetworkSolver.SidewalkCell base =
                    plan.naturalSpan().orElseThrow().base();
            return base.x() == support.position().x()
                            && base.y() == support.position().y()
                            && base.z() == support.position().z()
                    ? List.of(CellRole.ROAD_SUPPORT, CellRole.FINITE_RETAINING_CROSS_BASE)
                    : List.of(CellRole.ROAD_SUPPORT);
        }
        // Without a natural span, the role follows the existing cell. A null cell yields
        // ROAD_SUPPORT.
        return List.of(cell != null && cell.roles().contains(CellRole.RETAINING_WALL)
                ? CellRole.RETAINING_WALL
                : CellRole.ROAD_SUPPORT);
    }

    private static void requireFiniteRetainingPlanMatches(
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve,
            CorridorGuardPlan plan) {
        // The natural spans are compared by root. Two empty spans count as equal, and an empty
        // span never matches a present one.
        require(reserve.naturalSpan()
                        .map(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan::rootSha256)
                        .equals(plan.naturalSpan()
                                .map(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan::rootSha256)),
                "Finite S8 natural anchors differ from their exact S6 reserve");
        require(new CellPosition(reserve.guard().x(), reserve.guard().y(), reserve.guard().z())
                        .equals(plan.guard()),
                "Finite S8 guard differs from its exact S6 boundary reserve");
        require(reserve.support().size() == plan.support().size(),
                "Finite S8 support depth differs from its exact S6 boundary reserve");
        for (int index = 0; index < plan.support().size(); index++) {
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingSupport reserved =
                    reserve.support().get(index);
            CorridorGuardSupport planned = plan.support().get(index);
            // The switch covers every reserve disposition, so a new disposition value will not
            // compile until it is mapped here.
            CellDisposition expected = switch (reserved.disposition()) {
                case PLACE -> CellDisposition.PLACE;
                case VERIFY -> CellDisposition.VERIFY;
            };
            require(new CellPosition(reserved.position().x(), reserved.position().y(),
                                    reserved.position().z())
                            .equals(planned.position())
                            && planned.disposition() == expected,
                    "Finite S8 support differs from its exact S6 boundary reserve");
        }
    }

    private static final class CorridorParts {
        private final TreeSet<String> sourceLinkIds = new TreeSet<>();
        private final List<CellPosition> surface = new ArrayList<>();
        private final List<CorridorSurfaceProfile> profiles = new ArrayList<>();
        private final List<CellPosition> support = new ArrayList<>();
        private final List<CellPosition> clearance = new ArrayList<>();
        private final List<CellPosition> guard = new ArrayList<>();
        private final List<CellPosition> bridge = new ArrayList<>();
        private final List<CellPosition> tunnel = new ArrayList<>();

        /**
         * Only S6 corridor roles are routed into parts. Any other role throws.
         */
        private void accept(CellPosition position, CellRole role) {
            switch (role) {
                case ROAD_SURFACE, SIDEWALK_SURFACE -> surface.add(position);
                case ROAD_SUPPORT -> support.add(position);
                case CLEARANCE_AIR -> clearance.add(position);
                case GUARD -> guard.add(position);
                case BRIDGE_SUPPORT, BRIDGE_DECK -> bridge.add(position);
                case TUNNEL_CLEARANCE_AIR,
                        TUNNEL_ROAD_SURFACE,
                        TUNNEL_LINING -> tunnel.add(position);
                default -> throw new IllegalArgumentException(
                        "Unexpected S6 corridor functional role " + role);
            }
        }
    }

    /**
     * Collects functional cells by position and merges the roles, owners and roots of repeated
     * adds. Every add is checked against column, structure, authority, protected-volume and fluid
     * rules before it is stored.
     */
    private static final class CellAccumulator {
        private final BoundEvidence bound;
        private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims;
        private final NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk;
        private final TreeMap<CellPosition, MutableCell> cells = new TreeMap<>();
        private final Map<CellPosition, FinitePadColumnBinding> footprintWaterCaps =
                new TreeMap<>();
        private long beforeCount;

        private CellAccumulator(
                BoundEvidence bound,
                NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims,
                NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk) {
            this.bound = bound;
            this.nativePaddingClaims = nativePaddingClaims;
            this.nativeBoxesByChunk = nativeBoxesByChunk;
            for (FinitePadColumnBinding binding
                    : bound.finitePadSubbasesByColumn().values()) {
                ExactFinitePadSubbase.RetainedWaterColumn column = binding.retainedWater();
                if (column != null && column.replacesWaterTop()) {
                    CellPosition position = new CellPosition(
                            column.cell().x(), column.waterTopY(), column.cell().z());
                    // Each water-top position may belong to only one binding. A second binding for
                    // the same position throws.
                    require(footprintWaterCaps.put(position, binding) == null,
                            "Footprint one-layer WATER caps overlap");
                }
            }
        }

        private void add(
                CellPosition position,
                CellRole role,
                CellDisposition disposition,
                List<String> owners,
                List<String> sourceRoots) {
            Objects.requireNonNull(position, "functional cell position");
            Objects.requireNonNull(role, "functional cell role");
            Objects.requireNonNull(disposition, "functional cell disposition");
            // This counts every add call, duplicates included. The post-deduplication check at the
            // end bounds the distinct cells.
            require(++beforeCount <= 4_000_000L,
                    "Functional-cell pre-deduplication budget exceeded");
            require(bound.authorizedColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(position.x(), position.z())),
                    "Functional cell escapes authorized write columns");
            require(!bound.structures().blockedWriteColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(position.x(), position.z())),
                    "Functional cell intersects a foreign structure column");
            // VERIFY only reads the cell, so it needs read authority. CLEAR and PLACE change it
            // and need write authority.
            require(disposition != CellDisposition.VERIFY
                            ? bound.snapshot().mayWriteCell(
                                    position.x(), position.y(), position.z())
                            : bound.snapshot().mayReadCell(
                                    position.x(), position.y(), position.z()),
                    "Functional cell escapes exact read/write authority");
            // A native padding claim on this exact cell takes precedence. Otherwise only the
            // protected boxes of the cell's chunk are scanned. Any hit rejects the cell.
            NativePaddingClaim claim = nativePaddingClaims.get(position);
            ProtectedVolume volume = claim == null
                    ? nativeBoxesByChunk.getOrDefault(new ChunkKey(
                                    position.chunkX(), position.chunkZ()), List.of()).stream()
                            .filter(other -> other.contains(position))
                            .findFirst().orElse(null)
                    : claim.reservation();
            require(volume == null,
                    "Supplemental " + role + " cell " + position
                            + " intersects protected "
                            + (volume == null
                                    ? "native geometry"
                                    : volume.kind() + " " + volume.id())
                            + "; owners=" + owners
                            + (claim == null ? "" : "; native_pad=" + claim.padId()
                                    + "; source_position=" + claim.sourcePosition()
                                    + "; source_state=" + claim.sourceBlockState()));
            MutableCell cell = cells.get(position);
            RoadCorridorPlanner.Cell naturalCell = bound.snapshot().cell(
                    position.x(), position.y(), position.z());
            boolean exactSurfaceWaterCapClaim = exactSurfaceWaterCapClaim(
                    position, role, owners, sourceRoots, cell,
                    bound.surfaceWaterCapsByColumn().get(new CellColumn(
                            position.x(), position.z())));
            FinitePadColumnBinding binding = footprintWaterCaps.get(position);
            // A footprint WATER cap must be built in this order by the single plan owner:
            // FOUNDATION on an empty cell, then FINITE_PAD_LAYER_BASE on a cell holding only
            // FOUNDATION, then FOOTPRINT_WATER_ROOF_BASE on a cell holding exactly those two. A
            // step out of order leaves the natural FLUID unclaimed.
            boolean footprintCapMatch = binding != null
                    && disposition == CellDisposition.PLACE
                    && owners.equals(List.of(binding.plan().ownerId()))
                    && sourceRoots.contains(binding.plan().rootSha256())
                    && sourceRoots.contains(binding.component().rootSha256())
                    && (role == CellRole.FOUNDATION && cell == null
                            || role == CellRole.FINITE_PAD_LAYER_BASE
                                    && cell != null
                                    && cell.roles.equals(EnumSet.of(CellRole.FOUNDATION))
                                    && cell.owners.equals(new TreeSet<>(owners))
                            || role == CellRole.FOOTPRINT_WATER_ROOF_BASE
                                    && cell != null
                                    && cell.roles.equals(EnumSet.of(
                                            CellRole.FOUNDATION,
                                            CellRole.FINITE_PAD_LAYER_BASE))
                                    && cell.owners.equals(new TreeSet<>(owners)));
            // UNKNOWN natural state is always rejected. Natural FLUID is accepted only when a
            // surface or footprint water cap claims this exact cell.
            require(naturalCell != RoadCorridorPlanner.Cell.UNKNOWN
                            && (naturalCell != RoadCorridorPlanner.Cell.FLUID
                                    || exactSurfaceWaterCapClaim
                                    || footprintCapMatch),
                    "Functional cell has unknown or unplanned fluid natural state");
            if (cell == null) {
                cell = new MutableCell(position, disposition);
                cells.put(position, cell);
            } else {
                // Compatibility is checked before the disposition merge and before roles, owners
                // and roots are added.
                cell.requireCompatible(role, owners, sourceRoots);
                cell.mergeDisposition(disposition);
            }
            cell.roles.add(role);
            for (String owner : owners) {
                cell.owners.add(requireId(owner, "functional owner"));
            }
            for (String root : sourceRoots) {
                cell.roots.add(requireRoot(root, "functional source"));
            }
            require(cells.size() <= 4_000_000L,
                    "Functional-cell post-deduplication budget exceeded");
        }

        private boolean exactSurfaceWaterCapClaim(
                CellPosition position,
                CellRole role,
                List<String> owners,
                List<String> sourceRoots,
                MutableCell cell,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap cap) {
            if (cap == null || cap.blockY() != position.y()
                    || !cap.classificationRootSha256().equals(
                            bound.surfaceWaterCapClassificationRoot())) {
                return false;
            }
            ExactTerracePadResolver.ResolvedPad pad = bound.padsById().get(cap.padId());
            if (pad == null
                    || !pad.ownerId().equals(cap.ownerId())
                    || owners.size() != 1
                    || !owners.getFirst().equals(cap.ownerId())
                    || !sourceRoots.contains(padRoot(pad))) {
                return false;
            }
            // SURFACE_WATER_CAP must be the first role on the cell and must cite both the cap root
            // and its classification root.
            if (role == CellRole.SURFACE_WATER_CAP) {
                return cell == null
                        && sourceRoots.contains(cap.rootSha256())
                        && sourceRoots.contains(cap.classificationRootSha256());
            }
            // After the cap, only PUBLIC_SPACE_BASE may stack, in PAD_SURFACE mode, on a cell
            // holding just SURFACE_WATER_CAP for the same single owner.
            return role == CellRole.PUBLIC_SPACE_BASE
                    && cap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SURFACE
                    && cell != null
                    && cell.roles.equals(EnumSet.of(CellRole.SURFACE_WATER_CAP))
                    && cell.owners.equals(new TreeSet<>(Set.of(cap.ownerId())));
        }

        /**
         * Returns a frozen copy of the current cell, or null if no cell is stored there.
         */
        private FunctionalCell preview(CellPosition position) {
            MutableCell cell = cells.get(position);
            return cell == null ? null : cell.freeze();
        }

        private boolean contains(CellPosition position) {
            return cells.containsKey(position);
        }

        /**
         * This finds a cell in the column only if CellPosition sorts by x, then z, then y, and no
         * stored y is below -4096.
         */
        private boolean containsColumn(int x, int z) {
            CellPosition position = cells.ceilingKey(
                    new CellPosition(x, -4096, z));
            return position != null && position.x() == x && position.z() == z;
        }

        private long beforeCount() { return beforeCount; }

        private List<FunctionalCell> finishInsideHorizontal(
                CoarseSurfaceSurveyor.Bounds bounds) {
            Objects.requireNonNull(bounds, "functional-cell horizontal bounds");
            CellPosition start = new CellPosition(
                    bounds.minX(), -4096, -30_000_000);
            // The scan starts at minX and stops at the first x at or past maxXExclusive, so it
            // depends on x being the leading sort key. z is filtered per cell. Cells stay in the
            // map.
            return cells.tailMap(start, true).values().stream()
                    .takeWhile(cell -> cell.position.x() < bounds.maxXExclusive())
                    .filter(cell -> cell.position.z() >= bounds.minZ()
                            && cell.position.z() < bounds.maxZExclusive())
                    .map(MutableCell::freeze)
                    .toList();
        }

        private List<FunctionalCell> finish() {
            List<FunctionalCell> frozen = new ArrayList<>(cells.size());
            // Each mutable cell is removed as it is frozen, so the accumulator is empty afterwards
            // and a second call returns an empty list.
            for (var iterator = cells.values().iterator(); iterator.hasNext();) {
                MutableCell cell = iterator.next();
                iterator.remove();
                frozen.add(cell.freeze());
            }
            return List.copyOf(frozen);
        }
    }

/*
 * Closes per-cell functional geometry. It checks which roles may share a cell, which pad or
 * connector owns each replacement, and how far support rays may reach before bearing terrain.
 */

    /**
     * Accepts a sidewalk cell as a road-surface handoff only when cell, profile, port and owner
     * all describe the same column and height. Any null argument yields false rather than an
     * exception.
     */
    static boolean finiteRoadSurfaceHandoff(
            FunctionalCell cell,
            CorridorSurfaceProfile profile,
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort port,
            TerraceCorridorNetwork.OwnedSurface owner,
            String s2Root,
            String s6Root,
            String s7Root
    ) {
        if (cell == null || profile == null || port == null || owner == null) {
            return false;
        }
        CellPosition position = cell.position();
        RoadCorridorPlanner.Surface surface = owner.surface();
        // List.equals is order-sensitive, so the frozen roles must be exactly these two, in this
        // order, with nothing else.
        return cell.disposition() == CellDisposition.PLACE
                && cell.roles().equals(List.of(
                        CellRole.SIDEWALK_SURFACE,
                        CellRole.FINITE_ROAD_LAYER_BASE
                ))
                && profile.position().equals(position)
                && profile.topHalfY() == position.y() * 2 + 2
                && (profile.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || profile.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                && profile.engineeringRoles().equals(
                        List.of(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)
                )
                && port.connectorEndLandingSurfaceCells().contains(
                        new ExactTerracedLocalRoadNetworkSolver.SidewalkCell(
                                position.x(),
                                position.y(),
                                position.z()
                        )
                )
                && owner.sourceLinkIds().contains(port.accessLinkId())
                && surface.x() == position.x()
                && surface.z() == position.z()
                && surface.bodyY() == position.y()
                && surface.topHalfY() == profile.topHalfY()
                && surface.segment() == profile.segment()
                && cell.ownerIds().contains(owner.ownerLinkId())
                && cell.sourceEvidenceRootsSha256().containsAll(List.of(
                        owner.rootSha256(),
                        s2Root,
                        s6Root,
                        s7Root
                ));
    }

    /**
     * Symmetric pairing rule. The narrow base roles are tested first, so each one pairs only with
     * its listed partners even when a later set rule would have matched. For example,
     * FINITE_RETAINING_CROSS_BASE never pairs with a support role other than ROAD_SUPPORT.
     */
    private static boolean rolesCompatible(CellRole first, CellRole second) {
        if (first == second) {
            return true;
        }
        if (first == CellRole.FINITE_RETAINING_CROSS_BASE
                || second == CellRole.FINITE_RETAINING_CROSS_BASE) {
            CellRole other = first == CellRole.FINITE_RETAINING_CROSS_BASE ? second : first;
            return other == CellRole.ROAD_SUPPORT;
        }
        if (first == CellRole.FOOTPRINT_WATER_ROOF_BASE
                || second == CellRole.FOOTPRINT_WATER_ROOF_BASE) {
            CellRole other = first == CellRole.FOOTPRINT_WATER_ROOF_BASE ? second : first;
            return other == CellRole.FOUNDATION
                    || other == CellRole.FINITE_PAD_LAYER_BASE
                    || other == CellRole.RETAINING_WALL;
        }
        if (first == CellRole.PAD_SUPPORT_ROOF || second == CellRole.PAD_SUPPORT_ROOF) {
            CellRole other = first == CellRole.PAD_SUPPORT_ROOF ? second : first;
            // && binds tighter than ||. This reads as PAD_FILL, PUBLIC_SPACE_BASE, or any
            // pedestrian surface except STAIR_SURFACE.
            return other == CellRole.PAD_FILL
                    || other == CellRole.PUBLIC_SPACE_BASE
                    || PEDESTRIAN_SURFACE_ROLES.contains(other)
                    && other != CellRole.STAIR_SURFACE;
        }
        if (first == CellRole.FINITE_PAD_LAYER_BASE
                || second == CellRole.FINITE_PAD_LAYER_BASE) {
            return (first == CellRole.FINITE_PAD_LAYER_BASE ? second : first)
                    == CellRole.FOUNDATION;
        }
        if (first == CellRole.FINITE_ACCESS_LAYER_BASE
                || second == CellRole.FINITE_ACCESS_LAYER_BASE) {
            return (first == CellRole.FINITE_ACCESS_LAYER_BASE ? second : first)
                    == CellRole.CONNECTOR_SUPPORT;
        }
        if (first == CellRole.FINITE_ROAD_LAYER_BASE
                || second == CellRole.FINITE_ROAD_LAYER_BASE) {
            CellRole other = first == CellRole.FINITE_ROAD_LAYER_BASE ? second : first;
            return other == CellRole.ROAD_SUPPORT
                    || other == CellRole.ROAD_SURFACE
                    || other == CellRole.SIDEWALK_SURFACE;
        }
        // Must stay ahead of the pedestrian-pair rule below, which would otherwise accept a stair
        // and a landing in one cell.
        if ((first == CellRole.STAIR_SURFACE && second == CellRole.LANDING_SURFACE)
                || (first == CellRole.LANDING_SURFACE && second == CellRole.STAIR_SURFACE)) {
            return false;
        }
        // Air roles combine only with air roles. Placing this before the support and surface rules
        // keeps a solid role from ever sharing a cell with a clearance.
        if (CLEAR_ROLES.contains(first) || CLEAR_ROLES.contains(second)) {
            return CLEAR_ROLES.contains(first) && CLEAR_ROLES.contains(second);
        }
        if ((SUPPORT_ROLES.contains(first) && SUPPORT_ROLES.contains(second))) {
            return true;
        }
        if (PEDESTRIAN_SURFACE_ROLES.contains(first)
                && PEDESTRIAN_SURFACE_ROLES.contains(second)) {
            return true;
        }
        if ((SURFACE_SUBSTRATE_ROLES.contains(first)
                        && PEDESTRIAN_SURFACE_ROLES.contains(second))
                || (SURFACE_SUBSTRATE_ROLES.contains(second)
                        && PEDESTRIAN_SURFACE_ROLES.contains(first))) {
            return true;
        }
        if (first == CellRole.PUBLIC_SPACE_BASE
                && (SUPPORT_ROLES.contains(second)
                        || PEDESTRIAN_SURFACE_ROLES.contains(second))) {
            return true;
        }
        return second == CellRole.PUBLIC_SPACE_BASE
                && (SUPPORT_ROLES.contains(first)
                        || PEDESTRIAN_SURFACE_ROLES.contains(first));
    }

    /**
     * Shared ownership is allowed here: the pad only has to be among the owners. A position with
     * no index entry yields false.
     */
    static boolean padBoundAccessReplacement(
            String padId,
            CellPosition retainedCut,
            Map<CellPosition, ? extends Set<String>> accessOwnersByPosition
    ) {
        Objects.requireNonNull(padId, "pad ID");
        Objects.requireNonNull(retainedCut, "pad cut position");
        Objects.requireNonNull(accessOwnersByPosition, "access replacement ownership index");
        Set<String> owners = accessOwnersByPosition.get(retainedCut);
        return owners != null && owners.contains(padId);
    }

    static boolean padBoundRetainingReplacement(
            String padId,
            CellPosition consumedFill,
            Map<CellPosition, ? extends Set<String>> connectorOwnersByPosition
    ) {
        String id = requireId(padId, "retaining replacement pad");
        Objects.requireNonNull(consumedFill, "pad cut retaining replacement position");
        Objects.requireNonNull(connectorOwnersByPosition, "retaining replacement ownership index");
        Set<String> owners = connectorOwnersByPosition.get(consumedFill);
        // Unlike the access case, the consumed fill must belong to this pad alone. A second owner
        // rejects the replacement.
        return owners != null && owners.size() == 1 && owners.contains(id);
    }

    static boolean samePadFillRetainingBody(
            FunctionalCell cell,
            CellPosition expectedPosition,
            ExactTerracePadResolver.ResolvedPad target,
            RetainingWallGeometry geometry,
            Set<String> connectorIds
    ) {
        return samePadRetainingBodyBinding(
                cell,
                expectedPosition,
                target,
                geometry,
                connectorIds
        ) && cell.roles().equals(List.of(CellRole.PAD_FILL));
    }

    /**
     * Order-sensitive. PAD_FILL may appear only before FOUNDATION, matching the sorted role order
     * that freeze produces.
     */
    private static boolean ordinaryFoundationRetainingRoles(List<CellRole> roles) {
        return roles.equals(List.of(CellRole.FOUNDATION))
                || roles.equals(List.of(CellRole.PAD_FILL, CellRole.FOUNDATION));
    }

    /**
     * A null cell yields false, but null geometry inputs throw. Footprint bounds are half-open and
     * widened to long, so origin + width cannot overflow int. The y value must be strictly below
     * the pad surface. binarySearch requires wallCells and transitionCells to be sorted by
     * CellPosition order.
     */
    private static boolean samePadRetainingBodyBinding(
            FunctionalCell cell,
            CellPosition expectedPosition,
            ExactTerracePadResolver.ResolvedPad target,
            RetainingWallGeometry geometry,
            Set<String> connectorIds
    ) {
        Objects.requireNonNull(expectedPosition);
        Objects.requireNonNull(target);
        Objects.requireNonNull(geometry);
        Objects.requireNonNull(connectorIds);
        return connectorIds.contains(target.id())
                && cell != null
                && cell.position().equals(expectedPosition)
                && cell.disposition() == CellDisposition.PLACE
                && cell.ownerIds().equals(List.of(target.ownerId()))
                && geometry.ownerIds().equals(cell.ownerIds())
                && cell.sourceEvidenceRootsSha256().contains(padRoot(target))
                && expectedPosition.x() >= target.origin().x()
                && expectedPosition.x() < (long) target.origin().x() + target.width()
                && expectedPosition.z() >= target.origin().z()
                && expectedPosition.z() < (long) target.origin().z() + target.depth()
                && (long) expectedPosition.y() < target.surfaceY()
                && (Collections.binarySearch(geometry.wallCells(), expectedPosition) >= 0
                        || Collections.binarySearch(
                                geometry.transitionCells(),
                                expectedPosition
                        ) >= 0);
    }

    static boolean samePadAccessSurfaceSupersedesPublicClearance(
            String padId,
            CellPosition position,
            Map<CellPosition, ? extends Set<String>> accessSurfaceOwners
    ) {
        String id = requireId(padId, "public-space pad");
        Objects.requireNonNull(position, "public-space clearance position");
        Objects.requireNonNull(accessSurfaceOwners, "S7 access-surface ownership index");
        Set<String> owners = accessSurfaceOwners.get(position);
        return owners != null && owners.size() == 1 && owners.contains(id);
    }

    /**
     * The neighbour must be one step forward or back along the stair's facing, level with the
     * stair surface, and free of access surfaces and construction. It must also lie inside this
     * public pad's footprint.
     */
    static boolean ownPublicPadClearanceProvesEmptyAxialStairNeighbour(
            String padId,
            ExactTerracePadResolver.ResolvedPad target,
            CellPosition stairSurface,
            CityBuildingMetadataAdapter.Direction direction,
            CellPosition neighbour,
            Set<CellPosition> accessSurfaces,
            Set<CellPosition> accessConstruction
    ) {
        String id = requireId(padId, "retaining stair public-space pad");
        Objects.requireNonNull(target, "retaining stair target pad");
        Objects.requireNonNull(stairSurface, "retaining stair surface");
        Objects.requireNonNull(direction, "retaining stair facing");
        Objects.requireNonNull(neighbour, "retaining stair neighbour");
        Objects.requireNonNull(accessSurfaces, "retaining access surfaces");
        Objects.requireNonNull(accessConstruction, "retaining access construction");
        if (!(target instanceof ExactTerracePadResolver.ResolvedPublicSpacePad)
                || !target.id().equals(id)
                || neighbour.y() != stairSurface.y()
                || accessSurfaces.contains(neighbour)
                || accessConstruction.contains(neighbour)) {
            return false;
        }
        // Facing to unit step: EAST is +x, WEST is -x, SOUTH is +z, NORTH is -z.
        int forwardX = direction == CityBuildingMetadataAdapter.Direction.EAST ? 1
                : direction == CityBuildingMetadataAdapter.Direction.WEST ? -1 : 0;
        int forwardZ = direction == CityBuildingMetadataAdapter.Direction.SOUTH ? 1
                : direction == CityBuildingMetadataAdapter.Direction.NORTH ? -1 : 0;
        boolean axialNeighbour = (neighbour.x() == Math.addExact(stairSurface.x(), forwardX)
                && neighbour.z() == Math.addExact(stairSurface.z(), forwardZ))
                || (neighbour.x() == Math.subtractExact(stairSurface.x(), forwardX)
                        && neighbour.z() == Math.subtractExact(stairSurface.z(), forwardZ));
        if (!axialNeighbour) {
            return false;
        }
        long maxX = Math.addExact((long) target.origin().x(), target.width());
        long maxZ = Math.addExact((long) target.origin().z(), target.depth());
        // Two-cell vertical band. With surfaceY 64 the neighbour may sit at 64 or 65.
        long maxY = Math.addExact(target.surfaceY(), 1L);
        return neighbour.x() >= target.origin().x() && neighbour.x() < maxX
                && neighbour.z() >= target.origin().z() && neighbour.z() < maxZ
                && neighbour.y() >= target.surfaceY() && neighbour.y() <= maxY;
    }

    /**
     * A missing or non-public target, or one whose id differs, yields false through the instanceof
     * test. Otherwise only footprint cells strictly above the pad surface require placed support.
     */
    static boolean ownPublicPadCutRequiresPlacedAccessSupport(
            String padId,
            ExactTerracePadResolver.ResolvedPad target,
            CellPosition position
    ) {
        String id = requireId(padId, "cut-aware public access-support pad");
        Objects.requireNonNull(position, "cut-aware public access-support cell");
        if (!(target instanceof ExactTerracePadResolver.ResolvedPublicSpacePad)
                || !target.id().equals(id)) {
            return false;
        }
        long maxX = Math.addExact((long) target.origin().x(), target.width());
        long maxZ = Math.addExact((long) target.origin().z(), target.depth());
        return position.x() >= target.origin().x() && position.x() < maxX
                && position.z() >= target.origin().z() && position.z() < maxZ
                && position.y() > target.surfaceY();
    }

    /**
     * Walking support must belong to this pad alone. An access surface one or two cells below the
     * position keeps the public clearance in force. subtractExact throws instead of wrapping at
     * the bottom of the int range.
     */
    static boolean samePadWalkSupportSupersedesPublicClearance(
            String padId,
            CellPosition position,
            Map<CellPosition, ? extends Set<String>> padWalkSupportOwners,
            Map<CellPosition, ? extends Set<String>> accessSurfaceOwners
    ) {
        String id = requireId(padId, "public-space support pad");
        Objects.requireNonNull(position, "public-space support clearance position");
        Objects.requireNonNull(padWalkSupportOwners, "prepared public walking support index");
        Objects.requireNonNull(accessSurfaceOwners, "actual access-surface ownership index");
        Set<String> walkingOwners = padWalkSupportOwners.get(position);
        if (walkingOwners == null || walkingOwners.size() != 1 || !walkingOwners.contains(id)) {
            return false;
        }
        for (int below = 1; below <= 2; below++) {
            CellPosition lower = new CellPosition(
                    position.x(),
                    Math.subtractExact(position.y(), below),
                    position.z()
            );
            if (accessSurfaceOwners.containsKey(lower)) {
                return false;
            }
        }
        return true;
    }

    static boolean samePadGuardConstructionSupersedesPublicClearance(
            String padId,
            CellPosition position,
            Map<CellPosition, ? extends Set<String>> padWalkSupportOwners,
            Map<CellPosition, ? extends Set<String>> accessSurfaceOwners
    ) {
        // The position itself must also be free of access surfaces. This check runs before the
        // walk-support rule, which only looks below.
        return !Objects.requireNonNull(accessSurfaceOwners,
                "actual access-surface ownership index").containsKey(position)
                && samePadWalkSupportSupersedesPublicClearance(
                        padId,
                        position,
                        padWalkSupportOwners,
                        accessSurfaceOwners
                );
    }

    /**
     * Returns false only when the lower guard has no support source. Every other mismatch throws
     * rather than returning false, so a bad index stops closure instead of silently dropping the
     * guard.
     */
    static boolean lowerAccessGuardIsShadowed(
            String accessId,
            String padId,
            CellPosition lower,
            Map<CellPosition, CellPosition> fullSupportSource,
            Map<CellPosition, ? extends Set<String>> accessOwnersByPosition,
            Map<CellPosition, ? extends Set<String>> padOwnersByPosition
    ) {
        String expectedAccessId = requireId(accessId, "stepped access-guard connector");
        String expectedPadId = requireId(padId, "stepped access-guard pad");
        Objects.requireNonNull(lower, "lower access guard");
        Objects.requireNonNull(fullSupportSource, "retained guard full-support map");
        Objects.requireNonNull(accessOwnersByPosition, "access-guard connector index");
        Objects.requireNonNull(padOwnersByPosition, "access-guard ownership index");
        CellPosition source = fullSupportSource.get(lower);
        if (source == null) {
            return false;
        }
        // The source must lie in the same x/z column and strictly higher than the guard.
        require(source.x() == lower.x() && source.z() == lower.z()
                        && source.y() > lower.y(),
                "Stepped access-guard support source is not above its exact column");
        Set<String> lowerAccess = accessOwnersByPosition.get(lower);
        Set<String> sourceAccess = accessOwnersByPosition.get(source);
        Set<String> lowerPad = padOwnersByPosition.get(lower);
        Set<String> sourcePad = padOwnersByPosition.get(source);
        // Both cells must be owned by exactly the expected connector and exactly the expected pad.
        // Any extra owner counts as borrowed geometry.
        require(lowerAccess != null && lowerAccess.equals(Set.of(expectedAccessId))
                        && sourceAccess != null && sourceAccess.equals(Set.of(expectedAccessId))
                        && lowerPad != null && lowerPad.equals(Set.of(expectedPadId))
                        && sourcePad != null && sourcePad.equals(Set.of(expectedPadId)),
                "Stepped access guard cannot borrow foreign/shared connector or pad geometry");
        return true;
    }

    /**
     * A positive retaining height takes precedence. Otherwise fill depth plus foundation depth
     * minus one is used; for example, fill 3 and foundation 2 give 4 cells. Overflow throws.
     */
    static int maximumAccessSupportCells(CorridorLimits corridor) {
        Objects.requireNonNull(corridor, "access support corridor limits");
        if (corridor.maxRetainingHeight() > 0) {
            return corridor.maxRetainingHeight();
        }
        return Math.subtractExact(
                Math.addExact(corridor.maxFillDepth(), corridor.foundationDepth()),
                1
        );
    }

    /**
     * Occupied blocks must lie in [0, maximum]. With a maximum of 4 and 1 occupied block, 3 cells
     * remain.
     */
    static int remainingAccessSupportCells(CorridorLimits corridor, int occupiedBlocks) {
        int maximum = maximumAccessSupportCells(corridor);
        require(occupiedBlocks >= 0 && occupiedBlocks <= maximum,
                "Preplaced access support exceeds its retaining-height allowance");
        return Math.subtractExact(maximum, occupiedBlocks);
    }

    /**
     * Walks the ray from the pad, adding PLACE for each AIR or SOLID cell and ending with VERIFY
     * at the first BEARING. Cells after that are ignored. With limit 3, [AIR, SOLID, BEARING]
     * gives [PLACE, PLACE, VERIFY]. With limit 0, only a ray starting at BEARING passes. A ray
     * with no BEARING throws.
     */
    static List<CellDisposition> boundedAccessSupportRay(
            int supplementalLimit,
            List<RoadCorridorPlanner.Cell> terrainFromPad
    ) {
        require(supplementalLimit >= 0 && supplementalLimit <= 12,
                "Access retaining-support limit is outside hard bounds");
        Objects.requireNonNull(terrainFromPad, "access support ray");
        require(!terrainFromPad.isEmpty()
                        && terrainFromPad.size() <= supplementalLimit + 1,
                "Access support ray is empty or exceeds its bounded inspection depth");
        List<CellDisposition> supports = new ArrayList<>();
        for (RoadCorridorPlanner.Cell cell : terrainFromPad) {
            Objects.requireNonNull(cell, "access support state");
            if (cell == RoadCorridorPlanner.Cell.BEARING) {
                supports.add(CellDisposition.VERIFY);
                return List.copyOf(supports);
            }
            // Checked before each add, so at most supplementalLimit cells are written ahead of the
            // BEARING verification.
            require(supports.size() < supplementalLimit,
                    "Generated connector retaining support exceeds its added-cell limit");
            supports.add(supplementalSupportDisposition(cell));
        }
        throw new IllegalArgumentException(
                "Generated connector retaining support does not reach BEARING"
        );
    }

    /**
     * Every base cell is written, and bearing terrain inside the layer is rejected. The ray must
     * hold exactly layerHeight + 1 entries, and the last must be AIR. With height 2, [SOLID, AIR,
     * AIR] gives [PLACE, PLACE].
     */
    static List<CellDisposition> boundedFiniteAccessLayerRay(
            int layerHeight,
            boolean landingCenter,
            boolean bearingAnchored,
            List<RoadCorridorPlanner.Cell> rayFromFootprint
    ) {
        require(layerHeight >= 2 && layerHeight <= 3,
                "Finite access layer requires the bound two/three-block subbase policy");
        require(landingCenter,
                "Finite access layer is not the center of an exact S7 landing");
        require(bearingAnchored,
                "Finite access layer lacks a bearing-anchored 3x3 landing ring");
        Objects.requireNonNull(rayFromFootprint, "finite access support ray");
        require(rayFromFootprint.size() == layerHeight + 1,
                "Finite access support ray lacks its exact base and retained-void witness");
        List<CellDisposition> supports = new ArrayList<>();
        for (int y = 0; y < layerHeight; y++) {
            RoadCorridorPlanner.Cell cell = Objects.requireNonNull(
                    rayFromFootprint.get(y),
                    "finite access support state"
            );
            require(cell == RoadCorridorPlanner.Cell.AIR
                            || cell == RoadCorridorPlanner.Cell.SOLID,
                    "Finite access layer intersects unsuitable or retained bearing terrain");
            supports.add(CellDisposition.PLACE);
        }
        require(rayFromFootprint.get(layerHeight) == RoadCorridorPlanner.Cell.AIR,
                "Finite access layer does not preserve one exact dry natural void below its base");
        return List.copyOf(supports);
    }

    /**
     * True for AIR or SOLID and false for BEARING. Any other terrain state throws.
     */
    static boolean accessSupportRequiresWrite(RoadCorridorPlanner.Cell cell) {
        return supplementalSupportDisposition(Objects.requireNonNull(
                cell,
                "access support state"
        )) == CellDisposition.PLACE;
    }

    /**
     * Any terrain state other than AIR, SOLID or BEARING throws rather than being mapped.
     */
    private static CellDisposition supplementalSupportDisposition(
            RoadCorridorPlanner.Cell cell
    ) {
        require(cell == RoadCorridorPlanner.Cell.AIR
                        || cell == RoadCorridorPlanner.Cell.SOLID
                        || cell == RoadCorridorPlanner.Cell.BEARING,
                "Supplemental support encounters unsuitable terrain");
        return cell == RoadCorridorPlanner.Cell.BEARING
                ? CellDisposition.VERIFY
                : CellDisposition.PLACE;
    }

    /**
     * Only the exact, case-sensitive kind "PARK" qualifies, and only when the surface sits at the
     * retained base and that base is SOLID or BEARING.
     */
    private static boolean preservesNaturalPublicSurface(
            String kind,
            int surfaceY,
            int retainedBaseY,
            RoadCorridorPlanner.Cell retainedBase
    ) {
        Objects.requireNonNull(kind, "public-space kind");
        Objects.requireNonNull(retainedBase, "public-space natural state");
        return kind.equals("PARK")
                && surfaceY == retainedBaseY
                && (retainedBase == RoadCorridorPlanner.Cell.SOLID
                || retainedBase == RoadCorridorPlanner.Cell.BEARING);
    }

    /**
     * Accumulates intents merged into one position. The TreeSets remove duplicates and sort, so
     * the frozen lists and root do not depend on merge order.
     */
    private static final class MutableCell {
        private final CellPosition position;
        private CellDisposition disposition;
        private final TreeSet<CellRole> roles = new TreeSet<>();
        private final TreeSet<String> owners = new TreeSet<>();
        private final TreeSet<String> roots = new TreeSet<>();

        private MutableCell(CellPosition position, CellDisposition disposition) {
            this.position = position;
            this.disposition = disposition;
        }

        /**
         * PLACE dominates VERIFY and is never downgraded. A VERIFY candidate leaves an existing
         * PLACE as it is.
         */
        private void mergeDisposition(CellDisposition candidate) {
            require((disposition == CellDisposition.CLEAR) == (candidate == CellDisposition.CLEAR),
                    "Incompatible CLEAR and solid functional intents share one cell");
            if (candidate == CellDisposition.PLACE) {
                disposition = CellDisposition.PLACE;
            }
        }

        /**
         * Only validates and never adds. The first existing role that conflicts with the incoming
         * one throws, with both sides' owners and roots in the message.
         */
        private void requireCompatible(
                CellRole incomingRole,
                List<String> incomingOwners,
                List<String> incomingRoots
        ) {
            for (CellRole existing : roles) {
                if (!rolesCompatible(existing, incomingRole)) {
                    require(false, "Physically incompatible functional roles share cell "
                            + position + ": " + existing + " / " + incomingRole
                            + "; existing_roles=" + roles
                            + "; existing_disposition=" + disposition
                            + "; existing_owners=" + owners
                            + "; incoming_owners=" + incomingOwners
                            + "; existing_roots=" + roots
                            + "; incoming_roots=" + incomingRoots);
                }
            }
        }

        /**
         * Empty roles, owners or roots throw. The primary role is the first in sorted order, and
         * the root is computed over the sorted lists, so equal content gives an equal root.
         */
        private FunctionalCell freeze() {
            List<CellRole> frozenRoles = List.copyOf(roles);
            List<String> frozenOwners = List.copyOf(owners);
            List<String> frozenRoots = List.copyOf(roots);
            require(!frozenRoles.isEmpty() && !frozenOwners.isEmpty() && !frozenRoots.isEmpty(),
                    "Functional cell lacks semantic/source closure");
            String root = functionalCellRoot(
                    position,
                    disposition,
                    frozenRoles,
                    frozenOwners,
                    frozenRoots
            );
            return new FunctionalCell(
                    position,
                    frozenRoles.getFirst(),
                    disposition,
                    frozenOwners,
                    frozenRoots,
                    frozenRoles,
                    root
            );
        }
    }

	static NavigableMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>>
			retainingAccessSurfaceFacings(
					ExactAuthoredPublicAccessClosure.GeneratedConnector connector,
					LongConsumer cancellation) {
		Objects.requireNonNull(connector); Objects.requireNonNull(cancellation);
		cancellation.accept(1L);
		// Indexing is refused unless the connector's stored root equals its recomputed canonical
		// root.
		require(connector.rootSha256().equals(connector.canonicalRootSha256()),
				"Retaining access surface index lacks a canonical selected connector");
		Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings =
				ExactAuthoredPublicAccessClosure.connectorStairFacings(connector.centerline(),
						cancellation);
		TreeMap<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> byCell =
				new TreeMap<>();
		for (ExactAuthoredPublicAccessClosure.ConnectorBand band : connector.widthBands()) {
			cancellation.accept(1L);
			Optional<CityBuildingMetadataAdapter.Direction> stairwellFacing = Optional.ofNullable(
					stairFacings.get(band.stationIndex()));
			for (CatalogPlacementTransform.WorldPosition cell : band.surfaceCells()) {
				cancellation.accept(1L);
				// A band cell records its station's stair facing, or empty where the station has
				// no stair.
				Optional<CityBuildingMetadataAdapter.Direction> previous = byCell.putIfAbsent(
						cell(cell), stairwellFacing);
				// A cell shared by several bands must carry the same facing in each of them.
				require(previous == null || previous.equals(stairwellFacing),
						"Retaining contact bands disagree on the actual stair face");
				// This caps the index at four million cells, checked after each insert.
				require(byCell.size() <= 4000000L,
						"Retaining access index exceeds its hard bound");
			}
		}
		for (ExactAuthoredPublicAccessClosure.ConnectorLanding landing : connector.landings()) {
			cancellation.accept(1L);
			for (CatalogPlacementTransform.WorldPosition cell : landing.surfaceCells()) {
				cancellation.accept(1L);
				// A landing cell may overlap band cells only where those band cells have no stair
				// facing.
				Optional<CityBuildingMetadataAdapter.Direction> previous = byCell.putIfAbsent(
						cell(cell), Optional.empty());
				require(previous == null || previous.isEmpty(),
						"Retaining contact landing overlaps an actual stair");
				require(byCell.size() <= 4000000L,
						"Retaining access index exceeds its hard bound");
			}
		}
		// The TreeMap keeps cell order deterministic, and the caller receives a read-only view of
		// it.
		return Collections.unmodifiableNavigableMap(byCell);
	}

	static boolean retainingAccessContactFaces(CellPosition first, CellPosition second,
			Map<CellPosition, Optional<CityBuildingMetadataAdapter.Direction>> index) {
		Objects.requireNonNull(first); Objects.requireNonNull(second);
		Objects.requireNonNull(index);
		if (!index.containsKey(first) || !index.containsKey(second)) return false;
		long horizontal = Math.abs((long) first.x() - second.x())
				+ Math.abs((long) first.z() - second.z());
		// Only cells that share a side horizontally and differ by at most one level can touch.
		// Diagonal cells and vertically stacked cells are rejected.
		if (horizontal != 1 || Math.abs((long) first.y() - second.y()) > 1) return false;
		Optional<CityBuildingMetadataAdapter.Direction> firstFace =
				Objects.requireNonNull(index.get(first));
		Optional<CityBuildingMetadataAdapter.Direction> secondFace =
				Objects.requireNonNull(index.get(second));
		if (first.y() == second.y()) {
			// Equal facings, including two landings, always connect on the same level. Two
			// different present facings never do.
			if (firstFace.equals(secondFace)) return true;
			CellPosition facing = firstFace.isPresent() ? first
					: secondFace.isPresent() ? second : null;
			CellPosition open = firstFace.isEmpty() ? first
					: secondFace.isEmpty() ? second : null;
			Optional<CityBuildingMetadataAdapter.Direction> face =
					firstFace.isPresent() ? firstFace : secondFace;
			if (facing == null || open == null || face.isEmpty()) return false;
			// The direction named here is the one from the stair cell to the open cell. The stair
			// must face that direction for same-level contact.
			CityBuildingMetadataAdapter.Direction opposite = open.x() < facing.x()
					? CityBuildingMetadataAdapter.Direction.WEST
					: open.x() > facing.x() ? CityBuildingMetadataAdapter.Direction.EAST
					: open.z() < facing.z()
					? CityBuildingMetadataAdapter.Direction.NORTH
					: CityBuildingMetadataAdapter.Direction.SOUTH;
			return face.get() == opposite;
		}
		CellPosition lower = first.y() < second.y() ? first : second;
		CellPosition upper = first.y() < second.y() ? second : first;
		Optional<CityBuildingMetadataAdapter.Direction> lowerFace = index.get(lower);
		Optional<CityBuildingMetadataAdapter.Direction> upperFace = index.get(upper);
		// This is the direction from the lower cell to the upper cell. The upper cell must be a
		// stair facing that way.
		CityBuildingMetadataAdapter.Direction upward = upper.x() < lower.x()
				? CityBuildingMetadataAdapter.Direction.WEST
				: upper.x() > lower.x() ? CityBuildingMetadataAdapter.Direction.EAST
				: upper.z() < lower.z()
				? CityBuildingMetadataAdapter.Direction.NORTH
				: CityBuildingMetadataAdapter.Direction.SOUTH;
		// The lower cell may be a landing or a stair with the same facing. A lower stair facing
		// elsewhere breaks contact.
		return upperFace.equals(Optional.of(upward))
				&& (lowerFace.isEmpty() || lowerFace.equals(upperFace));
	}

	static RetainingWallGeometry selectNaturalCutWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn from, int normalX, int normalZ,
			int lowerTopY, int height, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation) {
		return selectNaturalCutWallForm(edgeRootSha256, ownerRoots, from, normalX, normalZ,
				lowerTopY, height, limits, accessOpenings, acceptable, cancellation,
				new ArrayList<>(3), () -> "");
	}

	private static RetainingWallGeometry selectNaturalCutWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn from, int normalX, int normalZ,
			int lowerTopY, int height, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation,
			List<String> diagnostics, Supplier<String> accessFailureContext) {
		return selectRetainingWallForm(true, edgeRootSha256, ownerRoots, from, normalX, normalZ,
				lowerTopY, height, limits, accessOpenings, acceptable, cancellation, diagnostics,
				accessFailureContext);
	}

	static RetainingWallGeometry selectFillWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn from, int normalX, int normalZ,
			int lowerTopY, int height, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation) {
		return selectRetainingWallForm(false, edgeRootSha256, ownerRoots, from, normalX, normalZ,
				lowerTopY, height, limits, accessOpenings, acceptable, cancellation,
				new ArrayList<>(2), () -> "");
	}

	private static RetainingWallGeometry selectRetainingWallForm(boolean naturalCut,
			String edgeRootSha256, List<String> ownerRoots, CellColumn from, int normalX,
			int normalZ, int lowerTopY, int height,
			TerracedCityPolicy.TerrainLimits limits, Predicate<CellPosition> accessOpenings,
			Predicate<RetainingWallGeometry> acceptable, LongConsumer cancellation,
			List<String> diagnostics, Supplier<String> accessFailureContext) {
		Objects.requireNonNull(from); Objects.requireNonNull(limits);
		Objects.requireNonNull(accessOpenings); Objects.requireNonNull(acceptable);
		Objects.requireNonNull(cancellation);
		// The normal must be a single cardinal step, and height must be at least 2.
		require(Math.abs((long) normalX) + Math.abs((long) normalZ) == 1 && height > 1,
				"Retaining form requires a cardinal positive edge");
		// A natural cut wall stands one column beyond the edge along the normal, while a fill wall
		// stands on the edge column itself.
		CellColumn face = naturalCut
				? new CellColumn(Math.addExact(from.x(), normalX), Math.addExact(from.z(), normalZ))
				: from;
		int candidateCount = naturalCut ? 3 : 2;
		// When height exceeds the policy maximum, only attempt 0 can pass, because it splits by
		// the preferred height. Attempts 1 and 2 pass height itself as the split limit, which
		// gives one full-height tier, and that tier fails the policy check in retainingWallForm.
		int deterministicFallbacks = height <= limits.maxWallHeight() ? candidateCount : 1;
		Set<String> seenForms = new HashSet<>();
		for (int attempt = 0; attempt < deterministicFallbacks; attempt++) {
			cancellation.accept(1L);
			int diagnosticStart = diagnostics.size();
			// Only attempt 0 honours access openings. Attempt 2 happens only for natural cuts, and
			// it builds on the original column instead of the shifted face.
			RetainingWallGeometry geometry = retainingWallForm(edgeRootSha256, ownerRoots, attempt == 2 ? from : face,
					normalX, normalZ, lowerTopY, height,
					attempt == 0 ? limits.preferredWallHeight() : height, limits,
					attempt == 0 ? accessOpenings : ignored -> false, cancellation, diagnostics::add);
			if (geometry == null) {
				// Every failed attempt must add exactly one diagnostic to the shared list. That
				// entry is then prefixed with its attempt number, so the list never holds more
				// entries than there are candidates.
				require(diagnostics.size() == diagnosticStart + 1
								&& diagnostics.size() <= candidateCount,
						"Incomplete retaining form lacks its bounded geometric reason");
				diagnostics.set(diagnosticStart,
						"form=" + attempt + ":" + diagnostics.get(diagnosticStart));
				continue;
			}
			require(diagnostics.size() == diagnosticStart,
					"Complete retaining form emitted an incomplete-form diagnostic");
			// A later attempt can produce the same geometry as an earlier one. It is skipped
			// without a diagnostic, so that geometry is never tested twice.
			if (!seenForms.add(geometry.rootSha256())) continue;
			// A fill form is rejected if any tier lost a wall, guard or transition cell to an
			// access opening.
			if (!naturalCut) {
				boolean completeAccess = true;
				for (RetainingWallTier tier : geometry.tiers()) {
					cancellation.accept(1L);
					if (tier.wallCells().size() != tier.height()
							|| tier.guardCells().size() != 1
							|| tier.transitionCells().size() != tier.setback()) {
						diagnostics.add("form=" + attempt + ":INCOMPLETE_ACCESS_OPENING; tier="
								+ tier.index() + "; first_wall_cell="
								+ tier.wallCells().getFirst()
								+ "; wall_count=" + tier.wallCells().size() + "/"
								+ tier.height() + "; guard_count="
								+ tier.guardCells().size() + "/1; transition_count="
								+ tier.transitionCells().size() + "/" + tier.setback());
						completeAccess = false;
						break;
					}
				}
				if (!completeAccess) continue;
			}
			if (acceptable.test(geometry)) return geometry;
			// The acceptable predicate may record its own reason. If it records none, a generic
			// entry is added, so each rejection still leaves exactly one entry.
			if (diagnostics.size() == diagnosticStart) diagnostics.add("UNSUITABLE");
			require(diagnostics.size() == diagnosticStart + 1
							&& diagnostics.size() <= candidateCount,
					"Retaining form returned an invalid diagnostic count");
			diagnostics.set(diagnosticStart,
					"form=" + attempt + ":" + diagnostics.get(diagnosticStart));
		}
		// The context supplier is evaluated only after every attempt has failed.
		String accessContext = accessFailureContext.get();
		throw new IllegalArgumentException("No complete "
				+ (naturalCut ? "natural cut" : "fill") + " retaining form fits existing "
				+ "authority; edge=" + edgeRootSha256
				+ "; lower_top_y=" + lowerTopY
				+ "; delta=" + height
				+ "; max_wall_height=" + limits.maxWallHeight()
				+ "; attempts=" + diagnostics
				+ (accessContext.isEmpty() ? "" : "; access_context=" + accessContext));
	}

	private static RetainingWallGeometry retainingWallForm(String edgeRootSha256,
			List<String> ownerRoots, CellColumn face, int normalX, int normalZ,
			int lowerTopY, int delta, int maxWallHeight, TerracedCityPolicy.TerrainLimits limits,
			Predicate<CellPosition> accessOpenings, LongConsumer cancellation,
			Consumer<String> diagnostics) {
		// Ceiling division: the fewest tiers whose heights stay within maxWallHeight.
		int tierCount = Math.floorDiv(Math.subtractExact(Math.addExact(delta, maxWallHeight), 1), maxWallHeight);
		// The first tierRemainder tiers get one extra block. For example, delta=7 and
		// maxWallHeight=3 give tierCount=3, tierHeight=2 and remainder 1, so the tier heights are
		// 3, 2 and 2.
		int tierHeight = Math.floorDiv(delta, tierCount);
		int tierRemainder = Math.floorMod(delta, tierCount);
		// The tallest tier is checked against the policy maximum, not against the maxWallHeight
		// argument, because callers may pass the full delta as that argument.
		require(tierCount >= 1 && Math.addExact(tierHeight, tierRemainder > 0 ? 1 : 0) <= limits.maxWallHeight(),
				"Retaining-wall delta cannot be split within policy");
		List<RetainingWallTier> tiers = new ArrayList<>();
		List<CellPosition> wall = new ArrayList<>();
		List<CellPosition> guard = new ArrayList<>();
		List<CellPosition> transitions = new ArrayList<>();
		int consumed = 0;
		for (int tier = 0; tier < tierCount; tier++) {
			int height = Math.addExact(tierHeight, tier < tierRemainder ? 1 : 0);
			int setback = tier == 0 ? 0 : limits.terraceSetbackMin();
			// Tier k stands k*setback blocks back along the normal, and tier 0 has no setback.
			// With terraceSetbackMin=2, tiers 0, 1 and 2 sit at offsets 0, 2 and 4.
			int setbackOffset = retainingSetbackOffset(tier, setback, 0);
			int x = Math.addExact(face.x(), Math.multiplyExact(normalX, setbackOffset));
			int z = Math.addExact(face.z(), Math.multiplyExact(normalZ, setbackOffset));
			int minimumY = Math.addExact(lowerTopY, Math.addExact(consumed, 1));
			int maximumY = Math.addExact(minimumY, Math.subtractExact(height, 1));
			List<CellPosition> tierWall = new ArrayList<>();
			List<CellPosition> tierGuard = new ArrayList<>();
			List<CellPosition> tierTransitions = new ArrayList<>();
			for (int y = minimumY; y <= maximumY; y++) {
				cancellation.accept(1L);
				CellPosition cell = new CellPosition(x, y, z);
				// A cell that is an access opening is left out of the wall. The tier stays as long
				// as at least one of its cells remains.
				if (!accessOpenings.test(cell)) { tierWall.add(cell); wall.add(cell); }
			}
			// Returning null lets the caller try its next attempt, and the caller requires exactly
			// one diagnostic from this return.
			if (tierWall.isEmpty()) {
				// Every cell of this tier is an access opening, so this form is incomplete.
				diagnostics.accept("INCOMPLETE_ACCESS_OPENING; edge=" + edgeRootSha256
						+ "; tier=" + tier
						+ "; column=" + x + ',' + z
						+ "; min_y=" + minimumY
						+ "; max_y=" + maximumY
						+ "; source=accessOpening"
						+ "; access_opening_count=" + height);
				return null;
			}
			// This must run before the transition loop, because transition y values are derived
			// from the updated total.
			consumed = Math.addExact(consumed, height);
			if (tier > 0) {
				// Transitions fill offsets (tier-1)*setback+1 through tier*setback at the previous
				// tier's top level. The last one sits directly under this tier's bottom wall cell.
				for (int step = 1; step <= setback; step = Math.addExact(step, 1)) {
					cancellation.accept(1L);
					int transitionOffset = retainingSetbackOffset(Math.subtractExact(tier, 1), setback, step);
					// The y value uses consumed after it has been raised by this tier, so consumed
					// - height is the previous tier's top. For example, with lowerTopY=64 and
					// heights 3 and 2, tier 1 transitions sit at y=67.
					CellPosition cell = new CellPosition(Math.addExact(face.x(), Math.multiplyExact(normalX, transitionOffset)),
							Math.addExact(lowerTopY, Math.subtractExact(consumed, height)),
							Math.addExact(face.z(), Math.multiplyExact(normalZ, transitionOffset)));
					if (!accessOpenings.test(cell)) {
						tierTransitions.add(cell); transitions.add(cell);
					}
				}
			}
			// The guard sits one block above the tier's top, unless that cell is an access opening.
			if (!tierWall.isEmpty()) {
				cancellation.accept(1L);
				CellPosition cell = new CellPosition(x, Math.addExact(maximumY, 1), z);
				if (!accessOpenings.test(cell)) {
					tierGuard.add(cell); guard.add(cell);
				}
			}
			String tierRoot = retainingTierRoot(tier, height, setback, tierWall, tierGuard, tierTransitions);
			tiers.add(new RetainingWallTier(tier, height, setback, tierWall,
					tierGuard, tierTransitions, tierRoot));
		}
		require(!wall.isEmpty(), "Retaining edge has no wall outside exact access openings");
		return new RetainingWallGeometry(edgeRootSha256, ownerRoots, tiers, wall, guard, transitions,
				retainingGeometryRoot(edgeRootSha256, ownerRoots, tiers, wall, guard, transitions));
	}

	private static int retainingSetbackOffset(int completedTier, int setback, int transitionOrdinal) {
		require(completedTier >= 0 && setback >= 0 && transitionOrdinal >= 0,
				"Retaining-wall setback factors must be non-negative");
		// Offset = completedTier * setback + transitionOrdinal. For example, tier 2 with setback 2
		// gives 4.
		return Math.addExact(Math.multiplyExact(completedTier, setback), transitionOrdinal);
	}

	private static DerivedRoadCell roadCell(RoadCorridorPlanner.Action action,
			Set<LocalRoadEngineeringGeometry.Role> engineeringRoles) {
		// There is no default branch, so a new action constant needs a case here.
		return switch (action) {
			case CLEARANCE -> new DerivedRoadCell(CellRole.CLEARANCE_AIR, CellDisposition.CLEAR);
			case EXCAVATION -> new DerivedRoadCell(CellRole.TUNNEL_CLEARANCE_AIR, CellDisposition.CLEAR);
			case FILL, FOUNDATION -> new DerivedRoadCell(CellRole.ROAD_SUPPORT, CellDisposition.PLACE);
			// The checks run in priority order: bridge deck, then tunnel surface, then sidewalk,
			// then vehicle lane. A surface with none of these roles throws an error.
			case SURFACE -> {
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK)
						|| engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_SIDEWALK_DECK)) {
					yield new DerivedRoadCell(CellRole.BRIDGE_DECK, CellDisposition.PLACE);
				}
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE)
						|| engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_SIDEWALK_SURFACE)) {
					yield new DerivedRoadCell(CellRole.TUNNEL_ROAD_SURFACE, CellDisposition.PLACE);
				}
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)) {
					yield new DerivedRoadCell(CellRole.SIDEWALK_SURFACE, CellDisposition.PLACE);
				}
				require(engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE),
						"S6 surface lacks an exact engineering lane role");
				yield new DerivedRoadCell(CellRole.ROAD_SURFACE, CellDisposition.PLACE);
			}
			case BRIDGE_DECK -> new DerivedRoadCell(CellRole.BRIDGE_DECK, CellDisposition.PLACE);
			case ABUTMENT -> new DerivedRoadCell(CellRole.BRIDGE_SUPPORT, CellDisposition.PLACE);
			// A local deck maps only to a sidewalk or a vehicle surface.
			case LOCAL_DECK -> {
				// A local deck cannot carry bridge or tunnel roles.
				require(!engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_VEHICLE_DECK)
								&& !engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_SIDEWALK_DECK)
								&& !engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_VEHICLE_SURFACE)
								&& !engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.TUNNEL_SIDEWALK_SURFACE),
						"Local deck cannot acquire bridge or tunnel semantics");
				if (engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)) {
					yield new DerivedRoadCell(CellRole.SIDEWALK_SURFACE, CellDisposition.PLACE);
				}
				require(engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE),
						"Local deck lacks an exact ordinary-road engineering role");
				yield new DerivedRoadCell(CellRole.ROAD_SURFACE, CellDisposition.PLACE);
			}
			case BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT -> {
				LocalRoadEngineeringGeometry.Role expected = action == RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK
						? LocalRoadEngineeringGeometry.Role.BRIDGE_EDGE_DECK
						: LocalRoadEngineeringGeometry.Role.BRIDGE_EDGE_ABUTMENT;
				require(engineeringRoles.contains(expected),
						"Bridge outer support lacks the exact positive engineering role");
				yield new DerivedRoadCell(CellRole.BRIDGE_SUPPORT, CellDisposition.PLACE);
			}
			case BRIDGE_EDGE_GUARD -> {
				require(engineeringRoles.contains(LocalRoadEngineeringGeometry.Role.BRIDGE_EDGE_GUARD),
						"Bridge guard lacks the exact positive engineering role");
				yield new DerivedRoadCell(CellRole.GUARD, CellDisposition.PLACE);
			}
		};
	}

	private static TreeMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding>
			bindingsByPad(ExactAuthoredPublicAccessClosure.Receipt receipt) {
		TreeMap<String, ExactAuthoredPublicAccessClosure.PadAccessBinding> result = new TreeMap<>();
		for (ExactAuthoredPublicAccessClosure.PadAccessBinding binding : boundedCopy(
				receipt.padAccessBindings(), 4096,
				"S7 pad-access binding")) {
			// The canonical-root check short-circuits, so a non-canonical binding is never
			// inserted. A non-null result from put means the pad id was already present.
			require(binding.rootSha256().equals(binding.canonicalRootSha256())
							&& result.put(binding.padId(), binding) == null,
					"S7 pad-access bindings are non-canonical or duplicated");
		}
		return result;
	}

	private static TreeMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess>
			publicSpacesByPad(ExactAuthoredPublicAccessClosure.Receipt receipt) {
		TreeMap<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess> result = new TreeMap<>();
		for (ExactAuthoredPublicAccessClosure.PublicSpaceAccess access : boundedCopy(receipt.publicSpaces(),
				4096, "S7 public-space access")) {
			// This follows the same rule as for pad bindings: the record must be canonical and
			// appear at most once per pad id.
			require(access.rootSha256().equals(access.canonicalRootSha256())
							&& result.put(access.padId(), access) == null,
					"S7 public-space accesses are non-canonical or duplicated");
		}
		return result;
	}

	private static Map<String, String> bindingRoots(
			Map<String, ExactAuthoredPublicAccessClosure.PadAccessBinding> bindingsByPad) {
		TreeMap<String, String> result = new TreeMap<>();
		bindingsByPad.forEach((padId, binding) -> result.put(padId, binding.rootSha256()));
		return Map.copyOf(result);
	}

	private static Map<String, String> publicSpaceRoots(
			Map<String, ExactAuthoredPublicAccessClosure.PublicSpaceAccess> spacesByPad) {
		TreeMap<String, String> result = new TreeMap<>();
		spacesByPad.forEach((padId, space) -> result.put(padId, space.rootSha256()));
		return Map.copyOf(result);
	}

	private static ProtectedVolume protectedVolume(String id, ProtectedVolumeKind kind,
			CellPosition minimum, CellPosition maximum, List<String> ownerRoots,
			List<String> evidenceRoots) {
		List<String> owners = canonicalStrings(ownerRoots, "protected-volume owner", false);
		List<String> evidence = canonicalRoots(evidenceRoots, "protected-volume evidence", false);
		// Extents are inclusive and computed in long so that the subtraction cannot overflow. For
		// example, a minimum of (0,60,0) and a maximum of (2,63,4) give 3*4*5=60 cells.
		long count = multiplyExact(maximum.x() - (long) minimum.x() + 1,
				maximum.y() - (long) minimum.y() + 1,
				maximum.z() - (long) minimum.z() + 1);
		MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
		// The field order is part of the root. Reordering these calls changes every
		// protected-volume root.
		field(digest, "schema", "dtc-cities:s8a-protected-volume:v1");
		field(digest, "id", id); field(digest, "kind", kind.name());
		position(digest, "minimum", minimum); position(digest, "maximum", maximum);
		owners.forEach(owner -> field(digest, "owner", owner));
		evidence.forEach(root -> field(digest, "source_root_sha256", root));
		field(digest, "cell_count", count);
		return new ProtectedVolume(id, kind, minimum, maximum, owners, evidence, count, finish(digest));
	}

/*
 * S8A canonical geometry closure for the terraced route envelope.
 * <p>
 * Every geometry product closes over a SHA-256 root; coordinates are put in
 * canonical order before each root closes. Decoration exclusion masks bind the
 * current pad, road, structure and snapshot roots plus a slot-specific
 * replaceable-clearance root when present. Public city-exit geometry roots
 * always record {@code runtime_eligible} as false.
 */

    /**
     * Roles, owners and sources are hashed in the order the caller supplies, without sorting here.
     * The same cell given with reordered lists yields a different root, so callers must pass them
     * in a stable order.
     */
    private static String functionalCellRoot(CellPosition position, CellDisposition disposition,
            List<CellRole> roles, List<String> ownerIds, List<String> sources) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-functional-cell:v1");
        position(digest, "position", position); field(digest, "disposition", disposition.name());
        roles.forEach(role -> field(digest, "role", role.name()));
        ownerIds.forEach(owner -> field(digest, "owner", owner));
        sources.forEach(root -> field(digest, "source_root_sha256", root));
        return finish(digest);
    }

    /**
     * Each list is put in canonical order before hashing, so caller order does not affect the
     * root. Protected volumes contribute only their roots.
     */
    private static String padGeometryRoot(String id, String resolvedRoot,
            List<CellColumn> footprint, List<CellPosition> cuts, List<CellPosition> fills,
            List<CellPosition> surfaceWaterCaps,
            List<CellPosition> foundations, List<ProtectedVolume> protectedVolumes) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-pad-geometry:v2-water-caps");
        field(digest, "pad_id", id); field(digest, "resolved_pad_root_sha256", resolvedRoot);
        canonicalComparable(footprint, "pad-root footprint", false).forEach(column -> column(digest, "footprint", column));
        canonicalComparable(cuts, "pad-root cut", true).forEach(position -> position(digest, "cut", position));
        canonicalComparable(fills, "pad-root fill", true).forEach(position -> position(digest, "fill", position));
        canonicalComparable(surfaceWaterCaps, "pad-root surface-water cap", true).forEach(position -> position(digest, "surface_water_cap", position));
        canonicalComparable(foundations, "pad-root foundation", true).forEach(position -> position(digest, "foundation", position));
        canonicalComparable(protectedVolumes, "pad-root protection", true).forEach(volume -> field(digest, "protected_root_sha256", volume.rootSha256()));
        return finish(digest);
    }

    /**
     * Source link ids are hashed in the given order. The part labels and their sequence are part
     * of the root, so reordering the append calls changes it.
     */
    private static String corridorGeometryRoot(String corridorRoot, CorridorParts parts, List<String> spanIds) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-corridor-geometry:v1");
        field(digest, "corridor_root_sha256", corridorRoot); parts.sourceLinkIds.forEach(id -> field(digest, "source_link_id", id));
        appendPositions(digest, "surface", parts.surface);
        canonicalComparable(parts.profiles, "corridor profiles", true).forEach(profile -> field(digest, "surface_profile_root_sha256", profile.rootSha256()));
        appendPositions(digest, "support", parts.support); appendPositions(digest, "clearance", parts.clearance);
        appendPositions(digest, "guard", parts.guard); appendPositions(digest, "bridge", parts.bridge);
        appendPositions(digest, "tunnel", parts.tunnel); canonicalStrings(spanIds, "corridor span", true).forEach(spanId -> field(digest, "protected_span_id", spanId));
        return finish(digest);
    }

    /**
     * Field labels and their sequence are fixed by the schema string. Profiles, boundary cells and
     * contributing roots are hashed in the order the geometry supplies them.
     */
    private static String publicCityExitGeometryRoot(PublicCityExitGeometry geometry) {
        Objects.requireNonNull(geometry, "public city-exit geometry");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-public-city-exit-geometry:v1");
        field(digest, "id", geometry.id());
        field(digest, "city_id", geometry.cityId());
        field(digest, "public_city_exit_intent_root_sha256", geometry.publicCityExitIntentRootSha256());
        field(digest, "public_city_exit_node_root_sha256", geometry.publicCityExitNodeRootSha256());
        field(digest, "routed_link_id", geometry.routedLinkId());
        field(digest, "routed_link_root_sha256", geometry.routedLinkRootSha256());
        field(digest, "finite_retaining_closure_root_sha256", geometry.finiteRetainingClosureRootSha256());
        field(digest, "outward_direction", geometry.outwardDirection().name());
        field(digest, "left_footpath_width_blocks", geometry.leftFootpathWidthBlocks());
        field(digest, "vehicle_width_blocks", geometry.vehicleWidthBlocks());
        field(digest, "right_footpath_width_blocks", geometry.rightFootpathWidthBlocks());
        field(digest, "transition_blocks", geometry.transitionBlocks());
        field(digest, "clearance_blocks", geometry.clearanceBlocks());
        field(digest, "foundation_depth_blocks", geometry.foundationDepthBlocks());
        field(digest, "bridge_deck_thickness_blocks", geometry.bridgeDeckThicknessBlocks());
        bounds(digest, "travel", geometry.travelBounds());
        bounds(digest, "construction", geometry.constructionBounds());
        bounds(digest, "last_city_mask_plane", geometry.lastCityMaskPlaneBounds());
        bounds(digest, "first_cities_work_plane", geometry.firstCitiesWorkPlaneBounds());
        bounds(digest, "ownership", geometry.ownershipBounds());
        bounds(digest, "last_cities_owned_plane", geometry.lastCitiesOwnedPlaneBounds());
        bounds(digest, "first_external_takeover_plane", geometry.firstExternalTakeoverPlaneBounds());
        bounds(digest, "left_retaining_support", geometry.leftRetainingSupportBounds());
        bounds(digest, "right_retaining_support", geometry.rightRetainingSupportBounds());
        bounds(digest, "left_footpath", geometry.leftFootpathBounds());
        bounds(digest, "vehicle", geometry.vehicleBounds());
        bounds(digest, "right_footpath", geometry.rightFootpathBounds());
        geometry.lastCityMaskSurfaceProfiles().forEach(profile -> field(digest, "last_city_mask_surface_profile_root_sha256", profile.rootSha256()));
        geometry.transitionSurfaceProfiles().forEach(profile -> field(digest, "transition_surface_profile_root_sha256", profile.rootSha256()));
        // Boundary cells are hashed as three separate coordinate fields per cell, in the order
        // given.
        geometry.externalTakeoverBoundaryCells().forEach(cell -> {
            field(digest, "external_takeover_x", cell.x());
            field(digest, "external_takeover_y", cell.y());
            field(digest, "external_takeover_z", cell.z());
        });
        appendPositions(digest, "foundation_envelope", geometry.foundationEnvelopeCells());
        appendPositions(digest, "clearance_envelope", geometry.clearanceEnvelopeCells());
        appendPositions(digest, "cities_ownership", geometry.citiesOwnershipCells());
        geometry.contributingCorridorGeometryRootsSha256().forEach(root ->
                field(digest, "contributing_corridor_geometry_root_sha256", root));
        // These two flags are hashed as constant false, so every public city-exit root commits to
        // being neither runtime-eligible nor a materialization authorization. Flipping either
        // would change every such root.
        field(digest, "runtime_eligible", false);
        field(digest, "authorizes_materialization", false);
        return finish(digest);
    }

    /**
     * Engineering roles are reduced to a canonical enum order, so their input order does not
     * affect the root.
     */
    private static String surfaceProfileRoot(CellPosition body, int top, RoadCorridorPlanner.Segment role,
            List<LocalRoadEngineeringGeometry.Role> engineeringRoles) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-corridor-physical-surface:v1");
        position(digest, "body", body);
        field(digest, "top_half_y", top);
        field(digest, "segment", role.name());
        canonicalEnums(engineeringRoles, LocalRoadEngineeringGeometry.Role.class, "surface roles")
                .forEach(engineeringRole -> field(digest, "engineering_role", engineeringRole.name()));
        return finish(digest);
    }

    private static String junctionGeometryRoot(String junctionId, String ownerLinkId, Collection<CellPosition> positions,
            String sourceRoot) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-junction-geometry:v1");
        field(digest, "junction_node_id", junctionId); field(digest, "owning_link_id", ownerLinkId);
        // The collection is copied into a list for appendPositions.
        appendPositions(digest, "cell", new ArrayList<>(positions)); field(digest, "source_patch_root_sha256", sourceRoot);
        return finish(digest);
    }

    /**
     * The width is hashed as the constant 3, so every access root commits to a three-block width.
     */
    private static String accessGeometryRoot(String id, String padId, String accessRoot, String portRoot,
            List<CellPosition> surface, List<CellPosition> support, List<CellPosition> clearance, List<CellPosition> stairs,
            List<OrientedStair> orientedStairs, List<CellPosition> landing, List<CellPosition> guard) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-access-geometry:v2-upper-stair-cell");
        field(digest, "id", id); field(digest, "pad_id", padId); field(digest, "authored_access_root_sha256", accessRoot);
        field(digest, "sidewalk_port_root_sha256", portRoot); field(digest, "width_blocks", 3);
        appendPositions(digest, "surface", surface); appendPositions(digest, "support", support);
        appendPositions(digest, "clearance", clearance); appendPositions(digest, "stairs", stairs);
        // Only the stair roots are hashed here; position and facing enter through each stair's own
        // root.
        canonicalComparable(orientedStairs, "oriented stair roots", true).forEach(stair -> field(digest, "oriented_stair_root_sha256", stair.rootSha256()));
        appendPositions(digest, "landing", landing); appendPositions(digest, "guard", guard);
        return finish(digest);
    }

    /**
     * The stair positions use the label "stair", unlike "stairs" in access roots. Changing either
     * label changes the respective roots.
     */
    private static String throatGeometryRoot(ExactAuthoredPublicAccessClosure.EntranceThroat throat,
            String accessRoot, List<CellPosition> surface, List<CellPosition> support, List<CellPosition> clearance,
            List<CellPosition> stairs, List<OrientedStair> orientedStairs) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-entrance-throat-geometry:v2-upper-stair-cell");
        field(digest, "id", throat.id()); field(digest, "pad_id", throat.padId()); field(digest, "authored_access_root_sha256", accessRoot);
        field(digest, "entrance_throat_root_sha256", throat.rootSha256());
        field(digest, "projected_native_padding_root_sha256", throat.projectedNativePaddingRootSha256());
        appendPositions(digest, "surface", surface); appendPositions(digest, "support", support);
        appendPositions(digest, "clearance", clearance); appendPositions(digest, "stair", stairs);
        canonicalComparable(orientedStairs, "oriented throat stair roots", true).forEach(stair -> field(digest, "oriented_stair_root_sha256", stair.rootSha256()));
        return finish(digest);
    }

    /**
     * Including the connector root gives the same cell and facing a different root under each
     * connector.
     */
    private static String orientedStairRoot(String connectorRoot, CellPosition position,
            CityBuildingMetadataAdapter.Direction ascendingFacing) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-oriented-stair:v1");
        field(digest, "connector_root_sha256", connectorRoot); position(digest, "position", position);
        field(digest, "ascending_facing", ascendingFacing.name());
        return finish(digest);
    }

    private static String retainingTierRoot(int index, int height, int setback, List<CellPosition> wall,
            List<CellPosition> guard, List<CellPosition> transition) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-retaining-tier:v1"); field(digest, "index", index);
        field(digest, "height", height); field(digest, "setback", setback);
        appendPositions(digest, "wall", wall); appendPositions(digest, "guard", guard); appendPositions(digest, "transition", transition);
        return finish(digest);
    }

    /**
     * Owners and tiers are put in canonical order before hashing. Wall, guard and transition cells
     * follow in that fixed sequence.
     */
    private static String retainingGeometryRoot(String edgeId, List<String> owners, List<RetainingWallTier> tiers,
            List<CellPosition> wall, List<CellPosition> guard, List<CellPosition> transition) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-retaining-geometry:v1"); field(digest, "edge_id", edgeId);
        canonicalStrings(owners, "wall-root owner", false).forEach(owner -> field(digest, "owner", owner));
        canonicalComparable(tiers, "wall-root tiers", false).forEach(tier -> field(digest, "tier_root_sha256", tier.rootSha256()));
        appendPositions(digest, "wall", wall); appendPositions(digest, "guard", guard); appendPositions(digest, "transition", transition);
        return finish(digest);
    }

    private static String publicSpaceGeometryRoot(String padId, String kind, List<CellPosition> base,
            List<CellPosition> clearance, String accessGeometryId) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-public-space-geometry:v1"); field(digest, "pad_id", padId);
        field(digest, "kind", kind); appendPositions(digest, "base", base); appendPositions(digest, "clearance", clearance);
        field(digest, "access_geometry_id", accessGeometryId);
        return finish(digest);
    }

    private static String decorationExclusionMaskRoot(BoundEvidence evidence, ExactTerracePadResolver.ResolvedPad pad,
            CellPosition slotPosition, FunctionalCell replaceableClearanceCell) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-decoration-exclusion-mask:v2");
        field(digest, "authorized_write_column_root_sha256", evidence.authorizedColumnsRoot());
        field(digest, "snapshot_root_sha256", evidence.snapshotRoot());
        field(digest, "structure_exclusion_root_sha256", evidence.structureRoot());
        field(digest, "pad_root_sha256", padRoot(pad));
        field(digest, "road_root_sha256", evidence.roadRoot());
        position(digest, "slot", slotPosition);
        // The presence flag is hashed before the optional root. A mask with no replaceable
        // clearance therefore cannot share a field sequence with one that has it.
        field(digest, "replaceable_clearance_present", replaceableClearanceCell != null);
        if (replaceableClearanceCell != null) {
            field(digest, "replaceable_clearance_root_sha256", replaceableClearanceCell.rootSha256());
        }
        // The four evidence maps are hashed in their own iteration order. The mask root is
        // reproducible only if that order is stable for equal contents.
        evidence.transformRoots().forEach((padId, root) -> { field(digest, "transform_pad_id", padId); field(digest, "transform_root_sha256", root); });
        evidence.accessRoots().forEach((padId, root) -> { field(digest, "access_pad_id", padId); field(digest, "access_root_sha256", root); });
        evidence.sidewalkPortRoots().forEach((padId, root) -> { field(digest, "sidewalk_port_pad_id", padId); field(digest, "sidewalk_port_root_sha256", root); });
        evidence.nativePaddingRoots().forEach((padId, root) -> { field(digest, "native_padding_pad_id", padId); field(digest, "native_padding_root_sha256", root); });
        return finish(digest);
    }

    private static String aggregateGeometryRoot(BoundEvidence evidence, List<PadGeometry> pads,
            List<CorridorGeometry> corridors, PublicCityExitGeometry publicCityExitGeometry, List<JunctionGeometry> junctions, List<ThroatGeometry> throats,
            List<AccessGeometry> accesses, List<RetainingWallGeometry> walls, List<PublicSpaceGeometry> spaces,
            List<ProtectedVolume> volumes, List<FunctionalCell> cells, List<DecorationSlot> slots) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s8a-aggregate-geometry:v4-public-city-exit");
        // The ten bound evidence roots are hashed in this fixed order under one shared label.
        // Reordering the list changes the aggregate root even when every value is the same.
        for (String root : List.of(evidence.intentRoot(), evidence.snapshotReceiptRoot(), evidence.snapshotRoot(),
                evidence.padRoot(), evidence.roadRoot(), evidence.structureRoot(),
                evidence.surfaceWaterCapClassificationRoot(), evidence.planningRoot(),
                evidence.worldPinRoot(), evidence.authorizedColumnsRoot())) {
            field(digest, "bound_root_sha256", root);
        }
        // An absent material envelope contributes empty values for both envelope fields rather
        // than omitting them. The field count stays the same whether or not the envelope is
        // present.
        field(digest, "material_footprint_envelope_root_sha256", evidence.materialEnvelope()
                .map(TerracedFootprintReadEnvelope::rootSha256).orElse(""));
        field(digest, "prepared_materials_root_sha256", evidence.materialEnvelope()
                .map(TerracedFootprintReadEnvelope::materialsRootSha256).orElse(""));
        evidence.nativePaddingRoots().forEach((padId, root) -> { field(digest, "native_padding_pad_id", padId); field(digest, "native_padding_root_sha256", root); });
        appendEvidenceRoots(digest, "pad", pads.stream().map(PadGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "corridor", corridors.stream().map(CorridorGeometry::rootSha256).toList());
        // A missing public city-exit geometry fails here with a NullPointerException rather than
        // hashing a placeholder.
        field(digest, "public_city_exit_geometry_root_sha256",
                Objects.requireNonNull(publicCityExitGeometry, "public city-exit geometry").rootSha256());
        appendEvidenceRoots(digest, "junction", junctions.stream().map(JunctionGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "throat", throats.stream().map(ThroatGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "access", accesses.stream().map(AccessGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "wall", walls.stream().map(RetainingWallGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "public_space", spaces.stream().map(PublicSpaceGeometry::rootSha256).toList());
        appendEvidenceRoots(digest, "protected", volumes.stream().map(ProtectedVolume::rootSha256).toList());
        appendEvidenceRoots(digest, "cell", cells.stream().map(FunctionalCell::rootSha256).toList());
        appendEvidenceRoots(digest, "decoration_slot", slots.stream().map(DecorationSlot::rootSha256).toList());
        return finish(digest);
    }

    /**
     * Groups cells and slots by chunk, then emits one slice per chunk in ascending x, then z
     * order, each with its own root. The returned list is unmodifiable.
     */
    private static List<ChunkSlice> chunkSlices(String aggregateGeometryRoot,
            List<FunctionalCell> cells, List<DecorationSlot> slots) {
        TreeMap<ChunkKey, List<FunctionalCell>> byCell = new TreeMap<>();
        TreeMap<ChunkKey, List<DecorationSlot>> bySlot = new TreeMap<>();
        cells.forEach(cell -> byCell.computeIfAbsent(new ChunkKey(cell.position().chunkX(), cell.position().chunkZ()),
                ignored -> new ArrayList<>()).add(cell));
        slots.forEach(slot -> bySlot.computeIfAbsent(new ChunkKey(slot.position().chunkX(), slot.position().chunkZ()),
                ignored -> new ArrayList<>()).add(slot));
        // The key set is the union of cell and slot chunks in ChunkKey order. A chunk holding only
        // slots still gets a slice, with an empty cell list.
        TreeSet<ChunkKey> order = new TreeSet<>(); order.addAll(byCell.keySet()); order.addAll(bySlot.keySet());
        // At least one chunk and at most 512 distinct chunks must be touched by cells or slots.
        // Empty input fails here as well as oversized input.
        require(!order.isEmpty() && order.size() <= 512, "Canonical chunk-slice budget exceeded");
        List<ChunkSlice> result = new ArrayList<>();
        for (ChunkKey chunk : order) {
            List<FunctionalCell> chunkCells = canonicalComparable(byCell.getOrDefault(chunk, List.of()), "slice cells", true);
            List<DecorationSlot> chunkSlots = canonicalComparable(bySlot.getOrDefault(chunk, List.of()), "slice slots", true);
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:s8a-chunk-slice:v1");
            // Each slice binds the aggregate root, so a slice cannot be reused under a different
            // aggregate, even when it has the same cells.
            field(digest, "aggregate_geometry_root_sha256", aggregateGeometryRoot);
            field(digest, "chunk_x", chunk.x()); field(digest, "chunk_z", chunk.z());
            chunkCells.forEach(cell -> {
                // Every cell must land at local 0..15 on both axes within its own chunk. This
                // holds only if chunkX/localX split coordinates with floor semantics, for example
                // x = -1 giving chunk -1 and local 15.
                require(cell.position().localX() >= 0 && cell.position().localX() < 16 && cell.position().localZ() >= 0 && cell.position().localZ() < 16,
                        "Canonical floorDiv/floorMod chunk slicing failed");
                field(digest, "functional_cell_root_sha256", cell.rootSha256());
            });
            chunkSlots.forEach(slot -> field(digest, "decoration_slot_root_sha256", slot.rootSha256()));
            result.add(new ChunkSlice(chunk.x(), chunk.z(), chunkCells, chunkSlots, finish(digest)));
        }
        return List.copyOf(result);
    }

/*
 * Builds SHA-256 binding roots from canonical, order-fixed field sequences; any change to a schema
 * string, field name or field order changes every root it feeds.
 */

    /**
     * The order of every field below is part of the root; reordering, renaming or adding a field
     * changes the hash even when the data is unchanged.
     */
    private static String receiptRoot(Receipt r) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:exact-terraced-functional-geometry-closure:v58-public-city-exit-geometry");
        field(d, "revision", 58);
        for (String root : List.of(
                r.exactTerrainDerivationIntentRootSha256,
                r.exactTerraceSnapshotDerivationRootSha256,
                r.terraceTerrainSnapshotRootSha256,
                r.exactPadResolutionReceiptRootSha256,
                r.exactRoadNetworkReceiptRootSha256,
                r.exactStructureExclusionReceiptRootSha256,
                r.surfaceWaterCapClassificationRootSha256,
                r.planningBasisRootSha256,
                r.worldPinIdentityRootSha256,
                r.authorizedWriteColumnRootSha256)) field(d, "bound_root_sha256", root);
        field(d, "material_footprint_envelope_root_sha256",
                r.materialFootprintEnvelopeRootSha256.orElse(""));
        field(d, "prepared_materials_root_sha256", r.preparedMaterialsRootSha256.orElse(""));
        r.catalogPlacementTransformRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "transform_pad_id", padId);
            field(d, "transform_root_sha256", rootSha256);
        });
        r.authoredPublicAccessClosureRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "access_pad_id", padId);
            field(d, "access_root_sha256", rootSha256);
        });
        r.sidewalkPortRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "sidewalk_port_pad_id", padId);
            field(d, "sidewalk_port_root_sha256", rootSha256);
        });
        r.nativePaddingRootsByPadId.forEach((padId, rootSha256) -> {
            field(d, "native_padding_pad_id", padId);
            field(d, "native_padding_root_sha256", rootSha256);
        });
        // The seam count goes in before the seams, so the end of this list is fixed before the
        // evidence lists that follow.
        field(d, "retaining_access_seam_count", r.retainingAccessSeamRootsByEdge.size());
        r.retainingAccessSeamRootsByEdge.forEach((edge, root) -> {
            field(d, "retaining_access_edge", edge);
            field(d, "retaining_access_seam_root_sha256", root);
        });
        // Each evidence list is sorted, deduplicated and checked as a 64-digit lowercase hex root
        // before hashing, so input order does not affect the result.
        appendEvidenceRoots(d, "pad", r.padGeometries.stream().map(PadGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "corridor", r.corridorGeometries.stream()
                .map(CorridorGeometry::rootSha256).toList());
        field(d, "public_city_exit_geometry_root_sha256", r.publicCityExitGeometry.rootSha256());
        appendEvidenceRoots(d, "junction", r.junctionGeometries.stream()
                .map(JunctionGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "throat", r.throatGeometries.stream()
                .map(ThroatGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "access", r.accessGeometries.stream()
                .map(AccessGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "retaining", r.retainingWallGeometries.stream()
                .map(RetainingWallGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "public_space", r.publicSpaceGeometries.stream()
                .map(PublicSpaceGeometry::rootSha256).toList());
        appendEvidenceRoots(d, "protected", r.protectedVolumes.stream()
                .map(ProtectedVolume::rootSha256).toList());
        appendEvidenceRoots(d, "natural_retaining_span",
                r.naturalRetainingSpans.stream()
                        .map(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan
                                ::rootSha256)
                        .toList());
        appendEvidenceRoots(d, "functional", r.functionalCells.stream()
                .map(FunctionalCell::rootSha256).toList());
        appendEvidenceRoots(d, "decoration", r.decorationSlots.stream()
                .map(DecorationSlot::rootSha256).toList());
        appendEvidenceRoots(d, "slice", r.chunkSlices.stream()
                .map(ChunkSlice::rootSha256).toList());
        WorkCounters c = r.workCounters;
        for (long value : List.of(
                c.authorizedColumns(), c.visitedColumns(),
                c.functionalCellsBeforeDeduplication(), c.functionalCellsAfterDeduplication(),
                c.padCells(), c.corridorCells(), c.accessCells(),
                c.accessSurfaceIndexVisits(), c.retainingWallCells(),
                c.publicSpaceCells(), c.protectedCells(), c.decorationSlots(),
                c.chunkSlices(), c.corridorEdgeQueries())) field(d, "work", value);
        // Gates are sorted by name so the root does not depend on the collection's iteration
        // order.
        r.openGates.stream().sorted(Comparator.comparing(Enum::name))
                .forEach(gate -> field(d, "open_gate", gate.name()));
        // These constant flags are hashed so a receipt whose root matches always declares no
        // runtime eligibility, no materialization and no world or chunk access.
        field(d, "runtime_eligible", false);
        field(d, "authorizes_materialization", false);
        field(d, "uses_world_reads", false);
        field(d, "uses_chunk_loads", false);
        field(d, "uses_forced_loads", false);
        return finish(d);
    }

    private static String authorizedColumnRoot(
            Collection<ExactTerrainPatch.ColumnPosition> columns) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:s8a-authorized-write-columns:v1");
        // Sorted so caller order does not matter; duplicates are not removed and each copy is
        // hashed.
        columns.stream().sorted().forEach(column -> {
            field(d, "x", column.x());
            field(d, "z", column.z());
        });
        return finish(d);
    }

    private static String padRoot(ExactTerracePadResolver.ResolvedPad pad) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:s5-resolved-pad-binding:v1");
        field(d, "id", pad.id());
        field(d, "owner_id", pad.ownerId());
        field(d, "kind", pad.kind().name());
        field(d, "origin_x", pad.origin().x());
        field(d, "origin_z", pad.origin().z());
        field(d, "width", pad.width());
        field(d, "depth", pad.depth());
        field(d, "surface_y", pad.surfaceY());
        // Building pads bind their full catalog placement; any other subtype throws rather than
        // hashing only the shared fields.
        if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building) {
            field(d, "zone_pool_id", building.zonePoolId());
            field(d, "building_id", building.buildingId());
            field(d, "multibuilding_id", building.multibuildingId());
            field(d, "catalog_building_evidence_root_sha256",
                    building.catalogBuildingEvidenceRootSha256());
            field(d, "rotation", building.rotation().name());
            field(d, "width_tiles", building.widthTiles());
            field(d, "depth_tiles", building.depthTiles());
            field(d, "access_x", building.accessX());
            field(d, "access_z", building.accessZ());
            field(d, "access_facing", building.accessFacing().name());
            field(d, "primary_road_frontage_id", building.primaryRoadFrontageId());
            field(d, "primary_road_frontage_x", building.primaryRoadFrontageX());
            field(d, "primary_road_frontage_z", building.primaryRoadFrontageZ());
            field(d, "primary_road_frontage_side", building.primaryRoadFrontageSide().name());
            field(d, "primary_trader", building.primaryTrader());
            field(d, "inside_city", building.insideCity());
            field(d, "distance_from_city_border_blocks",
                    building.distanceFromCityBorderBlocks());
        } else if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicSpace) {
            field(d, "public_space_kind", publicSpace.publicSpaceKind().name());
            field(d, "access_x", publicSpace.accessX());
            field(d, "access_z", publicSpace.accessZ());
        } else {
            throw new IllegalArgumentException("Unknown exact resolved-pad implementation");
        }
        return finish(d);
    }

    /**
     * Uses its own schema and field order, so its root never equals padRoot for the same pad.
     */
    private static String catalogPlacementPadRoot(ExactTerracePadResolver.ResolvedBuildingPad pad) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", "dtc-cities:catalog-placement-resolved-pad-projection:v3");
        field(d, "revision", 3);
        field(d, "pad_id", pad.id());
        field(d, "owner_id", pad.ownerId());
        field(d, "zone_pool_id", pad.zonePoolId());
        field(d, "building_id", pad.buildingId());
        field(d, "multibuilding_id", pad.multibuildingId());
        field(d, "catalog_building_evidence_root_sha256",
                pad.catalogBuildingEvidenceRootSha256());
        field(d, "rotation", pad.rotation().name());
        field(d, "width_tiles", pad.widthTiles());
        field(d, "depth_tiles", pad.depthTiles());
        field(d, "origin_x", pad.origin().x());
        field(d, "origin_z", pad.origin().z());
        field(d, "width", pad.width());
        field(d, "depth", pad.depth());
        field(d, "surface_y", pad.surfaceY());
        field(d, "access_x", pad.accessX());
        field(d, "access_z", pad.accessZ());
        field(d, "access_facing", pad.accessFacing().name());
        field(d, "primary_road_frontage_id", pad.primaryRoadFrontageId());
        field(d, "primary_road_frontage_x", pad.primaryRoadFrontageX());
        field(d, "primary_road_frontage_z", pad.primaryRoadFrontageZ());
        field(d, "primary_road_frontage_side", pad.primaryRoadFrontageSide().name());
        field(d, "primary_trader", pad.primaryTrader());
        field(d, "inside_city", pad.insideCity());
        field(d, "distance_from_city_border_blocks", pad.distanceFromCityBorderBlocks());
        return finish(d);
    }

    private static void appendPositions(MessageDigest d, String label, List<CellPosition> cells) {
        canonicalComparable(cells, label + " positions", true)
                .forEach(cell -> position(d, label, cell));
    }

    private static void appendEvidenceRoots(
            MessageDigest d, String label, List<String> roots) {
        // Validation runs after deduplication, so each distinct root is checked once.
        canonicalRoots(roots, label + " evidence", true)
                .forEach(root -> field(d, label + "_root_sha256", root));
    }

    private static String digestValues(String schema, String... values) {
        MessageDigest d = ExactTerrainSourceDescriptor.sha256();
        field(d, "schema", schema);
        for (String value : values) field(d, "value", value);
        return finish(d);
    }

    private static void position(MessageDigest d, String prefix, CellPosition p) {
        field(d, prefix + "_x", p.x());
        field(d, prefix + "_y", p.y());
        field(d, prefix + "_z", p.z());
    }

    private static void bounds(
            MessageDigest d, String prefix, CoarseSurfaceSurveyor.Bounds bounds) {
        Objects.requireNonNull(bounds, prefix + " bounds");
        field(d, prefix + "_min_x", bounds.minX());
        field(d, prefix + "_min_z", bounds.minZ());
        // Max bounds are exclusive: minX 0 with maxXExclusive 16 covers 16 columns.
        field(d, prefix + "_max_x_exclusive", bounds.maxXExclusive());
        field(d, prefix + "_max_z_exclusive", bounds.maxZExclusive());
    }

    private static void column(MessageDigest d, String prefix, CellColumn c) {
        field(d, prefix + "_x", c.x());
        field(d, prefix + "_z", c.z());
    }

    /**
     * For example (1, -2, 3) becomes "1,-2,3".
     */
    private static String positionText(CellPosition p) {
        return p.x() + "," + p.y() + "," + p.z();
    }

    private static CellPosition cell(CatalogPlacementTransform.WorldPosition position) {
        Objects.requireNonNull(position, "world position");
        return new CellPosition(position.x(), position.y(), position.z());
    }

    /**
     * HexFormat.of() yields lowercase, so the 64-character output matches requireRoot.
     */
    private static String finish(MessageDigest d) {
        return HexFormat.of().formatHex(d.digest());
    }

    private static void field(MessageDigest d, String name, String value) {
        ExactTerrainSourceDescriptor.put(d, name);
        ExactTerrainSourceDescriptor.put(d, value);
    }

    private static void field(MessageDigest d, String name, int value) {
        ExactTerrainSourceDescriptor.put(d, name);
        ExactTerrainSourceDescriptor.put(d, value);
    }

    private static void field(MessageDigest d, String name, long value) {
        ExactTerrainSourceDescriptor.put(d, name);
        ExactTerrainSourceDescriptor.put(d, value);
    }

    /**
     * Hashed as int 1 or 0, so a boolean and the int 1 or 0 under the same name give the same
     * bytes.
     */
    private static void field(MessageDigest d, String name, boolean value) {
        field(d, name, value ? 1 : 0);
    }

    private static String requireRoot(String root, String label) {
        require(root != null && root.matches("[0-9a-f]{64}"),
                label + " is not a canonical SHA-256 binding root");
        return root;
    }

    private static String requireId(String id, String label) {
        // Needs the b7_cities: prefix, only lowercase letters, digits and _ . / : -, and at most
        // 512 characters.
        require(id != null && id.matches("b7_cities:[a-z0-9_./:-]+")
                        && id.length() <= 512,
                label + " is not a canonical DTC identifier");
        return id;
    }

    /**
     * For example "b7_cities:a:b" becomes "b7_cities/a/b".
     */
    private static String pathToken(String id) {
        return id.replace(':', '/');
    }

    private static String coordinateToken(int coordinate) {
        // The long cast keeps Integer.MIN_VALUE positive after abs. For example -5 gives "n5", 7
        // gives "p7" and 0 gives "p0".
        return coordinate < 0 ? "n" + Math.abs((long) coordinate) : "p" + coordinate;
    }

    private static int exactInteger(double value, String label) {
        // Rejects NaN, infinities, fractions and out-of-range values before the cast, so 64.0
        // gives 64 and 64.5 throws.
        require(Double.isFinite(value) && value == Math.rint(value)
                        && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE,
                label + " is not an exact integer block height");
        return (int) value;
    }

    private static long multiplyExact(long a, long b, long c) {
        // Every dimension must be at least 1; Math.multiplyExact throws ArithmeticException on
        // long overflow instead of wrapping.
        require(a >= 1L && b >= 1L && c >= 1L,
                "Volume dimensions must be positive");
        return Math.multiplyExact(Math.multiplyExact(a, b), c);
    }

    private static <T> List<T> boundedCopy(List<T> source, int limit, String label) {
        Objects.requireNonNull(source, label);
        // Checks the reported size first, then counts during iteration, in case the list yields
        // more elements than size() reported.
        require(source.size() <= limit, label + " declared size exceeds budget");
        List<T> result = new ArrayList<>(Math.min(source.size(), limit));
        for (T item : source) {
            require(result.size() < limit, label + " actual size exceeds budget");
            result.add(Objects.requireNonNull(item, label));
        }
        // Catches a list that yields fewer elements than it reported.
        require(result.size() == source.size(), label + " changed during bounded copy");
        // Returns an unmodifiable copy with no nulls.
        return List.copyOf(result);
    }

    private static List<String> canonicalStrings(
            Collection<String> source, String label, boolean allowEmpty) {
        Objects.requireNonNull(source, label);
        // A TreeSet sorts the values and drops duplicates, so ["b","a","a"] becomes ["a","b"].
        TreeSet<String> result = new TreeSet<>();
        for (String value : source) {
            // Null or whitespace-only entries throw; an empty collection is an error only when
            // allowEmpty is false.
            require(value != null && !value.isBlank(), label + " is empty");
            result.add(value);
        }
        require(allowEmpty || !result.isEmpty(), label + " closure is empty");
        return List.copyOf(result);
    }

    private static List<String> canonicalRoots(
            Collection<String> source, String label, boolean allowEmpty) {
        List<String> result = canonicalStrings(source, label, allowEmpty);
        result.forEach(root -> requireRoot(root, label));
        return result;
    }

    private static <E extends Enum<E>> List<E> canonicalEnums(
            Collection<E> source, Class<E> type, String label) {
        Objects.requireNonNull(source, label);
        // Enums sort by declaration order, not by name as the gates in receiptRoot do.
        TreeSet<E> result = new TreeSet<>();
        source.forEach(value -> result.add(Objects.requireNonNull(value, label)));
        return List.copyOf(result);
    }

    private static <T extends Comparable<? super T>> List<T> canonicalComparable(
            Collection<T> source, String label, boolean allowEmpty) {
        Objects.requireNonNull(source, label);
        // Elements that compareTo ranks as equal collapse into one entry.
        TreeSet<T> result = new TreeSet<>();
        source.forEach(value -> result.add(Objects.requireNonNull(value, label)));
        require(allowEmpty || !result.isEmpty(), label + " closure is empty");
        return List.copyOf(result);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

}
