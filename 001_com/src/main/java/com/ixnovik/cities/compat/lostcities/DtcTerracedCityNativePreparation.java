/*
 * Builds a bounded native preparation of a terraced city from a published terrain result and the
 * Lost Cities profile bound to the overworld. It checks that world inputs, profile and CityStyle
 * agree, then compiles tile, payload and part-call plans. It fills a floor arena and leases each
 * call's floor to build per-chunk write expectations, then binds bridges, tunnels, the core
 * agreement and a supplemental execution directory. The resulting Prepared owns the arena,
 * environment and style, closes them on failure or close, and re-checks liveness on each accessor.
 * Close must run on the thread that built it, which must be the server thread.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.TerracedBridgeSupport;
import com.ixnovik.cities.city.materialization.TerracedTunnelShell;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5Compiler;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityTerrainPreparation;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityWorldInputs;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.config.ProfileSetup;
import mcjty.lostcities.setup.Config;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.EffectiveCitySettings;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

/** Actual-server bounded native preparation. */
public final class DtcTerracedCityNativePreparation {
    /**
     * Not instantiable; entry is through prepare.
     */
    private DtcTerracedCityNativePreparation() {
    }

    /**
     * Checks the inputs against the server, then runs preparePublished inside the publication's
     * use callback. If use throws after the callback has built a Prepared, that Prepared is closed
     * before the failure is rethrown. Checked exceptions are not caught here.
     */
    public static Prepared prepare(
        MinecraftServer server,
        DtcTerracedCityWorldInputs inputs,
        NativeMinecraftExactTerrainClassifierLifecycle.Publication<DtcTerracedCityTerrainPreparation.Result> publication
    ) {
        Objects.requireNonNull(inputs, "actual terraced world inputs").requireSource(server);
        Objects.requireNonNull(publication, "actual live terrain publication");
        // A one-element holder lets the lambda record its result so the catch block below can
        // reach it.
        Prepared[] installed = new Prepared[] {null};
        try {
            return publication.use(published -> installed[0] = preparePublished(server, inputs, published));
        } catch (RuntimeException | Error exception) {
            // If preparePublished itself failed, installed[0] is still null and cleanup skips it,
            // because that method already closed its partial owners.
            cleanup(exception, installed[0]);
            throw exception;
        }
    }

