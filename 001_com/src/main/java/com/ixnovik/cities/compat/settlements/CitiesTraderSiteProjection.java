/*
 * Builds one validated trader Site for each capital's primary trader. It finds the trader's
 * placement and catalog building, then reads that building's source JSON metadata for anchors,
 * clearance, bounds and entrances. Local coordinates become world coordinates in one of two ways:
 * a plain chunk-origin translation when no V4 slice is given, or a V4 PlacementFrame that can
 * rotate and offset. That one choice feeds the settlement box, the POI, the footprint chunks and
 * the masonry proof, which is decoded from pinned NBT parts whose SHA-256 digests are checked.
 * Both projection entry points refuse to run unless the layout's catalog root equals the snapshot
 * signature.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Projects each capital's primary trader into a settlement record, a trader POI,
 * a chunk footprint and a proof made of the building's source masonry cells.
 */
final class CitiesTraderSiteProjection {
  /** Dimension every projected record lives in. */
  private static final String DIMENSION = "minecraft:overworld";
  /** Block names counted as structural masonry. */
  private static final Pattern MASONRY = Pattern.compile(
      "minecraft:(?:bricks|.*_bricks|.*_planks|.*_concrete|.*_terracotta|"
          + "terracotta|.*_wool|glass|.*_stained_glass|quartz_block|.*_quartz_block|"
          + "iron_block|gold_block|polished_.*|smooth_.*|cobblestone)");

  /**
   * Only static members are used, so no instance is ever created.
   */
  private CitiesTraderSiteProjection() {}

  /**
   * Project every stored capital trader in stable biome-role order.
   */
  static List<Site> project(
      CapitalSettlementLayout layout, CatalogSnapshot snapshot) {
    // Metadata lookups and template digests only line up with the catalog the world was laid out
    // against, so a mismatch throws before any capital is read.
    if (!layout.catalogRootSha256().equals(snapshot.signature())) {
      throw new IllegalArgumentException(
          "Trader projection requires the world's exact catalog pin");
    }
    // Stream sorting is stable, so capitals with the same biome role keep their layout order. A
    // null slice selects the untransformed native-placement path in project.
    return layout.capitals().stream()
        .sorted(Comparator.comparingInt(city -> city.biomeRole().ordinal()))
        .map(city -> project(layout, city, snapshot, null)).toList();
  }

  /**
   * Same as project, except each capital receives the slice stored under its primary trader's
   * placement id. A capital with no entry gets null and falls back to the native-placement path.
   * Map.copyOf rejects null keys and values.
   */
  static List<Site> projectV4(
      CapitalSettlementLayout layout,
      CatalogSnapshot snapshot,
      Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
    Objects.requireNonNull(layout, "capital layout");
    Objects.requireNonNull(snapshot, "catalog snapshot");
    final var persisted = Map.copyOf(Objects.requireNonNull(slices, "V4 building slices"));
    if (persisted.isEmpty()) {
      throw new IllegalArgumentException("V4 trader projection requires building slices");
    }
    if (!layout.catalogRootSha256().equals(snapshot.signature())) {
      throw new IllegalArgumentException(
          "Trader projection requires the world's exact catalog pin");
    }
    return layout.capitals().stream()
        .sorted(Comparator.comparingInt(city -> city.biomeRole().ordinal()))
        .map(city -> project(layout, city, snapshot, persisted.get(city.primaryTrader().placementId())))
        .toList();
  }

  /** Widens each trader settlement box to cover its non-regional mission POIs. */
  static List<Site> withMissionEnvelope(
      List<Site> traderSites, List<CitiesMissionPoiProjection.Site> missionSites) {
    Objects.requireNonNull(traderSites, "trader sites");
    Objects.requireNonNull(missionSites, "mission sites");
    // For each site, gathers the world bounds of the missions that are not regional and belong to
    // the same settlement UUID. It then rebuilds only the SettlementRecord, copying every field
    // except the widened bounds.
    return List.copyOf(traderSites.stream()
        .map(site -> {
          final var settlement = site.settlement();
          final var bounds = envelope(settlement.worldBounds(), missionSites.stream()
              .filter(mission -> !mission.regional()
                  && mission.settlementUuid().equals(settlement.settlementUuid()))
              .map(mission -> mission.poi().worldBounds()).toList());
          // An unchanged box hands back the same Site instance, so sites with no contributing
          // missions pass through untouched.
          if (bounds.equals(settlement.worldBounds())) { return site; }
          return new Site(site.occurrenceId(), site.siteId(), site.identity(),
              new SettlementRecord(settlement.settlementUuid(), settlement.size(),
                  settlement.dimension(), bounds, settlement.generationSeed(),
                  settlement.poiUuids(), settlement.traderPoiUuid(), settlement.roadPlan()),
              site.poi(), site.footprint(), site.masonry());
        }).toList());
  }

