/*
 * Answers Lost Cities structure-avoidance and adjacent-city callbacks during native chunk
 * generation from metadata checked and frozen ahead of time, instead of reading the world. prepare
 * checks a runtime binding's whole decision set against its V5 plan and execution directory, then
 * stores one NativeMetadata per native chunk in a PreparedPin. open pushes a thread-local Frame
 * tied to one region, chunk, provider, pin and first part call, and counts it against a JVM-wide
 * budget. resolve, openTopLeftMetadata and resolveAdjacentIsCity read that frame and check exact
 * coordinates and call order before answering. Any failed check inside their guarded blocks
 * poisons the frame; Scope.requireBuildingInfoComplete certifies the result and Scope.close pops
 * the frame.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.StructureAvoidance;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Thread-local typed structure authority for native Lost Cities generation.
 * Structure and adjacent-city callbacks are answered only from a prepared
 * target pin bound to one exact region, chunk and provider.
 */
public final class DtcTerracedNativeStructureDecisionScope {
    /**
     * Nesting limit checked in open: depth starts at 1 for the outermost frame, so eight stacked
     * frames are allowed and a ninth open on the same thread fails.
     */
    public static final int MAX_SCOPES_PER_THREAD = 8;
    /** Active typed decision scopes across all threads in this JVM. */
    public static final int MAX_ACTIVE_SCOPES = 32;
    /**
     * resolve increments a per-frame counter before testing it, so the 33rd call on one frame
     * records an unexpected access and poisons the frame.
     */
    public static final int MAX_RESOLVES_PER_SCOPE = 32;
    /**
     * Evaluates to 4 * 768 * 1 = 3072. Each constructor may make 2 * floorCount queries with at
     * most 768 floors, which is 1536, and a frame allows two constructors (own and top-left), so
     * the cap equals the largest legal total.
     */
    public static final int MAX_ADJACENT_CITY_QUERIES_PER_SCOPE =
            Math.multiplyExact(Math.multiplyExact(4, 768), 1);
    /**
     * Own target plus at most one top-left target; a third constructor start seen in
     * resolveAdjacentIsCity fails.
     */
    public static final int MAX_CONSTRUCTED_TARGETS_PER_SCOPE = 2;
    /**
     * Innermost open frame on this thread; each frame keeps its parent so Scope.close can restore
     * the enclosing one.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Frames open across all threads, raised by reserveGlobalScope and lowered by Scope.close.
     */
    private static final AtomicInteger ACTIVE_SCOPES = new AtomicInteger();

    /**
     * Static-only holder; never instantiated.
     */
    private DtcTerracedNativeStructureDecisionScope() {
    }

