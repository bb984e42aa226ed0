/*
 * Holds the fixed limits for one settlement size: building counts, road-cell counts, minimum
 * commercial and residential counts, and two feature flags. It also supplies the default set for
 * each size. The compact constructor checks every instance against the absolute caps, the defaults
 * included, so no rule set outside those caps can exist.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;

/** Complete deterministic rule set for one size class. */
public record SettlementRules(
        SettlementSize size,
        int minimumBuildings,
        int maximumBuildings,
        int minimumRoadCells,
        int maximumRoadCells,
        int minimumCommercial,
        int minimumResidential,
        boolean requireTrader,
        boolean allowLandmark
) {
    public static final int LEGACY_C0_MAX_BUILDINGS = 48;
    public static final int ABSOLUTE_MAX_BUILDINGS = 72;
    public static final int ABSOLUTE_MAX_ROAD_CELLS = 96;

    /**
     * Throws IllegalArgumentException on the first broken rule. Buildings must satisfy 0 <= min <=
     * max <= 72, road cells must satisfy 1 <= min <= max <= 96, and both category minima must be
     * non-negative. Equal minimum and maximum are allowed.
     */
    public SettlementRules {
        if (minimumBuildings < 0
                || maximumBuildings < minimumBuildings
                || maximumBuildings > ABSOLUTE_MAX_BUILDINGS) {
            throw new IllegalArgumentException("invalid building limits");
        }
        if (minimumRoadCells < 1
                || maximumRoadCells < minimumRoadCells
                || maximumRoadCells > ABSOLUTE_MAX_ROAD_CELLS) {
            throw new IllegalArgumentException("invalid road-cell limits");
        }
        if (minimumCommercial < 0 || minimumResidential < 0) {
            throw new IllegalArgumentException("category minima cannot be negative");
        }
    }

    /**
     * A switch expression over an enum must be exhaustive, so a new size constant needs a case
     * here. Example: TOWN allows 3..10 buildings and 8..16 road cells and requires a trader, but
     * allows no landmark.
     */
    public static SettlementRules defaults(SettlementSize size) {
        return switch (size) {
            case OUTPOST -> new SettlementRules(size, 1, 4, 4, 7, 0, 1, false, false);
            case TOWN -> new SettlementRules(size, 3, 10, 8, 16, 1, 1, true, false);
            case CITY -> new SettlementRules(size, 25, 40, 32, 64, 1, 1, true, true);
        };
    }
}
