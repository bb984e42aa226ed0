/*
 * Gathers everything one coarse corridor query needs: its binding, road edge, two endpoints, start
 * and end cells, terrain snapshot, and bridge and tunnel evidence. The constructor checks that
 * these share one dimension and limits the evidence counts. It copies each evidence collection
 * into an immutable list, so later changes to the caller's collections do not reach this object.
 * One root hash is then built from the binding root, the token forms of the edge and endpoints,
 * the cell coordinates, the terrain root and every evidence entry in list order.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Read-only coarse corridor query bound to one generation, with immutable copies of its evidence
 * and a canonical root hash over all inputs.
 */
public final class GenerationBoundCoarseCorridorInput {
    private final CorridorGenerationBinding binding;
    private final RoadEdge edge;
    private final RoadPosition firstEndpoint;
    private final RoadPosition secondEndpoint;
    private final CoarseCellKey startCell;
    private final CoarseCellKey endCell;
    private final CoarseTerrainSnapshot terrain;
    private final List<BridgeEvidence> bridgeEvidence;
    private final List<TunnelEvidence> tunnelEvidence;
    private final String rootSha256;

    public GenerationBoundCoarseCorridorInput(
            final CorridorGenerationBinding binding,
            final RoadEdge edge,
            final RoadPosition firstEndpoint,
            final RoadPosition secondEndpoint,
            final CoarseCellKey startCell,
            final CoarseCellKey endCell,
            final CoarseTerrainSnapshot terrain,
            final Collection<BridgeEvidence> bridgeEvidence,
            final Collection<TunnelEvidence> tunnelEvidence
    ) {
        this.binding = Objects.requireNonNull(binding, "binding");
        this.edge = Objects.requireNonNull(edge, "edge");
        this.firstEndpoint = Objects.requireNonNull(firstEndpoint, "firstEndpoint");
        this.secondEndpoint = Objects.requireNonNull(secondEndpoint, "secondEndpoint");
        this.startCell = Objects.requireNonNull(startCell, "startCell");
        this.endCell = Objects.requireNonNull(endCell, "endCell");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        // The edge, both endpoints and the terrain must each use the binding's dimension exactly,
        // or construction fails.
        if (!binding.dimension().equals(edge.dimension())
                || !binding.dimension().equals(firstEndpoint.dimension())
                || !binding.dimension().equals(secondEndpoint.dimension())
                || !binding.dimension().equals(terrain.dimension())) {
            throw new IllegalArgumentException("CORRIDOR_INPUT_DIMENSION_MISMATCH");
        }
        // Each evidence list is limited to 4,096 entries on its own.
        this.bridgeEvidence = stableCopy(bridgeEvidence, 4_096, "bridgeEvidence");
        this.tunnelEvidence = stableCopy(tunnelEvidence, 4_096, "tunnelEvidence");
        // The combined count has the same 4,096 limit, so 3,000 bridges and 2,000 tunnels each
        // pass the check above but fail here with a total of 5,000.
        if ((long) this.bridgeEvidence.size() + this.tunnelEvidence.size() > 4_096L) {
            throw new IllegalArgumentException("CORRIDOR_INPUT_EVIDENCE_LIMIT");
        }
        // The put order is fixed: binding root, edge, endpoints, start cell x and z, end cell x
        // and z, terrain root, then the bridge count. Reordering it changes every input root.
        final CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:generation-bound-coarse-corridor-input:v1")
                .put(binding.rootSha256()).put(edge.canonicalToken()).put(firstEndpoint.canonicalToken())
                .put(secondEndpoint.canonicalToken()).put(startCell.x()).put(startCell.z())
                .put(endCell.x()).put(endCell.z()).put(terrain.rootSha256())
                .put(this.bridgeEvidence.size());
        // Each list is hashed after its own count, so the boundary between the bridge and tunnel
        // entries is part of the root.
        this.bridgeEvidence.forEach(evidence -> hashBridge(hash, evidence));
        hash.put(this.tunnelEvidence.size());
        this.tunnelEvidence.forEach(evidence -> hashTunnel(hash, evidence));
        this.rootSha256 = hash.finish();
    }