  /**
   * Takes the component-wise minimum of the mins and maximum of the maxes. Example: base
   * (0,-64,0)-(31,319,31) with a mission box (40,70,-5)-(50,80,5) gives (0,-64,-5)-(50,319,31). An
   * empty list returns a box equal to base, and a null member throws.
   */
  static BlockBox envelope(BlockBox base, List<BlockBox> missionBounds) {
    Objects.requireNonNull(base, "base box");
    var range = new int[]{base.minX(), base.minY(), base.minZ(),
        base.maxX(), base.maxY(), base.maxZ()};
    for (var bounds : missionBounds) {
      range[0] = Math.min(range[0], Objects.requireNonNull(bounds, "member box").minX());
      range[1] = Math.min(range[1], bounds.minY());
      range[2] = Math.min(range[2], bounds.minZ());
      range[3] = Math.max(range[3], bounds.maxX());
      range[4] = Math.max(range[4], bounds.maxY());
      range[5] = Math.max(range[5], bounds.maxZ());
    }
    return new BlockBox(range[0], range[1], range[2], range[3], range[4], range[5]);
  }

  static boolean keepsLegacyCapitalBox(
      String legacyRoot, String materializedRoot, Optional<String> existingRoot) {
    Objects.requireNonNull(legacyRoot, "legacy root");
    Objects.requireNonNull(materializedRoot, "enveloped root");
    Objects.requireNonNull(existingRoot, "persisted root");
    // True only when the two roots differ and a persisted root exists that equals the legacy root.
    // Example: legacy "a", materialized "b", persisted "a" gives true. With nothing persisted, or
    // with legacy equal to materialized, it gives false.
    return !legacyRoot.equals(materializedRoot) && existingRoot.filter(legacyRoot::equals).isPresent();
  }

  static Map<String, DtcV4TraderSafezone.Overlay> safezonesV4(
      CapitalSettlementLayout layout,
      Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
    // Capitals whose trader has no slice, or for which DtcV4TraderSafezone.plan yields nothing,
    // are left out. The TreeMap only collects entries by city id, because Map.copyOf does not keep
    // its order.
    final var result = new TreeMap<String, DtcV4TraderSafezone.Overlay>();
    for (var city : layout.capitals()) {
      final var slice = slices.get(city.primaryTrader().placementId());
      if (slice != null) {
        DtcV4TraderSafezone.plan(slice).ifPresent(overlay -> result.put(city.id(), overlay));
      }
    }
    return Map.copyOf(result);
  }

  static TraderSafezoneGeometry settlementsGeometry(
      DtcV4TraderSafezone.Geometry geometry) {
    // Only the trader area and the bunker interior are converted to maximum-exclusive AABBs. The
    // gate, lamp, generator and hatch data pass through unchanged.
    return new TraderSafezoneGeometry(geometry.version(), exclusiveCells(geometry.area()),
        geometry.gateMaster(), geometry.gateFacing(), geometry.lamps(), geometry.generator(),
        geometry.bunkerHatch(), geometry.bunkerHideAnchor(), exclusiveCells(geometry.bunkerInterior()));
  }

  /** The persisted box is inclusive; Minecraft collision boxes are maximum-exclusive. */
  private static AABB exclusiveCells(
      DtcV4CatalogTemplatePlan.WorldBox box) {
    // Adding 1.0 to each max covers the last inclusive block. Example: X 10..12 becomes
    // 10.0..13.0, which spans three whole blocks.
    return new AABB(box.minX(), box.minY(), box.minZ(),
        box.maxX() + 1.0D, box.maxY() + 1.0D, box.maxZ() + 1.0D);
  }

