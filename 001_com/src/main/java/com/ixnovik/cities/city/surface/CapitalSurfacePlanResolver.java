/*
 * Decides whether a persisted surface plan may be used and creates one when none exists. Both
 * resolve methods branch on the storage path state. A regular file must load, match the expected
 * identity and policy, and equal a freshly computed plan. A missing file proceeds only when
 * currentGenerationInitialized is true; the supplier's plan is then stored, flushed and read back
 * for comparison. An invalid path fails at once. resolve compares policies exactly, while
 * resolveReviewedSemantic lets CitySurfaceDecorationPolicy judge the stored policy. Failures throw
 * IllegalStateException, and a successful call returns a present Optional.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.materialization.ReferencedSupplementalStateCapability;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/** Synchronous gate for persisted surface-feature plans. */
public final class CapitalSurfacePlanResolver {
    /** Fails if a surface plan exists where none is expected. */
    public Optional<CapitalSurfacePlan> requireLegacyInactive(
            CapitalSurfacePlanStorage storage) {
        // Any state but MISSING throws, including INVALID; otherwise the result is always empty.
        if (Objects.requireNonNull(storage, "legacy surface storage").inspectPath()
                != CapitalSurfacePlanStorage.PathState.MISSING) {
            throw new IllegalStateException("Retained native world unexpectedly contains a surface plan");
        }
        return Optional.empty();
    }

    public Optional<CapitalSurfacePlan> resolve(
            CapitalSurfacePlanStorage storage, boolean currentGenerationInitialized,
            CapitalSurfacePlan.Identity expectedIdentity,
            CapitalSurfacePlan.SurfacePolicyIdentity expectedPolicy,
            Supplier<CapitalSurfacePlan> newPlanSupplier) {
        Objects.requireNonNull(storage, "surface storage");
        Objects.requireNonNull(expectedIdentity, "expected surface identity");
        Objects.requireNonNull(expectedPolicy, "expected surface policy");
        Objects.requireNonNull(newPlanSupplier, "initial surface plan supplier");
        CapitalSurfacePlanSavedData loaded;
        switch (storage.inspectPath()) {
            case REGULAR_FILE -> {
                loaded = storage.load().orElseThrow(() -> new IllegalStateException(
                        "Surface plan is corrupt, unreadable or changed during load"));
                requireIdentity(loaded.plan(), expectedIdentity, expectedPolicy);
                // The supplier runs even when a file exists, so loading recomputes the full
                // geometry to compare against.
                CapitalSurfacePlan computed = Objects.requireNonNull(newPlanSupplier.get(),
                        "bound surface geometry");
                requireIdentity(computed, expectedIdentity, expectedPolicy);
                // Record equality covers identity, policy and every connection with its sorted
                // cells.
                if (!loaded.plan().equals(computed)) {
                    throw new IllegalStateException(
                            "Saved surface cells differ from exact bound geometry");
                }
            }
            case INVALID -> throw new IllegalStateException(
                    "Surface plan path is not a bounded regular no-follow file");
            case MISSING -> {
                if (!currentGenerationInitialized) {
                    throw new IllegalStateException(
                            "Initialized current surface generation is missing its persisted plan");
                }
                // The supplier is called exactly once per resolve call, in whichever branch runs.
                CapitalSurfacePlan plan = Objects.requireNonNull(newPlanSupplier.get(),
                        "new surface plan");
                requireIdentity(plan, expectedIdentity, expectedPolicy);
                loaded = CapitalSurfacePlanSavedData.from(plan);
                // The plan counts as persisted only after this write plus the path and read-back
                // checks below succeed; a failure leaves whatever the storage wrote.
                storage.storeAndFlush(loaded);
                // Persistence succeeds only if a fresh read-back matches the stored data.
                if (storage.inspectPath()
                        != CapitalSurfacePlanStorage.PathState.REGULAR_FILE
                        || storage.readBack().filter(loaded::equals).isEmpty()) {
                    throw new IllegalStateException(
                            "New surface plan failed synchronous persistence/read-back");
                }
            }
            // Guards against any PathState constant not handled above.
            default -> throw new AssertionError("Unhandled surface storage state");
        }
        // Re-check the identity before returning the plan.
        requireIdentity(loaded.plan(), expectedIdentity, expectedPolicy);
        return Optional.of(loaded.plan());
    }

