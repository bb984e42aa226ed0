package de.quavero.settlements.runtime.economy;

/** How often trader stock and the mission board turn over: one stock period per seven world days. */
public final class TraderStockCadence {
    private static final int DAYS_PER_PERIOD = 7;

    private TraderStockCadence() {}

    public static int daysPerPeriod() {
        return DAYS_PER_PERIOD;
    }

    /** The mission board changes with the stock: a world day's board epoch is that day's stock period. */
    public static long missionBoardEpoch(long worldDay) {
        return new TraderStockService().stockEpoch(worldDay);
    }
}
