/*
 * Builds a town's primary street network in one pass over the shared V6Town state. It places the
 * piazza, sizes and traces the wobbly wall ring, and picks a hub point and kind for every other
 * tile. It then turns each seam and gate into an attach angle at a hub, spreads those angles
 * apart, and routes arterials between them with a grid A* over a cost field. Finally it adds hub
 * roundabouts or squares, plus old-town streets or market lanes. The hub, hubKind, node and
 * ringRadius fields must be written before endpoint, costField and route read them, and every
 * stage draws from the one t.rng in a fixed order.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

/**
 * The primary street generator: piazza, wall ring, tile hubs, arterials across seams and
 * from the gates, and old-town streets leading from the wall to the piazza. Returns the
 * piazza outline.
 */
final class V6Primary {
    private V6Primary() {}

    /**
     * C is the side of one A* grid cell in map units; GATE_STRAIGHT is the length of the
     * unsmoothed stretch a gate arterial runs inward before it starts bending.
     */
    static final int C = 6, GATE_STRAIGHT = 40;
    /**
     * HUB_RING is the radius of a roundabout hub's ring street and of its arterial inner
     * endpoints; HUB_ISLAND is the radius of the roundabout's central island.
     */
    static final double HUB_RING = 15, HUB_ISLAND = 9;

    /** One attachment of a tile's hub to a seam or a gate. */
    record Attach(int tile, double angle, Object target) {}

