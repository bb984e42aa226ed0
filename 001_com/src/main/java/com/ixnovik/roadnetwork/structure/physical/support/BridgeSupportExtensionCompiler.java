/*
 * Turns each accepted bridge support profile into a vertical run of pier blocks between a column's
 * physical foundation and its bearing level, grouped by chunk. compile first snapshots the
 * identity of all three inputs. Preflight then checks the caps and the index pairing of columns
 * and profiles, and resolves each needed source chunk from the plan. compile indexes those chunks
 * by cell, walks each profile to emit claims, and reconciles the Counters and snapshots against
 * the preflight totals before issuing a plan. Every Abort, arithmetic overflow or other runtime
 * error becomes a rejection whose receipt carries the counters reached so far.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Pure compiler from authoritative foundations, prepared bearing demands, and
 * verified profiles to deterministic bridge-pier extension claims.
 *
 * <p>The compiler rebuilds every physical-source and extension index, checks
 * resource limits during enumeration, verifies demand/profile/source identity
 * after derivation, and returns a complete plan or a typed rejection.
 */
public final class BridgeSupportExtensionCompiler {

    /** Token that only this compiler can hand to {@link BridgeSupportExtensionPlan#issue}. */
    static final class ExtensionIssueProof implements BridgeSupportExtensionPlan.IssueProof {
        /**
         * The private constructor keeps classes outside this compiler from creating the proof, so
         * instances of this nested type come only from ISSUE_PROOF below.
         */
        private ExtensionIssueProof() {
        }
    }

    /**
     * The single proof instance, handed to BridgeSupportExtensionPlan.issue only on the success
     * path of compile.
     */
    private static final ExtensionIssueProof ISSUE_PROOF = new ExtensionIssueProof();

    /** Compiles one invocation under {@link BridgeSupportExtensionLimits#defaults()}. */
    public BridgeSupportExtensionResult compile(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile) {
        // Delegates to the four-argument overload, so default limits and caller limits go through
        // the same checks and produce the same kind of receipt.
        return compile(plan, demand, profile, BridgeSupportExtensionLimits.defaults());
    }

