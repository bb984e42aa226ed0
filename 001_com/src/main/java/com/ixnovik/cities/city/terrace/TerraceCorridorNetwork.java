/*
 * Checks that a set of separately validated road corridor plans, each a link between two nodes,
 * fits together as one local network, and records which link owns each terrain write and surface.
 * validate copies and bounds the inputs and checks ids, terrain roots and validation roots. It
 * then indexes every link's surfaces, interventions and protections by cell. It rejects any write
 * that invades another link's protection, and any overlapping write that is not identical at a
 * declared shared junction. After checking that every node is reachable from the anchor, it merges
 * compatible surfaces and assigns owners and junction patches. Failures travel as an internal
 * unchecked exception carrying one issue code, which validate catches and returns as a Result;
 * success yields a Network whose SHA-256 root covers all of this evidence.
 */
package com.ixnovik.cities.city.terrace;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A bounded, deterministic evidence model for composing already validated road corridors.
 *
 * <p>A network is never runtime eligible. It only checks that the supplied local links are
 * connected, share the terrain root, declare every shared intersection, and write identical
 * intervals at every shared junction.</p>
 */
public final class TerraceCorridorNetwork {
    /**
     * Not instantiable; callers use the static validate methods and the nested result types they
     * return.
     */
    private TerraceCorridorNetwork() {}

    /**
     * Gates that remain open for every network.
     */
    private static final List<String> OPEN_GATES = List.of(
            "PUBLIC_WALKABILITY",
            "MATERIAL_COLLISIONS",
            "SIDE_PROTECTION",
            "STRUCTURE_EXCLUSION",
            "PERSISTENCE",
            "MATERIALIZATION",
            "WORLD_ACCEPTANCE"
    );

    /**
     * Key order of the intervention source map in validate: x, z, minY, maxY, then action. A
     * TreeMap treats comparator ties as one key, so interventions from different links that agree
     * on all five fields collapse into a single entry whose list names every contributing link.
     * That is how a shared junction write becomes one owned intervention.
     */
    private static final Comparator<RoadCorridorPlanner.Intervention>
            INTERVENTION_ORDER = Comparator.comparingInt(RoadCorridorPlanner.Intervention::x)
                    .thenComparingInt(RoadCorridorPlanner.Intervention::z)
                    .thenComparingInt(RoadCorridorPlanner.Intervention::minY)
                    .thenComparingInt(RoadCorridorPlanner.Intervention::maxY)
                    .thenComparing(RoadCorridorPlanner.Intervention::action);
    /**
     * Orders surfaces by x, z, surfaceY (with Double.compare semantics), then segment. Used both
     * for collecting surface sources and for the merged output map, so owned surfaces come out in
     * this stable order, and equal surfaces from several links share one key.
     */
    private static final Comparator<RoadCorridorPlanner.Surface>
            SURFACE_ORDER = Comparator.comparingInt(RoadCorridorPlanner.Surface::x)
                    .thenComparingInt(RoadCorridorPlanner.Surface::z)
                    .thenComparingDouble(RoadCorridorPlanner.Surface::surfaceY)
                    .thenComparing(RoadCorridorPlanner.Surface::segment);
    /**
     * Same ordering as SURFACE_ORDER but on the folded segment family. SURFACE and OPEN_CUT at one
     * cell and height therefore land on the same grouping key.
     */
    private static final Comparator<SurfaceUnionKey> SURFACE_UNION_ORDER =
            Comparator.comparingInt(SurfaceUnionKey::x)
                    .thenComparingInt(SurfaceUnionKey::z)
                    .thenComparingDouble(SurfaceUnionKey::surfaceY)
                    .thenComparing(SurfaceUnionKey::segmentFamily);

    /** Resource bounds and junction radius; every value is range-checked. */
    public record Limits(int maxNodes, int maxLinks, int maxIntervals,
                         long maxComparisons, int junctionRadius) {
        /**
         * Rejects any out-of-range field at construction with IllegalArgumentException, so
         * validate can rely on every Limits value being inside these caps. Example: new Limits(64,
         * 128, 100_000, 1_000_000L, 6) passes, while a junctionRadius of 0 or 49 throws.
         */
        public Limits {
            if (maxNodes < 1 || maxNodes > 4096
                    || maxLinks < 1 || maxLinks > 8192
                    || maxIntervals < 1 || maxIntervals > 4_000_000
                    || maxComparisons < 1L || maxComparisons > 16_000_000L
                    || junctionRadius < 1 || junctionRadius > 48) {
                throw new IllegalArgumentException("Invalid bounded local road-network policy");
            }
        }
    }

    /** A network endpoint with its exact position. */
    public record Node(String id, RoadCorridorPlanner.Point position) {
        /**
         * Ids go through requireId, so a malformed id throws IllegalArgumentException here, before
         * validate ever sees the node.
         */
        public Node {
            requireId(id);
            Objects.requireNonNull(position);
        }
    }

    /** An already validated undirected link between two exact endpoint IDs. */
    public record Link(String id, String from, String to,
                       String terrainRootSha256,
                       RoadCorridorPlanner.ValidatedPlan validatedPlan) {
        /**
         * At construction all three ids must be canonical, the plan non-null, and the terrain root
         * exactly 64 lowercase hex characters. Connectivity treats the link as undirected, but
         * validate still compares from with the first centerline point and to with the last.
         */
        public Link {
            requireId(id);
            requireId(from);
            requireId(to);
            Objects.requireNonNull(validatedPlan);
            if (terrainRootSha256 == null
                    || !terrainRootSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid link terrain root");
            }
            // Rejecting equal endpoints also guarantees that EndpointPair.of never receives two
            // equal ids and that each link's endpoint set in commonJunction has two members.
            if (from.equals(to)) throw new IllegalArgumentException("Self-loop road endpoint");
        }

        /** The plan carried by the validated plan. */
        public RoadCorridorPlanner.Plan plan() { return validatedPlan.plan(); }
    }

    /**
     * An intervention attributed to exactly one owning link, and to one junction when several
     * links produce it.
     */
    public static final class OwnedIntervention {
        /**
         * ownerLinkId is the smallest id in sourceLinkIds under String ordering, as chosen by
         * deriveOwnership. junctionNodeId is empty when a single link produced the intervention.
         */
        private final String ownerLinkId;
        private final List<String> sourceLinkIds;
        private final Optional<String> junctionNodeId;
        private final RoadCorridorPlanner.Intervention intervention;
        private final String root;

        /**
         * The source ids are copied before hashing so the root matches the stored list. The root
         * covers owner, junction, the id list with its count, and the intervention's five fields.
         */
        private OwnedIntervention(String ownerLinkId, List<String> sourceLinkIds,
                                  String junctionNodeId,
                                  RoadCorridorPlanner.Intervention intervention) {
            this.ownerLinkId = ownerLinkId;
            this.sourceLinkIds = List.copyOf(sourceLinkIds);
            this.junctionNodeId = Optional.ofNullable(junctionNodeId);
            this.intervention = intervention;
            this.root = ownedInterventionDigest(ownerLinkId, this.sourceLinkIds,
                    this.junctionNodeId, intervention);
        }

