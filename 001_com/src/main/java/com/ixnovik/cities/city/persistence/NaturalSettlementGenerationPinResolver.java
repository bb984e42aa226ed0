/*
 * Loads, creates or rejects the stored pin according to the storage's path state, then checks the
 * pinned identity against the current one. The seed and four world roots must match exactly, the
 * native asset root must match exactly, and the materialization roots must pass the given
 * predicate. A differing city policy root does not fail; it only clears a flag in the returned
 * binding. Every refusal is a NaturalSettlementPlanBindingException.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

/** Loads or creates the natural settlement generation pin and checks it against the current roots. */
public final class NaturalSettlementGenerationPinResolver {
    /**
     * String::equals makes this overload require an identical materialization root.
     */
    public NaturalSettlementGenerationBinding resolve(
            NaturalSettlementGenerationPinStorage storage,
            boolean canCreate,
            NaturalSettlementPlanIdentity current) {
        return resolve(storage, canCreate, current, String::equals);
    }

    public NaturalSettlementGenerationBinding resolve(
            NaturalSettlementGenerationPinStorage storage,
            boolean canCreate,
            NaturalSettlementPlanIdentity current,
            BiPredicate<String, String> reviewedMaterializationCompatibility) {
        // All arguments are checked before storage is touched.
        Objects.requireNonNull(reviewedMaterializationCompatibility,
                "reviewed materialization compatibility");
        Objects.requireNonNull(storage, "natural settlement generation pin storage");
        Objects.requireNonNull(current, "current natural settlement generation roots");
        NaturalSettlementGenerationPin pin = switch (storage.inspectPath()) {
            case INVALID -> {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement generation pin is not a bounded regular no-follow file");
            }
            // An existing file that cannot be loaded is fatal; it is never replaced by a new pin.
            case REGULAR_FILE -> storage.load().orElseThrow(() ->
                    new NaturalSettlementPlanBindingException(
                            "Natural settlement generation pin is unreadable or corrupt"));
            case MISSING -> {
                // Without canCreate, an absent pin is an error rather than a fresh start.
                if (!canCreate) {
                    throw new NaturalSettlementPlanBindingException(
                            "Initialized exact-current world lacks its natural settlement generation pin");
                }
                NaturalSettlementGenerationPin created = NaturalSettlementGenerationPin.from(current);
                // Writing comes first, then the path is re-inspected, then the pin is read back;
                // each step must succeed before the new pin is accepted.
                storage.storeAndFlush(created);
                if (storage.inspectPath() != NaturalSettlementGenerationPinStorage.PathState.REGULAR_FILE) {
                    throw new NaturalSettlementPlanBindingException(
                            "Natural settlement generation pin was not synchronously persisted");
                }
                Optional<NaturalSettlementGenerationPin> reread = storage.readBack();
                // Comparison uses pin equality, so the read-back identity must equal the written
                // one field for field.
                if (reread.isEmpty() || !created.equals(reread.orElseThrow())) {
                    throw new NaturalSettlementPlanBindingException(
                            "Natural settlement generation pin failed synchronous read-back");
                }
                // A new pin holds the current identity, so the checks below can only fail here if
                // the predicate rejects two equal materialization roots.
                yield created;
            }
            // Covers any other path state so that no state yields a pin silently.
            default -> throw new AssertionError("Unhandled natural settlement generation pin path state");
        };
        NaturalSettlementPlanIdentity identity = pin.identity();
        requireImmutableWorldIdentity(identity, current);
        // The predicate receives the stored root first and the current root second.
        if (!identity.nativeAssetRootSha256().equals(current.nativeAssetRootSha256())
                || !reviewedMaterializationCompatibility.test(
                        identity.materializationRootSha256(), current.materializationRootSha256())) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement native/materialization roots changed; historical bytes are unavailable, so ordinary-city materialization is fail-closed");
        }
        // A differing city policy is allowed, but the binding records false.
        boolean exactCityPolicyCompatible = identity.cityPolicyRootSha256()
                .equals(current.cityPolicyRootSha256());
        return new NaturalSettlementGenerationBinding(identity, exactCityPolicyCompatible);
    }

    /**
     * The city policy, native asset and materialization roots are left out here; resolve checks
     * them separately.
     */
    private static void requireImmutableWorldIdentity(
            NaturalSettlementPlanIdentity stored, NaturalSettlementPlanIdentity current) {
        if (stored.worldSeed() != current.worldSeed()
                || !stored.catalogRootSha256().equals(current.catalogRootSha256())
                || !stored.capitalAnchorRootSha256().equals(current.capitalAnchorRootSha256())
                || !stored.biomeWorldgenRootSha256().equals(current.biomeWorldgenRootSha256())
                || !stored.structurePolicyRootSha256().equals(current.structurePolicyRootSha256())) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement generation pin differs from immutable world roots");
        }
    }
}
