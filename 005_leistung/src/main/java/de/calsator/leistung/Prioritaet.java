package de.calsator.leistung;

/**
 * Setzt die Java-Priorität der Planungs-Threads „dtc-…“ auf den Wert
 * {@code weltgen_prioritaet} der Konfiguration; geprüft wird alle 100 Takte, denn die Pools
 * legen ihre Threads nach Bedarf neu an.
 */
public final class Prioritaet {
    private static Thread[] puffer = new Thread[256];

    private Prioritaet() {
    }

    public static void tick(int tick) {
        if (tick % 100 != 0) return;
        int prioritaet;
        try {
            prioritaet = B7Leistung.WELTGEN_PRIORITAET.get();
        } catch (RuntimeException nichtGeladen) {
            return;
        }
        ThreadGroup wurzel = Thread.currentThread().getThreadGroup();
        while (wurzel.getParent() != null) wurzel = wurzel.getParent();
        int n;
        while ((n = wurzel.enumerate(puffer, true)) == puffer.length) puffer = new Thread[puffer.length * 2];
        for (int i = 0; i < n; i++) {
            Thread t = puffer[i];
            if (t.getName().startsWith("dtc-") && t.getPriority() != prioritaet) t.setPriority(prioritaet);
            puffer[i] = null;
        }
    }
}
