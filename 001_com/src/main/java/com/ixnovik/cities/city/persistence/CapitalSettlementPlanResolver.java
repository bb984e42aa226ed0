/*
 * Resolves the capital settlement plan at startup and checks it against the expected Identity. An
 * existing file is loaded and validated. A missing file is only filled when the workspace is
 * already active: the supplier's plan is validated, stored, flushed, re-inspected, read back and
 * validated again before use. An inactive workspace with no file gets the inactive legacy-world
 * resolution. The public resolve overloads differ only in which snapshot validator and live
 * validators they pass to resolveInternal. resolveValidated ties the conflict probe, terrain
 * sampler and city policy to the identity's roots, and splits checking between a planning view and
 * a materializing probe, whose receipt goes into the ready resolution.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CapitalSettlementCatalogValidator;
import com.ixnovik.cities.city.planning.CapitalSettlementConflictValidator;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.surface.CitySurfaceDecorationPolicy;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlas;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Creates or loads the persisted capital settlement plan and validates it against the startup identity. */
public final class CapitalSettlementPlanResolver {
    /** Creates/loads plans without structure-conflict revalidation. */
    public CapitalSettlementPlanResolution resolve(
            CapitalSettlementPlanStorage storage,
            boolean workspaceAlreadyActive,
            Identity expectedIdentity,
            Supplier<CapitalSettlementLayout> firstStartupSupplier) {
        // The supplier is checked here because it is only called later, inside the wrapping
        // lambda; resolveInternal's own null check sees only that lambda, which is never null.
        Objects.requireNonNull(firstStartupSupplier, "initial capital settlement supplier");
        // The live validator always returns empty, so no conflict or terrain check runs and the
        // resolution carries no clearance receipt. There is no materializing validator, and the
        // production-revision gate rejects revision-14 plans.
        return resolveInternal(storage, workspaceAlreadyActive, expectedIdentity,
                () -> CapitalSettlementPlan.from(firstStartupSupplier.get()),
                exactConflictProbe -> Optional.empty(), null,
                CapitalSettlementPlanResolver::requireProductionRevision);
    }

    /** Creates/loads non-revision-14 plans while verifying live structure-policy anchors. */
    public CapitalSettlementPlanResolution resolve(
            CapitalSettlementPlanStorage storage,
            boolean workspaceAlreadyActive,
            Identity expectedIdentity,
            Supplier<CapitalSettlementLayout> firstStartupSupplier,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            CityLayoutPolicy cityPolicy,
            List<CityBuildingCandidate> cityBuildingCandidates) {
        // Same as the full overload, with authored city-building footprints required.
        return resolve(storage, workspaceAlreadyActive, expectedIdentity, firstStartupSupplier,
                conflictProbe, terrainSampler, cityPolicy, cityBuildingCandidates, true);
    }

    /** Creates/loads plans with an explicit capital-layout validation mode. */
    public CapitalSettlementPlanResolution resolve(
            CapitalSettlementPlanStorage storage,
            boolean workspaceAlreadyActive,
            Identity expectedIdentity,
            Supplier<CapitalSettlementLayout> firstStartupSupplier,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            CityLayoutPolicy cityPolicy,
            List<CityBuildingCandidate> cityBuildingCandidates,
            boolean requireAuthoredCityBuildingFootprints) {
        Objects.requireNonNull(firstStartupSupplier, "initial capital settlement supplier");
        // Checked eagerly for the same reason as in the first overload. Plans are still gated by
        // requireProductionRevision, so revision 14 is rejected on this path.
        return resolveValidated(storage, workspaceAlreadyActive, expectedIdentity,
                () -> CapitalSettlementPlan.from(firstStartupSupplier.get()),
                CapitalSettlementPlanResolver::requireProductionRevision,
                conflictProbe, terrainSampler, cityPolicy,
                cityBuildingCandidates,
                requireAuthoredCityBuildingFootprints);
    }

