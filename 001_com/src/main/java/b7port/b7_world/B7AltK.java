/*
 * Client-side helpers that put mouse scaling, key lookup, PoseStack matrix calls, tooltip drawing,
 * screen widget rendering and wrapped text behind fixed signatures. The PoseStack helpers return
 * the same stack they were given so calls can be chained, and each pushMatrix must later be
 * balanced by a popMatrix on that stack.
 */
package b7port.b7_world;

/** Client-seitige Gegenstuecke zu {@link B7Alt}. */
public final class B7AltK {

    private B7AltK() {}

    /** Mausposition in GUI-skalierten Koordinaten. */
    public static double getScaledXPos(net.minecraft.client.MouseHandler maus, com.mojang.blaze3d.platform.Window fenster) {
        // Scales raw window pixels by the ratio of GUI-scaled width to screen width, e.g. xpos 800
        // with scaled width 480 and screen width 1920 gives 800 * 480 / 1920 = 200.
        return maus.xpos() * fenster.getGuiScaledWidth() / fenster.getScreenWidth();
    }
    public static double getScaledYPos(net.minecraft.client.MouseHandler maus, com.mojang.blaze3d.platform.Window fenster) {
        // Same ratio as the horizontal case, applied to the height.
        return maus.ypos() * fenster.getGuiScaledHeight() / fenster.getScreenHeight();
    }

    /** Liefert das KeyMapping mit dem angegebenen Namen oder null. */
    public static net.minecraft.client.KeyMapping keyGet(String name) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Returns null early while the client or its options are not yet available, or when no
        // name is given.
        if (mc == null || mc.options == null || name == null) return null;
        for (net.minecraft.client.KeyMapping km : mc.options.keyMappings) {
            // The first mapping with an equal name wins; calling equals on the argument avoids a
            // failure if a mapping's name is null.
            if (name.equals(km.getName())) return km;
        }
        return null;
    }

    /** Matrix-Helfer auf PoseStack; sie geben den Stack zum Verketten zurueck. */
    public static com.mojang.blaze3d.vertex.PoseStack pushMatrix(com.mojang.blaze3d.vertex.PoseStack p) {
        p.pushPose(); return p;
    }
    public static com.mojang.blaze3d.vertex.PoseStack popMatrix(com.mojang.blaze3d.vertex.PoseStack p) {
        p.popPose(); return p;
    }
    public static com.mojang.blaze3d.vertex.PoseStack translate(com.mojang.blaze3d.vertex.PoseStack p, float x, float y) {
        // z stays 0, so only the 2D plane moves.
        p.translate(x, y, 0); return p;
    }
    public static com.mojang.blaze3d.vertex.PoseStack scale(com.mojang.blaze3d.vertex.PoseStack p, float x, float y) {
        // z scale 1 leaves depth unchanged.
        p.scale(x, y, 1); return p;
    }
    /** Zeichnet den Bild-Teil des Tooltips; Breite und Hoehe werden nicht gebraucht. */
    public static void extractImage(net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent c,
            net.minecraft.client.gui.Font font, int x, int y, int w, int h, net.minecraft.client.gui.GuiGraphics g) {
        c.renderImage(font, x, y, g);
    }
    /** Zeichnet den Text-Teil des Tooltips mit der aktuellen Pose. */
    public static void extractText(net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent c,
            net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font, int x, int y) {
        // Uses the latest pose matrix, so earlier translate or scale calls on the graphics pose
        // apply to the text.
        c.renderText(font, x, y, g.pose().last().pose(), g.bufferSource());
    }

    /** Rendert alle Renderables des Screens. */
    public static void widgets(net.minecraft.client.gui.screens.Screen screen, net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
        // Drawn in list order, so later renderables paint over earlier ones.
        for (var drawable : screen.renderables) drawable.render(g, mx, my, pt);
    }

    /** Umgebrochener Text, standardmaessig mit Schatten. */
    public static void textWithWordWrap(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font,
            net.minecraft.network.chat.FormattedText text, int x, int y, int wrapWidth, int color) {
        textWithWordWrap(g, font, text, x, y, wrapWidth, color, true);
    }

    public static void textWithWordWrap(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font,
            net.minecraft.network.chat.FormattedText text, int x, int y, int wrapWidth, int color, boolean shadow) {
        for (net.minecraft.util.FormattedCharSequence zeile : font.split(text, wrapWidth)) {
            g.drawString(font, zeile, x, y, color, shadow);
            // Each line moves down by the font's line height, e.g. start y 10 and height 9 put
            // lines at 10, 19, 28.
            y += font.lineHeight;
        }
    }
}