        public String ownerLinkId() { return ownerLinkId; }
        public List<String> sourceLinkIds() { return sourceLinkIds; }
        public Optional<String> junctionNodeId() { return junctionNodeId; }
        public RoadCorridorPlanner.Intervention intervention() { return intervention; }
        public String rootSha256() { return root; }
    }

    /** A surface attributed to one link or one declared junction. */
    public static final class OwnedSurface {
        /**
         * Same shape as OwnedIntervention. The surface may be a merged entry from
         * canonicalSurfaceUnionSources, so its segment can be OPEN_CUT even when some of its
         * sources declared SURFACE.
         */
        private final String ownerLinkId;
        private final List<String> sourceLinkIds;
        private final Optional<String> junctionNodeId;
        private final RoadCorridorPlanner.Surface surface;
        private final String root;

        private OwnedSurface(String ownerLinkId, List<String> sourceLinkIds,
                             String junctionNodeId,
                             RoadCorridorPlanner.Surface surface) {
            this.ownerLinkId = ownerLinkId;
            this.sourceLinkIds = List.copyOf(sourceLinkIds);
            this.junctionNodeId = Optional.ofNullable(junctionNodeId);
            this.surface = surface;
            this.root = ownedSurfaceDigest(ownerLinkId, this.sourceLinkIds,
                    this.junctionNodeId, surface);
        }

        public String ownerLinkId() { return ownerLinkId; }
        public List<String> sourceLinkIds() { return sourceLinkIds; }
        public Optional<String> junctionNodeId() { return junctionNodeId; }
        public RoadCorridorPlanner.Surface surface() { return surface; }
        public String rootSha256() { return root; }
    }

    /**
     * Interventions and surfaces contributed by two or more incident links through one
     * junction node.
     */
    public static final class JunctionPatch {
        /**
         * sourceLinkIds is the sorted union of the source ids of the owned items in this patch,
         * collected by PatchBuilder.
         */
        private final String nodeId;
        private final RoadCorridorPlanner.Point position;
        private final List<String> sourceLinkIds;
        private final List<OwnedIntervention> interventions;
        private final List<OwnedSurface> surfaces;
        private final String root;

        /**
         * The root hashes the node id, position, source ids and the roots of the owned items
         * rather than their contents. Changing any owned item still changes this root through that
         * item's own digest.
         */
        private JunctionPatch(String nodeId, RoadCorridorPlanner.Point position,
                              List<String> sourceLinkIds,
                              List<OwnedIntervention> interventions,
                              List<OwnedSurface> surfaces) {
            this.nodeId = nodeId;
            this.position = position;
            this.sourceLinkIds = List.copyOf(sourceLinkIds);
            this.interventions = List.copyOf(interventions);
            this.surfaces = List.copyOf(surfaces);
            this.root = junctionPatchDigest(nodeId, position, this.sourceLinkIds,
                    this.interventions, this.surfaces);
        }

        public String nodeId() { return nodeId; }
        public RoadCorridorPlanner.Point position() { return position; }
        public List<String> sourceLinkIds() { return sourceLinkIds; }
        public List<OwnedIntervention> interventions() { return interventions; }
        public List<OwnedSurface> surfaces() { return surfaces; }
        public String rootSha256() { return root; }
    }

    /** Exact cell/protection intersection with the writer of another link that would invade it. */
    public static final class ProtectionWriteConflict {
        private final String protectedLinkId;
        private final RoadCorridorPlanner.Protection protection;
        private final String writerLinkId;
        private final RoadCorridorPlanner.Intervention intervention;
        private final String root;

        /**
         * The constructor only accepts a genuine witness: two different canonical link ids, the
         * same x and z, and inclusive Y ranges that overlap. Example: a protection at (4, 9)
         * spanning y 60..62 and a write at (4, 9) spanning 62..70 pass because both include 62; a
         * write spanning 63..70 throws.
         */
        private ProtectionWriteConflict(String protectedLinkId,
                                        RoadCorridorPlanner.Protection protection,
                                        String writerLinkId,
                                        RoadCorridorPlanner.Intervention intervention) {
            requireId(protectedLinkId);
            requireId(writerLinkId);
            if (protectedLinkId.equals(writerLinkId)) {
                throw new IllegalArgumentException("Protection conflict repeats one link");
            }
            this.protectedLinkId = protectedLinkId;
            this.protection = Objects.requireNonNull(protection, "conflict protection");
            this.writerLinkId = writerLinkId;
            this.intervention = Objects.requireNonNull(intervention, "conflict intervention");
            if (protection.x() != intervention.x()
                    || protection.z() != intervention.z()
                    || !overlap(protection.minY(), protection.maxY(),
                    intervention.minY(), intervention.maxY())) {
                throw new IllegalArgumentException("Protection conflict witness does not overlap");
            }
            this.root = protectionWriteConflictDigest(protectedLinkId, protection,
                    writerLinkId, intervention);
        }

        public String protectedLinkId() { return protectedLinkId; }
        public RoadCorridorPlanner.Protection protection() { return protection; }
        public String writerLinkId() { return writerLinkId; }
        public RoadCorridorPlanner.Intervention intervention() { return intervention; }
        public String rootSha256() { return root; }
    }

    /** Successful graph; on rejection, {@link #network()} is empty. */
    public record Result(Optional<Network> network, List<String> issues,
                         Optional<ProtectionWriteConflict> protectionWriteConflict) {
        /**
         * Enforces the shapes a result can take. An accepted network carries no issues and no
         * witness, and a rejection carries at least one issue. In both cases a witness is present
         * exactly when the issues are the single code PROTECTED_TERRAIN_CONFLICT. validate builds
         * either an empty list or a one-element list, so each of its rejections carries one code.
         */
        public Result(Optional<Network> network, List<String> issues,
                      Optional<ProtectionWriteConflict> protectionWriteConflict) {
            Optional<Network> checkedNetwork = Objects.requireNonNull(network, "corridor network");
            // List.copyOf takes an unmodifiable copy, so later changes to the caller's list cannot
            // alter the Result, and a null element throws NullPointerException.
            List<String> checkedIssues =
                    List.copyOf(Objects.requireNonNull(issues, "corridor issues"));
            Optional<ProtectionWriteConflict> checkedConflict =
                    Objects.requireNonNull(protectionWriteConflict, "corridor protection conflict");
            if (checkedNetwork.isPresent()) {
                if (!checkedIssues.isEmpty() || checkedConflict.isPresent()) {
                    throw new IllegalArgumentException("Accepted corridor network contains rejection evidence");
                }
            } else if (checkedIssues.isEmpty()) {
                throw new IllegalArgumentException("Rejected corridor network has no issue");
            }
            if (checkedIssues.equals(List.of("PROTECTED_TERRAIN_CONFLICT"))
                    != checkedConflict.isPresent()) {
                throw new IllegalArgumentException("Corridor protection issue lacks its exact witness");
            }
            this.network = checkedNetwork;
            this.issues = checkedIssues;
            this.protectionWriteConflict = checkedConflict;
        }
    }

