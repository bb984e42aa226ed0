/*
 * Validates and pins the inputs a terraced world depends on: seed, dimension ID, vertical range,
 * several SHA-256 roots and four nested bindings. It folds them into one canonical SHA-256 root.
 * Building the pin or any nested record checks each argument and throws IllegalArgumentException
 * on the first bad value. The public constructor builds the current v2 form, while
 * restoreLegacyDiagnosticV1 builds the historical v1 form, which is recognized only by the legacy
 * native-asset contract ID and changes the schema, revision and hashed fields. The root is
 * computed once at construction by a private length-prefixed HashWriter that the nested records
 * append to in a fixed order.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Immutable value object binding a terraced world to the roots of its
 * dependencies. It never authorizes runtime publication or materialization.
 */
public final class TerracedWorldPinIdentity {
    public static final String SCHEMA = "dtc-cities:terraced-world-pin-identity:v2";
    /**
     * Hashed as the first two fields of a current pin's root, so v1 and v2 roots differ even when
     * every other field matches.
     */
    public static final int REVISION = 2;
    /** Current canonical world-catalog inputs. */
    public static final String REQUIRED_WORLD_CATALOG_PIN_SCHEMA = "dtc-cities-world-catalog-pin-v1";
    public static final String REQUIRED_WORLD_CATALOG_ID = "b7_cities:catalog";
    public static final String REQUIRED_BIOME_WORLDGEN_SCHEMA = "dtc-cities-natural-biome-worldgen-root-v3";
    /**
     * The biome/worldgen binding accepts only this exact revision, while the world-catalog
     * revision only needs to be at least one.
     */
    public static final int REQUIRED_BIOME_WORLDGEN_REVISION = 3;
    public static final String REQUIRED_NATIVE_ASSET_CONTRACT_ID =
            "b7_cities:native_assets/licensed_buildings_v2";

    /** Diagnostic historical world-pin layout. It is never current or eligible. */
    public static final String LEGACY_DIAGNOSTIC_SCHEMA = "dtc-cities:terraced-world-pin-identity:v1";
    /**
     * Selected by schema() and revision() whenever nativeAssets carries the legacy contract ID.
     */
    public static final int LEGACY_DIAGNOSTIC_REVISION = 1;
    public static final String LEGACY_DIAGNOSTIC_NATIVE_ASSET_CONTRACT_ID =
            "b7_cities:native_assets/lost_cities_10_0_4";
    public static final String LEGACY_DIAGNOSTIC_LOST_CITIES_VERSION = "10.0.4";
    /**
     * Compared exactly against the caller's argument by restoreLegacyDiagnosticV1, then hashed
     * from this constant rather than from that argument.
     */
    public static final long LEGACY_DIAGNOSTIC_LOST_CITIES_ARTIFACT_BYTES = 1_404_579L;
    public static final String LEGACY_DIAGNOSTIC_LOST_CITIES_ARTIFACT_SHA256 =
            "d72a2ade5ba58b887e263bd8b32b2ddcf30eab1edfaa704193812aaef1b7edef";

    /** Largest allowed span between minimumY and maximumYExclusive. */
    public static final int MAX_DIMENSION_HEIGHT = 4096;
    /**
     * Checked before the pattern, so over-long IDs fail without running the regex.
     */
    private static final int MAX_ID_LENGTH = 256;
    /**
     * Lowercase namespace:path; the path may contain slashes but no second colon. Example:
     * minecraft:overworld matches, while Minecraft:Overworld and a bare overworld do not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Exactly 64 lowercase hex digits; uppercase digests are rejected, not lowercased.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final long worldSeed;
    private final String dimensionId;
    private final int minimumY;
    private final int maximumYExclusive;
    private final WorldCatalogPinBinding worldCatalogPin;
    private final NativeAssetBinding nativeAssets;
    private final BiomeWorldgenBinding biomeWorldgen;
    private final String structurePolicyRootSha256;
    private final String activeRegistryRootSha256;
    private final String materialPaletteRootSha256;
    private final String terrainClassifierRootSha256;
    private final String exactTerrainSourceDescriptorRootSha256;
    private final LostCitiesBinding lostCities;
    private final String cityLayoutPolicyRootSha256;
    /**
     * Derived from all other fields at construction; equals and hashCode leave it out because it
     * follows from them.
     */
    private final String canonicalRootSha256;

