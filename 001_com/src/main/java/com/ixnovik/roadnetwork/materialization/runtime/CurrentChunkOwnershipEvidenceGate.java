/*
 * Decides, for each demanded block cell of one loaded chunk, whether a road write may happen
 * there. It combines three independent facets: city ownership from the published city contracts,
 * local write protection from the work package mask and its verified coverage, and
 * foreign-structure overlap from a census of the chunk's native structure starts and references
 * plus external policy evidence. inspect builds an issued Result from scoped native evidence,
 * captureSafety builds a CapturedSafetyEvidence map from a reopened demand, and revalidate replays
 * an inspection and compares. Each of these captures its snapshots, classifies the cells, then
 * captures again and compares, so a change between capture and return gives an exception or false
 * instead of an outdated answer. The private marker objects act as issue proofs that only code in
 * this class can supply, and the three entry points require the live FULL chunk on the server
 * thread.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.foreign.CapturedForeignStructureStart;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.DecodedRouteSurfaceBundle;
import com.ixnovik.roadnetwork.materialization.LocalProtectionCoverageVerifier;
import com.ixnovik.roadnetwork.materialization.LocalWriteProtectionMask;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.VerifiedLocalProtectionCoverage;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.persistence.ConnectionOutcome;
import com.ixnovik.roadnetwork.persistence.ConnectionRecord;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceColumn;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceInterval;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Fail-closed product gate over captured current-FULL-chunk ownership and foreign-structure evidence. */
public final class CurrentChunkOwnershipEvidenceGate {
    /**
     * Hard caps that keep every capture and classification bounded. MAX_LOCAL_VOLUMES counts
     * city-owned volumes that overlap the chunk, summed over all city contracts; once it is
     * reached, classifyCities marks every cell PROTECTED instead of working from a cut list.
     */
    private static final int MAX_LOCAL_VOLUMES = 256;
    /**
     * Upper bound for both the structure starts and the structure references in one snapshot, and
     * for the start and reference counts a Result may carry; captureNativeStructures returns an
     * incomplete snapshot rather than go past it.
     */
    private static final int MAX_NATIVE_STRUCTURE_ENTRIES = 512;
    /**
     * Cap on the total number of structure pieces summed across all live starts of a chunk, and on
     * the piece list accepted by nativePieceGeometryRoot and AuthoredAccessCellEvidence.
     */
    private static final int MAX_NATIVE_STRUCTURE_PIECES = 4_096;
    /**
     * Budget on demanded cells times local mask volumes. exceedsLocalProtectionProbeBudget
     * compares by division, so with 4,096 cells up to 256 volumes pass (1,048,576 / 256 = 4,096)
     * and 257 fail (1,048,576 / 257 rounds down to 4,080).
     */
    private static final long MAX_LOCAL_PROTECTION_CELL_PROBES = 1_048_576L;
    /**
     * Budget on demanded cells times roster size in captureExternalSafetyPolicy; a 300-city roster
     * allows at most 3,495 cells, because 1,048,576 / 300 rounds down to 3,495.
     */
    private static final long MAX_EXTERNAL_POLICY_CELL_PROBES = 1_048_576L;
    /**
     * Budget used by exceedsAuthoredAccessResolutionBudget on demanded cells times footprints
     * times the committed records, starts, references, claims and edges that each per-cell
     * resolution scans.
     */
    private static final long MAX_AUTHORED_ACCESS_RESOLUTION_PROBES = 1_048_576L;

    /**
     * Produced only by classifyCities. Besides real city ownership, PROTECTED is also chosen when
     * the overlapping-volume cap is reached or when two or more cities authorize the same column
     * as a terminal.
     */
    public enum CitiesOwnership {
        /** Inside Cities ownership or not provably outside it; never grants write authority. */
        PROTECTED,
        /** Exactly one city grants terminal gateway authority for this column. */
        AUTHORIZED_TERMINAL,
        /** No city owns or governs this cell. */
        CLEAR
    }

    /**
     * Local write-protection facet of a cell. PROTECTED comes from the work package mask or from
     * an observation reporting DTC_CITIES or DTC_ROAD_NETWORK, FOREIGN from blocked external
     * evidence or a blocked V4 structure disposition, NONE only when every contributing facet is
     * clear, and UNKNOWN whenever clearance cannot be shown.
     */
    public enum Protection {
        PROTECTED,
        FOREIGN,
        NONE,
        UNKNOWN
    }

    /**
     * Foreign-structure facet of a cell; only ABSENT lets a cell authorize a write, while PRESENT
     * and UNKNOWN both block it.
     */
    public enum ForeignOverlap {
        PRESENT,
        ABSENT,
        UNKNOWN
    }

    /**
     * One demanded block position with its three facets. Cells are built in stages: classifyCities
     * sets ownership with both other facets UNKNOWN, the local classifiers fill protection, and
     * classifyProductiveSafety fills the foreign facet and may raise protection.
     */
    public record Cell(
            int x,
            int y,
            int z,
            CitiesOwnership citiesOwnership,
            Protection protection,
            ForeignOverlap foreignOverlap
    ) {
        /**
         * Null facets are refused so that "not yet known" is always spelled UNKNOWN and can never
         * be confused with a missing value in the checks that follow.
         */
        public Cell {
            if (citiesOwnership == null || protection == null || foreignOverlap == null) {
                throw new IllegalArgumentException("INCOMPLETE_PROTECTION_CELL");
            }
        }

        /**
         * A cell permits a write only when all three facets are clear. AUTHORIZED_TERMINAL, NONE,
         * ABSENT gives true; CLEAR, NONE, UNKNOWN gives false because foreign absence was not
         * proved; PROTECTED with any other facets gives false.
         */
        public boolean worldWriteAuthorized() {
            return (citiesOwnership == CitiesOwnership.CLEAR
                    || citiesOwnership == CitiesOwnership.AUTHORIZED_TERMINAL)
                    && protection == Protection.NONE
                    && foreignOverlap == ForeignOverlap.ABSENT;
        }
    }

    /** Opaque, immutable product result. Only {@link #inspect} can create a productively issued instance. */
    public static final class Result {
        /**
         * Cells are held in the order the classification produced them; revalidate compares the
         * whole list with equals, so order matters as well as content.
         */
        private final List<Cell> cells;
        private final int currentChunkStarts;
        private final int currentChunkReferences;
        /**
         * Either null or the private RESULT_ISSUE marker; the constructor rejects any other
         * object, so outside code cannot make a result that reports itself as issued.
         */
        private final Object issueProof;
        /**
         * The source fields keep the exact input objects of the issuing inspect call; issuedFor
         * and revalidate compare them by reference, not by equals, so an equal copy does not
         * match.
         */
        private final RoadRuntimePlanBinding.Binding sourceBinding;
        private final CurrentCityGatewaySet sourceCities;
        private final ServerLevel sourceLevel;
        private final LevelChunk sourceChunk;
        private final ScopedVerifiedNativeChunkEvidence sourceEvidence;
        private final PreparedChunkWorkPackage sourceWork;
        private final AuthorizedChunkWork sourceAuthorization;
        private final NativeStructureSnapshot sourceStructures;
        private final ExternalSafetyPolicySnapshot sourcePolicy;
        private final VerifiedLocalProtectionCoverage sourceLocalProtectionCoverage;
        /**
         * Captured roots that revalidate compares against freshly read values from the coverage
         * check, the work package mask and the scoped evidence.
         */
        private final String localProtectionCoverageStateRootSha256;
        private final String protectionMaskRootSha256;
        private final String captureRootSha256;
        private final String factsRootSha256;

        /**
         * Unissued result: it carries no issue proof, so it never grants world write authority.
         */
        public Result(List<Cell> cells, int currentChunkStarts, int currentChunkReferences) {
            // Delegates with every source and root set to null, so issueProof is null and
            // productivelyIssued and worldWriteAuthorized return false for this instance, while
            // the cell and count bounds below still apply.
            this(cells, currentChunkStarts, currentChunkReferences,
                    null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null);
        }

        private Result(
                List<Cell> cells,
                int currentChunkStarts,
                int currentChunkReferences,
                Object issueProof,
                RoadRuntimePlanBinding.Binding sourceBinding,
                CurrentCityGatewaySet sourceCities,
                ServerLevel sourceLevel,
                LevelChunk sourceChunk,
                ScopedVerifiedNativeChunkEvidence sourceEvidence,
                PreparedChunkWorkPackage sourceWork,
                AuthorizedChunkWork sourceAuthorization,
                NativeStructureSnapshot sourceStructures,
                ExternalSafetyPolicySnapshot sourcePolicy,
                VerifiedLocalProtectionCoverage sourceLocalProtectionCoverage,
                String localProtectionCoverageStateRootSha256,
                String protectionMaskRootSha256,
                String captureRootSha256,
                String factsRootSha256
        ) {
            // List.copyOf makes the stored list unmodifiable and throws on a null element, so
            // callers cannot change the cells after the checks below.
            this.cells = List.copyOf(cells);
            this.currentChunkStarts = currentChunkStarts;
            this.currentChunkReferences = currentChunkReferences;
            this.issueProof = issueProof;
            this.sourceBinding = sourceBinding;
            this.sourceCities = sourceCities;
            this.sourceLevel = sourceLevel;
            this.sourceChunk = sourceChunk;
            this.sourceEvidence = sourceEvidence;
            this.sourceWork = sourceWork;
            this.sourceAuthorization = sourceAuthorization;
            this.sourceStructures = sourceStructures;
            this.sourcePolicy = sourcePolicy;
            this.sourceLocalProtectionCoverage = sourceLocalProtectionCoverage;
            this.localProtectionCoverageStateRootSha256 =
                    localProtectionCoverageStateRootSha256;
            this.protectionMaskRootSha256 = protectionMaskRootSha256;
            this.captureRootSha256 = captureRootSha256;
            this.factsRootSha256 = factsRootSha256;
            // An empty list or more than 4,096 cells is refused, matching the per-chunk demand
            // limit used throughout; both counts must lie between 0 and 512. The proof check
            // admits only null or the exact marker object.
            if (this.cells.isEmpty()
                    || this.cells.size() > 4_096
                    || currentChunkStarts < 0
                    || currentChunkReferences < 0
                    || currentChunkStarts > MAX_NATIVE_STRUCTURE_ENTRIES
                    || currentChunkReferences > MAX_NATIVE_STRUCTURE_ENTRIES
                    || issueProof != null
                            && issueProof != RESULT_ISSUE) {
                throw new IllegalArgumentException("INVALID_CURRENT_CHUNK_PROTECTION_RESULT");
            }
            // An issued result must name every source object and carry a well-formed coverage
            // state root; the other three roots are only checked for presence here and are
            // compared later by revalidate.
            if (issueProof == RESULT_ISSUE
                    && (sourceBinding == null
                    || sourceCities == null
                    || sourceLevel == null
                    || sourceChunk == null
                    || sourceEvidence == null
                    || sourceWork == null
                    || sourceAuthorization == null
                    || sourceStructures == null
                    || sourcePolicy == null
                    || !CanonicalSha256.isSha256(localProtectionCoverageStateRootSha256)
                    || protectionMaskRootSha256 == null
                    || captureRootSha256 == null
                    || factsRootSha256 == null)) {
                throw new IllegalArgumentException("INCOMPLETE_CURRENT_CHUNK_PROTECTION_AUTHORITY");
            }
        }

        public List<Cell> cells() {
            return cells;
        }

        public int currentChunkStarts() {
            return currentChunkStarts;
        }

        public int currentChunkReferences() {
            return currentChunkReferences;
        }

        public boolean ownershipKnown() {
            return cells.stream().allMatch(cell -> cell.citiesOwnership() != null);
        }

        /**
         * Only the protection facet is examined here; a cell marked FOREIGN or PROTECTED still
         * counts as known.
         */
        public boolean protectionKnown() {
            return cells.stream().noneMatch(cell -> cell.protection() == Protection.UNKNOWN);
        }

        public boolean foreignAbsenceProved() {
            return cells.stream()
                    .allMatch(cell -> cell.foreignOverlap() == ForeignOverlap.ABSENT);
        }

        /**
         * Unlike foreignAbsenceProved, this accepts a PRESENT foreign facet: it only demands that
         * neither the protection nor the foreign facet is UNKNOWN.
         */
        public boolean completeProtectionKnown() {
            return protectionKnown()
                    && cells.stream()
                    .noneMatch(cell -> cell.foreignOverlap() == ForeignOverlap.UNKNOWN);
        }

        public boolean productivelyIssued() {
            return issueProof == RESULT_ISSUE;
        }

        /**
         * Compares by reference, so an equal but distinct evidence object does not match, and an
         * unissued result never matches.
         */
        public boolean issuedFor(ScopedVerifiedNativeChunkEvidence evidence) {
            return issueProof == RESULT_ISSUE && sourceEvidence == evidence;
        }

        /**
         * All three inputs must be the very objects passed to inspect; no liveness is rechecked
         * here, which is what revalidate adds.
         */
        public boolean issuedFor(
                ScopedVerifiedNativeChunkEvidence evidence,
                PreparedChunkWorkPackage pcwp,
                AuthorizedChunkWork work
        ) {
            return issueProof == RESULT_ISSUE
                    && sourceEvidence == evidence
                    && sourceWork == pcwp
                    && sourceAuthorization == work;
        }

        /**
         * The issue check comes first, so an unissued result is never authorizing even when each
         * of its cells would be on its own.
         */
        public boolean worldWriteAuthorized() {
            return issueProof == RESULT_ISSUE
                    && ownershipKnown()
                    && completeProtectionKnown()
                    && foreignAbsenceProved()
                    && cells.stream().allMatch(Cell::worldWriteAuthorized);
        }
    }

    /**
     * Identity-only markers compared with ==. Because they are private, only code in this class
     * can pass them to the Result, CapturedSafetyEvidence and NativeStructureSnapshot constructors
     * that look for them.
     */
    private static final Object RESULT_ISSUE = new Object();
    private static final Object SAFETY_ISSUE = new Object();
    private static final Object SNAPSHOT_COMPLETENESS_ISSUE = new Object();