    /** Canonical but runtime-ineligible local graph. */
    public static final class Network {
        /**
         * Every list and the target set are unmodifiable copies, and root is computed once in the
         * constructor from the same values the getters return.
         */
        private final String terrainRoot;
        private final List<Node> nodes;
        private final List<Link> links;
        private final Set<String> requiredTargets;
        private final List<OwnedIntervention> ownedInterventions;
        private final List<OwnedSurface> ownedSurfaces;
        private final List<JunctionPatch> junctionPatches;
        private final String root;

        /**
         * Nodes arrive sorted by id (taken from a TreeMap's values) and links sorted by id; the
         * digest hashes them in that order, so the root is stable for the same inputs. limits and
         * anchorNodeId are hashed into the root but not kept as fields.
         */
        private Network(String terrainRoot, String anchorNodeId,
                        Set<String> requiredTargets,
                        List<Node> nodes, List<Link> links, Limits limits,
                        Ownership ownership) {
            this.terrainRoot = terrainRoot;
            this.nodes = List.copyOf(nodes);
            this.links = List.copyOf(links);
            this.requiredTargets = Set.copyOf(requiredTargets);
            this.ownedInterventions = ownership.interventions();
            this.ownedSurfaces = ownership.surfaces();
            this.junctionPatches = ownership.junctionPatches();
            // requiredTargets is sorted inside digest before hashing, because Set.copyOf has no
            // defined iteration order.
            this.root = digest(terrainRoot, anchorNodeId, this.requiredTargets, nodes, links, limits,
                    ownedInterventions, ownedSurfaces, junctionPatches);
        }

        public String terrainRootSha256() { return terrainRoot; }
        public List<Node> nodes() { return nodes; }
        public List<Link> links() { return links; }
        /** Required destinations contained in this graph. */
        public Set<String> requiredTargets() { return requiredTargets; }
        public List<OwnedIntervention> ownedInterventions() { return ownedInterventions; }
        public List<OwnedSurface> ownedSurfaces() { return ownedSurfaces; }
        public List<JunctionPatch> junctionPatches() { return junctionPatches; }
        public String rootSha256() { return root; }

        /** Gates that are still open. */
        public List<String> openGates() { return OPEN_GATES; }

        /** Always false; a network is evidence only. */
        public boolean runtimeEligible() { return false; }
    }

    /**
     * Validates with every supplied node treated as a required target.
     */
    static Result validate(String terrainRoot, String anchorNodeId,
                           Map<String, String> validationRootSha256StableIds,
                           List<Node> nodes, List<Link> links, Limits limits) {
        // Builds the target set from the ids of non-null nodes only. A null node or a null list is
        // left for the main overload, which rejects them as INVALID_NODE or NODE_BUDGET, and
        // repeated ids collapse here before the main overload reports DUPLICATE_NODE.
        Set<String> declaredIds = new HashSet<>();
        if (nodes != null) {
            for (Node node : nodes) {
                if (node != null) declaredIds.add(node.id());
            }
        }
        return validate(terrainRoot, anchorNodeId, declaredIds,
                validationRootSha256StableIds, nodes, links, limits);
    }