    /**
     * Mutates t throughout, sets tileRole, hub, hubKind, node, plaza, ring and ringRadius, and
     * returns the same piazza it stores in t.plaza.
     */
    static V5TownPlan.Plaza build(V6Town t) {
        var shape = t.shape;
        int n = shape.tiles().size();
        t.tileRole = roles(t);
        t.hub = new P[n];
        t.hubKind = new String[n];
        // ---- piazza: near the core where clearance allows, or in front of the fixed lot ----
        P pc = shape.core();
        // Up to 60 random probes within ±30 of the core are tried; the first with clearance above
        // 175 wins, otherwise the core itself is kept.
        for (int i = 0; i < 60; i++) {
            var c = shape.core().plus(new P((t.rng.nextDouble() - .5) * 60, (t.rng.nextDouble() - .5) * 60));
            if (t.clearanceAt(c.x(), c.z()) > 175) { pc = c; break; }
        }
        // The piazza is 42 to 53 wide and 32 to 41 deep before it is oriented.
        int pw = 42 + t.rng.nextInt(12), ph = 32 + t.rng.nextInt(10);
        V5TownPlan.Lot market = t.fixed.isEmpty() ? null : t.fixed.get(0);
        V5TownPlan.Plaza piazza;
        if (market != null) {
            // the piazza sits against the lot's facing side, centred on it
            var s = market.facing();
            // On a north or south face pw runs along x; otherwise the sizes swap. For example, a
            // lot with x0 = 100, w = 40 and pw = 48 gives mc = 120 - 24 = 96, so the piazza spans
            // x 96 to 144.
            int pwW = s.dz != 0 ? pw : ph, pwD = s.dz != 0 ? ph : pw;
            int mc = (s.dz != 0 ? market.x0() + market.w() / 2 : market.z0() + market.h() / 2) - pwW / 2;
            piazza = switch (s) {
                case N -> new V5TownPlan.Plaza(mc, market.z0() - pwD, mc + pwW, market.z0());
                case S -> new V5TownPlan.Plaza(mc, market.z0() + market.h(), mc + pwW, market.z0() + market.h() + pwD);
                case W -> new V5TownPlan.Plaza(market.x0() - pwD, mc, market.x0(), mc + pwW);
                case E -> new V5TownPlan.Plaza(market.x0() + market.w(), mc, market.x0() + market.w() + pwD, mc + pwW);
            };
            // With a lot, the centre becomes the piazza's midpoint, and the random probe result
            // above is discarded.
            pc = new P((piazza.x0() + piazza.x1()) / 2.0, (piazza.z0() + piazza.z1()) / 2.0);
        } else {
            // Without a lot, the piazza is centred on the probed point and rounded to whole cells.
            piazza = new V5TownPlan.Plaza((int) Math.round(pc.x() - pw / 2.0), (int) Math.round(pc.z() - ph / 2.0),
                (int) Math.round(pc.x() + pw / 2.0), (int) Math.round(pc.z() + ph / 2.0));
        }
        t.node = pc;
        t.hub[shape.main()] = pc;
        t.hubKind[shape.main()] = "markt";
        // reserve the piazza area
        t.take(piazza.x0(), piazza.z0(), piazza.x1() - piazza.x0(), piazza.z1() - piazza.z0());
        t.plaza = piazza;
        // ---- wall ring radius ----
        double maxR = Math.max(84, Math.min(90 + t.rng.nextInt(18), t.clearanceAt(pc.x(), pc.z()) - 80));
        // wobble amplitudes and random phases of the wall ring
        t.ringAmp = new double[]{0, 0, .075, .05, .03, .02};
        t.ringPhase = new double[6];
        for (int k = 0; k < 6; k++) t.ringPhase[k] = t.rng.nextDouble() * Math.PI * 2;
        // ---- with a fixed lot: search nearby centres for a ring that encloses the lot's
        // perimeter and the piazza corners, scored by clearance and distance ----
        if (market != null) {
            List<P> corners = new ArrayList<>();
            // Each lot edge is sampled 45 times, giving 180 perimeter points, and the four piazza
            // corners are padded out by 4.
            for (int s = 0; s <= 44; s++) {
                double f = s / 44.0;
                corners.add(new P(market.x0() + f * market.w(), market.z0()));
                corners.add(new P(market.x0() + f * market.w(), market.z0() + market.h()));
                corners.add(new P(market.x0(), market.z0() + f * market.h()));
                corners.add(new P(market.x0() + market.w(), market.z0() + f * market.h()));
            }
            corners.add(new P(piazza.x0() - 4, piazza.z0() - 4));
            corners.add(new P(piazza.x1() + 4, piazza.z0() - 4));
            corners.add(new P(piazza.x0() - 4, piazza.z1() + 4));
            corners.add(new P(piazza.x1() + 4, piazza.z1() + 4));
            // slack is 1 plus the wobble amplitudes from index 2 on, 1 + .075 + .05 + .03 + .02 =
            // 1.175, so a centre needs clearance above need × 1.175.
            double slack = 1;
            for (int k = 2; k < t.ringAmp.length; k++) slack += t.ringAmp[k];
            // Setting ringRadius to 1 before the search makes each need value below a distance
            // divided by ringR at radius 1; the best need then becomes the real radius.
            t.ringRadius = 1;
            P best = pc;
            double bestFit = 0, bestVal = Double.NEGATIVE_INFINITY;
            // 29 × 29 candidate centres in steps of 5, up to 70 away from the current centre.
            for (int dy = -70; dy <= 70; dy += 5)
                for (int dx = -70; dx <= 70; dx += 5) {
                    var c = pc.plus(new P(dx, dy));
                    double cl = t.clearanceAt(c.x(), c.z());
                    if (cl <= 0) continue;
                    double need = 84;
                    for (var q : corners)
                        need = Math.max(need, (q.dist(c) + 18) / t.ringR(Math.atan2(q.z() - c.z(), q.x() - c.x())));
                    // Clearance beyond the required ring counts up to 75, minus small penalties
                    // for moving away and for larger rings. For example, cl 200, need 90, offset
                    // (30, 40): min(200 - 105.75, 75) - 2.5 - 1.8 = 70.7.
                    double v = Math.min(cl - need * slack, 75) - .05 * Math.hypot(dx, dy) - .02 * need;
                    if (v > bestVal) { bestVal = v; best = c; bestFit = need; }
                }
            pc = best;
            maxR = bestFit;
            t.node = pc;
            t.hub[shape.main()] = pc;
        }
        t.ringRadius = maxR;
        // the closed wall ring
        List<P> ring = new ArrayList<>();
        // One sample per degree; the first point is appended again at the end so the street forms
        // a closed loop.
        for (int k = 0; k < 360; k++) {
            double a = k * Math.PI * 2 / 360;
            ring.add(pc.plus(new P(Math.cos(a), Math.sin(a)).times(t.ringR(a))));
        }
        ring.add(ring.get(0));
        t.ring = ring;
        t.add("wallring", V5Street.Kind.RING, ring, true);
        // ---- hubs ----
        for (int i = 0; i < n; i++) {
            if (i == shape.main()) continue;
            P tc = shape.tiles().get(i).centre();
            // up to 80 random probes near the tile centre; keep the roomiest one above 140
            P pick = tc;
            double best = -1;
            // A probe replaces pick only if its clearance exceeds 140 and the best so far; after
            // probe 20 the first such improvement ends the search early. If none qualifies, the
            // tile centre stays.
            for (int k = 0; k < 80; k++) {
                var c = tc.plus(new P((t.rng.nextDouble() - .5) * 110, (t.rng.nextDouble() - .5) * 110));
                double cl = t.clearanceAt(c.x(), c.z());
                if (cl > 140 && cl > best) { best = cl; pick = c; if (k > 20) break; }
            }
            t.hub[i] = pick;
            // About 55% of hubs become roundabouts, the rest squares.
            t.hubKind[i] = t.rng.nextDouble() < .55 ? "kreisel" : "platz";
        }
        // ---- attach points per tile: seams and gate entrances ----
        List<List<Attach>> attaches = new ArrayList<>();
        for (int i = 0; i < n; i++) attaches.add(new ArrayList<>());
        // Each seam gives both of its tiles an attach aimed at the seam midpoint, so every seam
        // appears in exactly two tile lists.
        for (var s : shape.seams()) {
            for (int end = 0; end < 2; end++) {
                int i = end == 0 ? s.a() : s.b();
                var m = s.mid();
                attaches.get(i).add(new Attach(i,
                    Math.atan2(m.z() - t.hub[i].z(), m.x() - t.hub[i].x()), s));
            }
        }
        for (var g : shape.entrances()) {
            int i = shape.tileAt(g.x(), g.z());
            // A gate's attach aims at a point 100 inward from the gate, not at the gate itself.
            var aim = g.point().plus(g.inward().times(100));
            attaches.get(i).add(new Attach(i,
                Math.atan2(aim.z() - t.hub[i].z(), aim.x() - t.hub[i].x()), g));
        }
        // ---- attach angles: jitter, then push neighbours apart to a minimum gap ----
        double[][] ds = new double[n][];
        for (int i = 0; i < n; i++) {
            var as = attaches.get(i);
            double[] a = new double[as.size()];
            for (int k = 0; k < a.length; k++)
                a[k] = as.get(k).angle() + (t.rng.nextDouble() - .5) * .2;
            // The minimum gap shrinks with more attaches. For example, five attaches give min(70,
            // 60) = 60 degrees, and one attach gives 70.
            double gap = Math.toRadians(Math.min(70, 300.0 / Math.max(1, a.length)));
            for (int it = 0; it < 300; it++)
                for (int u = 0; u < a.length; u++)
                    for (int v = 0; v < a.length; v++) {
                        if (u == v) continue;
                        double d = wrap(a[v] - a[u]);
                        // When two angles are closer than gap, a[u] moves away from a[v] by a
                        // quarter of the shortfall; 300 sweeps let the pushes settle.
                        if (Math.abs(d) < gap) a[u] -= Math.signum(d == 0 ? 1 : d) * (gap - Math.abs(d)) * .25;
                    }
            ds[i] = a;
        }
        // ---- seam arterials first (one per seam, with a dogleg across it), then gate arterials ----
        List<int[]> slots = new ArrayList<>();
        for (int a = 0; a < n; a++)
            for (int i = 0; i < attaches.get(a).size(); i++) slots.add(new int[]{a, i});
        var seamDone = new HashSet<V6Shape.Seam>();
        for (int phase = 0; phase < 2; phase++)
            for (var slot : slots) {
                var at = attaches.get(slot[0]).get(slot[1]);
                // Both tiles hold an attach for the same seam, so seamDone makes the first visit
                // route it and the second skip it.
                if (phase == 0 && at.target() instanceof V6Shape.Seam s && !seamDone.contains(s)) {
                    seamDone.add(s);
                    int other = s.a() == slot[0] ? s.b() : s.a();
                    // The other tile's attach is found by identity with the same seam object.
                    int oi = indexOf(attaches.get(other), s);
                    var e1 = endpoint(t, slot[0], ds[slot[0]][slot[1]]);
                    var e2 = endpoint(t, other, ds[other][oi]);
                    // The crossing point lies 35% to 65% along the seam, with one dogleg point 30
                    // to each side of it.
                    double fr = .35 + t.rng.nextDouble() * .3;
                    P mid = s.from().plus(s.to().minus(s.from()).times(fr));
                    P nrm = s.to().minus(s.from()).unit().normal();
                    double bow = 30;
                    List<P> dog = List.of(mid.minus(nrm.times(bow)), mid.plus(nrm.times(bow)));
                    // The point on e1's side of the seam comes first, so the route approaches on
                    // its own side, crosses, and continues on the far side.
                    if (e1[1].minus(mid).dot(nrm) > 0) dog = List.of(dog.get(1), dog.get(0));
                    // The route runs from the first hub's inner endpoint out through its outer
                    // endpoint, across the dogleg, to the other hub's outer and then inner
                    // endpoint.
                    var path = route(t, e1[0], null, e1[1], dog, e2[1], e2[0]);
                    t.add("hauptstrasse-" + Math.min(s.a(), s.b()) + "-" + Math.max(s.a(), s.b()),
                        V5Street.Kind.MAIN, path, false);
                    t.arterials.add(path);
                } else if (phase == 1 && at.target() instanceof V6Shape.Gate g) {
                    // from the gate inward to the tile's hub; the side's main gate is a landstrasse
                    var e = endpoint(t, slot[0], ds[slot[0]][slot[1]]);
                    // Gate routes start half a unit along the gate's side direction and use the
                    // inward vector for their straight stretch.
                    var path = route(t, g.point().plus(new P(g.side().dx, g.side().dz).times(.5)),
                        g.inward(), null, List.of(), e[1], e[0]);
                    var side = shape.gates().get(g.side());
                    // Only the gate registered for its side in shape.gates() is named landstrasse;
                    // any other is named by side and its exit index.
                    String hid = side == g
                        ? "landstrasse-" + g.side().name().toLowerCase()
                        : "ausfahrt-" + g.side().name().toLowerCase() + "-" + shape.exits().indexOf(g);
                    t.add(hid, V5Street.Kind.MAIN, path, false);
                    t.arterials.add(path);
                }
            }
        // ---- hub geometry: a roundabout or a square on every other tile ----
        for (int i = 0; i < n; i++) {
            if (i == shape.main()) continue;
            P c = t.hub[i];
            if (t.hubKind[i].equals("kreisel")) {
                t.roundabouts.add(new V5TownPlan.Roundabout(c.x(), c.z(), HUB_ISLAND, true));
                t.add("kreisel-" + i, V5Street.Kind.ROUNDABOUT, V5Geometry.circle(c.x(), c.z(), HUB_RING), true);
            } else {
                // Squares are 34 to 43 by 28 to 35, with a small marker roundabout of radius 4 at
                // the hub.
                int pw2 = 34 + t.rng.nextInt(10), ph2 = 28 + t.rng.nextInt(8);
                V5TownPlan.Plaza sq = new V5TownPlan.Plaza((int) (c.x() - pw2 / 2.0), (int) (c.z() - ph2 / 2.0),
                    (int) (c.x() + pw2 / 2.0), (int) (c.z() + ph2 / 2.0));
                t.squares.add(sq);
                t.take(sq.x0(), sq.z0(), sq.x1() - sq.x0(), sq.z1() - sq.z0());
                t.roundabouts.add(new V5TownPlan.Roundabout(c.x(), c.z(), 4, true));
            }
        }
        // ---- old-town streets from the wall to the piazza, or market lanes ----
        if (market != null) {
            // with a fixed lot: lanes out of the piazza's three free sides
            marketLanes(t, pc, piazza, market, ds[shape.main()]);
            return piazza;
        }
        // One old-town street per main-tile attach, at its spread-out angle, so these streets meet
        // the wall where the arterials leave the piazza hub.
        for (int i = 0; i < attaches.get(shape.main()).size(); i++) {
            double a = ds[shape.main()][i];
            P wallR = pc.plus(new P(Math.cos(a), Math.sin(a)).times(t.ringR(a)));
            P faceP = new P((piazza.x0() + piazza.x1()) / 2.0, (piazza.z0() + piazza.z1()) / 2.0);
            // The target lies one unit beyond the piazza edge, on the line from the piazza centre
            // toward the wall point.
            P target = plazaPoint(piazza, faceP, wallR.minus(faceP).unit());
            double h = .01;                 // wall tangent, turned inward
            P lo2 = pc.plus(new P(Math.cos(a - h), Math.sin(a - h)).times(t.ringR(a - h)));
            P hi2 = pc.plus(new P(Math.cos(a + h), Math.sin(a + h)).times(t.ringR(a + h)));
            P tan = hi2.minus(lo2).unit().normal();
            // The normal of the ring tangent is flipped if needed so it points toward the centre.
            if (tan.dot(pc.minus(wallR)) < 0) tan = tan.times(-1);
            List<P> b = new ArrayList<>();
            b.add(wallR);                                                 // foot on the wall
            b.add(wallR.plus(tan.times(8)));                              // leave the wall inward
            P knee = wallR.plus(tan.times(16));
            double wob = t.rng.nextDouble() * Math.PI * 2, am = 5 + t.rng.nextDouble() * 6;
            P perp = target.minus(knee).unit().normal();
            // The sideways offset is sin(f·π) times a second sine, so it is zero at the knee and
            // the target and at most 5 to 11 in between.
            for (int s = 0; s <= 8; s++) {
                double f = s / 8.0;
                b.add(knee.plus(target.minus(knee).times(f)).plus(perp.times(
                    Math.sin(f * Math.PI) * Math.sin(wob + f * 4) * am)));
            }
            var arm = V6Town.chaikin(b, 3, true);
            if (market == null || !crosses(arm, market, 8))
                t.add("altstadt-" + i, V5Street.Kind.LOCAL, arm, false);
        }
        return piazza;
    }

