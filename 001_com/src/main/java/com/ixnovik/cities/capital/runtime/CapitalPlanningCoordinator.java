/*
 * Carries one server session through capital planning using two maps keyed by object identity.
 * serverAboutToStart stores whether the world was uninitialized. serverStarted then consumes that
 * flag and either records an inactive result, when the biome contract is not READY, or resolves a
 * persisted plan through the injected resolver and checks that plan's seed and catalog root.
 * requireBound returns the stored result, and serverStopped drops both entries. Every public
 * method is synchronized, so the maps change only under the coordinator's lock. Calls must run in
 * the order about-to-start, started, then requireBound; repeating either start call for one server
 * throws.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.persistence.CapitalPlan;
import com.ixnovik.cities.capital.persistence.CapitalPlanBindingException;
import com.ixnovik.cities.capital.persistence.CapitalPlanStorage;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * Sequences external biome validation, persisted capital resolution, and exact catalog identity.
 */
public final class CapitalPlanningCoordinator<S> {
    private final ToLongFunction<S> worldSeedReader;
    private final Function<S, CapitalPlanStorage> storageFactory;
    private final InitialLayoutFactory<S> initialLayoutFactory;
    private final PlanResolver resolver;
    /**
     * Holds the initial-world flag only between serverAboutToStart and serverStarted, which
     * removes it; keys match by reference, so two equal but distinct server objects stay separate.
     */
    private final Map<S, Boolean> allowInitialCreation = new IdentityHashMap<>();
    /**
     * Keeps one result per server from a successful serverStarted until serverStopped, and its
     * presence blocks a repeat of either start call.
     */
    private final Map<S, CapitalPlanningResult> bindings = new IdentityHashMap<>();

    public CapitalPlanningCoordinator(
            final ToLongFunction<S> worldSeedReader,
            final Function<S, CapitalPlanStorage> storageFactory,
            final InitialLayoutFactory<S> initialLayoutFactory,
            final PlanResolver resolver
    ) {
        this.worldSeedReader = Objects.requireNonNull(worldSeedReader, "worldSeedReader");
        this.storageFactory = Objects.requireNonNull(storageFactory, "storageFactory");
        this.initialLayoutFactory = Objects.requireNonNull(initialLayoutFactory, "initialLayoutFactory");
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /** Records whether the server's persisted overworld level was uninitialized before loading starts. */
    public synchronized void serverAboutToStart(final S server, final boolean initialWorld) {
        Objects.requireNonNull(server, "server");
        // Checking bindings as well rejects an about-to-start that follows started in the same
        // session, until serverStopped clears it.
        if (allowInitialCreation.containsKey(server) || bindings.containsKey(server)) {
            throw new IllegalStateException("Capital planning about-to-start was invoked twice for one server session");
        }
        allowInitialCreation.put(server, initialWorld);
    }

    /** Resolves five capitals during overworld loading, after the biome gate succeeds. */
    public synchronized CapitalPlanningResult serverStarted(
            final S server,
            final BiomeContractResult biomeContract,
            final String catalogRootSha256
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(biomeContract, "biomeContract");
        Objects.requireNonNull(catalogRootSha256, "catalogRootSha256");
        if (bindings.containsKey(server)) {
            throw new IllegalStateException("Capital planning started was invoked twice for one server session");
        }
        // The flag is removed, not read, so if anything below throws, a retried serverStarted
        // finds no flag and fails here until about-to-start is recorded again.
        final Boolean initialWorld = allowInitialCreation.remove(server);
        if (initialWorld == null) {
            throw new IllegalStateException("Capital planning started before its about-to-start decision was captured");
        }

        final CapitalPlanningResult result;
        // Any status other than READY produces an inactive result without reading the seed,
        // opening storage or building a layout.
        if (biomeContract.status() != BiomeContractStatus.READY) {
            result = CapitalPlanningResult.inactive(biomeContract);
        } else {
            final long worldSeed = worldSeedReader.applyAsLong(server);
            final CapitalPlanStorage storage = Objects.requireNonNull(storageFactory.apply(server), "capital plan storage");
            // The layout factory is wrapped in a supplier, so the planner runs only if the
            // resolver calls it, and a null layout is reported by name.
            final CapitalPlan plan = Objects.requireNonNull(
                    resolver.resolve(
                            storage,
                            initialWorld,
                            worldSeed,
                            catalogRootSha256,
                            () -> Objects.requireNonNull(
                                    initialLayoutFactory.create(server, worldSeed, catalogRootSha256),
                                    "initial capital layout"
                            )
                    ),
                    "resolved capital plan"
            );
            final CapitalLayout layout = plan.layout();
            // If the world seed is 42 and the resolved layout also has seed 42 but a different
            // catalog root, this throws and nothing is bound.
            if (layout.worldSeed() != worldSeed || !layout.catalogRootSha256().equals(catalogRootSha256)) {
                throw new CapitalPlanBindingException("Resolved capital plan identity differs from the server and bound catalog");
            }
            result = CapitalPlanningResult.ready(layout);
        }
        // Reached only when no step above threw, so a failed start leaves no binding and
        // requireBound keeps failing.
        bindings.put(server, result);
        return result;
    }

    /** Fails closed when no capital planning result has been bound for the server session. */
    public synchronized CapitalPlanningResult requireBound(final S server) {
        Objects.requireNonNull(server, "server");
        final CapitalPlanningResult result = bindings.get(server);
        if (result == null) {
            throw new IllegalStateException("No capital planning result is bound for this server session");
        }
        return result;
    }

    /** Clears server-session state so a later world cannot reuse a prior capital binding. */
    public synchronized void serverStopped(final S server) {
        Objects.requireNonNull(server, "server");
        // Removing both entries covers a stop that comes between about-to-start and started as
        // well as one after started.
        allowInitialCreation.remove(server);
        bindings.remove(server);
    }

    /**
     * Builds a fresh layout from the server, its seed and the exact catalog root; the coordinator
     * reaches it only through the supplier given to the resolver.
     */
    @FunctionalInterface
    public interface InitialLayoutFactory<S> {
        CapitalLayout create(S server, long worldSeed, String catalogRootSha256);
    }

    /** Narrow adapter over the persisted capital plan resolution. */
    @FunctionalInterface
    public interface PlanResolver {
        /**
         * Must return a non-null plan whose layout carries the same seed and catalog root as
         * passed in, or serverStarted throws.
         */
        CapitalPlan resolve(
                CapitalPlanStorage storage,
                boolean initialWorld,
                long worldSeed,
                String catalogRootSha256,
                Supplier<CapitalLayout> initialLayoutSupplier
        );
    }
}
