/*
 * Holds shared static ArtKlasse and Meldung instances, plus a concurrent, size-capped map from
 * ResourceLocation keys to strings that merkeText fills and text reads.
 */
package de.calsator.leistung.server;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Zombie-Hot-Paths mit sehr wenigen stabilen Schlüsseln.
 */
public final class ZombieTyp {
    public static final ArtKlasse ADAPTER = new ArtKlasse();
    public static final ArtKlasse DRAUSSEN = new ArtKlasse();
    public static final ArtKlasse BEVOELKERUNG = new ArtKlasse();
    public static final ArtKlasse BLUTMOND = new ArtKlasse();
    public static final Meldung ADAPTER_AKTIV = new Meldung(
            "Zombie-Animationsadapter je Art/Klasse gemerkt");
    public static final Meldung PROFIL_AKTIV = new Meldung(
            "Zombie-Profil: Art/Klasse-Pr\u00fcfung gemerkt");
    public static final Meldung TEXT_AKTIV = new Meldung(
            "Zombie-Profil: Art-/Dimensionstexte gemerkt");

    /** Kleine, sehr langlebige Textmenge; sie darf nicht unbegrenzt
     *  wachsen. */
    private static final ConcurrentHashMap<ResourceLocation, String> TEXTE =
            new ConcurrentHashMap<>();

    private ZombieTyp() {
    }

    /**
     * Returns null for a key that was never stored; a null key throws, because ConcurrentHashMap
     * rejects nulls.
     */
    public static String text(ResourceLocation art) {
        return TEXTE.get(art);
    }

    /**
     * New keys are added only while the map holds fewer than 4096 entries; putIfAbsent keeps the
     * first value stored for a key, and a null key or value throws.
     */
    public static void merkeText(ResourceLocation art, String wert) {
        if (TEXTE.size() < 4096) {
            TEXTE.putIfAbsent(art, wert);
        }
    }
}