    /**
     * Runs against the published terrain and assembles every plan and owner in dependency order.
     * Any failure closes whichever of arena, environment and style exist so far.
     */
    private static Prepared preparePublished(
        MinecraftServer server,
        DtcTerracedCityWorldInputs inputs,
        DtcTerracedCityTerrainPreparation.Result result
    ) {
        inputs.requireSource(server);
        // Rejects a terrain plan whose catalog basis was pinned for different world inputs than
        // the ones passed in.
        require(
            result.catalog().planningBasis().worldPinIdentity() == inputs.worldPinIdentity(),
            "Native preparation received a terrain plan from different world inputs"
        );
        ServerLevel overworld = server.overworld();
        String profileName = Config.getProfileForDimension(overworld, Level.OVERWORLD);
        LostCityProfile profile = Objects.requireNonNull(
            ProfileSetup.STANDARD_PROFILES.get(profileName),
            "actual already-bound Lost Cities profile"
        );
        // Only a non-public profile with EDITMODE off is accepted.
        require(!profile.isPublic() && !profile.EDITMODE,
            "Native preparation requires the bound non-editor DTC profile");

        List<TerracedCatalogDemandReceipt.CatalogBuildingEvidence> buildings = result.catalog().catalogBuildings();
        require(!buildings.isEmpty(), "Native terrain selection has no catalog buildings");
        // The first building fixes the CityStyle id, always resolved with arguments 0, 0. Every
        // other building must resolve to the same id, so two buildings with different ids fail
        // here before any owner is created.
        String cityStyle = NativeAssetSelection.licensedMulti(
            buildings.getFirst().nativeVariant().entry(), 0, 0).cityStyleId();
        require(buildings.stream().allMatch(building -> NativeAssetSelection.licensedMulti(
            building.nativeVariant().entry(), 0, 0).cityStyleId().equals(cityStyle)),
            "This bounded native preparation cannot mix CityStyle environments");

        // Declared outside the try so both catch blocks can close whatever was already created;
        // null entries are skipped by cleanup.
        DtcNativeStylePreparation.Result style = null;
        DtcPreparedNativeEnvironment environment = null;
        DtcNativePreparedFloorArena arena = null;
        try {
            // Style preparation is seeded with the overworld seed and the profile's world style.
            style = DtcNativeStylePreparation.prepare(overworld, inputs.nativeAssets(), cityStyle,
                DataTools.fromName(profile.getWorldStyle()), overworld.getSeed());
            // The environment is captured from a terrain feature whose random source uses the same
            // world seed, with settings resolved from the profile and the prepared CityStyle.
            environment = DtcPreparedNativeEnvironment.capture(
                new LostCityTerrainFeature(null, profile, RandomSource.create(overworld.getSeed())),
                EffectiveCitySettings.resolve(profile, style.cityStyle()));
            // Tiles are placed relative to the profile's GROUNDLEVEL.
            TerracedNativeTilePlan tiles = TerracedNativeTilePlan.compile(
                result.catalog(), result.pads(), result.geometry(), result.transforms(),
                profile.GROUNDLEVEL);
            // Exact payloads are captured once, from each catalog building's candidate.
            var payloads =
                TerracedNativePayloadPlan.captureExactPayloads(buildings.stream()
                    .map(building -> building.profile().toCandidate()).toList(),
                    inputs.nativeAssets(), inputs.sourceBoundLookup());
            TerracedNativePayloadPlan payload = TerracedNativePayloadPlan.compile(
                result.catalog(), tiles, payloads, AuthoredBuildingAccessValidator.NativeHardAirMode.AIR);
            TerracedNativePartCallPlanV2 calls = TerracedNativePartCallPlanV2.capture(payload);
            ArrayList<DtcNativePreparedFloorArena.FloorBinding> floorBindings = new ArrayList<>();
            // Calls beyond 4096 are rejected before any floor binding or arena work.
            require(calls.callCount() <= 4096L,
                "Native call selection exceeds the existing preparation arena budget");
            // First pass: each descriptor is paired by ordinal with the payload's source call at
            // the same chunk. The counts must match per chunk, and the part id must exist in the
            // registry, or getOrThrow fails.
            for (TerracedNativePartCallPlanV2.ChunkCalls chunk : calls.chunks()) {
                List<TerracedNativePayloadPlan.PartCall> sourceCalls =
                    payload.partCallsAt(chunk.position().x(), chunk.position().z());
                require(sourceCalls.size() == chunk.calls().size(),
                    "Native descriptor/source call counts differ");
                for (int ordinal = 0; ordinal < sourceCalls.size(); ordinal++) {
                    TerracedNativePartCallPlanV2.PartCallDescriptor call = chunk.calls().get(ordinal);
                    floorBindings.add(new DtcNativePreparedFloorArena.FloorBinding(
                        call,
                        sourceCalls.get(ordinal).sourceFloor(),
                        AssetRegistries.PARTS.getOrThrow(overworld, call.partId())));
                }
            }
            // The demand is only needed while the arena is prepared. try-with-resources closes it
            // whether or not preparation succeeds, while arena stays in the outer variable for
            // later cleanup.
            DtcNativePreparedFloorArena.Demand floorDemand =
                DtcNativePreparedFloorArena.inspect(payload.rootSha256(), floorBindings);
            try (floorDemand) {
                arena = DtcNativePreparedFloorArena.prepare(style.sourceOwner(),
                    style.resolution(), style.resolution().rootSha256(),
                    style.sourceReceiptRootSha256(), payload.rootSha256(), floorDemand);
            }
            // A TreeMap keeps the per-chunk expectations in ChunkPosition order, regardless of the
            // order calls.chunks() returns.
            Map<TerracedCityExecutionPlanV5.ChunkPosition,
                List<DtcNativePartWriteVerifier.PreparedExpectation>> partsByChunk = new TreeMap<>();
            // Second pass relies on the same ordinal pairing the first pass already checked for
            // equal counts.
            for (TerracedNativePartCallPlanV2.ChunkCalls chunk : calls.chunks()) {
                int x = chunk.position().x();
                int z = chunk.position().z();
                List<TerracedNativePayloadPlan.PartCall> sourceCalls = payload.partCallsAt(x, z);
                ArrayList<DtcNativePartWriteVerifier.PreparedExpectation> leasedParts = new ArrayList<>();
                for (int ordinal = 0; ordinal < sourceCalls.size(); ordinal++) {
                    // Each lease is released as soon as its expectation is built, so only one
                    // floor is held at a time.
                    try (DtcNativePreparedFloorArena.NativeFloorLease lease =
                            arena.acquire(chunk.calls().get(ordinal))) {
                        leasedParts.add(DtcNativePartWriteVerifier.prepareFromArena(lease,
                            sourceCalls.get(ordinal).sourceFloor(), x, z, environment));
                    }
                }
                // Stored as an unmodifiable copy so later consumers cannot alter the expectations.
                partsByChunk.put(new TerracedCityExecutionPlanV5.ChunkPosition(x, z),
                    List.copyOf(leasedParts));
            }
            // Bridges are compiled from blocks and roads, then bound to the bearing expected
            // against natural terrain; tunnels are bound from the same three inputs.
            TerracedBridgeSupport.ExpectedBearing bridges = TerracedBridgeSupport.compile(
                result.blocks(), result.roads()).bindExpectedBearing(
                result.blocks(), result.natural());
            TerracedTunnelShell tunnels = TerracedTunnelShell.bind(
                result.blocks(), result.roads(), result.natural());
            // The core agreement draws on the arena, the environment and the leased expectations.
            // Its resolved result and the execution plan compilation both feed the supplemental
            // plan, whose directory is built last.
            DtcTerracedCoreAgreement agreement = DtcTerracedCoreAgreement.prepareFromArena(
                result.intent(), result.natural(), result.blocks(), payload, calls,
                arena, environment, partsByChunk, bridges, tunnels);
            DtcTerracedCoreAgreement.Result core = agreement.resolve();
            TerracedCityExecutionPlanV5Compiler.Compilation compilation =
                TerracedCityExecutionPlanV5Compiler.compile(
                    result.catalog(), tiles, result.blocks());
            DtcTerracedPreparedSupplementalPlan supplemental =
                agreement.prepareSupplemental(compilation, core);
            DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory =
                supplemental.prepareExecution(calls, partsByChunk);
            Prepared prepared = new Prepared(
                server, inputs, result, profileName, profile, style, environment,
                arena, payload, calls, compilation, supplemental, directory);
            // Checked once before returning, so a profile rebound or owner closed during
            // preparation fails here rather than at first use.
            prepared.requireLive();
            return prepared;
        } catch (IOException exception) {
            UncheckedIOException failure = new UncheckedIOException(
                "Cannot prepare source-bound native CityStyle", exception);
            cleanup(failure, arena, environment, style);
            throw failure;
        } catch (RuntimeException | Error exception) {
            cleanup(exception, arena, environment, style);
            throw exception;
        }
    }

