/*
 * Builds and checks a per-chunk proof that structure block writes are accounted for, in one of two
 * modes. Manifest mode keeps index-aligned lists of manifest roots, chunk-slice roots and part
 * counts plus per-part write bindings. Physical mode instead wraps a
 * VerifiedPhysicalStructureSlice, optionally with bridge-support coverage, and leaves all four
 * lists empty. The static factories feed the private constructor, which checks mode consistency
 * and lineage, validates shape, fixes the expected part count and computes a mode-specific SHA-256
 * root. coversEngineeredWritesExactly later compares a batch of prepared writes against what the
 * proof binds, and reopen recomputes the root to match a persisted one.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageIndexEntry;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageView;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class VerifiedStructureSliceSet {
    /**
     * Caps manifests per chunk in fromManifests and validateShape; validateShape also derives the
     * binding cap from it, 1024 * 256 = 262144 bindings.
     */
    public static final int MAX_STRUCTURES_PER_CHUNK = 1024;

    private final String dimension;
    private final ChunkKey chunk;
    private final List<String> manifestRoots;
    private final List<String> chunkSliceRoots;
    private final List<Integer> manifestPartCounts;
    private final List<VerifiedStructureWriteBinding> bindings;
    private final VerifiedPhysicalStructureSlice physicalCoverage;
    private final BridgeSupportStructureWriteCoverageView bridgeSupportCoverage;
    /**
     * Sum of manifestPartCounts in manifest mode, or the physical coverage's distinct source part
     * count in physical mode; fixed once in the constructor.
     */
    private final int expectedPartCount;
    /**
     * Mode-specific canonical digest over the proof's contents; reopen compares against it to
     * detect altered persisted data.
     */
    private final String rootSha256;

    private VerifiedStructureSliceSet(
        String dimension,
        ChunkKey chunk,
        List<String> manifestRoots,
        List<String> chunkSliceRoots,
        List<Integer> manifestPartCounts,
        List<VerifiedStructureWriteBinding> bindings,
        VerifiedPhysicalStructureSlice physicalCoverage,
        BridgeSupportStructureWriteCoverageView bridgeSupportCoverage
    ) {
        this.dimension = dimension;
        this.chunk = chunk;
        // List.copyOf gives unmodifiable lists and throws on null elements, so later checks never
        // meet a null entry.
        this.manifestRoots = List.copyOf(manifestRoots);
        this.chunkSliceRoots = List.copyOf(chunkSliceRoots);
        this.manifestPartCounts = List.copyOf(manifestPartCounts);
        // Sorting by the canonical order makes the root digest independent of the order callers
        // pass bindings in.
        this.bindings = bindings.stream().sorted(VerifiedStructureWriteBinding.CANONICAL_ORDER).toList();
        this.physicalCoverage = physicalCoverage;
        this.bridgeSupportCoverage = bridgeSupportCoverage;
        // Physical mode must carry no manifest-mode data, and its dimension and chunk must equal
        // those the coverage itself reports.
        if (physicalCoverage != null
            && (!manifestRoots.isEmpty()
                || !chunkSliceRoots.isEmpty()
                || !manifestPartCounts.isEmpty()
                || !this.bindings.isEmpty()
                || !dimension.equals(physicalCoverage.dimension())
                || !chunk.equals(physicalCoverage.destinationChunk()))) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_STRUCTURE_PROOF_MODE");
        }
        // Bridge support is only allowed on top of physical coverage, and every root its receipt
        // records must equal the matching root of that physical coverage; format version must be
        // 1.
        if (bridgeSupportCoverage != null
            && (physicalCoverage == null
                || !dimension.equals(bridgeSupportCoverage.dimension())
                || !chunk.equals(bridgeSupportCoverage.destinationChunk())
                || !physicalCoverage.corePlanRootSha256().equals(bridgeSupportCoverage.corePlanRootSha256())
                || !physicalCoverage.coreChunkRootSha256().equals(bridgeSupportCoverage.coreChunkRootSha256())
                || !physicalCoverage.rootSha256().equals(bridgeSupportCoverage.physicalCoverageRootSha256())
                || !physicalCoverage.physicalPlanRootSha256().equals(bridgeSupportCoverage.receipt().physicalPlanRootSha256())
                || !physicalCoverage.physicalChunkRootSha256().equals(bridgeSupportCoverage.receipt().physicalChunkRootSha256())
                || !physicalCoverage.manifestSetRootSha256().equals(bridgeSupportCoverage.receipt().manifestSetRootSha256())
                || !physicalCoverage.geometryBindingRootSha256().equals(bridgeSupportCoverage.receipt().geometryBindingRootSha256())
                || !physicalCoverage.geometryPolicyRootSha256().equals(bridgeSupportCoverage.receipt().geometryPolicyRootSha256())
                || bridgeSupportCoverage.formatVersion() != 1)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_PROOF_LINEAGE");
        }
        // An empty physical proof is accepted only when bridge-support coverage is attached.
        if (physicalCoverage != null && physicalCoverage.empty() && bridgeSupportCoverage == null) {
            throw new IllegalArgumentException("EMPTY_PHYSICAL_STRUCTURE_PROOF");
        }
        // Together with the previous check, an empty physical proof passes only with a bridge view
        // that binds zero writes.
        if (physicalCoverage != null
            && physicalCoverage.empty()
            && bridgeSupportCoverage != null
            && bridgeSupportCoverage.bindingCount() > 0) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_WITHOUT_PHYSICAL_FOUNDATION");
        }
        // Runs after the mode checks; it returns at once in physical mode, so only manifest-mode
        // lists are validated there.
        validateShape();
        expectedPartCount = physicalCoverage == null
            ? manifestPartCounts.stream().mapToInt(Integer::intValue).sum()
            : physicalCoverage.distinctSourcePartCount();
        if (physicalCoverage != null) {
            // Physical-mode root covers dimension, chunk coordinates, the physical coverage root
            // and the bridge-support root, with an empty string written when there is none.
            rootSha256 = new CanonicalSha256("dtc-road-network:verified-structure-slice-set:physical:v2")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(physicalCoverage.rootSha256())
                .put(bridgeSupportCoverage == null ? "" : bridgeSupportCoverage.rootSha256())
                .finish();
        } else {
            // Manifest-mode root covers a version value, dimension, chunk coordinates, the
            // manifest count, each index-aligned triple, then the binding count and each binding's
            // own hash in canonical order.
            CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:verified-structure-slice-set:v3")
                .put(1L)
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(manifestRoots.size());
            // Safe to index all three lists together because validateShape already required equal
            // sizes.
            for (int i = 0; i < manifestRoots.size(); i++) {
                sha.put(manifestRoots.get(i)).put(chunkSliceRoots.get(i)).put(manifestPartCounts.get(i));
            }
            sha.put(this.bindings.size());
            this.bindings.forEach(binding -> sha.put(binding.canonicalSha256()));
            rootSha256 = sha.finish();
        }
    }

    /**
     * Manifest mode with no entries: hasEngineeredStructure and hasCompleteWriteCoverage are
     * false, and coversEngineeredWritesExactly accepts a batch only if it has no null, no
     * duplicate and no intrinsic structure write.
     */
    public static VerifiedStructureSliceSet empty(String dimension, ChunkKey chunk) {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        return new VerifiedStructureSliceSet(
            dimension,
            chunk,
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            null,
            null
        );
    }

    /**
     * Records manifests with no write bindings, so hasCompleteWriteCoverage is false (0 bindings
     * against at least one expected part) and coversEngineeredWritesExactly returns false for the
     * result.
     */
    public static VerifiedStructureSliceSet fromManifests(
        String dimension, ChunkKey chunk, Collection<StructureManifest> sourceManifests
    ) {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(sourceManifests, "manifests");
        // Rejects both an empty collection and more than 1024 manifests under the same error code.
        if (sourceManifests.isEmpty() || sourceManifests.size() > MAX_STRUCTURES_PER_CHUNK) {
            throw new IllegalArgumentException("STRUCTURES_PER_CHUNK_LIMIT");
        }
        // Sorting by root matches validateShape's rule that manifest roots be strictly ascending.
        List<StructureManifest> manifests = sourceManifests.stream()
            .sorted(Comparator.comparing(StructureManifest::rootSha256))
            .toList();
        // Equal roots collapse in the set, so a smaller set size means a duplicate manifest; this
        // reports it before validateShape's ordering check would.
        if (new HashSet<>(manifests.stream().map(StructureManifest::rootSha256).toList()).size()
            != manifests.size()) {
            throw new IllegalArgumentException("DUPLICATE_STRUCTURE_MANIFEST");
        }
        ArrayList<String> roots = new ArrayList<>(manifests.size());
        ArrayList<String> sliceRoots = new ArrayList<>(manifests.size());
        ArrayList<Integer> partCounts = new ArrayList<>(manifests.size());
        for (StructureManifest manifest : manifests) {
            // The parts list size becomes that manifest's part count, which validateShape then
            // requires to be in 1..16384.
            List<?> parts = manifest.partsForChunk(chunk);
            if (!manifest.dimension().equals(dimension)
                || parts.isEmpty()
                || !manifest.chunkSha256(chunk).isPresent()) {
                throw new IllegalArgumentException("MANIFEST_HAS_NO_MATCHING_CHUNK_SLICE");
            }
            roots.add(manifest.rootSha256());
            // Cannot throw here, since the condition above already required the chunk hash to be
            // present.
            sliceRoots.add(manifest.chunkSha256(chunk).orElseThrow());
            partCounts.add(parts.size());
        }
        return new VerifiedStructureSliceSet(
            dimension,
            chunk,
            roots,
            sliceRoots,
            partCounts,
            List.of(),
            null,
            null
        );
    }

    /**
     * Rebuilds a slice set from write bindings and requires that the bindings
     * cover every part of every listed manifest.
     */
    static VerifiedStructureSliceSet fromVerifiedBindings(
        String dimension,
        ChunkKey chunk,
        List<String> manifestRoots,
        List<String> chunkSliceRoots,
        List<Integer> manifestPartCounts,
        List<VerifiedStructureWriteBinding> bindings
    ) {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        VerifiedStructureSliceSet result = new VerifiedStructureSliceSet(
            dimension,
            chunk,
            manifestRoots,
            chunkSliceRoots,
            manifestPartCounts,
            bindings,
            null,
            null
        );
        // The constructor only checks shape, so completeness of per-manifest coverage is checked
        // separately here.
        if (!result.hasCompleteWriteCoverage()) {
            throw new IllegalArgumentException("INCOMPLETE_STRUCTURE_WRITE_COVERAGE");
        }
        return result;
    }

    /**
     * Rebuilds a persisted manifest-mode proof and requires its recomputed root to equal the
     * stored one; unlike fromVerifiedBindings it does not demand complete write coverage. A null
     * expected root fails the equality test and is reported as a mismatch.
     */
    static VerifiedStructureSliceSet reopen(
        String dimension,
        ChunkKey chunk,
        List<String> manifestRoots,
        List<String> chunkSliceRoots,
        List<Integer> manifestPartCounts,
        List<VerifiedStructureWriteBinding> bindings,
        String expectedRootSha256
    ) {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(manifestRoots, "manifestRoots");
        Objects.requireNonNull(chunkSliceRoots, "chunkSliceRoots");
        Objects.requireNonNull(manifestPartCounts, "manifestPartCounts");
        Objects.requireNonNull(bindings, "bindings");
        VerifiedStructureSliceSet reopened = new VerifiedStructureSliceSet(
            dimension,
            chunk,
            manifestRoots,
            chunkSliceRoots,
            manifestPartCounts,
            bindings,
            null,
            null
        );
        if (!reopened.rootSha256().equals(expectedRootSha256)) {
            throw new IllegalArgumentException("PERSISTED_STRUCTURE_PROOF_ROOT_MISMATCH");
        }
        return reopened;
    }

    public static VerifiedStructureSliceSet fromPhysicalCoverage(VerifiedPhysicalStructureSlice coverage) {
        Objects.requireNonNull(coverage, "physicalCoverage");
        // Rejects an empty slice before construction; the constructor would also reject it, since
        // no bridge support is given.
        if (coverage.empty()) {
            throw new IllegalArgumentException("EMPTY_PHYSICAL_STRUCTURE_PROOF");
        }
        return new VerifiedStructureSliceSet(
            coverage.dimension(),
            coverage.destinationChunk(),
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            coverage,
            null
        );
    }

    public static VerifiedStructureSliceSet fromPhysicalAndBridgeSupportCoverage(
        VerifiedPhysicalStructureSlice coverage,
        BridgeSupportStructureWriteCoverageView bridgeSupport
    ) {
        Objects.requireNonNull(coverage, "physicalCoverage");
        Objects.requireNonNull(bridgeSupport, "bridgeSupportCoverage");
        // Lineage between the two coverages is checked by the constructor, not here.
        return new VerifiedStructureSliceSet(
            coverage.dimension(),
            coverage.destinationChunk(),
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            coverage,
            bridgeSupport
        );
    }

    /**
     * Returns true only if every bound structure write appears among the given
     * writes exactly once and every write of an intrinsic structure material is
     * bound by this proof.
     */
    public boolean coversEngineeredWritesExactly(Collection<PreparedBlockWrite> preparedWrites) {
        Objects.requireNonNull(preparedWrites, "writes");
        // An engineered proof lacking complete coverage can never match; an empty manifest-mode
        // proof skips this and falls through to the checks below.
        if (hasEngineeredStructure() && !hasCompleteWriteCoverage()) {
            return false;
        }
        // Any null or duplicate prepared write fails the whole batch, so later counts can rely on
        // distinct writes.
        java.util.Set<PreparedBlockWrite> written = new java.util.HashSet<>();
        for (PreparedBlockWrite write : preparedWrites) {
            if (write == null || !written.add(write)) {
                return false;
            }
        }
        java.util.Set<PreparedBlockWrite> covered = new java.util.HashSet<>();
        if (physicalCoverage != null) {
            for (PhysicalStructureWriteCoverageBinding binding : physicalCoverage.bindings()) {
                // Each physical binding must name a write present in the batch and must not repeat
                // one already covered.
                if (!written.contains(binding.write()) || !covered.add(binding.write())) {
                    return false;
                }
            }
            if (bridgeSupportCoverage != null) {
                for (BridgeSupportStructureWriteCoverageIndexEntry entry : bridgeSupportCoverage.entries()) {
                    // Every bridge-support entry must be a SUPPORT-phase write.
                    if (entry.phase() != com.ixnovik.roadnetwork.materialization.WritePhase.SUPPORT) {
                        return false;
                    }
                    // The entry is matched by building the full-block bridge-pier write it should
                    // correspond to at the entry's position.
                    PreparedBlockWrite extension = new PreparedBlockWrite(
                        entry.x(),
                        entry.y(),
                        entry.z(),
                        entry.phase(),
                        MaterialSlot.fullBlock(MaterialRole.BRIDGE_PIER)
                    );
                    if (!written.contains(extension) || !covered.add(extension)) {
                        return false;
                    }
                }
            }
            // Any prepared write with an intrinsic structure material that no binding covers fails
            // the check; non-intrinsic writes may stay unbound.
            for (PreparedBlockWrite actual : written) {
                if (isIntrinsicStructureMaterial(actual.materialRole()) && !covered.contains(actual)) {
                    return false;
                }
            }
            // Final count guard: with 3 physical claims and 2 bridge bindings, exactly 5 distinct
            // writes must be covered, so a binding list shorter or longer than its declared count
            // fails.
            return covered.size()
                == physicalCoverage.physicalClaimCount()
                    + (bridgeSupportCoverage == null ? 0 : bridgeSupportCoverage.bindingCount());
        }
        // Manifest mode applies the same presence, uniqueness and intrinsic-coverage rules to its
        // own bindings, without a final count check.
        for (VerifiedStructureWriteBinding binding : bindings) {
            if (!written.contains(binding.write()) || !covered.add(binding.write())) {
                return false;
            }
        }
        for (PreparedBlockWrite actual : written) {
            if (isIntrinsicStructureMaterial(actual.materialRole()) && !covered.contains(actual)) {
                return false;
            }
        }
        return true;
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public int structureCount() {
        return physicalCoverage == null ? manifestRoots.size() : physicalCoverage.sourceSlices().size();
    }
    public int expectedPartCount() { return expectedPartCount; }
    /**
     * Physical mode reports declared claim and bridge binding counts rather than a list size.
     */
    public int boundWriteCount() {
        return physicalCoverage == null
            ? bindings.size()
            : physicalCoverage.physicalClaimCount()
                + (bridgeSupportCoverage == null ? 0 : bridgeSupportCoverage.bindingCount());
    }
    public boolean hasEngineeredStructure() {
        return (physicalCoverage != null && !physicalCoverage.empty())
            || (bridgeSupportCoverage != null && bridgeSupportCoverage.bindingCount() > 0)
            || !manifestRoots.isEmpty();
    }
    public boolean hasCompleteWriteCoverage() {
        if (physicalCoverage != null) {
            // Physical mode counts as complete with at least one physical claim or any
            // bridge-support view attached.
            return physicalCoverage.physicalClaimCount() > 0 || bridgeSupportCoverage != null;
        }
        // Example: manifests A with 3 parts and B with 2 give 5 expected; any other binding total
        // fails here.
        if (!hasEngineeredStructure() || bindings.size() != expectedPartCount) {
            return false;
        }
        // Totals alone are not enough: A×4 and B×1 also sum to 5 but fail the per-manifest
        // comparison below.
        Map<String, Integer> writesPerManifest = new java.util.HashMap<>();
        for (VerifiedStructureWriteBinding binding : bindings) {
            writesPerManifest.merge(binding.manifestRootSha256(), 1, Integer::sum);
        }
        for (int i = 0; i < manifestRoots.size(); i++) {
            if (writesPerManifest.getOrDefault(manifestRoots.get(i), 0).intValue() != manifestPartCounts.get(i)) {
                return false;
            }
        }
        return true;
    }
    public List<String> manifestRoots() { return manifestRoots; }
    public List<String> chunkSliceRoots() { return chunkSliceRoots; }
    public List<Integer> manifestPartCounts() { return manifestPartCounts; }
    public String rootSha256() { return rootSha256; }
    public java.util.Optional<VerifiedPhysicalStructureSlice> physicalCoverage() {
        return java.util.Optional.ofNullable(physicalCoverage);
    }
    public java.util.Optional<BridgeSupportStructureWriteCoverageView> bridgeSupportCoverage() {
        return java.util.Optional.ofNullable(bridgeSupportCoverage);
    }
    /**
     * Package-private view of the canonically sorted bindings; physical mode keeps this list
     * empty.
     */
    List<VerifiedStructureWriteBinding> bindings() { return bindings; }

    /**
     * Roles whose writes must be bound by the proof: bridge, tunnel and construction materials. A
     * null role makes the enum switch throw a NullPointerException.
     */
    static boolean isIntrinsicStructureMaterial(MaterialRole role) {
        return switch (role) {
            case BRIDGE_DECK, BRIDGE_RAIL, BRIDGE_ABUTMENT, BRIDGE_PIER,
                 TUNNEL_FLOOR, TUNNEL_LINING, TUNNEL_LIGHT, TUNNEL_PORTAL,
                 CONSTRUCTION_BARRIER, CONSTRUCTION_SIGN, CONSTRUCTION_LIGHT,
                 CONSTRUCTION_PYLON, CONSTRUCTION_CEMENT_BAGS -> true;
            default -> false;
        };
    }

    /**
     * Checks manifest-mode lists and bindings for consistent counts, well-formed ordered roots and
     * bindings that agree with their manifest, chunk, role and position.
     */
    private void validateShape() {
        if (physicalCoverage != null) {
            return;
        }
        if (manifestRoots.size() != chunkSliceRoots.size()
            || manifestRoots.size() != manifestPartCounts.size()
            || manifestRoots.size() > MAX_STRUCTURES_PER_CHUNK
            || bindings.size() > MAX_STRUCTURES_PER_CHUNK * 256) {
            throw new IllegalArgumentException("INVALID_PERSISTED_STRUCTURE_PROOF_COUNT");
        }
        String previousRoot = null;
        Map<String, String> chunkRootByManifest = new HashMap<>();
        for (int i = 0; i < manifestRoots.size(); i++) {
            String manifestRoot = manifestRoots.get(i);
            String chunkRoot = chunkSliceRoots.get(i);
            int partCount = manifestPartCounts.get(i);
            // Each manifest root and chunk-slice root must pass the SHA-256 form check, and
            // manifest roots must strictly increase, which also excludes duplicates.
            if (!CanonicalSha256.isSha256(manifestRoot)
                || !CanonicalSha256.isSha256(chunkRoot)
                || previousRoot != null && previousRoot.compareTo(manifestRoot) >= 0) {
                throw new IllegalArgumentException("INVALID_PERSISTED_STRUCTURE_PROOF_ROOT");
            }
            if (partCount < 1 || partCount > 16384) {
                throw new IllegalArgumentException("INVALID_PERSISTED_STRUCTURE_PART_COUNT");
            }
            chunkRootByManifest.put(manifestRoot, chunkRoot);
            previousRoot = manifestRoot;
        }
        Set<String> boundParts = new HashSet<>();
        Set<PreparedBlockWrite> boundWrites = new HashSet<>();
        for (VerifiedStructureWriteBinding binding : bindings) {
            // A binding naming an unknown manifest gets a null expected root here, so it fails the
            // equality check below.
            String expectedChunkRoot = chunkRootByManifest.get(binding.manifestRootSha256());
            if (!binding.chunkSliceRootSha256().equals(expectedChunkRoot)) {
                throw new IllegalArgumentException("BINDING_STRUCTURE_ROOT_MISMATCH");
            }
            // A part may be bound only once per manifest; the key joins manifest root and part id.
            if (!boundParts.add(binding.manifestRootSha256() + ":" + binding.partId())) {
                throw new IllegalArgumentException("DUPLICATE_PERSISTED_PART_BINDING");
            }
            if (!boundWrites.add(binding.write())) {
                throw new IllegalArgumentException("DUPLICATE_PERSISTED_WRITE_BINDING");
            }
            // floorDiv maps block coordinates to 16-wide chunks, rounding toward negative
            // infinity: x = -1 gives chunk -1 and x = 31 gives chunk 1.
            if (Math.floorDiv(binding.write().x(), 16) != chunk.x()
                || Math.floorDiv(binding.write().z(), 16) != chunk.z()) {
                throw new IllegalArgumentException("PERSISTED_BINDING_WRONG_CHUNK");
            }
            // Material role and write phase must equal what the binding compiler derives from the
            // part role.
            if (binding.write().materialRole() != StructureWriteBindingCompiler.materialRole(binding.partRole())
                || binding.write().phase() != StructureWriteBindingCompiler.writePhase(binding.partRole())) {
                throw new IllegalArgumentException("PERSISTED_BINDING_ROLE_MISMATCH");
            }
            // Tunnel portals may sit up to 4 blocks off their logical height; other parts must match exactly.
            boolean portalAllowance = binding.partRole() == StructurePartRole.TUNNEL_PORTAL;
            // The long cast keeps the height difference from overflowing; e.g. a portal with
            // logical Y 70 passes at write Y 66 (difference 4) but fails at 65.
            if (binding.logicalX() != binding.write().x()
                || binding.logicalZ() != binding.write().z()
                || portalAllowance && Math.abs((long) binding.logicalY() - binding.write().y()) > 4L
                || !portalAllowance && binding.logicalY() != binding.write().y()) {
                throw new IllegalArgumentException("PERSISTED_BINDING_POSITION_MISMATCH");
            }
        }
    }

    private static void requireDimension(String dimension) {
        // Requires a lowercase namespace:path form no longer than 256 characters; for example
        // "a:b/c" passes, while "A:b" or a value with no colon fails.
        if (dimension == null || dimension.length() > 256
            || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PROOF_DIMENSION");
        }
    }
}