    public CorridorGenerationBinding binding() { return this.binding; }
    public RoadEdge edge() { return this.edge; }
    public RoadPosition firstEndpoint() { return this.firstEndpoint; }
    public RoadPosition secondEndpoint() { return this.secondEndpoint; }
    public CoarseCellKey startCell() { return this.startCell; }
    public CoarseCellKey endCell() { return this.endCell; }
    public CoarseTerrainSnapshot terrain() { return this.terrain; }
    public List<BridgeEvidence> bridgeEvidence() { return this.bridgeEvidence; }
    public List<TunnelEvidence> tunnelEvidence() { return this.tunnelEvidence; }
    /**
     * The count comes from the snapshot's sorted cell list.
     */
    public int terrainCellCount() { return this.terrain.cells().size(); }
    /**
     * The limit above keeps this sum at most 4,096, so addExact does not overflow.
     */
    public int crossingEvidenceCount() {
        return Math.addExact(this.bridgeEvidence.size(), this.tunnelEvidence.size());
    }
    public String rootSha256() { return this.rootSha256; }

    /**
     * Copies the source while checking its size against the size read first, so a collection that
     * grows or shrinks during iteration is rejected instead of being partly copied.
     */
    private static <T> List<T> stableCopy(final Collection<T> source, final int hardMax, final String name) {
        Objects.requireNonNull(source, name);
        final int expectedSize = source.size();
        if (expectedSize < 0 || expectedSize > hardMax) {
            throw new IllegalArgumentException("CORRIDOR_INPUT_EVIDENCE_LIMIT");
        }
        final ArrayList<T> copy = new ArrayList<>(expectedSize);
        for (final T item : source) {
            // Stops as soon as the iterator yields more items than expected or than hardMax,
            // whichever comes first.
            if (copy.size() >= expectedSize || copy.size() >= hardMax) {
                throw new IllegalArgumentException("UNSTABLE_CORRIDOR_EVIDENCE_INPUT");
            }
            copy.add(Objects.requireNonNull(item, name + " entry"));
        }
        // Reject sources whose size changed while they were being copied.
        if (copy.size() != expectedSize || source.size() != expectedSize) {
            throw new IllegalArgumentException("UNSTABLE_CORRIDOR_EVIDENCE_INPUT");
        }
        // Nulls have already been rejected with a named message, so List.copyOf only makes the
        // list unmodifiable.
        return List.copyOf(copy);
    }

    /**
     * Bridge fields are hashed in a fixed order, with the obstacle hashed by its enum name.
     */
    private static void hashBridge(final CanonicalSha256 hash, final BridgeEvidence evidence) {
        hash.put(evidence.obstacle().name())
                .put(evidence.crossingLengthBlocks())
                .put(evidence.longestUnsupportedSpanBlocks())
                .put(evidence.startBearingSafe())
                .put(evidence.endBearingSafe())
                .put(evidence.bearingHeightDifferenceBlocks())
                .put(evidence.clearanceBlocks())
                .put(evidence.supportsVerified())
                .put(evidence.pillarZonesVerified())
                .put(evidence.wholeCrossingKnown());
        // The marker string and the two flat-body stations are added only for graded approaches.
        // Non-graded evidence hashes without them, and its station values have no effect on the
        // root.
        if (evidence.gradedApproach()) {
            hash.put("GRADED_BRIDGE_PROFILE:v1")
                    .put(evidence.flatBodyFirstStation())
                    .put(evidence.flatBodyLastStation());
        }
    }

    /**
     * Tunnel entries always hash the same eight fields in a fixed order.
     */
    private static void hashTunnel(final CanonicalSha256 hash, final TunnelEvidence evidence) {
        hash.put(evidence.startPortalSafe())
                .put(evidence.endPortalSafe())
                .put(evidence.minimumCoverBlocks())
                .put(evidence.waterRisk())
                .put(evidence.lavaRisk())
                .put(evidence.shellAndInteriorDefined())
                .put(evidence.lightingDefined())
                .put(evidence.wholeAlignmentKnown());
    }
}
