/*
 * Builds an immutable lookup from additional-city IDs, and from destination chunks, to their
 * V4PineCitySurfacePlan, then answers per-chunk surface-write and biome-role queries through it.
 * The static factory checks every input entry before the private constructor copies both maps.
 * Each ID and plan must be non-null, each ID must equal the plan's own cityId, and no chunk may be
 * claimed by two different plans. Chunk queries that hit no plan return empty results, while
 * requireCity fails on an unbound ID.
 */
package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Runtime owner index for additional V4 city surfaces.
 *
 * <p>It binds city IDs to their surface plans and requires every destination chunk to have exactly
 * one owning plan.</p>
 */
public final class V4AdditionalCitySurfacePlanIndex {
    /**
     * Keyed by the map key, which of() has checked equals the plan's cityId(), so requireCity("x")
     * returns a plan whose cityId() is "x".
     */
    private final Map<String, V4PineCitySurfacePlan> plansByCity;
    /**
     * Holds one owning plan per chunk; writesForChunk and roleForChunk both resolve through this
     * map.
     */
    private final Map<V4PineCitySurfacePlan.ChunkKey, V4PineCitySurfacePlan> plansByChunk;

    private V4AdditionalCitySurfacePlanIndex(
            final Map<String, V4PineCitySurfacePlan> plansByCity,
            final Map<V4PineCitySurfacePlan.ChunkKey, V4PineCitySurfacePlan> plansByChunk
    ) {
        // Map.copyOf gives unmodifiable maps, so the keySet views handed out by cityIds() and
        // indexedChunks() cannot change the index.
        this.plansByCity = Map.copyOf(plansByCity);
        this.plansByChunk = Map.copyOf(plansByChunk);
    }

    public static V4AdditionalCitySurfacePlanIndex of(
            final Map<String, V4PineCitySurfacePlan> additionalCityPlans
    ) {
        final Map<String, V4PineCitySurfacePlan> planSet = Objects.requireNonNull(
                additionalCityPlans, "additional-city surface plans");
        // An empty input is rejected, so a built index always binds at least one city.
        if (planSet.isEmpty()) throw new IllegalArgumentException("Additional-city surface plan set is empty");

        final Map<String, V4PineCitySurfacePlan> byCity = new HashMap<>();
        final Map<V4PineCitySurfacePlan.ChunkKey, V4PineCitySurfacePlan> byChunk = new HashMap<>();
        planSet.forEach((cityId, plan) -> {
            final String indexedCity = Objects.requireNonNull(cityId, "additional-city ID");
            final V4PineCitySurfacePlan indexedPlan = Objects.requireNonNull(
                    plan, "additional-city surface plan");
            if (!indexedCity.equals(indexedPlan.cityId())) {
                throw new IllegalArgumentException("Additional-city surface is indexed under the wrong city ID");
            }
            if (byCity.putIfAbsent(indexedCity, indexedPlan) != null) {
                throw new IllegalArgumentException("Additional-city surface repeats city " + indexedCity);
            }
            for (final V4PineCitySurfacePlan.ChunkKey chunk : indexedPlan.indexedChunks()) {
                final V4PineCitySurfacePlan existing = byChunk.putIfAbsent(chunk, indexedPlan);
                // Owners are compared by identity, so a plan that lists the same chunk twice
                // passes. A second plan claiming a chunk already owned fails, and the message
                // names the chunk.
                if (existing != null && existing != indexedPlan) {
                    throw new IllegalArgumentException("Additional-city surfaces overlap destination chunk " + chunk);
                }
            }
        });
        return new V4AdditionalCitySurfacePlanIndex(byCity, byChunk);
    }

    public Set<String> cityIds() { return plansByCity.keySet(); }

    /**
     * A null ID throws NullPointerException, and an ID with no bound plan throws
     * IllegalArgumentException.
     */
    public V4PineCitySurfacePlan requireCity(final String cityId) {
        final V4PineCitySurfacePlan plan = plansByCity.get(Objects.requireNonNull(cityId, "additional-city ID"));
        if (plan == null) throw new IllegalArgumentException("No V4 additional-city surface is bound for " + cityId);
        return plan;
    }

    public Set<V4PineCitySurfacePlan.ChunkKey> indexedChunks() { return plansByChunk.keySet(); }

    /**
     * A chunk outside every plan yields an empty list. Otherwise the owning plan is asked with the
     * same chunk coordinates.
     */
    public List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(final int chunkX, final int chunkZ) {
        final V4PineCitySurfacePlan plan = plansByChunk.get(new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ));
        return plan == null ? List.of() : plan.writesForChunk(chunkX, chunkZ);
    }

    /**
     * The role reported is the owning plan's biomeRole(), and it is empty for an unclaimed chunk.
     */
    public Optional<DtcBiomeRole> roleForChunk(final int chunkX, final int chunkZ) {
        final V4PineCitySurfacePlan plan = plansByChunk.get(new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ));
        return plan == null ? Optional.empty() : Optional.of(plan.biomeRole());
    }
}
