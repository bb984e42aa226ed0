/*
 * Compares the write cells of one chunk across a parent head's chain of stage bundles and a
 * candidate bundle, and records every candidate cell as retained, added or replaced, together with
 * a digest of the whole comparison. prepare checks scope, policies and stage-to-stage continuity
 * once for the whole chain. readChunk then decodes each stage's slice of a chunk into a snapshot,
 * with the candidate last. compare(ChunkInputs) folds the parent snapshots into one effective
 * payload per cell and classifies each candidate cell against it. Rule breaks become a Result with
 * a failure code rather than an exception, and a delta never authorizes an append or a world
 * write.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAddress;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener.ExpectedPolicies;
import com.ixnovik.roadnetwork.persistence.RoadStageHeadStore;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Stateless old-versus-new chunk evidence comparison without authorizing an append. */
final class RoadStageChunkDeltaComparison {
    /**
     * Not instantiable; all work goes through the static entry points and the nested holders.
     */
    private RoadStageChunkDeltaComparison() {
    }

    /**
     * RETAINED means the candidate payload equals the cumulative parent payload, ADDED means no
     * parent stage wrote the cell, and OWNED_REPLACEMENT means a parent wrote a different payload
     * there.
     */
    enum Kind { RETAINED, ADDED, OWNED_REPLACEMENT }

    /** Block coordinate ordered by dimension, then x, y and z. */
    record Cell(String dimension, int x, int y, int z) implements Comparable<Cell> {
        /**
         * Dimension strings compare lexicographically before any coordinate, so each dimension's
         * cells sort together; for example (d,1,9,0) sorts before (d,2,0,0). This order fixes how
         * TreeMaps iterate, and so the order of changes fed into the delta hash.
         */
        @Override public int compareTo(Cell other) {
            var result = dimension.compareTo(other.dimension);
            if (result == 0) result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(y, other.y);
            if (result == 0) result = Integer.compare(z, other.z);
            return result;
        }
    }

    /** Planned write together with its resolved target material. */
    record Payload(PreparedBlockWrite write, ResolvedMaterial target) {
        /**
         * Hashes coordinates, phase, role and variant names, and the target's root and canonical
         * state. Retained detection uses the record's equals instead, which compares the write and
         * target components with their own equals.
         */
        private void hashInto(CanonicalSha256 canonical) {
            canonical.put(write.x()).put(write.y()).put(write.z()).put(write.phase().name())
                .put(write.materialRole().name()).put(write.materialVariant().name())
                .put(target.rootSha256()).put(target.canonicalState());
        }
    }

    /**
     * Identifies the stage and evidence roots that produced a payload; stageOrdinal is the stage's
     * index in the chain, so parents count up from 0 and the candidate is last.
     */
    record Provenance(int stageOrdinal, NativeEvidenceCommitAddress address, String nativeCertificateRoot,
        String manifestRoot, String archiveRoot, String planRoot, String sliceRoot,
        String protectionRoot, String workBytesRoot) {
        /**
         * Only the address's identity digest enters the hash, not its other fields.
         */
        private void hashInto(CanonicalSha256 canonical) {
            canonical.put(stageOrdinal).put(address.identityDigest()).put(nativeCertificateRoot)
                .put(manifestRoot).put(archiveRoot).put(planRoot).put(sliceRoot)
                .put(protectionRoot).put(workBytesRoot);
        }
    }

