/*
 * Decides whether one chunk may be committed as part of a capital, returning the capital's
 * identity or empty. select first finds the single capital whose shape contains the chunk and
 * requires that chunk to be EMPTY land use with a RESERVED decision. It then walks the eight
 * surrounding chunks, asking the decision source about each one. A neighbour outside every capital
 * must be OUTSIDE, and a neighbour of the same capital must match its land use and identity. Any
 * other case, or any neighbour coordinate that overflows int, gives empty.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;

import java.util.Objects;
import java.util.Optional;

/**
 * Narrow capital-materialization policy. A capital can be committed only from an exact
 * local view: the empty center chunk must already be reserved for the capital, and all
 * eight neighbours must agree with the capital's land use or lie outside any city.
 */
public final class CapitalTerrainTransitionSelector {
    /**
     * Equals the most decisionFor calls select can make: one for the centre plus one for each of
     * the eight neighbours.
     */
    public static final int MAX_DECISION_LOOKUPS = 9;

    private CapitalTerrainTransitionSelector() {
    }

    public static Optional<MaterializedCityIdentity> select(
            CapitalSettlementLayout layout,
            NaturalCityChunkDecisionSource source,
            int chunkX,
            int chunkZ
    ) {
        Objects.requireNonNull(layout, "capital settlement layout");
        Objects.requireNonNull(source, "capital decision source");
        // uniqueOwner returns null both when no capital covers the chunk and when two or more do,
        // so overlapping capitals are never selected.
        CapitalCity city = uniqueOwner(layout, chunkX, chunkZ);
        if (city == null) {
            return Optional.empty();
        }
        CityChunk chunk = local(city, chunkX, chunkZ);
        if (chunk == null || city.landUse(chunk) != CityLandUse.EMPTY) {
            return Optional.empty();
        }
        // This identity is compared with the identity on every materialized neighbour decision.
        MaterializedCityIdentity identity = MaterializedCityIdentity.capital(city, 0);
        if (!matches(source.decisionFor(chunkX, chunkZ), CityLandUse.EMPTY, identity)) {
            return Optional.empty();
        }
        // Visits the 3x3 block row by row, skipping the centre. The first failing neighbour ends
        // the search with empty.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // offset returns null when the neighbour coordinate leaves the int range. For
                // example, chunkX = Integer.MAX_VALUE with dx = 1 gives null, so a chunk on that
                // edge never qualifies.
                Integer neighborX = offset(chunkX, dx);
                Integer neighborZ = offset(chunkZ, dz);
                if (neighborX == null || neighborZ == null) {
                    return Optional.empty();
                }
                CapitalCity neighborOwner = uniqueOwner(layout, neighborX.intValue(), neighborZ.intValue());
                NaturalCityChunkDecision decision = source.decisionFor(neighborX.intValue(), neighborZ.intValue());
                // A chunk covered by no capital, or by more than one, falls here and needs an
                // OUTSIDE decision. A null decision also rejects.
                if (neighborOwner == null) {
                    if (decision == null || decision.action() != NaturalCityChunkDecision.Action.OUTSIDE) {
                        return Optional.empty();
                    }
                    continue;
                }
                // A neighbour owned solely by a different capital rejects the centre chunk.
                if (neighborOwner != city) {
                    return Optional.empty();
                }
                // uniqueOwner just found this chunk inside city through the same local test, so
                // the result is non-null.
                CityChunk neighbor = Objects.requireNonNull(
                        local(city, neighborX.intValue(), neighborZ.intValue()),
                        "bound local capital chunk");
                if (!matches(decision, city.landUse(neighbor), identity)) {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(identity);
    }

    /**
     * Reserved land (EMPTY) only needs a RESERVED decision, whatever its identity. Any other land
     * use needs MATERIALIZE, an equal identity, and the form mapped from that land use. For
     * example, a STREET neighbour must carry Materialization.STREET.
     */
    private static boolean matches(
            NaturalCityChunkDecision decision,
            CityLandUse use,
            MaterializedCityIdentity identity
    ) {
        if (decision == null) {
            return false;
        }
        if (use == CityLandUse.EMPTY) {
            return decision.action() == NaturalCityChunkDecision.Action.RESERVED;
        }
        return decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
                && decision.identity().filter(identity::equals).isPresent()
                && decision.materialization().orElse(null) == materialization(use);
    }

    /**
     * EMPTY throws, but matches returns before reaching this call for EMPTY, so only built land
     * uses get here.
     */
    private static NaturalCityChunkDecision.Materialization materialization(CityLandUse use) {
        return switch (use) {
            case BUILDING -> NaturalCityChunkDecision.Materialization.CITY_CHUNK;
            case STREET -> NaturalCityChunkDecision.Materialization.STREET;
            case FOOTPATH -> NaturalCityChunkDecision.Materialization.FOOTPATH;
            case PARKING -> NaturalCityChunkDecision.Materialization.PARKING;
            case PLAZA -> NaturalCityChunkDecision.Materialization.PLAZA;
            case PARK -> NaturalCityChunkDecision.Materialization.PARK;
            case EMPTY -> throw new IllegalArgumentException("Reserved capital land has no materialization form");
        };
    }

    /**
     * Returns null as soon as a second containing capital is found, so the answer is non-null only
     * for exactly one owner.
     */
    private static CapitalCity uniqueOwner(
            CapitalSettlementLayout layout,
            int chunkX,
            int chunkZ
    ) {
        CapitalCity owner = null;
        for (CapitalCity city : layout.capitals()) {
            if (!contains(city, chunkX, chunkZ)) {
                continue;
            }
            if (owner != null) {
                return null;
            }
            owner = city;
        }
        return owner;
    }

    private static boolean contains(CapitalCity city, int chunkX, int chunkZ) {
        return local(city, chunkX, chunkZ) != null;
    }

    /**
     * The offset from the capital centre is computed in long so it cannot wrap. For example,
     * chunkX = Integer.MIN_VALUE with centre 1 gives a difference below the int range, which
     * yields null instead of a wrapped local coordinate.
     */
    private static CityChunk local(CapitalCity city, int chunkX, int chunkZ) {
        long dx = (long) chunkX - city.centerChunkX();
        long dz = (long) chunkZ - city.centerChunkZ();
        if (dx < Integer.MIN_VALUE || dx > Integer.MAX_VALUE
                || dz < Integer.MIN_VALUE || dz > Integer.MAX_VALUE) {
            return null;
        }
        int localX = (int) dx;
        int localZ = (int) dz;
        return city.shape().contains(localX, localZ)
                ? new CityChunk(localX, localZ)
                : null;
    }

    /**
     * Widening to long detects overflow. A base of Integer.MIN_VALUE with delta -1 yields null
     * rather than Integer.MAX_VALUE.
     */
    private static Integer offset(int base, int delta) {
        long result = (long) base + delta;
        return result < Integer.MIN_VALUE || result > Integer.MAX_VALUE
                ? null
                : Integer.valueOf((int) result);
    }
}
