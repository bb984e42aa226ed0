/*
 * Reads the common head of one building or road definition from an already parsed JSON tree; the
 * resource location is used only in error messages. decode checks the JSON kind of each field,
 * fills absent optional parts with empty values and hands each structure part to the part codec.
 * Any failure becomes a CatalogLoadException naming the resource, and the values themselves are
 * left for the loader to judge.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * The typed head of a building or road JSON definition: asset_type, schema_version, building_id
 * or road_id, dependency_mods and structure_parts. CatalogLoader checks the values.
 */
public record CatalogJsonDocument(
    String assetType,
    int schemaVersion,
    Optional<ResourceLocation> buildingId,
    Optional<ResourceLocation> roadId,
    List<String> dependencyMods,
    List<StructurePartDescriptor> structureParts) {
  public CatalogJsonDocument {
    Objects.requireNonNull(assetType, "assetType");
    Objects.requireNonNull(buildingId, "buildingId");
    Objects.requireNonNull(roadId, "roadId");
    dependencyMods = List.copyOf(dependencyMods);
    structureParts = List.copyOf(structureParts);
  }

  public static CatalogJsonDocument decode(JsonElement element, ResourceLocation resource) {
    if (!element.isJsonObject()) {
      throw new CatalogLoadException("Catalog JSON root must be an object: " + resource);
    }
    JsonObject root = element.getAsJsonObject();
    String assetType = string(root, "asset_type", resource);
    JsonElement version = root.get("schema_version");
    if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()) {
      throw new CatalogLoadException("Catalog JSON has no numeric schema_version: " + resource);
    }
    List<String> dependencyMods = new ArrayList<>();
    JsonElement mods = root.get("dependency_mods");
    // dependency_mods may be left out, which yields an empty list; when present it must be an
    // array holding only strings.
    if (mods != null) {
      if (!mods.isJsonArray()) {
        throw new CatalogLoadException("dependency_mods must be an array in " + resource);
      }
      for (JsonElement mod : mods.getAsJsonArray()) {
        if (!mod.isJsonPrimitive() || !mod.getAsJsonPrimitive().isString()) {
          throw new CatalogLoadException("dependency_mods must contain strings in " + resource);
        }
        dependencyMods.add(mod.getAsString());
      }
    }
    JsonElement parts = root.get("structure_parts");
    // Unlike dependency_mods, structure_parts is required, though an empty array is accepted and
    // gives no parts.
    if (parts == null || !parts.isJsonArray()) {
      throw new CatalogLoadException("structure_parts must be an array in " + resource);
    }
    List<StructurePartDescriptor> structureParts = new ArrayList<>();
    for (JsonElement part : parts.getAsJsonArray()) {
      // Each part is decoded by its codec; the codec's error message is wrapped in a
      // CatalogLoadException so callers see one exception type.
      structureParts.add(StructurePartDescriptor.CODEC.parse(JsonOps.INSTANCE, part)
          .getOrThrow(message -> new CatalogLoadException(
              "Invalid structure part in " + resource + ": " + message)));
    }
    int schemaVersion;
    try {
      // The value was only checked to be numeric above; here 1 or 1.0 becomes 1, while 1.5 or a
      // value beyond int range is rejected.
      schemaVersion = new java.math.BigDecimal(version.getAsString()).intValueExact();
    } catch (ArithmeticException e) {
      throw new CatalogLoadException("Catalog JSON schema_version must be an integer: " + resource);
    }
    return new CatalogJsonDocument(assetType,
        schemaVersion,
        optionalId(root, "building_id", resource), optionalId(root, "road_id", resource),
        dependencyMods, structureParts);
  }

  private static String string(JsonObject root, String field, ResourceLocation resource) {
    JsonElement element = root.get(field);
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      throw new CatalogLoadException("Catalog JSON field " + field + " must be a string: " + resource);
    }
    return element.getAsString();
  }

  private static Optional<ResourceLocation> optionalId(
      JsonObject root, String field, ResourceLocation resource) {
    // Only a missing key gives empty; a key present with JSON null, a number or an object fails in
    // string below.
    if (!root.has(field)) {
      return Optional.empty();
    }
    String value = string(root, field, resource);
    ResourceLocation id = ResourceLocation.tryParse(value);
    if (id == null) {
      throw new CatalogLoadException("Malformed " + field + " in " + resource + ": " + value);
    }
    return Optional.of(id);
  }
}
