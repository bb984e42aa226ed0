package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.catalog.WorldCatalogPinResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hält Altwelt-Städte optisch wie vor Paket 12.
 *
 * Für Welten, deren Katalog-Pin unter Revision {@link #ERSTE_NEUE_REVISION}
 * liegt, schaltet dieser Haken den Altwelt-Modus ein; die übrigen Haken
 * (z.B. {@link B7Lampen}) prüfen {@link #ALT} und lassen dann den alten
 * Anblick stehen.
 */
public final class B7Altwelt {
    private static final Logger LOG = LoggerFactory.getLogger("B7ALTWELT");

    /** Erste Katalogversion, in der die Stadtplan-Optik neu war. */
    public static final int ERSTE_NEUE_REVISION = 39;

    /**
     * Altwelt-Modus aktiv. {@code -Db7.altwelt.aus=true} hält ihn auch für
     * alte Revisionen aus.
     */
    public static volatile boolean ALT;

    /**
     * Im Altwelt-Modus gemerkter Post-Bezeichner dieses Threads; wird von der
     * nächsten Mast-Platzierung abgeholt.
     */
    private static final ThreadLocal<String> POST = new ThreadLocal<>();

    private B7Altwelt() {}

    /** Entscheidet mit jedem gebundenen Katalog den Altwelt-Modus neu. */
    public static WorldCatalogPinResolver.BoundCatalog bound(WorldCatalogPinResolver.BoundCatalog catalog) {
        boolean alt = false;
        // Stays -1 in the log when there is no pin or its revision cannot be read.
        int rev = -1;
        try {
            if (catalog != null && catalog.pin() != null) {
                rev = catalog.pin().revision();
                // Revision 38 turns Altwelt mode on and 39 turns it off. The system property
                // overrides only the on case. Without a pin, the new hooks apply.
                alt = rev < ERSTE_NEUE_REVISION && !Boolean.getBoolean("b7.altwelt.aus");
            }
        } catch (RuntimeException ignored) {
            // ohne lesbare Revision gilt der neue Plan
        }
        // One static switch for all threads, so the most recently bound catalog decides for
        // everyone.
        ALT = alt;
        // Clears the pending post identifier on the calling thread only, so a value stored under
        // the previous mode is not picked up.
        POST.remove();
        LOG.info("B7ALTWELT Katalog-Pin Revision {} -> {}", rev, alt
                ? "Altwelt-Modus (Stadtplan wie vor Paket 12)" : "neue Stadt-Haken");
        return catalog;
    }

    /** Einen Post-Bezeichner merken (nur im Altwelt-Modus). */
    public static void merkePost(String post) {
        // Outside Altwelt mode the identifier is dropped, so nothing is left for a later placement
        // on this thread.
        if (ALT) POST.set(post);
    }

    /**
     * Den gemerkten Post-Bezeichner holen und den Merker leeren. null heißt:
     * keiner liegt an.
     */
    static String nimmPost() {
        String s = POST.get();
        // Removed on read, so each stored identifier serves exactly one pole placement.
        if (s != null) POST.remove();
        return s;
    }

    /** Liegt ein gemerkter Post-Bezeichner an? */
    static boolean postWartet() {
        return POST.get() != null;
    }
}
