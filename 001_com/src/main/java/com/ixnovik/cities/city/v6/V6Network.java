package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Street;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Turns the town's streets into one connected, well-formed network before they are written: find the crossings and cut so streets end in T-junctions, snap loose ends to anything they reach, finish dead ends, and drop what is pointless. */
final class V6Network {
    /**
     * CUL_MIN and CUL_MAX bound, in metres, the dead-end tail that may get a turning place; BULB_R
     * is the bulb radius.
     */
    static final double CUL_MIN = 35, CUL_MAX = 150, BULB_R = 13;
    static final double MIN_ANGLE = Math.toRadians(60);
    /**
     * Arc distance used by nearJunction; spaceJunctions works with its own 16 m.
     */
    static final double JUNCTION_GAP = 24;
    // set true to print per-pass diagnostics to System.out
    static boolean DEBUG = false;
    static final double GATE_CLEAR = 30;

    /** A street in working form: its kind, its current points, and whether it is a primary. */
    static final class St {
        final String id;
        V5Street.Kind kind;
        List<V5Geometry.P> pts;
        final boolean primary, closed;
        double minX, minZ, maxX, maxZ;
        /**
         * Index 0 is the start, 1 the end.
         */
        final boolean[] noExtend = new boolean[2];    // per end: cut back so hard that extending must not shoot it out again

        St(String id, V5Street.Kind kind, List<V5Geometry.P> pts, boolean primary, boolean closed) {
            this.id = id; this.kind = kind; this.primary = primary; this.closed = closed; set(pts);
        }

        /**
         * Points are resampled to 2 m spacing here, which is why this class turns metres into
         * point indices as metres / 2 (cutEnd, backPoint, keepUntil, reshape). The bounding box is
         * rebuilt on every call, so pts must only change through set().
         */
        void set(List<V5Geometry.P> raw) {
            pts = V5Geometry.resample(raw, 2);
            minX = minZ = Double.MAX_VALUE; maxX = maxZ = -Double.MAX_VALUE;
            for (var q : pts) { minX = Math.min(minX, q.x()); minZ = Math.min(minZ, q.z()); maxX = Math.max(maxX, q.x()); maxZ = Math.max(maxZ, q.z()); }
        }

        double half() { return kind.total / 2.0; }
        double length() { return V6Town.length(pts); }
        V5Geometry.P end(boolean start) { return start ? pts.get(0) : pts.get(pts.size() - 1); }

        /** Outward direction at an end, taken from a point a few steps back to the tip. */
        V5Geometry.P outward(boolean start) {
            int n = pts.size();
            var tip = end(start);
            // Measures from the fifth point back (about 8 m at the 2 m spacing), clamped on short
            // streets, so a kink in the last point does not swing the direction.
            return tip.minus(start ? pts.get(Math.min(n - 1, 4)) : pts.get(Math.max(0, n - 5))).unit();
        }

        boolean near(V5Geometry.P point, double range) {
            return point.x() >= minX - range && point.x() <= maxX + range && point.z() >= minZ - range && point.z() <= maxZ + range;
        }
    }

    record Foot(double dist, double arc, V5Geometry.P foot, V5Geometry.P tangent) {}

