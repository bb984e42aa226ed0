/*
 * Validates gzip-compressed structure-template NBT before it is used at runtime. Each path reads
 * the bytes under a byte quota and applies Catalog211Remap.convertStructure. It then runs
 * validateDecoded, which checks the size list against a separately computed StructureTemplateNbt
 * summary, rejects malformed or forbidden palette entries and keeps every block entry inside the
 * template volume. Registry questions go through RegistryView, so the validate overloads can be
 * given another view. Both public decoders then use the built-in registries and require every
 * collected block and block entity id to be registered.
 */
package de.quavero.settlements.runtime.asset;

import b7port.b7_world.B7Alt;

import com.ixnovik.cities.catalog.Catalog211Remap;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.nbt.StructureTemplateNbt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;

public final class RuntimeStructureNbtValidator {
  /**
   * Compared against the raw palette Name string; any exact match makes validateDecoded reject the
   * whole template.
   */
  private static final Set<String> FORBIDDEN_BLOCKS =
      Set.of(
          "minecraft:command_block",
          "minecraft:chain_command_block",
          "minecraft:repeating_command_block",
          "minecraft:structure_block",
          "minecraft:jigsaw");
  /**
   * 100 * 1024 * 1024 = 104,857,600 bytes; used as the NbtAccounter limit when reading external
   * data and as the largest quota the private validate accepts.
   */
  private static final long EXTERNAL_NBT_QUOTA = 100L * 1024 * 1024;
  /**
   * A bed block entity counts as coordinate-only when every one of its keys is in this set; any
   * extra key keeps its data.
   */
  private static final Set<String> BED_COORDINATE_KEYS = Set.of("id", "x", "y", "z");

  private RuntimeStructureNbtValidator() {}

  /**
   * Bytes are inspected and fully validated with the built-in registries before a second decode
   * builds the returned tag, so a failing template throws IOException and returns nothing.
   */
  public static CompoundTag decodeExternal(byte[] data) throws IOException {
    // Fixed location used only to label error messages.
    ResourceLocation checkedLocation =
        ResourceLocation.fromNamespaceAndPath("b7_settlements", "external_mission_reset");
    StructureTemplateNbt.Summary checkedSummary =
        StructureTemplateNbt.inspect(data);
    Dimensions dimensions =
        validate(data, checkedLocation, checkedSummary,
            EXTERNAL_NBT_QUOTA);
    // validate checks properties and block-entity compatibility only where ids are registered;
    // this step turns any unregistered palette block or block entity type into a failure.
    requireRegisteredExternalIds(dimensions);
    CompoundTag tag =
        NbtIo.readCompressed(
            new ByteArrayInputStream(data),
            NbtAccounter.create(EXTERNAL_NBT_QUOTA));
    return Catalog211Remap.convertStructure(tag);
  }

  /**
   * Uses the built-in registry view and the full external quota.
   */
  static Dimensions validate(byte[] data, ResourceLocation location) throws IOException {
    return validate(data, location, MinecraftRegistryHolder.INSTANCE);
  }

  /**
   * Lets a caller supply a RegistryView, so registration and property checks need not hit the
   * built-in registries; the summary is computed from the same bytes.
   */
  static Dimensions validate(byte[] data, ResourceLocation location, RegistryView registry)
      throws IOException {
    return validate(
        data,
        location,
        registry,
        StructureTemplateNbt.inspect(data),
        EXTERNAL_NBT_QUOTA);
  }

  /**
   * Caller supplies the summary and quota; if the summary's dimensions differ from the decoded
   * size, validation fails.
   */
  static Dimensions validate(
      byte[] data,
      ResourceLocation location,
      StructureTemplateNbt.Summary summary,
      long maxBytes)
      throws IOException {
    return validate(data, location, MinecraftRegistryHolder.INSTANCE, summary, maxBytes);
  }