  /**
   * Each lookup below throws if its input is missing or inconsistent, so a Site is only returned
   * after every cross-check holds. A non-null slice switches every coordinate conversion to the V4
   * frame.
   */
  private static Site project(CapitalSettlementLayout layout, CapitalCity city,
          CatalogSnapshot snapshot,
          DtcV4CatalogTemplatePlan.BuildingSlice slice) {
    final var trader = city.primaryTrader();
    // A trader whose placement id is not among the city's buildings ends in
    // NoSuchElementException.
    final var placement = city.buildings().stream()
        .filter(value -> value.placementId().equals(trader.placementId())).findFirst().orElseThrow();
    final var building = snapshot.buildings().stream()
        .filter(value -> value.id().toString().equals(trader.buildingId())).findFirst().orElseThrow();
    final var metadata = JsonParser.parseString(building.sourceJson()).getAsJsonObject();
    // The reduce throws as soon as a second anchor carries the same id. orElseThrow covers the
    // case where no anchor matches.
    final var anchor = metadata.getAsJsonArray("trader_anchors").asList().stream()
        .map(JsonElement::getAsJsonObject)
        .filter(value -> trader.traderAnchorId().equals(value.get("anchor_id").getAsString()))
        .reduce((first, second) -> { throw new IllegalArgumentException("Duplicate trader anchor"); })
        .orElseThrow();
    final var local = point(anchor.getAsJsonObject("position"));
    // Converts the placement's top-left chunk to block coordinates, for example chunk 3 to block
    // 48. multiplyExact throws instead of wrapping on overflow.
    final int originX = Math.multiplyExact(city.absoluteChunkX(placement.topLeft()), 16);
    final int originZ = Math.multiplyExact(city.absoluteChunkZ(placement.topLeft()), 16);
    final var frame = slice == null
        ? null
        : requireV4Frame(snapshot, city, placement, building, metadata, slice, originX, originZ);
    // In the native path, world Y is back-solved from the stored trader Y minus the anchor's local
    // Y, for example 70 - 6 = 64. That is why Y is left out of the check below.
    final int originY = frame == null
        ? Math.subtractExact(trader.traderPosition().y(), local.y()) : frame.localZeroWorldY();
    if (!trader.buildingId().equals(anchor.get("building_id").getAsString())) {
      throw new IllegalArgumentException("Trader anchor references another building");
    }
    // Without a frame, the stored trader X and Z must equal the chunk origin plus the local
    // anchor, for example 48 + 5 = 53, so any rotated or shifted legacy placement is rejected.
    if (frame == null && (trader.traderPosition().x()
            != Math.addExact(originX, local.x())
        || trader.traderPosition().z()
        != Math.addExact(originZ, local.z()))) {
      throw new IllegalArgumentException(
          "Trader anchor is not the exact unrotated native placement");
    }
    final var clearance = anchor.getAsJsonObject("required_free_space");
    // Each clearance dimension must lie in 1..16 inclusive. width and depth stay mutable because
    // the V4 branch recomputes them.
    int width = positive(clearance, "width");
    final int height = positive(clearance, "height");
    int depth = positive(clearance, "depth");
    final var position = frame == null
        ? world(trader.traderPosition()) : world(frame.transformWorldPoint(local(local)));
    final BlockBox area;
    // The box is centred on the anchor horizontally and rises from the anchor's Y. Width 5 at X 53
    // gives 51..55. Width 4 gives 51..54, so the odd extra cell of an even width falls on the +X
    // side.
    if (frame == null) {
      final int minX = Math.subtractExact(position.x(), width / 2);
      final int minZ = Math.subtractExact(position.z(), depth / 2);
      area = new BlockBox(minX, position.y(), minZ, Math.addExact(minX, width - 1),
          Math.addExact(position.y(), height - 1), Math.addExact(minZ, depth - 1));
    } else {
      // The same local box is pushed through the frame. Width and depth are then measured from the
      // resulting world box, so the anchor's dimensions describe the box actually stored.
      final var transformed = frame.transformWorldBounds(new CityBuildingMetadataAdapter.LocalBounds(
          new CityBuildingMetadataAdapter.LocalPosition(
              Math.subtractExact(local.x(), width / 2), local.y(),
              Math.subtractExact(local.z(), depth / 2)),
          new CityBuildingMetadataAdapter.LocalPosition(
              Math.addExact(Math.subtractExact(local.x(), width / 2), width - 1),
              Math.addExact(local.y(), height - 1),
              Math.addExact(Math.subtractExact(local.z(), depth / 2), depth - 1))));
      area = blockBox(transformed);
      width = Math.addExact(Math.subtractExact(area.maxX(), area.minX()), 1);
      depth = Math.addExact(Math.subtractExact(area.maxZ(), area.minZ()), 1);
    }
    // The tier sets both the anchor's type string and the MacroPlanTraderChain tier.
    final int tier = CityMissionTierPolicy.traderTier(city.biomeRole());
    final var intendedArea = new WorldTraderArea(
        "b7_cities:clearance/" + trader.traderAnchorId(),
        "minecraft:overworld", area, "");
    final var worldAnchor = new WorldTraderAnchor(trader.traderAnchorId(), position,
        rotateYaw(anchor.get("body_yaw").getAsDouble(), frame),
        rotateYaw(anchor.get("head_yaw").getAsDouble(), frame),
        "dtc_macro_plan_tier_" + tier, trader.buildingId(), width, height, depth, intendedArea);
    // Settlement and trader POI UUIDs come only from the city id, so repeated projections of the
    // same capital produce identical ids. The entity UUID is derived from the settlement UUID.
    final var settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(city.id());
    final var traderPoiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(city.id());
    final var traderIdentity = new MacroPlanTraderChain.Trader(tier, settlementUuid,
        traderPoiUuid, TraderIdentity.entityUuid(settlementUuid), worldAnchor);
    // The three metadata boxes use the same origin or frame as the trader anchor, so all POI
    // geometry shares one coordinate system.
    final var bounds = bounds(metadata.getAsJsonObject("bounds"), originX, originY, originZ, frame);
    final var propertyBounds = bounds(metadata.getAsJsonObject("property_bounds"),
        originX, originY, originZ, frame);
    final var missionBounds = bounds(metadata.getAsJsonObject("mission_bounds"),
        originX, originY, originZ, frame);
    // Each entrance position is translated or frame-transformed. Its facing is rotated only when a
    // frame exists.
    final var entrances = metadata.getAsJsonArray("entrances").asList().stream().map(node -> {
      final var entrance = node.getAsJsonObject();
      return new WorldAnchor(entrance.get("anchor_id").getAsString(),
          translate(point(entrance.getAsJsonObject("position")), originX, originY, originZ, frame),
          transformDirection(entrance.get("facing").getAsString(), frame));
    }).toList();
    // Some entrance must carry the saved entrance anchor id. Without a frame its world position
    // must also equal the saved entrance position exactly; with a frame only the id is compared.
    if (entrances.stream().noneMatch(entrance -> entrance.anchorId()
        .equals(trader.entranceAnchorId()) && (frame != null
        || entrance.position().equals(world(trader.entrancePosition()))))) {
      throw new IllegalArgumentException("Saved trader entrance differs from pinned metadata");
    }
    // The rotation ordinal is 0 on the native path.
    final var poi = new PoiRecord(traderPoiUuid, settlementUuid, trader.buildingId(), DIMENSION,
        bounds, propertyBounds, missionBounds, entrances, List.of(), List.of(), List.of(), List.of(),
        List.of("trader_hub"), List.of(), List.of(), worldAnchor, null,
        frame == null ? 0 : frame.rotation().ordinal(), false, layout.worldSeed(), 1, 5);
    // The frame's offset from the chunk-aligned origin shifts the whole city rectangle.
    // requireV4Frame keeps each offset strictly below 16 blocks.
    final int translationX = frame == null ? 0 : Math.subtractExact(frame.originX(), originX);
    final int translationZ = frame == null ? 0 : Math.subtractExact(frame.originZ(), originZ);
    // The settlement box spans the full block range of every city chunk. Chunk X 3..5 gives blocks
    // 48..95, and the vertical range is fixed at -64..319.
    final int minX = city.shape().chunks().stream().mapToInt(
            chunk -> Math.addExact(
                Math.multiplyExact(city.absoluteChunkX(chunk), 16), translationX))
        .min().orElseThrow();
    final int maxX = city.shape().chunks().stream().mapToInt(
            chunk -> Math.addExact(
                Math.addExact(Math.multiplyExact(city.absoluteChunkX(chunk), 16), 15),
                translationX))
        .max().orElseThrow();
    final int minZ = city.shape().chunks().stream().mapToInt(
            chunk -> Math.addExact(
                Math.multiplyExact(city.absoluteChunkZ(chunk), 16), translationZ))
        .min().orElseThrow();
    final int maxZ = city.shape().chunks().stream().mapToInt(
            chunk -> Math.addExact(
                Math.addExact(Math.multiplyExact(city.absoluteChunkZ(chunk), 16), 15),
                translationZ))
        .max().orElseThrow();
    final var settlement = new SettlementRecord(settlementUuid, SettlementSize.CITY, DIMENSION,
        new BlockBox(minX, -64, minZ, maxX, 319, maxZ), layout.worldSeed(), List.of(traderPoiUuid),
        traderPoiUuid);
    // Native placements use their own footprint chunks made absolute. V4 uses the slice's affected
    // chunks, sorted in both cases.
    final var footprint = frame == null
        ? placement.footprint().stream().sorted()
        .map(chunk -> new CityChunk(city.absoluteChunkX(chunk), city.absoluteChunkZ(chunk))).toList()
        : slice.affectedChunks().stream().sorted()
        .map(chunk -> new CityChunk(chunk.x(), chunk.z())).toList();
    // The masonry list is built from the same origin or frame that placed the anchor and bounds.
    final var masonry = frame == null
        ? immutableCells(building, metadata, snapshot, originX, originY, originZ)
        : immutableCells(building, metadata, snapshot, frame);
    // The proof needs at least 16 cells spread over at least min(2, footprint size) distinct
    // chunks, so a one-chunk footprint needs only one. floorDiv maps X = -1 to chunk -1 rather
    // than 0.
    if (masonry.size() < 16
        || masonry.stream().map(cell ->
            new CityChunk(
                Math.floorDiv(cell.position().x(), 16),
                Math.floorDiv(cell.position().z(), 16))).distinct().count()
        < Math.min(2, footprint.size())) {
      throw new IllegalArgumentException(
          "Trader lacks a sufficient immutable structural registration predicate");
    }
    // The Site constructor then checks that every masonry cell and every clearance chunk lies
    // inside the footprint.
    return new Site(city.id(), trader.id(), traderIdentity, settlement, poi, footprint, masonry);
  }

