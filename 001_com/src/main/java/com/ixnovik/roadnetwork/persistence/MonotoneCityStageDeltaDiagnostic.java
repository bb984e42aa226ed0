/*
 * Compares a parent and a child road-plan bundle and reports the first way the child fails to be a
 * one-city, append-only extension of the parent. inspect reduces each bundle to StageFacts through
 * capture, which re-checks the archive, graph digest, city records, ready-city census and chunk
 * claims and throws on any disagreement. assess then runs its checks in a fixed order, and the
 * first failure becomes the finding. If every check passes, the result is
 * STRUCTURAL_DELTA_WITHOUT_PERSISTED_PARENT_LINEAGE, and authorizesProduction is false for every
 * finding.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MonotoneCityStageDeltaDiagnostic {

    private MonotoneCityStageDeltaDiagnostic() {}

    /**
     * Constants up to CHUNK_CLAIMS_OVERLAP follow the order in which assess tests them.
     * ARCHIVE_EVIDENCE_UNREADABLE comes only from inspect, and the last constant is the result
     * when no check fails.
     */
    public enum Finding {
        SAME_OR_REVERSED_REVISION,
        WORLD_OR_READY_CENSUS_CHANGED,
        OLD_GRAPH_CHANGED,
        CITY_STAGE_NOT_MONOTONE,
        NEW_CITY_NOT_JOINED,
        CHUNK_CLAIMS_OVERLAP,
        ARCHIVE_EVIDENCE_UNREADABLE,
        STRUCTURAL_DELTA_WITHOUT_PERSISTED_PARENT_LINEAGE
    }

    public record Assessment(
            Finding finding,
            String parentPlanRootSha256,
            String childPlanRootSha256,
            Set<ChunkKey> oldClaims,
            Set<ChunkKey> newClaims
    ) {
        /**
         * Claim sets are copied into immutable sets, so later changes to the caller's sets do not
         * reach the assessment.
         */
        public Assessment {
            Objects.requireNonNull(finding, "finding");
            oldClaims = Set.copyOf(
                    Objects.requireNonNull(oldClaims, "oldClaims")
            );
            newClaims = Set.copyOf(
                    Objects.requireNonNull(newClaims, "newClaims")
            );
        }

        /**
         * Returns false unconditionally, whatever the finding.
         */
        public boolean authorizesProduction() {
            return false;
        }
    }

    /**
     * Any IOException or IllegalArgumentException from capture or assess becomes
     * ARCHIVE_EVIDENCE_UNREADABLE with empty claim sets. The parent is captured first, so when it
     * fails the child is never read.
     */
    public static Assessment inspect(
            VerifiedRoadPlanBundle parent,
            VerifiedRoadPlanBundle child
    ) {
        final VerifiedRoadPlanBundle checkedParent =
                Objects.requireNonNull(parent, "parent");
        final VerifiedRoadPlanBundle checkedChild =
                Objects.requireNonNull(child, "child");
        try {
            return assess(capture(checkedParent), capture(checkedChild));
        } catch (final IOException | IllegalArgumentException exception) {
            return new Assessment(
                    Finding.ARCHIVE_EVIDENCE_UNREADABLE,
                    checkedParent.manifest().rootSha256(),
                    checkedChild.manifest().rootSha256(),
                    Set.of(),
                    Set.of()
            );
        }
    }

    private static StageFacts capture(
            VerifiedRoadPlanBundle bundle
    ) throws IOException {
        final RoadPlanManifest manifest = bundle.manifest();
        final ChunkSliceArchive.Reader archive = bundle.chunkArchive();
        // Archive preflight and the engineered graph digest are checked first, so the later reads
        // rely on an archive and graph that match the manifest.
        if (!bundle.archivePreflight().matches(
                        manifest,
                        archive,
                        bundle.materialPalette()
                )
                || !manifest.engineeredGraphRootSha256().equals(
                        bundle.graph().deterministicDigest()
                )) {
            throw new IOException("STAGE_BUNDLE_CONTENT_CHANGED");
        }
        // The city records recomputed from the publications and the graph must equal the
        // manifest's recorded connections.
        if (!CityConnectionStageBinding.matchesManifestCityRecords(
                CityConnectionStageBinding.assess(
                        bundle.verifiedGatewayPublications(),
                        bundle.graph()
                ),
                manifest.connections()
        )) {
            throw new IOException("STAGE_CITY_RECORDS_CHANGED");
        }

        final Map<String, GatewayPlanReference> readyCensus =
                new HashMap<>();
        for (final VerifiedGatewayPublication publication :
                bundle.verifiedGatewayPublications()) {
            // Each reference is built as productive, so a publication with the root forbidden for
            // productive use throws here. Record equality includes the flag, so the manifest's
            // gateways must also be productive to match below.
            final GatewayPlanReference reference =
                    new GatewayPlanReference(
                            publication.cityId(),
                            publication.contractRootSha256(),
                            true
                    );
            // putIfAbsent returns the earlier entry when a city id repeats, and that is treated as
            // a duplicate.
            if (readyCensus.putIfAbsent(
                    reference.cityId(),
                    reference
            ) != null) {
                throw new IOException("DUPLICATE_READY_CITY");
            }
            if (publication.worldSeed() != manifest.worldSeed()
                    || !publication.worldIdentityRootSha256().equals(
                            manifest.worldIdentityRootSha256()
                    )
                    || !publication.dimension().equals(
                            manifest.dimension()
                    )) {
                throw new IOException("READY_WORLD_MISMATCH");
            }
        }
        // Sorting by city, then root means the manifest's gateway list must already be in that
        // order to be equal.
        final List<GatewayPlanReference> fullReadyCensus =
                readyCensus.values().stream().sorted().toList();
        if (!manifest.gateways().equals(fullReadyCensus)) {
            throw new IOException("READY_CENSUS_MISMATCH");
        }

        final Map<ChunkKey, ClaimFingerprint> claims = new HashMap<>();
        // Each chunk is read back and decoded against the manifest's chunk plan root, the
        // dimension and its own key. It must also pass the slice preflight before its fingerprint
        // is kept.
        for (final ChunkKey key : archive.chunks()) {
            final byte[] bytes = archive.readExact(key);
            if (bytes == null) {
                throw new IOException("MISSING_STAGE_SLICE");
            }
            final PreparedChunkWorkPackage prepared =
                    PreparedChunkWorkCodec.decode(
                            bytes,
                            manifest.chunkPlanRootSha256(),
                            manifest.dimension(),
                            key
                    );
            if (!bundle.archivePreflight().matchesSlice(prepared.slice())) {
                throw new IOException("STAGE_SLICE_PREFLIGHT_MISMATCH");
            }
            claims.put(key, new ClaimFingerprint(
                    CanonicalSha256.bytes(bytes),
                    prepared.slice().rootSha256(),
                    prepared.protectionMask().rootSha256()
            ));
        }
        // Duplicate keys from the archive collapse in the map, so they also show up as a count
        // mismatch.
        if (claims.size() != manifest.chunkCount()) {
            throw new IOException("STAGE_CLAIM_COUNT_MISMATCH");
        }

        final Set<String> connectedCities = new HashSet<>();
        for (final VerifiedGatewayPublication publication :
                bundle.verifiedGatewayPublications()) {
            // A city counts as connected when every endpoint node id exists in the graph. allMatch
            // is true on an empty stream, so a publication with no endpoints counts as connected.
            final boolean connected = publication.endpoints().stream()
                    .allMatch(endpoint -> bundle.graph().node(
                            endpoint.node().id()
                    ) != null);
            if (connected) {
                connectedCities.add(publication.cityId());
            }
        }
        return new StageFacts(
                manifest.rootSha256(),
                manifest.revision(),
                manifest.worldSeed(),
                manifest.worldIdentityRootSha256(),
                manifest.dimension(),
                manifest.configurationRootSha256(),
                fullReadyCensus,
                bundle.graph(),
                connectedCities,
                claims
        );
    }

    /**
     * Only the first failing check is reported, and later checks rely on earlier ones. For
     * example, oneCityAdded reads ready cities from the parent alone because the census was
     * already shown to be equal.
     */
    static Assessment assess(
            StageFacts parent,
            StageFacts child
    ) {
        Objects.requireNonNull(parent, "parent");
        Objects.requireNonNull(child, "child");
        final Finding finding;
        // The child must be exactly one revision ahead: parent 4 with child 5 passes, while child
        // 4 or 6 fails. The MAX_VALUE guard stops parent + 1 from wrapping to Long.MIN_VALUE.
        if (parent.revision() == Long.MAX_VALUE
                || child.revision() != parent.revision() + 1L) {
            finding = Finding.SAME_OR_REVERSED_REVISION;
        } else if (parent.worldSeed() != child.worldSeed()
                || !parent.worldIdentityRootSha256().equals(
                        child.worldIdentityRootSha256()
                )
                || !parent.dimension().equals(child.dimension())
                || !parent.configurationRootSha256().equals(
                        child.configurationRootSha256()
                )
                || !parent.fullReadyCensus().equals(child.fullReadyCensus())) {
            finding = Finding.WORLD_OR_READY_CENSUS_CHANGED;
        } else if (!exactOldGraphRetained(parent.graph(), child.graph())) {
            finding = Finding.OLD_GRAPH_CHANGED;
        } else if (!oneCityAdded(parent, child)) {
            finding = Finding.CITY_STAGE_NOT_MONOTONE;
        } else if (!newCityJoined(parent, child)) {
            finding = Finding.NEW_CITY_NOT_JOINED;
        } else if (parent.claims().keySet().stream().anyMatch(
                child.claims()::containsKey
        )) {
            finding = Finding.CHUNK_CLAIMS_OVERLAP;
        } else {
            finding =
                    Finding.STRUCTURAL_DELTA_WITHOUT_PERSISTED_PARENT_LINEAGE;
        }
        return new Assessment(
                finding,
                parent.planRootSha256(),
                child.planRootSha256(),
                parent.claims().keySet(),
                child.claims().keySet()
        );
    }

    /**
     * Every parent node and edge must reappear in the child under the same id with an equal value,
     * and get returns null for a missing id, which fails equals. No edge new to the child may link
     * two parent nodes. With parent nodes A and B, a new edge from A to B fails, while one from B
     * to a new node C passes.
     */
    private static boolean exactOldGraphRetained(
            SparseRoadGraph oldGraph,
            SparseRoadGraph newGraph
    ) {
        final Map<String, RoadNode> newNodes = new HashMap<>();
        for (final RoadNode node : newGraph.nodes()) {
            newNodes.put(node.id(), node);
        }
        for (final RoadNode oldNode : oldGraph.nodes()) {
            if (!oldNode.equals(newNodes.get(oldNode.id()))) {
                return false;
            }
        }

        final Map<String, RoadEdge> newEdges = new HashMap<>();
        for (final RoadEdge edge : newGraph.edges()) {
            newEdges.put(edge.id(), edge);
        }
        for (final RoadEdge oldEdge : oldGraph.edges()) {
            if (!oldEdge.equals(newEdges.get(oldEdge.id()))) {
                return false;
            }
        }

        final Set<String> oldNodeIds = new HashSet<>();
        oldGraph.nodes().forEach(node -> oldNodeIds.add(node.id()));
        final Set<String> oldEdgeIds = new HashSet<>();
        oldGraph.edges().forEach(edge -> oldEdgeIds.add(edge.id()));
        return newGraph.edges().stream().noneMatch(edge ->
                !oldEdgeIds.contains(edge.id())
                        && oldNodeIds.contains(edge.firstNodeId())
                        && oldNodeIds.contains(edge.secondNodeId())
        );
    }

    /**
     * The parent needs at least two connected cities, and all connected cities on both sides must
     * be ready. The child keeps every parent city and adds exactly one: {a, b} to {a, b, c}
     * passes, but {a, c, d} fails because b is gone.
     */
    private static boolean oneCityAdded(
            StageFacts parent,
            StageFacts child
    ) {
        final Set<String> readyCity = new HashSet<>();
        parent.fullReadyCensus().forEach(gateway ->
                readyCity.add(gateway.cityId()));
        return parent.connectedCities().size() >= 2
                && readyCity.containsAll(parent.connectedCities())
                && readyCity.containsAll(child.connectedCities())
                && child.connectedCities().containsAll(parent.connectedCities())
                && child.connectedCities().size()
                == parent.connectedCities().size() + 1;
    }

    /**
     * The child graph must be connected within each dimension and have no node of degree 0. At
     * least one edge must join a parent node to a non-parent node, which shows as the two
     * membership tests differing.
     */
    private static boolean newCityJoined(
            StageFacts parent,
            StageFacts child
    ) {
        if (!child.graph().isConnectedWithinEachDimension()
                || child.graph().nodes().stream().anyMatch(node ->
                        child.graph().degree(node.id()) == 0)) {
            return false;
        }
        final Set<String> oldNodes = new HashSet<>();
        parent.graph().nodes().forEach(node -> oldNodes.add(node.id()));
        return child.graph().edges().stream().anyMatch(edge ->
                oldNodes.contains(edge.firstNodeId())
                        != oldNodes.contains(edge.secondNodeId())
        );
    }

    /**
     * Per-chunk evidence: the digest of the archived bytes plus the roots of the decoded slice and
     * its protection mask.
     */
    record ClaimFingerprint(
            String archivedBytesSha256,
            String sliceRootSha256,
            String protectionMaskRootSha256
    ) {}

    /**
     * One bundle's facts after capture has checked them. The census, connected cities and claims
     * are copied immutably, while the graph is kept as given.
     */
    record StageFacts(
            String planRootSha256,
            long revision,
            long worldSeed,
            String worldIdentityRootSha256,
            String dimension,
            String configurationRootSha256,
            List<GatewayPlanReference> fullReadyCensus,
            SparseRoadGraph graph,
            Set<String> connectedCities,
            Map<ChunkKey, ClaimFingerprint> claims
    ) {
        StageFacts {
            Objects.requireNonNull(planRootSha256, "planRootSha256");
            Objects.requireNonNull(
                    worldIdentityRootSha256,
                    "worldIdentityRootSha256"
            );
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(
                    configurationRootSha256,
                    "configurationRootSha256"
            );
            fullReadyCensus = List.copyOf(Objects.requireNonNull(
                    fullReadyCensus,
                    "fullReadyCensus"
            ));
            Objects.requireNonNull(graph, "graph");
            connectedCities = Set.copyOf(
                    Objects.requireNonNull(connectedCities, "connectedCities")
            );
            claims = Map.copyOf(
                    Objects.requireNonNull(claims, "claims")
            );
        }
    }
}