    /**
     * before and beforeOwner are present only when some parent stage wrote the cell; afterOwner is
     * the old owner for RETAINED and the candidate source otherwise.
     */
    record Change(Cell cell, Kind kind, java.util.Optional<Payload> before, Payload after,
        java.util.Optional<Provenance> beforeOwner, Provenance afterOwner,
        java.util.Optional<CompiledRouteSurfaceClaim> beforeSurfaceClaim,
        java.util.Optional<CompiledRouteSurfaceClaim> afterSurfaceClaim) {
        /**
         * Each optional is preceded by its presence flag, so an absent value and a present one
         * always yield different hashed sequences.
         */
        private void hashInto(CanonicalSha256 canonical) {
            canonical.put(cell.dimension()).put(cell.x()).put(cell.y()).put(cell.z()).put(kind.name());
            canonical.put(before.isPresent());
            before.ifPresent(payload -> payload.hashInto(canonical));
            after.hashInto(canonical);
            canonical.put(beforeOwner.isPresent());
            beforeOwner.ifPresent(owner -> owner.hashInto(canonical));
            afterOwner.hashInto(canonical);
            canonical.put(beforeSurfaceClaim.isPresent());
            beforeSurfaceClaim.ifPresent(claim -> canonical.put(claim.rootSha256()));
            canonical.put(afterSurfaceClaim.isPresent());
            afterSurfaceClaim.ifPresent(claim -> canonical.put(claim.rootSha256()));
        }
    }

    /**
     * Immutable delta for one chunk; the added and replacement counts and the root digest are all
     * fixed at construction.
     */
    static final class StageChunkDelta {
        private final String parentHeadRoot; private final List<NativeEvidenceCommitAddress> parentAddresses;
        private final NativeEvidenceCommitAddress candidateAddress; private final ChunkKey chunk;
        private final List<Change> changes; private final java.util.Optional<Provenance> parentSnapshot;
        private final Provenance candidateSnapshot; private final int addedCount;
        private final int replacementCount; private final String root;

        private StageChunkDelta(RoadStageHeadStore.Head parent, ExpectedPolicies policies, ChunkKey chunk,
            java.util.Optional<Provenance> parentSnapshot, Provenance candidateSnapshot, List<Change> changes) {
            this.parentHeadRoot = parent.rootSha256();
            this.parentAddresses = List.copyOf(parent.stages());
            this.candidateAddress = candidateSnapshot.address();
            this.chunk = chunk; this.parentSnapshot = parentSnapshot; this.candidateSnapshot = candidateSnapshot;
            this.changes = List.copyOf(changes);
            // The count can never exceed the list size, so toIntExact is only a guard on the
            // narrowing from long.
            this.addedCount = Math.toIntExact(changes.stream()
                .filter(change -> change.kind() == Kind.ADDED).count());
            this.replacementCount = Math.toIntExact(changes.stream()
                .filter(change -> change.kind() == Kind.OWNED_REPLACEMENT).count());
            // A fixed tag opens the hash, followed by the parent head, scope roots and policy
            // root; the address count is hashed before the addresses so the list's length is bound
            // into the digest.
            var canonical = new CanonicalSha256("dtc-road-network:stage-chunk-delta:v1")
                .put(parentHeadRoot).put(parent.scope().policyRootSha256())
                .put(parent.scope().readyIndexRootSha256()).put(policies.canonicalRootSha256())
                .put(parentAddresses.size());
            parentAddresses.forEach(address -> canonical.put(address.identityDigest()));
            canonical.put(candidateAddress.identityDigest()).put(chunk.x()).put(chunk.z());
            canonical.put(parentSnapshot.isPresent());
            parentSnapshot.ifPresent(snapshot -> snapshot.hashInto(canonical));
            candidateSnapshot.hashInto(canonical);
            canonical.put(changes.size());
            changes.forEach(change -> change.hashInto(canonical));
            root = canonical.finish();
        }

        String parentHeadRootSha256() { return parentHeadRoot; }
        List<NativeEvidenceCommitAddress> parentAddresses() { return parentAddresses; }
        NativeEvidenceCommitAddress candidateAddress() { return candidateAddress; }
        ChunkKey chunk() { return chunk; }
        List<Change> changes() { return changes; }
        java.util.Optional<Provenance> parentSnapshot() { return parentSnapshot; }
        Provenance candidateSnapshot() { return candidateSnapshot; }
        /**
         * Derived rather than stored: 10 changes with 3 added and 2 replacements give 5 retained.
         */
        int retainedCount() { return changes.size() - addedCount - replacementCount; }
        int addedCount() { return addedCount; }
        int replacementCount() { return replacementCount; }
        String rootSha256() { return root; }
        /** Evidence size limit only. */
        boolean fitsExistingOrdinaryTransaction() { return addedCount + replacementCount <= 4_096; }
        /**
         * Fixed false; a delta is evidence only.
         */
        boolean authorizesAppend() { return false; }
        boolean authorizesWorldWrite() { return false; }
    }