  /** Only source structure masonry is used; it is never fabricated from bounds or air. */
  static List<Cell> immutableCells(BuildingDefinition definition, JsonObject metadata,
      CatalogSnapshot snapshot, int originX, int originY,
      int originZ) {
    // Native path: a plain translation with zero quarter turns, so block-state properties are
    // copied unchanged.
    return immutableCells(definition, metadata, snapshot, local -> new CityBlockPoint(
        Math.addExact(originX, local.x()), Math.addExact(originY, local.y()),
        Math.addExact(originZ, local.z())), 0);
  }

  private static List<Cell> immutableCells(BuildingDefinition definition, JsonObject metadata,
      CatalogSnapshot snapshot, DtcV4CatalogTemplatePlan.PlacementFrame frame) {
    // V4 path: points go through the frame, and properties are rotated by the frame's rotation
    // ordinal.
    return immutableCells(definition, metadata, snapshot, local -> {
      final var transformed = frame.transformWorldPoint(local(local));
      return new CityBlockPoint(transformed.x(), transformed.y(), transformed.z());
    }, frame.rotation().ordinal());
  }

  /**
   * Walks the metadata's structure parts in order and resolves each part's template by index and
   * digest. It decodes the template, keeps qualifying masonry blocks, offsets them by the part's
   * min corner, and maps them to world through transform.
   */
  private static List<Cell> immutableCells(BuildingDefinition definition, JsonObject metadata,
      CatalogSnapshot snapshot, PointTransform transform,
      int quarterTurns) {
    final var result = new ArrayList<Cell>();
    for (JsonElement node : metadata.getAsJsonArray("structure_parts")) {
      final var part = node.getAsJsonObject();
      final var expectedSha256 = part.get("sha256").getAsString();
      final var template = sourceTemplate(snapshot, definition.id(),
          part.get("index").getAsInt(), expectedSha256, "Trader source template");
      final byte[] bytes = template.compressedPayload();
      // This hashes the payload bytes themselves, so a template whose bytes differ from the
      // declared digest is rejected even though its recorded sha256 matched.
      if (!expectedSha256.equals(sha256(bytes))) {
        throw new IllegalArgumentException("Trader source NBT digest mismatch");
      }
      final var partMin = point(part.getAsJsonObject("bounds").getAsJsonObject("min"));
      try {
        // Decompression is capped at 64 MiB through NbtAccounter. Catalog211Remap.convertStructure
        // is applied before palette and blocks are read.
        final var payload = Catalog211Remap.convertStructure(NbtIo.readCompressed(
            new ByteArrayInputStream(bytes), NbtAccounter.create(64L * 1024L * 1024L)));
        // A missing palette or blocks list throws NoSuchElementException, which the IOException
        // handler below does not wrap.
        final var palette = Port211.getList(payload, "palette").orElseThrow();
        final var blocks = Port211.getList(payload, "blocks").orElseThrow();
        for (Tag rawBlock : blocks) {
          final var block = (CompoundTag) rawBlock;
          final var state = (CompoundTag) palette.get(
              Port211.getInt(block, "state").orElseThrow().intValue());
          final var name = Port211.getString(state, "Name").orElseThrow();
          // Skips blocks that carry block-entity "nbt", names that do not fully match MASONRY
          // (stone_bricks matches, plain stone does not), and blocks B7Korrekturen.geaendert
          // reports for this template and digest.
          if (block.contains("nbt") || !MASONRY.matcher(name).matches()
              || B7Korrekturen.geaendert(template, expectedSha256, block)) continue;
          final var position = Port211.getList(block, "pos").orElseThrow();
          final int x = Port211.getInt(position, 0).orElseThrow().intValue() + partMin.x();
          final int y = Port211.getInt(position, 1).orElseThrow().intValue() + partMin.y();
          final int z = Port211.getInt(position, 2).orElseThrow().intValue() + partMin.z();
          if (y < 2) continue; // cells below local y 2 are not counted
          // A TreeMap keeps property keys in sorted order before any rotation.
          final var properties = new TreeMap<String, String>();
          Port211.getCompound(state, "Properties")
              .ifPresent(values -> values.getAllKeys().forEach(key -> properties.put(key,
                  Port211.getString(values, key).orElseThrow())));
          result.add(new Cell(
              transform.transform(new CityBlockPoint(x, y, z)), name,
              transformProperties(properties, quarterTurns)));
        }
      } catch (IOException exception) {
        throw new IllegalArgumentException("Could not decode pinned trader NBT", exception);
      }
    }
    // Cells come out in part order, then in each part's block-list order.
    return List.copyOf(result);
  }

