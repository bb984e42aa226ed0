/*
 * Pins the cold chunk decisions for a set of multibuilding target chunks and their west and north
 * neighbours into a hashed PreparedPin on the server thread. World generation can then open
 * per-thread scopes that answer Lost Cities structure-avoidance and adjacent-city queries only
 * from those pinned decisions. prepare validates the inventory and builds one AdjacentDecisions
 * per target. open pushes a Frame onto a thread-local stack and takes a slot from a global
 * counter; the static query methods read the innermost Frame, enforce exact coordinates and
 * budgets, and poison the Frame on failure. Calls run on the opening thread in order: open,
 * queries (at most one top-left metadata lifetime first), requireBuildingInfoComplete, then close.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.StructureAvoidance;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Exact BuildingInfo lifetime for one provisional Lost Cities part.
 *
 * <p>The prepared object binds every reachable cold chunk decision. It grants no world-write
 * authority and contains no mutable/world evidence.</p>
 */
public final class DtcNativeStructureDecisionScope {
    /**
     * Limits nesting on one thread: open sets depth to the parent's depth plus one, so a ninth
     * nested open fails.
     */
    public static final int MAX_SCOPES_PER_THREAD = 8;
    /**
     * Cap across all threads, enforced by the compare-and-set loop in reserveGlobalScope; the 33rd
     * concurrently open scope is refused.
     */
    public static final int MAX_ACTIVE_SCOPES = 32;
    /**
     * Every resolve call counts, including calls that then fail a check; the 33rd call on one
     * frame throws and poisons it.
     */
    public static final int MAX_RESOLVES_PER_SCOPE = 32;
    /**
     * 4 × 768 = 3072: two constructed targets, each allowed a west and a north query per floor,
     * with floor counts capped at 768 by prepare and open.
     */
    public static final int MAX_ADJACENT_CITY_QUERIES_PER_SCOPE =
            Math.multiplyExact(4, 768);
    /**
     * The own target plus its multibuilding top-left; a constructed target is counted on the first
     * adjacent query of each constructor.
     */
    public static final int MAX_CONSTRUCTED_TARGETS_PER_SCOPE = 2;

    /**
     * Exactly 64 lowercase hex characters; an uppercase digest does not match, and requireDigest
     * rejects it.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Innermost Frame of the current thread; outer frames stay reachable through Frame.parent,
     * forming a stack that Scope.close pops.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Frames opened and not yet closed across all threads: incremented by reserveGlobalScope,
     * decremented in Scope.close.
     */
    private static final AtomicInteger ACTIVE_SCOPES = new AtomicInteger();

    private DtcNativeStructureDecisionScope() {}

    /** Captures an immutable pin map for the final immutable chunk inventory. */
    public static PreparedPin prepare(
            MinecraftServer server,
            NaturalCityMaterializationSessions.Binding binding,
            String expectedRoot,
            List<TargetChunk> targetChunks) {
        // Every precondition is checked before anything is captured; a failed require throws
        // IllegalStateException and a null argument throws NullPointerException.
        MinecraftServer checkedServer = Objects.requireNonNull(server, "Minecraft server");
        NaturalCityMaterializationSessions.Binding checkedBinding =
                Objects.requireNonNull(binding, "certified natural-city materialization binding");
        // Rejects a null root or any text that is not a lowercase SHA-256 hex string before it is
        // compared with the binding's root.
        String policyRoot = requireDigest(expectedRoot, "expected structure-policy root");
        require(checkedServer.isSameThread(), "Native structure-decision pin must be prepared on the server thread");
        // Compared by reference, not equals: an equal binding that is not the one currently
        // registered for this server is refused.
        require(NaturalCityMaterializationSessions.INSTANCE.binding(checkedServer).orElse(null) == checkedBinding,
                "Native structure-decision pin requires the current server binding identity");
        require(checkedBinding.structurePolicyRootSha256().equals(policyRoot),
                "Native structure-decision pin differs from the expected structure-policy root");
        // The same liveness condition that PreparedPin.requireLive checks again on every later
        // query.
        require(NativeLostCitiesFailureState.INSTANCE.isArmed(checkedServer)
                        && !NativeLostCitiesFailureState.INSTANCE.isFailed(checkedServer),
                "Native structure-decision pin requires an armed, non-failed server");

        // Copies the caller's list so sorting leaves it untouched; an empty inventory or one with
        // more than 16384 entries is rejected.
        List<TargetChunk> chunks = new ArrayList<>(Objects.requireNonNull(targetChunks, "selected native target chunks"));
        require(!chunks.isEmpty() && chunks.size() <= 16384,
                "Native structure-decision target inventory is empty or exceeds its bound");
        // Null entries fail here, before sort would call compareTo on them.
        chunks.forEach(chunk -> Objects.requireNonNull(chunk, "selected native target chunk"));
        // Sorting by X and then Z fixes the insertion order of both LinkedHashMaps, so the root
        // hash does not depend on the order the caller used.
        chunks.sort(Comparator.naturalOrder());
        // Filled completely before the next loop, because a target's top-left lookup may name any
        // entry in the inventory.
        LinkedHashMap<Long, TargetChunk> byKey = new LinkedHashMap<>();
        for (TargetChunk chunk : chunks) {
            require(chunk.nativeFloorCount() >= 1 && chunk.nativeFloorCount() <= 768,
                    "Native structure-decision target floor count is outside its bound");
            // The key is the packed chunk position, so two entries with the same X and Z count as
            // duplicates even when their floor counts differ.
            require(byKey.putIfAbsent(key(chunk.chunkX(), chunk.chunkZ()), chunk) == null,
                    "Native structure-decision target inventory contains a duplicate chunk");
        }
        LinkedHashMap<Long, AdjacentDecisions> adjacencyByKey = new LinkedHashMap<>();
        for (TargetChunk chunk : chunks) {
            // Each target must have a MATERIALIZE action with assets, CITY_CHUNK materialization
            // and a multibuilding selection.
            NaturalCityChunkDecision decision = requireMaterialized(checkedBinding.decisionFor(chunk.chunkX(), chunk.chunkZ()));
            require(decision.materialization().orElseThrow() == NaturalCityChunkDecision.Materialization.CITY_CHUNK,
                    "Native structure-decision target is not an exact CITY_CHUNK");
            NativeAssetSelection selection = decision.assets().orElseThrow();
            require(selection.isMultiBuilding(),
                    "Native structure-decision target is not a persisted multibuilding tile");
            // The top-left is the target minus its offset inside the multibuilding: target (10,5)
            // with multiX 1 and multiZ 0 needs (9,5) in the inventory. subtractExact throws on int
            // overflow.
            TargetChunk topLeft = byKey.get(key(
                    Math.subtractExact(chunk.chunkX(), selection.multiX()),
                    Math.subtractExact(chunk.chunkZ(), selection.multiZ())));
            require(topLeft != null,
                    "Native structure-decision target inventory omits its multibuilding top-left");
            adjacencyByKey.put(key(chunk.chunkX(), chunk.chunkZ()),
                    captureAdjacent(checkedBinding, chunk, decision, selection, topLeft));
        }
        // Runs after every entry is captured, so each lookup sees the whole map. A target's
        // top-left entry must itself be a top-left of the same persisted multibuilding: same
        // decision identity, multibuilding ID, width and depth.
        for (AdjacentDecisions decisions : adjacencyByKey.values()) {
            AdjacentDecisions topLeftDecisions = adjacencyByKey.get(key(decisions.topLeftX(), decisions.topLeftZ()));
            require(topLeftDecisions != null && topLeftDecisions.isTopLeft()
                    && decisions.decision().identity().equals(topLeftDecisions.decision().identity())
                    && decisions.multibuildingId().equals(topLeftDecisions.multibuildingId())
                    && decisions.multiWidth() == topLeftDecisions.multiWidth()
                    && decisions.multiDepth() == topLeftDecisions.multiDepth(),
                    "Prepared top-left metadata is not the same persisted multibuilding");
        }
        // The hash is taken from the insertion-ordered map. Map.copyOf below promises no iteration
        // order, so hashing has to come first.
        String rootHash = adjacentDecisionRoot(policyRoot, adjacencyByKey);
        return new PreparedPin(checkedServer, checkedBinding, policyRoot, Map.copyOf(adjacencyByKey), rootHash);
    }

