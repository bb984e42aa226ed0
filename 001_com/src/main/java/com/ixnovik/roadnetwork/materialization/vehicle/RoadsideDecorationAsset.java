/*
 * Describes one decoration asset as a box around an anchor block, with extents before and after
 * along the road, inward and outward across it, and a height, plus behaviour flags. The compact
 * constructor rejects a wrong schema version, a malformed ID or source root, out-of-range extents,
 * an envelope over the cell cap, and dry-state without waterloggable, so every instance already
 * meets these bounds. The derived sizes add the anchor block to each pair of extents. rootSha256
 * and CANONICAL_ORDER both walk every component in declaration order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * A normalized roadside decoration asset with a bounded local envelope.
 */
public record RoadsideDecorationAsset(
    int schemaVersion,
    String assetId,
    String sourceArtifactSha256,
    RoadsideDecorationKind kind,
    RoadsideDecorationAssetForm form,
    int longitudinalBeforeBlocks,
    int longitudinalAfterBlocks,
    int lateralInwardBlocks,
    int lateralOutwardBlocks,
    int heightBlocks,
    boolean collidable,
    boolean cardinalFacing,
    boolean waterloggable,
    boolean requiresDryState,
    boolean runtimeTicking,
    boolean conservativeCollisionEnvelopeComplete)
    implements Comparable<RoadsideDecorationAsset> {

  /**
   * The constructor accepts this version and no other, so raising it rejects every asset built
   * with the old value.
   */
  public static final int CURRENT_SCHEMA_VERSION = 1;
  /** Hard roadside-decoration extent bound. */
  public static final int HARD_MAX_EXTENT_BLOCKS = 32;
  /**
   * Caps length × width × height. It is stricter than the per-extent cap: all extents at 32 would
   * give 65 × 65 × 32 = 135,200 cells, while 10+10+1 by 3+3+1 by height 20 gives 21 × 7 × 20 =
   * 2,940 and passes.
   */
  public static final int HARD_MAX_ENVELOPE_CELLS = 8_192;

  /**
   * Compares every component, so compareTo returns zero only when the record's equals would also
   * hold; booleans sort false before true.
   */
  public static final Comparator<RoadsideDecorationAsset> CANONICAL_ORDER =
      Comparator.comparing(RoadsideDecorationAsset::assetId)
          .thenComparing(RoadsideDecorationAsset::sourceArtifactSha256)
          .thenComparing(RoadsideDecorationAsset::kind)
          .thenComparing(RoadsideDecorationAsset::form)
          .thenComparingInt(RoadsideDecorationAsset::longitudinalBeforeBlocks)
          .thenComparingInt(RoadsideDecorationAsset::longitudinalAfterBlocks)
          .thenComparingInt(RoadsideDecorationAsset::lateralInwardBlocks)
          .thenComparingInt(RoadsideDecorationAsset::lateralOutwardBlocks)
          .thenComparingInt(RoadsideDecorationAsset::heightBlocks)
          .thenComparing(RoadsideDecorationAsset::collidable)
          .thenComparing(RoadsideDecorationAsset::cardinalFacing)
          .thenComparing(RoadsideDecorationAsset::waterloggable)
          .thenComparing(RoadsideDecorationAsset::requiresDryState)
          .thenComparing(RoadsideDecorationAsset::runtimeTicking)
          .thenComparing(RoadsideDecorationAsset::conservativeCollisionEnvelopeComplete);

  public RoadsideDecorationAsset {
    if (schemaVersion != CURRENT_SCHEMA_VERSION) {
      throw new IllegalArgumentException(
          "unsupported roadside decoration asset version");
    }
    // Requires namespace:path in lowercase with exactly one colon, because neither character class
    // admits ':'. Null is tested first so matches is never called on null.
    if (assetId == null || assetId.length() > 256
        || !assetId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid roadside asset ID");
    }
    if (!CanonicalSha256.isSha256(sourceArtifactSha256)) {
      throw new IllegalArgumentException("invalid source artifact SHA-256");
    }
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(form, "form");
    // Horizontal extents may be zero, meaning the anchor column alone, while height must be at
    // least 1 because the anchor layer itself counts.
    if (longitudinalBeforeBlocks < 0
        || longitudinalBeforeBlocks > HARD_MAX_EXTENT_BLOCKS
        || longitudinalAfterBlocks < 0
        || longitudinalAfterBlocks > HARD_MAX_EXTENT_BLOCKS
        || lateralInwardBlocks < 0
        || lateralInwardBlocks > HARD_MAX_EXTENT_BLOCKS
        || lateralOutwardBlocks < 0
        || lateralOutwardBlocks > HARD_MAX_EXTENT_BLOCKS
        || heightBlocks < 1
        || heightBlocks > HARD_MAX_EXTENT_BLOCKS) {
      throw new IllegalArgumentException("invalid roadside asset envelope");
    }
    // Worked in long with exact arithmetic; after the extent check the largest product is 135,200,
    // so this never overflows and only the cell cap can reject.
    if (Math.multiplyExact(
            Math.multiplyExact(Math.addExact(Math.addExact(
                (long) longitudinalBeforeBlocks, (long) longitudinalAfterBlocks), 1L),
                Math.addExact(Math.addExact((long) lateralInwardBlocks,
                    (long) lateralOutwardBlocks), 1L)),
            heightBlocks) > HARD_MAX_ENVELOPE_CELLS) {
      throw new IllegalArgumentException(
          "roadside asset envelope exceeds hard cell bound");
    }
    // A dry-state requirement only has meaning for a waterloggable asset, so the combination
    // without it is refused.
    if (requiresDryState && !waterloggable) {
      throw new IllegalArgumentException(
          "dry-state requirement needs a waterloggable asset");
    }
  }

  /**
   * Counts the anchor block plus both extents, for example 2 + 3 + 1 = 6; the valid maximum is 65.
   */
  public int longitudinalLengthBlocks() {
    return Math.addExact(Math.addExact(
        longitudinalBeforeBlocks, longitudinalAfterBlocks), 1);
  }

  /**
   * The constructor keeps this product at 8,192 or below, so the exact int multiplication cannot
   * throw for a built instance.
   */
  public int envelopeCellCount() {
    return Math.multiplyExact(Math.multiplyExact(
        longitudinalLengthBlocks(), lateralWidthBlocks()), heightBlocks);
  }

  public int lateralWidthBlocks() {
    return Math.addExact(Math.addExact(
        lateralInwardBlocks, lateralOutwardBlocks), 1);
  }

  /**
   * Enums are fed by name, so renaming a constant changes the root, and reordering these put calls
   * changes every asset root.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:roadside-decoration-asset:v1")
        .put(schemaVersion)
        .put(assetId)
        .put(sourceArtifactSha256)
        .put(kind.name())
        .put(form.name())
        .put(longitudinalBeforeBlocks)
        .put(longitudinalAfterBlocks)
        .put(lateralInwardBlocks)
        .put(lateralOutwardBlocks)
        .put(heightBlocks)
        .put(collidable)
        .put(cardinalFacing)
        .put(waterloggable)
        .put(requiresDryState)
        .put(runtimeTicking)
        .put(conservativeCollisionEnvelopeComplete)
        .finish();
  }

  /**
   * Delegates to CANONICAL_ORDER so sorted collections and the comparator agree.
   */
  @Override
  public int compareTo(RoadsideDecorationAsset asset) {
    return CANONICAL_ORDER.compare(this, asset);
  }
}