  private static DtcV4CatalogTemplatePlan.PlacementFrame requireV4Frame(
      CatalogSnapshot snapshot, CapitalCity city, CityBuildingPlacement placement,
      BuildingDefinition building, JsonObject metadata,
      DtcV4CatalogTemplatePlan.BuildingSlice slice,
      int originX, int originZ) {
    // Offsets measure how far the frame origin sits from the placement's chunk-aligned origin.
    final var frame = Objects.requireNonNull(slice, "V4 trader building slice").frame();
    final int offsetX = Math.subtractExact(frame.originX(), originX);
    final int offsetZ = Math.subtractExact(frame.originZ(), originZ);
    // The local road-surface Y from metadata must map through the frame onto the slice's world
    // road Y, which in turn must equal the city ground Y.
    final var roadSurfaceY = metadata.getAsJsonObject("road_frontage")
        .get("road_surface_y").getAsInt();
    final var rotationAllowed = metadata.getAsJsonArray("allowed_rotations").asList()
        .stream().anyMatch(node -> node.getAsString().equals(frame.rotation().name()));
    // All conditions must hold at once. These cover the same catalog and building, a source
    // envelope exactly the placement's chunk size in blocks, offsets under 16 on each axis, a
    // rotation listed in allowed_rotations, and at least one affected chunk.
    if (slice.catalogRoot().equals(snapshot.signature())
        && slice.buildingId().equals(building.id())
        && placement.buildingId().equals(building.id().toString())
        && slice.worldRoadSurfaceY() == city.cityGroundY()
        && frame.worldYForLocal(roadSurfaceY) == slice.worldRoadSurfaceY()
        && frame.sourceEnvelopeWidth() == Math.multiplyExact(placement.widthChunks(), 16)
        && frame.sourceEnvelopeDepth() == Math.multiplyExact(placement.depthChunks(), 16)
        && Math.abs((long) offsetX) < 16
        && Math.abs((long) offsetZ) < 16
        && rotationAllowed && !slice.affectedChunks().isEmpty()) {
      return frame;
    }
    throw new IllegalArgumentException(
        "V4 trader frame differs from its persisted building instance");
  }

