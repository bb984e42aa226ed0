package de.calsator.leistung;

/**
 * Das gültige Leistungsprofil: Stufe 1 (schwach) bis 3 (stark), aus der {@link Leistungswahl}
 * oder bei {@code AUTOMATISCH} aus Kernzahl und Speicher, dazu die abgeleiteten Grenzen.
 */
public final class Leistungsprofil {
    /** Hauptstädte, die beim Laden gleichzeitig gebaut werden. */
    public final int hauptstaedte;
    /** Prozessoren, auf die das Laden gekappt wird. */
    public final int ladeKerne;
    /** 1 schwach, 2 mittel, 3 stark. */
    public final int stufe;
    /** Parallelität der Hintergrund-Threads im Spiel. */
    public final int hintergrund;

    private static volatile Leistungsprofil profil;

    private Leistungsprofil(int stufe, int kerne) {
        this.stufe = stufe;
        this.hauptstaedte = stufe == 1 ? 1 : stufe == 2 ? 2 : Math.max(2, kerne / 4);
        this.ladeKerne = stufe == 1 ? Math.max(2, kerne - 2) : stufe == 2 ? Math.max(2, kerne - 1) : kerne;
        this.hintergrund = stufe == 1 ? 2 : stufe == 2 ? 3 : Math.max(2, kerne / 2);
    }

    public static Leistungsprofil get() {
        Leistungsprofil p = profil;
        if (p == null) {
            int kerne = Runtime.getRuntime().availableProcessors();
            long speicherGb = Runtime.getRuntime().maxMemory() >> 30;
            int stufe = switch (LeistungsEinstellung.gewaehlt()) {
                case SCHWACH -> 1;
                case MITTEL -> 2;
                case STARK -> 3;
                case AUTOMATISCH -> kerne <= 4 || speicherGb < 4 ? 1 : kerne <= 8 ? 2 : 3;
            };
            p = new Leistungsprofil(stufe, kerne);
            profil = p;
            B7Leistung.LOGGER.info("B7LEISTUNG Leistungsprofil Stufe {} ({} Kerne, {} GB)", stufe, kerne, speicherGb);
        }
        return p;
    }

    /** Kappe für das Betreten im Spiel (halbe Kernzahl) bis Stufe 2, sonst {@code null}. */
    public static Integer spielKappe(int kerne) {
        return get().stufe <= 2 ? Math.max(1, kerne / 2) : null;
    }

    /** Der Rechner ist zur Ruhe gekommen: das Profil wird beim nächsten Abruf neu bestimmt. */
    public static void ruhigMessen() {
        profil = null;
        get();
    }
}
