/*
 * Computes the layout of a preloading screen, draws it, and maps mouse clicks onto it.
 * `Zustand.jetzt` takes a snapshot of the static fields of `Vorbereitung`, `Restzeit` and
 * `Prolog`. `raster` then picks the first layout stage whose height fits the screen and places
 * every rectangle. `zeichne` and `klick` each recompute that raster from the same width, height
 * and state, so the drawn buttons and the click areas stay identical. Rectangles are int arrays
 * {x, y, width, height}, and null means the element is absent. Small helpers cut text with an
 * ellipsis and format seconds as m:ss.
 */
package de.calsator.leistung.client;

import de.calsator.leistung.Vorbereitung;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Die Vorlade-Oberfläche.
 *
 * Layout und Klickflächen leben in {@link #raster}: zeichnen und treffen
 * lesen dieselben Rechtecke.
 */
public final class Oberflaeche {

    /** Innenabstand der Tafel. */
    private static final int PAD = 12;
    /**
     * Height of one wrapped text line. `raster`, `hoehe`, `karteHoehe` and `zeichne` all step by
     * it, so changing it moves layout and drawing together.
     */
    private static final int ZEILE = 11;

    /** Was ein Klick auslöst. */
    public enum Aktion { NICHTS, MIT_PROLOG, OHNE_PROLOG, BETRETEN }

    /**
     * Der sichtbare Stand.
     *
     * @param restGemessen ob dieser Rest aus Messwerten stammt
     */
    public record Zustand(Vorbereitung.Phase phase, int gesamt, int fertig,
                          int radius, double sekundenVergangen, double restSekunden,
                          boolean restGemessen, boolean prologDa, Boolean prologWahl) {

        /** Darf der Spieler die Welt betreten? */
        public boolean bereit() {
            // A null `prologWahl` means no choice has been made yet. Once a prolog exists, both
            // TRUE and FALSE count as chosen, and only then can `klick` return BETRETEN.
            return phase == Vorbereitung.Phase.FERTIG && (!prologDa || prologWahl != null);
        }

        /**
         * Den aktuellen Zustand ablesen: ist die Frist beim Erzeugen um mehr
         * als zehn Sekunden überschritten, gilt die Vorbereitung als fertig.
         */
        static Zustand jetzt() {
            // Example: with fristNs = 5e9 and jetzt = 16e9 the overrun is 11e9 ns, above 1e10, so
            // FERTIG is shown although `Vorbereitung` still reports ERZEUGEN. A fristNs of zero
            // skips this check.
            var phase = Vorbereitung.phase;
            long jetzt = System.nanoTime();
            if (phase == Vorbereitung.Phase.ERZEUGEN && Vorbereitung.fristNs != 0
                    && jetzt - Vorbereitung.fristNs > 10_000_000_000L) {
                phase = Vorbereitung.Phase.FERTIG;
            }
            long start = Vorbereitung.startNs;
            // Once finished, the elapsed time stops growing. It ends at fertigNs if set, otherwise
            // at the earlier of now and the deadline, which is the deadline itself when FERTIG was
            // forced above.
            long ende = phase == Vorbereitung.Phase.FERTIG
                    ? (Vorbereitung.fertigNs != 0 ? Vorbereitung.fertigNs
                            : Math.min(jetzt, Vorbereitung.fristNs))
                    : jetzt;
            // Called before `anzeigen` and `gemessen` with the same timestamp, so both reads below
            // refer to one instant.
            Restzeit.messen(jetzt);
            // Elapsed seconds stay 0 while startNs is still zero.
            return new Zustand(phase, Vorbereitung.gesamt, Vorbereitung.fertig,
                    Vorbereitung.radius,
                    start == 0 ? 0 : (ende - start) / 1e9,
                    Restzeit.anzeigen(jetzt), Restzeit.gemessen(jetzt),
                    Prolog.vorhanden(), Prolog.gewaehlt());
        }
    }

    /**
     * Drei Layout-Stufen; die Oberfläche fällt auf die nächste, wenn die
     * Höhe nicht reicht.
     */
    private enum Stufe { VOLL, KOMPAKT, MINI }

    /**
     * Das Tafel-Raster: jedes Rechteck, das gezeichnet oder getroffen wird.
     * Einmal gerechnet, von zwei Seiten gelesen.
     */
    record Raster(Stufe stufe,
            int px, int py, int pw, int ph,
            int[] logo,
            int kopfY, int kopfH, float titelSkala,
            int unterY, java.util.List<net.minecraft.util.FormattedCharSequence> unter,
            int zeitY, float zeitSkala, int unterzeileY,
            int leisteY, int schritteY,
            int karteY, int karteH,
            java.util.List<net.minecraft.util.FormattedCharSequence> karteText,
            int[] mit, int[] ohne, int[] betreten) {}

    /**
     * Das Raster. Die Stufe fällt, bis die Tafel samt Logo in die Höhe passt.
     */
    static Raster raster(int breite, int hoehe, Zustand z) {
        Font font = Minecraft.getInstance().font;
        // The panel is the screen width minus 16, capped at 440. Example: breite 300 gives pw 284
        // and inhaltB 260, so breit is true. Breite 250 gives inhaltB 210, and the prolog buttons
        // are stacked unless the stage is MINI.
        int pw = Math.min(breite - 16, 440);
        int inhaltB = pw - 2 * PAD;
        boolean breit = inhaltB >= 250;

        // Umbruch einmal hier: Stufe 1 und 2 teilen sich ihn
        java.util.List<net.minecraft.util.FormattedCharSequence> unterLang =
                font.split(Thema.text(Component.translatable(z.phase() == Vorbereitung.Phase.FERTIG
                        ? "b7_leistung.vorb.unter_fertig" : "b7_leistung.vorb.unter")), inhaltB);
        // Wrapped 16 pixels narrower because card text is indented 8 pixels on each side of the
        // card.
        java.util.List<net.minecraft.util.FormattedCharSequence> prologLang =
                font.split(Thema.text(Component.translatable("b7_leistung.vorb.prolog_text")), inhaltB - 16);

        Stufe stufe = Stufe.VOLL;
        java.util.List<net.minecraft.util.FormattedCharSequence> unter = unterLang;
        java.util.List<net.minecraft.util.FormattedCharSequence> karteText = prologLang;
        int ph = 0;
        int logoGroesse = 0;
        // Tries VOLL, KOMPAKT, MINI in order and stops at the first that fits. VOLL keeps the
        // subtitle and all prolog lines, KOMPAKT drops the subtitle and keeps two prolog lines,
        // MINI drops both. If nothing fits, the MINI values from the last pass remain.
        for (Stufe s : Stufe.values()) {
            stufe = s;
            unter = s == Stufe.VOLL ? unterLang : java.util.List.of();
            karteText = s == Stufe.VOLL ? prologLang
                    : s == Stufe.KOMPAKT ? prologLang.subList(0, Math.min(2, prologLang.size()))
                    : java.util.List.of();
            ph = hoehe(s, unter.size(), z.prologDa(), karteText.size(), breit);
            // Das Logo nur bei Stufe VOLL und nur, wenn genug Höhe frei ist
            logoGroesse = s == Stufe.VOLL ? Math.max(0, Math.min(56, (hoehe - ph - 24) / 2)) : 0;
            if (logoGroesse < 24) logoGroesse = 0;
            // The panel, plus the logo and its 10-pixel gap, must fit into the height minus an
            // 8-pixel margin.
            if (ph + (logoGroesse > 0 ? logoGroesse + 10 : 0) <= hoehe - 8) break;
        }

        // Der ganze Block mittig
        int blockH = ph + (logoGroesse > 0 ? logoGroesse + 10 : 0);
        // The top never goes above y = 4, even when the block is taller than the screen.
        int by = Math.max(4, (hoehe - blockH) / 2);
        int[] logo = null;
        if (logoGroesse > 0) {
            // The logo is three times as wide as it is tall and centred on the screen, not on the
            // panel.
            int logoW = logoGroesse * 3, logoX = (breite - logoW) / 2;
            logo = new int[] {logoX, by, logoW, logoGroesse};
            by += logoGroesse + 10;
        }
        int px = (breite - pw) / 2, py = by;

        // These y steps must match `hoehe` term by term. Otherwise ph no longer matches the
        // content, and the stage choice and panel background drift from what is drawn.
        int y = py + (stufe == Stufe.MINI ? 6 : 8);
        int kopfH = stufe == Stufe.MINI ? 16 : 22;
        int kopfY = y; y += kopfH + (stufe == Stufe.MINI ? 5 : 8);
        int unterY = y; y += unter.size() * ZEILE + (unter.isEmpty() ? 0 : 6);
        float zeitSkala = stufe == Stufe.VOLL ? 2.5F : stufe == Stufe.KOMPAKT ? 2.0F : 1.5F;
        // The time text is 9 pixels tall times the scale, rounded. For VOLL, 22.5 rounds to 23.
        int zeitY = y; y += Math.round(9 * zeitSkala) + 3;
        int unterzeileY = y;
        y += 9 + 5;
        int leisteY = y; y += 8 + (stufe == Stufe.MINI ? 6 : 9);
        // VOLL reserves three 12-pixel step rows; the other stages reserve a single row.
        int schritteY = y; y += (stufe == Stufe.VOLL ? 3 : 1) * 12 + (stufe == Stufe.MINI ? 2 : 6);

        // Prolog-Karte mit ihren beiden Wahlknöpfen am unteren Rand
        int karteY = y, karteH = 0;
        int[] mit = null, ohne = null;
        int knopfH = stufe == Stufe.MINI ? 18 : 20;
        if (z.prologDa()) {
            // Buttons sit side by side when breit or MINI, otherwise stacked. Either way they are
            // anchored 8 pixels above the card's lower edge.
            karteH = karteHoehe(stufe, karteText.size(), breit || stufe == Stufe.MINI);
            int kx = px + PAD + 8, ky = karteY + karteH - 8
                    - (breit || stufe == Stufe.MINI ? knopfH : 2 * knopfH + 4);
            if (breit || stufe == Stufe.MINI) {
                // Each side-by-side button gets half the card interior minus a 6-pixel gap, and
                // the second takes the remainder. Example: inhaltB 261 gives 239 free pixels, so
                // the widths are 119 and 120.
                int bb = (inhaltB - 16 - 6) / 2;
                mit = new int[] {kx, ky, bb, knopfH};
                ohne = new int[] {kx + bb + 6, ky, inhaltB - 16 - bb - 6, knopfH};
            } else {
                mit = new int[] {kx, ky, inhaltB - 16, knopfH};
                ohne = new int[] {kx, ky + knopfH + 4, inhaltB - 16, knopfH};
            }
            y += karteH + (stufe == Stufe.MINI ? 5 : 8);
        }
        int starterY = y;

        // Betreten-Knopf über die ganze Inhaltsbreite
        int betreten = stufe == Stufe.MINI ? 20 : 24;
        // The title scale is fixed at 1.0. The enter button starts right after the card, or after
        // the steps when there is no prolog.
        return new Raster(stufe, px, py, pw, ph, logo, kopfY, kopfH, 1.0F,
                unterY, unter, zeitY, zeitSkala, unterzeileY, leisteY, schritteY,
                karteY, karteH, karteText, mit, ohne,
                new int[] {px + PAD, starterY, inhaltB, betreten});
    }

    /**
     * Padding 8, a 13-pixel title row except in MINI (where `zeichne` draws no title), the text
     * lines plus a 4-pixel gap, the button row or rows, then padding 8. Example: KOMPAKT, 2 lines,
     * wide gives 8+13+22+4+20+8 = 75.
     */
    private static int karteHoehe(Stufe stufe, int zeilen, boolean breit) {
        int knopfH = stufe == Stufe.MINI ? 18 : 20;
        return 8 + (stufe == Stufe.MINI ? 0 : 13) + zeilen * ZEILE
                + (zeilen > 0 ? 4 : 0)
                + (breit ? knopfH : 2 * knopfH + 4)
                + 8;
    }

    /**
     * Mirrors the y steps in `raster`, then adds the enter button and bottom padding of 6 or 12.
     * Example: VOLL with 3 subtitle lines and no prolog gives 176 + 24 + 12 = 212.
     */
    private static int hoehe(Stufe stufe, int unterZeilen, boolean prolog, int prologZeilen, boolean breit) {
        Font font = Minecraft.getInstance().font;
        float zeitSkala = stufe == Stufe.VOLL ? 2.5F : stufe == Stufe.KOMPAKT ? 2.0F : 1.5F;
        int h = (stufe == Stufe.MINI ? 6 : 8) + (stufe == Stufe.MINI ? 16 : 22) + (stufe == Stufe.MINI ? 5 : 8)
                + (unterZeilen * ZEILE + (unterZeilen > 0 ? 6 : 0))
                + Math.round(9 * zeitSkala) + 3 + 9 + 5 + (8 + (stufe == Stufe.MINI ? 6 : 9))
                + (stufe == Stufe.VOLL ? 3 : 1) * 12 + (stufe == Stufe.MINI ? 2 : 6);
        if (prolog) h += karteHoehe(stufe, prologZeilen, breit || stufe == Stufe.MINI) + (stufe == Stufe.MINI ? 5 : 8);
        return h + (stufe == Stufe.MINI ? 20 : 24) + (stufe == Stufe.MINI ? 6 : 12);
    }

    /**
     * Uses half-open intervals, so the right and bottom edges are outside. A null rectangle is
     * never hit.
     */
    static boolean in(int[] r, double mx, double my) {
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /**
     * Wohin ein Klick bei {@code mausX/y} fällt. Reine Geometrie über dem
     * gleichen Raster wie {@link #zeichne}. Klicks auf den gesperrten
     * Betreten-Knopf zählen nicht.
     */
    public static Aktion klick(int breite, int hoehe, double mausX, double mausY, Zustand z) {
        // Must get the same width, height and state as the `zeichne` call, or the click areas
        // differ from what is on screen. The prolog buttons are null without a prolog, so they
        // cannot match then.
        Raster r = raster(breite, hoehe, z);
        if (in(r.mit(), mausX, mausY)) return Aktion.MIT_PROLOG;
        if (in(r.ohne(), mausX, mausY)) return Aktion.OHNE_PROLOG;
        // A click on the enter button while not ready is swallowed as NICHTS.
        if (in(r.betreten(), mausX, mausY)) return z.bereit() ? Aktion.BETRETEN : Aktion.NICHTS;
        return Aktion.NICHTS;
    }

    /** Einzeilig: zu breit, wird mit „…" gekappt. */
    static net.minecraft.util.FormattedCharSequence zeile(Font font, Component c, int breite) {
        // Text that fits is returned unchanged, without an ellipsis.
        if (font.width(c) <= breite) return c.getVisualOrderText();
        Component ellipsis = Thema.text(Component.literal("\u2026"));
        // Space for the ellipsis is reserved first. Math.max keeps the width from going negative
        // on very narrow areas.
        net.minecraft.network.chat.FormattedText kurz = font.substrByWidth(c, Math.max(0, breite - font.width(ellipsis)));
        return net.minecraft.locale.Language.getInstance().getVisualOrder(
                net.minecraft.network.chat.FormattedText.composite(kurz, ellipsis));
    }

    static void mitte(GuiGraphics g, Font font, net.minecraft.util.FormattedCharSequence s, int px, int pw, int y, int farbe) {
        // Centring uses integer halving. Text wider than pw gets a negative offset and starts left
        // of px.
        g.drawString(font, s, px + (pw - font.width(s)) / 2, y, farbe, false);
    }

    /**
     * Die ganze Tafel samt Hintergrund.
     */
    public static void zeichne(GuiGraphics g, int breite, int hoehe, int mausX, int mausY, Zustand z) {
        Font font = Minecraft.getInstance().font;
        // Drawing order matters: background, logo, panel, then contents. Later fills paint over
        // earlier ones.
        Raster R = raster(breite, hoehe, z);
        int pw = R.pw(), px = R.px(), inhaltB = pw - 2 * PAD, textX = px + PAD;
        boolean fertig = z.phase() == Vorbereitung.Phase.FERTIG;

        Thema.hintergrund(g, breite, hoehe, mausX, mausY);
        if (R.logo() != null) Thema.logo(g, R.logo()[0], R.logo()[1], R.logo()[2], R.logo()[3]);
        Thema.tafel(g, px, R.py(), pw, R.ph(), true);

        // Kopf: Pergament auf der Tafel, wie ein aufgespanntes Blatt
        Thema.tafel(g, px + 4, R.kopfY(), pw - 8, R.kopfH(), false);
        // Locale.ROOT makes the upper-casing independent of the default locale. The title is cut
        // to pw - 28.
        g.drawString(font, zeile(font, Thema.kopf(Component.literal(Component.translatable(fertig
                ? "b7_leistung.vorb.titel_fertig" : "b7_leistung.vorb.titel").getString().toUpperCase(java.util.Locale.ROOT))), pw - 28),
                textX, R.kopfY() + (R.kopfH() - 8) / 2, -1514794, false);

        int y = R.unterY();
        for (var zeile : R.unter()) {
            mitte(g, font, zeile, px, pw, y, -4607325);
            y += ZEILE;
        }

        // Die Restzeit groß, skaliert
        Component rest = Thema.kopf(Component.literal(
                rest(fertig ? 0 : z.restSekunden())));
        // The push and pop sit in try/finally so the translate and scale never leak into later
        // drawing, even if drawString throws.
        g.pose().pushPose();
        try {
            float skala = R.zeitSkala();
            g.pose().translate(px + pw / 2.0F, R.zeitY(), 0);
            g.pose().scale(skala, skala, 1);
            // Centred at x = -width/2 in unscaled units, because the scale is applied after the
            // translation.
            g.drawString(font, rest, -font.width(rest) / 2, 0, fertig ? -1910070 : -1514794, false);
        } finally {
            g.pose().popPose();
        }
        // Example: radius 3 gives 7 * 16 = 112. A negative radius is treated as 0 and gives 16.
        int flaeche = (2 * Math.max(0, z.radius()) + 1) * 16;
        mitte(g, font, zeile(font, Thema.text(fertig
                ? Component.translatable("b7_leistung.vorb.zeit_fertig", uhr(z.sekundenVergangen()), flaeche, flaeche)
                : Component.translatable(z.restGemessen() ? "b7_leistung.vorb.zeit_rest"
                        : "b7_leistung.vorb.zeit_hoechstens", uhr(z.sekundenVergangen()))), inhaltB),
                px, pw, R.unterzeileY(), -4607325);

        // Fortschrittsleiste
        Thema.leiste(g, textX, R.leisteY(), inhaltB, 8, anteil(z));

        // Drei Schritte, einer glimmt
        String[] schritte = {"b7_leistung.vorb.schritt.anlegen",
                "b7_leistung.vorb.schritt.erzeugen", "b7_leistung.vorb.schritt.bereit"};
        // ERZEUGEN maps to step 1 and FERTIG to step 2. Every other phase, ANLEGEN included, maps
        // to step 0.
        int aktiv = switch (z.phase()) { case ERZEUGEN -> 1; case FERTIG -> 2; default -> 0; };
        int sy = R.schritteY();
        // Outside VOLL only one step row fits, so the current step is shown with its position out
        // of 3.
        if (R.stufe() != Stufe.VOLL) {
            // Kompakt/Mini: nur der aktuelle Schritt in einer Zeile
            Component wo = aktiv == 1
                    ? Component.translatable(schritte[1] + "_n", z.fertig(), z.gesamt())
                    : Component.translatable(schritte[aktiv]);
            Component name = Component.translatable("b7_leistung.vorb.schritt_kurz",
                    aktiv + 1, 3, wo);
            symbol(g, textX, sy, fertig ? 2 : 1);
            g.drawString(font, zeile(font, Thema.text(name), inhaltB - 14), textX + 14, sy, -1514794, false);
        } else for (int i = 0; i < 3; i++) {
            // Rows before the active one are done, and all rows are done once finished. The active
            // row pulses only while not finished.
            boolean erledigt = i < aktiv || fertig, jetzt = i == aktiv && !fertig;
            symbol(g, textX, sy, erledigt ? 2 : jetzt ? 1 : 0);
            Component zeile = i == 1
                    ? Component.translatable(schritte[i] + "_n", z.fertig(), z.gesamt())
                    : Component.translatable(schritte[i]);
            g.drawString(font, zeile(font, Thema.text(zeile), inhaltB - 14), textX + 14, sy,
                    erledigt || jetzt ? -1514794 : -6712184, false);
            sy += 12;
        }

        // Prolog-Karte mit Titel, Text und den beiden Wahlknöpfen
        if (R.karteH() > 0) {
            int ky = R.karteY();
            Thema.tafel(g, textX, ky, inhaltB, R.karteH(), false);
            int cy = ky + 8;
            // MINI has no card title, which matches the 13 pixels `karteHoehe` leaves out.
            if (R.stufe() != Stufe.MINI) {
                g.drawString(font, zeile(font,
                        Thema.kopf(Component.translatable("b7_leistung.vorb.prolog_titel")), inhaltB - 16),
                        textX + 8, cy, -2831690, false);
                cy += 13;
            }
            for (var zeile : R.karteText()) {
                g.drawString(font, zeile, textX + 8, cy, -4607325, false);
                cy += ZEILE;
            }
            // Both prolog buttons stay active. Boolean.TRUE.equals and Boolean.FALSE.equals
            // highlight the chosen one, and a null choice highlights neither.
            starter(g, font, R.mit(), Component.translatable("b7_leistung.vorb.mit_prolog"),
                    true, Boolean.TRUE.equals(z.prologWahl()), mausX, mausY);
            starter(g, font, R.ohne(), Component.translatable("b7_leistung.vorb.ohne_prolog"),
                    true, Boolean.FALSE.equals(z.prologWahl()), mausX, mausY);
        }

        // Der Betreten-Knopf, erst aktiv, wenn alles bereit ist
        Component knopf = z.bereit() ? Component.translatable("b7_leistung.vorb.betreten")
                : fertig ? Component.translatable("b7_leistung.vorb.erst_waehlen")
                : Component.translatable("b7_leistung.vorb.warten");
        // The ready enter button shows the highlighted look until hovered; then `starter` applies
        // hover instead. While not ready it is inactive and never hovers.
        starter(g, font, R.betreten(), knopf, z.bereit(), z.bereit() && !in(R.betreten(), mausX, mausY), mausX, mausY);
    }

    /**
     * Das Kästchen vor jedem Schritt: 2 erledigt (Haken), 1 aktiv
     * (pulsierend), 0 offen.
     */
    private static void symbol(GuiGraphics g, int x, int y, int stand) {
        // The check mark is drawn as seven single-pixel fills inside the 8-pixel box.
        int s = 8;
        if (stand == 2) {
            g.fill(x, y, x + s, y + s, -2831690);
            int s2 = 0xFF1A1A17;
            g.fill(x + 1, y + 4, x + 2, y + 5, s2);
            g.fill(x + 2, y + 5, x + 3, y + 6, s2);
            g.fill(x + 3, y + 6, x + 4, y + 7, s2);
            g.fill(x + 4, y + 5, x + 5, y + 6, s2);
            g.fill(x + 5, y + 4, x + 6, y + 5, s2);
            g.fill(x + 6, y + 3, x + 7, y + 4, s2);
            g.fill(x + 6, y + 2, x + 7, y + 3, s2);
        } else if (stand == 1) {
            g.renderOutline(x, y, s, s, -1910070);
            // Pulsierende Füllung
            int glut = Math.max(0, Math.min(255, (int) (110.0 + 90.0 * Math.sin(System.currentTimeMillis() / 220.0))));
            g.fill(x + 2, y + 2, x + s - 2, y + s - 2, (glut << 24) | 0xD4CAB6);
        } else {
            g.renderOutline(x, y, s, s, -10067109);
        }
    }

    private static void starter(GuiGraphics g, Font font, int[] r, Component c,
            boolean aktiv, boolean gewaehlt, int mausX, int mausY) {
        // A null rectangle, as for prolog buttons without a prolog, draws nothing.
        if (r == null) return;
        // Inactive buttons never show hover, even under the mouse.
        boolean hover = aktiv && in(r, mausX, mausY);
        Thema.knopf(g, r[0], r[1], r[2], r[3], aktiv, hover, gewaehlt);
        var zeile = zeile(font, Thema.kopf(c), r[2] - 14);
        g.drawString(font, zeile, r[0] + (r[2] - font.width(zeile)) / 2, r[1] + (r[3] - 8) / 2,
                Thema.knopfText(aktiv, hover || gewaehlt), false);
    }

    /** 0..1 für die Leiste: bis 99 % nach Zeit, 100 % erst, wenn fertig. */
    static double anteil(Zustand z) {
        // Example: 30 s elapsed and 90 s remaining give 30/120 = 0.25. The cap at 0.99 keeps the
        // bar short of full until FERTIG.
        return switch (z.phase()) {
            case ANLEGEN, ERZEUGEN -> {
                double gesamtSek = z.sekundenVergangen() + z.restSekunden();
                // Solange die Uhr noch nichts kennt, nichts behaupten
                yield gesamtSek <= 0 ? 0
                        : Math.min(0.99, z.sekundenVergangen() / gesamtSek);
            }
            case FERTIG -> 1;
            default -> 0;
        };
    }

    /** Vergangene Zeit als m:ss, abgerundet. */
    static String uhr(double sek) {
        // The epsilon keeps float error from losing a second: 59.9999999 floors to 60, shown as
        // "1:00". Negative input clamps to 0.
        return mmss((int) Math.max(0, Math.floor(sek + 1e-6)));
    }

    /** Restzeit als m:ss, aufgerundet. */
    static String rest(double sek) {
        // Ceiling with an epsilon: 60.0000001 stays 60 instead of 61, while 60.5 shows 61.
        return mmss((int) Math.max(0, Math.ceil(sek - 1e-6)));
    }

    private static String mmss(int s) {
        // Example: 125 gives "2:05". Minutes are not wrapped into hours, so 3600 gives "60:00".
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }
}
