/*
 * Groups the bridge-bank foundation claims in a prepared chunk slice by structure manifest,
 * endpoint station and source group, then rebuilds each group across every chunk the bank spans.
 * derive first checks that the runtime binding is still current. deriveFromArchive collects the
 * keys, and deriveOne resolves the one matching bridge geometry. deriveOne then lays out the
 * expected columns (a straight 15-column cross line, or turn columns from bridgeEntryTurnShape),
 * reopens peer slices through reopen and checks every claim against them. Each Group carries a
 * hash over the whole group, a hash over the local chunk's share, and per-phase claim filters.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinding;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.server.level.ServerLevel;

/**
 * Derives the bridge-bank stage groups a prepared chunk slice belongs to,
 * reopening the peer slices of each group from the bound plan archive.
 */
final class BridgeBankStagePlan {
    /** One exact chunk plus one exact peer for an axis-aligned bridge edge. */
    static final int MAX_STRAIGHT_MEMBER_CHUNKS = 2;
    /** Upper bound on the chunks spanned by a turn bank's columns. */
    static final int MAX_TURN_MEMBER_CHUNKS = 4;

    /**
     * Claim categories a group's work is split into; the declaration order is not the run order,
     * which EXECUTION_ORDER gives.
     */
    enum Phase { SUPPORT, CUT, SURFACE, REMAINDER, CLEARANCE }

    /**
     * Runs clearance first and the unfiltered remainder last, with support, cut and surface
     * between them in that order.
     */
    static final List<Phase> EXECUTION_ORDER = List.of(
            Phase.CLEARANCE, Phase.SUPPORT, Phase.CUT, Phase.SURFACE, Phase.REMAINDER);

    /**
     * Identifies one bank by its structure manifest root, its endpoint station (0 or the last
     * alignment station, as deriveOne enforces) and the source group of its foundation claims.
     */
    record Key(String manifestRootSha256, int station, String sourceGroupId)
            implements Comparable<Key> {
        @Override
        public int compareTo(Key other) {
            // Orders by manifest root, then station, then source group, so a TreeSet of keys drops
            // duplicates and yields groups in a fixed order.
            int byRoot = manifestRootSha256.compareTo(other.manifestRootSha256);
            if (byRoot != 0) return byRoot;
            int byStation = Integer.compare(station, other.station);
            return byStation != 0 ? byStation : sourceGroupId.compareTo(other.sourceGroupId);
        }
    }

    record Group(Key key, String groupRootSha256, String localRootSha256,
                 String worldIdentityRootSha256, String planRootSha256,
                 String dimension, long routeRevision, RoadPosition center,
                 int stepX, int stepZ, ChunkKey localChunk,
                 List<ChunkKey> memberChunks,
                 List<PhysicalStructureClaim> localClaims) {
        /**
         * Takes unmodifiable copies, so a Group cannot be changed through the lists it was built
         * from.
         */
        Group {
            memberChunks = List.copyOf(memberChunks);
            localClaims = List.copyOf(localClaims);
        }

        /**
         * REMAINDER and CLEARANCE yield no claims, and SURFACE takes every role that is neither
         * foundation nor cut; for groups built by deriveOne that means deck, walkway, rail base
         * and rail claims.
         */
        List<PhysicalStructureClaim> claims(Phase phase) {
            if (phase == Phase.REMAINDER) return List.of();
            return localClaims.stream().filter(claim -> switch (phase) {
                case SUPPORT -> claim.role() == PhysicalStructureRole.BRIDGE_BANK_FOUNDATION;
                case CUT -> claim.role() == PhysicalStructureRole.BRIDGE_BANK_CUT;
                case SURFACE -> claim.role() != PhysicalStructureRole.BRIDGE_BANK_FOUNDATION
                        && claim.role() != PhysicalStructureRole.BRIDGE_BANK_CUT;
                case REMAINDER, CLEARANCE -> false;
            }).toList();
        }
    }

