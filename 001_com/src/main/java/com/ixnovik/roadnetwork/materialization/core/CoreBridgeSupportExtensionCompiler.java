/*
 * Merges a core road write plan with a verified bridge-support extension plan and returns either a
 * newly issued plan or a rejection, never a partial result. merge first checks that the physical
 * plan, probe demand, support profile and extension plan were issued for one another and share
 * roots. It then applies count limits and a two-stage work estimate before reading any claims. The
 * main pass indexes base chunks by address and rebuilds each affected chunk as its base claims
 * followed by accepted extension claims, checking every extension claim for collisions,
 * reservations and its foundation claim. Each failure, including arithmetic overflow, becomes a
 * rejected result that carries a receipt.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionChunk;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionClaim;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionPlan;
import com.ixnovik.roadnetwork.structure.physical.support.PreparedBridgeSupportProbeDemand;
import com.ixnovik.roadnetwork.structure.physical.support.VerifiedBridgeSupportProfile;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Fail-closed merge of foundation claims with verified bridge-support extensions. */
public final class CoreBridgeSupportExtensionCompiler {
    /**
     * Internal control-flow exception that carries a failure code. Every check inside merge throws
     * one, and merge's catch turns it into a rejected result, so it does not escape the public
     * method.
     */
    private static final class Abort extends RuntimeException {
        private final CoreBridgeSupportExtensionFailure failure;

        /**
         * The message becomes the detail text of the rejected result through abort.getMessage() in
         * merge.
         */
        private Abort(CoreBridgeSupportExtensionFailure failure, String message) {
            super(message);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Token passed to CoreRoadWritePlan.issueBridgeSupportExtension. Its constructor is private,
     * so only code inside this compiler can create one, and the single instance is ISSUE_PROOF.
     */
    static final class BridgeSupportIssueProof implements CoreRoadWritePlan.IssueProof {
        private BridgeSupportIssueProof() {
        }
    }

    /**
     * Identifies a chunk within a dimension. Ordering by dimension and then chunk key fixes the
     * order of the output-chunk TreeMap, and therefore the order of the compiled chunks that feed
     * the output root.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder != 0) {
                return dimensionOrder;
            }
            return chunk.compareTo(other.chunk);
        }

        /**
         * Used only in failure messages, in the form dimension:chunkX:chunkZ.
         */
        private String canonicalToken() {
            return dimension + ":" + chunk.x() + ":" + chunk.z();
        }
    }

    private record Cell(String dimension, int x, int y, int z) implements Comparable<Cell> {
        /**
         * The caller supplies the dimension and always passes one already checked against the
         * chunk being merged.
         */
        private Cell(String dimension, PreparedBlockWrite write) {
            this(dimension, write.x(), write.y(), write.z());
        }

        @Override
        public int compareTo(Cell other) {
            int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder != 0) {
                return dimensionOrder;
            }
            // TreeMap lookups use compareTo, not equals, so it compares every component and stays
            // consistent with record equality.
            int yOrder = Integer.compare(y, other.y);
            if (yOrder != 0) {
                return yOrder;
            }
            int zOrder = Integer.compare(z, other.z);
            if (zOrder != 0) {
                return zOrder;
            }
            return Integer.compare(x, other.x);
        }

        /**
         * Failure detail token; for example, a collision at block (5, 64, -3) in dimension d reads
         * d:5:64:-3.
         */
        private String canonicalToken() {
            return dimension + ":" + x + ":" + y + ":" + z;
        }
    }

    /**
     * Totals of base claims and reservations in the chunks that extension chunks touch. They are
     * computed before the main pass so that the exact work budget and the final accounting can be
     * checked against them.
     */
    private record Preflight(int affectedBaseClaims, int affectedReservations) {
    }

