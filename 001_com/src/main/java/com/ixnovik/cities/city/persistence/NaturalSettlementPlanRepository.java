/*
 * Resolves the persisted plan for one natural city against a path-keyed storage, either loading
 * the plan that already exists or creating and publishing the first one. Each public method
 * inspects the path state first. A missing path leads to a new plan, when creation is allowed,
 * which is written under the write-admission lock, inspected again and read back for equality. A
 * regular file is loaded. Any other state fails. Every returned plan is then checked against the
 * startup identity and the city, and its layout is checked against the current building
 * candidates. After closeForNewWrites, later first-time writes fail, but loading existing plans
 * keeps working.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.natural.model.NaturalCell;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalPoint;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

/**
 * Resolves natural city plans through one non-overwriting startup generation.
 * Existing plans are never replaced; planner output is only adopted after it was persisted and read back.
 */
public final class NaturalSettlementPlanRepository {
    /**
     * Answers path inspection, loading, atomic storing and read-back for a plan addressed by city
     * id. This class never deletes or overwrites through it, because every store runs only on the
     * MISSING branch.
     */
    private final NaturalSettlementPlanStorage storage;
    /**
     * The startup identity (world seed and root hashes) that every loaded or created plan and
     * every fresh layout must match.
     */
    private final NaturalSettlementPlanIdentity currentIdentity;
    /**
     * When false, a MISSING path in any of the three publishing methods throws instead of creating
     * a plan, so only existing plans can be resolved.
     */
    private final boolean allowInitialPlanCreation;
    /**
     * A monitor separate from the repository's own lock. closeForNewWrites only competes with the
     * short store region, not with a whole synchronized resolve call that may be running the
     * planner.
     */
    private final Object writeAdmission = new Object();
    /**
     * Guarded by writeAdmission. Once set to true, nothing shown here resets it.
     */
    private boolean writesClosed;

    /**
     * Creates the normal repository that may create the first plan for an unseen parent.
     */
    public NaturalSettlementPlanRepository(
            NaturalSettlementPlanStorage storage, NaturalSettlementPlanIdentity currentIdentity
    ) {
        // Delegates with initial creation enabled.
        this(storage, currentIdentity, true);
    }

    /**
     * Creates a repository with an explicit initial-publication policy.
     */
    public NaturalSettlementPlanRepository(
            NaturalSettlementPlanStorage storage,
            NaturalSettlementPlanIdentity currentIdentity,
            boolean allowInitialPlanCreation
    ) {
        this.storage = Objects.requireNonNull(storage, "natural settlement plan storage");
        this.currentIdentity = Objects.requireNonNull(currentIdentity, "natural settlement startup identity");
        this.allowInitialPlanCreation = allowInitialPlanCreation;
    }

    /**
     * Closes the repository for new writes. A write already in progress completes first; every
     * later initial plan is rejected with a {@link CancellationException}.
     */
    public void closeForNewWrites() {
        // Taking the admission monitor means a storeAdmitted call already inside its region
        // finishes its write before the flag becomes true.
        synchronized (writeAdmission) {
            writesClosed = true;
        }
    }

    /**
     * Used before the planner runs, so a closed repository does not spend work planning a city it
     * will refuse to store.
     */
    private void requireWritesOpen(String cityId, String writeKind) {
        synchronized (writeAdmission) {
            if (writesClosed) {
                throw closedFor(cityId, writeKind);
            }
        }
    }

