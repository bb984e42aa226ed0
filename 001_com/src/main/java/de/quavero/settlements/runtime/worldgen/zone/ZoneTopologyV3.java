/*
 * Describes a ring layout of macro zones around an origin: a list of concentric radial bands, each
 * split into arcs that together cover one full turn of TURN_UNITS, then an outer field that begins
 * where the last band ends, plus one progression anchor per zone. Decoding, recentering and anchor
 * replacement all run through the canonical constructor, which normalizes the lists and the hash
 * and then calls validate. Decoding first reads raw values into the private Decoded record, so a
 * failed check becomes a codec error rather than an exception. canonicalHash digests the JSON
 * produced by CODEC, so the hash depends on the codec's field names as well as on the values.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.codec.DtcJson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/// Immutable, versioned zone topology.
public record ZoneTopologyV3(
    int schemaVersion,
    int topologyVersion,
    ZoneLayoutSnapshot.Origin origin,
    List<ZoneTopologyV3.RadialBand> coreBands,
    int boundaryNoiseAmplitudeBlocks,
    int angularWarpUnits,
    long boundarySalt,
    ZoneTopologyV3.OuterField outerField,
    List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
    String progressionHash) {
  public static final int CURRENT_SCHEMA_VERSION = 1;
  public static final int TOPOLOGY_VERSION = 3;
  /**
   * Angles are fixed-point fractions of a turn: one full turn is 65_536 units, so 16_384 units is
   * a quarter turn.
   */
  public static final int TURN_UNITS = 65_536;
  /**
   * RadialBand rejects more arcs than this, and its codec checks the same limit through
   * checkedArcs.
   */
  public static final int MAXIMUM_ZONES_PER_BAND = 3;

  /**
   * Decoding reads the raw fields into Decoded and then builds the topology, turning constructor
   * exceptions into DataResult errors that carry the same message. Encoding always reports success
   * because any existing instance has already passed validate.
   */
  public static final Codec<ZoneTopologyV3> CODEC =
      Decoded.CODEC.flatXmap(
          decoded -> {
            try {
              return DataResult.success(decoded.toTopology());
            } catch (final IllegalArgumentException | NullPointerException error) {
              return DataResult.error(error::getMessage);
            }
          },
          topology -> DataResult.success(Decoded.from(topology)));

  public ZoneTopologyV3(
      final int schemaVersion,
      final int topologyVersion,
      ZoneLayoutSnapshot.Origin origin,
      List<RadialBand> coreBands,
      final int boundaryNoiseAmplitudeBlocks,
      final int angularWarpUnits,
      final long boundarySalt,
      OuterField outerField,
      List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
      String progressionHash) {
    // Normalization happens before validate, so validation sees the stored values. Null lists
    // become empty lists, which then fail the band and anchor count checks, and a null hash
    // becomes an empty string that fails the hash pattern.
    origin = Objects.requireNonNull(origin, "v3 zone origin");
    coreBands = coreBands == null ? List.of() : List.copyOf(coreBands);
    outerField = Objects.requireNonNull(outerField, "v3 outer field");
    progressionAnchors =
        progressionAnchors == null ? List.of() : List.copyOf(progressionAnchors);
    // Trimming and lowercasing let a padded or uppercase hex digest pass the lowercase-only
    // pattern in validate, and this stored form is what gets encoded and hashed.
    progressionHash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
    validate(
        schemaVersion,
        topologyVersion,
        origin,
        coreBands,
        boundaryNoiseAmplitudeBlocks,
        angularWarpUnits,
        boundarySalt,
        outerField,
        progressionAnchors,
        progressionHash);
    this.schemaVersion = schemaVersion;
    this.topologyVersion = topologyVersion;
    this.origin = origin;
    this.coreBands = coreBands;
    this.boundaryNoiseAmplitudeBlocks = boundaryNoiseAmplitudeBlocks;
    this.angularWarpUnits = angularWarpUnits;
    this.boundarySalt = boundarySalt;
    this.outerField = outerField;
    this.progressionAnchors = progressionAnchors;
    this.progressionHash = progressionHash;
  }

  public byte[] canonicalBytes() {
    // getOrThrow raises an exception if encoding fails. The byte layout is whatever DtcJson
    // produces from the JSON tree, and canonicalHash digests exactly these bytes.
    return DtcJson.toJsonBytes(CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow());
  }

  public String canonicalHash() {
    try {
      // HexFormat.of() emits lowercase digits, so the result is 64 lowercase hex characters, the
      // same shape that validate requires of progressionHash.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonicalBytes()));
    } catch (final NoSuchAlgorithmException error) {
      throw new IllegalStateException("SHA-256 is unavailable", error);
    }
  }

  public ZoneTopologyV3 recentered(final ZoneLayoutSnapshot.Origin newOrigin) {
    Objects.requireNonNull(newOrigin, "new v3 zone origin");
    // An unchanged origin returns the same instance and skips the copy and the revalidation.
    if (origin.equals(newOrigin)) return this;
    // Anchors move by the same delta as the origin, so their positions relative to the origin are
    // kept. For example, moving the origin from (0, 0) to (100, -50) turns an anchor at (300, 200)
    // into (400, 150). The exact arithmetic throws ArithmeticException instead of wrapping on int
    // overflow.
    final int deltaX = Math.subtractExact(newOrigin.x(), origin.x());
    final int deltaZ = Math.subtractExact(newOrigin.z(), origin.z());
    final var anchors =
        progressionAnchors.stream()
            .map(
                anchor ->
                    new ZoneLayoutSnapshot.TraderAnchor(
                        anchor.anchorId(),
                        anchor.zone(),
                        anchor.routeOrdinal(),
                        Math.addExact(anchor.x(), deltaX),
                        Math.addExact(anchor.z(), deltaZ)))
            .toList();
    // Band radii and the outer field carry no coordinates, so they are reused unchanged. The
    // progression hash is also kept, and the constructor validates the shifted anchors again.
    return new ZoneTopologyV3(
        schemaVersion,
        topologyVersion,
        newOrigin,
        coreBands,
        boundaryNoiseAmplitudeBlocks,
        angularWarpUnits,
        boundarySalt,
        outerField,
        anchors,
        progressionHash);
  }

  /**
   * The new anchors go through full validation, so the list must still hold one anchor per macro
   * zone, in progression order, with distinct ids and positions. A null list becomes empty and is
   * rejected.
   */
  public ZoneTopologyV3 withProgressionAnchors(final List<ZoneLayoutSnapshot.TraderAnchor> anchors) {
    return new ZoneTopologyV3(
        schemaVersion,
        topologyVersion,
        origin,
        coreBands,
        boundaryNoiseAmplitudeBlocks,
        angularWarpUnits,
        boundarySalt,
        outerField,
        anchors,
        progressionHash);
  }

  private static void validate(
      final int schemaVersion,
      final int topologyVersion,
      final ZoneLayoutSnapshot.Origin origin,
      final List<RadialBand> coreBands,
      final int boundaryNoiseAmplitudeBlocks,
      final int angularWarpUnits,
      final long boundarySalt,
      final OuterField outerField,
      final List<ZoneLayoutSnapshot.TraderAnchor> anchors,
      final String progressionHash) {
    if (schemaVersion != CURRENT_SCHEMA_VERSION) {
      throw new IllegalArgumentException("unsupported v3 topology schema " + schemaVersion);
    }
    if (topologyVersion != TOPOLOGY_VERSION) {
      throw new IllegalArgumentException("unsupported shared-ring topology " + topologyVersion);
    }
    Objects.requireNonNull(origin, "v3 zone origin");
    // At least two bands are needed because the first must be pure start forest and later bands
    // must supply the remaining zones. The upper bound is the number of macro zones.
    if (coreBands.size() < 2 || coreBands.size() > MacroZone.values().length) {
      throw new IllegalArgumentException("v3 core requires two to five radial bands");
    }
    // previousRadius starts at zero, so the first band's width is its own outer radius. For radii
    // 800, 2000 and 2600 the widths are 800, 1200 and 600, which leaves minimumWidth at 600.
    int previousRadius = 0;
    int minimumWidth = Integer.MAX_VALUE;
    final var coreZones = EnumSet.noneOf(MacroZone.class);
    for (int index = 0; index < coreBands.size(); index++) {
      final RadialBand band = Objects.requireNonNull(coreBands.get(index), "v3 band " + index);
      if (band.outerRadiusBlocks() <= previousRadius) {
        throw new IllegalArgumentException("v3 band radii must increase strictly");
      }
      minimumWidth = Math.min(minimumWidth, band.outerRadiusBlocks() - previousRadius);
      previousRadius = band.outerRadiusBlocks();
      // Zones are collected across all bands, so a zone may appear in more than one band. Only a
      // repeat within a single band is rejected, and that check is in RadialBand.
      band.arcs().stream().map(ZoneArc::zone).forEach(coreZones::add);
    }
    final RadialBand start = coreBands.getFirst();
    // A single arc must span the full TURN_UNITS, so the innermost disc is entirely START_FOREST.
    if (start.arcs().size() != 1 || start.arcs().getFirst().zone() != MacroZone.START_FOREST) {
      throw new IllegalArgumentException("v3 core must begin with a pure start-forest band");
    }
    if (!coreZones.equals(EnumSet.allOf(MacroZone.class))) {
      throw new IllegalArgumentException("v3 core must contain every macro zone");
    }
    // The outer field must begin exactly at the last band's outer radius, leaving no gap or
    // overlap between the core and the outer field.
    if (outerField.startRadiusBlocks() != previousRadius) {
      throw new IllegalArgumentException("v3 outer field must begin at the final core radius");
    }
    // The product is taken as a long so that a large amplitude cannot overflow int before the
    // comparison. With minimumWidth 600, amplitude 149 passes (596 < 600) and 150 fails (600 >=
    // 600).
    if (boundaryNoiseAmplitudeBlocks < 0 || boundaryNoiseAmplitudeBlocks * 4L >= minimumWidth) {
      throw new IllegalArgumentException("v3 boundary noise must stay below one quarter of every band width");
    }
    // TURN_UNITS / 32 is 2_048 units, one thirty-second of a turn.
    if (angularWarpUnits < 0 || angularWarpUnits > TURN_UNITS / 32) {
      throw new IllegalArgumentException("v3 angular warp exceeds the bounded contract");
    }
    if (boundarySalt == 0L) {
      throw new IllegalArgumentException("v3 boundary salt must be non-zero");
    }
    // One anchor is required for each macro zone.
    if (anchors.size() != MacroZone.values().length) {
      throw new IllegalArgumentException("v3 requires exactly five progression anchors");
    }
    final var ids = new HashSet<>();
    final var positions = new HashSet<Long>();
    for (int index = 0; index < anchors.size(); index++) {
      final var anchor = Objects.requireNonNull(anchors.get(index), "v3 progression anchor " + index);
      // The list index, routeOrdinal and the zone at that index in MacroZone.progressionOrder()
      // must all agree, so the order of the list itself encodes the route.
      if (anchor.zone() != MacroZone.progressionOrder().get(index) || anchor.routeOrdinal() != index) {
        throw new IllegalArgumentException("v3 progression anchors must remain in the fixed five-zone order");
      }
      if (!ids.add(anchor.anchorId())) {
        throw new IllegalArgumentException("duplicate v3 progression anchor id");
      }
      // x in the high half, z in the low half of one key
      if (!positions.add(((long) anchor.x() << 32) ^ (anchor.z() & 0xFFFF_FFFFL))) {
        throw new IllegalArgumentException("duplicate v3 progression anchor position");
      }
    }
    // The pattern requires exactly 64 lowercase hex digits, the length of a hex-encoded SHA-256
    // digest.
    if (progressionHash == null || !progressionHash.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
    }
  }

  /**
   * One ring of the core, reaching from the previous band's outer radius out to outerRadiusBlocks.
   * rotationUnits is an offset within one turn, from 0 to TURN_UNITS - 1, and the arcs must cover
   * exactly one turn.
   */
  public record RadialBand(
      int outerRadiusBlocks,
      int rotationUnits,
      List<ZoneArc> arcs) {
    public static final Codec<RadialBand> CODEC =
        RecordCodecBuilder.create(
            instance ->
                instance
                    .group(
                        Codec.intRange(1, 29_999_984)
                            .fieldOf("outer_radius_blocks")
                            .forGetter(RadialBand::outerRadiusBlocks),
                        Codec.intRange(0, TURN_UNITS - 1)
                            .fieldOf("rotation_units")
                            .forGetter(RadialBand::rotationUnits),
                        ZoneArc.CODEC
                            .listOf()
                            .flatXmap(RadialBand::checkedArcs, RadialBand::checkedArcs)
                            .fieldOf("arcs")
                            .forGetter(RadialBand::arcs))
                    .apply(instance, RadialBand::new));

    private static DataResult<List<ZoneArc>> checkedArcs(final List<ZoneArc> arcs) {
      try {
        // Builds a throwaway band with placeholder radius 1 and rotation 0, both in range, only to
        // run the constructor's arc checks. The list it returns is the constructor's immutable
        // copy.
        return DataResult.success(new RadialBand(1, 0, arcs).arcs());
      } catch (final IllegalArgumentException | NullPointerException | ArithmeticException error) {
        return DataResult.error(error::getMessage);
      }
    }

    public RadialBand(
        final int outerRadiusBlocks, final int rotationUnits, final List<ZoneArc> arcs) {
      if (outerRadiusBlocks < 1 || outerRadiusBlocks > 29_999_984) {
        throw new IllegalArgumentException("v3 band radius is outside the world border");
      }
      if (rotationUnits < 0 || rotationUnits >= TURN_UNITS) {
        throw new IllegalArgumentException("v3 band rotation is outside one turn");
      }
      final List<ZoneArc> copy = arcs == null ? List.of() : List.copyOf(arcs);
      if (copy.isEmpty() || copy.size() > MAXIMUM_ZONES_PER_BAND) {
        throw new IllegalArgumentException("v3 bands require one to three zone arcs");
      }
      final var zones = EnumSet.noneOf(MacroZone.class);
      int sum = 0;
      for (final ZoneArc arc : copy) {
        Objects.requireNonNull(arc, "v3 zone arc");
        // EnumSet.add returns false for a zone already seen, so a band cannot list the same zone
        // twice.
        if (!zones.add(arc.zone())) {
          throw new IllegalArgumentException("a v3 band cannot repeat the same zone");
        }
        sum = Math.addExact(sum, arc.spanUnits());
      }
      // The spans must add up to exactly one turn. For example, 32_768 + 16_384 + 16_384 = 65_536
      // passes, while any gap or overlap fails. With at most three spans of at most TURN_UNITS
      // each, the exact sum cannot overflow.
      if (sum != TURN_UNITS) {
        throw new IllegalArgumentException("v3 zone arcs must cover exactly one turn");
      }
      this.outerRadiusBlocks = outerRadiusBlocks;
      this.rotationUnits = rotationUnits;
      this.arcs = copy;
    }
  }

  /**
   * The codec range and the constructor both allow 1 to TURN_UNITS, so a single arc may take the
   * whole turn.
   */
  public record ZoneArc(MacroZone zone, int spanUnits) {
    public static final Codec<ZoneArc> CODEC =
        RecordCodecBuilder.create(
            instance ->
                instance
                    .group(
                        MacroZone.CODEC.fieldOf("zone").forGetter(ZoneArc::zone),
                        Codec.intRange(1, TURN_UNITS)
                            .fieldOf("span_units")
                            .forGetter(ZoneArc::spanUnits))
                    .apply(instance, ZoneArc::new));

    public ZoneArc(final MacroZone zone, final int spanUnits) {
      this.zone = Objects.requireNonNull(zone, "v3 arc zone");
      if (spanUnits < 1 || spanUnits > TURN_UNITS) {
        throw new IllegalArgumentException("v3 arc span is outside one turn");
      }
      this.spanUnits = spanUnits;
    }
  }

  /**
   * Describes the region beyond the last core band, with cells of 4_096 to 16_384 blocks and a
   * salt that must be non-zero. The codec ranges repeat the constructor's bounds.
   */
  public record OuterField(int startRadiusBlocks, int cellSizeBlocks, long salt) {
    public static final Codec<OuterField> CODEC =
        RecordCodecBuilder.create(
            instance ->
                instance
                    .group(
                        Codec.intRange(1, 29_999_984)
                            .fieldOf("start_radius_blocks")
                            .forGetter(OuterField::startRadiusBlocks),
                        Codec.intRange(4_096, 16_384)
                            .fieldOf("cell_size_blocks")
                            .forGetter(OuterField::cellSizeBlocks),
                        Codec.LONG
                            .flatXmap(OuterField::checkedSalt, OuterField::checkedSalt)
                            .fieldOf("salt")
                            .forGetter(OuterField::salt))
                    .apply(instance, OuterField::new));

    /**
     * Applied on both decode and encode, so a zero salt is reported as a DataResult error before
     * the constructor would throw.
     */
    private static DataResult<Long> checkedSalt(final Long salt) {
      return salt == 0L
          ? DataResult.error(() -> "v3 outer salt must be non-zero")
          : DataResult.success(salt);
    }

    public OuterField(final int startRadiusBlocks, final int cellSizeBlocks, final long salt) {
      if (startRadiusBlocks < 1 || startRadiusBlocks > 29_999_984) {
        throw new IllegalArgumentException("v3 outer-field radius is invalid");
      }
      if (cellSizeBlocks < 4_096 || cellSizeBlocks > 16_384) {
        throw new IllegalArgumentException("v3 outer cells must remain large regions");
      }
      if (salt == 0L) {
        throw new IllegalArgumentException("v3 outer salt must be non-zero");
      }
      this.startRadiusBlocks = startRadiusBlocks;
      this.cellSizeBlocks = cellSizeBlocks;
      this.salt = salt;
    }
  }

  /**
   * Holds the raw decoded fields without validation, so reading the JSON cannot throw from here,
   * and the topology checks run only when toTopology calls the constructor. The version and bound
   * fields use plain Codec.INT, which leaves their checks to validate.
   */
  private record Decoded(
      int schemaVersion,
      int topologyVersion,
      ZoneLayoutSnapshot.Origin origin,
      List<RadialBand> coreBands,
      int boundaryNoiseAmplitudeBlocks,
      int angularWarpUnits,
      long boundarySalt,
      OuterField outerField,
      List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
      String progressionHash) {
    private static final Codec<Decoded> CODEC =
        RecordCodecBuilder.create(
            instance ->
                instance
                    .group(
                        Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
                        Codec.INT.fieldOf("topology_version").forGetter(Decoded::topologyVersion),
                        ZoneLayoutSnapshot.Origin.CODEC.fieldOf("origin").forGetter(Decoded::origin),
                        RadialBand.CODEC.listOf().fieldOf("core_bands").forGetter(Decoded::coreBands),
                        Codec.INT
                            .fieldOf("boundary_noise_amplitude_blocks")
                            .forGetter(Decoded::boundaryNoiseAmplitudeBlocks),
                        Codec.INT.fieldOf("angular_warp_units").forGetter(Decoded::angularWarpUnits),
                        Codec.LONG.fieldOf("boundary_salt").forGetter(Decoded::boundarySalt),
                        OuterField.CODEC.fieldOf("outer_field").forGetter(Decoded::outerField),
                        ZoneLayoutSnapshot.TraderAnchor.CODEC
                            .listOf()
                            .fieldOf("progression_anchors")
                            .forGetter(Decoded::progressionAnchors),
                        Codec.STRING.fieldOf("progression_hash").forGetter(Decoded::progressionHash))
                    .apply(instance, Decoded::new));

    private ZoneTopologyV3 toTopology() {
      return new ZoneTopologyV3(
          schemaVersion,
          topologyVersion,
          origin,
          coreBands,
          boundaryNoiseAmplitudeBlocks,
          angularWarpUnits,
          boundarySalt,
          outerField,
          progressionAnchors,
          progressionHash);
    }

    /**
     * Copies the accessor values field by field. The lists passed on are those the topology
     * already stores.
     */
    private static Decoded from(final ZoneTopologyV3 topology) {
      return new Decoded(
          topology.schemaVersion(),
          topology.topologyVersion(),
          topology.origin(),
          topology.coreBands(),
          topology.boundaryNoiseAmplitudeBlocks(),
          topology.angularWarpUnits(),
          topology.boundarySalt(),
          topology.outerField(),
          topology.progressionAnchors(),
          topology.progressionHash());
    }
  }
}
