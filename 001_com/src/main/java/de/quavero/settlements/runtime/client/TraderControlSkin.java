/*
 * Draws the angled button plates used by trader controls. draw picks a border and a two-colour
 * vertical gradient by state, with disabled first, then selected, then hovered, and falls back to
 * the role's own colours only in the normal state. The role also sets the left and right corner
 * cuts. drawAngledPlate then paints the plate one pixel row at a time, with per-channel
 * interpolation from lerpArgb. Most roles then get a material surface overlaid, and every plate
 * gets at most one signal marker plus its top and bottom edge lines. Nothing is stored between
 * calls.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.gui.GuiGraphics;

/** Hard-angled plates for trader controls, drawn from filled rows. */
final class TraderControlSkin {
    /**
     * Border colours, one per state; draw picks exactly one per call.
     */
    private static final int BORDER = 0xFF716C64;
    private static final int BORDER_DISABLED = 0xFF4A4741;
    private static final int BORDER_HOVERED = 0xFF968E7E;
    private static final int BORDER_SELECTED = 0xFFD4CAB6;

    /**
     * Top and bottom gradient colours, paired per role and per state; drawAngledPlate blends from
     * each top value toward its bottom value.
     */
    private static final int NORMAL_TOP = 0xFF2B2926;
    private static final int NORMAL_BOTTOM = 0xFF131210;
    private static final int TAB_TOP = 0xFF34322E;
    private static final int TAB_BOTTOM = 0xFF161513;
    private static final int FILTER_TOP = 0xFF242320;
    private static final int FILTER_BOTTOM = 0xFF100F0E;
    private static final int ACTION_TOP = 0xFF34322E;
    private static final int ACTION_BOTTOM = 0xFF1E1D1B;
    private static final int PRIMARY_TOP = 0xFF423F3A;
    private static final int PRIMARY_BOTTOM = 0xFF242320;
    private static final int PROGRESSION_TOP = 0xFF242320;
    private static final int PROGRESSION_BOTTOM = 0xFF100F0E;
    private static final int HOVER_TOP = 0xFF423F3A;
    private static final int HOVER_BOTTOM = 0xFF2B2926;
    private static final int SELECTED_TOP = 0xFF4A4741;
    private static final int SELECTED_BOTTOM = 0xFF2F2D2A;
    private static final int DANGER_TOP = 0xFF4D2E27;
    private static final int DANGER_BOTTOM = 0xFF2A1D19;
    private static final int DISABLED_TOP = 0xFF1E1D1B;
    private static final int DISABLED_BOTTOM = 0xFF0D0C0B;

    private static final int EDGE_LIGHT = 0x80716C64;
    private static final int EDGE_SHADOW = 0xD00D0C0B;
    private static final int SIGNAL = 0xFF968E7E;
    private static final int SIGNAL_BRIGHT = 0xFFD4CAB6;
    private static final int DANGER_SIGNAL = 0xFFBA5442;

    private TraderControlSkin() {
    }

    /**
     * Every switch in draw covers each constant with no default, so adding a role will not compile
     * until every switch handles it.
     */
    enum Role {
        TRADE_TAB,
        PROGRESSION_TAB,
        FILTER,
        PRIMARY_ACTION,
        ACTION,
        PAGER,
        DANGER
    }

