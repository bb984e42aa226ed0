/*
 * Indexes V4 capital surface plans by biome role and by destination chunk, and routes per-chunk
 * queries to the chunk's owning plan: ownership, role, litter-free columns and surface writes. The
 * factory walks roles in DtcBiomeRole.ordered() order, checking for each plan that its role key
 * matches, its city ID is unique and its chunks are not claimed by another plan. It then confirms
 * that every input entry was visited. Chunk lookups that hit no plan return empty collections or
 * Optional.empty(), while requireRole throws.
 */
package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Runtime owner index for V4 capital surfaces.
 *
 * <p>Construction fails unless every plan is keyed by its own biome role, city IDs are unique and
 * every destination chunk has exactly one writer.</p>
 */
public final class V4CapitalSurfacePlanIndex {
    /**
     * This is an EnumMap wrapped unmodifiable, so roles() iterates in enum declaration order.
     */
    private final Map<DtcBiomeRole, V4CapitalSurfacePlan> plansByRole;
    private final Map<V4PineCitySurfacePlan.ChunkKey, V4CapitalSurfacePlan> plansByChunk;

    private V4CapitalSurfacePlanIndex(
            final Map<DtcBiomeRole, V4CapitalSurfacePlan> plansByRole,
            final Map<V4PineCitySurfacePlan.ChunkKey, V4CapitalSurfacePlan> plansByChunk
    ) {
        // The maps are stored as given, without copying; of(), the only caller, has already made
        // them unmodifiable.
        this.plansByRole = plansByRole;
        this.plansByChunk = plansByChunk;
    }

    public static V4CapitalSurfacePlanIndex of(
            final Map<DtcBiomeRole, ? extends V4CapitalSurfacePlan> surfacePlans
    ) {
        final Map<DtcBiomeRole, ? extends V4CapitalSurfacePlan> plans = Objects.requireNonNull(
                surfacePlans, "V4 capital surface plans");
        if (plans.isEmpty()) throw new IllegalArgumentException("V4 capital surface plan set is empty");
        final Map<DtcBiomeRole, V4CapitalSurfacePlan> byRole = new EnumMap<>(DtcBiomeRole.class);
        final Set<String> cityIds = new HashSet<>();
        final Map<V4PineCitySurfacePlan.ChunkKey, V4CapitalSurfacePlan> byChunk = new HashMap<>();
        // Walking ordered() instead of the input map fixes the order in which checks run. A plan
        // from an earlier role is therefore always the "existing" owner in an overlap message.
        // Entries whose key is not among the ordered roles are never visited here.
        for (final DtcBiomeRole role : DtcBiomeRole.ordered()) {
            final V4CapitalSurfacePlan plan = plans.get(role);
            if (plan == null) continue;
            if (plan.biomeRole() != role) {
                throw new IllegalArgumentException("V4 capital surface plan is indexed under the wrong biome role");
            }
            // City IDs must be unique across roles, so two roles whose plans share a cityId are
            // rejected.
            if (!cityIds.add(plan.cityId())) {
                throw new IllegalArgumentException("V4 capitals repeat a city owner ID");
            }
            byRole.put(role, plan);
            for (final V4PineCitySurfacePlan.ChunkKey chunk : plan.indexedChunks()) {
                final V4CapitalSurfacePlan existing = byChunk.putIfAbsent(chunk, plan);
                // Owners are compared by identity, so one plan repeating a chunk passes. The
                // message lists the earlier role's city first, then the later one.
                if (existing != null && existing != plan) {
                    throw new IllegalArgumentException(
                            "V4 capital surface plans overlap destination chunk " + chunk
                                    + " (" + existing.cityId() + "/" + plan.cityId() + ")");
                }
            }
        }
        // This catches entries the loop skipped. For example, if an input of 3 entries has one key
        // absent from ordered(), only 2 are bound, 2 is not 3, and construction fails.
        if (byRole.size() != plans.size()) {
            throw new IllegalArgumentException("V4 capital surface plan set contains a null or unknown role entry");
        }
        // byChunk is copied with Map.copyOf, while byRole is wrapped to keep its enum ordering.
        return new V4CapitalSurfacePlanIndex(Collections.unmodifiableMap(byRole), Map.copyOf(byChunk));
    }

    public Set<DtcBiomeRole> roles() { return plansByRole.keySet(); }

    /**
     * A null role throws NullPointerException, and a role with no plan throws
     * IllegalArgumentException.
     */
    public V4CapitalSurfacePlan requireRole(final DtcBiomeRole role) {
        final V4CapitalSurfacePlan plan = plansByRole.get(Objects.requireNonNull(role, "biome role"));
        if (plan == null) throw new IllegalArgumentException("No V4 surface plan is bound for " + role);
        return plan;
    }

    public int indexedChunkCount() { return plansByChunk.size(); }

    public Set<V4PineCitySurfacePlan.ChunkKey> indexedChunks() { return plansByChunk.keySet(); }

    /**
     * This is true exactly when the chunk has an owner, which is the same condition under which
     * the other chunk queries delegate.
     */
    public boolean ownsChunk(final int chunkX, final int chunkZ) {
        return plansByChunk.containsKey(new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ));
    }

    public Optional<DtcBiomeRole> roleForChunk(final int chunkX, final int chunkZ) {
        final V4CapitalSurfacePlan plan = plansByChunk.get(new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ));
        return plan == null ? Optional.empty() : Optional.of(plan.biomeRole());
    }

    /**
     * The call is delegated to the owning plan. Under V4CapitalSurfacePlan's default method, that
     * plan returns an empty set.
     */
    public Set<Long> litterFreeColumns(final int chunkX, final int chunkZ) {
        final V4CapitalSurfacePlan plan = plansByChunk.get(new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ));
        return plan == null ? Set.of() : plan.litterFreeColumns(chunkX, chunkZ);
    }

    /**
     * An unowned chunk yields an empty list. Otherwise the owning plan produces the writes for
     * these coordinates.
     */
    public List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(final int chunkX, final int chunkZ) {
        final V4CapitalSurfacePlan plan = plansByChunk.get(new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ));
        return plan == null ? List.of() : plan.writesForChunk(chunkX, chunkZ);
    }
}
