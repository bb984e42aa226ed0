package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.GenerationContext;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.Transform;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class DtcTerracedNativeChunkExecutor {

    private DtcTerracedNativeChunkExecutor() {
    }

    /**
     * Entry point for the legacy structure-decision path: it passes the legacy pin and no runtime
     * binding or terraced pin, so a null pin here fails the exactly-one-owner check in
     * executeBound.
     */
    static Receipt execute(
            LostCityTerrainFeature feature,
            WorldGenRegion region,
            ChunkAccess primer,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            DtcNativePreparedFloorArena preparedArena,
            PreparedChunk prepared,
            DtcTerracedWorkMetrics metrics,
            Object currentReloadEpoch,
            DtcNativeStructureDecisionScope.PreparedPin preparedStructureDecision) {
        // The two trailing nulls mean no supplemental runtime binding and no typed terraced pin; a
        // chunk prepared with terraced surfaces would then fail requireSupplementalLifetime, which
        // demands a runtime binding.
        return executeBound(feature, region, primer, session, context, preparedArena, prepared, metrics,
                currentReloadEpoch, preparedStructureDecision, null, null);
    }

    /**
     * Performs the same compulsory exact ownership checks before calling Lost Cities
     * for a terraced chunk that also owns supplemental-only target cells.
     */
    static Receipt executeTerraced(
            LostCityTerrainFeature feature,
            WorldGenRegion region,
            ChunkAccess primer,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            DtcNativePreparedFloorArena preparedArena,
            PreparedChunk prepared,
            DtcTerracedWorkMetrics metrics,
            Object currentReloadEpoch,
            DtcTerracedNativeStructureDecisionScope.PreparedPin preparedStructureDecision,
            DtcTerracedSupplementalRuntimeBinding runtimeBinding) {
        // The terraced pin is null-checked here so the typed path can never reach executeBound
        // with both pins absent; the legacy pin slot is passed as null.
        return executeBound(feature, region, primer, session, context, preparedArena, prepared, metrics,
                currentReloadEpoch, null, runtimeBinding, Objects.requireNonNull(preparedStructureDecision));
    }

    /**
     * Shared body for both entry points; exactly one of the two structure pins must be non-null,
     * and runtimeBinding is only needed when the prepared chunk carries terraced supplemental
     * surfaces.
     */
    static Receipt executeBound(
            LostCityTerrainFeature feature,
            WorldGenRegion region,
            ChunkAccess primer,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            DtcNativePreparedFloorArena preparedArena,
            PreparedChunk prepared,
            DtcTerracedWorkMetrics metrics,
            Object currentReloadEpoch,
            DtcNativeStructureDecisionScope.PreparedPin preparedStructureDecision,
            DtcTerracedSupplementalRuntimeBinding runtimeBinding,
            DtcTerracedNativeStructureDecisionScope.PreparedPin preparedTerracedStructureDecision) {
        // Null checks run before the try block, so a missing argument throws NullPointerException
        // directly instead of going through the failure latch.
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(region, "native generation region");
        Objects.requireNonNull(primer, "already supplied native chunk");
        Objects.requireNonNull(session, "exact V7 session");
        Objects.requireNonNull(context, "live V7 context");
        Objects.requireNonNull(preparedArena, "prepared native floor arena");
        Objects.requireNonNull(prepared, "prepared chunk");
        Objects.requireNonNull(metrics, "bound work metrics");
        Objects.requireNonNull(currentReloadEpoch, "current reload epoch identity");
        // Exclusive-or on nullness: legacy pin only, or typed pin only, passes; both or neither
        // throw.
        require((preparedStructureDecision == null) != (preparedTerracedStructureDecision == null),
                "Native execution requires exactly one actual legacy or typed structure owner");

        // Server and chunk coordinates are read before the try so the catch block can report them
        // when it routes a failure to the latch.
        MinecraftServer server = region.getLevel().getServer();
        int chunkX = primer.getPos().x;
        int chunkZ = primer.getPos().z;
        // Every require inside this try throws IllegalStateException, a RuntimeException, so each
        // failed check below ends in the catch and trips the failure latch rather than escaping
        // raw.
        try {
            // Execution is only allowed while the configured-feature write scope has native parts
            // enabled and its active world is this very region object (reference comparison).
            require(DtcConfiguredFeatureWriteScopeCore.nativePartsAllowed()
                            && DtcConfiguredFeatureWriteScopeCore.activeWorld() == region,
                    "Prepared native execution has no existing configured-feature write authority");
            // The Overworld check is repeated here even though the V7 binding's dimension id is
            // also compared below.
            require(Level.OVERWORLD.equals(region.getLevel().dimension()), "Prepared native execution escaped the Overworld");
            // The region's centre chunk must be the primer's chunk, so writes cannot be aimed at a
            // neighbour inside the same generation region.
            require(region.getCenter().x == chunkX && region.getCenter().z == chunkZ,
                    "Prepared execution cannot target a neighbour chunk");
            // The prepared tile must have been built for the same chunk coordinates as the primer.
            require(prepared.chunkX == chunkX && prepared.chunkZ == chunkZ, "Prepared tile belongs to another chunk");
            prepared.requireSession(session, context);
            // First lifetime check; the reload epoch is compared by identity against the server's
            // current resource manager inside this method.
            prepared.requireSupplementalLifetime(server, currentReloadEpoch, session, context, runtimeBinding);
            AtomicTerracedRuntimeBindingV7Store.Binding live = session.binding(context);
            // Height bounds must agree exactly: for example a region with min build height -64 and
            // height 384 needs maximumYExclusive 320, and getMaxBuildHeight()-1 must equal 319;
            // addExact and subtractExact throw on overflow instead of wrapping.
            require(context.isLiveFor(live.worldKey(), server, currentReloadEpoch)
                            && live.worldSeed() == region.getSeed()
                            && live.dimensionId().equals(region.getLevel().dimension().location().toString())
                            && live.minimumY() == region.getMinBuildHeight()
                            && live.maximumYExclusive()
                            == Math.addExact(region.getMinBuildHeight(), region.getHeight())
                            && region.getMaxBuildHeight() - 1 == Math.subtractExact(live.maximumYExclusive(), 1),
                    "V7 prepared tile belongs to another live server, epoch or dimension");
            // The floor arena must hold the same payload plan root as the prepared chunk, so
            // leases taken below match the prepared descriptors.
            require(preparedArena.payloadPlanRootSha256().equals(prepared.payloadRoot),
                    "Prepared floor arena belongs to another payload plan");
            // Without an armed latch this throws, and the catch still calls fail on the latch.
            require(NativeLostCitiesFailureState.INSTANCE.isArmed(server),
                    "Prepared native execution has no armed failure latch");

            // The metrics phase timer and the Lost Cities generation context are both closed
            // automatically, in reverse order, when this block ends or throws.
            try (DtcTerracedWorkMetrics.Scope phase = metrics.time(DtcTerracedWorkMetrics.Phase.CHUNK_MATERIALIZATION);
                 GenerationContext.Scope context2 = GenerationContext.open(
                         region,
                         region.getSeed(),
                         region.getLevel().dimension(),
                         chunkX,
                         chunkZ)) {
                // The driver is shared by the feature, so its region and primer are captured first
                // and restored in the finally block at the end.
                ChunkDriver driver = feature.getDriver();
                LevelAccessor previousRegion = driver.getRegion();
                ChunkAccess previousPrimer = driver.getPrimer();
                // Points the driver at this region and the supplied primer; every generatePart and
                // the flush below write through it.
                driver.setPrimer(region, primer);
                // Opens the observation scope with the prepared floors and surface plan; it counts
                // helper registrations and surface writes and yields the receipt used for the
                // final checks.
                try (DtcNativeDriverObservationScope driverObservation =
                             DtcNativeDriverObservationScope.openPrepared(
                                     driver, primer, prepared.floors,
                                     prepared.surface, metrics)) {
                    // Declared outside the structure-scope try so the resolved building info stays
                    // usable after both structure scopes close.
                    BuildingInfo buildingInfo;
                    // Only one of the two resources is opened: the legacy scope when the typed pin
                    // is null, the typed scope when the legacy pin is null; try-with-resources
                    // skips null resources, so the other slot is harmless.
                    try (DtcNativeStructureDecisionScope.Scope structureEnvironment =
                                 preparedTerracedStructureDecision == null
                                         ? DtcNativeStructureDecisionScope.open(
                                                 region, primer, feature.provider, preparedStructureDecision,
                                                 metrics, prepared.descriptors.getFirst(), prepared.floors.size())
                                         : null;
                         DtcTerracedNativeStructureDecisionScope.Scope terracedStructureEnvironment =
                                 preparedStructureDecision == null
                                         ? DtcTerracedNativeStructureDecisionScope.open(
                                                 region, primer, feature.provider,
                                                 preparedTerracedStructureDecision,
                                                 metrics, prepared.descriptors.getFirst(), prepared.floors.size())
                                         : null) {
                        // Building info is resolved while exactly one structure decision scope is open.
                        buildingInfo = BuildingInfo.getBuildingInfo(
                                new ChunkCoord(region.getLevel().dimension(), chunkX, chunkZ),
                                feature.provider);
                        // Completion is checked by whichever scope was opened; the typed scope
                        // also receives the resolved building info to inspect.
                        if (structureEnvironment != null) {
                            structureEnvironment.requireBuildingInfoComplete();
                        } else {
                            terracedStructureEnvironment.requireBuildingInfoComplete(buildingInfo);
                        }
                    }
                    // Edit mode on either profile rejects execution, checked after building info
                    // is resolved because the building profile comes from it.
                    require(!buildingInfo.profile.EDITMODE && !feature.profile.EDITMODE,
                            "Editor side effects are not a prepared native contract");
                    // Delegates to the first floor's expectation, which compares the live feature
                    // and building info against the environment captured during preparation.
                    prepared.requireLiveEnvironment(feature, buildingInfo);
                    if (prepared.postTodoHelperCount == 0) {
                        require(Objects.requireNonNull(buildingInfo.getPostTodo(), "native post-todo map").isEmpty(),
                                "Helper-free native execution refuses pre-existing post-todos");
                    }

                    try (DtcNativePostTodoScope postTodo = prepared.postTodoHelperCount == 0
                            ? null : DtcNativePostTodoScope.open(
                            buildingInfo, region, primer, prepared.floors)) {
                        // Floors run in prepared order, which the constructor proved equals V6
                        // descriptor order with floor index f at position f.
                        for (DtcNativePartWriteVerifier.PreparedExpectation expectation : prepared.floors) {
                            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = expectation.descriptor();
                            // Each floor leases its part from the prepared arena for the duration
                            // of one generatePart call and releases it before the next floor.
                            try (DtcNativePreparedFloorArena.NativeFloorLease lease = preparedArena.acquire(descriptor)) {
                                IBuildingPart part = lease.part();
                                // Confirms the feature, driver, building info and leased part form
                                // the exact context the bridge expects before generation.
                                LostCitiesImcBridge.requireExactDtcPartContext(feature, driver, buildingInfo, part);
                                // Part state and execution scopes wrap only this one call and are
                                // closed before the next floor is leased.
                                try (DtcNativePartStateScope.Scope state = DtcNativePartStateScope.enter(descriptor.partId(), driver);
                                     DtcTerracedNativeExecutionScope.Scope execution =
                                             DtcTerracedNativeExecutionScope.enter(
                                                     lease, descriptor, feature, buildingInfo, driver)) {
                                    // Horizontal offsets are zero; only the descriptor's world Y
                                    // offset shifts the part, and the rotation and hard-air mode
                                    // are mapped by enum name onto the Lost Cities types.
                                    int returned = feature.generatePart(
                                            buildingInfo,
                                            part,
                                            Transform.valueOf(descriptor.rotation().name()),
                                            0,
                                            descriptor.worldOffsetY(),
                                            0,
                                            LostCityTerrainFeature.HardAirSetting.valueOf(descriptor.hardAirMode().name()));
                                    // The return value must be one above the descriptor's top Y: a
                                    // floor whose worldMaximumY is 80 must return 81, otherwise
                                    // the part was placed at a different height.
                                    require(returned == Math.addExact(descriptor.worldMaximumY(), 1),
                                            "Native generatePart returned a different floor boundary");
                                }
                            }
                        }
                        // Supplemental surfaces are only applied for chunks prepared with
                        // conditional writes; the lifetime is re-checked first because the floor
                        // loop may have taken time.
                        if (prepared.includesSupplementalSurfaces()) {
                            prepared.requireSupplementalLifetime(
                                    server, currentReloadEpoch, session, context, runtimeBinding);
                            // Switches observation to the surface phase before applySurface so
                            // surface writes are counted apart from part writes.
                            driverObservation.beginSurfacePhase();
                            prepared.applySurface(driver);
                        }
                        // Session, arena, environment and supplemental lifetime are all re-checked
                        // immediately before the flush, because after actuallyGenerate the primer
                        // has been written.
                        prepared.requireSession(session, context);
                        require(!preparedArena.isClosed(),
                                "Prepared arena was revoked before native flush");
                        prepared.requireLiveEnvironment(feature, buildingInfo);
                        prepared.requireSupplementalLifetime(
                                server, currentReloadEpoch, session, context, runtimeBinding);
                        // Observation must enter flush mode before actuallyGenerate runs; the
                        // receipt later requires exactly one flush.
                        driverObservation.beginFlush();
                        driver.actuallyGenerate(primer);
                        // Each floor's flush expectation counts matching source and final cells in
                        // the primer; the count must equal that floor's prepared block write
                        // count.
                        for (DtcNativePartWriteVerifier.PreparedFlushExpectation expectation : prepared.flushFloors) {
                            require(expectation.verifyFlushedStates(primer)
                                            == expectation.initialExpectation().blockWriteCount(),
                                    "Native flush verification omitted prepared source/final cells");
                        }
                        // Then every supplemental target cell must hold its exact state, checked
                        // by identity in verifyFlushedSurface.
                        prepared.verifyFlushedSurface(primer);
                        // The observation receipt is taken before the scope closes; helper
                        // registrations seen during generation must equal the total counted at
                        // preparation.
                        DtcNativeDriverObservationScope.Receipt observations = driverObservation.finish();
                        driverObservation.close();
                        require(observations.helperRegistrations() == prepared.postTodoHelperCount,
                                "Native helper observations differ from once-prepared demand");
                        if (postTodo == null) {
                            require(Objects.requireNonNull(buildingInfo.getPostTodo(), "native post-todo map").isEmpty(),
                                    "Helper-free native execution produced foreign post-todos");
                        }
                        List<DtcNativePostTodoScope.Receipt> postTodoReceipts = postTodo == null
                                ? List.of() : List.of(postTodo.executeAfterFlush(observations));
                        prepared.requireSession(session, context);
                        require(context.isLiveFor(live.worldKey(), server, currentReloadEpoch)
                                        && !preparedArena.isClosed(),
                                "Prepared lifetime was revoked during native post-todos");
                        prepared.requireLiveEnvironment(feature, buildingInfo);
                        prepared.requireSupplementalLifetime(
                                server, currentReloadEpoch, session, context, runtimeBinding);
                        if (postTodo != null) {
                            postTodo.close();
                        }
                        // Heightmap closure finishes against the primer and reports how many cells
                        // it read.
                        metrics.recordHeightmapCellReads(prepared.heightmaps.finish(primer));
                        prepared.requireSession(session, context);
                        long postTodoWrites = postTodoReceipts.isEmpty()
                                ? 0L : postTodoReceipts.getFirst().writeCount();
                        metrics.recordBlockWrites(Math.addExact(
                                Math.addExact(prepared.blockWrites, postTodoWrites),
                                observations.surfaceWriteCount()));
                        metrics.recordNbtWrites(prepared.nbtWrites);
                        // Receipt construction re-validates the whole result, so an inconsistent
                        // observation fails here and still reaches the latch through the catch.
                        return new Receipt(
                                chunkX,
                                chunkZ,
                                prepared.v5ChunkRoot,
                                prepared.floors.size(),
                                observations,
                                postTodoReceipts);
                    }
                } finally {
                    // Restores the driver's previous region and primer whether generation
                    // succeeded or threw.
                    driver.setPrimer(previousRegion, previousPrimer);
                }
            }
        } catch (IOException | RuntimeException | LinkageError exception) {
            // IOException from session reads, runtime failures including every failed require, and
            // LinkageError from the Lost Cities calls are all passed to the latch with the chunk
            // coordinates; its return value is thrown.
            throw NativeLostCitiesFailureState.INSTANCE.fail(
                    server, "Prepared native tile failed at " + chunkX + "," + chunkZ, exception);
        }
    }

    /**
     * Immutable, once-validated plan for one chunk; it can only be created through the three
     * prepare factories, each of which fixes which supplemental owner, if any, is bound.
     */
    public static final class PreparedChunk {

        /**
         * Chunk coordinates taken from the V5 chunk position and required to match the V6 calls
         * and every floor.
         */
        private final int chunkX;
        private final int chunkZ;
        /**
         * Canonical V5 chunk root, compared with the session's V5 chunk and copied into the
         * Receipt.
         */
        private final String v5ChunkRoot;
        /**
         * Payload plan root shared by every descriptor; also the root the floor arena and V7
         * binding must report.
         */
        private final String payloadRoot;
        /**
         * One expectation per floor, in floor order; at least one and at most 64.
         */
        private final List<DtcNativePartWriteVerifier.PreparedExpectation> floors;
        /**
         * Floors paired with the native approach cells in their Y range, used only for post-flush
         * verification.
         */
        private final List<DtcNativePartWriteVerifier.PreparedFlushExpectation> flushFloors;
        /**
         * Descriptors from the floors, required to equal the V6 calls list exactly.
         */
        private final List<TerracedNativePartCallPlanV2.PartCallDescriptor> descriptors;
        /**
         * Sum of every floor's block write count.
         */
        private final long blockWrites;
        private final long nbtWrites;
        private final int postTodoHelperCount;
        private final DtcNativeHeightmapClosure.Prepared heightmaps;
        private final DtcNativeDriverObservationScope.ExactSurfacePlan surface;
        /**
         * Supplemental targets in write order: taken from the terraced slice, or sorted by Y, then
         * X, then Z for the C69 path.
         */
        private final List<java.util.Map.Entry<BlockPos, BlockState>> surfaceCells;
        /**
         * C69 owner, compared by identity against the server's live surface binding; null unless
         * prepared with supplemental input.
         */
        private final CitySurfaceRuntime.Binding surfaceOwner;
        /**
         * Terraced supplemental plan; at most one of this and surfaceOwner is non-null.
         */
        private final DtcTerracedPreparedSupplementalPlan terracedSurfaces;

        /**
         * Convenience form with no terraced supplemental plan.
         */
        private PreparedChunk(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> prepared,
                DtcNativeDriverObservationScope.ExactSurfacePlan surface,
                int initialWorldMinY,
                int initialWorldMaximumYExclusive,
                CitySurfaceRuntime.Binding surfaceOwner) {
            this(chunk, calls, prepared, surface, initialWorldMinY, initialWorldMaximumYExclusive,
                    surfaceOwner, null);
        }

        /**
         * All cross-checks happen here, so an instance that exists has already passed them; each
         * failure throws IllegalStateException.
         */
        private PreparedChunk(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> prepared,
                DtcNativeDriverObservationScope.ExactSurfacePlan surface,
                int initialWorldMinY,
                int initialWorldMaximumYExclusive,
                CitySurfaceRuntime.Binding surfaceOwner,
                DtcTerracedPreparedSupplementalPlan terracedSurfaces) {
            Objects.requireNonNull(chunk, "exact persisted V5 chunk");
            Objects.requireNonNull(calls, "exact persisted V6 calls");
            // V5 recipes are only allowed when a terraced supplemental plan will cover them.
            require(chunk.recipes().isEmpty() || terracedSurfaces != null,
                    "Native-only executor cannot ignore supplemental V5 recipes");
            // A chunk must carry exactly one V5 native tile action, which every floor is matched
            // against below.
            require(chunk.nativeTileActions().size() == 1, "Native executor requires exactly one V5 tile action");
            chunkX = chunk.position().x();
            chunkZ = chunk.position().z();
            require(calls.position().x() == chunkX && calls.position().z() == chunkZ,
                    "V5/V6 chunk positions differ");
            // The expectations are held as an immutable list via List.copyOf.
            floors = List.copyOf(Objects.requireNonNull(prepared, "prepared expectations"));
            // Floor count must be 1 to 64 and equal the V6 call count; an empty list is rejected
            // before getFirst is used.
            require(!floors.isEmpty() && floors.size() <= 64 && floors.size() == calls.calls().size(),
                    "Prepared native floor inventory differs from V6");
            // Descriptors are taken from the expectations in order so the equality check compares
            // order as well as content.
            descriptors = floors.stream()
                    .map(DtcNativePartWriteVerifier.PreparedExpectation::descriptor)
                    .toList();
            require(descriptors.equals(calls.calls()), "Prepared floors differ from exact V6 descriptors");
            TerracedCityExecutionPlan.NativeTileAction action = chunk.nativeTileActions().getFirst();
            // Taken from the first descriptor; the loop proves every other floor shares it.
            payloadRoot = descriptors.getFirst().payloadPlanRootSha256();
            long writes = 0;
            long nbtWrites = 0L;
            int helperCount = 0;
            // Sums use addExact, so overflow throws ArithmeticException, which still surfaces to
            // callers as a runtime failure.
            for (int f = 0; f < floors.size(); f++) {
                DtcNativePartWriteVerifier.PreparedExpectation expectation = floors.get(f);
                // Every floor must share the first floor's environment instance, compared by
                // identity, so one live-environment check covers them all.
                require(expectation.environment() == floors.getFirst().environment(),
                        "Prepared floors mix native environment lifetimes");
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor = descriptors.get(f);
                // Floor index must equal list position, for example the third entry must declare
                // floor 2.
                require(expectation.chunkX() == chunkX && expectation.chunkZ() == chunkZ
                                && descriptor.floor() == f
                                && descriptor.payloadPlanRootSha256().equals(payloadRoot),
                        "Prepared floor position/order/root differs");
                // Each floor must carry the tile action's pad, building, multibuilding, source
                // tile and transform; the transform and rotation are compared by enum name.
                require(action.padId().equals(descriptor.padId())
                                && action.nativeBuildingId().equals(descriptor.nativeBuildingId())
                                && action.multibuildingId().equals(descriptor.multibuildingId())
                                && action.sourceTileX() == descriptor.sourceTileX()
                                && action.sourceTileZ() == descriptor.sourceTileZ()
                                && action.transform().name().equals(descriptor.rotation().name()),
                        "V5 native tile identity differs from V6 floor");
                // Floors stack in steps of six: with nativeBaseY 60 and nativePartOffsetDeltaY 3,
                // floor 2 needs unaligned offset 72 and world offset 75.
                require(descriptor.nativeUnalignedOffsetY()
                                == Math.addExact(action.nativeBaseY(), f * 6)
                                && descriptor.worldOffsetY()
                                == Math.addExact(descriptor.nativeUnalignedOffsetY(),
                                action.nativePartOffsetDeltaY()),
                        "V5/V6 native vertical placement differs");
                writes = Math.addExact(writes, expectation.blockWriteCount());
                nbtWrites = Math.addExact(nbtWrites, expectation.blockEntityWriteCount());
                require(expectation.helperRegistrationCount() == expectation.postTodoCells().size(),
                        "Prepared native helper count differs from its projected post-todo cells");
                helperCount = Math.addExact(helperCount, expectation.helperRegistrationCount());
            }
            v5ChunkRoot = chunk.canonicalRootSha256();
            blockWrites = writes;
            this.nbtWrites = nbtWrites;
            postTodoHelperCount = helperCount;
            this.surface = Objects.requireNonNull(surface, "exact bound supplemental input");
            this.surfaceOwner = surfaceOwner;
            this.terracedSurfaces = terracedSurfaces;
            // C69 and terraced supplemental owners are mutually exclusive.
            require(surfaceOwner == null || terracedSurfaces == null,
                    "C69 and terraced supplemental owners cannot be mixed");
            // Conditional writes are required exactly when some owner is present, and otherwise
            // forbidden.
            require(surface.conditionalWrites() == (surfaceOwner != null || terracedSurfaces != null),
                    "Supplemental input lacks its exact C69 or terraced owner");
            // Non-conditional input is only accepted as the none() instance itself, compared by
            // identity.
            require(surface == DtcNativeDriverObservationScope.ExactSurfacePlan.none()
                            || surface.conditionalWrites(),
                    "Prepared executor accepts only explicitly bound conditional supplemental input");
            // With a terraced plan, its prepared environment must be the floors' environment
            // instance and its slice must hold this very surface object and the same V5 chunk and
            // payload roots.
            if (terracedSurfaces != null) {
                require(floors.getFirst().environment()
                                == terracedSurfaces.requirePreparedEnvironment(),
                        "Native chunk environment differs from its exact supplemental agreement");
                DtcTerracedPreparedSupplementalPlan.Slice slice =
                        terracedSurfaces.requireChunk(chunkX, chunkZ);
                require(slice.surfaceInput() == surface
                                && slice.v5ChunkRootSha256().equals(v5ChunkRoot)
                                && terracedSurfaces.nativePayloadPlanRootSha256().equals(payloadRoot),
                        "Terraced supplemental/native/V5 roots or exact slice owner differ");
            }
            // Terraced slices supply their own target order; otherwise the expected-write map is
            // sorted bottom-up by Y, then X, then Z and copied into plain entries.
            surfaceCells = terracedSurfaces != null
                    ? terracedSurfaces.requireChunk(chunkX, chunkZ).orderedTargets()
                    : surface.expectedWrites().entrySet().stream()
                    .sorted(Comparator.comparingInt((java.util.Map.Entry<BlockPos, BlockState> entry) ->
                                    entry.getKey().getY())
                            .thenComparingInt(entry -> entry.getKey().getX())
                            .thenComparingInt(entry -> entry.getKey().getZ()))
                    .map(entry -> java.util.Map.<BlockPos, BlockState>entry(
                            entry.getKey(), entry.getValue()))
                    .toList();
            // Run after surface and floors are fixed; for none() it returns at once, which is why
            // prepare can pass zero bounds.
            requireSupplementalOwnership(
                    floors, surface, initialWorldMinY, initialWorldMaximumYExclusive);
            // Each floor receives the native approach overrides that fall inside its
            // Y range, paired with their expected terminal surface states.
            flushFloors = floors.stream().map(expectation -> {
                // Insertion-ordered maps keep the iteration order of the native approach map for
                // each floor.
                java.util.Map<BlockPos, BlockState> initial = new java.util.LinkedHashMap<>();
                java.util.Map<BlockPos, BlockState> target = new java.util.LinkedHashMap<>();
                // A cell belongs to a floor when its Y lies between the floor's world offset and
                // world maximum, both inclusive; its target is looked up in expectedWrites.
                for (var entry : surface.nativeApproachInitialStates().entrySet()) {
                    if (entry.getKey().getY() >= expectation.worldOffsetY()
                            && entry.getKey().getY() <= expectation.worldMaximumY()) {
                        initial.put(entry.getKey(), entry.getValue());
                        target.put(entry.getKey(), surface.expectedWrites().get(entry.getKey()));
                    }
                }
                // The overlay makes the flush check expect the terminal surface state for those
                // cells instead of the native state.
                return expectation.withTerminalSurfaceOverlay(initial, target);
            }).toList();
            // Heightmap closure covers the floors plus every column that receives a supplemental
            // write.
            heightmaps = DtcNativeHeightmapClosure.prepare(floors)
                    .includingSurfaceColumns(surface.expectedWrites().keySet());
        }

        /**
         * Native-only preparation: no surface, no owner, and zero Y bounds that are never checked
         * because the surface is none().
         */
        public static PreparedChunk prepare(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> prepared) {
            // The seven-argument constructor leaves the terraced plan null, so V5 recipes must be
            // empty here.
            return new PreparedChunk(chunk, calls, prepared,
                    DtcNativeDriverObservationScope.ExactSurfacePlan.none(), 0, 0, null);
        }

        /** Binds one exact conditional C69 supplemental target set to its owner. */
        public static PreparedChunk prepareWithSupplementalInput(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> prepared,
                DtcNativeDriverObservationScope.ExactSurfacePlan surface,
                int initialWorldMinY,
                int initialWorldMaximumYExclusive,
                CitySurfaceRuntime.Binding surfaceOwner) {
            // Rejects none() and any other plan without conditional writes before construction.
            require(Objects.requireNonNull(surface)
                            .conditionalWrites(),
                    "Supplemental preparation cannot accept native-only or unconditional input");
            // The owner is required non-null here, unlike the constructor, which accepts null for
            // the native-only path.
            return new PreparedChunk(
                    chunk, calls, prepared, surface, initialWorldMinY,
                    initialWorldMaximumYExclusive,
                    Objects.requireNonNull(surfaceOwner, "genuine C69 supplemental owner"));
        }

        /**
         * Binds a chunk to its slice of a terraced supplemental plan, using the plan's own Y
         * bounds for the ownership checks.
         */
        public static PreparedChunk prepareWithTerracedInput(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                TerracedNativePartCallPlanV2.ChunkCalls calls,
                List<DtcNativePartWriteVerifier.PreparedExpectation> prepared,
                DtcTerracedPreparedSupplementalPlan terracedSurface) {
            // The slice is fetched with the V5 chunk position; the constructor later re-fetches it
            // and requires the same surface object.
            Objects.requireNonNull(terracedSurface, "exact terraced supplemental preparation");
            DtcTerracedPreparedSupplementalPlan.Slice slice =
                    terracedSurface.requireChunk(chunk.position().x(), chunk.position().z());
            return new PreparedChunk(
                    chunk, calls, prepared, slice.surfaceInput(),
                    terracedSurface.minimumY(), terracedSurface.maximumYExclusive(), null,
                    terracedSurface);
        }

        /**
         * Checked at several points during execution; either owner kind must still be live, and a
         * chunk with neither owner passes without checks.
         */
        private void requireSupplementalLifetime(
                MinecraftServer server,
                Object reloadEpoch,
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext context,
                DtcTerracedSupplementalRuntimeBinding runtimeBinding) {
            // Terraced plans need a published runtime binding, which must report itself live for
            // this plan, session, context, server and epoch.
            if (terracedSurfaces != null) {
                require(runtimeBinding != null,
                        "Cold terraced targets have no published runtime owner");
                runtimeBinding.requireLive(
                        terracedSurfaces, session, context, server, reloadEpoch);
                // The reload epoch is the server's resource manager instance, compared by
                // identity; a reload replaces it and fails this check.
                require(server.getResourceManager() == reloadEpoch,
                        "Prepared terraced supplemental plan belongs to another reload epoch");
            }
            // No C69 owner means nothing further to check.
            if (surfaceOwner == null) {
                return;
            }
            // The C69 owner must still be the exact binding the surface runtime reports for this
            // server.
            require(server.getResourceManager() == reloadEpoch
                            && CitySurfaceRuntime.INSTANCE.binding(server).orElse(null)
                            == surfaceOwner,
                    "Prepared supplemental plan was revoked or belongs to another live surface binding");
        }

        /**
         * Writes supplemental cells through the driver's cursor so they are part of the same flush
         * as the native floors.
         */
        private void applySurface(ChunkDriver driver) {
            // Cursor position is saved because each target moves the cursor with currentAbsolute.
            int previousX = driver.getX();
            int previousY = driver.getY();
            int previousZ = driver.getZ();
            // Only differing cells are written; the driver cursor is restored even on failure.
            try (DtcNativeSurfaceStateScope.Scope guard = DtcNativeSurfaceStateScope.enter(driver)) {
                for (java.util.Map.Entry<BlockPos, BlockState> entry : surfaceCells) {
                    driver.currentAbsolute(entry.getKey());
                    // States are compared by identity; cells already holding the target are left
                    // untouched.
                    if (driver.getBlock() != entry.getValue()) {
                        driver.block(entry.getValue());
                    }
                }
            } finally {
                // Restores the saved cursor even when a write throws.
                driver.current(previousX, previousY, previousZ);
            }
        }

        /**
         * Runs after the flush; the first cell whose primer state is not the exact target instance
         * throws with its position.
         */
        private void verifyFlushedSurface(ChunkAccess primer) {
            for (java.util.Map.Entry<BlockPos, BlockState> entry : surfaceCells) {
                if (primer.getBlockState(entry.getKey()) != entry.getValue()) {
                    throw new IllegalStateException(
                            "Native flush differs from its exact supplemental target at "
                                    + entry.getKey());
                }
            }
        }

        /**
         * Reads the V7 binding, V5 chunk and V6 chunk from the session; reads can throw
         * IOException, which executeBound's catch handles.
         */
        private void requireSession(
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext context) throws IOException {
            AtomicTerracedRuntimeBindingV7Store.Binding binding = session.binding(context);
            // The V5 plan root is only compared when a terraced plan is bound, since only that
            // plan records one.
            if (terracedSurfaces != null) {
                require(binding.v5ExecutionPlanRootSha256()
                                .equals(terracedSurfaces.v5PlanRootSha256()),
                        "V7 session contains a different complete terraced V5 plan");
            }
            require(binding.nativePayloadPlanRootSha256().equals(payloadRoot),
                    "V7 runtime roots differ from prepared native chunk");
            // The session's V5 chunk at these coordinates must carry the same canonical root.
            require(session.requireV5Chunk(context, chunkX, chunkZ)
                            .canonicalRootSha256().equals(v5ChunkRoot),
                    "V7 session contains another V5 chunk");
            // The session's stored V6 calls must equal the descriptor list; an absent chunk throws
            // from orElseThrow.
            require(session.readChunk(context, chunkX, chunkZ).orElseThrow().calls().equals(descriptors),
                    "V7 session contains another V6 floor closure");
        }

        /**
         * Chunk X coordinate.
         */
        public int chunkX() {
            return chunkX;
        }

        /**
         * One check suffices because the constructor proved every floor shares the first floor's
         * environment instance.
         */
        private void requireLiveEnvironment(LostCityTerrainFeature feature, BuildingInfo buildingInfo) {
            floors.getFirst().requireLiveEnvironment(feature, buildingInfo);
        }

        public int chunkZ() {
            return chunkZ;
        }

        /**
         * Number of prepared floors, equal to the number of generatePart calls executeBound makes.
         */
        public int floorCount() {
            return floors.size();
        }

        /**
         * Shared environment of all floors, taken from the first.
         */
        DtcPreparedNativeEnvironment environment() {
            return floors.getFirst().environment();
        }

        public long blockWriteCount() {
            return blockWrites;
        }

        public long nbtWriteCount() {
            return nbtWrites;
        }

        public int postTodoHelperCount() {
            return postTodoHelperCount;
        }

        public String v5ChunkRootSha256() {
            return v5ChunkRoot;
        }

        public DtcNativeDriverObservationScope.ExactSurfacePlan supplementalInput() {
            return surface;
        }

        /**
         * True only for chunks prepared with conditional supplemental input.
         */
        public boolean includesSupplementalSurfaces() {
            return surface.conditionalWrites();
        }

        /**
         * Count of ordered supplemental targets; zero for native-only chunks.
         */
        public int supplementalCellCount() {
            return surfaceCells.size();
        }

        /** Whether this chunk holds exactly the given C69 owner and supplemental inputs. */
        boolean ownsSupplementalInput(
                CitySurfaceRuntime.Binding binding,
                String slicePlanRootSha256,
                java.util.Map<BlockPos, BlockState> expectedWrites,
                java.util.Map<BlockPos, BlockState> nativeInitialStates) {
            // Owner is compared by identity, while the root string and both cell maps are compared
            // by value.
            return includesSupplementalSurfaces()
                    && surfaceOwner == binding
                    && surface.v5ChunkRootSha256().equals(slicePlanRootSha256)
                    && surface.expectedWrites().equals(expectedWrites)
                    && surface.nativeApproachInitialStates().equals(nativeInitialStates);
        }

        /**
         * Constant false.
         */
        public boolean authorizesWrites() {
            return false;
        }
    }

    /**
     * Checks that supplemental targets stay inside the chunk and dimension, are dry,
     * unlit and block-entity-free, and overlap no authored native, VOID or helper cell.
     */
    static void requireSupplementalOwnership(
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors,
            DtcNativeDriverObservationScope.ExactSurfacePlan surface,
            int minimumY,
            int maximumYExclusive) {
        // Native-only input needs no checks and skips the bounds test.
        if (surface == DtcNativeDriverObservationScope.ExactSurfacePlan.none()) {
            return;
        }
        // Bounds must be a non-empty Y range and floors must exist before getFirst and getLast are
        // used.
        require(surface.conditionalWrites() && minimumY < maximumYExclusive && !floors.isEmpty(),
                "Invalid supplemental conditional/dimension input");
        // The native Y span runs from the first floor's offset to the last floor's maximum,
        // relying on floors stacked in order.
        DtcNativePartWriteVerifier.PreparedExpectation first = floors.getFirst();
        int floorMinimum = first.worldOffsetY();
        int floorMaximum = floors.getLast().worldMaximumY();
        // Every expected write is checked; the first violating cell throws.
        for (java.util.Map.Entry<BlockPos, BlockState> entry : surface.expectedWrites().entrySet()) {
            BlockPos position = entry.getKey();
            BlockState target = entry.getValue();
            // floorDiv by 16 maps a block coordinate to its chunk, so x = -3 belongs to chunk -1.
            require(Math.floorDiv(position.getX(), 16) == first.chunkX()
                            && Math.floorDiv(position.getZ(), 16) == first.chunkZ()
                            && position.getY() >= minimumY && position.getY() < maximumYExclusive,
                    "Supplemental target escaped its selected chunk/dimension");
            // Targets may not carry a block entity, a fluid or light emission.
            require(!target.hasBlockEntity() && target.getFluidState().isEmpty()
                            && target.getLightEmission() == 0,
                    "Supplemental target is not dry, unpowered and blockentity-free");
            // Cells outside the native span are allowed, but may not claim a native approach state
            // because no floor produces one there.
            if (position.getY() < floorMinimum || position.getY() > floorMaximum) {
                require(!surface.nativeApproachInitialStates().containsKey(position),
                        "Native approach override has no exact native source floor");
                continue;
            }
            // Integer division by the six-block floor height picks the floor: with floorMinimum
            // 64, Y 71 selects floor 1.
            DtcNativePartWriteVerifier.PreparedExpectation floor =
                    floors.get((position.getY() - floorMinimum) / 6);
            // Local Y within that floor; the require below rejects anything outside 0 to 5.
            int localY = position.getY() - floor.worldOffsetY();
            // Packs local Y, Z and X into a 16 by 16 layer index: local Y 1, Z 18 and X -3 give
            // 256 + 2*16 + 13 = 301.
            int index = localY << 8
                    | Math.floorMod(position.getZ(), 16) << 4
                    | Math.floorMod(position.getX(), 16);
            // With no approach override the cell must be one the floor skips; with one, the
            // floor's initial state there must match the override.
            BlockState native2Initial = surface.nativeApproachInitialStates().get(position);
            require(localY >= 0 && localY < 6 && (native2Initial == null
                            ? floor.isOrdinarySkip(index)
                            : floor.matchesPlainInitialState(index, native2Initial)),
                    "Supplemental target overlaps an authored native/VOID/helper cell");
        }
    }

    /**
     * Immutable result of one executed chunk; its constructor refuses any combination that does
     * not match a single completed flush.
     */
    public record Receipt(
            int chunkX,
            int chunkZ,
            String v5ChunkRootSha256,
            int nativePartCalls,
            DtcNativeDriverObservationScope.Receipt observations,
            List<DtcNativePostTodoScope.Receipt> postTodoReceipts) {

        /**
         * Explicit canonical constructor so the fields are only assigned after validation and the
         * receipt list is copied immutably.
         */
        public Receipt(
                int chunkX,
                int chunkZ,
                String v5ChunkRootSha256,
                int nativePartCalls,
                DtcNativeDriverObservationScope.Receipt observations,
                List<DtcNativePostTodoScope.Receipt> postTodoReceipts) {
            Objects.requireNonNull(v5ChunkRootSha256);
            Objects.requireNonNull(observations);
            List<DtcNativePostTodoScope.Receipt> postTodos =
                    List.copyOf(Objects.requireNonNull(postTodoReceipts, "native post-todo receipts"));
            // The V5 root must be 64 lowercase hex characters; call count must be positive and
            // match observed floors, with exactly one flush.
            require(v5ChunkRootSha256.matches("[0-9a-f]{64}") && nativePartCalls > 0
                            && observations.floorCount() == nativePartCalls
                            && observations.flushCount() == 1
                            && !observations.authorizesWrites() && !observations.worldEvidence(),
                    "Native call receipt differs from its exact completed observation");
            int helperCount = observations.helperRegistrations();
            require(postTodos.size() == (helperCount == 0 ? 0 : 1),
                    "Native receipt lacks its exact zero-or-one post-todo completion");
            if (!postTodos.isEmpty()) {
                DtcNativePostTodoScope.Receipt postTodo = postTodos.getFirst();
                require(postTodo.chunkX() == chunkX && postTodo.chunkZ() == chunkZ
                                && postTodo.floorCount() == nativePartCalls
                                && postTodo.helperCount() == helperCount
                                && postTodo.driverObservationRootSha256().equals(observations.rootSha256())
                                && postTodo.readCount() == helperCount
                                && postTodo.writeCount() >= helperCount
                                && postTodo.writeCount() <= Math.multiplyExact(helperCount, 2)
                                && !postTodo.authorizesWrites() && !postTodo.worldEvidence(),
                        "Native post-todo receipt differs from its chunk/floor/helper/observation closure");
            }
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.v5ChunkRootSha256 = v5ChunkRootSha256;
            this.nativePartCalls = nativePartCalls;
            this.observations = observations;
            this.postTodoReceipts = postTodos;
        }

        /**
         * Constant false.
         */
        public boolean worldEvidence() {
            return false;
        }

        /**
         * Constant false.
         */
        public boolean authorizesWrites() {
            return false;
        }
    }

    /**
     * Shared check helper; IllegalStateException is a RuntimeException, which executeBound catches
     * and passes to the failure latch.
     */
    private static void require(boolean predicate, String message) {
        if (!predicate) {
            throw new IllegalStateException(message);
        }
    }
}
