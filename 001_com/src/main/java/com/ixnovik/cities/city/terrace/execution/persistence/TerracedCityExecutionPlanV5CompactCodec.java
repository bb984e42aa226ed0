/*
 * Turns a V5 terraced-city execution plan into a self-checking binary artifact and rebuilds it
 * with strict canonical checks. Encoding gathers totals and a sorted dictionary of every string
 * the body refers to. It then writes a header with two fixed-width placeholders that are patched
 * once the body is complete, followed by identity, palette, placements with tiles, and chunks with
 * actions and recipes, and appends a SHA-256 of the body. Decoding reads these sections in the
 * same order through a Reader that tracks position, a running digest and the declared byte and
 * UTF-8 budgets. Every count is bounded by what the header has not yet used up, and each value is
 * rebuilt through the V5 constructors and compared against what was read. The dictionary, body
 * end, trailing digest, end of stream and the plan's root digest are checked before a CompactPlan
 * is returned.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.LostCitiesVerticalPlacement;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Compact binary codec for terraced city-intent execution-plan schema V5.
 *
 * <p>A front-coded lexicographic dictionary replaces repeated strings, and
 * native-tile actions are grouped by destination chunk. Every decoded value
 * still passes through the canonical V5 constructors, and the embedded root is
 * equality-checked against
 * {@link TerracedCityExecutionPlanV5#canonicalRootSha256()}.</p>
 */
public final class TerracedCityExecutionPlanV5CompactCodec {
  /**
   * Written as the first header string and required to match exactly on read; the second header
   * string is the plan schema.
   */
  public static final String SCHEMA = "dtc-cities:terraced-city-execution-plan-compact:v5";
  public static final int SCHEMA_VERSION = 5;
  /**
   * These ASCII bytes open every artifact, and readHeader rejects input whose first bytes differ.
   */
  public static final String MAGIC_ASCII = "DTCPLAN5";
  /**
   * Written as a varint right after the magic; any other value makes readHeader fail.
   */
  public static final int FORMAT_VERSION = 1;
  /**
   * Exposed through CompactPlan.runtimeEligible.
   */
  public static final boolean RUNTIME_ELIGIBLE = false;
  /**
   * Upper bound on the whole artifact including the trailing digest: 128 * 1024 * 1024 = 134217728
   * bytes. Both the writer budget and the reader's initial payload limit are this value minus
   * DIGEST_BYTES.
   */
  public static final long MAX_ARTIFACT_BYTES = 128L * 1024L * 1024L;
  /**
   * Cap on distinct dictionary strings, enforced when Dictionary.from collects values and again
   * when readFrom reads the entry count.
   */
  public static final int MAX_DICTIONARY_ENTRIES = 700421;
  /**
   * SHA-256 output length, used both for the trailing artifact digest and for every digest field,
   * which is stored as 32 raw bytes rather than hex text.
   */
  private static final int DIGEST_BYTES = 32;
  /**
   * Only this flags value is written, and readHeader accepts no other.
   */
  private static final int FLAGS = 0;
  /**
   * Written into the identity as a dictionary index, so Dictionary.from adds it explicitly and it
   * gets an entry even though the plan holds no such string.
   */
  private static final String LOST_CITIES_BINDING_KIND = "semantic-roots-v1";
  private static final byte[] MAGIC = MAGIC_ASCII.getBytes(StandardCharsets.US_ASCII);

  /**
   * Holds static methods only; it is never instantiated.
   */
  private TerracedCityExecutionPlanV5CompactCodec() {
  }

