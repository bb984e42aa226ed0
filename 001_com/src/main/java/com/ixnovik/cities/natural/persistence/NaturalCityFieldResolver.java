/*
 * Binds a world to a single persisted natural-city field, or reports a legacy world that has none.
 * The storage's path state chooses the branch: an existing regular file is loaded, a missing file
 * in a world that already existed yields an inactive result, and a missing file in a new world
 * produces a field built from the current config policy. That new field is stored, the path is
 * checked again, and the field is read back and compared before anything else happens. Every
 * loaded or newly created field must then match the expected seed, digests and runtime constants
 * before a bound resolution is returned.
 */
package com.ixnovik.cities.natural.persistence;

import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.planning.NaturalCityPolicy;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public final class NaturalCityFieldResolver {
    /**
     * Requires exactly 64 lowercase hex characters, because matches() tests the whole string;
     * uppercase digits or surrounding spaces fail.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Passes String::equals as the compatibility test, so the persisted biome-worldgen root must
     * equal the expected one exactly.
     */
    public NaturalCityFieldResolution resolve(
            NaturalCityFieldStorage storage,
            boolean newWorld,
            long worldSeed,
            String catalogRootSha256,
            String capitalAnchorRootSha256,
            String biomeWorldgenRootSha256,
            String structurePolicyRootSha256,
            Supplier<NaturalCityPolicy> currentConfigPolicySupplier
    ) {
        return resolve(storage, newWorld, worldSeed, catalogRootSha256, capitalAnchorRootSha256,
                biomeWorldgenRootSha256, structurePolicyRootSha256, currentConfigPolicySupplier,
                String::equals);
    }

    public NaturalCityFieldResolution resolve(
            NaturalCityFieldStorage storage,
            boolean newWorld,
            long worldSeed,
            String catalogRootSha256,
            String capitalAnchorRootSha256,
            String biomeWorldgenRootSha256,
            String structurePolicyRootSha256,
            Supplier<NaturalCityPolicy> currentConfigPolicySupplier,
            BiPredicate<String, String> biomeWorldgenRootCompatibility
    ) {
        // All arguments are checked before the storage is touched, so a malformed digest fails
        // even for a legacy world that would otherwise return inactive.
        Objects.requireNonNull(storage, "storage");
        requireSha256(catalogRootSha256, "catalog root");
        requireSha256(capitalAnchorRootSha256, "capital-anchor root");
        requireSha256(biomeWorldgenRootSha256, "biome-worldgen root");
        requireSha256(structurePolicyRootSha256, "potential-structure-start policy root");
        Objects.requireNonNull(currentConfigPolicySupplier, "currentConfigPolicySupplier");
        Objects.requireNonNull(biomeWorldgenRootCompatibility, "biome-worldgen root compatibility");

        final NaturalCityField field;
        switch (storage.inspectPath()) {
            case INVALID -> throw new NaturalCityFieldBindingException(
                    "Natural-city field path is not a small regular no-follow file");
            case REGULAR_FILE -> field = storage.load().orElseThrow(() -> new NaturalCityFieldBindingException(
                    "Existing natural-city field is unreadable, corrupt, or changed during load"));
            case MISSING -> {
                // An existing world with no file gets no field: nothing is written and no identity
                // check runs.
                if (!newWorld) {
                    return NaturalCityFieldResolution.inactiveLegacyWorld();
                }
                final NaturalCityPolicy policy;
                // A thrown supplier or a null policy both surface as a RuntimeException here
                // (requireNonNull throws NullPointerException), and both are rewrapped as a
                // binding failure.
                try {
                    policy = Objects.requireNonNull(currentConfigPolicySupplier.get(),
                            "current natural-city config policy");
                } catch (RuntimeException exception) {
                    throw new NaturalCityFieldBindingException(
                            "New-world natural-city config is not a complete valid policy", exception);
                }
                field = NaturalCityField.createWithPlannerRevision(newWorldPlannerRevision(), worldSeed,
                        catalogRootSha256, capitalAnchorRootSha256, biomeWorldgenRootSha256,
                        structurePolicyRootSha256, policy);
                // Storing first and then re-inspecting and reading back confirms that what decodes
                // from disk is equal to the in-memory field, not just that the write returned.
                storage.storeAndFlush(field);
                if (storage.inspectPath() != NaturalCityFieldStorage.PathState.REGULAR_FILE) {
                    throw new NaturalCityFieldBindingException(
                            "New natural-city field was not persisted as a small regular file");
                }
                final Optional<NaturalCityField> readBack = storage.readBack();
                if (readBack.isEmpty() || !field.equals(readBack.orElseThrow())) {
                    throw new NaturalCityFieldBindingException(
                            "New natural-city field failed synchronous disk read-back");
                }
            }
            // Unreachable for the three states handled above; any other constant added to the enum
            // would fail loudly here.
            default -> throw new AssertionError("Unhandled natural-city field path state");
        }
        // Runs for both the loaded and the newly created field, so a new-world field is also held
        // to the runtime constants.
        requireExpectedIdentity(field, worldSeed, catalogRootSha256, capitalAnchorRootSha256,
                biomeWorldgenRootSha256, structurePolicyRootSha256, biomeWorldgenRootCompatibility);
        return NaturalCityFieldResolution.bound(field);
    }

    /**
     * The property is matched as an exact string with no trimming: unset gives 5, "4" gives 4, "5"
     * gives 5, and values such as " 5" or "05" throw.
     */
    static int newWorldPlannerRevision() {
        String value = System.getProperty("dtc.cities.newWorldNaturalPlannerRevision");
        if (value == null) {
            return 5;
        }
        if (value.equals("4")) {
            return 4;
        }
        if (value.equals("5")) {
            return 5;
        }
        throw new NaturalCityFieldBindingException(
                "New-world natural-city planner revision must be exactly 4 or 5, not " + value);
    }

    /**
     * Checks run in a fixed order and the first mismatch throws. The planner, provider and schema
     * checks compare against what this runtime supports; the rest compare against the caller's
     * expected values.
     */
    private static void requireExpectedIdentity(
            NaturalCityField field,
            long worldSeed,
            String catalogRootSha256,
            String capitalAnchorRootSha256,
            String biomeWorldgenRootSha256,
            String structurePolicyRootSha256,
            BiPredicate<String, String> biomeWorldgenRootCompatibility
    ) {
        if (!NaturalCityPlan.supportsPlannerRevision(field.plannerRevision())) {
            throw new NaturalCityFieldBindingException(
                    "Natural-city planner revision does not match this runtime");
        }
        if (field.providerWorldgenRevision() != 1) {
            throw new NaturalCityFieldBindingException(
                    "Persisted provider worldgen revision does not match this runtime");
        }
        if (!field.biomeWorldgenRootSchema().equals("dtc-cities-natural-biome-worldgen-root-v3")) {
            throw new NaturalCityFieldBindingException(
                    "Persisted biome-worldgen root schema does not match this runtime");
        }
        if (field.biomeWorldgenRootRevision() != 3) {
            throw new NaturalCityFieldBindingException(
                    "Persisted biome-worldgen root revision does not match this runtime");
        }
        if (field.worldSeed() != worldSeed) {
            throw new NaturalCityFieldBindingException(
                    "Persisted natural-city field world seed does not match this world");
        }
        if (!field.catalogRootSha256().equals(catalogRootSha256)) {
            throw new NaturalCityFieldBindingException(
                    "Persisted natural-city field catalog root does not match the bound catalog");
        }
        if (!field.capitalAnchorRootSha256().equals(capitalAnchorRootSha256)) {
            throw new NaturalCityFieldBindingException(
                    "Persisted natural-city field capital-anchor root does not match the capital plan");
        }
        // The persisted root is the predicate's first argument and the expected root its second,
        // so an asymmetric compatibility test must follow that order.
        if (!biomeWorldgenRootCompatibility.test(field.biomeWorldgenRootSha256(), biomeWorldgenRootSha256)) {
            throw new NaturalCityFieldBindingException(
                    "Persisted natural-city field biome-worldgen root does not match the active worldgen contract");
        }
        if (!field.structurePolicyRootSha256().equals(structurePolicyRootSha256)) {
            throw new NaturalCityFieldBindingException(
                    "Persisted potential-structure-start policy root does not match the active Lost Cities policy");
        }
        // The stored policy digest is recomputed from the stored policy, so a file whose policy
        // was edited without updating its digest is rejected.
        if (!field.policySha256().equals(NaturalCityField.policySha256(field.policy()))) {
            throw new NaturalCityFieldBindingException(
                    "Persisted natural-city field policy SHA-256 does not match its policy");
        }
    }

    private static void requireSha256(String value, String label) {
        // A null value gets the message label plus "Sha256", for example "catalog rootSha256".
        Objects.requireNonNull(value, label + "Sha256");
        if (!SHA256.matcher(value).matches()) {
            throw new NaturalCityFieldBindingException(
                    "Expected " + label + " is not a lowercase SHA-256 digest");
        }
    }
}
