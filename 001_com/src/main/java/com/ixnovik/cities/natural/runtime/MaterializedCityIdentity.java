/*
 * Immutable identity of a materialised settlement: a canonical namespaced ID, a natural or capital
 * kind, a biome role and a native city level from -1 to 32, where -1 means no explicit level. The
 * factories copy the ID and biome role from a NaturalCity or CapitalCity. Only physicalNatural
 * forbids the -1 sentinel; capital passes any level through to the constructor's range check.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.natural.model.NaturalCity;

import java.util.Objects;

/** Exact settlement identity for an already materialised cityscape. */
public record MaterializedCityIdentity(
        String id,
        Kind kind,
        DtcBiomeRole biomeRole,
        int nativeCityLevel) {
    /** Sentinel for a city without an explicit native city level. */
    public static final int KEEP_NATIVE_CITY_LEVEL = -1;

    public MaterializedCityIdentity {
        Objects.requireNonNull(id, "materialized city ID");
        Objects.requireNonNull(kind, "materialized city kind");
        Objects.requireNonNull(biomeRole, "materialized city biome role");
        // Lowercase namespace:path form; the path may contain '/', the namespace may not.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Materialized city ID is not canonical: " + id);
        }
        // Valid levels run from -1 (the sentinel) to 32 inclusive, so 33 or -2 throws.
        if (nativeCityLevel < KEEP_NATIVE_CITY_LEVEL || nativeCityLevel > 32) {
            throw new IllegalArgumentException("Native city level is outside bounds");
        }
    }

    /** Natural city identity without an explicit native city level. */
    public static MaterializedCityIdentity natural(NaturalCity city) {
        Objects.requireNonNull(city, "natural city");
        return new MaterializedCityIdentity(
                city.id(), Kind.NATURAL, city.biomeRole(), KEEP_NATIVE_CITY_LEVEL);
    }

    /** Physical natural city, retaining its exact native city level. */
    public static MaterializedCityIdentity physicalNatural(NaturalCity city, int nativeCityLevel) {
        Objects.requireNonNull(city, "physical natural city");
        // Only the sentinel is checked here; other out-of-range levels still fail in the compact
        // constructor.
        if (nativeCityLevel == KEEP_NATIVE_CITY_LEVEL) {
            throw new IllegalArgumentException("A physical natural city requires one explicit native city level");
        }
        return new MaterializedCityIdentity(city.id(), Kind.NATURAL, city.biomeRole(), nativeCityLevel);
    }

    /** Capital city identity with the given native city level. */
    public static MaterializedCityIdentity capital(CapitalCity city, int nativeCityLevel) {
        Objects.requireNonNull(city, "capital city");
        // Unlike physicalNatural, a capital may be given KEEP_NATIVE_CITY_LEVEL.
        return new MaterializedCityIdentity(city.id(), Kind.CAPITAL, city.biomeRole(), nativeCityLevel);
    }

    public enum Kind {
        NATURAL,
        CAPITAL
    }
}
