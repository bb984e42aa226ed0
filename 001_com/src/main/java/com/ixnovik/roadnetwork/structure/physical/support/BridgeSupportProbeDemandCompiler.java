/*
 * Turns the bridge pier claims of a PhysicalStructurePlan into bounded terrain-probe columns.
 * compile walks every slice and claim, groups foundation, shaft and cap cells by owner into
 * PierParts, and checks each group's vertical stacking. Each foundation then becomes a
 * BridgeSupportProbeColumn reaching the policy depth below it; columns at the same x,z must not
 * overlap. Accepted columns are sorted canonically, grouped into per-chunk lists, and hashed into
 * column and chunk index roots for a receipt. One Counters object tracks progress throughout, so a
 * failure receipt reports exactly how far compilation got.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compiles the bridge pier claims of a physical structure plan into bounded
 * terrain-probe columns.
 *
 * <p>Every limit is checked before the corresponding growth; any violation or plan
 * inconsistency aborts with a failure receipt instead of prepared demand.</p>
 */
public final class BridgeSupportProbeDemandCompiler {

    /**
     * Compile probe demand for a plan. A rejection carries a receipt but no prepared demand.
     */
    public BridgeSupportProbeDemandResult compile(PhysicalStructurePlan plan,
                                                  BridgeSupportProbePolicy policy,
                                                  BridgeSupportProbeLimits limits) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");

