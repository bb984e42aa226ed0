package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.vending.VendingStockService;

/**
 * Paging, row geometry and purchase state of the vending screen. Rows sit in the body between
 * y 48 and the page buttons at y 252; each row has a details area and a buy (or sell) button on
 * the right.
 */
final class VendingOfferPresentation {
    static final int PAGE_SIZE = 7;
    private static final int FIRST_ROW_Y = 48;
    private static final int ROW_HEIGHT = 26;
    private static final int BUTTON_WIDTH = 104;
    private static final int MARGIN = 8;

    record Area(int x, int y, int width, int height) {
    }

    record Row(Area details, Area buy) {
    }

    enum Reason { AVAILABLE, INSUFFICIENT_MONEY, OUT_OF_STOCK, STOCK_CHANGED, UNAVAILABLE }

    record Availability(Reason reason, int missingMoney) {
        boolean canBuy() {
            return reason == Reason.AVAILABLE;
        }
    }

    private VendingOfferPresentation() {
    }

    static int pageCount(int count) {
        return Math.max(1, (Math.max(0, count) + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static int clampPage(int page, int count) {
        return Math.clamp(page, 0, pageCount(count) - 1);
    }

    static int firstOffer(int page, int count) {
        return clampPage(page, count) * PAGE_SIZE;
    }

    static int endOffer(int page, int count) {
        return Math.min(Math.max(0, count), firstOffer(page, count) + PAGE_SIZE);
    }

    /** The areas of the row at this position on the page, in panel coordinates. */
    static Row row(int indexOnPage, int panelWidth) {
        int y = FIRST_ROW_Y + indexOnPage * ROW_HEIGHT;
        Area buy = new Area(panelWidth - MARGIN - BUTTON_WIDTH, y, BUTTON_WIDTH, ROW_HEIGHT - 2);
        Area details = new Area(MARGIN, y, buy.x() - 4 - MARGIN, ROW_HEIGHT - 2);
        return new Row(details, buy);
    }

    /**
     * Whether one unit can be bought, checked as the server does: a known item with a price, the
     * offer's stock epoch still current on this world day, stock left, and enough money.
     */
    static Availability availability(boolean itemKnown, int remaining, int money, int price, long stockEpoch, int worldDay) {
        if (!itemKnown || price <= 0) {
            return new Availability(Reason.UNAVAILABLE, 0);
        }
        if (Math.floorDiv(worldDay - 1L, VendingStockService.STOCK_CYCLE_DAYS) != stockEpoch) {
            return new Availability(Reason.STOCK_CHANGED, 0);
        }
        if (remaining <= 0) {
            return new Availability(Reason.OUT_OF_STOCK, 0);
        }
        if (money < price) {
            return new Availability(Reason.INSUFFICIENT_MONEY, price - Math.max(0, money));
        }
        return new Availability(Reason.AVAILABLE, 0);
    }
}