    /**
     * Converts one complete runtime binding into immutable target metadata,
     * checking every native target against its prepared chunk and footprint.
     */
    static PreparedPin prepare(DtcTerracedRuntimeTargetBinding binding) {
        // A null binding throws NullPointerException before any metadata is built.
        DtcTerracedRuntimeTargetBinding checkedBinding =
                Objects.requireNonNull(binding, "actual typed terraced runtime owner");
        // Liveness is checked here and again just before returning, so a binding revoked while
        // metadata was being built never yields a pin.
        checkedBinding.requireLive();
        DtcTerracedTargetDecisionSource source = checkedBinding.targets();
        DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory =
                checkedBinding.directory();
        // The V5 plan reached through the directory is the reference every decision and prepared
        // chunk is compared with.
        TerracedCityExecutionPlanV5 plan = directory.plan().compilation().plan();
        // Source and directory must each hold exactly one entry per V5 chunk. The cap 16 * 16 * 64
        // = 16384 is the same bound Footprint puts on its cell count.
        require(source.decisions().size() == plan.chunks().size()
                        && directory.chunkCount() == plan.chunks().size()
                        && plan.chunks().size() <= 16 * 16 * 64,
                "Typed structure metadata source/directory is not the bounded complete V5 union");
        // Keyed by ChunkPos.asLong of the chunk coordinates; LinkedHashMap keeps source order for
        // the second pass below.
        Map<Long, NativeMetadata> metadataByKey = new LinkedHashMap<>();
        int nativeCount = 0;
        for (Map.Entry<TerracedCityExecutionPlanV5.ChunkPosition,
                DtcTerracedTargetDecisionSource.Decision> entry : source.decisions().entrySet()) {
            TerracedCityExecutionPlanV5.ChunkPosition key = entry.getKey();
            DtcTerracedTargetDecisionSource.Decision decision =
                    Objects.requireNonNull(entry.getValue(), "typed target decision");
            TerracedCityExecutionPlanV5.ChunkExecution execution =
                    plan.requireChunk(key.x(), key.z());
            // Reference equality ties the decision to the very ChunkExecution object the plan
            // holds, not just an equal one.
            require(decision.position().equals(key) && decision.v5Chunk() == execution,
                    "Typed structure metadata decision replaced its exact V5 chunk object");
            // Supplemental chunks must have no native tile actions, appear only on the
            // supplemental side of the directory, and match coordinates and V5 root hash; they
            // contribute no metadata.
            if (decision instanceof DtcTerracedTargetDecisionSource.SupplementalDecision) {
                DtcTerracedSupplementalChunkExecutor.PreparedChunk supplementalChunk =
                        directory.supplementalChunks().get(key);
                require(execution.nativeTileActions().isEmpty() && supplementalChunk != null
                                && directory.nativeChunks().get(key) == null
                                && supplementalChunk.chunkX() == key.x()
                                && supplementalChunk.chunkZ() == key.z()
                                && supplementalChunk.v5ChunkRootSha256()
                                .equals(execution.canonicalRootSha256()),
                        "Typed supplemental target differs inside the complete structure union");
                continue;
            }
            // Any decision that is neither supplemental nor native aborts preparation.
            require(decision instanceof DtcTerracedTargetDecisionSource.NativeDecision,
                    "Unknown typed decision kind in the complete structure union");
            DtcTerracedTargetDecisionSource.NativeDecision nativeDecision =
                    (DtcTerracedTargetDecisionSource.NativeDecision) decision;
            DtcTerracedNativeChunkExecutor.PreparedChunk nativeChunk =
                    directory.nativeChunks().get(key);
            // A native chunk must be absent from the supplemental side, share its coordinates with
            // the V5 key and its V2 call plan, match the V5 root hash, and have one prepared floor
            // per call.
            require(nativeChunk != null && directory.supplementalChunks().get(key) == null
                            && nativeChunk.chunkX() == key.x()
                            && nativeChunk.chunkZ() == key.z()
                            && nativeChunk.v5ChunkRootSha256()
                            .equals(execution.canonicalRootSha256())
                            && sameChunkCoordinates(nativeDecision.calls().position(), key)
                            && nativeChunk.floorCount() == nativeDecision.calls().calls().size(),
                    "Typed native decision differs from its exact prepared chunk/call closure");
            int sourceFloorCount = nativeDecision.calls().calls().size();
            // Floor counts are accepted only in 1..768; open applies the same range to its own
            // argument.
            require(sourceFloorCount >= 1 && sourceFloorCount <= 768,
                    "Typed native floor count is outside the Lost Cities constructor bound");
            // Building the geometry also proves that the source tile projects through the rotation
            // onto this chunk's world tile.
            MetadataGeometry geometry = MetadataGeometry.from(nativeDecision);
            // The footprint's minimum corner must be a decision in the source, and a native one;
            // its floor count becomes this target's constructorFloorCount, which sets how many
            // adjacent-city queries each constructor must make.
            DtcTerracedTargetDecisionSource.Decision topLeftDecision = source.decisionAt(
                            geometry.footprint().minimumX(), geometry.footprint().minimumZ())
                    .orElseThrow(() -> new IllegalStateException(
                            "Typed native footprint omits its actual world top-left"));
            require(topLeftDecision instanceof DtcTerracedTargetDecisionSource.NativeDecision,
                    "Typed native footprint top-left is not a native target");
            DtcTerracedTargetDecisionSource.NativeDecision topLeftNative =
                    (DtcTerracedTargetDecisionSource.NativeDecision) topLeftDecision;
            TerracedCityExecutionPlanV5.ChunkPosition topLeftPosition = topLeftNative.position();
            DtcTerracedNativeChunkExecutor.PreparedChunk topLeftChunk =
                    directory.nativeChunks().get(topLeftPosition);
            int topLeftFloorCount = topLeftNative.calls().calls().size();
            // The top-left must be in the native directory at exactly the footprint minimum, with
            // a prepared floor count equal to its call count.
            require(topLeftChunk != null
                            && topLeftPosition.x() == geometry.footprint().minimumX()
                            && topLeftPosition.z() == geometry.footprint().minimumZ()
                            && topLeftChunk.floorCount() == topLeftFloorCount
                            && topLeftFloorCount >= 1 && topLeftFloorCount <= 768,
                    "Typed actual top-left lacks its exact variable constructor floor count");
            // westCity and northCity record only whether the source holds any decision, native or
            // supplemental, at x-1 or z-1; subtractExact throws at Integer.MIN_VALUE rather than
            // wrapping.
            NativeMetadata metadata = new NativeMetadata(nativeDecision, nativeChunk,
                    geometry, sourceFloorCount, topLeftFloorCount,
                    source.decisionAt(Math.subtractExact(key.x(), 1), key.z()).isPresent(),
                    source.decisionAt(key.x(), Math.subtractExact(key.z(), 1)).isPresent());
            // putIfAbsent returning non-null means two source entries packed to the same key.
            require(metadataByKey.putIfAbsent(key(key.x(), key.z()), metadata) == null,
                    "Typed native structure target is duplicated");
            nativeCount = Math.addExact(nativeCount, 1);
        }
        // Every native directory chunk must have produced metadata, native plus supplemental must
        // cover the directory, and at least one native target is required.
        require(nativeCount > 0 && nativeCount == directory.nativeChunks().size()
                        && Math.addExact(nativeCount, directory.supplementalChunks().size())
                        == directory.chunkCount(),
                "Typed native metadata is not the exact native side of the execution union");
        // Second pass: every target's top-left must exist and agree with it, all targets of one
        // placement identity must share that top-left, and each placement's footprint is walked
        // once.
        Set<PlacementIdentity> seenPlacements = new HashSet<>();
        Map<PlacementIdentity, NativeMetadata> firstByPlacement = new LinkedHashMap<>();
        for (NativeMetadata metadata : metadataByKey.values()) {
            Footprint footprint = metadata.geometry().footprint();
            // Looked up among this binding's native targets, so the corner must be native metadata
            // whose world tile is (0,0).
            NativeMetadata topLeft = metadataByKey.get(
                    key(footprint.minimumX(), footprint.minimumZ()));
            require(topLeft != null && topLeft.geometry().isTopLeft(),
                    "Typed native metadata omitted its actual world top-left target");
            metadata.requireSamePlacement(topLeft);
            PlacementIdentity identity = new PlacementIdentity(metadata.decision().ownerId(),
                    metadata.decision().placementId());
            // Remembers the top-left of the first target seen for each owner/placement pair; a
            // later target with the same pair but another footprint or source geometry fails
            // requireSamePlacement.
            NativeMetadata previous = firstByPlacement.putIfAbsent(identity, topLeft);
            if (previous != null) {
                topLeft.requireSamePlacement(previous);
            }
            // Only the first target of a placement walks its footprint; the others were covered by
            // that walk.
            if (!seenPlacements.add(identity)) {
                continue;
            }
            int tileCount = 0;
            // Every cell of the width by depth rectangle must be a native target of the same
            // placement whose world tile equals its offset from the minimum corner. Example:
            // footprint minimum (10,-4), width 2, depth 3; cell (11,-2) must carry world tile
            // (1,2).
            for (int dx = 0; dx < footprint.width(); dx++) {
                int worldX = Math.addExact(footprint.minimumX(), dx);
                for (int dz = 0; dz < footprint.depth(); dz++) {
                    int worldZ = Math.addExact(footprint.minimumZ(), dz);
                    NativeMetadata tileMetadata = metadataByKey.get(key(worldX, worldZ));
                    require(tileMetadata != null,
                            "Typed native metadata omits a multibuilding footprint tile");
                    tileMetadata.requireSamePlacement(topLeft);
                    require(tileMetadata.geometry().worldTileX()
                                    == worldX - footprint.minimumX()
                                    && tileMetadata.geometry().worldTileZ()
                                    == worldZ - footprint.minimumZ(),
                            "Typed native world tile does not cover its exact footprint coordinate");
                    tileCount = Math.addExact(tileCount, 1);
                }
            }
            // Compares the number of visited cells with width * depth.
            require(tileCount == footprint.cellCount(),
                    "Typed native footprint traversal differs from its bounded dimensions");
        }
        // The pin gets an unmodifiable copy, so its target set cannot change after preparation.
        PreparedPin pin = new PreparedPin(checkedBinding, source, directory,
                Map.copyOf(metadataByKey));
        checkedBinding.requireLive();
        return pin;
    }

