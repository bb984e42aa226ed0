/*
 * Records which catalog generation a world is bound to, as a saved-data entry holding a catalog
 * ID, a positive revision and a lowercase SHA-256 root. Every instance passes the validating
 * constructor, whether built directly, through from(descriptor), or by the codec's decode, and the
 * saved type's default factory throws, so a pin cannot be created empty. The codec stores a
 * CompoundTag with exactly four keys, including a schema string. Decode rejects extra or missing
 * keys, wrong NBT types and unknown schemas, then reuses the constructor checks. equals and
 * exactlyMatches both compare all three fields.
 */
package com.ixnovik.cities.catalog;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/** Exact, fail-closed catalog generation bound to one initialized world. */
public final class WorldCatalogPin extends Port211.CodecSavedData {
  public static final String SCHEMA = "dtc-cities-world-catalog-pin-v1";
  public static final ResourceLocation ID =
      ResourceLocation.fromNamespaceAndPath("b7_cities", "catalog_pin");

  /**
   * matches() must consume the whole string, so uppercase digits, surrounding whitespace or any
   * length other than 64 fail.
   */
  private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
  /**
   * Decode compares the tag's key set with Set.equals, so any extra or missing key rejects the
   * whole tag.
   */
  private static final Set<String> FIELDS = Set.of(
      "schema", "catalog_id", "revision", "root_sha256");

  /**
   * flatXmap lets either direction report failure as a DataResult; only decode can actually fail.
   */
  static final Codec<WorldCatalogPin> CODEC = CompoundTag.CODEC.flatXmap(
      WorldCatalogPin::decode,
      WorldCatalogPin::encode);

  /** Saved-data type whose default factory refuses to create an unvalidated pin. */
  public static final Port211.SavedType<WorldCatalogPin> TYPE = new Port211.SavedType<>(
      ID,
      () -> {
        throw new WorldCatalogBindingException(
            "World catalog pins may only be created from a validated current generation");
      },
      CODEC);

  private final String catalogId;
  private final int revision;
  private final String rootSha256;

  public WorldCatalogPin(String catalogId, int revision, String rootSha256) {
    this.catalogId = Objects.requireNonNull(catalogId, "catalogId");
    this.rootSha256 = Objects.requireNonNull(rootSha256, "rootSha256");
    // Only this single catalog ID is accepted, so a pin naming any other ID can be neither
    // constructed nor decoded.
    if (!"b7_cities:catalog".equals(catalogId)) {
      throw new IllegalArgumentException("Unsupported world catalog ID: " + catalogId);
    }
    if (revision < 1) {
      throw new IllegalArgumentException("World catalog revision must be positive");
    }
    if (!SHA256.matcher(rootSha256).matches()) {
      throw new IllegalArgumentException(
          "World catalog root must be a lowercase SHA-256 digest");
    }
    // Assigned after the checks; a failed check throws from the constructor, so no instance with
    // an invalid field is returned.
    this.revision = revision;
  }

  public static WorldCatalogPin from(CatalogGenerationDescriptor descriptor) {
    Objects.requireNonNull(descriptor, "descriptor");
    return new WorldCatalogPin(
        descriptor.catalogId(), descriptor.revision(), descriptor.rootSha256());
  }

  public String catalogId() {
    return catalogId;
  }

  public int revision() {
    return revision;
  }

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * All three fields must agree, so a descriptor with the same root but another revision does not
   * match; a null descriptor throws NullPointerException.
   */
  public boolean exactlyMatches(CatalogGenerationDescriptor descriptor) {
    return catalogId.equals(descriptor.catalogId())
        && revision == descriptor.revision()
        && rootSha256.equals(descriptor.rootSha256());
  }

  private static DataResult<WorldCatalogPin> decode(CompoundTag tag) {
    // Keys are checked before types, so the error message shows both the expected and the actual
    // key sets.
    if (!tag.getAllKeys().equals(FIELDS)) {
      return DataResult.error(() -> "World catalog pin fields differ; expected=" + FIELDS
          + ", actual=" + tag.getAllKeys());
    }
    // Each value's NBT type is checked explicitly, so a key holding another tag type, such as a
    // revision stored as a long, is refused.
    if (!(tag.get("schema") instanceof StringTag)
        || !(tag.get("catalog_id") instanceof StringTag)
        || !(tag.get("revision") instanceof IntTag)
        || !(tag.get("root_sha256") instanceof StringTag)) {
      return DataResult.error(() -> "World catalog pin fields do not use the exact "
          + "String/String/Int/String NBT types");
    }
    // If a getter yields nothing, these fallbacks are then rejected by the schema or constructor
    // checks rather than producing a pin.
    String schema = Port211.getString(tag, "schema").orElse("");
    String catalogId = Port211.getString(tag, "catalog_id").orElse("");
    int revision = Port211.getInt(tag, "revision").orElse(0);
    String rootSha256 = Port211.getString(tag, "root_sha256").orElse("");
    if (!SCHEMA.equals(schema)) {
      return DataResult.error(() -> "Unsupported world catalog pin schema: " + schema);
    }
    // The constructor's ID, revision and digest rules are reused here, and its
    // IllegalArgumentException becomes an error result instead of escaping the codec.
    try {
      return DataResult.success(new WorldCatalogPin(catalogId, revision, rootSha256));
    } catch (IllegalArgumentException error) {
      return DataResult.error(error::getMessage);
    }
  }

  private static DataResult<CompoundTag> encode(WorldCatalogPin pin) {
    CompoundTag tag = new CompoundTag();
    // Writes exactly the four FIELDS keys with the types decode demands, so an encoded pin decodes
    // back to an equal one.
    tag.putString("schema", SCHEMA);
    tag.putString("catalog_id", pin.catalogId);
    tag.putInt("revision", pin.revision);
    tag.putString("root_sha256", pin.rootSha256);
    return DataResult.success(tag);
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof WorldCatalogPin pin
        && catalogId.equals(pin.catalogId)
        && revision == pin.revision
        && rootSha256.equals(pin.rootSha256);
  }

  @Override
  public int hashCode() {
    return Objects.hash(catalogId, revision, rootSha256);
  }

  @Override
  public String toString() {
    // Renders as the ID, then "@" and the revision, then "/" and the digest, e.g. revision 3 gives
    // b7_cities:catalog@3/ followed by the 64-digit root.
    return catalogId + "@" + revision + '/' + rootSha256;
  }
}