    /**
     * The check and the write share one monitor region. That way a close can land only wholly
     * before the write, which then throws, or wholly after it. The flag may also flip between
     * requireWritesOpen and this call, which is why the check is repeated here.
     */
    private void storeAdmitted(String cityId, NaturalSettlementPlan plan, String writeKind) {
        synchronized (writeAdmission) {
            if (writesClosed) {
                throw closedFor(cityId, writeKind);
            }
            storage.storeAtomically(cityId, plan);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw closedFor(...) and the
     * compiler sees the branch end.
     */
    private static CancellationException closedFor(String cityId, String writeKind) {
        return new CancellationException(
                "Natural settlement " + writeKind + " not written for " + cityId + ": its world binding closed"
        );
    }

    /**
     * Finds an existing parent-bound plan without generating an analysis snapshot.
     *
     * @param cell ordered world/cell identity whose parent-bound path should be inspected
     * @param candidates building candidates available for the parent's current native assets
     * @return matching parent-bound plan, or empty when no plan file exists
     * @throws NullPointerException when cell or candidates is null
     * @throws NaturalSettlementPlanBindingException when storage is unsafe or belongs to another parent
     */
    public synchronized Optional<NaturalSettlementPlan> findExisting(
            NaturalCell cell, List<CityBuildingCandidate> candidates
    ) {
        // The city id comes only from the cell, because this lookup has no NaturalCity of its own.
        var expectedCityId = NaturalCity.idFor(Objects.requireNonNull(cell, "natural city cell"));
        // List.copyOf rejects null elements and freezes the list, so the later compatibility check
        // cannot see a list changed by the caller.
        var candidateSnapshot = List.copyOf(
                Objects.requireNonNull(candidates, "available natural settlement candidates")
        );
        // Only a regular file goes on to loading. A missing path means no plan yet, and any
        // invalid state is treated as a binding error, not as absence.
        switch (storage.inspectPath(expectedCityId)) {
            case MISSING -> {
                return Optional.empty();
            }
            case INVALID -> throw new NaturalSettlementPlanBindingException(
                    "Natural settlement path is not a bounded regular no-follow file for " + expectedCityId
            );
            case REGULAR_FILE -> {
            }
            // Reached only if the path-state enum gains a constant this switch does not handle.
            default -> throw new AssertionError("Unhandled natural settlement path state");
        }
        // An empty load means the file was unreadable, corrupt or changed while being read, so it
        // fails rather than being treated as missing.
        var plan = storage.load(expectedCityId).orElseThrow(() -> new NaturalSettlementPlanBindingException(
                "Natural settlement plan is unreadable, corrupt, or changed during load for " + expectedCityId
        ));
        // Role, size, radius and anchor are taken from the plan itself, so those comparisons
        // always pass. This call therefore binds the plan only to the world seed, the root hashes
        // and the city id derived from the cell.
        requirePersistedParentIdentity(plan, new NaturalCity(
                expectedCityId,
                cell,
                plan.biomeRole(),
                plan.sourceSize(),
                plan.radiusBlocks(),
                new NaturalPoint(plan.anchorBlockX(), plan.anchorBlockZ())
        ));
        // A plan without a layout skips the candidate check entirely.
        plan.layout().ifPresent(layout -> requireCompatibleCandidates(layout, candidateSnapshot));
        return Optional.of(plan);
    }

    /**
     * Resolves the first plan for an unseen parent or returns the stable plan on every later restart.
     * Already-visible parents fail closed when natural identity, biome role, or size changes.
     *
     * @param city current parent-bound city whose persisted path should be loaded or created
     * @param initialPlanner deterministic planning used only for an unseen parent
     * @param candidates building candidates available for the current native biome assets
     * @return the persisted layout selected for the parent, or empty when the plan holds no layout
     * @throws NullPointerException when any argument or nested planner result is null
     * @throws NaturalSettlementPlanBindingException when startup identity, natural identity, biome role,
     *     size, immutable catalog, or persisted building compatibility differs, or initial publication fails
     */
    public synchronized Optional<NaturalSettlementLayout> resolve(
            NaturalCity city,
            Supplier<Optional<NaturalSettlementLayout>> initialPlanner,
            List<CityBuildingCandidate> candidates
    ) {
        Objects.requireNonNull(city, "natural city");
        Objects.requireNonNull(initialPlanner, "initial natural settlement planner");
        // Copied once, so the planner's output and the persisted plan are both checked against the
        // same candidate set.
        var candidateSnapshot = List.copyOf(
                Objects.requireNonNull(candidates, "available natural settlement candidates")
        );
        NaturalSettlementPlan plan;
        switch (storage.inspectPath(city.id())) {
            case MISSING -> {
                // A missing path under this policy is a hard error. The planner is never invoked
                // and nothing is written.
                if (!allowInitialPlanCreation) {
                    throw new NaturalSettlementPlanBindingException(
                            "Unseen natural city cannot be planned under historical layout roots: " + city.id()
                    );
                }
                // Checked before the planner runs, and checked again inside storeAdmitted in case
                // the repository closes while planning.
                requireWritesOpen(city.id(), "plan");
                Optional<NaturalSettlementLayout> planned;
                try {
                    // A null planner result raises NullPointerException inside the try, so it is
                    // wrapped in the binding exception along with every other runtime failure of
                    // the planner.
                    planned = Objects.requireNonNull(initialPlanner.get(), "initial natural settlement result");
                } catch (RuntimeException cause) {
                    throw new NaturalSettlementPlanBindingException(
                            "Initial natural settlement planner failed for " + city.id(), cause
                    );
                }
                // Fresh output is validated before it is persisted. A layout built for another
                // seed, catalog, policy or geometry, or one needing unavailable buildings,
                // therefore never becomes the stable plan.
                planned.ifPresent(layout -> {
                    requireCurrentLayoutIdentity(layout, city);
                    requireCompatibleCandidates(layout, candidateSnapshot);
                });
                // An empty planner result still produces and persists a plan, so later restarts
                // load it instead of planning again.
                plan = NaturalSettlementPlan.create(city, currentIdentity, planned);
                storeAdmitted(city.id(), plan, "plan");
                // Confirms that the store left a regular file at the expected path before the plan
                // is trusted.
                if (storage.inspectPath(city.id()) != NaturalSettlementPlanStorage.PathState.REGULAR_FILE) {
                    throw new NaturalSettlementPlanBindingException(
                            "Natural settlement plan was not atomically persisted for " + city.id()
                    );
                }
                var persisted = storage.readBack(city.id());
                // The written plan is adopted only if reading it back gives an equal plan. An
                // empty or different read-back fails the call, even though a file now exists.
                if (persisted.isEmpty() || !plan.equals(persisted.orElseThrow())) {
                    throw new NaturalSettlementPlanBindingException(
                            "Natural settlement plan failed synchronous read-back for " + city.id()
                    );
                }
            }
            case INVALID -> throw new NaturalSettlementPlanBindingException(
                    "Natural settlement path is not a bounded regular no-follow file for " + city.id()
            );
            case REGULAR_FILE -> {
                // Existing plans are loaded as they are and never replaced, whatever the planner
                // would produce now.
                plan = storage.load(city.id()).orElseThrow(() -> new NaturalSettlementPlanBindingException(
                        "Natural settlement plan is unreadable, corrupt, or changed during load for " + city.id()
                ));
            }
            default -> throw new AssertionError("Unhandled natural settlement path state");
        }
        // Applies to both branches. It is what makes an existing plan fail closed when the seed,
        // any root hash, the anchor, the radius, the biome role or the size changed since it was
        // written.
        requirePersistedParentIdentity(plan, city);
        plan.layout().ifPresent(layout -> requireCompatibleCandidates(layout, candidateSnapshot));
        // May be empty when the persisted plan holds no layout. Callers cannot tell this apart
        // from a plan with a layout except by that emptiness.
        return plan.layout();
    }

    /**
     * Publishes a terrain-deferred plan for an unseen parent; an existing plan is kept unchanged.
     * Returns the decision of the persisted plan.
     */
    public synchronized NaturalSettlementPlan.Decision persistTerrainDeferred(NaturalCity city) {
        Objects.requireNonNull(city, "natural city");
        NaturalSettlementPlan plan;
        switch (storage.inspectPath(city.id())) {
            case MISSING -> {
                if (!allowInitialPlanCreation) {
                    throw new NaturalSettlementPlanBindingException(
                            "Unseen deferred natural city cannot be published under historical layout roots: "
                                    + city.id()
                    );
                }
                // No requireWritesOpen call comes first because no planner runs here.
                // storeAdmitted still rejects the write once the repository is closed.
                plan = NaturalSettlementPlan.createDeferred(city, currentIdentity);
                storeAdmitted(city.id(), plan, "terrain-deferred plan");
                // Same publish sequence as resolve: store, confirm a regular file exists, then
                // require an equal read-back.
                if (storage.inspectPath(city.id()) != NaturalSettlementPlanStorage.PathState.REGULAR_FILE) {
                    throw new NaturalSettlementPlanBindingException(
                            "Deferred natural settlement plan was not atomically persisted for " + city.id()
                    );
                }
                var persisted = storage.readBack(city.id());
                if (persisted.isEmpty() || !plan.equals(persisted.orElseThrow())) {
                    throw new NaturalSettlementPlanBindingException(
                            "Deferred natural settlement plan failed synchronous read-back for " + city.id()
                    );
                }
            }
            case INVALID -> throw new NaturalSettlementPlanBindingException(
                    "Natural settlement path is not a bounded regular no-follow file for " + city.id()
            );
            // An existing plan is kept even if its decision is not terrain-deferred.
            case REGULAR_FILE -> plan = storage.load(city.id()).orElseThrow(() ->
                    new NaturalSettlementPlanBindingException(
                            "Natural settlement plan is unreadable, corrupt, or changed during load for "
                                    + city.id())
            );
            default -> throw new AssertionError("Unhandled natural settlement path state");
        }
        requirePersistedParentIdentity(plan, city);
        // Returns the persisted decision, which differs from the deferred one whenever an earlier
        // plan already existed.
        return plan.decision();
    }

    /**
     * Publishes a field-conflict rejection for an unseen parent. An existing plan is kept, but its
     * decision must match the requested rejection.
     */
    public synchronized NaturalSettlementPlan persistConflictRejected(
            NaturalCity city, boolean farSampleDeferred
    ) {
        Objects.requireNonNull(city, "natural city");
        // For example, farSampleDeferred true expects REJECTED_CONFLICT_DEFERRED, and false
        // expects REJECTED_CONFLICT.
        var requestedDecision = farSampleDeferred
                ? NaturalSettlementPlan.Decision.REJECTED_CONFLICT_DEFERRED
                : NaturalSettlementPlan.Decision.REJECTED_CONFLICT;
        NaturalSettlementPlan plan;
        switch (storage.inspectPath(city.id())) {
            case MISSING -> {
                if (!allowInitialPlanCreation) {
                    throw new NaturalSettlementPlanBindingException(
                            "Unseen conflict-rejected natural city cannot be published under historical layout roots: "
                                    + city.id()
                    );
                }
                // Built with the same flag, then published with the store, existence check and
                // equal read-back used by the other methods.
                plan = NaturalSettlementPlan.createConflictRejected(city, currentIdentity, farSampleDeferred);
                storeAdmitted(city.id(), plan, "conflict-rejected plan");
                if (storage.inspectPath(city.id()) != NaturalSettlementPlanStorage.PathState.REGULAR_FILE) {
                    throw new NaturalSettlementPlanBindingException(
                            "Conflict-rejected natural settlement was not atomically persisted for " + city.id()
                    );
                }
                var persisted = storage.readBack(city.id());
                if (persisted.isEmpty() || !plan.equals(persisted.orElseThrow())) {
                    throw new NaturalSettlementPlanBindingException(
                            "Conflict-rejected natural settlement failed synchronous read-back for " + city.id()
                    );
                }
            }
            case INVALID -> throw new NaturalSettlementPlanBindingException(
                    "Natural settlement path is not a bounded regular no-follow file for " + city.id()
            );
            case REGULAR_FILE -> plan = storage.load(city.id()).orElseThrow(() ->
                    new NaturalSettlementPlanBindingException(
                            "Natural settlement plan is unreadable, corrupt, or changed during load for "
                                    + city.id())
            );
            default -> throw new AssertionError("Unhandled natural settlement path state");
        }
        requirePersistedParentIdentity(plan, city);
        // Checked after loading or creating. An existing plan stored with any other decision, such
        // as a layout or the other conflict variant, makes the call throw instead of being
        // returned.
        if (plan.decision() != requestedDecision) {
            throw new NaturalSettlementPlanBindingException(
                    "Persisted natural settlement decision differs from completed field conflict: " + city.id()
            );
        }
        return plan;
    }

    /**
     * Checks only fresh planner output. It compares the seed, the catalog and city-policy roots,
     * and the city id and geometry. It also requires a stored city ground height, so a layout
     * without a sampled height is never persisted.
     */
    private void requireCurrentLayoutIdentity(NaturalSettlementLayout layout, NaturalCity city) {
        if (!layout.hasStoredCityGroundY()
                || layout.worldSeed() != currentIdentity.worldSeed()
                || !layout.catalogRootSha256().equals(currentIdentity.catalogRootSha256())
                || !layout.cityPolicyRootSha256().equals(currentIdentity.cityPolicyRootSha256())
                || !layout.cityId().equals(city.id())
                || layout.anchorBlockX() != city.anchor().x()
                || layout.anchorBlockZ() != city.anchor().z()
                || layout.radiusBlocks() != city.radiusBlocks()
                || layout.biomeRole() != city.biomeRole()
                || layout.sourceSize() != city.size()) {
            throw new NaturalSettlementPlanBindingException(
                    "New natural settlement layout lacks a sampled city height or differs from its startup identity"
            );
        }
    }

    /**
     * Compares all eight root hashes, the seed and the city's id, anchor, radius, biome role and
     * size. Any single difference rejects the plan.
     */
    private void requirePersistedParentIdentity(NaturalSettlementPlan plan, NaturalCity city) {
        if (plan.worldSeed() != currentIdentity.worldSeed()
                || !plan.catalogRootSha256().equals(currentIdentity.catalogRootSha256())
                || !plan.capitalAnchorRootSha256().equals(currentIdentity.capitalAnchorRootSha256())
                || !plan.biomeWorldgenRootSha256().equals(currentIdentity.biomeWorldgenRootSha256())
                || !plan.structurePolicyRootSha256().equals(currentIdentity.structurePolicyRootSha256())
                || !plan.cityPolicyRootSha256().equals(currentIdentity.cityPolicyRootSha256())
                || !plan.nativeAssetRootSha256().equals(currentIdentity.nativeAssetRootSha256())
                || !plan.materializationRootSha256().equals(currentIdentity.materializationRootSha256())
                || !plan.cityId().equals(city.id())
                || plan.anchorBlockX() != city.anchor().x()
                || plan.anchorBlockZ() != city.anchor().z()
                || plan.radiusBlocks() != city.radiusBlocks()
                || plan.biomeRole() != city.biomeRole()
                || plan.sourceSize() != city.size()) {
            throw new NaturalSettlementPlanBindingException(
                    "Persisted natural settlement plan differs from its immutable world/city identity"
            );
        }
    }

    private static void requireCompatibleCandidates(
            NaturalSettlementLayout layout, List<CityBuildingCandidate> candidates
    ) {
        // Duplicate candidate ids fail even when the layout never uses that id, because a lookup
        // by id would otherwise depend on list order.
        var byId = new HashMap<String, CityBuildingCandidate>();
        for (var candidate : candidates) {
            if (byId.put(candidate.buildingId(), candidate) != null) {
                throw new NaturalSettlementPlanBindingException(
                        "Duplicate current natural settlement candidate " + candidate.buildingId()
                );
            }
        }
        // Every layout building must have a candidate with the same id and an equal multibuilding
        // id, category, width, depth and tile list. For example, a stored width of 2 chunks
        // against a current candidate width of 3 throws. A layout with no buildings always passes,
        // even with no candidates.
        for (var building : layout.buildings()) {
            var candidate = byId.get(building.buildingId());
            if (candidate == null
                    || !candidate.multibuildingId().equals(building.multibuildingId())
                    || !candidate.category().equals(building.category())
                    || candidate.widthChunks() != building.widthChunks()
                    || candidate.depthChunks() != building.depthChunks()
                    || !candidate.tileBuildings().equals(building.tileBuildings())) {
                throw new NaturalSettlementPlanBindingException(
                        "Persisted natural settlement building is unavailable or changed: " + building.buildingId()
                );
            }
        }
    }
}
