package de.calsator.leistung.client;

import net.neoforged.fml.ModList;

/** Die Wahl auf dem Ladeschirm, ob die Welt mit dem Prolog (Mod {@code b7_prologue}) beginnt. */
public final class Prolog {
    private static volatile Boolean wahl;

    private Prolog() {
    }

    /** Ob der Prolog geladen ist und damit eine Wahl ansteht. */
    public static boolean vorhanden() {
        return ModList.get().isLoaded("b7_prologue");
    }

    /** Die Wahl oder {@code null}, solange keine getroffen ist. */
    public static Boolean gewaehlt() {
        return wahl;
    }

    public static void waehle(boolean mitProlog) {
        wahl = mitProlog;
    }
}