  /**
   * Cardinal key names rotate too, so "north"="true" becomes "east"="true" after one turn. facing
   * values rotate, axis swaps x and z on odd turns only, and rotation adds four sixteenths per
   * turn.
   */
  private static Map<String, String> transformProperties(
      Map<String, String> properties, int quarterTurns) {
    // Zero turns or no properties returns an immutable copy unchanged.
    if (quarterTurns == 0 || properties.isEmpty()) return Map.copyOf(properties);
    final var result = new TreeMap<String, String>();
    properties.forEach((key, value) -> {
      final var transformedKey = cardinal(key, quarterTurns).orElse(key);
      final String transformedValue = switch (key) {
        case "facing", "horizontal_facing" -> cardinal(value, quarterTurns).orElse(value);
        case "axis" -> (quarterTurns & 1) == 0 ? value
            : value.equals("x") ? "z" : value.equals("z") ? "x" : value;
        case "rotation" -> rotateSixteenths(value, quarterTurns);
        default -> value;
      };
      // Renaming keys could merge two entries, so a collision throws instead of silently dropping
      // one value.
      if (result.put(transformedKey, transformedValue) != null) {
        throw new IllegalArgumentException(
            "Rotated trader proof contains duplicate block-state properties");
      }
    });
    return Map.copyOf(result);
  }

