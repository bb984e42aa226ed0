/*
 * Builds one agreement over every owner core of a terraced city and then checks it. The
 * constructor requires that the natural states, functional block plan, native payload, optional
 * bridge bearing and optional tunnel shell all carry matching root digests. It binds exactly one
 * resolved native floor to each payload part call, prices the work in advance and hashes all of
 * these inputs into a basis root. resolve() first composes and resolves each core on its own and
 * records the states that changed; a second pass then re-applies all changes, verifies each core
 * and its halo, and digests the final cells. Result objects are tied to their agreement by
 * identity and basis root, and expectedOwner and prepareSupplemental accept only such results. The
 * block registry epoch and the bound source defaults are checked again before and after
 * resolution, owner recomputation and supplemental preparation.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.materialization.TerracedBridgeSupport;
import com.ixnovik.cities.city.materialization.TerracedCorePartition;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedFunctionalCore;
import com.ixnovik.cities.city.materialization.TerracedNaturalBlockStates;
import com.ixnovik.cities.city.materialization.TerracedRoadMaterials;
import com.ixnovik.cities.city.materialization.TerracedTunnelShell;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5Compiler;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainDerivationIntent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Exact all-owner fixed point for a complete terraced city.
 */
public final class DtcTerracedCoreAgreement {
    /**
     * The schema string is the first text hashed into both the basis root and every result root,
     * so it forms part of each digest this class produces.
     */
    public static final String SCHEMA = "dtc-cities:terraced-core-agreement:v1";
    /** Total complete-state disagreements allowed across every owner in one agreement. */
    public static final int MAX_CHANGED_STATES = 1_000_000;
    /** Ceiling for the total reference work of one prepared agreement. */
    public static final long MAX_REFERENCE_WORK = 32_000_000L;
    /**
     * Base number of passes added to the global cell factor, which is 16 plus twice the largest
     * functional footprint.
     */
    private static final long DENSE_WORK_PASSES = 16L;
    /**
     * Lower bound for the functional footprint, and the price of each clipped retained cell in an
     * owner budget.
     */
    private static final long PER_SLICE_WORK = 3L;
    /**
     * Reference price for each native floor when a chunk is priced. Half of it, 3, is charged
     * globally for each distinct source id.
     */
    private static final long PER_CHUNK_WORK = 6L;
    /**
     * Reference price for each retained volume in global chunk pricing, and the base price of each
     * prepared floor.
     */
    private static final long PER_RETAINED_WORK = 3L;
    /**
     * Cap on the number of native floors and on the expected floor set. It is also the highest
     * bound that boundedSnapshot accepts.
     */
    private static final int MAX_NATIVE_FLOORS = 20_833;

    /**
     * Natural output that every composed slice starts from. Its registry root is checked against a
     * fresh registry capture.
     */
    private final TerracedNaturalBlockStates natural;
    private final TerracedFunctionalBlockPlan blocks;
    private final TerracedNativePayloadPlan payload;
    /**
     * Owner-core partition derived from the block plan and the payload. Its key set fixes which
     * cores resolve() must visit.
     */
    private final TerracedCorePartition partition;
    /**
     * Resolved floors keyed by chunk x, chunk z and world offset Y. The constructor requires that
     * this key set equal the floors expected from the payload's part calls, so compose() can look
     * up every overlapping call.
     */
    private final Map<FloorKey, DtcNativePaletteResolver.ResolvedFloor> floors;
    /**
     * One default binding per source id, merged from all floors. Every binding is re-verified by
     * requireSourceDefaults.
     */
    private final Map<String, DtcNativeSourceStateContract.BoundSourceState> sourceDefaults;
    /**
     * Null means the city has no spans. resolve() then expects an empty span set and uses the
     * bearing-free functional resolution.
     */
    private final TerracedBridgeSupport.ExpectedBearing bearing;
    /**
     * May be null only when the geometry has no tunnel mass and no tunnel or portal road segment.
     * Its requirements are copied into each Result.
     */
    private final TerracedTunnelShell tunnels;
    /**
     * Budgets priced once at construction. Owner entries are read back by expectedOwner.
     */
    private final WorkEstimate workEstimate;
    /**
     * Digest of every bound input. Results remember it, and foreign results are rejected by
     * comparing it.
     */
    private final String basisRoot;
    /**
     * Null when the agreement is built through the public prepare methods. It is set only by
     * prepareFromArena and passed on to supplemental preparation.
     */
    private final DtcPreparedNativeEnvironment preparedEnvironment;

    private DtcTerracedCoreAgreement(ExactTerrainDerivationIntent exact,
            TerracedNaturalBlockStates natural, TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payload, List<DtcNativePaletteResolver.ResolvedFloor> floors,
            TerracedBridgeSupport.ExpectedBearing bearing,
            TerracedTunnelShell tunnels) {
        // Delegates without a prepared environment. Supplemental sources built from such an
        // agreement carry a null environment.
        this(exact, natural, blocks, payload, floors, bearing, tunnels, null);
    }

