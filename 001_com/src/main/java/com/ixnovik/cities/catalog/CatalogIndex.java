/*
 * Turns the raw bytes of a catalog index into a CatalogIndex record in two stages. First the bytes
 * are decoded as strict UTF-8 and read as exactly one strict JSON object. Then the manifest, the
 * entries and the top-level strings are pulled out through small typed field readers. Each reader
 * throws CatalogLoadException naming the field when it is absent or of the wrong JSON kind, so
 * every shape failure reaches the caller as that one exception type. Only shape is checked here;
 * counts, digests and references are left to the loader.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * The parsed catalog index: schema, root digest (catalog_signature), manifest and entries. Parsing
 * checks only shape; CatalogLoader validates the content.
 */
public record CatalogIndex(
    String schema, String catalogSignature, CatalogManifest manifest, List<CatalogIndexEntry> entries) {
  /**
   * Copies the entries so the record cannot be changed through the caller's list afterwards.
   */
  public CatalogIndex {
    Objects.requireNonNull(schema, "schema");
    Objects.requireNonNull(catalogSignature, "catalogSignature");
    Objects.requireNonNull(manifest, "manifest");
    entries = List.copyOf(entries);
  }

  public static CatalogIndex parse(byte[] bytes) {
    JsonObject root;
    try {
      // REPORT makes malformed or unmappable bytes raise CharacterCodingException instead of being
      // replaced, so a damaged file fails rather than parsing as altered text.
      String text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
      JsonReader reader = new JsonReader(new StringReader(text));
      reader.setLenient(false);
      JsonElement element = new Gson().getAdapter(JsonElement.class).read(reader);
      // Peeking for END_DOCUMENT rejects content after the first value, so input such as {} {}
      // fails, as does a top-level array, string or null.
      if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject()) {
        throw new CatalogLoadException("Catalog index must be one JSON object");
      }
      root = element.getAsJsonObject();
    } catch (CharacterCodingException exception) {
      throw new CatalogLoadException("Catalog index is not valid UTF-8", exception);
    } catch (CatalogLoadException exception) {
      throw exception;
    } catch (RuntimeException | IOException exception) {
      throw new CatalogLoadException("Catalog index is not valid strict JSON", exception);
    }
    JsonObject manifest = object(root, "manifest");
    CatalogManifest parsedManifest = new CatalogManifest(string(manifest, "schema"),
        integer(manifest, "resource_count"), integer(manifest, "building_definitions"),
        integer(manifest, "building_templates"), integer(manifest, "road_scenes"),
        integer(manifest, "road_templates"));
    List<CatalogIndexEntry> entries = new ArrayList<>();
    for (JsonElement element : array(root, "entries")) {
      if (!element.isJsonObject()) {
        throw new CatalogLoadException("Catalog index entry must be an object");
      }
      JsonObject entry = element.getAsJsonObject();
      String type = string(entry, "type");
      CatalogAssetType assetType;
      try {
        // valueOf needs the exact enum constant name, so BUILDING is accepted and building or
        // Building is reported as an unknown type.
        assetType = CatalogAssetType.valueOf(type);
      } catch (IllegalArgumentException exception) {
        throw new CatalogLoadException("Unknown catalog asset type: " + type, exception);
      }
      List<CatalogReference> references = new ArrayList<>();
      // Each reference must itself be an id string; an object or number inside references fails in
      // id.
      for (JsonElement reference : array(entry, "references")) {
        references.add(new CatalogReference(id(reference, "references")));
      }
      entries.add(new CatalogIndexEntry(id(entry.get("resource"), "resource"),
          string(entry, "sha256"), assetType, id(entry.get("id"), "id"),
          new CatalogOwner(id(entry.get("owner"), "owner")), references));
    }
    // Schema and signature are read after the entries, so a file bad in both places reports the
    // entry error first.
    return new CatalogIndex(string(root, "schema"), string(root, "catalog_signature"),
        parsedManifest, entries);
  }

  private static JsonObject object(JsonObject object, String field) {
    JsonElement element = object.get(field);
    if (element == null || !element.isJsonObject()) {
      throw new CatalogLoadException("Catalog index field " + field + " must be an object");
    }
    return element.getAsJsonObject();
  }

  private static JsonArray array(JsonObject object, String field) {
    JsonElement element = object.get(field);
    if (element == null || !element.isJsonArray()) {
      throw new CatalogLoadException("Catalog index field " + field + " must be an array");
    }
    return element.getAsJsonArray();
  }

  private static String string(JsonObject object, String field) {
    JsonElement element = object.get(field);
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      throw new CatalogLoadException("Catalog index field " + field + " must be a string");
    }
    return element.getAsString();
  }

  private static int integer(JsonObject object, String field) {
    JsonElement element = object.get(field);
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
      throw new CatalogLoadException("Catalog index field " + field + " must be an integer");
    }
    try {
      // Gson keeps the number's text, and intValueExact accepts it only when it is whole and
      // within int range: 2.0 gives 2, while 2.5 and 3000000000 throw ArithmeticException,
      // reported as not an integer.
      return new java.math.BigDecimal(element.getAsString()).intValueExact();
    } catch (ArithmeticException exception) {
      throw new CatalogLoadException("Catalog index field " + field + " must be an integer", exception);
    }
  }

  private static ResourceLocation id(JsonElement element, String field) {
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      throw new CatalogLoadException("Catalog index field " + field + " must be an id string");
    }
    // tryParse returns null for text that is not a valid resource location, which becomes a load
    // error naming the field and the text.
    ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
    if (id == null) {
      throw new CatalogLoadException("Malformed catalog index id in " + field + ": " + element.getAsString());
    }
    return id;
  }
}
