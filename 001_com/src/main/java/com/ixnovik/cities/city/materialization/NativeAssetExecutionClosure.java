/*
 * Cross-checks a terraced execution plan against a native asset catalog, a catalog generation
 * receipt and a catalog snapshot, then records one binding per building placement plus a SHA-256
 * root over everything bound. resolve runs every identity check first, turns the snapshot into
 * per-building metadata profiles, validates each placement against its native variant and profile,
 * and collects PlacementBinding records. The private constructor copies that list and computes the
 * root once, so the stored digest always reflects the exact inputs that passed validation. Hasher
 * length-prefixes every string so adjacent values cannot blur into one another. Both eligibility
 * queries return false whatever the inputs.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Binds one terraced execution plan to the exact native multibuilding
 * variants and their portion of the already-bound building catalog. The
 * closure is deterministic evidence only: it never grants permission for
 * runtime use or materialization.
 */
public final class NativeAssetExecutionClosure {
    /**
     * First value fed into the root, so any change to this string changes every closure root even
     * when all other inputs are identical.
     */
    public static final String SCHEMA =
            "dtc-cities:native-asset-execution-closure:v4";

    private final TerracedCityExecutionPlan executionPlan;
    private final NativeAssetCatalog nativeCatalog;
    private final CatalogGenerationSet.GenerationReceipt catalogReceipt;
    private final CatalogSnapshot catalogSnapshot;
    private final List<PlacementBinding> placements;
    /**
     * Derived from all other fields in the constructor and never recomputed.
     */
    private final String canonicalRootSha256;

    private NativeAssetExecutionClosure(
            TerracedCityExecutionPlan executionPlan,
            NativeAssetCatalog nativeCatalog, CatalogGenerationSet.GenerationReceipt catalogReceipt,
            CatalogSnapshot catalogSnapshot, List<PlacementBinding> placements) {
        this.executionPlan = executionPlan;
        this.nativeCatalog = nativeCatalog;
        this.catalogReceipt = catalogReceipt;
        this.catalogSnapshot = catalogSnapshot;
        // Copying here means later edits to the caller's list cannot change the stored bindings or
        // make them disagree with the root; List.copyOf also rejects null elements.
        this.placements = List.copyOf(placements);
        // Must stay after every field assignment because calculateRoot reads executionPlan,
        // nativeCatalog, catalogSnapshot, catalogReceipt and placements.
        this.canonicalRootSha256 = calculateRoot();
    }

