/*
 * Draws the loading-screen visuals (background, logo, panels, progress bar and buttons) with fixed
 * ARGB colours. When the theme mod and its theme class are both present, da() sends headings,
 * text, panels and material surfaces through ThemaBruecke. Any Throwable from that bridge falls
 * back to the built-in drawing or to the unchanged text. hintergrund and logo first call
 * texturenPruefen, which asks the client ResourceManager whether each texture exists, so a missing
 * texture leads to a gradient or a false return rather than a failed draw.
 */
package de.calsator.leistung.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.fml.ModList;

import java.util.List;

/**
 * Zeichenhilfen im Block-7-Stil. {@link ThemaBruecke} wird nur benutzt, wenn
 * b7_survival mit seiner Thema-Klasse vorhanden ist.
 */
final class Thema {

    // Palette (ARGB)
    static final int TEXT        = 0xFFE8E2D6;   // heller Lesetext
    static final int LEISE       = 0xFFB9B2A3;   // gedämpfter Text
    static final int SIGNAL      = 0xFFD4CAB6;   // Signal / Balkenfüllung
    static final int SIGNAL_HELL = 0xFFE2DACA;   // helles Signal
    static final int KANTE       = 0xFF66635B;   // Umriß
    static final int KANTE_DUNKEL = 0xFF2F2D28;  // dunkle Kante
    static final int KANTE_HELL   = 0xFFA39D90;  // helle Kante
    static final int LEERE       = 0xFF0C0C0B;   // leere Balkenspur
    static final int AUS         = 0xFF999488;   // Text inaktiver Knöpfe
    static final int KNOPF_TEXT_LEISE = 0xFFA49E93; // Text nicht hervorgehobener Knöpfe

    private static final Identifier HINTERGRUND =
            Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/backdrops/loading_wasteland_crossroads.png");
    private static final Identifier VIGNETTE =
            Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/backdrops/shell_vignette.png");
    private static final Identifier LOGO =
            Identifier.fromNamespaceAndPath("b7_survival", "textures/gui/branding/block_7_logo_v1.png");
    /**
     * Null until the first da() call, then fixed for the rest of the run; a mod or class that
     * becomes available later is not noticed.
     */
    private static Boolean da;
    private static ResourceManager geprueft;
    /**
     * Compared together with geprueft, so a reload that keeps the same manager but reopens its
     * packs still counts as a change.
     */
    private static List<PackResources> geprueftePacks;
    /**
     * Set only by texturenPruefen; they stay false until the first check has run.
     */
    private static boolean hgDa, vignetteDa, logoDa;
    private Thema() {}

    static boolean da() {
        if (da == null) {
            boolean a = false;
            // Neben dem Mod auch die Thema-Klasse prüfen, die die Brücke braucht
            try {
                // With initialize set to false, forName only checks that the class is there and
                // runs none of its static code. It throws instead of returning null, so any
                // failure, including a missing ModList, leaves a false.
                a = ModList.get() != null && ModList.get().isLoaded("b7_survival")
                        && Class.forName("com.ixnovik.survival.client.PostApocalypticUiTheme", false, Thema.class.getClassLoader()) != null;
            } catch (Throwable ignored) { }
            da = a;
        }
        return da;
    }

    private static void texturenPruefen() {
        // Runs on every hintergrund and logo call; when nothing has changed, it only costs this
        // pack listing and one list comparison.
        var quelle = Minecraft.getInstance().getResourceManager();
        var packs = quelle.listPacks().toList();
        // Cached per ResourceManager instance and its opened packs. Only a different manager or a
        // reload, which reopens the packs, triggers a new lookup of the three textures.
        if (quelle == geprueft && packs.equals(geprueftePacks)) return;
        geprueft = quelle;
        geprueftePacks = packs;
        hgDa = quelle.getResource(HINTERGRUND).isPresent();
        vignetteDa = quelle.getResource(VIGNETTE).isPresent();
        logoDa = quelle.getResource(LOGO).isPresent();
    }

    /** Text → Kopftitelton des Themas; sonst unverändert. */
    static Component kopf(Component t) {
        if (da()) {
            // Also catches linkage errors from the bridge, so the plain component is returned
            // instead of breaking the screen.
            try { return ThemaBruecke.kopf(t); } catch (Throwable ignored) { }
        }
        return t;
    }

