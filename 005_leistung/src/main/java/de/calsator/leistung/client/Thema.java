/*
 * Supplies the UI's shared ARGB colours and drawing helpers for backgrounds, the logo, panels,
 * progress bars and buttons. Text styling, panels and surface material go through ThemaBruecke
 * only after da() has confirmed the theme mod and its class are present. Every bridge call falls
 * back to plain drawing, or to the raw component, when it throws. The image helpers first call
 * texturenPruefen(), which caches whether each texture resource exists and refreshes that cache
 * when the resource manager or its pack list changes. All of this state is static and
 * unsynchronised.
 */
package de.calsator.leistung.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import java.util.List;

/**
 * Farben, Bilder und Zeichenhilfen der Oberflaeche. Ist DTCs Thema geladen, wird es ueber
 * {@link ThemaBruecke} benutzt, sonst zeichnet diese Klasse einen eigenen Ausweich.
 */
final class Thema {

    static final int TEXT = 0xFFE8E2D6; // warmer Knochenton hoher Helligkeit
    /**
     * Opaque ARGB constants with alpha 0xFF: leiste() uses LEERE, KANTE and SIGNAL, knopf() marks
     * hover and press with SIGNAL and SIGNAL_HELL, and knopfText() picks among TEXT, AUS and
     * KNOPF_TEXT_LEISE.
     */
    static final int LEISE = 0xFFB9B2A3;
    static final int SIGNAL = 0xFFD4CAB6;
    static final int SIGNAL_HELL = 0xFFE2DACA;
    static final int KANTE = 0xFF66635B;
    static final int KANTE_DUNKEL = 0xFF2F2D28;
    static final int KANTE_HELL = 0xFFA39D90;
    static final int LEERE = 0xFF0C0C0B;
    static final int AUS = 0xFF999488;
    static final int KNOPF_TEXT_LEISE = 0xFFA49E93;
    /**
     * Each texture is looked up by texturenPruefen() and drawn only when present, so a missing
     * image switches to the drawn fallbacks.
     */
    private static final ResourceLocation HINTERGRUND =
            ResourceLocation.fromNamespaceAndPath(
                    "b7_survival", "textures/gui/backdrops/loading_wasteland_crossroads.png");
    private static final ResourceLocation VIGNETTE =
            ResourceLocation.fromNamespaceAndPath(
                    "b7_survival", "textures/gui/backdrops/shell_vignette.png");
    private static final ResourceLocation LOGO =
            ResourceLocation.fromNamespaceAndPath(
                    "b7_survival", "textures/gui/branding/block_7_logo_v1.png");

    /**
     * Tri-state cache for da(): null means not yet checked. Once set it is never reset, so a
     * failed check stays false for as long as the class is loaded.
     */
    private static Boolean da;
    /**
     * Resource manager and pack list that the three flags below were last computed for. Both start
     * null, so the first texturenPruefen() call always runs the lookups.
     */
    private static ResourceManager geprueft;
    private static List<PackResources> geprueftePacks;
    /**
     * Whether HINTERGRUND, VIGNETTE and LOGO resolve in geprueft; each stays false until the first
     * check.
     */
    private static boolean hgDa;
    private static boolean vignetteDa;
    private static boolean logoDa;

    private Thema() {
    }

    /** {@code true}, wenn DTCs Material-Kit geladen werden darf. Reflexion einmalig gecacht. */
    static boolean da() {
        // The check runs once and needs both the mod id to be loaded and the theme class to be
        // resolvable. Class.forName with initialize=false loads the class without running its
        // static initialiser, and catching Throwable also turns linkage errors into false.
        if (da == null) {
            boolean geladen = false;
            try {
                // Ohne DTC existiert PostApocalypticUiTheme gar nicht; daher hier einmal pruefen,
                // bevor die Bruecke benutzt wird.
                geladen = ModList.get() != null && ModList.get().isLoaded("b7_survival");
                if (geladen) {
                    Class.forName("com.ixnovik.survival.client.PostApocalypticUiTheme", false,
                            Thema.class.getClassLoader());
                }
            } catch (Throwable e) {
                geladen = false;
            }
            da = geladen;
        }
        return da;
    }