    /** Loads revision-14 plans only with exact halo ownership and matching atlas budgets. */
    public CapitalSettlementPlanResolution resolvePreparedHalo(
            CapitalSettlementPlanStorage storage,
            boolean workspaceAlreadyActive,
            Identity expectedIdentity,
            Supplier<CapitalSettlementPlan> firstStartupSupplier,
            CitySurfaceDecorationPolicy surfacePolicy,
            List<FlatCapitalHeightAtlas.Budget> expectedAtlasBudgets,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            CityLayoutPolicy cityPolicy,
            List<CityBuildingCandidate> cityBuildingCandidates,
            boolean requireAuthoredCityBuildingFootprints) {
        // The policy and budget list are fixed once, and the snapshot validator lambda captures
        // them.
        CitySurfaceDecorationPolicy validatedSurfacePolicy = Objects.requireNonNull(surfacePolicy,
                "flat capital surface policy");
        // List.copyOf gives an immutable snapshot. requirePreparedHalo compares it index by index
        // with the plan's height atlases.
        List<FlatCapitalHeightAtlas.Budget> boundedExpectedAtlasBudgets = List.copyOf(
                Objects.requireNonNull(expectedAtlasBudgets, "flat capital atlas budgets"));
        // Exactly five budgets are required before any storage access happens.
        if (boundedExpectedAtlasBudgets.size() != 5) {
            throw new CapitalSettlementPlanBindingException(
                    "Prepared halo requires five exact expected atlas budgets");
        }
        // The supplier already yields a full CapitalSettlementPlan, which can carry halo and atlas
        // data, so it is passed through unwrapped. requirePreparedHalo replaces the revision gate
        // as the snapshot validator.
        return resolveValidated(storage, workspaceAlreadyActive, expectedIdentity,
                firstStartupSupplier, plan -> requirePreparedHalo(plan, validatedSurfacePolicy,
                        boundedExpectedAtlasBudgets, conflictProbe), conflictProbe,
                terrainSampler, cityPolicy, cityBuildingCandidates,
                requireAuthoredCityBuildingFootprints);
    }