    private DtcTerracedCoreAgreement(ExactTerrainDerivationIntent exact,
            TerracedNaturalBlockStates natural, TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payload, List<DtcNativePaletteResolver.ResolvedFloor> floors,
            TerracedBridgeSupport.ExpectedBearing bearing, TerracedTunnelShell tunnels,
            DtcPreparedNativeEnvironment preparedEnvironment) {
        // The exact intent is not stored. It is used only for root checks, verifyCoreReadBasis and
        // the basis digest.
        Objects.requireNonNull(exact, "original exact terrain intent");
        this.preparedEnvironment = preparedEnvironment;
        this.natural = Objects.requireNonNull(natural);
        this.blocks = Objects.requireNonNull(blocks);
        this.payload = Objects.requireNonNull(payload);
        this.bearing = bearing;
        this.tunnels = tunnels;
        require(exact.rootSha256()
                        .equals(blocks.geometry().exactTerrainDerivationIntentRootSha256()),
                "Core agreement exact intent basis differs");
        require(natural.functionalGeometryRootSha256()
                        .equals(blocks.geometry().rootSha256())
                        && natural.activeRegistryRootSha256()
                        .equals(blocks.materials().activeRegistryRootSha256()),
                "Core agreement natural/material geometry differs");
        // Because && binds tighter than ||, a null bearing passes, and a non-null bearing must
        // match both the block plan root and the natural root.
        require(bearing == null || bearing.blockPlanRootSha256()
                        .equals(blocks.rootSha256()) && bearing.naturalRootSha256()
                        .equals(natural.rootSha256()),
                "Core agreement span basis differs");
        // Grouped as (no tunnel-mass volume and no tunnel or portal surface profile) or a
        // non-empty tunnel shell. Any tunnel geometry therefore requires concrete shell entries.
        require(blocks.geometry().protectedVolumes().stream()
                        .noneMatch(volume -> volume.kind() == ExactTerracedFunctionalGeometryClosure
                        .ProtectedVolumeKind.TUNNEL_MASS)
                        && blocks.geometry().corridorGeometries().stream()
                        .flatMap(geometry -> geometry.surfaceProfiles().stream())
                        .noneMatch(profile -> profile.segment() == RoadCorridorPlanner.Segment.TUNNEL
                        || profile.segment() == RoadCorridorPlanner.Segment.PORTAL)
                        || (tunnels != null && !tunnels.tunnels().isEmpty()),
                "Tunnel geometry lacks concrete natural shell binding");
        // A present shell must name the same block plan, natural output and road network receipt
        // that the geometry records.
        require(tunnels == null || tunnels.blockPlanRootSha256()
                        .equals(blocks.rootSha256())
                        && tunnels.naturalRootSha256().equals(natural.rootSha256())
                        && tunnels.roadReceiptRootSha256().equals(blocks.geometry()
                        .exactRoadNetworkReceiptRootSha256()),
                "Core agreement tunnel shell basis differs");
        // The registry is checked before the partition is derived, so a stale registry fails
        // before any partitioning or pricing work.
        requireRegistry();
        this.partition = TerracedCorePartition.derive(blocks, payload);
        // Takes one immutable, null-free copy of the floors, so the pricing pass and the binding
        // pass below see the same list even if the caller's list changes.
        List<DtcNativePaletteResolver.ResolvedFloor> boundedInput = boundedSnapshot(
                floors, MAX_NATIVE_FLOORS, "native floors");
        // Pricing runs before the floors are bound. If the city exceeds a work budget,
        // construction throws here.
        this.workEstimate = estimateWork(blocks, payload, partition, boundedInput);
        // A TreeMap ordered by FloorKey makes the later digest loop hash the floors in x, z, y
        // order, whatever order the caller supplied them in.
        TreeMap<FloorKey, DtcNativePaletteResolver.ResolvedFloor> values = new TreeMap<>();
        TreeMap<String, DtcNativeSourceStateContract.BoundSourceState> defaults =
                new TreeMap<>();
        // The epoch is taken from the first floor. Every later floor must carry the same native
        // epoch root.
        String epoch = null;
        int seenFloors = 0;
        for (DtcNativePaletteResolver.ResolvedFloor floor : boundedInput) {
            seenFloors++;
            require(seenFloors <= MAX_NATIVE_FLOORS,
                    "Core agreement native traversal budget");
            Objects.requireNonNull(floor);
            TerracedNativePayloadPlan.PartCall call = floor.call();
            if (epoch == null) {
                epoch = floor.nativeEpochRootSha256();
            }
            require(epoch.equals(floor.nativeEpochRootSha256()),
                    "Mixed native resolution profile/config/helper epochs");
            // Every floor's bound source defaults go into one shared map. A conflicting binding
            // for the same source id fails the whole construction.
            floor.boundSourceDefaults()
                    .forEach((source, state) -> mergeDefaultBinding(defaults, source,
                            state));
            // The block origin of the floor's chunk. For example, chunk (-2, 3) gives minX -32 and
            // minZ 48, and the bounds span x -32..-17 and z 48..63. multiplyExact and addExact
            // throw on int overflow.
            int minX = Math.multiplyExact(call.chunk().x(), 16);
            int minZ = Math.multiplyExact(call.chunk().z(), 16);
            // The overlay returned here is discarded. The call binds this single floor over its
            // own chunk column from its offset Y to its maximum Y, so only that binding's own
            // checks and failures matter at this point.
            DtcNativeTerminalOverlay.bind(payload, blocks.geometry(),
                    new DtcNativeTerminalOverlay.Bounds(new BlockPos(minX,
                            call.worldOffsetY(), minZ),
                            new BlockPos(Math.addExact(minX, 15),
                                    call.worldMaximumY(), Math.addExact(minZ, 15))),
                    List.of(floor));
            // Two floors with the same chunk and offset Y would collide on one key, so a duplicate
            // is rejected instead of replacing the earlier floor.
            require(values.putIfAbsent(FloorKey.of(floor), floor) == null,
                    "Duplicate prepared native floor");
        }
        // Confirms the loop consumed every element of the snapshot.
        require(seenFloors == boundedInput.size(), "Native resolution collection changed");
        // Builds the floor set the payload demands: one key for each part call of each tile chunk,
        // limited to MAX_NATIVE_FLOORS entries.
        Set<FloorKey> expected = new HashSet<>();
        for (TerracedNativeTilePlan.Chunk chunk : payload.tileChunks()) {
            for (TerracedNativePayloadPlan.PartCall call
                    : payload.partCallsAt(chunk.x(), chunk.z())) {
                require(expected.size() < MAX_NATIVE_FLOORS,
                        "Core agreement expected floor budget");
                require(expected.add(new FloorKey(chunk.x(), chunk.z(), call.worldOffsetY())),
                        "Duplicate expected native floor");
            }
        }
        // Set equality rejects missing floors, and also floors for part calls that the payload
        // does not contain.
        require(values.keySet().equals(expected),
                "Incomplete prepared native floor coverage");
        this.floors = Collections.unmodifiableMap(values);
        this.sourceDefaults = Collections.unmodifiableMap(defaults);
        // These checks run only after the floors are bound and complete, so a read-basis or
        // coverage failure reports a fully prepared set of inputs.
        exact.verifyCoreReadBasis(blocks);
        partition.requireNaturalCoverage(natural);
        // Basis digest order: schema, partition root, exact root, natural root, the bearing root
        // or the NO_SPANS marker, the tunnel root or the NO_TUNNELS marker, then each floor root
        // in FloorKey order. A change to any of these inputs changes the basis.
        Digest digest = new Digest();
        digest.text(SCHEMA);
        digest.text(partition.rootSha256());
        digest.text(exact.rootSha256());
        digest.text(natural.rootSha256());
        digest.text(bearing == null ? "NO_SPANS" : bearing.rootSha256());
        digest.text(tunnels == null ? "NO_TUNNELS" : tunnels.rootSha256());
        for (DtcNativePaletteResolver.ResolvedFloor floor : values.values()) {
            digest.text(floor.rootSha256());
        }
        this.basisRoot = digest.finish();
        // Both checks run again at the end, so a registry or source-default change during
        // construction aborts the agreement.
        requireRegistry();
        requireSourceDefaults();
    }

    public static DtcTerracedCoreAgreement prepare(ExactTerrainDerivationIntent exact,
            TerracedNaturalBlockStates natural, TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payload,
            List<DtcNativePaletteResolver.ResolvedFloor> floors,
            TerracedBridgeSupport.ExpectedBearing bearing) {
        // Convenience overload with no tunnel shell. It fails if the geometry contains tunnel mass
        // or tunnel or portal segments.
        return prepare(exact, natural, blocks, payload, floors, bearing, null);
    }

    public static DtcTerracedCoreAgreement prepare(ExactTerrainDerivationIntent exact,
            TerracedNaturalBlockStates natural, TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payload,
            List<DtcNativePaletteResolver.ResolvedFloor> floors,
            TerracedBridgeSupport.ExpectedBearing bearing,
            TerracedTunnelShell tunnels) {
        // Public construction never binds a prepared environment.
        return new DtcTerracedCoreAgreement(exact, natural, blocks, payload, floors,
                bearing, tunnels);
    }

