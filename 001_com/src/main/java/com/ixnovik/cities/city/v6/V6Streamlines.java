/*
 * Traces street centrelines through a town by following a smoothed cross field, a direction field
 * whose four directions 90 degrees apart are treated as one. trace first builds the field from
 * existing street tangents, the town outline, a polar pattern around town.node and per-tile tilt,
 * so every later call to dir depends on field having run. majors then grows long lines from a
 * priority queue of seeds ordered by gdAt and adds them to town as streets, after which minors
 * grows short perpendicular lines off each street present when it starts. Two spatial hashes,
 * majors and minors, hold sampled line points tagged with owner ids and enforce district-dependent
 * spacing, while STATS counts why each march stopped.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Street;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentSkipListMap;

final class V6Streamlines {
    /**
     * Distance advanced by each march step; travelled grows by this amount, so a limit of 900
     * allows at most 450 steps.
     */
    static final double STEP = 2.0;
    /**
     * Serves twice: as the side length of a field cell in town units and as the angle multiplier
     * that folds four perpendicular directions onto one.
     */
    static final int FC = 4;
    /**
     * Separation tables are indexed by the district byte, 0 to 8; entry 0 is zero, so out-of-town
     * or unassigned positions give separation 0, which every caller treats as blocked.
     */
    static final double[] DSEP_MAJOR = {0, 54, 100, 94, 140, 152, 128, 170, 92};
    static final double[] DSEP_MINOR = {0, 52, 118, 150, 214, 240, 152, 150, 112};
    /**
     * Per-district amplitude, in degrees, of the noise wobble added to the field angle.
     */
    static final double[] TURN = {0, 14, 8, 13, 22, 26, 6, 16, 12};

    private final V6Town town;
    /**
     * Grid dimensions carry two extra cells so cell centres cover the full town width and height.
     */
    private final int cw;
    private final int ch;
    // Cross field stored as cos/sin of four times the angle, so directions 90 degrees apart coincide.
    private final float[] fieldCos;
    private final float[] fieldSin;
    /**
     * Owner id 0 marks points of streets that existed before tracing; traced lines get ids from
     * nextId.
     */
    private final Hash majors = new Hash();
    private final Hash minors = new Hash();
    /**
     * Filled in creation order: all majors first, then minors.
     */
    final List<Line> lines = new ArrayList<>();

    /**
     * startOwner and endOwner hold the index of the street a march ran into, or -1; for a minor,
     * start is always its host street with reason "road".
     */
    record Line(List<V5Geometry.P> pts, boolean major, int startOwner, int endOwner, String startReason, String endReason) {
    }

    /**
     * Static and shared by every run; merge is atomic on this map and keys stay sorted by reason.
     */
    static final Map<String, Integer> STATS = new ConcurrentSkipListMap<>();
    static void stat(String reason) {
        STATS.merge(reason, 1, Integer::sum);
    }

    private V6Streamlines(V6Town town) {
        this.town = town;
        this.cw = town.W / FC + 2;
        this.ch = town.H / FC + 2;
        this.fieldCos = new float[cw * ch];
        this.fieldSin = new float[cw * ch];
    }

    /**
     * Order is fixed: field must be built before any dir sample, and majors must be registered as
     * streets before minors, which grows off town.streets.
     */
    static List<Line> trace(V6Town town) {
        V6Streamlines model = new V6Streamlines(town);
        model.field();
        model.majors();
        model.minors();
        return model.lines;
    }

    /**
     * Adds a vector (cos 4a, sin 4a) scaled by weight with Gaussian falloff. With sigma 58 the
     * square reach is ceil(2.6*58/4) = 38 cells; the 0.01 cutoff lies near 3 sigma, so it only
     * trims the square's corners.
     */
    private void splat(double x, double z, double angle, double weight, double sigma) {
        double c = Math.cos(FC * angle) * weight;
        double s = Math.sin(FC * angle) * weight;
        int reach = (int) Math.ceil(2.6 * sigma / FC);
        int cx = (int) (x / FC), cz = (int) (z / FC);
        double inv = 1.0 / (2.0 * sigma * sigma);
        for (int j = Math.max(0, cz - reach); j <= Math.min(ch - 1, cz + reach); j++) {
            for (int i = Math.max(0, cx - reach); i <= Math.min(cw - 1, cx + reach); i++) {
                // Distance is measured to the centre of cell (i, j), not its corner.
                double dx = i * FC + FC / 2.0 - x, dz = j * FC + FC / 2.0 - z;
                double g = Math.exp(-(dx * dx + dz * dz) * inv);
                if (g < 0.01) continue;
                int k = i + j * cw;
                fieldCos[k] += (float) (c * g);
                fieldSin[k] += (float) (s * g);
            }
        }
    }

    private void field() {
        for (V5Street a : town.streets) {
            if (a.kind() == V5Street.Kind.ROUNDABOUT) continue;
            // Every twelfth street sample contributes, which keeps the splat count down while the
            // wide sigma fills the gaps.
            for (int i = 0; i < a.size(); i += 12) {
                V5Geometry.P t = a.tangent(i);
                splat(a.x(i), a.z(i), Math.atan2(t.z(), t.x()), 0.22, 58);
            }
        }
        // Closing the ring lets resampling cover the edge from the last vertex back to the first;
        // count then treats the final resampled point as that repeat.
        List<V5Geometry.P> ring = new ArrayList<>(town.shape.outline());
        ring.add(ring.get(0));
        List<V5Geometry.P> pts = V5Geometry.resample(ring, 6.0);
        int count = pts.size() - 1;
        for (int i = 0; i < count; i++) {
            // Tangent is taken across eight samples, wrapping with floorMod so points near the
            // seam still use neighbours on both sides.
            V5Geometry.P a = pts.get(Math.floorMod(i - 4, count));
            V5Geometry.P b = pts.get(Math.floorMod(i + 4, count));
            splat(pts.get(i).x(), pts.get(i).z(), Math.atan2(b.z() - a.z(), b.x() - a.x()), 0.16, 46);
        }

        double[] tilt = new double[town.shape.tiles().size()];
        // One random tilt per tile, uniform within plus or minus 8 degrees.
        for (int i = 0; i < tilt.length; i++) tilt[i] = Math.toRadians((town.rng.nextDouble() - 0.5) * 16);
        V6Noise noise = town.noise.fork(4242L);
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                int k = i + j * cw;
                double x = i * FC + FC / 2.0, z = j * FC + FC / 2.0;
                // Cell centres in the extra margin fall outside the town, so the pixel is clamped
                // to the last row or column.
                int px = Math.min(town.W - 1, (int) x), pz = Math.min(town.H - 1, (int) z);
                byte district = town.district == null ? 0 : town.district[px + pz * town.W];
                double c = fieldCos[k], s = fieldSin[k];
                double distance = Math.hypot(x - town.node.x(), z - town.node.z());
                // Inside ringRadius the polar pattern dominates with a fixed weight of 3.0;
                // outside it decays as a Gaussian of width 45, e.g. at 45 units past the radius
                // the weight is 1.2/e, about 0.44.
                double ringWeight = distance < town.ringRadius
                        ? 3.0 : Math.exp(-Math.pow((distance - town.ringRadius) / 45.0, 2)) * 1.2;
                double angle = Math.atan2(z - town.node.z(), x - town.node.x());
                c += ringWeight * Math.cos(FC * angle);
                s += ringWeight * Math.sin(FC * angle);
                double tiltAngle = tilt[Math.max(0, town.shape.tileAt(x, z))];
                c += 0.35 * Math.cos(FC * tiltAngle);
                s += 0.35 * Math.sin(FC * tiltAngle);
                // Quartering the folded angle recovers one of the four directions in (-pi/4,
                // pi/4]; the wobble is then applied there and the result refolded.
                double base = 0.25 * Math.atan2(s, c);
                double wobble = Math.toRadians(TURN[district]) * noise.fbm(x, z, 220, 2) * 1.7;
                double angle4 = base + wobble;
                // Magnitude is kept so weak or cancelling regions stay weak and dir can still
                // return null there.
                double magnitude = Math.hypot(c, s);
                fieldCos[k] = (float) (Math.cos(FC * angle4) * magnitude);
                fieldSin[k] = (float) (Math.sin(FC * angle4) * magnitude);
            }
        }
    }

    // Bilinear sample of the cross field; returns the one of its four directions closest to ref.
    private V5Geometry.P dir(double x, double z, V5Geometry.P ref) {
        // Subtracting 0.5 aligns the sample with cell centres, so interpolation weights are exact
        // at each centre.
        double fx = x / FC - 0.5, fz = z / FC - 0.5;
        int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
        double tx = fx - x0, tz = fz - z0;
        double c = 0.0, s = 0.0;
        for (int j = 0; j <= 1; j++) {
            for (int i = 0; i <= 1; i++) {
                // Indices are clamped so positions near or past the border reuse edge cells
                // instead of reading out of range.
                int ii = Math.max(0, Math.min(cw - 1, x0 + i)), jj = Math.max(0, Math.min(ch - 1, z0 + j));
                double w = (i == 0 ? 1 - tx : tx) * (j == 0 ? 1 - tz : tz);
                c += w * fieldCos[ii + jj * cw];
                s += w * fieldSin[ii + jj * cw];
            }
        }
        // Contributions that cancel leave no usable direction; callers then keep their current
        // heading.
        if (Math.hypot(c, s) < 0.001) return null;
        double angle = 0.25 * Math.atan2(s, c);
        V5Geometry.P best = null;
        // Starts below -1, the lowest dot of two unit vectors, so the first candidate is always
        // taken.
        double score = -2.0;
        for (int i = 0; i < 4; i++) {
            V5Geometry.P candidate = new V5Geometry.P(
                    Math.cos(angle + i * Math.PI / 2), Math.sin(angle + i * Math.PI / 2));
            double dot = candidate.dot(ref);
            if (dot > score) {
                score = dot;
                best = candidate;
            }
        }
        return best;
    }

    private byte districtAt(double x, double z) {
        int px = (int) Math.floor(x), pz = (int) Math.floor(z);
        // Positions outside the town map to district 0, whose separation is zero.
        return !town.in(px, pz) ? (byte) 0 : town.district[px + pz * town.W];
    }

    private double dsepMajor(double x, double z) {
        return DSEP_MAJOR[districtAt(x, z)];
    }

    private double dsepMinor(double x, double z) {
        return DSEP_MINOR[districtAt(x, z)];
    }

    /**
     * Steps from start along the field and returns {points, stop reason, stopOwner}. Reasons are
     * "len", "bend", "edge", "road", "site" and "sep"; stopOwner is set only for "road".
     * Separation is the district value times ownFactor, e.g. a major in district 2 keeps 100 * 0.5
     * = 50 units from other majors.
     */
    private Object[] march(V5Geometry.P start, V5Geometry.P direction, boolean major, Hash own, double ownFactor, int self, double limit) {
        List<V5Geometry.P> out = new ArrayList<>();
        out.add(start);
        V5Geometry.P position = start;
        V5Geometry.P current = direction.unit();
        double travelled = 0.0;
        String stop = "len";
        int stopOwner = -1;
        int sharpBends = 0;
        while (travelled < limit) {
            // Passing current as the reference keeps the chosen field direction nearest the
            // present heading, so the line does not flip to a perpendicular branch.
            V5Geometry.P field = dir(position.x(), position.z(), current);
            if (field == null) field = current;
            V5Geometry.P lookahead = position.plus(field.times(1.0));
            V5Geometry.P lookaheadDir = dir(lookahead.x(), lookahead.z(), current);
            if (lookaheadDir == null) lookaheadDir = current;
            V5Geometry.P next;
            // A lookahead turning more than 16 degrees from the heading, dot below about 0.961, is
            // only blended in at a quarter weight; ten consecutive such steps end the line.
            if (lookaheadDir.dot(current) < Math.cos(Math.toRadians(16))) {
                if (++sharpBends > 9) {
                    stop = "bend";
                    break;
                }
                next = current.times(0.75).plus(lookaheadDir.times(0.25)).unit();
            } else {
                sharpBends = 0;
                next = lookaheadDir;
            }
            V5Geometry.P step = position.plus(next.times(STEP));
            travelled += STEP;
            int cx = (int) Math.floor(step.x()), cz = (int) Math.floor(step.z());
            // Clearance of 14 is looser than the 22 seedOk demands, so a line may run into ground
            // where it could not start.
            if (!town.in(cx, cz) || !town.ground[cx + cz * town.W] || town.clearance[cx + cz * town.W] < 14) {
                stop = "edge";
                break;
            }
            int road = town.roadOwner[cx + cz * town.W];
            // Road hits are ignored until travelled exceeds 6, i.e. for the first three steps, so
            // a line starting beside a road does not stop at once.
            if (road >= 0 && travelled > 6) {
                stop = "road";
                stopOwner = road;
                V5Geometry.P nearest = town.streets.get(road).point(
                        (int) town.streets.get(road).nearest(step.x(), step.z())[0]);
                out.add(step);
                // Snapping to the nearest street sample joins the line to the road, but only when
                // that sample lies within 10 units.
                if (nearest.dist(step) < 10) out.add(nearest);
                break;
            }
            if (!town.clearOfSites(step.x(), step.z(), 6.5)) {
                stop = "site";
                break;
            }
            double separation = (major ? dsepMajor(step.x(), step.z()) : dsepMinor(step.x(), step.z())) * ownFactor;
            // Points tagged with self are skipped in the hash lookup.
            if (separation <= 0 || own.near(step.x(), step.z(), separation, self)) {
                stop = "sep";
                break;
            }
            out.add(step);
            current = next;
            position = step;
        }
        return new Object[]{out, stop, stopOwner};
    }

    private int nextId = 1;

    /**
     * The id is consumed even when the line is later rejected; the line enters the majors hash
     * only after both halves succeed and it is at least 60 long.
     */
    private Line majorFrom(V5Geometry.P seed, V5Geometry.P hint) {
        V5Geometry.P direction = dir(seed.x(), seed.z(), hint);
        if (direction == null) {
            stat("major-nodir");
            return null;
        }
        int self = nextId++;
        Object[] forwardPart = march(seed, direction, true, majors, 0.5, self, 900.0);
        Object[] backwardPart = march(seed, direction.times(-1), true, majors, 0.5, self, 900.0);
        @SuppressWarnings("unchecked") List<V5Geometry.P> forward = (List<V5Geometry.P>) forwardPart[0];
        @SuppressWarnings("unchecked") List<V5Geometry.P> backward = (List<V5Geometry.P>) backwardPart[0];
        List<V5Geometry.P> points = new ArrayList<>();
        // Backward points are reversed and its copy of the seed dropped, so the seed appears once,
        // from forward.
        for (int i = backward.size() - 1; i >= 1; i--) points.add(backward.get(i));
        points.addAll(forward);
        stat("major-" + forwardPart[1]);
        stat("major-" + backwardPart[1]);
        if (V6Town.length(points) < 60) {
            stat("major-short");
            return null;
        }
        Line line = new Line(points, true, (int) backwardPart[2], (int) forwardPart[2],
                (String) backwardPart[1], (String) forwardPart[1]);
        majors.add(points, self);
        return line;
    }

    private void majors() {
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        for (V5Street a : town.streets) {
            // Every street, roundabouts included, is registered so new majors keep separation from
            // all of them.
            majors.add(sampled(a), 0);
            if (a.kind() == V5Street.Kind.ROUNDABOUT) continue;
            for (int i = 0; i < a.size(); i += 40) {
                V5Geometry.P point = a.point(i), tangent = a.tangent(i);
                V5Geometry.P normal = tangent.normal();
                double separation = dsepMajor(point.x(), point.z());
                if (separation <= 0) continue;
                for (int side = -1; side <= 1; side += 2) {
                    V5Geometry.P seed = point.plus(normal.times(side * separation));
                    // Queue entries are {priority, x, z, hint x, hint z}; smaller gdAt values are
                    // traced first.
                    queue.add(new double[]{gdAt(seed), seed.x(), seed.z(), tangent.x(), tangent.z()});
                }
            }
        }
        // Pass 0 drains the street-derived seeds and then adds a jittered lattice; pass 1 traces
        // those lattice seeds and whatever lines they spawn.
        for (int pass = 0; pass < 2; pass++) {
            int tries = 0;
            // Each pass polls at most 30000 entries, bounding run time however many seeds are
            // spawned.
            while (!queue.isEmpty() && tries++ < 30000) {
                double[] best = queue.poll();
                V5Geometry.P seed = new V5Geometry.P(best[1], best[2]);
                if (!seedOk(seed)) {
                    stat("seed-bad");
                    continue;
                }
                double separation = dsepMajor(seed.x(), seed.z());
                // A seed is dropped when any major lies within 72 percent of its separation;
                // lattice seeds use 80 percent.
                if (separation <= 0 || majors.near(seed.x(), seed.z(), separation * 0.72, -1)) {
                    stat("seed-near");
                    continue;
                }
                Line line = majorFrom(seed, new V5Geometry.P(best[3], best[4]));
                if (line == null) continue;
                lines.add(line);
                List<V5Geometry.P> points = line.pts();
                // Every tenth point of a new line spawns seeds one separation away on both sides,
                // spreading lines outward.
                for (int i = 0; i < points.size(); i += 10) {
                    V5Geometry.P point = points.get(i);
                    V5Geometry.P tangent = points.get(Math.min(points.size() - 1, i + 1))
                            .minus(points.get(Math.max(0, i - 1))).unit();
                    double separationNext = dsepMajor(point.x(), point.z());
                    if (separationNext <= 0) continue;
                    for (int side = -1; side <= 1; side += 2) {
                        V5Geometry.P next = point.plus(tangent.normal().times(side * separationNext));
                        queue.add(new double[]{gdAt(next), next.x(), next.z(), tangent.x(), tangent.z()});
                    }
                }
            }
            if (pass == 0) {
                for (int y = 10; y < town.H; y += 26) {
                    for (int x = 10; x < town.W; x += 26) {
                        // Lattice seeds sit 26 apart with up to 8 units of jitter, covering open
                        // areas not reached from streets.
                        V5Geometry.P seed = new V5Geometry.P(
                                x + town.rng.nextDouble() * 8, y + town.rng.nextDouble() * 8);
                        if (!seedOk(seed)) { stat("lattice-bad"); continue; }
                        double separation = dsepMajor(seed.x(), seed.z());
                        if (separation <= 0 || majors.near(seed.x(), seed.z(), separation * 0.80, -1)) { stat("lattice-near"); continue; }
                        V5Geometry.P direction = dir(seed.x(), seed.z(), new V5Geometry.P(1, 0));
                        if (direction != null) {
                            double[] entry = new double[]{gdAt(seed), seed.x(), seed.z(),
                                    direction.x(), direction.z()};
                            queue.add(entry);
                            stat("lattice-queued");
                        }
                    }
                }
            }
        }
        int n = 0;
        for (Line a : lines) {
            // Majors become streets only after both passes, named by their order in lines.
            town.add("strasse-" + (n++), kindOf(a),
                    V6Town.deflect(a.pts(), 140.0, town.rng, 24.0, 24.0,
                            (x, z) -> town.groundAt(x, z) && town.clearanceAt(x, z) >= 14 && town.clearOfSites(x, z, 6.5)),
                    false);
        }
    }

    private void minors() {
        int count = town.streets.size();
        for (int road = 0; road < count; road++) {
            V5Street host = town.streets.get(road);
            if (host.kind() == V5Street.Kind.ROUNDABOUT) continue;
            for (int side = -1; side <= 1; side += 2) {
                // Each side starts at a random offset of 14 to 64 along the host and stops 14
                // short of its end.
                double position = 14 + town.rng.nextDouble() * 50;
                while (position < host.length() - 14) {
                    int index = host.indexAt(position);
                    V5Geometry.P point = host.point(index);
                    double separation = dsepMinor(point.x(), point.z());
                    if (separation <= 0) {
                        position += 40;
                        continue;
                    }
                    V5Geometry.P normal = host.tangent(index).normal().times(side);
                    // Start sits just outside the host's paved width, half of kind.total plus 1.5.
                    V5Geometry.P start = point.plus(normal.times(host.kind().total / 2.0 + 1.5));
                    int sx = (int) Math.floor(start.x()), sz = (int) Math.floor(start.z());
                    // Besides free ground, the start must be 35 percent of the minor separation
                    // from other minors and 26 units from other streets' endpoints.
                    boolean clear = town.in(sx, sz) && town.ground[sx + sz * town.W]
                            && town.roadOwner[sx + sz * town.W] < 0 && !town.taken[sx + sz * town.W]
                            && !minors.near(start.x(), start.z(), separation * 0.35, -1) && farFromJunctions(host, position, 26);
                    if (clear) {
                        int self = nextId++;
                        Object[] grown = march(start, normal, false, minors, 0.30, self,
                                Math.max(90.0, dsepMajor(point.x(), point.z()) * 2.0));
                        @SuppressWarnings("unchecked") List<V5Geometry.P> raw = (List<V5Geometry.P>) grown[0];
                        String stop = (String) grown[1];
                        double grownLength = V6Town.length(raw);
                        stat("minor-" + stop);
                        byte district = districtAt(start.x(), start.z());
                        boolean stub = !stop.equals("road");
                        boolean dense = district == 4 || district == 5 || district == 3 || district == 7;
                        boolean service = district == 7;
                        // Lines that reach a road need only 24 units; dead ends are kept only in
                        // districts 3, 4, 5 and 7, between 40 and 110 long, or up to 240 in
                        // district 7.
                        boolean usable = stub ? dense && grownLength >= 40 && grownLength <= (service ? 240 : 110)
                                : grownLength >= 24;
                        if (usable) {
                            List<V5Geometry.P> full = new ArrayList<>();
                            // Prepending the host point starts the street on the host centreline,
                            // not at the offset start.
                            full.add(point);
                            full.addAll(raw);
                            Line line = new Line(full, false, road, (int) grown[2], "road", stop);
                            lines.add(line);
                            minors.add(full, self);
                            V5Street.Kind kind = service ? V5Street.Kind.SERVICE : stub ? V5Street.Kind.LANE : kindOf(line);
                            town.add((service ? "feldweg-" : stub ? "stich-" : "gasse-") + lines.size(), kind, full, false);
                            // After a success the next start moves 0.85 to 1.15 separations on,
                            // e.g. 182 to 246 units in district 4; otherwise only 8.
                            position += separation * (0.85 + town.rng.nextDouble() * 0.30);
                            continue;
                        }
                    }
                    position += 8;
                }
            }
        }
    }

    /**
     * Returns false when the host position lies within minimum of either endpoint of any other
     * street.
     */
    private boolean farFromJunctions(V5Street street, double alongPosition, double minimum) {
        V5Geometry.P location = street.point(street.indexAt(alongPosition));
        for (V5Street a : town.streets) {
            if (a == street) continue;
            for (V5Geometry.P pt : List.of(a.point(0), a.point(a.size() - 1))) {
                if (pt.dist(location) < minimum) return false;
            }
        }
        return true;
    }

    /**
     * Classifies by the district at the middle point; majors longer than 320 become LOCAL in any
     * district other than 1 and 7.
     */
    private V5Street.Kind kindOf(Line line) {
        V5Geometry.P midPoint = line.pts().get(line.pts().size() / 2);
        byte district = districtAt(midPoint.x(), midPoint.z());
        double length = V6Town.length(line.pts());
        if (district == 1) return V5Street.Kind.LANE;
        if (district == 7) return V5Street.Kind.SERVICE;
        if (line.major() && (district == 2 || district == 3 || district == 6 || district == 8 || length > 320)) return V5Street.Kind.LOCAL;
        if (!line.major() && (district == 2 || district == 6)) return V5Street.Kind.LOCAL;
        return V5Street.Kind.LANE;
    }

    private boolean seedOk(V5Geometry.P point) {
        int x = (int) Math.floor(point.x());
        int z = (int) Math.floor(point.z());
        if (!town.in(x, z)) return false;
        int index = x + z * town.W;
        return town.ground[index] && town.clearance[index] >= 22 && town.roadOwner[index] < 0 && !town.taken[index];
    }

    private double gdAt(V5Geometry.P point) {
        int x = (int) Math.floor(point.x());
        int z = (int) Math.floor(point.z());
        // Outside the grid or with no gd the priority is MAX_VALUE; stored MAX_VALUE becomes 1e9,
        // so such cells sort after reachable ones but before out-of-grid seeds.
        if (!town.in(x, z) || town.gd == null) return Double.MAX_VALUE;
        double value = town.gd[x + z * town.W];
        return value == Double.MAX_VALUE ? 1e9 : value;
    }

    private static List<V5Geometry.P> sampled(V5Street street) {
        List<V5Geometry.P> out = new ArrayList<>();
        // Every fourth sample only; the last sample is included only when its index is a multiple
        // of four.
        for (int i = 0; i < street.size(); i += 4) {
            out.add(street.point(i));
        }
        return out;
    }

    /**
     * Uniform grid of 16-unit cells holding {x, z, id} entries.
     */
    static final class Hash {
        static final int CELL = 16;
        final Map<Long, List<double[]>> cells = new HashMap<>();

        void add(List<V5Geometry.P> pts, int id) {
            for (V5Geometry.P p : pts) {
                long key = key((int) Math.floor(p.x() / CELL), (int) Math.floor(p.z() / CELL));
                cells.computeIfAbsent(key, key2 -> new ArrayList<>())
                        .add(new double[]{p.x(), p.z(), id});
            }
        }

        boolean near(double x, double z, double radius, int skipId) {
            // Scans (2*reach+1) squared cells; radius 50 gives reach 4, a 9 by 9 block, and only
            // distances strictly below the radius count.
            int reach = (int) Math.ceil(radius / CELL);
            int cx = (int) Math.floor(x / CELL), cz = (int) Math.floor(z / CELL);
            double r2 = radius * radius;
            for (int dz = -reach; dz <= reach; dz++) for (int dx = -reach; dx <= reach; dx++) {
                List<double[]> bucket = cells.get(key(cx + dx, cz + dz));
                if (bucket == null) continue;
                for (double[] entry : bucket) {
                    if ((int) entry[2] == skipId) continue;
                    double ex = entry[0] - x, ez = entry[1] - z;
                    if (ex * ex + ez * ez < r2) return true;
                }
            }
            return false;
        }

        /**
         * Linear scan of all entries returning a text description; an empty hash gives MAX_VALUE
         * and "-".
         */
        String nearest(double x, double z) {
            double best = Double.MAX_VALUE;
            double[] bestEntry = null;
            for (List<double[]> bucket : cells.values()) for (double[] entry : bucket) {
                double d = Math.hypot(entry[0] - x, entry[1] - z);
                if (d < best) {
                    best = d;
                    bestEntry = entry;
                }
            }
            return best + " at " + (bestEntry == null ? "-" : bestEntry[0] + "," + bestEntry[1] + " id=" + bestEntry[2]);
        }

        static long key(int cx, int cz) {
            // cx fills the high 32 bits and cz the low 32 bits, masked so a negative cz cannot
            // overwrite cx; distinct pairs get distinct keys.
            return ((long) cx) << 32 ^ (cz & 0xffffffffL);
        }
    }
}