    /** Inner and outer endpoint of an arterial leaving the hub of {@code tile} at angle {@code a}. */
    static P[] endpoint(V6Town t, int tile, double a) {
        var d = new P(Math.cos(a), Math.sin(a));
        P c = t.hub[tile];
        // For the piazza tile the inner endpoint sits on the wall ring and the outer one 36 beyond
        // it, outside the wall.
        if (tile == t.shape.main()) {
            double r = t.ringR(a);
            return new P[]{c.plus(d.times(r)), c.plus(d.times(r + 36))};
        }
        // Roundabout hubs start arterials on the ring street at 15 and reach out to 47; square
        // hubs use 14 and 46.
        if (t.hubKind[tile].equals("kreisel")) return new P[]{c.plus(d.times(HUB_RING)), c.plus(d.times(HUB_RING + 32))};
        return new P[]{c.plus(d.times(14)), c.plus(d.times(14 + 32))};
    }

    /** Lanes out of the piazza's three sides that don't face the lot, each running from the
     *  side's middle outward to the wall ring, snapped to a nearby arterial angle if one is close. */
    static void marketLanes(V6Town t, P pc, V5TownPlan.Plaza piazza, V5TownPlan.Lot lot,
                            double[] wallAngles) {
        var d0 = lot.facing();
        // The three directions are the lot's facing side and its two turns by 1 and 3; the turn by
        // 2 is left out.
        var dirs = new V5TownPlan.Side[]{d0, d0.turned(1), d0.turned(3)};
        int lane = 0;
        for (var dir : dirs) {
            // mouth = middle of this side of the piazza
            P outw = new P(dir.dx, dir.dz);
            P m = switch (dir) {
                case N -> new P((piazza.x0() + piazza.x1()) / 2.0, piazza.z0());
                case S -> new P((piazza.x0() + piazza.x1()) / 2.0, piazza.z1());
                case W -> new P(piazza.x0(), (piazza.z0() + piazza.z1()) / 2.0);
                case E -> new P(piazza.x1(), (piazza.z0() + piazza.z1()) / 2.0);
            };
            // march outward until the wall ring is reached
            P end = null;
            // Steps of 0.5 from 4 out to 400; the first probe at or beyond the ring radius at its
            // own angle is the wall point.
            for (double f = 4; f < 400; f += .5) {
                P probe = m.plus(outw.times(f));
                double a = Math.atan2(probe.z() - pc.z(), probe.x() - pc.x());
                if (probe.dist(pc) >= t.ringR(a)) { end = probe; break; }
            }
            // Lanes that find no wall or would be shorter than 26 are dropped.
            if (end == null || end.dist(m) < 26) continue;
            double ang = Math.atan2(end.z() - pc.z(), end.x() - pc.x());
            // snap to the nearest arterial angle within 34 m of ring arc
            double nearBest = Double.MAX_VALUE;
            for (double wa : wallAngles) {
                // The angle difference times the ring radius approximates the arc length along the
                // wall between the lane and an arterial.
                double gap = Math.abs(wrap(wa - ang)) * t.ringR(wa);
                // The nearest arterial angle within 34 of arc replaces the lane's own angle, so
                // the lane meets the wall where that arterial leaves.
                if (gap < 34 && gap < nearBest) { nearBest = gap; ang = wa; }
            }
            if (nearBest == Double.MAX_VALUE) {
                boolean anyClose = false;
                for (double wa : wallAngles)
                    if (Math.abs(wrap(wa - ang)) * t.ringR(wa) < 34) anyClose = true;
                if (anyClose) continue;
            }
            P wallR = pc.plus(new P(Math.cos(ang), Math.sin(ang)).times(t.ringR(ang)));
            double h = .01;
            P lo2 = pc.plus(new P(Math.cos(ang - h), Math.sin(ang - h)).times(t.ringR(ang - h)));
            P hi2 = pc.plus(new P(Math.cos(ang + h), Math.sin(ang + h)).times(t.ringR(ang + h)));
            P tan = hi2.minus(lo2).unit().normal();
            if (tan.dot(pc.minus(wallR)) < 0) tan = tan.times(-1);
            double len = wallR.dist(m);
            List<P> b = new ArrayList<>();
            b.add(wallR);
            // The lane leaves the wall inward by up to 10, a quarter of its length when short, and
            // enters the piazza mouth the same way.
            b.add(wallR.plus(tan.times(Math.min(10, len * .25))));
            b.add(m.plus(outw.times(Math.min(10, len * .25))));
            // The last point is one unit inside the piazza, so the lane ends past the mouth.
            b.add(m.minus(outw));
            b = V6Town.chaikin(catmull(b, 2), 2, true);
            // A lane that passes within 6 of the lot is dropped, and lane counts only the lanes
            // that are kept.
            if (!crosses(b, lot, 6)) t.add("altstadt-" + (lane++), V5Street.Kind.LOCAL, b, false);
        }
    }

