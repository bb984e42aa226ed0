package com.ixnovik.cities.capital.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

/** Terrain access used by the capital planner. */
@FunctionalInterface
public interface CapitalTerrainSampler {
    /**
     * This is the only abstract method. The defaults below answer conservatively or report
     * nothing.
     */
    CapitalTerrainSample sample(int x, int z);

    /** Whether the backend supports the extended site survey. */
    default boolean supportsExtendedSiteSurvey() {
        return false;
    }

    /** Whether the backend supports the climate site survey. */
    default boolean supportsClimateSiteSurvey() {
        return false;
    }

    /** Whether the backend supports planning the flat-capital border contract. */
    default boolean supportsFlatCapitalBorderContractPlanning() {
        return false;
    }

    /**
     * Biome hint for one coordinate in the given sample domain. The default is unavailable.
     */
    default BiomeHint biomeHint(final DtcBiomeRole role, final int x, final int z, final SampleDomain domain) {
        return BiomeHint.unavailable();
    }

    /**
     * Lets a backend reject an area early. The default is inconclusive.
     */
    default PrecheckResult precheck(final DtcBiomeRole role, final int x, final int z, final SampleDomain domain) {
        // By default nothing is ever rejected early, and no biome queries are charged.
        return PrecheckResult.inconclusive(0);
    }

    enum SampleDomain {
        CITY_STENCIL,
        OUTER_RING
    }

    /** One biome observation using at most one query. Unknown and observed-mismatch are distinct. */
    record BiomeHint(boolean known, boolean targetRole, boolean nativeRiver, int biomeQueries) {
        /**
         * Rules: at most one query is used; a known hint used exactly one; an unknown hint
         * classifies nothing; target role and native river exclude each other.
         */
        public BiomeHint {
            if (biomeQueries < 0 || biomeQueries > 1) {
                throw new IllegalArgumentException("A biome hint may use at most one query");
            }
            if (targetRole && nativeRiver) {
                throw new IllegalArgumentException("A target-role biome hint cannot also be a native river");
            }
            if (!known && (targetRole || nativeRiver)) {
                throw new IllegalArgumentException("An unknown biome hint cannot classify a biome");
            }
            if (known && biomeQueries != 1) {
                throw new IllegalArgumentException("A known biome hint requires exactly one query");
            }
        }

        public static BiomeHint unavailable() {
            return new BiomeHint(false, false, false, 0);
        }

        /**
         * This differs from unavailable only in that the query was spent.
         */
        public static BiomeHint failedQuery() {
            return new BiomeHint(false, false, false, 1);
        }

        public static BiomeHint observedTargetRole() {
            return new BiomeHint(true, true, false, 1);
        }

        public static BiomeHint observedNativeRiver() {
            return new BiomeHint(true, false, true, 1);
        }

        public static BiomeHint observedMismatch() {
            return new BiomeHint(true, false, false, 1);
        }
    }

    /** Result of a precheck and the biome queries it used. */
    record PrecheckResult(boolean definitelyRejected, int biomeQueries) {
        public PrecheckResult {
            // Unlike BiomeHint, a precheck may use any number of queries.
            if (biomeQueries < 0) {
                throw new IllegalArgumentException("biomeQueries must be non-negative");
            }
        }

        public static PrecheckResult rejected(final int biomeQueries) {
            return new PrecheckResult(true, biomeQueries);
        }

        public static PrecheckResult inconclusive(final int biomeQueries) {
            return new PrecheckResult(false, biomeQueries);
        }
    }
}