    /**
     * On success, delta is present and failure is the empty string; on failure, delta is empty and
     * failure holds the code.
     */
    static final class Result {
        private final java.util.Optional<StageChunkDelta> delta; private final String failure;
        private Result(StageChunkDelta delta, String failure) {
            // failed passes a null delta, which becomes an empty Optional here.
            this.delta = java.util.Optional.ofNullable(delta); this.failure = failure;
        }
        boolean compared() { return delta.isPresent(); }
        java.util.Optional<StageChunkDelta> delta() { return delta; }
        String failure() { return failure; }
    }

    /**
     * Current payload of one cell and the stage whose snapshot last changed it.
     */
    private record Effective(Payload payload, Provenance owner) {
    }

    /** Fully reopened chunk facts of one stage. */
    static final class StageChunkSnapshot {
        /**
         * Map.copyOf makes the maps immutable but does not keep TreeMap order, so readers that
         * need cell order must sort again.
         */
        private final Provenance source; private final PreparedChunkWorkPackage work;
        private final Map<Cell, Payload> payloads; private final Map<Cell, CompiledRouteSurfaceClaim> surfaceClaims;

        private StageChunkSnapshot(Provenance source, PreparedChunkWorkPackage work,
            Map<Cell, Payload> payloads, Map<Cell, CompiledRouteSurfaceClaim> surfaceClaims) {
            this.source = source; this.work = work;
            this.payloads = Map.copyOf(payloads); this.surfaceClaims = Map.copyOf(surfaceClaims);
        }

        Provenance source() { return source; }
        PreparedChunkWorkPackage work() { return work; }
        Map<Cell, Payload> payloads() { return payloads; }
        Map<Cell, CompiledRouteSurfaceClaim> surfaceClaims() { return surfaceClaims; }
    }

    /** The parent head plus one optional snapshot per stage, candidate last, for one chunk. */
    static final class ChunkInputs {
        /**
         * snapshots is index-aligned with stages: entry i belongs to stage i, and the last entry
         * is the candidate.
         */
        private final PreparedComparison prepared; private final ChunkKey chunk;
        private final List<ReopenedNativeEvidenceBundle> stages;
        private final List<java.util.Optional<StageChunkSnapshot>> snapshots;

        private ChunkInputs(PreparedComparison prepared, ChunkKey chunk,
            List<ReopenedNativeEvidenceBundle> stages,
            List<java.util.Optional<StageChunkSnapshot>> snapshots) {
            this.prepared = prepared; this.chunk = chunk; this.stages = List.copyOf(stages);
            this.snapshots = List.copyOf(snapshots);
        }

        ChunkKey chunk() { return chunk; }
        /**
         * The head comes from the prepared comparison, not from the stages list.
         */
        RoadStageHeadStore.Head head() { return prepared.current.head(); }
        List<ReopenedNativeEvidenceBundle> stages() { return stages; }
        List<java.util.Optional<StageChunkSnapshot>> snapshots() { return snapshots; }
        PreparedComparison prepared() { return prepared; }
    }

    /** Parent-stage policy and continuity facts shared by many candidate-chunk reads. */
    static final class PreparedComparison {
        /**
         * Shared by every per-chunk read; prepare has already validated this data.
         */
        private final RoadStageCommitReopener.Reopened current;
        private final ReopenedNativeEvidenceBundle candidate;
        private final ExpectedPolicies policies;

        private PreparedComparison(RoadStageCommitReopener.Reopened current,
            ReopenedNativeEvidenceBundle candidate, ExpectedPolicies policies) {
            this.current = current; this.candidate = candidate; this.policies = policies;
        }