    // --- Bilder (vorhanden -> benutzen, sonst Ausweich; nach Resource-Reload neu pruefen) ------

    private static void texturenPruefen() {
        // Runs before every image draw, so the comparison below limits the per-frame cost to
        // listing the packs. A reload that swaps the manager or its packs makes the next call
        // re-test all three images.
        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
        List<PackResources> packs = resourceManager.listPacks().toList();
        // Compared by identity: the three lookups run again only when the resource manager
        // instance or its opened packs differ from the last ones checked (a reload reopens them).
        if (resourceManager == geprueft && packs.equals(geprueftePacks)) return;
        geprueft = resourceManager;
        geprueftePacks = packs;
        hgDa = resourceManager.getResource(HINTERGRUND).isPresent();
        vignetteDa = resourceManager.getResource(VIGNETTE).isPresent();
        logoDa = resourceManager.getResource(LOGO).isPresent();
    }

    // --- Schrift (DTC-Heading/Body; bei Fehler Roh-Bauteil) -----------------------------------

    static Component kopf(Component roh) {
        // Heading style comes from the bridge. Any Throwable, including a class that fails to
        // link, returns roh unchanged, and so does an unavailable theme.
        if (da()) {
            try {
                return ThemaBruecke.kopf(roh);
            } catch (Throwable e) {
                return roh;
            }
        }
        return roh;
    }

    static Component text(Component roh) {
        if (da()) {
            try {
                return ThemaBruecke.text(roh);
            } catch (Throwable e) {
                return roh;
            }
        }
        return roh;
    }

    /**
     * Wraps a plain string as a literal component so it gets the same body styling and the same
     * fallback.
     */
    static Component text(String roh) {
        return text(Component.literal(roh));
    }

    // --- Hintergrund ---------------------------------------------------------------------------