    /**
     * Only way to build a closure: every argument is null-checked, every identity check and
     * per-placement check runs before construction, and any mismatch throws
     * IllegalArgumentException so no partially bound closure exists.
     */
    public static NativeAssetExecutionClosure resolve(
            TerracedCityExecutionPlan executionPlan,
            NativeAssetCatalog nativeCatalog, CatalogGenerationSet.GenerationReceipt catalogReceipt,
            CatalogSnapshot catalogSnapshot) {
        Objects.requireNonNull(executionPlan, "execution plan");
        Objects.requireNonNull(nativeCatalog, "bound native asset catalog");
        Objects.requireNonNull(catalogReceipt, "validated catalog generation receipt");
        // From here on the snapshot returned by the receipt is used and stored, not the caller's
        // argument.
        CatalogSnapshot exactSnapshot = catalogReceipt.requireExactSnapshot(
                Objects.requireNonNull(catalogSnapshot,
                        "world-bound catalog snapshot"));

        var catalog = executionPlan.identity().catalog();
        // Plan and receipt must agree on both catalog ID and generation; the plan's generation is
        // compared with the descriptor's revision.
        if (!catalog.catalogId().equals(catalogReceipt.descriptor().catalogId())
                || catalog.generation() != catalogReceipt.descriptor().revision()) {
            throw new IllegalArgumentException("Execution plan catalog identity/generation differs from its receipt");
        }
        // The plan's catalog root is the single reference value; the next three checks require the
        // native catalog, the exact snapshot and the receipt descriptor to carry this same root.
        String boundCatalogSignature = catalog.rootSha256();
        String nativeRootSignature =
                executionPlan.identity().nativeAssets().rootSha256();
        if (!boundCatalogSignature.equals(nativeCatalog.boundCatalogRootSha256())) {
            throw new IllegalArgumentException(
                    "Execution plan catalog root differs from the bound native generation");
        }
        if (!boundCatalogSignature.equals(exactSnapshot.signature())) {
            throw new IllegalArgumentException(
                    "Catalog snapshot root differs from the execution/native catalog binding");
        }
        if (!boundCatalogSignature.equals(catalogReceipt.descriptor().rootSha256())) {
            throw new IllegalArgumentException(
                    "Catalog generation receipt differs from the execution/native binding");
        }
        // The native asset root is checked separately from the catalog root, so both the catalog
        // binding and the native asset generation must match the plan.
        if (!nativeRootSignature.equals(nativeCatalog.assetRootSha256())) {
            throw new IllegalArgumentException(
                    "Execution plan native root differs from the bound native generation");
        }
        // Profiles are keyed by ResourceLocation, so the placement's string building ID is parsed
        // before each lookup below.
        Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> catalogProfiles =
                CityBuildingMetadataAdapter.adapt(exactSnapshot, nativeCatalog);
        List<PlacementBinding> bindings = new ArrayList<>(
                executionPlan.buildingPlacements().size());
        for (var placement : executionPlan.buildingPlacements()) {
            var buildingReceipt = nativeCatalog.requireBoundVariant(
                    placement.buildingId());
            CityBuildingMetadataAdapter.Profile buildingProfile = catalogProfiles.get(
                    ResourceLocation.parse(placement.buildingId()));
            if (buildingProfile == null) {
                throw new IllegalArgumentException(
                        "Placement has no metadata in the bound catalog snapshot");
            }
            // Keyed by the bound entry's building ID rather than the placement's string, so the
            // digest belongs to the variant actually resolved.
            String catalogBuildingDefinitionSha256 =
                    catalogReceipt.requireBuildingDefinitionSha256(ResourceLocation.parse(buildingReceipt.entry().buildingId()));
            // Runs before add, so a single mismatching placement aborts the whole resolve.
            requirePlacementMatches(placement, buildingReceipt, buildingProfile);
            // The snapshot signature stored here equals boundCatalogSignature after the checks
            // above, and the three Y values come from the profile, which requirePlacementMatches
            // has just proven equal to the placement's own values.
            bindings.add(new PlacementBinding(placement.placementId(),
                    buildingReceipt.entry().buildingId(),
                    buildingReceipt.entry().multibuildingId(),
                    buildingReceipt.nativeVariantSha256(),
                    buildingReceipt.resourceClosureRootSha256(),
                    buildingReceipt.resourceListRootSha256(),
                    buildingReceipt.rightsAuthorizationId(),
                    exactSnapshot.signature(),
                    catalogBuildingDefinitionSha256,
                    buildingProfile.nativeFootprint().sourceMinimum().y(),
                    buildingProfile.nativeFootprint().sourceMaximum().y(),
                    buildingProfile.roadFrontage().roadSurfaceY()));
        }
        return new NativeAssetExecutionClosure(executionPlan, nativeCatalog,
                catalogReceipt, exactSnapshot, bindings);
    }

    public TerracedCityExecutionPlan executionPlan() {
        return executionPlan;
    }

    public NativeAssetCatalog nativeCatalog() {
        return nativeCatalog;
    }

    public CatalogGenerationSet.GenerationReceipt catalogReceipt() {
        return catalogReceipt;
    }

    public CatalogSnapshot catalogSnapshot() {
        return catalogSnapshot;
    }

    public List<PlacementBinding> placements() {
        return placements;
    }