    /** Text → Lesetext des Themas; sonst unverändert. */
    static Component text(Component t) {
        if (da()) {
            try { return ThemaBruecke.text(t); } catch (Throwable ignored) { }
        }
        return t;
    }

    static Component text(String s) {
        return text(Component.literal(s));
    }

    /**
     * Hintergrund: leicht atmendes, der Maus folgendes Bild (oder Verlauf) mit
     * sechs wandernden Querstrichen, die über die Zeit gesteuert werden.
     */
    static void hintergrund(GuiGraphicsExtractor g, int breite, int hoehe, int mx, int my) {
        texturenPruefen();
        // Hintergrundbild, wenn vorhanden; sonst Verlauf
        if (hgDa) {
            // The image is treated as 1600x900, and those values serve as both region size and
            // texture size in the blit below.
            int quellBreite = 1600, quellHoehe = 900;
            // Varies between 1.01 and 1.06 over a 48-second period, so the image always overflows
            // the screen a little and has room to shift.
            float atem = 1.035f + 0.025f * (float) Math.sin((Util.getMillis() / 1000.0) * Math.PI * 2.0 / 48.0);
            // Cover scaling: the larger ratio fills both axes. For example, a 1920x1080 screen
            // gives 1.2 before the breathing factor is applied.
            float s = (Math.max(breite / (float) quellBreite, hoehe / (float) quellHoehe)) * atem;
            // Negative or zero: how far the scaled image overflows the screen on each axis.
            float rest_x = breite - quellBreite * s, rest_y = hoehe - quellHoehe * s;
            // Mouse offset from the centre, scaled to -1..1; the Math.max guard avoids dividing by
            // zero on a zero-sized screen.
            float fx = Mth.clamp((mx - breite * 0.5f) / Math.max(1f, breite * 0.5f), -1f, 1f);
            float fy = Mth.clamp((my - hoehe * 0.5f) / Math.max(1f, hoehe * 0.5f), -1f, 1f);
            // The try/finally pops the pose even if blit throws, so later GUI drawing does not
            // inherit this translate and scale.
            g.pose().pushMatrix();
            try {
                // The image stays centred at fx = 0 and follows the mouse. With rest_x = -100, the
                // offset is -68 at the left edge, -50 at the centre and -32 at the right edge.
                g.pose().translate(rest_x * (0.5f - 0.18f * fx), rest_y * (0.5f - 0.18f * fy));
                g.pose().scale(s, s);
                g.blit(RenderPipelines.GUI_TEXTURED, HINTERGRUND, 0, 0,
                        0.0f, 0.0f, quellBreite, quellHoehe, quellBreite, quellHoehe, quellBreite, quellHoehe, 0xFFFFFFFF);
            } finally {
                g.pose().popMatrix();
            }
            // The 640x360 vignette texture is stretched over the whole screen.
            if (vignetteDa) {
                // Vignette auf den ganzen Schirm gestreckt
                g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0,
                        0.0f, 0.0f, breite, hoehe, 640, 360, 640, 360, 0xFFFFFFFF);
            }
            // Abdunkeln für die Lesbarkeit
            g.fillGradient(0, 0, breite, hoehe, 0x1A10100E, 0x70100F0D);
        } else {
            // Without the image, a dark gradient is drawn, then the theme surface (only when the
            // theme is present), then a stronger darkening than the image path uses.
            g.fillGradient(0, 0, breite, hoehe, 0xFF2A2924, 0xFF0E0D0C);
            materialFlaeche(g, 0, 0, breite, hoehe, 0x58);
            g.fillGradient(0, 0, breite, hoehe, 0x4510100E, 0xA0100F0D);
        }
        // Step counter that advances every 42 ms, about 24 steps per second; it alone moves the
        // strokes.
        long bild = Util.getMillis() / 42;
        // Kept at least 1 so floorMod never divides by zero. Strokes stay between x = 12 and the
        // right margin, and below y = 24.
        int spanne = Math.max(1, breite - 24);
        int hoehenSpanne = Math.max(1, hoehe - 48);
        for (int i = 0; i < 6; i++) {
            // Fixed seed for each of the six strokes, so every stroke has its own steady start
            // point.
            int m = mix(0x000713AC + i * 0x051ED271);
            // Odd-numbered strokes move twice as fast; floorMod keeps x in range even when the int
            // sum wraps negative.
            int x = 12 + Math.floorMod(m + (int)(bild * (1 + (i & 1))), spanne);
            // Vertical drift is slower, using bild divided by 2, 3 or 4 depending on i % 3, and
            // takes the higher seed bits.
            int y = 24 + Math.floorMod((m >>> 8) + (int)(bild / (2 + i % 3)), hoehenSpanne);
            // One pixel tall and 5 to 8 pixels wide, clipped two pixels short of the right edge.
            g.fill(x, y, Math.min(breite - 2, x + 5 + (i & 3)), y + 1, 0x3AAAA396);
        }
    }

    /** Zeichnet das Logo, falls vorhanden; sonst {@code false}. */
    static boolean logo(GuiGraphicsExtractor g, int x, int y, int breite, int hoehe) {
        texturenPruefen();
        if (!logoDa) return false;
        // The whole 2172x724 texture is scaled into the requested box.
        g.blit(RenderPipelines.GUI_TEXTURED, LOGO, x, y, 0.0f, 0.0f,
                breite, hoehe, 2172, 724, 2172, 724, 0xFFFFFFFF);
        return true;
    }

    /** Tafel: optionaler Schlagschatten, Füllung und Kanten. */
    static void tafel(GuiGraphicsExtractor g, int x, int y, int breite, int hoehe, boolean hervor) {
        if (da()) {
            // The return sits inside the try, so the fallback below is drawn only when the bridge
            // throws or the theme is absent.
            try { ThemaBruecke.materialPanel(g, x, y, breite, hoehe, hervor); return; }
            catch (Throwable ignored) { }
        }
        if (hervor) g.fill(x + 3, y + 4, x + breite + 3, y + hoehe + 4, 0x78040403); // Schlagschatten
        g.fill(x, y, x + breite, y + hoehe, 0xFF1B1A17);                               // Grund
        g.fillGradient(x + 4, y + 4, x + breite - 4, y + hoehe - 4,
                hervor ? 0xB8201F1C : 0xC011110F, 0xDF100F0E);                        // Füllung
        g.fill(x, y, x + breite, y + 1, hervor ? 0xFF827E73 : 0xFF59564F);             // obere Kante
        g.fill(x, y + 1, x + 1, y + hoehe, 0xFF47443E);                                // linke Kante
        g.fill(x, y + hoehe - 1, x + breite, y + hoehe, 0xFF070706);                   // unten
        g.fill(x + breite - 1, y, x + breite, y + hoehe, 0xFF070706);                  // rechts
    }

    /** Materialfläche des Themas; ohne Thema wird nichts gezeichnet. */
    static void materialFlaeche(GuiGraphicsExtractor g, int x, int y, int breite, int hoehe, int deckung) {
        if (da()) {
            try { ThemaBruecke.materialFlaeche(g, x, y, breite, hoehe, deckung); } catch (Throwable ignored) { }
        }
    }

    /** Fortschrittsleiste. */
    static void leiste(GuiGraphicsExtractor g, int x, int y, int breite, int hoehe, double anteil) {
        g.fill(x, y, x + breite, y + hoehe, 0xFF0C0C0B);
        g.outline(x, y, breite, hoehe, 0xFF66635B);
        // Clamping keeps the fill inside the one-pixel outline. For example, breite 102 and anteil
        // 0.5 fill 50 px; anteil 1.7 fills 100 px.
        int fuellung = (int) Math.round((breite - 2) * Mth.clamp(anteil, 0.0, 1.0));
        if (fuellung > 0) {
            g.fillGradient(x + 1, y + 1, x + 1 + fuellung, y + hoehe - 1, 0xFFD4CAB6, 0xFF6B665B);
            g.fill(x + 1, y + 1, x + 1 + fuellung, y + 2, ARGB.color(150, 0xA39D90)); // Glanzlinie
        }
    }

    /** Knopf mit abgeschrägten Ecken, Rand und Markierung für hervorgehoben/gewählt. */
    static void knopf(GuiGraphicsExtractor g, int x, int y, int breite, int hoehe,
                      boolean aktiv, boolean hervor, boolean gewaehlt) {
        // The 3-pixel chamfer on each side needs at least 7 pixels to leave an interior.
        if (breite < 7 || hoehe < 7) return; // zu klein zum Zeichnen
        // Priority order: inactive beats selected, which beats hovered, which beats normal; the
        // same order chooses unten and rand.
        int oben = !aktiv ? 0xFF1E1C19 : gewaehlt ? 0xFF555149 : hervor ? 0xFF4A473F : 0xFF32302B;
        int unten = !aktiv ? 0xFF0F0F0D : gewaehlt ? 0xFF2C2A25 : hervor ? 0xFF252420 : 0xFF171613;
        int rand = !aktiv ? 0xFF3B3934 : gewaehlt ? 0xFFE2DACA : hervor ? 0xFFD4CAB6 : 0xFF656157;
        // abgeschrägte Platte: Diagonalecken
        g.fillGradient(x + 3, y, x + breite - 3, y + hoehe, oben, unten);
        // Three overlapping gradients with different insets build an octagonal plate whose corners
        // are cut off diagonally.
        g.fillGradient(x + 1, y + 1, x + breite - 1, y + hoehe - 1, oben, unten);
        g.fillGradient(x, y + 3, x + breite, y + hoehe - 3, oben, unten);
        // Surface opacity is 0x37 when inactive, 0xD7 for a plain button and 0xE6 when hovered or
        // selected.
        materialFlaeche(g, x + 3, y + 2, breite - 6, hoehe - 4, !aktiv ? 0x37 : (!gewaehlt && !hervor) ? 0xD7 : 0xE6);
        g.fillGradient(x + 3, y + 3, x + breite - 3, y + hoehe - 3,
                (oben & 0xFFFFFF) | 0x48000000, (unten & 0xFFFFFF) | 0x80000000);
        int rechts = x + breite, unterhalb = y + hoehe;
        // The border is drawn as eight short segments that follow the chamfered outline.
        g.fill(x + 3, y, rechts - 3, y + 1, rand);
        g.fill(x + 1, y + 1, x + 3, y + 2, rand);
        g.fill(rechts - 3, y + 1, rechts - 1, y + 2, rand);
        g.fill(x, y + 3, x + 1, unterhalb - 3, rand);
        g.fill(rechts - 1, y + 3, rechts, unterhalb - 3, rand);
        g.fill(x + 1, unterhalb - 2, x + 3, unterhalb - 1, rand);
        g.fill(rechts - 3, unterhalb - 2, rechts - 1, unterhalb - 1, rand);
        g.fill(x + 3, unterhalb - 1, rechts - 3, unterhalb, rand);
        g.fill(x + 4, y + 1, rechts - 4, y + 2, 0x80827D73);            // Glanzkante oben
        g.fill(x + 4, unterhalb - 2, rechts - 4, unterhalb - 1, 0xC0090908);
        // Selected draws a bar at the left edge. Hovered draws an underline of breite / 3, limited
        // to 4..12 (breite 60 gives 12, breite 21 gives 7).
        if (gewaehlt) {
            g.fill(x + 1, y + 4, x + 3, unterhalb - 4, 0xFFE2DACA);
            g.fill(x + 3, y + 3, x + 4, y + 5, 0xFFD4CAB6);
        } else if (aktiv && hervor) {
            int sitz = Math.max(4, Math.min(12, breite / 3));
            g.fill(x + 4, unterhalb - 2, x + 4 + sitz, unterhalb - 1, 0xFFD4CAB6);
        }
        // The arrow needs at least 16 pixels of width, so it does not overlap the underline and
        // chamfer.
        if (aktiv && hervor && breite >= 16) {
            // Pfeil am rechten Rand
            g.fill(rechts - 4, y + hoehe / 2 - 2, rechts - 3, y + hoehe / 2 + 2, 0xFFE2DACA);
            g.fill(rechts - 3, y + hoehe / 2 - 1, rechts - 2, y + hoehe / 2 + 1, 0xFFE2DACA);
        }
    }

    /** Beschriftungsfarbe eines Knopfs gemäß Zustand. */
    static int knopfText(boolean aktiv, boolean hervor) {
        // Returns the same values as AUS, TEXT and KNOPF_TEXT_LEISE.
        return !aktiv ? 0xFF999488 : hervor ? 0xFFE8E2D6 : 0xFFA49E93;
    }

    /**
     * Integer hash made of xor-shift and multiply rounds, so neighbouring inputs give unrelated
     * bit patterns; used only for the stroke seeds.
     */
    private static int mix(int x) {
        x = (x ^ (x >>> 16)) * 0x7feb352d;
        x = (x ^ (x >>> 15)) * 0x846ca68b;
        return x ^ (x >>> 16);
    }
}