    /**
     * Prepares the agreement from the floors held by a prepared native floor arena.
     * Each arena descriptor is checked against its execution expectation, and each
     * lease is closed before the next descriptor is acquired.
     */
    static DtcTerracedCoreAgreement prepareFromArena(ExactTerrainDerivationIntent exact,
            TerracedNaturalBlockStates natural, TerracedFunctionalBlockPlan blocks,
            TerracedNativePayloadPlan payload, TerracedNativePartCallPlanV2 arenaCalls,
            DtcNativePreparedFloorArena arena, DtcPreparedNativeEnvironment environment,
            Map<TerracedCityExecutionPlanV5.ChunkPosition,
                    List<DtcNativePartWriteVerifier.PreparedExpectation>> verified,
            TerracedBridgeSupport.ExpectedBearing bearing,
            TerracedTunnelShell tunnels) {
        // The directory, the arena and the verified expectations must all describe this payload
        // and match its counts before any lease is taken.
        Objects.requireNonNull(payload, "complete native payload");
        Objects.requireNonNull(arenaCalls, "original arena call directory");
        Objects.requireNonNull(arena, "source-bound native floor arena");
        Objects.requireNonNull(environment, "once-captured native environment");
        Objects.requireNonNull(verified, "actual native execution expectations");
        // Requires an open arena, with the directory and the arena both tied to the payload root,
        // and equal call counts of at most 4096. It also requires one expectation list per
        // directory chunk, and a chunk count equal to the payload's tile count.
        require(!arena.isClosed() && arenaCalls.sourcePayloadPlanRootSha256()
                        .equals(payload.rootSha256()) && arena.payloadPlanRootSha256()
                        .equals(payload.rootSha256()) && arenaCalls.callCount()
                        == arena.preparedCallCount() && arenaCalls.callCount()
                        <= 4096L && verified.size() == arenaCalls
                        .chunkCount() && arenaCalls.chunkCount() == payload
                        .tileCount(), "Core arena/payload/call directory root,"
                        + " inventory or existing budget differs");
        // toIntExact cannot throw here, because the call count was just capped at 4096.
        List<DtcNativePaletteResolver.ResolvedFloor> floors =
                new ArrayList<>(Math.toIntExact(arenaCalls.callCount()));
        Set<TerracedCityExecutionPlanV5.ChunkPosition> expectedChunks = new HashSet<>();
        for (TerracedNativePartCallPlanV2.ChunkCalls chunk : arenaCalls.chunks()) {
            int x = chunk.position().x();
            int z = chunk.position().z();
            TerracedCityExecutionPlanV5.ChunkPosition key = new
                    TerracedCityExecutionPlanV5.ChunkPosition(x, z);
            // A repeated chunk position in the directory would resolve its floors twice, so it is
            // rejected.
            require(expectedChunks.add(key), "Duplicate core arena chunk");
            List<TerracedNativePayloadPlan.PartCall> originalCalls = payload.partCallsAt(x, z);
            List<DtcNativePartWriteVerifier.PreparedExpectation> expected = Objects.requireNonNull(
                    verified.get(key), "missing native execution chunk");
            // The payload's original calls, the directory descriptors and the expectations are
            // matched by index, so all three lists must have the same length.
            require(originalCalls.size() == chunk.calls().size() && expected.size() == originalCalls
                            .size(), "Core arena original/descriptor/expectation floor"
                            + " counts differ");
            for (int index = 0; index < originalCalls.size(); index++) {
                TerracedNativePartCallPlanV2.PartCallDescriptor descriptor =
                        chunk.calls().get(index);
                DtcNativePartWriteVerifier.PreparedExpectation prepared = Objects
                        .requireNonNull(expected.get(index), "actual prepared native floor");
                // Compared by reference: each expectation must hold the very same environment
                // object and descriptor object used here, plus the same chunk coordinates.
                require(prepared.environment() == environment && prepared.descriptor()
                                == descriptor && prepared.chunkX() == x && prepared.chunkZ()
                                == z, "Core arena expectation changed its original"
                                + " descriptor/environment/chunk identity");
                require(floors.size() < 4096, "Core arena resolution traversal"
                        + " exceeds the existing arena bound");
                // The try-with-resources block closes each lease before the next descriptor is
                // acquired, so resolvePrepared must finish using the lease inside this block.
                try (DtcNativePreparedFloorArena.NativeFloorLease lease = arena.acquire(descriptor)) {
                    floors.add(DtcNativePaletteResolver.resolvePrepared(lease,
                            originalCalls.get(index), environment));
                }
            }
        }
        // Key equality rules out expectations for chunks outside the directory. The arena must
        // still be open after all floors are resolved.
        require(expectedChunks.equals(verified.keySet()) && floors.size() == arenaCalls
                        .callCount() && !arena.isClosed(), "Core arena bridge omitted/added"
                        + " expectations or was revoked");
        // The environment is kept, so supplemental sources derived from this agreement carry it.
        return new DtcTerracedCoreAgreement(exact, natural, blocks, payload, floors, bearing,
                tunnels, environment);
    }

    public Result resolve() {
        // Visits the cores in the partition's own key order. The result does not depend on the
        // order chosen.
        return resolve(new ArrayList<>(partition.cores().keySet()));
    }

    /**
     * Prepares the supplemental plan from a V5 compilation and a complete result
     * produced by this agreement; results of other agreements are rejected.
     */
    public DtcTerracedPreparedSupplementalPlan prepareSupplemental(
            TerracedCityExecutionPlanV5Compiler.Compilation compilation, Result agreed) {
        // Validation runs first. The registry and the source defaults are then checked both before
        // and after the plan is built, so a change during fromAgreement is caught.
        requireSupplementalCompilation(compilation, agreed);
        requireRegistry();
        requireSourceDefaults();
        // SupplementalSource has a private constructor, so only this class can hand fromAgreement
        // a source, and always after the checks above.
        DtcTerracedPreparedSupplementalPlan prepared = DtcTerracedPreparedSupplementalPlan
                .fromAgreement(new SupplementalSource(compilation, agreed, payload.rootSha256(),
                        natural.activeRegistryRootSha256(), preparedEnvironment));
        requireRegistry();
        requireSourceDefaults();
        return prepared;
    }

    private void requireSupplementalCompilation(
            TerracedCityExecutionPlanV5Compiler.Compilation compilation,
            Result agreed) {
        Objects.requireNonNull(compilation, "genuine V5 compiler result");
        Objects.requireNonNull(agreed, "complete owner agreement result");
        // Identity of the agreement plus equality of the basis rejects results produced by another
        // agreement, even one built from identical inputs.
        require(agreed.owner == this && basisRoot.equals(agreed.basis),
                "Foreign supplemental agreement result");
        // The compiler must hold this exact block plan instance, not merely an equal one.
        require(blocks == compilation.functionalBlocks(),
                "Supplemental compiler has foreign functional blocks");
        require(payload.nativeTilePlanRootSha256()
                        .equals(compilation.nativeTiles().rootSha256()),
                "Supplemental compiler has a different native tile directory");
        require(partition.blockPlanRootSha256().equals(blocks.rootSha256())
                        && partition.payloadPlanRootSha256().equals(payload.rootSha256())
                        && compilation.plan().identity().supplementalRegistryRootSha256()
                        .equals(natural.activeRegistryRootSha256()),
                "Supplemental compiler/agreement parent roots differ");
        // The result must list every core in both its root map and its change map. An empty change
        // map still counts as present.
        require(agreed.cores == partition.cores().size()
                        && agreed.coreRoots.keySet().equals(partition.cores().keySet())
                        && agreed.changes.keySet().equals(partition.cores().keySet()),
                "Supplemental input lacks complete owner-core agreement");
    }