    /**
     * Checks the collaborators against the identity, then builds a live validator and an optional
     * materializing validator for resolveInternal. All binding checks run before storage is
     * touched, so a mismatched setup never creates or reads a plan.
     */
    private CapitalSettlementPlanResolution resolveValidated(
            CapitalSettlementPlanStorage storage, boolean workspaceAlreadyActive,
            Identity expectedIdentity,
            Supplier<CapitalSettlementPlan> firstStartupSupplier,
            Consumer<CapitalSettlementPlan> startupSnapshotValidator,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler, CityLayoutPolicy cityPolicy,
            List<CityBuildingCandidate> cityBuildingCandidates,
            boolean requireAuthoredCityBuildingFootprints) {
        PotentialStructureConflictProbe exactConflictProbe = Objects.requireNonNull(
                conflictProbe, "potential structure conflict probe");
        CapitalTerrainSampler exactTerrainSampler = Objects.requireNonNull(
                terrainSampler, "capital terrain sampler");
        CityLayoutPolicy exactCityPolicy = Objects.requireNonNull(cityPolicy,
                "city layout policy");
        List<CityBuildingCandidate> exactCityBuildingCandidates = List.copyOf(
                Objects.requireNonNull(cityBuildingCandidates, "city building candidates"));
        Objects.requireNonNull(expectedIdentity, "capital settlement identity");
        // The probe and the city policy must use the same roots the persisted layout will be
        // compared with in requireIdentity.
        if (!expectedIdentity.structurePolicyRootSha256()
                .equals(exactConflictProbe.structurePolicyRootSha256())) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital identity and structure conflict probe use different policy roots");
        }
        if (!expectedIdentity.cityPolicyRootSha256()
                .equals(exactCityPolicy.rootSha256())) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital identity and city layout policy use different roots");
        }
        PotentialStructureConflictProbe planningProbe = Objects.requireNonNull(
                exactConflictProbe.capitalPlanningView(), "capital planning probe");
        // The outer probe must not be planning-only, the planning view must not publish,
        // a distinct view must be planning-only, and a publishing probe needs a distinct view.
        boolean provisionalProbe = exactConflictProbe.isCapitalPlanningOnly()
                || planningProbe.canPublishCapitalReservations()
                || planningProbe != exactConflictProbe
                && !planningProbe.isCapitalPlanningOnly()
                || exactConflictProbe.canPublishCapitalReservations()
                && planningProbe == exactConflictProbe;
        if (provisionalProbe) {
            throw new CapitalSettlementPlanBindingException(
                    "Invalid provisional versus materializing structure-probe roles");
        }
        // A distinct planning view is its own object, so its policy root is checked separately
        // from the outer probe's.
        if (!expectedIdentity.structurePolicyRootSha256()
                .equals(planningProbe.structurePolicyRootSha256())) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital planning view differs from the pinned structure policy");
        }
        // Catalog validity is checked first. With a single probe, the full conflict check runs
        // here and returns a receipt. With a distinct view, only the planning check runs and there
        // is no receipt; the materializing validator supplies it later.
        Function<CapitalSettlementLayout, Optional<CapitalStructureClearanceReceipt>>
                planningValidator = createdLayout -> {
                    CapitalSettlementCatalogValidator.requireValid(createdLayout,
                            exactCityPolicy, exactCityBuildingCandidates);
                    if (planningProbe == exactConflictProbe) {
                        return Optional.of(CapitalSettlementConflictValidator.requireValid(
                                createdLayout, planningProbe, exactTerrainSampler,
                                requireAuthoredCityBuildingFootprints));
                    }
                    CapitalSettlementConflictValidator.requirePlanningValid(
                            createdLayout, planningProbe, exactTerrainSampler);
                    return Optional.empty();
                };
        // This is null when one probe serves both roles, and resolveInternal then skips the second
        // pass. Otherwise it does the full check on the outer probe, and its receipt replaces the
        // empty planning result.
        Function<CapitalSettlementLayout, Optional<CapitalStructureClearanceReceipt>>
                materializingValidator = planningProbe == exactConflictProbe ? null
                : createdLayout -> {
                    // Reservations are published before the full validation, so requireValid runs
                    // on a probe that already holds this layout's reservations.
                    if (exactConflictProbe.canPublishCapitalReservations()) {
                        exactConflictProbe.publishCapitalReservations(createdLayout);
                    }
                    return Optional.of(CapitalSettlementConflictValidator.requireValid(
                            createdLayout, exactConflictProbe, exactTerrainSampler,
                            requireAuthoredCityBuildingFootprints));
                };
        return resolveInternal(storage, workspaceAlreadyActive, expectedIdentity,
                firstStartupSupplier, planningValidator, materializingValidator,
                startupSnapshotValidator);
    }

    private static void requirePreparedHalo(CapitalSettlementPlan plan,
            CitySurfaceDecorationPolicy surfacePolicy,
            List<FlatCapitalHeightAtlas.Budget> expectedAtlasBudgets,
            PotentialStructureConflictProbe conflictProbe) {
        // This binding accepts only revision 14, the exact counterpart of
        // requireProductionRevision.
        if (plan.layout().plannerRevision() != 14) {
            throw new CapitalSettlementPlanBindingException(
                    "Prepared halo resolver requires exact revision 14");
        }
        FlatCapitalHaloOwnership.Selection selection = plan.haloSelection().orElseThrow(
                () -> new CapitalSettlementPlanBindingException(
                        "Prepared halo selection missing"));
        selection.requireExactLayout(plan.layout(), surfacePolicy, selection.rootSha256());
        // Budgets must match position by position. If the plan has fewer than five atlases, get
        // throws, and requireSnapshotValidation wraps that into a binding exception.
        for (int index = 0; index < expectedAtlasBudgets.size(); index++) {
            if (!expectedAtlasBudgets.get(index).equals(
                    plan.heightAtlases().get(index).budget())) {
                throw new CapitalSettlementPlanBindingException(
                        "Prepared halo atlas budget differs at capital " + index);
            }
        }
        // The ownership index must verify against the same conflict probe that the live validation
        // uses.
        selection.verifiedIndex(plan.layout(), surfacePolicy,
                selection.rootSha256(), conflictProbe).orElseThrow(
                        () -> new CapitalSettlementPlanBindingException(
                                "Prepared halo has no verified ownership index"));
    }

    /**
     * Rejects only revision 14. Every other revision passes, so revision-14 plans can only enter
     * through resolvePreparedHalo.
     */
    private static void requireProductionRevision(CapitalSettlementPlan plan) {
        if (plan.layout().plannerRevision() == 14) {
            throw new CapitalSettlementPlanBindingException(
                    "Revision-14 plan requires explicit halo/atlas resolver binding");
        }
    }

    private CapitalSettlementPlanResolution resolveInternal(
            CapitalSettlementPlanStorage storage, boolean workspaceAlreadyActive,
            Identity expectedIdentity,
            Supplier<CapitalSettlementPlan> firstStartupSupplier,
            Function<CapitalSettlementLayout, Optional<CapitalStructureClearanceReceipt>>
                    liveValidator,
            Function<CapitalSettlementLayout, Optional<CapitalStructureClearanceReceipt>>
                    newFeatureOnlyValidator,
            Consumer<CapitalSettlementPlan> startupSnapshotValidator) {
        Objects.requireNonNull(storage, "capital settlement storage");
        Objects.requireNonNull(expectedIdentity, "capital settlement identity");
        Objects.requireNonNull(firstStartupSupplier, "initial capital settlement supplier");
        Objects.requireNonNull(liveValidator, "capital settlement live validator");
        Objects.requireNonNull(startupSnapshotValidator, "capital snapshot validator");
        // A non-zero value marks a freshly created plan that has already passed snapshot and live
        // validation, so the shared checks after the switch are not run a second time.
        int freeClearancePredicateCalls = 0;
        Optional<CapitalStructureClearanceReceipt> liveReceipt = Optional.empty();
        CapitalSettlementPlan plan = switch (storage.inspectPath()) {
            case INVALID -> throw new CapitalSettlementPlanBindingException(
                    "Capital settlement path is not a bounded regular no-follow file");
            // A regular file must load. An empty result is a hard failure and never falls back to
            // creating a new plan.
            case REGULAR_FILE -> storage.load().orElseThrow(() -> new CapitalSettlementPlanBindingException(
                    "Capital settlement plan is unreadable, corrupt, or changed during load"));
            case MISSING -> {
                // Without an active workspace, a missing plan is not created. The null result
                // becomes the inactive legacy-world resolution.
                if (!workspaceAlreadyActive) {
                    yield null;
                }
                CapitalSettlementPlan initialPlan;
                // The null check sits inside the try, so a null plan is wrapped like any other
                // supplier failure.
                try {
                    initialPlan = Objects.requireNonNull(
                            firstStartupSupplier.get(), "initial capital settlement plan");
                } catch (RuntimeException exception) {
                    throw new CapitalSettlementPlanBindingException(
                            "Initial capital settlement planner failed", exception);
                }
                // All validation runs before storeAndFlush, so a plan that fails identity,
                // snapshot or live checks is never written.
                requireIdentity(initialPlan.layout(), expectedIdentity);
                requireSnapshotValidation(initialPlan, startupSnapshotValidator);
                liveReceipt = requireLiveValidation(initialPlan.layout(), liveValidator);
                freeClearancePredicateCalls = 1;
                storage.storeAndFlush(initialPlan);
                // Re-inspecting, reading back, comparing with equals and validating again confirm
                // that the bytes on disk decode to the same accepted plan before it is returned.
                if (storage.inspectPath() != CapitalSettlementPlanStorage.PathState.REGULAR_FILE) {
                    throw new CapitalSettlementPlanBindingException(
                            "New capital settlement plan was not persisted synchronously");
                }
                Optional<CapitalSettlementPlan> readBackPlan = storage.readBack();
                if (readBackPlan.isEmpty() || !initialPlan.equals(readBackPlan.orElseThrow())) {
                    throw new CapitalSettlementPlanBindingException(
                            "New capital settlement plan failed synchronous read-back");
                }
                requireSnapshotValidation(readBackPlan.orElseThrow(),
                        startupSnapshotValidator);
                yield initialPlan;
            }
            // Covers any other PathState constant.
            default -> throw new AssertionError("Unhandled capital settlement path state");
        };
        if (plan == null) {
            return CapitalSettlementPlanResolution.inactiveLegacyWorld();
        }
        // Loaded plans reach their identity check here. A newly created plan passes it again,
        // which has no effect.
        requireIdentity(plan.layout(), expectedIdentity);
        if (freeClearancePredicateCalls == 0) {
            requireSnapshotValidation(plan, startupSnapshotValidator);
            liveReceipt = requireLiveValidation(plan.layout(), liveValidator);
        }
        // Runs after live validation and overwrites its receipt. For loaded plans, probe
        // publishing therefore also happens on every startup.
        if (newFeatureOnlyValidator != null) {
            liveReceipt = requireLiveValidation(plan.layout(), newFeatureOnlyValidator);
        }
        // A receipt, when present, is bound into the ready resolution; otherwise the layout is
        // returned alone.
        return liveReceipt
                .map(receipt -> CapitalSettlementPlanResolution.ready(plan.layout(), receipt))
                .orElseGet(() -> CapitalSettlementPlanResolution.ready(plan.layout()));
    }

    /**
     * Binding exceptions pass through unchanged. Any other runtime failure from the validator is
     * wrapped in one binding exception.
     */
    private static void requireSnapshotValidation(
            CapitalSettlementPlan plan,
            Consumer<CapitalSettlementPlan> validator) {
        try {
            validator.accept(plan);
        } catch (CapitalSettlementPlanBindingException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital settlement halo/atlas snapshot binding failed",
                    exception);
        }
    }

    private static Optional<CapitalStructureClearanceReceipt> requireLiveValidation(
            CapitalSettlementLayout layout,
            Function<CapitalSettlementLayout, Optional<CapitalStructureClearanceReceipt>> validator) {
        // A null Optional is rejected through the wrapped NullPointerException. A present receipt
        // must match this exact layout and its structure-policy root before it is accepted.
        try {
            Optional<CapitalStructureClearanceReceipt> receipt = Objects.requireNonNull(
                    validator.apply(layout), "capital live-validation result");
            receipt.ifPresent(value -> value.requireExact(layout,
                    layout.structurePolicyRootSha256()));
            return receipt;
        } catch (CapitalSettlementPlanBindingException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital settlement plan failed live conflict/terrain revalidation",
                    exception);
        }
    }

    private static void requireIdentity(CapitalSettlementLayout layout, Identity expectedIdentity) {
        // All six fields must match. The world seed is compared numerically and the five roots as
        // strings.
        if (layout.worldSeed() != expectedIdentity.worldSeed()
                || !layout.catalogRootSha256().equals(expectedIdentity.catalogRootSha256())
                || !layout.capitalAnchorRootSha256().equals(expectedIdentity.capitalAnchorRootSha256())
                || !layout.cityPolicyRootSha256().equals(expectedIdentity.cityPolicyRootSha256())
                || !layout.nativeAssetRootSha256().equals(expectedIdentity.nativeAssetRootSha256())
                || !layout.structurePolicyRootSha256().equals(expectedIdentity.structurePolicyRootSha256())) {
            throw new CapitalSettlementPlanBindingException(
                    "Persisted capital settlement plan differs from its startup identity");
        }
    }

    /** Startup inputs that a persisted capital settlement plan must match. */
    public record Identity(
            long worldSeed, String catalogRootSha256,
            String capitalAnchorRootSha256, String cityPolicyRootSha256,
            String nativeAssetRootSha256, String structurePolicyRootSha256) {
        /**
         * The five roots are checked and kept as given. The world seed can be any long.
         */
        public Identity {
            catalogRootSha256 = requireSha256(catalogRootSha256, "catalog");
            capitalAnchorRootSha256 = requireSha256(capitalAnchorRootSha256, "capital anchor");
            cityPolicyRootSha256 = requireSha256(cityPolicyRootSha256, "city policy");
            nativeAssetRootSha256 = requireSha256(nativeAssetRootSha256, "native asset");
            structurePolicyRootSha256 = requireSha256(structurePolicyRootSha256, "structure policy");
        }

        /** Derives the startup identity from a capital settlement layout. */
        public static Identity from(CapitalSettlementLayout layout) {
            Objects.requireNonNull(layout, "capital settlement layout");
            // Copies all six identity fields, so a layout's own identity always passes
            // requireIdentity.
            return new Identity(layout.worldSeed(), layout.catalogRootSha256(),
                    layout.capitalAnchorRootSha256(), layout.cityPolicyRootSha256(),
                    layout.nativeAssetRootSha256(), layout.structurePolicyRootSha256());
        }

        private static String requireSha256(String value, String name) {
            Objects.requireNonNull(value, name + " root");
            // Requires exactly 64 lowercase hexadecimal characters. Uppercase hex or a missing or
            // extra character is rejected.
            if (!value.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(name + " root is not SHA-256");
            }
            return value;
        }
    }
}
