package com.ixnovik.cities.city.v5;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plane geometry helpers for V5 street layout.
 *
 * <p>Road corners use circle fillets solved from the exact interior angle.
 */
public final class V5Geometry {

    private V5Geometry() {
    }

    /** Sampling step in metres. */
    public static final double STEP = 0.5;

    /** A 2-D point in world metres. */
    public record P(double x, double z) {
        public P plus(P o) {
            return new P(x + o.x, z + o.z);
        }

        public P minus(P o) {
            return new P(x - o.x, z - o.z);
        }

        public P times(double f) {
            return new P(x * f, z * f);
        }

        public double length() {
            return Math.hypot(x, z);
        }

        public P unit() {
            double l = length();
            return l == 0 ? this : new P(x / l, z / l);
        }

        public P normal() {
            return new P(-z, x);
        }

        public double dist(P o) {
            return Math.hypot(x - o.x, z - o.z);
        }

        public double dot(P o) {
            return x * o.x + z * o.z;
        }
    }

    /** Resamples a polyline to a uniform step, keeping the endpoints exact. */
    public static List<P> resample(List<P> points, double step) {
        List<P> out = new ArrayList<>();
        if (points.isEmpty()) {
            return out;
        }
        double[] cum = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            cum[i] = cum[i - 1] + points.get(i).dist(points.get(i - 1));
        }
        double total = cum[cum.length - 1];
        // Coincident points or a single point collapse to one output point.
        if (total == 0) {
            out.add(points.get(0));
            return out;
        }
        int seg = 1;
        // The 1e-9 slack keeps the sample at exactly total despite rounding as s accumulates.
        for (double s = 0; s <= total + 1e-9; s += step) {
            // s only grows, so seg only advances. The cap holds it on the last segment.
            while (seg < cum.length - 1 && cum[seg] < s) {
                seg++;
            }
            double a = cum[seg - 1];
            double b = cum[seg];
            // Duplicate consecutive points form zero-length segments, and this guard avoids
            // dividing by zero there.
            double f = b > a ? (s - a) / (b - a) : 0;
            P p0 = points.get(seg - 1);
            P p1 = points.get(seg);
            out.add(new P(p0.x + (p1.x - p0.x) * f, p0.z + (p1.z - p0.z) * f));
        }
        P last = points.get(points.size() - 1);
        // Total 1.2 with step 0.5 samples 0, 0.5 and 1.0, then appends the exact end.
        if (out.get(out.size() - 1).dist(last) > 1e-6) {
            out.add(last);
        }
        return out;
    }

    /** An arc of radius {@code r} about {@code (cx, cz)} between two angles (radians). */
    public static List<P> arc(double cx, double cz, double r, double a0, double a1) {
        // One sample per STEP of arc length, never fewer than 2. A quarter turn at radius 10 is
        // 15.7 long, giving 31 + 1 = 32 points.
        int n = Math.max(2, (int) (Math.abs(a1 - a0) * r / STEP) + 1);
        List<P> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Dividing by n - 1 puts the first and last samples exactly on a0 and a1.
            double a = a0 + (a1 - a0) * i / (n - 1);
            out.add(new P(cx + r * Math.cos(a), cz + r * Math.sin(a)));
        }
        return out;
    }

    /** A closed circle. */
    public static List<P> circle(double cx, double cz, double r) {
        return arc(cx, cz, r, 0, Math.PI * 2);
    }

    /**
     * Replaces every interior vertex with a circular fillet of the requested
     * radius, solved exactly from the interior angle.  Tangent lengths are
     * capped so adjacent fillets can never overlap.
     */
    public static List<P> fillet(List<P> pts, double radius) {
        List<P> out = new ArrayList<>();
        // An empty list throws here. A single point comes back twice, because the loop is skipped.
        out.add(pts.get(0));
        for (int i = 1; i < pts.size() - 1; i++) {
            P p0 = pts.get(i - 1);
            P p1 = pts.get(i);
            P p2 = pts.get(i + 1);
            P d0 = p0.minus(p1).unit();
            P d2 = p2.minus(p1).unit();
            // The clamp keeps acos from returning NaN when rounding pushes the dot product just
            // past ±1.
            double cos = Math.max(-1.0, Math.min(1.0, d0.dot(d2)));
            double ang = Math.acos(cos);
            // Near-straight vertices are kept as they are: d0 + d2 shrinks towards zero length
            // there, so no bisector is available for the centre.
            if (ang > Math.PI - 0.001) {
                out.add(p1);
                continue;
            }
            // Tangent distance from the vertex to each touch point. A right-angle corner (ang =
            // π/2) with radius 4 gives t = 4 / tan(π/4) = 4.
            double t = radius / Math.tan(ang / 2);
            // Capping each tangent at 45% of its edge means two fillets sharing an edge use at
            // most 90% of it, so they cannot overlap.
            t = Math.min(t, Math.min(p0.dist(p1) * 0.45, p2.dist(p1) * 0.45));
            // The radius is recomputed from the capped tangent, so a short edge gets a tighter arc
            // that still touches both edges.
            double r = t * Math.tan(ang / 2);
            P a = p1.plus(d0.times(t));
            P b = p1.plus(d2.times(t));
            P bis = d0.plus(d2).unit();
            // The centre lies on the bisector at r / sin(ang/2) from the vertex. With ang = π/2
            // and r = 4 that is about 5.66.
            P c = p1.plus(bis.times(r / Math.sin(ang / 2)));
            double a0 = Math.atan2(a.z - c.z, a.x - c.x);
            double a1 = Math.atan2(b.z - c.z, b.x - c.x);
            // Wrapping the sweep into [-π, π] makes the arc take the short way round when atan2
            // jumps across ±π.
            double da = a1 - a0;
            while (da > Math.PI) {
                da -= Math.PI * 2;
            }
            while (da < -Math.PI) {
                da += Math.PI * 2;
            }
            out.addAll(arc(c.x, c.z, r, a0, a0 + da));
        }
        out.add(pts.get(pts.size() - 1));
        return out;
    }

    /** {@link #fillet} applied to a closed ring. */
    public static List<P> closedFillet(List<P> poly, double[] radii) {
        int n = poly.size();
        List<P> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            P p0 = poly.get((i - 1 + n) % n);
            P p1 = poly.get(i);
            P p2 = poly.get((i + 1) % n);
            // Fillet each corner of a closed ring by filleting a three-point strip.
            List<P> seg = fillet(List.of(mid(p0, p1), p1, mid(p1, p2)), radii[i]);
            // Each strip's closing midpoint is dropped, and so is its opening midpoint except at
            // corner 0. Only the midpoint of the last and first vertices survives, and it is
            // repeated below to close the ring. radii needs at least one entry per vertex.
            out.addAll(i == 0 ? seg.subList(0, seg.size() - 1) : seg.subList(1, seg.size() - 1));
        }
        out.add(out.get(0));
        return out;
    }

    public static P mid(P a, P b) {
        return new P((a.x + b.x) / 2, (a.z + b.z) / 2);
    }

    /** Per-vertex convexity of a closed ring (left turns positive). */
    public static boolean[] convex(List<P> poly) {
        int n = poly.size();
        boolean[] out = new boolean[n];
        for (int i = 0; i < n; i++) {
            P a = poly.get((i - 1 + n) % n);
            P b = poly.get(i);
            P c = poly.get((i + 1) % n);
            // The z-component of (b - a) × (c - b). Collinear vertices (0) count as not convex.
            double cr = (b.x - a.x) * (c.z - b.z) - (b.z - a.z) * (c.x - b.x);
            out[i] = cr > 0;
        }
        return out;
    }

    /**
     * Free runs of the range {@code [0, length]} once the {@code keep}
     * intervals are removed, merged and in offset order.  The runs never
     * overlap.
     */
    public static List<double[]> freeIntervals(List<double[]> keep, double length) {
        List<double[]> iv = new ArrayList<>();
        for (double[] k : keep) {
            // Intervals lying wholly outside [0, length], including ones merely touching an end,
            // are dropped. The rest are clipped.
            if (k[1] > 0 && k[0] < length) {
                iv.add(new double[]{Math.max(0, k[0]), Math.min(length, k[1])});
            }
        }
        iv.sort((a, b) -> Double.compare(a[0], b[0]));
        List<double[]> merged = new ArrayList<>();
        for (double[] k : iv) {
            // Using <= merges touching intervals, so no zero-width run appears between them.
            if (!merged.isEmpty() && k[0] <= merged.get(merged.size() - 1)[1]) {
                double[] last = merged.get(merged.size() - 1);
                last[1] = Math.max(last[1], k[1]);
            } else {
                merged.add(k.clone());
            }
        }
        List<double[]> free = new ArrayList<>();
        double cur = 0;
        for (double[] k : merged) {
            if (k[0] > cur) {
                free.add(new double[]{cur, k[0]});
            }
            cur = Math.max(cur, k[1]);
        }
        // Empty keep yields the single run [0, length].
        if (cur < length) {
            free.add(new double[]{cur, length});
        }
        return free;
    }

    /**
     * A smooth S-curve from {@code p0} towards {@code p1} that shifts the road
     * sideways by {@code shift}, with the bend placed in the longest free
     * interval.  Returns a straight chord when nothing can hold the bend.
     */
    public static List<P> sCurve(P p0, P p1, List<double[]> keep, Random rng, double shift) {
        return sCurve(p0, p1, keep, rng, shift, 80);
    }

    /**
     * {@link #sCurve} with an explicit minimum bend length.
     */
    public static List<P> sCurve(P p0,
                                 P p1,
                                 List<double[]> keep,
                                 Random rng,
                                 double shift,
                                 double minLength) {
        double length = p0.dist(p1);
        P u = p1.minus(p0).unit();
        P n = u.normal();
        // The bend is 2.2–2.6 × |shift| long but never below minLength. For shift 20 that is
        // 44–52, so the default 80 wins.
        double l = Math.max(minLength, (2.2 + rng.nextDouble() * 0.4) * Math.abs(shift));
        // With the default minimum the bend needs its full length; a smaller
        // minimum allows a shorter free interval.
        final double atLeast = minLength >= 80 ? l : Math.max(minLength, 1.8 * Math.abs(shift));
        double[] best = null;
        for (double[] iv : freeIntervals(keep, length)) {
            // Picks the longest interval with a 10-metre margin over the required length.
            if (iv[1] - iv[0] >= atLeast + 10 && (best == null || iv[1] - iv[0] > best[1] - best[0])) {
                best = iv;
            }
        }
        if (best != null) {
            l = Math.min(l, best[1] - best[0] - 10);
        }
        double need = l + 10;
        List<P> out = new ArrayList<>();
        // This fallback chord is unshifted, whereas the curve ends at p1 + shift.
        if (best == null) {
            out.add(p0);
            out.add(p1);
            return out;
        }
        // The bend starts 30–70% of the way through the interval's slack.
        double s0 = best[0] + (best[1] - best[0] - need) * (0.3 + rng.nextDouble() * 0.4);
        for (double s = 0; s <= length + 1e-9; s += 1.0) {
            double x = (s - s0) / l;
            // 3x² − 2x³ has zero slope at x = 0 and x = 1, so the road leaves and rejoins
            // straight. At x = 0.5 the offset is half the shift.
            double off = x <= 0 ? 0 : x >= 1 ? shift : shift * (3 * x * x - 2 * x * x * x);
            out.add(p0.plus(u.times(s)).plus(n.times(off)));
        }
        P end = p1.plus(n.times(shift));
        if (out.get(out.size() - 1).dist(end) > 1e-6) {
            out.add(end);
        }
        return out;
    }
}