    /**
     * Groups native targets of one multibuilding placement; record equality compares both ids and
     * neither may be null.
     */
    private record PlacementIdentity(String ownerId, String placementId) {
        private PlacementIdentity {
            Objects.requireNonNull(ownerId, "typed placement owner");
            Objects.requireNonNull(placementId, "typed placement id");
        }
    }

    /**
     * Compares only x and z of the V2 call-plan position with the V5 execution position; a null on
     * either side throws NullPointerException.
     */
    static boolean sameChunkCoordinates(
            TerracedNativePartCallPlanV2.ChunkPosition nativePosition,
            TerracedCityExecutionPlanV5.ChunkPosition executionPosition) {
        Objects.requireNonNull(nativePosition, "V2 native-call position");
        Objects.requireNonNull(executionPosition, "V5 execution position");
        return nativePosition.x() == executionPosition.x()
                && nativePosition.z() == executionPosition.z();
    }

    /**
     * Pushes a frame for one native chunk after checking that the region is the Overworld region
     * centred on that chunk, that the provider belongs to that region, and that the pin's target
     * for the chunk matches the first part call and floor count. Each successful open takes a
     * global slot and must be paired with Scope.close on the same thread.
     */
    static Scope open(WorldGenRegion region, ChunkAccess access, IDimensionInfo info,
            PreparedPin pin, DtcTerracedWorkMetrics metrics,
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
            int nativeFloorCount) {
        // Every argument must be non-null; each NullPointerException message names the missing
        // role.
        WorldGenRegion checkedRegion = Objects.requireNonNull(region, "native WorldGenRegion");
        ChunkAccess checkedAccess = Objects.requireNonNull(access, "already supplied native chunk");
        IDimensionInfo checkedInfo = Objects.requireNonNull(info, "exact Lost Cities provider");
        PreparedPin checkedPin = Objects.requireNonNull(pin, "typed native structure pin");
        DtcTerracedWorkMetrics checkedMetrics = Objects.requireNonNull(metrics, "terraced work metrics");
        TerracedNativePartCallPlanV2.PartCallDescriptor checkedDescriptor =
                Objects.requireNonNull(descriptor, "first exact native part call");
        ChunkPos chunkPos = Objects.requireNonNull(checkedAccess.getPos(), "native chunk position");
        // An active legacy scope on this thread blocks a typed one.
        require(!DtcNativeStructureDecisionScope.isActive(),
                "Typed and legacy native structure-decision scopes cannot be mixed");
        require(Level.OVERWORLD.equals(checkedRegion.getLevel().dimension())
                        && checkedRegion.getCenter().equals(chunkPos),
                "Typed native structure-decision scope escaped its own Overworld chunk");
        // The provider's world must be this very region object, not merely an equal one.
        require(checkedInfo.getWorld() == checkedRegion
                        && Level.OVERWORLD.equals(checkedInfo.getType())
                        && Level.OVERWORLD.equals(checkedInfo.dimension()),
                "Typed native structure-decision scope has a foreign provider/world/dimension");
        require(nativeFloorCount >= 1 && nativeFloorCount <= 768,
                "Typed native floor count is outside the prepared bound");
        // Finds this chunk's metadata in the pin, throwing if it is not a native target, and
        // confirms the runtime still generates this region and chunk.
        NativeMetadata metadata = checkedPin.requireGeneration(checkedRegion, checkedAccess);
        // The descriptor must be floor 0 and equal the first call of the prepared decision.
        metadata.requireExact(chunkPos.x, chunkPos.z, checkedDescriptor, nativeFloorCount);
        // Nesting is allowed only as an exact re-entry: every identity must match the enclosing
        // frame, which must still be open and unpoisoned.
        Frame enclosing = ACTIVE.get();
        int depth = enclosing == null ? 1 : Math.addExact(enclosing.depth, 1);
        require(depth <= MAX_SCOPES_PER_THREAD,
                "Typed native structure-decision per-thread scope budget exceeded");
        if (enclosing != null) {
            require(enclosing.region == checkedRegion
                            && enclosing.chunk == checkedAccess
                            && enclosing.provider == checkedInfo
                            && enclosing.pin == checkedPin
                            && enclosing.metrics == checkedMetrics
                            && enclosing.expectedFirstPart == checkedDescriptor
                            && enclosing.expectedNativeFloorCount == nativeFloorCount
                            && enclosing.ownMetadata == metadata
                            && !enclosing.poisoned && !enclosing.closed,
                    "Nested typed native structure-decision scope changed an exact identity");
        }
        // The global slot is taken after every check passes, so a rejected open does not consume
        // one.
        reserveGlobalScope();
        Frame created = new Frame(Thread.currentThread(), enclosing, checkedRegion, checkedAccess,
                checkedInfo, chunkPos, checkedPin, checkedMetrics, checkedDescriptor,
                nativeFloorCount, metadata, depth);
        // The new frame becomes innermost; Scope.close restores its parent.
        ACTIVE.set(created);
        return new Scope(created);
    }

    /**
     * True while any typed frame is open on the calling thread.
     */
    public static boolean isActive() {
        return ACTIVE.get() != null;
    }