    /**
     * Zeichnet das Hintergrundbild randfuellend (Cover), langsam pulsierend und leicht mit der
     * Maus verschoben. Ohne das Bild faellt ein eigener Verlauf ein, damit die Flaeche nie leer
     * bleibt.
     */
    static void hintergrund(GuiGraphics graphics, int breite, int hoehe, int mausX, int mausY) {
        // Refreshes the image flags first, so a resource reload is picked up in the same frame.
        texturenPruefen();
        if (hgDa) {
            int texBreite = 1600;
            int texHoehe = 900;
            // Breathing zoom: a sine with a 48-second period keeps puls between 1.010 and 1.060,
            // so the cover image is always slightly larger than the screen.
            float puls = 1.035f + 0.025f
                    * (float) Math.sin((Util.getMillis() / 1000.0) * Math.PI * 2.0 / 48.0);
            // Cover scale: the larger of the two ratios fills both axes. Example: at 854x480 with
            // puls 1.035, max(0.534, 0.533) * 1.035 gives about 0.552. The image is then about
            // 884x497, so versatzX is about -30 and versatzY about -17.
            float faktor = Math.max((float) breite / texBreite, (float) hoehe / texHoehe) * puls;
            float versatzX = breite - texBreite * faktor;
            float versatzY = hoehe - texHoehe * faktor;
            // Maps the mouse to -1..1 measured from the screen centre; Math.max(1f, ...) avoids a
            // division by zero on a zero-sized screen.
            float anteilX = Mth.clamp((mausX - breite * 0.5f) / Math.max(1f, breite * 0.5f), -1f, 1f);
            float anteilY = Mth.clamp((mausY - hoehe * 0.5f) / Math.max(1f, hoehe * 0.5f), -1f, 1f);
            // Keeping pushPose/popPose in try/finally stops the translate and scale from leaking
            // into later draws, even if blit throws.
            graphics.pose().pushPose();
            try {
                // With the mouse at the centre the image is shifted by half the overflow, so it is
                // centred. At the right edge (anteilX 1) only 0.32 of the overflow is used, e.g.
                // -9.6 instead of -15 in the example above. The factor stays between 0.32 and
                // 0.68, so the image drifts with the mouse but never uncovers an edge.
                graphics.pose().translate(
                        versatzX * (0.5f - 0.18f * anteilX),
                        versatzY * (0.5f - 0.18f * anteilY),
                        0f);
                graphics.pose().scale(faktor, faktor, 1f);
                graphics.blit(HINTERGRUND, 0, 0, texBreite, texHoehe,
                        0, 0, texBreite, texHoehe, texBreite, texHoehe);
            } finally {
                graphics.pose().popPose();
            }
            // The vignette's 640x360 source is stretched over the whole screen. Blending is on so
            // its transparency applies, and it is switched off again afterwards.
            if (vignetteDa) {
                RenderSystem.enableBlend();
                graphics.blit(VIGNETTE, 0, 0, breite, hoehe, 0, 0, 640, 360, 640, 360);
                RenderSystem.disableBlend();
            }
            // This translucent gradient darkens the bottom of the screen more than the top, with
            // alpha rising from 0x1A to 0x70.
            graphics.fillGradient(0, 0, breite, hoehe, 0x1A10100E, 0x70100F0D);
        } else {
            // Fallback: an opaque gradient, then the material layer (which draws nothing without
            // the theme), then a darker translucent overlay.
            graphics.fillGradient(0, 0, breite, hoehe, 0xFF2A2924, 0xFF0E0D0C);
            materialFlaeche(graphics, 0, 0, breite, hoehe, 88);
            graphics.fillGradient(0, 0, breite, hoehe, 0x4510100E, 0xA0100F0D);
        }
        // Six drifting specks; zeit advances about 24 steps per second (1000 / 42).
        long zeit = Util.getMillis() / 42L;
        // Both bounds are at least 1, so floorMod never gets a zero divisor on tiny screens.
        int maxX = Math.max(1, breite - 24);
        int maxY = Math.max(1, hoehe - 48);
        for (int n = 0; n < 6; n++) {
            // Each speck gets a fixed scrambled seed, so its base position stays the same across
            // frames and only zeit moves it.
            int wert = mix(463_788 + n * 85_906_033);
            // floorMod keeps x within 12..11+maxX, even after the int cast wraps. Odd n move twice
            // as fast horizontally, and vertical speed is zeit divided by 2, 3 or 4.
            int x = 12 + Math.floorMod(wert + (int) (zeit * (1 + (n & 1))), maxX);
            int y = 24 + Math.floorMod((wert >>> 8) + (int) (zeit / (2 + (n % 3))), maxY);
            // Specks are 1 pixel tall and 5 to 8 pixels wide, clipped so they end two pixels
            // before the right edge.
            graphics.fill(x, y, Math.min(breite - 2, x + 5 + (n & 3)), y + 1, 0x3AAAA396);
        }
    }

    // --- Logo ----------------------------------------------------------------------------------

    /** Zeichnet die B|7-Bildmarke; false nur, wenn die PNG-Ressource fehlt. */
    static boolean logo(GuiGraphics graphics, int x, int y, int w, int h) {
        // The whole 2172x724 source is stretched into w by h. No aspect ratio is enforced, so any
        // w:h other than 3:1 distorts the image.
        texturenPruefen();
        if (!logoDa) {
            return false;
        }
        RenderSystem.enableBlend();
        graphics.blit(LOGO, x, y, w, h, 0, 0, 2172, 724, 2172, 724);
        RenderSystem.disableBlend();
        return true;
    }

    // --- Paneel / Leiste / Knopf (Bruecke mit Ausweichzeichnung) -------------------------------

