/*
 * Turns a physical structure plan into a demand for world evidence. The plan's write claims belong
 * to bridges, tunnels and construction-section ends, and the demand is a list of (dimension, x, z)
 * columns, each holding the y intervals to inspect and the purposes each cell serves.
 * compileInternal snapshots and validates the plan, groups claims by structure, and lets the
 * per-kind compilers derive cells into one DemandBuilder. With support inputs it also adds
 * extension and bearing cells, then re-checks the inputs before issuing the demand. Budget
 * breaches and inconsistencies are thrown as Abort and caught once, so they come back as a result
 * whose receipt holds the counters reached so far.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportColumnProfile;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionChunk;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionClaim;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionPlan;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbeColumn;
import com.ixnovik.roadnetwork.structure.physical.support.PreparedBridgeSupportProbeDemand;
import com.ixnovik.roadnetwork.structure.physical.support.VerifiedBridgeSupportProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds no instance state; everything a call needs lives in locals, the DemandBuilder and the
 * Counters that compileInternal creates, so one instance can serve any number of calls.
 */
public final class PhysicalEvidenceDemandCompiler {

    /**
     * Token passed to PreparedPhysicalEvidenceDemand.issue. Its constructor is private, so the
     * single ISSUE_PROOF below is created only inside this compiler.
     */
    static final class DemandIssueProof implements PreparedPhysicalEvidenceDemand.IssueProof {
        private DemandIssueProof() {
        }
    }

    /**
     * One shared instance is enough because the token carries no data; only its type and origin
     * matter to issue.
     */
    private static final DemandIssueProof ISSUE_PROOF =
            new DemandIssueProof();

    /**
     * Compiles without bridge-support inputs. compileInternal then sees supportConfigured as false
     * and compileBridge derives a pier bearing cell one block below each pier foundation on its
     * own.
     */
    public PhysicalEvidenceDemandResult compile(
            PhysicalStructurePlan plan,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits limits) {
        return compileInternal(
                plan, null, null, null, policy, evidencePolicy, limits);
    }

    /**
     * Compiles with the bridge-support chain. All three support objects are required because
     * compileInternal uses a non-null supportDemand as the switch for reading supportProfile and
     * supportExtension too. SupportBindingSnapshot.capture then checks that each object was issued
     * for this plan and for the objects before it.
     */
    public PhysicalEvidenceDemandResult compile(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand supportDemand,
            VerifiedBridgeSupportProfile supportProfile,
            BridgeSupportExtensionPlan supportExtension,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits limits) {
        Objects.requireNonNull(
                supportDemand, "supportDemand");
        Objects.requireNonNull(
                supportProfile, "supportProfile");
        Objects.requireNonNull(
                supportExtension, "supportExtension");
        return compileInternal(
                plan, supportDemand, supportProfile, supportExtension,
                policy, evidencePolicy, limits);
    }