  private static Dimensions validate(
      byte[] data,
      ResourceLocation location,
      RegistryView registry,
      StructureTemplateNbt.Summary summary,
      long maxBytes)
      throws IOException {
    Objects.requireNonNull(registry, "registry");
    Objects.requireNonNull(summary, "summary");
    // Quota must lie in 1..104,857,600; zero, negative or larger values throw
    // IllegalArgumentException before any bytes are read.
    if (maxBytes < 1 || maxBytes > 100L * 1024 * 1024) {
      throw new IllegalArgumentException("NBT quota outside runtime safety bounds");
    }
    CompoundTag tag =
        NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.create(maxBytes));
    // Remapping runs before the checks, so palette names and block entity ids are validated in
    // their converted form.
    tag = Catalog211Remap.convertStructure(tag);
    // Passing false means an empty palette or block list is always rejected on this path.
    return validateDecoded(tag, location, registry, summary, false);
  }

  /**
   * An entry without a Properties compound passes. Every property value must be an NBT string,
   * even for unregistered blocks. Only registered blocks have names and values checked against the
   * registry view.
   */
  private static void validateProperties(
      ResourceLocation location,
      int paletteIndex,
      CompoundTag paletteEntry,
      String blockId,
      boolean registered,
      RegistryView registry)
      throws IOException {
    Optional<CompoundTag> properties =
        Port211.getCompound(paletteEntry, "Properties");
    if (properties.isEmpty()) {
      return;
    }
    for (String key : properties.get().getAllKeys()) {
      String value =
          Port211.getString(properties.get(), key)
              .orElseThrow(
                  () ->
                      new IOException(
                          location
                              + " property "
                              + key
                              + " must be a string at palette index "
                              + paletteIndex));
      // Property names of unregistered blocks cannot be checked here; requireRegisteredExternalIds
      // rejects such blocks later on the public paths.
      if (!registered) {
        continue;
      }
      PropertyStatus status = registry.propertyStatus(blockId, key, value);
      if (status == PropertyStatus.UNKNOWN_PROPERTY) {
        throw new IOException(
            location + " has unknown property " + key
                + " for palette block " + blockId
                + " at index " + paletteIndex);
      }
      if (status == PropertyStatus.INVALID_VALUE) {
        throw new IOException(
            location + " has invalid value " + value
                + " for property " + key
                + " at palette index " + paletteIndex);
      }
    }
  }

  /**
   * Half-open range: with dimension 4, values 0..3 pass and 4 fails. A missing coordinate defaults
   * to -1 and therefore also fails.
   */
  private static boolean inside(int value, int dimension) {
    return value >= 0 && value < dimension;
  }

  /**
   * These helpers always consult the built-in registries, whatever RegistryView was passed to
   * validate.
   */
  static boolean registeredBlock(String id) {
    return MinecraftRegistryHolder.INSTANCE.registeredBlock(id);
  }

  static boolean registeredBlockEntity(String id) {
    return MinecraftRegistryHolder.INSTANCE.registeredBlockEntity(id);
  }

  /**
   * Outcome of a property check; the built-in view also reports UNKNOWN_PROPERTY when the block
   * itself is unknown.
   */
  enum PropertyStatus {
    VALID,
    UNKNOWN_PROPERTY,
    INVALID_VALUE
  }

  /**
   * Registry lookups needed by validateDecoded; ids arrive as raw strings and each implementation
   * parses them itself.
   */
  interface RegistryView {
    boolean registeredBlock(String blockId);
    PropertyStatus propertyStatus(String blockId, String propertyName, String value);
    boolean registeredBlockEntity(String blockEntityType);
    boolean blockEntitySupports(String blockEntityType, String blockId);
  }

  /**
   * Summary comes from inspectCitiesPart with the caller's inflated size and part limits. This
   * path edits the decoded tag in place (bed data removal, coordinate rewrite) before validating
   * and returns that edited tag. A template whose palette and block list are both empty is
   * accepted here.
   */
  public static CompoundTag decodeCitiesExternal(
      byte[] data, int inflatedSize, int parts, int maxPartSize) throws IOException {
    StructureTemplateNbt.Summary summary =
        StructureTemplateNbt.inspectCitiesPart(data, inflatedSize, parts, maxPartSize);
    CompoundTag tag =
        NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.create(EXTERNAL_NBT_QUOTA));
    tag = Catalog211Remap.convertStructure(tag);
    ListTag palette = B7Alt.getListOrEmpty(tag, "palette");
    ListTag blocks = B7Alt.getListOrEmpty(tag, "blocks");
    // Computed once from the built-in registry; when a bed block entity type is registered, bed
    // data is never removed.
    boolean bedEntityMissing = !registeredBlockEntity("minecraft:bed");
    for (int i = 0; i < blocks.size(); i++) {
      CompoundTag block = blocks.getCompound(i);
      Optional<CompoundTag> blockEntity = B7Alt.getCompoundOpt(block, "nbt");
      if (blockEntity.isEmpty()) {
        continue;
      }
      CompoundTag entity = blockEntity.get();
      // Drop coordinate-only bed block entity data when beds carry no block entity here.
      if (bedEntityMissing
          && "minecraft:bed".equals(B7Alt.getStringOr(entity, "id", ""))
          && entity.getAllKeys().stream().allMatch(BED_COORDINATE_KEYS::contains)) {
        ResourceLocation paletteId =
            ResourceLocation.tryParse(
                B7Alt.getStringOr(
                    palette.getCompound(B7Alt.getIntOr(block, "state", -1)), "Name", ""));
        // Only names in the minecraft namespace are resolved; any other namespace leaves
        // paletteBlock null, so the entity data is kept.
        Block paletteBlock =
            paletteId == null || !"minecraft".equals(paletteId.getNamespace())
                ? null
                : BuiltInRegistries.BLOCK.getOptional(paletteId).orElse(null);
        // Data is dropped only when the palette block is a bed that has no block entity; the entry
        // then skips the coordinate rewrite below.
        if (paletteBlock instanceof BedBlock && !(paletteBlock instanceof EntityBlock)) {
          B7Alt.remove(block, "nbt");
          continue;
        }
      }
      // Entities holding an x key get all three coordinates replaced from the block's pos, and a
      // missing pos component writes -1. For example, pos [2,0,5] sets x=2, y=0, z=5.
      if (entity.contains("x")) {
        ListTag pos = B7Alt.getListOrEmpty(block, "pos");
        entity.putInt("x", B7Alt.getIntOr(pos, 0, -1));
        entity.putInt("y", B7Alt.getIntOr(pos, 1, -1));
        entity.putInt("z", B7Alt.getIntOr(pos, 2, -1));
      }
    }
    // The empty-structure allowance is computed from the lists as decoded; even then, size must
    // still be valid and match the summary.
    Dimensions validated =
        validateDecoded(
            tag,
            ResourceLocation.fromNamespaceAndPath("b7_settlements", "external_mission_reset"),
            MinecraftRegistryHolder.INSTANCE,
            summary,
            palette.isEmpty() && blocks.isEmpty());
    requireRegisteredExternalIds(validated);
    return tag;
  }

  /**
   * Any unregistered id stops the decode with an IOException naming it; palette blocks are checked
   * before block entity types.
   */
  private static void requireRegisteredExternalIds(Dimensions dimensions)
      throws IOException {
    for (String id : dimensions.paletteBlockIds()) {
      if (!registeredBlock(id)) {
        throw new IOException("Missing external template block: " + id);
      }
    }
    for (String id : dimensions.blockEntityTypeIds()) {
      if (!registeredBlockEntity(id)) {
        throw new IOException("Missing external template block entity: " + id);
      }
    }
  }

  /**
   * The returned Dimensions carries the size plus every distinct palette block id and block entity
   * id; the public paths feed these to requireRegisteredExternalIds.
   */
  private static Dimensions validateDecoded(
      CompoundTag tag,
      ResourceLocation location,
      RegistryView registry,
      StructureTemplateNbt.Summary summary,
      boolean allowEmptyStructure)
      throws IOException {
    ListTag size = B7Alt.getListOrEmpty(tag, "size");
    // All three size entries must be present and positive; a missing entry reads as 0 and fails.
    // For example, size [16,8,0] is rejected.
    if (size.size() != 3
        || B7Alt.getIntOr(size, 0, 0) <= 0 || B7Alt.getIntOr(size, 1, 0) <= 0
        || B7Alt.getIntOr(size, 2, 0) <= 0) {
      throw new IOException(location + " has an invalid structure size");
    }
    int width = B7Alt.getIntOr(size, 0, 0);
    int height = B7Alt.getIntOr(size, 1, 0);
    int depth = B7Alt.getIntOr(size, 2, 0);
    // The summary is produced apart from this decode, so this cross-check rejects any template
    // where the two disagree.
    if (width != summary.dimensions().width()
        || height != summary.dimensions().height()
        || depth != summary.dimensions().depth()) {
      throw new IOException(location + " summary and decoded dimensions disagree");
    }
    ListTag palette = B7Alt.getListOrEmpty(tag, "palette");
    ListTag blocks = B7Alt.getListOrEmpty(tag, "blocks");
    // Shortcut applies only when the caller allows it and both lists are empty; the returned id
    // sets are then empty.
    if (allowEmptyStructure && palette.isEmpty() && blocks.isEmpty()) {
      return new Dimensions(width, height, depth, Set.of(), Set.of());
    }
    if (palette.isEmpty() || blocks.isEmpty()) {
      throw new IOException(location + " must have a non-empty palette and block list");
    }
    Set<String> paletteIds = new LinkedHashSet<>();
    // Parallel lists indexed by palette position let the block loop look up a state's name and
    // registration directly.
    List<String> paletteBlockNames = new ArrayList<>(palette.size());
    List<Boolean> paletteRegistered = new ArrayList<>(palette.size());
    for (int i = 0; i < palette.size(); i++) {
      CompoundTag paletteEntry = palette.getCompound(i);
      String blockId = B7Alt.getStringOr(paletteEntry, "Name", "");
      ResourceLocation blockLocation = ResourceLocation.tryParse(blockId);
      if (blockLocation == null) {
        throw new IOException(location + " has invalid palette block ID " + blockId);
      }
      // A namespace containing "studio" anywhere, or an exact id in FORBIDDEN_BLOCKS, fails the
      // whole template.
      if (blockLocation.getNamespace().contains("studio") || FORBIDDEN_BLOCKS.contains(blockId)) {
        throw new IOException(location + " contains forbidden runtime block " + blockId);
      }
      // paletteIds keeps only distinct names, while the lists keep duplicates so their indices
      // stay aligned with the palette.
      paletteIds.add(blockId);
      paletteBlockNames.add(blockId);
      boolean registered = registry.registeredBlock(blockId);
      paletteRegistered.add(registered);
      validateProperties(location, i, paletteEntry, blockId, registered, registry);
    }
    Set<String> blockEntityTypeIds = new LinkedHashSet<>();
    for (int i = 0; i < blocks.size(); i++) {
      CompoundTag entry = blocks.getCompound(i);
      int stateIndex = B7Alt.getIntOr(entry, "state", -1);
      ListTag pos = B7Alt.getListOrEmpty(entry, "pos");
      // The state index must point inside the palette, and pos must be exactly three in-bounds
      // ints. For example, size [4,3,2] allows x 0..3, y 0..2 and z 0..1, so pos [4,0,0] fails.
      if (stateIndex < 0
          || stateIndex >= palette.size()
          || pos.size() != 3
          || !inside(B7Alt.getIntOr(pos, 0, -1), width)
          || !inside(B7Alt.getIntOr(pos, 1, -1), height)
          || !inside(B7Alt.getIntOr(pos, 2, -1), depth)) {
        throw new IOException(location + " has invalid block entry " + i);
      }
      Optional<CompoundTag> blockEntity = B7Alt.getCompoundOpt(entry, "nbt");
      if (blockEntity.isPresent()) {
        Optional<String> blockEntityId = B7Alt.getStringOpt(blockEntity.get(), "id");
        if (blockEntityId.isEmpty()) {
          throw new IOException(
              location + " has invalid block entity ID at block " + i);
        }
        String id = blockEntityId.get();
        if (ResourceLocation.tryParse(id) == null) {
          throw new IOException(location + " has invalid block entity ID " + id);
        }
        blockEntityTypeIds.add(id);
        // Compatibility is checked only when both the entity type and the palette block are
        // registered; other pairs are left to requireRegisteredExternalIds.
        if (registry.registeredBlockEntity(id)
            && paletteRegistered.get(stateIndex)
            && !registry.blockEntitySupports(id, paletteBlockNames.get(stateIndex))) {
          throw new IOException(
              location
                  + " places block entity " + id
                  + " on incompatible block " + paletteBlockNames.get(stateIndex)
                  + " at block " + i);
        }
      }
    }
    // Set.copyOf returns unmodifiable sets, so callers cannot alter the collected ids.
    return new Dimensions(
        width, height, depth, Set.copyOf(paletteIds), Set.copyOf(blockEntityTypeIds));
  }

  /**
   * The nested holder delays creating the built-in view until it is first used.
   */
  private static final class MinecraftRegistryHolder {
    private static final RegistryView INSTANCE = new MinecraftRegistryView();
  }

  private static final class MinecraftRegistryView implements RegistryView {
    @Override
    public boolean registeredBlock(String blockId) {
      return block(blockId) != null;
    }

    @Override
    public PropertyStatus propertyStatus(
        String blockId, String propertyName, String value) {
      Block block = block(blockId);
      if (block == null) {
        return PropertyStatus.UNKNOWN_PROPERTY;
      }
      // An unknown property name yields UNKNOWN_PROPERTY; a known name with an unparsable value
      // yields INVALID_VALUE.
      Property<?> property = block.getStateDefinition().getProperty(propertyName);
      if (property == null) {
        return PropertyStatus.UNKNOWN_PROPERTY;
      }
      return property.getValue(value).isPresent()
          ? PropertyStatus.VALID
          : PropertyStatus.INVALID_VALUE;
    }

    @Override
    public boolean registeredBlockEntity(String blockEntityType) {
      ResourceLocation id = ResourceLocation.tryParse(blockEntityType);
      return id != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(id).isPresent();
    }

    @Override
    public boolean blockEntitySupports(String blockEntityType, String blockId) {
      ResourceLocation id = ResourceLocation.tryParse(blockEntityType);
      BlockEntityType<?> type =
          id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(id).orElse(null);
      Block block = block(blockId);
      // Support is judged on the block's default state only.
      return type != null && block != null && type.isValid(block.defaultBlockState());
    }

    /**
     * An unparsable id and an id absent from the block registry both give null, which callers
     * treat as unregistered.
     */
    private static Block block(String blockId) {
      ResourceLocation id = ResourceLocation.tryParse(blockId);
      return id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
    }
  }

  /**
   * Validated size plus the distinct palette block ids and block entity ids seen, used for later
   * registration checks.
   */
  record Dimensions(
      int width, int height, int depth, Set<String> paletteBlockIds, Set<String> blockEntityTypeIds) {}
}