    /**
     * Exact block cell, used to reject two claims that write the same position anywhere in one
     * group.
     */
    private record Cell(int x, int y, int z) {}
    private record Xz(int x, int z) {}

    /** Incoming and outgoing directions of a turn bank and its compiled columns. */
    private record TurnShape(
            int incomingX, int incomingZ, int outgoingX, int outgoingZ,
            List<BridgeBankEarthworkCompiler.TurnColumn> columns) {
        private TurnShape {
            columns = List.copyOf(columns);
        }
    }

    private BridgeBankStagePlan() {}

    /**
     * No level, a binding no longer current for it, or a slice that no longer matches the archive
     * preflight all give the same stale-plan IOException.
     */
    static List<Group> derive(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
                              PreparedChunkWorkPackage pcwp) throws IOException {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(pcwp, "localWork");
        PreparedChunkSlice slice = pcwp.slice();
        if (level == null || !binding.requireCurrent(level)
                || !binding.bundle().archivePreflight().matchesSlice(slice)) {
            throw new IOException("STALE_BRIDGE_BANK_PLAN");
        }
        return deriveFromArchive(binding.bundle(), pcwp);
    }

    /**
     * Returns an empty list when the slice has no physical coverage or no bank foundation claims;
     * otherwise it returns one Group per distinct key in Key order, and the whole call fails if
     * any group fails.
     */
    static List<Group> deriveFromArchive(VerifiedRoadPlanBundle bundle,
                                         PreparedChunkWorkPackage pcwp) throws IOException {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(pcwp, "localWork");
        PreparedChunkSlice slice = pcwp.slice();
        VerifiedPhysicalStructureSlice coverage = slice.structureProof()
                .physicalCoverage().orElse(null);
        if (coverage == null) {
            return List.of();
        }
        TreeSet<Key> keys = new TreeSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : coverage.bindings()) {
            PhysicalStructureClaim claim = binding.claim();
            // Only foundation claims open a group; cut and deck claims are gathered later inside
            // deriveOne.
            if (claim.role() == PhysicalStructureRole.BRIDGE_BANK_FOUNDATION) {
                keys.add(new Key(claim.manifestRootSha256(), claim.structureStation(),
                        claim.sourceGroupId()));
            }
        }
        if (keys.isEmpty()) {
            return List.of();
        }
        // Only slices carrying a bank foundation are checked against the archive.
        if (!bundle.archivePreflight().matchesSlice(slice)) {
            throw new IOException("STALE_BRIDGE_BANK_ARCHIVE_SLICE");
        }
        ArrayList<Group> groups = new ArrayList<>(keys.size());
        for (Key key : keys) {
            groups.add(deriveOne(bundle, pcwp, key));
        }
        return List.copyOf(groups);
    }

    /**
     * Builds and checks one group; any mismatch between geometry, route and member slices ends in
     * an IOException with its own code, never in a partial group.
     */
    private static Group deriveOne(VerifiedRoadPlanBundle bundle, PreparedChunkWorkPackage pcwp,
                                   Key key) throws IOException {
        StructureRouteGeometryBinding binding = null;
        // Exactly one geometry binding may share the key's manifest root; a second match is an
        // error, not a tie to break.
        for (StructureRouteGeometryBinding candidate : bundle.structureRouteGeometry().bindings()) {
            if (!candidate.manifestRootSha256().equals(key.manifestRootSha256())) {
                continue;
            }
            if (binding != null) {
                throw new IOException("DUPLICATE_BRIDGE_BANK_GEOMETRY");
            }
            binding = candidate;
        }
        // The binding must be a bridge of the current manifest revision in this slice's dimension,
        // and the key's station must be one of its two ends.
        if (binding == null || !binding.kind().isBridge()
                || binding.routeRevision() != bundle.manifest().revision()
                || !binding.dimension().equals(pcwp.slice().dimension())
                || (key.station() != 0
                && key.station() != binding.alignmentStations() - 1)) {
            throw new IOException("BRIDGE_BANK_ENDPOINT_BINDING");
        }
        RoadPosition center = key.station() == 0
                ? binding.alignmentStart() : binding.alignmentEnd();
        // Sign of the bridge axis on each horizontal axis, from start to end; for example start
        // (0, 64, 20) and end (10, 64, 20) give dx 1 and dz 0.
        int dx = Integer.compare(binding.alignmentEnd().x(), binding.alignmentStart().x());
        int dz = Integer.compare(binding.alignmentEnd().z(), binding.alignmentStart().z());
        // Rejects a diagonal axis, where both components are nonzero, and a zero-length one, where
        // start and end share a column.
        if (Math.abs(dx) + Math.abs(dz) != 1) {
            throw new IOException("BRIDGE_BANK_ORIENTATION");
        }
        // The cross step is the axis turned a quarter turn: axis (1, 0) gives step (0, 1), so that
        // bank lines up across the bridge along z.
        int stepX = -dz;
        int stepZ = dx;
        TurnShape turnShape = bridgeEntryTurnShape(bundle, binding, key);
        TreeSet<ChunkKey> expectedChunks = new TreeSet<>();
        TreeSet<Xz> expectedXz = new TreeSet<>((a, b) -> {
            int byX = Integer.compare(a.x(), b.x());
            return byX != 0 ? byX : Integer.compare(a.z(), b.z());
        });
        if (turnShape == null) {
            // A straight bank has 15 columns centred on the endpoint, at offsets -7 to 7 along the
            // cross step; step (0, 1) and center (10, 64, 20) give x 10 with z from 13 to 27.
            for (int offset = -7; offset <= 7; offset++) {
                // Exact arithmetic throws ArithmeticException on int overflow instead of wrapping
                // to a far-off column.
                int x = Math.addExact(center.x(), Math.multiplyExact(stepX, offset));
                int z = Math.addExact(center.z(), Math.multiplyExact(stepZ, offset));
                expectedXz.add(new Xz(x, z));
                expectedChunks.add(ChunkKey.containing(x, z));
            }
        } else {
            for (BridgeBankEarthworkCompiler.TurnColumn column : turnShape.columns()) {
                expectedXz.add(new Xz(column.x(), column.z()));
                expectedChunks.add(ChunkKey.containing(column.x(), column.z()));
            }
        }
        int maxMemberChunks = turnShape == null
                ? MAX_STRAIGHT_MEMBER_CHUNKS : MAX_TURN_MEMBER_CHUNKS;
        // The local chunk must itself be a member; a straight bank may span at most two chunks and
        // a turn bank at most four.
        if (expectedChunks.isEmpty() || expectedChunks.size() > maxMemberChunks
                || !expectedChunks.contains(pcwp.slice().chunk())) {
            throw new IOException("BRIDGE_BANK_MEMBER_CHUNKS");
        }

        // Packages and sorted claims are kept per member chunk, so slice roots can be hashed in
        // chunk order and the local chunk's claims picked out afterwards.
        TreeMap<ChunkKey, PreparedChunkWorkPackage> work = new TreeMap<>();
        TreeMap<ChunkKey, List<PhysicalStructureClaim>> claimsByChunk = new TreeMap<>();
        ArrayList<PhysicalStructureClaim> expectedClaims = new ArrayList<>();
        HashSet<Cell> writeCells = new HashSet<>();
        Set<Xz> foundationXz = new HashSet<>();
        Set<Xz> deckXz = new HashSet<>();
        Set<String> sourceGroups = new HashSet<>();
        // Members are visited in ChunkKey order.
        for (ChunkKey memberChunk : expectedChunks) {
            // The local chunk uses the caller's package directly; every other member is read back
            // from the archive and must pass the preflight.
            PreparedChunkWorkPackage member = memberChunk.equals(pcwp.slice().chunk())
                    ? pcwp : reopen(bundle, memberChunk);
            if (member == null) {
                throw new IOException("MISSING_BRIDGE_BANK_PEER_SLICE");
            }
            VerifiedPhysicalStructureSlice memberCoverage = member.slice()
                    .structureProof().physicalCoverage().orElse(null);
            if (memberCoverage == null) {
                throw new IOException("MISSING_BRIDGE_BANK_COVERAGE");
            }
            Set<PreparedBlockWrite> memberWrites = new HashSet<>(member.slice().writes());
            ArrayList<PhysicalStructureClaim> localClaims = new ArrayList<>();
            for (PhysicalStructureWriteCoverageBinding memberBinding : memberCoverage.bindings()) {
                PhysicalStructureClaim claim = memberBinding.claim();
                // Claims for other structures, or for the other end of the same bridge, are
                // skipped rather than rejected.
                if (!claim.manifestRootSha256().equals(key.manifestRootSha256())
                        || claim.structureStation() != key.station()) {
                    continue;
                }
                // Foundation and cut claims must belong to the key's source group; deck-type
                // claims may carry any group here and are held to a single group after the loop.
                if ((claim.role() == PhysicalStructureRole.BRIDGE_BANK_FOUNDATION
                        || claim.role() == PhysicalStructureRole.BRIDGE_BANK_CUT)
                        && !claim.sourceGroupId().equals(key.sourceGroupId())) {
                    throw new IOException("BRIDGE_BANK_SOURCE_GROUP_MISMATCH");
                }
                PreparedBlockWrite write = claim.write();
                Xz xz = new Xz(write.x(), write.z());
                // Each claim must sit in an expected column, take a cell that no earlier claim in
                // the group used, and equal a write actually present in its member slice.
                if (!expectedXz.contains(xz)
                        || !writeCells.add(new Cell(write.x(), write.y(), write.z()))
                        || !memberWrites.contains(write)) {
                    throw new IOException("BRIDGE_BANK_FINAL_COVERAGE_MISMATCH");
                }
                if (claim.role() == PhysicalStructureRole.BRIDGE_BANK_FOUNDATION) {
                    foundationXz.add(xz);
                }
                if (claim.role() == PhysicalStructureRole.BRIDGE_DECK
                        || claim.role() == PhysicalStructureRole.BRIDGE_WALKWAY
                        || claim.role() == PhysicalStructureRole.BRIDGE_RAIL_BASE
                        || claim.role() == PhysicalStructureRole.BRIDGE_RAIL) {
                    sourceGroups.add(claim.sourceGroupId());
                    // Deck, walkway and rail base must sit at the endpoint height and rails one
                    // block above it; only the non-rail roles count toward deck coverage.
                    int deckY = claim.role() == PhysicalStructureRole.BRIDGE_RAIL
                            ? Math.addExact(center.y(), 1) : center.y();
                    if (write.y() != deckY) {
                        throw new IOException("BRIDGE_BANK_DECK_HEIGHT_MISMATCH");
                    }
                    if (claim.role() != PhysicalStructureRole.BRIDGE_RAIL) {
                        deckXz.add(xz);
                    }
                } else if (claim.role() != PhysicalStructureRole.BRIDGE_BANK_FOUNDATION
                        && claim.role() != PhysicalStructureRole.BRIDGE_BANK_CUT) {
                    throw new IOException("BRIDGE_BANK_UNEXPECTED_ROLE");
                }
                localClaims.add(claim);
                expectedClaims.add(claim);
            }
            // Every member chunk must add at least one claim, so a chunk reached by the column
            // layout but holding no claims fails the group.
            if (localClaims.isEmpty()) {
                throw new IOException("EMPTY_BRIDGE_BANK_MEMBER");
            }
            // Sorting by the claims' natural order makes each chunk's list, and the local hash,
            // independent of coverage iteration order.
            localClaims.sort(null);
            work.put(memberChunk, member);
            claimsByChunk.put(memberChunk, List.copyOf(localClaims));
        }
        // Foundation and deck must both cover every expected column, and the
        // deck claims must come from a single source group.
        if (!foundationXz.equals(expectedXz) || !deckXz.equals(expectedXz)
                || sourceGroups.size() != 1) {
            throw new IOException("INCOMPLETE_BRIDGE_BANK_WIDTH");
        }
        // The same sort for the group-wide list keeps the group hash independent of member and
        // coverage order.
        expectedClaims.sort(null);

        // The group root binds world identity, plan archive, geometry bindings, the key, endpoint,
        // axis, member chunks with their slice roots, and all sorted claim roots; turn banks use
        // their own domain label and also hash their directions and columns.
        CanonicalSha256 groupHash = new CanonicalSha256(turnShape == null
                ? "dtc-road-network:bridge-bank-stage-group:v1"
                : "dtc-road-network:bridge-turn-bank-stage-group:v1")
                .put(bundle.manifest().worldIdentityRootSha256())
                .put(bundle.chunkArchive().planRootSha256())
                .put(bundle.structureRouteGeometry().bindingRootSha256())
                .put(key.manifestRootSha256()).put(key.station()).put(key.sourceGroupId())
                .put(center.x()).put(center.y()).put(center.z()).put(dx).put(dz)
                .put(expectedChunks.size());
        if (turnShape != null) {
            groupHash.put(turnShape.incomingX()).put(turnShape.incomingZ())
                    .put(turnShape.outgoingX()).put(turnShape.outgoingZ())
                    .put(turnShape.columns().size());
            turnShape.columns().forEach(column -> groupHash
                    .put(column.x()).put(column.z()).put(column.usableFloor()));
        }
        // Adds each member's slice root, so any change to a peer slice changes the group root.
        for (ChunkKey chunk : expectedChunks) {
            groupHash.put(chunk.x()).put(chunk.z()).put(work.get(chunk).slice().rootSha256());
        }
        groupHash.put(expectedClaims.size());
        expectedClaims.forEach(claim -> groupHash.put(claim.rootSha256()));
        String groupRoot = groupHash.finish();
        List<PhysicalStructureClaim> local = claimsByChunk.get(pcwp.slice().chunk());
        // The local root ties this chunk's slice root and its own sorted claims to the group root,
        // so it differs between members of one group.
        CanonicalSha256 localHash = new CanonicalSha256(turnShape == null
                ? "dtc-road-network:bridge-bank-stage-local:v1"
                : "dtc-road-network:bridge-turn-bank-stage-local:v1").put(groupRoot)
                .put(pcwp.slice().rootSha256()).put(local.size());
        local.forEach(claim -> localHash.put(claim.rootSha256()));
        return new Group(key, groupRoot, localHash.finish(),
                bundle.manifest().worldIdentityRootSha256(), bundle.chunkArchive().planRootSha256(),
                pcwp.slice().dimension(), bundle.manifest().revision(), center, stepX, stepZ,
                pcwp.slice().chunk(), List.copyOf(expectedChunks), local);
    }

    /**
     * Returns the turn shape of a graded bridge entry at station 0 that follows
     * a preceding route segment, or null when the bank is straight.
     */
    private static TurnShape bridgeEntryTurnShape(VerifiedRoadPlanBundle bundle,
                                                  StructureRouteGeometryBinding binding, Key key)
            throws IOException {
        // Only the start end (station 0) of a bridge run that follows another segment can be a
        // turn; every other bank is straight.
        if (key.station() != 0 || binding.firstSegmentOrdinal() <= 0) return null;
        EngineeredRoute route = null;
        // Exactly one engineered route may carry the binding's route id.
        for (EngineeredRoute candidate : bundle.engineeredNetwork().routes()) {
            if (!candidate.edgeId().equals(binding.routeId())) continue;
            if (route != null) throw new IOException("DUPLICATE_BRIDGE_BANK_ROUTE");
            route = candidate;
        }
        if (route == null) throw new IOException("MISSING_BRIDGE_BANK_ROUTE");
        // Takes the bridge run of the selected candidate whose segment range equals the binding's;
        // if there is none, if the approach is not graded, or if the flat body does not start at
        // station 0 or ends before station 6, the bank is straight.
        BridgeEvidence bridgeEvidence = route.decision().selectedCandidate().orElseThrow()
                .crossingRuns().stream()
                .filter(BridgeRunEvidence.class::isInstance)
                .map(BridgeRunEvidence.class::cast)
                .filter(run -> run.firstSegmentOrdinal() == binding.firstSegmentOrdinal()
                        && run.lastSegmentOrdinal() == binding.lastSegmentOrdinal())
                .map(BridgeRunEvidence::evidence)
                .findFirst().orElse(null);
        if (bridgeEvidence == null || !bridgeEvidence.gradedApproach()
                || bridgeEvidence.flatBodyFirstStation() != 0
                || bridgeEvidence.flatBodyLastStation() < 6) {
            return null;
        }

        // The segment just before the bridge run is the incoming leg, and the run's first segment
        // is the outgoing leg.
        RouteSegment incoming = route.segments().get(binding.firstSegmentOrdinal() - 1);
        RouteSegment outgoing = route.segments().get(binding.firstSegmentOrdinal());
        RoadPosition center = binding.alignmentStart();
        // Each leg's direction is reduced to per-axis signs; incoming (1, 0) with outgoing (0, 1)
        // has dot product 0 and passes, while (1, 0) with (-1, 0) gives -1 and the bank stays
        // straight.
        int incomingDx = Integer.compare(incoming.end().x(), incoming.start().x());
        int incomingDz = Integer.compare(incoming.end().z(), incoming.start().z());
        int outgoingDx = Integer.compare(outgoing.end().x(), outgoing.start().x());
        int outgoingDz = Integer.compare(outgoing.end().z(), outgoing.start().z());
        // Both segments must be six-block axis-aligned legs meeting at a right
        // angle at the bridge start, all at deck height.
        if (!incoming.end().equals(outgoing.start()) || !outgoing.start().equals(center)
                || incoming.lengthBlocks() != 6L || outgoing.lengthBlocks() != 6L
                || (incomingDx == 0) == (incomingDz == 0)
                || (outgoingDx == 0) == (outgoingDz == 0)
                || incomingDx * outgoingDx + incomingDz * outgoingDz != 0
                || incoming.start().y() != center.y()
                || incoming.end().y() != center.y()
                || outgoing.end().y() != center.y()) {
            return null;
        }
        // Columns come from the earthwork compiler for the corner at the bridge start, and
        // deriveOne holds them to the same chunk and coverage rules as a straight bank.
        return new TurnShape(incomingDx, incomingDz, outgoingDx, outgoingDz,
                BridgeBankEarthworkCompiler.turnColumns(
                        center.x(), center.z(), incomingDx, incomingDz,
                        outgoingDx, outgoingDz));
    }

    /** Reads one chunk's slice from the archive; null when absent or not matching the preflight. */
    private static PreparedChunkWorkPackage reopen(
            VerifiedRoadPlanBundle bundle, ChunkKey chunk) throws IOException {
        // An absent archive record yields null, which deriveOne reports as a missing peer slice.
        byte[] record = bundle.chunkArchive().readExact(chunk);
        if (record == null) {
            return null;
        }
        // Decoding is pinned to the archive's plan root, the manifest dimension and the requested
        // chunk; a decoded slice that fails the preflight is also returned as null.
        PreparedChunkWorkPackage slice = PreparedChunkWorkCodec.decode(record,
                bundle.chunkArchive().planRootSha256(), bundle.manifest().dimension(), chunk);
        return bundle.archivePreflight().matchesSlice(slice.slice()) ? slice : null;
    }
}