    /**
     * Closes each non-null owner in the order given and attaches every close failure to the
     * primary failure as suppressed, so no close error replaces it. The identity check avoids
     * adding a throwable to itself, which addSuppressed rejects.
     */
    private static void cleanup(Throwable failure, AutoCloseable... owners) {
        for (AutoCloseable owner : owners) {
            if (owner == null) {
                continue;
            }
            try {
                owner.close();
            } catch (Throwable closeFailure) {
                if (closeFailure != failure) {
                    failure.addSuppressed(closeFailure);
                }
            }
        }
    }

    /**
     * Owns the arena, environment and style produced by one preparation, together with the plans
     * derived from them.
     */
    public static final class Prepared implements AutoCloseable {
        private final MinecraftServer server;
        /**
         * Captured at construction; close insists on this same thread.
         */
        private final Thread preparationThread;
        private final DtcTerracedCityWorldInputs inputs;
        private final DtcTerracedCityTerrainPreparation.Result terrain;
        private final String profileName;
        private final LostCityProfile profile;
        private final DtcNativeStylePreparation.Result style;
        private final DtcPreparedNativeEnvironment environment;
        private final DtcNativePreparedFloorArena arena;
        private final TerracedNativePayloadPlan payload;
        private final TerracedNativePartCallPlanV2 calls;
        private final TerracedCityExecutionPlanV5Compiler.Compilation compilation;
        private final DtcTerracedPreparedSupplementalPlan supplemental;
        private final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory;
        /**
         * Captured from this instance last in the constructor, after every other final field is
         * assigned.
         */
        private final DtcTerracedTargetCertification targetCertification;
        /**
         * Set only by close, which is confined to the preparing thread.
         */
        private boolean closed;