    /**
     * Validate local corridor composition from already validated, identity-bound plans.
     *
     * <p>Endpoint repetition, endpoint drift, terrain-root drift, protection conflicts and
     * undeclared overlapping writes are rejected. Every node must be reachable from the anchor,
     * and every required target must be a node of the graph.</p>
     */
    public static Result validate(String terrainRoot, String anchorNodeId,
                                  Set<String> requiredTargets,
                                  Map<String, String> validationRootSha256StableIds,
                                  List<Node> nodes, List<Link> links, Limits limits) {
        // limits is checked eagerly and throws; most other input problems become issue codes
        // through check inside the try. Malformed ids passed to requireId throw
        // IllegalArgumentException, which the catch below does not intercept.
        Objects.requireNonNull(limits);
        try {
            check(terrainRoot != null && terrainRoot.matches("[0-9a-f]{64}"),
                    "INVALID_TERRAIN_ROOT");
            // Empty node or link lists are rejected here; boundedCopy on its own would accept an
            // empty list.
            check(nodes != null && !nodes.isEmpty() && nodes.size() <= limits.maxNodes(),
                    "NODE_BUDGET");
            check(links != null && !links.isEmpty() && links.size() <= limits.maxLinks(),
                    "LINK_BUDGET");
            // From here on only the snapshots are read, so the caller's lists are iterated once
            // inside this method, and each snapshot is capped at its limit.
            List<Node> nodeSnapshot = boundedCopy(nodes, limits.maxNodes(), "NODE_BUDGET");
            List<Link> linkSnapshot = boundedCopy(links, limits.maxLinks(), "LINK_BUDGET");
            check(validationRootSha256StableIds != null
                            && validationRootSha256StableIds.size() <= limits.maxLinks(),
                    "VALIDATION_ROOT_BUDGET");
            // A TreeMap keyed by link id. The count is re-checked before each insert so the bound
            // holds no matter how many entries iteration yields, and a put that returns an earlier
            // value is reported as DUPLICATE_VALIDATION_ROOT.
            Map<String, String> validationRootsByLinkId = new TreeMap<>();
            for (Map.Entry<String, String> entry : validationRootSha256StableIds.entrySet()) {
                check(validationRootsByLinkId.size() < limits.maxLinks(), "VALIDATION_ROOT_BUDGET");
                requireId(entry.getKey());
                check(entry.getValue() != null
                                && entry.getValue().matches("[0-9a-f]{64}"),
                        "INVALID_VALIDATION_ROOT");
                check(validationRootsByLinkId.put(entry.getKey(), entry.getValue()) == null,
                        "DUPLICATE_VALIDATION_ROOT");
            }
            // Indexing nodes by id in a TreeMap later gives the Network its id-sorted node list; a
            // null entry or a repeated id rejects.
            Map<String, Node> nodesById = new TreeMap<>();
            for (Node node : nodeSnapshot) {
                check(node != null, "INVALID_NODE");
                check(nodesById.put(node.id(), node) == null, "DUPLICATE_NODE");
            }
            check(requiredTargets != null && requiredTargets.size() <= limits.maxNodes(),
                    "TARGET_BUDGET");
            // Targets get the same bounded, per-element checks as validation roots. A target id
            // must be canonical, or requireId throws, and must not repeat.
            Set<String> requiredTargetIds = new HashSet<>();
            for (String target : requiredTargets) {
                check(requiredTargetIds.size() < limits.maxNodes(), "TARGET_BUDGET");
                requireId(target);
                check(requiredTargetIds.add(target), "DUPLICATE_TARGET");
            }
            // Every target and the anchor must be declared nodes. Reachability of every node is
            // checked later, by checkConnected.
            check(nodesById.keySet().containsAll(requiredTargetIds), "MISSING_REQUIRED_TARGET");
            check(nodesById.containsKey(anchorNodeId), "UNKNOWN_ANCHOR");

            // The first pass checks only per-link facts that need no nodes: non-null, the same
            // terrain root as the network, and a unique id.
            Set<String> declared = new HashSet<>();
            Set<EndpointPair> endpointPairs = new HashSet<>();
            List<Link> canonicalLinks = new ArrayList<>(linkSnapshot);
            for (Link link : canonicalLinks) {
                check(link != null, "INVALID_LINK");
                check(link.terrainRootSha256().equals(terrainRoot), "LINK_TERRAIN_ROOT_DRIFT");
                check(declared.add(link.id()), "DUPLICATE_LINK");
            }
            // The set of link ids must equal the key set of the validation-root map exactly, so a
            // root without a link and a link without a root both reject as
            // VALIDATION_ROOT_CLOSURE.
            check(validationRootsByLinkId.keySet().equals(declared), "VALIDATION_ROOT_CLOSURE");
            // Sorting by id fixes the order of every later pass. Guards, the writes listed per
            // cell, and the Network's link list therefore do not depend on the order the caller
            // supplied.
            canonicalLinks.sort(Comparator.comparing(Link::id));

            // writes groups interventions by cell for the protection and overlap scans, and guards
            // lists every protection. linkSurfaces holds each link's surface per cell for the
            // junction height check. The two canonical maps collect, for each distinct
            // intervention or surface, the links that produced it.
            Map<Xz, List<Write>> writes = new HashMap<>();
            List<Guard> guards = new ArrayList<>();
            Map<String, Map<Xz, RoadCorridorPlanner.Surface>> linkSurfaces = new HashMap<>();
            Map<RoadCorridorPlanner.Intervention, List<Link>> canonicalInterventionSources =
                    new TreeMap<>(INTERVENTION_ORDER);
            Map<RoadCorridorPlanner.Surface, List<Link>> canonicalSurfaceSources =
                    new TreeMap<>(SURFACE_ORDER);
            // A running total across all links, held in a long so that adding three list sizes per
            // link cannot overflow before the comparison with maxIntervals.
            long intervals = 0;
            for (Link link : canonicalLinks) {
                // EndpointPair orders the two ids, so a link from A to B and another from B to A
                // form the same pair and the second rejects.
                check(endpointPairs.add(EndpointPair.of(link.from(), link.to())),
                        "DUPLICATE_ENDPOINT_PAIR");
                Node from = nodesById.get(link.from());
                Node to = nodesById.get(link.to());
                check(from != null && to != null, "UNKNOWN_ENDPOINT");
                RoadCorridorPlanner.Plan plan = link.plan();
                // The map's entry for this link must equal the root carried by its validated plan.
                // Closure above already guarantees that an entry exists.
                check(Objects.equals(validationRootsByLinkId.get(link.id()),
                                link.validatedPlan().validationRootSha256()),
                        "VALIDATION_ROOT_DRIFT");
                // Each corridor needs at least two centerline points, one intervention and one
                // surface.
                check(plan.centerline().size() >= 2 && !plan.interventions().isEmpty()
                        && !plan.surfaces().isEmpty(), "EMPTY_CORRIDOR");
                // Endpoint positions must equal the centerline ends exactly; no snapping or rounding.
                check(same(from.position(), plan.centerline().getFirst())
                                && same(to.position(), plan.centerline().getLast()),
                        "ENDPOINT_DRIFT");
                // Example: a link with 40 interventions, 12 protections and 40 surfaces adds 92.
                // With maxIntervals set to 100, a second such link raises the total to 184 and
                // rejects as INTERVAL_BUDGET.
                intervals += (long) plan.interventions().size()
                        + plan.protections().size() + plan.surfaces().size();
                check(intervals <= limits.maxIntervals(), "INTERVAL_BUDGET");
                // Each link may hold at most one distinct surface per cell. Repeating an identical
                // surface passes AMBIGUOUS_SURFACE but adds the link twice to
                // canonicalSurfaceSources, which canonicalSourceIds later rejects as
                // DUPLICATE_LINK_OUTPUT; a repeated intervention ends the same way.
                Map<Xz, RoadCorridorPlanner.Surface> surfaceMap = new HashMap<>();
                for (RoadCorridorPlanner.Surface surface : plan.surfaces()) {
                    RoadCorridorPlanner.Surface duplicate =
                            surfaceMap.putIfAbsent(new Xz(surface.x(), surface.z()), surface);
                    check(duplicate == null || duplicate.equals(surface), "AMBIGUOUS_SURFACE");
                    canonicalSurfaceSources.computeIfAbsent(surface,
                            ignored -> new ArrayList<>()).add(link);
                }
                linkSurfaces.put(link.id(), surfaceMap);
                for (RoadCorridorPlanner.Intervention intervention : plan.interventions()) {
                    // Y intervals are inclusive and must not be inverted, because overlap assumes
                    // min <= max on both sides.
                    check(intervention.minY() <= intervention.maxY(), "INVALID_INTERVAL");
                    writes.computeIfAbsent(new Xz(intervention.x(), intervention.z()),
                            ignored -> new ArrayList<>()).add(new Write(link, intervention));
                    canonicalInterventionSources.computeIfAbsent(intervention,
                            ignored -> new ArrayList<>()).add(link);
                }
                for (RoadCorridorPlanner.Protection protection : plan.protections()) {
                    check(protection.minY() <= protection.maxY(), "INVALID_INTERVAL");
                    guards.add(new Guard(link, protection));
                }
            }

            // One Counter bounds the protection scan and the pairwise scan together. Every
            // comparison is charged, including comparisons skipped because both sides come from
            // the same link.
            Counter counter = new Counter(limits.maxComparisons());
            // Each protection is compared only with writes in its own cell. A link may write
            // inside its own protected cells, but the first write from any other link whose Y
            // range overlaps ends validation with PROTECTED_TERRAIN_CONFLICT and carries both the
            // protection and the write as the witness.
            for (Guard guard : guards) {
                RoadCorridorPlanner.Protection protection = guard.protection();
                for (Write write : writes.getOrDefault(
                        new Xz(protection.x(), protection.z()), List.of())) {
                    counter.visit();
                    if (guard.link().id().equals(write.link().id())) continue;
                    if (overlap(protection.minY(), protection.maxY(),
                            write.work().minY(), write.work().maxY())) {
                        throw new Rejected("PROTECTED_TERRAIN_CONFLICT",
                                new ProtectionWriteConflict(guard.link().id(), protection,
                                        write.link().id(), write.work()));
                    }
                }
            }

            // Each unordered pair of writes in a cell is visited once, because j runs below i. A
            // cell with k writes costs k(k-1)/2 comparisons, so 5 writes cost 10, all charged to
            // the counter.
            for (Map.Entry<Xz, List<Write>> entry : writes.entrySet()) {
                List<Write> cellWrites = entry.getValue();
                for (int i = 0; i < cellWrites.size(); i++) {
                    for (int j = 0; j < i; j++) {
                        counter.visit();
                        Write first = cellWrites.get(i);
                        Write second = cellWrites.get(j);
                        if (first.link().id().equals(second.link().id())) continue;
                        if (!overlap(first.work().minY(), first.work().maxY(),
                                second.work().minY(), second.work().maxY())) continue;
                        // Overlapping writes from two links are allowed only at a node where both
                        // links end, and only when the cell's centre lies within junctionRadius of
                        // that node.
                        check(sharedJunction(first.link(), second.link(), entry.getKey(),
                                nodesById, limits.junctionRadius()), "UNDECLARED_INTERSECTION");
                        // Both links must declare a surface in this cell at the same height.
                        // Double.compare is used, so 0.0 and -0.0 count as different heights while
                        // NaN matches NaN.
                        RoadCorridorPlanner.Surface firstSurface =
                                linkSurfaces.get(first.link().id()).get(entry.getKey());
                        RoadCorridorPlanner.Surface secondSurface =
                                linkSurfaces.get(second.link().id()).get(entry.getKey());
                        // A link that writes in this cell but declared no surface there fails this
                        // check. The next check then requires the two writes to be identical in
                        // range and action, so every accepted overlapping junction write already
                        // shares a single key in canonicalInterventionSources.
                        check(firstSurface != null && secondSurface != null
                                && Double.compare(firstSurface.surfaceY(),
                                secondSurface.surfaceY()) == 0, "JUNCTION_HEIGHT_CONFLICT");
                        // Junction legs must share one grade; SURFACE and OPEN_CUT segments count
                        // as one compatible family, any other segment must match exactly.
                        check(compatibleJunctionSurfaceSegments(
                                firstSurface.segment(), secondSurface.segment())
                                && first.work().minY() == second.work().minY()
                                && first.work().maxY() == second.work().maxY()
                                && first.work().action() == second.work().action(),
                                "JUNCTION_WRITE_CONFLICT");
                    }
                }
            }

            // Connectivity is checked after the cell scans. Surface merging and ownership follow,
            // and their checks can still reject the network.
            checkConnected(anchorNodeId, nodesById.keySet(), canonicalLinks);
            Map<RoadCorridorPlanner.Surface, List<Link>> canonicalSurfaces =
                    canonicalSurfaceUnionSources(canonicalSurfaceSources);
            Ownership ownership = deriveOwnership(canonicalInterventionSources,
                    canonicalSurfaces, nodesById, limits.junctionRadius());
            // The Network receives the id-sorted nodes and links and the validated target set
            // built here, not the caller's set.
            return new Result(Optional.of(new Network(terrainRoot, anchorNodeId, requiredTargetIds,
                    new ArrayList<>(nodesById.values()), canonicalLinks, limits,
                    ownership)), List.of(), Optional.empty());
        } catch (Rejected rejected) {
            // Check failures inside the try arrive here as a Rejected carrying one issue code.
            // Only the protection scan attaches a witness, which Result requires for exactly that
            // code.
            return new Result(Optional.empty(), List.of(rejected.getMessage()),
                    Optional.ofNullable(rejected.protectionWriteConflict));
        }
    }