    static void tafel(GuiGraphics graphics, int x, int y, int w, int h, boolean aktiv) {
        // The bridge panel replaces the whole fallback. Because the return sits inside the try,
        // the layers below run only when the theme is missing or the call throws.
        if (da()) {
            try {
                ThemaBruecke.materialPanel(graphics, x, y, w, h, aktiv);
                return;
            } catch (Throwable e) {
                // Ausweichzeichnung unten.
            }
        }
        // Schicht 1: weicher Schattenrand (Tafelanhebung), nur bei aktiver Tafel.
        if (aktiv) {
            // The shadow is offset 3 right and 4 down and drawn first, so the body covers all of
            // it except its right and bottom strips.
            graphics.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0x78040403);
        }
        // Schicht 2: festes dunkles Gehaeuse mit Innenverlauf.
        graphics.fill(x, y, x + w, y + h, 0xFF1B1A17);
        // The inner gradient is inset 4 pixels; an active panel starts lighter and less opaque
        // than an inactive one.
        graphics.fillGradient(x + 4, y + 4, x + w - 4, y + h - 4,
                aktiv ? 0xB8201F1C : 0xC011110F,
                0xDF100F0E);
        // Schicht 3: helle Oberkante und linke Kante, dunkle untere und rechte Randlinie.
        graphics.fill(x, y, x + w, y + 1, aktiv ? 0xFF827E73 : 0xFF59564F);
        graphics.fill(x, y + 1, x + 1, y + h, 0xFF47443E);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFF070706);
        graphics.fill(x + w - 1, y, x + w, y + h, 0xFF070706);
    }

    /** DTCs 3D-Oberflaechenmaterial ueber einer bereits gemalten Tafel/Leiste (Reflexion). */
    static void materialFlaeche(GuiGraphics graphics, int x, int y, int w, int h, int deckkraft) {
        // There is no fallback drawing here. Without the theme, or on failure, nothing is drawn,
        // so the surface underneath must already be readable.
        if (da()) {
            try {
                ThemaBruecke.materialFlaeche(graphics, x, y, w, h, deckkraft);
            } catch (Throwable e) {
                // Ausweichtafel bleibt ohne Material lesbar.
            }
        }
    }

    static void leiste(GuiGraphics graphics, int x, int y, int w, int h, double anteil) {
        // festes dunkles Innenfeld mit durchgehender Tafelkante
        graphics.fill(x, y, x + w, y + h, LEERE);
        graphics.renderOutline(x, y, w, h, KANTE);
        // The fill spans the inner w-2 pixels, scaled by anteil clamped to 0..1. Example: w 102
        // with anteil 0.5 gives 50 pixels, and anteil 1.5 gives 100. A zero width skips both
        // fills.
        int fuellBreite = (int) Math.round((w - 2) * Mth.clamp(anteil, 0.0, 1.0));
        if (fuellBreite > 0) {
            graphics.fillGradient(x + 1, y + 1, x + 1 + fuellBreite, y + h - 1,
                    SIGNAL, 0xFF6B665B);
            // Draws a one-pixel highlight on the top row of the fill, using KANTE_HELL's RGB at
            // alpha 150.
            graphics.fill(x + 1, y + 1, x + 1 + fuellBreite, y + 2,
                    FastColor.ARGB32.color(150, 0xA39D90));
        }
    }

    /**
     * Zeichnet eine Knopfflaeche mit abgeschraegten Ecken, Kante und Markierungen fuer Hover
     * und Druck.
     */
    static void knopf(GuiGraphics graphics, int x, int y, int w, int h,
            boolean aktiv, boolean hover, boolean gedrueckt) {
        // The x+3 and rechts-3 insets and the 3-pixel corner steps need w and h of at least 7 to
        // leave a non-empty middle.
        if (w < 7 || h < 7) {
            return; // zu klein fuer die Kontur
        }
        // State precedence is disabled, then pressed, then hover, then idle, so a disabled button
        // ignores hover and press.
        int rand = !aktiv ? 0xFF1E1C19
                : gedrueckt ? 0xFF555149
                : hover ? 0xFF4A473F
                : 0xFF32302B;
        int fuell = !aktiv ? 0xFF0F0F0D
                : gedrueckt ? 0xFF2C2A25
                : hover ? 0xFF252420
                : 0xFF171613;
        // feste Gefasskonturen mit abgeschraegten Ecken
        graphics.fillGradient(x + 3, y, x + w - 3, y + h, rand, fuell);
        // Three overlapping gradients, inset 3/1/0 horizontally and 0/1/3 vertically, build an
        // octagon with cut-off corners.
        graphics.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, rand, fuell);
        graphics.fillGradient(x, y + 3, x + w, y + h - 3, rand, fuell);
        // Material opacity follows the state: 55 when disabled, 230 when pressed or hovered, 215
        // when idle. Without the theme this draws nothing.
        materialFlaeche(graphics, x + 3, y + 2, w - 6, h - 4,
                !aktiv ? 55 : (gedrueckt || hover) ? 230 : 215);
        // The same colours with their alpha replaced (0x48 at the top, 0x80 at the bottom) tint
        // the material, so the state colour still shows through.
        graphics.fillGradient(x + 3, y + 3, x + w - 3, y + h - 3,
                (rand & 0x00FFFFFF) | 0x48000000, (fuell & 0x00FFFFFF) | 0x80000000);
        int rechts = x + w;
        int unten = y + h;
        int kante = !aktiv ? 0xFF3B3934
                : gedrueckt ? SIGNAL_HELL
                : hover ? SIGNAL
                : 0xFF656157;
        // Eight fills trace the octagon outline: top and bottom rows inset 3, short diagonal steps
        // at each corner, and side columns from y+3 to unten-3.
        graphics.fill(x + 3, y, rechts - 3, y + 1, kante);
        graphics.fill(x + 1, y + 1, x + 3, y + 2, kante);
        graphics.fill(rechts - 3, y + 1, rechts - 1, y + 2, kante);
        graphics.fill(x, y + 3, x + 1, unten - 3, kante);
        graphics.fill(rechts - 1, y + 3, rechts, unten - 3, kante);
        graphics.fill(x + 1, unten - 2, x + 3, unten - 1, kante);
        graphics.fill(rechts - 3, unten - 2, rechts - 1, unten - 1, kante);
        graphics.fill(x + 3, unten - 1, rechts - 3, unten, kante);
        // Inner bevel: a light line just under the top edge and a dark line just above the bottom
        // edge.
        graphics.fill(x + 4, y + 1, rechts - 4, y + 2, 0x80827D73);
        graphics.fill(x + 4, unten - 2, rechts - 4, unten - 1, 0xC0090908);
        if (gedrueckt) {
            graphics.fill(x + 1, y + 4, x + 3, unten - 4, SIGNAL_HELL);
            graphics.fill(x + 3, y + 3, x + 4, y + 5, SIGNAL);
        } else if (aktiv && hover) {
            // The hover underline length is w/3 kept within 4..12, e.g. w 24 gives 8 and w 60
            // gives 12; it is drawn over the dark bevel line.
            graphics.fill(x + 4, unten - 2, x + 4 + Math.max(4, Math.min(12, w / 3)), unten - 1, SIGNAL);
        }
        // Draws a two-column arrow tip at the right, centred on h/2, only when the button is at
        // least 16 wide.
        if (aktiv && hover && w >= 16) {
            graphics.fill(rechts - 4, y + h / 2 - 2, rechts - 3, y + h / 2 + 2, SIGNAL_HELL);
            graphics.fill(rechts - 3, y + h / 2 - 1, rechts - 2, y + h / 2 + 1, SIGNAL_HELL);
        }
    }

    /** Knopftextfarbe: ausgeschaltet, hervorgehoben oder leise. */
    static int knopfText(boolean aktiv, boolean hervor) {
        if (!aktiv) return AUS;
        if (hervor) return TEXT;
        return KNOPF_TEXT_LEISE;
    }

    /**
     * Integer bit mixer built from xor-shifts and multiplications, so nearby inputs give unrelated
     * outputs; here it only seeds the specks in hintergrund().
     */
    private static int mix(int i) {
        int erste = (i ^ (i >>> 16)) * 0x7feb352d;
        int zweite = (erste ^ (erste >>> 15)) * 0x846ca68b;
        return zweite ^ (zweite >>> 16);
    }
}
