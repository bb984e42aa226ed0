/*
 * Certifies that a reviewed persisted V5 plan and the current prepared V5 plan, V6 part calls and
 * exact runtime roots form one semantic palette migration, and rechecks later inputs against that
 * record. Construction through capture decodes the persisted plan, copies the world keys and
 * SHA-256 roots, and captures a referenced supplemental state capability from both plans. It then
 * runs the full projection check and, last of all, hashes every recorded value into one canonical
 * root. The later checks compare fresh inputs with the stored roots and ask the capability whether
 * it is still current. Every failed check throws IllegalStateException, and the certification
 * never reports itself runtime eligible or authorizing materialization.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedCityExecutionPlanV5Storage;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

public final class SemanticPaletteMigrationLiveCertification {

    /**
     * Hashed first in calculateRoot, so changing this string changes every canonical root even
     * when all other inputs are identical.
     */
    public static final String SCHEMA =
            "dtc-cities:semantic-palette-migration-live-certification:v1";

    /**
     * Taken from the reviewed plan, not derived from the current plan; requireCurrentProjection
     * checks that the current plan's identity maps to this same key.
     */
    private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey
            currentWorldKey;
    private final AtomicTerracedCityExecutionPlanV5Storage.WorldKey
            persistedWorldKey;
    private final String currentWorldIdentityRootSha256;
    private final String persistedWorldIdentityRootSha256;
    private final String persistedV5BindingRootSha256;
    private final String persistedV5PlanRootSha256;
    private final String currentV5PlanRootSha256;
    private final String currentV6PartCallRootSha256;
    private final String currentPaletteRootSha256;
    private final String persistedPaletteRootSha256;
    /**
     * Held whole so that later checks can compare a caller's roots with one equals call; its parts
     * are also hashed one by one in calculateRoot.
     */
    private final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots
            currentRuntimeRoots;
    private final ReferencedSupplementalStateCapability stateCapability;
    /**
     * Copied from the capability at construction; requireMatches compares it with the capability's
     * count again.
     */
    private final int semanticStateReferenceCount;
    /**
     * Computed after every other field is set, because calculateRoot reads all of them.
     */
    private final String canonicalRootSha256;

    private SemanticPaletteMigrationLiveCertification(
            final AtomicTerracedCityExecutionPlanV5Storage
                    .ReviewedLegacyPalettePlan plan,
            final TerraceMaterialPalette palette,
            final TerracedRoadMaterials.Resolved materials,
            final TerracedCityExecutionPlanV5 currentPlan,
            final TerracedNativePartCallPlanV2 currentCalls,
            final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots runtimeRoots
    ) {
        Objects.requireNonNull(plan, "reviewed persisted V5 candidate");
        Objects.requireNonNull(palette, "current terrace material palette");
        final TerracedCityExecutionPlanV5 checkedCurrentPlan =
                Objects.requireNonNull(currentPlan, "current prepared V5 plan");
        // Decoded here only to read the persisted palette root and to build the capability; the
        // decoded plan is not kept, so the private check decodes it again.
        final TerracedCityExecutionPlanV5 persistedPlan =
                plan.storedPlan().compactPlan().decodeFully();
        this.currentWorldKey = plan.currentWorldKey();
        this.persistedWorldKey = plan.persistedWorldKey();
        this.currentWorldIdentityRootSha256 =
                plan.currentWorldIdentity().canonicalRootSha256();
        this.persistedWorldIdentityRootSha256 =
                plan.persistedWorldIdentity().canonicalRootSha256();
        this.persistedV5BindingRootSha256 =
                plan.storedPlan().binding().canonicalRootSha256();
        this.persistedV5PlanRootSha256 =
                plan.storedPlan().compactPlan().canonicalRootSha256();
        this.currentV5PlanRootSha256 = checkedCurrentPlan.canonicalRootSha256();
        this.currentV6PartCallRootSha256 =
                Objects.requireNonNull(currentCalls, "current prepared V6 calls")
                        .canonicalRootSha256();
        this.currentRuntimeRoots =
                Objects.requireNonNull(runtimeRoots, "current exact runtime roots");
        this.currentPaletteRootSha256 = palette.rootSha256();
        this.persistedPaletteRootSha256 = persistedPlan.identity()
                .terraceMaterialPaletteRootSha256();
        // The capability is built from the persisted plan, the current plan, the current palette
        // and the materials together, and it must exist before requireCurrentProjection runs,
        // which calls its requireCurrent.
        this.stateCapability = ReferencedSupplementalStateCapability
                .captureV5Projection(
                        persistedPlan,
                        checkedCurrentPlan,
                        palette,
                        Objects.requireNonNull(
                                materials,
                                "current terraced road materials"
                        )
                );
        this.semanticStateReferenceCount = stateCapability.stateCount();
        // A migration that references no semantic registry state is rejected, so a certification
        // always has a count of one or more.
        require(
                semanticStateReferenceCount >= 1,
                "Reviewed palette migration has no referenced semantic registry state"
        );
        // Runs with the reviewed plan, so the identity comparison is included. Every field it
        // reads is assigned above. Because the current V5 and V6 roots were just copied from the
        // same objects, the real tests here are the world key derivation, the V6 calls against the
        // runtime roots, and the identity fields.
        requireCurrentProjection(
                checkedCurrentPlan,
                currentCalls,
                runtimeRoots,
                plan
        );
        // Must stay the last step; moving it above any assignment would hash a null field and fail
        // with NullPointerException.
        this.canonicalRootSha256 = calculateRoot();
    }

    /**
     * The only way to create an instance; it adds nothing to the constructor but a public entry
     * point.
     */
    public static SemanticPaletteMigrationLiveCertification capture(
            final AtomicTerracedCityExecutionPlanV5Storage
                    .ReviewedLegacyPalettePlan plan,
            final TerraceMaterialPalette palette,
            final TerracedRoadMaterials.Resolved materials,
            final TerracedCityExecutionPlanV5 currentPlan,
            final TerracedNativePartCallPlanV2 currentCalls,
            final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots runtimeRoots
    ) {
        return new SemanticPaletteMigrationLiveCertification(
                plan,
                palette,
                materials,
                currentPlan,
                currentCalls,
                runtimeRoots
        );
    }

    /**
     * Checks that a reviewed plan is the same candidate the certification was captured from, by
     * world keys, world identity roots, and persisted binding and plan roots, without decoding the
     * stored plan.
     */
    public void requireMatches(
            final AtomicTerracedCityExecutionPlanV5Storage
                    .ReviewedLegacyPalettePlan plan
    ) {
        Objects.requireNonNull(plan, "reviewed persisted V5 candidate");
        // The count comparison fails only if the capability's stateCount has changed since
        // capture.
        require(
                currentWorldKey.equals(plan.currentWorldKey())
                        && persistedWorldKey.equals(plan.persistedWorldKey())
                        && currentWorldIdentityRootSha256.equals(
                                plan.currentWorldIdentity().canonicalRootSha256()
                        )
                        && persistedWorldIdentityRootSha256.equals(
                                plan.persistedWorldIdentity()
                                        .canonicalRootSha256()
                        )
                        && persistedV5BindingRootSha256.equals(
                                plan.storedPlan().binding()
                                        .canonicalRootSha256()
                        )
                        && persistedV5PlanRootSha256.equals(
                                plan.storedPlan().compactPlan()
                                        .canonicalRootSha256()
                        )
                        && semanticStateReferenceCount == stateCapability
                                .stateCount(),
                "Live semantic palette certification belongs to another V5 candidate"
        );
        // Runs only after the roots match, so a mismatched candidate is reported as belonging to
        // another candidate, not as stale state.
        stateCapability.requireCurrent();
    }

    /**
     * Public form of the check, without a reviewed plan: it passes null, so only the root and
     * count comparisons run and the identity comparison is skipped.
     */
    public void requireCurrentProjection(
            final TerracedCityExecutionPlanV5 currentPlan,
            final TerracedNativePartCallPlanV2 currentCalls,
            final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots runtimeRoots
    ) {
        requireCurrentProjection(currentPlan, currentCalls, runtimeRoots, null);
    }

    private void requireCurrentProjection(
            final TerracedCityExecutionPlanV5 currentPlan,
            final TerracedNativePartCallPlanV2 currentCalls,
            final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots runtimeRoots,
            final AtomicTerracedCityExecutionPlanV5Storage
                    .ReviewedLegacyPalettePlan reviewedPlan
    ) {
        Objects.requireNonNull(currentPlan, "current prepared V5 plan");
        Objects.requireNonNull(currentCalls, "current prepared V6 calls");
        Objects.requireNonNull(runtimeRoots, "current exact runtime roots");
        // A capability that is no longer current fails here before any root is compared.
        stateCapability.requireCurrent();
        // Ties the caller's inputs to the exact V5 plan root, V6 call root, world key and runtime
        // roots recorded at capture; any other prepared closure fails.
        require(
                currentPlan.canonicalRootSha256().equals(currentV5PlanRootSha256)
                        && currentCalls.canonicalRootSha256()
                        .equals(currentV6PartCallRootSha256)
                        && AtomicTerracedCityExecutionPlanV5Storage
                        .WorldKey.from(currentPlan.identity())
                        .equals(currentWorldKey)
                        && currentRuntimeRoots.equals(runtimeRoots),
                "Current prepared closure differs from the reviewed semantic identity"
        );
        // Checks that the V6 calls agree with the runtime roots they are paired with. The source
        // payload root must equal the native payload plan root, and the call root and both counts
        // must match.
        require(
                currentCalls.sourcePayloadPlanRootSha256().equals(
                        runtimeRoots.nativePayloadPlanRootSha256()
                )
                        && currentCalls.canonicalRootSha256().equals(
                        runtimeRoots.v6PartCallPlanRootSha256()
                )
                        && currentCalls.chunkCount()
                        == runtimeRoots.v6ChunkCount()
                        && currentCalls.callCount()
                        == runtimeRoots.v6CallCount(),
                "Current prepared V6 calls differ from the exact runtime roots"
        );
        // A null reviewed plan comes only from the public overload and ends the check after the
        // root tests.
        if (reviewedPlan == null) {
            return;
        }
        // Only the palette and world identity roots may differ between the current and persisted plans.
        final TerracedCityExecutionPlanV5 persistedPlan =
                reviewedPlan.storedPlan().compactPlan().decodeFully();
        final TerracedCityExecutionPlanV5.ExecutionIdentity currentIdentity =
                currentPlan.identity();
        final TerracedCityExecutionPlanV5.ExecutionIdentity persistedIdentity =
                persistedPlan.identity();
        // Every identity field must match between the two plans except the palette root and the
        // world identity root. Those two may differ, but each side must equal the value recorded
        // for it at capture. For example, a different city id, terrain root or catalog fails here
        // even when both palette roots are the certified ones.
        require(
                currentIdentity.worldSeed() == persistedIdentity.worldSeed()
                        && currentIdentity.dimensionId()
                        .equals(persistedIdentity.dimensionId())
                        && currentIdentity.minimumY()
                        == persistedIdentity.minimumY()
                        && currentIdentity.maximumYExclusive()
                        == persistedIdentity.maximumYExclusive()
                        && currentIdentity.cityId()
                        .equals(persistedIdentity.cityId())
                        && currentIdentity.worldIdentityRootSha256()
                        .equals(currentWorldIdentityRootSha256)
                        && persistedIdentity.worldIdentityRootSha256()
                        .equals(persistedWorldIdentityRootSha256)
                        && currentIdentity.catalog()
                        .equals(persistedIdentity.catalog())
                        && currentIdentity.nativeAssets()
                        .equals(persistedIdentity.nativeAssets())
                        && currentIdentity.terraceMaterialPaletteRootSha256()
                        .equals(currentPaletteRootSha256)
                        && persistedIdentity
                        .terraceMaterialPaletteRootSha256()
                        .equals(persistedPaletteRootSha256)
                        && currentIdentity.lostCities()
                        .equals(persistedIdentity.lostCities())
                        && currentIdentity.terrainRootSha256()
                        .equals(persistedIdentity.terrainRootSha256())
                        && currentIdentity.corridorRootSha256()
                        .equals(persistedIdentity.corridorRootSha256())
                        && currentIdentity.engineeringRootSha256()
                        .equals(persistedIdentity.engineeringRootSha256()),
                "Current V5 plan is not a palette/registry-only semantic projection"
        );
    }

    /**
     * Checks a stored V7 binding against the certified runtime roots. The caller's roots must be
     * the certified ones, and the persisted binding must agree with them field by field.
     */
    public void requirePersistedRuntimeProjection(
            final AtomicTerracedRuntimeBindingV7Store.Binding persistedBinding,
            final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots roots
    ) {
        final AtomicTerracedRuntimeBindingV7Store.Binding binding =
                Objects.requireNonNull(persistedBinding, "persisted V7 binding");
        final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots checkedRoots =
                Objects.requireNonNull(roots, "current exact runtime roots");
        // Staleness of the referenced state is checked before either comparison.
        stateCapability.requireCurrent();
        // Runs first, so the field-by-field test below always compares against the certified
        // roots, not arbitrary caller values.
        require(
                currentRuntimeRoots.equals(checkedRoots),
                "Current runtime roots differ from the semantic certification"
        );
        // The active source closure root is not compared here.
        final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots persisted =
                binding.exactRoots();
        // Compares catalog, native asset, payload plan, V6 call plan, both V6 counts, style plan
        // and terrain classifier roots; the active source closure root is left out.
        require(
                persisted.catalogRootSha256().equals(
                        checkedRoots.catalogRootSha256()
                )
                        && persisted.nativeAssetRootSha256().equals(
                        checkedRoots.nativeAssetRootSha256()
                )
                        && persisted.nativePayloadPlanRootSha256().equals(
                        checkedRoots.nativePayloadPlanRootSha256()
                )
                        && persisted.v6PartCallPlanRootSha256().equals(
                        checkedRoots.v6PartCallPlanRootSha256()
                )
                        && persisted.v6ChunkCount()
                        == checkedRoots.v6ChunkCount()
                        && persisted.v6CallCount()
                        == checkedRoots.v6CallCount()
                        && persisted.stylePlanRootSha256().equals(
                        checkedRoots.stylePlanRootSha256()
                )
                        && persisted.terrainClassifierRootSha256().equals(
                        checkedRoots.terrainClassifierRootSha256()
                ),
                "Persisted V7 differs outside its certified supplemental source projection"
        );
    }

    /**
     * Feeds a fixed sequence of values into one SHA-256 digest; reordering, adding or removing any
     * step changes every root produced.
     */
    private String calculateRoot() {
        final Hasher hasher = new Hasher();
        hasher.text(SCHEMA);
        hasher.text(currentWorldKey.pathDigest());
        hasher.text(persistedWorldKey.pathDigest());
        hasher.text(currentWorldIdentityRootSha256);
        hasher.text(persistedWorldIdentityRootSha256);
        hasher.text(persistedV5BindingRootSha256);
        hasher.text(persistedV5PlanRootSha256);
        hasher.text(currentV5PlanRootSha256);
        hasher.text(currentV6PartCallRootSha256);
        hasher.text(currentPaletteRootSha256);
        hasher.text(persistedPaletteRootSha256);
        hasher.text(currentRuntimeRoots.catalogRootSha256());
        hasher.text(currentRuntimeRoots.nativeAssetRootSha256());
        hasher.text(currentRuntimeRoots.nativePayloadPlanRootSha256());
        hasher.text(currentRuntimeRoots.v6PartCallPlanRootSha256());
        // The chunk count goes in as four bytes and the call count as eight, following the types
        // used by the integer and long helpers.
        hasher.integer(currentRuntimeRoots.v6ChunkCount());
        hasher.longValue(currentRuntimeRoots.v6CallCount());
        hasher.text(currentRuntimeRoots.stylePlanRootSha256());
        // Included in the hash even though requirePersistedRuntimeProjection does not compare it,
        // so two certifications that differ only in this root still get different canonical roots.
        hasher.text(
                currentRuntimeRoots.activeSourceClosureRootSha256()
        );
        hasher.text(currentRuntimeRoots.terrainClassifierRootSha256());
        hasher.text(stateCapability.canonicalRootSha256());
        // Appended after the capability root, so equal capability roots with different counts
        // still hash differently.
        hasher.integer(semanticStateReferenceCount);
        return hasher.finish();
    }

    public AtomicTerracedCityExecutionPlanV5Storage.WorldKey
    currentWorldKey() {
        return currentWorldKey;
    }

    public AtomicTerracedCityExecutionPlanV5Storage.WorldKey
    persistedWorldKey() {
        return persistedWorldKey;
    }

    public String persistedV5BindingRootSha256() {
        return persistedV5BindingRootSha256;
    }

    public String persistedV5PlanRootSha256() {
        return persistedV5PlanRootSha256;
    }

    public String currentV5PlanRootSha256() {
        return currentV5PlanRootSha256;
    }

    public String currentV6PartCallRootSha256() {
        return currentV6PartCallRootSha256;
    }

    public ReferencedSupplementalStateCapability stateCapability() {
        return stateCapability;
    }

    /**
     * Read from the capability on each call, not from a copy stored at capture.
     */
    public String semanticCapabilityRootSha256() {
        return stateCapability.canonicalRootSha256();
    }

    public int semanticStateReferenceCount() {
        return semanticStateReferenceCount;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /**
     * Returns a constant false with no condition, whatever the certification holds.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Also a constant false; no check here grants materialization.
     */
    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Shared by every check, so every failed condition surfaces as IllegalStateException carrying
     * the given message.
     */
    private static void require(
            final boolean condition,
            final String message
    ) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Each calculateRoot call builds a new Hasher, so no digest state is shared between roots.
     */
    private static final class Hasher {

        private final MessageDigest digest;

        private Hasher() {
            try {
                // Every Java platform must provide SHA-256, so the catch is expected only in a
                // broken runtime.
                digest = MessageDigest.getInstance("SHA-256");
            } catch (final NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        // Length-prefixed so that adjacent values cannot run into each other.
        private void text(final String value) {
            // The prefix counts UTF-8 bytes, not characters: a one-character string whose
            // character is two bytes in UTF-8 is prefixed with 2. A null value throws
            // NullPointerException here.
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length);
            digest.update(bytes);
        }

        private void integer(final int value) {
            // ByteBuffer writes big-endian by default, so 2 becomes the four bytes 00 00 00 02.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(final long value) {
            // Same big-endian layout in eight bytes, so the call count is never truncated to an
            // int.
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private String finish() {
            // HexFormat.of() gives lowercase hex, so the 32-byte digest becomes a 64-character
            // string; digest() also resets the MessageDigest.
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