  private static Optional<String> cardinal(
      String value, int quarterTurns) {
    final var order = List.of("north", "east", "south", "west");
    final int index = order.indexOf(value);
    if (index < 0) return Optional.empty();
    // Steps clockwise through the four names. "west" with one turn gives index 4 mod 4, which is
    // "north". Non-cardinal values such as "up" yield empty.
    return Optional.of(order.get(Math.floorMod(index + quarterTurns, order.size())));
  }

  private static String rotateSixteenths(
      String value, int quarterTurns) {
    try {
      final int rotation = Integer.parseInt(value);
      // Adds four per quarter turn modulo 16, so 14 with one turn becomes 2. Values outside 0..15
      // or non-numeric values are returned unchanged.
      return rotation < 0 || rotation > 15 ? value
          : Integer.toString(Math.floorMod(rotation + quarterTurns * 4, 16));
    } catch (NumberFormatException exception) {
      return value;
    }
  }

  static BuildingNbtTemplate sourceTemplate(CatalogSnapshot snapshot,
      ResourceLocation buildingId, int partIndex, String expectedSha256, String label) {
    // The part index must lie in 0..4096.
    if (partIndex < 0 || partIndex > 4096) {
      throw new IllegalArgumentException(label + " has an invalid part index");
    }
    final var expected = ResourceLocation.fromNamespaceAndPath(buildingId.getNamespace(),
        "structure/building/" + buildingId.getPath() + "/part_" + partIndex + ".nbt");
    // A template must match owner, the derived part resource path and the expected digest all at
    // once. Zero matches or more than one both throw.
    final var matches = snapshot.buildingTemplates().stream()
        .filter(template -> template.owner().id().equals(buildingId)
            && template.resource().equals(expected)
            && template.sha256().equals(expectedSha256)).toList();
    if (matches.size() > 1) {
      throw new IllegalArgumentException(label + " is ambiguous: " + expected);
    }
    if (matches.isEmpty()) {
      throw new IllegalArgumentException(label + " is missing: " + expected);
    }
    return matches.getFirst();
  }