        RoadStageCommitReopener.Reopened current() { return current; }
        ReopenedNativeEvidenceBundle candidate() { return candidate; }
        ExpectedPolicies policies() { return policies; }
        /**
         * The candidate archive's chunk set, which is the set of chunks that can be compared.
         */
        Set<ChunkKey> chunks() { return candidate.baseBundle().chunkArchive().chunks(); }

        /**
         * Delegates; exceptions, IOException included, come back as a failed Result.
         */
        Result compareChunk(ChunkKey chunk) { return comparePrepared(this, chunk); }

        /** Reads the snapshot of every parent stage and of the candidate for one exact chunk. */
        ChunkInputs readChunk(ChunkKey chunk) throws IOException {
            // Fails fast with CANDIDATE_CHUNK_ABSENT before any stage is decoded.
            Objects.requireNonNull(chunk, "chunk");
            require(candidate.baseBundle().chunkArchive().contains(chunk), "CANDIDATE_CHUNK_ABSENT");
            // Parents first, candidate appended last, so the candidate's ordinal equals the number
            // of parent bundles.
            var stages = new ArrayList<>(current.bundles());
            stages.add(candidate);
            var snapshots = new ArrayList<java.util.Optional<StageChunkSnapshot>>(stages.size());
            for (var i = 0; i < stages.size(); i++) {
                // The loop index is passed as the ordinal, so Provenance.stageOrdinal matches the
                // list position; a stage without the chunk gives an empty Optional.
                snapshots.add(java.util.Optional.ofNullable(readSnapshot(stages.get(i), i, chunk)));
            }
            return new ChunkInputs(this, chunk, stages, snapshots);
        }

        boolean authorizesAppend() { return false; }
    }

    /** Validates the complete parent-stage prefix and the candidate once. */
    static PreparedComparison prepare(RoadStageCommitReopener.Reopened current,
        ReopenedNativeEvidenceBundle candidate, ExpectedPolicies policies) {
        // Unlike compare, prepare throws its rule failures as IllegalArgumentException instead of
        // returning a Result.
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(policies, "policies");
        var head = current.head();
        var bundles = current.bundles();
        // Allows one to three parent stages, so the chain including the candidate holds at most
        // four.
        require(!bundles.isEmpty() && bundles.size() < 4, "STAGE_COUNT_LIMIT");
        // The head's stage list must equal the bundle addresses element by element and in the same
        // order.
        require(head.stages().equals(bundles.stream().map(ReopenedNativeEvidenceBundle::address).toList()),
            "HEAD_PREFIX_MISMATCH");
        require(!head.stages().contains(candidate.address()), "DUPLICATE_STAGE_ADDRESS");
        var chain = new ArrayList<>(bundles); chain.add(candidate);
        // Every stage, the candidate included, is checked against the head scope, and each
        // adjacent pair is checked for continuity, ending with the last parent against the
        // candidate.
        for (var i = 0; i < chain.size(); i++) {
            validateStage(head.scope(), chain.get(i), policies);
            if (i > 0) preservesIdentity(chain.get(i - 1), chain.get(i));
        }
        return new PreparedComparison(current, candidate, policies);
    }

    /** Path for callers which do not have a reusable prepared comparison. */
    static Result compare(RoadStageCommitReopener.Reopened current,
        ReopenedNativeEvidenceBundle candidate, ExpectedPolicies policies, ChunkKey chunk) {
        // Turns any rule failure from prepare or the chunk comparison into a failed Result.
        try {
            return prepare(current, candidate, policies).compareChunk(chunk);
        } catch (RuntimeException exception) { return failed(exception); }
    }

    /**
     * Adds IOException from decoding to the failures captured as a Result.
     */
    private static Result comparePrepared(PreparedComparison prepared, ChunkKey chunk) {
        try {
            return compare(prepared.readChunk(chunk));
        } catch (IOException | RuntimeException exception) { return failed(exception); }
    }