    /** Resolves a plan whose policy is checked semantically against the current decoration policy. */
    public Optional<CapitalSurfacePlan> resolveReviewedSemantic(
            CapitalSurfacePlanStorage storage, boolean currentGenerationInitialized,
            CapitalSurfacePlan.Identity expectedIdentity,
            CitySurfaceDecorationPolicy currentPolicy,
            ReferencedSupplementalStateCapability currentActivationState,
            Supplier<CapitalSurfacePlan> newPlanSupplier) {
        Objects.requireNonNull(storage, "surface storage");
        Objects.requireNonNull(expectedIdentity, "expected surface identity");
        Objects.requireNonNull(currentPolicy, "current surface policy");
        Objects.requireNonNull(currentActivationState, "current surface state capability");
        Objects.requireNonNull(newPlanSupplier, "initial surface plan supplier");
        // The semantic identity of the current policy stamps and checks freshly computed plans.
        // The stored plan is instead judged through acceptsPersistedIdentity, so its policy need
        // not equal this one.
        CapitalSurfacePlan.SurfacePolicyIdentity compileTimePolicy =
                currentPolicy.semanticIdentity(currentActivationState);
        CapitalSurfacePlanSavedData loaded;
        switch (storage.inspectPath()) {
            case REGULAR_FILE -> {
                loaded = storage.load().orElseThrow(() -> new IllegalStateException(
                        "Surface plan is corrupt, unreadable or changed during load"));
                requireSemanticIdentity(loaded.plan(), expectedIdentity, currentPolicy,
                        currentActivationState);
                CapitalSurfacePlan computed = Objects.requireNonNull(newPlanSupplier.get(),
                        "bound surface geometry");
                requireIdentity(computed, expectedIdentity, compileTimePolicy);
                // Only identity and connections are compared, not the policy, so a saved plan
                // whose different policy the current policy accepts still passes.
                if (!loaded.plan().identity().equals(computed.identity())
                        || !loaded.plan().connections().equals(computed.connections())) {
                    throw new IllegalStateException(
                            "Saved surface cells differ from exact bound geometry");
                }
            }
            case INVALID -> throw new IllegalStateException(
                    "Surface plan path is not a bounded regular no-follow file");
            case MISSING -> {
                if (!currentGenerationInitialized) {
                    throw new IllegalStateException(
                            "Initialized current surface generation is missing its persisted plan");
                }
                CapitalSurfacePlan plan = Objects.requireNonNull(newPlanSupplier.get(),
                        "new surface plan");
                requireIdentity(plan, expectedIdentity, compileTimePolicy);
                loaded = CapitalSurfacePlanSavedData.from(plan);
                // Stored, flushed and read back under the same rules as resolve's MISSING branch.
                storage.storeAndFlush(loaded);
                if (storage.inspectPath() != CapitalSurfacePlanStorage.PathState.REGULAR_FILE
                        || storage.readBack().filter(loaded::equals).isEmpty()) {
                    throw new IllegalStateException(
                            "New surface plan failed synchronous persistence/read-back");
                }
            }
            default -> throw new AssertionError("Unhandled surface storage state");
        }
        // For a new plan, this also confirms that the current policy accepts the compile-time
        // policy it was stamped with.
        requireSemanticIdentity(loaded.plan(), expectedIdentity, currentPolicy,
                currentActivationState);
        return Optional.of(loaded.plan());
    }

    /**
     * Layout identity must match exactly; the policy side is delegated to currentPolicy together
     * with the activation state.
     */
    private static void requireSemanticIdentity(
            CapitalSurfacePlan plan, CapitalSurfacePlan.Identity expectedIdentity,
            CitySurfaceDecorationPolicy currentPolicy,
            ReferencedSupplementalStateCapability currentActivationState) {
        if (!plan.identity().equals(expectedIdentity)
                || !currentPolicy.acceptsPersistedIdentity(
                plan.policy(), currentActivationState)) {
            throw new IllegalStateException(
                    "Saved surface plan differs from its pinned layout/catalog/native/semantic-policy identity");
        }
    }

    /**
     * Exact equality on both identity and policy; it throws IllegalStateException, unlike
     * CapitalSurfacePlan.requireIdentity, which throws IllegalArgumentException.
     */
    private static void requireIdentity(CapitalSurfacePlan plan,
            CapitalSurfacePlan.Identity expectedIdentity,
            CapitalSurfacePlan.SurfacePolicyIdentity expectedPolicy) {
        if (!plan.identity().equals(expectedIdentity) || !plan.policy().equals(expectedPolicy)) {
            throw new IllegalStateException("Saved surface plan differs from its pinned layout/catalog/native/policy identity");
        }
    }
}