    /** SHA-256 root over the schema, the bound catalog and native identities, and every placement binding. */
    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /**
     * Always false, even after every binding check has passed; the closure is evidence only.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Always false regardless of inputs, like runtimeEligible.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Compares one placement with its bound native variant entry and its catalog metadata profile,
     * throwing IllegalArgumentException at the first field that disagrees.
     */
    private static void requirePlacementMatches(
            TerracedCityExecutionPlan.BuildingPlacementElevation placement,
            NativeAssetCatalog.BoundVariantReceipt buildingReceipt,
            CityBuildingMetadataAdapter.Profile profile) {
        var entry = buildingReceipt.entry();
        // Both the placement's multibuilding ID and its native asset ID must equal the entry's
        // multibuilding ID.
        if (!placement.multibuildingId().equals(entry.multibuildingId())
                || !placement.nativeAssetId().equals(entry.multibuildingId())) {
            throw new IllegalArgumentException(
                    "Placement multibuilding differs from its bound native variant");
        }
        if (!placement.nativeAssetRootSha256().equals(
                buildingReceipt.nativeVariantSha256())) {
            throw new IllegalArgumentException(
                    "Placement native variant digest differs from the bound catalog member");
        }
        // Width is matched against dimX and depth against dimZ; a footprint that is the entry's
        // swapped along those axes fails.
        if (placement.sourceWidthTiles() != entry.dimX()
                || placement.sourceDepthTiles() != entry.dimZ()) {
            throw new IllegalArgumentException(
                    "Placement dimensions differ from its bound native multibuilding");
        }
        // Source Y bounds must match the catalog profile exactly.
        if (placement.sourceMinimumY()
                        != profile.nativeFootprint().sourceMinimum().y()
                || placement.sourceMaximumY()
                        != profile.nativeFootprint().sourceMaximum().y()) {
            throw new IllegalArgumentException(
                    "Placement source Y bounds differ from bound building metadata");
        }
        if (placement.authoredRoadSurfaceY()
                != profile.roadFrontage().roadSurfaceY()) {
            throw new IllegalArgumentException(
                    "Placement authored road surface differs from bound building metadata");
        }
        // Each tile's source coordinates are looked up in the native grid; for a tile at source
        // 2,1 the message ends in "at 2,1". A placement with no tiles passes this loop.
        for (var tile : placement.tiles()) {
            String nativeTile = entry.tileBuilding(tile.sourceTileX(),
                    tile.sourceTileZ());
            if (!nativeTile.equals(tile.nativeBuildingId())) {
                throw new IllegalArgumentException(
                        "Placement tile differs from its bound native multibuilding grid at "
                                + tile.sourceTileX() + "," + tile.sourceTileZ());
            }
        }
    }

    /**
     * The order of values fed here is part of the digest format: reordering, adding or removing
     * any field changes every root.
     */
    private String calculateRoot() {
        Hasher hasher = new Hasher();
        hasher.text(SCHEMA);
        hasher.text(executionPlan.canonicalRootSha256());
        hasher.text(nativeCatalog.boundCatalogRootSha256());
        hasher.text(nativeCatalog.assetRootSha256());
        hasher.text(catalogSnapshot.signature());
        hasher.text(catalogReceipt.registrySha256());
        hasher.integer(catalogReceipt.descriptor().revision());
        hasher.text(catalogReceipt.descriptor().generationMetadataSha256());
        hasher.text(catalogReceipt.indexSha256());
        // Hashing the count before the entries keeps a closure with no placements distinct from
        // one that has placements.
        hasher.integer(placements.size());
        // Placements are hashed in the plan's order, so the same bindings in another order give a
        // different root.
        for (PlacementBinding placement : placements) {
            hasher.text(placement.placementId());
            hasher.text(placement.buildingId());
            hasher.text(placement.multibuildingId());
            hasher.text(placement.nativeVariantSha256());
            hasher.text(placement.resourceClosureRootSha256());
            hasher.text(placement.resourceListRootSha256());
            hasher.text(placement.rightsAuthorizationId());
            hasher.text(placement.catalogRootSha256());
            hasher.text(placement.catalogBuildingDefinitionSha256());
            hasher.integer(placement.sourceMinimumY());
            hasher.integer(placement.sourceMaximumY());
            hasher.integer(placement.authoredRoadSurfaceY());
        }
        return hasher.finish();
    }