    public TerracedWorldPinIdentity(long worldSeed, String dimensionId, int minimumY, int maximumYExclusive,
            WorldCatalogPinBinding worldCatalogPin, NativeAssetBinding nativeAssets,
            BiomeWorldgenBinding biomeWorldgen,
            String structurePolicyRootSha256, String activeRegistryRootSha256, String materialPaletteRootSha256,
            String terrainClassifierRootSha256, String exactTerrainSourceDescriptorRootSha256,
            LostCitiesBinding lostCities, String cityLayoutPolicyRootSha256) {
        // Passes false, so a current pin whose native-asset contract is the legacy ID is rejected
        // by the check in the private constructor.
        this(worldSeed, dimensionId, minimumY, maximumYExclusive, worldCatalogPin, nativeAssets,
                biomeWorldgen, structurePolicyRootSha256, activeRegistryRootSha256,
                materialPaletteRootSha256, terrainClassifierRootSha256,
                exactTerrainSourceDescriptorRootSha256, lostCities, cityLayoutPolicyRootSha256, false);
    }

    private TerracedWorldPinIdentity(long worldSeed, String dimensionId, int minimumY, int maximumYExclusive,
            WorldCatalogPinBinding worldCatalogPin, NativeAssetBinding nativeAssets,
            BiomeWorldgenBinding biomeWorldgen,
            String structurePolicyRootSha256, String activeRegistryRootSha256, String materialPaletteRootSha256,
            String terrainClassifierRootSha256, String exactTerrainSourceDescriptorRootSha256,
            LostCitiesBinding lostCities, String cityLayoutPolicyRootSha256,
            boolean legacyDiagnosticV1) {
        this.worldSeed = worldSeed;
        this.dimensionId = resourceId(dimensionId, "dimension");
        requireBoundedVerticalDomain(minimumY, maximumYExclusive);
        this.minimumY = minimumY;
        this.maximumYExclusive = maximumYExclusive;
        this.worldCatalogPin = Objects.requireNonNull(worldCatalogPin, "world catalog pin binding");
        this.nativeAssets = Objects.requireNonNull(nativeAssets, "native asset binding");
        // The flag must agree with the contract ID both ways: with false the legacy ID fails, with
        // true the current ID fails. Because schema() later derives the legacy state from the
        // contract ID alone, this keeps the requested form and the stored contract consistent.
        require(legacyDiagnosticV1
                        == LEGACY_DIAGNOSTIC_NATIVE_ASSET_CONTRACT_ID.equals(this.nativeAssets.contractId()),
                legacyDiagnosticV1
                        ? "Legacy diagnostic world pin requires its exact historical native-asset contract"
                        : "Current world pin requires the version-independent native-asset contract");
        this.biomeWorldgen = Objects.requireNonNull(biomeWorldgen, "biome/worldgen binding");
        this.structurePolicyRootSha256 = sha256(structurePolicyRootSha256, "structure-policy");
        this.activeRegistryRootSha256 = sha256(activeRegistryRootSha256, "active registry");
        this.materialPaletteRootSha256 = sha256(materialPaletteRootSha256, "material palette");
        this.terrainClassifierRootSha256 = sha256(terrainClassifierRootSha256, "terrain classifier");
        this.exactTerrainSourceDescriptorRootSha256 =
                sha256(exactTerrainSourceDescriptorRootSha256, "exact terrain source descriptor");
        this.lostCities = Objects.requireNonNull(lostCities, "Lost Cities binding");
        this.cityLayoutPolicyRootSha256 = sha256(cityLayoutPolicyRootSha256, "city-layout policy");
        // Runs last because calculateRoot reads every field assigned above, and schema() depends
        // on nativeAssets.
        this.canonicalRootSha256 = calculateRoot();
    }