    /**
     * Snapshot of each input's roots and counts, taken at the start of merge; record equality
     * compares every component.
     */
    private record InputIdentity(
            String baseRoot,
            String baseChunkRoot,
            int baseChunks,
            int baseClaims,
            String physicalRoot,
            int physicalChunks,
            int physicalClaims,
            String demandRoot,
            int demandCells,
            String profileRoot,
            int profiles,
            String extensionRoot,
            String extensionClaimRoot,
            String extensionChunkRoot,
            int extensionChunks,
            int extensionClaims
    ) {
        /**
         * Reads exactly the accessors that requireStable reads again later, so both snapshots are
         * built the same way.
         */
        private static InputIdentity capture(
                CoreRoadWritePlan base,
                PhysicalStructurePlan physical,
                PreparedBridgeSupportProbeDemand demand,
                VerifiedBridgeSupportProfile profile,
                BridgeSupportExtensionPlan extension
        ) {
            return new InputIdentity(
                    base.rootSha256(),
                    base.chunkIndexRootSha256(),
                    base.chunkCount(),
                    base.totalClaims(),
                    physical.rootSha256(),
                    physical.chunkCount(),
                    physical.totalWrites(),
                    demand.rootSha256(),
                    demand.cellCount(),
                    profile.rootSha256(),
                    profile.profileCount(),
                    extension.rootSha256(),
                    extension.claimIndexRootSha256(),
                    extension.chunkIndexRootSha256(),
                    extension.chunkCount(),
                    extension.claimCount()
            );
        }

        /**
         * Re-captures the inputs after compilation and aborts with UNSTABLE_INPUT if any root or
         * count differs from the start. As a result, a plan is only issued from inputs that
         * reported the same identity throughout the merge.
         */
        private void requireStable(
                CoreRoadWritePlan base,
                PhysicalStructurePlan physical,
                PreparedBridgeSupportProbeDemand demand,
                VerifiedBridgeSupportProfile profile,
                BridgeSupportExtensionPlan extension
        ) {
            if (!equals(capture(base, physical, demand, profile, extension))) {
                throw abort(CoreBridgeSupportExtensionFailure.UNSTABLE_INPUT, "source-identity");
            }
        }
    }

    /**
     * Accumulates the receipt. The submitted counts and roots are fixed at construction, before
     * any validation, so even an early rejection reports what was submitted. The examined and
     * accepted counters and workUnits advance during the main pass.
     */
    private static final class MutableReceipt {
        private final long routeRevision;
        private final int baseChunksSubmitted;
        private final int baseClaimsSubmitted;
        private final int reservationsSubmitted;
        private final int extensionChunksSubmitted;
        private final int extensionClaimsSubmitted;
        private final String basePlanRoot;
        private final String baseChunkIndexRoot;
        private final String physicalPlanRoot;
        private final String probeDemandRoot;
        private final String supportProfileRoot;
        private final String observationSetRoot;
        private final String extensionPlanRoot;
        private final String extensionClaimIndexRoot;
        private final String extensionChunkIndexRoot;
        private final String limitsRoot;
        private int baseChunksExamined;
        private int affectedBaseClaimsExamined;
        private int affectedReservationsExamined;
        private int extensionChunksExamined;
        private int extensionClaimsExamined;
        private int extensionClaimsAccepted;
        private int foundationsMatched;
        private int outputChunksCompiled;
        private int finalClaims;
        private long workUnits;

        /**
         * Also records limits.rootSha256, so the receipt names the limits in force. merge
         * null-checks every argument before building it.
         */
        private MutableReceipt(
                CoreRoadWritePlan base,
                PhysicalStructurePlan physical,
                PreparedBridgeSupportProbeDemand demand,
                VerifiedBridgeSupportProfile profile,
                BridgeSupportExtensionPlan extension,
                CoreBridgeSupportExtensionLimits limits
        ) {
            routeRevision = physical.routeRevision();
            baseChunksSubmitted = base.chunkCount();
            baseClaimsSubmitted = base.totalClaims();
            reservationsSubmitted = base.totalReservations();
            extensionChunksSubmitted = extension.chunkCount();
            extensionClaimsSubmitted = extension.claimCount();
            basePlanRoot = base.rootSha256();
            baseChunkIndexRoot = base.chunkIndexRootSha256();
            physicalPlanRoot = physical.rootSha256();
            probeDemandRoot = demand.rootSha256();
            supportProfileRoot = profile.rootSha256();
            observationSetRoot = profile.observationSetRootSha256();
            extensionPlanRoot = extension.rootSha256();
            extensionClaimIndexRoot = extension.claimIndexRootSha256();
            extensionChunkIndexRoot = extension.chunkIndexRootSha256();
            limitsRoot = limits.rootSha256();
        }

        /**
         * Copies the current counters into a receipt. Both the success and rejection paths call
         * this, so on rejection the counters show how far the main pass got before the abort.
         */
        private CoreBridgeSupportExtensionReceipt freeze(
                CoreBridgeSupportExtensionFailure failure,
                String outputRoot
        ) {
            return new CoreBridgeSupportExtensionReceipt(
                    routeRevision,
                    baseChunksSubmitted,
                    baseChunksExamined,
                    baseClaimsSubmitted,
                    affectedBaseClaimsExamined,
                    reservationsSubmitted,
                    affectedReservationsExamined,
                    extensionChunksSubmitted,
                    extensionChunksExamined,
                    extensionClaimsSubmitted,
                    extensionClaimsExamined,
                    extensionClaimsAccepted,
                    foundationsMatched,
                    outputChunksCompiled,
                    finalClaims,
                    workUnits,
                    failure,
                    basePlanRoot,
                    baseChunkIndexRoot,
                    physicalPlanRoot,
                    probeDemandRoot,
                    supportProfileRoot,
                    observationSetRoot,
                    extensionPlanRoot,
                    extensionClaimIndexRoot,
                    extensionChunkIndexRoot,
                    limitsRoot,
                    outputRoot
            );
        }
    }

