/*
 * Tracks per-server-session startup state for the physical capital-settlement plan. Each session
 * calls serverAboutToStart once to record whether initial plan creation is allowed. It then calls
 * exactly one of serverStartedInactive or a serverStarted overload, which consumes that flag and
 * binds a result. requireBound reads that result, and serverStopped forgets both entries. All
 * serverStarted overloads end in serverStartedInternal, which checks the anchor result and world
 * seed, inspects storage, and calls the resolver with or without live geometry inputs. Public
 * methods are synchronized over the two maps.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.capital.runtime.CapitalPlanningStatus;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanBindingException;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolution;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolver;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanStorage;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/** Server-session owner for the physical capital-settlement plan. */
public final class CapitalSettlementPlanningCoordinator<S> {
    private final ToLongFunction<S> worldSeedReader;
    private final Function<S, CapitalSettlementPlanStorage> storageFactory;
    private final CapitalSettlementPlanResolver resolver;
    /**
     * Both maps are keyed by object identity, not equals. A server sits in allowInitialCreation
     * between about-to-start and start, and in bindings after start.
     */
    private final Map<S, Boolean> allowInitialCreation = new IdentityHashMap<>();
    private final Map<S, CapitalSettlementPlanningResult> bindings =
            new IdentityHashMap<>();

    public CapitalSettlementPlanningCoordinator(
            ToLongFunction<S> worldSeedSource,
            Function<S, CapitalSettlementPlanStorage> storageSource,
            CapitalSettlementPlanResolver resolver) {
        this.worldSeedReader = Objects.requireNonNull(worldSeedSource,
                "world seed reader");
        this.storageFactory = Objects.requireNonNull(storageSource,
                "storage factory");
        this.resolver = Objects.requireNonNull(resolver,
                "capital settlement resolver");
    }

    /** Captures whether initial plan creation is allowed for this server session. */
    public synchronized void serverAboutToStart(S server, boolean initialCreation) {
        Objects.requireNonNull(server, "server");
        // Checking both maps rejects a repeat call made either before or after startup.
        if (allowInitialCreation.containsKey(server) || bindings.containsKey(server)) {
            throw new IllegalStateException(
                    "Capital-settlement about-to-start ran twice for one server session");
        }
        allowInitialCreation.put(server, initialCreation);
    }

    /**
     * Binds an inactive result for a non-READY anchor state without touching
     * settlement storage.
     */
    public synchronized CapitalSettlementPlanningResult
    serverStartedInactive(S server, CapitalPlanningResult anchorResult) {
        Objects.requireNonNull(server, "server");
        CapitalPlanningResult anchor =
                Objects.requireNonNull(anchorResult, "capital anchor result");
        if (anchor.status() == CapitalPlanningStatus.READY) {
            throw new IllegalArgumentException("A READY anchor result is not inactive");
        }
        // The creation flag is consumed even though an inactive binding never reads it, so the
        // about-to-start/started order is enforced here as well.
        beginStartup(server);
        CapitalSettlementPlanningResult result =
                CapitalSettlementPlanningResult.inactiveAnchorPlan(anchor);
        bindings.put(server, result);
        return result;
    }

    /**
     * Binds the physical plan for a READY anchor result. A world that may not
     * create its plan and has no settlement file stays an inactive legacy world.
     */
    public synchronized CapitalSettlementPlanningResult serverStarted(
            S server, CapitalPlanningResult anchorResult,
            CapitalSettlementPlanResolver.Identity identity,
            Supplier<CapitalSettlementLayout> layoutSupplier) {
        // The identity is null-checked eagerly here, while the supplier-based path may return a
        // legacy result without ever reading it.
        Objects.requireNonNull(identity, "capital settlement identity");
        return serverStarted(server, anchorResult, () -> identity, layoutSupplier);
    }

    /** Same as above, additionally passing live geometry inputs to the resolver. */
    public synchronized CapitalSettlementPlanningResult serverStarted(
            S server, CapitalPlanningResult anchorResult,
            CapitalSettlementPlanResolver.Identity identity,
            Supplier<CapitalSettlementLayout> layoutSupplier,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            Supplier<CityLayoutPolicy> cityLayoutPolicySupplier,
            Supplier<List<CityBuildingCandidate>> candidatesSupplier) {
        Objects.requireNonNull(identity, "capital settlement identity");
        return serverStarted(server, anchorResult, () -> identity, layoutSupplier,
                conflictProbe, terrainSampler, cityLayoutPolicySupplier,
                candidatesSupplier);
    }

    public synchronized CapitalSettlementPlanningResult serverStarted(
            S server, CapitalPlanningResult anchorResult,
            Supplier<CapitalSettlementPlanResolver.Identity> identitySupplier,
            Supplier<CapitalSettlementLayout> layoutSupplier) {
        // A null LiveInputs makes serverStartedInternal use the resolver's shorter resolve
        // overload.
        return serverStartedInternal(server, anchorResult, identitySupplier,
                layoutSupplier, null);
    }

