package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The canonical order of a zone's C3 places: a capital first, then towns, villages and hamlets in
 * a fixed rotation, up to fifteen places. A zone plans a prefix of at least minimumTarget places.
 * From regional plan version 5 the capital's trader stands in a primary outpost (a hamlet) at
 * total ordinal 1, and the canonical places follow it one ordinal later.
 */
public final class C3RegionalRoleSchedule {
    public static final int MAXIMUM_TARGET = 15;
    private static final int MINIMUM_TARGET = 7;
    private static final int FIRST_OUTPOST_PLAN_VERSION = 5;
    private static final int PRIMARY_OUTPOST_ORDINAL = 1;
    private static final RegionalSettlementPlan.LocationRole[] CANONICAL = {
            RegionalSettlementPlan.LocationRole.CAPITAL,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.TRADER_TOWN,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN,
            RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET
    };

    private C3RegionalRoleSchedule() {
    }

    /** The canonical role at an ordinal. */
    public static RegionalSettlementPlan.LocationRole role(int ordinal) {
        Objects.checkIndex(ordinal, CANONICAL.length);
        return CANONICAL[ordinal];
    }

    public static RegionalSettlementPlan.LocationRole role(int planVersion, MacroZone zone, int normalOrdinal) {
        Objects.requireNonNull(zone, "C3 schedule zone");
        return role(normalOrdinal);
    }

    /** Before version 5 the capital keeps the primary trader; from 5 on its outpost holds it. */
    public static RegionalSettlementPlan.TraderRole traderRole(int planVersion, MacroZone zone, int normalOrdinal) {
        RegionalSettlementPlan.LocationRole role = role(planVersion, zone, normalOrdinal);
        if (role == RegionalSettlementPlan.LocationRole.CAPITAL) {
            return planVersion >= FIRST_OUTPOST_PLAN_VERSION
                    ? RegionalSettlementPlan.TraderRole.NONE : RegionalSettlementPlan.TraderRole.PRIMARY;
        }
        return role == RegionalSettlementPlan.LocationRole.TRADER_TOWN
                ? RegionalSettlementPlan.TraderRole.REGIONAL : RegionalSettlementPlan.TraderRole.NONE;
    }

    public static boolean isPrimaryOutpostTotalOrdinal(int planVersion, MacroZone zone, int totalOrdinal) {
        Objects.requireNonNull(zone, "C3 schedule zone");
        return planVersion >= FIRST_OUTPOST_PLAN_VERSION && totalOrdinal == PRIMARY_OUTPOST_ORDINAL;
    }

    /** The canonical ordinal of a total ordinal that is not the primary outpost. */
    public static int normalOrdinal(int planVersion, MacroZone zone, int totalOrdinal) {
        if (isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)) {
            throw new IllegalArgumentException("the primary outpost has no canonical ordinal");
        }
        return planVersion >= FIRST_OUTPOST_PLAN_VERSION && totalOrdinal > PRIMARY_OUTPOST_ORDINAL
                ? totalOrdinal - 1 : totalOrdinal;
    }

    public static RegionalSettlementPlan.LocationRole totalRole(int planVersion, MacroZone zone, int totalOrdinal) {
        return isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)
                ? RegionalSettlementPlan.LocationRole.HAMLET
                : role(planVersion, zone, normalOrdinal(planVersion, zone, totalOrdinal));
    }

    public static RegionalSettlementPlan.TraderRole totalTraderRole(int planVersion, MacroZone zone, int totalOrdinal) {
        return isPrimaryOutpostTotalOrdinal(planVersion, zone, totalOrdinal)
                ? RegionalSettlementPlan.TraderRole.PRIMARY
                : traderRole(planVersion, zone, normalOrdinal(planVersion, zone, totalOrdinal));
    }

    public static int minimumTarget(int planVersion, MacroZone zone) {
        Objects.requireNonNull(zone, "C3 schedule zone");
        return MINIMUM_TARGET;
    }

    /** Canonical ordinals below targetCount that hold a trader. */
    public static List<Integer> traderOrdinals(int targetCount) {
        requireTarget(targetCount);
        List<Integer> ordinals = new ArrayList<>();
        for (int ordinal = 0; ordinal < targetCount; ordinal++) {
            if (traderRole(0, MacroZone.START_FOREST, ordinal) != RegionalSettlementPlan.TraderRole.NONE) {
                ordinals.add(ordinal);
            }
        }
        return List.copyOf(ordinals);
    }

    public static int traderCount(int targetCount) {
        return traderOrdinals(targetCount).size();
    }

    /** Traders among the first count total ordinals of a plan version. */
    public static int traderCount(int planVersion, MacroZone zone, int count) {
        requireTarget(count);
        int traders = 0;
        for (int ordinal = 0; ordinal < count; ordinal++) {
            if (totalTraderRole(planVersion, zone, ordinal) != RegionalSettlementPlan.TraderRole.NONE) {
                traders++;
            }
        }
        return traders;
    }

    /** The current (version 5) total ordinals below placementCount that hold a trader. */
    public static List<Integer> totalTraderOrdinals(int targetCount, MacroZone zone, int placementCount) {
        requireTarget(targetCount);
        if (placementCount < 0 || placementCount > targetCount) {
            throw new IllegalArgumentException("C3 placements exceed their target count");
        }
        List<Integer> ordinals = new ArrayList<>();
        for (int ordinal = 0; ordinal < placementCount; ordinal++) {
            if (totalTraderRole(FIRST_OUTPOST_PLAN_VERSION, zone, ordinal) != RegionalSettlementPlan.TraderRole.NONE) {
                ordinals.add(ordinal);
            }
        }
        return List.copyOf(ordinals);
    }

    private static void requireTarget(int targetCount) {
        if (targetCount < 1 || targetCount > MAXIMUM_TARGET) {
            throw new IllegalArgumentException("C3 target count outside 1.." + MAXIMUM_TARGET + ": " + targetCount);
        }
    }
}