    /**
     * Looks for an endpoint the two links share and measures, in the x-z plane, from the cell
     * centre (x + 0.5, z + 0.5) to that node. Example: cell (10, 4) and a node at (10.5, 7.5) give
     * dx 0 and dz -3, a distance of 3, which passes with junctionRadius 4. Every endpoint id was
     * resolved earlier, so the lookup finds a node.
     */
    private static boolean sharedJunction(Link first, Link second, Xz cell,
                                          Map<String, Node> nodesById, int junctionRadius) {
        for (String terminal : List.of(first.from(), first.to())) {
            if (!terminal.equals(second.from()) && !terminal.equals(second.to())) continue;
            RoadCorridorPlanner.Point position = nodesById.get(terminal).position();
            double dx = (double) cell.x() + .5D - position.x();
            double dz = (double) cell.z() + .5D - position.z();
            if (StrictMath.hypot(dx, dz) <= junctionRadius) return true;
        }
        return false;
    }

    /**
     * Segments are compatible when they are equal or both ordinary (SURFACE or OPEN_CUT).
     */
    private static boolean compatibleJunctionSurfaceSegments(RoadCorridorPlanner.Segment first,
                                                             RoadCorridorPlanner.Segment second) {
        // Example: SURFACE with OPEN_CUT is compatible, OPEN_CUT with OPEN_CUT is compatible by
        // equality, and either of these with any other segment is not.
        return first == second || (ordinarySurfaceSegment(first) && ordinarySurfaceSegment(second));
    }

    private static boolean ordinarySurfaceSegment(RoadCorridorPlanner.Segment segment) {
        return segment == RoadCorridorPlanner.Segment.SURFACE
                || segment == RoadCorridorPlanner.Segment.OPEN_CUT;
    }

    /**
     * Merges ordinary surfaces at the same cell and height into one entry; the merged entry is
     * OPEN_CUT when any source was OPEN_CUT.
     */
    private static Map<RoadCorridorPlanner.Surface, List<Link>> canonicalSurfaceUnionSources(
            Map<RoadCorridorPlanner.Surface, List<Link>> surfaceSources) {
        // grouped collects source links per folded key, and canonicalOpenCut records which keys
        // saw an OPEN_CUT source. Both use SURFACE_UNION_ORDER, so the groups come out in a stable
        // order.
        TreeMap<SurfaceUnionKey, ArrayList<Link>> grouped = new TreeMap<>(SURFACE_UNION_ORDER);
        TreeMap<SurfaceUnionKey, Boolean> canonicalOpenCut = new TreeMap<>(SURFACE_UNION_ORDER);
        for (Map.Entry<RoadCorridorPlanner.Surface, List<Link>> source : surfaceSources.entrySet()) {
            RoadCorridorPlanner.Surface surface = source.getKey();
            // Example: SURFACE and OPEN_CUT at cell (3, 7) with height 64.0 both fold to the key
            // (3, 7, 64.0, SURFACE). Any other segment keeps its own family and stays a separate
            // group.
            RoadCorridorPlanner.Segment family = ordinarySurfaceSegment(surface.segment())
                    ? RoadCorridorPlanner.Segment.SURFACE : surface.segment();
            SurfaceUnionKey key = new SurfaceUnionKey(surface.x(), surface.z(),
                    surface.surfaceY(), family);
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(source.getValue());
            if (surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT) {
                canonicalOpenCut.put(key, true);
            }
        }

        // Rebuilds one Surface per group and restores OPEN_CUT when any member was OPEN_CUT, so
        // the example above becomes a single OPEN_CUT surface listing both links. If two groups
        // rebuild to the same surface, the result is AMBIGUOUS_SURFACE_UNION.
        TreeMap<RoadCorridorPlanner.Surface, List<Link>> canonical = new TreeMap<>(SURFACE_ORDER);
        for (Map.Entry<SurfaceUnionKey, ArrayList<Link>> source : grouped.entrySet()) {
            SurfaceUnionKey key = source.getKey();
            RoadCorridorPlanner.Segment segment = key.segmentFamily();
            if (segment == RoadCorridorPlanner.Segment.SURFACE
                    && canonicalOpenCut.getOrDefault(key, false)) {
                segment = RoadCorridorPlanner.Segment.OPEN_CUT;
            }
            List<Link> previous = canonical.put(
                    new RoadCorridorPlanner.Surface(key.x(), key.z(), key.surfaceY(), segment),
                    List.copyOf(source.getValue()));
            check(previous == null, "AMBIGUOUS_SURFACE_UNION");
        }
        return canonical;
    }