    public synchronized CapitalSettlementPlanningResult serverStarted(
            S server, CapitalPlanningResult anchorResult,
            Supplier<CapitalSettlementPlanResolver.Identity> identitySupplier,
            Supplier<CapitalSettlementLayout> layoutSupplier,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            Supplier<CityLayoutPolicy> cityLayoutPolicySupplier,
            Supplier<List<CityBuildingCandidate>> candidatesSupplier) {
        // Without an explicit flag, optional gateways are allowed.
        return serverStarted(server, anchorResult, identitySupplier, layoutSupplier,
                conflictProbe, terrainSampler, cityLayoutPolicySupplier,
                candidatesSupplier, true);
    }

    public synchronized CapitalSettlementPlanningResult serverStarted(
            S server, CapitalPlanningResult anchorResult,
            Supplier<CapitalSettlementPlanResolver.Identity> identitySupplier,
            Supplier<CapitalSettlementLayout> layoutSupplier,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            Supplier<CityLayoutPolicy> cityLayoutPolicySupplier,
            Supplier<List<CityBuildingCandidate>> candidatesSupplier,
            boolean allowOptionalGateways) {
        return serverStarted(server, anchorResult, identitySupplier, layoutSupplier,
                conflictProbe, terrainSampler, cityLayoutPolicySupplier,
                candidatesSupplier, () -> allowOptionalGateways);
    }

    public synchronized CapitalSettlementPlanningResult serverStarted(
            S server, CapitalPlanningResult anchorResult,
            Supplier<CapitalSettlementPlanResolver.Identity> identitySupplier,
            Supplier<CapitalSettlementLayout> layoutSupplier,
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            Supplier<CityLayoutPolicy> cityLayoutPolicySupplier,
            Supplier<List<CityBuildingCandidate>> candidatesSupplier,
            Supplier<Boolean> optionalGatewayPlanesReady) {
        // The LiveInputs constructor null-checks its five inputs while arguments are evaluated,
        // before the server and anchor checks and before the startup flag is consumed.
        return serverStartedInternal(server, anchorResult, identitySupplier,
                layoutSupplier, new LiveInputs(conflictProbe, terrainSampler,
                        cityLayoutPolicySupplier, candidatesSupplier,
                        optionalGatewayPlanesReady));
    }