        // The plan's hashes and sizes are captured before anything is read, so stillMatches at the
        // end can tell whether the plan changed during compilation.
        PlanIdentity identity = PlanIdentity.capture(plan);
        Counters counters = new Counters();
        try {
            // The whole-plan size limits are checked before any slice is visited.
            if (plan.chunkCount() > limits.maxPlanChunks()) {
                throw abort(BridgeSupportFailure.PLAN_CHUNK_LIMIT_EXCEEDED);
            }
            if (plan.totalWrites() > limits.maxPlanClaims()) {
                throw abort(BridgeSupportFailure.PLAN_CLAIM_LIMIT_EXCEEDED);
            }
            List<PhysicalStructureChunk> slices = plan.slices();
            // A slice list whose size disagrees with chunkCount means the plan is inconsistent.
            if (slices.size() != plan.chunkCount()) throw abort(BridgeSupportFailure.UNSTABLE_PLAN);

            // A TreeMap keyed by PierKey makes group iteration, and so column order, independent
            // of slice order.
            TreeMap<PierKey, PierParts> parts = new TreeMap<>();
            // claimCursor counts claims across all slices and is checked against totalWrites after
            // the loop.
            int claimCursor = 0;
            for (PhysicalStructureChunk slice : slices) {
                addWork(counters, limits, 1L);
                counters.planChunksExamined = Math.addExact(counters.planChunksExamined, 1);
                List<PhysicalStructureClaim> claims = slice.claims();
                // Each slice must have exactly one claim per write.
                if (claims.size() != slice.writes().size()) {
                    throw abort(BridgeSupportFailure.UNSTABLE_PLAN);
                }
                for (PhysicalStructureClaim claim : claims) {
                    addWork(counters, limits, 1L);
                    claimCursor = Math.addExact(claimCursor, 1);
                    counters.planClaimsExamined = claimCursor;
                    PreparedBlockWrite write = claim.write();
                    // Every write must fall in the chunk of the slice that lists it.
                    if (!slice.chunk().equals(ChunkKey.containing(write.x(), write.z()))) {
                        throw abort(BridgeSupportFailure.UNSTABLE_PLAN);
                    }
                    // Non-pier claims still cost work and are counted, but produce no demand.
                    if (!isPierRole(claim.role())) continue;
                    if (!claim.structureKind().isBridge()) {
                        throw abort(BridgeSupportFailure.INVALID_PIER_TOPOLOGY);
                    }
                    // The dimension comes from the slice and the rest from the claim. Claims with
                    // equal keys in different slices join the same group.
                    PierKey key = new PierKey(
                            slice.dimension(),
                            claim.routeId(),
                            claim.manifestRootSha256(),
                            claim.structureKind(),
                            claim.structureStation(),
                            claim.sourceGroupId()
                    );
                    PierParts group = parts.get(key);
                    if (group == null) {
                        // Only a new key counts against maxPiers. With maxPiers 2, a claim for a
                        // third distinct key aborts, while further claims for the first two keys
                        // are accepted.
                        if (parts.size() >= limits.maxPiers()) {
                            throw abort(BridgeSupportFailure.PIER_LIMIT_EXCEEDED);
                        }
                        group = new PierParts();
                        parts.put(key, group);
                    }
                    group.add(claim);
                }
            }
            if (claimCursor != plan.totalWrites()
                    || counters.planChunksExamined != plan.chunkCount()) {
                throw abort(BridgeSupportFailure.UNSTABLE_PLAN);
            }

            ArrayList<BridgeSupportProbeColumn> columns = new ArrayList<>();
            TreeMap<ColumnAddress, NavigableMap<Integer, BridgeSupportProbeColumn>> byXz = new TreeMap<>();
            Set<ChunkAddress> chunkSet = new HashSet<>();
            for (var entry : parts.entrySet()) {
                addWork(counters, limits, 1L);
                // validate runs before any column is made from the group, so a malformed pier
                // produces no columns.
                entry.getValue().validate();
                counters.pierGroupsPrepared = Math.addExact(counters.pierGroupsPrepared, 1);
                // Only foundation cells yield columns; shaft and cap cells serve solely to
                // validate the pier.
                for (Cell foundation : entry.getValue().foundations) {
                    if (columns.size() >= limits.maxColumns()) {
                        throw abort(BridgeSupportFailure.COLUMN_LIMIT_EXCEEDED);
                    }
                    // For a foundation at y 70 with a policy depth of 32, this gives the column
                    // [38,70). Overflow becomes COORDINATE_OVERFLOW. A depth or coordinate the
                    // column constructor refuses throws IllegalArgumentException, which ends as
                    // UNSTABLE_PLAN.
                    int minimumY = Math.subtractExact(
                            foundation.y(),
                            policy.maximumProbeDepthBlocks()
                    );
                    BridgeSupportProbeColumn column = new BridgeSupportProbeColumn(
                            entry.getKey().dimension(),
                            foundation.x(),
                            foundation.z(),
                            foundation.y(),
                            minimumY,
                            foundation.y(),
                            entry.getKey().routeId(),
                            entry.getKey().manifestRoot(),
                            entry.getKey().kind(),
                            entry.getKey().station(),
                            entry.getKey().groupId()
                    );
                    // Columns at each dimension/x/z are kept in a map keyed by minimum Y, so
                    // overlap checks only need the two nearest neighbours.
                    NavigableMap<Integer, BridgeSupportProbeColumn> vertical = byXz.computeIfAbsent(
                            new ColumnAddress(column.dimension(), column.x(), column.z()),
                            ignored -> new TreeMap<>()
                    );
                    // The floor entry starts at or below the new minimum and overlaps if its top
                    // is above that minimum. The ceiling entry starts at or above it and overlaps
                    // if it starts below the new top. Example: [38,70) blocks [60,92), but [38,70)
                    // and [70,102) only touch and are allowed.
                    Map.Entry<Integer, BridgeSupportProbeColumn> lower =
                            vertical.floorEntry(column.minimumYInclusive());
                    Map.Entry<Integer, BridgeSupportProbeColumn> upper =
                            vertical.ceilingEntry(column.minimumYInclusive());
                    if ((lower != null && lower.getValue().maximumYExclusive() > column.minimumYInclusive())
                            || (upper != null
                            && upper.getKey() < column.maximumYExclusive())) {
                        throw abort(BridgeSupportFailure.OVERLAPPING_PROBE_COLUMNS);
                    }
                    ChunkAddress ca = new ChunkAddress(column.dimension(), column.chunk());
                    // Only a chunk not yet seen counts against maxChunks.
                    if (!chunkSet.contains(ca) && chunkSet.size() >= limits.maxChunks()) {
                        throw abort(BridgeSupportFailure.CHUNK_LIMIT_EXCEEDED);
                    }
                    // The sum is taken in long so the comparison cannot wrap. Because maxCells is
                    // an int, toIntExact below cannot fail once this check passes.
                    long projectedCells = (long) counters.cellsPrepared + column.probeDepthBlocks();
                    if (projectedCells > limits.maxCells()) {
                        throw abort(BridgeSupportFailure.CELL_LIMIT_EXCEEDED);
                    }
                    // One operation for the column plus one per probed cell.
                    addWork(
                            counters,
                            limits,
                            Math.addExact(1L, (long) column.probeDepthBlocks())
                    );
                    // State changes only after every check for this column has passed, so on abort
                    // the counters describe accepted columns only.
                    vertical.put(column.minimumYInclusive(), column);
                    chunkSet.add(ca);
                    columns.add(column);
                    counters.columnsPrepared = columns.size();
                    counters.cellsPrepared = Math.toIntExact(projectedCells);
                    counters.chunksPrepared = chunkSet.size();
                }
            }
            // A null comparator uses the natural order, which is CANONICAL_ORDER.
            columns.sort(null);
            ArrayList<BridgeSupportProbeChunk> chunks = chunks(columns);
            // Regrouping must reproduce the tracked chunk count, and the plan must still match its
            // captured identity.
            if (chunks.size() != counters.chunksPrepared
                    || !identity.stillMatches(plan)) {
                throw abort(BridgeSupportFailure.UNSTABLE_PLAN);
            }
            // Both roots cover the sorted columns or chunks together with the total cell count.
            String columnRoot = PreparedBridgeSupportProbeDemand.columnIndexRoot(columns, counters.cellsPrepared);
            String chunkRoot = PreparedBridgeSupportProbeDemand.chunkIndexRoot(chunks, counters.cellsPrepared);
            BridgeSupportProbeReceipt receipt = receipt(
                    plan,
                    policy,
                    limits,
                    counters,
                    BridgeSupportFailure.NONE,
                    columnRoot,
                    chunkRoot
            );
            // ISSUE_PROOF is the token that permits issuing; its constructor is private to this
            // compiler.
            PreparedBridgeSupportProbeDemand demand = PreparedBridgeSupportProbeDemand.issue(
                    ISSUE_PROOF,
                    plan,
                    policy,
                    limits,
                    receipt,
                    columns
            );
            return new BridgeSupportProbeDemandResult(Optional.of(demand), BridgeSupportFailure.NONE, receipt);
        } catch (Abort abort) {
            return rejection(plan, policy, limits, counters, abort.failure);
        } catch (ArithmeticException exception) {
            return rejection(plan, policy, limits, counters, BridgeSupportFailure.COORDINATE_OVERFLOW);
        } catch (RuntimeException exception) {
            return rejection(plan, policy, limits, counters, BridgeSupportFailure.UNSTABLE_PLAN);
        }
    }

    /**
     * The TreeMap yields chunks in address order. Because the input is already sorted, each
     * chunk's list keeps canonical column order.
     */
    private static ArrayList<BridgeSupportProbeChunk> chunks(Collection<BridgeSupportProbeColumn> columns) {
        TreeMap<ChunkAddress, List<BridgeSupportProbeColumn>> grouped = new TreeMap<>();
        for (BridgeSupportProbeColumn column : columns) {
            grouped.computeIfAbsent(
                    new ChunkAddress(column.dimension(), column.chunk()),
                    ignored -> new ArrayList<>()
            ).add(column);
        }
        ArrayList<BridgeSupportProbeChunk> chunks = new ArrayList<>(grouped.size());
        grouped.forEach((address, values) -> chunks.add(new BridgeSupportProbeChunk(
                address.dimension(),
                address.chunk(),
                values
        )));
        return chunks;
    }

    private static boolean isPierRole(PhysicalStructureRole role) {
        return role == PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                || role == PhysicalStructureRole.BRIDGE_PIER_SHAFT
                || role == PhysicalStructureRole.BRIDGE_PIER_CAP;
    }

    /**
     * The receipt has empty index roots, but its counters show the partial progress reached before
     * the failure.
     */
    private static BridgeSupportProbeDemandResult rejection(PhysicalStructurePlan plan,
                                                            BridgeSupportProbePolicy policy,
                                                            BridgeSupportProbeLimits limits,
                                                            Counters counters,
                                                            BridgeSupportFailure failure) {
        BridgeSupportProbeReceipt receipt = receipt(
                plan,
                policy,
                limits,
                counters,
                failure,
                PreparedBridgeSupportProbeDemand.emptyColumnIndexRoot(),
                PreparedBridgeSupportProbeDemand.emptyChunkIndexRoot()
        );
        return new BridgeSupportProbeDemandResult(Optional.empty(), failure, receipt);
    }

    /**
     * The receipt binds the plan totals, the counters, the failure code and the plan, policy and
     * limits hashes to the two index roots.
     */
    private static BridgeSupportProbeReceipt receipt(PhysicalStructurePlan plan,
                                                     BridgeSupportProbePolicy policy,
                                                     BridgeSupportProbeLimits limits,
                                                     Counters counters,
                                                     BridgeSupportFailure failure,
                                                     String columnRoot,
                                                     String chunkRoot) {
        return new BridgeSupportProbeReceipt(
                plan.routeRevision(),
                plan.chunkCount(),
                plan.totalWrites(),
                counters.planChunksExamined,
                counters.planClaimsExamined,
                counters.pierGroupsPrepared,
                counters.columnsPrepared,
                counters.cellsPrepared,
                counters.chunksPrepared,
                counters.workOperations,
                failure,
                plan.rootSha256(),
                policy.rootSha256(),
                limits.rootSha256(),
                columnRoot,
                chunkRoot
        );
    }

    // Token whose private constructor lets only this compiler issue prepared demand.
    static final class DemandIssueProof implements PreparedBridgeSupportProbeDemand.IssueProof {
        private DemandIssueProof() {}
    }

    private static final DemandIssueProof ISSUE_PROOF = new DemandIssueProof();

    /**
     * The check is written as work > maxWork - operations so the sum itself cannot overflow. With
     * maxWork 10 and work 8, adding 3 aborts because 8 > 7. Negative amounts are rejected.
     */
    private static void addWork(Counters counters,
                                BridgeSupportProbeLimits limits,
                                long operations) {
        if (operations < 0L || counters.workOperations > limits.maxWork() - operations) {
            throw abort(BridgeSupportFailure.WORK_LIMIT_EXCEEDED);
        }
        counters.workOperations += operations;
    }

    /**
     * It returns rather than throws, so callers write throw abort(...) and the compiler sees that
     * the branch ends.
     */
    private static Abort abort(BridgeSupportFailure failure) { return new Abort(failure); }

    /**
     * Cells sort by x, then z, then y, so the cells of one vertical line sit together in ascending
     * height.
     */
    private record Cell(int x, int y, int z) implements Comparable<Cell> {
        /**
         * addExact makes a cell near Integer.MAX_VALUE fail as COORDINATE_OVERFLOW instead of
         * wrapping.
         */
        private Cell translateY(int delta) { return new Cell(x, Math.addExact(y, delta), z); }

        @Override
        public int compareTo(Cell other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            if (result == 0) result = Integer.compare(y, other.y);
            return result;
        }
    }

    private record ColumnAddress(String dimension, int x, int z)
            implements Comparable<ColumnAddress> {
        @Override
        public int compareTo(ColumnAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result == 0) result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            return result;
        }
    }

    /**
     * Used both as a HashSet member, relying on record equality, and as a TreeMap key, relying on
     * compareTo.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }
    }

    private record PierKey(
            String dimension,
            String routeId,
            String manifestRoot,
            StructureKind kind,
            int station,
            String groupId
    ) implements Comparable<PierKey> {
        @Override
        public int compareTo(PierKey other) {
            int result = dimension.compareTo(other.dimension);
            if (result == 0) result = routeId.compareTo(other.routeId);
            if (result == 0) result = manifestRoot.compareTo(other.manifestRoot);
            // The kind is compared by name, matching how the column order treats it.
            if (result == 0) result = kind.name().compareTo(other.kind.name());
            if (result == 0) result = Integer.compare(station, other.station);
            if (result == 0) result = groupId.compareTo(other.groupId);
            return result;
        }
    }

    /**
     * Collects the cells of one pier in one sorted set per role; sets reject duplicates.
     */
    private static final class PierParts {
        private final NavigableSet<Cell> foundations = new TreeSet<>();
        private final NavigableSet<Cell> shafts = new TreeSet<>();
        private final NavigableSet<Cell> caps = new TreeSet<>();

        private void add(PhysicalStructureClaim claim) {
            PreparedBlockWrite write = claim.write();
            Cell cell = new Cell(write.x(), write.y(), write.z());
            // The default branch cannot be reached, because compile calls add only after
            // isPierRole accepts the role.
            boolean ok = switch (claim.role()) {
                case BRIDGE_PIER_FOUNDATION -> foundations.add(cell);
                case BRIDGE_PIER_SHAFT -> shafts.add(cell);
                case BRIDGE_PIER_CAP -> caps.add(cell);
                default -> throw new AssertionError(claim.role());
            };
            // The same cell claimed twice in one role is a topology error.
            if (!ok) throw abort(BridgeSupportFailure.INVALID_PIER_TOPOLOGY);
        }

        /**
         * Each role needs at least one cell. A foundation at (5,64,9) needs a shaft at (5,65,9)
         * and a cap at (5,66,9), and each shaft needs a foundation directly below and a cap
         * directly above.
         */
        private void validate() {
            if (foundations.isEmpty() || shafts.isEmpty() || caps.isEmpty()) {
                throw abort(BridgeSupportFailure.INVALID_PIER_TOPOLOGY);
            }
            for (Cell foundation : foundations) {
                if (!shafts.contains(foundation.translateY(1))
                        || !caps.contains(foundation.translateY(2))) {
                    throw abort(BridgeSupportFailure.INVALID_PIER_TOPOLOGY);
                }
            }
            for (Cell shaft : shafts) {
                if (!foundations.contains(shaft.translateY(-1))
                        || !caps.contains(shaft.translateY(1))) {
                    throw abort(BridgeSupportFailure.INVALID_PIER_TOPOLOGY);
                }
            }
        }
    }

    /**
     * Snapshot of the plan's roots and sizes, taken at the start of compile and compared again
     * before issuing.
     */
    private record PlanIdentity(
            String root,
            String receiptRoot,
            String chunkIndexRoot,
            int chunks,
            int claims
    ) {
        private static PlanIdentity capture(PhysicalStructurePlan plan) {
            return new PlanIdentity(
                    plan.rootSha256(),
                    plan.receipt().receiptRootSha256(),
                    plan.chunkIndexRootSha256(),
                    plan.chunkCount(),
                    plan.totalWrites()
            );
        }

        private boolean stillMatches(PhysicalStructurePlan plan) {
            return root.equals(plan.rootSha256())
                    && receiptRoot.equals(plan.receipt().receiptRootSha256())
                    && chunkIndexRoot.equals(plan.chunkIndexRootSha256())
                    && chunks == plan.chunkCount()
                    && claims == plan.totalWrites();
        }
    }

    /**
     * Mutable progress shared by one compile call and whichever receipt it produces.
     */
    private static final class Counters {
        private int planChunksExamined;
        private int planClaimsExamined;
        private int pierGroupsPrepared;
        private int columnsPrepared;
        private int cellsPrepared;
        private int chunksPrepared;
        private long workOperations;
    }

    private static final class Abort extends RuntimeException {
        private final BridgeSupportFailure failure;

        private Abort(BridgeSupportFailure failure) {
            // Disabling suppression and the stack trace makes this cheap to throw as a
            // control-flow signal.
            super(failure.name(), null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