    /**
     * Carrier handed to supplemental preparation. It exposes the compilation, the agreed result,
     * the payload and registry roots, and the final state of a planned action.
     */
    static final class SupplementalSource {
        private final TerracedCityExecutionPlanV5Compiler.Compilation compilation;
        private final DtcPreparedNativeEnvironment preparedEnvironment;
        private final Result agreed;
        private final String payloadRoot;
        private final String registryRoot;

        private SupplementalSource(TerracedCityExecutionPlanV5Compiler.Compilation compilation,
                Result agreed, String payloadRoot, String registryRoot,
                DtcPreparedNativeEnvironment preparedEnvironment) {
            this.preparedEnvironment = preparedEnvironment;
            this.compilation = compilation;
            this.agreed = agreed;
            this.payloadRoot = payloadRoot;
            this.registryRoot = registryRoot;
        }

        TerracedCityExecutionPlanV5Compiler.Compilation compilation() {
            return compilation;
        }

        DtcPreparedNativeEnvironment preparedEnvironment() {
            return preparedEnvironment;
        }

        Result result() {
            return agreed;
        }

        String payloadRoot() {
            return payloadRoot;
        }

        String registryRoot() {
            return registryRoot;
        }

        /**
         * Resolves an action to its agreed final state through the result's per-owner change maps.
         */
        BlockState finalState(TerracedFunctionalBlockPlan.BlockAction action) {
            return agreedSupplementalState(agreed.changes, action);
        }
    }

    /**
     * Returns the agreed change at the action's cell if one was recorded, and otherwise the
     * action's own planned state. Natural VERIFY cells are refused outright.
     */
    private static BlockState agreedSupplementalState(
            Map<TerracedCorePartition.Key, Map<BlockPos, BlockState>> changes,
            TerracedFunctionalBlockPlan.BlockAction action) {
        require(action.source().disposition()
                        != ExactTerracedFunctionalGeometryClosure.CellDisposition.VERIFY,
                "Natural VERIFY cell cannot become a supplemental target");
        ExactTerracedFunctionalGeometryClosure.CellPosition position =
                action.source().position();
        // The owning core is found from the cell position. resolve() stores a change map for every
        // core, so a missing owner means the cell lies outside the partition.
        TerracedCorePartition.Key owner = TerracedCorePartition.Key.at(position.x(),
                position.y(), position.z());
        // If the owner's map has no entry for the position, the planned state is used. For
        // example, an action at (5, 70, 9) with no recorded change yields action.state().state().
        return Objects.requireNonNull(Objects.requireNonNull(changes.get(owner),
                "Missing supplemental owner core").getOrDefault(new BlockPos(position.x(),
                position.y(), position.z()), action.state().state()), "Null agreed" +
                " supplemental state");
    }

    public Result resolve(List<TerracedCorePartition.Key> visitingOrder) {
        // The order is copied with the core count as its bound, so a longer list fails before it
        // is traversed.
        List<TerracedCorePartition.Key> snapshot = boundedSnapshot(visitingOrder,
                partition.cores().size(), "owner core order");
        // With the size equal to the core count, and every key known and seen once, the order is
        // exactly a permutation of the partition's keys.
        require(snapshot.size() == partition.cores().size(), "Incomplete owner core count");
        Set<TerracedCorePartition.Key> seen = new HashSet<>();
        for (TerracedCorePartition.Key key : snapshot) {
            require(partition.cores().containsKey(key) && seen.add(key),
                    "Foreign or duplicate owner core");
        }
        require(seen.equals(partition.cores().keySet()), "Incomplete owner partition");
        requireRegistry();
        requireSourceDefaults();
        // The first pass composes each core only from the prepared inputs, never from earlier
        // changes, and the digest walks sorted keys. The visiting order therefore affects only the
        // sequence of work.
        Map<TerracedCorePartition.Key, Map<BlockPos, BlockState>> changes = new HashMap<>();
        // Sorted, so the spans hash in a stable order.
        Set<String> spans = new TreeSet<>();
        int changed = 0;
        for (TerracedCorePartition.Key key : snapshot) {
            TerracedCorePartition.Core core = partition.cores().get(key);
            DtcTerracedStateSlice provisional = compose(core);
            DtcNativeTerminalOverlay.Bounds ownerBounds =
                    new DtcNativeTerminalOverlay.Bounds(core.minimum(), core.maximum());
            // When spans are present the bearing is passed in, so functional resolution can report
            // the roots of the spans it relies on.
            TerracedFunctionalCore.Result resolved = bearing == null
                    ? provisional.resolveFunctionalCore(ownerBounds)
                    : provisional.resolveFunctionalCore(ownerBounds, bearing);
            Map<BlockPos, BlockState> coreChanges = new HashMap<>();
            for (Map.Entry<BlockPos, SupplementalBlockStateContract.ResolvedState> changedEntry
                    : resolved.coreStates().entrySet()) {
                // States are compared by reference. Only positions whose resolved state object
                // differs from the provisional one are counted and recorded.
                BlockState before = provisional.provisionalSlice().getBlockState(changedEntry.getKey());
                if (before != changedEntry.getValue().state()) {
                    // The counter runs across all cores. Resolution throws once the total exceeds
                    // 1,000,000 changed states.
                    require(++changed <= MAX_CHANGED_STATES, "Owner changed-state budget");
                    // Each change must fall in the core being resolved. A change that lands in a
                    // neighbour's cells fails instead of being attributed to the wrong owner.
                    require(TerracedCorePartition.Key.at(changedEntry.getKey().getX(),
                                    changedEntry.getKey().getY(), changedEntry.getKey().getZ())
                            .equals(key), "State escaped its owner core");
                    coreChanges.put(changedEntry.getKey(), changedEntry.getValue().state());
                }
            }
            // Stores an immutable copy for every core, even when it is empty, which later lookups
            // depend on.
            changes.put(key, Map.copyOf(coreChanges));
            spans.addAll(resolved.requiredSpanRootsSha256());
        }
        Set<String> expectedSpans = bearing == null ? Set.of()
                : bearing.spanSupports().stream().map(value -> value.rootSha256())
                .collect(Collectors.toSet());
        // The spans required across all cores must equal the bearing's span set exactly: none
        // missing and none unexpected.
        require(spans.equals(expectedSpans), "Incomplete actual-span owner obligations");
        // Second pass: each slice is rebuilt with every core's changes applied, so halo cells show
        // the neighbours' final states.
        TreeMap<TerracedCorePartition.Key, String> retainedRoots = new TreeMap<>();
        for (TerracedCorePartition.Key key : snapshot) {
            TerracedCorePartition.Core core = partition.cores().get(key);
            DtcTerracedStateSlice provisional = compose(core);
            // The slice extends past the core bounds. Cells owned by other cores take those cores'
            // recorded changes.
            SupplementalBlockStateContract.BoundedNoLoadSlice resolved =
                    withOwnerChanges(provisional.provisionalSlice(), changes);
            provisional.verifyRetainedState(resolved);
            TerracedFunctionalCore.verifyOwnerHalo(blocks, resolved, core.minimum(),
                    core.maximum(), bearing);
            // Only the cells inside the core bounds are digested, not the whole slice.
            retainedRoots.put(key, digestCore(core, resolved));
        }
        requireRegistry();
        requireSourceDefaults();
        // Result digest: schema, basis, then each core's x, y, z and core root in key order, then
        // the sorted span roots.
        Digest digest = new Digest();
        digest.text(SCHEMA);
        digest.text(basisRoot);
        for (Map.Entry<TerracedCorePartition.Key, String> entry : retainedRoots.entrySet()) {
            digest.number(entry.getKey().x());
            digest.number(entry.getKey().y());
            digest.number(entry.getKey().z());
            digest.text(entry.getValue());
        }
        spans.forEach(digest::text);
        // changes holds every core's copied map, and the result stores further immutable copies.
        return new Result(this, basisRoot, digest.finish(), partition.cores().size(), changed,
                retainedRoots, changes, spans,
                tunnels == null ? List.of() : tunnels.tunnels());
    }

