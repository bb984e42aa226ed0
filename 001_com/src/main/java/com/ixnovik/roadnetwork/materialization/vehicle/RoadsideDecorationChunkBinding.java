/*
 * Holds, for one decoration inside a chunk, the placement root and the asset identity and state
 * flags needed to place its cells. `from` copies these out of a placement and its candidate's
 * asset, and the constructor checks that facing presence matches cardinalFacing and that dry-state
 * implies waterloggable. RoadsideDecorationChunkSlice builds one binding per decoration through
 * `from` and rejects two unequal bindings under the same decoration ID. rootSha256 and
 * CANONICAL_ORDER both encode an absent facing as "NO_FACING".
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * The exact decoration and reviewed asset identity governing one chunk cell.
 */
public record RoadsideDecorationChunkBinding(
    String decorationId,
    String placementRootSha256,
    String assetId,
    String assetRootSha256,
    RoadsideDecorationKind kind,
    RoadsideDecorationAssetForm form,
    boolean cardinalFacing,
    Optional<VehicleTravelDirection> assetFacing,
    boolean waterloggable,
    boolean requiresDryState)
    implements Comparable<RoadsideDecorationChunkBinding> {

  /**
   * An absent facing becomes the string "NO_FACING" so the Optional can be ordered, and a present
   * facing compares by enum name rather than ordinal.
   */
  public static final Comparator<RoadsideDecorationChunkBinding> CANONICAL_ORDER =
      Comparator.comparing(RoadsideDecorationChunkBinding::decorationId)
          .thenComparing(RoadsideDecorationChunkBinding::placementRootSha256)
          .thenComparing(RoadsideDecorationChunkBinding::assetId)
          .thenComparing(RoadsideDecorationChunkBinding::assetRootSha256)
          .thenComparing(RoadsideDecorationChunkBinding::kind)
          .thenComparing(RoadsideDecorationChunkBinding::form)
          .thenComparing(RoadsideDecorationChunkBinding::cardinalFacing)
          .thenComparing(binding -> binding.assetFacing()
              .map(Enum::name).orElse("NO_FACING"))
          .thenComparing(RoadsideDecorationChunkBinding::waterloggable)
          .thenComparing(RoadsideDecorationChunkBinding::requiresDryState);

  public RoadsideDecorationChunkBinding {
    decorationId = requireId(decorationId, "decorationId");
    assetId = requireAssetId(assetId);
    if (!CanonicalSha256.isSha256(placementRootSha256)
        || !CanonicalSha256.isSha256(assetRootSha256)) {
      throw new IllegalArgumentException("invalid roadside chunk binding root");
    }
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(form, "form");
    assetFacing = Objects.requireNonNull(assetFacing, "assetFacing")
        .map(Objects::requireNonNull);
    // A cardinal-facing asset must carry a facing and any other asset must not; for example,
    // cardinalFacing true with Optional.empty() is rejected, as is false with a facing present.
    if (cardinalFacing != assetFacing.isPresent()
        || (requiresDryState && !waterloggable)) {
      throw new IllegalArgumentException(
          "invalid roadside chunk asset-state binding");
    }
  }

  /**
   * Both roots come from their owners' rootSha256. Facing is read from the placement and not the
   * asset, so one asset can back bindings with different facings.
   */
  static RoadsideDecorationChunkBinding from(RoadsideDecorationPlacement placement) {
    Objects.requireNonNull(placement, "placement");
    RoadsideDecorationAsset asset = placement.candidate().asset();
    return new RoadsideDecorationChunkBinding(
        placement.decorationId(), placement.rootSha256(), asset.assetId(),
        asset.rootSha256(), asset.kind(), asset.form(),
        asset.cardinalFacing(), placement.assetFacing(), asset.waterloggable(),
        asset.requiresDryState());
  }

  /**
   * Fields are fed in a fixed order with enums by name, so reordering these put calls changes
   * every binding root and the chunk roots built from them.
   */
  public String rootSha256() {
    return new CanonicalSha256(
            "dtc-road-network:roadside-decoration-chunk-binding:v1")
        .put(decorationId).put(placementRootSha256).put(assetId)
        .put(assetRootSha256).put(kind.name()).put(form.name())
        .put(cardinalFacing)
        .put(assetFacing.map(Enum::name).orElse("NO_FACING"))
        .put(waterloggable).put(requiresDryState).finish();
  }

  @Override
  public int compareTo(RoadsideDecorationChunkBinding binding) {
    return CANONICAL_ORDER.compare(this, binding);
  }

  /**
   * The same rule as RoadsideDecorationCandidate: 1 to 256 characters of lowercase letters, digits
   * and . _ : / -.
   */
  private static String requireId(String value, String fieldName) {
    if (value == null || value.isEmpty() || value.length() > 256
        || !value.matches("[a-z0-9._:/-]+")) {
      throw new IllegalArgumentException("invalid " + fieldName);
    }
    return value;
  }

  /**
   * The same namespace:path pattern that RoadsideDecorationAsset enforces, so any asset ID taken
   * from a valid asset passes here.
   */
  private static String requireAssetId(String value) {
    if (value == null || value.length() > 256
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid chunk binding asset ID");
    }
    return value;
  }
}