    /**
     * Works on inputs that were read earlier and repeats the candidate-chunk check against the
     * prepared candidate.
     */
    static Result compare(ChunkInputs inputs) {
        try {
            var comparison = Objects.requireNonNull(inputs, "inputs");
            var prepared = comparison.prepared; var chunk = comparison.chunk;
            var current = prepared.current; var candidate = prepared.candidate;
            var policies = prepared.policies;
            var head = current.head();
            var bundles = current.bundles();
            require(candidate.baseBundle().chunkArchive().contains(chunk), "CANDIDATE_CHUNK_ABSENT");

            // Sorted map of cell to effective payload and owner, built up one parent stage at a
            // time.
            var cumulative = new TreeMap<Cell, Effective>();
            StageChunkSnapshot latestPresent = null;
            for (var i = 0; i < bundles.size(); i++) {
                var snapshot = comparison.snapshots.get(i).orElse(null);
                // A parent may lack the chunk only while no earlier snapshot has contributed a
                // cell; once cells exist, a later absence counts as removal.
                if (snapshot == null) {
                    require(cumulative.isEmpty(), "REMOVED_PARENT_CHUNK");
                    continue;
                }
                applyCumulativeSnapshot(cumulative, snapshot);
                // The last parent snapshot holding the chunk; its surface claims serve as the
                // before claims.
                latestPresent = snapshot;
            }

            var candidateSnapshot = comparison.snapshots.getLast().orElse(null);
            require(candidateSnapshot != null, "CANDIDATE_CHUNK_ABSENT");
            // Every cell written by any parent stage must still be written by the candidate.
            require(candidateSnapshot.payloads.keySet().containsAll(cumulative.keySet()), "REMOVED_OLD_WRITE_CELL");
            var changes = new ArrayList<Change>(candidateSnapshot.payloads.size());
            // Sorted again because the snapshot map is a Map.copyOf and has no order; this makes
            // the change order, and so the root, deterministic.
            for (var entry : new TreeMap<>(candidateSnapshot.payloads).entrySet()) {
                var before = cumulative.get(entry.getKey());
                var after = entry.getValue();
                // No cumulative entry gives ADDED, an equal payload gives RETAINED, and anything
                // else gives OWNED_REPLACEMENT.
                var kind = before == null ? Kind.ADDED
                    : before.payload.equals(after) ? Kind.RETAINED : Kind.OWNED_REPLACEMENT;
                changes.add(new Change(entry.getKey(), kind,
                    before == null ? java.util.Optional.empty() : java.util.Optional.of(before.payload),
                    after,
                    before == null ? java.util.Optional.empty() : java.util.Optional.of(before.owner),
                    kind == Kind.RETAINED ? before.owner : candidateSnapshot.source,
                    latestPresent == null ? java.util.Optional.empty()
                        : java.util.Optional.ofNullable(latestPresent.surfaceClaims.get(entry.getKey())),
                    java.util.Optional.ofNullable(candidateSnapshot.surfaceClaims.get(entry.getKey()))));
            }
            // The empty failure string marks success.
            return new Result(new StageChunkDelta(head, policies, chunk,
                latestPresent == null ? java.util.Optional.empty() : java.util.Optional.of(latestPresent.source),
                candidateSnapshot.source, changes), "");
        } catch (RuntimeException exception) { return failed(exception); }
    }

    private static Result failed(Exception exception) {
        // Rule failures carry their code as the message; an exception without a message maps to
        // DELTA_COMPARISON_FAILED.
        return new Result(null, exception.getMessage() == null ? "DELTA_COMPARISON_FAILED" : exception.getMessage());
    }