  /**
   * Counts and the dictionary are both derived from the plan before any byte is written, because
   * the header needs the totals and every later string is written as an index into the dictionary.
   */
  public static byte[] encode(TerracedCityExecutionPlanV5 plan) {
    Objects.requireNonNull(plan, "compact V5 execution plan");
    Counts counts = Counts.from(plan);
    Dictionary dictionary = Dictionary.from(plan);
    // The body budget leaves room for the trailing digest, so body plus digest can never exceed
    // MAX_ARTIFACT_BYTES.
    Writer body = new Writer(Math.toIntExact(MAX_ARTIFACT_BYTES - DIGEST_BYTES));
    body.raw(MAGIC);
    body.unsigned(FORMAT_VERSION);
    body.unsigned(FLAGS);
    // The encoded length is unknown until the body is done, so an 8-byte placeholder is written
    // and its offset kept. A fixed width can be overwritten in place, while a varint's width would
    // depend on the value.
    int encodedBytesPatch = body.size();
    body.fixedLong(0L);
    // Same placeholder technique for the UTF-8 total, which only becomes known after the header
    // strings and dictionary have passed through countUtf8.
    int utf8BytesPatch = body.size();
    body.fixedLong(0L);
    // These eight counts must stay in the same order as the reads in readHeader, which checks each
    // one against its own limit.
    body.unsigned(plan.palette().size());
    body.unsigned(plan.buildingPlacements().size());
    body.unsigned(counts.tiles());
    body.unsigned(plan.chunks().size());
    body.unsigned(counts.nativeActions());
    body.unsigned(counts.recipes());
    body.unsigned(counts.recipeCells());
    body.unsigned(counts.columnTouches());
    body.utf8(SCHEMA);
    // This is the plan schema; readHeader does not compare it itself but passes it into the
    // DecodeEnvelope.
    body.utf8("dtc-cities:terraced-city-execution-plan:v5");
    // The plan's canonical root is stored so the decoder can compare it with the root of the plan
    // it rebuilds.
    body.digest(plan.canonicalRootSha256());
    // The dictionary has to come before any section that writes indices, because the reader
    // resolves each index as soon as it reads it.
    dictionary.writeTo(body);
    writeIdentity(body, plan.identity(), dictionary);
    // Palette, placements and chunks are written in the plan's list order; the reader requires
    // that order to be strictly increasing by ID or position.
    for (TerracedCityExecutionPlanV5.PaletteEntry entry : plan.palette()) {
      writePalette(body, entry, dictionary);
    }
    for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : plan.buildingPlacements()) {
      writePlacement(body, placement, dictionary);
    }
    for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
      writeChunk(body, chunk, dictionary);
    }
    // From here the body bytes are final except for the two placeholders patched below.
    byte[] bodyBytes = body.toByteArray();
    // Total length is body plus digest; for example a 1000-byte body gives 1032. addExact turns an
    // impossible overflow into an exception instead of a wrong length.
    long encodedBytes = Math.addExact((long) bodyBytes.length, DIGEST_BYTES);
    // The envelope is built from the same values the header carries, and the two patches take
    // their numbers from it.
    TerracedCityExecutionPlanV5.DecodeEnvelope envelope = new TerracedCityExecutionPlanV5.DecodeEnvelope(
        "dtc-cities:terraced-city-execution-plan:v5",
        encodedBytes,
        body.totalUtf8Bytes(),
        plan.palette().size(),
        plan.buildingPlacements().size(),
        counts.tiles(),
        plan.chunks().size(),
        counts.nativeActions(),
        counts.recipes(),
        counts.recipeCells(),
        counts.columnTouches());
    // Patching happens before hashing, so the trailing digest covers the real length values and
    // not the zero placeholders.
    patchFixedLong(bodyBytes, encodedBytesPatch, envelope.encodedBytes());
    patchFixedLong(bodyBytes, utf8BytesPatch, envelope.totalUtf8Bytes());
    // copyOf lengthens the array by 32 zero bytes, which the next line overwrites with the digest.
    byte[] result = Arrays.copyOf(bodyBytes, Math.toIntExact(encodedBytes));
    // The digest covers only the body bytes, matching what verifyArtifactDigest and the Reader
    // recompute.
    System.arraycopy(sha256(bodyBytes, 0, bodyBytes.length), 0, result, bodyBytes.length, DIGEST_BYTES);
    return result;
  }

  /**
   * Encodes completely in memory and hands the stream a single array, so nothing is written if
   * encoding fails. An IOException from the stream is rethrown unchecked.
   */
  public static void encode(TerracedCityExecutionPlanV5 plan, OutputStream output) {
    Objects.requireNonNull(output, "compact V5 output stream");
    try {
      output.write(encode(plan));
    } catch (IOException exception) {
      throw new UncheckedIOException("Unable to write compact V5 execution plan", exception);
    }
  }

  /**
   * Checks length bounds and the whole-artifact digest first, then parses only the header and
   * ignores the dictionary and sections.
   */
  public static Header openHeader(byte[] encodedPlan) {
    Objects.requireNonNull(encodedPlan, "compact V5 execution-plan bytes");
    requireEncodedLength(encodedPlan.length);
    verifyArtifactDigest(encodedPlan);
    // The actual array length is passed so declareEncodedBytes can reject a header whose declared
    // length differs from it.
    Reader reader = new Reader(new ByteArrayInputStream(encodedPlan), (long) encodedPlan.length);
    return readHeader(reader).header();
  }

  /**
   * The digest is checked here before parsing, and the Reader checks it again at the end of read.
   */
  public static CompactPlan open(byte[] encodedPlan) {
    Objects.requireNonNull(encodedPlan, "compact V5 execution-plan bytes");
    requireEncodedLength(encodedPlan.length);
    verifyArtifactDigest(encodedPlan);
    // Everything is decoded and validated here, so the returned CompactPlan already holds the full
    // plan.
    return read(new ByteArrayInputStream(encodedPlan), (long) encodedPlan.length);
  }

  /**
   * A stream has no known length, so the declared length is only checked against the global
   * bounds. The digest can only be compared after the whole body has been read.
   */
  public static CompactPlan open(InputStream input) {
    return read(Objects.requireNonNull(input, "compact V5 input stream"), null);
  }

  /**
   * open already builds and validates the full plan, so decodeFully only hands it back.
   */
  public static TerracedCityExecutionPlanV5 decode(byte[] encodedPlan) {
    return open(encodedPlan).decodeFully();
  }

  public static TerracedCityExecutionPlanV5 decode(InputStream input) {
    return open(input).decodeFully();
  }

  /**
   * Sections are read in exactly the order encode wrote them. Each section is bounded by what the
   * header has not yet used up, and all cross-checks run before the plan is returned.
   */
  private static CompactPlan read(InputStream input, Long expectedEncodedBytes) {
    Reader reader = new Reader(input, expectedEncodedBytes);
    ParsedHeader parsed = readHeader(reader);
    Header header = parsed.header();
    TerracedCityExecutionPlanV5.DecodeEnvelope envelope = header.envelope();
    Dictionary dictionary = Dictionary.readFrom(reader);
    // Header strings and dictionary values are the only UTF-8 counted by reserveUtf8, and no later
    // section reads raw strings. The declared total must therefore be used up exactly at this
    // point.
    reader.requireExactUtf8Total();
    TerracedCityExecutionPlanV5.ExecutionIdentity identity = readIdentity(reader, dictionary);
    // Capacity comes from a header count that readHeader already capped at 8192, so a hostile
    // count cannot force a large allocation.
    List<TerracedCityExecutionPlanV5.PaletteEntry> palette = new ArrayList<>(envelope.paletteEntries());
    String previousPaletteId = null;
    for (int index = 0; index < envelope.paletteEntries(); index++) {
      TerracedCityExecutionPlanV5.PaletteEntry entry = readPalette(reader, dictionary);
      // Strictly increasing IDs reject both duplicates and out-of-order entries, so each palette
      // has one byte form.
      if (previousPaletteId != null && previousPaletteId.compareTo(entry.paletteId()) >= 0) {
        throw new IllegalArgumentException("Compact V5 palette is duplicate or noncanonical");
      }
      previousPaletteId = entry.paletteId();
      palette.add(entry);
    }
    List<TerracedCityExecutionPlan.BuildingPlacementElevation> placements =
        new ArrayList<>(envelope.buildingPlacements());
    int decodedTiles = 0;
    String previousPlacementId = null;
    for (int index = 0; index < envelope.buildingPlacements(); index++) {
      // The tiles left in the header total bound this placement. For example, with a total of 10
      // and 6 already decoded, a 3x2 placement needs 6 tiles and is rejected before any tile is
      // read.
      int remainingTiles = Math.subtractExact(envelope.totalTiles(), decodedTiles);
      TerracedCityExecutionPlan.BuildingPlacementElevation placement =
          readPlacement(reader, dictionary, remainingTiles);
      decodedTiles = Math.addExact(decodedTiles, placement.tiles().size());
      if (previousPlacementId != null && previousPlacementId.compareTo(placement.placementId()) >= 0) {
        throw new IllegalArgumentException("Compact V5 placements are duplicate or noncanonical");
      }
      previousPlacementId = placement.placementId();
      placements.add(placement);
    }
    // Per-placement checks only keep the sum from exceeding the total, so equality is checked once
    // all placements are read.
    if (decodedTiles != envelope.totalTiles()) {
      throw new IllegalArgumentException("Compact V5 total tile count disagrees with header");
    }
    List<TerracedCityExecutionPlanV5.ChunkExecution> chunks = new ArrayList<>(envelope.chunks());
    TerracedCityExecutionPlanV5.ChunkPosition previousPosition = null;
    int decodedActions = 0;
    long decodedRecipes = 0L;
    long decodedCells = 0L;
    long decodedTouches = 0L;
    for (int index = 0; index < envelope.chunks(); index++) {
      // Each chunk gets the unused part of the header's action, recipe, cell and touch totals.
      // readChunk caps its own declarations by these values.
      Remaining remaining = new Remaining(
          Math.subtractExact(envelope.nativeTileActions(), decodedActions),
          Math.subtractExact(envelope.recipes(), decodedRecipes),
          Math.subtractExact(envelope.recipeCells(), decodedCells),
          Math.subtractExact(envelope.columnTouches(), decodedTouches));
      TerracedCityExecutionPlanV5.ChunkExecution chunk = readChunk(reader, dictionary, remaining);
      // Chunk positions must strictly increase under ChunkPosition.compareTo, which also rules out
      // two chunks at one position.
      if (previousPosition != null && previousPosition.compareTo(chunk.position()) >= 0) {
        throw new IllegalArgumentException("Compact V5 chunks are duplicate or noncanonical");
      }
      previousPosition = chunk.position();
      decodedActions = Math.addExact(decodedActions, chunk.nativeTileActions().size());
      decodedRecipes = Math.addExact(decodedRecipes, chunk.recipes().size());
      decodedCells = Math.addExact(decodedCells, chunk.declaredRecipeCells());
      decodedTouches = Math.addExact(decodedTouches, chunk.columnTouches());
      chunks.add(chunk);
    }
    // Per-chunk limits only stop the totals from being exceeded, so the exact totals are compared
    // here.
    if (decodedActions != envelope.nativeTileActions()
        || decodedRecipes != envelope.recipes()
        || decodedCells != envelope.recipeCells()
        || decodedTouches != envelope.columnTouches()) {
      throw new IllegalArgumentException("Compact V5 aggregate declarations disagree with decoded chunks");
    }
    // The encoder puts only referenced strings into the dictionary, so an entry that no index
    // reached means the input is not canonical.
    dictionary.requireFullyUsed();
    // The body must end exactly at the length the header declared, with no unread bytes before the
    // digest.
    reader.requireBodyEnd();
    // Reads the trailing 32 bytes, compares them with the running digest of all body bytes, and
    // requires end of stream.
    reader.verifyDigestAndEof();
    // Passing the decoded parts through the canonical constructor applies the V5 rules. The list
    // comparisons that follow reject input the constructor would reorder or change.
    TerracedCityExecutionPlanV5 plan =
        new TerracedCityExecutionPlanV5(identity, palette, placements, chunks);
    if (!plan.palette().equals(palette)
        || !plan.buildingPlacements().equals(placements)
        || !plan.chunks().equals(chunks)) {
      throw new IllegalArgumentException("Compact V5 body order is not canonical");
    }
    // Totals recomputed by the plan must match the header, not just the sums gathered while
    // reading chunks.
    if (plan.recipeCount() != envelope.recipes()
        || plan.declaredRecipeCells() != envelope.recipeCells()
        || plan.columnTouches() != envelope.columnTouches()) {
      throw new IllegalArgumentException("Compact V5 reconstructed totals disagree");
    }
    // The root stored in the header must equal the root computed from the rebuilt plan.
    if (!plan.canonicalRootSha256().equals(header.canonicalRootSha256())) {
      throw new IllegalArgumentException("Compact V5 execution-plan root digest mismatch");
    }
    return new CompactPlan(header, plan);
  }

  /**
   * Reads the fixed header in encode's order. Declaring the byte length and UTF-8 total here
   * bounds every read that follows.
   */
  private static ParsedHeader readHeader(Reader reader) {
    if (!Arrays.equals(MAGIC, reader.raw(MAGIC.length))) {
      throw new IllegalArgumentException("Unknown compact V5 execution-plan magic");
    }
    // Version and flags are varints bounded only by the int range and are then compared exactly.
    int version = reader.count(Integer.MAX_VALUE, "format version");
    if (version != FORMAT_VERSION) {
      throw new IllegalArgumentException("Unknown compact V5 execution-plan version");
    }
    int flags = reader.count(Integer.MAX_VALUE, "format flags");
    if (flags != FLAGS) {
      throw new IllegalArgumentException("Unsupported compact V5 execution-plan flags");
    }
    // declareEncodedBytes checks bounds and lowers payloadLimit to the declared length minus the
    // digest, so no later read can run into the digest bytes.
    long encodedBytes = reader.fixedLong();
    reader.declareEncodedBytes(encodedBytes);
    long totalUtf8Bytes = reader.fixedLong();
    // This must come before the schema strings, because reserveUtf8 throws IllegalStateException
    // until a total has been declared.
    reader.declareUtf8Bytes(totalUtf8Bytes);
    // Each count has its own ceiling, which also caps the initial list capacities used in read.
    int palette = reader.count(8192, "palette entry count");
    int placements = reader.count(4096, "building placement count");
    int tiles = reader.count(16384, "total tile count");
    int chunks = reader.count(8192, "chunk count");
    int actions = reader.count(16384, "native action count");
    // Recipe, cell and column-touch totals are read as longs, matching the long types used for
    // them in Remaining and Counts.
    long recipes = reader.unsigned(262144L, "recipe count");
    long recipeCells = reader.unsigned(268435456L, "recipe cell count");
    long columns = reader.unsigned(8388608L, "column-touch count");
    String schema = reader.utf8("codec schema");
    if (!SCHEMA.equals(schema)) {
      throw new IllegalArgumentException("Unknown compact V5 codec schema");
    }
    // The plan schema is not compared here; it is handed to the DecodeEnvelope along with the
    // counts.
    String planSchema = reader.utf8("execution-plan schema");
    TerracedCityExecutionPlanV5.DecodeEnvelope envelope = new TerracedCityExecutionPlanV5.DecodeEnvelope(
        planSchema,
        encodedBytes,
        totalUtf8Bytes,
        palette,
        placements,
        tiles,
        chunks,
        actions,
        recipes,
        recipeCells,
        columns);
    // The root digest is the last header field, read after the envelope has been built.
    String root = reader.digest();
    return new ParsedHeader(new Header(schema, planSchema, version, encodedBytes,
        totalUtf8Bytes, root, envelope));
  }

  /**
   * Field order must match readIdentity exactly. Strings go out as dictionary indices, digests as
   * 32 raw bytes and Y bounds as zigzag varints.
   */
  private static void writeIdentity(Writer body,
      TerracedCityExecutionPlanV5.ExecutionIdentity identity, Dictionary dictionary) {
    body.fixedLong(identity.worldSeed());
    body.index(dictionary, identity.dimensionId());
    body.signedInt(identity.minimumY());
    body.signedInt(identity.maximumYExclusive());
    body.index(dictionary, identity.cityId());
    body.digest(identity.worldIdentityRootSha256());
    body.digest(identity.compilerInputPlanRootSha256());
    body.index(dictionary, identity.catalog().catalogId());
    body.unsigned(identity.catalog().generation());
    body.digest(identity.catalog().rootSha256());
    body.index(dictionary, identity.nativeAssets().contractId());
    body.digest(identity.nativeAssets().rootSha256());
    body.digest(identity.supplementalRegistryRootSha256());
    body.digest(identity.terraceMaterialPaletteRootSha256());
    // The constant stands in the identity layout as an index, which is why Dictionary.from adds
    // it.
    body.index(dictionary, LOST_CITIES_BINDING_KIND);
    body.digest(identity.lostCities().runtimeRootSha256());
    body.digest(identity.lostCities().materializationRootSha256());
    body.digest(identity.terrainRootSha256());
    body.digest(identity.corridorRootSha256());
    body.digest(identity.engineeringRootSha256());
  }

  /**
   * Fields are read in writeIdentity's order. Reads placed inline in constructor arguments rely on
   * Java evaluating arguments left to right.
   */
  private static TerracedCityExecutionPlanV5.ExecutionIdentity readIdentity(
      Reader reader, Dictionary dictionary) {
    long worldSeed = reader.fixedLong();
    String dimension = reader.value(dictionary, "dimension ID");
    int minimumY = reader.signedInt();
    int maximumY = reader.signedInt();
    String cityId = reader.value(dictionary, "city ID");
    String worldIdentity = reader.digest();
    String compilerInput = reader.digest();
    // The inline reads run in argument order: catalog ID, then generation, then catalog root.
    TerracedCityExecutionPlanV5.CatalogBinding catalog =
        new TerracedCityExecutionPlanV5.CatalogBinding(
            reader.value(dictionary, "catalog ID"),
            reader.unsigned(Long.MAX_VALUE, "catalog generation"),
            reader.digest());
    TerracedCityExecutionPlanV5.NativeAssetBinding nativeAssets =
        new TerracedCityExecutionPlanV5.NativeAssetBinding(
            reader.value(dictionary, "native asset contract ID"), reader.digest());
    String support = reader.digest();
    String palette = reader.digest();
    // The binding kind is read so its dictionary entry counts as used; its value is not checked.
    reader.value(dictionary, "Lost Cities semantic binding kind");
    // Runtime root comes before materialization root, matching writeIdentity.
    TerracedCityExecutionPlanV5.LostCitiesBinding lostCities =
        new TerracedCityExecutionPlanV5.LostCitiesBinding(reader.digest(), reader.digest());
    String terrain = reader.digest();
    String corridor = reader.digest();
    String engineering = reader.digest();
    return new TerracedCityExecutionPlanV5.ExecutionIdentity(
        worldSeed, dimension, minimumY, maximumY, cityId, worldIdentity, compilerInput, catalog,
        nativeAssets, support, palette, lostCities, terrain, corridor, engineering);
  }

  /**
   * Strings are written as indices and enums as ordinals. The optional supplemental variant uses
   * the shifted encoding of optionalIndex.
   */
  private static void writePalette(Writer body, TerracedCityExecutionPlanV5.PaletteEntry entry,
      Dictionary dictionary) {
    body.index(dictionary, entry.paletteId());
    body.enumeration(entry.operation());
    body.index(dictionary, entry.declaredState());
    body.index(dictionary, entry.owner());
    body.index(dictionary, entry.semanticKind());
    body.enumeration(entry.placementRole());
    // Zero marks an absent variant; a present one is written as its index plus one.
    body.optionalIndex(dictionary, entry.supplementalVariantId());
  }

  /**
   * The argument order of this constructor call sets the read order and must match writePalette.
   */
  private static TerracedCityExecutionPlanV5.PaletteEntry readPalette(
      Reader reader, Dictionary dictionary) {
    return new TerracedCityExecutionPlanV5.PaletteEntry(
        reader.value(dictionary, "palette ID"),
        reader.enumeration(TerracedCityExecutionPlanV5.RecipeOperation.class,
            "palette operation"),
        reader.value(dictionary, "declared state"),
        reader.value(dictionary, "palette owner"),
        reader.value(dictionary, "palette semantic kind"),
        reader.enumeration(TerracedCityExecutionPlan.PlacementRole.class,
            "palette placement role"),
        reader.optionalValue(dictionary, "supplemental variant ID"));
  }

  /**
   * No tile count is written. The reader reads source width times source depth tiles, so the round
   * trip relies on the tile list holding exactly that many.
   */
  private static void writePlacement(Writer body,
      TerracedCityExecutionPlan.BuildingPlacementElevation placement, Dictionary dictionary) {
    body.index(dictionary, placement.placementId());
    body.index(dictionary, placement.buildingId());
    body.index(dictionary, placement.multibuildingId());
    body.index(dictionary, placement.nativeAssetId());
    body.digest(placement.nativeAssetRootSha256());
    body.index(dictionary, placement.padId());
    body.signedInt(placement.originChunkX());
    body.signedInt(placement.originChunkZ());
    // Width and depth are written unsigned; the reader accepts only 1 to 16384 for each.
    body.unsigned(placement.sourceWidthTiles());
    body.unsigned(placement.sourceDepthTiles());
    body.enumeration(placement.transform());
    writeVertical(body, placement.verticalPlacement());
    for (TerracedCityExecutionPlan.TileBinding tile : placement.tiles()) {
      writeTile(body, tile, dictionary);
    }
  }

  /**
   * The tile count is derived as width times depth and checked against the remaining total before
   * the tile list is allocated.
   */
  private static TerracedCityExecutionPlan.BuildingPlacementElevation readPlacement(
      Reader reader, Dictionary dictionary, int remainingTiles) {
    String placementId = reader.value(dictionary, "placement ID");
    String buildingId = reader.value(dictionary, "building ID");
    String multibuildingId = reader.value(dictionary, "multibuilding ID");
    String nativeAssetId = reader.value(dictionary, "placement native asset ID");
    String nativeAssetRoot = reader.digest();
    String padId = reader.value(dictionary, "placement pad ID");
    int chunkX = reader.signedInt();
    int chunkZ = reader.signedInt();
    // A zero width or depth is rejected, so every placement has at least one tile.
    int sourceWidth = reader.positiveCount(16384, "source width");
    int sourceDepth = reader.positiveCount(16384, "source depth");
    // The product is computed in long. 16384 * 16384 = 268435456 cannot overflow here, but it can
    // never fit a remainder of at most 16384.
    long count = checkedMultiply(sourceWidth, sourceDepth, "Compact V5 tile count overflows");
    // Checking before allocation keeps a large declared footprint from creating a large list.
    if (count > remainingTiles) {
      throw new IllegalArgumentException("Compact V5 placement tile count exceeds its declared remainder");
    }
    int tileCount = Math.toIntExact(count);
    TerracedCityExecutionPlan.LostCitiesTransform transform =
        reader.enumeration(TerracedCityExecutionPlan.LostCitiesTransform.class,
            "placement transform");
    LostCitiesVerticalPlacement vertical = readVertical(reader);
    // tileCount is at most remainingTiles, which is at most 16384, so this capacity stays small.
    List<TerracedCityExecutionPlan.TileBinding> tiles = new ArrayList<>(tileCount);
    for (int index = 0; index < tileCount; index++) {
      tiles.add(readTile(reader, dictionary));
    }
    TerracedCityExecutionPlan.BuildingPlacementElevation placement =
        new TerracedCityExecutionPlan.BuildingPlacementElevation(placementId, buildingId,
            multibuildingId, nativeAssetId, nativeAssetRoot, padId, chunkX, chunkZ, sourceWidth,
            sourceDepth, transform, vertical, tiles);
    // The constructor's tile list must equal what was read, so tiles in any other order than
    // canonical are rejected.
    if (!placement.tiles().equals(tiles)) {
      throw new IllegalArgumentException("Compact V5 placement tiles are noncanonical");
    }
    return placement;
  }

  /**
   * Ten fields in fixed order: two indices, six zigzag coordinates, the transform ordinal, and the
   * native part Y offset.
   */
  private static void writeTile(Writer body, TerracedCityExecutionPlan.TileBinding tile,
      Dictionary dictionary) {
    body.index(dictionary, tile.multibuildingId());
    body.index(dictionary, tile.nativeBuildingId());
    body.signedInt(tile.sourceTileX());
    body.signedInt(tile.sourceTileZ());
    body.signedInt(tile.transformedTileX());
    body.signedInt(tile.transformedTileZ());
    body.signedInt(tile.worldChunkX());
    body.signedInt(tile.worldChunkZ());
    body.enumeration(tile.transform());
    body.signedInt(tile.nativePartOffsetDeltaY());
  }

  /**
   * The argument order sets the read order: multibuilding, building, source X and Z, transformed X
   * and Z, world chunk X and Z, transform, then Y delta.
   */
  private static TerracedCityExecutionPlan.TileBinding readTile(Reader reader, Dictionary dictionary) {
    return new TerracedCityExecutionPlan.TileBinding(
        reader.value(dictionary, "tile multibuilding ID"),
        reader.value(dictionary, "tile native building ID"),
        reader.signedInt(), reader.signedInt(), reader.signedInt(), reader.signedInt(),
        reader.signedInt(), reader.signedInt(),
        reader.enumeration(TerracedCityExecutionPlan.LostCitiesTransform.class, "tile transform"),
        reader.signedInt());
  }

  /**
   * Per-chunk counts and volumes come first so the reader can bound its loops, and all actions are
   * written before any recipe.
   */
  private static void writeChunk(Writer body,
      TerracedCityExecutionPlanV5.ChunkExecution chunk, Dictionary dictionary) {
    body.signedInt(chunk.position().x());
    body.signedInt(chunk.position().z());
    // This count is written as is, but the reader accepts at most one native action per chunk.
    body.unsigned(chunk.nativeTileActions().size());
    body.unsigned(chunk.recipes().size());
    body.unsigned(chunk.declaredRecipeCells());
    body.unsigned(chunk.columnTouches());
    for (TerracedCityExecutionPlan.NativeTileAction action : chunk.nativeTileActions()) {
      writeAction(body, action, dictionary);
    }
    for (TerracedCityExecutionPlanV5.Recipe recipe : chunk.recipes()) {
      writeRecipe(body, recipe, dictionary);
    }
  }

  /**
   * Reads the chunk's declarations, caps each against both a per-chunk limit and the unused header
   * total, then reads entries and checks their volumes against what was declared.
   */
  private static TerracedCityExecutionPlanV5.ChunkExecution readChunk(
      Reader reader, Dictionary dictionary, Remaining remaining) {
    int chunkX = reader.signedInt();
    int chunkZ = reader.signedInt();
    // A limit of 1 means a chunk holds either no native action or exactly one.
    int actionCount = reader.count(1, "native actions per chunk");
    if (actionCount > remaining.nativeActions()) {
      throw new IllegalArgumentException("Compact V5 native action count exceeds its declared remainder");
    }
    // The cast is exact because the minimum is at most 1024.
    int recipeCountLimit = (int) Math.min(1024L, remaining.recipes());
    int recipeCount = reader.count(recipeCountLimit, "recipes per chunk");
    // Cells per chunk are capped at 1048576 and touches at 65536, each lowered further to the
    // unused header total.
    long cells = reader.unsigned(Math.min(1048576L, remaining.cells()), "recipe cells per chunk");
    long touches = reader.unsigned(Math.min(65536L, remaining.touches()), "column touches per chunk");
    // A chunk must contain at least one action or recipe.
    if (actionCount == 0 && recipeCount == 0) {
      throw new IllegalArgumentException("Compact V5 chunk declaration is empty");
    }
    List<TerracedCityExecutionPlan.NativeTileAction> actions = new ArrayList<>(actionCount);
    for (int index = 0; index < actionCount; index++) {
      actions.add(readAction(reader, dictionary));
    }
    List<TerracedCityExecutionPlanV5.Recipe> recipes = new ArrayList<>(recipeCount);
    long observedCells = 0L;
    long observedTouches = 0L;
    // Each recipe adds its cells and columns to running sums, and reading stops at the first
    // recipe that pushes a sum past the chunk's declaration.
    for (int index = 0; index < recipeCount; index++) {
      TerracedCityExecutionPlanV5.Recipe recipe = readRecipe(reader, dictionary);
      observedCells = checkedAdd(observedCells, recipe.cellCount(),
          "Compact V5 recipe cells overflow");
      observedTouches = checkedAdd(observedTouches, recipe.columnCount(),
          "Compact V5 column touches overflow");
      if (observedCells > cells || observedTouches > touches) {
        throw new IllegalArgumentException("Compact V5 recipe volume exceeds its chunk declaration");
      }
      recipes.add(recipe);
    }
    // The sums must equal the declaration exactly, not just stay within it.
    if (observedCells != cells || observedTouches != touches) {
      throw new IllegalArgumentException("Compact V5 recipe volume disagrees with its chunk declaration");
    }
    TerracedCityExecutionPlanV5.ChunkExecution chunk =
        new TerracedCityExecutionPlanV5.ChunkExecution(chunkX, chunkZ, actions, recipes);
    // The constructor's lists must match the read lists, so actions or recipes in non-canonical
    // order or form are rejected.
    if (!chunk.nativeTileActions().equals(actions) || !chunk.recipes().equals(recipes)) {
      throw new IllegalArgumentException("Compact V5 chunk contents are noncanonical");
    }
    // The chunk's own totals must also agree with the declarations read from the stream.
    if (chunk.declaredRecipeCells() != cells || chunk.columnTouches() != touches) {
      throw new IllegalArgumentException("Compact V5 chunk totals disagree");
    }
    return chunk;
  }

  /**
   * Same layout as a tile plus placement ID, asset ID, asset root and pad, followed by the seven
   * vertical placement fields.
   */
  private static void writeAction(Writer body, TerracedCityExecutionPlan.NativeTileAction action,
      Dictionary dictionary) {
    body.index(dictionary, action.placementId());
    body.index(dictionary, action.multibuildingId());
    body.index(dictionary, action.nativeBuildingId());
    body.index(dictionary, action.nativeAssetId());
    body.digest(action.nativeAssetRootSha256());
    body.index(dictionary, action.padId());
    body.signedInt(action.sourceTileX());
    body.signedInt(action.sourceTileZ());
    body.signedInt(action.transformedTileX());
    body.signedInt(action.transformedTileZ());
    body.signedInt(action.worldChunkX());
    body.signedInt(action.worldChunkZ());
    body.enumeration(action.transform());
    writeVertical(body, action.verticalPlacement());
  }

  /**
   * Argument order sets the read order and must match writeAction field by field.
   */
  private static TerracedCityExecutionPlan.NativeTileAction readAction(
      Reader reader, Dictionary dictionary) {
    return new TerracedCityExecutionPlan.NativeTileAction(
        reader.value(dictionary, "native action placement ID"),
        reader.value(dictionary, "native action multibuilding ID"),
        reader.value(dictionary, "native action building ID"),
        reader.value(dictionary, "native action asset ID"),
        reader.digest(),
        reader.value(dictionary, "native action pad ID"),
        reader.signedInt(), reader.signedInt(), reader.signedInt(), reader.signedInt(),
        reader.signedInt(), reader.signedInt(),
        reader.enumeration(TerracedCityExecutionPlan.LostCitiesTransform.class,
            "native action transform"),
        readVertical(reader));
  }

  /**
   * The kind ordinal goes first so the reader can pick the variant layout. A run stores axis,
   * start and length; a fill stores a box.
   */
  private static void writeRecipe(Writer body, TerracedCityExecutionPlanV5.Recipe recipe,
      Dictionary dictionary) {
    body.enumeration(recipe.kind());
    body.index(dictionary, recipe.recipeId());
    body.unsigned(recipe.priority());
    body.index(dictionary, recipe.paletteId());
    // Only RunRecipe and FillRecipe have a layout; any other Recipe implementation fails encoding.
    if (recipe instanceof TerracedCityExecutionPlanV5.RunRecipe run) {
      body.enumeration(run.axis());
      body.unsigned(run.startLocalX());
      body.signedInt(run.startY());
      body.unsigned(run.startLocalZ());
      body.unsigned(run.length());
    } else if (recipe instanceof TerracedCityExecutionPlanV5.FillRecipe fill) {
      writeBox(body, fill.bounds());
    } else {
      throw new IllegalArgumentException("Unknown compact V5 recipe implementation");
    }
  }

  /**
   * Common fields come first, then the variant fields chosen by kind.
   */
  private static TerracedCityExecutionPlanV5.Recipe readRecipe(Reader reader, Dictionary dictionary) {
    TerracedCityExecutionPlanV5.RecipeKind kind =
        reader.enumeration(TerracedCityExecutionPlanV5.RecipeKind.class, "recipe kind");
    String recipeId = reader.value(dictionary, "recipe ID");
    // Priority must lie between 0 and 1000000.
    int priority = reader.count(1000000, "recipe priority");
    // The switch has no default, so it covers every RecipeKind constant.
    return switch (kind) {
      case RUN -> new TerracedCityExecutionPlanV5.RunRecipe(
          recipeId, priority, reader.value(dictionary, "recipe palette ID"),
          reader.enumeration(TerracedCityExecutionPlanV5.Axis.class, "run axis"),
          reader.count(15, "run local X"), reader.signedInt(), reader.count(15, "run local Z"),
          reader.positiveCount(4096, "run length"));
      // The fill layout is only the box; readBox checks its volume before the constructor runs.
      case FILL -> new TerracedCityExecutionPlanV5.FillRecipe(
          recipeId, priority, reader.value(dictionary, "recipe palette ID"), readBox(reader));
    };
  }

  /**
   * Local X and Z are unsigned and Y is zigzag-signed, matching the reads in readBox.
   */
  private static void writeBox(Writer body, TerracedCityExecutionPlanV5.LocalBox box) {
    body.unsigned(box.minimumLocalX());
    body.signedInt(box.minimumY());
    body.unsigned(box.minimumLocalZ());
    body.unsigned(box.maximumLocalX());
    body.signedInt(box.maximumY());
    body.unsigned(box.maximumLocalZ());
  }

  /**
   * Local X and Z must lie in 0 to 15.
   */
  private static TerracedCityExecutionPlanV5.LocalBox readBox(Reader reader) {
    int minimumX = reader.count(15, "fill minimum local X");
    int minimumY = reader.signedInt();
    int minimumZ = reader.count(15, "fill minimum local Z");
    int maximumX = reader.count(15, "fill maximum local X");
    int maximumY = reader.signedInt();
    int maximumZ = reader.count(15, "fill maximum local Z");
    // Only the check matters here; the volume it returns is not used.
    checkedVolume(minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
    return new TerracedCityExecutionPlanV5.LocalBox(
        minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ);
  }

  /**
   * Seven signed fields in the order of the LostCitiesVerticalPlacement constructor that
   * readVertical calls.
   */
  private static void writeVertical(Writer body, LostCitiesVerticalPlacement vertical) {
    body.signedInt(vertical.groundLevel());
    body.signedInt(vertical.padFirstFreeY());
    body.signedInt(vertical.authoredRoadSurfaceY());
    body.signedInt(vertical.sourceMinimumY());
    body.signedInt(vertical.sourceMaximumY());
    body.signedInt(vertical.dimensionMinimumY());
    body.signedInt(vertical.dimensionMaximumYExclusive());
  }

  /**
   * Argument evaluation order rebuilds the fields in the order writeVertical wrote them.
   */
  private static LostCitiesVerticalPlacement readVertical(Reader reader) {
    return new LostCitiesVerticalPlacement(reader.signedInt(), reader.signedInt(),
        reader.signedInt(), reader.signedInt(), reader.signedInt(), reader.signedInt(),
        reader.signedInt());
  }

  /**
   * Extents are inclusive, so each is maximum minus minimum plus one. For example X 0 to 15 gives
   * 16, Y 64 to 67 gives 4 and Z 0 to 15 gives 16, for a volume of 1024.
   */
  private static long checkedVolume(int minimumX, int minimumY, int minimumZ, int maximumX,
      int maximumY, int maximumZ) {
    try {
      // Widening to long before subtracting keeps int limits from affecting the difference.
      long x = Math.addExact(Math.subtractExact((long) maximumX, minimumX), 1L);
      long y = Math.addExact(Math.subtractExact((long) maximumY, minimumY), 1L);
      long z = Math.addExact(Math.subtractExact((long) maximumZ, minimumZ), 1L);
      long volume = Math.multiplyExact(Math.multiplyExact(x, y), z);
      // An inverted box gives an extent of zero or less and is rejected, as is any volume above
      // 1048576.
      if (x <= 0L || y <= 0L || z <= 0L || volume > 1048576L) {
        throw new IllegalArgumentException("Compact V5 fill volume is outside bounds");
      }
      return volume;
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException("Compact V5 fill volume overflows", exception);
    }
  }

  /**
   * Turns ArithmeticException into IllegalArgumentException with the caller's message, so decoding
   * failures share one exception type.
   */
  private static long checkedAdd(long left, long right, String message) {
    try {
      return Math.addExact(left, right);
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException(message, exception);
    }
  }

  /**
   * Same conversion as checkedAdd, for products.
   */
  private static long checkedMultiply(long left, long right, String message) {
    try {
      return Math.multiplyExact(left, right);
    } catch (ArithmeticException exception) {
      throw new IllegalArgumentException(message, exception);
    }
  }

  /**
   * ByteBuffer defaults to big-endian, matching Writer.fixedLong and Reader.fixedLong, so the
   * patched placeholder reads back unchanged.
   */
  private static void patchFixedLong(byte[] bytes, int offset, long value) {
    ByteBuffer.wrap(bytes, offset, Long.BYTES).putLong(value);
  }

  /**
   * An artifact must be longer than magic plus digest, 8 + 32 = 40 bytes. A 40-byte input fails,
   * and anything above MAX_ARTIFACT_BYTES fails.
   */
  private static void requireEncodedLength(long bytes) {
    if (bytes <= MAGIC.length + DIGEST_BYTES || bytes > MAX_ARTIFACT_BYTES) {
      throw new IllegalArgumentException("Compact V5 artifact byte count is outside bounds");
    }
  }

  /**
   * Hashes everything before the last 32 bytes and compares the result with those bytes.
   */
  private static void verifyArtifactDigest(byte[] encodedPlan) {
    int bodyLength = encodedPlan.length - DIGEST_BYTES;
    byte[] expected = sha256(encodedPlan, 0, bodyLength);
    byte[] actual = Arrays.copyOfRange(encodedPlan, bodyLength, encodedPlan.length);
    // Comparison uses MessageDigest.isEqual on the two byte arrays.
    if (!MessageDigest.isEqual(expected, actual)) {
      throw new IllegalArgumentException("Compact V5 artifact SHA-256 digest mismatch");
    }
  }

  /**
   * A new MessageDigest per call means no digest state is shared between calls.
   */
  private static byte[] sha256(byte[] bytes, int offset, int length) {
    MessageDigest digest = newSha256();
    digest.update(bytes, offset, length);
    return digest.digest();
  }

  /**
   * Every Java platform must provide SHA-256, so the checked exception is rethrown as an
   * IllegalStateException.
   */
  private static MessageDigest newSha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("SHA-256 is unavailable", impossible);
    }
  }

  /**
   * Header values as read from the artifact, including the envelope built from the declared
   * counts.
   */
  public record Header(
      String schema,
      String planSchema,
      int formatVersion,
      long encodedBytes,
      long totalUtf8Bytes,
      String canonicalRootSha256,
      TerracedCityExecutionPlanV5.DecodeEnvelope envelope) {
    /**
     * Only the reference components are null-checked here; the numeric ones are not validated.
     */
    public Header {
      schema = Objects.requireNonNull(schema, "compact codec schema");
      planSchema = Objects.requireNonNull(planSchema, "compact plan schema");
      canonicalRootSha256 = Objects.requireNonNull(canonicalRootSha256, "compact plan root");
      envelope = Objects.requireNonNull(envelope, "compact decode envelope");
    }
  }

  /**
   * Pairs the parsed header with the fully decoded plan. Instances come only from read, after
   * every check has passed.
   */
  public static final class CompactPlan {
    private final Header header;
    private final TerracedCityExecutionPlanV5 plan;

    /**
     * Private, so outside code cannot create an instance from an unchecked header and plan.
     */
    private CompactPlan(Header header, TerracedCityExecutionPlanV5 plan) {
      this.header = header;
      this.plan = plan;
    }

    public Header header() {
      return header;
    }

    public String schema() {
      return header.schema();
    }

    public String planSchema() {
      return header.planSchema();
    }

    public String canonicalRootSha256() {
      return header.canonicalRootSha256();
    }

    public TerracedCityExecutionPlanV5.DecodeEnvelope envelope() {
      return header.envelope();
    }

    public long encodedSizeBytes() {
      return header.encodedBytes();
    }

    public TerracedCityExecutionPlanV5.ExecutionIdentity identity() {
      return plan.identity();
    }

    public List<TerracedCityExecutionPlanV5.PaletteEntry> palette() {
      return plan.palette();
    }

    public List<TerracedCityExecutionPlan.BuildingPlacementElevation> buildingPlacements() {
      return plan.buildingPlacements();
    }

    public int chunkCount() {
      return plan.chunks().size();
    }

    /**
     * Positions come in the plan's chunk order, which read requires to be strictly increasing.
     */
    public List<TerracedCityExecutionPlanV5.ChunkPosition> chunkPositions() {
      return plan.chunks().stream()
          .map(TerracedCityExecutionPlanV5.ChunkExecution::position)
          .toList();
    }

    public TerracedCityExecutionPlanV5.ChunkExecution requireChunk(int worldChunkX,
        int worldChunkZ) {
      return plan.requireChunk(worldChunkX, worldChunkZ);
    }

    public boolean runtimeEligible() {
      return RUNTIME_ELIGIBLE;
    }

    /**
     * Always false, whatever the plan contains.
     */
    public boolean authorizesMaterialization() {
      return false;
    }

    /**
     * Returns the plan built in read; no further decoding happens here.
     */
    public TerracedCityExecutionPlanV5 decodeFully() {
      return plan;
    }
  }

  /**
   * Lets readHeader return its result for both openHeader and read.
   */
  private record ParsedHeader(Header header) {
  }

  /**
   * Unused parts of the header's chunk totals, passed to readChunk as upper bounds.
   */
  private record Remaining(int nativeActions, long recipes, long cells, long touches) {
  }

  /**
   * Totals for the header. Tiles and actions are summed as ints with overflow checks; recipe cells
   * and column touches come from the plan's own totals.
   */
  private record Counts(int tiles, int nativeActions, long recipes, long recipeCells,
      long columnTouches) {
    /**
     * Recipe counts are summed as long, matching the long type in the header and in Remaining.
     */
    private static Counts from(TerracedCityExecutionPlanV5 plan) {
      int tiles = 0;
      int actions = 0;
      long recipes = 0L;
      for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : plan.buildingPlacements()) {
        tiles = Math.addExact(tiles, placement.tiles().size());
      }
      for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
        actions = Math.addExact(actions, chunk.nativeTileActions().size());
        recipes = Math.addExact(recipes, chunk.recipes().size());
      }
      return new Counts(tiles, actions, recipes, plan.declaredRecipeCells(),
          plan.columnTouches());
    }
  }

  /**
   * Sorted, unique string table shared by both directions: indices resolves strings to positions
   * when encoding, and used records which positions decoding has referenced.
   */
  private static final class Dictionary {
    /**
     * Position in this list is the index written into the stream.
     */
    private final List<String> values;
    /**
     * String-to-position lookup for encoding.
     */
    private final Map<String, Integer> indices;
    /**
     * One flag per entry, set by value(int) and checked by requireFullyUsed.
     */
    private final boolean[] used;

    /**
     * Duplicate strings are rejected here, so each string has exactly one index.
     */
    private Dictionary(List<String> values) {
      this.values = List.copyOf(values);
      Map<String, Integer> indices = new HashMap<>();
      for (int index = 0; index < values.size(); index++) {
        // put returns the earlier mapping when a string appears twice, which signals the
        // duplicate.
        if (indices.put(values.get(index), index) != null) {
          throw new IllegalArgumentException("Duplicate compact V5 dictionary value");
        }
      }
      this.indices = Map.copyOf(indices);
      this.used = new boolean[values.size()];
    }

    /**
     * Collects every string that a write method passes to index or optionalIndex. TreeSet gives
     * natural String order and removes duplicates.
     */
    private static Dictionary from(TerracedCityExecutionPlanV5 plan) {
      // TreeSet order is the same compareTo order that readFrom checks, so the entries as written
      // pass the reader's ordering test.
      TreeSet<String> unique = new TreeSet<>();
      TerracedCityExecutionPlanV5.ExecutionIdentity identity = plan.identity();
      Collections.addAll(unique, identity.dimensionId(), identity.cityId(),
          identity.catalog().catalogId(), identity.nativeAssets().contractId(),
          LOST_CITIES_BINDING_KIND);
      for (TerracedCityExecutionPlanV5.PaletteEntry entry : plan.palette()) {
        Collections.addAll(unique, entry.paletteId(), entry.declaredState(), entry.owner(),
            entry.semanticKind());
        entry.supplementalVariantId().ifPresent(unique::add);
      }
      for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : plan.buildingPlacements()) {
        Collections.addAll(unique, placement.placementId(), placement.buildingId(),
            placement.multibuildingId(), placement.nativeAssetId(), placement.padId());
        for (TerracedCityExecutionPlan.TileBinding tile : placement.tiles()) {
          unique.add(tile.multibuildingId());
          unique.add(tile.nativeBuildingId());
        }
      }
      for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
        for (TerracedCityExecutionPlan.NativeTileAction action : chunk.nativeTileActions()) {
          Collections.addAll(unique, action.placementId(), action.multibuildingId(),
              action.nativeBuildingId(), action.nativeAssetId(), action.padId());
        }
        for (TerracedCityExecutionPlanV5.Recipe recipe : chunk.recipes()) {
          unique.add(recipe.recipeId());
          unique.add(recipe.paletteId());
        }
      }
      // The cap is checked before the list is copied and the index map built.
      if (unique.size() > MAX_DICTIONARY_ENTRIES) {
        throw new IllegalArgumentException("Compact V5 dictionary entry budget exceeded");
      }
      return new Dictionary(List.copyOf(unique));
    }

    /**
     * Front-coded output: each entry stores how many leading bytes it shares with the previous
     * one, then only the rest. For example, after "alpha:one", "alpha:two" is written as prefix 6,
     * suffix 3 and the bytes "two".
     */
    private void writeTo(Writer body) {
      body.unsigned(values.size());
      // The first entry is compared with an empty array, so its prefix is always zero.
      byte[] previous = new byte[0];
      for (String value : values) {
        byte[] current = TerracedCityExecutionPlanV5.requireBoundedParserString(value)
            .getBytes(StandardCharsets.UTF_8);
        if (current.length < 1) {
          throw new IllegalArgumentException("Empty compact V5 dictionary value");
        }
        // The prefix is the longest shared byte run, which is the exact value the reader requires.
        int prefix = commonPrefix(previous, current);
        body.unsigned(prefix);
        body.unsigned(current.length - prefix);
        // The full length is counted, not just the suffix, because the reader reserves the full
        // length for each value.
        body.countUtf8(current.length);
        body.raw(current, prefix, current.length - prefix);
        previous = current;
      }
    }

    /**
     * Mirrors writeTo and rejects any front coding, ordering or UTF-8 that writeTo would not
     * produce.
     */
    private static Dictionary readFrom(Reader reader) {
      int count = reader.count(MAX_DICTIONARY_ENTRIES, "dictionary entry count");
      // Each entry is at least one byte, so more entries than unused UTF-8 bytes cannot be valid.
      // This also stops a huge count before the list is allocated.
      if (count > reader.remainingUtf8Bytes()) {
        throw new IllegalArgumentException("Compact V5 dictionary count cannot fit its UTF-8 declaration");
      }
      List<String> values = new ArrayList<>(count);
      byte[] previous = new byte[0];
      String previousValue = null;
      for (int index = 0; index < count; index++) {
        // The prefix cannot exceed the previous value's length, so the first entry must have a
        // prefix of zero.
        int prefix = reader.count(previous.length, "dictionary prefix length");
        // Prefix plus suffix is capped at 2048 bytes per value.
        int suffix = reader.count(2048 - prefix, "dictionary suffix length");
        int length = Math.addExact(prefix, suffix);
        if (length < 1) {
          throw new IllegalArgumentException("Empty compact V5 dictionary value");
        }
        // The full value length is reserved against the declared UTF-8 total before the array is
        // allocated.
        reader.reserveUtf8(length);
        byte[] current = new byte[length];
        // The shared prefix comes from the previous value and only the suffix is read from the
        // stream.
        System.arraycopy(previous, 0, current, 0, prefix);
        reader.rawInto(current, prefix, suffix);
        // The declared prefix must be the exact longest match. For example, after "abc", reading
        // "abd" with a declared prefix of 1 gives a computed prefix of 2 and is rejected.
        if (prefix != commonPrefix(previous, current)) {
          throw new IllegalArgumentException("Compact V5 dictionary has a noncanonical front-coding prefix");
        }
        // Strict decoding rejects malformed bytes instead of replacing them.
        String value = decodeUtf8(current, "dictionary value");
        TerracedCityExecutionPlanV5.requireBoundedParserString(value);
        // Values must strictly increase, which also rules out duplicates.
        if (previousValue != null && previousValue.compareTo(value) >= 0) {
          throw new IllegalArgumentException("Compact V5 dictionary is duplicate or noncanonical");
        }
        values.add(value);
        previous = current;
        previousValue = value;
      }
      return new Dictionary(values);
    }

    /**
     * Used only when encoding; a string that Dictionary.from did not collect has no index and
     * fails here.
     */
    private int requireIndex(String value) {
      Integer index = indices.get(value);
      if (index == null) {
        throw new IllegalArgumentException("Value is absent from compact V5 dictionary");
      }
      return index;
    }

    /**
     * Range-checks the index and marks the entry as used.
     */
    private String value(int index) {
      if (index < 0 || index >= values.size()) {
        throw new IllegalArgumentException("Compact V5 dictionary index is out of bounds");
      }
      // Each resolved index counts as a use, whichever section it came from.
      used[index] = true;
      return values.get(index);
    }

    private int size() {
      return values.size();
    }

    /**
     * Called after all sections are read; any entry no index reached fails decoding.
     */
    private void requireFullyUsed() {
      for (boolean value : used) {
        if (!value) {
          throw new IllegalArgumentException("Compact V5 dictionary contains an unused value");
        }
      }
    }

    /**
     * Byte-wise shared-prefix length, used both when writing and when checking front coding.
     */
    private static int commonPrefix(byte[] left, byte[] right) {
      int limit = Math.min(left.length, right.length);
      int index = 0;
      while (index < limit && left[index] == right[index]) {
        index++;
      }
      return index;
    }
  }

  /**
   * Buffers the body in memory under a byte budget and keeps a running count of UTF-8 bytes for
   * the header total.
   */
  private static final class Writer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Each write checks this limit, so an oversize plan fails during encoding.
     */
    private final int byteBudget;
    /**
     * Collects the full length of each header string and dictionary value; encode copies it into
     * the header.
     */
    private long totalUtf8Bytes;

    private Writer(int byteBudget) {
      this.byteBudget = byteBudget;
    }

    private int size() {
      return buffer.size();
    }

    private long totalUtf8Bytes() {
      return totalUtf8Bytes;
    }

    /**
     * Accepts only values from 0 to 255, the range of a single output byte.
     */
    private void oneByte(int value) {
      if (value < 0 || value > 255) {
        throw new IllegalArgumentException("Compact V5 byte value is outside bounds");
      }
      ensure(1);
      buffer.write(value);
    }

    private void raw(byte[] bytes) {
      raw(bytes, 0, bytes.length);
    }

    /**
     * Checks the array bounds and the budget before writing.
     */
    private void raw(byte[] bytes, int offset, int length) {
      Objects.checkFromIndexSize(offset, length, bytes.length);
      ensure(length);
      buffer.write(bytes, offset, length);
    }

    /**
     * Eight big-endian bytes, the width patchFixedLong relies on.
     */
    private void fixedLong(long value) {
      raw(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /**
     * Seven bits per byte, lowest first, with the high bit set on every byte except the last. For
     * example 300 becomes 0xAC 0x02 and 0 becomes a single 0x00.
     */
    private void unsigned(long value) {
      if (value < 0L) {
        throw new IllegalArgumentException("Compact V5 unsigned value is negative");
      }
      long remaining = value;
      do {
        int next = (int) (remaining & 0x7FL);
        remaining >>>= 7;
        oneByte(remaining == 0L ? next : next | 0x80);
      } while (remaining != 0L);
    }

    /**
     * Zigzag maps small magnitudes to small unsigned values: 0 to 0, -1 to 1, 1 to 2, -2 to 3.
     * Masking keeps the result within 0 to 0xFFFFFFFF, the bound Reader.signedInt accepts.
     */
    private void signedInt(int value) {
      long zigZag = ((((long) value) << 1) ^ (value >> 31)) & 0xFFFF_FFFFL;
      unsigned(zigZag);
    }

    /**
     * Stored as the ordinal, so reordering the constants of a written enum changes what the bytes
     * mean.
     */
    private void enumeration(Enum<?> value) {
      unsigned(Objects.requireNonNull(value, "compact V5 enum").ordinal());
    }

    private void index(Dictionary dictionary, String value) {
      unsigned(dictionary.requireIndex(value));
    }

    /**
     * Absent becomes 0 and present becomes index plus one; for example index 4 is written as 5.
     */
    private void optionalIndex(Dictionary dictionary, Optional<String> value) {
      Objects.requireNonNull(value, "compact V5 optional string");
      unsigned(value.map(item -> (long) dictionary.requireIndex(item) + 1L).orElse(0L));
    }

    /**
     * Accepts only hex that parses to exactly 32 bytes. A parse error and a wrong length both end
     * in the same exception.
     */
    private void digest(String digest) {
      try {
        byte[] bytes = HexFormat.of().parseHex(digest);
        if (bytes.length != DIGEST_BYTES) {
          throw new IllegalArgumentException();
        }
        raw(bytes);
      } catch (IllegalArgumentException exception) {
        throw new IllegalArgumentException("Noncanonical compact V5 SHA-256 digest", exception);
      }
    }

    /**
     * Header strings are length-prefixed, must not be empty, and count toward the UTF-8 total like
     * dictionary values.
     */
    private void utf8(String value) {
      byte[] bytes = TerracedCityExecutionPlanV5.requireBoundedParserString(
          Objects.requireNonNull(value, "compact V5 string")).getBytes(StandardCharsets.UTF_8);
      if (bytes.length < 1) {
        throw new IllegalArgumentException("Empty compact V5 header string");
      }
      unsigned(bytes.length);
      countUtf8(bytes.length);
      raw(bytes);
    }

    /**
     * 16777216 bytes is the UTF-8 ceiling, the same one Reader.declareUtf8Bytes and reserveUtf8
     * enforce.
     */
    private void countUtf8(int byteCount) {
      totalUtf8Bytes = checkedAdd(totalUtf8Bytes, byteCount,
          "Compact V5 UTF-8 byte count overflows");
      if (totalUtf8Bytes > 16777216L) {
        throw new IllegalArgumentException("Compact V5 UTF-8 byte budget exceeded");
      }
    }

    private byte[] toByteArray() {
      return buffer.toByteArray();
    }

    /**
     * Rejects negative lengths and any write that would take the buffer past byteBudget.
     */
    private void ensure(int additionalBytes) {
      if (additionalBytes < 0 || (long) buffer.size() + additionalBytes > byteBudget) {
        throw new IllegalArgumentException("Compact V5 binary byte budget exceeded");
      }
    }
  }

  /**
   * Every body byte goes through oneByte or rawInto, which advance the position and feed the
   * running digest. Reads are capped at payloadLimit, so the trailing digest is never read as body
   * data.
   */
  private static final class Reader {
    private final InputStream input;
    /**
     * Null for stream input, where the real length is unknown.
     */
    private final Long knownEncodedBytes;
    private final MessageDigest digest = newSha256();
    private long encodedPosition;
    /**
     * This starting limit applies only until the header declares the real length.
     */
    private long payloadLimit = MAX_ARTIFACT_BYTES - DIGEST_BYTES;
    /**
     * -1 means no UTF-8 total has been declared yet; reserveUtf8 refuses to run in that state.
     */
    private long declaredUtf8Bytes = -1L;
    private long decodedUtf8Bytes;

    private Reader(InputStream input, Long knownEncodedBytes) {
      this.input = input;
      this.knownEncodedBytes = knownEncodedBytes;
    }

    /**
     * Checks the limit before reading, then advances the position and updates the digest with the
     * byte.
     */
    private int oneByte() {
      requireBodyAvailable(1);
      int value;
      try {
        value = input.read();
      } catch (IOException exception) {
        throw new IllegalArgumentException("Unable to read compact V5 execution plan", exception);
      }
      if (value < 0) {
        throw new IllegalArgumentException("Truncated compact V5 execution-plan artifact");
      }
      encodedPosition++;
      digest.update((byte) value);
      return value;
    }

    private byte[] raw(int byteCount) {
      byte[] bytes = new byte[byteCount];
      rawInto(bytes, 0, byteCount);
      return bytes;
    }

    /**
     * Short reads are repeated until the requested length is filled, and end of stream before that
     * counts as truncation.
     */
    private void rawInto(byte[] destination, int offset, int length) {
      Objects.checkFromIndexSize(offset, length, destination.length);
      requireBodyAvailable(length);
      int total = 0;
      try {
        while (total < length) {
          int read = input.read(destination, offset + total, length - total);
          if (read < 0) {
            throw new IllegalArgumentException("Truncated compact V5 execution-plan artifact");
          }
          // A read that returns zero bytes does not advance, so the loop reads again.
          if (read == 0) {
            continue;
          }
          total += read;
        }
      } catch (IOException exception) {
        throw new IllegalArgumentException("Unable to read compact V5 execution plan", exception);
      }
      encodedPosition += length;
      digest.update(destination, offset, length);
    }

    /**
     * Eight big-endian bytes, matching Writer.fixedLong.
     */
    private long fixedLong() {
      return ByteBuffer.wrap(raw(Long.BYTES)).getLong();
    }

    /**
     * Reads at most 9 bytes, which is 63 payload bits, so the value never turns negative. A tenth
     * continuation byte is reported as overflow.
     */
    private long unsigned(long maximum, String label) {
      if (maximum < 0L) {
        throw new IllegalArgumentException("Invalid compact V5 bound for " + label);
      }
      long value = 0L;
      for (int index = 0; index < 9; index++) {
        int next = oneByte();
        int payload = next & 0x7F;
        value |= ((long) payload) << (7 * index);
        if ((next & 0x80) == 0) {
          // A last byte with zero payload after the first byte is overlong, for example 0x80 0x00
          // for zero, so each value has one encoding.
          if (index > 0 && payload == 0) {
            throw new IllegalArgumentException("Overlong compact V5 unsigned value for " + label);
          }
          if (value > maximum) {
            throw new IllegalArgumentException("Compact V5 " + label + " exceeds its bound");
          }
          return value;
        }
      }
      throw new IllegalArgumentException("Compact V5 unsigned value overflows for " + label);
    }

    /**
     * The cast is exact because the value was bounded by an int maximum.
     */
    private int count(int maximum, String label) {
      return (int) unsigned(maximum, label);
    }

    private int positiveCount(int maximum, String label) {
      int value = count(maximum, label);
      if (value < 1) {
        throw new IllegalArgumentException("Compact V5 " + label + " must be positive");
      }
      return value;
    }

    /**
     * Undoes the writer's zigzag: 3 becomes 1 XOR -1 = -2, and 2 becomes 1.
     */
    private int signedInt() {
      long zigZag = unsigned(0xFFFF_FFFFL, "signed integer");
      long value = (zigZag >>> 1) ^ -(zigZag & 1L);
      if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Compact V5 signed integer overflows");
      }
      return (int) value;
    }

    /**
     * The ordinal is bounded by the last constant, so any value read maps to a real constant.
     */
    private <E extends Enum<E>> E enumeration(Class<E> type, String label) {
      E[] values = type.getEnumConstants();
      if (values == null || values.length == 0) {
        throw new IllegalArgumentException("Compact V5 enum type is empty: " + label);
      }
      return values[count(values.length - 1, label)];
    }

    /**
     * With an empty dictionary no index is valid, so this fails before reading.
     */
    private String value(Dictionary dictionary, String label) {
      if (dictionary.size() == 0) {
        throw new IllegalArgumentException("Compact V5 " + label + " has no dictionary value");
      }
      return dictionary.value(count(dictionary.size() - 1, label));
    }

    /**
     * The bound is size rather than size minus one because of the shift: 0 means absent, and k
     * means index k - 1.
     */
    private Optional<String> optionalValue(Dictionary dictionary, String label) {
      int encoded = count(dictionary.size(), label);
      return encoded == 0 ? Optional.empty() : Optional.of(dictionary.value(encoded - 1));
    }

    /**
     * The 32 raw bytes become 64 lowercase hex characters.
     */
    private String digest() {
      return HexFormat.of().formatHex(raw(DIGEST_BYTES));
    }

    /**
     * Length must be 1 to 2048 and is reserved against the UTF-8 total before the bytes are read.
     */
    private String utf8(String label) {
      int length = count(2048, label + " byte length");
      if (length < 1) {
        throw new IllegalArgumentException("Empty compact V5 " + label);
      }
      reserveUtf8(length);
      String value = decodeUtf8(raw(length), label);
      return TerracedCityExecutionPlanV5.requireBoundedParserString(value);
    }

    /**
     * The declared length must satisfy the global bounds and, for array input, equal the real
     * array length.
     */
    private void declareEncodedBytes(long encodedBytes) {
      requireEncodedLength(encodedBytes);
      if (knownEncodedBytes != null && encodedBytes != knownEncodedBytes) {
        throw new IllegalArgumentException(
            "Compact V5 encoded byte declaration disagrees with input");
      }
      // The body ends where the digest begins; the header bytes already read must not lie past
      // that point.
      long limit = Math.subtractExact(encodedBytes, DIGEST_BYTES);
      if (limit < encodedPosition) {
        throw new IllegalArgumentException(
            "Compact V5 header exceeds declared byte count");
      }
      payloadLimit = limit;
    }

    /**
     * The declared total must lie between 0 and 16777216.
     */
    private void declareUtf8Bytes(long totalUtf8Bytes) {
      if (totalUtf8Bytes < 0L || totalUtf8Bytes > 16777216L) {
        throw new IllegalArgumentException("Compact V5 UTF-8 declaration exceeds budget");
      }
      declaredUtf8Bytes = totalUtf8Bytes;
    }

    /**
     * Adds to the decoded count and fails if it would pass the declared total or the global
     * ceiling.
     */
    private void reserveUtf8(int byteCount) {
      if (declaredUtf8Bytes < 0L) {
        throw new IllegalStateException("Compact V5 UTF-8 budget was not declared");
      }
      long next = checkedAdd(decodedUtf8Bytes, byteCount,
          "Compact V5 decoded UTF-8 bytes overflow");
      if (next > declaredUtf8Bytes || next > 16777216L) {
        throw new IllegalArgumentException(
            "Compact V5 decoded UTF-8 bytes exceed the declared budget");
      }
      decodedUtf8Bytes = next;
    }

    /**
     * Returns zero rather than a negative number if the count has gone past the total.
     */
    private long remainingUtf8Bytes() {
      if (declaredUtf8Bytes < decodedUtf8Bytes) {
        return 0L;
      }
      return declaredUtf8Bytes - decodedUtf8Bytes;
    }

    /**
     * The declared and decoded UTF-8 totals must be equal.
     */
    private void requireExactUtf8Total() {
      if (decodedUtf8Bytes != declaredUtf8Bytes) {
        throw new IllegalArgumentException("Compact V5 decoded UTF-8 byte count disagrees with header");
      }
    }

    /**
     * The body must have been read exactly up to the declared length.
     */
    private void requireBodyEnd() {
      if (encodedPosition != payloadLimit) {
        throw new IllegalArgumentException("Trailing bytes in compact V5 execution-plan body");
      }
    }

    /**
     * The stored digest is read straight from input, bypassing oneByte and rawInto, so it is not
     * fed into the running digest it is compared with.
     */
    private void verifyDigestAndEof() {
      requireBodyEnd();
      byte[] actual = new byte[DIGEST_BYTES];
      int total = 0;
      try {
        while (total < actual.length) {
          int read = input.read(actual, total, actual.length - total);
          if (read < 0) {
            throw new IllegalArgumentException("Truncated compact V5 artifact digest");
          }
          if (read == 0) {
            continue;
          }
          total += read;
        }
        // Exactly one artifact is allowed per stream, so any byte after the digest is rejected.
        if (input.read() != -1) {
          throw new IllegalArgumentException("Trailing bytes after compact V5 artifact digest");
        }
      } catch (IOException exception) {
        throw new IllegalArgumentException("Unable to finish compact V5 execution-plan read",
            exception);
      }
      // The running digest covers every body byte read, the same bytes encode hashed.
      byte[] expected = digest.digest();
      if (!MessageDigest.isEqual(expected, actual)) {
        throw new IllegalArgumentException("Compact V5 artifact SHA-256 digest mismatch");
      }
    }

    /**
     * Subtracting the position from the limit, rather than adding the count to the position, keeps
     * the comparison free of overflow.
     */
    private void requireBodyAvailable(int byteCount) {
      if (byteCount < 0 || byteCount > payloadLimit - encodedPosition) {
        throw new IllegalArgumentException("Truncated compact V5 execution-plan artifact");
      }
    }
  }

  /**
   * REPORT makes malformed or unmappable input throw instead of producing replacement characters,
   * so any string accepted here has exactly one byte form.
   */
  private static String decodeUtf8(byte[] bytes, String label) {
    try {
      CharBuffer decoded = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes));
      return decoded.toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("Malformed compact V5 UTF-8 in " + label, exception);
    }
  }
}