    /**
     * Returns true if any sampled point of the polyline lies strictly inside the lot grown by
     * margin on all sides.
     */
    static boolean crosses(List<P> poly, V5TownPlan.Lot lot, double margin) {
        for (int i = 0; i + 1 < poly.size(); i++) {
            P a = poly.get(i), b = poly.get(i + 1);
            // Each segment is sampled about once per unit, ends included; a zero-length segment is
            // checked at its start point only.
            for (int s = 0, n = (int) Math.ceil(a.dist(b)); s <= n; s++) {
                P p = a.plus(b.minus(a).times(n == 0 ? 0 : (double) s / n));
                if (p.x() > lot.x0() - margin && p.x() < lot.x0() + lot.w() + margin
                        && p.z() > lot.z0() - margin && p.z() < lot.z0() + lot.h() + margin) return true;
            }
        }
        return false;
    }

    /**
     * Matches by reference, not equals, and returns -1 when no attach has that target.
     */
    static int indexOf(List<Attach> list, Object target) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).target() == target) return i;
        return -1;
    }

    /** Seeded tile roles: the main tile is the zentrum; the other tiles, ordered by seam count
     *  and then distance to the core, take roles from the town character's pool (the first one
     *  wohnen when available), falling back to wohnen once the pool runs out. */
    static String[] roles(V6Town t) {
        var shape = t.shape;
        int n = shape.tiles().size();
        String[] names = new String[n];
        names[shape.main()] = "zentrum";
        int[] degree = new int[n];
        // degree counts each tile's seams; a tile sharing two seams with others has degree 2.
        for (var s : shape.seams()) { degree[s.a()]++; degree[s.b()]++; }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; i++) if (i != shape.main()) order.add(i);
        P centre = shape.core();
        // The key is -1000 per seam plus distance, so more seams sort first and distance only
        // breaks ties. For example, degree 3 at 200 gives -2800, which sorts ahead of degree 2 at
        // 50, -1950.
        order.sort((a, b) -> Double.compare(-degree[a] * 1000 + shape.tiles().get(a).centre().dist(centre),
            -degree[b] * 1000 + shape.tiles().get(b).centre().dist(centre)));
        List<String> pool = new ArrayList<>(t.character.roles);
        boolean first = true;
        for (int i : order) {
            // Only the first tile gets wohnen, and only when the pool holds it and more than one
            // tile remains; later tiles take pool entry 0, or entry 1 with 30% chance when
            // available.
            String kind = (first && pool.contains("wohnen") && order.size() > 1)
                ? "wohnen" : pool.get(pool.size() > 1 && t.rng.nextDouble() < .3 ? 1 : 0);
            first = false;
            // Each taken role leaves the pool, so once it is empty wohnen is refilled and every
            // later tile gets wohnen.
            pool.remove(kind);
            if (pool.isEmpty()) pool.add("wohnen");
            names[i] = kind;
        }
        return names;
    }

    /**
     * Brings an angle into the range -π to π by whole turns.
     */
    static double wrap(double a) {
        while (a > Math.PI) a -= Math.PI * 2;
        while (a < -Math.PI) a += Math.PI * 2;
        return a;
    }

    /** Point just past the piazza's edge, going from {@code from} along {@code dir}. */
    static P plazaPoint(V5TownPlan.Plaza pz, P from, P dir) {
        // With from at the centre and dir a unit vector, the ray leaves the box at the smaller of
        // half-width over |dx| and half-height over |dz|. For example, hw 24, hh 18 and dir (1, 0)
        // give 24 + 1 = 25 along x.
        double hw = (pz.x1() - pz.x0()) / 2.0, hh = (pz.z1() - pz.z0()) / 2.0;
        double tx = Math.abs(dir.x()) < 1e-9 ? 1e9 : hw / Math.abs(dir.x());
        double tz = Math.abs(dir.z()) < 1e-9 ? 1e9 : hh / Math.abs(dir.z());
        return from.plus(dir.times(Math.min(tx, tz) + 1));
    }

    /**
     * Route one arterial: an optional straight gate stretch, then the waypoints through a
     * tile-grid A* over {@link #costField}, simplified, smoothed with Catmull-Rom and Chaikin,
     * and finally deflected.
     */
    static List<P> route(V6Town t, P a, P d, P b, List<P> mids, P c, P e) {
        // The grid has ceil(W / 6) × ceil(H / 6) cells.
        int gw = (t.W + C - 1) / C, gh = (t.H + C - 1) / C;
        // The cost field is built fresh for each arterial, so earlier arterials already written to
        // t.roadOwner push later ones away.
        double[] grid = costField(t, gw, gh, a, e);
        List<P> path = new ArrayList<>();           // d == null: seam route starting at b
        path.add(a);
        P joint;
        if (d != null) {
            path.add(a.plus(d.times(GATE_STRAIGHT)));
            joint = a.plus(d.times(GATE_STRAIGHT + 18));
        } else joint = b;
        path.add(joint);
        var seq = new ArrayList<>(mids);
        seq.add(c);
        List<P> search = new ArrayList<>();
        P prev = joint;
        for (var m : seq) {
            // Points are mapped to cells by dividing by C and clamping to the grid.
            int sx = Math.max(0, Math.min(gw - 1, (int) (prev.x() / C))), sy = Math.max(0, Math.min(gh - 1, (int) (prev.z() / C)));
            int tx = Math.max(0, Math.min(gw - 1, (int) (m.x() / C))), ty = Math.max(0, Math.min(gh - 1, (int) (m.z() / C)));
            // open the leg's start and end cells for the search, then restore them
            double s0 = grid[sx + sy * gw], t0 = grid[tx + ty * gw];
            // Blocked cells hold -1, so max(…, 1) makes a leg's ends passable even when they lie
            // inside the wall or in low clearance.
            grid[sx + sy * gw] = Math.max(s0, 1);
            grid[tx + ty * gw] = Math.max(t0, 1);
            var cells = astar(grid, gw, gh, sx, sy, tx, ty);
            grid[sx + sy * gw] = s0;
            grid[tx + ty * gw] = t0;
            // The first and last cells are skipped because prev and m themselves stand for them;
            // if the search fails, only m is added, leaving a straight hop.
            if (cells != null)
                for (int q = 1; q < cells.size() - 1; q++)
                    search.add(new P(cells.get(q)[0] * C + C / 2.0, cells.get(q)[1] * C + C / 2.0));
            search.add(m);
            prev = m;
        }
        // simplify the search corridor, dropping points close to its ends
        for (var p : V6Shape.dp(search, 8)) {
            // Points within 22 of the joint or of c are dropped, so the curve bends smoothly into
            // both ends.
            if (p.dist(joint) > 22 && p.dist(c) > 22) path.add(p);
        }
        path.add(c);
        path.add(e);
        // gate routes keep their straight stretch unsmoothed
        int keep = d != null ? 2 : 1;
        List<P> out = new ArrayList<>(path.subList(0, keep));
        // The curve starts at the last kept point, and because Catmull-Rom begins exactly on its
        // first waypoint, the loop below skips that duplicate.
        var curve = V6Town.chaikin(catmull(path.subList(keep - 1, path.size()), 6), 3, true);
        for (int i = 1; i < curve.size(); i++) out.add(curve.get(i));
        // Deflected points are accepted only on ground with clearance of at least 22.
        return V6Town.deflect(out, 150, t.rng, d != null ? 50 : 30, 40,
            (x, z) -> t.groundAt(x, z) && t.clearanceAt(x, z) >= 22, 6, 20);
    }

    static int clamp(int v, int n) { return Math.max(0, Math.min(n - 1, v)); }

    /** Tile-grid cost for {@link #astar}: -1 marks blocked cells (no ground, low clearance away
     *  from the route's ends, inside the wall, taken); the rest cost more with low clearance,
     *  noise, and closeness to existing roads outside the wall. */
    static double[] costField(V6Town t, int gw, int gh, P a, P b) {
        boolean[] blocked = new boolean[gw * gh];
        for (int i = 0; i < t.roadOwner.length; i++)
            if (t.roadOwner[i] >= 0) blocked[i % t.W / C + (i / t.W / C) * gw] = true;
        // dist holds, per cell, the distance to the nearest road cell; it is scaled by C below.
        double[] dist = V5Grid.distanceTo(blocked, gw, gh);
        double[] cost = new double[gw * gh];
        // The noise fork is keyed by the arterial count, so each arterial sees its own field.
        var field = t.noise.fork(31 + t.arterials.size());
        for (int y = 0; y < gh; y++)
            for (int x = 0; x < gw; x++) {
                // Each cell samples the map at its centre, clamped to the map's last row and
                // column.
                int px = Math.min(t.W - 1, x * C + C / 2), pz = Math.min(t.H - 1, y * C + C / 2);
                int ci = px + pz * t.W;
                double free = t.clearance[ci];
                // near either end of the route, low clearance doesn't block
                boolean hallLot = Math.hypot(px - a.x(), pz - a.z()) < 70
                    || Math.hypot(px - b.x(), pz - b.z()) < 50;
                double dHome = Math.hypot(px - t.node.x(), pz - t.node.z());
                // Cells inside 95% of the ring radius around the piazza node are blocked, so
                // arterials stay out of the walled town between their opened ends.
                if (!t.ground[ci] || (free < 34 && !hallLot) || dHome < t.ringRadius * .95
                    || t.takenAt(px, pz)) { cost[x + y * gw] = -1; continue; }
                double scarce = Math.max(0, (100 - free) / 100.0);
                // Cost is 1 plus a squared scarcity term plus shifted and halved noise. For
                // example, free 50 gives scarce 0.5, 7 × 0.25 = 1.75, and with noise 0 the total
                // is 1 + 1.75 + 0.9 = 3.65.
                double c = 1 + 7 * scarce * scarce + 1.8 * (field.fbm(px, pz, 200, 2) + 1) / 2;
                double topo = dist[x + y * gw] * C;
                // Beyond 40 outside the ring, a cell within 100 of a road costs up to 5 more; at
                // 40 away the penalty is 5 × 0.6 = 3.
                if (topo < 100 && !hallLot && dHome > t.ringRadius + 40) c += 5 * (1 - topo / 100);  // keep off existing roads
                cost[x + y * gw] = c;
            }
        return cost;
    }

    /** Uniform Catmull-Rom through the waypoints, endpoints doubled, samples about {@code seg} apart. */
    static List<P> catmull(List<P> pts, double seg) {
        // Hops longer than 48 are first split evenly. For example, a hop of 100 gives ceil(100 /
        // 48) = 3 pieces, so points are added at 1/3 and 2/3.
        var all = new ArrayList<P>();
        for (int i = 0; i < pts.size(); i++) {    // subdivide hops longer than 48
            if (i > 0) {
                var a0 = pts.get(i - 1);
                var b0 = pts.get(i);
                for (int k = 1, sub = (int) Math.ceil(a0.dist(b0) / 48); k < sub; k++)
                    all.add(a0.plus(b0.minus(a0).times((double) k / sub)));
            }
            all.add(pts.get(i));
        }
        List<P> out = new ArrayList<>();
        for (int i = 0; i < all.size() - 1; i++) {
            // At the ends the neighbour index is clamped, so the first and last points act as
            // their own outer neighbours.
            P p0 = all.get(Math.max(0, i - 1)), p1 = all.get(i), p2 = all.get(i + 1),
                p3 = all.get(Math.min(all.size() - 1, i + 2));
            // Each span is sampled from u = 0 in ceil(length / seg) steps; the span's end comes
            // from the next span, and the last point is appended after the loop.
            int segs = Math.max(1, (int) Math.ceil(p1.dist(p2) / seg));
            for (int k = 0; k < segs; k++) {
                double u = (double) k / segs, u2 = u * u, u3 = u2 * u;
                out.add(new P(
                    .5 * (2 * p1.x() + (-p0.x() + p2.x()) * u + (2 * p0.x() - 5 * p1.x() + 4 * p2.x() - p3.x()) * u2
                        + (-p0.x() + 3 * p1.x() - 3 * p2.x() + p3.x()) * u3),
                    .5 * (2 * p1.z() + (-p0.z() + p2.z()) * u + (2 * p0.z() - 5 * p1.z() + 4 * p2.z() - p3.z()) * u2
                        + (-p0.z() + 3 * p1.z() - 3 * p2.z() + p3.z()) * u3)));
            }
        }
        out.add(all.get(all.size() - 1));
        return out;
    }

    /**
     * Returns the cell path from start to goal inclusive, a single cell when they coincide, or
     * null when the goal is unreachable.
     */
    static List<int[]> astar(double[] cost, int gw, int gh, int sx, int sy, int tx, int ty) {
        double[] g = new double[gw * gh];
        Arrays.fill(g, Double.MAX_VALUE);
        int[] from = new int[gw * gh];
        Arrays.fill(from, -1);
        var open = new PriorityQueue<double[]>((u, v) -> Double.compare(u[0], v[0]));
        int start = sx + sy * gw, goal = tx + ty * gw;
        g[start] = 0;
        open.add(new double[]{Math.hypot(tx - sx, ty - sy), start});
        // Eight neighbours: the first four are straight, the last four diagonal.
        int[] dx = {1, -1, 0, 0, 1, 1, -1, -1}, dy = {0, 0, 1, -1, 1, -1, 1, -1};
        while (!open.isEmpty()) {
            double[] cur = open.poll();
            int ci = (int) cur[1];
            if (ci == goal) break;
            // Stale queue entries, whose g has since improved, are skipped instead of removed from
            // the queue.
            if (cur[0] - Math.hypot(tx - ci % gw, ty - ci / gw) > g[ci] + 1e-9) continue;
            int cx = ci % gw, cy = ci / gw;
            for (int k = 0; k < 8; k++) {
                int nx = cx + dx[k], ny = cy + dy[k];
                if (nx < 0 || ny < 0 || nx >= gw || ny >= gh) continue;
                int ni = nx + ny * gw;
                if (cost[ni] < 0) continue;
                // A step costs its length times the mean cost of the two cells; every passable
                // cell costs at least 1, so the straight-line heuristic never overestimates.
                double step = (k < 4 ? 1 : Math.sqrt(2)) * (cost[ci] + cost[ni]) / 2;
                double ng = g[ci] + step;
                if (ng < g[ni]) {
                    g[ni] = ng;
                    from[ni] = ci;
                    open.add(new double[]{ng + Math.hypot(tx - nx, ty - ny), ni});
                }
            }
        }
        if (from[goal] < 0 && goal != start) return null;
        List<int[]> path = new ArrayList<>();
        // The path is followed back through from until the start cell, then reversed.
        for (int c = goal; c >= 0; c = from[c]) {
            path.add(new int[]{c % gw, c / gw});
            if (c == start) break;
        }
        Collections.reverse(path);
        return path;
    }
}
