package de.quavero.settlements.runtime.client;

/**
 * The offer detail card of the trader screen in panel coordinates: the scrolling description,
 * the quantity field with its minus, plus and maximum buttons, the total line and the buy button.
 * In the full layout the card is the right column; in the compact layout it fills the body.
 */
final class TraderOfferDetailLayout {
    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }

        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    record Detail(Rect card, Rect content, Rect quantity, Rect minus, Rect plus, Rect maximum, Rect buy, int footerY,
                  int totalY) {
    }

    private TraderOfferDetailLayout() {
    }

    static Detail of(TraderScreenLayout.Layout layout) {
        int cardX = layout.compact() ? layout.centerX() : layout.width() - layout.detailWidth() - layout.centerX();
        Rect card = new Rect(cardX, layout.bodyY() + 4, layout.detailWidth(), layout.bodyHeight() - 8);
        // The compact card has no quantity label above the field, so its footer is shorter.
        int footerY = card.bottom() - (layout.compact() ? 64 : 76);
        Rect quantity = new Rect(card.x() + 7, footerY + (layout.compact() ? 4 : 13), 52, 20);
        Rect minus = new Rect(quantity.right() + 4, quantity.y(), 20, 20);
        Rect plus = new Rect(minus.right() + 2, quantity.y(), 20, 20);
        Rect maximum = new Rect(plus.right() + 4, quantity.y(), 36, 20);
        Rect buy = new Rect(card.x() + 7, card.bottom() - 26, card.width() - 14, 20);
        // The content leaves 8 pixels on the right for its scroll bar.
        Rect content = new Rect(card.x() + 7, card.y() + 26, card.width() - 22, Math.max(9, footerY - 4 - (card.y() + 26)));
        return new Detail(card, content, quantity, minus, plus, maximum, buy, footerY, quantity.bottom() + 5);
    }

    /** How far content taller than the view can scroll. */
    static int maxScroll(int contentHeight, int viewHeight) {
        return Math.max(0, contentHeight - viewHeight);
    }

    /** The scroll offset moved by delta and kept within 0..maxScroll; delta may be Integer.MIN/MAX_VALUE. */
    static int scroll(int current, int delta, int contentHeight, int viewHeight) {
        long moved = (long) current + delta;
        return (int) Math.max(0L, Math.min(maxScroll(contentHeight, viewHeight), moved));
    }
}
