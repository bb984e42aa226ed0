/*
 * Holds a street axis resampled at 0.5-unit spacing, stored as parallel x and z arrays with
 * cumulative arc length and a bounding box, all fixed at construction. indexAt maps an arc length
 * to a sample index by binary search, and nearest finds the closest sample by a linear scan; sewer
 * planning combines the two to cut streets at nodes.
 */
package com.ixnovik.cities.city.v5;

import com.ixnovik.cities.city.v5.V5Geometry.P;

import java.util.List;
import java.util.Objects;

/** Eine Strassenachse als gleichmassig abgetastete Kurve mit Bogenlaenge. */
public final class V5Street {

    /**
     * Each kind carries two widths, roadway and total, with roadway never exceeding total for any
     * constant, plus a centre-line flag.
     */
    public enum Kind {
        MAIN(7, 13, true), RING(7, 13, true), LOCAL(7, 11, true),
        LANE(5, 9, false), SERVICE(5, 5, false), ROUNDABOUT(7, 11, false),
        /** Gehweg-Hilfsachse. */
        FUSSWEG(0, 3, false);

        public final int roadway;
        public final int total;
        public final boolean centreLine;

        Kind(int roadway, int total, boolean centreLine) {
            this.roadway = roadway;
            this.total = total;
            this.centreLine = centreLine;
        }
    }

    private final String id;
    private final Kind kind;
    private final boolean closed;
    private final double[] xs, zs, arc;

    private final double minX, minZ, maxX, maxZ;

    public V5Street(String id, Kind kind, List<P> points, boolean closed) {
        this.id = Objects.requireNonNull(id, "street id");
        this.kind = Objects.requireNonNull(kind, "street kind");
        this.closed = closed;
        List<P> p = V5Geometry.resample(points, 0.5);
        int n = p.size();
        xs = new double[n];
        zs = new double[n];
        arc = new double[n];
        // The maxima start at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
        // double, not the most negative one.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            xs[i] = p.get(i).x();
            zs[i] = p.get(i).z();
            // arc[0] stays 0 from array initialisation, and arc never decreases, which the binary
            // search in indexAt relies on.
            if (i > 0) arc[i] = arc[i - 1] + Math.hypot(xs[i] - xs[i - 1], zs[i] - zs[i - 1]);
            minX = Math.min(minX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxX = Math.max(maxX, xs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
    }

    public String id() { return id; }

    public Kind kind() { return kind; }

    public boolean closed() { return closed; }

    public int size() { return xs.length; }

    public P point(int i) { return new P(xs[i], zs[i]); }

    public double x(int i) { return xs[i]; }

    public double z(int i) { return zs[i]; }

    public double arc(int i) { return arc[i]; }

    public double length() { return arc[arc.length - 1]; }

    public double minX() { return minX; }

    public double minZ() { return minZ; }

    public double maxX() { return maxX; }

    public double maxZ() { return maxZ; }

    /** kleinster Index mit arc >= t. */
    public int indexAt(double t) {
        // Out-of-range t is clamped to the first or last index; with arc values 0, 0.5 and 1.0, t
        // 0.7 returns index 2.
        int lo = 0, hi = arc.length - 1;
        if (t <= 0) return 0;
        if (t >= arc[hi]) return hi;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (arc[mid] < t) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    public P tangent(int i) {
        // Uses a central difference, falling back to a one-sided difference at either end of the
        // street.
        int a = Math.max(0, i - 1), b = Math.min(xs.length - 1, i + 1);
        return new P(xs[b] - xs[a], zs[b] - zs[a]).unit();
    }

    /** {Index, Distanz} der naechsten Achsenstuetzstelle zum Punkt. */
    public double[] nearest(double x, double z) {
        double best = Double.MAX_VALUE;
        int idx = 0;
        for (int i = 0; i < xs.length; i++) {
            // Squared distances are compared, and the square root is taken only once for the
            // result; the index is returned as a double.
            double d = (xs[i] - x) * (xs[i] - x) + (zs[i] - z) * (zs[i] - z);
            if (d < best) {
                best = d;
                idx = i;
            }
        }
        return new double[]{idx, Math.sqrt(best)};
    }
}