    /**
     * One validated placement as bound to its native variant and catalog entry; every string is
     * non-null and the three Y values form a consistent vertical range.
     */
    public record PlacementBinding(String placementId, String buildingId,
            String multibuildingId, String nativeVariantSha256,
            String resourceClosureRootSha256, String resourceListRootSha256,
            String rightsAuthorizationId, String catalogRootSha256,
            String catalogBuildingDefinitionSha256, int sourceMinimumY,
            int sourceMaximumY, int authoredRoadSurfaceY) {

        public PlacementBinding(String placementId, String buildingId,
                String multibuildingId, String nativeVariantSha256,
                String resourceClosureRootSha256, String resourceListRootSha256,
                String rightsAuthorizationId, String catalogRootSha256,
                String catalogBuildingDefinitionSha256, int sourceMinimumY,
                int sourceMaximumY, int authoredRoadSurfaceY) {
            this.placementId = Objects.requireNonNull(placementId, "placement ID");
            this.buildingId = Objects.requireNonNull(buildingId, "building ID");
            this.multibuildingId = Objects.requireNonNull(multibuildingId,
                    "multibuilding ID");
            this.nativeVariantSha256 = Objects.requireNonNull(nativeVariantSha256,
                    "native variant digest");
            this.resourceClosureRootSha256 = Objects.requireNonNull(
                    resourceClosureRootSha256, "native resource closure root");
            this.resourceListRootSha256 = Objects.requireNonNull(resourceListRootSha256,
                    "native resource-list root");
            this.rightsAuthorizationId = Objects.requireNonNull(rightsAuthorizationId,
                    "rights authorization ID");
            this.catalogRootSha256 = Objects.requireNonNull(catalogRootSha256,
                    "catalog root digest");
            this.catalogBuildingDefinitionSha256 = Objects.requireNonNull(
                    catalogBuildingDefinitionSha256,
                    "catalog building-definition digest");
            // Requires min ≤ road ≤ max: with min 60 and max 80, road 64 passes, road 59 or 81
            // fails, and min 80 with max 60 fails; min = max = road is allowed.
            if (sourceMinimumY > sourceMaximumY
                    || authoredRoadSurfaceY < sourceMinimumY
                    || authoredRoadSurfaceY > sourceMaximumY) {
                throw new IllegalArgumentException(
                        "Bound building vertical metadata is inconsistent");
            }
            this.sourceMinimumY = sourceMinimumY;
            this.sourceMaximumY = sourceMaximumY;
            this.authoredRoadSurfaceY = authoredRoadSurfaceY;
        }
    }

    /**
     * Incremental SHA-256 builder used only by calculateRoot; values are absorbed in call order
     * and finish produces the digest.
     */
    private static final class Hasher {
        private final MessageDigest digest;

        private Hasher() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                // Turns the checked exception into an unchecked one so callers need no throws
                // clause.
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        private void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // Prefixing each string with its UTF-8 byte length keeps field boundaries distinct:
            // "ab" then "c" hashes 00000002 61 62 00000001 63, while "a" then "bc" hashes 00000001
            // 61 00000002 62 63.
            integer(bytes.length);
            digest.update(bytes);
        }

        private void integer(int value) {
            // ByteBuffer's default big-endian order makes 5 always four bytes 00 00 00 05,
            // independent of platform byte order.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private String finish() {
            // Gives the 32-byte digest as 64 lowercase hex characters; digest() also resets the
            // MessageDigest, so finish is meant to be called once per Hasher.
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
