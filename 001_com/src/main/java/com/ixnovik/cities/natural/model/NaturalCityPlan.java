/*
 * Holds one planning result for a query area: accepted cities, deferred sites and two diagnostic
 * counters, tagged with the planner revision and world seed that produced them. The compact
 * constructor rejects any inconsistent plan before the record exists, checking the revision, the
 * counters, each footprint's overlap with the bounds, uniqueness across both lists and strict cell
 * order within each list. The static helpers report which behaviours a revision number implies
 * without building a plan.
 */
package com.ixnovik.cities.natural.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Accepted cities and deferred sites plus planner diagnostics, validated on construction. */
public record NaturalCityPlan(
        int plannerRevision,
        long worldSeed,
        NaturalBounds bounds,
        int candidateCellsEvaluated,
        int biomeProbeCalls,
        List<NaturalCity> cities,
        List<NaturalCity> deferredCities) {

    /**
     * Revisions one to five are accepted and each is listed in supportsPlannerRevision, so a new
     * revision must be added there and, if it publishes deferred sites, in usesPlannedSites.
     */
    public static final int PLANNER_REVISION = 1;
    public static final int LEGACY_PLANNER_REVISION = 1;
    public static final int SUITABLE_SITE_PLANNER_REVISION = 2;
    public static final int FOOTPRINT_SITE_PLANNER_REVISION = 3;
    public static final int PLANNED_SITE_PLANNER_REVISION = 4;
    public static final int COARSE_SITE_PLANNER_REVISION = 5;

    public NaturalCityPlan(
            int plannerRevision,
            long worldSeed,
            NaturalBounds bounds,
            int candidateCellsEvaluated,
            int biomeProbeCalls,
            List<NaturalCity> cities) {
        // Builds a plan with no deferred sites, and the empty list passes the deferred loop for
        // every revision, including those where usesPlannedSites is false.
        this(plannerRevision, worldSeed, bounds, candidateCellsEvaluated, biomeProbeCalls, cities, List.of());
    }

    public NaturalCityPlan {
        if (!supportsPlannerRevision(plannerRevision)) {
            throw new IllegalArgumentException("Unsupported natural-city planner revision: " + plannerRevision);
        }
        Objects.requireNonNull(bounds, "bounds");
        if (candidateCellsEvaluated < 0 || biomeProbeCalls < 0) {
            throw new IllegalArgumentException("Natural-city counters must be non-negative");
        }

        // List.copyOf makes unmodifiable copies and throws NullPointerException on a null element,
        // so later changes to the caller's lists cannot reach the plan.
        var copiedCities = List.copyOf(Objects.requireNonNull(cities, "cities"));
        var copiedDeferredCities = List.copyOf(Objects.requireNonNull(deferredCities, "deferred cities"));
        // The sizes are widened to long so the sum cannot wrap; with 3 accepted and 2 deferred
        // cities, at least 5 evaluated cells are required.
        if ((long) copiedCities.size() + copiedDeferredCities.size() > candidateCellsEvaluated) {
            throw new IllegalArgumentException("Natural-city results cannot exceed evaluated candidate cells");
        }

        // Both sets span the accepted and the deferred loop, so a site cannot appear in both lists
        // under the same ID or source cell.
        Set<String> cityIds = new HashSet<>();
        Set<NaturalCell> citySourceCells = new HashSet<>();
        NaturalCell previousAcceptedCell = null;
        for (var city : copiedCities) {
            Objects.requireNonNull(city, "city");
            if (!footprintIntersects(city, bounds)) {
                throw new IllegalArgumentException("Natural-city footprint does not intersect query bounds");
            }
            if (!cityIds.add(city.id()) || !citySourceCells.add(city.cell())) {
                throw new IllegalArgumentException("Natural-city IDs and cells must be unique");
            }
            // Cells must strictly increase by x and then z, so (0,5) may follow (0,3) but may not
            // repeat it or come before it.
            if (previousAcceptedCell != null && previousAcceptedCell.compareTo(city.cell()) >= 0) {
                throw new IllegalArgumentException("Natural-city query results must use canonical cell order");
            }
            previousAcceptedCell = city.cell();
        }

        NaturalCell previousDeferredCell = null;
        for (var city : copiedDeferredCities) {
            Objects.requireNonNull(city, "deferred city");
            // The check runs once per element, so only a non-empty deferred list is rejected for
            // revisions other than four and five.
            if (!usesPlannedSites(plannerRevision)) {
                throw new IllegalArgumentException("Only planner revisions four and five may publish deferred cities");
            }
            if (!footprintIntersects(city, bounds)) {
                throw new IllegalArgumentException("Deferred natural-city footprint does not intersect query bounds");
            }
            if (!cityIds.add(city.id()) || !citySourceCells.add(city.cell())) {
                throw new IllegalArgumentException("Accepted/deferred natural-city IDs and cells must be unique");
            }
            if (previousDeferredCell != null && previousDeferredCell.compareTo(city.cell()) >= 0) {
                throw new IllegalArgumentException("Deferred natural-city results must use canonical cell order");
            }
            previousDeferredCell = city.cell();
        }

        // Reassigning the compact constructor's parameters makes the record fields hold the
        // validated copies.
        cities = copiedCities;
        deferredCities = copiedDeferredCities;
    }

    public static boolean supportsPlannerRevision(int plannerRevision) {
        return plannerRevision == LEGACY_PLANNER_REVISION
                || plannerRevision == SUITABLE_SITE_PLANNER_REVISION
                || plannerRevision == FOOTPRINT_SITE_PLANNER_REVISION
                || plannerRevision == PLANNED_SITE_PLANNER_REVISION
                || plannerRevision == COARSE_SITE_PLANNER_REVISION;
    }

    public static boolean usesPlannedSites(int plannerRevision) {
        return plannerRevision == PLANNED_SITE_PLANNER_REVISION
                || plannerRevision == COARSE_SITE_PLANNER_REVISION;
    }

    /**
     * An unsupported revision throws instead of returning false, and every supported revision
     * except the legacy one needs a terrain probe.
     */
    public static boolean requiresTerrainProbe(int plannerRevision) {
        if (!supportsPlannerRevision(plannerRevision)) {
            throw new IllegalArgumentException("Unsupported natural-city planner revision: " + plannerRevision);
        }
        return plannerRevision != LEGACY_PLANNER_REVISION;
    }

    /**
     * Clamps the anchor into the half-open bounds to find the nearest block, then compares the
     * squared distance with the squared radius. For bounds x 0 to 15, anchor x 20 with z inside
     * and radius 5, nearestX is 15, dx is 5, and 25 <= 25 intersects. The exact arithmetic throws
     * ArithmeticException instead of wrapping.
     */
    private static boolean footprintIntersects(NaturalCity city, NaturalBounds bounds) {
        long nearestX = Math.max(bounds.minX(), Math.min(bounds.maxXExclusive() - 1L, city.anchor().x()));
        long nearestZ = Math.max(bounds.minZ(), Math.min(bounds.maxZExclusive() - 1L, city.anchor().z()));
        long dx = city.anchor().x() - nearestX;
        long dz = city.anchor().z() - nearestZ;
        return Math.addExact(
                Math.multiplyExact(dx, dx),
                Math.multiplyExact(dz, dz)) <= Math.multiplyExact((long) city.radiusBlocks(), city.radiusBlocks());
    }
}