    /**
     * The owner is replaced only when the payload changes, so it names the stage of the most
     * recent change: A at stage 0, A at stage 1 and B at stage 2 give owner 0, then 0, then 2.
     */
    private static void applyCumulativeSnapshot(TreeMap<Cell, Effective> cumulative,
        StageChunkSnapshot snapshot) {
        // Each snapshot must keep every cell written by the earlier stages.
        require(snapshot.payloads.keySet().containsAll(cumulative.keySet()),
            "REMOVED_HISTORICAL_WRITE_CELL");
        for (var entry : snapshot.payloads.entrySet()) {
            var existing = cumulative.get(entry.getKey());
            if (existing == null || !existing.payload.equals(entry.getValue()))
                cumulative.put(entry.getKey(), new Effective(entry.getValue(), snapshot.source));
        }
        // Checked after merging, so the limit applies to the cumulative cell count.
        require(cumulative.size() <= 262_144, "DELTA_CELL_LIMIT");
    }

    private static StageChunkSnapshot readSnapshot(ReopenedNativeEvidenceBundle stage,
        int ordinal, ChunkKey chunk) throws IOException {
        var bundle = stage.baseBundle();
        // A null return means the stage has no entry for this chunk; callers wrap it in an
        // Optional.
        if (!bundle.chunkArchive().contains(chunk)) return null;
        var bytes = bundle.chunkArchive().readExact(chunk);
        // Rejects a missing byte array or one larger than 2,097,152 bytes (2 × 1024 × 1024).
        require(bytes != null && bytes.length <= 2_097_152, "SLICE_BYTE_LIMIT");
        // Decoding is tied to this manifest's chunk-plan root, its dimension and the requested
        // chunk.
        var work = PreparedChunkWorkCodec.decode(bytes, bundle.manifest().chunkPlanRootSha256(),
            bundle.manifest().dimension(), chunk);
        var slice = work.slice();
        require(bundle.archivePreflight().matchesSlice(slice), "ARCHIVE_SLICE_MEMBERSHIP_MISMATCH");
        // A missing vehicle-geometry authorization throws from orElseThrow, and the callers turn
        // that into a failed Result.
        require(stage.vehicleGeometryAuthorization().orElseThrow()
            .matchesSliceClassification(bundle, slice), "NATIVE_SLICE_CLASSIFICATION_MISMATCH");

        // workBytesRoot is the hash of the exact archived bytes, so two stages with identical
        // decoded writes but different encodings still get different provenance.
        var source = new Provenance(ordinal, stage.address(), stage.certificateRootSha256(),
            bundle.manifest().rootSha256(), bundle.manifest().chunkArchiveSha256(),
            slice.planRootSha256(), slice.rootSha256(), slice.protectionMaskRootSha256(),
            CanonicalSha256.bytes(bytes));
        var payloads = new TreeMap<Cell, Payload>();
        for (var write : slice.writes()) {
            // A write whose material slot is missing from the palette throws, which fails the
            // comparison.
            var target = bundle.materialPalette().material(write.materialSlot()).orElseThrow();
            var cell = new Cell(slice.dimension(), write.x(), write.y(), write.z());
            // Two writes to the same coordinates in one slice are rejected rather than merged.
            require(payloads.put(cell, new Payload(write, target)) == null, "DUPLICATE_DELTA_CELL");
        }
        var claims = new TreeMap<Cell, CompiledRouteSurfaceClaim>();
        // A null surface chunk leaves the claims empty; if two claims share a cell, the later one
        // replaces the earlier.
        var surfaceChunk = stage.routeSurface().chunk(slice.dimension(), chunk);
        if (surfaceChunk != null) for (var claim : surfaceChunk.claims()) {
            var write = claim.write();
            claims.put(new Cell(slice.dimension(), write.x(), write.y(), write.z()), claim);
        }
        return new StageChunkSnapshot(source, work, payloads, claims);
    }

