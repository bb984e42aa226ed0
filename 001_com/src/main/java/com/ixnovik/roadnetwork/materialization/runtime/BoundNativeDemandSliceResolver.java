/*
 * Resolves the native evidence demand for one dimension and chunk, for a bound road plan and its
 * prepared chunk work, and stops with a specific Failure code at the first check that does not
 * hold. resolve takes the native bundle from the binding and checks that it sits on the same
 * verified bundle and commit address. It then builds a DemandView and passes it to verifyExact,
 * which checks the archive preflight, the work addresses, the archived write demand, the demand
 * identity hashes and then each cell in turn. Accepted cells and their identity roots become an
 * ExactDemandSlice that holds its source objects by reference, so it can later confirm it was
 * issued for the same binding and work. Result and Verification both require a value to be present
 * exactly when the failure is NONE.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.materialization.evidence.ArchivedChunkWriteCellDemand;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitAddress;
import com.ixnovik.roadnetwork.persistence.RoadPlanManifest;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Fail-closed proof resolver between a bound route, archive slice, native
 * evidence bundle, and shared exact demand identity.
 */
final class BoundNativeDemandSliceResolver {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private BoundNativeDemandSliceResolver() {
    }

    /**
     * Each code names the first check that rejected the input, in the order resolve and
     * verifyExact run them; NONE is allowed only alongside a present value.
     */
    enum Failure {
        NONE,
        INVALID_INPUT,
        NATIVE_BUNDLE_UNAVAILABLE,
        NATIVE_BASE_IDENTITY_MISMATCH,
        NATIVE_BASE_ADDRESS_MISMATCH,
        BUNDLE_PREFLIGHT_MISMATCH,
        WORK_ADDRESS_MISMATCH,
        ARCHIVED_WRITE_DEMAND_MISMATCH,
        COMPLETE_DEMAND_IDENTITY_MISMATCH,
        DEMAND_SLICE_MISSING,
        DEMAND_SLICE_AMBIGUOUS,
        DEMAND_CELL_ADDRESS_MISMATCH,
        WRITE_PURPOSE_SET_MISMATCH
    }

    /**
     * One demanded block cell with its purposes; the purposes list keeps its given order, which
     * matters because matchesReopened compares it with the order-sensitive List.equals.
     */
    record DemandCell(int x, int y, int z,
                      List<PhysicalEvidencePurpose> purposes) {

        DemandCell {
            // The copy makes the list unmodifiable and throws on a null element as well as on a
            // null list.
            purposes = List.copyOf(Objects.requireNonNull(purposes, "purposes"));
        }
    }

    /**
     * Outcome of resolve: a slice on success, otherwise an empty Optional with the failure code.
     */
    record Result(Optional<ExactDemandSlice> slice, Failure failure) {

        Result {
            Objects.requireNonNull(slice, "slice");
            Objects.requireNonNull(failure, "failure");
            // Presence must agree with NONE, so a slice with a failure code, or NONE with no
            // slice, is refused at construction.
            if (slice.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("INVALID_BOUND_NATIVE_DEMAND_RESULT");
            }
        }
    }

    /** Exact source-bound worker input. It authorizes no world operation. */
    static final class ExactDemandSlice {
        /**
         * The three source fields are compared only by reference in issuedFor and matchesReopened;
         * they are not exposed.
         */
        private final RoadRuntimePlanBinding.Binding sourceBinding;
        private final ReopenedNativeEvidenceBundle sourceNativeBundle;
        private final PreparedChunkWorkPackage sourceWork;
        private final String dimension;
        private final ChunkKey chunk;
        private final List<DemandCell> cells;
        private final String bundleManifestRootSha256;
        private final String archiveArtifactSha256;
        private final String archivePreflightRootSha256;
        private final String planRootSha256;
        private final String completeDemandRootSha256;
        private final String completeDemandArtifactSha256;
        private final String archivedWriteDemandSetRootSha256;


