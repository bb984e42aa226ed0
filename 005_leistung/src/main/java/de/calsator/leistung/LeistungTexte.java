/*
 * Builds translatable chat components for the performance page by appending the lowercase constant
 * name of a Leistungswahl to fixed key prefixes, so each choice maps to its own profile and
 * explanation keys.
 */
package de.calsator.leistung;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Die Texte der Leistungsseite (Schlüssel {@code b7_leistung.profil.*} und {@code b7_leistung.erklaerung.*}). */
public final class LeistungTexte {
    private LeistungTexte() {
    }

    /**
     * Lowercased with Locale.ROOT so that, for example, AUTOMATISCH always yields "automatisch",
     * whatever the default locale.
     */
    private static String schluessel(Leistungswahl wahl) {
        return wahl.name().toLowerCase(Locale.ROOT);
    }

    public static Component wert(Leistungswahl wahl) {
        return Component.translatable("b7_leistung.profil.wert." + schluessel(wahl));
    }

    public static Component name() {
        return Component.translatable("b7_leistung.profil.name");
    }

    /** Tooltip zur Wahl; {@code lang} hängt die ausführliche Erklärung an. */
    public static Component tooltip(Leistungswahl wahl, boolean lang) {
        Component kurz = Component.translatable("b7_leistung.profil.tooltip." + schluessel(wahl));
        // The long form joins the short text, a blank line and the explanation.
        return lang ? Component.empty().append(kurz).append("\n\n").append(erklaerung(wahl)) : kurz;
    }

    public static Component erklaerung(Leistungswahl wahl) {
        return Component.translatable("b7_leistung.erklaerung." + schluessel(wahl));
    }
}