    /**
     * Shared body of both compile overloads. Roots and counters are created before the try so that
     * every failure path can still build a receipt. Cheap root and budget checks run before the
     * snapshot, and the work estimate is reserved before any derivation. The input and support
     * snapshots are re-checked only after builder.finish(), so inputs changed during derivation
     * end as UNSTABLE_INPUT instead of being issued.
     */
    private PhysicalEvidenceDemandResult compileInternal(
            PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand supportDemand,
            VerifiedBridgeSupportProfile supportProfile,
            BridgeSupportExtensionPlan supportExtension,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits limits) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(policy, "geometryPolicy");
        Objects.requireNonNull(evidencePolicy, "evidencePolicy");
        Objects.requireNonNull(limits, "limits");
        // A null supportDemand marks the plain overload; from here on the three support arguments
        // are read only when this flag is true.
        boolean supportConfigured = supportDemand != null;
        SupportBindingSnapshot supportSnapshot = null;
        // Captured outside the try because the catch blocks need these roots for their receipts.
        Roots roots = Roots.capture(
                plan, policy, evidencePolicy, limits);
        Counters counters = new Counters();
        try {
            if (supportConfigured) {
                // Captured inside the try, so a support object issued for another plan or demand
                // becomes an UNSAFE_DERIVATION result rather than an escaping exception.
                supportSnapshot =
                        SupportBindingSnapshot.capture(
                                plan, supportDemand, supportProfile,
                                supportExtension);
            }
            // The plan must have been built under the same geometry policy the caller passes,
            // because headroom, subgrade depth and main-road width are all read from policy below.
            if (!plan.geometryPolicyRootSha256()
                    .equals(policy.rootSha256())) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .GEOMETRY_POLICY_ROOT_MISMATCH,
                        "route surface geometry policy");
            }
            // An early reject: a plan with more chunks than the limit cannot fit, since its write
            // cells alone need at least that many evidence chunks.
            if (plan.chunkCount() > limits.maxChunks()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .CHUNK_BUDGET_EXCEEDED,
                        "physical plan chunks");
            }
            // Every write claim later gets its own WRITE_STATE cell, and snapshot rejects
            // duplicate cells. A plan with more writes than maxUniqueCells can therefore never
            // fit, so it is rejected before any per-claim work.
            if (plan.totalWrites() > limits.maxUniqueCells()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNIQUE_CELL_BUDGET_EXCEEDED,
                        "every physical write requires evidence");
            }
            // Seeds counters.workOperations with the estimated cost of the snapshot, sort and
            // grouping; DemandBuilder.addWork keeps adding to this same total.
            reserveDerivationWork(plan, limits, counters);
            InputSnapshot snapshot = snapshot(
                    plan, policy, evidencePolicy, limits,
                    counters);
            // One builder collects cells from every structure, so cells requested by several
            // structures merge into shared columns.
            DemandBuilder builder =
                    new DemandBuilder(limits, counters);
            // Sorted so the owned cells reach addCanonicalCells in dimension, x, z, y order, where
            // adjacent y values merge into single ranges.
            TreeSet<DimensionCell> ownedCells =
                    new TreeSet<>();
            // Keyed by dimension, route, manifest root and kind, so claims of one structure spread
            // over several chunks end up in one list, and structures are compiled in a fixed
            // order.
            TreeMap<StructureKey, List<BoundClaim>> structures =
                    new TreeMap<>();
            for (BoundClaim claim : snapshot.claims()) {
                ownedCells.add(claim.cell());
                structures.computeIfAbsent(
                        new StructureKey(
                                claim.dimension(),
                                claim.claim().routeId(),
                                claim.claim()
                                        .manifestRootSha256(),
                                claim.claim().structureKind()),
                        key -> new ArrayList<>()).add(claim);
        }
            // Every planned write cell is evidence for both its present state and its protection,
            // whatever structure owns it.
            builder.addCanonicalCells(
                    ownedCells,
                    PhysicalEvidencePurpose.WRITE_STATE,
                    PhysicalEvidencePurpose.WRITE_PROTECTION);
            // Each structure is compiled independently; only the builder and its budgets are
            // shared between iterations.
            for (Map.Entry<StructureKey, List<BoundClaim>> entry
                    : structures.entrySet()) {
                List<BoundClaim> claims = entry.getValue();
                // Natural BoundClaim order (dimension, x, z, y, then the claim itself), so the
                // per-kind compilers always see claims in the same order.
                claims.sort(null);
                // Dispatch by kind. A kind for which isBridge() is false and that is neither
                // TUNNEL nor CONSTRUCTION_SECTION_END aborts rather than being skipped.
                if (entry.getKey().kind().isBridge()) {
                    compileBridge(
                            entry.getKey(), claims, policy,
                            evidencePolicy, builder,
                            supportConfigured);
                } else if (entry.getKey().kind()
                        == StructureKind.TUNNEL) {
                    compileTunnel(
                            entry.getKey(), claims, plan, policy,
                            evidencePolicy, builder);
                } else if (entry.getKey().kind()
                        == StructureKind.CONSTRUCTION_SECTION_END) {
                    compileConstructionEnd(
                            entry.getKey(), claims, builder);
                } else {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            "unsupported structure kind");
            }
        }
            // Support inputs add cells on top of the plan's own. compileBridge skips its own pier
            // bearings when support is configured, and these profile bearings take their place.
            if (supportConfigured) {
                for (BridgeSupportExtensionChunk slice
                        : supportExtension.slices()) {
                    for (BridgeSupportExtensionClaim claim
                            : slice.claims()) {
                        PreparedBlockWrite write =
                                claim.write();
                        // Extension writes are handled like plan writes (state and protection) and
                        // are also tagged as pier column cells.
                        builder.addCell(
                                slice.dimension(),
                                write.x(), write.y(),
                                write.z(),
                                PhysicalEvidencePurpose
                                        .WRITE_STATE,
                                PhysicalEvidencePurpose
                                        .WRITE_PROTECTION,
                                PhysicalEvidencePurpose
                                        .PIER_COLUMN);
                    }
                }
                // One PIER_BEARING cell per verified profile, at the profile's bearingY over the x
                // and z of its source probe column.
                for (BridgeSupportColumnProfile profile
                        : supportProfile.profiles()) {
                    BridgeSupportProbeColumn sourceColumn =
                            profile.sourceColumn();
                    builder.addCell(
                            sourceColumn.dimension(),
                            sourceColumn.x(),
                            profile.bearingY(),
                            sourceColumn.z(),
                            PhysicalEvidencePurpose
                                    .PIER_BEARING);
                }
            }
            // finish() folds the per-column cells into normalized intervals and can still abort on
            // interval budgets, so it runs before the stability checks.
            List<PhysicalEvidenceColumn> columns =
                    builder.finish();
            // Re-reads roots, counts and chunk roots from the live inputs; any difference from the
            // snapshot means the derived columns may not describe the current plan.
            if (!snapshot.stillMatches(
                    plan, policy, evidencePolicy, limits)) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSTABLE_INPUT,
                        "physical evidence input changed during derivation");
            }
            // supportSnapshot is non-null exactly when supportConfigured was true and capture
            // succeeded.
            if (supportSnapshot != null
                    && !supportSnapshot.stillMatches(
                            plan, supportDemand,
                            supportProfile,
                            supportExtension)) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSTABLE_INPUT,
                        "bridge support evidence input " +
                                "changed during derivation");
            }
            PhysicalEvidenceDemandReceipt receipt =
                    receipt(plan, roots, counters,
                            PhysicalEvidenceDemandFailure.NONE);
            // Only this path issues a demand; it binds the plan, both policies, the limits, the
            // receipt and the columns together.
            PreparedPhysicalEvidenceDemand demand =
                    PreparedPhysicalEvidenceDemand.issue(
                            ISSUE_PROOF, plan, policy,
                            evidencePolicy, limits, receipt,
                            columns);
            // On success the failure code is NONE and the message is the literal "accepted".
            return new PhysicalEvidenceDemandResult(
                    Optional.of(demand),
                    PhysicalEvidenceDemandFailure.NONE,
                    "accepted", receipt);
        } catch (Abort terminal) {
            PhysicalEvidenceDemandReceipt receipt =
                    receipt(plan, roots, counters,
                            terminal.failure);
            return new PhysicalEvidenceDemandResult(
                    Optional.empty(), terminal.failure,
                    terminal.getMessage(), receipt);
        } catch (ArithmeticException ignored) {
            PhysicalEvidenceDemandReceipt receipt =
                    receipt(plan, roots, counters,
                            PhysicalEvidenceDemandFailure
                                    .COORDINATE_OVERFLOW);
            return new PhysicalEvidenceDemandResult(
                    Optional.empty(),
                    PhysicalEvidenceDemandFailure
                            .COORDINATE_OVERFLOW,
                    "physical evidence coordinate arithmetic",
                    receipt);
        }
    }

    /**
     * Copies the plan's claims into an immutable, sorted list while checking that the slices hold
     * together. The slice count must equal chunkCount, each chunk must hold one claim per write,
     * each claim's x and z must fall in its chunk, and no (dimension, x, y, z) may appear twice
     * anywhere. The returned InputSnapshot also keeps every root that stillMatches later compares.
     */
    private static InputSnapshot snapshot(
            PhysicalStructurePlan plan,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits limits,
            Counters counters) {
        // Read once; every check and copy below works on this list.
        List<PhysicalStructureChunk> chunks = plan.slices();
        if (chunks.size() != plan.chunkCount()) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSTABLE_INPUT,
                    "physical chunk count");
        }
        // Presized from totalWrites; the observed == totalWrites check after the loop confirms the
        // size.
        ArrayList<BoundClaim> claims =
                new ArrayList<>(plan.totalWrites());
        ArrayList<String> chunkRoots =
                new ArrayList<>(chunks.size());
        // One set for the whole plan, so two chunks claiming the same cell in one dimension abort,
        // not only duplicates inside a single chunk.
        Set<DimensionCell> seenCells = new HashSet<>();
        int observed = 0;
        for (PhysicalStructureChunk chunk : chunks) {
            // Chunk roots are kept in slice order; stillMatches compares the list in that same
            // order.
            chunkRoots.add(chunk.rootSha256());
            List<PhysicalStructureClaim> chunkClaims =
                    chunk.claims();
            // A chunk whose claims and writes lists differ in length is treated as changing
            // underneath the compiler.
            if (chunkClaims.size() != chunk.writes().size()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSTABLE_INPUT,
                        "physical chunk claims");
        }
            for (PhysicalStructureClaim claim : chunkClaims) {
                PreparedBlockWrite write = claim.write();
                // The chunk key is recomputed from the write's x and z; a claim listed under a
                // chunk that does not contain it aborts.
                if (!chunk.chunk().equals(
                        ChunkKey.containing(
                                write.x(), write.z()))) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            "physical claim outside " +
                                    "declared chunk");
            }
                // The claim takes the dimension of the chunk that listed it, which is what makes
                // equal x, y, z in two dimensions distinct cells.
                BoundClaim bound = new BoundClaim(
                        chunk.dimension(), claim);
                if (!seenCells.add(bound.cell())) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            "duplicate physical write cell");
            }
                claims.add(bound);
                // Written on every claim, so a failure later in this loop still reports how many
                // claims were examined.
                observed = Math.addExact(observed, 1);
                counters.planClaimsExamined = observed;
            }
        }
        // Catches a plan whose totalWrites disagrees with the sum of its chunks' claims.
        if (observed != plan.totalWrites()) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSTABLE_INPUT,
                    "physical write count");
        }
        // Sorting the whole list makes the snapshot and everything derived from it independent of
        // chunk order.
        claims.sort(null);
        // List.copyOf gives unmodifiable lists, so later code cannot change the snapshot that
        // stillMatches relies on.
        return new InputSnapshot(
                List.copyOf(claims), List.copyOf(chunkRoots),
                plan.rootSha256(),
                plan.chunkIndexRootSha256(),
                plan.totalWrites(), plan.chunkCount(),
                geometryRoots(plan), policy.rootSha256(),
                evidencePolicy.rootSha256(),
                limits.rootSha256());
    }

    /**
     * Derives bridge evidence for one structure. It asks for abutment bearings under the lowest
     * abutment block of each column, underdeck cells at bank foundations, clearance above every
     * deck and walkway cell, and flow or underdeck ranges under spans that are away from abutments
     * and piers. It also adds pier column cells and, without support inputs, pier bearings. It
     * aborts on stray roles, missing ends, unbacked slab decks or broken pier stacks; all output
     * goes into builder.
     */
    private static void compileBridge(
            StructureKey key,
            List<BoundClaim> claims,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            DemandBuilder builder,
            boolean supportConfigured) {
        // Role buckets. One claim can land in several buckets, for example a deck claim is both a
        // deck and a walkway.
        ArrayList<BoundClaim> abutments =
                new ArrayList<>();
        ArrayList<BoundClaim> decks =
                new ArrayList<>();
        ArrayList<BoundClaim> walkways =
                new ArrayList<>();
        ArrayList<BoundClaim> piers =
                new ArrayList<>();
        ArrayList<BoundClaim> slabSupports =
                new ArrayList<>();
        TreeSet<DimensionCell> bankFoundationCells =
                new TreeSet<>();
        TreeSet<DimensionCell> bankCutCells =
                new TreeSet<>();
        // Distinct stations holding abutment or bank foundation claims; the check after the loop
        // needs exactly two, one per bridge end.
        TreeSet<Integer> abutmentStations =
                new TreeSet<>();
        // Pier claims grouped by station and source group id; each group is checked as a complete
        // vertical stack after the loop.
        TreeMap<PierGroupKey, PierParts> pierGroups =
                new TreeMap<>();
        // x and z of pier foundations and shafts per station; walkway cells over these columns get
        // no flow evidence.
        TreeSet<StationColumn> pierColumns =
                new TreeSet<>();
        for (BoundClaim item : claims) {
            PhysicalStructureRole role =
                    item.claim().role();
            // Checked before the switch so a tunnel or construction role fails with a clearer
            // message than the switch default would give.
            if (!isBridgeRole(role)) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": bridge contains " +
                                "tunnel role");
        }
            // DECK and WALKWAY both count as decks (for clearance and slab backing) and as
            // walkways (for span evidence). RAIL_BASE only joins walkways, RAIL adds nothing of
            // its own, and BANK_CUT cells only suppress clearance. The default is reached only if
            // isBridgeRole accepts a role that has no case here.
            switch (role) {
                case BRIDGE_ABUTMENT, BRIDGE_BANK_FOUNDATION -> {
                    abutments.add(item);
                    abutmentStations.add(
                            item.claim().structureStation());
                    if (role
                            == PhysicalStructureRole
                                    .BRIDGE_BANK_FOUNDATION) {
                        bankFoundationCells.add(
                                item.cell());
                    }
                }
                case BRIDGE_BANK_CUT -> bankCutCells.add(
                        item.cell());
                case BRIDGE_DECK -> {
                    decks.add(item);
                    walkways.add(item);
                }
                case BRIDGE_WALKWAY -> {
                    decks.add(item);
                    walkways.add(item);
                }
                case BRIDGE_RAIL_BASE -> walkways.add(
                        item);
                case BRIDGE_RAIL -> {
                }
                case BRIDGE_SLAB_SUPPORT -> slabSupports.add(
                        item);
                // Caps join their pier group for the stack check but do not mark a pier column;
                // only foundations and shafts do.
                case BRIDGE_PIER_FOUNDATION,
                        BRIDGE_PIER_SHAFT,
                        BRIDGE_PIER_CAP -> {
                    piers.add(item);
                    pierGroups.computeIfAbsent(
                            new PierGroupKey(
                                    item.claim()
                                            .structureStation(),
                                    item.claim()
                                            .sourceGroupId()),
                            ignored -> new PierParts()).add(
                                    item);
                    if (role
                            != PhysicalStructureRole
                                    .BRIDGE_PIER_CAP) {
                        PreparedBlockWrite write =
                                item.claim().write();
                        pierColumns.add(
                                new StationColumn(
                                        item.claim()
                                                .structureStation(),
                                        write.x(), write.z()));
                }
            }
                // Kept so that a role accepted by isBridgeRole but missing here aborts instead of
                // being ignored.
                default -> throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": unhandled bridge role");
        }
        }
        // A bridge with one end, with three or more end stations, or without any deck claim aborts
        // here.
        if (abutmentStations.size() != 2
                || abutments.isEmpty()
                || decks.isEmpty()) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": incomplete bridge " +
                            "endpoints/deck");
        }
        // Keeps the lowest abutment y per column; Math::min makes the claim order irrelevant.
        // Example: abutment blocks at (4, 64, 9) and (4, 66, 9) store 64, and the bearing cell
        // below becomes y 63.
        TreeMap<Xz, Integer> abutmentTops = new TreeMap<>();
        for (BoundClaim item : abutments) {
            PreparedBlockWrite write =
                    item.claim().write();
            abutmentTops.merge(
                    new Xz(write.x(), write.z()),
                    write.y(), Math::min);
        }
        // The subtract is exact, so an abutment at Integer.MIN_VALUE aborts as COORDINATE_OVERFLOW
        // instead of wrapping.
        TreeSet<DimensionCell> bearings = new TreeSet<>();
        abutmentTops.forEach((position, top) -> bearings.add(
                new DimensionCell(
                        key.dimension(), position.x(),
                        subtract(top, 1,
                                "bridge abutment bearing"),
                        position.z())));
        builder.addCanonicalCells(
                bearings,
                PhysicalEvidencePurpose
                        .BRIDGE_ABUTMENT_BEARING);
        // Bank foundation cells are evidenced as underdeck, on top of the WRITE_STATE and
        // WRITE_PROTECTION they already got as owned cells.
        builder.addCanonicalCells(
                bankFoundationCells,
                PhysicalEvidencePurpose.BRIDGE_UNDERDECK);
        // Headroom depends on whether the deck cell carries vehicles. Example: a vehicle deck at y
        // 70 with vehicleHeadroomBlocks 3 asks for clearance at 71, 72 and 73. Any of those cells
        // that this bridge itself cuts as BANK_CUT is skipped.
        for (BoundClaim deck : decks) {
            PreparedBlockWrite write =
                    deck.claim().write();
            int headroom =
                    deck.claim().vehicleCapable()
                            ? policy
                                    .vehicleHeadroomBlocks()
                            : policy
                                    .pedestrianHeadroomBlocks();
            for (int offset = 1;
                 offset <= headroom; offset++) {
                DimensionCell cell =
                        new DimensionCell(
                                key.dimension(),
                                write.x(),
                                add(write.y(), offset,
                                        "bridge clearance"),
                                write.z());
                if (!bankCutCells.contains(cell)) {
                    builder.addCell(
                            cell.dimension(), cell.x(),
                            cell.y(), cell.z(),
                            PhysicalEvidencePurpose
                                    .BRIDGE_CLEARANCE);
                }
            }
        }
        // One bottom-slab piece among deck, walkway or rail-base claims makes the whole bridge a
        // slab bridge. This enables the backing check below and switches span evidence from
        // BRIDGE_FLOW to BRIDGE_UNDERDECK.
        boolean slabBridge = walkways.stream()
                .anyMatch(claim -> claim.claim()
                        .write()
                        .materialVariant()
                        == MaterialVariant.BOTTOM_SLAB);
        if (slabBridge) {
            // Bottom-slab decks must rest on a slab support or a pier cap.
            TreeSet<DimensionCell> slabCells =
                    new TreeSet<>();
            for (BoundClaim claim : slabSupports) {
                slabCells.add(claim.cell());
            }
            for (BoundClaim claim : piers) {
                if (claim.claim().role()
                        == PhysicalStructureRole
                                .BRIDGE_PIER_CAP) {
                    slabCells.add(claim.cell());
                }
            }
            // Only bottom-slab decks are checked; other deck materials need no backing. Example: a
            // slab deck at (6, 70, 2) needs a slab support or pier cap claim at (6, 69, 2).
            for (BoundClaim deck : decks) {
                if (deck.claim().write()
                        .materialVariant()
                        != MaterialVariant.BOTTOM_SLAB) {
                    continue;
                }
                PreparedBlockWrite write =
                        deck.claim().write();
                if (!slabCells.contains(new DimensionCell(
                        key.dimension(), write.x(),
                        subtract(write.y(), 1,
                                "bridge slab support"),
                        write.z()))) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": unbacked bridge " +
                                    "slab@" +
                                    deck.claim()
                                            .structureStation());
                }
            }
        }
        // Span evidence for walkway cells. Cells at an abutment station, or over a pier foundation
        // or shaft column at the same station, are skipped. The others get a range that ends just
        // below the write: with bridgeFlowDepthBlocks 4 and a deck at y 70, the half-open range
        // [66, 70) covers y 66 to 69.
        for (BoundClaim deck : walkways) {
            PreparedBlockWrite write =
                    deck.claim().write();
            int station =
                    deck.claim().structureStation();
            if (abutmentStations.contains(station)
                    || pierColumns.contains(
                            new StationColumn(
                                    station, write.x(),
                                    write.z()))) {
                continue;
            }
            builder.addRange(
                    key.dimension(), write.x(), write.z(),
                    subtract(write.y(),
                            evidencePolicy
                                    .bridgeFlowDepthBlocks(),
                            "bridge flow depth"),
                    write.y(),
                    slabBridge
                            ? PhysicalEvidencePurpose
                                    .BRIDGE_UNDERDECK
                            : PhysicalEvidencePurpose
                                    .BRIDGE_FLOW);
        }
        // Despite the name, collects every pier claim, caps included, all tagged PIER_COLUMN
        // below.
        TreeSet<DimensionCell> pierShaftCells =
                new TreeSet<>();
        TreeSet<DimensionCell> piersNeedingGround =
                new TreeSet<>();
        // validate aborts on an incomplete or broken stack before any pier evidence is added.
        // Without support inputs, the cell under each foundation becomes a PIER_BEARING target.
        // With support inputs these bearings come from the verified profiles in compileInternal
        // instead.
        for (Map.Entry<PierGroupKey, PierParts> group
                : pierGroups.entrySet()) {
            group.getValue().validate(
                    key, group.getKey());
            if (!supportConfigured) {
                for (LocalCell foundation
                        : group.getValue().foundations) {
                    piersNeedingGround.add(
                            new DimensionCell(
                                    key.dimension(),
                                    foundation.x(),
                                    subtract(
                                            foundation.y(),
                                            1,
                                            "pier bearing"),
                                    foundation.z()));
                }
            }
        }
        for (BoundClaim pier : piers) {
            pierShaftCells.add(pier.cell());
        }
        builder.addCanonicalCells(
                pierShaftCells,
                PhysicalEvidencePurpose.PIER_COLUMN);
        if (!supportConfigured) {
            builder.addCanonicalCells(
                    piersNeedingGround,
                    PhysicalEvidencePurpose.PIER_BEARING);
        }
    }

    /**
     * Checks and evidences a construction section end. It expects 13 barriers, 2 signs, 2 lights,
     * 2 pylons and 2 cement bag stacks that share one material variant, sit one per column at a
     * common y, and each have foundation claims at y-2 and y-1 in their own column; those
     * foundations make up the rest of the 63 claims. For each prop it asks for one natural bearing
     * cell, the foundation cells and four clearance cells starting at the prop.
     */
    private static void compileConstructionEnd(
            StructureKey key, List<BoundClaim> claims,
            DemandBuilder builder) {
        // 21 props, each on a two-block foundation.
        if (claims.size() != 63) {
            // A wrong claim count aborts before any role is inspected.
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": incomplete construction " +
                            "endpoint");
        }
        // Foundation y values per column; they are matched to the props only after every claim has
        // been sorted.
        TreeMap<Xz, TreeSet<Integer>> foundations =
                new TreeMap<>();
        // At most one prop per column; putIfAbsent below rejects a second one.
        TreeMap<Xz, BoundClaim> pieces = new TreeMap<>();
        int barriers = 0;
        int signs = 0;
        int lights = 0;
        int pylons = 0;
        int bags = 0;
        MaterialVariant variant = null;
        for (BoundClaim item : claims) {
            PhysicalStructureClaim claim = item.claim();
            PreparedBlockWrite write = claim.write();
            // Any vehicle-capable claim aborts the whole endpoint.
            if (claim.vehicleCapable()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": construction endpoint " +
                                "is not a vehicle surface");
            }
            Xz position =
                    new Xz(write.x(), write.z());
            // Foundation claims only record their y; they skip the role switch and the material
            // check that props go through.
            if (claim.role()
                    == PhysicalStructureRole
                            .CONSTRUCTION_FOUNDATION) {
                foundations.computeIfAbsent(
                        position,
                        ignored -> new TreeSet<>())
                        .add(write.y());
                continue;
            }
            switch (claim.role()) {
                case CONSTRUCTION_BARRIER -> barriers++;
                case CONSTRUCTION_SIGN -> signs++;
                case CONSTRUCTION_LIGHT -> lights++;
                case CONSTRUCTION_PYLON -> pylons++;
                case CONSTRUCTION_CEMENT_BAGS -> bags++;
                default -> throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": foreign construction " +
                                "role");
            }
            // The first prop sets the material variant; every later prop must match it.
            // putIfAbsent returning non-null means a second prop in the same column.
            if (variant == null) {
                variant = write.materialVariant();
            }
            if (variant != write.materialVariant()
                    || pieces.putIfAbsent(position, item)
                    != null) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": inconsistent " +
                                "construction props");
            }
        }
        // The role counts must add up to 21 props, and the foundation columns must be exactly the
        // prop columns, with none extra and none missing.
        if (barriers != 13 || signs != 2
                || lights != 2 || pylons != 2
                || bags != 2
                || !foundations.keySet()
                .equals(pieces.keySet())) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": incomplete construction " +
                            "prop/foundation set");
        }
        // topY comes from the first prop in Xz order and every prop must share it. Each column
        // must then hold exactly the two foundation values y-2 and y-1, leaving no gap between
        // foundation and prop.
        Integer topY = null;
        for (Map.Entry<Xz, BoundClaim> piece
                : pieces.entrySet()) {
            PreparedBlockWrite write =
                    piece.getValue().claim().write();
            TreeSet<Integer> supports =
                    foundations.get(piece.getKey());
            if (topY == null) {
                topY = write.y();
            }
            if (topY != write.y()
                    || supports.size() != 2
                    || supports.first()
                    != subtract(
                            write.y(), 2,
                            "construction foundation bottom")
                    || supports.last()
                    != subtract(
                            write.y(), 1,
                            "construction foundation top")) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": construction foundation " +
                                "gap or uneven endpoint");
            }
            // Example for a prop at y 65: bearing [62, 63) is the single natural cell under the
            // foundation, fill [63, 65) covers the two foundation cells, and clearance [65, 69)
            // covers the prop cell and the three above it.
            builder.addRange(
                    key.dimension(), write.x(), write.z(),
                    subtract(write.y(), 3,
                            "construction natural bearing"),
                    subtract(write.y(), 2,
                            "construction foundation bottom"),
                    PhysicalEvidencePurpose
                            .BRIDGE_ABUTMENT_BEARING);
            builder.addRange(
                    key.dimension(), write.x(), write.z(),
                    subtract(write.y(), 2,
                            "construction foundation bottom"),
                    write.y(),
                    PhysicalEvidencePurpose
                            .CONSTRUCTION_FOUNDATION_FILL);
            builder.addRange(
                    key.dimension(), write.x(), write.z(),
                    write.y(),
                    add(write.y(), 4,
                            "construction prop clearance"),
                    PhysicalEvidencePurpose
                            .BRIDGE_CLEARANCE);
        }
    }

    /**
     * Derives tunnel evidence for one structure. Claims are sorted by role into per-station floors
     * and interiors, side and roof linings, portal rings, boxed stations with their underlay tops,
     * and forefield parts; the station and portal layout is checked and forefield bearings are
     * added. If some station's floor is not main-road width, the rest goes to compileCurvedTunnel.
     * Otherwise it derives foundation, side mass, cover and fluid halo cells over cardinal
     * sections, checks progression and adds access at both portals.
     */
    private static void compileTunnel(
            StructureKey key,
            List<BoundClaim> claims,
            PhysicalStructurePlan plan,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            DemandBuilder builder) {
        // Floor claims per station; the number of stations and their first and last keys define
        // the tunnel's ends.
        TreeMap<Integer, List<BoundClaim>> stationClaims =
                new TreeMap<>();
        TreeMap<Integer, List<BoundClaim>> interiorClaims =
                new TreeMap<>();
        TreeSet<Integer> stationsWithRings =
                new TreeSet<>();
        // Stations holding a box foundation or box portal ring. These get bearings under their
        // underlay instead of subgrade ranges, and no side mass, cover or halo.
        TreeSet<Integer> boxedStations = new TreeSet<>();
        // Per boxed station, the lowest underlay y per column, filled from box foundations and
        // from boxed portal rings one block below the floor.
        TreeMap<Integer, TreeMap<Xz, Integer>> boxedFloors =
                new TreeMap<>();
        TreeMap<Xz, Integer> foreFieldTops =
                new TreeMap<>();
        ArrayList<BoundClaim> foreFieldShells =
                new ArrayList<>();
        ArrayList<BoundClaim> boxedPortalRings =
                new ArrayList<>();
        ArrayList<BoundClaim> sides = new ArrayList<>();
        ArrayList<BoundClaim> roofLike =
                new ArrayList<>();
        for (BoundClaim item : claims) {
            PhysicalStructureRole role =
                    item.claim().role();
            if (!isTunnelRole(role)) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": tunnel contains bridge role");
        }
            int station = item.claim().structureStation();
            // TUNNEL_LIGHT is treated like roof lining. Both portal ring kinds mark their station
            // as a ring station; only boxed rings also mark it boxed and are kept for the underlay
            // pass. The default is reached only if isTunnelRole accepts a role that has no case
            // here.
            switch (role) {
                case TUNNEL_FLOOR -> stationClaims
                        .computeIfAbsent(station,
                                ignored -> new ArrayList<>())
                        .add(item);
                case TUNNEL_INTERIOR -> interiorClaims
                        .computeIfAbsent(station,
                                ignored -> new ArrayList<>())
                        .add(item);
                case TUNNEL_SIDE_LINING -> sides.add(
                        item);
                case TUNNEL_ROOF_LINING,
                        TUNNEL_LIGHT -> roofLike.add(
                                item);
                case TUNNEL_PORTAL_RING -> stationsWithRings
                        .add(station);
                case TUNNEL_BOX_FOUNDATION -> {
                    boxedStations.add(station);
                    PreparedBlockWrite write =
                            item.claim().write();
                    boxedFloors.computeIfAbsent(
                            station,
                            ignored -> new TreeMap<>())
                                    .merge(
                                            new Xz(
                                                    write.x(),
                                                    write.z()),
                                    write.y(),
                                    Math::min);
                }
                case TUNNEL_BOX_PORTAL_RING -> {
                    boxedStations.add(station);
                    stationsWithRings.add(station);
                    boxedPortalRings.add(item);
                }
                case TUNNEL_FORE_FIELD_FOUNDATION -> {
                    PreparedBlockWrite write =
                            item.claim().write();
                    foreFieldTops.merge(
                            new Xz(
                                    write.x(), write.z()),
                            write.y(), Math::min);
                }
                case TUNNEL_FORE_FIELD_SHELL -> foreFieldShells.add(
                        item);
                default -> throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": unhandled tunnel role");
        }
        }
        // Needs at least three floor stations, and exactly two ring stations that sit on the first
        // and last floor stations. Example: floors at stations 0 to 5 need rings at 0 and 5; rings
        // at 0 and 3 abort, and so do rings at 0, 3 and 5.
        if (stationClaims.size() < 3
                || stationsWithRings.size() != 2
                || !stationsWithRings.first()
                .equals(stationClaims.firstKey())
                || !stationsWithRings.last()
                .equals(stationClaims.lastKey())) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": incomplete tunnel stations" +
                            "/portals");
        }
        // A boxed portal ring directly below the floor also underlays it.
        for (BoundClaim ring : boxedPortalRings) {
            int station =
                    ring.claim().structureStation();
            List<BoundClaim> floor =
                    stationClaims.get(station);
            if (floor == null || floor.isEmpty()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": boxed portal has no floor");
        }
            // The floor level is read from the station's first floor claim. A ring one block below
            // that level is merged into boxedFloors like a box foundation, keeping the lower y per
            // column.
            int floorY =
                    floor.get(0).claim().write().y();
            PreparedBlockWrite write =
                    ring.claim().write();
            if (write.y() == floorY - 1) {
                boxedFloors.computeIfAbsent(
                        station,
                        ignored -> new TreeMap<>())
                        .merge(new Xz(
                                        write.x(),
                                        write.z()),
                                write.y(), Math::min);
        }
        }
        // Forefield foundations and shells must come together: both present or both absent.
        if (foreFieldTops.isEmpty()
                != foreFieldShells.isEmpty()) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": incomplete forefield " +
                            "support/shell");
        }
        // One TUNNEL_FOUNDATION bearing cell under the lowest forefield foundation block of each
        // column, for example y 59 under a foundation whose lowest block is at 60.
        for (Map.Entry<Xz, Integer> support
                : foreFieldTops.entrySet()) {
            builder.addCell(
                    key.dimension(),
                    support.getKey().x(),
                    subtract(support.getValue(), 1,
                            "forefield bearing"),
                    support.getKey().z(),
                    PhysicalEvidencePurpose
                            .TUNNEL_FOUNDATION);
        }
        // Any station whose floor claim count differs from the main-road total width marks the
        // tunnel as curved. Curved tunnels skip the cardinal cross-axis and progression checks.
        boolean curved = stationClaims.values()
                .stream()
                .anyMatch(claims2 -> claims2.size()
                        != policy.totalWidthBlocks(
                                RoadClass.MAIN));
        if (curved) {
            compileCurvedTunnel(
                    key, claims, plan, policy,
                    evidencePolicy, builder,
                    stationClaims, interiorClaims,
                    stationsWithRings, boxedStations,
                    boxedFloors, sides, roofLike);
            return;
    }
        // Straight path: tunnelCrossAxis yields one cross axis for the whole tunnel, and every
        // station section is built on it.
        CrossAxis axis =
                tunnelCrossAxis(key, stationClaims);
        TreeMap<Integer, StationSection> sections =
                new TreeMap<>();
        for (Map.Entry<Integer, List<BoundClaim>> entry
                : stationClaims.entrySet()) {
            // StationSection.from aborts on a floor that is not a single gap-free, odd-width row
            // along the axis.
            StationSection section = StationSection.from(
                    key, entry.getKey(), entry.getValue(),
                    axis);
            sections.put(entry.getKey(), section);
            for (BoundClaim floor : entry.getValue()) {
                PreparedBlockWrite write =
                        floor.claim().write();
                // A boxed station bears on its underlay: the underlay top in the floor's column
                // must be at or below floor y - 1, and the bearing cell is one block under that
                // top. Example: floor at 40 and underlay top at 39 give a bearing at 38; a missing
                // top, or a top at 40, aborts.
                if (boxedStations.contains(
                        entry.getKey())) {
                    Integer top = boxedFloors
                            .getOrDefault(entry.getKey(),
                                    new TreeMap<>())
                            .get(new Xz(write.x(),
                                    write.z()));
                    if (top == null || top > write.y() - 1) {
                        throw abort(
                                PhysicalEvidenceDemandFailure
                                        .UNSAFE_DERIVATION,
                                key.label() +
                                        ": boxed floor lacks " +
                                        "underlay claim");
            }
                    builder.addCell(
                            key.dimension(), write.x(),
                            subtract(top, 1,
                                    "boxed tunnel bearing"),
                            write.z(),
                            PhysicalEvidencePurpose
                                    .TUNNEL_FOUNDATION);
                } else {
                    // Unboxed floors need solid ground below: [y - subgradeDepthBlocks, y), so
                    // with depth 3 a floor at 40 asks for 37, 38 and 39.
                    builder.addRange(
                            key.dimension(), write.x(),
                            write.z(),
                            subtract(write.y(),
                                    policy
                                            .subgradeDepthBlocks(),
                                    "tunnel foundation"),
                            write.y(),
                            PhysicalEvidencePurpose
                                    .TUNNEL_FOUNDATION);
            }
        }
    }
        // Each side lining needs a floor section at its station, which is checked even for boxed
        // stations before they are skipped.
        for (BoundClaim side : sides) {
            PreparedBlockWrite write =
                    side.claim().write();
            StationSection section = sections.get(
                    side.claim().structureStation());
            if (section == null) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": side mass has no floor " +
                                "station");
            }
            if (boxedStations.contains(
                    side.claim().structureStation())) {
                continue;
            }
            // outward gives the unit step from the section center toward the lining. Example: step
            // (1, 0), a lining at x 13 and tunnelSideMassBlocks 2 add x 14 and 15 at the lining's
            // y and z.
            Step direction = section.outward(
                    write.x(), write.z(), key);
            for (int distance = 1;
                 distance <= evidencePolicy
                         .tunnelSideMassBlocks();
                 distance++) {
                builder.addCell(
                        key.dimension(),
                        add(write.x(),
                                multiply(
                                        direction.x(),
                                        distance,
                                        "tunnel side x"),
                                "tunnel side x"),
                        write.y(),
                        add(write.z(),
                                multiply(
                                        direction.z(),
                                        distance,
                                        "tunnel side z"),
                                "tunnel side z"),
                        PhysicalEvidencePurpose
                                .TUNNEL_SIDE_MASS);
        }
    }
        // Cover over roof linings and lights outside boxed stations is [y + 1, y +
        // tunnelCoverBlocks + 1), so a roof at 50 with cover 4 asks for 51 to 54.
        for (BoundClaim roof : roofLike) {
            if (boxedStations.contains(
                    roof.claim().structureStation())) {
                continue;
            }
            PreparedBlockWrite write =
                    roof.claim().write();
            builder.addRange(
                    key.dimension(), write.x(), write.z(),
                    add(write.y(), 1,
                            "tunnel cover start"),
                    add(write.y(),
                            add(evidencePolicy
                                            .tunnelCoverBlocks(),
                                    1,
                                    "tunnel cover height"),
                            "tunnel cover end"),
                    PhysicalEvidencePurpose
                            .TUNNEL_COVER);
        }
        // Runs after the side and cover evidence but before the halo and portal access; a gap,
        // zig-zag or reversal between sections aborts here.
        validateTunnelProgression(
                key, sections, axis);
        // Every claim outside boxed stations and forefield parts gets a (2 * halo + 1) by (2 *
        // halo + 1) block of columns spanning y - halo to y + halo. Example: halo 1 around (10,
        // 40, 5) covers x 9 to 11, z 4 to 6 and y 39 to 41. Overlapping squares merge into shared
        // cells, but each addRange call still costs work and one input interval.
        int halo =
                evidencePolicy.tunnelFluidHaloBlocks();
        for (BoundClaim claim : claims) {
            if (boxedStations.contains(
                    claim.claim().structureStation())
                    || claim.claim().role()
                    == PhysicalStructureRole
                            .TUNNEL_FORE_FIELD_FOUNDATION
                    || claim.claim().role()
                    == PhysicalStructureRole
                            .TUNNEL_FORE_FIELD_SHELL) {
                continue;
            }
            PreparedBlockWrite write =
                    claim.claim().write();
            int minY = subtract(
                    write.y(), halo,
                    "tunnel fluid halo min y");
            int maxY = add(
                    write.y(),
                    add(halo, 1,
                            "tunnel fluid halo height"),
                    "tunnel fluid halo max y");
            for (int dx = -halo; dx <= halo; dx++) {
                for (int dz = -halo; dz <= halo; dz++) {
                    builder.addRange(
                            key.dimension(),
                            add(write.x(), dx,
                                    "tunnel fluid halo x"),
                            add(write.z(), dz,
                                    "tunnel fluid halo z"),
                            minY, maxY,
                            PhysicalEvidencePurpose
                                    .TUNNEL_FLUID_HALO);
        }
    }
    }
        // The entrance is the lowest ring station and the exit the highest; the layout check above
        // tied both to the first and last floor stations.
        addPortalAccess(
                key, stationsWithRings.first(), true,
                stationClaims, interiorClaims, sections,
                plan, policy, evidencePolicy, builder);
        addPortalAccess(
                key, stationsWithRings.last(), false,
                stationClaims, interiorClaims, sections,
                plan, policy, evidencePolicy, builder);
    }

    /**
     * Handles tunnels whose floor width varies, using one map of floor columns instead of cross
     * sections. Floor columns must be unique across all stations and get the same boxed or
     * subgrade foundation rule as the straight path. Interior air must sit over floor and fill
     * exactly main-road headroom above each floor cell, linings push side mass away from adjacent
     * floor, and roofs must stand over floor. Portal access uses sections built only for stations
     * whose floor is a straight row.
     */
    private static void compileCurvedTunnel(
            StructureKey key,
            List<BoundClaim> claims,
            PhysicalStructurePlan plan,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            DemandBuilder builder,
            TreeMap<Integer, List<BoundClaim>> stationClaims,
            TreeMap<Integer, List<BoundClaim>> interiorClaims,
            TreeSet<Integer> stationsWithRings,
            TreeSet<Integer> boxedStations,
            TreeMap<Integer, TreeMap<Xz, Integer>> boxedFloors,
            List<BoundClaim> sides,
            List<BoundClaim> roofLike) {
        // One y per floor column; putIfAbsent rejects a second floor claim at the same x and z,
        // even from another station.
        TreeMap<Xz, Integer> floor = new TreeMap<>();
        for (Map.Entry<Integer, List<BoundClaim>> entry
                : stationClaims.entrySet()) {
            for (BoundClaim component : entry.getValue()) {
                PreparedBlockWrite write =
                        component.claim().write();
                if (floor.putIfAbsent(
                        new Xz(write.x(), write.z()),
                        write.y()) != null) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": duplicate curved " +
                                    "tunnel floor");
            }
                // Same boxed or subgrade foundation rule as the straight path, applied column by
                // column.
                if (boxedStations.contains(
                        entry.getKey())) {
                    Integer top = boxedFloors.getOrDefault(
                            entry.getKey(),
                            new TreeMap<>()).get(
                                    new Xz(
                                            write.x(),
                                            write.z()));
                    if (top == null
                            || top > write.y() - 1) {
                        throw abort(
                                PhysicalEvidenceDemandFailure
                                        .UNSAFE_DERIVATION,
                                key.label() +
                                        ": curved boxed " +
                                        "floor lacks " +
                                        "underlay");
                }
                    builder.addCell(
                            key.dimension(), write.x(),
                            subtract(top, 1,
                                    "curved tunnel bearing"),
                            write.z(),
                            PhysicalEvidencePurpose
                                    .TUNNEL_FOUNDATION);
                } else {
                    builder.addRange(
                            key.dimension(), write.x(),
                            write.z(),
                            subtract(write.y(),
                                    policy
                                            .subgradeDepthBlocks(),
                                    "curved tunnel " +
                                            "foundation"),
                            write.y(),
                            PhysicalEvidencePurpose
                                    .TUNNEL_FOUNDATION);
            }
        }
    }
        // Reachable when no station has floor claims, and it keeps the checks below from passing
        // vacuously.
        if (floor.isEmpty()) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() + ": empty curved floor");
        }
        // Every column uses main-road headroom, not the per-claim vehicle or pedestrian headroom
        // that addPortalAccess uses.
        int interiorHeight =
                policy.headroomBlocks(RoadClass.MAIN);
        TreeMap<Xz, TreeSet<Integer>> airColumns =
                new TreeMap<>();
        for (List<BoundClaim> claims2
                : interiorClaims.values()) {
            for (BoundClaim interior : claims2) {
                PreparedBlockWrite write =
                        interior.claim().write();
                Xz position =
                        new Xz(write.x(), write.z());
                // Interior air over a column with no floor aborts, so every air cell belongs to
                // some floor cell.
                if (!floor.containsKey(position)) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": curved air outside " +
                                    "floor");
            }
                airColumns.computeIfAbsent(
                        position,
                        ignored -> new TreeSet<>())
                        .add(write.y());
        }
        }
        // Size, first and last together force the air set to run from floorY + 1 to floorY +
        // interiorHeight with no holes, because a sorted set of distinct integers of that size
        // between those ends leaves no room for gaps. Example: floor 40 and height 4 need air at
        // exactly 41, 42, 43 and 44.
        for (Map.Entry<Xz, Integer> entry
                : floor.entrySet()) {
            TreeSet<Integer> air =
                    airColumns.get(entry.getKey());
            int floorY = entry.getValue();
            if (air == null || air.size() != interiorHeight
                    || air.first() != floorY + 1
                    || air.last() != floorY
                            + interiorHeight) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": incomplete curved clearance");
        }
    }
        // Boxed stations get no side mass, as in the straight path.
        for (BoundClaim side : sides) {
            PreparedBlockWrite write =
                    side.claim().write();
            if (boxedStations.contains(
                    side.claim().structureStation())) {
                continue;
            }
            // Push side mass away from every floor cell that borders this lining.
            boolean outward = false;
            for (Step direction : List.of(
                    new Step(1, 0),
                    new Step(-1, 0),
                    new Step(0, 1),
                    new Step(0, -1))) {
                // The neighbour is the lining moved back by the step; when that is floor, mass
                // extends along the step, away from it. Example: a lining at (13, 5) with floor at
                // (12, 5) uses step (1, 0) and adds x 14, 15 and so on at z 5. A corner lining can
                // push mass in two directions.
                Xz neighbor = new Xz(
                        subtract(write.x(),
                                direction.x(),
                                "curved floor x"),
                        subtract(
                                write.z(),
                                direction.z(),
                                "curved floor z"));
                if (!floor.containsKey(neighbor)) {
                    continue;
                }
                outward = true;
                for (int distance = 1;
                     distance <= evidencePolicy
                             .tunnelSideMassBlocks();
                     distance++) {
                    builder.addCell(
                            key.dimension(),
                            add(write.x(),
                                    multiply(
                                            direction.x(),
                                            distance,
                                            "curved side x"),
                                    "curved side x"),
                            write.y(),
                            add(write.z(),
                                    multiply(
                                            direction.z(),
                                            distance,
                                            "curved side z"),
                                    "curved side z"),
                            PhysicalEvidencePurpose
                                    .TUNNEL_SIDE_MASS);
            }
        }
            // A lining with no floor among its four neighbours does not border the floor and
            // aborts.
            if (!outward) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": curved lining is not on " +
                                "perimeter");
        }
    }
        for (BoundClaim roof : roofLike) {
            if (boxedStations.contains(
                    roof.claim().structureStation())) {
                continue;
            }
            PreparedBlockWrite write =
                    roof.claim().write();
            // Roof and light cells must stand over a floor column; the cover range matches the
            // straight path.
            if (!floor.containsKey(new Xz(
                    write.x(), write.z()))) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": curved roof outside floor");
        }
            builder.addRange(
                    key.dimension(), write.x(), write.z(),
                    add(write.y(), 1,
                            "curved cover start"),
                    add(write.y(),
                            add(evidencePolicy
                                            .tunnelCoverBlocks(),
                                    1,
                                    "curved cover height"),
                            "curved cover end"),
                    PhysicalEvidencePurpose
                            .TUNNEL_COVER);
    }
        // Same halo footprint and exclusions as the straight tunnel path.
        int halo =
                evidencePolicy.tunnelFluidHaloBlocks();
        for (BoundClaim claim : claims) {
            if (boxedStations.contains(
                    claim.claim().structureStation())
                    || claim.claim().role()
                    == PhysicalStructureRole
                            .TUNNEL_FORE_FIELD_FOUNDATION
                    || claim.claim().role()
                    == PhysicalStructureRole
                            .TUNNEL_FORE_FIELD_SHELL) {
                continue;
            }
            PreparedBlockWrite write =
                    claim.claim().write();
            for (int dx = -halo; dx <= halo; dx++) {
                for (int dz = -halo; dz <= halo; dz++) {
                    builder.addRange(
                            key.dimension(),
                            add(write.x(), dx,
                                    "curved fluid halo x"),
                            add(write.z(), dz,
                                    "curved fluid halo z"),
                            subtract(write.y(), halo,
                                    "curved fluid halo min"),
                            add(write.y(), halo + 1,
                                    "curved fluid halo max"),
                            PhysicalEvidencePurpose
                                    .TUNNEL_FLUID_HALO);
        }
    }
    }
        // Sections exist only for stations whose floor is a straight row of at least two cells.
        // addPortalAccess aborts if a portal station or its inward neighbour has none.
        TreeMap<Integer, StationSection> sections =
                new TreeMap<>();
        for (Map.Entry<Integer, List<BoundClaim>> entry
                : stationClaims.entrySet()) {
            CrossAxis axis = localCrossAxis(
                    entry.getValue());
            // Curved stations that are not straight rows simply get no section; only portal access
            // needs sections.
            if (axis == null) {
                continue;
            }
            sections.put(
                    entry.getKey(),
                    StationSection.from(
                            key, entry.getKey(),
                            entry.getValue(), axis));
        }
        addPortalAccess(
                key, stationsWithRings.first(),
                true, stationClaims, interiorClaims,
                sections, plan, policy, evidencePolicy,
                builder);
        addPortalAccess(
                key, stationsWithRings.last(), false,
                stationClaims, interiorClaims, sections,
                plan, policy, evidencePolicy, builder);
    }

    /**
     * Classifies a station's floor as a row along x (all z equal, x spread), a row along z, or
     * null for a single cell or a spread in both directions. Unlike tunnelCrossAxis it never
     * aborts, so curved stations that are not rows are left out. Example: cells (8, 5), (9, 5) and
     * (10, 5) give X, and a lone cell gives null.
     */
    private static CrossAxis localCrossAxis(
            List<BoundClaim> components) {
        if (components.isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BoundClaim component : components) {
            minX = Math.min(
                    minX, component.claim().write().x());
            maxX = Math.max(
                    maxX, component.claim().write().x());
            minZ = Math.min(
                    minZ, component.claim().write().z());
            maxZ = Math.max(
                    maxZ, component.claim().write().z());
        }
        return (minZ == maxZ && minX < maxX)
                ? CrossAxis.X
                : (minX == maxX && minZ < maxZ)
                ? CrossAxis.Z : null;
    }

    /**
     * Adds what is needed to reach one portal from outside. For each step outward from every
     * portal floor cell it asks for a foundation range, a surface cell and a clearance range. The
     * outward direction comes from the portal section center and the center of the next station
     * inside, and any forefield the plan holds for this portal must agree with it and with the
     * portal position.
     */
    private static void addPortalAccess(
            StructureKey key,
            int portalStation,
            boolean entrance,
            NavigableMap<Integer, List<BoundClaim>> stationClaims,
            NavigableMap<Integer, List<BoundClaim>> interiorClaims,
            NavigableMap<Integer, StationSection> sections,
            PhysicalStructurePlan plan,
            RouteSurfaceGeometryPolicy policy,
            PhysicalEvidencePolicy evidencePolicy,
            DemandBuilder builder) {
        // For the entrance the inward neighbour is the next higher station, for the exit the next
        // lower one; null at a tunnel's only station.
        Integer adjacent = entrance
                ? stationClaims.higherKey(portalStation)
                : stationClaims.lowerKey(portalStation);
        StationSection section =
                sections.get(portalStation);
        StationSection adjacentSection = adjacent == null
                ? null : sections.get(adjacent);
        if (section == null || adjacentSection == null) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": portal has no inward " +
                            "station");
        }
        // Integer.compare yields -1, 0 or 1, so (outwardX, outwardZ) is a unit step. Example:
        // portal center (10, 5) and inward center (11, 5) give (-1, 0). Exactly one component may
        // be non-zero; the check below aborts when both are zero or both are non-zero.
        int outwardX = Integer.compare(
                section.centerX(),
                adjacentSection.centerX());
        int outwardZ = Integer.compare(
                section.centerZ(),
                adjacentSection.centerZ());
        if (outwardX == 0 == (outwardZ == 0)) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": portal direction is not " +
                            "orthogonal");
        }
        // The condition below reads as (format version 4 and no forefield) or (a forefield that
        // differs in route, outward step, portal center x or z, or portal y). Portal y is taken
        // from the first floor claim at the portal station. Without a forefield, access uses the
        // policy's default length and stays level with each floor cell.
        TunnelPortalForefield forefield = plan
                .portalForefield(
                        key.dimension(),
                        key.manifestRoot(),
                        portalStation).orElse(null);
        // Format version 4 plans must carry a forefield for every portal.
        if (plan.formatVersion() == 4
                && forefield == null
                || forefield != null
                && (!forefield.routeId()
                .equals(key.routeId())
                || forefield.outwardX() != outwardX
                || forefield.outwardZ() != outwardZ
                || forefield.portal().x()
                != section.centerX()
                || forefield.portal().z()
                != section.centerZ()
                || forefield.portal().y()
                != stationClaims.get(portalStation)
                .getFirst()
                .claim()
                .write()
                .y())) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": missing or mismatched " +
                            "portal forefield");
        }
        // Portal interior cells grouped by column, so each portal floor cell can be checked
        // against a full clearance template.
        TreeMap<Xz, TreeSet<Integer>> interiorByXz =
                new TreeMap<>();
        for (BoundClaim interior
                : interiorClaims.getOrDefault(
                portalStation, List.of())) {
            PreparedBlockWrite write =
                    interior.claim().write();
            interiorByXz.computeIfAbsent(
                    new Xz(write.x(), write.z()),
                    ignored -> new TreeSet<>())
                    .add(write.y());
        }
        for (BoundClaim floor
                : stationClaims.get(portalStation)) {
            PreparedBlockWrite write =
                    floor.claim().write();
            // Portal clearance follows the floor cell's own vehicle or pedestrian headroom, unlike
            // the fixed main-road height in curved interiors.
            int headroom =
                    floor.claim().vehicleCapable()
                            ? policy
                                    .vehicleHeadroomBlocks()
                            : policy
                                    .pedestrianHeadroomBlocks();
            TreeSet<Integer> interior =
                    interiorByXz.get(new Xz(
                            write.x(), write.z()));
            // Each portal floor cell needs exactly headroom interior cells, and the loop below
            // requires them at y + 1 through y + headroom; together these rule out both gaps and
            // extra cells.
            if (interior == null
                    || interior.size() != headroom) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": incomplete portal " +
                                "clearance template");
        }
            for (int offset = 1;
                 offset <= headroom; offset++) {
                if (!interior.contains(add(
                        write.y(), offset,
                        "portal clearance template"))) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": non-contiguous " +
                                    "portal clearance " +
                                    "template");
            }
        }
            // Access length comes from the forefield when there is one, else from
            // tunnelPortalAccessBlocks.
            int foreField =
                    forefield == null
                            ? evidencePolicy
                                    .tunnelPortalAccessBlocks()
                            : forefield.accessBlocks();
            for (int distance = 1;
                 distance <= foreField;
                 distance++) {
                int x = add(write.x(),
                        multiply(outwardX, distance,
                                "portal access x"),
                        "portal access x");
                int z = add(write.z(),
                        multiply(outwardZ, distance,
                                "portal access z"),
                        "portal access z");
                // With a forefield, the surface height follows the center of the forefield row for
                // this distance (row 0 for distance 1); otherwise it stays at the floor cell's y.
                int surfaceY = forefield == null
                        ? write.y()
                        : forefield.rows().get(
                                distance - 1)
                        .center().y();
                // Example with surfaceY 64, subgrade 3 and headroom 4: foundation [61, 64) covers
                // 61 to 63, the surface cell is 64, and clearance [65, 69) covers 65 to 68.
                int foundationMin = subtract(
                        surfaceY,
                        policy
                                .subgradeDepthBlocks(),
                        "portal access foundation");
                int clearanceMin = add(
                        surfaceY, 1,
                        "portal access clearance start");
                int clearanceMax = add(
                        clearanceMin, headroom,
                        "portal access clearance end");
                builder.addRange(
                        key.dimension(), x, z,
                        foundationMin, surfaceY,
                        PhysicalEvidencePurpose
                                .TUNNEL_PORTAL_ACCESS_FOUNDATION);
            builder.addCell(
                    key.dimension(), x, surfaceY, z,
                    PhysicalEvidencePurpose
                            .TUNNEL_PORTAL_ACCESS_SURFACE);
            builder.addRange(
                    key.dimension(), x, z,
                    clearanceMin, clearanceMax,
                    PhysicalEvidencePurpose
                            .TUNNEL_PORTAL_ACCESS_CLEARANCE);
        }
        }
    }

    /**
     * Builds the receipt from the plan, the roots captured at entry and whatever the counters
     * reached. It is used on success and on both failure paths, so every result carries one.
     */
    private static PhysicalEvidenceDemandReceipt receipt(
            PhysicalStructurePlan plan,
            Roots roots,
            Counters counters,
            PhysicalEvidenceDemandFailure failure) {
        return PhysicalEvidenceDemandReceipt.create(
                plan.routeRevision(),
                plan.chunkCount(),
                plan.totalWrites(),
                counters.planClaimsExamined,
                counters.inputIntervalOccurrences,
                counters.columnsPrepared,
                counters.intervalsPrepared,
                counters.uniqueCellsPrepared,
                counters.purposeAssignments,
                counters.chunksPrepared,
                counters.workOperations,
                failure,
                roots.physicalPlanRoot(),
                roots.physicalReceiptRoot(),
                roots.physicalChunkIndexRoot(),
                roots.graphRoot(),
                roots.engineeringRoot(),
                roots.geometryBindingRoot(),
                roots.manifestSetRoot(),
                roots.routeSurfaceRoot(),
                roots.routeHeightProfileRoot(),
                roots.planGeometryPolicyRoot(),
                roots.physicalLimitsRoot(),
                roots.requestedGeometryPolicyRoot(),
                roots.evidencePolicyRoot(),
                roots.evidenceLimitsRoot());
    }

    /**
     * Joins the plan's upstream roots and its receipt root with colons into one string, so
     * InputSnapshot can compare all of them with a single equals.
     */
    private static String geometryRoots(
            PhysicalStructurePlan plan) {
        return plan.graphRootSha256()
                + ":"
                + plan.engineeringRootSha256()
                + ":"
                + plan.geometryBindingRootSha256()
                + ":"
                + plan.manifestSetRootSha256()
                + ":"
                + plan.routeSurfaceRootSha256()
                + ":"
                + plan.routeHeightProfileRootSha256()
                + ":"
                + plan.geometryPolicyRootSha256()
                + ":"
                + plan.limitsRootSha256()
                + ":"
                + plan.receipt().receiptRootSha256();
    }

    /**
     * Charges the snapshot, sort and grouping cost up front, before any claim is read, and stores
     * it as the starting work total. A plan with no writes and no chunks costs nothing.
     */
    private static void reserveDerivationWork(
            PhysicalStructurePlan plan,
            PhysicalEvidenceLimits limits,
            Counters counters) {
        long writes = plan.totalWrites();
        long chunks = plan.chunkCount();
        if (writes == 0L && chunks == 0L) {
            return;
        }
        // Estimate writes * (6 + ceil(log2 writes)) + 2 * chunks.
        int logWrites = writes <= 1L
                ? 0
                : 64 - Long.numberOfLeadingZeros(
                        writes - 1L);
        // Example: 1000 writes in 4 chunks. 999 has 10 significant bits, so logWrites is 10 and
        // the cost is 1000 * 16 + 4 * 2 = 16008. For a single write logWrites is 0, giving 6 + 2 *
        // chunks.
        long work;
        try {
            work = Math.addExact(
                    Math.multiplyExact(
                            writes,
                            Math.addExact(6L, logWrites)),
                    Math.multiplyExact(chunks, 2L));
        } catch (ArithmeticException overflow) {
            // Overflow of the estimate is reported as a work budget failure, not as coordinate
            // overflow, since any such estimate exceeds the budget.
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .WORK_BUDGET_EXCEEDED,
                    "physical evidence preflight work " +
                            "overflow");
        }
        // This overwrites rather than adds to workOperations, which is safe here only because
        // nothing has charged work yet.
        if (work > limits.maxWork()) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .WORK_BUDGET_EXCEEDED,
                    "physical evidence snapshot/sort/" +
                            "group work");
        }
        counters.workOperations = work;
    }

    /**
     * Finds the one horizontal axis along which straight-tunnel floors spread. A station whose
     * floor spans x or z fixes the axis, and all such stations must agree; a floor spanning both
     * aborts. Single-column floors show no width, so the axis is inferred from how they moved
     * since the previous single-column station: a move along x means rows along z, and the
     * reverse. If no station settles the axis, the tunnel aborts.
     */
    private static CrossAxis tunnelCrossAxis(
            StructureKey key,
            NavigableMap<Integer, List<BoundClaim>> stationClaims) {
        CrossAxis resolved = null;
        Xz previous = null;
        for (Map.Entry<Integer, List<BoundClaim>> entry
                : stationClaims.entrySet()) {
            TreeSet<Xz> columns = new TreeSet<>();
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BoundClaim floor : entry.getValue()) {
                PreparedBlockWrite write =
                        floor.claim().write();
                columns.add(new Xz(
                        write.x(), write.z()));
                minX = Math.min(minX, write.x());
                maxX = Math.max(maxX, write.x());
                minZ = Math.min(minZ, write.z());
                maxZ = Math.max(maxZ, write.z());
            }
            // Duplicate columns within one station, or an empty floor, abort.
            if (columns.size()
                    != entry.getValue().size()
                    || columns.isEmpty()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": invalid tunnel floor@" +
                                entry.getKey());
        }
            boolean xSpans = minX < maxX;
            boolean zSpans = minZ < maxZ;
            if (xSpans && zSpans) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": non-cardinal tunnel floor" +
                                "@" + entry.getKey());
        }
            // null here means the station's floor is a single column.
            CrossAxis observed = xSpans
                    ? CrossAxis.X
                    : (zSpans ? CrossAxis.Z : null);
            if (observed != null) {
                if (resolved != null
                        && resolved != observed) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": changing tunnel cross " +
                                    "axis");
            }
                resolved = observed;
                continue;
            }
            // Single-column floors: infer the cross axis from the travel direction.
            Xz current = columns.first();
            if (previous != null) {
                int dx = Integer.compare(
                        current.x(), previous.x());
                int dz = Integer.compare(
                        current.z(), previous.z());
                // Between two single-column stations the move must be along exactly one axis; no
                // move at all, or a diagonal move, aborts.
                if (dx == 0 == (dz == 0)) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": ambiguous narrow " +
                                    "tunnel direction");
            }
                CrossAxis direction = dx != 0
                        ? CrossAxis.Z
                        : CrossAxis.X;
                if (resolved != null
                        && resolved != direction) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": changing narrow tunnel " +
                                    "direction");
            }
                resolved = direction;
        }
            // previous only advances on single-column stations, since spanning stations continue
            // before reaching this line.
            previous = current;
    }
        if (resolved == null) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": tunnel cross axis is unknowable");
    }
        return resolved;
    }

    /**
     * Requires consecutive station numbers and each section center to move one block along the
     * travel axis, the axis the rows do not span, always in the same direction. Example with cross
     * axis X: centers (10, 5), (10, 6), (10, 7) pass. A jump from (10, 5) to (10, 7), a sideways
     * move to (11, 6), or turning back to (10, 6) after (10, 7) each abort.
     */
    private static void validateTunnelProgression(
            StructureKey key,
            NavigableMap<Integer, StationSection> sections,
            CrossAxis axis) {
        Integer previousStation = null;
        StationSection previous = null;
        Step direction = null;
        for (Map.Entry<Integer, StationSection> entry
                : sections.entrySet()) {
            if (previous != null) {
                if (entry.getKey()
                        != Math.addExact(
                                previousStation, 1)) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": non-contiguous tunnel " +
                                    "stations");
            }
                int dx = Math.subtractExact(
                        entry.getValue().centerX(),
                        previous.centerX());
                int dz = Math.subtractExact(
                        entry.getValue().centerZ(),
                        previous.centerZ());
                // Math.abs is taken on a long, so a difference of Integer.MIN_VALUE cannot look
                // like a valid step.
                boolean valid = axis == CrossAxis.X
                        ? dx == 0
                        && Math.abs((long) dz) == 1L
                        : dz == 0
                        && Math.abs((long) dx) == 1L;
                if (!valid) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": invalid tunnel station " +
                                    "progression");
            }
                Step current = new Step(
                        Integer.signum(dx),
                        Integer.signum(dz));
                if (direction != null
                        && !direction.equals(current)) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": tunnel reverses " +
                                    "direction");
            }
                direction = current;
        }
            previousStation = entry.getKey();
            previous = entry.getValue();
    }
    }

    /**
     * Roles a bridge structure may hold; compileBridge aborts on any other role before its switch.
     */
    private static boolean isBridgeRole(
            PhysicalStructureRole role) {
        return switch (role) {
            case BRIDGE_ABUTMENT,
                    BRIDGE_BANK_FOUNDATION,
                    BRIDGE_BANK_CUT,
                    BRIDGE_DECK,
                    BRIDGE_WALKWAY,
                    BRIDGE_RAIL_BASE,
                    BRIDGE_SLAB_SUPPORT,
                    BRIDGE_PIER_FOUNDATION,
                    BRIDGE_PIER_SHAFT,
                    BRIDGE_PIER_CAP,
                    BRIDGE_RAIL -> true;
            default -> false;
        };
    }

    /**
     * Roles a tunnel structure may hold; compileTunnel aborts on any other role before its switch.
     */
    private static boolean isTunnelRole(
            PhysicalStructureRole role) {
        return switch (role) {
            case TUNNEL_FLOOR,
                    TUNNEL_INTERIOR,
                    TUNNEL_SIDE_LINING,
                    TUNNEL_ROOF_LINING,
                    TUNNEL_LIGHT,
                    TUNNEL_PORTAL_RING,
                    TUNNEL_BOX_FOUNDATION,
                    TUNNEL_BOX_PORTAL_RING,
                    TUNNEL_FORE_FIELD_FOUNDATION,
                    TUNNEL_FORE_FIELD_SHELL -> true;
            default -> false;
        };
    }

    /**
     * Exact addition whose overflow becomes an Abort with COORDINATE_OVERFLOW, the label serving
     * as the message, so the failure names the derivation step.
     */
    private static int add(int left, int right,
                           String label) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .COORDINATE_OVERFLOW,
                    label);
        }
    }

    /**
     * Exact subtraction with the same overflow mapping as add.
     */
    private static int subtract(int left, int right,
                                String label) {
        try {
            return Math.subtractExact(left, right);
        } catch (ArithmeticException overflow) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .COORDINATE_OVERFLOW,
                    label);
        }
    }

    /**
     * Exact multiplication with the same overflow mapping as add; used for step times distance.
     */
    private static int multiply(int left, int right,
                                String label) {
        try {
            return Math.multiplyExact(left, right);
        } catch (ArithmeticException overflow) {
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .COORDINATE_OVERFLOW,
                    label);
        }
    }

    /**
     * Returns rather than throws, so call sites write throw abort(...) and the compiler sees each
     * such branch end.
     */
    private static Abort abort(
            PhysicalEvidenceDemandFailure failure,
            String message) {
        return new Abort(failure, message);
    }

    /**
     * Every upstream and input root that a receipt reports, captured once at entry so that failure
     * receipts name the same roots as success receipts.
     */
    private record Roots(
            String physicalPlanRoot,
            String physicalReceiptRoot,
            String physicalChunkIndexRoot,
            String graphRoot,
            String engineeringRoot,
            String geometryBindingRoot,
            String manifestSetRoot,
            String routeSurfaceRoot,
            String routeHeightProfileRoot,
            String planGeometryPolicyRoot,
            String physicalLimitsRoot,
            String requestedGeometryPolicyRoot,
            String evidencePolicyRoot,
            String evidenceLimitsRoot) {
        private static Roots capture(
                PhysicalStructurePlan plan,
                RouteSurfaceGeometryPolicy policy,
                PhysicalEvidencePolicy evidencePolicy,
                PhysicalEvidenceLimits limits) {
            return new Roots(
                    plan.rootSha256(),
                    plan.receipt().receiptRootSha256(),
                    plan.chunkIndexRootSha256(),
                    plan.graphRootSha256(),
                    plan.engineeringRootSha256(),
                    plan.geometryBindingRootSha256(),
                    plan.manifestSetRootSha256(),
                    plan.routeSurfaceRootSha256(),
                    plan.routeHeightProfileRootSha256(),
                    plan.geometryPolicyRootSha256(),
                    plan.limitsRootSha256(),
                    policy.rootSha256(),
                    evidencePolicy.rootSha256(),
                    limits.rootSha256());
        }
    }

    /**
     * Roots and counts of the three support inputs, taken after confirming that demand, profile
     * and extension form one issued chain for this plan.
     */
    private record SupportBindingSnapshot(
            String demandRootSha256,
            int demandCells,
            String profileRootSha256,
            String observationSetRootSha256,
            int profiles,
            String extensionRootSha256,
            String extensionClaimIndexRootSha256,
            String extensionChunkIndexRootSha256,
            int extensionClaims,
            int extensionChunks) {
        private static SupportBindingSnapshot capture(
                PhysicalStructurePlan plan,
                PreparedBridgeSupportProbeDemand demand,
                VerifiedBridgeSupportProfile profile,
                BridgeSupportExtensionPlan extension) {
            // Each object must have been issued for the plan and for the objects before it; any
            // break aborts as a source object mismatch.
            if (!demand.issuedFor(plan)
                    || !profile.issuedFor(
                    plan, demand)
                    || !extension.issuedFor(
                    plan, demand, profile)) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        "bridge support source object " +
                                "mismatch");
            }
            return new SupportBindingSnapshot(
                    demand.rootSha256(),
                    demand.cellCount(),
                    profile.rootSha256(),
                    profile
                            .observationSetRootSha256(),
                    profile.profileCount(),
                    extension.rootSha256(),
                    extension
                            .claimIndexRootSha256(),
                    extension
                            .chunkIndexRootSha256(),
                    extension.claimCount(),
                    extension.chunkCount());
        }

        /**
         * Repeats the issuedFor chain with && before calling capture, so a broken chain returns
         * false instead of hitting capture's abort. It then compares a fresh capture with this
         * one.
         */
        private boolean stillMatches(
                PhysicalStructurePlan plan,
                PreparedBridgeSupportProbeDemand demand,
                VerifiedBridgeSupportProfile profile,
                BridgeSupportExtensionPlan extension) {
            return demand.issuedFor(plan)
                    && profile.issuedFor(
                    plan, demand)
                    && extension.issuedFor(
                    plan, demand, profile)
                    && capture(
                            plan, demand, profile,
                            extension)
                    .equals(this);
        }
    }

    /**
     * Values read once before derivation: the sorted claims, each chunk's root in slice order, and
     * the plan, policy and limits roots and counts that stillMatches compares.
     */
    private record InputSnapshot(
            List<BoundClaim> claims,
            List<String> chunkRoots,
            String planRoot,
            String chunkIndexRoot,
            int writes,
            int chunks,
            String geometryRoots,
            String requestedGeometryPolicyRoot,
            String evidencePolicyRoot,
            String evidenceLimitsRoot) {

        /**
         * Compares against fresh reads of the same inputs, and again requires the caller's
         * geometry policy root to equal the plan's, as compileInternal did at entry.
         */
        private boolean stillMatches(
                PhysicalStructurePlan plan,
                RouteSurfaceGeometryPolicy policy,
                PhysicalEvidencePolicy evidencePolicy,
                PhysicalEvidenceLimits limits) {
            List<PhysicalStructureChunk> currentChunks =
                    plan.slices();
            return planRoot.equals(plan.rootSha256())
                    && chunkIndexRoot.equals(
                    plan.chunkIndexRootSha256())
                    && writes == plan.totalWrites()
                    && chunks == plan.chunkCount()
                    && geometryRoots.equals(
                    PhysicalEvidenceDemandCompiler
                            .geometryRoots(plan))
                    && requestedGeometryPolicyRoot.equals(
                    policy.rootSha256())
                    && policy.rootSha256().equals(
                    plan.geometryPolicyRootSha256())
                    && evidencePolicyRoot.equals(
                    evidencePolicy.rootSha256())
                    && evidenceLimitsRoot.equals(
                    limits.rootSha256())
                    && currentChunks.size()
                    == chunkRoots.size()
                    && currentChunks.stream()
                    .map(PhysicalStructureChunk::rootSha256)
                    .toList().equals(chunkRoots);
        }
    }

    /**
     * Pairs a plan claim with the dimension of the chunk that listed it, so equal x, y, z in two
     * dimensions stay distinct.
     */
    private record BoundClaim(
            String dimension,
            PhysicalStructureClaim claim)
            implements Comparable<BoundClaim> {
        private BoundClaim {
            Objects.requireNonNull(dimension,
                    "dimension");
            Objects.requireNonNull(claim, "claim");
        }

        private DimensionCell cell() {
            PreparedBlockWrite write = claim.write();
            return new DimensionCell(
                    dimension, write.x(), write.y(),
                    write.z());
        }

        /**
         * Orders by dimension, x, z, y, then by the claim's own order, so claims at the same cell
         * still sort in a fixed way.
         */
        @Override
        public int compareTo(BoundClaim other) {
            int result = dimension.compareTo(
                    other.dimension);
            if (result != 0) {
                return result;
            }
            PreparedBlockWrite mine = claim.write();
            PreparedBlockWrite theirs =
                    other.claim.write();
            result = Integer.compare(
                    mine.x(), theirs.x());
            if (result == 0) {
                result = Integer.compare(
                        mine.z(), theirs.z());
            }
            if (result == 0) {
                result = Integer.compare(
                        mine.y(), theirs.y());
            }
            return result != 0 ? result
                    : claim.compareTo(other.claim);
        }
    }

    /**
     * Identifies one structure; label() joins route id and manifest root with '/' and prefixes
     * structure-level abort messages.
     */
    private record StructureKey(
            String dimension,
            String routeId,
            String manifestRoot,
            StructureKind kind)
            implements Comparable<StructureKey> {

        private String label() {
            return routeId + "/" + manifestRoot;
        }

        /**
         * kind is compared by name, so the order does not depend on where a constant sits in the
         * StructureKind declaration.
         */
        @Override
        public int compareTo(StructureKey other) {
            int result = dimension.compareTo(
                    other.dimension);
            result = result != 0 ? result
                    : routeId.compareTo(
                    other.routeId);
            result = result != 0 ? result
                    : manifestRoot.compareTo(
                    other.manifestRoot);
            return result != 0 ? result
                    : kind.name().compareTo(
                            other.kind.name());
        }
    }

    /**
     * Ordered by dimension, x, z, then y, so the cells of one column sit together in rising y;
     * addCanonicalCells relies on this to merge runs.
     */
    private record DimensionCell(
            String dimension,
            int x,
            int y,
            int z)
            implements Comparable<DimensionCell> {
        @Override
        public int compareTo(DimensionCell other) {
            int result = dimension.compareTo(
                    other.dimension);
            result = result != 0 ? result
                    : Integer.compare(x, other.x);
            result = result != 0 ? result
                    : Integer.compare(z, other.z);
            return result != 0 ? result
                    : Integer.compare(y, other.y);
        }
    }

    /**
     * Horizontal position used where the structure's dimension is already fixed, ordered by x then
     * z.
     */
    private record Xz(
            int x,
            int z)
            implements Comparable<Xz> {
        @Override
        public int compareTo(Xz other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result
                    : Integer.compare(z, other.z);
        }
    }

    /**
     * Pier cell without dimension, ordered like DimensionCell; translateY uses the exact add, so a
     * stack near the int limits aborts as coordinate overflow.
     */
    private record LocalCell(
            int x,
            int y,
            int z)
            implements Comparable<LocalCell> {
        private LocalCell translateY(int dy) {
            return new LocalCell(
                    x,
                    add(y, dy, "pier column"),
                    z);
        }

        @Override
        public int compareTo(LocalCell other) {
            int result = Integer.compare(x, other.x);
            result = result != 0 ? result
                    : Integer.compare(z, other.z);
            return result != 0 ? result
                    : Integer.compare(y, other.y);
        }
    }

    /**
     * Pier foundation or shaft column at one station; compileBridge uses it to skip flow evidence
     * under piers only at the same station.
     */
    private record StationColumn(
            int station,
            int x,
            int z)
            implements Comparable<StationColumn> {
        @Override
        public int compareTo(StationColumn other) {
            int result = Integer.compare(
                    station, other.station);
            result = result != 0 ? result
                    : Integer.compare(x, other.x);
            return result != 0 ? result
                    : Integer.compare(z, other.z);
        }
    }

    /**
     * Pier group identity: the station plus the plan's source group id.
     */
    private record PierGroupKey(
            int station,
            String id)
            implements Comparable<PierGroupKey> {
        @Override
        public int compareTo(PierGroupKey other) {
            int result = Integer.compare(
                    station, other.station);
            return result != 0 ? result
                    : id.compareTo(other.id);
        }
    }

    /**
     * Cells of one pier group split by role, so validate can check the vertical stack.
     */
    private static final class PierParts {
        private final TreeSet<LocalCell> foundations =
                new TreeSet<>();
        private final TreeSet<LocalCell> shafts =
                new TreeSet<>();
        private final TreeSet<LocalCell> caps =
                new TreeSet<>();

        /**
         * compileBridge calls add only for the three pier roles, so the default branch is not
         * reached from this class.
         */
        private void add(BoundClaim claim) {
            PreparedBlockWrite write =
                    claim.claim().write();
            LocalCell cell = new LocalCell(
                    write.x(), write.y(), write.z());
            switch (claim.claim().role()) {
                case BRIDGE_PIER_FOUNDATION ->
                        foundations.add(cell);
                case BRIDGE_PIER_SHAFT ->
                        shafts.add(cell);
                case BRIDGE_PIER_CAP -> caps.add(cell);
                default -> throw new AssertionError(
                        claim.claim().role());
            }
        }

        /**
         * Every part must be present. Each foundation needs a shaft directly above and a cap two
         * above, and each shaft needs a foundation below and a cap above. Example: a foundation at
         * (3, 60, 7) requires a shaft at (3, 61, 7) and a cap at (3, 62, 7).
         */
        private void validate(
                StructureKey key, PierGroupKey group) {
            if (foundations.isEmpty()
                    || shafts.isEmpty()
                    || caps.isEmpty()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() + ": incomplete pier "
                                + group.id());
        }
            for (LocalCell foundation : foundations) {
                if (!shafts.contains(
                        foundation.translateY(1))
                        || !caps.contains(
                        foundation.translateY(2))) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": discontinuous pier " +
                                    "foundation " +
                                    group.id());
            }
        }
            for (LocalCell shaft : shafts) {
                if (!foundations.contains(
                        shaft.translateY(-1))
                        || !caps.contains(
                        shaft.translateY(1))) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .UNSAFE_DERIVATION,
                            key.label() +
                                    ": discontinuous pier " +
                                    "shaft " +
                                    group.id());
            }
        }
    }
    }

    private record Step(
            int x,
            int z) {}

    /**
     * The horizontal axis a straight floor row spans; travel runs along the other one.
     */
    private enum CrossAxis {
        X,
        Z
    }

    /**
     * Cross section of one straight floor: its axis, its center cell, and the lowest and highest
     * coordinate along that axis.
     */
    private record StationSection(
            CrossAxis axis,
            int centerX,
            int centerZ,
            int minCross,
            int maxCross) {
        /**
         * Builds a section and rejects floors with duplicate columns, a spread off the axis, gaps
         * or an even width. Example with axis X: a floor at x 8 to 12, z 5 gives span 5, center
         * (10, 5), minCross 8 and maxCross 12. A floor at x 8 to 11, or one missing x 10, aborts.
         */
        private static StationSection from(
                StructureKey key,
                int station,
                Collection<BoundClaim> floor,
                CrossAxis axis) {
            TreeSet<Xz> columns = new TreeSet<>();
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BoundClaim component : floor) {
                PreparedBlockWrite write =
                        component.claim().write();
                columns.add(new Xz(
                        write.x(), write.z()));
                minX = Math.min(minX, write.x());
                maxX = Math.max(maxX, write.x());
                minZ = Math.min(minZ, write.z());
                maxZ = Math.max(maxZ, write.z());
            }
            boolean rectangular = axis == CrossAxis.X
                    ? minZ == maxZ
                    : minX == maxX;
            if (columns.size() != floor.size()
                    || !rectangular) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": invalid tunnel floor " +
                                "section@" + station);
        }
            // The floor must be a gap-free, odd-width row so it has a center cell.
            int span = axis == CrossAxis.X
                    ? add(Math.subtractExact(maxX, minX), 1,
                    "tunnel floor span")
                    : add(Math.subtractExact(maxZ, minZ), 1,
                    "tunnel floor span");
            if (columns.size() != span
                    || (span & 1) == 0) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        key.label() +
                                ": non-contiguous tunnel " +
                                "floor@" + station);
        }
            // The center is min + floor((max - min) / 2), which is the exact middle because the
            // span is odd; the other coordinate is the row's shared value.
            int centerX = axis == CrossAxis.X
                    ? add(minX, Math.floorDiv(
                            Math.subtractExact(maxX, minX), 2),
                    "tunnel center x")
                    : minX;
            int centerZ = axis == CrossAxis.Z
                    ? add(minZ, Math.floorDiv(
                            Math.subtractExact(maxZ, minZ), 2),
                    "tunnel center z")
                    : minZ;
            return new StationSection(
                    axis, centerX, centerZ,
                    axis == CrossAxis.X ? minX : minZ,
                    axis == CrossAxis.X ? maxX : maxZ);
        }

        /**
         * A side lining must lie on the section's center row, beyond the floor range, and the
         * returned step points from the center toward it. Example: center (10, 5) with range 8 to
         * 12 and a lining at (13, 5) gives (1, 0); a lining at (13, 6) or (11, 5) aborts.
         */
        private Step outward(
                int x, int z, StructureKey key) {
            if (axis == CrossAxis.X
                    && z == centerZ
                    && (x < minCross || x > maxCross)) {
                return new Step(
                        Integer.compare(x, centerX), 0);
        }
            if (axis == CrossAxis.Z
                    && x == centerX
                    && (z < minCross || z > maxCross)) {
                return new Step(
                        0, Integer.compare(z, centerZ));
        }
            throw abort(
                    PhysicalEvidenceDemandFailure
                            .UNSAFE_DERIVATION,
                    key.label() +
                            ": side lining is not outside " +
                            "its floor");
    }
    }

    /**
     * Accumulates one column. cells maps each y to the purposes requested there, and
     * inputOccurrences counts addRange calls into this column for the per-column budget.
     */
    private static final class MutableColumn {
        private final String dimension;
        private final int x;
        private final int z;
        private int inputOccurrences;
        private final TreeMap<Integer,
                EnumSet<PhysicalEvidencePurpose>> cells =
                new TreeMap<>();

        private MutableColumn(
                String dimension, int x, int z) {
            this.dimension = dimension;
            this.x = x;
            this.z = z;
        }
    }

    /**
     * Column identity inside the builder, ordered by dimension, x, then z, which is the order
     * finish emits columns in.
     */
    private record ColumnKey(
            String dimension,
            int x,
            int z)
            implements Comparable<ColumnKey> {
        @Override
        public int compareTo(ColumnKey other) {
            int result = dimension.compareTo(
                    other.dimension);
            result = result != 0 ? result
                    : Integer.compare(x, other.x);
            return result != 0 ? result
                    : Integer.compare(z, other.z);
        }
    }

    /**
     * A chunk within a dimension; the builder counts distinct ones against maxChunks.
     */
    private record ChunkAddress(
            String dimension,
            ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(
                    other.dimension);
            return result != 0 ? result
                    : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Collects evidence as a sorted map of columns, each mapping y to purposes, and enforces every
     * budget in limits as cells arrive. The per-kind compilers only call addCell, addRange and
     * addCanonicalCells; finish runs once at the end to produce the normalized columns.
     */
    private static final class DemandBuilder {
        private final PhysicalEvidenceLimits limits;
        private final Counters counters;
        private final TreeMap<ColumnKey, MutableColumn>
                columns = new TreeMap<>();
        private final TreeSet<ChunkAddress> chunks =
                new TreeSet<>();

        private DemandBuilder(
                PhysicalEvidenceLimits limits,
                Counters counters) {
            this.limits = limits;
            this.counters = counters;
        }

        // Merges vertically adjacent cells of one column into single ranges.
        private void addCanonicalCells(
                Collection<DimensionCell> source,
                PhysicalEvidencePurpose... purposes) {
            // Copied into a TreeSet so any collection arrives in DimensionCell order with
            // duplicates collapsed. Example: cells at y 10, 11 and 13 of one column become the
            // ranges [10, 12) and [13, 14).
            TreeSet<DimensionCell> cells =
                    new TreeSet<>(source);
            DimensionCell begin = null;
            DimensionCell previous = null;
            for (DimensionCell cell : cells) {
                if (begin == null) {
                    begin = cell;
                    previous = cell;
                    continue;
                }
                // The MAX_VALUE check keeps previous.y() + 1 from wrapping around to
                // Integer.MIN_VALUE.
                boolean contiguous = begin.dimension()
                        .equals(cell.dimension())
                        && begin.x() == cell.x()
                        && begin.z() == cell.z()
                        && previous.y() != Integer.MAX_VALUE
                        && cell.y()
                        == previous.y() + 1;
                if (!contiguous) {
                addRange(
                        begin.dimension(), begin.x(),
                        begin.z(), begin.y(),
                        add(previous.y(), 1,
                                "canonical cell interval"),
                        purposes);
                begin = cell;
                }
                previous = cell;
            }
            // Flushes the last open run; begin stays null only for an empty source, which adds
            // nothing.
            if (begin != null) {
                addRange(
                        begin.dimension(), begin.x(),
                        begin.z(), begin.y(),
                        add(previous.y(), 1,
                                "canonical cell interval"),
                        purposes);
            }
        }

        /**
         * A single cell is the half-open range [y, y + 1).
         */
        private void addCell(
                String dimension, int x, int y, int z,
                PhysicalEvidencePurpose... purposes) {
            addRange(
                    dimension, x, z, y,
                    add(y, 1, "physical evidence cell"),
                    purposes);
        }

        /**
         * Records the purposes for every y in [minY, maxY) of one column. It first charges 1 +
         * height * distinct purposes work units, opens the column and its chunk within maxColumns
         * and maxChunks, and counts one input interval against the global and per-column limits.
         * Each y not seen before then counts as a unique cell. Example: [66, 70) with one purpose
         * costs 5 work units and adds up to 4 unique cells.
         */
        private void addRange(
                String dimension,
                int x,
                int z,
                int minY,
                int maxY,
                PhysicalEvidencePurpose... purposes) {
            Objects.requireNonNull(dimension,
                    "dimension");
            // Empty or inverted ranges, and calls with no purpose, abort rather than being
            // ignored.
            if (minY >= maxY || purposes.length == 0) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .UNSAFE_DERIVATION,
                        "empty physical evidence range");
        }
            EnumSet<PhysicalEvidencePurpose>
                    uniquePurposes =
                    EnumSet.noneOf(
                            PhysicalEvidencePurpose.class);
            for (PhysicalEvidencePurpose purpose
                    : purposes) {
                uniquePurposes.add(
                        Objects.requireNonNull(
                                purpose, "purpose"));
        }
            // Computed in long so maxY - minY cannot wrap for far-apart values.
            long height = (long) maxY - minY;
            long work;
            try {
                work = Math.addExact(1L,
                        Math.multiplyExact(height,
                                uniquePurposes.size()));
            } catch (ArithmeticException overflow) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .WORK_BUDGET_EXCEEDED,
                        "physical evidence range work " +
                                "overflow");
            }
            addWork(work);
            ColumnKey key =
                    new ColumnKey(dimension, x, z);
            MutableColumn column = columns.get(key);
            if (column == null) {
                if (columns.size() >= limits.maxColumns()) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .COLUMN_BUDGET_EXCEEDED,
                            "physical evidence columns");
            }
                ChunkAddress chunk = new ChunkAddress(
                        dimension,
                        ChunkKey.containing(x, z));
                // A new column in a chunk already in use costs nothing extra; only a new chunk is
                // checked against maxChunks.
                if (!chunks.contains(chunk)
                        && chunks.size()
                        >= limits.maxChunks()) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .CHUNK_BUDGET_EXCEEDED,
                            "physical evidence chunks");
            }
                chunks.add(chunk);
                column = new MutableColumn(
                        dimension, x, z);
                columns.put(key, column);
                counters.columnsPrepared =
                        columns.size();
                counters.chunksPrepared = chunks.size();
        }
            // Budgets are checked before the counters are raised, so the counters never exceed
            // their limits.
            if (counters.inputIntervalOccurrences
                    >= limits
                    .maxIntervalOccurrences()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .INTERVAL_OCCURRENCE_BUDGET_EXCEEDED,
                        "physical evidence input " +
                                "intervals");
        }
            if (column.inputOccurrences
                    >= limits
                    .maxIntervalsPerColumnInput()) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .COLUMN_INTERVAL_BUDGET_EXCEEDED,
                        "physical evidence input " +
                                "intervals in one column");
        }
            column.inputOccurrences++;
            counters.inputIntervalOccurrences++;
            // Counted in long so the increment cannot overflow; toIntExact converts each value
            // back.
            for (long longY = minY; longY < maxY;
                 longY++) {
                int y = Math.toIntExact(longY);
                EnumSet<PhysicalEvidencePurpose>
                        assigned = column.cells.get(y);
                if (assigned == null) {
                    if (counters
                            .uniqueCellsPrepared
                            >= limits
                            .maxUniqueCells()) {
                        throw abort(
                                PhysicalEvidenceDemandFailure
                                        .UNIQUE_CELL_BUDGET_EXCEEDED,
                                "physical evidence cells");
                }
                    assigned = EnumSet.noneOf(
                            PhysicalEvidencePurpose
                                    .class);
                    column.cells.put(y, assigned);
                    counters.uniqueCellsPrepared++;
            }
                // purposeAssignments counts only purposes newly added to a cell, so asking twice
                // for the same purpose adds nothing.
                int before = assigned.size();
                assigned.addAll(uniquePurposes);
                counters.purposeAssignments =
                        Math.addExact(
                                counters
                                        .purposeAssignments,
                                assigned.size() - before);
        }
    }

        /**
         * Turns each column's y map into normalized intervals: runs of consecutive y with
         * identical purpose sets, listed by purpose name, become one half-open interval. Example:
         * y 3 and 4 with {A}, y 5 with {A, B} and y 7 with {A, B} give [3, 5) A, [5, 6) A B and
         * [7, 8) A B. Each column costs its cell count in work, and interval totals are checked
         * per column and overall.
         */
        private List<PhysicalEvidenceColumn>
        finish() {
            ArrayList<PhysicalEvidenceColumn>
                    result =
                    new ArrayList<>(columns.size());
            int intervalCount = 0;
            for (MutableColumn column
                    : columns.values()) {
                addWork(column.cells.size());
                ArrayList<PhysicalEvidenceInterval>
                        intervals =
                        new ArrayList<>();
                int begin = 0;
                int end = 0;
                List<PhysicalEvidencePurpose>
                        purposes = null;
                for (Map.Entry<Integer,
                        EnumSet<PhysicalEvidencePurpose>>
                        entry
                        : column.cells.entrySet()) {
                    // Sorting by name gives a fixed list order, both for the equality test below
                    // and for the issued intervals.
                    List<PhysicalEvidencePurpose>
                            current = entry
                            .getValue()
                            .stream()
                            .sorted(
                                    (left, right) ->
                                            left.name()
                                                    .compareTo(
                                                            right.name()))
                            .toList();
                    if (purposes == null) {
                        begin = entry.getKey();
                        end = entry.getKey();
                        purposes = current;
                        continue;
                }
                    // A run continues only if y is the next integer and the purpose list is
                    // identical; the MAX_VALUE check keeps end + 1 from wrapping.
                    boolean contiguous = end
                            != Integer.MAX_VALUE
                            && entry
                            .getKey() == end + 1
                            && purposes.equals(
                            current);
                    if (contiguous) {
                        end = entry.getKey();
                        continue;
                }
                    intervals.add(
                            new PhysicalEvidenceInterval(
                                    begin,
                                    add(end, 1,
                                            "normalized evidence interval"),
                                    purposes));
                    begin = entry.getKey();
                    end = entry.getKey();
                    purposes = current;
            }
                // Every column has at least one cell because addRange always adds some, so
                // purposes is set and this closing interval is real.
                intervals.add(
                        new PhysicalEvidenceInterval(
                                begin,
                                add(end, 1,
                                        "normalized evidence interval"),
                                purposes));
                if (intervals.size()
                        > limits
                        .maxNormalizedIntervalsPerColumn()) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .COLUMN_INTERVAL_BUDGET_EXCEEDED,
                            "normalized physical evidence " +
                                    "intervals in one column");
            }
                // Summed as long so the check itself cannot overflow.
                if ((long) intervalCount
                        + intervals.size()
                        > limits
                        .maxNormalizedIntervals()) {
                    throw abort(
                            PhysicalEvidenceDemandFailure
                                    .INTERVAL_OCCURRENCE_BUDGET_EXCEEDED,
                            "normalized physical evidence " +
                                    "intervals");
            }
                intervalCount =
                        Math.addExact(
                                intervalCount,
                                intervals.size());
                result.add(
                        new PhysicalEvidenceColumn(
                                column.dimension,
                                column.x,
                                column.z,
                                column.inputOccurrences,
                                intervals));
        }
            counters.intervalsPrepared =
                    intervalCount;
            // Columns come out in ColumnKey order, and the list is unmodifiable.
            return List.copyOf(result);
    }

        /**
         * Tested as workOperations > maxWork - units so the sum is never formed before the check;
         * negative units are refused because they would lower the total.
         */
        private void addWork(long units) {
            if (units < 0L
                    || counters.workOperations
                    > limits.maxWork() - units) {
                throw abort(
                        PhysicalEvidenceDemandFailure
                                .WORK_BUDGET_EXCEEDED,
                        "physical evidence work");
        }
            counters.workOperations += units;
    }
    }

    /**
     * Progress figures copied into every receipt. The snapshot and builder update them as they go,
     * so a failure receipt shows the values at the moment of the abort.
     */
    private static final class Counters {
        private int planClaimsExamined;
        private int inputIntervalOccurrences;
        private int columnsPrepared;
        private int intervalsPrepared;
        private int uniqueCellsPrepared;
        private long purposeAssignments;
        private int chunksPrepared;
        private long workOperations;
    }

    /**
     * Exception for expected failures, caught only in compileInternal, carrying the failure code
     * with the detail as message.
     */
    private static final class Abort
            extends RuntimeException {
        private final PhysicalEvidenceDemandFailure
                failure;

        private Abort(
                PhysicalEvidenceDemandFailure failure,
                String detail) {
            // No cause, suppression disabled and no stack trace written, so each throw is cheap.
            super(
                    detail,
                    null,
                    false,
                    false);
            this.failure = Objects.requireNonNull(
                    failure, "failure");
        }
    }
}