    /**
     * Turns each canonical intervention and surface into an owned item, then gathers the
     * multi-source items into one JunctionPatch per junction node. A single-source item has no
     * junction. A multi-source item must resolve to one common endpoint near its cell, or the
     * whole network rejects.
     */
    private static Ownership deriveOwnership(
            Map<RoadCorridorPlanner.Intervention, List<Link>> interventionSources,
            Map<RoadCorridorPlanner.Surface, List<Link>> surfaceSources,
            Map<String, Node> nodesById, int junctionRadius) {
        List<OwnedIntervention> interventions = new ArrayList<>(interventionSources.size());
        List<OwnedSurface> surfaces = new ArrayList<>(surfaceSources.size());
        // Keyed by node id in a TreeMap, so the patches come out sorted by node id.
        Map<String, PatchBuilder> patchesByNode = new TreeMap<>();

        for (Map.Entry<RoadCorridorPlanner.Intervention, List<Link>> entry
                : interventionSources.entrySet()) {
            List<String> sourceLinkIds = canonicalSourceIds(entry.getValue());
            RoadCorridorPlanner.Intervention intervention = entry.getKey();
            // Example: an intervention produced by two links whose ids sort as L1 < L2, both
            // ending at node N, gets sourceLinkIds [L1, L2] and owner L1. Its junction is N when N
            // lies within junctionRadius of the cell.
            String junctionNodeId = sourceLinkIds.size() == 1
                    ? null
                    : commonJunction(entry.getValue(), new Xz(intervention.x(), intervention.z()),
                            nodesById, junctionRadius);
            OwnedIntervention owned = new OwnedIntervention(
                    sourceLinkIds.getFirst(), sourceLinkIds, junctionNodeId, intervention);
            interventions.add(owned);
            if (junctionNodeId != null) {
                patchesByNode.computeIfAbsent(junctionNodeId,
                        id -> new PatchBuilder(nodesById.get(id))).add(owned);
            }
        }

        for (Map.Entry<RoadCorridorPlanner.Surface, List<Link>> entry
                : surfaceSources.entrySet()) {
            List<String> sourceLinkIds = canonicalSourceIds(entry.getValue());
            RoadCorridorPlanner.Surface surface = entry.getKey();
            String junctionNodeId = sourceLinkIds.size() == 1
                    ? null
                    : commonJunction(entry.getValue(), new Xz(surface.x(), surface.z()),
                            nodesById, junctionRadius);
            OwnedSurface owned = new OwnedSurface(
                    sourceLinkIds.getFirst(), sourceLinkIds, junctionNodeId, surface);
            surfaces.add(owned);
            if (junctionNodeId != null) {
                patchesByNode.computeIfAbsent(junctionNodeId,
                        id -> new PatchBuilder(nodesById.get(id))).add(owned);
            }
        }

        List<JunctionPatch> patches = new ArrayList<>(patchesByNode.size());
        // build rejects a junction that collected interventions but no surfaces, or surfaces but
        // no interventions, as INCOMPLETE_JUNCTION_PATCH.
        for (PatchBuilder builder : patchesByNode.values()) patches.add(builder.build());
        return new Ownership(List.copyOf(interventions), List.copyOf(surfaces), List.copyOf(patches));
    }

    /**
     * Sorts the ids and rejects a link that appears twice for the same output. The first element
     * of the sorted list becomes the owner.
     */
    private static List<String> canonicalSourceIds(List<Link> links) {
        TreeSet<String> sourceIds = new TreeSet<>();
        for (Link link : links) check(sourceIds.add(link.id()), "DUPLICATE_LINK_OUTPUT");
        return List.copyOf(sourceIds);
    }

    /**
     * Intersects the endpoint sets of all source links. Example: links N1–N2 and N2–N3 leave {N2},
     * while N1–N2 and N3–N4 leave nothing and reject. DUPLICATE_ENDPOINT_PAIR keeps two links from
     * sharing both endpoints, so at most one node remains. Surfaces arrive here without the
     * pairwise write check, so two links declaring the same surface where they share no endpoint
     * reject at this point.
     */
    private static String commonJunction(List<Link> links, Xz cell,
                                         Map<String, Node> nodesById, int junctionRadius) {
        Set<String> common = null;
        for (Link link : links) {
            Set<String> ends = Set.of(link.from(), link.to());
            if (common == null) common = new TreeSet<>(ends); else common.retainAll(ends);
        }
        check(common != null && !common.isEmpty(), "AMBIGUOUS_JUNCTION_OWNERSHIP");
        // The owner is the single common endpoint within the junction radius of the cell.
        List<String> containing = common.stream()
                .filter(nodeId -> {
                    RoadCorridorPlanner.Point position = nodesById.get(nodeId).position();
                    return StrictMath.hypot(
                            (double) cell.x() + .5D - position.x(),
                            (double) cell.z() + .5D - position.z()) <= junctionRadius;
                })
                .toList();
        check(containing.size() == 1, "AMBIGUOUS_JUNCTION_OWNERSHIP");
        return containing.getFirst();
    }

    /**
     * Carries the results of deriveOwnership to the Network constructor. The compact constructor
     * copies the lists so the Network can return them directly.
     */
    private record Ownership(List<OwnedIntervention> interventions,
                             List<OwnedSurface> surfaces,
                             List<JunctionPatch> junctionPatches) {
        private Ownership {
            interventions = List.copyOf(interventions);
            surfaces = List.copyOf(surfaces);
            junctionPatches = List.copyOf(junctionPatches);
        }
    }

    /**
     * Accumulates one junction's owned items in arrival order. Because deriveOwnership walks
     * sorted maps, interventions arrive in INTERVENTION_ORDER and surfaces in SURFACE_ORDER.
     */
    private static final class PatchBuilder {
        private final Node node;
        private final Set<String> sourceLinkIds = new TreeSet<>();
        private final List<OwnedIntervention> interventions = new ArrayList<>();
        private final List<OwnedSurface> surfaces = new ArrayList<>();

        /**
         * The node comes from nodesById using an id that commonJunction returned, and every such
         * id is an endpoint that was already resolved.
         */
        private PatchBuilder(Node node) { this.node = Objects.requireNonNull(node); }

        private void add(OwnedIntervention intervention) {
            sourceLinkIds.addAll(intervention.sourceLinkIds());
            interventions.add(intervention);
        }

        private void add(OwnedSurface surface) {
            sourceLinkIds.addAll(surface.sourceLinkIds());
            surfaces.add(surface);
        }

        private JunctionPatch build() {
            check(!interventions.isEmpty() && !surfaces.isEmpty(), "INCOMPLETE_JUNCTION_PATCH");
            return new JunctionPatch(node.id(), node.position(), List.copyOf(sourceLinkIds),
                    interventions, surfaces);
        }
    }

