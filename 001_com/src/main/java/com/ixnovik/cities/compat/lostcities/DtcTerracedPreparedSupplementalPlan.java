/*
 * Turns a compiled terraced city plan and its core agreement into a read-only, hash-bound
 * description of every supplemental block target, grouped per chunk; nothing here writes to a
 * world. The constructor checks budgets, walks each chunk's functional writes into position-sorted
 * final states, and folds them into per-chunk and whole-plan SHA-256 roots that all share one
 * basis prefix. prepareExecution then pairs that result with a native-helper call plan and
 * per-floor expectations. It splits the V5 chunks into native and supplemental-only prepared
 * chunks, and returns them as an inert directory. Any mismatch or budget overrun throws
 * IllegalArgumentException.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedTunnelShell.TunnelRequirement;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5.ChunkExecution;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5.ChunkPosition;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5Compiler;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

/** Analytical supplemental materialization plan; it authorizes no world writes. */
public final class DtcTerracedPreparedSupplementalPlan {
    /**
     * Hashed first by every digest, so roots from a different schema can never coincide with
     * these.
     */
    public static final String SCHEMA = "dtc-cities:terraced-prepared-supplemental:v1";
    /** Aggregate target cell budget. */
    public static final long MAX_TARGET_CELLS = 4_000_000;
    /**
     * Sorts targets by Y, then X, then Z; for example (5,1,0) comes before (0,2,0) because its Y
     * is lower, and this order fixes both the digest input and orderedTargets.
     */
    private static final java.util.Comparator<BlockPos> ORDER = java.util.Comparator.<BlockPos>comparingInt(BlockPos::getY)
            .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ);

    private final TerracedCityExecutionPlanV5Compiler.Compilation compilation;
    private final DtcPreparedNativeEnvironment preparedEnvironment;
    /**
     * Keyed in ChunkPosition's natural order through a TreeMap, so chunk iteration and the plan
     * root do not depend on the V5 chunk list order.
     */
    private final Map<ChunkPosition, Slice> chunks;
    private final String payloadRoot;
    private final String registryRoot;
    private final String agreementBasisRoot;
    private final String agreementRoot;
    /**
     * Whole-plan digest over the basis, the chunk count and each chunk's coordinates and slice
     * root, in V5 chunk order.
     */
    private final String root;
    private final Set<String> requiredSpans;
    private final List<TunnelRequirement> requiredTunnels;
    /**
     * Equals the number of functional write actions walked, which the constructor requires to
     * match the plan's declared recipe cells.
     */
    private final long targetCount;
    /**
     * Number of targets whose final state is a different instance from the compiled action state;
     * it must equal the agreement's changed-state count.
     */
    private final int changedCount;

    private DtcTerracedPreparedSupplementalPlan(
            DtcTerracedCoreAgreement.SupplementalSource source
    ) {
        Objects.requireNonNull(source, "private-origin supplemental source");
        this.compilation = source.compilation();
        this.preparedEnvironment = source.preparedEnvironment();
        DtcTerracedCoreAgreement.Result agreement = source.result();
        this.payloadRoot = source.payloadRoot();
        this.registryRoot = source.registryRoot();
        this.agreementBasisRoot = agreement.basisRootSha256();
        this.agreementRoot = agreement.rootSha256();
        this.requiredSpans = agreement.requiredActualSpanRootsSha256();
        this.requiredTunnels = agreement.requiredActualTunnelEndStates();
        TerracedCityExecutionPlanV5 plan = compilation.plan();
        // Checks the aggregate bounds before any per-chunk work: no more than 8192 chunks and no
        // more than MAX_TARGET_CELLS declared cells.
        require(plan.chunks().size() <= 8192
                        && plan.declaredRecipeCells() <= MAX_TARGET_CELLS,
                "Prepared supplemental aggregate budget exceeded"
        );
        // First pass only checks counts: each chunk's compiled write list must be exactly as long
        // as V5 declares and at most 65536. A chunk with no functional entry counts as zero
        // writes.
        for (ChunkExecution execution : plan.chunks()) {
            int sourceWrites = compilation.functionalBlocks()
                    .chunkAt(execution.position().x(), execution.position().z())
                    .map(chunk -> chunk.writes().size())
                    .orElse(0);
            require(sourceWrites == execution.declaredRecipeCells()
                            && sourceWrites <= 65536,
                    "Prepared supplemental source/V5 count or per-chunk budget differs"
            );
        }

        // Caches serialized state strings by instance, so each distinct BlockState is serialized
        // once across all chunks.
        IdentityHashMap<BlockState, String> stateNames = new IdentityHashMap<>();
        Map<ChunkPosition, Slice> ordered = new TreeMap<>();
        long targets = 0;
        int changed = 0;
        // Starts the plan root from the same basis as every chunk root, then the chunk count, so a
        // dropped or added chunk changes the root.
        Digest digest = basisDigest();
        digest.number(plan.chunks().size());
        for (ChunkExecution execution : plan.chunks()) {
            int x = execution.position().x();
            int z = execution.position().z();
            Optional<TerracedFunctionalBlockPlan.CompiledChunk> functional = compilation.functionalBlocks()
                    .chunkAt(x, z);
            List<TerracedFunctionalBlockPlan.BlockAction> writes = functional
                    .map(TerracedFunctionalBlockPlan.CompiledChunk::writes)
                    .orElse(List.of());
            // Uses the Y, X, Z comparator, so duplicate detection and the target order both rely
            // on full coordinate equality.
            TreeMap<BlockPos, BlockState> actual = new TreeMap<>(ORDER);
            for (TerracedFunctionalBlockPlan.BlockAction action : writes) {
                targets += 1;
                // Checked on every action rather than only after the loop, so an oversized
                // compilation fails before building maps past the budget.
                require(targets <= MAX_TARGET_CELLS, "Prepared supplemental cell traversal budget exceeded");
                ExactTerracedFunctionalGeometryClosure.CellPosition position = action.source().position();
                // An action must lie in the chunk being processed and inside the plan's Y range;
                // otherwise it would land in another chunk's slice or outside the world identity.
                require(position.chunkX() == x && position.chunkZ() == z
                                && plan.identity().containsY(position.y()),
                        "Prepared supplemental action escaped its own chunk/dimension");
                // The agreement source decides the final state, which may differ from the state
                // the compiler attached to the action.
                BlockState state = source.finalState(action);
                // Rejects any final state that carries a block entity, contains fluid or emits
                // light.
                require(!state.hasBlockEntity() && state.getFluidState().isEmpty()
                                && state.getLightEmission() == 0,
                        "Prepared supplemental state is not dry, unpowered and blockentity-free");
                // Reference comparison; Minecraft block states are shared instances, so a
                // different reference means a different state.
                if (state != action.state().state()) {
                    changed += 1;
                }
                // put returns the previous value, so a non-null result means two actions targeted
                // the same block position.
                require(actual.put(new BlockPos(position.x(), position.y(), position.z()), state) == null,
                        "Duplicate prepared supplemental target");
            }

            // The sorted map serves as both the position set and the expected-writes map for the
            // observation surface, tied to this chunk's V5 root.
            DtcNativeDriverObservationScope.ExactSurfacePlan surface = DtcNativeDriverObservationScope.ExactSurfacePlan.conditional(
                    execution.canonicalRootSha256(), actual.keySet(), actual);
            // Snapshots the sorted entries as immutable key/value pairs, so the slice does not
            // hold live TreeMap entries.
            List<Map.Entry<BlockPos, BlockState>> orderedActual = actual.entrySet().stream()
                    .map(entry -> Map.<BlockPos, BlockState>entry(entry.getKey(), entry.getValue())).toList();
            // Chunk digest absorbs the shared basis, then x and z, the V5 chunk root, the target
            // count and each target's coordinates and serialized state. For chunk (1, -2), -2 is
            // written as the four bytes FF FF FF FE.
            Digest chunkDigest = basisDigest();
            chunkDigest.number(x);
            chunkDigest.number(z);
            chunkDigest.text(execution.canonicalRootSha256());
            chunkDigest.number(actual.size());
            for (Map.Entry<BlockPos, BlockState> entry : orderedActual) {
                chunkDigest.number(entry.getKey().getX());
                chunkDigest.number(entry.getKey().getY());
                chunkDigest.number(entry.getKey().getZ());
                chunkDigest.text(stateNames.computeIfAbsent(entry.getValue(), BlockStateParser::serialize));
            }
            // Chunks with no functional entry still get a slice with no targets and no verify
            // cells, plus whatever retained volumes exist at that position.
            Slice slice = new Slice(
                    x, z, surface, orderedActual,
                    functional.map(TerracedFunctionalBlockPlan.CompiledChunk::verifyCells).orElse(List.of()),
                    compilation.functionalBlocks().retainedVolumesAt(x, z), chunkDigest.finish()
            );
            // Guards against the V5 plan listing the same chunk position twice; this also makes
            // chunks.size() equal to the V5 chunk count.
            require(ordered.putIfAbsent(execution.position(), slice) == null,
                    "Duplicate prepared supplemental chunk");
            digest.number(x);
            digest.number(z);
            digest.text(slice.rootSha256());
        }
        // Ties the walk back to the compiler's declaration and the agreement, after all per-chunk
        // checks have passed.
        require(targets == plan.declaredRecipeCells() && changed == agreement.changedStateCount(),
                "Prepared supplemental targets omit compiler writes or agreed changed states");
        this.chunks = Collections.unmodifiableMap(ordered);
        this.targetCount = targets;
        this.changedCount = changed;
        this.root = digest.finish();
    }

    static DtcTerracedPreparedSupplementalPlan fromAgreement(
            DtcTerracedCoreAgreement.SupplementalSource source
    ) {
        return new DtcTerracedPreparedSupplementalPlan(source);
    }

    /**
     * Returns a fresh SHA-256 builder preloaded with the schema and all upstream roots. Each chunk
     * root and the plan root begin with it, so changing any upstream root changes every one of
     * them.
     */
    private Digest basisDigest() {
        Digest digest = new Digest();
        digest.text(SCHEMA);
        digest.text(v5PlanRootSha256());
        digest.text(compilation.functionalBlocks().rootSha256());
        digest.text(payloadRoot);
        digest.text(registryRoot);
        digest.text(agreementBasisRoot);
        digest.text(agreementRoot);
        return digest;
    }

    /**
     * Binds this exact analytical plan to its already-complete native-helper
     * call directory and per-floor prepared expectations. The public result is
     * still only an inert directory: no world target is touched here.
     */
    ExecutionDirectory prepareExecution(
            TerracedNativePartCallPlanV2 nativePlan,
            Map<ChunkPosition, List<DtcNativePartWriteVerifier.PreparedExpectation>> expectations
    ) {
        Objects.requireNonNull(nativePlan, "exact native call directory");
        Objects.requireNonNull(expectations, "complete prepared native chunk inventory");
        // Rejects a native plan compiled from a different payload root, one with more than 4096
        // calls, or an expectation map covering a different number of chunks.
        require(nativePlan.sourcePayloadPlanRootSha256().equals(payloadRoot)
                        && nativePlan.callCount() <= 4096
                        && expectations.size() == nativePlan.chunkCount(),
                "Terraced execution native root/count or existing arena bound differs");

        Map<ChunkPosition, TerracedNativePartCallPlanV2.ChunkCalls> nativeByChunk = new TreeMap<>();
        long observedFloors = 0;
        DtcPreparedNativeEnvironment nativeEnvironment = requirePreparedEnvironment();
        // Indexes native calls by chunk and checks each chunk's expectation list against its
        // calls, one expectation per call.
        for (TerracedNativePartCallPlanV2.ChunkCalls native2 : nativePlan.chunks()) {
            ChunkPosition position = new ChunkPosition(native2.position().x(), native2.position().z());
            require(nativeByChunk.putIfAbsent(position, native2) == null,
                    "Repeated prepared native chunk");
            List<DtcNativePartWriteVerifier.PreparedExpectation> chunkExpectations =
                    Objects.requireNonNull(expectations.get(position), "missing prepared native chunk");
            require(chunkExpectations.size() == native2.calls().size(),
                    "Prepared native floor count differs");
            for (DtcNativePartWriteVerifier.PreparedExpectation expectation : chunkExpectations) {
                Objects.requireNonNull(expectation, "prepared native floor");
                // Identity comparison: each expectation must have been prepared against this exact
                // environment instance, not just an equal one.
                require(expectation.environment() == nativeEnvironment,
                        "Terraced native expectation environment differs from the original core agreement");
                observedFloors += 1;
                // Checked during the walk so an oversized expectation inventory stops at the 4096
                // bound.
                require(observedFloors <= 4096,
                        "Terraced native expectation traversal exceeds the existing arena bound");
            }
        }
        // Equal key sets plus the matching size check above mean expectations have no extra
        // chunks; the floor total must equal the declared call count.
        require(nativeByChunk.keySet().equals(expectations.keySet())
                        && observedFloors == nativePlan.callCount(),
                "Terraced execution omits/adds native chunks or floors");

        Map<ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeExecutions =
                new TreeMap<>();
        Map<ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk> supplemental =
                new TreeMap<>();
        // Partitions V5 chunks by whether they have native tile actions; a chunk with none must
        // have no native calls and is prepared as supplemental-only.
        for (ChunkExecution execution : compilation.plan().chunks()) {
            ChunkPosition position = execution.position();
            TerracedNativePartCallPlanV2.ChunkCalls native2 = nativeByChunk.get(position);
            if (execution.nativeTileActions().isEmpty()) {
                require(native2 == null,
                        "Supplemental-only V5 chunk contains native calls");
                supplemental.put(position, DtcTerracedSupplementalChunkExecutor.PreparedChunk.prepare(
                        execution, this));
                continue;
            }
            require(native2 != null,
                    "Native V5 chunk has no actual native call closure");
            // Passes the expectation list for this position, which the earlier loop proved present
            // and sized to the call list.
            nativeExecutions.put(position, DtcTerracedNativeChunkExecutor.PreparedChunk.prepareWithTerracedInput(
                    execution, native2, expectations.get(position), this));
        }
        // Every native call chunk must match a V5 native chunk, and the two maps together must
        // cover every prepared slice, so no V5 chunk is skipped.
        require(nativeExecutions.keySet().equals(nativeByChunk.keySet())
                        && nativeExecutions.size() + supplemental.size() == chunks.size(),
                "Terraced execution directory is not the complete disjoint V5 closure");
        return new ExecutionDirectory(this, Collections.unmodifiableMap(nativeExecutions),
                Collections.unmodifiableMap(supplemental), observedFloors);
    }

    /**
     * Inert supplemental/native chunk directory; it authorizes no
     * materialization.
     */
    public static final class ExecutionDirectory {
        /**
         * Holds the plan these chunks were prepared against, so callers can reach its roots and
         * slices.
         */
        private final DtcTerracedPreparedSupplementalPlan plan;
        private final Map<ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks;
        private final Map<ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk>
                supplementalChunks;
        /**
         * Total floors observed across all native chunks, which prepareExecution proved equal to
         * the native plan's call count.
         */
        private final long nativeCalls;

        private ExecutionDirectory(
                DtcTerracedPreparedSupplementalPlan plan,
                Map<ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks,
                Map<ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk> supplementalChunks,
                long nativeCalls
        ) {
            this.plan = plan;
            this.nativeChunks = nativeChunks;
            this.supplementalChunks = supplementalChunks;
            this.nativeCalls = nativeCalls;
        }

        public DtcTerracedPreparedSupplementalPlan plan() {
            return plan;
        }

        public Map<ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks() {
            return nativeChunks;
        }

        public Map<ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk>
                supplementalChunks() {
            return supplementalChunks;
        }

        public long nativeCallCount() {
            return nativeCalls;
        }

        /**
         * The two maps share no key, since each V5 chunk goes into exactly one of them, so this
         * sum equals the plan's chunk count.
         */
        public int chunkCount() {
            return nativeChunks.size() + supplementalChunks.size();
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Fails with IllegalArgumentException if the agreement source supplied no prepared
     * environment; prepareExecution calls this before any chunk checks.
     */
    DtcPreparedNativeEnvironment requirePreparedEnvironment() {
        require(preparedEnvironment != null,
                "Analytical supplemental plan has no source-prepared native execution environment");
        preparedEnvironment.rootSha256();
        return preparedEnvironment;
    }

    public TerracedCityExecutionPlanV5Compiler.Compilation compilation() { return compilation; }
    public TerracedFunctionalBlockPlan functionalBlocks() { return compilation.functionalBlocks(); }
    public Map<ChunkPosition, Slice> chunks() { return chunks; }

    /**
     * Returns empty for any chunk outside the V5 plan, including chunks the plan lists but that
     * have no targets are still present.
     */
    public Optional<Slice> chunkAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(chunks.get(new ChunkPosition(chunkX, chunkZ)));
    }

    /**
     * Throws IllegalArgumentException for a chunk with no slice.
     */
    public Slice requireChunk(int chunkX, int chunkZ) {
        return chunkAt(chunkX, chunkZ).orElseThrow(() -> new IllegalArgumentException(
                "Chunk is outside the prepared supplemental closure"));
    }

    public String v5PlanRootSha256() { return compilation.plan().canonicalRootSha256(); }
    public String nativePayloadPlanRootSha256() { return payloadRoot; }
    public String activeRegistryRootSha256() { return registryRoot; }
    public String agreementBasisRootSha256() { return agreementBasisRoot; }
    public String agreementRootSha256() { return agreementRoot; }
    public String rootSha256() { return root; }
    public int minimumY() { return compilation.plan().identity().minimumY(); }
    public int maximumYExclusive() { return compilation.plan().identity().maximumYExclusive(); }
    public long targetCellCount() { return targetCount; }
    public int changedStateCount() { return changedCount; }
    public int registryCaptureCount() { return 2; }
    public Set<String> requiredActualSpanRootsSha256() { return requiredSpans; }
    public List<TunnelRequirement> requiredActualTunnelEndStates() { return requiredTunnels; }
    public boolean requiresNativeHelperCompletion() { return true; }
    public boolean requiresSavedWorldEndState() { return true; }
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }

    /**
     * Immutable per-chunk result holding the sorted targets, the observation surface built from
     * them, verify cells, retained volumes and the chunk digest.
     */
    public static final class Slice {
        private final int chunkX;
        private final int chunkZ;
        private final DtcNativeDriverObservationScope.ExactSurfacePlan surface;
        private final List<Map.Entry<BlockPos, BlockState>> orderedTargets;
        private final List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> verifies;
        private final List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> retained;
        private final String root;

        private Slice(
                int chunkX,
                int chunkZ,
                DtcNativeDriverObservationScope.ExactSurfacePlan surface,
                List<Map.Entry<BlockPos, BlockState>> orderedTargets,
                List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> verifies,
                List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> retained,
                String root
        ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.surface = surface;
            // List.copyOf makes unmodifiable copies, so the slice cannot change after construction
            // through the lists passed in.
            this.orderedTargets = List.copyOf(orderedTargets);
            this.verifies = List.copyOf(verifies);
            this.retained = List.copyOf(retained);
            this.root = root;
        }

        public int chunkX() { return chunkX; }
        public int chunkZ() { return chunkZ; }
        public String v5ChunkRootSha256() { return surface.v5ChunkRootSha256(); }
        public DtcNativeDriverObservationScope.ExactSurfacePlan surfaceInput() { return surface; }
        public Map<BlockPos, BlockState> targetStates() { return surface.expectedWrites(); }
        /** Targets in Y, X, Z order. */
        public List<Map.Entry<BlockPos, BlockState>> orderedTargets() { return orderedTargets; }
        public List<ExactTerracedFunctionalGeometryClosure.FunctionalCell> verifyCells() { return verifies; }
        public List<ExactTerracedFunctionalGeometryClosure.ProtectedVolume> retainedVolumes() {
            return retained;
        }
        /**
         * Chunk digest computed in the constructor; the plan root hashes it together with the
         * chunk coordinates.
         */
        public String rootSha256() { return root; }
        public boolean authorizesWrites() { return false; }
    }

    /**
     * All validation failures in this class go through here as IllegalArgumentException with the
     * given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /** Length-delimited lowercase SHA-256 builder using explicit integer byte order. */
    private static final class Digest {
        /**
         * Accumulates bytes across calls; finish consumes the state, so each Digest instance
         * yields exactly one root.
         */
        private final java.security.MessageDigest digest;

        Digest() {
            try {
                digest = java.security.MessageDigest.getInstance("SHA-256");
            } catch (java.security.NoSuchAlgorithmException exception) {
                // Every Java platform is required to provide SHA-256, so this branch is treated as
                // impossible.
                throw new AssertionError(exception);
            }
        }

        /**
         * Writes the int as four big-endian bytes; for example 258 becomes 00 00 01 02.
         */
        void number(int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }

        /**
         * Prefixes the UTF-8 byte length, so adjacent texts cannot shift into each other; "ab"
         * hashes as 00 00 00 02 61 62.
         */
        void text(String value) {
            byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            number(bytes.length);
            digest.update(bytes);
        }

        /**
         * HexFormat.of() produces lowercase hex, so each root is 64 lowercase characters.
         */
        String finish() {
            return java.util.HexFormat.of().formatHex(digest.digest());
        }
    }
}
