/*
 * Chooses surface materials and block ids for V4 road columns and builds the block palette they
 * need. materialFor turns a surface band and block position into a material using fixed modular
 * patterns, so the same position always gets the same material. normalFootpathRole maps footpath
 * materials onto material roles. normalVanillaBlockId maps each role to a block id.
 * resolveNormalPalette builds one slot per role in NORMAL_ROLES, plus optional bottom-slab slots.
 * It gives each slot a single candidate block and hands the set to MaterialPaletteResolver to
 * check against the supplied probe.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.materialization.ExactBlockStateProbe;
import com.ixnovik.roadnetwork.materialization.MaterialCandidate;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteResolver;
import com.ixnovik.roadnetwork.materialization.MaterialResolutionLimits;
import com.ixnovik.roadnetwork.materialization.MaterialResolutionResult;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Deterministic surface materials and block palette for V4 road columns. */
public final class V4RoadSurfacePalette {
  /**
   * Each role here becomes one full-block slot, and this list order sets the slot order passed to
   * the resolver. Every role listed has a case in normalVanillaBlockId.
   */
  private static final List<MaterialRole> NORMAL_ROLES =
      List.of(
          MaterialRole.EXCAVATED_AIR,
          MaterialRole.ROAD_SUBGRADE,
          MaterialRole.ROAD_SURFACE,
          MaterialRole.TRAIL_SURFACE,
          MaterialRole.ROAD_MARKING,
          MaterialRole.GATEWAY_PAVING,
          MaterialRole.ROAD_FOOTPATH,
          MaterialRole.ROAD_FOOTPATH_CRACKED,
          MaterialRole.ROAD_FOOTPATH_PATCHED,
          MaterialRole.BRIDGE_DECK,
          MaterialRole.BRIDGE_RAIL,
          MaterialRole.BRIDGE_ABUTMENT,
          MaterialRole.BRIDGE_PIER,
          MaterialRole.TUNNEL_FLOOR,
          MaterialRole.TUNNEL_LINING,
          MaterialRole.TUNNEL_LIGHT,
          MaterialRole.TUNNEL_PORTAL);
  /**
   * Each role here also gets a BOTTOM_SLAB slot when graded slabs are requested, and each has a
   * case in gradedBridgeSlabId.
   */
  private static final List<MaterialRole> GRADED_BRIDGE_SLAB_ROLES =
      List.of(
          MaterialRole.BRIDGE_DECK,
          MaterialRole.ROAD_SURFACE,
          MaterialRole.ROAD_MARKING,
          MaterialRole.ROAD_FOOTPATH,
          MaterialRole.ROAD_FOOTPATH_CRACKED,
          MaterialRole.ROAD_FOOTPATH_PATCHED);

  public enum SurfaceMaterial {
    DARK_ASPHALT,
    ASPHALT_REPAIR,
    FADED_CENTER_MARKING,
    FADED_TO_ASPHALT,
    WORN_PAVING,
    CRACKED_PAVING,
    PATCHED_PAVING
  }

  private V4RoadSurfacePalette() {}

  public static SurfaceMaterial materialFor(V4FirstConnectionPlan.RoadColumn column) {
    Objects.requireNonNull(column, "column");
    return materialFor(column.blockX(), column.blockZ(), column.surfaceKind());
  }

  public static SurfaceMaterial materialFor(
      int blockX, int blockZ, V4FirstConnectionPlan.SurfaceKind surfaceKind) {
    Objects.requireNonNull(surfaceKind, "surfaceKind");
    return switch (surfaceKind) {
      case LEFT_ASPHALT, RIGHT_ASPHALT ->
          Math.floorMod(blockX, 17) == 5 && Math.floorMod(blockZ, 5) == 0
              ? SurfaceMaterial.ASPHALT_REPAIR
              : SurfaceMaterial.DARK_ASPHALT;
      case CENTER_MARKING ->
          Math.floorMod(blockX, 9) <= 1
              ? SurfaceMaterial.FADED_TO_ASPHALT
              : SurfaceMaterial.FADED_CENTER_MARKING;
      case LEFT_FOOTPATH, RIGHT_FOOTPATH ->
          Math.floorMod(blockX, 23) == 7 && Math.floorMod(blockZ, 5) == 0
              ? SurfaceMaterial.CRACKED_PAVING
              : Math.floorMod(blockX + 2L * blockZ, 31L) == 4
                  ? SurfaceMaterial.PATCHED_PAVING
                  : SurfaceMaterial.WORN_PAVING;
    };
  }

  public static MaterialRole normalFootpathRole(int blockX, int blockZ) {
    // LEFT_FOOTPATH stands for both footpath sides, since materialFor handles them in one case.
    // That branch yields only the three paving materials, so default is reached only if the branch
    // changes.
    return switch (materialFor(blockX, blockZ, V4FirstConnectionPlan.SurfaceKind.LEFT_FOOTPATH)) {
      case WORN_PAVING -> MaterialRole.ROAD_FOOTPATH;
      case CRACKED_PAVING -> MaterialRole.ROAD_FOOTPATH_CRACKED;
      case PATCHED_PAVING -> MaterialRole.ROAD_FOOTPATH_PATCHED;
      default ->
          throw new IllegalStateException("V4 footpath selected a carriageway material");
    };
  }