    private static void validateStage(RoadStageHeadStore.Scope scope,
        ReopenedNativeEvidenceBundle stage, ExpectedPolicies policies) {
        var bundle = stage.baseBundle();
        var manifest = bundle.manifest();
        var address = stage.address().baseAddress();
        // Both the manifest and the base address must match the head scope's seed, world identity
        // root and dimension, and the address must also point at this manifest, its configuration
        // and the stage's certificate root.
        require(manifest.worldSeed() == scope.worldSeed()
                && manifest.worldIdentityRootSha256().equals(scope.worldIdentityRootSha256())
                && manifest.dimension().equals(scope.dimension())
                && address.worldSeed() == scope.worldSeed()
                && address.worldIdentityRootSha256().equals(scope.worldIdentityRootSha256())
                && address.dimension().equals(scope.dimension())
                && address.configurationRootSha256().equals(manifest.configurationRootSha256())
                && address.manifestRootSha256().equals(manifest.rootSha256())
                && stage.address().certificateRootSha256().equals(stage.certificateRootSha256()),
            "STAGE_WORLD_OR_ADDRESS_MISMATCH");
        require(policies.matches(stage), "STAGE_POLICY_MISMATCH");
        require(bundle.archivePreflight().matches(manifest, bundle.chunkArchive(), bundle.materialPalette()),
            "STAGE_ARCHIVE_PREFLIGHT_MISMATCH");
        // Caps each archive at 262,144 chunks, the same figure as the cumulative cell limit.
        require(bundle.chunkArchive().chunkCount() <= 262_144,
            "STAGE_ARCHIVE_CHUNK_LIMIT");
    }

    private static void preservesIdentity(ReopenedNativeEvidenceBundle before,
        ReopenedNativeEvidenceBundle after) {
        var oldBundle = before.baseBundle(); var newBundle = after.baseBundle();
        // The revision must rise by exactly one, for example 7 to 8; the MAX_VALUE guard keeps the
        // +1 from overflowing.
        require(oldBundle.manifest().revision() < Long.MAX_VALUE
                && newBundle.manifest().revision() == oldBundle.manifest().revision() + 1L,
            "STAGE_REVISION_MISMATCH");
        // Gateways, palette root and engineering policy root must be identical across adjacent
        // stages.
        require(oldBundle.manifest().gateways().equals(newBundle.manifest().gateways()),
            "STAGE_GATEWAY_CENSUS_MISMATCH");
        require(oldBundle.materialPalette().rootSha256().equals(newBundle.materialPalette().rootSha256()),
            "STAGE_PALETTE_MISMATCH");
        require(oldBundle.engineeredNetwork().policyRoot().equals(newBundle.engineeredNetwork().policyRoot()),
            "STAGE_ENGINEERING_POLICY_MISMATCH");
        // Every old node, edge, route token, surface route and archive chunk must appear unchanged
        // in the newer stage; new entries may be added.
        requireSubset(oldBundle.graph().nodes(), newBundle.graph().nodes(), "OLD_GRAPH_NODE_CHANGED");
        requireSubset(oldBundle.graph().edges(), newBundle.graph().edges(), "OLD_GRAPH_EDGE_CHANGED");
        requireSubset(oldBundle.engineeredNetwork().routes().stream()
                .map(com.ixnovik.roadnetwork.planning.EngineeredRoute::canonicalToken).toList(),
            newBundle.engineeredNetwork().routes().stream()
                .map(com.ixnovik.roadnetwork.planning.EngineeredRoute::canonicalToken).toList(),
            "OLD_ENGINEERED_ROUTE_CHANGED");
        requireSubset(before.routeSurface().routes(), after.routeSurface().routes(),
            "OLD_HEIGHT_STATIONS_CHANGED");
        requireSubset(oldBundle.chunkArchive().chunks(), newBundle.chunkArchive().chunks(),
            "OLD_ARCHIVE_CHUNK_REMOVED");
    }

    private static void requireSubset(Collection<?> old, Collection<?> latest, String message) {
        // Uses a HashSet of the newer collection for lookups, so membership depends on equals and
        // hashCode, and duplicates in either collection have no effect.
        require(new HashSet<>(latest).containsAll(old), message);
    }

    private static void require(boolean condition, String message) {
        // The message is the failure code that the catching entry points copy into Result.failure.
        if (!condition) throw new IllegalArgumentException(message);
    }
}