    /**
     * Diagnostic restoration only: the result stays historical v1, and the
     * legacy Lost Cities fields must match the fixed legacy constants.
     */
    public static TerracedWorldPinIdentity restoreLegacyDiagnosticV1(long worldSeed, String dimensionId,
            int minimumY, int maximumYExclusive, WorldCatalogPinBinding worldCatalogPin,
            NativeAssetBinding nativeAssets, BiomeWorldgenBinding biomeWorldgen,
            String structurePolicyRootSha256, String activeRegistryRootSha256,
            String materialPaletteRootSha256, String terrainClassifierRootSha256,
            String exactTerrainSourceDescriptorRootSha256, String legacyLostCitiesVersion,
            long legacyLostCitiesArtifactBytes, String legacyLostCitiesArtifactSha256,
            LostCitiesBinding lostCities, String cityLayoutPolicyRootSha256) {
        // The three legacy values are only checked here, not stored; calculateRoot re-emits the
        // constants, which equal them once these checks pass.
        require(LEGACY_DIAGNOSTIC_LOST_CITIES_VERSION.equals(legacyLostCitiesVersion),
                "Legacy diagnostic Lost Cities version differs");
        require(legacyLostCitiesArtifactBytes == LEGACY_DIAGNOSTIC_LOST_CITIES_ARTIFACT_BYTES,
                "Legacy diagnostic Lost Cities artifact byte count differs");
        // The digest is first checked for canonical form, so a non-hex argument fails with the
        // format message rather than the mismatch message.
        require(LEGACY_DIAGNOSTIC_LOST_CITIES_ARTIFACT_SHA256.equals(
                        sha256(legacyLostCitiesArtifactSha256,
                                "legacy diagnostic Lost Cities artifact")),
                "Legacy diagnostic Lost Cities artifact digest differs");
        return new TerracedWorldPinIdentity(worldSeed, dimensionId, minimumY, maximumYExclusive,
                worldCatalogPin, nativeAssets, biomeWorldgen, structurePolicyRootSha256,
                activeRegistryRootSha256, materialPaletteRootSha256, terrainClassifierRootSha256,
                exactTerrainSourceDescriptorRootSha256, lostCities, cityLayoutPolicyRootSha256, true);
    }

    public String schema() {
        // Derived from the native-asset contract rather than stored, so a v1 pin can come only
        // from restoreLegacyDiagnosticV1.
        return legacyDiagnosticV1() ? LEGACY_DIAGNOSTIC_SCHEMA : SCHEMA;
    }