    static Scope open(
            WorldGenRegion region,
            ChunkAccess access,
            IDimensionInfo info,
            PreparedPin pin,
            DtcTerracedWorkMetrics metrics,
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor,
            int floorCount) {
        // All arguments must be non-null. The checks that follow tie region, chunk, provider and
        // server to the Overworld and to the region's centre chunk.
        WorldGenRegion checkedRegion = Objects.requireNonNull(region, "native WorldGenRegion");
        ChunkAccess checkedAccess = Objects.requireNonNull(access, "already supplied native chunk");
        IDimensionInfo checkedInfo = Objects.requireNonNull(info, "exact Lost Cities dimension provider");
        PreparedPin checkedPin = Objects.requireNonNull(pin, "prepared structure-decision pin");
        DtcTerracedWorkMetrics checkedMetrics = Objects.requireNonNull(metrics, "terraced work metrics");
        TerracedNativePartCallPlanV2.PartCallDescriptor checkedDescriptor =
                Objects.requireNonNull(descriptor, "expected native floor descriptor");
        ChunkPos pos = Objects.requireNonNull(checkedAccess.getPos(), "native chunk position");
        // Taken from the region's level; requireLive later compares it by reference with the
        // server captured in the pin.
        MinecraftServer server = Objects.requireNonNull(checkedRegion.getLevel().getServer(), "native Minecraft server");
        require(Level.OVERWORLD.equals(checkedRegion.getLevel().dimension()),
                "Native structure-decision scope escaped the Overworld");
        require(checkedRegion.getCenter().equals(pos),
                "Native structure-decision scope cannot target a neighbour chunk");
        require(checkedInfo.getWorld() == checkedRegion
                        && Level.OVERWORLD.equals(checkedInfo.getType())
                        && Level.OVERWORLD.equals(checkedInfo.dimension()),
                "Native structure-decision scope has a foreign provider/world/dimension");
        // Same 1..768 bound as prepare; requireExact below also requires it to equal the prepared
        // floor count of this target.
        require(floorCount >= 1 && floorCount <= 768,
                "Native structure-decision floor count is outside the prepared bound");
        require(!DtcTerracedNativeStructureDecisionScope.isActive(),
                "Legacy and typed native structure-decision scopes cannot be mixed");
        // A configured-feature scope must be active for this same region, and its policy identity
        // must be this pin's binding object.
        require(DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                        && DtcConfiguredFeatureWriteScopeCore.activeWorld() == checkedRegion
                        && DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity() == checkedPin.binding,
                "Native structure-decision scope lacks exact configured-feature authority");
        // A pin that was closed, or whose server binding or policy root has changed since prepare,
        // fails here.
        checkedPin.requireLive(server);
        // Read live from the binding so that it can be compared with the copy captured at prepare
        // time.
        NaturalCityChunkDecision decision = requireMaterialized(checkedPin.binding.decisionFor(pos.x, pos.z));
        require(decision.materialization().orElseThrow() == NaturalCityChunkDecision.Materialization.CITY_CHUNK,
                "Native structure-decision scope requires an exact CITY_CHUNK decision");
        NativeAssetSelection selection = decision.assets().orElseThrow(
                () -> new IllegalStateException("Materialized native decision lacks its asset selection"));
        String multibuildingId = selection.multiBuildingId().orElseThrow(
                () -> new IllegalStateException("Native structure-decision scope requires a persisted multibuilding"));
        // The descriptor must name the same building and multibuilding as the persisted selection
        // of this chunk.
        require(selection.buildingId().equals(checkedDescriptor.nativeBuildingId())
                        && multibuildingId.equals(checkedDescriptor.multibuildingId()),
                "Expected native floor differs from the persisted chunk asset selection");
        // The rectangle of the whole multibuilding, derived from this chunk and its offsets; every
        // provisional footprint must fit inside it.
        Footprint footprint = Footprint.from(pos.x, pos.z, selection);
        // Throws when the chunk was not part of the prepared inventory.
        AdjacentDecisions decisions = checkedPin.requireTarget(pos.x, pos.z);
        decisions.requireExact(pos.x, pos.z, selection, floorCount);
        require(decisions.decision().equals(decision),
                "Prepared native target decision differs from its cold captured identity");

        // When a scope is already open, the new Frame becomes its child and must repeat every
        // identity of it exactly, so nesting can only deepen the same work.
        Frame frame = ACTIVE.get();
        int depth = frame == null ? 1 : Math.addExact(frame.depth, 1);
        require(depth <= MAX_SCOPES_PER_THREAD,
                "Native structure-decision per-thread scope budget exceeded");
        if (frame != null) {
            // Reference equality throughout: the prepared adjacency must be the very instance the
            // outer frame holds, and the outer frame must be neither poisoned nor closed.
            require(frame.region == checkedRegion
                            && frame.chunk == checkedAccess
                            && frame.provider == checkedInfo
                            && frame.pin == checkedPin
                            && frame.metrics == checkedMetrics
                            && frame.expectedFloor == checkedDescriptor
                            && frame.expectedNativeFloorCount == floorCount
                            && frame.ownAdjacent == decisions
                            && !frame.poisoned
                            && !frame.closed,
                    "Nested native structure-decision scope changed an exact identity");
        }
        // The global slot is taken only after every check has passed, so a refused open consumes
        // no slot.
        reserveGlobalScope();
        // The Frame constructor also looks up the top-left entry and fixes the per-constructor
        // query count.
        Frame newFrame = new Frame(Thread.currentThread(), frame, checkedRegion, checkedAccess, checkedInfo,
                server, pos, checkedPin, checkedMetrics, decision, selection, checkedDescriptor,
                floorCount, decisions, footprint, depth);
        // Now the innermost frame; Scope.close restores the parent, or clears the thread-local
        // when there is none.
        ACTIVE.set(newFrame);
        return new Scope(newFrame);
    }