    /**
     * Recomputes one owner from the bound natural output and native floors.
     *
     * <p>The supplied result must come from this agreement and contain the owner;
     * the recomputed core digest must match the one recorded in the result.</p>
     */
    public ExpectedOwner expectedOwner(Result completeResult, TerracedCorePartition.Key owner) {
        // Checks that the result belongs to this agreement and names the owner before any
        // composition work is done.
        TerracedCorePartition.Core core = requireExpectedOwnerSelection(completeResult, owner);
        // Owner cost priced at construction. It is reported on the ExpectedOwner and is not
        // recomputed here.
        OwnerWork work = Objects.requireNonNull(workEstimate.ownerCosts().get(owner),
                "prepared owner work");
        requireRegistry();
        requireSourceDefaults();
        DtcTerracedStateSlice provisional = compose(core);
        // Uses the complete change map, so this owner's halo reflects the neighbours' agreed
        // states, as it did in resolve's second pass.
        SupplementalBlockStateContract.BoundedNoLoadSlice resolved =
                withOwnerChanges(provisional.provisionalSlice(), completeResult.changes);
        provisional.verifyRetainedState(resolved);
        String root = digestCore(core, resolved);
        // Recomputing must reproduce the core digest stored in the result, which ties this slice
        // to the agreement root.
        require(root.equals(completeResult.coreRoots.get(owner)),
                "Expected owner core digest differs from complete agreement");
        requireRegistry();
        requireSourceDefaults();
        return new ExpectedOwner(completeResult, core, resolved, root, work);
    }

    private TerracedCorePartition.Core requireExpectedOwnerSelection(Result completeResult,
            TerracedCorePartition.Key owner) {
        Objects.requireNonNull(completeResult, "complete owner agreement result");
        Objects.requireNonNull(owner, "expected owner key");
        // The same identity and basis check as for supplemental input. A result from another
        // agreement is refused.
        require(completeResult.owner == this && basisRoot.equals(completeResult.basis),
                "Foreign owner agreement result");
        TerracedCorePartition.Core core = partition.cores().get(owner);
        require(core != null, "Unknown expected owner key");
        // Both maps must contain the owner. Results from resolve always contain every core.
        require(completeResult.coreRoots.containsKey(owner)
                && completeResult.changes.containsKey(owner), "Missing owner in complete" +
                " agreement result");
        return core;
    }

