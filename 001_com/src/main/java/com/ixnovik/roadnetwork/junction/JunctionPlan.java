/*
 * Builds an immutable plan from planned junctions. The junctions are sorted, every write cell is
 * grouped by its chunk into a JunctionChunkSlice, and one digest is derived over the format
 * version, the policy and limits digests, each junction digest and each slice digest. Junctions
 * and slices are put in a fixed order before hashing, so as long as no two junctions share both
 * dimension and encounter id, the same set gives the same digest whatever order it was supplied
 * in. Callers look up per-chunk work through sliceForChunk, or walk chunkKeys in ascending key
 * order.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

public final class JunctionPlan {
    public static final int FORMAT_VERSION = 1;

    private final List<PlannedJunction> junctions;
    private final NavigableMap<ChunkKey, JunctionChunkSlice> slices;
    private final JunctionPolicy policy;
    private final JunctionPlanningLimits limits;
    private final String policyRootSha256;
    private final String limitsRootSha256;
    private final String rootSha256;

    JunctionPlan(Collection<PlannedJunction> plannedJunctions,
                 JunctionPolicy policy, JunctionPlanningLimits limits) {
        Objects.requireNonNull(plannedJunctions, "junctions");
        this.junctions = plannedJunctions.stream().sorted().toList();
        this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.policyRootSha256 = policy.rootSha256();
        this.limitsRootSha256 = limits.rootSha256();

        // Keyed by ChunkKey's natural ordering; each list is created together with its first
        // entry, so getFirst below never sees an empty list.
        TreeMap<ChunkKey, List<JunctionWritePlacement>> placements = new TreeMap<>();
        for (PlannedJunction junction : junctions) {
            for (JunctionWriteCell write : junction.writes()) {
                placements.computeIfAbsent(write.chunk(), ignored -> new ArrayList<>())
                        .add(new JunctionWritePlacement(junction.encounterId(), write));
            }
        }
        TreeMap<ChunkKey, JunctionChunkSlice> createdSlices = new TreeMap<>();
        placements.forEach((chunk, values) -> {
            // The slice dimension comes from the first placement only. The map is keyed by chunk
            // alone, so writes from two dimensions at the same chunk coordinates fall into one
            // list and make the slice constructor throw.
            String dimension = values.getFirst().write().position().dimension();
            createdSlices.put(chunk, new JunctionChunkSlice(dimension, chunk, values));
        });
        this.slices = Collections.unmodifiableNavigableMap(createdSlices);

        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:junction-plan:v1")
                .put((long) FORMAT_VERSION).put(policyRootSha256).put(limitsRootSha256)
                .put(junctions.size());
        // Junction digests are added in the sorted order computed above, after their count.
        for (PlannedJunction junction : junctions) sha.put(junction.rootSha256());
        sha.put(slices.size());
        for (Map.Entry<ChunkKey, JunctionChunkSlice> slice : slices.entrySet()) {
            sha.put(slice.getKey().x()).put(slice.getKey().z())
                    .put(slice.getValue().rootSha256());
        }
        rootSha256 = sha.finish();
    }

    public List<PlannedJunction> junctions() { return junctions; }
    public int chunkCount() { return slices.size(); }
    public Set<ChunkKey> chunkKeys() { return slices.navigableKeySet(); }
    public String policyRootSha256() { return policyRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String rootSha256() { return rootSha256; }
    JunctionPolicy policy() { return policy; }
    JunctionPlanningLimits limits() { return limits; }
    /**
     * Empty when no junction writes into the chunk; a null chunk throws.
     */
    public Optional<JunctionChunkSlice> sliceForChunk(ChunkKey chunk) {
        return Optional.ofNullable(slices.get(Objects.requireNonNull(chunk, "chunk")));
    }
}