        private Prepared(
            MinecraftServer server,
            DtcTerracedCityWorldInputs inputs,
            DtcTerracedCityTerrainPreparation.Result terrain,
            String profileName,
            LostCityProfile profile,
            DtcNativeStylePreparation.Result style,
            DtcPreparedNativeEnvironment environment,
            DtcNativePreparedFloorArena arena,
            TerracedNativePayloadPlan payload,
            TerracedNativePartCallPlanV2 calls,
            TerracedCityExecutionPlanV5Compiler.Compilation compilation,
            DtcTerracedPreparedSupplementalPlan supplemental,
            DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory
        ) {
            this.server = server;
            this.inputs = inputs;
            this.profileName = profileName;
            this.profile = profile;
            this.terrain = Objects.requireNonNull(terrain, "actual published terrain preparation");
            this.preparationThread = Thread.currentThread();
            this.style = style;
            this.environment = environment;
            this.arena = arena;
            this.payload = payload;
            this.calls = calls;
            this.compilation = compilation;
            this.supplemental = supplemental;
            this.directory = directory;
            this.targetCertification = DtcTerracedTargetCertification.capture(this);
        }

        /**
         * Fails if this owner or its arena is closed, if the profile map now holds a different
         * object under the same name, or if the overworld is bound to another profile name. It
         * then re-checks the environment and the supplemental plan's environment.
         */
        public void requireLive() {
            inputs.requireSource(server);
            require(!closed && !arena.isClosed()
                    && ProfileSetup.STANDARD_PROFILES.get(profileName) == profile
                    && profileName.equals(Config.getProfileForDimension(
                        server.overworld(), Level.OVERWORLD)),
                "Prepared native owner, source or profile is closed or changed");
            environment.rootSha256();
            supplemental.requirePreparedEnvironment();
        }

        /**
         * Checks server identity before liveness, so a call from another server fails even while
         * this owner is live.
         */
        void requireSource(MinecraftServer current) {
            require(current == server, "Prepared native source belongs to another server");
            requireLive();
        }

        /**
         * Each accessor runs requireLive first, so a closed or rebound preparation throws
         * IllegalStateException instead of handing out stale plans.
         */
        public TerracedNativePayloadPlan payload() { requireLive(); return payload; }
        public TerracedNativePartCallPlanV2 calls() { requireLive(); return calls; }
        public TerracedCityExecutionPlanV5Compiler.Compilation compilation() {
            requireLive();
            return compilation;
        }
        public DtcTerracedTargetCertification targetCertification() {
            requireLive();
            return targetCertification;
        }
        String cityStyleId() { requireLive(); return style.cityStyle().getId().toString(); }
        /**
         * Collects the runtime roots from the compiled world pin identity, the payload, the
         * part-call plan (with its chunk and call counts) and the style receipts.
         */
        AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots exactRuntimeRoots() {
            requireLive();
            var identity = compilation.worldPinIdentity();
            return new AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots(
                identity.worldCatalogPin().rootSha256(),
                identity.nativeAssets().rootSha256(), payload.rootSha256(),
                calls.canonicalRootSha256(), calls.chunkCount(), calls.callCount(),
                style.styleDefinitionPlanRootSha256(), style.sourceReceiptRootSha256(),
                identity.terrainClassifierRootSha256());
        }
        TerraceMaterialPalette materialPalette() {
            requireLive();
            return inputs.palette();
        }
        DtcTerracedPreparedSupplementalPlan supplemental() { requireLive(); return supplemental; }
        DtcNativePreparedFloorArena arena() { requireLive(); return arena; }
        DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory() { requireLive(); return directory; }
        DtcTerracedCityTerrainPreparation.Result terrain() { requireLive(); return terrain; }

        /** A preparation result is never runtime-eligible and never authorizes materialization. */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        /**
         * The thread check comes before the closed flag, so even a repeated close from a wrong
         * thread throws. Closing is idempotent. The flag is set before cleanup, so a failed close
         * is not retried, and the prepared failure is thrown only if some owner's close attached a
         * suppressed exception.
         */
        @Override
        public void close() {
            require(Thread.currentThread() == preparationThread && server.isSameThread(),
                "Prepared native teardown must remain on its preparing server thread");
            if (closed) {
                return;
            }
            closed = true;
            RuntimeException failure = new IllegalStateException(
                "Could not close freshly prepared native owners");
            cleanup(failure, arena, environment, style);
            if (failure.getSuppressed().length != 0) {
                throw failure;
            }
        }
    }

    /**
     * Shared guard for every precondition in this class; a false condition throws
     * IllegalStateException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