    /** Returns no-structure only after the exact target checks pass. */
    public static StructureAvoidance.Result resolve(ChunkCoord coord, MultiPos pos,
            WorldGenLevel level) {
        Frame frame = ACTIVE.get();
        // These checks throw before the try block, so they neither poison the frame nor record an
        // unexpected access.
        require(frame != null, "No active typed native structure-decision scope");
        require(Thread.currentThread() == frame.owner,
                "Typed native structure-decision resolve changed owner thread");
        require(!frame.closed && !frame.poisoned,
                "Typed native structure-decision scope is closed or failed");
        // Any failure inside the try, including pin and footprint checks, poisons the frame before
        // rethrowing, so every later call on it fails.
        try {
            // Counted before the null check, so rejected calls still use up the budget.
            frame.resolves = Math.addExact(frame.resolves, 1);
            if (frame.resolves > MAX_RESOLVES_PER_SCOPE) {
                throw unexpected(frame, "Typed native structure-decision resolve budget exceeded");
            }
            // Null inputs are counted as an unexpected access and poison the frame.
            if (coord == null || pos == null || level == null) {
                throw unexpected(frame,
                        "Typed native structure-decision invocation has a null input");
            }
            // While a top-left metadata lifetime is open, the request is checked against the
            // footprint's top-left target instead of this chunk's own.
            NativeMetadata metadata = frame.topLeftMetadataActive
                    ? frame.topLeftMetadata : frame.ownMetadata;
            int targetX = metadata.geometry().targetX();
            int targetZ = metadata.geometry().targetZ();
            // The coordinate must name the chosen target exactly in the Overworld, the level must
            // be the frame's region, and region and chunk must still sit at the frame's position.
            if (level != frame.region
                    || !coord.dimension().equals(Level.OVERWORLD)
                    || !coord.dimension().equals(frame.region.getLevel().dimension())
                    || coord.chunkX() != targetX
                    || coord.chunkZ() != targetZ
                    || !frame.region.getCenter().equals(frame.position)
                    || !frame.chunk.getPos().equals(frame.position)) {
                throw unexpected(frame, invocationDiagnostic(
                        "Typed native structure-decision invocation escaped its exact "
                                + "chunk/dimension/region", frame, coord, pos));
            }
            // Re-checks on every call that the pin and binding are live, that this chunk is still
            // the runtime's generation target, and that the chosen target's decision and prepared
            // chunk are unchanged.
            frame.requireConfiguredAuthority();
            frame.pin.requireCurrentTarget(metadata);
            metadata.geometry().footprint().requireContains(
                    new ChunkPos(targetX, targetZ), pos, frame);
            // Reports no structure once every check has passed; this method has no other result.
            return StructureAvoidance.Result.NONE;
        } catch (RuntimeException | LinkageError e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /**
     * Opens the single top-left metadata lifetime of a non-top-left target,
     * during which queries are answered for the footprint's top-left target.
     */
    public static TopLeftMetadataScope openTopLeftMetadata(ChunkCoord coord,
            IDimensionInfo info) {
        Frame frame = ACTIVE.get();
        require(frame != null && Thread.currentThread() == frame.owner,
                "No owned typed native scope for top-left metadata");
        require(!frame.closed && !frame.poisoned && !frame.buildingInfoComplete,
                "Typed native top-left metadata scope is closed, failed or complete");
        try {
            // Allowed once per frame, only for the frame's own chunk and provider, only when the
            // own target is not itself the top-left, and only before any own adjacent-city query.
            if (coord == null || info != frame.provider
                    || !Level.OVERWORLD.equals(coord.dimension())
                    || coord.chunkX() != frame.position.x
                    || coord.chunkZ() != frame.position.z
                    || frame.ownMetadata.geometry().isTopLeft()
                    || frame.topLeftMetadataOpened || frame.topLeftMetadataActive
                    || frame.ownAdjacentCityQueries != 0) {
                throw unexpected(frame,
                        "Typed native top-left metadata escaped its exact constructor lifetime");
            }
            frame.requireConfiguredAuthority();
            frame.pin.requireCurrentTarget(frame.topLeftMetadata);
            // Opened is never cleared, so a second lifetime in the same frame is rejected; active
            // is cleared by TopLeftMetadataScope.close.
            frame.topLeftMetadataOpened = true;
            frame.topLeftMetadataActive = true;
            return new TopLeftMetadataScope(frame);
        } catch (RuntimeException | LinkageError e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /**
     * Answers alternating west/north queries from the prepared city flags.
     * Any other coordinate, order or surplus query is recorded as an
     * unexpected access.
     */
    public static boolean resolveAdjacentIsCity(ChunkCoord coord, ChunkCoord neighbour,
            IDimensionInfo info) {
        Frame frame = ACTIVE.get();
        require(frame != null, "No active typed native structure-decision scope");
        require(Thread.currentThread() == frame.owner,
                "Typed native adjacent-city resolve changed owner thread");
        require(!frame.closed && !frame.poisoned && !frame.buildingInfoComplete,
                "Typed native adjacent-city scope is closed, failed or already complete");
        try {
            if (coord == null || neighbour == null || info == null) {
                throw unexpected(frame,
                        "Typed native adjacent-city invocation has a null input");
            }
            // The top-left lifetime decides both the target and the counter: queries made inside
            // it count toward topLeftAdjacentCityQueries, others toward ownAdjacentCityQueries.
            NativeMetadata metadata = frame.topLeftMetadataActive
                    ? frame.topLeftMetadata : frame.ownMetadata;
            // The origin coordinate must be the chosen target itself; the neighbour is checked
            // further below.
            if (info != frame.provider
                    || !coord.dimension().equals(Level.OVERWORLD)
                    || !neighbour.dimension().equals(Level.OVERWORLD)
                    || coord.chunkX() != metadata.geometry().targetX()
                    || coord.chunkZ() != metadata.geometry().targetZ()) {
                throw unexpected(frame, adjacentDiagnostic(frame, coord, neighbour,
                        "origin", coord.chunkX(), coord.chunkZ()));
            }
            int queries = frame.topLeftMetadataActive
                    ? frame.topLeftAdjacentCityQueries : frame.ownAdjacentCityQueries;
            // Each constructor may make exactly twice the top-left floor count of queries; the
            // frame total is capped at 3072.
            if (queries >= frame.expectedAdjacentCityQueriesPerConstructor
                    || frame.totalAdjacentCityQueries >= MAX_ADJACENT_CITY_QUERIES_PER_SCOPE) {
                throw unexpected(frame,
                        "Typed native adjacent-city invocation budget exceeded");
            }
            // The first query on a counter marks a new constructor; more than two per frame fails.
            if (queries == 0) {
                frame.constructedTargets = Math.addExact(frame.constructedTargets, 1);
                if (frame.constructedTargets > MAX_CONSTRUCTED_TARGETS_PER_SCOPE) {
                    throw unexpected(frame,
                            "Typed BuildingInfo constructed more than own plus top-left target");
                }
            }
            // Even counts expect the west neighbour (x-1, z), odd counts the north neighbour (x,
            // z-1). Example: target (5,7) with one constructor floor expects (4,7), then (5,6),
            // after which the counter is full at 2.
            boolean west = (queries & 1) == 0;
            int expectedX = west ? Math.subtractExact(coord.chunkX(), 1) : coord.chunkX();
            int expectedZ = west ? coord.chunkZ()
                    : Math.subtractExact(coord.chunkZ(), 1);
            if (neighbour.chunkX() != expectedX || neighbour.chunkZ() != expectedZ) {
                throw unexpected(frame, adjacentDiagnostic(frame, coord, neighbour,
                        west ? "west" : "north", expectedX, expectedZ));
            }
            // Authority and target identity are re-checked before any counter advances, so a
            // failed check leaves the counts as they were.
            frame.requireConfiguredAuthority();
            frame.pin.requireCurrentTarget(metadata);
            if (frame.topLeftMetadataActive) {
                frame.topLeftAdjacentCityQueries = Math.addExact(queries, 1);
            } else {
                frame.ownAdjacentCityQueries = Math.addExact(queries, 1);
            }
            frame.totalAdjacentCityQueries = Math.addExact(frame.totalAdjacentCityQueries, 1);
            // Answered from flags fixed in prepare: whether the source held any decision at that
            // neighbour.
            return west ? metadata.westCity() : metadata.northCity();
        } catch (RuntimeException | LinkageError e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /**
     * Compare-and-set loop: reads the count, rejects once it reaches 32, and retries if another
     * thread changed it between read and update.
     */
    private static void reserveGlobalScope() {
        while (true) {
            int current = ACTIVE_SCOPES.get();
            require(current < MAX_ACTIVE_SCOPES,
                    "Typed native structure-decision global scope budget exceeded");
            if (ACTIVE_SCOPES.compareAndSet(current, current + 1)) {
                return;
            }
        }
    }

    /**
     * Records one unexpected chunk access in the frame's metrics and returns, not throws, the
     * exception for the caller to throw.
     */
    private static IllegalStateException unexpected(Frame frame, String message) {
        frame.metrics.recordUnexpectedChunkAccesses(1L);
        return new IllegalStateException(message);
    }

    /**
     * Packs chunk coordinates with ChunkPos.asLong, the key format of the pin's target map.
     */
    private static long key(int chunkX, int chunkZ) {
        return ChunkPos.asLong(chunkX, chunkZ);
    }

    /**
     * Builds the resolve failure message; the delta is computed in long so subtracting extreme
     * ints cannot wrap.
     */
    private static String invocationDiagnostic(String message, Frame frame,
            ChunkCoord coord, MultiPos pos) {
        String requested = coord == null ? "null" : coord.chunkX() + "," + coord.chunkZ();
        String delta = coord == null ? "null"
                : (long) coord.chunkX() - frame.position.x + ","
                        + ((long) coord.chunkZ() - frame.position.z);
        String provisional = pos == null ? "null"
                : "x=" + pos.x() + ",z=" + pos.z() + ",w=" + pos.w() + ",h=" + pos.h();
        return message + " [expected=" + frame.position.x + "," + frame.position.z
                + "; requested=" + requested + "; delta=" + delta
                + "; provisional=" + provisional + "]";
    }

    /**
     * Failure message showing the own chunk, the constructor coordinate, direction, expected and
     * requested neighbour, and the own footprint bounds.
     */
    private static String adjacentDiagnostic(Frame frame, ChunkCoord coord,
            ChunkCoord neighbour, String direction, int expectedX, int expectedZ) {
        String constructor = coord == null ? "null" : coord.chunkX() + "," + coord.chunkZ();
        String requested = neighbour == null ? "null"
                : neighbour.chunkX() + "," + neighbour.chunkZ();
        Footprint footprint = frame.ownMetadata.geometry().footprint();
        return "Typed native adjacent-city invocation escaped its exact prepared neighbour"
                + " [own=" + frame.position.x + "," + frame.position.z
                + "; constructor=" + constructor
                + "; direction=" + direction
                + "; expected=" + expectedX + "," + expectedZ
                + "; requested=" + requested
                + "; dtc=" + footprint.minimumX() + "," + footprint.minimumZ()
                + ".." + footprint.maximumX() + "," + footprint.maximumZ() + "]";
    }

    /**
     * Throws IllegalStateException without touching metrics; poisoning comes only from the catch
     * blocks of the callers.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Immutable set of native target metadata tied to one runtime binding, source and directory.
     * close only sets a flag, after which every liveness check through the pin fails.
     */
    public static final class PreparedPin implements AutoCloseable {
        private final DtcTerracedRuntimeTargetBinding runtime;
        private final DtcTerracedTargetDecisionSource source;
        private final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory;
        private final Map<Long, NativeMetadata> targets;
        private final AtomicBoolean closed = new AtomicBoolean();

        private PreparedPin(DtcTerracedRuntimeTargetBinding runtime,
                DtcTerracedTargetDecisionSource source,
                DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory,
                Map<Long, NativeMetadata> targets) {
            this.runtime = runtime;
            this.source = source;
            this.directory = directory;
            this.targets = targets;
        }

        /**
         * Root hash of the decision source the pin was built from.
         */
        public String targetSourceRootSha256() {
            return source.rootSha256();
        }

        /**
         * Number of native targets; supplemental chunks are not counted.
         */
        public int nativeTargetCount() {
            return targets.size();
        }

        /**
         * Always reports false.
         */
        public boolean authorizesWrites() {
            return false;
        }

        /**
         * Always reports false, like authorizesWrites.
         */
        public boolean worldEvidence() {
            return false;
        }

        /**
         * Live means not closed, binding still live, and binding still exposing the same source
         * and directory objects captured in prepare.
         */
        private void requireLive() {
            require(!closed.get(), "Typed native structure-decision pin was revoked");
            runtime.requireLive();
            require(runtime.targets() == source && runtime.directory() == directory,
                    "Typed native runtime source/directory identity changed");
        }

        /**
         * Brackets the target lookup between two runtime generation checks for the same region and
         * chunk; throws if the chunk is not a native target.
         */
        private NativeMetadata requireGeneration(WorldGenRegion region, ChunkAccess access) {
            requireLive();
            runtime.requireGeneration(region, access);
            ChunkPos chunkPos = access.getPos();
            NativeMetadata metadata = requireTarget(chunkPos.x, chunkPos.z);
            requireCurrentTarget(metadata);
            runtime.requireGeneration(region, access);
            return metadata;
        }

        /**
         * Compares by reference with what the runtime and directory hold now, so a replaced
         * decision or prepared chunk fails even when equal in content.
         */
        private void requireCurrentTarget(NativeMetadata metadata) {
            requireLive();
            TerracedCityExecutionPlanV5.ChunkPosition position = metadata.decision().position();
            require(runtime.decisionAt(position.x(), position.z()).orElse(null)
                            == metadata.decision()
                            && directory.nativeChunks().get(position) == metadata.prepared(),
                    "Typed native decision/prepared chunk identity changed");
        }

        /**
         * Throwing lookup used by open and Frame construction.
         */
        private NativeMetadata requireTarget(int chunkX, int chunkZ) {
            NativeMetadata metadata = targets.get(key(chunkX, chunkZ));
            require(metadata != null,
                    "Typed native structure pin does not contain the target chunk");
            return metadata;
        }

        private NativeMetadata target(int chunkX, int chunkZ) {
            return targets.get(key(chunkX, chunkZ));
        }

        /**
         * Revocation is one-way and can be repeated.
         */
        @Override
        public void close() {
            closed.set(true);
        }
    }

    /**
     * Handle returned by open; closes exactly one frame, on the owning thread, while that frame is
     * innermost.
     */
    public static final class Scope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;
        private Scope(Frame frame) {
            this.frame = frame;
        }

        /**
         * Certifies the completed BuildingInfo against the prepared own target.
         * A failed check on the owning thread poisons the scope.
         */
        void requireBuildingInfoComplete(BuildingInfo info) {
            // Checks before the try do not poison the frame; only those inside it do.
            if (Thread.currentThread() != frame.owner || ACTIVE.get() != frame) {
                throw new IllegalStateException(
                        "Typed native structure completion changed ownership or nesting");
            }
            require(!closed && !frame.closed && !frame.poisoned && !frame.buildingInfoComplete,
                    "Typed native structure completion is closed, failed or duplicated");
            try {
                require(!frame.topLeftMetadataActive,
                        "Typed BuildingInfo completed inside its top-left metadata lifetime");
                // Each constructor counter must be 0, never started, or its full expected count; a
                // partial west/north sequence fails.
                frame.requireCompleteSequence(frame.ownAdjacentCityQueries);
                frame.requireCompleteSequence(frame.topLeftAdjacentCityQueries);
                frame.requireConfiguredAuthority();
                frame.pin.requireCurrentTarget(frame.ownMetadata);
                // Hands the finished BuildingInfo to the runtime's characteristics for
                // certification against this chunk's own decision; a null info throws and poisons.
                frame.pin.runtime.characteristics().certifyBuildingInfo(
                        frame.ownMetadata.decision(),
                        Objects.requireNonNull(info, "actual typed Lost Cities BuildingInfo"));
                // After completion, adjacent-city queries and top-left metadata opens are
                // rejected.
                frame.buildingInfoComplete = true;
            } catch (RuntimeException | LinkageError e) {
                frame.poisoned = true;
                throw e;
            }
        }

        @Override
        public void close() {
            // A second close throws without changing ACTIVE or the global count.
            if (closed) {
                throw new IllegalStateException("Typed native structure-decision scope already closed");
            }
            if (Thread.currentThread() != frame.owner || ACTIVE.get() != frame) {
                throw new IllegalStateException("Typed native structure-decision ownership or nesting changed");
            }
            // An open top-left lifetime blocks close; the frame stays innermost and keeps its
            // global slot.
            require(!frame.topLeftMetadataActive,
                    "Typed native structure scope still owns a top-left metadata lifetime");
            // Closed flags are set before ACTIVE is popped and the global slot released.
            closed = true;
            frame.closed = true;
            if (frame.parent == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(frame.parent);
            }
            // An underflow is undone before throwing so the count does not stay negative.
            if (ACTIVE_SCOPES.decrementAndGet() < 0) {
                ACTIVE_SCOPES.incrementAndGet();
                throw new IllegalStateException(
                        "Typed native structure-decision global scope accounting underflow");
            }
        }
    }

    /** Thread-bound exact lifetime for Lost Cities top-left metadata queries. */
    public static final class TopLeftMetadataScope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;

        private TopLeftMetadataScope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            // Close must run on the owner while its frame is innermost and the lifetime is active;
            // a second close fails.
            require(!closed && Thread.currentThread() == frame.owner
                            && ACTIVE.get() == frame && frame.topLeftMetadataActive,
                    "Typed native top-left metadata ownership or lifetime changed");
            closed = true;
            // The lifetime ends before the checks, so even a failing check leaves the frame out of
            // top-left mode.
            frame.topLeftMetadataActive = false;
            // A poisoned frame skips the completion checks; its later calls fail anyway.
            if (!frame.poisoned) {
                try {
                    frame.requireCompleteSequence(frame.topLeftAdjacentCityQueries);
                    frame.requireConfiguredAuthority();
                    frame.pin.requireCurrentTarget(frame.topLeftMetadata);
                } catch (RuntimeException | LinkageError e) {
                    frame.poisoned = true;
                    throw e;
                }
            }
        }
    }

    /**
     * Per-chunk state shared by all callbacks of one open scope: identities fixed in open plus
     * counters and lifecycle flags. Every entry point checks the owner thread before touching it.
     */
    private static final class Frame {
        private final Thread owner;
        private final Frame parent;
        private final WorldGenRegion region;
        private final ChunkAccess chunk;
        private final IDimensionInfo provider;
        private final ChunkPos position;
        private final PreparedPin pin;
        private final DtcTerracedWorkMetrics metrics;
        private final TerracedNativePartCallPlanV2.PartCallDescriptor expectedFirstPart;
        private final int expectedNativeFloorCount;
        private final NativeMetadata ownMetadata;
        /**
         * Resolved from the pin at construction; for a target that is itself the top-left, this is
         * the same metadata as ownMetadata.
         */
        private final NativeMetadata topLeftMetadata;
        /**
         * Two queries, west and north, per floor of the top-left target. Example: a top-left with
         * 3 floors gives 6.
         */
        private final int expectedAdjacentCityQueriesPerConstructor;
        private final int depth;
        /**
         * resolves counts every resolve call; totalAdjacentCityQueries counts accepted adjacent
         * queries across both constructors.
         */
        private int resolves;
        private int totalAdjacentCityQueries;
        private int constructedTargets;
        /**
         * Per-constructor query counters; each must end at 0 or at the expected count.
         */
        private int ownAdjacentCityQueries;
        private int topLeftAdjacentCityQueries;
        /**
         * Opened is set once and never cleared; active marks the current top-left lifetime.
         */
        private boolean topLeftMetadataOpened;
        private boolean topLeftMetadataActive;
        private boolean buildingInfoComplete;
        /**
         * Set by any failure in a guarded block; every entry point then refuses further calls.
         */
        private boolean poisoned;
        private boolean closed;

        private Frame(Thread owner, Frame parent, WorldGenRegion region, ChunkAccess chunk,
                IDimensionInfo provider, ChunkPos position, PreparedPin pin,
                DtcTerracedWorkMetrics metrics,
                TerracedNativePartCallPlanV2.PartCallDescriptor expectedFirstPart,
                int expectedNativeFloorCount, NativeMetadata ownMetadata, int depth) {
            this.owner = owner;
            this.parent = parent;
            this.region = region;
            this.chunk = chunk;
            this.provider = provider;
            this.position = position;
            this.pin = pin;
            this.metrics = metrics;
            this.expectedFirstPart = expectedFirstPart;
            this.expectedNativeFloorCount = expectedNativeFloorCount;
            this.ownMetadata = ownMetadata;
            // Top-left lookup; prepare guaranteed every target's corner is in the pin.
            Footprint footprint = ownMetadata.geometry().footprint();
            this.topLeftMetadata = pin.requireTarget(
                    footprint.minimumX(), footprint.minimumZ());
            this.expectedAdjacentCityQueriesPerConstructor =
                    Math.multiplyExact(Math.multiplyExact(2, ownMetadata.constructorFloorCount()), 1);
            this.depth = depth;
        }

        /**
         * Re-validates the pin and binding for this region and chunk, and that provider, region
         * centre and chunk position still match the frame.
         */
        private void requireConfiguredAuthority() {
            require(pin.requireGeneration(region, chunk) == ownMetadata
                            && provider.getWorld() == region
                            && region.getCenter().equals(position)
                            && chunk.getPos().equals(position),
                    "Typed native metadata configured-feature authority changed");
        }

        /**
         * Example: expected 4; observed 0 or 4 passes, while 2 fails and records an unexpected
         * access.
         */
        private void requireCompleteSequence(int queries) {
            if (queries != 0 && queries != expectedAdjacentCityQueriesPerConstructor) {
                throw unexpected(this,
                        "Typed BuildingInfo returned before an exact west/north sequence completed"
                                + " [expected=" + expectedAdjacentCityQueriesPerConstructor
                                + "; observed=" + queries + "]");
            }
        }
    }

    /**
     * Frozen view of one native target: decision, prepared chunk, geometry, its own floor count,
     * the top-left floor count used for constructor query budgets, and whether source decisions
     * exist to the west and north.
     */
    private record NativeMetadata(DtcTerracedTargetDecisionSource.NativeDecision decision,
                                  DtcTerracedNativeChunkExecutor.PreparedChunk prepared,
                                  MetadataGeometry geometry, int sourceFloorCount,
                                  int constructorFloorCount, boolean westCity,
                                  boolean northCity) {
        private NativeMetadata {
            Objects.requireNonNull(decision, "exact typed native decision");
            Objects.requireNonNull(prepared, "exact typed prepared native chunk");
            Objects.requireNonNull(geometry, "typed native metadata geometry");
            // Both floor counts must be at least 1.
            require(sourceFloorCount >= 1 && constructorFloorCount >= 1,
                    "Typed native metadata has no floor calls");
        }

        /**
         * Ties an open call to the prepared target: coordinates, floor counts and every identity
         * and placement field of the first part call. The decision's placementId is compared with
         * the descriptor's padId.
         */
        private void requireExact(int targetX, int targetZ,
                                  TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
                                  int floorCount) {
            require(geometry.targetX() == targetX && geometry.targetZ() == targetZ
                            && sourceFloorCount == floorCount
                            && prepared.floorCount() == floorCount
                            && descriptor.floor() == 0
                            && decision.calls().calls().getFirst().equals(descriptor)
                            && decision.nativeBuildingId().equals(descriptor.nativeBuildingId())
                            && decision.multibuildingId().equals(descriptor.multibuildingId())
                            && decision.buildingId().equals(descriptor.buildingId())
                            && decision.placementId().equals(descriptor.padId())
                            && decision.rotation() == descriptor.rotation()
                            && decision.sourceTileX() == descriptor.sourceTileX()
                            && decision.sourceTileZ() == descriptor.sourceTileZ(),
                    "Typed prepared metadata differs from its first native part call");
        }

        /**
         * Two targets belong to one placement only when building, multibuilding, placement and
         * owner ids, rotation, source size and world footprint all agree.
         */
        private void requireSamePlacement(NativeMetadata other) {
            require(decision.buildingId().equals(other.decision.buildingId())
                            && decision.multibuildingId().equals(other.decision.multibuildingId())
                            && decision.placementId().equals(other.decision.placementId())
                            && decision.ownerId().equals(other.decision.ownerId())
                            && geometry.rotation() == other.geometry.rotation()
                            && geometry.sourceWidth() == other.geometry.sourceWidth()
                            && geometry.sourceDepth() == other.geometry.sourceDepth()
                            && geometry.footprint().equals(other.geometry.footprint()),
                    "Typed native footprint mixes building/placement/source geometry identities");
        }
    }

    /**
     * Position of one chunk inside its rotated multibuilding: source tile and size, projected
     * world tile and world footprint; the constructor proves them consistent.
     */
    record MetadataGeometry(int targetX, int targetZ, int sourceTileX, int sourceTileZ,
                            int sourceWidth, int sourceDepth, int worldTileX, int worldTileZ,
                            TerracedNativeTilePlan.Rotation rotation, Footprint footprint) {
        MetadataGeometry {
            Objects.requireNonNull(rotation, "typed native rotation");
            Objects.requireNonNull(footprint, "typed native footprint");
            // The source tile must lie inside the source size, which must be at least 1 by 1.
            require(sourceWidth >= 1 && sourceDepth >= 1
                            && sourceTileX >= 0 && sourceTileX < sourceWidth
                            && sourceTileZ >= 0 && sourceTileZ < sourceDepth,
                    "Typed source tile is outside its separate source dimensions");
            // rotation.project maps the source tile to its world tile; the target must then equal
            // footprint minimum plus that tile.
            TerracedNativeTilePlan.GridPoint point = rotation.project(
                    sourceTileX, sourceTileZ, sourceWidth, sourceDepth);
            require(point.x() == worldTileX && point.z() == worldTileZ
                            && targetX == Math.addExact(footprint.minimumX(), worldTileX)
                            && targetZ == Math.addExact(footprint.minimumZ(), worldTileZ),
                    "Typed source tile/rotation does not project to the actual world tile");
            // Quarter turns swap width and depth. Example: source 3 wide and 2 deep under
            // ROTATE_90 needs a footprint 2 wide and 3 deep.
            boolean swapped = rotation == TerracedNativeTilePlan.Rotation.ROTATE_90
                    || rotation == TerracedNativeTilePlan.Rotation.ROTATE_270;
            require(footprint.width() == (swapped ? sourceDepth : sourceWidth)
                            && footprint.depth() == (swapped ? sourceWidth : sourceDepth),
                    "Typed world footprint dimensions differ from the rotated source dimensions");
        }

        /**
         * Builds geometry from the decision's own fields; the constructor then validates it.
         */
        static MetadataGeometry from(DtcTerracedTargetDecisionSource.NativeDecision decision) {
            DtcTerracedTargetCertification.WorldFootprint worldFootprint =
                    Objects.requireNonNull(decision, "typed native target").worldFootprint();
            return new MetadataGeometry(decision.position().x(), decision.position().z(),
                    decision.sourceTileX(), decision.sourceTileZ(),
                    decision.sourceWidthTiles(), decision.sourceDepthTiles(),
                    decision.worldTileX(), decision.worldTileZ(), decision.rotation(),
                    new Footprint(worldFootprint.minimumChunkX(), worldFootprint.minimumChunkZ(),
                            worldFootprint.widthChunks(), worldFootprint.depthChunks()));
        }

        /**
         * Top-left means world tile offset (0,0) in the footprint.
         */
        boolean isTopLeft() {
            return worldTileX == 0 && worldTileZ == 0;
        }
    }

    /**
     * Inclusive rectangle of chunks from the minimum corner; at most 16384 cells, and both far
     * edges must fit in an int.
     */
    record Footprint(int minimumX, int minimumZ, int width, int depth) {
        Footprint {
            require(width >= 1 && depth >= 1
                            && Math.multiplyExact(width, depth) <= 16 * 16 * 64,
                    "Typed native world footprint is empty or exceeds its bounded directory");
            // Results are discarded; these calls only throw ArithmeticException when a far edge
            // overflows.
            Math.addExact(minimumX, width - 1);
            Math.addExact(minimumZ, depth - 1);
        }

        int maximumX() {
            return Math.addExact(minimumX, width - 1);
        }

        int maximumZ() {
            return Math.addExact(minimumZ, depth - 1);
        }

        int cellCount() {
            return Math.multiplyExact(width, depth);
        }

        /**
         * True when the other rectangle lies wholly inside this one, edges included.
         */
        boolean contains(Footprint footprint) {
            return footprint.minimumX >= minimumX && footprint.minimumZ >= minimumZ
                    && footprint.maximumX() <= maximumX()
                    && footprint.maximumZ() <= maximumZ();
        }

        /**
         * Rebuilds the footprint implied by the chunk and its provisional offset within a w by h
         * building, then requires it inside this footprint. Example: chunk (12,5), provisional
         * x=1, z=0, w=2, h=2 gives (11,5)..(12,6).
         */
        private void requireContains(ChunkPos chunkPos, MultiPos provisional, Frame frame) {
            // MultiPos.SINGLE needs no footprint check.
            if (MultiPos.SINGLE.equals(provisional)) {
                return;
            }
            // Offsets must be non-negative and below the stated size, and the size must be
            // positive.
            if (!provisional.isMulti() || provisional.x() < 0 || provisional.z() < 0
                    || provisional.w() < 1 || provisional.h() < 1
                    || provisional.x() >= provisional.w()
                    || provisional.z() >= provisional.h()) {
                throw unexpected(frame, diagnostic(
                        "Invalid provisional Lost Cities multibuilding footprint", provisional, null));
            }
            Footprint footprint;
            // Overflow or a size over the cell bound is reported as an unexpected access instead
            // of surfacing as the raw exception.
            try {
                footprint = new Footprint(
                        Math.subtractExact(chunkPos.x, provisional.x()),
                        Math.subtractExact(chunkPos.z, provisional.z()),
                        provisional.w(), provisional.h());
            } catch (ArithmeticException | IllegalStateException e) {
                throw unexpected(frame, diagnostic(
                        "Provisional Lost Cities multibuilding footprint overflowed",
                        provisional, null));
            }
            if (!contains(footprint)) {
                throw unexpected(frame, diagnostic(
                        "Provisional Lost Cities footprint escapes the complete DTC footprint",
                        provisional, footprint));
            }
        }

        /**
         * Message shows the provisional offsets and size, the candidate rectangle when one was
         * built, and this footprint's bounds.
         */
        private String diagnostic(String message, MultiPos provisional, Footprint candidate) {
            String candidateText = candidate == null ? "unresolved"
                    : candidate.minimumX + "," + candidate.minimumZ + ".."
                            + candidate.maximumX() + "," + candidate.maximumZ();
            return message + " [provisional x=" + provisional.x()
                    + ", z=" + provisional.z()
                    + ", w=" + provisional.w()
                    + ", h=" + provisional.h()
                    + "; candidate=" + candidateText
                    + "; dtc=" + minimumX + "," + minimumZ + ".."
                    + maximumX() + "," + maximumZ() + "]";
        }
    }
}