        private ExactDemandSlice(
                RoadRuntimePlanBinding.Binding sourceBinding,
                ReopenedNativeEvidenceBundle sourceNativeBundle,
                PreparedChunkWorkPackage sourceWork,
                VerifiedCells verifiedCells) {
            this.sourceBinding = Objects.requireNonNull(sourceBinding, "binding");
            this.sourceNativeBundle = Objects.requireNonNull(
                    sourceNativeBundle, "nativeBundle");
            this.sourceWork = Objects.requireNonNull(sourceWork, "work");
            // These values come from VerifiedCells, so they are exactly the roots verifyExact
            // compared against the bundle and demand.
            this.dimension = verifiedCells.dimension();
            this.chunk = verifiedCells.chunk();
            this.cells = verifiedCells.cells();
            this.bundleManifestRootSha256 =
                    verifiedCells.bundleManifestRootSha256();
            this.archiveArtifactSha256 = verifiedCells.archiveArtifactSha256();
            this.archivePreflightRootSha256 =
                    verifiedCells.archivePreflightRootSha256();
            this.planRootSha256 = verifiedCells.planRootSha256();
            this.completeDemandRootSha256 =
                    verifiedCells.completeDemandRootSha256();
            // The artifact hash is read from the native bundle's own complete demand, because
            // VerifiedCells and DemandView carry no artifact hash.
            this.completeDemandArtifactSha256 =
                    sourceNativeBundle.completeDemand().artifactSha256();
            this.archivedWriteDemandSetRootSha256 =
                    verifiedCells.archivedWriteDemandSetRootSha256();
        }

        String dimension() {
            return dimension;
        }

        ChunkKey chunk() {
            return chunk;
        }

        List<DemandCell> cells() {
            return cells;
        }

        int cellCount() {
            return cells.size();
        }

        String bundleManifestRootSha256() {
            return bundleManifestRootSha256;
        }

        String archiveArtifactSha256() {
            return archiveArtifactSha256;
        }

        String archivePreflightRootSha256() {
            return archivePreflightRootSha256;
        }

        String planRootSha256() {
            return planRootSha256;
        }

        String completeDemandRootSha256() {
            return completeDemandRootSha256;
        }

        String completeDemandArtifactSha256() {
            return completeDemandArtifactSha256;
        }

        String archivedWriteDemandSetRootSha256() {
            return archivedWriteDemandSetRootSha256;
        }

        /**
         * True only for the identical binding and work objects, with the binding still holding the
         * same native bundle instance; equal but distinct objects fail. A null binding or work
         * returns false before any dereference, and the slice's dimension, chunk and plan root are
         * checked again against the work.
         */
        boolean issuedFor(RoadRuntimePlanBinding.Binding binding,
                          PreparedChunkWorkPackage work) {
            return sourceBinding == binding
                    && sourceNativeBundle == binding.nativeBundle().orElse(null)
                    && sourceWork == work
                    && work.slice().dimension().equals(dimension)
                    && work.slice().chunk().equals(chunk)
                    && work.slice().planRootSha256().equals(planRootSha256);
        }