  static String sha256(byte[] bytes) {
    try {
      // Returns the digest as 64 lowercase hex characters, the default of HexFormat.of().
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
  }

  static String digest(String value) {
    // Hashes the UTF-8 bytes of the string.
    return sha256(value.getBytes(StandardCharsets.UTF_8));
  }

  private static int positive(JsonObject node, String field) {
    final int value = node.get(field).getAsInt();
    // Values outside 1..16 throw.
    if (value < 1 || value > 16) {
      throw new IllegalArgumentException("Unsupported trader clearance " + field);
    }
    return value;
  }

  private static CityBlockPoint point(JsonObject node) {
    return new CityBlockPoint(node.get("x").getAsInt(), node.get("y").getAsInt(),
        node.get("z").getAsInt());
  }

  private static CityBuildingMetadataAdapter.LocalPosition local(CityBlockPoint point) {
    return new CityBuildingMetadataAdapter.LocalPosition(point.x(), point.y(), point.z());
  }

  private static WorldPoint world(CityBlockPoint point) {
    return new WorldPoint(DIMENSION, point.x(), point.y(), point.z());
  }

  private static WorldPoint world(
      DtcV4CatalogTemplatePlan.WorldPoint point) {
    return new WorldPoint(DIMENSION, point.x(), point.y(), point.z());
  }

  private static WorldPoint translate(CityBlockPoint point, int x, int y, int z,
      DtcV4CatalogTemplatePlan.PlacementFrame frame) {
    // Without a frame this adds the given origin. With a frame the x, y and z arguments are
    // ignored and the frame maps the local point.
    return frame == null
        ? new WorldPoint(DIMENSION, Math.addExact(x, point.x()), Math.addExact(y, point.y()),
            Math.addExact(z, point.z())) : world(frame.transformWorldPoint(local(point)));
  }

  private static BlockBox bounds(JsonObject node, int x, int y, int z,
      DtcV4CatalogTemplatePlan.PlacementFrame frame) {
    // With a frame the min and max corners are transformed as one box. Otherwise each corner is
    // only translated.
    if (frame != null) {
      final var transformed = frame.transformWorldBounds(new CityBuildingMetadataAdapter.LocalBounds(
          local(point(node.getAsJsonObject("min"))), local(point(node.getAsJsonObject("max")))));
      return blockBox(transformed);
    }
    final var min = translate(point(node.getAsJsonObject("min")), x, y, z, null);
    final var max = translate(point(node.getAsJsonObject("max")), x, y, z, null);
    return new BlockBox(min.x(), min.y(), min.z(), max.x(), max.y(), max.z());
  }

  private static BlockBox blockBox(
      DtcV4CatalogTemplatePlan.WorldBox box) {
    return new BlockBox(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
  }

  private static String transformDirection(
      String direction, DtcV4CatalogTemplatePlan.PlacementFrame frame) {
    // Only the V4 path parses the name through Direction.valueOf, which throws on an unknown
    // direction. The native path keeps the string unvalidated.
    return frame == null ? direction : frame.transformDirection(
        CityBuildingMetadataAdapter.Direction.valueOf(direction)).name();
  }

  /** Adds 90 degrees per rotation step and normalizes the result to [-180, 180). */
  private static double rotateYaw(double yaw,
      DtcV4CatalogTemplatePlan.PlacementFrame frame) {
    // Java's % keeps the sign of the dividend, so both ends need adjusting. Example: 170 with one
    // turn gives 260, which is 180 or more, so the result is -100.
    if (frame == null) return yaw;
    final double rotated = yaw + frame.rotation().ordinal() * 90.0D;
    final double normalized = rotated % 360.0D;
    return normalized < -180.0D ? normalized + 360.0D
        : normalized >= 180.0D ? normalized - 360.0D : normalized;
  }

  /** A masonry block in world coordinates with its rotated block-state properties. */
  record Cell(CityBlockPoint position, String block, Map<String, String> properties) {
    Cell {
      // Copying makes each Cell's property map immutable and rejects null keys and values.
      properties = Map.copyOf(properties);
    }
  }

  /**
   * Maps a source-local block position to its world position for immutableCells.
   */
  @FunctionalInterface
  private interface PointTransform {
    CityBlockPoint transform(CityBlockPoint local);
  }

  /** A validated trader occurrence with its settlement, POI, footprint chunks and masonry proof. */
  record Site(String occurrenceId, String siteId, MacroPlanTraderChain.Trader identity,
              SettlementRecord settlement, PoiRecord poi,
              List<CityChunk> footprint, List<Cell> masonry) {
    /**
     * Validates containment after the immutable copies are made, so any Site that exists satisfies
     * these footprint rules.
     */
    Site {
      footprint = List.copyOf(footprint);
      masonry = List.copyOf(masonry);
      final var registeredChunks = Set.copyOf(footprint);
      // Each masonry cell's chunk, found with floorDiv, must be a footprint chunk.
      for (var cell : masonry) {
        final var chunk = new CityChunk(Math.floorDiv(cell.position().x(), 16),
            Math.floorDiv(cell.position().z(), 16));
        if (!registeredChunks.contains(chunk)) {
          throw new IllegalArgumentException(
              "Trader structural predicate leaves loaded footprint");
        }
      }
      final var trader = identity.anchor().intendedArea().bounds();
      // Every chunk the trader clearance box touches must be registered. Example: X 14..18 touches
      // chunks 0 and 1, so both must be in the footprint.
      for (int x = Math.floorDiv(trader.minX(), 16),
           last = Math.floorDiv(trader.maxX(), 16); x <= last; x++) {
        for (int z = Math.floorDiv(trader.minZ(), 16),
             lastZ = Math.floorDiv(trader.maxZ(), 16); z <= lastZ; z++) {
          if (!registeredChunks.contains(new CityChunk(x, z))) {
            throw new IllegalArgumentException(
                "Trader clearance leaves loaded footprint");
          }
        }
      }
    }
  }
}