    public static boolean isActive() {
        // Also true while a poisoned frame is still open, since only Scope.close removes a frame.
        return ACTIVE.get() != null;
    }

    /**
     * Answers a structure-avoidance query using only pinned and persisted decisions; every call
     * that passes its checks returns NONE.
     */
    public static StructureAvoidance.Result resolve(ChunkCoord coord, MultiPos pos, WorldGenLevel level) {
        Frame frame = ACTIVE.get();
        // These checks run outside the try block, so failing them does not poison the frame.
        require(frame != null, "No active native structure-decision scope");
        require(Thread.currentThread() == frame.owner,
                "Native structure-decision resolve changed owner thread");
        require(!frame.closed && !frame.poisoned, "Native structure-decision scope is closed or failed");
        try {
            // Counted before the other checks, so invalid calls also use up the budget.
            frame.resolves = Math.addExact(frame.resolves, 1);
            if (frame.resolves > MAX_RESOLVES_PER_SCOPE) {
                throw unexpected(frame, "Native structure-decision resolve budget exceeded");
            }
            if (coord == null || pos == null || level == null) {
                throw unexpected(frame, "Native structure-decision invocation has a null input");
            }
            // While a top-left metadata lifetime is active the query must name the top-left chunk;
            // otherwise it must name the frame's own chunk.
            AdjacentDecisions decisions = frame.topLeftMetadataActive
                    ? frame.topLeftAdjacent : null;
            int x = decisions == null ? frame.position.x : decisions.targetX();
            int z = decisions == null ? frame.position.z : decisions.targetZ();
            // level must be the region object itself; the region centre and chunk position are
            // checked again against the frame's position.
            if (level != frame.region
                    || !coord.dimension().equals(Level.OVERWORLD)
                    || !coord.dimension().equals(frame.region.getLevel().dimension())
                    || coord.chunkX() != x
                    || coord.chunkZ() != z
                    || !frame.region.getCenter().equals(frame.position)
                    || !frame.chunk.getPos().equals(frame.position)) {
                // The diagnostic carries the expected chunk, the requested chunk, their difference
                // and the provisional multibuilding offsets.
                throw unexpected(frame, invocationDiagnostic(
                        "Native structure-decision invocation escaped its exact chunk/dimension/region",
                        frame, coord, pos));
            }
            frame.requireConfiguredAuthority();
            MinecraftServer server = frame.region.getLevel().getServer();
            frame.pin.requireLive(server);
            // For the top-left only footprint containment is checked; the live decision comparison
            // below applies to the own chunk alone.
            if (decisions != null) {
                frame.footprint.requireContains(new ChunkPos(x, z), pos, frame);
                return StructureAvoidance.Result.NONE;
            }
            // Re-reads the live decision and requires it, and its asset selection, to equal what
            // open captured.
            NaturalCityChunkDecision decision = requireMaterialized(frame.pin.binding.decisionFor(
                    frame.position.x, frame.position.z));
            require(decision.equals(frame.decision)
                            && decision.assets().orElseThrow().equals(frame.selection),
                    "Native structure-decision changed during BuildingInfo resolution");
            require(decision.materialization().orElseThrow() == NaturalCityChunkDecision.Materialization.CITY_CHUNK,
                    "Native structure-decision materialization changed during resolution");
            require(frame.selection.buildingId().equals(frame.expectedFloor.nativeBuildingId())
                            && frame.selection.multiBuildingId().orElseThrow().equals(frame.expectedFloor.multibuildingId()),
                    "Expected native floor changed from the persisted chunk selection");
            // Only the provisional part footprint is checked here; no world state is touched.
            frame.footprint.requireContains(frame.position, pos, frame);
            return StructureAvoidance.Result.NONE;
        } catch (RuntimeException | LinkageError e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /** Keeps top-left BuildingInfo construction distinguishable from ordinary isMulti probes. */
    public static TopLeftMetadataScope openTopLeftMetadata(ChunkCoord coord, IDimensionInfo info) {
        // Ownership and state failures here come before the try block and leave the frame
        // unpoisoned.
        Frame frame = ACTIVE.get();
        require(frame != null && Thread.currentThread() == frame.owner,
                "No owned native structure-decision scope for top-left metadata");
        require(!frame.closed && !frame.poisoned && !frame.buildingInfoComplete,
                "Native top-left metadata scope is closed, failed or complete");
        try {
            // Allowed once per frame, only when the own chunk is not its own top-left, and only
            // before any own adjacent query, so the top-left constructor's queries cannot
            // interleave with the own constructor's.
            if (coord == null || info != frame.provider
                    || !Level.OVERWORLD.equals(coord.dimension())
                    || coord.chunkX() != frame.position.x
                    || coord.chunkZ() != frame.position.z
                    || frame.ownAdjacent.isTopLeft()
                    || frame.topLeftMetadataOpened
                    || frame.topLeftMetadataActive
                    || frame.ownAdjacentCityQueries != 0) {
                throw unexpected(frame, "Native top-left metadata escaped its exact constructor lifetime");
            }
            frame.requireConfiguredAuthority();
            frame.pin.requireLive(frame.server);
            // The opened flag is never cleared, which blocks a second top-left lifetime; the
            // active flag is cleared by TopLeftMetadataScope.close.
            frame.topLeftMetadataOpened = true;
            frame.topLeftMetadataActive = true;
            return new TopLeftMetadataScope(frame);
        } catch (RuntimeException | LinkageError e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /** Adjacent metadata reveals no provisional part XZ and grants no write authority. */
    public static boolean resolveAdjacentIsCity(
            ChunkCoord coord,
            ChunkCoord neighbour,
            IDimensionInfo info) {
        Frame frame = ACTIVE.get();
        require(frame != null, "No active native structure-decision scope");
        require(Thread.currentThread() == frame.owner,
                "Native adjacent-city resolve changed owner thread");
        // Unlike resolve, this also refuses calls after requireBuildingInfoComplete has succeeded.
        require(!frame.closed && !frame.poisoned && !frame.buildingInfoComplete,
                "Native adjacent-city scope is closed, failed or already complete");
        try {
            if (coord == null || neighbour == null || info == null) {
                throw unexpected(frame, "Native adjacent-city invocation has a null input");
            }
            // Selects the constructor being served: the top-left entry while its metadata lifetime
            // is active, otherwise the own entry.
            AdjacentDecisions decisions = frame.topLeftMetadataActive
                    ? frame.topLeftAdjacent : frame.ownAdjacent;
            if (info != frame.provider
                    || !coord.dimension().equals(Level.OVERWORLD)
                    || !neighbour.dimension().equals(Level.OVERWORLD)
                    || coord.chunkX() != decisions.targetX()
                    || coord.chunkZ() != decisions.targetZ()) {
                throw unexpected(frame, adjacentDiagnostic(frame, coord, neighbour,
                        "origin", coord.chunkX(), coord.chunkZ()));
            }
            // Each constructor keeps its own count; the total over both is capped separately by
            // MAX_ADJACENT_CITY_QUERIES_PER_SCOPE.
            int queries = frame.topLeftMetadataActive
                    ? frame.topLeftAdjacentCityQueries : frame.ownAdjacentCityQueries;
            // The per-constructor limit is twice the top-left floor count, so a three-floor
            // top-left allows six queries per constructor.
            if (queries >= frame.expectedAdjacentCityQueriesPerConstructor
                    || frame.totalAdjacentCityQueries >= MAX_ADJACENT_CITY_QUERIES_PER_SCOPE) {
                throw unexpected(frame, "Native adjacent-city invocation budget exceeded");
            }
            // The first query of a constructor counts one constructed target; the budget allows
            // the own target plus the top-left.
            if (queries == 0) {
                frame.constructedTargets = Math.addExact(frame.constructedTargets, 1);
                if (frame.constructedTargets > MAX_CONSTRUCTED_TARGETS_PER_SCOPE) {
                    throw unexpected(frame,
                            "Native BuildingInfo constructed more than own plus top-left target");
                }
            }
            // Queries alternate west then north: even counts expect (x-1, z) and odd counts expect
            // (x, z-1). From (10,5), count 3 must name (10,4).
            boolean west = (queries & 1) == 0;
            int expectedX = west ? Math.subtractExact(coord.chunkX(), 1) : coord.chunkX();
            int expectedZ = west ? coord.chunkZ() : Math.subtractExact(coord.chunkZ(), 1);
            if (neighbour.chunkX() != expectedX || neighbour.chunkZ() != expectedZ) {
                throw unexpected(frame, adjacentDiagnostic(frame, coord, neighbour,
                        west ? "west" : "north", expectedX, expectedZ));
            }
            frame.requireConfiguredAuthority();
            frame.pin.requireLive(frame.server);
            // The answer comes from the action captured at prepare time, not from a live read of
            // the neighbour.
            NaturalCityChunkDecision.Action action = west ? decisions.west() : decisions.north();
            require(action == NaturalCityChunkDecision.Action.MATERIALIZE
                            || action == NaturalCityChunkDecision.Action.RESERVED,
                    "Prepared adjacent-city action is no longer supported");
            // Counters advance only after every check has passed, so a refused query is not
            // counted.
            if (frame.topLeftMetadataActive) {
                frame.topLeftAdjacentCityQueries = Math.addExact(queries, 1);
            } else {
                frame.ownAdjacentCityQueries = Math.addExact(queries, 1);
            }
            frame.totalAdjacentCityQueries = Math.addExact(frame.totalAdjacentCityQueries, 1);
            // MATERIALIZE answers true and RESERVED answers false; no other action gets past the
            // check above.
            return action == NaturalCityChunkDecision.Action.MATERIALIZE;
        } catch (RuntimeException | LinkageError e) {
            frame.poisoned = true;
            throw e;
        }
    }

    /** Captures the west and north neighbour decisions of one target chunk. */
    private static AdjacentDecisions captureAdjacent(
            NaturalCityMaterializationSessions.Binding binding,
            TargetChunk chunk,
            NaturalCityChunkDecision decision,
            NativeAssetSelection selection,
            TargetChunk topLeft) {
        // Neighbours are not passed through requireMaterialized: they may lie outside the pinned
        // inventory, and only their action must be MATERIALIZE or RESERVED.
        NaturalCityChunkDecision.Action westAction =
                binding.decisionFor(Math.subtractExact(chunk.chunkX(), 1), chunk.chunkZ()).action();
        NaturalCityChunkDecision.Action northAction =
                binding.decisionFor(chunk.chunkX(), Math.subtractExact(chunk.chunkZ(), 1)).action();
        requireSupportedAdjacent(westAction, chunk, "west");
        requireSupportedAdjacent(northAction, chunk, "north");
        // sourceFloorCount is the target's own floor count; constructorFloorCount is the
        // top-left's, which later fixes the per-constructor query count.
        return new AdjacentDecisions(chunk.chunkX(), chunk.chunkZ(), chunk.nativeFloorCount(),
                topLeft.chunkX(), topLeft.chunkZ(), topLeft.nativeFloorCount(),
                selection.buildingId(), selection.multiBuildingId().orElseThrow(),
                selection.multiX(), selection.multiZ(), selection.multiWidth(),
                selection.multiDepth(), westAction, northAction, decision);
    }

    /**
     * Throws, naming the direction and the target chunk, unless the neighbour action is
     * MATERIALIZE or RESERVED.
     */
    private static void requireSupportedAdjacent(
            NaturalCityChunkDecision.Action action, TargetChunk chunk, String direction) {
        require(action == NaturalCityChunkDecision.Action.MATERIALIZE
                        || action == NaturalCityChunkDecision.Action.RESERVED,
                "Native " + direction + " metadata neighbour for " + chunk.chunkX() + "," +
                        chunk.chunkZ() + " is outside the exact MATERIALIZE/RESERVED closure");
    }

    /**
     * Hashes the policy root and every prepared field except the decision object into a lowercase
     * SHA-256 hex root that is published by PreparedPin.
     */
    private static String adjacentDecisionRoot(
            String policyRoot,
            Map<Long, AdjacentDecisions> decisionsByKey) {
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so its absence is treated as impossible
            // rather than as an ordinary failure.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        // A fixed label keeps this hash distinct from other hashes taken over the same fields.
        updateString(digest, "dtc-cities:native-building-info-adjacent-decisions:v1");
        updateString(digest, policyRoot);
        // Hashing the entry count and a length before every string keeps field boundaries
        // unambiguous.
        updateInt(digest, decisionsByKey.size());
        // Entries are hashed in insertion order, which prepare made X-then-Z sorted.
        for (AdjacentDecisions decisions : decisionsByKey.values()) {
            updateInt(digest, decisions.targetX());
            updateInt(digest, decisions.targetZ());
            updateInt(digest, decisions.sourceFloorCount());
            updateInt(digest, decisions.topLeftX());
            updateInt(digest, decisions.topLeftZ());
            updateInt(digest, decisions.constructorFloorCount());
            updateString(digest, decisions.buildingId());
            updateString(digest, decisions.multibuildingId());
            updateInt(digest, decisions.multiX());
            updateInt(digest, decisions.multiZ());
            updateInt(digest, decisions.multiWidth());
            updateInt(digest, decisions.multiDepth());
            // Actions are hashed by their enum name.
            updateString(digest, decisions.west().name());
            updateString(digest, decisions.north().name());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void updateString(MessageDigest digest, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count.
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    private static void updateInt(MessageDigest digest, int value) {
        // ByteBuffer is big-endian by default, so each int contributes four bytes, most
        // significant first.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    private static long key(int x, int z) {
        // Packs both coordinates into one long, used as the key in every map here.
        return ChunkPos.asLong(x, z);
    }

    private static String invocationDiagnostic(
            String message, Frame frame, ChunkCoord coord, MultiPos pos) {
        String requested = coord == null ? "null" : coord.chunkX() + "," + coord.chunkZ();
        // Differences are computed in long, so a requested X of Integer.MIN_VALUE against an
        // expected 1 does not wrap around.
        String delta = coord == null ? "null"
                : ((long) coord.chunkX() - frame.position.x) + ","
                + ((long) coord.chunkZ() - frame.position.z);
        String provisional = pos == null ? "null"
                : "x=" + pos.x() + ",z=" + pos.z()
                + ",w=" + pos.w() + ",h=" + pos.h();
        return message + " [expected=" + frame.position.x + "," + frame.position.z
                + "; requested=" + requested
                + "; delta=" + delta
                + "; provisional=" + provisional + "]";
    }

    private static String adjacentDiagnostic(
            Frame frame,
            ChunkCoord coord,
            ChunkCoord neighbour,
            String direction,
            int expectedX,
            int expectedZ) {
        String constructorText = coord == null ? "null"
                : coord.chunkX() + "," + coord.chunkZ();
        String requestedText = neighbour == null ? "null"
                : neighbour.chunkX() + "," + neighbour.chunkZ();
        // Includes the whole multibuilding footprint so an off-footprint neighbour request can be
        // located.
        return "Native adjacent-city invocation escaped its exact prepared neighbour"
                + " [own=" + frame.position.x + "," + frame.position.z
                + "; constructor=" + constructorText
                + "; direction=" + direction
                + "; expected=" + expectedX + "," + expectedZ
                + "; requested=" + requestedText
                + "; dtc=" + frame.footprint.minimumX + "," + frame.footprint.minimumZ
                + ".." + frame.footprint.maximumX + "," + frame.footprint.maximumZ + "]";
    }

    /**
     * Checks only the action and the presence of assets; callers check CITY_CHUNK materialization
     * themselves.
     */
    private static NaturalCityChunkDecision requireMaterialized(NaturalCityChunkDecision decision) {
        NaturalCityChunkDecision checked = Objects.requireNonNull(decision, "certified native chunk decision");
        require(checked.action() == NaturalCityChunkDecision.Action.MATERIALIZE,
                "Native structure-decision scope reached a non-materialized chunk");
        require(checked.assets().isPresent(),
                "Native structure-decision scope lacks persisted native assets");
        return checked;
    }

    private static void reserveGlobalScope() {
        int current;
        // Re-reads and retries when another thread changed the counter between get and
        // compareAndSet, so racing opens cannot pass the limit.
        do {
            current = ACTIVE_SCOPES.get();
            require(current < MAX_ACTIVE_SCOPES,
                    "Native structure-decision global scope budget exceeded");
        } while (!ACTIVE_SCOPES.compareAndSet(current, current + 1));
    }

    /**
     * Records one unexpected chunk access in the metrics and returns the exception; callers throw
     * it.
     */
    private static IllegalStateException unexpected(Frame frame, String message) {
        frame.metrics.recordUnexpectedChunkAccesses(1L);
        return new IllegalStateException(message);
    }

    private static String requireDigest(String digest, String label) {
        require(digest != null && SHA256.matcher(digest).matches(), label + " is not a lowercase SHA-256 digest/root hash");
        return digest;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** Target chunk of a prepared pin, ordered by X and then Z. */
    public record TargetChunk(int chunkX, int chunkZ, int nativeFloorCount)
            implements Comparable<TargetChunk> {
        @Override
        public int compareTo(TargetChunk other) {
            // The floor count is ignored, so two entries with equal coordinates compare as equal.
            Objects.requireNonNull(other, "other target chunk");
            int compare = Integer.compare(chunkX, other.chunkX);
            return compare != 0 ? compare : Integer.compare(chunkZ, other.chunkZ);
        }
    }

    /** Complete constructor inputs for one target; neighbours may be outside the pinned tile. */
    private record AdjacentDecisions(
            int targetX,
            int targetZ,
            int sourceFloorCount,
            int topLeftX,
            int topLeftZ,
            int constructorFloorCount,
            String buildingId,
            String multibuildingId,
            int multiX,
            int multiZ,
            int multiWidth,
            int multiDepth,
            NaturalCityChunkDecision.Action west,
            NaturalCityChunkDecision.Action north,
            NaturalCityChunkDecision decision) {
        /**
         * Rejects a non-materialized decision and null actions or IDs when an entry is built.
         */
        private AdjacentDecisions {
            requireMaterialized(decision);
            Objects.requireNonNull(west, "west adjacent action");
            Objects.requireNonNull(north, "north adjacent action");
            Objects.requireNonNull(buildingId, "target building ID");
            Objects.requireNonNull(multibuildingId, "target multibuilding ID");
        }

        private boolean isTopLeft() {
            return targetX == topLeftX && targetZ == topLeftZ;
        }

        /**
         * Compares the prepared entry with the live selection and floor count that open observed.
         */
        private void requireExact(int x, int z, NativeAssetSelection selection, int floorCount) {
            require(targetX == x && targetZ == z && sourceFloorCount == floorCount
                            && buildingId.equals(selection.buildingId())
                            && multibuildingId.equals(selection.multiBuildingId().orElseThrow())
                            && multiX == selection.multiX()
                            && multiZ == selection.multiZ()
                            && multiWidth == selection.multiWidth()
                            && multiDepth == selection.multiDepth(),
                    "Prepared target metadata differs from its exact persisted native selection");
        }
    }

    /** Cold pin of prepared decisions. It never grants world-write authority. */
    public static final class PreparedPin implements AutoCloseable {
        private final MinecraftServer server;
        private final NaturalCityMaterializationSessions.Binding binding;
        private final String structurePolicyRoot;
        /**
         * Keyed by packed chunk position; a copy made by Map.copyOf, so it cannot be modified.
         */
        private final Map<Long, AdjacentDecisions> adjacency;
        private final String adjacentDecisionRoot;
        /**
         * Atomic, so a close on one thread is seen by requireLive checks on worker threads.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private PreparedPin(
                MinecraftServer server,
                NaturalCityMaterializationSessions.Binding binding,
                String structurePolicyRoot,
                Map<Long, AdjacentDecisions> adjacency,
                String adjacentDecisionRoot) {
            this.server = server;
            this.binding = binding;
            this.structurePolicyRoot = structurePolicyRoot;
            this.adjacency = adjacency;
            this.adjacentDecisionRoot = adjacentDecisionRoot;
        }

        public String structurePolicyRootSha256() {
            return structurePolicyRoot;
        }

        public String adjacentDecisionRootSha256() {
            return adjacentDecisionRoot;
        }

        /** Metadata decisions authorize no catalogue, BuildingInfo or world write by themselves. */
        public boolean authorizesWrites() {
            return false;
        }

        /** Cold natural decisions contain no runtime world/source evidence. */
        public boolean worldEvidence() {
            return false;
        }

        /**
         * Checked on every open and query: not revoked, same server instance, same registered
         * binding object, same policy root, and an armed, non-failed server.
         */
        private void requireLive(MinecraftServer server) {
            require(!closed.get(), "Prepared native structure-decision pin was revoked");
            require(server == this.server, "Prepared native structure-decision pin reached another server");
            require(NaturalCityMaterializationSessions.INSTANCE.binding(this.server).orElse(null) == binding,
                    "Prepared native structure-decision binding identity changed");
            require(binding.structurePolicyRootSha256().equals(structurePolicyRoot),
                    "Prepared native structure-policy root changed");
            require(NativeLostCitiesFailureState.INSTANCE.isArmed(this.server)
                            && !NativeLostCitiesFailureState.INSTANCE.isFailed(this.server),
                    "Prepared native structure-decision server is not live");
        }

        private AdjacentDecisions requireTarget(int x, int z) {
            AdjacentDecisions decisions = target(x, z);
            require(decisions != null, "Prepared native structure-decision pin does not contain the target chunk");
            return decisions;
        }

        private AdjacentDecisions target(int x, int z) {
            return adjacency.get(key(x, z));
        }

        /** Idempotent; revokes the pin for every retained reference. */
        @Override
        public void close() {
            // Frames that hold this pin fail at their next requireLive check.
            closed.set(true);
        }
    }

    /** Owner-thread evidence only. Closing it alone cannot invalidate a retained prepared pin. */
    public static final class Scope implements AutoCloseable {
        private final Frame frame;
        /**
         * Tracks this Scope object separately from frame.closed, so a second close of the same
         * Scope throws.
         */
        private boolean closed;

        private Scope(Frame frame) {
            this.frame = frame;
        }

        /**
         * Allowed once, on the owner thread while this frame is innermost. Each constructor's
         * count must be 0 or exactly the full sequence: with six expected, an observed four
         * poisons the frame.
         */
        void requireBuildingInfoComplete() {
            // An ownership failure is thrown before the try block and does not poison the frame.
            if (Thread.currentThread() != frame.owner || ACTIVE.get() != frame) {
                throw new IllegalStateException("Native structure-decision completion changed ownership or nesting");
            }
            require(!closed && !frame.closed && !frame.poisoned
                            && !frame.buildingInfoComplete,
                    "Native structure-decision completion is closed, failed or duplicated");
            try {
                require(!frame.topLeftMetadataActive,
                        "Native BuildingInfo completed inside its top-left metadata lifetime");
                frame.requireCompleteSequence(frame.ownAdjacentCityQueries);
                frame.requireCompleteSequence(frame.topLeftAdjacentCityQueries);
                frame.pin.requireLive(frame.server);
                // From here on, adjacent queries and top-left opens are refused, while resolve
                // still works.
                frame.buildingInfoComplete = true;
            } catch (RuntimeException | LinkageError e) {
                frame.poisoned = true;
                throw e;
            }
        }

        @Override
        public void close() {
            if (closed) {
                throw new IllegalStateException("Native structure-decision scope already closed");
            }
            // Scopes close in LIFO order: only the innermost frame of the owning thread can be
            // closed.
            if (Thread.currentThread() != frame.owner || ACTIVE.get() != frame) {
                throw new IllegalStateException("Native structure-decision scope ownership or nesting changed");
            }
            // The top-left metadata scope has to be closed before its parent Scope.
            require(!frame.topLeftMetadataActive,
                    "Native structure-decision scope still owns a top-left metadata lifetime");
            closed = true;
            // Closing also works on a poisoned frame, so the stack and the global counter are
            // always unwound.
            frame.closed = true;
            if (frame.parent == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(frame.parent);
            }
            // A negative count means more closes than reserved slots; the decrement is undone
            // before throwing.
            if (ACTIVE_SCOPES.decrementAndGet() < 0) {
                ACTIVE_SCOPES.incrementAndGet();
                throw new IllegalStateException("Native structure-decision global scope accounting underflow");
            }
        }
    }

    /** Owner-thread lifetime of the top-left metadata read. */
    public static final class TopLeftMetadataScope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;

        private TopLeftMetadataScope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            // Only once, on the owner thread, while this frame is innermost and its top-left
            // lifetime is active.
            require(!closed && Thread.currentThread() == frame.owner
                            && ACTIVE.get() == frame && frame.topLeftMetadataActive,
                    "Native top-left metadata ownership or lifetime changed");
            closed = true;
            // Cleared before the checks, so even a failing close ends the lifetime and lets
            // Scope.close proceed.
            frame.topLeftMetadataActive = false;
            // A frame that is already poisoned skips the sequence checks, since it is already
            // refused.
            if (!frame.poisoned) {
                try {
                    frame.requireCompleteSequence(frame.topLeftAdjacentCityQueries);
                    frame.pin.requireLive(frame.server);
                } catch (RuntimeException | LinkageError e) {
                    frame.poisoned = true;
                    throw e;
                }
            }
        }
    }

    /**
     * Mutable per-open state read and updated by the static query methods; it is used only by its
     * owner thread, so the counters are not synchronized.
     */
    private static final class Frame {
        private final Thread owner;
        private final Frame parent;
        private final WorldGenRegion region;
        private final ChunkAccess chunk;
        private final IDimensionInfo provider;
        private final MinecraftServer server;
        private final ChunkPos position;
        private final PreparedPin pin;
        private final DtcTerracedWorkMetrics metrics;
        private final NaturalCityChunkDecision decision;
        private final NativeAssetSelection selection;
        private final TerracedNativePartCallPlanV2.PartCallDescriptor expectedFloor;
        private final int expectedNativeFloorCount;
        private final AdjacentDecisions ownAdjacent;
        private final AdjacentDecisions topLeftAdjacent;
        /**
         * Twice the top-left floor count; the own constructor and the top-left constructor are
         * both held to this count.
         */
        private final int expectedAdjacentCityQueriesPerConstructor;
        private final Footprint footprint;
        private final int depth;
        private int resolves;
        private int totalAdjacentCityQueries;
        private int constructedTargets;
        private int ownAdjacentCityQueries;
        private int topLeftAdjacentCityQueries;
        /**
         * Stays true after the top-left lifetime ends, so it can be opened only once.
         */
        private boolean topLeftMetadataOpened;
        private boolean topLeftMetadataActive;
        private boolean buildingInfoComplete;
        /**
         * Set by any failed query or completion; the frame then refuses everything except close.
         */
        private boolean poisoned;
        private boolean closed;

        private Frame(
                Thread owner,
                Frame parent,
                WorldGenRegion region,
                ChunkAccess chunk,
                IDimensionInfo provider,
                MinecraftServer server,
                ChunkPos position,
                PreparedPin pin,
                DtcTerracedWorkMetrics metrics,
                NaturalCityChunkDecision decision,
                NativeAssetSelection selection,
                TerracedNativePartCallPlanV2.PartCallDescriptor expectedFloor,
                int expectedNativeFloorCount,
                AdjacentDecisions ownAdjacent,
                Footprint footprint,
                int depth) {
            this.owner = owner;
            this.parent = parent;
            this.region = region;
            this.chunk = chunk;
            this.provider = provider;
            this.server = server;
            this.position = position;
            this.pin = pin;
            this.metrics = metrics;
            this.decision = decision;
            this.selection = selection;
            this.expectedFloor = expectedFloor;
            this.expectedNativeFloorCount = expectedNativeFloorCount;
            this.ownAdjacent = ownAdjacent;
            // For a target that is its own top-left, this lookup returns the same entry as
            // ownAdjacent.
            this.topLeftAdjacent = pin.requireTarget(ownAdjacent.topLeftX(), ownAdjacent.topLeftZ());
            this.expectedAdjacentCityQueriesPerConstructor =
                    Math.multiplyExact(2, ownAdjacent.constructorFloorCount());
            this.footprint = footprint;
            this.depth = depth;
        }

        /**
         * Repeats the configured-feature and position checks of open on every query, so a change
         * during generation is caught.
         */
        private void requireConfiguredAuthority() {
            require(DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                            && DtcConfiguredFeatureWriteScopeCore.activeWorld() == region
                            && DtcConfiguredFeatureWriteScopeCore.activePolicyIdentity() == pin.binding
                            && provider.getWorld() == region
                            && region.getCenter().equals(position)
                            && chunk.getPos().equals(position),
                    "Native metadata configured-feature authority changed");
        }

        private void requireCompleteSequence(int count) {
            // A count of 0 means that constructor never ran; any other value short of the full
            // sequence is a truncated constructor.
            if (count != 0 && count != expectedAdjacentCityQueriesPerConstructor) {
                throw unexpected(this,
                        "Native BuildingInfo returned before an exact west/north metadata sequence completed"
                                + " [expected=" + expectedAdjacentCityQueriesPerConstructor
                                + "; observed=" + count + "]");
            }
        }
    }

    /**
     * Inclusive chunk rectangle of a multibuilding.
     */
    private record Footprint(int minimumX, int minimumZ, int maximumX, int maximumZ) {
        /**
         * Example: x=10, z=5, multiX=1, multiZ=0, width 2, depth 3 gives 9,5..10,7. A selection
         * that is not a multibuilding gives the single chunk.
         */
        private static Footprint from(int x, int z, NativeAssetSelection selection) {
            Objects.requireNonNull(selection, "persisted native asset selection");
            if (!selection.isMultiBuilding()) {
                return new Footprint(x, z, x, z);
            }
            int minX = Math.subtractExact(x, selection.multiX());
            int minZ = Math.subtractExact(z, selection.multiZ());
            return new Footprint(minX, minZ,
                    Math.addExact(minX, selection.multiWidth() - 1),
                    Math.addExact(minZ, selection.multiDepth() - 1));
        }

        private void requireContains(ChunkPos chunkPos, MultiPos multiPos, Frame frame) {
            // A single-chunk provisional position is accepted without any bounds check.
            if (MultiPos.SINGLE.equals(multiPos)) {
                return;
            }
            // Offsets must lie inside a width and height of at least 1; w=2 with x=2 is rejected.
            if (!multiPos.isMulti()
                    || multiPos.x() < 0
                    || multiPos.z() < 0
                    || multiPos.w() < 1
                    || multiPos.h() < 1
                    || multiPos.x() >= multiPos.w()
                    || multiPos.z() >= multiPos.h()) {
                throw unexpected(frame, diagnostic(
                        "Invalid provisional Lost Cities multibuilding footprint",
                        multiPos, null));
            }
            final int minimumX;
            final int minimumZ;
            final int maximumX;
            final int maximumZ;
            // Overflow is reported as an unexpected access with an unresolved candidate, rather
            // than as a bare ArithmeticException.
            try {
                minimumX = Math.subtractExact(chunkPos.x, multiPos.x());
                minimumZ = Math.subtractExact(chunkPos.z, multiPos.z());
                maximumX = Math.addExact(minimumX, multiPos.w() - 1);
                maximumZ = Math.addExact(minimumZ, multiPos.h() - 1);
            } catch (ArithmeticException e) {
                throw unexpected(frame, diagnostic(
                        "Provisional Lost Cities multibuilding footprint overflowed",
                        multiPos, null));
            }
            // The candidate must fit inside this rectangle: with 9,5..10,7, provisional x=0 and
            // w=3 at chunk 10 reaches X 12 and is rejected.
            if (minimumX < this.minimumX || minimumZ < this.minimumZ
                    || maximumX > this.maximumX || maximumZ > this.maximumZ) {
                throw unexpected(frame, diagnostic(
                        "Provisional Lost Cities footprint escapes the complete DTC footprint",
                        multiPos, new Footprint(minimumX, minimumZ, maximumX, maximumZ)));
            }
        }

        private boolean contains(int x, int z) {
            return x >= minimumX && x <= maximumX
                    && z >= minimumZ && z <= maximumZ;
        }

        private String diagnostic(String message, MultiPos multiPos, Footprint candidate) {
            // The candidate is shown as unresolved when no rectangle could be computed.
            String candidateText = candidate == null ? "unresolved"
                    : candidate.minimumX + "," + candidate.minimumZ + ".."
                    + candidate.maximumX + "," + candidate.maximumZ;
            return message + " [provisional x=" + multiPos.x()
                    + ", z=" + multiPos.z()
                    + ", w=" + multiPos.w()
                    + ", h=" + multiPos.h()
                    + "; candidate=" + candidateText
                    + "; dtc=" + minimumX + "," + minimumZ + ".."
                    + maximumX + "," + maximumZ + "]";
        }
    }
}