    public int revision() {
        return legacyDiagnosticV1() ? LEGACY_DIAGNOSTIC_REVISION : REVISION;
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String dimensionId() {
        return dimensionId;
    }

    public int minimumY() {
        return minimumY;
    }

    public int maximumYExclusive() {
        return maximumYExclusive;
    }

    public WorldCatalogPinBinding worldCatalogPin() {
        return worldCatalogPin;
    }

    public NativeAssetBinding nativeAssets() {
        return nativeAssets;
    }

    public BiomeWorldgenBinding biomeWorldgen() {
        return biomeWorldgen;
    }

    public String structurePolicyRootSha256() {
        return structurePolicyRootSha256;
    }

    public String activeRegistryRootSha256() {
        return activeRegistryRootSha256;
    }

    public String materialPaletteRootSha256() {
        return materialPaletteRootSha256;
    }

    public String terrainClassifierRootSha256() {
        return terrainClassifierRootSha256;
    }

    public String exactTerrainSourceDescriptorRootSha256() {
        return exactTerrainSourceDescriptorRootSha256;
    }

    public LostCitiesBinding lostCities() {
        return lostCities;
    }

    public String cityLayoutPolicyRootSha256() {
        return cityLayoutPolicyRootSha256;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /** The pin identity itself is evidence, not an authority over runtime truth. */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    private String calculateRoot() {
        // Field order below is part of the format: schema and revision, seed, dimension, Y range,
        // catalog, native assets, biome, the five policy and terrain roots, legacy fields if any,
        // Lost Cities roots, then city layout. Moving any call changes every root.
        HashWriter hash = new HashWriter(schema(), revision());
        hash.longValue("world_seed", worldSeed);
        hash.text("dimension_id", dimensionId);
        hash.integer("minimum_y", minimumY);
        hash.integer("maximum_y_exclusive", maximumYExclusive);
        worldCatalogPin.appendTo(hash);
        nativeAssets.appendTo(hash);
        biomeWorldgen.appendTo(hash);
        hash.text("structure_policy_root_sha256", structurePolicyRootSha256);
        hash.text("active_registry_root_sha256", activeRegistryRootSha256);
        hash.text("material_palette_root_sha256", materialPaletteRootSha256);
        hash.text("terrain_classifier_root_sha256", terrainClassifierRootSha256);
        hash.text("exact_terrain_source_descriptor_root_sha256", exactTerrainSourceDescriptorRootSha256);
        // Only v1 pins carry the three fixed legacy Lost Cities fields, placed just before the
        // Lost Cities binding.
        if (legacyDiagnosticV1()) {
            hash.text("lost_cities_version", LEGACY_DIAGNOSTIC_LOST_CITIES_VERSION);
            hash.longValue("lost_cities_artifact_bytes",
                    LEGACY_DIAGNOSTIC_LOST_CITIES_ARTIFACT_BYTES);
            hash.text("lost_cities_artifact_sha256",
                    LEGACY_DIAGNOSTIC_LOST_CITIES_ARTIFACT_SHA256);
        }
        lostCities.appendTo(hash);
        hash.text("city_layout_policy_root_sha256", cityLayoutPolicyRootSha256);
        return hash.finish();
    }

    @Override
    public boolean equals(Object object) {
        // Compares every input field; schema, revision and legacy state follow from nativeAssets,
        // so they need no separate comparison.
        return object instanceof TerracedWorldPinIdentity other
                && worldSeed == other.worldSeed
                && minimumY == other.minimumY
                && maximumYExclusive == other.maximumYExclusive
                && dimensionId.equals(other.dimensionId)
                && worldCatalogPin.equals(other.worldCatalogPin)
                && nativeAssets.equals(other.nativeAssets)
                && biomeWorldgen.equals(other.biomeWorldgen)
                && structurePolicyRootSha256.equals(other.structurePolicyRootSha256)
                && activeRegistryRootSha256.equals(other.activeRegistryRootSha256)
                && materialPaletteRootSha256.equals(other.materialPaletteRootSha256)
                && terrainClassifierRootSha256.equals(other.terrainClassifierRootSha256)
                && exactTerrainSourceDescriptorRootSha256.equals(other.exactTerrainSourceDescriptorRootSha256)
                && lostCities.equals(other.lostCities)
                && cityLayoutPolicyRootSha256.equals(other.cityLayoutPolicyRootSha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldSeed, dimensionId, minimumY, maximumYExclusive, worldCatalogPin, nativeAssets,
                biomeWorldgen, structurePolicyRootSha256, activeRegistryRootSha256, materialPaletteRootSha256,
                terrainClassifierRootSha256, exactTerrainSourceDescriptorRootSha256, lostCities,
                cityLayoutPolicyRootSha256);
    }

    @Override
    public String toString() {
        // Example: a current pin prints as dtc-cities:terraced-world-pin-identity:v2@2/ followed
        // by its 64-digit root.
        return schema() + "@" + revision() + "/" + canonicalRootSha256;
    }

    private boolean legacyDiagnosticV1() {
        return LEGACY_DIAGNOSTIC_NATIVE_ASSET_CONTRACT_ID.equals(nativeAssets.contractId());
    }

    public record WorldCatalogPinBinding(
            String schema, String catalogId, int revision, String rootSha256) {
        public WorldCatalogPinBinding {
            // Only the single supported catalog schema and ID pass; revisions of 1 and above are
            // accepted, so 0 or a negative value fails.
            require(REQUIRED_WORLD_CATALOG_PIN_SCHEMA.equals(schema),
                    "Unsupported world catalog pin schema");
            require(REQUIRED_WORLD_CATALOG_ID.equals(catalogId),
                    "Unsupported world catalog ID");
            require(revision >= 1, "World catalog revision must be positive");
            // Reassigning with the validated value makes the compact constructor reject a null or
            // non-canonical root.
            rootSha256 = sha256(rootSha256, "world catalog");
        }

        private void appendTo(HashWriter hash) {
            hash.text("world_catalog_pin_schema", schema);
            hash.text("world_catalog_id", catalogId);
            hash.integer("world_catalog_revision", revision);
            hash.text("world_catalog_root_sha256", rootSha256);
        }
    }

    public record NativeAssetBinding(String contractId, String rootSha256) {
        public NativeAssetBinding {
            // Both current and legacy contract IDs pass here; which one is allowed is decided by
            // the outer constructor path that receives the binding.
            require(REQUIRED_NATIVE_ASSET_CONTRACT_ID.equals(contractId)
                            || LEGACY_DIAGNOSTIC_NATIVE_ASSET_CONTRACT_ID.equals(contractId),
                    "Unsupported native asset contract ID");
            rootSha256 = sha256(rootSha256, "native asset");
        }

        private void appendTo(HashWriter hash) {
            hash.text("native_asset_contract_id", contractId);
            hash.text("native_asset_root_sha256", rootSha256);
        }
    }

    public record BiomeWorldgenBinding(String schema, int revision, String rootSha256) {
        public BiomeWorldgenBinding {
            require(REQUIRED_BIOME_WORLDGEN_SCHEMA.equals(schema),
                    "Unsupported biome/worldgen schema");
            require(revision == REQUIRED_BIOME_WORLDGEN_REVISION,
                    "Unsupported biome/worldgen revision");
            rootSha256 = sha256(rootSha256, "biome/worldgen");
        }

        private void appendTo(HashWriter hash) {
            hash.text("biome_worldgen_schema", schema);
            hash.integer("biome_worldgen_revision", revision);
            hash.text("biome_worldgen_root_sha256", rootSha256);
        }
    }

    /** Binds the Lost Cities runtime and materialization roots. */
    public record LostCitiesBinding(String runtimeRootSha256, String materializationRootSha256) {
        public LostCitiesBinding {
            // Both roots must be canonical digests; unlike the other bindings, no schema, ID or
            // revision is checked.
            runtimeRootSha256 = sha256(runtimeRootSha256, "Lost Cities runtime");
            materializationRootSha256 = sha256(materializationRootSha256, "Lost Cities materialization");
        }

        private void appendTo(HashWriter hash) {
            hash.text("lost_cities_runtime_root_sha256", runtimeRootSha256);
            hash.text("lost_cities_materialization_root_sha256", materializationRootSha256);
        }
    }

    private static void requireBoundedVerticalDomain(int minimumY, int maximumYExclusive) {
        // Subtracts as longs so extreme ints cannot wrap. Example: -64 to 320 gives 384 and
        // passes; Integer.MIN_VALUE to Integer.MAX_VALUE gives 4,294,967,295 and fails, where int
        // arithmetic would give -1. Equal bounds give 0 and fail.
        long span = (long) maximumYExclusive - (long) minimumY;
        require(span >= 1L && span <= MAX_DIMENSION_HEIGHT,
                "Dimension vertical domain is invalid or unbounded");
    }

    private static String resourceId(String value, String label) {
        // Null is tested first so length() and the matcher never see null.
        require(value != null && value.length() <= MAX_ID_LENGTH && RESOURCE_ID.matcher(value).matches(),
                label + " ID is not canonical");
        return value;
    }

    private static String sha256(String value, String label) {
        require(value != null && SHA256.matcher(value).matches(),
                label + " root is not a canonical lowercase SHA-256 digest");
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private static final class HashWriter {
        private final MessageDigest digest;

        private HashWriter(String schema, int revision) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
            // Schema and revision are always the first two fields, giving each layout its own
            // domain within the hash.
            text("schema", schema);
            integer("revision", revision);
        }

        private void text(String name, String value) {
            // A field is a type byte, a 4-byte big-endian name length and name, then the value,
            // with strings also length-prefixed. Example: integer("minimum_y", -64) feeds 'i',
            // 00000009, the 9 name bytes, then FFFFFFC0.
            label(name, (byte) 's');
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private void integer(String name, int value) {
            label(name, (byte) 'i');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(String name, long value) {
            label(name, (byte) 'l');
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private void label(String name, byte type) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            digest.update(type);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private String finish() {
            // Lowercase hex of the 32-byte digest, so the root itself matches the SHA256 pattern.
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