    private CapitalSettlementPlanningResult serverStartedInternal(
            S server, CapitalPlanningResult anchorResult,
            Supplier<CapitalSettlementPlanResolver.Identity> identitySupplier,
            Supplier<CapitalSettlementLayout> layoutSupplier, LiveInputs liveInputs) {
        Objects.requireNonNull(server, "server");
        CapitalPlanningResult anchor =
                Objects.requireNonNull(anchorResult, "capital anchor result");
        Objects.requireNonNull(identitySupplier,
                "capital settlement identity supplier");
        Objects.requireNonNull(layoutSupplier, "initial capital settlement supplier");
        // A non-READY anchor must go through serverStartedInactive instead.
        if (anchor.status() != CapitalPlanningStatus.READY) {
            throw new IllegalArgumentException(
                    "Physical planning requires a READY anchor plan");
        }
        // The flag is consumed before the later checks. If any of them throws, the session has
        // neither a flag nor a binding, and calling start again fails until serverStopped and
        // serverAboutToStart run again.
        boolean initialCreation = beginStartup(server);
        long worldSeed = worldSeedReader.applyAsLong(server);
        CapitalLayout anchorLayout;
        try {
            // Any runtime failure from requireLayout is rethrown as a binding exception with the
            // original as its cause.
            anchorLayout = anchor.requireLayout();
        } catch (RuntimeException exception) {
            throw new CapitalSettlementPlanBindingException(
                    "READY capital-anchor result has no complete layout", exception);
        }
        if (anchorLayout.worldSeed() != worldSeed) {
            throw new CapitalSettlementPlanBindingException(
                    "Server and persisted capital-anchor plan differ");
        }
        // The anchor checks above run before any settlement file access.
        CapitalSettlementPlanStorage storage = Objects.requireNonNull(
                storageFactory.apply(server), "capital settlement storage");
        // An INVALID path fails startup; MISSING and the remaining states go on to the legacy
        // check below.
        CapitalSettlementPlanStorage.PathState pathState = storage.inspectPath();
        if (pathState == CapitalSettlementPlanStorage.PathState.INVALID) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital settlement path is not a bounded regular no-follow file");
        }
        // A session that may not create a plan and finds no settlement file binds as a legacy
        // world without reading the identity supplier or calling the resolver.
        if (!initialCreation
                && pathState == CapitalSettlementPlanStorage.PathState.MISSING) {
            CapitalSettlementPlanningResult inactive =
                    CapitalSettlementPlanningResult.inactiveLegacyWorld();
            bindings.put(server, inactive);
            return inactive;
        }
        CapitalSettlementPlanResolver.Identity identity = Objects.requireNonNull(identitySupplier.get(),
                "capital settlement identity");
        // The persisted identity must agree with the live world seed, the anchor layout's catalog
        // hash and the hash computed over the anchor layout itself; any single mismatch throws.
        if (identity.worldSeed() != worldSeed
                || !anchorLayout.catalogRootSha256()
                .equals(identity.catalogRootSha256())
                || !CapitalAnchorRoot.sha256(anchorLayout)
                .equals(identity.capitalAnchorRootSha256())) {
            throw new CapitalSettlementPlanBindingException(
                    "Server, catalog, anchor plan, and physical capital identity differ");
        }
        // Live suppliers are read only here, in this order: layout policy, then candidates, then
        // gateway readiness. List.copyOf also rejects null candidate elements, and the readiness
        // value must be non-null, with only TRUE counting as ready.
        CapitalSettlementPlanResolution resolution = Objects.requireNonNull(
                liveInputs == null
                        ? resolver.resolve(storage, initialCreation, identity,
                        layoutSupplier)
                        : resolver.resolve(storage, initialCreation, identity,
                        layoutSupplier, liveInputs.conflictProbe(),
                        liveInputs.terrainSampler(),
                        Objects.requireNonNull(
                                liveInputs.cityLayoutPolicySupplier().get(),
                                "city layout policy"),
                        List.copyOf(Objects.requireNonNull(
                                liveInputs.candidatesSupplier().get(),
                                "city building candidates")),
                        Boolean.TRUE.equals(Objects.requireNonNull(
                                liveInputs.optionalGatewayPlanesReady().get(),
                                "optional gateway surface-plane result"))),
                "capital settlement resolution");
        // A READY resolution carries a structure-clearance receipt into the result only when it
        // has one.
        CapitalSettlementPlanningResult result = switch (resolution.status()) {
            case INACTIVE_LEGACY_WORLD -> CapitalSettlementPlanningResult.inactiveLegacyWorld();
            case READY -> resolution.structureClearance()
                    .map(receipt -> CapitalSettlementPlanningResult.ready(
                            resolution.requireLayout(), receipt))
                    .orElseGet(() -> CapitalSettlementPlanningResult.ready(
                            resolution.requireLayout()));
        };
        bindings.put(server, result);
        return result;
    }

    /**
     * Fails rather than returning null, so callers can rely on startup having completed for this
     * exact server object.
     */
    public synchronized CapitalSettlementPlanningResult requireBound(S server) {
        Objects.requireNonNull(server, "server");
        CapitalSettlementPlanningResult result = bindings.get(server);
        if (result == null) {
            throw new IllegalStateException(
                    "No physical capital-settlement result is bound for this server session");
        }
        return result;
    }

    /**
     * Clears both maps without failing when nothing is stored, which lets the same server object
     * run about-to-start again.
     */
    public synchronized void serverStopped(S server) {
        Objects.requireNonNull(server, "server");
        allowInitialCreation.remove(server);
        bindings.remove(server);
    }

    /**
     * The binding check runs first, so a second start reports a duplicate startup rather than a
     * missing about-to-start state.
     */
    private boolean beginStartup(S server) {
        if (bindings.containsKey(server)) {
            throw new IllegalStateException(
                    "Capital-settlement startup ran twice for one server session");
        }
        Boolean initialCreation = allowInitialCreation.remove(server);
        if (initialCreation == null) {
            throw new IllegalStateException(
                    "Capital-settlement startup ran before about-to-start state was captured");
        }
        return initialCreation;
    }

    /**
     * Groups the live geometry inputs that only the longer serverStarted overloads provide; the
     * two suppliers and the readiness supplier are read later, during resolution.
     */
    private record LiveInputs(
            PotentialStructureConflictProbe conflictProbe,
            CapitalTerrainSampler terrainSampler,
            Supplier<CityLayoutPolicy> cityLayoutPolicySupplier,
            Supplier<List<CityBuildingCandidate>> candidatesSupplier,
            Supplier<Boolean> optionalGatewayPlanesReady) {
        private LiveInputs {
            Objects.requireNonNull(conflictProbe, "potential structure conflict probe");
            Objects.requireNonNull(terrainSampler, "capital terrain sampler");
            Objects.requireNonNull(cityLayoutPolicySupplier,
                    "city layout policy supplier");
            Objects.requireNonNull(candidatesSupplier,
                    "city building candidates supplier");
            Objects.requireNonNull(optionalGatewayPlanesReady,
                    "optional gateway surface-plane supplier");
        }
    }
}
