/*
 * Produces the capital plan for a world from a CapitalPlanStorage. A missing file may be created
 * only when the caller allows it. A new plan comes from the supplied layout, is stored and
 * flushed, then the path is inspected again and the plan read back and compared. An existing
 * regular file is loaded. An invalid path is refused. Whichever branch runs, the plan's world seed
 * and catalog root must match the expected values, or a CapitalPlanBindingException is thrown.
 */
package com.ixnovik.cities.capital.persistence;

import com.ixnovik.cities.capital.model.CapitalLayout;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Loads or creates the capital plan and validates it against the expected world identity. */
public final class CapitalPlanResolver {
    /**
     * This is the same lowercase 64-hex rule as CapitalLayout uses, applied here to the caller's
     * expected catalog root.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public CapitalPlan resolve(
        CapitalPlanStorage storage,
        boolean mayCreatePlan,
        long expectedWorldSeed,
        String expectedCatalogRootSha256,
        Supplier<CapitalLayout> initialLayoutSupplier
    ) {
        Objects.requireNonNull(storage, "storage");
        Objects.requireNonNull(expectedCatalogRootSha256, "expectedCatalogRootSha256");
        Objects.requireNonNull(initialLayoutSupplier, "initialLayoutSupplier");
        // The expected root is validated before storage is touched, so a bad argument never
        // triggers a load or a write.
        if (!SHA256.matcher(expectedCatalogRootSha256).matches()) {
            throw new CapitalPlanBindingException("Expected catalog root is not a lowercase SHA-256 digest");
        }

        // The inspected path state decides the branch: refuse, load, or create.
        CapitalPlan plan = switch (storage.inspectPath()) {
            case INVALID -> throw new CapitalPlanBindingException(
                "Capital plan path is not a small regular no-follow file"
            );
            case REGULAR_FILE -> storage.load().orElseThrow(() ->
                new CapitalPlanBindingException(
                    "Existing capital plan is unreadable, corrupt, or changed during load"
                )
            );
            case MISSING -> {
                // When the caller disallows creation, a missing file is an error rather than a
                // reason to plan the capitals again.
                if (!mayCreatePlan) {
                    throw new CapitalPlanBindingException(
                        "Initialized world has no capital plan; silent replanning is forbidden"
                    );
                }
                CapitalLayout layout;
                try {
                    // The null check sits inside the try, so a null layout is wrapped in the same
                    // binding exception as a planner failure.
                    layout = Objects.requireNonNull(initialLayoutSupplier.get(), "initial capital layout");
                } catch (RuntimeException exception) {
                    throw new CapitalPlanBindingException(
                        "Initial capital planner did not produce a complete valid layout",
                        exception
                    );
                }
                // Only newly created plans must use revision 8. Loaded plans may use any supported
                // revision.
                requireCurrentInitialRevision(layout);
                requireExpectedIdentity(layout, expectedWorldSeed, expectedCatalogRootSha256);
                CapitalPlan created = CapitalPlan.from(layout);
                storage.storeAndFlush(created);
                // Storing is followed by an inspection of the path and a read-back compared with
                // equals. The plan counts as created only when the disk copy decodes to the same
                // layout.
                if (storage.inspectPath() != CapitalPlanStorage.PathState.REGULAR_FILE) {
                    throw new CapitalPlanBindingException(
                        "New capital plan was not persisted as a small regular file"
                    );
                }
                Optional<CapitalPlan> readBack = storage.readBack();
                if (readBack.isEmpty() || !created.equals(readBack.orElseThrow())) {
                    throw new CapitalPlanBindingException("New capital plan failed synchronous disk read-back");
                }
                yield created;
            }
            // Covers any path state not listed above.
            default -> throw new AssertionError("Unhandled capital plan path state");
        };

        // The identity check runs for every branch, so a loaded file from another seed or catalog
        // is refused. For a created plan it repeats the earlier check.
        requireExpectedIdentity(plan.layout(), expectedWorldSeed, expectedCatalogRootSha256);
        return plan;
    }

    private static void requireCurrentInitialRevision(CapitalLayout layout) {
        if (layout.plannerRevision() != CapitalLayout.CURRENT_PLANNER_REVISION) {
            throw new CapitalPlanBindingException(
                "Initial capital plan does not use the current planner revision"
            );
        }
    }

    private static void requireExpectedIdentity(
        CapitalLayout layout,
        long expectedWorldSeed,
        String expectedCatalogRootSha256
    ) {
        if (layout.worldSeed() != expectedWorldSeed) {
            throw new CapitalPlanBindingException(
                "Persisted capital plan world seed does not match this world"
            );
        }
        if (!layout.catalogRootSha256().equals(expectedCatalogRootSha256)) {
            throw new CapitalPlanBindingException(
                "Persisted capital plan catalog root does not match the bound catalog"
            );
        }
    }
}