        /**
         * Checks that a reopened current-chunk demand came from the same complete demand and
         * carries the same chunk, demand roots and cell list; a null demand returns false.
         */
        boolean matchesReopened(ReopenedNativeCurrentChunkDemand demand) {
            if (demand == null
                    || !demand.issuedFor(sourceNativeBundle.completeDemand())
                    || !dimension.equals(demand.dimension())
                    || !chunk.equals(demand.chunk())
                    || !completeDemandRootSha256.equals(
                    demand.completeDemandRootSha256())
                    || !completeDemandArtifactSha256.equals(
                    demand.completeDemandArtifactSha256())
                    || cells.size() != demand.cells().size()) {
                return false;
            }
            // Cells are compared position by position, so the same cells in another order, or with
            // their purposes in another order, do not match.
            for (int i = 0; i < cells.size(); i++) {
                DemandCell left = cells.get(i);
                var right = demand.cells().get(i);
                if (left.x() != right.x()
                        || left.y() != right.y()
                        || left.z() != right.z()
                        || !left.purposes().equals(right.purposes())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each permission flag returns false: holding a slice grants no chunk loading, world read
         * or write, or materialization, and protection and foreign occupancy count as unknown.
         */
        boolean mayLoadChunks() {
            return false;
        }

        boolean worldReadAuthorized() {
            return false;
        }

        boolean protectionKnown() {
            return false;
        }

        boolean foreignStructureOccupancyKnown() {
            return false;
        }

        boolean worldWriteAuthorized() {
            return false;
        }

        boolean materializationAuthorized() {
            return false;
        }
    }

    /**
     * Returns a Result, never null; every mismatch becomes a Failure code rather than an
     * exception.
     */
    static Result resolve(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work,
            String dimension,
            ChunkKey chunk) {
        if (binding == null || work == null || dimension == null || chunk == null) {
            return reject(Failure.INVALID_INPUT);
        }
        // A binding without a native bundle cannot be resolved at all.
        ReopenedNativeEvidenceBundle nativeBundle = binding.nativeBundle()
                .orElse(null);
        if (nativeBundle == null) {
            return reject(Failure.NATIVE_BUNDLE_UNAVAILABLE);
        }
        VerifiedRoadPlanBundle bundle = binding.bundle();
        // Reference comparison: the native bundle must have been built on this very bundle
        // instance, not just an equal one.
        if (nativeBundle.baseBundle() != bundle) {
            return reject(Failure.NATIVE_BASE_IDENTITY_MISMATCH);
        }
        // Besides being the same instance, the native bundle's recorded base address must equal
        // the commit address derived from the manifest.
        if (!nativeBundle.address().baseAddress().equals(
                RoadPlanCommitAddress.from(bundle.manifest()))) {
            return reject(Failure.NATIVE_BASE_ADDRESS_MISMATCH);
        }
        // Only the requested chunk's slice of the decoded demand is kept (zero or one chunk), and
        // the native bundle's physical plan root becomes the expected root checked in verifyExact.
        DemandView demand = DemandView.from(
                nativeBundle.completeDemand(),
                nativeBundle.physicalPlan().planRootSha256(),
                dimension,
                chunk);
        Verification verified = verifyExact(bundle, work, dimension, chunk,
                demand);
        if (!verified.accepted()) {
            return reject(verified.failure());
        }
        // orElseThrow cannot throw here, because an accepted Verification always holds verified
        // cells.
        return new Result(Optional.of(new ExactDemandSlice(
                binding, nativeBundle, work, verified.verified().orElseThrow())),
                Failure.NONE);
    }

    /** Pure verifier of a demand view against a bundle and its prepared work. */
    static Verification verifyExact(
            VerifiedRoadPlanBundle bundle,
            PreparedChunkWorkPackage work,
            String dimension,
            ChunkKey chunk,
            DemandView demand) {
        // Null inputs yield INVALID_INPUT rather than an exception.
        if (bundle == null || work == null || dimension == null
                || chunk == null || demand == null) {
            return Verification.reject(Failure.INVALID_INPUT);
        }
        RoadPlanManifest manifest = bundle.manifest();
        VerifiedChunkArchivePreflight preflight = bundle.archivePreflight();
        // The preflight must match the manifest, archive and palette, and the roots it recorded
        // must equal the manifest's own.
        if (!preflight.matches(
                manifest, bundle.chunkArchive(), bundle.materialPalette())
                || !preflight.manifestRootSha256().equals(manifest.rootSha256())
                || !preflight.archiveArtifactSha256().equals(
                manifest.chunkArchiveSha256())
                || !preflight.chunkPlanRootSha256().equals(
                manifest.chunkPlanRootSha256())) {
            return Verification.reject(Failure.BUNDLE_PREFLIGHT_MISMATCH);
        }
        PreparedChunkSlice slice = work.slice();
        // Dimension must agree across manifest, preflight, slice and protection mask, the chunk
        // across slice and mask, and the plan root with the manifest; the archive must also
        // contain the chunk.
        if (!dimension.equals(manifest.dimension())
                || !dimension.equals(preflight.dimension())
                || !dimension.equals(slice.dimension())
                || !chunk.equals(slice.chunk())
                || !chunk.equals(work.protectionMask().chunk())
                || !dimension.equals(work.protectionMask().dimension())
                || !manifest.chunkPlanRootSha256().equals(slice.planRootSha256())
                || !preflight.matchesSlice(slice)
                || !bundle.chunkArchive().contains(chunk)) {
            return Verification.reject(Failure.WORK_ADDRESS_MISMATCH);
        }
        // Derives and validates the write-cell demand that the archive implies for this work; any
        // failure there becomes a single failure code here.
        ArchivedChunkWriteCellDemand.Result archivedDemand =
                ArchivedChunkWriteCellDemand.validate(bundle, work);
        if (archivedDemand.failure()
                != ArchivedChunkWriteCellDemand.Failure.NONE) {
            return Verification.reject(
                    Failure.ARCHIVED_WRITE_DEMAND_MISMATCH);
        }
        ArchivedChunkWriteCellDemand archivedWriteDemand =
                archivedDemand.demand().orElseThrow();
        // The archived write demand must be tied to this preflight, manifest, plan root, dimension
        // and chunk.
        if (!archivedWriteDemand.archivePreflightRootSha256().equals(
                preflight.rootSha256())
                || !archivedWriteDemand.bundleManifestRootSha256().equals(
                manifest.rootSha256())
                || !archivedWriteDemand.planRootSha256().equals(
                manifest.chunkPlanRootSha256())
                || !archivedWriteDemand.dimension().equals(dimension)
                || !archivedWriteDemand.chunk().equals(chunk)) {
            return Verification.reject(
                    Failure.ARCHIVED_WRITE_DEMAND_MISMATCH);
        }
        // Revision, manifest root, archive root and physical plan root are compared with known
        // values; the remaining four roots are only checked to be well-formed SHA-256 strings
        // here.
        if (demand.routeRevision() != manifest.revision()
                || !demand.planManifestRootSha256().equals(manifest.rootSha256())
                || !demand.chunkArchiveRootSha256().equals(
                manifest.chunkArchiveSha256())
                || !demand.physicalPlanRootSha256().equals(
                demand.expectedPhysicalPlanRootSha256())
                || !CanonicalSha256.isSha256(
                demand.preparedPhysicalDemandRootSha256())
                || !CanonicalSha256.isSha256(
                demand.archivedWriteDemandSetRootSha256())
                || !CanonicalSha256.isSha256(demand.chunkIndexRootSha256())
                || !CanonicalSha256.isSha256(demand.rootSha256())) {
            return Verification.reject(
                    Failure.COMPLETE_DEMAND_IDENTITY_MISMATCH);
        }
        // Exactly one chunk entry may match; a second match is AMBIGUOUS, none is MISSING. The
        // decoded-demand path passes at most one entry, but the complete-demand path passes every
        // chunk, so duplicates can reach this loop.
        CompleteNativeEvidenceDemand.Chunk match = null;
        for (CompleteNativeEvidenceDemand.Chunk candidate
                : demand.chunks()) {
            if (dimension.equals(candidate.dimension())
                    && chunk.equals(candidate.chunk())) {
                if (match != null) {
                    return Verification.reject(Failure.DEMAND_SLICE_AMBIGUOUS);
                }
                match = candidate;
            }
        }
        if (match == null) {
            return Verification.reject(Failure.DEMAND_SLICE_MISSING);
        }

        // Addresses of all archived write cells; duplicate archived coordinates collapse into one
        // entry.
        Set<Address> expectedWriteCells = new HashSet<>(
                archivedWriteDemand.cellCount());
        for (ArchivedChunkWriteCellDemand.Cell writeCell
                : archivedWriteDemand.cells()) {
            expectedWriteCells.add(
                    new Address(writeCell.x(), writeCell.y(), writeCell.z()));
        }
        // Collects the demand's cells in their given order while tracking addresses already seen.
        Set<Address> seen = new HashSet<>(match.cells().size());
        List<DemandCell> verified = new ArrayList<>(match.cells().size());
        for (CompleteNativeEvidenceDemand.Cell next : match.cells()) {
            Address address = new Address(next.x(), next.y(), next.z());
            // The x and z must fall inside the requested chunk, and no address may repeat; y is
            // not bounded by this check.
            if (!ChunkKey.containing(next.x(), next.z()).equals(chunk)
                    || !seen.add(address)) {
                return Verification.reject(Failure.DEMAND_CELL_ADDRESS_MISMATCH);
            }
            boolean writeState = next.purposes().contains(
                    PhysicalEvidencePurpose.WRITE_STATE);
            boolean writeProtection = next.purposes().contains(
                    PhysicalEvidencePurpose.WRITE_PROTECTION);
            // WRITE_STATE and WRITE_PROTECTION must come together, and a cell with both must be a
            // still-unclaimed archived write cell. With archived cells {A, B}: A with both passes
            // and is removed, C with only WRITE_STATE fails at once, and a cell with neither
            // purpose passes whether archived or not.
            if (writeState != writeProtection
                    || (writeState && !expectedWriteCells.remove(address))) {
                return Verification.reject(Failure.WRITE_PURPOSE_SET_MISMATCH);
            }
            verified.add(new DemandCell(
                    next.x(), next.y(), next.z(), next.purposes()));
        }
        // Any archived write cell not claimed by a demand cell is still left, e.g. B from the
        // example above, so the purpose sets differ.
        if (!expectedWriteCells.isEmpty()) {
            return Verification.reject(Failure.WRITE_PURPOSE_SET_MISMATCH);
        }
        // The plan root is taken from the slice, which earlier checks made equal to the manifest's
        // chunk plan root.
        return Verification.accept(new VerifiedCells(
                dimension,
                chunk,
                List.copyOf(verified),
                manifest.rootSha256(),
                manifest.chunkArchiveSha256(),
                preflight.rootSha256(),
                slice.planRootSha256(),
                demand.rootSha256(),
                demand.archivedWriteDemandSetRootSha256()));
    }

    /**
     * Builds a failed Result; the Result constructor rejects NONE here.
     */
    private static Result reject(Failure failure) {
        return new Result(Optional.empty(), failure);
    }

    /** Verifier outcome: either accepted cells or a failure. */
    record Verification(
            Optional<VerifiedCells> verified, Failure failure) {

        /**
         * Same presence rule as Result: verified cells exactly when the failure is NONE.
         */
        Verification {
            Objects.requireNonNull(verified, "verified");
            Objects.requireNonNull(failure, "failure");
            if (verified.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException(
                        "INVALID_NATIVE_DEMAND_VERIFICATION");
            }
        }

        static Verification accept(VerifiedCells verified) {
            return new Verification(Optional.of(verified), Failure.NONE);
        }

        static Verification reject(Failure failure) {
            return new Verification(Optional.empty(), failure);
        }

        /**
         * Reads only the failure code; the constructor makes this equivalent to cells being
         * present.
         */
        boolean accepted() {
            return failure == Failure.NONE;
        }
    }

    /** Accepted cells together with the identity roots they were verified against. */
    record VerifiedCells(
            String dimension,
            ChunkKey chunk,
            List<DemandCell> cells,
            String bundleManifestRootSha256,
            String archiveArtifactSha256,
            String archivePreflightRootSha256,
            String planRootSha256,
            String completeDemandRootSha256,
            String archivedWriteDemandSetRootSha256) {

        /**
         * The copy makes cells unmodifiable and rejects null elements.
         */
        VerifiedCells {
            cells = List.copyOf(Objects.requireNonNull(cells, "cells"));
        }
    }

    /** Demand identity and chunk slices as seen by the verifier. */
    record DemandView(
            long routeRevision,
            String planManifestRootSha256,
            String chunkArchiveRootSha256,
            String physicalPlanRootSha256,
            String expectedPhysicalPlanRootSha256,
            String preparedPhysicalDemandRootSha256,
            String archivedWriteDemandSetRootSha256,
            String chunkIndexRootSha256,
            String rootSha256,
            List<CompleteNativeEvidenceDemand.Chunk> chunks) {

        /**
         * Chunk entries are copied so later changes to the source list do not reach the verifier.
         */
        DemandView {
            chunks = List.copyOf(Objects.requireNonNull(chunks, "chunks"));
        }

        /**
         * Builds the view for one chunk: the decoded demand's slice lookup yields zero or one
         * entry, and the caller supplies the expected physical plan root.
         */
        static DemandView from(
                DecodedCompleteNativeEvidenceDemand demand,
                String expectedPhysicalPlanRootSha256,
                String dimension,
                ChunkKey chunk) {
            Objects.requireNonNull(demand, "demand");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
            List<CompleteNativeEvidenceDemand.Chunk> slices = demand
                    .slice(dimension, chunk)
                    .map(List::of)
                    .orElseGet(List::of);
            return new DemandView(
                    demand.routeRevision(),
                    demand.planManifestRootSha256(),
                    demand.chunkArchiveRootSha256(),
                    demand.physicalPlanRootSha256(),
                    expectedPhysicalPlanRootSha256,
                    demand.preparedPhysicalDemandRootSha256(),
                    demand.archivedWriteDemandSetRootSha256(),
                    demand.chunkIndexRootSha256(),
                    demand.rootSha256(),
                    slices);
        }

        /**
         * The expected physical plan root is the demand's own, so that check in verifyExact always
         * passes, and all chunks are passed through for the ambiguity check.
         */
        static DemandView from(CompleteNativeEvidenceDemand demand) {
            Objects.requireNonNull(demand, "demand");
            return new DemandView(
                    demand.routeRevision(),
                    demand.planManifestRootSha256(),
                    demand.chunkArchiveRootSha256(),
                    demand.physicalPlanRootSha256(),
                    demand.physicalPlanRootSha256(),
                    demand.preparedPhysicalDemandRootSha256(),
                    demand.archivedWriteDemandSetRootSha256(),
                    demand.chunkIndexRootSha256(),
                    demand.rootSha256(),
                    demand.chunks());
        }
    }

    /**
     * Coordinates only, without purposes; the record's value equality lets it serve as a set key
     * for duplicate and write-cell matching.
     */
    private record Address(int x, int y, int z) {
    }
}
