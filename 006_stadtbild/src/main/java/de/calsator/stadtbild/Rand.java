package de.calsator.stadtbild;

/**
 * Hoehe im Uebergangsring um eine Stadt: von der Stadthoehe ({@code patch}) bei
 * t = 0 weich zur natuerlichen Hoehe bei t = 1, mit leicht welligem Verlauf.
 * Abschaltbar mit {@code -Db7.rand=false}.
 */
public final class Rand {
    private Rand() {}

    private static final boolean AN = !"false".equals(System.getProperty("b7.rand"));

    public static boolean an() {
        return AN && Welt.AN;
    }

    /**
     * t ist der Anteil des Rings (0 innen, 1 aussen), blend seine Breite in Bloecken. Der
     * Verlauf wird um bis zu zwei Bloecke Ringbreite verschoben (Wertrauschen auf 8er-Zellen).
     */
    public static int hoehe(long seed, int x, int z, int patch, int natuerlich, double t, int blend) {
        double versatz = (wert(seed, x, z) - 0.5) * 4.0 / Math.max(1, blend);
        double s = Math.max(0.0, Math.min(1.0, t + versatz));
        s = s * s * (3.0 - 2.0 * s);
        return (int) Math.round(patch + (natuerlich - patch) * s);
    }

    /** Glattes Wertrauschen in [0, 1) ueber 8 x 8 Bloecke. */
    private static double wert(long seed, int x, int z) {
        int gx = Math.floorDiv(x, 8), gz = Math.floorDiv(z, 8);
        double fx = (x - gx * 8.0) / 8.0, fz = (z - gz * 8.0) / 8.0;
        double a = zelle(seed, gx, gz) * (1 - fx) + zelle(seed, gx + 1, gz) * fx;
        double b = zelle(seed, gx, gz + 1) * (1 - fx) + zelle(seed, gx + 1, gz + 1) * fx;
        return a * (1 - fz) + b * fz;
    }

    private static double zelle(long seed, int gx, int gz) {
        long v = seed ^ gx * 0x9E3779B97F4A7C15L ^ gz * 0xC2B2AE3D27D4EB4FL;
        v = (v ^ v >>> 30) * 0xBF58476D1CE4E5B9L;
        v = (v ^ v >>> 27) * 0x94D049BB133111EBL;
        return ((v ^ v >>> 31) >>> 11) * (1.0 / (1L << 53));
    }
}