    /**
     * Position key used for duplicate detection and lookups. Ordering is x, then y, then z:
     * (0,64,5) sorts before (0,65,0), which sorts before (1,0,0). captureSafety relies on this
     * order through a TreeMap when it hashes the captured cells.
     */
    private record Address(int x, int y, int z) implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int xOrder = Integer.compare(x, other.x);
            if (xOrder != 0) {
                return xOrder;
            }
            int yOrder = Integer.compare(y, other.y);
            return yOrder != 0 ? yOrder : Integer.compare(z, other.z);
        }
    }

    /**
     * Per-cell facts in the vocabulary of PhysicalEvidenceCellFacts, the same enums that
     * observations carry, so agreement checks and CapturedSafetyEvidence lookups compare enum
     * constants directly.
     */
    private record SafetyCell(
            PhysicalEvidenceCellFacts.Protection protection,
            PhysicalEvidenceCellFacts.Presence foreignStructure
    ) {
        SafetyCell {
            if (protection == null || foreignStructure == null) {
                throw new IllegalArgumentException("INCOMPLETE_CAPTURED_SAFETY_CELL");
            }
        }
    }

    /**
     * Per-cell facts in this gate's own vocabulary, taken from a V4 structure disposition or from
     * a scoped observation, before they are combined with the city and local facets.
     */
    private record GateSafety(
            Protection protection,
            ForeignOverlap foreignOverlap
    ) {
        GateSafety {
            if (protection == null || foreignOverlap == null) {
                throw new IllegalArgumentException("INCOMPLETE_GATE_SAFETY");
            }
        }
    }

    /**
     * Result of the local coverage check. Coverage must be present exactly when failure is NONE:
     * failure NONE with null coverage, or any other failure with coverage, is refused, as is a
     * malformed root.
     */
    private record LocalProtectionCoverageState(
            VerifiedLocalProtectionCoverage coverage,
            LocalProtectionCoverageVerifier.Failure failure,
            String rootSha256
    ) {
        LocalProtectionCoverageState {
            if (failure == null
                    || !CanonicalSha256.isSha256(rootSha256)
                    || (coverage != null)
                    != (failure == LocalProtectionCoverageVerifier.Failure.NONE)) {
                throw new IllegalArgumentException("INVALID_LOCAL_PROTECTION_COVERAGE_STATE");
            }
        }

        /**
         * A verified state alone does not clear a cell; classifyCurrentLocalProtection also
         * requires the coverage to match the bundle, package and authorization it is used with.
         */
        boolean verified() {
            return coverage != null;
        }
    }

    /**
     * One roster entry binding a city id to its contract root; both are fed into the policy hash,
     * so a changed contract changes the snapshot root.
     */
    private record ExternalSafetyPolicyEntry(String cityId, String contractRootSha256) {
        ExternalSafetyPolicyEntry {
            if (cityId == null || cityId.isBlank()
                    || !CanonicalSha256.isSha256(contractRootSha256)) {
                throw new IllegalArgumentException("INVALID_EXTERNAL_SAFETY_POLICY_ENTRY");
            }
        }
    }

    /**
     * Everything the external policy capture read. Record equality compares every component with
     * its own equals, and callers detect change by capturing again and comparing with equals, so
     * any differing component rejects the run.
     */
    private record ExternalSafetyPolicySnapshot(
            List<ExternalSafetyPolicyEntry> rosterEvidence,
            List<Cell> cityOwnershipCells,
            String terminalAuthorityRootSha256,
            GatewayPublicationRuntimeReady.StructurePolicyBinding structurePolicyBinding,
            String effectiveStructurePolicyRootSha256,
            boolean exactV4UnboundStructurePolicy,
            CurrentChunkStructureTargetRegistry.Snapshot structureTargets,
            GatewayPublicationRuntimeReady.ExternalRoadEvidence evidence,
            String rootSha256
    ) {
        ExternalSafetyPolicySnapshot {
            // Roster and ownership cells must be non-empty and every root well formed; the
            // snapshot is refused rather than stored partial.
            if (rosterEvidence == null || rosterEvidence.isEmpty()
                    || cityOwnershipCells == null || cityOwnershipCells.isEmpty()
                    || !CanonicalSha256.isSha256(terminalAuthorityRootSha256)
                    || structurePolicyBinding == null
                    || !CanonicalSha256.isSha256(effectiveStructurePolicyRootSha256)
                    || evidence == null || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_EXTERNAL_SAFETY_POLICY_SNAPSHOT");
            }
            // The V4-unbound flag must agree exactly with a NOT_BOUND structure policy status, so
            // the flag cannot claim V4 mode while a policy is bound, or the reverse.
            if (exactV4UnboundStructurePolicy
                    != (structurePolicyBinding.status()
                    == GatewayPublicationRuntimeReady.StructurePolicyBindingStatus.NOT_BOUND)) {
                throw new IllegalArgumentException(
                        "MISBOUND_EXTERNAL_STRUCTURE_POLICY_OWNER");
            }
            // A repeated city id or a null entry means the roster is not one contract per city,
            // and the snapshot is refused.
            Set<String> cityIds = new HashSet<>();
            for (ExternalSafetyPolicyEntry entry : rosterEvidence) {
                if (entry == null || !cityIds.add(entry.cityId())) {
                    throw new IllegalArgumentException(
                            "INCOMPLETE_EXTERNAL_SAFETY_POLICY_ROSTER");
                }
            }
            // Copies are taken after validation so the stored lists are unmodifiable.
            rosterEvidence = List.copyOf(rosterEvidence);
            cityOwnershipCells = List.copyOf(cityOwnershipCells);
        }
    }

    /**
     * Proof that the level's bound V4 terrain and its regional plan match the published capital
     * plan; its root becomes the effective structure policy root when no structure policy is
     * bound.
     */
    private record ExactV4StructurePolicyBinding(
            DtcV4TerrainView terrain,
            MandatoryCapitalRegionsV4 regionalPlan,
            String rootSha256
    ) {
        ExactV4StructurePolicyBinding {
            if (terrain == null || regionalPlan == null || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_EXACT_V4_STRUCTURE_POLICY_BINDING");
            }
        }
    }

    /** Exact live foreign-structure and chunk-protection evidence freshly captured from native scope. */
    public static final class CapturedSafetyEvidence {
        /**
         * Fields mirror every input captureSafety read; current() derives each one again and
         * compares, so the evidence goes stale as soon as any source changes.
         */
        private final Object issueProof;
        private final RoadRuntimePlanBinding.Binding sourceBinding;
        private final GatewayPublicationRuntimeReady.Capability sourceReady;
        private final GatewayPublicationIndexV1 sourceIndex;
        private final ServerLevel sourceLevel;
        private final LevelChunk sourceChunk;
        private final String sourceDimension;
        private final ChunkKey sourceChunkKey;
        /**
         * The seed is stored on its own so current() can compare level, manifest and captured
         * values directly.
         */
        private final long sourceWorldSeed;
        private final String sourceWorldIdentityRootSha256;
        private final ReopenedNativeCurrentChunkDemand sourceDemand;
        private final PreparedChunkWorkPackage sourceWork;
        private final AuthorizedChunkWork sourceAuthorization;
        private final NativeStructureSnapshot sourceStructures;
        private final ExternalSafetyPolicySnapshot sourcePolicy;
        private final VerifiedLocalProtectionCoverage sourceLocalProtectionCoverage;
        private final String localProtectionCoverageStateRootSha256;
        /**
         * Present only in V4-unbound mode; the constructor refuses it otherwise.
         */
        private final CurrentChunkStructureSafetyEvidenceProducer.Capability
                sourceStructureSafety;
        /**
         * Keys are exactly the demand's cells, one entry per unique cell.
         */
        private final Map<Address, SafetyCell> cells;
        private final String rootSha256;

        private CapturedSafetyEvidence(
                Object issueProof,
                RoadRuntimePlanBinding.Binding sourceBinding,
                GatewayPublicationRuntimeReady.Capability sourceReady,
                GatewayPublicationIndexV1 sourceIndex,
                ServerLevel sourceLevel,
                LevelChunk sourceChunk,
                String sourceDimension,
                ChunkKey sourceChunkKey,
                long sourceWorldSeed,
                String sourceWorldIdentityRootSha256,
                ReopenedNativeCurrentChunkDemand sourceDemand,
                PreparedChunkWorkPackage sourceWork,
                AuthorizedChunkWork sourceAuthorization,
                NativeStructureSnapshot sourceStructures,
                ExternalSafetyPolicySnapshot sourcePolicy,
                VerifiedLocalProtectionCoverage sourceLocalProtectionCoverage,
                String localProtectionCoverageStateRootSha256,
                CurrentChunkStructureSafetyEvidenceProducer.Capability sourceStructureSafety,
                Map<Address, SafetyCell> cells,
                String rootSha256
        ) {
            // Fails closed on any missing source. Because && binds tighter than ||, the capability
            // clause rejects a non-null capability only when the policy is not V4-unbound. The
            // cell map must hold exactly as many entries as the demand has unique cells.
            if (issueProof != SAFETY_ISSUE || sourceBinding == null || sourceReady == null
                    || sourceIndex == null || sourceLevel == null || sourceChunk == null
                    || sourceDimension == null
                    || sourceChunkKey == null
                    || !CanonicalSha256.isSha256(sourceWorldIdentityRootSha256)
                    || sourceDemand == null || sourceWork == null
                    || sourceAuthorization == null
                    || sourceStructures == null
                    || sourcePolicy == null
                    || !CanonicalSha256.isSha256(localProtectionCoverageStateRootSha256)
                    || sourceStructureSafety != null
                    && !sourcePolicy.exactV4UnboundStructurePolicy()
                    || cells == null || cells.isEmpty()
                    || cells.size() != sourceDemand.physicalSlice().uniqueCells()
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_CAPTURED_SAFETY_EVIDENCE");
            }
            this.issueProof = issueProof;
            this.sourceBinding = sourceBinding;
            this.sourceReady = sourceReady;
            this.sourceIndex = sourceIndex;
            this.sourceLevel = sourceLevel;
            this.sourceChunk = sourceChunk;
            this.sourceDimension = sourceDimension;
            this.sourceChunkKey = sourceChunkKey;
            this.sourceWorldSeed = sourceWorldSeed;
            this.sourceWorldIdentityRootSha256 = sourceWorldIdentityRootSha256;
            this.sourceDemand = sourceDemand;
            this.sourceWork = sourceWork;
            this.sourceAuthorization = sourceAuthorization;
            this.sourceStructures = sourceStructures;
            this.sourcePolicy = sourcePolicy;
            this.sourceLocalProtectionCoverage = sourceLocalProtectionCoverage;
            this.localProtectionCoverageStateRootSha256 =
                    localProtectionCoverageStateRootSha256;
            this.sourceStructureSafety = sourceStructureSafety;
            // Map.copyOf gives an unmodifiable map whose iteration order is unspecified; the root
            // was already computed over the sorted TreeMap, so later order does not matter.
            this.cells = Map.copyOf(cells);
            this.rootSha256 = rootSha256;
        }

        /**
         * Checks only the issue marker and the exact demand object; unlike the five-argument form
         * it does not call current().
         */
        public boolean issuedFor(ReopenedNativeCurrentChunkDemand demand) {
            return issueProof == SAFETY_ISSUE && sourceDemand == demand;
        }

        public boolean issuedFor(
                RoadRuntimePlanBinding.Binding binding,
                ServerLevel level,
                LevelChunk chunk,
                GatewayPublicationRuntimeReady.Capability ready,
                ReopenedNativeCurrentChunkDemand demand
        ) {
            // Identity of every input plus a full current() replay, so a true answer means the
            // evidence still describes the live chunk.
            return issueProof == SAFETY_ISSUE
                    && sourceBinding == binding
                    && sourceLevel == level
                    && sourceChunk == chunk
                    && sourceReady == ready
                    && sourceDemand == demand
                    && current();
        }

        /**
         * Asking for a cell outside the demand throws instead of returning UNKNOWN, so callers
         * cannot mistake a cell that was never captured for one with known facts.
         */
        public PhysicalEvidenceCellFacts.Protection protectionAt(int x, int y, int z) {
            SafetyCell cell = cells.get(new Address(x, y, z));
            if (cell == null) {
                throw new IllegalArgumentException("UNDEMANDED_SAFETY_CELL");
            }
            return cell.protection();
        }

        public PhysicalEvidenceCellFacts.Presence foreignStructureAt(int x, int y, int z) {
            SafetyCell cell = cells.get(new Address(x, y, z));
            if (cell == null) {
                throw new IllegalArgumentException("UNDEMANDED_SAFETY_CELL");
            }
            return cell.foreignStructure();
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * Rebuilds each captured input and compares. Cheap identity and scalar checks come first;
         * && short-circuits, so the structure census, local coverage, structure safety capability
         * and external policy are captured again only after earlier checks pass, with the external
         * policy last.
         */
        public boolean current() {
            try {
                return issueProof == SAFETY_ISSUE
                        && sourceBinding.requireCurrent(sourceLevel)
                        && sourceBinding.ready() == sourceReady
                        && sourceBinding.index() == sourceIndex
                        && sourceBinding.nativeBundle()
                        .map(bundle -> sourceDemand.issuedFor(bundle.completeDemand()))
                        .orElse(false)
                        && currentFullChunk(sourceLevel, sourceChunk)
                        && sourceLevel.getSeed() == sourceWorldSeed
                        && sourceLevel.dimension().location().toString()
                        .equals(sourceDimension)
                        && sourceDimension.equals(sourceDemand.dimension())
                        && sourceChunkKey.equals(sourceDemand.chunk())
                        && sourceChunk.getPos().x == sourceChunkKey.x()
                        && sourceChunk.getPos().z == sourceChunkKey.z()
                        && sourceBinding.bundle().manifest().worldSeed()
                        == sourceWorldSeed
                        && sourceBinding.bundle().manifest().dimension()
                        .equals(sourceDimension)
                        && sourceBinding.bundle().manifest()
                        .worldIdentityRootSha256()
                        .equals(sourceWorldIdentityRootSha256)
                        && sourceIndex.generation().world()
                        .worldIdentityRootSha256()
                        .equals(sourceWorldIdentityRootSha256)
                        && exactAuthorizedProtectionSource(
                                sourceDemand,
                                sourceWork,
                                sourceAuthorization
                        )
                        && sourceStructures.complete()
                        && sourceStructures.equals(captureNativeStructures(sourceChunk, sourceDemand.chunk()))
                        && currentLocalProtectionCoverage(
                                sourceBinding,
                                sourceWork,
                                sourceAuthorization
                        ).rootSha256().equals(localProtectionCoverageStateRootSha256)
                        && (sourceLocalProtectionCoverage == null
                        || sourceLocalProtectionCoverage.matches(
                                sourceBinding.bundle(),
                                sourceWork,
                                sourceAuthorization
                        ))
                        && (sourceStructureSafety == null
                        || sourceStructureSafety.current()
                        && sourceStructureSafety.issuedFor(
                                sourceLevel,
                                sourceChunk,
                                sourceBinding.cityGateways(),
                                sourceDemand,
                                sourceStructures,
                                sourcePolicy.structureTargets(),
                                sourcePolicy.effectiveStructurePolicyRootSha256()
                        ))
                        && sourcePolicy.equals(captureExternalSafetyPolicy(
                                sourceBinding,
                                sourceLevel,
                                sourceDemand.chunk(),
                                physicalDemandPositions(sourceDemand)
                        ));
            } catch (RuntimeException expectedCurrentnessProbeFailure) {
                // The capture helpers signal mismatch or missing scope by throwing; turning that
                // into false keeps current() a plain yes or no answer.
                return false;
            }
        }
    }

    /**
     * Axis-aligned block box with inclusive bounds on both ends, as copied from BoundingBox by
     * box(). A box with minimumX 0 and maximumX 15 contains x = 15 but not x = 16. Inverted bounds
     * are refused.
     */
    record NativeBox(int minimumX, int minimumY, int minimumZ, int maximumX,
            int maximumY, int maximumZ) {
        NativeBox {
            if (minimumX > maximumX || minimumY > maximumY || minimumZ > maximumZ) {
                throw new IllegalArgumentException("INVALID_NATIVE_STRUCTURE_BOX");
            }
        }

        boolean contains(int x, int y, int z) {
            return x >= minimumX && x <= maximumX
                    && y >= minimumY && y <= maximumY
                    && z >= minimumZ && z <= maximumZ;
        }

        /**
         * True only when other lies wholly inside this box; touching faces count as inside, since
         * bounds are inclusive.
         */
        boolean contains(NativeBox other) {
            return other.minimumX >= minimumX && other.maximumX <= maximumX
                    && other.minimumY >= minimumY && other.maximumY <= maximumY
                    && other.minimumZ >= minimumZ && other.maximumZ <= maximumZ;
        }
    }

    /**
     * One structure start found in the chunk. An explicitly absent start, taken from
     * INVALID_START, has no bounds and no pieces; a live start must have bounds and at least one
     * piece, and every piece must lie inside the bounds.
     */
    record NativeStart(Object structureKey, String registeredStructureId,
            ChunkKey startChunk, boolean explicitlyAbsent, NativeBox startBounds,
            List<NativeBox> pieces) {
        NativeStart {
            if (structureKey == null || registeredStructureId == null || startChunk == null
                    || pieces == null
                    || explicitlyAbsent && (startBounds != null || !pieces.isEmpty())
                    || !explicitlyAbsent && (startBounds == null || pieces.isEmpty())) {
                throw new IllegalArgumentException("INVALID_NATIVE_STRUCTURE_START");
            }
            // ResourceId.of is called only for any exception it raises on the id; its return value
            // is not kept.
            ResourceId.of(registeredStructureId);
            pieces = List.copyOf(pieces);
            if (!explicitlyAbsent && pieces.stream().anyMatch(
                    piece -> !startBounds.contains(piece))) {
                throw new IllegalArgumentException("PIECE_OUTSIDE_NATIVE_STRUCTURE_START");
            }
        }
    }

    /**
     * A structure key paired with the chunk that holds its start, decoded from the chunk's
     * reference set.
     */
    record NativeReference(Object structureKey, ChunkKey startChunk) {
        NativeReference {
            if (structureKey == null || startChunk == null) {
                throw new IllegalArgumentException("INVALID_NATIVE_STRUCTURE_REFERENCE");
            }
        }
    }

    /**
     * Census of one chunk's structure starts and references. It counts as complete only with the
     * private marker and only when the declared counts equal the actual map and set sizes;
     * otherwise it carries just the counts.
     */
    record NativeStructureSnapshot(
            Map<Object, NativeStart> starts,
            Set<NativeReference> references,
            int declaredStarts,
            int declaredReferences,
            Object completenessProof
    ) {
        NativeStructureSnapshot {
            if (starts == null || references == null
                    || declaredStarts < 0 || declaredReferences < 0
                    || declaredStarts > MAX_NATIVE_STRUCTURE_ENTRIES
                    || declaredReferences > MAX_NATIVE_STRUCTURE_ENTRIES
                    || completenessProof != null
                    && completenessProof != SNAPSHOT_COMPLETENESS_ISSUE) {
                throw new IllegalArgumentException("INVALID_NATIVE_STRUCTURE_SNAPSHOT");
            }
            starts = Map.copyOf(starts);
            references = Set.copyOf(references);
            // A complete snapshot must account for every declared entry: declaring three starts
            // while holding two is refused.
            if (completenessProof == SNAPSHOT_COMPLETENESS_ISSUE
                    && (declaredStarts != starts.size()
                    || declaredReferences != references.size())) {
                throw new IllegalArgumentException("INCOMPLETE_NATIVE_STRUCTURE_SNAPSHOT");
            }
        }

        boolean complete() {
            return completenessProof == SNAPSHOT_COMPLETENESS_ISSUE;
        }

        /**
         * Builds a snapshot that can never be complete. Counts are clamped into 0..512 so the
         * constructor bounds hold for raw counts too: 900 becomes 512 and -3 becomes 0.
         */
        static NativeStructureSnapshot incomplete(int declaredStarts,
                int declaredReferences) {
            return new NativeStructureSnapshot(Map.of(), Set.of(),
                    Math.max(0, Math.min(declaredStarts,
                            MAX_NATIVE_STRUCTURE_ENTRIES)),
                    Math.max(0, Math.min(declaredReferences,
                            MAX_NATIVE_STRUCTURE_ENTRIES)),
                    null);
        }

        /**
         * Always carries a null proof, so a snapshot built here never reports complete() and
         * cannot pass the gates that require a complete census.
         */
        static NativeStructureSnapshot observedForTest(
                Map<Object, NativeStart> starts,
                Set<NativeReference> references,
                int declaredStarts,
                int declaredReferences
        ) {
            return new NativeStructureSnapshot(
                    starts,
                    references,
                    declaredStarts,
                    declaredReferences,
                    null
            );
        }
    }

    /**
     * Per-cell structure verdict used in classifyProductiveSafety; only AUTHORED_ACCESS_CLEAR can
     * let exactAuthoredAccessClearsForeignPresence clear a cell, and a cell inside a live piece
     * gets PROTECTED_PIECE.
     */
    enum ExactStructureCellDisposition {
        CLEAR,
        PROTECTED_PIECE,
        AUTHORED_ACCESS_CLEAR,
        UNKNOWN
    }

    /**
     * Exact per-cell proof material for clearing foreign presence at an authored structure access
     * cell. The corridor root binds the committed bundle, the current ready roots and the
     * structure-target revision.
     */
    record AuthoredAccessCellEvidence(
            int x,
            int y,
            int z,
            String readyIndexRootSha256,
            String readyGenerationRootSha256,
            long resourceReloadRevision,
            String resourcePairRootSha256,
            String structurePolicyRootSha256,
            String instanceIdentityRootSha256,
            String pieceGeometryRootSha256,
            List<NativeBox> pieces,
            EntryPoint entry,
            String accessCorridorRootSha256
    ) {
        /**
         * Every root must be a well-formed SHA-256 string, the reload revision positive, and the
         * piece list non-empty and within the piece cap.
         */
        AuthoredAccessCellEvidence {
            if (!CanonicalSha256.isSha256(readyIndexRootSha256)
                    || !CanonicalSha256.isSha256(readyGenerationRootSha256)
                    || resourceReloadRevision <= 0L
                    || !CanonicalSha256.isSha256(resourcePairRootSha256)
                    || !CanonicalSha256.isSha256(structurePolicyRootSha256)
                    || !CanonicalSha256.isSha256(instanceIdentityRootSha256)
                    || !CanonicalSha256.isSha256(pieceGeometryRootSha256)
                    || !CanonicalSha256.isSha256(accessCorridorRootSha256)
                    || pieces == null || pieces.isEmpty()
                    || pieces.size() > MAX_NATIVE_STRUCTURE_PIECES
                    || entry == null) {
                throw new IllegalArgumentException("INVALID_AUTHORED_ACCESS_CELL_EVIDENCE");
            }
            // Pieces are stored sorted, so two evidences listing the same boxes in different
            // orders compare equal and hash alike.
            pieces = pieces.stream()
                    .sorted(NATIVE_BOX_ORDER)
                    .toList();
        }
    }

    /**
     * Lexicographic order on minimum x, y, z and then maximum x, y, z; (0,0,0)-(5,5,5) sorts
     * before (0,0,1)-(1,1,1) because minimumZ is compared before any maximum.
     */
    private static final Comparator<NativeBox> NATIVE_BOX_ORDER =
            Comparator.comparingInt(NativeBox::minimumX)
                    .thenComparingInt(NativeBox::minimumY)
                    .thenComparingInt(NativeBox::minimumZ)
                    .thenComparingInt(NativeBox::maximumX)
                    .thenComparingInt(NativeBox::maximumY)
                    .thenComparingInt(NativeBox::maximumZ);

    /**
     * Clears foreign presence at one cell only when the authored-access evidence matches the current
     * roots, the footprint with its target node and piece envelope, and no captured native piece
     * covers the cell.
     */
    static boolean exactAuthoredAccessClearsForeignPresence(
            ExactStructureCellDisposition modelDisposition,
            AuthoredAccessCellEvidence evidence,
            int x,
            int y,
            int z,
            String readyIndexRootSha256,
            String readyGenerationRootSha256,
            long resourceReloadRevision,
            String resourcePairRootSha256,
            String structurePolicyRootSha256,
            String accessCorridorRootSha256,
            CurrentChunkStructureTargetRegistry.KnownFootprint footprint,
            NativeStructureSnapshot nativeSnapshot,
            boolean structureTargetsCurrent,
            boolean structurePolicyCurrent
    ) {
        // Checks run in groups: the disposition and preconditions; the evidence's cell and roots
        // against the caller's current roots; its piece geometry root against both the footprint
        // and a fresh hash of its pieces; the entry and target node position; the piece envelope
        // against the footprint box face by face; finally no live captured piece may contain the
        // cell. Any single mismatch returns false and leaves the cell's foreign facet as it was.
        return modelDisposition == ExactStructureCellDisposition.AUTHORED_ACCESS_CLEAR
                && evidence != null
                && footprint != null
                && nativeSnapshot != null
                && nativeSnapshot.complete()
                && structureTargetsCurrent
                && structurePolicyCurrent
                && footprint.targetNode().isPresent()
                && CanonicalSha256.isSha256(accessCorridorRootSha256)
                && evidence.x() == x
                && evidence.y() == y
                && evidence.z() == z
                && evidence.readyIndexRootSha256().equals(readyIndexRootSha256)
                && evidence.readyGenerationRootSha256()
                .equals(readyGenerationRootSha256)
                && evidence.resourceReloadRevision() == resourceReloadRevision
                && evidence.resourcePairRootSha256().equals(resourcePairRootSha256)
                && evidence.structurePolicyRootSha256()
                .equals(structurePolicyRootSha256)
                && evidence.accessCorridorRootSha256()
                .equals(accessCorridorRootSha256)
                && evidence.instanceIdentityRootSha256()
                .equals(footprint.instanceIdentityRootSha256())
                && evidence.pieceGeometryRootSha256()
                .equals(footprint.pieceGeometryRootSha256())
                && evidence.pieceGeometryRootSha256().equals(
                        nativePieceGeometryRoot(evidence.pieces()))
                && footprint.entry()
                .filter(evidence.entry()::equals)
                .isPresent()
                && footprint.authoredAccessColumn(evidence.x(), evidence.z())
                && footprint.targetNode().orElseThrow()
                .sourceReference().equals(footprint.sourceId())
                && footprint.targetNode().orElseThrow().position().x()
                == evidence.entry().x()
                && footprint.targetNode().orElseThrow().position().y()
                == evidence.entry().y()
                && footprint.targetNode().orElseThrow().position().z()
                == evidence.entry().z()
                && nativePieceEnvelope(evidence.pieces()).minimumX()
                == footprint.box().minX()
                && nativePieceEnvelope(evidence.pieces()).minimumY()
                == footprint.box().minY()
                && nativePieceEnvelope(evidence.pieces()).minimumZ()
                == footprint.box().minZ()
                && nativePieceEnvelope(evidence.pieces()).maximumX()
                == footprint.box().maxX()
                && nativePieceEnvelope(evidence.pieces()).maximumY()
                == footprint.box().maxY()
                && nativePieceEnvelope(evidence.pieces()).maximumZ()
                == footprint.box().maxZ()
                && nativeSnapshot.starts().values().stream()
                .filter(start -> !start.explicitlyAbsent())
                .flatMap(start -> start.pieces().stream())
                .noneMatch(piece -> piece.contains(
                        evidence.x(),
                        evidence.y(),
                        evidence.z()
                ));
    }

    /**
     * Hashes the piece boxes independent of input order. Pieces are sorted, the count is hashed,
     * then each box as one colon-joined string; a single box from (0,60,0) to (3,70,3) contributes
     * "0:60:0:3:70:3".
     */
    static String nativePieceGeometryRoot(List<NativeBox> pieces) {
        // An empty list or one beyond the piece cap cannot be hashed; callers that pass either get
        // an exception.
        if (pieces == null || pieces.isEmpty() || pieces.size() > MAX_NATIVE_STRUCTURE_PIECES) {
            throw new IllegalArgumentException("INVALID_NATIVE_PIECE_GEOMETRY");
        }
        List<NativeBox> ordered = pieces.stream().sorted(NATIVE_BOX_ORDER).toList();
        var sha = new CanonicalSha256("dtc-road-network:foreign-structure-piece-geometry:v1")
                .put(ordered.size());
        ordered.forEach(piece -> sha.put(
                piece.minimumX() + ":" + piece.minimumY() + ":" + piece.minimumZ()
                        + ":" + piece.maximumX() + ":" + piece.maximumY()
                        + ":" + piece.maximumZ()
        ));
        return sha.finish();
    }

    /**
     * Pairs the resolved evidence with its footprint; the expected corridor root must equal the
     * one recorded in the evidence, so the two cannot drift apart.
     */
    private record AuthoredAccessResolution(
            AuthoredAccessCellEvidence evidence,
            CurrentChunkStructureTargetRegistry.KnownFootprint footprint,
            String expectedAccessCorridorRootSha256
    ) {
        AuthoredAccessResolution {
            if (evidence == null || footprint == null
                    || !CanonicalSha256.isSha256(expectedAccessCorridorRootSha256)
                    || !expectedAccessCorridorRootSha256.equals(
                    evidence.accessCorridorRootSha256())) {
                throw new IllegalArgumentException("INVALID_AUTHORED_ACCESS_RESOLUTION");
            }
        }
    }

    /**
     * Per-contract terminal authority for a column; only x and z are given, so all heights of one
     * column share the same answer.
     */
    @FunctionalInterface
    interface CityColumnAuthority {
        boolean authorizes(
                CityRoadGatewayContractV1 contract,
                int x,
                int z
        );
    }

    /**
     * Finds the one committed road access that lets a single cell of a structure-bearing chunk be
     * written. Every failed precondition returns empty, which leaves the cell's foreign facet
     * unchanged rather than failing the whole classification.
     */
    private static Optional<AuthoredAccessResolution> resolveCommittedAuthoredAccess(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            ChunkKey chunk,
            NativeStructureSnapshot nativeSnapshot,
            ExternalSafetyPolicySnapshot policy,
            int requestedCellCount,
            int x,
            int y,
            int z
    ) {
        // Besides the argument checks, the request size must lie in 1..4,096, the census must be
        // complete and the binding must still be current.
        if (binding == null || level == null || chunk == null
                || nativeSnapshot == null || !nativeSnapshot.complete()
                || policy == null || requestedCellCount < 1
                || requestedCellCount > 4_096
                || !binding.requireCurrent(level)) {
            return Optional.empty();
        }
        CurrentChunkStructureTargetRegistry.Snapshot targets = policy.structureTargets();
        // Structure targets must exist in the policy and still be current for the same city
        // gateways.
        if (targets == null || !targets.requireCurrent(level, binding.cityGateways())) {
            return Optional.empty();
        }
        ReopenedNativeEvidenceBundle nativeBundle = binding.nativeBundle().orElse(null);
        VerifiedStructureConnectionRecords records = binding.bundle()
                .verifiedStructureConnectionRecords().orElse(null);
        // The committed connection records must be tied to the same resource snapshot pair, reload
        // revision and resolved catalog as the current targets, and to the same graph digest as
        // the bundle.
        if (nativeBundle == null || records == null
                || !records.resourceSnapshotPairBound()
                || records.resourceReloadRevision()
                != targets.resourceReloadRevision()
                || records.resourceSnapshotPairRootSha256().filter(
                        targets.resourcePairRootSha256()::equals
                ).isEmpty()
                || records.resolvedCatalogRootSha256().filter(
                        targets.catalog().rootSha256()::equals
                ).isEmpty()
                || !records.graphRootSha256().equals(
                        binding.bundle().graph().deterministicDigest()
                )) {
            return Optional.empty();
        }
        DecodedRouteSurfaceBundle routeSurface = nativeBundle.routeSurface();
        // The decoded route surface must describe the same graph as the bundle, or its claims
        // could name edges from another graph.
        if (!routeSurface.graphRootSha256().equals(
                binding.bundle().graph().deterministicDigest()
        )) {
            return Optional.empty();
        }
        String dimension = level.dimension().location().toString();
        // No surface data for this dimension and chunk means no committed route write exists here,
        // so nothing can be cleared.
        DecodedRouteSurfaceBundle.SurfaceChunkData surfaceChunk =
                routeSurface.chunk(dimension, chunk);
        if (surfaceChunk == null) {
            return Optional.empty();
        }
        // Scan cost per cell: connection records, starts, references, surface claims and graph
        // edges. For 10 records, 1 start, 2 references, 40 claims and 30 edges the budget input is
        // 83. An addExact overflow returns empty.
        long probeBudget;
        try {
            probeBudget = Math.addExact(Math.addExact(Math.addExact(
                    (long) Math.addExact(records.records().size(),
                            nativeSnapshot.starts().size()),
                    (long) nativeSnapshot.references().size()),
                    (long) surfaceChunk.claims().size()),
                    binding.bundle().graph().edges().size());
        } catch (ArithmeticException arithmeticExhaustion) {
            return Optional.empty();
        }
        // Refuses the resolution when cells times footprints times this cost exceeds the authored
        // access probe budget.
        if (exceedsAuthoredAccessResolutionBudget(requestedCellCount,
                targets.footprints().size(), probeBudget)) {
            return Optional.empty();
        }

        // At most one footprint may resolve; a second success returns empty, so an ambiguous cell
        // is never cleared.
        AuthoredAccessResolution resolved = null;
        for (CurrentChunkStructureTargetRegistry.KnownFootprint footprint
                : targets.footprints()) {
            EntryPoint entry = footprint.entry().orElse(null);
            RoadNode node = footprint.targetNode().orElse(null);
            // The footprint must have an entry at the cell's height and treat the cell's column as
            // authored access; its target node must be in this dimension, reference the
            // footprint's source, sit exactly at the entry, and equal the graph's node with the
            // same id.
            if (entry == null || node == null || y != entry.y()
                    || !footprint.authoredAccessColumn(x, z)
                    || !dimension.equals(node.dimension())
                    || !node.sourceReference().equals(footprint.sourceId())
                    || node.position().x() != entry.x()
                    || node.position().y() != entry.y()
                    || node.position().z() != entry.z()
                    || !node.equals(binding.bundle().graph().node(node.id()))) {
                continue;
            }

            // Exactly one connection record must name the footprint's source; none or several
            // skips the footprint.
            List<ConnectionRecord> matchingRecords = records.records().stream()
                    .filter(record -> record.sourceId().equals(footprint.sourceId()))
                    .toList();
            if (matchingRecords.size() != 1) {
                continue;
            }
            ConnectionRecord record = matchingRecords.getFirst();
            // That record must report a connection to this very node with the node's own road
            // class.
            if (record.outcome() != ConnectionOutcome.CONNECTED
                    || record.nodeId().filter(node.id()::equals).isEmpty()
                    || record.roadClass() != node.roadClass()) {
                continue;
            }

            // The chunk must hold exactly one live start overall and it must match this
            // footprint's geometry; a second live start in the chunk blocks clearing even if it
            // does not match.
            List<NativeStart> matchingStarts = nativeSnapshot.starts().values().stream()
                    .filter(start -> !start.explicitlyAbsent())
                    .filter(start -> exactNativeGeometryMatches(
                            footprint,
                            start
                    ))
                    .toList();
            long liveStartCount = nativeSnapshot.starts().values().stream()
                    .filter(start -> !start.explicitlyAbsent())
                    .count();
            if (matchingStarts.size() != 1 || liveStartCount != 1L) {
                continue;
            }
            NativeStart matchingStart = matchingStarts.getFirst();
            // The start's key must still be registered under its recorded id, and every reference
            // in the chunk must point to that same structure starting in this chunk.
            if (!liveNativeStructureIdentityCurrent(level, matchingStart)
                    || nativeSnapshot.references().stream().anyMatch(
                            reference -> !reference.structureKey()
                                    .equals(matchingStart.structureKey())
                                    || !reference.startChunk().equals(chunk))) {
                continue;
            }
            // The target registry's capture set must contain exactly one start with the
            // footprint's instance identity, structure id in both places, start chunk in both
            // places, piece geometry root and bounding box.
            List<CapturedForeignStructureStart> registryStarts =
                    targets.captureSet().starts().stream()
                            .filter(start -> start.instanceIdentityRootSha256()
                                    .equals(footprint.instanceIdentityRootSha256()))
                            .filter(start -> start.enumerationStructureId()
                                    .filter(footprint.registeredStructureId()::equals)
                                    .isPresent())
                            .filter(start -> start.observation()
                                    .registeredStructureId()
                                    .filter(footprint.registeredStructureId()::equals)
                                    .isPresent())
                            .filter(start -> start.expectedStartChunk()
                                    .equals(footprint.startChunk()))
                            .filter(start -> start.observation().startChunk()
                                    .equals(footprint.startChunk()))
                            .filter(start -> start.observation()
                                    .pieceGeometryRootSha256()
                                    .equals(footprint.pieceGeometryRootSha256()))
                            .filter(start -> start.observation().boundingBox()
                                    .filter(footprint.box()::equals)
                                    .isPresent())
                            .toList();
            if (registryStarts.size() != 1) {
                continue;
            }

            // Edges at the node keyed by id; a repeated id clears the map, which skips the
            // footprint as if the node had no edges.
            Map<String, RoadEdge> edgesById = new HashMap<>();
            for (RoadEdge edge : binding.bundle().graph().edgesAt(node.id())) {
                if (edgesById.putIfAbsent(edge.id(), edge) != null) {
                    edgesById.clear();
                    break;
                }
            }
            if (edgesById.isEmpty()) {
                continue;
            }
            TreeSet<String> routeIds = new TreeSet<>();
            List<CompiledRouteSurfaceClaim> exactClaims = new ArrayList<>();
            // Collects surface claims written exactly at this cell that belong to at least one
            // edge at the node; route ids of other edges are ignored.
            for (CompiledRouteSurfaceClaim claim : surfaceChunk.claims()) {
                if (claim.write().x() == x && claim.write().y() == y
                        && claim.write().z() == z) {
                    boolean routeMatched = false;
                    for (String routeId : claim.routeIds()) {
                        if (edgesById.containsKey(routeId)) {
                            routeIds.add(routeId);
                            routeMatched = true;
                        }
                    }
                    if (routeMatched) {
                        exactClaims.add(claim);
                    }
                }
            }
            // The cell must be claimed by exactly one such route and exactly one claim.
            if (routeIds.size() != 1 || exactClaims.size() != 1) {
                continue;
            }
            RoadEdge edge = edgesById.get(routeIds.first());
            if (edge == null) {
                continue;
            }
            // Sorts by the claims' natural order so their roots enter the hash in a fixed order.
            exactClaims.sort(null);
            // Binds everything the clearing relies on: manifest and revision, connection records,
            // native certificate, surface plan and chunk data, targets and resource roots, policy
            // root, footprint identity and geometry, node and edge tokens, entry position and
            // shape, chunk and cell coordinates, and each claim root. Any change to these gives a
            // different root.
            CanonicalSha256 accessCorridorSha = new CanonicalSha256(
                    "dtc-road-network:committed-authored-access-corridor:v1")
                    .put(binding.bundle().manifest().rootSha256())
                    .put(binding.bundle().manifest().revision())
                    .put(records.rootSha256())
                    .put(nativeBundle.certificateRootSha256())
                    .put(routeSurface.surfacePlanRootSha256())
                    .put(surfaceChunk.rootSha256())
                    .put(targets.rootSha256())
                    .put(targets.resourceReloadRevision())
                    .put(targets.resourcePairRootSha256())
                    .put(policy.effectiveStructurePolicyRootSha256())
                    .put(footprint.sourceId())
                    .put(footprint.instanceIdentityRootSha256())
                    .put(footprint.pieceGeometryRootSha256())
                    .put(node.canonicalToken())
                    .put(edge.canonicalToken())
                    .put(entry.x())
                    .put(entry.y())
                    .put(entry.z())
                    .put(entry.orientation().name())
                    .put(entry.width())
                    .put(chunk.x())
                    .put(chunk.z())
                    .put(x)
                    .put(y)
                    .put(z)
                    .put(exactClaims.size());
            exactClaims.forEach(claim -> accessCorridorSha.put(claim.rootSha256()));
            String accessCorridorRoot = accessCorridorSha.finish();
            // The evidence records the current ready roots and the live start's own pieces; its
            // constructor sorts the pieces.
            AuthoredAccessCellEvidence evidence = new AuthoredAccessCellEvidence(
                    x,
                    y,
                    z,
                    binding.ready().indexRootSha256(),
                    binding.ready().generationRootSha256(),
                    targets.resourceReloadRevision(),
                    targets.resourcePairRootSha256(),
                    policy.effectiveStructurePolicyRootSha256(),
                    footprint.instanceIdentityRootSha256(),
                    footprint.pieceGeometryRootSha256(),
                    matchingStart.pieces(),
                    entry,
                    accessCorridorRoot
            );
            AuthoredAccessResolution candidate = new AuthoredAccessResolution(
                    evidence,
                    footprint,
                    accessCorridorRoot
            );
            // A second matching footprint makes the cell ambiguous, so nothing is returned.
            if (resolved != null) {
                return Optional.empty();
            }
            resolved = candidate;
        }
        // Empty when no footprint survived every check.
        return Optional.ofNullable(resolved);
    }

    /** Matches a captured native start to a known footprint by id, start chunk, piece geometry and envelope. */
    static boolean exactNativeGeometryMatches(
            CurrentChunkStructureTargetRegistry.KnownFootprint footprint,
            NativeStart start
    ) {
        // Rejects absent starts and a mismatched id or start chunk; the geometry root is computed
        // again from the start's pieces, so their order does not matter.
        if (footprint == null || start == null || start.explicitlyAbsent()
                || !footprint.registeredStructureId().equals(
                        start.registeredStructureId())
                || !footprint.startChunk().equals(start.startChunk())
                || !footprint.pieceGeometryRootSha256()
                .equals(nativePieceGeometryRoot(start.pieces()))) {
            return false;
        }
        // The envelope of the pieces must equal the footprint box on all six faces.
        NativeBox envelope = nativePieceEnvelope(start.pieces());
        return envelope.minimumX() == footprint.box().minX()
                && envelope.minimumY() == footprint.box().minY()
                && envelope.minimumZ() == footprint.box().minZ()
                && envelope.maximumX() == footprint.box().maxX()
                && envelope.maximumY() == footprint.box().maxY()
                && envelope.maximumZ() == footprint.box().maxZ();
    }

    /**
     * Confirms a captured structure key is still the object that the level's structure registry
     * holds under the recorded id.
     */
    private static boolean liveNativeStructureIdentityCurrent(
            ServerLevel level,
            NativeStart start
    ) {
        if (level == null || start == null || start.explicitlyAbsent()
                || !(start.structureKey() instanceof Structure structure)) {
            return false;
        }
        try {
            // The double cast through Optional<?> only adjusts the generic type; the value is
            // unchanged.
            @SuppressWarnings("unchecked")
            Optional<Registry<Structure>> registry =
                    (Optional<Registry<Structure>>) (Optional<?>)
                            level.registryAccess().registry(Registries.STRUCTURE);
            if (registry.isEmpty()) {
                return false;
            }
            ResourceLocation actualId =
                    registry.orElseThrow().getKey(structure);
            // Both directions must agree: the key maps to the recorded id, and that id maps back
            // to the same object. Any exception on the way returns false.
            return actualId != null
                    && actualId.toString().equals(start.registeredStructureId())
                    && registry.orElseThrow().get(actualId) == structure;
        } catch (RuntimeException malformedLiveIdentity) {
            return false;
        }
    }

    /**
     * Smallest box holding every piece. Pieces (0,60,0)-(4,64,4) and (2,58,3)-(9,62,6) give
     * (0,58,0)-(9,64,6). For an empty list the minimums stay above the maximums and the NativeBox
     * constructor throws.
     */
    private static NativeBox nativePieceEnvelope(List<NativeBox> pieces) {
        int minimumX = Integer.MAX_VALUE;
        int minimumY = Integer.MAX_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int maximumY = Integer.MIN_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        for (NativeBox piece : pieces) {
            minimumX = Math.min(minimumX, piece.minimumX());
            minimumY = Math.min(minimumY, piece.minimumY());
            minimumZ = Math.min(minimumZ, piece.minimumZ());
            maximumX = Math.max(maximumX, piece.maximumX());
            maximumY = Math.max(maximumY, piece.maximumY());
            maximumZ = Math.max(maximumZ, piece.maximumZ());
        }
        return new NativeBox(
                minimumX,
                minimumY,
                minimumZ,
                maximumX,
                maximumY,
                maximumZ
        );
    }

    /**
     * Holds only static methods and nested types; no instances are made.
     */
    private CurrentChunkOwnershipEvidenceGate() {
    }

    /**
     * Expands the demand's physical slice into block positions. Each column's intervals are
     * half-open: an interval from 62 to 65 at column (33, 17) yields y = 62, 63 and 64.
     */
    private static List<CityRoadGatewayContractV1.BlockPosition> physicalDemandPositions(
            ReopenedNativeCurrentChunkDemand demand
    ) {
        // The slice must declare between 1 and 4,096 unique cells.
        if (demand == null || demand.physicalSlice().uniqueCells() < 1
                || demand.physicalSlice().uniqueCells() > 4_096) {
            throw new IllegalStateException("INVALID_EXTERNAL_POLICY_DEMAND");
        }
        ArrayList<CityRoadGatewayContractV1.BlockPosition> positions =
                new ArrayList<>(demand.physicalSlice().uniqueCells());
        HashSet<Address> seen = new HashSet<>();
        for (PhysicalEvidenceColumn column : demand.physicalSlice().columns()) {
            for (PhysicalEvidenceInterval interval : column.intervals()) {
                for (long y = interval.minYInclusive();
                     y < interval.maxYExclusive();
                     y++) {
                    Address address =
                            new Address(column.x(), Math.toIntExact(y), column.z());
                    // A repeated position or one outside the demand's chunk throws. floorDiv keeps
                    // negative coordinates right: x = -1 lies in chunk -1, not chunk 0. toIntExact
                    // throws for a height outside int range.
                    if (!seen.add(address)
                            || Math.floorDiv(address.x(), 16) != demand.chunk().x()
                            || Math.floorDiv(address.z(), 16) != demand.chunk().z()) {
                        throw new IllegalStateException("MISBOUND_EXTERNAL_POLICY_DEMAND");
                    }
                    positions.add(new CityRoadGatewayContractV1.BlockPosition(
                            address.x(), address.y(), address.z()));
                }
            }
        }
        // The expansion must produce exactly the declared number of cells, so no interval may be
        // missing.
        if (positions.size() != demand.physicalSlice().uniqueCells()) {
            throw new IllegalStateException("INCOMPLETE_EXTERNAL_POLICY_DEMAND");
        }
        return List.copyOf(positions);
    }

    /**
     * Turns the ready structure policy binding into an optional root: the bound root when bound
     * and current, empty only for a NOT_BOUND binding with an exact current V4 binding and no
     * root, and an exception in every other case.
     */
    static Optional<String> requireCoherentStructurePolicyBinding(
            GatewayPublicationRuntimeReady.StructurePolicyBinding binding,
            boolean exactCurrentV4Binding
    ) {
        if (binding == null || binding.freshness()
                != GatewayPublicationRuntimeReady.EvidenceFreshness.CURRENT) {
            throw new IllegalStateException("STRUCTURE_POLICY_BINDING_STALE");
        }
        Optional<String> root = binding.structurePolicyRootSha256();
        // Guards against a null Optional so the switch below works with a real value.
        if (root == null) {
            throw new IllegalStateException("STRUCTURE_POLICY_BINDING_INCOMPLETE");
        }
        return switch (binding.status()) {
            // A bound binding must carry a well-formed root.
            case BOUND_CURRENT -> {
                String boundRoot = root.orElseThrow(() ->
                        new IllegalStateException("STRUCTURE_POLICY_BINDING_ROOT_MISSING"));
                if (!CanonicalSha256.isSha256(boundRoot)) {
                    throw new IllegalStateException("STRUCTURE_POLICY_BINDING_ROOT_INVALID");
                }
                yield Optional.of(boundRoot);
            }
            case NOT_BOUND -> {
                // NOT_BOUND is accepted only when the caller proved an exact V4 binding and the
                // binding carries no root.
                if (exactCurrentV4Binding && root.isEmpty()) {
                    yield Optional.empty();
                }
                throw new IllegalStateException("STRUCTURE_POLICY_NOT_BOUND_OUTSIDE_V4");
            }
            case BOUND_UNAVAILABLE -> throw new IllegalStateException(
                    "STRUCTURE_POLICY_BINDING_UNAVAILABLE");
        };
    }

    /**
     * Proves that the level's bound V4 terrain plan is the same plan the gateway index published,
     * and hashes that proof into a root.
     */
    private static Optional<ExactV4StructurePolicyBinding>
    exactCurrentV4StructurePolicyBinding(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            GatewayPublicationIndexV1 rawIndex
    ) {
        // Empty when arguments are missing or the binding is not current.
        if (binding == null || level == null || rawIndex == null
                || !binding.requireCurrent(level)) {
            return Optional.empty();
        }
        DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
        if (terrain == null) {
            return Optional.empty();
        }
        MandatoryCapitalRegionsV4 plan = terrain.regionalPlan();
        GatewayPublicationIndexV1.Generation generation = rawIndex.generation();
        CityRoadGatewayContractV1.WorldIdentity world = generation.world();
        GatewayPublicationIndexV1.CapitalPlan index = generation.capitalPlan();
        String dimension = level.dimension().location().toString();
        // The plan must match the level seed, the index world seed, the level dimension and the
        // index dimension; the index's capital plan must carry the listed schema, version 5 and
        // the same root as the plan; the binding must still be current after these reads.
        if (plan == null || plan.worldSeed() != level.getSeed()
                || plan.worldSeed() != world.worldSeed()
                || !plan.dimensionId().equals(dimension)
                || !plan.dimensionId().equals(world.dimensionId())
                || !"dtc-cities-mandatory-capital-regions-v5".equals(index.schema())
                || 5 != index.version()
                || !plan.canonicalRootSha256().equals(index.rootSha256())
                || !binding.requireCurrent(level)) {
            return Optional.empty();
        }
        // Root over the index, generation, world identity, seed, dimension, capital plan schema,
        // version and root, and the plan's own root; equal inputs give an equal root.
        String rootSha256 = new CanonicalSha256(
                "dtc-road-network:exact-v4-no-structure-probe-binding:v1")
                .put(rawIndex.canonicalRootSha256())
                .put(generation.canonicalRootSha256())
                .put(world.worldIdentityRootSha256())
                .put(world.worldSeed())
                .put(world.dimensionId())
                .put(index.schema())
                .put(index.version())
                .put(index.rootSha256())
                .put(plan.canonicalRootSha256())
                .finish();
        return Optional.of(new ExactV4StructurePolicyBinding(terrain, plan, rootSha256));
    }

    /**
     * Throws unless a second read of the V4 binding gives the same root and the very same plan
     * object, and the terrain still points at that plan.
     */
    static void requireSameExactV4StructurePolicyBinding(
            DtcV4TerrainView firstTerrain,
            MandatoryCapitalRegionsV4 firstRegionalPlan,
            String firstRootSha256,
            MandatoryCapitalRegionsV4 secondRegionalPlan,
            String secondRootSha256
    ) {
        if (firstTerrain == null || firstRegionalPlan == null
                || secondRegionalPlan == null
                || !CanonicalSha256.isSha256(firstRootSha256)
                || !firstRootSha256.equals(secondRootSha256)
                || secondRegionalPlan != firstRegionalPlan
                || firstTerrain.regionalPlan() != firstRegionalPlan) {
            throw new IllegalStateException("EXACT_V4_STRUCTURE_POLICY_BINDING_CHANGED");
        }
    }

    /** Captures exact-cell Cities ownership and no-probe policy roots; native evidence is not used. */
    private static ExternalSafetyPolicySnapshot captureExternalSafetyPolicy(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            ChunkKey chunk,
            List<CityRoadGatewayContractV1.BlockPosition> cells
    ) {
        // Rejects missing or oversized input and a binding that is not current before any reads.
        if (binding == null || level == null || chunk == null
                || cells == null || cells.isEmpty()
                || cells.size() > 4_096
                || !binding.requireCurrent(level)) {
            throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_SCOPE_UNAVAILABLE");
        }
        CurrentCityGatewaySet cities = binding.cityGateways();
        GatewayPublicationRuntimeReady.Capability ready = binding.ready();
        GatewayPublicationIndexV1 index = binding.index();
        String dimension = level.dimension().location().toString();
        // The city set must share the binding's ready capability and index by identity, and seed,
        // dimension and ready roots must agree with the index.
        if (cities == null || ready == null || index == null || cities.ready() != ready
                || cities.index() != index
                || !cities.requireCurrent(level)
                || level.getSeed() != index.generation().world().worldSeed()
                || !dimension.equals(index.generation().world().dimensionId())
                || !ready.indexRootSha256().equals(index.canonicalRootSha256())
                || !ready.generationRootSha256()
                .equals(index.generation().canonicalRootSha256())) {
            throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_WORLD_MISMATCH");
        }
        // Every cell must lie in the given chunk and appear once.
        HashSet<Address> expectedCells = new HashSet<>();
        for (CityRoadGatewayContractV1.BlockPosition position : cells) {
            if (position == null
                    || Math.floorDiv(position.x(), 16) != chunk.x()
                    || Math.floorDiv(position.z(), 16) != chunk.z()
                    || !expectedCells.add(new Address(
                            position.x(),
                            position.y(),
                            position.z()))) {
                throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_CELL_MISMATCH");
            }
        }

        // The roster follows index order and must cover every published city.
        List<CityRoadGatewayContractV1> roster = completeRoster(cities);
        // Division keeps the cells-times-roster test free of overflow; a 300-city roster allows
        // 3,495 cells.
        if (cells.size() > MAX_EXTERNAL_POLICY_CELL_PROBES / roster.size()) {
            throw new IllegalStateException(
                    "EXTERNAL_SAFETY_POLICY_PROBE_BUDGET_EXCEEDED");
        }
        // Without a current V4 terminal authority no terminal can be authorized, so the capture
        // fails.
        CurrentV4GatewayTerminalAuthority terminalAuthority = CurrentV4GatewayTerminalAuthority
                .resolve(level, cities)
                .orElseThrow(() -> new IllegalStateException(
                        "CURRENT_V4_TERMINAL_AUTHORITY_UNAVAILABLE"));
        // Ownership is classified with terminal authority; an owned or doubly authorized cell
        // becomes PROTECTED.
        List<Cell> cityCells = classifyCities(
                roster,
                chunk,
                cells,
                terminalAuthority::authorizes
        );
        // Any PROTECTED cell fails the whole capture, so cells that reach later steps are only
        // CLEAR or AUTHORIZED_TERMINAL.
        requireCompleteExternalOwnership(cityCells);
        // Null when the level's V4 plan is not proved to match the index; then a NOT_BOUND
        // structure policy makes requireCoherentStructurePolicyBinding throw.
        ExactV4StructurePolicyBinding exactV4Binding =
                exactCurrentV4StructurePolicyBinding(binding, level, index)
                        .orElse(null);
        GatewayPublicationRuntimeReady.StructurePolicyBinding structureBinding =
                ready.structurePolicyBinding(level);
        Optional<String> structureRoot = requireCoherentStructurePolicyBinding(
                structureBinding,
                exactV4Binding != null
        );
        // An empty root happens only in the NOT_BOUND plus exact V4 case, which is the V4-unbound
        // mode.
        boolean exactV4Unbound = structureRoot.isEmpty();
        // The effective root is the bound policy root, or else the V4 binding root.
        String effectiveStructureRoot = structureRoot
                .orElseGet(() -> {
                    if (exactV4Binding == null) {
                        throw new IllegalStateException(
                                "STRUCTURE_POLICY_BINDING_ROOT_MISSING");
                    }
                    return exactV4Binding.rootSha256();
                });
        // The demand names the generation, seed, dimension, chunk and cells;
        // requireExactExternalDemand then checks that the record holds exactly these values.
        GatewayPublicationRuntimeReady.ExternalRoadDemand demand =
                new GatewayPublicationRuntimeReady.ExternalRoadDemand(
                        ready.generationRootSha256(),
                        level.getSeed(),
                        dimension,
                        chunk.x(),
                        chunk.z(),
                        cells
                );
        requireExactExternalDemand(
                ready.generationRootSha256(),
                level.getSeed(),
                dimension,
                chunk,
                cells,
                demand
        );
        // Roster evidence in roster order; it is fed into the hash in that order.
        ArrayList<ExternalSafetyPolicyEntry> evidence = new ArrayList<>(roster.size());
        for (CityRoadGatewayContractV1 contract : roster) {
            evidence.add(new ExternalSafetyPolicyEntry(
                    contract.cityPlan().cityId(),
                    contract.canonicalRootSha256()
            ));
        }
        // External evidence is requested with the first roster contract and the full demand.
        GatewayPublicationRuntimeReady.ExternalRoadEvidence externalEvidence =
                ready.externalRoadEvidence(level, roster.getFirst(), demand);
        requireCoherentExternalSafetyEvidence(externalEvidence);
        // In V4-unbound mode the external evidence must leave protection and foreign influence
        // UNKNOWN; per-cell V4 structure facts supply those facets instead.
        if (exactV4Unbound
                && (externalEvidence.protection()
                != GatewayPublicationRuntimeReady.ProtectionEvidence.UNKNOWN
                || externalEvidence.foreignInfluence()
                != GatewayPublicationRuntimeReady.ForeignInfluenceEvidence.UNKNOWN)) {
            throw new IllegalStateException("V4_NO_PROBE_EXTERNAL_POLICY_CONFLICT");
        }
        // The structure binding is read a second time after the evidence call; any difference
        // means the policy moved while evidence was gathered.
        GatewayPublicationRuntimeReady.StructurePolicyBinding reboundStructureBinding =
                ready.structurePolicyBinding(level);
        Optional<String> reboundRoot =
                requireCoherentStructurePolicyBinding(reboundStructureBinding,
                        exactV4Binding != null);
        if (!structureBinding.equals(reboundStructureBinding)
                || !structureRoot.equals(reboundRoot)) {
            throw new IllegalStateException("STRUCTURE_POLICY_BINDING_CHANGED");
        }
        // Same second read for the V4 binding, comparing root and plan identity.
        if (exactV4Binding != null) {
            ExactV4StructurePolicyBinding rebound =
                    exactCurrentV4StructurePolicyBinding(binding, level, index)
                    .orElseThrow(() -> new IllegalStateException(
                            "EXACT_V4_STRUCTURE_POLICY_BINDING_CHANGED"));
            requireSameExactV4StructurePolicyBinding(
                    exactV4Binding.terrain(),
                    exactV4Binding.regionalPlan(),
                    exactV4Binding.rootSha256(),
                    rebound.regionalPlan(),
                    rebound.rootSha256()
            );
        }
        // Structure targets may be absent; the hash then records a fixed marker string in place of
        // a root.
        CurrentChunkStructureTargetRegistry.Snapshot structureTargets =
                CurrentChunkStructureTargetRegistry.INSTANCE.currentFor(level, cities)
                        .orElse(null);
        if (structureTargets != null
                && !structureTargets.requireCurrent(level, cities)) {
            throw new IllegalStateException("STRUCTURE_TARGET_SNAPSHOT_CHANGED");
        }
        // Snapshot root over the world, chunk, terminal authority root, counts, each cell's
        // ownership, each roster entry, the structure binding fields and the external evidence
        // fields. Cells enter in the order given, so the same cells in another order give a
        // different root.
        var sha = new CanonicalSha256(
                "dtc-road-network:external-safety-policy-snapshot:v3"
        )
                .put(ready.indexRootSha256())
                .put(ready.generationRootSha256())
                .put(index.generation().world().worldIdentityRootSha256())
                .put(level.getSeed())
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(terminalAuthority.rootSha256())
                .put(evidence.size())
                .put(cells.size());
        for (Cell cell : cityCells) {
            sha.put(cell.x())
                    .put(cell.y())
                    .put(cell.z())
                    .put(cell.citiesOwnership().name());
        }
        for (ExternalSafetyPolicyEntry entry : evidence) {
            sha.put(entry.cityId()).put(entry.contractRootSha256());
        }
        sha.put(structureBinding.freshness().name())
                .put(structureBinding.status().name())
                .put(structureBinding.structurePolicyRootSha256()
                        .orElse("<not-bound-v4>"))
                .put(effectiveStructureRoot)
                .put(exactV4Unbound)
                .put(structureTargets == null
                        ? "<no-current-structure-targets>"
                        : structureTargets.rootSha256())
                .put(externalEvidence.freshness().name())
                .put(externalEvidence.ownership().name())
                .put(externalEvidence.protection().name())
                .put(externalEvidence.foreignInfluence().name())
                .put(externalEvidence.detail());
        ExternalSafetyPolicySnapshot policy = new ExternalSafetyPolicySnapshot(
                evidence,
                cityCells,
                terminalAuthority.rootSha256(),
                structureBinding,
                effectiveStructureRoot,
                exactV4Unbound,
                structureTargets,
                externalEvidence,
                sha.finish()
        );
        // Final currency check after building the snapshot; a change during capture throws instead
        // of returning an outdated snapshot.
        if (!binding.requireCurrent(level) || !cities.requireCurrent(level)
                || !terminalAuthority.current()
                || structureTargets != null
                && !structureTargets.requireCurrent(level, cities)) {
            throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_SCOPE_CHANGED");
        }
        return policy;
    }

    /**
     * Classifies without terminal authority, so every cell is PROTECTED or CLEAR, and throws on
     * any PROTECTED cell.
     */
    static void requireCompleteExternalOwnership(
            List<CityRoadGatewayContractV1> contracts,
            ChunkKey chunk,
            List<CityRoadGatewayContractV1.BlockPosition> cells
    ) {
        requireCompleteExternalOwnership(classifyCities(contracts, chunk, cells));
    }

    /**
     * A null cell or any PROTECTED cell blocks; an empty list blocks too.
     */
    static void requireCompleteExternalOwnership(List<Cell> cells) {
        if (cells == null || cells.isEmpty()
                || cells.stream().anyMatch(cell -> cell == null
                || cell.citiesOwnership() == CitiesOwnership.PROTECTED)) {
            throw new IllegalStateException(
                    "EXTERNAL_SAFETY_POLICY_OWNERSHIP_BLOCKED");
        }
    }

    /**
     * Throws unless the demand record holds exactly the expected generation, seed, dimension,
     * chunk and cell list; the list comparison is order-sensitive.
     */
    static void requireExactExternalDemand(
            String expectedGenerationRootSha256,
            long expectedWorldSeed,
            String expectedDimension,
            ChunkKey expectedChunk,
            List<CityRoadGatewayContractV1.BlockPosition> expectedCells,
            GatewayPublicationRuntimeReady.ExternalRoadDemand actual
    ) {
        if (!CanonicalSha256.isSha256(expectedGenerationRootSha256)
                || expectedDimension == null || expectedChunk == null
                || expectedCells == null || expectedCells.isEmpty()
                || actual == null
                || !expectedGenerationRootSha256.equals(actual.generationRootSha256())
                || expectedWorldSeed != actual.worldSeed()
                || !expectedDimension.equals(actual.dimensionId())
                || expectedChunk.x() != actual.chunkX()
                || expectedChunk.z() != actual.chunkZ()
                || !expectedCells.equals(actual.cells())) {
            throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_DEMAND_MISMATCH");
        }
    }

    /**
     * Evidence must be current and external to Cities, and its permit flag must match its facets:
     * it permits a write exactly when protection is CLEAR and foreign influence ABSENT. CLEAR with
     * PRESENT and a true permit flag throws.
     */
    static void requireCoherentExternalSafetyEvidence(
            GatewayPublicationRuntimeReady.ExternalRoadEvidence evidence
    ) {
        if (evidence == null
                || evidence.freshness()
                != GatewayPublicationRuntimeReady.EvidenceFreshness.CURRENT) {
            throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_STALE");
        }
        if (evidence.ownership()
                != GatewayPublicationRuntimeReady.OwnershipEvidence.EXTERNAL_TO_CITIES) {
            throw new IllegalStateException("EXTERNAL_SAFETY_POLICY_OWNERSHIP_BLOCKED");
        }
        boolean policyClears =
                evidence.protection()
                        == GatewayPublicationRuntimeReady.ProtectionEvidence.CLEAR
                        && evidence.foreignInfluence()
                        == GatewayPublicationRuntimeReady.ForeignInfluenceEvidence.ABSENT;
        if (policyClears != evidence.permitsExternalRoadWrite()) {
            throw new IllegalStateException("INCONSISTENT_EXTERNAL_SAFETY_POLICY");
        }
    }

    /**
     * Stricter than currentExternalSafetyFacetsClear: it also requires ownership external to
     * Cities and the permit flag. Both return false in V4-unbound mode.
     */
    static boolean currentExternalPolicyClearsDemand(
            boolean exactV4Unbound,
            GatewayPublicationRuntimeReady.ExternalRoadEvidence evidence
    ) {
        return !exactV4Unbound && evidence != null
                && evidence.freshness()
                == GatewayPublicationRuntimeReady.EvidenceFreshness.CURRENT
                && evidence.ownership()
                == GatewayPublicationRuntimeReady.OwnershipEvidence.EXTERNAL_TO_CITIES
                && evidence.protection()
                == GatewayPublicationRuntimeReady.ProtectionEvidence.CLEAR
                && evidence.foreignInfluence()
                == GatewayPublicationRuntimeReady.ForeignInfluenceEvidence.ABSENT
                && evidence.permitsExternalRoadWrite();
    }

    /**
     * Checks only freshness, protection and foreign influence; classifyProductiveSafety uses it to
     * decide whether the policy clears the scope before authored access may clear a cell.
     */
    static boolean currentExternalSafetyFacetsClear(
            boolean exactV4Unbound,
            GatewayPublicationRuntimeReady.ExternalRoadEvidence evidence
    ) {
        return !exactV4Unbound && evidence != null
                && evidence.freshness()
                == GatewayPublicationRuntimeReady.EvidenceFreshness.CURRENT
                && evidence.protection()
                == GatewayPublicationRuntimeReady.ProtectionEvidence.CLEAR
                && evidence.foreignInfluence()
                == GatewayPublicationRuntimeReady.ForeignInfluenceEvidence.ABSENT;
    }

    /** Captures exact per-cell safety evidence for one demanded current chunk. */
    static CapturedSafetyEvidence captureSafety(
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            LevelChunk chunk,
            ReopenedNativeCurrentChunkDemand demand,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        // Refuses capture unless all inputs exist, the chunk belongs to the level and is live
        // FULL, the demand matches dimension and chunk and was issued for the bundle's complete
        // demand, and the package and authorization are bound to the demand.
        if (binding == null || level == null || chunk == null || demand == null
                || pcwp == null || work == null
                || chunk.getLevel() != level
                || !binding.requireCurrent(level)
                || !currentFullChunk(level, chunk)
                || !level.dimension().location().toString().equals(demand.dimension())
                || chunk.getPos().x != demand.chunk().x()
                || chunk.getPos().z != demand.chunk().z()
                || !binding.nativeBundle()
                .map(nativeBundle -> demand.issuedFor(nativeBundle.completeDemand()))
                .orElse(false)
                || !exactAuthorizedProtectionSource(demand, pcwp, work)) {
            throw new IllegalStateException("CAPTURED_SAFETY_SCOPE_UNAVAILABLE");
        }
        String dimension = level.dimension().location().toString();
        ChunkKey chunkKey = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        long worldSeed = level.getSeed();
        String worldIdentityRoot = binding.bundle().manifest()
                .worldIdentityRootSha256();
        // Manifest seed and dimension must match the level, and manifest and index must share the
        // world identity root.
        if (binding.bundle().manifest().worldSeed() != worldSeed
                || !binding.bundle().manifest().dimension().equals(dimension)
                || !binding.index().generation().world().worldIdentityRootSha256()
                .equals(worldIdentityRoot)) {
            throw new IllegalStateException("CAPTURED_SAFETY_WORLD_BINDING_MISMATCH");
        }
        // The local probe budget is checked before any capture work starts.
        if (exceedsLocalProtectionProbeBudget(
                demand.physicalSlice().uniqueCells(),
                pcwp.protectionMask().volumes().size()
        )) {
            throw new IllegalStateException(
                    "LOCAL_PROTECTION_PROBE_BUDGET_EXCEEDED");
        }
        List<CityRoadGatewayContractV1.BlockPosition> positions =
                physicalDemandPositions(demand);
        ExternalSafetyPolicySnapshot policy = captureExternalSafetyPolicy(
                binding,
                level,
                demand.chunk(),
                positions
        );
        // A census that is not complete stops the capture.
        NativeStructureSnapshot structures =
                captureNativeStructures(chunk, demand.chunk());
        if (!structures.complete()) {
            throw new IllegalStateException("INCOMPLETE_NATIVE_STRUCTURE_CENSUS");
        }
        // In V4-unbound mode the per-cell structure capability is captured; if its producer yields
        // none, every cell's V4 facets become UNKNOWN in classifyProductiveSafety.
        CurrentChunkStructureSafetyEvidenceProducer.Capability structureSafety =
                policy.exactV4UnboundStructurePolicy()
                        ? CurrentChunkStructureSafetyEvidenceProducer.INSTANCE.capture(
                        level,
                        chunk,
                        binding.cityGateways(),
                        demand,
                        structures,
                        policy.structureTargets(),
                        policy.effectiveStructurePolicyRootSha256()
                ).capability().orElse(null)
                        : null;
        // Coverage is read once and passed on; current() later computes it again and compares
        // roots.
        LocalProtectionCoverageState localCoverage =
                currentLocalProtectionCoverage(binding, pcwp, work);
        List<Cell> classified = classifyCurrentLocalProtection(
                policy.cityOwnershipCells(),
                chunkKey,
                pcwp.protectionMask(),
                localCoverage,
                binding,
                pcwp,
                work
        );
        // No observations exist here, so null is passed and the capability alone supplies the V4
        // facets.
        Result productive = classifyProductiveSafety(
                classified,
                chunkKey,
                structures,
                policy,
                binding,
                level,
                structureSafety,
                null
        );
        // A TreeMap keeps cells in Address order so the root below does not depend on
        // classification order. PROTECTED is written as DTC_ROAD_NETWORK.
        Map<Address, SafetyCell> captured = new TreeMap<>();
        for (Cell cell : productive.cells()) {
            PhysicalEvidenceCellFacts.Protection protection = switch (cell.protection()) {
                case PROTECTED -> PhysicalEvidenceCellFacts.Protection.DTC_ROAD_NETWORK;
                case FOREIGN -> PhysicalEvidenceCellFacts.Protection.FOREIGN;
                case NONE -> PhysicalEvidenceCellFacts.Protection.NONE;
                case UNKNOWN -> PhysicalEvidenceCellFacts.Protection.UNKNOWN;
            };
            PhysicalEvidenceCellFacts.Presence foreign = switch (cell.foreignOverlap()) {
                case PRESENT -> PhysicalEvidenceCellFacts.Presence.PRESENT;
                case ABSENT -> PhysicalEvidenceCellFacts.Presence.ABSENT;
                case UNKNOWN -> PhysicalEvidenceCellFacts.Presence.UNKNOWN;
            };
            if (captured.putIfAbsent(
                    new Address(cell.x(), cell.y(), cell.z()),
                    new SafetyCell(protection, foreign)
            ) != null) {
                throw new IllegalStateException("DUPLICATE_CAPTURED_SAFETY_CELL");
            }
        }
        // Every demanded cell must have exactly one captured entry.
        if (captured.size() != demand.physicalSlice().uniqueCells()) {
            throw new IllegalStateException("INCOMPLETE_CAPTURED_SAFETY_EVIDENCE");
        }
        // Root over all bound roots, the structure capability root or a fixed marker, the census
        // counts and every cell's facts in Address order.
        var rootSha256 = new CanonicalSha256(
                "dtc-road-network:captured-current-chunk-safety-evidence:v3")
                .put(binding.index().canonicalRootSha256())
                .put(worldIdentityRoot)
                .put(worldSeed)
                .put(dimension)
                .put(chunkKey.x())
                .put(chunkKey.z())
                .put(demand.rootSha256())
                .put(pcwp.slice().rootSha256())
                .put(pcwp.protectionMask().rootSha256())
                .put(work.sliceRootSha256())
                .put(policy.rootSha256())
                .put(localCoverage.rootSha256())
                .put(structureSafety == null
                        ? "NO_CURRENT_CHUNK_STRUCTURE_SAFETY_CAPABILITY"
                        : structureSafety.rootSha256())
                .put(structures.declaredStarts())
                .put(structures.declaredReferences())
                .put(captured.size());
        captured.forEach((address, cell) -> rootSha256
                .put(address.x())
                .put(address.y())
                .put(address.z())
                .put(cell.protection().name())
                .put(cell.foreignStructure().name()));
        CapturedSafetyEvidence evidence = new CapturedSafetyEvidence(
                SAFETY_ISSUE,
                binding,
                binding.ready(),
                binding.index(),
                level,
                chunk,
                dimension,
                chunkKey,
                worldSeed,
                worldIdentityRoot,
                demand,
                pcwp,
                work,
                structures,
                policy,
                localCoverage.coverage(),
                localCoverage.rootSha256(),
                structureSafety,
                captured,
                rootSha256.finish()
        );
        // The freshly built evidence must already pass current(), so capture and check agree on
        // the same scope.
        if (!evidence.current()) {
            throw new IllegalStateException("CAPTURED_SAFETY_SCOPE_CHANGED");
        }
        return evidence;
    }

    /**
     * Issues a Result for scoped native evidence: checks live scope, captures census, policy and
     * coverage, classifies, confirms the classification equals the facts recorded in the evidence,
     * then captures everything again and compares before issuing.
     */
    public static Result inspect(
            RoadRuntimePlanBinding.Binding binding,
            CurrentCityGatewaySet cities,
            ServerLevel level,
            LevelChunk chunk,
            ScopedVerifiedNativeChunkEvidence evidence,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        // Evidence must be active, source-authenticated and revalidated at use; the call must run
        // on the server thread; and the package and authorization must be bound to the evidence.
        if (binding == null || cities == null || level == null || chunk == null
                || evidence == null || pcwp == null || work == null
                || !evidence.active()
                || !evidence.nativeSourceAuthenticated()
                || !evidence.useTimeRevalidated()
                || binding.cityGateways() != cities
                || !binding.requireCurrent(level)
                || !cities.requireCurrent(level)
                || chunk.getLevel() != level
                || level.getServer() == null
                || !level.getServer().isSameThread()
                || !currentFullChunk(level, chunk)
                || !level.dimension().location().toString().equals(evidence.dimension())
                || chunk.getPos().x != evidence.chunk().x()
                || chunk.getPos().z != evidence.chunk().z()
                || !exactAuthorizedProtectionSource(evidence, pcwp, work)) {
            throw new IllegalStateException("CURRENT_CHUNK_PROTECTION_SCOPE_UNAVAILABLE");
        }
        NativeStructureSnapshot structures = captureNativeStructures(chunk, evidence.chunk());
        if (!structures.complete()) {
            throw new IllegalStateException("INCOMPLETE_NATIVE_STRUCTURE_CENSUS");
        }
        List<PhysicalEvidenceObservation> observations = evidence.observations();
        // Each cell of the evidence must have an observation.
        if (observations.size() != evidence.cellCount()) {
            throw new IllegalStateException("INCOMPLETE_CURRENT_CHUNK_NATIVE_EVIDENCE");
        }
        List<CityRoadGatewayContractV1.BlockPosition> positions =
                new ArrayList<>(observations.size());
        // Positions keep observation order; the policy hash and the result's cell order follow it.
        for (PhysicalEvidenceObservation observation : observations) {
            if (observation == null || !observation.dimension().equals(evidence.dimension())
                    || !observation.chunk().equals(evidence.chunk())) {
                throw new IllegalStateException("MISBOUND_CURRENT_CHUNK_NATIVE_EVIDENCE");
            }
            positions.add(new CityRoadGatewayContractV1.BlockPosition(
                    observation.x(),
                    observation.y(),
                    observation.z()
            ));
        }
        ExternalSafetyPolicySnapshot policy = captureExternalSafetyPolicy(
                binding,
                level,
                evidence.chunk(),
                positions
        );
        List<Cell> classifiedCities = policy.cityOwnershipCells();
        LocalProtectionCoverageState localCoverage =
                currentLocalProtectionCoverage(binding, pcwp, work);
        List<Cell> classified = classifyCurrentLocalProtection(
                classifiedCities,
                evidence.chunk(),
                pcwp.protectionMask(),
                localCoverage,
                binding,
                pcwp,
                work
        );
        // Observations are passed as the V4 scoped facts, and no structure capability is used.
        Result product = classifyProductiveSafety(
                classified,
                evidence.chunk(),
                structures,
                policy,
                binding,
                level,
                null,
                observations
        );
        // The classification must reproduce the facts already recorded in the observations cell
        // for cell; a mismatch throws instead of issuing a result that differs from the evidence.
        requireRawSafetyAgreement(observations, product.cells());
        // Every capture is repeated and compared; a change between the first capture and this
        // point throws.
        if (!binding.requireCurrent(level)
                || !cities.requireCurrent(level)
                || !evidence.active()
                || !exactAuthorizedProtectionSource(evidence, pcwp, work)
                || !structures.equals(captureNativeStructures(chunk, evidence.chunk()))
                || !localCoverage.rootSha256()
                .equals(currentLocalProtectionCoverage(binding, pcwp, work).rootSha256())
                || !policy.equals(captureExternalSafetyPolicy(
                binding,
                level,
                evidence.chunk(),
                positions
        ))) {
            throw new IllegalStateException("CURRENT_CHUNK_PROTECTION_SCOPE_CHANGED");
        }
        // Only here is RESULT_ISSUE passed, binding the result to these exact source objects and
        // roots.
        return new Result(
                product.cells(),
                product.currentChunkStarts(),
                product.currentChunkReferences(),
                RESULT_ISSUE,
                binding,
                cities,
                level,
                chunk,
                evidence,
                pcwp,
                work,
                structures,
                policy,
                localCoverage.coverage(),
                localCoverage.rootSha256(),
                pcwp.protectionMask().rootSha256(),
                evidence.captureRootSha256(),
                evidence.factsRootSha256()
        );
    }

    /**
     * Replays inspect against the same sources and returns true only if the live world still
     * yields identical cells and counts; each rejection is reported and returns false.
     */
    public static boolean revalidate(
            Result result,
            RoadRuntimePlanBinding.Binding binding,
            CurrentCityGatewaySet cities,
            ServerLevel level,
            LevelChunk chunk,
            ScopedVerifiedNativeChunkEvidence evidence,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        // Source objects must be the same instances recorded in the result.
        if (result == null || binding == null || cities == null || level == null || chunk == null
                || evidence == null || pcwp == null || work == null
                || !result.productivelyIssued()
                || result.sourceBinding != binding
                || binding.cityGateways() != cities
                || result.sourceCities != cities
                || result.sourceLevel != level
                || result.sourceChunk != chunk
                || result.sourceEvidence != evidence
                || result.sourceWork != pcwp
                || result.sourceAuthorization != work) {
            return ownershipReplayRejected(result, "INPUT_BINDING",
                    "exact source identities unavailable or changed");
        }
        try {
            // Captured roots must equal the evidence's and mask's current roots, and scope must
            // still be live.
            if (!evidence.active() || !evidence.nativeSourceAuthenticated()
                    || !evidence.useTimeRevalidated()
                    || !result.captureRootSha256.equals(evidence.captureRootSha256())
                    || !result.factsRootSha256.equals(evidence.factsRootSha256())
                    || !result.protectionMaskRootSha256
                    .equals(pcwp.protectionMask().rootSha256())
                    || !binding.requireCurrent(level)
                    || !exactAuthorizedProtectionSource(evidence, pcwp, work)
                    || !cities.requireCurrent(level)
                    || !currentFullChunk(level, chunk)) {
                return ownershipReplayRejected(result, "LIVE_SCOPE",
                        "captured roots, capability or FULL scope changed");
            }
            List<PhysicalEvidenceObservation> observations = evidence.observations();
            // The count is compared before positions are built, so a grown or shrunk observation
            // list is rejected early.
            if (observations.size() != result.cells.size()) {
                return ownershipReplayRejected(result, "CELL_COUNT", "captured/replay count differs");
            }
            List<CityRoadGatewayContractV1.BlockPosition> positions =
                    new ArrayList<>(observations.size());
            for (PhysicalEvidenceObservation observation : observations) {
                if (observation == null || !observation.dimension().equals(evidence.dimension())
                        || !observation.chunk().equals(evidence.chunk())) {
                    return ownershipReplayRejected(result, "CELL_BINDING", "captured cell scope differs");
                }
                positions.add(new CityRoadGatewayContractV1.BlockPosition(
                        observation.x(), observation.y(), observation.z()));
            }

            // The census must be complete both now and at issue, and equal.
            NativeStructureSnapshot structures = captureNativeStructures(chunk, evidence.chunk());
            if (!structures.complete() || !result.sourceStructures.complete()
                    || !result.sourceStructures.equals(structures)) {
                return ownershipReplayRejected(result, "STRUCTURE_CENSUS",
                        "incomplete or changed native census");
            }

            ExternalSafetyPolicySnapshot policy = captureExternalSafetyPolicy(
                    binding,
                    level,
                    evidence.chunk(),
                    positions
            );
            // The reported detail names both policy roots.
            if (!result.sourcePolicy.equals(policy)) {
                return ownershipReplayRejected(result, "EXTERNAL_POLICY",
                        "before=" + result.sourcePolicy.rootSha256()
                                + ";after=" + policy.rootSha256());
            }
            LocalProtectionCoverageState localCoverage =
                    currentLocalProtectionCoverage(binding, pcwp, work);
            // The coverage root must be unchanged, and stored coverage must still match the
            // current sources.
            if (!result.localProtectionCoverageStateRootSha256
                    .equals(localCoverage.rootSha256())
                    || result.sourceLocalProtectionCoverage != null
                    && !result.sourceLocalProtectionCoverage.matches(
                    binding.bundle(),
                    pcwp,
                    work
            )) {
                return ownershipReplayRejected(result, "LOCAL_COVERAGE",
                        "root or exact coverage source changed");
            }

            List<Cell> classifiedCities = classifyCurrentLocalProtection(
                    policy.cityOwnershipCells(),
                    evidence.chunk(),
                    pcwp.protectionMask(),
                    localCoverage,
                    binding,
                    pcwp,
                    work
            );
            Result recomputed = classifyProductiveSafety(
                    classifiedCities,
                    evidence.chunk(),
                    structures,
                    policy,
                    binding,
                    level,
                    null,
                    observations
            );
            // Same agreement check as inspect; a mismatch throws and is caught below.
            requireRawSafetyAgreement(observations, recomputed.cells());
            // Cell lists compare by record equality in order, so any changed facet or reordering
            // rejects.
            boolean stable = recomputed.cells().equals(result.cells)
                    && recomputed.currentChunkStarts() == result.currentChunkStarts
                    && recomputed.currentChunkReferences()
                    == result.currentChunkReferences()
                    && binding.requireCurrent(level)
                    && cities.requireCurrent(level)
                    && evidence.active();
            // ownershipReplayRejected always returns false, so this returns stable.
            return stable || ownershipReplayRejected(result, "FINAL_REPLAY",
                    "cells, census counts or live binding changed");
        } catch (RuntimeException failure) {
            // Any runtime failure during replay is reported with its class and message and
            // rejected.
            return ownershipReplayRejected(result, "EXCEPTION",
                    failure.getClass().getSimpleName() + ":" + failure.getMessage());
        }
    }

    /**
     * Reports a rejected replay and always returns false.
     */
    private static boolean ownershipReplayRejected(
            Result result,
            String stage,
            String detail
    ) {
        try {
            // The report needs the source slice and manifest; without them nothing is reported.
            if (result != null && result.sourceWork != null
                    && result.sourceBinding != null) {
                PreparedChunkSlice source = result.sourceWork.slice();
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure(
                        "OWNERSHIP_REVALIDATION",
                        stage,
                        detail,
                        result.sourceBinding.bundle().manifest().rootSha256(),
                        source.chunk().x(),
                        source.chunk().z()
                );
            }
        } catch (RuntimeException diagnosticFailure) {
            // Revalidation remains binary; a diagnostic publication fault
            // cannot turn stale authority into authority.
        }
        return false;
    }

    /**
     * Builds the city roster in index order. Contracts are first gathered from profiles by city
     * id, each carrying the root its profile publication names; the same contract object seen
     * twice for one id is accepted, a different one is ambiguous.
     */
    private static List<CityRoadGatewayContractV1> completeRoster(
            CurrentCityGatewaySet cities
    ) {
        Map<String, CityRoadGatewayContractV1> contracts = new HashMap<>();
        for (VerifiedFlatGatewayProfile profile : cities.profiles()) {
            CityRoadGatewayContractV1 contract = cities.exactContract(profile)
                    .orElseThrow(() -> new IllegalStateException("MISSING_CITY_CONTRACT"));
            if (!contract.canonicalRootSha256()
                    .equals(profile.publication().contractRootSha256())) {
                throw new IllegalStateException("CITY_CONTRACT_ROOT_CHANGED");
            }
            CityRoadGatewayContractV1 previous = contracts.putIfAbsent(
                    profile.publication().cityId(),
                    contract
            );
            if (previous != null && previous != contract) {
                throw new IllegalStateException("AMBIGUOUS_CITY_CONTRACT");
            }
        }
        List<CityRoadGatewayContractV1> cityRoster = new ArrayList<>();
        Set<String> rosterCityIds = new HashSet<>();
        // Each index entry must appear once and match a gathered contract by id and root.
        for (GatewayPublicationIndexV1.CityEntry publication : cities.index().cities()) {
            if (!rosterCityIds.add(publication.cityId())) {
                throw new IllegalStateException("DUPLICATE_READY_CITY");
            }
            CityRoadGatewayContractV1 contract = contracts.get(publication.cityId());
            if (contract == null
                    || !publication.contractRootSha256()
                    .equals(contract.canonicalRootSha256())
                    || !publication.cityId().equals(contract.cityPlan().cityId())) {
                throw new IllegalStateException("INCOMPLETE_READY_CITY_ROSTER");
            }
            cityRoster.add(contract);
        }
        // The roster, the gathered contracts and the publications must all have the same size, so
        // no contract is left over and none is missing.
        if (cityRoster.isEmpty() || cityRoster.size() != contracts.size()
                || cityRoster.size() != cities.publications().size()) {
            throw new IllegalStateException("INCOMPLETE_READY_CITY_ROSTER");
        }
        return List.copyOf(cityRoster);
    }

    /**
     * One city's ownership as it affects the chunk: whether the whole chunk is in its mask, plus
     * its volumes that overlap the chunk.
     */
    private static final class CityOwnershipSlice {
        private final CityRoadGatewayContractV1 contract;
        private final boolean wholeChunkProtected;
        private final List<CityRoadGatewayContractV1.BlockBox> localVolumes;

        CityOwnershipSlice(
                CityRoadGatewayContractV1 contract,
                boolean wholeChunkProtected,
                List<CityRoadGatewayContractV1.BlockBox> localVolumes
        ) {
            this.contract = Objects.requireNonNull(contract, "contract");
            this.wholeChunkProtected = wholeChunkProtected;
            this.localVolumes = List.copyOf(localVolumes);
        }
    }

    /**
     * Classifies with no terminal authority, so cells come out PROTECTED or CLEAR only.
     */
    static List<Cell> classifyCities(
            List<CityRoadGatewayContractV1> cities,
            ChunkKey chunk,
            List<CityRoadGatewayContractV1.BlockPosition> cells
    ) {
        return classifyCities(
                cities,
                chunk,
                cells,
                (contract, x, z) -> false
        );
    }

    /**
     * Per-cell ownership classification across the whole roster. A cell that more than one city
     * authorizes as a terminal stays protected.
     */
    static List<Cell> classifyCities(
            List<CityRoadGatewayContractV1> cityContracts,
            ChunkKey chunk,
            List<CityRoadGatewayContractV1.BlockPosition> cells,
            CityColumnAuthority authority
    ) {
        // An empty roster or cell list, a null authority or more than 4,096 cells is refused.
        if (cityContracts == null || cityContracts.isEmpty()
                || chunk == null || cells == null || cells.isEmpty()
                || authority == null
                || cells.size() > 4_096) {
            throw new IllegalArgumentException("INVALID_CITY_PROTECTION_INPUT");
        }
        // Chunk origin in block coordinates; multiplyExact throws on overflow. The far edges are
        // exclusive and kept as long. Chunk -2 gives minX = -32 and chunkMaxX = -16.
        int minX = Math.multiplyExact(chunk.x(), 16);
        int minZ = Math.multiplyExact(chunk.z(), 16);
        long chunkMaxX = minX + 16L;
        long chunkMaxZ = minZ + 16L;
        var chunkPosition = new CityRoadGatewayContractV1.ChunkPosition(chunk.x(), chunk.z());
        Set<String> cityIds = new HashSet<>();
        ArrayList<CityOwnershipSlice> slices = new ArrayList<>(cityContracts.size());
        int localVolumeCount = 0;
        boolean localVolumesComplete = true;
        String sourceDimension = null;
        String sourceWorldRoot = null;
        // All contracts must describe one dimension and world identity; mixing them throws.
        for (CityRoadGatewayContractV1 contract : cityContracts) {
            if (contract == null || !cityIds.add(contract.cityPlan().cityId())) {
                throw new IllegalArgumentException("INCOMPLETE_OR_DUPLICATE_CITY_ROSTER");
            }
            if (sourceDimension == null) {
                sourceDimension = contract.world().dimensionId();
                sourceWorldRoot = contract.world().worldIdentityRootSha256();
            } else if (!sourceDimension.equals(contract.world().dimensionId())
                    || !sourceWorldRoot.equals(contract.world().worldIdentityRootSha256())) {
                throw new IllegalArgumentException("MIXED_CITY_PROTECTION_WORLDS");
            }
            // Whole-chunk ownership comes from the contract's chunk mask.
            boolean wholeChunkProtected = contract.ownership().cityMaskChunks().contains(chunkPosition);
            ArrayList<CityRoadGatewayContractV1.BlockBox> localVolumes = new ArrayList<>();
            for (CityRoadGatewayContractV1.OwnedVolume volume
                    : contract.ownership().exactCitiesOwnedVolumes()) {
                CityRoadGatewayContractV1.BlockBox bounds = volume.bounds();
                // Volumes have exclusive maximum edges; one wholly outside the chunk's x or z
                // range is skipped. A volume ending at x = -32 misses chunk -2, which starts at
                // -32.
                if (bounds.minimumX() >= chunkMaxX || bounds.maximumXExclusive() <= minX
                        || bounds.minimumZ() >= chunkMaxZ || bounds.maximumZExclusive() <= minZ) {
                    continue;
                }
                // The cap counts volumes over all contracts, not per contract.
                if (localVolumeCount == MAX_LOCAL_VOLUMES) {
                    // Too many overlapping volumes: every cell is treated as protected
                    // rather than trusting a truncated list.
                    localVolumesComplete = false;
                    continue;
                }
                localVolumes.add(bounds);
                localVolumeCount++;
            }
            slices.add(new CityOwnershipSlice(contract, wholeChunkProtected, localVolumes));
        }
        ArrayList<Cell> result = new ArrayList<>(cells.size());
        // Each cell must lie inside the chunk.
        for (CityRoadGatewayContractV1.BlockPosition cell : cells) {
            if (cell == null
                    || Math.floorDiv(cell.x(), 16) != chunk.x()
                    || Math.floorDiv(cell.z(), 16) != chunk.z()) {
                throw new IllegalArgumentException("OUTSIDE_CURRENT_CHUNK_PROTECTION_CELL");
            }
            boolean cityProtected = false;
            // A cell is city-protected when any city owns the whole chunk or has a volume
            // containing it.
            if (localVolumesComplete) {
                for (CityOwnershipSlice slice : slices) {
                    boolean protectedByCity = slice.wholeChunkProtected;
                    if (!protectedByCity) {
                        for (CityRoadGatewayContractV1.BlockBox volume : slice.localVolumes) {
                            if (volume.contains(cell)) {
                                protectedByCity = true;
                                break;
                            }
                        }
                    }
                    cityProtected = cityProtected || protectedByCity;
                }
            }
            int authorizedTerminalCount = 0;
            // Terminal authority is asked only for unprotected cells, and every city is counted.
            if (localVolumesComplete && !cityProtected) {
                for (CityOwnershipSlice slice : slices) {
                    if (authority.authorizes(slice.contract, cell.x(), cell.z())) {
                        authorizedTerminalCount++;
                    }
                }
            }
            // Decision: a cut volume list, city ownership or two authorizing cities give
            // PROTECTED; exactly one gives AUTHORIZED_TERMINAL; none gives CLEAR. Protection and
            // foreign facets start UNKNOWN.
            CitiesOwnership ownership = !localVolumesComplete
                    ? CitiesOwnership.PROTECTED
                    : cityProtected || authorizedTerminalCount > 1
                    ? CitiesOwnership.PROTECTED
                    : authorizedTerminalCount == 1
                    ? CitiesOwnership.AUTHORIZED_TERMINAL
                    : CitiesOwnership.CLEAR;
            result.add(new Cell(
                    cell.x(),
                    cell.y(),
                    cell.z(),
                    ownership,
                    Protection.UNKNOWN,
                    ForeignOverlap.UNKNOWN
            ));
        }
        return List.copyOf(result);
    }

    /** Marks cells the mask forbids as protected; every other cell stays unknown. */
    static List<Cell> classifyLocalProtection(
            List<Cell> cities,
            ChunkKey chunk,
            LocalWriteProtectionMask mask
    ) {
        // The mask must be for this chunk, and the probe budget must hold.
        if (cities == null || cities.isEmpty() || cities.size() > 4_096
                || chunk == null || mask == null || !chunk.equals(mask.chunk())) {
            throw new IllegalArgumentException("INVALID_LOCAL_PROTECTION_INPUT");
        }
        if (exceedsLocalProtectionProbeBudget(cities.size(), mask.volumes().size())) {
            throw new IllegalArgumentException("LOCAL_PROTECTION_PROBE_BUDGET_EXCEEDED");
        }
        Set<CityRoadGatewayContractV1.BlockPosition> seen = new HashSet<>();
        ArrayList<Cell> result = new ArrayList<>(cities.size());
        for (Cell city : cities) {
            // Each cell must be in the chunk and appear once.
            if (city == null
                    || Math.floorDiv(city.x(), 16) != chunk.x()
                    || Math.floorDiv(city.z(), 16) != chunk.z()
                    || !seen.add(new CityRoadGatewayContractV1.BlockPosition(
                    city.x(), city.y(), city.z()))) {
                throw new IllegalArgumentException("INVALID_LOCAL_PROTECTION_CELL");
            }
            // Ownership and the foreign facet are carried over unchanged.
            result.add(new Cell(
                    city.x(),
                    city.y(),
                    city.z(),
                    city.citiesOwnership(),
                    mask.forbids(city.x(), city.y(), city.z())
                            ? Protection.PROTECTED
                            : Protection.UNKNOWN,
                    city.foreignOverlap()
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Refines the mask classification using verified coverage: cells outside the mask become NONE
     * only if coverage is verified and matches these exact sources.
     */
    private static List<Cell> classifyCurrentLocalProtection(
            List<Cell> cities,
            ChunkKey chunk,
            LocalWriteProtectionMask mask,
            LocalProtectionCoverageState coverageState,
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        // The mask must be the package's own mask object.
        if (binding == null || pcwp == null || work == null
                || mask != pcwp.protectionMask()) {
            throw new IllegalArgumentException("MISBOUND_LOCAL_PROTECTION_COVERAGE");
        }
        List<Cell> producerClassification =
                classifyLocalProtection(cities, chunk, mask);
        boolean coverageVerified = coverageState != null
                && coverageState.verified()
                && coverageState.coverage()
                .matches(binding.bundle(), pcwp, work);
        return producerClassification.stream()
                .map(cell -> new Cell(
                        cell.x(),
                        cell.y(),
                        cell.z(),
                        cell.citiesOwnership(),
                        classifyLocalProtectionFacet(
                                cell.protection() == Protection.PROTECTED,
                                coverageVerified
                        ),
                        cell.foreignOverlap()
                ))
                .toList();
    }

    /**
     * Mask membership wins; outside the mask, verified coverage gives NONE and unverified coverage
     * gives UNKNOWN.
     */
    static Protection classifyLocalProtectionFacet(
            boolean cellContainedInMask,
            boolean coverageVerified
    ) {
        return cellContainedInMask
                ? Protection.PROTECTED
                : coverageVerified ? Protection.NONE : Protection.UNKNOWN;
    }

    /**
     * Runs the coverage verifier and condenses its outcome into a state with a root. The root
     * covers the manifest, slice, mask and authorization roots, the failure name, the volume
     * counts and the coverage root.
     */
    private static LocalProtectionCoverageState currentLocalProtectionCoverage(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        try {
            LocalProtectionCoverageVerifier.Result verification =
                    new LocalProtectionCoverageVerifier().verify(
                            binding.bundle(),
                            pcwp,
                            work
                    );
            VerifiedLocalProtectionCoverage coverage =
                    verification.coverage().orElse(null);
            String rootSha256 = new CanonicalSha256(
                    "dtc-road-network:current-local-protection-coverage-state:v1"
            )
                    .put(binding.bundle().manifest().rootSha256())
                    .put(pcwp.slice().rootSha256())
                    .put(pcwp.protectionMask().rootSha256())
                    .put(work.sliceRootSha256())
                    .put(verification.failure().name())
                    .put(verification.producerVolumesExamined())
                    .put(verification.projectedVolumes())
                    .put(coverage == null
                            ? "NO_VERIFIED_LOCAL_PROTECTION_COVERAGE"
                            : coverage.rootSha256())
                    .finish();
            // This throw lies inside the try, so the catch below turns a mismatched coverage into
            // the INVALID_BINDING state.
            if (coverage != null
                    && !coverage.matches(binding.bundle(), pcwp, work)) {
                throw new IllegalStateException("MISBOUND_LOCAL_PROTECTION_COVERAGE");
            }
            return new LocalProtectionCoverageState(
                    coverage,
                    verification.failure(),
                    rootSha256
            );
        } catch (RuntimeException malformedCurrentInput) {
            // Every failure gets the same fixed root, so repeated failures compare equal.
            String rootSha256 = new CanonicalSha256(
                    "dtc-road-network:current-local-protection-coverage-state:v1"
            )
                    .put("INVALID_BINDING")
                    .finish();
            return new LocalProtectionCoverageState(
                    null,
                    LocalProtectionCoverageVerifier.Failure.INVALID_BINDING,
                    rootSha256
            );
        }
    }

    /**
     * Negative inputs count as exceeded. Division avoids overflow, and zero volumes are treated as
     * one.
     */
    static boolean exceedsLocalProtectionProbeBudget(
            long demandedCells,
            long protectionVolumes
    ) {
        if (demandedCells < 0L || protectionVolumes < 0L) {
            return true;
        }
        return demandedCells
                > MAX_LOCAL_PROTECTION_CELL_PROBES / Math.max(1L, protectionVolumes);
    }

    static boolean exceedsAuthoredAccessResolutionBudget(
            long demandedCells,
            long consideredFootprints,
            long committedRecordsAndClaims
    ) {
        if (demandedCells < 0L || consideredFootprints < 0L
                || committedRecordsAndClaims < 0L) {
            return true;
        }
        // Zeros are treated as one. The first test makes sure cells times footprints fits within
        // the limit before it is multiplied. For 100 cells, 20 footprints and 83 records: 100 ≤
        // 52,428 and 2,000 ≤ 12,633, so the budget is not exceeded.
        long footprints = Math.max(1L, consideredFootprints);
        long records = Math.max(1L, committedRecordsAndClaims);
        return demandedCells > MAX_AUTHORED_ACCESS_RESOLUTION_PROBES / footprints
                || demandedCells * footprints
                > MAX_AUTHORED_ACCESS_RESOLUTION_PROBES / records;
    }

    /**
     * Marks every cell foreign-present when the census holds any live start or any reference;
     * otherwise every cell stays unknown.
     */
    static Result classifyNativeStructures(
            List<Cell> cities,
            ChunkKey chunk,
            NativeStructureSnapshot snapshot
    ) {
        // Input checks and cell validation as in the other classifiers.
        if (cities == null || cities.isEmpty() || cities.size() > 4_096
                || chunk == null || snapshot == null) {
            throw new IllegalArgumentException("INVALID_NATIVE_STRUCTURE_INPUT");
        }
        Set<CityRoadGatewayContractV1.BlockPosition> seen = new HashSet<>();
        for (Cell cell : cities) {
            if (cell == null
                    || Math.floorDiv(cell.x(), 16) != chunk.x()
                    || Math.floorDiv(cell.z(), 16) != chunk.z()
                    || !seen.add(new CityRoadGatewayContractV1.BlockPosition(
                            cell.x(), cell.y(), cell.z()))) {
                throw new IllegalArgumentException("INVALID_NATIVE_STRUCTURE_CELL");
            }
        }
        // Any reference or live start marks every cell PRESENT; otherwise the foreign facet stays
        // UNKNOWN, since the census alone does not prove absence here.
        boolean foreignObservedCompletely = !snapshot.references().isEmpty()
                || snapshot.starts().values().stream().anyMatch(
                        start -> !start.explicitlyAbsent());
        if (!foreignObservedCompletely) {
            return unknown(cities, snapshot);
        }
        List<Cell> cells = cities.stream()
                .map(cell -> new Cell(
                        cell.x(),
                        cell.y(),
                        cell.z(),
                        cell.citiesOwnership(),
                        cell.protection(),
                        ForeignOverlap.PRESENT
                )).toList();
        // The result carries the declared counts and no issue proof.
        return new Result(
                cells,
                snapshot.declaredStarts(),
                snapshot.declaredReferences()
        );
    }

    /** Combines exact city/local scope with the current no-probe policy; never emits issuance proof. */
    private static Result classifyProductiveSafety(
            List<Cell> cities,
            ChunkKey chunk,
            NativeStructureSnapshot snapshot,
            ExternalSafetyPolicySnapshot policy,
            RoadRuntimePlanBinding.Binding binding,
            ServerLevel level,
            CurrentChunkStructureSafetyEvidenceProducer.Capability exactStructureSafety,
            List<PhysicalEvidenceObservation> v4ScopedExactSafety
    ) {
        // The census must be complete and the binding current.
        if (cities == null || cities.isEmpty() || cities.size() > 4_096
                || chunk == null || snapshot == null || !snapshot.complete()
                || policy == null
                || binding == null || level == null
                || !binding.requireCurrent(level)) {
            throw new IllegalArgumentException("INVALID_PRODUCTIVE_SAFETY_INPUT");
        }
        // A structure capability is accepted only in V4-unbound mode and only while current.
        if (exactStructureSafety != null
                && (!policy.exactV4UnboundStructurePolicy()
                || !exactStructureSafety.current())) {
            throw new IllegalArgumentException(
                    "MISBOUND_CURRENT_CHUNK_STRUCTURE_SAFETY");
        }
        // Observations become a map of V4 facets; captureSafety passes none, which leaves the map
        // empty.
        Map<Address, GateSafety> v4ScopedSafety = v4ScopedExactSafety == null
                ? Map.of()
                : scopedNotBoundSafety(
                        v4ScopedExactSafety,
                        chunk,
                        cities.size()
                );
        // External evidence mapped into this gate's enums.
        Protection policyProtection = switch (policy.evidence().protection()) {
            case CLEAR -> Protection.NONE;
            case BLOCKED -> Protection.FOREIGN;
            case UNKNOWN -> Protection.UNKNOWN;
        };
        ForeignOverlap policyForeign = switch (policy.evidence().foreignInfluence()) {
            case ABSENT -> ForeignOverlap.ABSENT;
            case PRESENT -> ForeignOverlap.PRESENT;
            case UNKNOWN -> ForeignOverlap.UNKNOWN;
        };
        // Always false in V4-unbound mode.
        boolean policyClearsScope =
                currentExternalSafetyFacetsClear(
                        policy.exactV4UnboundStructurePolicy(),
                        policy.evidence()
                )
                        && policyProtection == Protection.NONE
                        && policyForeign == ForeignOverlap.ABSENT;
        // True when the chunk has any reference or any live start.
        boolean foreignObservedCompletely = !snapshot.references().isEmpty()
                || snapshot.starts().values().stream().anyMatch(
                        start -> !start.explicitlyAbsent()
                );
        Set<CityRoadGatewayContractV1.BlockPosition> seen = new HashSet<>();
        ArrayList<Cell> result = new ArrayList<>(cities.size());
        for (Cell cell : cities) {
            if (cell == null
                    || Math.floorDiv(cell.x(), 16) != chunk.x()
                    || Math.floorDiv(cell.z(), 16) != chunk.z()
                    || !seen.add(new CityRoadGatewayContractV1.BlockPosition(
                            cell.x(), cell.y(), cell.z()))) {
                throw new IllegalArgumentException("MISBOUND_PRODUCTIVE_SAFETY_CELL");
            }
            GateSafety cellSafety = null;
            // In V4-unbound mode each cell takes its V4 facets from the capability or the
            // observation map; a missing entry gives UNKNOWN for both.
            if (policy.exactV4UnboundStructurePolicy()) {
                if (exactStructureSafety != null) {
                    CurrentChunkStructureSafetyEvidenceProducer.CellDisposition disposition =
                            exactStructureSafety.dispositionAt(
                                    cell.x(),
                                    cell.y(),
                                    cell.z()
                            );
                    if (disposition != null) {
                        Protection protection = switch (disposition.protection()) {
                            case BLOCKED -> Protection.FOREIGN;
                            case UNKNOWN -> Protection.UNKNOWN;
                        };
                        ForeignOverlap foreign = switch (disposition.foreignInfluence()) {
                            case ABSENT -> ForeignOverlap.ABSENT;
                            case PRESENT -> ForeignOverlap.PRESENT;
                            case UNKNOWN -> ForeignOverlap.UNKNOWN;
                        };
                        cellSafety = new GateSafety(protection, foreign);
                    }
                } else {
                    cellSafety = v4ScopedSafety.get(new Address(
                            cell.x(),
                            cell.y(),
                            cell.z()
                    ));
                }
                if (cellSafety == null) {
                    cellSafety = new GateSafety(
                            Protection.UNKNOWN,
                            ForeignOverlap.UNKNOWN
                    );
                }
            }
            // Combines local protection with the policy facet; in V4-unbound mode only a FOREIGN
            // V4 facet can override the local one.
            Protection protection = combineIndependentProtection(
                    cell.protection(),
                    policyProtection,
                    policy.exactV4UnboundStructurePolicy(),
                    policy.exactV4UnboundStructurePolicy()
                            && cellSafety.protection() == Protection.FOREIGN
            );
            // Outside V4 mode any structure in the chunk marks every cell PRESENT; with none, the
            // policy facet decides.
            ForeignOverlap foreign = policy.exactV4UnboundStructurePolicy()
                    ? cellSafety.foreignOverlap()
                    : foreignObservedCompletely
                    ? ForeignOverlap.PRESENT
                    : policyForeign;
            // Clearing is tried only outside V4 mode, in a chunk with structures, for a cell not
            // locally protected, and only when the policy clears the scope.
            if (!policy.exactV4UnboundStructurePolicy()
                    && foreignObservedCompletely
                    && protection != Protection.PROTECTED
                    && policyClearsScope) {
                // A cell inside a live piece gets PROTECTED_PIECE and can never be cleared.
                boolean insideForeignPiece = snapshot.starts().values().stream()
                        .filter(start -> !start.explicitlyAbsent())
                        .flatMap(start -> start.pieces().stream())
                        .anyMatch(piece -> piece.contains(
                                cell.x(),
                                cell.y(),
                                cell.z()
                        ));
                Optional<AuthoredAccessResolution> authoredAccess =
                        resolveCommittedAuthoredAccess(
                                binding,
                                level,
                                chunk,
                                snapshot,
                                policy,
                                cities.size(),
                                cell.x(),
                                cell.y(),
                                cell.z()
                        );
                ExactStructureCellDisposition disposition =
                        insideForeignPiece
                                ? ExactStructureCellDisposition.PROTECTED_PIECE
                                : authoredAccess.isPresent()
                                ? ExactStructureCellDisposition.AUTHORED_ACCESS_CLEAR
                                : ExactStructureCellDisposition.UNKNOWN;
                if (authoredAccess.isPresent()) {
                    AuthoredAccessResolution access = authoredAccess.orElseThrow();
                    // The two trailing true values are passed as the currency flags because
                    // resolveCommittedAuthoredAccess already checked that the targets are current.
                    if (exactAuthoredAccessClearsForeignPresence(
                            disposition,
                            access.evidence(),
                            cell.x(),
                            cell.y(),
                            cell.z(),
                            binding.ready().indexRootSha256(),
                            binding.ready().generationRootSha256(),
                            policy.structureTargets().resourceReloadRevision(),
                            policy.structureTargets().resourcePairRootSha256(),
                            policy.effectiveStructurePolicyRootSha256(),
                            access.expectedAccessCorridorRootSha256(),
                            access.footprint(),
                            snapshot,
                            true,
                            true
                    )) {
                        // Only a full match turns the foreign facet ABSENT; protection is not
                        // changed here.
                        foreign = ForeignOverlap.ABSENT;
                    }
                }
            }
            result.add(new Cell(
                    cell.x(),
                    cell.y(),
                    cell.z(),
                    cell.citiesOwnership(),
                    protection,
                    foreign
            ));
        }
        // Unissued; inspect wraps these cells in an issued result.
        return new Result(
                result,
                snapshot.declaredStarts(),
                snapshot.declaredReferences()
        );
    }

    /**
     * Local protection wins, then V4 per-cell foreign structure; otherwise both facets must be
     * clear for NONE.
     */
    static Protection combineIndependentProtection(
            Protection current,
            Protection policy,
            boolean exactCurrentV4Policy,
            boolean v4ScopedForeignStructure
    ) {
        // Null facets are refused.
        if (current == null || policy == null) {
            throw new IllegalArgumentException("INCOMPLETE_PROTECTION_COMPOSITION");
        }
        if (current == Protection.PROTECTED) {
            return Protection.PROTECTED;
        }
        // Example combinations: (NONE, FOREIGN, false, false) gives FOREIGN; (NONE, UNKNOWN,
        // false, false) gives UNKNOWN; in V4 mode (UNKNOWN, NONE, true, false) returns UNKNOWN
        // because the policy facet is not consulted.
        if (v4ScopedForeignStructure) {
            return Protection.FOREIGN;
        }
        if (exactCurrentV4Policy) {
            return current;
        }
        if (current == Protection.FOREIGN || policy == Protection.FOREIGN) {
            return Protection.FOREIGN;
        }
        if (current == Protection.UNKNOWN || policy == Protection.UNKNOWN) {
            return Protection.UNKNOWN;
        }
        // Here current is NONE; a NONE policy gives NONE, and a PROTECTED policy facet gives
        // UNKNOWN.
        return current == Protection.NONE && policy == Protection.NONE
                ? Protection.NONE
                : Protection.UNKNOWN;
    }

    /**
     * Turns each observation into V4 facets by position; DTC_CITIES and DTC_ROAD_NETWORK both
     * become PROTECTED. The count must equal the demanded cells, and each must be in the chunk and
     * unique.
     */
    private static Map<Address, GateSafety> scopedNotBoundSafety(
            List<PhysicalEvidenceObservation> observations,
            ChunkKey chunk,
            int demandedCells
    ) {
        if (observations == null || observations.size() != demandedCells
                || demandedCells < 1 || demandedCells > 4_096) {
            throw new IllegalArgumentException("INCOMPLETE_SCOPED_STRUCTURE_SAFETY");
        }
        Map<Address, GateSafety> result = new HashMap<>();
        for (PhysicalEvidenceObservation observation : observations) {
            if (observation == null
                    || Math.floorDiv(observation.x(), 16) != chunk.x()
                    || Math.floorDiv(observation.z(), 16) != chunk.z()) {
                throw new IllegalArgumentException("MISBOUND_SCOPED_STRUCTURE_SAFETY");
            }
            Protection protection = switch (observation.facts().protection()) {
                case NONE -> Protection.NONE;
                case DTC_CITIES, DTC_ROAD_NETWORK -> Protection.PROTECTED;
                case FOREIGN -> Protection.FOREIGN;
                case UNKNOWN -> Protection.UNKNOWN;
            };
            ForeignOverlap foreign = switch (observation.facts().foreignStructure()) {
                case ABSENT -> ForeignOverlap.ABSENT;
                case PRESENT -> ForeignOverlap.PRESENT;
                case UNKNOWN -> ForeignOverlap.UNKNOWN;
            };
            if (result.putIfAbsent(
                    new Address(observation.x(), observation.y(), observation.z()),
                    new GateSafety(protection, foreign)
            ) != null) {
                throw new IllegalArgumentException(
                        "DUPLICATE_SCOPED_STRUCTURE_SAFETY_CELL");
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Copies cells with the foreign facet set to UNKNOWN and the other facets kept.
     */
    private static Result unknown(
            List<Cell> cities,
            NativeStructureSnapshot snapshot
    ) {
        List<Cell> result = cities.stream()
                .map(cell -> new Cell(
                        cell.x(),
                        cell.y(),
                        cell.z(),
                        cell.citiesOwnership(),
                        cell.protection(),
                        ForeignOverlap.UNKNOWN
                )).toList();
        return new Result(
                result,
                snapshot.declaredStarts(),
                snapshot.declaredReferences()
        );
    }

    /**
     * The slice and mask must belong to the evidence's dimension and chunk, the slice must name
     * the mask's root and the work the slice's root. Any runtime exception means false.
     */
    private static boolean exactAuthorizedProtectionSource(
            ScopedVerifiedNativeChunkEvidence evidence,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        try {
            return pcwp.slice().dimension().equals(evidence.dimension())
                    && pcwp.slice().chunk().equals(evidence.chunk())
                    && pcwp.protectionMask().dimension().equals(evidence.dimension())
                    && pcwp.protectionMask().chunk().equals(evidence.chunk())
                    && pcwp.slice().protectionMaskRootSha256()
                    .equals(pcwp.protectionMask().rootSha256())
                    && work.dimension().equals(evidence.dimension())
                    && work.chunk().equals(evidence.chunk())
                    && work.sliceRootSha256().equals(pcwp.slice().rootSha256());
        } catch (RuntimeException malformedCurrentInput) {
            return false;
        }
    }

    /** Binds local protection and authorization to the dimension and chunk of the demand. */
    private static boolean exactAuthorizedProtectionSource(
            ReopenedNativeCurrentChunkDemand demand,
            PreparedChunkWorkPackage pcwp,
            AuthorizedChunkWork work
    ) {
        // Same checks as the evidence variant, with the demand's dimension and chunk as the
        // reference.
        try {
            return demand.dimension().equals(pcwp.slice().dimension())
                    && demand.chunk().equals(pcwp.slice().chunk())
                    && demand.dimension().equals(pcwp.protectionMask().dimension())
                    && demand.chunk().equals(pcwp.protectionMask().chunk())
                    && pcwp.slice().protectionMaskRootSha256()
                    .equals(pcwp.protectionMask().rootSha256())
                    && work.dimension().equals(demand.dimension())
                    && work.chunk().equals(demand.chunk())
                    && work.sliceRootSha256().equals(pcwp.slice().rootSha256());
        } catch (RuntimeException malformedCurrentInput) {
            return false;
        }
    }

    /**
     * Converts the cells into observation vocabulary and removes one entry per observation. A cell
     * whose observation says DTC_CITIES fails, since PROTECTED maps to DTC_ROAD_NETWORK here.
     * Leftover entries mean observations missed cells.
     */
    private static void requireRawSafetyAgreement(
            List<PhysicalEvidenceObservation> observations,
            List<Cell> cells
    ) {
        if (observations == null || cells == null || observations.size() != cells.size()) {
            throw new IllegalStateException("INCOMPLETE_CAPTURED_SAFETY_AGREEMENT");
        }
        Map<Address, SafetyCell> expected = new HashMap<>();
        for (Cell cell : cells) {
            PhysicalEvidenceCellFacts.Protection protection = switch (cell.protection()) {
                case PROTECTED -> PhysicalEvidenceCellFacts.Protection.DTC_ROAD_NETWORK;
                case FOREIGN -> PhysicalEvidenceCellFacts.Protection.FOREIGN;
                case NONE -> PhysicalEvidenceCellFacts.Protection.NONE;
                case UNKNOWN -> PhysicalEvidenceCellFacts.Protection.UNKNOWN;
            };
            PhysicalEvidenceCellFacts.Presence foreign = switch (cell.foreignOverlap()) {
                case PRESENT -> PhysicalEvidenceCellFacts.Presence.PRESENT;
                case ABSENT -> PhysicalEvidenceCellFacts.Presence.ABSENT;
                case UNKNOWN -> PhysicalEvidenceCellFacts.Presence.UNKNOWN;
            };
            if (expected.putIfAbsent(
                    new Address(cell.x(), cell.y(), cell.z()),
                    new SafetyCell(protection, foreign)
            ) != null) {
                throw new IllegalStateException("DUPLICATE_CAPTURED_SAFETY_AGREEMENT");
            }
        }
        for (PhysicalEvidenceObservation observation : observations) {
            SafetyCell safety = expected.remove(new Address(
                    observation.x(),
                    observation.y(),
                    observation.z()
            ));
            if (safety == null
                    || observation.facts().protection() != safety.protection()
                    || observation.facts().foreignStructure() != safety.foreignStructure()) {
                throw new IllegalStateException("CAPTURED_SAFETY_FACTS_CHANGED");
            }
        }
        if (!expected.isEmpty()) {
            throw new IllegalStateException("INCOMPLETE_CAPTURED_SAFETY_AGREEMENT");
        }
    }

    /**
     * Bounded census of the chunk's native structure starts and references; any irregularity yields
     * an incomplete snapshot.
     */
    private static NativeStructureSnapshot captureNativeStructures(
            LevelChunk chunk,
            ChunkKey chunkKey
    ) {
        // Declared outside the try so the catch can report the counts reached so far.
        int declaredStarts = 0;
        int declaredReferences = 0;
        try {
            // Requires a live FULL chunk on the server thread.
            if (chunk == null || !(chunk.getLevel() instanceof ServerLevel level)
                    || !currentFullChunk(level, chunk)) {
                return NativeStructureSnapshot.incomplete(0, 0);
            }
            Map<Structure, StructureStart> starts = chunk.getAllStarts();
            Map<Structure, LongSet> references = chunk.getAllReferences();
            if (starts == null || references == null) {
                return NativeStructureSnapshot.incomplete(0, 0);
            }
            Registry<Structure> registry = level.registryAccess()
                    .registry(Registries.STRUCTURE).orElse(null);
            if (registry == null) {
                return NativeStructureSnapshot.incomplete(0, 0);
            }

            // More than 512 starts or references makes boundedSize throw, which the catch turns
            // into an incomplete snapshot.
            declaredStarts = boundedSize(starts);
            // The references map is only size-checked here; the counted total is the sum of each
            // set's size below.
            boundedSize(references);
            Map<Object, NativeStart> exactStarts = new HashMap<>();
            int pieceCount = 0;
            for (Map.Entry<Structure, StructureStart> startCapture : starts.entrySet()) {
                Structure key = startCapture == null ? null : startCapture.getKey();
                StructureStart start = startCapture == null ? null : startCapture.getValue();
                if (key == null || start == null) {
                    return NativeStructureSnapshot.incomplete(
                            declaredStarts,
                            declaredReferences
                    );
                }
                // The key must round-trip through the registry.
                ResourceLocation id = registry.getKey(key);
                if (id == null || registry.get(id) != key) {
                    return NativeStructureSnapshot.incomplete(
                            declaredStarts,
                            declaredReferences
                    );
                }
                String registeredId = id.toString();
                NativeStart normalized;
                // INVALID_START entries count as explicit absence.
                if (start == StructureStart.INVALID_START) {
                    normalized = new NativeStart(
                            key,
                            registeredId,
                            chunkKey,
                            true,
                            null,
                            List.of()
                    );
                } else {
                    ChunkPos startPos = start.getChunkPos();
                    List<StructurePiece> nativePieces = start.getPieces();
                    BoundingBox startBox = start.getBoundingBox();
                    // A live start must be valid, belong to the key, start in this chunk, and have
                    // pieces and a box; a start held here for another chunk makes the census
                    // incomplete.
                    if (!start.isValid() || start.getStructure() != key
                            || startPos == null
                            || startPos.x != chunkKey.x()
                            || startPos.z != chunkKey.z()
                            || nativePieces == null || nativePieces.isEmpty()
                            || startBox == null) {
                        return NativeStructureSnapshot.incomplete(
                                declaredStarts,
                                declaredReferences
                        );
                    }
                    // Pieces are totalled across all starts; past 4,096 the census is incomplete.
                    pieceCount = Math.addExact(pieceCount, nativePieces.size());
                    if (pieceCount > MAX_NATIVE_STRUCTURE_PIECES) {
                        return NativeStructureSnapshot.incomplete(
                                declaredStarts,
                                declaredReferences
                        );
                    }
                    NativeBox boundedStart = box(startBox);
                    List<NativeBox> pieces = new ArrayList<>(nativePieces.size());
                    for (StructurePiece piece : nativePieces) {
                        if (piece == null || piece.getBoundingBox() == null) {
                            return NativeStructureSnapshot.incomplete(
                                    declaredStarts,
                                    declaredReferences
                            );
                        }
                        NativeBox boundedPiece = box(piece.getBoundingBox());
                        // Every piece must lie inside its start's box.
                        if (!boundedStart.contains(boundedPiece)) {
                            return NativeStructureSnapshot.incomplete(
                                    declaredStarts,
                                    declaredReferences
                            );
                        }
                        pieces.add(boundedPiece);
                    }
                    normalized = new NativeStart(
                            key,
                            registeredId,
                            new ChunkKey(startPos.x, startPos.z),
                            false,
                            boundedStart,
                            pieces
                    );
                }
                // A repeated key makes the census incomplete.
                if (exactStarts.putIfAbsent(key, normalized) != null) {
                    return NativeStructureSnapshot.incomplete(
                            declaredStarts,
                            declaredReferences
                    );
                }
            }

            // Each reference pairs the structure key with the chunk decoded from a packed long by
            // ChunkPos.getX and getZ.
            Set<NativeReference> exactReferences = new HashSet<>();
            for (Map.Entry<Structure, LongSet> referenceCapture : references.entrySet()) {
                Structure referenceKey = referenceCapture == null
                        ? null : referenceCapture.getKey();
                LongSet packedChunks = referenceCapture == null
                        ? null : referenceCapture.getValue();
                if (referenceKey == null || packedChunks == null) {
                    return NativeStructureSnapshot.incomplete(
                            declaredStarts,
                            declaredReferences
                    );
                }
                int refs = packedChunks.size();
                // Per-structure and cumulative limits, written as subtraction to avoid overflow:
                // 500 already counted plus 20 more fails because 500 > 492.
                if (refs < 0 || refs > MAX_NATIVE_STRUCTURE_ENTRIES
                        || declaredReferences > MAX_NATIVE_STRUCTURE_ENTRIES - refs) {
                    return NativeStructureSnapshot.incomplete(
                            declaredStarts,
                            declaredReferences
                    );
                }
                declaredReferences += refs;
                int seen = 0;
                // Counts iterated elements to confirm the size the set reported.
                for (LongIterator it = packedChunks.iterator(); it.hasNext(); seen++) {
                    long packed = it.nextLong();
                    if (!exactReferences.add(new NativeReference(
                            referenceKey,
                            new ChunkKey(ChunkPos.getX(packed), ChunkPos.getZ(packed))
                    ))) {
                        return NativeStructureSnapshot.incomplete(
                                declaredStarts,
                                declaredReferences
                        );
                    }
                }
                if (seen != refs) {
                    return NativeStructureSnapshot.incomplete(
                            declaredStarts,
                            declaredReferences
                    );
                }
            }
            // Final counts must equal the declared counts.
            if (starts.size() != declaredStarts
                    || exactReferences.size() != declaredReferences) {
                return NativeStructureSnapshot.incomplete(
                        declaredStarts,
                        declaredReferences
                );
            }
            // The chunk must still be live FULL after reading.
            if (!currentFullChunk(level, chunk)) {
                return NativeStructureSnapshot.incomplete(
                        declaredStarts,
                        declaredReferences
                );
            }
            // Only this return supplies the completeness marker.
            return new NativeStructureSnapshot(
                    exactStarts,
                    exactReferences,
                    declaredStarts,
                    declaredReferences,
                    SNAPSHOT_COMPLETENESS_ISSUE
            );
        } catch (RuntimeException malformedNativeMetadata) {
            // Any runtime exception gives an incomplete snapshot with the counts reached.
            return NativeStructureSnapshot.incomplete(
                    declaredStarts,
                    declaredReferences
            );
        }
    }

    /** Product-safety capture additionally requires the same live FULL chunk, not merely loaded data. */
    private static boolean currentFullChunk(ServerLevel level, LevelChunk chunk) {
        // The chunk must belong to this level, the call must run on the server thread, and the
        // level must still be the server's level for its dimension.
        if (level == null || chunk == null
                || chunk.getLevel() != level
                || level.getServer() == null
                || !level.getServer().isSameThread()
                || level.getServer().getLevel(level.dimension()) != level) {
            return false;
        }
        // Visible and updating holders must be the same object with no load in progress, the
        // holder's FULL slot and getChunkNow must return this exact chunk, and the chunk's status
        // must be FULL or later.
        long packed = chunk.getPos().toLong();
        ChunkHolder visible = level.getChunkSource().chunkMap
                .getVisibleChunkIfPresent(packed);
        ChunkHolder updating = level.getChunkSource().chunkMap
                .getUpdatingChunkIfPresent(packed);
        FullChunkStatus status = chunk.getFullStatus();
        return visible != null
                && visible == updating
                && visible.currentlyLoading == null
                && visible.getChunkIfPresent(ChunkStatus.FULL) == chunk
                && level.getChunkSource().getChunkNow(
                chunk.getPos().x, chunk.getPos().z) == chunk
                && status != null && status.isOrAfter(FullChunkStatus.FULL);
    }

    /**
     * Copies the bounds unchanged; both ends stay inclusive.
     */
    private static NativeBox box(BoundingBox box) {
        return new NativeBox(
                box.minX(),
                box.minY(),
                box.minZ(),
                box.maxX(),
                box.maxY(),
                box.maxZ()
        );
    }

    /**
     * Throws on null or a size outside 0..512.
     */
    private static int boundedSize(Map<?, ?> values) {
        if (values == null) {
            throw new IllegalStateException("MISSING_NATIVE_STRUCTURE_METADATA");
        }
        int size = values.size();
        if (size < 0 || size > MAX_NATIVE_STRUCTURE_ENTRIES) {
            throw new IllegalStateException("NATIVE_STRUCTURE_METADATA_BUDGET_EXCEEDED");
        }
        return size;
    }
}