    private DtcTerracedStateSlice compose(TerracedCorePartition.Core core) {
        // Collects every floor whose chunk column and vertical range overlap the slice.
        List<DtcNativePaletteResolver.ResolvedFloor> affecting = new ArrayList<>();
        // floorDiv maps negative coordinates to the right chunk. For example, a slice x range of
        // -5..20 covers chunks -1, 0 and 1.
        for (int chunkX = Math.floorDiv(core.sliceMinimum().getX(), 16);
                chunkX <= Math.floorDiv(core.sliceMaximum().getX(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(core.sliceMinimum().getZ(), 16);
                    chunkZ <= Math.floorDiv(core.sliceMaximum().getZ(), 16); chunkZ++) {
                for (TerracedNativePayloadPlan.PartCall call
                        : payload.partCallsAt(chunkX, chunkZ)) {
                    // Inclusive overlap test. A floor spanning Y 0..15 touches a slice with Y
                    // range 15..40.
                    if (call.worldOffsetY() <= core.sliceMaximum().getY()
                            && call.worldMaximumY() >= core.sliceMinimum().getY()) {
                        // Cannot be absent for calls the payload lists, because the constructor
                        // required the floor keys to equal all part calls. The null check
                        // documents that invariant.
                        affecting.add(Objects.requireNonNull(floors.get(
                                new FloorKey(chunkX, chunkZ, call.worldOffsetY())),
                                "prepared floor"));
                    }
                }
            }
        }
        // The overlay is bound over the full slice, which includes the halo, and only with the
        // floors collected above.
        DtcNativeTerminalOverlay overlay = DtcNativeTerminalOverlay.bind(payload,
                blocks.geometry(), new DtcNativeTerminalOverlay.Bounds(
                        core.sliceMinimum(), core.sliceMaximum()), affecting);
        return DtcTerracedStateSlice.compose(natural, blocks, overlay);
    }

    private static SupplementalBlockStateContract.BoundedNoLoadSlice withOwnerChanges(
            SupplementalBlockStateContract.BoundedNoLoadSlice provisional,
            Map<TerracedCorePartition.Key, Map<BlockPos, BlockState>> changes) {
        // Builds a full map of every cell in the provisional bounds, so the new slice answers for
        // every position independently of the provisional one.
        Map<BlockPos, BlockState> resolved = new HashMap<>();
        for (BlockPos position : BlockPos.betweenClosed(provisional.minimum(),
                provisional.maximum())) {
            // betweenClosed yields a reused mutable cursor, so an immutable copy is required
            // before the position is used as a map key.
            BlockPos immutable = position.immutable();
            Map<BlockPos, BlockState> owned = changes.get(TerracedCorePartition.Key.at(
                    immutable.getX(), immutable.getY(), immutable.getZ()));
            // Owner cores without a map, or without an entry at this cell, fall back to the
            // provisional state.
            BlockState owner = owned == null ? null : owned.get(immutable);
            resolved.put(immutable, owner == null
                    ? provisional.getBlockState(immutable) : owner);
        }
        return new SupplementalBlockStateContract.BoundedNoLoadSlice(
                provisional.minimum(), provisional.maximum(), resolved);
    }

    private static WorkEstimate estimateWork(TerracedFunctionalBlockPlan blocks,
                                             TerracedNativePayloadPlan payload, TerracedCorePartition partition,
                                             List<DtcNativePaletteResolver.ResolvedFloor> floors) {
        // Starts at PER_SLICE_WORK and rises to the largest value of one plus the reserved,
        // clearance and support cell counts over all functional kinds. For example, 4 reserved, 10
        // clearance and 6 support cells give 21.
        long functionalFootprint = PER_SLICE_WORK;
        for (TerracedRoadMaterials.Functional kind : TerracedRoadMaterials.Functional.values()) {
            TerraceMaterialPalette.Variant variant = blocks.materials().selectedVariant(kind);
            functionalFootprint = Math.max(functionalFootprint,
                    1L + variant.reservedOccupiedCells().size()
                            + variant.clearanceVolume().cellCount()
                            + variant.supportFootprint().cellCount());
        }
        // With a footprint of 21, the global cell factor is 16 + 42 = 58 and the cell limit is
        // 64,000,000 × 58 = 3,712,000,000.
        WorkBudget global = new WorkBudget(functionalFootprint);
        OwnerWorkBudget aggregateOwner = new OwnerWorkBudget();
        Map<TerracedCorePartition.Key, OwnerWork> ownerWork = new TreeMap<>();
        Map<Horizontal, ChunkScan> chunkCache = new HashMap<>();
        Set<String> sourceIds = new HashSet<>();
        // Each tile chunk costs 1 plus its floor count, plus the scan's own charges the first time
        // the chunk is scanned.
        for (TerracedNativeTilePlan.Chunk chunk : payload.tileChunks()) {
            global.references(1L + scanAt(blocks, payload, chunkCache, chunk.x(),
                    chunk.z(), global).floors().size());
        }
        // Each floor costs 2 per bound default, then 3 plus the floor count of its chunk. Scans
        // are cached, so repeated chunks add no scan charge.
        for (DtcNativePaletteResolver.ResolvedFloor floor : floors) {
            global.references(product(2L, floor.boundSourceDefaults().size()));
            sourceIds.addAll(floor.boundSourceDefaults().keySet());
            TerracedNativePayloadPlan.PartCall call = Objects.requireNonNull(floor,
                    "prepared native floor").call();
            global.references(PER_RETAINED_WORK + scanAt(blocks, payload, chunkCache,
                    call.chunk().x(), call.chunk().z(), global).floors().size());
        }
        // Adds 3 references for each distinct source id across all floors.
        global.references(product(PER_CHUNK_WORK / 2L, sourceIds.size()));
        for (TerracedCorePartition.Core core : partition.cores().values()) {
            global.references(1L);
            global.slice(core.sliceCellCount());
            // Each core has its own owner budget: 1 reference, 2 per source id, and 12 cell units
            // per slice cell. The same chunk and retained charges are mirrored into the global
            // budget at different prices.
            OwnerWorkBudget owner = new OwnerWorkBudget();
            owner.references(1L);
            owner.references(product(2L, sourceIds.size()));
            owner.slice(core.sliceCellCount());
            BlockPos first = core.sliceMinimum();
            BlockPos last = core.sliceMaximum();
            // Walks every chunk column that the slice touches, using the same floorDiv ranges that
            // compose() uses.
            for (int chunkX = Math.floorDiv(first.getX(), 16);
                    chunkX <= Math.floorDiv(last.getX(), 16); chunkX++) {
                for (int chunkZ = Math.floorDiv(first.getZ(), 16);
                        chunkZ <= Math.floorDiv(last.getZ(), 16); chunkZ++) {
                    ChunkScan scan = scanAt(blocks, payload, chunkCache, chunkX,
                            chunkZ, global);
                    global.chunk(scan.writes(), scan.verifies(), scan.retained().size(),
                            scan.floors().size());
                    owner.chunk(scan.writes(), scan.verifies(), scan.retained().size(),
                            scan.floors().size());
                    for (ExactTerracedFunctionalGeometryClosure.ProtectedVolume volume : scan.retained()) {
                        // Clips each retained volume to the slice, the volume itself and this
                        // chunk column. For example, slice x 10..40, volume x 0..20 and chunk 1 (x
                        // 16..31) give x 16..20, which is 5 columns.
                        int minX = Math.max(Math.max(first.getX(), volume.minimum().x()),
                                Math.multiplyExact(chunkX, 16));
                        int maxX = Math.min(Math.min(last.getX(), volume.maximum().x()),
                                Math.addExact(Math.multiplyExact(chunkX, 16), 15));
                        int minZ = Math.max(Math.max(first.getZ(), volume.minimum().z()),
                                Math.multiplyExact(chunkZ, 16));
                        int maxZ = Math.min(Math.min(last.getZ(), volume.maximum().z()),
                                Math.addExact(Math.multiplyExact(chunkZ, 16), 15));
                        // Y is clipped only to the slice and the volume, because chunk columns
                        // have no vertical bound here.
                        int minY = Math.max(first.getY(), volume.minimum().y());
                        int maxY = Math.min(last.getY(), volume.maximum().y());
                        if (minX <= maxX && minY <= maxY && minZ <= maxZ) {
                            // Counts the cells of the clipped box. product rejects overflow, and
                            // an empty box is skipped by the test above.
                            long volumeCells = product(product((long) maxX - minX + 1L,
                                    (long) maxY - minY + 1L), (long) maxZ - minZ + 1L);
                            global.retained(volumeCells);
                            owner.retained(volumeCells);
                        }
                    }
                }
            }
            // Each owner's total also goes into an aggregate budget, which applies the same
            // per-owner limits to the sum over all owners.
            OwnerWork snapshot = owner.snapshot();
            aggregateOwner.add(snapshot);
            ownerWork.put(core.key(), snapshot);
        }
        // Global references and cells, the per-owner costs and the aggregate are fixed here and
        // returned by the public work getters.
        return new WorkEstimate(global.references, global.cells, global.cellLimit,
                Map.copyOf(ownerWork), aggregateOwner.snapshot());
    }

    private static ChunkScan scanAt(TerracedFunctionalBlockPlan blocks,
                                    TerracedNativePayloadPlan payload, Map<Horizontal, ChunkScan> cache,
                                    int chunkX, int chunkZ, WorkBudget budget) {
        // Scans are memoised per chunk. Only the first visit charges 1 plus the directory size to
        // the supplied budget.
        Horizontal key = new Horizontal(chunkX, chunkZ);
        ChunkScan cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        budget.references(1L);
        Optional<TerracedFunctionalBlockPlan.CompiledChunk> compiled =
                blocks.chunkAt(chunkX, chunkZ);
        List<TerracedNativePayloadPlan.PartCall> directory =
                payload.partCallsAt(chunkX, chunkZ);
        budget.references(directory.size());
        // A chunk with no compiled block data counts as zero writes and zero verifies, but its
        // retained volumes and floors still count.
        ChunkScan scan = new ChunkScan(
                compiled.map(value -> value.writes().size()).orElse(0),
                compiled.map(value -> value.verifyCells().size()).orElse(0),
                blocks.retainedVolumesAt(chunkX, chunkZ),
                directory);
        cache.put(key, scan);
        return scan;
    }

    /**
     * Cache key for chunk scans.
     */
    private record Horizontal(int x, int z) {
    }

    /**
     * Counts and lists read once per chunk: writes, verifies, retained volumes and the part-call
     * directory.
     */
    private record ChunkScan(int writes, int verifies,
                             List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> retained,
                             List<TerracedNativePayloadPlan.PartCall> floors) {
    }

    /**
     * Totals fixed at construction. allOwnerWork is the sum of all entries in ownerCosts.
     */
    private record WorkEstimate(long references, long cells, long cellLimit,
            Map<TerracedCorePartition.Key, OwnerWork> ownerCosts, OwnerWork allOwnerWork) {
    }

    /**
     * Reference and cell totals of one owner, or of the aggregate over all owners.
     */
    private record OwnerWork(long references, long cells) {
    }

    /** Independent owner-scoped work budget. */
    private static final class OwnerWorkBudget {
        /**
         * Owner cells cost a fixed 12 units each. The limit 768,000,000 equals 64,000,000 × 12.
         */
        private static final long CELL_FACTOR = 12L;
        private static final long CELL_LIMIT = 768_000_000L;
        private long references;
        private long cells;

        private void references(long amount) {
            // Written as amount <= limit - references so the check itself cannot overflow.
            // Negative amounts are also rejected.
            require(amount >= 0L && amount <= MAX_REFERENCE_WORK - references,
                    "Expected owner additional reference-work budget exceeded");
            references += amount;
        }

        private void cells(long amount) {
            require(amount >= 0L && amount <= CELL_LIMIT - cells,
                    "Expected owner additional cell-work budget exceeded");
            cells += amount;
        }

        /**
         * Each mutable slice cell is charged the fixed owner cell factor.
         */
        private void slice(long mutableCells) {
            cells(product(mutableCells, CELL_FACTOR));
        }

        /**
         * Owner chunk price: 3 + writes + verifies + 2 per retained volume + 6 per floor. For
         * example, 10 writes, 5 verifies, 2 volumes and 3 floors cost 40.
         */
        private void chunk(long writes, long verifies, long retained, long floors) {
            references(3L);
            references(writes);
            references(verifies);
            references(product(2L, retained));
            references(product(PER_CHUNK_WORK, floors));
        }

        /**
         * Each clipped retained cell costs 3 owner references.
         */
        private void retained(long volumeCells) {
            references(product(PER_SLICE_WORK, volumeCells));
        }

        /**
         * Used on the aggregate, so the sum over all owners must also stay within
         * MAX_REFERENCE_WORK and CELL_LIMIT.
         */
        private void add(OwnerWork value) {
            references(value.references());
            cells(value.cells());
        }

        private OwnerWork snapshot() {
            return new OwnerWork(references, cells);
        }
    }

    /** Global work budget priced by the largest bound functional footprint. */
    private static final class WorkBudget {
        private final long cellFactor;
        private final long cellLimit;
        private long references;
        private long cells;

        /**
         * The footprint must lie between 3 and 1537, so the cell factor ranges from 16 + 6 = 22 to
         * 16 + 3074 = 3090, and the limit is 64,000,000 times that factor.
         */
        private WorkBudget(long maximumBoundStandardFootprintCells) {
            require(maximumBoundStandardFootprintCells >= PER_SLICE_WORK
                            && maximumBoundStandardFootprintCells <= 1537L,
                    "Invalid bound functional footprint cost");
            this.cellFactor = Math.addExact(DENSE_WORK_PASSES,
                    product(2L, maximumBoundStandardFootprintCells));
            this.cellLimit = product(64_000_000L, cellFactor);
        }

        /**
         * Same overflow-free form as the owner budget, measured against the global reference
         * ceiling.
         */
        private void references(long amount) {
            require(amount >= 0L && amount <= MAX_REFERENCE_WORK - references,
                    "Core agreement total reference-work budget exceeded");
            references += amount;
        }

        private void cells(long amount) {
            require(amount >= 0L && amount <= cellLimit - cells,
                    "Core agreement total cell-work budget exceeded");
            cells += amount;
        }

        private void slice(long mutableCells) {
            cells(product(mutableCells, cellFactor));
        }

        /**
         * Global chunk price: 4 + 4 × writes + 2 × verifies + 3 per retained volume + 6 per floor.
         * For example, 10, 5, 2 and 3 cost 78.
         */
        private void chunk(long writes, long verifies, long retained, long floors) {
            references(1L + PER_SLICE_WORK);
            references(product(4L, writes));
            references(product(2L, verifies));
            references(product(PER_RETAINED_WORK, retained));
            references(product(PER_CHUNK_WORK, floors));
        }

        /**
         * Each clipped retained cell costs 2 global references.
         */
        private void retained(long volumeCells) {
            references(product(2L, volumeCells));
        }
    }

    /**
     * Rejects negative operands and products above Long.MAX_VALUE, and returns 0 when either side
     * is 0. For example, product(64_000_000, 3090) is 197,760,000,000.
     */
    private static long product(long left, long right) {
        require(left >= 0L && right >= 0L && (left == 0L || right <= Long.MAX_VALUE / left),
                "Core agreement workload arithmetic overflow");
        return left * right;
    }

    /**
     * Copies a list only when its declared size and its actual iteration agree, all items are
     * non-null and the size is within the bound. This guards against lists whose size() and
     * iterator disagree.
     */
    private static <T> List<T> boundedSnapshot(List<T> source, int maximumCount,
                                               String name) {
        Objects.requireNonNull(source, name);
        require(maximumCount >= 0 && maximumCount <= MAX_NATIVE_FLOORS,
                "Invalid core agreement snapshot bound");
        int declared = source.size();
        require(declared >= 0 && declared <= maximumCount,
                "Core agreement " + name + " count budget");
        // Initial capacity is at most 256, so a large declared size does not preallocate before
        // its items are seen.
        List<T> values = new ArrayList<>(Math.min(declared, 256));
        Iterator<T> actual = source.iterator();
        while (actual.hasNext()) {
            require(values.size() < maximumCount && values.size() < declared,
                    "Core agreement " + name + " actual traversal exceeds its"
                            + " declared count or budget");
            values.add(Objects.requireNonNull(actual.next(), name + " item"));
        }
        require(values.size() == declared, "Core agreement " + name + " declared/actual"
                + " count differs");
        return List.copyOf(values);
    }

    /**
     * Hashes one length-prefixed serialized state per cell in core bounds, in betweenClosed order.
     * Callers on both sides use this same method, so their digests are comparable.
     */
    private static String digestCore(TerracedCorePartition.Core core,
            SupplementalBlockStateContract.BoundedNoLoadSlice slice) {
        Digest digest = new Digest();
        // Caches serialization per state instance, so repeated states are serialized once.
        Map<BlockState, String> stateText = new IdentityHashMap<>();
        for (BlockPos position : BlockPos.betweenClosed(core.minimum(), core.maximum())) {
            digest.text(stateText.computeIfAbsent(slice.getBlockState(position),
                    BlockStateParser::serialize));
        }
        return digest.finish();
    }

    /**
     * Compares the natural output's registry root with a fresh registry capture each time it is
     * called.
     */
    private void requireRegistry() {
        require(natural.activeRegistryRootSha256().equals(ActiveBlockRegistrySnapshot.capture()
                .rootSha256()), "Prepared core registry epoch changed");
    }

    /**
     * Re-verifies every merged default binding against the current state.
     */
    private void requireSourceDefaults() {
        sourceDefaults.values()
                .forEach(DtcNativeSourceStateContract.BoundSourceState::verifyCurrent);
    }

    private static void mergeDefaultBinding(
            Map<String, DtcNativeSourceStateContract.BoundSourceState> values,
            String sourceId, DtcNativeSourceStateContract.BoundSourceState binding) {
        // The binding must belong to the source id it is filed under, and it must use the bound
        // default.
        require(sourceId.equals(binding.source()) && binding.usesBoundDefault(),
                "Invalid native source default owner");
        DtcNativeSourceStateContract.BoundSourceState previous = values.get(sourceId);
        // A repeated source id must bind the same state instance with the same canonical text. The
        // first binding is kept, and later equal ones are only verified.
        require(previous == null || (previous.state() == binding.state()
                        && previous.canonicalState().equals(binding.canonicalState())),
                "Mixed native source default bindings: " + sourceId);
        binding.verifyCurrent();
        if (previous == null) {
            values.put(sourceId, binding);
        }
    }

    public TerracedCorePartition partition() {
        return partition;
    }

    public String basisRootSha256() {
        return basisRoot;
    }

    /**
     * Reports the global totals priced at construction. These getters do not recompute anything.
     */
    public long preparedReferenceWork() {
        return workEstimate.references();
    }

    public long preparedCellWork() {
        return workEstimate.cells();
    }

    /**
     * Sum over all owner budgets, priced separately from the global budget.
     */
    public long preparedExpectedOwnerReferenceWork() {
        return workEstimate.allOwnerWork().references();
    }

    public long preparedExpectedOwnerCellWork() {
        return workEstimate.allOwnerWork().cells();
    }

    /** Recomputed final states of one selected owner; it grants no write capability. */
    public static final class ExpectedOwner {
        /**
         * The originating result. Basis and agreement roots are read from it.
         */
        private final Result agreement;
        private final TerracedCorePartition.Core core;
        /**
         * Full slice with all agreed changes applied, including the halo beyond the core bounds.
         */
        private final SupplementalBlockStateContract.BoundedNoLoadSlice finalStates;
        private final String coreRoot;
        private final OwnerWork work;

        private ExpectedOwner(Result agreement, TerracedCorePartition.Core core,
                              SupplementalBlockStateContract.BoundedNoLoadSlice finalStates,
                              String coreRoot, OwnerWork work) {
            this.agreement = agreement;
            this.core = core;
            this.finalStates = finalStates;
            this.coreRoot = coreRoot;
            this.work = work;
        }

        public TerracedCorePartition.Key key() {
            return core.key();
        }

        public BlockPos coreMinimum() {
            return core.minimum();
        }

        public BlockPos coreMaximum() {
            return core.maximum();
        }

        public SupplementalBlockStateContract.BoundedNoLoadSlice finalSlice() {
            return finalStates;
        }

        public String basisRootSha256() {
            return agreement.basis;
        }

        public String agreementRootSha256() {
            return agreement.root;
        }

        public String coreRootSha256() {
            return coreRoot;
        }

        public long preparedReferenceWork() {
            return work.references();
        }

        public long preparedCellWork() {
            return work.cells();
        }

        /**
         * Matches expectedOwner, which captures the registry twice through requireRegistry.
         */
        public int registryCaptureCount() {
            return 2;
        }

        /**
         * Fixed answers that do not depend on the selected owner.
         */
        public boolean includesBlockEntityNbt() {
            return false;
        }

        public boolean nativeHelpersExecuted() {
            return false;
        }

        public boolean requiresNativeHelperCompletion() {
            return true;
        }

        public boolean requiresSavedWorldEndState() {
            return true;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        public boolean runtimeEligible() {
            return false;
        }
    }

    /** Complete owner agreement result; it carries no block entity NBT. */
    public static final class Result {
        /**
         * The creating agreement. Consumers compare it by reference to refuse results from other
         * agreements.
         */
        private final DtcTerracedCoreAgreement owner;
        private final String basis;
        private final String root;
        private final int cores;
        private final int changed;
        /**
         * Digest of each core's final cells, keyed by owner.
         */
        private final Map<TerracedCorePartition.Key, String> coreRoots;
        /**
         * Only cells whose resolved state differed from the provisional slice. Every core has an
         * entry, possibly empty.
         */
        private final Map<TerracedCorePartition.Key, Map<BlockPos, BlockState>> changes;
        private final Set<String> requiredSpans;
        private final List<TerracedTunnelShell.TunnelRequirement> requiredTunnels;

        private Result(DtcTerracedCoreAgreement owner, String basis, String root, int cores,
                int changed, Map<TerracedCorePartition.Key, String> coreRoots,
                Map<TerracedCorePartition.Key, Map<BlockPos, BlockState>> changes,
                Set<String> requiredSpans,
                List<TerracedTunnelShell.TunnelRequirement> requiredTunnels) {
            this.owner = owner;
            this.basis = basis;
            this.root = root;
            this.cores = cores;
            this.changed = changed;
            // Map.copyOf, Set.copyOf and List.copyOf give unmodifiable copies and reject null keys
            // and values.
            this.coreRoots = Map.copyOf(coreRoots);
            this.changes = Map.copyOf(changes);
            this.requiredSpans = Set.copyOf(requiredSpans);
            this.requiredTunnels = List.copyOf(requiredTunnels);
        }

        public String basisRootSha256() {
            return basis;
        }

        public String rootSha256() {
            return root;
        }

        public int coreCount() {
            return cores;
        }

        public int changedStateCount() {
            return changed;
        }

        public Map<TerracedCorePartition.Key, String> coreRootsSha256() {
            return coreRoots;
        }

        public Map<TerracedCorePartition.Key, Map<BlockPos, BlockState>> changedOwnerStates() {
            return changes;
        }

        public Set<String> requiredActualSpanRootsSha256() {
            return requiredSpans;
        }

        public List<TerracedTunnelShell.TunnelRequirement> requiredActualTunnelEndStates() {
            return requiredTunnels;
        }

        /**
         * Fixed answers, as on ExpectedOwner.
         */
        public boolean requiresNativeHelperCompletion() {
            return true;
        }

        public boolean requiresSavedWorldEndState() {
            return true;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        public boolean runtimeEligible() {
            return false;
        }
    }

    /**
     * Field order x, z, y matches compareTo, which orders by x, then z, then offset Y. For
     * example, (0, 1, 64) sorts before (0, 2, -64).
     */
    private record FloorKey(int x, int z, int y) implements Comparable<FloorKey> {
        static FloorKey of(DtcNativePaletteResolver.ResolvedFloor floor) {
            return new FloorKey(floor.call().chunk().x(), floor.call().chunk().z(),
                    floor.call().worldOffsetY());
        }

        @Override
        public int compareTo(FloorKey other) {
            int value = Integer.compare(x, other.x);
            if (value == 0) {
                value = Integer.compare(z, other.z);
            }
            return value == 0 ? Integer.compare(y, other.y) : value;
        }
    }

    /**
     * Wraps one SHA-256 instance. Every Java platform must provide SHA-256, so the
     * missing-algorithm case is treated as impossible.
     */
    private static final class Digest {
        private final MessageDigest digest;

        Digest() {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new AssertionError(exception);
            }
        }

        /**
         * Writes the int as four big-endian bytes. For example, 300 becomes 00 00 01 2C.
         */
        void number(int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }

        /**
         * The UTF-8 byte length is written before the bytes, so "ab" then "c" hashes differently
         * from "a" then "bc".
         */
        void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            number(bytes.length);
            digest.update(bytes);
        }

        /**
         * Returns the digest as 64 lowercase hex characters. The instance should not be used after
         * this call.
         */
        String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }

    /**
     * Every failed check in this class, including registry and state changes, surfaces as
     * IllegalArgumentException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