    static void draw(GuiGraphics graphics, int x, int y, int width, int height, Role role,
                     boolean hovered, boolean selected, boolean enabled) {
        // Controls under 7 pixels in either direction draw nothing at all, not even a border,
        // which leaves room for the 3–5 pixel insets used below.
        if (width < 7 || height < 7) {
            return;
        }
        int border = !enabled ? BORDER_DISABLED : selected ? BORDER_SELECTED : hovered ? BORDER_HOVERED : BORDER;
        int top;
        int bottom;
        // Role colours apply only in the normal state, so a hovered DANGER plate loses its red
        // gradient but keeps the red signal chosen further down.
        if (!enabled) {
            top = DISABLED_TOP;
            bottom = DISABLED_BOTTOM;
        } else if (selected) {
            top = SELECTED_TOP;
            bottom = SELECTED_BOTTOM;
        } else if (hovered) {
            top = HOVER_TOP;
            bottom = HOVER_BOTTOM;
        } else {
            top = switch (role) {
                case TRADE_TAB -> TAB_TOP;
                case PROGRESSION_TAB -> PROGRESSION_TOP;
                case FILTER -> FILTER_TOP;
                case PRIMARY_ACTION -> PRIMARY_TOP;
                case ACTION -> ACTION_TOP;
                case PAGER -> NORMAL_TOP;
                case DANGER -> DANGER_TOP;
            };
            bottom = switch (role) {
                case TRADE_TAB -> TAB_BOTTOM;
                case PROGRESSION_TAB -> PROGRESSION_BOTTOM;
                case FILTER -> FILTER_BOTTOM;
                case PRIMARY_ACTION -> PRIMARY_BOTTOM;
                case ACTION -> ACTION_BOTTOM;
                case PAGER -> NORMAL_BOTTOM;
                case DANGER -> DANGER_BOTTOM;
            };
        }

        // Corner cut per side; the left and right cuts may differ by role.
        var cutLeft = switch (role) {
            case TRADE_TAB -> 2;
            case PROGRESSION_TAB -> 5;
            case FILTER -> 4;
            case PRIMARY_ACTION -> 2;
            case ACTION -> 4;
            // Pager cuts are half the height capped at 6, so height 9 gives 4 and height 20 gives
            // 6.
            case PAGER -> Math.min(6, height / 2);
            case DANGER -> 2;
        };
        var cutRight = switch (role) {
            case TRADE_TAB -> 5;
            case PROGRESSION_TAB -> 2;
            case FILTER -> 4;
            case PRIMARY_ACTION -> 7;
            case ACTION -> 2;
            case PAGER -> Math.min(6, height / 2);
            case DANGER -> 5;
        };
        drawAngledPlate(graphics, x, y, width, height, cutLeft, cutRight, border, top, bottom);
        if (role != Role.FILTER && role != Role.PAGER) {
            // For example, a 60-wide PRIMARY_ACTION gives 60 - 2 - 7 - 8 = 43 pixels, starting 5
            // in from the left and 3 from the top; the last argument is 44 when selected or
            // hovered, otherwise 78 for primary actions and 58 for the rest.
            var materialWidth = width - cutLeft - cutRight - 8;
            TraderUiTheme.drawMaterialSurface(graphics, x + 5, y + 3, materialWidth, height - 6,
                    selected || hovered ? 44 : role == Role.PRIMARY_ACTION ? 78 : 58);
        }
        var signal = role == Role.DANGER ? DANGER_SIGNAL : selected ? SIGNAL_BRIGHT : SIGNAL;
        // Only one marker is drawn: a selected plate gets a 2-pixel bottom bar even when disabled,
        // an enabled hovered plate gets a 2-pixel left bar, and enabled action plates otherwise
        // get a faint 1-pixel underline.
        if (selected) {
            graphics.fill(x + 4, y + height - 3, x + width - 4, y + height - 1, signal);
        } else if (hovered && enabled) {
            graphics.fill(x + 3, y + 3, x + 5, y + height - 3, signal);
        } else if ((role == Role.ACTION || role == Role.PRIMARY_ACTION) && enabled) {
            graphics.fill(x + 3, y + height - 2, x + width - 3, y + height - 1, 0x80968E7E);
        }
        if (enabled) {
            graphics.fill(x + 4, y + 2, x + width - 4, y + 3, EDGE_LIGHT);
        }
        // The shadow line is drawn last on row height-2, so it covers the lower row of a selected
        // plate's bottom bar.
        graphics.fill(x + 4, y + height - 2, x + width - 4, y + height - 1, EDGE_SHADOW);
    }

    /**
     * Each row's cut shrinks by one pixel per row of distance from the nearer top or bottom edge.
     * With cutLeft 5, rows 0–4 are inset 5, 4, 3, 2, 1 and middle rows start at x, tapering both
     * top and bottom corners diagonally.
     */
    private static void drawAngledPlate(GuiGraphics graphics, int x, int y, int width, int height,
                                        int cutLeft, int cutRight, int border, int topColor, int bottomColor) {
        // Dividing by height-1 maps row 0 to the top colour and the last row to the bottom colour;
        // the max keeps a 1-row call from dividing by zero.
        var denominator = Math.max(1, height - 1);
        for (int row = 0; row < height; row++) {
            int distance = Math.min(row, height - 1 - row);
            int inset = Math.max(0, cutLeft - distance);
            int outset = Math.max(0, cutRight - distance);
            int left = x + inset;
            int right = x + width - outset;
            // Rows where the two cuts meet or cross are skipped entirely.
            if (right <= left) continue;
            graphics.fill(left, y + row, right, y + row + 1, border);
            // The first row, the last row and rows under 3 pixels wide stay pure border; elsewhere
            // the fill is inset 1 pixel per side, leaving a 1-pixel outline.
            if (row > 0 && row + 1 < height && right - left > 2) {
                graphics.fill(left + 1, y + row, right - 1, y + row + 1,
                        lerpArgb(topColor, bottomColor, row, denominator));
            }
        }
    }

    /**
     * Each channel is blended on its own with truncating integer division. For example, channel 40
     * toward 20 at step 3 of 8 gives 40 + (-60 / 8) = 40 - 7 = 33. The results stay between the
     * two endpoints, so no channel overflows its byte.
     */
    private static int lerpArgb(int first, int second, int step, int steps) {
        int a = channel(first, 24) + (channel(second, 24) - channel(first, 24)) * step / steps;
        int r = channel(first, 16) + (channel(second, 16) - channel(first, 16)) * step / steps;
        int g = channel(first, 8) + (channel(second, 8) - channel(first, 8)) * step / steps;
        int b = channel(first, 0) + (channel(second, 0) - channel(first, 0)) * step / steps;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * The unsigned shift avoids sign extension from the alpha byte, and the mask keeps only the 8
     * bits of the channel.
     */
    private static int channel(int argb, int shift) {
        return (argb >>> shift) & 0xFF;
    }
}
