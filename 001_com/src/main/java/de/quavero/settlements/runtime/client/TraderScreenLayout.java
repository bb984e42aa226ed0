package de.quavero.settlements.runtime.client;

/**
 * Panel geometry of the trader and vending screens. The full trader panel is 680x380; a window
 * too small for it at 80% or more gets the compact 460x300 panel, in which the offer details
 * replace the list. A panel that does not fit at full size is drawn scaled and centred; its
 * contents then work in logical (unscaled) coordinates from the panel's origin.
 */
final class TraderScreenLayout {
    private static final int FULL_WIDTH = 680;
    private static final int FULL_HEIGHT = 380;
    private static final int COMPACT_WIDTH = 460;
    private static final int COMPACT_HEIGHT = 300;
    private static final int VENDING_WIDTH = 420;
    private static final int VENDING_HEIGHT = 300;
    private static final float MIN_FULL_SCALE = 0.8F;
    private static final int MARGIN = 6;
    private static final int FOOTER = 26;

    record Layout(int width, int height, float scale, boolean scaled, float viewportLeft, float viewportTop,
                  boolean compact, int bodyY, int bodyHeight, int centerX, int catalogWidth, int detailWidth) {
    }

    private TraderScreenLayout() {
    }

    static Layout forScreen(int screenWidth, int screenHeight) {
        float fullScale = fit(screenWidth, screenHeight, FULL_WIDTH, FULL_HEIGHT);
        if (fullScale >= MIN_FULL_SCALE) {
            int bodyY = 76;
            int detailWidth = 230;
            return layout(screenWidth, screenHeight, FULL_WIDTH, FULL_HEIGHT, fullScale, fullScale < 1.0F, false, bodyY,
                    detailWidth, FULL_WIDTH - detailWidth - 3 * MARGIN);
        }
        // The compact panel is always placed through the pose, even at scale 1.
        float scale = fit(screenWidth, screenHeight, COMPACT_WIDTH, COMPACT_HEIGHT);
        int inner = COMPACT_WIDTH - 2 * MARGIN;
        return layout(screenWidth, screenHeight, COMPACT_WIDTH, COMPACT_HEIGHT, scale, true, true, 46, inner, inner);
    }

    static Layout forVendingScreen(int screenWidth, int screenHeight) {
        float scale = fit(screenWidth, screenHeight, VENDING_WIDTH, VENDING_HEIGHT);
        int inner = VENDING_WIDTH - 2 * MARGIN;
        return layout(screenWidth, screenHeight, VENDING_WIDTH, VENDING_HEIGHT, scale, scale < 1.0F, false, 44, inner, inner);
    }

    private static float fit(int screenWidth, int screenHeight, int width, int height) {
        return Math.min(1.0F, Math.min(Math.max(1, screenWidth) / (float) width, Math.max(1, screenHeight) / (float) height));
    }

    private static Layout layout(int screenWidth, int screenHeight, int width, int height, float scale, boolean scaled,
            boolean compact, int bodyY, int detailWidth, int catalogWidth) {
        return new Layout(width, height, scale, scaled, (screenWidth - width * scale) / 2.0F,
                (screenHeight - height * scale) / 2.0F, compact, bodyY, height - bodyY - FOOTER, MARGIN, catalogWidth,
                detailWidth);
    }
}