    /**
     * Sole instance of the issue token; the token holds no state, so one shared instance serves
     * every merge.
     */
    private static final BridgeSupportIssueProof ISSUE_PROOF = new BridgeSupportIssueProof();

    /**
     * Convenience overload that uses CoreBridgeSupportExtensionLimits.defaults().
     */
    public CoreBridgeSupportExtensionResult merge(
            CoreRoadWritePlan base,
            PhysicalStructurePlan physicalPlan,
            PreparedBridgeSupportProbeDemand probeDemand,
            VerifiedBridgeSupportProfile supportProfile,
            BridgeSupportExtensionPlan extensionPlan
    ) {
        return merge(
                base,
                physicalPlan,
                probeDemand,
                supportProfile,
                extensionPlan,
                CoreBridgeSupportExtensionLimits.defaults()
        );
    }

    /**
     * Returns a result with a plan only when every check passes. Otherwise the result holds an
     * empty plan, the failure code, a detail message and a receipt. A null argument throws
     * NullPointerException from the checks below instead of producing a rejection, because those
     * checks run before the try.
     */
    public CoreBridgeSupportExtensionResult merge(
            CoreRoadWritePlan base,
            PhysicalStructurePlan physicalPlan,
            PreparedBridgeSupportProbeDemand probeDemand,
            VerifiedBridgeSupportProfile supportProfile,
            BridgeSupportExtensionPlan extensionPlan,
            CoreBridgeSupportExtensionLimits limits
    ) {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(physicalPlan, "physical");
        Objects.requireNonNull(probeDemand, "demand");
        Objects.requireNonNull(supportProfile, "profile");
        Objects.requireNonNull(extensionPlan, "extension");
        Objects.requireNonNull(limits, "limits");
        // Taken before any work so that requireStable can detect inputs whose reported identity
        // changes while the merge runs.
        InputIdentity identity = InputIdentity.capture(
                base,
                physicalPlan,
                probeDemand,
                supportProfile,
                extensionPlan
        );
        MutableReceipt receipt = new MutableReceipt(
                base,
                physicalPlan,
                probeDemand,
                supportProfile,
                extensionPlan,
                limits
        );
        try {
            // The order is binding, then the cheap count limits, then the lower work bound, then
            // the per-chunk preflight. This way the costlier scans only run on inputs already
            // within the coarse limits.
            validateBinding(base, physicalPlan, probeDemand, supportProfile, extensionPlan);
            preflightCounts(base, extensionPlan, limits);
            // Lower bound of the work estimate, with both affected counts set to zero.
            // Math.addExact on the int totals throws ArithmeticException if base claims plus
            // extension claims exceed int range, and merge reports that as ARITHMETIC_OVERFLOW.
            long lowerWork = requiredWork(
                    base.chunkCount(),
                    base.totalClaims(),
                    base.totalReservations(),
                    extensionPlan.chunkCount(),
                    0,
                    0,
                    extensionPlan.claimCount(),
                    Math.addExact(base.totalClaims(), extensionPlan.claimCount())
            );
            // Aborting here skips the preflight scan for inputs that are over budget even with no
            // affected claims.
            if (lowerWork > limits.maxWorkUnits()) {
                throw abort(
                        CoreBridgeSupportExtensionFailure.WORK_LIMIT_EXCEEDED,
                        "minimum-required-work:" + lowerWork
                );
            }
            // Rejects duplicate extension chunks and extension chunks that have no base chunk, and
            // sums the base claims and reservations of the affected chunks.
            Preflight preflight = preflightAffectedChunks(base, extensionPlan, limits);
            // Exact budget. For example, take 3 base chunks, 10 base claims, 4 reservations, and
            // one extension chunk with 2 claims over a base chunk holding 5 claims and 1
            // reservation. That gives 24 + 4 + 10 + 2*12 + 3*4 + 5 + 1 + 2*2 = 84 units, against a
            // lower bound of 78.
            long requiredWork = requiredWork(
                    base.chunkCount(),
                    base.totalClaims(),
                    base.totalReservations(),
                    extensionPlan.chunkCount(),
                    preflight.affectedBaseClaims(),
                    preflight.affectedReservations(),
                    extensionPlan.claimCount(),
                    Math.addExact(base.totalClaims(), extensionPlan.claimCount())
            );
            if (requiredWork > limits.maxWorkUnits()) {
                throw abort(
                        CoreBridgeSupportExtensionFailure.WORK_LIMIT_EXCEEDED,
                        "required-work:" + requiredWork
                );
            }

            // Keyed by dimension and then chunk, so values() yields chunks in a fixed order
            // whatever the order of base.slices(). It starts as the base chunks, and each affected
            // entry is then replaced by its merged chunk, so the output has exactly as many chunks
            // as the base.
            TreeMap<ChunkAddress, CoreRoadWriteChunk> outputChunks = new TreeMap<>();
            for (CoreRoadWriteChunk slice : base.slices()) {
                // The main pass charges 2 per base chunk, 2 per extension chunk, 1 per affected
                // base claim or reservation, and 2 per extension claim. Each weight is at or below
                // its weight in requiredWork, so the charge never exceeds the budget; in the
                // example above it charges 6 + 2 + 5 + 1 + 4 = 18.
                charge(receipt, limits, 2L);
                ++receipt.baseChunksExamined;
                ChunkAddress address = new ChunkAddress(slice.dimension(), slice.chunk());
                // Two base slices at the same dimension and chunk would make the output ambiguous,
                // so the duplicate is rejected rather than overwritten.
                if (outputChunks.putIfAbsent(address, slice) != null) {
                    throw abort(
                            CoreBridgeSupportExtensionFailure.SOURCE_ADDRESS_MISMATCH,
                            address.canonicalToken() + ":duplicate-base"
                    );
                }
            }

            // Extension chunks are processed in the order the extension plan lists them; each one
            // must land on an existing base chunk.
            for (BridgeSupportExtensionChunk extensionChunk : extensionPlan.slices()) {
                charge(receipt, limits, 2L);
                ++receipt.extensionChunksExamined;
                ChunkAddress address = new ChunkAddress(extensionChunk.dimension(), extensionChunk.chunk());
                // preflightAffectedChunks already rejected repeated extension addresses, so this
                // lookup still sees the original base chunk, not a merged one.
                CoreRoadWriteChunk baseChunk = outputChunks.get(address);
                if (baseChunk == null) {
                    throw abort(
                            CoreBridgeSupportExtensionFailure.FOUNDATION_CORE_CLAIM_MISSING,
                            address.canonicalToken() + ":base-chunk"
                    );
                }

                // Index of every claim cell in the affected chunk. It is later extended with each
                // accepted extension claim, so a later extension claim in the same chunk also
                // collides with earlier ones.
                TreeMap<Cell, CoreRoadWriteClaim> claimCells = new TreeMap<>();
                for (CoreRoadWriteClaim claim : baseChunk.claims()) {
                    charge(receipt, limits, 1L);
                    ++receipt.affectedBaseClaimsExamined;
                    Cell cell = new Cell(address.dimension(), claim.write());
                    // A base claim must lie in the chunk it is filed under and occupy a distinct
                    // cell. ChunkKey.containing derives the chunk from x and z only.
                    if (!address.chunk().equals(ChunkKey.containing(claim.write().x(), claim.write().z()))
                            || claimCells.putIfAbsent(cell, claim) != null) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.SOURCE_ADDRESS_MISMATCH,
                                cell.canonicalToken() + ":base"
                        );
                    }
                }

                // Cells reserved in this chunk, on which no extension claim may land. A chunk
                // without a reservation slice simply has no reserved cells.
                Set<Cell> reservations = new HashSet<>();
                Optional<CoreRoadReservationChunk> reservationChunk = base.reservationSlice(
                        address.dimension(),
                        address.chunk()
                );
                if (reservationChunk.isPresent()) {
                    for (CoreRoadReservation reservation : reservationChunk.orElseThrow().reservations()) {
                        charge(receipt, limits, 1L);
                        ++receipt.affectedReservationsExamined;
                        RoadPosition position = reservation.position();
                        Cell cell = new Cell(position.dimension(), position.x(), position.y(), position.z());
                        // Each reservation must lie in this dimension and chunk and appear only
                        // once; otherwise the source is inconsistent and the merge aborts.
                        if (!address.dimension().equals(position.dimension())
                                || !address.chunk().equals(ChunkKey.containing(position.x(), position.z()))
                                || !reservations.add(cell)) {
                            throw abort(
                                    CoreBridgeSupportExtensionFailure.SOURCE_ADDRESS_MISMATCH,
                                    cell.canonicalToken() + ":reservation"
                            );
                        }
                    }
                }

                // Sized for base plus extension claims; addExact turns an int overflow into an
                // ArithmeticException.
                ArrayList<CoreRoadWriteClaim> merged = new ArrayList<>(Math.addExact(
                        baseChunk.claims().size(),
                        extensionChunk.claims().size()
                ));
                // Base claims keep their original order and come first. Accepted extension claims
                // follow in the order of extensionChunk.claims().
                merged.addAll(baseChunk.claims());
                for (BridgeSupportExtensionClaim extensionClaim : extensionChunk.claims()) {
                    charge(receipt, limits, 2L);
                    ++receipt.extensionClaimsExamined;
                    PreparedBlockWrite write = extensionClaim.write();
                    Cell cell = new Cell(address.dimension(), write);
                    // Both the extension claim's declared dimension and its write position must
                    // match the chunk it is filed under.
                    if (!address.dimension().equals(extensionClaim.dimension())
                            || !address.chunk().equals(ChunkKey.containing(write.x(), write.z()))) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.SOURCE_ADDRESS_MISMATCH,
                                cell.canonicalToken() + ":extension"
                        );
                    }
                    // Checked before the reservation test, so a cell that is both claimed and
                    // reserved reports CORE_CLAIM_COLLISION.
                    if (claimCells.containsKey(cell)) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.CORE_CLAIM_COLLISION,
                                cell.canonicalToken()
                        );
                    }
                    // Reserved cells stay unclaimed; an extension write on one aborts with
                    // CORE_RESERVATION_COLLISION.
                    if (reservations.contains(cell)) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.CORE_RESERVATION_COLLISION,
                                cell.canonicalToken()
                        );
                    }
                    // Each extension claim names the physical-structure claim it rests on. That
                    // claim must already be present in this chunk at the foundation's write
                    // position.
                    PhysicalStructureClaim foundation = extensionClaim.foundationClaim();
                    Cell foundationCell = new Cell(extensionClaim.dimension(), foundation.write());
                    CoreRoadWriteClaim foundationClaim = claimCells.get(foundationCell);
                    if (foundationClaim == null) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.FOUNDATION_CORE_CLAIM_MISSING,
                                foundationCell.canonicalToken()
                        );
                    }
                    // Being present is not enough. The claim at that cell must be the same
                    // physical-structure claim, serving the same single route with the same
                    // vehicle capability.
                    if (!matchesFoundation(foundationClaim, foundation, extensionClaim)) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.FOUNDATION_CORE_CLAIM_MISMATCH,
                                foundationCell.canonicalToken()
                        );
                    }
                    // The accepted claim records its own roots, the extension plan's roots, and
                    // the root of the base foundation claim it was matched to.
                    CoreRoadWriteClaim accepted = CoreRoadWriteClaim.bridgeSupportExtension(
                            write,
                            extensionClaim.routeId(),
                            extensionClaim.vehicleCapable(),
                            extensionClaim.rootSha256(),
                            extensionClaim.manifestRootSha256(),
                            extensionPlan.rootSha256(),
                            extensionPlan.supportProfileRootSha256(),
                            extensionPlan.observationSetRootSha256(),
                            foundationClaim.rootSha256()
                    );
                    // Registers the new cell so that a later extension claim at the same position
                    // in this chunk hits CORE_CLAIM_COLLISION above.
                    if (claimCells.putIfAbsent(cell, accepted) != null) {
                        throw abort(
                                CoreBridgeSupportExtensionFailure.CORE_CLAIM_COLLISION,
                                cell.canonicalToken()
                        );
                    }
                    merged.add(accepted);
                    // Each accepted claim matched exactly one foundation, so these two counters
                    // move together.
                    ++receipt.extensionClaimsAccepted;
                    ++receipt.foundationsMatched;
                }
                // Replaces the base chunk at the same address with the merged chunk.
                outputChunks.put(address, new CoreRoadWriteChunk(address.dimension(), address.chunk(), merged));
            }

            // Equals the base chunk count, because extension chunks only replace existing entries.
            receipt.outputChunksCompiled = outputChunks.size();
            receipt.finalClaims = Math.addExact(base.totalClaims(), receipt.extensionClaimsAccepted);
            // Cross-checks the pass against the submitted and preflight counts. Every extension
            // claim must have been examined and accepted, the affected totals must equal what
            // preflight counted, and the work charged must not exceed the computed budget.
            if (receipt.baseChunksExamined != base.chunkCount()
                    || receipt.extensionChunksExamined != extensionPlan.chunkCount()
                    || receipt.extensionClaimsExamined != extensionPlan.claimCount()
                    || receipt.extensionClaimsAccepted != extensionPlan.claimCount()
                    || receipt.affectedBaseClaimsExamined != preflight.affectedBaseClaims()
                    || receipt.affectedReservationsExamined != preflight.affectedReservations()
                    || receipt.workUnits > requiredWork) {
                throw abort(CoreBridgeSupportExtensionFailure.OUTPUT_INVARIANT_MISMATCH, "merge-accounting");
            }
            // The receipt reports the computed budget rather than the smaller amount actually
            // charged, so the recorded work depends only on input counts. In the example it
            // records 84, not 18.
            receipt.workUnits = requiredWork;
            // Identity is checked again after every read of the inputs and just before the output
            // is sealed.
            identity.requireStable(base, physicalPlan, probeDemand, supportProfile, extensionPlan);
            // Snapshot of the chunks in ChunkAddress order; the same list feeds both the output
            // root and the issued plan.
            List<CoreRoadWriteChunk> compiledChunks = List.copyOf(outputChunks.values());
            String outputRoot = CoreRoadWritePlan.bridgeSupportChunkIndexRoot(
                    base.rootSha256(),
                    extensionPlan.rootSha256(),
                    compiledChunks
            );
            // Frozen before issuing so that the plan can carry the successful receipt together
            // with its output root.
            CoreBridgeSupportExtensionReceipt frozen = receipt.freeze(
                    CoreBridgeSupportExtensionFailure.NONE,
                    outputRoot
            );
            CoreRoadWritePlan plan = CoreRoadWritePlan.issueBridgeSupportExtension(
                    ISSUE_PROOF,
                    base,
                    limits,
                    frozen,
                    compiledChunks
            );
            // A successful result carries an empty detail message.
            return new CoreBridgeSupportExtensionResult(
                    Optional.of(plan),
                    CoreBridgeSupportExtensionFailure.NONE,
                    "",
                    frozen
            );
        } catch (Abort abort) {
            // Carries the check's failure code and detail message into the rejected result.
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            // Any addExact, multiplyExact or toIntExact overflow inside the try is reported here.
            return reject(
                    CoreBridgeSupportExtensionFailure.ARITHMETIC_OVERFLOW,
                    "arithmetic-overflow",
                    receipt
            );
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException from any call inside the try, including the constructors
            // and factories that build the output, is reported as an output invariant mismatch
            // with its message appended.
            return reject(
                    CoreBridgeSupportExtensionFailure.OUTPUT_INVARIANT_MISMATCH,
                    "output-invariant:" + exception.getMessage(),
                    receipt
            );
        }
    }

    /**
     * First rejects a base plan that already carries bridge-support extensions. Next it checks the
     * issue chain from demand to profile to extension against the physical plan. Finally it checks
     * that each root recorded in the base and extension plans equals the root reported by its
     * source.
     */
    private static void validateBinding(
            CoreRoadWritePlan base,
            PhysicalStructurePlan physicalPlan,
            PreparedBridgeSupportProbeDemand probeDemand,
            VerifiedBridgeSupportProfile supportProfile,
            BridgeSupportExtensionPlan extensionPlan
    ) {
        if (base.bridgeSupportExtensionsBound()) {
            throw abort(CoreBridgeSupportExtensionFailure.ALREADY_BOUND, "base-plan");
        }
        // issuedFor is checked in chain order, each object against the ones it was built from; any
        // break reports OBJECT_IDENTITY_MISMATCH.
        if (!probeDemand.issuedFor(physicalPlan)
                || !supportProfile.issuedFor(physicalPlan, probeDemand)
                || !extensionPlan.issuedFor(physicalPlan, probeDemand, supportProfile)) {
            throw abort(CoreBridgeSupportExtensionFailure.OBJECT_IDENTITY_MISMATCH, "support-source-chain");
        }
        // The base plan must have been compiled from this physical plan's root, geometry binding
        // and manifest set. The extension plan must record the same physical, demand, profile and
        // observation-set roots as the objects passed in.
        if (!base.physicalStructurePlanRootSha256().equals(physicalPlan.rootSha256())
                || !base.physicalGeometryBindingRootSha256().equals(physicalPlan.geometryBindingRootSha256())
                || !base.physicalManifestSetRootSha256().equals(physicalPlan.manifestSetRootSha256())
                || !extensionPlan.physicalPlanRootSha256().equals(physicalPlan.rootSha256())
                || !extensionPlan.probeDemandRootSha256().equals(probeDemand.rootSha256())
                || !extensionPlan.supportProfileRootSha256().equals(supportProfile.rootSha256())
                || !extensionPlan.observationSetRootSha256().equals(supportProfile.observationSetRootSha256())) {
            throw abort(CoreBridgeSupportExtensionFailure.SOURCE_ROOT_MISMATCH, "support-source-roots");
        }
    }

    /**
     * Checks submitted totals against the limits in a fixed order, so when several are exceeded,
     * the first one listed here is reported.
     */
    private static void preflightCounts(
            CoreRoadWritePlan base,
            BridgeSupportExtensionPlan extensionPlan,
            CoreBridgeSupportExtensionLimits limits
    ) {
        if (base.chunkCount() > limits.maxBaseChunks()) {
            throw abort(CoreBridgeSupportExtensionFailure.BASE_CHUNK_LIMIT_EXCEEDED, "base-chunks");
        }
        if (base.totalClaims() > limits.maxBaseClaims()) {
            throw abort(CoreBridgeSupportExtensionFailure.BASE_CLAIM_LIMIT_EXCEEDED, "base-claims");
        }
        if (extensionPlan.chunkCount() > limits.maxExtensionChunks()) {
            throw abort(CoreBridgeSupportExtensionFailure.EXTENSION_CHUNK_LIMIT_EXCEEDED, "extension-chunks");
        }
        if (extensionPlan.claimCount() > limits.maxExtensionClaims()) {
            throw abort(CoreBridgeSupportExtensionFailure.EXTENSION_CLAIM_LIMIT_EXCEEDED, "extension-claims");
        }
        if (base.totalReservations() > limits.maxReservations()) {
            throw abort(CoreBridgeSupportExtensionFailure.RESERVATION_LIMIT_EXCEEDED, "reservations");
        }
        // The output chunk count is bounded by the base count because every extension chunk must
        // map onto an existing base chunk.
        if (base.chunkCount() > limits.maxOutputChunks()) {
            throw abort(CoreBridgeSupportExtensionFailure.OUTPUT_CHUNK_LIMIT_EXCEEDED, "output-chunks");
        }
        // Widening to long before adding keeps the sum from overflowing int. For example,
        // 2,000,000,000 base claims plus 500,000,000 extension claims give 2,500,000,000, which is
        // compared exactly.
        if (Math.addExact((long) base.totalClaims(), extensionPlan.claimCount()) > limits.maxFinalClaims()) {
            throw abort(CoreBridgeSupportExtensionFailure.FINAL_CLAIM_LIMIT_EXCEEDED, "final-claims");
        }
    }

    /**
     * Reads extension chunk headers and base chunk sizes without examining any individual claim.
     * It returns the affected totals used by the exact work budget and the final accounting.
     */
    private static Preflight preflightAffectedChunks(
            CoreRoadWritePlan base,
            BridgeSupportExtensionPlan extensionPlan,
            CoreBridgeSupportExtensionLimits limits
    ) {
        // Summed as long and converted with toIntExact at the end, so a total beyond int range
        // surfaces as an ArithmeticException.
        long affectedBaseClaims = 0L;
        long affectedReservations = 0L;
        Set<ChunkAddress> affectedChunks = new HashSet<>();
        // Every base chunk, affected or not, must respect maxClaimsPerChunk.
        for (CoreRoadWriteChunk baseChunk : base.slices()) {
            if (baseChunk.claims().size() > limits.maxClaimsPerChunk()) {
                throw abort(
                        CoreBridgeSupportExtensionFailure.CHUNK_CLAIM_LIMIT_EXCEEDED,
                        baseChunk.dimension() + ":" + baseChunk.chunk().x() + ":" + baseChunk.chunk().z()
                );
            }
        }
        for (BridgeSupportExtensionChunk extensionChunk : extensionPlan.slices()) {
            ChunkAddress address = new ChunkAddress(extensionChunk.dimension(), extensionChunk.chunk());
            // A repeated extension address is rejected here, so the main pass never merges into
            // the same chunk twice.
            if (!affectedChunks.add(address)) {
                throw abort(
                        CoreBridgeSupportExtensionFailure.SOURCE_ADDRESS_MISMATCH,
                        address.canonicalToken() + ":duplicate-extension"
                );
            }
            CoreRoadWriteChunk baseChunk = base.slice(address.dimension(), address.chunk()).orElse(null);
            if (baseChunk == null) {
                throw abort(
                        CoreBridgeSupportExtensionFailure.FOUNDATION_CORE_CLAIM_MISSING,
                        address.canonicalToken() + ":base-chunk"
                );
            }
            // The base claims and reservations of an affected chunk are counted once for that
            // chunk; a chunk with no reservation slice adds 0.
            affectedBaseClaims = Math.addExact(affectedBaseClaims, baseChunk.claims().size());
            affectedReservations = Math.addExact(
                    affectedReservations,
                    base.reservationSlice(address.dimension(), address.chunk())
                            .map(slice -> slice.reservations().size())
                            .orElse(0)
            );
            // Claims the chunk will hold after the merge. For example, 60 base claims plus 5
            // extension claims gives 65, which must not exceed maxClaimsPerChunk.
            long finalChunkClaims = Math.addExact(
                    (long) baseChunk.claims().size(),
                    extensionChunk.claims().size()
            );
            if (finalChunkClaims > limits.maxClaimsPerChunk()) {
                throw abort(
                        CoreBridgeSupportExtensionFailure.CHUNK_CLAIM_LIMIT_EXCEEDED,
                        address.canonicalToken()
                );
            }
        }
        if (affectedBaseClaims > limits.maxAffectedBaseClaims()) {
            throw abort(
                    CoreBridgeSupportExtensionFailure.AFFECTED_BASE_CLAIM_LIMIT_EXCEEDED,
                    "affected-base-claims"
            );
        }
        // Affected reservations are held to the same maxReservations limit as the base total.
        if (affectedReservations > limits.maxReservations()) {
            throw abort(
                    CoreBridgeSupportExtensionFailure.RESERVATION_LIMIT_EXCEEDED,
                    "affected-reservations"
            );
        }
        return new Preflight(
                Math.toIntExact(affectedBaseClaims),
                Math.toIntExact(affectedReservations)
        );
    }

    /**
     * Returns true only when the core claim at the foundation cell came from the physical
     * structure. It must also agree with the foundation on write, claim root and manifest root,
     * and with the extension claim on route and vehicle capability.
     */
    private static boolean matchesFoundation(
            CoreRoadWriteClaim accepted,
            PhysicalStructureClaim foundation,
            BridgeSupportExtensionClaim extension
    ) {
        // Optional.filter keeps a root only when it equals the foundation's, so an absent root
        // fails the match.
        return accepted.source() == CoreRoadWriteSource.PHYSICAL_STRUCTURE
                && accepted.write().equals(foundation.write())
                && accepted.physicalClaimRootSha256().filter(foundation.rootSha256()::equals).isPresent()
                && accepted.manifestRootSha256().filter(foundation.manifestRootSha256()::equals).isPresent()
                && accepted.routeIds().equals(List.of(extension.routeId()))
                && accepted.vehicleCapable() == extension.vehicleCapable();
    }

    /**
     * Computes the work budget from input counts alone. Each step uses exact long arithmetic, so
     * an overflow throws ArithmeticException instead of wrapping. The method is package-private,
     * so other code in this package can compute the same figure the receipt records.
     */
    static long requiredWork(
            int baseChunks,
            int baseClaims,
            int reservations,
            int extensionChunks,
            int affectedBase,
            int affectedReservations,
            int extensionClaims,
            int finalClaims
    ) {
        long work = 0L;
        work = Math.addExact(work, Math.multiplyExact(8L, baseChunks));
        work = Math.addExact(work, Math.multiplyExact(4L, extensionChunks));
        work = Math.addExact(work, baseClaims);
        work = Math.addExact(work, Math.multiplyExact(2L, finalClaims));
        work = Math.addExact(work, Math.multiplyExact(3L, reservations));
        work = Math.addExact(work, affectedBase);
        work = Math.addExact(work, affectedReservations);
        work = Math.addExact(work, Math.multiplyExact(2L, extensionClaims));
        return work;
    }

    /**
     * Adds the units to the running total and aborts with WORK_LIMIT_EXCEEDED once the total would
     * pass maxWorkUnits. In that case workUnits stays at the last value that fit.
     */
    private static void charge(
            MutableReceipt receipt,
            CoreBridgeSupportExtensionLimits limits,
            long units
    ) {
        long next = Math.addExact(receipt.workUnits, units);
        if (next > limits.maxWorkUnits()) {
            throw abort(CoreBridgeSupportExtensionFailure.WORK_LIMIT_EXCEEDED, "work");
        }
        receipt.workUnits = next;
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw abort(...) and the
     * compiler sees each branch end.
     */
    private static Abort abort(CoreBridgeSupportExtensionFailure failure, String message) {
        return new Abort(failure, message);
    }

    /**
     * Builds a rejected result with an empty plan, the failure, a message, and a receipt frozen
     * with the counters reached so far.
     */
    private static CoreBridgeSupportExtensionResult reject(
            CoreBridgeSupportExtensionFailure failure,
            String message,
            MutableReceipt receipt
    ) {
        // A null or blank message is replaced by the failure's name, so every rejection has a
        // detail message.
        String safeMessage = message == null || message.isBlank() ? failure.name() : message;
        CoreBridgeSupportExtensionReceipt frozen = receipt.freeze(
                failure,
                emptyOutputRoot(receipt.basePlanRoot, receipt.extensionPlanRoot)
        );
        return new CoreBridgeSupportExtensionResult(Optional.empty(), failure, safeMessage, frozen);
    }

    /**
     * Hashes a fixed label followed by the base root and then the extension root, so the rejection
     * root depends on both plan roots and on their order.
     */
    static String emptyOutputRoot(String basePlanRoot, String extensionPlanRoot) {
        return new CanonicalSha256("dtc-road-network:core-bridge-support-empty-output:v1")
                .put(basePlanRoot)
                .put(extensionPlanRoot)
                .finish();
    }
}
