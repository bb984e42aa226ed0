package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // The casts to long come before Math.abs because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the bound. The limits are |x|,|z| <= 30,000,000
            // and y in [-4096, 4095], with both ends inclusive.
            require(Math.abs((long) x) <= 30_000_000 && Math.abs((long) z) <= 30_000_000,
                    "Sidewalk-port cell exceeds the world domain");
            require(y >= -4096 && y <= 4095, "Sidewalk-port cell exceeds the supported vertical domain");
        }

        /**
         * Cells sort by x, then z, then y, not by x, y, z. The sidewalk context digest walks its
         * role map in this order, so changing it changes every context root.
         */
        @Override public int compareTo(SidewalkCell other) {
            int compare = Integer.compare(x, other.x);
            if (compare == 0) compare = Integer.compare(z, other.z);
            return compare == 0 ? Integer.compare(y, other.y) : compare;
        }
    }

    private record EngineeringSurfaceView(
            LocalRoadEngineeringGeometry.Result engineering,
            NavigableMap<HorizontalCell, SidewalkCell> roadSidewalks,
            Set<SidewalkCell> vehicleCells,
            NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> surfaceRoles) {
        private EngineeringSurfaceView {
            Objects.requireNonNull(engineering, "engineering surface result");
            Objects.requireNonNull(roadSidewalks, "engineering sidewalk cells");
            Objects.requireNonNull(vehicleCells, "engineering vehicle cells");
            Objects.requireNonNull(surfaceRoles, "engineering surface roles");
        }
    }

    private static final class SidewalkEngineeringContext {
        private final String networkRootSha256;
        private final String routerPolicyRootSha256;
        private final NavigableMap<String, TerraceCorridorNetwork.Link> linksById;
        private final NavigableMap<String, LocalRoadEngineeringGeometry.Result> engineeringByLink;
        private final NavigableMap<String, EngineeringSurfaceView> viewsByLink;
        private final NavigableMap<String, List<TerraceCorridorNetwork.Link>> linksByEndpoint;
        private final NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> globalOwnedSurfaceRoles;
        private final String rootSha256;

        private SidewalkEngineeringContext(
                String networkRootSha256,
                String routerPolicyRootSha256,
                NavigableMap<String, TerraceCorridorNetwork.Link> linksById,
                NavigableMap<String, LocalRoadEngineeringGeometry.Result> engineeringByLink,
                NavigableMap<String, EngineeringSurfaceView> viewsByLink,
                NavigableMap<String, List<TerraceCorridorNetwork.Link>> linksByEndpoint,
                NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> globalOwnedSurfaceRoles) {
            this.networkRootSha256 = requireRoot(networkRootSha256, "sidewalk network");
            this.routerPolicyRootSha256 = requireRoot(routerPolicyRootSha256, "sidewalk router policy");
            this.linksById = Objects.requireNonNull(linksById, "sidewalk links");
            this.engineeringByLink = Objects.requireNonNull(engineeringByLink, "sidewalk engineering by link");
            this.viewsByLink = Objects.requireNonNull(viewsByLink, "sidewalk views by link");
            this.linksByEndpoint = Objects.requireNonNull(linksByEndpoint, "sidewalk links by endpoint");
            this.globalOwnedSurfaceRoles = Objects.requireNonNull(
                    globalOwnedSurfaceRoles, "global owned sidewalk roles");
            // The context needs at least one link, and the link, engineering and view maps must
            // share exactly the same key set.
            require(!this.linksById.isEmpty()
                            && this.linksById.keySet().equals(this.engineeringByLink.keySet())
                            && this.linksById.keySet().equals(this.viewsByLink.keySet()),
                    "Sidewalk engineering cache does not close its exact link set");
            // The root is computed only after every field is assigned and validated, because the
            // digest reads those fields from this object.
            this.rootSha256 = sidewalkEngineeringContextRoot(this);
        }

        private TerraceCorridorNetwork.Link uniqueIncident(String streetEndpointId, String padId) {
            List<TerraceCorridorNetwork.Link> incident =
                    linksByEndpoint.getOrDefault(streetEndpointId, List.of());
            // Zero incident links and more than one both fail here. A pad access endpoint must
            // touch exactly one link.
            require(incident.size() == 1,
                    "Every pad access must have exactly one incident local-road link: " + padId);
            return incident.getFirst();
        }

        private TerraceCorridorNetwork.Link link(String linkId) { return linksById.get(linkId); }

        private LocalRoadEngineeringGeometry.Result engineering(String linkId) {
            return Objects.requireNonNull(engineeringByLink.get(linkId), "cached sidewalk engineering");
        }

        private EngineeringSurfaceView view(String linkId) {
            return Objects.requireNonNull(viewsByLink.get(linkId), "cached sidewalk surface view");
        }

        private NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> globalOwnedSurfaceRoles() {
            return globalOwnedSurfaceRoles;
        }

        private String routerPolicyRootSha256() { return routerPolicyRootSha256; }
        private String rootSha256() { return rootSha256; }

        /**
         * This re-derives everything the cache claims from the live network and policy, and
         * charges the work ledger as it goes. The resulting counts can then be checked against a
         * recorded receipt through requireEquals. The binding roots are checked before any link is
         * read.
         */
        private void replay(
                TerraceCorridorNetwork.Network network,
                RouterPolicy policy,
                SidewalkWorkLedger work) {
            require(network.rootSha256().equals(networkRootSha256)
                            && policy.bindingRootSha256().equals(routerPolicyRootSha256),
                    "Sidewalk engineering cache breaks its network/router binding");
            TreeMap<String, TerraceCorridorNetwork.Link> exactLinks = new TreeMap<>();
            for (TerraceCorridorNetwork.Link link : network.links()) {
                require(exactLinks.put(link.id(), link) == null,
                        "Sidewalk replay repeats a network link");
            }
            require(exactLinks.keySet().equals(linksById.keySet()),
                    "Sidewalk replay link closure differs from its cache");
            for (Map.Entry<String, TerraceCorridorNetwork.Link> entry : exactLinks.entrySet()) {
                work.addEngineeringDerivation();
                require(linksById.get(entry.getKey()).equals(entry.getValue()),
                        "Sidewalk cache link differs from the exact network");
                LocalRoadEngineeringGeometry.Result cached = engineering(entry.getKey());
                // The view must hold the very same Result instance as the engineering cache
                // (reference equality), not just an equal one. Only provisional results with no
                // failures are accepted.
                require(cached.stage() == LocalRoadEngineeringGeometry.Stage.PROVISIONAL
                                && cached.failures().isEmpty()
                                && view(entry.getKey()).engineering() == cached,
                        "Sidewalk cache has stale engineering evidence");
                work.addEngineeringCells(cached.cells().size());
            }
            // The endpoint index is rebuilt and compared rather than trusted, and rebuilding it
            // charges endpoint-index work.
            require(endpointIndex(exactLinks.values(), work).equals(linksByEndpoint),
                    "Sidewalk endpoint index differs from exact network incidence");
            require(ExactTerracedLocalRoadNetworkSolver.globalOwnedSurfaceRoles(network, viewsByLink, work)
                            .equals(globalOwnedSurfaceRoles),
                    "Sidewalk global ownership-role mask differs from exact network ownership");
            // The root is recomputed last, after every field it covers has been checked against
            // the network.
            require(rootSha256.equals(sidewalkEngineeringContextRoot(this)),
                    "Sidewalk engineering-cache root differs from its canonical fields");
        }
    }

    /**
     * The digest covers the schema tag, both binding roots, every link in sorted id order with its
     * validation and engineering roots, and every owned cell with its roles. Each list is preceded
     * by its count, so two different field sequences cannot produce the same stream.
     */
    private static String sidewalkEngineeringContextRoot(SidewalkEngineeringContext context) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:sidewalk-engineering-context:v1");
        field(digest, "network_root", context.networkRootSha256);
        field(digest, "router_policy_root", context.routerPolicyRootSha256);
        field(digest, "link_count", context.linksById.size());
        for (String linkId : context.linksById.keySet()) {
            field(digest, "link_id", linkId);
            field(digest, "validation_root",
                    context.linksById.get(linkId).validatedPlan().validationRootSha256());
            field(digest, "engineering_root",
                    context.engineeringByLink.get(linkId).rootSha256());
        }
        field(digest, "owned_surface_role_cell_count", context.globalOwnedSurfaceRoles.size());
        context.globalOwnedSurfaceRoles.forEach((cell, roles) -> {
            field(digest, "owned_surface_x", cell.x());
            field(digest, "owned_surface_y", cell.y());
            field(digest, "owned_surface_z", cell.z());
            // The roles are copied into a TreeSet so the digest follows the set's sorted order,
            // not the iteration order of whatever Set the map holds.
            TreeSet<LocalRoadEngineeringGeometry.Role> sorted = new TreeSet<>(roles);
            field(digest, "owned_surface_role_count", sorted.size());
            sorted.forEach(role -> field(digest, "owned_surface_role", role.name()));
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Adds delta to value, failing when either is negative or the sum would exceed maximum. */
    private static long boundedAdd(long value, long delta, long maximum, String failure) {
        // The test is written as delta <= maximum - value so that no sum is formed before the
        // check passes. Requiring value <= maximum first keeps that subtraction non-negative. For
        // example, with a maximum of 4,000,000 and a value of 4,000,000, a delta of 0 passes and a
        // delta of 1 fails.
        require(value >= 0 && delta >= 0 && value <= maximum && delta <= maximum - value, failure);
        return value + delta;
    }

    /**
     * A null allowance means only the per-counter caps below apply. Sidewalk work uses shared
     * categories 9 through 15.
     */
    private static final class SidewalkWorkLedger {
        private final AttemptWorkAllowance allowance;
        private long engineeringDerivations;
        private long engineeringCellReads;
        private long ownershipChecks;
        private long endpointIndexEntries;
        private long padIndexEntries;
        private long portCandidateReads;
        private long spatialChecks;

        private SidewalkWorkLedger() { this(null); }
        private SidewalkWorkLedger(AttemptWorkAllowance allowance) { this.allowance = allowance; }

        private void addEngineeringDerivation() {
            // The shared allowance is charged before the local counter. If the local cap then
            // fails, the shared charge has already been made.
            chargeShared(9, 1, "Aggregate sidewalk engineering-derivation budget exceeded");
            engineeringDerivations = boundedAdd(engineeringDerivations, 1, 8_192,
                    "Sidewalk engineering-derivation budget exceeded");
        }
        private void addEngineeringCells(long value) {
            chargeShared(10, value, "Aggregate sidewalk engineering-cell budget exceeded");
            engineeringCellReads = boundedAdd(engineeringCellReads, value, 16_777_216,
                    "Sidewalk engineering-cell budget exceeded");
        }
        private void addOwnershipCheck() {
            chargeShared(11, 1, "Aggregate sidewalk ownership-mask budget exceeded");
            ownershipChecks = boundedAdd(ownershipChecks, 1, 16_777_216,
                    "Sidewalk ownership-mask budget exceeded");
        }
        private void addEndpointIndexEntry() {
            chargeShared(12, 1, "Aggregate sidewalk endpoint-index budget exceeded");
            endpointIndexEntries = boundedAdd(endpointIndexEntries, 1, 16_384,
                    "Sidewalk endpoint-index budget exceeded");
        }
        private void addPadIndexEntry() {
            chargeShared(13, 1, "Aggregate sidewalk pad-index budget exceeded");
            padIndexEntries = boundedAdd(padIndexEntries, 1, 262_144,
                    "Sidewalk pad-index budget exceeded");
        }
        private void addPortCandidateRead() {
            chargeShared(14, 1, "Aggregate sidewalk port-candidate budget exceeded");
            portCandidateReads = boundedAdd(portCandidateReads, 1, 16_777_216,
                    "Sidewalk port-candidate budget exceeded");
        }
        private void addSpatialCheck() {
            chargeShared(15, 1, "Aggregate sidewalk spatial-check budget exceeded");
            spatialChecks = boundedAdd(spatialChecks, 1, 4_000_000,
                    "Sidewalk spatial-check budget exceeded");
        }
        /**
         * This compares all seven sidewalk counters against a recorded WorkCounters. Any
         * difference in how much work a replay charged fails the whole receipt.
         */
        private void requireEquals(WorkCounters counters) {
            require(engineeringDerivations == counters.sidewalkEngineeringDerivations()
                            && engineeringCellReads == counters.sidewalkEngineeringCellReads()
                            && ownershipChecks == counters.sidewalkOwnershipChecks()
                            && endpointIndexEntries == counters.sidewalkEndpointIndexEntries()
                            && padIndexEntries == counters.sidewalkPadIndexEntries()
                            && portCandidateReads == counters.sidewalkPortCandidateReads()
                            && spatialChecks == counters.sidewalkSpatialChecks(),
                    "Sidewalk work receipt differs from its exact cached replay");
        }
        private void chargeShared(int category, long amount, String failure) {
            if (allowance != null) allowance.charge(category, amount, failure);
        }
    }

    /**
     * Graph, access, router and validation work use shared categories 0 through 8. Sidewalk
     * counters live in the nested ledger, which shares the same allowance.
     */
    private static final class MutableWork {
        private long graphOperations;
        private long accessPolicyChecks;
        private long routerExpansions;
        private long routerQueuedStates;
        private long routerCandidates;
        private long routerColumns;
        private long routerCells;
        private long validationColumns;
        private long validationCells;
        private final AttemptWorkAllowance allowance;
        private final SidewalkWorkLedger sidewalkWork;
        private String relocatedTopologyRootSha256;

        private MutableWork() { this(null); }

        private MutableWork(AttemptWorkAllowance allowance) {
            this.allowance = allowance;
            this.sidewalkWork = new SidewalkWorkLedger(allowance);
        }

        /**
         * The relocated topology root can be bound only once, and a second bind fails.
         */
        private void bindRelocatedTopologyRoot(String rootSha256) {
            require(relocatedTopologyRootSha256 == null, "Relocated local-road topology root is already bound");
            relocatedTopologyRootSha256 = requireRoot(rootSha256, "relocated local-road topology");
        }
        private String relocatedTopologyRootSha256() {
            return requireRoot(relocatedTopologyRootSha256, "relocated local-road topology");
        }
        private SidewalkWorkLedger sidewalkWork() { return sidewalkWork; }

        private void addGraph(String failure) { addGraph(1, failure); }
        private void addGraph(long value, String failure) {
            chargeShared(0, value, failure);
            graphOperations = boundedAdd(graphOperations, value, 4_000_000, failure);
        }
        private void addAccess(String failure) {
            chargeShared(1, 1, failure);
            accessPolicyChecks = boundedAdd(accessPolicyChecks, 1, 64_000_000, failure);
        }
        private void addRouter(LocalRoadRouter.Result result) {
            // Each router measure is charged to the shared allowance and then to its own local
            // cap, in this fixed order, so the first exceeded limit decides the failure message.
            chargeShared(2, result.expansions(), "Aggregate local router expansion budget exceeded");
            routerExpansions = boundedAdd(routerExpansions, result.expansions(), 2_000_000,
                    "Aggregate local router expansion budget exceeded");
            chargeShared(3, result.queuedStates(), "Aggregate local router queue budget exceeded");
            routerQueuedStates = boundedAdd(routerQueuedStates, result.queuedStates(), 8_000_000,
                    "Aggregate local router queue budget exceeded");
            chargeShared(4, result.candidatesEvaluated(), "Aggregate local router candidate budget exceeded");
            routerCandidates = boundedAdd(routerCandidates, result.candidatesEvaluated(), 65_536,
                    "Aggregate local router candidate budget exceeded");
            chargeShared(5, result.columnReads(), "Aggregate local router column budget exceeded");
            routerColumns = boundedAdd(routerColumns, result.columnReads(), 1_048_576,
                    "Aggregate local router column budget exceeded");
            chargeShared(6, result.cellReads(), "Aggregate local router cell budget exceeded");
            routerCells = boundedAdd(routerCells, result.cellReads(), 16_777_216,
                    "Aggregate local router cell budget exceeded");
        }
        private void addValidation(RoadCorridorPlanner.Result result) {
            chargeShared(7, result.sampledColumns(), "Aggregate local validation column budget exceeded");
            validationColumns = boundedAdd(validationColumns, result.sampledColumns(), 1_048_576,
                    "Aggregate local validation column budget exceeded");
            chargeShared(8, result.sampledCells(), "Aggregate local validation cell budget exceeded");
            validationCells = boundedAdd(validationCells, result.sampledCells(), 16_777_216,
                    "Aggregate local validation cell budget exceeded");
        }
        /**
         * This uses shared category 8 and the same 16,777,216 cap as the cell reads in
         * addValidation, so both paths draw on one validation-cell total.
         */
        private void addValidationCell(String failure) {
            chargeShared(8, 1, failure);
            validationCells = boundedAdd(validationCells, 1, 16_777_216, failure);
        }
        private long validationCellReads() { return validationCells; }

        /**
         * The argument order must match the component order of WorkCounters. The sidewalk fields
         * are read directly from the ledger.
         */
        private WorkCounters snapshot() {
            return new WorkCounters(graphOperations, accessPolicyChecks, routerExpansions,
                    routerQueuedStates, routerCandidates, routerColumns, routerCells,
                    validationColumns, validationCells, sidewalkWork.engineeringDerivations,
                    sidewalkWork.engineeringCellReads, sidewalkWork.ownershipChecks,
                    sidewalkWork.endpointIndexEntries, sidewalkWork.padIndexEntries,
                    sidewalkWork.portCandidateReads, sidewalkWork.spatialChecks);
        }

        private void chargeShared(int category, long amount, String failure) {
            if (allowance != null) allowance.charge(category, amount, failure);
        }
    }

    private static final class PadSpatialIndex {
        private final NavigableMap<TerracedCityRequirementSet.ChunkCell, List<PadBounds>> padsByChunk;

        private PadSpatialIndex(
                NavigableMap<TerracedCityRequirementSet.ChunkCell, List<PadBounds>> padsByChunk) {
            this.padsByChunk = padsByChunk;
        }

        private static PadSpatialIndex build(List<AccessNode> accessNodes, SidewalkWorkLedger work) {
            TreeMap<String, PadBounds> exactPads = new TreeMap<>();
            for (AccessNode node : accessNodes) {
                PadBounds bounds = new PadBounds(node.padId(), node.roadAccessAnchor().lotBounds());
                // A repeated pad id fails the build, even if both entries have identical bounds.
                require(exactPads.put(bounds.padId(), bounds) == null,
                        "Sidewalk pad index repeats a pad");
            }
            // Each pad is listed under every 16x16 chunk its lot bounds overlap.
            TreeMap<TerracedCityRequirementSet.ChunkCell, ArrayList<PadBounds>> draft = new TreeMap<>();
            for (PadBounds pad : exactPads.values()) {
                int minChunkX = Math.floorDiv(pad.bounds().minX(), 16);
                // One is subtracted from the exclusive maximum so a pad ending exactly on a chunk
                // edge is not listed in the next chunk. For example, minX 0 with maxXExclusive 16
                // gives chunks 0..0, and maxXExclusive 17 gives 0..1. floorDiv puts x = -1 in
                // chunk -1.
                int maxChunkX = Math.floorDiv(Math.subtractExact(pad.bounds().maxXExclusive(), 1), 16);
                int minChunkZ = Math.floorDiv(pad.bounds().minZ(), 16);
                int maxChunkZ = Math.floorDiv(Math.subtractExact(pad.bounds().maxZExclusive(), 1), 16);
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                        work.addPadIndexEntry();
                        draft.computeIfAbsent(new TerracedCityRequirementSet.ChunkCell(chunkX, chunkZ),
                                ignored -> new ArrayList<>()).add(pad);
                    }
                }
            }
            TreeMap<TerracedCityRequirementSet.ChunkCell, List<PadBounds>> immutable = new TreeMap<>();
            draft.forEach((chunk, pads) -> {
                // Pads are kept in id order within each chunk. contains() stops at the first hit,
                // so this order fixes how many spatial checks a lookup charges.
                pads.sort(Comparator.comparing(PadBounds::padId));
                immutable.put(chunk, List.copyOf(pads));
            });
            return new PadSpatialIndex(Collections.unmodifiableNavigableMap(immutable));
        }

        /**
         * Only the chunk holding the cell is scanned, and one spatial check is charged per pad
         * examined up to the first match. A cell in a chunk with no pads charges nothing.
         */
        private boolean contains(SidewalkCell cell, SidewalkWorkLedger work) {
            TerracedCityRequirementSet.ChunkCell chunk = new TerracedCityRequirementSet.ChunkCell(
                    Math.floorDiv(cell.x(), 16), Math.floorDiv(cell.z(), 16));
            for (PadBounds pad : padsByChunk.getOrDefault(chunk, List.of())) {
                work.addSpatialCheck();
                if (ExactTerracedLocalRoadNetworkSolver.contains(pad.bounds(), cell.x(), cell.z())) return true;
            }
            return false;
        }
    }

    private record PadBounds(String padId, TerracedCoarseLayoutSolver.BlockRect bounds) {
        private PadBounds {
            requireDtcId(padId, "sidewalk pad index");
            Objects.requireNonNull(bounds, "sidewalk pad-index bounds");
        }
    }

    /**
     * Horizontal cells order by x, then z, which keeps the road-sidewalk map in a fixed iteration
     * order.
     */
    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override public int compareTo(HorizontalCell other) {
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }
}
