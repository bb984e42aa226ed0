package de.calsator.leistung.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Fasst aufeinanderfolgende, waagrecht lückenlos aneinanderliegende
 * 1×1-Füllungen derselben deckenden Farbe auf demselben Ziel zu einem
 * einzigen {@code fill}-Aufruf zusammen. Alle anderen Füllungen werden
 * unverändert durchgereicht, nachdem ein offener Lauf gezeichnet wurde.
 */
public final class Glyphen {
    /**
     * Only one run is open at a time, for one target, one row and one colour.
     */
    private static boolean offen;
    private static GuiGraphics ziel;
    private static Operation<Void> fill;
    private static int x0, x1, y, farbe;

    private Glyphen() {
    }

    /** Setzt den Zustand zurück und verwirft einen offenen Lauf, ohne ihn zu zeichnen. */
    public static void anfang() {
        // Clearing ziel and fill drops the references held from the last frame.
        offen = false;
        ziel = null;
        fill = null;
    }

    public static void punkt(GuiGraphics grafik, int links, int oben, int rechts, int unten,
            int argb, Operation<Void> original) {
        // A run only takes exactly 1×1 fills with alpha 255. The extra > checks reject the
        // overflow case where links is Integer.MAX_VALUE and links + 1 wraps around.
        boolean klein = rechts == links + 1 && rechts > links && unten == oben + 1 && unten > oben
                && (argb >>> 24) == 255;
        // A fill extends the run only when it starts exactly at the current right edge. Example:
        // fills at x 4–5, 5–6 and 6–7 in one row become a single fill from 4 to 7.
        if (offen && klein && grafik == ziel && oben == y && links == x1
                && argb == farbe) {
            x1 = rechts;
            return;
        }
        // An open run is drawn before any other fill, so drawing order stays the same.
        schliesse();
        if (klein) {
            offen = true;
            ziel = grafik;
            fill = original;
            x0 = links;
            x1 = rechts;
            y = oben;
            farbe = argb;
        } else {
            original.call(grafik, links, oben, rechts, unten, argb);
        }
    }

    /**
     * Zeichnet einen offenen Lauf als ein einziges Rechteck der Höhe 1.
     */
    public static void schliesse() {
        if (!offen) {
            return;
        }
        // State is cleared before the call, so a fill reached from inside o.call sees no open run.
        offen = false;
        GuiGraphics g = ziel;
        Operation<Void> o = fill;
        ziel = null;
        fill = null;
        // This is reached only for runs of at least two pixels.
        if (x1 - x0 > 1) {
            Aktiv.melde(3);
        }
        o.call(g, x0, y, x1, y + 1, farbe);
    }
}