  /** Full-block id used for a material role in the normal palette. */
  public static String normalVanillaBlockId(MaterialRole role) {
    Objects.requireNonNull(role, "role");
    // Several roles share one id, for example ROAD_SURFACE, GATEWAY_PAVING, BRIDGE_DECK and
    // TUNNEL_FLOOR. Roles outside NORMAL_ROLES throw.
    return switch (role) {
      case EXCAVATED_AIR -> "minecraft:air";
      case ROAD_SUBGRADE -> "minecraft:stone";
      case ROAD_SURFACE -> "b7_roads:asphalt";
      case TRAIL_SURFACE -> "minecraft:coarse_dirt";
      case ROAD_MARKING -> "b7_roads:asphalt_marking";
      case GATEWAY_PAVING -> "b7_roads:asphalt";
      case ROAD_FOOTPATH -> "b7_roads:sidewalk";
      case ROAD_FOOTPATH_CRACKED -> "b7_roads:sidewalk_cracked";
      case ROAD_FOOTPATH_PATCHED -> "b7_roads:sidewalk_broken";
      case BRIDGE_DECK -> "b7_roads:asphalt";
      case BRIDGE_RAIL, BRIDGE_ABUTMENT -> "minecraft:stone_bricks";
      case BRIDGE_PIER -> "minecraft:cobblestone";
      case TUNNEL_FLOOR -> "b7_roads:asphalt";
      case TUNNEL_LINING -> "minecraft:stone_bricks";
      case TUNNEL_LIGHT -> "minecraft:sea_lantern";
      case TUNNEL_PORTAL -> "minecraft:cracked_stone_bricks";
      default ->
          throw new IllegalArgumentException("role is not part of the V4 road surface palette: "
              + role);
    };
  }

  public static MaterialResolutionResult resolveNormalPalette(ExactBlockStateProbe exactProbe) {
    return resolveNormalPalette(exactProbe, false);
  }

  /** Normal palette plus bottom-slab variants for the graded bridge slab roles. */
  public static MaterialResolutionResult resolveNormalPaletteWithGradedBridgeSlabs(
      ExactBlockStateProbe exactProbe) {
    return resolveNormalPalette(exactProbe, true);
  }

  private static MaterialResolutionResult resolveNormalPalette(
      ExactBlockStateProbe exactProbe, boolean gradedBridgeSlabs) {
    Objects.requireNonNull(exactProbe, "exactProbe");
    // The slot count is 17 full-block slots, or 23 when the six graded slab slots are added.
    var slots = new ArrayList<MaterialSlot>();
    NORMAL_ROLES.stream().map(MaterialSlot::fullBlock).forEach(slots::add);
    if (gradedBridgeSlabs) {
      GRADED_BRIDGE_SLAB_ROLES.stream()
          .map(role -> new MaterialSlot(role, MaterialVariant.BOTTOM_SLAB))
          .forEach(slots::add);
    }
    // LinkedHashMap keeps the candidate map in the same order as slots.
    var candidates = new LinkedHashMap<MaterialSlot, List<MaterialCandidate>>();
    for (var slot : slots) {
      boolean slab = slot.variant() == MaterialVariant.BOTTOM_SLAB;
      // Each slot gets exactly one candidate. Slab candidates use the slab id and fix the block
      // state to a bottom, non-waterlogged slab, and full blocks carry no state properties.
      candidates.put(
          slot,
          List.of(
              new MaterialCandidate(
                  slot,
                  0,
                  slab ? gradedBridgeSlabId(slot.role()) : normalVanillaBlockId(slot.role()),
                  slab ? Map.of("type", "bottom", "waterlogged", "false") : Map.of(),
                  "dtc-v4-existing-vanilla-road-palette")));
    }
    // The limits are sized from the slot count, so a single resolver call covers every slot built
    // above.
    return new MaterialPaletteResolver(
            new MaterialResolutionLimits(slots.size(), 1, slots.size()))
        .resolveSlots(slots, candidates, exactProbe);
  }

  /**
   * Only the six GRADED_BRIDGE_SLAB_ROLES have slab ids, and ROAD_SURFACE and BRIDGE_DECK share
   * one. Any other role throws.
   */
  private static String gradedBridgeSlabId(MaterialRole role) {
    return switch (role) {
      case ROAD_SURFACE, BRIDGE_DECK -> "b7_roads:asphalt_slab";
      case ROAD_MARKING -> "b7_roads:asphalt_marking_slab";
      case ROAD_FOOTPATH,
              ROAD_FOOTPATH_CRACKED,
              ROAD_FOOTPATH_PATCHED ->
          "b7_roads:sidewalk_slab";
      default -> throw new IllegalArgumentException("no graded bridge slab for role: " + role);
    };
  }
}
