package de.calsator.leistung;

/**
 * Gemerkter Stand der Oberflächen-Abtastung je Thread: welcher Noise-Chunk zuletzt auf welches
 * y und x gestellt wurde ({@code DtcV4ChunkGeneratorAbtastMixin}).
 */
public final class Abtast {
    /** Aus mit {@code -Db7.leistung.rein} oder {@code -Db7.leistung.abtast=false}. */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.abtast"));

    public static final ThreadLocal<Stand> STAND = ThreadLocal.withInitial(Stand::new);

    private Abtast() {
    }

    /** Der Stand eines Threads. */
    public static final class Stand {
        public Object noise;
        public int y;
        public double yt;
        public boolean yGueltig;
        public int x;
        public double xt;
        public boolean xGueltig;

        /** Vergisst y und x; {@code noise} wird der Chunk, dessen Zelle sich gerade änderte. */
        public void ungueltig(Object noise) {
            this.noise = noise;
            this.yGueltig = false;
            this.xGueltig = false;
        }
    }
}