    /**
     * Builds an undirected adjacency map from the links and runs a breadth-first search from the
     * anchor. A node with no links is never reached, so an isolated node rejects as
     * DISCONNECTED_ENDPOINT just as a separate component does. Example: nodes {a, b, c}, one link
     * a–b and anchor a give reached {a, b}, which differs from the node set.
     */
    private static void checkConnected(String anchorNodeId, Set<String> nodeIds, List<Link> links) {
        Map<String, Set<String>> graph = new HashMap<>();
        for (Link link : links) {
            graph.computeIfAbsent(link.from(), ignored -> new HashSet<>()).add(link.to());
            graph.computeIfAbsent(link.to(), ignored -> new HashSet<>()).add(link.from());
        }
        Set<String> reached = new HashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(anchorNodeId);
        reached.add(anchorNodeId);
        while (!pending.isEmpty()) {
            String node = pending.removeFirst();
            for (String next : graph.getOrDefault(node, Set.of())) {
                if (reached.add(next)) pending.addLast(next);
            }
        }
        // Every link endpoint was resolved to a declared node earlier, so reached can only fall
        // short of nodeIds, never exceed it.
        check(reached.equals(nodeIds), "DISCONNECTED_ENDPOINT");
    }

    /**
     * Make one bounded private copy before validating each element.
     */
    private static <T> List<T> boundedCopy(List<T> source, int maximum, String reason) {
        // Checks the reported size first, then re-checks before each add, so the copy never grows
        // past maximum even if iteration yields more elements than size reported. The initial
        // capacity is capped at maximum for the same reason.
        check(source != null && source.size() <= maximum, reason);
        List<T> copy = new ArrayList<>(Math.min(source.size(), maximum));
        for (T value : source) {
            check(copy.size() < maximum, reason);
            copy.add(value);
        }
        return copy;
    }

    /** Exact coordinate equality, never tolerant snapping. */
    private static boolean same(RoadCorridorPlanner.Point a, RoadCorridorPlanner.Point b) {
        return a.equals(b);
    }

    private static boolean overlap(int minAa, int maxAa, int minBb, int maxBb) {
        // Inclusive interval intersection. Example: [3, 5] and [5, 8] overlap because 3 <= 8 and 5
        // <= 5, while [3, 4] and [5, 8] do not.
        return minAa <= maxBb && minBb <= maxAa;
    }

    /**
     * Cell key for HashMap lookups, using record equality on x and z.
     */
    private record Xz(int x, int z) {}

    private record SurfaceUnionKey(int x, int z, double surfaceY,
                                   RoadCorridorPlanner.Segment segmentFamily) {}

    private record Write(Link link, RoadCorridorPlanner.Intervention work) {}

    private record Guard(Link link, RoadCorridorPlanner.Protection protection) {}

    private record EndpointPair(String first, String second) {
        static EndpointPair of(String first, String second) {
            // Puts the smaller id first so both directions of a link give the same pair. Example:
            // of(q, p) and of(p, q) with p < q both return (p, q).
            return first.compareTo(second) < 0
                    ? new EndpointPair(first, second)
                    : new EndpointPair(second, first);
        }
    }

    /**
     * A budget that fails on the first visit past maximum.
     */
    private static final class Counter {
        private final long maximum;
        private long value;

        Counter(long maximum) { this.maximum = maximum; }
        /**
         * The post-increment compares the old value. With maximum 3, visits one to three see 0, 1
         * and 2 and pass, and the fourth sees 3 and rejects as COMPARISON_BUDGET.
         */
        void visit() { check(value++ < maximum, "COMPARISON_BUDGET"); }
    }

    /**
     * Throws IllegalArgumentException, not Rejected, so inside validate's try a bad id escapes as
     * an exception instead of becoming an issue. An id must be non-null, at most 256 characters
     * long and match the pattern.
     */
    private static void requireId(String id) {
        if (id == null || id.length() > 256
                || !id.matches("b7_cities:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Noncanonical DTC road-network identity");
        }
    }

    /**
     * The single path for validation failures: it throws Rejected with the issue code, and
     * validate turns that into a Result.
     */
    private static void check(boolean valid, String issue) {
        if (!valid) throw new Rejected(issue);
    }

    private static final class Rejected extends RuntimeException {
        private final ProtectionWriteConflict protectionWriteConflict;

        Rejected(String issue) { this(issue, null); }

        Rejected(String issue, ProtectionWriteConflict protectionWriteConflict) {
            // Disabling suppression and stack-trace capture makes these control-flow exceptions
            // cheap. The message is the issue code that validate reads back.
            super(issue, null, false, false);
            this.protectionWriteConflict = protectionWriteConflict;
        }
    }