    /** Compiles one invocation under caller-provided deterministic limits. */
    public BridgeSupportExtensionResult compile(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile,
            BridgeSupportExtensionLimits limits) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(limits, "limits");
        // The snapshots are taken before any work so the reconciliation at the end can detect a
        // plan, demand or profile whose roots or counts changed while compiling. They sit outside
        // the try, so an exception while capturing them propagates instead of becoming a
        // rejection.
        PlanIdentity planIdentity = PlanIdentity.capture(plan);
        DemandIdentity demandIdentity = DemandIdentity.capture(demand);
        ProfileIdentity profileIdentity = ProfileIdentity.capture(profile);
        // Counters is created outside the try so every catch block can still report its partial
        // values in the rejection receipt.
        Counters counters = new Counters();
        try {
            // Preflight aborts before any per-claim work when a cap is exceeded or the pairing is
            // broken. It also fixes the expected totals that the loops below must reproduce
            // exactly.
            Preflight preflight = preflight(plan, demand, profile, limits, counters);

            // Builds a cell index of the physical plan only for chunks that hold a profiled
            // column. Iterating the TreeMap keeps the visiting order, and so the sequence of work
            // charges, deterministic.
            TreeMap<ChunkAddress, IndexedPhysicalChunk> physicalChunks = new TreeMap<>();
            for (Map.Entry<ChunkAddress, PhysicalStructureChunk> entry : preflight.sourceChunks.entrySet()) {
                counters.sourceChunksExamined = Math.addExact(counters.sourceChunksExamined, 1);
                ChunkAddress address = entry.getKey();
                PhysicalStructureChunk source = entry.getValue();
                // The slice returned for an address must report that same dimension and chunk, or
                // its claims would be indexed under the wrong address.
                if (!address.dimension.equals(source.dimension()) || !address.chunk.equals(source.chunk())) {
                    throw abort(BridgeSupportExtensionFailure.INPUT_INDEX_MISMATCH, address.canonicalToken());
                }
                // Keys carry no dimension because every claim in this map belongs to one chunk of
                // one dimension.
                TreeMap<LocalCell, PhysicalStructureClaim> claims = new TreeMap<>();
                for (PhysicalStructureClaim claim : source.claims()) {
                    charge(counters, limits, 1);
                    counters.sourceClaimsExamined = Math.addExact(counters.sourceClaimsExamined, 1);
                    PreparedBlockWrite write = claim.write();
                    // Each claim must lie inside its own chunk, and no two claims may share a
                    // cell. putIfAbsent returns the earlier claim on a duplicate, which aborts
                    // with INPUT_INDEX_MISMATCH.
                    if (!address.chunk.equals(ChunkKey.containing(write.x(), write.z()))
                            || claims.putIfAbsent(new LocalCell(write.x(), write.y(), write.z()), claim) != null) {
                        throw abort(BridgeSupportExtensionFailure.INPUT_INDEX_MISMATCH, address.canonicalToken());
                    }
                }
                physicalChunks.put(address, new IndexedPhysicalChunk(source, claims));
            }

            // claimsByCell spans every dimension and column, so it catches overlaps between
            // columns. extensionsByAddress groups the same claims per output chunk in insertion
            // order.
            TreeMap<GlobalCell, BridgeSupportExtensionClaim> claimsByCell = new TreeMap<>();
            TreeMap<ChunkAddress, List<BridgeSupportExtensionClaim>> extensionsByAddress = new TreeMap<>();
            for (BridgeSupportColumnProfile accepted : profile.profiles()) {
                charge(counters, limits, 1);
                counters.profilesExamined = Math.addExact(counters.profilesExamined, 1);
                BridgeSupportProbeColumn column = accepted.sourceColumn();
                ChunkAddress address = new ChunkAddress(column.dimension(), column.chunk());
                // Preflight resolved a slice for every column's chunk, so a miss here means the
                // two passes disagree about the plan.
                IndexedPhysicalChunk indexed = physicalChunks.get(address);
                if (indexed == null) {
                    throw abort(BridgeSupportExtensionFailure.SOURCE_CHUNK_MISSING, address.canonicalToken());
                }
                // The foundation is the physical claim at the column's foundation height. It must
                // exist and must agree with the column field by field.
                PhysicalStructureClaim foundation = indexed.claims.get(
                        new LocalCell(column.x(), column.foundationY(), column.z()));
                if (foundation == null) {
                    throw abort(BridgeSupportExtensionFailure.FOUNDATION_CLAIM_MISSING, column.rootSha256());
                }
                if (!matchesFoundation(foundation, column)) {
                    throw abort(BridgeSupportExtensionFailure.FOUNDATION_PROVENANCE_MISMATCH, column.rootSha256());
                }
                counters.foundationsMatched = Math.addExact(counters.foundationsMatched, 1);
                // The bearing cell gets no extension claim, but it must also be free of physical
                // plan claims. A claim there aborts with BEARING_PLAN_CONFLICT, naming the global
                // cell.
                if (indexed.claims.containsKey(new LocalCell(column.x(), accepted.bearingY(), column.z()))) {
                    throw abort(
                            BridgeSupportExtensionFailure.BEARING_PLAN_CONFLICT,
                            cellToken(column.dimension(), column.x(), accepted.bearingY(), column.z()));
                }
                counters.bearingsChecked = Math.addExact(counters.bearingsChecked, 1);

                // Counts the cells emitted for this profile so they can be compared with the
                // declared extensionCellCount after the loop.
                int emitted = 0;
                // Walks down from just below the foundation to just above the bearing, both ends
                // exclusive. For foundationY 64 and bearingY 60 it emits y 63, 62 and 61, which is
                // three cells, matching preflight's rule (64 - 60) - 1. When bearingY is
                // foundationY - 1, nothing is emitted. The long counter keeps foundationY - 1 from
                // wrapping to Integer.MAX_VALUE when foundationY is Integer.MIN_VALUE.
                for (long rawY = (long) column.foundationY() - 1L; rawY > accepted.bearingY(); rawY--) {
                    int y = Math.toIntExact(rawY);
                    LocalCell localCell = new LocalCell(column.x(), y, column.z());
                    // An extension cell that the physical plan already holds aborts the compile;
                    // it is never overwritten.
                    if (indexed.claims.containsKey(localCell)) {
                        throw abort(
                                BridgeSupportExtensionFailure.EXTENSION_PLAN_CONFLICT,
                                cellToken(column.dimension(), column.x(), y, column.z()));
                    }
                    // Each extension cell is a full-block bridge pier write in the SUPPORT phase,
                    // the same phase and material that matchesFoundation demands of the
                    // foundation.
                    PreparedBlockWrite write = new PreparedBlockWrite(
                            column.x(), y, column.z(),
                            WritePhase.SUPPORT,
                            MaterialSlot.fullBlock(MaterialRole.BRIDGE_PIER));
                    BridgeSupportExtensionClaim claim =
                            new BridgeSupportExtensionClaim(foundation, accepted, write);
                    // Charges two work units per extension cell. On success, the sum of all
                    // charges must equal preflight's requiredWork.
                    charge(counters, limits, 2);
                    GlobalCell globalCell = new GlobalCell(column.dimension(), column.x(), y, column.z());
                    // Preflight rejects only repeats of dimension, x, z and foundation height. Two
                    // columns at one x and z with different foundations can therefore arrive here
                    // with overlapping ranges, and the global map reports that as
                    // DUPLICATE_EXTENSION_CELL.
                    if (claimsByCell.putIfAbsent(globalCell, claim) != null) {
                        throw abort(
                                BridgeSupportExtensionFailure.DUPLICATE_EXTENSION_CELL,
                                globalCell.canonicalToken());
                    }
                    extensionsByAddress.computeIfAbsent(address, ignored -> new ArrayList<>()).add(claim);
                    counters.extensionClaimsPrepared = Math.addExact(counters.extensionClaimsPrepared, 1);
                    emitted = Math.addExact(emitted, 1);
                }
                // The loop must have produced exactly the count the profile declared; otherwise
                // the result is OUTPUT_INVARIANT_MISMATCH.
                if (emitted != accepted.extensionCellCount()) {
                    throw abort(
                            BridgeSupportExtensionFailure.OUTPUT_INVARIANT_MISMATCH, column.rootSha256());
                }
            }

            // The TreeMap yields chunks in dimension-then-chunk order. A chunk with no cells never
            // appears, because an entry is created only when a claim is added.
            ArrayList<BridgeSupportExtensionChunk> outputChunks = new ArrayList<>(extensionsByAddress.size());
            for (Map.Entry<ChunkAddress, List<BridgeSupportExtensionClaim>> entry
                    : extensionsByAddress.entrySet()) {
                charge(counters, limits, 1);
                // Each output chunk receives its claims in profile order and, within a profile, in
                // descending y, together with the per-chunk cap.
                outputChunks.add(new BridgeSupportExtensionChunk(
                        entry.getKey().dimension,
                        entry.getKey().chunk,
                        entry.getValue(),
                        limits.maxClaimsPerChunk()));
                counters.outputChunksCompiled = Math.addExact(counters.outputChunksCompiled, 1);
            }
            // Every counter must equal the total preflight predicted, and the summed charges must
            // equal requiredWork. All three inputs must still match their captured identities and
            // issuance links. Any difference is reported as OBJECT_IDENTITY_MISMATCH.
            if (counters.profilesExamined != profile.profileCount()
                    || counters.sourceChunksExamined != preflight.sourceChunks.size()
                    || counters.sourceClaimsExamined != preflight.sourceClaimCount
                    || counters.foundationsMatched != profile.profileCount()
                    || counters.bearingsChecked != profile.profileCount()
                    || counters.extensionClaimsPrepared != preflight.extensionClaimCount
                    || counters.outputChunksCompiled != preflight.outputCounts.size()
                    || counters.workUnits != preflight.requiredWork
                    || !planIdentity.stillMatches(plan)
                    || !demandIdentity.stillMatches(demand)
                    || !profileIdentity.stillMatches(profile)
                    || !demand.issuedFor(plan)
                    || !profile.issuedFor(plan, demand)) {
                throw abort(BridgeSupportExtensionFailure.OBJECT_IDENTITY_MISMATCH, "source identity changed");
            }

            // The claim root is computed over claimsByCell values, which the TreeMap yields in
            // GlobalCell order, so it does not depend on profile order.
            String claimIndexRoot = BridgeSupportExtensionPlan.claimIndexRoot(claimsByCell.values());
            String chunkIndexRoot = BridgeSupportExtensionPlan.chunkIndexRoot(
                    outputChunks, claimsByCell.size());
            // The success receipt records failure NONE together with the two freshly computed
            // index roots.
            BridgeSupportExtensionReceipt receipt = receipt(
                    plan, demand, profile, limits, counters,
                    BridgeSupportExtensionFailure.NONE,
                    claimIndexRoot, chunkIndexRoot);
            // Issuance requires this compiler's proof token, along with the same inputs, limits
            // and receipt.
            BridgeSupportExtensionPlan issued = BridgeSupportExtensionPlan.issue(
                    ISSUE_PROOF, plan, demand, profile, limits, receipt, outputChunks);
            return new BridgeSupportExtensionResult(
                    Optional.of(issued), BridgeSupportExtensionFailure.NONE, "", receipt);
        } catch (Abort abort) {
            // Abort must be caught before RuntimeException, its superclass. Its failure and detail
            // pass straight into the rejection.
            return rejection(plan, demand, profile, limits, counters, abort.failure, abort.detail);
        } catch (ArithmeticException error) {
            // ArithmeticException comes from the exact-arithmetic calls here or from the inputs.
            // It is reported as COORDINATE_OVERFLOW even when a counter, not a coordinate,
            // overflowed.
            return rejection(plan, demand, profile, limits, counters,
                    BridgeSupportExtensionFailure.COORDINATE_OVERFLOW, "arithmetic overflow");
        } catch (RuntimeException error) {
            // Any other runtime failure raised by the inputs is reported as an index mismatch.
            return rejection(plan, demand, profile, limits, counters,
                    BridgeSupportExtensionFailure.INPUT_INDEX_MISMATCH, "invalid immutable input");
        }
    }

    private static Preflight preflight(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile,
            BridgeSupportExtensionLimits limits,
            Counters counters) {
        // Issuance links are checked first, so the caps are applied only to inputs that were
        // issued for each other.
        if (!demand.issuedFor(plan) || !profile.issuedFor(plan, demand)) {
            throw abort(BridgeSupportExtensionFailure.OBJECT_IDENTITY_MISMATCH, "source object identity");
        }
        // Declared sizes are compared with caps before any enumeration, so oversized inputs are
        // rejected without work charges.
        if (plan.chunkCount() > limits.maxPlanChunks()) {
            throw abort(BridgeSupportExtensionFailure.PLAN_CHUNK_LIMIT_EXCEEDED, "physical plan chunks");
        }
        if (plan.totalWrites() > limits.maxPlanClaims()) {
            throw abort(BridgeSupportExtensionFailure.PLAN_CLAIM_LIMIT_EXCEEDED, "physical plan claims");
        }
        if (demand.cellCount() > limits.maxDemandCells()) {
            throw abort(BridgeSupportExtensionFailure.DEMAND_CELL_LIMIT_EXCEEDED, "probe cells");
        }
        if (profile.profileCount() > limits.maxProfiles()) {
            throw abort(BridgeSupportExtensionFailure.PROFILE_LIMIT_EXCEEDED, "support profiles");
        }
        // The loop below pairs columns and profiles by index. The lists must therefore agree with
        // their own declared counts and with each other.
        List<BridgeSupportProbeColumn> columns = demand.columns();
        List<BridgeSupportColumnProfile> profiles = profile.profiles();
        if (columns.size() != demand.columnCount()
                || profiles.size() != profile.profileCount()
                || columns.size() != profiles.size()) {
            throw abort(BridgeSupportExtensionFailure.INPUT_INDEX_MISMATCH, "profile/column cardinality");
        }

        // outputCounts holds cells per chunk that will receive claims, and columnAddresses detects
        // repeated columns. sourceAddresses collects every column's chunk, including columns that
        // emit nothing, because their foundations are still checked.
        TreeMap<ChunkAddress, Integer> outputCounts = new TreeMap<>();
        Set<ProfileAddress> columnAddresses = new HashSet<>();
        Set<ChunkAddress> sourceAddresses = new TreeSet<>();
        int extensionClaims = 0;
        for (int index = 0; index < profiles.size(); index++) {
            charge(counters, limits, 1);
            BridgeSupportColumnProfile accepted = profiles.get(index);
            BridgeSupportProbeColumn column = columns.get(index);
            // Pairs profile i with column i by reference, then checks the depth arithmetic: with
            // foundationY 64 and bearingY 60, the depth must be 4 and the extension count 3. The
            // bearing must also fall inside the column's range, and the dimension, x, z and
            // foundation tuple must be new.
            if (accepted.sourceColumn() != column
                    || accepted.foundationY() != column.foundationY()
                    || accepted.bearingDepthBlocks()
                            != Math.subtractExact(column.foundationY(), accepted.bearingY())
                    || accepted.extensionCellCount() != Math.subtractExact(accepted.bearingDepthBlocks(), 1)
                    || !column.containsY(accepted.bearingY())
                    || !columnAddresses.add(new ProfileAddress(
                            column.dimension(), column.x(), column.z(), column.foundationY()))) {
                throw abort(BridgeSupportExtensionFailure.INPUT_INDEX_MISMATCH, "profile/column bijection");
            }
            ChunkAddress address = new ChunkAddress(column.dimension(), column.chunk());
            sourceAddresses.add(address);
            // The running total is checked after each addition, so the abort comes at the first
            // profile that passes the cap.
            extensionClaims = Math.addExact(extensionClaims, accepted.extensionCellCount());
            if (extensionClaims > limits.maxExtensionClaims()) {
                throw abort(
                        BridgeSupportExtensionFailure.EXTENSION_CLAIM_LIMIT_EXCEEDED, "extension claims");
            }
            // Profiles with zero extension cells leave outputCounts untouched, so a chunk is
            // counted as output only when it will hold claims.
            if (accepted.extensionCellCount() > 0) {
                int nextChunkCount = Math.addExact(
                        outputCounts.getOrDefault(address, 0), accepted.extensionCellCount());
                if (nextChunkCount > limits.maxClaimsPerChunk()) {
                    throw abort(
                            BridgeSupportExtensionFailure.CHUNK_CLAIM_LIMIT_EXCEEDED,
                            address.canonicalToken());
                }
                outputCounts.put(address, nextChunkCount);
                // The size grows only when put adds a new address, and a new chunk beyond the cap
                // aborts, naming that chunk.
                if (outputCounts.size() > limits.maxOutputChunks()) {
                    throw abort(
                            BridgeSupportExtensionFailure.OUTPUT_CHUNK_LIMIT_EXCEEDED,
                            address.canonicalToken());
                }
            }
        }

        TreeMap<ChunkAddress, PhysicalStructureChunk> sourceChunks = new TreeMap<>();
        int sourceClaims = 0;
        for (ChunkAddress address : sourceAddresses) {
            charge(counters, limits, 1);
            // A column's chunk with no slice in the plan aborts with SOURCE_CHUNK_MISSING.
            PhysicalStructureChunk source = plan.slice(address.dimension, address.chunk)
                    .orElseThrow(() -> abort(
                            BridgeSupportExtensionFailure.SOURCE_CHUNK_MISSING,
                            address.canonicalToken()));
            sourceChunks.put(address, source);
            // The summed claim counts become the exact number of source claims compile must later
            // examine.
            sourceClaims = Math.addExact(sourceClaims, source.claims().size());
        }
        // requiredWork is computed from the final sizes and checked against the cap before any
        // indexing. compile compares it again with the charged total at the end.
        long requiredWork = BridgeSupportExtensionPlan.requiredWork(
                profiles.size(), sourceChunks.size(), sourceClaims, extensionClaims, outputCounts.size());
        if (requiredWork > limits.maxWorkUnits()) {
            throw abort(BridgeSupportExtensionFailure.WORK_LIMIT_EXCEEDED, "complete extension work");
        }
        return new Preflight(sourceChunks, outputCounts, sourceClaims, extensionClaims, requiredWork);
    }

    private static boolean matchesFoundation(
            PhysicalStructureClaim claim, BridgeSupportProbeColumn column) {
        PreparedBlockWrite write = claim.write();
        // A foundation matches only when it is a bridge pier foundation claim of a bridge
        // structure, written at the column's exact cell as a full-block pier in the SUPPORT phase.
        // It must also share the column's route, manifest root, structure kind, station and source
        // group.
        return claim.role() == PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                && claim.structureKind().isBridge()
                && write.x() == column.x()
                && write.y() == column.foundationY()
                && write.z() == column.z()
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole() == MaterialRole.BRIDGE_PIER
                && write.materialVariant() == MaterialVariant.FULL_BLOCK
                && claim.routeId().equals(column.routeId())
                && claim.manifestRootSha256().equals(column.manifestRootSha256())
                && claim.structureKind() == column.structureKind()
                && claim.structureStation() == column.structureStation()
                && claim.sourceGroupId().equals(column.sourceGroupId());
    }

    private static BridgeSupportExtensionResult rejection(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile,
            BridgeSupportExtensionLimits limits,
            Counters counters,
            BridgeSupportExtensionFailure failure,
            String detail) {
        // Rejections carry the empty index roots because no plan exists. They still carry the
        // input roots and the partial counters.
        BridgeSupportExtensionReceipt receipt = receipt(
                plan, demand, profile, limits, counters, failure,
                BridgeSupportExtensionPlan.emptyClaimIndexRoot(),
                BridgeSupportExtensionPlan.emptyChunkIndexRoot());
        return new BridgeSupportExtensionResult(Optional.empty(), failure, detail, receipt);
    }

    private static BridgeSupportExtensionReceipt receipt(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile,
            BridgeSupportExtensionLimits limits,
            Counters counters,
            BridgeSupportExtensionFailure failure,
            String claimIndexRoot,
            String chunkIndexRoot) {
        // The receipt records the declared input sizes next to the counters actually reached, so a
        // rejection shows how far compilation got.
        return new BridgeSupportExtensionReceipt(
                plan.routeRevision(),
                plan.chunkCount(),
                plan.totalWrites(),
                demand.columnCount(),
                demand.cellCount(),
                profile.profileCount(),
                counters.profilesExamined,
                counters.sourceChunksExamined,
                counters.sourceClaimsExamined,
                counters.foundationsMatched,
                counters.bearingsChecked,
                counters.extensionClaimsPrepared,
                counters.outputChunksCompiled,
                counters.workUnits,
                failure,
                plan.rootSha256(),
                demand.rootSha256(),
                profile.rootSha256(),
                profile.observationSetRootSha256(),
                limits.rootSha256(),
                claimIndexRoot,
                chunkIndexRoot);
    }

    private static void charge(Counters counters, BridgeSupportExtensionLimits limits, long units) {
        // Written as workUnits > max - units rather than as a sum, which could overflow. With max
        // 10, workUnits 9 and units 2, 9 > 8 aborts. Negative units are refused, so the total
        // never decreases.
        if (units < 0L || counters.workUnits > limits.maxWorkUnits() - units) {
            throw abort(BridgeSupportExtensionFailure.WORK_LIMIT_EXCEEDED, "incremental extension work");
        }
        counters.workUnits += units;
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw abort(...) and
     * orElseThrow can use it as a supplier.
     */
    private static Abort abort(BridgeSupportExtensionFailure failure, String detail) {
        return new Abort(failure, detail);
    }

    /**
     * Produces tokens such as d:5:63:-2, which serve as abort details naming a conflicting cell.
     */
    private static String cellToken(String dimension, int x, int y, int z) {
        return dimension + ":" + x + ":" + y + ":" + z;
    }

    /**
     * One mutable instance per compile call. The int counters advance through addExact, so an
     * overflow surfaces as COORDINATE_OVERFLOW.
     */
    private static final class Counters {
        private int profilesExamined;
        private int sourceChunksExamined;
        private int sourceClaimsExamined;
        private int foundationsMatched;
        private int bearingsChecked;
        private int extensionClaimsPrepared;
        private int outputChunksCompiled;
        private long workUnits;
    }

    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            // Orders first by dimension name, then by the chunk key's own ordering.
            int dimensionOrder = dimension.compareTo(other.dimension);
            return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
        }

        private String canonicalToken() {
            // Gives detail tokens of the form dimension:chunkX:chunkZ.
            return dimension + ":" + chunk.x() + ":" + chunk.z();
        }
    }

    private record LocalCell(int x, int y, int z) implements Comparable<LocalCell> {
        @Override
        public int compareTo(LocalCell other) {
            // Orders by y, then z, then x.
            int yOrder = Integer.compare(y, other.y);
            if (yOrder != 0) {
                return yOrder;
            }
            int zOrder = Integer.compare(z, other.z);
            return zOrder != 0 ? zOrder : Integer.compare(x, other.x);
        }
    }

    private record GlobalCell(String dimension, int x, int y, int z)
            implements Comparable<GlobalCell> {
        @Override
        public int compareTo(GlobalCell other) {
            // Orders by dimension, then y, z and x. The same variable carries each later
            // comparison once the earlier ones tie.
            int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder == 0) {
                dimensionOrder = Integer.compare(y, other.y);
            }
            if (dimensionOrder == 0) {
                dimensionOrder = Integer.compare(z, other.z);
            }
            return dimensionOrder != 0 ? dimensionOrder : Integer.compare(x, other.x);
        }

        private String canonicalToken() {
            return cellToken(dimension, x, y, z);
        }
    }

    /**
     * Used only as a HashSet element, relying on record equality. Because foundationY is part of
     * the key, columns at one x and z with different foundations count as distinct.
     */
    private record ProfileAddress(String dimension, int x, int z, int foundationY) {
    }

    /**
     * Pairs a source chunk with its cell index built in compile. The index is keyed without a
     * dimension because the chunk fixes it.
     */
    private record IndexedPhysicalChunk(
            PhysicalStructureChunk source,
            TreeMap<LocalCell, PhysicalStructureClaim> claims) {
    }

    /**
     * Holds the resolved source chunks and the totals that compile's counters must match exactly
     * at reconciliation.
     */
    private record Preflight(
            TreeMap<ChunkAddress, PhysicalStructureChunk> sourceChunks,
            TreeMap<ChunkAddress, Integer> outputCounts,
            int sourceClaimCount,
            int extensionClaimCount,
            long requiredWork) {
    }

    private record PlanIdentity(
            String root, String receiptRoot, String chunkIndexRoot,
            int chunks, int claims) {
        /**
         * Records the roots and counts that stillMatches compares again once compilation has
         * finished.
         */
        private static PlanIdentity capture(PhysicalStructurePlan plan) {
            return new PlanIdentity(
                    plan.rootSha256(),
                    plan.receipt().receiptRootSha256(),
                    plan.chunkIndexRootSha256(),
                    plan.chunkCount(), plan.totalWrites());
        }

        private boolean stillMatches(PhysicalStructurePlan plan) {
            return root.equals(plan.rootSha256())
                    && receiptRoot.equals(plan.receipt().receiptRootSha256())
                    && chunkIndexRoot.equals(plan.chunkIndexRootSha256())
                    && chunks == plan.chunkCount()
                    && claims == plan.totalWrites();
        }
    }

    private record DemandIdentity(
            String root, String receiptRoot, String columnIndexRoot, String chunkIndexRoot,
            int columns, int cells, int chunks) {
        private static DemandIdentity capture(PreparedBridgeSupportProbeDemand demand) {
            // Snapshots the demand's roots and counts, including its chunk count, which compile
            // otherwise never reads.
            return new DemandIdentity(
                    demand.rootSha256(), demand.receipt().rootSha256(),
                    demand.columnIndexRootSha256(), demand.chunkIndexRootSha256(),
                    demand.columnCount(), demand.cellCount(), demand.chunkCount());
        }

        private boolean stillMatches(PreparedBridgeSupportProbeDemand demand) {
            return root.equals(demand.rootSha256())
                    && receiptRoot.equals(demand.receipt().rootSha256())
                    && columnIndexRoot.equals(demand.columnIndexRootSha256())
                    && chunkIndexRoot.equals(demand.chunkIndexRootSha256())
                    && columns == demand.columnCount()
                    && cells == demand.cellCount()
                    && chunks == demand.chunkCount();
        }
    }

    private record ProfileIdentity(
            String root, String receiptRoot, String profileIndexRoot, String chunkIndexRoot,
            String observationRoot, int profiles, int chunks) {
        private static ProfileIdentity capture(VerifiedBridgeSupportProfile profile) {
            // Includes the observation set root, which is also written into every receipt.
            return new ProfileIdentity(
                    profile.rootSha256(), profile.receipt().rootSha256(),
                    profile.profileIndexRootSha256(), profile.chunkIndexRootSha256(),
                    profile.observationSetRootSha256(), profile.profileCount(), profile.chunkCount());
        }

        private boolean stillMatches(VerifiedBridgeSupportProfile profile) {
            return root.equals(profile.rootSha256())
                    && receiptRoot.equals(profile.receipt().rootSha256())
                    && profileIndexRoot.equals(profile.profileIndexRootSha256())
                    && chunkIndexRoot.equals(profile.chunkIndexRootSha256())
                    && observationRoot.equals(profile.observationSetRootSha256())
                    && profiles == profile.profileCount()
                    && chunks == profile.chunkCount();
        }
    }

    private static final class Abort extends RuntimeException {
        private final BridgeSupportExtensionFailure failure;
        private final String detail;

        private Abort(BridgeSupportExtensionFailure failure, String detail) {
            // The failure name becomes the message. Suppression and stack traces are disabled,
            // since this exception only carries a result to the catch in compile. A null detail is
            // stored as an empty string.
            super(Objects.requireNonNull(failure, "failure").name(), null, false, false);
            this.failure = failure;
            this.detail = Objects.requireNonNullElse(detail, "");
        }
    }
}
