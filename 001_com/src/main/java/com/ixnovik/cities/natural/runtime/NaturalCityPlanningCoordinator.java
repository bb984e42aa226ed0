/*
 * Drives one natural-city planning session per server object through a fixed call order.
 * `serverAboutToStart` records the initial-creation flag, and `serverStarted` consumes it, builds
 * or refuses the city field, and stores the result. `serverStarted` checks the field against the
 * seed, catalog, capital layout and roots, then builds a decision source. `verifyWorldgenRoot` can
 * later replace a ready result with an inactive drift result. `serverStopped` clears all
 * per-server state. Each public method locks the coordinator, and calls out of order fail with
 * `IllegalStateException`.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldBindingException;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldResolution;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldStorage;
import com.ixnovik.cities.natural.planning.NaturalCityPolicy;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/** Binds server lifecycle events to the persistent natural-city field. */
public final class NaturalCityPlanningCoordinator<S> {
    /**
     * Exactly 64 lowercase hex characters; used only to validate the live root in
     * `verifyWorldgenRoot`.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    @FunctionalInterface
    public interface FieldResolver {
        /**
         * Receives the storage, the startup identity, a lazy policy supplier and the compatibility
         * predicate used for the stored worldgen root.
         */
        NaturalCityFieldResolution resolve(NaturalCityFieldStorage storage,
                                           boolean initialServerCreation, long worldSeed, String catalogRootSha256,
                                           String capitalAnchorRootSha256, String requestedBiomeWorldgenRootSha256,
                                           String structurePolicyRootSha256,
                                           Supplier<NaturalCityPolicy> policySupplier,
                                           BiPredicate<String, String> worldgenRootCompatibility);
    }

    @FunctionalInterface
    public interface DecisionFactory<S> {
        NaturalCityChunkDecisionSource create(
                S server,
                NaturalCityField field,
                CapitalLayout capitalLayout
        );
    }

    @FunctionalInterface
    public interface CatalogBoundDecisionFactory<S> {
        NaturalCityChunkDecisionSource create(
                S server,
                NaturalCityField field,
                CapitalLayout capitalLayout,
                Set<ResourceLocation> catalogBuildingIds
        );
    }

    /** How the current live root relates to the exact root stored in the world. */
    public enum DecisionRootMode {
        /**
         * Chosen only when the stored and live roots are equal strings.
         */
        EXACT_CURRENT_ROOT,
        /**
         * Chosen when a performance runtime reports the stored root as a physical predecessor of
         * the live one.
         */
        REVIEWED_PERFORMANCE_ROOT,
        /**
         * Chosen when the surface runtime reports the stored root as a physical predecessor; this
         * is checked before the performance case.
         */
        RETAINED_PHYSICAL_SURFACE_ROOT,
        /**
         * Fallback for any root the predicate accepts that matches none of the predecessor cases.
         */
        ACCEPTED_LEGACY_ROOT
    }

    @FunctionalInterface
    public interface RootAwareCatalogBoundDecisionFactory<S> {
        /**
         * The only factory shape the coordinator stores; the other constructors adapt their
         * factories to it.
         */
        NaturalCityChunkDecisionSource create(
                S server,
                NaturalCityField field,
                CapitalLayout capitalLayout,
                Set<ResourceLocation> catalogBuildingIds,
                DecisionRootMode rootMode,
                boolean initialServerCreation
        );
    }

    private final ToLongFunction<S> worldSeedReader;
    private final Function<S, NaturalCityFieldStorage> storageFactory;
    private final Supplier<NaturalCityPolicy> currentPolicySupplier;
    private final FieldResolver fieldResolver;
    private final RootAwareCatalogBoundDecisionFactory<S> decisionFactory;
    /**
     * Holds the flag between `serverAboutToStart` and `serverStarted`; `serverStarted` removes the
     * entry.
     */
    private final Map<S, Boolean> allowInitialCreation = new IdentityHashMap<>();
    /**
     * One result per started session, ready or inactive, until `serverStopped`.
     */
    private final Map<S, NaturalCityPlanningResult> bindings = new IdentityHashMap<>();
    /**
     * Filled only for ready sessions, so `verifyWorldgenRoot` tests drift with the same predicate
     * `serverStarted` used.
     */
    private final Map<S, BiPredicate<String, String>> rootCompatibilities =
            new IdentityHashMap<>();

    NaturalCityPlanningCoordinator(
            ToLongFunction<S> worldSeedReader,
            Function<S, NaturalCityFieldStorage> storageFactory,
            Supplier<NaturalCityPolicy> currentPolicySupplier,
            FieldResolver fieldResolver,
            DecisionFactory<S> decisionFactory
    ) {
        // Package-private adapter whose factory ignores the catalog ids, root mode and creation
        // flag.
        this(worldSeedReader, storageFactory, currentPolicySupplier, fieldResolver,
                (server, field, layout, catalog) ->
                        decisionFactory.create(server, field, layout));
    }

    public NaturalCityPlanningCoordinator(
            ToLongFunction<S> worldSeedReader,
            Function<S, NaturalCityFieldStorage> storageFactory,
            Supplier<NaturalCityPolicy> currentPolicySupplier,
            FieldResolver fieldResolver,
            CatalogBoundDecisionFactory<S> decisionFactory
    ) {
        // Adapter whose factory receives the catalog ids but ignores the root mode and creation
        // flag.
        this(worldSeedReader, storageFactory, currentPolicySupplier, fieldResolver,
                (server, field, layout, catalog, mode, initialServerCreation) ->
                        decisionFactory.create(server, field, layout, catalog));
    }

    public NaturalCityPlanningCoordinator(
            ToLongFunction<S> worldSeedReader,
            Function<S, NaturalCityFieldStorage> storageFactory,
            Supplier<NaturalCityPolicy> currentPolicySupplier,
            FieldResolver fieldResolver,
            RootAwareCatalogBoundDecisionFactory<S> decisionFactory
    ) {
        this.worldSeedReader = Objects.requireNonNull(worldSeedReader, "worldSeedReader");
        this.storageFactory = Objects.requireNonNull(storageFactory, "storageFactory");
        this.currentPolicySupplier = Objects.requireNonNull(
                currentPolicySupplier, "currentPolicySupplier");
        this.fieldResolver = Objects.requireNonNull(fieldResolver, "fieldResolver");
        this.decisionFactory = Objects.requireNonNull(
                decisionFactory, "decisionFactory");
    }

    /** Captures the about-to-start initial-creation decision for the later startup. */
    public synchronized void serverAboutToStart(S server, boolean initialServerCreation) {
        Objects.requireNonNull(server, "server");
        // Also rejects a call once the session is bound. A server can begin a new session only
        // after `serverStopped` clears both maps.
        if (allowInitialCreation.containsKey(server) || bindings.containsKey(server)) {
            throw new IllegalStateException(
                    "Natural-city about-to-start was invoked twice for one server session");
        }
        allowInitialCreation.put(server, initialServerCreation);
    }

    /** Binds startup dependencies using exact root equality. */
    public synchronized NaturalCityPlanningResult serverStarted(
            S server,
            BiomeContractResult biomeContract,
            String catalogRootSha256,
            Set<ResourceLocation> catalogBuildingIds,
            String biomeWorldgenRootSha256,
            CapitalPlanningResult capitalPlanningResult,
            String structurePolicyRootSha256
    ) {
        // `String::equals` means only an identical stored worldgen root is accepted, so the root
        // mode is always `EXACT_CURRENT_ROOT`.
        return serverStarted(server, biomeContract, catalogRootSha256,
                catalogBuildingIds, biomeWorldgenRootSha256,
                capitalPlanningResult, structurePolicyRootSha256,
                String::equals);
    }

    /** Binds startup dependencies with a caller-supplied worldgen root compatibility. */
    public synchronized NaturalCityPlanningResult serverStarted(
            S server,
            BiomeContractResult biomeContract,
            String catalogRootSha256,
            Set<ResourceLocation> catalogBuildingIds,
            String biomeWorldgenRootSha256,
            CapitalPlanningResult capitalPlanningResult,
            String structurePolicyRootSha256,
            BiPredicate<String, String> worldgenRootCompatibility
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(biomeContract, "biomeContract");
        Objects.requireNonNull(catalogRootSha256, "catalogRootSha256");
        Objects.requireNonNull(catalogBuildingIds, "catalogBuildingIds");
        Objects.requireNonNull(biomeWorldgenRootSha256, "biomeWorldgenRootSha256");
        Objects.requireNonNull(capitalPlanningResult, "capitalResult");
        Objects.requireNonNull(structurePolicyRootSha256,
                "structurePolicyRootSha256");
        BiPredicate<String, String> rootCompatibility = Objects.requireNonNull(
                worldgenRootCompatibility, "biome-worldgen root compatibility");
        // Checked before the flag is consumed, so a duplicate start leaves the existing binding
        // untouched.
        if (bindings.containsKey(server)) {
            throw new IllegalStateException(
                    "Natural-city startup was invoked twice for one server session");
        }
        // Consumes the flag. If any later step throws, no binding is stored and the flag is gone,
        // so a retry fails here until `serverAboutToStart` runs again.
        Boolean initialServerCreation = allowInitialCreation.remove(server);
        if (initialServerCreation == null) {
            throw new IllegalStateException(
                    "Natural-city startup ran before its about-to-start decision was captured");
        }

        final NaturalCityPlanningResult result;
        // A biome contract that is not ready gives an inactive result without reading the seed,
        // calling the resolver or storing a compatibility predicate.
        if (biomeContract.status() != BiomeContractStatus.READY) {
            result = NaturalCityPlanningResult.inactive(biomeContract);
        } else {
            long worldSeed = worldSeedReader.applyAsLong(server);
            final CapitalLayout capitalLayout;
            try {
                // A missing or incomplete capital layout is rethrown as a binding failure, with
                // the original as its cause.
                capitalLayout = capitalPlanningResult.requireLayout();
            } catch (RuntimeException capitalFailure) {
                throw new NaturalCityFieldBindingException(
                        "Ready biome contract has no complete bound capital layout",
                        capitalFailure);
            }
            // The capital layout must have been planned for this exact seed and catalog root
            // before its anchors can feed the field.
            if (capitalLayout.worldSeed() != worldSeed
                    || !capitalLayout.catalogRootSha256()
                            .equals(catalogRootSha256)) {
                throw new NaturalCityFieldBindingException(
                        "Server, catalog, and persisted capital layout do not "
                                + "share one identity");
            }
            // Derived from the layout, so a layout that changed since the field was saved shows up
            // as an anchor-root mismatch below.
            String capitalAnchorRootSha256 =
                    CapitalAnchorRoot.sha256(capitalLayout);
            // A null storage or a null resolution is rejected with a named message, not a later
            // NullPointerException.
            NaturalCityFieldResolution fieldResolution = Objects.requireNonNull(fieldResolver.resolve(
                    Objects.requireNonNull(storageFactory.apply(server),
                            "natural-city field storage"),
                    initialServerCreation.booleanValue(), worldSeed,
                    catalogRootSha256, capitalAnchorRootSha256,
                    biomeWorldgenRootSha256, structurePolicyRootSha256,
                    currentPolicySupplier, rootCompatibility),
                    "natural-city field resolution");
            // Legacy worlds are bound as inactive and returned early, so no predicate is stored
            // and the decision factory is never called.
            if (fieldResolution.status() ==
                    NaturalCityFieldResolution.Status
                            .INACTIVE_LEGACY_WORLD) {
                NaturalCityPlanningResult inactive =
                        NaturalCityPlanningResult
                                .inactiveLegacyWorld();
                bindings.put(server, inactive);
                return inactive;
            }
            NaturalCityField field = fieldResolution.requireField();
            // Rechecks the resolved field against fixed schema and revision constants and the full
            // startup identity. The worldgen root uses the compatibility predicate instead of
            // equality, so a reviewed successor root can still bind.
            if (field.providerWorldgenRevision() != 1
                    || !field.biomeWorldgenRootSchema().equals(
                            "dtc-cities-natural-biome-worldgen-root-v3")
                    || field.biomeWorldgenRootRevision() != 3
                    || field.worldSeed() != worldSeed
                    || !field.catalogRootSha256().equals(catalogRootSha256)
                    || !field.capitalAnchorRootSha256()
                            .equals(capitalAnchorRootSha256)
                    || !rootCompatibility.test(
                            field.biomeWorldgenRootSha256(),
                            biomeWorldgenRootSha256)
                    || !field.structurePolicyRootSha256()
                            .equals(structurePolicyRootSha256)) {
                throw new NaturalCityFieldBindingException(
                        "Resolved natural-city field differs from its startup identity");
            }
            // The predicate already passed above, so the first check in `decisionRootMode` cannot
            // throw on this path.
            DecisionRootMode decisionRootMode =
                    decisionRootMode(
                            field.biomeWorldgenRootSha256(),
                            biomeWorldgenRootSha256,
                            rootCompatibility);
            result = NaturalCityPlanningResult.ready(field,
                    Objects.requireNonNull(decisionFactory.create(
                            server, field, capitalLayout, Set.copyOf(catalogBuildingIds),
                            decisionRootMode, initialServerCreation.booleanValue()),
                            "natural-city decision source"));
            // Stored only after the factory succeeds, so a failed start leaves no predicate
            // behind.
            rootCompatibilities.put(server, rootCompatibility);
        }
        bindings.put(server, result);
        return result;
    }

    static DecisionRootMode decisionRootMode(
            String persistedRoot,
            String currentRoot,
            BiPredicate<String, String> rootCompatibility
    ) {
        // Guards direct callers too: a root the predicate rejects never gets a mode.
        if (!rootCompatibility.test(persistedRoot, currentRoot)) {
            throw new NaturalCityFieldBindingException(
                    "Unreviewed root cannot select a decision generation");
        }
        // Equality wins before any predecessor check, so identical roots are always exact even
        // under a surface or performance predicate.
        if (persistedRoot.equals(currentRoot)) {
            return DecisionRootMode.EXACT_CURRENT_ROOT;
        }
        if (rootCompatibility instanceof
                SurfaceGenerationCompatibility.RuntimeRoots
                        surfaceRuntime) {
            if (surfaceRuntime.physicalPredecessor(
                    persistedRoot, currentRoot)) {
                return DecisionRootMode
                        .RETAINED_PHYSICAL_SURFACE_ROOT;
            }
            if (surfaceRuntime.performance()
                    .physicalPredecessor(persistedRoot, currentRoot)) {
                return DecisionRootMode
                        .REVIEWED_PERFORMANCE_ROOT;
            }
        }
        if (rootCompatibility instanceof
                PerformanceWorldgenCompatibility.RuntimeRoots
                        performanceRuntime
                && performanceRuntime.physicalPredecessor(
                        persistedRoot, currentRoot)) {
            return DecisionRootMode
                    .REVIEWED_PERFORMANCE_ROOT;
        }
        // Any other accepted root that is not a direct predecessor falls back to the legacy mode.
        return DecisionRootMode.ACCEPTED_LEGACY_ROOT;
    }

    /** Startup helper for callers that do not maintain a building catalog. */
    synchronized NaturalCityPlanningResult serverStarted(
            S server,
            BiomeContractResult biomeContract,
            String catalogRootSha256,
            String biomeWorldgenRootSha256,
            CapitalPlanningResult capitalPlanningResult,
            String structurePolicyRootSha256
    ) {
        // Supplies an empty catalog, so catalog-bound factories receive no building ids.
        return serverStarted(
                server,
                biomeContract,
                catalogRootSha256,
                Set.of(),
                biomeWorldgenRootSha256,
                capitalPlanningResult,
                structurePolicyRootSha256
        );
    }

    /** Returns the result bound for the server session. */
    public synchronized NaturalCityPlanningResult requireBound(S server) {
        Objects.requireNonNull(server, "server");
        NaturalCityPlanningResult result = bindings.get(server);
        if (result == null) {
            throw new IllegalStateException(
                    "No natural-city result is bound for this server session");
        }
        return result;
    }

    /** Verifies the live worldgen root against the bound field; drift deactivates the session. */
    public synchronized NaturalCityPlanningResult verifyWorldgenRoot(
            S server,
            String liveWorldgenRootSha256
    ) {
        Objects.requireNonNull(server, "server");
        NaturalCityPlanningResult result = bindings.get(server);
        if (result == null) {
            throw new IllegalStateException(
                    "No natural-city result is bound for this server session");
        }
        // Inactive results, including an earlier drift result, come back unchanged. Once drift is
        // recorded, the session stays inactive until it is stopped.
        if (result.status() != NaturalCityPlanningStatus.READY) {
            return result;
        }

        NaturalCityField field = result.requireField();
        // A null or malformed live root counts as drift, and the message shows a placeholder
        // instead of the raw value.
        boolean validRoot = liveWorldgenRootSha256 != null
                && SHA256.matcher(liveWorldgenRootSha256).matches();
        BiPredicate<String, String> rootCompatibility =
                rootCompatibilities.get(server);
        // Every ready binding stores a predicate in `serverStarted`, so a missing entry means the
        // two maps are out of step.
        if (rootCompatibility == null) {
            throw new IllegalStateException(
                    "Ready natural-city session has no bound root-compatibility contract");
        }
        if (validRoot && rootCompatibility.test(
                field.biomeWorldgenRootSha256(), liveWorldgenRootSha256)) {
            return result;
        }

        String expected = field.biomeWorldgenRootSha256();
        String actual = validRoot ? liveWorldgenRootSha256 : "<invalid SHA-256 root>";
        NaturalCityPlanningResult inactive =
                NaturalCityPlanningResult.inactiveWorldgenDrift(
                        expected,
                        actual
                );
        // Replaces the ready result. The predicate entry stays until `serverStopped`, but it is no
        // longer consulted because the result is not ready.
        bindings.put(server, inactive);
        return inactive;
    }

    /** Releases references owned by the server instance, including an abandoned start. */
    public synchronized void serverStopped(S server) {
        Objects.requireNonNull(server, "server");
        // Clears all three maps whatever the session reached, including a start abandoned between
        // the two startup calls. For an unknown server this does nothing.
        allowInitialCreation.remove(server);
        bindings.remove(server);
        rootCompatibilities.remove(server);
    }
}