    /** Nearest point on a street to a point, remembering the arc length there and the heading there. */
    static Foot foot(St street, V5Geometry.P p) {
        // Projection is clamped to each segment; on equal distances the earlier segment wins. With
        // fewer than two points, dist stays at Double.MAX_VALUE and foot and tangent are null.
        double best = Double.MAX_VALUE, arc = 0, segArc = 0; V5Geometry.P at = null, dir = null;
        for (int i = 0; i + 1 < street.pts.size(); i++) {
            var a = street.pts.get(i); var b = street.pts.get(i + 1);
            double sx = b.x() - a.x(), sz = b.z() - a.z(), len2 = sx * sx + sz * sz, len = Math.sqrt(len2);
            // A zero-length segment projects onto its first point instead of dividing by zero.
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x() - a.x()) * sx + (p.z() - a.z()) * sz) / len2));
            var q = new V5Geometry.P(a.x() + sx * t, a.z() + sz * t);
            double d = q.dist(p);
            if (d < best) { best = d; at = q; dir = b.minus(a).unit(); segArc = arc + len * t; }
            arc += len;
        }
        return new Foot(best, segArc, at, dir);
    }

    /** The first other street an end meets, within reach, with the foot there. */
    static Object[] meets(List<St> streets, St from, boolean start, V6Town town) {
        // Returns {St, Foot} for the first street in list order within half width + 1.5 m, not the
        // nearest; null when the end is free.
        var end = from.end(start);
        for (var other : streets) {
            // near() is only a bounding-box prefilter; the foot distance decides.
            if (other == from || !other.near(end, 16)) continue;
            var f = foot(other, end);
            if (f.dist() <= other.half() + 1.5) return new Object[]{other, f};
        }
        return null;
    }

    /** Whether an end is open: close to the edge of the town ground, or on a square. */
    static boolean openEnd(V6Town town, V5Geometry.P edge) {
        return town.clearanceAt(edge.x(), edge.z()) < 4 || town.onSquare(edge.x(), edge.z());
    }

    /** Runs the clean-up passes until nothing changes (at most 12 rounds), then finishes dead ends and writes the streets back to the town. */
    static void cleanup(V6Town town, int primaryCount) {
        var streets = new ArrayList<St>();
        for (int i = 0; i < town.streets.size(); i++) {
            var s = town.streets.get(i);
            // The first primaryCount streets of the town are the primaries.
            streets.add(new St(s.id(), s.kind(), points(s), i < primaryCount, s.closed()));
        }
        if (DEBUG) System.out.println("cleanup start " + streets.size() + " len=" + Math.round(total(streets)));
        // At most 12 rounds. splitCrossings and mergeContinuations return nothing, so their work
        // shows only as a change in street count; a shallow-crossing cut keeps the count and does
        // not by itself call for another round.
        for (int round = 0; round < 12; round++) {
            boolean acted = false; int guard = streets.size();
            splitCrossings(streets);
            mergeContinuations(streets);
            acted |= streets.size() != guard;
            acted |= extendDangling(town, streets);
            acted |= squareUp(town, streets);
            acted |= spaceJunctions(town, streets);
            acted |= gatesClear(town, streets);
            acted |= trimDeadEnds(town, streets);
            acted |= dropParallels(streets);
            acted |= dropStubs(streets);
            if (DEBUG) System.out.println(" r" + round + " " + streets.size() + " len=" + Math.round(total(streets)));
            if (!acted) break;
        }
        dropUnreachable(town, streets);
        // finish the remaining dead ends with a bulb or a Wendehammer, or cut them back
        town.bulbs.clear();
        var hammers = new ArrayList<St>();
        for (int pass = 0; pass < 3; pass++) {
            boolean added = false;
            for (var s : streets) {
                if (s.primary || s.closed || s.kind == V5Street.Kind.SERVICE || s.kind == V5Street.Kind.FUSSWEG) continue;
                for (boolean start : new boolean[]{true, false}) {
                    var end = s.end(start);
                    // Ends that are open, meet a street, or already have a turning place are left.
                    if (openEnd(town, end) || meets(streets, s, start, town) != null || hasTurning(town, hammers, end)) continue;
                    // Hammers already placed count as obstacles for the next one.
                    var all = new ArrayList<>(streets); all.addAll(hammers);
                    String turn = turning(town, s, start, all, tailLength(streets, s, start));
                    if ("hammer".equals(turn) && hammer(town, s, start, all, hammers)) continue;
                    if ("kreis".equals(turn)) {
                        // The same 9 m offset turning() tested the bulb at.
                        var centre = end.minus(s.outward(start).times(9));
                        town.bulbs.add(new double[]{centre.x(), centre.z(), BULB_R});
                    } else { cutEnd(s, start, Math.min(s.length(), tailLength(streets, s, start))); added = true; }
                }
            }
            // drop the short pieces the cuts leave; after a cut, reconnect or drop what got detached
            streets.removeIf(s -> !s.primary && !s.closed && s.length() < 25);
            if (!added) break;
            dropUnreachable(town, streets);
        }
        if (DEBUG) System.out.println("cleanup end " + streets.size() + " len=" + Math.round(total(streets)));
        // write the streets back; open ones lose their hooks
        town.streets.clear(); Arrays.fill(town.roadOwner, -1);
        for (var s : streets) town.add(s.id, s.kind, s.closed ? s.pts : unhook(s.pts), s.closed);
        // the hammers' cross lanes are added as streets of their own
        for (var h : hammers) town.add(h.id, h.kind, h.pts, false);
    }

    static double total(List<St> streets) { double t = 0; for (var s : streets) t += s.length(); return t; }
    private V6Network() {}

    /** Strip points at both ends that double back on the line before them (hooks) or repeat the previous point. */
    static List<V5Geometry.P> unhook(List<V5Geometry.P> pts) {
        var p = new ArrayList<>(pts);
        for (int pass = 0; pass < 2; pass++) {
            while (p.size() >= 3) {
                var a = p.get(p.size() - 3); var b = p.get(p.size() - 2); var c = p.get(p.size() - 1);
                // Removes the last point when it turns back more than 90° from the segment before
                // it (negative dot) or repeats the previous point. Each pass reverses, so the
                // second cleans the other end and the order comes back as it was.
                if (b.minus(a).dot(c.minus(b)) < 0 || c.dist(b) < 1e-6) p.remove(p.size() - 1);
                else break;
            }
            Collections.reverse(p);
        }
        return p;
    }

    /** A street crossing another is split at the crossing into two streets sharing it; at a shallow angle the lesser one is cut back instead. */
    static void splitCrossings(List<St> streets) {
        // Every change alters the list and the geometry, so the scan restarts from the first pair;
        // the guard of 400 caps the changes per call.
        for (int guard = 0; guard < 400; guard++) {
            boolean changed = false;
            outer:
            for (int i = 0; i < streets.size(); i++) for (int j = i + 1; j < streets.size(); j++) {
                var a = streets.get(i); var b = streets.get(j);
                if (a.closed || b.closed || a.maxX < b.minX || b.maxX < a.minX || a.maxZ < b.minZ || b.maxZ < a.minZ) continue;
                var hit = intersect(a.pts, b.pts);
                // Crossings within three segments (about 6 m) of either street's end are left
                // alone; those count as junctions, not crossings.
                if (hit == null || hit[0] < 3 || hit[0] > a.pts.size() - 4 || hit[1] < 3 || hit[1] > b.pts.size() - 4) continue;
                var X = new V5Geometry.P(hit[2], hit[3]);
                // two primaries may cross each other
                if (a.primary && b.primary) continue;
                double da = a.pts.get((int) hit[0] + 1).minus(a.pts.get((int) hit[0])).unit()
                        .dot(b.pts.get((int) hit[1] + 1).minus(b.pts.get((int) hit[1])).unit());
                // cos 50° is about 0.64: a larger absolute dot product means the streets cross at
                // under 50°, too shallow for a junction.
                if (Math.abs(da) > Math.cos(Math.toRadians(50))) {
                    // shallow crossing: the non-primary (or shorter) street loses the part beyond the crossing on its shorter side
                    var cutPart = a.primary ? b : b.primary ? a : a.length() <= b.length() ? a : b;
                    // the cut end is pinned so extending does not grow it back into the other street
                    int ci = cutPart == a ? (int) hit[0] : (int) hit[1];
                    // A crossing in the second half keeps the front up to 12 points (about 24 m)
                    // before it; otherwise the back is kept from 13 points after it. At least two
                    // points always remain.
                    boolean farsAtEnd = ci > cutPart.pts.size() / 2;
                    if (farsAtEnd) { cutPart.set(new ArrayList<>(cutPart.pts.subList(0, Math.max(2, ci - 12)))); cutPart.noExtend[1] = true; }
                    else           { cutPart.set(new ArrayList<>(cutPart.pts.subList(Math.min(cutPart.pts.size() - 2, ci + 13), cutPart.pts.size()))); cutPart.noExtend[0] = true; }
                } else {
                    // the crossing point becomes a shared end
                    if (!a.primary) splitAt(streets, a, (int) hit[0], X);
                    if (!b.primary) splitAt(streets, b, (int) hit[1], X);
                }
                changed = true;
                break outer;
            }
            if (!changed) return;
        }
    }

    static void splitAt(List<St> streets, St s, int segment, V5Geometry.P at) {
        var front = new ArrayList<>(s.pts.subList(0, segment + 1)); front.add(at);
        var back = new ArrayList<V5Geometry.P>(); back.add(at); back.addAll(s.pts.subList(segment + 1, s.pts.size()));
        s.set(front);
        // The back half becomes a new street with "b" appended to the id; it is never primary, so
        // repeated splits give ids like "xbb".
        var tail = new St(s.id + "b", s.kind, back, false, false);
        tail.noExtend[1] = s.noExtend[1]; s.noExtend[1] = false;
        streets.add(tail);
    }

    /** Segment intersection: {segA, segB, x, z}. */
    static double[] intersect(List<V5Geometry.P> a, List<V5Geometry.P> b) {
        for (int i = 0; i + 1 < a.size(); i++) for (int j = 0; j + 1 < b.size(); j++) {
            var p = a.get(i); var r = a.get(i + 1); var q = b.get(j); var s = b.get(j + 1);
            double denom = (r.x() - p.x()) * (s.z() - q.z()) - (r.z() - p.z()) * (s.x() - q.x());
            if (Math.abs(denom) < 1e-9) continue;
            double t = ((q.x() - p.x()) * (s.z() - q.z()) - (q.z() - p.z()) * (s.x() - q.x())) / denom;
            double u = ((q.x() - p.x()) * (r.z() - p.z()) - (q.z() - p.z()) * (r.x() - p.x())) / denom;
            // t and u are half-open, so a crossing exactly on a shared vertex is found on one
            // segment pair only. Parallel segments (denominator near zero) are never reported,
            // even when they overlap.
            if (t < 0 || t >= 1 || u < 0 || u >= 1) continue;
            // The first pair in scan order is returned, not the crossing nearest either end.
            return new double[]{i, j, p.x() + t * (r.x() - p.x()), p.z() + t * (r.z() - p.z())};
        }
        return null;
    }

    /** Two streets of the same kind meeting end to end, roughly in line and with no other street at the joint, are joined into one. */
    static void mergeContinuations(List<St> streets) {
        for (int guard = 0; guard < 200; guard++) {
            boolean merged = false;
            outer:
            for (var s : streets) {
                if (s.primary || s.closed) continue;
                for (boolean start : new boolean[]{true, false}) {
                    var end = s.end(start);
                    St partner = null; boolean pStart = false; int probed = 0;
                    for (var o : streets) {
                        if (o == s || !o.near(end, 16)) continue;
                        // Only ends within 3 m count as a partner; when several qualify, the last
                        // one scanned wins.
                        if (!o.closed && o.end(true).dist(end) < 3) { partner = o; pStart = true; continue; }
                        if (!o.closed && o.end(false).dist(end) < 3) { partner = o; pStart = false; continue; }
                        // Any other street whose line passes within reach of the joint makes it a
                        // junction, and then nothing is merged.
                        if (foot(o, end).dist() <= o.half() + 1.5) probed++;
                    }
                    if (partner == null || partner.primary || probed > 0 || partner.kind != s.kind) continue;
                    // Compares s's outward direction with the partner's inward one: the dot must
                    // be at least cos 60° = 0.5, so the joint bends by at most 60°.
                    if (s.outward(start).dot(partner.outward(pStart).times(-1)) < Math.cos(MIN_ANGLE)) continue;
                    var A = new ArrayList<>(s.pts); var B = new ArrayList<>(partner.pts);
                    // Orient A towards the joint and B away from it, then skip B's first point,
                    // which already sits at the joint.
                    if (start) Collections.reverse(A);
                    if (!pStart) Collections.reverse(B);
                    A.addAll(B.subList(1, B.size()));
                    boolean pinA = s.noExtend[start ? 1 : 0], pinB = partner.noExtend[pStart ? 1 : 0];
                    s.noExtend[0] = pinA; s.noExtend[1] = pinB;
                    // The merged street keeps s's id and kind and is smoothed once; the partner is
                    // removed, so the scan restarts.
                    s.set(V6Town.chaikin(A, 1, true)); streets.remove(partner); merged = true; break outer;
                }
            }
            if (!merged) break;
        }
    }

    // ---------------- extend dangling ends onto something ----------------

    static boolean extendDangling(V6Town town, List<St> streets) {
        boolean acted = false;
        for (var s : streets) {
            if (s.primary || s.closed) continue;
            for (boolean start : new boolean[]{true, false}) {
                var tip = s.end(start);
                if (s.noExtend[start ? 0 : 1] || openEnd(town, tip) || meets(streets, s, start, town) != null) continue;
                var out = s.outward(start);
                // Probes every 2 m out to 45 m and stops at the first probe off ground, under 10 m
                // of clearance or into a site.
                for (double len = 2; len <= 45; len += 2) {
                    var q = tip.plus(out.times(len));
                    if (!town.groundAt(q.x(), q.z()) || town.clearanceAt(q.x(), q.z()) < 10 || !town.clearOfSites(q.x(), q.z(), s.half())) break;
                    St target = null; Foot hit = null;
                    for (var o : streets) {
                        if (o == s || !o.near(q, 14)) continue;
                        var f = foot(o, q);
                        // Reach here is the half width alone, tighter than the half width + 1.5 m
                        // used by meets.
                        if (f.dist() <= o.half()) { target = o; hit = f; break; }   // the first street within reach
                    }
                    if (target == null) continue;
                    // keep clear of existing junctions on the target
                    if (nearJunction(streets, target, s, hit.arc())) break;
                    // An absolute dot above cos 60° = 0.5 means the end would meet the target at
                    // under 60°.
                    if (Math.abs(out.dot(hit.tangent())) > Math.cos(MIN_ANGLE)) break;
                    var pts = new ArrayList<>(s.pts);
                    // Only the foot is added; set() resamples the gap into 2 m steps.
                    if (start) pts.add(0, hit.foot()); else pts.add(hit.foot());
                    s.set(pts); acted = true;
                    break;
                }
            }
        }
        return acted;
    }

    /** Whether an arc position on a street lies within JUNCTION_GAP of a junction already on it. */
    static boolean nearJunction(List<St> streets, St target, St me, double segment) {
        // near the target's own ends, or near the foot of any other street meeting it
        if (!target.closed && segment < JUNCTION_GAP && endMeets(streets, target, true)) return true;
        if (!target.closed && segment > target.length() - JUNCTION_GAP && endMeets(streets, target, false)) return true;
        // segment is an arc length in metres, compared with each foot's arc.
        for (var o : streets) {
            if (o == target || o == me) continue;
            for (boolean start : new boolean[]{true, false}) {
                var e = o.end(start);
                if (!target.near(e, 16)) continue;
                var f = foot(target, e);
                if (f.dist() <= target.half() + 1.5 && Math.abs(f.arc() - segment) < JUNCTION_GAP) return true;
            }
        }
        return false;
    }

    static boolean endMeets(List<St> streets, St s, boolean start) {
        var end = s.end(start);
        for (var o : streets) if (o != s && o.near(end, 16) && foot(o, end).dist() <= o.half() + 1.5) return true;
        return false;
    }

    // ---------------- square up minor ends against any street ----------------

    static boolean squareUp(V6Town town, List<St> streets) {
        boolean acted = false;
        for (var s : streets) {
            if (s.primary || s.closed || s.length() < 30) continue;
            for (boolean start : new boolean[]{true, false}) {
                var hit = meets(streets, s, start, town);
                // The pattern test binds tighter than ||: ends on a roundabout are skipped, other
                // hits go on.
                if (hit == null || hit[0] instanceof St other && other.kind == V5Street.Kind.ROUNDABOUT) continue;
                var f = (Foot) hit[1];
                // acos of the absolute dot gives 0 to 90° whichever way either street runs.
                double angle = Math.acos(Math.min(1, Math.abs(s.outward(start).dot(f.tangent()))));
                // ends must meet their street at a real angle
                if (angle >= MIN_ANGLE) continue;
                // too shallow: reshape the approach into a curve onto the street, or cut the end back and pin it
                if (angle >= Math.toRadians(30) && reshape(town, streets, s, start, (St) hit[0], f.arc())) acted = true;
                else { cutEnd(s, start, 40); s.noExtend[start ? 0 : 1] = true; acted = true; }
            }
        }
        return acted;
    }

    /** Swing an approach onto a target at a real angle: keep its outer part, draw the last metres as a curve in from a point beside the target. */
    static boolean reshape(V6Town town, List<St> streets, St s, boolean start, St target, double seg) {
        // The meeting point must be at least 8 m from either end of the target, and s needs at
        // least 8 points (about 14 m).
        if (seg < 8 || seg > target.length() - 8 || s.pts.size() < 8) return false;
        // Arc length to point index at the 2 m spacing, clamped to the last point.
        int ti = Math.min(target.pts.size() - 1, (int) Math.round(seg / 2));
        var onAxis = target.pts.get(ti);
        var tangent = target.pts.get(Math.min(target.pts.size() - 1, ti + 1))
                .minus(target.pts.get(Math.max(0, ti - 1))).unit();
        var side = tangent.normal();
        // Example: a 50 m street keeps its first 20 m and its last 30 m are redrawn; from 70 m on,
        // the redrawn part stays at 42 m.
        double keep = Math.min(42, s.length() * 0.6);
        var inner = backPoint(s, start, keep);
        // Flips the normal so the anchor lies on the same side of the target as the approach.
        if (inner.minus(onAxis).dot(side) < 0) side = side.times(-1);            // point to the side the road comes from
        // The curve passes 12 m outside the target's edge, then half the half width off the axis,
        // then the axis, so it comes in steeply.
        var anchor = onAxis.plus(side.times(target.half() + 12));
        if (inner.dist(anchor) < 6) return false;
        var kept = keepUntil(s, start, keep);
        // kept end -> anchor beside the target -> halfway in -> foot on the target's axis
        var seg2 = V6Primary.catmull(List.of(kept.get(kept.size() - 1), anchor,
                onAxis.plus(side.times(target.half() * 0.5)), onAxis), 2);
        var fresh = new ArrayList<>(kept);
        fresh.addAll(seg2.subList(1, seg2.size()));
        if (!clearOfOthers(town, streets, s, target, fresh, start)) return false;
        // The path was built towards the target; put it back in the street's own order.
        if (start) Collections.reverse(fresh);
        s.set(fresh);
        return true;
    }

    /** The point of a street roughly d metres back from an end. */
    static V5Geometry.P backPoint(St s, boolean start, double d) {
        int i = (int) Math.round(d / 2);
        return start ? s.pts.get(Math.min(s.pts.size() - 1, i)) : s.pts.get(Math.max(0, s.pts.size() - 1 - i));
    }

    /** A copy of the road without the last d metres at the given end, running towards that end. */
    static List<V5Geometry.P> keepUntil(St s, boolean start, double d) {
        int i = (int) Math.round(d / 2);
        var pts = new ArrayList<>(s.pts); if (start) Collections.reverse(pts);
        return new ArrayList<>(pts.subList(0, Math.min(pts.size(), Math.max(2, pts.size() - i))));
    }

    /** Whether a reshaped path keeps to clear ground and away from sites, and near its end stays clear of streets other than the two involved. */
    static boolean clearOfOthers(V6Town town, List<St> streets, St s, St target, List<V5Geometry.P> pts, boolean start) {
        // ground and sites along the whole path; other streets only between 26 and 4 points before its end
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            var q = pts.get(i);
            if (!town.groundAt(q.x(), q.z()) || town.clearanceAt(q.x(), q.z()) < 8
                    || !town.clearOfSites(q.x(), q.z(), s.half())) return false;
            // Other streets are checked only from the 26th to the 4th point before the end, about
            // 52 m to 8 m: the last points are where the new junction sits, and the part before
            // that is the street's old line.
            if (i < n - 26 || i > n - 4) continue;
            for (var o : streets) {
                if (o == s || o == target || !o.near(q, 20)) continue;
                if (foot(o, q).dist() < o.half() + s.half() + 3) return false;
            }
        }
        return true;
    }

    // ---------------- no two junctions crowd each other ----------------

    // ---------------- keep gates clear of junctions ----------------

    /** Street ends that meet a street within 30 m of where a gate sits on it are moved further along that street, or cut back. */
    static boolean gatesClear(V6Town town, List<St> streets) {
        boolean acted = false;
        for (var gate : town.shape.entrances()) {
            var gp = gate.point();
            for (var s : streets) {
                if (s.primary || s.closed) continue;
                for (boolean start : new boolean[]{true, false}) {
                    var end = s.end(start);
                    // Ends 38 m or more from this gate are skipped.
                    if (end.dist(gp) >= 38) continue;                               // only ends close to this gate
                    St target = null; Foot hit = null;
                    for (var o : streets) {
                        if (o == s || !o.near(end, 16)) continue;
                        var f = foot(o, end);
                        // Unlike meets, this picks the nearest street in reach of the end.
                        if (f.dist() <= o.half() + 1.5 && (hit == null || f.dist() < hit.dist())) { target = o; hit = f; }
                    }
                    // The gate must sit on the same street the end meets, within half width + 2 m.
                    if (target == null || foot(target, gp).dist() > target.half() + 2) continue;
                    double gSeg = foot(target, gp).arc();
                    if (Math.abs(hit.arc() - gSeg) >= 30) continue;             // already far enough from the gate
                    // move the junction towards the middle of the target
                    double inward = gSeg < target.length() / 2 ? 1 : -1;
                    boolean done = false;
                    for (double off : new double[]{34, 44, 56}) {
                        if (reshape(town, streets, s, start, target, gSeg + inward * off)) { done = true; break; }
                    }
                    if (!done) cutEnd(s, start, 30);
                    acted = true;
                }
            }
        }
        return acted;
    }

    /** Keep junctions along a street at least 16 m apart: the minor end of a close pair is snapped onto the street's end, reshaped further along, or cut back. */
    static boolean spaceJunctions(V6Town town, List<St> streets) {
        boolean acted = false;
        for (var s : streets) {
            // Reads as (closed ROUNDABOUT) or SERVICE or FUSSWEG, so an open ROUNDABOUT is still
            // spaced.
            if (s.closed && s.kind == V5Street.Kind.ROUNDABOUT || s.kind == V5Street.Kind.SERVICE || s.kind == V5Street.Kind.FUSSWEG) continue;
            var js = new ArrayList<Join>();
            for (var o : streets) {                    // every other street with an end on this one
                if (o == s) continue;
                for (boolean start : new boolean[]{true, false}) {
                    var t = o.end(start);
                    if (!s.near(t, 16)) continue;
                    var f = foot(s, t);
                    if (f.dist() > s.half() + 1.5) continue;
                    // +1 or -1 for the side of this street the other one comes from, judged at the
                    // point 10 m back from its end.
                    int side = backPoint(o, start, 10).minus(f.foot()).dot(f.tangent().normal()) >= 0 ? 1 : -1;
                    js.add(new Join(o, start, s, f.arc(), side));
                }
            }
            // This street's own ends count as junctions at arc 0 and at its length when something
            // meets them; side 0 marks them.
            if (!s.closed && endMeets(streets, s, true)) js.add(new Join(s, true, s, 0, 0));
            if (!s.closed && endMeets(streets, s, false)) js.add(new Join(s, false, s, s.length(), 0));
            js.sort(Comparator.comparingDouble(Join::arc));
            for (int k = 1; k < js.size(); k++) {
                var a = js.get(k - 1); var b = js.get(k);
                double gap = b.arc() - a.arc();
                if (gap >= 16) continue;
                // the minor end is one of another, non-primary street
                var minor = b.s() != s && !b.s().primary ? b : a.s() != s && !a.s().primary ? a : null;
                var partner = minor == b ? a : b;
                if (minor == null) continue;
                boolean done = false;
                // Within 9 m of this street's own joined end, the minor end is snapped straight
                // onto that end point, picked by whether the partner sits at arc 0.
                if (partner.s() == s && gap < 9) {
                    var at = s.end(partner.arc() < 1);
                    var pts = new ArrayList<>(minor.s().pts);
                    if (minor.start()) pts.set(0, at); else pts.set(pts.size() - 1, at);
                    minor.s().set(pts); done = true;
                }
                // close together on opposite sides: bring the minor end onto the partner's spot
                if (!done && a.side() != b.side() && gap < 10 && a.s() != s && b.s() != s)
                    done = reshape(town, streets, minor.s(), minor.start(), s, partner.arc());
                if (!done) {
                    // otherwise move it further away from the partner
                    double sgn = minor == b ? 1 : -1;
                    for (double off : new double[]{26, 34, 42})
                        if (reshape(town, streets, minor.s(), minor.start(), s, partner.arc() + sgn * off)) { done = true; break; }
                }
                if (!done) cutEnd(minor.s(), minor.start(), 30);
                // One pair per street per call, since the sorted list is stale after any change.
                acted = true; break;
            }
        }
        return acted;
    }

    // ---------------- finishing dead ends ----------------

    /** Whether a bulb or a hammer already sits at this point. */
    static boolean hasTurning(V6Town town, List<St> hammers, V5Geometry.P p) {
        // b holds {x, z, radius}; a point within radius + 2 m of a bulb counts.
        for (var b : town.bulbs) if (Math.hypot(b[0] - p.x(), b[1] - p.z()) < b[2] + 2) return true;
        // A hammer's lane is centred on the tip it serves.
        for (var s : hammers) if (s.pts.get(s.pts.size() / 2).dist(p) < 3) return true;
        return false;
    }

    /** Finish an end as a Wendehammer: pull the end back a little, straighten its last points and add a short cross lane at the tip. Restores the street and returns false when it does not fit. */
    static boolean hammer(V6Town town, St s, boolean start, List<St> streets, List<St> hammers) {
        // Kept to restore the street when any check fails.
        var before = s.pts;
        cutEnd(s, start, 4);
        var tip = s.end(start);
        var into = tip.minus(backPoint(s, start, 16)).unit();
        var pts = new ArrayList<>(s.pts);
        // The tip and up to 7 points behind it are blended; taper leaves at least two points
        // untouched.
        int n = pts.size(), taper = Math.min(n - 2, 8);
        for (int i = 1; i < taper; i++) {
            int k = start ? i : n - 1 - i;
            double f = (double) i / taper;          // 0 at the tip, towards 1 further back
            // blend the point towards a straight line back from the tip
            var narrow = tip.minus(into.times(2 * i)).times(1 - f).plus(pts.get(k).times(f));
            pts.set(k, narrow);
        }
        // the cross lane: 13 m to either side of the tip
        var side = into.normal();
        var lane = List.of(tip.minus(side.times(13)), tip, tip.plus(side.times(13)));
        var dense = new ArrayList<>(V5Geometry.resample(lane, 2));
        for (int i = 0; i < taper; i++) dense.add(pts.get(start ? i : n - 1 - i));   // the straightened points too
        for (var c : dense) {
            if (!town.groundAt(c.x(), c.z()) || town.clearanceAt(c.x(), c.z()) < 12 || !town.clearOfSites(c.x(), c.z(), 6)) {
                s.set(before); return false;
            }
            // it must also clear other streets
            for (var o : streets) {
                if (o == s || !o.near(c, 30)) continue;
                // Other streets must stay half width + 10.5 m away from the lane and the
                // straightened points; the list passed in already holds earlier hammers.
                if (foot(o, c).dist() < o.half() + 4.5 + 6) { s.set(before); return false; }
            }
        }
        s.set(pts);
        // The lane is its own LANE street, not part of s; cleanup writes it out after the streets.
        hammers.add(new St("wendehammer-" + hammers.size(), V5Street.Kind.LANE, lane, false, false));
        return true;
    }

    /** Cut d metres off an end. */
    static void cutEnd(St s, boolean start, double d) {
        // Converts metres to points at the 2 m spacing: cutting 30 m removes 15 points. When fewer
        // than two would remain, the street collapses to a zero-length pair of its first point,
        // which the 25 m stub rule then removes.
        int i = (int) Math.round(d / 2);
        var pts = new ArrayList<>(s.pts);
        if (pts.size() - i < 2) { s.set(List.of(pts.get(0), pts.get(0))); return; }     // gone: callers drop the street
        s.set(start ? pts.subList(i, pts.size()) : pts.subList(0, pts.size() - i));
    }

    // ---------------- trimming dead ends ----------------

    /** Dead ends that cannot get a turning place are cut back to the last street they touch; long service tracks are shortened. */
    static boolean trimDeadEnds(V6Town town, List<St> streets) {
        boolean acted = false;
        for (var s : streets) {
            if (s.primary || s.closed || s.length() < 2) continue;
            for (boolean start : new boolean[]{true, false}) {
                if (openEnd(town, s.end(start)) || meets(streets, s, start, town) != null) continue;
                double len = tailLength(streets, s, start);
                // Example: a 300 m service tail is cut by 100 m, leaving 200 m.
                if (s.kind == V5Street.Kind.SERVICE) {     // service tracks longer than 260 m are cut to 200 m
                    if (len > 260) { cutEnd(s, start, len - 200); acted = true; }
                } else if (!culOk(town, s, start, streets, len)) { cutEnd(s, start, Math.min(len, s.length())); acted = true; }
            }
        }
        return acted;
    }

    /** Length of the free tail from an end back to the first point lying on another street. */
    static double tailLength(List<St> streets, St s, boolean start) {
        var pts = new ArrayList<>(s.pts); if (!start) Collections.reverse(pts);
        double len = 0;
        for (int i = 0; i < pts.size(); i++) {
            if (i > 0) len += pts.get(i).dist(pts.get(i - 1));
            // The tail is at least 6 m, or the whole street when shorter.
            if (len < 6) continue;
            var q = pts.get(i);
            // Tolerance here is half width + 0.5 m, tighter than the + 1.5 m used for ends meeting
            // a street.
            for (var o : streets) if (o != s && o.near(q, 14) && foot(o, q).dist <= o.half() + 0.5) return len;   // first point on another street ends the tail
        }
        return len;
    }

    // ---------------- turning places ----------------

    /** Whether a dead end can be given a turning place. */
    static boolean culOk(V6Town town, St s, boolean start, List<St> streets, double len) {
        return turning(town, s, start, streets, len) != null;
    }

    /** The turning place that fits a dead end: "kreis" for a bulb, "hammer" for a Wendehammer, or null when neither fits. */
    static String turning(V6Town town, St s, boolean start, List<St> streets, double len) {
        // Tails under 35 m or over 150 m get no turning place.
        if (len < CUL_MIN || len > CUL_MAX) return null;
        var tip = s.end(start);
        int ix = (int) tip.x(), iz = (int) tip.z();
        if (!town.in(ix, iz)) return null;
        byte d = town.district[ix + iz * town.W];
        if (d != 4 && d != 5 && d != 7 && d != 3 && d != 8) return null;
        if (town.clearanceAt(tip.x(), tip.z()) < 30) return null;
        // bulbs only in districts 4, 5 and 7
        boolean bulbRoom = d == 4 || d == 5 || d == 7;
        // the bulb's centre sits 9 m back from the tip
        var push = tip.minus(s.outward(start).times(9));
        // A bulb needs a tail of at least 50 m, 38 m of clearance at its centre and no site within
        // 17 m of it.
        if (bulbRoom && len >= 50 && town.clearanceAt(push.x(), push.z()) >= 38 && town.clearOfSites(push.x(), push.z(), BULB_R + 4)) {
            boolean hit = false;
            for (var o : streets) {
                if (o == s || !o.near(push, 40)) continue;
                // No street may come within its half width + 25 m of the centre or + 21 m of the
                // tip.
                if (foot(o, push).dist() < 15 + o.half() + 10 || foot(o, tip).dist() < BULB_R + o.half() + 8) hit = true;
            }
            if (!hit) return "kreis";
        }
        // a hammer needs a clear strip 13 m to either side, 4 m back from the tip
        var outward = s.outward(start).normal();
        // Samples 14 points across, 4 m back from the tip; one failure rules the hammer out.
        // Streets must stay half width + 14.5 m away, wider than the 10.5 m hammer() itself
        // checks.
        for (double w = -13; w <= 13; w += 2) {
            var p = tip.minus(s.outward(start).times(4)).plus(outward.times(w));
            if (!town.groundAt(p.x(), p.z()) || town.clearanceAt(p.x(), p.z()) < 12 || !town.clearOfSites(p.x(), p.z(), 6)) return null;
            for (var o : streets) { if (o == s || !o.near(p, 30)) continue; if (foot(o, p).dist() < o.half() + 4.5 + 10) return null; }
        }
        return "hammer";
    }

    // ---------------- parallels and stubs ----------------

    record Join(St s, boolean start, St on, double arc, int side) {}

    /** Drop a street that runs close alongside another, in the same direction, for at least 16 m. */
    static boolean dropParallels(List<St> streets) {
        for (int i = 0; i < streets.size(); i++) {
            var stub = streets.get(i);
            if (stub.primary || stub.closed) continue;
            for (var long2 : streets) {
                if (long2 == stub || long2.kind == V5Street.Kind.ROUNDABOUT) continue;                  // roundabouts are not parallels
                if (stub.maxX < long2.minX - 20 || long2.maxX < stub.minX - 20 || stub.maxZ < long2.minZ - 20 || long2.maxZ < stub.minZ - 20) continue;
                // walk the stub and measure the longest run along which the other street stays close and in step
                double slack = stub.half() + long2.half() + 3;       // both half widths plus a margin
                int run = 0, best = 0;
                int end = (int) Math.ceil((slack + 12) / 2);         // skip the points near the ends, where streets join
                for (int k = end; k < stub.pts.size() - end; k++) {
                    var p = stub.pts.get(k);
                    if (!long2.near(p, slack + 2)) { run = 0; continue; }
                    var f = foot(long2, p);
                    var dir = stub.pts.get(Math.min(stub.pts.size() - 1, k + 1)).minus(stub.pts.get(Math.max(0, k - 1))).unit();
                    // close and running in the same direction
                    if (f.dist() < slack && Math.abs(dir.dot(f.tangent())) > Math.cos(Math.toRadians(25))) best = Math.max(best, ++run);
                    else run = 0;
                }
                // run counts points at 2 m spacing, so 8 consecutive points make the 16 m.
                if (best * 2 >= 16) {
                    // the shorter one goes; a primary is never dropped
                    var drop = !long2.primary && !(stub.length() <= long2.length()) ? long2 : stub;
                    // diagnostic: distance profile of `stub` against `long2`, sampled every 4 pts
                    if (DEBUG) {var prof = new StringBuilder();
                    for (int k = 0; k < stub.pts.size(); k += 4) prof.append(String.format(" %.0f", foot(long2, stub.pts.get(k)).dist()));
                    System.out.println("     a=" + stub.id + " start=" + stub.end(true) + " end=" + stub.end(false) + " len=" + Math.round(stub.length()) + " dists:" + prof); }
                    if (DEBUG) System.out.println("   parallel drop " + drop.id + " (" + Math.round(drop.length()) + ") along " + (drop == stub ? long2.id : stub.id) + " run=" + best * 2);
                    streets.remove(drop);
                    // Returns after one drop; the caller's loop comes back for more.
                    return true;
                }
            }
        }
        return false;
    }

    /** Remove open non-primary streets shorter than 25 m. */
    static boolean dropStubs(List<St> streets) {
        return streets.removeIf(s -> !s.primary && !s.closed && s.length() < 25);
    }

    /** Tie streets cut off from the primaries back onto the network where they fit, then drop whatever still cannot be reached. */
    static void dropUnreachable(V6Town town, List<St> streets) {
        // Some detached pieces can still bridge onto the street map. Pull one back onto the reachable spine when it fits.
        for (int pass = 0; pass < 3; pass++) {
            // Recomputed each pass, since a tie can make further streets reachable.
            var reached = reachable(streets);
            boolean tied = false;
            outer:
            for (int i = 0; i < streets.size(); i++) {
                if (reached[i]) continue;
                for (var s : new St[]{streets.get(i)}) {
                    for (boolean start : new boolean[]{true, false}) {
                        if (tie(town, streets, reached, s, start)) { tied = true; break outer; }
                    }
                }
            }
            if (!tied) break;
        }
        // Then drop whatever is still cut off from every primary.
        var reached = reachable(streets);
        var kept = new ArrayList<St>();
        for (int i = 0; i < streets.size(); i++) {
            if (reached[i]) { kept.add(streets.get(i)); continue; }
            if (DEBUG) System.out.println("   unreachable " + streets.get(i).id + " " + Math.round(streets.get(i).length()) + " at " + streets.get(i).end(true));
        }
        // With no primary at all, nothing is reachable and the list ends empty.
        streets.clear(); streets.addAll(kept);
    }

    /** Which streets can be reached from the primaries, following ends that meet another street. */
    static boolean[] reachable(List<St> streets) {
        int n = streets.size();
        var reached = new boolean[n];
        var q = new ArrayDeque<Integer>();
        // Search seeded from every primary; two streets connect when an end of either lies within
        // reach of the other's line.
        for (int i = 0; i < n; i++) if (streets.get(i).primary) { reached[i] = true; q.add(i); }
        while (!q.isEmpty()) {
            var s = streets.get(q.poll());
            for (int i = 0; i < n; i++) {
                if (reached[i]) continue;
                var o = streets.get(i);
                if (touches(s, o) || touches(o, s)) { reached[i] = true; q.add(i); }
            }
        }
        return reached;
    }

    /** Grow one end up to 70 m onto a reachable street if it meets it at a real angle, away from other junctions. */
    static boolean tie(V6Town town, List<St> streets, boolean[] reached, St s, boolean start) {
        // Pinned ends are never tied.
        if (s.noExtend[start ? 0 : 1]) return false;
        var end = s.end(start);
        var out = s.outward(start);
        // Probes out to 70 m, farther than the 45 m of extendDangling.
        for (double len = 2; len <= 70; len += 2) {
            var q = end.plus(out.times(len));
            if (!town.groundAt(q.x(), q.z()) || town.clearanceAt(q.x(), q.z()) < 10 || !town.clearOfSites(q.x(), q.z(), s.half())) return false;
            for (int i = 0; i < streets.size(); i++) {
                var o = streets.get(i);
                if (o == s || !o.near(q, 14)) continue;
                var f = foot(o, q);
                if (f.dist() > o.half()) continue;
                // Stops at the first street hit; reaching a detached street does not tie.
                if (!reached[i]) return false;                           // the street hit is cut off too
                if (nearJunction(streets, o, s, f.arc())) return false; // too close to another junction
                if (Math.abs(out.dot(f.tangent())) > Math.cos(MIN_ANGLE)) return false; // too shallow an angle
                var pts = new ArrayList<>(s.pts);
                if (start) pts.add(0, f.foot()); else pts.add(f.foot());
                s.set(pts);
                return true;
            }
        }
        return false;
    }

    /** Whether an end of b lies within reach of a's line. */
    static boolean touches(St a, St b) {
        // Only b's ends are tested; reachable calls it both ways round.
        for (boolean start : new boolean[]{true, false}) {
            var end = b.end(start);
            if (a.near(end, 16) && foot(a, end).dist <= a.half() + 1.5) return true;
        }
        return false;
    }

    /** Every fourth point of a street, plus its last one. */
    static List<V5Geometry.P> points(V5Street s) {
        var p = new ArrayList<V5Geometry.P>();
        // Example: 10 points give 0, 4, 8 and then 9; 9 points give 0, 4, 8 only, since 8 is
        // already the last.
        for (int i = 0; i < s.size(); i += 4) p.add(s.point(i));
        if ((s.size() - 1) % 4 != 0) p.add(s.point(s.size() - 1));
        return p;
    }
}
