/*
 * Issues a per-chunk capability that records, for each demanded block cell of one loaded full
 * chunk, whether a foreign structure may occupy it, and can later recheck whether that record
 * still holds. capture validates its inputs and requires the caller's native structure census to
 * hash identically to a census read live from the chunk. It then turns the demand into sorted
 * in-chunk addresses, builds influence envelopes from local starts and, where possible, from piece
 * boxes of loaded remote starts, and classifies each cell. Every input, envelope and cell
 * disposition is folded into a SHA-256 root. Capability.current repeats the checks against live
 * server state, and revoke drops a server's runtime epoch so capabilities issued under it stop
 * being current.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.profile.runtime.VerifiedStructureResourceSnapshotPair;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

import org.slf4j.Logger;

public final class CurrentChunkStructureSafetyEvidenceProducer {

    /**
     * Single shared instance. The runtime epoch map and the log-once map belong to this instance,
     * so Capability.current reads the epoch back through this field.
     */
    public static final CurrentChunkStructureSafetyEvidenceProducer INSTANCE = new CurrentChunkStructureSafetyEvidenceProducer();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Caps the start and reference entries a census may hold. Both census readers return empty
     * above this, and the live reader also caps the total number of unpacked reference chunks at
     * the same figure.
     */
    private static final int MAX_STRUCTURE_ENTRIES = 512;
    /**
     * Caps the sum of piece counts over all starts of one census. The running total uses addExact,
     * so an overflow throws and is caught as an empty census.
     */
    private static final int MAX_STRUCTURE_PIECES = 4096;
    /**
     * Budget for cell-by-start probes. exceedsProbeBudget rejects a capture when demanded cells
     * times real starts would pass 1,048,576; for example, 16 real starts allow at most 65,536
     * cells.
     */
    private static final long MAX_DEMAND_INFLUENCE_PROBES = 1_048_576L;

    /**
     * Height of the band above a known remote mineshaft footprint top in which a chain or fence
     * may still extend a piece. The upper bound is the footprint's maxY plus this value.
     */
    private static final int MINESHAFT_UPWARD_INFLUENCE_MARGIN = 64;

    /** Blocks added on each horizontal side of a remote piece box. */
    private static final int REMOTE_PIECE_HORIZONTAL_MARGIN = 1;

    /**
     * Blocks added above the top of each remote piece box; the envelope's top is still clamped to
     * two below the maximum build height.
     */
    private static final int REMOTE_PIECE_UPWARD_MARGIN = 1;
    /**
     * When a remote start has more pieces than this, its piece boxes are merged into one union
     * box, so one remote start adds at most this many envelopes.
     */
    private static final int MAX_REMOTE_PIECE_ENVELOPES = 64;

    /**
     * BLOCKED is set only when an influence envelope contains the cell or an unexplained local
     * start exists; every other cell gets UNKNOWN.
     */
    enum Protection { BLOCKED, UNKNOWN }
    /**
     * ABSENT is the only value that proves no foreign structure reaches the cell; PRESENT and
     * UNKNOWN both withhold that proof.
     */
    enum ForeignInfluence { ABSENT, PRESENT, UNKNOWN }
    /**
     * Reason a capture was rejected. NONE is reserved for an issued capability, as CaptureResult
     * enforces.
     */
    enum Failure {
        NONE,
        INVALID_INPUT,
        NOT_CURRENT_FULL_CHUNK,
        INCOMPLETE_NATIVE_CENSUS,
        LIVE_CENSUS_UNAVAILABLE,
        NATIVE_CENSUS_MISMATCH,
        STRUCTURE_RESOURCES_UNAVAILABLE,
        STALE_STRUCTURE_TARGETS,
        DEMAND_OUTSIDE_CURRENT_CHUNK,
        WORK_BUDGET_EXCEEDED
    }

    /**
     * Per-cell verdict with two non-null parts. foreignAbsenceProved is the test the capability
     * applies to every listed mineshaft extension cell.
     */
    record CellDisposition(Protection protection, ForeignInfluence foreignInfluence) {
        public CellDisposition {
            protection = Objects.requireNonNull(protection, "protection");
            foreignInfluence = Objects.requireNonNull(foreignInfluence, "foreignInfluence");
        }
        boolean foreignAbsenceProved() { return foreignInfluence == ForeignInfluence.ABSENT; }
    }

    /**
     * Inclusive axis-aligned box in which one foreign structure instance is assumed to influence
     * cells. It is tagged with the identity, geometry and resource roots it was derived from and
     * carries its own root over all of these.
     */
    record InfluenceEnvelope(
            String registeredStructureId,
            ChunkKey startChunk,
            String instanceIdentityRootSha256,
            String pieceGeometryRootSha256,
            long profileRevision,
            String profilePairRootSha256,
            Optional<String> resolvedTargetSnapshotRootSha256,
            int minimumX,
            int minimumY,
            int minimumZ,
            int maximumX,
            int maximumY,
            int maximumZ,
            String rootSha256
    ) {
        /**
         * Rejects malformed roots, a profile revision below 1 and any inverted axis, so contains
         * never sees an empty range. The optional target root must be non-null and, when present,
         * well-formed.
         */
        public InfluenceEnvelope {
            ResourceId.of(Objects.requireNonNull(registeredStructureId, "registeredStructureId"));
            Objects.requireNonNull(startChunk, "startChunk");
            if (!CanonicalSha256.isSha256(instanceIdentityRootSha256)
                    || !CanonicalSha256.isSha256(pieceGeometryRootSha256) || profileRevision < 1L
                    || !CanonicalSha256.isSha256(profilePairRootSha256) || minimumX > maximumX || minimumY > maximumY
                    || minimumZ > maximumZ || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_INFLUENCE_ENVELOPE");
            }
            resolvedTargetSnapshotRootSha256 = Objects.requireNonNull(
                    resolvedTargetSnapshotRootSha256, "resolvedTargetSnapshotRootSha256");
            resolvedTargetSnapshotRootSha256.ifPresent(root -> {
                if (!CanonicalSha256.isSha256(root)) {
                    throw new IllegalArgumentException("INVALID_TARGET_SNAPSHOT_ROOT");
                }
            });
        }

        /**
         * Inclusive on both ends: an envelope spanning x 32 to 47 contains both x=32 and x=47.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minimumX && x <= maximumX
                    && y >= minimumY && y <= maximumY
                    && z >= minimumZ && z <= maximumZ;
        }

        public boolean includesPiecesFoundationAndAfterPlace() {
            return true;
        }

        public boolean currentChunkOnly() {
            return true;
        }

        public boolean chunkLoadingAuthorized() {
            return false;
        }
    }

    /**
     * Pairs either an issued capability with failure NONE, or no capability with a concrete
     * failure; any other pairing throws.
     */
    record CaptureResult(Optional<Capability> capability, Failure failure) {
        public CaptureResult {
            capability = Objects.requireNonNull(capability, "capability");
            failure = Objects.requireNonNull(failure, "failure");
            if (capability.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_SAFETY_CAPTURE_RESULT");
            }
        }
        static CaptureResult rejected(Failure failure) { return new CaptureResult(Optional.empty(), failure); }
    }

    /**
     * Holds the exact source objects of a capture along with roots derived from them. issuedFor
     * compares the sources by reference, and current recomputes the live state and compares it
     * with the stored roots.
     */
    static final class Capability {
        private final Object issueProof;
        private final MinecraftServer sourceServer;
        private final ServerLevel sourceLevel;
        private final LevelChunk sourceChunk;
        private final CurrentCityGatewaySet sourceGateways;
        private final ReopenedNativeCurrentChunkDemand sourceDemand;
        private final CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot sourceCensus;
        private final CurrentChunkStructureTargetRegistry.Snapshot sourceTargets;
        private final String structurePolicyRootSha256;
        private final String runtimeEpochRootSha256;
        private final long worldSeed;
        private final String worldIdentityRootSha256;
        private final String dimension;
        private final ChunkKey chunk;
        private final String readyIndexRootSha256;
        private final String readyGenerationRootSha256;
        private final long profileRevision;
        private final String profilePairRootSha256;
        private final String censusRootSha256;
        private final List<InfluenceEnvelope> influences;
        private final Map<Address, CellDisposition> cells;
        private final List<Address> mineshaftExtensionAbsentCells;
        private final boolean vanillaMineshaftExcavatable;
        private final String rootSha256;

        private Capability(
                Object issueProof,
                MinecraftServer sourceServer,
                ServerLevel sourceLevel,
                LevelChunk sourceChunk,
                CurrentCityGatewaySet sourceGateways,
                ReopenedNativeCurrentChunkDemand sourceDemand,
                CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot sourceCensus,
                CurrentChunkStructureTargetRegistry.Snapshot sourceTargets,
                String structurePolicyRootSha256,
                String runtimeEpochRootSha256,
                long worldSeed,
                String worldIdentityRootSha256,
                String dimensionId,
                ChunkKey chunk,
                String readyIndexRootSha256,
                String readyGenerationRootSha256,
                long profileRevision,
                String profilePairRootSha256,
                String censusRootSha256,
                List<InfluenceEnvelope> influences,
                Map<Address, CellDisposition> cells,
                List<Address> mineshaftExtensionAbsentCells,
                boolean vanillaMineshaftExcavatable,
                String rootSha256) {
            // Accepts only the private CAPABILITY_ISSUE sentinel, so only code holding it can
            // build a capability. sourceTargets may be null. The cells must be non-empty and as
            // many as the demand's unique cells. Every mineshaft extension cell must be demanded
            // and have foreign absence proved.
            if (issueProof != CAPABILITY_ISSUE || sourceServer == null || sourceLevel == null || sourceChunk == null
                    || sourceGateways == null || sourceDemand == null || sourceCensus == null
                    || structurePolicyRootSha256 == null || !CanonicalSha256.isSha256(structurePolicyRootSha256)
                    || !CanonicalSha256.isSha256(runtimeEpochRootSha256)
                    || !CanonicalSha256.isSha256(worldIdentityRootSha256)
                    || dimensionId == null || chunk == null || !CanonicalSha256.isSha256(readyIndexRootSha256)
                    || !CanonicalSha256.isSha256(readyGenerationRootSha256)
                    || profileRevision < 1L || !CanonicalSha256.isSha256(profilePairRootSha256)
                    || !CanonicalSha256.isSha256(censusRootSha256)
                    || influences == null
                    || cells == null || cells.isEmpty()
                    || cells.size() != sourceDemand.physicalSlice().uniqueCells()
                    || mineshaftExtensionAbsentCells == null
                    || mineshaftExtensionAbsentCells.stream().anyMatch(address ->
                            !cells.containsKey(address) || !cells.get(address).foreignAbsenceProved())
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_STRUCTURE_SAFETY_CAPABILITY");
            }
            this.issueProof = issueProof;
            this.sourceServer = sourceServer;
            this.sourceLevel = sourceLevel;
            this.sourceChunk = sourceChunk;
            this.sourceGateways = sourceGateways;
            this.sourceDemand = sourceDemand;
            this.sourceCensus = sourceCensus;
            this.sourceTargets = sourceTargets;
            this.structurePolicyRootSha256 = structurePolicyRootSha256;
            this.runtimeEpochRootSha256 = runtimeEpochRootSha256;
            this.worldSeed = worldSeed;
            this.worldIdentityRootSha256 = worldIdentityRootSha256;
            // The dimension is normalized through ResourceId before storage. current compares it
            // as a string with both the level's dimension and the demand's dimension.
            dimension = ResourceId.of(dimensionId).toString();
            this.chunk = chunk;
            this.readyIndexRootSha256 = readyIndexRootSha256;
            this.readyGenerationRootSha256 = readyGenerationRootSha256;
            this.profileRevision = profileRevision;
            this.profilePairRootSha256 = profilePairRootSha256;
            this.censusRootSha256 = censusRootSha256;
            // List.copyOf and Map.copyOf give unmodifiable copies, so later changes to the lists
            // and map built in captureChecked cannot alter the issued capability.
            this.influences = List.copyOf(influences);
            this.cells = Map.copyOf(cells);
            this.mineshaftExtensionAbsentCells = List.copyOf(mineshaftExtensionAbsentCells);
            this.vanillaMineshaftExcavatable = vanillaMineshaftExcavatable;
            this.rootSha256 = rootSha256;
        }

        /**
         * Only demanded cells have a disposition. Asking for any other cell throws instead of
         * returning a default.
         */
        public CellDisposition dispositionAt(int x, int y, int z) {
            CellDisposition result = cells.get(new Address(x, y, z));
            if (result == null) throw new IllegalArgumentException("UNDEMANDED_STRUCTURE_SAFETY_CELL");
            return result;
        }

        /**
         * Compares every source by reference, not by equality. A capability issued for one chunk
         * object, gateway set, demand, census or target snapshot therefore never matches a
         * different but equal object. The policy root is compared by value, and current must also
         * hold.
         */
        public boolean issuedFor(
                ServerLevel level,
                LevelChunk chunk,
                CurrentCityGatewaySet gateways,
                ReopenedNativeCurrentChunkDemand demand,
                CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
                CurrentChunkStructureTargetRegistry.Snapshot targets,
                String structurePolicyRootSha256) {
            return issueProof == CAPABILITY_ISSUE
                    && sourceLevel == level && sourceChunk == chunk
                    && sourceGateways == gateways
                    && sourceDemand == demand
                    && sourceCensus == census
                    && sourceTargets == targets
                    && this.structurePolicyRootSha256.equals(structurePolicyRootSha256)
                    && current();
        }

        /**
         * Recomputes what capture checked. It fails if the level now reports another server or the
         * gateways are stale. It also fails if the seed, dimension or chunk position differ, if
         * the chunk is no longer the current full chunk, if the gateway index, generation or world
         * roots moved, or if the epoch was revoked or replaced. Any exception reads as not
         * current.
         */
        public boolean current() {
            try {
                // The mineshaft class is rechecked only when the capture relied on it, because
                // captureChecked skipped mineshaft starts and references on that basis.
                if (issueProof != CAPABILITY_ISSUE
                        || sourceLevel.getServer() != sourceServer
                        || !sourceGateways.requireCurrent(sourceLevel)
                        || sourceLevel.getSeed() != worldSeed
                        || !sourceLevel.dimension().location().toString().equals(dimension)
                        || !chunk.equals(sourceDemand.chunk())
                        || !dimension.equals(sourceDemand.dimension())
                        || sourceChunk.getPos().x != chunk.x() || sourceChunk.getPos().z != chunk.z()
                        || !currentFullChunk(sourceLevel, sourceChunk)
                        || !readyIndexRootSha256.equals(sourceGateways.index().canonicalRootSha256())
                        || !readyGenerationRootSha256.equals(
                                sourceGateways.index().generation().canonicalRootSha256())
                        || !worldIdentityRootSha256.equals(
                                sourceGateways.index().generation().world().worldIdentityRootSha256())
                        || !runtimeEpochRootSha256.equals(INSTANCE.currentRuntimeEpochRoot(sourceServer))
                        || (vanillaMineshaftExcavatable
                                && !vanillaMineshaftClassCurrent(sourceLevel))) {
                    return false;
                }
                // Structure resources must still be accepted with the same reload revision and
                // pair root recorded at capture.
                VerifiedStructureResourceSnapshotPair pair = currentResources().orElse(null);
                if (pair == null || pair.reloadRevision() != profileRevision
                        || !pair.rootSha256().equals(profilePairRootSha256)) {
                    return false;
                }
                // A null target snapshot skips this check. Otherwise the snapshot must still be
                // current and tied to the same resource revision and root.
                if (sourceTargets != null && (!sourceTargets.requireCurrent(sourceLevel, sourceGateways)
                        || sourceTargets.resourceReloadRevision() != profileRevision
                        || !sourceTargets.resourcePairRootSha256().equals(profilePairRootSha256))) {
                    return false;
                }
                // Rereads the live census and requires its root to equal the captured one. It then
                // rescans each recorded mineshaft extension cell: a chain or fence found there now
                // makes the capability stale.
                return captureLiveCensus(sourceLevel, sourceChunk, chunk)
                        .filter(facts -> facts.rootSha256().equals(censusRootSha256)).isPresent()
                        && mineshaftExtensionAbsentCells.stream().allMatch(address ->
                                !possibleVanillaMineshaftVerticalExtension(sourceChunk, address));
            } catch (RuntimeException exception) { return false; }
        }

        public String rootSha256() { return rootSha256; }
        public String censusRootSha256() { return censusRootSha256; }
        public String runtimeEpochRootSha256() { return runtimeEpochRootSha256; }
        public long profileRevision() { return profileRevision; }
        public String profilePairRootSha256() { return profilePairRootSha256; }
        public List<InfluenceEnvelope> influences() { return influences; }
        /**
         * Counts the distinct demanded cells, which the constructor ties to the demand's unique
         * cell count.
         */
        public int demandedCells() { return cells.size(); }
        public boolean completeCurrentChunkCensus() { return true; }
        public boolean chunkLoadingAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }
    }

    /**
     * Removing the epoch makes current fail for every capability issued on this server, because
     * currentRuntimeEpochRoot then returns null. The next capture hashes a new counter value into
     * a fresh epoch. The server's log-once set is cleared too.
     */
    public synchronized void revoke(MinecraftServer server) {
        if (server != null) {
            runtimeEpochRoots.remove(server);
            loggedMineshaftCensus.remove(server);
        }
    }

    /**
     * Logs a mineshaft reference census at most once per server and chunk. A false result from the
     * set add suppresses repeats, and a null server logs nothing.
     */
    private synchronized void logMineshaftCensusOnce(
            MinecraftServer server,
            ChunkKey chunk,
            List<ReferenceFact> references,
            CurrentChunkStructureTargetRegistry.Snapshot targets,
            OptionalInt remoteBound
    ) {
        if (server == null || !loggedMineshaftCensus
                .computeIfAbsent(server, ignored -> new HashSet<>()).add(chunk)) {
            return;
        }
        LOGGER.info("DTC Road mineshaft local reference chunk={} references={} target_snapshot={} captured_footprints={} bound_top={}",
                chunk,
                references,
                targets != null,
                targets == null ? 0 : targets.footprints().size(),
                remoteBound.isPresent() ? Integer.toString(remoteBound.getAsInt()) : "UNAVAILABLE");
    }

    /**
     * Identity token held only by this class. The Capability constructor rejects any other proof
     * object, and current checks the token again.
     */
    private static final Object CAPABILITY_ISSUE = new Object();
    /**
     * Per-server epoch roots keyed by object identity, so two server objects never share an entry.
     * Access goes through synchronized methods of this instance.
     */
    private final Map<MinecraftServer, String> runtimeEpochRoots = new IdentityHashMap<>();
    private final Map<MinecraftServer, Set<ChunkKey>> loggedMineshaftCensus = new IdentityHashMap<>();
    /**
     * Counter mixed into each new epoch root. It is incremented only inside the synchronized
     * computeIfAbsent, so two epochs never get the same value.
     */
    private long nextRuntimeEpoch = 1L;

    private CurrentChunkStructureSafetyEvidenceProducer() {}

    /**
     * Entry point. Any runtime exception from validation, hashing or capability construction
     * becomes an INVALID_INPUT rejection instead of propagating.
     */
    CaptureResult capture(
            ServerLevel level,
            LevelChunk chunk,
            CurrentCityGatewaySet gateways,
            ReopenedNativeCurrentChunkDemand demand,
            CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
            CurrentChunkStructureTargetRegistry.Snapshot targets,
            String structurePolicyRootSha256) {
        try {
            return captureChecked(level, chunk, gateways, demand, census, targets, structurePolicyRootSha256);
        } catch (RuntimeException exception) { return CaptureResult.rejected(Failure.INVALID_INPUT); }
    }

    private CaptureResult captureChecked(
            ServerLevel level,
            LevelChunk chunk,
            CurrentCityGatewaySet gateways,
            ReopenedNativeCurrentChunkDemand demand,
            CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
            CurrentChunkStructureTargetRegistry.Snapshot targets,
            String structurePolicyRootSha256) {
        // Null inputs and a malformed policy root are rejected before any world access; only
        // targets may be null.
        if (level == null || chunk == null || gateways == null || demand == null || census == null
                || !CanonicalSha256.isSha256(structurePolicyRootSha256)) {
            return CaptureResult.rejected(Failure.INVALID_INPUT);
        }
        // The chunk key comes from the demand, and the chunk object, the level's dimension and the
        // gateways are all checked against it.
        ChunkKey chunkKey = demand.chunk();
        String dimension = level.dimension().location().toString();
        if (!gateways.requireCurrent(level) || !dimension.equals(demand.dimension())
                || chunk.getLevel() != level
                || chunk.getPos().x != chunkKey.x() || chunk.getPos().z != chunkKey.z()
                || !currentFullChunk(level, chunk)) {
            return CaptureResult.rejected(Failure.NOT_CURRENT_FULL_CHUNK);
        }
        // Census completeness, resource availability and target freshness are checked before
        // either census is built.
        if (!census.complete()) return CaptureResult.rejected(Failure.INCOMPLETE_NATIVE_CENSUS);
        VerifiedStructureResourceSnapshotPair resources = currentResources().orElse(null);
        if (resources == null) return CaptureResult.rejected(Failure.STRUCTURE_RESOURCES_UNAVAILABLE);
        // A supplied target snapshot must be current for this level and these gateways, and built
        // from the same resource revision and pair root as the resources just read.
        if (targets != null && (!targets.requireCurrent(level, gateways)
                || targets.resourceReloadRevision() != resources.reloadRevision()
                || !targets.resourcePairRootSha256().equals(resources.rootSha256()))) {
            return CaptureResult.rejected(Failure.STALE_STRUCTURE_TARGETS);
        }

        // The caller's native census and a census read directly from the chunk are canonicalized
        // the same way, and only matching roots let the capture proceed. A live read failure is
        // reported first, as LIVE_CENSUS_UNAVAILABLE.
        Optional<CensusFacts> nativeFacts = canonicalizeNativeCensus(level, chunkKey, census);
        Optional<CensusFacts> liveFacts = captureLiveCensus(level, chunk, chunkKey);
        if (liveFacts.isEmpty()) return CaptureResult.rejected(Failure.LIVE_CENSUS_UNAVAILABLE);
        if (nativeFacts.isEmpty() || !nativeFacts.orElseThrow().rootSha256().equals(liveFacts.orElseThrow().rootSha256())) {
            return CaptureResult.rejected(Failure.NATIVE_CENSUS_MISMATCH);
        }
        // Any demand cell outside the chunk, outside the usable height or repeated empties the
        // list, which is reported as DEMAND_OUTSIDE_CURRENT_CHUNK.
        List<Address> addresses = demandAddresses(demand, chunkKey, level);
        if (addresses.isEmpty()) return CaptureResult.rejected(Failure.DEMAND_OUTSIDE_CURRENT_CHUNK);
        CensusFacts facts = liveFacts.orElseThrow();
        // The budget uses all non-absent starts, including the mineshaft starts skipped below.
        if (exceedsProbeBudget(addresses.size(), facts.realStartCount())) {
            return CaptureResult.rejected(Failure.WORK_BUDGET_EXCEEDED);
        }

        // When the registry's mineshaft entry is exactly the vanilla MineshaftStructure class,
        // mineshaft starts and references are left out of start counting, envelope building and
        // reference resolution.
        boolean vanillaMineshaftCurrent = vanillaMineshaftClassCurrent(level);
        // Counts the local starts that will get an envelope. A single such start makes the
        // baseline BLOCKED with foreign influence PRESENT for every cell.
        int nonAbsentStarts = (int) facts.starts().stream().filter(start -> !start.explicitlyAbsent())
                .filter(start -> !roadMayExcavateVanillaMineshaft(
                        vanillaMineshaftCurrent, start.registeredStructureId()))
                .count();
        // A failure while building local envelopes, such as an arithmetic overflow or a rejected
        // envelope, is reported as an unusable live census.
        List<InfluenceEnvelope> currentInfluences;
        try {
            currentInfluences = influenceEnvelopes(level, chunkKey, facts, targets, resources,
                    vanillaMineshaftCurrent);
        } catch (RuntimeException exception) {
            return CaptureResult.rejected(Failure.LIVE_CENSUS_UNAVAILABLE);
        }
        // A reference is unresolved when no single present local start of the same structure and
        // start chunk explains it.
        boolean references = hasUnresolvedReference(facts, vanillaMineshaftCurrent);
        List<InfluenceEnvelope> remoteInfluences = List.of();
        // Unresolved references are resolved from piece boxes of the referenced starts in already
        // loaded remote chunks. A null result leaves the flag set. A list clears the flag, and its
        // envelopes are appended to the local ones.
        if (references) {
            List<InfluenceEnvelope> remoteReferenceInfluences = remoteReferencePieceEnvelopes(
                    level, chunkKey, facts, resources, vanillaMineshaftCurrent);
            if (remoteReferenceInfluences == null) {
                remoteInfluences = List.of();
            } else {
                references = false;
                remoteInfluences = remoteReferenceInfluences;
                var combined = new ArrayList<InfluenceEnvelope>(currentInfluences);
                combined.addAll(remoteInfluences);
                currentInfluences = List.copyOf(combined);
            }
        }
        // Census completeness and vanilla support are passed as true because both were established
        // above. The baseline therefore depends only on unexplained starts and still-unresolved
        // references.
        CellDisposition baseline = classify(true, true, nonAbsentStarts, references);
        // A mineshaft upper bound is sought only when there are no real local starts, a reference
        // is still unresolved and the vanilla mineshaft class is registered. It also requires
        // every reference to be a mineshaft with exactly one known footprint outside this chunk;
        // otherwise the bound stays empty.
        OptionalInt mineshaftUpperBound = facts.realStartCount() == 0 && references
                && vanillaMineshaftClassCurrent(level)
                ? remoteMineshaftReferencesUpperInfluenceY(facts.references(), chunkKey,
                        targets == null ? null : targets.footprints())
                : OptionalInt.empty();
        // Diagnostic only: logged once per chunk when references are still unresolved and one of
        // them is a mineshaft.
        if (references && facts.references().stream().anyMatch(reference -> "minecraft:mineshaft"
                .equals(reference.registeredStructureId()))) {
            logMineshaftCensusOnce(level.getServer(), chunkKey, facts.references(), targets,
                    mineshaftUpperBound);
        }
        Map<Address, CellDisposition> cells = new HashMap<>();
        List<Address> mineshaftExtensionAbsentCells = new ArrayList<>();
        // Addresses are already sorted and distinct, and the hash below walks this same list, so
        // the order of cells in the hash is fixed.
        for (Address address : addresses) {
            CellDisposition disposition = baseline;
            // Refines the baseline for cells the remote mineshaft cannot reach. With a footprint
            // top of 40, the band runs from 40 exclusive to 104 inclusive. Cell y=120 becomes
            // UNKNOWN with foreign ABSENT, and so does y=60 unless it holds a chain or fence. Cell
            // y=30 keeps the baseline.
            if (mineshaftUpperBound.isPresent()) {
                int maximumY = mineshaftUpperBound.getAsInt();
                int minimumY = maximumY - MINESHAFT_UPWARD_INFLUENCE_MARGIN;
                boolean mayExtend = address.y() > minimumY && address.y() <= maximumY
                        && possibleVanillaMineshaftVerticalExtension(chunk, address);
                if (remoteMineshaftCellDisjointFromPieces(address.y(), minimumY, maximumY, mayExtend)) {
                    disposition = new CellDisposition(Protection.UNKNOWN, ForeignInfluence.ABSENT);
                    // Only cells inside the band are listed, because current rescans them for a
                    // chain or fence; cells above the band need no rescan.
                    if (address.y() > minimumY && address.y() <= maximumY) {
                        mineshaftExtensionAbsentCells.add(address);
                    }
                }
            }
            // Containment in any envelope overrides both the baseline and the mineshaft
            // refinement, so a cell inside one always ends up BLOCKED with foreign PRESENT.
            if (!currentInfluences.isEmpty() && currentInfluences.stream().anyMatch(influence ->
                    influence.contains(address.x(), address.y(), address.z()))) {
                disposition = new CellDisposition(Protection.BLOCKED, ForeignInfluence.PRESENT);
            }
            // A repeated address is rejected instead of overwriting its earlier disposition.
            if (cells.put(address, disposition) != null) {
                return CaptureResult.rejected(Failure.INVALID_INPUT);
            }
        }

        // The epoch root is created on this server's first capture and reused until revoke.
        MinecraftServer server = level.getServer();
        String runtimeEpochRootSha256 = runtimeEpochRoot(server, gateways);
        CityRoadGatewayContractV1.WorldIdentity world = gateways.index().generation().world();
        // Without a target snapshot, a fixed marker string is hashed where the snapshot root would
        // go.
        String targetRoot = targets == null ? "<no-resolved-target-snapshot>" : targets.rootSha256();
        // The capability root binds the epoch, world, chunk, gateway roots, demand roots, census
        // root and counts, resources, policy, target root and mineshaft mode. It then adds the
        // counts of envelopes, cells and extension cells ahead of the variable-length lists
        // appended below.
        CanonicalSha256 capability = new CanonicalSha256("dtc-road-network:current-chunk-structure-safety-capability:v1")
                .put(runtimeEpochRootSha256)
                .put(level.getSeed()).put(world.worldIdentityRootSha256()).put(dimension)
                .put(chunkKey.x()).put(chunkKey.z())
                .put(gateways.index().canonicalRootSha256())
                .put(gateways.index().generation().canonicalRootSha256())
                .put(demand.rootSha256()).put(demand.sourceChunkRootSha256())
                .put(facts.rootSha256()).put(facts.starts().size()).put(facts.references().size())
                .put(resources.reloadRevision()).put(resources.rootSha256())
                .put(structurePolicyRootSha256)
                .put(targetRoot)
                .put(vanillaMineshaftCurrent)
                .put(currentInfluences.size())
                .put(cells.size())
                .put(mineshaftExtensionAbsentCells.size());
        // Envelopes are hashed in their sorted order, then extension cells in address order, then
        // every demanded cell with the names of both disposition parts.
        currentInfluences.forEach(influence -> capability.put(influence.rootSha256()));
        mineshaftExtensionAbsentCells.forEach(address -> capability.put(address.x()).put(address.y()).put(address.z()));
        addresses.forEach(address -> {
            CellDisposition disposition = cells.get(address);
            capability.put(address.x()).put(address.y()).put(address.z())
                    .put(disposition.protection().name()).put(disposition.foreignInfluence().name());
        });
        // The constructor revalidates the assembled values and the cell rules. An exception here
        // surfaces from capture as INVALID_INPUT.
        Capability issued = new Capability(CAPABILITY_ISSUE, server, level, chunk, gateways, demand, census,
                targets,
                structurePolicyRootSha256, runtimeEpochRootSha256, level.getSeed(), world.worldIdentityRootSha256(),
                dimension, chunkKey, gateways.index().canonicalRootSha256(),
                gateways.index().generation().canonicalRootSha256(), resources.reloadRevision(),
                resources.rootSha256(), facts.rootSha256(), currentInfluences, cells,
                mineshaftExtensionAbsentCells, vanillaMineshaftCurrent,
                capability.finish());
        return new CaptureResult(Optional.of(issued), Failure.NONE);
    }

    /**
     * Creates a server's epoch root on first use from the next counter value and the gateway index
     * and generation roots. Later calls return the stored root even if different gateways are
     * passed.
     */
    private synchronized String runtimeEpochRoot(
            MinecraftServer server, CurrentCityGatewaySet gateways) {
        if (server == null || gateways == null) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_RUNTIME_EPOCH");
        }
        return runtimeEpochRoots.computeIfAbsent(server, ignored ->
                new CanonicalSha256("dtc-road-network:current-chunk-structure-runtime-epoch:v1")
                        .put(nextRuntimeEpoch++)
                        .put(gateways.index().canonicalRootSha256())
                        .put(gateways.index().generation().canonicalRootSha256())
                        .finish());
    }

    /**
     * Returns null for a revoked or never-captured server, which makes current fail.
     */
    private synchronized String currentRuntimeEpochRoot(MinecraftServer server) {
        return runtimeEpochRoots.get(server);
    }

    /**
     * Any exception and any non-accepted result read as unavailable, so callers only ever get an
     * accepted pair.
     */
    private static Optional<VerifiedStructureResourceSnapshotPair> currentResources() {
        try {
            StructureResourceSnapshotPairResult result = DtcRoadNetwork.structureResourceSnapshots();
            return result.accepted() ? result.pair() : Optional.empty();
        } catch (RuntimeException exception) { return Optional.empty(); }
    }

    /**
     * Returns sorted, distinct addresses or an empty list. Chunk membership uses floorDiv so
     * negative coordinates map correctly: x=-1 gives chunk -1, which covers x -16 to -1. Heights
     * from the minimum build height up to two below the maximum build height are accepted, so the
     * top build layer is excluded.
     */
    private static List<Address> demandAddresses(
            ReopenedNativeCurrentChunkDemand demand, ChunkKey chunk, ServerLevel level) {
        // The demand's cell list must be exactly as long as its physical slice's unique cell count
        // before any cell is examined.
        if (demand.cells().isEmpty() || demand.cells().size() != demand.physicalSlice().uniqueCells()) {
            return List.of();
        }
        TreeSet<Address> addresses = new TreeSet<>();
        for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
            Address address = new Address(cell.x(), cell.y(), cell.z());
            if (Math.floorDiv(address.x(), 16) != chunk.x()
                    || Math.floorDiv(address.z(), 16) != chunk.z()
                    || address.y() < level.getMinBuildHeight()
                    || address.y() >= level.getMaxBuildHeight() - 1
                    || !addresses.add(address)) {
                return List.of();
            }
        }
        return List.copyOf(addresses);
    }

    /**
     * Converts the caller's census into the same CensusFacts form the live reader produces.
     * Declared counts must equal actual sizes. Each start key must be the very Structure
     * registered under the start's id, and each reference must name a registered structure. Any
     * failure or exception yields empty.
     */
    private static Optional<CensusFacts> canonicalizeNativeCensus(
            ServerLevel level, ChunkKey chunk, CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census) {
        try {
            if (!census.complete() || census.declaredStarts() != census.starts().size()
                    || census.declaredReferences() != census.references().size()
                    || census.starts().size() > MAX_STRUCTURE_ENTRIES
                    || census.references().size() > MAX_STRUCTURE_ENTRIES) {
                return Optional.empty();
            }
            Registry<Structure> registry = level.registryAccess()
                    .registry(Registries.STRUCTURE).orElse(null);
            if (registry == null) return Optional.empty();
            ArrayList<StartFact> starts = new ArrayList<>(census.starts().size());
            int pieces = 0;
            for (var entry : census.starts().entrySet()) {
                Object keyObject = entry.getKey();
                CurrentChunkOwnershipEvidenceGate.NativeStart start = entry.getValue();
                // The map key and the start's own structure key must be the same object, so a
                // start cannot be filed under another structure.
                if (!(keyObject instanceof Structure structure) || start == null
                        || start.structureKey() != keyObject) {
                    return Optional.empty();
                }
                ResourceLocation id = registry.getKey(structure);
                // The id must resolve back to the same structure object and match the id the start
                // records.
                if (id == null || registry.get(id) != structure
                        || !id.toString().equals(start.registeredStructureId())) {
                    return Optional.empty();
                }
                // The running piece total is checked against MAX_STRUCTURE_PIECES after each
                // start; addExact turns an overflow into an exception, which yields empty.
                pieces = Math.addExact(pieces, start.pieces().size());
                if (pieces > MAX_STRUCTURE_PIECES) return Optional.empty();
                starts.add(StartFact.fromNative(start));
            }
            ArrayList<ReferenceFact> references = new ArrayList<>(census.references().size());
            for (CurrentChunkOwnershipEvidenceGate.NativeReference reference : census.references()) {
                if (!(reference.structureKey() instanceof Structure structure)) return Optional.empty();
                ResourceLocation id = registry.getKey(structure);
                if (id == null || registry.get(id) != structure) return Optional.empty();
                references.add(new ReferenceFact(id.toString(), reference.startChunk()));
            }
            return Optional.of(CensusFacts.create(level, chunk, starts, references));
        } catch (RuntimeException exception) { return Optional.empty(); }
    }

    /**
     * Reads starts and references straight from the chunk. Entries are copied first and the maps
     * are reread at the end, requiring the same values, identical reference sets, unchanged sizes
     * and a still-current full chunk. A census that changed while being read is discarded.
     */
    private static Optional<CensusFacts> captureLiveCensus(
            ServerLevel level, LevelChunk chunk, ChunkKey chunkKey) {
        try {
            if (!currentFullChunk(level, chunk)) return Optional.empty();
            Map<Structure, StructureStart> starts = chunk.getAllStarts();
            Map<Structure, LongSet> references = chunk.getAllReferences();
            if (starts == null || references == null || starts.size() > MAX_STRUCTURE_ENTRIES
                    || references.size() > MAX_STRUCTURE_ENTRIES) {
                return Optional.empty();
            }
            Registry<Structure> registry = level.registryAccess()
                    .registry(Registries.STRUCTURE).orElse(null);
            if (registry == null) return Optional.empty();
            // The copied entry lists are iterated instead of the live maps, so the second pass
            // below has something to compare with.
            var startEntries = List.copyOf(starts.entrySet());
            ArrayList<StartFact> startFacts = new ArrayList<>(startEntries.size());
            int pieces = 0;
            for (var entry : startEntries) {
                Structure key = entry.getKey();
                StructureStart value = entry.getValue();
                if (key == null || value == null) return Optional.empty();
                ResourceLocation id = registry.getKey(key);
                if (id == null || registry.get(id) != key
                        || (value != StructureStart.INVALID_START && value.getStructure() != key)) {
                    return Optional.empty();
                }
                // The INVALID_START marker becomes an explicitly absent start for this chunk. The
                // structure-match check above is skipped for it.
                if (value == StructureStart.INVALID_START) {
                    startFacts.add(StartFact.absent(id.toString(), chunkKey));
                    continue;
                }
                ChunkPos startChunk = value.getChunkPos();
                BoundingBox startBox = value.getBoundingBox();
                List<StructurePiece> structurePieces = value.getPieces();
                // A present start must be valid, have at least one piece and start in this very
                // chunk.
                if (!value.isValid() || startChunk == null || startBox == null
                        || structurePieces == null || structurePieces.isEmpty()
                        || startChunk.x != chunkKey.x() || startChunk.z != chunkKey.z()) {
                    return Optional.empty();
                }
                pieces = Math.addExact(pieces, structurePieces.size());
                if (pieces > MAX_STRUCTURE_PIECES) return Optional.empty();
                BoxFact box = BoxFact.of(startBox);
                ArrayList<BoxFact> pieceBoxes = new ArrayList<>(structurePieces.size());
                for (StructurePiece piece : structurePieces) {
                    if (piece == null || piece.getBoundingBox() == null) {
                        return Optional.empty();
                    }
                    BoxFact pieceBox = BoxFact.of(piece.getBoundingBox());
                    // Every piece box must lie within the start's bounding box; StartFact.present
                    // checks the same containment again.
                    if (!box.contains(pieceBox)) {
                        return Optional.empty();
                    }
                    pieceBoxes.add(pieceBox);
                }
                startFacts.add(StartFact.present(id.toString(), new ChunkKey(startChunk.x, startChunk.z),
                        box, pieceBoxes));
            }
            ArrayList<ReferenceFact> referenceFacts = new ArrayList<>();
            Map<Structure, Set<ChunkKey>> referenceKeys = new IdentityHashMap<>();
            // Running total of reference chunks across all structures, capped at
            // MAX_STRUCTURE_ENTRIES. The cap test is written as a subtraction so the sum cannot
            // overflow.
            int expectedReferences = 0;
            var referenceEntries = List.copyOf(references.entrySet());
            for (var entry : referenceEntries) {
                Structure key = entry.getKey();
                LongSet packed = entry.getValue();
                if (key == null || packed == null) return Optional.empty();
                ResourceLocation id = registry.getKey(key);
                if (id == null || registry.get(id) != key) return Optional.empty();
                int size = packed.size();
                if (size < 0 || size > MAX_STRUCTURE_ENTRIES
                        || expectedReferences > MAX_STRUCTURE_ENTRIES - size) {
                    return Optional.empty();
                }
                expectedReferences += size;
                LongIterator iterator = packed.iterator();
                int observed = 0;
                Set<ChunkKey> unique = new HashSet<>();
                while (iterator.hasNext()) {
                    long packedChunk = iterator.nextLong();
                    observed++;
                    // Each packed long is decoded with the ChunkPos helpers. A chunk repeated
                    // within one structure's set ends the read with empty.
                    ChunkKey referenceChunk = new ChunkKey(ChunkPos.getX(packedChunk),
                            ChunkPos.getZ(packedChunk));
                    if (!unique.add(referenceChunk)) return Optional.empty();
                    referenceFacts.add(new ReferenceFact(id.toString(), referenceChunk));
                }
                // The iterator must yield exactly size() elements, and each structure may appear
                // only once among the reference entries.
                if (observed != size || referenceKeys.put(key, Set.copyOf(unique)) != null) {
                    return Optional.empty();
                }
            }
            // Second pass: every start entry must still map to the identical StructureStart
            // object.
            for (var entry : startEntries) {
                if (starts.get(entry.getKey()) != entry.getValue()) return Optional.empty();
            }
            // Each reference set must still be the same object, with the same size and the same
            // decoded chunks as in the first pass.
            for (var entry : referenceEntries) {
                LongSet current = references.get(entry.getKey());
                if (current != entry.getValue() || current.size() != entry.getValue().size()) {
                    return Optional.empty();
                }
                Set<ChunkKey> currentKeys = new HashSet<>();
                LongIterator iterator = current.iterator();
                while (iterator.hasNext()) {
                    long packedChunk = iterator.nextLong();
                    currentKeys.add(new ChunkKey(ChunkPos.getX(packedChunk), ChunkPos.getZ(packedChunk)));
                }
                if (!currentKeys.equals(referenceKeys.get(entry.getKey()))) return Optional.empty();
            }
            // Neither map may have grown or shrunk, the unpacked count must match the summed
            // sizes, and the chunk must still be the current full chunk.
            if (starts.size() != startEntries.size() || references.size() != referenceEntries.size()
                    || referenceFacts.size() != expectedReferences
                    || !currentFullChunk(level, chunk)) {
                return Optional.empty();
            }
            return Optional.of(CensusFacts.create(level, chunkKey, startFacts, referenceFacts));
        } catch (RuntimeException exception) { return Optional.empty(); }
    }

    /**
     * Builds one envelope per present local start, skipping explicitly absent starts and vanilla
     * mineshafts. Each envelope spans the whole chunk column, not just the piece boxes. Chunk
     * (2,-3) gives x 32 to 47 and z -48 to -33, from the minimum build height to two below the
     * maximum.
     */
    private static List<InfluenceEnvelope> influenceEnvelopes(
            ServerLevel level,
            ChunkKey chunk,
            CensusFacts facts,
            CurrentChunkStructureTargetRegistry.Snapshot targets,
            VerifiedStructureResourceSnapshotPair resources,
            boolean vanillaMineshaftCurrent) {
        // multiplyExact and addExact throw on overflow, which captureChecked reports as
        // LIVE_CENSUS_UNAVAILABLE.
        int minimumX = Math.multiplyExact(chunk.x(), 16);
        int minimumZ = Math.multiplyExact(chunk.z(), 16);
        int maximumX = Math.addExact(minimumX, 15);
        int maximumZ = Math.addExact(minimumZ, 15);
        int minimumY = level.getMinBuildHeight();
        int maximumY = Math.subtractExact(level.getMaxBuildHeight() - 1, 1);
        ArrayList<InfluenceEnvelope> result = new ArrayList<>(facts.realStartCount());
        for (StartFact start : facts.starts()) {
            if (start.explicitlyAbsent()
                    || roadMayExcavateVanillaMineshaft(
                            vanillaMineshaftCurrent, start.registeredStructureId())) {
                continue;
            }
            // A known footprint matches a start only if structure, start chunk, piece geometry
            // root and bounding box all agree.
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> candidates = targets == null ? List.of()
                    : targets.footprints().stream()
                            .filter(footprint -> footprint.registeredStructureId().equals(start.registeredStructureId()))
                            .filter(footprint -> footprint.startChunk().equals(start.startChunk()))
                            .filter(footprint -> footprint.pieceGeometryRootSha256().equals(start.pieceGeometryRootSha256()))
                            .filter(footprint -> sameBox(footprint.box(), start.bounds()))
                            .toList();
            // Only a unique match lends its snapshot root and instance identity. Zero or several
            // matches fall back to an identity hashed from seed, dimension, structure, start
            // chunk, geometry root and census root.
            Optional<String> targetSnapshotRoot = candidates.size() == 1
                    ? Optional.of(targets.rootSha256()) : Optional.empty();
            String identityRoot = candidates.size() == 1
                    ? candidates.getFirst().instanceIdentityRootSha256()
                    : new CanonicalSha256("dtc-road-network:native-current-chunk-structure-instance:v1")
                    .put(level.getSeed()).put(level.dimension().location().toString())
                    .put(start.registeredStructureId())
                    .put(start.startChunk().x()).put(start.startChunk().z())
                    .put(start.pieceGeometryRootSha256()).put(facts.rootSha256()).finish();
            // The envelope root records the census, the instance, the resources, the target root
            // or a fixed unresolved marker, and the six bounds.
            String influenceRoot = new CanonicalSha256("dtc-road-network:current-chunk-conservative-influence:v1")
                    .put(facts.rootSha256())
                    .put(start.registeredStructureId())
                    .put(start.startChunk().x()).put(start.startChunk().z())
                    .put(identityRoot)
                    .put(start.pieceGeometryRootSha256())
                    .put(resources.reloadRevision()).put(resources.rootSha256())
                    .put(targetSnapshotRoot.orElse("<unresolved-target-profile>"))
                    .put(minimumX).put(minimumY).put(minimumZ)
                    .put(maximumX).put(maximumY).put(maximumZ)
                    .finish();
            result.add(new InfluenceEnvelope(start.registeredStructureId(), start.startChunk(),
                    identityRoot, start.pieceGeometryRootSha256(), resources.reloadRevision(),
                    resources.rootSha256(), targetSnapshotRoot, minimumX, minimumY, minimumZ,
                    maximumX, maximumY, maximumZ, influenceRoot));
        }
        // Sorted by structure id, start chunk and identity root, so the capability hash sees a
        // stable order.
        result.sort(Comparator.comparing(InfluenceEnvelope::registeredStructureId)
                .thenComparing(InfluenceEnvelope::startChunk)
                .thenComparing(InfluenceEnvelope::instanceIdentityRootSha256));
        return List.copyOf(result);
    }

    /**
     * Builds envelopes for unresolved references from the piece boxes of the referenced start in a
     * remote chunk, using getChunkNow so only already loaded chunks are read. Returns null if any
     * reference cannot be read this way, so resolution is all or nothing.
     */
    private static List<InfluenceEnvelope> remoteReferencePieceEnvelopes(
            ServerLevel level,
            ChunkKey currentChunk,
            CensusFacts facts,
            VerifiedStructureResourceSnapshotPair resources,
            boolean vanillaMineshaftCurrent) {
        try {
            Registry<Structure> registry = level.registryAccess().registry(Registries.STRUCTURE).orElse(null);
            if (registry == null) return null;
            var result = new ArrayList<InfluenceEnvelope>();
            // A TreeSet drops duplicate references and fixes the order in which they are
            // processed.
            var uniqueReferences = new TreeSet<ReferenceFact>();
            for (ReferenceFact reference : facts.references()) {
                if (roadMayExcavateVanillaMineshaft(
                        vanillaMineshaftCurrent, reference.registeredStructureId())) {
                    continue;
                }
                int remoteStarts = (int) facts.starts().stream()
                        .filter(start -> !start.explicitlyAbsent())
                        .filter(start -> start.registeredStructureId()
                                .equals(reference.registeredStructureId()))
                        .filter(start -> start.startChunk().equals(reference.startChunk()))
                        .count();
                // Same test as hasUnresolvedReference: references explained by exactly one present
                // local start are skipped.
                if (remoteStarts != 1) uniqueReferences.add(reference);
            }
            for (ReferenceFact reference : uniqueReferences) {
                // An unresolved reference to this chunk itself cannot be explained by a remote
                // start.
                if (reference.startChunk().equals(currentChunk)) return null;
                // A remote chunk that is missing, belongs to another level or is not the current
                // full chunk fails the whole resolution.
                LevelChunk remote = level.getChunkSource()
                        .getChunkNow(reference.startChunk().x(), reference.startChunk().z());
                if (remote == null || remote.getLevel() != level
                        || !currentFullChunk(level, remote)) return null;
                ResourceLocation id = ResourceLocation.tryParse(reference.registeredStructureId());
                Structure structure = id == null ? null : registry.get(id);
                // The id must parse, resolve to a registered structure and map back to the same
                // id.
                if (structure == null || !id.equals(registry.getKey(structure))) return null;
                StructureStart start = remote.getAllStarts().get(structure);
                // The remote start must be a real, valid start of that structure whose chunk
                // position is the referenced chunk.
                if (start == null || start == StructureStart.INVALID_START || !start.isValid()
                        || start.getStructure() != structure || start.getChunkPos() == null
                        || start.getChunkPos().x != reference.startChunk().x()
                        || start.getChunkPos().z != reference.startChunk().z()) return null;
                List<StructurePiece> pieces = start.getPieces();
                if (pieces == null || pieces.isEmpty()) return null;
                var boxes = new ArrayList<BoxFact>(pieces.size());
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.getBoundingBox() == null) return null;
                    boxes.add(BoxFact.of(piece.getBoundingBox()));
                }
                // A start with 100 piece boxes collapses to one box spanning the minimum and
                // maximum on each axis, so one envelope replaces 100.
                if (boxes.size() > MAX_REMOTE_PIECE_ENVELOPES) {
                    int minimumX = boxes.stream().mapToInt(BoxFact::minimumX).min().orElseThrow();
                    int minimumY = boxes.stream().mapToInt(BoxFact::minimumY).min().orElseThrow();
                    int minimumZ = boxes.stream().mapToInt(BoxFact::minimumZ).min().orElseThrow();
                    int maximumX = boxes.stream().mapToInt(BoxFact::maximumX).max().orElseThrow();
                    int maximumY = boxes.stream().mapToInt(BoxFact::maximumY).max().orElseThrow();
                    int maximumZ = boxes.stream().mapToInt(BoxFact::maximumZ).max().orElseThrow();
                    boxes = new ArrayList<>(List.of(new BoxFact(
                            minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ)));
                }
                // Boxes are sorted before hashing, so the geometry root does not depend on piece
                // order. It uses the same hashing scheme as present local starts.
                boxes.sort(null);
                CanonicalSha256 boxRoot = new CanonicalSha256(
                        "dtc-road-network:foreign-structure-piece-geometry:v1")
                        .put(boxes.size());
                boxes.forEach(box -> boxRoot.put(box.token()));
                String geometryRoot = boxRoot.finish();
                // The remote instance identity is derived from seed, dimension, structure, start
                // chunk and the geometry root.
                String instanceRoot = new CanonicalSha256(
                        "dtc-road-network:remote-reference-structure-instance:v1")
                        .put(level.getSeed()).put(level.dimension().location().toString())
                        .put(reference.registeredStructureId())
                        .put(reference.startChunk().x()).put(reference.startChunk().z())
                        .put(geometryRoot).finish();
                // Each envelope widens the box by one block on x and z and one block upward,
                // clamped to two below the maximum build height, and always reaches down to the
                // minimum build height. A piece from y 10 to 20 yields an envelope from the
                // minimum build height to y 21.
                for (BoxFact box : boxes) {
                    int minimumX = Math.subtractExact(box.minimumX(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int maximumX = Math.addExact(box.maximumX(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int minimumZ = Math.subtractExact(box.minimumZ(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int maximumZ = Math.addExact(box.maximumZ(), REMOTE_PIECE_HORIZONTAL_MARGIN);
                    int minimumY = level.getMinBuildHeight();
                    int maximumY = Math.min(Math.subtractExact(level.getMaxBuildHeight() - 1, 1),
                            Math.addExact(box.maximumY(), REMOTE_PIECE_UPWARD_MARGIN));
                    String influenceRoot = new CanonicalSha256(
                            "dtc-road-network:remote-reference-piece-influence:v1")
                            .put(facts.rootSha256()).put(reference.registeredStructureId())
                            .put(reference.startChunk().x()).put(reference.startChunk().z())
                            .put(instanceRoot).put(geometryRoot)
                            .put(resources.reloadRevision()).put(resources.rootSha256())
                            .put(minimumX).put(minimumY).put(minimumZ)
                            .put(maximumX).put(maximumY).put(maximumZ).finish();
                    result.add(new InfluenceEnvelope(reference.registeredStructureId(),
                            reference.startChunk(), instanceRoot, geometryRoot,
                            resources.reloadRevision(), resources.rootSha256(), Optional.empty(),
                            minimumX, minimumY, minimumZ, maximumX, maximumY, maximumZ, influenceRoot));
                }
            }
            // Sorted by structure id, start chunk and envelope root for a stable hash order.
            result.sort(Comparator.comparing(InfluenceEnvelope::registeredStructureId)
                    .thenComparing(InfluenceEnvelope::startChunk)
                    .thenComparing(InfluenceEnvelope::rootSha256));
            return List.copyOf(result);
        } catch (RuntimeException exception) { return null; }
    }

    /**
     * Returns true as soon as one non-skipped reference lacks exactly one present local start with
     * the same structure and start chunk. Zero matches and two matches both count as unresolved.
     */
    private static boolean hasUnresolvedReference(
            CensusFacts facts, boolean vanillaMineshaftCurrent) {
        for (ReferenceFact reference : facts.references()) {
            if (roadMayExcavateVanillaMineshaft(
                    vanillaMineshaftCurrent, reference.registeredStructureId())) {
                continue;
            }
            int matchingStarts = (int) facts.starts().stream()
                    .filter(start -> !start.explicitlyAbsent())
                    .filter(start -> start.registeredStructureId().equals(reference.registeredStructureId()))
                    .filter(start -> start.startChunk().equals(reference.startChunk()))
                    .count();
            if (matchingStarts != 1) return true;
        }
        return false;
    }

    /**
     * True only when the live registry's mineshaft is the vanilla class and the id is the
     * mineshaft id. Such starts and references are skipped in start counting, envelopes and
     * resolution.
     */
    static boolean roadMayExcavateVanillaMineshaft(
            boolean vanillaMineshaftCurrent, String registeredStructureId
    ) {
        return vanillaMineshaftCurrent && "minecraft:mineshaft".equals(registeredStructureId);
    }

    /**
     * Takes the highest upper bound over all references. Any reference to the current chunk, any
     * non-mineshaft reference, or any reference without exactly one known footprint yields empty.
     * Footprint tops of 30 and 45 give a bound of 109.
     */
    static OptionalInt remoteMineshaftReferencesUpperInfluenceY(
            List<ReferenceFact> references,
            ChunkKey currentChunk,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints
    ) {
        if (references == null || references.isEmpty() || currentChunk == null || footprints == null) {
            return OptionalInt.empty();
        }
        int maximum = Integer.MIN_VALUE;
        for (ReferenceFact reference : references) {
            if (reference.startChunk().equals(currentChunk)) return OptionalInt.empty();
            OptionalInt remote = mineshaftReferenceUpperInfluenceY(
                    reference.registeredStructureId(), reference.startChunk(), footprints);
            if (remote.isEmpty()) return OptionalInt.empty();
            maximum = Math.max(maximum, remote.getAsInt());
        }
        return OptionalInt.of(maximum);
    }

    /**
     * Requires the registry entry to be exactly MineshaftStructure, not a subclass, and registered
     * under the mineshaft id. Exceptions and a missing registry read as false.
     */
    private static boolean vanillaMineshaftClassCurrent(ServerLevel level) {
        try {
            Registry<Structure> registry = level.registryAccess().registry(Registries.STRUCTURE).orElse(null);
            ResourceLocation id = ResourceLocation.tryParse("minecraft:mineshaft");
            if (registry == null || id == null) return false;
            Structure current = registry.get(id);
            return current != null && current.getClass() == MineshaftStructure.class
                    && id.equals(registry.getKey(current));
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Reads the cell's block from the chunk. A chain or any fence counts as a possible vertical
     * extension, and a failed read counts as one too, so it never grants absence.
     */
    private static boolean possibleVanillaMineshaftVerticalExtension(LevelChunk chunk, Address address) {
        try {
            BlockState state = chunk.getBlockState(new BlockPos(address.x(), address.y(), address.z()));
            return state.is(Blocks.CHAIN) || state.getBlock() instanceof FenceBlock;
        } catch (RuntimeException exception) {
            return true;
        }
    }

    /**
     * A cell is treated as free of the remote mineshaft when it lies above the lower bound and either
     * above the upper bound or, inside the band, shows no chain or fence that could extend a piece.
     */
    static boolean remoteMineshaftCellDisjointFromPieces(
            int y, int minimumY, int maximumY, boolean vanillaExtensionPossible) {
        // With minimumY 40 and maximumY 104, y=105 is disjoint, y=60 is disjoint only if no
        // extension is possible, and y=40 is not. An inverted band never counts as disjoint.
        return maximumY >= minimumY && y > minimumY && (y > maximumY || !vanillaExtensionPossible);
    }

    /**
     * Returns the footprint's maxY plus the upward margin when exactly one known mineshaft
     * footprint has this start chunk; addExact throws on overflow.
     */
    static OptionalInt mineshaftReferenceUpperInfluenceY(
            String registeredStructureId,
            ChunkKey startChunk,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints
    ) {
        if (!"minecraft:mineshaft".equals(registeredStructureId) || startChunk == null
                || footprints == null) {
            return OptionalInt.empty();
        } else {
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> matches = footprints.stream()
                    .filter(footprint -> registeredStructureId.equals(footprint.registeredStructureId()))
                    .filter(footprint -> startChunk.equals(footprint.startChunk()))
                    .toList();
            return matches.size() == 1
                    ? OptionalInt.of(Math.addExact(
                            matches.getFirst().box().maxY(), MINESHAFT_UPWARD_INFLUENCE_MARGIN))
                    : OptionalInt.empty();
        }
    }

    /**
     * Order matters. Incomplete or unproven input gives UNKNOWN/UNKNOWN. Any unexplained start
     * gives BLOCKED/PRESENT, even with unresolved references. An unresolved reference then gives
     * UNKNOWN/UNKNOWN. Only the remaining case proves absence.
     */
    static CellDisposition classify(
            boolean completeCensus,
            boolean provenUnmodifiedVanillaSupport,
            int unexplainedStarts,
            boolean unresolvedReference) {
        if (!completeCensus || !provenUnmodifiedVanillaSupport || unexplainedStarts < 0) {
            return new CellDisposition(Protection.UNKNOWN, ForeignInfluence.UNKNOWN);
        }
        if (unexplainedStarts > 0) return new CellDisposition(Protection.BLOCKED, ForeignInfluence.PRESENT);
        if (unresolvedReference) return new CellDisposition(Protection.UNKNOWN, ForeignInfluence.UNKNOWN);
        return new CellDisposition(Protection.UNKNOWN, ForeignInfluence.ABSENT);
    }

    /**
     * Non-positive cell counts and negative start counts fail. Dividing instead of multiplying
     * avoids overflow. Zero real starts are treated as one, so up to 1,048,576 cells pass, while 3
     * real starts allow 349,525.
     */
    static boolean exceedsProbeBudget(long demandedCells, long realStarts) {
        if (demandedCells < 1L || realStarts < 0L) return true;
        return demandedCells > MAX_DEMAND_INFLUENCE_PROBES / Math.max(1L, realStarts);
    }

    /**
     * The chunk must belong to this level, the level must still be its server's level for this
     * dimension, and the call must run on the server thread. The visible and updating holders must
     * be the same object with no load pending and must hold this chunk as FULL. getChunkNow and
     * the chunk's full status must agree.
     */
    private static boolean currentFullChunk(ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null || chunk.getLevel() != level
                || level.getServer() == null
                || !level.getServer().isSameThread()
                || level.getServer().getLevel(level.dimension()) != level) {
            return false;
        }
        long position = chunk.getPos().toLong();
        ChunkHolder visible = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(position);
        ChunkHolder updating = level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(position);
        FullChunkStatus full = chunk.getFullStatus();
        return visible != null && visible == updating && visible.currentlyLoading == null
                && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                && level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z) == chunk
                && full != null && full.isOrAfter(FullChunkStatus.FULL);
    }

    /**
     * Field-by-field comparison of a footprint box with a census box; all six bounds must be
     * equal.
     */
    private static boolean sameBox(BlockBox left, BoxFact right) {
        return left.minX() == right.minimumX() && left.minY() == right.minimumY()
                && left.minZ() == right.minimumZ()
                && left.maxX() == right.maximumX() && left.maxY() == right.maximumY()
                && left.maxZ() == right.maximumZ();
    }

    /**
     * Block cell ordered by x, then y, then z, which fixes the iteration and hash order of
     * demanded cells.
     */
    private record Address(int x, int y, int z) implements Comparable<Address> {
        @Override public int compareTo(Address other) {
            int value = Integer.compare(x, other.x);
            if (value != 0) return value;
            value = Integer.compare(y, other.y);
            return value != 0 ? value : Integer.compare(z, other.z);
        }
    }

    /**
     * Inclusive box whose constructor rejects inverted axes; the vanilla and native conversions
     * both pass through that check.
     */
    private record BoxFact(
            int minimumX, int minimumY, int minimumZ, int maximumX, int maximumY, int maximumZ
    ) implements Comparable<BoxFact> {
        BoxFact {
            if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ) {
                throw new IllegalArgumentException("INVALID_CENSUS_BOX");
            }
        }
        static BoxFact of(BoundingBox box) {
            return new BoxFact(box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ());
        }
        static BoxFact of(CurrentChunkOwnershipEvidenceGate.NativeBox box) {
            return new BoxFact(box.minimumX(), box.minimumY(), box.minimumZ(),
                    box.maximumX(), box.maximumY(), box.maximumZ());
        }
        /**
         * Inclusive containment, so equal boxes contain each other.
         */
        boolean contains(BoxFact other) {
            return other.minimumX >= minimumX && other.maximumX <= maximumX
                    && other.minimumY >= minimumY && other.maximumY <= maximumY
                    && other.minimumZ >= minimumZ && other.maximumZ <= maximumZ;
        }
        /**
         * The six bounds joined by colons, used as the box's hash token.
         */
        String token() {
            return minimumX + ":" + minimumY + ":" + minimumZ + ":"
                    + maximumX + ":" + maximumY + ":" + maximumZ;
        }
        /**
         * Lexicographic over the three minimums and then the three maximums; used to sort pieces
         * before hashing.
         */
        @Override public int compareTo(BoxFact other) {
            int value = Integer.compare(minimumX, other.minimumX);
            if (value != 0) return value;
            value = Integer.compare(minimumY, other.minimumY);
            if (value != 0) return value;
            value = Integer.compare(minimumZ, other.minimumZ);
            if (value != 0) return value;
            value = Integer.compare(maximumX, other.maximumX);
            if (value != 0) return value;
            value = Integer.compare(maximumY, other.maximumY);
            return value != 0 ? value : Integer.compare(maximumZ, other.maximumZ);
        }
    }

    /**
     * One start entry in canonical form. Absent starts carry no bounds and no pieces, and their
     * geometry root is derived from structure and chunk only.
     */
    private record StartFact(
            String registeredStructureId,
            ChunkKey startChunk,
            boolean explicitlyAbsent,
            BoxFact bounds,
            List<BoxFact> pieces,
            String pieceGeometryRootSha256
    ) implements Comparable<StartFact> {
        /**
         * The id must parse as a ResourceId. explicitlyAbsent must hold exactly when bounds and
         * pieces are both missing, and present further requires at least one piece.
         */
        StartFact {
            ResourceId.of(registeredStructureId);
            Objects.requireNonNull(startChunk, "startChunk");
            pieces = List.copyOf(pieces);
            if (explicitlyAbsent != (bounds == null && pieces.isEmpty())
                    || !CanonicalSha256.isSha256(pieceGeometryRootSha256)) {
                throw new IllegalArgumentException("INVALID_CENSUS_START_FACT");
            }
        }
        static StartFact absent(String registeredStructureId, ChunkKey startChunk) {
            String geometryRoot = new CanonicalSha256("dtc-road-network:absent-current-chunk-structure-geometry:v1")
                    .put(registeredStructureId).put(startChunk.x()).put(startChunk.z()).finish();
            return new StartFact(registeredStructureId, startChunk, true, null, List.of(), geometryRoot);
        }
        /**
         * Sorts pieces, requires each to lie inside the bounds, and hashes the count followed by
         * each token. The same pieces in a different order therefore yield the same geometry root.
         */
        static StartFact present(
                String registeredStructureId,
                ChunkKey startChunk,
                BoxFact bounds,
                List<BoxFact> pieces
        ) {
            ArrayList<BoxFact> sortedPieces = new ArrayList<>(pieces);
            sortedPieces.sort(null);
            if (sortedPieces.isEmpty() || sortedPieces.stream().anyMatch(piece -> !bounds.contains(piece))) {
                throw new IllegalArgumentException("INVALID_PRESENT_CENSUS_GEOMETRY");
            }
            CanonicalSha256 geometry = new CanonicalSha256("dtc-road-network:foreign-structure-piece-geometry:v1")
                    .put(sortedPieces.size());
            sortedPieces.forEach(piece -> geometry.put(piece.token()));
            return new StartFact(registeredStructureId, startChunk, false, bounds, sortedPieces, geometry.finish());
        }
        /**
         * Adapts a native start through the same absent and present paths as the live census,
         * which is what makes the two census roots comparable.
         */
        static StartFact fromNative(CurrentChunkOwnershipEvidenceGate.NativeStart start) {
            if (start.explicitlyAbsent()) {
                return absent(start.registeredStructureId(), start.startChunk());
            }
            return present(start.registeredStructureId(), start.startChunk(),
                    BoxFact.of(start.startBounds()),
                    start.pieces().stream().map(BoxFact::of).toList());
        }
        /**
         * Orders by structure id, start chunk and geometry root; CensusFacts.create sorts with
         * this order before hashing.
         */
        @Override public int compareTo(StartFact other) {
            int value = registeredStructureId.compareTo(other.registeredStructureId);
            if (value != 0) return value;
            value = startChunk.compareTo(other.startChunk);
            return value != 0 ? value : pieceGeometryRootSha256.compareTo(other.pieceGeometryRootSha256);
        }
    }

    /**
     * Structure id and start chunk of one reference, ordered by id and then chunk, so reference
     * lists and sets have a fixed order.
     */
    record ReferenceFact(String registeredStructureId, ChunkKey startChunk)
            implements Comparable<ReferenceFact> {
        ReferenceFact {
            ResourceId.of(registeredStructureId);
            Objects.requireNonNull(startChunk, "startChunk");
        }
        @Override public int compareTo(ReferenceFact other) {
            int value = registeredStructureId.compareTo(other.registeredStructureId);
            return value != 0 ? value : startChunk.compareTo(other.startChunk);
        }
    }

    /**
     * Canonical census holding sorted starts and references, the count of present starts and a
     * root over all of them.
     */
    private record CensusFacts(
            List<StartFact> starts,
            List<ReferenceFact> references,
            int realStartCount,
            String rootSha256
    ) {
        /**
         * The count of present starts must lie between zero and the number of starts.
         */
        CensusFacts {
            starts = List.copyOf(starts);
            references = List.copyOf(references);
            if (realStartCount < 0 || realStartCount > starts.size()
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_CENSUS_FACTS");
            }
        }

        static CensusFacts create(
                ServerLevel level,
                ChunkKey chunk,
                List<StartFact> startFacts,
                List<ReferenceFact> referenceFacts
        ) {
            ArrayList<StartFact> starts = new ArrayList<>(startFacts);
            ArrayList<ReferenceFact> references = new ArrayList<>(referenceFacts);
            starts.sort(null);
            references.sort(null);
            // Equal start facts or equal reference facts are rejected instead of being collapsed.
            if (new HashSet<>(starts).size() != starts.size()
                    || new HashSet<>(references).size() != references.size()) {
                throw new IllegalArgumentException("DUPLICATE_CURRENT_CHUNK_CENSUS_FACT");
            }
            int realStarts = (int) starts.stream().filter(start -> !start.explicitlyAbsent()).count();
            // The root covers seed, dimension, chunk, build height range and counts, then every
            // start with its bounds and piece tokens, then every reference. Missing bounds are
            // hashed as a fixed marker.
            CanonicalSha256 sha256 = new CanonicalSha256("dtc-road-network:complete-current-chunk-structure-census:v1")
                    .put(level.getSeed()).put(level.dimension().location().toString())
                    .put(chunk.x()).put(chunk.z())
                    .put(level.getMinBuildHeight()).put(level.getMaxBuildHeight() - 1)
                    .put(starts.size()).put(references.size()).put(realStarts);
            starts.forEach(start -> {
                sha256.put(start.registeredStructureId()).put(start.startChunk().x())
                        .put(start.startChunk().z()).put(start.explicitlyAbsent())
                        .put(start.pieceGeometryRootSha256())
                        .put(start.bounds() == null ? "<absent>" : start.bounds().token())
                        .put(start.pieces().size());
                start.pieces().forEach(piece -> sha256.put(piece.token()));
            });
            references.forEach(reference -> sha256.put(reference.registeredStructureId())
                    .put(reference.startChunk().x()).put(reference.startChunk().z()));
            return new CensusFacts(starts, references, realStarts, sha256.finish());
        }
    }
}
