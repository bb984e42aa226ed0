/*
 * Turns a structure template's NBT into one record per authored cell, then checks a natural-ground
 * manifest against those records. inspect reads one part: it validates the palettes, block states
 * and positions, and maps each cell into the world through the building's placement frame. It also
 * records whether that cell is grass, air, or air-or-permitted-vegetation in every palette.
 * resolve then takes all inspected parts, in the manifest's part order, and checks every manifest
 * cell against the ground plane, overlaps, protection, covering structure and the size caps. It
 * returns, per part, the packed world positions of the cells that pass, and any rule broken throws
 * IllegalArgumentException through require.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

final class DtcV4TemplateGroundMask {

  private static final String GRASS_BLOCK = "minecraft:grass_block";
  private static final Set<String> AIR_BLOCKS =
      Set.of(
          "minecraft:air",
          "minecraft:cave_air",
          "minecraft:void_air"
      );
  // Hard size ceilings for the authored cells, the protection mask and the adaptable mask.
  private static final int MAX_AUTHORED_CELLS = 2_000_000;
  private static final int MAX_PROTECTED_CELLS = 262_144;
  private static final int MAX_ADAPTABLE_CELLS = 65_536;

  private DtcV4TemplateGroundMask() {}

  /**
   * Inspects one part of a building. A cell's position is relative to the bounds minimum, so the
   * world point is the frame's transform of minimum plus offset. The resulting cells keep the
   * template's block order, and duplicate positions are kept here so that resolve can reject them.
   */
  static InspectedPart inspect(
      CompoundTag template, CityBuildingMetadataAdapter.LocalBounds bounds,
      DtcV4CatalogTemplatePlan.PlacementFrame frame) {
    Objects.requireNonNull(template, "data-fixed structure NBT");
    Objects.requireNonNull(bounds, "part-local bounds");
    Objects.requireNonNull(frame, "building placement frame");
    List<List<String>> palettes = paletteNames(template);
    ListTag blocks =
        Port211.getList(template, "blocks").orElseThrow(
            () -> new IllegalArgumentException("Structure has no blocks list"));
    require(blocks.size() <= MAX_AUTHORED_CELLS,
        "Structure exceeds the authored-cell mask bound");
    // Bounds are inclusive, so minimum x 2 and maximum x 5 give sizeX 4. The exact arithmetic
    // throws ArithmeticException instead of wrapping on extreme bounds.
    int sizeX = Math.addExact(
        Math.subtractExact(bounds.maximum().x(), bounds.minimum().x()), 1);
    int sizeY = Math.addExact(
        Math.subtractExact(bounds.maximum().y(), bounds.minimum().y()), 1);
    int sizeZ = Math.addExact(
        Math.subtractExact(bounds.maximum().z(), bounds.minimum().z()), 1);
    ArrayList<AuthoredCell> cells = new ArrayList<>(blocks.size());
    for (int index = 0; index < blocks.size(); index++) {
      CompoundTag block = Port211.getCompound(blocks, index).orElseThrow(
          () -> new IllegalArgumentException("Structure blocks are not a compound list"));
      if (!(block.get("state") instanceof IntTag stateTag)) {
        throw new IllegalArgumentException("Structure block has no integer palette state");
      }
      int state = stateTag.getAsInt();
      // Later code reads palette.get(state) from every palette, so the state must be a valid index
      // in each of them.
      for (List<String> palette : palettes) {
        require(state >= 0 && state < palette.size(),
            "Structure block palette state is out of range");
      }
      ListTag position =
          Port211.getList(block, "pos").orElseThrow(
              () -> new IllegalArgumentException("Structure block has no position list"));
      require(position.size() == 3, "Structure block position is not three-dimensional");
      int x = coordinateAt(position, 0, "x");
      int y = coordinateAt(position, 1, "y");
      int z = coordinateAt(position, 2, "z");
      // With sizeX 4, only x values 0 to 3 are accepted, and the same holds for y and z.
      require(x >= 0 && x < sizeX && y >= 0 && y < sizeY && z >= 0 && z < sizeZ,
          "Authored structure cell lies outside its declared part bounds");
      TemplatePoint templatePoint = new TemplatePoint(x, y, z);
      DtcV4CatalogTemplatePlan.WorldPoint world =
          frame.transformWorldPoint(
              new CityBuildingMetadataAdapter.LocalPosition(
                  Math.addExact(bounds.minimum().x(), x),
                  Math.addExact(bounds.minimum().y(), y),
                  Math.addExact(bounds.minimum().z(), z)));
      // Every palette that the authored state can select must independently satisfy the
      // predicate.
      boolean grassInEvery = true;
      boolean airInEvery = true;
      boolean naturalCoverInEvery = true;
      for (List<String> palette : palettes) {
        String name = palette.get(state);
        grassInEvery &= GRASS_BLOCK.equals(name);
        airInEvery &= AIR_BLOCKS.contains(name);
        // Air counts as natural cover, so a cell that is air in every palette also has
        // naturalCoverInEvery set.
        naturalCoverInEvery &=
            AIR_BLOCKS.contains(name) || DtcV4TemplateGroundMaskCatalog.isPermittedVegetationCover(name);
      }
      cells.add(new AuthoredCell(
          templatePoint,
          world,
          grassInEvery,
          airInEvery,
          naturalCoverInEvery,
          block.contains("nbt")));
    }
    return new InspectedPart(List.copyOf(cells));
  }

  /**
   * The parts list must line up index by index with manifest.parts(). Each returned set is
   * unmodifiable, ordered as the manifest rows list the cells, and holds BlockPos.asLong world
   * positions.
   */
  static List<Set<Long>> resolve(
      List<InspectedPart> parts,
      DtcV4TemplateGroundMaskCatalog.BuildingMask manifest,
      int groundY,
      Set<DtcV4CatalogTemplatePlan.WorldPoint> protectedCells) {
    List<InspectedPart> inspected = List.copyOf(Objects.requireNonNull(parts, "inspected template parts"));
    DtcV4TemplateGroundMaskCatalog.BuildingMask expected =
        Objects.requireNonNull(manifest, "bound natural-ground manifest");
    Set<DtcV4CatalogTemplatePlan.WorldPoint> protectedWorld =
        Set.copyOf(Objects.requireNonNull(protectedCells, "protected mission cells"));
    require(inspected.size() == expected.parts().size(),
        "Inspected template closure differs from the natural-ground manifest");
    // Oversize protection input is rejected.
    require(protectedWorld.size() <= MAX_PROTECTED_CELLS,
        "Mission/protection mask exceeds its finite bound");
    // Protected points are packed the same way as AuthoredCell.packedPosition so the two can be
    // compared as longs.
    HashSet<Long> protectedPositions = new HashSet<>(protectedWorld.size());
    for (DtcV4CatalogTemplatePlan.WorldPoint world : protectedWorld) {
      protectedPositions.add(BlockPos.asLong(
          Objects.requireNonNull(world, "protected mission cell").x(),
          world.y(),
          world.z()));
    }

    // Counts how many authored cells, across all parts, land on each packed world position. A
    // manifest cell is accepted only when its count is exactly 1.
    HashMap<Long, Integer> placementClaims = new HashMap<>();
    HashSet<Column> authoredColumns = new HashSet<>();
    long authoredTotal = 0L;
    for (InspectedPart part : inspected) {
      Objects.requireNonNull(part, "inspected template part");
      // The cap applies to the sum over all parts, not to each part alone, and the long total with
      // addExact cannot wrap.
      authoredTotal = Math.addExact(authoredTotal, part.cells().size());
      require(authoredTotal <= MAX_AUTHORED_CELLS,
          "Multipart structure exceeds the authored-cell mask bound");
      for (AuthoredCell cell : part.cells()) {
        placementClaims.merge(cell.packedPosition(), 1, Math::addExact);
        // A column counts as covered when any part places something other than air or natural
        // cover above groundY. For example, a wall block at groundY + 1 disqualifies the grass
        // below it at groundY.
        if (!cell.airInEveryPalette() && !cell.naturalCoverInEveryPalette()
            && cell.world().y() > groundY) {
          authoredColumns.add(new Column(cell.world().x(), cell.world().z()));
        }
      }
    }

    ArrayList<Set<Long>> relations = new ArrayList<>(inspected.size());
    int expectedTotal = 0;
    for (int index = 0; index < inspected.size(); index++) {
      InspectedPart inspectedPart = inspected.get(index);
      DtcV4TemplateGroundMaskCatalog.PartMask expectedPart = expected.parts().get(index);
      require(expectedPart.index() == index,
          "Natural-ground manifest part order differs");
      // Keeps the first cell for each template point and notes repeated points, so a manifest cell
      // that names an ambiguous point fails below.
      HashMap<TemplatePoint, AuthoredCell> byTemplate = new HashMap<>();
      HashSet<TemplatePoint> duplicateTemplates = new HashSet<>();
      for (AuthoredCell cell : inspectedPart.cells()) {
        AuthoredCell previous = byTemplate.putIfAbsent(cell.template(), cell);
        if (previous != null) {
          duplicateTemplates.add(cell.template());
        }
      }

      LinkedHashSet<Long> relation = new LinkedHashSet<>();
      // When the manifest gives no local Y, the relation stays empty, so the count check after the
      // loop requires naturalCellCount to be 0.
      if (expectedPart.localY().isPresent()) {
        int exactY = expectedPart.localY().getAsInt();
        for (DtcV4TemplateGroundMaskCatalog.Row row : expectedPart.rows()) {
          for (int range = 0; range < row.runCount(); range++) {
            // Each run is inclusive, so start 3 and end 5 visit x = 3, 4 and 5 on row z at exactY.
            for (int x = row.start(range); x <= row.end(range); x++) {
              TemplatePoint cellPosition = new TemplatePoint(x, exactY, row.z());
              AuthoredCell cell = byTemplate.get(cellPosition);
              require(cell != null, "Natural-ground manifest references an unauthored cell");
              require(!duplicateTemplates.contains(cellPosition),
                  "Natural-ground manifest references a duplicate part cell");
              long packed = cell.packedPosition();
              require(cell.grassInEveryPalette(),
                  "Natural-ground manifest cell is not exact grass in every palette");
              require(!cell.hasBlockEntityPayload(),
                  "Natural-ground manifest cell gained block-entity NBT");
              require(cell.world().y() == groundY,
                  "Natural-ground manifest cell escaped the declared plane");
              require(placementClaims.getOrDefault(packed, 0) == 1,
                  "Natural-ground manifest cell overlaps another part");
              require(!protectedPositions.contains(packed),
                  "Natural-ground manifest cell entered a protection mask");
              require(!authoredColumns.contains(new Column(cell.world().x(), cell.world().z())),
                  "Natural-ground manifest cell gained structural cover");
              // add returns false when the same world position is already in this part's set,
              // which catches runs that overlap within one part.
              require(relation.add(packed), "Duplicate natural-ground manifest cell inside one part");
              // The running total spans every part, so the adaptable cap bounds the whole
              // building.
              expectedTotal =
                  Math.incrementExact(expectedTotal);
              require(expectedTotal <= MAX_ADAPTABLE_CELLS,
                  "Adaptable template-ground mask exceeds its finite bound");
            }
          }
        }
      }
      // Every manifest cell listed for this part must have been visited and accepted, so the
      // part's count and its rows must agree.
      require(relation.size() == expectedPart.naturalCellCount(),
          "Projected natural-ground part closure is incomplete");
      relations.add(Collections.unmodifiableSet(relation));
    }
    require(expectedTotal == expected.naturalCellCount(),
        "Projected natural-ground building closure is incomplete");
    return List.copyOf(relations);
  }

  /**
   * Accepts either one palette or a palettes list of alternatives, but never both. An alternative
   * entry that is not a list reads as empty and then fails the equal-size check.
   */
  private static List<List<String>> paletteNames(CompoundTag template) {
    ArrayList<List<String>> palettes = new ArrayList<>();
    Port211.getList(template, "palette").ifPresent(value -> palettes.add(readPalette(value)));
    Port211.getList(template, "palettes").ifPresent(value -> {
      require(palettes.isEmpty(), "Structure declares both palette and palettes");
      for (int paletteIndex = 0; paletteIndex < value.size(); paletteIndex++) {
        palettes.add(readPalette(WgNbt.getList(value, paletteIndex).orElseGet(ListTag::new)));
      }
    });
    require(!palettes.isEmpty(), "Structure has no palette data");
    // All palettes must have this many states, so one state index selects a matching entry in
    // each.
    int stateCount = palettes.getFirst().size();
    // An empty palette is accepted only as a single palette with no blocks and no entities.
    if (stateCount == 0) {
      // A missing blocks or entities list maps to false here, so both lists must be present and
      // empty.
      require(Port211.getList(template, "palette").isPresent()
              && !template.contains("palettes")
              && Port211.getList(template, "blocks").map(ListTag::isEmpty).orElse(false)
              && Port211.getList(template, "entities").map(ListTag::isEmpty).orElse(false),
          "Structure palette is empty");
    }
    for (List<String> palette : palettes) {
      require(palette.size() == stateCount, "Structure palettes have different state counts");
    }
    return List.copyOf(palettes);
  }

  private static List<String> readPalette(ListTag palette) {
    ArrayList<String> names = new ArrayList<>(palette.size());
    for (int entryIndex = 0; entryIndex < palette.size(); entryIndex++) {
      CompoundTag entry = Port211.getCompound(palette, entryIndex).orElseThrow(
          () -> new IllegalArgumentException("Structure palette is not a compound list"));
      // A missing Name reads as the empty string and is then rejected as blank.
      String name = Port211.getString(entry, "Name").orElse("");
      require(!name.isBlank(), "Structure palette state has no block name");
      names.add(name);
    }
    return List.copyOf(names);
  }

  private static int coordinateAt(ListTag position, int index, String axis) {
    // Only IntTag coordinates are accepted, so a position stored as doubles or other numeric tags
    // is rejected.
    if (position.get(index) instanceof IntTag coordinate) {
      return coordinate.getAsInt();
    }
    throw new IllegalArgumentException("Structure block position " + axis + " is not an integer");
  }

  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  record AuthoredCell(
      TemplatePoint template,
      DtcV4CatalogTemplatePlan.WorldPoint world,
      boolean grassInEveryPalette,
      boolean airInEveryPalette,
      boolean naturalCoverInEveryPalette,
      boolean hasBlockEntityPayload) {
    AuthoredCell {
      Objects.requireNonNull(template, "authored template cell");
      Objects.requireNonNull(world, "authored world cell");
    }

    /**
     * The same packed long is used as the key for placement claims, the protection lookup and the
     * returned sets.
     */
    long packedPosition() {
      return BlockPos.asLong(world.x(), world.y(), world.z());
    }
  }

  record InspectedPart(List<AuthoredCell> cells) {
    InspectedPart {
      cells = List.copyOf(Objects.requireNonNull(cells, "authored template cells"));
    }
  }

  /**
   * Template-relative coordinates inside one part, used only to look up manifest rows.
   */
  private record TemplatePoint(int x, int y, int z) {}
  /**
   * A world x/z column, ignoring height.
   */
  private record Column(int x, int z) {}
}
