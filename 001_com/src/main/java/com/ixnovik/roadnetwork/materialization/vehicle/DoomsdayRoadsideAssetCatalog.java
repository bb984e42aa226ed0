/*
 * Keeps a small catalog of roadside decoration descriptors and picks a passive car-wreck variant
 * from a seed digest, a coordinate ordinal and a side. Every descriptor carries the same pinned
 * source digest. The wreck choice hashes its inputs together with that pinned digest and reduces
 * the result modulo the wreck list, so the same inputs give the same wreck on every run. Static
 * props such as litter, bins and a crate come from fixed factory methods. rootSha256 folds all of
 * these descriptors into one catalog digest, so a change to any id, to the order or to any
 * descriptor field changes that digest.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class DoomsdayRoadsideAssetCatalog {

    /**
     * Stored in every descriptor built here and mixed into both the selection digest and the
     * catalog digest, so changing it changes all of them.
     */
    public static final String PINNED_SOURCE_SHA256 = "682113c5df7970a78064b2fd247a9b5a65531f8ffba56423096851c2402ec564";

    /**
     * Order matters: passiveWreck indexes this list by position and rootSha256 hashes it in order,
     * so reordering or inserting an id changes both which wreck a coordinate gets and the catalog
     * root. Each id ends in the digit 2, and passiveWreckCompanionId swaps that last character.
     */
    private static final List<String> PASSIVE_WRECK_IDS = List.of(
            "doomsday_decoration:discardblackcar_2",
            "doomsday_decoration:discardbluecar_2",
            "doomsday_decoration:discardgreencar_2",
            "doomsday_decoration:discardgreycar_2",
            "doomsday_decoration:discardredcar_2",
            "doomsday_decoration:discardwhitecar_2"
    );

    private DoomsdayRoadsideAssetCatalog() {
    }

    public static RoadsideDecorationAsset passiveWreck(String seedRootSha256,
                                                      int coordinateOrdinal,
                                                      RoadsideDecorationSide side) {
        // Rejects a null seed, an empty seed, a seed over 160 characters and one using characters
        // other than lowercase letters, digits and . _ : / -, as well as a negative ordinal. A
        // null side fails after this check with NullPointerException instead.
        if (seedRootSha256 == null || seedRootSha256.isEmpty() || seedRootSha256.length() > 160
                || !seedRootSha256.matches("[a-z0-9._:/-]+") || coordinateOrdinal < 0) {
            throw new IllegalArgumentException("invalid passive wreck selection coordinate");
        }
        Objects.requireNonNull(side, "side");
        // The first 16 hex digits of the selection digest pick the wreck variant.
        String first = new CanonicalSha256("dtc-road-network:doomsday-passive-wreck-selection:v1")
                .put(PINNED_SOURCE_SHA256)
                .put(seedRootSha256)
                .put(coordinateOrdinal)
                .put(side.name())
                .finish()
                .substring(0, 16);
        // Sixteen hex digits can exceed Long.MAX_VALUE, so they are parsed and reduced as unsigned
        // 64-bit values; a signed parse would throw and a signed remainder could be negative.
        // Example: digits 0000000000000007 give 7 mod 6 = 1, which selects discardbluecar_2.
        int index = (int) Long.remainderUnsigned(Long.parseUnsignedLong(first, 16), PASSIVE_WRECK_IDS.size());
        return passiveWreckDescriptor(PASSIVE_WRECK_IDS.get(index));
    }

    public static RoadsideDecorationAsset trashbag() {
        return staticBlock("doomsday_decoration:trashbag", RoadsideDecorationKind.LITTER,
                0, 0, 0, 0, 1, false, true);
    }

    public static RoadsideDecorationAsset trashcan() {
        return staticBlock("doomsday_decoration:trashcan", RoadsideDecorationKind.GARBAGE_BIN,
                0, 0, 0, 0, 1, true, true);
    }

    public static RoadsideDecorationAsset dumpsterEnvelope() {
        return staticBlock("doomsday_decoration:trashcan_4", RoadsideDecorationKind.GARBAGE_BIN,
                1, 1, 1, 1, 2, true, true);
    }

    /**
     * Built directly rather than through staticBlock, because its form is STATIC_BLOCK_ENTITY and
     * its trailing flags differ from the fixed ones staticBlock supplies.
     */
    public static RoadsideDecorationAsset inventoryCrate() {
        return new RoadsideDecorationAsset(
                1, "doomsday_decoration:acrate", PINNED_SOURCE_SHA256,
                RoadsideDecorationKind.CARGO_CONTAINER,
                RoadsideDecorationAssetForm.STATIC_BLOCK_ENTITY,
                0, 0, 0, 0, 1, true, false, true,
                true, false, true);
    }

    /**
     * Returns the List.of instance itself, which is unmodifiable, so callers cannot alter the
     * selection pool.
     */
    public static List<String> passiveWreckIds() {
        return PASSIVE_WRECK_IDS;
    }

    /**
     * Hashes the wreck count, then each wreck id with its descriptor root in list order, then the
     * four static descriptors' roots in a fixed order, then a false flag. Changing any descriptor
     * field or any of these orders changes the result.
     */
    public static String rootSha256() {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:doomsday-roadside-asset-catalog:v2")
                .put(PINNED_SOURCE_SHA256)
                .put(PASSIVE_WRECK_IDS.size());
        for (String id : PASSIVE_WRECK_IDS) {
            digest.put(id).put(passiveWreckDescriptor(id).rootSha256());
        }
        digest.put(trashbag().rootSha256())
                .put(trashcan().rootSha256())
                .put(dumpsterEnvelope().rootSha256())
                .put(inventoryCrate().rootSha256())
                .put(false);
        return digest.finish();
    }

    public static RoadsideDecorationAsset passiveWreckDescriptor(String id) {
        if (!PASSIVE_WRECK_IDS.contains(id)) {
            throw new IllegalArgumentException("unknown passive wreck ID");
        }
        return new RoadsideDecorationAsset(
                1, id, PINNED_SOURCE_SHA256,
                RoadsideDecorationKind.VEHICLE_WRECK,
                RoadsideDecorationAssetForm.STATIC_BLOCK_PAIR,
                4, 4, 1, 1, 2, true, true,
                true, true, false, true);
    }

    /**
     * Replaces the final character with 1, e.g. doomsday_decoration:discardredcar_2 becomes
     * doomsday_decoration:discardredcar_1. Only listed wreck ids get past the check, so the
     * character replaced is always the digit 2.
     */
    public static String passiveWreckCompanionId(String wreckId) {
        if (!PASSIVE_WRECK_IDS.contains(wreckId)) {
            throw new IllegalArgumentException("unknown passive wreck ID");
        }
        return wreckId.substring(0, wreckId.length() - 1) + "1";
    }

    /**
     * Shared builder for single-block props: callers choose the id, the kind, the east, west,
     * south and north values, the height and two flags. The version 1, the pinned source digest,
     * the STATIC_BLOCK form and the last four flags are fixed here.
     */
    private static RoadsideDecorationAsset staticBlock(String id, RoadsideDecorationKind kind,
                                                      int east, int west, int south, int north,
                                                      int height, boolean aabb, boolean full) {
        return new RoadsideDecorationAsset(
                1, id, PINNED_SOURCE_SHA256, kind,
                RoadsideDecorationAssetForm.STATIC_BLOCK,
                east, west, south, north, height, aabb, full,
                true, true, false, true);
    }
}