    private static String digest(String terrainRoot, String anchorNodeId,
                                 Set<String> requiredTargets,
                                 List<Node> nodes, List<Link> links, Limits limits,
                                 List<OwnedIntervention> ownedInterventions,
                                 List<OwnedSurface> ownedSurfaces,
                                 List<JunctionPatch> junctionPatches) {
        // Feeds everything that defines the network into one SHA-256 root: a domain constant,
        // terrain root, anchor, limits, sorted targets, nodes, and each link with its full plan,
        // followed by the roots of the owned items and patches and then the open gates. Each list
        // is preceded by its count so list boundaries are unambiguous.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each digest in this class starts with its own constant, which keeps the hash of one
            // kind of record apart from the others.
            put(digest, "dtc-cities:terrace-corridor-network:v7-compatible-junction-surface-union");
            put(digest, terrainRoot);
            put(digest, anchorNodeId);
            limits(digest, limits);
            requiredTargets.stream().sorted().forEach(id -> put(digest, "required:" + id));
            put(digest, Integer.toString(nodes.size()));
            for (Node node : nodes) {
                put(digest, node.id());
                point(digest, node.position());
            }
            put(digest, Integer.toString(links.size()));
            for (Link link : links) {
                put(digest, link.id());
                put(digest, link.from());
                put(digest, link.to());
                put(digest, link.terrainRootSha256());
                put(digest, link.validatedPlan()
                        .validationRootSha256());
                RoadCorridorPlanner.Plan plan = link.plan();
                put(digest, plan.candidateId());
                put(digest, plan.variant().name());
                // Double.toHexString renders the exact binary value, so costs or heights that
                // differ only in the last bit hash differently.
                put(digest, Double.toHexString(plan.cost()));
                put(digest, Integer.toString(plan.centerline().size()));
                plan.centerline().forEach(point -> point(digest, point));
                put(digest, Integer.toString(plan.surfaces().size()));
                // Surfaces, interventions and protections are sorted before hashing, so the root
                // does not depend on the order the plan lists them. Centerline points and spans
                // are hashed in their given order, so reordering them changes the root.
                plan.surfaces().stream().sorted(Comparator.comparingInt(RoadCorridorPlanner.Surface::x)
                        .thenComparingInt(RoadCorridorPlanner.Surface::z)
                        .thenComparingDouble(RoadCorridorPlanner.Surface::surfaceY)
                        .thenComparing(RoadCorridorPlanner.Surface::segment)).forEach(surface -> {
                    put(digest, Integer.toString(surface.x()));
                    put(digest, Integer.toString(surface.z()));
                    put(digest, Double.toHexString(surface.surfaceY()));
                    put(digest, surface.segment().name());
                });
                put(digest, Integer.toString(plan.interventions().size()));
                plan.interventions().stream().sorted(Comparator
                        .comparingInt(RoadCorridorPlanner.Intervention::x)
                        .thenComparingInt(RoadCorridorPlanner.Intervention::z)
                        .thenComparingInt(RoadCorridorPlanner.Intervention::minY)
                        .thenComparingInt(RoadCorridorPlanner.Intervention::maxY)
                        .thenComparing(RoadCorridorPlanner.Intervention::action)).forEach(value -> {
                    put(digest, Integer.toString(value.x()));
                    put(digest, Integer.toString(value.z()));
                    put(digest, Integer.toString(value.minY()));
                    put(digest, Integer.toString(value.maxY()));
                    put(digest, value.action().name());
                });
                put(digest, Integer.toString(plan.protections().size()));
                plan.protections().stream().sorted(Comparator
                        .comparingInt(RoadCorridorPlanner.Protection::x)
                        .thenComparingInt(RoadCorridorPlanner.Protection::z)
                        .thenComparingInt(RoadCorridorPlanner.Protection::minY)
                        .thenComparingInt(RoadCorridorPlanner.Protection::maxY)
                        .thenComparing(RoadCorridorPlanner.Protection::kind)).forEach(value -> {
                    put(digest, Integer.toString(value.x()));
                    put(digest, Integer.toString(value.z()));
                    put(digest, Integer.toString(value.minY()));
                    put(digest, Integer.toString(value.maxY()));
                    put(digest, value.kind().name());
                });
                put(digest, Integer.toString(plan.spans().size()));
                plan.spans().forEach(span -> {
                    put(digest, span.segment().name());
                    put(digest, Integer.toString(span.firstStation()));
                    put(digest, Integer.toString(span.lastStation()));
                    put(digest, Integer.toString(span.entryConnection()));
                    put(digest, Integer.toString(span.exitConnection()));
                    put(digest, Double.toHexString(span.length()));
                });
            }
            put(digest, Integer.toString(ownedInterventions.size()));
            ownedInterventions.forEach(owned -> put(digest, owned.rootSha256()));
            put(digest, Integer.toString(ownedSurfaces.size()));
            ownedSurfaces.forEach(owned -> put(digest, owned.rootSha256()));
            put(digest, Integer.toString(junctionPatches.size()));
            junctionPatches.forEach(patch -> put(digest, patch.rootSha256()));
            // The open gates are part of the root, so any change to that list changes every
            // network's root.
            OPEN_GATES.forEach(gate -> put(digest, gate));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is not
            // expected to run.
            throw new IllegalStateException(failure);
        }
    }

    private static String ownedInterventionDigest(String ownerLinkId, List<String> sourceLinkIds,
                                                  Optional<String> junctionNodeId,
                                                  RoadCorridorPlanner.Intervention intervention) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            put(digest, "dtc-cities:owned-corridor-intervention:v2");
            put(digest, ownerLinkId);
            // An absent junction is hashed as a single dash, which can never equal a canonical id
            // because requireId's pattern does not accept it.
            put(digest, junctionNodeId.orElse("-"));
            put(digest, Integer.toString(sourceLinkIds.size()));
            sourceLinkIds.forEach(value -> put(digest, value));
            intervention(digest, intervention);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String protectionWriteConflictDigest(String protectedLinkId,
                                                        RoadCorridorPlanner.Protection protection,
                                                        String writerLinkId,
                                                        RoadCorridorPlanner.Intervention intervention) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Records which link's protection was invaded, the full protection including its kind,
            // the writer link and the write itself, so the witness root pins down both sides of
            // the conflict.
            put(digest, "dtc-cities:corridor-protection-write-conflict:v1");
            put(digest, protectedLinkId);
            put(digest, Integer.toString(protection.x()));
            put(digest, Integer.toString(protection.z()));
            put(digest, Integer.toString(protection.minY()));
            put(digest, Integer.toString(protection.maxY()));
            put(digest, protection.kind().name());
            put(digest, writerLinkId);
            intervention(digest, intervention);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String ownedSurfaceDigest(String ownerLinkId, List<String> sourceLinkIds,
                                             Optional<String> junctionNodeId,
                                             RoadCorridorPlanner.Surface surface) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Encoded like the owned-intervention digest but under its own constant, with the
            // surface's height written as an exact hex double.
            put(digest, "dtc-cities:owned-corridor-surface:v2-compatible-junction-surface-union");
            put(digest, ownerLinkId);
            put(digest, junctionNodeId.orElse("-"));
            put(digest, Integer.toString(sourceLinkIds.size()));
            sourceLinkIds.forEach(value -> put(digest, value));
            surface(digest, surface);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static String junctionPatchDigest(String nodeId, RoadCorridorPlanner.Point position,
                                              List<String> sourceLinkIds,
                                              List<OwnedIntervention> interventions,
                                              List<OwnedSurface> surfaces) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the roots of the owned items rather than their contents; the counts come
            // before each list, as in the other digests.
            put(digest, "dtc-cities:corridor-junction-patch:v1");
            put(digest, nodeId);
            point(digest, position);
            put(digest, Integer.toString(sourceLinkIds.size()));
            sourceLinkIds.forEach(value -> put(digest, value));
            put(digest, Integer.toString(interventions.size()));
            interventions.forEach(value -> put(digest, value.rootSha256()));
            put(digest, Integer.toString(surfaces.size()));
            surfaces.forEach(value -> put(digest, value.rootSha256()));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Shared by the owned-intervention and conflict digests, so both encode an intervention the
     * same way.
     */
    private static void intervention(MessageDigest digest,
                                     RoadCorridorPlanner.Intervention intervention) {
        put(digest, Integer.toString(intervention.x()));
        put(digest, Integer.toString(intervention.z()));
        put(digest, Integer.toString(intervention.minY()));
        put(digest, Integer.toString(intervention.maxY()));
        put(digest, intervention.action().name());
    }

    /**
     * The height uses Double.toHexString, the same exact encoding that digest uses for surfaces.
     */
    private static void surface(MessageDigest digest, RoadCorridorPlanner.Surface surface) {
        put(digest, Integer.toString(surface.x()));
        put(digest, Integer.toString(surface.z()));
        put(digest, Double.toHexString(surface.surfaceY()));
        put(digest, surface.segment().name());
    }

    /**
     * Limits are part of the network root, so the same graph validated under different limits gets
     * a different root.
     */
    private static void limits(MessageDigest digest, Limits limits) {
        put(digest, Integer.toString(limits.maxNodes()));
        put(digest, Integer.toString(limits.maxLinks()));
        put(digest, Integer.toString(limits.maxIntervals()));
        put(digest, Long.toString(limits.maxComparisons()));
        put(digest, Integer.toString(limits.junctionRadius()));
    }

    /**
     * Coordinates are hashed in the order x, surfaceY, z, each as an exact hex double.
     */
    private static void point(MessageDigest digest, RoadCorridorPlanner.Point point) {
        put(digest, Double.toHexString(point.x()));
        put(digest, Double.toHexString(point.surfaceY()));
        put(digest, Double.toHexString(point.z()));
    }

    private static void put(MessageDigest digest, String value) {
        // The trailing zero byte ends each value, so ("ab", "c") and ("a", "bc") feed different
        // byte streams into the hash.
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }
}
